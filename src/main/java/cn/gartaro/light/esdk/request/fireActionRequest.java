/*
 * Request body carrying a single integer action code to fire.
 */
package cn.gartaro.light.esdk.request;

public class fireActionRequest {
    public int action;
}
