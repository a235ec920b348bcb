/*
 * Describes one reward and derives display flags from its status, comparing it without regard to
 * case.
 */
package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName

data class Reward(val id: Int,
                  val status: String?,
                  val icon: String?,
                  val name: String?,
                  var value: Float,
                  @SerializedName("status_text")
                  val statusText: String?,
                  val date: String?){
    /**
     * True for any status except Inactive, including a null status.
     */
    val isShow: Boolean
        get() { return !status.equals("Inactive", true)}

    val isActive: Boolean
        get() { return status.equals("Active", true)}

    val isPending: Boolean
        get() { return status.equals("Pending", true)}

    /**
     * Both Earned and Loaded count as earned; a null status counts as neither.
     */
    val isEarned: Boolean
        get() { return status.equals("Earned", true) || status.equals("Loaded", true)}

    val rewardStatus: String?
        get() {
            // Falls back to Earned only when statusText is null or empty and the reward is earned;
            // for example, status Loaded with statusText "" gives Earned, while status Pending
            // with "" returns "".
            return if (statusText.isNullOrEmpty() && this.isEarned) "Earned" else statusText
        }
}
