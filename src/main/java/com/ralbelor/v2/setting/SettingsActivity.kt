/*
 * Settings screen that routes each row group to another activity, a logout or an email composer,
 * and shows the app version and the logged-in user's name and email. Name and email are set in
 * onResume, so they are re-read from UserInfo each time the screen returns to the foreground,
 * including after coming back from the edit-profile screen.
 */
package com.ralbelor.v2.setting

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralbelor.R
import com.ralbelor.activity.BaseActivity
import com.ralbelor.app.UserInfo
import com.ralbelor.util.ActivityUtil

class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setActionBarTitle(getString(R.string.profile_settings))

        // The version is placed after a "v", so a version of 1.2 shows as v1.2.
        findViewById<TextView>(R.id.tvVersion).text = "v%s".format(ActivityUtil.getVersion(this))
        findViewById<ConstraintLayout>(R.id.grpProfile).setOnClickListener {
            startActivity(Intent(this, EditProfileActivity::class.java))
        }
        findViewById<ConstraintLayout>(R.id.grpFavorite).setOnClickListener {
            startActivity(Intent(this, FavoritesActivity::class.java))
        }
        // Opens the same EditProfileActivity as the grpProfile row.
        findViewById<ConstraintLayout>(R.id.grpEditProfile).setOnClickListener {
            startActivity(Intent(this, EditProfileActivity::class.java))
        }
        findViewById<ConstraintLayout>(R.id.grpChangePassword).setOnClickListener {
            startActivity(Intent(this, ChangePasswordActivity::class.java))
        }
        findViewById<ConstraintLayout>(R.id.grpLogout).setOnClickListener {
            logout()
        }
        findViewById<ConstraintLayout>(R.id.grpContact).setOnClickListener {
            val selectorIntent = Intent(Intent.ACTION_SENDTO)
            // The mailto: selector limits the chooser to apps that handle mailto URIs, while the
            // ACTION_SEND intent below carries the recipient and subject.
            selectorIntent.data = Uri.parse("mailto:")

            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.feedback_email)))
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback about ${getString(R.string.app_name)} ${ActivityUtil.getVersion(this)}")
            intent.selector = selectorIntent

            startActivity(Intent.createChooser(intent, "Send email..."))
        }
    }

    override fun onResume() {
        super.onResume()
        val user = UserInfo.getUserLoggedIn()
        findViewById<TextView>(R.id.tvName).text = user.name
        findViewById<TextView>(R.id.tvEmail).text = user.email
    }
}
