/*
 * Request body carrying only a method string for a timer operation.
 */
package cn.gartaro.light.esdk.request;

public class deviceTimerOperationRequest {
    public String method;
}
