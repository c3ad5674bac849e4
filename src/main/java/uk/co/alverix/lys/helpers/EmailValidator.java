package uk.co.alverix.lys.helpers;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks the form of an email address before it is sent to the sign-in service.
 */
public class EmailValidator {

    /**
     * @param email the address as typed
     * @return true when the address is non-empty and has the form name@domain.tld
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
