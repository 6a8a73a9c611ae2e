/*
 * Runs a game canvas whose state lives in static fields shared by every method, with its own
 * thread repainting frames until an exit link appears. Level loading is split into small steps:
 * each call to processLoadStep does the work chosen by loadProgress and then advances it, so the
 * loop can draw between steps. The steps first parse the level resource, then stream sprites from
 * the "/sprites" packs, then build equipment sprites, sounds and actor state.
 * processCommonLoadStep walks the shared config and common sprites the same way, one unit per
 * call. unloadLevel and resetLevelState clear per-level data before the next load, and hideNotify
 * and showNotify pause, save and restore around visibility changes.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	public static int frameCount2;
	public static boolean exitRequested = false;
	public static boolean paused2 = false;
	public static boolean exitRequested2 = false;
	
	public static int[] keyMasks = { 2, 8, 128, 512, 2, 2 };
	public static byte playerIndex = 0;
	public static int gameMode = 2;
    public static int gamePhase = 3;
    public static int coinCount = 0;
    public static int cursorMode = 1;
    public static int scrollX = 0;
    public static int cursorX4 = 0;
    public static int focusIndex2 = 0;
    public static int difficulty2 = 2;
    public static short cellWidth = 2;
    public static short magicScale = 2;
    public static short animDelay = 5;
    public static int IDX_SAVED = 5;
    public static int IDX_STARS = 8;
    
    public static byte[][] levelData = null;
    
    public static int loadCounter = 0;
    public static int dirtyCount = 0;
    public static int tileSize = 8;
    public static int viewWidth = 90;
	public static int viewHeight = 90;
	public static int[] bitmapIndex = null;
	public static int cameraX = 0;
	public static int cameraY;
	public static int focusIndex = -1;
	public static int confirmCode = 0;
	public static int animStep = 1;
	public static int currentMode = 0;
	public static int activeTab = 1;
	public static int dialogY = 75;
	public static int keyCodeExit = 84;
	public static int footerY = 91;
    public static int bottomY = 93;
    public static byte[][][] scriptData;
    public static short[] objectRecords;
    public static short[] tileFlags;
    public static short[] itemRecords;
    
    public static byte[] scriptFlags;
    public static int bannerSlide;
	public static int lastBank = -1;
    public static int lastKeyC = -1;
    public static boolean bannerVisible = false;
	/**
	 * Cleared from index 1 upward by resetSpriteCache, so byte 0 keeps its value across a reset.
	 */
	public static byte[] readBuffer = new byte[1024 ];
	
	public static CharMap fontTable = new CharMap();
	public static int screenState = -1;
    public static int subState;
    public static int actionCount;
    /**
     * Indexed by the sprite id read from the sprite packs. Several slots can point at the same
     * object as sprites[0] when a pack entry has zero length.
     */
    public static Sprite[] sprites = new Sprite[ 60 ];
    public static byte[] configHeader;
    public static byte[][] levelBlobs;
    /**
     * Slot 0 is built at load step 82 from pendingLevelName. Slot 1 is built at step 84 or, when
     * both names match, shares slot 0's object.
     */
    public static Sprite[] equipment = new Sprite[3 ];
    public static byte[] blob;
    public static boolean isVictory;
    public static int originX;
    public static int originY;
    public static Player2 player;
    public static Npc activeNpc;
    public static Random random = new Random( );
    public static Vector messages = new Vector( 20 );
    public static Vector clickableList = new Vector( 10 );
    public static int activeItem = -1;
    public static String menuLabels[];
    public static String configStrings[];
    
	public static boolean busy = false;
	private static char currentChar = '_';
	
	public static int menuSelection = 0;
	public static int lastDeltaA = 0;
	public static int fadeLevel = 0;
	public static int comboCount;
	public static String lastLevelName;
	public static String pendingLevelName;
	public static String creditsText;
	public static short dataTable[];
    public static short commandOffsets[];
    /**
     * Step counter for both loaders. processLoadStep adds 2 per call, so only even switch cases
     * run; processCommonLoadStep adds 1.
     */
    public static int loadProgress;
	/**
	 * Shared by all load steps and left open between calls, so a later step keeps reading where
	 * the previous one stopped.
	 */
	public static DataInputStream dataStream;
    public static Sprite activeSprite = null;
    /**
     * One row of 29 shorts per entry in playerNames. resetSpriteCache zeroes the row selected by
     * playerIndex.
     */
    public static short[][ ] playerStats = new short[ GameCanvas.playerNames.length ][ 29 ];
	public static boolean hasIntro;
	public static boolean hidden;
	public static int animFrame;
	public static long frameDuration;
	public static boolean isLandscape;
	
	
	public static MIDlet midlet;
	public static GameCanvas instance;
	/**
	 * Every non-null entry is filled with color 0 over bufferWidth by bufferHeight when a level is
	 * unloaded.
	 */
	public static Graphics[] graphicsBuffer = new Graphics[ 1 ];
	public static int bufferWidth;
	public static int bufferHeight;
	public static boolean dirtyFlag;
	public static int []regionX = new int[ 1 ];
	public static int []regionY = new int[ 1 ];
	public static int []regionW = new int[ 1 ];
	public static int []heights = new int[ 1 ];
	public static int attackTimer;
    public static int defendTimer;
    public static int bannerState;
    public static int clipLeft;
    public static int clipRight;
    public static int blockChance;
    public static int clipBottom;
    public static Actor focus;
    public static Actor previousFocus;
    public static boolean isWidgetFocused;
	public static Npc confirmMenu;
	public static int bumpX;
    public static int keyCount;
    public static int bombCount;
    public static int bitmask;
    public static boolean cameraLocked;
    public static int followActorId = -1;
    public static Vector damageLog = new Vector( 10 );
    public static int currentPhase;
    public static int healthRegen;
    public static int lastMpShown;
	public static Actor[] entities;
	public static int entityCount;
	public static int[][ ] doorRects;
	public static int doorCount;
	/**
	 * Bit n set means the level needs sprite id n. During sprite streaming, ids whose bit is clear
	 * are released and skipped.
	 */
	public static long flagBits;
	public static int[] filterIds;
    public static int roomIndex;
    public static int roomCount;
    public static int roomSeed;
    public static int soundMask = 2;
	/**
	 * Copied from startupMode once at class initialisation. queueKeyEvent tests it against
	 * soundMask before playing any key sound.
	 */
	private static int defaultMode = GameCanvas.startupMode;
	public static String currentText;
	private static String[] effectTexts = new String[ 20 ];
	public static int[] levelOffsets;
	public static int[] levelSizes;

	// Performs one step of level loading; loadProgress selects the step.
	private static void processLoadStep() {
		// Collects garbage before every step, so memory freed by the previous step is reclaimed
		// before the next allocation.
		System.gc();
		try {
			// This branch streams sprite records. It decrements here and the final += 2 adds back,
			// so each record advances loadProgress by a net 1: 18 becomes 19, then 20. The branch
			// therefore repeats until the pack terminator forces 80.
			if (loadProgress > 16 && loadProgress < 80) {
				loadProgress--;
				if (dataStream == null) {
					dataStream = new DataInputStream( instance.getClass( ).getResourceAsStream( "/sprites" ) );
				}
				byte index;
				if (( index = dataStream.readByte() ) >= 0) {
					int length;
					if (( length = dataStream.readInt() ) > 0) {
						// The sprite is needed by this level. It is read from the stream only if
						// not already loaded; otherwise its bytes are skipped so the stream stays
						// aligned on the next record.
						if (( flagBits & 1L << index ) != 0 && index < sprites.length) {
							if (sprites[ index ].loaded == 0) {
								System.out.println( "Loading sprite id = " + index );
								sprites[ index ].load( dataStream );
							} else {
								dataStream.skipBytes( length );
							}
						} else {
							if (index < sprites.length) {
								if (sprites[ index ] != null) {
									sprites[ index ].releaseFrames();
									sprites[ index ].releaseBuffers();
								}
								sprites[ index ] = null;
							} 
							else {
								// An id beyond the sprites array costs a second decrement, so this
								// call leaves loadProgress unchanged.
								loadProgress--;
							}
							dataStream.skipBytes( length );
						}
						System.gc();
					} else if ( length == 0 ) {
						// A zero-length record makes the id share sprites[0]'s object instead of
						// reading data.
						sprites[ index ] = sprites[ 0 ]; 
					}
				} else if ( index <= -2 ) {
					// A byte of -2 or lower switches to pack "/sprites" plus its negation; for
					// example, -3 opens "/sprites3".
					dataStream.close();
					dataStream = null;
					System.gc();
					System.out.println( "Open stream: /sprites" + (-index) );
					dataStream = new DataInputStream( "".getClass( ).getResourceAsStream( "/sprites" + (-index) ) );
					// Pack 8 begins with module mappings: records of sprite id, module count, and
					// length-prefixed byte arrays for each module, ended by a negative id. Sprite
					// records follow in the later calls.
					if (-index == 8) {
						
						do {
							if (( index = dataStream.readByte() ) >= 0) {
								System.out.println( "-----Load module mapping for sprite: " + index );
								byte nModules = dataStream.readByte();
								sprites[ index ].setModuleCount( nModules );
								for (int m = 0; m < nModules; m++) {
									byte[] array = new byte[ dataStream.readInt() ];
									dataStream.read( array );
									sprites[ index ].setModule( m, array );
								}
							}
						}
						while (index >= 0);
					}
				} else {
					// A byte of exactly -1 ends streaming. 80 plus the final 2 makes the next call
					// run case 82.
					loadProgress = 80;
					dataStream.close();
					dataStream = null;
					System.gc();
					Sprite.playSound( 0, 40 );
					Sprite.playSound( 3, 35 );
				}
			} else {
				// Only even values reach the switch. 12 reads and discards a byte, and 14 does
				// nothing but advance.
				switch (loadProgress) {
					case 0: {
						// Releases sound, splash and the previous level first, then fills every
						// empty sprite slot so the streaming steps can test loaded on any id.
						stopSound();
						releaseLastSound();
						unloadSplash();
						unloadLevel();
						System.gc();
						for( int i = 0; i < sprites.length; ++i ) {
							if( sprites[ i ] == null ) {
		                        sprites[ i ] = new Sprite( i );
							}
		                }
						menuSelection = 0;
						break;
					}
					case 2: {
						// Picks the level file from the player's stored value; a stored 0 opens
						// "/l1".
						dataStream = new DataInputStream( instance.getClass( ).getResourceAsStream( "/l" + (levelData[ playerIndex ][ IDX_STARS] + 1) ) );
						break;
					}
					case 4: {
						// Entity data is an int length followed by that many bytes, which
						// loadEntities consumes.
						int size = dataStream.readInt();
						randomRange( 0, 2 );
						long start = 0;
						loadEntities( dataStream, size );
						break;
					}
					case 6: {
						int size = dataStream.readInt();
						loadScripts( readBytes( dataStream, size ) );
						break;
					}
					case 8: {
						menuLabels = readStringTable( dataStream );
						break;
					}
					case 10: {
						levelBlobs = new byte[ 7 ][ ];
						// Type 0 reads the block inline. Type 2 reads a resource name and takes
						// the block from that resource. Any other type skips the block, leaving
						// levelBlobs[6] and blob null.
						int type = dataStream.readUnsignedByte();
						DataInputStream stream = dataStream;
						if (type == 2 ) {
	                        String name = dataStream.readUTF();
	                        stream = new DataInputStream( instance.getClass( ).getResourceAsStream( name ) );
						}
						if (type == 0 || type == 2 ) {
	                        attackTimer = readS16( stream );
	                        defendTimer = readS16( stream );
	                        int size = stream.readInt();
	                        levelBlobs[ 0 ] = readBytes( stream, size );
	                        size = stream.readInt();
	                        levelBlobs[ 3 ] = readBytes( stream, size );
	                        pendingLevelName = stream.readUTF();
	                        size = stream.readInt();
	                        levelBlobs[ 1 ] = readBytes( stream, size );
	                        size = stream.readInt();
	                        levelBlobs[ 4 ] = readBytes( stream, size );
	                        creditsText = stream.readUTF();
	                        size = stream.readInt();
	                        blob = levelBlobs[ 6 ] = readBytes( stream, size );
						}
	                    // The two leading short values become the size of region 0, and the same
	                    // two values feed the clip bounds at step 94.
	                    blob = levelBlobs[ 6 ];
	                    regionX[ 0 ] = 0;
	                    regionY[ 0 ] = 1;
	                    regionW[ 0 ] = attackTimer;
	                    heights[ 0 ] = defendTimer;
	                    break;
					}
					case 12: {
						dataStream.readUnsignedByte();
						break;
					}
					case 16: {
						dataStream.close();
						dataStream = null;
						break;
					}
					case 82: {
						// From here the "/sprites" streaming has finished and the level resource
						// stream is already closed at step 16.
						equipment[ 0 ] = new Sprite( 200 );
						Sprite sprite = equipment[ 0 ];
						Sprite alias = sprite;
						sprite.setName( pendingLevelName);
						alias.setLayer( 1 );
						lastLevelName = pendingLevelName;
						pendingLevelName = null;
	                    break;
					}
					case 84: {
						// Equal names reuse slot 0 instead of building a second sprite. A null
						// lastLevelName always builds a new one.
						if( lastLevelName == null || creditsText.compareTo( lastLevelName ) != 0 ) {
							equipment[ 1 ] = new Sprite( 201 );
							Sprite sprite2 = equipment[ 1 ];
							Sprite alias = sprite2;
							sprite2.setName( creditsText );
							alias.setLayer( 1 );
	                    } else {
	                        equipment[ 1 ] = equipment[ 0 ];
	                    }
	                    creditsText = null;
	                    break;
					}
					case 86: {
						System.out.println( "Load level sound" );
						loadSounds();
	                    break;
					}
					case 94: {
						Sprite.playSound( 1, 30 );
						clipLeft = 0;
						// Both use an origin of 0; resetLevelState computes the same bounds offset
						// by originX and originY. With attackTimer 20 this gives 20 * 11 - 128 =
						// 92.
						clipRight = attackTimer * 11 - 128;
						blockChance = 0;
						clipBottom = defendTimer * 11 - 150;
						break;
					}
					case 96: {
						// Clears every slot not marked locked. This only drops the array
						// references and does not release frames.
						for (int i = 0; i < sprites.length; ++i) {
                            if (sprites[ i ] != null && !sprites[ i ].locked ) {
                                sprites[ i ] = null;
							}
						}
						for (int j = 0; j < entityCount; ++j) {
							Actor actor;
							( actor = entities[ j ] ).tick();
							// Each actor is ticked once. State 1 actors are killed and given flag
							// 0x80. State 0 actors carrying flag 0x10 lose it and have tile 20
							// written at their tile position.
							if ( actor.state == 1) {
								actor.die();
								actor.flags |= 0x80;
							}
							if ( actor.state == 0 && ( actor.flags & 0x10 ) != 0) {
								actor.flags &= ~0x10;
								setTileAt(actor.tileX, actor.tileY, (byte) 20);
							}
						}
						// A pending room position is applied only when both values are positive,
						// scaled by 256; for example, 3 and 5 become 768 and 1280. It is then
						// cleared so it applies once.
						if( roomIndex > 0 && roomCount > 0 ) {
							player.moveTo( roomIndex << 8, roomCount << 8 );
							roomIndex = 0;
							roomCount = 0;
							if( roomSeed >= 0 ) {
								player.seed = roomSeed;
								player.setDirection( 0 );
							}
						}
						filterIds = null;
						bannerState = 0;
						break;
					}
					case 98: {
						setKeyLock( -1, 1 );
						isWidgetFocused = true;
						updateCamera();
						// A stored 1 restores save slot 3 and sets screen state 1. Anything else
						// writes slot 3 from the freshly loaded level.
						if (levelData[ playerIndex ][ IDX_SAVED] == 1) {
							loadSave( 3 );
							screenState = 1;
						} else {
							saveGame( 3 );
						}
						if (sprites[ 20 ] != null) {
							sprites[ 20 ].animDelay = 0;
						}
						updateCamera();
						resolveCollisions();
						dirtyFlag = true;
						applyHeroMapping();
						break;
					}
				}
			}
		} catch (Exception err) {
			// A failing step is only printed. loadProgress still advances below, so the step is
			// skipped rather than retried.
			err.printStackTrace();
		}
		loadProgress += 2;
	}
	
	private static void onKeyTap(int keyIndex) {
		// A tap is forwarded as a press, giving direction 1.
		queueKeyEvent(keyIndex, false );
	}
	
	/**
	 * Direction is 1 for a press and -1 for a release. Key codes 0 and 2 play sound 12; 1, 3 and 6
	 * play 11; 4, 5, 7, 8 and 9 play 13. Other codes do nothing.
	 */
	private static void queueKeyEvent(int keyCode, boolean released) {
		int dir = -1;
		if( ! released ) {
            dir = 1;
		}
		if( ( defaultMode & soundMask ) != 0) {
			switch ( keyCode + 1) {
				case 1:
				case 3: {
					playAsync( 12, dir );
					return;
				}
				case 2:
				case 4:
				case 7: {
					playAsync( 11, dir );
					return;
				}
				case 5:
				case 6:
				case 8:
				case 9:
				case 10: {
					playAsync( 13, dir );
					break;
				}
			}
		}
	}
	
	/**
	 * Zeroes the current player's stats and the read buffer, runs resetQuests, then writes -1 at
	 * offset 157 after the clear so that value survives it.
	 */
	private static void resetSpriteCache() {
		for (int j = 0; j < playerStats[ playerIndex ].length; ++j) {
			playerStats[ playerIndex ][ j ] = 0;
		}
		for (int k = 1; k < readBuffer.length; ++k) {
			readBuffer[ k ] = 0;
		}
		resetQuests();
		writeShort(readBuffer, 157, (short)-1);
	}
	
	/**
	 * Puts per-level globals back to their idle values. The clip bounds are recomputed from
	 * originX, originY and the level's two size values, so those must already hold the wanted
	 * level.
	 */
	private static void resetLevelState() {
		setAction( (byte) 0, 0 );
		cameraLocked = false;
		activeItem = -1;
		currentText = null;
		followActorId = -1;
		activeNpc = null; 
		NpcHolder.levelCache = null;
		Player2.hasKey = false;
		Player2.isLocked = false;
		Player2.pendingAction = null;
		Player2.lastDirection = -1;
		for (int k = 0; k < effectTexts.length; ++k) {
			effectTexts[ k ] = null;
		}
		comboCount = 0;
		focus = null;
		previousFocus = null;
		confirmMenu = null;
		bombCount = 0;
		bumpX = 0;
		keyCount = 0;
		clipLeft = originX;
		clipRight = originX + attackTimer * 11 - 128;
		blockChance = originY;
		clipBottom = originY + defendTimer * 11 - 150;
		paused2 = false;
		currentPhase = 0;
	}
	
	/**
	 * Calls resetLevelState first so the clip bounds still use the old origin and sizes before
	 * they are cleared below.
	 */
	private static void unloadLevel() {
		resetLevelState();
		Sprite.stopChannel( 1 );
		Sprite.stopChannel( 0 );
		for( int itr = 0;	itr < sprites.length;	++itr ) {
    		// Sprites 24, 30 and 31 are kept across levels; paintSplash draws from sprite 24.
    		if( itr != 24 && itr != 30  && itr != 31
            	&& sprites[ itr ] != null ) {
                sprites[itr ].releaseFrames();
                sprites[itr ].releaseBuffers();
                sprites[itr ] = null;
			}
    	}
        levelBlobs = null;
        blob = null;
        scriptData = null;
        objectRecords = null;
        tileFlags = null;
        itemRecords = null;
        scriptFlags = null;
        entityCount = 0;
        entities = null;
        doorCount = 0;
        doorRects = null;
        damageLog.removeAllElements();
        messages.removeAllElements();
        clickableList.removeAllElements();
        player = null;
        menuLabels = null;
        
        stopSound();
        
        isVictory = false;
        originX = 0;
        originY = 0;
        for( int itr = 0;	itr < graphicsBuffer.length;	++itr ) {
    		if( graphicsBuffer[ itr ] != null ) {
                graphicsBuffer[itr ].setColor( 0 );
                graphicsBuffer[itr ].fillRect( 0, 0, bufferWidth, bufferHeight );
			}
    	}
        sprites[ 0 ] = null;
        sprites[ 23 ] = null;
        Sprite.stopChannel( 3 );
        try {
            System.gc();
            Thread.sleep( 1L );
		} catch (final Exception ex3) {}
        lastDeltaA = 0;
        fadeLevel = 0;
		busy = false;
		System.gc();
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	private static int identity( int index ) {
		return index;
	}
	
	// Position of a value inside a record: two header entries, then length-prefixed sections.
	private static int getDataIndex (int a, int b, int c)
    {
        // Worked example: offset 10 and b = 2. The address starts at 12. dataTable[11] = 3 moves
        // it to 16, and dataTable[15] = 1 moves it to 18, so the result is 18 + c.
        int address = commandOffsets[ a ];
        ++address;
        ++address;
        for (int i = 0; i < b; i++) {
            address += (dataTable[ address - 1] + 1);
        }
        return address + c;
    }
	
	/**
	 * The value is narrowed to a short, so 70000 is stored as 4464.
	 */
	private static void setDataValue (int a, int b, int c, int value)
    {
        dataTable[ getDataIndex (a, b, c) ] = (short) value;
        if (getDataIndex (a, b, c) == 19) {
        	 new Exception().printStackTrace();
        }
    }
	
	/**
	 * The compound addition narrows to a short, wrapping past 32767.
	 */
	private static void addDataValue (int a, int b, int c, int value) {
        dataTable[ getDataIndex (a, b, c) ] += (short) value;
    }
	
	private static short getDataValue (int a, int b, int c) {
        return  dataTable[ getDataIndex (a, b, c) ];
    }

	// Performs one step of loading the common data; loadProgress selects the step.
	private static void processCommonLoadStep() {
		try {
			// The first call reads the whole "/config" resource in one step. The read order below
			// must match the file layout exactly: header, strings, stat, level and item tables,
			// two lists, command offsets, data table and level offsets and sizes.
			if (loadProgress <= 0) {
				dataStream = new DataInputStream( instance.getClass( ).getResourceAsStream( "/config" ) );
				int headerLength;
				configHeader = new byte[ headerLength = dataStream.readUnsignedByte() ];
				dataStream.read( configHeader );
				configStrings = readStringTable( dataStream );
				short statRows = dataStream.readShort();
				short statCols = dataStream.readShort();
				Npc.statTable = new short[ statRows ][ statCols ];
				for (int i = 0; i < statRows; i++) {
					for (int k = 0; k < statCols; k++) {
						Npc.statTable[ i ][ k ] = dataStream.readShort();
					}
				}
				// Three scratch rows with the same width as the stat table.
				Npc.tempStats = new short[ 3 ][ statCols ];
				short levelRows = dataStream.readShort();
				short levelCols = dataStream.readShort();
				Npc.levelTable = new short[ levelRows ][ levelCols ];
				for (int i = 0; i < levelRows; i++) {
					for (int k = 0; k < levelCols; k++) {
						Npc.levelTable[ i ][ k ] = dataStream.readShort();
					}
				}
				short itemRows = dataStream.readShort();
				short itemCols = dataStream.readShort();
				Npc.itemTable = new short[ itemRows ][ itemCols ];
				for (int i = 0; i < itemRows; i++) {
					for (int k = 0; k < itemCols; k++) {
						Npc.itemTable[ i ][ k ] = dataStream.readShort();
					}
				}
				Npc.valueList = new short[ dataStream.readShort() ];
				for (int i = 0; i < Npc.valueList.length; i++) {
					Npc.valueList[ i ] = dataStream.readShort();
				}
				Npc.extraList = new short[ dataStream.readShort() ];
				for (int i = 0; i < Npc.extraList.length; i++) {
					Npc.extraList[ i ] = dataStream.readShort();
				}
				commandOffsets = new short[ dataStream.readShort() ];
				for (int i = 0; i < commandOffsets.length; i++) {
					commandOffsets[ i ] = dataStream.readShort();
				}
				dataTable = new short[ dataStream.readShort() ];
				for (int i = 0; i < dataTable.length; i++) {
					dataTable[ i ] = dataStream.readShort();
				}
				// Counts for these two arrays are read as signed bytes, so a count above 127 would
				// come back negative.
				levelOffsets = new int[ dataStream.readByte() ];
				for (int i = 0; i < levelOffsets.length; i++) {
					levelOffsets[ i ] = dataStream.readInt();
				}
				levelSizes = new int[ dataStream.readByte() ];
				for (int i = 0; i < levelSizes.length; i++) {
					levelSizes[ i ] = dataStream.readInt();
				}
				dataStream.close();
				dataStream = null;
			} else if (loadProgress <= 2) {
				// Steps 1 and 2 only reset actionCount.
				actionCount = 0;
			} else if (loadProgress <= 80) {
				// Sprite streaming runs only if some stream is open here; otherwise it jumps to 80
				// so the next call runs loadCommonData.
				if (dataStream == null) {
					loadProgress = 80;
				} else {
					byte index;
					if (( index = dataStream.readByte() ) >= 0) {
						int length = dataStream.readInt();
						System.out.println( "Loading common sprite id = " + index );
						if (length > 0) {
							sprites[ index ] = new Sprite( index );
							sprites[ index ].load( dataStream );
						} else if (length == 0) {
							sprites[ index ] = sprites[ 0 ];
						}
					} else if (index <= -2) {
						// Unlike processLoadStep, every non-negative id gets a new Sprite, with no
						// bounds or flag check.
						dataStream.close();
						dataStream = null;
						System.gc();
						dataStream = new DataInputStream( "".getClass( ).getResourceAsStream( "/sprites" + (-index) ) );
					} else {
						// A byte of -1 ends the common sprites; 80 plus the increment lands on 81.
						dataStream.close();
						dataStream = null;
						loadProgress = 80;
					}
				}
			} else if (loadProgress <= 81) {
				// Steps 81, 82 and 83 each run one finishing call. Values past 83 only increment.
				loadCommonData();
			} else if (loadProgress <= 82) {
				loadCommonTables();
			} else if (loadProgress <= 83) {
				finishCommonLoad( false );
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
		// Exceptions are printed and the step still advances, so a failed step is skipped.
		loadProgress++;
	}

	/**
	 * Releases the splash frames and buffers and drops the reference; it can be called repeatedly.
	 */
	private static void unloadSplash() {
		if (activeSprite != null) {
			activeSprite.releaseFrames();
			activeSprite.releaseBuffers();
		}
		activeSprite = null;
	}

	/**
	 * Loads "/splash" only when no splash sprite exists, so repeated calls are harmless.
	 */
	private static void loadSplash() {
		try {
			if (activeSprite == null) {
				activeSprite = new Sprite( -1 );
				dataStream = new DataInputStream( "".getClass( ).getResourceAsStream( "/splash" ) );
				activeSprite.loadImage( dataStream );
				dataStream.close();
				dataStream = null;
				activeSprite.setLayer( 3 );
				Sprite.playSound( 3, 35 );
			}
			return;
		} catch (Exception err) {
			err.printStackTrace();
			return;
		}
	}

	/**
	 * Draws from sprite 24, so that sprite must be loaded. unloadLevel keeps it for this reason.
	 */
	private static void paintSplash(Graphics graphics) {
		if (activeSprite != null) {
			activeSprite.animDelay = 1;
			activeSprite.paintRegion( graphics, 0, 0, 0, 0, 0, 0, 0 );
		}
		Sprite sprite;
		int frame = ( sprite = sprites[ 24 ] ).getFrame( 71, 0 );
		sprite.drawFrame( graphics, frame, 0, 10, 0 );
		sprite.drawFrame( graphics, sprite.getFrame( 72, 0 ), 64, 10, 0 );
		sprite.drawFrame( graphics, sprite.getFrame( 73, 0 ), 0, 114, 0 );
		sprite.drawFrame( graphics, sprite.getFrame( 74, 0 ), 64, 114, 0 );
		sprites[ 24 ].drawModule( graphics, 39, 59, 30, 2 );
		sprites[ 24 ].drawModule( graphics, 39, 59, 117, 0 );
	}

	private static void freeSplash() {
		unloadSplash();
		System.gc();
	}

	public final void run() {
		screenState = 17;
		hasIntro = false;
		// Targets one frame every 125 ms.
		long nextFrame = System.currentTimeMillis() + 125L;
		while (!hasIntro) {
			// While hidden the loop keeps cycling without painting until showNotify clears the
			// flag.
			if (hidden) {
				continue;
			}
			long frameStart = System.currentTimeMillis();
			animFrame++;
			System.currentTimeMillis();
			repaint();
			serviceRepaints();
			Thread.yield();
			System.currentTimeMillis();
			// Waits out the rest of the 125 ms only while loadProgress is 0. During loading,
			// frames run back to back so steps advance faster. For example, a paint ending 40 ms
			// into the frame waits about 85 ms more.
			while (System.currentTimeMillis() < nextFrame && loadProgress == 0 && System.currentTimeMillis() >= nextFrame - 125L) {
				Thread.yield();
			}
			nextFrame = System.currentTimeMillis() + 125L;
			// A non-null exit link ends the loop after this frame.
			if (ExitLink.url != null) {
				hasIntro = true;
			}
			frameDuration = System.currentTimeMillis() - frameStart;
		}
		// isLandscape guards the platform request so it runs once, and it is reset to false if the
		// request throws.
		if (ExitLink.url != null && !isLandscape) {
			try {
				isLandscape = true;
				((MIDlet) GloftDH3M.instance).platformRequest( ExitLink.url );
			} catch (Exception err) {
				isLandscape = false;
			}
		}
		// Clears the display and tells the MIDlet manager the application is finished.
		Display.getDisplay( midlet ).setCurrent( null );
		midlet.notifyDestroyed();
	}

	/**
	 * Marks the canvas hidden so run stops painting, pauses sound and saves if play is in
	 * progress.
	 */
	public final void hideNotify() {
		super.hideNotify();
		hidden = true;
		pauseSound();
		autoSave();
	}

	/**
	 * Saves only in screen states 2 and 3, into slot 3.
	 */
	private static void autoSave() {
		if (screenState == 3 || screenState == 2) {
			saveGame( 3 );
		}
	}

	/**
	 * Clears hidden and resumes sound.
	 */
	public final void showNotify() {
		hidden = false;
		resumeSound();
		// State 2, or state 3 with sub-state 30, takes the pause path at the end. Every other
		// state resets its counters and keys and redraws without pausing.
		if (screenState != 2 && (screenState != 3 || subState != 30)) {
			// In state 3, sub-states 23–25 set actionCount to 1, 26 sets it to 0, and 29–33 reopen
			// the pause with option 0.
			if (screenState == 3) {
				if (subState != 25 && subState != 24 && subState != 23) {
					if (subState == 26) {
						actionCount = 0;
					} else if (subState == 29 || subState == 30 || subState == 31 || subState == 32 || subState == 33) {
						enterPause( 0 );
					}
				} else {
					actionCount = 1;
				}
			} else if (screenState != 25 && screenState != 31 && screenState != 39) {
				if (screenState == 7) {
					actionCount = 0;
				}
			} else {
				actionCount = 1;
			}
			healthRegen = 0;
			lastMpShown = 0;
			resetKeys();
			redraw();
			return;
		}
		// Sub-state 30 preselects menu entry 30 before the pause is entered.
		if (subState == 30) {
			menuSelection = 30;
		}
		redraw();
		enterPause( 0 );
	}
}
