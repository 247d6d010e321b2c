/*
 * Robolectric tests that drive MainActivity through its own views. They click buttons, answer the
 * file picker with generated ROM bytes or in-memory archives, and then read the status and runtime
 * TextViews and the emulated screen bitmap. Each test gets a freshly set-up activity from start(),
 * and finish() tears it down. Helpers build ZIP, 7z and RAR archives and parse the frame counter
 * out of the runtime text. They also reach private fields (the screen bitmap, the audio track) by
 * reflection. Results that appear only after a click are polled with TestSupport.waitFor until
 * they hold.
 */
package com.example.gbemu;

import static com.example.gbemu.TestSupport.text;
import static com.example.gbemu.TestSupport.touch;
import static com.example.gbemu.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The Game Boy screen, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The four ARGB shades the screen bitmap is compared against, named from darkest to lightest;
     * pixel checks expect exact equality with one of them.
     */
    private static final int DARKEST = 0xFF081820, DARK = 0xFF346856, LIGHT = 0xFF88C070, LIGHTEST = 0xFFE0F8D0;

    /**
     * Replaced for every test by start(); finish() drives it through the rest of the lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so every view looked up by
        // id already exists when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void finish() {
        // batteryRamIsKeptAcrossLoads also calls pause() and resume() on this controller in
        // between, so the chain here still starts from a resumed activity.
        controller.pause().stop().destroy();
    }

    /**
     * Loading ends when the status no longer starts with "Öffne". That covers a loaded ROM, an
     * error and the two-ROM chooser, so callers must check which of these they got.
     */
    private void open(String name, byte[] data) {
        activity.findViewById(R.id.openRomButton).performClick();
        TestSupport.answerPicker(activity, name, data);
        waitFor("the ROM to load", () -> !status().startsWith("Öffne"));
    }

    private String status() { return text(activity, R.id.statusText); }
    private String runtime() { return text(activity, R.id.runtimeStatus); }

    /**
     * Takes the text between "Frames: " and the first line break and trims it. For a runtime text
     * "x Frames: 42 \ny" that gives 42. If "Frames: " came after the first newline, substring
     * would throw.
     */
    private long frames() {
        String r = runtime();
        return Long.parseLong(r.substring(r.indexOf("Frames: ") + 8, r.indexOf('\n')).trim());
    }

    /**
     * One click toggles the run, so this helper expects a paused emulator; called while running,
     * it would pause and then wait until the timeout.
     */
    private void runUntilFrames(long count) {
        activity.findViewById(R.id.runPauseButton).performClick();
        waitFor(count + " frames", () -> runtime().startsWith("Running: ja") && frames() >= count);
    }

    /**
     * Reads the pixel from the screen's private bitmap field; a missing field or access failure
     * turns into an AssertionError so the test fails outright.
     */
    private static int pixel(GameBoyScreen screen, int x, int y) {
        try {
            Field f = GameBoyScreen.class.getDeclaredField("bitmap");
            f.setAccessible(true);
            return ((Bitmap) f.get(screen)).getPixel(x, y);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /**
     * Samples row 0 of the main screen, the row the joypad ROM draws its button bits into.
     */
    private int pixel(int x) { return pixel(activity.findViewById(R.id.screen), x, 0); }

    private void waitForPixel(int x, int color) {
        waitFor("pixel " + x + " = " + Integer.toHexString(color), () -> pixel(x) == color);
    }

    /**
     * Every argument becomes one entry. Names ending in ".gb" get the joypad test ROM and every
     * other name gets three filler bytes, which lets the tests mix ROMs with non-ROM files.
     */
    private static byte[] zip(String... namesThenData) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesThenData.length; i++) {
                zip.putNextEntry(new ZipEntry(namesThenData[i]));
                zip.write(namesThenData[i].endsWith(".gb") ? TestSupport.joypadRom() : new byte[] {1, 2, 3});
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Writes a single entry into an in-memory 7z archive.
     */
    private static byte[] sevenZ(String name, byte[] data) throws Exception {
        SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel();
        try (SevenZOutputFile out = new SevenZOutputFile(channel)) {
            SevenZArchiveEntry entry = new SevenZArchiveEntry();
            entry.setName(name);
            entry.setSize(data.length);
            out.putArchiveEntry(entry);
            out.write(data);
            out.closeArchiveEntry();
        }
        // The channel's backing array can be longer than what was written, so only the first
        // size() bytes are returned.
        return java.util.Arrays.copyOf(channel.array(), (int) channel.size());
    }

    /** A RAR 4 archive with one stored (uncompressed, unencrypted) file. */
    private static byte[] rar(String name, byte[] data) {
        // 100 spare bytes cover the fixed headers on top of name and data. Little-endian order
        // makes putShort and putInt write the low byte first.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(100 + name.length() + data.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Fixed signature first, then each header block goes through block(), which puts its CRC
        // in front.
        b.put(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        block(b, new byte[] {0x73, 0x00, 0x00, 13, 0, 0, 0, 0, 0, 0, 0});
        // The CRC32 of the stored bytes goes into the file header so a reader can verify the data.
        CRC32 crc = new CRC32();
        crc.update(data);
        // The fields written below total exactly 30 bytes plus the name, so the array is filled
        // with nothing left over. The declared header size is 32 plus the name, adding the two CRC
        // bytes block() prepends. For "stored.gb" that is 39 array bytes and a size field of 41.
        java.nio.ByteBuffer file = java.nio.ByteBuffer.allocate(30 + name.length()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        file.put((byte) 0x74).putShort((short) 0x8000).putShort((short) (32 + name.length()))
                .putInt(data.length).putInt(data.length).put((byte) 2).putInt((int) crc.getValue())
                .putInt(0x5A210000).put((byte) 20).put((byte) 0x30).putShort((short) name.length()).putInt(0x20)
                .put(name.getBytes());
        block(b, file.array());
        // The data follows its header uncompressed.
        b.put(data);
        block(b, new byte[] {0x7B, 0x00, 0x40, 7, 0});
        // Trims the unused tail of the oversized buffer.
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    /**
     * Writes the low 16 bits of the header's CRC32 (the cast to short drops the upper half), then
     * the header bytes themselves.
     */
    private static void block(java.nio.ByteBuffer out, byte[] headerAfterCrc) {
        CRC32 crc = new CRC32();
        crc.update(headerAfterCrc);
        out.putShort((short) crc.getValue()).put(headerAfterCrc);
    }

    @Test
    public void openRomLoadsPlainFilesAndArchives() throws Exception {
        // A plain file shows its name and the ROM title, and enables both the run button and the
        // touch buttons.
        open("joypad.gb", TestSupport.joypadRom());
        assertTrue(status(), status().startsWith("ROM geladen: joypad.gb\n\nTitel: TESTROM"));
        assertTrue(activity.findViewById(R.id.runPauseButton).isEnabled());
        assertTrue(activity.findViewById(R.id.aButton).isEnabled());

        // The entry sits in a "roms/" folder, yet the status names only "zipped.gb", so the folder
        // part is dropped; the second line names the archive.
        open("games.zip", zip("roms/zipped.gb"));
        assertTrue(status(), status().startsWith("ROM geladen: zipped.gb\nArchiv: games.zip"));
        open("games.7z", sevenZ("seven.gb", TestSupport.joypadRom()));
        assertTrue(status(), status().startsWith("ROM geladen: seven.gb\nArchiv: games.7z"));
        open("games.rar", rar("stored.gb", TestSupport.joypadRom()));
        assertTrue(status(), status().startsWith("ROM geladen: stored.gb\nArchiv: games.rar"));
    }

    @Test
    public void archiveWithTwoRomsAsksWhichOne() throws Exception {
        // Two .gb entries leave the status on a prompt and show a chooser listing the names in
        // archive order.
        open("two.zip", zip("first.gb", "second.gb"));
        assertTrue(status(), status().startsWith("Archiv enthält 2 GB-ROMs"));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = chooser.getListView();
        assertEquals("first.gb", list.getAdapter().getItem(0));
        assertEquals("second.gb", list.getAdapter().getItem(1));
        // performItemClick needs a row view, so the adapter builds the one for position 1; picking
        // it loads "second.gb".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        waitFor("the chosen ROM", () -> status().startsWith("ROM geladen: second.gb\nArchiv: two.zip"));
    }

    @Test
    public void filesThatAreNoRomEndInAnError() throws Exception {
        // Three bytes are rejected as too small, and the run button stays disabled.
        open("broken.gb", new byte[] {1, 2, 3});
        assertTrue(status(), status().startsWith("Fehler:\nDatei ist zu klein"));
        assertFalse(activity.findViewById(R.id.runPauseButton).isEnabled());
        // A good ROM in between re-enables the run button, so the check below proves a failed
        // archive disables it again.
        open("joypad.gb", TestSupport.joypadRom());
        open("notes.zip", zip("readme.txt"));
        assertEquals("Fehler:\nIm Archiv wurde keine .gb-ROM gefunden.", status());
        assertFalse(activity.findViewById(R.id.runPauseButton).isEnabled());
    }

    /**
     * Reads MainActivity's private AudioTrack so the tests can check its real play state against
     * the text shown.
     */
    private android.media.AudioTrack audioTrack() {
        try {
            Field f = MainActivity.class.getDeclaredField("audioTrack");
            f.setAccessible(true);
            return (android.media.AudioTrack) f.get(activity);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    @Test
    public void runShowsTheRomsPictureAndPauseStopsIt() {
        open("joypad.gb", TestSupport.joypadRom());
        runUntilFrames(20);
        // Running starts audio; the runtime text and the AudioTrack's play state must agree.
        assertTrue(runtime(), runtime().contains("Audio: läuft"));
        assertEquals(android.media.AudioTrack.PLAYSTATE_PLAYING, audioTrack().getPlayState());
        // Row 0 of tile 0 holds JOYP with nothing pressed: shade 3 at x = 4..7.
        waitForPixel(7, DARKEST);
        // Row 1 at the same x stays lightest, so the dark shade in row 0 comes from the ROM's
        // drawing rather than a filled screen.
        assertEquals(LIGHTEST, pixel(activity.findViewById(R.id.screen), 7, 1));
        activity.findViewById(R.id.runPauseButton).performClick();
        assertTrue(runtime(), runtime().startsWith("Running: nein"));
        assertTrue(runtime(), runtime().contains("Audio: pausiert"));
        assertEquals(android.media.AudioTrack.PLAYSTATE_PAUSED, audioTrack().getPlayState());
        // The frame count read right after pausing must stay the same through half a second of
        // looper time.
        long paused = frames();
        long until = SystemClock.uptimeMillis() + 500;
        waitFor("half a second", () -> SystemClock.uptimeMillis() >= until);
        assertEquals(paused, frames());
    }

    @Test
    public void touchAndGamepadReachJoyp() {
        open("joypad.gb", TestSupport.joypadRom());
        runUntilFrames(2);
        View a = activity.findViewById(R.id.aButton);
        touch(a, MotionEvent.ACTION_DOWN, 5, 5);
        waitForPixel(7, DARK);                       // A: low plane bit 0 cleared
        // The gamepad presses A before the touch releases it, so A stays held as long as either
        // source holds it.
        activity.dispatchKeyEvent(TestSupport.padKey(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        touch(a, MotionEvent.ACTION_UP, 5, 5);
        waitFor("a few frames", () -> frames() > 10);
        assertEquals("gamepad still holds A", DARK, pixel(7));
        activity.dispatchKeyEvent(TestSupport.padKey(1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        waitForPixel(7, DARKEST);

        activity.dispatchKeyEvent(TestSupport.padKey(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        waitForPixel(6, DARK);                       // X is B
        activity.dispatchKeyEvent(TestSupport.padKey(1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));
        // Start shows up at x = 4 of the same row.
        touch(activity.findViewById(R.id.startButton), MotionEvent.ACTION_DOWN, 1, 1);
        waitForPixel(4, DARK);
        touch(activity.findViewById(R.id.startButton), MotionEvent.ACTION_UP, 1, 1);

        View dpad = activity.findViewById(R.id.dpadView);
        // A touch at the top centre of the d-pad counts as up.
        touch(dpad, MotionEvent.ACTION_DOWN, dpad.getWidth() / 2f, 0);
        waitForPixel(5, LIGHT);                      // UP: high plane bit 2 cleared
        touch(dpad, MotionEvent.ACTION_UP, dpad.getWidth() / 2f, 0);
        waitForPixel(5, DARKEST);

        activity.onGenericMotionEvent(TestSupport.padAxes(1, 1f, 0f));
        waitForPixel(7, LIGHT);                      // hat right
        activity.onGenericMotionEvent(TestSupport.padAxes(1, 0f, 0f));
        waitForPixel(7, DARKEST);
        // -0.6 presses left and -0.4 keeps it pressed; only -0.2 releases it. So the release point
        // lies between 0.2 and 0.4, below the press point.
        activity.onGenericMotionEvent(TestSupport.padAxes(1, 0f, -0.6f));
        waitForPixel(6, LIGHT);                      // stick left
        activity.onGenericMotionEvent(TestSupport.padAxes(1, 0f, -0.4f));
        waitFor("a few frames", () -> frames() > 40);
        assertEquals("hysteresis holds left", LIGHT, pixel(6));
        activity.onGenericMotionEvent(TestSupport.padAxes(1, 0f, -0.2f));
        waitForPixel(6, DARKEST);
    }

    @Test
    public void resetStartsOver() {
        open("joypad.gb", TestSupport.joypadRom());
        runUntilFrames(10);
        // Reset stops the run, shows the ROM name again in the status and sets the frame counter
        // back to 0.
        activity.findViewById(R.id.resetButton).performClick();
        assertTrue(status().startsWith("Reset.\n\njoypad.gb"));
        assertEquals(0, frames());
        assertTrue(runtime().startsWith("Running: nein"));
    }

    /**
     * Slots are 1-based; each card is a child of the dialog's scroll content, and its third child
     * is the action button.
     */
    private Button slotButton(int slot) {
        ViewGroup cards = findCards(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ViewGroup card = (ViewGroup) cards.getChildAt(slot - 1);
        return (Button) card.getChildAt(2);
    }

    /**
     * Depth-first search that returns the first ScrollView's content, or null when the tree has
     * none.
     */
    private static ViewGroup findCards(View view) {
        if (view instanceof android.widget.ScrollView) return (ViewGroup) ((ViewGroup) view).getChildAt(0);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewGroup found = findCards(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the slot thumbnails for real
    public void saveStatesGoToSlotsAndComeBack() {
        open("joypad.gb", TestSupport.joypadRom());
        // With no saved slot yet, loading is disabled.
        assertFalse(activity.findViewById(R.id.loadStateButton).isEnabled());
        runUntilFrames(10);
        activity.findViewById(R.id.saveStateButton).performClick();
        assertEquals(4, findCards(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getChildCount());
        assertEquals("Speichern", slotButton(1).getText().toString());
        slotButton(1).performClick();
        // Read right after saving; the load at the end must bring back exactly this count.
        long saved = frames();
        assertTrue(status(), status().startsWith("Save State Slot 1 gespeichert."));
        File dir = new File(activity.getFilesDir(), "savestates");
        // A second GameBoy for the same bytes yields the same state key that names the slot files.
        GameBoy probe = new GameBoy(TestSupport.joypadRom());
        // Each slot writes a state file and a PNG thumbnail side by side.
        assertTrue(new File(dir, probe.getStateKey() + ".slot1.1908state").isFile());
        assertTrue(new File(dir, probe.getStateKey() + ".slot1.png").isFile());
        assertTrue(activity.findViewById(R.id.loadStateButton).isEnabled());

        activity.findViewById(R.id.saveStateButton).performClick();
        // An occupied slot offers overwriting and asks first; the negative button cancels, so slot
        // 1 keeps the first save.
        assertEquals("Überschreiben", slotButton(1).getText().toString());
        slotButton(1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Saving resumed the run.
        waitFor("more frames", () -> frames() >= saved + 20);
        // Pause first, so the frame count cannot move on between loading and the check.
        activity.findViewById(R.id.runPauseButton).performClick();
        activity.findViewById(R.id.loadStateButton).performClick();
        slotButton(1).performClick();
        assertTrue(status(), status().startsWith("Save State Slot 1 geladen."));
        assertEquals(saved, frames());
    }

    @Test
    public void batteryRamIsKeptAcrossLoads() throws Exception {
        open("battery.gb", TestSupport.batteryRom());
        // The first open of a battery ROM starts with fresh SRAM.
        assertTrue(status(), status().contains("Normaler Spielstand: neuer SRAM"));
        runUntilFrames(5);
        // On first start SRAM byte 0 is 00, shown as lightest at x = 0; the ROM then writes A5
        // there.
        waitForPixel(0, LIGHTEST);                   // first start: SRAM byte 0 was 00
        controller.pause();                          // onPause writes the SRAM
        File save = new File(new File(activity.getFilesDir(), "battery"), new GameBoy(TestSupport.batteryRom()).getStateKey() + ".sav");
        // The written SRAM is 8192 bytes, and the ROM's A5 is at offset 0.
        assertEquals(8192, save.length());
        assertEquals((byte) 0xA5, Files.readAllBytes(save.toPath())[0]);
        controller.resume();

        // Reopening reads the file back, and the ROM shows the A5 it finds as darkest.
        open("battery.gb", TestSupport.batteryRom());
        assertTrue(status(), status().contains("Normaler Spielstand: geladen"));
        runUntilFrames(5);
        waitForPixel(0, DARKEST);                    // the game read A5 back

        // Another ROM first, since opening one saves the SRAM of the game it replaces.
        open("joypad.gb", TestSupport.joypadRom());
        // Cutting the file to 100 bytes makes the next load fail on size and leaves the run button
        // disabled.
        try (FileOutputStream out = new FileOutputStream(save)) { out.write(new byte[100]); }
        open("battery.gb", TestSupport.batteryRom());
        assertEquals("Fehler:\nGespeicherter Battery-SRAM hat eine falsche Größe.", status());
        assertFalse(activity.findViewById(R.id.runPauseButton).isEnabled());
    }

    @Test
    public void diagnoseReportsAllChecks() {
        activity.findViewById(R.id.diagnoseButton).performClick();
        // Diagnostics need no ROM.
        assertTrue(status(), status().contains("Ergebnis: 10/10 interne Checks bestanden."));
        // The report is taller than the status view; a drag brings the result line into view.
        TextView view = activity.findViewById(R.id.statusText);
        // The layout exists only after a layout pass, and the line positions below depend on it.
        waitFor("the status layout", () -> view.getLayout() != null && view.getHeight() > 0);
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(status().indexOf("Ergebnis"));
        int top = layout.getLineTop(line), bottom = layout.getLineBottom(line);
        assertTrue(view.canScrollVertically(1));
        // Dragging up from the bottom edge by the result line's top offset scrolls the text by
        // about that much.
        touch(view, MotionEvent.ACTION_DOWN, 1, view.getHeight());
        touch(view, MotionEvent.ACTION_MOVE, 1, view.getHeight() - top);
        touch(view, MotionEvent.ACTION_UP, 1, view.getHeight() - top);
        // The visible text height without padding; the check asserts that the result line overlaps
        // the window from scrollY to scrollY plus this height.
        int shown = view.getHeight() - view.getTotalPaddingTop() - view.getTotalPaddingBottom();
        assertTrue("scrolled to " + view.getScrollY() + " for line " + top + ".." + bottom,
                view.getScrollY() < bottom && top < view.getScrollY() + shown);
    }

    @Test
    public void fullscreenShowsTheFrameAndReturns() {
        open("joypad.gb", TestSupport.joypadRom());
        runUntilFrames(5);
        // Pausing first keeps the frame still while the fullscreen copy is compared.
        activity.findViewById(R.id.runPauseButton).performClick();
        activity.findViewById(R.id.fullscreenButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fullscreenOverlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainScroll).getVisibility());
        // The fullscreen view shows the same frame: darkest at (7, 0), as on the main screen.
        assertEquals(DARKEST, pixel(activity.findViewById(R.id.fullscreenScreen), 7, 0));
        activity.findViewById(R.id.fullscreenExitButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fullscreenOverlay).getVisibility());
        activity.findViewById(R.id.fullscreenButton).performClick();
        // Back closes fullscreen instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainScroll).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void infoShowsTheDialog() {
        activity.findViewById(R.id.infoButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Version 2.3.4"));
    }

    @Test
    public void volumeAndMuteFollowTheControls() {
        ((SeekBar) activity.findViewById(R.id.volumeSeek)).setProgress(30);
        assertEquals("Lautstärke 30%", text(activity, R.id.volumeLabel));
        assertTrue(runtime(), runtime().endsWith("Audio: bereit 30%"));
        // Mute replaces the percentage with the muted state and relabels the button.
        activity.findViewById(R.id.muteButton).performClick();
        assertTrue(runtime(), runtime().endsWith("Audio: stumm"));
        assertEquals("🔇   Stumm", text(activity, R.id.muteButton));
    }

    @Test
    public void emulationErrorStopsTheRun() {
        // This ROM reaches an opcode the core reports as not implemented.
        open("broken.gb", TestSupport.gbRom(0, 0, 0x00, 0xD3));
        activity.findViewById(R.id.runPauseButton).performClick();
        // The error text names the opcode and PC; the run then stops and the button returns to its
        // start label.
        waitFor("the error", () -> status().contains("Fehler: Nicht implementierter Opcode 0xD3 bei PC=0x0151"));
        assertTrue(runtime().startsWith("Running: nein"));
        assertEquals("▶   Spiel starten", text(activity, R.id.runPauseButton));
    }
}
