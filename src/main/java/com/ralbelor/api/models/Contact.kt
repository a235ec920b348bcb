package com.ralbelor.api.models

/**
 * A contact of the member's organisation (name and how to reach them).
 */
data class Contact(
    val name: String?,
    val title: String?,
    val phone: String?,
    val email: String?
)
