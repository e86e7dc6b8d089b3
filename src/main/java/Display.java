/**
 * Lays out a racing level as a row of terrain segments, one per entry of a symbol sequence;
 * segments with the same symbol share one TileLayer, and the visible window is kept in a
 * wrap-around tile cache. readData, load, clearScene and setViewport must run in that order.
 * The table chains each segment's vertical offset, and setViewport turns the sequence into per-column
 * codes and offsets plus a flat list of path slots with link targets. setCamera then refreshes the
 * cache and picks the segments at the left and right of the view for sprite work. Racers query the
 * same column data to test hits, sample cells, lock a segment and step through its script, and to
 * walk from slot to slot.
 */
public final class Display {
    // symbol table filled by readData; row 0 is set by load
    private static short[][] table;

    // one tile layer per distinct symbol
    private TileLayer[] layers;
    /**
     * Symbols in order of first appearance in the sequence; position i is drawn by layers[i].
     */
    private short[] distinctSymbols;
    /**
     * Indexed by symbol, gives its position in distinctSymbols, or -1 for symbols the sequence
     * never uses.
     */
    private short[] symbolIndex;
    private short distinctCount;

    // width in tiles of each layer
    private short[] layerWidths;

    // level sequence
    // --------------
    private byte baseValue;
    /**
     * Symbols in level order; each entry becomes one segment whose columns follow the previous
     * segment's.
     */
    private short[] sequence;

    // tile positions
    // --------------
    private short[] cellRow;
    private int[] cellCode; // layer index << 16 | column within the layer
    /**
     * Vertical offset in tiles of each column, the same for every column of a segment; tile rows
     * and pixel y values are taken relative to it.
     */
    private int[] cellOffset;
    protected int cameraX;
    protected int cameraY;
    /**
     * Largest cameraX allowed; it keeps the column one past the right edge, which setCamera reads,
     * inside cellCode.
     */
    private int maxScroll;

    // cached level display
    // --------------------
    protected int tileSize;
    private int visibleCols;
    private int visibleRows;
    private int pixelCols; // includes one extra column
    private int pixelRows;
    private Image2 cacheLayer;
    private Graphics2 cacheCanvas;  // display cache canvas
    private int originCol;       // first column held in the cache buffer
    private int originRow;
    private int totalCells;
    private int offsetCol;     // wrap-around offset in the cache buffer
    private int offsetRow;

    // flat slot list
    // --------------
    protected short nodeCount;
    protected short[] nodeX;
    protected short[] nodeY;
    private short[] slotFlags;
    /**
     * Start of this slot's entries in linkTable, the running total of the block sizes of all
     * earlier slots.
     */
    private short[] slotDataIndex;
    /**
     * Number of link entries of each slot; zero makes nextNode fall through to the following slot.
     */
    protected short[] nodeBlocked;

    // slot links and first slot of each level segment
    private short[] linkTable;
    /**
     * Indexed by sequence position, gives the global number of that segment's first slot, so a
     * layer's local slot numbers can be made global.
     */
    private short[] groupStart;

    // sprite controls
    // ---------------
    private byte topLayer;
    private byte bottomLayer;
    /**
     * World x and y of the segment holding the column left of the view; bottomOffsetX/Y hold the
     * same for the column past the right edge.
     */
    private int topOffsetX;
    private int topOffsetY;
    private int bottomOffsetX;
    private int bottomOffsetY;
    public Actor anchor;
    private int lockedCode; // -1 if idle, otherwise layer & index code
    /**
     * Sequence position stored by advancePrev; updateTarget will not lock that segment while it is
     * kept here.
     */
    private int pendingCode = -1;
    /**
     * Script of the locked cell: element 0 is the read position, 1 the tick counter, 2 the passes
     * done, 3 the pass limit; data entries start at 4.
     */
    private short[] script;
    /**
     * Sequence position of the locked segment, read by nodeFor and advancePrev.
     */
    private short lockedIndex;
    public int offsetX;
    public int offsetY;
    private TileLayer activeLayer;
    public static boolean repaintFlag;
    /**
     * Next actor drawLayer considers on the top and bottom layers; drawLayer only moves them
     * forward, so callers reset them.
     */
    public int drawCount;
    public int drawPass;
    /**
     * One-pass script with a single entry whose wait count is 0, so hasEvents fires it on the
     * first call; being static and shared, its header is rewritten in place.
     */
    private static final short[] IDLE_SCRIPT = { 0, 0, 0, 1, 99, 0 };

    /**
     * lockedCode -1 means nothing is locked; repaintFlag is static, so a new Display clears it
     * for every instance.
     */
    public Display() {
        lockedCode = -1;
        repaintFlag = false;
        pendingCode = -1;
    }

    /**
     * Reads a count, then for each symbol three bytes into table row i and a trailing short that
     * is skipped; row 0 stays free for load. setViewport subtracts a symbol's column 1 from the
     * previous symbol's column 2 to chain segment offsets.
     */
    public static void readData(DataReader reader) {
        short count;
        table = new short[(count = reader.readShort()) + 1][3];
        for (int i = 1; i < count + 1; i++) {
            table[i][0] = reader.readByte();
            table[i][1] = reader.readByte();
            table[i][2] = reader.readByte();
            reader.readShort();
        }
    }

    /**
     * Needs readData first, since it writes table row 0; that row, {0, base, base}, serves setViewport
     * as the previous symbol of the first entry, so the first segment's offset is base minus its
     * own column 1 value.
     */
    public final void load(DataReader reader) {
        baseValue = reader.readByte();
        short count = reader.readShort();
        sequence = new short[count];
        table[0][0] = 0;
        table[0][1] = baseValue;
        table[0][2] = baseValue;
        for (int i = 0; i < count; i++) {
            sequence[i] = reader.readShort();
        }
    }

    /**
     * Counts uses of each symbol to size distinctSymbols, then records symbols by first appearance
     * and builds one layer per distinct symbol.
     */
    public final void clearScene() {
        short[] counts = new short[table.length];
        symbolIndex = new short[table.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
            symbolIndex[i] = -1;
        }
        // Every sequence value must be below table.length, since it indexes counts and symbolIndex
        // directly.
        for (int i = 0; i < sequence.length; i++) {
            counts[sequence[i]]++;
        }
        this.distinctCount = 0;
        for (int i = 0; i < counts.length; i++) {
            this.distinctCount += counts[i] > 0 ? 1 : 0;
        }
        distinctSymbols = new short[this.distinctCount];
        byte next = 0;
        for (int i = 0; i < this.distinctCount; i++) {
            distinctSymbols[i] = -1;
        }
        // Example: sequence {3,1,3,2} gives distinctSymbols {3,1,2} and symbolIndex[3]=0, [1]=1,
        // [2]=2; the second 3 is found in the inner scan and skipped.
        for (int i = 0; i < sequence.length; i++) {
            short symbol = sequence[i];
            int found = 0;
            for (int j = 0; j < next; j++) {
                if (symbol == distinctSymbols[j]) {
                    found = 1;
                }
            }
            if (found == 0) {
                distinctSymbols[next] = symbol;
                symbolIndex[symbol] = next;
                next++;
            }
        }
        layers = new TileLayer[this.distinctCount];
        for (int i = 0; i < this.distinctCount; i++) {
            layers[i] = null;
            // Segments with the same symbol share this layer, so its actors and visible cells are
            // shared too.
            layers[i] = TileLayer.create("/a", distinctSymbols[i]);
        }
        // Every layer is taken to use the first layer's cell size; all column and pixel
        // conversions below rely on it.
        tileSize = layers[0].cellSize;
    }

    /**
     * Clears TileLayer's static state; clear only calls clearCache.
     */
    public static void flush() {
        TileLayer.clearAll();
    }

    /**
     * x and y size the cache and the measured layers; layerWidths gives how many columns each
     * segment of that symbol spans.
     */
    public final void setViewport(int x, int y) {
        layerWidths = new short[distinctCount];
        for (int i = 0; i < distinctCount; i++) {
            layers[i].measure(x, y, 1, 1);
            layerWidths[i] = (byte) layers[i].width;
        }
        int col = x;
        int row = y + tileSize;
        // Example: x=176 with tileSize 16 gives 11+1+0=12 columns, x=180 gives 11+1+1=13; the
        // extra column covers a view straddling a tile boundary.
        visibleCols = col / tileSize + 1 + (col % tileSize != 0 ? 1 : 0);
        // Rows cover y plus one tile, so y=208 gives 224/16+1 = 15 rows.
        visibleRows = row / tileSize + 1 + (row % tileSize != 0 ? 1 : 0);
        pixelCols = visibleCols * tileSize;
        pixelRows = visibleRows * tileSize;
        cameraX = 0;
        cameraY = 0;
        int total = 0;
        // Each column of the level is one cell, so totalCells is the sum of the widths of all
        // segments.
        for (int i = 0; i < sequence.length; i++) {
            total += layerWidths[symbolIndex[sequence[i]]];
        }
        totalCells = total;
        cellCode = new int[total];
        cellOffset = new int[total];
        cellRow = new short[total];
        int cellIndex = 0;
        int rowOffset = 0;
        int runTotal = 0;
        short prevSymbol = -1;
        for (int i = 0; i < sequence.length; i++) {
            // prevSymbol starts at -1, so the first step reads row 0. Example: base 5 and a first
            // symbol whose row has column 1 = 3 give offset 2; if that row's column 2 is 4 and the
            // next symbol's column 1 is 6, the next segment's offset is 2+4-6=0.
            runTotal += table[prevSymbol + 1][2] - table[sequence[i] + 1][1];
            prevSymbol = sequence[i];
            short symbolIdx = symbolIndex[prevSymbol];
            for (int k = 0; k < layerWidths[symbolIndex[sequence[i]]]; k++) {
                cellOffset[cellIndex] = runTotal;
                // Masking the column within the layer to 16 bits lets readers unpack it with &
                // 0xffff and take the layer from the high half.
                cellCode[cellIndex] = symbolIdx << 16 | k & 0xffff;
                cellRow[cellIndex] = (short) i;
                cellIndex++;
            }
        }
        // Example: 100 cells, tileSize 16 and pixelCols 192 give 1600-192-16-1 = 1391; at that
        // scroll the right-hand column setCamera reads is 1391/16-1+12+2 = 99, the last cell.
        maxScroll = totalCells * tileSize - pixelCols - tileSize - 1;
        Display self = this;
        short[][] sizes = new short[distinctCount][2];
        // Per layer, the number of blocks (slots) and the total of their block sizes (link
        // entries); layers without block data add neither.
        for (int i = 0; i < self.distinctCount; i++) {
            int cells = 0;
            if (self.layers[i].blockX != null) {
                for (int j = 0; j < self.layers[i].blockX.length; j++) {
                    cells += self.layers[i].blockSizes[j];
                }
                sizes[i][0] = (short) self.layers[i].blockX.length;
                sizes[i][1] = (short) cells;
            } else {
                sizes[i][0] = 0;
                sizes[i][1] = 0;
            }
        }
        self.nodeCount = 0;
        int linkCount = 0;
        for (int i = 0; i < self.sequence.length; i++) {
            self.nodeCount += sizes[self.symbolIndex[self.sequence[i]]][0];
            linkCount += sizes[self.symbolIndex[self.sequence[i]]][1];
        }
        self.nodeX = new short[self.nodeCount];
        self.nodeY = new short[self.nodeCount];
        self.slotFlags = new short[self.nodeCount];
        self.slotDataIndex = new short[self.nodeCount];
        self.nodeBlocked = new short[self.nodeCount];
        // Sized by the block-size total; the fill loop below writes linkIndex.length entries per
        // segment, which must match it.
        self.linkTable = new short[linkCount];
        int slot = 0;
        int flagIndex = 0;
        int rowAcc = 0;
        int linkAcc = 0;
        int linkIdx = 0;
        self.groupStart = new short[self.sequence.length];
        for (int g = 0; g < self.sequence.length; g++) {
            short symbol = self.symbolIndex[self.sequence[g]];
            // rowAcc is the segment's start x in pixels, so (rowAcc+1)/tileSize is its first
            // column and baseRow its offset in pixels less one tile, the origin setCamera and collide
            // also use.
            int baseRow = self.cellOffset[(rowAcc + 1) / self.tileSize] * self.tileSize - self.tileSize;
            int groupBase = slot;
            // linkIdx advances once per segment, so groupStart is indexed by sequence position.
            self.groupStart[linkIdx++] = (short) groupBase;
            for (int s = 0; s < sizes[symbol][0]; s++) {
                self.nodeX[slot] = (short) (self.layers[symbol].blockX[s] + rowAcc);
                self.nodeY[slot] = (short) (self.layers[symbol].blockY[s] + baseRow);
                self.slotFlags[slot] = self.layers[symbol].blockFlags[s];
                self.slotDataIndex[slot] = (short) flagIndex;
                self.nodeBlocked[slot] = self.layers[symbol].blockSizes[s];
                flagIndex += self.layers[symbol].blockSizes[s];
                slot++;
            }
            rowAcc += self.layerWidths[symbol] * self.tileSize;
            for (int s = 0; s < self.layers[symbol].linkIndex.length; s++) {
                // Layer link targets are local slot numbers; adding groupBase makes them global,
                // as getNeighbour needs.
                self.linkTable[linkAcc] = (short) (self.layers[symbol].linkIndex[s] + groupBase);
                linkAcc++;
            }
        }
        // The cache is made once and kept across setViewport calls until clear clears it; if the
        // image cannot be made, setCamera skips all cache updates because it tests cacheLayer.
        if (cacheLayer == null) {
            cacheLayer = Platform.createBlankImage(visibleCols * tileSize, visibleRows * tileSize);
            if (cacheLayer != null) {
                cacheCanvas = cacheLayer.getGraphics();
                // The new cache is blank: an origin left of any camera column makes the next
                // setCamera a jump that redraws every cell.
                originCol = -2;
            }
        }
    }

    public final void setCamera(int x, int y) {
        int clampedX;
        // Clamping to at least one tile keeps the column left of the view (cameraX/tileSize - 1)
        // from going negative; maxScroll keeps the right-hand column in range.
        int newX = (clampedX = x < tileSize ? tileSize : x) > maxScroll ? maxScroll : clampedX;
        int newY = y;
        int tileX = newX;
        int first;
        int last = (first = tileX / tileSize) + visibleCols;
        int baseRow = newY / tileSize;
        // Where the view's top tile row lies above a visible column's offset, y is raised to that
        // offset in pixels less tileSize-1. Example: tileSize 16, offset 3, y=20 gives row 1 < 3,
        // so y becomes 48-15 = 33.
        for (int r = first; r < last; r++) {
            if (baseRow - cellOffset[r] < 0) {
                int edge;
                newY = (edge = cellOffset[r] * tileSize - (tileSize - 1)) > newY ? edge : newY;
            }
        }
        int clampedY = newY;
        this.cameraX = newX;
        this.cameraY = clampedY;
        int sx = this.cameraX;
        int sy = this.cameraY;
        int colX = sx;
        if (cacheLayer != null) {
            int oldCol = originCol;
            int oldRow = originRow;
            originCol = colX / tileSize;
            originRow = sy / tileSize;
            int dCol = originCol - oldCol;
            int dRow = originRow - oldRow;
            // The cache is a ring: offsetCol/offsetRow mark where originCol/originRow sit in it,
            // so a one-tile move only shifts the ring and redraws the newly exposed row or column
            // into the slot the dropped one used.
            if (dCol != 0 || dRow != 0) {
                Graphics2 canvas = cacheCanvas;
                int endCol = originCol + visibleCols;
                int endRow = originRow + visibleRows;
                if (Math.abs(dCol) < 2 && Math.abs(dRow) < 2) {
                    offsetCol = (offsetCol + dCol + visibleCols) % visibleCols;
                    offsetRow = (offsetRow + dRow + visibleRows) % visibleRows;
                    if (dRow > 0) {
                        drawCells(canvas, originCol, endRow - 1, endCol, endRow);
                    }
                    if (dRow < 0) {
                        drawCells(canvas, originCol, originRow, endCol, originRow + 1);
                    }
                    if (dCol > 0) {
                        drawCells(canvas, endCol - 1, originRow, endCol, endRow);
                    }
                    if (dCol < 0) {
                        drawCells(canvas, originCol, originRow, originCol + 1, endRow);
                    }
                } else {
                    // A jump of two or more tiles in either direction redraws every cell and
                    // restarts the ring at zero.
                    offsetCol = 0;
                    offsetRow = 0;
                    for (int col = originCol; col < endCol; col++) {
                        for (int row = originRow; row < endRow; row++) {
                            drawCell(canvas, col, row);
                        }
                    }
                }
            }
        }
        int lastCol;
        // lastCol is the column just left of the view and lastRow, despite its name, the column
        // just past the right edge; their segments are the ones sprite drawing handles.
        int lastRow = (lastCol = this.cameraX / tileSize - 1) + visibleCols + 2;
        topLayer = (byte) (cellCode[lastCol] >> 16);
        bottomLayer = (byte) (cellCode[lastRow] >> 16);
        int firstCode = cellCode[lastCol] & 0xffff;
        // newX - tileSize - newX % tileSize is the pixel x of lastCol; subtracting its column
        // within the layer gives the segment's start. Example: tileSize 16, newX 100 gives 80 for
        // column 5, and if that is column 2 of its layer the segment starts at 48.
        topOffsetX = newX - tileSize - newX % tileSize - firstCode * tileSize;
        // Same origin row as baseRow in setViewport: the segment offset in pixels less one tile.
        topOffsetY = cellOffset[lastCol] * tileSize - tileSize;
        int lastCode = cellCode[lastRow] & 0xffff;
        bottomOffsetX = newX + (visibleCols + 1) * tileSize - newX % tileSize - lastCode * tileSize;
        bottomOffsetY = cellOffset[lastRow] * tileSize - tileSize;
    }

    /**
     * Hides cells 0 to 4 of the last distinct symbol's layer; since layers are shared, every
     * segment with that symbol changes.
     */
    public final void resetLayout() {
        for (int i = 0; i < 5; i++) {
            layers[layers.length - 1].setCellVisible(i, false);
        }
    }

    /**
     * After this, load, clearScene and setViewport must run again before other calls; nulling
     * cacheLayer makes the next setViewport allocate a new cache.
     */
    public final void clear() {
        TileLayer.clearCache();
        for (int i = 0; i < distinctCount; i++) {
            layers[i].clear();
            layers[i].dispose();
            layers[i] = null;
        }
        layers = null;
        cacheLayer = null;
        cacheCanvas = null;
        layers = null;
        distinctSymbols = null;
        symbolIndex = null;
        layerWidths = null;
        sequence = null;
        cellRow = null;
        cellCode = null;
        cellOffset = null;
        nodeX = null;
        nodeY = null;
        slotFlags = null;
        slotDataIndex = null;
        nodeBlocked = null;
        linkTable = null;
        groupStart = null;
        script = null;
    }

    /**
     * Draws the half-open rectangle of cells, each placed at its ring position by drawCell.
     */
    private void drawCells(Graphics2 canvas, int startCol, int startRow, int endCol, int endRow) {
        for (int row = startRow; row < endRow; row++) {
            for (int col = startCol; col < endCol; col++) {
                drawCell(canvas, col, row);
            }
        }
    }

    /**
     * x and y are measured against the cache origin, so with the scroll position dx and dy become
     * the part of a tile already scrolled past.
     */
    public final void drawWorld(Graphics2 canvas, int x, int y) {
        int rawX = x;
        int rawY = y;
        Graphics2 canvas1 = canvas;
        Display self = this;
        int dx = rawX - self.originCol * self.tileSize;
        int dy = rawY - self.originRow * self.tileSize;
        // w and h run from the ring seam to the buffer's right and bottom edges, less dx and dy;
        // the remainder is drawn from the wrapped part. Example: 12 columns, tileSize 16,
        // offsetCol 3 and dx 5 give w = 9*16-5 = 139 and rightW = 192-139 = 53.
        int w = Math.min(self.pixelCols, (self.visibleCols - self.offsetCol) * self.tileSize - dx);
        int h = Math.min(self.pixelRows, (self.visibleRows - self.offsetRow) * self.tileSize - dy);
        int rightW = self.pixelCols - w;
        int bottomH = self.pixelRows - h;
        if (w > 0 && h > 0) {
            canvas1.setClip(0, 0, w, h);
            canvas1.drawImage(self.cacheLayer, -(dx + self.offsetCol * self.tileSize), -(dy + self.offsetRow * self.tileSize), 20);
        }
        if (rightW > 0 && h > 0) {
            canvas1.setClip(w, 0, rightW, h);
            canvas1.drawImage(self.cacheLayer, w, -(dy + self.offsetRow * self.tileSize), 20);
        }
        if (w > 0 && bottomH > 0) {
            canvas1.setClip(0, h, w, bottomH);
            canvas1.drawImage(self.cacheLayer, -(dx + self.offsetCol * self.tileSize), h, 20);
        }
        if (rightW > 0 && bottomH > 0) {
            canvas1.setClip(w, h, rightW, bottomH);
            canvas1.drawImage(self.cacheLayer, w, h, 20);
        }
    }

    /**
     * Draws each actor whose sprite is finished at its segment's origin plus x and y; the bottom
     * layer is visited only when its offset differs, since equal offsets mean both edge columns
     * are in the same segment.
     */
    public final void drawGround(Graphics2 canvas, int x, int y) {
        Actor[] sprites = layers[topLayer].actors;
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                Actor actor = sprites[i];
                if (actor.sprite.finished) {
                    actor.drawFrame(x + topOffsetX, y + topOffsetY);
                }
            }
        }
        Actor[] bottomSprites;
        if (topOffsetX != bottomOffsetX && (bottomSprites = layers[bottomLayer].actors) != null) {
            for (int i = 0; i < bottomSprites.length; i++) {
                Actor actor = bottomSprites[i];
                if (actor.sprite.finished) {
                    actor.drawFrame(x + bottomOffsetX, y + bottomOffsetY);
                }
            }
        }
    }

    /**
     * Walks each layer's actors from the saved cursor while an actor's screen y plus extra is
     * above clipBottom, so actors are expected ordered by y and the next call continues where this
     * one stopped.
     */
    public final void drawLayer(Graphics2 canvas, int x, int y, int clipBottom) {
        Actor[] sprites = layers[topLayer].actors;
        Actor actor = null;
        if (sprites != null) {
            int cont;
            if ((cont = drawCount < sprites.length ? 1 : 0) != 0) {
                Actor actor1 = sprites[drawCount];
                actor = actor1;
                int pos;
                cont = (pos = actor1.sprite.positionY + y + topOffsetY + actor.extra) < clipBottom ? 1 : 0;
            }
            while (cont != 0) {
                int pos;
                // Actors within 110 pixels of the view horizontally are drawn if unfinished and
                // ticked every call.
                if ((pos = actor.sprite.positionX + x + topOffsetX) > -110) {
                    if (pos < pixelCols + 110) {
                        if (!actor.sprite.finished) {
                            actor.drawFrame(x + topOffsetX, y + topOffsetY);
                        }
                        actor.tick();
                    }
                } else if (actor.mode > 0) {
                    // On the top layer an actor left of the margin with positive mode and a
                    // nonzero script index is reset to level 0, unfinished, and ticked once.
                    if (actor.sprite.scriptIndex != 0) {
                        actor.setLevel(0);
                        actor.sprite.finished = false;
                        actor.tick();
                    }
                }
                drawCount++;
                if ((cont = drawCount < sprites.length ? 1 : 0) != 0) {
                    Actor actor2 = sprites[drawCount];
                    actor = actor2;
                    int pos2;
                    cont = (pos2 = actor2.sprite.positionY + y + topOffsetY + actor.extra) < clipBottom ? 1 : 0;
                }
            }
        }
        Actor[] bottomSprites;
        if (topOffsetX != bottomOffsetX && (bottomSprites = layers[bottomLayer].actors) != null) {
            int cont;
            if ((cont = drawPass < bottomSprites.length ? 1 : 0) != 0) {
                Actor actor1 = bottomSprites[drawPass];
                actor = actor1;
                int pos;
                cont = (pos = actor1.sprite.positionY + y + bottomOffsetY + actor.extra) < clipBottom ? 1 : 0;
            }
            while (cont != 0) {
                int pos;
                // The bottom segment sits at the right edge, so only the right margin is tested.
                if ((pos = actor.sprite.positionX + x + bottomOffsetX) < pixelCols + 110) {
                    if (!actor.sprite.finished) {
                        actor.drawFrame(x + bottomOffsetX, y + bottomOffsetY);
                    }
                    actor.tick();
                }
                drawPass++;
                if ((cont = drawPass < bottomSprites.length ? 1 : 0) != 0) {
                    Actor actor2 = bottomSprites[drawPass];
                    actor = actor2;
                    int pos2;
                    cont = (pos2 = actor2.sprite.positionY + y + bottomOffsetY + actor.extra) < clipBottom ? 1 : 0;
                }
            }
        }
    }

    /**
     * Example: 12 columns, originCol 40, offsetCol 3: column 49 lands at ring slot (49-40+3+12)%12
     * = 0. The row passed is relative to the column's offset.
     */
    private void drawCell(Graphics2 canvas, int col, int row) {
        int dx = (col - originCol + offsetCol + visibleCols) % visibleCols * tileSize;
        int dy = (row - originRow + offsetRow + visibleRows) % visibleRows * tileSize;
        int symbol = cellCode[col] >> 16 & 0xffff;
        int index = cellCode[col] & 0xffff;
        int rowIndex = row - cellOffset[col];
        layers[symbol].drawCell(canvas, index, rowIndex, dx, dy);
    }

    /**
     * Example: tileSize 16, x=100, y=70, column 6 with offset 2: dy = 70-32 = 38, rowIdx 2, passed
     * as 3 with in-tile x 4 and y 6; updateTarget passes findCell the same one-higher row.
     */
    public final int sampleCell(int x, int y) {
        int cellIdx = x / tileSize;
        int symbol = cellCode[cellIdx] >> 16 & 0xffff;
        int index = cellCode[cellIdx] & 0xffff;
        int dy;
        int rowIdx = (dy = y - cellOffset[cellIdx] * tileSize) / tileSize;
        int result;
        return result = this.layers[symbol].sampleCell(index, rowIdx + 1, x % tileSize, dy % tileSize);
    }

    /**
     * Returns 0 when nothing is hit, otherwise the mode bits of the first overlapping actor of the
     * segment under racer.predictX(1), tested against the segment origin computed as in setCamera.
     */
    public final int collide(Racer racer) {
        int x = racer.predictX(1);
        int cell = x / tileSize;
        byte symbol = (byte) (cellCode[cell] >> 16);
        int index = cellCode[cell] & 0xffff;
        int offX = x - x % tileSize - index * tileSize;
        int offY = cellOffset[cell] * tileSize - tileSize;
        Actor[] actors = layers[symbol].actors;
        int pY = offY;
        int pX = offX;
        Actor[] list = actors;
        Racer racer1 = racer;
        Display self = this;
        int dx;
        // Actors are tested only when the racer's index is 0 or below, or its x is at most
        // screenWidth+20 right of cameraX.
        if (list != null && (racer1.index <= 0 || (dx = racer1.getX() - self.cameraX) <= 0 + RaceScreen.instance.screenWidth + 20)) {
            for (int i = 0; i < list.length; i++) {
                if ((list[i].mode & 1) != 0) {
                    Actor actor = list[i];
                    Actor actor1 = actor;
                    Actor actor2 = actor;
                    // An actor in script 1 with bit 0x20 reports its full mode on overlap and
                    // changes nothing.
                    if (actor.sprite.scriptIndex == 1 && (actor1.mode & 0x20) != 0) {
                        if (SpriteFrame.overlaps(racer1.body, racer1.predictXSmall(1, 3), racer1.predictYSmall(1, 3), actor1.sprite, pX, pY)) {
                            return actor1.mode;
                        }
                    } else {
                        Actor actor3 = actor1;
                        // An actor in script 0 with bit 0x400 ends the whole search with 0, even
                        // if a later actor would overlap.
                        if (actor1.sprite.scriptIndex == 0 && (actor1.mode & 0x400) != 0) {
                            return 0;
                        }
                        if (SpriteFrame.overlaps(racer1.body, racer1.predictXSmall(1, 3), racer1.predictYSmall(1, 3), actor1.sprite, pX, pY)) {
                            // With bit 2, overlap advances an actor in script 0 or 3 to the next
                            // script.
                            if ((actor1.mode & 2) != 0) {
                                Actor actor4 = actor1;
                                if (actor1.sprite.scriptIndex != 0) {
                                    Actor actor5 = actor1;
                                    if (actor1.sprite.scriptIndex == 3) {
                                        Actor actor6 = actor1;
                                        actor1.setLevel(actor1.sprite.scriptIndex + 1);
                                    }
                                } else {
                                    Actor actor5 = actor1;
                                    actor1.setLevel(actor1.sprite.scriptIndex + 1);
                                }
                            }
                            // The result drops 0x20, and, checked after any advance, script 2 also
                            // drops 4 and 0x80; the actor is kept in anchor.
                            int result = actor1.mode & ~0x20;
                            Actor actor4 = actor1;
                            if (actor1.sprite.scriptIndex == 2) {
                                int masked;
                                result = (masked = result & ~4) & ~0x80;
                            }
                            self.anchor = actor1;
                            return result;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Finds the cell under the racer's predicted position and, when nothing is locked, locks that
     * cell's script.
     */
    public final void updateTarget(Racer racer) {
        int x = racer.predictX(1);
        int cell = x / tileSize;
        byte symbol = (byte) (cellCode[cell] >> 16);
        int index = cellCode[cell] & 0xffff;
        int y;
        int row = (y = racer.predictY(1) - cellOffset[cell] * tileSize) / tileSize;
        int found = layers[symbol].findCell(index, row + 1);
        short symbolStart = cellRow[cell];
        if (found >= 0) {
            short segment = symbolStart;
            int foundCell = found;
            byte layerIndex = symbol;
            Display self = this;
            // pendingCode keeps the segment saved by advancePrev from relocking, and a lockedCode
            // other than -1 blocks any new lock until hasEvents ends it or advanceNode runs.
            if (pendingCode != segment) {
                int scriptIdx = self.layers[layerIndex].scriptAt(foundCell);
                int code = (layerIndex & 0xffff) << 16 | foundCell & 0xffff;
                if (self.lockedCode == -1) {
                    self.lockedIndex = segment;
                    self.lockedCode = code;
                    self.activeLayer = self.layers[layerIndex];
                    self.script = self.activeLayer.scriptTable[scriptIdx];
                    // Header reset: read position to the first entry, counter and passes to zero;
                    // the pass limit in element 3 is kept.
                    self.script[0] = 4;
                    self.script[1] = 0;
                    self.script[2] = 0;
                    // In demo mode a limit of -2, as hasEvents leaves it, is rearmed to one
                    // pass and any other limit hides the cell and drops the lock; tutorial mode
                    // does the same with -1, and normal play drops any negative limit.
                    if (RaceScreen.demoMode) {
                        if (self.script[3] == -2) {
                            self.script[3] = 1;
                        } else {
                            self.skipStep();
                            Display self1 = self;
                            self.lockedCode = -1;
                        }
                    } else if (RaceScreen.tutorialMode) {
                        if (self.script[3] == -1) {
                            self.script[3] = 1;
                        } else {
                            self.skipStep();
                            self.lockedCode = -1;
                        }
                    } else if (self.script[3] < 0) {
                        self.skipStep();
                        self.lockedCode = -1;
                    }
                }
            }
            // Set for every found cell, locked or not: the segment origin, as setCamera computes it.
            int offIdx = cellCode[cell] & 0xffff;
            offsetX = x - x % tileSize - offIdx * tileSize;
            offsetY = cellOffset[cell] * tileSize - tileSize;
        }
    }

    public final void advanceNode() {
        lockedCode = -1;
    }

    /**
     * Saves the locked segment's sequence position so updateTarget skips it.
     */
    public final void advancePrev() {
        pendingCode = lockedIndex;
    }

    /**
     * A negative index keeps the current script; a restart of 0 or less keeps the table's pass
     * limit.
     */
    public final void setVariable(int index, short restart) {
        if (index < 0) {
            return;
        }
        script = activeLayer.scriptTable[index];
        script[0] = 4;
        script[1] = 0;
        script[2] = 0;
        if (restart > 0) {
            script[3] = restart;
        }
    }

    /**
     * Returns true when the current entry's wait is over, leaving the read position on it for
     * nextEvent or readShort. Example: an entry {7,2} at position 4 gives false, false, then true
     * on the third call as the counter reaches 2.
     */
    public final boolean hasEvents() {
        if (lockedCode == -1) {
            return false;
        }
        // Passing the end completes one pass and rewinds to the first entry.
        if (script[0] >= script.length) {
            script[2]++;
            script[0] = 4;
        }
        // After the last pass the lock is released; if repaintFlag is set, the shared
        // IDLE_SCRIPT takes over and fires at once.
        if (script[2] == script[3]) {
            lockedCode = -1;
            if (repaintFlag) {
                script = IDLE_SCRIPT;
                script[0] = 4;
                script[1] = 0;
                script[2] = 0;
                repaintFlag = false;
                return true;
            }
            // A negative limit marks the script as spent so updateTarget in demo or tutorial mode can
            // rearm it.
            if (RaceScreen.demoMode) {
                script[3] = -2;
            } else if (RaceScreen.tutorialMode) {
                script[3] = -1;
            }
            return false;
        }
        short current;
        if ((current = script[script[0] + 1]) == script[1]) {
            script[1] = 0;
            return true;
        }
        script[1]++;
        return false;
    }

    public final void skipStep() {
        int symbol = lockedCode >> 16 & 0xffff;
        int index = lockedCode & 0xffff;
        layers[symbol].setCellVisible(index, false);
    }

    public final short nextEvent() {
        // Returns the entry value and skips its wait count, moving to the next entry.
        short value = script[script[0]];
        script[0]++;
        script[0]++;
        return value;
    }

    public final short readShort() {
        // Advances past a single element, unlike nextEvent.
        return script[script[0]++];
    }

    /**
     * Falls back to RaceScreen.flag when nothing is active, the index is past actorIndex, or the
     * actor slot is negative.
     */
    public final Actor getActor(int index) {
        if (activeLayer == null) {
            return RaceScreen.flag;
        }
        if (index > activeLayer.actorIndex.length - 1) {
            return RaceScreen.flag;
        }
        byte slot;
        if ((slot = activeLayer.actorIndex[index]) < 0) {
            return RaceScreen.flag;
        }
        return activeLayer.actors[slot];
    }

    public final short nodeFor(short slot) {
        // slot is local to the locked segment; groupStart makes it global.
        return (short) (groupStart[lockedIndex] + slot);
    }

    /**
     * Scans forward from `from` to the first slot whose x is not left of x, falling back to from
     * when none is, then searches ten slots around it.
     */
    public final short findNodeNear(int x, int y, short from, short count) {
        short found;
        for (found = from; found < nodeCount && nodeX[found] < x; found++) {
        }
        if (found >= nodeCount) {
            found = from;
        }
        return findNode(x, y, found, (short) 10);
    }

    public final short findNode(int x, int y, short from, short count) {
        // Example: from 20, count 10 and 100 slots give a window of 15 to 29; near the end count
        // shrinks so from+count stays below nodeCount.
        if (from + count > nodeCount - 1) {
            count = (short) (nodeCount - from - 1);
        }
        int startSlot;
        if ((startSlot = from - count / 2) < 0) {
            startSlot = 0;
        }
        short best = from;
        int bestCost = Integer.MAX_VALUE;
        for (short slot = (short) startSlot; slot < from + count; slot++) {
            int cost;
            if ((cost = CacheLoader.distanceSq(nodeX[slot], nodeY[slot], x, y)) < bestCost) {
                bestCost = cost;
                best = slot;
            }
        }
        // The slot after from, following a link if it has one, also competes even when outside the
        // window.
        short next = nextNode(from);
        int nextCost;
        if ((nextCost = CacheLoader.distanceSq(nodeX[next], nodeY[next], x, y)) < bestCost) {
            best = next;
        }
        return best;
    }

    public final short nextNode(short slot) {
        // A slot with links continues at its first link target, any other at the following slot.
        if (nodeBlocked[slot] > 0) {
            return getNeighbour(slot);
        }
        return (short) (slot + 1);
    }

    public final short getNeighbour(short slot) {
        return linkTable[slotDataIndex[slot]];
    }

    /**
     * The next slot is kept in racer.node.
     */
    public final void placeRacer(Racer racer, int slot, int unused) {
        racer.setPosition(nodeX[slot], nodeY[slot]);
        racer.node = nextNode((short) slot);
    }
}
