/*
 * Holds one notification's id, title, body, post, comment and user details, and its date.
 */
package com.quavarix.mkeka

class NotificationObject
    (var id: Int, var title: String, var body: String, var postId: String, var commentId: String, var userId: String,
     var userName: String, var loginName: String, var notificationDate: String, var profilePic: String, var userToken: String)
