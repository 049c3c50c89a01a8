/*
 * Scales pixel sizes written for a 1080 x 1920 design to the actual screen. getheightandwidth has
 * to run first: it stores the screen size in static fields shared by every later call, which
 * otherwise read 0 and give sizes of 0. Each setter rewrites the view's existing layout params.
 */
package app.alnolor.igtvdownloader.Utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Scales sizes given in a 1080 x 1920 design to the screen.
 */
public class HelperResizer {

    private static final int DESIGN_WIDTH = 1080;
    private static final int DESIGN_HEIGHT = 1920;

    static int width;
    static int height;

    public static void getheightandwidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }

    public static void setWidth(Context context, View view, int w) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Multiplies before dividing so integer math keeps precision: on a 720-pixel-wide screen,
        // w = 540 gives 720 * 540 / 1080 = 360.
        params.width = width * w / DESIGN_WIDTH;
        view.setLayoutParams(params);
    }

    public static void setHeight(Context context, View view, int h) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height * h / DESIGN_HEIGHT;
        view.setLayoutParams(params);
    }

    /**
     * With sameRatio both sides follow the width's ratio, so the view keeps its shape.
     */
    public static void setSize(View view, int w, int h, boolean sameRatio) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width * w / DESIGN_WIDTH;
        // On a 720 x 1520 screen with w = h = 300, sameRatio gives 200 x 200, while the height
        // ratio gives 1520 * 300 / 1920 = 237.
        params.height = sameRatio ? width * h / DESIGN_WIDTH : height * h / DESIGN_HEIGHT;
        view.setLayoutParams(params);
    }
}
