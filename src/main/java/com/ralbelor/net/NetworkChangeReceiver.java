/*
 * Runs whenever the receiver fires and connectivity is present: it asks QuestionnaireSyncHelper to
 * check whether a questionnaire sync is needed, then sends an UPLOAD broadcast addressed
 * explicitly to UploadReceiver. Without connectivity it does nothing.
 */
package com.ralbelor.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralbelor.sync.QuestionnaireSyncHelper;
import com.ralbelor.upload.UploadReceiver;
import com.ralbelor.util.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (NetworkUtil.hasNetConnectivity(context)) {
            // check and sync Questionnaire if needed.
            QuestionnaireSyncHelper.checkToSyncQuestionnaire();
            // Naming the class makes the broadcast explicit, so it goes to UploadReceiver only.
            Intent intent1 = new Intent(context, UploadReceiver.class);
            intent1.setAction("com.ralbelor.akomapa.intent.action.UPLOAD");
            context.sendBroadcast(intent1);
        }
    }
}
