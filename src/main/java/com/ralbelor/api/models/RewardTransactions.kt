/*
 * Wraps a rewards response: earned balance, success flag, transaction and earned lists, and error
 * text.
 */
package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName

data class RewardTransactions(
    @SerializedName("earned_balance")
    val earnedBalance: Float,
    val success: Boolean,
    val transactions: List<Reward>?,
    @SerializedName("earned_list")
    val earnedList: List<Reward>?,
    val error: String?,
    val message: String?){

    /**
     * Body properties start at 0 and stay outside equals and copy.
     */
    var opportunitiesValue = 0.0f
    var pendingValue = 0.0f

    /**
     * Prefers error, then message, then the empty string, so it never returns null.
     */
    val errorMessage: String
        get() = error ?: message ?: ""
}
