/*
 * Loads one level segment from a resource stream in a fixed order, then answers queries about it.
 * create reads the header, an optional tileset image, the per-tile flag words, the tile map, path
 * slots with their link lists, actors, trigger rectangles and scripts, then closes the stream.
 * Tileset images are cached by name in a static table shared by all layers until clearAll or
 * clearCache empties it. After loading, sampleCell and drawCell read the map, findCell and
 * scriptAt resolve trigger rectangles, setCellVisible hides triggers, and clear and dispose
 * release actors and map data.
 */
import java.util.Hashtable;

/** One track segment read from resource "/a<symbol>": tile map, path slots, actors, triggers and scripts. */
public final class TileLayer {
    /**
     * Tile value for cells outside the map. Map bytes are read unsigned, so a stored 255 is
     * handled the same way.
     */
    private static final int EMPTY = 255;
    /**
     * Flag word returned for EMPTY cells.
     */
    private static final int WALL = 0x800000;
    private static Hashtable tilesets = new Hashtable();

    public int cellSize;
    public int width;
    private int height;
    private Image2 tileset;
    private int tilesPerRow;
    private int[] tileFlags;
    private byte[] map;
    public short[] blockX;
    public short[] blockY;
    public short[] blockFlags;
    public byte[] blockSizes;
    public short[] linkIndex;
    public Actor[] actors;
    public byte[] actorIndex;
    public short[][] scriptTable;
    private short[][] triggers;
    private boolean[] hidden;

    public static TileLayer create(String prefix, short symbol) {
        DataReader r = Platform.openResourceStream(prefix + symbol);
        TileLayer t = new TileLayer();
        t.cellSize = r.readByte() & 0xff;
        t.width = r.readShort();
        t.height = r.readShort();
        String name = r.readUtf();
        if (name.length() > 0) {
            t.tileset = (Image2) tilesets.get(name);
            if (t.tileset == null) {
                t.tileset = Platform.loadImage(name);
                tilesets.put(name, t.tileset);
            }
            // Tiles are numbered row by row across the tileset, in squares of cellSize.
            t.tilesPerRow = t.tileset.image.getWidth() / t.cellSize;
        }
        t.tileFlags = new int[r.readShort()];
        for (int i = 0; i < t.tileFlags.length; i++) {
            t.tileFlags[i] = r.readInt();
        }
        // One byte per cell in row-major order: cell (col, row) is at row * width + col.
        t.map = new byte[t.width * t.height];
        r.readFully(t.map);
        int slots = r.readShort();
        t.blockX = new short[slots];
        t.blockY = new short[slots];
        t.blockFlags = new short[slots];
        t.blockSizes = new byte[slots];
        int links = 0;
        for (int i = 0; i < slots; i++) {
            t.blockX[i] = r.readShort();
            t.blockY[i] = r.readShort();
            t.blockSizes[i] = r.readByte();
            // Each slot owns blockSizes[i] consecutive entries in linkIndex, in slot order, and
            // the total sets the array's size.
            links += t.blockSizes[i];
        }
        t.linkIndex = new short[links];
        for (int i = 0; i < links; i++) {
            t.linkIndex[i] = r.readShort();
        }
        int count = r.readShort();
        t.actors = new Actor[count];
        t.actorIndex = new byte[count];
        for (int i = 0; i < count; i++) {
            t.actors[i] = new Actor();
            t.actors[i].load(r);
            t.actorIndex[i] = (byte) i;
        }
        count = r.readShort();
        // Each trigger is 5 shorts: the column, row, width and height of a rectangle, then a
        // script index that scriptAt returns.
        t.triggers = new short[count][5];
        t.hidden = new boolean[count];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 5; j++) {
                t.triggers[i][j] = r.readShort();
            }
        }
        t.scriptTable = new short[r.readShort()][];
        for (int i = 0; i < t.scriptTable.length; i++) {
            short limit = r.readShort();
            // Script data starts at index 4. Index 3 holds the limit read before it, and indices 0
            // to 2 start at 0.
            short[] script = new short[4 + r.readShort()];
            script[3] = limit;
            for (int j = 4; j < script.length; j++) {
                script[j] = r.readShort();
            }
            t.scriptTable[i] = script;
        }
        r.close();
        return t;
    }

    public static void clearAll() {
        tilesets.clear();
    }

    public static void clearCache() {
        tilesets.clear();
    }

    public void measure(int viewW, int viewH, int unusedA, int unusedB) {
    }

    public int findCell(int col, int row) {
        for (int i = 0; i < triggers.length; i++) {
            short[] trigger = triggers[i];
            // Returns the first trigger that is not hidden and whose rectangle holds the cell. The
            // right and bottom edges are exclusive.
            if (!hidden[i] && col >= trigger[0] && col < trigger[0] + trigger[2] && row >= trigger[1] && row < trigger[1] + trigger[3]) {
                return i;
            }
        }
        return -1;
    }

    public int scriptAt(int cell) {
        return triggers[cell][4];
    }

    public void setCellVisible(int cell, boolean on) {
        // Indices past the end are ignored, and negative ones throw.
        if (cell < hidden.length) {
            hidden[cell] = !on;
        }
    }

    private int tileAt(int col, int row) {
        if (col < 0 || col >= width || row < 0 || row >= height) {
            return EMPTY;
        }
        return map[row * width + col] & 0xff;
    }

    public int sampleCell(int col, int row, int inX, int inY) {
        int tile = tileAt(col, row);
        return tile == EMPTY ? WALL : tileFlags[tile];
    }

    public void drawCell(Graphics2 g, int col, int row, int dx, int dy) {
        int tile = tileAt(col, row);
        if (tileset != null && tile != EMPTY) {
            // The source cell comes from the tile number: with 8 tiles per row and 16-pixel cells,
            // tile 19 is taken from x 48, y 32. Anchor 20 is top-left.
            g.drawRegion(tileset, tile % tilesPerRow * cellSize, tile / tilesPerRow * cellSize, cellSize, cellSize, 0, dx, dy, 20);
            return;
        }
        int flags = tile == EMPTY ? WALL : tileFlags[tile];
        // Without a tileset, or for empty cells, one of three fill colours stands in: one for flag
        // word 0, one when bit 0x200000 is set, and the third for all other cells, empty cells
        // included.
        g.setColor(flags == 0 ? 0x808080 : (flags & 0x200000) != 0 ? 0x503020 : 0x206020);
        g.fillRect(dx, dy, cellSize, cellSize);
    }

    public void clear() {
        for (int i = 0; i < actors.length; i++) {
            actors[i].release();
        }
        actors = null;
    }

    public void dispose() {
        map = null;
        tileset = null;
        tileFlags = null;
        triggers = null;
        scriptTable = null;
    }
}
