/*
 * Emulates an 8-bit processor core one instruction at a time against a Bus that supplies memory
 * reads and writes, pending interrupt bits and the timing advance. step() first lets irq() take a
 * pending interrupt, then fetches an opcode through fetch8(), decodes it by opcode ranges or a
 * switch, and ends nearly every path in done(), which advances the bus and counts down the delayed
 * interrupt enable. The registers, flags, ime, halted, haltBug and eiDelay fields are shared by
 * all the opcode handlers. writeState and readState serialize this state and must keep the same
 * field order.
 */
package com.example.gbemu;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Sharp-LR35902-Kern. Holt Befehle über den Bus; meldet Zyklen pro Schritt. */
public final class CPU {
    /**
     * Masks for the flag bits in the upper nibble of flags: zero, subtract, half-carry and carry.
     */
    private static final int Z = 0x80, N = 0x40, H = 0x20, C = 0x10;

    private final Bus bus;
    private int regA, regB, regC, regD, regE, regH, regL;
    /**
     * Only bits 7 to 4 are kept; setFlag, setAF and readState mask the low nibble to zero.
     */
    private int flags;                 // oberes Nibble = Z N H C
    private int sp, pc, eiDelay;
    /**
     * ime gates interrupt dispatch, halted makes step() idle for 4 cycles, and haltBug makes the
     * next fetch8() skip the pc increment once.
     */
    private boolean ime, halted, haltBug;
    /**
     * Holds the unimplemented-opcode message from step(); empty after a reset.
     */
    private String lastError = "";

    public CPU(Bus bus) { this.bus = bus; resetPostBoot(); }

    public void resetPostBoot() {
        // Sets fixed starting values so execution begins at 0x0100 with the stack at 0xFFFE and
        // interrupts disabled.
        regA = 0x01; flags = 0xB0; regB = 0x00; regC = 0x13;
        regD = 0x00; regE = 0xD8; regH = 0x01; regL = 0x4D;
        sp = 0xFFFE; pc = 0x0100; ime = false; halted = false; haltBug = false;
        eiDelay = 0; lastError = "";
    }

    // ---- intern -------------------------------------------------------
    private int fetch8() {
        int v = bus.read8(pc);
        // When haltBug is set, the byte is read but pc is left unchanged, so the same byte is
        // fetched again on the next call; the flag clears after one use.
        if (haltBug) haltBug = false; else pc = (pc + 1) & 0xFFFF;
        return v;
    }

    /**
     * Java evaluates operands left to right, so the first byte read becomes the low byte
     * (little-endian): bytes 0x34 then 0x12 give 0x1234.
     */
    private int fetch16() { return fetch8() | (fetch8() << 8); }

    private int getAF() { return (regA << 8) | flags; }
    private int getBC() { return (regB << 8) | regC; }
    private int getDE() { return (regD << 8) | regE; }
    private int getHL() { return (regH << 8) | regL; }

    /**
     * The low four bits of the popped value are dropped, so POP AF cannot set unused flag bits.
     */
    private void setAF(int v) { regA = (v >> 8) & 0xFF; flags = v & 0xF0; }
    private void setBC(int v) { regB = (v >> 8) & 0xFF; regC = v & 0xFF; }
    private void setDE(int v) { regD = (v >> 8) & 0xFF; regE = v & 0xFF; }
    private void setHL(int v) { regH = (v >> 8) & 0xFF; regL = v & 0xFF; }

    private boolean testFlag(int mask) { return (flags & mask) != 0; }

    private void setFlag(int mask, boolean on) {
        // The mask keeps the invariant that flags holds only the upper nibble.
        flags = on ? flags | mask : flags & ~mask;
        flags &= 0xF0;
    }

    /**
     * Reads the low byte first at sp and then the high byte, reversing push(); sp wraps at 0xFFFF.
     */
    private int pop() {
        int lo = bus.read8(sp); sp = (sp + 1) & 0xFFFF;
        int hi = bus.read8(sp); sp = (sp + 1) & 0xFFFF;
        return (hi << 8) | lo;
    }

    private void push(int v) {
        // Pre-decrements and stores the high byte first, so the low byte ends at the lower address
        // and pop() can rebuild the value.
        sp = (sp - 1) & 0xFFFF; bus.write8(sp, (v >> 8) & 0xFF);
        sp = (sp - 1) & 0xFFFF; bus.write8(sp, v & 0xFF);
    }

    /**
     * Index order is B, C, D, E, H, L, memory at HL, A, matching bits 2-0 and 5-3 of the opcodes;
     * index 6 reads the bus at HL.
     */
    private int readReg(int idx) {
        switch (idx) {
            case 0: return regB;
            case 1: return regC;
            case 2: return regD;
            case 3: return regE;
            case 4: return regH;
            case 5: return regL;
            case 6: return bus.read8(getHL());
            default: return regA;
        }
    }

    private void writeReg(int idx, int v) {
        // Masks to 8 bits, so callers may pass unmasked intermediate results.
        v &= 0xFF;
        switch (idx) {
            case 0: regB = v; break;
            case 1: regC = v; break;
            case 2: regD = v; break;
            case 3: regE = v; break;
            case 4: regH = v; break;
            case 5: regL = v; break;
            case 6: bus.write8(getHL(), v); break;
            default: regA = v; break;
        }
    }

    // ---- ALU ----------------------------------------------------------
    private int inc(int v) {
        int r = (v + 1) & 0xFF;
        // Carry is left untouched; H is set when the low nibble was 0xF, for example 0x2F to 0x30.
        setFlag(Z, r == 0); setFlag(N, false); setFlag(H, (v & 0x0F) == 0x0F);
        return r;
    }

    private int dec(int v) {
        int r = (v - 1) & 0xFF;
        // H here means a borrow from bit 4, set when the low nibble was 0, for example 0x10 to
        // 0x0F.
        setFlag(Z, r == 0); setFlag(N, true); setFlag(H, (v & 0x0F) == 0x00);
        return r;
    }

    private void add(int v, boolean carry) {
        // With carry requested and C set, one extra is added: A=0x0F plus 0x01 gives 0x10 with H
        // set and C clear.
        int a = regA, c = carry && testFlag(C) ? 1 : 0, r = a + (v & 0xFF) + c;
        regA = r & 0xFF;
        setFlag(Z, regA == 0); setFlag(N, false);
        setFlag(H, (a & 0x0F) + (v & 0x0F) + c > 0x0F); setFlag(C, r > 0xFF);
    }

    private void sub(int v, boolean carry) {
        int a = regA, c = carry && testFlag(C) ? 1 : 0, s = (v & 0xFF) + c;
        regA = (a - s) & 0xFF;
        setFlag(Z, regA == 0); setFlag(N, true);
        // H is set when the low nibble of A is below the subtrahend's nibble plus carry; C when A
        // is below the full subtrahend. Example A=0x10, v=0x01 gives 0x0F with H set.
        setFlag(H, (a & 0x0F) < (v & 0x0F) + c); setFlag(C, a < s);
    }

    /**
     * Replaces all flags: Z from the result, H always set, N and C cleared.
     */
    private void and(int v) { regA &= v; flags = (regA == 0 ? Z : 0) | H; }
    private void or(int v) { regA = (regA | v) & 0xFF; flags = regA == 0 ? Z : 0; }
    private void xor(int v) { regA = (regA ^ v) & 0xFF; flags = regA == 0 ? Z : 0; }

    /**
     * Same flag rules as sub() without carry, but A is not changed.
     */
    private void cp(int v) {
        int a = regA, b = v & 0xFF, r = (a - b) & 0xFF;
        setFlag(Z, r == 0); setFlag(N, true);
        setFlag(H, (a & 0x0F) < (b & 0x0F)); setFlag(C, a < b);
    }

    private void addhl(int v) {
        int hl = getHL(), r = hl + (v & 0xFFFF);
        // Z is kept; H comes from a carry out of bit 11, for example HL=0x0FFF plus 1 sets H, and
        // C from bit 15.
        setFlag(N, false); setFlag(H, (hl & 0x0FFF) + (v & 0x0FFF) > 0x0FFF);
        setFlag(C, r > 0xFFFF); setHL(r);
    }

    /**
     * code comes from opcode bits 4-3: 0 not zero, 1 zero, 2 no carry, 3 carry; for example 0x28
     * gives 1.
     */
    private boolean cond(int code) {
        switch (code) {
            case 0: return !testFlag(Z);
            case 1: return testFlag(Z);
            case 2: return !testFlag(C);
            default: return testFlag(C);
        }
    }

    // ---- Interrupts ---------------------------------------------------
    private int irq() {
        int pending = bus.pendingInterrupts();
        if (pending == 0) return 0;
        // Any pending interrupt ends HALT even when ime is false; execution then resumes without a
        // jump.
        if (halted) halted = false;
        if (!ime) return 0;
        ime = false;
        int bit = 0;
        while (bit < 5 && (pending & (1 << bit)) == 0) bit++;
        bus.clearInterrupt(bit);
        // Pushes the current pc and jumps to 0x40 plus 8 per bit, so bit 2 goes to 0x50.
        push(pc); pc = 0x40 + 8 * bit;
        return 20;
    }

    private int done(int cycles) {
        bus.step(cycles);
        // eiDelay counts completed instructions: EI sets 2, its own done() drops it to 1, and the
        // next instruction's done() enables ime. Interrupt and halt steps return without done(),
        // so they do not count.
        if (eiDelay > 0 && --eiDelay == 0) ime = true;
        return cycles;
    }

    /** Führt einen Befehl oder einen Interrupt-Sprung aus und liefert die verbrauchten Zyklen. */
    public int step() {
        int irqCycles = irq();
        // An interrupt jump uses the whole step; no instruction is fetched in the same call.
        if (irqCycles != 0) { bus.step(irqCycles); return irqCycles; }
        if (halted) { bus.step(4); return 4; }
        // Keeps the opcode address for the error message, because fetch8() has already moved pc.
        int at = pc;
        int op = fetch8();

        // LD r, r'  (0x40-0x7F außer 0x76)
        if (op >= 0x40 && op <= 0x7F && op != 0x76) {
            int dst = (op >> 3) & 7, src = op & 7;
            writeReg(dst, readReg(src));
            return done((dst == 6 || src == 6) ? 8 : 4);
        }
        // ALU A, r  (0x80-0xBF)
        if (op >= 0x80 && op <= 0xBF) {
            // Bits 5-3 choose the operation and bits 2-0 the source; 0xAF XORs A with itself,
            // giving 0 with only Z set.
            int alu = (op >> 3) & 7, src = op & 7, v = readReg(src);
            switch (alu) {
                case 0: add(v, false); break;
                case 1: add(v, true); break;
                case 2: sub(v, false); break;
                case 3: sub(v, true); break;
                case 4: and(v); break;
                case 5: xor(v); break;
                case 6: or(v); break;
                default: cp(v); break;
            }
            return done(src == 6 ? 8 : 4);
        }

        switch (op) {
            case 0x00: return done(4);
            case 0x76:
                // With interrupts disabled and one pending, the CPU does not halt; haltBug makes
                // the next byte execute twice instead.
                if (!ime && bus.pendingInterrupts() != 0) haltBug = true; else halted = true;
                return done(4);

            // Sonderbefehle
            case 0x10: fetch8(); halted = true; return done(4);
            case 0xCB: return done(executeCb(fetch8()));
            // Also clears eiDelay, so DI straight after EI cancels the pending enable.
            case 0xF3: ime = false; eiDelay = 0; return done(4);
            case 0xFB: eiDelay = 2; return done(4);

            // 16-Bit-Loads
            case 0x01: setBC(fetch16()); return done(12);
            case 0x11: setDE(fetch16()); return done(12);
            case 0x21: setHL(fetch16()); return done(12);
            case 0x31: sp = fetch16(); return done(12);
            case 0x08: { int addr = fetch16(); bus.write16(addr, sp); return done(20); }

            case 0xC5: push(getBC()); return done(16);
            case 0xD5: push(getDE()); return done(16);
            case 0xE5: push(getHL()); return done(16);
            case 0xF5: push(getAF()); return done(16);
            case 0xC1: setBC(pop()); return done(12);
            case 0xD1: setDE(pop()); return done(12);
            case 0xE1: setHL(pop()); return done(12);
            case 0xF1: setAF(pop()); return done(12);

            // 8-Bit-Loads
            case 0x02: bus.write8(getBC(), regA); return done(8);
            case 0x0A: regA = bus.read8(getBC()); return done(8);
            case 0x12: bus.write8(getDE(), regA); return done(8);
            case 0x1A: regA = bus.read8(getDE()); return done(8);
            // setHL masks the increment, so HL=0xFFFF wraps to 0x0000; the write uses HL before
            // the change.
            case 0x22: bus.write8(getHL(), regA); setHL(getHL() + 1); return done(8);
            case 0x2A: regA = bus.read8(getHL()); setHL(getHL() + 1); return done(8);
            case 0x32: bus.write8(getHL(), regA); setHL(getHL() - 1); return done(8);
            case 0x3A: regA = bus.read8(getHL()); setHL(getHL() - 1); return done(8);
            case 0x06: regB = fetch8(); return done(8);
            case 0x0E: regC = fetch8(); return done(8);
            case 0x16: regD = fetch8(); return done(8);
            case 0x1E: regE = fetch8(); return done(8);
            case 0x26: regH = fetch8(); return done(8);
            case 0x2E: regL = fetch8(); return done(8);
            case 0x3E: regA = fetch8(); return done(8);
            case 0x36: bus.write8(getHL(), fetch8()); return done(12);
            // The 8-bit operand is an offset into the 0xFF00 page, for example 0x44 gives 0xFF44.
            case 0xE0: bus.write8(fetch8() + 0xFF00, regA); return done(12);
            case 0xF0: regA = bus.read8(fetch8() + 0xFF00); return done(12);
            case 0xE2: bus.write8(regC + 0xFF00, regA); return done(8);
            case 0xF2: regA = bus.read8(regC + 0xFF00); return done(8);
            case 0xEA: bus.write8(fetch16(), regA); return done(16);
            case 0xFA: regA = bus.read8(fetch16()); return done(16);

            // INC/DEC r
            case 0x04: regB = inc(regB); return done(4);
            case 0x0C: regC = inc(regC); return done(4);
            case 0x14: regD = inc(regD); return done(4);
            case 0x1C: regE = inc(regE); return done(4);
            case 0x24: regH = inc(regH); return done(4);
            case 0x2C: regL = inc(regL); return done(4);
            case 0x3C: regA = inc(regA); return done(4);
            case 0x05: regB = dec(regB); return done(4);
            case 0x0D: regC = dec(regC); return done(4);
            case 0x15: regD = dec(regD); return done(4);
            case 0x1D: regE = dec(regE); return done(4);
            case 0x25: regH = dec(regH); return done(4);
            case 0x2D: regL = dec(regL); return done(4);
            case 0x3D: regA = dec(regA); return done(4);
            case 0x34: bus.write8(getHL(), inc(bus.read8(getHL()))); return done(12);
            case 0x35: bus.write8(getHL(), dec(bus.read8(getHL()))); return done(12);

            // INC/DEC rr
            case 0x03: setBC(getBC() + 1 & 0xFFFF); return done(8);
            case 0x13: setDE(getDE() + 1 & 0xFFFF); return done(8);
            case 0x23: setHL(getHL() + 1 & 0xFFFF); return done(8);
            case 0x33: sp = sp + 1 & 0xFFFF; return done(8);
            case 0x0B: setBC(getBC() - 1 & 0xFFFF); return done(8);
            case 0x1B: setDE(getDE() - 1 & 0xFFFF); return done(8);
            case 0x2B: setHL(getHL() - 1 & 0xFFFF); return done(8);
            case 0x3B: sp = sp - 1 & 0xFFFF; return done(8);

            case 0x09: addhl(getBC()); return done(8);
            case 0x19: addhl(getDE()); return done(8);
            case 0x29: addhl(getHL()); return done(8);
            case 0x39: addhl(sp); return done(8);

            // Akku-Rotationen (Z immer 0)
            case 0x07: {
                int b7 = regA >> 7;
                regA = (regA << 1 | b7) & 0xFF;
                // Rebuilds all flags from the bit shifted out, clearing Z, N and H: A=0x85 becomes
                // 0x0B with flags 0x10.
                flags = b7 * C;
                return done(4);
            }
            case 0x0F: {
                int b0 = regA & 1;
                regA = (regA >> 1 | b0 << 7) & 0xFF;
                flags = b0 * C;
                return done(4);
            }
            case 0x17: {
                int b7 = regA >> 7;
                // Unlike 0x07, the old carry enters bit 0 and the old bit 7 becomes the new carry.
                regA = (regA << 1 | (testFlag(C) ? 1 : 0)) & 0xFF;
                flags = b7 * C;
                return done(4);
            }
            case 0x1F: {
                int b0 = regA & 1;
                regA = (regA >> 1 | (testFlag(C) ? 1 : 0) << 7) & 0xFF;
                flags = b0 * C;
                return done(4);
            }

            case 0x27: daa(); return done(4);

            // Inverts all eight bits of A; Z and C keep their values.
            case 0x2F: regA ^= 0xFF; setFlag(N, true); setFlag(H, true); return done(4);
            case 0x37: setFlag(N, false); setFlag(H, false); setFlag(C, true); return done(4);
            case 0x3F: {
                boolean c = testFlag(C);
                setFlag(N, false); setFlag(H, false); setFlag(C, !c);
                return done(4);
            }

            // 16-Bit-Stackoperationen
            case 0xE8: {
                // The cast sign-extends the operand, so 0xF8 becomes -8.
                int offset = (byte) fetch8();
                int spv = sp, r = spv + offset & 0xFFFF;
                flags = 0;
                setFlag(H, (spv & 0x0F) + (offset & 0x0F) > 0x0F);
                // H and C come from unsigned addition of the low byte: SP=0xFFF8 with offset 0xF8
                // gives 0xFFF0, and 8+8 sets H, 0xF8+0xF8 sets C.
                setFlag(C, (spv & 0xFF) + (offset & 0xFF) > 0xFF);
                sp = r;
                return done(16);
            }
            case 0xF8: {
                int offset = (byte) fetch8();
                int spv = sp, r = spv + offset & 0xFFFF;
                flags = 0;
                setFlag(H, (spv & 0x0F) + (offset & 0x0F) > 0x0F);
                setFlag(C, (spv & 0xFF) + (offset & 0xFF) > 0xFF);
                setHL(r);
                return done(12);
            }
            case 0xF9: sp = getHL(); return done(8);

            // Direkte ALU-Operationen
            case 0xC6: add(fetch8(), false); return done(8);
            case 0xCE: add(fetch8(), true); return done(8);
            case 0xD6: sub(fetch8(), false); return done(8);
            case 0xDE: sub(fetch8(), true); return done(8);
            case 0xE6: and(fetch8()); return done(8);
            case 0xEE: xor(fetch8()); return done(8);
            case 0xF6: or(fetch8()); return done(8);
            case 0xFE: cp(fetch8()); return done(8);

            // Sprünge und Aufrufe
            case 0xC3: pc = fetch16(); return done(16);
            case 0xE9: pc = getHL(); return done(4);
            // Unlike EI, this enables interrupts at once, without the eiDelay wait.
            case 0xD9: pc = pop(); ime = true; return done(16);

            case 0x18: {
                int offset = (byte) fetch8();
                // The offset is relative to the address after the operand: 0xFE at 0x0200 jumps
                // back to 0x0200.
                pc = pc + offset & 0xFFFF;
                return done(12);
            }
            case 0x20: case 0x28: case 0x30: case 0x38: {
                int code = (op >> 3) & 3;
                int offset = (byte) fetch8();
                // Taken branches cost 12 cycles, not taken 8; the operand is always consumed.
                if (cond(code)) { pc = pc + offset & 0xFFFF; return done(12); }
                return done(8);
            }
            // Pushes the address after the operand, which a later RET pops back.
            case 0xCD: { int addr = fetch16(); push(pc); pc = addr; return done(24); }
            case 0xC2: case 0xCA: case 0xD2: case 0xDA: {
                int code = (op >> 3) & 3;
                int addr = fetch16();
                if (cond(code)) { pc = addr; return done(16); }
                return done(12);
            }
            case 0xC4: case 0xCC: case 0xD4: case 0xDC: {
                int code = (op >> 3) & 3;
                int addr = fetch16();
                if (cond(code)) { push(pc); pc = addr; return done(24); }
                return done(12);
            }
            case 0xC9: pc = pop(); return done(16);
            case 0xC0: case 0xC8: case 0xD0: case 0xD8: {
                int code = (op >> 3) & 3;
                if (cond(code)) { pc = pop(); return done(20); }
                return done(8);
            }

            // RST
            case 0xC7: case 0xCF: case 0xD7: case 0xDF:
            case 0xE7: case 0xEF: case 0xF7: case 0xFF:
                // Bits 5-3 of the opcode give the target: 0xC7 goes to 0x00 and 0xFF to 0x38.
                push(pc); pc = op & 0x38; return done(16);

            default:
                // at is the address of the opcode, not of the byte after it.
                lastError = String.format("Nicht implementierter Opcode 0x%02X bei PC=0x%04X", op, at);
                // The core then idles as if halted until a pending interrupt clears halted in
                // irq().
                halted = true;
                return done(4);
        }
    }

    /** BCD-Korrektur, basierend auf Flags von add/sub. */
    private void daa() {
        // The outcome depends on N, H and C as left by the previous add or sub. After adding, 0x09
        // plus 0x08 gives 0x11 with H set, and the 0x06 adjust turns it into 0x17.
        int adjust = 0;
        boolean carry = testFlag(C);
        int a = regA;
        if (!testFlag(N)) {
            if (testFlag(H) || (a & 0x0F) > 0x09) adjust |= 0x06;
            // Carry stays set once taken, and is also set when A exceeds 0x99.
            if (carry || a > 0x99) { adjust |= 0x60; carry = true; }
            a += adjust;
        } else {
            // After a subtraction only H and C choose the adjustment; the value of A itself is not
            // tested.
            if (testFlag(H)) adjust |= 0x06;
            if (carry) adjust |= 0x60;
            a -= adjust;
        }
        regA = a & 0xFF;
        // N is left as it was, H is always cleared.
        setFlag(Z, regA == 0); setFlag(H, false); setFlag(C, carry);
    }

    private int executeCb(int op) {
        // Bits 2-0 pick the register index as in readReg, bits 5-3 pick the shift kind or the bit
        // number, and bits 7-6 pick the group.
        int target = op & 7, group = op >> 6 & 3, bit = op >> 3 & 7;
        int v = readReg(target), r;
        // Memory at HL costs 16 cycles here, and 12 for bit tests, which do not write back.
        int cycles = target == 6 ? 16 : 8;
        if (group == 0) {
            int carry = 0;
            switch (bit) {
                case 0: carry = v >> 7; r = (v << 1 | carry) & 0xFF; break;
                case 1: carry = v & 1; r = v >> 1 | carry << 7; break;
                case 2: { int c = testFlag(C) ? 1 : 0; carry = v >> 7; r = (v << 1 | c) & 0xFF; break; }
                case 3: { int c = testFlag(C) ? 1 : 0; carry = v & 1; r = v >> 1 | c << 7; break; }
                case 4: carry = v >> 7; r = (v << 1) & 0xFF; break;
                // Bit 7 is kept, so the sign is preserved while bit 0 goes to carry.
                case 5: carry = v & 1; r = v >> 1 | v & 0x80; break;
                // Swaps the nibbles, so 0x1F becomes 0xF1; carry stays 0, so C is cleared.
                case 6: r = (v << 4 | v >> 4) & 0xFF; break;
                default: carry = v & 1; r = v >> 1; break;
            }
            writeReg(target, r);
            // Only Z and C can be set; N and H are cleared for every shift and rotate.
            flags = (r == 0 ? Z : 0) | (carry != 0 ? C : 0);
        } else if (group == 1) {
            // Z is set when the tested bit is 0; C is kept. 0xCB 0x7C tests bit 7 of H.
            setFlag(Z, (v & 1 << bit) == 0); setFlag(N, false); setFlag(H, true);
            if (target == 6) cycles = 12;
        } else if (group == 2) {
            // The inverted mask has high bits set, but writeReg masks the result back to 8 bits.
            writeReg(target, v & ~(1 << bit));
        } else {
            writeReg(target, v | 1 << bit);
        }
        return cycles;
    }

    // ---- Zustand streamen ----------------------------------------------
    void writeState(DataOutput out) throws IOException {
        // readState must read the fields in exactly this order and with the same types.
        out.writeInt(regA); out.writeInt(flags);
        out.writeInt(regB); out.writeInt(regC); out.writeInt(regD);
        out.writeInt(regE); out.writeInt(regH); out.writeInt(regL);
        out.writeInt(sp); out.writeInt(pc); out.writeBoolean(ime);
        out.writeBoolean(halted); out.writeBoolean(haltBug); out.writeInt(eiDelay);
        // A null message is written as an empty string, because writeUTF cannot take null.
        out.writeUTF(lastError == null ? "" : lastError);
    }

    void readState(DataInput in) throws IOException {
        // Masks bring loaded values back into register range, and the flags to the upper nibble.
        regA = in.readInt() & 0xFF; flags = in.readInt() & 0xF0;
        regB = in.readInt() & 0xFF; regC = in.readInt() & 0xFF; regD = in.readInt() & 0xFF;
        regE = in.readInt() & 0xFF; regH = in.readInt() & 0xFF; regL = in.readInt() & 0xFF;
        sp = in.readInt() & 0xFFFF; pc = in.readInt() & 0xFFFF; ime = in.readBoolean();
        halted = in.readBoolean(); haltBug = in.readBoolean(); eiDelay = in.readInt();
        lastError = in.readUTF();
    }

    // ---- Debug-Getter --------------------------------------------------
    public String getLastError() { return lastError; }
    public boolean isHalted() { return halted; }
    public int getA() { return regA & 0xFF; }
    public int getF() { return flags & 0xF0; }
    public int getPC() { return pc & 0xFFFF; }

    public String dumpState() {
        // Prints A and the flags as one 16-bit AF value; the lower flag nibble is always 0 here.
        return String.format(
            "AF=%02X%02X BC=%04X DE=%04X HL=%04X\nSP=%04X PC=%04X IME=%s",
            regA, flags, getBC(), getDE(), getHL(), sp, pc, ime ? "1" : "0");
    }
}
