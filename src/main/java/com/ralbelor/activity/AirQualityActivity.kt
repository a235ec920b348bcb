/*
 * Hosts a web questionnaire page that needs the device location, and walks the user through
 * granting location permission and turning location on. onCreate asks for coarse and fine location
 * through TedPermission. When permission is granted, checkLocationEnable tests the location
 * setting. If location is off, it offers a dialog that opens the system location settings.
 * Choosing that sets waitingLocationEnable, which onResume reads when the user comes back, so the
 * fragment stored by initFragment is refreshed once location works. A denial only shows a toast.
 */
package com.ralbelor.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import com.ralbelor.R
import com.ralbelor.fragment.BaseWebFragment
import com.ralbelor.fragment.ExternalQuestionnaireFragment
import com.ralbelor.helper.LocationHelper
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission

class AirQualityActivity : ExternalQuestionnaireActivity() {

    /**
     * Kept so onResume can refresh the same page that initFragment added. While it is still null,
     * the safe call skips the refresh.
     */
    private var fragment: BaseWebFragment? = null
    /**
     * True only between the user tapping the settings button and the first resume that finds
     * location turned on.
     */
    private var waitingLocationEnable: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // call the Ted Permission library
        val permissionListener = object : PermissionListener {

            override fun onPermissionGranted() {
                checkLocationEnable()
            }

            override fun onPermissionDenied(deniedPermissions: List<String>) {
                Toast.makeText(this@AirQualityActivity, "Permission was denied", Toast.LENGTH_LONG).show()
            }

        }

        // request the location permissions
        TedPermission.with(this)
                .setPermissionListener(permissionListener)
                .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .check()

    }

    override fun onResume() {
        super.onResume()

        // Refreshes only after the user was sent to location settings and location is now on. The
        // flag is then cleared, so later resumes do not refresh again.
        if (waitingLocationEnable && LocationHelper.isLocationEnable(this)) {
            waitingLocationEnable = false

            try {
                fragment?.refresh()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun initFragment() {
        // The user agent flag defaults to false when the starting intent does not carry the extra.
        fragment = ExternalQuestionnaireFragment.newInstance("https://www.airnow.gov/",
                intent.getBooleanExtra("KEEP_USER_AGENT", false)) as BaseWebFragment

        supportFragmentManager.beginTransaction().add(R.id.container, fragment!!).commit()
    }

    private fun checkLocationEnable() {


        if (!LocationHelper.isLocationEnable(this)) {

            AlertDialog.Builder(this)
                    .setMessage(getString(R.string.location_not_available, getString(R.string.app_name)))
                    .setPositiveButton(R.string.settings, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            // The flag is set before the settings screen is launched, so the
                            // resume that follows the user's return can see it.
                            waitingLocationEnable = true
                            try {
                                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                            } catch (e: Exception) {
                            }

                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show()
        }

    }

}
