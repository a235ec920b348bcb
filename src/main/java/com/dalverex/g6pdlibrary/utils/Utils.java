package com.dalverex.g6pdlibrary.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * The class Utils handles byte/hex conversion, log files and e-mail
 */
@SuppressWarnings("deprecation")
public class Utils {

    /**
     * Separate from FileUtils.DATA_LOCK, so writes through the two classes do not exclude each
     * other.
     */
    public static final Object[] DATA_LOCK = {};

    /**
     * This method converts the result to string. Low - 9 and below, High - 601 and above
     *
     * @param result The result
     * @return the String data
     */
    public static String getValue(final int result) {
        // 10 to 600 are shown as numbers; 9 and below give "LO", 601 and above give "HI", e.g. 600
        // gives "600", 601 gives "HI".
        return result > 9 ? result < 601 ? String.valueOf(result) : "HI"
                : "LO";
    }

    /**
     * This method converts byte into hex string value
     *
     * @param data the data
     * @return the string
     */
    public static String convertByteToHex(final byte data) {
        // Masking maps the signed byte to 0..255 first, e.g. -1 gives "0xff" and 5 gives "0x05";
        // letters stay lowercase.
        final String hexString = Integer.toHexString(0x0ff & data);
        return hexString.length() == 1 ? "0x0" + hexString : "0x" + hexString;
    }

    /**
     * This method converts byte into hex string value and return without "0x".
     *
     * @param data the data
     * @return the string
     */
    public static String convertByteToHexWithout0X(final byte data) {
        final String hexString = Integer.toHexString(0x0ff & data);
        // Always two uppercase digits, e.g. -1 gives "FF" and 10 gives "0A".
        return (hexString.length() == 1 ? "0" + hexString : hexString + "").toUpperCase();
    }

    /**
     * This method converts hex string into byte
     *
     * @param hexString the hex string
     * @return the byte
     */
    public static byte convertHexToByte(final String hexString) {
        // Takes bare hex digits; a "0x" prefix throws NumberFormatException. The cast keeps the
        // low 8 bits, so "ff" and "1ff" both give -1.
        final byte data = (byte) Integer.parseInt(hexString, 16);
        Log.d("BLUETOOTH ", "hexToByte " + data);
        return data;
    }

    /**
     * This method make simple check sum
     *
     * @param KIND the KIND
     * @param data the data
     * @return the check value
     */
    public static int countChecksum(final byte KIND, final byte... data) {
        // XOR of all data bytes and KIND, so order does not matter and empty data yields KIND; the
        // byte is sign-extended, so 0x80 returns -128.
        byte CKSUM = 0;

        for (int i = 0; i < data.length; i++) {
            CKSUM ^= data[i];
        }
        CKSUM ^= KIND;
        return CKSUM;
    }

    /**
     * This method converts hex into decimal value
     */
    public static int convertHexToDecimal(final String hex) {
        // Bare hex digits only; empty text or a "0x" prefix throws NumberFormatException.
        return Integer.parseInt(hex, 16);
    }

    /**
     * Formats the value with at least two digits
     *
     * @param value the value
     * @return the string
     */
    public static String addZero(final Byte value) {
        // Pads to two digits, e.g. 7 gives "07"; negative values keep their sign, e.g. -5 gives
        // "-5".
        return String.format("%02d", value);
    }

    public static void writeLogCat(final String mmLog) {
        File logFile;
        FileOutputStream out = null;
        try {
            File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Log File");
            if (!root.exists()) {
                root.mkdirs();
            }
            logFile = new File(root, "logcat.txt");
            if (!logFile.exists())
                logFile.createNewFile();
            // Opened without append, so each call replaces the previous contents of logcat.txt.
            out = new FileOutputStream(logFile);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(out);
            myOutWriter.write(mmLog);
            myOutWriter.flush();
            myOutWriter.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean writeStringAsFile(final String fileContents, File file) {
        try {
            synchronized (DATA_LOCK) {
                if (file != null) {
                    file.createNewFile();
                    BufferedWriter out = new BufferedWriter(new FileWriter(file), 1024);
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

    public static boolean appendStringToFile(final String fileContents, File file) {

        try {

            synchronized (DATA_LOCK) {
                // Same rule as in FileUtils: a file that does not exist yet is created.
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

    public static void sendFileToEmail(Activity context, File file) {

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));

        Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "G6PD LOG FILE");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"logs@mail.example"});

        // If no app can handle the chooser, the exception is only printed and nothing is sent.
        try {
            context.startActivity(Intent.createChooser(intent,
                    "Pick an Email provider"));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void sendMail(Activity mActivity, String strToAddress, String strEmailSubject, File mFile, Uri photoURI) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{strToAddress});
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("vnd.android.cursor.dir/email");

        // The file takes precedence over photoURI; with both null the mail has no attachment.
        if (mFile != null) {
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", mFile));
        } else if (photoURI != null) {
            intent.putExtra(Intent.EXTRA_STREAM, photoURI);
        }

        if (!TextUtils.isEmpty(strEmailSubject)) {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, strEmailSubject);
        }

        // Prefer Gmail when it is installed
        if (isAppAvailable(mActivity, "com.google.android.gm")) {
            intent.setPackage("com.google.android.gm");
        }

        // Unlike sendFileToEmail, an ActivityNotFoundException is not caught here and reaches the
        // caller.
        mActivity.startActivity(intent);
    }

    /**
     * True only when the package manager knows the package; the check relies on
     * NameNotFoundException.
     */
    public static Boolean isAppAvailable(Context context, String appName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
