/*
 * Paging fields page, count and total, inherited by the list response classes.
 */
package cn.gartaro.light.esdk.response;

public class Pagination {
    public int page;
    public int count;
    public int total;
}
