/**
 * Holds one block of wrapped text as static state and draws it, optionally inside a border cut
 * from image 10. load wraps the text into rows at a given width and font and records that font's
 * line height. reset loads the text at width 200 with font 0 and shows at most 12 rows. paint
 * draws the border and then the visible rows, while paintRows draws every row at x 60 and returns
 * the y below the last one. hide clears the rows; after that isEmpty is true and both paint
 * methods do nothing.
 */
public final class TileMapRenderer {

	private static String[] rows;
	private static int wrapWidth;
	private static int font;
	private static int lineHeight;
	private static int anchor;
	private static int scrollOffset;
	private static int visibleRows;

	public static void reset(String text, int width, int font, int maxRows) {
		load(text, 200, 0);
		visibleRows = rows.length < 12 ? rows.length : 12;
		scrollOffset = 0;
	}

	public static void load(String text, int wrapWidth, int font) {
		TileMapRenderer.wrapWidth = wrapWidth;
		TileMapRenderer.font = font;
		lineHeight = TextUtil.fontHeight(font);
		anchor = 20;
		rows = MapLoader.wrapText(text, wrapWidth, font);
	}

	public static boolean isEmpty() {
		if (rows == null)
			return true;
		return false;
	}

	public static void hide() {
		rows = null;
	}

	public static void paint(Graphics2 g, int x, int y) {
		if (rows == null)
			return;
		// The frame is sized for at least 3 rows even when fewer are visible. For example, 1 row
		// with lineHeight 12 gives a 36-pixel frame.
		int row = visibleRows < 3 ? 3 : visibleRows;
		drawFrame(g, x, 100, wrapWidth, row * lineHeight);
		for (row = 0; row < visibleRows; row++) {
			TextUtil.drawString(font, rows[row], x, y, anchor);
			y += lineHeight;
		}
	}

	public static int paintRows(int unused, int y) {
		if (rows == null) {
			return y;
		}

		for (int row = 0; row < rows.length; row++) {
			TextUtil.drawString(font, rows[row], 60, y, anchor);
			y += lineHeight;
		}
		return y;
	}

	/**
	 * Draws a border around the given area by clipping slices of image 10.
	 * Frames lower than 40 pixels are drawn as a top and a bottom strip only.
	 */
	public static void drawFrame(Graphics2 g, int x, int y, int frameW, int frameH) {
		if (frameH < 40) {
			int heightIn = frameH;
			int widthIn = frameW;
			int baseY = y;
			int baseX = x;
			Graphics2 gr = g;
			Image2 img = TradeScreen.getImage(10);
			// Rounds the height up to even, so 25 becomes 26.
			int roundedH = (heightIn + 1) >> 1 << 1;
			int imgW = GameScreen2.getImageWidth(10);
			int imgH = GameScreen2.getImageHeight(10);
			// Counts the half-image-wide middle slices. For example, width 100 and imgW 40 give
			// 120/20 - 1 = 5.
			int cols = (widthIn + 20) / (imgW >> 1) - 1;
			int dx = baseX - 10;
			int dy = baseY - 10;
			int stepH = 10;
			int offY = 0;
			// Pass 0 draws a 10-pixel strip from the image's top. Pass 1 moves dy so the image's
			// bottom meets the frame's bottom edge, and offY makes its clip start where the first
			// strip ended.
			for (int pass = 0; pass < 2; pass++) {
				// Each strip draws the image's left quarter, then middle-half slices stepping
				// imgW/2, then the image right-aligned to x + width + 10.
				gr.setClip(dx, dy + offY, imgW >> 2, stepH);
				gr.drawImage(img, dx, dy, 20);
				for (int col = 0; col < cols; col++) {
					gr.setClip(dx + (imgW >> 2), dy + offY, imgW >> 1, stepH);
					gr.drawImage(img, dx, dy, 20);
					dx += imgW >> 1;
				}
				int lastX = dx + (imgW >> 2);
				int rightX = baseX + (widthIn + 10) - imgW;
				gr.setClip(lastX, dy + offY, imgW, stepH);
				gr.drawImage(img, rightX, dy, 20);
				int rowEnd = dy + stepH + offY;
				stepH = imgH;
				dy = baseY + (roundedH + 10) - imgH;
				offY = rowEnd - dy;
				dx = baseX - 10;
			}
			// Each slice narrowed the clip, so the full screen is restored before returning.
			gr.setClip(0, 0, GameScreen2.width, GameScreen2.height);
			return;
		}
		Image2 img = TradeScreen.getImage(10);
		int roundedW = (frameW + 1) >> 1 << 1;
		int roundedH = (frameH + 1) >> 1 << 1;
		int imgW = GameScreen2.getImageWidth(10);
		int imgH = GameScreen2.getImageHeight(10);
		int cols = (roundedW + 20) / (imgW >> 1) - 1;
		// For example, roundedH 60 and imgH 40 give 80/20 - 1 = 3 middle bands.
		int rowCount = (roundedH + 20) / (imgH >> 1) - 1;
		int dx = x - 10;
		int dy = y - 10;
		int stepH = imgH >> 2;
		int offY = 0;
		// Row 0 draws the image's top quarter. Rows 1 to rowCount draw its middle half, stepping
		// dy by imgH/2. Row rowCount+1 draws the bottom, with the image aligned to the frame's
		// lower edge and the clip starting where the last band ended.
		for (int row = 0; row < rowCount + 2; row++) {
			g.setClip(dx, dy + offY, imgW >> 2, stepH);
			g.drawImage(img, dx, dy, 20);
			for (int col = 0; col < cols; col++) {
				g.setClip(dx + (imgW >> 2), dy + offY, imgW >> 1, stepH);
				g.drawImage(img, dx, dy, 20);
				dx += imgW >> 1;
			}
			int lastX = dx + (imgW >> 2);
			int rightX = x + (roundedW + 10) - imgW;
			g.setClip(lastX, dy + offY, imgW, stepH);
			g.drawImage(img, rightX, dy, 20);
			dx = x - 10;
			if (row == 0) {
				stepH = imgH >> 1;
				offY = imgH >> 2;
			} else {
				if (row == rowCount) {
					int midY = dy + stepH + offY;
					stepH = imgH;
					dy = y + (roundedH + 10) - imgH;
					offY = midY - dy;
				} else {
					dy += imgH >> 1;
					stepH = imgH >> 1;
				}
			}
		}
		g.setClip(0, 0, GameScreen2.width, GameScreen2.height);
	}
}
