package com.pelviria.roastingintelligence.ui.components;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Renders QR codes (ZXing) to JavaFX images. An instance keeps the pixel size of the image and the
 * size of the code on a label, relative to the label width: 0.25 makes the code a quarter as wide
 * as the label.
 */
public class QrCodeRenderer {

    private final int width;

    private final int height;

    private final double relativeSize;

    public QrCodeRenderer(int width, int height, double relativeSize) {
        this.width = width;
        this.height = height;
        this.relativeSize = relativeSize;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getRelativeSize() {
        return relativeSize;
    }

    /**
     * Renders the content at this renderer's pixel size.
     */
    public Image render(String content) {
        return renderImage(width, height, content);
    }

    /**
     * Black modules on white with a quiet zone of one module. ZXing scales the code to the
     * largest whole module size that fits and centres it, so the image is exactly width x height.
     */
    public static Image renderImage(int width, int height, String content) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
        hints.put(EncodeHintType.MARGIN, 1);

        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            throw new IllegalArgumentException("QR code cannot be created for " + content, e);
        }

        WritableImage image = new WritableImage(matrix.getWidth(), matrix.getHeight());
        PixelWriter pixelWriter = image.getPixelWriter();
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                pixelWriter.setColor(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return image;
    }

}
