/*
 * Writes or appends text to a file while holding a shared lock, and locates a log file in a Log
 * File folder on external storage. Both write methods return true only after the text is written
 * and the writer closed. A null file, an IOException, or an existing unwritable file when
 * appending all give false. getFileName returns a File that callers can pass to either writer.
 */
package com.dalverex.g6pdlibrary.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This is writing log file to external storage.
 */
public class FileUtils {

    private static final String FILE_NAME = "g6pd_log.txt";
    /**
     * Public so that outside code can synchronize on it too. Utils has its own DATA_LOCK object,
     * so writes made through Utils are not serialized against these.
     */
    public static final Object[] DATA_LOCK = {};

    public static boolean writeStringAsFile(final String fileContents, File file) {
        try {
            synchronized (DATA_LOCK) {
                if (file != null) {
                    // The return value of createNewFile is ignored. FileWriter without the append
                    // flag then truncates any existing content.
                    file.createNewFile();
                    BufferedWriter out = new BufferedWriter(new FileWriter(file), 1024);
                    try {
                        out.write(fileContents);
                    } finally {
                        // Closing in finally flushes the buffer, and an IOException thrown there
                        // makes the method return false.
                        out.close();
                    }
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }

        return false;
    }

    public static boolean appendStringToFile(final String fileContents, File file) {

        try {

            synchronized (DATA_LOCK) {
                // A file that does not exist yet is created; an existing one must be writable.
                if (file != null && (!file.exists() || file.canWrite())) {
                    file.createNewFile();
                    BufferedWriter out = new BufferedWriter(new FileWriter(file, true), 1024);
                    try {
                        out.write(fileContents);
                    } finally {
                        out.close();
                    }
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    /**
     * This method returns the log file in the Log File folder, creating the folder if needed
     */
    public static File getFileName() {
        File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Log File");
        if (!root.exists()) {
            // The result of mkdirs is ignored, so if the folder cannot be made, later writes fail
            // and return false.
            root.mkdirs();
        }
        return new File(root, FILE_NAME);
    }
}
