/*
 * A file element whose action icon is a white microphone glyph on a circle tinted with the primary
 * colour. A tap starts AudioRecordingActivity through the procedure manager with RC_RECORDER. A
 * successful result's audio_path is saved as an "audio" file, and any other result is passed on to
 * FileElement.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralbelor.R;
import com.ralbelor.activity.AudioRecordingActivity;
import com.ralbelor.custom.fontawesome.FontCache;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ResourceUtil;
import com.ralbelor.util.ViewUtils;
import com.dalverex.OnActivityResultListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioElement extends FileElement implements OnActivityResultListener {
    private static final int RC_RECORDER = 1;

    public AudioElement(Context context, Procedure procedure, JSONObject json) throws JSONException {
        super(context, procedure, json);
    }

    @Override
    protected View createActionIcon() {
        AppCompatTextView icon = new AppCompatTextView(mContext);
        // The Font Awesome solid font makes the string resource render as the microphone glyph.
        icon.setTypeface(FontCache.get(mContext, "fa-solid-900.ttf"));
        icon.setText(R.string.fa_microphone_solid);
        icon.setTextSize(30);
        icon.setGravity(Gravity.CENTER);
        icon.setTextColor(Color.WHITE);
        icon.setBackgroundResource(R.drawable.background_circle);
        // Tints the circle background with the primary colour.
        ViewUtils.setBackgroundShape(icon, ResourceUtil.getPrimaryColor());
        icon.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, AudioRecordingActivity.class);
            intent.putExtra("questionId", id);
            procedureManager.startActivityForResult(intent, RC_RECORDER);
        });
        return icon;
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Cancelled recordings and other request codes fall through to the superclass.
        if (requestCode == RC_RECORDER && resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("audio_path");
            // The returned path is wrapped as a file URI before saving.
            Uri fileIntent = Uri.fromFile(new File(path));
            saveFile(fileIntent, "audio", false);
            return true;
        }
        return super.onActivityResult(activity, requestCode, resultCode, data);
    }
}
