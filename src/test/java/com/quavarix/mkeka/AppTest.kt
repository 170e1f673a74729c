/*
 * The backend is created once per test process on first use, and its address is published in
 * mkeka.baseUrl before any screen is launched. Between tests its state is reset and pending Volley
 * requests are cancelled. The helpers launch screens, follow started intents, poll for replies
 * that arrive on Volley threads, and read lists and dialogs.
 */
package com.quavarix.mkeka

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.NetworkDispatcher
import com.android.volley.RequestQueue
import com.google.firebase.provider.FirebaseInitProvider
import com.quavarix.mkeka.backend.BackendStandIn
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Shared set-up: the backend stand-in on a loopback port, the providers, and waiting helpers. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /**
         * Because lazy sits in the companion, the server starts once for all test classes in the
         * process; the property is set in the same step, so it exists as soon as backend is first
         * touched.
         */
        val backend: BackendStandIn by lazy {
            BackendStandIn(File("stubs/backend/seed.json"), File("stubs/backend/images")).start()
                .also { System.setProperty("mkeka.baseUrl", it.baseUrl) }
        }
    }

    lateinit var tinyDB: TinyDB

    @Before
    fun setUpHost() {
        // In the first test, this first touch of backend also starts it.
        backend.reset()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        // Built on the application context, this TinyDB shares preferences with every screen under
        // test.
        tinyDB = TinyDB(AppClass.context)
    }

    /** Drops replies still on their way, so that none lands in the next test's screens. */
    @After
    fun dropPendingReplies() = AppClass.requestQueue.cancelAll(RequestQueue.RequestFilter { true })

    /** Stores what LoginActivity stores for a seeded user, and the screen size MainActivity stores. */
    fun loggedInAs(userId: Int) {
        // first throws NoSuchElementException when the id is not seeded.
        val user = backend.users.first { it.userId == userId }
        tinyDB.putString("userId", userId.toString())
        tinyDB.putString("userName", user.userName)
        tinyDB.putString("loginName", user.loginName)
        tinyDB.putString("countryCode", user.countryCode)
        tinyDB.putString("countryName", user.countryName)
        tinyDB.putString("vvipExpired", "Yes")
        tinyDB.putBoolean("isLoggedIn", true)
        // 480 matches the width that rows() lays lists out at.
        tinyDB.putInt("deviceWidth", 480)
        tinyDB.putInt("deviceHeight", 800)
    }

    /**
     * setup runs the activity through create, start and resume; a null intent lets Robolectric
     * supply a default one.
     */
    fun <T : Activity> launch(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).setup().get()

    /** Launches the activity that [from] started last, as Android would. */
    fun <T : Activity> follow(from: Activity, screen: Class<T>): T {
        // nextStartedActivity removes the intent it returns, so each call sees the next screen
        // that was started.
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started from ${from.javaClass.simpleName}")
        if (intent.component!!.className != screen.name) throw AssertionError("started ${intent.component!!.className}")
        return launch(screen, intent)
    }

    fun waitUntil(what: String, condition: () -> Boolean) {
        // Polls for at most 15 s of real time. Each round advances the main looper by 10 ms so
        // posted callbacks and delivered replies run, checks the condition, then sleeps 10 ms so
        // Volley's threads can make progress.
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun rows(list: RecyclerView): Int {
        // Measuring and laying out at 480×4000 px makes the list create holders for the rows that
        // fit. The count returned is the adapter's full item count, or 0 with no adapter.
        list.measure(0, 0)
        list.layout(0, 0, 480, 4000)
        return list.adapter?.itemCount ?: 0
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    fun waitForRows(list: RecyclerView, count: Int = 1) = waitUntil("$count rows") { rows(list) >= count }

    fun row(list: RecyclerView, position: Int): View {
        rows(list)
        // A holder exists only for rows laid out within the 4000 px height; for any other row, !!
        // throws.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The first view of type [T] under [root] that [match] accepts. */
    inline fun <reified T : View> firstView(root: View, crossinline match: (T) -> Boolean = { true }): T =
        allViews(root).filterIsInstance<T>().firstOrNull { match(it) } ?: throw AssertionError("no ${T::class.java.simpleName}")

    /**
     * Walks depth-first, root first, with each parent listed before its children.
     */
    fun allViews(root: View): List<View> =
        listOf(root) + if (root is android.view.ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

    /** Binds the row now shown at [from] to [position], as RecyclerView does when it recycles a row. */
    @Suppress("UNCHECKED_CAST")
    fun rebind(list: RecyclerView, from: Int, position: Int): View {
        // onBindViewHolder is called directly, so the holder keeps whatever its previous binding
        // left that the adapter does not reset.
        val holder = list.findViewHolderForAdapterPosition(from)!!
        (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(holder, position)
        return holder.itemView
    }

    /** Runs the refresh that a pull on [layout] starts. */
    fun pullToRefresh(layout: SwipeRefreshLayout) {
        // The listener field is private, so reflection reads it and onRefresh is called without a
        // real swipe.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Volley's network threads now running in this process. */
    fun networkThreads() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }

    fun waitForToast(text: String) = waitUntil("toast '$text'") { ShadowToast.showedToast(text) }

    fun latestDialogMessage(): String? {
        // Returns null when no dialog has been shown; the message is read from
        // android.R.id.message.
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return null
        return dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    fun clickDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
        // Idling runs the work the click posted, such as starting the next screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun waitForDialog(text: String) = waitUntil("dialog '$text'") { latestDialogMessage() == text }
}
