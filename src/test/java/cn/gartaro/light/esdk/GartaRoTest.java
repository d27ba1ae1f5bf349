/*
 * Calls the GartaRo client directly against the local portal, one area of the API per test and the
 * failure paths last. Before every test, setUp starts a fresh portal and logs in the seed account,
 * so each test begins from the seed data with a valid token. That token is kept for comparisons.
 * The PortalServer p also serves as a test hook: it hands out SMS codes, sets the latest app
 * version and records uploaded statistics. The tests change state through GartaRo calls and read
 * it back; the expected counts and names follow from the seed data plus those changes.
 */
package cn.gartaro.light.esdk;

import static cn.gartaro.light.TestEnv.PASSWORD;
import static cn.gartaro.light.TestEnv.PHONE;
import static org.junit.Assert.*;

import cn.gartaro.light.TestEnv;
import cn.gartaro.light.esdk.request.*;
import cn.gartaro.light.esdk.response.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.portal.PortalServer;

/** Every GartaRo call against the portal stand-in, grouped by area, then its error paths. */
@RunWith(RobolectricTestRunner.class)
public class GartaRoTest {
    /**
     * GartaRo.i() is a shared instance whose base URL and token carry over between tests, which is
     * why setUp resets both through newPortal and login.
     */
    private final GartaRo g = GartaRo.i();
    private PortalServer p;
    private String token;

    @Before
    public void setUp() throws Exception {
        p = TestEnv.newPortal();
        token = TestEnv.login().accessToken;
    }

    /**
     * Depends on the seed order of the full device list.
     */
    private deviceSimpleInfo lamp() throws Exception {
        return g.getAllDeviceLists()[2]; // the seed's Wi-Fi light 客厅灯
    }

    /**
     * The code sent by getSmsCode is read back from the portal with p.smsCode. The returned
     * response carries an access token, which devices() uses to act as the new user.
     */
    private userLoginResponse register(String phone) throws Exception {
        g.getSmsCode(phone);
        userRegistRequest r = new userRegistRequest();
        r.phone = phone;
        r.code = p.smsCode(phone);
        r.userName = "u" + phone;
        r.password = "pw";
        return g.registUser(r);
    }

    @Test
    public void account() throws Exception {
        assertEquals("演示用户", g.userLogin(PHONE, PASSWORD).nickName);
        g.getSmsCode(PHONE);
        // An SMS login must issue a token different from the one the password login in setUp got.
        userLoginResponse s = g.smsLogin(PHONE, p.smsCode(PHONE));
        assertNotEquals(token, s.accessToken);
        g.getSmsCode(PHONE);
        g.resetUserPassword(PHONE, p.smsCode(PHONE), "654321");
        // After the reset, the old password is refused with HTTP 400.
        assertEquals(400, assertThrows(RequestException.class, () -> g.userLogin(PHONE, PASSWORD)).getHttpCode());
        // A new token is set because the nickname and password calls that follow need a valid one.
        g.setToken(PHONE, g.userLogin(PHONE, "654321").accessToken);
        g.changeUserNickName("新名");
        g.changeProfilePassword("654321", "abc");
        assertEquals("新名", g.userLogin(PHONE, "abc").nickName);
        String url = g.uploadUserAvatar(new byte[] {1, 2, 3});
        // The returned URL must serve back exactly the uploaded bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, new URL(url).openStream().readAllBytes());
        g.userLogout();
        // After logout the old token is refused with 401.
        assertEquals(401, assertThrows(RequestException.class, g::getAllDeviceLists).getHttpCode());
        userLoginResponse n = register("13900000001");
        assertEquals("u13900000001", n.userName);
        assertEquals("13900000001", g.userLogin("13900000001", "pw").phone);
    }

    @Test
    public void devices() throws Exception {
        appDetailInfo app = g.getDefaultApp();
        addDeviceRequest a = new addDeviceRequest();
        // extractV2Qr takes the chip id from the end of a v2 QR URL; here that is GW1, confirmed
        // by gw.chipID.
        a.uuid = addDeviceRequest.extractV2Qr("https://light.vendor.example/v2/GW1");
        a.name = "网关";
        a.appID = app.id;
        addDeviceResponse gw = g.addDeviceGateway(a);
        assertEquals("GW1", gw.chipID);
        assertEquals(app.id, gw.appID);
        addWifiDeviceRequest w = new addWifiDeviceRequest();
        w.chipID = "c1";
        w.lines = 2;
        w.appID = app.id;
        assertEquals("设备c1", g.addWifiDeviceGateway(w).name);
        deviceSimpleInfo[] all = g.getAllDeviceLists();
        // Three seed devices plus the gateway and the Wi-Fi device added above.
        assertEquals(5, all.length);
        // Page 2 with a page size of 3 holds entries 4 and 5 of 5, so it has two items and starts
        // at all[3].
        deviceSimpleInfo[] page = g.pageDeviceLists(2, 3);
        assertEquals(2, page.length);
        assertEquals(all[3].devID, page[0].devID);
        int meter = all[0].devID, fire = all[1].devID;
        assertEquals("865432100000011", g.getDeviceDetailInfo(meter).devUUID);
        deviceBaseInfo b = g.getDevBaseInfo(meter);
        assertEquals("865432100000011", b.chipID);
        assertEquals(1, b.planID);
        deviceSimcardInfo sim = g.getDeviceSimInfo(meter);
        assertTrue(sim.found);
        assertEquals(12.5, sim.used, 0);
        assertEquals(31.2304, g.getDeviceLbsInfo(meter).bdLat, 0);
        // searchDeviceByChipID returns a status string: REGISTERED for one of the user's own
        // chips, NOTFOUND for an unknown one, and DENIED (below) for a chip another account owns.
        assertEquals("REGISTERED", g.searchDeviceByChipID("GW1"));
        assertEquals("NOTFOUND", g.searchDeviceByChipID("nope"));
        modifyDeviceRequest m = new modifyDeviceRequest();
        m.name = "新网关";
        g.modifyDeviceGateway(gw.deviceID, m);
        assertEquals("新网关", g.getDevBaseInfo(gw.deviceID).name);
        assertEquals("POWER-RESTORE", g.getDeviceEventList(fire)[0].spec);
        g.rebootDevice(fire);
        // Events come newest first, so the reboot is now first and the fire device has 3 + 1 = 4
        // events.
        deviceEventInfo[] ev = g.getDeviceEventList(fire);
        assertEquals(4, ev.length);
        assertEquals("REBOOT", ev[0].spec);
        g.deleteDevice(gw.deviceID);
        assertEquals(4, g.getAllDeviceLists().length);
        // Switches the client to a newly registered user, so c1 now belongs to someone else.
        g.setToken("13900000002", register("13900000002").accessToken);
        assertEquals("DENIED", g.searchDeviceByChipID("c1"));
    }

    @Test
    public void lightsAndSwitchLog() throws Exception {
        int dev = lamp().devID;
        addLightNodeRequest a = new addLightNodeRequest();
        a.name = "模块";
        a.spec = "LIGHT-BRIGHT";
        a.addr = 2;
        a.lines = 2;
        int id = g.addDeviceLightNode(dev, a);
        // The seed light already has one node, so adding one makes two.
        assertEquals(2, g.getDevLightNodesInfo(dev).length);
        modifyLightNodeRequest m = new modifyLightNodeRequest();
        m.addr = 3;
        m.spec = "LIGHT-BRIGHT";
        g.modifyLightNode(id, m);
        g.modifyLightName(id, "m3");
        g.setLightSpeechOption(id, true);
        lightNodeSimpleInfo s = g.getLightNodeSimpleInfo(id);
        assertEquals(3, s.addr);
        assertEquals("m3", s.name);
        assertEquals(dev, s.deviceID);
        assertTrue(s.speech);
        lightLineInfo[] ls = g.getLightLinesInfo(id);
        assertEquals(2, ls.length);
        int line = ls[0].lineID;
        g.modifyLineName(line, "L");
        g.singleLightLineState(line, true);
        lightLineInfo l = g.getLineInfo(line);
        assertEquals("L", l.name);
        assertTrue(l.state);
        g.batchLightLineState(id, true);
        assertTrue(g.queryLightAllLineState(id)[1].state);
        g.changeLightLineBright(ls[1].lineID, 40);
        assertEquals(40, g.getLightLineBright(ls[1].lineID));
        // Three actions were logged, newest first: brightness, batch, switch. Page 2 with a page
        // size of 2 holds only the third, the switch on line L. Page 1 holds brightness then
        // batch, so history[1] is BATCH.
        deviceUserLogResponse log = g.fetchDeviceControlHistory(2, 2); // newest first
        assertEquals(3, log.total);
        assertEquals("SWITCH L", log.history[0].action + " " + log.history[0].destName);
        assertEquals("BATCH", g.fetchDeviceControlHistory(1, 2).history[1].action);
        g.deleteLightNode(id);
        assertEquals(1, g.getDevLightNodesInfo(dev).length);
    }

    @Test
    public void messages() throws Exception {
        // Passing false lists only unread messages: 3 of the 6.
        userMessageListResponse un = g.getUserMessageList(1, 20, false);
        assertEquals(3, un.total);
        assertEquals(6, g.getUserMessageList(1, 20, true).total);
        // Page 2 with a page size of 4 over 6 messages holds the last 2.
        assertEquals(2, g.getUserMessageList(2, 4, true).messages.length);
        int id = un.messages[0].id;
        assertEquals("电表通讯中断", g.getUserMessage(id).title);
        g.setMessageRead(id);
        assertEquals("READ", g.getUserMessage(id).readStat);
        userMsgStatisticResponse st = g.getUserMsgStatistic();
        // Reading one of the three unread messages leaves 2 in the statistic.
        assertEquals(2, st.count);
        assertEquals("电表流量即将用尽", st.messages[0].title);
        g.deleteUserMessage(id);
        // 6 − 1 deleted = 5.
        assertEquals(5, g.getUserMessageList(1, 20, true).total);
    }

    @Test
    public void apps() throws Exception {
        appDetailInfo d = g.getDefaultApp();
        assertEquals("DEFAULT", d.name);
        // getDefaultApp returns the same app on repeat calls rather than creating another.
        assertEquals(d.id, g.getDefaultApp().id);
        addAppRequest a = new addAppRequest();
        a.name = "B";
        int id = g.addApp(a).id;
        // The default app plus B.
        assertEquals(2, g.getAppList(1, 10).total);
        modifyAppRequest m = new modifyAppRequest();
        m.name = "C";
        m.note = "n";
        g.modifyAppInfo(id, m);
        assertEquals("n", g.getAppInfo(id).note);
        assertEquals("C", g.getAllAppListSimple()[1].name);
        g.deleteApp(id);
        assertEquals(1, g.getAllAppListSimple().length);
    }

    @Test
    public void timersAndShortcuts() throws Exception {
        deviceSimpleInfo dev = lamp();
        int line = g.getLightLinesInfo(dev.defaultLightID)[0].lineID;
        addDeviceTimerRequest t = new addDeviceTimerRequest();
        t.act = "on";
        // The same destination string is used for the timer and, below, for the shortcut; in both
        // cases the portal resolves it to the line's name.
        t.dest = addDeviceTimerRequest.getLineUrl(line);
        t.spec = "0\t30\t8\t*\t*\t*\t1,3";
        int id = g.addDeviceTimer(dev.devID, t).timerID;
        deviceTimerInfo ti = g.getDeviceTimerList(dev.devID, 1, 10).timerLists[0];
        assertEquals(id, ti.timerID);
        assertTrue(ti.repeat);
        assertEquals("主灯", ti.lineName);
        g.disableDeviceTimer(dev.devID, id);
        assertEquals("DISABLED", g.getDeviceTimerList(dev.devID, 1, 10).timerLists[0].stat);
        g.resumeDeviceTimer(dev.devID, id);
        assertEquals("VALID", g.getDeviceTimerList(dev.devID, 1, 10).timerLists[0].stat);
        g.deleteDeviceTimer(dev.devID, id);
        assertEquals(0, g.getDeviceTimerList(dev.devID, 1, 10).total);

        int sc = g.addUserShortcut(t.dest);
        assertEquals("主灯", g.getUserShortcutList()[0].name);
        assertEquals(sc, g.searchShortcut(t.dest).id);
        g.deleteShortcut(sc);
        assertEquals(0, g.getUserShortcutList().length);
    }

    @Test
    public void aboutUpgradeCapabilitiesEnergy() throws Exception {
        assertEquals("使用手机号获取验证码即可注册。", g.getAboutInfo().regHelp);
        // setLatestVersion sets what the portal reports. Version 1.9 is offered 2.0, while 2.0
        // itself is offered nothing.
        p.setLatestVersion("2.0");
        appUpgradeRequest q = new appUpgradeRequest();
        q.current = "1.9";
        appUpgradeResponse u = g.checkNewVersion(q);
        assertTrue(u.available);
        // The download URL is built on the portal's base URL.
        assertEquals(p.baseUrl() + "/files/apk/app-2.0.apk", u.downloadURL());
        q.current = "2.0";
        assertFalse(g.checkNewVersion(q).available);
        int dev = lamp().devID;
        assertArrayEquals(new String[] {"e01"}, g.loadDeviceCapalibityList(dev));
        socketElectricResponse e = g.getDeviceSocketElectricStatistic(dev);
        assertEquals(7, e.history.length);
        // Seven history entries; the last one reports 1250000 energy.
        assertEquals(1250000f, e.history[6].energy, 0);
    }

    @Test
    public void errorsAndAuthorization() throws Exception {
        // A bad token gives HTTP 401 with API code 40101. The real token paired with another phone
        // is also refused, so phone and token are checked together.
        g.setToken(PHONE, "bad");
        RequestException e = assertThrows(RequestException.class, g::getAllDeviceLists);
        assertEquals(401, e.getHttpCode());
        assertEquals(40101, e.getApiCode());
        g.setToken("13900000000", token);
        assertEquals(401, assertThrows(RequestException.class, g::getAllDeviceLists).getHttpCode());

        // An unknown path gives 404 with API code 40401 and a message that names the path.
        e = assertThrows(RequestException.class, g::ServerErrorTest);
        assertEquals(404, e.getHttpCode());
        assertEquals(40401, e.getApiCode());
        assertEquals("接口不存在: /14125/afeiidafd", e.getMsg());

        // A bare server on a free port answers 500 with a body that is not the portal's error
        // format; stopping it in finally frees the port even if the assertion fails.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            x.sendResponseHeaders(500, 5);
            x.getResponseBody().write("oops!".getBytes());
            x.close();
        });
        s.start();
        g.setDevLocalBase("http://127.0.0.1:" + s.getAddress().getPort());
        try {
            e = assertThrows(RequestException.class, g::getAboutInfo);
        } finally {
            s.stop(0);
        }
        // With no parsable error body, the API code falls back to the HTTP status (500) and the
        // message is a fixed generic text.
        assertEquals(500, e.getApiCode());
        assertEquals("服务器返回未知错误！", e.getMsg());

        // page and count are checked before sending (the stand-in would answer 400)
        g.setDevLocalBase(p.baseUrl());
        // Page and count must each be at least 1; GartaRo rejects 0 itself, with an
        // IllegalArgumentException, before any request is sent.
        assertThrows(IllegalArgumentException.class, () -> g.pageDeviceLists(0, 1));
        assertThrows(IllegalArgumentException.class, () -> g.pageDeviceLists(1, 0));
        assertThrows(IllegalArgumentException.class, () -> g.getDeviceTimerList(7, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> g.fetchDeviceControlHistory(1, 0));
    }

    @Test
    public void parseDest() {
        // The scheme is matched regardless of case and reported in lower case; a scheme other than
        // line or light gives null.
        deviceDestInfo d = g.parseDest("LINE://12");
        assertEquals("line", d.destType);
        assertEquals(12, d.destID);
        d = g.parseDest("light://5");
        assertEquals("light", d.destType);
        assertEquals(5, d.destID);
        assertNull(g.parseDest("scene://1"));
    }

    @Test
    public void statisticUploadsTenDistinctIds() {
        // Statistic is a shared instance, so its live map is cleared to start from nothing.
        Map<String, Integer> m = Statistic.i().getmTimers();
        m.clear();
        StringBuilder want = new StringBuilder("r0=50ms");
        // Pushes r0 to r8 with times 0 to 8 ms. want starts at r0=50ms because r0 is pushed again
        // below with 50, which leaves "r0=50ms, r1=1ms, …, r8=8ms".
        for (int i = 0; i < 9; i++) {
            Statistic.i().push("r" + i, i);
            want.append(i > 0 ? ", r" + i + "=" + i + "ms" : "");
        }
        // A repeated id replaces its value instead of adding an entry, so there are still 9
        // entries.
        Statistic.i().push("r0", 50);
        assertEquals(9, m.size());
        // The tenth distinct id is expected to send all ten to the portal, with r0 at 50 ms, in
        // the order checked by the wait that follows.
        Statistic.i().push("r9", 9);
        TestEnv.waitFor(() -> p.statistics().toString().contains(want + ", r9=9ms"));
    }
}
