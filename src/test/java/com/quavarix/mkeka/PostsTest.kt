/*
 * Covers the won-bets feed, the post page with its comments, the comment page with its replies,
 * and news alerts, all under Robolectric with AppTest's `backend` and `tinyDB`. `wonBets` logs a
 * user in and waits for the feed's three posts, `postActions` opens a row's bottom action dialog,
 * and `openPost` picks the post through tinyDB before launch. Assertions compare what is shown
 * with the posts, comments, replies, reports and follows held in `backend`. Failure paths are
 * forced through `backend.brokenReplies`, and refreshes are checked against the network thread
 * count.
 */
package com.quavarix.mkeka

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PostsTest : AppTest() {

    /**
     * Waits for exactly three rows, so every caller starts from the same three seeded posts,
     * newest first.
     */
    private fun wonBets(userId: Int): Pair<WonBetsActivity, RecyclerView> {
        loggedInAs(userId)
        val screen = launch(WonBetsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.posts_listview)
        waitForRows(list, 3)
        return screen to list
    }

    /** Opens the post's action menu, the bottom dialog of the row at [position]. */
    private fun postActions(list: RecyclerView, position: Int): android.app.Dialog {
        row(list, position).findViewById<View>(R.id.postActionsBtn).performClick()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Logs in first and then writes viewPostId, since the post page is told which post to show
     * only through that key.
     */
    private fun openPost(userId: Int, postId: Int): ViewPostActivity {
        loggedInAs(userId)
        tinyDB.putString("viewPostId", postId.toString())
        return launch(ViewPostActivity::class.java)
    }

    @Test
    fun won_bets_list_the_slips_with_counts() {
        // likes is a set, so adding 1..1500 gives 1500 likers, shown in short form as "1.5k".
        backend.posts.single { it.postId == 3 }.likes.addAll(1..1500)
        val (screen, list) = wonBets(1)
        assertEquals(3, rows(list))
        val newest = row(list, 0)
        assertEquals("Baraka Otieno", text(newest, R.id.tvUserName))
        assertEquals("1.5k", text(newest, R.id.tvLikesCount))
        // The medal shows only on posts whose slip is marked won: row 0 has one and row 1 does
        // not.
        assertEquals(View.VISIBLE, newest.findViewById<View>(R.id.medalImageView).visibility)
        assertEquals(View.GONE, row(list, 1).findViewById<View>(R.id.medalImageView).visibility)
        assertEquals("2", text(row(list, 2), R.id.tvCommentsCount))

        // Measuring and laying the list out at 480x200 gives scrollBy real geometry, so scrolling
        // 1000 after a refresh must still leave three rows with the newest post first.
        val height = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), height)
        list.layout(0, 0, 480, 200)
        pullToRefresh(screen.findViewById(R.id.swipeRefresh))
        list.scrollBy(0, 1000)
        waitForRows(list, 3)
        assertEquals("Baraka Otieno", text(row(list, 0), R.id.tvUserName))
    }

    @Test
    fun a_post_is_liked_once() {
        val (_, list) = wonBets(1)
        // The first tap stores user 1 as a liker and shows "1"; the second tap only raises "Liked"
        // and leaves a single like.
        row(list, 1).findViewById<View>(R.id.btnLike).performClick()
        waitUntil("like") { text(row(list, 1), R.id.tvLikesCount) == "1" }
        assertEquals(setOf(1), backend.posts.single { it.postId == 2 }.likes)

        row(list, 1).findViewById<View>(R.id.btnLike).performClick()
        waitForToast("Liked")
        assertEquals(1, backend.posts.single { it.postId == 2 }.likes.size)
    }

    @Test
    fun sharing_a_post_sends_its_link() {
        val (screen, list) = wonBets(1)
        // Sharing starts an ACTION_SEND intent whose text is the post's view link carrying
        // postId=3.
        row(list, 0).findViewById<View>(R.id.btnShare).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("http://tips.example/index.php/posts/viewPost?postId=3", intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun own_slip_is_marked_won_then_unmarked() {
        // User 2 owns the post in row 1, so the menu hides Report. Marking the slip won shows the
        // medal and stores "Yes"; unmarking stores "No" and drops the row from the won-bets feed,
        // leaving 2 rows.
        val (_, list) = wonBets(2)
        val menu = postActions(list, 1)
        val mark = menu.findViewById<Button>(R.id.btnSlipWon)
        assertEquals("Mark bet slip won", mark.text.toString())
        assertEquals(View.GONE, menu.findViewById<View>(R.id.btnReportPost).visibility)
        mark.performClick()
        waitUntil("medal") { row(list, 1).findViewById<View>(R.id.medalImageView).visibility == View.VISIBLE }
        assertEquals("Yes", backend.posts.single { it.postId == 2 }.slipWon)

        val unmark = postActions(list, 1).findViewById<Button>(R.id.btnSlipWon)
        assertEquals("Unmark bet slip won", unmark.text.toString())
        unmark.performClick()
        waitUntil("row removed") { rows(list) == 2 }
        assertEquals("No", backend.posts.single { it.postId == 2 }.slipWon)
    }

    @Test
    fun own_post_is_deleted_after_confirming() {
        // The delete only runs after the confirm dialog's positive button, and then the post
        // leaves both the list and the backend.
        val (_, list) = wonBets(2)
        postActions(list, 1).findViewById<Button>(R.id.btnDeletePost).performClick()
        assertEquals("Are you sure you want to delete this post?", latestDialogMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil("row removed") { rows(list) == 2 }
        assertTrue(backend.posts.none { it.postId == 2 })
    }

    @Test
    fun a_report_needs_a_reason_of_four_characters() {
        // An empty reason gives "Enter Reason", "bad" (3 characters) is too short, and "Fake slip"
        // (9 characters) is stored as the report for post 2 by user 1.
        val (_, list) = wonBets(1)
        postActions(list, 1).findViewById<Button>(R.id.btnReportPost).performClick()
        val report = ShadowDialog.getLatestDialog()
        val send = report.findViewById<View>(R.id.btnSendReport)
        send.performClick()
        assertEquals("Enter Reason", ShadowToast.getTextOfLatestToast())
        report.findViewById<EditText>(R.id.editTextReason).setText("bad")
        send.performClick()
        assertEquals("Reason must be at least 4 characters", ShadowToast.getTextOfLatestToast())

        report.findViewById<EditText>(R.id.editTextReason).setText("Fake slip")
        send.performClick()
        waitForToast("Reported Successfully")
        assertEquals("Fake slip", backend.reports.single { it.postId == 2 && it.userId == 1 }.reason)
    }

    @Test
    fun following_from_a_post_menu() {
        // For user 3, the follow button names the post's author after "@", and following stores a
        // follower 3 to followed 2 record.
        val (_, list) = wonBets(3)
        val follow = postActions(list, 1).findViewById<Button>(R.id.btnFollowUser)
        assertEquals("Follow @Asha Mwinyi", follow.text.toString())
        follow.performClick()
        waitForToast("Followed")
        assertTrue(backend.follows.any { it.followerId == 3 && it.followedId == 2 })
    }

    @Test
    fun a_post_opens_with_its_comments() {
        // Only the comment written by user 3, in row 0, offers delete to user 3; the post shows
        // the medal and "2 Comments".
        val (screen, list) = wonBets(3)
        row(list, 2).findViewById<View>(R.id.btnComment).performClick()
        val post = follow(screen, ViewPostActivity::class.java)
        val comments = post.findViewById<RecyclerView>(R.id.comments_listview)
        waitForRows(comments, 2)
        assertEquals("Five games, all in. Thanks Mkeka!", post.findViewById<TextView>(R.id.tvPostBody).text.toString())
        assertEquals("2 Comments", post.findViewById<TextView>(R.id.tvCommentsCount).text.toString())
        assertEquals(View.VISIBLE, post.findViewById<LinearLayout>(R.id.medalImageView).visibility)
        assertEquals("Which odds did you take?", text(row(comments, 0), R.id.tvCommentBody))
        assertEquals(View.VISIBLE, row(comments, 0).findViewById<View>(R.id.btnDeleteComment).visibility)
        assertEquals(View.GONE, row(comments, 1).findViewById<View>(R.id.btnDeleteComment).visibility)

        // Each of the two refreshes must install a new adapter holding 2 rows, and the thread
        // count must match afterwards.
        val threads = networkThreads()
        repeat(2) {
            val shown = comments.adapter
            pullToRefresh(post.findViewById(R.id.swipeRefreshComments))
            waitUntil("comments reloaded") { comments.adapter !== shown && rows(comments) == 2 }
        }
        assertEquals(threads, networkThreads())
    }

    @Test
    fun a_post_without_comments_says_so_and_a_missing_post_too() {
        // Post 2 has no comments and raises no_comments; post 42 does not exist and raises
        // not_slips. The first screen is only used to read the strings.
        val post = openPost(1, 2)
        waitForToast(post.getString(R.string.no_comments))
        openPost(1, 42)
        waitForToast(post.getString(R.string.not_slips))
    }

    @Test
    fun a_comment_is_posted_unless_over_280_characters() {
        val post = openPost(3, 1)
        val comments = post.findViewById<RecyclerView>(R.id.comments_listview)
        waitForRows(comments, 2)
        val box = post.findViewById<EditText>(R.id.commentBox)
        // "a b" repeated 141 times is 423 characters, over the 280 limit, so a dialog shows and
        // nothing is sent.
        box.setText("a b".repeat(141))
        post.findViewById<Button>(R.id.sendBtn).performClick()
        assertEquals("Maximum number of characters allowed is 280", latestDialogMessage())

        // A 503 reply for savePostComment shows failed_comment and keeps the text in the box, so
        // the retry after clearing sends it without retyping.
        backend.brokenReplies["savePostComment"] = 503 to "Service unavailable"
        box.setText("Great slip")
        post.findViewById<Button>(R.id.sendBtn).performClick()
        waitForDialog(post.getString(R.string.failed_comment))
        assertEquals("Great slip", box.text.toString())
        backend.brokenReplies.clear()
        post.findViewById<Button>(R.id.sendBtn).performClick()
        // The new comment goes to the top at row 0, the count becomes 3, and exactly one copy is
        // stored.
        waitUntil("new comment") { rows(comments) == 3 }
        assertEquals("Great slip", text(row(comments, 0), R.id.tvCommentBody))
        assertEquals("3 Comments", post.findViewById<TextView>(R.id.tvCommentsCount).text.toString())
        assertEquals(1, backend.comments.count { it.postId == 1 && it.userId == 3 && it.body == "Great slip" })
    }

    @Test
    fun a_comment_is_liked_once_and_the_owner_deletes_it() {
        // User 2 likes the comment in row 0, which is commentId 2, only once, and deletes the
        // comment in row 1, which is commentId 1 and is their own.
        val post = openPost(2, 1)
        val comments = post.findViewById<RecyclerView>(R.id.comments_listview)
        waitForRows(comments, 2)
        row(comments, 0).findViewById<ImageView>(R.id.btnLikeComment).performClick()
        waitUntil("comment like") { text(row(comments, 0), R.id.tvCommentLikesCount) == "1" }
        row(comments, 0).findViewById<ImageView>(R.id.btnLikeComment).performClick()
        waitForToast("Liked")
        assertEquals(setOf(2), backend.comments.single { it.commentId == 2 }.likes)

        row(comments, 1).findViewById<ImageView>(R.id.btnDeleteComment).performClick()
        waitUntil("comment removed") { rows(comments) == 1 }
        assertTrue(backend.comments.none { it.commentId == 1 })
    }

    @Test
    fun a_post_is_liked_and_shared_from_its_page() {
        // On the post page the like count reads "1 Likes", and sharing sends the post's view link
        // with postId=3.
        val post = openPost(2, 3)
        waitUntil("post") { post.findViewById<TextView>(R.id.tvUserName).text.isNotEmpty() }
        post.findViewById<LinearLayout>(R.id.btnLike).performClick()
        waitUntil("like") { post.findViewById<TextView>(R.id.tvLikesCount).text.toString() == "1 Likes" }
        post.findViewById<ImageView>(R.id.btnShare).performClick()
        assertEquals("http://posts.example/index.php/posts/viewPost?postId=3",
            shadowOf(post).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun a_comment_opens_with_its_replies_and_takes_a_reply() {
        // The reply count opens the comment page; 281 characters are rejected, and an accepted
        // reply is added at the end in row 1, unlike new comments, which go to the top.
        val post = openPost(1, 1)
        val comments = post.findViewById<RecyclerView>(R.id.comments_listview)
        waitForRows(comments, 2)
        row(comments, 1).findViewById<TextView>(R.id.tvReplyCount).performClick()
        val comment = follow(post, ViewCommentActivity::class.java)
        val replies = comment.findViewById<RecyclerView>(R.id.replies_listview)
        waitForRows(replies)
        assertEquals("Congratulations!", comment.findViewById<TextView>(R.id.tvPostBody).text.toString())
        assertEquals("Thank you Asha", text(row(replies, 0), R.id.tvReplyBody))

        comment.findViewById<EditText>(R.id.commentBox).setText("x".repeat(281))
        comment.findViewById<View>(R.id.sendBtn).performClick()
        assertEquals("Maximum number of characters allowed is 280", latestDialogMessage())
        comment.findViewById<EditText>(R.id.commentBox).setText("Next one too")
        comment.findViewById<View>(R.id.sendBtn).performClick()
        waitUntil("reply") { rows(replies) == 2 }
        assertEquals("Next one too", text(row(replies, 1), R.id.tvReplyBody))
        assertEquals(2, backend.replies.count { it.commentId == 1 })
    }

    @Test
    fun a_comment_is_liked_from_its_page() {
        // The comment page gets the comment and its author through tinyDB, so both keys are
        // written before launch.
        tinyDB.putString("commentUserId", "2")
        tinyDB.putString("viewCommentId", "1")
        loggedInAs(3)
        val comment = launch(ViewCommentActivity::class.java)
        waitUntil("comment") { comment.findViewById<TextView>(R.id.tvPostBody).text.isNotEmpty() }
        comment.findViewById<View>(R.id.btnLikeComment).performClick()
        waitUntil("like") { backend.comments.single { it.commentId == 1 }.likes == setOf(3) }
        comment.findViewById<View>(R.id.btnLikeComment).performClick()
        waitForToast("Liked")
    }

    @Test
    fun a_reply_is_liked_once_and_its_owner_deletes_it() {
        // A reply like shows "1 likes" and a second tap only toasts; the owner's delete empties
        // both the list and backend.replies.
        tinyDB.putString("viewCommentId", "1")
        loggedInAs(1)
        val comment = launch(ViewCommentActivity::class.java)
        val replies = comment.findViewById<RecyclerView>(R.id.replies_listview)
        waitForRows(replies)
        row(replies, 0).findViewById<View>(R.id.btnLikeReply).performClick()
        waitUntil("reply like") { text(row(replies, 0), R.id.tvReplyLikesCount) == "1 likes" }
        row(replies, 0).findViewById<View>(R.id.btnLikeReply).performClick()
        waitForToast("Liked")

        row(replies, 0).findViewById<View>(R.id.btnDeleteReply).performClick()
        waitUntil("reply removed") { rows(replies) == 0 }
        assertTrue(backend.replies.isEmpty())
    }

    @Test
    fun a_post_image_zooms() {
        val (_, list) = wonBets(1)
        row(list, 0).findViewById<ImageView>(R.id.postImageView).performClick()
        val zoom = ShadowDialog.getLatestDialog()
        assertTrue(zoom.isShowing)
        // Picks the first ImageView in the zoom dialog whose drawable is still empty when it
        // opens, and then waits for the image to load into it.
        val image = firstView<ImageView>(zoom.window!!.decorView) { it.drawable == null }
        waitUntil("zoomed image") { image.drawable != null }
        assertNotNull(image.drawable)
    }

    @Test
    fun news_alerts_newest_first() {
        // Two alerts load, with the newest one first.
        loggedInAs(1)
        val news = launch(NewsAlertsActivity::class.java)
        val list = news.findViewById<RecyclerView>(R.id.news_listview)
        waitForRows(list, 2)
        assertEquals("Derby moved", text(row(list, 0), R.id.tvNewsTitle))
    }
}
