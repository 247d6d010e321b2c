/*
 * Models a Game Boy cartridge. load parses the header into a mapper kind, a battery flag, a title
 * and a RAM array, and keeps its own copy of the image. Callers then use readRom for
 * 0x0000-0x7FFF, writeControl for writes into that same range, and readRam/writeRam for
 * 0xA000-0xBFFF. The bank registers that writeControl sets decide which slice of rom or ram those
 * reads and writes reach. resetMapper clears the registers but keeps ram, which battery saves
 * export or replace whole, and writeState and readState must keep the same field order.
 */
package com.example.gbemu;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Game-Boy-Modul: Header, ROM-/RAM-Banking (ROM only, MBC1, MBC2, MBC3, MBC5) und Battery-SRAM. */
public final class Cartridge {
    /**
     * Mapper kinds stored in mbc. The values also index typeName's name table, which is why MBC5
     * is 5 and slot 4 there stays empty.
     */
    private static final int ROM_ONLY = 0, MBC1 = 1, MBC2 = 2, MBC3 = 3, MBC5 = 5;

    private byte[] rom = new byte[0];
    private byte[] ram = new byte[0];
    private int type, mbc, romBankCount;
    private boolean battery;
    private String title = "";

    private boolean ramEnabled;
    /**
     * Bank registers written by writeControl. romBank starts at 1, and mode is only read for MBC1.
     */
    private int romBank, ramBank, mode;

    /** Liest den Header (0x147 Typ, 0x148 ROM-Größe, 0x149 RAM-Größe) und setzt den Mapper zurück. */
    public void load(byte[] data) {
        // 0x150 bytes cover every header byte read below, the highest being 0x149.
        if (data == null || data.length < 0x150) {
            throw new IllegalArgumentException("Datei ist zu klein für eine Game-Boy-ROM.");
        }
        type = data[0x147] & 0xFF;
        switch (type) {
            case 0x00: case 0x08: case 0x09: mbc = ROM_ONLY; break;
            case 0x01: case 0x02: case 0x03: mbc = MBC1; break;
            case 0x05: case 0x06: mbc = MBC2; break;
            case 0x0F: case 0x10: case 0x11: case 0x12: case 0x13: mbc = MBC3; break;
            case 0x19: case 0x1A: case 0x1B: case 0x1C: case 0x1D: case 0x1E: mbc = MBC5; break;
            default: throw new IllegalArgumentException(String.format("Cartridge-Typ 0x%02X wird nicht unterstützt.", type));
        }
        // Only these type codes set battery. hasBatteryBackedRam also needs a non-empty RAM array,
        // so code 0x0F, which is not in the RAM list below, reports false.
        battery = type == 0x03 || type == 0x06 || type == 0x09 || type == 0x0F || type == 0x10
                || type == 0x13 || type == 0x1B || type == 0x1E;
        rom = data.clone();
        // Banks are counted from the file itself, so a header that claims more ROM cannot map
        // outside the array.
        romBankCount = Math.max(2, (rom.length + 0x3FFF) / 0x4000);
        int ramSize;
        // MBC2 always gets 512 four-bit cells, whatever byte 0x149 says. Other types read the size
        // code only if their type code is in this list, and an unknown code means no RAM.
        if (mbc == MBC2) ramSize = 512;
        else if (type == 0x02 || type == 0x03 || type == 0x08 || type == 0x09 || type == 0x10
                || type == 0x12 || type == 0x13 || type == 0x1A || type == 0x1B || type == 0x1D || type == 0x1E) {
            switch (data[0x149] & 0xFF) {
                case 1: ramSize = 0x800; break;
                case 2: ramSize = 0x2000; break;
                case 3: ramSize = 0x8000; break;
                case 4: ramSize = 0x20000; break;
                case 5: ramSize = 0x10000; break;
                default: ramSize = 0;
            }
        } else ramSize = 0;
        ram = new byte[ramSize];
        StringBuilder t = new StringBuilder();
        // The title comes from the 16 bytes at 0x134-0x143. Reading stops at the first zero, and
        // bytes outside printable ASCII are dropped, not replaced.
        for (int i = 0x134; i <= 0x143; i++) {
            int c = data[i] & 0xFF;
            if (c == 0) break;
            if (c >= 0x20 && c < 0x7F) t.append((char) c);
        }
        title = t.toString().trim();
        // Load ends with a mapper reset, so loading a second image into the same object does not
        // inherit the previous game's banks.
        resetMapper();
    }

    /** Registers return to their power-on values; the RAM contents stay. */
    public void resetMapper() {
        ramEnabled = false;
        romBank = 1;
        ramBank = 0;
        mode = 0;
    }

    public int readRom(int address) {
        // Folding the address to 15 bits lets callers pass any address; higher bits are ignored.
        address &= 0x7FFF;
        int bank;
        // The lower half maps bank 0, except in MBC1 mode 1, where ramBank supplies bits 5-6:
        // ramBank 1 in mode 1 gives bank 0x20.
        if (address < 0x4000) bank = mbc == MBC1 && mode == 1 ? (ramBank << 5) : 0;
        else if (mbc == MBC1) bank = (ramBank << 5) | romBank;
        else if (mbc == ROM_ONLY) bank = 1;
        else bank = romBank;
        // The modulo mirrors bank numbers past the end. With 64 banks, romBank 5 and ramBank 1
        // give 0x25 = 37, while romBank 1 and ramBank 3 give 0x61 % 64 = 33. The index check
        // covers a last bank shorter than 16 KiB.
        int index = (bank % romBankCount) * 0x4000 + (address & 0x3FFF);
        return index < rom.length ? rom[index] & 0xFF : 0xFF;
    }

    public void writeControl(int address, int value) {
        address &= 0x7FFF;
        value &= 0xFF;
        switch (mbc) {
            case MBC1:
                // Only 0x0A in the low nibble enables RAM: 0x1A enables it and 0x0B disables it.
                if (address < 0x2000) ramEnabled = (value & 0x0F) == 0x0A;
                else if (address < 0x4000) { romBank = value & 0x1F; if (romBank == 0) romBank = 1; }
                else if (address < 0x6000) ramBank = value & 0x03;
                else mode = value & 1;
                break;
            case MBC2:
                // Address bit 8 chooses between RAM enable (clear) and ROM bank (set).
                if (address < 0x4000) {
                    // A write to 0x2100 has bit 8 set and selects ROM bank value & 0x0F, with 0
                    // becoming 1. A write to 0x2000 has the bit clear and switches RAM. Writes at
                    // 0x4000 and above do nothing.
                    if ((address & 0x100) == 0) ramEnabled = (value & 0x0F) == 0x0A;
                    else { romBank = value & 0x0F; if (romBank == 0) romBank = 1; }
                }
                break;
            case MBC3:
                // romBank takes 7 bits, with 0 forced to 1. ramBank keeps the whole byte so
                // ramIndex can tell RAM banks 0-3 from the higher values it refuses.
                if (address < 0x2000) ramEnabled = (value & 0x0F) == 0x0A;
                else if (address < 0x4000) { romBank = value & 0x7F; if (romBank == 0) romBank = 1; }
                else if (address < 0x6000) ramBank = value;
                // 0x6000-0x7FFF latches the clock, which is not emulated.
                break;
            case MBC5:
                // MBC5 keeps a 9-bit romBank and allows bank 0. Writing 0x03 to 0x2000 and then
                // 0x01 to 0x3000 gives bank 0x103. Writes at 0x6000 and above are ignored.
                if (address < 0x2000) ramEnabled = (value & 0x0F) == 0x0A;
                else if (address < 0x3000) romBank = (romBank & 0x100) | value;
                else if (address < 0x4000) romBank = (romBank & 0xFF) | (value & 1) << 8;
                else if (address < 0x6000) ramBank = value & 0x0F;
                break;
            default:
                break;
        }
    }

    /** Offset into ram for 0xA000-0xBFFF, or -1 while RAM is off, absent or a clock register is mapped. */
    private int ramIndex(int address) {
        // A result of -1 makes readRam return 0xFF and writeRam drop the value.
        if (!ramEnabled || ram.length == 0) return -1;
        int offset = address & 0x1FFF;
        // MBC2 ignores banks and mirrors its 512 cells, so 0xA205 maps to 0x205 & 0x1FF = 5.
        if (mbc == MBC2) return offset & 0x1FF;
        int bank;
        // MBC1 selects the RAM bank with ramBank only in mode 1; in mode 0 RAM stays on bank 0.
        if (mbc == MBC1) bank = mode == 1 ? ramBank : 0;
        else if (mbc == MBC3 && ramBank > 3) return -1;
        else bank = ramBank;
        // The modulo mirrors a smaller chip: with 0x800 bytes, 0xA900 maps to 0x900 % 0x800 =
        // 0x100.
        return (bank * 0x2000 + offset) % ram.length;
    }

    public int readRam(int address) {
        int i = ramIndex(address);
        if (i < 0) return 0xFF;
        // MBC2 stores 4-bit values; the upper nibble reads as 1s.
        return mbc == MBC2 ? 0xF0 | (ram[i] & 0x0F) : ram[i] & 0xFF;
    }

    public void writeRam(int address, int value) {
        int i = ramIndex(address);
        // MBC2 keeps only the low nibble, so writing 0xAB stores 0x0B, which readRam returns as
        // 0xFB.
        if (i >= 0) ram[i] = (byte) (mbc == MBC2 ? value & 0x0F : value);
    }

    public boolean hasBatteryBackedRam() { return battery && ram.length > 0; }
    public int getRamSize() { return ram.length; }
    public byte[] copyBatteryRam() { return ram.clone(); }

    public void loadBatteryRam(byte[] data) {
        // The size must match exactly, so a save made for another RAM size is rejected rather than
        // partly copied.
        if (data == null || data.length != ram.length) {
            throw new IllegalArgumentException("Battery-SRAM hat eine falsche Größe.");
        }
        System.arraycopy(data, 0, ram, 0, ram.length);
    }

    public String getTitle() { return title; }

    public String typeName() {
        // Indexed by mbc; slot 4 holds an empty name because no mapper kind uses that value.
        String base = new String[] {"ROM", "MBC1", "MBC2", "MBC3", "", "MBC5"}[mbc];
        String ramPart = ram.length > 0 ? "+RAM" : "";
        return String.format("%s%s%s (0x%02X)", base, ramPart, battery ? "+BATTERY" : "", type);
    }

    public int getRomSize() { return rom.length; }

    public String debugBankState() {
        return String.format("%s ROM-Bank=%d RAM-Bank=%d RAM=%s Mode=%d",
                typeName(), romBank, ramBank, ramEnabled ? "an" : "aus", mode);
    }

    void writeState(DataOutput out) throws IOException {
        out.writeBoolean(ramEnabled); out.writeInt(romBank); out.writeInt(ramBank); out.writeInt(mode);
        // The RAM length goes before the bytes so readState can refuse a state saved from a
        // cartridge with a different RAM size.
        out.writeInt(ram.length); out.write(ram);
    }

    void readState(DataInput in) throws IOException {
        ramEnabled = in.readBoolean(); romBank = in.readInt(); ramBank = in.readInt(); mode = in.readInt();
        if (in.readInt() != ram.length) throw new IOException("Save-State-RAM passt nicht zu dieser Cartridge.");
        in.readFully(ram);
    }
}
