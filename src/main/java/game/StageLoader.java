/*
 * Holds the current world and stage and loads each stage in ordered steps through handleAction.
 * The steps read packed tile and section data from a per-stage map file, along with tile hit masks
 * and layer images. During play, update scrolls a camera over the map and runs the timed
 * per-section spawn and hit sequences. It also plays the phase banner animation. Rendering uses a
 * 240-pixel ring buffer: scrollBy moves its wrap origin 16 pixels at a time, and two 16-pixel edge
 * strips fill the gap left by sub-tile offsets. Step 3 reads levelFlags set by step 2, and step 4
 * draws with the images from steps 1 and 3, so they must run after those.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.Image2;
import unnamed.Storage;
import unnamed.SoundManager;

/*
 * Stage State And Map Streaming
 */
public final class StageLoader {

	/** Current level (1-based). */
	public static int world;

	/** Current sublevel (1-based). */
	public static int stage;

	/** Previous stage (set when advancing to the next stage). */
	public static int prevStage;

	/** Mission number shown in the HUD. */
	public static int missionNumber = 0;

	/** Level shift table (index by world). */
	private static int[] levelShifts = { 0, 1 << 3, 1 << 7, 1 << 11, 1 << 15, 1 << 17 };

	/** Last stage index per level. */
	public static final int[] lastStage = { 0, 3, 3, 3, 0, 0 };

	/** Boundary values. */
	public static final int[] limits = { -64, -32, 304, 304 };

	// ######################################################################################################################################################
	// ######################################################################################################################################################
	// ###################################################################### TEXTURE IDS ###################################################################
	// ######################################################################################################################################################
	// ######################################################################################################################################################

	private static final int[][] textureIds = { { 0, 5, 1, 5, 1, 5 }, { 2, 6, 2, 6, 2, 6 }, { -1, 7, 3, 8, 3, 8 }, { 4, -1 }, { 4, 9 } };

	// ######################################################################################################################################################
	// ######################################################################################################################################################
	// ###################################################################### TEXTURE MAPS ##################################################################
	// ######################################################################################################################################################
	// ######################################################################################################################################################

	private static final String[] texturePngPaths = { //
			"/gfx/view_00.png", "/gfx/view_01.png", "/gfx/view_02.png", "/gfx/view_03.png", "/gfx/view_04.png", // Backgrounds
			"/gfx/chip_00.png", "/gfx/chip_01.png", "/gfx/chip_02.png", "/gfx/chip_03.png", "/gfx/chip_04.png" // Tiles
	};

	/**
	 * Camera offset in fixed point, where 1 << 10 is one pixel and 16384 is one 16-pixel tile. It
	 * goes negative as the view moves right or down, so the first visible tile column is -offsetX
	 * / 16384.
	 */
	public static int offsetX;
	public static int offsetY;
	/**
	 * Header byte scaled to 16-pixel rows and then to fixed point, e.g. byte 3 gives 3 << 4 << 10
	 * = 49152.
	 */
	public static int startY;
	public static int activeSpawn = -1;
	/**
	 * Set to 1 when the last section ends and forced input 8 begins; cleared to 0 once the player
	 * passes scrollLimit in section 0.
	 */
	public static int transitionState;
	/**
	 * Counts down from 32 after a section's hit sequence ends. While it is positive, update
	 * returns early and drawIndicators blinks.
	 */
	public static int pauseTimer;
	/**
	 * 0 means bounded scrolling limited by sectionBounds. Any other value means looping scrolling
	 * through scrollAccumX modulo mapWidth, driven each frame by pendingScroll.
	 */
	public static int scrollMode;
	/**
	 * Index of the next spawn step in the current section; it advances once sectionTimer reaches
	 * that step's frame delay.
	 */
	public static int spawnStep;
	public static int currentSection;
	public static int sectionTimer;
	public static int mapWidth;
	/**
	 * Bit 1 auto-scrolls right, bit 4 scrolls left (set at some section boundaries), and bit 8
	 * marks a vertical level. The value 8 alone is tested for vertical section conversion.
	 */
	public static int levelFlags;
	/**
	 * Per-cell collision attribute: 0 means none, 1 a solid box, and 2 or more a slope whose mask
	 * comes from hitMasks. Values from 128 upward are negative as bytes, and collideTile ignores
	 * them.
	 */
	public static byte[] tileAttr;
	public static boolean isBossWorld;

	/**
	 * Indexed by [world - 1][stage - 1] to pick the number in the hit_N.hit file name. World 4 is
	 * never looked up, because it has no hit file.
	 */
	private static final int[][] hitIndices = { { 1, 1, 1 }, { 2, 2, 2 }, { 3, 4, 4 }, { 0 }, { 5 } };

	/**
	 * Slot 0 is the background image tiled behind the map, and slot 1 is the tile sheet cropped
	 * through tileSrcX and tileSrcY; either may be null.
	 */
	private static Image2[] layerImages;
	/**
	 * Ring buffer 240 pixels wide and 240 tall, or 256 tall for world 2 stage 3. Its wrap origin
	 * is sideScrollX and sideScrollY.
	 */
	private static Image2 sceneBuffer;
	/**
	 * Two-bit value per cell, added to attr << 2 to select a slope mask in hitMasks.
	 */
	private static byte[] tileAttrIndex;
	/**
	 * Frame delay per section and step. A section with no steps gets a single 0, so
	 * frameDelays[section][0] is always readable.
	 */
	private static int[][] frameDelays;
	private static int sectionCount;
	/**
	 * Two tile layers per cell; tile id 0 is empty and never drawn.
	 */
	private static int[][] tileIds = new int[2][];
	private static byte[][] tileFlips = new byte[2][];
	private static int mapHeight;
	/**
	 * In horizontal levels, the map column currently at the scrolling edge. In vertical levels it
	 * is a cell index, built as row times mapWidth.
	 */
	private static int scrollRow;
	/**
	 * Accumulated fixed-point scroll for looping mode; offsetX stays unchanged there.
	 */
	private static int scrollAccumX;
	private static int scrollAccumY;
	/**
	 * Pixel remainder within a tile, used by drawScene to shift the ring buffer and place the edge
	 * strips.
	 */
	private static int subTileX;
	private static int subTileY;
	/**
	 * Two 16-pixel strips: 16x240 for horizontal levels and 240x16 for vertical ones. One holds
	 * the slice being scrolled out and the other the slice being scrolled in.
	 */
	private static Image2[] edgeImages = new Image2[2];
	/**
	 * Number of 16-pixel columns after which the right-edge background slice repeats: 15 by
	 * default, 3 for worlds 4 and 5.
	 */
	private static int cycleLength;
	private static int layerYOffset;
	private static int idleTimer;
	private static int backColor;
	private static int pendingScroll;
	private static long[] hitMasks;
	/**
	 * Screen-x threshold for the player in fixed point; 90112 / 1024 = 88 pixels. Horizontal
	 * scrolling keeps the player's screen x at this value.
	 */
	private static int scrollLimit;
	private static boolean edgeReached;
	/**
	 * Start and end of each section, in map columns for horizontal levels or cell indices for
	 * vertical ones. A start greater than the end marks a section that scrolls left.
	 */
	private static int[][] sectionBounds;
	private static int[] stepDurations;
	private static int[] stepCounts;
	/**
	 * -1 when no hit sequence runs. Otherwise it counts the frames since the camera reached a
	 * section boundary.
	 */
	private static int hitStep;
	/**
	 * Y positions of the blinking indicators; only entries above 0 are drawn.
	 */
	private static int[] hitTimers = new int[2];
	/**
	 * Wrap origin inside sceneBuffer, always a multiple of 16 from 0 to 224, reset to 0 by
	 * drawLayers.
	 */
	private static int sideScrollX;
	private static int sideScrollY;
	private static int[] tileSrcX;
	private static int[] tileSrcY;
	private static int[] tileFlags;
	/**
	 * 0 means no banner, 1 means items are flying in, and 2 means items are flying out.
	 */
	private static int phaseState;
	private static int phaseType;
	private static int phaseTimer;
	/**
	 * Indexed by world - 1, so world must be 1 to 5 when loadWorld runs.
	 */
	private static final int[] backColors = { 0x1B88AF, 0, 0, 0, 0 };
	/**
	 * Rows of glyph indices into sprite image 25, where -1 is an empty slot. menuBase holds the
	 * drawn position, menuPos the start point, and menuTarget the destination.
	 */
	private static int[][] menuItems;
	private static int[][][] menuBase;
	private static int[][][] menuPos;
	private static int[][][] menuTarget;
	/**
	 * Per-item progress. Negative values are a start delay, 0 to 1024 is the flight, and 1024 to
	 * 1088 is the flip at the end.
	 */
	private static int[][] menuAlpha;
	private static int itemSpacing = SpriteBank.scale(24);
	private static int rowSpacing = SpriteBank.scale(28);
	private static int headerSpacing = SpriteBank.scale(16);
	/**
	 * Used only for world 2 stage 3. Each of the 15 entries gives the tile-sheet source x and y
	 * for one 16-pixel cell of the extra row at y 240, plus an optional transform.
	 */
	private static short[][] layerInfo = { {
			// source x, source y, optional transform
			160, 0 }, { 176, 0 }, { 192, 0 }, { 208, 0 }, { 224, 0 },//
			{ 80, 208 }, { 96, 208 }, { 112, 208 }, { 128, 208 }, { 144, 208 }, { 0, 0 }, { 208, 128, 2 }, { 192, 128, 2 }, { 176, 128, 2 }, { 160, 128, 2 } };

	/**
	 * Set world, stage, and clear the previous stage.
	 */
	public static void setStage(final int nextWorld, final int nextStage) {
		// Clearing prevStage marks a fresh entry rather than an advance from an earlier stage.
		prevStage = 0;
		world = nextWorld;
		stage = nextStage;
	}

	/**
	 * Advance to next stage within current world.
	 */
	public static void nextStage() {
		prevStage = stage;
		stage++;
	}

	private StageLoader() {
	}

	/**
	 * The old array is dropped and collected before allocating, so two mask tables are never held
	 * at once.
	 */
	private static void readHitMasks(final DataInputStream in) throws IOException {
		if (hitMasks != null) {
			hitMasks = null;
			System.gc();
		}

		// The count is an unsigned byte (0 to 255), followed by that many 64-bit big-endian masks.
		hitMasks = new long[in.readByte() & 0xFF];

		for (int i = 0; i < hitMasks.length; i++)
			hitMasks[i] = in.readLong();
	}

	private static void readTiles(final DataInputStream in) throws IOException {
		// The table size is an unsigned byte, followed by three unsigned bytes per tile: source x,
		// source y and flags. Bit 1 of the flags makes a tile solid from the side.
		tileSrcX = new int[in.readByte() & 0xFF];
		tileSrcY = new int[tileSrcX.length];
		tileFlags = new int[tileSrcX.length];

		// Read tile info
		for (int i = 0; i < tileSrcX.length; i++) {
			tileSrcX[i] = in.readByte() & 0xFF;
			tileSrcY[i] = in.readByte() & 0xFF;
			tileFlags[i] = in.readByte() & 0xFF;
		}
	}

	private static void readMapData(final DataInputStream in) throws IOException {
		// Header layout: start row byte, one skipped byte, flags byte, then width and height as
		// ints.
		startY = (in.readByte() & 0xFF) << 4 << 10;
		in.readByte();
		levelFlags = in.readByte() & 0xFF;

		mapWidth = in.readInt();
		mapHeight = in.readInt();
		int cells = mapWidth * mapHeight;

		tileIds[0] = new int[cells];
		tileIds[1] = new int[cells];
		tileFlips[0] = new byte[cells];
		tileFlips[1] = new byte[cells];
		tileAttr = new byte[cells];
		tileAttrIndex = new byte[cells];

		// World 4 files carry no cell data, so its arrays stay all zero: empty tiles and no
		// collision.
		if (world != 4)
			for (int i = 0; i < cells; i++) {
				// Each cell is one packed int. Bits 0-7 hold the layer 0 tile, 8-15 the layer 1
				// tile, 16-17 and 18-19 the two flips, 20-21 the attribute index and 24-31 the
				// attribute. For example, 0x01100302 gives tiles 2 and 3, no flips, index 1 and
				// attribute 1.
				int value = in.readInt();
				tileIds[0][i] = value & 0xFF;
				tileIds[1][i] = (value >> 8) & 0xFF;
				tileFlips[0][i] = (byte) ((value >> 16) & 0x3);
				tileFlips[1][i] = (byte) ((value >> 18) & 0x3);
				tileAttrIndex[i] = (byte) ((value >> 20) & 0x3);
				tileAttr[i] = (byte) (value >>> 24);
			}

		// Both are signed bytes; a section count of 0 or less skips the section table entirely.
		scrollMode = in.readByte();
		sectionCount = in.readByte();

		if (sectionCount > 0) {
			sectionBounds = new int[sectionCount][2];
			stepDurations = new int[sectionCount];
			stepCounts = new int[sectionCount];
			frameDelays = new int[sectionCount][];
			Ship.initRooms(sectionCount);

			for (int i = 0; i < sectionCount; i++) {
				// Each section record holds two unsigned bound bytes, a signed short duration and
				// an unsigned step count. Each step is then a signed delay byte followed by the
				// room data that Ship.loadRoom reads.
				sectionBounds[i][0] = in.readByte() & 0xFF;
				sectionBounds[i][1] = in.readByte() & 0xFF;
				stepDurations[i] = in.readShort();
				stepCounts[i] = in.readByte() & 0xFF;

				if (levelFlags == 8) {
					// Vertical level: convert section rows to cell indices
					sectionBounds[i][0] *= mapWidth;
					sectionBounds[i][1] *= mapWidth;
				} else {
					// Horizontal level: last section start is one tile earlier
					if (i == sectionBounds.length - 1)
						sectionBounds[i][0]--;
				}

				if (stepCounts[i] > 0) {
					Ship.initRoom(i, stepCounts[i]);
					frameDelays[i] = new int[stepCounts[i]];

					for (int j = 0; j < stepCounts[i]; j++) {
						frameDelays[i][j] = in.readByte();
						Ship.loadRoom(i, j, in);
					}
				} else {
					// A one-entry zero delay keeps frameDelays[section][spawnStep] valid when
					// spawnStep is 0.
					frameDelays[i] = new int[1];
					frameDelays[i][0] = 0;
				}
			}
		}
	}

	/** Release the layer images and the scene buffer to free memory. */
	public static void releaseImages() {
		// Nulls every reference and then requests a collection, so the next load starts with free
		// memory.
		if (layerImages != null) {
			for (int i = layerImages.length - 1; i >= 0; i--)
				if (layerImages[i] != null)
					layerImages[i] = null;
			layerImages = null;
		}

		sceneBuffer = null;

		if (edgeImages != null)
			for (int i = 0; i < edgeImages.length; i++)
				edgeImages[i] = null;

		System.gc();
	}

	/** Load world-specific palettes and world flags. */
	public static void loadWorld(final int nextWorld) {
		// World 4 starts with no pending scroll and no sub-tile shift.
		world = nextWorld;
		if (nextWorld == 4) {
			pendingScroll = 0;
			subTileX = 0;
		}

		backColor = backColors[world - 1];
		cycleLength = 15;
		GameScreen.resetPlayer();
	}

	/** Execute an ordered stage-load step. */
	public static boolean handleAction(final int sub, final int idx) {
		// Steps are chosen by idx. Only step 5 returns true, which signals the end of the
		// sequence.
		switch (idx) {
		case 3: // Create the scene buffer and edge strips
			if (sceneBuffer != null) {
				sceneBuffer = null;
				System.gc();
			}

			// World 2 stage 3 gets 16 extra rows for the strip that drawLayers builds from
			// layerInfo.
			sceneBuffer = GameScreen.createImage(240, 240 + ((world != 2 || stage != 3) ? 0 : 16));
			edgeImages[0] = null;
			edgeImages[1] = null;

			// levelFlags comes from step 2. Bits 1 or 4 need tall side strips, while exactly 8
			// needs wide top strips.
			if ((levelFlags & 5) != 0) {
				// Horizontal level: create edge strips used by side-scrolling
				edgeImages[0] = GameScreen.createImage(16, 240);
				edgeImages[1] = GameScreen.createImage(16, 240);
			} else if (levelFlags == 8) {
				// Vertical level: create edge strips used by vertical scrolling
				edgeImages[0] = GameScreen.createImage(240, 16);
				edgeImages[1] = GameScreen.createImage(240, 16);
			}
			break;
		case 0: // Set current stage and (re)load sprite sheet
			stage = sub;
			// The sprite set is chosen by a shifted world bit, e.g. world 2 stage 3 gives (1 << 7)
			// << 2 = 512.
			SpriteBank.reloadSprites(levelShifts[world] << (sub - 1));
			break;

		case 5: // Fill spawn tables and reset stage state
			GameScreen.placePlayer();
			GameScreen.initBackground(world);
			// Coordinates go from fixed point to pixels by >> 10.
			Ship.spawnFromList(GameScreen.enemies, offsetX >> 10, offsetY >> 10);
			refreshAt(offsetX, offsetY);

			// Only the first stage of a world opens with the banner: type 2 in world 5 and type 1
			// elsewhere.
			if (stage == 1)
				startPhase(world != 5 ? 1 : 2);

			return true;

		case 2: // Load stage data and default state
			DataInputStream in = null;
			try {
				// Read map data
				in = new DataInputStream(Storage.open(new StringBuffer().append("/map/").append(world).append("/").append(stage).append(".dat").toString()));

				if (world != 4)
					readTiles(in);
				else
					in.readByte();

				// Sections are read in file order: tiles, map and sections, then items, objects,
				// prisoners and the spawn list. Reordering these calls would misread every later
				// section.
				readMapData(in);
				spawnStep = 0;
				pauseTimer = 0;
				// Only the first indicator is shown, 32 pixels down.
				hitTimers[0] = 32;
				hitTimers[1] = 0;
				hitStep = -1;

				if (world >= 4)
					cycleLength = 3;

				// Zeroing offsetY first lets one value reset every scroll accumulator; scrollRow
				// then starts at column 0.
				offsetY = 0;
				offsetX = offsetY;
				scrollAccumX = offsetY;
				scrollAccumY = offsetY;
				subTileX = offsetY;
				subTileY = offsetY;
				bgAccum = offsetY;
				bgAccumAlt = offsetY;
				scrollRow = -offsetX / 16384;

				if (levelFlags == 8) {
					// Vertical levels start at the bottom screen. For a 45-row map, offsetY =
					// -16384 * 30 and scrollRow = 30 * mapWidth.
					offsetY = -16384 * (mapHeight - 15);
					scrollRow = -offsetY / 16384 * mapWidth;
					bgAccum = 0;
				}

				// Taken together, these rules leave the 8-pixel background drop only for world 3
				// stage 1.
				layerYOffset = 8;

				if (world == 3 && stage != 1)
					layerYOffset = 0;
				if (world == 4 || world == 1 || world == 2 || world == 5)
					layerYOffset = 0;
				if (world == 1 && stage == lastStage[world]) {
					// The final stage of world 1 starts the camera one tile to the right, at
					// column 0.
					scrollAccumX = offsetX = -16384;
					scrollRow = 0;
				}
				activeSpawn = -1;
				// 90112 is 88 pixels in fixed point.
				scrollLimit = 90112;
				edgeReached = false;
				transitionState = 0;
				isBossWorld = world == 4;
				currentSection = 0;
				sectionTimer = 0;
				phaseState = 0;
				phaseType = 0;
				phaseTimer = 0;

				GameScreen.clearArea();
				GameScreen.loadItems(in);
				GameScreen.loadObjects(in);
				GameScreen.loadPrisoners(in);
				Ship.loadSpawnList(in);

				// Close data stream
				in.close();
				in = null;
			} catch (final Exception e) {
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (final Exception ex) {
				}
			}
			break;
		case 1: // Load layer images and hit data for the current stage
			try {
				// Each textureIds row holds a background and tile-sheet pair per stage, with -1
				// for none. For world 3 stage 2, indices 2 and 3 give 3 and 8, that is view_03 and
				// chip_03. Rows for worlds 4 and 5 hold one pair.
				final int i = world - 1;
				final int j = stage - 1;

				layerImages = new Image2[2];
				final int[] mapRow = textureIds[i];

				final int map0 = mapRow[(j << 1) + 0];
				if (map0 == -1)
					layerImages[0] = null;
				else
					layerImages[0] = Image2.load(texturePngPaths[map0]);

				final int map1 = mapRow[(j << 1) + 1];
				if (map1 == -1)
					layerImages[1] = null;
				else
					layerImages[1] = Image2.load(texturePngPaths[map1]);
			} catch (final Exception e) {
			}

			// The hit file path follows hitIndices, e.g. world 3 stage 2 reads "/map/3/hit_4.hit".
			if (world != 4) {
				in = null;
				try {
					in = new DataInputStream(Storage.open(new StringBuffer().append("/map/").append(world).append("/hit_").append(hitIndices[world - 1][stage - 1]).append(".hit").toString()));

					readHitMasks(in);
					in.close();
				} catch (final Exception e) {
				}
			}
			break;
		case 4: // Draw layer images into background
			drawLayers(0, false, 0);
			break;
		}
		return false;
	}

	public static void checkExit() {
		// The last stage of a world (or any stage of world 5) finishes the world
		if (world == 5 || stage == lastStage[world]) {
			Ship.resetBossTrigger(false);
			if (world != 5) {
				GameScreen.boss.initBoss(-1);
				GameScreen.playSound(4, -1);
			} else {
				GameScreen.playSound(5, -1);
			}
		} else {
			GameScreen.playSound(0 + (world - 1), -1);
		}
	}

	/** Whether a stage-hit sequence is active. */
	public static boolean isHitActive() {
		return hitStep >= 0;
	}

	/** Update scroll, hit steps, and pause timer. */
	public static void update() {
		// When the hold timer expires, the banner switches to leaving. Every item restarts from
		// its base, and its target is set off screen.
		if (phaseTimer > 0) {
			phaseTimer--;
			if (phaseTimer == 0) {
				phaseState = 2;
				for (int i = 0; i < menuItems.length; i++)
					for (int j = 0; j < menuItems[i].length; j++) {
						menuPos[i][j][0] = menuBase[i][j][0];
						menuPos[i][j][1] = menuBase[i][j][1];
						menuAlpha[i][j] = 0;

						// Items are spread 64 pixels apart around x 120. For 5 items that gives x
						// = -40, 24, 88, 152 and 216. Rows 0 and 1 leave above the top at -64 and
						// -32, and row 2 leaves below at 272.
						menuTarget[i][j][0] = 120 - ((menuItems[i].length << 6) >> 1) + (j << 6);
						menuTarget[i][j][1] = (i < 2) ? (-64 + (i << 5)) : (320 - 48);
					}
			}
		} else
			if (phaseState > 0) {
				// Items first wait out their negative delay, then move 96 units per frame, so they
				// arrive in about 11 frames. They then flip for 8 frames at 8 units each.
				for (int i = 0; i < menuAlpha.length; i++)
					for (int j = 0; j < menuAlpha[i].length; j++)
						if (menuAlpha[i][j] >= 32 << 5) {
							// Item has arrived: run the flip animation
							menuAlpha[i][j] += 1 << 3;

							if (menuAlpha[i][j] >= (32 << 5) + 64) {
								menuAlpha[i][j] = (32 << 5) + 64;

								// Only the last item of the last row ends the animation. Entering
								// starts a 32-frame hold, and leaving clears the banner; types 3
								// and 4 then end the area.
								if ((i == menuAlpha.length - 1) && (j == menuAlpha[i].length - 1)) {
									if (phaseState == 1)
										phaseTimer = 32;

									if (phaseState == 2) {
										phaseState = 0;
										clearMenu();
										if ((phaseType == 3) || (phaseType == 4))
											if (world != 5) {
												GameScreen.areaCleared = true;
												GameScreen.startTransition(2, 40);
											} else
												GameScreen.cutsceneStep = 7;
										break;
									}
								}
							}
						} else {
							// Animate this item
							menuAlpha[i][j] += 3 << 5;

							if (menuAlpha[i][j] > 32 << 5)
								menuAlpha[i][j] = 32 << 5;

							// The start delay is counted down before movement begins, so nothing
							// is moved while progress is negative.
							if (menuAlpha[i][j] >= 0)
								MathUtil.interpolate(menuBase[i][j], menuPos[i][j][0], menuPos[i][j][1], menuTarget[i][j][0], menuTarget[i][j][1], menuTarget[i][j][0], menuTarget[i][j][1],
										menuAlpha[i][j]);
						}
			}

		// Looping scroll moves by pendingScroll every frame, but only during play or in world 4.
		if ((scrollMode > 0) && ((world == 4) || GameScreen.inPlay))
			scrollBy(pendingScroll, 0);

		GameScreen.updateBackground(world, offsetX);
		if (world == 5)
			Ship.checkBossTrigger(currentSection, scrollRow);

		// While combo flag 8 is set
		if ((GameScreen.getForcedInput() & 8) != 0) {
			if (world != 5) {
				GameScreen.player.flags |= 8;

				if (currentSection == 0) {
					// Clear the flag once the camera target passes the scroll limit
					if (GameScreen.player.fixedX + offsetX >= scrollLimit) {
						GameScreen.clearForcedInput();
						if (isBossWorld)
							scrollLimit = 90112;
						transitionState = 0;
						if (GameScreen.player == GameScreen.slug)
							GameScreen.slug.activeArea = Hero.activeAreas[1];
					}
				} else {
					idleTimer++;
					// Show the dialog once the camera target is far enough or after 70 frames
					if ((GameScreen.player.fixedX + offsetX >= 272 << 10) || (idleTimer > 70)) {
						GameScreen.startTransition(2, 39);
						idleTimer = 0;
					}
				}
			}

			// Do not progress through scrolling
			if ((stage != lastStage[world]) && (world != 5))
				return;
		}

		if (pauseTimer > 0) {
			pauseTimer--;
			if ((transitionState == 0) && (pauseTimer == 0)) {
				edgeReached = false;

				// After the last section, end the stage
				if ((sectionCount == 0) || (currentSection == sectionBounds.length - 1)) {
					GameScreen.forceInput(8);
					GameScreen.haltPlayer();
					currentSection = 1;
					transitionState = 1;
					idleTimer = 0;
					return;
				} else {
					currentSection++;
					sectionTimer = 0;
				}
			}
			return;
		}

		// World 4
		if (world == 4) {
			if (world == 4) {
				GameScreen.triggerObjects(spawnStep);
				GameScreen.triggerPrisoners(3, -1, offsetX >> 10, offsetY >> 10);
			}

			if (stepCounts[currentSection] > 0 && spawnStep < stepCounts[currentSection])
				Ship.spawnFromRoom(GameScreen.enemies, offsetX >> 10, offsetY >> 10, currentSection, spawnStep);

			// Timer to next spawn
			if (sectionTimer >= frameDelays[currentSection][spawnStep]) {
				spawnStep++;

				// Clamping keeps spawnStep within the section's steps; for a section with no
				// steps, it falls back to 0.
				if (spawnStep > stepCounts[currentSection])
					spawnStep = stepCounts[currentSection];

				sectionTimer = 0;
			}

			// End spawning at last spawn
			if ((stepCounts[currentSection] > 0) && (spawnStep >= stepCounts[currentSection])) {
				spawnStep = 0;
				GameScreen.startCutscene(1);
				return;
			}
		} else {
			// Auto-scroll
			if (sectionBounds[currentSection][0] >= 0) {
				// Horizontal auto-scroll moves 8 pixels per frame toward keeping the player's
				// screen x at scrollLimit: right under bit 1, left under bit 4.
				if (((levelFlags & 1) != 0) && (GameScreen.player.fixedX + offsetX > scrollLimit))
					scrollBy(8 << 10, 0);
				if (((levelFlags & 4) != 0) && (GameScreen.player.fixedX + offsetX < scrollLimit))
					scrollBy(-8 << 10, 0);

				if ((levelFlags & 8) != 0) {
					// Manage player scroll
					if (GameScreen.player.fixedY + offsetY < 120 << 10) {
						// Vertical levels scroll up by the player's distance above screen y 120,
						// capped at 4 pixels per frame. For example, 10 pixels above gives -4.
						int dy = (GameScreen.player.fixedY + offsetY - (120 << 10));
						scrollBy(0, (dy < -(4 << 10)) ? -(4 << 10) : dy);
					} else {
						if (edgeReached)
							scrollBy(0, -(4 << 10));
					}

					// Start continuous scrolling once the target is low enough and touching a floor
					if (!edgeReached && GameScreen.player.fixedY < (240 << 10) + (sectionBounds[currentSection][0] / mapWidth << 14))
						if ((GameScreen.player.contactFlags & 1) != 0)
							edgeReached = true;
				}
			}

			// Hand over to the stage update on the last stage or in world 5
			if (stage == lastStage[world] ||
					((world == 5) && (currentSection == sectionCount - 1) && isHitActive()) ||
					(world == 5) && !GameScreen.inPlay) {
				GameScreen.updateSequence();
				return;
			}

			// Finish hit sequence before allowing scroll
			if (isHitActive()) {
				// A hit sequence ends when its duration passes, when all spawn steps are used, or
				// when the section has neither. Its end clears bit 4 and starts the 32-frame
				// pause.
				hitStep++;

				if ((stepCounts[currentSection] > 0) && (spawnStep < stepCounts[currentSection]) && !((world == 5) && (currentSection == 0)))
					Ship.spawnFromRoom(GameScreen.enemies, offsetX >> 10, offsetY >> 10, currentSection, spawnStep);

				if (((stepDurations[currentSection] > 0) && (hitStep >= stepDurations[currentSection])) || ((stepCounts[currentSection] > 0) && (spawnStep >= stepCounts[currentSection])) || ((stepDurations[currentSection] <= 0) && (stepCounts[currentSection] <= 0))) {
					// Clear the stop flag, except in the last section of world 5
					if ((world != 5) || (currentSection != sectionCount - 1))
						levelFlags &= ~4;
					pauseTimer = 32;
					hitStep = -1;
					spawnStep = 0;
					return;
				}

				// Timer to next spawn
				if (sectionTimer >= frameDelays[currentSection][spawnStep]) {
					spawnStep++;

					if (spawnStep > stepCounts[currentSection])
						spawnStep = stepCounts[currentSection];

					sectionTimer = 0;

					if ((world == 5) && (currentSection == 0))
						GameScreen.boss.subState = 0;
				}
			}
		}
	}

	/**
	 * Vertical wrap offset of the background for the top strip; bgAccumAlt is the horizontal wrap
	 * offset used by left strips and by drawLayers.
	 */
	private static int bgAccum;
	private static int bgAccumAlt = 0;

	/**
	 * dx and dy are fixed-point screen moves. Positive dx moves the view right by lowering
	 * offsetX, and negative dy moves it up by raising offsetY.
	 */
	private static void scrollBy(int dx, int dy) {
		int oldOffsetX = offsetX;

		// If scrolling left by stage
		if (dx < 0)
			if (scrollMode == 0) {
				// Bounded left scrolling stops at the section's end column and at column 0.
				if ((scrollRow != sectionBounds[currentSection][1]) && (scrollRow > 0)) {
					oldOffsetX = offsetX;
					offsetX -= dx;

					// Keep the camera target within the scroll limit
					if (offsetX > scrollLimit - GameScreen.player.fixedX)
						offsetX = scrollLimit - GameScreen.player.fixedX;

					int moved = offsetX - oldOffsetX;

					// Derive the tile position plus remainder
					subTileX = (subTileX << 10) + moved >> 10;

					// The map's left edge holds the camera at 0, with a full 16-pixel shift.
					if (offsetX >> 10 > 0) {
						offsetX = 0;
						subTileX = 16;
					}

					// When the first visible column drops below the last drawn one, a new left
					// column enters the ring. The 16-pixel carry moves from subTileX into the ring
					// origin.
					int drawnColumn = (scrollRow != 0) ? scrollRow - 1 : 0;
					int firstColumn = -(offsetX >> 10) / 16;

					if (drawnColumn > firstColumn) {
						if (subTileX >= 16) {
							subTileX -= 16;
						}
						scrollRow = firstColumn + 1;
						drawStrips(4);
						refreshAt(offsetX, offsetY);
					}
				}
			} else {
				// Looping scroll: only the accumulator moves
				scrollAccumX -= dx;
				// Looping columns count down from 14 and wrap on mapWidth. For example, 40 pixels
				// gives subTileX 8 and column 14 - 2 = 12.
				subTileX = ((scrollAccumX >> 10) % 16);
				int column = (scrollAccumX >> 10) / 16;
				column = 14 - column % mapWidth;

				if (scrollRow != column) {
					// Get next column and draw
					scrollRow = column;
					drawStrips(4);
					refreshAt(scrollAccumX, 0);
				}
			}

		// If scrolling right by stage
		if (dx > 0)
			if (scrollMode == 0) {
				// Reaching the section's start column stops scrolling and begins the hit sequence
				// instead.
				if (scrollRow != sectionBounds[currentSection][0]) {
					oldOffsetX = offsetX;
					offsetX -= dx;
					if (offsetX < scrollLimit - GameScreen.player.fixedX)
						offsetX = scrollLimit - GameScreen.player.fixedX;

					int moved = offsetX - oldOffsetX;

					// Derive the tile position plus remainder
					subTileX = (subTileX << 10) + moved >> 10;

					int firstColumn = -(offsetX >> 10) / 16;

					if (scrollRow < firstColumn) {
						if (subTileX <= -16)
							subTileX += 16;

						scrollRow = firstColumn;
						drawStrips(1);
						refreshAt(offsetX, offsetY);
					}
				} else {
					if (!isHitActive()) {
						// Trigger hit sequence
						hitStep = 0;
						sectionTimer = 0;

						// A section whose start lies past its end sets bit 4, so update scrolls it
						// leftward. In world 5 this also cancels the cutscene and forced input.
						if (sectionBounds[currentSection][0] > sectionBounds[currentSection][1]) {
							// Set the stop flag
							levelFlags |= 4;
							if (world == 5) {
								GameScreen.cutscene = 0;
								GameScreen.clearForcedInput();
							}
						}
					}
				}
			} else {
				scrollAccumX -= dx;
				if (world != 4) {
					subTileX = ((scrollAccumX >> 10) % 16);
					int column = (scrollAccumX >> 10) / 16;
					// Java keeps the dividend's sign in %, so negating first gives a non-negative
					// column. For example, -40 pixels gives subTileX -8 and column 2.
					column = -column % mapWidth;

					if (scrollRow != column) {
						// Get next column and draw
						scrollRow = column;
						drawStrips(1);
						refreshAt(scrollAccumX, 0);
					}
				}
			}

		// If scrolling up by stage
		if (dy < 0)
			if (scrollRow != sectionBounds[currentSection][0]) {
				offsetY -= dy;
				// offsetY is at most 0, so the remainder lies from -15 to 0 and subTileY from 1 to
				// 16.
				subTileY = ((offsetY >> 10) % 16) + 16;

				// At the map top, scrolling stops and a hit sequence begins.
				if (offsetY >> 10 > 0) {
					offsetY = 0;
					subTileY = 16;
					hitStep = 0;
				}

				int firstRowCell = (-(offsetY >> 10) / 16) * mapWidth;
				int drawnRowCell = (scrollRow != 0) ? scrollRow - 15 : 0;

				// A new top row enters only when the first visible row moves above the last drawn
				// one.
				if (drawnRowCell > firstRowCell) {
					if (subTileY >= 16) {
						subTileY -= 16;
					}

					scrollRow = firstRowCell + 15;
					drawStrips(8);
					refreshAt(offsetX, offsetY);
				}
			} else {
				if (!isHitActive()) {
					// Trigger hit sequence
					hitStep = 0;
				}
			}
	}

	private static void drawStrips(int id) {
		// Restore / update the strip
		if ((id & 1) != 0) {
			drawBackground(edgeImages[0], -sideScrollX, 0);
			sideScrollX = (sideScrollX + 16) % 240;
			SpriteBank.pushGraphics(sceneBuffer);
			drawWrap(edgeImages[1], 224, 0, 20);
			SpriteBank.popGraphics();

			drawStrip(1, 1, 0);
		}

		// Restore / update the strip
		if ((id & 4) != 0) {
			// A left step mirrors this: it saves the column before the origin into strip 1, moves
			// the origin back, writes strip 0 there and renders the new left column into strip 0.
			int prevScrollX = sideScrollX - 16;
			if (sideScrollX == 0)
				prevScrollX = 240 - 16;
			drawBackground(edgeImages[1], -prevScrollX, 0);
			sideScrollX = (sideScrollX - 16 + 240) % 240;
			SpriteBank.pushGraphics(sceneBuffer);
			drawWrap(edgeImages[0], 0, 0, 20);
			SpriteBank.popGraphics();
			drawStrip(4, 0, 0);
		}

		// Restore / update the strip
		if ((id & 8) != 0) {
			// An upward step saves the bottom ring row into strip 1, moves the origin up a row,
			// writes strip 0 there and renders the new top row into strip 0.
			SpriteBank.pushGraphics(edgeImages[1]);
			SpriteBank.drawImageAt(sceneBuffer, 0, -((sideScrollY + 240 - 16) % 240), 20);
			SpriteBank.popGraphics();

			SpriteBank.pushGraphics(sceneBuffer);
			sideScrollY = (sideScrollY - 16 + 240) % 240;
			drawWrap(edgeImages[0], 0, 0, 20);
			SpriteBank.popGraphics();
			drawStrip(8, 0, 0);
		}
	}

	/**
	 * Each strip is rendered as back colour, then a slice of the background image, then both tile
	 * layers of one map column or row.
	 */
	private static void drawStrip(int id, int index, int py) {
		SpriteBank.pushGraphics(edgeImages[index]);
		Image2 img = layerImages[0];

		int tw = 2;
		if (img != null)
			tw = SpriteBank.scale(img.getWidth());

		// Right edge column
		if ((id & 1) != 0) {
			SpriteBank.setColor(backColor);
			SpriteBank.fillRect(0, 0, 16, 240);

			// Draw the background part that belongs to the new column
			if (layerImages[0] != null) {
				img = layerImages[0];
				// The background slice follows the column, e.g. scrollRow 17 with cycleLength 15
				// gives px = -32. A second copy at px + tw covers images narrower than 240 pixels.
				int px = 240 - ((scrollRow % cycleLength) << 4) - 240;
				SpriteBank.drawImageAt(img, px, layerYOffset, 20);
				if (tw < 240) {
					SpriteBank.drawImageAt(img, px + tw, layerYOffset, 20);
				}
			}

			if (layerImages[1] != null) {
				for (int y = mapHeight - 1; y >= 0; y--) {
					// The new right column lies 15 past scrollRow, wrapped on mapWidth in looping
					// mode. The cell is clamped to the last one so it never runs off the arrays.
					int cell = (scrollMode == 0) ? scrollRow + 15 : ((scrollRow + 15) % mapWidth);
					cell += y * mapWidth;
					if (cell >= tileIds[0].length)
						cell = tileIds[0].length - 1;

					int y0 = y << 4;

					for (int layer = 0; layer < 2; layer++) {
						int tile = tileIds[layer][cell];
						if (tile > 0) {
							SpriteBank.drawImageCropped(layerImages[1], 0, y0 + py, tileSrcX[tile], tileSrcY[tile], 16, 16, tileFlips[layer][cell]);
						}
					}
				}
			}
		}

		// Left edge column
		if ((id & 4) != 0) {
			SpriteBank.setColor(backColor);
			SpriteBank.fillRect(0, 0, 16, 240);

			// Wrap the background offset so the column matches the previous one
			if (layerImages[0] != null) {
				img = layerImages[0];

				// bgAccumAlt advances 16 pixels and is then reduced by tw until it is 0 or less,
				// leaving it in (-tw, 0]. For example, tw 64 and -8 gives 8, then -56.
				bgAccumAlt += 16;
				boolean subtract = bgAccumAlt >= tw;
				while (true) {
					if (subtract) {
						bgAccumAlt -= tw;
					} else {
						if (bgAccumAlt <= 0)
							break;

						subtract = true;
						continue;
					}

					subtract = false;
				}

				int px = (bgAccumAlt + 16 - tw) % tw;
				SpriteBank.drawImageAt(img, px, layerYOffset, 20);
				if (tw < 240) {
					SpriteBank.drawImageAt(img, px + tw, layerYOffset, 20);
				}
			}

			if (layerImages[1] != null) {
				for (int y = mapHeight - 1; y >= 0; y--) {
					if (scrollRow < 0)
						continue;
					int cell = y * mapWidth;

					int y0 = y << 4;

					// With sections, the left column is scrollRow - 1, or 14 at column 0. Looping
					// mode uses 14 - scrollRow, which undoes the 14 - column numbering in
					// scrollBy.
					if (sectionCount > 0) {
						if (scrollRow > 0) {
							cell += scrollRow - 1;
						} else {
							cell += 14;
						}
					} else {
						cell += 14 - scrollRow;
					}

					for (int layer = 0; layer < 2; layer++) {
						int tile = tileIds[layer][cell];
						if (tile > 0) {
							SpriteBank.drawImageCropped(layerImages[1], 0, y0 + py, tileSrcX[tile], tileSrcY[tile], 16, 16, tileFlips[layer][cell]);
						}
					}
				}
			}

		}

		// Top edge row
		if ((id & 8) != 0) {
			SpriteBank.setColor(backColor);
			SpriteBank.fillRect(0, 0, SpriteBank.graphics().getWidth(), SpriteBank.graphics().getHeight());

			if (layerImages[0] != null) {
				img = layerImages[0];
				int bh = SpriteBank.scale(img.getHeight());

				// bgAccum wraps into the image height, and by stays in (-bh, 0]. For example, bh
				// 96 and 90 give 106, then 10, so by = -86.
				bgAccum += 16;
				if (bgAccum > bh)
					bgAccum = bgAccum - bh;

				// Wrap the offset into the image height
				int by = bgAccum - bh;
				while (by > 0)
					by -= bh;

				SpriteBank.drawImageAt(img, 0, by, 20);
				if (tw < 240) {
					SpriteBank.drawImageAt(img, tw, by, 20);
				}
			}

			if (layerImages[1] != null) {
				for (int x = mapWidth - 1; x >= 0; x--) {
					// scrollRow carries a +15 offset in vertical levels, so subtracting 15 gives
					// the row's first cell. A negative result falls back to row 0.
					int cell = x + ((scrollRow - 15));
					if (cell < 0)
						cell = x;

					int x0 = x << 4;

					for (int layer = 0; layer < 2; layer++) {
						int tile = tileIds[layer][cell];
						if (tile > 0) {
							SpriteBank.drawImageCropped(layerImages[1], x0, 0, tileSrcX[tile], tileSrcY[tile], 16, 16, tileFlips[layer][cell]);
						}
					}
				}
			}
		}

		// Finish drawing
		SpriteBank.popGraphics();
	}

	/** Refresh spawn tables after scroll movement. */
	private static void refreshAt(final int ox, final int oy) {
		// Refresh actors
		for (int i = 2; i >= 0; i--)
			GameScreen.spawnVisible(i, ox >> 10, oy >> 10);

		Ship.spawnFromList(GameScreen.enemies, ox >> 10, oy >> 10);
	}

	/** Tile collision for a sprite (world-space AABB vs tile map). */
	public static void updateCollision(final Sprite sp) {
		// World 4 has no tile collision. groupId is cleared on every call, so it only reflects
		// this frame.
		if (world == 4)
			return;
		sp.groupId = -1;
		if (sp.hitbox == null)
			return;

		int r = 0;
		// Hitbox entries are fixed-point offsets for left, top, right and bottom; dividing by
		// 16384 gives tile indices.
		int x0 = (sp.fixedX + sp.hitbox[0]) / 16384;
		int x1 = (sp.fixedX + sp.hitbox[2]) / 16384;

		// Only a falling sprite tests every overlapped tile from above.
		if (sp.vy > 0) {
			int y0 = (sp.fixedY + sp.hitbox[1]) / 16384;
			int y1 = (sp.fixedY + sp.hitbox[3]) / 16384;

			for (int x = x0; x <= x1; x++)
				for (int y = y0; y <= y1; y++)
					r |= collideTile(sp, 1, x, y);
		}

		if (sp.vx != 0) {
			int side = (sp.vx > 0) ? x1 : x0;
			int y0 = (sp.fixedY + sp.hitbox[1]) / 16384;
			// The bottom is raised 1 pixel so the floor row under the feet is not treated as a
			// wall. For example, a bottom at exactly 32 << 10 gives row 1 instead of 2.
			int y1 = (sp.fixedY + sp.hitbox[3] - (1 << 10)) / 16384;

			for (int y = y0; y <= y1; y++)
				r |= collideTile(sp, 4, side, y);
		}

		// Contact bits from every tested tile are OR-ed; bit 1 is floor contact, which update
		// reads.
		sp.contactFlags = r;
	}

	private static int collideTile(Sprite sp, int sides, int x, int y) {
		// Columns left of the map test column 0, while anything past the right or vertical bounds
		// gives no contact.
		if (x < 0)
			x = 0;
		if (x >= mapWidth)
			return 0;
		if (y < 0 || y >= mapHeight)
			return 0;

		int r = 0;
		int cell = y * mapWidth + x;
		// Tiles without flag bit 1 are pass-through. Sprites with sortKey 4096 or 8192 and no
		// gravity ignore them entirely, and everyone else ignores them in horizontal tests.
		boolean passThrough = ((tileFlags[tileIds[0][cell]] & 1) == 0);
		byte attr = tileAttr[cell];
		if (attr > 0) {
			if (passThrough) {
				switch (sp.sortKey) {
				case 4096:
				case 8192:
					if (sp.gravity == 0)
						return 0;
					break;
				}
			}

			int cx = 16384 * (cell % mapWidth);
			int cy = 16384 * (cell / mapWidth);

			if (attr >= 2) {
				int ai = tileAttrIndex[cell];

				// Slope collision
				boolean slide = (sp.gravity > 0) && ((sp.contactFlags & 1) == 0);
				// Slopes act only on sprites that are not moving up, or have no gravity. Airborne
				// sprites with gravity resolve only in their own column or at or below their
				// previous row.
				if (((sp.gravity == 0) || (sp.vy >= 0)) && (!slide || (x == sp.fixedX / 16384) || (y >= sp.prevFixedY / 16384))) {
					// Masks are grouped four per attribute, e.g. attr 2 with index 1 selects
					// hitMasks[9].
					r |= MathUtil.resolveTiles(slide, sp, hitMasks[ai + (attr << 2)], cx, cy);

					// Kinds 3, 6 and 7 remember the layer 0 tile id they landed on.
					if ((sp.kind == 3) || (sp.kind == 6) || (sp.kind == 7))
						if ((r & 1) != 0)
							sp.groupId = tileIds[0][cell];
				}
			} else {
				if (passThrough && (sides == 4))
					return 0;

				// Box collision
				r |= MathUtil.resolveBlock(sides, sp, cx, cy, cx + 16384, cy + 16384);
			}
		}

		return r;
	}

	private static void clearMenu() {
		if (menuItems != null) {
			for (int i = menuItems.length - 1; i >= 0; i--) {
				menuItems[i] = null;
				menuBase[i] = null;
				menuPos[i] = null;
				menuTarget[i] = null;
				menuAlpha[i] = null;
			}
			menuItems = null;
		}
	}

	/**
	 * type must be 1 to 4; any other value leaves menuItems null at the sizing step. Types 3 and 4
	 * also stop the music and play sound 6.
	 */
	public static void startPhase(int type) {
		phaseType = type;
		phaseState = 1;

		clearMenu();

		if (type == 1) {
			menuItems = new int[][] { { 0, 1, 12 + world - 1 }, { -1 }, { 2, 3, 4, 5, 6 } };
		}
		if (type == 2) {
			menuItems = new int[][] { { 10, 11, 0, 1 }, { -1 }, { 2, 3, 4, 5, 6 } };
		}
		if (type == 3) {
			menuItems = new int[][] { { -1 }, { 0, 1, 8, 9, 6 }, { -1 } };
			SoundManager.stopMusic();
			GameScreen.playSound(6, 1);
		}
		if (type == 4) {
			menuItems = new int[][] { { -1 }, { 0, 1, 8, 9, 6 }, { -1 } };
			SoundManager.stopMusic();
			GameScreen.playSound(6, 1);
		}

		menuBase = new int[menuItems.length][][];
		menuBase = new int[menuBase.length][][];
		menuPos = new int[menuBase.length][][];
		menuTarget = new int[menuBase.length][][];
		menuAlpha = new int[menuTarget.length][];

		int i, j, delay;
		int px, py;

		delay = 0;

		for (i = 0; i < menuBase.length; i++) {
			menuBase[i] = new int[menuItems[i].length][2];
			menuPos[i] = new int[menuBase[i].length][2];
			menuTarget[i] = new int[menuBase[i].length][2];
			menuAlpha[i] = new int[menuBase[i].length];

			// Each row is centred on x 120. Glyph 6 uses headerSpacing instead of itemSpacing, so
			// its row is measured with one narrower gap. The glyph is then moved by half the
			// difference.
			int lengthPx = (menuBase[i].length - 1) * itemSpacing / 2;
			boolean phased = false;

			for (j = 0; j < menuItems[i].length; j++)
				if (menuItems[i][j] == 6)
					phased = true;

			if (phased)
				lengthPx = ((menuBase[i].length - 2) * itemSpacing + headerSpacing) / 2;

			for (j = 0; j < menuBase[i].length; j++) {
				menuBase[i][j][0] = -32;
				menuBase[i][j][1] = -32;

				menuPos[i][j][0] = menuBase[i][j][0];
				menuPos[i][j][1] = menuBase[i][j][1];

				// Temporary variable representing final position of the item
				px = -lengthPx + j * itemSpacing;

				if (menuItems[i][j] == 6)
					px += (headerSpacing - itemSpacing) / 2;

				menuTarget[i][j][0] = px;
				menuTarget[i][j][0] += 240 / 2;

				// Rows are centred on y 120, rowSpacing apart. With 3 rows they sit at 120 - R,
				// 120 and 120 + R.
				py = -((menuBase.length - 1) * rowSpacing / 2) + i * rowSpacing;
				menuTarget[i][j][1] = py;
				menuTarget[i][j][1] += 240 / 2;

				menuAlpha[i][j] = delay;
				// Each item starts 128 units later than the one before, across all rows, so the
				// glyphs arrive one after another.
				delay -= 1 << 7;
			}
		}
	}

	/**
	 * The image is drawn at its ring position, plus copies shifted back 240 pixels on each axis. A
	 * strip that crosses the wrap seam lands in both parts, and copies that would be fully outside
	 * are skipped.
	 */
	private static void drawWrap(Image2 img, int px, int py, int mask) {
		if ((sideScrollX != 240) && (sideScrollY != 240))
			SpriteBank.drawImageAt(img, px + sideScrollX, py + sideScrollY, mask);
		if ((sideScrollX != 0) && (sideScrollY != 240))
			SpriteBank.drawImageAt(img, px + sideScrollX - 240, py + sideScrollY, mask);
		if ((sideScrollX != 240) && (sideScrollY != 0))
			SpriteBank.drawImageAt(img, px + sideScrollX, py + sideScrollY - 240, mask);
		if ((sideScrollX != 0) && (sideScrollY != 0))
			SpriteBank.drawImageAt(img, px + sideScrollX - 240, py + sideScrollY - 240, mask);
	}

	/**
	 * Copies the ring buffer into img at the given offset, capturing a 16-pixel slice before it is
	 * overwritten.
	 */
	private static void drawBackground(Image2 img, int px, int py) {
		SpriteBank.pushGraphics(img);
		SpriteBank.drawImageAt(sceneBuffer, px, py, 20);
		SpriteBank.popGraphics();
	}

	/**
	 * The ring is drawn in up to four pieces so the slot at the origin appears at the screen's
	 * top-left, shifted by the sub-tile remainder. The edge strips then fill the gap the shift
	 * opens on the matching side.
	 */
	public static void drawScene() {
		int sx = subTileX;
		int sy = subTileY;

		// Draw the wrapped scene buffer in up to four parts
		int px = sideScrollX, py = sideScrollY, pw = 240 - px, ph = 240 - py;
		if ((sideScrollX != 240) && (sideScrollY != 240)) {
			SpriteBank.drawRegion(sceneBuffer, px, py, pw, ph, 0, sx, sy, 20);
		}
		if ((sideScrollX != 0) && (sideScrollY != 240)) {
			SpriteBank.drawRegion(sceneBuffer, 0, sideScrollY, sideScrollX, 240 - sideScrollY, 0, sx + 240 - sideScrollX, sy, 20);
		}
		if ((sideScrollX != 240) && (sideScrollY != 0)) {
			SpriteBank.drawRegion(sceneBuffer, sideScrollX, 0, 240 - sideScrollX, sideScrollY, 0, sx, sy + 240 - sideScrollY, 20);
		}
		if ((sideScrollX != 0) && (sideScrollY != 0)) {
			SpriteBank.drawRegion(sceneBuffer, 0, 0, sideScrollX, sideScrollY, 0, sx + 240 - sideScrollX, sy + 240 - sideScrollY, 20);
		}

		if (subTileX < 0)
			SpriteBank.drawImageAt(edgeImages[1], 240 + subTileX, subTileY, 20);
		if (subTileX > 0)
			SpriteBank.drawImageAt(edgeImages[0], subTileX - 16, subTileY, 20);
		if (subTileY > 0)
			SpriteBank.drawImageAt(edgeImages[0], subTileX, subTileY - 16, 20);
		if (subTileY < 0)
			SpriteBank.drawImageAt(edgeImages[1], subTileX, 240 + subTileY, 20);

		// World 5 redraws the top 16 rows of the ring over everything else.
		if (world == 5) {
			SpriteBank.drawRegion(sceneBuffer, 0, 0, 240, 16, 0, 0, subTileY, 36);
		}
	}

	/** Draw background layers and map into the background buffer. */
	public static void drawLayers(int py, boolean force, int hm) {
		// A full redraw puts the map at ring origin 0, so later strip updates start from a known
		// slot.
		sideScrollX = 0;
		sideScrollY = 0;

		SpriteBank.pushGraphics(sceneBuffer);

		SpriteBank.setColor(backColor);
		int h = 0;
		int y0 = layerYOffset;

		if ((world == 2) && (stage == 3)) {
			h = 16;
			y0 += 8;
		}
		SpriteBank.fillRect(0, 0, 240, 240 + h);

		int x, y;
		int px, rowY;
		try {
			// Draw background
			if (layerImages[0] != null) {
				int tw = SpriteBank.scale(layerImages[0].getWidth());
				int th = SpriteBank.scale(layerImages[0].getHeight());

				// Draw wall background
				if ((levelFlags & 5) != 0) {
					// Horizontal levels tile the background from bgAccumAlt, the same offset the
					// left strip uses. Vertical levels tile it down the full height.
					for (x = bgAccumAlt; x < 240; x += tw) {
						if (x + tw >= 0) {
							SpriteBank.drawImageAt(layerImages[0], x, y0, 20);
						}
					}
				} else {
					if ((levelFlags & 8) != 0) {
						// Fill entire line with the same image
						for (y = 0; y < 240; y += th) {
							SpriteBank.drawImageAt(layerImages[0], 0, y, 20);

							if (tw < 240) {
								SpriteBank.drawImageAt(layerImages[0], tw, y, 20);
							}
						}
					}
				}
			}

			// First visible tile column and row
			x = -offsetX / 16384;
			y = -offsetY / 16384;
			if (layerImages[1] != null) {
				// Draw tile map
				for (int ty = y; ty < y + 16; ty++) {
					if (ty > mapHeight - 1)
						continue;
					rowY = (ty << 4) + ((levelFlags & 8) != 0 ? (offsetY >> 10) : 0);
					for (int tx = x; tx < x + 16; tx++) {
						if ((tx > mapWidth - 1) && (scrollMode == 0))
							continue;
						px = (tx << 4) + (offsetX >> 10);
						int i = ty * mapWidth + tx % mapWidth;

						for (int layer = 0; layer < 2; layer++) {
							int tile = tileIds[layer][i];
							if (tile > 0)
								SpriteBank.drawImageCropped(layerImages[1], px - subTileX, rowY + py, tileSrcX[tile], tileSrcY[tile], 16, 16, tileFlips[layer][i]);
						}
					}
				}
			}

			SpriteBank.popGraphics();
			if ((world == 1) && (stage == lastStage[world]))
				drawStrip(4, 0, 0);
			else {
				// Edge strips are pre-rendered only for maps wider or taller than 15 tiles, that
				// is larger than one screen.
				if ((mapHeight > 15) || (mapWidth > 15)) {
					if ((levelFlags & 8) != 0) {
						drawStrip(8, 0, -1);
					} else {
						drawStrip(4, 0, py);
						drawStrip(1, 1, py);
					}
				}
			}
		} catch (final Exception e) {
		}

		// For world 2 stage 3, the 15 layerInfo cells are laid across the extra row at y 240.
		if (h > 0) {
			SpriteBank.pushGraphics(sceneBuffer);
			for (y = 0; y < 240; y += 16) {
				int ty = y / 16;
				SpriteBank.drawRegion(layerImages[1], layerInfo[ty][0], layerInfo[ty][1], 16, 16, layerInfo[ty].length < 3 ? 0 : layerInfo[ty][2], y, 240, 0);
			}
			SpriteBank.popGraphics();
		}
	}

	/** Draw transition/hit indicators. */
	public static void drawIndicators() {
		// If a transition is active
		if ((pauseTimer > 0) && ((pauseTimer & 7) >= 4) && (world != 4)) {
			int id = 0 + (((levelFlags & 1) != 0) ? 0 : 1);
			id += 42;
			if ((world == 2) && (stage == 1) && (currentSection == sectionBounds.length - 1))
				id = 42;

			for (int i = 0; i < hitTimers.length; i++)
				if (hitTimers[i] > 0) {
					SpriteBank.drawImage(SpriteBank.epImages[id == 42 ? 2 : 3], SpriteBank.scale(240), hitTimers[i], 24);
				}
		}
	}

	/** Draw animated level/phase menus. */
	public static void drawMenu() {
		if (phaseState > 0) {
			// During the hold the banner blinks, hidden on frames 5 to 7 of every 8.
			if ((phaseTimer & 7) > 4) {
				return;
			}

			// Image 25 is read as a grid of 8 columns and 2 rows of glyphs.
			int w = SpriteBank.image(25).getWidth() >> 3;
			int h = SpriteBank.image(25).getHeight() >> 1;

			int index, flipOffset;
			for (int i = 0; i < menuItems.length; i++)
				for (int j = 0; j < menuItems[i].length; j++)
					if (menuItems[i][j] >= 0) {
						index = menuItems[i][j];

						// If done animating
						if (menuAlpha[i][j] >= 32 << 5) {
							// The 64 flip units halve to 0-32. The first half nudges x right with
							// flip code 0, and the second half eases back with flip code 1. For
							// example, 1064 gives 20, so an offset of 12 with flip 1.
							flipOffset = (menuAlpha[i][j] - (32 << 5)) >> 1;

							if (flipOffset >= 16)
								flipOffset = 32 - flipOffset;

							SpriteBank.drawRegion(SpriteBank.image(25), (index % 8) * w, (index / 8) * h, w, h, SpriteBank.mapFlipCode(((menuAlpha[i][j] - (32 << 5)) >> 1 < 16) ? 0 : 1), SpriteBank.scale(menuBase[i][j][0] + flipOffset), SpriteBank.scale(menuBase[i][j][1]), 3);
						} else {
							SpriteBank.drawRegion(SpriteBank.image(25), (index % 8) * w, (index / 8) * h, w, h, SpriteBank.mapFlipCode((phaseState == 2) ? 0 : 1), SpriteBank.scale(menuBase[i][j][0]), SpriteBank.scale(menuBase[i][j][1]), 3);
						}
					}
			return;
		}
	}

	/** Set a pending scroll delta. */
	public static void setScroll(int value) {
		// Applied every frame by update while scrollMode is positive.
		pendingScroll = value;
	}

	/** Get the pending scroll delta. */
	public static int getScroll() {
		return pendingScroll;
	}

}
