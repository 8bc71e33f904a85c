// Stand-in for the OAID library's Gms, Meizu, Nubia, Vivo and Coolpad suppliers (device services, not
// here): answers unsupported.
package providers;

import android.content.Context;

import fallback.NullIdSupplier;

public final class MultiIdSupplier extends NullIdSupplier {
    public MultiIdSupplier(Context context, int kind, boolean flag) {
        super(kind);
    }

    public MultiIdSupplier(Context context, int kind) {
        super(kind);
    }
}
