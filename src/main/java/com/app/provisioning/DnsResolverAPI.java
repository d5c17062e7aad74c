/*
 * Resolves the provisioning and new domains through an HTTP JSON lookup service and feeds the
 * addresses into the shared source chain kept by Transport_Type. Each send method asks
 * Transport_Type.sendToNext for an untried address of its own source. That source's lookup runs
 * only the first time the source is asked in a run. When no address is left, the method calls the
 * next step: the API-resolved provisioning domain, then the new domain, then StartProv's saved
 * resolutions.
 */
package com.app.provisioning;

import com.app.provisioning.ConfigurationConstants.ExceptionType;
import com.app.rktpdialer.MainActivity;
import com.app.rktpdialer.StartProv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves names through a DNS-over-HTTPS JSON API (GET ?name=&type=A, the addresses in
 * Answer[].data), whose address is the DNS_API setting.
 */
public class DnsResolverAPI {
    /** The provisioning domain through the API; when it has no address left, the new domain. */
    public static void sendFromApi(byte[] info, String failedIp) {
        // The lookup lambda runs only while sources has no entry for GOOGLE_DNS_EX. A lookup that
        // threw is cached as an empty list, so later calls in the run fall straight through to the
        // new domain.
        if (!Transport_Type.sendToNext(info, ExceptionType.GOOGLE_DNS_EX, () -> resolve(MainActivity.setting(MainActivity.PROV_DOMAIN)))) {
            sendFromNewDomain(info, failedIp);
        }
    }

    /** The new domain through the API; when it has no address left, the saved resolutions. */
    public static void sendFromNewDomain(byte[] info, String failedIp) {
        if (!Transport_Type.sendToNext(info, ExceptionType.NEW_DOMAIN_EX, () -> resolve(MainActivity.setting(MainActivity.NEW_DOMAIN)))) {
            StartProv.sendFromSavedDns(info, failedIp);
        }
    }

    /**
     * Throws on a connection, HTTP or JSON failure; sendToNext catches the exception and treats
     * the source as having no addresses.
     */
    static List<String> resolve(String name) throws Exception {
        URL url = new URL(MainActivity.setting(MainActivity.DNS_API) + "?name=" + URLEncoder.encode(name, "UTF-8") + "&type=A");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            JSONArray answers = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONArray("Answer");
            List<String> hosts = new ArrayList<>();
            // A reply with no Answer array gives an empty list rather than an error.
            for (int i = 0; answers != null && i < answers.length(); i++) {
                hosts.add(answers.getJSONObject(i).getString("data"));
            }
            // Each host gets the resolved-name port appended and is added to the saved resolutions
            // before the list is returned.
            return Transport_Type.resolved(hosts);
        } finally {
            connection.disconnect();
        }
    }
}
