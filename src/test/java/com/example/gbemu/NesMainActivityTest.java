/*
 * Robolectric tests that drive NesMainActivity as a user would. They open ROMs through the picker,
 * press buttons and send touch, key and motion events, then check status texts, cover views, the
 * screen bitmap, the clipboard, toasts, dialogs, saved preferences and the music stream volume.
 * The Choreographer is paused before each launch, so frames advance only as main-looper time is
 * idled. Gamepads are simulated by registering InputDevices with the shadow InputManager and then
 * telling the activity. The cover test runs a separate Java process as a stub HTTP server and
 * points the activity at it through shared preferences.
 */
package com.example.gbemu;

import static com.example.gbemu.TestSupport.text;
import static com.example.gbemu.TestSupport.touch;
import static com.example.gbemu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The NES screen, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class NesMainActivityTest {
    /**
     * The cover title drops the ".nes" extension, and the cover test names its PNG after that
     * title.
     */
    private static final String ROM_NAME = "Tile Test (USA).nes";

    private ActivityController<NesMainActivity> controller;
    private NesMainActivity activity;

    @Before
    public void start() {
        // Paused, the Choreographer runs one frame per 16 ms of looper time; unpaused, Robolectric
        // loops on a frame callback that posts itself again.
        ShadowChoreographer.setPaused(true);
        launch();
    }

    /**
     * Kept apart from start() so a test can destroy the activity and launch a new one to check
     * saved settings.
     */
    private void launch() {
        controller = Robolectric.buildActivity(NesMainActivity.class).setup();
        activity = controller.get();
        // One frame, so the views are laid out.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    /**
     * Unlike the Game Boy tests this does not wait; the assertions after it read the result right
     * away.
     */
    private void open(String name, byte[] data) {
        activity.findViewById(R.id.nesOpen).performClick();
        TestSupport.answerPicker(activity, name, data);
    }

    private String status() { return text(activity, R.id.nesStatus); }
    private void click(int id) { activity.findViewById(id).performClick(); }

    @Test
    public void startShowsTheEmptyLibrary() {
        // Without a ROM, the cover asks for one and the touch controls are disabled.
        assertEquals("SELECT A ROM", text(activity, R.id.nesCoverTitle));
        assertEquals("START GAME", text(activity, R.id.nesRun));
        assertFalse(activity.findViewById(R.id.nesA).isEnabled());
        assertFalse(activity.findViewById(R.id.nesDpad).isEnabled());
        assertEquals("GAMEPAD STATUS 1–4", text(activity, R.id.nesGamepadStatus));
        assertEquals("4", text(activity, R.id.nesGamepad4));
        assertEquals("v2.3.4", text(activity, R.id.nesVersionText));
    }

    @Test
    public void openRomShowsStatusAndCartridgeMetadata() {
        open(ROM_NAME, TestSupport.nesRom());
        assertTrue(status(), status().startsWith("ROM loaded: " + ROM_NAME + "\n\niNES | Mapper 0 (NROM)"));
        assertEquals("Tile Test (USA)", text(activity, R.id.nesCoverTitle));
        String meta = text(activity, R.id.nesCoverMeta);
        assertTrue(meta, meta.startsWith("NTSC  ·  Mapper 0 / NROM\nPRG 16 KiB  ·  CHR 8 KiB ROM  ·  "));
        // (?s) lets .* span lines, so the last line must be "CRC32" followed by eight uppercase
        // hex digits.
        assertTrue(meta, meta.matches("(?s).*\nCRC32 [0-9A-F]{8}"));
        assertTrue(activity.findViewById(R.id.nesA).isEnabled());
    }

    @Test
    public void badFilesEndInTheEmptyLibrary() {
        open(ROM_NAME, TestSupport.nesRom());
        byte[] bad = TestSupport.nesRom();
        // Changing the first byte breaks the header check.
        bad[0] = 'X';
        open("bad.nes", bad);
        assertTrue(status(), status().startsWith("ROM could not be loaded:\nInvalid iNES header"));
        assertEquals("SELECT A ROM", text(activity, R.id.nesCoverTitle));
        assertFalse(activity.findViewById(R.id.nesA).isEnabled());
        // A mapper 5 ROM is rejected with the supported-mapper message.
        open("mmc5.nes", TestSupport.nesRom(5, 0x4C, 0x30, 0xC0));
        assertTrue(status(), status().startsWith("ROM could not be loaded:\n0.46 supports Mapper 0/NROM"));
        open(ROM_NAME, TestSupport.nesRom());
        // After two failed loads a good ROM must bring the screen drawable back and run again.
        assertTrue("a screen again after a failed load", ((ImageView) activity.findViewById(R.id.nesScreen)).getDrawable() != null);
        click(R.id.nesRun);
        // A red channel above 200 at the centre pixel marks the white tile as drawn.
        waitFor("the white tile", () -> Color.red(screenPixel(128, 120)) > 200);
    }

    /** Starts stubs/CoverServer.java on a free port over the folder and returns its base URL. */
    private static Process coverServer(File folder, String[] baseUrl) throws Exception {
        // Runs the current JVM's launcher on a single source file; port "0" asks for a free port.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        Process server = new ProcessBuilder(java, "stubs/CoverServer.java", folder.getPath(), "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        baseUrl[0] = line.substring(line.indexOf("http://"));
        return server;
    }

    @Test
    public void coverArtComesFromTheSourceThenFromTheCache() throws Exception {
        // An 8×8 PNG named after the ROM's title is the only cover the server can hand out.
        File folder = Files.createTempDirectory("covers").toFile();
        BufferedImage art = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(art, "png", new File(folder, "Tile Test (USA).png"));
        String[] base = new String[1];
        Process server = coverServer(folder, base);
        try {
            // commit() writes synchronously, so the base URL is in place before the ROM opens.
            activity.getSharedPreferences("nes_city", Context.MODE_PRIVATE).edit().putString("coverBaseUrl", base[0]).commit();
            open(ROM_NAME, TestSupport.nesRom());
            waitFor("the cover", () -> text(activity, R.id.nesCoverSource).startsWith("✓"));
            assertEquals("✓ Cover found · cached for offline use", text(activity, R.id.nesCoverSource));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.nesCoverImage).getVisibility());
        } finally {
            // The server is gone before the second open, so that cover can only come from the
            // local cache.
            server.destroy();
            server.waitFor();
        }
        open(ROM_NAME, TestSupport.nesRom());
        waitFor("the cached cover", () -> text(activity, R.id.nesCoverSource).startsWith("✓"));
        assertEquals("✓ Cover loaded from local cache", text(activity, R.id.nesCoverSource));

        // A title with no file and no server ends in "No cover found".
        open("Unknown Game (USA).nes", TestSupport.nesRom(0, 0x4C, 0x30, 0xC0, 0xEA));
        waitFor("no cover", () -> text(activity, R.id.nesCoverSource).startsWith("No cover found"));
    }

    private int screenPixel(int x, int y) {
        // Requires the screen ImageView to hold a BitmapDrawable; anything else fails the cast.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.nesScreen)).getDrawable()).getBitmap().getPixel(x, y);
    }

    @Test
    public void startPauseResumeAndReset() {
        open(ROM_NAME, TestSupport.nesRom());
        click(R.id.nesRun);
        // The run button cycles START GAME, PAUSE and RESUME, and reset returns it to START GAME.
        assertEquals("PAUSE", text(activity, R.id.nesRun));
        waitFor("the white tile", () -> Color.red(screenPixel(128, 120)) > 200);
        // The performance line appears only after frames have run.
        waitFor("the performance line", () -> text(activity, R.id.nesPerfStatus).startsWith("NTSC | FPS: "));
        click(R.id.nesRun);
        assertEquals("RESUME", text(activity, R.id.nesRun));
        assertTrue(status(), status().endsWith("Paused. RESUME continues the game."));
        click(R.id.nesReset);
        assertEquals("START GAME", text(activity, R.id.nesRun));
        assertEquals("Reset complete. START GAME starts from the beginning.", status());
    }

    @Test
    public void cpuHaltStopsTheRun() {
        open(ROM_NAME, TestSupport.nesRom(0, 0x02));
        click(R.id.nesRun);
        waitFor("the halt", () -> status().endsWith("Emulation stopped: CPU HALT."));
        // The halt status names the opcode and the address where it ran.
        assertTrue(status(), status().contains("CPU KIL opcode 02 at $C030"));
    }

    private static InputDevice pad(int id) {
        // A simulated external device that reports both gamepad and joystick sources.
        return new InputDevice.Builder().setId(id).setName("Pad " + id)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).setExternal(true).build();
    }

    private void connect(int id) {
        // Registers the device with the shadow InputManager before telling the activity, so it
        // exists when the activity learns of it.
        shadowOf(activity.getSystemService(android.hardware.input.InputManager.class)).addInputDevice(pad(id));
        activity.onInputDeviceAdded(id);
    }

    private String input() { return text(activity, R.id.nesInputStatus); }

    @Test
    public void touchAndGamepadsSetTheControllers() {
        open(ROM_NAME, TestSupport.nesRom());
        View a = activity.findViewById(R.id.nesA);
        touch(a, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("P1: A", input());
        click(R.id.nesCopyLog);
        String log = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied log shows the pressed A with raw byte 01 for controller 1.
        assertTrue(log, log.contains("Controller 1: A raw=01"));
        touch(a, MotionEvent.ACTION_UP, 1, 1);
        View dpad = activity.findViewById(R.id.nesDpad);
        // A touch at the right edge, halfway down, counts as right.
        touch(dpad, MotionEvent.ACTION_DOWN, dpad.getWidth(), dpad.getHeight() / 2f);
        assertEquals("P1: →", input());
        touch(dpad, MotionEvent.ACTION_UP, 0, 0);

        connect(11);
        connect(12);
        activity.dispatchKeyEvent(TestSupport.padKey(12, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        // In single mode pad 12, the second connected pad, still drives P1.
        assertEquals("single mode: every pad is P1", "P1: START", input());
        activity.dispatchKeyEvent(TestSupport.padKey(12, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START));
        // -0.6 presses left, -0.4 holds it and -0.3 releases it.
        activity.onGenericMotionEvent(TestSupport.padAxes(11, 0f, -0.6f));
        activity.onGenericMotionEvent(TestSupport.padAxes(11, 0f, -0.4f));
        assertEquals("hysteresis holds left", "P1: ←", input());
        activity.onGenericMotionEvent(TestSupport.padAxes(11, 0f, -0.3f));
        assertEquals("P1: —", input());

        // In mode 1 touch drives P1, pad 11 drives P2 and pad 12 is ignored, so its A is not
        // shown.
        chooseGamepadMode(1);
        touch(a, MotionEvent.ACTION_DOWN, 1, 1);
        activity.dispatchKeyEvent(TestSupport.padKey(11, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        activity.dispatchKeyEvent(TestSupport.padKey(12, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals("touch P1, pad 1 P2, pad 2 unused", "P1: A  P2: B", input());
        touch(a, MotionEvent.ACTION_UP, 1, 1);

        // In mode 2 pad 11 is P1, where X acts as B, and pad 12 is P2.
        chooseGamepadMode(2);
        activity.dispatchKeyEvent(TestSupport.padKey(11, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        activity.dispatchKeyEvent(TestSupport.padKey(12, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("P1: B  P2: ↑", input());
        shadowOf(activity.getSystemService(android.hardware.input.InputManager.class)).removeInputDevice(12);
        // Removing pad 12 clears both players' display, including the X pad 11 still holds.
        activity.onInputDeviceRemoved(12);
        assertEquals("P1: —  P2: —", input());
    }

    private void chooseGamepadMode(int mode) {
        click(R.id.nesOptions);
        // Item 2 of the options list opens the gamepad settings; the chosen mode's position is
        // then clicked with no row view.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        settings.getListView().performItemClick(null, mode, mode);
    }

    @Test
    public void gamepadModeIsKeptAndOtherOptionsToast() {
        click(R.id.nesOptions);
        // Item 0 only shows a placeholder toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Graphic Filters settings will be added here.", ShadowToast.getTextOfLatestToast());
        chooseGamepadMode(2);
        // The mode is saved under "gamepadMode" in the "nes_city" preferences.
        assertEquals(2, activity.getSharedPreferences("nes_city", Context.MODE_PRIVATE).getInt("gamepadMode", -1));
        assertEquals("P1: —  P2: —", input());
        // The old activity is destroyed here because finish() will destroy only the new
        // controller.
        controller.pause().stop().destroy();
        launch();
        // A fresh activity shows the two-player line again, so the saved mode is read back on
        // launch.
        assertEquals("P1: —  P2: —", input());
        click(R.id.nesNetplay);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Netplay is prepared"));
        click(R.id.nesSave2);
        assertEquals("Save State slot 2: NES save-state core will be added later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyLogPutsTheDiagnosticsOnTheClipboard() {
        click(R.id.nesCopyLog);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // With nothing loaded, the clipboard gets a fixed message and a toast confirms the copy.
        assertEquals("No ROM loaded yet.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Log copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoShowsTheVersionAndTheLink() {
        click(R.id.nesInfo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NES CITY Emulator v2.3.4", shadowOf(dialog).getTitle().toString());
        CharSequence message = ((TextView) dialog.findViewById(android.R.id.message)).getText();
        URLSpan[] links = ((Spanned) message).getSpans(0, message.length(), URLSpan.class);
        // The message carries the link as a URLSpan.
        assertEquals("https://emulator.example", links[0].getURL());
    }

    @Test
    public void fullscreenShowsTheExitButtonAndReturns() {
        click(R.id.nesFullscreen);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nesExitFullscreen).getVisibility());
        click(R.id.nesExitFullscreen);
        assertEquals(View.GONE, activity.findViewById(R.id.nesExitFullscreen).getVisibility());
        click(R.id.nesFullscreen);
        // Back leaves fullscreen instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.nesExitFullscreen).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void volumeSetsTheMusicStream() {
        SeekBar seek = activity.findViewById(R.id.nesVolumeSeek);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The listener is called directly as a user change. The stream volume becomes round(max ×
        // 0.5); with a maximum of 15 that is round(7.5) = 8.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
        assertEquals("50%", text(activity, R.id.nesVolumePercent));
        assertEquals(Math.round(max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void gamepadSlotsLightForConnectedPads() {
        TextView first = activity.findViewById(R.id.nesGamepad1);
        // An empty slot shows its idle colour.
        assertEquals(Color.rgb(201, 185, 156), first.getCurrentTextColor());
        connect(21);
        // Connecting one pad lights only the first slot with the active colour and background,
        // while the second slot keeps the idle colour.
        assertEquals(Color.rgb(220, 245, 132), first.getCurrentTextColor());
        assertEquals(R.drawable.indicator_active, shadowOf(first.getBackground()).getCreatedFromResId());
        assertEquals(Color.rgb(201, 185, 156), ((TextView) activity.findViewById(R.id.nesGamepad2)).getCurrentTextColor());
    }
}
