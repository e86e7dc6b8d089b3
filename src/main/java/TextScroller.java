/**
 * Holds one block of wrapped text in static state and draws it inside a tiled border frame.
 * setText wraps the text into lines for a width and font; initText uses width 200, font 0 and
 * shows at most 12 lines. draw paints the frame with drawBox and then the visible lines, while
 * drawScrolled paints every line at x 25 and returns the y below them.
 */
public final class TextScroller {

    private static String[] lines;
    private static int wrapWidth;
    private static int fontId;
    private static int lineHeight;
    private static int spacing;
    private static int scrollPos;
    private static int visibleLines;

    public static void initText(String text, int x, int y, int maxHeight) {
        setText(text, 200, 0);
        // For example, 20 wrapped lines show 12, and 5 lines show all 5.
        visibleLines = lines.length < 12 ? lines.length : 12;
        scrollPos = 0;
    }

    public static void setText(String text, int wrapWidth, int fontId) {
        TextScroller.wrapWidth = wrapWidth;
        TextScroller.fontId = fontId;
        lineHeight = FontRenderer.lineHeight(fontId);
        // Fixed spacing value passed to every drawString call.
        spacing = 20;
        lines = TextWrapper.wrap(text, wrapWidth, fontId);
    }

    public static boolean isEmpty() {
        // No text is marked by null lines, not by an empty array.
        return lines == null;
    }

    public static void clear() {
        lines = null;
    }

    public static void draw(Painter canvas, int x, int y) {
        if (lines == null) return;
        // The frame is drawn at y 100 and sized for at least three lines: two lines of height 14
        // still give a 42-high box.
        drawBox(canvas, x, 100, wrapWidth, (visibleLines < 3 ? 3 : visibleLines) * lineHeight);
        for (int i = 0; i < visibleLines; i++) {
            FontRenderer.drawString(fontId, lines[i], x, y, spacing);
            y += lineHeight;
        }
    }

    /**
     * Returns the y under the last line so the caller can keep drawing beneath it.
     */
    public static int drawScrolled(int x, int y) {
        if (lines == null) return y;
        for (int i = 0; i < lines.length; i++) {
            FontRenderer.drawString(fontId, lines[i], 25, y, spacing);
            y += lineHeight;
        }
        return y;
    }

    // Tiles the frame image around the box by clipping slices of it.
    public static void drawBox(Painter canvas, int x, int y, int boxWidth, int boxHeight) {
        // Boxes under 40 high get just a top and bottom border row; taller ones get a full frame
        // with side rows.
        if (boxHeight < 40) {
            // Short box: only a top and a bottom border row
            int gap = boxHeight;
            int usable = boxWidth;
            int baseY = y;
            int baseX = x;
            Painter g = canvas;
            Bitmap border = ImageCache.get(10);
            // Rounds the height up to an even number, e.g. 15 becomes 16.
            int evenH = gap + 1 >> 1 << 1;
            int tileW = GameData.imageWidth(10);
            int tileH = GameData.imageHeight(10);
            // Count of middle slices, each half a tile wide; if tileW were 40 and usable 200, that
            // is 220 / 20 - 1 = 10.
            int horizTiles = (usable + 20) / (tileW >> 1) - 1;
            int curX = baseX - 10;
            int curY = baseY - 10;
            int clipH = 10;
            int offsetY = 0;
            for (int row = 0; row < 2; row++) {
                // The left corner is the image's leftmost quarter; middle slices clip its central
                // half while the image is shifted right by half a tile each time.
                g.setClip(curX, curY + offsetY, tileW >> 2, clipH);
                g.drawImage(border, curX, curY, 20);
                for (int col = 0; col < horizTiles; col++) {
                    g.setClip(curX + (tileW >> 2), curY + offsetY, tileW >> 1, clipH);
                    g.drawImage(border, curX, curY, 20);
                    curX += tileW >> 1;
                }
                int rightX = curX + (tileW >> 2);
                // The right piece is drawn so the image's right edge lands at baseX + usable + 10.
                int endX = baseX + (usable + 10) - tileW;
                g.setClip(rightX, curY + offsetY, tileW, clipH);
                g.drawImage(border, endX, curY, 20);
                // The bottom row is aligned to the box bottom, and offsetY starts its clip right
                // under the top row so the two never overlap.
                int nextTop = curY + clipH + offsetY;
                clipH = tileH;
                curY = baseY + (evenH + 10) - tileH;
                offsetY = nextTop - curY;
                curX = baseX - 10;
            }
            // Restores a full-screen clip so later drawing is not cut to the last slice.
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        } else {
            Bitmap border = ImageCache.get(10);
            int evenW = boxWidth + 1 >> 1 << 1;
            int evenH = boxHeight + 1 >> 1 << 1;
            int tileW = GameData.imageWidth(10);
            int tileH = GameData.imageHeight(10);
            int horizTiles = (evenW + 20) / (tileW >> 1) - 1;
            int vertRegions = (evenH + 20) / (tileH >> 1) - 1;
            int curX = x - 10;
            int curY = y - 10;
            // Row 0 draws only the image's top quarter.
            int clipH = tileH >> 2;
            int offsetY = 0;
            for (int row = 0; row < vertRegions + 2; row++) {
                canvas.setClip(curX, curY + offsetY, tileW >> 2, clipH);
                canvas.drawImage(border, curX, curY, 20);
                for (int col = 0; col < horizTiles; col++) {
                    canvas.setClip(curX + (tileW >> 2), curY + offsetY, tileW >> 1, clipH);
                    canvas.drawImage(border, curX, curY, 20);
                    curX += tileW >> 1;
                }
                int rightX = curX + (tileW >> 2);
                int endX = x + (evenW + 10);
                endX -= tileW;
                canvas.setClip(rightX, curY + offsetY, tileW, clipH);
                canvas.drawImage(border, endX, curY, 20);
                curX = x - 10;
                // After row 0, middle rows show the image's central half by offsetting the clip a
                // quarter tile and stepping down half a tile.
                if (row == 0) {
                    clipH = tileH >> 1;
                    offsetY = tileH >> 2;
                } else if (row == vertRegions) {
                    int nextTop = curY + clipH + offsetY;
                    clipH = tileH;
                    curY = y + (evenH + 10) - tileH;
                    offsetY = nextTop - curY;
                } else {
                    curY += tileH >> 1;
                    clipH = tileH >> 1;
                }
            }
            // Same clip reset as in the short form.
            canvas.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        }
    }
}
