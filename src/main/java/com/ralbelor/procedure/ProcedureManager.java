/*
 * Contract between a questionnaire host and its elements. Elements call it for navigation,
 * submission, activity results, ids, dialogs, shared answers and creating custom question types.
 * ProcedureElement keeps one and passes it to every Answer it creates. It also reads getUserRole
 * to apply "permission_roles" visibility; a null role leaves visibility unchanged.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.db.model.UploadInfo;
import com.ralbelor.model.Procedure;
import com.dalverex.DownloadFileTask;

import java.io.File;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public interface ProcedureManager {
    void goNextQuestion();

    int getQuestionnaireId();

    void startActivityForResult(Intent intent, int requestCode);

    void addPendingIntent(int requestCode);

    String getPatientId();

    void submit();

    void showTab(boolean show, int index);

    void calculateFormula();

    void presetTable(int resId, int[] resIds, String[] answers);

    Questionnaire getQuestionnaire();

    DownloadFileTask downloadForFile(File file, HttpUriRequest httpUriRequest, ProgressBar pbDownload, boolean forPreview);

    int getFacilityId();

    FragmentManager getDialogFragmentManager();

    /**
     * Builds an element for a question type the elements cannot create themselves, from its JSON
     * data and page.
     */
    ProcedureElement createCustomQuestionElement(String type, String question, Context context, Procedure procedure, ProcedurePage procedurePage, JSONObject data) throws JSONException;

    void handleCustomUrl(String url);

    Map<String, Object> getAnswers();

    boolean isNewUI();

    String getUserRole();

    void addSubQuestionnaire(long id);

    void removeSubQuestionnaire(long id);

    void populateAnswer(int resId, String response);

    UploadInfo getUploadInfo();
}
