// Stand-in for the OAID library's suppliers (the library is not served, and each vendor supplier binds a
// device service that is not here): every supplier answers unsupported. The vendor ones extend this.
package fallback;

import identifier.IdSupplier;
import identifier.InitCallback;

public class NullIdSupplier implements IdSupplier {
    public NullIdSupplier(int kind) {
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void init(InitCallback callback) {
        if (callback != null) callback.onOAIDGetError(new UnsupportedOperationException("OAID is not supported on this device"));
    }
}
