// Stand-in for the OAID library's Honor supplier (a device service, not here): answers unsupported.
package vendor;

import android.content.Context;

import fallback.NullIdSupplier;

public final class HonorIdSupplier extends NullIdSupplier {
    public HonorIdSupplier(Context context) {
        super(0);
    }
}
