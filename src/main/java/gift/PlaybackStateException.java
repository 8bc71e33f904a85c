/*
 * IllegalStateException with a message and a recoverable flag fixed at construction.
 */
package gift;

public final class PlaybackStateException extends IllegalStateException {
    public final boolean recoverable;
    public PlaybackStateException(String message, boolean recoverable) {
        super(message);
        this.recoverable = recoverable;
    }
}
