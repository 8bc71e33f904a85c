/*
 * Holds one render target's values, each set once by the constructor and read through its final
 * fields.
 */
package render;

import android.graphics.SurfaceTexture;

/** A video render target of a room's stream (DelegatingCallback's render-info cache). */
public final class RenderTarget {
    public final int width;
    public final String roomId;
    public final int streamType;
    public final Object canvas;
    public final SurfaceTexture surfaceTexture;
    /**
     * Boxed, so it may be null.
     */
    public final Long timestamp;

    /**
     * Stores each argument as given, without checks.
     */
    public RenderTarget(int width, String roomId, int streamType, Object canvas, SurfaceTexture surfaceTexture, Long timestamp) {
        this.width = width;
        this.roomId = roomId;
        this.streamType = streamType;
        this.canvas = canvas;
        this.surfaceTexture = surfaceTexture;
        this.timestamp = timestamp;
    }
}
