package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user's account as the settings screens show and update it.
 */
data class AccountDetail(
    val title: String?,
    @SerializedName("given_name")
    val givenName: String?,
    val surname: String?,
    val phone: String?,
    val username: String,
    val email: String,
    @SerializedName("display_name")
    val displayName: String?
)
