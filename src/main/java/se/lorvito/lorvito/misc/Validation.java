package se.lorvito.lorvito.misc;

import android.util.Patterns;

public class Validation {

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    /**
     * The password as it is sent: without surrounding spaces.
     */
    public static String fixPass(String password) {
        return password.trim();
    }
}
