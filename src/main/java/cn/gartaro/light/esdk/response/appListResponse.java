/*
 * One page of apps; page, count and total come from Pagination.
 */
package cn.gartaro.light.esdk.response;

public class appListResponse extends Pagination {
    public appDetailInfo[] apps;
}
