/*
 * Builds the cartridge, PPU, APU, bus and CPU from a ROM image and runs them in lockstep. The
 * cycles of each CPU instruction are replayed on the APU and PPU, and then queued APU writes, DMA
 * stalls and pending interrupts are settled before the next instruction. Stall and interrupt
 * cycles take the same clocking path, so the PPU stays aligned with the CPU cycle count. Counters
 * and periodic state checkpoints feed the diagnostics text, and performance mode skips checkpoints
 * and turns off CPU tracing and APU event logs.
 */
package com.example.gbemu;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Nes {
    public final NesCartridge cartridge;
    public final NesPpu ppu;
    public final NesApu apu;
    public final NesBus bus;
    public final NesCpu cpu;
    public long irqCount;
    public long nmiCount;
    public long dmcDmaCycles;
    public long dma514;
    public long dma513;
    private boolean performanceMode;
    private final Deque<String> checkpoints = new ArrayDeque<>();
    private long nextCheckpoint = 120L;
    /**
     * Holds CPU cycles not yet turned into the extra PAL dot, and stays within 0..4 between calls.
     */
    private int palPpuRemainder;

    public Nes(byte[] rom) { this(rom, null); }

    public Nes(byte[] rom, String romName) {
        cartridge = new NesCartridge(rom, romName);
        // Unsupported mappers are rejected before any other component is built.
        if (!cartridge.isSupported()) throw new IllegalArgumentException("0.46 supports Mapper 0/NROM, 1/MMC1, 2/UxROM, 3/CNROM, 4/MMC3, 7/AxROM, 9/MMC2, 10/MMC4, 11/Color Dreams, 34/BNROM-NINA, 37/PAL-ZZ, 66/GxROM and 71/Camerica.");
        ppu = new NesPpu(cartridge, cartridge.isPalTiming());
        apu = new NesApu(cartridge, cartridge.isPalTiming());
        bus = new NesBus(cartridge, ppu, apu);
        cpu = new NesCpu(bus);
    }

    /**
     * All elapsed CPU time, including DMA and interrupt stalls, must pass through here so that the
     * APU and PPU advance by the same amount.
     */
    private void clockPpuCpuCycles(int cpuCycles) {
        apu.clockCpuCycles(cpuCycles);
        int ppuTicks;
        if (cartridge.isPalTiming()) {
            // PAL runs 3.2 PPU dots per CPU cycle; carry the fractional part.
            int total = palPpuRemainder + cpuCycles;
            // Every 5 cycles add one dot on top of 3 per cycle. For example, 7 cycles from
            // remainder 0 give 21+1=22 ticks and leave 2, and 3 more cycles give 9+1=10 and leave
            // 0, so 10 cycles made 32 dots.
            ppuTicks = cpuCycles * 3 + total / 5;
            palPpuRemainder = total % 5;
        } else {
            ppuTicks = cpuCycles * 3;
        }
        for (int i = 0; i < ppuTicks; i++) ppu.tick();
    }

    private int applyDma() {
        // The bus hands over at most one queued OAM DMA per call, and its stall is counted as CPU
        // time and clocked like an instruction.
        int stall = bus.takeDmaStall(cpu.cycles);
        if (stall > 0) {
            if (stall == 513) dma513++; else dma514++;
            cpu.cycles += stall;
            clockPpuCpuCycles(stall);
        }
        return stall;
    }

    private int applyDmcDma() {
        int total = 0;
        // Repeats until the APU reports no stall, because clocking one stall runs the APU further
        // and it may then ask for another.
        while (true) {
            int stall = apu.takeDmcCpuStall();
            if (stall <= 0) break;
            total += stall;
            dmcDmaCycles += stall;
            cpu.cycles += stall;
            clockPpuCpuCycles(stall);
        }
        return total;
    }

    private void serviceNmi() {
        if (!ppu.takeNmi()) return;
        // The cycles the CPU spent entering the NMI are clocked, and any APU writes it made are
        // applied, before the NMI is counted.
        long before = cpu.cycles; cpu.nmi(); int stall = (int)(cpu.cycles - before); clockPpuCpuCycles(stall); bus.flushApuWrites(); nmiCount++;
    }

    private void serviceIrq() {
        if (!apu.irqPending() && !cartridge.irqPending()) return;
        // irq() reports whether the interrupt was taken, and only then are its entry cycles
        // clocked and DMC stalls drained.
        long before = cpu.cycles; if (cpu.irq()) { int stall = (int)(cpu.cycles - before); clockPpuCpuCycles(stall); bus.flushApuWrites(); applyDmcDma(); irqCount++; }
    }

    private void maybeCheckpoint() {
        if (performanceMode) return;
        // Using while instead of if records every 120-frame mark passed since the last call. Each
        // line is labeled with its mark but holds the present state, and only the newest ten lines
        // are kept.
        while (ppu.frames >= nextCheckpoint) {
            String line = String.format("F%05d=%08X RAM=%08X OAM=%08X VRAM=%08X PC=%04X CYC=%d",
                    nextCheckpoint, stateSignature(), bus.ramCrc32(), ppu.oamCrc32(), ppu.vramCrc32(), cpu.pc, cpu.cycles);
            if (checkpoints.size() >= 10) checkpoints.removeFirst();
            checkpoints.addLast(line);
            nextCheckpoint += 120L;
        }
    }

    public int runInstructions(int max) {
        int n;
        // Stops early once the CPU halts, and returns the number of instructions actually run.
        for (n = 0; n < max && !cpu.halted; n++) {
            int cycles = cpu.step();
            clockPpuCpuCycles(cycles);
            // The order per instruction is: clock its cycles, apply the APU writes it queued, take
            // the DMC stall, then the OAM DMA stall, then the DMC stall again for any requested
            // during the DMA, and finally check NMI before IRQ.
            bus.flushApuWrites();
            applyDmcDma();
            applyDma();
            applyDmcDma();
            serviceNmi();
            serviceIrq();
        }
        maybeCheckpoint();
        return n;
    }

    public int runFrames(int frameCount, int maxInstructions) {
        // Runs until frameCount more frames finish, maxInstructions are executed or the CPU halts,
        // whichever comes first.
        long target = ppu.frames + frameCount; int n = 0;
        while (ppu.frames < target && n < maxInstructions && !cpu.halted) {
            int cycles = cpu.step();
            clockPpuCpuCycles(cycles);
            bus.flushApuWrites();
            applyDmcDma();
            applyDma();
            applyDmcDma();
            serviceNmi();
            serviceIrq();
            n++;
        }
        maybeCheckpoint();
        return n;
    }

    /**
     * Clearing palPpuRemainder and the checkpoint schedule makes signatures after a reset match
     * those from a fresh start.
     */
    public void reset() { cartridge.resetMapper(); bus.reset(); ppu.reset(); apu.reset(); cpu.reset(); palPpuRemainder = 0; irqCount = nmiCount = dmcDmaCycles = dma514 = dma513 = 0L; checkpoints.clear(); nextCheckpoint = 120L; }
    public void setPerformanceMode(boolean on) { performanceMode = on; cpu.setTraceEnabled(!on); apu.setEventLogEnabled(!on); }
    public boolean isPal() { return cartridge.isPalTiming(); }
    public double targetFps() { return isPal() ? 50.0070 : 60.0988; }
    public void setButton(int button, boolean pressed) { bus.setControllerButton(0, button, pressed); }
    public void setButton(int player, int button, boolean pressed) { bus.setControllerButton(player, button, pressed); }
    public void releaseButtons() { bus.releaseControllers(); }
    public void releaseButtons(int player) { bus.releaseController(player); }

    /** FNV-1a hash over CPU registers, counters, RAM and PPU state. */
    public long stateSignature() {
        long hash = 0x811C9DC5L;
        long[] values = {cpu.a, cpu.x, cpu.y, cpu.sp, cpu.pc, cpu.p, cpu.cycles, cpu.instructions, bus.ramCrc32(), ppu.compactStateHash(), ppu.frames};
        // This is FNV-1a with the 32-bit prime, fed each value as 8 bytes with the lowest byte
        // first. The mask after each multiply keeps the hash within 32 bits.
        for (long v : values) for (int i = 0; i < 8; i++) { hash ^= (v >> (i * 8)) & 0xFFL; hash = (hash * 0x01000193L) & 0xFFFFFFFFL; }
        return hash & 0xFFFFFFFFL;
    }

    private String checkpointText() {
        if (checkpoints.isEmpty()) return "(no 120-frame checkpoint yet)";
        StringBuilder s = new StringBuilder();
        for (String p : checkpoints) { if (s.length() > 0) s.append(' '); s.append(p); }
        return s.toString();
    }

    private String controllerText(int player) {
        int state = bus.controllerState(player);
        StringBuilder b = new StringBuilder();
        String[] names = {"A", "B", "SELECT", "START", "UP", "DOWN", "LEFT", "RIGHT"};
        // Bit i of the state names button i, matching the BTN_ constants in the bus, and a state
        // with no pressed buttons gives a dash.
        for (int i = 0; i < names.length; i++) if ((state & (1 << i)) != 0) { if (b.length() > 0) b.append('+'); b.append(names[i]); }
        return b.length() == 0 ? "—" : b.toString();
    }

    public String diagnostics() {
        return cartridge.info() + "\n" +
                cartridge.mapperState() + "\n" +
                "Reset vector: $" + String.format("%04X", bus.read16(0xFFFC)) + "\n" +
                cpu.state() + "\n" + ppu.state() + "\n" + ppu.rendererState() + "\n" +
                String.format("Controller 1: %s raw=%02X | $4016 reads=%d", controllerText(0), bus.controllerState(0), bus.controllerReads(0)) + "\n" +
                String.format("Controller 2: %s raw=%02X | $4017 reads=%d | strobe writes=%d latches=%d", controllerText(1), bus.controllerState(1), bus.controllerReads(1), bus.controllerWrites(), bus.controllerLatches()) + "\n" +
                apu.state() + "\nAPU events (last): " + apu.recentEvents() + "\n" +
                String.format("Timing 0.46: DMA513=%d DMA514=%d DMC-DMA=%dcy NMI=%d IRQ=%d | RAM=%08X OAM=%08X VRAM=%08X SIG=%08X\nDeterminism checkpoints: %s",
                        dma513, dma514, dmcDmaCycles, nmiCount, irqCount, bus.ramCrc32(), ppu.oamCrc32(), ppu.vramCrc32(), stateSignature(), checkpointText()) + "\n" +
                "CPU trace $8000-$8015 (last):\n" + cpu.trace();
    }
}
