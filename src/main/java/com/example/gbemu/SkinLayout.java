/*
 * Positions the emulator screen and its controls over a skin image by looking up each child's view
 * id in a table of rectangles drawn on a 941 by 1672 reference canvas. onMeasure scales each
 * rectangle's size by the content area's width and height ratios and measures the child exactly at
 * that size. onLayout recomputes the same scale to place each child's top-left corner, keeping the
 * size measured earlier. The passes share no fields, so they stay in step only because both derive
 * the scale from the same padding and view size.
 */
package com.example.gbemu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Lays out known children at fixed rects given in a reference coordinate
 * space, scaled independently on each axis to the available content area.
 * Children without a known rect are measured normally but not positioned.
 */
public class SkinLayout extends FrameLayout {

    /** Size of the reference coordinate space the child rects are given in. */
    private static final float REF_W = 941f;
    private static final float REF_H = 1672f;

    /**
     * Lets children draw into the padding area instead of being clipped at the content edge.
     */
    public SkinLayout(Context c) { super(c); setClipToPadding(false); }
    public SkinLayout(Context c, AttributeSet a) { super(c, a); setClipToPadding(false); }
    public SkinLayout(Context c, AttributeSet a, int d) { super(c, a, d); setClipToPadding(false); }

    /**
     * Immutable rectangle in reference units, with its origin at the content area's top-left.
     */
    private static final class Rect {
        final float x, y, w, h;
        Rect(float x, float y, float w, float h) { this.x = x; this.y = y; this.w = w; this.h = h; }
    }

    /** Reference-space rect for a child id, or null if the child has none. */
    private Rect rectFor(int id) {
        // Ids are checked in order and the first match wins; a new rect is allocated on every
        // lookup.
        if (id == R.id.screen)          return new Rect(58f, 197f, 825f, 468f);
        if (id == R.id.infoButton)      return new Rect(533f, 40f, 102f, 96f);
        if (id == R.id.fullscreenButton) return new Rect(651f, 40f, 102f, 96f);
        if (id == R.id.runPauseButton)  return new Rect(112f, 700f, 704f, 90f);
        if (id == R.id.runtimeStatus)   return new Rect(245f, 792f, 450f, 63f);
        if (id == R.id.muteButton)      return new Rect(97f, 842f, 285f, 68f);
        if (id == R.id.volumeLabel)     return new Rect(405f, 844f, 245f, 32f);
        if (id == R.id.volumeSeek)      return new Rect(403f, 873f, 410f, 48f);
        // Control pad and action buttons.
        if (id == R.id.dpadView)        return new Rect(74f, 934f, 320f, 287f);
        if (id == R.id.bButton)         return new Rect(526f, 1024f, 166f, 166f);
        if (id == R.id.aButton)         return new Rect(679f, 946f, 176f, 176f);
        if (id == R.id.selectButton)    return new Rect(329f, 1134f, 111f, 52f);
        if (id == R.id.startButton)     return new Rect(451f, 1134f, 111f, 52f);
        if (id == R.id.gamepadStatus)   return new Rect(302f, 1180f, 340f, 36f);
        if (id == R.id.openRomButton)   return new Rect(42f, 1215f, 450f, 78f);
        if (id == R.id.resetButton)     return new Rect(501f, 1215f, 398f, 78f);
        if (id == R.id.saveStateButton) return new Rect(42f, 1301f, 450f, 70f);
        if (id == R.id.loadStateButton) return new Rect(501f, 1301f, 398f, 70f);
        if (id == R.id.diagnoseButton)  return new Rect(42f, 1378f, 857f, 72f);
        if (id == R.id.statusText)      return new Rect(104f, 1551f, 700f, 60f);
        // The background spans the whole reference canvas, so it fills the content area exactly.
        if (id == R.id.skinBackground)  return new Rect(0f, 0f, REF_W, REF_H);
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered sizes whatever the measure mode, so the view claims all the space it
        // is given.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        // Clamped to 1 so padding larger than the view cannot give a zero or negative scale.
        int cw = Math.max(1, w - getPaddingLeft() - getPaddingRight());
        int ch = Math.max(1, h - getPaddingTop()  - getPaddingBottom());
        // The axes scale independently, so the skin stretches rather than keeping its aspect
        // ratio: a 1882 by 1672 content area gives sx 2 and sy 1, and the screen rect of 825 by
        // 468 measures at 1650 by 468 pixels.
        float sx = cw / REF_W, sy = ch / REF_H;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            Rect r = rectFor(c.getId());
            // Unlisted children are measured with this view's own specs and are skipped by
            // onLayout.
            if (r == null) { measureChild(c, widthMeasureSpec, heightMeasureSpec); continue; }
            // Rounded, then floored at 1 so a very small area never measures a child at zero.
            int cwPx = Math.max(1, Math.round(r.w * sx));
            int chPx = Math.max(1, Math.round(r.h * sy));
            c.measure(
                    MeasureSpec.makeMeasureSpec(cwPx, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(chPx, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int cw = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        int ch = Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom());
        float sx = cw / REF_W, sy = ch / REF_H;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            Rect r = rectFor(c.getId());
            if (r == null) continue;
            int l = getPaddingLeft() + Math.round(r.x * sx);
            int t = getPaddingTop()  + Math.round(r.y * sy);
            // Position and size are rounded separately, so neighbouring rects can be a pixel apart
            // or overlap by one at a shared edge.
            c.layout(l, t, l + c.getMeasuredWidth(), t + c.getMeasuredHeight());
        }
    }
}
