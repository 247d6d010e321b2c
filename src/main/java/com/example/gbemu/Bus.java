/*
 * Maps the 16-bit CPU address space onto cartridge ROM and RAM, video RAM, work RAM, sprite
 * memory, I/O registers and high RAM. It also runs the timer, joypad and serial logic that set
 * interrupt flags. read8 and write8 dispatch on ascending address ranges. VRAM and OAM accesses
 * are gated by the PPU and counted when blocked. The io array is passed to the PPU and APU
 * constructors, so register writes made here reach those components. step advances the timer, then
 * the APU, then the PPU by the same cycle count. writeState and readState must keep the same field
 * order, since one stream holds the bus state, then the PPU state, then the APU state.
 */
package com.example.gbemu;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** CPU-visible memory map and the DMG DIV/TIMA/IF interrupt source. */
public final class Bus {
    /**
     * Button indices are bit positions in pressedButtons. readJoyp maps RIGHT..DOWN and A..START
     * onto the same low bits 0..3 of JOYP.
     */
    public static final int BTN_RIGHT = 0;
    public static final int BTN_LEFT = 1;
    public static final int BTN_UP = 2;
    public static final int BTN_DOWN = 3;
    public static final int BTN_A = 4;
    public static final int BTN_B = 5;
    public static final int BTN_SELECT = 6;
    public static final int BTN_START = 7;

    private final Cartridge cartridge;
    private final PPU ppu;
    private final APU apu;

    /**
     * vram and oam are passed to the PPU constructor, and io to both the PPU and the APU.
     */
    final byte[] vram = new byte[0x2000];
    private final byte[] wram = new byte[0x2000];
    final byte[] oam = new byte[0xa0];
    /**
     * Holds registers FF00..FF7F, indexed by address minus 0xff00, each kept within 0..255 by
     * write8 and readState.
     */
    final int[] io = new int[0x80];
    private final byte[] hram = new byte[0x7f];
    private int interruptEnable;

    // The DIV counter is the real 16-bit internal counter. DIV register reads
    // return its upper byte.
    private int divCounter;
    /**
     * Cached timer signal: the TAC enable bit ANDed with the DIV bit that TAC selects. Edge checks
     * in write8 recompute the old signal rather than reading this field.
     */
    private boolean timerInput;
    /**
     * -1 means no reload is pending. A value of 0 or more counts cycles until TMA is copied into
     * TIMA and the timer interrupt is raised; incrementTima sets it to 4 on overflow.
     */
    private int timaReloadDelay = -1;
    /**
     * Only JOYP bits 4 and 5 are stored here. A cleared bit selects that button group.
     */
    private int joypSelect;
    private int pressedButtons;
    private final StringBuilder serialLog = new StringBuilder();

    /**
     * Diagnostic counters, shown by debugState and saved with the state. No emulation path reads
     * them.
     */
    private long vramBlockedReads;
    private long vramBlockedWrites;
    private long oamBlockedReads;
    private long oamBlockedWrites;
    private long joypWrites;
    private long dmaTransfers;
    private long lcdDisableCount;
    private long lcdEnableCount;

    /**
     * The PPU and APU must exist before reset runs, because reset calls their reset methods.
     */
    public Bus(Cartridge cartridge) {
        this.cartridge = cartridge;
        this.ppu = new PPU(vram, oam, io);
        this.apu = new APU(io);
        reset();
    }

    public void reset() {
        java.util.Arrays.fill(vram, (byte)0);
        java.util.Arrays.fill(wram, (byte)0);
        java.util.Arrays.fill(oam, (byte)0);
        // io is zero-filled first, so any register not set below starts at 0.
        java.util.Arrays.fill(io, 0);
        java.util.Arrays.fill(hram, (byte)0);
        joypSelect = 0;
        pressedButtons = 0;

        // Approximate register state after the DMG boot ROM has finished.
        io[0x01] = 0x00;
        io[0x02] = 0x7e;
        io[0x04] = 0xab;
        io[0x05] = 0;
        io[0x06] = 0;
        io[0x07] = 0;
        io[0x0f] = 0x01;
        io[0x10] = 0x80;
        io[0x11] = 0xbf;
        io[0x12] = 0xf3;
        io[0x14] = 0xbf;
        io[0x16] = 0x3f;
        io[0x17] = 0x00;
        io[0x19] = 0xbf;
        io[0x1a] = 0x7f;
        io[0x1b] = 0xff;
        io[0x1c] = 0x9f;
        io[0x1e] = 0xbf;
        io[0x20] = 0xff;
        io[0x21] = 0x00;
        io[0x22] = 0x00;
        io[0x23] = 0xbf;
        io[0x24] = 0x77;
        io[0x25] = 0xf3;
        io[0x26] = 0xf1;
        io[0x40] = 0x91;
        io[0x41] = 0x80;
        io[0x42] = 0x00;
        io[0x43] = 0x00;
        io[0x44] = 0x00;
        io[0x45] = 0x00;
        io[0x47] = 0xfc;
        io[0x48] = 0xff;
        io[0x49] = 0xff;
        io[0x4a] = 0x00;
        io[0x4b] = 0x00;
        interruptEnable = 0;
        // The internal counter is seeded from the DIV value above: 0xab << 8 = 0xab00, so the
        // first DIV read returns 0xab. TAC is 0, so timerInput starts false.
        divCounter = io[0x04] << 8;
        timerInput = timerSignal(divCounter, io[0x07]);
        timaReloadDelay = -1;
        serialLog.setLength(0);
        vramBlockedReads = vramBlockedWrites = 0;
        oamBlockedReads = oamBlockedWrites = 0;
        lcdEnableCount = lcdDisableCount = dmaTransfers = joypWrites = 0;

        // The PPU and APU reset after io holds the post-boot values.
        ppu.reset();
        apu.resetPostBoot();
    }

    public int read8(int address) {
        // Masking wraps out-of-range addresses, so 0x10000 reads 0x0000. Each following range test
        // relies on the earlier tests having excluded lower addresses.
        address &= 0xffff;
        if (address <= 0x7fff) return cartridge.readRom(address);
        if (address <= 0x9fff) {
            // While the PPU reports VRAM as inaccessible, reads return 0xff and only bump the
            // counter.
            if (!ppu.cpuCanAccessVram()) { vramBlockedReads++; return 0xff; }
            return vram[address - 0x8000] & 0xff;
        }
        if (address <= 0xbfff) return cartridge.readRam(address);
        if (address <= 0xdfff) return wram[address - 0xc000] & 0xff;
        // E000..FDFF mirrors C000..DDFF of work RAM.
        if (address <= 0xfdff) return wram[address - 0xe000] & 0xff;
        if (address <= 0xfe9f) {
            if (!ppu.cpuCanAccessOam()) { oamBlockedReads++; return 0xff; }
            return oam[address - 0xfe00] & 0xff;
        }
        // FEA0..FEFF is not backed by any array and always reads 0xff.
        if (address <= 0xfeff) return 0xff;
        if (address <= 0xff7f) return readIo(address - 0xff00);
        if (address <= 0xfffe) return hram[address - 0xff80] & 0xff;
        return interruptEnable & 0x1f;
    }

    private int readIo(int r) {
        // FF10..FF3F are answered by the APU and never by io.
        if (r >= 0x10 && r <= 0x3f) return apu.read(r);
        switch(r) {
            case 0x00: return readJoyp();
            // Unused bits read back as 1. A stored SC of 0x01 reads 0x7f, and a stored TAC of 5
            // reads 0xfd.
            case 0x02: return 0xff & (io[r] | 0x7e);
            // DIV is taken from the live counter, not from io[4].
            case 0x04: return 0xff & (divCounter >> 8);
            case 0x07: return 0xff & (io[r] | 0xf8);
            case 0x0f: return 0xff & (io[r] | 0xe0);
            case 0x41: return 0xff & (io[r] | 0x80);
            // Unassigned and CGB-only registers in a DMG context.
            case 0x4d: case 0x4f: case 0x51: case 0x52: case 0x53: case 0x54: case 0x55:
            case 0x68: case 0x69: case 0x6a: case 0x6b: case 0x70:
                return 0xff;
            default: return 0xff & io[r];
        }
    }

    public int read16(int address) {
        // Little-endian with wrapping: read16(0xffff) combines 0xffff as the low byte with 0x0000
        // as the high byte.
        return read8(address) | (read8(address + 1 & 0xffff) << 8);
    }

    public void write8(int address, int value) {
        address &= 0xffff;
        value &= 0xff;
        // Writes to the ROM range are passed to cartridge.writeControl and never stored here.
        if (address <= 0x7fff) { cartridge.writeControl(address, value); return; }
        if (address <= 0x9fff) {
            if (!ppu.cpuCanAccessVram()) { vramBlockedWrites++; return; }
            vram[address - 0x8000] = (byte)value;
            return;
        }
        if (address <= 0xbfff) { cartridge.writeRam(address, value); return; }
        if (address <= 0xdfff) { wram[address - 0xc000] = (byte)value; return; }
        if (address <= 0xfdff) { wram[address - 0xe000] = (byte)value; return; }
        if (address <= 0xfe9f) {
            if (!ppu.cpuCanAccessOam()) { oamBlockedWrites++; return; }
            oam[address - 0xfe00] = (byte)value;
            return;
        }
        if (address <= 0xfeff) return;
        if (address <= 0xff7f) {
            int r = address - 0xff00;
            if (r >= 0x10 && r <= 0x3f) { apu.write(r, value); return; }
            switch(r) {
                case 0x00: writeJoyp(value); break;
                case 0x01: io[r] = value; break;
                case 0x02: writeSerialControl(value); break;
                // Clearing the counter can drop the selected bit from 1 to 0, which counts as a
                // falling edge. Example: TAC=5 selects bit 3, and divCounter=0x0008 has that bit
                // set, so the reset to 0 increments TIMA once.
                case 0x04: {
                    boolean old = timerSignal(divCounter, io[0x07]);
                    divCounter = 0;
                    io[r] = 0;
                    boolean newer = timerSignal(divCounter, io[0x07]);
                    if (old && !newer) incrementTima();
                    timerInput = newer;
                    break;
                }
                // Writing TIMA while the reload countdown is still positive cancels it, so TMA is
                // not copied and no timer interrupt is raised.
                case 0x05: io[r] = value; if (timaReloadDelay > 0) timaReloadDelay = -1; break;
                case 0x06: io[r] = value; break;
                // Changing TAC can also turn the signal from true to false, for example by
                // disabling the timer while the selected bit is 1. That counts as one TIMA
                // increment.
                case 0x07: {
                    boolean old = timerSignal(divCounter, io[0x07]);
                    io[r] = value & 7;
                    boolean newer = timerSignal(divCounter, io[0x07]);
                    if (old && !newer) incrementTima();
                    timerInput = newer;
                    break;
                }
                case 0x0f: io[r] = value & 0x1f; break;
                // The old LCDC value is captured before io is updated, so the PPU receives both
                // values and the on/off transition counters stay accurate.
                case 0x40: {
                    boolean oldOn = (io[r] & 0x80) != 0;
                    boolean newOn = (value & 0x80) != 0;
                    int oldLcdc = io[r];
                    io[r] = value;
                    if (oldOn && !newOn) lcdDisableCount++;
                    if (!oldOn && newOn) lcdEnableCount++;
                    ppu.onLcdcWrite(oldLcdc, value, this);
                    break;
                }
                // Only STAT bits 3..6 take the written value. Bits 0..2 keep their current value
                // from io, and bit 7 is always set.
                case 0x41: io[r] = (io[r] & 7) | (value & 0x78) | 0x80; ppu.onStatOrLycWrite(this); break;
                case 0x44: /* LY is read-only */ break;
                case 0x45: io[r] = value; ppu.onStatOrLycWrite(this); break;
                // The whole 160-byte OAM copy happens inside this write, with no cycles spent.
                case 0x46: io[r] = value; dma(value); break;
                case 0x4d: case 0x4f: case 0x51: case 0x52: case 0x53: case 0x54: case 0x55:
                case 0x68: case 0x69: case 0x6a: case 0x6b: case 0x70:
                    break;
                default: io[r] = value; break;
            }
            return;
        }
        if (address <= 0xfffe) { hram[address - 0xff80] = (byte)value; return; }
        interruptEnable = value & 0x1f;
    }

    /**
     * The low byte goes first, and the high address wraps the same way as in read16.
     */
    public void write16(int address, int value) {
        write8(address, value & 0xff);
        write8(address + 1 & 0xffff, value >> 8 & 0xff);
    }

    /**
     * Uses the same map as read8 but skips the PPU access gates and blocked counters. As a result,
     * dma copies real VRAM and OAM contents whatever the PPU mode is. Sources in the I/O range
     * still go through readIo.
     */
    private int rawRead8(int address) {
        address &= 0xffff;
        if (address <= 0x7fff) return cartridge.readRom(address);
        if (address <= 0x9fff) return vram[address - 0x8000] & 0xff;
        if (address <= 0xbfff) return cartridge.readRam(address);
        if (address <= 0xdfff) return wram[address - 0xc000] & 0xff;
        if (address <= 0xfdff) return wram[address - 0xe000] & 0xff;
        if (address <= 0xfe9f) return oam[address - 0xfe00] & 0xff;
        if (address <= 0xfeff) return 0xff;
        if (address <= 0xff7f) return readIo(address - 0xff00);
        if (address <= 0xfffe) return hram[address - 0xff80] & 0xff;
        return interruptEnable & 0x1f;
    }

    private void dma(int high) {
        dmaTransfers++;
        int source = high << 8;
        // The source address is high << 8, so a value of 0xc1 copies 0xc100..0xc19f into oam.
        for (int i = 0; i < 160; i++) oam[i] = (byte)rawRead8(source + i & 0xffff);
    }

    /**
     * JOYP is active-low. A pressed button in a selected group clears its bit, and when both
     * groups are selected they clear the shared bits together. Example: joypSelect=0x20 with RIGHT
     * pressed gives 0xc0|0x20|0x0e = 0xee.
     */
    private int readJoyp() {
        int low = 0x0f;
        if ((joypSelect & 0x10) == 0) {
            if ((pressedButtons & (1 << BTN_RIGHT)) != 0) low &= ~1;
            if ((pressedButtons & (1 << BTN_LEFT))  != 0) low &= ~2;
            if ((pressedButtons & (1 << BTN_UP))    != 0) low &= ~4;
            if ((pressedButtons & (1 << BTN_DOWN))  != 0) low &= ~8;
        }
        if ((joypSelect & 0x20) == 0) {
            if ((pressedButtons & (1 << BTN_A))      != 0) low &= ~1;
            if ((pressedButtons & (1 << BTN_B))      != 0) low &= ~2;
            if ((pressedButtons & (1 << BTN_SELECT)) != 0) low &= ~4;
            if ((pressedButtons & (1 << BTN_START))  != 0) low &= ~8;
        }
        return 0xc0 | joypSelect | low;
    }

    private void writeJoyp(int value) {
        int before = readJoyp();
        joypSelect = value & 0x30;
        joypWrites++;
        int after = readJoyp();
        // The joypad interrupt is requested only when at least one low bit goes from 1 to 0.
        // Releases and deselections never raise it.
        if (((before & 0x0f) & ~(after & 0x0f)) != 0) requestInterrupt(4);
    }

    public void setButton(int button, boolean pressed) {
        if (button < 0 || button > 7) return;
        int before = readJoyp();
        if (pressed) pressedButtons |= 1 << button; else pressedButtons &= ~(1 << button);
        int after = readJoyp();
        if (((before & 0x0f) & ~(after & 0x0f)) != 0) requestInterrupt(4);
    }

    private void writeSerialControl(int value) {
        io[2] = value & 0xff;
        // Bits 7 and 0 must both be set, meaning a transfer starts on the internal clock. In that
        // case the byte in SB completes at once: it is logged, bit 7 is cleared and serial
        // interrupt bit 3 is raised. Any other value is only stored.
        if ((value & 0x81) == 0x81) {
            char c = (char)(io[1] & 0xff);
            if (serialLog.length() < 8192) serialLog.append(c);
            io[2] = value & 0x7f;
            requestInterrupt(3);
        }
    }

    public void step(int cycles) {
        advanceTimer(cycles);
        apu.step(cycles);
        ppu.step(cycles, this);
    }

    /**
     * Time advances in chunks that end at the next falling edge or reload, so each event happens
     * at its exact cycle. Example: TAC=5 gives a period of 16, and divCounter=5 puts the next edge
     * 11 cycles away. step(20) therefore runs 11 cycles, increments TIMA, then runs 9 more.
     */
    private void advanceTimer(int cycles) {
        int remaining = cycles;
        while (remaining > 0) {
            int fallAfter = cyclesUntilTimerFallingEdge();
            int reloadAfter = timaReloadDelay >= 0 ? timaReloadDelay : Integer.MAX_VALUE;
            int step = Math.min(remaining, Math.min(fallAfter, reloadAfter));
            boolean falling = fallAfter != Integer.MAX_VALUE && step == fallAfter;
            // The chunk can be zero only when a reload is due right now. The reload finishes here
            // and no cycles elapse in this pass.
            if (step <= 0) {
                if (timaReloadDelay == 0) finishTimaReload();
                else step = 1;
            }
            if (step > 0) {
                // The counter wraps at 16 bits, and io[4] mirrors its upper byte.
                divCounter = divCounter + step & 0xffff;
                io[4] = divCounter >> 8 & 0xff;
                if (timaReloadDelay >= 0) timaReloadDelay -= step;
                remaining -= step;
            }
            // A due reload completes before the edge's increment. If both land on the same cycle,
            // TIMA gets TMA and then adds 1.
            if (timaReloadDelay == 0) finishTimaReload();
            if (falling) incrementTima();
            timerInput = timerSignal(divCounter, io[0x07]);
        }
    }

    private int cyclesUntilTimerFallingEdge() {
        if ((io[0x07] & 0x04) == 0) return Integer.MAX_VALUE;
        // The selected DIV bit: TAC values 0..3 pick bits 9, 3, 5 and 7.
        int bit = switch (io[0x07] & 3) { case 0 -> 9; case 1 -> 3; case 2 -> 5; default -> 7; };
        // The selected bit falls each time the counter reaches a multiple of 2^(bit+1). Example:
        // bit 9 gives a period of 1024, so from 0x0300 (768) the edge is 256 cycles away. When the
        // timer is disabled, the method returns MAX_VALUE, meaning no edge.
        int period = 1 << bit + 1;
        int phase = divCounter & period - 1;
        return period - phase;
    }

    private void finishTimaReload() {
        io[0x05] = io[0x06] & 0xff;
        requestInterrupt(2);
        timaReloadDelay = -1;
    }

    private boolean timerSignal(int div, int tac) {
        if ((tac & 0x04) == 0) return false;
        int bit = switch (tac & 3) { case 0 -> 9; case 1 -> 3; case 2 -> 5; default -> 7; };
        return (div >> bit & 1) != 0;
    }

    private void incrementTima() {
        // While a reload is pending, further increments are dropped. After an overflow, TIMA reads
        // 0 for 4 cycles before it receives TMA.
        if (timaReloadDelay >= 0) return;
        if ((io[0x05] & 0xff) == 0xff) { io[0x05] = 0; timaReloadDelay = 4; }
        else io[0x05] = io[0x05] + 1 & 0xff;
    }


    /**
     * pressedButtons is not saved. The serial log is limited to what writeUTF can encode.
     */
    void writeState(DataOutput out) throws IOException {
        out.write(vram);
        out.write(wram);
        out.write(oam);
        for (int i = 0; i < io.length; i++) out.writeByte(io[i] & 0xff);
        out.write(hram);
        out.writeInt(interruptEnable); out.writeInt(divCounter); out.writeBoolean(timerInput);
        out.writeInt(timaReloadDelay); out.writeInt(joypSelect); out.writeLong(vramBlockedReads);
        out.writeLong(vramBlockedWrites); out.writeLong(oamBlockedReads); out.writeLong(oamBlockedWrites);
        out.writeLong(joypWrites); out.writeLong(dmaTransfers); out.writeLong(lcdDisableCount);
        out.writeLong(lcdEnableCount); out.writeUTF(serialLog.toString());
        ppu.writeState(out); apu.writeState(out);
    }

    void readState(DataInput in) throws IOException {
        in.readFully(vram);
        in.readFully(wram);
        in.readFully(oam);
        for (int i = 0; i < io.length; i++) io[i] = in.readUnsignedByte();
        in.readFully(hram);
        // Values read back are masked to the same ranges write8 enforces. pressedButtons is
        // cleared, so buttons count as released until setButton is called again.
        interruptEnable = in.readInt() & 0x1f; divCounter = in.readInt() & 0xffff;
        timerInput = in.readBoolean(); timaReloadDelay = in.readInt(); joypSelect = in.readInt() & 0x30;
        pressedButtons = 0; vramBlockedReads = in.readLong(); vramBlockedWrites = in.readLong();
        oamBlockedReads = in.readLong(); oamBlockedWrites = in.readLong(); joypWrites = in.readLong();
        dmaTransfers = in.readLong(); lcdDisableCount = in.readLong(); lcdEnableCount = in.readLong();
        serialLog.setLength(0); serialLog.append(in.readUTF()); ppu.readState(in); apu.readState(in);
        apu.clearPcm();
    }

    /**
     * The bits raised in this class are 2 (timer), 3 (serial) and 4 (joypad). A request is pending
     * only while the matching IE bit is also set.
     */
    public void requestInterrupt(int bit) { io[0x0f] = (io[0x0f] | 1 << bit) & 0x1f; }
    public int pendingInterrupts() { return io[0x0f] & interruptEnable & 0x1f; }
    public void clearInterrupt(int bit) { io[0x0f] &= ~(1 << bit); }

    public PPU getPpu() { return ppu; }
    public APU getApu() { return apu; }
    public String getSerialLog() { return serialLog.toString(); }

    /**
     * Registers are read through readIo and readJoyp rather than read8. This shows CPU-visible
     * values with unused bits set, while skipping the PPU gates and leaving the blocked counters
     * unchanged.
     */
    public String debugState() {
        return String.format(
            "LCDC=%02X STAT=%02X MODE=%d LY=%d:%d LYC=%d SCX=%d SCY=%d BGP=%02X\n" +
            "IF=%02X IE=%02X DIV=%02X TIMA=%02X TMA=%02X TAC=%02X JOYP=%02X\n" +
            "VRAM block R/W=%d/%d OAM block R/W=%d/%d JOYPw=%d DMA=%d LCD off/on=%d/%d\n%s\n%s",
            readIo(0x40), readIo(0x41), ppu.getMode(), readIo(0x44), ppu.getLineCycles(),
            readIo(0x45), readIo(0x43), readIo(0x42), readIo(0x47), readIo(0x0f),
            interruptEnable & 0x1f, readIo(0x04), readIo(0x05), readIo(0x06), readIo(0x07),
            readJoyp(), vramBlockedReads, vramBlockedWrites, oamBlockedReads, oamBlockedWrites,
            joypWrites, dmaTransfers, lcdDisableCount, lcdEnableCount,
            cartridge.debugBankState(), apu.debugState());
    }
}
