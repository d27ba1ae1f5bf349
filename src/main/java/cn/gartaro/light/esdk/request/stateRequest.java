/*
 * Request body carrying a single boolean state value.
 */
package cn.gartaro.light.esdk.request;

public class stateRequest {
    public boolean state;
}
