/*
 * Drives the provisioning request through a chain of address sources, one address per send. It
 * shares the sources cache and the tried set with DnsResolverAPI and StartProv. Each step calls
 * sendToNext, which looks its source up once per run. It then sends to the first untried address
 * on a new Send_Http thread and returns true, or returns false so the step calls the next source.
 * StartProv.start clears both collections, so a run must begin there. This class also starts the
 * balance request once MainActivity has an accepted reply.
 */
package com.app.provisioning;

import android.os.Message;
import android.text.TextUtils;

import com.app.provisioning.ConfigurationConstants.ExceptionType;
import com.app.provisioning.ConfigurationConstants.RequestType;
import com.app.rktpdialer.MainActivity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import opt.log.OmLogger;

/**
 * Sends the provisioning request source by source. Each source sends to its next address, and
 * when it has none left hands on to the next source: hard-coded servers (and once the server that
 * answered last time), the system resolver, the DNS API, the new domain, the saved resolutions,
 * the free list, then the proxies.
 */
public class Transport_Type {
    public static volatile boolean showInit;
    /**
     * Holds the text of the last accepted provisioning reply.
     */
    public static volatile Object provInfo;
    /**
     * Set to 1 by sendBalanceRequest before it starts its thread; AppRun.close waits for it to
     * leave 1.
     */
    public static volatile int balanceThreadRunning;
    /**
     * Set to 1 when a balance request is asked for while one is already running, instead of
     * starting a second thread.
     */
    public static volatile int balanceSlotRestart;
    public static volatile boolean networkOff;
    /**
     * MainActivity shows this text when the handler gets code 0.
     */
    public static volatile String networReasonSet;
    /** Set while the server that answered last time has not been tried in this run. */
    public static volatile boolean updateDetails;

    /** The addresses of each source, looked up once a run, and every address tried in the run. */
    public static final Map<ExceptionType, List<String>> sources = new ConcurrentHashMap<>();
    /**
     * Shared by all sources, so an address that two sources list is sent to at most once per run.
     */
    public static final Set<String> tried = ConcurrentHashMap.newKeySet();

    public void sendProvisioningRequest(byte[] info) {
        if (!sendToNext(info, ExceptionType.HARD_CODED_EX, () -> MainActivity.settingList(MainActivity.HARD_CODED))) {
            sendDnsRequest(info);
        }
    }

    /**
     * Tries the server saved from the last accepted reply. If that address was already tried in
     * this run, it falls back to the hard-coded chain. Clearing updateDetails first limits this to
     * once per run.
     */
    public void sendProvisioningRequestFromDetailsElse(byte[] info) {
        updateDetails = false;
        String lastServer = MainActivity.sharedpreferences.getString(MainActivity.LAST_SERVER, "");
        if (tried.add(lastServer)) {
            send(info, lastServer, ExceptionType.HARD_CODED_EX);
        } else {
            sendProvisioningRequest(info);
        }
    }

    public void sendDnsRequest(byte[] info) {
        // Addresses from the system resolver get the resolved-name port and are saved, like the
        // API ones.
        if (!sendToNext(info, ExceptionType.DNS_EX, () -> {
            List<String> hosts = new ArrayList<>();
            for (InetAddress address : InetAddress.getAllByName(MainActivity.setting(MainActivity.PROV_DOMAIN))) {
                hosts.add(address.getHostAddress());
            }
            return resolved(hosts);
        })) {
            DnsResolverAPI.sendFromApi(info, null);
        }
    }

    /** Sends to every proxy at once; each one that fails tells the handler code 14. */
    public static void sendProxyRequest(byte[] info) {
        List<String> proxies = MainActivity.settingList(MainActivity.PROXY_LIST);
        // An empty proxy list posts code 14 at once, since no proxy send would post it.
        if (proxies.isEmpty()) {
            Message.obtain(MainActivity.handler_, 14).sendToTarget();
        }
        for (String proxy : proxies) {
            send(info, proxy, ExceptionType.PROV_PROXY_EX);
        }
    }

    /**
     * Sends to the first address of the source that this run has not tried; false when there is
     * none left.
     */
    public static boolean sendToNext(byte[] info, ExceptionType source, Callable<List<String>> lookup) {
        // computeIfAbsent runs the lookup at most once per source per run. A lookup that threw is
        // cached as empty, so that source is skipped until StartProv.start clears the map.
        List<String> addresses = sources.computeIfAbsent(source, s -> {
            try {
                return lookup.call();
            } catch (Exception e) {
                OmLogger.logger.error("[" + s + "] lookup failed: " + e);
                return Collections.emptyList();
            }
        });
        for (String address : addresses) {
            // Example: with a hard-coded list [a, b] where a was sent to, the next call sends to b
            // and returns true, and a third call returns false.
            if (tried.add(address)) {
                send(info, address, source);
                return true;
            }
        }
        OmLogger.logger.info("[" + source + "] no address left, handing on");
        return false;
    }

    /** Resolved hosts on the resolved-name port, also kept in the saved resolutions. */
    static List<String> resolved(List<String> hosts) {
        List<String> addresses = new ArrayList<>();
        for (String host : hosts) {
            // Host h with resolved port p becomes "h:p".
            addresses.add(host + ":" + MainActivity.setting(MainActivity.RESOLVED_PORT));
        }
        // The LinkedHashSet keeps earlier saved entries first and drops duplicates, so repeated
        // resolutions don't grow the list.
        Set<String> saved = new LinkedHashSet<>(MainActivity.settingList(MainActivity.SAVED_DNS));
        saved.addAll(addresses);
        MainActivity.sharedpreferences.edit().putString(MainActivity.SAVED_DNS, TextUtils.join(",", saved)).commit();
        return addresses;
    }

    static void send(byte[] info, String address, ExceptionType source) {
        OmLogger.logger.info("[" + source + "] sending to " + address);
        Send_Http sender = sender(info, address, RequestType.PROV, source);
        sender.createRandomProv();
        // Each send gets its own thread, so sendProxyRequest's loop starts one exchange per proxy
        // at the same time.
        new Thread(sender).start();
    }

    /** Starts the balance request at the server that answered; while one runs, restarts its passes. */
    public static void sendBalanceRequest() {
        // While a balance thread runs, a new request only flags a restart for that thread to act
        // on.
        if (balanceThreadRunning == 1) {
            balanceSlotRestart = 1;
            return;
        }
        balanceThreadRunning = 1;
        IncomingInformation.stopBalanceRequest = false;
        byte[] packet = Information.packet(Information.BALANCE,
                MainActivity.setting(MainActivity.OPERATOR) + ":" + MainActivity.setting(MainActivity.ACCOUNT));
        // Encrypts in place; the returned length, header plus payload, is the part copied and
        // sent.
        int length = ContinuousEncryption.encrypt(packet, PacketStructure.twoByteToInt(packet, 2));
        // Goes to the server saved from the last accepted provisioning reply, on its own thread.
        new Thread(sender(Arrays.copyOf(packet, length), MainActivity.sharedpreferences.getString(MainActivity.LAST_SERVER, ""),
                RequestType.BALANCE, ExceptionType.NONE)).start();
    }

    private static Send_Http sender(byte[] info, String address, RequestType request, ExceptionType source) {
        // Splits at the last colon, so "h:8080" gives host h and port 8080. The encoding setting
        // is read again for every sender.
        int colon = address.lastIndexOf(':');
        Send_Http sender = new Send_Http(info, address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)), request, source);
        sender.setEncodingVal(Integer.parseInt(MainActivity.setting(MainActivity.ENCODING)));
        return sender;
    }
}
