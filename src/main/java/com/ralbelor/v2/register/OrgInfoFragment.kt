/*
 * Shows the organization the invite code matched, using the org held by the registration activity.
 * If the host is not that activity or has no org, the name and logo keep their layout defaults.
 * Next tells the activity this step is finished.
 */
package com.ralbelor.v2.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralbelor.R
import com.ralbelor.activity.RegisterActivity
import com.ralbelor.fragment.BaseFragment
import com.ralbelor.helper.TrackingHelper
import com.ralbelor.util.ImageUtil
import kotlinx.android.synthetic.main.fragment_org_info.view.*

class OrgInfoFragment: BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_org_info, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)



        val org = (activity as? RegisterActivity)?.org

        org?.let {

            // The organization name fills the placeholder in the welcome string resource.
            requireView().tvThankful.text = getString(R.string.org_welcome_msg, it.name)

            ImageUtil.loadImage(requireView().imgLogo, it.logo)
        }

        // The safe cast makes the click do nothing when the fragment is hosted elsewhere.
        requireView().btnNext.setOnClickListener {
            (activity as? RegisterActivity)?.orgInfoDone()
        }


    }

    override fun onResume() {
        super.onResume()
        TrackingHelper.trackScreen("Accepted Code", this::class.java)
    }
}
