package org.pjsip.pjsua2;

/**
 * Stand-in for the SIP stack's native signal tunnel, which no registry serves: tearing the tunnel
 * down only counts the teardowns, so that a run or a test can see that it happened.
 */
public class SettingsTunnel {
    public static volatile int destroyedCount;

    public static void destroySignalTunnel() {
        destroyedCount++;
    }
}
