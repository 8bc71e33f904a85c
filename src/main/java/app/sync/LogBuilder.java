package app.sync;

/**
 * Shared pieces of the SDK's toString, hashCode and log-line code.
 */
public final class LogBuilder {
    private LogBuilder() {
    }

    /** One step of a data-class hash: (hash + the long's hash) * factor. */
    public static int hashLong(long value, int hash, int factor) {
        return (hash + Long.hashCode(value)) * factor;
    }

    /** One step of a data-class hash: (hash + the string's hash) * factor. */
    public static int hashString(int hash, int factor, String value) {
        return (hash + value.hashCode()) * factor;
    }

    public static StringBuilder startBuilder(String a, String b, String c, String d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }

    public static StringBuilder startLog(String a, Object b, String c, Object d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }

    public static void appendValues(StringBuilder sb, int a, String b, int c, String d) {
        sb.append(a).append(b).append(c).append(d);
    }

    public static String finishWith(StringBuilder sb, long value, char end) {
        return sb.append(value).append(end).toString();
    }
}
