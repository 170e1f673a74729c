/*
 * Mutable profile holder for one user, with country, last-seen text and follower counts.
 */
package com.quavarix.mkeka

class UserObject(var userId:Int,var userName:String,var loginName:String,var profilePic:String,var countryCode:String,
                 var countryName:String,var lastSeen:String,var userToken:String,var followers:Int,var following:Int)
