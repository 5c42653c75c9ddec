package com.pax.poslink.peripheries;

import android.content.Context;
import android.graphics.Bitmap;

import com.pax.poslink.PosLink;

/** Stand-in for the PAX terminal's printer (a device): it says what it printed. */
public class POSLinkPrinter {
    public interface PrintListener {
        void onSuccess();

        void onError(ProcessResult processResult);
    }

    private static POSLinkPrinter instance;

    public static POSLinkPrinter getInstance(Context context) {
        if (instance == null) instance = new POSLinkPrinter();
        return instance;
    }

    /**
     * Unlike the PAX printer, this prints nothing and ignores cutMode: it only logs the image size
     * and calls onSuccess at once.
     */
    public void print(Bitmap bitmap, int cutMode, PrintListener listener) {
        if (bitmap == null || bitmap.getWidth() == 0) {
            listener.onError(new ProcessResult("No image"));
            return;
        }
        PosLink.say("printed image " + bitmap.getWidth() + "x" + bitmap.getHeight());
        listener.onSuccess();
    }
}
