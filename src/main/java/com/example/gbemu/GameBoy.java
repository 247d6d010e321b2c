/*
 * Owns one cartridge, bus and CPU and advances them step by step, counting finished frames. It
 * gives the caller the picture, sound, buttons, battery RAM and save states. Every run method
 * loops over stepCountingFrames with a cycle budget and stops early once the CPU has recorded an
 * error. A stretch of FRAME_CYCLES with the LCD off counts as one frame, so callers that wait for
 * frames keep advancing. Save states write bus, CPU and cartridge behind a magic number, and
 * loadState must read them back in the same order.
 */
package com.example.gbemu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.CRC32;

/** Verbindet Cartridge, Bus (PPU, APU) und CPU zu einem Game Boy. */
public final class GameBoy {
    /**
     * Cycles per frame; with the LCD off, the frame counter advances once for each this many
     * cycles.
     */
    private static final int FRAME_CYCLES = 70224;
    private static final int STATE_MAGIC = 0x31393038; // "1908"

    private final Cartridge cartridge = new Cartridge();
    private final Bus bus;
    private final CPU cpu;
    private final String stateKey;
    private long totalFrames;
    private long lcdOffCycles;

    public GameBoy(byte[] rom) {
        // load runs first, so a bad image throws IllegalArgumentException before the bus and CPU
        // exist.
        cartridge.load(rom);
        bus = new Bus(cartridge);
        cpu = new CPU(bus);
        CRC32 crc = new CRC32();
        crc.update(rom);
        String name = cartridge.getTitle().replaceAll("[^A-Za-z0-9]+", "_");
        // Example: the title "MY GAME" becomes "MY_GAME", followed by '_' and the CRC as eight
        // upper-case hex digits. An empty title becomes "ROM", and Locale.ROOT keeps the digits
        // ASCII.
        stateKey = (name.isEmpty() ? "ROM" : name) + String.format(Locale.ROOT, "_%08X", crc.getValue());
    }

    /** Läuft bis zum fertigen Frame (true), bis das Zyklusbudget verbraucht ist oder die CPU einen Fehler meldet (false). */
    public boolean runFrameFast(long maxCycles) {
        // A one-element array lets stepCountingFrames add to this counter. The budget is only
        // checked between steps, so the last instruction can push spent past it.
        long[] spent = {0};
        while (spent[0] < maxCycles && cpu.getLastError().isEmpty()) {
            if (stepCountingFrames(spent)) return true;
        }
        return false;
    }

    /**
     * Runs one CPU step, adds its cycles to spent[0] and returns true when it finished a frame.
     * With the LCD off no frame is ever ready, so a frame's worth of cycles counts as one.
     */
    private boolean stepCountingFrames(long[] spent) {
        int cycles = cpu.step();
        spent[0] += cycles;
        // A real frame resets the LCD-off counter, so a partial count does not carry into the next
        // off period.
        if (bus.getPpu().consumeFrameReady()) { lcdOffCycles = 0; totalFrames++; return true; }
        if (!bus.getPpu().isLcdEnabled()) {
            lcdOffCycles += cycles;
            // Subtracting instead of zeroing keeps the excess: 70230 accumulated cycles count one
            // frame and carry 6.
            if (lcdOffCycles >= FRAME_CYCLES) { lcdOffCycles -= FRAME_CYCLES; totalFrames++; return true; }
        }
        return false;
    }

    public RunResult runFrame(long maxCycles) { return snapshotDiagnostic(runFrameFast(maxCycles)); }

    /**
     * Runs 4,194,304 cycles, about 59.7 frames of FRAME_CYCLES, without stopping at serial
     * results.
     */
    public RunResult runApproxSecond() { return runTestBudget(4_194_304L, false); }

    /** Läuft bis das Budget verbraucht ist oder die Serialausgabe ein Testergebnis meldet. */
    public RunResult runTestBudget(long cycles) { return runTestBudget(cycles, true); }

    private RunResult runTestBudget(long cycles, boolean stopOnResult) {
        long[] spent = {0};
        boolean complete = false;
        while (spent[0] < cycles && cpu.getLastError().isEmpty()) {
            // complete stays true once any frame has finished, even if later steps start another
            // one.
            if (stepCountingFrames(spent)) complete = true;
            if (stopOnResult) {
                // The serial log is checked after every step, so the run ends as soon as either
                // word appears anywhere in it.
                String serial = bus.getSerialLog();
                if (serial.contains("Passed") || serial.contains("Failed")) break;
            }
        }
        return snapshotDiagnostic(complete);
    }

    public RunResult snapshotDiagnostic(boolean frameComplete) {
        return new RunResult(frameComplete, totalFrames, cpu.getLastError(), bus.getSerialLog(),
                cpu.dumpState(), bus.debugState());
    }

    public int[] copyFrame() { return bus.getPpu().getFrame().clone(); }

    public void copyFrameInto(int[] target) {
        int[] frame = bus.getPpu().getFrame();
        // A target shorter than the frame receives only the first pixels; a longer one keeps its
        // tail unchanged.
        System.arraycopy(frame, 0, target, 0, Math.min(frame.length, target.length));
    }

    public void setButton(int button, boolean pressed) { bus.setButton(button, pressed); }

    /**
     * Battery RAM keeps its contents, since resetMapper does not touch ram.
     */
    public void reset() {
        cartridge.resetMapper();
        bus.reset();
        cpu.resetPostBoot();
        totalFrames = 0;
        lcdOffCycles = 0;
    }

    public long getTotalFrames() { return totalFrames; }
    public String getLastError() { return cpu.getLastError(); }
    public void clearAudioPcm() { bus.getApu().clearPcm(); }
    public int drainAudioPcm(short[] out, int maxShorts) { return bus.getApu().drainPcm(out, maxShorts); }

    /**
     * RAM below 1 KiB prints in bytes, so MBC2's 512 gives "512 B". Sizes use integer division, so
     * 8192 prints as "8 KiB".
     */
    public String cartridgeInfo() {
        return "Titel: " + (cartridge.getTitle().isEmpty() ? "—" : cartridge.getTitle())
                + "\nTyp: " + cartridge.typeName()
                + "\nROM: " + cartridge.getRomSize() / 1024 + " KiB   RAM: "
                + (cartridge.getRamSize() < 1024 ? cartridge.getRamSize() + " B" : cartridge.getRamSize() / 1024 + " KiB")
                + "\nBatterie: " + (cartridge.hasBatteryBackedRam() ? "ja" : "nein");
    }

    /** Titel und CRC32 des ROM-Images, nur aus Buchstaben, Ziffern und '_'. */
    public String getStateKey() { return stateKey; }

    public boolean hasBatteryBackedRam() { return cartridge.hasBatteryBackedRam(); }
    public int getBatteryRamSize() { return cartridge.getRamSize(); }
    public byte[] copyBatteryRam() { return cartridge.copyBatteryRam(); }
    public void loadBatteryRam(byte[] data) { cartridge.loadBatteryRam(data); }

    public void saveState(OutputStream output) throws IOException {
        DataOutputStream out = new DataOutputStream(output);
        out.writeInt(STATE_MAGIC);
        bus.writeState(out);
        cpu.writeState(out);
        cartridge.writeState(out);
        out.writeLong(totalFrames);
        out.writeLong(lcdOffCycles);
        // Flushing pushes the buffered bytes out without closing the caller's stream.
        out.flush();
    }

    public void loadState(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        // A wrong magic number throws before any part of the state is read.
        if (in.readInt() != STATE_MAGIC) throw new IOException("Keine 1908-Save-State-Datei.");
        bus.readState(in);
        cpu.readState(in);
        cartridge.readState(in);
        totalFrames = in.readLong();
        lcdOffCycles = in.readLong();
    }

    public static String internalDiagnostics() { return AccuracySelfTest.run(); }

    public static final class RunResult {
        public final boolean frameComplete;
        public final long frames;
        public final String error;
        public final String serial;
        public final String state;
        public final String busState;

        RunResult(boolean frameComplete, long frames, String error, String serial, String state, String busState) {
            this.frameComplete = frameComplete; this.frames = frames; this.error = error;
            this.serial = serial; this.state = state; this.busState = busState;
        }

        /**
         * Empty error and serial texts are left out of the report.
         */
        public String text() {
            return "Frame " + (frameComplete ? "fertig" : "nicht fertig") + "   Frames: " + frames
                    + (error.isEmpty() ? "" : "\nFehler: " + error)
                    + (serial.isEmpty() ? "" : "\nSerial: " + serial)
                    + "\n\nCPU:\n" + state + "\n\nBus:\n" + busState;
        }
    }
}
