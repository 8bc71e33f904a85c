package app.camera;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the channel entry (id 0x71777777, a JSON string) that the packaging step writes into the
 * APK Signing Block, the block between the last zip entry and the central directory.
 */
public final class ApkChannelReader {
    private static final int CHANNEL_ID = 0x71777777;
    private static final long MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    private static final long MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"

    /** The channel JSON, or null when the file has no signing block or no channel entry. */
    public static String read(File apk) {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long cdOffset = centralDirectoryOffset(file);
            if (cdOffset < 32) return null;
            ByteBuffer footer = readAt(file, cdOffset - 24, 24);
            long size = footer.getLong();
            if (footer.getLong() != MAGIC_LO || footer.getLong() != MAGIC_HI) return null;
            long start = cdOffset - size - 8;
            if (size < 24 || start < 0 || size > Integer.MAX_VALUE) return null;
            ByteBuffer pairs = readAt(file, start + 8, (int) size - 24);
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining()) return null;
                int id = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (id == CHANNEL_ID) return new String(value, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /** Finds the End of Central Directory record (22 bytes plus a comment of up to 65535). */
    private static long centralDirectoryOffset(RandomAccessFile file) throws IOException {
        long length = file.length();
        if (length < 22) return -1;
        int scan = (int) Math.min(length, 22 + 0xffff);
        ByteBuffer tail = readAt(file, length - scan, scan);
        for (int at = scan - 22; at >= 0; at--) {
            if (tail.getInt(at) == 0x06054b50 && (tail.getShort(at + 20) & 0xffff) == scan - 22 - at) {
                return tail.getInt(at + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer readAt(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
