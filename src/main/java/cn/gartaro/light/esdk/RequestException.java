/*
 * Carries the details of a failed local HTTP request: the HTTP status plus an API code and message
 * that Gson parses from the JSON error body. When the body is not valid JSON, the HTTP status
 * doubles as the API code and the message comes from msgWithHttpCode.
 */
package cn.gartaro.light.esdk;

import cn.gartaro.light.esdk.response.errorResponse;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

/**
 * 请求异常
 */
public class RequestException extends IOException {
    private int httpCode;
    private int apiCode;
    private String msg;

    RequestException(int httpCode , String rawMsg) {
        this.httpCode = httpCode;

        // An empty body skips parsing, which leaves apiCode at 0 and msg null.
        if (!rawMsg.isEmpty()) {
            final Gson gson = new Gson();
            errorResponse errResponse;
            try {
                errResponse = gson.fromJson(rawMsg, errorResponse.class);
                this.apiCode = errResponse.code;
                this.msg = errResponse.msg;
            } catch (JsonSyntaxException e) {
                this.apiCode = httpCode;
                this.msg = msgWithHttpCode(httpCode);
            }
        }
    }

    /**
     * 错误请求的状态码 HTTP CODE
     * @return httpCode
     */
    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    /**
     * API的错误码
     * @return apiCode
     */
    public int getApiCode() {
        return apiCode;
    }

    public void setApiCode(int apiCode) {
        this.apiCode = apiCode;
    }

    /**
     * API的错误信息
     * @return msg
     */
    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    private static String msgWithHttpCode(int httpCode) {
        String msg;
        // Chosen by range: 400 to 499 gets the request-error text, 500 and above the unknown-error
        // text, and anything below 400 the unknown-code text.
        if (httpCode >= 400 && httpCode < 500) {
            msg = "服务器返回请求出错，请检查请求方式是否正确";
        } else if (httpCode >= 500) {
            msg = "服务器返回未知错误！";
        } else {
            msg = "服务器返回未知错误码";
        }
        return msg;
    }
}
