/*
 * Loads, caches and draws every image the game uses, sending all output through one shared
 * CanvasGraphics that setGraphics must supply before most drawing calls. UI images are cached by
 * index through request and image. Sprite sheets are loaded per stage by reloadSprites and
 * loadSprite, and dropped by discard and releaseStage. Alternate-colour copies of some sheets are
 * built in memory by rewriting a PNG's PLTE chunk and its CRC. Drawing helpers use EffectIds frame
 * tables to turn a sheet, a frame and a direction into a drawRegion call. Panel scroll counters,
 * the arrow bob index and the saved clip are static state shared by every caller.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.CanvasGraphics;
import unnamed.Image2;
import unnamed.Storage;

/**
 * Holds only static state; the private constructor keeps it from being instantiated.
 */
public final class SpriteBank {
	/**
	 * The index passed to request, release and image selects a name here, and the file loaded is
	 * "/" + name + ".png".
	 */
	private static final String[] imageNames;

	/**
	 * Holds one slot per imageNames entry; a slot stays null until request loads it and becomes
	 * null again after release.
	 */
	private static Image2[] imageCache;

	/**
	 * The four savedClip fields hold the caller's clip while drawPanelWindow draws, and it
	 * restores them before returning.
	 */
	private static int savedClipX;

	private static int savedClipY;

	private static int savedClipWidth;

	private static int savedClipHeight;

	/**
	 * Set by initLayout to the left edge of a 240-pixel-wide view centred on the layout width.
	 */
	public static int viewX;

	public static int viewY;

	/**
	 * Maps a sheet number to its file under /gfx, and also serves as the index into sprites,
	 * palSprites and palColors; the first seven entries are blank.
	 */
	private static final String[] gfxFileNames;

	private static byte[] palettedFlags;

	/**
	 * Holds the loadPalImage parameter for each sheet: the top four bits choose the mode, and the
	 * low 24 bits carry a tint or a channel selection.
	 */
	private static final int[] palColors;

	/**
	 * Holds per-sheet bit masks read from the attribute file; reloadSprites matches them against
	 * its mask, and their count sizes sprites and palSprites.
	 */
	private static final int[] gfxAttributes;

	private static final String[] hudNames;

	private static final String[] extraSpriteNames;

	/**
	 * Receives every drawing call, so setGraphics or pushGraphics must run before any helper
	 * except drawString, which returns early when it is null.
	 */
	private static CanvasGraphics graphics;

	/**
	 * A single save slot for pushGraphics and popGraphics, not a stack, so a second push
	 * overwrites the first saved target.
	 */
	private static CanvasGraphics savedGraphics;

	private static int fontHeight;

	/**
	 * Slot 0 is an atlas whose frames are described by EffectIds.objectFrames; each later slot is
	 * a whole image that is drawn in full.
	 */
	private static Image2[] hudImages;

	/**
	 * Slots 0 to 30 hold the named sheets, and slots from 31 onward hold the extra sprites that
	 * loadExtraSprites fills.
	 */
	public static Image2[] sprites;

	/**
	 * Holds alternate-palette copies, parallel to the sheet slots of sprites; the paletted flag in
	 * the draw helpers selects this array.
	 */
	private static Image2[] palSprites;

	public static Image2[] epImages;

	private static String[] epNames;

	private static String[] battleNames = {
		"sk_bg", "ch_info", "btn", "btn1", "pad0", "pad1", "p0",
		"p1", "h0", "h1", "h2", "h3", "pad2", "u0", "u1", "ubar"
	};

	/**
	 * Holds the downward scroll offset of the left bar in drawPanelWindow, kept between 0 and
	 * barHeight - 1.
	 */
	private static int cycleValue = 0;

	/**
	 * Holds the upward scroll offset of the right bar, running from 0 down to -(barHeight - 1)
	 * before it resets.
	 */
	private static int secondCycleValue = 0;

	/**
	 * Holds the vertical bounce in pixels for each step of the arrow animation; its 11 entries
	 * rise to 3 and fall back.
	 */
	private static final byte[] bobOffsets = {
		0, 0, 1, 1, 2, 2, 3, 2, 2, 1, 1
	};

	/**
	 * Indexes bobOffsets; advanceArrowBob moves it forward and wraps it to 0.
	 */
	private static byte bobIndex;

	/**
	 * Holds a 256-entry lookup table for the reflected CRC-32 that PNG chunks use; it is built
	 * once in the static block.
	 */
	private static int[] crcTable;

	/**
	 * Lists the sheets that releaseStage discards; sheets 0 to 6, 11, 12, 13 and 15 are not in the
	 * list and stay loaded.
	 */
	private static int[] unloadIndices;

	/**
	 * drawPanel compares these panel kinds by value; they are not final, so a match depends on
	 * their current values.
	 */
	public static byte PANEL_FULL = 1;

	public static byte PANEL_MAIN_MENU = 2;

	public static byte PANEL_OPTIONS = 3;

	public static byte PANEL_CONFIRM = 4;

	public static byte PANEL_DIFFICULTY = 5;

	public static byte PANEL_OPTIONS_SHORT = 6;

	public static byte PANEL_PAUSE = 7;

	public static byte PANEL_NETWORK_CONFIRM = 8;

	static {
		// The order in this block matters: gfxAttributes must be read before sprites and
		// palSprites are sized from its length.
		imageNames = new String[] {
			"wipe", "ms", "", "", "title", "cr", "cur",
			"ginfo", "num1", "num2", "sk", "ts",
			"0", "1", "2", "3", "4", "5", "6", "ch0", "ch1", "num3",
			"big_title", "start", "pea", "fm", "font", "alpha",
			"snk", "mg", "g0", "g1", "g2", "softkey_e6",
			"pause"
		};
		imageCache = new Image2[imageNames.length];
	
		gfxFileNames = new String[] {
			"", "", "", "", "", "", "", "007_item", "008_bullet",
			"009_effect", "010_prisoner", "011_p1", "012_p2",
			"013_slug", "014_flyer", "015_slug_battery",
			"016_object.dat", "017_boss0", "018_boss1",
			"019_boss2", "020_boss5-1", "021_boss5-2",
			"022_boss5-3", "023_enm_00",
			"024_enm_01",
			"025_enm_02", "026_enm_03", "027_enm_06",
			"028_enm_07", "029_enm_04", "030_enm_05"
		};

		// two entries per sprite slot; a negative first entry means no palette variant
		palettedFlags = new byte[] {
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			0, 1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			0, 0, 0, 0, 0, 0,
			-1, -1, -1, -1,
			0, 0,
			-1, -2,
			-1, -1, -1, -1, -1,
			1, 2,
			-1, -1, -1, -1, -1, -1
		};
	
		palColors = new int[] {
			0, 0, 0, 0, 0, 0, 285147391, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 13584128, 11486976, 13584128, 0, 0, 13584128, 0, 0,
			0, 0, 553648128, 0, 0, 0
		};
	
		// A missing or unreadable attribute file makes readAtbTable return null, and the length
		// lookups that follow need a real array.
		gfxAttributes = readAtbTable("gfx_attribute.atb");
		hudNames = EffectIds.hudGfxNames;
	
		extraSpriteNames = EffectIds.extraGfxNames;
		sprites = new Image2[gfxAttributes.length
				+ extraSpriteNames.length];
		palSprites = new Image2[gfxAttributes.length];
		// Loads UI image 0 at class initialisation; every other UI image waits for its own request
		// call.
		request(0);
		if (SpriteBank.crcTable == null) {
			// Each entry is i shifted right through 8 steps, XORed with the PNG CRC-32 polynomial
			// whenever the low bit is set, which gives the standard byte table that computeCrc
			// uses.
			SpriteBank.crcTable = new int[256];
			for (int i = 0; i < SpriteBank.crcTable.length; ++i) {
				int c = i;
				for (int k = 0; k < 8; ++k) {
					if ((c & 0x1) != 0x0) {
						c = (0xEDB88320 ^ c >>> 1);
					} else {
						c = c >>> 1;
					}
				}
				SpriteBank.crcTable[i] = c;
			}
		}
	
		epNames = new String[] {
			"ep0", "ep1", "ep2",
			"ep3"
		};
	
		// These are the stage sheets dropped between stages; the player sheets 11 and 12 are
		// handled by prepareMenu and unloadOtherCharacter.
		unloadIndices = new int[] { 7, 8, 9, 10, 14, 16, 17, 18, 19, 20, 21,
				22, 23, 24, 25, 26, 27, 28, 29, 30 };
		int[] array = { 8, 23, 24, 25, 26, 27, 28, 29, 30 };
	}

	/**
	 * Loads lazily: an out-of-range index or a slot that is already filled does nothing, so
	 * calling this twice loads the file only once.
	 */
	public static void request(int index) {
		if (index >= 0 && index < SpriteBank.imageNames.length
				&& SpriteBank.imageCache[index] == null) {
			SpriteBank.imageCache[index] = Image2.load("/" + SpriteBank.imageNames[index]
					+ ".png");
		}
	}

	/**
	 * Drops only the cache reference; a later request for the same index reads the file again.
	 */
	public static void release(int index) {
		if (index >= 0 && index < SpriteBank.imageCache.length) {
			SpriteBank.imageCache[index] = null;
		}
	}

	/**
	 * Returns null both for an index out of range and for an image that has not been requested
	 * yet.
	 */
	public static Image2 image(int index) {
		if (index >= 0 && index < SpriteBank.imageCache.length) {
			return SpriteBank.imageCache[index];
		}
		return null;
	}

	/**
	 * Needs request(18) first; drawImage skips a null image, so drawing before the load does
	 * nothing.
	 */
	public static void drawFrame() {
		drawImage(image(18), 0, GameScreen.SCREEN_HEIGHT, 36);
	}

	/**
	 * Image 14 is split into three equal rows, and only the top row is drawn, centred at y; image
	 * 15 is centred 2 pixels below that row's bottom edge.
	 */
	public static void drawTitleBar(boolean flag, int y) {
		Image2 uiImage = image(14);
		int rowHeight = uiImage.getHeight() / 3;
		int width;
		width = uiImage.getWidth();
		int y2 = y + rowHeight;
		drawImage(image(15), GameScreen.HALF_WIDTH, y2 + 2, 17);
		drawRegion(uiImage, 0, 0, width, rowHeight, 0, GameScreen.HALF_WIDTH, y, 17);
	}

	/**
	 * The image holds three equal-height states stacked vertically; frameIndex 0 to 2 picks one,
	 * and it is drawn centred on (x, y) with anchor 3.
	 */
	public static void drawButton(Image2 img, int frameIndex, int x, int y) {
		int rowHeight = img.getHeight() / 3;
		drawRegion(img, 0, rowHeight * frameIndex, img.getWidth(), rowHeight, 0, x, y, 3);
	}

	/**
	 * Returns the bottom edge of the drawn panel so callers can lay out content beneath it; a kind
	 * with no match draws nothing and returns 0.
	 */
	public static int drawPanel(byte kind) {
		if (SpriteBank.PANEL_FULL == kind) {
			return drawPanelWindow(5, 8, GameScreen.SCREEN_WIDTH - 10, 294, 18);
		}
		if (SpriteBank.PANEL_MAIN_MENU == kind) {
			return drawPanelWindow(38, 101, GameScreen.SCREEN_WIDTH - 76, 189, 18);
		}
		// Options and pause share the same geometry.
		if (SpriteBank.PANEL_OPTIONS == kind || SpriteBank.PANEL_PAUSE == kind) {
			return drawPanelWindow(38, 89, GameScreen.SCREEN_WIDTH - 76, 142, 18);
		}
		if (SpriteBank.PANEL_OPTIONS_SHORT == kind) {
			return drawPanelWindow(38, 89, GameScreen.SCREEN_WIDTH - 76, 92, 18);
		}
		if (SpriteBank.PANEL_CONFIRM == kind) {
			return drawPanelWindow(38, 116, GameScreen.SCREEN_WIDTH - 76, 92, 18);
		}
		if (SpriteBank.PANEL_DIFFICULTY == kind) {
			return drawPanelWindow(38, 89, GameScreen.SCREEN_WIDTH - 76, 119, 18);
		}
		if (SpriteBank.PANEL_NETWORK_CONFIRM == kind) {
			return drawPanelWindow(2, 93, GameScreen.SCREEN_WIDTH - 4, 115, 15);
		}
		return 0;
	}

	/**
	 * Tiles image 27 down the box, each tile w wide and taken from the image's left edge; image 27
	 * must already be requested.
	 */
	public static void drawBox(int x, int y, int w, int h) {
		int gap = image(27).getHeight();
		// An image taller than the box is cropped to a single piece of height h.
		if (gap > h) {
			drawRegion(image(27), 0, 0, w, h, 0, x, y, 0);
		} else {
			// Full tiles fill the box first, then a bottom-anchored partial tile takes the
			// remainder. With tile height 10 and h 25, the remainder is 5, full tiles go at y and
			// y+10, and the last 5 rows are anchored to end at y+25.
			int tile = h % gap;
			if (tile == 0) {
				for (int k = 0; k < h; k += gap) {
					drawRegion(image(27), 0, 0, w, gap, 0, x,
							y + k, 0);
				}
			} else {
				for (int k = 0; k < h - tile; k += gap) {
					drawRegion(image(27), 0, 0, w, gap, 0, x,
							y + k, 0);
				}
				// Anchor 36 includes the bottom bit 0x20, so the partial piece ends exactly at the
				// box's bottom edge.
				drawRegion(image(27), 0, 0, w, tile, 0, x, y
						+ h, 36);
			}
		}
	}

	/**
	 * Draws a framed, animated window and returns y + h. Each call moves both bar animations one
	 * pixel, so drawing two panels in one frame moves them twice as fast.
	 */
	private static int drawPanelWindow(int x, int y, int w, int h, int pad) {
		SpriteBank.savedClipX = graphics.getClipX();
		SpriteBank.savedClipY = graphics.getClipY();
		SpriteBank.savedClipWidth = graphics.getClipWidth();
		SpriteBank.savedClipHeight = graphics.getClipHeight();
		// Clips to the panel so the tiled background and scrolling bars cannot spill outside it;
		// the caller's clip was saved above and is restored at the end.
		graphics.setClip(x, y, w, h);
		graphics.setColor(0);
		drawBox(x, y, w, h);

		Image2 cornerImg = image(13);
		// Only the left half of image 13 is used as the corner piece; anchors 0, 24, 36 and 40 pin
		// it to the four corners of the panel.
		int cornerWidth = cornerImg.getWidth() >> 1;
		int cornerHeight = cornerImg.getHeight();
		drawRegion(cornerImg, 0, 0, cornerWidth, cornerHeight, 0, x + 2, y + 2, 0);
		drawRegion(cornerImg, 0, 0, cornerWidth, cornerHeight, 0, x + w - 1, y + 2, 24);
		drawRegion(cornerImg, 0, 0, cornerWidth, cornerHeight, 0, x + 2, y + h - 1, 36);
		drawRegion(cornerImg, 0, 0, cornerWidth, cornerHeight, 0, x + w - 1, y + h - 1, 40);

		Image2 barImg = image(12);
		int barHeight = barImg.getHeight();
		int barHalfWidth = barImg.getWidth() >> 1;
		// Shrinks the clip by 2 pixels top and bottom so the bars stay inside the frame border.
		graphics.setClip(x, y + 2, w, h - 4);

		// Each bar is tiled forward from its offset to the bottom, then backward with bottom
		// anchoring, so the column is covered at any offset.
		for (int lineY = SpriteBank.cycleValue; lineY < h; lineY += barHeight) {
			drawRegion(barImg, 0, 0, barHalfWidth, barHeight, 0, x + pad,
					lineY + y, 0);
		}
		// Uses the left half of the bar image at x + pad, while the right-side loops use the other
		// half, right-anchored at x + w - pad.
		for (int lineY = SpriteBank.cycleValue; lineY >= 0; lineY -= barHeight) {
			drawRegion(barImg, 0, 0, barHalfWidth, barHeight, 0, x + pad,
					lineY + y, 36);
		}
		for (int lineY = SpriteBank.secondCycleValue; lineY < h; lineY += barHeight) {
			drawRegion(barImg, barHalfWidth, 0, barHalfWidth, barHeight,
					0, x + w - pad, lineY + y, 24);
		}
		for (int lineY = SpriteBank.secondCycleValue; lineY >= -barHeight; lineY -= barHeight) {
			drawRegion(barImg, barHalfWidth, 0, barHalfWidth, barHeight,
					0, x + w - pad, lineY + y, 40);
		}

		// Moves the left bar down and the right bar up one pixel per call. With barHeight 8,
		// cycleValue runs 0 to 7 and secondCycleValue runs 0 to -7 before each wraps.
		SpriteBank.cycleValue++;
		SpriteBank.secondCycleValue--;
		if (SpriteBank.cycleValue >= barHeight) {
			SpriteBank.cycleValue -= barHeight;
		}
		if (SpriteBank.secondCycleValue <= -barHeight) {
			SpriteBank.secondCycleValue = 0;
		}

		// Restores the clip saved on entry, so the caller's clip is unchanged after the panel is
		// drawn.
		graphics.setClip(SpriteBank.savedClipX, SpriteBank.savedClipY, SpriteBank.savedClipWidth,
				SpriteBank.savedClipHeight);
		return y + h;
	}

	/**
	 * Call once per animation tick; the cycle repeats every 11 calls.
	 */
	public static void advanceArrowBob() {
		SpriteBank.bobIndex++;
		if (SpriteBank.bobIndex >= SpriteBank.bobOffsets.length) {
			SpriteBank.bobIndex = 0;
		}
	}

	/**
	 * A facing of -1 puts the arrow above topY, bottom-anchored, using arrow rect 2; any other
	 * facing puts it below bottomY, top-anchored, using rect 3. The bob offset always moves the
	 * arrow away from the range: at bobIndex 6 the offset is 3, so an up arrow sits at topY - 4.
	 */
	public static void drawArrow(int facing, int topY, int bottomY) {
		int y;
		if (facing == -1) {
			y = topY - 1 - SpriteBank.bobOffsets[SpriteBank.bobIndex];
		} else {
			y = bottomY + 4 + SpriteBank.bobOffsets[SpriteBank.bobIndex];
		}
		int anchor = (facing == -1) ? 33 : 17;
		int index = (facing == -1) ? 2 : 3;
		drawRegion(image(16), EffectIds.arrowRects[index][0],
				EffectIds.arrowRects[index][1], EffectIds.arrowRects[index][2],
				EffectIds.arrowRects[index][3], 0, GameScreen.HALF_WIDTH, y, anchor);
	}

	/**
	 * Draws count lines from startIndex in a clipped text window, stopping early at the first line
	 * that would start at or below endY; the window is 57 to 263 when GameScreen.state is 7 and 95
	 * to 250 otherwise.
	 */
	public static void drawLines(String[] array, int startIndex,
			int lineHeight, int alignMode, int count) {
		int startY;
		if (GameScreen.state == 7) {
			startY = 57;
		} else {
			startY = 95;
		}
		int endY = (GameScreen.state == 7) ? 263 : 250;
		clipArea(0, startY, GameScreen.SCREEN_WIDTH, endY - startY);
		graphics.setColor(16777062);
		// The width of one reference glyph serves as the character unit for the "^<digit>" indent
		// and for the 8-character column.
		int charWidth = graphics.stringWidth("\u5b57");
		int useCenter = (alignMode & 0x4) != 0x0 ? 1 : 0;
		// With alignment bit 0x4 set, lines start at the left edge of an 8-character column
		// centred on screen; with a 240-pixel screen and a 12-pixel glyph this gives (240 - 96) /
		// 2 = 72. Otherwise lines start at HALF_WIDTH.
		int startX = (useCenter == 0) ? GameScreen.HALF_WIDTH : ((GameScreen.SCREEN_WIDTH - (charWidth << 3)) >> 1);

		for (int index = startIndex; index < startIndex + count; ++index) {
			int currentX = startX;
			int currentY = startY + (index - startIndex) * lineHeight;
			// Because the loop breaks here, startIndex + count may exceed the lines that fit, but
			// not the array length for lines that are drawn.
			if (currentY >= endY) {
				break;
			}
			String text = array[index];
			// Caret markup applies only with bit 0x4 set and texts longer than 3 characters; the
			// first three characters are markup and are dropped before drawing.
			if (useCenter == 0 || text.length() <= 3 || text.charAt(0) != '^') {
				drawString(array[index], currentX, currentY, alignMode);
			} else {
				// "^c" centers the line, "^<digit>" indents it by that many characters
				int alignOffset;
				int modifiedAlign = alignMode;
				if ("c".equals(text.charAt(1) + "")) {
					alignOffset = GameScreen.HALF_WIDTH;
					// The mask clears bits 0x1, 0x4 and 0x8 and then sets 0x1, so a "^c" line is
					// horizontally centred on HALF_WIDTH while its vertical anchor bits are kept.
					modifiedAlign = ((modifiedAlign & 0xFFFFFFF2) | 0x1);
				} else {
					alignOffset = currentX + Integer.valueOf(text.charAt(1) + "").intValue() * charWidth;
				}
				drawString(array[index].substring(3), alignOffset, currentY, modifiedAlign);
			}
		}
		// Resets the clip to the full screen rather than to the clip the caller had before.
		clipArea(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
	}

	/**
	 * Draws the text twice, the second copy one pixel to the right, for a heavier look; both
	 * copies are centred on (x, y) with anchor 3.
	 */
	public static void drawTextBold(String text, int x, int y,
			int anchor) {
		drawString(text, x, y, 3);
		drawString(text, x + 1, y, 3);
	}

	public static final int scale(int x) {
		return x;
	}

	/**
	 * Maps a sheet number to its EffectIds frame table. Each row holds srcX, srcY, width and
	 * height, and an optional fifth column names a different sheet whose image holds the pixels.
	 */
	public static short[][] getSpriteTable(final int sheet) {
		if (sheet == 11) {
			return EffectIds.p1Frames;
		}
		if (sheet == 12) {
			return EffectIds.p2Frames;
		}
		if (28 == sheet) {
			return EffectIds.enm07Frames;
		}
		if (27 == sheet) {
			return EffectIds.enm06Frames;
		}
		if (30 == sheet) {
			return EffectIds.enm05Frames;
		}
		if (26 == sheet) {
			return EffectIds.enm03Frames;
		}
		if (29 == sheet) {
			return EffectIds.enm04Frames;
		}
		if (7 == sheet) {
			return EffectIds.itemFrames;
		}
		if (16 == sheet) {
			return EffectIds.objectFrames;
		}
		if (9 == sheet) {
			return EffectIds.effectFrames;
		}
		if (13 == sheet) {
			return EffectIds.slugFrames;
		}
		if (14 == sheet) {
			return EffectIds.flyerFrames;
		}
		if (20 == sheet) {
			return EffectIds.boss51Frames;
		}
		if (21 == sheet) {
			return EffectIds.boss52Frames;
		}
		if (22 == sheet) {
			return EffectIds.boss53Frames;
		}
		if (25 == sheet) {
			return EffectIds.enm02Frames;
		}
		if (24 == sheet) {
			return EffectIds.enm01Frames;
		}
		if (23 == sheet) {
			return EffectIds.enm00Frames;
		}
		if (17 == sheet) {
			return EffectIds.boss0Frames;
		}
		if (18 == sheet) {
			return EffectIds.boss1Frames;
		}
		if (19 == sheet) {
			return EffectIds.boss2Frames;
		}
		if (8 == sheet) {
			return EffectIds.bulletFrames;
		}
		if (15 == sheet) {
			return EffectIds.slugBatteryFrames;
		}
		if (10 == sheet) {
			return EffectIds.prisonerFrames;
		}
		// Sheets 0 to 6, and any other number not listed above, have no table; the draw helpers
		// index the result directly and fail on this null.
		return null;
	}

	private SpriteBank() {
	}

	/**
	 * The subtraction binds before the shift, so a 320-pixel layout gives (320 - 240) >> 1 = 40.
	 */
	public static void initLayout() {
		SpriteBank.viewX = Layout.width - 240 >> 1;
		SpriteBank.viewY = 45;
	}

	/**
	 * translate is relative, so subtracting the current translation makes the offset absolute: if
	 * the current translation is 10 and tx is 30, this translates by 20.
	 */
	public static void setOffset(final int tx, final int ty) {
		SpriteBank.graphics.translate(tx - SpriteBank.graphics.getTranslateX(), ty - SpriteBank.graphics.getTranslateY());
	}

	public static void setClip(final int x, final int y, final int w, final int h) {
		SpriteBank.graphics.setClip(x, y, w, h);
	}

	public static void setGraphics(final CanvasGraphics graphics) {
		SpriteBank.graphics = graphics;
	}

	/**
	 * Redirects drawing into an offscreen image until popGraphics; pairs must not nest, because
	 * there is only one save slot.
	 */
	public static void pushGraphics(final Image2 image) {
		SpriteBank.savedGraphics = SpriteBank.graphics;
		SpriteBank.graphics = image.getGraphics();
	}

	public static CanvasGraphics graphics() {
		return SpriteBank.graphics;
	}

	public static void popGraphics() {
		SpriteBank.graphics = SpriteBank.savedGraphics;
	}

	/**
	 * Selects font 0, measures a glyph, and caches the resulting font height for fontHeight().
	 */
	public static void setFontStyle(final int fontType) {
		SpriteBank.graphics.setFont(0);
		SpriteBank.graphics.stringWidth("\u6d4b");
		SpriteBank.fontHeight = SpriteBank.graphics.getFontHeight();
	}

	public static int fontHeight() {
		return SpriteBank.fontHeight;
	}

	public static int stringWidth(final String string) {
		return SpriteBank.graphics.stringWidth(string);
	}

	public static void setColor(final int rgb) {
		SpriteBank.graphics.setColor(rgb);
	}

	public static void resetFont() {
		SpriteBank.graphics.setFont(0);
	}

	/**
	 * Each component is masked to 8 bits and packed as 0xRRGGBB, so a value of 256 wraps to 0
	 * instead of saturating.
	 */
	public static void setRgb(int r, int g, int b) {
		SpriteBank.graphics.setColor((r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
	}

	/**
	 * Saturates to 0 through 255; the palette and shading code relies on this clamping rather than
	 * the wrap that setRgb applies.
	 */
	private static int clampByte(int value) {
		if (value < 0)
			value = 0;
		if (value > 0xff)
			value = 0xff;
		return value;
	}

	private static void clipArea(final int x, final int y, final int w, final int h) {
		SpriteBank.graphics.setClip(0, y, w, h);
	}

	public static void drawRectOutline(final int x, final int y, final int w, final int h) {
		SpriteBank.graphics.drawRect(x, y, w, h);
	}

	public static void fillRect(final int x, final int y, final int w, final int h) {
		SpriteBank.graphics.fillRect(x, y, w, h);
	}

	public static void drawLine(final int x1, final int y1, final int x2, final int y2) {
		SpriteBank.graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Draws 32 nested outlines and diagonals whose insets add up to about half the width, so the
	 * bands close toward the centre.
	 */
	public static void drawShadedLine(int x, int top, int width, int bottom, int anchor, int mode) {
		// step is width / 64, and extra spreads the leftover pixels one per band over the first
		// bands. For width 200, step is 3 and extra is 4, giving insets that total 32 * 3 + 4 =
		// 100.
		int step = (width >> 6);
		int extra = ((width >> 1) & 31);
		if (step == 0) {
			extra = 0;
			step = 1;
		}
		int inset = 0;
		int band = 0;
		while (band < 32) {
			// Red clamps to 0 for every band, green becomes non-zero only in the last few bands,
			// and blue rises steadily, so the bands brighten from dark blue toward cyan as they
			// move inward.
			setRgb(clampByte(-248 + (band << 2)), clampByte(-112 + (band << 2)), clampByte(7 + (band << 2)));
			drawRectOutline(inset + 0, top - 1, width - (inset << 1), bottom - top + 2);
			setRgb(clampByte(-248 + (band << 3)), clampByte(-112 + (band << 3)), clampByte(7 + (band << 3)));
			drawLine(inset + 0, top, width - inset, bottom);
			inset += step;
			if (extra > 0) {
				inset++;
				extra--;
			}
			band++;
		}
	}

	/**
	 * This is the only drawing helper that tolerates a missing graphics target.
	 */
	public static void drawString(String text, int x, int y, int anchor) {
		if (SpriteBank.graphics == null) {
			return;
		}
		SpriteBank.graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Unlike drawImage, this does not check for a null image.
	 */
	public static void drawImageAt(Image2 image, int x, int y, int anchor) {
		SpriteBank.graphics.drawImage(image, x, y, anchor);
	}

	public static void drawImage(Image2 image, int x, int y, int anchor) {
		if(image == null) {
			return;
		}
		SpriteBank.graphics.drawImage(image, x, y, anchor);
	}

	public static void drawSpriteAt(final int index, final int frame, int x, int y, final int direction) {
		drawSpriteAtEx(index, frame, x, y, direction, false);
	}

	/**
	 * Draws a frame anchored at its bottom centre: (x, y) is the point under the sprite's feet,
	 * converted to the top-left corner passed to drawSpriteBox.
	 */
	public static void drawSpriteAtEx(int index, int frame, int x, int y, int direction, boolean paletted) {
		int height = 0;

		// For sheet 25, the first row whose sixth column equals frame supplies the sheet to draw
		// from; the same frame index is then looked up in that sheet's table.
		if (index == 25) {
			int row = 0;

			while (row < EffectIds.enm02Frames.length) {
				if (frame == EffectIds.enm02Frames[row][5]) {
					index = EffectIds.enm02Frames[row][4];
					break;
				}
				row++;
			}
		}
		int width;
		short[][] spriteData;

		width = (spriteData = getSpriteTable(index))[frame][2];
		height = spriteData[frame][3];
		// Passes anchor 0 because x and y were already moved to the top-left corner.
		drawSpriteBox(index, frame, x - (width >> 1), y - height, direction, 0, paletted);
	}

	public static final void drawRegion(final Image2 image, final int srcX, final int srcY, final int w, final int h, final int transform, final int x, final int y, final int anchor) {
		SpriteBank.graphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
	}

	/**
	 * Draws the whole image with the direction converted by mapTransform; directions outside 1 to
	 * 5 draw the image untransformed.
	 */
	public static void drawImageMirror(final Image2 image, final int x, final int y, final int direction, final int anchor) {
		SpriteBank.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mapTransform(direction), x, y, anchor);
	}

	/**
	 * Draws a fixed 16 by 16 tile taken from (srcX, srcY), top-left anchored at (x, y).
	 */
	public static void drawImageCropped(final Image2 image, final int x, final int y, final int srcX, final int srcY, final int w, final int h, final int direction) {
		SpriteBank.graphics.drawRegion(image, srcX, srcY, 16, 16, mapTransform(direction), x, y, 20);
	}

	/**
	 * Resolves index the same way sheet 16 does in drawSpriteBox, then applies the anchor by hand
	 * so drawImagePart can always draw top-left: bit 0x20 lifts the sprite by its height, 0x8
	 * shifts it left by its width, and 0x1 and 0x2 centre it.
	 */
	public static void drawSpriteFrame(final int index, int x, int y, final int transform, final int anchor) {
		Image2 image = null;
		int width = 0;
		int height = 0;
		short sourceX = 0;
		short sourceY = 0;
		if (index < EffectIds.objectFrames.length) {
			image = SpriteBank.hudImages[0];
			width = EffectIds.objectFrames[index][2];
			height = EffectIds.objectFrames[index][3];
			sourceX = EffectIds.objectFrames[index][0];
			sourceY = EffectIds.objectFrames[index][1];
		} else {
			image = SpriteBank.hudImages[index + 1 - EffectIds.objectFrames.length];
			width = image.getWidth();
			height = image.getHeight();
		}
		if ((anchor & 0x20) != 0x0) {
			y = y - height;
		}
		if ((anchor & 0x8) != 0x0) {
			x = x - width;
		}
		if ((anchor & 0x1) != 0x0) {
			x = x - (width >> 1);
		}
		if ((anchor & 0x2) != 0x0) {
			y = y - (height >> 1);
		}
		// For a whole HUD image, sourceX and sourceY stay 0, so the full image is drawn.
		drawImagePart(image, x, y, sourceX, sourceY, width, height, transform);
	}

	/**
	 * Sheet 16 has no image of its own. Frames below objectFrames.length come from the atlas in
	 * hudImages[0], and a higher frame maps to a whole image: with 40 object frames, frame 40 is
	 * hudImages[1].
	 */
	public static void drawSpriteBox(int sheet, int frame, int x, int y, int direction, int alignMode, boolean paletted) {
		Image2 image = null;
		int width = 0, height = 0;
		short sourceX = 0, sourceY = 0;
		short[][] spriteData = getSpriteTable(sheet);
		if (sheet == 16) {
			if (frame < EffectIds.objectFrames.length) {
				image = SpriteBank.hudImages[0];
				width = EffectIds.objectFrames[frame][2];
				height = EffectIds.objectFrames[frame][3];
				sourceX = EffectIds.objectFrames[frame][0];
				sourceY = EffectIds.objectFrames[frame][1];
			} else {
				image = SpriteBank.hudImages[frame + 1 - EffectIds.objectFrames.length];
				width = image.getWidth();
				height = image.getHeight();
			}
		} else {
			width = spriteData[frame][2];
			height = spriteData[frame][3];
			sourceX = spriteData[frame][0];
			sourceY = spriteData[frame][1];
			// The fifth column redirects to another sheet's image, so one frame table can cover
			// several image files.
			if (spriteData[frame].length > 4) {
				sheet = spriteData[frame][4];
			}
			// The paletted image is used only if loadSprite built it; otherwise this is null and
			// nothing is drawn from it.
			image = paletted ? SpriteBank.palSprites[sheet] : SpriteBank.sprites[sheet];
		}
		drawRegion(image, sourceX, sourceY, width, height, mapTransform(direction), x, y, alignMode);
	}

	/**
	 * Like drawSpriteBox without the sheet 16 special case or the palette choice; transform is a
	 * direction code and goes through mapTransform.
	 */
	public static void drawSheetFrame(int sheet, int frame, int x, int y, int transform, int anchor) {
		short width = 0;
		short height = 0;
		short srcX = 0;
		Image2 image = null;
		short[][] table = getSpriteTable(sheet);
		width = table[frame][2];
		height = table[frame][3];
		srcX = table[frame][0];
		short srcY = table[frame][1];
		if (table[frame].length > 4) {
			sheet = table[frame][4];
		}
		image = SpriteBank.sprites[sheet];
		drawRegion(image, srcX, srcY, width, height, mapTransform(transform), x, y, anchor);
	}

	/**
	 * Uses digit column 0 as the image strip's zero.
	 */
	public static void drawNumber(Image2 image, int number, int x, int y, int alignMode, int lineIndex, int digitW, int digitH) {
		drawNumber(image, number, x, y, alignMode, lineIndex, digitW, digitH, 0);
	}

	/**
	 * Always draws top-left anchored (20); callers that honour other anchors adjust x and y
	 * beforehand.
	 */
	private static void drawImagePart(Image2 image, int x, int y, int srcX, int srcY, int w, int h,int direction) {
		SpriteBank.graphics.drawRegion(image, srcX, srcY, w, h, mapTransform(direction), x, y, 20);
	}

	/**
	 * Draws part of a HUD frame. The clip rectangle is relative to the frame, negative offsets
	 * count as 0, and the width and height are trimmed at the frame's right and bottom edges.
	 */
	public static void drawSpriteClipped(int frame, int x, int y, int clipX, int clipY, int clipW, int clipH, int direction, int anchor) {
		Image2 image = null;
		int height = 0;
		int width = 0;
		if (frame < EffectIds.objectFrames.length) {
			image = SpriteBank.hudImages[0];
			width = EffectIds.objectFrames[frame][2];
			height = EffectIds.objectFrames[frame][3];
		} else {
			image = SpriteBank.hudImages[frame + 1 - EffectIds.objectFrames.length];
			width = image.getWidth();
			height = image.getHeight();
		}
		if ((anchor & 0x20) != 0x0) {
			y = y - height;
		}
		if ((anchor & 0x8) != 0x0) {
			x = x - width;
		}
		if ((anchor & 0x1) != 0x0) {
			x = x - (width >> 1);
		}
		if ((anchor & 0x2) != 0x0) {
			y = y - (height >> 1);
		}
		if (frame < EffectIds.objectFrames.length) {
			final short[][] frames = EffectIds.objectFrames;
			int srcX;
			if (clipX < 0) {
				srcX = frames[frame][0];
			} else {
				srcX = frames[frame][0] + clipX;
			}
			int srcY;
			if (clipY < 0) {
				srcY = frames[frame][1];
			} else {
				srcY = frames[frame][1] + clipY;
			}
			// For a frame at srcX 100 with width 20, clipX 15 and clipW 10 give srcX 115, and 115
			// + 10 exceeds 120, so clipW is cut to 5.
			if (srcX + clipW > frames[frame][0] + frames[frame][2]) {
				clipW = frames[frame][0] + frames[frame][2] - srcX;
			}
			if (srcY + clipH > frames[frame][1] + frames[frame][3]) {
				clipH = frames[frame][1] + frames[frame][3] - srcY;
			}
			drawImagePart(image, x, y, srcX, srcY, clipW, clipH, direction);
		} else {
			// For a whole HUD image, the clip coordinates are used directly as source coordinates,
			// without trimming.
			drawImagePart(image, x, y, clipX, clipY, clipW, clipH, direction);
		}
	}

	public static void drawSpriteFull(final int sheet, final int frame, final int x, final int y, final int srcX, final int srcY, final int w, final int h, int direction,final int anchor) {
		drawSpriteFullEx(sheet, frame, x, y, srcX, srcY, w, h, direction, anchor, false);
	}

	/**
	 * The caller supplies the source rectangle; the frame table is consulted only for the
	 * fifth-column sheet redirect.
	 */
	public static void drawSpriteFullEx(int sheet, int frame, int x, int y, int srcX, int srcY, int w, int h, final int direction, final int anchor, final boolean paletted) {
		short[][] table = getSpriteTable(sheet);
		if (table[frame].length > 4) {
			sheet = table[frame][4];
		}
		drawRegion(paletted ? SpriteBank.palSprites[sheet] : SpriteBank.sprites[sheet], srcX, srcY, w, h, mapTransform(direction), x, y, anchor);
	}

	/**
	 * Draws the digits right to left: the least significant digit goes at x, and each following
	 * digit moves digitW to the left. Drawing 305 puts 5 at x, 0 at x - digitW and 3 at x - 2 *
	 * digitW. The strip column is (digit + startDigit) * digitW on row lineIndex.
	 */
	public static void drawNumber(Image2 img, int number, int x, int y, int alignMode, int lineIndex, int digitW, int digitH, int startDigit) {
		// The do-while loop makes 0 draw a single digit; number is expected to be non-negative,
		// since a negative remainder would produce a negative source column.
		do {
			drawRegion(img, (number % 10 + startDigit) * digitW, lineIndex * digitH, digitW, digitH, 0, x, y, alignMode);
			number /= 10;
			x = x - digitW;
		} while (number > 0);

	}

	/**
	 * Draws a three-colour bevelled frame at fixed rows 35 to 204, 204 pixels wide, with white
	 * outer lines, a light outline, and darker inner lines.
	 */
	public static void drawRect(int x, int y, int w, int h) {
		setRgb(255, 255, 255);
		drawLine(x + 5 - 4, 35, x + 204 - 5 + 2, 35);
		drawLine(x + 5 - 4, 202, x + 204 - 5 + 3, 202);
		drawLine(x + 1, 36, x + 1, 203);
		drawLine(x + 204 - 4, 36, x + 204 - 4, 203);
		setRgb(204, 172, 252);
		drawRectOutline(x + 2, 36, 199, 167);
		setRgb(110, 78, 190);
		drawLine(x + 5 - 4 + 1, 37, x + 204 - 5 + 1 + 1, 37);
		drawLine(x + 5 - 4, 204, x + 204 - 5 + 3, 204);
		drawLine(x + 3, 37, x + 3, 201);
		drawLine(x + 204 - 2, 36, x + 204 - 2, 203);
	}

	/**
	 * Draws a three-pixel separator on rows 127 to 129 in the same three colours as drawRect.
	 */
	public static void drawFrameLine(int x, int y, int w, int h) {
		setRgb(255, 255, 255);
		drawLine(x + 1, 127, w, 127);
		setRgb(204, 172, 252);
		drawLine(x + 1, 128, w, 128);
		setRgb(110, 78, 190);
		drawLine(x + 1, 129, w, 129);
	}

	/**
	 * Loads once per sheet 16 load; discard(16) clears the array so the next loadSprite(16) reads
	 * the images again.
	 */
	private static void loadHudImages() {
		if (SpriteBank.hudImages != null) {
			return;
		}
		SpriteBank.hudImages = new Image2[SpriteBank.hudNames.length];
		for (int i = 0; i < SpriteBank.hudImages.length; ++i) {
			// In world 5 the first five slots are not loaded, and blank names also leave their
			// slots null.
			if (StageLoader.world != 5 || i > 4) {
				if (!"".equals(SpriteBank.hudNames[i])) {
					SpriteBank.hudImages[i] = Image2.load("/gfx/"
							+ SpriteBank.hudNames[i] + ".png");
				}
			}
		}
	}

	private static void loadExtraSprites() {
		for (int i = 0; i < extraSpriteNames.length; i++) {
			// Extra sprite i goes into slot 31 + i, after the 31 named sheets; slots that are
			// already filled are kept.
			if (sprites[i + 31] == null && !"".equals(extraSpriteNames[i])) {
				sprites[i + 31] = Image2.load(
						"/gfx/"
								+ extraSpriteNames[i]
								+ ".png");
			}
		}
	}

	/**
	 * Loaded as a side effect of loadSprite(9) and cleared by discard(9).
	 */
	private static void loadEpImages() {
		if (epImages != null) {
			return;
		}
		epImages = new Image2[epNames.length];
		for (int i = 0; i < epImages.length; ++i) {
			epImages[i] = Image2.load("/gfx/" + epNames[i]
					+ ".png");
		}
	}

	/**
	 * First drops every sheet whose attributes lack any bit of mask, going from high index to low,
	 * then loads every sheet that has all of them. A mask of 0 matches every sheet, so nothing is
	 * dropped.
	 */
	public static void reloadSprites(int mask) {
		try {
			for (int i = gfxAttributes.length - 1; i >= 0; --i) {
				if ((gfxAttributes[i] & mask) != mask) {
					discard(i);
				}
			}
			// Sheets 0 to 6, 11, 12 and 25 are never loaded here, and in world 2 stage 3 neither
			// are 13 and 15; those sheets are loaded elsewhere or by explicit loadSprite calls.
			for (int i = 0; i < gfxAttributes.length; ++i) {
				if (i != 11 && i != 12) {
					if (i != 3 && i != 4 && i != 5) {
						if (i != 6 && i != 1 && i != 25) {
							if (i != 2 && i != 0) {
								// Any exception stops the pass silently, so sheets after the
								// failing one may stay unloaded.
								if (StageLoader.world != 2 || StageLoader.stage != 3
										|| (i != 13 && i != 15)) {
									if ((gfxAttributes[i] & mask) == mask) {
										loadSprite(i);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Loads the sheet if it is missing, then its side images, then its palette variant; each step
	 * checks its own slot, so repeated calls do not reload anything.
	 */
	public static void loadSprite(final int sheet) {
		if (SpriteBank.sprites[sheet] == null && sheet != 16) {
			// In world 4, sheet 27 is read from a .pal resource instead of its PNG.
			if (sheet == 27 && StageLoader.world == 4) {
				SpriteBank.sprites[sheet] = Image2.loadPalette("/gfx/027_enm_06.pal");
			} else {
				SpriteBank.sprites[sheet] = Image2.load("/gfx/" + SpriteBank.gfxFileNames[sheet] + ".png");
			}
			// Sheet 14's alternate image comes from its own PNG, so the generated palette step
			// below skips it because its slot is already filled.
			if (sheet == 14) {
				SpriteBank.palSprites[sheet] = Image2.load("/gfx/014_23.png");
			}
		}
		if (sheet == 9) {
			loadEpImages();
		}
		if (sheet == 16) {
			loadHudImages();
		}
		if (sheet == 8) {
			loadExtraSprites();
		}
		// Sheet 13 takes its variant from slug.pal; any other sheet gets a generated variant only
		// when its even palettedFlags entry is not negative.
		if (SpriteBank.palSprites[sheet] == null) {
			if (sheet == 13) {
				SpriteBank.palSprites[sheet] = Image2.loadPalette("/gfx/slug.pal");
			} else if (palettedFlags[sheet << 1] >= 0) {
				SpriteBank.palSprites[sheet] = loadPalImage("/gfx/" + SpriteBank.gfxFileNames[sheet] + ".png", palColors[sheet]);
			}
		}
	}

	/**
	 * Decodes encoded image bytes with the MIDP Image decoder and wraps the result.
	 */
	private static Image2 createImageFromBytes(final byte[] imageData) {
		return Image2.fromImage(Image.createImage(imageData, 0, imageData.length));
	}

	/**
	 * Reads "/<name>.pal" whole and returns null if opening or reading fails; collecting garbage
	 * before and after keeps memory free for the image decode that follows.
	 */
	private static byte[] readPalBytes(final String paletteName) {
		InputStream inputStream = null;
		byte[] data = null;
		System.gc();
		try {
			inputStream = Storage.open("/" + paletteName + ".pal");
			data = new byte[inputStream.available()];
			inputStream.read(data);
		} catch (Exception ex) {
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				System.gc();
			} catch (Exception ex2) {
			}
		}
		return data;
	}

	/**
	 * Turns a direction code into the transform passed to drawRegion; codes 1 to 3 map the same
	 * way as in mapFlipCode, 4 and 5 differ, and any other code gives 0.
	 */
	private static int mapTransform(final int direction) {
		int transform = 0;
		switch (direction) {
			case 1: {
				transform = 2;
				break;
			}
			case 2: {
				transform = 1;
				break;
			}
			case 3: {
				transform = 3;
				break;
			}
			case 4: {
				transform = 6;
				break;
			}
			case 5: {
				transform = 5;
				break;
			}
		}
		return transform;
	}

	/**
	 * Shares codes 1 to 3 with mapTransform but maps 4 to 4 and 5 to 7.
	 */
	public static int mapFlipCode(final int direction) {
		int transform = 0;
		switch (direction) {
			case 1: {
				transform = 2;
				break;
			}
			case 2: {
				transform = 1;
				break;
			}
			case 3: {
				transform = 3;
				break;
			}
			case 4: {
				transform = 4;
				break;
			}
			case 5: {
				transform = 7;
				break;
			}
		}
		return transform;
	}

	/**
	 * Returns the first offset where the four tag bytes match. Running past the end throws, and
	 * the catch turns that into -1; a tag shorter than four characters also yields -1.
	 */
	private static int indexOfTag(final byte[] array, final String str) {
		int pos = 0;
		while (true) {
			try {
				if (array[pos] == str.charAt(0) && array[pos + 1] == str.charAt(1) && array[pos + 2] == str.charAt(2)
						&& array[pos + 3] == str.charAt(3)) {
					return pos;
				}
				++pos;
			} catch (Exception ex) {
				return -1;
			}
		}
	}

	/**
	 * Reads the big-endian PNG chunk length, which sits in the four bytes just before the chunk
	 * type.
	 */
	private static int readChunkLength(final byte[] array, final int index) {
		return (array[index - 4] & 0xFF) << 24
				| (array[index - 3] & 0xFF) << 16
				| (array[index - 2] & 0xFF) << 8
				| (array[index - 1] & 0xFF);
	}

	// adds the color offsets to every palette entry and rewrites the chunk CRC
	private static byte[] applyPaletteTint(final byte[] array, final int tint) {
		int value = 0;
		int crc = 0;
		// A PNG chunk is laid out as length, type, data and CRC, so the palette data begins 4
		// bytes after the "PLTE" tag.
		int index = indexOfTag(array, "PLTE");
		int length = readChunkLength(array, index);
		int[] offsets = new int[] {
			tint >> 16 & 0xFF, tint >> 8 & 0xFF, tint & 0xFF
		};
		// Each RGB entry gets its offset added and is clamped at 255: entry (250, 10, 0) with
		// offsets (16, 8, 0) becomes (255, 18, 0).
		for (int i = 0; i < length; i += 3) {
			for (int j = 0; j < 3; ++j) {
				value = (array[index + 4 + i + j] & 0xFF);
				array[index + 4 + i + j] = (byte) clampByte(value + offsets[j]);
			}
		}
		// The CRC covers the type and data (length + 4 bytes from the tag) and is written right
		// after the data, so the decoder accepts the changed chunk.
		crc = computeCrc(array, index, length + 4);
		writeInt32(array, crc, index + 4 + length);
		return array;
	}

	// swaps the two palette channels marked by the nonzero color components
	private static byte[] swapPaletteChannels(final byte[] array, final int channels) {
		int count = 0;
		int first = 0;
		int second = 0;
		int index = indexOfTag(array, "PLTE");
		int length = readChunkLength(array, index);
		int[] components = new int[] {
			channels >> 16 & 0xFF, channels >> 8 & 0xFF, channels & 0xFF
		};
		int[] picked = new int[2];
		// Records the non-zero components from blue (2) toward red (0). For components (0, 255,
		// 16), picked is [2, 1], so blue and green are swapped. Exactly two non-zero components
		// are expected: three overflow picked, and one leaves picked[1] at 0.
		for (int i = 2; i >= 0; --i) {
			if (components[i] != 0) {
				picked[count++] = i;
			}
		}
		for (int j = 0; j < length; j += 3) {
			first = (array[index + 4 + j + picked[0]] & 0xFF);
			second = (array[index + 4 + j + picked[1]] & 0xFF);
			array[index + 4 + j + picked[0]] = (byte) second;
			array[index + 4 + j + picked[1]] = (byte) first;
		}
		int crc = computeCrc(array, index, length + 4);
		writeInt32(array, crc, index + 4 + length);
		return array;
	}

	/**
	 * Reads the PNG, changes its palette according to the mode in the top four bits of palColor,
	 * and decodes the result; any failure, including a missing PLTE chunk, returns null.
	 */
	private static Image2 loadPalImage(final String path, final int palColor) {
		Image2 image = null;
		try {
			InputStream inputStream = Storage.open(path);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int read;
			while ((read = inputStream.read()) != -1) {
				byteArrayOutputStream.write(read);
			}
			inputStream.close();
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.close();
			final byte[] byteArrayCopy = new byte[byteArray.length];
			System.arraycopy(byteArray, 0, byteArrayCopy, 0, byteArray.length);
			int mode;
			// Mode 0 adds the low 24 bits as an RGB tint, and mode 1 swaps the two channels those
			// bits select.
			if ((mode = palColor >> 28 & 0xF) == 0) {
				image = createImageFromBytes(applyPaletteTint(byteArrayCopy, palColor & 0xFFFFFF));
			} else if (mode == 1) {
				image = createImageFromBytes(swapPaletteChannels(byteArrayCopy, palColor & 0xFFFFFF));
			} else {
				// replace the palette with one read from a numbered .pal file
				byte[] palette;
				// Modes 2 and up read "/<mode - 2>.pal": mode 2 reads "/0.pal" and mode 3 reads
				// "/1.pal".
				palette = readPalBytes(String.valueOf(mode - 2));
				final int index = indexOfTag(byteArrayCopy, "PLTE");
				final int length = readChunkLength(byteArrayCopy, index);
				// Copies at most length + 4 bytes, which can reach into the old CRC field; that
				// field is rewritten just below.
				System.arraycopy(palette, 0, byteArrayCopy, index + 4,(palette.length < length + 4) ? palette.length : (length + 4));
				final int crc = computeCrc(byteArrayCopy, index, length + 4);
				writeInt32(byteArrayCopy, crc, index + 4 + length);
				image = createImageFromBytes(byteArrayCopy);
			}
		} catch (Exception ex) {
		}
		return image;
	}

	/**
	 * Computes the standard reflected CRC-32: it starts from all ones, does one table lookup per
	 * byte, and complements the result. Sign extension of the byte does not matter, because the
	 * index is masked to 8 bits.
	 */
	private static int computeCrc(final byte[] array, final int offset, final int length) {
		int crc = -1;
		int end = length + offset;
		for (int j = offset; j < end; ++j) {
			crc = (SpriteBank.crcTable[(crc ^ array[j]) & 0xFF] ^ crc >>> 8);
		}
		return ~crc;
	}

	/**
	 * Writes the value big-endian, which is the byte order PNG uses for lengths and CRCs.
	 */
	private static byte[] writeInt32(final byte[] array, final int value, final int offset) {
		array[offset] = (byte) (value >>> 24);
		array[offset + 1] = (byte) (value >>> 16);
		array[offset + 2] = (byte) (value >>> 8);
		array[offset + 3] = (byte) value;
		return array;
	}

	/**
	 * Returns 0 for a frame past the end of the table; a negative frame or a sheet with no table
	 * throws instead.
	 */
	public static int getSpriteWidth(final int sheet, final int frame) {
		short[][] spriteTable;
		if (frame >= (spriteTable = getSpriteTable(sheet)).length) {
			return 0;
		}
		return spriteTable[frame][2];
	}

	/**
	 * Expects a big-endian int count followed by that many ints under /atb/, and returns null on
	 * any read failure.
	 */
	private static int[] readAtbTable(final String str) {
		DataInputStream dataInputStream = null;
		int[] result = null;
		try {
			dataInputStream = new DataInputStream(Storage.open("/atb/" + str));
			int count;
			final int[] array = new int[count = dataInputStream.readInt()];
			int j = 0;
			while (j < count) {
				array[j] = dataInputStream.readInt();
				++j;
			}
			result = array;
		} catch (Exception ex) {
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			} catch (Exception ex2) {
			}
		}
		return result;
	}

	/**
	 * Loads only the plain sheet image; the palette variant and side images that loadSprite adds
	 * are not loaded here.
	 */
	public static void loadSpriteImage(final int index) {
		if(index >= 0 && index < sprites.length && sprites[index] == null) {
			sprites[index] = Image2.load("/gfx/" + 
					gfxFileNames[index] + ".png");
		}
	}

	public static void releaseStage() {
		for (int i = 0; i < unloadIndices.length; i++) {
			discard(unloadIndices[i]);
		}
	}

	/**
	 * Loads both player sheets; reloadSprites never loads them, so they come from here.
	 */
	public static void prepareMenu() {
		if (sprites[11] == null) {
			sprites[11] = Image2.load("/gfx/" + gfxFileNames[11] +
					".png");
		}
		if (sprites[12] == null) {
			sprites[12] = Image2.load("/gfx/" + gfxFileNames[12] +
					".png");
		}
	}

	/**
	 * A which of 0 keeps sheet 11 and drops 12, 1 keeps 12 and drops 11, and -1 drops both.
	 */
	public static void unloadOtherCharacter(int which) {
		if (which == 0 || which == -1) {
			sprites[12] = null;
		}
		if (which == 1 || which == -1) {
			sprites[11] = null;
		}
	}

	/**
	 * Centres the stored screen snapshot; a null snapshot draws nothing.
	 */
	public static void drawBackdrop() {
		drawImage(GameScreen.snapshot, GameScreen.HALF_WIDTH, GameScreen.HALF_HEIGHT, 3);
	}

	/**
	 * Clears a sheet together with everything loadSprite attaches to it, so the next loadSprite
	 * call rebuilds all of it.
	 */
	public static final void discard(int sheet) {
		if (sheet < 0 || sheet >= SpriteBank.sprites.length) {
			return;
		}
		if (SpriteBank.sprites[sheet] != null) {
			SpriteBank.sprites[sheet] = null;
		}
		// Sheet 9 owns the ep images, and sheet 16 owns the HUD images.
		if (sheet == 9 && epImages != null) {
			for (int i = 0; i < epImages.length; i++)
				epImages[i] = null;
			epImages = null;
		}
		if (sheet == 16 && SpriteBank.hudImages != null) {
			for (int i = 0; i < hudImages.length; i++)
				hudImages[i] = null;
			SpriteBank.hudImages = null;
		}
		// Sheet 8 owns every extra sprite slot from 31 onward.
		if (sheet == 8) {
			for (int i = 0; i < extraSpriteNames.length; i++) {
				SpriteBank.sprites[i + 31] = null;
			}
		}
		if (SpriteBank.palSprites[sheet] != null) {
			SpriteBank.palSprites[sheet] = null;
		}
		// Sheet 30 also releases the last slot of sprites.
		if (sheet == 30) {
			SpriteBank.sprites[SpriteBank.sprites.length - 1] = null;
		}
	}
}
