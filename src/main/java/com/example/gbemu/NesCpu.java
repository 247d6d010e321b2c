/*
 * Emulates a 6502-style NES processor one instruction at a time over a NesBus, including many
 * undocumented opcodes. step() fetches an opcode at pc and lets an addressing helper consume the
 * operand bytes and form the effective address. It then updates registers and status bits through
 * shared helpers such as setZN, adc and cmp, and returns a cycle cost that it also adds to cycles.
 * nmi() and irq() push pc and status and jump through the vectors at $FFFA and $FFFE, and reset()
 * reloads pc from $FFFC. A jam or unknown opcode halts the CPU until reset, and trace() and
 * state() report recent execution.
 */
package com.example.gbemu;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Registers and counters are public mutable fields that any caller can read and write. The private
 * pageCross flag is the one piece of state handed from an addressing helper to the cycle
 * calculation of the same instruction.
 */
public final class NesCpu {
    /**
     * Bit masks into p. Bits 0x10 and 0x20 only matter on the stack: each push of p sets 0x20 and
     * chooses 0x10 by its source, and each pull clears 0x10 and sets 0x20.
     */
    private static final int FLAG_CARRY = 0x01;
    private static final int FLAG_ZERO = 0x02;
    private static final int FLAG_INTERRUPT = 0x04;
    private static final int FLAG_DECIMAL = 0x08;
    private static final int FLAG_BREAK = 0x10;
    private static final int FLAG_UNUSED = 0x20;
    private static final int FLAG_OVERFLOW = 0x40;
    private static final int FLAG_NEGATIVE = 0x80;

    /**
     * Every memory access, including the stack page $0100-$01FF and the interrupt vectors, goes
     * through this bus.
     */
    private final NesBus bus;

    /**
     * a, x, y, sp and p are 8-bit registers held in ints. Results computed in this class are
     * masked with 0xFF, while bytes taken straight from bus.read are stored as returned.
     * Arithmetic on pc is masked with 0xFFFF.
     */
    public int a;
    public int x;
    public int y;
    public int sp;
    public int pc;
    public int p;
    /**
     * cycles adds up the cost returned by step, plus 7 for each accepted nmi or irq, and reset
     * starts it at 7. instructions counts every fetched opcode, including a jam or unknown one
     * that halts.
     */
    public long cycles;
    public long instructions;
    /**
     * halted is set by the jam and unknown-opcode cases, and fault then names the opcode and its
     * address. Otherwise fault stays empty, and only reset clears both.
     */
    public boolean halted;
    public String fault = "";

    /**
     * readPageCross counts the extra cycles charged by pageCycle. branchTaken counts taken
     * branches, and branchPageCross counts the subset whose target lies on another 256-byte page.
     */
    public long readPageCross;
    public long branchTaken;
    public long branchPageCross;

    /**
     * Only the *ReadCycles helpers set this, and only pageCycle reads it. It is not cleared
     * between instructions, so pageCycle is only meaningful right after one of those helpers in
     * the same case.
     */
    private boolean pageCross;

    /**
     * Formatted trace lines, oldest first. step caps the deque at 28 entries.
     */
    private final Deque<String> trace = new ArrayDeque<>();
    private boolean traceEnabled = true;

    /**
     * The constructor calls reset, so the bus must already answer read16(0xFFFC) when the CPU is
     * built.
     */
    public NesCpu(NesBus bus) {
        this.bus = bus;
        reset();
    }

    /**
     * Puts the CPU in its power-on state: SP $FD, interrupts disabled, pc loaded from the reset
     * vector, and every counter, the halt state and the trace cleared.
     */
    public void reset() {
        a = 0;
        x = 0;
        y = 0;
        sp = 0xFD;
        p = FLAG_INTERRUPT | FLAG_UNUSED;
        pc = bus.read16(0xFFFC);
        cycles = 7;
        instructions = 0;
        halted = false;
        fault = "";
        readPageCross = 0;
        branchTaken = 0;
        branchPageCross = 0;
        pageCross = false;
        trace.clear();
    }

    /**
     * Reads the byte at pc and advances pc, wrapping $FFFF to $0000. Every operand helper below
     * builds on this, so calling a helper also moves pc past that operand.
     */
    private int fetch8() {
        int value = bus.read(pc);
        pc = (pc + 1) & 0xFFFF;
        return value;
    }

    /**
     * The operand is little-endian: bytes $34 then $12 form $1234.
     */
    private int fetch16() {
        int lo = fetch8();
        int hi = fetch8();
        return lo | (hi << 8);
    }

    private int zeroPage() {
        return fetch8();
    }

    /**
     * Forms the indexed absolute address, wrapping at 64 KiB, without page-cross tracking; for
     * example $FFF0 plus X $20 gives $0010. Stores and read-modify-write forms use this because
     * their cost is fixed.
     */
    private int absoluteX() {
        return (fetch16() + x) & 0xFFFF;
    }

    private int absoluteY() {
        return (fetch16() + y) & 0xFFFF;
    }

    /**
     * Zero-page indexing wraps inside page zero: $F0 plus X $20 gives $10, not $0110.
     */
    private int zeroPageX() {
        return (fetch8() + x) & 0xFF;
    }

    private int zeroPageY() {
        return (fetch8() + y) & 0xFF;
    }

    /**
     * Gives the same address as absoluteX but also records whether the high byte changed. With
     * base $12F0 and X $20 the result is $1310, so pageCross becomes true and pageCycle adds one
     * cycle.
     */
    private int absoluteXReadCycles() {
        int base = fetch16();
        int addr = (base + x) & 0xFFFF;
        pageCross = (base & 0xFF00) != (addr & 0xFF00);
        return addr;
    }

    /**
     * Y-indexed twin of the helper above. LAS (0xBB), LDX abs,Y and LAX abs,Y use it as well as
     * the accumulator reads.
     */
    private int absoluteYReadCycles() {
        int base = fetch16();
        int addr = (base + y) & 0xFFFF;
        pageCross = (base & 0xFF00) != (addr & 0xFF00);
        return addr;
    }

    /**
     * (zp,X) mode: the operand plus X wraps in zero page, then a 16-bit pointer is read from
     * there, with its high byte also wrapping. Operand $FF with X 0 takes the low byte from $FF
     * and the high byte from $00.
     */
    private int indirectX() {
        int ptr = (fetch8() + x) & 0xFF;
        int lo = bus.read(ptr);
        int hi = bus.read((ptr + 1) & 0xFF);
        return lo | (hi << 8);
    }

    /**
     * (zp),Y mode: the pointer is read from zero page, with its high byte at operand+1 wrapped. Y
     * is then added across the full 16 bits, with no page-cross tracking.
     */
    private int indirectY() {
        int ptr = fetch8();
        int lo = bus.read(ptr);
        int hi = bus.read((ptr + 1) & 0xFF);
        return ((lo | (hi << 8)) + y) & 0xFFFF;
    }

    /**
     * Same as indirectY, but also sets pageCross when adding Y changes the high byte. For example,
     * pointer $20F0 with Y $20 gives $2110.
     */
    private int indirectYReadCycles() {
        int ptr = fetch8();
        int lo = bus.read(ptr);
        int hi = bus.read((ptr + 1) & 0xFF);
        int base = lo | (hi << 8);
        int addr = (base + y) & 0xFFFF;
        pageCross = (base & 0xFF00) != (addr & 0xFF00);
        return addr;
    }

    /**
     * Returns the extra cycle for a page-crossing read and counts it. The flag comes from the
     * addressing helper called earlier in the same case.
     */
    private int pageCycle() {
        if (pageCross) {
            readPageCross++;
            return 1;
        }
        return 0;
    }

    private void setFlag(int flag, boolean value) {
        if (value) {
            p |= flag;
        } else {
            p &= ~flag;
        }
    }

    /**
     * Masks to 8 bits before testing, so callers may pass raw results that are negative or too
     * large. cmp passes a difference such as -16, which masks to $F0 and sets N.
     */
    private void setZN(int value) {
        value &= 0xFF;
        setFlag(FLAG_ZERO, value == 0);
        setFlag(FLAG_NEGATIVE, (value & 0x80) != 0);
    }

    /**
     * Pull increments sp and then reads, and push writes and then decrements, so sp always names
     * the next free slot in page $01. Both wrap sp within $00-$FF.
     */
    private int pop() {
        sp = (sp + 1) & 0xFF;
        return bus.read(0x100 | sp);
    }

    /**
     * Stores at $0100+sp, then moves sp down one slot. The sp starting at $FD from reset first
     * writes at $01FD.
     */
    private void push(int value) {
        bus.write(0x100 | (sp & 0xFF), value);
        sp = (sp - 1) & 0xFF;
    }

    /**
     * Binary add with carry into A. C is the unsigned carry out of bit 7, V is set when both
     * inputs share a sign that the result lacks, and Z and N follow the result. For example, A $50
     * plus $50 with C clear gives $A0. C stays clear, a^value is 0 and a^result is $F0, so bit 7
     * survives the mask and V is set, and N is set.
     */
    private void adc(int value) {
        value &= 0xFF;

        int carryIn = (p & FLAG_CARRY) != 0 ? 1 : 0;
        // The sum can reach $1FF ($FF + $FF + 1), so testing above $FF captures exactly the carry
        // out of bit 7.
        int sum = a + value + carryIn;

        setFlag(FLAG_CARRY, sum > 0xFF);

        int result = sum & 0xFF;

        int overflow = (~(a ^ value) & (a ^ result) & 0x80) != 0 ? FLAG_OVERFLOW : 0;
        setFlag(FLAG_OVERFLOW, overflow != 0);

        a = result;
        setZN(a);
    }

    /**
     * Subtracts using A - M - (1 - C) = A + ~M + C. With A $10, M $01 and C set, adc($FE) yields
     * $10F, so C stays set (no borrow) and A becomes $0F.
     */
    private void sbc(int value) {
        // NES SBC = ADC(~value)
        adc((value ^ 0xFF) & 0xFF);
    }

    /**
     * Subtracts without storing, so the register is unchanged; C means reg >= value unsigned, and
     * V is not touched. For example, reg $10 against value $20 gives -16: C is cleared, Z is
     * clear, and N is set from $F0.
     */
    private void cmp(int reg, int value) {
        int result = (reg & 0xFF) - (value & 0xFF);
        setFlag(FLAG_CARRY, result >= 0);
        setZN(result);
    }

    /**
     * The load helpers mask the value, store it and update Z and N. lax below loads A and X with
     * one value.
     */
    private void lda(int value) {
        a = value & 0xFF;
        setZN(a);
    }

    private void ldx(int value) {
        x = value & 0xFF;
        setZN(x);
    }

    private void ldy(int value) {
        y = value & 0xFF;
        setZN(y);
    }

    private void lax(int value) {
        a = x = value & 0xFF;
        setZN(a);
    }

    // ── Combined / undocumented operation helpers ──

    /** SRE: LSR memory, then EOR result into accumulator */
    private int sreM(int addr) {
        // Writes the shifted byte back and returns it, and C holds the bit shifted out. The
        // caller's EOR and setZN leave that C in place.
        int value = bus.read(addr);
        setFlag(FLAG_CARRY, (value & 0x01) != 0);
        value = (value >>> 1) & 0xFF;
        bus.write(addr, value);
        return value;
    }

    /** RRA: ROR memory, then ADC result into accumulator */
    private int rraM(int addr) {
        // Rotates right through carry: the old C enters bit 7 and the old bit 0 becomes C. The
        // caller then passes the result to adc, which uses this new C as its carry-in. For
        // example, memory $03 with C clear writes $01 and sets C, so adc adds $01 + 1.
        int value = bus.read(addr);
        int oldCarry = (p & FLAG_CARRY) != 0 ? 0x80 : 0x00;
        setFlag(FLAG_CARRY, (value & 0x01) != 0);
        value = ((value >>> 1) | oldCarry) & 0xFF;
        bus.write(addr, value);
        return value;
    }

    /** ISB (ISC): INC memory, then SBC result from accumulator */
    private int isbM(int addr) {
        // Only increments and writes back. All flags come from the sbc that the caller runs on the
        // new value.
        int value = (bus.read(addr) + 1) & 0xFF;
        bus.write(addr, value);
        return value;
    }

    /** DCP (DCM): DEC memory, then CMP accumulator */
    private int dcpM(int addr) {
        // Only decrements and writes back. The caller's cmp then compares A with the decremented
        // byte and sets C, Z and N.
        int value = (bus.read(addr) - 1) & 0xFF;
        bus.write(addr, value);
        return value;
    }

    /** SLO: ASL memory, then ORA accumulator */
    private int sloM(int addr) {
        // C takes bit 7 before the shift. The caller ORs the shifted byte into A and updates only
        // Z and N.
        int value = bus.read(addr);
        setFlag(FLAG_CARRY, (value & 0x80) != 0);
        value = (value << 1) & 0xFF;
        bus.write(addr, value);
        return value;
    }

    /** RLA: ROL memory, then AND accumulator */
    private int rlaM(int addr) {
        // Rotates left through carry, with the old C entering bit 0. For example, $81 with C clear
        // writes $02 and sets C, and the caller then ANDs $02 into A.
        int value = bus.read(addr);
        int oldCarry = (p & FLAG_CARRY) != 0 ? 0x01 : 0x00;
        setFlag(FLAG_CARRY, (value & 0x80) != 0);
        value = ((value << 1) | oldCarry) & 0xFF;
        bus.write(addr, value);
        return value;
    }

    /**
     * Fetches the signed offset before testing the condition, so pc moves past the operand even
     * when the branch is not taken. The cost is 2 when not taken, 3 when taken within the page,
     * and 4 when taken across a page, comparing pc after the operand with the target. At $80FC, pc
     * is $80FE after the offset, and offset $05 reaches $8103 on another page, so the cost is 4.
     * The byte cast turns $FB into -5.
     */
    private int branch(boolean condition) {
        int offset = (byte) fetch8();
        if (!condition) return 2;
        branchTaken++;
        int oldPc = pc;
        pc = (pc + offset) & 0xFFFF;
        if ((oldPc & 0xFF00) != (pc & 0xFF00)) {
            branchPageCross++;
            return 4;
        }
        return 3;
    }

    /**
     * Runs one instruction and returns its cycle cost, or 0 when already halted or when the opcode
     * halts. Only the non-halting path adds to cycles and writes the trace, while instructions
     * counts the halting opcode too.
     */
    public int step() {
        if (halted) return 0;

        // startPc is kept for the trace and fault text, because fetching moves pc on.
        int startPc = pc;
        // Only instructions at $8000-$8015 are recorded in the trace
        boolean doTrace = traceEnabled && startPc >= 0x8000 && startPc <= 0x8015;
        // Pre-execution snapshot for the trace line. The two bytes after the opcode are read
        // whatever the instruction's length, since the line shows them raw.
        int savedA = 0, savedX = 0, savedY = 0, savedS = 0, savedP = 0;
        int savedOp1 = 0, savedOp2 = 0;
        if (doTrace) {
            savedA = a; savedX = x; savedY = y;
            savedS = sp; savedP = p;
            savedOp1 = bus.read((startPc + 1) & 0xFFFF);
            savedOp2 = bus.read((startPc + 2) & 0xFFFF);
        }

        int opcode = fetch8();
        int addr;
        int value;
        int oldCarry;
        // The default cost of 2 covers implied, accumulator and immediate forms, which never set
        // cycleCost.
        int cycleCost = 2;
        instructions++;

        // Each case consumes its own operands through the helpers, so pc is past the instruction
        // when the case ends unless the case loads pc itself. Where a case adds pageCycle, the
        // read helper runs first in its statement, so the flag belongs to this instruction.
        switch (opcode) {
            // ── BRK / Flow ──
            case 0x00 -> { // BRK
                // BRK skips the byte after the opcode, so the pushed return address is the opcode
                // address + 2. The stacked status has break and unused set, while irq reaches the
                // same $FFFE vector with break clear, so the stacked copy tells the two apart.
                pc = (pc + 1) & 0xFFFF;
                push(pc >> 8);
                push(pc);
                push(p | FLAG_BREAK | FLAG_UNUSED);
                p |= FLAG_INTERRUPT;
                pc = bus.read16(0xFFFE);
                cycleCost = 7;
            }
            case 0x01 -> { a |= bus.read(indirectX()); setZN(a); cycleCost = 6; }
            // SLO: the helper writes the shifted byte and sets C, and only Z and N are then
            // recomputed from A.
            case 0x03 -> { addr = indirectX(); value = sloM(addr); a |= value; setZN(a); cycleCost = 8; }
            // These NOPs still read the zero-page operand address through the bus.
            case 0x04, 0x44, 0x64 -> { bus.read(zeroPage()); cycleCost = 3; }
            case 0x05 -> { a |= bus.read(zeroPage()); setZN(a); cycleCost = 3; }
            case 0x06 -> {
                addr = zeroPage();
                value = bus.read(addr);
                setFlag(FLAG_CARRY, (value & 0x80) != 0);
                value = (value << 1) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 5;
            }
            case 0x07 -> { addr = zeroPage(); value = sloM(addr); a |= value; setZN(a); cycleCost = 5; }
            // PHP pushes p with break and unused set, and PLP (0x28) clears break again on the way
            // back.
            case 0x08 -> { push(p | FLAG_BREAK | FLAG_UNUSED); cycleCost = 3; }
            case 0x09 -> { a |= fetch8(); setZN(a); }
            case 0x0A -> {
                setFlag(FLAG_CARRY, (a & 0x80) != 0);
                a = (a << 1) & 0xFF;
                setZN(a);
            }
            case 0x0C -> { bus.read(fetch16()); cycleCost = 4; }
            case 0x0D -> { a |= bus.read(fetch16()); setZN(a); cycleCost = 4; }
            case 0x0E -> {
                addr = fetch16();
                value = bus.read(addr);
                setFlag(FLAG_CARRY, (value & 0x80) != 0);
                value = (value << 1) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 6;
            }
            case 0x0F -> { addr = fetch16(); value = sloM(addr); a |= value; setZN(a); cycleCost = 6; }
            // Each branch case assigns the cost returned by branch, testing one flag of p.
            case 0x10 -> cycleCost = branch((p & FLAG_NEGATIVE) == 0);
            case 0x11 -> { a |= bus.read(indirectYReadCycles()); setZN(a); cycleCost = 5 + pageCycle(); }
            case 0x13 -> { addr = indirectY(); value = sloM(addr); a |= value; setZN(a); cycleCost = 8; }
            case 0x14, 0x34, 0x54, 0x74, 0xD4, 0xF4 -> { bus.read(zeroPageX()); cycleCost = 4; }
            case 0x15 -> { a |= bus.read(zeroPageX()); setZN(a); cycleCost = 4; }
            case 0x16 -> {
                addr = zeroPageX();
                value = bus.read(addr);
                setFlag(FLAG_CARRY, (value & 0x80) != 0);
                value = (value << 1) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 6;
            }
            case 0x17 -> { addr = zeroPageX(); value = sloM(addr); a |= value; setZN(a); cycleCost = 6; }
            case 0x18 -> setFlag(FLAG_CARRY, false);
            case 0x19 -> { a |= bus.read(absoluteYReadCycles()); setZN(a); cycleCost = 4 + pageCycle(); }
            // Single-byte NOPs fetch no operand and keep the default 2 cycles.
            case 0x1A, 0x3A, 0x5A, 0x7A, 0xDA, 0xEA, 0xFA -> {
                // NOPs
            }
            case 0x1B -> { addr = absoluteY(); value = sloM(addr); a |= value; setZN(a); cycleCost = 7; }
            // These NOPs do the indexed read and pay the page-cross cycle just like real
            // absolute,X loads.
            case 0x1C, 0x3C, 0x5C, 0x7C, 0xDC, 0xFC -> { bus.read(absoluteXReadCycles()); cycleCost = 4 + pageCycle(); }
            case 0x1D -> { a |= bus.read(absoluteXReadCycles()); setZN(a); cycleCost = 4 + pageCycle(); }
            case 0x1E -> {
                addr = absoluteX();
                value = bus.read(addr);
                setFlag(FLAG_CARRY, (value & 0x80) != 0);
                value = (value << 1) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 7;
            }
            case 0x1F -> { addr = absoluteX(); value = sloM(addr); a |= value; setZN(a); cycleCost = 7; }
            // JSR pushes the address of its last operand byte (pc - 1), high byte first, and RTS
            // adds one back. A JSR at $8000 pushes $8002, and RTS resumes at $8003.
            case 0x20 -> {
                int target = fetch16();
                int returnAddress = (pc - 1) & 0xFFFF;
                push(returnAddress >> 8);
                push(returnAddress);
                pc = target;
                cycleCost = 6;
            }
            case 0x21 -> { a &= bus.read(indirectX()); setZN(a); cycleCost = 6; }
            case 0x23 -> { addr = indirectX(); value = rlaM(addr); a &= value; setZN(a); cycleCost = 8; }
            // BIT takes Z from A AND memory, but copies N and V straight from bits 7 and 6 of
            // memory. A is unchanged.
            case 0x24 -> {
                value = bus.read(zeroPage());
                setFlag(FLAG_ZERO, (a & value) == 0);
                setFlag(FLAG_NEGATIVE, (value & 0x80) != 0);
                setFlag(FLAG_OVERFLOW, (value & 0x40) != 0);
                cycleCost = 3;
            }
            case 0x25 -> { a &= bus.read(zeroPage()); setZN(a); cycleCost = 3; }
            case 0x26 -> {
                addr = zeroPage();
                value = bus.read(addr);
                oldCarry = (p & FLAG_CARRY) != 0 ? 1 : 0;
                setFlag(FLAG_CARRY, (value & 0x80) != 0);
                value = ((value << 1) | oldCarry) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 5;
            }
            case 0x27 -> { addr = zeroPage(); value = rlaM(addr); a &= value; setZN(a); cycleCost = 5; }
            // PLP clears break and sets unused after the pull, matching how p looks outside the
            // stack.
            case 0x28 -> {
                p = pop();
                p &= ~FLAG_BREAK;
                p |= FLAG_UNUSED;
                cycleCost = 4;
            }
            case 0x29 -> { a &= fetch8(); setZN(a); }
            case 0x2A -> {
                oldCarry = (p & FLAG_CARRY) != 0 ? 1 : 0;
                setFlag(FLAG_CARRY, (a & 0x80) != 0);
                a = ((a << 1) | oldCarry) & 0xFF;
                setZN(a);
            }
            // ANC: AND immediate, then C copies bit 7 of the result, the same bit that sets N.
            case 0x0B, 0x2B -> { a &= fetch8(); setZN(a); setFlag(FLAG_CARRY, (a & 0x80) != 0); }
            case 0x2C -> {
                value = bus.read(fetch16());
                setFlag(FLAG_ZERO, (a & value) == 0);
                setFlag(FLAG_NEGATIVE, (value & 0x80) != 0);
                setFlag(FLAG_OVERFLOW, (value & 0x40) != 0);
                cycleCost = 4;
            }
            case 0x2D -> { a &= bus.read(fetch16()); setZN(a); cycleCost = 4; }
            case 0x2E -> {
                addr = fetch16();
                value = bus.read(addr);
                oldCarry = (p & FLAG_CARRY) != 0 ? 1 : 0;
                setFlag(FLAG_CARRY, (value & 0x80) != 0);
                value = ((value << 1) | oldCarry) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 6;
            }
            case 0x2F -> { addr = fetch16(); value = rlaM(addr); a &= value; setZN(a); cycleCost = 6; }
            case 0x30 -> cycleCost = branch((p & FLAG_NEGATIVE) != 0);
            case 0x31 -> { a &= bus.read(indirectYReadCycles()); setZN(a); cycleCost = 5 + pageCycle(); }
            case 0x33 -> { addr = indirectY(); value = rlaM(addr); a &= value; setZN(a); cycleCost = 8; }
            case 0x35 -> { a &= bus.read(zeroPageX()); setZN(a); cycleCost = 4; }
            case 0x36 -> {
                addr = zeroPageX();
                value = bus.read(addr);
                oldCarry = (p & FLAG_CARRY) != 0 ? 1 : 0;
                setFlag(FLAG_CARRY, (value & 0x80) != 0);
                value = ((value << 1) | oldCarry) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 6;
            }
            case 0x37 -> { addr = zeroPageX(); value = rlaM(addr); a &= value; setZN(a); cycleCost = 6; }
            case 0x38 -> setFlag(FLAG_CARRY, true);
            case 0x39 -> { a &= bus.read(absoluteYReadCycles()); setZN(a); cycleCost = 4 + pageCycle(); }
            case 0x3B -> { addr = absoluteY(); value = rlaM(addr); a &= value; setZN(a); cycleCost = 7; }
            case 0x3D -> { a &= bus.read(absoluteXReadCycles()); setZN(a); cycleCost = 4 + pageCycle(); }
            case 0x3E -> {
                addr = absoluteX();
                value = bus.read(addr);
                oldCarry = (p & FLAG_CARRY) != 0 ? 1 : 0;
                setFlag(FLAG_CARRY, (value & 0x80) != 0);
                value = ((value << 1) | oldCarry) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 7;
            }
            case 0x3F -> { addr = absoluteX(); value = rlaM(addr); a &= value; setZN(a); cycleCost = 7; }
            // RTI pulls in the reverse of the interrupt push order: status, then pc low, then pc
            // high. Unlike RTS, it does not add one to the address.
            case 0x40 -> { // RTI
                // Java binds & tighter than |, so this is (pop & ~BREAK) | UNUSED.
                p = pop() & ~FLAG_BREAK | FLAG_UNUSED;
                int resumeLo = pop();
                int resumeHi = pop();
                pc = resumeLo | (resumeHi << 8);
                cycleCost = 6;
            }
            case 0x41 -> { a ^= bus.read(indirectX()); setZN(a); cycleCost = 6; }
            case 0x43 -> { addr = indirectX(); value = sreM(addr); a ^= value; setZN(a); cycleCost = 8; }
            case 0x45 -> { a ^= bus.read(zeroPage()); setZN(a); cycleCost = 3; }
            case 0x46 -> {
                addr = zeroPage();
                value = bus.read(addr);
                setFlag(FLAG_CARRY, (value & 0x01) != 0);
                value = (value >>> 1) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 5;
            }
            case 0x47 -> { addr = zeroPage(); value = sreM(addr); a ^= value; setZN(a); cycleCost = 5; }
            case 0x48 -> { push(a); cycleCost = 3; }
            case 0x49 -> { a ^= fetch8(); setZN(a); }
            case 0x4A -> {
                setFlag(FLAG_CARRY, (a & 0x01) != 0);
                a = (a >>> 1) & 0xFF;
                setZN(a);
            }
            // ALR: AND immediate, then a logical shift right of A, with C taking the bit shifted
            // out. A $FF with operand $03 gives $03, so C is set and A becomes $01.
            case 0x4B -> { a &= fetch8(); setFlag(FLAG_CARRY, (a & 0x01) != 0); a = (a >>> 1) & 0xFF; setZN(a); }
            case 0x4C -> { pc = fetch16(); cycleCost = 3; }
            case 0x4D -> { a ^= bus.read(fetch16()); setZN(a); cycleCost = 4; }
            case 0x4E -> {
                addr = fetch16();
                value = bus.read(addr);
                setFlag(FLAG_CARRY, (value & 0x01) != 0);
                value = (value >>> 1) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 6;
            }
            case 0x4F -> { addr = fetch16(); value = sreM(addr); a ^= value; setZN(a); cycleCost = 6; }
            case 0x50 -> cycleCost = branch((p & FLAG_OVERFLOW) == 0);
            case 0x51 -> { a ^= bus.read(indirectYReadCycles()); setZN(a); cycleCost = 5 + pageCycle(); }
            case 0x53 -> { addr = indirectY(); value = sreM(addr); a ^= value; setZN(a); cycleCost = 8; }
            case 0x55 -> { a ^= bus.read(zeroPageX()); setZN(a); cycleCost = 4; }
            case 0x56 -> {
                addr = zeroPageX();
                value = bus.read(addr);
                setFlag(FLAG_CARRY, (value & 0x01) != 0);
                value = (value >>> 1) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 6;
            }
            case 0x57 -> { addr = zeroPageX(); value = sreM(addr); a ^= value; setZN(a); cycleCost = 6; }
            case 0x58 -> setFlag(FLAG_INTERRUPT, false);
            case 0x59 -> { a ^= bus.read(absoluteYReadCycles()); setZN(a); cycleCost = 4 + pageCycle(); }
            case 0x5B -> { addr = absoluteY(); value = sreM(addr); a ^= value; setZN(a); cycleCost = 7; }
            case 0x5D -> { a ^= bus.read(absoluteXReadCycles()); setZN(a); cycleCost = 4 + pageCycle(); }
            case 0x5E -> {
                addr = absoluteX();
                value = bus.read(addr);
                setFlag(FLAG_CARRY, (value & 0x01) != 0);
                value = (value >>> 1) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 7;
            }
            case 0x5F -> { addr = absoluteX(); value = sreM(addr); a ^= value; setZN(a); cycleCost = 7; }
            case 0x60 -> { // RTS
                // Java evaluates the operands left to right, so the first pull is the low byte,
                // matching the order JSR pushed.
                int target = pop() | (pop() << 8);
                pc = (target + 1) & 0xFFFF;
                cycleCost = 6;
            }
            case 0x61 -> { adc(bus.read(indirectX())); cycleCost = 6; }
            // RRA: the bit rotated out by the helper becomes adc's carry-in.
            case 0x63 -> { addr = indirectX(); value = rraM(addr); adc(value); cycleCost = 8; }
            case 0x65 -> { adc(bus.read(zeroPage())); cycleCost = 3; }
            case 0x66 -> {
                addr = zeroPage();
                value = bus.read(addr);
                oldCarry = (p & FLAG_CARRY) != 0 ? 0x80 : 0x00;
                setFlag(FLAG_CARRY, (value & 0x01) != 0);
                value = ((value >>> 1) | oldCarry) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 5;
            }
            case 0x67 -> { addr = zeroPage(); value = rraM(addr); adc(value); cycleCost = 5; }
            case 0x68 -> { a = pop(); setZN(a); cycleCost = 4; }
            case 0x69 -> adc(fetch8());
            case 0x6A -> {
                oldCarry = (p & FLAG_CARRY) != 0 ? 0x80 : 0x00;
                setFlag(FLAG_CARRY, (a & 0x01) != 0);
                a = ((a >>> 1) | oldCarry) & 0xFF;
                setZN(a);
            }
            // AND immediate, then rotate A right with the old C entering bit 7. C then copies bit
            // 6, and V is bit 6 XOR bit 5. With A $FF, operand $FF and C clear, the result is $7F,
            // so C is set and V is clear.
            case 0x6B -> { // ARR
                a &= fetch8();
                oldCarry = (p & FLAG_CARRY) != 0 ? 0x80 : 0x00;
                a = ((a >>> 1) | oldCarry) & 0xFF;
                setZN(a);
                setFlag(FLAG_CARRY, (a & 0x40) != 0);
                setFlag(FLAG_OVERFLOW, (((a >>> 6) ^ (a >>> 5)) & 0x01) != 0);
            }
            case 0x6C -> { // JMP indirect with page wrap bug
                int ptr = fetch16();
                int lo = bus.read(ptr);
                // The high byte is fetched from the same page as ptr: ptr $02FF takes the low byte
                // from $02FF and the high byte from $0200.
                int hi = bus.read((ptr & 0xFF00) | ((ptr + 1) & 0x00FF));
                pc = lo | (hi << 8);
                cycleCost = 5;
            }
            case 0x6D -> { adc(bus.read(fetch16())); cycleCost = 4; }
            case 0x6E -> {
                addr = fetch16();
                value = bus.read(addr);
                oldCarry = (p & FLAG_CARRY) != 0 ? 0x80 : 0x00;
                setFlag(FLAG_CARRY, (value & 0x01) != 0);
                value = ((value >>> 1) | oldCarry) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 6;
            }
            case 0x6F -> { addr = fetch16(); value = rraM(addr); adc(value); cycleCost = 6; }
            case 0x70 -> cycleCost = branch((p & FLAG_OVERFLOW) != 0);
            case 0x71 -> { adc(bus.read(indirectYReadCycles())); cycleCost = 5 + pageCycle(); }
            case 0x73 -> { addr = indirectY(); value = rraM(addr); adc(value); cycleCost = 8; }
            case 0x75 -> { adc(bus.read(zeroPageX())); cycleCost = 4; }
            case 0x76 -> {
                addr = zeroPageX();
                value = bus.read(addr);
                oldCarry = (p & FLAG_CARRY) != 0 ? 0x80 : 0x00;
                setFlag(FLAG_CARRY, (value & 0x01) != 0);
                value = ((value >>> 1) | oldCarry) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 6;
            }
            case 0x77 -> { addr = zeroPageX(); value = rraM(addr); adc(value); cycleCost = 6; }
            case 0x78 -> setFlag(FLAG_INTERRUPT, true);
            case 0x79 -> { adc(bus.read(absoluteYReadCycles())); cycleCost = 4 + pageCycle(); }
            case 0x7B -> { addr = absoluteY(); value = rraM(addr); adc(value); cycleCost = 7; }
            case 0x7D -> { adc(bus.read(absoluteXReadCycles())); cycleCost = 4 + pageCycle(); }
            case 0x7E -> {
                addr = absoluteX();
                value = bus.read(addr);
                oldCarry = (p & FLAG_CARRY) != 0 ? 0x80 : 0x00;
                setFlag(FLAG_CARRY, (value & 0x01) != 0);
                value = ((value >>> 1) | oldCarry) & 0xFF;
                bus.write(addr, value);
                setZN(value);
                cycleCost = 7;
            }
            case 0x7F -> { addr = absoluteX(); value = rraM(addr); adc(value); cycleCost = 7; }

            // ── Store / Load ──
            case 0x80, 0x82, 0x89, 0xC2, 0xE2 -> { fetch8(); } // DOP
            case 0x81 -> { bus.write(indirectX(), a); cycleCost = 6; }
            // SAX stores A AND X without changing flags or either register.
            case 0x83 -> { bus.write(indirectX(), a & x); cycleCost = 6; }
            case 0x84 -> { bus.write(zeroPage(), y); cycleCost = 3; }
            case 0x85 -> { bus.write(zeroPage(), a); cycleCost = 3; }
            case 0x86 -> { bus.write(zeroPage(), x); cycleCost = 3; }
            case 0x87 -> { addr = zeroPage(); bus.write(addr, a & x); cycleCost = 3; }
            case 0x88 -> { y = (y - 1) & 0xFF; setZN(y); }
            case 0x8A -> { a = x; setZN(a); }
            case 0x8C -> { bus.write(fetch16(), y); cycleCost = 4; }
            case 0x8D -> { bus.write(fetch16(), a); cycleCost = 4; }
            case 0x8E -> { bus.write(fetch16(), x); cycleCost = 4; }
            case 0x8F -> { addr = fetch16(); bus.write(addr, a & x); cycleCost = 4; }
            case 0x90 -> cycleCost = branch((p & FLAG_CARRY) == 0);
            case 0x91 -> { bus.write(indirectY(), a); cycleCost = 6; }
            case 0x94 -> { bus.write(zeroPageX(), y); cycleCost = 4; }
            case 0x95 -> { bus.write(zeroPageX(), a); cycleCost = 4; }
            case 0x96 -> { bus.write(zeroPageY(), x); cycleCost = 4; }
            case 0x97 -> { addr = zeroPageY(); bus.write(addr, a & x); cycleCost = 4; }
            case 0x98 -> { a = y; setZN(a); }
            // Indexed stores use the non-tracking helpers and a fixed cost, with no separate
            // page-cross cycle.
            case 0x99 -> { bus.write(absoluteY(), a); cycleCost = 5; }
            // TXS copies X into sp and, unlike TSX (0xBA), leaves the flags alone.
            case 0x9A -> { sp = x; }
            case 0x9D -> { bus.write(absoluteX(), a); cycleCost = 5; }
            case 0xA0 -> ldy(fetch8());
            case 0xA1 -> { lda(bus.read(indirectX())); cycleCost = 6; }
            case 0xA2 -> ldx(fetch8());
            case 0xA3 -> { lax(bus.read(indirectX())); cycleCost = 6; }
            case 0xA4 -> { ldy(bus.read(zeroPage())); cycleCost = 3; }
            case 0xA5 -> { lda(bus.read(zeroPage())); cycleCost = 3; }
            case 0xA6 -> { ldx(bus.read(zeroPage())); cycleCost = 3; }
            case 0xA7 -> { lax(bus.read(zeroPage())); cycleCost = 3; }
            case 0xA8 -> { y = a; setZN(y); }
            case 0xA9 -> lda(fetch8());
            case 0xAA -> { x = a; setZN(x); }
            case 0xAC -> { ldy(bus.read(fetch16())); cycleCost = 4; }
            case 0xAD -> { lda(bus.read(fetch16())); cycleCost = 4; }
            case 0xAE -> { ldx(bus.read(fetch16())); cycleCost = 4; }
            case 0xAF -> { lax(bus.read(fetch16())); cycleCost = 4; }
            case 0xB0 -> cycleCost = branch((p & FLAG_CARRY) != 0);
            case 0xB1 -> { lda(bus.read(indirectYReadCycles())); cycleCost = 5 + pageCycle(); }
            case 0xB3 -> { lax(bus.read(indirectYReadCycles())); cycleCost = 5 + pageCycle(); }
            case 0xB4 -> { ldy(bus.read(zeroPageX())); cycleCost = 4; }
            case 0xB5 -> { lda(bus.read(zeroPageX())); cycleCost = 4; }
            case 0xB6 -> { ldx(bus.read(zeroPageY())); cycleCost = 4; }
            case 0xB7 -> { lax(bus.read(zeroPageY())); cycleCost = 4; }
            case 0xB8 -> setFlag(FLAG_OVERFLOW, false);
            case 0xB9 -> { lda(bus.read(absoluteYReadCycles())); cycleCost = 4 + pageCycle(); }
            case 0xBA -> { x = sp; setZN(x); }
            // LAS puts memory AND sp into A, X and sp together and pays the page-cross read cycle.
            // Memory $F0 with sp $FD gives $F0 in all three and sets N.
            case 0xBB -> { addr = absoluteYReadCycles(); value = bus.read(addr) & sp; a = x = sp = value; setZN(a); cycleCost = 4 + pageCycle(); }
            case 0xBC -> { ldy(bus.read(absoluteXReadCycles())); cycleCost = 4 + pageCycle(); }
            case 0xBD -> { lda(bus.read(absoluteXReadCycles())); cycleCost = 4 + pageCycle(); }
            case 0xBE -> { ldx(bus.read(absoluteYReadCycles())); cycleCost = 4 + pageCycle(); }
            case 0xBF -> { lax(bus.read(absoluteYReadCycles())); cycleCost = 4 + pageCycle(); }
            case 0xC0 -> cmp(y, fetch8());
            case 0xC1 -> { cmp(a, bus.read(indirectX())); cycleCost = 6; }
            case 0xC3 -> { addr = indirectX(); value = dcpM(addr); cmp(a, value); cycleCost = 8; }
            case 0xC4 -> { cmp(y, bus.read(zeroPage())); cycleCost = 3; }
            case 0xC5 -> { cmp(a, bus.read(zeroPage())); cycleCost = 3; }
            // DEC memory: Z and N come from the decremented byte, and C is untouched.
            case 0xC6 -> { addr = zeroPage(); value = (bus.read(addr) - 1) & 0xFF; bus.write(addr, value); setZN(value); cycleCost = 5; }
            case 0xC7 -> { addr = zeroPage(); value = dcpM(addr); cmp(a, value); cycleCost = 5; }
            case 0xC8 -> { y = (y + 1) & 0xFF; setZN(y); }
            case 0xC9 -> cmp(a, fetch8());
            case 0xCA -> { x = (x - 1) & 0xFF; setZN(x); }
            case 0xCB -> { // AXS / SBX
                value = fetch8();
                // Subtracts the immediate from A AND X with no carry-in and no V update, and C
                // means no borrow. With A $0F, X $FF and operand $10, $0F - $10 gives -1, so C
                // clears and X becomes $FF with N set.
                int result = (a & x) - value;
                setFlag(FLAG_CARRY, result >= 0);
                x = result & 0xFF;
                setZN(x);
            }
            case 0xCC -> { cmp(y, bus.read(fetch16())); cycleCost = 4; }
            case 0xCD -> { cmp(a, bus.read(fetch16())); cycleCost = 4; }
            case 0xCE -> { addr = fetch16(); value = (bus.read(addr) - 1) & 0xFF; bus.write(addr, value); setZN(value); cycleCost = 6; }
            case 0xCF -> { addr = fetch16(); value = dcpM(addr); cmp(a, value); cycleCost = 6; }
            case 0xD0 -> cycleCost = branch((p & FLAG_ZERO) == 0);
            case 0xD1 -> { cmp(a, bus.read(indirectYReadCycles())); cycleCost = 5 + pageCycle(); }
            case 0xD3 -> { addr = indirectY(); value = dcpM(addr); cmp(a, value); cycleCost = 8; }
            case 0xD5 -> { cmp(a, bus.read(zeroPageX())); cycleCost = 4; }
            case 0xD6 -> { addr = zeroPageX(); value = (bus.read(addr) - 1) & 0xFF; bus.write(addr, value); setZN(value); cycleCost = 6; }
            case 0xD7 -> { addr = zeroPageX(); value = dcpM(addr); cmp(a, value); cycleCost = 6; }
            case 0xD8 -> setFlag(FLAG_DECIMAL, false);
            case 0xD9 -> { cmp(a, bus.read(absoluteYReadCycles())); cycleCost = 4 + pageCycle(); }
            case 0xDB -> { addr = absoluteY(); value = dcpM(addr); cmp(a, value); cycleCost = 7; }
            case 0xDD -> { cmp(a, bus.read(absoluteXReadCycles())); cycleCost = 4 + pageCycle(); }
            case 0xDE -> { addr = absoluteX(); value = (bus.read(addr) - 1) & 0xFF; bus.write(addr, value); setZN(value); cycleCost = 7; }
            case 0xDF -> { addr = absoluteX(); value = dcpM(addr); cmp(a, value); cycleCost = 7; }
            case 0xE0 -> cmp(x, fetch8());
            case 0xE1 -> { sbc(bus.read(indirectX())); cycleCost = 6; }
            case 0xE3 -> { addr = indirectX(); value = isbM(addr); sbc(value); cycleCost = 8; }
            case 0xE4 -> { cmp(x, bus.read(zeroPage())); cycleCost = 3; }
            case 0xE5 -> { sbc(bus.read(zeroPage())); cycleCost = 3; }
            case 0xE6 -> { addr = zeroPage(); value = (bus.read(addr) + 1) & 0xFF; bus.write(addr, value); setZN(value); cycleCost = 5; }
            case 0xE7 -> { addr = zeroPage(); value = isbM(addr); sbc(value); cycleCost = 5; }
            case 0xE8 -> { x = (x + 1) & 0xFF; setZN(x); }
            // 0xEB runs the same path as the documented immediate SBC.
            case 0xE9, 0xEB -> sbc(fetch8());
            case 0xEC -> { cmp(x, bus.read(fetch16())); cycleCost = 4; }
            case 0xED -> { sbc(bus.read(fetch16())); cycleCost = 4; }
            case 0xEE -> { addr = fetch16(); value = (bus.read(addr) + 1) & 0xFF; bus.write(addr, value); setZN(value); cycleCost = 6; }
            case 0xEF -> { addr = fetch16(); value = isbM(addr); sbc(value); cycleCost = 6; }
            case 0xF0 -> cycleCost = branch((p & FLAG_ZERO) != 0);
            case 0xF1 -> { sbc(bus.read(indirectYReadCycles())); cycleCost = 5 + pageCycle(); }
            case 0xF3 -> { addr = indirectY(); value = isbM(addr); sbc(value); cycleCost = 8; }
            case 0xF5 -> { sbc(bus.read(zeroPageX())); cycleCost = 4; }
            case 0xF6 -> { addr = zeroPageX(); value = (bus.read(addr) + 1) & 0xFF; bus.write(addr, value); setZN(value); cycleCost = 6; }
            case 0xF7 -> { addr = zeroPageX(); value = isbM(addr); sbc(value); cycleCost = 6; }
            case 0xF8 -> setFlag(FLAG_DECIMAL, true);
            case 0xF9 -> { sbc(bus.read(absoluteYReadCycles())); cycleCost = 4 + pageCycle(); }
            case 0xFB -> { addr = absoluteY(); value = isbM(addr); sbc(value); cycleCost = 7; }
            case 0xFD -> { sbc(bus.read(absoluteXReadCycles())); cycleCost = 4 + pageCycle(); }
            case 0xFE -> { addr = absoluteX(); value = (bus.read(addr) + 1) & 0xFF; bus.write(addr, value); setZN(value); cycleCost = 7; }
            case 0xFF -> { addr = absoluteX(); value = isbM(addr); sbc(value); cycleCost = 7; }
            case 0x02, 0x12, 0x22, 0x32, 0x42, 0x52, 0x62, 0x72, 0x92, 0xB2, 0xD2, 0xF2 -> {
                // KIL / JAM — halt CPU
                halted = true;
                // instructions has already been counted, but returning here skips cycles and the
                // trace. pc has moved past the opcode, while fault reports startPc.
                fault = String.format("CPU KIL opcode %02X at $%04X", opcode, startPc);
                return 0;
            }
            // Any opcode without a case also halts, reported as unimplemented.
            default -> {
                halted = true;
                fault = String.format("Unimplemented opcode %02X at $%04X", opcode, startPc);
                return 0;
            }
        }

        cycles += cycleCost;

        // Each entry shows the address, the opcode and the two raw following bytes, then the
        // registers before execution, then pc, A and P after it.
        if (doTrace) {
            String entry = String.format(
                    "%04X: %02X %02X %02X | A%02X X%02X Y%02X S%02X P%02X -> PC%04X A%02X P%02X",
                    startPc, opcode, savedOp1, savedOp2,
                    savedA, savedX, savedY, savedS, savedP,
                    pc, a, p);
            // Keeps only the newest 28 entries by dropping the oldest first.
            if (trace.size() >= 28) trace.removeFirst();
            trace.addLast(entry);
        }

        return cycleCost;
    }

    /** Enable/disable CPU instruction tracing. */
    public void setTraceEnabled(boolean enabled) {
        // Disabling also discards the collected entries, so re-enabling starts from an empty
        // trace.
        this.traceEnabled = enabled;
        if (!enabled) trace.clear();
    }

    public boolean isTraceEnabled() { return traceEnabled; }

    /**
     * NMI checks only halted and ignores the interrupt-disable flag. It pushes pc high, pc low,
     * then status with break clear, sets I, and loads pc from $FFFA. Its 7 cycles go straight into
     * cycles, since no step result carries them.
     */
    public void nmi() {
        if (halted) return;
        push(pc >> 8);
        push(pc);
        push((p & ~FLAG_BREAK) | FLAG_UNUSED);
        p |= FLAG_INTERRUPT;
        pc = bus.read16(0xFFFA);
        cycles += 7;
    }

    public boolean irq() {
        if (halted || (p & FLAG_INTERRUPT) != 0) return false;
        push(pc >> 8);
        push(pc);
        push((p & ~FLAG_BREAK) | FLAG_UNUSED);
        p |= FLAG_INTERRUPT;
        pc = bus.read16(0xFFFE);
        cycles += 7;
        return true;
    }

    /**
     * Joins the entries with newlines, oldest first, or returns placeholder text when there are
     * none.
     */
    public String trace() {
        if (trace.isEmpty()) return "(no CPU trace entries yet)";
        StringBuilder builder = new StringBuilder();
        for (String item : trace) {
            if (builder.length() > 0) builder.append("\n");
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Two-line summary: the registers and counters, with the halt reason appended only while
     * halted, then the timing statistics.
     */
    public String state() {
        return String.format(
                "PC=$%04X A=%02X X=%02X Y=%02X SP=%02X P=%02X | Instr=%d Cycles=%d%s\nCPU timing: BranchTaken=%d BranchPageCross=%d ReadPageCross=%d",
                pc, a, x, y, sp,
                p, instructions, cycles,
                halted ? " | HALT: " + fault : "",
                branchTaken, branchPageCross, readPageCross);
    }
}
