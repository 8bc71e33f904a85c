// Stand-in for the OAID library's Oppo (extended) supplier (a device service, not here): answers unsupported.
package vendor;

import android.content.Context;

import fallback.NullIdSupplier;

public final class FallbackIdSupplier extends NullIdSupplier {
    public FallbackIdSupplier(Context context) {
        super(0);
    }
}
