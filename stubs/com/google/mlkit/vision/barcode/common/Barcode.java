// Stand-in for ML Kit's Barcode (ML Kit's detector runs only on a phone): one barcode the stand-in
// detector found with ZXing, with ML Kit's format and value-type numbers.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

public final class Barcode {
    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_ALL_FORMATS = 0;

    private final int format;
    private final String rawValue;
    private final String displayValue;
    private final byte[] rawBytes;
    private final int valueType;
    private final Point[] cornerPoints;

    public Barcode(Result result) {
        format = formatOf(result.getBarcodeFormat());
        rawValue = result.getText();
        rawBytes = result.getRawBytes();
        ParsedResult parsed = ResultParser.parseResult(result);
        displayValue = parsed.getDisplayResult();
        valueType = switch (parsed.getType()) {
            case ADDRESSBOOK -> 1;
            case EMAIL_ADDRESS -> 2;
            case ISBN -> 3;
            case TEL -> 4;
            case PRODUCT -> 5;
            case SMS -> 6;
            case TEXT -> 7;
            case URI -> 8;
            case WIFI -> 9;
            case GEO -> 10;
            case CALENDAR -> 11;
            default -> 0;
        };
        // ML Kit gives four corner points per barcode, but these are ZXing's result points, often
        // two for a linear code or three finder centres for a QR code, so getBoundingBox covers
        // only them.
        ResultPoint[] points = result.getResultPoints();
        cornerPoints = new Point[points == null ? 0 : points.length];
        for (int i = 0; i < cornerPoints.length; i++) {
            cornerPoints[i] = new Point(Math.round(points[i].getX()), Math.round(points[i].getY()));
        }
    }

    /** ML Kit's format flag for a ZXing format, FORMAT_UNKNOWN where ML Kit has none. */
    public static int formatOf(BarcodeFormat format) {
        return switch (format) {
            case CODE_128 -> 1;
            case CODE_39 -> 2;
            case CODE_93 -> 4;
            case CODABAR -> 8;
            case DATA_MATRIX -> 16;
            case EAN_13 -> 32;
            case EAN_8 -> 64;
            case ITF -> 128;
            case QR_CODE -> 256;
            case UPC_A -> 512;
            case UPC_E -> 1024;
            case PDF_417 -> 2048;
            case AZTEC -> 4096;
            default -> FORMAT_UNKNOWN;
        };
    }

    public int getFormat() {
        return format;
    }

    public String getRawValue() {
        return rawValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public int getValueType() {
        return valueType;
    }

    public Point[] getCornerPoints() {
        return cornerPoints;
    }

    public Rect getBoundingBox() {
        if (cornerPoints.length == 0) return null;
        Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point point : cornerPoints) box.union(point.x, point.y);
        return box;
    }
}
