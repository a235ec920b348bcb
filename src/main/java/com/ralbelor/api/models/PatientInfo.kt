/*
 * Carries a patient's contact and name fields, with Gson mapping given_name and middle_name onto
 * camelCase properties.
 */
package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName

data class PatientInfo(
    var email: String?,
    var phone: String?,
    @SerializedName("given_name")
    var givenName: String?,
    @SerializedName("middle_name")
    var middleName: String?,
    var surname: String?
){
    /**
     * These two are declared in the body, so equals, hashCode, toString and copy ignore them, and
     * they start as null.
     */
    var medicareId: String? = null
    var patientId: String? = null
}
