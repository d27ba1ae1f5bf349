/*
 * One page of user messages, with paging fields from Pagination.
 */
package cn.gartaro.light.esdk.response;

public class userMessageListResponse extends  Pagination{
    public userMessageInfo[] messages;
}
