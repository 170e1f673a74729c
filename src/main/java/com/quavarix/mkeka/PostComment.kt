package com.quavarix.mkeka

/**
 * One comment on a post as shown in lists; dates are kept as strings.
 */
class PostComment(var commentId:Int, var commentBody:String, var commentDate:String,
                  var commentUserId:Int, var commentUserName:String, var commentLikesCount:Int,
                  var replyCount:Int, var profileImage:String, var userToken:String);
