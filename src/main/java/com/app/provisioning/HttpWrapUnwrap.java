/*
 * Frames a request packet as an HTTP request and takes the reply packet back out of the HTTP
 * reply. A send wraps with httpWrapClientSide, reads with receiveHttpMsg and unwraps with
 * httpUnwrapClientSide, which leaves the reply header in httpData for its caller. Text and bytes
 * are converted with ISO-8859-1, one byte per character, so header lengths in characters equal
 * lengths in bytes.
 */
package com.app.provisioning;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Wraps a request packet in HTTP and takes the reply packet out of the server's HTTP reply.
 */
public class HttpWrapUnwrap {
    private static final byte[] HEADER_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    private static final SecureRandom RANDOM = new SecureRandom();

    public boolean isBS2Packet;
    public HttpData httpData = new HttpData();

    public static class HttpData {
        /** The header of the last reply that was unwrapped. */
        public String httpHeader;
    }

    /**
     * The body is the delimiter and then the payload. With plainForm false a line of random digits
     * comes before the delimiter, so that retries do not look alike. With encoding 1 the payload is
     * Base64, and the X-Encoding header says so.
     */
    public byte[] httpWrapClientSide(byte[] payload, int length, int encoding, boolean plainForm) {
        // Masking with Long.MAX_VALUE keeps the number non-negative, so the filler line never
        // starts with a minus sign.
        String filler = plainForm ? "" : Long.toString(RANDOM.nextLong() & Long.MAX_VALUE) + "\r\n";
        // Content-Length counts everything after the blank line: the filler, the delimiter and the
        // payload. A 21-character filler line, a delimiter of d characters and 20 payload bytes
        // give 41 + d. This method only adds headers and copies the payload bytes unchanged.
        String header = Send_Http.HTTP_REQUEST_HEADER + "Connection: close\r\n"
                + (encoding == 1 ? "X-Encoding: base64\r\n" : "")
                + "Content-Length: " + (filler.length() + Send_Http.HTTP_REQUEST_START_DELIMITER.length() + length)
                + "\r\n\r\n" + filler + Send_Http.HTTP_REQUEST_START_DELIMITER;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // header.length() is also its byte count, because ISO-8859-1 writes one byte per
        // character.
        out.write(header.getBytes(StandardCharsets.ISO_8859_1), 0, header.length());
        out.write(payload, 0, length);
        return out.toByteArray();
    }

    /**
     * Reads one HTTP reply, header and body. Mode 0 reads the body that Content-Length gives;
     * mode 1 reads until the server closes the connection. Returns null when nothing came.
     */
    public byte[] receiveHttpMsg(InputStream input, int mode, int encoding) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int lastFour = 0;
        // lastFour holds the last four bytes read, packed into an int. The loop stops after
        // writing the byte that completes CR LF CR LF, or at end of stream, so out holds the whole
        // header including its blank line.
        for (int b; lastFour != 0x0d0a0d0a && (b = input.read()) >= 0; lastFour = (lastFour << 8) | b) {
            out.write(b);
        }
        // End of stream before any byte means the server closed without replying.
        if (out.size() == 0) {
            return null;
        }
        if (mode == 0) {
            // A header without Content-Length gives 0, so no body is read.
            int length = contentLength(out.toString("ISO-8859-1"));
            byte[] body = new byte[length];
            int read = 0;
            // Stops early at end of stream and keeps only the bytes that came, so a short body
            // gives a shorter array rather than an error.
            for (int n; read < length && (n = input.read(body, read, length - read)) > 0; read += n) {
            }
            out.write(body, 0, read);
        } else {
            byte[] buffer = new byte[4096];
            // Mode 1 ignores Content-Length and ends only when read returns -1, that is, when the
            // server closes the connection.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    /** Keeps the reply's header in httpData and returns its body. */
    public byte[] httpUnwrapClientSide(byte[] data) throws IOException {
        // A null reply, or one with no blank line, is rejected before any header is stored.
        int end = data == null ? -1 : indexOf(data, HEADER_END);
        if (end < 0) {
            throw new IOException("no HTTP reply");
        }
        httpData.httpHeader = new String(data, 0, end, StandardCharsets.ISO_8859_1);
        // Only a status line starting with HTTP/1.1 200 passes; the exception carries that first
        // header line.
        if (!httpData.httpHeader.startsWith("HTTP/1.1 200")) {
            throw new IOException("HTTP reply refused: " + httpData.httpHeader.split("\r\n")[0]);
        }
        // The body is everything after the blank line, whatever Content-Length said.
        return Arrays.copyOfRange(data, end + HEADER_END.length, data.length);
    }

    private static int contentLength(String header) {
        for (String line : header.split("\r\n")) {
            // The header name is matched without regard to case, and 15 is the length of
            // "content-length:". A value that is not a number throws NumberFormatException.
            if (line.toLowerCase().startsWith("content-length:")) {
                return Integer.parseInt(line.substring(15).trim());
            }
        }
        return 0;
    }

    private static int indexOf(byte[] data, byte[] part) {
        // Returns the first match, which for a reply is the end of its header.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }
}
