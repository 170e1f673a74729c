package com.quavarix.mkeka

//for individual type of bet
class OddsCategory(
    var id: Int, var name: String, var odds: Double, var price: Double,
    var matchesCount: Int, var matchDate: String, var priceLabel: String, var isMyOdd: String,
    var isToday: String, var wonBet: String, var hasResult: String, var payToken: String,
    var priceUsd: Double, var gameId: Int, var isStarted: String, var showDate: String
)
