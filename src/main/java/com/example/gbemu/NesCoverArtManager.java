/*
 * Builds display metadata for a NES cartridge and fetches a cover picture on one background
 * thread. identify combines the cartridge's CRC, sizes and mapper with the ROM file name into a
 * Metadata record. loadCover looks for a cached picture by its crc32 and builds the download
 * address from its displayTitle. A downloaded picture is written to the cache only after it
 * decodes, and each outcome ends in a callback made on the worker thread.
 */
package com.example.gbemu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Identifies a NES cartridge from its header and finds its box art: first in the app's cache,
 * then as "&lt;title&gt;.png" under the cover source's base URL, which the setting "coverBaseUrl"
 * in the preferences "nes_city" can replace.
 */
public final class NesCoverArtManager {
    public static final String DEFAULT_BASE_URL =
            "https://raw.githubusercontent.com/libretro-thumbnails/Nintendo_-_Nintendo_Entertainment_System/master/Named_Boxarts/";

    public interface Callback {
        void onLoaded(Bitmap bitmap, String sourceName, boolean fromCache);
        void onNotFound();
    }

    public static final class Metadata {
        public String crc32, displayTitle, region, mapperName, chrType, mirroring;
        public int mapper, prgKiB, chrKiB;
    }

    private final Context context;
    /**
     * A single thread runs requests one at a time, in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public NesCoverArtManager(Context context) { this.context = context.getApplicationContext(); }

    public Metadata identify(NesCartridge cartridge, String romName) {
        Metadata m = new Metadata();
        m.crc32 = String.format(Locale.ROOT, "%08X", cartridge.getCrc32());
        String title = romName == null ? "" : romName;
        int dot = title.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole; "Game (E).nes" becomes "Game
        // (E)".
        if (dot > 0) title = title.substring(0, dot);
        m.displayTitle = title.isEmpty() ? "Unknown game" : title;
        m.region = cartridge.timingName();
        m.mapper = cartridge.getMapper();
        m.mapperName = cartridge.mapperName();
        m.prgKiB = cartridge.getPrgSize() / 1024;
        m.chrKiB = cartridge.getChrSize() / 1024;
        m.chrType = cartridge.isChrRam() ? "RAM" : "ROM";
        m.mirroring = cartridge.getMirroringName();
        return m;
    }

    public void loadCover(Metadata meta, Callback callback) {
        // The base address is read on the calling thread when the request is made, so a changed
        // setting affects only later calls.
        String base = context.getSharedPreferences("nes_city", Context.MODE_PRIVATE)
                .getString("coverBaseUrl", DEFAULT_BASE_URL);
        worker.execute(() -> {
            // Cache files are named by CRC while the download uses the title, so a renamed file
            // still finds its cached picture.
            File cached = new File(new File(context.getCacheDir(), "covers"), meta.crc32 + ".png");
            Bitmap bitmap = cached.isFile() ? BitmapFactory.decodeFile(cached.getAbsolutePath()) : null;
            if (bitmap != null) { callback.onLoaded(bitmap, "local cache", true); return; }
            try {
                // URLEncoder encodes a space as '+', which a path does not read as a space, hence
                // the %20: "Game One" becomes "Game%20One.png".
                URL url = new URL(base + URLEncoder.encode(meta.displayTitle, "UTF-8").replace("+", "%20") + ".png");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                try {
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        byte[] png = read(connection.getInputStream());
                        bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
                        if (bitmap != null) {
                            File dir = cached.getParentFile();
                            // If the cache folder cannot be created, the picture is still
                            // delivered, only not saved.
                            if (dir.isDirectory() || dir.mkdirs()) {
                                try (FileOutputStream out = new FileOutputStream(cached)) { out.write(png); }
                            }
                            callback.onLoaded(bitmap, url.getHost(), false);
                            return;
                        }
                    }
                } finally {
                    // disconnect runs on every path out of the try, the early return included.
                    connection.disconnect();
                }
            } catch (Exception ignored) {
                // No network or an unreadable answer counts as no cover.
            }
            callback.onNotFound();
        });
    }

    /**
     * Reads the whole response into memory in 16 KiB chunks and closes the stream.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = input.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * shutdownNow interrupts the running request and drops the queued ones, whose callbacks then
     * never run.
     */
    public void shutdown() { worker.shutdownNow(); }
}
