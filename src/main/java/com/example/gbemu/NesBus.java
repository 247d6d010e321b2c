/*
 * Decodes CPU addresses into mirrored RAM, the eight PPU registers, the APU and controller ports,
 * and cartridge space from $6000 up. APU register writes are buffered and reach the APU only when
 * flushApuWrites is called. An OAM DMA copies its page at once but leaves its CPU stall to be
 * collected through takeDmaStall. Button state may be changed from another thread, so the setters,
 * the strobe write and the serial reads share the object lock.
 */
package com.example.gbemu;

import java.util.Arrays;
import java.util.zip.CRC32;

/** CPU address bus: RAM, PPU and APU registers, controllers and cartridge space. */
public final class NesBus {
    public static final int BTN_A = 0, BTN_B = 1, BTN_SELECT = 2, BTN_START = 3, BTN_UP = 4, BTN_DOWN = 5, BTN_LEFT = 6, BTN_RIGHT = 7;

    private final byte[] ram = new byte[2048];
    private final NesCartridge cart;
    public final NesPpu ppu;
    public final NesApu apu;
    private volatile int controller1State;
    private volatile int controller2State;
    private int controller1Shift;
    private int controller2Shift;
    private boolean controllerStrobe;
    private long controllerWrites;
    private long controllerLatches;
    private long controller1Reads;
    private long controller2Reads;
    /**
     * A fixed 16-entry queue of APU writes kept in program order, where pendingApuCount is the
     * number of filled entries.
     */
    private final int[] pendingApuAddr = new int[16];
    private final int[] pendingApuValue = new int[16];
    private int pendingApuCount;
    /**
     * The number of OAM DMAs whose stall has not yet been charged to the CPU.
     */
    private int dmaPending;

    public NesBus(NesCartridge cart, NesPpu ppu, NesApu apu) { this.cart = cart; this.ppu = ppu; this.apu = apu; }

    public int read(int addr) {
        addr &= 0xFFFF;
        // Masking with 0x07FF mirrors the 2 KB through $0000-$1FFF, so $0800 reads the same byte
        // as $0000.
        if (addr < 0x2000) return ram[addr & 0x07FF] & 0xFF;
        if (addr < 0x4000) return ppu.cpuRead(addr & 7);
        if (addr == 0x4015) return apu.readStatus();
        if (addr == 0x4016) return readController(0);
        if (addr == 0x4017) return readController(1);
        // Addresses $4000-$5FFF other than the status and controller ports read as 0.
        if (addr >= 0x6000) return cart.cpuRead(addr);
        return 0;
    }

    public void write(int addr, int value) {
        addr &= 0xFFFF; value &= 0xFF;
        if (addr < 0x2000) ram[addr & 0x07FF] = (byte) value;
        else if (addr < 0x4000) ppu.cpuWrite(addr & 7, value);
        else if (addr == 0x4014) {
            ppu.beginDma(value);
            int base = value << 8;
            // All 256 bytes are copied immediately through read, so the source page goes through
            // the same decoding as a CPU read.
            for (int i = 0; i < 256; i++) ppu.dmaByte(read(base + i));
            dmaPending++;
        } else if (addr == 0x4016) writeControllerStrobe(value);
        else if ((addr >= 0x4000 && addr <= 0x4013) || addr == 0x4015 || addr == 0x4017) queueApuWrite(addr, value);
        else if (addr >= 0x6000) cart.cpuWrite(addr, value);
    }

    private void queueApuWrite(int addr, int value) {
        // A full queue is applied early rather than dropping the write, so the order of writes is
        // kept.
        if (pendingApuCount >= pendingApuAddr.length) flushApuWrites();
        pendingApuAddr[pendingApuCount] = addr;
        pendingApuValue[pendingApuCount] = value;
        pendingApuCount++;
    }

    public void flushApuWrites() {
        for (int i = 0; i < pendingApuCount; i++) apu.write(pendingApuAddr[i], pendingApuValue[i]);
        pendingApuCount = 0;
    }

    /** OAM DMA stalls the CPU 513 cycles, or 514 when it starts on an odd cycle. */
    public int takeDmaStall(long cpuCyclesAfterInstruction) {
        if (dmaPending <= 0) return 0;
        dmaPending--;
        // Adds one on an odd cycle count, so 1001 cycles give 514 and 1000 give 513.
        return 513 + (int)(cpuCyclesAfterInstruction & 1L);
    }

    private synchronized void writeControllerStrobe(int value) {
        controllerWrites++;
        boolean next = (value & 0x01) != 0;
        // Writing a 1 reloads both shift registers, and a 1-to-0 edge reloads them again and
        // counts a latch.
        if (next) { controller1Shift = controller1State & 0xFF; controller2Shift = controller2State & 0xFF; }
        else if (controllerStrobe) { controller1Shift = controller1State & 0xFF; controller2Shift = controller2State & 0xFF; controllerLatches++; }
        controllerStrobe = next;
    }

    private synchronized int readController(int index) {
        if (index == 0) controller1Reads++; else controller2Reads++;
        int state = index == 0 ? controller1State : controller2State;
        int shift = index == 0 ? controller1Shift : controller2Shift;
        int bit;
        // While strobe is high, reads keep returning the live bit 0 button and the shift register
        // does not advance.
        if (controllerStrobe) bit = state & 0x01;
        else {
            bit = shift & 0x01;
            // Shifts in 1s from the top, so after eight reads every further read gives 1. For
            // example, state 0x09 reads 1,0,0,1,0,0,0,0 and then 1s.
            shift = (shift >>> 1) | 0x80;
            if (index == 0) controller1Shift = shift; else controller2Shift = shift;
        }
        return 0x40 | bit;
    }

    public void setControllerButton(int button, boolean pressed) { setControllerButton(0, button, pressed); }

    public void setControllerButton(int index, int button, boolean pressed) {
        // Out-of-range player or button indexes are ignored.
        if (index < 0 || index > 1 || button < 0 || button > 7) return;
        int mask = 1 << button;
        // Updates are read-modify-write on volatile fields, and the lock keeps concurrent setters
        // from losing bits. The strobe write and the reads share it, so a press cannot reload a
        // shift register the game is reading.
        synchronized (this) {
            if (index == 0) {
                controller1State = pressed ? (controller1State | mask) : (controller1State & ~mask);
                // With strobe high the shift register follows the live state, so a press shows on
                // the very next read.
                if (controllerStrobe) controller1Shift = controller1State & 0xFF;
            } else {
                controller2State = pressed ? (controller2State | mask) : (controller2State & ~mask);
                if (controllerStrobe) controller2Shift = controller2State & 0xFF;
            }
        }
    }

    public void releaseController() { releaseController(0); }
    public void releaseController(int index) {
        synchronized (this) {
            if (index == 0) { controller1State = 0; if (controllerStrobe) controller1Shift = 0; }
            else if (index == 1) { controller2State = 0; if (controllerStrobe) controller2Shift = 0; }
        }
    }

    public void releaseControllers() { synchronized (this) { controller1State = 0; controller2State = 0; if (controllerStrobe) { controller1Shift = 0; controller2Shift = 0; } } }

    public int controllerState() { return controller1State & 0xFF; }
    /**
     * Any player other than 1 reports controller 1.
     */
    public int controllerState(int player) { return (player == 1 ? controller2State : controller1State) & 0xFF; }
    public long controllerReads() { return controller1Reads; }
    public long controllerReads(int player) { return player == 1 ? controller2Reads : controller1Reads; }
    public long controllerWrites() { return controllerWrites; }
    public long controllerLatches() { return controllerLatches; }
    public int read16(int addr) { return read(addr) | (read((addr + 1) & 0xFFFF) << 8); }

    /**
     * Drops queued APU writes and pending DMA stalls without applying them.
     */
    public void reset() { Arrays.fill(ram, (byte) 0); dmaPending = 0; pendingApuCount = 0; controller1State = controller2State = 0; controller1Shift = controller2Shift = 0; controllerStrobe = false; controllerWrites = controllerLatches = controller1Reads = controller2Reads = 0L; }

    public long ramCrc32() { CRC32 crc = new CRC32(); crc.update(ram); return crc.getValue(); }
}
