/*
 * Holds an organization's identifier, logo, name and registration messages, with Gson reading the
 * snake_case messages key.
 */
package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName

data class Organization(
    val identifier: String?,
    val logo: String?,
    val name: String?,
    @SerializedName("registration_messages")
    val registrationMessages: List<String>?
) {
}
