/*
 * Declares a second set of Retrofit calls: registration with medicare and patient identifiers,
 * phone or email verification, contacts, card balance, reward and healthy food transactions, table
 * data and registration lookup. Each method returns an RxJava Single that sends its request only
 * when subscribed and emits one parsed result or an error. Most responses are wrapped in
 * ApiResponse. The card balance and transaction calls instead decode straight into CardBalance or
 * RewardTransactions, so callers must handle two response shapes. Calls that need a user token
 * take it in the x-access-token header.
 */
package com.ralbelor.api.service

import com.ralbelor.api.models.ApiResponse
import com.ralbelor.api.models.CardBalance
import com.ralbelor.api.models.Contact
import com.ralbelor.api.models.PatientInfo
import com.ralbelor.api.models.Reward
import com.ralbelor.api.models.RewardTransactions
import com.ralbelor.api.models.TableData
import com.ralbelor.api.models.TableDataRequest

import io.reactivex.rxjava3.core.Single

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface BNDService {
    /**
     * Unlike the invite-code registration, this form sends medicare_id and patient_id and has no
     * invite code. A null fcmToken is omitted from the body, while every other field is always
     * sent.
     */
    @FormUrlEncoded
    @POST
    fun register(@Url url: String, @Field("username") username : String,
                 @Field("phone") phone : String,
                 @Field("email") email : String,
                 @Field("password") password : String, @Field("given_name") givenName : String,
                 @Field("surname") surname : String, @Field("org_identifier") orgIdentifier : String,
                 @Field("google_id") googleId : String,
                 @Field("medicare_id") medicareId : String,
                 @Field("patient_id") patientId : String,
                 @Field("gcm_registration_id") fcmToken: String?,
                 @Field("key") key: String,
                 @Field("format_version") formatVersion: String): Single<ApiResponse<Any>>

    @POST("send_verification_code")
    @FormUrlEncoded
    fun sendVerificationCode(@Field("phone_number") number: String, @Field("method") method: String) : Single<ApiResponse<Any>>

    @POST("send_verification_code")
    @FormUrlEncoded
    fun sendVerificationCodeEmail(@Field("email") email: String, @Field("method") method: String) : Single<ApiResponse<Any>>

    @POST("confirm_verification_code")
    @FormUrlEncoded
    fun confirmVerificationCode(@Field("phone_number") number : String, @Field("method") method: String, @Field("verification_code") code: String) : Single<ApiResponse<Any>>

    @POST("confirm_verification_code")
    @FormUrlEncoded
    fun confirmVerificationCodeEmail(@Field("email") email : String, @Field("method") method: String, @Field("verification_code") code: String) : Single<ApiResponse<Any>>

    /**
     * The language code goes as a form field, and the contacts arrive as a list inside an
     * ApiResponse.
     */
    @FormUrlEncoded
    @POST("bnd/contacts")
    fun getContacts(@Header("x-access-token") token: String,
                    @Field("language_code") language: String) : Single<ApiResponse<List<Contact>>>

    /**
     * Returns CardBalance directly rather than inside an ApiResponse, so there is no envelope to
     * unwrap. program is sent as a form field.
     */
    @FormUrlEncoded
    @POST("bnd/available_card_balance")
    fun getAvailableCardBalance(@Header("x-access-token") token: String,
                                @Field("program") program: String) : Single<CardBalance>

    /**
     * Sends a POST with only the token header and decodes the body directly into
     * RewardTransactions, the same type the healthy food call returns.
     */
    @POST("bnd/reward_transactions")
    fun getRewardTransactions(@Header("x-access-token") token: String) : Single<RewardTransactions>

    @POST("bnd/healthy_food_transactions")
    fun getHealthyFoodTransactions(@Header("x-access-token") token: String) : Single<RewardTransactions>

    @POST("bnd/app_reward")
    fun appReward(@Header("x-access-token") token: String) : Single<ApiResponse<Any>>

    /**
     * Not form-encoded: the TableDataRequest becomes the whole request body through the Retrofit
     * converter. It goes to a URL the caller supplies, and no token header is added here.
     */
    @POST
    fun fetchTableData(@Url url: String, @Body body: TableDataRequest) : Single<ApiResponse<TableData>>

    @POST("bnd/reward")
    fun getRewards(@Header("x-access-token") token: String) : Single<ApiResponse<List<Reward>>>

    /**
     * All five query values are non-null, so each is always present in the query string, and an
     * empty dob still yields dob= in the URL.
     */
    @GET("get_register_data")
    fun getRegisterData(@Query("medicare_id") medicareId: String, @Query("patient_id") patientId: String,
                        @Query("org_id") orgId: String, @Query("last_name") lastName: String,
                        @Query("dob") dob: String) : Single<ApiResponse<PatientInfo>>
}
