/*
 * Holds one value whose meaning depends on kind: kind 3 starts with an insertion-ordered set of
 * recent roomId|key pairs, and kind 8 wraps a ContentInfo read through the accessors. Other kinds
 * take a caller-supplied value. addIfNew and the accessors cast value without checking kind, so
 * each works only on a holder of the matching kind.
 */
package app.camera;

import android.content.ClipData;
import android.view.ContentInfo;

import java.util.Iterator;
import java.util.LinkedHashSet;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public class MultiTypeHolder {
    public final int kind;
    public Object value;

    public MultiTypeHolder(int kind) {
        this.kind = kind;
        // Only kind 3 gets a starting value; every other kind leaves value null until it is
        // assigned.
        switch (kind) {
            case 3:
                this.value = new LinkedHashSet();
                return;
            default:
                return;
        }
    }

    public MultiTypeHolder(ContentInfo contentInfo) {
        this.kind = 8;
        // getClass() throws NullPointerException on a null contentInfo, so this holder never wraps
        // null.
        contentInfo.getClass();
        this.value = contentInfo;
    }

    public MultiTypeHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    /**
     * Keeps up to 512 roomId|key pairs, and true means the pair was new. A blank key returns
     * true and is never stored.
     */
    public synchronized boolean addIfNew(String roomId, String key) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        if (StringsKt.isBlank(key)) {
            return true;
        }
        // A repeated pair returns false and keeps its old place in the order, so it is not
        // refreshed as newest.
        if (!((LinkedHashSet) this.value).add(roomId + "|" + key)) {
            return false;
        }
        // The iterator's head is the oldest insertion, so adding a 513th pair evicts the first
        // one.
        while (((LinkedHashSet) this.value).size() > 512) {
            Iterator it = ((LinkedHashSet) this.value).iterator();
            Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
            it.next();
            it.remove();
        }
        return true;
    }

    public ContentInfo getWrapped() {
        return (ContentInfo) this.value;
    }

    public ClipData getClip() {
        return ((ContentInfo) this.value).getClip();
    }

    public int getFlags() {
        return ((ContentInfo) this.value).getFlags();
    }

    public int getSource() {
        return ((ContentInfo) this.value).getSource();
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 8:
                return "ContentInfoCompat{" + ((ContentInfo) this.value) + "}";
            default:
                return super.toString();
        }
    }
}
