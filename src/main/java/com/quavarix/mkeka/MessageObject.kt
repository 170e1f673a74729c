/*
 * Holds one message record as mutable, nullable fields, each defaulting to an empty string or
 * zero.
 */
package com.quavarix.mkeka

class MessageObject(
    var fbKey: String? = "",
    var imgUrl: String? = "",
    var hasImage: String? = "",
    var status: String? = "",
    var messageDate: Long? = 0L,
    var senderId: Int? = 0,
    var senderKey: String? = "",
    var messageBody: String? = ""
)
