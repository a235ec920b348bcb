/*
 * Handles app-level navigation for an activity: it builds the login intent, opens the registration
 * page in ExternalLinkActivity, routes a tapped notification to its screen, and offers a consult
 * choice for a procedure. Callers get an instance through getInstance, and the protected
 * constructor and overridable methods let subclasses change single steps. Notification handling
 * and consult requests both end in QuestionnaireHelper calls or activity starts on the given
 * activity.
 */
package com.ralbelor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.ExternalLinkActivity;
import com.ralbelor.activity.LoginActivity;
import com.ralbelor.activity.ViewCaseActivity;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.db.model.Notification;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.v2.dialog.PatientListDialog;

import java.util.HashMap;
import java.util.Map;

public class BaseAppHandler {
    /**
     * Creates a new AppHandler on every call, so callers share no handler state.
     */
    public static BaseAppHandler getInstance() {
        return new AppHandler();
    }

    protected BaseAppHandler() {
    }

    public Intent loginIntent(Activity activity) {
        return new Intent(activity, LoginActivity.class);
    }

    public void openRegisterScreen(Activity activity, int requestCode, Map<String, Object> params) {
        // The register link is formatted from url_format with the customer id and the register
        // path. It is then passed as an extra, and the result comes back to the activity under
        // requestCode.
        String url = activity.getString(R.string.url_format,
                ActivityUtil.getCustomerId(activity),
                activity.getString(R.string.register_url));
        Intent intent = new Intent(activity, ExternalLinkActivity.class);
        intent.putExtra("external_link_title", activity.getString(R.string.login_register));
        intent.putExtra("external_link", url);
        activity.startActivityForResult(intent, requestCode);
    }

    public boolean showSyncNotification() {
        return true;
    }

    public void openNotification(final Activity activity, Notification notification) {
        // Dismisses the system notification posted under the case id, narrowed to int, before
        // acting on it.
        ClickApplication.getInstance().cancelNotification((int) notification.caseId);
        // 1: questionnaire, 2: view case, 3: reward, 4: chat
        switch (notification.getActionType()) {
            case Notification.OPEN_QUESTIONNAIRE:
                // The action string must hold a numeric questionnaire id; Long.parseLong throws
                // NumberFormatException otherwise.
                QuestionnaireHelper.openQuestionnaire(activity, Long.parseLong(notification.action), notification.patientId);
                break;
            case Notification.VIEW_CASE:
                handleViewCaseNotification(activity, notification);
                break;
            case Notification.REWARD:
                openRewardScreen(activity);
                break;
            case Notification.CHAT:
                if (activity instanceof BaseHomeActivity) {
                    // Waits 500 ms on the current thread's looper before switching to the chat
                    // tab; other activity types do nothing for chat notifications.
                    new Handler().postDelayed(() -> ((BaseHomeActivity) activity).showChatTab(), 500);
                }
                break;
        }
        // Any notification, including one whose type matches no case, is marked read, saved and
        // tracked after the switch.
        notification.isRead = true;
        notification.save();
        TrackingHelper.trackEvent("select_content",
                new Pair<>("content_type", "notification"),
                new Pair<>("item_id", notification.notificationId),
                new Pair<>("item_name", notification.content));
    }


    public void openRewardScreen(Activity activity) {
    }

    /**
     * Shows the choice dialog and returns true at once, before the user picks; the real work runs
     * in the item callback.
     */
    public boolean handleRequestConsult(Activity activity, ProcedureModel procedure) {
        new AlertDialog.Builder(activity).setTitle(R.string.request_consult_title)
                .setItems(R.array.request_consult_options, (dialogInterface, which) -> {
                    // Clears the procedure code whichever option is picked, before any
                    // questionnaire opens.
                    procedure.code = "";
                    if (which == 0) {
                        final HashMap<String, String> hashMap = new HashMap<String, String>() {{
                            put("ConsultFor", "Myself");
                            put("ConsultPatientID", UserInfo.getUserLoggedIn().userName);
                        }};
                        // Option 0 consults for the logged-in user, passing their user name both
                        // as the patient and as ConsultPatientID.
                        QuestionnaireHelper.openQuestionnaire(activity, procedure, UserInfo.getUserLoggedIn().userName, -1, hashMap);
                    } else if (which == 1) {
                        final HashMap<String, String> hashMap = new HashMap<String, String>() {{
                            put("ConsultFor", "Someone else");
                        }};
                        // Option 1 lets the user choose a patient. Choosing none opens the
                        // questionnaire with no patient and with patient preloading switched off.
                        new PatientListDialog(activity, procedure.procedureId, patient -> {
                            String userName;
                            if (patient != null) {
                                userName = patient.getId();
                                hashMap.put("ConsultPatientID", userName);
                            } else {
                                activity.getIntent().putExtra("preload_patient_data", false);
                                userName = null;
                            }
                            // These extras are on the activity intent only while openQuestionnaire
                            // runs; both are removed right after it returns.
                            activity.getIntent().putExtra("show_question_field", "ConsultRelationship");
                            QuestionnaireHelper.openQuestionnaire(activity, procedure, userName, -1, hashMap);
                            activity.getIntent().removeExtra("preload_patient_data");
                            activity.getIntent().removeExtra("show_question_field");
                            return null;
                        }).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();

        return true;
    }

    protected void handleViewCaseNotification(Activity activity, Notification notification) {
        // Opens the case view with the notification's action as the url extra and its notification
        // id as id.
        Intent intent = new Intent(activity, ViewCaseActivity.class);
        intent.putExtra("url", notification.action);
        intent.putExtra("id", notification.notificationId);
        activity.startActivity(intent);
    }
}
