/*
 * Opens the registration screen for a result, copying an optional Google id and email from the
 * params map into the launch intent.
 */
package com.ralbelor.app

import android.app.Activity
import android.content.Intent

import com.ralbelor.activity.RegisterActivity

class AppHandler : BaseAppHandler() {
    override fun openRegisterScreen(activity: Activity, requestCode: Int, params: Map<String, Any>?) {
        val intent = Intent(activity, RegisterActivity::class.java)
        (params?.get("google_id") as? String)?.let {
            intent.putExtra("google_id", it)
        }
        (params?.get("email") as? String)?.let {
            intent.putExtra("email", it)
        }
        // The outcome returns to the activity's onActivityResult, tagged with requestCode.
        activity.startActivityForResult(intent, requestCode)
    }
}
