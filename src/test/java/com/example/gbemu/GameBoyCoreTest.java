/*
 * Tests the Game Boy core without views. Most tests build cartridges directly from synthetic
 * images and check bank switching, RAM rules and header checks; others run tiny generated programs
 * through GameBoy. banked fills every 16 KiB bank with its own number, so a ROM read tells which
 * bank is mapped. ldhProgram turns register/value pairs into LD A and LDH instructions ending in a
 * self-loop, and soundPeak uses it to measure audio output.
 */
package com.example.gbemu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The Game Boy core: the Diagnose button's self-test, the cartridge rules, sound and save states. */
public class GameBoyCoreTest {

    @Test
    public void diagnosePassesAllTenChecks() {
        String report = GameBoy.internalDiagnostics();
        // The report is passed as the assertion message, so a failing run prints it in full.
        assertTrue(report, report.contains("Ergebnis: 10/10"));
    }

    /** A ROM of the given type whose 16 KiB banks are filled with their own number. */
    private static Cartridge banked(int type, int banks, int ramCode) {
        byte[] rom = new byte[banks * 0x4000];
        // Each byte holds the low 8 bits of its bank number. Bytes 0x147 and 0x149 of bank 0 are
        // then overwritten with header values, which the reads below never touch.
        for (int i = 0; i < rom.length; i++) rom[i] = (byte) (i / 0x4000);
        rom[0x147] = (byte) type;
        rom[0x149] = (byte) ramCode;
        Cartridge cartridge = new Cartridge();
        cartridge.load(rom);
        return cartridge;
    }

    @Test
    public void romOnlyMapsTheSecondBankAndHasNoRam() {
        Cartridge c = banked(0x00, 2, 0);
        // ROM-only maps bank 0 low and bank 1 high. The bank write is ignored, and RAM reads give
        // 0xFF.
        assertEquals(0, c.readRom(0x0000));
        assertEquals(1, c.readRom(0x4000));
        c.writeControl(0x2000, 0);
        assertEquals(1, c.readRom(0x4000));
        c.writeRam(0xA000, 0x12);
        assertEquals(0xFF, c.readRam(0xA000));
    }

    @Test
    public void mbc1BanksRomAndRamByMode() {
        Cartridge c = banked(0x03, 64, 3);
        c.writeControl(0x2000, 0x00);
        assertEquals("bank 0 selects 1", 1, c.readRom(0x4000));
        c.writeControl(0x2000, 0x05);
        c.writeControl(0x4000, 0x01);
        // romBank 5 with ramBank 1 gives (1 << 5) | 5 = 0x25.
        assertEquals("upper bits join the bank", 0x25, c.readRom(0x4000));
        assertEquals("mode 0 keeps bank 0 low", 0, c.readRom(0x0000));
        c.writeControl(0x6000, 1);
        assertEquals("mode 1 moves the upper bits low", 0x20, c.readRom(0x0000));
        // RAM is off until enabled; in mode 1 the upper bits pick its bank.
        assertEquals(0xFF, c.readRam(0xA000));
        // RAM code 3 gives 32 KiB, which is four banks. With mode 1 still set, ramBank chooses
        // between bank 1 (0x11) and bank 0 (0x22).
        c.writeControl(0x0000, 0x0A);
        c.writeRam(0xA000, 0x11);
        c.writeControl(0x4000, 0x00);
        c.writeRam(0xA000, 0x22);
        c.writeControl(0x4000, 0x01);
        assertEquals(0x11, c.readRam(0xA000));
        c.writeControl(0x0000, 0x00);
        assertEquals(0xFF, c.readRam(0xA000));
    }

    @Test
    public void mbc2UsesAddressBit8AndFourBitRam() {
        Cartridge c = banked(0x06, 16, 0);
        // 0x2100 has address bit 8 set, so 0x03 selects ROM bank 3.
        c.writeControl(0x2100, 0x03);
        assertEquals(3, c.readRom(0x4000));
        c.writeControl(0x2000, 0x0A); // bit 8 clear: RAM enable, not a bank
        assertEquals(3, c.readRom(0x4000));
        // Only the low nibble 0x0B is kept, and it reads back with the upper nibble set. 0xA205
        // mirrors offset 5.
        c.writeRam(0xA005, 0xAB);
        assertEquals(0xFB, c.readRam(0xA005));
        assertEquals("512 bytes mirrored", 0xFB, c.readRam(0xA205));
        assertEquals(512, c.copyBatteryRam().length);
    }

    @Test
    public void mbc3HasSevenBitBanksAndFourRamBanks() {
        Cartridge c = banked(0x13, 128, 3);
        // 0x45 = 69 fits both the 7-bit register and the 128-bank image.
        c.writeControl(0x2000, 0x45);
        assertEquals(0x45, c.readRom(0x4000));
        c.writeControl(0x2000, 0x00);
        assertEquals(1, c.readRom(0x4000));
        c.writeControl(0x0000, 0x0A);
        c.writeControl(0x4000, 0x02);
        // With ramBank 2 the write lands at offset 0x4010, while bank 0 still reads the fresh
        // array's zero.
        c.writeRam(0xA010, 0x77);
        c.writeControl(0x4000, 0x00);
        assertEquals(0x00, c.readRam(0xA010));
        c.writeControl(0x4000, 0x02);
        assertEquals(0x77, c.readRam(0xA010));
        // Any ramBank above 3 makes ramIndex refuse the access.
        c.writeControl(0x4000, 0x08); // clock register: not emulated
        assertEquals(0xFF, c.readRam(0xA010));
    }

    @Test
    public void mbc5AllowsBankZeroAndANinthBit() {
        // 512 banks need the ninth bit. RAM code 4 gives 128 KiB, sixteen 8 KiB banks.
        Cartridge c = banked(0x1B, 512, 4);
        c.writeControl(0x2000, 0x00);
        assertEquals(0, c.readRom(0x4000));
        c.writeControl(0x2000, 0x03);
        c.writeControl(0x3000, 0x01);
        // Bank 0x103 is bank 259, whose bytes hold 259 & 0xFF = 3.
        assertEquals((0x103 & 0xFF), c.readRom(0x4000));
        c.writeControl(0x0000, 0x0A);
        c.writeControl(0x4000, 0x0F);
        // RAM bank 15 and address 0xBFFF reach the last byte, at 15 * 0x2000 + 0x1FFF = 0x1FFFF.
        c.writeRam(0xBFFF, 0x42);
        assertEquals(0x42, c.readRam(0xBFFF));
        assertEquals(128 * 1024, c.copyBatteryRam().length);
    }

    @Test
    public void loadRejectsShortFilesAndUnknownTypes() {
        Cartridge c = new Cartridge();
        // 0x100 bytes is below load's 0x150 minimum, and 0xFC is not in its type list.
        Exception small = assertThrows(IllegalArgumentException.class, () -> c.load(new byte[0x100]));
        assertTrue(small.getMessage().contains("zu klein"));
        byte[] rom = new byte[0x8000];
        rom[0x147] = (byte) 0xFC;
        Exception type = assertThrows(IllegalArgumentException.class, () -> c.load(rom));
        assertTrue(type.getMessage().contains("0xFC"));
    }

    @Test
    public void batteryRamMustHaveTheCartridgesSize() {
        GameBoy gb = new GameBoy(TestSupport.batteryRom());
        assertTrue(gb.hasBatteryBackedRam());
        assertEquals(8192, gb.getBatteryRamSize());
        assertThrows(IllegalArgumentException.class, () -> gb.loadBatteryRam(new byte[100]));
        assertFalse(new GameBoy(TestSupport.joypadRom()).hasBatteryBackedRam());
        // Type 0x0F sets battery but is not in the RAM list, so there is no RAM and therefore no
        // battery RAM.
        assertFalse("battery without RAM", banked(0x0F, 4, 0).hasBatteryBackedRam());
    }

    @Test
    public void saveStateRestoresFrameCpuAndBatteryRam() throws Exception {
        GameBoy gb = new GameBoy(TestSupport.batteryRom());
        // Each call must finish a frame within its million-cycle budget.
        for (int i = 0; i < 5; i++) assertTrue(gb.runFrameFast(1_000_000L));
        String cpu = gb.snapshotDiagnostic(true).state;
        int[] frame = gb.copyFrame();
        byte[] ram = gb.copyBatteryRam();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        gb.saveState(out);
        // The reset, the zeroed battery RAM and one more frame change everything that loadState
        // must then restore.
        gb.reset();
        gb.loadBatteryRam(new byte[8192]);
        gb.runFrameFast(1_000_000L);
        gb.loadState(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(5, gb.getTotalFrames());
        assertEquals(cpu, gb.snapshotDiagnostic(true).state);
        assertArrayEquals(frame, gb.copyFrame());
        assertArrayEquals(ram, gb.copyBatteryRam());
        // Sixteen zero bytes fail the magic check.
        assertThrows(java.io.IOException.class, () -> gb.loadState(new ByteArrayInputStream(new byte[16])));
    }

    @Test
    public void framesCountWithTheLcdOffAndStopAtCpuErrors() {
        // LD A,11h; LDH (40h),A turns the LCD off; then the loop JR -2.
        GameBoy off = new GameBoy(TestSupport.gbRom(0, 0, 0x3E, 0x11, 0xE0, 0x40, 0x18, 0xFE));
        // With the LCD off, each call ends once FRAME_CYCLES cycles have been counted.
        assertTrue(off.runFrameFast(1_000_000L));
        assertTrue(off.runFrameFast(1_000_000L));
        assertEquals(2, off.getTotalFrames());
        // The byte 0xD3 makes the CPU record an error naming it. That stops runFrameFast with
        // false, and the error appears in the run report.
        GameBoy broken = new GameBoy(TestSupport.gbRom(0, 0, 0xD3));
        assertFalse(broken.runFrameFast(1_000_000L));
        assertTrue(broken.getLastError().contains("0xD3"));
        assertTrue(broken.runTestBudget(100_000).text().contains("0xD3"));
    }

    @Test
    public void testBudgetStopsAtTheSerialResult() {
        // Sends "Passed" over the serial port (SB, then SC = 81h), then loops.
        String word = "Passed";
        // Four values per character: register 0x01 with the character, then register 0x02 with
        // 0x81, giving 24 values for "Passed".
        int[] pairs = new int[word.length() * 4];
        for (int i = 0; i < word.length(); i++) {
            pairs[4 * i] = 0x01; pairs[4 * i + 1] = word.charAt(i);
            pairs[4 * i + 2] = 0x02; pairs[4 * i + 3] = 0x81;
        }
        GameBoy gb = new GameBoy(TestSupport.gbRom(0, 0, ldhProgram(pairs)));
        // 20,971,520 cycles is five times runApproxSecond's budget, about 298 frames, yet the
        // serial check ends the run within the first two.
        GameBoy.RunResult result = gb.runTestBudget(20_971_520L);
        assertTrue(result.text().contains("Serial: Passed"));
        assertTrue("stopped long before the budget", gb.getTotalFrames() < 2);
    }

    @Test
    public void waveVolumeScalesAndPowerOffSilencesTheChannels() {
        // Wave RAM holds a square (eight bytes high, eight low), played with DAC on and both sides.
        int[] wave = new int[38];
        for (int i = 0; i < 16; i++) { wave[2 * i] = 0x30 + i; wave[2 * i + 1] = i < 8 ? 0xFF : 0; }
        wave[32] = 0x1A; wave[33] = 0x80; wave[34] = 0x25; wave[35] = 0xFF; wave[36] = 0x1E; wave[37] = 0x87;
        // The two runs differ only in the value written to register 0x1C before the common writes;
        // the second peak must stay under 60 % of the first.
        int full = soundPeak(wave, 0x1C, 0x20);
        int half = soundPeak(wave, 0x1C, 0x40);
        assertTrue("full " + full + ", half " + half, full > 0 && half < full * 0.6);
        // NR12 at volume 15, power off and on, then a trigger of channel 1 without NR12.
        assertEquals(0, soundPeak(new int[0], 0x12, 0xF0, 0x26, 0x00, 0x26, 0x80, 0x24, 0x77, 0x25, 0xFF, 0x14, 0x87));
    }

    /** Runs LDH writes of register/value pairs, the common ones last, and returns the PCM peak. */
    private static int soundPeak(int[] common, int... writes) {
        // The given writes come first and the common ones follow.
        int[] pairs = new int[writes.length + common.length];
        System.arraycopy(writes, 0, pairs, 0, writes.length);
        System.arraycopy(common, 0, pairs, writes.length, common.length);
        GameBoy gb = new GameBoy(TestSupport.gbRom(0, 0, ldhProgram(pairs)));
        for (int i = 0; i < 5; i++) gb.runFrameFast(1_000_000L);
        short[] pcm = new short[1 << 16];
        int peak = 0;
        // drainAudioPcm returns how many shorts it filled, and only those are scanned.
        for (int i = 0, n = gb.drainAudioPcm(pcm, pcm.length); i < n; i++) peak = Math.max(peak, Math.abs(pcm[i]));
        return peak;
    }

    /** LD A,value; LDH (register),A for each register/value pair, then the loop JR -2. */
    private static int[] ldhProgram(int... pairs) {
        // Each pair takes four bytes and the loop two more, so the pair (0x26, 0x80) gives 3E 80
        // E0 26 18 FE.
        int[] code = new int[pairs.length * 2 + 2];
        for (int i = 0; i < pairs.length; i += 2) {
            // Writing at 2 * i works because i steps by 2, so pair k starts at byte 4k.
            code[2 * i] = 0x3E; code[2 * i + 1] = pairs[i + 1];
            code[2 * i + 2] = 0xE0; code[2 * i + 3] = pairs[i];
        }
        code[code.length - 2] = 0x18; code[code.length - 1] = 0xFE;
        return code;
    }
}
