/*
 * Turns server replies into handler messages for MainActivity and into shared flags for the rest
 * of the client. An accepted provisioning reply is split into name=value pairs. Those pairs set
 * the balance route flags, save the answering server for the next run and stop further failure
 * messages from showing. A refusal only posts its text, and balance replies are posted as they
 * come.
 */
package com.app.provisioning;

import android.os.Message;

import com.app.rktpdialer.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import opt.log.OmLogger;

/**
 * Reads the server's replies: a plain packet whose payload is a status byte (0 accepts) and then
 * a text, name=value pairs separated by ';' for provisioning, the balance for a balance request,
 * or the reason of a refusal.
 */
public class IncomingInformation {
    /**
     * Set once a provisioning reply is accepted; MainActivity then ignores code 14, and
     * StartProv.start clears it for each new run.
     */
    public static volatile boolean ignoreMoreReq;
    public static volatile boolean stopBalanceRequest;
    /**
     * Set from the balance entry of an accepted reply: proxy sets this one, sip sets balSipFlag,
     * and any other value clears both.
     */
    public static volatile boolean BalProxyFlag;
    public static volatile boolean balSipFlag;

    /** The reply's HTTP header, handed in when free mode is on. */
    public String freeHeader;

    public void processInformation(byte[] message, int length, boolean retryPath) {
        String text = text(message, length);
        OmLogger.logger.info("Provisioning reply" + (retryPath ? " (retry path): " : ": ") + text);
        // The status byte at offset 4: nonzero is a refusal, and then the flags and the saved
        // server stay as they were.
        if (message[4] != 0) {
            Message.obtain(MainActivity.handler_, MainActivity.PROV_REFUSED, text).sendToTarget();
            return;
        }
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split(";")) {
            // Limit 2 keeps any '=' inside a value. A pair without '=' maps to the empty string,
            // and a repeated name keeps its last value.
            String[] nameValue = pair.split("=", 2);
            values.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        Transport_Type.provInfo = text;
        BalProxyFlag = "proxy".equals(values.get("balance"));
        balSipFlag = "sip".equals(values.get("balance"));
        // A reply without a server entry stores null, which SharedPreferences treats as removing
        // the key, so the next run has no last server to try.
        MainActivity.sharedpreferences.edit().putString(MainActivity.LAST_SERVER, values.get("server")).commit();
        ignoreMoreReq = true;
        Message.obtain(MainActivity.handler_, MainActivity.PROVISIONED, text).sendToTarget();
    }

    public void processBalanceInformation(byte[] message, int length) {
        String text = text(message, length);
        OmLogger.logger.info("Balance reply: " + text);
        Message.obtain(MainActivity.handler_, message[4] == 0 ? MainActivity.BALANCE : MainActivity.BALANCE_REFUSED, text).sendToTarget();
    }

    private static String text(byte[] message, int length) {
        // The payload length is the smaller of the header's length and the bytes received minus 4.
        // The text skips the status byte, so a 12-byte payload gives 11 bytes of text from offset
        // 5.
        int payload = Math.min(PacketStructure.twoByteToInt(message, 2), length - 4);
        return new String(message, 5, payload - 1, StandardCharsets.UTF_8);
    }
}
