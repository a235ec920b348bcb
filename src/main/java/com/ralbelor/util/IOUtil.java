/*
 * File and stream helpers: category labels and lowercase extension lists, stream copying, mode
 * strings mapped to ParcelFileDescriptor flags, file names and extensions taken from URLs, a
 * blocking download to a file, and locations for stored files. Images and other files share one
 * private "images" folder. Resources fetched by URL live under ralbelor/resources on external
 * storage.
 */
package com.ralbelor.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class IOUtil {
	public static final String FILE_CATEGORIES[] = {
			"Pending",
			"PDF",
			"Image",
			"Video",
			"Audio",
			"misc.",
			"Not Download"};

	/**
	 * Extensions are lowercase and have no leading dot.
	 */
	public static final String IMAGE_EXTENSIONS[] = {
			"jpg",
			"jpeg",
			"jfif",
			"exif",
			"tiff",
			"raw",
			"gif",
			"bmp",
			"png",
			"ppm",
			"pgm",
			"pbm",
			"pnm",
			"pfm",
			"pam",
			"webp",
			"hdr",
			"rgbe",
			"iff-rgfx"
	};

	public static final String VIDEO_EXTENSIONS[] = {
			"3g2",
			"3gp",
			"asf",
			"asx",
			"avi",
			"flv",
			"m4v",
			"mov",
			"mp4",
			"mpg",
			"rm",
			"srt",
			"swf",
			"vob",
			"wmv",
			"ogg"
	};

	public static final  String AUDIO_EXTENSIONS[] = {
			"act",
			"aiff",
			"aac",
			"alac",
			"amr",
			"wav",
			"atrac",
			"au",
			"awb",
			"dct",
			"dss",
			"dvf",
			"flac",
			"gsm",
			"iklax",
			"ivs",
			"m4a",
			"m4p",
			"mmf",
			"mp3",
			"mpc",
			"msv",
			"opus",
			"ra",
			"tta",
			"vox",
			"wav",
			"wma",
			"wavpack"
	};

	/**
	 * Copies until read returns -1. Neither stream is flushed or closed here, so the caller owns
	 * both.
	 */
	public static void copyAll(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		int len;
		while((len = in.read(buffer,0,buffer.length))!=-1)
			out.write(buffer,0,len);
	}

	public static void copyAll(InputStream in, OutputStream out, int buffersize) throws IOException {
		copyAll(in,out,new byte[buffersize]);
	}

	public static void copyAll(InputStream in, OutputStream out) throws IOException {
		// The default buffer is 64 KiB.
		copyAll(in,out,65536);
	}

	/**
	 * Matching is exact and case-sensitive. "w" truncates, "wa" appends, "rwt" reads and writes
	 * after truncating, and any other string throws.
	 */
	public static int parcelMode(String mode){
		if(mode.equals("w")){
			return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE;
		}
		if(mode.equals("wa")){
			return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_APPEND;
		}
		if(mode.equals("r")){
			return ParcelFileDescriptor.MODE_READ_ONLY;
		}
		if(mode.equals("rw")){
			return ParcelFileDescriptor.MODE_READ_WRITE;
		}
		if(mode.equals("rwt")){
			return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE;
		}
		throw new RuntimeException("invalid stream mode");
	}

	public static String fileNameFromURL(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		// Returns the text after the last '/' of the URL path, so "/docs/a.pdf" gives "a.pdf" and
		// a path ending in '/' gives an empty name. The query string is not part of the path.
		return path.substring(path.lastIndexOf('/')+1);
	}

	public static String createNameFromURL(String url) {
		return fileNameFromURL(url);
	}

	public static String getFileExtension(String path) {
		// Strings starting with "http" are parsed as URLs, so their query and fragment are
		// ignored. Other strings are searched whole.
		if (path.startsWith("http")) {
			Uri uri = Uri.parse(path);
			path = uri.getPath();
		}
		String extension = "";
		int i = 0;
		if (!TextUtils.isEmpty(path)) {
			i = path.lastIndexOf('.');

			// Only the part after the last dot counts: "x.tar.gz" gives "gz", while no dot or a
			// trailing dot gives "".
			if (i >= 0 && i+1 < path.length()) {
				extension = path.substring(i+1);
			}
		}
		return extension;
	}

	// Method to download a file from the URL
	public static void downloadFile(String fileURL, File directory) {
		// The File argument is the target file itself and is opened for writing below. The call
		// blocks the thread for the whole transfer.
		InputStream input = null;
		FileOutputStream outstream = null;
		try {
			URL url = new URL(fileURL);
			URLConnection conexion = url.openConnection();
			// A read times out after 10 s without data, while connecting may take up to 120 s.
			conexion.setReadTimeout(10000);
			conexion.setConnectTimeout(120000);
			input = conexion.getInputStream();

			BufferedInputStream bufferinstream = new BufferedInputStream(
					input, 5 * 1024); // 5k buffer
			// Create File Output Stream to store data in the file.
			outstream = new FileOutputStream(directory);
			// Define bytes to store the received data from the server.
			byte[] data = new byte[5 * 1024]; // 5k buffer

			// Read Data and write it into the file
			int count;
			while ((count = bufferinstream.read(data)) != -1) {
				outstream.write(data, 0, count);
			}
			outstream.flush();
			// Close all the Input/Output streams.
			outstream.close();
			bufferinstream.close();

		} catch (Exception e) {
			// Any failure, such as a bad URL or a network error, deletes the partly written file.
			// Errors are printed and never thrown to the caller.
			e.printStackTrace();
			try {
				if (directory.exists()) {
					directory.delete();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} finally {
			// Also runs after a successful copy, where closing again has no effect, and it closes
			// the streams on the failure path.
			try {
				if (outstream != null) outstream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			try {
				if (input != null) input.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	// Method to delete all the files from Folder.
	public static void removeAllFilesFromDirectory(File dir) {
		// Only direct children are deleted. A subfolder is removed only if it is already empty,
		// because File.delete does not recurse.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				new File(dir, children[i]).delete();
			}
		}
	}


    public static File getImageFile(Context context, String name) {
		// getDir creates the folder if needed. getFile resolves names into this same folder.
		File storageDir = context.getDir("images", Context.MODE_PRIVATE);

		return new File(storageDir, name);
	}

	public static File getFile(Context context, String name) {
		File storageDir = context.getDir("images", Context.MODE_PRIVATE);

		return new File(storageDir, name);
	}

    /**
     * A content URI that another app can open, for a file in a folder of res/xml/file_paths.xml.
     */
    public static Uri getContentUri(Context context, File file) {
        // getUriForFile throws IllegalArgumentException for a file outside the configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static void loadImageToImageView(Context context, String filename, ImageView imageView) {
        File imageFile = getImageFile(context, filename);
        String imageUrl = Uri.fromFile(imageFile).toString();
        ImageLoader.getInstance().displayImage(imageUrl, imageView);
    }

    public static File getResourceFileByUrl(String fileURL) {
		String name = IOUtil.createNameFromURL(fileURL);
		// Only builds the path and, unlike getFileFromUrl, does not create the folder. Both use
		// the same name rule, so they return the same File for a given URL.
		File storageDir = new File(Environment.getExternalStorageDirectory(), "ralbelor/resources");
		return new File(storageDir, name);
	}

	public static File getFileFromUrl(String fileURL) {
		File storageDir = new File(Environment.getExternalStorageDirectory(), "ralbelor/resources");
		if(!storageDir.exists())
			storageDir.mkdirs();
		String filename = IOUtil.createNameFromURL(fileURL);
		return new File(storageDir, filename);
	}
}
