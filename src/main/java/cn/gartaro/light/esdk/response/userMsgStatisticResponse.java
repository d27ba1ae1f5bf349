/*
 * A message count together with a messages array.
 */
package cn.gartaro.light.esdk.response;

public class userMsgStatisticResponse {
    public int count;
    public userMessageInfo[] messages;
}
