/*
 * Shows emulator frames as a bitmap that is scaled without smoothing. setFrame copies a packed
 * ARGB pixel array into the bitmap and asks for a redraw. onDraw then scales the bitmap either to
 * the whole view or to the largest centered rectangle that keeps the 160:144 shape.
 */
package com.example.gbemu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class GameBoyScreen extends View {
    private final Bitmap bitmap = Bitmap.createBitmap(PPU.WIDTH, PPU.HEIGHT, Bitmap.Config.ARGB_8888);
    private final Paint paint = new Paint();
    private final Rect dst = new Rect();
    private final PaintFlagsDrawFilter pixelDrawFilter ;
    private boolean stretchToFill = false;
    /**
     * The draw filter clears the anti-alias and bitmap-filter flags on the canvas, and the paint
     * is also unfiltered, so each emulated pixel scales up as a sharp block.
     */
    public GameBoyScreen(Context context, AttributeSet attrs) { super(context, attrs); pixelDrawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG, 0); bitmap.setDensity(Bitmap.DENSITY_NONE); paint.setAntiAlias(false); paint.setFilterBitmap(false); paint.setDither(false); }
    public void setStretchToFill(boolean stretch) { stretchToFill = stretch; invalidate(); }
    public void setFrame(int[] pixels) { bitmap.setPixels(pixels, 0, PPU.WIDTH, 0, 0, PPU.WIDTH, PPU.HEIGHT); invalidate(); }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
        if (stretchToFill) {
            // Fill/Stretch: use the whole view area with no aspect correction.
            canvas.setDrawFilter(pixelDrawFilter);
            dst.set(0, 0, w, h); canvas.drawBitmap(bitmap, null, dst, paint); return;
        }
        // Fit by width first, then by height if the result is too tall: a 1920x1080 view gives dh
        // 1728, so dh becomes 1080, dw becomes 1200 and left is (1920-1200)/2 = 360.
        final float aspect = 160f / 144f; int dw = w, dh = Math.round(dw / aspect); if (dh > h) { dh = h; dw = Math.round(dh * aspect); }
        int left = (w - dw) / 2, top = (h - dh) / 2; dst.set(left, top, left + dw, top + dh); canvas.drawBitmap(bitmap, null, dst, paint);
    }
}
