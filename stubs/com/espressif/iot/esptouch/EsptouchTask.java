// Stand-in for the EspTouch SmartConfig library's EsptouchTask (the real library is not available
// here). It is not the real SmartConfig encoding: it sends the credentials in one plain UDP
// datagram of its own format to a configurable address and collects the devices' answers. Its
// peer is stubs/standin/device/DeviceServer.java.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Datagram format (all lengths are one unsigned byte):
 * <pre>
 * request (app to device): 'S' 'C' 0x01  len ssid  len bssid  len password
 * answer  (device to app): 'S' 'C' 0x02  len mac   len address(4 or 16 bytes, may be empty)
 * </pre>
 * The request goes to {@value #PROP_TARGET} (default 255.255.255.255) on port
 * {@value #PROP_PORT} (default {@value #DEFAULT_PORT}) and is sent again every
 * {@value #RESEND_MS} ms until enough devices answered or {@value #PROP_TIMEOUT} ms (default
 * {@value #DEFAULT_TIMEOUT_MS}) passed. Devices answer to the request's source port. An answer
 * with an empty address means the datagram's source address.
 */
public class EsptouchTask implements IEsptouchTask {
    public static final String PROP_TARGET = "esptouch.target";
    public static final String PROP_PORT = "esptouch.port";
    public static final String PROP_TIMEOUT = "esptouch.timeout.ms";
    public static final String DEFAULT_TARGET = "255.255.255.255";
    public static final int DEFAULT_PORT = 27001;
    public static final int DEFAULT_TIMEOUT_MS = 5000;
    static final int RESEND_MS = 500;

    static final byte MAGIC_0 = 'S';
    static final byte MAGIC_1 = 'C';
    static final byte TYPE_REQUEST = 0x01;
    static final byte TYPE_ANSWER = 0x02;

    private final byte[] request;
    private volatile boolean broadcast = true;
    private volatile IEsptouchListener listener;
    private volatile boolean interrupted;
    private volatile DatagramSocket socket;

    /**
     * @param apSsid     SSID bytes as the access point sends them
     * @param apBssid    the access point's BSSID, 6 bytes (may be empty)
     * @param apPassword password bytes (may be empty)
     * @param context    unused by this stand-in
     */
    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        if (apSsid == null || apSsid.length == 0) {
            throw new IllegalArgumentException("SSID is empty");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MAGIC_0);
        out.write(MAGIC_1);
        out.write(TYPE_REQUEST);
        writeField(out, apSsid, "SSID");
        writeField(out, apBssid == null ? new byte[0] : apBssid, "BSSID");
        writeField(out, apPassword == null ? new byte[0] : apPassword, "password");
        request = out.toByteArray();
    }

    private static void writeField(ByteArrayOutputStream out, byte[] value, String name) {
        if (value.length > 255) {
            throw new IllegalArgumentException(name + " longer than 255 bytes");
        }
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void interrupt() {
        interrupted = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close(); // wakes a blocked receive
        }
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        InetAddress target;
        try {
            target = InetAddress.getByName(System.getProperty(PROP_TARGET, DEFAULT_TARGET));
        } catch (IOException e) {
            System.err.println("EsptouchTask: bad " + PROP_TARGET + ": " + e);
            return Collections.singletonList(EsptouchResult.failed());
        }
        int port = Integer.getInteger(PROP_PORT, DEFAULT_PORT);
        long timeoutMs = Long.getLong(PROP_TIMEOUT, DEFAULT_TIMEOUT_MS);

        // Keyed by the device's MAC so a device answering several resends counts once.
        Map<String, IEsptouchResult> found = new LinkedHashMap<>();
        try (DatagramSocket s = new DatagramSocket()) {
            socket = s;
            s.setBroadcast(broadcast);
            DatagramPacket out = new DatagramPacket(request, request.length, target, port);
            byte[] buf = new byte[512];
            long deadline = System.currentTimeMillis() + timeoutMs;
            long nextSend = 0;
            while (!isStopped()) {
                long now = System.currentTimeMillis();
                if (now >= deadline) {
                    break;
                }
                if (now >= nextSend) {
                    try {
                        s.send(out);
                    } catch (IOException e) {
                        if (isStopped()) break;
                        System.err.println("EsptouchTask: send to " + target + ":" + port + " failed: " + e);
                    }
                    nextSend = now + RESEND_MS;
                }
                s.setSoTimeout((int) Math.max(1, Math.min(deadline, nextSend) - now));
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(in);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                IEsptouchResult r = parseAnswer(in);
                if (r == null || found.containsKey(r.getBssid())) {
                    continue;
                }
                found.put(r.getBssid(), r);
                IEsptouchListener l = listener;
                if (l != null) {
                    l.onEsptouchResultAdded(r);
                }
                if (expectTaskResultCount > 0 && found.size() >= expectTaskResultCount) {
                    break;
                }
            }
        } catch (SocketException e) {
            if (!isStopped()) {
                System.err.println("EsptouchTask: socket error: " + e);
            }
        } catch (IOException e) {
            System.err.println("EsptouchTask: " + e);
        } finally {
            socket = null;
        }
        if (isStopped()) {
            return Collections.singletonList(EsptouchResult.cancelled());
        }
        if (found.isEmpty()) {
            return Collections.singletonList(EsptouchResult.failed());
        }
        return new ArrayList<>(found.values());
    }

    private boolean isStopped() {
        return interrupted || Thread.currentThread().isInterrupted();
    }

    /** Returns null for anything that is not a well-formed answer. */
    private static IEsptouchResult parseAnswer(DatagramPacket p) {
        byte[] d = p.getData();
        int off = p.getOffset();
        int end = off + p.getLength();
        if (end - off < 5 || d[off] != MAGIC_0 || d[off + 1] != MAGIC_1 || d[off + 2] != TYPE_ANSWER) {
            return null;
        }
        int pos = off + 3;
        int macLen = d[pos++] & 0xFF;
        if (macLen != 6 || pos + macLen >= end) {
            return null;
        }
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < macLen; i++) {
            if (i > 0) mac.append(':');
            mac.append(String.format("%02x", d[pos + i] & 0xFF));
        }
        pos += macLen;
        int addrLen = d[pos++] & 0xFF;
        if (pos + addrLen != end) {
            return null;
        }
        InetAddress addr;
        if (addrLen == 0) {
            addr = p.getAddress();
        } else if (addrLen == 4 || addrLen == 16) {
            try {
                addr = InetAddress.getByAddress(java.util.Arrays.copyOfRange(d, pos, end));
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
        return new EsptouchResult(true, false, mac.toString(), addr);
    }
}
