// Stand-in for the OAID library's Qiku supplier (a device service, not here): answers unsupported.
package misc;

import android.content.Context;

import fallback.NullIdSupplier;

public final class UiVersionIdSupplier extends NullIdSupplier {
    public boolean flag;
    public Context context;

    public UiVersionIdSupplier(int kind) {
        super(kind);
    }
}
