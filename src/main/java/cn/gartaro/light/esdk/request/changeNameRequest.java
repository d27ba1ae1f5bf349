/*
 * Request body carrying only a name field for a rename call.
 */
package cn.gartaro.light.esdk.request;

public class changeNameRequest {
    public String name;
}
