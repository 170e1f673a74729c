/*
 * Holds one news alert's id, title, body and date.
 */
package com.quavarix.mkeka

class NewsObject(var newsId: Int, var newsTitle: String, var newsBody: String, var newsDate: String)
