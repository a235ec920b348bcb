/*
 * A question element lets the user attach photos, taken with the camera or picked from the
 * gallery, to the current questionnaire. Tapping the camera icon opens a chooser dialog, and the
 * chosen intent is launched through procedureManager. onActivityResult sends a captured or picked
 * image to PictureReviewActivity. An accepted review is copied into a new Image record by
 * attachImage, which then opens ImageAnnotation, and returning from annotation redraws the list.
 * updateView rebuilds the rows from the Image records stored for this question and questionnaire
 * and sets the flag that isAnswered reports; contentsToJSON serialises those records plus any
 * images read by contentsFromJSON.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.activity.ImageAnnotation;
import com.ralbelor.activity.PictureReviewActivity;
import com.ralbelor.db.model.Image;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.IOUtil;
import com.dalverex.OnActivityResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureElement extends ProcedureElement implements OnActivityResultListener {
	/**
	 * Distinct request codes let onActivityResult tell which launched activity has returned.
	 */
	public static final int PICK_IMAGE_FROM_GALLERY = 2001;
	public static final int PICK_IMAGE_FROM_CAMERA = 2002;
	public static final int IMAGE_REVIEW = 2003;
	public static final int IMAGE_EDIT = 2004;
	/**
	 * Despite its name, EXTRA_BITMAP carries a Uri: populateAnswer puts one and attachImage reads
	 * it back as a Uri parcelable.
	 */
	public static final String EXTRA_BITMAP = "EXTRA_BITMAP";
	public static final String EXTRA_ID = "EXTRA_ID";
	public static final String EXTRA_TAG = "EXTRA_TAG";
	public static final String EXTRA_URI = "EXTRA_URI";

	private static final int THUMBNAIL_SIZE = 128;

	private LinearLayout mPictureLayout;
	/**
	 * Holds the JSON text of the "tags" array, or null when it is absent; attachImage substitutes
	 * "" for null.
	 */
	private String mTag;
	/**
	 * Kept in a field so the dialog's own button listeners can dismiss it.
	 */
	private AlertDialog mCameraDialog;
    /**
     * Refreshed only by updateView, so it reflects the stored images as of the last redraw.
     */
    private boolean hasImage;
    /**
     * Image entries read by contentsFromJSON; contentsToJSON appends them unchanged after the
     * stored images.
     */
    private JSONArray preImages;

	@Override
	protected int getLayoutOrientation() {
		return LinearLayout.VERTICAL;
	}

	public PictureElement(Context context, Procedure procedure, JSONObject jsonObject) throws JSONException {
        super(context, procedure, jsonObject);
        JSONArray tags = jsonObject.optJSONArray("tags");

        if (tags != null) {
            mTag = tags.toString();    
        }
	}

	@Override
	protected View createView() {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (question == null) {
			question = mContext.getString(R.string.picture_element_default_question);
		}

		mPictureLayout = new LinearLayout(mContext);
		mPictureLayout.setOrientation(LinearLayout.VERTICAL);

		// Must run after mPictureLayout exists, because updateView clears and refills it.
		updateView();
		
		layout.addView(mPictureLayout);

		ImageView addCameraButton = new ImageView(mContext);
		addCameraButton.setImageResource(R.drawable.ic_camera_bot);
		addCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String items[] = {
						mContext.getResources().getString(R.string.picture_element_camera),
						mContext.getResources().getString(R.string.picture_element_gallery) };
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(mContext);
				builder.setTitle(mContext.getResources().getString(R.string.picture_element_default_question));
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCameraDialog.dismiss();
					}
				});
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCameraDialog.dismiss();
						Intent intent = null;
						int request = 0;
						if (which == 0) {
							intent = new Intent();
							intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

							// The camera writes to a fixed camera.jpg in the external cache, and
							// onActivityResult reads the same path back, so each capture
							// overwrites the previous one.
							File intentFile = new File(mContext.getExternalCacheDir(), "camera.jpg");
							intentFile.getParentFile().mkdirs();
							intent.putExtra(MediaStore.EXTRA_OUTPUT, IOUtil.getContentUri(mContext, intentFile));
							// Size limit as a long: 1024 * 1024 * 3 = 3,145,728 bytes.
							intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024l * 3);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							request = PICK_IMAGE_FROM_CAMERA;
						} else if (which == 1) {
							intent = new Intent();
							intent.setAction(Intent.ACTION_GET_CONTENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("image/*");
							request = PICK_IMAGE_FROM_GALLERY;
						}
						// Any choice other than 0 or 1 leaves intent null, and nothing is
						// launched.
						if (intent != null) {
                            intent.putExtra("questionId", id);
							procedureManager.startActivityForResult(intent, request);
						}
					}
				});

				mCameraDialog = builder.create();
				mCameraDialog.show();
			}
		});
		layout.addView(addCameraButton);

		return encapsulateQuestion(layout);
	}

    @Override
    public void updateView() {
        mPictureLayout.removeAllViews();

        List<Image> images = Image.getByQuestion(id, procedureManager.getQuestionnaireId(),
                true);
        hasImage = !images.isEmpty();
        for (final Image image : images) {
            // The cast requires mContext to be an Activity, since its layout inflater builds each
            // row.
            View button = ((Activity)mContext).getLayoutInflater().inflate(R.layout.image_question_row, null);

            String body_location = image.bodyLocation;
            String description = image.description;

            if (TextUtils.isEmpty(body_location)) {
                body_location = mContext.getString(R.string.image_annotation_row_no_location_specified);
            }

            if (TextUtils.isEmpty(description)) {
                description = "";
            }

            ((TextView) button.findViewById(R.id.image_question_row_description)).setText(description);
            ((TextView) button.findViewById(R.id.image_question_row_location)).setText(body_location);
            ImageView imageView = (ImageView) button.findViewById(R.id.image_question_row_image);

            // The image file is keyed by the Image id as a string, the same key attachImage passes
            // to IOUtil.getImageFile.
            IOUtil.loadImageToImageView(mContext, image.getId() + "", imageView);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row reopens annotation for that image, and IMAGE_EDIT later
                    // triggers a redraw.
                    startImageAnnotation(image.getId(), id);
                }
            });
            mPictureLayout.addView(button);
        }
    }

	@Override
	public void contentsFromJSON(JSONObject jsonObject, int flags)
			throws JSONException {
        // Only "id" and "images" are read; flags is not used.
        id = jsonObject.optInt("id");
        preImages = jsonObject.optJSONArray("images");
	}

	@Override
	public JSONObject contentsToJSON() throws JSONException {
		JSONObject json = new JSONObject();
        json.put("id", id);
        JSONArray images = new JSONArray();

        List<Image> imageList = Image.getByQuestion(id, procedureManager.getQuestionnaireId(), true);
        if (imageList != null) {
            for (Image image : imageList) {
                // Built from the question id and the image id, e.g. question 7 and image 42 give
                // "7_42.jpg".
                String filename = id + "_" + image.getId() + ".jpg";
                String description = image.description;
                String bodyLocation = image.bodyLocation;
                float x = image.bodyLocationX;
                float y = image.bodyLocationY;
                JSONObject imageJSON = new JSONObject();
                imageJSON.put("filename", filename);
                imageJSON.put("description", description);
                // A location that is exactly the empty string is left out.
                if (!"".equals(bodyLocation)) {
                    imageJSON.put("location", bodyLocation);
                }
                // Coordinates are written only when both are non-negative; a negative value on
                // either axis drops the pair.
                if (x >= 0 && y >= 0) {
                    imageJSON.put("x", x);
                    imageJSON.put("y", y);
                }
                images.put(imageJSON);
            }
        }

        if (preImages != null) {
            for (int i = 0; i < preImages.length(); ++i) {
                images.put(preImages.getJSONObject(i));
            }
        }

        json.put("images", images);

		return json;
	}

	@Override
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Uri uri = null;
		switch (requestCode) {
			case PICK_IMAGE_FROM_GALLERY:
				if (resultCode == Activity.RESULT_OK) {
					Uri selectedImageUri = data.getData();

		            String selectedImagePath = ActivityUtil.getRealPathFromURI(activity, selectedImageUri);

		            if (!selectedImagePath.contains("file://")) {
		                selectedImagePath = "file://" + selectedImagePath;
		            }
		            uri = Uri.parse(selectedImagePath);
				}
				break;
			case PICK_IMAGE_FROM_CAMERA:
				if (resultCode == Activity.RESULT_OK) {
					// This is the same cache file the camera intent was told to write.
					File intentFile = new File(activity.getExternalCacheDir(), "camera.jpg");
					uri = Uri.fromFile(intentFile);
				}
				break;
			// The review and edit cases return directly, so they never reach the review launch
			// below.
			case IMAGE_REVIEW:
				if (resultCode == Activity.RESULT_OK) {
					attachImage(data);
				}
				return true;
			case IMAGE_EDIT:
				// The list is redrawn whatever the result code, so edits and cancellations both
				// refresh.
				updateView();
				return true;
		}

		// uri is set only by a successful camera or gallery result; the image then goes to review,
		// whose result comes back as IMAGE_REVIEW.
		if (uri != null) {
			Intent intent = new Intent(activity, PictureReviewActivity.class);
			intent.putExtra(EXTRA_URI, uri);
			intent.putExtra(EXTRA_ID, id);
            intent.putExtra("questionId", id);
			procedureManager.startActivityForResult(intent, IMAGE_REVIEW);
		}

		// Returns true for every request code, including ones not handled above.
		return true;
	}

    @Override
    public boolean isAnswered() {
        return hasImage;
    }

    private void attachImage(Intent data) {
        // The record is saved before the copy because its generated id names the image file.
        Image image = new Image(id, procedureManager.getQuestionnaireId(), mTag == null ? "" : mTag);
        image.extension = ".jpg";
        image.save();
        try {
            File file = IOUtil.getImageFile(mContext, "" + image.getId());
            try (FileOutputStream fos = new FileOutputStream(file);
                 InputStream is = mContext.getContentResolver().openInputStream((Uri)data.getParcelableExtra(EXTRA_BITMAP))) {

                IOUtil.copyAll(is, fos);
            }
        } catch (IOException | OutOfMemoryError e) {
            image.delete();
            return;
        }
        // fileValid is set and saved only after the copy has completed.
        image.fileValid = true;
        image.save();

        updateView();

        // Each newly attached image goes straight into annotation.
        startImageAnnotation(image.getId(), id);
    }

	/**
	 * The id parameter shadows the field; callers pass the question id.
	 */
	private void startImageAnnotation(long imageId, int id) {
		Intent intent = new Intent(mContext, ImageAnnotation.class);
		intent.putExtra(ImageAnnotation.IMAGE_ID, imageId);
        intent.putExtra("questionId", id);
		procedureManager.startActivityForResult(intent, IMAGE_EDIT);
	}

    @Override
    public void populateAnswer(String answer) {
        Intent data = new Intent();
        data.putExtra(EXTRA_BITMAP, Uri.parse(answer));
        data.putExtra(EXTRA_ID, id);
        attachImage(data);
    }
}
