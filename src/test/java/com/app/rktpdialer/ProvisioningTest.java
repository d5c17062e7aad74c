/*
 * End-to-end tests of the provisioning chain and the balance request, read from MainActivity's
 * status text. Each run uses the stub servers and settings that steer the chain to the source
 * under test. DEAD points at port 1 on the local machine, where the stubs do not listen, so a
 * source set to it fails and the next source gets its turn. run closes the previous app first, so
 * one test can chain two runs that share saved preferences.
 */
package com.app.rktpdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.provisioning.IncomingInformation;
import com.app.provisioning.Send_Http;
import com.app.provisioning.Transport_Type;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

import stubs.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private static final String DEAD = "127.0.0.1:1";
    private AppRun app;

    /**
     * Closing the previous run first lets a test start a second run that sees the preferences the
     * first run saved.
     */
    private String run(String expected, String... settings) throws Exception {
        if (app != null) {
            app.close();
        }
        app = new AppRun(settings);
        return app.waitFor(expected);
    }

    @After
    public void close() throws Exception {
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void provisioningShowsWhatTheServerAnswersForTheOperator() throws Exception {
        String status = run("Provisioned");
        assertTrue(status, status.contains("Provisioned: operator=RktpTel;balance=direct;server=127.0.0.1:18080"));
        // The accepted reply's server entry is saved under LAST_SERVER.
        assertEquals("127.0.0.1:18080", MainActivity.setting(MainActivity.LAST_SERVER));
    }

    @Test
    public void unknownOperatorShowsTheRefusal() throws Exception {
        String status = run("refused", MainActivity.OPERATOR, "999");
        assertTrue(status, status.contains("Provisioning refused: unknown operator 999"));
        // A refusal leaves ignoreMoreReq false, so later failure messages would still show.
        assertFalse(IncomingInformation.ignoreMoreReq);
    }

    @Test
    public void base64ModeEncodesRequestsAndDecodesReplies() throws Exception {
        int before = ProvisioningServer.base64Requests;
        String status = run("Balance", MainActivity.ENCODING, "1");
        assertTrue(status, status.contains("operator=RktpTel") && status.contains("Balance: 12.50"));
        // base64Requests is counted on the stub side; comparing it with the count taken before the
        // run checks that this run's requests were sent as Base64.
        assertTrue(ProvisioningServer.base64Requests > before);
    }

    @Test
    public void deadHardCodedServerHandsOnToTheDnsApiThenToTheServerThatAnsweredLastTime() throws Exception {
        // With the hard-coded server dead and the provisioning domain set to a test name, the
        // chain reaches a resolver source, whose resolved address ends up in SAVED_DNS.
        String status = run("Provisioned", MainActivity.HARD_CODED, DEAD, MainActivity.PROV_DOMAIN, "prov.rktp.test");
        assertTrue(status, status.contains("Provisioned: operator=RktpTel"));
        assertEquals("127.0.0.1:18080", MainActivity.setting(MainActivity.SAVED_DNS));
        // The hard-coded setting from the first run is still dead. Port 1 kills every resolved
        // address, and the saved resolutions, free list and proxies are emptied or dead, so only
        // the server the first run saved as LAST_SERVER can answer.
        status = run("Provisioned", MainActivity.RESOLVED_PORT, "1", MainActivity.SAVED_DNS, "",
                MainActivity.FREE_LIST, "127.0.0.1:2", MainActivity.PROXY_LIST, "127.0.0.1:3");
        assertTrue(status, status.contains("Provisioned: operator=RktpTel"));
    }

    @Test
    public void everySourceDeadSaysNoServerAnswered() throws Exception {
        // Every source points at a dead port, so the chain ends at the proxies, whose failures
        // post code 14.
        String status = run("No provisioning", MainActivity.HARD_CODED, DEAD, MainActivity.RESOLVED_PORT, "1",
                MainActivity.FREE_LIST, "127.0.0.1:2", MainActivity.PROXY_LIST, "127.0.0.1:3");
        // Exact match: no balance text may follow, since nothing was provisioned.
        assertEquals("No provisioning server answered", status);
    }

    @Test
    public void freeListTurnsFreeModeOn() throws Exception {
        // With the hard-coded and resolved addresses dead, the free list answers with its default
        // setting and turns free mode on.
        String status = run("Provisioned", MainActivity.HARD_CODED, DEAD, MainActivity.RESOLVED_PORT, "1");
        assertTrue(status, status.contains("Provisioned: operator=RktpTel"));
        assertTrue(MainActivity.isFree);
    }

    @Test
    public void balanceShowsWhatTheServerComputedDirectThroughTheProxyAndTheSipServer() throws Exception {
        // Each operator must end with the same balance for account 5552, whichever balance route
        // its provisioning reply picks.
        for (String operator : new String[]{"100", "200", "300"}) {
            String status = run("Balance", MainActivity.OPERATOR, operator, MainActivity.ACCOUNT, "5552");
            assertTrue(operator + ": " + status, status.endsWith("\nBalance: 9.25"));
        }
    }

    @Test
    public void unknownAccountShowsTheRefusal() throws Exception {
        String status = run("Balance", MainActivity.ACCOUNT, "9999");
        assertTrue(status, status.endsWith("\nBalance refused: unknown account 9999"));
    }

    @Test
    public void refusedSocketMarksTheNetworkOff() throws Exception {
        // Connections to the stub's port are refused, so every send there fails with a permission
        // error; checkPermission is overridden empty so nothing else is blocked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkConnect(String host, int port) {
                if (port == 18080) {
                    throw new SecurityException("socket failed: EACCES (Permission denied)");
                }
            }
        });
        try {
            String status = run("Permission");
            assertEquals("Permission Denied. Please check your permission settings", status);
            assertTrue(Transport_Type.networkOff);
        } finally {
            // Removed in finally so that later tests can connect again.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void hexDumpPrintsTwentyBytesALine() {
        byte[] bytes = new byte[21];
        // 21 bytes: twenty zeros fill the first line and the 0xff byte starts a second one. Each
        // line opens with a newline, and each byte is followed by a space.
        bytes[20] = -1;
        assertEquals("\n" + "00 ".repeat(20) + "\nff ", Send_Http.printHexDump(bytes, 21));
        // A length past the array's end makes printHexDump return its failure text instead of
        // throwing.
        assertEquals("failed to print hexdump", Send_Http.printHexDump(bytes, 22));
    }
}
