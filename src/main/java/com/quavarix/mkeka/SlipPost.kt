/*
 * Holds one slip post's author details, text, date, images and counts, with likes, comments and
 * slipWon kept as strings.
 */
package com.quavarix.mkeka

class SlipPost(var postId: Int, var postUserId: Int, var postUserToken: String, var postUserName: String, var postCountryName: String,
               var postCountryCode: String, var postBody: String, var postDate: String, var postLikesCount: String, var postCommentsCount: String,
               var postImage: String, var profileImage: String, var slipWon: String){

}
