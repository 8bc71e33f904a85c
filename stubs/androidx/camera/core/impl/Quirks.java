// Stand-in for CameraX's Quirks (CameraX is not served): the workarounds one camera needs,
// looked up by class.
package androidx.camera.core.impl;

import java.util.ArrayList;
import java.util.List;

public class Quirks {
    private final List<Quirk> quirks;

    public Quirks(List<Quirk> quirks) {
        this.quirks = new ArrayList<>(quirks);
    }

    /** The quirk of exactly this class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Quirk> T get(Class<T> quirkClass) {
        for (Quirk quirk : quirks) {
            if (quirk.getClass() == quirkClass) {
                return (T) quirk;
            }
        }
        return null;
    }

    /** Every quirk that is an instance of the class or interface. */
    @SuppressWarnings("unchecked")
    public <T extends Quirk> List<T> getAll(Class<T> quirkClass) {
        List<T> found = new ArrayList<>();
        for (Quirk quirk : quirks) {
            if (quirkClass.isInstance(quirk)) {
                found.add((T) quirk);
            }
        }
        return found;
    }

    public boolean contains(Class<? extends Quirk> quirkClass) {
        return !getAll(quirkClass).isEmpty();
    }
}
