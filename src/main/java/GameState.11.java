/*
 * A Canvas singleton keeps nearly all game state in static fields and holds a small drawing-script
 * interpreter, a gradient filler, a staged level loader and a key-to-sound dispatcher.
 * drawCommands walks a packed short array, located through scriptOffsets, and turns each record
 * into Graphics calls. drawTranslated runs the same walk at an offset. advanceLoad is meant to be
 * called again and again: each call does the one step chosen by loadPhase and then adds 2, so a
 * level loads across many frames. Fields such as inputStream, mapLayers, helpText and footerText
 * carry results from one phase to the next.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Only one instance is kept, in the static instance field; advanceLoad uses it to open class
 * resources.
 */
public final class GameState extends Canvas implements Runnable
{
	public static int state;
	public static boolean paused = false;
	public static boolean backgroundDrawn = false;
	public static InputController inputHandler;

	/**
	 * Rows of 10, 10, 9 and 8 labels.
	 */
	public static String[][] keyLayout = {
		{"0","1", "2","3","4","5","6","7","8","9"},
		{"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"},
		{"A", "S", "D", "F", "G", "H", "J", "K", "L"},
		{"Z", "X", "C", "V", "B", "N", "M", "-"}};

	public static boolean musicOn = false;

	public static byte saveSlot = 0;

	/**
	 * handleKeyState tests this mode against flagMusic to decide whether keys trigger sounds.
	 */
	private static int defaultMode = GameState.modeFree;
	public static int ITEM_ID_COL = 1;

	public static int heroSkinIdx = 2;

	public static int mapIndex = 0;

	public static int counterS = 0;
	public static int counterU = 0;

	public static int counterX = 0;

	public static int maxLives = 2;

	public static short hpRegenPerVit = 2;

	public static short frameDelay = 5;

	public static int SAVED_FLAG_INDEX = 5;

	public static int STAT_MAP_ROW = 8;

	public static byte[][] saveData = null;

	public static int[] choices = null;

	public static int centerX = 200;
	public static int lastX = 0;
	public static int scrollY = 0;

	public static int bonusPoints = 0;

	public static int combo = 0;

	public static boolean musicEnabled = true;

	public static int cursorPos;

	public static int confirmButton = 0;
	public static int cancelButton = 1;

	public static int cursorSlot = 0;

	/**
	 * Holds 35 entries, all set to -1.
	 */
	public static byte[]  blankTile = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

	public static int keyRightCode = 34;
	public static int backY = 40;

	public static short[] objectIds;
	public static short[] heightArray;

	public static boolean inputLocked = false;

	/**
	 * resetLevelState clears every entry except index 0.
	 */
	public static byte[] buffer = new byte[1024];

	public static int nextScreen = -1;
	public static Sprite[] sprites = new Sprite[60];

	public static byte[][] mapLayers;
	public static Sprite[] cursorSprites = new Sprite[3];
	public static byte[] dataBytes;

	public static GameWorld hero;

	public static Actor exitPortal;
	public static Random random = new Random();

	public static String[] stringTable;
	/**
	 * Used as a value stack by script opcode 100, with frameTotal as its depth; values are popped
	 * from the top.
	 */
	public static int[] slotState = new int[16];
	public static int frameTotal;

	public long startTime = 0;

	public static int kills = 0;

	public static String titleText;
	public static String helpText;
	public static String footerText;
	public static short[] scriptData;
	public static short[] scriptOffsets;
	/**
	 * Even phases are single steps; 17 to 79 is the sprite-streaming stage.
	 */
	public static int loadPhase;
	/**
	 * Stays open across several advanceLoad calls, so phases that read it must run in order.
	 */
	public static DataInputStream inputStream;
	/**
	 * One row of 30 shorts per save slot; advanceLoad treats entry 29 as a reload flag.
	 */
	public static short[][] playerStats = new short[GameState.slotNames.length][30];
	public static int blinkTick;
	public static int animFrame;
	public static MIDlet midlet;
	public static GameState instance;

	/**
	 * The block at scriptOffsets[offset] begins with a command count. Each command then has a
	 * length word L, an opcode and L-1 arguments, so it takes L+1 shorts. For example, a fillRect
	 * record has L=5: opcode 4 plus four arguments.
	 */
	private static void drawCommands(Graphics g, int offset)
	{
		int dx = 0, dy = 0;
		// off2 points at the current command's length word, and off2+1 points at its opcode.
		int off2 = scriptOffsets[offset] + 1; // Skip number of commands
		for (int i = 0; i < scriptData[scriptOffsets[offset]]; i++)
		{
			switch (scriptData[off2 + 1])
			{
				case 1:
					// Two shorts form the high and low halves of the colour. The mask stops sign
					// extension: 0x00FF and 0xFF00 give 0x00FFFF00.
					g.setColor(((0xFFFF & scriptData[off2 + 1 + 1]) << 16) | (0xFFFF & scriptData[off2 + 1 + 2]));
					break;

				case 2:
					g.drawLine(scriptData[off2 + 1 + 1], scriptData[off2 + 1 + 2], scriptData[off2 + 1 + 3], scriptData[off2 + 1 + 4]);
					break;

				case 3:
				case 15:
					g.drawRect(scriptData[off2 + 1 + 1], scriptData[off2 + 1 + 2], scriptData[off2 + 1 + 3], scriptData[off2 + 1 + 4]);
					break;

				case 4:
					g.fillRect(scriptData[off2 + 1 + 1], scriptData[off2 + 1 + 2], scriptData[off2 + 1 + 3], scriptData[off2 + 1 + 4]);
					break;
				case 5:
					g.fillTriangle(scriptData[off2 + 1 + 1], scriptData[off2 + 1 + 2], scriptData[off2 + 1 + 3], scriptData[off2 + 1 + 4], scriptData[off2 + 1 + 5], scriptData[off2 + 1 + 6]);
					break;

				case 6:
				case 14:
				case 16:
					drawAlignedText(g, lookupString(scriptData[off2 + 1 + 1]), scriptData[off2 + 1 + 2], scriptData[off2 + 1 + 3], scriptData[off2 + 1 + 4], scriptData[off2 + 1 + 5], scriptData[off2 + 1 + 6]);
					break;

				case 7: // - Draw frame of specified sprite
					// A negative animation index means nothing is drawn.
					if (scriptData[off2 + 1 + 2] >= 0)
					{
						// The frame is chosen by animFrame modulo the animation's frame count, so
						// that count must be positive.
						int n = sprites[scriptData[off2 + 1 + 1]].frameCount(scriptData[off2 + 1 + 2]);
						sprites[scriptData[off2 + 1 + 1]].frameDelay = scriptData[off2 + 1 + 7];
						sprites[scriptData[off2 + 1 + 1]].drawFrame(g, scriptData[off2 + 1 + 2], animFrame % n, scriptData[off2 + 1 + 4], scriptData[off2 + 1 + 5], scriptData[off2 + 1 + 6], 0, 0);
					}
					break;

				case 8:
					g.setClip(scriptData[off2 + 1 + 1], scriptData[off2 + 1 + 2], scriptData[off2 + 1 + 3], scriptData[off2 + 1 + 4]);
					break;

				case 10:
					drawNumber(g, scriptData[off2 + 1 + 1], scriptData[off2 + 1 + 2], scriptData[off2 + 1 + 3], scriptData[off2 + 1 + 4], scriptData[off2 + 1 + 5], scriptData[off2 + 1 + 6]);
					break;

				case 11:
				{
					drawAlignedText(g, String.valueOf((char) scriptData[off2 + 1 + 1]), scriptData[off2 + 1 + 2], scriptData[off2 + 1 + 3], scriptData[off2 + 1 + 4], scriptData[off2 + 1 + 5], scriptData[off2 + 1 + 6]);
					break;
				}

				case 12:
				{
					String szLeft = lookupString(scriptData[off2 + 1 + 1]);
					// inputLocked is a one-shot flag. Only the next opcode-12 command draws the
					// part of getText's string after the first '#', and the flag is then cleared.
					// With no '#', indexOf gives -1, so the whole string is used.
					if (inputLocked == true)
					{
						String szRight = getText(scriptData[off2 + 1 + 1]);
						inputLocked = false;
						szLeft = szRight.substring(szRight.indexOf("#", 0) + 1, szRight.length());
					}
					drawWrappedText(g, szLeft, scriptData[off2 + 1 + 2], scriptData[off2 + 1 + 3], scriptData[off2 + 1 + 4], scriptData[off2 + 1 + 5], scriptData[off2 + 1 + 6], scriptData[off2 + 1 + 7], scriptData[off2 + 1 + 8], scriptData[off2 + 1 + 9]);
				}
				break;
				case 17:
					g.translate(scriptData[off2 + 1 + 1], scriptData[off2 + 1 + 2]);
					// Offsets are summed so that the total translation can be undone once the
					// block ends.
					dx += scriptData[off2 + 1 + 1];
					dy += scriptData[off2 + 1 + 2];
					break;

				case 18:
					drawAlignedText(g, Integer.toString(playerStats[saveSlot][scriptData[off2 + 1 + 1]]), scriptData[off2 + 1 + 2], scriptData[off2 + 1 + 3], scriptData[off2 + 1 + 4], scriptData[off2 + 1 + 5], scriptData[off2 + 1 + 6]);
					break;

				case 19:
					// Runs another block in place, recursively, through passThrough.
					drawCommands(g, passThrough(scriptData[off2 + 1 + 1]));
					break;

				case 20:
					// Draws a bar: argument 3 is the full width and argument 5 is a percentage. A
					// width of 80 at 25 fills 20 pixels.
					int i5 = scriptData[off2 + 1 + 5] * scriptData[off2 + 1 + 3] / 100;
					g.fillRect(scriptData[off2 + 1 + 1], scriptData[off2 + 1 + 2], i5, scriptData[off2 + 1 + 4]);
					break;

				case 21:
				case 23:
				{
					// The clip is saved and restored for both opcodes; opcode 23 does nothing
					// else.
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipW = g.getClipWidth();
					int clipH = g.getClipHeight();
					// Offset 0 after the length word holds the opcode itself.
					if (scriptData[off2 + 1 + 0] == 21)
					{
						short w = scriptData[off2 + 1 + 7];
						int x = scriptData[off2 + 1 + 5] + 0;
						int y = scriptData[off2 + 1 + 6];
						int h = scriptData[off2 + 1 + 8];
						g.setClip(x, y, w, h);
						int m = sprites[scriptData[off2 + 1 + 1]].frameCount(scriptData[off2 + 1 + 2]);
						sprites[scriptData[off2 + 1 + 1]].drawFrame(g, scriptData[off2 + 1 + 2], (blinkTick) % m, scriptData[off2 + 1 + 3], scriptData[off2 + 1 + 4], 0, 0, 0);
					}
					g.setClip(clipX, clipY, clipW, clipH);
					break;
				}

				case 22:
					drawWrappedText(g, lookupString(playerStats[saveSlot][scriptData[off2 + 1 + 1]]), scriptData[off2 + 1 + 2], scriptData[off2 + 1 + 3], scriptData[off2 + 1 + 4], scriptData[off2 + 1 + 5], scriptData[off2 + 1 + 6], scriptData[off2 + 1 + 7], scriptData[off2 + 1 + 8], scriptData[off2 + 1 + 9]);
					break;

				case 100:
					// The record holds (L-1)/2 pairs. With L=5 there are two pairs, so frameTotal
					// must be at least 2, or nothing is written. Each pair pops one value from
					// slotState.
					int i2 = (int) ((scriptData[off2] - 1) / 2);
					if (frameTotal >= i2)
						for (int k = 1; k < scriptData[off2]; k = k + 2)
							setScriptValue(offset, scriptData[off2 + 1 + k] + i, scriptData[off2 + 1 + k + 1], slotState[--frameTotal]);

					break;
			}
			// Skips the length word plus L shorts to reach the next command.
			off2 += scriptData[off2] + 1;
		}
		// Undoes any opcode-17 translations, so the caller's origin is unchanged.
		if (dx != 0 || dy != 0)
			g.translate(-dx, -dy);
	}

	// Fills a rect with a colour gradient, horizontally or vertically; when centered
	// the gradient runs to the middle and back.
	private static void fillGradient(Graphics g, int x, int y, int w, int h, int beg, int end, boolean centerg, boolean horizontalg)
	{
		int i2;
		int j2;
		int i3;
		int i4;
		// i2 and j2 bound the axis being stepped, i3 is where the direction turns, and i4 is the
		// full span. The span must be nonzero, because it is used as a divisor.
		if (horizontalg)
		{
			i2 = x;
			j2 = x + w;
			i3 = centerg ? i2 + (w >> 1) : j2;
			i4 = w;
		} else
		{
			i2 = y;
			j2 = y + h;
			i3 = centerg ? i2 + (h >> 1) : j2;
			i4 = h;
		}
		// Channels are kept in fixed point with 7 fraction bits. Red from 0 to 255 over w=100
		// steps 32640/100=326 each time, reaching 32600>>7=254.
		int k6 = beg >> 16 & 0xff;
		int i7 = beg >> 8 & 0xff;
		int j7 = beg >> 0 & 0xff;
		int k7 = (end >> 16 & 0xff) - k6 << 7;
		k6 <<= 7;
		int l7 = (end >> 8 & 0xff) - i7 << 7;
		i7 <<= 7;
		int i8 = (end >> 0 & 0xff) - j7 << 7;
		j7 <<= 7;
		k7 /= i4;
		l7 /= i4;
		i8 /= i4;
		for (int j8 = i2; j8 < j2; j8++)
		{
			// The step is spread over the full span, so a centered gradient only gets about
			// halfway toward end before turning back. Setting i3 to j2 makes the flip happen once;
			// when not centered, i3 is already j2 and it never fires.
			if (j8 > i3)
			{
				i3 = j2;
				k7 = -k7;
				l7 = -l7;
				i8 = -i8;
			}
			// The top byte sets full alpha.
			g.setColor(0xff000000 | ((k6 >> 7) << 16) | ((i7 >> 7) << 8) | ((j7 >> 7) << 0));
			if (horizontalg)
				g.fillRect(j8, y, 1, h);
			else
				g.fillRect(x, j8, w, 1);

			k6 += k7;
			i7 += l7;
			j7 += i8;
		}
	}

	/**
	 * Draws a block shifted by (x, y), then restores the origin so that later drawing is
	 * unaffected.
	 */
	private static void drawTranslated(Graphics g, int t, int x, int y)
	{
		g.translate(x, y);
		drawCommands(g, t);
		g.translate(-x, -y);
	}

	/**
	 * Reads a short count, then that many UTF strings. Any read failure makes the whole table
	 * null.
	 */
	private static String[] readStringTable(DataInputStream in)
	{
		try
		{
			String[] as = new String[readShort(in)];
			String s1 = "LOUIS";
			for (int i = 0; i < as.length; i++)
			{
				String s4;
				int pos;
				// Replaces every "\P1" marker with s1, repeating until none are left.
				for (s4 = in.readUTF(); (pos = s4.indexOf("\\P1")) >= 0; s4 = new StringBuffer().append(s4.substring(0, pos)).append(s1).append(s4.substring(pos + 3)).toString())
					;
				int versionPos;
				// Only entry 53 has its "X.X.X" marker replaced, using the MIDlet-Version
				// application property.
				if (i == 53 && (versionPos = s4.indexOf("X.X.X")) >= 0)
					s4 = new StringBuffer().append(s4.substring(0, versionPos)).append(((MIDlet) GloftDH3M.instance).getAppProperty("MIDlet-Version")).append(s4.substring(versionPos + 5)).toString();
				as[i] = s4;
			}
			System.gc();
			return as;
		} catch (Exception exception)
		{

			return null;
		}
	}

	private static void advanceLoad()
	{
		System.gc();
		try
		{
			// loadPhase-- plus the +2 at the end gives a net step of 1 per call here, so each call
			// handles one sprite record. Out-of-range ids decrement it again, so that call does
			// not advance the phase.
			if ((loadPhase > 16) && loadPhase < 80)
			{
				loadPhase--;
				if (inputStream == null)
				{
					inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/sprites"));
				}
				byte imageId = inputStream.readByte();
				if (imageId >= 0)
				{
					int imageSize = inputStream.readInt();
					if (imageSize > 0)
					{
						// Bit imageId of eventFlags marks a sprite the level needs.
						if (((eventFlags & (1L << imageId))) != 0L
								&& imageId < sprites.length)
						{
							// A sprite that is already loaded still has its bytes skipped, so the
							// stream stays aligned with the next record.
							if (sprites[imageId].loaded == 0)
							{
								System.out.println(new StringBuffer().append("Loading sprite id = ").append(imageId).toString());
								sprites[imageId].load(inputStream);
							} else
							{
								inputStream.skipBytes(imageSize);
							}
						} else
						{
							// Sprites the level does not need are unloaded, released and cleared.
							if (imageId < sprites.length)
							{
								if (sprites[imageId] != null)
								{
									sprites[imageId].unload();
									sprites[imageId].release();
								}
								sprites[imageId] = null;
							} else
							{
								loadPhase--;
							}
							inputStream.skipBytes(imageSize);
						}
						System.gc();
					} else
					{
						// A size of 0 makes the id an alias of sprite 0, and a negative size
						// changes nothing.
						if (imageSize == 0)
						{
							sprites[imageId] = sprites[0];
						}
					}

				} else
				{
					// An id of -2 or lower switches to the resource "/sprites" plus -id; for
					// example, -3 opens "/sprites3". Stream 8 begins with module mappings, read
					// until a negative id.
					if (imageId <= -2)
					{
						inputStream.close();
						inputStream = null;
						System.gc();
						System.out.println(new StringBuffer().append("Open stream: /sprites").append(-imageId).toString());
						inputStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/sprites").append(-imageId).toString()));
						if ((-imageId) == 8)
						{
							do
							{
								imageId = inputStream.readByte();
								if (imageId >= 0)
								{
									System.out.println(new StringBuffer().append("-----Load module mapping for sprite: ").append(imageId).toString());
									byte nbModules = inputStream.readByte();
									sprites[imageId].setModuleCount(nbModules);
									for (int j = 0; j < nbModules; j++)
									{
										byte[] moduleData = new byte[inputStream.readInt()];
										inputStream.readFully(moduleData);
										sprites[imageId].setModule(j, moduleData);
									}

								}
							} while (imageId >= 0);
						}
					} else
					{
						// An id of -1 ends streaming; the phase jumps to 80, and the closing +2
						// turns it into 82.
						loadPhase = 80;
						inputStream.close();
						inputStream = null;
						System.gc();
						Sprite.setSpriteState(0, 40);
						Sprite.setSpriteState(3, 35);
					}
				}
			} else
			{
				switch (loadPhase)
				{
					case 0:
					{
						stopSound();
						unloadSoundC();
						releaseSplash();
						unloadAll();
						System.gc();
						for (int i = 0; i < sprites.length; i++)
						{
							if (sprites[i] == null)
							{
								sprites[i] = new Sprite(i);
							}
						}
						kills = 0;
						break;
					}
					case 2:
					{
						// The level resource is "/l" plus the slot's stored map row plus one, so a
						// stored 0 opens "/l1".
						inputStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/l").append(saveData[saveSlot][STAT_MAP_ROW] + 1).toString()));
						break;
					}
					case 4:
					{
						int len = inputStream.readInt();
						// The return value is discarded.
						randomRange(0, 2);
						long t = 0L;
						loadLevel(inputStream, len);
						break;
					}
					case 6:
					{
						int size = inputStream.readInt();
						byte[] buf = readBytes(inputStream, size);
						parseScripts(buf);
						break;
					}
					case 8:
					{
						stringTable = readStringTable(inputStream);
						break;
					}
					case 10:
					{
						mapLayers = new byte[7][];
						// Format 2 names another resource that holds the data, and format 0 holds
						// it inline. Any other format leaves all the layers null.
						int fileFormat = inputStream.readUnsignedByte();
						DataInputStream inStream = inputStream;
						if (fileFormat == 2)
						{
							String v = inputStream.readUTF();
							inStream = new DataInputStream(instance.getClass().getResourceAsStream(v));
						}
						if (fileFormat == 0 || fileFormat == 2)
						{
							// The read order is fixed: the sizes, then layers 0, 3, 1, 4 and 6
							// with the two texts in between. Layers 2 and 5 stay null.
							bonusCount = readShort(inStream);
							bossHp = readShort(inStream);
							int len = inStream.readInt();
							mapLayers[0] = readBytes(inStream, len);
							len = inStream.readInt();
							mapLayers[3] = readBytes(inStream, len);
							helpText = inStream.readUTF();
							len = inStream.readInt();
							mapLayers[1] = readBytes(inStream, len);
							len = inStream.readInt();
							mapLayers[4] = readBytes(inStream, len);
							footerText = inStream.readUTF();
							len = inStream.readInt();
							mapLayers[6] = readBytes(inStream, len);
							dataBytes = mapLayers[6];
							if (fileFormat == 2)
								inStream.close();
						}
						dataBytes = mapLayers[6];
						// One-element arrays act as output parameters for the map's dimensions.
						sizeBufferA[0] = 0;
						sizeBufferB[0] = 1;
						maxColsOut[0] = bonusCount;
						maxRowsOut[0] = bossHp;
						break;
					}
					case 12:
					{
						inputStream.readUnsignedByte();
						break;
					}
					case 16:
					{
						inputStream.close();
						inputStream = null;
						break;
					}
					// helpText moves into titleText and is cleared, so that phase 84 can compare
					// the two texts.
					case 82:
						cursorSprites[0] = new Sprite(200);
						cursorSprites[0].setText(helpText);
						cursorSprites[0].setMode(SPRITE_MODE_PREVIEW);
						titleText = helpText;
						helpText = null;
						break;
					case 84:
						// When the footer text matches the title, the title's sprite is reused
						// instead of creating a second one. The null test keeps compareTo from
						// running on a missing title.
						if (titleText == null || footerText.compareTo(titleText) != 0)
						{
							cursorSprites[1] = new Sprite(201);
							cursorSprites[1].setText(footerText);
							cursorSprites[1].setMode(SPRITE_MODE_PREVIEW);
						} else
						{
							cursorSprites[1] = cursorSprites[0];
						}
						footerText = null;
						break;
					case 86:
						System.out.println("Load level sound");
						loadSoundsA();
						break;
					case 94:
					{
						Sprite.setSpriteState(1, 30);
						comboCount = 0;
						// Camera limits are derived from the map size; for example, bonusCount=30
						// gives 30*22-400=260.
						maxCameraX = bonusCount * 22 - 400;
						menuOffset = 0;
						bonusStage = bossHp * 22 - 201;
						break;
					}
					case 96:
					{
						GameObject m_drawList;
						// Every sprite not marked pinned is dropped once the level is built.
						for (int i = 0; i < sprites.length; i++)
						{
							if (sprites[i] != null && (sprites[i].pinned) == false)
							{
								sprites[i] = null;
							}
						}
						// Each object is ticked once. Status 1 objects are activated and marked
						// 0x80, and status 0 objects that have 0x10 have the bit cleared and their
						// tile set to 20.
						for (int i = 0; i < objectCount; i++)
						{
							m_drawList = allObjects[i];
							m_drawList.tick();
							if (m_drawList.status == 1)
							{
								m_drawList.onActivate();
								m_drawList.flags |= 0x80;
							}
							if (m_drawList.status == 0 && (m_drawList.flags & 0x10) != 0)
							{
								m_drawList.flags &= ~0x10;
								setTerrainAt(m_drawList.tileX, m_drawList.tileY, (byte) 20);
							}
						}
						// A pending trail position is applied once, scaled by 256, and then
						// cleared. trailLimit, when not negative, also resets the hero's mode.
						if (trailLength > 0 && trailStep > 0)
						{
							hero.scrollTo(trailLength << 8, trailStep << 8);
							trailLength = 0;
							trailStep = 0;
							if (trailLimit >= 0)
							{
								hero.trailMode = trailLimit;
								hero.setMode(0);
							}
						}
						activeLevelIds = null;
						ammoCount = 0;
						break;
					}
					case 98:
						setKeyLock(-1, 1);
						cameraDirty = true;
						updateCamera();
						// A saved flag of 1 reloads records and queues screen 1. Otherwise, stats
						// entry 29 triggers a one-time reload and recalculation, and the records
						// are then saved.
						if (saveData[saveSlot][SAVED_FLAG_INDEX] == 1)
						{
							loadRecords(3);
							nextScreen = 1;
						} else
						{
							if ((playerStats[saveSlot][29]) == 1)
							{
								loadRecords(3);
								playerStats[saveSlot][29] = 0;
								recalcHeroStats();
							}
							saveRecords(3);
						}
						if (sprites[20] != null)
						{
							sprites[20].frameDelay = 0;
						}
						updateCamera();
						resolveCollisions();
						flagF = true;
						applyHeroMapping();
						break;
				}
			}
		} catch (Exception exception)
		{
			// A failed step is only printed; loadPhase still advances, so that step is never
			// retried.
			exception.printStackTrace();
		}
		// Leaving 98 gives 100, which no phase handles.
		loadPhase += 2;
	}

	private static final int SPRITE_MODE_PREVIEW = 1;

	public static int bonusCount;
	public static int bossHp;
	public static int ammoCount;


	public static int comboCount;
	public static int maxCameraX;
	public static int menuOffset;

	public static int bonusStage;
	public static boolean cameraDirty;
	public static GameObject[] allObjects;
	public static int objectCount;

	public static long eventFlags;
	public static int[] activeLevelIds;



	public static int trailLength;
	public static int trailStep;
	public static int trailLimit;

	public static boolean flagF;

	public static int[] sizeBufferA = new int[1];
	public static int[] sizeBufferB = new int[1];
	public static int[] maxColsOut = new int[1];
	public static int[] maxRowsOut = new int[1];

	public static int flagMusic = 2;

	/**
	 * Always sends a press, never a release.
	 */
	private static void pressKey(int key) {
        handleKeyState(key, false);
    }
	
	
	/**
	 * A press gives a mask of 1 and a release -1. Keys only make sounds when defaultMode shares
	 * bits with flagMusic. Keys are grouped by key+1: key 0 plays sound 12, and key 1 plays 11.
	 */
	private static void handleKeyState(int key, boolean release)
    {
        int mask = -1;
        if (!release)
            mask = 1;
        if ((defaultMode & flagMusic) != 0)
        {
            switch (key + 1)
            {
            case 1:
            case 3:
                startSoundThread(12, mask);
                return;

            case 2:
            case 4:
            case 7:
                startSoundThread(11, mask);
                return;

            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                startSoundThread(13, mask);
                return;

            default:
                return;
            }
        }
    }
	
 /**
  * Clears the current slot's stats, then clears buffer from index 1 on, so index 0 is kept.
  */
 private static void resetLevelState() {
        for (int i = 0; i < GameState.playerStats[GameState.saveSlot].length; i++){
            GameState.playerStats[GameState.saveSlot][i] = 0;
       }
    	
        for (int i = 1; i < GameState.buffer.length; i++) {
            GameState.buffer[i] = 0;
        }
        
        resetQuests();
        // Runs after resetQuests, so this -1 at offset 157 is not cleared.
        writeShort(GameState.buffer, 157, (short) -1);        
        
    }
}
