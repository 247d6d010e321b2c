/*
 * Emulates the NES audio unit: CPU register writes configure two pulse channels, a triangle, a
 * noise generator and a delta-modulation channel, and clockCpuCycles advances them one CPU cycle
 * at a time. Each cycle ticks the channel timers (pulses and noise only on every second cycle),
 * steps the frame sequencer that drives envelopes, linear and length counters and sweeps, and
 * applies any deferred $4017 write. A phase accumulator picks the cycles on which the five channel
 * levels are mixed through precomputed nonlinear tables, filtered, and pushed as 16-bit samples
 * into a ring that readSamples drains. The delta-modulation channel reads sample bytes through the
 * cartridge and counts CPU stall cycles for takeDmcCpuStall, while readStatus and irqPending
 * expose the frame and sample IRQ flags.
 */
package com.example.gbemu;

import java.util.Arrays;

/**
 * NES APU for the standard 2A03/2A07 5-channel output:
 * pulse 1, pulse 2, triangle, noise, DMC.
 *
 * The APU is clocked in CPU cycles. The mixer uses the common nonlinear
 * NES approximations and emits 44.1 kHz mono PCM into a ring buffer.
 */
public final class NesApu {
    /**
     * Output rate; also the per-cycle increment of samplePhase and the base of the three filter
     * coefficients.
     */
    public static final int SAMPLE_RATE = 44100;

    /**
     * Modulus of the sample phase accumulator: with 44100 added per CPU cycle, NTSC emits one
     * sample about every 40.6 CPU cycles (1789773 / 44100).
     */
    private static final int NTSC_CPU_HZ = 1789773;
    private static final int PAL_CPU_HZ = 1662607;

    /**
     * Length counter loads, indexed by bits 3-7 of the $4003, $4007, $400B or $400F write.
     */
    private static final int[] LENGTH = {
            10, 254, 20, 2, 40, 4, 80, 6,
            160, 8, 60, 10, 14, 12, 26, 14,
            12, 16, 24, 18, 48, 20, 96, 22,
            192, 24, 72, 26, 16, 28, 32, 30
    };

    /**
     * Noise and DMC periods in CPU cycles, indexed by the low four bits of $400E and $4010; the
     * constructor picks the NTSC or PAL set.
     */
    private static final int[] NTSC_NOISE_PERIOD_CPU = {4, 8, 16, 32, 64, 96, 128, 160, 202, 254, 380, 508, 762, 1016, 2034, 4068};
    private static final int[] PAL_NOISE_PERIOD_CPU  = {4, 8, 14, 30, 60, 88, 118, 148, 188, 236, 354, 472, 708, 944, 1890, 3778};
    private static final int[] NTSC_DMC_PERIOD_CPU   = {428, 380, 340, 320, 286, 254, 226, 214, 190, 160, 142, 128, 106, 84, 72, 54};
    private static final int[] PAL_DMC_PERIOD_CPU    = {398, 354, 316, 298, 276, 236, 210, 198, 176, 148, 132, 118, 98, 78, 66, 50};

    /**
     * Pulse waveform bits: the row is the duty from bits 6-7 of the control write, the column is
     * the 8-step sequence position, and a 0 silences the channel for that step.
     */
    private static final int[][] DUTY = {
            {0, 1, 0, 0, 0, 0, 0, 0},
            {0, 1, 1, 0, 0, 0, 0, 0},
            {0, 1, 1, 1, 1, 0, 0, 0},
            {1, 0, 0, 1, 1, 1, 1, 1}
    };

    /**
     * Triangle levels indexed by Triangle.seq: a descending then ascending ramp over 0..15.
     */
    private static final int[] TRI = {
            15, 14, 13, 12, 11, 10, 9, 8,
            7, 6, 5, 4, 3, 2, 1, 0,
            0, 1, 2, 3, 4, 5, 6, 7,
            8, 9, 10, 11, 12, 13, 14, 15
    };

    /**
     * 31 entries because the two pulse levels, each 0..15, are summed before lookup, giving
     * indices 0..30; filled in the static block.
     */
    private static final double[] PULSE_MIX = new double[31];
    // Indexed by triangle << 11 | noise << 7 | dmc.
    private static final double[] TND_MIX = new double[32768];

    // High-pass filters remove DC/offsets, then a 14 kHz low-pass rounds the mixed signal.
    private static final double HP90_ALPHA = Math.exp(-2.0 * Math.PI * 90.0 / SAMPLE_RATE);
    /**
     * Each high-pass alpha is exp(-2*pi*f/44100), used as the factor in y = a * (yPrev + x -
     * xPrev) in emitSample.
     */
    private static final double HP440_ALPHA = Math.exp(-2.0 * Math.PI * 440.0 / SAMPLE_RATE);
    /**
     * The low-pass coefficient is the fraction of the gap closed per sample in lp += a * (x - lp).
     */
    private static final double LP14K_ALPHA = 1.0 - Math.exp(-2.0 * Math.PI * 14000.0 / SAMPLE_RATE);

    private final NesCartridge cartridge;
    private final boolean pal;
    private final int cpuHz;
    private final int[] noisePeriodCpu;
    private final int[] dmcPeriodCpu;
    /**
     * Sequencer step positions in CPU cycles since the last reset; NTSC 4-step fires at 7457,
     * 14913, 22371 and 29829, then restarts, so one sequence lasts 29829 CPU cycles.
     */
    private final int fc1, fc2, fc3, fc4, fc5;

    private final Pulse p1 = new Pulse(true);
    private final Pulse p2 = new Pulse(false);
    private final Triangle tri = new Triangle();
    private final Noise noise = new Noise();
    private final Dmc dmc;

    /**
     * Its parity decides whether pulse and noise timers tick this cycle and whether a $4017 write
     * waits 3 or 4 cycles.
     */
    private long cpuCycles;
    private int frameCycle;
    private boolean fiveStep;
    private boolean frameIrqInhibit;
    private boolean frameIrq;
    /**
     * These three fields hold a $4017 write until clockPendingFrameReset applies it.
     */
    private boolean frameResetPending;
    private int frameResetDelay;
    private int pendingFrameValue;
    private long delayedFrameResets;
    private long samplesDropped;
    private long samplesProduced;
    private long statusReads;
    private long writes;
    private long noiseSamples;
    private long triangleSamples;
    private long pulseSamples;
    private long frameCounterWrites;
    private long halfClocks;
    private long quarterClocks;
    private long dmcDmaStallCycles;   // NES CPU cycles consumed by DMC sample-byte fetches
    private boolean eventLogEnabled;
    /**
     * Ring of the 24 most recent register events, written at eventLogPos; eventLogCount stops
     * growing at 24 once the ring wraps.
     */
    private final String[] eventLog = new String[24];
    private int eventLogPos;
    private int eventLogCount;

    /**
     * Grows by SAMPLE_RATE per CPU cycle and keeps the remainder after each emitted sample, so
     * over cpuHz cycles exactly 44100 samples come out with no drift.
     */
    private int samplePhase;
    /**
     * Filter state carried from one sample to the next: the low-pass accumulator and the previous
     * input and output of each high-pass stage.
     */
    private double lp;
    private double hp440PrevOut;
    private double hp440PrevIn;
    private double hp90PrevOut;
    private double hp90PrevIn;

    /**
     * Power-of-two size so indices wrap with RING_MASK; one slot always stays empty so equal
     * indices mean empty, leaving 32767 usable samples.
     */
    private static final int RING_SIZE = 32768;
    private static final int RING_MASK = RING_SIZE - 1;
    private final short[] ring = new short[RING_SIZE];
    /**
     * Apart from reset, pushSample only moves ringWrite and readSamples and clearSamples only move
     * ringRead.
     */
    private volatile int ringWrite;
    private volatile int ringRead;

    /**
     * Takes the PAL or NTSC choice from the cartridge.
     */
    public NesApu(NesCartridge cartridge) {
        this(cartridge, cartridge.isPalTiming());
    }

    /**
     * Timing tables and step positions are fixed here because the channel resets read them.
     */
    public NesApu(NesCartridge cartridge, boolean palMode) {
        this.cartridge = cartridge;
        this.pal = palMode;
        this.cpuHz = pal ? PAL_CPU_HZ : NTSC_CPU_HZ;
        this.noisePeriodCpu = pal ? PAL_NOISE_PERIOD_CPU : NTSC_NOISE_PERIOD_CPU;
        this.dmcPeriodCpu = pal ? PAL_DMC_PERIOD_CPU : NTSC_DMC_PERIOD_CPU;
        this.fc1 = pal ? 8313 : 7457;
        this.fc2 = pal ? 16627 : 14913;
        this.fc3 = pal ? 24939 : 22371;
        this.fc4 = pal ? 33253 : 29829;
        this.fc5 = pal ? 41565 : 37281;
        // Built here rather than as a field initializer because the Dmc constructor calls reset,
        // which reads dmcPeriodCpu; a field initializer would run before that field is assigned.
        this.dmc = new Dmc();
        // Must follow the table choice above, since Noise.reset reads noisePeriodCpu.
        reset();
    }

    /**
     * Returns all five channels, the sequencer, counters, event log, filters and ring to start
     * values; the timing mode chosen at construction is kept.
     */
    public void reset() {
        p1.reset();
        p2.reset();
        tri.reset();
        noise.reset();
        dmc.reset();
        cpuCycles = 0;
        frameCycle = 0;
        fiveStep = false;
        frameIrqInhibit = false;
        frameIrq = false;
        frameResetPending = false;
        frameResetDelay = 0;
        pendingFrameValue = 0;
        delayedFrameResets = 0;
        samplesDropped = 0;
        samplesProduced = 0;
        statusReads = 0;
        writes = 0;
        noiseSamples = 0;
        triangleSamples = 0;
        pulseSamples = 0;
        frameCounterWrites = 0;
        halfClocks = 0;
        quarterClocks = 0;
        dmcDmaStallCycles = 0;
        eventLogCount = 0;
        eventLogPos = 0;
        java.util.Arrays.fill(eventLog, null);
        samplePhase = 0;
        lp = 0;
        hp440PrevOut = 0;
        hp440PrevIn = 0;
        hp90PrevOut = 0;
        hp90PrevIn = 0;
        ringWrite = 0;
        ringRead = 0;
        java.util.Arrays.fill(ring, (short) 0);
    }

    /**
     * Decodes by the low 16 bits of the address after masking the value to a byte; addresses not
     * listed, such as $4009, $400D or $4014, only bump the writes counter.
     */
    public void write(int addr, int value) {
        value &= 0xFF;
        writes++;
        switch (addr & 0xFFFF) {
            case 0x4000: p1.writeControl(value); break;
            case 0x4001: p1.writeSweep(value); break;
            case 0x4002: p1.writeTimerLow(value); break;
            case 0x4003: p1.writeTimerHigh(value); break;
            case 0x4004: p2.writeControl(value); break;
            case 0x4005: p2.writeSweep(value); break;
            case 0x4006: p2.writeTimerLow(value); break;
            case 0x4007: p2.writeTimerHigh(value); break;
            case 0x4008: tri.writeControl(value); break;
            case 0x400A: tri.writeTimerLow(value); break;
            case 0x400B: tri.writeTimerHigh(value); break;
            case 0x400C: noise.writeControl(value); break;
            case 0x400E: noise.writePeriod(value); break;
            case 0x400F: noise.writeLength(value); break;
            case 0x4010: dmc.writeControl(value); break;
            // $4011 loads the 7-bit DMC output level directly.
            case 0x4011:
                dmc.writeDirect(value);
                if (eventLogEnabled) logEvent("4011=" + hex2(value) + " DAC=" + dmc.outputLevel);
                break;
            case 0x4012: dmc.writeAddress(value); break;
            case 0x4013: dmc.writeLength(value); break;
            // Bits 0-4 enable the channels; disabling one zeroes its length counter (for the DMC,
            // its remaining bytes), and every $4015 write clears the DMC IRQ but leaves the frame
            // IRQ.
            case 0x4015:
                p1.setEnabled((value & 0x01) != 0);
                p2.setEnabled((value & 0x02) != 0);
                tri.setEnabled((value & 0x04) != 0);
                noise.setEnabled((value & 0x08) != 0);
                dmc.setEnabled((value & 0x10) != 0);
                dmc.irq = false;
                if (eventLogEnabled) logEvent("4015=" + hex2(value) + " en=" + (value & 0x1F));
                break;
            // IRQ inhibit acts at once while the mode bit waits; e.g. a write when cpuCycles is
            // 100 (even) gets delay 3 and is applied on the third following cycle.
            case 0x4017:
                frameIrqInhibit = (value & 0x40) != 0;
                if (frameIrqInhibit) frameIrq = false;
                pendingFrameValue = value;
                frameResetDelay = ((cpuCycles & 1L) == 0L) ? 3 : 4;
                frameResetPending = true;
                frameCounterWrites++;
                if (eventLogEnabled) logEvent("4017=" + hex2(value)
                        + " pending=" + frameResetDelay
                        + ((value & 0x80) != 0 ? " 5step" : " 4step"));
                break;
            default: break;
        }
    }

    /**
     * Status bits: 0-3 while each length counter is non-zero, 4 while DMC bytes remain, 6 frame
     * IRQ, 7 DMC IRQ; the returned byte still shows the frame IRQ that this read clears, and the
     * DMC IRQ stays set.
     */
    public int readStatus() {
        statusReads++;
        int st = 0;
        if (p1.length > 0) st |= 0x01;
        if (p2.length > 0) st |= 0x02;
        if (tri.length > 0) st |= 0x04;
        if (noise.length > 0) st |= 0x08;
        if (dmc.bytesRemaining > 0) st |= 0x10;
        if (frameIrq) st |= 0x40;
        if (dmc.irq) st |= 0x80;
        // Hardware quirk: reading $4015 clears the frame IRQ flag.
        frameIrq = false;
        return st;
    }

    /**
     * Sole way to advance time; a zero or negative count does nothing.
     */
    public void clockCpuCycles(int cycles) {
        for (int i = 0; i < cycles; i++) clockOne();
    }

    private void clockOne() {
        cpuCycles++;

        tri.clockTimer();
        dmc.clockTimer();
        // Runs right after the DMC timer so a buffer that clockOutput emptied in this cycle is
        // refilled in the same cycle.
        dmc.maybeFetch();

        // Even cycles only, so pulse and noise timers run at half the CPU rate.
        if ((cpuCycles & 1L) == 0L) {
            p1.clockTimer();
            p2.clockTimer();
            noise.clockTimerApuCycle();
        }

        clockFrameSequencer();
        // The sequencer runs first, so on the cycle a $4017 write is applied, a step that falls on
        // that cycle still fires before the reset.
        clockPendingFrameReset();

        // E.g. NTSC: after 41 cycles samplePhase is 1808100, which passes 1789773, so a sample is
        // emitted and 18327 carries over.
        samplePhase += SAMPLE_RATE;
        if (samplePhase >= cpuHz) {
            samplePhase -= cpuHz;
            emitSample();
        }
    }

    // NES frame counter:
    //   4-step mode: quarter-frame clocks at steps 1-4; half-frame clocks at steps 2 & 4;
    //   step 4 also sets the frame IRQ when not inhibited, then the sequence restarts.
    //   5-step mode: quarter-frame clocks at steps 1, 2, 3 and 5; half-frame clocks at
    //   steps 2 & 5; step 4 is idle; no frame IRQ.
    private void clockFrameSequencer() {
        // Incremented before comparing, so the first cycle after a reset counts as 1 and step 1
        // fires on the fc1-th cycle.
        frameCycle++;
        if (!fiveStep) {
            if (frameCycle == fc1) { quarterFrame(); }
            else if (frameCycle == fc2) { quarterFrame(); halfFrame(); }
            else if (frameCycle == fc3) { quarterFrame(); }
            else if (frameCycle >= fc4) {
                quarterFrame();
                halfFrame();
                // Raised only in 4-step mode; it then stays set until a $4015 read or an
                // inhibiting $4017 write.
                if (!frameIrqInhibit) frameIrq = true;
                frameCycle = 0;
            }
        } else {
            if (frameCycle == fc1) { quarterFrame(); }
            else if (frameCycle == fc2) { quarterFrame(); halfFrame(); }
            else if (frameCycle == fc3) { quarterFrame(); }
            else if (frameCycle == fc4) { }
            else if (frameCycle >= fc5) { quarterFrame(); halfFrame(); frameCycle = 0; }
        }
    }

    // A $4017 write does not take effect immediately; it resets the sequencer 3-4
    // CPU cycles later (depending on whether the write landed on an even/odd
    // CPU cycle). Implemented by counting CPU cycles after the write.
    private void clockPendingFrameReset() {
        // Delay 3 decrements to 2 and 1 with early returns and reaches 0 on the third call, which
        // applies the write.
        if (!frameResetPending) return;
        if (--frameResetDelay > 0) return;
        frameResetPending = false;
        fiveStep = (pendingFrameValue & 0x80) != 0;
        frameCycle = 0;
        delayedFrameResets++;
        // Entering 5-step mode clocks a quarter+half frame when the write is applied.
        if (fiveStep) { quarterFrame(); halfFrame(); }
        if (eventLogEnabled) logEvent("FC-apply=" + hex2(pendingFrameValue)
                + (fiveStep ? " 5step" : " 4step"));
    }

    /**
     * Quarter-frame tick: pulse and noise envelopes plus the triangle linear counter.
     */
    private void quarterFrame() {
        quarterClocks++;
        p1.clockEnvelope();
        p2.clockEnvelope();
        tri.clockLinear();
        noise.clockEnvelope();
    }

    /**
     * Half-frame tick: the four length counters, then the two pulse sweep units.
     */
    private void halfFrame() {
        halfClocks++;
        p1.clockLength();
        p2.clockLength();
        tri.clockLength();
        noise.clockLength();
        p1.clockSweep();
        p2.clockSweep();
    }

    /**
     * The counters below record samples in which each channel is audible; state() turns them into
     * percentages.
     */
    private void emitSample() {
        int s1 = p1.output();
        int s2 = p2.output();
        int t = tri.mixerOutput();
        int n = noise.output();
        int d = dmc.outputLevel;

        if (s1 != 0 || s2 != 0) pulseSamples++;
        if (tri.running()) triangleSamples++;
        if (n != 0)  noiseSamples++;

        double pulse = PULSE_MIX[s1 + s2];
        // E.g. triangle 15, noise 0, DMC 64 gives index 15 << 11 | 0 << 7 | 64 = 30784; the
        // largest index, 32767, fits the table.
        double tnd = TND_MIX[t << 11 | n << 7 | d];
        double raw = pulse + tnd;

        // First-order high-pass at 90 Hz; the next stage applies 440 Hz to its output.
        double hp90 = HP90_ALPHA * (hp90PrevOut + raw - hp90PrevIn);
        hp90PrevIn = raw;
        hp90PrevOut = hp90;

        double hp440 = HP440_ALPHA * (hp440PrevOut + hp90 - hp440PrevIn);
        hp440PrevIn = hp90;
        hp440PrevOut = hp440;

        lp += LP14K_ALPHA * (hp440 - lp);

        // Clamped so a peak outside the short range saturates instead of wrapping when cast.
        int out = (int) Math.round(lp * 30000.0);
        if (out > Short.MAX_VALUE) out = Short.MAX_VALUE;
        else if (out < Short.MIN_VALUE) out = Short.MIN_VALUE;
        pushSample((short) out);
        samplesProduced++;
    }

    /**
     * When advancing would make the indices equal, 32767 samples are waiting; the new sample is
     * dropped, older data is kept, and samplesDropped counts the loss.
     */
    private void pushSample(short v) {
        int nw = (ringWrite + 1) & RING_MASK;
        if (nw == ringRead) {
            samplesDropped++;
            return;
        }
        // The sample is stored before the volatile index is published, so a reader that sees the
        // new ringWrite also sees the stored value under Java volatile ordering.
        ring[ringWrite] = v;
        ringWrite = nw;
    }

    /**
     * Copies up to maxSamples of the oldest samples to out from offset and returns the count; both
     * indices are read once, so samples pushed during the copy wait for the next call. out needs
     * room for offset + maxSamples entries.
     */
    public int readSamples(short[] out, int offset, int maxSamples) {
        int read = ringRead;
        int write = ringWrite;
        int n = 0;
        while (read != write && n < maxSamples) {
            out[offset + n] = ring[read];
            read = (read + 1) & RING_MASK;
            n++;
        }
        ringRead = read;
        return n;
    }

    /**
     * Discards buffered audio by moving the read index to the write index; array contents stay.
     */
    public void clearSamples() {
        ringRead = ringWrite;
    }

    public int bufferedSamples() {
        // E.g. write 5 and read 32760 gives (5 - 32760) & 32767 = 13: eight samples before the
        // wrap plus five after.
        return (ringWrite - ringRead) & RING_MASK;
    }

    /**
     * DMC DMA stalls the CPU while it fetches each sample byte. Returns the
     * accumulated stall cycles and clears the counter.
     */
    public int takeDmcCpuStall() {
        // Clamped before narrowing so a very large total does not turn negative; each DMC fetch
        // adds 4.
        int v = (int) Math.min(Integer.MAX_VALUE, dmcDmaStallCycles);
        dmcDmaStallCycles = 0;
        return v;
    }

    public boolean irqPending() {
        // The frame flag clears on a $4015 read or inhibiting $4017 write; the DMC flag clears on
        // any $4015 write or a $4010 write with IRQ disabled.
        return frameIrq || dmc.irq;
    }

    public String state() {
        // At least 1 so the percentages below never divide by zero before the first sample.
        long total = Math.max(1, samplesProduced);
        return String.format(
            "APU %s: P1=%d P2=%d TRI=%d NOI=%d DMC=%d | active P=%d%% T=%d%% N=%d%% | PCM=%d Hz buf=%d produced=%d drop=%d writes=%d statusReads=%d | FC q=%d h=%d w4017=%d apply=%d pending=%s | %s | %s",
            pal ? "PAL" : "NTSC",
            p1.output(), p2.output(), tri.mixerOutput(), noise.output(), dmc.outputLevel,
            pulseSamples * 100L / total, triangleSamples * 100L / total,
            noiseSamples * 100L / total,
            SAMPLE_RATE, bufferedSamples(), samplesProduced, samplesDropped,
            writes, statusReads, quarterClocks, halfClocks, frameCounterWrites, delayedFrameResets,
            frameResetPending ? Integer.toString(frameResetDelay) : "-",
            tri.debugState(), dmc.debugState());
    }

    public void setEventLogEnabled(boolean on) {
        eventLogEnabled = on;
        // Turning the log off also wipes it, so re-enabling starts empty.
        if (!on) {
            eventLogCount = 0;
            eventLogPos = 0;
            java.util.Arrays.fill(eventLog, null);
        }
    }

    public String recentEvents() {
        if (eventLogCount == 0) return "(none)";
        StringBuilder sb = new StringBuilder();
        // Oldest entry first; e.g. after 30 events eventLogPos is 6 and the count 24, so start is
        // (6 - 24 + 24) % 24 = 6.
        int start = (eventLogPos - eventLogCount + eventLog.length) % eventLog.length;
        for (int i = 0; i < eventLogCount; i++) {
            String e = eventLog[(start + i) % eventLog.length];
            if (e == null) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(e);
        }
        return sb.toString();
    }

    private void logEvent(String msg) {
        if (!eventLogEnabled) return;
        // Snapshot of cycle count, channel levels and triangle and DMC state; when full it
        // overwrites the oldest entry.
        eventLog[eventLogPos] = String.format("C%d:%s P1=%d P2=%d T=%d N=%d D=%d %s %s",
                cpuCycles, msg,
                p1.output(), p2.output(), tri.mixerOutput(), noise.output(), dmc.outputLevel,
                tri.debugState(), dmc.debugState());
        eventLogPos = (eventLogPos + 1) % eventLog.length;
        if (eventLogCount < eventLog.length) eventLogCount++;
    }

    private static String hex2(int v) {
        return String.format("%02X", v & 0xFF);
    }

    /**
     * Pulse channel: an 11-bit timer steps an 8-position duty sequence, gated by enable, length
     * counter and sweep mute; the level is the constant volume or the envelope. first selects the
     * extra subtraction in a negated sweep.
     */
    private static final class Pulse {
        final boolean first;
        boolean enabled;
        int duty;
        int length;
        boolean lengthHalt;
        boolean constantVolume;
        int volume;
        int envelopeDecay;
        int envelopeDivider;
        int envelopePeriod;
        boolean envelopeStart;
        int timer;
        int timerCounter;
        int seq;
        boolean sweepEnabled;
        boolean sweepNegate;
        int sweepShift;
        int sweepPeriod;
        int sweepDivider;
        boolean sweepReload;

        Pulse(boolean first) {
            this.first = first;
            reset();
        }

        void reset() {
            enabled = false;
            duty = 0;
            length = 0;
            lengthHalt = false;
            constantVolume = false;
            volume = 0;
            envelopeDecay = 0;
            envelopeDivider = 0;
            envelopePeriod = 0;
            envelopeStart = false;
            timer = 0;
            timerCounter = 0;
            seq = 0;
            sweepEnabled = false;
            sweepNegate = false;
            sweepShift = 0;
            sweepPeriod = 0;
            sweepDivider = 0;
            sweepReload = false;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
            // Enabling leaves the length at 0 until the next timer-high write loads it.
            if (!enabled) length = 0;
        }

        void writeControl(int v) {
            duty = (v >>> 6) & 3;
            lengthHalt = (v & 0x20) != 0;
            constantVolume = (v & 0x10) != 0;
            volume = v & 0x0F;
            // Volume and envelope period share the same four bits; constantVolume picks which use
            // applies.
            envelopePeriod = v & 0x0F;
        }

        void writeSweep(int v) {
            sweepEnabled = (v & 0x80) != 0;
            sweepPeriod = (v >>> 4) & 7;
            sweepNegate = (v & 0x08) != 0;
            sweepShift = v & 7;
            // The reload flag makes the next half-frame clock reload the divider from sweepPeriod.
            sweepReload = true;
        }

        void writeTimerLow(int v) {
            // Low 8 bits here; writeTimerHigh supplies bits 8-10.
            timer = (timer & 0x0700) | v;
        }

        void writeTimerHigh(int v) {
            timer = (timer & 0x00FF) | ((v & 7) << 8);
            // The length loads only while enabled; the write also restarts the sequence and the
            // envelope.
            if (enabled) length = LENGTH[(v >>> 3) & 0x1F];
            seq = 0;
            envelopeStart = true;
        }

        /**
         * The counter reloads from timer when it reaches 0 and steps seq, so seq advances every
         * timer+1 APU cycles and a full 8-step wave takes 16 * (timer + 1) CPU cycles.
         */
        void clockTimer() {
            if (timerCounter <= 0) {
                timerCounter = timer;
                seq = (seq + 1) & 7;
            } else {
                timerCounter--;
            }
        }

        /**
         * Start reloads decay to 15; otherwise the divider counts down and at 0 reloads and lowers
         * decay, looping to 15 when lengthHalt is set or holding at 0; with period 3, decay falls
         * once every 4 quarter-frames.
         */
        void clockEnvelope() {
            if (envelopeStart) {
                envelopeStart = false;
                envelopeDecay = 15;
                envelopeDivider = envelopePeriod;
            } else if (envelopeDivider == 0) {
                envelopeDivider = envelopePeriod;
                if (envelopeDecay > 0) {
                    envelopeDecay--;
                } else if (lengthHalt) {
                    envelopeDecay = 15;
                }
            } else {
                envelopeDivider--;
            }
        }

        void clockLength() {
            // lengthHalt doubles as the envelope loop flag.
            if (!lengthHalt && length > 0) length--;
        }

        /**
         * E.g. timer 0x100, shift 1: change 0x80; adding gives 0x180, negating gives 0x7F for
         * pulse 1 and 0x80 for pulse 2. Negative results clamp to 0.
         */
        int sweepTarget() {
            int change = timer >>> sweepShift;
            int target;
            if (sweepNegate) target = timer - change - (first ? 1 : 0);
            else target = timer + change;
            if (target < 0) target = 0;
            return target;
        }

        boolean sweepMute() {
            // Checked whatever sweepEnabled is, so output() can mute a channel whose sweep is off.
            return timer < 8 || sweepTarget() > 0x7FF;
        }

        void clockSweep() {
            boolean divZero = sweepDivider == 0;
            // The timer changes only when the divider is at 0, the sweep is on, the shift is
            // non-zero and the channel is not muted.
            if (divZero && sweepEnabled && sweepShift != 0 && !sweepMute()) {
                timer = sweepTarget() & 0x7FF;
            }
            // The divider is tested before reloading, so a divider at 0 reloads on this clock.
            if (divZero || sweepReload) {
                sweepDivider = sweepPeriod;
                sweepReload = false;
            } else {
                sweepDivider--;
            }
        }

        int output() {
            // Returns 0..15.
            if (!enabled || length == 0 || sweepMute()) return 0;
            if (DUTY[duty][seq] == 0) return 0;
            return constantVolume ? volume : envelopeDecay;
        }
    }

    /**
     * Triangle channel: a timer clocked every CPU cycle steps a 32-position ramp while the enable,
     * length and linear counters allow it.
     */
    private static final class Triangle {
        boolean enabled;
        int length;
        boolean control;
        int linear;
        int linearReload;
        boolean reloadFlag;
        int timer;
        int timerCounter;
        int seq;

        void reset() {
            enabled = false;
            length = 0;
            control = false;
            linear = 0;
            linearReload = 0;
            reloadFlag = false;
            timer = 0;
            timerCounter = 0;
            seq = 0;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (!enabled) length = 0;
        }

        void writeControl(int v) {
            // The control bit halts the length counter and keeps the linear reload flag set.
            control = (v & 0x80) != 0;
            linearReload = v & 0x7F;
        }

        void writeTimerLow(int v) {
            timer = (timer & 0x0700) | v;
        }

        void writeTimerHigh(int v) {
            timer = (timer & 0x00FF) | ((v & 7) << 8);
            if (enabled) length = LENGTH[(v >>> 3) & 0x1F];
            // The next quarter-frame reloads the linear counter.
            reloadFlag = true;
        }

        void clockTimer() {
            if (timerCounter <= 0) {
                timerCounter = timer;
                // seq advances every timer+1 CPU cycles, so one 32-step ramp takes 32 * (timer +
                // 1) CPU cycles; when not running, or with timer below 2, seq holds and the output
                // stays at its last level.
                if (running() && timer >= 2) seq = (seq + 1) & 31;
            } else {
                timerCounter--;
            }
        }

        void clockLinear() {
            if (reloadFlag) linear = linearReload;
            else if (linear > 0) linear--;
            // With control set, the flag stays on, so the linear counter reloads every
            // quarter-frame and never counts down.
            if (!control) reloadFlag = false;
        }

        void clockLength() {
            if (!control && length > 0) length--;
        }

        boolean running() {
            return enabled && length > 0 && linear > 0 && timer >= 2;
        }

        int mixerOutput() {
            // Table level even when not running.
            return TRI[seq];
        }

        String debugState() {
            return String.format("TRI[t=%d tc=%d len=%d lin=%d rel=%d ctl=%d seq=%d run=%d]",
                    timer, timerCounter, length, linear, reloadFlag ? 1 : 0,
                    control ? 1 : 0, seq, running() ? 1 : 0);
        }
    }

    /**
     * Noise channel: a timer clocked once per APU cycle shifts a 15-bit LFSR, and the channel
     * outputs its volume or envelope while bit 0 is clear. An inner class because reset and
     * writePeriod read noisePeriodCpu.
     */
    private final class Noise {
        boolean enabled;
        int length;
        boolean lengthHalt;
        boolean constantVolume;
        int volume;
        int envelopeDecay;
        int envelopeDivider;
        int envelopePeriod;
        boolean envelopeStart;
        int timerReload;
        int timerCounter;
        int lfsr;
        boolean mode;

        void reset() {
            enabled = false;
            length = 0;
            lengthHalt = false;
            constantVolume = false;
            volume = 0;
            envelopeDecay = 0;
            envelopeDivider = 0;
            envelopePeriod = 0;
            envelopeStart = false;
            mode = false;
            // Halved and less one because the timer runs on APU cycles and fires one clock after
            // reaching 0; NTSC period 4 gives reload 1, firing every 2 APU cycles, i.e. 4 CPU
            // cycles.
            timerReload = (noisePeriodCpu[0] >> 1) - 1;
            timerCounter = 0;
            // Non-zero start: an all-zero register would stay zero, since the feedback of two zero
            // bits is zero.
            lfsr = 1;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (!enabled) length = 0;
        }

        void writeControl(int v) {
            lengthHalt = (v & 0x20) != 0;
            constantVolume = (v & 0x10) != 0;
            volume = v & 0x0F;
            envelopePeriod = v & 0x0F;
        }

        void writePeriod(int v) {
            mode = (v & 0x80) != 0;
            int idx = v & 0x0F;
            timerReload = Math.max(0, (noisePeriodCpu[idx] >> 1) - 1);
        }

        void writeLength(int v) {
            if (enabled) length = LENGTH[(v >>> 3) & 0x1F];
            envelopeStart = true;
        }

        /**
         * Feedback is bit 0 XOR bit 1, or bit 6 when mode is set, shifted in at bit 14 as the
         * register moves right.
         */
        void clockTimerApuCycle() {
            if (timerCounter <= 0) {
                timerCounter = timerReload;
                int bit0 = lfsr & 1;
                int feedbackBit = mode ? 6 : 1;
                int other = (lfsr >>> feedbackBit) & 1;
                int feedback = bit0 ^ other;
                lfsr = (lfsr >>> 1) | (feedback << 14);
            } else {
                timerCounter--;
            }
        }

        void clockEnvelope() {
            if (envelopeStart) {
                envelopeStart = false;
                envelopeDecay = 15;
                envelopeDivider = envelopePeriod;
            } else if (envelopeDivider == 0) {
                envelopeDivider = envelopePeriod;
                if (envelopeDecay > 0) {
                    envelopeDecay--;
                } else if (lengthHalt) {
                    envelopeDecay = 15;
                }
            } else {
                envelopeDivider--;
            }
        }

        void clockLength() {
            if (!lengthHalt && length > 0) length--;
        }

        int output() {
            if (!enabled || length == 0) return 0;
            if ((lfsr & 1) != 0) return 0;
            return constantVolume ? volume : envelopeDecay;
        }
    }

    /**
     * Delta-modulation channel: bytes fetched through the cartridge fill a one-byte buffer that
     * moves into the shift register every 8 output clocks, and each bit nudges the 7-bit level by
     * 2. An inner class because it reads cartridge and dmcPeriodCpu and adds to dmcDmaStallCycles.
     */
    private final class Dmc {
        boolean irq;
        boolean loop;
        boolean irqEnabled;
        boolean enabled;
        int rateIndex;
        int timerPeriod;
        int timerCounter;
        int sampleLengthReg;
        int sampleAddressReg;
        int outputLevel;
        int currentAddress;
        int bytesRemaining;
        int shiftRegister;
        int bitsRemaining;
        int sampleBuffer;
        boolean sampleBufferEmpty;
        boolean silence;
        long outputClocks;
        long loops;
        long restarts;
        long fetches;

        Dmc() {
            reset();
        }

        void reset() {
            irq = false;
            loop = false;
            irqEnabled = false;
            enabled = false;
            rateIndex = 0;
            timerPeriod = dmcPeriodCpu[0];
            // clockTimer reloads to timerPeriod - 1, giving one output clock every timerPeriod CPU
            // cycles; NTSC rate 0 gives every 428.
            timerCounter = timerPeriod - 1;
            sampleLengthReg = 0;
            sampleAddressReg = 0;
            outputLevel = 0;
            currentAddress = 0xC000;
            bytesRemaining = 0;
            shiftRegister = 0;
            sampleBuffer = 0;
            sampleBufferEmpty = true;
            bitsRemaining = 8;
            silence = true;
            outputClocks = 0;
            loops = 0;
            restarts = 0;
            fetches = 0;
        }

        void writeControl(int v) {
            irqEnabled = (v & 0x80) != 0;
            loop = (v & 0x40) != 0;
            rateIndex = v & 0x0F;
            // The new period takes effect at the next reload; the running countdown continues.
            timerPeriod = dmcPeriodCpu[rateIndex];
            // Clearing IRQ enable also clears a pending DMC IRQ.
            if (!irqEnabled) irq = false;
        }

        void writeDirect(int v) {
            outputLevel = v & 0x7F;
        }

        void writeAddress(int v) {
            sampleAddressReg = v & 0xFF;
        }

        void writeLength(int v) {
            sampleLengthReg = v & 0xFF;
        }

        /**
         * Disabling stops further fetches, but buffered bits still play; enabling restarts only
         * when no bytes remain, so re-enabling mid-sample continues it.
         */
        void setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (!enabled) {
                bytesRemaining = 0;
            } else if (bytesRemaining == 0) {
                restartSample();
            }
        }

        void restartSample() {
            // E.g. address register 0x10 gives 0xC400; length register 0 gives 1 byte and 0xFF
            // gives 4081.
            currentAddress = 0xC000 + (sampleAddressReg << 6);
            bytesRemaining = (sampleLengthReg << 4) + 1;
            restarts++;
        }

        void maybeFetch() {
            // One fetch at a time: it waits until clockOutput has taken the previous byte.
            if (!enabled || !sampleBufferEmpty || bytesRemaining <= 0) return;
            sampleBuffer = cartridge.cpuRead(currentAddress) & 0xFF;
            sampleBufferEmpty = false;
            fetches++;
            dmcDmaStallCycles += 4;
            // Wraps from 0xFFFF to 0x8000, not 0x0000.
            currentAddress = (currentAddress == 0xFFFF) ? 0x8000 : ((currentAddress + 1) & 0xFFFF);
            bytesRemaining--;

            // Loop wins over IRQ: a looping sample restarts and never raises the IRQ.
            if (bytesRemaining == 0) {
                if (loop) {
                    loops++;
                    restartSample();
                } else if (irqEnabled) {
                    irq = true;
                }
            }
        }

        void clockTimer() {
            if (timerCounter <= 0) {
                timerCounter = timerPeriod - 1;
                clockOutput();
            } else {
                timerCounter--;
            }
        }

        void clockOutput() {
            outputClocks++;
            // Limits keep the level within 0..127: +2 only up to 125, -2 only from 2.
            if (!silence) {
                if ((shiftRegister & 1) != 0) {
                    if (outputLevel <= 125) outputLevel += 2;
                } else {
                    if (outputLevel >= 2) outputLevel -= 2;
                }
            }
            shiftRegister >>>= 1;
            bitsRemaining--;
            // Every 8 output clocks a new byte enters from the buffer, or silence holds the level
            // when the buffer is empty.
            if (bitsRemaining <= 0) {
                bitsRemaining = 8;
                if (sampleBufferEmpty) {
                    silence = true;
                } else {
                    silence = false;
                    shiftRegister = sampleBuffer;
                    sampleBufferEmpty = true;
                }
            }
        }

        String debugState() {
            return String.format("DMC[en=%d irq=%d loop=%d rate=%d per=%d out=%d addr=%04X left=%d buf=%s bits=%d sil=%d fetch=%d rst=%d lp=%d]",
                    enabled ? 1 : 0, irq ? 1 : 0, loop ? 1 : 0,
                    rateIndex, timerPeriod, outputLevel, currentAddress, bytesRemaining,
                    sampleBufferEmpty ? "-" : hex2(sampleBuffer), bitsRemaining,
                    silence ? 1 : 0, fetches, restarts, loops);
        }
    }

    static {
        // E.g. PULSE_MIX[30] = 95.88 / (8128 / 30 + 100), about 0.259; the largest TND entry is
        // about 0.742, so the raw mix stays near 0..1 before scaling by 30000.
        PULSE_MIX[0] = 0.0;
        for (int i = 1; i < PULSE_MIX.length; i++) {
            PULSE_MIX[i] = 95.88 / ((8128.0 / i) + 100.0);
        }
        for (int t = 0; t <= 15; t++) {
            for (int n = 0; n <= 15; n++) {
                for (int d = 0; d <= 127; d++) {
                    double sum = (t / 8227.0) + (n / 12241.0) + (d / 22638.0);
                    // A zero sum is skipped because 1 / sum would be infinite.
                    TND_MIX[t << 11 | n << 7 | d] = sum == 0.0 ? 0.0 : (159.79 / ((1.0 / sum) + 100.0));
                }
            }
        }
    }
}
