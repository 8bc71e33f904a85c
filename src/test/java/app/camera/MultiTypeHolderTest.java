/*
 * Checks MultiTypeHolder.addIfNew as a bounded record of (room, key) pairs: it answers true for a
 * new pair and false for a repeat, never stores a blank key, and drops the oldest pair once 512
 * are held.
 */
package app.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiTypeHolderTest {
    @Test
    public void addIfNewKeepsThe512NewestPairsAndNeverStoresBlankKeys() {
        MultiTypeHolder seen = new MultiTypeHolder(3);
        assertTrue(seen.addIfNew("r1", "k0"));
        assertFalse(seen.addIfNew("r1", "k0"));
        assertTrue(seen.addIfNew("r2", "k0"));
        // A blank key answers true both times, so it was never stored.
        assertTrue(seen.addIfNew("r1", " "));
        assertTrue(seen.addIfNew("r1", " "));
        for (int i = 1; i <= 511; i++) {
            assertTrue(seen.addIfNew("r1", "k" + i));
        }
        // 513 pairs were stored, so the oldest one ("r1|k0") is gone and "r2|k0" is still there.
        assertFalse(seen.addIfNew("r2", "k0"));
        // The evicted "r1|k0" counts as new again.
        assertTrue(seen.addIfNew("r1", "k0"));
    }
}
