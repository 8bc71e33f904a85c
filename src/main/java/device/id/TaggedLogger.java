/*
 * Wraps Android logging with a tag, an optional message prefix and a level number. logError writes
 * only when this logger's own tag is loggable at ERROR, but it logs under the logTag passed in.
 * withPrefix prepends the prefix when one is set.
 */
package device.id;

import android.util.Log;

public final class TaggedLogger {

    /**
     * Set by each constructor: 5 by default, 4 by the two-argument one, or the given value;
     * toString handles only 3 specially.
     */
    public final int level;
    public String tag;
    public String prefix;

    public TaggedLogger() {
        this.level = 5;
    }

    public TaggedLogger(String tag, String prefix, int level) {
        this.level = level;
        this.tag = tag;
        this.prefix = prefix;
    }

    public TaggedLogger(String tag, String prefix) {
        this.level = 4;
        // Tags over 23 characters throw IllegalArgumentException. A null or empty prefix is stored
        // as null, so withPrefix returns the message unchanged.
        if (tag.length() <= 23) {
            this.tag = tag;
            this.prefix = prefix != null && prefix.length() > 0 ? prefix : null;
        } else {
            throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", tag, 23));
        }
    }
    

    public void logError(String logTag, String message, Exception exception) {
        if (Log.isLoggable(this.tag, Log.ERROR)) {
            Log.e(logTag, withPrefix(message), exception);
        }
    }
    
    public String withPrefix(String message) {
        // Example: prefix "Net: " and message "down" give "Net: down".
        return this.prefix == null ? message : this.prefix.concat(message);
    }
    
    @Override
    public String toString() {
        // Level 3 prints the tag and prefix, for example "app, null"; any other level falls back
        // to Object.toString.
        switch (this.level) {
            case 3:
                return this.tag + ", " + this.prefix;
            default:
                return super.toString();
        }
    }
}
