/*
 * Static helpers for runtime permissions. Where a request or a settings launch is needed, the
 * given Context is cast to Activity. enablePermission either asks the system directly or tells the
 * caller to show a rationale first. isPermissionEnbled checks the current grant, and
 * openPhoneSettings opens this app's system details page for a result.
 */
package com.app.rktpdialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import opt.log.OmLogger;

public class PermissionModel {
    /**
     * User-facing rationale texts for callers to show before asking again.
     */
    public static final String CAMERA_MESSAGE_STRING = "TP Smart requires CAMERA permission to capture intruder's photo.Click allow button.";
    public static final String LOCATION_MESSAGE_STRING = "TP Smart requires LOCATION permission to access your location so that you can track your from web.Click allow button.";
    public static final String SMS_MESSAGE_STRING = "TP Smart requires read SMS permission to automatically detect OTP and other SMS related features.Click allow button.";
    public static final String PHONE_MESSAGE_STRING = "TP Smart requires PHONE permission to access for functioning of this feature.Click allow button.";

    /**
     * REQUEST_PERMISSION_SETTING returns through onActivityResult; the other codes are for
     * callers' own permission requests.
     */
    public static final int REQUEST_PERMISSION_SETTING = 1;
    public static final int REQUEST_CODE = 12;
    public static final int REQUEST_LOCATION = 11;
    public static final int REQUEST_SMS = 13;

    /**
     * Returns 1 when the system says a rationale should be shown, in which case no request is made
     * and the caller must explain and then ask. Returns 2 after issuing the request. The initial 0
     * is never returned. A context that is not an Activity throws ClassCastException.
     */
    public static int enablePermission(Context context, String permission, int requestCode) {
        int result = 0;

        Activity activity = (Activity) context;

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            OmLogger.logger.info("******shouldShowRequestPermissionRationale*******");
            result = 1;
        } else {
            OmLogger.logger.info("******shouldShowRequestPermissionRationale 1*******");
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            result = 2;
        }
        return result;

    }

    /**
     * True only for PERMISSION_GRANTED; denied and any other result give false.
     */
    public static boolean isPermissionEnbled(Context context, String permission) {
        boolean isEnable = false;
        int permissionCheck = ActivityCompat.checkSelfPermission(context, permission);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            isEnable = true;
        }
        return isEnable;
    }

    /**
     * The result comes back to the activity's onActivityResult with code 1. The context must be an
     * Activity.
     */
    public static void openPhoneSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        ((Activity) context).startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }
}
