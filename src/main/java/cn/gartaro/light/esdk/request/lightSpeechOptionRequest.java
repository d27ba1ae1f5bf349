/*
 * Request body carrying one enable flag for the speech option.
 */
package cn.gartaro.light.esdk.request;

public class lightSpeechOptionRequest {
    public boolean enable;
}
