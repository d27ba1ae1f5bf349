/*
 * Error body with a numeric code and a msg string.
 */
package cn.gartaro.light.esdk.response;

public class errorResponse {
    public int code;
    public String msg;
}
