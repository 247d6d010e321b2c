package com.example.gbemu;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * LY/STAT modes advance in chunks and interrupts are requested at the
 * matching boundaries. Pixels are emitted as one scanline when mode 3 ends,
 * while CPU VRAM/OAM access during mode 3 remains blocked.
 */
public final class PPU {
    public static final int WIDTH = 160;
    public static final int HEIGHT = 144;
    /**
     * 456 dots make one scanline, and the first 80 of them are the mode-2 OAM scan.
     */
    private static final int LINE_CYCLES = 456;
    private static final int MODE2_END = 80;
    /**
     * Four ARGB shades, indexed by the 2-bit value that a palette yields for a color id.
     */
    private static final int[] DMG = {0xFFE0F8D0, 0xFF88C070, 0xFF346856, 0xFF081820};

    private final byte[] vram;
    private final byte[] oam;
    /**
     * io is indexed by the low byte of the register address, so io[0x40] is LCDC and io[0x44] is
     * LY.
     */
    private final int[] io;
    private final int[] frame = new int[WIDTH * HEIGHT];
    /**
     * Raw BG or window color id of each pixel on the current line, kept so that behind-BG sprites
     * can test for id 0.
     */
    private final int[] bgColorId = new int[WIDTH];
    private final int[] spriteCandidates = new int[10];
    private int lineCycles;
    /**
     * The lineCycles value at which mode 3 ends; 252 is 80 plus the 172-dot minimum.
     */
    private int mode3End = 252;
    private boolean frameReady;
    /**
     * Last level of the combined STAT condition; interrupt 1 fires only on a false-to-true change.
     */
    private boolean statLine;
    /**
     * LCDC bit 7 as last seen, so step also catches LCD toggles written straight into io without
     * onLcdcWrite.
     */
    private boolean lcdWasEnabled;
    /** Tracks the Window's internal line independently of WY/LY changes. */
    private int windowLine;

    public PPU(byte[] vram, byte[] oam, int[] io) {
        this.vram = vram; this.oam = oam; this.io = io; reset();
    }

    public void reset() {
        lineCycles = 0; frameReady = false; statLine = false;
        // The enable state is read from io, so the starting mode follows whatever LCDC already
        // holds.
        lcdWasEnabled = (io[0x40] & 0x80) != 0;
        windowLine = 0;
        io[0x44] = 0; Arrays.fill(frame, DMG[0]);
        setMode(lcdWasEnabled ? 2 : 0);
        mode3End = computeMode3End(0);
        updateCoincidence();
    }

    public void step(int cycles, Bus bus) {
        if (!isLcdEnabled()) {
            if (lcdWasEnabled) disableLcd(bus);
            lcdWasEnabled = false;
            return;
        }
        if (!lcdWasEnabled) {
            enableLcd(bus);
            lcdWasEnabled = true;
        }
        int remaining = cycles;
        // Each pass advances only to the nearer of remaining and the next boundary, so a large
        // cycle count cannot skip a transition. For example, lineCycles 70 plus 20 cycles runs 10
        // to reach 80 and enter mode 3, then runs 10 more.
        while (remaining > 0) {
            int ly = io[0x44] & 0xFF;
            int nextBoundary;
            // VBlank lines (LY 144–153) have no mode 2 or mode 3 boundaries.
            if (ly >= HEIGHT) nextBoundary = LINE_CYCLES;
            else if (lineCycles < MODE2_END) nextBoundary = MODE2_END;
            else if (lineCycles < mode3End) nextBoundary = mode3End;
            else nextBoundary = LINE_CYCLES;
            int step = nextBoundary - lineCycles;
            // Forces progress when the target boundary is already at or behind lineCycles.
            if (step <= 0) step = 1;
            int thisStep = Math.min(remaining, step);
            lineCycles += thisStep;
            remaining -= thisStep;

            if (lineCycles == MODE2_END && ly < HEIGHT) {
                // Recomputed as mode 3 begins, so register changes made during mode 2 count toward
                // its length.
                mode3End = computeMode3End(ly);
                setMode(3);
                updateStatInterrupt(bus);
            } else if (lineCycles == mode3End && ly < HEIGHT) {
                renderScanline(ly);
                setMode(0);
                updateStatInterrupt(bus);
            } else if (lineCycles >= LINE_CYCLES) {
                endLine(bus);
            }
        }
    }

    /**
     * Returns an absolute dot: 80 plus 172, plus SCX&7, plus 6 if the window shows on this line,
     * plus 6 for each of up to 10 sprites on the line, capped at 289. For example, SCX=3 with the
     * window on and 2 sprites gives 193, so mode 3 ends at 273.
     */
    private int computeMode3End(int y) {
        int lcdc = io[0x40] & 0xFF;
        int duration = 172 + (io[0x43] & 7);
        if ((lcdc & 0x20) != 0 && y >= (io[0x4A] & 0xFF) && (io[0x4B] & 0xFF) <= 166) duration += 6;
        if ((lcdc & 0x02) != 0) {
            int h = (lcdc & 4) != 0 ? 16 : 8;
            int n = 0;
            for (int i = 0; i < 40 && n < 10; i++) {
                int sy = (oam[i * 4] & 0xFF) - 16;
                if (y >= sy && y < sy + h) n++;
            }
            duration += n * 6;
        }
        // With the cap, mode 3 ends by dot 369 at the latest, which leaves at least 87 dots of
        // mode 0.
        if (duration > 289) duration = 289;
        return MODE2_END + duration;
    }

    /**
     * Clears statLine without raising an interrupt, and drops any pending frameReady.
     */
    private void disableLcd(Bus bus) {
        lineCycles = 0; io[0x44] = 0; windowLine = 0; frameReady = false;
        setMode(0); updateCoincidence(); statLine = false;
    }

    private void enableLcd(Bus bus) {
        lineCycles = 0; io[0x44] = 0; windowLine = 0;
        // Evaluating STAT at once lets an enabled mode-2 or coincidence source fire as the LCD
        // turns on.
        setMode(2); mode3End = computeMode3End(0); updateCoincidence(); statLine = false;
        updateStatInterrupt(bus);
    }

    private void endLine(Bus bus) {
        lineCycles = 0;
        int ly = (io[0x44] & 0xFF) + 1;
        if (ly == HEIGHT) {
            io[0x44] = HEIGHT; setMode(1); frameReady = true; bus.requestInterrupt(0);
        } else if (ly > 153) {
            io[0x44] = 0; windowLine = 0; setMode(2); mode3End = computeMode3End(0);
        } else {
            io[0x44] = ly;
            if (ly < HEIGHT) { setMode(2); mode3End = computeMode3End(ly); }
            else setMode(1);
        }
        updateCoincidence();
        updateStatInterrupt(bus);
    }

    public void onLcdcWrite(int oldValue, int newValue, Bus bus) {
        boolean oldOn = (oldValue & 0x80) != 0;
        boolean newOn = (newValue & 0x80) != 0;
        // Updates lcdWasEnabled as well, so the next step does not run the same enable or disable
        // a second time.
        if (oldOn && !newOn) { disableLcd(bus); lcdWasEnabled = false; }
        else if (!oldOn && newOn) { enableLcd(bus); lcdWasEnabled = true; }
        else updateStatInterrupt(bus);
    }
    public void onStatOrLycWrite(Bus bus) { updateCoincidence(); updateStatInterrupt(bus); }
    /**
     * Bit 7 of STAT is set on every mode change.
     */
    private void setMode(int m) { io[0x41] = (io[0x41] & ~3) | (m & 3) | 0x80; }
    public int getMode() { return io[0x41] & 3; }
    public boolean isLcdEnabled() { return (io[0x40] & 0x80) != 0; }
    /** DMG CPU VRAM access is blocked only while its mode-3 window is active. */
    public boolean cpuCanAccessVram() { return !isLcdEnabled() || getMode() != 3; }
    /** OAM is borrowed by mode 2 (OAM scan) and mode 3 (rendering). */
    public boolean cpuCanAccessOam() { if (!isLcdEnabled()) return true; int m = getMode(); return m != 2 && m != 3; }
    private void updateCoincidence() {
        if ((io[0x44] & 0xFF) == (io[0x45] & 0xFF)) io[0x41] |= 4; else io[0x41] &= ~4;
    }

    /**
     * Edge-triggered: when one source is already active as another becomes true, the line stays
     * high and no new interrupt is raised.
     */
    private void updateStatInterrupt(Bus bus) {
        if (!isLcdEnabled()) { statLine = false; return; }
        int stat = io[0x41] & 0xFF;
        int mode = getMode();
        boolean active = (mode == 0 && (stat & 0x08) != 0)
                || (mode == 1 && (stat & 0x10) != 0)
                || (mode == 2 && (stat & 0x20) != 0)
                || ((stat & 0x40) != 0 && (stat & 0x04) != 0);
        if (active && !statLine) bus.requestInterrupt(1);
        statLine = active;
    }

    /**
     * For example, pal 0xE4 with id 2 gives (0xE4>>4)&3 = 2, so the pixel gets DMG[2].
     */
    private int color(int pal, int id) { return DMG[(pal >> (id * 2)) & 3]; }
    private void renderScanline(int y) {
        int lcdc = io[0x40] & 0xFF, bgp = io[0x47] & 0xFF;
        boolean bgEnabled = (lcdc & 1) != 0;
        boolean windowEnabled = bgEnabled && (lcdc & 0x20) != 0
                && y >= (io[0x4A] & 0xFF) && (io[0x4B] & 0xFF) <= 166;
        // WX below 7 makes wx negative, so the window covers from x=0 with px shifted right.
        int wx = (io[0x4B] & 0xFF) - 7;
        boolean windowDrawn = false;
        for (int x = 0; x < WIDTH; x++) {
            if (!bgEnabled) {
                bgColorId[x] = 0;
                frame[y * WIDTH + x] = color(bgp, 0);
                continue;
            }
            boolean window = windowEnabled && x >= wx;
            int map, px, py;
            if (window) {
                windowDrawn = true;
                map = (lcdc & 0x40) != 0 ? 0x1C00 : 0x1800;
                px = x - wx;
                py = windowLine;
            } else {
                map = (lcdc & 8) != 0 ? 0x1C00 : 0x1800;
                // Adding SCX and SCY wraps at 256, so the 256×256 background map tiles.
                px = ((io[0x43] & 0xFF) + x) & 0xFF;
                py = ((io[0x42] & 0xFF) + y) & 0xFF;
            }
            int tile = vram[map + (((py >> 3) & 31) * 32) + ((px >> 3) & 31)] & 0xFF;
            int tileAddr;
            // LCDC bit 4 picks unsigned tile numbers from 0x0000; otherwise the tile number is
            // signed around 0x1000, so tile 0x80 maps to 0x0800.
            if ((lcdc & 0x10) != 0) tileAddr = tile * 16;
            else tileAddr = 0x1000 + ((byte) tile) * 16;
            int row = py & 7;
            int lo = vram[(tileAddr + row * 2) & 0x1FFF] & 0xFF;
            int hi = vram[(tileAddr + row * 2 + 1) & 0x1FFF] & 0xFF;
            int bit = 7 - (px & 7);
            int colorId = (((hi >> bit) & 1) << 1) | ((lo >> bit) & 1);
            bgColorId[x] = colorId;
            frame[y * WIDTH + x] = color(bgp, colorId);
        }
        // windowLine advances only on lines that drew a window pixel, so the window resumes where
        // it stopped after being hidden.
        if (windowDrawn) windowLine++;
        // Sprites are drawn after the background because they read bgColorId.
        if ((lcdc & 0x02) != 0) renderSprites(y);
    }

    private void renderSprites(int y) {
        int lcdc = io[0x40] & 0xFF;
        int h = (lcdc & 4) != 0 ? 16 : 8;
        int count = 0;
        int[] candidates = spriteCandidates;
        // The first 10 sprites in OAM order that cover line y are chosen, the same rule
        // computeMode3End counts.
        for (int i = 0; i < 40 && count < 10; i++) {
            int sy = (oam[i * 4] & 0xFF) - 16;
            if (y >= sy && y < sy + h) candidates[count++] = i;
        }
        // Draw larger X first so smaller X (then lower OAM index) ends up on top.
        for (int i = 0; i < count - 1; i++) {
            for (int j = i + 1; j < count; j++) {
                int a = candidates[i], b = candidates[j];
                int ax = oam[a * 4 + 1] & 0xFF, bx = oam[b * 4 + 1] & 0xFF;
                if (ax < bx || (ax == bx && a < b)) {
                    candidates[i] = b; candidates[j] = a;
                }
            }
        }
        for (int n = 0; n < count; n++) {
            int i = candidates[n];
            int base = i * 4;
            int sy = (oam[base] & 0xFF) - 16;
            // OAM positions are offset by 8 in X and 16 in Y; pixels off the left or right edge
            // are skipped one by one below.
            int sx = (oam[base + 1] & 0xFF) - 8;
            int tile = oam[base + 2] & 0xFF;
            int attr = oam[base + 3] & 0xFF;
            int row = y - sy;
            // The Y flip spans the full 8 or 16 rows, so in 8×16 mode it swaps the two tiles as
            // well.
            if ((attr & 0x40) != 0) row = h - 1 - row;
            // In 8×16 mode the low tile bit is ignored, and rows 8–15 reach the second tile
            // through row*2.
            if (h == 16) tile &= 0xFE;
            int addr = tile * 16 + row * 2;
            int lo = vram[addr & 0x1FFF] & 0xFF;
            int hi = vram[(addr + 1) & 0x1FFF] & 0xFF;
            int pal = (attr & 0x10) != 0 ? io[0x49] : io[0x48];
            boolean behindBg = (attr & 0x80) != 0;
            for (int p = 0; p < 8; p++) {
                int xx = sx + p;
                if (xx < 0 || xx >= WIDTH) continue;
                // The X flip reads bits from least significant first.
                int bit = (attr & 0x20) != 0 ? p : 7 - p;
                int colorId = (((hi >> bit) & 1) << 1) | ((lo >> bit) & 1);
                if (colorId == 0) continue;
                // A behind-BG sprite still shows wherever the background color id is 0.
                if (behindBg && bgColorId[xx] != 0) continue;
                frame[y * WIDTH + xx] = color(pal, colorId);
            }
        }
    }

    /**
     * Field order must match readState exactly; the frame is written with a length prefix.
     */
    void writeState(DataOutput out) throws IOException {
        out.writeInt(lineCycles);
        out.writeInt(mode3End);
        out.writeBoolean(frameReady);
        out.writeBoolean(statLine);
        out.writeBoolean(lcdWasEnabled);
        out.writeInt(windowLine);
        out.writeInt(frame.length);
        for (int pixel : frame) out.writeInt(pixel);
    }

    void readState(DataInput in) throws IOException {
        lineCycles = in.readInt();
        mode3End = in.readInt();
        frameReady = in.readBoolean();
        statLine = in.readBoolean();
        lcdWasEnabled = in.readBoolean();
        windowLine = in.readInt();
        int n = in.readInt();
        // A length mismatch is rejected before any pixel is read.
        if (n != frame.length) throw new IOException("Save-State-Bildpuffer hat eine falsche Größe.");
        for (int i = 0; i < frame.length; i++) frame[i] = in.readInt();
        // Scratch buffers are zeroed; renderScanline and renderSprites refill them each line.
        Arrays.fill(bgColorId, 0);
        Arrays.fill(spriteCandidates, 0);
    }

    /**
     * Returns true once for each completed frame, clearing the flag.
     */
    public boolean consumeFrameReady() { boolean v = frameReady; frameReady = false; return v; }
    public int[] getFrame() { return frame; }
    public int getLineCycles() { return lineCycles; }
}
