/*
 * Paging parameters: the page to fetch and the item count for it.
 */
package cn.gartaro.light.esdk.request;

public class paginationRequest {
    public int page;
    public int count;
}
