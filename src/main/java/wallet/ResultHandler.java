package wallet;

import app.bridge2.BridgeResult;

/** Where the host plugin's wallet call answers (DelegatingCallback's WalletBalanceCallback role). */
public interface ResultHandler {
    void invoke(BridgeResult result);
}
