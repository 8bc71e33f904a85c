// Stand-in for the OAID library's Asus, Freeme, Lenovo, MSA and Samsung supplier (a device service, not here): answers unsupported.
package vendor;

import android.content.Context;

import fallback.NullIdSupplier;

public final class VendorIdSupplier extends NullIdSupplier {
    public VendorIdSupplier(Context context, int kind) {
        super(kind);
    }
}
