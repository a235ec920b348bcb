package com.ralbelor.api.models

/**
 * The balance available on a member's card for one program.
 */
data class CardBalance(
    val success: Boolean,
    val balance: Float,
    val program: String?,
    val error: String?,
    val message: String?
)
