package app.camera;

public abstract class ByteChecks {
    /**
     * Returns whether the specified byte is not a UTF-8 continuation byte (10xxxxxx).
     */
    public static boolean isUtf8Start(byte b) {
        // As a signed byte, 0xBF is -65. So 0x00-0x7F and 0xC0-0xFF pass.
        return b > (byte) 0xBF;
    }
}
