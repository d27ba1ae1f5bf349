/*
 * Request body carrying only the dest a new shortcut points to.
 */
package cn.gartaro.light.esdk.request;

public class addShortcutRequest {
    public String dest;
}
