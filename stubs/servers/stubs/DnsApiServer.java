package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a DNS-over-HTTPS JSON API, on this machine: GET /resolve?name=&type=A answers
 * {"Status":0,"Answer":[{"name":..,"type":1,"data":address}]} from a data file of names
 * (stubs/data/dns.txt); a name it does not hold gets no Answer.
 */
public class DnsApiServer {
    public DnsApiServer(Path data, int port) throws IOException {
        Map<String, List<String>> names = new HashMap<>();
        for (String line : Files.readAllLines(data)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && !fields[0].startsWith("#")) {
                names.computeIfAbsent(fields[0], name -> new ArrayList<>()).add(fields[1]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/resolve", exchange -> {
            String name = "";
            for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
                if (parameter.startsWith("name=")) {
                    name = URLDecoder.decode(parameter.substring(5), StandardCharsets.UTF_8);
                }
            }
            List<String> answers = new ArrayList<>();
            for (String address : names.getOrDefault(name, new ArrayList<>())) {
                answers.add("{\"name\":\"" + name + "\",\"type\":1,\"data\":\"" + address + "\"}");
            }
            // Public DNS-over-HTTPS JSON APIs answer a missing name with Status 3 and give each
            // answer a TTL. This stub always sends Status 0, omits TTL and ignores the type
            // parameter.
            byte[] json = ("{\"Status\":0" + (answers.isEmpty() ? "" : ",\"Answer\":[" + String.join(",", answers) + "]") + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/dns-json");
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.start();
    }
}
