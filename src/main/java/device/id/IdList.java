/*
 * Holds an int code together with an array of names, both stored as passed.
 */
package device.id;

public final class IdList {
    public final int code;
    public final String[] names;

    public IdList(int code, String[] names) {
        this.code = code;
        this.names = names;
    }
}
