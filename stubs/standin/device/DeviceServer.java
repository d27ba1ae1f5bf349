// Stand-in for a Wi-Fi lighting device on the LAN (no real device can be had here). It answers
// the local-mode HTTP calls of cn.gartaro.light.esdk.LocalMode on 127.0.0.1:80 and is the UDP
// peer of the EspTouch stand-in (stubs/com/espressif/iot/esptouch/EsptouchTask.java).
package standin.device;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP (port {@value #PROP_HTTP_PORT}, default 80):
 * GET /device/info, GET /device/wifi/scan, POST /device/wifi/save?s=..&p=..,
 * POST /gartaro/reconnect, GET /lmode/status, POST /lmode/state?i=..&s=.. (s 1 on, 0 off; no i: every line).
 * UDP (port {@value #PROP_ESPTOUCH_PORT}, default {@value #DEFAULT_ESPTOUCH_PORT}), one datagram
 * each way, every length one unsigned byte:
 * <pre>
 * request: 'S' 'C' 0x01  len ssid  len bssid  len password
 * answer:  'S' 'C' 0x02  6 mac  4 address
 * </pre>
 * Both listen on 127.0.0.1 only.
 */
public final class DeviceServer {
    public static final String HOST = "127.0.0.1";
    public static final String PROP_HTTP_PORT = "device.http.port";
    public static final int DEFAULT_HTTP_PORT = 80;
    /** Same property and default as the EspTouch stand-in's EsptouchTask. */
    public static final String PROP_ESPTOUCH_PORT = "esptouch.port";
    public static final int DEFAULT_ESPTOUCH_PORT = 27001;
    static final String APS_RESOURCE = "/standin/device/aps.txt";

    private final Gson gson = new Gson();
    private final List<Map<String, Object>> accessPoints;
    private HttpServer http;
    private DatagramSocket udp;
    private Thread udpThread;
    private boolean verbose;

    private volatile String chipId;
    private volatile String type = "light";
    private volatile String chip = "esp8266";
    private volatile int lines = 3;
    private volatile int bright = 1;
    private volatile int statusMask = 0;

    private volatile String savedSsid;
    private volatile String savedPassword;
    private final AtomicInteger reconnects = new AtomicInteger();
    private volatile String espTouchSsid;
    private volatile String espTouchPassword;
    private volatile String espTouchBssid;
    private final AtomicInteger espTouchRequests = new AtomicInteger();

    private DeviceServer() throws IOException {
        accessPoints = loadAccessPoints();
        // A decimal number like a chip's serial, so the portal can also read it as an int.
        chipId = String.valueOf(1 + new SecureRandom().nextInt(0xFFFFFF));
    }

    /** Starts HTTP on 127.0.0.1:80 and UDP on 127.0.0.1 at the EspTouch port. */
    public static DeviceServer start() throws IOException {
        return start(false);
    }

    private static DeviceServer start(boolean verbose) throws IOException {
        DeviceServer d = new DeviceServer();
        d.verbose = verbose;
        InetAddress host = InetAddress.getByName(HOST);
        d.udp = new DatagramSocket(new InetSocketAddress(host,
                Integer.getInteger(PROP_ESPTOUCH_PORT, DEFAULT_ESPTOUCH_PORT)));
        try {
            d.http = HttpServer.create(new InetSocketAddress(host,
                    Integer.getInteger(PROP_HTTP_PORT, DEFAULT_HTTP_PORT)), 0);
        } catch (IOException e) {
            d.udp.close();
            throw e;
        }
        d.http.createContext("/", d::handle);
        d.http.start();
        d.udpThread = new Thread(d::udpLoop, "device-esptouch");
        d.udpThread.setDaemon(true);
        d.udpThread.start();
        return d;
    }

    public void stop() {
        http.stop(0);
        udp.close();
        try {
            udpThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- settable device fields ----
    public void setChipId(String chipId) { this.chipId = chipId; }
    public void setType(String type) { this.type = type; }
    public void setChip(String chip) { this.chip = chip; }
    public void setLines(int lines) { this.lines = lines; }
    public void setBright(int bright) { this.bright = bright; }
    /** Bit i set means line i is on. */
    public void setStatusMask(int statusMask) { this.statusMask = statusMask; }
    public String chipId() { return chipId; }
    public int httpPort() { return http.getAddress().getPort(); }
    public int espTouchPort() { return udp.getLocalPort(); }

    // ---- what it received ----
    public String savedSsid() { return savedSsid; }
    public String savedPassword() { return savedPassword; }
    /** How many times POST /gartaro/reconnect was called. */
    public int reconnected() { return reconnects.get(); }
    public String espTouchSsid() { return espTouchSsid; }
    public String espTouchPassword() { return espTouchPassword; }
    /** The BSSID sent by EspTouch as "aa:bb:cc:dd:ee:ff", or "" when none was sent. */
    public String espTouchBssid() { return espTouchBssid; }
    public int espTouchRequests() { return espTouchRequests.get(); }

    /** This device's MAC, derived from its chip id: 02:00 then the id's 32 low bits. */
    public String mac() {
        StringBuilder sb = new StringBuilder();
        for (byte b : macBytes()) {
            if (sb.length() > 0) sb.append(':');
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private byte[] macBytes() {
        long id;
        try {
            id = Long.parseLong(chipId);
        } catch (NumberFormatException e) {
            id = chipId.hashCode();
        }
        return new byte[]{0x02, 0x00, (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id};
    }

    // ---- HTTP ----
    private void handle(HttpExchange e) throws IOException {
        try {
            e.getRequestBody().readAllBytes();
            String path = e.getRequestURI().getPath();
            String method = e.getRequestMethod();
            switch (path) {
                case "/device/info":
                    if (!allow(e, method, "GET")) return;
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("chip_id", chipId);
                    info.put("type", type);
                    info.put("chip", chip);
                    info.put("lines", String.valueOf(lines));
                    info.put("bright", bright);
                    send(e, 200, "application/json", gson.toJson(info));
                    return;
                case "/device/wifi/scan":
                    if (!allow(e, method, "GET")) return;
                    send(e, 200, "application/json", gson.toJson(accessPoints));
                    return;
                case "/device/wifi/save": {
                    if (!allow(e, method, "POST")) return;
                    Map<String, String> q = parseQuery(e.getRequestURI().getRawQuery());
                    if (!q.containsKey("s") || q.get("s").isEmpty()) {
                        send(e, 400, "text/plain", "missing s");
                        return;
                    }
                    savedSsid = q.get("s");
                    savedPassword = q.getOrDefault("p", "");
                    log("wifi save: ssid=\"" + savedSsid + "\" password=" + mask(savedPassword));
                    send(e, 200, "application/json", "{}");
                    return;
                }
                case "/gartaro/reconnect":
                    if (!allow(e, method, "POST")) return;
                    int n = reconnects.incrementAndGet();
                    log("reconnect #" + n + (savedSsid == null ? "" : " to \"" + savedSsid + "\""));
                    send(e, 200, "application/json", "{}");
                    return;
                case "/lmode/status":
                    if (!allow(e, method, "GET")) return;
                    send(e, 200, "text/plain", String.valueOf(statusMask));
                    return;
                case "/lmode/state": {
                    if (!allow(e, method, "POST")) return;
                    Map<String, String> q = parseQuery(e.getRequestURI().getRawQuery());
                    String s = q.get("s");
                    String i = q.get("i");
                    boolean lineOk = i == null || i.matches("\\d{1,2}") && Integer.parseInt(i) < lines;
                    if (!lineOk || !("0".equals(s) || "1".equals(s))) {
                        send(e, 400, "text/plain", "bad i or s");
                        return;
                    }
                    int bits = i == null ? (1 << lines) - 1 : 1 << Integer.parseInt(i);
                    statusMask = s.equals("1") ? statusMask | bits : statusMask & ~bits;
                    log("lines: " + Integer.toBinaryString(statusMask));
                    send(e, 200, "application/json", "{}");
                    return;
                }
                default:
                    log("unknown: " + method + " " + path);
                    send(e, 404, "text/plain", "not found");
            }
        } finally {
            e.close();
        }
    }

    private static boolean allow(HttpExchange e, String method, String wanted) throws IOException {
        if (wanted.equals(method)) return true;
        e.getResponseHeaders().set("Allow", wanted);
        send(e, 405, "text/plain", "method not allowed");
        return false;
    }

    private static void send(HttpExchange e, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        e.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream os = e.getResponseBody()) {
                os.write(b);
            }
        }
    }

    /**
     * Percent-decodes each value. LocalMode sends a space as %20 and a '+' as %2B, so a bare '+'
     * is kept as a plus rather than read as a space. The raw query is split before decoding, so
     * an encoded '&' or '=' stays inside its value.
     */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(k), decode(v));
        }
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Names are sent hex-encoded (UTF-8 bytes, lower case) under "s", as accessPointInfo decodes them. */
    private static List<Map<String, Object>> loadAccessPoints() throws IOException {
        List<Map<String, Object>> aps = new ArrayList<>();
        InputStream in = DeviceServer.class.getResourceAsStream(APS_RESOURCE);
        if (in == null) throw new IOException("resource " + APS_RESOURCE + " missing");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\t", 3);
                if (f.length != 3) throw new IOException("bad line in " + APS_RESOURCE + ": " + line);
                Map<String, Object> ap = new LinkedHashMap<>();
                ap.put("s", hex(f[2].getBytes(StandardCharsets.UTF_8)));
                ap.put("r", Integer.parseInt(f[0].trim()));
                ap.put("e", Integer.parseInt(f[1].trim()));
                aps.add(ap);
            }
        }
        return aps;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    // ---- UDP (EspTouch peer) ----
    private void udpLoop() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
                byte[] d = Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength());
                byte[][] fields = parseRequest(d);
                if (fields == null) {
                    log("esptouch: ignored " + d.length + "-byte datagram from " + p.getSocketAddress());
                    continue;
                }
                espTouchSsid = new String(fields[0], StandardCharsets.UTF_8);
                espTouchBssid = fields[1].length == 0 ? "" : hex(fields[1]).replaceAll("(..)(?!$)", "$1:");
                espTouchPassword = new String(fields[2], StandardCharsets.UTF_8);
                int n = espTouchRequests.incrementAndGet();
                log("esptouch #" + n + ": ssid=\"" + espTouchSsid + "\" bssid=" + espTouchBssid
                        + " password=" + mask(espTouchPassword));
                byte[] addr = udp.getLocalAddress().getAddress();
                byte[] mac = macBytes();
                byte[] answer = new byte[3 + 1 + mac.length + 1 + addr.length];
                answer[0] = 'S';
                answer[1] = 'C';
                answer[2] = 0x02;
                answer[3] = (byte) mac.length;
                System.arraycopy(mac, 0, answer, 4, mac.length);
                answer[4 + mac.length] = (byte) addr.length;
                System.arraycopy(addr, 0, answer, 5 + mac.length, addr.length);
                udp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (SocketException e) {
                if (!udp.isClosed()) log("esptouch: " + e);
            } catch (IOException e) {
                log("esptouch: " + e);
            }
        }
    }

    /** ssid, bssid, password; null when malformed (bad header, lengths not adding up, empty ssid). */
    static byte[][] parseRequest(byte[] d) {
        if (d.length < 6 || d[0] != 'S' || d[1] != 'C' || d[2] != 0x01) return null;
        byte[][] out = new byte[3][];
        int pos = 3;
        for (int i = 0; i < 3; i++) {
            if (pos >= d.length) return null;
            int len = d[pos++] & 0xFF;
            if (pos + len > d.length) return null;
            out[i] = Arrays.copyOfRange(d, pos, pos + len);
            pos += len;
        }
        if (pos != d.length || out[0].length == 0 || (out[1].length != 0 && out[1].length != 6)) return null;
        return out;
    }

    private void log(String msg) {
        if (verbose) System.out.println("[device] " + msg);
    }

    private static String mask(String secret) {
        return secret == null ? "null" : "*".repeat(secret.length()) + " (" + secret.length() + " chars)";
    }

    /** Runs the stand-in device until killed. Optional argument: the chip id to report. */
    public static void main(String[] args) throws IOException {
        DeviceServer d = start(true);
        if (args.length > 0) d.setChipId(args[0]);
        Runtime.getRuntime().addShutdownHook(new Thread(d::stop));
        System.out.println("[device] chip_id=" + d.chipId + " mac=" + d.mac() + " http=" + HOST + ":"
                + d.httpPort() + " esptouch udp=" + HOST + ":" + d.espTouchPort()
                + " (" + d.accessPoints.size() + " access points)");
    }
}
