// Stand-in for the OAID library's id callback (the library is not served).
package identifier;

public interface InitCallback {
    void onOAIDGetError(Exception error);
}
