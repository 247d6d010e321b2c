/*
 * Parses an iNES or NES 2.0 ROM image into PRG and CHR arrays, settles the mapper number and
 * PAL/NTSC timing, and then emulates the cartridge's bank switching for the CPU and PPU buses. The
 * constructor checks the header, copies the payloads, computes CRC32s and ends with resetMapper,
 * which seeds every per-mapper register. At run time cpuWrite updates the registers of the active
 * mapper, and cpuRead, ppuRead, ppuWrite and mapNametable turn bus addresses into offsets in prg,
 * chr or the 8 KiB prgRam through those registers. Each of these methods dispatches on the mapper
 * field with its own if chain. For mappers 4 and 37 the host drives the IRQ counter through
 * clockMapperIrq and polls irqPending.
 */
package com.example.gbemu;

import java.util.Arrays;
import java.util.Locale;
import java.util.zip.CRC32;

public final class NesCartridge {
    /**
     * Pairs the chosen timing with a label naming the rule that decided it; the label is what
     * timingSource() and info() report.
     */
    private static final class RegionGuess {
        final boolean pal;
        final String source;

        RegionGuess(boolean pal, String source) {
            this.pal = pal;
            this.source = source;
        }
    }

    /**
     * PRG ROM copied out of the file; its length is a nonzero multiple of 16 KiB because the
     * constructor rejects a zero bank count.
     */
    private final byte[] prg;
    /**
     * Either a copy of the CHR ROM or, when the header declares no CHR banks, a fresh zeroed 8 KiB
     * array that ppuWrite may change.
     */
    private final byte[] chr;
    /**
     * Gates ppuWrite: when false, every PPU write is dropped.
     */
    private final boolean chrRam;
    /**
     * The header's mapper number, except when the CRC check in the constructor replaces 4 with 37.
     */
    private final int mapper;
    private final int submapper;
    /**
     * Chooses between the two mapper 34 layouts: registers at $7FFD-$7FFF with two 4K CHR banks,
     * or a single bus-conflicted PRG register at $8000 and up.
     */
    private final boolean mapper34Nina;
    /**
     * When set, mapNametable returns the logical table unchanged, and the mirroring writes of
     * mappers 9, 10, 4 and 37 are ignored.
     */
    private final boolean fourScreen;
    private final boolean battery;
    private final boolean palTiming;
    private final String timingSource;
    private final boolean nes2Header;
    /**
     * CRC32 of the entire file, including header, trainer and any trailing bytes.
     */
    private final long crc32;
    /**
     * Backs $6000-$7FFF through address & 0x1FFF. It starts zeroed, and because it is private with
     * no accessor, this class never loads or saves it.
     */
    private final byte[] prgRam = new byte[0x2000];

    /**
     * Starts from header bit 0 of byte 6; only the mirroring writes of mappers 9, 10, 4 and 37
     * change it later.
     */
    private boolean verticalMirroring;

    private int uxromBank;
    private int cnromChrBank;
    private int axromPrgBank;
    private int axromNtPage;
    private int gxromPrgBank;
    private int gxromChrBank;
    private int mmc2PrgBank;
    private int mmc2Chr0Fd;
    private int mmc2Chr0Fe;
    private int mmc2Chr1Fd;
    private int mmc2Chr1Fe;
    /**
     * Each latch holds 0xFD or 0xFE and picks which of the two CHR registers serves its 4K half;
     * both start at 0xFE.
     */
    private int mmc2Latch0 = 0xFE;
    private int mmc2Latch1 = 0xFE;
    private int colorDreamsPrgBank;
    private int colorDreamsChrBank;
    private int mapper34PrgBank;
    private int mapper34Chr0;
    private int mapper34Chr1;
    private int mapper71PrgBank;
    private int mapper71NtPage;
    private boolean mapper71OneScreen;
    /**
     * Counts register writes; only mapperState reports it.
     */
    private long mapperWrites;
    /**
     * Incremented on every write that can change CHR banking and on reset, so a cache keyed on it
     * knows when to rebuild. Latch flips done by the PPU read path do not increment it, which is
     * why usesMmcChrLatch is exposed.
     */
    private long chrMapEpoch;

    /**
     * A five-bit serial shift register carrying a sentinel 1 in bit 4. When the sentinel reaches
     * bit 0, the next write is the fifth one and completes the value.
     */
    private int mmc1Shift = 0x10;
    /**
     * 0x0C is PRG mode 3, with the last 16K bank fixed at $C000, together with 8K CHR mode and
     * mirroring mode 0.
     */
    private int mmc1Control = 0x0C;
    private int mmc1Chr0;
    private int mmc1Chr1;
    private int mmc1Prg;
    private boolean mmc1PrgRamEnable = true;

    private int mmc3BankSelect;
    /**
     * R0-R5 select CHR banks and R6-R7 select PRG banks; the low three bits of mmc3BankSelect
     * choose which one a $8001 write fills.
     */
    private final int[] mmc3BankRegs = new int[8];
    private boolean mmc3PrgMode;
    private boolean mmc3ChrInvert;
    private boolean mmc3PrgRamEnable = true;
    private boolean mmc3PrgRamWriteProtect;
    private int mmc3IrqCounter;
    private int mmc3IrqLatch;
    private boolean mmc3IrqReload;
    private boolean mmc3IrqEnabled;
    private boolean mmc3IrqPending;
    private long mmc3IrqClocks;
    /**
     * A three-bit outer bank written through $6000-$7FFF on mapper 37; mapper37PrgBank and
     * mapper37ChrBank read it.
     */
    private int mapper37OuterBank;

    public NesCartridge(byte[] rom) {
        // Passing a null name makes region detection skip the filename rules.
        this(rom, null);
    }

    public NesCartridge(byte[] rom, String romName) {
        // The header is 16 bytes, so shorter input is rejected before any index into it.
        if (rom == null || rom.length < 16) {
            throw new IllegalArgumentException("File is too small to be an iNES ROM.");
        }
        if ((rom[0] & 0xFF) != 'N' || (rom[1] & 0xFF) != 'E' || (rom[2] & 0xFF) != 'S' || (rom[3] & 0xFF) != 0x1A) {
            throw new IllegalArgumentException("Invalid iNES header (NES\\x1A). ");
        }

        // PRG is counted in 16 KiB units and CHR in 8 KiB units.
        int prgBanks = rom[4] & 0xFF;
        int chrBanks = rom[5] & 0xFF;
        int flags6 = rom[6] & 0xFF;
        int flags7 = rom[7] & 0xFF;
        // Region detection runs first; detectRegion repeats the NES 2.0 test on its own.
        RegionGuess region = detectRegion(rom, romName, flags7);
        palTiming = region.pal;
        timingSource = region.source;
        // NES 2.0 is recognised when bits 2-3 of byte 7 equal binary 10.
        nes2Header = (flags7 & 0x0C) == 0x08;
        int mapperEnum = flags7 & 0xF0;
        // The high nibble of byte 6 gives the low four mapper bits and byte 7 gives the high four.
        // For example, flags6 0x41 with flags7 0x00 yields mapper 4 with vertical mirroring.
        int parsedMapper = mapperEnum | (flags6 >>> 4);
        int parsedSubmapper = 0;
        if (nes2Header && rom.length > 8) {
            // NES 2.0 extends the number with mapper bits 8-11 from the low nibble of byte 8 and
            // stores the submapper in its high nibble.
            parsedMapper |= (rom[8] & 0x0F) << 8;
            parsedSubmapper = (rom[8] >>> 4) & 0x0F;
        }
        verticalMirroring = (flags6 & 0x01) != 0;
        fourScreen = (flags6 & 0x08) != 0;
        battery = (flags6 & 0x02) != 0;
        // The optional 512-byte trainer sits between the header and PRG. It is skipped here and
        // not kept.
        boolean trainer = (flags6 & 0x04) != 0;
        int off = 16 + (trainer ? 512 : 0);
        int prgSize = prgBanks * 16 * 1024;
        int chrSize = chrBanks * 8 * 1024;

        // With 2 PRG banks, 1 CHR bank and no trainer, the file needs 16 + 32768 + 8192 = 40976
        // bytes. Longer files pass, and their extra bytes are ignored.
        if (prgBanks == 0 || off + prgSize + chrSize > rom.length) {
            throw new IllegalArgumentException("Corrupted or truncated NES ROM.");
        }
        prg = Arrays.copyOfRange(rom, off, off + prgSize);
        off += prgSize;
        chrRam = chrSize == 0;
        // With no CHR banks declared, the PPU gets 8 KiB of writable memory in place of ROM.
        chr = chrRam ? new byte[0x2000] : Arrays.copyOfRange(rom, off, off + chrSize);

        CRC32 crcWhole = new CRC32();
        crcWhole.update(rom);
        crc32 = crcWhole.getValue();

        // This CRC covers PRG followed by CHR only, so it stays the same however the header bytes
        // are edited.
        CRC32 crcPayload = new CRC32();
        crcPayload.update(prg);
        crcPayload.update(chr);
        long payloadCrc32 = crcPayload.getValue();

        // Known PAL-ZZ images that are labelled as plain MMC3.
        boolean palZzByHash = parsedMapper == 4 && prgSize == 0x40000 && chrSize == 0x40000
                && (crc32 == 2494576355L || payloadCrc32 == 1932102791L || payloadCrc32 == 4100912026L);

        // Switches to 37 only when the header says 4, PRG and CHR are each 256 KiB, and one of the
        // checksums matches.
        mapper = palZzByHash ? 37 : parsedMapper;
        submapper = parsedSubmapper;
        // Submapper 1 forces the register-in-RAM layout and submapper 2 rules it out; otherwise
        // CHR ROM larger than 8 KiB picks it. For example, submapper 0 with 16 KiB of CHR ROM
        // gives true, and with 8 KiB gives false.
        mapper34Nina = mapper == 34 && (submapper == 1 || (submapper != 2 && !chrRam && chrSize > 0x2000));
        // Must run after mapper and submapper are final, since mapper71OneScreen depends on both;
        // it also moves chrMapEpoch from 0 to 1.
        resetMapper();
    }

    // ----------------------------
    // NTSC / PAL detection
    // ----------------------------

    private static RegionGuess detectRegion(byte[] rom, String romName, int flags7) {
        // The first matching rule wins, in this order: the NES 2.0 timing field, then the
        // filename, then byte 9 bit 0, then byte 10, then a default of NTSC.
        boolean nes20 = (flags7 & 0x0C) == 0x08;
        if (nes20 && rom.length > 12) {
            int timing = rom[12] & 0x03;
            if (timing == 1) return new RegionGuess(true, "NES2");
            if (timing == 0) return new RegionGuess(false, "NES2");
            Boolean hint = palNameHint(romName);
            // A dual-timing image follows the filename when the name gives a hint. Without one it
            // drops to the general chain, where the same null hint leaves byte 9 and byte 10 to
            // decide.
            if (timing == 2 && hint != null) return new RegionGuess(hint, "NES2 dual + filename");
            // A Dendy timing value is reported as NTSC.
            if (timing == 3) return new RegionGuess(false, "NES2 Dendy -> NTSC");
        }

        Boolean hint = palNameHint(romName);
        if (hint != null) return new RegionGuess(hint, "Filename");

        // A clear bit 0 in byte 9 does not decide NTSC; control passes on to byte 10.
        if (rom.length > 9 && (rom[9] & 0x01) != 0) return new RegionGuess(true, "iNES byte9");
        if (rom.length > 10) {
            // Byte 10 values 1 and 3 match neither test and end at the NTSC default.
            int timing = rom[10] & 0x03;
            if (timing == 2) return new RegionGuess(true, "iNES byte10");
            if (timing == 0) return new RegionGuess(false, "iNES byte10");
        }
        return new RegionGuess(false, "Standard");
    }

    /**
     * Returns a three-state result: true for a PAL region tag, false for an NTSC tag, and null
     * when the name has neither.
     */
    private static Boolean palNameHint(String romName) {
        if (romName == null) return null;
        // Locale.ROOT keeps lowercasing the same on every host locale.
        String n = romName.toLowerCase(Locale.ROOT);
        // PAL tags are tested first, so a name carrying both "(Europe)" and "(USA)" counts as PAL.
        // A combined tag such as "(USA, Europe)" contains neither exact token and gives null.
        if (n.contains("(europe)") || n.contains("(germany)") || n.contains("(france)") || n.contains("(spain)")
                || n.contains("(italy)") || n.contains("(sweden)") || n.contains("(netherlands)")
                || n.contains("(denmark)") || n.contains("(norway)") || n.contains("(finland)")
                || n.contains("(australia)") || n.contains("(united kingdom)") || n.contains("(pal)")
                || n.contains("(e)") || n.contains("(g)")) return true;
        if (n.contains("(usa)") || n.contains("(japan)") || n.contains("(canada)") || n.contains("(korea)")
                || n.contains("(u)") || n.contains("(j)")) return false;
        return null;
    }

    // ----------------------------
    // Support checks
    // ----------------------------

    public boolean isSupported() {
        // Each branch checks the sizes its bank arithmetic assumes. Mapper 0 needs exactly 8 KiB
        // of CHR because ppuRead falls back to chr[address]. Any mapper number not listed returns
        // false.
        if (mapper == 0) return chr.length == 8192 && (prg.length == 16384 || prg.length == 32768);
        if (mapper == 1) return prg.length >= 16384 && prg.length % 16384 == 0 && chr.length >= 8192 && chr.length % 1024 == 0;
        if (mapper == 2) return chr.length == 8192 && prg.length >= 32768 && prg.length % 16384 == 0;
        if (mapper == 3) return (prg.length == 16384 || prg.length == 32768) && chr.length >= 8192 && chr.length % 8192 == 0;
        if (mapper == 4 || mapper == 37) return prg.length >= 32768 && prg.length % 8192 == 0 && chr.length >= 8192 && chr.length % 1024 == 0;
        if (mapper == 7) return prg.length >= 32768 && prg.length % 32768 == 0 && chr.length == 8192;
        if (mapper == 9) return prg.length >= 32768 && prg.length % 8192 == 0 && chr.length >= 8192 && chr.length % 4096 == 0;
        if (mapper == 10) return prg.length >= 32768 && prg.length % 16384 == 0 && chr.length >= 8192 && chr.length % 4096 == 0;
        if (mapper == 11) return prg.length >= 32768 && prg.length % 32768 == 0 && chr.length >= 8192 && chr.length % 8192 == 0;
        // The register-in-RAM layout needs at least 16 KiB of CHR ROM in 4K units, and the other
        // layout needs exactly 8 KiB.
        if (mapper == 34) return mapper34Nina
                ? prg.length >= 32768 && prg.length % 32768 == 0 && chr.length >= 16384 && chr.length % 4096 == 0
                : prg.length >= 32768 && prg.length % 32768 == 0 && chr.length == 8192;
        if (mapper == 66) return prg.length >= 32768 && prg.length % 32768 == 0 && chr.length >= 8192 && chr.length % 8192 == 0;
        if (mapper == 71) return prg.length >= 32768 && prg.length % 16384 == 0 && chr.length == 8192;
        return false;
    }

    // ----------------------------
    // CPU side mapping
    // ----------------------------

    public int cpuRead(int address) {
        // Callers may pass wider ints; only the low 16 bits pick the location.
        address &= 0xFFFF;

        // The RAM window is readable only for mappers 1, 4 and 10 and the register-in-RAM layout
        // of 34. Mappers 1 and 4 read 0xFF while their RAM is disabled.
        if (address >= 0x6000 && address < 0x8000) {
            if (mapper == 1) return mmc1PrgRamEnable ? prgRam[address & 0x1FFF] & 0xFF : 0xFF;
            if (mapper == 4) return mmc3PrgRamEnable ? prgRam[address & 0x1FFF] & 0xFF : 0xFF;
            if (mapper == 10) return prgRam[address & 0x1FFF] & 0xFF;
            if (mapper == 34 && mapper34Nina) return prgRam[address & 0x1FFF] & 0xFF;
        }

        // All other addresses below $8000 read as open bus 0xFF, including the RAM window for
        // mappers not served above.
        if (address < 0x8000) return 0xFF;

        if (mapper == 1) {
            int banks16 = prg.length >>> 14;
            int prgMode = (mmc1Control >>> 2) & 3;
            // With more than 256 KiB of PRG, bit 4 of the CHR0 register selects the upper 256 KiB
            // half, and that bit is folded into every PRG bank choice below.
            int prgHigh = prg.length > 262144 && (mmc1Chr0 & 0x10) != 0 ? 0x10 : 0;
            int selected = (mmc1Prg & 0x0F) | prgHigh;
            int bank16;
            if (prgMode <= 1) {
                // In 32K mode the low bit is ignored, so a selected value of 5 maps banks 4 and 5.
                int window32 = selected & ~1;
                bank16 = address < 0xC000 ? window32 : window32 + 1;
            } else if (prgMode == 2) {
                // Mode 2 fixes the first bank of the current 256K half at $8000 and switches
                // $C000.
                bank16 = address < 0xC000 ? prgHigh : selected;
            } else {
                // In mode 3 with 128 KiB (8 banks) and selected value 2, $8000 reads bank 2 and
                // $C000 reads min(15, 7) = 7, the last bank.
                int last = Math.min(prgHigh + 15, banks16 - 1);
                bank16 = address < 0xC000 ? selected : last;
            }
            bank16 = normalizePrg16(bank16, banks16);
            return prg[(bank16 << 14) | (address & 0x3FFF)] & 0xFF;
        }
        if (mapper == 2) {
            int banks16 = prg.length >>> 14;
            // uxromBank was already reduced modulo the bank count in cpuWrite, so it is used as
            // is; $C000 always shows the last 16K bank.
            int bank16 = address < 0xC000 ? uxromBank : banks16 - 1;
            return prg[(bank16 << 14) | (address & 0x3FFF)] & 0xFF;
        }
        if (mapper == 7) {
            // This and the 32K branches below map the whole $8000-$FFFF range as one window.
            int banks32 = prg.length >>> 15;
            int bank32 = normalizePrg32(axromPrgBank, banks32);
            return prg[(bank32 << 15) | (address & 0x7FFF)] & 0xFF;
        }
        if (mapper == 66) {
            int banks32 = prg.length >>> 15;
            int bank32 = normalizePrg32(gxromPrgBank, banks32);
            return prg[(bank32 << 15) | (address & 0x7FFF)] & 0xFF;
        }
        if (mapper == 9) {
            int banks8 = prg.length >>> 13;
            int slot = (address - 0x8000) >>> 13;
            // Slot 0 switches, and slots 1-3 are the last three 8K banks. With 128 KiB (16 banks)
            // they are 13, 14 and 15.
            int bank = slot == 0 ? normalizePrg8(mmc2PrgBank, banks8) : Math.max(0, banks8 - 4 + slot);
            return prg[(bank << 13) | (address & 0x1FFF)] & 0xFF;
        }
        if (mapper == 10) {
            int banks16 = prg.length >>> 14;
            // Mapper 10 switches 16K at $8000 and fixes the last 16K at $C000.
            int bank16 = address < 0xC000 ? normalizePrg16(mmc2PrgBank, banks16) : banks16 - 1;
            return prg[(bank16 << 14) | (address & 0x3FFF)] & 0xFF;
        }
        if (mapper == 11) {
            int banks32 = prg.length >>> 15;
            int bank32 = normalizePrg32(colorDreamsPrgBank, banks32);
            return prg[(bank32 << 15) | (address & 0x7FFF)] & 0xFF;
        }
        if (mapper == 34) {
            int banks32 = prg.length >>> 15;
            int bank32 = normalizePrg32(mapper34PrgBank, banks32);
            return prg[(bank32 << 15) | (address & 0x7FFF)] & 0xFF;
        }
        if (mapper == 71) {
            int banks16 = prg.length >>> 14;
            int bank16 = address < 0xC000 ? normalizePrg16(mapper71PrgBank, banks16) : banks16 - 1;
            return prg[(bank16 << 14) | (address & 0x3FFF)] & 0xFF;
        }
        if (mapper == 4 || mapper == 37) {
            int banks8 = prg.length >>> 13;
            int slot = (address - 0x8000) >>> 13;
            int r6 = mmc3BankRegs[6] & 0x3F;
            int r7 = mmc3BankRegs[7] & 0x3F;
            int bank;
            // 0x3E and 0x3F stand for the second-last and last 8K banks and are wrapped to ROM
            // size further down. With 32 banks they become 30 and 31. Mode 1 swaps R6 with the
            // fixed second-last bank.
            if (!mmc3PrgMode) {
                if (slot == 0) bank = r6;
                else if (slot == 1) bank = r7;
                else if (slot == 2) bank = 0x3E;
                else bank = 0x3F;
            } else {
                if (slot == 0) bank = 0x3E;
                else if (slot == 1) bank = r7;
                else if (slot == 2) bank = r6;
                else bank = 0x3F;
            }
            // Mapper 37 passes the 8K bank through its outer register before the result is wrapped
            // to ROM size.
            bank = mapper == 37 ? mapper37PrgBank(bank) : normalizePrg8(bank, banks8);
            bank = normalizePrg8(bank, banks8);
            return prg[(bank << 13) | (address & 0x1FFF)] & 0xFF;
        }

        // The fallback serves mapper 0 and any unlisted mapper. A 16 KiB image appears again at
        // $C000 through the mask, and a 32 KiB image is read directly.
        int idx = address - 0x8000;
        if (prg.length == 16384) idx &= 0x3FFF;
        return prg[idx] & 0xFF;
    }

    public void cpuWrite(int address, int value) {
        address &= 0xFFFF;
        // Only the low byte of value is kept, so bit tests below see 0-255.
        value &= 0xFF;

        if (address >= 0x6000 && address < 0x8000) {
            if (mapper == 1) {
                if (mmc1PrgRamEnable) prgRam[address & 0x1FFF] = (byte) value;
                return;
            }
            if (mapper == 10) {
                prgRam[address & 0x1FFF] = (byte) value;
                return;
            }
            if (mapper == 34 && mapper34Nina) {
                prgRam[address & 0x1FFF] = (byte) value;
                // These registers sit at the top of the RAM window, and the written byte is also
                // stored in RAM. $7FFD sets the 32K PRG bank, while $7FFE and $7FFF set the 4K CHR
                // banks for $0000 and $1000.
                if (address == 0x7FFD) { mapper34PrgBank = value & 0x01; mapperWrites++; }
                else if (address == 0x7FFE) { mapper34Chr0 = value & 0x0F; mapperWrites++; chrMapEpoch++; }
                else if (address == 0x7FFF) { mapper34Chr1 = value & 0x0F; mapperWrites++; chrMapEpoch++; }
                return;
            }
            if (mapper == 37) {
                // On mapper 37, writes here go to the outer bank register and never into prgRam.
                // They are honoured only while the MMC3-style RAM enable is set and write protect
                // is clear.
                if (mmc3PrgRamEnable && !mmc3PrgRamWriteProtect) {
                    mapper37OuterBank = value & 0x07;
                    mapperWrites++;
                    chrMapEpoch++;
                }
                return;
            }
            if (mapper == 4) {
                if (mmc3PrgRamEnable && !mmc3PrgRamWriteProtect) prgRam[address & 0x1FFF] = (byte) value;
                return;
            }
        }

        if (mapper == 1 && address >= 0x8000) {
            mapperWrites++;
            // Bit 7 set resets the serial load and forces PRG mode 3, keeping the mirroring and
            // CHR mode bits. The epoch moves only if the control value actually changed.
            if ((value & 0x80) != 0) {
                mmc1Shift = 0x10;
                int oldControl = mmc1Control;
                mmc1Control |= 0x0C;
                if (oldControl != mmc1Control) chrMapEpoch++;
                return;
            }
            // Completion is tested before shifting. The sentinel from 0x10 reaches bit 0 after
            // four writes, so the fifth write completes, and the first bit written ends up as bit
            // 0 of the latch.
            boolean complete = (mmc1Shift & 1) != 0;
            mmc1Shift = (mmc1Shift >>> 1) | ((value & 1) << 4);
            if (complete) {
                int latch = mmc1Shift & 0x1F;
                // Address bits 13-14 of the fifth write choose the target: $8000 control, $A000
                // CHR0, $C000 CHR1, $E000 PRG.
                switch ((address >>> 13) & 3) {
                    case 0 -> { mmc1Control = latch; chrMapEpoch++; }
                    case 1 -> { mmc1Chr0 = latch; chrMapEpoch++; }
                    case 2 -> { mmc1Chr1 = latch; chrMapEpoch++; }
                    // Bit 4 of the PRG value disables the RAM window.
                    default -> { mmc1Prg = latch; mmc1PrgRamEnable = (latch & 0x10) == 0; }
                }
                mmc1Shift = 0x10;
            }
            return;
        }

        if (mapper == 2 && address >= 0x8000) {
            int banks16 = prg.length >>> 14;
            // The value wraps to the bank count; with 8 banks, writing 9 selects bank 1.
            uxromBank = value % banks16;
            mapperWrites++;
            return;
        }
        if (mapper == 3 && address >= 0x8000) {
            // The written value is ANDed with the PRG byte mapped at that address, like a bus
            // conflict. Writing 0x03 over a ROM byte of 0x01 therefore selects bank 1. Mappers 66,
            // 11 and non-RAM 34 do the same.
            int v = cpuRead(address) & value;
            int banks8 = Math.max(1, chr.length >>> 13);
            cnromChrBank = v % banks8;
            mapperWrites++;
            chrMapEpoch++;
            return;
        }
        if (mapper == 7 && address >= 0x8000) {
            int banks32 = Math.max(1, prg.length >>> 15);
            // Bits 0-2 pick the 32K PRG bank, and bit 4 picks which single nametable all four
            // logical tables use.
            axromPrgBank = (value & 0x07) % banks32;
            axromNtPage = (value >>> 4) & 0x01;
            mapperWrites++;
            return;
        }
        if (mapper == 66 && address >= 0x8000) {
            int v = cpuRead(address) & value;
            int banks32 = Math.max(1, prg.length >>> 15);
            int banks8 = Math.max(1, chr.length >>> 13);
            // Bits 4-5 pick the 32K PRG bank and bits 0-1 pick the 8K CHR bank.
            gxromPrgBank = ((v >>> 4) & 0x03) % banks32;
            gxromChrBank = (v & 0x03) % banks8;
            mapperWrites++;
            chrMapEpoch++;
            return;
        }
        // The top nibble chooses the register. Writes to $8000-$9FFF fall through to the final
        // check and change nothing.
        if ((mapper == 9 || mapper == 10) && address >= 0xA000) {
            mapperWrites++;
            switch (address & 0xF000) {
                case 0xA000 -> mmc2PrgBank = value & 0x0F;
                case 0xB000 -> { mmc2Chr0Fd = value & 0x1F; chrMapEpoch++; }
                case 0xC000 -> { mmc2Chr0Fe = value & 0x1F; chrMapEpoch++; }
                case 0xD000 -> { mmc2Chr1Fd = value & 0x1F; chrMapEpoch++; }
                case 0xE000 -> { mmc2Chr1Fe = value & 0x1F; chrMapEpoch++; }
                // Bit 0 clear means vertical mirroring; the $A000 write for mappers 4 and 37 uses
                // the same rule.
                case 0xF000 -> { if (!fourScreen) verticalMirroring = (value & 1) == 0; }
            }
            return;
        }
        if (mapper == 11 && address >= 0x8000) {
            int v = cpuRead(address) & value;
            // Neither bank is wrapped here; cpuRead and ppuRead wrap them to ROM size when they
            // use them.
            colorDreamsPrgBank = v & 0x03;
            colorDreamsChrBank = (v >>> 4) & 0x0F;
            mapperWrites++;
            chrMapEpoch++;
            return;
        }
        if (mapper == 34 && !mapper34Nina && address >= 0x8000) {
            int v = cpuRead(address) & value;
            mapper34PrgBank = v & 0x03;
            mapperWrites++;
            return;
        }
        if (mapper == 71 && address >= 0x8000) {
            // Writes to $8000-$9FFF for submapper 1, or to $9000-$9FFF otherwise, switch to
            // one-screen mode with the page from bit 4. It then stays on until resetMapper runs.
            // Writes to $A000-$BFFF are ignored.
            if (address < 0xA000) {
                if (submapper == 1 || address >= 0x9000) {
                    mapper71OneScreen = true;
                    mapper71NtPage = (value >>> 4) & 0x01;
                    mapperWrites++;
                }
                return;
            }
            if (address >= 0xC000) {
                mapper71PrgBank = value & 0x0F;
                mapperWrites++;
            }
            return;
        }
        // && binds tighter than ||, so this returns for every mapper other than 4 and 37, and for
        // any address below $8000.
        if (mapper != 4 && mapper != 37 || address < 0x8000) return;

        mapperWrites++;
        // The mask keeps the top three address bits and bit 0, so every even or odd address in a
        // range acts as its register. For example, $9FFF acts as $8001.
        switch (address & 0xE001) {
            // Bits 0-2 of the value pick the next target register, bit 6 the PRG mode and bit 7
            // CHR inversion. Only a change in inversion alters CHR mapping.
            case 0x8000 -> { boolean oldInv = mmc3ChrInvert; mmc3BankSelect = value; mmc3PrgMode = (value & 0x40) != 0; mmc3ChrInvert = (value & 0x80) != 0; if (oldInv != mmc3ChrInvert) chrMapEpoch++; }
            // R6 and R7 are PRG registers, so only R0-R5 move the epoch.
            case 0x8001 -> { int r = mmc3BankSelect & 7; mmc3BankRegs[r] = value; if (r <= 5) chrMapEpoch++; }
            case 0xA000 -> { if (!fourScreen) verticalMirroring = (value & 1) == 0; }
            case 0xA001 -> { mmc3PrgRamEnable = (value & 0x80) != 0; mmc3PrgRamWriteProtect = (value & 0x40) != 0; }
            case 0xC000 -> mmc3IrqLatch = value;
            // The counter is cleared and flagged for reload, so the next clockMapperIrq loads the
            // latch in place of decrementing.
            case 0xC001 -> { mmc3IrqCounter = 0; mmc3IrqReload = true; }
            // Disabling also clears any pending IRQ, which is the only acknowledge this class
            // offers.
            case 0xE000 -> { mmc3IrqEnabled = false; mmc3IrqPending = false; }
            case 0xE001 -> mmc3IrqEnabled = true;
            default -> {}
        }
    }

    // ----------------------------
    // PPU CHR side mapping
    // ----------------------------

    public int ppuRead(int address) {
        // Only the 8 KiB pattern-table space maps through the cartridge here; nametables go
        // through mapNametable.
        address &= 0x1FFF;
        if (mapper == 1) {
            int bank = mmc1ChrBankForSlot(address >>> 10);
            return chr[(bank << 10) | (address & 0x03FF)] & 0xFF;
        }
        if (mapper == 4 || mapper == 37) {
            int bank = mmc3ChrBankForSlot(address >>> 10);
            int idx = (bank << 10) | (address & 0x03FF);
            return chr[idx] & 0xFF;
        }
        if (mapper == 3) {
            int bank = normalizeChr8(cnromChrBank);
            return chr[(bank << 13) | (address & 0x1FFF)] & 0xFF;
        }
        if (mapper == 9 || mapper == 10) {
            int bank = mmcLatchChrBank4(address);
            int v = chr[(bank << 12) | (address & 0x0FFF)] & 0xFF;
            // The latch switches only after the trigger byte has been read.
            clockMmcLatchAfterRead(address);
            return v;
        }
        if (mapper == 11) {
            int bank = normalizeChr8(colorDreamsChrBank);
            return chr[(bank << 13) | (address & 0x1FFF)] & 0xFF;
        }
        if (mapper == 34 && mapper34Nina) {
            int bank = normalizeChr4(address < 0x1000 ? mapper34Chr0 : mapper34Chr1);
            return chr[(bank << 12) | (address & 0x0FFF)] & 0xFF;
        }
        if (mapper == 66) {
            int bank = normalizeChr8(gxromChrBank);
            return chr[(bank << 13) | (address & 0x1FFF)] & 0xFF;
        }
        // The fallback reads the first 8 KiB directly. It serves mappers 0, 2, 7, 71 and the
        // non-RAM 34 layout, which isSupported limits to 8 KiB of CHR.
        return chr[address] & 0xFF;
    }

    public void ppuWrite(int address, int value) {
        // Writes to CHR ROM are dropped, so for most images this method does nothing.
        if (!chrRam) return;
        address &= 0x1FFF;
        if (mapper == 1) {
            int bank = mmc1ChrBankForSlot(address >>> 10);
            chr[(bank << 10) | (address & 0x03FF)] = (byte) (value & 0xFF);
            return;
        }
        if (mapper == 4 || mapper == 37) {
            int bank = mmc3ChrBankForSlot(address >>> 10);
            chr[(bank << 10) | (address & 0x03FF)] = (byte) (value & 0xFF);
            return;
        }
        if (mapper == 3) {
            int bank = normalizeChr8(cnromChrBank);
            chr[(bank << 13) | (address & 0x1FFF)] = (byte) (value & 0xFF);
            return;
        }
        if (mapper == 9 || mapper == 10) {
            // The bank comes from the same latches as ppuRead, but a write never clocks them.
            int bank = mmcLatchChrBank4(address);
            chr[(bank << 12) | (address & 0x0FFF)] = (byte) (value & 0xFF);
            return;
        }
        if (mapper == 11) {
            int bank = normalizeChr8(colorDreamsChrBank);
            chr[(bank << 13) | (address & 0x1FFF)] = (byte) (value & 0xFF);
            return;
        }
        if (mapper == 34 && mapper34Nina) {
            int bank = normalizeChr4(address < 0x1000 ? mapper34Chr0 : mapper34Chr1);
            chr[(bank << 12) | (address & 0x0FFF)] = (byte) (value & 0xFF);
            return;
        }
        if (mapper == 66) {
            int bank = normalizeChr8(gxromChrBank);
            chr[(bank << 13) | (address & 0x1FFF)] = (byte) (value & 0xFF);
            return;
        }
        chr[address] = (byte) (value & 0xFF);
    }

    // ----------------------------
    // Mapper helpers
    // ----------------------------

    private int normalizePrg16(int bank, int banks) { bank %= banks; return bank < 0 ? bank + banks : bank; }
    private int normalizePrg8(int bank, int banks) { bank %= banks; return bank < 0 ? bank + banks : bank; }
    private int normalizePrg32(int bank, int banks) { bank %= banks; return bank < 0 ? bank + banks : bank; }
    /**
     * chr is at least 8 KiB, so there are at least eight 1K banks and no zero divisor.
     */
    private int normalizeChr1(int bank) { int banks = chr.length >>> 10; bank %= banks; return bank < 0 ? bank + banks : bank; }
    private int normalizeChr4(int bank) { int banks = Math.max(1, chr.length >>> 12); bank %= banks; return bank < 0 ? bank + banks : bank; }
    private int normalizeChr8(int bank) { int banks = Math.max(1, chr.length >>> 13); bank %= banks; return bank < 0 ? bank + banks : bank; }

    /**
     * Address bit 12 picks the left or right 4K table, and that table's latch picks its FD or FE
     * register.
     */
    private int mmcLatchChrBank4(int address) {
        if ((address & 0x1000) == 0) return normalizeChr4(mmc2Latch0 == 0xFD ? mmc2Chr0Fd : mmc2Chr0Fe);
        return normalizeChr4(mmc2Latch1 == 0xFD ? mmc2Chr1Fd : mmc2Chr1Fe);
    }
    /**
     * The trigger ranges are the high-plane rows of tiles $FD and $FE in each table. Because the
     * change is applied after the read, the triggering tile itself is still drawn from the old
     * bank.
     */
    private void clockMmcLatchAfterRead(int address) {
        address &= 0x1FFF;
        if (address >= 0x0FD8 && address <= 0x0FDF) mmc2Latch0 = 0xFD;
        else if (address >= 0x0FE8 && address <= 0x0FEF) mmc2Latch0 = 0xFE;
        else if (address >= 0x1FD8 && address <= 0x1FDF) mmc2Latch1 = 0xFD;
        else if (address >= 0x1FE8 && address <= 0x1FEF) mmc2Latch1 = 0xFE;
    }

    private int mmc1ChrBankForSlot(int slot1k) {
        slot1k &= 0x07;
        int bank;
        // In 8K mode CHR0's low bit is ignored. With CHR0 = 5 and slot 3, base = 4 << 2 = 16,
        // giving 1K bank 19.
        if ((mmc1Control & 0x10) == 0) {
            int base = (mmc1Chr0 & 0x1E) << 2;
            bank = base + slot1k;
        } else {
            // In 4K mode CHR0 covers slots 0-3 and CHR1 covers slots 4-7, each value multiplied by
            // four to get 1K units.
            if (slot1k < 4) bank = (mmc1Chr0 << 2) + slot1k;
            else bank = (mmc1Chr1 << 2) + (slot1k - 4);
        }
        return normalizeChr1(bank);
    }

    private int mapper37PrgBank(int fixed8kBank) {
        int q = mapper37OuterBank & 0x07;
        int q0 = q & 1;
        int q1 = (q >>> 1) & 1;
        int q2 = (q >>> 2) & 1;
        int a16 = (q0 & q1) | (q2 & ((fixed8kBank >>> 3) & 1));
        int a17 = q2;
        return (a17 << 4) | (a16 << 3) | (fixed8kBank & 0x07);
    }

    private int mapper37ChrBank(int mmc3Bank1k) {
        // Outer bit Q2 selects a 128K CHR block (1K bank bit 7).
        int outer = (mapper37OuterBank & 0x04) != 0 ? 0x80 : 0;
        return outer | (mmc3Bank1k & 0x7F);
    }

    /**
     * Normally R0 and R1 each cover a 2K pair at $0000, with the low bit cleared for the first
     * half and set for the second, and R2-R5 cover 1K each at $1000. Inversion swaps the two
     * halves. With R0 = 0x13, slots 0 and 1 read banks 0x12 and 0x13.
     */
    private int mmc3ChrBankForSlot(int slot1k) {
        int bank;
        if (!mmc3ChrInvert) {
            switch (slot1k & 7) {
                case 0 -> bank = mmc3BankRegs[0] & 0xFE;
                case 1 -> bank = (mmc3BankRegs[0] & 0xFE) + 1;
                case 2 -> bank = mmc3BankRegs[1] & 0xFE;
                case 3 -> bank = (mmc3BankRegs[1] & 0xFE) + 1;
                case 4 -> bank = mmc3BankRegs[2];
                case 5 -> bank = mmc3BankRegs[3];
                case 6 -> bank = mmc3BankRegs[4];
                default -> bank = mmc3BankRegs[5];
            }
        } else {
            switch (slot1k & 7) {
                case 0 -> bank = mmc3BankRegs[2];
                case 1 -> bank = mmc3BankRegs[3];
                case 2 -> bank = mmc3BankRegs[4];
                case 3 -> bank = mmc3BankRegs[5];
                case 4 -> bank = mmc3BankRegs[0] & 0xFE;
                case 5 -> bank = (mmc3BankRegs[0] & 0xFE) + 1;
                case 6 -> bank = mmc3BankRegs[1] & 0xFE;
                default -> bank = (mmc3BankRegs[1] & 0xFE) + 1;
            }
        }
        if (mapper == 37) bank = mapper37ChrBank(bank);
        return normalizeChr1(bank);
    }

    /**
     * The counter reloads from the latch when it is zero or flagged; otherwise it decrements. A
     * pending IRQ is raised whenever the result is zero while IRQs are enabled. With a latch of 2,
     * successive clocks give 2, 1, 0 (pending), and then 2 again. A latch of 0 raises it on every
     * clock.
     */
    public void clockMapperIrq() {
        if (mapper != 4 && mapper != 37) return;
        mmc3IrqClocks++;
        if (mmc3IrqCounter == 0 || mmc3IrqReload) {
            mmc3IrqCounter = mmc3IrqLatch;
            mmc3IrqReload = false;
        } else {
            mmc3IrqCounter = (mmc3IrqCounter - 1) & 0xFF;
        }
        if (mmc3IrqCounter == 0 && mmc3IrqEnabled) mmc3IrqPending = true;
    }

    /**
     * Reading does not clear the flag; only a $E000 write or resetMapper does.
     */
    public boolean irqPending() { return (mapper == 4 || mapper == 37) && mmc3IrqPending; }

    /**
     * Maps a logical nametable 0-3 to a physical 1K table. This is 0 or 1 unless fourScreen is
     * set. With vertical mirroring, tables 0, 1, 2 and 3 map to 0, 1, 0 and 1; with horizontal
     * they map to 0, 0, 1 and 1.
     */
    public int mapNametable(int logicalTable) {
        logicalTable &= 3;
        if (fourScreen) return logicalTable;
        if (mapper == 1) {
            // Control bits 0-1 on mapper 1 select one-screen page 0, one-screen page 1, vertical
            // or horizontal, and take precedence over verticalMirroring.
            switch (mmc1Control & 3) {
                case 0 -> { return 0; }
                case 1 -> { return 1; }
                case 2 -> { return logicalTable & 1; }
                default -> { return (logicalTable >>> 1) & 1; }
            }
        }
        if (mapper == 7) return axromNtPage;
        if (mapper == 71 && mapper71OneScreen) return mapper71NtPage;
        return verticalMirroring ? (logicalTable & 1) : ((logicalTable >>> 1) & 1);
    }

    /**
     * Returns every bank register to its power-on value and leaves prgRam and CHR contents
     * unchanged. mapperWrites restarts at zero, while chrMapEpoch is incremented so observers see
     * that mapping changed.
     */
    public void resetMapper() {
        mmc1Shift = 0x10; mmc1Control = 0x0C; mmc1Chr0 = 0; mmc1Chr1 = 0; mmc1Prg = 0; mmc1PrgRamEnable = true;
        uxromBank = 0; cnromChrBank = 0; axromPrgBank = 0; axromNtPage = 0; gxromPrgBank = 0; gxromChrBank = 0;
        mmc2PrgBank = 0; mmc2Chr0Fd = 0; mmc2Chr0Fe = 0; mmc2Chr1Fd = 0; mmc2Chr1Fe = 0; mmc2Latch0 = 0xFE; mmc2Latch1 = 0xFE;
        colorDreamsPrgBank = 0; colorDreamsChrBank = 0;
        // The second 4K CHR bank starts at 1, so the two pattern tables start out distinct.
        mapper34PrgBank = 0; mapper34Chr0 = 0; mapper34Chr1 = 1;
        // Submapper 1 starts in one-screen mode; other mapper 71 images stay on header mirroring
        // until their first mirroring write.
        mapper71PrgBank = 0; mapper71NtPage = 0; mapper71OneScreen = mapper == 71 && submapper == 1;
        mapperWrites = 0;
        mmc3BankSelect = 0; Arrays.fill(mmc3BankRegs, 0); mmc3PrgMode = false; mmc3ChrInvert = false;
        mmc3PrgRamEnable = true; mmc3PrgRamWriteProtect = false; mmc3IrqCounter = 0; mmc3IrqLatch = 0;
        mmc3IrqReload = false; mmc3IrqEnabled = false; mmc3IrqPending = false; mmc3IrqClocks = 0; mapper37OuterBank = 0;
        chrMapEpoch++;
    }

    public int getMapper() { return mapper; }
    public int getPrgSize() { return prg.length; }
    public int getChrSize() { return chr.length; }
    public boolean isChrRam() { return chrRam; }
    public boolean isVerticalMirroring() {
        // Mapper 1 reports vertical only for control mode 2. The one-screen modes of mappers 7 and
        // 71 report false.
        if (mapper == 1) return (mmc1Control & 3) == 2;
        if (mapper == 7 || (mapper == 71 && mapper71OneScreen)) return false;
        return verticalMirroring;
    }
    public String getMirroringName() {
        if (fourScreen) return "4-Screen";
        if (mapper == 1) {
            return switch (mmc1Control & 3) {
                case 0 -> "1-Screen A";
                case 1 -> "1-Screen B";
                case 2 -> "vertical";
                default -> "horizontal";
            };
        }
        if (mapper == 7) return axromNtPage == 0 ? "1-Screen A" : "1-Screen B";
        if (mapper == 71 && mapper71OneScreen) return mapper71NtPage == 0 ? "1-Screen A" : "1-Screen B";
        return verticalMirroring ? "vertical" : "horizontal";
    }
    public boolean isFourScreen() { return fourScreen; }
    public boolean hasBattery() { return battery; }
    public long getCrc32() { return crc32; }
    public boolean isPalTiming() { return palTiming; }
    public String timingName() { return palTiming ? "PAL" : "NTSC"; }
    public String timingSource() { return timingSource; }
    public int getUxromBank() { return uxromBank; }
    public long getMapperWrites() { return mapperWrites; }
    public long getChrMapEpoch() { return chrMapEpoch; }
    /**
     * Converts each mapper's bank to 1K units, times eight for 8K banks and times four for 4K
     * banks. CNROM bank 2 in slot 5 gives 1K bank 21. For mappers 9 and 10, slot1k << 10 is that
     * slot's address, so the same latch as in ppuRead applies, but without clocking it. Unlisted
     * mappers map each slot to itself.
     */
    public int getMappedChr1kBank(int slot1k) {
        slot1k &= 0x07;
        if (mapper == 1) return mmc1ChrBankForSlot(slot1k);
        if (mapper == 4 || mapper == 37) return mmc3ChrBankForSlot(slot1k);
        if (mapper == 3) return normalizeChr1(cnromChrBank * 8 + slot1k);
        if (mapper == 9 || mapper == 10) { int bank4 = mmcLatchChrBank4(slot1k << 10); return normalizeChr1(bank4 * 4 + (slot1k & 3)); }
        if (mapper == 11) return normalizeChr1(colorDreamsChrBank * 8 + slot1k);
        if (mapper == 34 && mapper34Nina) return normalizeChr1((slot1k < 4 ? mapper34Chr0 : mapper34Chr1) * 4 + (slot1k & 3));
        if (mapper == 66) return normalizeChr1(gxromChrBank * 8 + slot1k);
        return slot1k;
    }

    public boolean usesMmcChrLatch() {
        return mapper == 9 || mapper == 10;
    }

    /** Effective MMC2/MMC4 latch bank for a pattern-table address, without clocking it. */
    public int getMmcLatchChr1kBankForAddress(int ppuAddress) {
        int address = ppuAddress & 0x1FFF;
        int slot1k = address >>> 10;
        int bank4 = mmcLatchChrBank4(address);
        // The 4K bank plus the slot's position inside it gives the 1K bank; slot 6 with 4K bank 3
        // gives 14.
        return normalizeChr1(bank4 * 4 + (slot1k & 3));
    }

    /**
     * Clocks the MMC2/MMC4 latch for a fetched tile row. The trigger address
     * is the row's low plane plus eight bytes.
     */
    public void clockMmcChrLatchAfterPatternRow(int effectiveLowPlaneAddress) {
        clockMmcLatchAfterRead((effectiveLowPlaneAddress & 0x1FFF) + 8);
    }

    /**
     * Reads 1K of CHR by physical bank. Does not alter the MMC2/MMC4 latches.
     */
    public int readChr1kBank(int physicalBank, int offset) {
        // Out-of-range or negative physical banks wrap modulo the 1K bank count.
        int bank = normalizeChr1(physicalBank);
        return chr[(bank << 10) | (offset & 0x03FF)] & 0xFF;
    }

    public int getChr1kBankCount() {
        // At least 8 for any cartridge, since chr is never smaller than 8 KiB.
        return chr.length >>> 10;
    }

    /**
     * Returns a one-line register dump for the active mapper. Any mapper not matched below gets
     * the mapper 0 text.
     */
    public String mapperState() {
        if (mapper == 1) {
            int pm = (mmc1Control >>> 2) & 3;
            int cm = (mmc1Control >>> 4) & 1;
            return String.format("Mapper 1 MMC1: shift=%02X CTRL=%02X CHR0=%02X CHR1=%02X PRG=%02X | PRGmode=%d CHRmode=%d mir=%s PRGRAM=%s | writes=%d",
                    mmc1Shift, mmc1Control, mmc1Chr0, mmc1Chr1, mmc1Prg, pm, cm, getMirroringName(),
                    mmc1PrgRamEnable ? "on" : "off", mapperWrites);
        }
        if (mapper == 2) {
            // The figure after the slash is the highest bank index, the bank count minus one.
            return String.format("Mapper 2 UxROM: Bank $8000=%d/%d | $C000=fixed %d | writes=%d | CHR=%s",
                    uxromBank, (prg.length >>> 14) - 1, (prg.length >>> 14) - 1, mapperWrites, chrRam ? "RAM" : "ROM");
        }
        if (mapper == 3) {
            return String.format("Mapper 3 CNROM: CHR 8K bank=%d/%d | PRG=fixed | mir=%s | writes=%d",
                    cnromChrBank, Math.max(1, chr.length >>> 13) - 1, getMirroringName(), mapperWrites);
        }
        if (mapper == 7) {
            return String.format("Mapper 7 AxROM: PRG 32K bank=%d/%d | mir=%s | writes=%d | CHR=%s",
                    axromPrgBank, Math.max(1, prg.length >>> 15) - 1, getMirroringName(), mapperWrites,
                    chrRam ? "RAM" : "ROM");
        }
        if (mapper == 66) {
            return String.format("Mapper 66 GxROM: PRG 32K bank=%d/%d | CHR 8K bank=%d/%d | mir=%s | writes=%d",
                    gxromPrgBank, Math.max(1, prg.length >>> 15) - 1, gxromChrBank, Math.max(1, chr.length >>> 13) - 1,
                    getMirroringName(), mapperWrites);
        }
        if (mapper == 9 || mapper == 10) {
            return String.format("Mapper %d %s: PRG=%d | CHR FD/FE=%d/%d + %d/%d | latch=%02X/%02X | mir=%s | writes=%d",
                    mapper, mapper == 9 ? "MMC2" : "MMC4", mmc2PrgBank, mmc2Chr0Fd, mmc2Chr0Fe,
                    mmc2Chr1Fd, mmc2Chr1Fe, mmc2Latch0, mmc2Latch1, getMirroringName(), mapperWrites);
        }
        if (mapper == 11) {
            return String.format("Mapper 11 Color Dreams: PRG 32K=%d/%d | CHR 8K=%d/%d | mir=%s | writes=%d",
                    colorDreamsPrgBank, Math.max(1, prg.length >>> 15) - 1, colorDreamsChrBank,
                    Math.max(1, chr.length >>> 13) - 1, getMirroringName(), mapperWrites);
        }
        if (mapper == 34) {
            String board = mapper34Nina ? "NINA-001" : "BNROM";
            return String.format("Mapper 34 %s: PRG 32K=%d/%d | CHR=%s | mir=%s | writes=%d",
                    board, mapper34PrgBank, Math.max(1, prg.length >>> 15) - 1,
                    mapper34Nina ? mapper34Chr0 + "/" + mapper34Chr1 + " (4K)" : (chrRam ? "RAM" : "fixed"),
                    getMirroringName(), mapperWrites);
        }
        if (mapper == 71) {
            return String.format("Mapper 71 Camerica: PRG 16K=%d/%d | $C000=fixed | mir=%s | writes=%d",
                    mapper71PrgBank, Math.max(1, prg.length >>> 14) - 1, getMirroringName(), mapperWrites);
        }
        if (mapper == 37) {
            return String.format("Mapper 37 PAL-ZZ: outer=%d | R6=%d R7=%d PRGmode=%d CHRinv=%d mir=%s | IRQ latch=%d ctr=%d en=%s pend=%s clocks=%d | writes=%d",
                    mapper37OuterBank, mmc3BankRegs[6], mmc3BankRegs[7], mmc3PrgMode ? 1 : 0,
                    mmc3ChrInvert ? 1 : 0, fourScreen ? "4-screen" : (verticalMirroring ? "V" : "H"),
                    mmc3IrqLatch, mmc3IrqCounter, mmc3IrqEnabled, mmc3IrqPending, mmc3IrqClocks, mapperWrites);
        }
        if (mapper == 4) {
            return String.format("Mapper 4 MMC3: R6=%d R7=%d PRGmode=%d CHRinv=%d mir=%s | IRQ latch=%d ctr=%d en=%s pend=%s clocks=%d | writes=%d",
                    mmc3BankRegs[6], mmc3BankRegs[7], mmc3PrgMode ? 1 : 0, mmc3ChrInvert ? 1 : 0,
                    fourScreen ? "4-screen" : (verticalMirroring ? "V" : "H"), mmc3IrqLatch,
                    mmc3IrqCounter, mmc3IrqEnabled, mmc3IrqPending, mmc3IrqClocks, mapperWrites);
        }
        return "Mapper 0 NROM: fixed PRG banks | CHR=" + (chrRam ? "RAM" : "ROM");
    }

    /**
     * Gives the short board name for the mapper, or "?" when the number is not one of those
     * handled.
     */
    String mapperName() {
        return switch (mapper) {
            case 0 -> "NROM";
            case 1 -> "MMC1";
            case 2 -> "UxROM";
            case 3 -> "CNROM";
            case 4 -> "MMC3";
            case 7 -> "AxROM";
            case 9 -> "MMC2";
            case 10 -> "MMC4";
            case 11 -> "Color Dreams";
            case 34 -> mapper34Nina ? "NINA-001" : "BNROM";
            case 37 -> "PAL-ZZ";
            case 66 -> "GxROM";
            case 71 -> "Camerica";
            default -> "?";
        };
    }

    /**
     * The sizes are in whole KiB, and the CRC printed is the whole-file value, not the payload
     * value.
     */
    public String info() {
        return String.format("iNES | Mapper %d (%s) | PRG %d KiB | CHR %d KiB %s | Mirroring %s | TV %s (%s) | CRC32 %08X",
                mapper, mapperName(), prg.length / 1024, chr.length / 1024, chrRam ? "RAM" : "ROM", getMirroringName(),
                timingName(), timingSource, crc32);
    }
}
