/*
 * Declares the Retrofit HTTP calls for invite checks, registration, phone or email verification,
 * notification subscription, account management, case and patient data, and unread message counts.
 * Each call returns an RxJava Single, and every response is wrapped in ApiResponse. The Single
 * sends its request only when subscribed and emits one parsed result or an error. Methods with an
 * @Url parameter take the full address from the caller. Methods that name a path in their
 * annotation resolve it against the base URL of the Retrofit instance built from this interface.
 * Calls that need credentials take them per request in the x-api-key and x-access-token headers.
 */
package com.ralbelor.api.service

import com.ralbelor.api.models.AccountDetail
import com.ralbelor.api.models.ApiResponse
import com.ralbelor.api.models.Organization
import com.ralbelor.api.models.User
import com.ralbelor.net.model.Patient
import com.google.gson.JsonObject

import io.reactivex.rxjava3.core.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {
    @FormUrlEncoded
    @POST
    fun checkInviteCode(@Url url: String, @Field("invite_code") code: String) : Single<ApiResponse<Organization>>

    @FormUrlEncoded
    @POST
    fun register(@Url url: String, @Field("invite_code") inviteCode: String, @Field("phone") phone : String,
                 @Field("username") username : String, @Field("email") email : String,
                 @Field("password") password : String, @Field("given_name") givenName : String,
                 @Field("surname") surname : String, @Field("org_identifier") orgIdentifier : String,
                 @Field("google_id") googleId : String,
                 @Field("gcm_registration_id") fcmToken: String?,
                 @Field("key") key: String,
                 @Field("format_version") formatVersion: String): Single<ApiResponse<Any>>

    /**
     * Credentials go in headers and filters go in form fields. roles and facility_id are plain
     * strings, so the caller must encode any list or number into them.
     */
    @FormUrlEncoded
    @POST
    fun getUserList(
        @Url url: String,
        @Header("x-api-key") apiKey: String,
        @Header("x-access-token") token: String,
        @Field("org") org: String,
        @Field("option") option: String,
        @Field("roles") roles: String,
        @Field("facility_id") facility_id: String
    ): Single<ApiResponse<List<User>>>


    /**
     * Shares its path with sendVerificationCodeEmail, and the two differ only in sending
     * phone_number or email next to method.
     */
    @POST("send_verification_code")
    @FormUrlEncoded
    fun sendVerificationCode(@Field("phone_number") number: String, @Field("method") method: String) : Single<ApiResponse<Any>>

    @POST("send_verification_code")
    @FormUrlEncoded
    fun sendVerificationCodeEmail(@Field("email") email: String, @Field("method") method: String) : Single<ApiResponse<Any>>

    /**
     * Shares its path with confirmVerificationCodeEmail, and the two differ only in identifying
     * the user by phone_number or by email.
     */
    @POST("confirm_verification_code")
    @FormUrlEncoded
    fun confirmVerificationCode(@Field("phone_number") number : String, @Field("method") method: String, @Field("verification_code") code: String) : Single<ApiResponse<Any>>

    @POST("confirm_verification_code")
    @FormUrlEncoded
    fun confirmVerificationCodeEmail(@Field("email") email : String, @Field("method") method: String, @Field("verification_code") code: String) : Single<ApiResponse<Any>>

    @POST("subscribeNotification")
    @FormUrlEncoded
    fun subscribeNotification(@Field("imei") imei : String, @Field("notification_token") token : String, @Field("agent") agent : String,
                              @Field("application") application : String, @Field("tzoffset") tzoffset : String, @Field("language") language : String,
                              @Field("username") username : String) : Single<ApiResponse<Any>>

    /**
     * Takes no parameters, so the POST carries no body fields and no per-call credentials.
     */
    @POST("account_details")
    fun getAccountDetails() : Single<ApiResponse<AccountDetail>>

    @POST("account_update")
    @FormUrlEncoded
    fun updateAccount(@Field("username") username: String, @Field("surname") surname : String, @Field("given_name") givenName: String,
                      @Field("phone") phone: String, @Field("title") title: String, @Field("email") email : String) :
            Single<ApiResponse<AccountDetail>>

    @POST("update_password")
    @FormUrlEncoded
    fun updatePassword(@Field("username") userName : String, @Field("old_password") oldPassword : String,
                       @Field("new_password") newPassword : String, @Field("confirm_password") confirmPassword : String)
            : Single<ApiResponse<Any>>

    /**
     * case_id is a Long sent as its decimal text, so 42 becomes case_id=42, and only the access
     * token header goes with it.
     */
    @FormUrlEncoded
    @POST("cases")
    fun getCase(@Header("x-access-token") token: String, @Field("case_id") case_id: Long): Single<ApiResponse<JsonObject>>

    /**
     * Uses query parameters instead of form fields. A null patientId, questionnaireId or
     * facility_id is left out of the query string entirely.
     */
    @GET
    fun getPriorCaseData(@Url url: String,
                         @Header("x-api-key") apiKey: String,
                         @Header("x-access-token") token: String,
                         @Query("patient_identifier") patientId: String?,
                         @Query("questionnaire_id") questionnaireId: Int?,
                         @Query("facility_id") facility_id: Int?): Single<ApiResponse<JsonObject>>

    /**
     * A null questionnaireId drops that field, so the form body is sent without it.
     */
    @FormUrlEncoded
    @POST("submitted_patients")
    fun getSubmittedPatients(@Header("x-api-key") apiKey: String,
                             @Header("x-access-token") token: String,
                             @Field("questionnaire_id") questionnaireId: Int?): Single<ApiResponse<List<Patient>>>

    /**
     * The count comes back as the Int payload inside an ApiResponse, from a URL the caller
     * supplies.
     */
    @GET
    fun getUnreadMessagesCount(@Url url: String,
                               @Header("x-api-key") apiKey: String,
                               @Header("x-access-token") token: String): Single<ApiResponse<Int>>
}
