/*
 * Mutable holder for one betting tip's match details, odds and outcome fields.
 */
package com.quavarix.mkeka

/**
 * showDate and isVip are nullable and default to "No" when omitted.
 */
class TipObject(var tipId:Int,var teamA:String,var teamB:String,var odds:String,var bet:String,
                var matchDate: String,var matchResult:String,var matchTime:String,var league:String,var wonBet:String,
                var showDate:String? = "No",var isVip: String? = "No")
