/*
 * A shortcut entry with position, dest string, name and boolean state.
 */
package cn.gartaro.light.esdk.response;

public class userShortcutInfo {
    public int id;
    public int position;
    public String dest;
    public String name;
    public boolean state;
}
