/*
 * Encodes a link, draws it six pixels per module and decodes the picture with ZXing's own reader,
 * which must give back the same text.
 */
package com.selnotra.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.jupiter.api.Test;

class QrCodeTest {

    @Test
    void imageDecodesBackToTheLink() throws Exception {
        String url = "http://127.0.0.1:8080/s/sahara-print";
        var img = QrCode.encode(url).toImage(6);
        int w = img.getWidth(), h = img.getHeight();
        // With scan width w, getRGB returns the pixels row after row, the layout
        // RGBLuminanceSource expects.
        var source = new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w));
        var bitmap = new BinaryBitmap(new HybridBinarizer(source));
        assertEquals(url, new QRCodeReader().decode(bitmap).getText());
    }
}
