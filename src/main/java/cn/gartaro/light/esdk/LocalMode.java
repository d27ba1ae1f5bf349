/*
 * Talks to a gateway over the local Wi-Fi network by plain HTTP, through one shared instance that
 * holds the target host and port. Callers first set the address with i(host, port). The public
 * methods then each call commonRequest, which builds and runs the request synchronously through
 * executeRequest and turns any non-2xx status into a RequestException. JSON replies are parsed
 * with Gson, while the status endpoint returns a plain integer bitmask.
 */
package cn.gartaro.light.esdk;

import cn.gartaro.light.esdk.request.lmode.accessPointInfo;
import cn.gartaro.light.esdk.request.lmode.deviceInfo;

import com.google.gson.Gson;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * LocalMode类通过wifi与网关进行通信，提供局域网模式相关的接口
 */
public class LocalMode {
    /**
     * 私有构造方法，防止外部构造实例
     */
    private LocalMode() {
    }

    /**
     * LocalMode常量实例
     */
    private static LocalMode inst = new LocalMode();

    /**
     * 通信使用的host地址
     */
    private String mHost = "";

    /**
     * Reset to 80 whenever i(host) is called without a port.
     */
    private int mPort = 80;

    /**
     * 对js数据进行解析
     */
    private final Gson gson = new Gson();

    /**
     * 验证ip地址是否合法
     *
     * @param ip ip地址
     * @return 如果合法，返回true；否则返回false
     */
    private static boolean validIP(String ip) {
        try {
            if (ip == null || ip.isEmpty()) {
                return false;
            }

            // The split drops trailing empty pieces, so "1.2.3.4." still yields four parts, and
            // the endsWith check below rejects that case. An empty middle piece, as in "1..2.3",
            // makes parseInt throw and lands in the catch.
            String[] parts = ip.split("\\.");
            if (parts.length != 4) {
                return false;
            }

            for (String s : parts) {
                int i = Integer.parseInt(s);
                if ((i < 0) || (i > 255)) {
                    return false;
                }
            }
            return !ip.endsWith(".");
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * 初始化局域网模式通信的路径
     *
     * @param host 设置局域网模式的通信路径
     * @return 返回局域网模式通信的LocalMode实例
     */
    public static LocalMode i(String host, int... port) {
        // The host is stored before the port count is checked, so passing two or more ports throws
        // after mHost has already changed.
        if (!validIP(host))
            throw new IllegalArgumentException("error host ipv4 format.");
        inst.mHost = host;
        if (port.length>1)
            throw new IllegalArgumentException("arguments length too large, just one used for port");
        if (port.length==1) {
            inst.mPort = port[0];
        }
        if (port.length==0) {
            inst.mPort = 80;
        }
        return inst;
    }

    /**
     * 获得LocalMode常量实例。
     *
     * @return LocalMode常量实例
     */
    public static LocalMode i() {
        return inst;
    }

    /**
     * @param method 请求方法
     * @param path   请求地址
     * @param args   可选参数：依次为query和body(necessary)和contentType(optional)
     * @return 返回Response对象
     */
    private Response executeRequest(@NotNull String method, @NotNull String path, String... args) throws IOException {
        String query = "";
        String body = "";
        String contentType = "application/json";
        // Arguments are positional: one gives the query only, two add a body, and three also
        // override the content type. With an empty body no typed request body is built, so the
        // content type then has no effect.
        if (args.length == 1) {
            query = args[0];
        } else if (args.length == 2) {
            query = args[0];
            body = args[1];
        } else if (args.length == 3) {
            query = args[0];
            body = args[1];
            contentType = args[2];
        } else if (args.length > 3) {
            throw new IllegalArgumentException("arguments length too large");
        }
        Request.Builder builder = new Request.Builder();
        final String baseUrl = "http://" + mHost + ":" + mPort + path;
        String reqStr = baseUrl;
        if (!query.isEmpty()) {
            reqStr = baseUrl + "?" + query;
        }
        RequestBody reqb = null;
        if (!body.isEmpty()) {
            reqb = RequestBody.create(MediaType.get(contentType), body);
        }
        method = method.toUpperCase();
        // OkHttp refuses a POST without a body, so an empty one is supplied; setDevReconnect and
        // lineStateChange depend on this when they pass an empty body.
        if (method.equals("POST") && reqb == null) {
            reqb = RequestBody.create(null, new byte[0]);
        }
        Request request = builder
                .url(reqStr)
                .method(method, reqb)
                .build();
        // A new client is built for each request, with 5 s to connect and 10 s each to read and
        // write, and no response cache.
        OkHttpClient client = new OkHttpClient
                .Builder()
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .cache(null)
                .build();
        // 查询串中可能带有wifi密码，不写入日志
        String logUrl = reqStr;
        // Everything from the first '?' on is cut before printing, so query values never reach the
        // log; the body is still printed in full.
        int queryStart = logUrl.indexOf('?');
        if (queryStart >= 0) {
            logUrl = logUrl.substring(0, queryStart);
        }
        System.out.println("SEND:" + logUrl);
        System.out.println("BODY:" + body);
        return client.newCall(request).execute();
    }

    /**
     * @param method 请求方法
     * @param path   请求地址
     * @param args   可选参数：依次为query和body
     * @return String 返回请求的响应数据
     */
    private String commonRequest(@NotNull String method, @NotNull String path, String... args) throws IOException {
        Response response = executeRequest(method, path, args);

        String msg = "";
        final ResponseBody responseBody = response.body();
        if (responseBody != null) {
            // The body is read before the status check so that the text of an error reply can be
            // handed to RequestException for parsing.
            msg = responseBody.string();
        }
        System.out.println("RECV:" + msg);

        final int code = response.code();
        // Only statuses from 200 to 299 count as success; a 404 or a 500, for example, throws.
        // Since RequestException is an IOException, callers handle it along with other I/O
        // failures.
        if (code > 299 || code < 200) {
            throw new RequestException(code, msg);
        }
        return msg;
    }

    /**
     * 通过局域网模式的wifiSave方法将以ssid和password保存到本地
     *
     * @param ssid     路由器的id
     * @param password 路由器的密码
     */
    public void wifiSave(String ssid, String password) throws IOException {
        String query = "s=" + encodeQueryValue(ssid) + "&p=" + encodeQueryValue(password);
        String body = commonRequest("POST", "/device/wifi/save", query);
        System.out.println(body);
    }

    private static String encodeQueryValue(String value) throws IOException {
        // URLEncoder turns spaces into '+', which is then replaced by %20. For example, "my net"
        // becomes "my%20net", while a literal plus in the input has already been encoded as %2B
        // and is left alone.
        return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
    }

    /**
     * 通过局域网模式获取网关信息
     *
     * @return 返回网关信息
     */
    public deviceInfo deviceInfo() throws IOException {
        String deviceInfoStr = commonRequest("GET", "/device/info");
        return gson.fromJson(deviceInfoStr, deviceInfo.class);
    }

    public void setDevReconnect() throws IOException {
        commonRequest("POST", "/gartaro/reconnect", "", "");
    }

    /**
     * 通过局域网模式的wifiScan方法获得周围的wifi并返回给accessPointInfo[]
     *
     * @return accessPointInfo[]
     */
    public accessPointInfo @NotNull [] wifiScan() throws IOException {
        String body = commonRequest("GET", "/device/wifi/scan");
        return gson.fromJson(body, accessPointInfo[].class);
    }

    public void lineBatchChange(boolean onOff) throws IOException {
        // No line index: the device sets every line.
        commonRequest("POST", "/lmode/state", "s=" + (onOff ? 1 : 0));
    }

    /**
     * Bit i of the decimal reply gives the state of line i. For example, a body of "5" with
     * lineCount 3 gives bits 1, 0, 1 and so {true, false, true}. A reply that is not a decimal
     * integer raises NumberFormatException rather than an IOException.
     */
    public boolean @NotNull [] statusQuery(final int lineCount) throws IOException {
        String body = commonRequest("GET", "/lmode/status");
        int source = Integer.valueOf(body, 10);
        System.out.println("got local mode status: " + body);
        boolean[] out = new boolean[lineCount];
        for (int i = 0; i != lineCount; ++i) {
            int mask = 1 << i;
            int digit = (mask & source) >> i;
            out[i] = digit == 1;
        }
        return out;
    }

    public void lineStateChange(int index, boolean onOff) throws IOException {
        // Unlike lineBatchChange, this query names a single line by index, and the empty body and
        // content type lead to an empty POST body.
        commonRequest("POST", "/lmode/state",
                "i=" + index + "&s=" + (onOff ? 1 : 0), "", "");
    }

    public static void main(String[] args) {
       LocalMode localMode = LocalMode.i(args.length > 0 ? args[0] : "192.168.10.177");
        deviceInfo deviceInfo = null;
        try {
            deviceInfo = localMode.deviceInfo();
            System.out.println(deviceInfo.chipID);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
