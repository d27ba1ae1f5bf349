/*
 * Tests the esdk helpers that need no network, each through fixed inputs and expected outputs. The
 * timer spec is checked in both directions, and both directions are checked for rejected input.
 * Also checked: the RSSI-to-level table, QR id extraction and download URLs, and LAN JSON for
 * device info and access point SSIDs. RequestException is built from JSON and non-JSON error
 * bodies, and the main methods are run with System.out captured by out().
 */
package cn.gartaro.light.esdk;

import static org.junit.Assert.*;

import cn.gartaro.light.esdk.request.addDeviceRequest;
import cn.gartaro.light.esdk.request.addDeviceTimerRequest;
import cn.gartaro.light.esdk.request.lmode.accessPointInfo;
import cn.gartaro.light.esdk.request.lmode.deviceInfo;
import cn.gartaro.light.esdk.request.timerDetailInfo;
import cn.gartaro.light.esdk.response.appUpgradeResponse;
import cn.gartaro.light.esdk.response.deviceSimpleInfo;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The esdk's pure helpers: timer specs, signal levels, QR ids, URLs, JSON, errors, main(). */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void timerSpecRoundTrip() {
        // The deprecated Date constructor counts years from 1900 and months from 0, so this is 1
        // January 2026 at 08:30:05 local time.
        Date at = new Date(126, 0, 1, 8, 30, 5);
        String weekly = addDeviceTimerRequest.serialize(true, at, new int[] {0, 1, 4});
        // Fields run seconds, minutes, hours. A repeating timer puts "*" in day, month and year
        // and lists the weekdays last.
        assertEquals("5\t30\t8\t*\t*\t*\t0,1,4", weekly);
        timerDetailInfo w = addDeviceTimerRequest.deserialize(weekly);
        assertTrue(w.repeat);
        assertArrayEquals(new int[] {0, 1, 4}, w.days);
        assertEquals(8, w.datetime.getHours());
        assertEquals(30, w.datetime.getMinutes());

        Date leap = new Date(124, 1, 29, 23, 59, 58);
        String once = addDeviceTimerRequest.serialize(false, leap, null);
        // A one-shot timer writes day 29, month 2 (1-based, from Date month 1) and year 2024, and
        // "*" for the weekdays.
        assertEquals("58\t59\t23\t29\t2\t2024\t*", once);
        // A leading space and a space before every tab are added, so deserialize must ignore
        // blanks around each field.
        timerDetailInfo o = addDeviceTimerRequest.deserialize(" " + once.replace("\t", " \t"));
        assertFalse(o.repeat);
        // Compared in whole seconds, so any milliseconds are left out of the check.
        assertEquals(leap.getTime() / 1000, o.datetime.getTime() / 1000);
    }

    @Test
    public void timerSpecErrors() {
        Date d = new Date();
        // Rejected weekday lists are: empty, eight zeros, 7, and -1.
        for (int[] days : new int[][] {{}, new int[8], {7}, {-1}}) {
            assertThrows(IllegalArgumentException.class, () -> addDeviceTimerRequest.serialize(true, d, days));
        }
        // Rejected specs are: six fields, a non-numeric second, a non-numeric month, a lone comma
        // as the day list, and eight days repeating 0.
        for (String spec : new String[] {"0\t0\t0\t*\t*\t1", "x\t0\t0\t*\t*\t*\t1", "0\t0\t0\t1\tx\t2024\t*",
                "0\t0\t0\t*\t*\t*\t,", "0\t0\t0\t*\t*\t*\t0,1,2,3,4,5,6,0"}) {
            assertThrows(spec, IllegalArgumentException.class, () -> addDeviceTimerRequest.deserialize(spec));
        }
    }

    @Test
    public void signalViaRssiBoundaries() {
        // Pairs of {rssi, level}: 0 gives 0, 1 gives 1, 2 to 15 give 2, 16 to 25 give 3, 26 to 30
        // give 4, 31 gives 5, and 32 or more give 0 again.
        int[][] cases = {{0, 0}, {1, 1}, {2, 2}, {15, 2}, {16, 3}, {25, 3}, {26, 4}, {30, 4}, {31, 5}, {32, 0}, {99, 0}};
        for (int[] c : cases) {
            assertEquals("rssi " + c[0], c[1], deviceSimpleInfo.signalViaRssi(c[0]));
        }
    }

    @Test
    public void qrIdAndDownloadUrl() {
        assertEquals("1RdRhB", addDeviceRequest.extractV2Qr("https://light.vendor.example/v2/1RdRhB"));
        // A link on any other host yields an empty id rather than null.
        assertEquals("", addDeviceRequest.extractV2Qr("https://other.example/v2/1RdRhB"));
        appUpgradeResponse u = new appUpgradeResponse();
        u.fileURL = "http://h/a.apk";
        assertEquals("http://h/a.apk", u.downloadURL());
        // A path without a scheme is appended to the portal base; a full URL is kept as is.
        u.fileURL = "/files/a.apk";
        assertEquals("https://app.vendor.example/api/portal/files/a.apk", u.downloadURL());
    }

    @Test
    public void lmodeJson() {
        deviceInfo d = new deviceInfo();
        d.bright = 5;
        d.chipID = "c1";
        d.devType = "WIFI-3";
        String json = d.toJson();
        // The JSON keys are chip_id and type, and fields left unset, such as lines, are absent.
        assertEquals("{\"bright\":5,\"chip_id\":\"c1\",\"type\":\"WIFI-3\"}", json);
        deviceInfo back = deviceInfo.fromJson(json);
        assertEquals("c1", back.chipID);
        assertEquals("WIFI-3", back.devType);
        // Empty input gives null, while truncated JSON throws.
        assertNull(deviceInfo.fromJson(""));
        assertThrows(JsonSyntaxException.class, () -> deviceInfo.fromJson("{"));

        // The "s" field holds the SSID as hex: "41" and "42" decode to "A" and "B".
        accessPointInfo[] aps = new Gson().fromJson("[{\"s\":\"41424\"},{\"s\":\"\"},{}]", accessPointInfo[].class);
        assertEquals("AB", aps[0].getSSID()); // a trailing odd digit is dropped
        // An empty or missing "s" field gives null.
        assertNull(aps[1].getSSID());
        assertNull(aps[2].getSSID());
        assertThrows(NumberFormatException.class, new Gson().fromJson("{\"s\":\"zz\"}", accessPointInfo.class)::getSSID);
    }

    @Test
    public void requestExceptionParsesErrorBodies() {
        RequestException e = new RequestException(409, "{\"code\":40901,\"msg\":\"设备已注册\"}");
        assertEquals(409, e.getHttpCode());
        assertEquals(40901, e.getApiCode());
        assertEquals("设备已注册", e.getMsg());
        // An empty body leaves the API code at 0 and the message null.
        e = new RequestException(401, "");
        assertEquals(0, e.getApiCode());
        assertNull(e.getMsg());
        String bad = "服务器返回请求出错，请检查请求方式是否正确", server = "服务器返回未知错误！", unknown = "服务器返回未知错误码";
        // For a non-JSON body, the API code becomes the HTTP code and the message is chosen by
        // range: 400 to 499 gives bad, 500 and up gives server, and below 400 gives unknown.
        Object[][] cases = {{399, unknown}, {400, bad}, {499, bad}, {500, server}, {502, server}};
        for (Object[] c : cases) {
            e = new RequestException((int) c[0], "<html>error</html>");
            assertEquals(c[0], e.getApiCode());
            assertEquals(c[1], e.getMsg());
        }
    }

    /**
     * Restoring System.out in finally keeps a throwing main from leaving later tests writing into
     * the buffer.
     */
    private static String out(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return b.toString();
    }

    @Test
    public void mainsPrintWhatTheyCompute() {
        assertEquals("1RdRhB\n", out(() -> GartaRo.main(new String[0])));
        assertEquals("Chinanet-96c 100\n602 66\nTP-LINK_润 42\n阿弥陀佛 38\nChinaNet-Nggz 38\n",
                out(() -> accessPointInfo.main(new String[0])));
        String[] l = out(() -> addDeviceTimerRequest.main(new String[0])).split("\n");
        // The hour, minute and second come from the current time, so only their digit form is
        // matched.
        assertTrue(l[0], l[0].matches("\\d+\t\\d+\t\\d+\t\\*\t\\*\t\\*\t0,1,4"));
        assertEquals("true", l[1]);
        assertEquals("[0, 1, 4]", l[3]);
        assertTrue(l[4], l[4].matches("(\\d+\t){6}\\*"));
        assertEquals("false", l[5]);
        assertEquals("null", l[7]);
    }
}
