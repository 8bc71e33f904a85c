// Stand-in for ML Kit's barcode detector (native code that runs only on a phone): finds the barcodes in
// an image with ZXing, limited to the requested formats, and answers them as a Task, as ML Kit does.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public final class BarcodeScanner implements Closeable {
    private final int formats;
    private boolean closed;

    BarcodeScanner(int formats) {
        this.formats = formats;
    }

    /**
     * Unlike ML Kit, which detects in the background, this stub decodes with ZXing on the calling
     * thread and returns a Task that has already completed.
     */
    public Task<List<Barcode>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("The barcode scanner is closed"));
        Bitmap bitmap = image.getBitmapInternal();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        EnumSet<BarcodeFormat> wanted = EnumSet.noneOf(BarcodeFormat.class);
        for (BarcodeFormat format : BarcodeFormat.values()) {
            int flag = Barcode.formatOf(format);
            if (flag != Barcode.FORMAT_UNKNOWN && (formats == Barcode.FORMAT_ALL_FORMATS || (formats & flag) != 0)) wanted.add(format);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<Barcode> barcodes = new ArrayList<>();
        try {
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(binary, hints)) {
                barcodes.add(new Barcode(result));
            }
        } catch (NotFoundException e) {
            // no barcode in the image
        }
        return Tasks.forResult(barcodes);
    }

    @Override
    public void close() {
        closed = true;
    }
}
