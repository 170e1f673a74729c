/*
 * Mutable holder for one chat between two user ids, with display and token fields.
 */
package com.quavarix.mkeka

class UserChat (var chatId:Int, var fromUserId:Int, var toUserId:Int, var userName:String, var loginName:String,
                var profilePic:String, var theUserId:String, var lastUpdate:String, var userToken:String)
