/*
 * Wraps a single bright value returned by the server.
 */
package cn.gartaro.light.esdk.response;

public class brightRequestResponse {
    public int bright;
}
