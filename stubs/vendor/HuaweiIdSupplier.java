// Stand-in for the OAID library's Huawei supplier (a device service, not here): answers unsupported.
package vendor;

import android.content.Context;

import fallback.NullIdSupplier;

public final class HuaweiIdSupplier extends NullIdSupplier {
    public HuaweiIdSupplier(Context context) {
        super(0);
    }
}
