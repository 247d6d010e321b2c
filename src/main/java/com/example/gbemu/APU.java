/*
 * Emulates a four-channel sound unit driven by CPU cycle counts. Register traffic goes through
 * read and write against an io array shared with the caller. step advances the channel timers, an
 * eight-step frame sequencer and a fixed-ratio resampler, and each resulting frame is mixed,
 * high-pass filtered and pushed into a stereo ring buffer that callers empty with drainPcm. Two
 * pulse channels (only the first with sweep), a wave channel reading 4-bit samples from io offsets
 * 0x30–0x3F and a shift-register noise channel are inner classes that read and write that same
 * array. resetPostBoot, which the constructor runs at once, builds all channel state from whatever
 * io holds at that moment; writeState and readState save everything except buffered PCM in one
 * fixed field order.
 */
package com.example.gbemu;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class APU {
    /**
     * Output rate in stereo frames per second; step converts cycles to frames by the ratio
     * SAMPLE_RATE / CPU_HZ.
     */
    public static final int SAMPLE_RATE = 44100;
    private static final int CPU_HZ = 4194304;
    /**
     * Cycles between frame sequencer steps; eight steps span 65536 cycles, so at CPU_HZ the
     * sequencer runs 512 steps per second.
     */
    private static final int FRAME_SEQUENCER_PERIOD = 8192;

    /**
     * Rows are chosen by a pulse channel's duty (0–3) and columns by its dutyPosition (0–7); a
     * nonzero entry selects the positive output level.
     */
    private static final int[][] DUTY = {
            {0,0,0,0,0,0,0,1}, {1,0,0,0,0,0,0,1}, {1,0,0,0,0,1,1,1}, {0,1,1,1,1,1,1,0}
    };

    /**
     * Held by reference, so writes here and sweep write-backs change the caller's array directly.
     * Every index is reg & 0x7F, so arbitrary register numbers need an array of at least 128
     * entries.
     */
    private final int[] io;
    private final PulseChannel ch1 = new PulseChannel(true);
    private final PulseChannel ch2 = new PulseChannel(false);
    private final WaveChannel ch3 = new WaveChannel();
    private final NoiseChannel ch4 = new NoiseChannel();

    private boolean masterEnabled;
    private int frameSeqCycles;
    private int frameSeqStep;
    /**
     * Resampling remainder: each step adds cycles × SAMPLE_RATE and each emitted frame removes
     * CPU_HZ, so between calls it stays in [0, CPU_HZ).
     */
    private long sampleAccumulator;

    /**
     * Ring buffer of interleaved left/right shorts. pcmHead is the next write slot, pcmTail the
     * oldest unread one, and pcmCount only changes by even amounts, so capacity is 32768 stereo
     * frames.
     */
    private final short[] pcm = new short[65536];
    private int pcmHead;
    private int pcmTail;
    private int pcmCount;
    private long droppedStereoFrames;
    private long generatedStereoFrames;
    /**
     * Each flag zeroes its channel in emitSample from resetPostBoot until that channel is
     * triggered through bit 7 of its fourth register; setMaster does not touch them.
     */
    private boolean bootMuteCh1;
    private boolean bootMuteCh2;
    private boolean bootMuteCh3;
    private boolean bootMuteCh4;

    /**
     * Previous input and output of each side's high-pass filter, zeroed on reset and carried
     * through save states.
     */
    private double hpPrevOutR;
    private double hpPrevInR;
    private double hpPrevOutL;
    private double hpPrevInL;

    /**
     * Stores the array itself rather than a copy, then derives all channel state from its current
     * contents.
     */
    APU(int[] io) {
        this.io = io;
        resetPostBoot();
    }

    /**
     * Rebuilds state as though sound were already running with the registers in io. Counters and
     * PCM are cleared, each channel is reset and then loaded from its registers, and the low
     * nibble of NR52 says which channels start enabled; a channel whose DAC is off stays disabled
     * regardless.
     */
    public void resetPostBoot() {
        masterEnabled = true;
        frameSeqCycles = 0;
        frameSeqStep = 0;
        sampleAccumulator = 0;
        clearPcm();
        droppedStereoFrames = 0;
        generatedStereoFrames = 0;
        hpPrevOutR = hpPrevInR = hpPrevOutL = hpPrevInL = 0;
        // With all four muted, the register contents loaded below produce no output until each
        // channel is triggered.
        bootMuteCh1 = bootMuteCh2 = bootMuteCh3 = bootMuteCh4 = true;

        // Reset must come first: updateFrequency reloads a timer only when it is at or below zero,
        // and reset zeroes the timers so the loads below give each a full period.
        ch1.reset();
        ch2.reset();
        ch3.reset();
        ch4.reset();
        ch1.loadFromRegisters(NR10, NR11, NR12, NR13, NR14);
        // The second pulse channel has no sweep, so its first argument is never read.
        ch2.loadFromRegisters(0x15, NR21, NR22, NR23, NR24);
        ch3.loadFromRegisters();
        ch4.loadFromRegisters();

        int status = io[NR52] & 0x0F;
        ch1.enabled = (status & 1) != 0 && ch1.dacEnabled;
        ch2.enabled = (status & 2) != 0 && ch2.dacEnabled;
        ch3.enabled = (status & 4) != 0 && ch3.dacEnabled;
        ch4.enabled = (status & 8) != 0 && ch4.dacEnabled;
        // Envelopes start at their initial volume as they would after a trigger; the wave channel
        // has no envelope.
        ch1.envelopeVolume = ch1.envelopeInitial;
        ch2.envelopeVolume = ch2.envelopeInitial;
        ch4.envelopeVolume = ch4.envelopeInitial;
    }

    // Register offsets within the I/O array (address & 0x7F).
    private static final int NR10 = 0x10, NR11 = 0x11, NR12 = 0x12, NR13 = 0x13, NR14 = 0x14;
    private static final int NR21 = 0x16, NR22 = 0x17, NR23 = 0x18, NR24 = 0x19;
    private static final int NR30 = 0x1A, NR31 = 0x1B, NR32 = 0x1C, NR33 = 0x1D, NR34 = 0x1E;
    private static final int NR41 = 0x20, NR42 = 0x21, NR43 = 0x22, NR44 = 0x23;
    private static final int NR50 = 0x24, NR51 = 0x25, NR52 = 0x26;
    private static final int WAVE_BASE = 0x30;

    /**
     * Reads OR the stored value with bits that always read as 1. Write-only registers and unused
     * offsets return 0xFF; for example NR14 holding 0x00 reads as 0xBF, and holding 0x47 reads as
     * 0xFF.
     */
    public int read(int reg) {
        int a = reg & 0x7F;
        switch (a) {
            case NR10: return (0x80 | io[a]) & 0xFF;
            case NR11: return (0x3F | io[a]) & 0xFF;
            case NR12: return io[a] & 0xFF;
            case NR13: return 0xFF;
            case NR14: return (0xBF | io[a]) & 0xFF;
            case 0x15: return 0xFF;
            case NR21: return (0x3F | io[a]) & 0xFF;
            case NR22: return io[a] & 0xFF;
            case NR23: return 0xFF;
            case NR24: return (0xBF | io[a]) & 0xFF;
            case NR30: return (0x7F | io[a]) & 0xFF;
            case NR31: return 0xFF;
            case NR32: return (0x9F | io[a]) & 0xFF;
            case NR33: return 0xFF;
            case NR34: return (0xBF | io[a]) & 0xFF;
            case 0x1F: return 0xFF;
            case 0x20: return 0xFF;
            case NR42: return io[a] & 0xFF;
            case NR43: return io[a] & 0xFF;
            case NR44: return (0xBF | io[a]) & 0xFF;
            case NR50: return io[a] & 0xFF;
            case NR51: return io[a] & 0xFF;
            // Status is rebuilt from live state rather than stored: bit 7 is the master switch,
            // bits 0–3 the channel enable flags, and bits 4–6 always read as 1.
            case NR52: {
                int status = masterEnabled ? 0x80 : 0;
                if (ch1.enabled) status |= 1;
                if (ch2.enabled) status |= 2;
                if (ch3.enabled) status |= 4;
                if (ch4.enabled) status |= 8;
                return (status | 0x70) & 0xFF;
            }
            case 0x27: case 0x28: case 0x29: case 0x2A:
            case 0x2B: case 0x2C: case 0x2D: case 0x2E:
            case 0x2F:
                return 0xFF;
            default:
                // Wave RAM and any other offset return the stored byte unchanged.
                if (a >= 0x30 && a <= 0x3F) return io[a] & 0xFF;
                return io[a] & 0xFF;
        }
    }

    /**
     * Wave RAM writes are stored at any time and NR52 is always handled; every other write is
     * dropped while the master switch is off. Each register stores a masked copy in io and updates
     * the decoded channel fields, so later reads and channel behaviour agree.
     */
    public void write(int reg, int value) {
        int a = reg & 0x7F;
        int v = value & 0xFF;
        if (a >= 0x30 && a <= 0x3F) {
            io[a] = v;
            return;
        }
        if (a == NR52) {
            setMaster((v & 0x80) != 0);
            return;
        }
        if (!masterEnabled) return;

        switch (a) {
            case NR10: io[a] = v & 0x7F; ch1.sweepPeriod = (v >> 4) & 7; ch1.sweepNegate = (v & 8) != 0; ch1.sweepShift = v & 7; break;
            // Length loads as 64 minus the low six bits: 0 gives 64 steps and 63 gives one.
            case NR11: io[a] = v; ch1.duty = (v >> 6) & 3; ch1.lengthCounter = 64 - (v & 63); break;
            // Clearing the upper five bits of the envelope register turns the DAC off, which also
            // stops the channel immediately.
            case NR12: io[a] = v; ch1.loadEnvelope(v); if (!ch1.dacEnabled) ch1.enabled=false; break;
            case NR13: io[a] = v; ch1.updateFrequency(); break;
            // Bit 6 enables length counting and bit 7 triggers. The frequency is updated before
            // the trigger so the reloaded timer uses the new high bits.
            case NR14: io[a] = v & 0xC7; ch1.lengthEnabled = (v & 0x40) != 0; ch1.updateFrequency(); if ((v & 0x80)!=0) { bootMuteCh1=false; ch1.trigger(); } break;
            case NR21: io[a] = v; ch2.duty = (v >> 6) & 3; ch2.lengthCounter = 64 - (v & 63); break;
            case NR22: io[a] = v; ch2.loadEnvelope(v); if (!ch2.dacEnabled) ch2.enabled=false; break;
            case NR23: io[a] = v; ch2.updateFrequency(); break;
            case NR24: io[a] = v & 0xC7; ch2.lengthEnabled=(v&0x40)!=0; ch2.updateFrequency(); if ((v&0x80)!=0) { bootMuteCh2=false; ch2.trigger(); } break;
            case NR30: io[a] = v & 0x80; ch3.dacEnabled = (v & 0x80) != 0; if (!ch3.dacEnabled) ch3.enabled=false; break;
            // The wave channel's length uses all eight bits: 0 gives 256 steps.
            case NR31: io[a] = v; ch3.lengthCounter = 256 - v; break;
            // Only bits 5–6 are kept; the two-bit code selects mute, full, half or quarter level
            // in WaveChannel.sample.
            case NR32: io[a] = v & 0x60; ch3.volumeCode = (v >> 5) & 3; break;
            case NR33: io[a] = v; ch3.updateFrequency(); break;
            case NR34: io[a] = v & 0xC7; ch3.lengthEnabled=(v&0x40)!=0; ch3.updateFrequency(); if ((v&0x80)!=0) { bootMuteCh3=false; ch3.trigger(); } break;
            case NR41: io[a] = v & 0x3F; ch4.lengthCounter = 64 - (v & 63); break;
            case NR42: io[a] = v; ch4.loadEnvelope(v); if(!ch4.dacEnabled) ch4.enabled=false; break;
            // Reloading the timer here applies a new noise rate at once instead of after the
            // current period.
            case NR43: io[a] = v; ch4.clockShift = (v >> 4) & 15; ch4.widthMode7=(v&8)!=0; ch4.divisorCode=v&7; ch4.reloadTimer(); break;
            case NR44: io[a] = v & 0xC0; ch4.lengthEnabled=(v&0x40)!=0; if((v&0x80)!=0) { bootMuteCh4=false; ch4.trigger(); } break;
            case NR50: io[a] = v; break;
            case NR51: io[a] = v; break;
            default: break;
        }
    }

    /**
     * Acts only on a change of state. Switching off silences and resets every channel, restarts
     * the sequencer and discards buffered PCM; switching on only restarts the frame sequencer at
     * step 0.
     */
    private void setMaster(boolean on) {
        if (on == masterEnabled) return;
        masterEnabled = on;
        if (!on) {
            ch1.enabled = ch2.enabled = ch3.enabled = ch4.enabled = false;
            // Clears NR10 through NR51 inclusive, with the channel state they hold. Wave RAM is
            // left intact.
            for (int i = NR10; i <= NR51; i++) io[i] = 0;
            ch1.reset(); ch2.reset(); ch3.reset(); ch4.reset();
            frameSeqCycles = 0;
            frameSeqStep = 0;
            clearPcm();
        } else {
            frameSeqCycles = 0;
            frameSeqStep = 0;
        }
    }

    /**
     * Cycles drive the channel timers, then the frame sequencer, then sample output. Frames are
     * emitted even with the master switch off (as filtered silence), so the frame count tracks
     * emulated time either way. For example, step(95) adds 4,189,500 and emits nothing; a further
     * step(96) brings the total to 8,423,100, emits two frames and leaves 34,492.
     */
    public void step(int cycles) {
        if (cycles <= 0) return;
        if (masterEnabled) {
            ch1.tickTimer(cycles);
            ch2.tickTimer(cycles);
            ch3.tickTimer(cycles);
            ch4.tickTimer(cycles);

            frameSeqCycles += cycles;
            // A loop rather than one check, so a large cycle count still clocks every sequencer
            // step it spans.
            while (frameSeqCycles >= FRAME_SEQUENCER_PERIOD) {
                frameSeqCycles -= FRAME_SEQUENCER_PERIOD;
                clockFrameSequencer();
            }
        }

        sampleAccumulator += (long) cycles * SAMPLE_RATE;
        while (sampleAccumulator >= CPU_HZ) {
            sampleAccumulator -= CPU_HZ;
            emitSample();
        }
    }

    /**
     * Even steps (0, 2, 4, 6) clock all length counters, steps 2 and 6 also clock the sweep, and
     * step 7 clocks the three envelopes; the step then wraps within 0–7.
     */
    private void clockFrameSequencer() {
        if ((frameSeqStep & 1) == 0) {
            ch1.clockLength();
            ch2.clockLength();
            ch3.clockLength();
            ch4.clockLength();
        }
        if (frameSeqStep == 2 || frameSeqStep == 6) ch1.clockSweep();
        if (frameSeqStep == 7) {
            ch1.clockEnvelope();
            ch2.clockEnvelope();
            ch4.clockEnvelope();
        }
        frameSeqStep = (frameSeqStep + 1) & 7;
    }

    /**
     * Mixes one stereo frame. NR51's low nibble routes channels 1–4 to the right side and its high
     * nibble to the left; NR50 scales each side by (three-bit volume + 1) / 8, so volume 0 still
     * passes one eighth.
     */
    private void emitSample() {
        double c1 = bootMuteCh1 ? 0 : ch1.sample();
        double c2 = bootMuteCh2 ? 0 : ch2.sample();
        double c3 = bootMuteCh3 ? 0 : ch3.sample();
        double c4 = bootMuteCh4 ? 0 : ch4.sample();

        int nr51 = io[NR51] & 0xFF;
        int nr50 = io[NR50] & 0xFF;
        double left = 0, right = 0;
        if (masterEnabled) {
            if ((nr51 & 0x01) != 0) right += c1;
            if ((nr51 & 0x02) != 0) right += c2;
            if ((nr51 & 0x04) != 0) right += c3;
            if ((nr51 & 0x08) != 0) right += c4;
            if ((nr51 & 0x10) != 0) left += c1;
            if ((nr51 & 0x20) != 0) left += c2;
            if ((nr51 & 0x40) != 0) left += c3;
            if ((nr51 & 0x80) != 0) left += c4;
            right *= ((nr50 & 0x07) + 1) / 8.0;
            left *= (((nr50 >> 4) & 0x07) + 1) / 8.0;
        }

        // All four channels at full level routed to one side at volume 7 sum to 4.0; the 0.23
        // scale makes that 0.92, and a first filtered frame from rest becomes 25760 after the
        // 28000 gain. The clamps below keep any larger value within the short range.
        left = highPassFilter(left * 0.23, 0);
        right = highPassFilter(right * 0.23, 1);
        int l = (int) Math.round(left * 28000.0);
        int rv = (int) Math.round(right * 28000.0);
        if (l > Short.MAX_VALUE) l = Short.MAX_VALUE;
        if (l < Short.MIN_VALUE) l = Short.MIN_VALUE;
        if (rv > Short.MAX_VALUE) rv = Short.MAX_VALUE;
        if (rv < Short.MIN_VALUE) rv = Short.MIN_VALUE;
        pushStereo((short) l, (short) rv);
    }

    /**
     * Each output is the change in input plus 0.996 of the previous output, so a constant input
     * decays toward zero: a steady 0.5 from rest gives 0.5, then 0.498, then about 0.496.
     */
    private double highPassFilter(double in, int idx) {
        // DC-blocking high-pass filter; idx 0 is the left channel, 1 the right.
        final double charge = 0.996;
        if (idx == 0) {
            double out = in - hpPrevInL + hpPrevOutL * charge;
            hpPrevInL = in;
            hpPrevOutL = out;
            return out;
        }
        double out = in - hpPrevInR + hpPrevOutR * charge;
        hpPrevInR = in;
        hpPrevOutR = out;
        return out;
    }

    private void pushStereo(short l, short r) {
        // When the ring buffer is full, drop the oldest stereo frame.
        if (pcmCount > pcm.length - 2) {
            pcmTail = (pcmTail + 2) % pcm.length;
            pcmCount -= 2;
            droppedStereoFrames++;
        }
        // Left is written first, then right, so data read from the tail always comes in L,R pairs.
        pcm[pcmHead] = l;
        pcmHead = (pcmHead + 1) % pcm.length;
        pcm[pcmHead] = r;
        pcmHead = (pcmHead + 1) % pcm.length;
        pcmCount += 2;
        generatedStereoFrames++;
    }

    /**
     * Returns a new array with up to maxShorts buffered values, rounded down to an even count so
     * no frame is split; maxShorts 5 with 10 buffered returns 4. A request of zero or less, or an
     * empty buffer, gives an empty array.
     */
    public short[] drainPcm(int maxShorts) {
        int n = Math.min(Math.max(0, maxShorts), pcmCount) & ~1;
        if (n <= 0) return new short[0];
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            out[i] = pcm[pcmTail];
            pcmTail = (pcmTail + 1) % pcm.length;
        }
        pcmCount -= n;
        return out;
    }

    /**
     * Like the other drainPcm, but fills the caller's array from index 0, is also limited by its
     * length, and returns how many shorts were written; a null or empty array gives 0.
     */
    public int drainPcm(short[] out, int maxShorts) {
        if (out == null || out.length == 0) return 0;
        int n = Math.min(Math.min(Math.max(0, maxShorts), out.length), pcmCount) & ~1;
        for (int i = 0; i < n; i++) {
            out[i] = pcm[pcmTail];
            pcmTail = (pcmTail + 1) % pcm.length;
        }
        pcmCount -= n;
        return n;
    }

    /**
     * Only resets the indices; old samples stay in the array but can no longer be read.
     */
    public void clearPcm() {
        pcmHead = pcmTail = pcmCount = 0;
    }

    public int bufferedStereoFrames() {
        return pcmCount / 2;
    }

    public long getDroppedStereoFrames() {
        return droppedStereoFrames;
    }

    /**
     * Field order must match readState exactly, with the channel blocks last in the order ch1,
     * ch2, ch3, ch4; the io array and buffered PCM are not written.
     */
    void writeState(DataOutput out) throws IOException {
        out.writeBoolean(masterEnabled);
        out.writeBoolean(bootMuteCh1);
        out.writeBoolean(bootMuteCh2);
        out.writeBoolean(bootMuteCh3);
        out.writeBoolean(bootMuteCh4);
        out.writeInt(frameSeqCycles);
        out.writeInt(frameSeqStep);
        out.writeLong(sampleAccumulator);
        out.writeLong(droppedStereoFrames);
        out.writeLong(generatedStereoFrames);
        out.writeDouble(hpPrevInL);
        out.writeDouble(hpPrevOutL);
        out.writeDouble(hpPrevInR);
        out.writeDouble(hpPrevOutR);
        writePulse(out, ch1);
        writePulse(out, ch2);
        writeWave(out, ch3);
        writeNoise(out, ch4);
    }

    /**
     * Reads fields back in writeState's order; the sequencer step is masked into 0–7, the range
     * clockFrameSequencer expects.
     */
    void readState(DataInput in) throws IOException {
        masterEnabled = in.readBoolean();
        bootMuteCh1 = in.readBoolean();
        bootMuteCh2 = in.readBoolean();
        bootMuteCh3 = in.readBoolean();
        bootMuteCh4 = in.readBoolean();
        frameSeqCycles = in.readInt();
        frameSeqStep = in.readInt();
        frameSeqStep &= 7;
        sampleAccumulator = in.readLong();
        droppedStereoFrames = in.readLong();
        generatedStereoFrames = in.readLong();
        hpPrevInL = in.readDouble();
        hpPrevOutL = in.readDouble();
        hpPrevInR = in.readDouble();
        hpPrevOutR = in.readDouble();
        readPulse(in, ch1);
        readPulse(in, ch2);
        readWave(in, ch3);
        readNoise(in, ch4);
        // Buffered PCM is not part of the saved state; discard it.
        clearPcm();
    }

    /**
     * Common prefix of every channel block: the three flags, then the length counter and timer.
     */
    private void writeBase(DataOutput out, BaseChannel c) throws IOException {
        out.writeBoolean(c.enabled);
        out.writeBoolean(c.dacEnabled);
        out.writeBoolean(c.lengthEnabled);
        out.writeInt(c.lengthCounter);
        out.writeInt(c.timer);
    }

    private void readBase(DataInput in, BaseChannel c) throws IOException {
        c.enabled = in.readBoolean();
        c.dacEnabled = in.readBoolean();
        c.lengthEnabled = in.readBoolean();
        c.lengthCounter = in.readInt();
        c.timer = in.readInt();
    }

    /**
     * Both pulse channels write the same layout, sweep fields included, so the block size does not
     * depend on hasSweep.
     */
    private void writePulse(DataOutput out, PulseChannel c) throws IOException {
        writeBase(out, c);
        out.writeInt(c.duty); out.writeInt(c.dutyPosition); out.writeInt(c.frequency);
        out.writeInt(c.envelopeInitial); out.writeInt(c.envelopeVolume); out.writeInt(c.envelopePeriod);
        out.writeBoolean(c.envelopeIncrease); out.writeInt(c.envelopeTimer);
        out.writeInt(c.sweepPeriod); out.writeBoolean(c.sweepNegate); out.writeInt(c.sweepShift);
        out.writeInt(c.sweepTimer); out.writeInt(c.sweepShadow); out.writeBoolean(c.sweepEnabled);
    }

    private void readPulse(DataInput in, PulseChannel c) throws IOException {
        readBase(in, c);
        c.duty = in.readInt(); c.dutyPosition = in.readInt(); c.frequency = in.readInt();
        c.envelopeInitial = in.readInt(); c.envelopeVolume = in.readInt(); c.envelopePeriod = in.readInt();
        c.envelopeIncrease = in.readBoolean(); c.envelopeTimer = in.readInt();
        c.sweepPeriod = in.readInt(); c.sweepNegate = in.readBoolean(); c.sweepShift = in.readInt();
        c.sweepTimer = in.readInt(); c.sweepShadow = in.readInt(); c.sweepEnabled = in.readBoolean();
    }

    /**
     * The wave block adds frequency, sample position and volume code after the common prefix.
     */
    private void writeWave(DataOutput out, WaveChannel c) throws IOException {
        writeBase(out, c); out.writeInt(c.frequency); out.writeInt(c.position); out.writeInt(c.volumeCode);
    }

    private void readWave(DataInput in, WaveChannel c) throws IOException {
        readBase(in, c); c.frequency = in.readInt(); c.position = in.readInt(); c.volumeCode = in.readInt();
    }

    /**
     * The noise block adds the envelope, clock settings and shift register after the common
     * prefix.
     */
    private void writeNoise(DataOutput out, NoiseChannel c) throws IOException {
        writeBase(out, c); out.writeInt(c.envelopeInitial); out.writeInt(c.envelopeVolume); out.writeInt(c.envelopePeriod);
        out.writeBoolean(c.envelopeIncrease); out.writeInt(c.envelopeTimer); out.writeInt(c.clockShift);
        out.writeBoolean(c.widthMode7); out.writeInt(c.divisorCode); out.writeInt(c.lfsr);
    }

    private void readNoise(DataInput in, NoiseChannel c) throws IOException {
        readBase(in, c); c.envelopeInitial = in.readInt(); c.envelopeVolume = in.readInt(); c.envelopePeriod = in.readInt();
        c.envelopeIncrease = in.readBoolean(); c.envelopeTimer = in.readInt(); c.clockShift = in.readInt();
        c.widthMode7 = in.readBoolean(); c.divisorCode = in.readInt(); c.lfsr = in.readInt();
    }

    /**
     * One-line summary: master on or off, each channel's digit when enabled or '-', NR50 and NR51
     * in hex, buffered stereo frames and the dropped-frame count.
     */
    public String debugState() {
        return String.format("APU=%s CH=%s%s%s%s NR50=%02X NR51=%02X PCM=%d drop=%d",
                masterEnabled ? "on" : "off", ch1.enabled?"1":"-", ch2.enabled?"2":"-", ch3.enabled?"3":"-", ch4.enabled?"4":"-",
                io[NR50]&0xFF, io[NR51]&0xFF, bufferedStereoFrames(), droppedStereoFrames);
    }

    /**
     * State every channel shares. step calls tickTimer with elapsed cycles, and emitSample calls
     * sample, which returns a value in [-1, 1] for every subclass.
     */
    private abstract class BaseChannel {
        boolean enabled, dacEnabled, lengthEnabled;
        int lengthCounter, timer;
        /**
         * Counts down only when length is enabled and the counter is positive; reaching zero
         * disables the channel, and the counter stays at zero until a trigger refills it.
         */
        void clockLength() {
            if (lengthEnabled && lengthCounter > 0 && --lengthCounter == 0) enabled = false;
        }
        abstract void tickTimer(int cycles);
        abstract double sample();
    }

    /**
     * Square-wave channel whose sign follows DUTY and whose level follows the envelope; hasSweep
     * selects both the sweep unit and which frequency registers updateFrequency reads.
     */
    private final class PulseChannel extends BaseChannel {
        int duty, dutyPosition, frequency;
        int envelopeInitial, envelopeVolume, envelopePeriod, envelopeTimer;
        boolean envelopeIncrease;
        int sweepPeriod, sweepTimer, sweepShift, sweepShadow;
        boolean sweepNegate, sweepEnabled;
        final boolean hasSweep;

        PulseChannel(boolean hasSweep) { this.hasSweep = hasSweep; }

        void reset() {
            enabled = dacEnabled = lengthEnabled = false;
            lengthCounter = timer = duty = dutyPosition = frequency = 0;
            envelopeTimer = envelopePeriod = envelopeVolume = envelopeInitial = 0;
            envelopeIncrease = false;
            sweepShadow = sweepTimer = sweepShift = sweepPeriod = 0;
            sweepNegate = sweepEnabled = false;
        }

        /**
         * Decodes the channel's registers into fields without triggering, reading the sweep
         * register only when hasSweep is set.
         */
        void loadFromRegisters(int sweepReg, int lenReg, int envReg, int freqLo, int freqHi) {
            if (hasSweep) {
                int v = io[sweepReg] & 0xFF;
                sweepPeriod = (v >> 4) & 7;
                sweepNegate = (v & 8) != 0;
                sweepShift = v & 7;
            }
            int v = io[lenReg] & 0xFF;
            duty = (v >> 6) & 3;
            lengthCounter = 64 - (v & 63);
            loadEnvelope(io[envReg] & 0xFF);
            lengthEnabled = (io[freqHi] & 0x40) != 0;
            updateFrequency();
        }

        /**
         * The upper nibble is the initial volume, bit 3 the direction and bits 0–2 the period. The
         * DAC is on if any of bits 3–7 are set, so 0x08 (volume 0, increasing) keeps it on while
         * 0x00 turns it off.
         */
        void loadEnvelope(int v) {
            envelopeInitial = (v >> 4) & 15;
            envelopeIncrease = (v & 8) != 0;
            envelopePeriod = v & 7;
            dacEnabled = (v & 0xF8) != 0;
        }

        /**
         * Joins 8 low bits and 3 high bits into an 11-bit value. The timer is reloaded only once
         * it has run out, so a running period finishes before the new frequency applies.
         */
        void updateFrequency() {
            int lo, hi;
            if (hasSweep) { lo = io[NR13]; hi = io[NR14]; }
            else { lo = io[NR23]; hi = io[NR24]; }
            frequency = ((hi & 7) << 8) | (lo & 0xFF);
            if (frequency > 2047) frequency = 2047;
            if (timer <= 0) reloadTimer();
        }

        /**
         * Cycles per duty step are (2048 − frequency) × 4, at least 4; frequency 1750 gives 1192,
         * and eight steps make one 9536-cycle waveform.
         */
        void reloadTimer() { timer = Math.max(4, (2048 - frequency) * 4); }

        /**
         * Enables the channel only if its DAC is on, refills an exhausted length counter to 64,
         * restarts duty and envelope, and treats an envelope period of 0 as 8.
         */
        void trigger() {
            enabled = dacEnabled;
            if (lengthCounter == 0) lengthCounter = 64;
            reloadTimer();
            dutyPosition = 0;
            envelopeVolume = envelopeInitial;
            envelopeTimer = envelopePeriod == 0 ? 8 : envelopePeriod;
            // The sweep shadow starts from the current frequency. A nonzero shift checks for
            // overflow at once without writing back, so a trigger can leave the channel disabled.
            if (hasSweep) {
                sweepShadow = frequency;
                sweepTimer = sweepPeriod != 0 ? sweepPeriod : 8;
                sweepEnabled = sweepPeriod != 0 || sweepShift != 0;
                if (sweepShift != 0) calculateSweep(false);
            }
        }

        /**
         * Advances one duty step per elapsed period, at most 32 per call; any deficit left after
         * that stays in timer for the next call. With frequency 2047 (period 4), a timer of 4 and
         * 200 cycles, 32 steps run and timer ends at −68.
         */
        void tickTimer(int cycles) {
            if (!enabled) return;
            timer -= cycles;
            int guard = 32;
            while (timer <= 0 && guard-- > 0) {
                timer += Math.max(4, (2048 - frequency) * 4);
                dutyPosition = (dutyPosition + 1) & 7;
            }
        }

        /**
         * A period of 0 freezes the volume. Otherwise the volume moves one step each time the
         * timer runs out and stops at 0 or 15 instead of wrapping.
         */
        void clockEnvelope() {
            if (!enabled || envelopePeriod == 0) return;
            if (--envelopeTimer <= 0) {
                envelopeTimer = envelopePeriod == 0 ? 8 : envelopePeriod;
                int nv = envelopeVolume + (envelopeIncrease ? 1 : -1);
                if (nv >= 0 && nv <= 15) envelopeVolume = nv;
            }
        }

        /**
         * Each time the timer runs out with a nonzero period, a new frequency is calculated and
         * written back; a second calculation without write-back then disables the channel if the
         * following step would pass 2047. With period 0 the timer just reloads with 8.
         */
        void clockSweep() {
            if (!hasSweep || !sweepEnabled) return;
            if (--sweepTimer <= 0) {
                sweepTimer = sweepPeriod == 0 ? 8 : sweepPeriod;
                if (sweepPeriod != 0) {
                    int nf = calculateSweep(true);
                    if (nf >= 0 && sweepShift != 0) calculateSweep(false);
                }
            }
        }

        /**
         * Shifts the shadow right by sweepShift and adds or subtracts the result: shadow 1024 with
         * shift 1 gives 1536, or 512 when negating. Shadow 1500 with shift 1 gives 2250, which
         * disables the channel and returns −1. With writeBack and a nonzero shift, the result goes
         * into the fields and NR13/NR14, keeping NR14's upper five bits.
         */
        int calculateSweep(boolean writeBack) {
            int delta = sweepShadow >> sweepShift;
            int nf = sweepNegate ? sweepShadow - delta : sweepShadow + delta;
            if (nf > 2047 || nf < 0) { enabled = false; return -1; }
            if (writeBack && sweepShift != 0) {
                sweepShadow = frequency = nf;
                io[NR13] = nf & 0xFF;
                io[NR14] = (io[NR14] & 0xF8) | ((nf >> 8) & 7);
            }
            return nf;
        }

        /**
         * Zero when the unit, the channel or its DAC is off, or the volume is 0; otherwise
         * ±volume/15, so volume 6 gives ±0.4 depending on the DUTY entry.
         */
        double sample() {
            if (!masterEnabled || !enabled || !dacEnabled || envelopeVolume == 0) return 0;
            double amp = envelopeVolume / 15.0;
            return DUTY[duty][dutyPosition] != 0 ? amp : -amp;
        }
    }

    /**
     * Plays 32 four-bit samples from io offsets 0x30–0x3F, scaled by a two-bit volume code; it has
     * no envelope.
     */
    private final class WaveChannel extends BaseChannel {
        int frequency, position, volumeCode;

        void reset() {
            enabled = dacEnabled = lengthEnabled = false;
            lengthCounter = timer = frequency = position = volumeCode = 0;
        }

        /**
         * The DAC flag comes from NR30 bit 7 and the length from all eight bits of NR31.
         */
        void loadFromRegisters() {
            dacEnabled = (io[NR30] & 0x80) != 0;
            lengthCounter = 256 - (io[NR31] & 0xFF);
            volumeCode = (io[NR32] >> 5) & 3;
            lengthEnabled = (io[NR34] & 0x40) != 0;
            updateFrequency();
        }

        void updateFrequency() {
            frequency = ((io[NR34] & 7) << 8) | (io[NR33] & 0xFF);
            if (timer <= 0) reloadTimer();
        }

        /**
         * Cycles per sample are (2048 − frequency) × 2, at least 2, half the pulse channel's
         * cycles per step at the same frequency.
         */
        void reloadTimer() { timer = Math.max(2, (2048 - frequency) * 2); }

        /**
         * Restarts from sample 0, refilling an exhausted length counter to 256.
         */
        void trigger() {
            enabled = dacEnabled;
            if (lengthCounter == 0) lengthCounter = 256;
            position = 0;
            reloadTimer();
        }

        /**
         * Same scheme as the pulse timer but with up to 64 steps per call, wrapping position over
         * the 32 samples.
         */
        void tickTimer(int cycles) {
            if (!enabled) return;
            timer -= cycles;
            int guard = 64;
            while (timer <= 0 && guard-- > 0) {
                timer += Math.max(2, (2048 - frequency) * 2);
                position = (position + 1) & 31;
            }
        }

        double sample() {
            if (!masterEnabled || !enabled || !dacEnabled || volumeCode == 0) return 0;
            // Each byte holds two samples, high nibble first: position 5 reads the low nibble of
            // offset 0x32.
            int packed = io[WAVE_BASE + (position >> 1)] & 0xFF;
            int raw = (position & 1) == 0 ? (packed >> 4) & 15 : packed & 15;
            // Codes 1/2/3 shift by 0/1/2, and the result is centred on that code's maximum and
            // scaled by 15, so half and quarter volume span ±7/15 and ±3/15. For example, code 2
            // with raw 15 gives 7, and (2 × 7 - 7) / 15 ≈ 0.47.
            int shifted = switch (volumeCode) { case 1 -> raw; case 2 -> raw >> 1; case 3 -> raw >> 2; default -> 0; };
            double max = volumeCode == 1 ? 15 : volumeCode == 2 ? 7 : 3;
            return max > 0 ? (shifted * 2.0 - max) / 15.0 : 0;
        }
    }

    /**
     * A 15-bit shift register advances once per period, and its low bit sets the sign of the
     * envelope level.
     */
    private final class NoiseChannel extends BaseChannel {
        int envelopeInitial, envelopeVolume, envelopePeriod, envelopeTimer;
        boolean envelopeIncrease;
        int clockShift, divisorCode, lfsr;
        boolean widthMode7;

        void reset() {
            enabled = dacEnabled = lengthEnabled = false;
            lengthCounter = timer = envelopeTimer = envelopePeriod = envelopeVolume = envelopeInitial = 0;
            envelopeIncrease = false;
            divisorCode = clockShift = 0;
            widthMode7 = false;
            // Reset and trigger both seed the register with all 15 bits set.
            lfsr = 0x7FFF;
        }

        /**
         * Decodes registers without triggering, like the pulse load, but always reloads the timer
         * to the decoded period.
         */
        void loadFromRegisters() {
            lengthCounter = 64 - (io[NR41] & 63);
            loadEnvelope(io[NR42] & 0xFF);
            int v = io[NR43] & 0xFF;
            clockShift = (v >> 4) & 15;
            widthMode7 = (v & 8) != 0;
            divisorCode = v & 7;
            lengthEnabled = (io[NR44] & 0x40) != 0;
            reloadTimer();
        }

        void loadEnvelope(int v) {
            envelopeInitial = (v >> 4) & 15;
            envelopeIncrease = (v & 8) != 0;
            envelopePeriod = v & 7;
            dacEnabled = (v & 0xF8) != 0;
        }

        /**
         * Divisor code 0 counts as 8 and other codes as code × 16, shifted left by clockShift;
         * code 3 with shift 2 gives 48 << 2 = 192 cycles. The result is never below 8.
         */
        int period() {
            int divisor = divisorCode == 0 ? 8 : divisorCode * 16;
            return Math.max(8, divisor << clockShift);
        }

        void reloadTimer() { timer = period(); }

        void trigger() {
            enabled = dacEnabled;
            if (lengthCounter == 0) lengthCounter = 64;
            lfsr = 0x7FFF;
            reloadTimer();
            envelopeVolume = envelopeInitial;
            envelopeTimer = envelopePeriod == 0 ? 8 : envelopePeriod;
        }

        /**
         * Each elapsed period shifts the register right once and feeds the XOR of its two lowest
         * bits into bit 14; in 7-bit mode the same bit also replaces bit 6. At most 128 shifts run
         * per call, with any deficit kept in timer.
         */
        void tickTimer(int cycles) {
            if (!enabled) return;
            timer -= cycles;
            int guard = 128;
            while (timer <= 0 && guard-- > 0) {
                timer += period();
                int xor = (lfsr & 1) ^ ((lfsr >> 1) & 1);
                lfsr = (lfsr >> 1) | (xor << 14);
                if (widthMode7) lfsr = (lfsr & ~(1 << 6)) | (xor << 6);
            }
        }

        /**
         * Same envelope rule as the pulse channel: period 0 freezes the volume, and it stops at 0
         * or 15.
         */
        void clockEnvelope() {
            if (!enabled || envelopePeriod == 0) return;
            if (--envelopeTimer <= 0) {
                envelopeTimer = envelopePeriod == 0 ? 8 : envelopePeriod;
                int nv = envelopeVolume + (envelopeIncrease ? 1 : -1);
                if (nv >= 0 && nv <= 15) envelopeVolume = nv;
            }
        }

        /**
         * Positive when the register's low bit is 0 and negative when it is 1, scaled by
         * volume/15.
         */
        double sample() {
            if (!masterEnabled || !enabled || !dacEnabled || envelopeVolume == 0) return 0;
            double amp = envelopeVolume / 15.0;
            return (lfsr & 1) == 0 ? amp : -amp;
        }
    }
}
