/*
 * Periodic timer task that tears down the signal tunnel. It acts only while the VPN check passes,
 * MainActivity is free and further requests are being ignored. The teardown runs on a new thread,
 * so the timer's call returns without waiting.
 */
package com.app.rktpdialer;

import android.content.Context;
import android.util.Log;

import com.app.provisioning.IncomingInformation;

import opt.log.OmLogger;
import opt.timer.TimerInterface;

import org.pjsip.pjsua2.SettingsTunnel;

public class Recurrence extends TimerInterface {

    Context con;
    /**
     * interval and lastTimeStamp are inherited from TimerInterface; the interval is set to 2000
     * and the timestamp starts at creation time.
     */
    Recurrence(Context con) {
        this.con = con;
        interval = 2000;
        lastTimeStamp = System.currentTimeMillis();
    }

    @Override
    public void execute() {

        try {
            // The conditions are read from static flags on MainActivity and IncomingInformation.
            // Each call that meets them starts another thread. Exceptions from the teardown are
            // logged, while any others thrown here are swallowed.
            if (MainActivity.checkVpnConnectivity(con)) {
                if (MainActivity.isFree && IncomingInformation.ignoreMoreReq) {
                    Thread destroyThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                SettingsTunnel.destroySignalTunnel();
                            } catch (Exception e) {
                                OmLogger.logger.info(Log.getStackTraceString(e));
                            }
                        }
                    };

                    OmLogger.logger.info("[NETWORK] : About to destroy signal tunnel");
                    destroyThread.start();
                }
            }
        } catch (Exception e) {

        }
    }
}
