/*
 * Runs the game as one static state machine: runLoop steps through load, splash, title, level-play
 * and end screens by the value of stage, and render draws whichever screen drawStage selects.
 * setScene is the single switch for both values, so the loop and the painter stay in step through
 * shared static fields rather than objects. During play each frame runs updateGame, which reads
 * keys and drives the player's numbered states, aiming, throwing and camera, and then
 * TileMap.update; render then paints the map, HUD, messages, timers and overlays from the same
 * fields. Level start and end go through resetLevel, the hint timer, the per-level tag conditions
 * that computeScore turns into a best score, and the saved start position and cards restored on
 * failure. Timers such as countdown, bannerTimer, flashTimer and bombTimer count in frames, while
 * deadline counts in wall-clock milliseconds and is shifted forward across pauses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * This class contains the main loop of the game
 */

public final class GameMain {
	public static boolean codeEntered = false;
	/**
	 * Both the repaint target and the Runnable for the loader thread; every wait in runLoop goes
	 * through its updateTime and repaintAndWait calls.
	 */
	private static Effects gameLoop;
	public static boolean running;
	public static boolean sceneActive;
	public static boolean needsRedraw;
	public static boolean introDrawn;
	public static boolean paused;
	public static boolean letterbox;
	public static boolean scrollEnabled;
	public static boolean endRequested;
	public static boolean overlayActive;
	public static boolean busyScreen;
	/**
	 * Top row of the minimap shown in its 66-pixel window; 0 shows the top, and it stays below
	 * mapImage height minus 66.
	 */
	public static short scrollY;
	/**
	 * Bit set built from the FLAG_ constants; FLAG_1 and FLAG_2 track cleared hostages and
	 * objectives, FLAG_64 keeps the out-of-ammo message from repeating, and FLAG_128 and FLAG_256
	 * are cleared at each level start.
	 */
	public static short statusFlags;
	public static int stage;
	public static int drawStage;
	/**
	 * Number of steps the intro logo reveal advances to.
	 */
	public static int fadeTarget;
	/**
	 * Current step of the logo wipe; render raises it by one per drawn frame until it reaches
	 * fadeTarget.
	 */
	private static int fadeLevel = 0;
	public static Image logoImage;
	public static Image titleDeImage;
	public static Image mosImage;
	public static Image dmImage;
	public static Image foxImage;
	public static Image titleImage;
	public static Image mapImage;
	/**
	 * Full-health width of the health bar frame, read once from frameData before adjustHealth
	 * starts overwriting that byte.
	 */
	public static byte healthBarWidth;
	public static byte healthBarGroup;
	public static byte healthBarByte;
	/**
	 * Frames left before the level scene ends by itself; 0 means no countdown is running.
	 */
	public static short countdown;
	public static short vignetteX;
	public static short vignetteY;
	/**
	 * In level 0 it counts down in updateGame and triggers a flash when it passes to -1; in other
	 * levels render counts it up from below 80 to 80 and then sets -1, and updateGame does nothing
	 * while it is not -1.
	 */
	public static short bannerTimer;
	public static int scratch;
	/**
	 * Wall-clock time in milliseconds when the level timer runs out, or -1 when no timer is
	 * running.
	 */
	public static long deadline;
	public static long pauseStart;
	public static int phase;
	/**
	 * Frames left on the on-screen warning started when the level-5 deadline passes; -1 means not
	 * started.
	 */
	public static int bombTimer;
	/**
	 * Frames left for the speech bubble drawn over flashTarget with text flashKind.
	 */
	public static short flashTimer;
	public static short flashKind;
	public static Actor flashTarget;
	public static Actor cameraTarget;
	public static short FLAG_1 = 1;
	public static short FLAG_2 = 2;
	public static short FLAG_4 = 4;
	public static short FLAG_16 = 16;
	public static short FLAG_32 = 32;
	public static short FLAG_64 = 64;
	public static short FLAG_128 = 128;
	public static short FLAG_256 = 256;
	public static byte level;
	public static byte startX;
	public static byte startY;
	public static byte savedStartX;
	public static byte savedStartY;
	public static short displayHealth;
	public static short cooldown;
	public static byte hostagesLeft;
	public static byte objectivesLeft;
	public static byte keys;
	public static byte throwables;
	public static short ammo;
	public static byte lives;
	public static byte chargeTicks;
	public static byte cardsA;
	public static byte savedCardsA;
	public static byte cardsC;
	public static byte savedCardsC;
	public static short recoil;
	public static boolean hasSpecialItem;
	public static boolean alertFlag;
	public static boolean alarmed;
	public static short shotsFired;
	public static byte healthPickups;
	public static byte packPickups;
	public static byte ammoPickups;
	public static byte boostPickups;
	public static byte tallyE;
	public static byte enemiesKilled;
	public static byte timesHurt;
	public static boolean hintPending;
	public static short hintId;
	public static byte messageDelay;
	public static byte delayedMessage;
	public static boolean isTalking;
	public static boolean aiming;
	public static int barValue;
	public static int barMax;
	/**
	 * The controlled actor, always TileMap.actors[0] once resetLevel has run; set back to null
	 * when a level unloads.
	 */
	public static Actor player = null;
	public static int targetX;
	public static int targetY;
	public static int drawX;
	public static int drawY;
	/**
	 * Point a throw was aimed at; -1 in pendingX means no throw point, and the camera then follows
	 * cameraTarget.
	 */
	public static int pendingX;
	public static int pendingY;
	public static boolean targetBlocked;
	public static Actor targetActor;
	/**
	 * True while a message box is open; TileMap.update is skipped then unless the message is
	 * timed.
	 */
	static boolean messageOpen;
	static boolean pauseMenu;
	static boolean showObjectives;
	public static final byte[] stepTable;
	public static byte[][] actionTable;
	private static byte hintState;
	private static short hintTicks;
	/**
	 * Four bytes per level: objectivesLeft, hostagesLeft, cardsA, cardsC.
	 */
	private static final byte[] levelParams;
	public static int[] waveOffsets;
	public static short[] waveSpeeds;
	public static byte tagA;
	public static byte tagB;
	public static byte tagC;
	public static byte tagCount;
	public static final byte[][] tagTable;
	public static final byte[] codeSequence;
	/**
	 * How many entries of codeSequence have been matched in a row.
	 */
	private static byte codeIndex;
	/**
	 * Frames key 10 has been held after the code was entered; releasing it after more than 150
	 * frames fills the inventory.
	 */
	private static int cheatHoldTicks;
	/**
	 * Two hint message ids per level, the first after a delay and the second after all hostages
	 * and objectives are done; -1 means no hint.
	 */
	private static final byte[] hintIds;

	static {
		// Local only; it is never stored, so reading these arrays here has no effect on the class
		// state.
		int[][] directionKeys = {Effects.keysUp, Effects.keysRight, Effects.keysDown, Effects.keysLeft};
		// Ten levels of four bytes each, read by resetLevel at index level*4.
		levelParams = new byte[]{2, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 3, 1, 2, 2, 2, 4, 3, 2, 10, 0, 3, 2, 1, 1, 3, 2, 2, 1, 3, 3, 0, 10, 5, 5, 1, 0, 5, 5};
		messageOpen = false;
		pauseMenu = false;
		showObjectives = false;
		stepTable = new byte[]{57, 58, 59, 60, 62, 58, 57, 58, 58, 57, 57, 57, 57, 57, 58, 57};
		actionTable = new byte[][]{{-1, 67, -1, 1, 0}, {1, 68, -1, 5, 0}, {0, 69, -1, 0, 0}, {1, 71, -1, 8, 0}, {-1, 39, -1, 0, 48}, {-1, 40, -1, 0, 48}, {-1, 41, -1, 0, 48}, {-1, 42, -1, 0, 48}, {-1, 43, -1, 0, 48}, {-1, 44, -1, 0, 48}, {-1, 123, -1, 0, 48}, {-1, 45, -1, 0, 48}, {-1, 72, -1, 0, 0}, {-1, 73, -1, 0, 0}, {-1, 74, -1, 6, 0}, {-1, -1, -1, -1, 0}, {-1, -118, -1, -1, 0}, {0, 75, -1, 0, 0}, {0, 76, -1, 0, 0}, {0, 108, -1, 0, 0}, {-1, 77, -1, 1, 0}, {-1, 78, -1, 1, 0}, {0, 79, -1, 0, 0}, {0, 80, -1, 0, 0}, {-1, 46, -1, 0, 48}, {1, 81, -1, 0, 0}, {1, 82, -1, 9, 0}, {0, 86, -1, 0, 0}, {0, 87, -1, 0, 0}, {1, 83, -1, 10, 0}, {1, 84, -1, 11, 0}, {1, 85, -1, 12, 0}, {-1, 88, -1, 0, 0}, {2, 81, -1, 0, 0}, {0, 70, -1, 13, 0}, {-1, 109, -1, 14, 0}, {0, 113, -1, 15, 0}, {0, 114, -1, 0, 0}, {0, 115, -1, 0, 0}, {0, 116, -1, 0, 0}, {0, 117, -1, 0, 0}, {-1, 118, -1, 0, 0}};
		hintIds = new byte[]{-1, 17, 22, 23, 27, 28, 40, 37, 39, 28, -1, 19, 40, 37, 39, 28, -1, 28, -1, -1};
		// One to three condition tags per level, loaded by loadTags and scored by computeScore.
		tagTable = new byte[][]{{7}, {8, 9, 7}, {11}, {4, 10, 12}, {10, 13}, {9, 16}, {5, 18, 4}, {9, 17, 19}, {17, 15}, {19}};
		// Key indices that checkCode must see pressed in this order, with no other key between
		// them, to set codeEntered.
		codeSequence = new byte[]{3, 9, 6, 2, 6, 4, 8, 3};
		codeIndex = 0;
	}

	/**
	 * Every case must change stage through setScene or clear running, or the same case repeats on
	 * the next pass of the loop.
	 */
	public static final void runLoop() {
		busyScreen = false;
		// setScene(0, 0, false) makes the first pass load resources while render draws the logo
		// screen.
		for (gameLoop = DieHard.canvas, running = true, setScene(0, 0, false); running; ) {
			switch (stage) {
				case 0:
					System.out.println("---0");
					try {
						logoImage = Image.createImage("/logo.png");
						titleDeImage = Image.createImage("/titlede.png");
					} catch (Exception ignored) {
					}
					needsRedraw = true;
					fadeTarget = 0;
					fadeLevel = 0;
					// The loader thread repaints the logo screen during the slow init calls below;
					// it runs until loaderRunning is cleared.
					Thread loaderThread = new Thread(gameLoop);
					// 10 is Thread.MAX_PRIORITY, so the repaint thread keeps the logo moving while
					// this thread loads.
					loaderThread.setPriority(10);
					loaderThread.start();
					System.out.println("---1");
					GameResources.initGame();
					System.out.println("---2");
					Actor.init();
					System.out.println("---3");
					// healthBarGroup and healthBarByte locate the byte in frameData that adjustHealth
					// rewrites to scale the health bar; healthBarWidth keeps its loaded value as the
					// full-health width.
					healthBarGroup = GameResources.frameIndex[18];
					healthBarByte = (byte) (GameResources.frameIndex[19] * 6 + 2);
					healthBarWidth = GameResources.frameData[healthBarGroup][healthBarByte];
					// The scene is switched before the loader is told to stop, so the last frames
					// it draws already use drawStage 1.
					setScene(1, 1, false);
					gameLoop.loaderRunning = false;
					// Busy-waits until the loader thread has exited, so two threads never repaint
					// at once.
					while (loaderThread.isAlive()) {
					}
					break;
				case 1:
				// Stage 1 shows the opening screen for 3 seconds and goes on to stage 2; stage 7
				// shows it for 5 seconds with three lines of text and ends the game loop.
				case 7:
					byte[] foxBytes;
					foxImage = Image.createImage(foxBytes = GameResources.loadEntryBytes("fox.png"), 0, foxBytes.length);
					long waitUntil;
					if (stage == 7) {
						waitUntil = System.currentTimeMillis() + 5000L;
					} else {
						waitUntil = System.currentTimeMillis() + 3000L;
					}

					// frameTime is advanced by updateTime each pass, so the wait ends once that
					// time passes waitUntil.
					for (needsRedraw = true; gameLoop.frameTime < waitUntil; gameLoop.repaintAndWait()) {
						gameLoop.updateTime();
					}

					// Dropping the image before System.gc lets its memory be reclaimed before the
					// next screen loads.
					foxImage = null;
					if (stage == 7) {
						sceneActive = false;
						running = false;
					} else {
						setScene(2, 2, false);
					}

					System.gc();
					break;
				case 2:
					byte[] mosBytes;
					mosImage = Image.createImage(mosBytes = GameResources.loadEntryBytes("mos.png"), 0, mosBytes.length);

					// setScene with -1 keeps stage 2 but asks for a redraw of drawStage 2, so the
					// loop itself does not restart this case.
					for (waitUntil = System.currentTimeMillis() + 2000L, setScene(-1, 2, true); gameLoop.frameTime < waitUntil; gameLoop.repaintAndWait()) {
						gameLoop.updateTime();
					}

					setScene(3, 3, false);
					mosImage = null;
					System.gc();
					break;
				case 3:
					byte[] dmBytes;
					dmImage = Image.createImage(dmBytes = GameResources.loadEntryBytes("dm.png"), 0, dmBytes.length);

					for (waitUntil = System.currentTimeMillis() + 2000L, setScene(-1, 3, true); gameLoop.frameTime < waitUntil; gameLoop.repaintAndWait()) {
						gameLoop.updateTime();
					}

					setScene(4, 4, false);
					dmImage = null;
					System.gc();
					break;
				case 4:
					byte[] titleBytes;
					titleImage = Image.createImage(titleBytes = GameResources.loadEntryBytes("title.png"), 0, titleBytes.length);
					// The loop below runs until the menu code clears sceneActive.
					sceneActive = true;
					needsRedraw = true;
					GameResources.initMenu();
					GameResources.setMenu(0);
					GameResources.stopSounds();
					GameResources.queueSound(0);

					while (sceneActive) {
						// When Effects.isActive is false this loop spins without sleeping.
						if (Effects.isActive) {
							// checkCode reads keyStates before pollKeys refreshes them for the
							// frame.
							checkCode();
							gameLoop.updateTime();
							Effects.pollKeys();
							GameResources.updateMenu();
							GameResources.playNext();
							gameLoop.repaintAndWait();
						}
					}

					// Paints one frame with the busy banner, which stays on screen while the work
					// below runs.
					busyScreen = true;
					gameLoop.repaintAndWait();
					busyScreen = false;
					GameResources.stopSounds();
					titleImage = null;
					break;
				case 5:
					// 127 marks a scene with no map to load; render skips all map, HUD and message
					// drawing for it.
					if (level == 127) {
						endRequested = true;
						sceneActive = true;
					} else {
						TileMap.loadLevel(level);
						if (level == 0) {
							// Stats reset only on level 0; later levels carry statusFlags, lives,
							// ammo and the rest over.
							resetStats();
						} else if (level == 1) {
							// Entering level 1 always gives one C card, whatever was carried over.
							cardsC = 1;
						}

						flashTimer = 0;
						flashKind = 0;
						flashTarget = null;
						cameraTarget = null;
						// Clears FLAG_128 and FLAG_256 and keeps the other status bits across
						// levels.
						statusFlags &= ~(FLAG_128 | FLAG_256);
						resetLevel();
						if (level == 0) {
							bannerTimer = 50;
						}
					}

					setScene(5, 5, false);
					// Every level starts with no wall-clock timer and no bomb warning; onEvent
					// sets deadline when a timer starts.
					deadline = -1L;
					bombTimer = -1;

					while (sceneActive) {
						try {
							// While the canvas is inactive the loop sleeps 100 ms per pass and
							// does no game update or paint.
							if (!Effects.isActive) {
								try {
									Thread.sleep(100L);
									continue;
								} catch (Exception interrupted) {
									continue;
								}
							}

							gameLoop.updateTime();
							Effects.pollKeys();
							if (!paused) {
								if (countdown > 0) {
									// countdown reaching 0 ends the level scene at once; phase
									// then decides what follows.
									if (--countdown == 0) {
										sceneActive = false;
										break;
									}

									// In phases 3 and 4, every 32nd countdown frame spawns a burst
									// at a random point up to 32 pixels left or right of the
									// player and up to 32 below.
									if ((phase == 3 || phase == 4) && (countdown & 31) == 0) {
										TileMap.spawnBurst(player.x + GameResources.randomRange(-32, 32), player.y + GameResources.randomRange(0, 32));
									}
								}

								// Only acts once the timer has passed and no countdown is running;
								// level 5 starts the 50-frame warning once, and level 8 kills the
								// player unless flag 64 is set.
								if (countdown == 0 && deadline != -1L && deadline < System.currentTimeMillis()) {
									if (level == 5) {
										if (bombTimer == -1) {
											bombTimer = 50;
										}
									} else if (level == 8 && (player.flags & 64) == 0) {
										player.setState((byte) 10);
										player.health = 0;
									}
								}

								if (endRequested) {
									endRequested = false;
								}

								if (!pauseMenu) {
									// The hint timer stands still while the pause menu is open.
									updateHint();
								}

								updateGame();
								// Keys 12 and 13 are zeroed after updateGame, so TileMap.update,
								// which runs next, sees no state for them this frame.
								Effects.keyStates[12] = 0;
								Effects.keyStates[13] = 0;
								if ((!messageOpen || GameResources.timedMessage) && !pauseMenu) {
									TileMap.update();
								}
							} else {
								// While paused only the menu runs, plus the up and down keys that
								// scroll the minimap one pixel per frame.
								GameResources.updateMenu();
								if (scrollEnabled && mapImage != null) {
									if (Effects.isAnyKeyDown(Effects.keysUp) && scrollY > 0) {
										--scrollY;
									}

									if (Effects.isAnyKeyDown(Effects.keysDown) && scrollY + 66 < mapImage.getHeight()) {
										++scrollY;
									}
								}
							}

							GameResources.playNext();
							needsRedraw = true;
							gameLoop.repaintAndWait();
						} catch (Exception ex) {
							System.out.println(ex);
						}
					}

					if (level == 0) {
						busyScreen = true;
						gameLoop.repaintAndWait();
						busyScreen = false;
					}

					// Level objects are released for any real level, before phase picks the next
					// stage.
					if (level < 127) {
						flashTarget = null;
						cameraTarget = null;
						GameResources.closeMessage();
						TileMap.unloadLevel();
						targetActor = null;
						player = null;
					}

					// Phase 0 is success: the score is saved, level advances, and play goes on to
					// the next level only when it is at or past lastLevel; replaying an earlier
					// level goes back to the title.
					if (phase == 0) {
						GameResources.unlocked = true;
						byte score;
						// Only the best score per level is kept in levelScores.
						if ((score = computeScore()) > GameResources.levelScores[level]) {
							GameResources.levelScores[level] = score;
						}

						++level;
						System.out.println(new StringBuffer().append(level).append(" ").append(GameResources.lastLevel).toString());
						// Example: with lastLevel 3, finishing level 2 gives level 3, which
						// records lastLevel 3 and starts level 3; finishing level 0 gives level 1
						// and returns to the title.
						if (level >= GameResources.lastLevel) {
							GameResources.lastLevel = level;
							setScene(5, 5, false);
						} else {
							paused = false;
							setScene(4, 4, true);
						}

						GameResources.saveSettings();
					} else if (phase != 1 && phase != 4) {
						if (phase == 2 || phase == 3) {
							setScene(6, 6, false);
						} else if (phase == 5) {
							paused = false;
							setScene(4, 4, true);
						} else if (phase == 6) {
							byte score;
							if ((score = computeScore()) > GameResources.levelScores[level]) {
								GameResources.levelScores[level] = score;
							}

							GameResources.saveSettings();
							setScene(6, 6, false);
						}
					} else {
						// A retry always starts with at least 25 ammo.
						if (ammo < 25) {
							ammo = 25;
						}

						setScene(5, 5, false);
					}

					// On any outcome but success or phase 7, the start position and cards go
					// back to the values saved when the level began.
					if (phase != 0 && phase != 7) {
						startX = savedStartX;
						startY = savedStartY;
						cardsC = savedCardsC;
						cardsA = savedCardsA;
					}

					if (phase == 7) {
						level = GameResources.lastLevel;
						GameResources.saveSettings();
						GameResources.setMenu(0);
						setScene(4, 4, true);
					}
					break;
				case 6:
					long endTime;
					// Each fire press cuts 3000 ms from the 6000 ms wait, so two presses end the
					// screen on the next frame.
					for (endTime = System.currentTimeMillis() + 6000L, needsRedraw = true; gameLoop.frameTime < endTime; gameLoop.repaintAndWait()) {
						gameLoop.updateTime();
						if (Effects.wasAnyKeyPressed(Effects.keysFire)) {
							endTime -= 3000L;
						}
					}

					paused = false;
					// Dropping the wave arrays makes drawWaves build fresh ones the next time an
					// overlay is shown.
					waveSpeeds = null;
					waveOffsets = null;
					setScene(4, 4, false);
					break;
				default:
					break;
			}
		}

		needsRedraw = false;
		// Runs once after running is cleared, which happens in stage 7.
		GameResources.releaseAll();
	}

	public static final void render(Graphics g) {
		// The busy banner takes the place of the whole frame while busyScreen is set.
		if (busyScreen) {
			drawBanner(g, 48);
			return;
		}

		// Nothing is painted unless needsRedraw is set, so the previous frame stays on screen.
		if (needsRedraw) {
			switch (drawStage) {
				case 0:
					g.setColor(0);
					g.fillRect(0, 0, 128, 128);
					if (fadeLevel < fadeTarget) {
						++fadeLevel;
					}

					// The logo image holds two halves stacked, each halfHeight rows high.
					int halfHeight = logoImage.getHeight() >> 1;
					// Shift binds looser than minus, so this is (128 - halfHeight) / 2, centring
					// one half vertically.
					int top = 128 - halfHeight >> 1;
					g.setClip(0, top, 128, halfHeight);
					// Anchor 17 is top with horizontal centre; drawing halfHeight higher puts the
					// image's lower half inside the clip.
					g.drawImage(logoImage, 64, top - halfHeight, 17);
					// Rows of the upper half revealed, from the bottom up, in 8-bit fixed point
					// over 35 steps; with halfHeight 40, 10240/35 is 292, times 35 is 10220,
					// shifted down is 39 rows.
					int revealed = (halfHeight << 8) / 35 * fadeLevel >> 8;
					g.setClip(0, top + (halfHeight - revealed), 128, revealed);
					g.drawImage(logoImage, 64, top, 17);
					Effects.resetClip(g);
					if (titleDeImage != null) {
						g.drawImage(titleDeImage, 64, top + halfHeight + 8, 17);
					}

					if (GameResources.font != null) {
						Effects.resetClip(g);
						// The two text lines are centred and sit four and three line heights above
						// the bottom edge.
						GameResources.font.drawString(g, GameResources.texts[103], 128 - GameResources.font.stringWidth(GameResources.texts[103]) >> 1, 128 - (GameResources.font.lineHeight() << 2), 0);
						GameResources.font.drawString(g, GameResources.texts[104], 128 - GameResources.font.stringWidth(GameResources.texts[104]) >> 1, 128 - GameResources.font.lineHeight() * 3, 0);
					}
					break;
				case 1:
					g.setColor(-16777216);
					g.fillRect(0, 0, 128, 128);
					g.drawImage(foxImage, 0, 0, 20);
					Effects.resetClip(g);
					GameResources.font.drawString(g, GameResources.texts[103], 128 - GameResources.font.stringWidth(GameResources.texts[103]) >> 1, 128 - GameResources.font.lineHeight() * 3 - 3, 0);
					GameResources.font.drawString(g, GameResources.texts[104], 128 - GameResources.font.stringWidth(GameResources.texts[104]) >> 1, 128 - (GameResources.font.lineHeight() << 1) - 3, 0);
					break;
				case 2:
					g.setColor(16777215);
					g.fillRect(0, 0, 128, 128);
					// Anchor 3 centres the image on the point 64,64.
					g.drawImage(mosImage, 64, 64, 3);
					break;
				case 3:
					g.setColor(16777215);
					g.fillRect(0, 0, 128, 128);
					g.drawImage(dmImage, 64, 64, 3);
					break;
				case 4:
					g.setColor(-16777216);
					g.fillRect(0, 0, 128, 128);
					Effects.resetClip(g);
					// Anchor 24 is top-right, so the image's right edge lines up with the screen's
					// right edge.
					g.drawImage(titleImage, 128, 0, 24);
					GameResources.drawMenuText(g);
					// The logo is drawn over the title except for menu type 51; only its upper
					// half shows, through a clip one half high.
					if (GameResources.menuType != 51) {
						if (titleDeImage == null) {
							g.setClip(0, 72, 128, logoImage.getHeight() >> 1);
							g.drawImage(logoImage, 64, 72, 17);
						} else {
							g.setClip(0, 64, 128, logoImage.getHeight() >> 1);
							g.drawImage(logoImage, 64, 64, 17);
							Effects.resetClip(g);
							g.drawImage(titleDeImage, 64, 72 + (logoImage.getHeight() >> 1) - 2, 17);
						}
					}
					break;
				case 5:
					// The first frame after setScene only clears the whole screen; introDrawn is
					// cleared again by each setScene.
					if (!introDrawn) {
						Effects.resetClip(g);
						g.setColor(-16777216);
						g.fillRect(0, 0, 128, 128);
						introDrawn = true;
						break;
					} else {
						Effects.resetClip(g);
						g.setColor(-16777216);
						g.fillRect(0, 0, 128, 16);
						g.fillRect(0, 112, 128, 16);
						// From here the origin is the 120x96 playfield at 4,16; the translate at
						// the end must stay paired with this one.
						g.translate(4, 16);
						Effects.clipPlayfield(g);
						if (!paused) {
							// The last countdown frame blacks out the playfield before the map is
							// drawn.
							if (countdown == 1) {
								g.setColor(-16777216);
								g.fillRect(0, 0, 120, 96);
							}

							Effects.clipPlayfield(g);
							TileMap.drawMap(g);
							Effects.clipPlayfield(g);
							if (level < 127) {
								if (isTalking) {
									// The gauge is 50 pixels wide and centred under the player, 8
									// pixels below the player's position on screen.
									drawGauge(g, player.x - TileMap.cameraX - 25, player.y - TileMap.cameraY + 8, 50, 7, barValue, barMax);
								}

								Effects.clipPlayfield(g);
								if (messageOpen) {
									GameResources.drawMessageBox(g, 8, 32, (byte) 0);
								}

								if (pauseMenu && !messageOpen) {
									GameResources.drawMenu(g);
								}

								GameResources.drawIconBar(g);
								// A waiting hint shows a label and a frame that blinks, visible on
								// frames where bit 4 of frameCounter is clear.
								if (hintPending && !messageOpen) {
									GameResources.timedMessage = false;
									GameResources.drawRightLabel(g, 61);
									if ((Effects.frameCounter & 4) == 0) {
										GameResources.drawFrame(g, 16, 0, 120 - (GameResources.getFrameWidth(16) + 8), 8);
									}
								}

								if (aiming) {
									drawAim(g);
								}

								if (deadline != -1L && !pauseMenu) {
									// Whole seconds left, clamped at zero once the deadline has
									// passed.
									scratch = (int) (deadline - System.currentTimeMillis()) / 1000;
									if (scratch < 0) {
										scratch = 0;
									}

									drawClock(g, scratch, 52, 0);
								}
							}
						} else {
							GameResources.drawMenuText(g);
						}

						if (level < 127) {
							// flashTimer counts down once per painted frame, so the bubble lasts
							// 64 frames after setFlash.
							if (flashTimer > 0 && !pauseMenu) {
								Effects.clipPlayfield(g);
								--flashTimer;
								GameResources.font.drawBubble(g, GameResources.texts[flashKind], flashTarget.x - TileMap.cameraX, flashTarget.y - TileMap.cameraY - 24, 0, 0, 96);
							}

							// bombTimer also counts in painted frames; text 1 shows while it is
							// above 10, and reaching 0 opens message 35.
							if (bombTimer > 0) {
								if (bombTimer > 10) {
									Effects.clipPlayfield(g);
									GameResources.font.drawString(g, GameResources.texts[1], 8, 8, 0);
								}

								if (--bombTimer == 0) {
									GameResources.showMessageAt(35, 96, 64, 5);
								}
							}

							if (scrollEnabled && mapImage != null) {
								// The minimap is seen through a 66-pixel-high window at y 4,
								// offset upward by scrollY.
								g.setClip(0, 4, 120, 66);
								g.drawImage(mapImage, 60, 4 - scrollY, 17);
								// The red arrows blink off on frames where the low two bits of
								// frameCounter are zero.
								if ((Effects.frameCounter & 3) != 0) {
									g.setColor(-65536);
									// The up arrow at the top shows only while there is more map
									// above.
									if (scrollY > 0) {
										g.drawLine(60, 4, 60, 4);
										g.drawLine(59, 5, 61, 5);
										g.drawLine(58, 6, 62, 6);
										g.drawLine(57, 7, 63, 7);
									}


									// The down arrow at the bottom shows only while there is more
									// map below the window.
									if (scrollY < mapImage.getHeight() - 66) {
										g.drawLine(60, 70, 60, 70);
										g.drawLine(59, 69, 61, 69);
										g.drawLine(58, 68, 62, 68);
										g.drawLine(57, 67, 63, 67);
									}
								}
							}

							// For levels other than 0 the vignette opens from bannerTimer-16 as
							// bannerTimer climbs to 80, one step per frame.
							if (bannerTimer > -1 && bannerTimer < 80 && level != 0) {
								drawVignette(g, bannerTimer - 16);
								if (++bannerTimer == 80) {
									bannerTimer = -1;
								}
							} else if (countdown != 0 && phase == 0) {
								drawVignette(g, countdown - 32);

							}

							if (letterbox) {
								Effects.clipPlayfield(g);
								g.setColor(-16777216);
								g.fillRect(0, 0, 120, 8);
								// The lower bar starts at 88, so together with the upper one 8
								// rows are covered at each edge of the 96-row playfield.
								g.fillRect(0, 88, 120, 96);

							}

							if (overlayActive) {
								drawWaves(g);
							}
						}

						g.translate(-4, -16);
					}
					break;
				case 6:
					g.translate(4, 16);
					Effects.clipPlayfield(g);
					if (overlayActive) {
						drawWaves(g);
					}

					// Reuses scratch for the text id: phase 6 shows text 133, every other phase
					// text 112, two lines higher.
					scratch = phase == 6 ? 133 : 112;
					int textY = 48;
					if (scratch == 112) {
						textY = 48 - (GameResources.font.lineHeight() << 1);
					}

					GameResources.font.drawString(g, GameResources.texts[scratch], 120 - GameResources.font.stringWidth(GameResources.texts[scratch]) >> 1, textY, 0);
					g.translate(-4, -16);
					break;
				case 7:
					g.setColor(-16777216);
					g.fillRect(0, 0, 128, 128);
					g.drawImage(foxImage, 0, 0, 20);
					Effects.resetClip(g);
					GameResources.font.drawString(g, GameResources.texts[105], 128 - GameResources.font.stringWidth(GameResources.texts[105]) >> 1, 128 - GameResources.font.lineHeight() * 3 - 3, 0);
					GameResources.font.drawString(g, GameResources.texts[106], 128 - GameResources.font.stringWidth(GameResources.texts[106]) >> 1, 128 - (GameResources.font.lineHeight() << 1) - 3, 0);
					GameResources.font.drawString(g, GameResources.texts[107], 128 - GameResources.font.stringWidth(GameResources.texts[107]) >> 1, 128 - GameResources.font.lineHeight() - 3, 0);
			}
		}
	}

	/**
	 * Draws text 137 centred in a black strip one line plus 2 pixels high, with red rules above
	 * and below at y and below the strip.
	 */
	private static void drawBanner(Graphics g, int y) {
		Effects.resetClip(g);
		g.setColor(-16777216);
		g.fillRect(0, y + 1, 128, GameResources.font.lineHeight() + 2);
		g.setColor(-65536);
		g.drawLine(0, y, 128, y);
		g.drawLine(0, y + GameResources.font.lineHeight() + 3, 128, y + GameResources.font.lineHeight() + 3);
		GameResources.font.drawString(g, GameResources.texts[137], 128 - GameResources.font.stringWidth(GameResources.texts[137]) >> 1, y + 1, 0);
	}


	/**
	 * shrink is doubled and floored at 0 so that the black frame around the 30x43 box at
	 * vignetteX/vignetteY tightens toward it as the argument drops.
	 */
	private static void drawVignette(Graphics g, int shrink) {
		// The box's corner in playfield coordinates after the camera offset.
		int screenX = vignetteX - TileMap.cameraX;
		int screenY = vignetteY - TileMap.cameraY;
		Effects.clipPlayfield(g);
		g.setColor(-16777216);
		scratch = shrink;
		if (scratch < 0) {
			scratch = 0;
		}

		// Example: shrink 8 gives a 16-pixel gap around the 30x43 box; shrink 0 or less leaves
		// only the box open.
		scratch <<= 1;
		g.fillRect(0, 0, 120, vignetteY - TileMap.cameraY - scratch);
		g.fillRect(0, screenY + 43 + scratch, 120, 96 - (screenY + 43) - scratch);
		g.fillRect(0, 0, screenX - scratch, 96);
		g.fillRect(screenX + 30 + scratch, 0, 120 - (screenX + 30) - scratch, 96);
	}

	private static void drawAim(Graphics g) {
		// In free-aim state 5 the marker sits exactly on the target and always uses frame 25.
		if (player.state == 5) {
			drawX = targetX;
			drawY = targetY;
			GameResources.drawFrame(g, 25, 0, drawX - TileMap.cameraX, drawY - TileMap.cameraY);
			return;
		}

		// Frame 25 marks a locked target and 24 a free point.
		GameResources.drawFrame(g, targetActor == null ? 24 : 25, 0, drawX - TileMap.cameraX, drawY - TileMap.cameraY);
		if ((Effects.frameCounter & 3) == 0) {
			// Shift binds looser than plus and minus, so the marker moves half the remaining gap,
			// plus a random -1 to 4 offset on every fourth frame; from drawX 10 to targetX 30 it
			// moves to 20.
			drawX += targetX + GameResources.randomRange(-1, 4) - drawX >> 1;
			drawY += targetY + GameResources.randomRange(-1, 4) - drawY >> 1;
		} else {
			// Without jitter the marker halves the gap each frame and so settles on the target.
			drawX += targetX - drawX >> 1;
			drawY += targetY - drawY >> 1;
		}
	}

	/**
	 * Only the first call takes effect; pauseStart marks when the timer stops, and resume shifts
	 * deadline by the time since.
	 */
	public static final void pause() {
		if (!paused) {
			scrollY = 0;
			pauseStart = System.currentTimeMillis();
			paused = true;
			GameResources.setMenu(7);
		}
	}

	public static final void resume() {
		scrollEnabled = false;
		paused = false;
		if (deadline != -1L) {
			// Example: paused at 10000 ms and resumed at 13000 ms, a deadline of 60000 becomes
			// 63000, so paused time does not count.
			deadline += System.currentTimeMillis() - pauseStart;
		}
	}

	/**
	 * -1 for either stage leaves that value as it is; needUpdate becomes needsRedraw, and
	 * introDrawn is cleared so drawStage 5 starts with a full clear.
	 */
	public static final void setScene(int nextStage, int nextDrawStage, boolean needUpdate) {
		if (nextDrawStage != -1) {
			drawStage = nextDrawStage;
		}

		if (nextStage != -1) {
			stage = nextStage;
		}

		needsRedraw = needUpdate;
		introDrawn = false;
	}

	/**
	 * Up and down are checked before left and right, so holding up with down gives a north
	 * direction; -1 means no direction key.
	 */
	private static byte readDirection() {
		byte direction;
		if (Effects.isAnyKeyDown(Effects.keysUp)) {
			if (Effects.isAnyKeyDown(Effects.keysLeft)) {
				direction = Actor.Northwest;
			} else if (Effects.isAnyKeyDown(Effects.keysRight)) {
				direction = Actor.Northeast;
			} else {
				direction = Actor.North;
			}
		} else if (Effects.isAnyKeyDown(Effects.keysDown)) {
			if (Effects.isAnyKeyDown(Effects.keysLeft)) {
				direction = Actor.Southwest;
			} else if (Effects.isAnyKeyDown(Effects.keysRight)) {
				direction = Actor.Southeast;
			} else {
				direction = Actor.South;
			}
		} else if (Effects.isAnyKeyDown(Effects.keysLeft)) {
			direction = Actor.West;
		} else if (Effects.isAnyKeyDown(Effects.keysRight)) {
			direction = Actor.East;
		} else {
			direction = -1;
		}

		return direction;
	}

	/**
	 * amount 0 is the per-frame call that eases displayHealth and redraws the bar; any other
	 * amount changes player.health unless flag 64 is set.
	 */
	public static final void adjustHealth(int amount) {
		if (amount == 0) {
			if (displayHealth > player.health) {
				// Steps one eighth of the gap plus 1, which never overshoots; from 200 toward 120
				// the gap is 80 and the next value is 189.
				displayHealth = (short) (displayHealth - (displayHealth - player.health >> 3) - 1);
			} else if (displayHealth < player.health) {
				displayHealth = (short) (displayHealth + (player.health - displayHealth >> 3) + 1);
			}

			// Scales 0..200 display health onto 0..healthBarWidth; at 100 health with healthBarWidth
			// 40 this gives 20.
			GameResources.frameData[healthBarGroup][healthBarByte] = (byte) (displayHealth * healthBarWidth / 200);
		} else if ((player.flags & 64) == 0) {
			// Health stays within 0..200; only a result below zero sets state 9.
			player.health += amount;
			if (player.health < 0) {
				player.health = 0;
				player.setState((byte) 9);
			} else if (player.health > 200) {
				player.health = 200;
			}

			// The bar itself is rescaled later by the amount-0 calls, as displayHealth catches up.
			GameResources.updateSlide(0, true);

		}
	}

	/**
	 * Runs after TileMap.loadLevel, since it reads TileMap.actors[0] as the player.
	 */
	private static void resetLevel() {
		Effects.frameCounter = 0;
		recoil = 0;
		shotsFired = 0;
		healthPickups = 0;
		packPickups = 0;
		ammoPickups = 0;
		boostPickups = 0;
		enemiesKilled = 0;
		tallyE = 0;
		timesHurt = 0;
		hintState = 0;
		hintTicks = 0;
		cooldown = 0;
		Actor.shotX = -1;
		endRequested = false;
		paused = false;
		overlayActive = false;
		sceneActive = true;
		scrollEnabled = false;
		letterbox = false;
		countdown = 0;
		player = TileMap.actors[0];
		// displayHealth takes the loaded health before health is set to 200, so the bar eases up
		// to full from that value.
		displayHealth = player.health;
		cameraTarget = player;
		player.health = 200;
		keys = 0;
		alarmed = false;
		cheatHoldTicks = 0;
		phase = 0;
		pendingX = -1;
		pendingY = -1;
		// levelParams holds 4 bytes per level (objectivesLeft, hostagesLeft, cardsA, cardsC), so
		// its 40 bytes cover levels 0..9. tagTable and the 2-per-level hintIds have the same limit.
		hostagesLeft = levelParams[(level << 2) + 1];
		objectivesLeft = levelParams[level << 2];
		cardsA = levelParams[(level << 2) + 2];
		cardsC = levelParams[(level << 2) + 3];
		// These saved copies are what runLoop restores when the level ends in failure.
		savedStartX = startX;
		savedStartY = startY;
		savedCardsC = cardsC;
		savedCardsA = cardsA;
		// FLAG_1 and FLAG_2 mark that hostagesLeft and objectivesLeft are at zero; updateHint waits
		// for both before its second hint.
		if (hostagesLeft == 0) {
			statusFlags |= GameMain.FLAG_1;
		} else {
			statusFlags &= ~FLAG_1;
		}

		if (objectivesLeft == 0) {
			statusFlags |= FLAG_2;
		} else {
			statusFlags &= ~FLAG_2;
		}

		isTalking = false;
		aiming = false;
		barMax = 100;
		barValue = -1;
		hintPending = false;
		chargeTicks = 0;
		messageDelay = -1;
		delayedMessage = 0;
		loadTags();
		hasSpecialItem = false;
		// Ammo is topped up to at least 25 at every level start.
		if (ammo < 25) {
			ammo = 25;

		}
	}

	/**
	 * Init statistics
	 */
	public static final void resetStats() {
		// Clearing statusFlags also clears FLAG_64, so the out-of-ammo message can show again.
		statusFlags = 0;
		startX = 25;
		startY = 18;
		ammo = 15;
		lives = 3;
		keys = 0;
		throwables = 0;
		hasSpecialItem = false;
		cardsA = 0;
		cardsC = 0;
		alertFlag = false;
	}

	public static final void updateMovement() {
		// State 5 is free aiming, so direction keys move the aim point instead of the player.
		if (player.state != 5) {
			byte direction;
			if ((direction = readDirection()) == -1) {
				// With no direction key, state 1 returns to 0 and state 4 returns to 3, each with
				// its idle animation.
				if (player.state == 1) {
					player.extraAnim.setAnimation((byte) 7);
					player.headAnim.setAnimation((byte) 0);
					player.state = 0;

				} else if (player.state == 4) {
					player.extraAnim.setAnimation((byte) 7);

					player.state = 3;
				}
			} else if (direction == player.direction) {
				// Holding the current direction turns state 0 into 1 and state 3 into 4 and moves;
				// states 2 and 7 do not move.
				if (player.state == 0) {
					player.extraAnim.setAnimation((byte) 8);
					player.headAnim.setAnimation((byte) 1);
					player.state = 1;
					player.moveAlongDirection((short) 320, (short) 240);

				} else if (player.state == 3) {
					player.extraAnim.setAnimation((byte) 8);
					player.state = 4;
					player.moveAlongDirection((short) 320, (short) 240);

				} else if (player.state != 2 && player.state != 7) {
					player.moveAlongDirection((short) 320, (short) 240);

				}
			} else {
				// A new direction turns the player unless in state 2; state 1 only turns this
				// frame and moves from the next.
				if (player.state != 2) {
					player.direction = direction;
				}

				if (player.state != 1 && player.state != 2) {
					player.moveAlongDirection((short) 320, (short) 240);

				}
			}
		}
	}

	private static void fireShot() {
		// The target is refreshed every frame of the shot, even when no shot lands this frame.
		findTarget(40);
		// subtype 1 is the frame where a shot takes effect; it is reset to 0 so that it counts
		// once.
		if (player.subtype == 1) {
			++shotsFired;
			GameResources.queueSound(1);
			player.subtype = 0;
			--ammo;
			GameResources.updateSlide(2, false);
			// The shot point is set before the hit target's script 14 runs.
			Actor.setShotTarget(player.x, player.y);
			if (targetActor != null) {
				targetActor.executeScript((byte) 14, startX, (byte) -1);
			}
		}
	}

	public static final void updateGame() {
		// recoil counts down one per frame whatever else happens.
		if (recoil > 0) {
			--recoil;

		}

		// Level 0 counts bannerTimer down to -1 and then shows flash text 28; other levels skip
		// all input while the banner runs.
		if (level == 0) {
			if (bannerTimer >= 0) {
				--bannerTimer;

				if (bannerTimer == -1) {
					setFlash((byte) 28);


				}
			}
		} else if (bannerTimer != -1) {

			return;
		}

		// Flag 64 on the player blocks every control below.
		if ((player.flags & 64) == 0) {
			if (letterbox) {
				TileMap.centerOn(cameraTarget);
			} else {
				// Each fresh press of key 10 restarts the hold count.
				if (Effects.wasKeyPressed(10)) {
					cheatHoldTicks = 0;
				}

				if (Effects.isKeyHeld(10)) {
					if (codeEntered) {
						++cheatHoldTicks;
					}
				} else {
					// Releasing key 10 after more than 150 frames of holding sets both done flags,
					// the alarm and full keys, cards, ammo and throwables.
					if (cheatHoldTicks > 150) {
						statusFlags |= FLAG_1;
						statusFlags |= FLAG_2;
						alarmed = true;
						keys = 5;
						cardsA = 5;
						cardsC = 5;
						ammo = 100;
						throwables = 15;
					}

					cheatHoldTicks = 0;
				}

				if (pauseMenu) {
					// In the pause menu key 10 toggles the objectives list and key 13 closes the
					// menu.
					if (Effects.wasKeyPressed(10)) {
						showObjectives = !showObjectives;
					}

					if (Effects.wasKeyPressed(13)) {
						// Moves the deadline on by the time the menu was open, as resume does.
						if (deadline != -1L) {
							deadline += System.currentTimeMillis() - pauseStart;
						}

						showObjectives = false;
						pauseMenu = false;
					}
				} else {
					// Untimed messages take the direction and choice keys; key 12 picks choice 0
					// and key 13 choice 1.
					if (messageOpen && !GameResources.timedMessage) {
						if (Effects.isAnyKeyDown(Effects.keysUp)) {
							GameResources.scrollMessage((byte) 0);
						} else if (Effects.isAnyKeyDown(Effects.keysDown)) {
							GameResources.scrollMessage((byte) 1);
						}

						if (Effects.wasKeyPressed(12)) {
							GameResources.selectMessageChoice((byte) 0);
						}

						if (Effects.wasKeyPressed(13)) {
							GameResources.selectMessageChoice((byte) 1);
						}

					} else if (hintPending && Effects.wasKeyPressed(13)) {
						hintPending = false;
						GameResources.showMessageAt(hintId, 96, 64, 5);

					} else {
						if (Effects.wasKeyPressed(13)) {
							// Opening the pause menu records pauseStart and refreshes the five HUD
							// slides.
							pauseStart = System.currentTimeMillis();
							pauseMenu = true;
							GameResources.updateSlide(3, false);
							GameResources.updateSlide(4, false);
							GameResources.updateSlide(2, false);
							GameResources.updateSlide(1, false);
							GameResources.updateSlide(0, false);
						} else if (Effects.wasKeyPressed(12)) {
							// Key 12 pauses and builds a fresh minimap; scrolling is allowed only
							// once alarmed is set, and the frame ends here.
							pause();
							mapImage = null;
							mapImage = TileMap.buildMinimap();
							if (alarmed) {

								scrollEnabled = true;
							}

							return;
						}

						// A delayed message counts down one per frame and opens when the counter
						// passes from 0 to -1.
						if (messageDelay >= 0) {
							--messageDelay;
							if (messageDelay == -1) {
								GameResources.showMessageAt(delayedMessage, 96, 64, 5);
							}
						}

						if (cooldown > 0) {
							--cooldown;
						}

						// Player control and camera run only while no end countdown is active.
						if (countdown == 0) {
							updateMovement();
							switch (player.state) {
								case 0:
									if (Effects.isAnyKeyDown(Effects.keysFire)) {
										// With ammo the player enters aiming state 3; without,
										// message 41 shows once until FLAG_64 is cleared.
										if (ammo > 0) {

											player.setState((byte) 3);
											beginAim();

										} else if ((statusFlags & FLAG_64) == 0) {
											statusFlags |= FLAG_64;
											GameResources.showMessage(41, 96, 32, 5, true);
										}
									} else if (chargeTicks != 0) {
										if (Effects.isKeyHeld(0)) {
											++chargeTicks;
											// Example: charge starts at 1 on the press frame and
											// reaches 17 after 16 more held frames, which enters
											// state 5.
											if (chargeTicks > 16) {

												player.setState((byte) 5);
												chargeTicks = 0;

											}

										} else {

											player.setState((byte) 6);
											findTarget(40);
											pendingX = targetX;
											pendingY = targetY;
											chargeTicks = 0;
										}
									} else if (Effects.wasKeyPressed(0) && throwables > 0) {
										++chargeTicks;

									}
									break;
								case 1:
									// Firing while moving enters state 4 and keeps an aim marker
									// already shown.
									if (Effects.isAnyKeyDown(Effects.keysFire)) {
										if (ammo > 0) {
											player.setState((byte) 4);
											if (!aiming) {
												beginAim();

											}

											findTarget(40);
										} else if ((statusFlags & FLAG_64) == 0) {
											statusFlags |= FLAG_64;
											GameResources.showMessage(41, 96, 32, 5, true);
										}
									}
									break;
								case 3:
									// Subtype 4 ends the shot and returns to the matching
									// non-firing state.
									if (player.subtype == 4) {
										player.setState((byte) 0);
									} else {
										// A shot is cut off when fire is released or ammo
										// runs out; subtype 3 stops further fireShot calls.
										if (player.subtype == 2 && (!Effects.isAnyKeyDown(Effects.keysFire) || ammo == 0)) {
											player.subtype = 3;
											player.flags |= 32;
										}

										if (player.subtype != 3) {
											fireShot();
											if (targetActor != null) {
												// While standing the player also turns toward the
												// locked target.
												player.aimAt(targetActor);
											}
										}
									}
									break;
								case 4:
									if (player.subtype == 4) {
										player.setState((byte) 1);
									} else {
										if (player.subtype == 2 && (!Effects.isAnyKeyDown(Effects.keysFire) || ammo == 0)) {
											player.subtype = 3;
											player.flags |= 32;
										}

										if (player.subtype != 3) {
											fireShot();
										}
									}
									break;
								case 5:
									// free aiming: the target point follows the direction keys within 64 pixels of the player
									player.setDirectionTo(targetX, targetY);
									// Fire throws at the current aim point; key 0 cancels without
									// throwing.
									if (Effects.wasAnyKeyPressed(Effects.keysFire)) {
										player.setState((byte) 6);
										pendingX = targetX;
										pendingY = targetY;
										break;
									}

									if (Effects.wasKeyPressed(0)) {
										chargeTicks = 0;
										player.setState((byte) 0);
										break;
									}

									// Each direction key moves the aim point 2 pixels per frame,
									// clamped to a 64-pixel square around the player.
									if (Effects.isAnyKeyDown(Effects.keysLeft)) {
										targetX -= 2;
										if (targetX < player.x - 64) {
											targetX = player.x - 64;
										}
									}

									if (Effects.isAnyKeyDown(Effects.keysRight)) {
										targetX += 2;
										if (targetX > player.x + 64) {
											targetX = player.x + 64;
										}
									}

									if (Effects.isAnyKeyDown(Effects.keysUp)) {
										targetY -= 2;
										if (targetY < player.y - 64) {
											targetY = player.y - 64;
										}
									}

									if (Effects.isAnyKeyDown(Effects.keysDown)) {
										targetY += 2;
										if (targetY > player.y + 64) {
											targetY = player.y + 64;
										}
									}
									break;
								case 6:
									if (player.subtype == 1) {
										--throwables;
										GameResources.updateSlide(1, true);
										Actor shot = TileMap.spawnActor(11, player.x, player.y, -1, -1, false);
										if (shot != null) {
											// Velocity is one eighteenth of the offset, shifted
											// left 8; the division truncates first, so an offset
											// of 100 gives 5, stored as 1280.
											shot.xVelocity = shot.xDesired = (pendingX - player.x) / 18 << 8;
											shot.yVelocity = shot.yDesired = (pendingY - player.y) / 18 << 8;
										}
										// A throwable is spent only on subtype 1 of state 6, so a throw
										// happens once per state.
										player.setState((byte) 0);
									}
									break;
								case 7:
									if (player.subtype == 1) {
										// State 7 ends on subtype 1 in state 0 or 1, depending on
										// whether the player still has a desired velocity.
										if (player.xDesired == 0 && player.yDesired == 0) {
											player.setState((byte) 0);
										} else {
											player.setState((byte) 1);
										}
									}
									break;
								default:
									break;
							}

							// In free aim the camera centres halfway between player and aim point;
							// with a pending throw point, halfway to that point.
							if (player.state == 5) {
								TileMap.centerCamera(player.x + targetX >> 1, player.y + targetY >> 1);
							} else if (pendingX == -1) {
								TileMap.centerOn(cameraTarget);
							} else {
								TileMap.centerCamera(player.x + pendingX >> 1, player.y + pendingY >> 1);

							}
						}
					}
				}
			}
		}
	}

	/**
	 * Picks a target and starts drawing the aim marker there.
	 */
	public static final void beginAim() {
		findTarget(40);
		drawX = targetX;
		drawY = targetY;
		aiming = true;
	}

	/**
	 * range goes to computeAimPoint to place the default point; candidates are limited separately
	 * by isInRange with 7.
	 */
	public static final void findTarget(int range) {
		// Starting distance larger than any squared offset expected on screen, so the first
		// qualifying actor always wins.
		int bestDistance = 10000000;
		targetActor = null;
		player.computeAimPoint(range);
		targetX = Actor.aimX;
		targetY = Actor.aimY;

		for (int i = 0; i < TileMap.actors.length; ++i) {
			// Candidates must be active, have flag 8, be on screen, lack flag 64, be in range and
			// in sight; the nearest by the squared length of Actor.dirX/dirY, as they stand after
			// those calls, wins.
			if (TileMap.actors[i].active && (TileMap.actors[i].flags & 8) != 0 && TileMap.actors[i].onScreen && (TileMap.actors[i].flags & 64) == 0 && player.isInRange(TileMap.actors[i], 7) && player.hasLineOfSightTo(TileMap.actors[i]) && bestDistance > (scratch = Actor.dirX * Actor.dirX + Actor.dirY * Actor.dirY)) {
				targetActor = TileMap.actors[i];
				bestDistance = scratch;
			}
		}

		if (targetActor == null) {
			// With no actor, a line blocked before the aim point moves the point back to where the
			// trace hit.
			if (!player.traceLine(targetX, targetY)) {
				targetBlocked = true;
				targetX = Actor.hitX;
				targetY = Actor.hitY;
			}
		} else {
			targetBlocked = false;
			targetX = targetActor.x;
			targetY = targetActor.y;
		}
	}

	public static final void completeObjective(byte messageId) {
		--objectivesLeft;
		GameResources.showMessageAt(messageId, 96, 64, 5);
		// FLAG_2 is set when the count reaches zero, which updateHint needs for the second hint.
		if (objectivesLeft == 0) {
			statusFlags |= FLAG_2;
		}
	}

	public static final void drawIcon(Graphics g, int x, int y, int count, int frameIdx) {
		Effects.clipPlayfield(g);
		GameResources.drawFrame(g, frameIdx, 0, x, y);
		x += 8;
		// A negative count draws only the icon, with no number 8 pixels to its right.
		if (count >= 0) {
			GameResources.drawNumber(g, x, y, count);
		}
	}

	public static final void drawGauge(Graphics g, int x, int y, int width, int height, int value, int max) {
		// fill is value/max scaled to 0..256; with max 100 and value 50, 65536/100 is 655, times
		// 50 is 32750, shifted down is 127.
		int fill = 65536 / max * value >> 8;
		Effects.clipPlayfield(g);
		g.setColor(-16777216);
		g.drawRect(x - 1, y - 1, width, height + 1);
		// The red part is 256-fill and the green part fill, over a fixed blue 0x20; at fill 127
		// that is red 129, green 127.
		g.setColor(0xff000020 | 256 - fill << 16 & 0xff0000 | fill << 8 & 0xff00);
		// The filled width is fill/256 of width; at fill 127 and width 50 it is 24 pixels.
		g.fillRect(x, y, fill * width >> 8, height);
	}

	private static void drawClock(Graphics g, int totalSeconds, int x, int y) {
		Effects.clipPlayfield(g);
		// Formats m:ss with the seconds zero-padded; 75 gives 1:15 and 65 gives 1:05.
		String s = (new StringBuffer()).append(totalSeconds / 60).append(":").append(totalSeconds % 60 < 10 ? "0" : "").append(totalSeconds % 60).toString();
		GameResources.font.drawString(g, s, x, y, 0);
	}

	/**
	 * Carries out numbered effects from message choices; most close the open message first.
	 */
	public static final void onEvent(int type) {
		switch (type) {
			case 0:
				Effects.randomSeed = 1717986918;
				GameResources.closeMessage();
				break;
			case 1:
				GameResources.closeMessage();
				break;
			case 2:
			case 3:
			case 4:
			default:
				break;
			case 5:
			case 10:
				++keys;
				GameResources.updateSlide(3, false);
				GameResources.closeMessage();
				break;
			case 7:
			case 14:
				GameResources.closeMessage();
				sceneActive = false;
				// Phase 1 makes runLoop restart the same level with at least 25 ammo.
				phase = 1;
				break;
			case 8:
				++cardsC;
				GameResources.closeMessage();
				break;
			case 9:
				GameResources.closeMessage();
				alarmed = true;
				break;
			case 11:
				GameResources.closeMessage();
				++cardsA;
				break;
			case 12:
				GameResources.closeMessage();
				++cardsC;
				break;
			case 13:
				Effects.randomSeed = 1717986918;
				GameResources.closeMessage();
				// Starts a five-minute timer, which runLoop checks each frame and render shows as
				// m:ss.
				deadline = System.currentTimeMillis() + 300000L;
				break;
			case 15:
				Effects.randomSeed = 1717986918;
				GameResources.closeMessage();
				deadline = System.currentTimeMillis() + 300000L;
		}
	}

	/**
	 * Update hint state
	 */
	private static void updateHint() {
		// States advance 0, 1, 2, 3 and then stay; hintTicks counts frames of the level update.
		switch (hintState) {
			case 0:
				++hintState;
				// The first hint comes 256 updates after the level starts.
				hintTicks = 256;
				break;
			case 1:
				if (--hintTicks == 0) {
					++hintState;
					if (hintIds[level << 1] != -1) {
						hintPending = true;
						hintId = hintIds[level << 1];
					}
				}
				break;
			case 2:
				// Until both flags are set, the fallthrough keeps decrementing hintTicks below
				// zero; on the frame both are set, it is reset to 160, so the second hint comes
				// 160 updates later.
				if ((statusFlags & (GameMain.FLAG_1 | GameMain.FLAG_2)) == (GameMain.FLAG_1 | GameMain.FLAG_2)) {
					++hintState;
					hintTicks = 160;
					break;
				}
				// otherwise continues into the countdown of the next state
			case 3:
				if (--hintTicks == 0) {
					++hintState;
					// A -1 entry means the level has no second hint and the state machine simply
					// ends.
					if (hintIds[(level << 1) + 1] != -1) {
						hintPending = true;
						hintId = hintIds[(level << 1) + 1];
					}
				}
				break;
			default:
				break;
		}
	}

	public static final void drawWaves(Graphics g) {
		Effects.clipPlayfield(g);
		// Arrays are built lazily on first draw and kept until stage 6 drops them.
		if (waveOffsets == null) {
			waveOffsets = new int[10];
			waveSpeeds = new short[10];

			for (int i = 0; i < 10; ++i) {
				// Offsets are in 8-bit fixed point, so -24576 is -96 pixels and each column starts
				// hidden above the playfield.
				waveOffsets[i] = -24576;
				// Speeds of 192 to 768 move a column 0.75 to 3 pixels per frame; at 256 a column
				// takes 96 frames to start showing.
				waveSpeeds[i] = (short) GameResources.randomRange(192, 768);
			}
		}

		g.setColor(1607401472);
		for (int i = 0; i < 10; ++i) {
			waveOffsets[i] += waveSpeeds[i];
			// Ten 12-pixel columns span the 120-pixel playfield, each growing downward from y -12
			// as its offset rises.
			g.fillRoundRect(i * 12, -12, 12, waveOffsets[i] >> 8, 6, 6);
		}
	}

	public static final void setFlash(byte kind) {
		// render shows the bubble over the player for 64 painted frames.
		flashTimer = 64;
		flashKind = kind;
		flashTarget = player;
	}

	/**
	 * Load mission tags
	 */
	public static final void loadTags() {
		// tagTable is indexed by level directly, so only levels 0..9 have tags.
		tagCount = (byte) tagTable[level].length;
		tagC = -1;
		tagB = -1;
		tagA = -1;
		if (tagCount != 0)               // è stato caricato qualche (1,2 o 3) tag
		{
			if (tagCount >= 1)                    // carica primo tag
			{
				tagA = tagTable[level][0];
			}

			if (tagCount >= 2)                    // carica secondo tag
			{
				tagB = tagTable[level][1];
			}

			if (tagCount == 3)                    // carica terzo tag
			{
				tagC = tagTable[level][2];
			}
		}
	}

	/**
	 * Base 70, raised to 80 when tagA is met, then 10 more each for tagB and tagC; an unused tag
	 * is -1, and meetsCondition's default returns true, so it always adds its 10.
	 */
	public static final byte computeScore() {
		byte score = 70;
		// Example: level 0 has the single tag 7, needing 2 kills; one kill scores 70+10+10 = 90,
		// two kills score 100.
		if (meetsCondition(tagA)) {
			score = 80;

		}

		if (meetsCondition(tagB)) {
			score += 10;

		}

		if (meetsCondition(tagC)) {
			score += 10;
		}

		return score;
	}

	/**
	 * Each tag tests one of the per-level counters against a fixed threshold; any other value,
	 * including -1, counts as met.
	 */
	public static final boolean meetsCondition(byte tag) {
		switch (tag) {
			case 0:
				if (tallyE == 0) {
					return true;

				}
				return false;
			case 1:
				if (timesHurt == 0) {
					return true;

				}
				return false;
			case 2:
				if (healthPickups >= 5) {
					return true;

				}
				return false;
			case 3:
				if (ammoPickups >= 5) {
					return true;

				}
				return false;
			case 4:
				if (boostPickups != 0) {
					return true;

				}
				return false;
			case 5:
				if (enemiesKilled >= 10) {
					return true;

				}
				return false;
			case 6:
				if (packPickups >= 5) {
					return true;

				}
				return false;
			case 7:
				if (enemiesKilled >= 2) {
					return true;

				}
				return false;
			case 8:
				if (healthPickups >= 3) {
					return true;

				}
				return false;
			case 9:
				if (packPickups >= 2) {
					return true;

				}
				return false;
			case 10:
				if (packPickups >= 3) {
					return true;

				}
				return false;
			case 11:
				if (enemiesKilled >= 7) {
					return true;

				}
				return false;
			case 12:
				if (ammoPickups >= 3) {
					return true;

				}
				return false;
			case 13:
				if (enemiesKilled >= 5) {
					return true;

				}
				return false;
			case 14:
				if (enemiesKilled >= 6) {
					return true;

				}
				return false;
			case 15:
				if (packPickups >= 1) {
					return true;

				}
				return false;
			case 16:
				if (healthPickups >= 1) {
					return true;

				}
				return false;
			case 17:
				if (healthPickups >= 2) {
					return true;

				}
				return false;
			case 18:
				if (healthPickups >= 4) {
					return true;

				}
				return false;
			case 19:
				if (ammoPickups >= 1) {
					return true;

				}
				return false;
			case 20:
				if (ammoPickups >= 4) {
					return true;

				}
				return false;
			case 21:
				if (enemiesKilled >= 12) {
					return true;

				}
				return false;
			default:
				return true;
		}
	}

	/**
	 * Builds the label text, a separator, one of two marker characters chosen by meetsCondition,
	 * and for counted tags the progress from formatRatio; the limits match meetsCondition case by
	 * case and unknown tags give an empty string.
	 */
	public static final String describeCondition(byte tag) {
		switch (tag) {
			case 0:
				return (new StringBuffer()).append(GameResources.texts[124]).append("|").append(meetsCondition(tag) ? "{" : "}").toString();
			case 1:
				return (new StringBuffer()).append(GameResources.texts[130]).append("|").append(meetsCondition(tag) ? "{" : "}").toString();
			case 2:
				return (new StringBuffer()).append(GameResources.texts[125]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(healthPickups, 5)).toString();
			case 3:
				return (new StringBuffer()).append(GameResources.texts[126]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(ammoPickups, 5)).toString();
			case 4:
				return (new StringBuffer()).append(GameResources.texts[129]).append("|").append(meetsCondition(tag) ? "{" : "}").toString();
			case 5:
				return (new StringBuffer()).append(GameResources.texts[131]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(enemiesKilled, 10)).toString();
			case 6:
				return (new StringBuffer()).append(GameResources.texts[127]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(packPickups, 5)).toString();
			case 7:
				return (new StringBuffer()).append(GameResources.texts[131]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(enemiesKilled, 2)).toString();
			case 8:
				return (new StringBuffer()).append(GameResources.texts[125]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(healthPickups, 3)).toString();
			case 9:
				return (new StringBuffer()).append(GameResources.texts[127]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(packPickups, 2)).toString();
			case 10:
				return (new StringBuffer()).append(GameResources.texts[127]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(packPickups, 3)).toString();
			case 11:
				return (new StringBuffer()).append(GameResources.texts[131]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(enemiesKilled, 7)).toString();
			case 12:
				return (new StringBuffer()).append(GameResources.texts[126]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(ammoPickups, 3)).toString();
			case 13:
				return (new StringBuffer()).append(GameResources.texts[131]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(enemiesKilled, 5)).toString();
			case 14:
				return (new StringBuffer()).append(GameResources.texts[131]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(enemiesKilled, 6)).toString();
			case 15:
				return (new StringBuffer()).append(GameResources.texts[127]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(packPickups, 1)).toString();
			case 16:
				return (new StringBuffer()).append(GameResources.texts[125]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(healthPickups, 1)).toString();
			case 17:
				return (new StringBuffer()).append(GameResources.texts[125]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(healthPickups, 2)).toString();
			case 18:
				return (new StringBuffer()).append(GameResources.texts[125]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(healthPickups, 4)).toString();
			case 19:
				return (new StringBuffer()).append(GameResources.texts[126]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(ammoPickups, 1)).toString();
			case 20:
				return (new StringBuffer()).append(GameResources.texts[126]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(ammoPickups, 4)).toString();
			case 21:
				return (new StringBuffer()).append(GameResources.texts[131]).append("|").append(meetsCondition(tag) ? "{" : "}").append(" ").append(formatRatio(enemiesKilled, 12)).toString();
			default:
				return "";
		}
	}

	/**
	 * A value above max is shown as max, so 7 pickups against 5 read 5/5.
	 */
	public static final String formatRatio(int value, int max) {
		return value > max ? (new StringBuffer()).append(Integer.toString(max)).append("/").append(Integer.toString(max)).toString() : (new StringBuffer()).append(Integer.toString(value)).append("/").append(Integer.toString(max)).toString();
	}

	/**
	 * Counts keys with bit 2 set in keyStates, and only acts when at least one is set.
	 */
	public static final void checkCode() {
		int pressed = 0;
		for (int i = 0; i < Effects.keyStates.length; ++i) {
			if ((Effects.keyStates[i] & 2) != 0) {
				++pressed;

			}
		}

		if (pressed != 0) {
			// The expected key advances the match; any other press starts over at 0 without being
			// tried as the first key.
			if (Effects.wasKeyPressed(codeSequence[codeIndex])) {
				++codeIndex;
				if (codeIndex == codeSequence.length) {
					// After all eight keys in order, the flag is set and matching starts over from
					// the first key.
					codeEntered = true;
					codeIndex = 0;
				}
			} else {
				codeIndex = 0;
			}
		}
	}
}
