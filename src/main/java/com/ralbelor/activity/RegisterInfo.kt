/*
 * Carries sign-up form fields; phone and inviteCode are set after construction and stay outside
 * equals, hashCode and copy.
 */
package com.ralbelor.activity

data class RegisterInfo(val givenName: String?, val surname: String?, val username: String?, val email: String?, val password: String?) {
    var phone : String? = null
    var inviteCode : String? = null
}
