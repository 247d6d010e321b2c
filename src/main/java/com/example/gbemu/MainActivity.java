/*
 * Hosts a Game Boy emulator in an Android activity: it loads a ROM or archive in the background,
 * runs the emulation on a paced worker thread, and streams its sound through a second audio-pump
 * thread into an AudioTrack. Touch buttons, on-screen d-pads, gamepad keys and analog axes each
 * keep their own pressed state. These are merged per button before being sent to the emulator.
 * Every call that runs, copies, loads or saves emulator state goes through the shared emuLock, and
 * the current game lives in the volatile gb field. Worker threads poll emulationRunning, gb and
 * their own thread field, and exit once any of these no longer match. Battery RAM, numbered
 * save-state slots and their PNG thumbnails are written to a temporary file first and then renamed
 * over the target.
 */
package com.example.gbemu;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity is its own input-device listener and d-pad listener, so hot-plug events and both
 * on-screen d-pads feed straight into the same input-merging code.
 */
public class MainActivity extends AppCompatActivity
        implements InputManager.InputDeviceListener, DPadView.Listener {

    /**
     * Counted in stereo sample frames, not shorts; applyStartupFade ramps the gain linearly across
     * this many frames after each start.
     */
    private static final int AUDIO_FADE_FRAMES = 1543;   // 35 ms Einschwingen bei 44,1 kHz
    /**
     * The pacing loop adds this interval to its deadline once per emulated frame.
     */
    private static final long FRAME_NS = 16_742_706L;   // 70224 Takte / 4194304 Hz
    /**
     * Any interval between consecutive frame starts above this threshold increments
     * frameSpikeCount.
     */
    private static final long SPIKE_NS  = 25_000_000L;  // >25 ms = Ruckler
    /**
     * An analog axis must reach this magnitude before a direction is pressed from neutral.
     */
    private static final float STICK_PRESS = 0.55f;
    /**
     * A direction that is already held stays pressed until the axis drops back inside plus or
     * minus this value; the gap to STICK_PRESS is the hysteresis band.
     */
    private static final float STICK_RELEASE = 0.3f;

    /**
     * Methods copy this into a local before use, so a concurrent swap cannot change the game in
     * the middle of a method. Worker loops compare it with their own local and stop once another
     * game has been activated.
     */
    private volatile GameBoy gb;
    /**
     * Display name of the active ROM, used in status texts and on the save-slot cards.
     */
    private String file = "";

    private GameBoyScreen screen;
    private GameBoyScreen fullscreenScreen;
    private View fullscreenOverlay;
    private View mainScroll;
    private Button fullscreenRunPauseBtn;

    private DPadView dpadView;
    private TextView gamepadStatus;
    private TextView aBtn;
    private TextView bBtn;
    private Button startBtn;
    private Button selectBtn;

    private DPadView fullscreenDpadView;
    private TextView fullscreenABtn;
    private TextView fullscreenBBtn;
    private Button fullscreenStartBtn;
    private Button fullscreenSelectBtn;
    private Button resetBtn;
    private Button runPauseBtn;
    private Button saveStateBtn;
    private Button loadStateBtn;
    private Button muteBtn;
    private TextView status;
    private TextView runtimeStatus;
    private Button fullscreenBtn;
    private Button infoBtn;

    private SeekBar volumeSeek;
    private TextView volumeLabel;
    private Button fullscreenExitBtn;
    /**
     * Read again by the lifecycle and focus callbacks so that the immersive layout can be
     * reapplied after the system changes it.
     */
    private boolean fullscreenMode = false;

    private InputManager inputManager;

    /**
     * Cleared by stopContinuous, and by the emulation loop when it hits an emulator error. Both
     * worker loops test it on every iteration.
     */
    private volatile boolean emulationRunning = false;
    /**
     * A worker exits once this field no longer names it, so a thread left over from an earlier
     * start stops even if emulationRunning is set again.
     */
    private volatile Thread emulationThread;
    private volatile Thread audioPumpThread;
    /**
     * Created lazily by ensureAudioTrack and set to null only by releaseAudioOutput. Threads read
     * it into a local before use.
     */
    private volatile AudioTrack audioTrack;
    /**
     * Range 0 to 1, taken from the seek bar as progress divided by 100.
     */
    private float userVolume = 0.8f;
    private boolean audioMuted = false;
    /**
     * Human-readable audio status shown in the runtime line; the audio methods overwrite it.
     */
    private String audioState = "bereit";
    /**
     * Reset to zero on every start and incremented only by the emulation thread.
     */
    private volatile long presentationSkips = 0; // UI-Upload uebersprungen, Emulation bleibt synchron
    private volatile double lastFrameTimeMs = 0.0;
    /**
     * Worst frame interval of the last completed one-second FPS window, in milliseconds.
     */
    private volatile double worstFrameTimeMs = 0.0;
    private volatile long frameSpikeCount = 0;

    /**
     * Guards every run, copy, load, save and audio drain on a GameBoy instance, and the swap of
     * gb. The emulation thread holds it for one frame at a time, the audio pump for one drain, and
     * the UI thread for copies.
     */
    private final Object emuLock = new Object();
    private final Handler batterySaveHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while an autosave writer thread is alive, so a new tick never starts a second writer on
     * top of it.
     */
    private final AtomicBoolean batterySaveWritePending = new AtomicBoolean(false);
    /**
     * Posted every 10 seconds on the main looper. Each tick hands the file write to a short-lived
     * thread so that the UI thread never waits on disk.
     */
    private final Runnable batteryAutosave = new Runnable() {
        @Override public void run() {
            // Captures the game that is current at this tick; the writer thread persists that
            // instance even if gb changes meanwhile.
            GameBoy local = gb;
            if (local != null && local.hasBatteryBackedRam() &&
                    batterySaveWritePending.compareAndSet(false, true)) {
                new Thread(() -> {
                    try {
                        persistBatteryRam(local);
                    } finally {
                        batterySaveWritePending.set(false);
                    }
                }, "Battery-SRAM-Autosave").start();
            }
            // Reschedules itself even when no game is loaded, so the cycle never stops by itself;
            // only onDestroy removes it.
            batterySaveHandler.postDelayed(this, 10_000);
        }
    };

    /**
     * Shared by the emulation thread and the UI thread. It is filled only after the emulation
     * thread wins frameUiPending, and the flag is released only after the UI has presented it, so
     * the two threads never use it at the same time.
     */
    private final int[] uiFrameBuffer = new int[PPU.WIDTH * PPU.HEIGHT];
    /**
     * True while a frame upload is posted to the UI thread and not yet presented. At most one such
     * post is in flight.
     */
    private final AtomicBoolean frameUiPending = new AtomicBoolean(false);
    /**
     * Same single-post guard for the periodic runtime-statistics update.
     */
    private final AtomicBoolean statsUiPending = new AtomicBoolean(false);
    /**
     * Merged per-button state last sent to the emulator. Like the two per-source arrays below, it
     * is indexed by the Bus button constants 0 to 7.
     */
    private final boolean[] inputDown = new boolean[8];
    private final boolean[] touchDown = new boolean[8];
    private final boolean[] gamepadDown = new boolean[8];
    private String lastInput = "—";
    /**
     * When set, the next start writes a block of silence before playback. It is set for a newly
     * created track, after a release, and after a save state is loaded.
     */
    private volatile boolean audioNeedsPrime = true;
    /**
     * Fade position and remaining length, both counted in stereo frames; startContinuous resets
     * them before each playback.
     */
    private int audioFadeFrameIndex = 0;
    private int audioFadeFramesRemaining = 0;
    /**
     * Last direction derived on each axis: -1, 0 or 1. hysteresisDirection uses it to decide
     * whether a held direction persists.
     */
    private int stickXState = 0;
    private int stickYState = 0;

    /**
     * The document picker accepts any MIME type, because archives are accepted as well as bare
     * ROMs. A cancelled pick delivers null and is ignored.
     */
    private final ActivityResultLauncher<String[]> picker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                if (uri != null) load(uri);
            });

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        Button open = findViewById(R.id.openRomButton);
        resetBtn = findViewById(R.id.resetButton);
        saveStateBtn = findViewById(R.id.saveStateButton);
        loadStateBtn = findViewById(R.id.loadStateButton);
        Button diagnose = findViewById(R.id.diagnoseButton);
        runPauseBtn = findViewById(R.id.runPauseButton);
        status = findViewById(R.id.statusText);
        runtimeStatus = findViewById(R.id.runtimeStatus);
        screen = findViewById(R.id.screen);
        // Both the windowed and the fullscreen screens stretch the frame to fill their view.
        screen.setStretchToFill(true);

        muteBtn = findViewById(R.id.muteButton);
        volumeSeek = findViewById(R.id.volumeSeek);
        volumeLabel = findViewById(R.id.volumeLabel);
        fullscreenBtn = findViewById(R.id.fullscreenButton);
        infoBtn = findViewById(R.id.infoButton);
        mainScroll = findViewById(R.id.mainScroll);

        fullscreenOverlay = findViewById(R.id.fullscreenOverlay);
        fullscreenScreen = findViewById(R.id.fullscreenScreen);
        fullscreenScreen.setStretchToFill(true);
        fullscreenExitBtn = findViewById(R.id.fullscreenExitButton);
        fullscreenRunPauseBtn = findViewById(R.id.fullscreenPauseButton);

        // Pads the scrolling layout by the system-bar insets. Leaving fullscreen requests the
        // insets again so that this padding is restored.
        ViewCompat.setOnApplyWindowInsetsListener(mainScroll, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(mainScroll);

        dpadView = findViewById(R.id.dpadView);
        gamepadStatus = findViewById(R.id.gamepadStatus);

        aBtn = findViewById(R.id.aButton);
        bBtn = findViewById(R.id.bButton);
        startBtn = findViewById(R.id.startButton);
        selectBtn = findViewById(R.id.selectButton);

        fullscreenDpadView = findViewById(R.id.fullscreenDpadView);
        fullscreenABtn = findViewById(R.id.fullscreenAButton);
        fullscreenBBtn = findViewById(R.id.fullscreenBButton);
        fullscreenStartBtn = findViewById(R.id.fullscreenStartButton);
        fullscreenSelectBtn = findViewById(R.id.fullscreenSelectButton);

        // Emulation is stopped before the picker opens, so the game does not keep running behind
        // the system picker UI.
        open.setOnClickListener(v -> { stopContinuous(); picker.launch(new String[]{"*/*"}); });
        runPauseBtn.setOnClickListener(v -> toggleContinuous());
        // Stops the running game and replaces the status text with the emulator's static
        // self-diagnostics.
        diagnose.setOnClickListener(v -> { stopContinuous(); status.setText(GameBoy.internalDiagnostics()); });
        resetBtn.setOnClickListener(v -> resetGame());
        saveStateBtn.setOnClickListener(v -> saveState());
        loadStateBtn.setOnClickListener(v -> loadState());
        fullscreenBtn.setOnClickListener(v -> setFullscreenMode(true));
        fullscreenExitBtn.setOnClickListener(v -> setFullscreenMode(false));
        fullscreenRunPauseBtn.setOnClickListener(v -> toggleContinuous());
        infoBtn.setOnClickListener(v -> showInfoDialog());

        // The starting progress of 80 matches the default userVolume of 0.8.
        volumeSeek.setProgress(80);
        volumeLabel.setText("Lautstärke 80%");
        volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 45 gives userVolume 0.45, which applyAudioVolume passes to
                // the track unless audio is muted.
                userVolume = progress / 100f;
                volumeLabel.setText("Lautstärke " + progress + "%");
                applyAudioVolume();
                GameBoy local = gb;
                // An fps of -1 keeps the FPS field as a dash while the audio percentage in the
                // same line is refreshed.
                updateRuntime(emulationRunning, -1, local == null ? 0 : local.getTotalFrames());
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        muteBtn.setOnClickListener(v -> {
            // Muting keeps userVolume unchanged; applyAudioVolume sends 0 to the track while
            // audioMuted is set.
            audioMuted = !audioMuted;
            muteBtn.setText(audioMuted ? "🔇   Stumm" : "🔊   Audio an");
            applyAudioVolume();
            GameBoy local = gb;
            updateRuntime(emulationRunning, -1, local == null ? 0 : local.getTotalFrames());
        });

        // Both d-pads report into touchDown, so the windowed and fullscreen pads drive the same
        // four buttons.
        dpadView.setListener(this);
        fullscreenDpadView.setListener(this);

        // Tastenindizes: 0 rechts, 1 links, 2 hoch, 3 runter, 4 A, 5 B, 6 SELECT, 7 START
        bindControl(aBtn, Bus.BTN_A, "A");
        bindControl(bBtn, Bus.BTN_B, "B");
        bindControl(startBtn, Bus.BTN_START, "START");
        bindControl(selectBtn, Bus.BTN_SELECT, "SELECT");
        bindControl(fullscreenABtn, Bus.BTN_A, "A");
        bindControl(fullscreenBBtn, Bus.BTN_B, "B");
        bindControl(fullscreenStartBtn, Bus.BTN_START, "START");
        bindControl(fullscreenSelectBtn, Bus.BTN_SELECT, "SELECT");

        // With a null handler, the device callbacks arrive on the looper of the calling thread,
        // which here is the main thread.
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        if (inputManager != null) inputManager.registerInputDeviceListener(this, null);
        refreshGamepadStatus();

        // Game controls stay disabled until activateRom succeeds.
        setGameControlsEnabled(false);
        updateRuntime(false, 0.0, 0);
        batterySaveHandler.postDelayed(batteryAutosave, 10_000);
    }

    /**
     * Switches which container is visible, then copies the current frame under emuLock and
     * presents it, so that the newly shown screen does not display an old image. It then reapplies
     * the system UI and button labels. On the way back it requests insets again for the scrolling
     * layout.
     */
    private void setFullscreenMode(boolean enabled) {
        fullscreenMode = enabled;
        if (fullscreenOverlay != null) fullscreenOverlay.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (mainScroll != null) mainScroll.setVisibility(enabled ? View.GONE : View.VISIBLE);
        GameBoy local = gb;
        if (local != null) {
            int[] pixels;
            synchronized (emuLock) { pixels = local.copyFrame(); }
            presentFrame(pixels);
        }
        applyFullscreenSystemUi();
        syncRunButtons();
        if (!enabled) ViewCompat.requestApplyInsets(mainScroll);
    }

    /**
     * Applies the same immersive setting through both the compat insets controller and the
     * deprecated visibility flags, which is why the deprecation warning is suppressed. The
     * screen-on flag is set only in fullscreen. The exit path clears the flags, shows the bars and
     * makes the decor fit the system windows again.
     */
    @SuppressWarnings("deprecation")
    private void applyFullscreenSystemUi() {
        View decor = getWindow().getDecorView();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decor);
        if (fullscreenMode) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            decor.setSystemUiVisibility(0);
            controller.show(WindowInsetsCompat.Type.systemBars());
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Sends the same pixel array to both screens, whichever one is visible, so that a later mode
     * switch already shows the latest image. A null array is ignored.
     */
    private void presentFrame(int[] pixels) {
        if (pixels == null) return;
        if (screen != null) screen.setFrame(pixels);
        if (fullscreenScreen != null) fullscreenScreen.setFrame(pixels);
    }

    /**
     * Keeps the windowed and fullscreen run/pause labels in step with emulationRunning.
     */
    private void syncRunButtons() {
        String text = emulationRunning ? "Ⅱ   Pause" : "▶   Spiel starten";
        if (runPauseBtn != null) runPauseBtn.setText(text);
        if (fullscreenRunPauseBtn != null) fullscreenRunPauseBtn.setText(text);
    }

    /**
     * Shows a static about dialog whose only button dismisses it.
     */
    private void showInfoDialog() {
        new AlertDialog.Builder(this)
                .setTitle("1908 Emulator")
                .setMessage("1908 Emulator\n© Max Beispiel\n\nVersion 2.3.4\n\nGame Boy Emulator für Android\nOur target is perfect emulation.")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Consumes every touch event on the view. Down presses the button, and either up or cancel
     * releases it, so a gesture taken over by a parent does not leave the button held. Move events
     * only return true, so sliding off the view keeps the button pressed until the finger lifts.
     */
    private void bindControl(View view, final int button, final String label) {
        view.setOnTouchListener((v, event) -> {
            int a = event.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
                setSourceInput(touchDown, button, true, label);
                return true;
            }
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                setSourceInput(touchDown, button, false, label);
                v.performClick();
                return true;
            }
            return true;
        });
    }

    /**
     * All four directions are reported on every change; setSourceInput drops the ones whose state
     * did not change.
     */
    @Override
    public void onDPadChanged(boolean up, boolean down, boolean left, boolean right) {
        setSourceInput(touchDown, Bus.BTN_UP, up, "UP");
        setSourceInput(touchDown, Bus.BTN_DOWN, down, "DOWN");
        setSourceInput(touchDown, Bus.BTN_LEFT, left, "LEFT");
        setSourceInput(touchDown, Bus.BTN_RIGHT, right, "RIGHT");
    }

    /**
     * Records a press or release for one source and sends the OR of touch and gamepad to the
     * emulator. For example, if touch A and pad A are both held and touch A is released, the
     * merged value stays true and the emulator is not told.
     */
    private void setSourceInput(boolean[] source, int button, boolean down, String label) {
        // Out-of-range indices are rejected, as are duplicate reports of an unchanged state, so
        // repeated events never resend anything.
        if (button < 0 || button >= source.length || source[button] == down) return;
        source[button] = down;
        boolean merged = touchDown[button] || gamepadDown[button];
        GameBoy local = gb;
        // setButton is called only when the merged value actually flips.
        if (inputDown[button] != merged) {
            inputDown[button] = merged;
            if (local != null) local.setButton(button, merged);
        }
        lastInput = label + (down ? " ↓" : " ↑");
        // While the game runs, gamepad input skips the runtime-line refresh; the periodic stats
        // post from the emulation thread updates that line instead.
        if (local != null && (source != gamepadDown || !emulationRunning))
            updateRuntime(emulationRunning, -1.0, local.getTotalFrames());
    }

    /**
     * Builds a plus-joined list in index order from the merged state. For example, right and A
     * held gives "→+A"; nothing held gives a dash.
     */
    private String heldInputs() {
        String[] n = {"→","←","↑","↓","A","B","SELECT","START"};
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < inputDown.length; i++) if (inputDown[i]) { if (s.length()!=0) s.append('+'); s.append(n[i]); }
        return s.length()==0 ? "—" : s.toString();
    }

    /**
     * Sends a release for all eight buttons to the emulator whatever their previous state, clears
     * the three state arrays, and removes the pressed look from every control view.
     */
    private void releaseAllInputs() {
        GameBoy local = gb;
        if (local != null) {
            for (int i = 0; i < inputDown.length; i++) {
                local.setButton(i, false);
            }
        }
        for (int i = 0; i < inputDown.length; i++) {
            inputDown[i] = false;
            touchDown[i] = false;
            gamepadDown[i] = false;
        }

        View[] buttonViews = {
                aBtn, bBtn, startBtn, selectBtn,
                fullscreenABtn, fullscreenBBtn, fullscreenStartBtn, fullscreenSelectBtn
        };
        for (View v : buttonViews) {
            if (v != null) v.setPressed(false);
        }
        if (dpadView != null) dpadView.setPressed(false);
        if (fullscreenDpadView != null) fullscreenDpadView.setPressed(false);
    }

    /**
     * Stops the game, releases input and saves the outgoing game's battery RAM on the UI thread
     * before anything else. Reading the document and scanning archives happens on a background
     * thread, and its result is handed back to the UI thread.
     */
    private void load(Uri uri) {
        stopContinuous();
        releaseAllInputs();
        GameBoy oldGame = gb;
        if (oldGame != null) persistBatteryRam(oldGame);
        setGameControlsEnabled(false);
        String sourceName = name(uri);
        status.setText("Öffne " + sourceName + " ...");
        // The stream is closed by try-with-resources whether or not the archive scan throws.
        new Thread(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                List<ArchiveRomLoader.RomCandidate> candidates = ArchiveRomLoader.load(input, sourceName);
                runOnUiThread(() -> handleRomCandidates(candidates, sourceName));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // A failed load leaves no game loaded at all, because the previous one is
                    // dropped too.
                    gb = null;
                    setGameControlsEnabled(false);
                    // Exceptions without a message fall back to their toString so that the status
                    // line is never empty.
                    status.setText("Fehler:\n" + (e.getMessage() == null ? e.toString() : e.getMessage()));
                    Toast.makeText(this, "ROM/Archiv konnte nicht geladen werden.", Toast.LENGTH_LONG).show();
                });
            }
        }, "ROM-Archive-Loader").start();
    }

    /**
     * No candidates shows an error. Exactly one is activated without asking. Several open a
     * chooser whose item index maps straight back into the candidate list.
     */
    private void handleRomCandidates(List<ArchiveRomLoader.RomCandidate> candidates, String sourceName) {
        if (candidates == null || candidates.isEmpty()) {
            status.setText("Fehler:\nKeine Game-Boy-ROM gefunden.");
            return;
        }
        if (candidates.size() == 1) {
            activateRom(candidates.get(0), sourceName, false);
            return;
        }

        String[] labels = new String[candidates.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = candidates.get(i).name;
        status.setText("Archiv enthält " + candidates.size() + " GB-ROMs. Bitte auswählen.");
        new AlertDialog.Builder(this)
                .setTitle("ROM im Archiv auswählen")
                .setItems(labels, (dialog, which) -> activateRom(candidates.get(which), sourceName, true))
                .setNegativeButton("Abbrechen", null)
                .show();
    }

    /**
     * Builds the emulator, loads battery RAM into the new instance before publishing it, then
     * swaps gb under emuLock and shows the first frame and the cartridge details. Any exception,
     * including a battery file of the wrong size, ends in the catch and leaves no game loaded.
     */
    private void activateRom(ArchiveRomLoader.RomCandidate candidate, String sourceName, boolean fromMultiArchive) {
        try {
            GameBoy newGb = new GameBoy(candidate.data);
            boolean batteryLoaded = loadBatteryRam(newGb);
            synchronized (emuLock) { gb = newGb; }
            file = candidate.displayName();
            setGameControlsEnabled(true);
            presentFrame(newGb.copyFrame());
            // The source is treated as an archive if its name has an archive extension, or if the
            // chosen entry name differs from it. For example, "games.zip" counts as an archive,
            // while "tetris.gb" whose entry is also "tetris.gb" does not.
            boolean archive = isArchiveName(sourceName) || !file.equals(sourceName);
            String archiveLine = archive ? "\nArchiv: " + sourceName : "";
            String saveLine = newGb.hasBatteryBackedRam()
                    ? (batteryLoaded ? "\nNormaler Spielstand: geladen" : "\nNormaler Spielstand: neuer SRAM")
                    : "";
            status.setText("ROM geladen: " + file + archiveLine + saveLine + "\n\n" + newGb.cartridgeInfo());
            updateRuntime(false, 0.0, 0);
        } catch (Exception e) {
            gb = null;
            setGameControlsEnabled(false);
            status.setText("Fehler:\n" + e.getMessage());
            Toast.makeText(this, "ROM konnte nicht gestartet werden.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Case-insensitive suffix check, so "GAME.ZIP" matches; a null name is never an archive.
     */
    private boolean isArchiveName(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".zip") || lower.endsWith(".rar") || lower.endsWith(".7z");
    }

    /**
     * Places each game's battery RAM in files/battery/<state key>.sav, so different cartridges
     * never share a file.
     */
    private File batteryFile(GameBoy local) {
        File dir = new File(getFilesDir(), "battery");
        return new File(dir, local.getStateKey() + ".sav");
    }

    /**
     * Returns false when the cartridge has no battery RAM or no save file exists yet. It throws if
     * the file size differs from the emulator's RAM size, for example a 8190-byte file against
     * 8192 expected, or if fewer bytes can be read than expected.
     */
    private boolean loadBatteryRam(GameBoy local) throws Exception {
        if (local == null || !local.hasBatteryBackedRam()) return false;
        File source = batteryFile(local);
        if (!source.isFile()) return false;
        int expected = local.getBatteryRamSize();
        if (source.length() != expected) {
            throw new IllegalStateException("Gespeicherter Battery-SRAM hat eine falsche Größe.");
        }
        byte[] data = new byte[expected];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(source)) {
            // read may return fewer bytes than asked for, so the loop continues until the buffer
            // is full or the stream ends.
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                if (read < 0) break;
                offset += read;
            }
        }
        if (offset != data.length) {
            throw new IllegalStateException("Battery-SRAM konnte nicht vollständig gelesen werden.");
        }
        // The data is copied into the emulator under emuLock, so it never overlaps with a running
        // frame.
        synchronized (emuLock) { local.loadBatteryRam(data); }
        return true;
    }

    /**
     * Synchronized on the activity, so the autosave thread and UI-thread calls never write the
     * same temporary file at the same time. Every failure is only logged, so callers such as
     * onPause and load continue normally.
     */
    private synchronized void persistBatteryRam(GameBoy local) {
        if (local == null || !local.hasBatteryBackedRam()) return;
        try {
            byte[] data;
            // The snapshot is taken under emuLock, so the emulation thread cannot change the RAM
            // halfway through the copy.
            synchronized (emuLock) { data = local.copyBatteryRam(); }
            // A cartridge that reports zero bytes of RAM writes nothing.
            if (data.length == 0) return;
            File target = batteryFile(local);
            File dir = target.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("Battery-SRAM-Ordner konnte nicht erstellt werden.");
            }
            // Data goes to a .tmp file, which is synced and then renamed over the target, so an
            // interrupted write leaves the previous .sav file as it was.
            File temp = new File(target.getAbsolutePath() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(data);
                output.flush();
                // A failing fsync is ignored; the bytes have still been written and flushed to the
                // stream.
                try { output.getFD().sync(); } catch (Exception ignored) { }
            }
            if (target.exists() && !target.delete()) {
                throw new IllegalStateException("Alter Battery-SRAM konnte nicht ersetzt werden.");
            }
            if (!temp.renameTo(target)) {
                throw new IllegalStateException("Battery-SRAM konnte nicht finalisiert werden.");
            }
        } catch (Exception e) {
            Log.e("1908-BatterySave", "Battery-SRAM save failed", e);
        }
    }

    /**
     * Enables or disables every game control together. The load-state button is handled separately
     * by updateSaveStateButtons, because it also depends on whether any slot file exists.
     */
    private void setGameControlsEnabled(boolean enabled) {
        resetBtn.setEnabled(enabled);
        runPauseBtn.setEnabled(enabled);
        if (saveStateBtn != null) saveStateBtn.setEnabled(enabled);
        if (dpadView != null) dpadView.setEnabled(enabled);
        if (fullscreenDpadView != null) fullscreenDpadView.setEnabled(enabled);

        View[] buttonViews = {
                aBtn, bBtn, startBtn, selectBtn,
                fullscreenABtn, fullscreenBBtn, fullscreenStartBtn, fullscreenSelectBtn
        };
        for (View v : buttonViews) {
            if (v != null) v.setEnabled(enabled);
        }
        if (fullscreenRunPauseBtn != null) fullscreenRunPauseBtn.setEnabled(enabled);
        updateSaveStateButtons();
    }

    private File stateDir() { return new File(getFilesDir(), "savestates"); }
    /**
     * Slot files are named <state key>.slot<n>.1908state inside savestates, and each has a
     * matching .png thumbnail beside it.
     */
    private File stateFile(GameBoy local, int slot) { return new File(stateDir(), local.getStateKey() + ".slot" + slot + ".1908state"); }
    private File stateShotFile(GameBoy local, int slot) { return new File(stateDir(), local.getStateKey() + ".slot" + slot + ".png"); }
    /**
     * An unslotted state file for the same key, which existingStateFile accepts as slot 1.
     */
    private File legacyStateFile(GameBoy local) { return new File(stateDir(), local.getStateKey() + ".1908state"); }

    /**
     * Prefers the slotted file. Only for slot 1 does it fall back to the unslotted file. When
     * neither exists it still returns the slotted path, so callers must check isFile, and saves
     * always target the slotted name.
     */
    private File existingStateFile(GameBoy local, int slot) {
        File primary = stateFile(local, slot);
        if (primary.isFile()) return primary;
        if (slot == 1) {
            File old = legacyStateFile(local);
            if (old.isFile()) return old;
        }
        return primary;
    }

    /**
     * Checks slots 1 to 4 only; no game means no states.
     */
    private boolean hasAnyState(GameBoy local) {
        if (local == null) return false;
        for (int slot = 1; slot <= 4; slot++) {
            if (existingStateFile(local, slot).isFile()) return true;
        }
        return false;
    }

    /**
     * Load is enabled only when a game is active and at least one of its slots holds a file.
     */
    private void updateSaveStateButtons() {
        if (loadStateBtn == null) return;
        GameBoy local = gb;
        loadStateBtn.setEnabled(local != null && hasAnyState(local));
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(18) is 49.5, which rounds to 50.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Wraps an emulator frame as an ARGB bitmap, with a row stride equal to the frame width. The
     * array must hold at least WIDTH times HEIGHT pixels.
     */
    private Bitmap frameBitmap(int[] pixels) {
        Bitmap bmp = Bitmap.createBitmap(PPU.WIDTH, PPU.HEIGHT, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, PPU.WIDTH, 0, 0, PPU.WIDTH, PPU.HEIGHT);
        return bmp;
    }

    /**
     * Writes the slot preview with the same temp-file, sync and rename steps used for state files,
     * so a failure leaves any earlier thumbnail in place.
     */
    private void saveThumbnail(GameBoy local, int slot, int[] pixels) throws Exception {
        File dir = stateDir();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Save-State-Ordner konnte nicht erstellt werden.");
        }
        File target = stateShotFile(local, slot);
        File temp = new File(target.getAbsolutePath() + ".tmp");
        Bitmap bmp = frameBitmap(pixels);
        try (FileOutputStream output = new FileOutputStream(temp)) {
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw new IllegalStateException("Vorschaubild konnte nicht gespeichert werden.");
            }
            output.flush();
            try { output.getFD().sync(); } catch (Exception ignored) { }
        } finally {
            // The bitmap is recycled in the finally block, so its pixel memory is freed even when
            // compression throws.
            bmp.recycle();
        }
        if (target.exists() && !target.delete()) {
            throw new IllegalStateException("Altes Vorschaubild konnte nicht ersetzt werden.");
        }
        if (!temp.renameTo(target)) {
            throw new IllegalStateException("Vorschaubild konnte nicht finalisiert werden.");
        }
    }

    /**
     * Left-to-right gradient card that is slightly brighter when the slot is occupied, outlined in
     * the slot's accent colour.
     */
    private GradientDrawable makeSlotCard(int accentColor, boolean occupied) {
        GradientDrawable card = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
                occupied ? Color.parseColor("#0C1427") : Color.parseColor("#0A1222"),
                occupied ? Color.parseColor("#101B33") : Color.parseColor("#0D1526")
        });
        card.setCornerRadius(dp(18));
        card.setStroke(dp(2), accentColor);
        return card;
    }

    private GradientDrawable makePreviewFrame(int accentColor) {
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.parseColor("#131D28"));
        frame.setCornerRadius(dp(14));
        frame.setStroke(dp(2), accentColor);
        return frame;
    }

    /**
     * Top-to-bottom gradient for the slot action button; a disabled button starts from grey
     * instead of the accent colour.
     */
    private GradientDrawable makeActionButtonDrawable(int accentColor, boolean enabled) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                enabled ? accentColor : Color.parseColor("#43526B"),
                Color.parseColor("#17253C")
        });
        drawable.setCornerRadius(dp(14));
        drawable.setStroke(dp(2), Color.WHITE);
        return drawable;
    }

    /**
     * Builds the slot dialog in code, with one card per slot 1 to 4: a thumbnail, name and
     * timestamp, and an action button. Saving enables every slot and asks for confirmation before
     * overwriting. Loading enables only occupied slots.
     */
    private void showStateSlots(boolean saving) {
        GameBoy local = gb;
        if (local == null) return;
        // Slot n takes its accent colour from slotColors[n-1].
        final int[] slotColors = new int[] {
                Color.parseColor("#25E7FF"),
                Color.parseColor("#FF4AD8"),
                Color.parseColor("#9E64FF"),
                Color.parseColor("#4A86FF")
        };

        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.setPadding(dp(2), dp(2), dp(2), dp(2));

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(12), dp(10), dp(12), dp(4));
        scroller.addView(list);

        // The created dialog is held in a one-element array so that the button listeners built in
        // the loop can dismiss it.
        final AlertDialog[] dialogRef = new AlertDialog[1];
        dialogRef[0] = new AlertDialog.Builder(this)
                .setTitle(saving ? "Save State speichern" : "Save State laden")
                .setView(scroller)
                .setNegativeButton("Abbrechen", null)
                .create();

        for (int slot = 1; slot <= 4; slot++) {
            final int slotFinal = slot;
            final int accent = slotColors[slot - 1];
            // Occupancy is read once when the dialog is built; files that change while it is open
            // are not reflected.
            final File state = existingStateFile(local, slot);
            final File shot = stateShotFile(local, slot);
            final boolean occupied = state.isFile();

            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(10), dp(10), dp(10), dp(10));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.setMargins(0, 0, 0, dp(10));
            card.setLayoutParams(cardParams);
            card.setBackground(makeSlotCard(accent, occupied));

            ImageView preview = new ImageView(this);
            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(dp(118), dp(106));
            previewParams.setMargins(0, 0, dp(12), 0);
            preview.setLayoutParams(previewParams);
            preview.setScaleType(ImageView.ScaleType.FIT_XY);
            preview.setBackground(makePreviewFrame(accent));
            preview.setPadding(dp(3), dp(3), dp(3), dp(3));
            if (shot.isFile()) {
                // If the thumbnail cannot be decoded the result is null, and the framed preview is
                // left empty.
                Bitmap bmp = BitmapFactory.decodeFile(shot.getAbsolutePath());
                if (bmp != null) preview.setImageBitmap(bmp);
            }
            card.addView(preview);

            LinearLayout info = new LinearLayout(this);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setGravity(Gravity.CENTER_VERTICAL);
            info.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView title = new TextView(this);
            title.setText("Slot " + slotFinal);
            title.setTextSize(18f);
            title.setTextColor(accent);
            title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
            info.addView(title);

            TextView meta = new TextView(this);
            if (occupied) {
                // The timestamp is the state file's modification time. The name shown is the
                // currently loaded ROM, not something read from the state file.
                String when = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(new Date(state.lastModified()));
                meta.setText(file + "\n" + when);
            } else {
                meta.setText("Leer");
            }
            meta.setTextSize(13f);
            meta.setTextColor(Color.parseColor("#E8F2FF"));
            info.addView(meta);
            card.addView(info);

            Button action = new Button(this);
            action.setMinWidth(0);
            action.setMinHeight(0);
            action.setAllCaps(false);
            action.setText(saving ? (occupied ? "Überschreiben" : "Speichern") : "Laden");
            action.setTextColor(Color.WHITE);
            action.setTextSize(14f);
            action.setPadding(dp(12), dp(10), dp(12), dp(10));
            action.setEnabled(saving || occupied);
            action.setBackground(makeActionButtonDrawable(accent, saving || occupied));
            action.setOnClickListener(v -> {
                // Overwriting a slot opens a confirmation dialog first. The slot dialog is
                // dismissed only when the user confirms, so cancelling returns to the slot list.
                if (saving && occupied) {
                    new AlertDialog.Builder(this)
                            .setTitle("Slot " + slotFinal + " überschreiben?")
                            .setMessage("Der vorhandene Save State in Slot " + slotFinal + " wird ersetzt.")
                            .setNegativeButton("Abbrechen", null)
                            .setPositiveButton("Überschreiben", (d, which) -> {
                                dialogRef[0].dismiss();
                                saveStateToSlot(slotFinal);
                            })
                            .show();
                    return;
                }
                dialogRef[0].dismiss();
                if (saving) saveStateToSlot(slotFinal);
                else loadStateFromSlot(slotFinal);
            });
            card.addView(action);
            list.addView(card);
        }

        // The translucent window background is applied after show, and skipped if the dialog has
        // no window.
        dialogRef[0].show();
        if (dialogRef[0].getWindow() != null) {
            dialogRef[0].getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CC060B14")));
        }
    }

    private void saveState() { showStateSlots(true); }

    private void loadState() { showStateSlots(false); }

    /**
     * Remembers whether the game was running, stops it and releases input. It then writes the
     * state to a .tmp file, renames that over the slot file, and writes the thumbnail. On any
     * failure the .tmp file is removed. Emulation resumes only if it was running and the same game
     * is still loaded.
     */
    private void saveStateToSlot(int slot) {
        GameBoy local = gb;
        if (local == null) return;
        boolean resume = emulationRunning;
        stopContinuous();
        releaseAllInputs();
        File target = stateFile(local, slot);
        File dir = target.getParentFile();
        File temp = new File(target.getAbsolutePath() + ".tmp");
        try {
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("Save-State-Ordner konnte nicht erstellt werden.");
            }
            int[] pixels;
            // The state is written and the frame copied under the same lock, so the thumbnail
            // shows exactly the saved moment.
            synchronized (emuLock) {
                try (FileOutputStream output = new FileOutputStream(temp)) {
                    local.saveState(output);
                    output.getFD().sync();
                }
                pixels = local.copyFrame();
            }
            if (target.exists() && !target.delete()) {
                throw new IllegalStateException("Alter Save State konnte nicht ersetzt werden.");
            }
            if (!temp.renameTo(target)) {
                throw new IllegalStateException("Save State konnte nicht abgeschlossen werden.");
            }
            saveThumbnail(local, slot, pixels);
            // After slot 1 is saved, the unslotted file is deleted so that existingStateFile
            // returns the new slot file.
            if (slot == 1) {
                File old = legacyStateFile(local);
                if (old.isFile()) old.delete();
            }
            status.setText("Save State Slot " + slot + " gespeichert.\n\n" + file + "\n\n" + local.cartridgeInfo());
            Toast.makeText(this, "Slot " + slot + " gespeichert", Toast.LENGTH_SHORT).show();
            updateSaveStateButtons();
        } catch (Exception e) {
            // If the failure comes before the old target is deleted, the existing slot file is
            // left intact.
            temp.delete();
            Toast.makeText(this, "Save State konnte nicht gespeichert werden.", Toast.LENGTH_LONG).show();
            status.setText("Save-State-Fehler:\n" + e.getMessage());
        } finally {
            if (resume && gb == local) startContinuous();
        }
    }

    /**
     * An empty slot only shows a toast and refreshes the load button. Otherwise it stops and
     * releases input, loads the state under emuLock, drops queued audio, presents the restored
     * frame, and resumes under the same conditions as saving.
     */
    private void loadStateFromSlot(int slot) {
        GameBoy local = gb;
        if (local == null) return;
        File source = existingStateFile(local, slot);
        if (!source.isFile()) {
            Toast.makeText(this, "Slot " + slot + " ist leer.", Toast.LENGTH_SHORT).show();
            updateSaveStateButtons();
            return;
        }
        boolean resume = emulationRunning;
        stopContinuous();
        releaseAllInputs();
        try {
            int[] pixels;
            synchronized (emuLock) {
                try (FileInputStream input = new FileInputStream(source)) {
                    local.loadState(input);
                }
                // Clears PCM that was produced before the load, so old sound is not played after
                // the jump.
                local.clearAudioPcm();
                pixels = local.copyFrame();
            }
            // The next start will write silence into the track before playback.
            audioNeedsPrime = true;
            presentFrame(pixels);
            status.setText("Save State Slot " + slot + " geladen.\n\n" + file + "\n\n" + local.cartridgeInfo());
            updateRuntime(false, 0.0, local.getTotalFrames());
            Toast.makeText(this, "Slot " + slot + " geladen", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Save State konnte nicht geladen werden.", Toast.LENGTH_LONG).show();
            status.setText("Save-State-Fehler:\n" + e.getMessage());
        } finally {
            if (resume && gb == local) startContinuous();
        }
    }

    /**
     * Resets under emuLock and shows the post-reset frame. The runtime line shows zero frames, but
     * the game is not restarted automatically.
     */
    private void resetGame() {
        stopContinuous(); releaseAllInputs(); GameBoy local = gb;
        if (local == null) return;
        synchronized (emuLock) { local.reset(); }
        presentFrame(local.copyFrame());
        status.setText("Reset.\n\n" + file + "\n\n" + local.cartridgeInfo());
        updateRuntime(false, 0.0, 0);
    }

    /**
     * The run/pause buttons call this toggle, so one button both starts and stops the emulation.
     */
    private void toggleContinuous() { if (emulationRunning) stopContinuous(); else startContinuous(); }

    /**
     * Discards stale PCM, prepares and starts the AudioTrack with optional silence priming and a
     * fresh fade-in, resets the frame statistics, and sets emulationRunning before starting the
     * threads so their loop conditions hold. The audio pump is started only when a track exists;
     * the emulation thread is always started.
     */
    private void startContinuous() {
        final GameBoy local = gb;
        if (local == null || emulationRunning) return;
        synchronized (emuLock) { local.clearAudioPcm(); }
        boolean audioOk = ensureAudioTrack();
        if (audioOk) {
            try {
                AudioTrack track = audioTrack;
                if (track != null) {
                    // Flushing drops any queued samples from an earlier run before the silence and
                    // new audio are written.
                    track.flush();
                    if (audioNeedsPrime) {
                        short[] silence = new short[704];
                        track.write(silence, 0, silence.length);
                        audioNeedsPrime = false;
                    }
                    audioFadeFrameIndex = 0;
                    audioFadeFramesRemaining = AUDIO_FADE_FRAMES;
                    track.play();
                    audioState = "läuft";
                }
            } catch (Exception e) { audioState = "Fehler"; }
        }
        lastFrameTimeMs = 0.0; worstFrameTimeMs = 0.0; frameSpikeCount = 0; presentationSkips = 0;
        emulationRunning = true; syncRunButtons(); updateRuntime(true, 0.0, local.getTotalFrames());
        if (audioOk) {
            Thread audioThread = new Thread(() -> audioPumpLoop(local), "GB-Audio");
            audioPumpThread = audioThread;
            audioThread.start();
        }
        Thread t = new Thread(() -> continuousLoop(local), "GB-Emulation");
        emulationThread = t;
        t.start();
    }

    /**
     * Runs one emulated frame per iteration and paces against an absolute deadline. When the UI is
     * free, it copies the frame for the UI and posts it, and about every 250 ms it posts
     * statistics. The loop ends on stop, a game switch, a replaced thread, an interrupt, or an
     * emulator error.
     */
    private void continuousLoop(GameBoy local) {
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY); } catch (Exception ignored) { }
        long deadline = System.nanoTime();
        long lastFrameStart = 0L;
        double fps = 0.0;
        long fpsStart = deadline, statsLastPost = deadline, windowWorst = 0L;
        int frames = 0;

        while (emulationRunning && gb == local && emulationThread == Thread.currentThread()
                && !Thread.currentThread().isInterrupted()) {

            long frameStart = System.nanoTime();
            // The first iteration has no previous start, so no interval is recorded.
            if (lastFrameStart != 0L) {
                long interval = frameStart - lastFrameStart;
                lastFrameTimeMs = interval / 1_000_000.0;
                if (interval > windowWorst) windowWorst = interval;
                if (interval > SPIKE_NS) frameSpikeCount++;
            }
            lastFrameStart = frameStart;

            // If the previous frame is still waiting on the UI thread, this frame is emulated but
            // not copied, and counted as skipped.
            boolean present = frameUiPending.compareAndSet(false, true);
            if (!present) presentationSkips++;

            boolean complete;
            synchronized (emuLock) {
                // The returned completion flag is used only in the error diagnostics.
                complete = local.runFrameFast(1_000_000L);
                if (present) local.copyFrameInto(uiFrameBuffer);
            }

            // On an emulator error the loop stops everything itself. It takes a diagnostic
            // snapshot and the frame, interrupts the audio pump, pauses audio, and posts the error
            // screen.
            if (!local.getLastError().isEmpty()) {
                final int[] errPixels; final GameBoy.RunResult err; final double curFps = fps;
                synchronized (emuLock) { errPixels = local.copyFrame(); err = local.snapshotDiagnostic(complete); }
                emulationRunning = false;
                Thread p = audioPumpThread; audioPumpThread = null; if (p != null) p.interrupt();
                // If this frame claimed the UI flag, the flag is released here, because no upload
                // post will release it.
                pauseAudioOutput(); if (present) frameUiPending.set(false);
                runOnUiThread(() -> {
                    syncRunButtons(); presentFrame(errPixels);
                    status.setText(file + "\n\n" + local.cartridgeInfo() + "\n\n" + err.text());
                    updateRuntime(false, curFps, local.getTotalFrames());
                });
                break;
            }

            if (present) {
                // Frames from a game that is no longer current are not shown, and the flag is
                // cleared in finally even if presenting throws.
                runOnUiThread(() -> {
                    try { if (gb == local) presentFrame(uiFrameBuffer); }
                    finally { frameUiPending.set(false); }
                });
            }

            frames++;
            long now = System.nanoTime();
            long elapsed = now - fpsStart;
            // FPS is computed over windows of at least one second; for example, 60 frames in
            // 1,004,700,000 ns gives about 59.7.
            if (elapsed >= 1_000_000_000L) {
                fps = frames * 1_000_000_000.0 / elapsed;
                frames = 0; fpsStart = now;
                worstFrameTimeMs = windowWorst / 1_000_000.0; windowWorst = 0L;
            }
            // Each post reads the current frame total, and the UI only applies it while the same
            // game is still running.
            if (now - statsLastPost >= 250_000_000L && statsUiPending.compareAndSet(false, true)) {
                statsLastPost = now; final double shownFps = fps; final long shownFrames = local.getTotalFrames();
                runOnUiThread(() -> { try { if (gb == local && emulationRunning) updateRuntime(true, shownFps, shownFrames); } finally { statsUiPending.set(false); } });
            }

            // The deadline advances by exactly one frame period from its previous value rather
            // than from now, so small oversleeps do not add up over time.
            deadline += FRAME_NS;
            long sleep = deadline - System.nanoTime();
            if (sleep > 0L) {
                // The wait is split into milliseconds and the remaining nanoseconds, so 12,345,678
                // ns becomes 12 ms plus 345,678 ns.
                try { Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L)); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            } else {
                // Nie nachholen: bei mehr als zwei Frames Rueckstand Deadline neu setzen
                if (sleep < -2 * FRAME_NS) deadline = System.nanoTime();
            }
        }
        // The field is cleared only if it still refers to this thread, so a newer emulation thread
        // is never erased.
        if (emulationThread == Thread.currentThread()) emulationThread = null;
    }


    /**
     * Drains up to 4096 PCM shorts at a time under emuLock, applies the start fade, and writes to
     * the track outside the lock, so a blocking write never stalls the emulation thread. It sleeps
     * 2 ms when nothing is queued.
     */
    private void audioPumpLoop(GameBoy local) {
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO); }
        catch (Exception ignored) { }
        short[] buffer = new short[4096];
        Thread self = Thread.currentThread();
        while (emulationRunning && gb == local && audioPumpThread == self && !self.isInterrupted()) {
            int count;
            synchronized (emuLock) { count = local.drainAudioPcm(buffer, buffer.length); }
            if (count > 0) {
                applyStartupFade(buffer, count);
                AudioTrack track = audioTrack;
                // Samples drained while the track is not playing are dropped.
                if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    try {
                        int offset = 0;
                        while (offset < count && emulationRunning && gb == local && audioPumpThread == self) {
                            int written = track.write(buffer, offset, count - offset);
                            // A write that returns zero or a negative code ends this chunk, and
                            // the rest of the chunk is discarded.
                            if (written <= 0) break;
                            offset += written;
                        }
                    } catch (Exception e) { audioState = "Ausgabefehler"; break; }
                }
            } else {
                try { Thread.sleep(2); } catch (InterruptedException e) { self.interrupt(); break; }
            }
        }
        // Like the emulation thread, it clears the shared field only if that field still names
        // this thread.
        if (audioPumpThread == self) audioPumpThread = null;
    }

    /**
     * Clears the run flag and both thread fields before interrupting the threads, so each worker
     * fails its identity check as well. It does not wait for them to end. It then pauses audio and
     * drops queued PCM, and refreshes the runtime line only if a run was actually active.
     */
    private void stopContinuous() {
        boolean hadRun = emulationRunning;
        emulationRunning = false;
        Thread t = emulationThread; emulationThread = null; if (t != null) t.interrupt();
        Thread pump = audioPumpThread; audioPumpThread = null; if (pump != null) pump.interrupt();
        pauseAudioOutput(); syncRunButtons();
        GameBoy local = gb;
        if (local != null) synchronized (emuLock) { local.clearAudioPcm(); }
        if (hadRun && local != null) updateRuntime(false, -1.0, local.getTotalFrames());
    }

    /**
     * A negative fps is shown as a dash. The audio part shows "stumm" while muted, otherwise the
     * state plus the rounded volume, for example 0.8 becomes 80%.
     */
    private void updateRuntime(boolean run, double fps, long frames) {
        if (runtimeStatus == null) return;
        String fpsText = fps < 0 ? "—" : String.format(Locale.US, "%.1f", fps);
        String audioText = audioMuted ? "stumm" : (audioState + " " + Math.round(userVolume * 100f) + "%");
        runtimeStatus.setText("Running: " + (run ? "ja" : "nein") + "   FPS: " + fpsText + "   Frames: " + frames + "\nAudio: " + audioText);
    }

    /**
     * Reuses a track that is already initialized, refreshing its volume. Otherwise it builds a
     * 44.1 kHz stereo 16-bit streaming track with game and music attributes. Returns false, with
     * audioState set, if creation fails or the track does not initialize.
     */
    private boolean ensureAudioTrack() {
        AudioTrack existing = audioTrack;
        if (existing != null && existing.getState() == AudioTrack.STATE_INITIALIZED) {
            applyAudioVolume();
            return true;
        }
        try {
            int minimum = AudioTrack.getMinBufferSize(
                    44100,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize reports errors as negative values, which are clamped to 0 so that
            // the fixed floor applies.
            if (minimum < 0) minimum = 0;
            int buffer = Math.max(minimum, 35280);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(44100)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build();
            AudioTrack created = new AudioTrack(
                    attributes,
                    format,
                    buffer,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
            // A track that did not initialize is released at once and never stored.
            if (created.getState() != AudioTrack.STATE_INITIALIZED) {
                created.release();
                audioState = "nicht verfügbar";
                return false;
            }
            audioTrack = created;
            // A fresh track is empty, so the next start primes it with silence.
            audioNeedsPrime = true;
            audioState = "bereit";
            applyAudioVolume();
            return true;
        } catch (Exception e) {
            audioState = "nicht verfügbar";
            return false;
        }
    }

    /**
     * Exceptions from setVolume are swallowed so that volume changes can never break the UI.
     */
    private void applyAudioVolume() {
        AudioTrack track = audioTrack;
        if (track == null) return;
        try { track.setVolume(audioMuted ? 0f : userVolume); } catch (Exception ignored) { }
    }

    /**
     * Pausing and then flushing discards samples that were written but not yet played, so resuming
     * does not replay old sound.
     */
    private void pauseAudioOutput() {
        AudioTrack track = audioTrack;
        if (track == null) return;
        try {
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) track.pause();
            track.flush();
            audioState = "pausiert";
        } catch (Exception ignored) { }
    }

    /**
     * The field is set to null first, so other threads stop using the track before it is released;
     * each release step is attempted even if an earlier one fails.
     */
    private void releaseAudioOutput() {
        AudioTrack track = audioTrack;
        audioTrack = null;
        if (track == null) return;
        try { track.pause(); } catch (Exception ignored) { }
        try { track.flush(); } catch (Exception ignored) { }
        try { track.release(); } catch (Exception ignored) { }
        audioState = "aus";
        audioNeedsPrime = true;
    }

    /**
     * Scales interleaved stereo pairs by (index+1)/1543, capped at 1, until the fade budget runs
     * out. The first pair gets about 0.0006, and pair 771 gets 772/1543, roughly 0.5. A 4096-short
     * buffer holds 2048 pairs, but only the remaining fade frames are changed.
     */
    private void applyStartupFade(short[] buffer, int shorts) {
        if (buffer == null || shorts < 2 || audioFadeFramesRemaining <= 0) return;
        int frames = Math.min(shorts, buffer.length) / 2;
        for (int i = 0; i < frames && audioFadeFramesRemaining > 0; i++) {
            float gain = Math.min(1f, (float) (audioFadeFrameIndex + 1) / AUDIO_FADE_FRAMES);
            int base = i * 2;
            buffer[base] = (short) Math.round(buffer[base] * gain);
            buffer[base + 1] = (short) Math.round(buffer[base + 1] * gain);
            audioFadeFrameIndex++;
            audioFadeFramesRemaining--;
        }
    }

    /**
     * Stops continuous mode and runs a single emulated frame on a background thread. The PCM is
     * cleared because no audio pump is draining it, and the results are posted to the UI thread.
     */
    private void runFrame() {
        stopContinuous(); GameBoy local = gb; if (local == null) return;
        status.setText("Emuliere bis zum nächsten Frame ...");
        new Thread(() -> {
            GameBoy.RunResult r; int[] p;
            synchronized (emuLock) { r = local.runFrame(1_000_000L); p = local.copyFrame(); local.clearAudioPcm(); }
            runOnUiThread(() -> { presentFrame(p); status.setText(file + "\n\n" + local.cartridgeInfo() + "\n\n" + r.text()); updateRuntime(false, 0, local.getTotalFrames()); });
        }).start();
    }

    /**
     * Same pattern as runFrame, but runs the emulator's approximate one-second step.
     */
    private void runSecond() {
        stopContinuous(); GameBoy local = gb; if (local == null) return;
        status.setText("Emuliere ungefähr 1 Game-Boy-Sekunde ...");
        new Thread(() -> {
            GameBoy.RunResult r; int[] p;
            synchronized (emuLock) { r = local.runApproxSecond(); p = local.copyFrame(); local.clearAudioPcm(); }
            runOnUiThread(() -> { presentFrame(p); status.setText(file + "\n\n" + local.cartridgeInfo() + "\n\n" + r.text()); updateRuntime(false, 0, local.getTotalFrames()); });
        }).start();
    }

    /**
     * Same pattern, with a fixed cycle budget passed to the emulator's test run.
     */
    private void runTestRom() {
        stopContinuous(); GameBoy local = gb; if (local == null) return;
        status.setText("Test-ROM läuft (Budget: ca. 5 emulierte Sekunden) ...");
        new Thread(() -> {
            GameBoy.RunResult r; int[] p;
            synchronized (emuLock) { r = local.runTestBudget(20_971_520L); p = local.copyFrame(); local.clearAudioPcm(); }
            runOnUiThread(() -> { presentFrame(p); status.setText(file + "\n\n" + local.cartridgeInfo() + "\n\n" + r.text()); updateRuntime(false, 0, local.getTotalFrames()); });
        }).start();
    }

    /**
     * Each test compares the masked value with the full constant, so a device counts only if all
     * bits of the gamepad, joystick or d-pad source are present.
     */
    private boolean gamepadSource(int source) {
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    /**
     * Y is also mapped to A, and X to B. Any other key returns -1, which makes dispatchKeyEvent
     * pass the event on.
     */
    private int mapGamepadKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT: return Bus.BTN_RIGHT;
            case KeyEvent.KEYCODE_DPAD_LEFT: return Bus.BTN_LEFT;
            case KeyEvent.KEYCODE_DPAD_UP: return Bus.BTN_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return Bus.BTN_DOWN;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_Y: return Bus.BTN_A;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_X: return Bus.BTN_B;
            case KeyEvent.KEYCODE_BUTTON_START: return Bus.BTN_START;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return Bus.BTN_SELECT;
            default: return -1;
        }
    }

    /**
     * Builds the input labels for gamepad events; unknown indices fall back to "PAD".
     */
    private String buttonName(int button) {
        switch (button) {
            case Bus.BTN_RIGHT: return "PAD RIGHT";
            case Bus.BTN_LEFT: return "PAD LEFT";
            case Bus.BTN_UP: return "PAD UP";
            case Bus.BTN_DOWN: return "PAD DOWN";
            case Bus.BTN_A: return "PAD A";
            case Bus.BTN_B: return "PAD B";
            case Bus.BTN_START: return "PAD START";
            case Bus.BTN_SELECT: return "PAD SELECT";
            default: return "PAD";
        }
    }

    /**
     * Mapped keys from gamepad-class sources are consumed. Auto-repeat downs are ignored so that a
     * held key sends one press. All other keys go to the normal dispatch, so keyboards and system
     * keys still work.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int button = mapGamepadKey(event.getKeyCode());
        if (button >= 0 && gamepadSource(event.getSource())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) setSourceInput(gamepadDown, button, true, buttonName(button));
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                setSourceInput(gamepadDown, button, false, buttonName(button));
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Combines the hat switch and the left stick into directions. A hat value beyond 0.5 takes
     * priority; otherwise the stick goes through hysteresis. When an axis changes, both of its
     * opposite buttons are set together, so left and right are never held at the same time from
     * this source.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE && gamepadSource(event.getSource())) {
            float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            int xState, yState;

            if (Math.abs(hatX) > 0.5f) {
                xState = hatX < 0f ? -1 : 1;
            } else {
                xState = hysteresisDirection(event.getAxisValue(MotionEvent.AXIS_X), stickXState);
            }

            if (Math.abs(hatY) > 0.5f) {
                yState = hatY < 0f ? -1 : 1;
            } else {
                yState = hysteresisDirection(event.getAxisValue(MotionEvent.AXIS_Y), stickYState);
            }

            if (xState != stickXState) {
                stickXState = xState;
                setSourceInput(gamepadDown, Bus.BTN_LEFT, xState < 0, "STICK LEFT");
                setSourceInput(gamepadDown, Bus.BTN_RIGHT, xState > 0, "STICK RIGHT");
            }
            if (yState != stickYState) {
                stickYState = yState;
                setSourceInput(gamepadDown, Bus.BTN_UP, yState < 0, "STICK UP");
                setSourceInput(gamepadDown, Bus.BTN_DOWN, yState > 0, "STICK DOWN");
            }
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * From neutral, the stick must reach ±0.55. A held direction is kept until the value crosses
     * back past ±0.3, or jumps to the opposite press threshold. For example: 0.6 from neutral
     * gives 1; 0.4 then stays at 1; 0.2 gives 0; -0.6 while holding right gives -1.
     */
    private int hysteresisDirection(float value, int current) {
        if (current < 0) return value > -STICK_RELEASE ? (value > STICK_PRESS ? 1 : 0) : -1;
        if (current > 0) return value < STICK_RELEASE ? (value < -STICK_PRESS ? -1 : 0) : 1;
        if (value <= -STICK_PRESS) return -1;
        if (value >= STICK_PRESS) return 1;
        return 0;
    }

    /**
     * Shows the name of the first non-virtual device with a gamepad-class source, or "not
     * connected" if there is none.
     */
    private void refreshGamepadStatus() {
        if (gamepadStatus == null) return;
        String found = null;
        int[] ids = InputDevice.getDeviceIds();
        for (int id : ids) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null || !gamepadSource(device.getSources()) || device.isVirtual()) continue;
            found = device.getName();
            break;
        }
        gamepadStatus.setText(found == null ? "Gamepad: nicht verbunden" : "Gamepad: " + found + " verbunden");
    }

    @Override public void onInputDeviceAdded(int deviceId) { refreshGamepadStatus(); }
    /**
     * A removed device will send no release events, so every gamepad button is released before the
     * status is refreshed.
     */
    @Override public void onInputDeviceRemoved(int deviceId) { releaseGamepadInputs(); refreshGamepadStatus(); }
    @Override public void onInputDeviceChanged(int deviceId) { refreshGamepadStatus(); }

    /**
     * Resets both stick states and releases each gamepad button through setSourceInput, which
     * skips buttons that are already up and keeps any touch presses active.
     */
    private void releaseGamepadInputs() {
        stickXState = 0; stickYState = 0;
        for (int i = 0; i < gamepadDown.length; i++) setSourceInput(gamepadDown, i, false, "PAD");
    }

    /**
     * In fullscreen, Back leaves fullscreen instead of closing the activity.
     */
    @Override
    public void onBackPressed() {
        if (fullscreenMode) {
            setFullscreenMode(false);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Reapplies the fullscreen overlay and immersive flags, or the window insets, whenever the
     * activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshGamepadStatus();
        if (fullscreenMode) {
            if (fullscreenOverlay != null) fullscreenOverlay.setVisibility(View.VISIBLE);
            if (mainScroll != null) mainScroll.setVisibility(View.GONE);
            applyFullscreenSystemUi();
        } else {
            ViewCompat.requestApplyInsets(mainScroll);
        }
    }

    /**
     * After focus returns in fullscreen, the immersive settings are applied again after a short
     * delay.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && fullscreenMode) {
            getWindow().getDecorView().postDelayed(this::applyFullscreenSystemUi, 120);
        }
    }

    /**
     * The activity keeps itself across these configuration changes, so the immersive mode or the
     * insets are reapplied here instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (fullscreenMode) {
            if (fullscreenOverlay != null) fullscreenOverlay.post(this::applyFullscreenSystemUi);
        } else {
            ViewCompat.requestApplyInsets(mainScroll);
        }
    }

    /**
     * Releases held inputs and saves battery RAM when the activity is paused. Emulation keeps
     * running until onStop.
     */
    @Override protected void onPause() {
        releaseAllInputs();
        GameBoy local = gb;
        if (local != null) persistBatteryRam(local);
        super.onPause();
    }

    /**
     * Emulation is stopped when the activity is no longer visible, but not when the stop is part
     * of a configuration change.
     */
    @Override protected void onStop() {
        super.onStop();
        if (!isChangingConfigurations()) stopContinuous();
    }

    /**
     * Order matters: the autosave is unscheduled, the game is stopped, battery RAM is saved once
     * more, then the AudioTrack is freed and the device listener removed.
     */
    @Override protected void onDestroy() {
        batterySaveHandler.removeCallbacks(batteryAutosave);
        stopContinuous();
        GameBoy local = gb;
        if (local != null) persistBatteryRam(local);
        releaseAudioOutput();
        if (inputManager != null) inputManager.unregisterInputDeviceListener(this);
        super.onDestroy();
    }

    /**
     * Queries the provider's display name and falls back to "ROM" if the query fails, returns no
     * row, or has no name column.
     */
    private String name(Uri u) {
        String n = "ROM";
        try (Cursor c = getContentResolver().query(u, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0) n = c.getString(i);
            }
        } catch (Exception ignored) { }
        return n;
    }
}
