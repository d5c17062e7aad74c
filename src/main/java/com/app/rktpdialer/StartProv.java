/*
 * Resets the shared run state and launches the source chain off the main thread. It also holds the
 * chain's last two fallback steps, saved resolutions and the free list, before the proxies.
 */
package com.app.rktpdialer;

import com.app.provisioning.ConfigurationConstants.ExceptionType;
import com.app.provisioning.IncomingInformation;
import com.app.provisioning.Information;
import com.app.provisioning.Transport_Type;

/** Starts provisioning, and holds the two sources that come after the DNS API ones. */
public class StartProv {
    /** A new run: the request is built from the operator code and goes to the first hard-coded server. */
    public static void start() {
        // Clearing both makes every lookup run again and every address eligible again in the new
        // run.
        Transport_Type.sources.clear();
        Transport_Type.tried.clear();
        // Reopens the result, so code 14 messages show again until a reply is accepted.
        IncomingInformation.ignoreMoreReq = false;
        // Only a run that follows an earlier accepted reply will try the last-answering server
        // once.
        Transport_Type.updateDetails = MainActivity.sharedpreferences.contains(MainActivity.LAST_SERVER);
        Information.infoWithoutChange = Information.packet(Information.PROV, MainActivity.setting(MainActivity.OPERATOR));
        // Runs on its own thread because the chain may call the system resolver, and Android
        // forbids network calls on the main thread.
        new Thread(() -> new Transport_Type().sendProvisioningRequest(Information.infoWithoutChange)).start();
    }

    /** The addresses that earlier resolutions saved; when none is left, the free list. */
    public static void sendFromSavedDns(byte[] info, String failedIp) {
        if (!Transport_Type.sendToNext(info, ExceptionType.SAVED_DNS_EX, () -> MainActivity.settingList(MainActivity.SAVED_DNS))) {
            callFreeNow(info);
        }
    }

    /** Turns free mode on and sends to the free list; when none is left, the proxies. */
    public static void callFreeNow(byte[] info) {
        // Set before the free list is tried, and left on even when the chain goes on to the
        // proxies.
        MainActivity.isFree = true;
        if (!Transport_Type.sendToNext(info, ExceptionType.FREE_LIST, () -> MainActivity.settingList(MainActivity.FREE_LIST))) {
            Transport_Type.sendProxyRequest(info);
        }
    }
}
