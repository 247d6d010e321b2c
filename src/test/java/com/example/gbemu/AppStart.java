/*
 * Drives one activity through Robolectric and records what it shows. The app property picks the
 * activity. A ROM named by the rom property reaches it through TestSupport's picker answer, and
 * the main looper is then advanced by hand. Without a ROM, only the start screen is printed and
 * drawn.
 */
package com.example.gbemu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a user does, with Robolectric as the Android host:
 * {@code mvn -B test -Dtest=AppStart -Dapp=nes -Drom=/path/game.nes} ({@code -Dapp=gb} is the
 * Game Boy screen). A ROM is handed over through the activity's own picker result, the run
 * button is pressed and about two seconds of frames run; the status text is printed and the
 * window is written to target/app-&lt;app&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h710dp-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        String app = System.getProperty("app", "gb");
        boolean nes = "nes".equals(app);
        // With the Choreographer paused, frames advance only through the looper idling below.
        ShadowChoreographer.setPaused(true);
        Class<? extends Activity> screen = nes ? NesMainActivity.class : MainActivity.class;
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        int statusId = nes ? R.id.nesStatus : R.id.statusText;
        String rom = System.getProperty("rom", "");
        if (!rom.isEmpty()) {
            File file = new File(rom);
            activity.findViewById(nes ? R.id.nesOpen : R.id.openRomButton).performClick();
            TestSupport.answerPicker(activity, file.getName(), Files.readAllBytes(file.toPath()));
            // The status starts with "Öffne" while the file is being opened; waiting for that to
            // change lets loading finish first.
            TestSupport.waitFor("the ROM to load", () -> !TestSupport.text(activity, statusId).startsWith("Öffne"));
            View run = activity.findViewById(nes ? R.id.nesRun : R.id.runPauseButton);
            // A disabled run button, for example after a failed load, is not clicked.
            if (run.isEnabled()) run.performClick();
            // Each pass moves the main looper on by 16 ms and sleeps 10 ms of real time so
            // background threads can progress. The loop lasts two seconds of wall time.
            long end = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
        }
        System.out.println("== Status ==\n" + TestSupport.text(activity, statusId));
        System.out.println("== " + (nes ? "Performance" : "Runtime") + " ==\n"
                + TestSupport.text(activity, nes ? R.id.nesPerfStatus : R.id.runtimeStatus));

        View root = activity.getWindow().getDecorView();
        // The qualifiers give a 400x710 dp screen at mdpi, which is 400x710 pixels.
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out the decor view at the display size gives it a size before it is
        // drawn into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must exist or
        // opening the file fails.
        File out = new File("target/app-" + (nes ? "nes" : "gb") + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== Window ==\n" + out.getAbsolutePath());
        activity.finish();
    }
}
