/*
 * Runs two full-screen modes from static state, driven each frame by update and render; both
 * return false when mode is 0 so the caller can handle the frame itself. Mode 1 is the intro:
 * updatePhase loads images, waits, asks whether to enable sound, then plays a three-slot logo
 * animation, frees everything and returns 3, which sends mode back to 0. Mode 2 is the exit
 * prompt: exitState 0 loads its images, and exitState 1 waits for a key to quit or return.
 */
package unnamed;

import game.GameScreen;

public final class IntroScreen {
	private static Image2[] images;

	private static Image2 softImage; // 软键图片
	private static Image2 titleImage; // 游戏名图片
	private static Image2 soundImage; // 是否开启声音提示图
	private static Image2 lastImage; // 退出界面时的最后一张图片

	/**
	 * A value of 0 hides that soft key; a value n draws row n-1 of the 17-pixel-high strips in
	 * softImage.
	 */
	private static int[] selection = new int[2]; // L,R按键对应的文本和功能
	private static boolean blinkOn = false; // 闪烁的标志
	private static int volume;
	
	// 各个按键对应的内容
	private static void setSelection(int left, int right) {
		selection[0] = left;
		selection[1] = right;
	}

	private static void drawSelection(CanvasGraphics g, int w, int h) {
		if (softImage != null) {
			int width = softImage.getWidth();
			if (selection[0] != 0) {
				// Selection 2 reads the strip starting at y 17; the left key is drawn at x 0 and
				// the right at x w, both at y h.
				g.drawRegion(softImage, 0, (selection[0] - 1) * 17, width, 17, 0, 0, h, 36);
			}
			if (selection[1] != 0) {
				g.drawRegion(softImage, 0, (selection[1] - 1) * 17, width,
						17, 0, w, h, 40);
			}
		}
	}

	private static final String[] imagePaths = { "/standard/cmcc.png",
			"/standard/sp.png", "/standard/cp.png", "/standard/bg.png",
			"/standard/des0.png", "/standard/des1.png", "/standard/roll0.png",
			"/standard/roll1.png", "/standard/roll2.png", };

	private static int mode = 0;

	public static void setMode(int m) {
		mode = m;
		// Entering the exit prompt stops music, and choosing to return calls restoreMusic.
		if (2 == mode) {
			SoundManager.stopMusic();
		}
	}

	public static boolean update() {
		switch (mode) {

		case 1:
			int ret = updatePhase();
			switch (ret) {
			case 1:
				SoundManager.setEffectsEnabled(true);
				SoundManager.setMusicEnabled(true);
				break;

			case 2:
				SoundManager.setEffectsEnabled(false);
				SoundManager.setMusicEnabled(false);
				break;

			// Return code 3 ends the intro, so isActive turns false.
			case 3:
				SoundManager.stopMusic();
				setMode(0);
				break;
			}
			return true;

		case 2:
			int action = 0;
			// The first update of the prompt loads its images and sets both soft keys; action 5
			// means stay on the prompt.
			switch (exitState) {
			case 0:
				action = 5;
				loadBackgrounds();
				exitState = 1;
				setSelection(1, 2);
				break;
			case 1:
				// The keys that accept sound in phase 2 confirm quitting here, and key 2 returns.
				// clearBackgrounds also resets exitState to 0, so the next prompt reloads its
				// images.
				if (KeyState.pressed(2112) || KeyState.pressed(1)) {
					clearBackgrounds();
					action = 4;
				} else if (KeyState.pressed(2)) {
					clearBackgrounds();
					action = 6;
				} else {
					action = 5;
				}
				break;
			}
			switch (action) {
			case 4: // 退出游戏
				MainApp.quit();
				break;
			case 6: // 返回主页面
				setMode(0);
				SoundManager.restoreMusic();
				break;
			}

			return true;

		default:
			return false;
		}
	}

	public static boolean isActive() {
		return (mode != 0);
	}

	public static boolean render(CanvasGraphics g) {
		switch (mode) {

		case 1:
			int w = GameScreen.SCREEN_WIDTH;
			int h = GameScreen.SCREEN_HEIGHT;
			int hw = w >> 1;
			int hh = h >> 1;

			g.setColor(0);
			g.fillRect(0, 0, w, h);
			// 软件提供商图片显示
			switch (phase) {

			// Case 2 falls through into case 1, so phase 2 adds the sound prompt above the same
			// title and first image.
			case 2:
				// phase 2 时显示是否开启声音的提示
				g.drawImage(soundImage, hw, h
						- 17, 33);
			case 1:
				g.drawImage(titleImage, hw, hh
						- 10, 33);
				g.drawImage(images[0], hw, hh, 17);
				break;

			case 3:
				g.drawImage(images[3], hw, hh, 3);
				switch (subPhase) {
				case 0:
					// In subPhase 0, phaseTime counts updates from 0, so the three images slide
					// down 5 pixels per update; after 3 updates they sit 15 below centre.
					g.drawImage(images[0], hw - 52, hh + phaseTime
							* 5, 3);
					g.drawImage(images[4], hw, hh + phaseTime
							* 5, 3);
					g.drawImage(images[5], w / 2
							+ 52, hh + phaseTime * 5, 3);
					break;

				case 1:
				case 2:
					blinkOn = !blinkOn; // 用来控制闪烁
					// The slots sit at x hw-52, hw and hw+52. Above 800 a slot alternates images 6
					// and 7, from 201 to 800 it blinks image 8, and at 200 or below it shows its
					// final image.
					for (int i = 0; i < 3; i++) {
						if (countdown[i] > 800)
							if (blinkOn) {
								g.drawImage(images[6], hw + 52 * (i - 1), hh - 9, 3);
							} else {
								g.drawImage(images[7], hw + 52 * (i - 1), hh - 9, 3);
							}
						else if (countdown[i] > 200) {
							if (blinkOn) {
								g.drawImage(images[8], hw + 52 * (i - 1), hh - 9, 3);
							}
						} else {
							int dy = 0;
							// countdown/50 is 0 to 4 here. A value of 2 lifts the image by 2
							// pixels, and the others double: 120 gives -2, 200 gives 8 and 60
							// gives 2.
							if ((countdown[i] / 50) == 2) {
								dy = -2;
							} else {
								dy = (countdown[i] / 50) << 1;
							}
							// order maps slot 0 to images[2], slot 1 to images[0] and slot 2 to
							// images[1].
							g.drawImage(images[order[i]], hw + 52
									* (i - 1), (hh - 7) + dy, 3);
						}
					}
					break;
				}
				break;
			}
			drawSelection(g, w, h);
			return true;

		case 2:
			w = GameScreen.SCREEN_WIDTH;
			h = GameScreen.SCREEN_HEIGHT;
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			if (lastImage != null) {
				g.drawImage(lastImage, w >> 1, 0, 17);
			}
			drawSelection(g, w, h);

			switch (exitState) { //提示操作
			case 1:
				String text = " |";
				text += "确定要退出游戏吗？";
				
				g.setFont(0);
				g.setColor(0xffffff);
				String s = null;
				int y = 0;
				while ((s = text) != null
						&& text.indexOf("|") != -1) {
					int idx = text.indexOf("|");
					if (idx == 0) {
						s = "";
						text = text.substring(1);
					} else {
						s = text.substring(0, idx);
						text = text.substring(idx + 1);
					}
					g
							.drawString(s, w >> 1, ((h >> 1) - 3
									* g.getFontHeight()) + y * g.getFontHeight(), 17);
					y++;
				}
				g
						.drawString(text, w >> 1, ((h >> 1) - 3
								* g.getFontHeight())+ y
								* g.getFontHeight(), 17);
				
				break;
			}
			return true;

		default:
			return false;
		}
	}

	// -------------------------------------------------------------
	private static int phase = 0;
	private static int subPhase;
	private static int loadIndex;
	private static int elapsed;
	private static int phaseTime;
	private static int exitState = 0;
	private static int[] countdown = new int[3];
	private static boolean blink = false;
	private static int[] order = { 2, 0, 1 };
	private static long lastTime, now, delta;

	private static int updatePhase() {
		now = System.currentTimeMillis();
		delta = now - lastTime;
		// The capped delta means a long pause, or the first call with lastTime still 0, advances
		// timers by at most 100 ms.
		if (delta > 100) {
			delta = 100;
		}
		int ret = 0;
		switch (phase) {

		case 0: // 初始化，屏幕中间显示软件提供商，初始化相关图片
			images = new Image2[imagePaths.length];
			setSelection(0, 0);
			try {
				softImage = Image2.load("/standard/soft.png");
				titleImage = Image2.load("/title.png");
				soundImage = Image2.load("/standard/sound.png");
				// Only the first image is loaded here; any load failure is swallowed and leaves
				// that image null.
				images[0] = Image2.load(imagePaths[0]);
			} catch (Exception e) {

			}
			elapsed = 0;
			subPhase = 0;
			// The staggered countdowns settle slot 1 first, at 1000 ms, then slot 0 at 1500 and
			// slot 2 at 2000. Slot 2 reaching 0 ends subPhase 1.
			countdown[0] = 1500;
			countdown[1] = 1000;
			countdown[2] = 2000;

			loadIndex = 1;
			phase = 1;
			break;

		case 1: // 加载图片（软件提供商之外的图片),并显示
			phaseTime = (int) (phaseTime + delta);
			// One image loads per update, so the first image stays on screen while the rest load.
			// The 2000 ms wait counts from entry to phase 1, load time included.
			if (loadIndex < imagePaths.length) {
				try {
					images[loadIndex] = Image2.load(imagePaths[loadIndex]);
				} catch (Exception ex) {
				}
				loadIndex++;
				break;
			}
			if (phaseTime >= 2000) {
				loadIndex = 0;
				phaseTime = 0;
				phase = 2;
				setSelection(1, 2);
				// The volume is saved here and restored when the intro ends.
				volume = SoundManager.getVolume();
			}
			break;

		case 2: 
			//询问是否开启声音
			// 接受用户的操作：同意／不同意
			if (KeyState.pressed(2112) || KeyState.pressed(1)) {
				// Accepting plays the sound clip once at full volume; ret 1 makes update enable
				// music and effects.
				SoundManager.setVolume(100);
				SoundManager.playMusic("/standard/sound.mid", false);
				phase = 3;
				setSelection(0, 0);
				ret = 1;
			} else if (KeyState.pressed(2)) {
				phase = 3;
				setSelection(0, 0);
				ret = 2;
			}
			break;

		case 3: //显示CMCC/CP/游戏名的相关图片
			switch (subPhase) {

			case 0:
				elapsed = (int) (elapsed + delta);
				phaseTime++;

				// subPhase 0 lasts just over 100 ms of capped deltas.
				if (elapsed > 100) {
					subPhase = 1;
				}
				break;

			case 1:
				for (int i = 0; i < 3; i++) {
					if (countdown[i] > 0) {
						// A countdown can drop below 0 by up to one delta and is clamped on the
						// next update. subPhase 2 therefore waits at least one update after slot 2
						// runs out.
						countdown[i] = (int) (countdown[i] - delta);
					} else {
						countdown[i] = 0;
					}
				}

				if (countdown[2] == 0) {
					subPhase = 2;
				}
				break;

			case 2:
				phaseTime = (int) (phaseTime + delta);
				// phaseTime still holds the update count from subPhase 0 plus these deltas.
				// Resetting phase to 0 lets a later mode 1 start from scratch.
				if (phaseTime >= 3000) {
					softImage = null;
					titleImage = null;
					soundImage = null;
					for (int i = 0; i < images.length; i++) {
						images[i] = null;
					}
					images = null;
					phase = 0;
					System.gc();
					ret = 3;
					SoundManager.setVolume(volume);
				}
				break;
			}
		}

		// lastTime is updated only in updatePhase, so its delta measures the gap between intro
		// updates.
		lastTime = now;
		return ret;
	}

	public static void openPromoLink() {
		MainApp.openUrl(
				"http://wap.ttsy.org/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID",
				true);
	}

	private static void loadBackgrounds() {
		try {
			softImage = Image2.load("/standard/soft.png");
			lastImage = Image2.load("/standard/last.png");
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void clearBackgrounds() {
		lastImage = null;
		softImage = null;
		exitState = 0;
	}
}
