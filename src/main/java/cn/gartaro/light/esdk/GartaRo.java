/*
 * Wraps a JSON-over-HTTP portal API in one process-wide object, with one public method per
 * endpoint. Each method builds a path, mostly under /api/portal and a few under /api/v2,
 * serializes a request object with Gson and sends it through commonRequest, then parses the reply
 * body with Gson into a response type. commonRequest uses executeRequest to assemble the URL and
 * body, and doRequest to add the Authorization, ReqID and User-Agent headers, build an OkHttp
 * client with the registered interceptors, run the call synchronously and record its elapsed time
 * in Statistic. The credentials, base URL, user agent and interceptors are shared mutable state,
 * so set them before making calls.
 */
package cn.gartaro.light.esdk;

import android.content.Context;

import cn.gartaro.light.activities.BaseActivity;
import cn.gartaro.light.esdk.request.addAppRequest;
import cn.gartaro.light.esdk.request.addDeviceRequest;
import cn.gartaro.light.esdk.request.addDeviceTimerRequest;
import cn.gartaro.light.esdk.request.addLightNodeRequest;
import cn.gartaro.light.esdk.request.addShortcutRequest;
import cn.gartaro.light.esdk.request.addWifiDeviceRequest;
import cn.gartaro.light.esdk.request.apiElapsedStatistic;
import cn.gartaro.light.esdk.request.apiElapsedStatisticRequest;
import cn.gartaro.light.esdk.request.appUpgradeRequest;
import cn.gartaro.light.esdk.request.changeNameRequest;
import cn.gartaro.light.esdk.request.changeProfilePasswordRequest;
import cn.gartaro.light.esdk.request.changeUserNickNameRequest;
import cn.gartaro.light.esdk.request.deviceTimerOperationRequest;
import cn.gartaro.light.esdk.request.fireActionRequest;
import cn.gartaro.light.esdk.request.lightSpeechOptionRequest;
import cn.gartaro.light.esdk.request.modifyAppRequest;
import cn.gartaro.light.esdk.request.modifyDeviceRequest;
import cn.gartaro.light.esdk.request.modifyLightNodeRequest;
import cn.gartaro.light.esdk.request.resetPasswordRequest;
import cn.gartaro.light.esdk.request.smsCodeRequest;
import cn.gartaro.light.esdk.request.smsLoginRequest;
import cn.gartaro.light.esdk.request.stateRequest;
import cn.gartaro.light.esdk.request.userLoginRequest;
import cn.gartaro.light.esdk.request.userRegistRequest;
import cn.gartaro.light.esdk.response.addAppResponse;
import cn.gartaro.light.esdk.response.addDeviceResponse;
import cn.gartaro.light.esdk.response.addDeviceTimerResponse;
import cn.gartaro.light.esdk.response.addLightNodeResponse;
import cn.gartaro.light.esdk.response.addShortcutResponse;
import cn.gartaro.light.esdk.response.appDetailInfo;
import cn.gartaro.light.esdk.response.appListResponse;
import cn.gartaro.light.esdk.response.appSimpleInfo;
import cn.gartaro.light.esdk.response.appUpgradeResponse;
import cn.gartaro.light.esdk.response.brightRequestResponse;
import cn.gartaro.light.esdk.response.changeUserAvatarResponse;
import cn.gartaro.light.esdk.response.deviceBaseInfo;
import cn.gartaro.light.esdk.response.deviceDestInfo;
import cn.gartaro.light.esdk.response.deviceDetailInfoResponse;
import cn.gartaro.light.esdk.response.deviceEventInfo;
import cn.gartaro.light.esdk.response.deviceLocationInfo;
import cn.gartaro.light.esdk.response.deviceSimcardInfo;
import cn.gartaro.light.esdk.response.deviceSimpleInfo;
import cn.gartaro.light.esdk.response.deviceTimerListResponse;
import cn.gartaro.light.esdk.response.deviceUserLogResponse;
import cn.gartaro.light.esdk.response.lightLineInfo;
import cn.gartaro.light.esdk.response.lightNodeInfo;
import cn.gartaro.light.esdk.response.lightNodeSimpleInfo;
import cn.gartaro.light.esdk.response.searchDeviceByChip;
import cn.gartaro.light.esdk.response.serverAboutInfo;
import cn.gartaro.light.esdk.response.socketElectricResponse;
import cn.gartaro.light.esdk.response.userLoginResponse;
import cn.gartaro.light.esdk.response.userMessageInfo;
import cn.gartaro.light.esdk.response.userMessageListResponse;
import cn.gartaro.light.esdk.response.userMsgStatisticResponse;
import cn.gartaro.light.esdk.response.userShortcutInfo;
import cn.gartaro.light.utils.SpUtil;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Version;

/**
 * Singleton API client: every endpoint method is blocking, throws IOException on transport failure
 * and throws RequestException when the status falls outside 200 to 299.
 */
public class GartaRo {

    /**
     * Created eagerly when the class loads; the private constructor below means i() is the only
     * way to reach it.
     */
    private static GartaRo inst = new GartaRo();

    /**
     * Only used by showDialog and loadDismiss, and it is only set by setContext or
     * setToken(Context, ...). Until one of those runs it stays null, so calling either dialog
     * method first throws NullPointerException.
     */
    private BaseActivity context;

    /**
     * mUser and mToken start empty and are sent on every request as "USER <user> <token>", so
     * calls made before setToken carry "USER" followed by two spaces.
     */
    private String mUser = "";
    private String mToken = "";
    /**
     * Empty means no custom agent has been set, and getUserAgent then falls back to OkHttp's
     * default string.
     */
    private String userAgent = "";

    /**
     * Prefix for every request URL; paths are appended with no separator added, so a replacement
     * base from setDevLocalBase should not end with a slash.
     */
    private String mBase = "https://api.service.example";

    /**
     * Applied to every client built in doRequest, in insertion order; adding the same interceptor
     * twice makes it run twice per call.
     */
    private final ArrayList<Interceptor> mInterceptors = new ArrayList<>();
    /**
     * A single Gson instance serializes all request objects and parses all replies.
     */
    private final Gson gson = new Gson();

    private GartaRo() {
    }

    public static GartaRo i() {
        return inst;
    }


    /**
     * The cast means any Context that is not a BaseActivity throws ClassCastException here rather
     * than later.
     */
    public void setContext(Context context) {
        this.context = (BaseActivity) context;
    }

    /**
     * Sets the dialog host and the credentials together; the two-argument overload below leaves
     * the current context untouched.
     */
    public void setToken(Context context, String user, String token) {
        this.context = (BaseActivity) context;
        this.mUser = user;
        this.mToken = token;
    }

    public void setToken(String user, String token) {
        this.mUser = user;
        this.mToken = token;
    }

    /**
     * Takes the phone and accessToken fields from the login response that SpUtil has stored for
     * this context and uses them as the user and token.
     */
    public void setToken(Context context) {
        this.context = (BaseActivity) context;
        userLoginResponse ul = SpUtil.getUserInfo(context);
        this.mUser = ul.phone;
        this.mToken = ul.accessToken;
    }

    /**
     * Both dialog helpers delegate to the stored BaseActivity and can only run after a context has
     * been set.
     */
    public void showDialog() {
        context.Loading();
    }

    public void loadDismiss() {
        context.loadFinish();
    }

    /**
     * Falls back to OkHttp's own agent string until setUserAgent has been called.
     */
    private String getUserAgent() {
        if (this.userAgent.isEmpty()) {
            return Version.userAgent();
        }
        return this.userAgent;
    }

    /**
     * The first call prefixes OkHttp's agent, so "ua" becomes "ua okhttp/…". Each later call
     * replaces the whole value with ua alone, which drops the OkHttp suffix.
     */
    public void setUserAgent(String ua) {
        if (this.userAgent.isEmpty()) {
            this.userAgent = ua + " " + Version.userAgent();
            return;
        }
        this.userAgent = ua;
    }

    /**
     * Takes effect from the next request, because doRequest builds a fresh client each time from
     * the current list.
     */
    public void addInteceptor(Interceptor itc) {
        this.mInterceptors.add(itc);
    }

    /**
     * Math.random is in [0,1), so the double's sign bit is clear, the long is positive and the
     * base-36 text has no minus sign; uniqueness is random, not guaranteed.
     */
    private static String getReqID() {
        return Long.toString(Double.doubleToLongBits(Math.random()), 36);
    }

    /**
     * Replaces the base for all later requests from every caller of the shared instance.
     */
    public void setDevLocalBase(String s) {
        this.mBase = s;
    }

    public String getBase() {
        return mBase;
    }

    // args: [query], [query, body] or [query, body, content type]
    private Response executeRequest(String verb, String path, String ctype, String... args) throws IOException {
        // Unpacks the varargs: with zero arguments the query and body are both empty, and ct keeps
        // the caller's content type unless a third argument overrides it.
        String query, body;
        String ct = ctype;
        if (args.length == 1) {
            query = args[0];
            body = "";
        } else if (args.length == 2) {
            query = args[0];
            body = args[1];
        } else if (args.length == 3) {
            query = args[0];
            body = args[1];
            ct = args[2];
        } else {
            // Reached only for zero arguments or more than three, and more than three is rejected
            // before any request is made.
            if (args.length > 3) {
                throw new IllegalArgumentException("arguments length too large");
            }
            query = "";
            body = "";
        }
        // Logs only the body length, so request contents do not reach standard output.
        System.out.println("BODY: " + body.length() + " chars");
        String url = this.mBase + path;
        // The query is appended without encoding, so callers must pass text that is already valid
        // in a URL, e.g. "page=2&count=20".
        if (!query.isEmpty()) {
            url = url + "?" + query;
        }

        RequestBody rb = null;
        // A body is only attached when non-empty; MediaType.get throws IllegalArgumentException if
        // the content type cannot be parsed.
        if (!body.isEmpty()) {
            MediaType mt = MediaType.get(ct);
            rb = RequestBody.create(mt, body);
        }

        // POST and PUT require a request body, send an empty one if none was given
        boolean needsEmptyBody = (verb.equals("POST") || verb.equals("PUT")) && rb == null;

        // OkHttp rejects a POST or PUT without a body, hence the empty substitute; GET callers
        // must pass no body because OkHttp also refuses a body on GET.
        return doRequest(verb, url, needsEmptyBody ? RequestBody.create(MediaType.get(ct), "") : rb);
    }

    /**
     * Shared by JSON and multipart requests: it adds the headers, sends the call synchronously and
     * returns the raw Response, which the caller must consume or close.
     */
    private Response doRequest(String verb, String url, RequestBody rb) throws IOException {
        Request.Builder reqBuilder = new Request.Builder();
        String reqID = getReqID();
        // Built from whatever user and token are current at send time, so a concurrent setToken
        // can change the credentials of an in-flight call sequence.
        String auth = "USER " + this.mUser + " " + this.mToken;
        // The verb is uppercased again so uploadFileRequest and executeRequest callers get the
        // same normalization; ReqID ties this request to its timing entry.
        Request r = reqBuilder.url(url).method(verb.toUpperCase(), rb)
                .addHeader("sdk-version", "0.0.1")
                .addHeader("Authorization", auth)
                .addHeader("ReqID", reqID)
                .addHeader("User-Agent", getUserAgent()).build();
        // A new client is built per call with 30 s read and write timeouts, a 15 s connect timeout
        // and no cache, so interceptor changes apply immediately.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .connectTimeout(15L, TimeUnit.SECONDS)
                .cache(null);
        // Interceptors run in the order they were added through addInteceptor.
        for (Interceptor itc : this.mInterceptors) {
            clientBuilder.addInterceptor(itc);
        }

        OkHttpClient client = clientBuilder.build();
        System.out.println("SEND:" + url);
        long startTS = System.currentTimeMillis();
        // execute() blocks the calling thread; if it throws, the IOException propagates and no
        // timing is pushed for this request.
        Response resp = client.newCall(r).execute();
        long endTS = System.currentTimeMillis();
        // Wall-clock milliseconds narrowed to int, e.g. start 1000 and end 1250 give 250.
        int elapsed = (int) (endTS - startTS);
        // Records the request ID with its duration in the shared Statistic instance; only calls
        // that returned a response are recorded, whatever their status.
        Statistic.i().push(reqID, elapsed);

        return resp;
    }

    /**
     * Every JSON endpoint goes through here: the verb is normalized, the content type is fixed to
     * application/json, and the body is read fully as text.
     */
    private String commonRequest(String verb, String path, String... args) throws IOException {
        Response resp = this.executeRequest(verb.toUpperCase(), path, "application/json", args);
        System.out.println("using http protocol: " + resp.protocol().name());
        ResponseBody rb = resp.body();
        String b = "";
        // ResponseBody.string() reads the whole body and closes it, which also releases the
        // response; a missing body leaves b empty.
        if (rb != null) {
            b = rb.string();
        }
        System.out.println("RECV: " + b.length() + " chars");
        int c = resp.code();
        // Only 2xx passes. A 204 yields "", and Gson parses "" to null, so callers that read
        // fields from the result need a body.
        if (c > 299 || c < 200) {
            // The status and full body travel in the exception, so callers can inspect the
            // server's error reply.
            throw new RequestException(c, b);
        }
        return b;
    }

    private String uploadFileRequest(String verb, String path, String field, String name, byte[] data) throws IOException {
        String url = this.mBase + path;
        MultipartBody.Builder mpBuilder = new MultipartBody.Builder();
        mpBuilder.setType(MultipartBody.FORM);
        // The bytes are sent as given; this method does no image encoding or size check.
        mpBuilder.addFormDataPart(field, name, RequestBody.create(MediaType.parse("image/*png"), data));
        Response resp = this.doRequest(verb.toUpperCase(), url, mpBuilder.build());
        System.out.println("using http protocol: " + resp.protocol().name());
        ResponseBody rb = resp.body();
        String b = "";
        if (rb != null) {
            b = rb.string();
        }
        System.out.println("RECV:" + b);
        int c = resp.code();
        // Same 2xx rule as commonRequest, so upload failures also surface as RequestException.
        if (c > 299 || c < 200) {
            throw new RequestException(c, b);
        }
        return b;
    }

    /**
     * Turns "/login" into "/api/portal/login"; a path without a leading slash is rejected before
     * any request.
     */
    private String portalUrl(String bizURL) {
        if (!bizURL.startsWith("/")) {
            throw new IllegalArgumentException("biz url must start with slash.");
        }
        return "/api/portal" + bizURL;
    }

    /**
     * Joins prefix and path, e.g. "/dev_logs/" with "/api/v2" gives "/api/v2/dev_logs/"; both
     * parts must start with a slash.
     */
    private String getBizUrl(String bizURL, String prefix) {
        if (!bizURL.startsWith("/")) {
            throw new IllegalArgumentException("bizurl must start with slash.");
        }
        if (!prefix.startsWith("/")) {
            throw new IllegalArgumentException("bizurl must start with slash.");
        }
        return prefix + bizURL;
    }


    /**
     * Logs in with the fixed mode "PUBLIC-APP" and returns the parsed response; it does not store
     * the token, so the caller must pass it to setToken before authenticated calls.
     */
    public userLoginResponse userLogin(String mobile, String pwd) throws IOException {
        String url = this.portalUrl("/login");

        userLoginRequest ulr = new userLoginRequest();
        ulr.loginName = mobile;
        ulr.password = pwd;
        ulr.mode = "PUBLIC-APP";
        // The empty string is the query slot, so the JSON becomes the body and the URL gets no
        // "?".
        String s = this.commonRequest("POST", url, "", gson.toJson(ulr));
        return gson.fromJson(s, userLoginResponse.class);
    }

    /**
     * Uploads as a multipart PUT and returns only the avatar field of the reply.
     */
    public String uploadUserAvatar(byte[] b) throws IOException {

        String s = this.uploadFileRequest("PUT", this.portalUrl("/profile/avatar"), "avatar", "avatar.png", b);
        changeUserAvatarResponse cr = gson.fromJson(s, changeUserAvatarResponse.class);
        return cr.avatar;
    }

    public void changeUserNickName(String nickName) throws IOException {
        String url = this.portalUrl("/profile/nickname");
        changeUserNickNameRequest cnr = new changeUserNickNameRequest();
        cnr.nickName = nickName;

        this.commonRequest("PUT", url, "", gson.toJson(cnr));
    }

    public void changeProfilePassword(String oldPwd, String newPwd) throws IOException {
        String url = this.portalUrl("/profile/password");
        changeProfilePasswordRequest cpr = new changeProfilePasswordRequest();
        cpr.oldPwd = oldPwd;
        cpr.newPwd = newPwd;
        this.commonRequest("POST", url, "", gson.toJson(cpr));
    }

    /**
     * Sent with no body, so executeRequest supplies an empty application/json body; the stored
     * user and token are left in place afterwards.
     */
    public void userLogout() throws IOException {
        String url = this.portalUrl("/logout");
        this.commonRequest("POST", url);
    }


    /**
     * Like userLogin but with an SMS code; the returned token likewise is not stored here.
     */
    public userLoginResponse smsLogin(String mobile, String code) throws IOException {
        String url = this.portalUrl("/smslogin");
        smsLoginRequest slr = new smsLoginRequest();
        slr.phone = mobile;
        slr.code = code;

        String s = this.commonRequest("POST", url, "", gson.toJson(slr));
        return gson.fromJson(s, userLoginResponse.class);
    }

    /**
     * The caller's request object is serialized as given, and the reply is parsed as a login
     * response.
     */
    public userLoginResponse registUser(userRegistRequest urr) throws IOException {
        String url = this.portalUrl("/register");
        String s = this.commonRequest("POST", url, "", gson.toJson(urr));
        return gson.fromJson(s, userLoginResponse.class);
    }

    /**
     * Asks the server to send an SMS code; the reply body is ignored and only the status is
     * checked.
     */
    public void getSmsCode(String phone) throws IOException {
        String url = this.portalUrl("/smscode");
        smsCodeRequest scr = new smsCodeRequest();
        scr.phone = phone;
        this.commonRequest("POST", url, "", gson.toJson(scr));
    }

    public void resetUserPassword(String phone, String smsCode, String newPwd) throws IOException {
        String url = this.portalUrl("/resetpwd");
        resetPasswordRequest rpr = new resetPasswordRequest(phone, smsCode, newPwd);
        this.commonRequest("POST", url, "", gson.toJson(rpr));
    }

    /**
     * Fetches the whole device list in one call; pageDeviceLists below returns one page.
     */
    public deviceSimpleInfo[] getAllDeviceLists() throws IOException {
        String b = this.commonRequest("GET", this.portalUrl("/light/alldevices"));
        return gson.fromJson(b, deviceSimpleInfo[].class);
    }

    /**
     * Validates before sending, so page 0 or count 0 throws without a network call; page 2 with
     * count 20 sends "page=2&count=20".
     */
    public deviceSimpleInfo[] pageDeviceLists(int page, int count) throws IOException {
        checkPagination(page, count);
        String pageParams = getPageParams(page, count);
        String b = this.commonRequest("GET", this.portalUrl("/light/devices"), pageParams);
        return gson.fromJson(b, deviceSimpleInfo[].class);
    }

    /**
     * Both values are 1-based and must be at least 1.
     */
    private void checkPagination(int page, int count) {
        if (page <= 0) {
            throw new IllegalArgumentException("page must begin with 1");
        }
        if (count <= 0) {
            throw new IllegalArgumentException("count must begin with 1");
        }
    }

    /**
     * IDs are concatenated into the path unchecked, so negative IDs are sent as they are, e.g.
     * "/light/devices/-1".
     */
    public deviceBaseInfo getDevBaseInfo(int deviceID) throws IOException {
        String s = this.commonRequest("GET", this.portalUrl("/light/devices/" + deviceID));
        return gson.fromJson(s, deviceBaseInfo.class);
    }

    public lightNodeInfo[] getDevLightNodesInfo(int deviceID) throws IOException {
        String s = this.commonRequest("GET", this.portalUrl("/light/lights_info/" + deviceID));
        return gson.fromJson(s, lightNodeInfo[].class);
    }

    public lightLineInfo[] getLightLinesInfo(int deviceID) throws IOException {
        String s = this.commonRequest("GET", this.portalUrl("/light/lines_info/" + deviceID));
        return gson.fromJson(s, lightLineInfo[].class);
    }

    public lightLineInfo getLineInfo(int lineID) throws IOException {
        String s = this.commonRequest("GET", this.portalUrl("/light/lines/" + lineID));
        return gson.fromJson(s, lightLineInfo.class);
    }

    public deviceSimcardInfo getDeviceSimInfo(int deviceID) throws IOException {
        String s = this.commonRequest("GET", this.portalUrl("/light/devices/" + deviceID + "/siminfo"));
        return gson.fromJson(s, deviceSimcardInfo.class);
    }

    public deviceLocationInfo getDeviceLbsInfo(int deviceID) throws IOException {
        String s = this.commonRequest("GET", this.portalUrl("/light/devices/" + deviceID + "/lbsinfo"));
        return gson.fromJson(s, deviceLocationInfo.class);
    }


    /**
     * Returns only the new light's ID from the reply.
     */
    public int addDeviceLightNode(int deviceID, addLightNodeRequest alnr) throws IOException {
        String url = this.portalUrl("/light/devices/" + deviceID + "/lights");
        String s = this.commonRequest("POST", url, "", gson.toJson(alnr));
        addLightNodeResponse lnr = gson.fromJson(s, addLightNodeResponse.class);
        return lnr.lightID;
    }

    public void deleteLightNode(int lightNodeID) throws IOException {
        this.commonRequest("DELETE", this.portalUrl("/light/lights/" + lightNodeID));
    }

    public void modifyLightNode(int lightID, modifyLightNodeRequest mlnr) throws IOException {
        this.commonRequest("PUT", this.portalUrl("/light/lights/" + lightID), "", gson.toJson(mlnr));
    }

    public void modifyLightName(int lightID, String name) throws IOException {
        String url = this.portalUrl("/light/lights/" + lightID + "/name");
        changeNameRequest cnr = new changeNameRequest();
        cnr.name = name;

        this.commonRequest("PUT", url, "", gson.toJson(cnr));
    }

    /**
     * Unlike modifyLightName, this sends the name to the line resource itself rather than to a
     * "/name" sub-path.
     */
    public void modifyLineName(int lineId, String name) throws IOException {
        String url = this.portalUrl("/light/lines/" + lineId);
        changeNameRequest cnr = new changeNameRequest();
        cnr.name = name;

        this.commonRequest("PUT", url, "", gson.toJson(cnr));
    }

    /**
     * Wired and Wi-Fi gateways go to different collections but share the addDeviceResponse reply
     * type.
     */
    public addDeviceResponse addDeviceGateway(addDeviceRequest adr) throws IOException {
        String url = this.portalUrl("/devices/");
        String s = this.commonRequest("POST", url, "", gson.toJson(adr));
        return gson.fromJson(s, addDeviceResponse.class);
    }

    public addDeviceResponse addWifiDeviceGateway(addWifiDeviceRequest adr) throws IOException {
        String url = this.portalUrl("/wifi-devices/");
        String s = this.commonRequest("POST", url, "", gson.toJson(adr));
        return gson.fromJson(s, addDeviceResponse.class);
    }


    /**
     * The chip ID is placed in the path's own query string without encoding; the empty query
     * argument stops executeRequest from adding a second "?".
     */
    public String searchDeviceByChipID(String cid) throws IOException {
        String url = this.portalUrl("/device_search/by_chip_id?chip_id=" + cid);
        String s = this.commonRequest("GET", url, "");
        searchDeviceByChip cr = gson.fromJson(s, searchDeviceByChip.class);

        return cr.state;
    }

    public void deleteDevice(int deviceID) throws IOException {
        this.commonRequest("DELETE", this.portalUrl("/devices/" + deviceID));
    }

    /**
     * Updates an existing device with POST rather than PUT.
     */
    public void modifyDeviceGateway(int deviceID, modifyDeviceRequest mdr) throws IOException {
        String url = this.portalUrl("/devices/" + deviceID);
        this.commonRequest("POST", url, "", gson.toJson(mdr));
    }

    public deviceDetailInfoResponse getDeviceDetailInfo(int deviceID) throws IOException {
        String s = this.commonRequest("GET", this.portalUrl("/devices/" + deviceID));
        return gson.fromJson(s, deviceDetailInfoResponse.class);
    }

    public deviceDestInfo parseDest(String dest) {
        String d = dest.toLowerCase();
        deviceDestInfo ddi = new deviceDestInfo();
        if (d.startsWith("line://")) {
            ddi.destType = "line";
            ddi.destID = Integer.valueOf(d.substring(7));
            return ddi;
        }
        if (d.startsWith("light://")) {
            ddi.destType = "light";
            ddi.destID = Integer.valueOf(d.substring(8));
            return ddi;
        }
        // Any other scheme yields null rather than an exception, so callers must null-check.
        System.out.println("unknown dest protocol.");
        return null;
    }

    /**
     * A POST that returns the current state of each line of the light.
     */
    public lightLineInfo[] queryLightAllLineState(int lightID) throws IOException {
        String s = this.commonRequest("POST", this.portalUrl("/light/proto/lights-lines/" + lightID));
        return gson.fromJson(s, lightLineInfo[].class);
    }


    /**
     * Sets every line of one light to the same on/off state in a single request.
     */
    public void batchLightLineState(int lightID, boolean state) throws IOException {
        String url = this.portalUrl("/light/proto/lights-batch/" + lightID);
        stateRequest sr = new stateRequest();
        sr.state = state;
        this.commonRequest("POST", url, "", gson.toJson(sr));
    }

    public void singleLightLineState(int lineID, boolean state) throws IOException {
        String url = this.portalUrl("/light/proto/lines/" + lineID);
        stateRequest sr = new stateRequest();
        sr.state = state;
        this.commonRequest("POST", url, "", gson.toJson(sr));
    }

    /**
     * Reads the brightness with a POST and returns the bright field of the reply.
     */
    public int getLightLineBright(int lineID) throws IOException {
        String s = this.commonRequest("POST", this.portalUrl("/light/proto/lines/" + lineID + "/get-brights"));
        brightRequestResponse brr = gson.fromJson(s, brightRequestResponse.class);
        return brr.bright;
    }

    /**
     * The same brightRequestResponse type serves as the request body here.
     */
    public void changeLightLineBright(int lineID, int bright) throws IOException {
        String url = this.portalUrl("/light/proto/lines/" + lineID + "/set-brights");
        brightRequestResponse brr = new brightRequestResponse();
        brr.bright = bright;
        this.commonRequest("POST", url, "", gson.toJson(brr));
    }

    public void fireDeviceState(int deviceID, boolean state) throws IOException {
        String url = this.portalUrl("/light/proto/fire/" + deviceID);
        fireActionRequest far = new fireActionRequest();
        // The boolean maps to 1 for true and 0 for false in the JSON action field.
        far.action = state ? 1 : 0;
        this.commonRequest("POST", url, "", gson.toJson(far));
    }

    public void setLightSpeechOption(int lightID, boolean enable) throws IOException {
        String url = this.portalUrl("/lights/" + lightID + "/speech");
        lightSpeechOptionRequest lsr = new lightSpeechOptionRequest();
        lsr.enable = enable;
        this.commonRequest("POST", url, "", gson.toJson(lsr));
    }

    public lightNodeSimpleInfo getLightNodeSimpleInfo(int lightID) throws IOException {
        String s = this.commonRequest("GET", this.portalUrl("/lights/" + lightID + "/"));
        return gson.fromJson(s, lightNodeSimpleInfo.class);
    }

    public void rebootDevice(int deviceID) throws IOException {
        this.commonRequest("POST", this.portalUrl("/light/proto/reboot/" + deviceID));
    }

    /**
     * Package-private. It appends the given entries to the request's metrics list and sends them;
     * this request itself goes through doRequest, so its own timing is also pushed to Statistic.
     */
    void uploadApiElapsedStatistic(apiElapsedStatistic[] as) throws IOException {
        String url = this.portalUrl("/http_statistic");
        apiElapsedStatisticRequest mr = new apiElapsedStatisticRequest();
        mr.metrics.addAll(Arrays.asList(as));
        this.commonRequest("POST", url, "", gson.toJson(mr));
    }


    public serverAboutInfo getAboutInfo() throws IOException {
        String s = this.commonRequest("GET", this.portalUrl("/light/app-about"));
        return gson.fromJson(s, serverAboutInfo.class);
    }


    /**
     * No checkPagination here, so invalid pages reach the server. Page 1, count 10 with
     * includeRead gives "page=1&count=10&level=ALL&readstat=ALL"; without it, readstat is omitted.
     */
    public userMessageListResponse getUserMessageList(int page, int count, boolean includeRead) throws IOException {
        String url = this.portalUrl("/messages/");
        String pageParams = getPageParams(page, count);
        pageParams += "&level=ALL";
        if (includeRead) {
            pageParams += "&readstat=ALL";
        }

        String s = this.commonRequest("GET", url, pageParams);
        return gson.fromJson(s, userMessageListResponse.class);
    }

    public userMessageInfo getUserMessage(int messageID) throws IOException {
        String s = this.commonRequest("GET", this.portalUrl("/messages/" + messageID));
        return gson.fromJson(s, userMessageInfo.class);
    }


    /**
     * PUT without a body; executeRequest supplies an empty JSON body.
     */
    public void setMessageRead(int messageID) throws IOException {
        this.commonRequest("PUT", this.portalUrl("/messages/" + messageID + "/read"));
    }


    public void deleteUserMessage(int messageID) throws IOException {
        this.commonRequest("DELETE", this.portalUrl("/messages/" + messageID));
    }


    public deviceEventInfo[] getDeviceEventList(int deviceID) throws IOException {
        String s = this.commonRequest("GET", this.portalUrl("/device_events/" + deviceID));
        return gson.fromJson(s, deviceEventInfo[].class);
    }


    public userMsgStatisticResponse getUserMsgStatistic() throws IOException {
        String s = this.commonRequest("GET", this.portalUrl("/message_statistic"));
        return gson.fromJson(s, userMsgStatisticResponse.class);
    }

    public addAppResponse addApp(addAppRequest ar) throws IOException {
        String url = this.portalUrl("/apps/");
        String s = this.commonRequest("POST", url, "", gson.toJson(ar));
        return gson.fromJson(s, addAppResponse.class);
    }

    /**
     * Also skips checkPagination, unlike pageDeviceLists and getDeviceTimerList.
     */
    public appListResponse getAppList(int page, int count) throws IOException {
        String url = this.portalUrl("/apps/");
        String s = this.commonRequest("GET", url, getPageParams(page, count));
        return gson.fromJson(s, appListResponse.class);
    }

    // returns the first app, creating a "DEFAULT" app when the user has none
    public appDetailInfo getDefaultApp() throws IOException {
        // Looks only at the first page of up to 100 apps, and the apps array must be present in
        // the reply.
        appListResponse alr = getAppList(1, 100);
        if (alr.apps.length > 0) {
            return alr.apps[0];
        }

        // The addApp reply is ignored; the list is fetched again to pick up the new app.
        addAppRequest ar = new addAppRequest();
        ar.name = "DEFAULT";
        this.addApp(ar);
        alr = getAppList(1, 100);
        // If the list is still empty after creating the app, it throws IllegalArgumentException
        // with an empty message.
        if (alr.apps.length == 0) {
            throw new IllegalArgumentException("");
        }
        return alr.apps[0];
    }


    public appDetailInfo getAppInfo(int appID) throws IOException {
        String s = this.commonRequest("GET", this.portalUrl("/apps/" + appID));
        return gson.fromJson(s, appDetailInfo.class);
    }

    public void modifyAppInfo(int appID, modifyAppRequest maq) throws IOException {
        this.commonRequest("POST", this.portalUrl("/apps/" + appID), "", gson.toJson(maq));
    }


    public void deleteApp(int appID) throws IOException {
        this.commonRequest("DELETE", this.portalUrl("/apps/" + appID));
    }

    public appSimpleInfo[] getAllAppListSimple() throws IOException {
        String s = this.commonRequest("GET", this.portalUrl("/all-apps/simple"));
        return gson.fromJson(s, appSimpleInfo[].class);
    }

    /**
     * Timers live under the device's "/cron/" path, and paging is validated first.
     */
    public deviceTimerListResponse getDeviceTimerList(int deviceID, int page, int count) throws IOException {
        checkPagination(page, count);
        String url = this.portalUrl("/devices/" + deviceID + "/cron/");
        String s = this.commonRequest("GET", url, getPageParams(page, count));
        return gson.fromJson(s, deviceTimerListResponse.class);
    }

    /**
     * Builds the paging query without a leading "?", which executeRequest adds.
     */
    private static String getPageParams(int page, int count) {
        return "page=" + page + "&count=" + count;
    }

    /**
     * The timer is created under the device's cron collection; disableDeviceTimer and
     * resumeDeviceTimer later address it by its own ID.
     */
    public addDeviceTimerResponse addDeviceTimer(int deviceID, addDeviceTimerRequest adtr) throws IOException {
        String url = this.portalUrl("/devices/" + deviceID + "/cron/");
        String s = this.commonRequest("POST", url, "", gson.toJson(adtr));
        return gson.fromJson(s, addDeviceTimerResponse.class);
    }

    public void deleteDeviceTimer(int deviceID, int timerID) throws IOException {
        this.commonRequest("DELETE", this.portalUrl("/devices/" + deviceID + "/cron/" + timerID));
    }

    /**
     * Returns only the shortID field of the reply.
     */
    public int addUserShortcut(String dst) throws IOException {
        String url = this.portalUrl("/shortcuts");
        addShortcutRequest asr = new addShortcutRequest();
        asr.dest = dst;
        String s = this.commonRequest("POST", url, "", gson.toJson(asr));
        return gson.fromJson(s, addShortcutResponse.class).shortID;
    }

    public userShortcutInfo[] getUserShortcutList() throws IOException {
        String s = this.commonRequest("GET", this.portalUrl("/shortcuts"));
        return gson.fromJson(s, userShortcutInfo[].class);
    }

    /**
     * The trailing slash is part of the path sent.
     */
    public void deleteShortcut(int shortcutID) throws IOException {
        this.commonRequest("DELETE", this.portalUrl("/shortcuts/" + shortcutID + "/"));
    }

    public userShortcutInfo searchShortcut(String dst) throws IOException {
        String url = this.portalUrl("/search-shortcuts");
        String s = this.commonRequest("GET", url, "dest=" + dst);
        return gson.fromJson(s, userShortcutInfo.class);
    }


    public appUpgradeResponse checkNewVersion(appUpgradeRequest aqr) throws IOException {
        String url = this.portalUrl("/android-app/upgrade/checker");
        String s = this.commonRequest("POST", url, "", gson.toJson(aqr));
        return gson.fromJson(s, appUpgradeResponse.class);
    }


    /**
     * Uses a path outside both prefixes, appended straight to the base; a non-2xx reply comes back
     * as RequestException.
     */
    public void ServerErrorTest() throws IOException {
        this.commonRequest("GET", "/14125/afeiidafd", "dest=");
    }


    /**
     * One of the /api/v2 calls, built with getBizUrl instead of portalUrl; the reply is a plain
     * JSON array of strings.
     */
    public String[] loadDeviceCapalibityList(int deviceID) throws IOException {
        String url = this.getBizUrl("/devices/" + deviceID + "/capabilities", "/api/v2");
        String s = this.commonRequest("GET", url);
        return gson.fromJson(s, String[].class);
    }


    /**
     * Also on /api/v2, reading the device's "e01" capability path.
     */
    public socketElectricResponse getDeviceSocketElectricStatistic(int deviceID) throws IOException {
        String url = this.getBizUrl("/devices/" + deviceID + "/capability/e01/", "/api/v2");
        String s = this.commonRequest("GET", url);
        return gson.fromJson(s, socketElectricResponse.class);
    }


    /**
     * Disable and resume share the same URL and differ only in the method field of the body.
     */
    public void disableDeviceTimer(int deviceID, int timerID) throws IOException {
        String url = this.portalUrl("/devices/" + deviceID + "/cron/" + timerID);
        deviceTimerOperationRequest dtor = new deviceTimerOperationRequest();
        dtor.method = "DISABLE";
        this.commonRequest("PUT", url, "", gson.toJson(dtor));
    }


    public void resumeDeviceTimer(int deviceID, int timerID) throws IOException {
        String url = this.portalUrl("/devices/" + deviceID + "/cron/" + timerID);
        deviceTimerOperationRequest dtor = new deviceTimerOperationRequest();
        dtor.method = "RESUME";
        this.commonRequest("PUT", url, "", gson.toJson(dtor));
    }

    /**
     * The URL is built before validation, but checkPagination still runs before any request is
     * sent.
     */
    public deviceUserLogResponse fetchDeviceControlHistory(int page, int count) throws IOException {
        String url = this.getBizUrl("/dev_logs/", "/api/v2");

        checkPagination(page, count);

        String pageParams = getPageParams(page, count);
        String js = this.commonRequest("GET", url, pageParams);
        return gson.fromJson(js, deviceUserLogResponse.class);
    }


    /**
     * Standalone entry point that prints what addDeviceRequest.extractV2Qr returns for a fixed
     * sample string; it needs no Android context or network.
     */
    public static void main(String[] args) {
        String s = addDeviceRequest.extractV2Qr("https://light.vendor.example/v2/1RdRhB");
        System.out.println(s);
    }
}
