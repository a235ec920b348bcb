package com.dalverex;

/**
 * OpenBSD-style Blowfish password hashing, as the server stores the users' passwords
 * ("$2a$..."). Delegates to jBCrypt.
 */
public class BCrypt {

    /**
     * True when the plain text password hashes to the stored hash. A hash in another format gives
     * false.
     */
    public static boolean checkpw(String plaintext, String hashed) {
        if (plaintext == null || hashed == null) {
            return false;
        }
        try {
            return org.mindrot.jbcrypt.BCrypt.checkpw(plaintext, hashed);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
