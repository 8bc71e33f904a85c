// Stand-in for the OAID library's Oppo supplier (a device service, not here): answers unsupported.
package vendor;

import android.content.Context;

import fallback.NullIdSupplier;

public final class OppoIdSupplier extends NullIdSupplier {
    public OppoIdSupplier(Context context) {
        super(0);
    }
}
