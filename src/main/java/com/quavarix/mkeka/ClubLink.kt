/*
 * Mutable holder for one club link: title, URL and logo key.
 */
package com.quavarix.mkeka

class ClubLink(var linkTitle:String, var linkUrl:String, var linkImage:String);
