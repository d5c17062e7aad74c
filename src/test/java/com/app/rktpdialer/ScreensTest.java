/*
 * Drives MainActivity and RTPSettingsActivity under Robolectric to check three areas: SIP tunnel
 * teardown, which depends on free mode, a VPN and the provisioning flag; the RTP settings screen
 * loading from and saving to preferences and a config file; and permission requests with their
 * explanation and settings dialogs. Three tests create an AppRun and reach MainActivity through
 * its activity field. The RTP test builds its activity alone.
 */
package com.app.rktpdialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.provisioning.IncomingInformation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SettingsTunnel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private AppRun app;

    /**
     * Runs after every test, including failed ones; app stays null in the RTP test, hence the
     * check.
     */
    @After
    public void close() throws Exception {
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void tunnelIsTornDownOnlyWithVpnFreeModeAndProvisioningAllOn() throws Exception {
        app = new AppRun();
        app.waitFor("Provisioned");
        ConnectivityManager manager = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // destroyedCount is a static counter that is never reset, so the test compares against
        // this snapshot instead of zero.
        int before = SettingsTunnel.destroyedCount;
        // First phase: free mode on while the active network has no VPN transport yet.
        MainActivity.isFree = true;
        // The test has no signal to wait on, so each 2.3 s sleep is the time it allows for the
        // flags set before it to take effect.
        Thread.sleep(2300);
        MainActivity.isFree = false;
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), vpn);
        Thread.sleep(2300);
        IncomingInformation.ignoreMoreReq = false;
        MainActivity.isFree = true;
        Thread.sleep(2300);
        // Free mode and a VPN together, with ignoreMoreReq false, must not have caused a teardown.
        assertEquals(before, SettingsTunnel.destroyedCount);
        IncomingInformation.ignoreMoreReq = true;
        Thread.sleep(2300);
        // Only once ignoreMoreReq is also true is the counter expected to rise.
        assertTrue(SettingsTunnel.destroyedCount > before);
    }

    @Test
    public void rtpSettingsShowStoredValuesAndSaveThemOnlyWhenStorageIsMounted() throws Exception {
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences(RTPSettingsActivity.PREFS_NAME, 0);
        // Stored before the screen is created, so the screen must read it; keys never stored are
        // expected to show as 0.
        settings.edit().putString("jumbleType", "3").commit();
        RTPSettingsActivity screen = Robolectric.setupActivity(RTPSettingsActivity.class);
        LinearLayout list = (LinearLayout) screen.findViewById(R.id.rtp_settings_list);
        // Rows follow key order: row 0 is isRandomPayloadOn, row 1 payloadFrameCount, row 2
        // jumbleType and row 8 pktEncryptType, as the file assertion below confirms.
        assertEquals("isRandomPayloadOn", ((TextView) ((LinearLayout) list.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("0", value(list, 1).getText().toString());
        assertEquals("3", value(list, 2).getText().toString());
        // A blank field is expected to be saved as 0.
        value(list, 1).setText("");
        value(list, 8).setText("5");
        File file = new File(Environment.getExternalStorageDirectory(), "config_rtp.cfg");
        // With storage unmounted, a save must write neither config_rtp.cfg nor the preferences;
        // pktEncryptType is checked because it was never stored before.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.findViewById(R.id.save_button).performClick();
        assertFalse(file.exists() || settings.contains("pktEncryptType"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.findViewById(R.id.save_button).performClick();
        // Once mounted, the file holds every key as key=value with CRLF endings in row order, and
        // the preferences get the same values, including the 0 from the blank field.
        assertEquals("isRandomPayloadOn=0\r\npayloadFrameCount=0\r\njumbleType=3\r\nseqPosType=0\r\nseqIncType=0\r\n"
                + "payloadEncryptType=0\r\nrtpHeaderType=0\r\nrtpFooterType=0\r\npktEncryptType=5\r\n", Files.readString(file.toPath()));
        assertEquals("5", settings.getString("pktEncryptType", null));
        assertEquals("0", settings.getString("payloadFrameCount", null));
    }

    /**
     * Each row is a LinearLayout with the label as child 0 and the EditText as child 1.
     */
    private static EditText value(LinearLayout list, int row) {
        return (EditText) ((LinearLayout) list.getChildAt(row)).getChildAt(1);
    }

    @Test
    public void permissionDialogsSayWhyAndStorageOpensTheRtpScreen() throws Exception {
        app = new AppRun();
        MainActivity main = app.activity;
        ShadowActivity shadow = shadowOf(main);
        TextView status = (TextView) main.findViewById(R.id.status_text);
        View button = main.findViewById(R.id.rtp_settings_button);
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // No grant and no rationale flag, so the click only requests WRITE_EXTERNAL_STORAGE.
        button.performClick();
        assertArrayEquals(new String[]{storage}, shadow.getLastRequestedPermission().requestedPermissions);
        // The request is answered by hand with code 6, which the test uses as the storage request
        // code, and the denial must show on the status line.
        main.onRequestPermissionsResult(6, new String[]{storage}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(status.getText().toString().contains("Storage permission denied"));

        status.setText("");
        // With a rationale due, the click shows the explanation dialog; No closes it and reports
        // the denial again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.msg_allow_write_external_storage_permission),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_no).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(status.getText().toString().contains("Storage permission denied"));

        // Without a rationale the dialog offers the app settings, and Yes starts the system
        // details screen.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
        button.performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.app_settings), ((TextView) dialog.findViewById(R.id.dialog_yes)).getText().toString());
        dialog.findViewById(R.id.dialog_yes).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());

        shadowOf(main.getApplication()).grantPermissions(storage);
        button.performClick();
        assertEquals(RTPSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        PermissionClass camera = new PermissionClass(main, PermissionClass.PERMISSIONS_REQUEST_CAMERA, null);
        // Two calls with the rationale flag still false; only the title of the dialog they leave
        // is checked.
        camera.checkPermission();
        camera.checkPermission();
        assertEquals(main.getString(R.string.title_allow_camera_permission),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        camera.checkPermission();
        assertEquals(main.getString(R.string.msg_allow_camera_permission),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
    }

    @Test
    public void permissionModelAsksExplainsAndOpensSettingsOnMainActivity() throws Exception {
        app = new AppRun();
        MainActivity main = app.activity;
        String camera = Manifest.permission.CAMERA;
        assertFalse(PermissionModel.isPermissionEnbled(main, camera));
        // The return value tells the cases apart: 2 when no rationale is due and a request goes
        // out with REQUEST_CODE, 1 once the rationale flag is set.
        assertEquals(2, PermissionModel.enablePermission(main, camera, PermissionModel.REQUEST_CODE));
        assertEquals(PermissionModel.REQUEST_CODE, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        assertEquals(1, PermissionModel.enablePermission(main, camera, PermissionModel.REQUEST_CODE));
        shadowOf(main.getApplication()).grantPermissions(camera);
        assertTrue(PermissionModel.isPermissionEnbled(main, camera));
        // Expected to start the details screen for result with REQUEST_PERMISSION_SETTING, with a
        // package: URI for the app as its data.
        PermissionModel.openPhoneSettings(main);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PermissionModel.REQUEST_PERMISSION_SETTING, started.requestCode);
        assertEquals("package:com.app.rktpdialer", started.intent.getDataString());
    }
}
