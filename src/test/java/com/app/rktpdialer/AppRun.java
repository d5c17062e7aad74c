/*
 * Test helper that gives each run a fresh MainActivity under Robolectric, talking to the stub
 * provisioning and DNS API servers. The constructor writes the run's settings into the same
 * preferences file MainActivity opens, then builds the activity, whose onCreate starts
 * provisioning at once. waitFor pumps the main looper so handler messages reach the status text,
 * and close tears the activity down before the next run.
 */
package com.app.rktpdialer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.app.provisioning.Transport_Type;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Paths;

import stubs.DnsApiServer;
import stubs.ProvisioningServer;

/** Starts the stub servers once, then MainActivity with the given settings (key, value, ...). */
public class AppRun {
    /**
     * Static, so the stub servers are started only once per JVM.
     */
    private static boolean serversStarted;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    public AppRun(String... settings) throws IOException {
        synchronized (AppRun.class) {
            if (!serversStarted) {
                new ProvisioningServer(Paths.get("stubs/data/provisioning.txt"), 18080);
                new DnsApiServer(Paths.get("stubs/data/dns.txt"), 18053);
                serversStarted = true;
            }
        }
        // Static flags survive between runs in one JVM, so they are reset by hand before each run.
        MainActivity.isFree = false;
        Transport_Type.networkOff = false;
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("rktp_settings", Context.MODE_PRIVATE).edit();
        // Settings come as key, value pairs: (OPERATOR, "999") stores 999 under operator_code.
        for (int i = 0; i < settings.length; i += 2) {
            editor.putString(settings[i], settings[i + 1]);
        }
        editor.commit();
        // setup drives create, start and resume, so provisioning starts inside this call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper until the status shows one of the texts, for 20 s at most. */
    public String waitFor(String... texts) throws InterruptedException {
        TextView status = (TextView) activity.findViewById(R.id.status_text);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Network threads only post messages; idle runs them on the main looper so show
            // updates the status.
            shadowOf(Looper.getMainLooper()).idle();
            for (String text : texts) {
                if (status.getText().toString().contains(text)) {
                    return status.getText().toString();
                }
            }
        }
        // After 20 s the current text is returned anyway, so the caller's assertion shows what was
        // on screen.
        return status.getText().toString();
    }

    /** Destroys the activity, which stops the balance passes, and waits for them to end. */
    public void close() throws InterruptedException {
        controller.pause().stop().destroy();
        // Waits at most 140 × 50 ms = 7 s for the balance thread to finish.
        for (int i = 0; i < 140 && Transport_Type.balanceThreadRunning == 1; i++) {
            Thread.sleep(50);
        }
    }
}
