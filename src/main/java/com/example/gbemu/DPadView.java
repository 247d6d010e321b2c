/*
 * Turns touches into four direction flags and draws them as a plus sign. onTouchEvent maps the
 * finger to coordinates from -1 to 1 around the centre and chooses directions. It then calls
 * update, which stores them, redraws and notifies the listener, but only when something changed.
 * Lifting or cancelling the touch, or setting the view not pressed, clears all four.
 */
package com.example.gbemu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Touch-Steuerkreuz: die Lage eines Fingers zur Mitte ergibt die gedrückten Richtungen. */
public class DPadView extends View {
    public interface Listener {
        void onDPadChanged(boolean up, boolean down, boolean left, boolean right);
    }

    /** Share of the half size around the centre in which no direction is pressed. */
    private static final float DEAD_ZONE = 0.25f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Listener listener;
    private boolean up, down, left, right;

    public DPadView(Context context) { super(context); }
    public DPadView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setListener(Listener listener) { this.listener = listener; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled pad returns false, so it neither consumes touches nor changes its flags.
        if (!isEnabled()) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            update(false, false, false, false);
            return true;
        }
        // Width and height are at least 1, so the division below is never by zero before layout.
        float w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        // Position relative to the centre, -1..1 on each axis.
        float x = (event.getX() - w / 2f) / (w / 2f);
        float y = (event.getY() - h / 2f) / (h / 2f);
        // Example: at x = 0.2, y = -0.1 both axes are inside 0.25, so every direction is released.
        if (Math.abs(x) < DEAD_ZONE && Math.abs(y) < DEAD_ZONE) {
            update(false, false, false, false);
            return true;
        }
        // A direction counts when its axis has at least half the weight of the other one, so a
        // finger between two arms presses both.
        boolean horizontal = Math.abs(x) >= DEAD_ZONE && Math.abs(x) * 2f >= Math.abs(y);
        boolean vertical = Math.abs(y) >= DEAD_ZONE && Math.abs(y) * 2f >= Math.abs(x);
        // Example: x = 0.6, y = -0.4 presses right and up, since 1.2 >= 0.4 and 0.8 >= 0.6. x =
        // 0.9, y = 0.3 presses only right, since 0.6 < 0.9. Negative y means up because screen y
        // grows downward.
        update(vertical && y < 0, vertical && y > 0, horizontal && x < 0, horizontal && x > 0);
        return true;
    }

    private void update(boolean u, boolean d, boolean l, boolean r) {
        // Move events that give the same result return here, so the listener fires only on
        // changes.
        if (u == up && d == down && l == left && r == right) return;
        up = u; down = d; left = l; right = r;
        invalidate();
        if (listener != null) listener.onDPadChanged(u, d, l, r);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (!pressed) update(false, false, false, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // The cross sits on a 3x3 grid of arm-sized squares around the centre. In a 300x300 view
        // arm is 100, and the up arm spans x 100-200, y 0-100.
        float arm = Math.min(w, h) / 3f;
        float cx = w / 2f, cy = h / 2f;
        int base = isEnabled() ? Color.rgb(60, 64, 72) : Color.rgb(150, 150, 150);
        int pressed = Color.rgb(120, 200, 255);
        drawArm(canvas, cx - arm / 2f, cy - arm * 1.5f, up ? pressed : base, arm);
        drawArm(canvas, cx - arm / 2f, cy + arm / 2f, down ? pressed : base, arm);
        drawArm(canvas, cx - arm * 1.5f, cy - arm / 2f, left ? pressed : base, arm);
        drawArm(canvas, cx + arm / 2f, cy - arm / 2f, right ? pressed : base, arm);
        // The centre square always uses the base colour; it is never highlighted.
        paint.setColor(base);
        canvas.drawRect(cx - arm / 2f, cy - arm / 2f, cx + arm / 2f, cy + arm / 2f, paint);
    }

    private void drawArm(Canvas canvas, float x, float y, int color, float arm) {
        paint.setColor(color);
        canvas.drawRect(x, y, x + arm, y + arm, paint);
    }
}
