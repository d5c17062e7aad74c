package stubs;

import com.app.provisioning.Information;
import com.app.provisioning.PacketStructure;
import com.app.provisioning.Send_Http;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the operator's provisioning server, balance server and balance proxy, on this
 * machine. It reads both HTTP forms of the client's request, Base64 or not, decrypts the packet
 * and answers from a data file of operators and accounts (stubs/data/provisioning.txt). For an
 * operator whose balance goes through a proxy, it wraps the balance reply as the proxy does.
 */
public class ProvisioningServer {
    public static volatile int base64Requests;
    private final Map<String, String[]> operators = new HashMap<>(), accounts = new HashMap<>();

    public ProvisioningServer(Path data, int port) throws IOException {
        for (String line : Files.readAllLines(data)) {
            String[] fields = line.trim().split("\\s+");
            if (fields[0].equals("operator")) {
                operators.put(fields[1], fields);
            } else if (fields[0].equals("account")) {
                accounts.put(fields[1], fields);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/clientCGI", this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int start = new String(body, StandardCharsets.ISO_8859_1).indexOf(Send_Http.HTTP_REQUEST_START_DELIMITER)
                + Send_Http.HTTP_REQUEST_START_DELIMITER.length();
        byte[] packet = Arrays.copyOfRange(body, start, body.length);
        // The plain balance path marks Base64 mode but sends the packet as it is: a packet whose
        // length field fits is taken as it is.
        boolean base64 = "base64".equals(exchange.getRequestHeaders().getFirst("X-Encoding"))
                && !(packet.length > 4 && PacketStructure.twoByteToInt(packet, 2) + 4 == packet.length);
        if (base64) {
            packet = Base64.getDecoder().decode(packet);
            base64Requests++;
        }
        int key = packet[4] & 0xff;
        for (int i = 5; i < packet.length; i++) {
            int cipher = packet[i] & 0xff;
            packet[i] = (byte) (cipher ^ key);
            key = (key * 31 + cipher + 1) & 0xff;
        }
        String data = new String(packet, 5, packet.length - 5, StandardCharsets.UTF_8);
        byte[] reply = packet[0] == Information.PROV ? provision(data, exchange.getLocalAddress()) : balance(data);
        if (base64) {
            reply = Base64.getEncoder().encode(reply);
        }
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private byte[] provision(String code, InetSocketAddress local) {
        String[] operator = operators.get(code);
        if (operator == null) {
            return reply(Information.PROV, 1, "unknown operator " + code);
        }
        return reply(Information.PROV, 0, "operator=" + operator[2] + ";balance=" + operator[3]
                + ";server=" + local.getAddress().getHostAddress() + ":" + local.getPort());
    }

    /** data is operator:account. */
    private byte[] balance(String data) {
        String[] parts = data.split(":", 2);
        String[] account = accounts.get(parts[1]);
        byte[] reply = account == null ? reply(Information.BALANCE, 1, "unknown account " + parts[1])
                : reply(Information.BALANCE, 0, new BigDecimal(account[2]).subtract(new BigDecimal(account[3])).toPlainString());
        String[] operator = operators.get(parts[0]);
        if (operator != null && operator[3].equals("proxy")) {
            byte[] wrapped = new byte[4 + reply.length];
            wrapped[0] = 'P';
            wrapped[1] = 1;
            wrapped[2] = (byte) (reply.length >> 8);
            wrapped[3] = (byte) reply.length;
            System.arraycopy(reply, 0, wrapped, 4, reply.length);
            return wrapped;
        }
        return reply;
    }

    /** A reply has the request's layout, the status byte in the slot where the request has its key. */
    private static byte[] reply(int type, int status, String text) {
        byte[] packet = Information.packet(type, text);
        packet[4] = (byte) status;
        return packet;
    }
}
