/*
 * Mutable holder pairing a numeric country id with its code and name.
 */
package com.quavarix.mkeka

class Country(var countryId: Int, var countryCode: String, var countryName: String) {

}
