package net.jalrimex.android.pttclient;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Device identity: the own DNI as text and as a QR code. The code holds the bare 16 digits, which
 * is what the contacts scanner accepts.
 */
public class QRCodeActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        setTitle("Device Identity");

        String dni = ((PTTClientApplication) getApplication()).getGroupId();
        if (dni == null) dni = "";
        ((TextView) findViewById(R.id.qr_dni)).setText(dni);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(dni, BarcodeFormat.QR_CODE, 512, 512);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            ((ImageView) findViewById(R.id.qr_image)).setImageBitmap(bitmap);
        } catch (WriterException | IllegalArgumentException e) {
            // No DNI yet (empty contents) or an encoder failure leaves the image empty.
            Log.e("QRCodeActivity", "encode", e);
        }
    }
}
