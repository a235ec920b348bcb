/*
 * Packs a finished questionnaire into one encrypted, signed file in the app's private storage,
 * then marks its upload record as ready. The answers JSON goes in first, then each stored image,
 * each stored file, and each bundled resource read through the content resolver. Progress messages
 * go to the optional task along the way.
 */
package com.ralbelor.util;

import android.content.ContentResolver;
import android.content.Context;

import com.ralbelor.R;
import com.ralbelor.db.model.FileModel;
import com.ralbelor.db.model.Image;
import com.ralbelor.db.model.Upload;
import com.ralbelor.encryption.PackedEncryptedOutput;
import com.ralbelor.procedure.ProcedureElement;
import com.dalverex.DetachableProgressTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class CaseUtil {
	public static void encryptCase(final Context context,
								   String id, String encryptKey, String signKey, String otpKey,
								   String answers, int qid, ProcedureElement.BundledResource[] bundled,
								   DetachableProgressTask task) throws Exception {
		// The output file is named after the upload id, which must also parse as an integer at the
		// end.
		OutputStream fos = context.openFileOutput(id, Context.MODE_PRIVATE);
		try {
		PackedEncryptedOutput zout = PackedEncryptedOutput.createFromPems(fos, encryptKey, signKey, otpKey);
		if(task!=null) task.publishProgress(R.string.procedure_runner_encrypting);
		zout.putEntry("answers.json", answers);
		if(task!=null) task.publishProgress(R.string.procedure_runner_encrypting_files);
		ContentResolver cr = context.getContentResolver();
		List<Image> images = Image.getByQuestionnaire(qid);
		int i, imgcount = images.size(), bundledcount = bundled.length;
		int total = imgcount + bundledcount;
		Image img;
		for(i=0; i<images.size(); i++) {
			img=images.get(i);
			// Each image entry is named questionId_imageId plus its extension, and its data is
			// read from the private images folder.
			String rname = img.questionId+"_"+img.getId()+img.extension;
			if(task!=null) task.publishProgressMsg(context.getString(R.string.procedure_runner_encrypting_files)+" ("+(images.indexOf(img)+1)+"/"+images.size()+")");
			File image_file = IOUtil.getImageFile(context, img.getId()+"");
			zout.putEntry(rname, new FileInputStream(image_file));
		}

		List<FileModel> files = FileModel.getByQuestionnaire(qid);
		total += files.size();
		for(FileModel f:files) {
			String rname = f.filename;
			if(task!=null) task.publishProgressMsg(context.getString(R.string.procedure_runner_encrypting_files)+" ("+(files.indexOf(f)+1)+"/"+files.size()+")");
			File image_file = IOUtil.getFile(context, f.filename);
			zout.putEntry(rname, new FileInputStream(image_file));
		}

		for(i=0; i<bundledcount; i++) {
			if(task!=null)
				task.publishProgressMsg(context.getString(R.string.procedure_runner_encrypting_files)+" ("+((i+1)+imgcount+files.size())+"/"+total+")");
			InputStream in = cr.openInputStream(bundled[i].source);
			zout.putEntry(bundled[i].bundledName, in);
		}

		if(task!=null) task.publishProgress(R.string.procedure_runner_signing);
		// Closing the packed output is reported as the signing step. It happens before the
		// underlying file stream is closed in the finally block.
		zout.close();
		} finally {
			fos.close();
		}
		// Reached only if packing finished without throwing. On failure the upload row is left
		// untouched and the exception reaches the caller. The size is the byte length of the
		// finished file.
		Upload upload = Upload.load(Upload.class, Integer.parseInt(id));
		upload.status = "20_ready";
		upload.size = context.getFileStreamPath(id).length();
		upload.save();
	}
}
