// Stand-in for the OAID library's Xiaomi supplier (a device service, not here): answers unsupported.
package common;

import android.content.Context;

import fallback.NullIdSupplier;

public final class XiaomiIdSupplier extends NullIdSupplier {
    public XiaomiIdSupplier(Context context) {
        super(0);
    }
}
