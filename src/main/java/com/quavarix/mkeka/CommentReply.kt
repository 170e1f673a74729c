/*
 * Mutable holder for one reply: body, date, likes and author details.
 */
package com.quavarix.mkeka

class CommentReply(var replyId:Int, var replyBody:String, var replyDate:String,
                   var replyUserId:Int, var replyUserName:String, var replyLikesCount:Int,
                   var profileImage:String, var userToken:String);
