// Stand-in for the YUV frame buffer of the camera samples' YuvToRgbConverter (published in no
// registry): the pixel format and the buffer, the two members the dormant converter copy reads.
package core;

import java.nio.ByteBuffer;

public final class YuvFrame {
    public int format;
    public ByteBuffer buffer;
}
