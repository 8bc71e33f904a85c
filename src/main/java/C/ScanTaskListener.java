package C;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.List;

import fenreno.ScannerCallback;
import kotlin.jvm.functions.Function1;

/**
 * The listeners of an image scan's task: kind 5 hands the result to a function, kind 6 reports
 * the failure to a scanner callback, kind 7 closes the barcode scanner.
 */
public final class ScanTaskListener implements OnSuccessListener<Object>, OnFailureListener, OnCompleteListener<List<Barcode>> {
    private final Object target;

    // Each kind is used only as its own listener type, so the kind itself is not kept.
    public ScanTaskListener(int kind, Object target) {
        this.target = target;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(Object result) {
        ((Function1<Object, ?>) target).invoke(result);
    }

    @Override
    public void onFailure(Exception e) {
        if (target != null) {
            String message = e.getLocalizedMessage();
            ((ScannerCallback) target).onError(message != null ? message : e.toString());
        }
    }

    @Override
    public void onComplete(Task<List<Barcode>> task) {
        ((BarcodeScanner) target).close();
    }
}
