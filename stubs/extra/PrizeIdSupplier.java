// Stand-in for the OAID library's Coosea (Prize) supplier (a device service, not here): answers unsupported.
package extra;

import android.content.Context;

import fallback.NullIdSupplier;

public final class PrizeIdSupplier extends NullIdSupplier {
    public PrizeIdSupplier(Context context, int kind) {
        super(kind);
    }
}
