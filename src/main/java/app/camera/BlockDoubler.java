/*
 * Shifts a 16-byte block left by one bit as one big-endian 128-bit value, folding the bit shifted
 * out of the top back into the last byte.
 */
package app.camera;

public abstract class BlockDoubler {

    public static byte[] doubleBlock(byte[] block) {
        if (block.length == 16) {
            byte[] doubled = new byte[16];
            for (int i = 0; i < 16; i++) {
                doubled[i] = (byte) ((block[i] << 1) & 254);
                if (i < 15) {
                    doubled[i] = (byte) (((byte) ((block[i + 1] >> 7) & 1)) | doubled[i]);
                }
            }
            // block[0] >> 7 is -1 when its top bit is set, so the mask gives 135 and the last byte
            // is XORed with it; otherwise the mask gives 0.
            doubled[15] = (byte) ((((byte) ((block[0] >> 7) & 135)) ^ doubled[15]));
            return doubled;
        }
        throw new IllegalArgumentException("value must be a block.");
    }
}
