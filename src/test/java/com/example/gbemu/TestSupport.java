package com.example.gbemu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Test ROMs, the picker result and waiting, shared by the screen tests and AppStart. */
final class TestSupport {
    private TestSupport() {}

    /** A 32 KiB Game Boy ROM of the given type whose program starts at 0x150. */
    static byte[] gbRom(int type, int ramCode, int... program) {
        byte[] rom = new byte[32 * 1024];
        rom[0x100] = 0x00;
        rom[0x101] = (byte) 0xC3; rom[0x102] = 0x50; rom[0x103] = 0x01; // JP 0150h
        byte[] title = "TESTROM".getBytes();
        System.arraycopy(title, 0, rom, 0x134, title.length);
        rom[0x147] = (byte) type;
        rom[0x149] = (byte) ramCode;
        for (int i = 0; i < program.length; i++) rom[0x150 + i] = (byte) program[i];
        return rom;
    }

    /**
     * Copies JOYP into tile 0 in a loop: the action buttons into its low plane, the directions
     * into its high plane. Pixel x = 4 + k of screen row 0 shows bit 3 - k of both groups.
     */
    static byte[] joypadRom() {
        return gbRom(0, 0,
                0xF3,                   // DI
                0x3E, 0xE4,             // LD A,E4h
                0xE0, 0x47,             // LDH (47h),A (BGP: colour n is shade n)
                0x3E, 0x10,             // LD A,10h (select action buttons)
                0xE0, 0x00,             // LDH (00h),A
                0xF0, 0x00,             // LDH A,(00h)
                0xEA, 0x00, 0x80,       // LD (8000h),A
                0x3E, 0x20,             // LD A,20h (select directions)
                0xE0, 0x00,             // LDH (00h),A
                0xF0, 0x00,             // LDH A,(00h)
                0xEA, 0x01, 0x80,       // LD (8001h),A
                0x18, 0xEC);            // JR 0155h
    }

    /** MBC1+RAM+BATTERY: reads SRAM byte 0xA000 once, writes 0xA5 there, then shows the read byte in tile 0. */
    static byte[] batteryRom() {
        return gbRom(0x03, 2,
                0xF3,                   // DI
                0x3E, 0x0A,             // LD A,0Ah
                0xEA, 0x00, 0x00,       // LD (0000h),A (RAM on)
                0xFA, 0x00, 0xA0,       // LD A,(A000h)
                0x47,                   // LD B,A
                0x3E, 0xA5,             // LD A,A5h
                0xEA, 0x00, 0xA0,       // LD (A000h),A
                0x78,                   // LD A,B
                0xEA, 0x00, 0x80,       // LD (8000h),A
                0x18, 0xFA);            // JR 015Fh
    }

    /**
     * An NROM image: 16 KiB PRG, 8 KiB CHR whose tile 0 is colour 1 everywhere. The program sets
     * the backdrop to black and colour 1 to white, turns the background on and then runs the
     * given loop bytes from $C030.
     */
    static byte[] nesRom(int mapper, int... loop) {
        byte[] rom = new byte[16 + 16384 + 8192];
        rom[0] = 'N'; rom[1] = 'E'; rom[2] = 'S'; rom[3] = 0x1A;
        rom[4] = 1; rom[5] = 1; rom[6] = (byte) ((mapper & 0x0F) << 4); rom[7] = (byte) (mapper & 0xF0);
        int[] program = {
                0x78, 0xD8, 0xA2, 0xFF, 0x9A,       // SEI CLD LDX #$FF TXS
                0xAD, 0x02, 0x20, 0x10, 0xFB,       // wait for vblank
                0xAD, 0x02, 0x20, 0x10, 0xFB,       // and once more, past the PPU's warm-up
                0xA9, 0x3F, 0x8D, 0x06, 0x20,       // PPUADDR = $3F00
                0xA9, 0x00, 0x8D, 0x06, 0x20,
                0xA9, 0x0F, 0x8D, 0x07, 0x20,       // backdrop black
                0xA9, 0x30, 0x8D, 0x07, 0x20,       // colour 1 white
                0xA9, 0x00, 0x8D, 0x05, 0x20, 0x8D, 0x05, 0x20, // scroll 0,0
                0xA9, 0x0A, 0x8D, 0x01, 0x20};      // background on, left column too
        int at = 16;
        for (int b : program) rom[at++] = (byte) b;
        for (int b : loop) rom[at++] = (byte) b;
        // Vectors: NMI, RESET and IRQ all point to $C000.
        for (int v = 0x3FFA; v < 0x4000; v += 2) { rom[16 + v] = 0x00; rom[16 + v + 1] = (byte) 0xC0; }
        for (int i = 0; i < 8; i++) rom[16 + 16384 + i] = (byte) 0xFF;
        return rom;
    }

    /** The NES ROM that draws the white tile and loops (JMP $C030). */
    static byte[] nesRom() { return nesRom(0, 0x4C, 0x30, 0xC0); }

    /** Serves the bytes under a content Uri with a display name, as a document provider does. */
    static Intent pickedFile(Activity activity, String name, byte[] data) {
        Uri uri = Uri.parse("content://com.example.gbemu.test/" + Uri.encode(name));
        org.robolectric.shadows.ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        resolver.setCursor(uri, new NameCursor(name));
        return new Intent().setData(uri);
    }

    /** Answers the picker that the activity has just started with the given file. */
    static void answerPicker(Activity activity, String name, byte[] data) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertTrue("no picker was started", started != null);
        shadow.receiveResult(started.intent, Activity.RESULT_OK, pickedFile(activity, name, data));
    }

    /** Runs the main looper, 16 ms of its clock at a time, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A key of the gamepad with the given device id. */
    static KeyEvent padKey(int device, int action, int code) {
        return new KeyEvent(0, 0, action, code, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    /** A joystick move of the given device: hat and stick on the x axis. */
    static MotionEvent padAxes(int device, float hatX, float stickX) {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        coords.setAxisValue(MotionEvent.AXIS_X, stickX);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {props},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, device, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    private static final class NameCursor extends BaseCursor {
        private final String name;
        NameCursor(String name) { this.name = name; }
        @Override public boolean moveToFirst() { return true; }
        @Override public int getColumnIndex(String column) { return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1; }
        @Override public String getString(int column) { return name; }
        @Override public void close() { }
    }
}
