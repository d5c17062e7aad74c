/*
 * Drives a runtime permission request for one Android permission, chosen by an integer code, and
 * reports the outcome through PermissionCallBacks. checkPermission reports allowed at once when
 * the permission is already granted; otherwise requestPermission picks the system prompt, a
 * rationale dialog or an app-settings dialog. It decides using
 * shouldShowRequestPermissionRationale together with a per-permission "asked before" flag kept in
 * SharedPreferences. The host activity must forward its permission result to
 * onRequestPermissionsResult, which turns the first grant result into onPermissionAllowed or
 * onPermissionDeny. Both dialogs share one DialogYesNo field, so opening one dismisses the other,
 * and closDialogIfOpen lets the host dismiss it.
 */
package com.app.rktpdialer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class PermissionClass {
    private final static String TAG = PermissionClass.class.getName();

    /**
     * Manifest permission string chosen in the constructor from permissionType; every check and
     * request in this class uses it.
     */
    String permission;
    /**
     * Request codes passed as the requestCode of requestPermissions, so the host can match the
     * system result to this instance; each code also selects the dialog texts and the preference
     * key.
     */
    public final static int PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    public final static int PERMISSIONS_REQUEST_READ_CONTACT = 2;
    public final static int PERMISSIONS_REQUEST_WRITE_CONTACT = 3;
    public final static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 6;
    public final static int PERMISSIONS_REQUEST_RECORD_AUDIO = 7;
    public final static int PERMISSIONS_REQUEST_CAMERA = 8;

    /**
     * The dialog this instance currently shows, either the rationale or the app-settings one; it
     * is replaced each time a dialog is built.
     */
    DialogYesNo dialog = null;

    Activity activity;
    PermissionCallBacks permissionCallBacks;
    private int permissionType;


    /**
     * Maps the code to its permission, e.g. 7 gives RECORD_AUDIO and 2 gives READ_CONTACTS.
     */
    public PermissionClass(Activity activity, int permissionType, PermissionCallBacks permissionCallBacks) {
        this.activity = activity;
        this.permissionType = permissionType;
        this.permissionCallBacks = permissionCallBacks;


        switch (permissionType) {
            case PERMISSIONS_REQUEST_READ_CONTACT:
                permission = Manifest.permission.READ_CONTACTS;
                break;
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                permission = Manifest.permission.READ_PHONE_STATE;
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                permission = Manifest.permission.CAMERA;
                break;
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                permission = Manifest.permission.WRITE_CONTACTS;
                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                permission = Manifest.permission.RECORD_AUDIO;
                break;
            default:
                break;
        }
    }

    /**
     * When the permission is already granted, onPermissionAllowed fires synchronously with no
     * prompt; otherwise the outcome arrives later, either from a dialog's deny button or through
     * onRequestPermissionsResult.
     */
    public void checkPermission() {

        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else {
            if (permissionCallBacks != null) {
                permissionCallBacks.onPermissionAllowed();
            }
        }
    }

    /**
     * Android returns false from shouldShowRequestPermissionRationale both before the first
     * request and after the user picks "don't ask again", so the saved flag tells these apart.
     * Rationale true leads to the rationale dialog. Rationale false with no flag leads to the
     * system prompt. Rationale false with the flag set means the system will not prompt again, so
     * the only option left is the app-settings dialog.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            try {
                // A read-contacts request from MainActivity while its isLocationAskedFirstTime
                // flag is set skips the rationale dialog and goes straight to the system prompt;
                // any exception in this check falls through to the dialog.
                if (activity instanceof MainActivity) {
                    if (permissionType == PERMISSIONS_REQUEST_READ_CONTACT && ((MainActivity) activity).isLocationAskedFirstTime) {
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, permissionType);
                        return;
                    }
                }

            } catch (Exception ex) {
            }
            showPermissionReason();

        } else {

            if (isPermissionAsked()) {
                showAppSettingsDialog();
            } else {
                // The flag is saved before prompting. A later call that again sees rationale false
                // is then treated as a permanent denial.
                savePermissionAsked(true);
                ActivityCompat.requestPermissions(activity, new String[]{permission}, permissionType);
            }

        }
    }


    /**
     * Allow re-issues the system prompt with the same request code; Deny reports onPermissionDeny
     * at once. Any dialog already showing is dismissed first, so only one is on screen.
     */
    private void showPermissionReason() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        String title = null, msg = null;

        // Both contacts codes share one title and message.
        switch (permissionType) {
            case PERMISSIONS_REQUEST_READ_CONTACT:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission);
                break;
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission);
                break;
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                title = activity.getString(R.string.title_allow_read_phone_permission);
                msg = activity.getString(R.string.msg_allow_read_phone_permission);
                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                title = activity.getString(R.string.title_allow_record_audio_permission);
                msg = activity.getString(R.string.msg_allow_record_audio_permission);
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                title = activity.getString(R.string.title_allow_read_write_external_storage_permission);
                msg = activity.getString(R.string.msg_allow_write_external_storage_permission);
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                title = activity.getString(R.string.title_allow_camera_permission);
                msg = activity.getString(R.string.msg_allow_camera_permission);
                break;
        }


        dialog = new DialogYesNo(activity, title, msg, activity.getString(R.string.allow), activity.getString(R.string.deny));
        dialog.setYesClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the system prompt appears, so the two are never on
                // screen together.
                dialog.dismiss();
                ActivityCompat.requestPermissions(activity, new String[]{permission}, permissionType);
            }
        });
        dialog.setNoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (permissionCallBacks != null) {
                    permissionCallBacks.onPermissionDeny();
                }
            }
        });
        dialog.show();
    }

    /**
     * Public, so it can also be shown outside requestPermission. The message is the rationale text
     * plus a blank line and a settings hint. A grant made on the settings screen fires no callback
     * here; only a later checkPermission notices it.
     */
    public void showAppSettingsDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        String title = null, msg = null;

        switch (permissionType) {

            case PERMISSIONS_REQUEST_READ_CONTACT:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_contact);
                break;
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_contact);
                break;

            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                title = activity.getString(R.string.title_allow_read_phone_permission);
                msg = activity.getString(R.string.msg_allow_read_phone_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_read_phone);
                break;

            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                title = activity.getString(R.string.title_allow_record_audio_permission);
                msg = activity.getString(R.string.msg_allow_record_audio_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_record_audio);
                break;


            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                title = activity.getString(R.string.title_allow_read_write_external_storage_permission);
                msg = activity.getString(R.string.msg_allow_write_external_storage_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_write_external_storage);
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                title = activity.getString(R.string.title_allow_camera_permission);
                msg = activity.getString(R.string.msg_allow_camera_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_camera);
                break;
        }

        // The negative label is a literal, while every other text comes from resources.
        dialog = new DialogYesNo(activity, title, msg, activity.getString(R.string.app_settings), "not now");
        dialog.setYesClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the system app-details screen for this package, addressed by a "package:"
                // URI built from the running package name.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // NEW_TASK starts settings in its own task; NO_HISTORY and EXCLUDE_FROM_RECENTS
                // keep that screen out of the back stack and the recents list once the user leaves
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(intent);

                // No callback fires on this path, unlike the negative button.
                dialog.dismiss();
            }
        });
        dialog.setNoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (permissionCallBacks != null) {
                    permissionCallBacks.onPermissionDeny();
                }
            }
        });
        dialog.show();
    }

    /**
     * Preference file and keys for the "asked before" flags. READ_CONTACT and WRITE_CONTACT share
     * one key, so asking for either marks both as asked.
     */
    private final static String PERMISSION_PREFERENCES = "permission_preferences";
    private final static String PREFERENCES_PERMISSION_PHONE_CONTACT = "permission_phone_contact";
    private final static String PREFERENCES_PERMISSION_PHONE_STATUS = "permission_phone_status";
    private final static String PREFERENCES_PERMISSION_RECORD_AUDIO = "permission_phone_write_record_audio";
    private final static String PREFERENCES_PERMISSION_CAMERA = "permission_phone_camera";
    private final static String PREFERENCES_PERMISSION_WRITE_EXTERNAL_STORAGE = "permission_phone_write_external_storage";

    /**
     * Stores the flag under the key for the current code. commit writes synchronously, so the flag
     * is on disk before the system prompt is shown.
     */
    private void savePermissionAsked(boolean permissionAsked) {
        SharedPreferences pref = activity.getSharedPreferences(PERMISSION_PREFERENCES, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        switch (permissionType) {
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                editor.putBoolean(PREFERENCES_PERMISSION_RECORD_AUDIO, permissionAsked);
                break;
            case PERMISSIONS_REQUEST_READ_CONTACT:
                editor.putBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, permissionAsked);
                break;
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                editor.putBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, permissionAsked);
                break;
           case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                editor.putBoolean(PREFERENCES_PERMISSION_PHONE_STATUS, permissionAsked);
                break;
           case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                editor.putBoolean(PREFERENCES_PERMISSION_WRITE_EXTERNAL_STORAGE, permissionAsked);
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                editor.putBoolean(PREFERENCES_PERMISSION_CAMERA, permissionAsked);
                break;
        }

        editor.commit();
    }


    /**
     * The flag defaults to false when it was never written, so the first request for a permission
     * always goes to the system prompt.
     */
    private boolean isPermissionAsked() {
        SharedPreferences prefs = activity.getSharedPreferences(PERMISSION_PREFERENCES, Activity.MODE_PRIVATE);
        boolean isPermissionAsked = false;

        switch (permissionType) {
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                isPermissionAsked = prefs.getBoolean(PREFERENCES_PERMISSION_RECORD_AUDIO, false);
                break;
            case PERMISSIONS_REQUEST_READ_CONTACT:
                isPermissionAsked = prefs.getBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, false);
                break;
            case PERMISSIONS_REQUEST_WRITE_CONTACT:
                isPermissionAsked = prefs.getBoolean(PREFERENCES_PERMISSION_PHONE_CONTACT, false);
                break;
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                isPermissionAsked = prefs.getBoolean(PREFERENCES_PERMISSION_PHONE_STATUS, false);
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                isPermissionAsked = prefs.getBoolean(PREFERENCES_PERMISSION_WRITE_EXTERNAL_STORAGE, false);
                break;

            case PERMISSIONS_REQUEST_CAMERA:
                isPermissionAsked = prefs.getBoolean(PREFERENCES_PERMISSION_CAMERA, false);
                break;
        }

        return isPermissionAsked;
    }

    /**
     * The host calls this from its own permission-result callback. requestCode and permissions are
     * not read, and only grantResults[0] decides, so only results for this instance's request code
     * should be forwarded. An empty grantResults, as when the request is interrupted, counts as a
     * deny.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (permissionCallBacks != null) {
                permissionCallBacks.onPermissionAllowed();
            }
        } else {
            if (permissionCallBacks != null) {
                permissionCallBacks.onPermissionDeny();
            }
        }
    }


    /**
     * Does nothing when no dialog was created or none is showing.
     */
    public void closDialogIfOpen() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * Each flow ends with at most one of these calls; the app-settings positive button ends with
     * neither.
     */
    public interface PermissionCallBacks {
        public void onPermissionAllowed();

        public void onPermissionDeny();
    }
}
