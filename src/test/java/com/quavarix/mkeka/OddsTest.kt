/*
 * Drives the odds screens (fixed, mixed, VIP and VVIP) under Robolectric against the shared
 * `backend` and `tinyDB` from AppTest. Each test logs a user in, launches a screen, clicks through
 * it, and then checks list rows, dialogs, toasts, the next started activity and the orders stored
 * in `backend`. Screens only ever create orders as "Pending", so a test that needs unlocked
 * content calls `pay` or sets `payment` itself before it reloads. The helpers find a row by its
 * shown name, wait for an exact row count, and give late replies time to land, so that rows
 * duplicated by a second reply are caught.
 */
package com.quavarix.mkeka

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.quavarix.mkeka.backend.Order
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class OddsTest : AppTest() {

    /**
     * Maps every bound row and returns the first whose name matches and, when gameDay is given,
     * whose date text starts with it; `first` throws NoSuchElementException when nothing matches,
     * which is why the reload wait in the payment test wraps the call in runCatching.
     */
    private fun rowNamed(list: RecyclerView, name: String, gameDay: String? = null): View =
        (0 until rows(list)).map { row(list, it) }.first { text(it, R.id.tvName) == name && (gameDay == null || text(it, R.id.tvDate).startsWith(gameDay)) }

    /**
     * Every odds screen uses the same list id, so this serves fixed and mixed categories alike;
     * the condition is equality, so a list that overshoots count never satisfies it.
     */
    private fun waitForList(activity: Activity, count: Int): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.odds_listview)
        waitUntil("$count games") { rows(list) == count }
        return list
    }

    /** Waits for the list, lets a second reply land too, and checks that each game shows once. */
    private fun assertListedOnce(activity: Activity, count: Int): RecyclerView {
        // The wait can pass on the first reply while a second is still queued; the settle and
        // re-count that follow fail if the list then grows, for example from 2 rows to 4.
        val list = waitForList(activity, count)
        settle()
        assertEquals(count, rows(list))
        return list
    }

    /** Gives replies still on their way half a second to land. */
    private fun settle() = repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }

    /** Marks a game's first match as still to be played, then pulls [screen]'s tips to refresh. */
    private fun refreshWithPendingMatch(screen: Activity, gameId: Int): View {
        // Only the backend data changes here; the screen sees the pending match only after the
        // refresh below reloads it.
        backend.games.single { it.gameId == gameId }.matches[0].put("wonBet", "Pending").put("matchResult", "Pending")
        val tips = screen.findViewById<RecyclerView>(R.id.tips_listview)
        // Thread count is sampled before the refresh and must match afterwards, so a refresh may
        // not leave extra network threads running.
        val threads = networkThreads()
        pullToRefresh(screen.findViewById(R.id.swipeRefreshTips))
        // A finished match shows "Final result: ..." in tvResult, so a hidden tvResult is what
        // marks the row as pending.
        waitUntil("pending tip") { rows(tips) == 1 && row(tips, 0).findViewById<View>(R.id.tvResult).visibility == View.GONE }
        assertEquals(threads, networkThreads())
        return row(tips, 0)
    }

    /** Test code alone marks an order paid; the stand-in never does. */
    private fun pay(userId: Int, kind: String, gameId: Int = 0, days: Double = 0.0) {
        // Dropping an earlier order for the same user, kind and game first keeps the `single { }`
        // lookups in the tests down to exactly one match.
        backend.orders.removeIf { it.userId == userId && it.kind == kind && it.gameId == gameId }
        backend.orders.add(Order("PAID$gameId", userId, kind, gameId, days, 1.0).also { it.payment = "Paid" })
    }

    /**
     * Casts the background to ColorDrawable, so it only works on views whose background is a plain
     * color; any other drawable type throws ClassCastException.
     */
    private fun background(activity: Activity, id: Int) = (activity.findViewById<View>(id).background as ColorDrawable).color

    @Test
    fun todays_fixed_odds_show_buy_and_results() {
        loggedInAs(1)
        val screen = launch(OddsCategoriesActivity::class.java)
        val list = waitForList(screen, 2)
        val available = rowNamed(list, "3 Odds Daily")
        assertEquals("Available", text(available, R.id.tvWonLost))
        assertEquals(View.VISIBLE, available.findViewById<View>(R.id.btnBuy).visibility)
        assertEquals("$1.0 (Tsh2,000)", text(available, R.id.tvPrice))
        val done = rowNamed(list, "Early 2 Odds")
        assertEquals("Won", text(done, R.id.tvWonLost))
        assertEquals(View.GONE, done.findViewById<View>(R.id.btnBuy).visibility)
        assertEquals("Total Odds: 2.2", text(done, R.id.tvOdds))
    }

    @Test
    fun fixed_odds_tabs_load_tomorrow_history_and_my_odds() {
        loggedInAs(1)
        val screen = launch(OddsCategoriesActivity::class.java)
        waitForList(screen, 2)
        // After switching to tomorrow, the selected tab takes dividerColor while the today tab
        // goes back to mkekaColor; the single row shows its title card.
        screen.findViewById<Button>(R.id.btnViewTomorrow).performClick()
        var list = waitForList(screen, 1)
        assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.titleCard).visibility)
        assertEquals(screen.getColor(R.color.dividerColor), background(screen, R.id.btnViewTomorrow))
        assertEquals(screen.getColor(R.color.mkekaColor), background(screen, R.id.btnTodayOdds))

        screen.findViewById<Button>(R.id.btnHistory).performClick()
        list = waitForList(screen, 2)
        // History holds one won and one lost game in no fixed order, so the statuses are compared
        // as a set.
        assertEquals(setOf("Won", "Lost"), (0..1).map { text(row(list, it), R.id.tvWonLost) }.toSet())

        // Clears earlier toasts so the check below can only match a toast raised by this click.
        ShadowToast.reset()
        screen.findViewById<Button>(R.id.btnMyOdds).performClick()
        waitForToast("No Odds found")
        // Paying for game 1 is only picked up on the next click of My Odds, which then lists that
        // one game.
        pay(1, "game", 1)
        screen.findViewById<Button>(R.id.btnMyOdds).performClick()
        list = waitForList(screen, 1)
        assertEquals("3 Odds Daily", text(row(list, 0), R.id.tvName))
    }

    @Test
    fun buying_fixed_odds_creates_an_unpaid_order_and_opens_payment() {
        loggedInAs(1)
        // Built through a Robolectric controller instead of `launch` so the same activity can be
        // paused and resumed later to force a reload.
        val controller = Robolectric.buildActivity(OddsCategoriesActivity::class.java).setup()
        val screen = controller.get()
        val list = waitForList(screen, 2)
        rowNamed(list, "3 Odds Daily").findViewById<Button>(R.id.btnBuy).performClick()
        // The path to an order is buy, then recharge, then accept the pay prompt, then the deposit
        // dialog; its negative button carries the amount, and clicking it is what places the
        // order.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnRecharge).performClick()
        waitForDialog(screen.getString(R.string.accept_pay))
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        val deposit = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("TZS4000.0", deposit.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)

        // Exactly one order for user 1 and game 1 must exist after the click, and it stays
        // "Pending" until test code pays it.
        val order = backend.orders.single { it.userId == 1 && it.gameId == 1 }
        assertEquals("Pending", order.payment)
        val lipia = follow(screen, LipiaActivity::class.java)
        assertEquals("Amount: TZS 4000.0 ($1.0)", lipia.findViewById<TextView>(R.id.tvAmount).text.toString())
        assertEquals("Pay reference: " + order.payRef, lipia.findViewById<TextView>(R.id.tvPayReference).text.toString())
        // fromGPay is set while payment is open and must be false again after the resume-driven
        // reload at the end.
        assertTrue(tinyDB.getBoolean("fromGPay"))

        // With the order paid, the next buy click leads to the slip_selected dialog instead of the
        // payment prompt.
        order.payment = "Paid"
        rowNamed(list, "3 Odds Daily").findViewById<Button>(R.id.btnBuy).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnRecharge).performClick()
        waitForDialog(screen.getString(R.string.slip_selected))

        // Pause and resume trigger the reload; the wait swallows rowNamed's exception because the
        // row can be missing while the list rebuilds.
        controller.pause().resume()
        waitUntil("reload after payment") {
            runCatching { rowNamed(list, "3 Odds Daily").findViewById<View>(R.id.btnBuy).visibility == View.GONE }.getOrDefault(false)
        }
        // Reuses the same screen, so the re-count confirms the resume reload did not add the games
        // a second time.
        assertListedOnce(screen, 2)
        assertFalse(tinyDB.getBoolean("fromGPay"))
    }

    @Test
    fun buying_when_logged_out_opens_login() {
        // No user is logged in; the stored deviceWidth is the only state set up before launch.
        tinyDB.putInt("deviceWidth", 480)
        val screen = launch(OddsCategoriesActivity::class.java)
        val list = waitForList(screen, 2)
        rowNamed(list, "3 Odds Daily").findViewById<Button>(R.id.btnBuy).performClick()
        follow(screen, LoginActivity::class.java)
    }

    @Test
    fun a_game_opens_its_matches_only_when_owned_or_finished() {
        loggedInAs(1)
        val screen = launch(OddsCategoriesActivity::class.java)
        val list = waitForList(screen, 2)
        rowNamed(list, "3 Odds Daily").performClick()
        assertEquals("Unlock Odds To View", ShadowToast.getTextOfLatestToast())

        rowNamed(list, "Early 2 Odds").performClick()
        val matches = follow(screen, OddsMatchesActivity::class.java)
        assertEquals("Early 2 Odds", matches.supportActionBar!!.title)
        // The total odds label and the value are joined with no separator, giving the label text
        // followed directly by "2.2".
        assertEquals(screen.getString(R.string.total_odds) + "2.2", matches.findViewById<TextView>(R.id.tvTotalOdds).text.toString())
        val tips = matches.findViewById<RecyclerView>(R.id.tips_listview)
        waitForRows(tips)
        assertEquals("Kashima - Urawa", text(row(tips, 0), R.id.tvTeams))
        assertEquals("Final result: 2-1", text(row(tips, 0), R.id.tvResult))
        assertEquals(View.VISIBLE, row(tips, 0).findViewById<View>(R.id.tickMark).visibility)

        // Turning game 2's first match back to pending and refreshing must hide both the tick and
        // the cross on that row.
        val pending = refreshWithPendingMatch(matches, 2)
        assertEquals(View.GONE, pending.findViewById<View>(R.id.tickMark).visibility)
        assertEquals(View.GONE, pending.findViewById<View>(R.id.closeMark).visibility)
    }

    @Test
    fun mixed_odds_list_buy_with_deposit_checks_and_matches() {
        loggedInAs(2)
        val screen = launch(MixedCategoriesActivity::class.java)
        var list = waitForList(screen, 1)
        val game = row(list, 0)
        assertTrue(text(game, R.id.tvDate).startsWith("Start: "))
        assertTrue(text(game, R.id.tvDate).contains("\nEnd: "))
        game.findViewById<Button>(R.id.btnBuy).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnRecharge).performClick()
        waitForDialog(screen.getString(R.string.accept_pay))
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // The deposit message ends with 3000.0. An empty box gives deposit_empty, 2999 gives
        // deposit_invalid, and 5000 opens payment with jumla 5000.0, so the entered amount is
        // stored rather than that floor.
        assertEquals(screen.getString(R.string.deposit_desc) + " 3000.0", latestDialogMessage())
        val deposit = ShadowDialog.getLatestDialog() as AlertDialog
        val input = firstView<EditText>(deposit.window!!.decorView)
        // The empty-input click leaves the dialog open, so the later attempts click its positive
        // button again directly.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(screen.getString(R.string.deposit_empty), ShadowToast.getTextOfLatestToast())
        input.setText("2999")
        deposit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work posted by the click before the toast is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(screen.getString(R.string.deposit_invalid), ShadowToast.getTextOfLatestToast())
        input.setText("5000")
        deposit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        follow(screen, LipiaActivity::class.java)
        assertEquals(5000.0, tinyDB.getDouble("jumla"), 0.0)
        assertEquals("Pending", backend.orders.single { it.userId == 2 && it.gameId == 6 }.payment)

        // Switching to today and then to history must list the single mixed game only once, even
        // if both requests reply.
        screen.findViewById<View>(R.id.btnTodayOdds).performClick()
        screen.findViewById<View>(R.id.btnHistory).performClick()
        list = assertListedOnce(screen, 1)
        row(list, 0).performClick()
        val matches = follow(screen, MixedMatchesActivity::class.java)
        val tips = matches.findViewById<RecyclerView>(R.id.tips_listview)
        waitForRows(tips)
        assertEquals("Porto - Braga", text(row(tips, 0), R.id.tvTeams))
        val pending = refreshWithPendingMatch(matches, 7)
        assertEquals(View.GONE, pending.findViewById<View>(R.id.tickMark).visibility)
        assertEquals(View.GONE, pending.findViewById<View>(R.id.closeMark).visibility)
    }

    @Test
    fun vvip_today_is_locked_until_paid_and_recharge_buys_a_package() {
        loggedInAs(1)
        // brokenReplies maps an endpoint name to a status and body; here the history reply's
        // second item carries only tipId, and while it is in place the launch ends in the
        // failed_tips toast.
        backend.brokenReplies["getVVIPListHistory"] = 200 to """[{"tipId": 9, "teamA": "Roma", "isVip": "Yes", "teamB": "Genoa",
            "odds": "1.40", "bet": "1", "matchDate": "2026-12-17, 20:00", "matchResult": "2-1", "matchTime": "20:00",
            "league": "Serie A", "wonBet": "Yes"}, {"tipId": 8}]"""
        val tips = launch(VViptipsActivity::class.java)
        waitForToast(tips.getString(R.string.failed_tips))
        // Cleared before pressing History, so that load gets the normal reply with two tips.
        backend.brokenReplies.clear()
        tips.findViewById<View>(R.id.btnHistory).performClick()
        val list = tips.findViewById<RecyclerView>(R.id.tips_listview)
        waitForRows(list, 2)
        assertEquals("Roma - Genoa", text(row(list, 0), R.id.tvTeams))
        // Without a paid package, pressing Today opens the recharge dialog instead of listing
        // tips.
        tips.findViewById<View>(R.id.btnToday).performClick()
        val recharge = ShadowDialog.getLatestDialog()
        recharge.findViewById<Button>(R.id.btnRecharge).performClick()
        val packages = follow(tips, VVipPackageActivity::class.java)
        val rows = packages.findViewById<RecyclerView>(R.id.packages_listview)
        waitForRows(rows, 3)
        assertEquals("12 Hours", text(row(rows, 0), R.id.tvPackageTitle))
        assertEquals("7 Days", text(row(rows, 2), R.id.tvPackageTitle))
        // Choosing the middle of the three packages creates a "vvip" order, closes the package
        // screen, opens payment and stores 3500.0 as jumla.
        row(rows, 1).performClick()
        waitUntil("order") { packages.isFinishing }
        follow(packages, LipiaActivity::class.java)
        assertEquals("Pending", backend.orders.single { it.userId == 1 && it.kind == "vvip" }.payment)
        assertEquals(3500.0, tinyDB.getDouble("jumla"), 0.0)
        assertListedOnce(launch(MixedCategoriesActivity::class.java), 1)

        // After paying a one-day package, logging in again is what sets vvipExpired to "No" in
        // tinyDB, so the later launch sees the user as paid.
        pay(1, "vvip", days = 1.0)
        val login = launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.editTextLoginName).setText("juma")
        login.findViewById<EditText>(R.id.editTextPassword).setText("juma123")
        login.findViewById<Button>(R.id.buttonLogin).performClick()
        waitUntil("login") { tinyDB.getString("vvipExpired") == "No" }
        val paid = launch(VViptipsActivity::class.java)
        val paidList = paid.findViewById<RecyclerView>(R.id.tips_listview)
        waitForRows(paidList, 2)
        paid.findViewById<View>(R.id.btnHistory).performClick()
        paid.findViewById<View>(R.id.btnToday).performClick()
        waitUntil("today's tips") { rows(paidList) == 1 }
        // Settling before the re-count catches a second reply that would show the one tip twice.
        settle()
        assertEquals(1, rows(paidList))
        assertEquals("Chelsea - Everton", text(row(paidList, 0), R.id.tvTeams))
        assertEquals(View.GONE, row(paidList, 0).findViewById<View>(R.id.tickMark).visibility)
        assertEquals(View.GONE, row(paidList, 0).findViewById<View>(R.id.closeMark).visibility)
    }

    @Test
    fun vip_package_order_opens_payment_and_the_app_is_shared() {
        // User 3's second VIP package lists its price in its own format; choosing it creates a
        // 30-day "vip" order whose payRef is copied into payTokenPesapal.
        loggedInAs(3)
        val screen = launch(VipPackageActivity::class.java)
        val rows = screen.findViewById<RecyclerView>(R.id.packages_listview)
        waitForRows(rows, 2)
        assertEquals("$13.0 (Tsh 30000.0)", text(row(rows, 1), R.id.tvPrice))
        row(rows, 1).performClick()
        waitUntil("order") { screen.isFinishing }
        follow(screen, LipiaActivity::class.java)
        val order = backend.orders.single { it.userId == 3 && it.kind == "vip" }
        assertEquals(30.0, order.days, 0.0)
        assertEquals(order.payRef, tinyDB.getString("payTokenPesapal"))
        assertListedOnce(launch(OddsCategoriesActivity::class.java), 2)

        // The share menu item starts an ACTION_SEND intent whose text is the share_message string.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_share))
        val share = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(screen.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun odds_packages_fill_the_spinner() {
        loggedInAs(1)
        val screen = launch(OddPackagesActivity::class.java)
        val spinner = screen.findViewById<Spinner>(R.id.spinnerPackage)
        waitUntil("packages") { spinner.adapter != null }
        // Each spinner entry joins days, dollar price and shilling price, so the first package
        // reads as 7.0 days for $5.0 and Tsh10000.0.
        assertEquals("7.0 Days - $5.0(Tsh10000.0)", spinner.adapter.getItem(0))
    }
}
