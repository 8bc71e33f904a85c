/*
 * Checked exception carrying an integer error code. Both constructors reject a null or empty
 * message through Preconditions.checkNotEmpty after the superclass has stored it. Wrapping a cause
 * always sets the code to 13.
 */
package app.error;

import com.google.android.gms.common.internal.Preconditions;

public final class BridgeException extends Exception {

    public final int errorCode;

    public BridgeException(String message, int errorCode) {
        super(message);

        Preconditions.checkNotEmpty(message, "Provided message must not be empty.");

        this.errorCode = errorCode;
    }

    public BridgeException(String message, Exception cause) {
        super(message, cause);

        Preconditions.checkNotEmpty(message, "Provided message must not be empty.");

        this.errorCode = 13;
    }
}
