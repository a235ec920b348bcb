/*
 * Fills a member card screen from the logged-in user's patientFields JSON text. onCreate parses
 * that text once and, inside a with block on the parsed object, copies each present key into its
 * view. It also builds combined strings for the member name, the primary care doctor and the PTP
 * line. A dental plan value then chooses which extra card, if any, is made visible and filled with
 * the same name and member id. When there is no user, the text is empty or a key is absent, the
 * layout keeps its default text and visibility. onResume reports the screen to tracking.
 */
package com.ralbelor.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ralbelor.R
import com.ralbelor.app.UserInfo
import com.ralbelor.helper.TrackingHelper
import org.json.JSONObject

class MemberActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member)

        val user = UserInfo.getUserLoggedIn()
        // Nothing is filled when there is no logged-in user or patientFields is null or empty. The
        // text is parsed as a JSON object.
        user?.patientFields?.let {
            if (it.isNotEmpty()) {

                val jsonObject = JSONObject(it)
                // name and memberId are declared outside the key checks because the dental cards
                // reuse them later. Each stays empty if its key is missing.
                var name = ""
                var memberId = ""
                with(jsonObject) {
                    if (!isNull("FIRST_NAME")) {
                        name += getString("FIRST_NAME")
                    }
                    if (!isNull("LAST_NAME")) {
                        // The space is prepended even when FIRST_NAME is missing. The trim below
                        // therefore turns a lone LAST_NAME of "Lee" from " Lee" into "Lee".
                        name += (" " + getString("LAST_NAME"))
                    }

                    findViewById<TextView>(R.id.tvName).text = name.trim()

                    if (!isNull("id")) {
                        memberId = getString("id")
                        findViewById<TextView>(R.id.tvMemberID).text = memberId
                    }
                    if (!isNull("Orig_Eff_Dt")) {
                        findViewById<TextView>(R.id.tvEffectiveDate).text = getString("Orig_Eff_Dt")
                    }

                    var doctor = ""
                    if (!isNull("PCP")) {
                        doctor += getString("PCP")
                    }
                    if (!isNull("PCP_Phone")) {
                        // The phone follows the doctor name after six spaces, and the address goes
                        // on its own line. With no PCP, trim removes the leading spaces.
                        doctor += ("      " + getString("PCP_Phone"))
                    }
                    if (!isNull("PCP_ADDRS")) {
                        doctor += ("\n" + getString("PCP_ADDRS"))
                    }
                    findViewById<TextView>(R.id.tvPhysicianName).text = doctor.trim()

                    if (!isNull("REGION_DESC")) {
                        findViewById<TextView>(R.id.tvCMG).text = getString("REGION_DESC")
                    }

                    // Built like the doctor line, name then phone after six spaces, but with no
                    // address.
                    var pcp = ""
                    if (!isNull("PTP")) {
                        pcp += getString("PTP")
                    }
                    if (!isNull("PTP_Phone")) {
                        pcp += ("      " + getString("PTP_Phone"))
                    }
                    findViewById<TextView>(R.id.tvPTP).text = pcp.trim()

                    if (!isNull("RxBIN")) {
                        findViewById<TextView>(R.id.tvRxBIN).text = getString("RxBIN")
                    }
                    if (!isNull("RxPCN")) {
                        findViewById<TextView>(R.id.tvRxPCN).text = getString("RxPCN")
                    }
                    if (!isNull("RxGRP")) {
                        findViewById<TextView>(R.id.tvRxGRP).text = getString("RxGRP")
                    }

                    // The same id fills both the member id field and the prescription id field.
                    if (!isNull("id")) {
                        findViewById<TextView>(R.id.tvRxID).text = getString("id")
                    }

                    if (!isNull("Group_PBP")) {
                        findViewById<TextView>(R.id.tvPlan).text = getString("Group_PBP")
                    }

                    if (!isNull("PBP")) {
                        val pbp = getString("PBP")

                        // This is a case-insensitive suffix test on PBP. A value ending in either
                        // of these two codes hides the whole PTP row.
                        if (pbp.endsWith("020", true) || pbp.endsWith("032", true)) {
                            findViewById<LinearLayout>(R.id.vwPTP).visibility = View.GONE
                        }
                    }

                    // optString gives an empty string for a missing key, so in that case neither
                    // dental branch runs. Both comparisons ignore case.
                    val dentalPlan = jsonObject.optString("DENTAL_PLAN")
                    if("western dental".equals(dentalPlan, true) || "western".equals(dentalPlan, true)) {

                        findViewById<View>(R.id.wdCard).visibility = View.VISIBLE

                        findViewById<TextView>(R.id.wdMemberName).text = name
                        // Inside the with block this still resolves to the activity's
                        // getString(Int, ...) resource lookup, because the JSON getString takes
                        // only a key. An absent id formats an empty member id.
                        findViewById<TextView>(R.id.wdMBR).text = getString(R.string.mbr_format, memberId)


                        if (!isNull("ELIG_DATE")) {
                            findViewById<TextView>(R.id.wdEffDate).text = getString("ELIG_DATE")
                        }
                        if (!isNull("DENTISTS")) {
                            findViewById<TextView>(R.id.wdDentists).text = getString("DENTISTS")
                        }

                    } else if ("liberty".equals(dentalPlan, true)) {
                        findViewById<View>(R.id.libCard1).visibility = View.VISIBLE
                        findViewById<View>(R.id.libCard2).visibility = View.VISIBLE

                        findViewById<TextView>(R.id.tvLibMemberName).text = name
                        findViewById<TextView>(R.id.tvLibMemberId).text = memberId

                        if (!isNull("ELIG_DATE")) {
                            findViewById<TextView>(R.id.tvLibEffDate).text = getString("ELIG_DATE")
                        }

                        // The plan name on this card is fixed text, not read from the JSON.
                        findViewById<TextView>(R.id.tvLibDentalPlan).text = "Sample Health Plan"


                        if (!isNull("DENTISTS")) {
                            findViewById<TextView>(R.id.tvLibProvider).text = getString("DENTISTS")
                        }

                        if (!isNull("DENTIST_PHONE")) {
                            findViewById<TextView>(R.id.tvLibPhone).text = getString("DENTIST_PHONE")
                        }
                    }
                }
            }
        }
    }

    override fun getActionBarLayout(): Int {
        return R.layout.actionbar_questionnaire
    }

    override fun onResume() {
        super.onResume()

        TrackingHelper.trackScreen("Member ID Card", MemberActivity::class.java)

    }

    override fun initActionBar() {
        super.initActionBar()
        setActionBarTitle("Member Card")
    }
}
