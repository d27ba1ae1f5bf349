package cn.gartaro.light.esdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.gartaro.light.TestEnv;
import cn.gartaro.light.esdk.request.lmode.accessPointInfo;
import cn.gartaro.light.esdk.request.lmode.deviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.DeviceServer;

/** The device's LAN API through LocalMode, against the device stand-in on 127.0.0.1:80. */
@RunWith(RobolectricTestRunner.class)
public class LocalModeTest {
    private DeviceServer dev;
    private LocalMode lm;

    @Before
    public void setUp() throws Exception {
        dev = TestEnv.device();
        lm = LocalMode.i("127.0.0.1");
    }

    @Test
    public void hostMustBeFourNumbersUpTo255() {
        // All-zero and all-255 addresses are accepted, with or without an explicit port.
        LocalMode.i("0.0.0.0");
        LocalMode.i("255.255.255.255", 80);
        for (String bad : new String[]{"1.2.3", "1.2.3.4.5", "1.2.3.4.", "1..3.4", "1.2.3.256",
                "1.2.3.-1", "1.2.3.x", "a.b.c.d", "", null}) {
            assertThrows(bad, IllegalArgumentException.class, () -> LocalMode.i(bad));
        }
    }

    @Test
    public void readsInfoAndLineStatus() throws Exception {
        deviceInfo info = lm.deviceInfo();
        assertEquals(dev.chipId(), info.chipID);
        assertEquals("3", info.lines);
        assertEquals(1, info.bright);
        dev.setStatusMask(5);
        assertArrayEquals(new boolean[]{true, false, true, false}, lm.statusQuery(4));
    }

    @Test
    public void switchesOneLineThenAll() throws Exception {
        dev.setStatusMask(1);
        // Starting from mask 1, index 2 is switched on, so indices are 0-based.
        lm.lineStateChange(2, true);
        assertArrayEquals(new boolean[]{true, false, true}, lm.statusQuery(3));
        lm.lineBatchChange(false);
        assertArrayEquals(new boolean[3], lm.statusQuery(3));
    }

    @Test
    public void scansSavesAndReconnects() throws Exception {
        accessPointInfo[] aps = lm.wifiScan();
        assertEquals("Home WiFi", aps[0].getSSID());
        assertEquals("guest net", aps[2].getSSID());
        // The password contains +, &, =, a space and %, so it only arrives unchanged if the form
        // encoding escapes them.
        lm.wifiSave("Home WiFi", "p+w&d= %1");
        assertEquals("Home WiFi", dev.savedSsid());
        assertEquals("p+w&d= %1", dev.savedPassword());
        int n = dev.reconnected();
        lm.setDevReconnect();
        assertEquals(n + 1, dev.reconnected());
    }

    @Test
    public void errorAnswerThrows() throws Exception {
        RequestException e = assertThrows(RequestException.class, () -> lm.wifiSave("", "x"));
        assertEquals(400, e.getHttpCode());
        // Nothing listens on the port given: the caller gets the connection error.
        int closed;
        // The port comes from a socket that is closed before use, so nothing is listening there.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertThrows(ConnectException.class, () -> LocalMode.i("127.0.0.1", closed).deviceInfo());
    }

    @Test
    public void mainPrintsChipId() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            LocalMode.main(new String[]{"127.0.0.1"});
        } finally {
            System.setOut(out);
        }
        // Output is split on any line break, so the chip id must be printed on a line of its own.
        assertTrue(buf.toString(), Arrays.asList(buf.toString().split("\\R")).contains(dev.chipId()));
    }
}
