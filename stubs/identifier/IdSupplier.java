// Stand-in for the OAID library's supplier interface (the library is not served; its vendor suppliers
// bind device services): a supplier of the device's advertising id.
package identifier;

public interface IdSupplier {
    boolean isSupported();

    void init(InitCallback callback);
}
