/*
 * Immutable record of an int kind and three strings (label, token and extra), each stored exactly
 * as passed.
 */
package device.id;

public final class Params {
    public final int kind;
    public final String label;
    public final String token;
    public final String extra;

    public Params(int kind, String label, String token, String extra) {
        this.kind = kind;
        this.label = label;
        this.token = token;
        this.extra = extra;
    }
}
