/*
 * Shows an image loaded from the question's "url" value; tapping it opens ImageViewerActivity with
 * the same URL.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralbelor.activity.ImageViewerActivity;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ImageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageInstructionElement extends ProcedureElement {
    private String url;

    protected ImageInstructionElement(Context context, Procedure procedure, JSONObject jsonQuestion) throws JSONException {
        super(context, procedure, jsonQuestion);
        url = jsonQuestion.optString("url");
    }

    @Override
    protected View createView() {
        ImageView imageView = new ImageView(mContext);
        // Lets the view resize to keep the image's aspect ratio.
        imageView.setAdjustViewBounds(true);
        ImageUtil.loadImage(imageView, url);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ImageViewerActivity.class);
                intent.putExtra("url", url);
                // Starts the viewer from the tapped view's context rather than mContext.
                v.getContext().startActivity(intent);
            }
        });
        return encapsulateQuestion(imageView);
    }

    @Override
    protected int getLayoutOrientation() {
        return LinearLayout.VERTICAL;
    }

    @Override
    public void updateView() {
        // no need
    }
}
