/*
 * Mutable holder for one follower's profile, last-seen value, token, follow counts and follow id.
 */
package com.quavarix.mkeka

class FollowerObject(var userId: Int, var userName: String, var loginName: String, var profilePic: String, var countryCode: String, var countryName: String, var lastSeen: String, var userToken: String, var followers: Int, var following: Int, var followId: Int)
