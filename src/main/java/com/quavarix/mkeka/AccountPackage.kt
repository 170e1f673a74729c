/*
 * Plain mutable holder grouping package id, days, both fees, minutes, payToken.
 */
package com.quavarix.mkeka

class AccountPackage(var packageId:Int, var days:Double, var fee:Double, var feeUsd:Double, var minutes:Int, var payToken:String);
