/*
 * Turns a bit set of use cases into names joined by |; e.g. flags 5 gives IMAGE_CAPTURE|PREVIEW.
 */
package app.camera;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class UsageFlags {

    public static String flagsToString(int flags) {
        List list = new ArrayList();
        // Names follow the order of these checks, not the bit values, so image capture always
        // comes first.
        if ((flags & 4) != 0) {
            list.add("IMAGE_CAPTURE");
        }
        if ((flags & 1) != 0) {
            list.add("PREVIEW");
        }
        if ((flags & 2) != 0) {
            list.add("VIDEO_CAPTURE");
        }

        StringBuilder sb = new StringBuilder();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            sb.append((String) it.next());
            if (it.hasNext()) {
                sb.append("|");
            }
        }
        // Bits other than 1, 2 and 4 are ignored, and flags with none of them give an empty
        // string.
        return sb.toString();
    }
}
