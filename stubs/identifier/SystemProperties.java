// Stand-in for the OAID library's system-property reader (the library is not served): reads
// android.os.SystemProperties, which apps can reach only by reflection.
package identifier;

public final class SystemProperties {
    public static String get(String key, String def) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class, String.class).invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
