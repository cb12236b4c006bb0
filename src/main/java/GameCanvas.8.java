import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	private Image imgRoleGif;
	private int time = 0;
	public static int[] globalValues;
	private static int overlayRed = 24;
	// 半透明遮罩颜色：透明度、红、绿、蓝
	private static int lcdColor = (GameCanvas.overlayAlpha << 24) + (GameCanvas.overlayRed << 16)
			+ (GameCanvas.overlayGreen << 8) + GameCanvas.overlayBlue;
	public static int count = 0;
	private static boolean isPause;

	private int[] dara;

	private byte global_p;
	private static boolean draw;
	private static Image deathMark;
	private Image[] headImages;
	private Image levelIcon;
	private Image[] rankImages;
	private Image comboBar;
	private Image secondPic;
	private Image bottomPic;
	private int maxCombo;
	private int bonusTimer;
	private int bonusSlideX;
	private boolean bBitMap;
	private boolean loadMapClipEnabled;
	private boolean returnToMenu;
	private static Player[] sound;
	private int stateValue;

	private static Image imgMap;
	private static Image brush;
	private static Graphics gFPS;

	public static String[] gameNames;
	public static String[] roleNames;

	private static byte system_state;
	private boolean showingMessage;
	public static boolean isFire;

	private static Font smallFont;

	public static int smallFontHeight;

	private static int smallNumberHeight;

	static ResourceLoader sprite_loader;
	static ResourceLoader map_loader;
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;

	private static Image[] imgSymbol;
	private static Image[] barImages;
	private static Image[] sprites;
	private static Image bagBig;
	private static Image imgForNumber2;
	private static Image imgForNumber1;

	private byte[][] map_data;
	private byte[][] special_data;

	private Image imagescreen;

	static Actor player;

	private static int actors_count;
	private static int effect_count;
	private static int enemy_count;

	private static Actor[] actors;

	private static Enemy[] emitters;

	private static Effect[] effects;

	private static int mapOffsetX;
	static int mapOffsetY;
	private int mapCols;
	private int mapRows;
	private int tileWidth;
	private int tileHeight;
	public static int targetIndex;
	private int lastTileIndex;
	private static int blinkCounter;
	private int loadStep;
	private int textScrollY = 0;
	private static int gameIndex;
	public static GameRecord[] records;
	private String[] doorMaps;
	private int[] doorTiles;
	private static byte comboCount;
	static byte killCount;
	private int comboTimer;
	private int fadeX = 8;
	private int fadeY = 8;
	private int fadeW = 0;
	private int fadeH = 0;
	private int stripeCount;
	private int stripeHeight;
	private int wipeCounter;

	/**
	 * 绘制状态栏（头像、血条、分数、连击）
	 */
	private void drawHud(Graphics graphics) {
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.drawImage(bottomPic, 0, SCREEN_HEIGHT - 3, 0);
		graphics.drawImage(headImages[0], 6, 12, 0);
		graphics.drawImage(barImages[0], 6 + headImages[0].getWidth(), 17, 0);
		graphics.drawImage(rankImages[player.rank], 21, 17 + barImages[0].getHeight(), 0);
		graphics.drawImage(levelIcon, 6 + rankImages[0].getWidth() + 22, 19 + barImages[0].getHeight(), 0);
		drawNumber(graphics, "" + player.level, imgForNumber1, 6 + rankImages[0].getWidth() + 32,
				17 + barImages[0].getHeight(), imgForNumber1.getWidth() / 10);
		// Index 0 is never shown as a target; only a positive index whose actor is still present
		// gets a face and hp bar.
		if (targetIndex > 0 && !actors[targetIndex].removed) {
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			graphics.drawImage(headImages[actors[targetIndex].type], 6, 42, 0);
			graphics.drawImage(barImages[2], 6 + headImages[0].getWidth(), 54, 0);
			// Drawn only on even blink counts, so a dead target's mark flashes.
			if (actors[targetIndex].hp <= 0 && blinkCounter % 2 == 0) {
				graphics.drawImage(deathMark, 7, 43, 0);
			}
			// Bar width scales hp to a 40-pixel clip: hp 20 of maxHp 80 gives 20*40/80 = 10
			// pixels; maxHp must be non-zero.
			graphics.setClip(6 + headImages[0].getWidth(), 54,
					actors[targetIndex].hp * 40 / actors[targetIndex].maxHp, 7);
			graphics.drawImage(barImages[3], 6 + headImages[0].getWidth(), 54, 0);
		}
		drawNumber(graphics, "" + player.score, imgForNumber1, 30, 1, imgForNumber1.getWidth() / 10);
		if (killCount <= 9 && killCount != -1) {
			bonusSlideX = 0;
		} else {
			// The bonus number slides in 10 pixels a frame from the right edge and stops drawing
			// once it passes the screen centre.
			if (bonusSlideX < SCREEN_WIDTH >> 1) {
				bonusSlideX += 10;
				// killCount -1 shows a flat 500; otherwise the bonus is 500 per full five kills,
				// so 12 kills shows 1000.
				drawNumber(graphics, "" + (killCount == -1 ? 500 : killCount / 5 * 500), imgForNumber2,
						SCREEN_WIDTH - bonusSlideX, 1, imgForNumber2.getWidth() / 10);
			}
			if (killCount > 9) {
				bonusTimer++;
			}
		}
		// The player bar is clipped to 53 pixels at full hp: hp 30 of maxHp 60 gives 26 pixels.
		// maxHp and maxMp must be non-zero.
		graphics.setClip(6 + headImages[0].getWidth(), 17, player.hp * 53 / player.maxHp, 7);
		graphics.drawImage(barImages[1], 6 + headImages[0].getWidth(), 17, 0);
		// The mp row is clipped at y 24 but the same image is drawn at y 17, so only the lower
		// half of barImages[1] shows as the mp bar.
		graphics.setClip(6 + headImages[0].getWidth(), 24, player.mp * 53 / player.maxMp, 7);
		graphics.drawImage(barImages[1], 6 + headImages[0].getWidth(), 17, 0);
		if (comboCount > 1) {
			// Combo bar width shrinks as comboTimer grows: comboCount 3, comboTimer 18 gives
			// (72-18)*39/18 = 117 pixels before the 39-scale shrink reaches zero.
			graphics.setClip(53, SCREEN_HEIGHT - 4, ((comboCount + 1) * 18 - comboTimer) * 39 / 18, 4);
			graphics.drawImage(comboBar, 6 + headImages[0].getWidth(), SCREEN_HEIGHT - 23, 0);
			if (maxCombo < comboCount) {
				maxCombo = comboCount;
			}
		}
	}

	private void initMap(int mapIndex) {
		system_state = 42;
		sprites = new Image[1];
		for (int k = 0; k < sprites.length; k++) {
			if (sprites[k] == null) {
				sprites[k] = loadImage("/load" + k + ".png");
			}
		}
		loadStep = 0;
		loadPack(sprite_loader, "/" + doorMaps[mapIndex]);
		gameIndex = 3;
	}

	private void movePlayer(int dir) {
		player.setDirection(dir);
		int tile = (player.y + player.boxY + player.boxH / 2) / tileHeight * mapCols
				+ (player.x + player.boxX + player.boxW / 2) / tileWidth;
		// 查找玩家所在格子是否为传送门
		int door = -1;
		for (int i = 0; i < doorTiles.length; i++) {
			if (tile == doorTiles[i] && doorMaps[i] != null) {
				door = i;
				break;
			}
		}
		// A door fires only in gameIndex 5 and only when the player steps onto its tile, not while
		// standing on it, since lastTileIndex holds the previous tile.
		if (door != -1 && lastTileIndex != tile && gameIndex == 5) {
			if (door == 0) {
				playMusic(0);
			} else if (door > 2) {
				stopMusic();
			}
			// In records[2] states 3, 5 and 12 doors only change the music and never load another
			// map.
			if (records[2].state != 3 && records[2].state != 5 && records[2].state != 12) {
				initMap(door);
				return;
			}
		}
		lastTileIndex = tile;
		// canMove for the player (type 0) tests the opposite way from other actors, so the
		// direction is flipped for the test and restored afterwards.
		byte oldDir = player.dir;
		switch (oldDir) {
			case 1:
				player.setDirection(2);
				break;
			case 2:
				player.setDirection(1);
				break;
			case 3:
				player.setDirection(4);
				break;
			case 4:
				player.setDirection(3);
				break;
			default:
				break;
		}
		if (canMove(player)) {
			moveCamera(player.dir);
		}
		player.setDirection(oldDir);
	}

	private boolean canMove(Actor actor) {
		int boxX = actor.x + actor.boxX;
		int boxY = actor.y + actor.boxY;
		int nextX = actor.x;
		int nextY = actor.y;
		switch (actor.dir) {
			case 1:
				// Horizontal steps are twice the speed, vertical steps one speed; moveActor and
				// guidePlayer use the same ratio.
				boxY += actor.type == 0 ? actor.speed : -actor.speed;
				nextY += actor.type == 0 ? actor.speed : -actor.speed;
				break;
			case 2:
				boxY += actor.type == 0 ? -actor.speed : actor.speed;
				nextY += actor.type == 0 ? -actor.speed : actor.speed;
				break;
			case 3:
				boxX += actor.type == 0 ? 2 * actor.speed : -2 * actor.speed;
				nextX += actor.type == 0 ? 2 * actor.speed : -2 * actor.speed;
				break;
			case 4:
				boxX += actor.type == 0 ? -2 * actor.speed : 2 * actor.speed;
				nextX += actor.type == 0 ? -2 * actor.speed : 2 * actor.speed;
				break;
			default:
				break;
		}
		// The left edge keeps a margin of one horizontal step so x never goes below zero after
		// moving.
		if (nextX >= 2 * actor.speed && nextY >= 0 && nextX + actor.width < mapCols * tileWidth
				&& nextY + actor.height < mapRows * tileHeight) {
			// Nine points of the collision box (corners, edge midpoints, centre) must all be on
			// walkable tiles; any blocked point stops the move.
			if (!isWalkable((boxX + actor.boxW / 2) / tileWidth, boxY / tileHeight)) {
				return false;
			}
			if (!isWalkable((boxX + actor.boxW / 2) / tileWidth, (boxY + actor.boxH) / tileHeight)) {
				return false;
			}
			if (!isWalkable(boxX / tileWidth, (boxY + actor.boxH / 2) / tileHeight)) {
				return false;
			}
			if (!isWalkable((boxX + actor.boxW) / tileWidth, (boxY + actor.boxH / 2) / tileHeight)) {
				return false;
			}
			if (!isWalkable(boxX / tileWidth, boxY / tileHeight)) {
				return false;
			}
			if (!isWalkable((boxX + actor.boxW) / tileWidth, boxY / tileHeight)) {
				return false;
			}
			if (!isWalkable((boxX + actor.boxW) / tileWidth, (boxY + actor.boxH) / tileHeight)) {
				return false;
			}
			if (!isWalkable(boxX / tileWidth, (boxY + actor.boxH) / tileHeight)) {
				return false;
			}
			if (!isWalkable((boxX + actor.boxW / 2) / tileWidth, (boxY + actor.boxH / 2) / tileHeight)) {
				return false;
			}
			// This loop computes distances and discards them, so other actors never block
			// movement.
			for (int i = 0; i < actors_count; i++) {
				if (isOnScreen(actors[i]) && actors[i].type < 10) {
					Math.abs(actors[i].x - actor.x);
					Math.abs(actors[i].y - actor.y);
				}
			}
			return true;
		}
		return false;
	}

	private void moveForward(Actor actor) {
		actor.dir = actor.facing == 1 ? (byte) 4 : (byte) 3;
		moveActor(actor);
	}

	private void moveBackward(Actor actor) {
		actor.dir = actor.facing == -1 ? (byte) 4 : (byte) 3;
		moveActor(actor);
	}

	private void moveUp(Actor actor) {
		actor.dir = 1;
		moveActor(actor);
	}

	private void moveDown(Actor actor) {
		actor.dir = 2;
		moveActor(actor);
	}

	private static void setSpecialAction(Actor actor) {
		if (actor.action != 4) {
			actor.setAction(4);
		}
	}

	private void moveActor(Actor actor) {
		if (actor != null && actor.active) {
			// Action 11 moves even when canMove fails, but the map bounds below are still
			// enforced.
			if (!canMove(actor) && actor.action != 11) {
				return;
			}
			// The left bound allows an actor to stand up to half its width off the map.
			if (actor.x >= -(actor.width >> 1) && actor.y >= 0 && actor.x + actor.width < mapCols * tileWidth
					&& actor.y + actor.height < mapRows * tileHeight) {
				if (actor.action == 0) {
					actor.setAction(1);
				}
				switch (actor.dir) {
					case 1:
						actor.screenY -= actor.speed;
						actor.y -= actor.speed;
						return;
					case 2:
						actor.screenY += actor.speed;
						actor.y += actor.speed;
						return;
					case 3:
						actor.screenX -= 2 * actor.speed;
						actor.x -= 2 * actor.speed;
						return;
					case 4:
						actor.screenX += 2 * actor.speed;
						actor.x += 2 * actor.speed;
						break;
					default:
						break;
				}
				return;
			}
			return;
		}
	}

	private boolean isWalkable(int col, int row) {
		// map_data and special_data are indexed [col][row]; a tile is walkable only if its map
		// byte is positive and its special byte is not negative.
		if (col >= 0 && col < mapCols && row >= 0 && row < mapRows && map_data[col][row] > 0
				&& special_data[col][row] >= 0) {
			return true;
		}
		return false;
	}

	private static boolean isOnScreen(Actor actor) {
		if (actor != null && !actor.removed) {
			// Offsets are non-positive, so their absolute value is the camera's map position;
			// actors count as visible with a margin of one width on the left and two on the right.
			if (actor.x + 2 * actor.width > Math.abs(mapOffsetX) && actor.y + actor.height > Math.abs(mapOffsetY)
					&& actor.x - actor.width < Math.abs(mapOffsetX) + SCREEN_WIDTH
					&& actor.y < Math.abs(mapOffsetY) + SCREEN_HEIGHT) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * 判断player是否在窗口的某坐标轴上移动到了一半距离
	 *
	 * @param dir
	 * @return
	 */
	private static boolean isPlayerMovedHalf(int dir) {
		int px = player.screenX + player.width / 2;
		int py = player.screenY + player.height / 2;
		int cameraX = SCREEN_WIDTH >> 1;
		int cameraY = SCREEN_HEIGHT >> 1;
		// Directions 3 and 4 are horizontal, 1 and 2 vertical; the map only scrolls once the
		// player's centre has reached the screen centre on that axis.
		if (dir == 3) {
			if (px < cameraX) {
				return false;
			}
			return true;
		}
		if (dir == 4) {
			if (px > cameraX) {
				return false;
			}
			return true;
		}
		if (dir == 1) {
			if (py < cameraY) {
				return false;
			}
			return true;
		}
		if (dir == 2) {
			if (py > cameraY) {
				return false;
			}
			return true;
		}
		return true;
	}

	private static Actor findPlayer(int id) {
		if (id < 0) {
			return null;
		}
		for (int i = 0; i < actors_count; i++) {
			if (actors[i].id == id) {
				return actors[i];
			}
		}
		return null;
	}

	/**
	 * 滚动地图
	 *
	 * @param dir 方向
	 * @return 是否滚动了地图
	 */
	private boolean guidePlayer(int dir, int step) {
		switch (dir) {
			case 1:
				// Offset 0 is the map's top-left; the lower bound is screen size minus map size,
				// so the map never scrolls past its far edge.
				if (mapOffsetY > SCREEN_HEIGHT - mapRows * tileHeight) {
					mapOffsetY -= step;
					return true;
				}
				return false;
			case 2:
				if (mapOffsetY < 0) {
					mapOffsetY += step;
					return true;
				}
				return false;
			case 3:
				if (mapOffsetX > SCREEN_WIDTH - mapCols * tileWidth) {
					mapOffsetX -= step * 2;
					return true;
				}
				return false;
			case 4:
				if (mapOffsetX < 0) {
					mapOffsetX += step * 2;
					return true;
				}
				return false;
			default:
				// Unknown directions report a scroll so moveCamera treats them as map movement.
				return true;
		}
	}

	private void moveCamera(int dir) {
		if (isPlayerMovedHalf(dir)) {
			if (guidePlayer(dir, player.speed)) {
				player.moveInMap(dir);
				return;
			}
			player.moveOnScreen(dir, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, player.speed);
			return;
		}
		player.moveOnScreen(dir, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, player.speed);
	}

	private void scrollToTile(int col, int row) {
		// The camera is reset to the origin and then stepped the same way as live movement, so
		// offsets and the player's screen position stay consistent.
		mapOffsetY = 0;
		mapOffsetX = 0;
		player.resetPosition();
		// Horizontal steps advance 2*speed pixels per call, vertical steps speed pixels; speed
		// must be positive or these loops never end.
		for (int i = 0; i < col * tileWidth; i += 2 * player.speed) {
			moveCamera(3);
		}
		for (int i = 0; i < row * tileHeight; i += player.speed) {
			moveCamera(1);
		}
	}

	private void autoWalk(Actor actor, int targetCol, int unusedA, int unusedB) {
		if (actor.facing == -1) {
			actor.facing = 1;
		}
		// Row 15 is the walking lane: the actor first moves vertically onto it, then right until
		// reaching targetCol, where map 0 is loaded. Only the actor with id 0 is moved.
		if (actor.y / tileHeight > 15) {
			if (actor.id == 0) {
				if (player.action != 2) {
					player.setAction(2);
				}
				movePlayer(1);
				return;
			}
		} else if (actor.y / tileHeight < 15) {
			if (actor.id == 0) {
				if (player.action != 2) {
					player.setAction(2);
				}
				movePlayer(2);
				return;
			}
		} else if (actor.y / tileHeight == 15) {
			if (actor.x / tileWidth < targetCol) {
				if (actor.id == 0) {
					if (player.action != 3) {
						player.setAction(3);
					}
					// Two steps per call make the automatic walk faster than a single key step.
					movePlayer(4);
					movePlayer(4);
					return;
				}
			} else if (actor.x / tileWidth == targetCol) {
				initMap(0);
			}
		}
	}

	private void unloadLevel(boolean all) {
		player = null;
		for (int i = 0; i < actors_count; i++) {
			actors[i] = null;
		}
		for (int i = 0; i < effect_count; i++) {
			effects[i] = null;
		}
		// All emitters are cleared by array length, while actors and effects are cleared only up
		// to their counts.
		for (int i = 0; i < emitters.length; i++) {
			emitters[i] = null;
		}
		enemy_count = 0;
		actors_count = 0;
		effect_count = 0;
		bagBig = null;
		imagescreen = null;
		barImages = null;
		imgMap = null;
		brush = null;
		imgSymbol = null;
		releaseImages();
		// Image references are dropped before the first collection and map data before the second,
		// to free memory in two passes.
		System.gc();
		special_data = null;
		map_data = null;
		map_loader = null;
		System.gc();
		loadStep = 0;
	}

	private void openMessage(String text) {
		showingMessage = true;
		blinkCounter = 0;
		system_state = 9;
	}

	private void loadHeadImages() {
		sprites = null;
		map_loader = null;
		System.gc();
		showingMessage = false;
		loadStep = 0;
		blinkCounter = 0;
		// The set of face images depends on records[2].state; slots not loaded stay null, so an
		// actor type with no face for that state must never become the target.
		if (records[2].state == 0) {
			headImages = new Image[4];
			for (int i = 0; i < headImages.length; i++) {
				headImages[i] = loadImage("/h_" + i + ".png");
			}
		} else if (records[2].state == 1) {
			headImages = new Image[2];
			headImages[0] = loadImage("/h_0.png");
			headImages[1] = loadImage("/h_3.png");
		} else if (records[2].state == 2) {
			headImages = new Image[9];
			headImages[8] = loadImage("/h_6.png");
			headImages[0] = loadImage("/h_0.png");
			headImages[1] = loadImage("/h_5.png");
		} else if (records[2].state == 3) {
			headImages = new Image[3];
			headImages[2] = loadImage("/h_2.png");
			headImages[0] = loadImage("/h_0.png");
		} else if (records[2].state == 4) {
			headImages = new Image[3];
			headImages[2] = loadImage("/h_9.png");
			headImages[0] = loadImage("/h_0.png");
		} else if (records[2].state == 5) {
			headImages = new Image[3];
			headImages[2] = loadImage("/h_10.png");
			headImages[0] = loadImage("/h_0.png");
		} else if (records[2].state == 6) {
			headImages = new Image[9];
			headImages[7] = loadImage("/h_7.png");
			headImages[2] = loadImage("/h_10.png");
			headImages[0] = loadImage("/h_0.png");
		} else if (records[2].state == 7) {
			headImages = new Image[9];
			headImages[1] = loadImage("/h_3.png");
			headImages[0] = loadImage("/h_0.png");
		} else if (records[2].state == 8) {
			headImages = new Image[9];
			headImages[2] = loadImage("/h_10.png");
			headImages[0] = loadImage("/h_0.png");
		} else if (records[2].state == 9) {
			headImages = new Image[10];
			headImages[9] = loadImage("/h_11.png");
			headImages[1] = loadImage("/h_5.png");
			headImages[0] = loadImage("/h_0.png");
		}
		system_state = 6;
	}

	// 水平镜像绘制
	public static void drawMirror(Graphics graphics, Image image, int x, int y, int anchor) {
		// Transform 2 mirrors horizontally; the anchor argument is ignored and top-left is always
		// used.
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, 0);
	}

	/**
	 * 方块渐变转场，mode 0 为渐黑，1 为渐亮
	 */
	private void drawTransition(Graphics graphics, int mode) {
		graphics.setColor(0);
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// One extra column and row of 16-pixel cells covers the screen when its size is not a
		// multiple of 16.
		int cols = SCREEN_WIDTH / 16 + 1;
		int rows = SCREEN_HEIGHT / 16 + 1;
		for (int i = 0; i < cols; i++) {
			for (int k = 0; k < rows; k++) {
				graphics.fillRect(fadeX + (i << 4), fadeY + (k << 4), fadeW, fadeH);
			}
		}
		if (mode == 0) {
			// Each frame grows the black squares three steps from the cell centre at 8; once they
			// fill 16 pixels the level is torn down and either the menu or the next level is
			// loaded.
			for (int i = 0; i < 3; i++) {
				if (fadeX >= 0) {
					fadeX--;
				}
				if (fadeW < 16) {
					fadeW++;
				}
				if (fadeY >= 0) {
					fadeY--;
				}
				if (fadeH < 16) {
					fadeH++;
				} else {
					stopLevel();
					unloadLevel(true);
					if (returnToMenu) {
						headImages = new Image[1];
						system_state = 40;
						return;
					}
					loadLevel();
				}
			}
			return;
		}
		if (mode == 1) {
			// Fade-in shrinks the squares back to zero size around the cell centre.
			for (int i = 0; i < 3; i++) {
				if (fadeX < 8) {
					fadeX++;
				}
				if (fadeW > 0) {
					fadeW--;
				}
				if (fadeY < 8) {
					fadeY++;
				}
				if (fadeH > 0) {
					fadeH--;
				}
			}
		}
	}

	/**
	 * 百叶窗方式显示图片
	 */
	private void drawShutter(Graphics graphics, Image image) {
		wipeCounter++;
		// The image is cut into 6-pixel strips; each strip shows stripeHeight rows, so the picture
		// opens from 0 to 6 and closes again.
		stripeCount = image.getHeight() / 6;
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		for (int i = 0; i < stripeCount; i++) {
			graphics.setClip(SCREEN_WIDTH - image.getWidth() >> 1, (SCREEN_HEIGHT - image.getHeight() >> 1) + i * 6,
					SCREEN_WIDTH, stripeHeight);
			graphics.drawImage(image, SCREEN_WIDTH - image.getWidth() >> 1, SCREEN_HEIGHT - image.getHeight() >> 1, 0);
		}
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// Checks run from the highest threshold down: after 10 frames the strips start opening,
		// they stay fully open from 41 to 90, and after 140 they are shut.
		if (wipeCounter > 140) {
			stripeHeight = 0;
			return;
		}
		if (wipeCounter > 130) {
			stripeHeight = 1;
			return;
		}
		if (wipeCounter > 120) {
			stripeHeight = 2;
			return;
		}
		if (wipeCounter > 110) {
			stripeHeight = 3;
			return;
		}
		if (wipeCounter > 100) {
			stripeHeight = 4;
			return;
		}
		if (wipeCounter > 90) {
			stripeHeight = 5;
			return;
		}
		if (wipeCounter > 60) {
			stripeHeight = 6;
			return;
		}
		if (wipeCounter > 50) {
			stripeHeight = 6;
			return;
		}
		if (wipeCounter > 40) {
			stripeHeight = 6;
			return;
		}
		if (wipeCounter > 30) {
			stripeHeight = 3;
			return;
		}
		if (wipeCounter > 20) {
			stripeHeight = 2;
			return;
		}
		if (wipeCounter > 10) {
			stripeHeight = 1;
		}
	}

	public static int bytesToInt(byte[] bs) {
		// Big-endian: the first byte is the high byte and keeps its sign; the array needs at least
		// four bytes.
		return bs[0] << 24 | (bs[1] & 0xff) << 16 | (bs[2] & 0xff) << 8 | bs[3] & 0xff;
	}

	/**
	 * 在半透明背景上绘制滚动文字
	 */
	private void drawScrollText(Graphics graphics, String[] lines, int x, int y, int width, int height) {
		int color = graphics.getColor();
		Effect.fillAlphaRect(graphics, lcdColor, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, false);
		graphics.setColor(14211288);
		// States 3, 44 and 104 scroll between wrap limits without advancing; state 109 scrolls up
		// one pixel a frame; any other state draws only the overlay.
		if (system_state != 3 && system_state != 44 && system_state != 104) {
			if (system_state == 109) {
				graphics.setClip(0, 42, width, 237);
				textScrollY--;
				// When the last line passes 30 pixels from the top, the text restarts three
				// quarters down the screen.
				if (textScrollY + smallFontHeight * lines.length < 30) {
					textScrollY = SCREEN_HEIGHT / 4 * 3;
				}
				for (int i = 0; i < lines.length; i++) {
					graphics.drawString(lines[i], SCREEN_WIDTH >> 1, textScrollY + i * smallFontHeight, 17);
				}
			}
		} else {
			graphics.setClip(0, 42, width, height - 82);
			if (textScrollY + smallFontHeight * lines.length < 30) {
				textScrollY = SCREEN_HEIGHT / 4 * 3;
			}
			if (textScrollY >= SCREEN_HEIGHT - 40) {
				textScrollY = -(lines.length * smallFontHeight) + 40;
			}
			for (int i = 0; i < lines.length; i++) {
				graphics.drawString(lines[i], SCREEN_WIDTH >> 1, textScrollY + i * smallFontHeight, 17);
			}
		}
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.setColor(color);
	}

	private static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Edges that only touch do not count as intersecting, because all comparisons are strict.
		if (x1 < x2 + w2 && x1 + w1 > x2 && y1 + h1 > y2 && y1 < y2 + h2) {
			return true;
		}
		return false;
	}
}
