/*
 * Turns one user-selected file into a list of Game Boy ROM candidates. load reads the whole stream
 * into memory under a 64 MB cap. It then picks ZIP, RAR or 7z handling from the name hint or the
 * leading signature bytes, and otherwise treats the bytes as one raw ROM. Each archive reader
 * keeps only non-directory entries ending in .gb and caps both how many it keeps and the size of
 * each. Failures are turned into IOExceptions with German user-facing messages.
 */
package com.example.gbemu;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

public final class ArchiveRomLoader {
    /**
     * Caps checked on each call: at most 64 .gb entries per archive, 16 MB per ROM and 64 MB for
     * the selected file as a whole. An archive may be larger than one ROM, but none of its entries
     * may.
     */
    private static final int MAX_ROM_COUNT = 64;
    private static final int MAX_ROM_BYTES = 16 * 1024 * 1024;
    private static final int MAX_SELECTED_BYTES = 64 * 1024 * 1024;

    private ArchiveRomLoader() {}

    public static List<RomCandidate> load(InputStream input, String displayNameHint) throws Exception {
        if (input == null) throw new IOException("Datei konnte nicht geöffnet werden.");
        byte[] data = readLimited(input, MAX_SELECTED_BYTES, "Die ausgewählte Datei ist zu groß (maximal 64 MB).");
        String lowerName = displayNameHint == null ? "" : displayNameHint.toLowerCase(Locale.ROOT);
        List<RomCandidate> out;
        // Tests run in the order ZIP, RAR, 7z, and each accepts either the extension or the
        // signature. A file named game.rar whose bytes start with a ZIP header therefore goes to
        // fromZip.
        if (lowerName.endsWith(".zip") || looksLikeZip(data)) out = fromZip(data);
        else if (lowerName.endsWith(".rar") || looksLikeRar(data)) out = fromRar(data);
        else if (lowerName.endsWith(".7z") || looksLike7z(data)) out = from7z(data);
        else {
            // Raw files get the per-ROM cap only here, so a 20 MB raw file passes the 64 MB read
            // but fails this check.
            if (data.length > MAX_ROM_BYTES) throw new IOException("ROM ist zu groß (maximal 16 MB).");
            out = new ArrayList<>();
            out.add(new RomCandidate(displayNameHint, data));
        }
        // An archive with no .gb entries returns an empty list, and that is reported here rather
        // than as an empty result.
        if (out.isEmpty()) throw new IOException("Im Archiv wurde keine .gb-ROM gefunden.");
        return out;
    }

    private static List<RomCandidate> fromZip(byte[] archive) throws IOException {
        List<RomCandidate> out = new ArrayList<>();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (!entry.isDirectory() && isGb(entry.getName())) {
                    checkCount(out);
                    // getSize returns -1 when the ZIP header does not record a size, so this early
                    // check can pass and readLimited then enforces the cap while reading.
                    if (entry.getSize() > MAX_ROM_BYTES) throw new IOException("ROM im ZIP ist zu groß: " + entry.getName());
                    out.add(new RomCandidate(entry.getName(), readLimited(zin, MAX_ROM_BYTES, "ROM im ZIP ist zu groß: " + entry.getName())));
                }
                zin.closeEntry();
            }
        } catch (IOException e) {
            // The message is replaced with the generic unreadable or password hint only when no
            // ROM was read yet and the failure is not a size limit, whose messages contain "zu
            // groß". All other IOExceptions are rethrown unchanged.
            if (out.isEmpty() && e.getMessage() != null && !e.getMessage().contains("zu groß")) {
                throw new IOException("ZIP konnte nicht gelesen werden. Passwortgeschützte ZIPs werden noch nicht unterstützt.", e);
            }
            throw e;
        }
        return out;
    }

    private static List<RomCandidate> fromRar(byte[] archive) throws Exception {
        List<RomCandidate> out = new ArrayList<>();
        try (Archive rar = new Archive(new ByteArrayInputStream(archive))) {
            FileHeader header;
            while ((header = rar.nextFileHeader()) != null) {
                if (!header.isDirectory() && isGb(header.getFileName())) {
                    checkCount(out);
                    long size = header.getFullUnpackSize();
                    if (size > MAX_ROM_BYTES) throw new IOException("ROM im RAR ist zu groß: " + header.getFileName());
                    // Runs after the size check, so an oversized encrypted entry reports the size
                    // error.
                    if (header.isEncrypted()) throw new IOException("Passwortgeschützte RAR-Dateien werden noch nicht unterstützt.");
                    // write overrides of ByteArrayOutputStream cannot declare IOException, so this
                    // buffer signals overflow with an unchecked SizeLimitRuntimeException. The
                    // catch below converts it back to an IOException with the same message.
                    LimitedOutputStream rom = new LimitedOutputStream(MAX_ROM_BYTES, "ROM im RAR ist zu groß: " + header.getFileName());
                    rar.extractFile(header, rom);
                    out.add(new RomCandidate(header.getFileName(), rom.toByteArray()));
                }
            }
        } catch (SizeLimitRuntimeException e) {
            throw new IOException(e.getMessage(), e);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // IOExceptions from the size and encryption checks keep their own messages in the
            // clause above. Any other exception, including the library's own types, becomes this
            // generic message.
            throw new IOException("RAR konnte nicht gelesen werden. Passwortgeschützte oder mehrteilige RARs werden noch nicht unterstützt.", e);
        }
        return out;
    }

    private static List<RomCandidate> from7z(byte[] archive) throws IOException {
        List<RomCandidate> out = new ArrayList<>();
        SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel(archive);
        try {
            // The memory limit is given in KiB, so 128 * 1024 allows the decoder up to 128 MiB.
            try (SevenZFile sevenZ = SevenZFile.builder().setSeekableByteChannel(channel).setMaxMemoryLimitKiB(128 * 1024).get()) {
                for (SevenZArchiveEntry entry : sevenZ.getEntries()) {
                    if (!entry.isDirectory() && isGb(entry.getName())) {
                        checkCount(out);
                        if (entry.getSize() > MAX_ROM_BYTES) throw new IOException("ROM im 7Z ist zu groß: " + entry.getName());
                        try (InputStream rom = sevenZ.getInputStream(entry)) {
                            out.add(new RomCandidate(entry.getName(), readLimited(rom, MAX_ROM_BYTES, "ROM im 7Z ist zu groß: " + entry.getName())));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Encrypted archives are only recognisable by the library's error message
            if (e.getMessage() != null && (e.getMessage().contains("password") || e.getMessage().contains("Password"))) {
                throw new IOException("Passwortgeschützte 7Z-Dateien werden noch nicht unterstützt.", e);
            }
            throw e;
        } finally {
            // Close errors are swallowed so they cannot replace the returned list or an exception
            // already being thrown.
            try { channel.close(); } catch (Exception ignored) {}
        }
        return out;
    }

    private static boolean isGb(String name) { return name != null && name.toLowerCase(Locale.ROOT).endsWith(".gb"); }
    /**
     * Called before each add, so with 64 ROMs already collected the 65th matching entry throws.
     */
    private static void checkCount(List<RomCandidate> out) throws IOException { if (out.size() >= MAX_ROM_COUNT) throw new IOException("Archiv enthält zu viele GB-ROMs (maximal " + MAX_ROM_COUNT + ")."); }

    private static byte[] readLimited(InputStream input, int max, String message) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(max, 256 * 1024));
        byte[] buf = new byte[16 * 1024];
        int total = 0; int n;
        while ((n = input.read(buf)) != -1) {
            total += n;
            // The total is checked before writing, so with max 16 MB a stream of 16 MB plus one
            // byte throws and never buffers the extra chunk.
            if (total > max) throw new IOException(message);
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    // File signature checks: "PK" local/central/spanned headers, "Rar!\x1A\x07", "7z\xBC\xAF\x27\x1C"
    private static boolean looksLikeZip(byte[] d) { return d.length >= 4 && d[0]=='P' && d[1]=='K' && ((d[2]==3&&d[3]==4)||(d[2]==5&&d[3]==6)||(d[2]==7&&d[3]==8)); }
    private static boolean looksLikeRar(byte[] d) { return d.length >= 7 && d[0]=='R'&&d[1]=='a'&&d[2]=='r'&&d[3]=='!'&&(d[4]&0xff)==0x1A&&(d[5]&0xff)==0x07; }
    private static boolean looksLike7z(byte[] d) { return d.length >= 6 && (d[0]&0xff)=='7'&&(d[1]&0xff)=='z'&&(d[2]&0xff)==0xBC&&(d[3]&0xff)==0xAF&&(d[4]&0xff)==0x27&&(d[5]&0xff)==0x1C; }

    public static final class RomCandidate {
        public final String name;
        public final byte[] data;
        /**
         * A null or blank name falls back to "game.gb", so name is never null or blank.
         */
        RomCandidate(String name, byte[] data) { this.name = name == null || name.trim().isEmpty() ? "game.gb" : name; this.data = data; }
        /**
         * Backslashes become slashes first, so "roms\sub/tetris.gb" yields "tetris.gb", and a name
         * without any separator is returned as is.
         */
        public String displayName() { String n = name.replace('\\','/'); int slash = n.lastIndexOf('/'); return slash >= 0 ? n.substring(slash+1) : n; }
    }

    private static final class LimitedOutputStream extends ByteArrayOutputStream {
        private final int max;
        private final String message;
        LimitedOutputStream(int max, String message) { super(Math.min(max, 256 * 1024)); this.max = max; this.message = message; }
        /**
         * count is the inherited number of bytes already buffered; the check runs before any byte
         * is stored.
         */
        @Override public synchronized void write(int b) { if (count + 1 > max) throw new SizeLimitRuntimeException(message); super.write(b); }
        /**
         * With max 16 MB and 10 bytes still free, a 16-byte write is rejected whole instead of
         * being partly stored.
         */
        @Override public synchronized void write(byte[] b, int off, int len) { if (count + len > max) throw new SizeLimitRuntimeException(message); super.write(b, off, len); }
    }
    private static final class SizeLimitRuntimeException extends RuntimeException { SizeLimitRuntimeException(String message) { super(message); } }
}
