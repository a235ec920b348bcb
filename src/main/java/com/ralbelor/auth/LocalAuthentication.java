/*
 * Signs users in offline against accounts stored on the device. Passwords are checked with BCrypt
 * against the stored hash, and the user's encrypted private key is decrypted with a key derived
 * from the password, which confirms the password fits the key. On success the extras methods build
 * a Bundle of account details and fill the UserInfo session state. If the key cannot be decrypted,
 * they delete the local user record and report the failure to Crashlytics. login returns only a
 * status code.
 */
package com.ralbelor.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.User;
import com.ralbelor.util.ResourceUtil;
import com.ralbelor.util.encoders.Base64;
import com.dalverex.BCrypt;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LocalAuthentication {
    /**
     * Status codes returned by login.
     */
    public static final int SUCCESS = 0;
    public static final int WRONG_USER = 1;
    public static final int WRONG_PASSWORD = 2;

    /**
     * Takes either a username or email plus a password, or, when username is null, a Google id
     * whose stored temporary password is used instead. Returns null if no user is found, the
     * password does not match or the key cannot be decrypted.
     */
    public Bundle extrasForUser(Context context, String username, String password, String googleId) {
        User user = null;
        if (username != null) {
            user = User.getByUsernameOrEmail(username.trim());
        } else {
            user = User.getByGoogleId(googleId);
            password = user != null ? user.temporaryPassword : null;
        }
        if (user == null) {
            return null;
        }
        // The BCrypt check runs only on the username path; a Google sign-in relies on key
        // decryption alone.
        if (username != null && !BCrypt.checkpw(password, user.passWord)) {
            return null;
        }
        // Try to decrypt their private key to validate that the password is correct
        String decrypted = getPrivateKey(password, user.privateKey, user.privateKeyIv);
        // A null result means decryption failed. The stored user record is deleted and the failure
        // is recorded before returning null.
        if (decrypted == null) {
            user.delete();
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Private key and password do not match. Account: " + username));
            return null;
        }
        int userId = user.userId;
        String email = user.email;
        String realName = user.name;
        String username2 = user.userName;
        // For example, name N, username u, id 7 and email e give "N (u/7) <e>".
        String signingId = realName + " ("+username2+"/"+userId+") <"+email+">";
        Bundle extras = new Bundle();
        extras.putInt("ralbelor.UserId", userId);
        extras.putString("ralbelor.Username", username2);
        extras.putString("ralbelor.Password", password);
        extras.putString("ralbelor.RealName", realName);
        extras.putString("ralbelor.SigningId", signingId);
        extras.putString("ralbelor.PrivateKey", decrypted);

        UserInfo.setName(realName);
        UserInfo.setUsername(username2);
        UserInfo.setPassword(password);
        UserInfo.setOrgId(user.orgIdentifier);
        UserInfo.setUserLoggedIn(user);
        // customize action bar color as per user's server settings
        String color = user.getOrgConfigField("menu_color");
        // The primary color is changed only when the org config has a non-empty menu_color.
        if (!TextUtils.isEmpty(color)) {
            ResourceUtil.setPrimaryColor(color);
        }

        return extras;
    }

    /**
     * Guest sign-in: the username itself is the password for key decryption and for the session,
     * and no BCrypt check is made.
     */
    public Bundle extrasForGuestUser(String username) {
        User user = null;
        user = User.getByUsernameOrEmail(username);
        if (user == null) {
            return null;
        }
        // Try to decrypt their private key to validate that the password is correct
        String decrypted = getPrivateKey(username, user.privateKey, user.privateKeyIv);
        if (decrypted == null) {
            user.delete();
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Private key and password do not match. Account: " + username));
            return null;
        }
        int userId = user.userId;
        String email = user.email;
        String realName = user.name;
        String username2 = user.userName;
        String signingId = realName + " ("+username2+"/"+userId+") <"+email+">";
        Bundle extras = new Bundle();
        extras.putInt("ralbelor.UserId", userId);
        extras.putString("ralbelor.Username", username2);
        extras.putString("ralbelor.Password", username);
        extras.putString("ralbelor.RealName", realName);
        extras.putString("ralbelor.SigningId", signingId);
        extras.putString("ralbelor.PrivateKey", decrypted);

        UserInfo.setName(realName);
        UserInfo.setUsername(username2);
        UserInfo.setPassword(username);
        UserInfo.setOrgId(user.orgIdentifier);
        UserInfo.setUserLoggedIn(user);

        return extras;
    }

    public int login(String username, String password) {
        User user = User.getByUsernameOrEmail(username);
        if (user == null) {
            return WRONG_USER;
        }
        boolean allow =  BCrypt.checkpw(password, user.passWord);
        if (allow) {
            return SUCCESS;
        } else {
            return WRONG_PASSWORD;
        }
    }

    /**
     * Builds a 128-bit AES key from the first 16 of the 20 SHA-1 bytes of the UTF-8 password. It
     * then decrypts the Base64 ciphertext in CBC mode with PKCS5 padding, using the Base64-decoded
     * IV. Any exception, such as bad padding from a wrong key or a null password, is recorded and
     * yields null.
     */
    public String getPrivateKey(String password, String privateKey, String IV) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha.digest(password.getBytes("UTF-8"));
            byte[] keyBytes = new byte[128 / 8];
            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = digest[i];
            }
            final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] ivBytes = Base64.decode(IV);
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            final SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec, ivSpec);
            final byte[] raw = Base64.decode(privateKey);
            final byte[] stringBytes = cipher.doFinal(raw);

            final String clear = new String(stringBytes, "UTF-8");
            return clear;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Decrypts only when the user exists and the password matches the BCrypt hash; otherwise
     * returns null without trying the key.
     */
    public String getPrivateKey(String username, String password) {
        User user = User.getByUsernameOrEmail(username);
        if (user == null) {
            return null;
        }
        String passwordHash = user.passWord;
        String privateKeyEncrypted = user.privateKey;
        String privateKeyIV = user.privateKeyIv;
        boolean allow =  BCrypt.checkpw(password, passwordHash);
        if (!allow) {
            return null;
        }

        return getPrivateKey(password, privateKeyEncrypted, privateKeyIV);

    }
}
