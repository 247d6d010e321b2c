/*
 * Places a fixed set of child views, chosen by id, on a scaled copy of the reference surface.
 * onMeasure and onLayout each compute the same uniform scale factor from the padded size. The
 * measure pass sizes every mapped child exactly to its scaled box and rescales the font of
 * selected TextViews. The layout pass centers the scaled surface and offsets each mapped child
 * from that origin. rectFor and refTextPx are the lookup tables both passes share, so a child's id
 * alone decides whether this class positions it.
 */
package com.example.gbemu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Positions the emulator panels on a 941×1672 reference image.
 * Coordinates are in image-source pixels; children are scaled uniformly and
 * the whole surface is centered inside the available space.
 */
public class NesSkinLayout extends FrameLayout {
    /**
     * Reference surface size in source pixels: every rectangle and font size below uses these
     * units, and scaling keeps this 941:1672 aspect ratio.
     */
    public static final float REF_W = 941f;
    public static final float REF_H = 1672f;

    /**
     * Every constructor ends in init, so clipping is turned off however the view is created or
     * inflated.
     */
    public NesSkinLayout(Context context) { super(context); init(); }
    public NesSkinLayout(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public NesSkinLayout(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    /**
     * With clipping off, children may draw past their own bounds and into the padding instead of
     * being cut at their edges.
     */
    private void init() { setClipChildren(false); setClipToPadding(false); }

    /**
     * Reference-space box: x,y is the top-left offset and w,h the size, all in image pixels before
     * scaling.
     */
    private static final class Rect {
        final float x, y, w, h;
        Rect(float x, float y, float w, float h) { this.x=x; this.y=y; this.w=w; this.h=h; }
    }

    /**
     * The id is checked against each entry in order and the first match wins; a new Rect is built
     * on every call. An id with no entry returns null, which sends the child to default measuring
     * and keeps it out of onLayout.
     */
    private Rect rectFor(int id) {
        if (id == R.id.nesSkinBackground) return new Rect(0, 0, REF_W, REF_H);
        if (id == R.id.nesHeaderPanel) return new Rect(22, 23, 897, 129);
        if (id == R.id.nesMainDeck) return new Rect(38, 155, 865, 790);
        if (id == R.id.nesScreenFrame) return new Rect(52, 306, 837, 609);
        if (id == R.id.nesGamepadPanel) return new Rect(20, 948, 901, 91);
        if (id == R.id.nesUtilityStatusPanel) return new Rect(19, 1032, 903, 176);
        if (id == R.id.nesControllerPanel) return new Rect(18, 1208, 904, 244);
        if (id == R.id.nesBottomActions) return new Rect(20, 1456, 900, 143);
        // The footer shrinks to a single pixel near the bottom edge.
        if (id == R.id.nesFooter) return new Rect(0, 1660, 1, 1);
        // The right status panel is likewise reduced to 1×1, here at the top-left corner, so it is
        // still measured and placed but takes almost no space.
        if (id == R.id.nesRightStatusPanel) return new Rect(0, 0, 1, 1);
        if (id == R.id.nesVersionText) return new Rect(772, 60, 108, 52);
        if (id == R.id.nesCoverImage) return new Rect(80, 174, 100, 105);
        if (id == R.id.nesCoverTitle) return new Rect(222, 178, 365, 40);
        if (id == R.id.nesCoverMeta) return new Rect(222, 216, 365, 54);
        if (id == R.id.nesCoverSource) return new Rect(222, 270, 365, 24);
        if (id == R.id.nesOpen) return new Rect(632, 174, 257, 110);
        if (id == R.id.nesScreen) return new Rect(64, 332, 812, 543);
        if (id == R.id.nesExitFullscreen) return new Rect(800, 340, 68, 36);
        if (id == R.id.nesPerfStatus) return new Rect(213, 918, 525, 38);
        if (id == R.id.nesGamepadStatus) return new Rect(42, 967, 310, 44);
        // The four gamepad slots share one size and are spaced 87 reference pixels apart.
        if (id == R.id.nesGamepad1) return new Rect(561, 996, 67, 52);
        if (id == R.id.nesGamepad2) return new Rect(648, 996, 67, 52);
        if (id == R.id.nesGamepad3) return new Rect(735, 996, 67, 52);
        if (id == R.id.nesGamepad4) return new Rect(822, 996, 67, 52);
        if (id == R.id.nesLoad1) return new Rect(85, 1050, 92, 52);
        if (id == R.id.nesLoad2) return new Rect(189, 1050, 92, 52);
        if (id == R.id.nesLoad3) return new Rect(293, 1050, 92, 52);
        if (id == R.id.nesLoad4) return new Rect(397, 1050, 92, 52);
        // The save slots step by 96; the last is narrower (58), so it ends at 920, inside the 941
        // width.
        if (id == R.id.nesSave1) return new Rect(574, 1050, 78, 52);
        if (id == R.id.nesSave2) return new Rect(670, 1050, 78, 52);
        if (id == R.id.nesSave3) return new Rect(766, 1050, 78, 52);
        if (id == R.id.nesSave4) return new Rect(862, 1050, 58, 52);
        if (id == R.id.nesVolumeBackdrop) return new Rect(134, 1129, 755, 62);
        if (id == R.id.nesVolumeSeek) return new Rect(92, 1138, 690, 46);
        if (id == R.id.nesVolumePercent) return new Rect(804, 1138, 82, 44);
        if (id == R.id.nesDpad) return new Rect(30, 1217, 250, 225);
        if (id == R.id.nesSelect) return new Rect(295, 1238, 180, 108);
        if (id == R.id.nesStart) return new Rect(472, 1238, 185, 108);
        if (id == R.id.nesRun) return new Rect(287, 1352, 216, 100);
        if (id == R.id.nesReset) return new Rect(502, 1352, 180, 100);
        if (id == R.id.nesB) return new Rect(680, 1305, 128, 128);
        if (id == R.id.nesA) return new Rect(790, 1210, 135, 135);
        if (id == R.id.nesOptions) return new Rect(23, 1464, 160, 111);
        if (id == R.id.nesNetplay) return new Rect(196, 1464, 160, 111);
        if (id == R.id.nesInfo) return new Rect(369, 1464, 160, 111);
        if (id == R.id.nesFullscreen) return new Rect(542, 1464, 177, 111);
        if (id == R.id.nesCopyLog) return new Rect(731, 1464, 187, 111);
        // Status labels collapse to a single pixel.
        if (id == R.id.nesInputStatus || id == R.id.nesStatus) return new Rect(0, 0, 1, 1);
        return null;
    }

    /**
     * Gives a font size in reference pixels for ids that carry text; 0 means keep the view's own
     * text size, which onMeasure detects with fs > 0.
     */
    private float refTextPx(int id) {
        if (id == R.id.nesVersionText) return 22f;
        if (id == R.id.nesCoverTitle) return 31f;
        if (id == R.id.nesCoverMeta) return 20f;
        if (id == R.id.nesCoverSource) return 18f;
        if (id == R.id.nesPerfStatus) return 18f;
        if (id == R.id.nesGamepad1 || id == R.id.nesGamepad2 || id == R.id.nesGamepad3 || id == R.id.nesGamepad4) return 21f;
        if (id == R.id.nesVolumePercent) return 20f;
        return 0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever the spec mode, so this view takes exactly the size
        // offered, which can be 0 under UNSPECIFIED.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        // Floored at 1, so the scale stays positive even when the padding is larger than the view.
        int cw = Math.max(1, w - getPaddingLeft() - getPaddingRight());
        int ch = Math.max(1, h - getPaddingTop() - getPaddingBottom());
        // The tighter axis sets the scale so the whole surface fits. For example, with 1080×2000
        // content, 1080/941≈1.148 and 2000/1672≈1.196, so s≈1.148.
        float s = Math.min(cw / REF_W, ch / REF_H);
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            // GONE children are measured to 0×0 and skipped in onLayout.
            if (v.getVisibility() == GONE) { v.measure(0, 0); continue; }
            Rect r = rectFor(v.getId());
            // Unmapped children fall back to FrameLayout's standard measurement and are never
            // placed by onLayout.
            if (r == null) { measureChild(v, widthMeasureSpec, heightMeasureSpec); continue; }
            float fs = refTextPx(v.getId());
            // The font is set in raw pixels before the child is measured, so measuring already
            // uses the new size. For example, the cover title's 31 at s≈1.148 becomes about 35.6
            // px.
            if (fs > 0f && v instanceof TextView) {
                ((TextView) v).setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, Math.max(1f, fs * s));
            }
            // Rounding is followed by a floor of 1, so the single-pixel boxes never vanish. For
            // example, 1×1 at s=0.4 rounds to 0 and is raised to 1, while a 67-wide gamepad slot
            // at s≈1.148 becomes 77.
            int vw = Math.max(1, Math.round(r.w * s));
            int vh = Math.max(1, Math.round(r.h * s));
            v.measure(MeasureSpec.makeMeasureSpec(vw, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(vh, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Same formula as onMeasure. It must give the same s, or the offsets would belong to a
        // different scale than the measured sizes.
        int cw = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        int ch = Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom());
        float s = Math.min(cw / REF_W, ch / REF_H);
        float usedW = REF_W * s;
        float usedH = REF_H * s;
        // Spare space on the looser axis is split evenly. For example, 1080×2000 content at
        // s≈1.148 uses about 1080×1919, so oy adds round(81/2)=41 past the top padding.
        int ox = getPaddingLeft() + Math.round((cw - usedW) / 2f);
        int oy = getPaddingTop() + Math.round((ch - usedH) / 2f);
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE) continue;
            Rect rr = rectFor(v.getId());
            if (rr == null) continue;
            // Offset and size are rounded separately, so neighbouring boxes can end up a pixel
            // apart or a pixel overlapping.
            int left = ox + Math.round(rr.x * s);
            int top = oy + Math.round(rr.y * s);
            v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
        }
    }
}
