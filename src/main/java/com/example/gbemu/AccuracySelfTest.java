/*
 * Runs a fixed set of in-process checks on cartridge banking, bus I/O registers, LCD access locks,
 * timer, serial output, CPU, APU and save/battery state, and builds a text report from the
 * results. run calls each check in its own try/catch, so a failing check becomes a ✗ line with its
 * exception message and the remaining checks still run. Checks build synthetic ROM images with rom
 * and writeHeader, drive the emulator objects directly, and report failure by throwing, mostly
 * through eq. No state is shared between checks; each creates its own Cartridge, Bus, CPU, APU or
 * GameBoy.
 */
package com.example.gbemu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Kleiner On-Device-Korrektheitstest für kritische Emulatorteile.
 * Dies ist keine Ersatz für Blargg/Mooneye/DMG-acid2, aber erkennt grobe Rückschritte.
 */
public final class AccuracySelfTest {
    private AccuracySelfTest() {}

    public static String run() {
        StringBuilder out = new StringBuilder();
        out.append("1908 Accuracy Diagnose v1.7\n");
        // total is incremented before each try, so a check that throws still counts toward the
        // total; catching Throwable also turns Errors into a failed line instead of aborting the
        // report.
        int passed = 0;
        int total = 0;
        total++; try { checkMbc1(); passed++; out.append("✓ MBC1 Banking\n"); } catch (Throwable e) { out.append("✗ MBC1 Banking: ").append(e.getMessage()).append('\n'); }
        total++; try { checkJoyp(); passed++; out.append("✓ JOYP Matrix + IRQ\n"); } catch (Throwable e) { out.append("✗ JOYP: ").append(e.getMessage()).append('\n'); }
        total++; try { checkLcdAccess(); passed++; out.append("✓ VRAM/OAM LCD-Sperren\n"); } catch (Throwable e) { out.append("✗ LCD-Sperren: ").append(e.getMessage()).append('\n'); }
        total++; try { checkTimer(); passed++; out.append("✓ DIV/TIMA Flankentimer\n"); } catch (Throwable e) { out.append("✗ Timer: ").append(e.getMessage()).append('\n'); }
        total++; try { checkSerial(); passed++; out.append("✓ Test-ROM Serialausgabe\n"); } catch (Throwable e) { out.append("✗ Serial: ").append(e.getMessage()).append('\n'); }
        total++; try { checkCpuBasics(); passed++; out.append("✓ CPU Basisflags/ADD/HALT\n"); } catch (Throwable e) { out.append("✗ CPU Basis: ").append(e.getMessage()).append('\n'); }
        total++; try { checkApu(); passed++; out.append("✓ APU Pulse + PCM-Ausgabe\n"); } catch (Throwable e) { out.append("✗ APU: ").append(e.getMessage()).append('\n'); }
        total++; try { checkApuBootMute(); passed++; out.append("✓ APU Boot-Bleep-Sperre\n"); } catch (Throwable e) { out.append("✗ APU Boot-Bleep: ").append(e.getMessage()).append('\n'); }
        total++; try { checkSaveState(); passed++; out.append("✓ Save State Roundtrip\n"); } catch (Throwable e) { out.append("✗ Save State: ").append(e.getMessage()).append('\n'); }
        total++; try { checkBatterySram(); passed++; out.append("✓ Battery-SRAM Roundtrip\n"); } catch (Throwable e) { out.append("✗ Battery-SRAM: ").append(e.getMessage()).append('\n'); }
        out.append("\nErgebnis: ").append(passed).append('/').append(total).append(" interne Checks bestanden.");
        out.append("\nHinweis: Für echte Accuracy-Validierung weiterhin Blargg/Mooneye/DMG-acid2 verwenden.");
        return out.toString();
    }

    private static void checkMbc1() {
        // With ROM code 1 the 64 KiB image holds four 16 KiB banks, and each bank is filled with
        // its own number, so readRom(0x4000) directly reveals which bank is mapped.
        byte[] rom = rom(64 * 1024, 0x01, 1, 0);
        for (int bank = 0; bank < 4; bank++) {
            for (int i = 0; i < 0x4000; i++) rom[bank * 0x4000 + i] = (byte) bank;
        }
        // The fill loop zeroed bank 0, including the header at 0x134–0x14D, so the header must be
        // written again before loading.
        writeHeader(rom, 0x01, 1, 0);
        Cartridge cartridge = new Cartridge();
        cartridge.load(rom);
        eq(0x01, cartridge.readRom(0x4000), "Startbank");
        cartridge.writeControl(0x2000, 0x02);
        eq(0x02, cartridge.readRom(0x4000), "Bank 2");
        // The check requires that selecting bank 0 for the switchable window maps bank 1 instead.
        cartridge.writeControl(0x2000, 0x00);
        eq(0x01, cartridge.readRom(0x4000), "Bank 0 Alias");
    }

    private static void checkJoyp() {
        Cartridge cartridge = new Cartridge();
        cartridge.load(rom(32 * 1024, 0, 0, 0));
        Bus bus = new Bus(cartridge);
        eq(0xCF, bus.read8(0xFF00), "Postboot JOYP");
        // Bit 4 low selects the direction row (active-low), so 0x20 gives 0xEF: bit 4 reads 0, the
        // upper bits read 1, and the low nibble 0xF means no key is down.
        bus.write8(0xFF00, 0x20); // Direction keys selected
        eq(0xEF, bus.read8(0xFF00), "No direction pressed");
        bus.setButton(0, true); // Right
        // Pressing button 0 clears bit 0 of the selected row, so 0xEF becomes 0xEE.
        eq(0xEE, bus.read8(0xFF00), "Right active-low");
        // Bit 4 of IF at 0xFF0F is the joypad interrupt request; the key press must have set it.
        if ((bus.read8(0xFF0F) & 0x10) == 0) throw new IllegalStateException("Joypad IRQ fehlt");
    }

    private static void checkLcdAccess() {
        Cartridge cartridge = new Cartridge();
        cartridge.load(rom(32 * 1024, 0, 0, 0));
        Bus bus = new Bus(cartridge);
        // OAM wird in Mode 2 blockiert
        bus.write8(0xFE00, 0x66);
        eq(0xFF, bus.read8(0xFE00), "OAM Mode2");
        // VRAM ist in Mode 2 lesbar/schreibbar
        bus.write8(0x8000, 0x33);
        eq(0x33, bus.read8(0x8000), "VRAM Mode2");
        // After 80 T-cycles the PPU is expected to be in mode 3, where VRAM is locked, so the
        // write of 0x44 is dropped and reads return 0xFF.
        bus.step(80); // Mode 3 beginnt
        bus.write8(0x8000, 0x44);
        eq(0xFF, bus.read8(0x8000), "VRAM Mode3");
        // Reading 0x33 after the LCD is off proves the earlier mode-3 write really was discarded,
        // not merely hidden.
        bus.write8(0xFF40, 0x11); // LCD aus
        eq(0x33, bus.read8(0x8000), "VRAM value preserved");
        bus.write8(0xFE00, 0x77);
        eq(0x77, bus.read8(0xFE00), "OAM LCD off");
    }

    private static void checkTimer() {
        Cartridge cartridge = new Cartridge();
        cartridge.load(rom(32 * 1024, 0, 0, 0));
        Bus bus = new Bus(cartridge);
        bus.write8(0xFF05, 0x00); // TIMA
        // Bit 2 enables TIMA and the low bits 01 select the 16 T-cycle period, so exactly one
        // increment from 0x00 to 0x01 is expected after step(16).
        bus.write8(0xFF07, 0x05); // enable, 16 T-cycles
        bus.step(16);
        eq(0x01, bus.read8(0xFF05), "TIMA after 16 T-cycles");
    }

    private static void checkSerial() {
        Cartridge cartridge = new Cartridge();
        cartridge.load(rom(32 * 1024, 0, 0, 0));
        Bus bus = new Bus(cartridge);
        bus.write8(0xFF01, 'P');
        // 0x81 starts a transfer with the internal clock; the byte in SB at 0xFF01 must then
        // appear in the serial log, and the log must equal exactly "P".
        bus.write8(0xFF02, 0x81);
        if (!"P".equals(bus.getSerialLog())) throw new IllegalStateException("Serialtext fehlt");
    }

    private static void checkCpuBasics() {
        byte[] rom = rom(32 * 1024, 0, 0, 0);
        // LD A,0x0F; ADD A,0x01; HALT
        rom[0x100] = 0x3E; rom[0x101] = 0x0F;
        rom[0x102] = (byte) 0xC6; rom[0x103] = 0x01;
        rom[0x104] = 0x76;
        writeHeader(rom, 0, 0, 0);
        Cartridge cartridge = new Cartridge();
        cartridge.load(rom);
        Bus bus = new Bus(cartridge);
        CPU cpu = new CPU(bus);
        // Each step runs one instruction from the entry point 0x100, so three steps execute LD,
        // ADD and HALT.
        cpu.step();
        cpu.step();
        cpu.step();
        // 0x0F + 0x01 = 0x10 carries out of the low nibble, which sets only the half-carry flag
        // (0x20), since the result is non-zero, it is an addition and there is no carry out of bit
        // 7.
        eq(0x10, cpu.getA(), "ADD result");
        eq(0x20, cpu.getF(), "ADD flags"); // H gesetzt, Z/N/C nicht
        if (!cpu.isHalted()) throw new IllegalStateException("HALT fehlt");
    }

    private static void checkSaveState() throws Exception {
        byte[] rom = rom(32 * 1024, 0, 0, 0);
        // NOP; JP 0100h
        rom[0x100] = 0x00;
        // The NOP/JP loop keeps the CPU in a fixed two-instruction cycle, so frames can run
        // indefinitely without running into empty ROM.
        rom[0x101] = (byte) 0xC3; rom[0x102] = 0x00; rom[0x103] = 0x01;
        writeHeader(rom, 0, 0, 0);
        GameBoy gameBoy = new GameBoy(rom);
        for (int i = 0; i < 3; i++) gameBoy.runFrameFast(1_000_000L);
        long frames = gameBoy.getTotalFrames();
        // The diagnostic state string, frame counter and frame buffer are captured as fingerprints
        // before saving and compared after loading.
        String state = gameBoy.snapshotDiagnostic(true).state;
        int[] frame = gameBoy.copyFrame();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        gameBoy.saveState(out);
        // Emulator weiterlaufen lassen, damit Restore wirklich aktiv ist.
        for (int i = 0; i < 2; i++) gameBoy.runFrameFast(1_000_000L);
        gameBoy.loadState(new ByteArrayInputStream(out.toByteArray()));
        if (gameBoy.getTotalFrames() != frames) throw new IllegalStateException("Framezähler nicht restauriert");
        if (!state.equals(gameBoy.snapshotDiagnostic(true).state)) throw new IllegalStateException("CPU-Zustand nicht restauriert");
        if (!Arrays.equals(frame, gameBoy.copyFrame())) throw new IllegalStateException("PPU-Bild nicht restauriert");
    }

    private static void checkBatterySram() throws Exception {
        // Cartridge type 0x03 is MBC1 with RAM and battery, and RAM code 2 gives 8 KiB of external
        // RAM.
        byte[] rom = rom(64 * 1024, 0x03, 1, 2);
        Cartridge first = new Cartridge();
        first.load(rom);
        if (!first.hasBatteryBackedRam()) throw new IllegalStateException("Batterie-Cartridge nicht erkannt");
        // Writing 0x0A to the 0x0000–0x1FFF range enables external RAM; RAM accesses are only
        // expected to take effect after that.
        first.writeControl(0x0000, 0x0A);
        first.writeRam(0xA123, 0x5A);
        first.resetMapper();
        // RAM is enabled again after resetMapper, so the read tests that the stored byte survived
        // the reset, not just the enable state.
        first.writeControl(0x0000, 0x0A);
        eq(0x5A, first.readRam(0xA123), "SRAM nach Reset");
        byte[] saved = first.copyBatteryRam();
        // A fresh Cartridge loaded from the copied battery RAM stands for a restart of the
        // emulator.
        Cartridge second = new Cartridge();
        second.load(rom);
        second.loadBatteryRam(saved);
        second.writeControl(0x0000, 0x0A);
        eq(0x5A, second.readRam(0xA123), "SRAM nach Neustart");
    }

    private static void checkApuBootMute() {
        int[] io = new int[128];
        // The registers are preset before the APU is built, so the APU sees them as state it
        // inherited at start. The first drain must be fully silent, and only a real write with bit
        // 7 of 0x14 set may make channel 1 audible.
        io[0x11] = 0xBF; io[0x12] = 0xF3; io[0x13] = 0x00; io[0x14] = 0xBF;
        io[0x24] = 0x77; io[0x25] = 0x11; io[0x26] = 0xF1;
        APU apu = new APU(io);
        apu.step(12_000);
        short[] before = apu.drainPcm(4096);
        for (short value : before) if (value != 0) throw new IllegalStateException("geerbter Boot-Kanal ist hörbar");
        apu.write(0x14, 0x87);
        apu.step(20_000);
        short[] triggered = apu.drainPcm(4096);
        boolean nonZero = false;
        for (short value : triggered) if (value != 0) { nonZero = true; break; }
        if (!nonZero) throw new IllegalStateException("echter Trigger bleibt stumm");
    }

    private static void checkApu() {
        int[] io = new int[128];
        APU apu = new APU(io);
        apu.write(0x24, 0x77); // max volume
        apu.write(0x25, 0x11); // NR51: CH1 beide Seiten
        apu.write(0x11, 0x80); // 50% duty
        apu.write(0x12, 0xF3); // initial volume 15
        apu.write(0x13, 0x40); // frequency low
        // Bit 7 triggers the channel, and bits 0–2 are the high frequency bits, so the frequency
        // value is 0x740 = 1856, giving 131072 / (2048 - 1856) ≈ 683 Hz.
        apu.write(0x14, 0x87); // trigger
        apu.step(20_000);
        short[] pcm = apu.drainPcm(4096);
        // Both an empty buffer and a buffer of only zero samples count as failure.
        if (pcm.length == 0) throw new IllegalStateException("kein PCM erzeugt");
        boolean nonZero = false;
        for (short value : pcm) if (value != 0) { nonZero = true; break; }
        if (!nonZero) throw new IllegalStateException("PCM bleibt stumm");
    }

    private static byte[] rom(int size, int cartType, int romCode, int ramCode) {
        byte[] rom = new byte[size];
        writeHeader(rom, cartType, romCode, ramCode);
        return rom;
    }

    /**
     * Writes the title at 0x134, then type, ROM size and RAM size at 0x147–0x149, and stores the
     * header checksum at 0x14D. The checksum runs x = x - byte - 1 over 0x134–0x14C; for example,
     * 25 zero bytes would give (0 - 25) & 0xFF = 0xE7.
     */
    private static void writeHeader(byte[] rom, int cartType, int romCode, int ramCode) {
        byte[] title = "1908TEST".getBytes();
        for (int i = 0; i < title.length; i++) rom[0x134 + i] = title[i];
        rom[0x147] = (byte) cartType;
        rom[0x148] = (byte) romCode;
        rom[0x149] = (byte) ramCode;
        int checksum = 0;
        for (int i = 0x134; i <= 0x14C; i++) {
            checksum = (checksum - (rom[i] & 0xFF) - 1) & 0xFF;
        }
        rom[0x14D] = (byte) checksum;
    }

    private static void eq(int expected, int actual, String label) {
        // Only the low 16 bits are compared, so 0x10010 would pass as 0x10; on mismatch both
        // values are reported in hex.
        if ((expected & 0xFFFF) != (actual & 0xFFFF)) {
            throw new IllegalStateException(label + " erwartet " + Integer.toHexString(expected) + " bekam " + Integer.toHexString(actual));
        }
    }
}
