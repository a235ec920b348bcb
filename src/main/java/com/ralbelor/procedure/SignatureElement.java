/*
 * Captures a handwritten signature for a question by launching SignatureActivity and keeping the
 * returned picture as an Image record plus an image file. createView shows any stored signature
 * above a sign button; onActivityResult copies the returned image into the file named by a new
 * record's id, marks the file valid and shows it. isAnswered, getReviewAnswer and contentsToJSON
 * report on the stored signature.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralbelor.R;
import com.ralbelor.activity.SignatureActivity;
import com.ralbelor.db.model.Image;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.ResourceUtil;
import com.dalverex.OnActivityResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureElement extends ProcedureElement implements
		OnActivityResultListener {

	public final static int SIGNING = 3001;
	private final static int THUMBNAIL_SIZE = 256;
	public static final String SIGNATURE_BITMAP = "signature_bitmap";

	private ImageView result;

	private boolean isAnswered;

	public SignatureElement(Context context, Procedure procedure,
			JSONObject serverJSON) throws JSONException {
		super(context, procedure, serverJSON);
		// Re-reads the id from "id", giving 0 when the key is absent.
		id = serverJSON.optInt("id");
	}

	@Override
	protected View createView() {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);

		Button button = new Button(mContext);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SignatureActivity.class);
				intent.putExtra("questionId", id);
				// SIGNING lets onActivityResult recognise this element's own result.
				procedureManager.startActivityForResult(intent, SIGNING);
			}
		});
		button.setText(R.string.signature_element_sign);
		button.setBackgroundColor(ResourceUtil.getPrimaryColor());
		button.setTextColor(Color.WHITE);

		result = new ImageView(mContext);
		layout.addView(result);
		layout.addView(button);
		showSignature(getSignature());

		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		return encapsulateQuestion(layout);
	}

	@Override
	public boolean onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == SIGNING) {
				Uri signatureBitmap = (Uri) data
						.getParcelableExtra(SIGNATURE_BITMAP);

				// The record is saved first so that its generated id can name the file; if the
				// copy fails it is deleted and false returned.
				Image image = new Image(id, procedureManager.getQuestionnaireId(), "");
				image.extension = ".png";
				image.save();

				try {
					File file = IOUtil.getImageFile(mContext, "" + image.getId());
					FileOutputStream out = new FileOutputStream(file);
					try {
						InputStream in = activity.getContentResolver().openInputStream(signatureBitmap);
						try {
							IOUtil.copyAll(in, out);
						} finally {
							in.close();
						}
					} finally {
						out.close();
					}
				} catch (IOException e) {
					image.delete();
					return false;
				} catch (OutOfMemoryError e) {
					image.delete();
					return false;
				}

				isAnswered = true;
				// fileValid is set only after the copy succeeds, then saved again.
				image.fileValid = true;
				image.save();

				showSignature(image);
			}
		}

		return false;
	}

	private Image getSignature() {
		List<Image> images = Image.getByQuestion(id, procedureManager.getQuestionnaireId(), true);
		if (!(images == null || images.isEmpty())) {
			return images.get(0);
		}
		return null;
	}

	private void showSignature(Image image) {
		if (image != null) {
			IOUtil.loadImageToImageView(mContext, "" + image.getId(), result);
			isAnswered = true;
		}
	}

	@Override
	public void updateView() {
	}

	@Override
	public boolean isAnswered() {
		return isAnswered;
	}

	@Override
	public String getReviewAnswer() {
		// Reports "1 image" whenever a signature exists, whatever the count.
		return !isAnswered ? "0 image" : "1 image";
	}

	@Override
	public JSONObject contentsToJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		List<Image> images = Image.getByQuestion(id, procedureManager.getQuestionnaireId(), true);
		if (!(images == null || images.isEmpty())) {
			// With several images each one overwrites "signature", so the last wins; question 5
			// with image 12 gives "5_12.png".
			for (Image image : images) {
				json.put("signature", id + "_" + image.getId() + ".png");
				json.put("answer", "");
			}
		}
		return json;
	}
}
