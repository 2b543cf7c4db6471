/*
 * A QR code for the customer link, made by ZXing's encoder. toImage draws it black on white, each
 * module scale pixels square, inside the four-module quiet zone that scanners need.
 */
package com.selnotra.common;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.util.Map;

/** QR code of a text, as an image. */
public final class QrCode {
    private final BitMatrix modules;

    private QrCode(BitMatrix modules) { this.modules = modules; }

    public static QrCode encode(String text) {
        try {
            // Width and height 0 ask for the smallest matrix: one pixel per module.
            return new QrCode(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 4)));
        } catch (WriterException e) {
            throw new IllegalArgumentException("Cannot make a QR code: " + e.getMessage());
        }
    }

    public BufferedImage toImage(int scale) {
        int n = modules.getWidth();
        BufferedImage img = new BufferedImage(n * scale, n * scale, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < n * scale; y++)
            for (int x = 0; x < n * scale; x++)
                img.setRGB(x, y, modules.get(x / scale, y / scale) ? 0x000000 : 0xFFFFFF);
        return img;
    }
}
