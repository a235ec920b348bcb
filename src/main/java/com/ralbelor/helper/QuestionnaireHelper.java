/*
 * Routes a request to open a questionnaire to the right screen. The public openQuestionnaire
 * overloads funnel into the ProcedureModel version, which chooses the target by the model's type,
 * code and external URL. Targets include the member card, the table list, consult handling, a PDF,
 * several special URL schemes, an external web form or the native questionnaire screens. A case
 * overload reopens a stored case in edit mode, and a URL overload handles new-case links and plain
 * links. Before a native questionnaire opens, a saved draft of a different questionnaire is
 * cleared, and most targets carry the calling activity's extras forward.
 */
package com.ralbelor.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralbelor.activity.AirQualityActivity;
import com.ralbelor.activity.ExternalLinkActivity;
import com.ralbelor.activity.ExternalQuestionnaireActivity;
import com.ralbelor.activity.FoodActivity;
import com.ralbelor.activity.MemberActivity;
import com.ralbelor.activity.PDFViewerActivity;
import com.ralbelor.activity.QuestionnaireActivity;
import com.ralbelor.activity.QuestionnairesActivity;
import com.ralbelor.activity.SearchAddressActivity;
import com.ralbelor.activity.StartQuestionnaireActivity;
import com.ralbelor.activity.base.TableQuestionnaireActivity;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.app.BaseAppHandler;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.Facility;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.UserFacility;
import com.ralbelor.model.QuestionnaireInstance;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.NumberUtil;
import com.ralbelor.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.List;

public class QuestionnaireHelper {

    /**
     * Reopens a stored case for editing. The saved draft is cleared only when it belongs to
     * another questionnaire, so reopening a case of the same questionnaire keeps it. The procedure
     * ID is put as a long, matching the other routes' procedure_id extra.
     */
    public static void openQuestionnaire(Activity activity, Case c, String patientId) {
        QuestionnaireInstance savedQuestionnaire = ActivityUtil.getQuestionnaire(activity);
        if (savedQuestionnaire == null || savedQuestionnaire.getId() != c.getQuestionnaireId()) {
            ActivityUtil.forgetCaseData(activity);
            ActivityUtil.saveQuestionnaire(activity, null);
        }

        ProcedureModel procedureModel = ProcedureModel.getById(c.getQuestionnaireId());
        if (procedureModel == null) {
            Toast.makeText(activity, "Questionnaire not found", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(activity, QuestionnaireActivity.class);
        // Caller extras are copied first, so the keys set below overwrite any of the same name.
        intent.putExtras(activity.getIntent());
        intent.putExtra("questionnaire_name", procedureModel.title);
        intent.putExtra("IS_EDIT_MODE", true);
        intent.putExtra("case_id", c.getCaseId());
        intent.putExtra("local_case_id", c.getId());
        intent.putExtra("procedure_id", (long)c.getQuestionnaireId());
        intent.putExtra("ralbelor.PatientId", patientId);
        intent.putExtra("ralbelor.FacilityId", c.getFacilityId());
        activity.startActivity(intent);
    }

    /**
     * Links containing /cases/new carry qid, fid and patient query parameters. A missing or
     * non-numeric qid throws, which is logged to Crashlytics, and nothing opens; a missing fid
     * becomes -1. Any other link opens in the in-app link screen with an empty title.
     */
    public static void openQuestionnaire(Activity activity, String externalUrl) {
        if (externalUrl.contains("/cases/new")) {
            try {
                Uri uri = Uri.parse(externalUrl);
                long qId = Long.parseLong(uri.getQueryParameter("qid"));
                int fId = NumberUtil.parseInt(uri.getQueryParameter("fid"), -1);
                String patientId = uri.getQueryParameter("patient");
                ProcedureModel procedureModel = ProcedureModel.getById((int) qId);

                // A model with this code opens the link itself in the external form screen. Any
                // other model takes the native route with no preset fields.
                if ("HCC".equalsIgnoreCase(procedureModel.code)) {
                    openExternalQuestionnaire(activity, procedureModel.title, externalUrl);
                }
                else {
                    openQuestionnaire(activity, qId, patientId, fId, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            Intent intent = new Intent(activity, ExternalLinkActivity.class);
            intent.putExtra("external_link_title", "");
            intent.putExtra("external_link", externalUrl);
            activity.startActivity(intent);
        }
    }

    /**
     * The shorter overloads pass null patient, facility -1 and no fields, which the main overload
     * treats as not given.
     */
    public static void openQuestionnaire(Activity activity, long procedureId) {
        openQuestionnaire(activity, procedureId, null);
    }

    public static void openQuestionnaire(Activity activity, long procedureId, String patientId) {
        openQuestionnaire(activity, procedureId, patientId, -1, null);
    }

    public static void openQuestionnaire(Activity activity, long procedureId, String patientId, int facilityId, HashMap<String, String> fields) {
        openQuestionnaire(activity, ProcedureModel.getById((int) procedureId), patientId, facilityId, fields);
    }

    public static void openProfileQuestionnaire(Activity activity) {
        openQuestionnaire(activity, ProcedureModel.getProfile(), null, -1, null);
    }

    private static void openQuestionnaire(Activity activity, ProcedureModel procedureModel, String patientId) {
        openQuestionnaire(activity, procedureModel, patientId, -1, null);
    }

    /**
     * Type checks run before the external URL, and every branch of a non-empty externalUrl
     * returns. A URL-backed model therefore never reaches the draft-clearing step or the native
     * screens.
     */
    public static void openQuestionnaire(Activity activity, ProcedureModel procedureModel, String patientId, int facilityId, HashMap<String, String> fields) {
        if (activity == null) {
            return;
        }
        if (procedureModel == null) {
            Toast.makeText(activity, "Questionnaire not found", Toast.LENGTH_SHORT).show();
            return;
        }

        long procedureId = procedureModel.procedureId;

        if ("member_card".equalsIgnoreCase(procedureModel.type)) {
            Intent intent = new Intent(activity, MemberActivity.class);
            activity.startActivity(intent);
            return;
        }
        if ("table".equalsIgnoreCase(procedureModel.type)) {
            // A list of sub-questionnaires (the table_header's child form) of one patient; from the
            // home list (no patient) the user's own, keyed by user name as the food diary, in the
            // user's first facility when none is given.
            Intent intent = new Intent(activity, TableQuestionnaireActivity.class);
            intent.putExtras(activity.getIntent());
            intent.putExtra("procedure_id", procedureId);
            intent.putExtra("questionnaire_name", procedureModel.getTitle());
            intent.putExtra("ralbelor.PatientId", TextUtils.isEmpty(patientId) ? UserInfo.getUsername() : patientId);
            List<Facility> facilities = UserFacility.getFacilities(UserInfo.getUserLoggedIn().userId);
            // With facilityId 0 and facilities [A, B], A's ID is used. With no facilities the
            // given facilityId is passed on, even -1.
            intent.putExtra("ralbelor.FacilityId", facilityId > 0 || facilities.isEmpty() ? facilityId : facilities.get(0).getFacilityId());
            activity.startActivity(intent);
            return;
        }

        // The app handler may take over a consult request. If it returns false, normal routing
        // continues.
        if ( "request_consult".equalsIgnoreCase( procedureModel.code )) {
            if ( BaseAppHandler.getInstance().handleRequestConsult( activity, procedureModel ) )
                return;
        }
        final String title = procedureModel.getTitle();
        if (!TextUtils.isEmpty(procedureModel.externalUrl)) {
            // Checked before any rewriting, so a PDF link opens in the viewer with its raw URL,
            // placeholders and all.
            if (IOUtil.getFileExtension(procedureModel.externalUrl).equalsIgnoreCase("pdf")) {
                Intent intent = new Intent(activity, PDFViewerActivity.class);
                intent.putExtra("title", procedureModel.title);
                intent.putExtra("url", procedureModel.externalUrl);
                activity.startActivity(intent);
                return;
            }
            else if (procedureModel.externalUrl.startsWith("newtab:")) {
                // Strips the marker, after which the link is routed like any other.
                procedureModel.externalUrl = procedureModel.externalUrl.replaceAll("newtab:","");
            }

            // Placeholders are filled from the logged-in user. These rewrites change the model's
            // own field, so the substituted URL stays on that object.
            if (procedureModel.externalUrl.contains("$user_email")) {
                procedureModel.externalUrl = procedureModel.externalUrl.replace("$user_email", UserInfo.getUserLoggedIn().email);
            }
            if (procedureModel.externalUrl.contains("$user_name")) {
                procedureModel.externalUrl = procedureModel.externalUrl.replace("$user_name", UserInfo.getUserLoggedIn().userName);
            }

            // Meeting links with this prefix open in the meeting app when it is installed.
            // Otherwise its store page opens through the market scheme, with the web store page as
            // fallback when nothing handles that scheme.
            if (procedureModel.externalUrl.startsWith("https://zoom.us")) {
                String packageName = "us.zoom.videomeetings";
                if (Util.isAppInstalled(packageName)) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(procedureModel.externalUrl)));
                } else {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }
                return;
            }
            else if (procedureModel.externalUrl.startsWith("https://www.airnow.gov")) {
                Intent intent = new Intent( activity, AirQualityActivity.class );
                intent.putExtra("title", procedureModel.title);
                activity.startActivity( intent );
                return;
            }
            else if (procedureModel.externalUrl.contains("ralbelor://map")) {
                Intent intent = new Intent(activity, SearchAddressActivity.class);
                intent.putExtra("questionnaire_name", title);
                activity.startActivity(intent);
                return;
            }
            else if (procedureModel.externalUrl.startsWith("clickchat://")) {
                try {
                    // The chat app is launched only when its signature matches this app's. A
                    // mismatch, which covers the package not being installed, or any launch
                    // failure opens its store page instead.
                    if (activity.getPackageManager().checkSignatures(activity.getPackageName(), "com.ralbelor.hchat") != PackageManager.SIGNATURE_MATCH) {
                        throw new SecurityException("Package signature mismatch");
                    }
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.ralbelor.hchat");
                    intent.putExtra("username", UserInfo.getUsername());
                    intent.putExtra("password", UserInfo.getPassword());
                    activity.startActivity(intent);
                } catch (Exception ignored) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralbelor.hchat")));
                    } catch (ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ralbelor.hchat")));
                    }
                }
                return;
            }
            else if (procedureModel.externalUrl.contains("videochat")) {
                Util.openVideoChat(activity, procedureModel.externalUrl);
                return;
            }

            // One leading slash is dropped, so "/forms/x" becomes "forms/x".
            if (procedureModel.externalUrl.substring(0, 1).equalsIgnoreCase("/")) {
                procedureModel.externalUrl = procedureModel.externalUrl.substring(1);
            }

            // A home screen may show the link itself and return true; otherwise the external form
            // screen opens it.
            if (activity instanceof BaseHomeActivity && ((BaseHomeActivity) activity).showExternalLinkQuestionnaire(procedureModel)) {
                return;
            }
            openExternalQuestionnaire(activity, procedureModel.title, procedureModel.externalUrl);
            return;
        }
        // The native route starts here, and a saved draft of a different procedure is discarded
        // first.
        QuestionnaireInstance savedQuestionnaire = ActivityUtil.getQuestionnaire(activity);
        if (savedQuestionnaire == null || savedQuestionnaire.getId() != procedureId) {
            ActivityUtil.forgetCaseData(activity);
            ActivityUtil.saveQuestionnaire(activity, null);
        }

        Intent intent = activity.getIntent();
        // Matches this exact title. Like the other native screens, it opens for a result with
        // request code 1.
        if (title.equals("Food/Activity")) {
            intent = new Intent(activity, FoodActivity.class);
            intent.putExtras(activity.getIntent());
            intent.putExtra("procedure_id", procedureId);
            intent.putExtra("questionnaire_name", title);
            activity.startActivityForResult(intent, 1);
        }
        else if (!TextUtils.isEmpty(intent.getStringExtra("ralbelor.PatientId")) && intent.getIntExtra("ralbelor.FacilityId", 0) > 0) {
            intent = new Intent(activity, QuestionnaireActivity.class);
            intent.putExtras(activity.getIntent());
            intent.putExtra("procedure_id", procedureId);
            intent.putExtra("questionnaire_name", title);
            activity.startActivityForResult(intent, 1);
        }
        else {
            Class<?> activityKlass = StartQuestionnaireActivity.class;
            // Otherwise the start screen is used unless both a patient and a positive facility
            // were passed. A patient with facility -1 still goes to the start screen, with only
            // the patient extra added.
            if (!TextUtils.isEmpty(patientId) && facilityId > 0) {
                activityKlass = QuestionnaireActivity.class;
            }

            intent = new Intent(activity, activityKlass);
            intent.putExtras(activity.getIntent());
            intent.putExtra("procedure_id", procedureId);
            intent.putExtra("questionnaire_name", title);

            if (!TextUtils.isEmpty(patientId))
                intent.putExtra("ralbelor.PatientId", patientId);

            if (facilityId > 0)
                intent.putExtra("ralbelor.FacilityId", facilityId);

            // Fields are added only when non-empty, and a HashMap travels as one Serializable
            // extra.
            if (fields != null && !fields.isEmpty())
                intent.putExtra("ralbelor.Fields", fields);

            activity.startActivityForResult(intent, 1);
        }

        // The list screen closes only after a native questionnaire opens, not after any of the
        // early-return routes above.
        if (activity instanceof QuestionnairesActivity) {
            activity.finish();
        }
    }

    /**
     * Tries a fixed browser package first and then any handler for the URL. It returns false only
     * when both fail, and only the second failure is logged.
     */
    private static boolean openBrowser(Context context, Uri url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(url);
            intent.setPackage("com.android.chrome");
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(url);
                context.startActivity(intent);
                return true;
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } }
        return false;
    }

    private static void openExternalQuestionnaire(Activity activity, String title, String externalUrl) {
        Intent intent = new Intent(activity, ExternalQuestionnaireActivity.class);
        intent.putExtra("external_link", externalUrl);
        intent.putExtra("title", title);
        // Caller extras go in last, so an external_link or title key already in the caller's
        // intent overrides the values set here.
        intent.putExtras(activity.getIntent());
        activity.startActivity( intent );
    }
}
