/*
 * Thin wrappers over ActivityCompat for requesting runtime permissions and checking whether one is
 * granted.
 */
package uk.co.alverix.lys.helpers;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class PermissionHelper {

    /**
     * The result arrives later in the activity's onRequestPermissionsResult under requestCode.
     */
    public static void requestPermissions(Activity activity, int requestCode, String... permission) {
        ActivityCompat.requestPermissions(activity, permission, requestCode);
    }

    public static boolean hasPermission(Activity myActivity, String manifestPermission) {
        return ActivityCompat.checkSelfPermission(myActivity, manifestPermission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
}
