// Stand-in for the OAID library's cached supplier (the library is not served).
package app.camera;

import identifier.IdSupplier;

public final class SupplierHolder {
    public static IdSupplier supplier;
}
