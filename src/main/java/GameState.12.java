/*
 * A full-screen Canvas game driven by one frame loop and a large set of shared static state. run
 * repaints about every 83 ms until gameOver is set, and loadStep is called repeatedly to work
 * through staged loading: the /config tables, then one sprite record per call, then sounds and the
 * off-screen buffer. Map drawing goes through a wrap-around off-screen image. drawScrolledLayer
 * finds which tile columns and rows newly came into view, drawTileRegion paints them at buffer
 * positions taken modulo the buffer size, and drawTile picks each tile's frame and flip bits.
 * resetState and unloadAll return level data to empty between levels, and script values are read
 * and written in one flat short array.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so run can host the frame loop; every field and helper is static, so the
 * canvas callbacks hideNotify and showNotify and the loading and drawing helpers all act on the
 * same shared state.
 */
public final class GameState extends Canvas implements Runnable {
	
	/**
	 * Returns per-level transient state to defaults and recomputes the camera limits from the
	 * current originX, originY, mapWidth and mapHeight, so those must already hold the new level's
	 * values when this is called.
	 */
	private static void resetState() {
		setCommand((byte) 0, 0);
		dirtyFlag = false;
		activeEffect = -1;
		hintText = null;
		cursorCol = -1;
		exitPortal = null;
		GameConfig.saveData = null;
		GameWorld.busy = false;
		GameWorld.blocked = false;
		GameWorld.selected = null;
		GameWorld.selectedIndex = -1;
		for (int i = 0; i < effectTexts.length; i++) {
			effectTexts[i] = null;
		}
		bootPhase = 0;
		activeObject = null;
		nextMenu = null;
		cameraTarget = null;
		actionSet = 0;
		cursorX1 = 0;
		actionArg = 0;
		// camera limits derived from the map size in 22-pixel tiles
		cameraMinX = originX;
		// With mapWidth 30 the map spans 660 pixels, so cameraMaxX is originX + 260; 400 and 201
		// equal the viewport width and height set in setupBuffers, so the camera stops where the
		// viewport reaches the map edge.
		cameraMaxX = originX + mapWidth * 22 - 400;
		cameraMinY = originY;
		cameraMaxY = originY + mapHeight * 22 - 201;
		needsRedraw2 = false;
		foodCount = 0;
	}
	
	/**
	 * Calls resetState first, so the camera limits are computed from the old originX and originY
	 * before both are zeroed further down.
	 */
	private static void unloadAll() {
		resetState();
		Sprite.setCacheMode(1);
		Sprite.setCacheMode(0);
		for (int i = 0; i < sprites.length; i++) {
			// Sprite slots 24, 30 and 31 survive the unload; every other loaded sprite releases
			// its data and buffers before its slot is cleared.
			if (i != 24 && i != 30 && i != 31 && sprites[i] != null) {
				sprites[i].unloadData();
				sprites[i].freeBuffers();
				sprites[i] = null;
			}
		}
		mapLayers = (byte[][]) null;
		dataBytes = null;
		bitmapPlanes = (byte[][][]) null;
		objectIds = null;
		heightArray = null;
		objectY = null;
		tileFlags = null;
		objectCount = 0;
		allObjects = null;
		cellCount = 0;
		cellStates = (int[][]) null;
		dirtyRegions.removeAllElements();
		activeEntities.removeAllElements();
		removedObjects.removeAllElements();
		hero = null;
		stringTable = null;
		stopSound();
		flagU = false;
		originX = 0;
		originY = 0;
		// The off-screen buffers are kept but blanked to black, so the previous level's tiles
		// cannot show through before the next full redraw.
		for (int i = 0; i < bufferGraphics.length; i++) {
			if (bufferGraphics[i] != null) {
				bufferGraphics[i].setColor(0);
				bufferGraphics[i].fillRect(0, 0, bufferWidth, bufferHeight);
			}
		}
		sprites[0] = null;
		sprites[23] = null;
		Sprite.setCacheMode(3);
		// Collects garbage and sleeps briefly so freed sprite memory can be reclaimed before the
		// next level loads; any interruption is ignored.
		try {
			System.gc();
			Thread.sleep(1L);
		} catch (Exception e) {
		}
		lastXp = 0;
		bestLevel = 0;
		nameSelected = false;
		System.gc();
	}
	
	private static int passThrough(int v) {
		return v;
	}
	
	/**
	 * scriptOffsets[entry] + 2 leaves p - 1 on the length word of block 0, and each skip moves
	 * past a block body and the next length word. Example: offset 10 gives p 12; if scriptData[11]
	 * is 3, block 1 starts at 16 with its length at 15, and the result is that start plus offset.
	 */
	private static int scriptEntryIndex(int entry, int script, int offset) {
		int p = scriptOffsets[entry];
		p++;
		p++;
		// each script block is prefixed by its length
		for (int i = 0; i < script; i++) {
			p += scriptData[p - 1] + 1;
		}
		return p + offset;
	}
	
	/**
	 * The value is truncated to 16 bits by the short cast before it is stored.
	 */
	private static void setScriptValue(int entry, int script, int offset, int value) {
		scriptData[scriptEntryIndex(entry, script, offset)] = (short) value;
		if (scriptEntryIndex(entry, script, offset) == 19) {
			(new Exception()).printStackTrace();
		}
	}
	
	/**
	 * The compound assignment casts back to short, so sums beyond the short range wrap around.
	 */
	private static void addScriptValue(int entry, int script, int offset, int value) {
		scriptData[scriptEntryIndex(entry, script, offset)] += (short) value;
	}
	
	private static short getScriptValue(int entry, int script, int offset) {
		return scriptData[scriptEntryIndex(entry, script, offset)];
	}
	
	/**
	 * Runs one loading stage per call. Phase 0 reads /config, phases 1–2 reset soundIndex, phases
	 * 3–80 read one sprite record each, 81 and 82 load sounds, and 83 creates the off-screen
	 * buffer. Calls past 83 only increment loadPhase.
	 */
	private static void loadStep() {
		try {
			if (loadPhase <= 0) {
				inputStream = new DataInputStream(((Object) instance).getClass().getResourceAsStream("/config"));
				// The config blob is preceded by an unsigned byte length, so it holds at most 255
				// bytes.
				configData = new byte[inputStream.readUnsignedByte()];
				inputStream.readFully(configData);
				extraStrings = readStringTable(inputStream);

				// Each 2-D table is preceded by its row and column counts as shorts. layoutD is
				// not read from the stream; it gets three rows with layoutA's column count.
				int numRows = inputStream.readShort();
				int numCols = inputStream.readShort();
				Actor.layoutA = new short[numRows][numCols];
				for (int i = 0; i < numRows; i++) {
					for (int j = 0; j < numCols; j++) {
						Actor.layoutA[i][j] = inputStream.readShort();
					}
				}
				Actor.layoutD = new short[3][numCols];
				numRows = inputStream.readShort();
				numCols = inputStream.readShort();
				Actor.layoutB = new short[numRows][numCols];
				for (int i = 0; i < numRows; i++) {
					for (int j = 0; j < numCols; j++) {
						Actor.layoutB[i][j] = inputStream.readShort();
					}
				}
				numRows = inputStream.readShort();
				numCols = inputStream.readShort();
				Actor.layoutC = new short[numRows][numCols];
				for (int i = 0; i < numRows; i++) {
					for (int j = 0; j < numCols; j++) {
						Actor.layoutC[i][j] = inputStream.readShort();
					}
				}
				Actor.tableA = new short[inputStream.readShort()];
				for (int i = 0; i < Actor.tableA.length; i++) {
					Actor.tableA[i] = inputStream.readShort();
				}
				Actor.tableB = new short[inputStream.readShort()];
				for (int i = 0; i < Actor.tableB.length; i++) {
					Actor.tableB[i] = inputStream.readShort();
				}
				scriptOffsets = new short[inputStream.readShort()];
				for (int i = 0; i < scriptOffsets.length; i++) {
					scriptOffsets[i] = inputStream.readShort();
				}
				scriptData = new short[inputStream.readShort()];
				for (int i = 0; i < scriptData.length; i++) {
					scriptData[i] = inputStream.readShort();
				}
				// These two index tables use a single signed byte count followed by 32-bit ints.
				indexesA = new int[inputStream.readByte()];
				for (int i = 0; i < indexesA.length; i++) {
					indexesA[i] = inputStream.readInt();
				}
				indexesB = new int[inputStream.readByte()];
				for (int i = 0; i < indexesB.length; i++) {
					indexesB[i] = inputStream.readInt();
				}
				inputStream.close();
				inputStream = null;
			} else if (loadPhase <= 2) {
				soundIndex = 0;
			} else if (loadPhase <= 80) {
				// With no open stream, the sprite stage is cut short by jumping loadPhase to 80,
				// so the next call moves straight to the sound stages.
				if (inputStream == null) {
					loadPhase = 80;
				} else {
					byte id;
					// A record is a non-negative id plus an int length. A positive length reads
					// frames into a new Sprite, zero makes the slot share sprites[0], and a
					// negative length leaves the slot unchanged.
					if ((id = inputStream.readByte()) >= 0) {
						int len = inputStream.readInt();
						System.out.println(new StringBuffer().append("Loading common sprite id = ").append(id).toString());
						if (len > 0) {
							sprites[id] = new Sprite(id);
							sprites[id].readFrames(inputStream);
						} else if (len == 0) {
							sprites[id] = sprites[0];
						}
					} else {
						// -n switches to the next sprite pack, -1 ends the list
						if (id <= -2) {
							inputStream.close();
							inputStream = null;
							System.gc();
							// The pack number is the negated id, so id -3 opens /sprites3.
							inputStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/sprites").append(-id).toString()));
						} else {
							inputStream.close();
							inputStream = null;
							loadPhase = 80;
						}
					}
				}
			} else if (loadPhase <= 81) {
				loadSoundsB();
			} else if (loadPhase <= 82) {
				loadSoundsC();
			} else if (loadPhase <= 83) {
				setupBuffers(false);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// loadPhase advances even after an exception, so one failing stage is skipped rather than
		// retried forever.
		loadPhase++;
	}
	
	private static void releaseSplash() {
		if (backdrop != null) {
			backdrop.unloadData();
			backdrop.freeBuffers();
		}
		backdrop = null;
	}
	
	/**
	 * Loads only while backdrop is null, so repeated calls reuse the loaded splash until
	 * releaseSplash clears it.
	 */
	private static void loadSplash() {
		try {
			if (backdrop == null) {
				backdrop = new Sprite(-1);
				inputStream = new DataInputStream("".getClass().getResourceAsStream("/splash"));
				backdrop.readHeader(inputStream);
				inputStream.close();
				inputStream = null;
				backdrop.setLayer(3);
				Sprite.setPalette(3, 35);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	private static void releaseSplashAndCollect() {
		releaseSplash();
		System.gc();
	}
	
	public final void run() {
		nextScreen = 17;
		gameOver = false;
		long nextFrameTime = System.currentTimeMillis() + 83L;
		while (!gameOver) {
			// While suspended, the loop spins without painting or waiting, and nextFrameTime is
			// left stale.
			if (suspended) {
				continue;
			}
			long frameStart = System.currentTimeMillis();
			frameCounter++;
			System.currentTimeMillis();
			repaint();
			serviceRepaints();
			Thread.yield();
			System.currentTimeMillis();
			// Waits out the rest of the 83 ms frame only while loadPhase is 0, so loading frames
			// run back to back. The last condition ends the wait if the clock reads earlier than
			// the frame window began.
			while (System.currentTimeMillis() < nextFrameTime && loadPhase == 0
					&& System.currentTimeMillis() >= nextFrameTime - 83L) {
				Thread.yield();
			}
			nextFrameTime = System.currentTimeMillis() + 83L;
			// A pending URL ends the loop after the current frame.
			if (TouchDispatcher.pendingUrl != null) {
				gameOver = true;
			}
			frameTime = System.currentTimeMillis() - frameStart;
		}
		// The platform request is made at most once, guarded by launching; a failure clears
		// launching again.
		if (TouchDispatcher.pendingUrl != null && !launching) {
			try {
				launching = true;
				((MIDlet) GloftDH3M.midlet).platformRequest(TouchDispatcher.pendingUrl);
			} catch (Exception exception) {
				launching = false;
			}
		}
		// Every exit from the loop ends the application, because the display is cleared and the
		// MIDlet reports itself destroyed.
		Display.getDisplay(midlet).setCurrent(null);
		midlet.notifyDestroyed();
	}

	/**
	 * Clears the pointer position to -1, resets sound state and marks the screen dirty so the next
	 * paint starts from a known state.
	 */
	public final void hideNotify() {
		super.hideNotify();
		InputController.pointerX = -1;
		suspended = true;
		resetSoundState();
		markDirty();
	}

	/**
	 * Only screens 2 and 3 call saveRecords(3); every other screen does nothing.
	 */
	public static void restartIfPaused() {
		if (nextScreen == 3 || nextScreen == 2) {
			saveRecords(3);
		}
	}
	
	public final void showNotify() {
		suspended = false;
		clearKeys();
		// && binds tighter than ||, so this matches screen 2 with any subScreen, or screen 3 only
		// with subScreen 30.
		if (nextScreen == 2 || nextScreen == 3 && subScreen == 30) {
			if (subScreen == 30) {
				kills = 30;
			}
			markDirty();
			startLevel(0);
		} else {
			// For other screens, the chosen soundIndex depends on screen and subScreen, and some
			// screen 3 subScreens restart via startLevel(0); gold and hazardSpeed are then zeroed
			// before the sound is repeated.
			if (nextScreen == 3) {
				if (subScreen == 25 || subScreen == 24 || subScreen == 23) {
					soundIndex = 1;
				} else if (subScreen == 26) {
					soundIndex = 0;
				} else if (subScreen == 29 || subScreen == 30 || subScreen == 31
						|| subScreen == 32 || subScreen == 33) {
					startLevel(0);
				}
			} else if (nextScreen == 25 || nextScreen == 31 || nextScreen == 39) {
				soundIndex = 1;
			} else if (nextScreen == 7) {
				soundIndex = 0;
			}
			gold = 0;
			hazardSpeed = 0;
			repeatSound();
			markDirty();
		}
	}
	
	/**
	 * The buffer is 440 wide, which is 20 tiles of 22 pixels, the span drawScrolledLayer paints
	 * for a 400-pixel viewport. Either value of the wide flag gives a height of 242, which
	 * equals the 11 rows of 22 pixels painted for a 201-pixel viewport.
	 */
	private static void setupBuffers(boolean wide) {
		viewportX = 0;
		viewportY = 39;
		viewportW = 400;
		viewportH = 201;
		bufferWidth = 440;
		if (!wide) {
			bufferHeight = 242;
		} else {
			bufferHeight = 242;
		}
		for (int i = 0; i < 1; i++) {
			// An image is recreated only when it is missing or its height differs, so a change in
			// width alone would keep the old image.
			if (images[i] == null || bufferHeight != images[i].getHeight()) {
				images[i] = Image.createImage(bufferWidth, bufferHeight);
				bufferGraphics[i] = images[i].getGraphics();
				bufferGraphics[i].setColor(0);
				bufferGraphics[i].fillRect(0, 0, bufferWidth, bufferHeight);
			}
		}
	}
	
	private static void drawScrolledLayer(int scrollX, int scrollY, int layer) {
		int tileX = scrollX / 22;
		if (scrollX < 0) {
			tileX -= 1;
		}
		int tileY = scrollY / 22;
		if (scrollY < 0) {
			tileY -= 1;
		}
		// x1 and y1 are inclusive end tiles. With viewportW 400, x1 = tileX + 19, giving 20
		// columns, or 440 pixels.
		int x1 = tileX + viewportW / 22 + 1;
		int y1 = tileY + viewportH / 22 + 1;
		// fullRedraw is one shared flag and is cleared after the first layer that draws, so only
		// that layer gets a full repaint.
		if (fullRedraw) {
			drawTileRegion(bufferGraphics[layer], tileX, tileY, x1, y1, sizeBufferA[layer],
					sizeBufferB[layer], maxColsOut[layer], maxRowsOut[layer]);
			lastX0[layer] = tileX;
			lastY0[layer] = tileY;
			lastX1[layer] = x1;
			lastY1[layer] = y1;
			fullRedraw = false;
		} else {
			// only redraw the tile columns and rows that scrolled into view
			if (lastX0[layer] != tileX || lastX1[layer] != x1) {
				int drawX0;
				int drawX1;
				// If the range moved left, the new columns are tileX..lastX0-1; otherwise they are
				// lastX1+1..x1. Example: going from tileX 5 (x1 24) to 6 (x1 25) paints column 25
				// only, at 550 % 440 = 110, the buffer spot where column 5 was.
				if (lastX0[layer] >= tileX && lastX1[layer] >= x1) {
					drawX0 = tileX;
					drawX1 = lastX0[layer] - 1;
				} else {
					drawX0 = lastX1[layer] + 1;
					drawX1 = x1;
				}
				drawTileRegion(bufferGraphics[layer], drawX0, tileY, drawX1, y1, sizeBufferA[layer], sizeBufferB[layer], maxColsOut[layer], maxRowsOut[layer]);
				lastX0[layer] = tileX;
				lastX1[layer] = x1;
			}
			// Vertical scrolling follows the same rule but repaints the full current column range
			// for the new rows.
			if (lastY0[layer] != tileY || lastY1[layer] != y1) {
				int drawY0;
				int drawY1;
				if (lastY0[layer] >= tileY && lastY1[layer] >= y1) {
					drawY0 = tileY;
					drawY1 = lastY0[layer] - 1;
				} else {
					drawY0 = lastY1[layer] + 1;
					drawY1 = y1;
				}
				drawTileRegion(bufferGraphics[layer], tileX, drawY0, x1, drawY1, sizeBufferA[layer], sizeBufferB[layer], maxColsOut[layer], maxRowsOut[layer]);
				lastY0[layer] = tileY;
				lastY1[layer] = y1;
			}
		}
		// Java's % keeps the sign of the dividend, so negative scroll positions are shifted into
		// 0..size-1.
		int px = scrollX % bufferWidth;
		if (px < 0) {
			px += bufferWidth;
		}
		int py = scrollY % bufferHeight;
		if (py < 0) {
			py += bufferHeight;
		}
		// the buffer wraps around, so the visible area may be split into up to four pieces
		x1 = (px + viewportW) % bufferWidth;
		y1 = (py + viewportH) % bufferHeight;
		// Example: px 300 gives x1 = 700 % 440 = 260, which is not greater than px, so the view
		// splits. It takes 140 pixels from px and then 260 pixels from buffer column 0, drawn 140
		// pixels right.
		if (x1 > px) {
			if (y1 > py) {
				mainGraphics.drawRegion(images[layer], px, py, viewportW, viewportH, 0,
						viewportX, viewportY, 0);
			} else {
				mainGraphics.drawRegion(images[layer], px, py, viewportW, viewportH - y1, 0,
						viewportX, viewportY, 0);
				mainGraphics.drawRegion(images[layer], px, 0, viewportW, y1, 0,
						viewportX, viewportY + viewportH - y1, 0);
			}
		} else if (y1 > py) {
			mainGraphics.drawRegion(images[layer], px, py, viewportW - x1, viewportH, 0,
					viewportX, viewportY, 0);
			mainGraphics.drawRegion(images[layer], 0, py, x1, viewportH, 0,
					viewportX + viewportW - x1, viewportY, 0);
		} else {
			mainGraphics.drawRegion(images[layer], px, py, viewportW - x1, viewportH - y1, 0,
					viewportX, viewportY, 0);
			mainGraphics.drawRegion(images[layer], px, 0, viewportW - x1, y1, 0,
					viewportX, viewportY + viewportH - y1, 0);
			mainGraphics.drawRegion(images[layer], 0, py, x1, viewportH - y1, 0,
					viewportX + viewportW - x1, viewportY, 0);
			mainGraphics.drawRegion(images[layer], 0, 0, x1, y1, 0,
					viewportX + viewportW - x1, viewportY + viewportH - y1, 0);
		}
	}
	
	/**
	 * pixelX is taken from the unwrapped start column, so buffer placement follows the world
	 * column while the tile index wraps into the map. Example: startCol -2 with cols 30 gives map
	 * column 28 at pixel -44 + 440 = 396.
	 */
	private static void drawTileRegion(Graphics graphics, int startCol, int startRow, int endCol,
			int endRow, int layerStart, int layerEnd, int cols, int rows) {
		int pixelX = startCol * 22 % bufferWidth;
		if (startCol < 0 || startCol >= cols) {
			int col = startCol % cols;
			if (col < 0) {
				col += cols;
				pixelX = (bufferWidth + pixelX) % bufferWidth;
			}
			endCol = col + endCol - startCol;
			startCol = col;
		}
		int pixelY = startRow * 22 % bufferHeight;
		if (startRow < 0 || startRow >= rows) {
			int row = startRow % rows;
			if (row < 0) {
				row += rows;
				pixelY = (bufferHeight + pixelY) % bufferHeight;
			}
			endRow = row + endRow - startRow;
			startRow = row;
		}
		// Rows beyond the map wrap by modulo. Columns wrap once, when col reaches cols, by
		// stepping tileIndex back a full row.
		for (int row = startRow; row <= endRow; row++) {
			int r;
			if ((r = row) >= rows) {
				r %= rows;
			}
			int px = pixelX;
			int tileIndex = r * cols + startCol;
			for (int col = startCol; col <= endCol; col++) {
				if (col == cols) {
					tileIndex -= cols;
				}
				// Every layer from layerStart to layerEnd, inclusive, is drawn into the same cell
				// in order, so later layers paint over earlier ones.
				for (int layer = layerStart; layer <= layerEnd; layer++) {
					drawTile(graphics, layer, tileIndex, px, pixelY);
				}
				tileIndex++;
				px += 22;
				if (px >= bufferWidth) {
					px -= bufferWidth;
				}
			}
			pixelY += 22;
			if (pixelY >= bufferHeight) {
				pixelY -= bufferHeight;
			}
		}
	}
	
	private static void drawTile(Graphics graphics, int layer, int tileIndex, int pixelX, int pixelY) {
		int tile;
		// tiles 0xF0..0xFF are empty
		if (((tile = mapLayers[layer][tileIndex] & 0xff) & 0xf0) != 240) {
			int transform = 0;
			int animX = pixelX;
			int animY = pixelY;
			// two flip bits per tile, four tiles per byte
			byte animByte = mapLayers[layer + 3][tileIndex >> 2];
			int bit = 1 << 7 - ((tileIndex & 3) << 1);
			// The first flag sets transform 2 and moves the draw position one tile down; the
			// second adds 1 and moves it one tile right. Both together pass 3.
			if ((animByte & bit) != 0) {
				transform = 2;
				animY += 22;
			}
			if ((animByte & bit >> 1) != 0) {
				transform |= 1;
				animX += 22;
			}
			tileSprites[layer].drawFrame(graphics, tile, animX, animY, transform);
		}
	}
	
	/**
	 * resetState clears both actionSet and actionArg back to 0.
	 */
	public static void setAction(int data) {
		actionSet = 1;
		actionArg = data;
	}

	public static int state;
	public static boolean musicOn = false;
	public static boolean needsRedraw2 = false;
	public static int ITEM_ID_COL = 1;
	public static int heroMapIdx = 3;
	public static int[] cachedBytes = null;
	public static short hpRegenPerVit = 2;
	public static short frameDelay = 5;
	public static int cursorX = 0;
	public static int combo = 0;
	public static boolean musicEnabled = true;
	public static int fadeLevel = 0;
	public static int cursorPos;
	public static int activeButton = -1;
	public static int confirmButton = 0;
	/**
	 * A 35-byte array of -1 values.
	 */
	public static byte[] blankTile = {-1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1};
	public static int bottomRowY = 42;
	public static int colWidth = 32;
	public static byte[][][] bitmapPlanes;
	public static short[] objectIds;
	public static short[] heightArray;
	public static short[] objectY;
	public static byte[] tileFlags;
	public static int lastSoundIndex = -1;
	public static int activeMenuType = -1;
	public static int nextScreen = -1;
	public static int subScreen;
	public static int soundIndex;
	/**
	 * Slot 0 is what zero-length sprite records share; slots 24, 30 and 31 survive unloadAll.
	 */
	public static Sprite[] sprites = new Sprite[60];
	public static byte[] configData;
	/**
	 * Entries 0–2 hold one tile byte per cell for each tile layer; entries 3–5 hold the packed
	 * flip bits drawTile reads at layer + 3.
	 */
	public static byte[][] mapLayers;
	public static Sprite[] tileSprites = new Sprite[3];
	public static byte[] dataBytes;
	public static boolean flagU;
	public static int originX;
	public static int originY;
	public static GameWorld hero;
	public static Actor exitPortal;
	public static Random random = new Random();
	public static Vector activeEntities = new Vector(20);
	public static Vector removedObjects = new Vector(10);
	public static int activeEffect = -1;
	public static String[] stringTable;
	public static String[] extraStrings;
	public static Graphics mainGraphics;
	public static boolean nameSelected = false;
	public static int kills = 0;
	public static int lastXp = 0;
	public static int bestLevel = 0;
	public static int bootPhase;
	public static short[] scriptData;
	public static short[] scriptOffsets;
	/**
	 * Drives loadStep. Each call handles the stage for the current value and then increments it.
	 */
	public static int loadPhase;
	public static DataInputStream inputStream;
	public static Sprite backdrop = null;
	public static boolean gameOver;
	public static boolean suspended;
	public static int frameCounter;
	public static long frameTime;
	public static boolean launching;
	public static MIDlet midlet;
	public static GameState instance;
	public static Image[] images = new Image[1];
	public static Graphics[] bufferGraphics = new Graphics[1];
	public static int bufferWidth;
	public static int bufferHeight;
	public static boolean fullRedraw;
	/**
	 * These hold the inclusive tile range each buffer currently holds, so drawScrolledLayer
	 * repaints only what changed.
	 */
	private static int[] lastX0 = new int[1];
	private static int[] lastY0 = new int[1];
	private static int[] lastX1 = new int[1];
	private static int[] lastY1 = new int[1];
	/**
	 * These give the first and last map layer drawn into each buffer; maxColsOut and maxRowsOut
	 * give the map size in tiles used for wrapping.
	 */
	public static int[] sizeBufferA = new int[1];
	public static int[] sizeBufferB = new int[1];
	public static int[] maxColsOut = new int[1];
	public static int[] maxRowsOut = new int[1];
	private static int viewportX;
	private static int viewportY;
	private static int viewportW;
	private static int viewportH;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * These are set in resetState from the origin and map size, in pixels.
	 */
	public static int cameraMinX;
	public static int cameraMaxX;
	public static int cameraMinY;
	public static int cameraMaxY;
	public static GameObject activeObject;
	public static GameObject nextMenu;
	public static Actor cameraTarget;
	public static int cursorX1;
	public static int actionArg;
	public static int actionSet;
	public static boolean dirtyFlag;
	public static int cursorCol = -1;
	public static Vector dirtyRegions = new Vector(10);
	public static int foodCount;
	public static int gold;
	public static int hazardSpeed;
	public static GameObject[] allObjects;
	public static int objectCount;
	public static int[][] cellStates;
	public static int cellCount;
	public static String hintText;
	/**
	 * Cleared entry by entry in resetState; the array itself is reused.
	 */
	private static String[] effectTexts = new String[20];
	public static int[] indexesA;
	public static int[] indexesB;
}
