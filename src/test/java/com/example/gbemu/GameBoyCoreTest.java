package com.example.gbemu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The Game Boy core: the Diagnose button's self-test, the cartridge rules and save states. */
public class GameBoyCoreTest {

    @Test
    public void diagnosePassesAllTenChecks() {
        String report = GameBoy.internalDiagnostics();
        assertTrue(report, report.contains("Ergebnis: 10/10"));
    }
}
