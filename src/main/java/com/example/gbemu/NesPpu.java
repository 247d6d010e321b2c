/*
 * Emulates the NES picture processor. The CPU drives it through cpuRead, cpuWrite and dmaByte, and
 * tick advances it one dot at a time: it sets and clears VBlank, arms a delayed NMI that the
 * caller collects with takeNmi, clocks the mapper IRQ, steps the scroll address v, tests sprite 0
 * hit and overflow, and snapshots each visible line's scroll, control, nametable map and CHR
 * banks. The picture is not drawn per dot; renderFrameArgb later rebuilds the whole 256x240 ARGB
 * frame from those per-line snapshots, using a separate ordering for boards with CHR latches.
 * Pattern rows are decoded into packed 2-bit pixels and cached per mapped 1 KB slot and per
 * physical bank, and CHR writes refresh or invalidate those caches.
 */
package com.example.gbemu;

public final class NesPpu {
    /**
     * 256 columns by 240 visible lines; it sizes the ARGB output and the matching
     * background-opacity mask, both indexed as line * 256 + column.
     */
    private static final int FRAME_PIXELS = 256 * 240;

    // 64-entry NES master palette as 0xRRGGBB.
    private static final int[] NES_RGB = {
        0x666666, 0x002A88, 0x1412A7, 0x3B00A4, 0x5C007E, 0x6E0040, 0x6C0600, 0x561D00,
        0x333500, 0x0B4800, 0x005200, 0x004F08, 0x00404D, 0x000000, 0x000000, 0x000000,
        0xADADAD, 0x155FD9, 0x4240FF, 0x7527FE, 0xA01ACC, 0xB71E7B, 0xB53120, 0x994E00,
        0x6B6D00, 0x388700, 0x0C9300, 0x008F32, 0x007C8D, 0x000000, 0x000000, 0x000000,
        0xFFFEFF, 0x64B0FF, 0x9290FF, 0xC676FF, 0xF36AFF, 0xFE6ECC, 0xFE8170, 0xEA9E22,
        0xBCC100, 0x88D800, 0x5CE430, 0x45E082, 0x48CDDE, 0x4F4F4F, 0x000000, 0x000000,
        0xFFFEFF, 0xC0DFFF, 0xD3D2FF, 0xE8C8FF, 0xFBC2FF, 0xFEC4EA, 0xFECCC5, 0xF7D8A5,
        0xE4E594, 0xCFEF96, 0xBDF4AB, 0xB3F3CC, 0xB5EBF2, 0xB8B8B8, 0x000000, 0x000000
    };

    /**
     * Supplies CHR data, bank mapping, nametable mirroring, the scanline IRQ and CHR latch
     * behaviour; most of the PPU's memory decoding defers to it.
     */
    private final NesCartridge cart;
    private final boolean palMode;
    /**
     * Last line of a frame and the line that clears VBlank and reloads vertical scroll: 311 in PAL
     * timing, 261 in NTSC, so a frame has 312 or 262 lines.
     */
    private final int preRenderScanline;

    /**
     * Four 1 KB nametables, addressed as physical table << 10 | offset, where the cartridge picks
     * which physical table each logical table uses.
     */
    private final byte[] nt = new byte[4096];
    /**
     * Palette RAM; entries 0x10, 0x14, 0x18 and 0x1C are never written, because reads and writes
     * fold them onto 0x00, 0x04, 0x08 and 0x0C.
     */
    private final byte[] pal = new byte[32];
    /**
     * Sprite memory: 64 entries of four bytes holding Y (one less than the first line drawn),
     * tile, attributes and X.
     */
    private final byte[] oam = new byte[256];

    /**
     * ctrl, mask and status hold the last byte of $2000, $2001 and the live $2002 flags; bit 7 of
     * both ctrl and status together form the NMI line.
     */
    public int mask, status, ctrl;
    public int oamAddr, scanline = 261, dot;
    /**
     * x is fine X scroll, t and v the temporary and current VRAM addresses, w the write toggle
     * shared by $2005 and $2006, buffer the $2007 read buffer, and openBus the last byte that
     * crossed the data bus.
     */
    private int x, t, v, w, buffer, openBus;
    /**
     * Diagnostic counters only; they never feed back into timing or rendering, and reset clears
     * them.
     */
    public long frames, vblankReads, statusReads, vblankSets, palWrites, ntWrites, chrWrites, nmiEdges, nmiCancelled, ppuCycles;
    public long w2000, w2001, w2003, w2004, w2005, w2006, w2007;
    public long spriteOverflowEvents, sprite0HitEvents;
    public long dmaTransfers, dmaBytes;
    public long scrollIncX, scrollIncY, scrollCopyX, scrollCopyY;
    private int lastSprite0HitXFine, lastSprite0HitV;
    /**
     * Address and value of the latest $2007 write, shown in the state dump.
     */
    private int lastPpuAddr, lastPpuVal;

    // Per-scanline raster snapshots of v, fine X, PPUCTRL, nametable map and CHR banks.
    private final int[] lineV = new int[240];
    /**
     * Fine X at dot 1 of each visible line, read back with lineV to rebuild that line's scroll.
     */
    private final int[] lineX = new int[240];
    private final int[] lineCtrl = new int[240];
    /**
     * Four physical nametable numbers per line, so a mirroring change mid-frame still renders each
     * line with the mapping it had.
     */
    private final int[] lineNtMap = new int[240 * 4];
    /**
     * Eight mapped 1 KB CHR bank numbers per line, captured at dot 1 and used by the renderer
     * instead of the live mapping.
     */
    private final int[] lineChrBanks = new int[240 * 8];
    // Cyclic log of recent register accesses; on by default.
    private boolean traceEnabled = true;
    /**
     * Pending NMI for the CPU; it is set only when the delay ends with the line still high and is
     * cleared by takeNmi or at the pre-render line.
     */
    private boolean nmi;
    /**
     * nmiDelay counts ticks left before an armed NMI fires; tracePos and traceSize run the trace
     * ring below.
     */
    private int nmiDelay, tracePos, traceSize;
    private boolean nmiLine;
    /**
     * Ring of the 48 most recent trace strings, overwritten oldest first.
     */
    private final String[] trace = new String[48];

    /**
     * Reused output buffer; every render call returns this same array, so callers see it
     * overwritten by the next render.
     */
    private final int[] frameArgb = new int[FRAME_PIXELS];
    /**
     * Marks pixels where the background drew a non-zero colour, so sprites with the
     * behind-background attribute can be hidden there.
     */
    private final boolean[] bgOpaque = new boolean[FRAME_PIXELS];
    /**
     * Per-render flags for which OAM entries were chosen on some line and which drew at least one
     * pixel; they feed the selected and visible counts.
     */
    private final boolean[] selectedEver = new boolean[64], visibleSprite = new boolean[64];
    /**
     * OAM indices of up to eight sprites picked for the current line by renderSprites.
     */
    private final int[] selectedSprites = new int[8];
    private int lastOwnedSpritePixels, lastRawSpritePixels, lastPriorityHidden;
    private int lastSelectedSprites, lastOamActive, lastRenderedSprites, lastRenderedSpritePixels;
    private int lastLeftClipped, lastBgBlocked;
    private final int[] paletteArgb = new int[32];
    /**
     * Per-column claim marks: a column is taken on the current line when its entry equals the
     * current stamp, which avoids clearing the array on every line.
     */
    private final int[] spriteLineStamp = new int[256];
    /**
     * Incremented once per rendered sprite line; when it wraps to zero the stamp array is cleared
     * and counting restarts at 1, so stale entries can never match.
     */
    private int spriteStampCounter = 1;

    // Packed tile rows (2 bits per pixel): 512 tiles * 8 rows.
    private final int[] patternRows = new int[4096];
    /**
     * Physical bank each of the eight 1 KB slots was last decoded from; -1 forces that slot to be
     * re-decoded on next use.
     */
    private final int[] cachedChrBank = new int[8];
    /**
     * paletteDirty and paletteMaskKey decide when the ARGB palette must be rebuilt: after any
     * palette write, or when greyscale or emphasis bits in mask change.
     */
    private boolean paletteDirty = true;
    private int paletteMaskKey = -1;
    private String lastOamSample = "-";
    /**
     * Decoded rows for every physical 1 KB CHR bank, indexed (bank * 64 + tile) * 8 + row, with a
     * parallel valid flag per row for lazy decoding.
     */
    private final int[] physicalPatternRows;
    private final boolean[] physicalPatternValid;

    /**
     * Takes PAL or NTSC timing from the cartridge's own flag.
     */
    public NesPpu(NesCartridge cartridge) { this(cartridge, cartridge.isPalTiming()); }

    /**
     * Sizes the physical cache from the CHR size (16 bytes per tile, 8 rows per tile) and, for CHR
     * ROM, decodes it all up front since it cannot change; CHR RAM rows are decoded lazily
     * instead.
     */
    public NesPpu(NesCartridge cartridge, boolean usePalTiming) {
        this.cart = cartridge;
        this.palMode = usePalTiming;
        this.preRenderScanline = palMode ? 311 : 261;
        this.scanline = preRenderScanline;
        this.physicalPatternRows = new int[(cartridge.getChrSize() / 16) * 8];
        this.physicalPatternValid = new boolean[physicalPatternRows.length];
        if (!cartridge.isChrRam()) predecodePhysicalPatternCache();
        java.util.Arrays.fill(cachedChrBank, -1);
        buildPatternCache();
    }


    /**
     * Marks all eight slots stale and re-decodes each from the bank the cartridge currently maps
     * there.
     */
    private void buildPatternCache() {
        java.util.Arrays.fill(cachedChrBank, -1);
        for (int slot = 0; slot < 8; slot++) ensurePatternSlot(slot);
    }

    /**
     * Converts every row of every physical bank into packed form: the low plane sits at tile
     * offset row and the high plane eight bytes later, and pixel col lands in bits col*2..col*2+1.
     */
    private void predecodePhysicalPatternCache() {
        int banks = cart.getChr1kBankCount();
        for (int bank = 0; bank < banks; bank++) {
            for (int tile = 0; tile < 64; tile++) {
                for (int row = 0; row < 8; row++) {
                    int base = (tile << 4) + row;
                    int lo = cart.readChr1kBank(bank, base);
                    int hi = cart.readChr1kBank(bank, base + 8);
                    int packed = 0;
                    for (int col = 0; col < 8; col++) {
                        int bit = 7 - col;
                        // Leftmost pixel comes from bit 7 of each plane; for example lo 0xC0 and
                        // hi 0x40 give col 0 = 1 and col 1 = 3, so packed = 1 | 3 << 2 = 0xD.
                        int pix = ((lo >> bit) & 1) | (((hi >> bit) & 1) << 1);
                        packed |= pix << (col * 2);
                    }
                    int idx = ((bank * 64 + tile) * 8) + row;
                    physicalPatternRows[idx] = packed;
                    physicalPatternValid[idx] = true;
                }
            }
        }
    }

    /**
     * Re-decodes all 64 tiles of a slot only when the cartridge maps a different bank there than
     * last time; otherwise the cached rows stay.
     */
    private void ensurePatternSlot(int slot) {
        slot &= 7;
        int bank = cart.getMappedChr1kBank(slot);
        if (cachedChrBank[slot] == bank) return;
        int firstTile = slot * 64;
        for (int tile = firstTile; tile < firstTile + 64; tile++) {
            for (int row = 0; row < 8; row++) updatePatternRow(tile, row);
        }
        cachedChrBank[slot] = bank;
    }

    /**
     * Decodes one row through the cartridge's live mapping into patternRows at tile * 8 + row;
     * tile runs 0 to 511 across both pattern tables.
     */
    private void updatePatternRow(int tile, int row) {
        int chrAddr = (tile << 4) + row;
        int lo = cart.ppuRead(chrAddr);
        int hi = cart.ppuRead(chrAddr + 8);
        int packed = 0;
        for (int col = 0; col < 8; col++) {
            int bit = 7 - col;
            int pix = ((lo >> bit) & 1) | (((hi >> bit) & 1) << 1);
            packed |= pix << (col * 2);
        }
        patternRows[(tile * 8) + row] = packed;
    }

    /**
     * Called after a CHR RAM write; offsets 0-7 and 8-15 within a tile both belong to the same
     * row, hence the extra & 7.
     */
    private void updatePatternCacheForAddress(int addr) {
        int chrAddr = addr & 0x1FFF;
        int tile = (chrAddr >> 4) & 0x1FF;
        int row = chrAddr & 0xF & 7;
        // For these mapper numbers the whole slot cache is marked stale so ensurePatternSlot
        // re-decodes on next use; for other mappers only the written row is re-decoded through the
        // current mapping.
        if (cart.getMapper() == 1 || cart.getMapper() == 4 || cart.getMapper() == 9
                || cart.getMapper() == 10 || cart.getMapper() == 11 || cart.getMapper() == 34) java.util.Arrays.fill(cachedChrBank, -1);
        else updatePatternRow(tile, row);
    }

    /**
     * Returns a packed row using the live bank mapping; for example 0x1234 lands in slot 4 and
     * reads index 0x123 * 8 + 4 = 2332.
     */
    private int patternRow(int addr) {
        int chrAddr = addr & 0x1FFF;
        ensurePatternSlot(chrAddr >>> 10);
        return patternRows[((chrAddr >> 4) * 8) + (chrAddr & 7)];
    }

    /**
     * Looks a row up by physical bank rather than current mapping; the bank is wrapped into range,
     * so with 8 banks bank 10 becomes 2 and -1 becomes 7, and with no banks the row is empty.
     */
    private int physicalPatternRow(int addr, int bank) {
        int chrAddr = addr & 0x1FFF;
        int off = chrAddr & 0x3FF;
        int tileInBank = off >>> 4;
        int row = off & 7;
        int banks = cart.getChr1kBankCount();
        if (banks <= 0) return 0;
        int bank1 = bank % banks;
        if (bank1 < 0) bank1 += banks;
        int idx = ((bank1 * 64 + tileInBank) * 8) + row;
        // Lazy path for CHR RAM rows, or any row invalidated by a write; the decoded result is
        // kept until the next invalidation.
        if (!physicalPatternValid[idx]) {
            int base = (tileInBank << 4) + row;
            int lo = cart.readChr1kBank(bank1, base);
            int hi = cart.readChr1kBank(bank1, base + 8);
            int packed = 0;
            for (int col = 0; col < 8; col++) {
                int bit = 7 - col;
                int pix = ((lo >> bit) & 1) | (((hi >> bit) & 1) << 1);
                packed |= pix << (col * 2);
            }
            physicalPatternRows[idx] = packed;
            physicalPatternValid[idx] = true;
        }
        return physicalPatternRows[idx];
    }

    /**
     * Chooses the bank for a renderer fetch on line py: latch boards use the latch state at this
     * moment and advance it after the fetch, so the order of calls decides which banks later
     * fetches see; other boards use the bank snapshot taken for that line.
     */
    private int patternRowForLine(int addr, int py) {
        int chrAddr = addr & 0x1FFF;
        int slot = chrAddr >>> 10;
        if (cart.usesMmcChrLatch()) {
            int bank = cart.getMmcLatchChr1kBankForAddress(chrAddr);
            int packed = physicalPatternRow(chrAddr, bank);
            cart.clockMmcChrLatchAfterPatternRow(chrAddr);
            return packed;
        }
        return physicalPatternRow(chrAddr, lineChrBanks[(py * 8) + slot]);
    }

    /**
     * Clears the cached physical row behind a CHR RAM address, using the bank currently mapped at
     * that slot, so the next physicalPatternRow re-reads it; CHR ROM rows are never invalidated.
     */
    private void invalidatePhysicalPatternRowForAddress(int addr) {
        if (!cart.isChrRam()) return;
        int chrAddr = addr & 0x1FFF;
        int bank = cart.getMappedChr1kBank(chrAddr >>> 10);
        int banks = cart.getChr1kBankCount();
        if (banks <= 0) return;
        bank %= banks;
        if (bank < 0) bank += banks;
        int off = chrAddr & 0x3FF;
        int tileInBank = off >>> 4;
        int row = off & 7;
        int idx = ((bank * 64 + tileInBank) * 8) + row;
        if (idx >= 0 && idx < physicalPatternValid.length) physicalPatternValid[idx] = false;
    }

    /**
     * Returns to power-on register and memory state at the start of the pre-render line. Line
     * snapshots are reset to an identity CHR mapping and the cartridge's current nametable map,
     * and predecoded CHR ROM rows are kept because ROM contents cannot change.
     */
    public void reset() {
        mask = status = ctrl = oamAddr = x = t = v = w = buffer = 0;
        scanline = preRenderScanline;
        dot = 0;
        frames = vblankReads = statusReads = vblankSets = palWrites = ntWrites = chrWrites = nmiEdges = nmiCancelled = ppuCycles = 0;
        w2000 = w2001 = w2003 = w2004 = w2005 = w2006 = w2007 = 0;
        openBus = 0;
        nmi = false; nmiDelay = 0; nmiLine = false; tracePos = traceSize = 0;
        spriteOverflowEvents = sprite0HitEvents = dmaTransfers = dmaBytes = 0;
        scrollIncX = scrollIncY = scrollCopyX = scrollCopyY = 0; lastSprite0HitXFine = lastSprite0HitV = 0;
        java.util.Arrays.fill(nt, (byte) 0);
        java.util.Arrays.fill(pal, (byte) 0);
        java.util.Arrays.fill(oam, (byte) 0);
        for (int i = 0; i < 240; i++) {
            lineV[i] = 0; lineX[i] = 0; lineCtrl[i] = 0;
            for (int q = 0; q < 8; q++) lineChrBanks[(i * 8) + q] = q;
            for (int q = 0; q < 4; q++) lineNtMap[(i * 4) + q] = cart.mapNametable(q);
        }
        lastPpuAddr = lastPpuVal = 0;
        paletteDirty = true;
        paletteMaskKey = -1;
        spriteStampCounter = 1;
        java.util.Arrays.fill(spriteLineStamp, 0);
        java.util.Arrays.fill(cachedChrBank, -1);
        if (cart.isChrRam()) {
            java.util.Arrays.fill(physicalPatternValid, false);
        }
    }

    /**
     * Recomputes the NMI line from PPUCTRL bit 7 and the VBlank flag; it must run after every
     * change to either bit so that edges are not missed.
     */
    private void updateNmiLine() {
        boolean line = (ctrl & 0x80) != 0 && (status & 0x80) != 0;
        // A rising edge of the NMI line arms a delayed NMI.
        if (line && !nmiLine) { nmiDelay = 15; nmiEdges++; }
        // Dropping the line while the delay is pending cancels the edge.
        if (!line && nmiLine && nmiDelay > 0) { nmiCancelled++; nmiDelay = 0; }
        nmiLine = line;
    }

    /**
     * Counts down an armed NMI once per tick and raises it only if the line is still high when the
     * count reaches zero, so a $2002 read or NMI disable in between suppresses it.
     */
    private void clockNmiDelay() {
        if (nmiDelay <= 0) return;
        nmiDelay--;
        if (nmiDelay == 0 && nmiLine && (ctrl & 0x80) != 0 && (status & 0x80) != 0) nmi = true;
    }

    /**
     * Advances one dot. dot is incremented first, so each dot == n test below fires on the tick
     * that enters dot n; the order of VBlank handling, snapshots, hit test, scroll steps and line
     * wrap is relied on within the same dot.
     */
    public void tick() {
        ppuCycles++;
        dot++;
        if (scanline == 241 && dot == 1) {
            status |= 0x80;
            vblankSets++;
            updateNmiLine();
            if (traceEnabled) tr("VBL+ f" + frames);
        }
        // Pre-render dot 1 clears VBlank, sprite 0 hit and overflow (bits 7, 6, 5) together and
        // drops any NMI not yet taken.
        if (scanline == preRenderScanline && dot == 1) { status &= ~0xE0; updateNmiLine(); nmi = false; if (traceEnabled) tr("VBL-"); }
        clockNmiDelay();
        // Rendering counts as on when either background (0x08) or sprites (0x10) are enabled;
        // scroll updates and the mapper IRQ depend on this, not on both.
        boolean rendering = (mask & 0x18) != 0;
        boolean renderLine = (scanline >= 0 && scanline < 240) || scanline == preRenderScanline;
        // The mapper's scanline IRQ is clocked at dot 260 of each rendered line.
        if (rendering && renderLine && dot == 260) cart.clockMapperIrq();
        if (scanline >= 0 && scanline < 240 && dot == 1) {
            // With rendering enabled, v has already advanced two tiles for the
            // prefetch; rewind coarse X to the value this scanline starts from.
            lineV[scanline] = rendering ? rewindCoarseX(v, 2) : v;
            lineX[scanline] = x;
            lineCtrl[scanline] = ctrl;
            int base = scanline * 8;
            // Bank and nametable mapping are captured here, so a mapper switch later in the same
            // line only affects the next line's render.
            for (int q = 0; q < 8; q++) lineChrBanks[base + q] = cart.getMappedChr1kBank(q);
            int ntBase = scanline * 4;
            for (int q = 0; q < 4; q++) lineNtMap[ntBase + q] = cart.mapNametable(q);
        }
        // Sprite-0 hit test for the current dot.
        if (scanline >= 0 && scanline < 240 && dot >= 1 && dot <= 256 && (status & 0x40) == 0 && (mask & 0x18) == 0x18) {
            int px = dot - 1;
            int s0Top = (oam[0] & 0xFF) + 1;
            int s0X = oam[3] & 0xFF;
            int s0H = (ctrl & 0x20) != 0 ? 16 : 8;
            if (scanline >= s0Top && scanline < s0Top + s0H && px >= s0X && px < s0X + 8) {
                // In the leftmost 8 columns a hit needs both background and sprite left-edge
                // display enabled; column 255 never registers a hit.
                boolean leftOk = px >= 8 || ((mask & 0x02) != 0 && (mask & 0x04) != 0);
                if (px < 255 && leftOk && spritePixelOpaque(0, px, scanline) && backgroundPixelOpaqueScrolled(px, scanline)) {
                    status |= 0x40; sprite0HitEvents++;
                    lastSprite0HitV = lineV[scanline]; lastSprite0HitXFine = lineX[scanline];
                    if (traceEnabled) tr(String.format("S0H %d,%d v=%04X x=%d", px, scanline, lastSprite0HitV & 0x7FFF, lastSprite0HitXFine));
                }
            }
        }
        // Overflow is judged with the live sprite height and is set once the scan finds a ninth
        // sprite on the line.
        if (scanline >= 0 && scanline < 240 && dot == 257 && countSpritesOnScanline(scanline) > 8) {
            status |= 0x20; spriteOverflowEvents++;
        }
        if (rendering && renderLine) {
            // Coarse X steps every 8 dots over the visible dots and dots 321-336, 32 plus 2 times
            // per line; the last two prefetch the next line's first tiles, which is why the dot 1
            // snapshot rewinds by 2.
            if (((dot >= 1 && dot <= 256) || (dot >= 321 && dot <= 336)) && (dot & 7) == 0) incrementScrollX();
            if (dot == 256) incrementScrollY();
            if (dot == 257) copyHorizontalScroll();
            // Vertical scroll bits are reloaded from t on every dot 280-304 of the pre-render
            // line, so $2005/$2006 writes during that window still take effect.
            if (scanline == preRenderScanline && dot >= 280 && dot <= 304) copyVerticalScroll();
        }
        if (!palMode && rendering && scanline == preRenderScanline && dot == 339 && (frames & 1) != 0) {
            // NTSC skips the last pre-render dot on odd frames while rendering is enabled.
            dot = 0;
            scanline = 0;
            frames++;
        } else if (dot > 340) {
            dot = 0;
            if (++scanline > preRenderScanline) { scanline = 0; frames++; }
        }
    }


    // Scroll increments and copies are counted for the renderer state dump.
    private void incrementScrollX() {
        scrollIncX++;
        // At coarse X 31 the column wraps to 0 and the horizontal nametable bit flips, so v 0x001F
        // becomes 0x0400.
        if ((v & 0x001F) == 31) { v &= ~0x001F; v ^= 0x0400; }
        else v = (v + 1) & 0x7FFF;
    }

    /**
     * Fine Y (bits 12-14) steps first; only when it overflows from 7 does coarse Y advance.
     */
    private void incrementScrollY() {
        scrollIncY++;
        if ((v & 0x7000) != 0x7000) { v = (v + 0x1000) & 0x7FFF; return; }
        v &= ~0x7000;
        int y = (v & 0x03E0) >> 5;
        // Row 29 is the last tile row, so it wraps to 0 and flips the vertical nametable bit: fine
        // Y 7 at row 29 (v 0x73A0) becomes v 0x0800. Rows 30-31, set only by writes, wrap without
        // the flip.
        if (y == 29) { y = 0; v ^= 0x0800; }
        else if (y == 31) y = 0;
        else y++;
        v = (v & ~0x03E0) | (y << 5);
    }

    private void copyHorizontalScroll() {
        scrollCopyX++;
        // 0x041F covers coarse X and the horizontal nametable bit, copied from t at dot 257 to
        // restart each line at the scrolled left edge.
        v = (v & ~0x041F) | (t & 0x041F);
    }

    private void copyVerticalScroll() {
        scrollCopyY++;
        // 0x7BE0 covers fine Y, coarse Y and the vertical nametable bit.
        v = (v & ~0x7BE0) | (t & 0x7BE0);
    }

    /**
     * Moves coarse X back by a number of tiles, flipping the horizontal nametable each time it
     * crosses 0; coarse X 1 rewound by 2 gives 31 in the other nametable.
     */
    private int rewindCoarseX(int addr, int tiles) {
        int cx = addr & 31;
        int ntx = addr & 0x0400;
        int n = cx - tiles;
        while (n < 0) { n += 32; ntx ^= 0x0400; }
        return (addr & ~0x041F) | ntx | (n & 31);
    }

    /**
     * Returns true once per raised NMI and clears it, so the caller must poll after ticks to
     * deliver it.
     */
    public boolean takeNmi() { boolean n = nmi; nmi = false; return n; }
    public void setTraceEnabled(boolean enabled) { traceEnabled = enabled; }
    public boolean isTraceEnabled() { return traceEnabled; }
    /**
     * Appends to the 48-entry ring, overwriting the oldest entry once full; nothing is stored
     * while tracing is off.
     */
    private void tr(String s) { if (!traceEnabled) return; trace[tracePos] = s; tracePos = (tracePos + 1) % trace.length; if (traceSize < trace.length) traceSize++; }
    /**
     * Lists entries oldest first, starting traceSize slots behind the write position and wrapping
     * around the ring.
     */
    private String traceText() { if (traceSize == 0) return "(no accesses yet)"; StringBuilder b = new StringBuilder(); int start = (tracePos - traceSize + trace.length) % trace.length; for (int i = 0; i < traceSize; i++) { if (i > 0) b.append(' '); b.append(trace[(start + i) % trace.length]); } return b.toString(); }
    private static String hexByte(int value) {
        return String.format("%02X", value & 0xFF);
    }

    /**
     * Registers repeat every 8 addresses; write-only registers return the last bus value, and each
     * read also becomes the new bus value.
     */
    public int cpuRead(int reg) {
        reg &= 7;
        int out = openBus;
        if (reg == 2) {
            // Only the top three status bits are real; the low five come from the bus. The read
            // clears VBlank, re-evaluates NMI (which can cancel a pending edge) and resets the
            // write toggle.
            out = (status & 0xE0) | (openBus & 0x1F);
            statusReads++;
            if ((out & 0x80) != 0) vblankReads++;
            if (traceEnabled) tr("R2002=" + hexByte(out));
            status &= ~0x80; updateNmiLine(); w = 0;
        } else if (reg == 4) {
            // Reading $2004 returns the byte at oamAddr without advancing it.
            out = oam[oamAddr & 255] & 255;
            if (traceEnabled) tr("R2004=" + hexByte(out));
        } else if (reg == 7) {
            int value = ppuRead(v);
            // Reads below the palette return the previous buffered byte and refill the buffer;
            // palette reads return at once while the buffer takes the nametable byte 0x1000 below.
            out = v >= 0x3F00 ? value : buffer;
            if (v < 0x3F00) buffer = value; else buffer = ppuRead(v - 0x1000);
            // v advances by 32 when PPUCTRL bit 2 is set, otherwise by 1, wrapping within 14 bits.
            v = (v + ((ctrl & 4) != 0 ? 32 : 1)) & 0x3FFF;
            if (traceEnabled) tr("R2007=" + hexByte(out));
        }
        openBus = out & 0xFF;
        return openBus;
    }

    public void cpuWrite(int reg, int val) {
        // Every write, including to read-only $2002, refreshes the bus value; register 2 has no
        // case and so changes nothing else.
        val &= 255; openBus = val;
        switch (reg & 7) {
            // PPUCTRL's low two bits become the nametable select in t bits 10-11; re-evaluating
            // the NMI line lets enabling NMI during VBlank start an edge.
            case 0: w2000++; ctrl = val; t = (t & 0xF3FF) | ((val & 3) << 10); updateNmiLine(); if (traceEnabled) tr("W2000=" + hexByte(val)); break;
            // 0xE1 covers greyscale and the three emphasis bits, the only mask bits the palette
            // cache depends on.
            case 1: w2001++; if (((mask ^ val) & 0xE1) != 0) paletteDirty = true; mask = val; if (traceEnabled) tr("W2001=" + hexByte(val)); break;
            case 3: w2003++; oamAddr = val; if (traceEnabled) tr("W2003=" + hexByte(val)); break;
            case 4: w2004++; dmaByte(val); break;
            case 5: w2005++;
                // First write: low 3 bits are fine X and the rest coarse X; second write: for
                // 0x5D, fine Y becomes 5 (t bits 12-14) and coarse Y 11 (t bits 5-9).
                if (w == 0) { x = val & 7; t = (t & 0xFFE0) | (val >> 3); w = 1; }
                else { t = (t & 0x8FFF) | ((val & 7) << 12); t = (t & 0xFC1F) | ((val & 0xF8) << 2); w = 0; }
                if (traceEnabled) tr("W2005=" + hexByte(val)); break;
            case 6: w2006++;
                // First write sets t bits 8-13 and clears bit 14; the second sets the low byte and
                // copies t into v at once.
                if (w == 0) { t = (t & 0x00FF) | ((val & 0x3F) << 8); w = 1; }
                else { t = (t & 0xFF00) | val; v = t; w = 0; }
                if (traceEnabled) tr("W2006=" + hexByte(val)); break;
            // Writes through v and then steps v the same way as a $2007 read.
            case 7: w2007++; lastPpuAddr = v & 0x3FFF; lastPpuVal = val; ppuWrite(v, val); v = (v + ((ctrl & 4) != 0 ? 32 : 1)) & 0x3FFF; if (traceEnabled) tr("W2007=" + hexByte(val)); break;
        }
    }

    /**
     * Only records the transfer; the bytes arrive through dmaByte.
     */
    public void beginDma(int page) { dmaTransfers++; if (traceEnabled) tr("DMA=" + hexByte(page)); }
    /**
     * Stores at oamAddr and steps it with 8-bit wrap, so 256 bytes starting at any oamAddr fill
     * all of OAM.
     */
    public void dmaByte(int val) { dmaBytes++; oam[oamAddr & 255] = (byte) val; oamAddr = (oamAddr + 1) & 255; }

    private int ntRead(int addr) {
        // Masking with 0x0FFF folds 0x3000-0x3EFF onto 0x2000-0x2EFF; bits 10-11 pick the logical
        // table, which the cartridge maps to a physical one.
        int n = (addr - 0x2000) & 0x0FFF;
        int table = n >> 10;
        int off = n & 0x03FF;
        int phys = cart.mapNametable(table);
        return nt[(phys << 10) | off] & 255;
    }

    /**
     * Same decode as ntRead but through the mapping captured for line py.
     */
    private int ntReadForLine(int addr, int py) {
        int n = (addr - 0x2000) & 0x0FFF;
        int table = n >> 10;
        int off = n & 0x03FF;
        int phys = lineNtMap[(py * 4) + table] & 3;
        return nt[(phys << 10) | off] & 255;
    }

    private int ppuRead(int addr) {
        addr &= 0x3FFF;
        if (addr < 0x2000) return cart.ppuRead(addr);
        if (addr < 0x3F00) return ntRead(addr);
        // Palette addresses repeat every 32 bytes; 0x3F14 gives p 0x14, which folds to entry 0x04.
        int p = (addr - 0x3F00) & 0x1F;
        if ((p & 0x13) == 0x10) p &= 0x0F;
        return pal[p] & 255;
    }

    private void ppuWrite(int addr, int val) {
        addr &= 0x3FFF;
        // CHR writes go to the cartridge after the physical row is invalidated; the slot cache is
        // refreshed afterwards because updatePatternRow re-reads the written data.
        if (addr < 0x2000) {
            chrWrites++;
            invalidatePhysicalPatternRowForAddress(addr);
            cart.ppuWrite(addr, val);
            if (cart.isChrRam()) updatePatternCacheForAddress(addr);
        }
        else if (addr < 0x3F00) {
            ntWrites++;
            int n = (addr - 0x2000) & 0x0FFF;
            int table = n >> 10;
            int off = n & 0x03FF;
            int phys = cart.mapNametable(table);
            nt[(phys << 10) | off] = (byte) val;
        }
        else {
            palWrites++;
            int p = (addr - 0x3F00) & 0x1F;
            if ((p & 0x13) == 0x10) p &= 0x0F;
            pal[p] = (byte) val;
            // Any palette write forces the next render to rebuild paletteArgb.
            paletteDirty = true;
        }
    }

    /**
     * Tests the background pixel at (px, py) using that line's scroll snapshot; it applies no
     * left-column clipping, which the sprite 0 test handles itself.
     */
    private boolean backgroundPixelOpaqueScrolled(int px, int py) {
        if (px < 0 || px >= 256 || py < 0 || py >= 240 || (mask & 0x08) == 0) return false;
        // Use the scroll state snapshotted for this scanline.
        int lv = lineV[py], fineX = lineX[py] & 7;
        int baseCoarseX = lv & 31, coarseY = (lv >> 5) & 31, ntX = (lv >> 10) & 1, ntY = (lv >> 11) & 1, fineY = (lv >> 12) & 7;
        // sx is the scrolled column; crossing 256 flips the nametable, so coarse X 30, fine X 3
        // and px 20 give sx 263, tile column 0 of the neighbouring table.
        int sx = (baseCoarseX << 3) + fineX + px;
        int tileX = (sx >> 3) & 31;
        int curNtX = (ntX + ((sx >> 8) & 1)) & 1;
        int ntBase = 0x2000 + (((ntY << 1) | curNtX) << 10);
        int tile = ntReadForLine(ntBase + coarseY * 32 + tileX, py);
        int patBase = (lineCtrl[py] & 0x10) != 0 ? 0x1000 : 0;
        int packed = patternRowForLine(patBase + (tile << 4) + fineY, py);
        return ((packed >>> ((sx & 7) * 2)) & 3) != 0;
    }

    /**
     * Counts overlapping entries in OAM order with the live sprite height and stops at 9, enough
     * to decide overflow.
     */
    private int countSpritesOnScanline(int py) {
        int spriteH = (ctrl & 0x20) != 0 ? 16 : 8, count = 0;
        for (int i = 0; i < 64; i++) {
            int top = (oam[i * 4] & 255) + 1;
            if (py >= top && py < top + spriteH) {
                count++;
                if (count > 8) return count;
            }
        }
        return count;
    }

    /**
     * Answers whether one OAM entry has a non-zero pixel at (px, py), using the live PPUCTRL and
     * live CHR mapping rather than line snapshots.
     */
    private boolean spritePixelOpaque(int index, int px, int py) {
        if (index < 0 || index >= 64 || (mask & 0x10) == 0) return false;
        int base = index * 4;
        int top = (oam[base] & 255) + 1, tile = oam[base + 1] & 255, attr = oam[base + 2] & 255, sx = oam[base + 3] & 255;
        int spriteH = (ctrl & 0x20) != 0 ? 16 : 8;
        if (py < top || py >= top + spriteH || px < sx || px >= sx + 8) return false;
        int row = py - top;
        // Vertical flip mirrors across the full height, so in 8x16 mode it also swaps the two
        // tiles.
        if ((attr & 0x80) != 0) row = spriteH - 1 - row;
        int col = px - sx;
        if ((attr & 0x40) != 0) col = 7 - col;
        int i;
        if (spriteH == 16) {
            // In 8x16 mode tile bit 0 picks the pattern table and the even tile number is the top
            // half, the next tile the bottom.
            int pat = (tile & 1) << 12;
            int even = tile & 0xFE;
            int half = row >> 3;
            i = pat + ((even + half) << 4) + (row & 7);
        }
        else {
            int pat = (ctrl & 0x08) != 0 ? 0x1000 : 0;
            i = (tile << 4) + pat + row;
        }
        int packed = patternRow(i);
        return ((packed >>> (col * 2)) & 3) != 0;
    }

    /**
     * Draws only the background into the shared frame buffer and zeroes the sprite output counts.
     */
    public int[] renderBackgroundArgb() {
        renderBackgroundInto(frameArgb, bgOpaque);
        lastRenderedSprites = lastRenderedSpritePixels = 0;
        return frameArgb;
    }

    public int[] renderFrameArgb() {
        // Latch boards need background and sprite fetches interleaved per line, so they use their
        // own path.
        if (cart.usesMmcChrLatch()) { renderFrameMmcLatch(frameArgb, bgOpaque); return frameArgb; }
        renderBackgroundInto(frameArgb, bgOpaque);
        renderSprites(frameArgb, bgOpaque);
        return frameArgb;
    }

    // Boards with CHR latches switch banks as pattern rows are fetched, so each
    // line's sprite rows are fetched before that line's background rows.
    private void renderFrameMmcLatch(int[] out, boolean[] opaque) {
        refreshPaletteCache();
        java.util.Arrays.fill(out, paletteArgb[0]);
        java.util.Arrays.fill(opaque, false);
        lastLeftClipped = lastBgBlocked = lastPriorityHidden = lastOwnedSpritePixels = lastRawSpritePixels = lastSelectedSprites = lastOamActive = lastRenderedSpritePixels = lastRenderedSprites = 0;
        java.util.Arrays.fill(selectedEver, false); java.util.Arrays.fill(visibleSprite, false);
        StringBuilder sample = traceEnabled ? new StringBuilder() : null;
        int diagH = (ctrl & 0x20) != 0 ? 16 : 8;
        // Counts OAM entries whose rows fall inside the screen and, while tracing, samples their
        // fields for the renderer dump.
        for (int i = 0; i < 64; i++) {
            int base = i * 4;
            int top = (oam[base] & 255) + 1;
            if (top < 240 && top + diagH > 0) {
                lastOamActive++;
                if (sample != null && sample.length() < 260) {
                    if (sample.length() > 0) sample.append(' ');
                    sample.append('#').append(i).append(" y=").append(top).append(" x=").append(oam[base + 3] & 255)
                        .append(" t=").append(hexByte(oam[base + 1] & 255)).append(" a=").append(hexByte(oam[base + 2] & 255));
                }
            }
        }
        if (sample != null) lastOamSample = sample.length() == 0 ? "-" : sample.toString();

        // Two buffer sets of up to eight sprites: cur is drawn on this line while nxt receives the
        // next line's fetch, then the two swap.
        int[] curIdx = new int[8], curPacked = new int[8], curAttr = new int[8], curX = new int[8];
        int[] nxtIdx = new int[8], nxtPacked = new int[8], nxtAttr = new int[8], nxtX = new int[8];
        int curCount = fetchMmcSpriteLine(0, curIdx, curPacked, curAttr, curX);
        for (int py = 0; py < 240; py++) {
            if ((mask & 0x08) != 0) {
                int patBase = (lineCtrl[py] & 0x10) != 0 ? 0x1000 : 0;
                int lv = lineV[py], fineX = lineX[py] & 7;
                int baseCoarseX = lv & 31, coarseY = (lv >> 5) & 31, ntX = (lv >> 10) & 1, ntY = (lv >> 11) & 1, fineY = (lv >> 12) & 7;
                int cachedKey = -1, packed = 0, sub = 0;
                for (int px = 0; px < 256; px++) {
                    // With left-edge background display off, the first 8 columns keep the backdrop
                    // and stay non-opaque.
                    if (px < 8 && (mask & 0x02) == 0) continue;
                    int sx = (baseCoarseX << 3) + fineX + px;
                    int tileX = (sx >> 3) & 31;
                    int curNtX = (ntX + ((sx >> 8) & 1)) & 1;
                    int ntBase = 0x2000 + (((ntY << 1) | curNtX) << 10);
                    // The key identifies one tile of one nametable, so the tile, attribute and
                    // pattern row, and with it one latch clock, happen once per tile crossed.
                    int key = (ntBase << 5) | tileX;
                    if (key != cachedKey) {
                        cachedKey = key;
                        int tile = ntReadForLine(ntBase + coarseY * 32 + tileX, py);
                        int attr = ntReadForLine(ntBase + 0x03C0 + ((coarseY >> 2) * 8) + (tileX >> 2), py);
                        // Each attribute byte covers 4x4 tiles in 2x2 quadrants; the shift picks
                        // 0, 2, 4 or 6, so coarse Y 3 with tile column 5 uses shift 4.
                        int shift = ((coarseY & 2) << 1) | (tileX & 2);
                        sub = (attr >> shift) & 3;
                        packed = patternRowForLine(patBase + (tile << 4) + fineY, py);
                    }
                    int pix = (packed >>> ((sx & 7) * 2)) & 3;
                    if (pix != 0) { out[py * 256 + px] = paletteArgb[(sub << 2) + pix]; opaque[py * 256 + px] = true; }
                }
            }

            if ((mask & 0x10) != 0 && curCount > 0) {
                int stamp = ++spriteStampCounter;
                if (stamp == 0) { java.util.Arrays.fill(spriteLineStamp, 0); stamp = spriteStampCounter = 1; }
                for (int q = 0; q < curCount; q++) {
                    int i = curIdx[q], attr = curAttr[q], sx = curX[q], packed = curPacked[q];
                    for (int col = 0; col < 8; col++) {
                        int srcCol = (attr & 0x40) != 0 ? 7 - col : col;
                        int pix = (packed >>> (srcCol * 2)) & 3;
                        if (pix == 0) continue;
                        lastRawSpritePixels++;
                        int px = sx + col;
                        if (px >= 256) continue;
                        if (px < 8 && (mask & 0x04) == 0) { lastLeftClipped++; continue; }
                        // The first selected sprite to reach a column claims it even if it is
                        // behind the background, so a later sprite cannot show there.
                        if (spriteLineStamp[px] == stamp) { lastPriorityHidden++; continue; }
                        spriteLineStamp[px] = stamp; lastOwnedSpritePixels++;
                        int dst = py * 256 + px;
                        // A sprite with the behind-background bit is hidden wherever the
                        // background pixel is opaque, yet still blocks later sprites.
                        if ((attr & 0x20) != 0 && opaque[dst]) { lastBgBlocked++; continue; }
                        // Sprite colours use palette entries 16-31, four per attribute palette.
                        out[dst] = paletteArgb[16 + ((attr & 3) << 2) + pix]; visibleSprite[i] = true; lastRenderedSpritePixels++;
                    }
                }
            }
            int nxtCount = py + 1 < 240 ? fetchMmcSpriteLine(py + 1, nxtIdx, nxtPacked, nxtAttr, nxtX) : 0;
            int[] ti = curIdx; curIdx = nxtIdx; nxtIdx = ti; int[] tp = curPacked; curPacked = nxtPacked; nxtPacked = tp;
            int[] ta = curAttr; curAttr = nxtAttr; nxtAttr = ta; int[] tx = curX; curX = nxtX; nxtX = tx; curCount = nxtCount;
        }
        for (int i = 0; i < 64; i++) if (visibleSprite[i]) lastRenderedSprites++;
    }

    /**
     * Selects up to eight sprites covering line sy in OAM order with that line's height and
     * pattern table, fetching each row now so the latch advances in sprite order; returns the
     * count.
     */
    private int fetchMmcSpriteLine(int sy, int[] idx, int[] packed, int[] attrOut, int[] xOut) {
        int lineCtrlValue = lineCtrl[sy];
        int spriteH = (lineCtrlValue & 0x20) != 0 ? 16 : 8;
        int count = 0;
        for (int i = 0; i < 64 && count < 8; i++) {
            int base = i * 4;
            int top = (oam[base] & 255) + 1;
            if (sy < top || sy >= top + spriteH) continue;
            int tile = oam[base + 1] & 255, attr = oam[base + 2] & 255, row = sy - top;
            if ((attr & 0x80) != 0) row = spriteH - 1 - row;
            int patternAddr;
            if (spriteH == 16) {
                int pat = (tile & 1) << 12;
                patternAddr = pat + (((tile & 0xFE) + (row >> 3)) << 4) + (row & 7);
            } else {
                int pat = (lineCtrlValue & 8) != 0 ? 0x1000 : 0;
                patternAddr = (tile << 4) + pat + row;
            }
            idx[count] = i; packed[count] = patternRowForLine(patternAddr, sy); attrOut[count] = attr; xOut[count] = oam[base + 3] & 255;
            if (!selectedEver[i]) { selectedEver[i] = true; lastSelectedSprites++; }
            count++;
        }
        return count;
    }

    /**
     * Rebuilds the 32 ARGB colours only after a palette write or a change in greyscale/emphasis;
     * ppuRead applies the mirrors, so entry 0x10 shows the same colour as 0x00.
     */
    private void refreshPaletteCache() {
        int key = mask & 0xE1;
        if (!paletteDirty && paletteMaskKey == key) return;
        for (int i = 0; i < 32; i++) paletteArgb[i] = nesColor(ppuRead(0x3F00 + i) & 63);
        paletteDirty = false;
        paletteMaskKey = key;
    }

    /**
     * Fills the frame with the backdrop colour, then draws every non-zero background pixel line by
     * line from the per-line snapshots; with background off the frame stays plain backdrop.
     */
    private void renderBackgroundInto(int[] out, boolean[] opaque) {
        refreshPaletteCache();
        java.util.Arrays.fill(out, paletteArgb[0]);
        java.util.Arrays.fill(opaque, false);
        if ((mask & 0x08) == 0) return;
        for (int py = 0; py < 240; py++) {
            int patBase = (lineCtrl[py] & 0x10) != 0 ? 0x1000 : 0;
            int lv = lineV[py], fineX = lineX[py] & 7;
            int baseCoarseX = lv & 31, coarseY = (lv >> 5) & 31, ntX = (lv >> 10) & 1, ntY = (lv >> 11) & 1, fineY = (lv >> 12) & 7;
            int cachedKey = -1, lo = 0, sub = 0;
            for (int px = 0; px < 256; px++) {
                if (px < 8 && (mask & 0x02) == 0) continue;
                int sx = (baseCoarseX << 3) + fineX + px;
                int tileX = (sx >> 3) & 31;
                int curNtX = (ntX + ((sx >> 8) & 1)) & 1;
                int ntBase = 0x2000 + (((ntY << 1) | curNtX) << 10);
                int key = (ntBase << 5) | tileX;
                if (key != cachedKey) {
                    cachedKey = key;
                    int tile = ntReadForLine(ntBase + coarseY * 32 + tileX, py);
                    int attr = ntReadForLine(ntBase + 0x03C0 + ((coarseY >> 2) * 8) + (tileX >> 2), py);
                    int shift = ((coarseY & 2) << 1) | (tileX & 2);
                    sub = (attr >> shift) & 3;
                    int packed = patternRowForLine(patBase + (tile << 4) + fineY, py);
                    lo = packed;
                }
                int fineCol = sx & 7;
                int pix = (lo >>> (fineCol * 2)) & 3;
                if (pix != 0) {
                    int dst = py * 256 + px;
                    out[dst] = paletteArgb[(sub << 2) + pix];
                    opaque[dst] = true;
                }
            }
        }
    }

    // Sprite pass drawn over the background for boards without CHR latches.
    private void renderSprites(int[] out, boolean[] bgOpaque) {
        lastLeftClipped = lastBgBlocked = lastPriorityHidden = lastOwnedSpritePixels = lastRawSpritePixels = 0;
        lastSelectedSprites = lastOamActive = 0;
        lastRenderedSpritePixels = lastRenderedSprites = 0;
        StringBuilder sample = traceEnabled ? new StringBuilder() : null;
        // The active count uses the live sprite height, while drawing below uses each line's
        // captured height.
        int spriteH = (ctrl & 0x20) != 0 ? 16 : 8;
        for (int i = 0; i < 64; i++) {
            int base = i * 4;
            int top = (oam[base] & 255) + 1;
            if (top < 240 && top + spriteH > 0) {
                lastOamActive++;
                if (sample != null && sample.length() < 260) {
                    if (sample.length() > 0) sample.append(' ');
                    sample.append('#').append(i).append(" y=").append(top).append(" x=").append(oam[base + 3] & 255)
                        .append(" t=").append(hexByte(oam[base + 1] & 255)).append(" a=").append(hexByte(oam[base + 2] & 255));
                }
            }
        }
        if (sample != null) lastOamSample = sample.length() == 0 ? "-" : sample.toString();

        if ((mask & 0x10) == 0) return;
        java.util.Arrays.fill(selectedEver, false);
        java.util.Arrays.fill(visibleSprite, false);
        for (int sy = 0; sy < 240; sy++) {
            int lineCtrlValue = lineCtrl[sy];
            int lineSpriteH = (lineCtrlValue & 0x20) != 0 ? 16 : 8;

            // NES scanline sprite evaluation: scan up to 64 OAM entries and keep
            // only the first eight that overlap this scanline. The ninth+ are not
            // rendered on this line even if they would intersect.
            int stamp = ++spriteStampCounter;
            // A new stamp per line lets spriteLineStamp start empty without clearing it.
            if (stamp == 0) { java.util.Arrays.fill(spriteLineStamp, 0); stamp = spriteStampCounter = 1; }
            int count = 0;
            for (int i = 0; i < 64; i++) {
                int top = (oam[i * 4] & 255) + 1;
                if (sy >= top && sy < top + lineSpriteH) {
                    if (count >= 8) break;
                    selectedSprites[count++] = i;
                    if (!selectedEver[i]) { selectedEver[i] = true; lastSelectedSprites++; }
                }
            }

            for (int q = 0; q < count; q++) {
                int i = selectedSprites[q];
                int base = i * 4;
                int top = (oam[base] & 255) + 1, tile = oam[base + 1] & 255, attr = oam[base + 2] & 255, sx = oam[base + 3] & 255;
                int row = sy - top;
                if ((attr & 0x80) != 0) row = lineSpriteH - 1 - row;
                int patternAddr;
                if (lineSpriteH == 16) {
                    int pat = (tile & 1) << 12;
                    patternAddr = pat + (((tile & 0xFE) + (row >> 3)) << 4) + (row & 7);
                } else {
                    int pat = (lineCtrlValue & 8) != 0 ? 0x1000 : 0;
                    patternAddr = (tile << 4) + pat + row;
                }
                // Sprite rows use the CHR bank snapshot taken for scanline sy.
                int packed = patternRowForLine(patternAddr, sy);
                for (int col = 0; col < 8; col++) {
                    int srcCol = (attr & 0x40) != 0 ? 7 - col : col;
                    int pix = (packed >>> (srcCol * 2)) & 3;
                    if (pix == 0) continue;
                    lastRawSpritePixels++;
                    int px = sx + col;
                    if (px >= 256) continue;
                    // Left-edge sprite clipping drops columns 0-7 before they can claim the
                    // column.
                    if (px < 8 && (mask & 0x04) == 0) { lastLeftClipped++; continue; }
                    if (spriteLineStamp[px] == stamp) { lastPriorityHidden++; continue; }
                    spriteLineStamp[px] = stamp; lastOwnedSpritePixels++;
                    int dst = sy * 256 + px;
                    // As in the latch path, a behind-background pixel still claims the column,
                    // hiding later sprites there.
                    if ((attr & 0x20) != 0 && bgOpaque[dst]) { lastBgBlocked++; continue; }
                    out[dst] = paletteArgb[16 + ((attr & 3) << 2) + pix]; visibleSprite[i] = true; lastRenderedSpritePixels++;
                }
            }
        }
        for (int i = 0; i < 64; i++) if (visibleSprite[i]) lastRenderedSprites++;
    }

    /**
     * Maps a 6-bit colour index to opaque ARGB; greyscale keeps only the brightness row (0x30
     * bits), and each emphasis bit dims the other two channels to 3/4, e.g. 0xFE becomes 190.
     */
    private int nesColor(int idx) {
        idx &= 63;
        if ((mask & 0x01) != 0) idx &= 0x30;
        int rgb = NES_RGB[idx];
        int r = (rgb >> 16) & 255;
        int g = (rgb >> 8) & 255;
        int b = rgb & 255;
        if ((mask & 0x20) != 0) { g = g * 3 / 4; b = b * 3 / 4; }
        if ((mask & 0x40) != 0) { r = r * 3 / 4; b = b * 3 / 4; }
        if ((mask & 0x80) != 0) { r = r * 3 / 4; g = g * 3 / 4; }
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * CRC-32 over all 256 OAM bytes.
     */
    public long oamCrc32() {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(oam);
        return crc.getValue();
    }

    /**
     * CRC-32 over nametable RAM followed by palette RAM; CHR data is not included.
     */
    public long vramCrc32() {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(nt);
        crc.update(pal);
        return crc.getValue();
    }

    /**
     * Folds registers, timing and frame count into a 32-bit FNV-1a style hash; only the low 16
     * bits of each value are mixed, so frames is split into two ints and only the low 16 bits of
     * each half count.
     */
    public long compactStateHash() {
        long h = 0x811C9DC5L;
        int[] vals = { ctrl, mask, status, oamAddr, scanline, dot, v, t, x, w, buffer, openBus, (int) frames, (int) (frames >>> 32) };
        for (int q : vals) { h ^= q & 0xFF; h = (h * 16777619L) & 0xFFFFFFFFL; h ^= (q >>> 8) & 0xFF; h = (h * 16777619L) & 0xFFFFFFFFL; }
        // The two CRCs are XORed in whole, each followed by one multiply.
        h ^= oamCrc32(); h = (h * 16777619L) & 0xFFFFFFFFL; h ^= vramCrc32(); h = (h * 16777619L) & 0xFFFFFFFFL;
        return h & 0xFFFFFFFFL;
    }

    /**
     * Formats the eight CHR banks captured for line py as bank/bank/..., with slot 0 first.
     */
    private String chrLineState(int py) {
        StringBuilder b = new StringBuilder();
        for (int q = 0, base = py * 8; q < 8; q++) {
            if (q > 0) b.append('/');
            b.append(lineChrBanks[base + q]);
        }
        return b.toString();
    }

    /**
     * Builds the renderer dump; sprite statistics describe the most recent render call, and sprite
     * width is printed as a fixed 8.
     */
    public String rendererState() {
        int patternBase = (ctrl & 0x10) != 0 ? 0x1000 : 0;
        int spriteH = (ctrl & 0x20) != 0 ? 16 : 8;
        return String.format("Renderer: 256x240 | BG Pattern=$%04X | Sprites=%s %dx%d | OAM active=%d selected=%d visible=%d | Pixels raw=%d owned=%d drawn=%d OAM-prio=%d BG-block=%d left-clip=%d | Sprite0Hits=%d Overflow=%d\nScroll: line0 v=%04X x=%d line30 v=%04X x=%d line120 v=%04X x=%d lastS0H v=%04X x=%d | incX=%d incY=%d copyX=%d copyY=%d\nCHR snapshots: l0=%s l30=%s l120=%s l200=%s\nOAM sample: %s",
            patternBase, (mask & 0x10) != 0 ? "on" : "off", 8, spriteH, lastOamActive, lastSelectedSprites, lastRenderedSprites,
            lastRawSpritePixels, lastOwnedSpritePixels, lastRenderedSpritePixels, lastPriorityHidden, lastBgBlocked, lastLeftClipped,
            sprite0HitEvents, spriteOverflowEvents,
            lineV[0] & 0x7FFF, lineX[0], lineV[30] & 0x7FFF, lineX[30], lineV[120] & 0x7FFF, lineX[120],
            lastSprite0HitV & 0x7FFF, lastSprite0HitXFine, scrollIncX, scrollIncY, scrollCopyX, scrollCopyY,
            chrLineState(0), chrLineState(30), chrLineState(120), chrLineState(200), lastOamSample);
    }

    /**
     * Builds the timing and register dump, including the trace ring when any entries exist.
     */
    public String state() {
        return String.format("PPU %s scanline=%d dot=%d frame=%d VBlank=%s CTRL=%02X MASK=%02X v=%04X t=%04X\nVBlank sets=%d statusReads=%d readsWithVBlank=%d Sprite0Hits=%d SpriteOverflow=%d | NMIedge=%d cancel=%d delay=%d\nPPU writes: $2000=%d $2001=%d $2003=%d $2004=%d $2005=%d $2006=%d $2007=%d\nOAM DMA: transfers=%d bytes=%d\nVRAM writes: NT=%d PAL=%d CHR=%d last=$%04X:%02X\nPPU trace(last%s): %s",
            palMode ? "PAL" : "NTSC", scanline, dot, frames, (status & 0x80) != 0, ctrl, mask, v, t,
            vblankSets, statusReads, vblankReads, sprite0HitEvents, spriteOverflowEvents,
            nmiEdges, nmiCancelled, nmiDelay,
            w2000, w2001, w2003, w2004, w2005, w2006, w2007,
            dmaTransfers, dmaBytes, ntWrites, palWrites, chrWrites, lastPpuAddr, lastPpuVal,
            traceEnabled ? "" : "/LIVE paused", traceText());
    }

    /**
     * Read-only access to the scroll latches for debugging; they change only through register
     * writes and tick.
     */
    public int getFineX() { return x; }
    public int getT() { return t; }
    public int getV() { return v; }
    public int getWriteToggle() { return w; }
}
