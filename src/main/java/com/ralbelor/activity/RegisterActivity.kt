/*
 * Runs sign-up as a chain of fragments swapped into one container: invite code, organization info,
 * phone or email entry, code check, then profile setup. Each fragment reports back through a
 * ...Done method, which stores what it learned in the public fields and shows the next step.
 * registerDone closes the activity with the new credentials as its result. The push token is
 * fetched in the background at start, so getFCMToken returns an empty string until that finishes,
 * or for good if it fails.
 */
package com.ralbelor.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.ralbelor.R
import com.ralbelor.api.models.Organization
import com.ralbelor.api.models.User
import com.ralbelor.helper.TrackingHelper
import com.ralbelor.v2.register.InviteCodeFragment
import com.ralbelor.v2.register.OrgInfoFragment
import com.ralbelor.v2.register.RegisterPhoneFragment
import com.ralbelor.v2.register.SetupProfileFragment
import com.ralbelor.v2.register.VerifyCodeFragment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

class RegisterActivity : BaseActivity() {
    var org: Organization? = null
    var inviteCode: String? = null
    /**
     * Gives the getter the JVM name getUser_2, which is the name Java callers must use.
     */
    @get:JvmName("getUser_2")
    var user: User? = null
    var verifyCodeMethod = ""
    var phone: String? = null
    var _email: String? = null
    var fcmToken = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        supportActionBar?.hide()

        // Asynchronous: on failure only a warning is logged and fcmToken stays empty.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(object : OnCompleteListener<String> {
            override fun onComplete(task: Task<String>) {
                if (!task.isSuccessful) {
                    Log.w("Ralbelor", "Fetching FCM registration token failed", task.exception)
                    return
                }
                task.result?.let {
                    fcmToken = it
                }
            }
        })

        findViewById<ImageView>(R.id.imgBack).setOnClickListener { onBackPressed() }
        // The first step goes on the back stack too, which is why onBackPressed treats a count of
        // one as the first screen.
        addFragment(InviteCodeFragment())
    }

    private fun addFragment(fragment: Fragment, addToBackStack: Boolean = true) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fltContainer, fragment).also { fragmentTransaction ->
                if (addToBackStack) {
                    fragmentTransaction.addToBackStack(fragment.javaClass.simpleName)
                }
                // Allows the commit even after state is saved, at the cost of the change being
                // dropped if the activity is later restored.
                fragmentTransaction.commitAllowingStateLoss()
            }
    }

    fun checkInviteCodeDone(org: Organization, inviteCode: String?, user: User?) {
        this.org = org
        this.inviteCode = inviteCode
        this.user = user
        addFragment(OrgInfoFragment())
    }

    fun orgInfoDone() {
        addFragment(RegisterPhoneFragment())
    }

    fun setPhoneDone(verifyMethod: String, phone: String) {
        verifyCodeMethod = verifyMethod
        // Only the exact value "phone" fills phone; any other method stores the same entered value
        // as _email.
        if (verifyCodeMethod == "phone")
            this.phone = phone
        else
            this._email = phone
        addFragment(VerifyCodeFragment())
    }

    fun verifyCodeDone() {
        // This step is recorded on the back stack, so back pops it as a step of its own.
        addFragment(SetupProfileFragment())
    }

    fun registerDone(username: String, password: String) {
        val intent = Intent().apply {
            putExtra("ralbelor.Username", username)
            putExtra("ralbelor.Password", password)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()

        // Runs after finish(), which does not stop this method; the method is reported as google
        // whenever the starting intent carries google_id.
        var type = if (googleId != null) "google" else "email"
        TrackingHelper.trackEvent("sign_up", Pair("method", type))
    }

    val googleId: String?
        get() = intent.getStringExtra("google_id")
    /**
     * Prefers the address entered during sign-up, then the invited user's, then the intent's; e.g.
     * with _email empty and user.email set, user.email is returned.
     */
    val email: String?
        get() = if (!_email.isNullOrEmpty()) _email
        else if (!user?.email.isNullOrEmpty()) user?.email
        else intent.getStringExtra("email")

    fun getFCMToken(): String = fcmToken

    override fun getActionBarLayout() = R.layout.actionbar_empty

    /**
     * With one entry only the first step is showing, so the activity closes instead of popping to
     * an empty container.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 1) finish()
        else super.onBackPressed()
    }
}
