/*
 * Runs one game session, with all of its state held in static fields. update() advances one tick
 * and adds 60 to elapsedTime; in that tick it moves the player, the enemies on their precomputed
 * paths, the shots, the bomb areas, the explosions and the particles, and then steps the level
 * state machine. drawGame() paints the same state by mapping world units to pixels: a span of
 * 20000 world units, from -10000 to 10000, covers the play area. Three separate counters drive the
 * flow: state is changed by changeState, phase (the player's life cycle) by setMode, and mode (the
 * weapon) by setPhase. Several groups of parallel DataLists must stay index-aligned, so every add
 * and remove touches each list of a group. The caller must run initGame and loadAchievements
 * before resetGame, and resetGame before update.
 */
package unnamed;

public abstract class GameView extends BaseCanvas {

	/**
	 * Set to true only as the last step of initGame, after every list and vector exists.
	 */
	protected static boolean gameInitialized = false;
	protected static short[] pressKeyLines;
	protected static int areaHeight;
	protected static int areaWidth;
	private static int centerX;
	private static int centerY;
	private static boolean compactLayout;
	private static int cellWidth;
	private static int cellHeight;
	private static int cursorGridY;
	private static int cursorGridX;
	private static int cursorGridMinX;
	private static int cursorGridMinY;
	/**
	 * The previous grid column minus the new one after a keyboard move, so -1 means one step
	 * right; it is 0 on any tick without a move.
	 */
	protected static int cursorDeltaX;
	/**
	 * In world units: the grid column and row from -13 to 13 scale to -10000..10000, the edges of
	 * the play area.
	 */
	static Vec2 playerPos;
	private static Rect hitArea;
	/**
	 * In screen pixels, unlike playerPos; it is kept in step with playerPos by handleInput and
	 * onPointer.
	 */
	static Vec2 cursorPos;
	/**
	 * Sprite frame for the player's heading: 0 idle, 1 up, 2 right, 3 down, 4 left.
	 */
	private static int facing;
	/**
	 * Direction index used by the pad drawing and the bomber: 0 up, 1 right, 2 down, 3 left.
	 */
	private static int facingDir;
	/**
	 * Written only by setMode: 1 enter, 2 respawn grace, 3 active, 4 dying, 5 game over, 6 leaving
	 * the level.
	 */
	static int phase;
	private static int phaseTime;
	private static int detectRadius;
	/**
	 * Drops by one in setMode(4); phase 4 reads it to choose respawn or game over.
	 */
	static int lives;
	protected static SaveSlot colors;
	public static PathBuilder pathBuilder;
	protected static int musicTrack;
	protected static boolean paused;
	protected static int touchState;
	protected static Vec2 touchPoint;
	protected static boolean keyActivity;
	protected static boolean backReleased;
	protected static boolean touchPressed;
	private static boolean tapped;
	private static boolean fireTapped;
	private static Rect padArea;
	private static int[] tmpPath;
	/**
	 * Created with element type 32 in initGame; createEnemy refuses to add to it if the type
	 * differs.
	 */
	static DataList enemies;
	private static int[][] enemyTypes;
	private static DataList shots;
	private static DataList shotVelocities;
	private static DataList shotTypes;
	private static DataList shotTimes;
	private static int level;
	private static int waveTable;
	private static int introText;
	private static int endShape;
	private static int endStrength;
	protected static int bgEffects;
	protected static int bgColor;
	private static int waveIndex;
	private static int waveCount;
	static int stateElapsed;
	static int elapsedTime;
	static int scoreTime;
	protected static final short[] planetNameIds = {9, 10, 11, 12, 13};
	private static int stateEnd;
	static int state;
	private static int blinkTimer;
	private static boolean blinkOn;
	private static int startTick;
	private static int hitCount;
	private static DataList bombAreas;
	private static DataList bombTimes;
	private static int pullForce;
	private static Vec2 lastDropPos;
	private static DataList bombTargets;
	private static DataList targetTypes;
	private static DataList alertList;
	private static int shotCount;
	private static int targetHits;
	protected static HudPanel hud;
	protected static NameEntry nameEntry;
	private static DataList explosions;
	private static DataList explosionMaxSizes;
	private static DataList explosionSizes;
	private static DataList explosionHits;
	private static DataList ringPos;
	private static DataList ringVel;
	private static DataList ringAccel;
	private static DataList flashPos;
	private static DataList flashVel;
	private static DataList ringSizes;
	private static DataList flashFrames;
	private static int bombSpeedRef;
	private static int curveA;
	private static int curveB;
	private static DataList sparkPos;
	private static DataList sparkList;
	private static int comboStep;
	private static Vec2 blastPos;
	private static DataList popupScores;
	private static DataList popupMultipliers;
	private static DataList popupTimes;
	private static DataList popupX;
	private static DataList popupY;
	/**
	 * Scratch space for the popup labels; drawLabels fills it with a score of up to 7 digits, or
	 * with 'X' and a multiplier of up to 6 digits.
	 */
	private static char[] digitChars = new char[7];
	protected static byte gameMode;
	protected static int roundScore;
	protected static int score;
	protected static int levelScore;
	private static int scoreShown;
	private static int[] digits;
	/**
	 * Up to 20 enemy paths, each holding x,y pairs for up to 500 points, filled by pathBuilder in
	 * addPath.
	 */
	private static int[][] pathData = new int[20][1000];
	/**
	 * Index of the last valid point of each path, so the valid points run from 0 to pathLength
	 * inclusive.
	 */
	private static int[] pathLength = new int[20];
	/**
	 * The trail head drawn by drawGame; 0 means no trail, addPath starts it at 1, and each frame
	 * adds 3.
	 */
	private static int[] pathDrawn = new int[20];
	/**
	 * What happens past the end of a path: -2 leave the screen, -1 chase the player, 0 or more
	 * jump back to that point index.
	 */
	private static int[] pathType = new int[20];
	/**
	 * Scratch data rebuilt each tick: the last follow-mode enemy seen on each path, or -1 if none.
	 */
	private static int[] targetIndex = new int[20];
	/**
	 * Count of live enemies per path; a slot with 0 is free for findFreePath to reuse.
	 */
	private static int[] pathUse = new int[20];
	/**
	 * elapsedTime when an enemy last left a path that still has members; createEnemy sets it to
	 * -1.
	 */
	private static int[] pathLastUse = new int[20];
	/**
	 * Length of the current kill chain per path, which removeEnemy turns into bonus points once
	 * the path empties.
	 */
	private static int[] pathKills = new int[20];
	private static int[] gradient;
	/**
	 * Meter from 0 to 1024 filled by boostMeter and spent by the mode 3 and 4 spreads; a higher
	 * value shortens their interval.
	 */
	private static int warpCharge;
	/**
	 * Meter from 0 to 1024 filled by boostMeter and spent by the bomber's firing in updateBomber.
	 */
	private static int bombPower;
	private static int bombPeriod;
	private static Rect bombRect;
	private static Vec2 bombVelocity;
	private static int bombIcon;
	private static int bombTimer;
	private static int warpPeriod;
	private static Rect warpRect;
	private static Vec2 warpVelocity;
	private static int warpIcon;
	/**
	 * Current weapon, set only by setPhase: 0 beam, 1 burst, 2 mines, 3 triple spread, 4 bomber
	 * spread, 5 none after death.
	 */
	private static int mode;
	/**
	 * Beam length in world units for the tick; scrollMax carries the length forward between ticks
	 * and is cut when the beam touches something.
	 */
	private static int scrollAmount;
	private static int scrollMax;
	private static Rect scrollRect;
	/**
	 * Step within the mode 1 burst; shots leave at steps 0, 2 and 4.
	 */
	private static int bombStep;
	/**
	 * Head position of the bomber in world units; it starts at the player when launched.
	 */
	private static Vec2 arcTarget;
	private static int fireDirection;
	private static int warpTimer;
	/**
	 * 0 no bomber, 1 bomber out and firing, 2 bomber returning to the player.
	 */
	private static int bombState;
	/**
	 * Three trail segments between the bomber's old and new head positions, drawn only while it
	 * returns.
	 */
	private static Vec2[] arcPoints;
	protected static int screenWidth;
	protected static int screenHeight;
	protected static int longSide;
	protected static int shortSide;
	protected static int avgSide;
	static int screenCenterX;
	static int screenCenterY;
	/**
	 * Whole screen in world units; shots that leave it are removed and targets that fall past its
	 * bottom are removed.
	 */
	private static Rect visibleRect = new Rect();
	/**
	 * visibleRect grown by 3000; enemies leaving the screen keep flying until they are outside it.
	 */
	private static Rect playRect = new Rect();
	private static Rect worldBounds;
	/**
	 * Ticker stage: -1 idle, 0 growing, 1 typing, 2 holding, 3 shrinking.
	 */
	private static int tickerState;
	private static int tickerFrame;
	private static int tickerStart;
	private static int tickerMid;
	private static int tickerPause;
	private static int tickerEnd;
	private static int tickerStartX;
	private static int tickerStartY;
	private static int tickerX;
	private static int tickerY;
	private static int tickerMaxWidth;
	private static int tickerWidth;
	private static int tickerGrow;
	private static int tickerVx;
	private static int tickerCount;
	private static int tickerLength;
	private static int colorDr;
	private static int colorDg;
	private static int colorDb;
	private static int colorR;
	private static int colorG;
	private static int colorB;
	private static int tickerText;
	protected static int achievementView;
	protected static int achievementIndex;
	protected static int[] achievementOrder;
	private static int[] achKind;
	private static int[] achReward;
	private static int[] achInit;
	private static int[] achThreshold;
	private static int[] achLevel;
	protected static int[] achName;
	protected static int[] achDesc;
	protected static int[] achTarget;
	protected static int[] achIcon;
	protected static int[] achTitle;
	private static boolean[] achNotify;
	protected static boolean[] achShowProgress;
	protected static int[] achProgress;
	protected static boolean[] achievementUnlocked;
	protected static int achievementCount;
	protected static boolean achievementsDirty;
	protected static boolean[][] modeMedals;
	/**
	 * Five-slot notice queue; -2 marks an empty slot, -1 a text notice, and any other value is an
	 * achievement index.
	 */
	private static int[] noticeIds;
	private static int[] noticeTexts;
	private static int[] noticeColors;
	private static int[] noticeArgs;
	/**
	 * Enemies destroyed by the current death blast; setMode(2) resets it.
	 */
	private static int nearCount;
	private static boolean bombUsed;
	private static int bombCount;
	/**
	 * Output of TextUtil.wrap: entry 0 is the line count, followed by a (start, length) pair for
	 * each line.
	 */
	private static short[] textLines;
	private static int textPos;
	private static int textId;
	protected static int hintOption;
	protected static int[] levelScores;
	protected static byte[] levelStars;
	protected static byte lastLevel;
	protected static byte unlockedLevel;
	protected static boolean scoresDirty;
	protected static byte bonusApplied;
	private static int themeIndex;
	private static int[] fontX;
	private static int[] fontY;
	private static byte[] fontData;

	static {
		new Rect(-10000, -10000, 20000, 20000);
		// Spans -12000 to 12000; canHit rejects any point outside it.
		worldBounds = new Rect(-12000, -12000, 24000, 24000);
		themeIndex = 1;
		fontX = new int[9];
		fontY = new int[9];
	}

	protected abstract int getState();

	public abstract void setScreenMode(int prev);

	protected abstract int getScrollOffset();

	/**
	 * One fixed-order tick. The phase-specific work runs first, then the shared updates: shots,
	 * bomb fuses, explosions, the hud, enemy lifetimes and hits, path following, the other
	 * projectiles, popups, the ticker, and finally the state machine. Each stage sees what the
	 * stage before it left this tick.
	 */
	protected final void update() {
		switch (phase) {
			case 1:
				// While entering, the cursor moves halfway to the area bottom each tick, so it
				// closes in quickly and then eases.
				cursorPos.y = centerY + (areaHeight >> 1) + cursorPos.y >> 1;
				break;
			case 2:
				scoreTime += 60;
				handleInput();
				// setMode(2) zeroed phaseTime, so the player is safe for 26 ticks before
				// collisions start in phase 3.
				if (phaseTime == 25) {
					setMode(3);
				} else {
					phaseTime++;
				}
				updateSpawns();
				break;
			case 3: {
				scoreTime += 60;
				handleInput();
				// Cheat 2 turns off every check that can kill the player.
				if (!isCheatOn(2)) {
					Rect area = hitArea;
					// setMode(4) runs before removeEnemy. By then setPhase(5) has set mode to 5,
					// so the enemy that hit the player adds no weapon-based achievement progress.
					for (int i = enemies.lastIndex(); i >= 0; i--) {
						Enemy e = enemies.getEnemy(i);
						if (area.contains(e.x, e.y)) {
							setMode(4);
							removeEnemy(i, e, true);
							break;
						}
					}
					boolean enemyHit = false;
					area = hitArea;
					// Hud states 0, 2 and 3 cannot hurt the player; in other states hud.shape
					// selects the collider.
					switch (hud.state) {
						case 0:
						case 2:
						case 3:
							break;
						default:
							switch (hud.shape) {
								case 1: // point collider
									for (int idx = hud.points.lastIndex(); idx >= 0; idx--) {
										Vec2 pt = hud.points.getVec(idx);
										if (area.contains(pt.x, pt.y)) {
											enemyHit = true;
											break;
										}
									}
									break;
								case 2: { // polygon collider
									int points = hud.outline.length;
									Vec2 tmp = Vec2.obtain();
									for (int idx = 0; idx < points; idx++) {
										tmp.copy(hud.vertices[idx]);
										tmp.add(hud.position);
										hud.transform.apply(tmp, tmp);
										if (area.contains(tmp.x, tmp.y)) {
											enemyHit = true;
											break;
										}
									}
									Vec2.release();
									break;
								}
								case 3: // circle collider
									// The circle case tests a 2000-unit square around hud.center
									// against hitArea.
									hud.bounds.set(hud.center.x - 1000, hud.center.y - 1000, 2000, 2000);
									enemyHit = area.intersects(hud.bounds);
									break;
								default:
									break;
							}
							break;
					}
					if (enemyHit) {
						setMode(4);
					}
				}
				updateSpawns();
				break;
			}
			case 4: {
				// Dying lasts 16 ticks. At phaseTime 15 the player respawns while lives remain,
				// otherwise the game is over.
				if (phaseTime == 15) {
					if (lives > 0) {
						setMode(2);
						break;
					}
					setMode(5);
					break;
				}
				tickCombo();
				phaseTime++;
				// Adds progress toward achievement 34 on each dying tick while at most one enemy
				// has been removed this game.
				if (!achievementUnlocked[34] && hitCount <= 1) {
					addProgress(34);
				}
				if (comboStep >= 0 && comboStep <= 9) {
					Rect.obtain();
					// The blast radius grows 500 world units per tick; at phaseTime 6 it reaches
					// 3000, and enemies within it are removed as kills.
					detectRadius = phaseTime * 500;
					int rSq = detectRadius * detectRadius;
					for (int i = enemies.lastIndex(); i >= 0; i--) {
						Enemy e = enemies.getEnemy(i);
						int dx = e.x - playerPos.x;
						int dy = e.y - playerPos.y;
						if (dx * dx + dy * dy < rSq) {
							nearCount++;
							removeEnemy(i, e, true);
							addProgress(30);
							// Once 20 enemies have been caught, each later catch in the same death
							// adds 20 progress steps to achievement 31.
							if (nearCount >= 20) {
								for (int j = 0; j < 20; j++) {
									addProgress(31);
								}
							}
						}
					}
					Rect.release();
				}
				break;
			}
			case 5:
				// Any input during game over moves the state machine to 6.
				if (isBusy() && state != 6) {
					changeState(6);
				}
				// The press-key text toggles when the timer passes 500. A tick adds 60, so the
				// first toggle from -1000 comes after 26 ticks and later ones every 9 ticks.
				if ((blinkTimer += 60) > 500) {
					blinkTimer = 0;
					blinkOn = !blinkOn;
				}
				break;
			case 6: {
				// The cursor moves up by 700/1024 of its distance above the area bottom, at least
				// 1 pixel, so it speeds up as it rises.
				int dy = centerY + (areaHeight >> 1) - cursorPos.y;
				int dFwd = dy * 700 >> 10;
				if (dFwd <= 0) {
					dFwd = 1;
				}
				cursorPos.y -= dFwd;
				break;
			}
			default:
				break;
		}
		// moveShots runs here and again after the enemy pass, so each shot moves by its velocity
		// twice per tick.
		moveShots();
		// Mines whose fuse time has passed burst with ring particles and a 4000-unit explosion
		// with no hits; every index is removed from bombAreas and bombTimes together.
		if (bombTimes.getSize() > 0) {
			for (int i = bombTimes.lastIndex(); i >= 0; i--) {
				int when = bombTimes.getInt(i);
				if (when <= elapsedTime) {
					Rect zn = bombAreas.getRect(i);
					spawnBlast(zn.getCenterX(), zn.getCenterY());
					addExplosion(zn.getCenterX(), zn.getCenterY(), 4000, 0);
					bombAreas.remove(i);
					bombTimes.remove(i);
				} else {
					bombTimes.set(i, when);
				}
			}
		}
		// Explosions grow 3000 units per tick and end once past maxSize. A 4000 one is hit-tested
		// at radius 3000 for one tick and ends on the next.
		for (int i = explosions.lastIndex(); i >= 0; i--) {
			int size = explosionSizes.getInt(i);
			int maxSize = explosionMaxSizes.getInt(i);
			size += 3000;
			if (size > maxSize) {
				int hits = explosionHits.getInt(i);
				if (hits > 0) {
					Vec2 pos = explosions.getVec(i);
					if (nameEntry.kind == 3) {
						int points = 1000;
						// Reward by number of enemies caught: 1 gives 1000, 2 give 1250, and more
						// give (hits-2)*2500. awardPoints multiplies by hits, so 3 hits score
						// 7500.
						if (hits == 2) {
							points = 1250;
						} else if (hits > 2) {
							points = (hits - 2) * 2500;
						}
						nameEntry.game.awardPoints(points, hits, pos.x, pos.y);
					}
				}
				explosions.remove(i);
				explosionMaxSizes.remove(i);
				explosionSizes.remove(i);
				explosionHits.remove(i);
			} else {
				explosionSizes.set(i, size);
			}
		}
		hud.update();
		// Lifetime 666 marks an enemy that has flown out of playRect; it is removed without
		// counting as a kill.
		for (int i = enemies.lastIndex(); i >= 0; i--) {
			Enemy e = enemies.getEnemy(i);
			if (e.lifetime == 666) {
				removeEnemy(i, e, false);
			} else if (e.lifetime-- <= 0) {
				removeEnemy(i, e, true);
			}
		}
		int i = 0;
		// The index only advances when nothing is removed, so removal does not skip the next
		// enemy.
		while (i < enemies.getSize()) {
			Enemy e = enemies.getEnemy(i);
			if (tryHit(e.x, e.y, false)) {
				removeEnemy(i, e, true);
				continue;
			}
			i++;
		}

		// leader of each path for followers
		for (i = 0; i < 20; i++) {
			targetIndex[i] = -1;
		}
		int max = enemies.getSize();
		for (i = 0; i < max; i++) {
			Enemy e = enemies.getEnemy(i);
			// A step of 0 or less means the enemy is still waiting to enter; spawnWave stored the
			// wait as a negative step.
			int prev = e.step++;
			if (prev > 0) {
				if (e.moveMode == 0) {
					// prev is past the last valid point, so the path's end behaviour applies.
					if (prev > pathLength[e.pathIndex]) {
						int type = pathType[e.pathIndex];
						// Exit paths switch the enemy to leave mode. In nameEntry kind 1 with a
						// tier other than 1, each enemy that escapes this way adds 1000 plus a
						// bonus that grows by 25 each time.
						if (type == -2) {
							e.moveMode = Enemy.leaveMode;
							if (nameEntry.kind == 1 && nameEntry.tier != 1) {
								nameEntry.bonus += 25;
								addScore(1000 + nameEntry.bonus);
							}
						} else if (type == -1) {
							e.blinkBits = 1431655765;
							e.stopPath();
							e.chase(playerPos.x, playerPos.y);
						} else {
							e.step = type + 1;
							int[] path = pathData[e.pathIndex];
							e.moveTo(path[e.step << 1], path[(e.step << 1) + 1]);
							e.step++;
						}
					} else {
						int[] path = pathData[e.pathIndex];
						e.moveTo(path[prev << 1], path[(prev << 1) + 1]);
					}
				} else if (e.moveMode == Enemy.followMode) {
					int leader = targetIndex[e.pathIndex];
					if (leader == -1) {
						e.chase(playerPos.x, playerPos.y);
					} else {
						Enemy t = enemies.getEnemy(leader);
						e.chase(t.x, t.y);
					}
					targetIndex[e.pathIndex] = i;
				} else if (playRect.contains(e.x, e.y)) {
					e.x = e.x * 1100 >> 10;
					e.y = e.y * 1100 >> 10;
				} else {
					// The 666 marker makes the lifetime pass remove this enemy next tick, and
					// lowering pathKills shortens the path's kill chain.
					e.lifetime = 666;
					pathKills[e.pathIndex]--;
				}
				// Rotates the blink pattern right by one bit each tick; drawGame chooses the icon
				// from bit 0.
				e.blinkBits = e.blinkBits >>> 1 | e.blinkBits << 31;
			}
		}
		updateProjectiles();
		updateTargets();
		updateBomber();
		moveShots();
		// Popups expire 1200 time units after awardPoints created them.
		for (i = popupX.getSize() - 1; i >= 0; i--) {
			if (popupTimes.getInt(i) < elapsedTime) {
				popupTimes.remove(i);
				popupScores.remove(i);
				popupMultipliers.remove(i);
				popupX.remove(i);
				popupY.remove(i);
			}
		}
		updateTicker();
		elapsedTime += 60;
		// Adds progress toward achievement 35 on each tick in gameMode 0 while the score is above
		// 10,000,000.
		if (gameMode == 0 && !achievementUnlocked[35] && score > 10000000) {
			addProgress(35);
		}
		stateElapsed += 60;
		updateGameState();
	}

	/**
	 * Moves every shot by its velocity, then drops any shot that no longer overlaps the screen.
	 * Removal runs in a second pass, from the end, so indices stay valid.
	 */
	private void moveShots() {
		for (int i = shots.count - 1; i >= 0; i--) {
			Rect shot = shots.getRect(i);
			Vec2 velocity = shotVelocities.getVec(i);
			int type = shotTypes.ints[i];
			// Type 41 speeds up its climb. Above -420 its y speed is multiplied by 1440/1024 each
			// tick, so -300 becomes -422; past -420 it gains 30 more per tick upward.
			if (type == 41) {
				if (velocity.y < -420) {
					velocity.y -= 30;
				} else if (velocity.y > -1980) {
					velocity.y = velocity.y * 1440 >> 10;
				}
			}
			shot.translate(velocity);
		}
		for (int i = shots.count - 1; i >= 0; i--) {
			Rect shot = shots.getRect(i);
			if (!shot.intersects(visibleRect)) {
				removeShot(i);
			}
		}
	}

	/**
	 * Ages the three particle kinds. Flashes and sparks live 4 ticks. Rings live until age 10 and
	 * at age 4 release 3 flashes with random velocities of length bombSpeedRef.
	 */
	private void updateProjectiles() {
		for (int i = flashFrames.count - 1; i >= 0; i--) {
			int age = flashFrames.ints[i] + 1;
			if (age < 4) {
				flashFrames.set(i, age);
			} else {
				flashFrames.remove(i);
				flashPos.remove(i);
				flashVel.remove(i);
			}
		}
		for (int i = ringSizes.count - 1; i >= 0; i--) {
			int age = ringSizes.ints[i] + 1;
			ringSizes.set(i, age);
			if (age == 4) {
				Vec2 t = ringPos.getVec(i);
				for (int j = 0; j < 3; j++) {
					Vec2 t2 = flashPos.addVec();
					t2.copy(t);
					Vec2 t3 = flashVel.addVec();
					randomOffset(t3, bombSpeedRef);
					flashFrames.addInt(0);
				}
			} else if (age >= 10) {
				ringPos.remove(i);
				ringVel.remove(i);
				ringAccel.remove(i);
				ringSizes.remove(i);
			}
		}
		for (int i = sparkList.count - 1; i >= 0; i--) {
			int age = sparkList.ints[i] + 1;
			if (age < 4) {
				sparkList.set(i, age);
			} else {
				sparkList.remove(i);
				sparkPos.remove(i);
			}
		}
	}

	/**
	 * Pickup marks fall 150 units per tick, are removed below the screen, and on touching hitArea
	 * switch the weapon.
	 */
	private void updateTargets() {
		for (int i = bombTargets.count - 1; i >= 0; i--) {
			Rect zn = bombTargets.getRect(i);
			zn.move(0, 150);
			if (zn.top > visibleRect.bottom) {
				removeTarget(i);
			}
		}
		// check if any bomber targets have been hit
		for (int i = bombTargets.count - 1; i >= 0; i--) {
			Rect zn = bombTargets.getRect(i);
			if (hitArea.intersects(zn)) {
				// Type 29 selects weapon 0, 30 weapon 1, 31 weapon 2, and anything else weapon 3.
				int dest = 3;
				int type = targetTypes.ints[i];
				if (type == 29) {
					dest = 0;
				} else if (type == 30) {
					dest = 1;
				} else if (type == 31) {
					dest = 2;
				}
				// shotCount counts pickups this game, so successive pickups give 2500, 5000, 7500
				// and so on.
				shotCount++;
				awardPoints(2500, shotCount, zn.getCenterX(), zn.getCenterY());
				setPhase(dest);
				if (bombState == 1) {
					bombState = 2;
				}
				removeTarget(i);
			}
		}
	}

	/**
	 * Bomber behaviour. In state 1 it fires warp shots from its head; in state 2 it flies back
	 * toward the player and ends when close.
	 */
	private void updateBomber() {
		switch (bombState) {
			case 1: {
				warpTimer += 60;
				// The firing interval runs from warpPeriod down to warpPeriod/8 as bombPower
				// rises. With warpPeriod 480: power 1024 gives 60, and power 512 gives 270.
				int time = lerp(warpPeriod << 7 >> 10, warpPeriod, bombPower);
				if (time < 60) {
					time = 60;
				}
				if (warpTimer >= time) {
					// Each warp shot spends 512 of bombPower, so a full meter gives two fast shots
					// before the interval grows back.
					if ((bombPower -= 512) < 0) {
						bombPower = 0;
					}
					// The overshoot past the period is converted into frames in 1/1024 units. The
					// new shot is then placed as if it had already moved that far.
					addShot(warpRect, warpVelocity, warpIcon, arcTarget.x, arcTarget.y, (warpTimer - warpPeriod << 10) / 60);
					warpTimer -= time;
					return;
				}
				break;
			}
			case 2: {
				// The head moves 3600 world units toward the player per tick along this line;
				// within 3600 it is home and the bomber ends.
				int dx = arcTarget.x - playerPos.x;
				int dy = arcTarget.y - playerPos.y;
				int dist = MathUtil.sqrt(dx * dx + dy * dy >> 10);
				if (dist < 3600) {
					bombState = 0;
					return;
				}
				int oldX = arcTarget.x;
				int oldY = arcTarget.y;
				int arcPointX = oldX - dx * 3600 / dist;
				int arcPointY = oldY - dy * 3600 / dist;
				// The segments sit at 1/4, 1/2 and 3/4 of the way back from the new head toward
				// the old one, so arcPoints[0] is nearest the head.
				arcPoints[0].x = arcPointX * 3 + oldX >> 2;
				arcPoints[0].y = arcPointY * 3 + oldY >> 2;
				arcPoints[1].x = arcPointX + oldX >> 1;
				arcPoints[1].y = arcPointY + oldY >> 1;
				arcPoints[2].x = arcPointX + oldX * 3 >> 2;
				arcPoints[2].y = arcPointY + oldY * 3 >> 2;
				arcTarget.x = arcPointX;
				arcTarget.y = arcPointY;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Plays the first queued notice as a bar that grows, types its text, holds, then shrinks and
	 * fades. When done, the notice is removed from the queue and the next one starts on a later
	 * tick.
	 */
	private void updateTicker() {
		if (tickerState == -1) {
			if (noticeIds[0] <= -2) {
				return;
			}
			initTicker();
		}
		switch (tickerState) {
			case 0:
				tickerX += tickerVx;
				tickerWidth += tickerGrow;
				if (tickerFrame == tickerStart) {
					tickerState = 1;
				}
				break;
			case 1:
				// Types one character per tick. Text of length 10 gives stage changes at frames
				// 12, 22 and 47, and the notice ends after frame 59.
				if (tickerCount < tickerLength) {
					tickerCount++;
				}
				if (tickerFrame == tickerMid) {
					tickerState = 2;
				}
				break;
			case 2:
				if (tickerFrame == tickerPause) {
					tickerState = 3;
				}
				break;
			case 3:
				tickerX -= tickerVx;
				tickerWidth -= tickerGrow;
				colorR += colorDr;
				colorG += colorDg;
				colorB += colorDb;
				// The shift moves all slots forward and empties the last one, so up to four
				// waiting notices keep their order.
				if (tickerFrame > tickerEnd) {
					tickerState = -1;
					// move the queued notices up by one
					for (int i = 0; i < noticeIds.length - 1; i++) {
						noticeIds[i] = noticeIds[i + 1];
						noticeTexts[i] = noticeTexts[i + 1];
						noticeColors[i] = noticeColors[i + 1];
						noticeArgs[i] = noticeArgs[i + 1];
					}
					noticeIds[noticeIds.length - 1] = -2;
					noticeTexts[noticeIds.length - 1] = -2;
					noticeColors[noticeIds.length - 1] = -2;
					noticeArgs[noticeIds.length - 1] = -2;
				}
				break;
			default:
				break;
		}
		tickerFrame++;
	}

	/**
	 * Level flow: 0 intro text, 1 short pause, 2 scripted waves, 3 endless spawning, 4 and 5 end
	 * of level, 6 leaving, 7 ending text. Each case moves on through changeState.
	 */
	private void updateGameState() {
		switch (state) {
			case 0: {
				textPos++;
				// Keys are cleared every tick, so only a press made during this tick counts.
				boolean touched = isKeyPressed(262144);
				super.clearKeys();
				// Input is ignored for the first 8 ticks. After that, a press first completes the
				// text by jumping textPos past its end, and a second press leaves the state.
				if ((touched || isBusy()) && textPos > 8) {
					if (!isTextDone()) {
						textPos = 10000;
						return;
					}
					changeState(1);
					return;
				}
				break;
			}
			case 1:
				// changeState(1) set stateEnd 300 units (5 ticks) ahead.
				if (elapsedTime >= stateEnd) {
					if (gameMode != 2) {
						prepareHint();
						// A hint is shown only while its option value reads 0.
						if (hintOption != -1 && getOption(hintOption) == 0) {
							handleAction(52);
						}
					}
					if (isCheatOn(6)) {
						changeState(7);
						return;
					}
					if (gameMode == 0) {
						changeState(2);
						return;
					}
					changeState(3);
					return;
				}
				break;
			case 2:
				// Wave rows are spawned in order while their conditions hold. The first unmet
				// condition stops spawning for this tick. stateElapsed is zeroed after each spawn,
				// so timed conditions count from the previous wave.
				while (waveIndex < waveCount) {
					if (!checkWaveCondition(Resources.getTableValue(waveTable, waveIndex, 0))) {
						return;
					}
					spawnPathWave(waveTable, waveIndex, Resources.getTableValue(waveTable, waveIndex, 6), 0, 0, false);
					stateElapsed = 0;
					waveIndex++;
				}
				// The level ends once every wave is out and no enemy is left; the next state
				// depends on whether the level has an end shape.
				if (waveIndex == waveCount && enemies.count == 0) {
					changeState(endShape != 0 ? 4 : 6);
					return;
				}
				break;
			case 3:
				switch (gameMode) {
					case 1:
						// scoreTime grows by 60 per tick in phases 2 and 3, so scoreTime/1000 is
						// about one unit per 17 ticks.
						if (scoreTime / 1000 >= achThreshold[17]) {
							addProgress(17);
						}
						if (scoreTime / 1000 >= achThreshold[18]) {
							addProgress(18);
						}
						break;
					case 2:
						if (scoreTime / 1000 >= achThreshold[21]) {
							addProgress(21);
						}
						if (scoreTime / 1000 >= achThreshold[22]) {
							addProgress(22);
						}
						break;
					case 3:
						if (scoreTime / 1000 >= achThreshold[19]) {
							addProgress(19);
						}
						if (scoreTime / 1000 >= achThreshold[20]) {
							addProgress(20);
						}
						break;
					default:
						break;
				}
				switch (nameEntry.kind) {
					case 1:
						// nameEntry kind 1 spawns on a countdown and cycles through its spawn
						// points and three wave slots.
						if (nameEntry.spawnDelay <= 0) {
							nameEntry.spawnX = nameEntry.spawnPoints[nameEntry.spawnIndex << 1];
							nameEntry.spawnY = nameEntry.spawnPoints[(nameEntry.spawnIndex << 1) + 1];
							nameEntry.spawnIndex++;
							if (nameEntry.spawnIndex == nameEntry.spawnCount) {
								nameEntry.restartSpawns();
							}
							// The spawn angle advances by 779 and wraps within 0..1023.
							nameEntry.angle += 779;
							nameEntry.angle &= 0x3ff;
							int speed = nameEntry.speed;
							int angle = nameEntry.angle;
							int wave = nameEntry.waves[nameEntry.waveSlot];
							nameEntry.waveSlot++;
							if (nameEntry.waveSlot > 2) {
								nameEntry.waveSlot = 0;
							}
							int path = nameEntry.pickPath(nameEntry.spawnX, nameEntry.spawnY, angle, speed);
							nameEntry.game.spawnWave(wave, 0, path, 0, 0);
							nameEntry.spawnDelay = nameEntry.interval / 3;
							// The target speed falls as time passes. At a total time of 0 the
							// quotient is 1 and fq is 8192000; at 180000 it is 8192000/1025 =
							// 7992.
							int fq = 8192000 / ((180000 + (elapsedTime + nameEntry.timeOffset << 10)) / 180000);
							if (fq < 4000) {
								// Below 4000 the value is averaged with 4000 to slow the drop:
								// 3998 becomes 3999.
								fq = fq + 4000 >> 1;
							}
							nameEntry.targetSpeed = fq;
							// Weights 924 and 100 add up to 1024, so each spawn moves speed about
							// 10% toward targetSpeed.
							nameEntry.speed = 924 * nameEntry.speed + 100 * nameEntry.targetSpeed >> 10;
							break;
						}
						nameEntry.spawnDelay--;
						return;
					case 2:
						nameEntry.updateSpawner();
						return;
					case 3:
						nameEntry.updateWaves();
						return;
					case 4:
						nameEntry.finish();
						return;
					case 5: {
						nameEntry.updateSpawner();
						int s = score;
						// Only one goal notice is queued per tick, the lowest goal crossed.
						if (nameEntry.lastScore < s) {
							if (nameEntry.lastScore < nameEntry.scoreGoal1 && s >= nameEntry.scoreGoal1) {
								queueNotice(349, 84, 1);
							} else if (nameEntry.lastScore < nameEntry.scoreGoal2 && s >= nameEntry.scoreGoal2) {
								queueNotice(349, 84, 2);
							} else if (nameEntry.lastScore < nameEntry.scoreGoal3 && s >= nameEntry.scoreGoal3) {
								queueNotice(349, 84, 3);
							}
						}
						nameEntry.lastScore = s;
						break;
					}
					default:
						break;
				}
				return;
			case 4:
				// 1200 units is 20 ticks after changeState(4) set stateEnd.
				if (elapsedTime > stateEnd + 1200) {
					changeState(5);
					return;
				}
				break;
			case 5:
				if (elapsedTime > stateEnd + 3500 && musicTrack != 3) {
					playMusic(3);
				}
				// The level is over once the hud reaches state 3 or has no shape. Mode 4 finishes
				// through nameEntry; otherwise level 24 and above go to the ending text.
				if (hud.state == 3 || hud.shape == 0) {
					if (gameMode == 4) {
						nameEntry.finish();
						return;
					}
					if (level < 24) {
						changeState(6);
						return;
					}
					changeState(7);
					return;
				}
				break;
			case 6:
				if (elapsedTime >= stateEnd) {
					// achievementIndex is -1 unless something unlocked during this game.
					if (achievementIndex >= 0) {
						handleAction(50);
						return;
					}
					handleAction(36);
					return;
				}
				break;
			case 7:
				textPos++;
				if (isTextDone() && isBusy()) {
					changeState(6);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Fires the current weapon while the player can act; only phases 2 and 3 call it. Cheat 3
	 * turns all weapons off.
	 */
	private void updateSpawns() {
		if (isCheatOn(3)) {
			return;
		}
		switch (mode) {
			case 0: {
				if (scrollMax < 0) {
					scrollMax = 0;
				}
				scrollAmount = scrollMax;
				// The beam grows by 60/500 of its missing length, at least 60: from 0 it grows
				// 2400, and at 10000 it grows 1200, up to 20000.
				int slide = (20000 - scrollAmount) * 60 / 500;
				if (slide < 60) {
					slide = 60;
				}
				if ((scrollAmount += slide) > 20000) {
					scrollAmount = 20000;
				}
				scrollMax = scrollAmount;
				// The beam is 3000 wide, its bottom is 750 above the player, and it reaches
				// scrollAmount upward.
				scrollRect.set(playerPos.x - 1500, playerPos.y - 750 - scrollAmount, 3000, scrollAmount);
				return;
			}
			case 1:
				if ((bombTimer += 60) >= bombPeriod) {
					int atx = playerPos.x;
					int aty = playerPos.y;
					// The overshoot past the period in 1/1024 ticks; addShot starts the shot that
					// far along its velocity.
					int age = (bombTimer - bombPeriod << 10) / 60;
					// Steps come on consecutive ticks once the timer is due: one central shot,
					// nothing, a pair at ±700, nothing, a pair at ±1400. The timer is reduced only
					// at the last step.
					switch (bombStep) {
						case 0:
							addShot(bombRect, bombVelocity, bombIcon, atx, aty, age);
							break;
						case 2:
							addShot(bombRect, bombVelocity, bombIcon, atx - 700, aty, age);
							addShot(bombRect, bombVelocity, bombIcon, atx + 700, aty, age);
							break;
						case 4:
							addShot(bombRect, bombVelocity, bombIcon, atx - 1400, aty, age);
							addShot(bombRect, bombVelocity, bombIcon, atx + 1400, aty, age);
							bombStep = -1;
							bombTimer -= bombPeriod;
							break;
						default:
							break;
					}
					bombStep++;
				}
				return;
			case 2: {
				// drop a new bomb area only when none is near the player
				boolean blocked = false;
				for (int idx = bombAreas.count - 1; idx >= 0; idx--) {
					Rect zn = bombAreas.getRect(idx);
					int dx = zn.getCenterX() - playerPos.x;
					int dy = zn.getCenterY() - playerPos.y;
					// 6760000 is 2600 squared, so no new mine while one lies within 2600 units of
					// the player.
					if (dx * dx + dy * dy <= 6760000) {
						blocked = true;
						break;
					}
				}
				// lastDropPos stops a second drop at the same spot until the player moves.
				if (!blocked && !lastDropPos.sameAs(playerPos)) {
					bombTimes.addInt(elapsedTime + 5000);
					Rect zn = bombAreas.addRect();
					zn.set(playerPos.x - 2500, playerPos.y - 2500, 5000, 5000);
					lastDropPos.copy(playerPos);
				}
				break;
			}
			case 3:
			case 4: {
				bombTimer += 60;
				// The spread interval shrinks from bombPeriod toward bombPeriod/8 as warpCharge
				// rises. The loop can fire several groups in one tick, and each group spends 512
				// of warpCharge.
				int interval = lerp(bombPeriod << 7 >> 10, bombPeriod, warpCharge);
				if (interval < 60) {
					interval = 60;
				}
				while (bombTimer >= interval) {
					if ((warpCharge -= 512) < 0) {
						warpCharge = 0;
					}
					int atx = playerPos.x;
					int aty = playerPos.y;
					int age = (bombTimer - bombPeriod << 10) / 60;
					if ((bombTimer -= interval) > 0) {
						interval = lerp(bombPeriod << 7 >> 10, bombPeriod, warpCharge);
					}
					// Mode 3 fires three shots to the left, above and right of the player; mode 4
					// fires a left and right pair.
					if (mode == 3) {
						addShot(bombRect, bombVelocity, bombIcon, atx - 800, aty, age);
						addShot(bombRect, bombVelocity, bombIcon, atx, aty - 800, age);
						addShot(bombRect, bombVelocity, bombIcon, atx + 800, aty, age);
						continue;
					}
					if (mode == 4) {
						addShot(bombRect, bombVelocity, bombIcon, atx - 800, aty, age);
						addShot(bombRect, bombVelocity, bombIcon, atx + 800, aty, age);
					}
				}
				return;
			}
			default:
				break;
		}
	}

	/**
	 * comboStep counts the death blast frames from 0 to 9 and then rests at -1; startBlast
	 * restarts it.
	 */
	static void tickCombo() {
		if (comboStep >= 0 && ++comboStep > 9) {
			comboStep = -1;
		}
	}

	/**
	 * Draws the world layer (trails, particles, beam, mines, shots, explosions, marks, enemies,
	 * hud, bomber), then the player for the current phase, then the screen overlays.
	 */
	protected final void drawGame(GameGraphics gfx) {
		// While leaving the level (state 6) the world layer is offset by the scroll; the player
		// and overlays are drawn after popTranslate, so they are not offset.
		if (state == 6) {
			gfx.pushTranslate();
			gfx.translate(0, getScrollOffset() >> 10);
		}
		// When getState() is 10, trails are not drawn and the animated frames stop.
		if (getState() != 10) {
			// fading trails along the enemy paths
			for (int i = 0; i < 20; i++) {
				int count = pathDrawn[i];
				if (count != 0) {
					// Up to 40 segments behind the trail head are drawn. Once the tail passes the
					// path end, the trail is turned off.
					int from = count - 40;
					if (from <= 0) {
						from = 1;
					}
					int max = pathLength[i];
					if (from >= max) {
						pathDrawn[i] = 0;
					} else {
						if (from < 0) {
							from = 0;
						}
						int to = count < max ? count : max;
						for (int j = from; j < to; j++) {
							int[] path = pathData[i];
							int sx1 = toScreenX(path[j << 1]);
							int sy1 = toScreenY(path[(j << 1) + 1]);
							int sx2 = toScreenX(path[(j << 1) + 2]);
							int sy2 = toScreenY(path[(j << 1) + 3]);
							if (sx1 != sx2 || sy1 != sy2) {
								// Colour index rises quickly at the head and then fades with age:
								// 1 segment back gives 8, 5 give 35, and 40 give 0.
								int dt = Math.min(40 - (to - j), to - j << 3);
								gfx.setColor(gradient[dt]);
								gfx.drawLine(sx1, sy1, sx2, sy2);
							}
						}
						pathDrawn[i] = count + 3;
					}
				}
			}
		}
		// draw particles
		Vec2 tmp = Vec2.obtain();
		for (int j = flashFrames.lastIndex(); j >= 0; j--) {
			int age = flashFrames.getInt(j);
			Vec2 t2 = flashPos.getVec(j);
			tmp.copy(flashVel.getVec(j));
			// Flashes and rings are stored in screen pixels scaled by 1024, hence the shifts by 10
			// when drawing.
			tmp.scale(age + 5 << 10);
			tmp.add(t2);
			gfx.drawFrame(20, tmp.x >> 10, tmp.y >> 10, age, 3);
		}
		for (int j = ringSizes.lastIndex(); j >= 0; j--) {
			int age = ringSizes.getInt(j);
			Vec2 t2 = ringPos.getVec(j);
			gfx.drawFrame(19, t2.x >> 10, t2.y >> 10, age / 2, 3);
		}
		for (int j = ringSizes.lastIndex(); j >= 0; j--) {
			int age = ringSizes.getInt(j);
			Vec2 t2 = ringPos.getVec(j);
			tmp.copy(ringVel.getVec(j));
			tmp.scale(age << 10);
			tmp.add(t2);
			gfx.drawFrame(18, tmp.x >> 10, tmp.y >> 10, age / 2, 3);
		}
		for (int j = ringSizes.lastIndex(); j >= 0; j--) {
			int age = ringSizes.getInt(j);
			Vec2 t2 = ringPos.getVec(j);
			tmp.copy(ringAccel.getVec(j));
			tmp.scale(age << 10);
			tmp.add(t2);
			gfx.drawFrame(17, tmp.x >> 10, tmp.y >> 10, age / 2, 3);
		}
		Vec2.release();
		// draw selection arrow
		int selectFrame = 0;
		// ticks & 3 gives 0,1,2,3 and 3 is folded to 1, so frames go 0,1,2,1.
		if (getState() != 10 && (selectFrame = ticks & 3) == 3) {
			selectFrame = 1;
		}
		// The beam is drawn as a bottom cap, middle pieces repeated under a clip, and a top cap; a
		// beam too short for the middle gets only its caps.
		if (mode == 0 && (phase == 2 || phase == 3)) {
			int top = toScreenY(scrollRect.top);
			int bot = toScreenY(scrollRect.bottom);
			int tH = Resources.frameHeight(42);
			int bH = Resources.frameHeight(44);
			int mH = Resources.frameHeight(43);
			int mW = Resources.frameWidth(43);
			gfx.drawFrame(44, cursorPos.x, bot, selectFrame, 33);
			int mSize = bot - top - tH - bH;
			if (mSize > 0) {
				int midY = bot - bH - mSize;
				gfx.save();
				gfx.clipRect(cursorPos.x - mW / 2, midY, mW, mSize);
				// Middle pieces are stacked from the bottom up until they cover the clipped span.
				for (; mSize > -mH; mSize -= mH) {
					gfx.drawFrame(43, cursorPos.x, midY + mSize, selectFrame, 33);
				}
				gfx.restore();
				gfx.drawFrame(42, cursorPos.x, midY, selectFrame, 33);
			} else {
				gfx.drawFrame(42, cursorPos.x, bot - bH, selectFrame, 33);
			}
		}
		if (bombAreas.getSize() > 0) {
			for (int i = bombAreas.lastIndex(); i >= 0; i--) {
				Rect zn = bombAreas.getRect(i);
				gfx.drawFrame(45, toScreenX(zn.getCenterX()), toScreenY(zn.getCenterY()), selectFrame, 3);
			}
		}
		// all shots
		for (int j = shots.lastIndex(); j >= 0; j--) {
			Rect tmp2 = shots.getRect(j);
			int ttx = toScreenX(tmp2.getCenterX());
			int tty = toScreenY(tmp2.getCenterY());
			gfx.drawFrame(shotTypes.getInt(j), ttx, tty, selectFrame, 3);
		}
		for (int j = explosions.lastIndex(); j >= 0; j--) {
			Vec2 t2 = explosions.getVec(j);
			// The size is converted from world units to pixels the same way as toScreenX.
			int curr = explosionSizes.getInt(j) * areaWidth / 20000;
			int t2y = toScreenY(t2.y);
			int t2x = toScreenX(t2.x);
			gfx.setColor(-65536);
			drawCircle(gfx, t2x, t2y, curr);
			gfx.setColor(-29692);
			drawCircle(gfx, t2x, t2y, curr * 5 / 6);
			gfx.setColor(-19196);
			drawCircle(gfx, t2x, t2y, (curr << 2) / 6);
		}
		for (int j = targetTypes.lastIndex(); j >= 0; j--) {
			Rect zn = bombTargets.getRect(j);
			int type = targetTypes.getInt(j);
			int frame;
			if ((frame = ticks & 3) == 3) {
				frame = 1;
			}
			gfx.drawFrame(type, toScreenX(zn.getCenterX()), toScreenY(zn.getCenterY()), frame, 3);
		}
		// all enemies
		for (int j = enemies.lastIndex(); j >= 0; j--) {
			Enemy e = enemies.getEnemy(j);
			// Enemies appear only from step 2, after they have taken their first path point.
			if (e.step > 1) {
				int ex = toScreenX(e.x);
				int ey = toScreenY(e.y);
				int dir = e.frame;
				int iconIndex;
				if (e.powerUp != 0) {
					// carrying a power-up
					if (e.powerUp == 1) {
						gfx.drawImage(75, ex, ey, 3);
					} else {
						int glow = 32;
						if (e.powerUp == 3) {
							glow = 33;
						} else if (e.powerUp == 4) {
							glow = 34;
						} else if (e.powerUp == 5) {
							glow = 35;
						}
						gfx.drawFrame(glow, ex, ey, ticks >> 1 & 3, 3);
					}
					iconIndex = e.typeData[2];
				} else {
					// Enemies carrying a power-up always use icon 2; other enemies switch between
					// icons 0 and 1 by the blink bit.
					iconIndex = (e.blinkBits & 1) == 0 ? e.typeData[0] : e.typeData[1];
				}
				gfx.drawFrame(iconIndex, ex, ey, dir, 3);
			}
		}
		hud.draw(gfx);
		for (int i = sparkList.lastIndex(); i >= 0; i--) {
			int age = sparkList.getInt(i);
			Vec2 t2 = sparkPos.getVec(i);
			gfx.drawFrame(21, t2.x, t2.y, age, 3);
		}
		// draw bomber
		if (bombState != 0) {
			// fireDirection is fixed at launch, so the bomber keeps its facing while it returns.
			int indfacing = fireDirection;
			if (bombState == 2) {
				Vec2 t = arcPoints[2];
				gfx.drawFrame(39, toScreenX(t.x), toScreenY(t.y), indfacing, 3);
				t = arcPoints[1];
				gfx.drawFrame(38, toScreenX(t.x), toScreenY(t.y), indfacing, 3);
				t = arcPoints[0];
				gfx.drawFrame(37, toScreenX(t.x), toScreenY(t.y), indfacing, 3);
			}
			gfx.drawFrame(36, toScreenX(arcTarget.x), toScreenY(arcTarget.y), indfacing, 3);
		}
		if (state == 6) {
			gfx.popTranslate();
		}
		switch (phase) {
			case 0:
			case 5:
				break;
			case 1:
			case 2: {
				int frame = 0;
				if (getState() != 10) {
					// The 8-step tick cycle is folded to 0,1,2,3,4,3,2,1.
					if ((frame = ticks & 7) == 5) {
						frame = 3;
					}
					if (frame == 6) {
						frame = 2;
					}
					if (frame == 7) {
						frame = 1;
					}
				}
				gfx.drawFrame(24, cursorPos.x, cursorPos.y, frame, 3);
				break;
			}
			case 4:
				drawBlast(gfx);
				break;
			default:
				drawPlayer(gfx);
				break;
		}
		drawLabels(gfx);
		if (state == 0 || state == 7) {
			drawTypedText(gfx);
		}
		drawOverlay(gfx);
		drawMessage(gfx);
	}

	/**
	 * Chooses the player sprite sheet by weapon and draws the heading marker over it.
	 */
	private void drawPlayer(GameGraphics gfx) {
		int base = 25;
		if (mode == 0) {
			base = 26;
		} else if (mode == 1) {
			base = 27;
		} else if (mode == 2) {
			base = 28;
		}
		int frame = 5;
		// The body stops animating while the bomber is out or animations are frozen.
		if (bombState == 0 && getState() != 10) {
			frame = ticks / 2 % 5;
		}
		gfx.drawFrame(base, cursorPos.x, cursorPos.y, frame, 3);
		gfx.drawFrame(bombState == 0 ? 22 : 23, cursorPos.x, cursorPos.y, facing, 3);
	}

	/**
	 * Draws each popup as its score in white and an X multiplier in the level colour, with stroke
	 * glyphs that shrink from wide and flat to normal size.
	 */
	private void drawLabels(GameGraphics gfx) {
		int fromX = screenWidth * 40;
		int fromY = screenWidth * 45;
		int moveX = fromX >> 10;
		for (int j = popupScores.count - 1; j >= 0; j--) {
			int t2x = popupX.ints[j];
			int t2y = popupY.ints[j];
			// ease the popup from large to small as it expires
			int easing = (popupTimes.ints[j] - elapsedTime << 10) / 1200;
			// Three squarings raise the remaining-time fraction to the 8th power: at half life 512
			// becomes 4, so the shrink happens almost all at once in the first part of the popup's
			// life.
			easing = easing * easing >> 10;
			easing = easing * easing >> 10;
			easing = easing * easing >> 10;
			int rest = 1023 - easing;
			// A fresh popup is twice fromX wide and a fifth of fromY high; it settles at fromX by
			// fromY.
			int xx = fromX * rest + fromX * 2 * easing >> 10;
			int yy = fromY * rest + fromY / 5 * easing >> 10;
			int packed = popupScores.ints[j];
			// The top 4 bits hold the digit count. Each nibble holds one digit, lowest first, so
			// the loop writes them back to front.
			int len = packed >> 28;
			for (int k = 0; k < len; k++) {
				digitChars[len - k - 1] = (char) (48 + (packed >> (k << 2) & 0xf));
			}
			gfx.setColor(-1);
			drawText(gfx, digitChars, len, xx, yy, t2x - 1 + moveX, t2y, 10);
			packed = popupMultipliers.ints[j];
			len = packed >> 28;
			// Shifted by one slot to leave room for the leading 'X'.
			for (int k = 0; k < len; k++) {
				digitChars[len - k] = (char) (48 + (packed >> (k << 2) & 0xf));
			}
			digitChars[0] = 'X';
			gfx.setColor(bgColor);
			drawText(gfx, digitChars, len + 1, xx, yy, t2x + 1 + moveX, t2y, 6);
		}
	}

	/**
	 * Draws the text typed so far: finished lines above, and the line being typed under a fading
	 * highlight. The block scrolls up one line as each line completes.
	 */
	private static void drawTypedText(GameGraphics gfx) {
		short segCount = textLines[0];
		int show = 0;
		int y = 0;
		// count the lines that have been typed out completely
		for (int screenStart = 2; y < segCount && textLines[screenStart] + textLines[screenStart + 1] <= textPos; screenStart += 2, y++) {
			show++;
		}
		gfx.setFont(1);
		int charHeight = (TextUtil.fontHeight(1) << 2) / 3;
		// The block is centred on the screen, but its bottom line is never below 5/6 of the screen
		// height.
		int lastLineY = Math.min(screenCenterY + segCount * charHeight / 2, screenHeight * 5 / 6);
		int dispY = lastLineY - show * charHeight;
		int screenStart = 2;
		for (int i = 0; i < show; i++) {
			short startCharIndex = textLines[screenStart];
			short charCount = textLines[screenStart + 1];
			if (charCount > 0 && dispY > 0) {
				gfx.drawSubstring(textId, startCharIndex, charCount, screenCenterX, dispY, 3);
			}
			dispY += charHeight;
			screenStart += 2;
		}
		if (show < segCount) {
			short startCharIndex = textLines[screenStart];
			short charCount = textLines[screenStart + 1];
			int size;
			// Nothing is drawn for the current line until textPos reaches its start.
			if ((size = Math.min(textPos - startCharIndex, charCount)) > 0) {
				// The highlight behind the line being typed fades from value 70 to 20
				// quadratically as the line fills.
				int a = 1024 - (size << 10) / charCount;
				int b = a * a >> 10;
				gfx.setColor(colors.fromHsv(0, 0, 20 + (b * 50 >> 10)));
				gfx.fillRect(0, dispY - charHeight / 2, screenWidth, charHeight);
				gfx.drawSubstring(textId, startCharIndex, size, screenCenterX, dispY, 3);
			}
		}
	}

	/**
	 * Draws the fixed overlays: lives, top bar, score or timer, direction pad, corner marks in
	 * compact layout, the level instruction text, the game-over letters and the end-of-level
	 * banner.
	 */
	private void drawOverlay(GameGraphics gfx) {
		for (int j = 0; j < lives; j++) {
			gfx.drawImage(198, 3 + j * (Resources.getWidth(198) + 2), screenHeight - 3, 36);
		}
		if (screenWidth > Resources.getWidth(172)) {
			gfx.setColor(-16777216);
			gfx.fillRect(0, 0, screenWidth, Resources.getHeight(172));
		}
		gfx.drawImage(172, screenCenterX, 0, 17);
		if (gameMode != 4) {
			int tmp;
			// Digits are rebuilt only when the shown value changes; resetGame sets scoreShown to 1
			// so a score of 0 still refreshes them.
			if ((tmp = score > 99999999 ? 99999999 : score) != scoreShown) {
				scoreShown = tmp;
				for (int i = 0; i < 8; i++) {
					if (tmp > 0) {
						digits[i] = tmp % 10;
						tmp /= 10;
					} else {
						digits[i] = 0;
					}
				}
			}
		} else {
			// In game mode 4 the digits show time as two minute, two second and two hundredth
			// digits, with frame 10 as the separator; index 7 is drawn leftmost.
			int m2sec = MathUtil.minutes(scoreTime);
			int msec = MathUtil.seconds(scoreTime);
			int sec = MathUtil.hundredths(scoreTime);
			digits[0] = sec % 10;
			digits[1] = sec / 10;
			digits[2] = 10;
			digits[3] = msec % 10;
			digits[4] = msec / 10;
			digits[5] = 10;
			digits[6] = m2sec % 10;
			digits[7] = m2sec / 10 % 10;
		}
		int step = Resources.frameWidth(81) + 2;
		// Centres 8 digit frames with a 2-pixel gap between them.
		int placeX = screenCenterX - ((step << 3) - 2 >> 1);
		for (int i = 7; i >= 0; i--) {
			gfx.drawFrameAt(81, placeX, 3, digits[i]);
			placeX += step;
		}
		// bottom center pad
		int keyH = Resources.frameHeight(80);
		int keyW = Resources.frameWidth(80);
		int midY = screenHeight - keyH + keyH / 2;
		int bottomY = screenHeight - keyH;
		int btmY = screenHeight;
		int leftX = screenCenterX - keyW / 2;
		int rightX = leftX + keyW;
		int f = 0;
		if (getState() != 10) {
			f = ticks / 6 % 3;
		}
		// Weapon 4 lights all four pad arrows; otherwise only the arrow for facingDir is lit.
		if (mode == 4) {
			gfx.drawFrame(80, screenCenterX, bottomY, 1, 17);
			gfx.drawFrame(78, screenCenterX, bottomY, f + 6, 17);
			gfx.drawFrame(78, leftX, midY, f + 3, 6);
			gfx.drawFrame(78, screenCenterX, btmY, f, 33);
			gfx.drawFrame(78, rightX, midY, f + 9, 10);
			gfx.drawFrame(79, screenCenterX, midY, 4, 3);
		} else {
			gfx.drawFrame(80, screenCenterX, bottomY, 0, 17);
			if (facingDir == 2) {
				gfx.drawFrame(78, screenCenterX, bottomY, f, 17);
			} else if (facingDir == 3) {
				gfx.drawFrame(78, rightX, midY, f + 3, 10);
			} else if (facingDir == 0) {
				gfx.drawFrame(78, screenCenterX, btmY, f + 6, 33);
			} else if (facingDir == 1) {
				gfx.drawFrame(78, leftX, midY, f + 9, 6);
			}
			gfx.drawFrame(79, screenCenterX, midY, (facingDir + 2) % 4, 3);
		}
		// boundary corners
		if (compactLayout) {
			gfx.setColor(-7829368);
			int cSize = areaWidth / 10;
			int lSize = areaHeight / 10;
			int tmp = Resources.frameWidth(22) / 2;
			tmp = Math.min(getLeft() - 2, tmp);
			int leftX2 = getLeft() - tmp;
			int rightX2 = getRight() + tmp;
			int topY = getTop() - tmp;
			int botY = getBottom() + tmp;
			gfx.drawLine(leftX2, topY, leftX2 + cSize, topY);
			gfx.drawLine(leftX2, topY, leftX2, topY + lSize);
			gfx.drawLine(rightX2, topY, rightX2 - cSize, topY);
			gfx.drawLine(rightX2, topY, rightX2, topY + lSize);
			gfx.drawLine(leftX2, botY, leftX2 + cSize, botY);
			gfx.drawLine(leftX2, botY, leftX2, botY - lSize);
			gfx.drawLine(rightX2, botY, rightX2 - cSize, botY);
			gfx.drawLine(rightX2, botY, rightX2, botY - lSize);
		}
		// typed-out instruction text
		if (elapsedTime < stateEnd && (state == 2 || state == 3) && (gameMode == 0 || gameMode == 2 || gameMode == 5)) {
			gfx.setFont(1);
			// changeState(2 or 3) set stateEnd 3000 ahead, so text 35 is typed one character per
			// tick from the state change.
			int tmp = (elapsedTime - (stateEnd - 3000)) / 60;
			int maxTmp = TextUtil.getString(35).length();
			if (tmp > maxTmp) {
				tmp = maxTmp;
			}
			gfx.drawSubstring(35, 0, tmp, screenCenterX, Resources.getHeight(172), 17);
		}
		if (phase == 5) {
			// Game-over letters appear one per tick from setMode(5), up to the sheet's frame
			// count.
			int j = ticks - startTick;
			int maxTmp = Resources.frameCount(83);
			if (j > maxTmp) {
				j = maxTmp;
			}
			int pixW = Resources.frameWidth(83) + 2;
			int placeX2 = screenCenterX - j * pixW / 2;
			for (int i = 0; i < j; i++) {
				gfx.drawFrame(83, placeX2, screenCenterY, i, 6);
				placeX2 += pixW;
			}
			if (blinkOn) {
				gfx.setFont(1);
				gfx.drawWrapped(96, pressKeyLines, screenCenterX, screenCenterY + (screenCenterY >> 1), 3);
			}
		}
		int elap;
		// For 3700 units after stateEnd the banner image blinks every 5 ticks, and two images
		// slide in from beyond the screen edges.
		if ((state == 4 || state == 5) && (elap = elapsedTime - stateEnd) < 3700) {
			if (elap / 60 / 5 % 2 == 0) {
				gfx.drawImage(52, screenCenterX, screenCenterY, 3);
			}
			int tmp;
			if ((tmp = (elap << 10) / 1200) > 1024) {
				tmp = 1024;
			}
			// A cubic ease over 1200 units: at 600, tmp is 512, its cube term is 128, and the
			// images sit at 896/1024 of their travel from the centre.
			int offsetY = (Resources.getHeight(52) + 2 >> 1) + (screenCenterY * (1024 - (tmp * tmp * tmp >> 20)) >> 10);
			// top text
			gfx.drawImage(190, screenCenterX, screenCenterY - offsetY, 33);
			// bottom text
			gfx.drawImage(39, screenCenterX, screenCenterY + offsetY, 17);
		}
	}

	/**
	 * Draws the active ticker bar under the top bar with the icon and typed text. Text wider than
	 * the screen shows only a window ending at the last typed character.
	 */
	private void drawMessage(GameGraphics gfx) {
		if (tickerState == -1) {
			return;
		}
		int h = Resources.getHeight(172) + 2;
		gfx.setColor(rgb(colorR >> 10, colorG >> 10, colorB >> 10));
		int rx = tickerX >> 10;
		int rw = tickerWidth >> 10;
		// Text notices use their own icon sheet and frame; achievement notices use sheet 84 and
		// the achievement's icon.
		int iconIndex = noticeIds[0] == -1 ? noticeColors[0] : 84;
		int icon = noticeIds[0] == -1 ? noticeArgs[0] : achIcon[noticeIds[0]];
		int iconW = Resources.frameWidth(iconIndex);
		int iconH = Resources.frameHeight(iconIndex);
		int fh = TextUtil.fontHeight(2);
		int textW = TextUtil.stringWidth(tickerText, 2);
		boolean overflow = false;
		int firstChar = 0;
		int lastChar = 0;
		if (textW > screenWidth) {
			textW = screenWidth - (iconW << 2);
			overflow = true;
		}
		int countDist = -1;
		// countDist is the number of characters that fit in the reduced width, and the window
		// keeps the most recent ones.
		if (overflow) {
			for (int i = 0; i < tickerLength; i++) {
				if (TextUtil.substringWidth(tickerText, 0, i, 2) > textW) {
					countDist = i - 1;
					break;
				}
			}
			firstChar = tickerCount < countDist ? 0 : tickerCount - countDist;
			lastChar = tickerCount;
		}
		int iconX = screenWidth - (iconW + textW + 4) >> 1;
		int textX = iconX + iconW + 2;
		int midTextY = h + (iconH + 2 - fh) / 2;
		int midIconY = h + (iconH + 2 - iconH) / 2;
		gfx.fillRect(rx, h, rw, iconH + 4);
		if (tickerState == 1 || tickerState == 2 || tickerState == 3) {
			gfx.save();
			gfx.clipRect(rx, h, rw, iconH + 2);
			gfx.drawFrameAt(iconIndex, iconX, midIconY, icon);
			gfx.setFont(2);
			if (!overflow) {
				gfx.drawSubstring(tickerText, 0, tickerCount, textX, midTextY, 0);
			} else {
				gfx.drawSubstring(tickerText, firstChar, lastChar - firstChar, textX, midTextY, 0);
			}
			gfx.restore();
		}
	}

	/**
	 * Draws the player's death blast at blastPos in pixels, one look per comboStep from 1 to 8:
	 * filled flashes first, then rings growing past the long screen side.
	 */
	final void drawBlast(GameGraphics gfx) {
		int radius = longSide;
		switch (comboStep) {
			case 1:
				gfx.setColor(-1);
				fillCircle(gfx, blastPos.x, blastPos.y, radius);
				return;
			case 2:
				gfx.setColor(-2540793);
				fillCircle(gfx, blastPos.x, blastPos.y, radius);
				gfx.setColor(-20452);
				fillCircle(gfx, blastPos.x, blastPos.y, radius - (radius >> 4));
				gfx.setColor(-1);
				fillCircle(gfx, blastPos.x, blastPos.y, radius - (radius >> 3));
				return;
			case 3:
				gfx.setColor(-2540793);
				fillCircle(gfx, blastPos.x, blastPos.y, radius);
				gfx.setColor(-1015532);
				fillCircle(gfx, blastPos.x, blastPos.y, radius - (radius >> 4));
				gfx.setColor(-743590);
				fillCircle(gfx, blastPos.x, blastPos.y, radius - (radius >> 3));
				return;
			case 4:
				gfx.setColor(-2540793);
				fillCircle(gfx, blastPos.x, blastPos.y, radius);
				gfx.setColor(-2097152);
				fillCircle(gfx, blastPos.x, blastPos.y, radius >> 1);
				return;
			case 5:
				gfx.setColor(-2540793);
				fillCircle(gfx, blastPos.x, blastPos.y, radius);
				gfx.setColor(-2097152);
				fillCircle(gfx, blastPos.x, blastPos.y, radius * 3 >> 2);
				return;
			case 6:
				gfx.setColor(-2540793);
				drawCircle(gfx, blastPos.x, blastPos.y, radius * 3 >> 2);
				return;
			case 7:
				gfx.setColor(-10158080);
				drawCircle(gfx, blastPos.x, blastPos.y, radius * 10 >> 3);
				gfx.setColor(-7208960);
				drawCircle(gfx, blastPos.x, blastPos.y, radius * 11 >> 3);
				gfx.setColor(-7208960);
				drawCircle(gfx, blastPos.x, blastPos.y, radius * 12 >> 3);
				return;
			case 8:
				gfx.setColor(-10158080);
				drawCircle(gfx, blastPos.x, blastPos.y, radius * 13 >> 3);
				gfx.setColor(-7340032);
				drawCircle(gfx, blastPos.x, blastPos.y, radius * 14 >> 3);
				break;
			default:
				break;
		}
	}

	/**
	 * Draws a circle outline as r segments per quadrant, mirrored to all four; r of 0 or less
	 * draws nothing.
	 */
	private static void drawCircle(GameGraphics g, int x, int y, int r) {
		int lastX = 0;
		int lastY = r;
		for (int i = 1; i <= r; i++) {
			// theta reaches 256 when i equals r, a quarter of the 1024 steps this class uses for
			// angles, such as nameEntry.angle & 0x3ff.
			int theta = (i << 8) / r;
			int theX = MathUtil.sin(theta);
			int theY = MathUtil.cos(theta);
			int cosX = r * theX >> 10;
			int cosY = r * theY >> 10;
			g.drawLine(x + cosX, y + cosY, x + lastX, y + lastY);
			g.drawLine(x + cosX, y - cosY, x + lastX, y - lastY);
			g.drawLine(x - cosX, y + cosY, x - lastX, y + lastY);
			g.drawLine(x - cosX, y - cosY, x - lastX, y - lastY);
			lastX = cosX;
			lastY = cosY;
		}
	}

	/**
	 * Draws an ellipse outline with max(rx, ry)/8 segments per quadrant; radii under 8 draw
	 * nothing.
	 */
	public static void drawOrbit(GameGraphics gfx, int x, int y, int rx, int ry) {
		// only segments with an end inside the clip are drawn
		Rect totalRegion = gfx.getClip();
		int topY = totalRegion.top;
		int btmY = totalRegion.bottom;
		int leftX = totalRegion.left;
		int rightX = totalRegion.right;
		int z = Math.max(rx, ry) << 7 >> 10;
		int lastX = rx;
		int lastY = 0;
		for (int i = 1; i <= z; i++) {
			int n = (i << 8) / z;
			int sin = MathUtil.sin(n);
			int cosX = rx * MathUtil.cos(n) >> 10;
			int sinY = ry * sin >> 10;
			int newX = x + cosX;
			int prevX = x + lastX;
			int newY = y + sinY;
			int prevY = y + lastY;
			int newY2 = y - sinY;
			int prevY2 = y - lastY;
			int newX2 = x - cosX;
			int prevX2 = x - lastX;
			boolean x1 = newX >= leftX && newX <= rightX;
			boolean x2 = newX2 >= leftX && newX2 <= rightX;
			boolean x3 = prevX >= leftX && prevX <= rightX;
			boolean x4 = prevX2 >= leftX && prevX2 <= rightX;
			boolean y1Ok = newY >= topY && newY <= btmY;
			boolean y2Ok = newY2 >= topY && newY2 <= btmY;
			boolean y1Ok2 = prevY >= topY && prevY <= btmY;
			boolean y2Ok2 = prevY2 >= topY && prevY2 <= btmY;
			if (x1 && y1Ok || x3 && y1Ok2) {
				gfx.drawLine(newX, newY, prevX, prevY);
			}
			if (x1 && y2Ok || x3 && y2Ok2) {
				gfx.drawLine(newX, newY2, prevX, prevY2);
			}
			if (x2 && y1Ok || x4 && y1Ok2) {
				gfx.drawLine(newX2, newY, prevX2, prevY);
			}
			if (x2 && y2Ok || x4 && y2Ok2) {
				gfx.drawLine(newX2, newY2, prevX2, prevY2);
			}
			lastX = cosX;
			lastY = sinY;
		}
	}

	/**
	 * Fills a circle with vertical lines, one column each side of the centre per step.
	 */
	private static void fillCircle(GameGraphics g, int x, int y, int r) {
		int rSq = r * r;
		for (int i = 0; i < r; i++) {
			int y2 = MathUtil.sqrt(rSq - i * i << 10) >> 10;
			g.drawLine(x + i, y + y2, x + i, y - y2);
			g.drawLine(x - i, y + y2, x - i, y - y2);
		}
	}

	/**
	 * Keyboard movement on the 27x27 grid: updates player, cursor, hitArea and facing, and fires
	 * the skill. It runs once per tick in phases 2 and 3.
	 */
	private void handleInput() {
		boolean v = false;
		if (leftPressed()) {
			// At an edge the step is undone and facing is unchanged, but facingDir still turns
			// toward the pressed key.
			if (--cursorGridX < -13) {
				cursorGridX = -13;
			} else {
				v = true;
				facing = 4;
			}
			facingDir = 3;
		}
		if (rightPressed()) {
			if (++cursorGridX > 13) {
				cursorGridX = 13;
			} else {
				v = true;
				facing = 2;
			}
			facingDir = 1;
		}
		if (upPressed()) {
			if (--cursorGridY < -13) {
				cursorGridY = -13;
			} else {
				v = true;
				facing = 1;
			}
			facingDir = 0;
		}
		if (downPressed()) {
			if (++cursorGridY > 13) {
				cursorGridY = 13;
			} else {
				v = true;
				facing = 3;
			}
			facingDir = 2;
		}
		// Later keys in the sequence override facing, so up or down wins over left or right.
		if (v) {
			// Grid 13 maps to world 10000 and grid 1 to 769; trackDistance runs before playerPos
			// changes, so it sees the length of the move.
			int t1 = cursorGridX * 10000 / 13;
			int t2 = cursorGridY * 10000 / 13;
			trackDistance(t1, t2);
			playerPos.x = t1;
			playerPos.y = t2;
			cursorPos.x = centerX + cursorGridX * (areaWidth >> 1) / 13;
			cursorPos.y = centerY + cursorGridY * (areaHeight >> 1) / 13;
		} else {
			facing = 0;
		}
		// The player's hit box is a 2100-unit square centred on its position.
		hitArea.set(playerPos.x - 1050, playerPos.y - 1050, 2100, 2100);
		if (v) {
			cursorDeltaX = cursorGridMinX - cursorGridX;
			cursorGridMinX = cursorGridX;
			cursorGridMinY = cursorGridY;
		} else {
			cursorDeltaX = 0;
		}
		if (state != 7 && (firePressed() || fireTapped)) {
			performSkill();
		}
		// Tap flags hold for one tick only.
		tapped = false;
		fireTapped = false;
	}

	/**
	 * With mines (mode 2) each move lowers pullForce by its length.
	 */
	private static void trackDistance(int px, int py) {
		if (mode == 2) {
			int dx = px - playerPos.x;
			int dy = py - playerPos.y;
			int distance = MathUtil.sqrt(dx * dx + dy * dy >> 10);
			pullForce -= distance;
		}
	}

	/**
	 * The fire action launches or recalls the bomber; game modes 1 and 3 have none.
	 */
	private void performSkill() {
		if (gameMode == 1) {
			return;
		}
		if (gameMode == 3) {
			return;
		}
		if (bombState == 1) {
			bombState = 2;
			setPhase(3);
			return;
		}
		bombState = 1;
		// The bomber faces opposite the player's heading: facing up (0) gives 2.
		fireDirection = (facingDir + 2) % 4;
		arcTarget.copy(playerPos);
		setPhase(4);
	}

	/**
	 * Pointer events: type 1 inside padArea fires; type 2 drags the cursor by the movement since
	 * the previous event, clamped to the play area, and recomputes player position and facing.
	 */
	protected final void onPointer(int type, int x, int y) {
		if (type == 1 && padArea.contains(x, y)) {
			fireTapped = true;
		} else if (type == 2) {
			// touchPoint is reset for every event type, so a drag delta always counts from the
			// last event.
			int dx = x - touchPoint.x;
			int dy = y - touchPoint.y;
			cursorPos.x += dx;
			cursorPos.y += dy;
			if (cursorPos.x < getLeft()) {
				cursorPos.x = getLeft();
			}
			if (cursorPos.y < getTop()) {
				cursorPos.y = getTop();
			}
			if (cursorPos.x > getRight()) {
				cursorPos.x = getRight();
			}
			if (cursorPos.y > getBottom()) {
				cursorPos.y = getBottom();
			}
			int t1 = toWorldX(cursorPos.x);
			int t2 = toWorldY(cursorPos.y);
			trackDistance(t1, t2);
			int absY = Math.abs(dy);
			int absX;
			// Small drags (under avgSide/80 pixels) leave the facing neutral. Otherwise the
			// dominant axis picks the direction, and a horizontal drag wins a tie.
			if ((absX = Math.abs(dx)) + absY > avgSide / 80) {
				if (dx >= absY) {
					facingDir = 1;
					facing = 2;
				} else if (dx <= -absY) {
					facingDir = 3;
					facing = 4;
				} else if (dy <= absX) {
					facingDir = 0;
					facing = 1;
				} else {
					facingDir = 2;
					facing = 3;
				}
			} else {
				facing = 0;
			}
			playerPos.x = t1;
			playerPos.y = t2;
			// The grid cell is found by truncating toward zero, so world 700 gives cell 0.
			cursorGridX = playerPos.x * 13 / 10000;
			cursorGridY = playerPos.y * 13 / 10000;
		}
		touchPoint.set(x, y);
	}

	/**
	 * Wave start codes: 0 waits for an empty field, 2 to 11 wait for stateElapsed to pass a time,
	 * 12 to 14 wait for a time or an empty field, 15 to 19 cap the number of enemies, and 20 and
	 * 21 need free path slots.
	 */
	final boolean checkWaveCondition(int type) {
		boolean good = false;
		switch (type) {
			case 0:
				// until no enemies are left
				good = enemies.count == 0;
				break;
			case 1:
				good = true;
				break;
			case 2:
				good = stateElapsed > 240;
				break;
			case 3:
				good = stateElapsed > 420;
				break;
			case 4:
				good = stateElapsed > 2500;
				break;
			case 5:
				good = stateElapsed > 5000;
				break;
			case 6:
				good = stateElapsed > 500;
				break;
			case 7:
				good = stateElapsed > 1000;
				break;
			case 8:
				good = stateElapsed > 2000;
				break;
			case 9:
				good = stateElapsed > 4000;
				break;
			case 10:
				good = stateElapsed > 6000;
				break;
			case 11:
				good = stateElapsed > 10000;
				break;
			case 12:
				good = stateElapsed > 2500 || enemies.count == 0;
				break;
			case 13:
				good = stateElapsed > 5000 || enemies.count == 0;
				break;
			case 14:
				good = stateElapsed > 12500 || enemies.count == 0;
				break;
			case 15:
				good = enemies.count < 32;
				break;
			case 16:
				good = enemies.count < 64;
				break;
			case 17:
				good = enemies.count < 96;
				break;
			case 18:
				// 128 - count > 64 holds when fewer than 64 enemies live.
				good = 128 - enemies.count > 64;
				break;
			case 19:
				good = 128 - enemies.count > 96;
				break;
			case 20:
				good = countFreePaths() >= 3;
				break;
			case 21:
				good = countFreePaths() >= 10;
				break;
			default:
				// Any other code returns false, so that wave row never starts.
				break;
		}
		return good;
	}

	/**
	 * Reads level lvl from table 292 (wave table, intro text, end shape and strength, background
	 * effects and colour). It must run before resetGame, which reads introText.
	 */
	protected final void setCurrentLevel(int lvl) {
		waveTable = Resources.getTableValue(292, lvl, 0);
		introText = Resources.getTableValue(292, lvl, 1);
		endShape = Resources.getTableValue(292, lvl, 2);
		endStrength = Resources.getTableValue(292, lvl, 3);
		bgEffects = Resources.getTableValue(292, lvl, 4);
		bgColor = Resources.getTableValue(292, lvl, 5);
		waveCount = Resources.getHeight(waveTable);
		hud.setup(endShape, endStrength);
		level = lvl;
		lastLevel = (byte) lvl;
		TextUtil.setParam(35, planetNameFor(level));
	}

	/**
	 * Spawns one wave row. It reads the path template, side mask, timing and offsets from the row,
	 * and for each template segment and each side bit builds a path and sends that segment's wave
	 * along it.
	 */
	final void spawnPathWave(int data, int point, int powerUp, int rotations, int delay, boolean mirrored) {
		int spawn = Resources.getTableValue(data, point, 2);
		int path = Resources.getValue(266, Resources.getTableValue(data, point, 1));
		int offX = Resources.getTableValue(data, point, 4);
		int offY = Resources.getTableValue(data, point, 5);
		int vD = Resources.getTableValue(data, point, 3) + delay;
		// Offsets are stored around 100, each unit meaning 100 world units, so 110 shifts the path
		// by +1000.
		int speed = (offX - 100) * 100;
		int speedY = (offY - 100) * 100;
		// Path header: value 3 is the point shape, value 4 the segment count, then begin and end
		// pairs from value 5.
		int pLength = Resources.getValue(path, 4);
		int shape = Resources.getValue(path, 3);
		for (int i = 0; i < pLength; i++) {
			int dat = Resources.getTableValue(data, point, i + 7);
			int begin = Resources.getValue(path, 5 + (i << 1));
			int end = Resources.getValue(path, 6 + (i << 1));
			int count = end - begin + 1;
			// A wave id of 255 leaves that segment empty.
			if (dat != 255) {
				// one wave per side flagged in the spawn mask
				for (int j = 0; j < 8; j++) {
					if ((spawn >> j & 1) != 0) {
						computePath(shape, begin, end, j, speed, speedY, vD, mirrored, tmpPath);
						// The wave starts after 60 ticks plus the first point's time.
						spawnWave(dat, rotations, addPath(tmpPath, count, 1), 60 + tmpPath[2], powerUp);
					}
				}
			}
		}
	}

	/**
	 * Builds all buffers and the screen layout. The play area is fitted to the space between the
	 * top bar and the pad, with 3-pixel margins.
	 */
	protected void initGame() {
		playerPos = new Vec2();
		cursorPos = new Vec2();
		hitArea = new Rect();
		bombRect = new Rect();
		bombVelocity = new Vec2();
		warpRect = new Rect();
		warpVelocity = new Vec2();
		blastPos = new Vec2();
		fontData = Resources.getBytes(37);
		digits = new int[8];
		tmpPath = new int[1500];
		int keyH = Resources.frameHeight(80);
		int barH = Resources.getHeight(172);
		// With a 240x320 screen, pad height 40 and bar height 20, this gives a 234x254 space
		// centred at (120, 150).
		int areaY = screenHeight - barH - 3 - 3 - keyH;
		int areaX = screenWidth - 3 - 3;
		centerX = screenWidth - 3 - areaX / 2;
		centerY = screenHeight - 3 - keyH - areaY / 2;
		int fitX = areaX;
		// The aspect ratio is limited to 1200/1024 either way.
		int maxX = areaY * 1200 >> 10;
		if (areaX > maxX) {
			fitX = maxX;
		}
		int fitY = areaY;
		int maxY = areaX * 1200 >> 10;
		if (areaY > maxY) {
			fitY = maxY;
		}
		compactLayout = false;
		// Compact layout, with corner marks, is used when the aspect limit cut more than 124/1024
		// of a side.
		if (fitY < areaY * 900 >> 10 || fitX < areaX * 900 >> 10) {
			compactLayout = true;
		}
		// The area uses 950/1024 of the fitted size, rounded down to 26 cells: 234 and 254 give 8
		// and 9 pixel cells, an area of 208x234.
		int scaledX = fitX * 950;
		int scaledY = fitY * 950;
		cellWidth = scaledX / 26 >> 10;
		cellHeight = scaledY / 26 >> 10;
		areaWidth = cellWidth * 26;
		areaHeight = cellHeight * 26;
		// The screen edges in world units; these depend on areaWidth and areaHeight set just
		// above.
		visibleRect.top = toWorldY(0);
		visibleRect.bottom = toWorldY(screenHeight);
		visibleRect.left = toWorldX(0);
		visibleRect.right = toWorldX(screenWidth);
		playRect.copy(visibleRect);
		playRect.inflate(3000);
		int px = Resources.frameWidth(80) * 1000 >> 10;
		int py = Resources.frameHeight(80) * 1000 >> 10;
		// The tap zone is 1000/1024 of the pad frame, at the bottom centre.
		padArea = new Rect(screenCenterX - px / 2, screenHeight - py, px, py);
		enemies = new DataList(32, 128);
		int typeCount;
		// Each type row keeps icons 0 to 2 from columns 0 to 2, its score from column 4, and its
		// own index in slot 4, which removeEnemy uses for type achievements.
		enemyTypes = new int[typeCount = Resources.getHeight(130)][];
		for (int i = 0; i < typeCount; i++) {
			int[] idx = new int[5];
			idx[0] = Resources.getTableValue(130, i, 0);
			idx[1] = Resources.getTableValue(130, i, 1);
			idx[2] = Resources.getTableValue(130, i, 2);
			idx[3] = Resources.getTableValue(130, i, 4);
			idx[4] = i;
			enemyTypes[i] = idx;
		}
		shots = new DataList(49, 40);
		shotVelocities = new DataList(17, 40);
		shotTypes = new DataList(1, 40);
		shotTimes = new DataList(1, 40);
		bombAreas = new DataList(49, 5);
		bombTimes = new DataList(1, 5);
		lastDropPos = new Vec2();
		scrollRect = new Rect();
		explosions = new DataList(21, 10);
		explosionMaxSizes = new DataList(5, 10);
		explosionSizes = new DataList(5, 10);
		explosionHits = new DataList(5, 10);
		ringPos = new DataList(17, 30);
		ringSizes = new DataList(1, 30);
		ringVel = new DataList(17, 30);
		ringAccel = new DataList(17, 30);
		flashPos = new DataList(17, 30);
		flashVel = new DataList(17, 30);
		flashFrames = new DataList(1, 30);
		int flashW = Resources.frameWidth(19);
		int velW = Resources.frameWidth(18);
		int accelW = Resources.frameWidth(17);
		// Particle spread sizes come from the widths of frames 17 to 19.
		curveA = (velW << 9) / flashW * (flashW - velW) / 20;
		curveB = accelW * 300 / flashW * (flashW - accelW) / 20;
		bombSpeedRef = flashW * 130;
		sparkPos = new DataList(17, 10);
		sparkList = new DataList(1, 10);
		arcTarget = new Vec2();
		arcPoints = new Vec2[3];
		for (int i = 0; i < 3; i++) {
			arcPoints[i] = new Vec2();
		}
		bombTargets = new DataList(49, 10);
		targetTypes = new DataList(1, 10);
		alertList = new DataList(1, 10);
		popupScores = new DataList(1, 10);
		popupMultipliers = new DataList(1, 10);
		popupTimes = new DataList(1, 10);
		popupX = new DataList(1, 10);
		popupY = new DataList(1, 10);
		gameInitialized = true;
	}

	/**
	 * Starts a level. It empties every list by zeroing counts, resets timers, path slots, notices
	 * and per-game counters, and enters state 0 or 1. The notice arrays from loadAchievements and
	 * introText from setCurrentLevel must already be set.
	 */
	protected final void resetGame() {
		setMode(0);
		enemies.count = 0;
		shots.count = 0;
		shotVelocities.count = 0;
		shotTypes.count = 0;
		shotTimes.count = 0;
		bombAreas.count = 0;
		bombTimes.count = 0;
		bombTargets.count = 0;
		targetTypes.count = 0;
		alertList.count = 0;
		shotCount = 0;
		targetHits = 0;
		explosions.count = 0;
		explosionMaxSizes.count = 0;
		explosionSizes.count = 0;
		explosionHits.count = 0;
		// particle arrays
		ringPos.count = 0;
		ringSizes.count = 0;
		ringVel.count = 0;
		ringAccel.count = 0;
		flashPos.count = 0;
		flashVel.count = 0;
		flashFrames.count = 0;
		sparkPos.count = 0;
		sparkList.count = 0;
		elapsedTime = 0;
		scoreTime = 0;
		stateElapsed = 0;
		waveIndex = 0;
		// Only gameMode 0 levels with an intro text start in the text state.
		if (gameMode == 0 && introText > 0) {
			changeState(0);
		} else {
			changeState(1);
		}
		hud.reset();
		scoreShown = 1;
		roundScore = 0;
		popupScores.count = 0;
		popupMultipliers.count = 0;
		popupTimes.count = 0;
		popupX.count = 0;
		popupY.count = 0;
		for (int i = 0; i < 20; i++) {
			pathDrawn[i] = 0;
			pathUse[i] = 0;
			pathKills[i] = 0;
			pathLastUse[i] = 0;
		}
		// The notice slots are cleared before initTicker, so the ticker starts idle.
		clearSlots();
		initTicker();
		for (int i = 0; i < achievementOrder.length; i++) {
			achievementOrder[i] = -1;
		}
		achievementIndex = -1;
		hitCount = 0;
		bombUsed = false;
		bombCount = 0;
	}

	/**
	 * Builds the 40 trail colours for one hue; colors must be set first. drawGame uses index 39
	 * for the brightest part near the trail head.
	 */
	protected static void buildGradient(int hue) {
		gradient = new int[40];
		for (int i = 0; i < 40; i++) {
			// Value rises from 30 to about 98 along the 40 entries while saturation falls from
			// 100 to about 41.
			int value = 30 + i * 70 / 40;
			int sat = 40 + 60 * (40 - i) / 40;
			gradient[i] = colors.fromHsv(hue, sat, value);
		}
	}

	/**
	 * Runs the entry actions for state idx and then stores idx. Code inside still sees the old
	 * state.
	 */
	final void changeState(int idx) {
		switch (idx) {
			case 0:
				loadText(introText);
				if (gameMode != 4) {
					switchTheme();
				}
				break;
			case 1:
				setMode(1);
				if (gameMode != 4 && gameMode != 5) {
					switchTheme();
				}
				// The pause before waves lasts 300 units, 5 ticks.
				stateEnd = elapsedTime + 300;
				break;
			case 2:
			case 3:
				if (gameMode == 5) {
					switchTheme();
				}
				// 3000 units matches the time the instruction text takes to type.
				stateEnd = elapsedTime + 3000;
				setMode(2);
				break;
			case 4:
				stateEnd = elapsedTime;
				playMusic(4);
				break;
			case 5:
				hud.setState(1);
				break;
			case 6: {
				stateEnd = elapsedTime;
				// Level-end achievements only count when the player has lives left; achievement 28
				// is the only one given without that check.
				if (lives > 0) {
					if (level == achLevel[0]) {
						addProgress(0);
					} else if (level == achLevel[1]) {
						addProgress(1);
					} else if (level == achLevel[2]) {
						addProgress(2);
					} else if (level == achLevel[3]) {
						addProgress(3);
					} else if (level == achLevel[4]) {
						addProgress(4);
					}
				}
				if (!achievementUnlocked[32] && lives > 0 && level >= 12) {
					addProgress(32);
				}
				if (!achievementUnlocked[33] && level >= 24 && lives > 0) {
					addProgress(33);
				}
				if (achLevel[27] == level && !bombUsed && lives > 0) {
					addProgress(27);
				}
				if (achLevel[26] == level && bombCount < 2 && lives > 0) {
					addProgress(26);
				}
				if (achLevel[28] == level && shotCount == 0) {
					addProgress(28);
				}
				if (achLevel[29] == level && targetHits > 0 && lives > 0 && targetHits == shotCount) {
					addProgress(29);
				}
				if (gameMode == 5) {
					int rank = NameEntry.rankFor(nameEntry.stage, score);
					int lvl = nameEntry.stage;
					// Rank 1 gives all three medal tiers for the stage, rank 2 the lower two, and
					// rank 3 only tier 2.
					switch (rank) {
						case 1:
							modeMedals[0][lvl] = true;
							modeMedals[1][lvl] = true;
							modeMedals[2][lvl] = true;
							break;
						case 2:
							modeMedals[1][lvl] = true;
							modeMedals[2][lvl] = true;
							break;
						case 3:
							modeMedals[2][lvl] = true;
							break;
						default:
							break;
					}
					// A tier with medals on all five stages adds progress to its achievement: tier
					// 0 to 38, 1 to 37, 2 to 36.
					for (int i = 0; i < 3; i++) {
						boolean all = true;
						for (int j = 0; j < 5; j++) {
							if (!modeMedals[i][j]) {
								all = false;
								break;
							}
						}
						if (all) {
							switch (i) {
								case 0:
									addProgress(38);
									break;
								case 1:
									addProgress(37);
									break;
								case 2:
									addProgress(36);
									break;
								default:
									break;
							}
						}
					}
				}
				// This overrides the stateEnd set at entry, so state 6 waits 700 units.
				stateEnd = elapsedTime + 700;
				if (phase != 5) {
					setMode(6);
				}
				setScreenMode(2);
				break;
			}
			case 7:
				if (bombState == 1) {
					performSkill();
				}
				setPhase(5);
				loadText(352);
				break;
			default:
				break;
		}
		state = idx;
	}

	/**
	 * Alternates between tracks 1 and 2, unless one of them is already playing.
	 */
	private void switchTheme() {
		if (musicTrack != 1 && musicTrack != 2) {
			if (themeIndex == 1) {
				themeIndex = 2;
			} else {
				themeIndex = 1;
			}
			playMusic(themeIndex);
		}
	}

	/**
	 * Switches the weapon to idx. It loads that weapon's shot template from table 264 and primes
	 * the timers, so burst and spread weapons fire on the first tick.
	 */
	final void setPhase(int idx) {
		// Leaving mine mode sets every pending mine to burst on successive ticks, one per 60
		// units.
		if (mode == 2 && idx != 2) {
			for (int i = 0; i < bombTimes.count; i++) {
				bombTimes.set(i, elapsedTime + i * 60);
			}
		}
		switch (idx) {
			case 0:
				scrollAmount = 0;
				scrollMax = 0;
				scrollRect.set(playerPos.x - 1500, playerPos.y - 750 - scrollAmount, 3000, scrollAmount);
				break;
			case 1:
				loadBombArea(1);
				bombStep = 0;
				break;
			case 2:
				pullForce = 0;
				lastDropPos.set(-20000, -20000);
				break;
			case 4: {
				bombUsed = true;
				bombCount++;
				// slash shape depends on the firing direction
				int conf = 2;
				if (fireDirection == 1) {
					conf = 3;
				} else if (fireDirection == 2) {
					conf = 4;
				} else if (fireDirection == 3) {
					conf = 5;
				}
				warpPeriod = Resources.getTableValue(264, conf, 4);
				int width = Resources.getTableValue(264, conf, 0);
				int height = Resources.getTableValue(264, conf, 1);
				int xOff = Resources.getTableValue(264, conf, 2);
				int yOff = Resources.getTableValue(264, conf, 3);
				int icon = Resources.getTableValue(264, conf, 5);
				warpRect.set(-width / 2, -height / 2, width, height);
				warpVelocity.set(xOff, yOff);
				warpIcon = icon;
			}
			// falls through to load the default bomb area
			case 3:
				loadBombArea(0);
				break;
			default:
				break;
		}
		mode = idx;
		bombTimer = bombPeriod;
		warpTimer = 0;
		warpCharge = 0;
	}

	/**
	 * Row z of table 264 gives shot width, height, velocity, period and icon; the box is centred
	 * on 0,0 so addShot only has to offset it.
	 */
	private static void loadBombArea(int z) {
		bombPeriod = Resources.getTableValue(264, z, 4);
		int width = Resources.getTableValue(264, z, 0);
		int height = Resources.getTableValue(264, z, 1);
		int xOff = Resources.getTableValue(264, z, 2);
		int yOff = Resources.getTableValue(264, z, 3);
		int icon = Resources.getTableValue(264, z, 5);
		bombRect.set(-width / 2, -height / 2, width, height);
		bombVelocity.set(xOff, yOff);
		bombIcon = icon;
	}

	/**
	 * Sets the player phase to idx after its entry actions, then tells nameEntry about respawns
	 * and game over.
	 */
	final void setMode(int idx) {
		switch (idx) {
			case 0:
			case 1:
				cursorPos.x = screenCenterX;
				// Places the cursor below the screen so phase 1 can slide it up.
				cursorPos.y = screenHeight + Resources.frameHeight(22);
				bombState = 0;
				setPhase(3);
				break;
			case 2:
				phaseTime = 0;
				// Respawn at the bottom centre: grid (0, 13), world (0, 10000).
				cursorGridX = 0;
				cursorGridY = 13;
				playerPos.x = 0;
				playerPos.y = 10000;
				cursorPos.x = centerX;
				cursorPos.y = getBottom();
				cursorGridMinX = cursorGridX;
				cursorGridMinY = cursorGridY;
				bombState = 0;
				setPhase(3);
				nearCount = 0;
				break;
			case 4: {
				startBlast(playerPos);
				phaseTime = 0;
				Vec2 f = Vec2.obtain();
				for (int i = 0; i < 10; i++) {
					// Ten blasts are scattered around the player, closer in with each step: 2000
					// units for the first and 380 for the last.
					randomOffset(f, (100 - i * i) * 20);
					spawnBlast(playerPos.x + f.x, playerPos.y + f.y);
				}
				Vec2.release();
				if (bombState == 1) {
					spawnBlast(arcTarget.x, arcTarget.y);
				}
				// Setting weapon 5 after dying stops every weapon branch in updateSpawns.
				lives--;
				bombState = 0;
				setPhase(5);
				break;
			}
			case 5:
				blinkTimer = -1000;
				blinkOn = false;
				startTick = ticks;
				break;
			default:
				break;
		}
		phase = idx;
		// For kind 1 the handling returns early, so the kind 3 call never runs for it.
		switch (nameEntry.kind) {
			case 1:
				switch (idx) {
					case 2:
						nameEntry.setState(3);
						break;
					case 5:
						nameEntry.setState(1);
						break;
					default:
						break;
				}
				nameEntry.game.setPhase(5);
				return;
			case 3:
				nameEntry.game.setPhase(2);
				break;
			default:
				break;
		}
	}

	final void toWorld(Vec2 v, Vec2 out) {
		out.x = toWorldX(v.x);
		out.y = toWorldY(v.y);
	}

	/**
	 * World to pixel: with centerX 120 and areaWidth 208, world 10000 maps to 224.
	 */
	static int toScreenX(int x2) {
		return centerX + x2 * areaWidth / 20000;
	}

	static int toScreenY(int y2) {
		return centerY + y2 * areaHeight / 20000;
	}

	/**
	 * The inverse of toScreenX: pixel 224 maps back to 10000 with the same layout.
	 */
	static int toWorldX(int x2) {
		int r = (x2 - centerX) * 20000 / areaWidth;
		return r;
	}

	static int getCenterX() {
		return centerX;
	}

	static int getCenterY() {
		return centerY;
	}

	static int getAreaWidth() {
		return areaWidth;
	}

	static int getAreaHeight() {
		return areaHeight;
	}

	/**
	 * The play area edges in pixels, centre plus or minus half the area size.
	 */
	static int getLeft() {
		return centerX - (areaWidth >> 1);
	}

	static int getTop() {
		return centerY - (areaHeight >> 1);
	}

	static int getRight() {
		return centerX + (areaWidth >> 1);
	}

	static int getBottom() {
		return centerY + (areaHeight >> 1);
	}

	static int toWorldY(int y2) {
		int r = (y2 - centerY) * 20000 / areaHeight;
		return r;
	}

	/**
	 * Adds a ring particle in screen pixels scaled by 1024, scattered up to 16000 (about 15
	 * pixels) from the point, with random drift vectors for the two outer frames.
	 */
	final void spawnBlast(int x2, int y2) {
		ringSizes.addInt(0);
		Vec2 t = ringVel.addVec();
		randomOffset(t, curveA);
		t = ringAccel.addVec();
		randomOffset(t, curveB);
		t = ringPos.addVec();
		randomOffset(t, 16000);
		t.add(toScreenX(x2) << 10, toScreenY(y2) << 10);
	}

	/**
	 * Sparks are stored in plain pixels and live 4 ticks.
	 */
	final void addMarker(int x2, int y2) {
		sparkPos.addVec().set(toScreenX(x2), toScreenY(y2));
		sparkList.addInt(0);
	}

	/**
	 * The hits count sets the reward when the explosion ends; mines that burst on their own start
	 * at 0.
	 */
	private static void addExplosion(int x, int y, int maxSize, int hits) {
		Vec2 t = explosions.addVec();
		t.set(x, y);
		explosionMaxSizes.addInt(maxSize);
		explosionSizes.addInt(0);
		explosionHits.addInt(hits);
	}

	/**
	 * All four shot lists are removed at the same index, so they stay aligned.
	 */
	private static void removeShot(int i) {
		shots.remove(i);
		shotVelocities.remove(i);
		shotTypes.remove(i);
		shotTimes.remove(i);
	}

	/**
	 * blastPos is in pixels for drawBlast.
	 */
	final void startBlast(Vec2 t) {
		comboStep = 0;
		blastPos.x = toScreenX(t.x);
		blastPos.y = toScreenY(t.y);
	}

	/**
	 * Removes an enemy, tracks achievement progress and the path's kill chain, and, when its path
	 * empties, awards the chain bonus. killed is false for enemies that simply leave.
	 */
	private void removeEnemy(int idx, Enemy enemy, boolean killed) {
		hitCount++;
		if (gameMode != 1) {
			addProgress(5);
			addProgress(6);
			switch (enemy.typeData[4]) {
				case 1:
					addProgress(8);
					break;
				case 2:
					addProgress(9);
					break;
				case 3:
					addProgress(7);
					break;
				case 4:
					addProgress(10);
					break;
				case 5:
					addProgress(11);
					break;
				default:
					break;
			}
		}
		switch (mode) {
			case 0:
				addProgress(13);
				break;
			case 1:
				addProgress(14);
				break;
			case 2:
				addProgress(16);
				break;
			default:
				break;
		}
		// Once achievements 5 to 11 are all unlocked, every removal adds to 12.
		if (achievementUnlocked[5] && achievementUnlocked[6] && achievementUnlocked[7] && achievementUnlocked[8] && achievementUnlocked[9] && achievementUnlocked[10] && achievementUnlocked[11]) {
			addProgress(12);
		}
		int pathIndex = enemy.pathIndex;
		if (killed) {
			int lastUse;
			// Kills count as a chain only when no enemy joined the path since the last departure
			// and the last departure was within 1000 units; otherwise the chain restarts at 1.
			if ((lastUse = pathLastUse[pathIndex]) != -1 && elapsedTime - lastUse <= 1000) {
				pathKills[pathIndex]++;
			} else {
				pathKills[pathIndex] = 1;
			}
			switch (enemy.powerUp) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5: {
					switch (enemy.powerUp) {
						case 2:
							addTargetMark(enemy.x, enemy.y, 3);
							break;
						case 3:
							addTargetMark(enemy.x, enemy.y, 0);
							break;
						case 4:
							addTargetMark(enemy.x, enemy.y, 1);
							break;
						case 5:
							addTargetMark(enemy.x, enemy.y, 2);
							break;
						default:
							break;
					}
					// the rest of the formation follows one after another
					int count = 1;
					// The loop starts at this enemy itself, so followers on the path get lifetimes
					// 2, 3, ... and burst one tick apart, each counting as a kill.
					int lastIndex = enemies.count - 1;
					for (int i = idx; i <= lastIndex; i++) {
						Enemy v = enemies.getEnemy(i);
						if (v.pathIndex == pathIndex) {
							v.lifetime = count;
							count++;
						}
					}
					break;
				}
				default:
					break;
			}
			addScore(enemy.typeData[3]);
			spawnBlast(enemy.x, enemy.y);
		} else {
			pathKills[pathIndex] = 0;
		}
		// The slot is freed when its count reaches 0, and addPath can then reuse it.
		pathUse[pathIndex]--;
		if (pathUse[pathIndex] > 0) {
			pathLastUse[pathIndex] = elapsedTime;
		} else {
			int kills = pathKills[pathIndex];
			// The bonus per kill is 250 for looping paths, 500 for chase paths and 1000 for exit
			// paths: five looping kills score 1250 as "250 X5".
			int vD = 250;
			int type;
			if ((type = pathType[pathIndex]) == -1) {
				vD = 500;
			} else if (type == -2) {
				vD = 1000;
			}
			if (kills > 0) {
				boolean blockSpawn;
				switch (nameEntry.kind) {
					case 1:
					case 3:
						blockSpawn = true;
						break;
					default:
						blockSpawn = false;
						break;
				}
				if (!blockSpawn) {
					awardPoints(vD, kills, enemy.x, enemy.y);
				}
			}
		}
		// The removal comes last, because the formation loop above reads entries from idx onward.
		enemies.remove(idx);
	}

	/**
	 * Drops a falling pickup, a 3000-unit square at the enemy. Kinds 0 and 3 both make type 29, 1
	 * makes 30, 2 makes 31.
	 */
	private static void addTargetMark(int x2, int y2, int ty) {
		alertList.addInt(0);
		int idx = 29;
		if (ty == 1) {
			idx = 30;
		} else if (ty == 2) {
			idx = 31;
		}
		targetTypes.addInt(idx);
		Rect zn = bombTargets.addRect();
		zn.set(x2 - 1500, y2 - 1500, 3000, 3000);
		targetHits++;
	}

	private static void removeTarget(int idx) {
		targetTypes.remove(idx);
		bombTargets.remove(idx);
		alertList.remove(idx);
	}

	/**
	 * Adds points*multiplier to the score and places a popup on a coarse grid near (x, y).
	 */
	final void awardPoints(int points, int multiplier, int x, int y) {
		addScore(points * multiplier);
		popupScores.addInt(packDigits(points));
		popupMultipliers.addInt(packDigits(multiplier));
		popupTimes.addInt(elapsedTime + 1200);
		// Three columns, x/3333 clamped to -1..1, and eleven rows, y/909 clamped to -5..5: x 5000
		// lands in the right column.
		int gridX = MathUtil.clamp(x / 3333, -1, 1) * (areaWidth / 3) + centerX;
		int gridY = MathUtil.clamp(y / 909, -5, 5) * (areaHeight / 11) + centerY;
		// shift up and down until the slot is not taken by another popup
		int idx = popupY.count;
		for (int i = 0; i <= idx; i++) {
			if ((i & 1) == 0) {
				gridY += i * areaHeight / 11;
			} else {
				gridY -= i * areaHeight / 11;
			}
			boolean taken = false;
			for (int j = 0; j < idx; j++) {
				if (popupX.ints[j] == gridX && popupY.ints[j] == gridY) {
					taken = true;
					break;
				}
			}
			if (!taken) {
				break;
			}
		}
		popupX.addInt(gridX);
		popupY.addInt(gridY);
	}

	static void addScore(int i) {
		roundScore += i;
		score += i;
	}

	/**
	 * Adds a shot with the template box and velocity, advanced by frames/1024 of one tick's move
	 * and then centred on (x, y).
	 */
	private static void addShot(Rect hitBox, Vec2 dir, int type, int x, int y, int frames) {
		Rect shot = shots.addRect();
		shot.copy(hitBox);
		// A y velocity of -1200 with 512 frames moves the box 600 up.
		shot.move(dir.x * frames >> 10, dir.y * frames >> 10);
		shot.move(x, y);
		Vec2 velocity = shotVelocities.addVec();
		velocity.set(dir.x, dir.y);
		shotTypes.addInt(type);
		shotTimes.addInt(elapsedTime);
	}

	/**
	 * Creates a wave row's enemies at the start of a path. Each waits its turn through a negative
	 * step, and a flagged row gives the first enemy a power-up.
	 */
	final void spawnWave(int wave, int rotations, int pathIndex, int delay, int powerUp) {
		int spacing = 0;
		int gap = Resources.getTableValue(260, wave, 0);
		int randType = Resources.getTableValue(260, wave, 3);
		int type = Resources.getTableValue(260, wave, 1);
		int quan = Resources.getTableValue(260, wave, 2);
		int blink = Resources.getTableValue(130, type, 3);
		// Each rotation turns types 1, 2, 3 in a cycle and swaps 4 and 5; the blink pattern was
		// already read from the unrotated type.
		while (rotations-- > 0) {
			switch (type) {
				case 1:
					type = 2;
					break;
				case 2:
					type = 3;
					break;
				case 3:
					type = 1;
					break;
				case 4:
					type = 5;
					break;
				case 5:
					type = 4;
					break;
				default:
					break;
			}
		}
		int x = pathData[pathIndex][0];
		int y = pathData[pathIndex][1];
		for (int i = 0; i < quan; i++) {
			Enemy enemy = createEnemy(pathIndex, type, blink, x, y, 0);
			// Enemy i enters after delay + i*gap ticks.
			enemy.step = -spacing - delay;
			if (randType == 1 && i == 0) {
				// the leader carries the power-up
				switch (powerUp) {
					case 1:
						enemy.powerUp = 3;
						break;
					case 2:
						enemy.powerUp = 4;
						break;
					case 3:
						enemy.powerUp = 5;
						break;
					default:
						enemy.powerUp = 1;
						break;
				}
			} else {
				enemy.powerUp = 0;
			}
			spacing += gap;
		}
	}

	/**
	 * Adds an enemy to a path slot. The lifetime starts at Integer.MAX_VALUE so it never counts
	 * down unless removeEnemy shortens it.
	 */
	static Enemy createEnemy(int pathIndex, int target, int blinkBits, int x2, int y2, int type) {
		DataList list;
		if ((list = enemies).elementType != 32) {
			throw new RuntimeException("WRONG DATATYPE! You may only add elements of type 'Enemy' to this collection");
		}
		Enemy zn = (Enemy) list.addNew();
		zn.x = x2;
		zn.y = y2;
		zn.pathIndex = pathIndex;
		zn.blinkBits = blinkBits;
		zn.typeData = enemyTypes[target];
		zn.moveMode = type;
		zn.lifetime = Integer.MAX_VALUE;
		// Adding an enemy resets pathLastUse to -1, which breaks the path's kill chain.
		pathUse[pathIndex]++;
		pathLastUse[pathIndex] = -1;
		return zn;
	}

	/**
	 * Turns template points from shorts resource sc into world points for one side: a 2x2 byte
	 * matrix from resource 173, an offset, an optional mirror, and a point time that always rises.
	 */
	static void computePath(int sc, int firstIndex, int secondIndex, int section, int speed, int speedY, int vD, boolean mirrored, int[] dest) {
		int count = secondIndex - firstIndex + 1;
		byte[] matrices = Resources.getBytes(173);
		int m = section * 4;
		byte xx = matrices[m];
		byte xy = matrices[m + 1];
		byte yx = matrices[m + 2];
		byte yy = matrices[m + 3];
		int prev = -1;
		short[] arr = Resources.getShorts(sc);
		for (int i = 0; i < count; i++) {
			int v = (firstIndex + i) * 3;
			short x = arr[v];
			short y = arr[v + 1];
			// Shifting up by 10 and dividing by 1024 gives z back unchanged.
			int z = (arr[v + 2] << 10) / 1024;
			// rotate the template point for this side, then offset it
			int newX = xx * x + xy * y;
			int newY = yx * x + yy * y;
			// Points at ±20000 mark the border and are not offset, so exit points stay on it.
			if (newX != 20000 && newX != -20000) {
				newX += speed;
			}
			if (newY != 20000 && newY != -20000) {
				newY += speedY;
			}
			if (mirrored) {
				newX = -newX;
			}
			int time;
			// The time is z*100/(vD*60), and vD must be non-zero. With vD 10, z 1200 gives 200. A
			// point never shares a time with the one before: it gets at least the previous time
			// plus one.
			if ((time = z * 100 / (vD * 60)) >= prev + 1) {
				prev = time;
			} else {
				prev++;
			}
			dest[i * 3] = newX;
			dest[i * 3 + 1] = newY;
			dest[i * 3 + 2] = prev;
		}
	}

	/**
	 * Stores a built path in a free slot, starts its trail and decides its end behaviour. It
	 * returns the slot index.
	 */
	protected final int addPath(int[] dat, int numPoints, int post) {
		int spt = findFreePath();
		int[] dest = pathData[spt];
		// build returns the index of the last point written.
		int num = pathBuilder.build(dat, numPoints, dest);
		pathDrawn[spt] = 1;
		pathLength[spt] = num;
		// a path ending on the border leaves, otherwise it loops back to a matching point
		int x2 = dest[num << 1];
		int y2 = dest[(num << 1) + 1];
		int type = -1;
		if (x2 != 20000 && x2 != -20000 && y2 != 20000 && y2 != -20000) {
			int loop = -1;
			// The match search leaves out the last three points, so a loop always goes back at
			// least that far.
			for (int j = 0; j <= (num << 1) - 6; j += 2) {
				int endX = dest[j];
				int endY = dest[j + 1];
				if (x2 == endX && y2 == endY) {
					loop = j / 2;
					break;
				}
			}
			// An end point that is inside the field but matches no earlier point makes a chase
			// path (-1).
			if (loop >= 0) {
				type = loop;
			}
		} else {
			type = -2;
		}
		pathType[spt] = type;
		return spt;
	}

	/**
	 * Returns the first slot with no live enemies; it throws when all 20 are busy.
	 */
	static int findFreePath() {
		for (int i = 0; i < 20; i++) {
			if (pathUse[i] == 0) {
				return i;
			}
		}
		throw new RuntimeException("ERROR! exceeded number of paths!");
	}

	static int countFreePaths() {
		int count = 0;
		for (int i = 0; i < 20; i++) {
			if (pathUse[i] == 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Tests one enemy position against the player's weapons, in order: beam, explosions, mines,
	 * shots. The first match uses up the weapon part it hit and returns true.
	 */
	final boolean tryHit(int x2, int y2, boolean hit) {
		if (mode == 0 && scrollRect.contains(x2, y2) && canHit(x2, y2)) {
			// A beam hit cuts 250/1024 of its length and then limits it to the enemy's distance
			// above the beam bottom: 16000 becomes 12094, then 5000 if the enemy is 5000 up.
			scrollMax -= scrollMax * 250 >> 10;
			int dif;
			if ((dif = scrollRect.bottom - y2) < scrollMax) {
				scrollMax = dif;
			}
			return true;
		}
		// Each catch raises the explosion's hit count, which sets its reward when it ends.
		for (int j = explosions.count - 1; j >= 0; j--) {
			int tmp = explosionSizes.ints[j];
			int r = tmp * tmp;
			Vec2 t = explosions.getVec(j);
			int dx = x2 - t.x;
			int dy = y2 - t.y;
			if (dx * dx + dy * dy < r) {
				int hits = explosionHits.ints[j];
				explosionHits.set(j, hits + 1);
				return true;
			}
		}
		if (bombAreas.count > 0) {
			for (int i = bombAreas.count - 1; i >= 0; i--) {
				Rect zn = bombAreas.getRect(i);
				// Touching a mine sets it off at once as an explosion with one hit.
				if (zn.contains(x2, y2) && canHit(x2, y2)) {
					addExplosion(x2, y2, 4000, 1);
					bombAreas.remove(i);
					bombTimes.remove(i);
					return true;
				}
			}
		}
		for (int i = shots.count - 1; i >= 0; i--) {
			Rect zn = shots.getRect(i);
			if (zn.contains(x2, y2) && canHit(x2, y2)) {
				int type = shotTypes.ints[i];
				onHitType(x2, y2, type, hit);
				boostMeter(shotTimes.ints[i], type);
				removeShot(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Type 41 shots leave a 5000-unit explosion. Types 46 to 49 add achievement 15 progress only
	 * when hit is false, as in tryHit's calls from update.
	 */
	private void onHitType(int x2, int y2, int type, boolean hit) {
		switch (type) {
			case 41:
				addExplosion(x2, y2, 5000, 1);
				return;
			case 46:
			case 47:
			case 48:
			case 49:
				if (!hit) {
					addProgress(15);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Positions beyond ±12000 cannot be hit; if such a position is still near the screen, a spark
	 * marks the miss.
	 */
	private boolean canHit(int x2, int y2) {
		if (!worldBounds.contains(x2, y2)) {
			if (playRect.contains(x2, y2)) {
				addMarker(x2, y2);
			}
			return false;
		}
		return true;
	}

	private static void boostMeter(int spawnTime, int type) {
		int gain;
		if ((gain = elapsedTime - spawnTime) > 750) {
			return;
		}
		// Only hits within 750 time units of a shot's spawn add to a meter. The gain falls
		// linearly from 256 at once to 0 at 750, so 375 adds 128. Types 40 and 41 feed warpCharge
		// and the rest feed bombPower. Both are capped at 1024.
		gain = (1024 - (gain << 10) / 750) * 256 >> 10;
		if (type != 40 && type != 41) {
			if ((bombPower += gain) > 1024) {
				bombPower = 1024;
			}
		} else if ((warpCharge += gain) > 1024) {
			warpCharge = 1024;
		}
	}

	/**
	 * Tests a region against the player's weapons. eventType 0 returns at the first contact; 1
	 * keeps going and leaves sparks, with the beam only clipped rather than also cut by a quarter;
	 * other values consume hits silently. It returns true if anything was touched.
	 */
	final boolean collideWith(Rect receivedRegion, byte eventType, boolean hit) {
		boolean ret = false;
		boolean cut = eventType == 0;
		boolean mark = eventType == 1;
		// The beam is limited to the distance between its bottom and the region's bottom, never
		// below 0, and its top is moved to match.
		if (mode == 0 && scrollRect.intersects(receivedRegion)) {
			if (!mark) {
				scrollMax -= scrollMax * 250 >> 10;
			}
			int dif;
			if ((dif = scrollRect.bottom - receivedRegion.bottom) < 0) {
				dif = 0;
			}
			if (dif < scrollMax) {
				scrollMax = dif;
			}
			scrollRect.top = scrollRect.bottom - scrollMax;
			if (cut) {
				return true;
			}
			if (mark) {
				ret = true;
				addMarker(scrollRect.getCenterX() + MathUtil.randomRange(-500, 500), scrollRect.top + MathUtil.randomRange(-500, 500));
			}
		}
		// Explosions are only tested; unlike in tryHit, their hit counts are not raised.
		if (explosions.count > 0) {
			int cx = receivedRegion.getCenterX();
			int cy = receivedRegion.getCenterY();
			for (int j = explosions.count - 1; j >= 0; j--) {
				int tmp = explosionSizes.ints[j];
				int r = tmp * tmp;
				Vec2 t = explosions.getVec(j);
				int dx = cx - t.x;
				int dy = cy - t.y;
				if (dx * dx + dy * dy < r) {
					if (cut) {
						return true;
					}
					if (mark) {
						ret = true;
						addMarker(cx + t.x >> 1, cy + t.y >> 1);
					}
				}
			}
		}
		if (bombAreas.count > 0) {
			for (int i = bombAreas.count - 1; i >= 0; i--) {
				Rect zn = bombAreas.getRect(i);
				if (zn.intersects(receivedRegion)) {
					int xx = zn.getCenterX();
					int yy = zn.getCenterY();
					addExplosion(xx, yy, 4000, 1);
					bombAreas.remove(i);
					bombTimes.remove(i);
					if (cut) {
						return true;
					}
					if (mark) {
						ret = true;
						addMarker(xx, yy);
					}
				}
			}
		}
		// The pooled rect is released on both exits from the loop.
		Rect g2 = Rect.obtain();
		for (int i = shots.count - 1; i >= 0; i--) {
			g2.copy(shots.getRect(i));
			int dt;
			if ((dt = elapsedTime - shotTimes.ints[i]) < 500) {
				// freshly spawned shots grow into their full size
				int scaled = dt << 10;
				// Shots younger than 500 time units are tested at a size that grows linearly with
				// age.
				g2.scale(scaled / 500, scaled / 500);
			}
			if (g2.intersects(receivedRegion)) {
				int yy = g2.getCenterY();
				int xx = g2.getCenterX();
				int type = shotTypes.ints[i];
				onHitType(xx, yy, type, true);
				boostMeter(shotTimes.ints[i], type);
				removeShot(i);
				if (cut) {
					Rect.release();
					return true;
				}
				if (mark) {
					ret = true;
					addMarker(xx, yy);
				}
			}
		}
		Rect.release();
		return ret;
	}

	/**
	 * Draws text with stroke glyphs on a 3x3 point grid of vectorX by vectorY, in 1/1024 pixels.
	 * Each glyph is a range of point-index pairs in fontData, and the advance is 1.25 glyph
	 * widths.
	 */
	private void drawText(GameGraphics gfx, char[] arr, int len, int vectorX, int vectorY, int textX, int textY, int anchor) {
		// 3x3 grid of stroke points per glyph
		for (int i = 0; i < 3; i++) {
			// Grid columns sit at 0, half and full glyph width, already scaled down to pixels.
			int t = i * vectorX >> 11;
			fontX[i] = t;
			fontX[i + 3] = t;
			fontX[i + 6] = t;
		}
		for (int i = 0; i < 3; i++) {
			int t = i * vectorY >> 11;
			fontY[i * 3] = t;
			fontY[i * 3 + 1] = t;
			fontY[i * 3 + 2] = t;
		}
		int advance = vectorX * 1280 >> 10;
		int startX = textX << 10;
		int startY = textY << 10;
		// Anchor bits: 1 centres horizontally and 8 right-aligns; 2 centres vertically and 0x20
		// aligns to the bottom. The width used leaves out the trailing gap.
		if ((anchor & 1) != 0) {
			startX -= (len * vectorX * 1280 >> 10) - (advance - vectorX) >> 1;
		} else if ((anchor & 8) != 0) {
			startX -= (len * vectorX * 1280 >> 10) - (advance - vectorX);
		}
		if ((anchor & 2) != 0) {
			startY -= vectorY >> 1;
		} else if ((anchor & 0x20) != 0) {
			startY -= vectorY + 1;
		}
		int currX = startX;
		for (int i = 0; i < len; i++) {
			char c = arr[i];
			int xPos = currX >> 10;
			int yPos = startY >> 10;
			int a = 0;
			int b = 0;
			switch (c) {
				case '+':
					a = 242;
					b = 245;
					break;
				case ',':
				case '-':
					a = 246;
					b = 247;
					break;
				case '.':
					a = 240;
					b = 241;
					break;
				case '0':
					a = 102;
					b = 109;
					break;
				case '1':
					a = 64;
					b = 69;
					break;
				case '2':
					a = 190;
					b = 199;
					break;
				case '3':
					a = 200;
					b = 207;
					break;
				case '4':
					a = 208;
					b = 213;
					break;
				case '5':
					a = 138;
					b = 147;
					break;
				case '6':
					a = 214;
					b = 223;
					break;
				case '7':
					a = 224;
					b = 227;
					break;
				case '8':
					a = 8;
					b = 17;
					break;
				case '9':
					a = 228;
					b = 235;
					break;
				case ':':
					a = 236;
					b = 239;
					break;
				case 'A':
					a = 0;
					b = 7;
					break;
				case 'B':
					a = 8;
					b = 17;
					break;
				case 'C':
					a = 18;
					b = 23;
					break;
				case 'D':
					a = 24;
					b = 33;
					break;
				case 'E':
					a = 34;
					b = 41;
					break;
				case 'F':
					a = 42;
					b = 47;
					break;
				case 'G':
					a = 48;
					b = 57;
					break;
				case 'H':
					a = 58;
					b = 63;
					break;
				case 'I':
					a = 64;
					b = 69;
					break;
				case 'J':
					a = 70;
					b = 75;
					break;
				case 'K':
					a = 76;
					b = 83;
					break;
				case 'L':
					a = 84;
					b = 87;
					break;
				case 'M':
					a = 88;
					b = 95;
					break;
				case 'N':
					a = 96;
					b = 101;
					break;
				case 'O':
					a = 102;
					b = 109;
					break;
				case 'P':
					a = 110;
					b = 117;
					break;
				case 'Q':
					a = 118;
					b = 127;
					break;
				case 'R':
					a = 128;
					b = 137;
					break;
				case 'S':
					a = 138;
					b = 147;
					break;
				case 'T':
					a = 148;
					b = 151;
					break;
				case 'U':
					a = 152;
					b = 157;
					break;
				case 'V':
					a = 158;
					b = 165;
					break;
				case 'W':
					a = 166;
					b = 173;
					break;
				case 'X':
					a = 174;
					b = 177;
					break;
				case 'Y':
					a = 178;
					b = 183;
					break;
				case 'Z':
					a = 184;
					b = 189;
					break;
				// Characters without a glyph draw nothing but still take an advance.
				default:
					break;
			}
			// fontData holds pairs of grid point indices from 0 to 8, one line each.
			while (a < b) {
				byte from = fontData[a++];
				byte to = fontData[a++];
				gfx.drawLine(fontX[from] + xPos, fontY[from] + yPos, fontX[to] + xPos, fontY[to] + yPos);
			}
			currX += advance;
		}
	}

	/**
	 * Loads the head notice into the ticker and sets its text, motion and colour. An empty head
	 * (-2) leaves the ticker idle.
	 */
	private static void initTicker() {
		if (noticeIds[0] > -2) {
			tickerState = 0;
		} else {
			tickerState = -1;
		}
		tickerFrame = 0;
		if (noticeIds[0] == -2) {
			return;
		}
		if (noticeIds[0] == -1) {
			tickerText = noticeTexts[0];
		} else {
			tickerText = achName[noticeIds[0]];
		}
		tickerStartX = screenCenterX << 10;
		tickerStartY = 0;
		tickerX = tickerStartX;
		tickerY = 0;
		tickerMaxWidth = screenWidth << 10;
		tickerWidth = 0;
		tickerVx = MathUtil.div(0 - tickerStartX, 12288);
		tickerGrow = MathUtil.div(tickerMaxWidth, 12288);
		tickerVx += tickerVx << 1;
		tickerGrow += tickerGrow << 1;
		tickerCount = 0;
		tickerLength = TextUtil.getString(tickerText).length();
		tickerStart = 12;
		// Stage ends: grow until frame 12, type one character per frame, hold 25 frames, shrink
		// for 12.
		tickerEnd = (tickerPause = (tickerMid = 12 + tickerLength) + 25) + 12;
		// background starts at a darker accent and fades to black
		int hsl = colors.toHsv(bgColor);
		int baseColor = colors.fromHsv(hsl >> 16, hsl >> 8 & 0xff, (hsl & 0xff) >> 1);
		// Channels go to 10-bit fixed point (red, green, blue each times 1024), and the deltas
		// fade them to black over 12 frames of stage 3.
		int r = (baseColor & 0xff0000) >> 6;
		int g = (baseColor & 0xff00) << 2;
		int b = (baseColor & 0xff) << 10;
		colorDr = (0 - r) / 12;
		colorDg = (0 - g) / 12;
		colorDb = (0 - b) / 12;
		colorR = r;
		colorG = g;
		colorB = b;
	}

	/**
	 * Moves achievement idx by its reward, up for kind 0 and down otherwise, and unlocks it when
	 * it reaches its target. Unlocked achievements never change again.
	 */
	final void addProgress(int idx) {
		int change = achReward[idx];
		if (!achievementUnlocked[idx]) {
			achievementsDirty = true;
			int tx = achKind[idx] == 0 ? 1 : -1;
			achProgress[idx] += change * tx;
			if (tx > 0 && achProgress[idx] >= achTarget[idx]) {
				achievementUnlocked[idx] = true;
				if (achNotify[idx]) {
					queueAchievement(idx);
				}
				// Each achievement unlocks at most once, so achievementOrder, sized to the count,
				// cannot overflow.
				achievementIndex++;
				achievementOrder[achievementIndex] = idx;
			}
			if (tx < 0 && achProgress[idx] <= achTarget[idx]) {
				achievementUnlocked[idx] = true;
				if (achNotify[idx]) {
					queueAchievement(idx);
				}
				achievementIndex++;
				achievementOrder[achievementIndex] = idx;
			}
		}
	}

	/**
	 * Empties all notice slots with -2.
	 */
	private static void clearSlots() {
		for (int i = 0; i < noticeIds.length; i++) {
			noticeIds[i] = -2;
			noticeTexts[i] = -2;
			noticeColors[i] = -2;
			noticeArgs[i] = -2;
		}
	}

	/**
	 * Queues an achievement notice; it is dropped when all five slots are full.
	 */
	private static void queueAchievement(int idx) {
		for (int i = 0; i < noticeIds.length; i++) {
			if (noticeIds[i] == -2) {
				noticeIds[i] = idx;
				noticeTexts[i] = -2;
				noticeColors[i] = -2;
				noticeArgs[i] = -2;
				return;
			}
		}
	}

	/**
	 * Queues a text notice with text 349, sheet 84 and the given frame; it is dropped when the
	 * queue is full.
	 */
	static void queueNotice(int text, int icon, int frame) {
		for (int i = 0; i < noticeIds.length; i++) {
			if (noticeIds[i] == -2) {
				noticeIds[i] = -1;
				noticeTexts[i] = 349;
				noticeColors[i] = 84;
				noticeArgs[i] = frame;
				return;
			}
		}
	}

	/**
	 * Reads table 262 into per-achievement arrays and fills title and description placeholders
	 * with the goal number, or with the planet name for level-bound ones.
	 */
	protected final void loadAchievements() {
		achievementCount = Resources.getHeight(262);
		noticeIds = new int[5];
		noticeTexts = new int[5];
		noticeColors = new int[5];
		noticeArgs = new int[5];
		clearSlots();
		achKind = new int[achievementCount];
		achReward = new int[achievementCount];
		achInit = new int[achievementCount];
		achTarget = new int[achievementCount];
		achProgress = new int[achievementCount];
		achName = new int[achievementCount];
		achTitle = new int[achievementCount];
		achDesc = new int[achievementCount];
		achievementUnlocked = new boolean[achievementCount];
		achShowProgress = new boolean[achievementCount];
		achievementOrder = new int[achievementCount];
		achNotify = new boolean[achievementCount];
		achThreshold = new int[achievementCount];
		achIcon = new int[achievementCount];
		achLevel = new int[achievementCount];
		modeMedals = new boolean[3][5];
		for (int i = 0; i < achievementCount; i++) {
			achName[i] = Resources.getTableValue(262, i, 0);
			achTitle[i] = Resources.getTableValue(262, i, 1);
			achDesc[i] = Resources.getTableValue(262, i, 2);
			achInit[i] = Resources.getTableValue(262, i, 8);
			achTarget[i] = Resources.getTableValue(262, i, 9);
			achReward[i] = Resources.getTableValue(262, i, 7);
			achKind[i] = Resources.getTableValue(262, i, 5);
			achIcon[i] = Resources.getTableValue(262, i, 3);
			achThreshold[i] = Resources.getTableValue(262, i, 10);
			achShowProgress[i] = Resources.getTableValue(262, i, 6) == 1;
			achNotify[i] = Resources.getTableValue(262, i, 4) == 1;
			achLevel[i] = Resources.getTableValue(262, i, 11);
			achProgress[i] = achInit[i];
			// Achievements with level -1 show their threshold, or their target when the threshold
			// is 0.
			if (TextUtil.hasPlaceholder(achTitle[i])) {
				if (achLevel[i] == -1) {
					TextUtil.fillIn(achTitle[i], Integer.toString(achThreshold[i] > 0 ? achThreshold[i] : achTarget[i]));
				} else {
					TextUtil.fillIn(achTitle[i], TextUtil.getString(planetNameFor(achLevel[i])));
				}
			}
			if (TextUtil.hasPlaceholder(achDesc[i])) {
				if (achLevel[i] == -1) {
					TextUtil.fillIn(achDesc[i], Integer.toString(achThreshold[i] > 0 ? achThreshold[i] : achTarget[i]));
				} else {
					TextUtil.fillIn(achDesc[i], TextUtil.getString(planetNameFor(achLevel[i])));
				}
			}
		}
	}

	/**
	 * True once textPos is past the last character.
	 */
	private static boolean isTextDone() {
		if (textPos > TextUtil.getString(textId).length()) {
			return true;
		}
		return false;
	}

	/**
	 * Wraps text id to 7/8 of the screen width and restarts typing.
	 */
	private static void loadText(int id) {
		textId = id;
		textLines = TextUtil.wrap(id, 1, screenWidth * 7 / 8);
		textPos = 0;
	}

	/**
	 * Picks the hint text and its option for the current mode; in gameMode 0 only levels 0 to 4
	 * have one, so later levels get -1.
	 */
	protected static void prepareHint() {
		int hintText = -1;
		hintOption = -1;
		if (gameMode == 0) {
			if (level == 0) {
				hintOption = 4;
				hintText = 325;
			} else if (level == 1) {
				hintOption = 5;
				hintText = 326;
			} else if (level == 2) {
				hintOption = 6;
				hintText = 327;
			} else if (level == 3) {
				hintOption = 7;
				hintText = 328;
			} else if (level == 4) {
				hintOption = 8;
				hintText = 329;
			}
		} else if (gameMode == 1) {
			hintOption = 9;
			hintText = 330;
		} else if (gameMode == 2) {
			hintOption = 10;
			hintText = 331;
		} else if (gameMode == 3) {
			hintOption = 11;
			hintText = 332;
		} else if (gameMode == 4) {
			hintOption = 12;
			hintText = 333;
		} else if (gameMode == 5) {
			hintOption = 13;
			hintText = 334;
		}
		TextUtil.setParam(83, hintText);
	}

	static int currentLevel() {
		return level;
	}

	static void selectLevel(int before) {
		level = before;
	}

	static int getElapsed() {
		return elapsedTime;
	}

	public static int getPhaseMode() {
		return mode;
	}

	/**
	 * Negative tracks are ignored; any real track also clears paused.
	 */
	public final void playMusic(int ord) {
		if (ord >= 0) {
			paused = false;
			musicTrack = ord;
			super.playMusic(ord);
		}
	}

	/**
	 * Sets v to a random direction out of 1024 angle steps, with the sine and cosine scaled back
	 * by 10 bits as in drawCircle.
	 */
	static void randomOffset(Vec2 v, int length) {
		int alpha = MathUtil.random(1024);
		v.x = MathUtil.sin(alpha) * length >> 10;
		v.y = MathUtil.cos(alpha) * length >> 10;
	}

	/**
	 * True while anything is pressed or was just released.
	 */
	protected final boolean isBusy() {
		if (!isPointerDown() && !keyActivity && !backReleased && !touchPressed) {
			return false;
		}
		return true;
	}

	/**
	 * Blends with weight in 1024ths toward i: weight 1024 gives i, 0 gives j, and lerp(60, 480,
	 * 512) gives 270.
	 */
	private static int lerp(int i, int j, int weight) {
		return i * weight + j * (1024 - weight) >> 10;
	}

	/**
	 * Binds planet name ids 9 to 13 to index's group. It then returns the id for index's offset
	 * from its group's first level. The offset must be 0 to 4, since planetNameIds holds five.
	 */
	private int planetNameFor(int index) {
		applySystem(systemOf(index));
		int groups = Resources.getHeight(293);
		int begin = 0;
		for (int j = 0; j < groups; j++) {
			int a = Resources.getTableValue(293, j, 0);
			if (index - a <= Resources.getTableValue(293, j, 1) - a) {
				begin = index - a;
				break;
			}
		}
		return planetNameIds[begin];
	}

	/**
	 * Finds the group whose level range contains index, or 0 if none does.
	 */
	protected static int systemOf(int index) {
		int count = Resources.getHeight(293);
		for (int i = 0; i < count; i++) {
			int begin = Resources.getTableValue(293, i, 0);
			int end = Resources.getTableValue(293, i, 1);
			if (index >= begin && index <= end) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * All five planet name ids read from the group's string list.
	 */
	protected static void applySystem(int idx) {
		int stringList = Resources.getTableValue(293, idx, 2);
		TextUtil.bindStrings(9, stringList);
		TextUtil.bindStrings(10, stringList);
		TextUtil.bindStrings(11, stringList);
		TextUtil.bindStrings(12, stringList);
		TextUtil.bindStrings(13, stringList);
	}

	// packs the decimal digits in nibbles, the digit count in the top bits
	private static int packDigits(int a) {
		// Example: 1250 packs as nibbles 0,5,2,1 with count 4 in the top bits. 0 packs to 0 and
		// draws as empty.
		int t = 0;
		int count = 0;
		int x = a;
		while (x > 0) {
			t |= x % 10 << (count << 2);
			x /= 10;
			count++;
		}
		return t | count << 28;
	}

	/**
	 * Opaque colour; channels outside 0..255 are clamped.
	 */
	public static int rgb(int r, int g, int b) {
		return 0xff000000 | MathUtil.clamp(r, 0, 255) << 16 | (MathUtil.clamp(g, 0, 255) << 8 | MathUtil.clamp(b, 0, 255));
	}
}
