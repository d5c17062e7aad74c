/*
 * Forwards every MainActivity default whose key is also set as a system property to AppRun as a
 * flat key, value, key, value array. It then waits for the screen to reach one of the listed
 * status words, prints that status and closes the run.
 */
package com.app.rktpdialer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Not a test: the README's run command. Starts the stub servers and MainActivity with the settings
 * given as -Dkey=value and prints what the screen shows once provisioning and the balance are done.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        List<String> settings = new ArrayList<>();
        // Only keys present in MainActivity.DEFAULTS are looked up, so any other -D property is
        // ignored.
        for (String key : MainActivity.DEFAULTS.keySet()) {
            if (System.getProperty(key) != null) {
                settings.add(key);
                settings.add(System.getProperty(key));
            }
        }
        AppRun app = new AppRun(settings.toArray(new String[0]));
        String status = app.waitFor("Balance", "refused", "No provisioning", "Permission");
        System.out.println("\n=== MainActivity shows ===\n" + status + "\n==========================\n");
        app.close();
    }
}
