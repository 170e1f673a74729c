/*
 * Stand-in for the app's backend server, which is not part of these sources: a small working
 * HTTP server on a loopback port that answers every `index.php/app/<name>` endpoint the app
 * reaches, with form-encoded POST bodies and the reply shapes the app parses. It keeps its data
 * in memory. What only an operator would enter (countries, news, packages, odds games and their
 * matches, VVIP tips, a few users and posts) is seeded from stubs/backend/seed.json, with dates
 * counted in days from today. Billing answers unpaid: orders stay "Pending" and nothing here
 * marks one paid. Images are served from stubs/backend/images.
 */
package com.quavarix.mkeka.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class User(
    val userId: Int, var userName: String, var loginName: String, var password: String,
    var emailAddress: String, var phone: String, var countryCode: String, var countryName: String,
    var cityName: String, var regionName: String, var profileImage: String, var userToken: String
) {
    val payReference = "MK" + userId.toString().padStart(5, '0')
}

class Follow(val followId: Int, val followerId: Int, val followedId: Int)
class Post(val postId: Int, val userId: Int, val body: String, val image: String, var slipWon: String, val date: String) {
    val likes = HashSet<Int>()
}
class Comment(val commentId: Int, val postId: Int, val userId: Int, val body: String, val date: String) {
    val likes = HashSet<Int>()
}
class Reply(val replyId: Int, val commentId: Int, val userId: Int, val body: String, val date: String) {
    val likes = HashSet<Int>()
}
class Notification(
    val id: Int, val toUserId: String, val title: String, val body: String, val postId: String,
    val commentId: String, val fromUserId: String, val userName: String, val loginName: String, val date: String
)
class Report(val postId: Int, val userId: Int, val reason: String)
class Order(val payRef: String, val userId: Int, val kind: String, val gameId: Int, val days: Double, val amount: Double) {
    var payment = "Pending"
    val created: Date = Date()
}
class Game(
    val gameId: Int, val categoryId: Int, val name: String, val mixed: Boolean, val kickoff: Date, val end: Date,
    val price: Double, val priceUsd: Double, val odds: Double, val hasResult: String, val wonBet: String,
    val matches: List<JSONObject>
)

class BackendStandIn(private val seedFile: File, private val imagesDir: File) {
    private val zone = TimeZone.getTimeZone("Africa/Nairobi")
    private val dateFormat = format("yyyy-MM-dd, HH:mm")
    private val dayFormat = format("yyyy-MM-dd")
    private val pickedDayFormat = format("d-MM-yyyy")

    val users = ArrayList<User>()
    val follows = ArrayList<Follow>()
    val posts = ArrayList<Post>()
    val comments = ArrayList<Comment>()
    val replies = ArrayList<Reply>()
    val notifications = ArrayList<Notification>()
    val reports = ArrayList<Report>()
    val orders = ArrayList<Order>()
    val games = ArrayList<Game>()
    private lateinit var seed: JSONObject
    private var nextId = 1000

    /** Status and body that tests put in place of an endpoint's answer, as a failing server sends them. */
    val brokenReplies = ConcurrentHashMap<String, Pair<Int, String>>()

    private lateinit var server: HttpServer
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    private val endpoints: Map<String, (Map<String, String>) -> Any> = mapOf(
        "registerUser" to ::registerUser, "loginUser" to ::loginUser, "editUser" to ::editUser,
        "countriesListEdit" to { _ -> seed.getJSONArray("countries") },
        "recoverPassword" to ::recoverPassword, "updateToken" to ::updateToken,
        "saveNotification" to ::saveNotification, "userProfile" to ::userProfile,
        "followUser" to ::followUser, "followersFollowing" to ::followersFollowing, "searchUser" to ::searchUser,
        "myNotificationsList" to ::myNotificationsList, "deleteMyNotifications" to ::deleteMyNotifications,
        "newsList" to { _ -> news() }, "wonBetsList" to ::wonBetsList, "viewPost" to ::viewPost,
        "postComments" to ::postComments, "savePostComment" to ::savePostComment, "likePost" to ::likePost,
        "deletePost" to ::deletePost, "markWon" to ::markWon, "reportPost" to ::reportPost,
        "deleteComment" to ::deleteComment, "likeComment" to ::likeComment, "viewComment" to ::viewComment,
        "commentReplies" to ::commentReplies, "saveCommentReply" to ::saveCommentReply,
        "likeReply" to ::likeReply, "deleteReply" to ::deleteReply,
        "oddsCategories" to { p -> oddsList(p, false, "today") },
        "tomorrowOddsList" to { p -> oddsList(p, false, "tomorrow") },
        "oddsList" to { p -> oddsList(p, false, "list") },
        "oddsCategoriesMixed" to { p -> oddsList(p, true, "today") },
        "oddsListMixed" to { p -> oddsList(p, true, "list") },
        "createPurchaseOrderTwo" to ::createPurchaseOrder,
        "getOddsMatches" to { p -> oddsMatches(p, false) }, "getOddsMatchesMixed" to { p -> oddsMatches(p, true) },
        "getVVIPListHistory" to { p -> vvipList(p, true) }, "getVVIPListDate" to { p -> vvipList(p, false) },
        "packagesList" to { _ -> packages("vip") }, "packagesVvipList" to { _ -> packages("vvip") },
        "packagesOddsList" to { _ -> packages("odds") },
        "createVipOrder" to { p -> createPackageOrder(p, "vip") },
        "createVVipOrder" to { p -> createPackageOrder(p, "vvip") }
    )

    fun start(): BackendStandIn {
        reset()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Empties the store and loads the seed again. */
    @Synchronized
    fun reset() {
        listOf(users, follows, posts, comments, replies, notifications, reports, orders, games).forEach { it.clear() }
        brokenReplies.clear()
        seed = JSONObject(seedFile.readText())
        nextId = 1000
        seed.getJSONArray("users").objects().forEach { u ->
            users.add(User(u.getInt("userId"), u.getString("userName"), u.getString("loginName"), u.getString("password"),
                u.getString("emailAddress"), u.getString("phone"), u.getString("countryCode"), countryName(u.getString("countryCode")),
                u.getString("cityName"), u.getString("regionName"), u.getString("profileImage"), "NA"))
        }
        seed.getJSONArray("follows").objects().forEach { f -> follows.add(Follow(newId(), f.getInt("follower"), f.getInt("followed"))) }
        seed.getJSONArray("posts").objects().forEach { p ->
            posts.add(Post(p.getInt("postId"), p.getInt("userId"), p.getString("body"), p.getString("image"), p.getString("slipWon"), at(p)))
        }
        seed.getJSONArray("comments").objects().forEach { c ->
            comments.add(Comment(c.getInt("commentId"), c.getInt("postId"), c.getInt("userId"), c.getString("body"), at(c)))
        }
        seed.getJSONArray("replies").objects().forEach { r ->
            replies.add(Reply(r.getInt("replyId"), r.getInt("commentId"), r.getInt("userId"), r.getString("body"), at(r)))
        }
        seed.getJSONArray("games").objects().forEach { g ->
            val kickoff = dateFormat.parse(at(g))!!
            games.add(Game(g.getInt("gameId"), g.getInt("categoryId"), g.getString("name"), g.getBoolean("mixed"), kickoff,
                Date(kickoff.time + g.optInt("hours", 2) * 3600_000L), g.getDouble("price"), g.getDouble("priceUsd"),
                g.getDouble("odds"), g.getString("hasResult"), g.getString("wonBet"), g.getJSONArray("matches").objects()))
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        try {
            if (path.startsWith("/images/")) {
                val file = File(imagesDir, path.removePrefix("/images/"))
                if (!file.canonicalPath.startsWith(imagesDir.canonicalPath) || !file.isFile) {
                    reply(exchange, 404, "Not found", "text/plain")
                } else {
                    reply(exchange, 200, file.readBytes(), "image/png")
                }
                return
            }
            val name = path.removePrefix("/index.php/app/")
            brokenReplies[name]?.let { (code, body) ->
                reply(exchange, code, body, "text/html")
                return
            }
            val endpoint = endpoints[name]
            if (endpoint == null) {
                reply(exchange, 404, "Not found", "text/plain")
                return
            }
            val params = parseForm(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
            val result = synchronized(this) { endpoint(params) }
            reply(exchange, 200, result.toString(), if (result is String) "text/plain" else "application/json")
        } catch (e: Exception) {
            reply(exchange, 500, "Server error: ${e.message}", "text/plain")
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: Any, type: String) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) type else "$type; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.contains('=') }.associate {
        val (key, value) = it.split('=', limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    // ---- accounts ----

    private fun account(user: User, status: String, message: String) = JSONObject()
        .put("userId", user.userId).put("status", status).put("message", message)
        .put("countryCode", user.countryCode).put("cityName", user.cityName).put("regionName", user.regionName)
        .put("countryName", user.countryName).put("payReference", user.payReference)
        .put("vipExpired", if (activeUntil(user.userId, "vip") == null) "Yes" else "No")
        .put("vvipExpired", if (activeUntil(user.userId, "vvip") == null) "Yes" else "No")
        .put("myToken", user.userToken).put("userName", user.userName).put("loginName", user.loginName)
        .put("emailAddress", user.emailAddress).put("phone", user.phone)

    private fun failure(message: String) =
        array(account(User(0, "", "", "", "", "", "", "", "", "", "NA", "NA"), "FAILED", message))

    private fun registerUser(p: Map<String, String>): Any {
        val loginName = p.value("loginName")
        if (loginName.isBlank() || p.value("password").isBlank()) return failure("Enter all details")
        if (users.any { it.loginName.equals(loginName, true) }) return failure("Login name $loginName is already taken")
        val code = p.value("countryCode").ifBlank { "TZ" }
        val user = User(newId(), p.value("userName"), loginName, p.value("password"), p.value("emailAddress"), p.value("phone"),
            code, countryName(code), "Dar es Salaam", "Dar es Salaam", "NA", p.value("token").ifBlank { "NA" })
        users.add(user)
        return array(account(user, "SUCCESS", "Account created"))
    }

    private fun loginUser(p: Map<String, String>): Any {
        val user = users.firstOrNull { it.loginName.equals(p.value("loginName"), true) && it.password == p.value("password") }
            ?: return failure("Wrong login name or password")
        return array(account(user, "SUCCESS", "Welcome back"))
    }

    private fun editUser(p: Map<String, String>): Any {
        val user = user(p.value("userId")) ?: return failure("Account not found")
        val loginName = p.value("loginName")
        if (users.any { it !== user && it.loginName.equals(loginName, true) }) return failure("Login name $loginName is already taken")
        user.userName = p.value("userName")
        user.loginName = loginName
        user.emailAddress = p.value("emailAddress")
        user.phone = p.value("phone")
        user.countryCode = p.value("countryCode").ifBlank { user.countryCode }
        user.countryName = countryName(user.countryCode)
        if (p.value("password").isNotEmpty()) user.password = p.value("password")
        if (p.value("token").isNotBlank()) user.userToken = p.value("token")
        return array(account(user, "SUCCESS", "Saved"))
    }

    private fun recoverPassword(p: Map<String, String>): Any {
        val email = p.value("emailAddress")
        val user = users.firstOrNull { it.emailAddress.equals(email, true) }
            ?: return array(JSONObject().put("status", "FAILED").put("message", "No account uses $email"))
        user.password = UUID.randomUUID().toString().substring(0, 8)
        return array(JSONObject().put("status", "SUCCESS").put("message", "A new password has been sent to $email"))
    }

    private fun updateToken(p: Map<String, String>): Any {
        user(p.value("userId"))?.userToken = p.value("token")
        return "Success"
    }

    // ---- people ----

    private fun saveNotification(p: Map<String, String>): Any {
        notifications.add(Notification(newId(), p.value("toUserId"), p.value("title"), p.value("body"), p.value("postId"),
            p.value("commentId"), p.value("userId"), p.value("userName"), p.value("loginName"), now()))
        return "Success"
    }

    private fun userProfile(p: Map<String, String>): Any {
        val user = user(p.value("userId")) ?: return JSONArray()
        val viewer = p.value("userIdViewer").toIntOrNull()
        val owned = orders.filter { it.userId == user.userId && it.kind == "game" && it.payment == "Paid" }.map { game(it.gameId) }
        val vip = activeUntil(user.userId, "vip")
        return array(JSONObject().put("userName", user.userName).put("loginName", user.loginName)
            .put("followers", follows.count { it.followedId == user.userId }.toString())
            .put("following", follows.count { it.followerId == user.userId }.toString())
            .put("postsCount", posts.count { it.userId == user.userId }.toString())
            .put("isFollowing", if (follows.any { it.followerId == viewer && it.followedId == user.userId }) "Yes" else "No")
            .put("profileImage", user.profileImage).put("userToken", user.userToken)
            .put("balanceFixed", owned.count { it?.mixed == false }).put("balanceMixed", owned.count { it?.mixed == true })
            .put("vipExpireDate", if (vip == null) "VIP expired" else "VIP until " + dateFormat.format(vip)))
    }

    private fun followUser(p: Map<String, String>): Any {
        val me = p.value("userId").toIntOrNull()
        val other = user(p.value("viewUserId"))
        if (me == null || user(me.toString()) == null || other == null || other.userId == me) return "Try Again"
        follows.removeIf { it.followerId == me && it.followedId == other.userId }
        if (p.value("action") == "Follow") follows.add(Follow(newId(), me, other.userId))
        return "SUCCESS"
    }

    private fun userRow(user: User) = JSONObject().put("userId", user.userId).put("userName", user.userName)
        .put("loginName", user.loginName).put("profilePic", user.profileImage).put("countryCode", user.countryCode)
        .put("countryName", user.countryName).put("lastSeen", now()).put("userToken", user.userToken)
        .put("following", follows.count { it.followerId == user.userId })
        .put("followers", follows.count { it.followedId == user.userId })

    private fun followersFollowing(p: Map<String, String>): Any {
        val of = p.value("userId").toIntOrNull()
        val followers = p.value("userType") == "Followers"
        val after = p.value("followId").toIntOrNull() ?: 0
        val text = p.value("searchText")
        return JSONArray(follows.filter { if (followers) it.followedId == of else it.followerId == of }
            .filter { after == 0 || it.followId < after }.sortedByDescending { it.followId }
            .mapNotNull { f -> user((if (followers) f.followerId else f.followedId).toString())?.let { f to it } }
            .filter { (_, u) -> text == "NA" || text.isBlank() || matches(u, text) }
            .take(PAGE).map { (f, u) -> userRow(u).put("followId", f.followId) })
    }

    private fun searchUser(p: Map<String, String>): Any {
        val text = p.value("searchText")
        return JSONArray(users.filter { it.userId.toString() != p.value("userId") && matches(it, text) }.take(PAGE).map(::userRow))
    }

    private fun matches(user: User, text: String) =
        user.userName.contains(text, true) || user.loginName.contains(text, true)

    private fun myNotificationsList(p: Map<String, String>): Any =
        JSONArray(notifications.filter { it.toUserId == p.value("userId") }.sortedByDescending { it.id }.map { n ->
            val sender = user(n.fromUserId)
            JSONObject().put("id", n.id).put("title", n.title).put("body", n.body).put("postId", n.postId)
                .put("commentId", n.commentId).put("profilePic", sender?.profileImage ?: "NA")
                .put("userToken", sender?.userToken ?: "NA").put("userId", n.fromUserId).put("userName", n.userName)
                .put("loginName", n.loginName).put("notificationDate", n.date)
        })

    private fun deleteMyNotifications(p: Map<String, String>): Any {
        notifications.removeIf { it.toUserId == p.value("toUserId") }
        return "SUCCESS"
    }

    private fun news(): Any = JSONArray(seed.getJSONArray("news").objects().sortedBy { it.getInt("day") }.reversed().map {
        JSONObject().put("newsId", it.getInt("newsId")).put("newsTitle", it.getString("newsTitle"))
            .put("newsBody", it.getString("newsBody")).put("newsDate", at(it))
    })

    // ---- posts, comments, replies ----

    private fun postRow(post: Post): JSONObject {
        val user = user(post.userId.toString())
        return JSONObject().put("postId", post.postId).put("postUserId", post.userId)
            .put("postUserToken", user?.userToken ?: "NA").put("postUserName", user?.userName ?: "")
            .put("postCountryName", user?.countryName ?: "").put("postCountryCode", user?.countryCode ?: "")
            .put("postBody", post.body).put("postDate", post.date).put("postLikesCount", post.likes.size.toString())
            .put("postCommentsCount", comments.count { it.postId == post.postId }.toString())
            .put("postImage", post.image).put("profileImage", user?.profileImage ?: "NA").put("slipWon", post.slipWon)
    }

    private fun wonBetsList(p: Map<String, String>): Any {
        val after = p.value("postId").toIntOrNull() ?: 0
        return JSONArray(posts.filter { after == 0 || it.postId < after }.sortedByDescending { it.postId }.take(PAGE).map(::postRow))
    }

    private fun viewPost(p: Map<String, String>): Any =
        JSONArray(listOfNotNull(post(p.value("postId"))).map(::postRow))

    private fun commentRow(c: Comment): JSONObject {
        val user = user(c.userId.toString())
        return JSONObject().put("commentId", c.commentId).put("commentUserId", c.userId).put("commentDate", c.date)
            .put("commentBody", c.body).put("commentUserName", user?.userName ?: "").put("profileImage", user?.profileImage ?: "NA")
            .put("userToken", user?.userToken ?: "NA").put("commentLikesCount", c.likes.size)
            .put("replyCount", replies.count { it.commentId == c.commentId })
    }

    private fun postComments(p: Map<String, String>): Any =
        JSONArray(comments.filter { it.postId.toString() == p.value("postId") }.sortedByDescending { it.commentId }.map(::commentRow))

    private fun savePostComment(p: Map<String, String>): Any {
        val post = post(p.value("postId"))
        val userId = p.value("userId").toIntOrNull()
        if (post == null || userId == null || p.value("commentBody").isBlank()) return JSONArray()
        val comment = Comment(newId(), post.postId, userId, p.value("commentBody"), now())
        comments.add(comment)
        return array(commentRow(comment).put("status", "SUCCESS"))
    }

    private fun like(likes: MutableSet<Int>?, userId: String): String {
        val id = userId.toIntOrNull()
        if (likes == null || id == null) return "Try Again"
        return if (likes.add(id)) "SUCCESS" else "DUBLICATE"
    }

    private fun likePost(p: Map<String, String>) = like(post(p.value("postId"))?.likes, p.value("userId"))

    private fun deletePost(p: Map<String, String>): Any {
        val post = post(p.value("postId"))
        if (post == null || post.userId.toString() != p.value("userId")) return "Try Again"
        posts.remove(post)
        comments.filter { it.postId == post.postId }.forEach(::removeComment)
        return "SUCCESS"
    }

    private fun markWon(p: Map<String, String>): Any {
        val post = post(p.value("postId"))
        if (post == null || post.userId.toString() != p.value("userId")) return "Try Again"
        post.slipWon = if (p.value("slipWon") == "No") "Yes" else "No"
        return "SUCCESS"
    }

    private fun reportPost(p: Map<String, String>): Any {
        val post = post(p.value("postId"))
        val userId = p.value("userId").toIntOrNull()
        if (post == null || userId == null || p.value("reason").length < 4) return "FAILED"
        reports.add(Report(post.postId, userId, p.value("reason")))
        return "SUCCESS"
    }

    private fun comment(id: String) = comments.firstOrNull { it.commentId.toString() == id }

    private fun removeComment(comment: Comment) {
        comments.remove(comment)
        replies.removeIf { it.commentId == comment.commentId }
    }

    private fun deleteComment(p: Map<String, String>): Any {
        val comment = comment(p.value("commentId"))
        if (comment == null || comment.userId.toString() != p.value("userId")) return "Try Again"
        removeComment(comment)
        return "SUCCESS"
    }

    private fun likeComment(p: Map<String, String>) = like(comment(p.value("commentId"))?.likes, p.value("userId"))

    private fun viewComment(p: Map<String, String>): Any = JSONArray(listOfNotNull(comment(p.value("commentId"))).map {
        val row = commentRow(it)
        row.put("commentLikesCount", row.getInt("commentLikesCount").toString()).put("replyCount", row.getInt("replyCount").toString())
    })

    private fun replyRow(r: Reply): JSONObject {
        val user = user(r.userId.toString())
        return JSONObject().put("replyId", r.replyId).put("replyUserId", r.userId).put("replyDate", r.date)
            .put("replyBody", r.body).put("replyUserName", user?.userName ?: "").put("profileImage", user?.profileImage ?: "NA")
            .put("userToken", user?.userToken ?: "NA").put("replyLikesCount", r.likes.size)
    }

    private fun commentReplies(p: Map<String, String>): Any =
        JSONArray(replies.filter { it.commentId.toString() == p.value("commentId") }.sortedBy { it.replyId }.map(::replyRow))

    private fun saveCommentReply(p: Map<String, String>): Any {
        val comment = comment(p.value("commentId"))
        val userId = p.value("userId").toIntOrNull()
        if (comment == null || userId == null || p.value("replyBody").isBlank()) return JSONArray()
        val reply = Reply(newId(), comment.commentId, userId, p.value("replyBody"), now())
        replies.add(reply)
        return array(replyRow(reply).put("status", "SUCCESS"))
    }

    private fun reply(id: String) = replies.firstOrNull { it.replyId.toString() == id }

    private fun likeReply(p: Map<String, String>) = like(reply(p.value("replyId"))?.likes, p.value("userId"))

    private fun deleteReply(p: Map<String, String>): Any {
        val reply = reply(p.value("replyId"))
        if (reply == null || reply.userId.toString() != p.value("userId")) return "Try Again"
        replies.remove(reply)
        return "SUCCESS"
    }

    // ---- odds, tips, packages, orders ----

    private fun owns(userId: String, gameId: Int) =
        orders.any { it.userId.toString() == userId && it.kind == "game" && it.gameId == gameId && it.payment == "Paid" }

    private fun game(id: Int) = games.firstOrNull { it.gameId == id }

    /** today: games of today; tomorrow: games of tomorrow; list: the user's games (isMyOdds Yes) or past games. */
    private fun oddsList(p: Map<String, String>, mixed: Boolean, which: String): Any {
        val userId = p.value("userId")
        val today = dayFormat.format(Date())
        val tomorrow = dayFormat.format(Date(System.currentTimeMillis() + DAY))
        val picked = p.value("matchDate").let { if (it == "NA" || it.isBlank()) null else dayFormat.format(pickedDayFormat.parse(it)!!) }
        val after = p.value("gameId").toIntOrNull() ?: 0
        val rows = games.filter { it.mixed == mixed }.filter {
            val day = dayFormat.format(it.kickoff)
            when {
                which == "today" -> day == today
                which == "tomorrow" -> day == tomorrow
                p.value("isMyOdds") == "Yes" -> owns(userId, it.gameId)
                else -> day < today
            } && (which == "today" || picked == null || day == picked)
        }.filter { after == 0 || it.gameId < after }.sortedByDescending { it.gameId }.take(PAGE)
        return JSONArray(rows.map { g ->
            val row = JSONObject().put("id", g.categoryId).put("name", g.name)
                .put("isStarted", if (g.kickoff.before(Date())) "Yes" else "No")
                .put("isMyOdd", if (owns(userId, g.gameId)) "Yes" else "No").put("payToken", "GAME${g.gameId}")
                .put("isToday", if (dayFormat.format(g.kickoff) == today) "Yes" else "No")
                .put("wonBet", g.wonBet).put("hasResult", g.hasResult).put("matchDate", dateFormat.format(g.kickoff))
                .put("priceLabel", String.format(Locale.US, "%,d", g.price.toLong())).put("odds", g.odds)
                .put("price", g.price).put("priceUsd", g.priceUsd).put("matchesCount", g.matches.size).put("gameId", g.gameId)
            if (mixed) row.put("startDate", dateFormat.format(g.kickoff)).put("endDate", dateFormat.format(g.end))
            row
        })
    }

    /** The matches of a game, for its owner or once its results are out. */
    private fun oddsMatches(p: Map<String, String>, mixed: Boolean): Any {
        val game = game(p.value("gameId").toIntOrNull() ?: 0)
        if (game == null || game.mixed != mixed || !(game.hasResult == "Yes" || owns(p.value("userId"), game.gameId))) return JSONArray()
        return JSONArray(game.matches.map { m -> tipRow(m, dayFormat.format(game.kickoff) + ", " + m.getString("time")) })
    }

    private fun tipRow(m: JSONObject, date: String) = JSONObject().put("tipId", m.getInt("tipId")).put("teamA", m.getString("teamA"))
        .put("teamB", m.getString("teamB")).put("odds", m.getString("odds")).put("bet", m.getString("bet"))
        .put("matchResult", m.getString("matchResult")).put("matchTime", m.getString("time"))
        .put("league", m.getString("league")).put("wonBet", m.getString("wonBet")).put("matchDate", date)

    /** History: tips before today, newest first. Today's tips only while the user's VVIP is paid up. */
    private fun vvipList(p: Map<String, String>, history: Boolean): Any {
        val today = dayFormat.format(Date())
        if (!history && activeUntil(p.value("userId").toIntOrNull() ?: 0, "vvip") == null) return JSONArray()
        val after = p.value("tipId").toIntOrNull() ?: 0
        return JSONArray(seed.getJSONArray("vvipTips").objects().filter {
            val day = at(it).substringBefore(',')
            if (history) day < today else day == today
        }.filter { after == 0 || it.getInt("tipId") < after }.sortedByDescending { it.getInt("tipId") }.take(PAGE)
            .map { tipRow(it, at(it)).put("isVip", it.getString("isVip")) })
    }

    private fun packages(kind: String): Any = seed.getJSONObject("packages").getJSONArray(kind)

    private fun createPurchaseOrder(p: Map<String, String>): Any {
        val userId = p.value("userId").toIntOrNull()
        val game = game(p.value("gameId").toIntOrNull() ?: 0)
        if (userId == null || user(userId.toString()) == null || game == null) {
            return array(JSONObject().put("payRef", "NA").put("status", "FAILED").put("message", "Game not found").put("paymentStatus", "NA"))
        }
        val order = orders.firstOrNull { it.userId == userId && it.kind == "game" && it.gameId == game.gameId }
            ?: newOrder(userId, "game", game.gameId, 0.0, p.value("amount").toDoubleOrNull() ?: game.price)
        return array(JSONObject().put("payRef", order.payRef).put("status", "SUCCESS").put("message", "Order created")
            .put("paymentStatus", order.payment))
    }

    private fun createPackageOrder(p: Map<String, String>, kind: String): Any {
        val userId = p.value("userId").toIntOrNull()
        val days = p.value("days").toDoubleOrNull()
        if (userId == null || user(userId.toString()) == null || days == null) {
            return array(JSONObject().put("payRef", "NA").put("status", "FAILED").put("message", "Log in to buy a package"))
        }
        val order = newOrder(userId, kind, 0, days, p.value("amount").toDoubleOrNull() ?: 0.0)
        return array(JSONObject().put("payRef", order.payRef).put("status", "SUCCESS").put("message", "Order created"))
    }

    private fun newOrder(userId: Int, kind: String, gameId: Int, days: Double, amount: Double): Order {
        val order = Order("PAY" + newId(), userId, kind, gameId, days, amount)
        orders.add(order)
        return order
    }

    /** The end of the user's paid VIP or VVIP time, or null when it has run out. */
    private fun activeUntil(userId: Int, kind: String): Date? = orders
        .filter { it.userId == userId && it.kind == kind && it.payment == "Paid" }
        .map { Date(it.created.time + (it.days * DAY).toLong()) }.filter { it.after(Date()) }.maxOrNull()

    // ---- helpers ----

    private fun user(id: String) = users.firstOrNull { it.userId.toString() == id }
    private fun post(id: String) = posts.firstOrNull { it.postId.toString() == id }
    private fun newId() = ++nextId
    private fun now() = dateFormat.format(Date())
    private fun countryName(code: String) = seed.getJSONArray("countries").objects()
        .firstOrNull { it.getString("countryCode") == code }?.getString("countryName") ?: code

    /** The seed's "day" (days from today) and "time" ("HH:mm", or "+N": N minutes from now) as the app's date text. */
    private fun at(o: JSONObject, day: Int = o.optInt("day")): String {
        val calendar = Calendar.getInstance(zone)
        calendar.add(Calendar.DAY_OF_YEAR, day)
        val time = o.optString("time", "12:00")
        if (!time.startsWith("+")) return dayFormat.format(calendar.time) + ", " + time
        val later = System.currentTimeMillis() + time.substring(1).toLong() * 60_000L
        val endOfDay = format("yyyy-MM-dd, HH:mm").parse(dayFormat.format(calendar.time) + ", 23:59")!!.time
        return dateFormat.format(Date(minOf(later, endOfDay)))
    }

    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US).also { it.timeZone = zone }
    private fun array(o: JSONObject) = JSONArray().put(o)
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun Map<String, String>.value(key: String) = this[key] ?: ""

    companion object {
        const val PAGE = 20
        const val DAY = 24 * 3600_000L
    }
}
