/*
 * Hosts the client: it opens the private settings, owns the main-thread handler that the network
 * threads post results to, and starts the provisioning run. Other classes read settings through
 * setting and settingList, which fall back to DEFAULTS for keys that were never stored. The
 * handler rebuilds the status text from a provisioning part and a balance part, and an accepted
 * reply triggers the balance request. onCreate must run before anything else, because every other
 * class uses the static preferences and handler it sets.
 */
package com.app.rktpdialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.app.provisioning.IncomingInformation;
import com.app.provisioning.Transport_Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import opt.timer.TimerRunner;

/** The start: provisions, then shows the result and the balance; its button opens the RTP settings. */
public class MainActivity extends AppCompatActivity implements PermissionClass.PermissionCallBacks {
    /**
     * The what codes that IncomingInformation posts; show also handles 0 and 14, which other
     * classes post.
     */
    public static final int PROVISIONED = 1, PROV_REFUSED = 2, BALANCE = 3, BALANCE_REFUSED = 4;

    public static final String sigAttempt = "sig_attempt";
    /**
     * Preference keys; list settings are read through settingList.
     */
    public static final String HARD_CODED = "hard_coded_servers", PROV_DOMAIN = "prov_domain", DNS_API = "dns_api",
            NEW_DOMAIN = "new_domain", FREE_LIST = "free_list", PROXY_LIST = "proxy_list", RESOLVED_PORT = "resolved_port",
            OPERATOR = "operator_code", ACCOUNT = "account", ENCODING = "encoding_val", SAVED_DNS = "saved_dns",
            LAST_SERVER = "last_server";
    /** Lists are comma separated host:port addresses. They all point at this machine, where the stubs/ servers listen. */
    static final Map<String, String> DEFAULTS = Map.of(HARD_CODED, "127.0.0.1:18080", PROV_DOMAIN, "localhost",
            DNS_API, "http://127.0.0.1:18053/resolve", NEW_DOMAIN, "prov2.rktp.test", FREE_LIST, "127.0.0.1:18080",
            PROXY_LIST, "127.0.0.1:18080", RESOLVED_PORT, "18080", OPERATOR, "100", ACCOUNT, "5551", ENCODING, "0");

    /**
     * Set in onCreate; every static reader assumes onCreate has already run.
     */
    public static SharedPreferences sharedpreferences;
    /**
     * Bound to the main looper, so show runs on the UI thread even for messages posted from
     * network threads.
     */
    public static Handler handler_;
    /**
     * Set by StartProv.callFreeNow when the chain reaches the free list; AppRun resets it between
     * runs.
     */
    public static volatile boolean isFree;
    public boolean isLocationAskedFirstTime;

    TextView statusText;
    String provisioningText = "", balanceText = "";
    PermissionClass storagePermission;
    TimerRunner timerRunner;

    /**
     * A stored value wins even when it is empty. A key missing from both storage and DEFAULTS
     * gives the empty string.
     */
    public static String setting(String key) {
        return sharedpreferences.getString(key, DEFAULTS.getOrDefault(key, ""));
    }

    /**
     * Entries are trimmed and blanks dropped: " a:1, ,b:2" gives [a:1, b:2], and an empty setting
     * gives an empty list.
     */
    public static List<String> settingList(String key) {
        List<String> list = new ArrayList<>();
        for (String item : setting(key).split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    /**
     * True only when the active network has a VPN transport; with no active network the
     * capabilities are null and the result is false.
     */
    public static boolean checkVpnConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any setting is read and before StartProv.start, since the static
        // readers use this field.
        sharedpreferences = getSharedPreferences("rktp_settings", MODE_PRIVATE);
        setContentView(R.layout.activity_main);
        statusText = findViewById(R.id.status_text);
        // show returns true, so every message counts as handled.
        handler_ = new Handler(Looper.getMainLooper(), this::show);
        storagePermission = new PermissionClass(this, PermissionClass.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, this);
        // The settings screen opens only after storage permission is granted, through
        // onPermissionAllowed.
        findViewById(R.id.rtp_settings_button).setOnClickListener(v -> storagePermission.checkPermission());
        // The runner is a daemon thread, and onDestroy interrupts it.
        timerRunner = new TimerRunner();
        timerRunner.register(new Recurrence(this));
        timerRunner.start();
        // Comes last, after the preferences and the handler exist, because the run's threads use
        // both.
        StartProv.start();
    }

    private boolean show(Message msg) {
        switch (msg.what) {
            case 0:
                // Code 0 takes its text from Transport_Type.networReasonSet.
                provisioningText = Transport_Type.networReasonSet;
                break;
            case 14:
                // Each failing proxy posts 14, so once a reply is accepted, later failures must
                // not overwrite the result.
                if (!IncomingInformation.ignoreMoreReq) {
                    provisioningText = "No provisioning server answered";
                }
                break;
            case PROVISIONED:
                provisioningText = "Provisioned: " + msg.obj;
                // Each accepted reply starts a balance request, which posts BALANCE or
                // BALANCE_REFUSED in turn.
                Transport_Type.sendBalanceRequest();
                break;
            case PROV_REFUSED:
                provisioningText = "Provisioning refused: " + msg.obj;
                break;
            case BALANCE:
                balanceText = "\nBalance: " + msg.obj;
                break;
            case BALANCE_REFUSED:
                balanceText = "\nBalance refused: " + msg.obj;
                break;
        }
        // Both parts are redrawn on every message, so a balance result never hides the
        // provisioning text.
        statusText.setText(provisioningText + balanceText);
        return true;
    }

    @Override
    public void onPermissionAllowed() {
        startActivity(new Intent(this, RTPSettingsActivity.class));
    }

    @Override
    public void onPermissionDeny() {
        statusText.setText(provisioningText + balanceText + "\nStorage permission denied: the RTP settings need it");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        storagePermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Closes any open permission dialog, stops the timer thread by interrupt and the balance
        // passes by flag, so none of them outlives the activity.
        storagePermission.closDialogIfOpen();
        timerRunner.interrupt();
        IncomingInformation.stopBalanceRequest = true;
        super.onDestroy();
    }
}
