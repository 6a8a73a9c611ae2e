/*
 * Runs a J2ME game screen through static state that every method shares. Level bytes pass through
 * loadEntities into createEntity and assignSpriteType, which build actors, keep door areas as
 * separate rectangles and leave the entity table sorted by id so that findEntity can bisect it.
 * spawnEntity and cloneEntity append entries with the next free id. renderScreen draws the world,
 * HUD, banner, dialogue box and spotlight each frame, and drawHud repaints its strip only when
 * shown values change. Key handlers only set bits, and updateKeyState must run once per tick to
 * turn them into pressed and released edges; initSoundSlots must run before either sound loader.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameMode;
    public static boolean paused = false;
    public static boolean suspended = false;
    /**
     * Row of playerStats read by the HUD and by the HP/MP refill.
     */
    public static byte playerIndex = 0;
    public static int equippedState = 1;
    public static int kindTwo = 2;
    public static int difficulty = 3;
    public static int[][] itemTable = {{0, 9, 1224, -1}, {1, 10, 1225, -1}, {2, 12, 1227, -1}, {3, 13, 1228, -1},
            {4, 16, 1231, -1}, {5, 17, 1232, 0}};
    public static int soundSetting = 0;
    public static int volumeLevel = 3;
    public static int menuIndex = 1;
    public static int hudCounter = 0;
    public static int languageCode = 0;
    public static boolean inSubMenu = false;
    public static byte defaultHero = 0;
    public static byte[][] battleTable = {{5, 3, 4, 2}, {3, 5, 3, 3}, {2, 4, 3, 5}};
    public static short baseSpeed = 25;
    public static short animSpeed = 3;
    public static byte[][] levelData = null;
    public static int tileSize = 8;
    public static int scrollLimit = 90;
    public static byte[][] equipSlots = {{-1, 1}, {-1, 1}};
    public static int currentQuest = 0;
    public static int completedCount = 0;
    public static int keyCodeOk = 79;
    public static int menuTopY = 76;
    public static int dialogY = 75;
    public static int keyCodeMenu = 78;
    public static int upY = 84;
    public static int keyCodeExit = 91;
    public static short[] tileFlags;
    public static byte[] scriptFlags;
    public static int bannerSlide;
    public static boolean enterSaveSlot = false;
    public static boolean loadPending = false;
    public static boolean resetPending = false;
    public static int screenState = -1;
    /**
     * Shared sprite slots, indexed by per-actor params values and by configBytes.
     */
    public static Sprite[] sprites = new Sprite[60];
    /**
     * Default sprite slot per actor type, read at index actor.type in assignSpriteType; a negative
     * entry means the type gets no fallback sprite.
     */
    public static byte[] configBytes;
    public static int originX;
    public static int originY;
    public static Player2 player;
    public static Npc activeNpc;
    public static Npc lastCameraTarget;
    public static Random random = new Random();
    public static int activeItem = -1;
    public static String[] menuLabels;
    public static Graphics screenGraphics;
    private static char currentChar = '_';
    public static long elapsedMillis;
    public static DataInputStream dataStream;
    public static Sprite activeSprite = null;
    /**
     * One row of 29 shorts per characterTable entry; the code here treats columns 8 and 9 as HP
     * and MP caps, writes live HP and MP into columns 3 and 4, and shows columns 10, 11 and 21 in
     * the HUD.
     */
    public static short[][] playerStats = new short[GameCanvas.characterTable.length][29];
    public static int blinkCounter;
    public static MIDlet midlet;
    public static GameCanvas instance;
    public static int bannerState;
    public static int camX;
    public static int camY;
    public static int bitmask;
    public static int actionType;
    public static int actionArg;
    private static int actionCounter;
    public static int bannerMessage = -1;
    public static boolean bannerPending;
    public static int followActorId = -1;
    public static int countdownMillis;
    public static int currentPhase;
    public static int damageTaken;
    public static boolean canPaint = true;
    public static int lastHpShown;
    public static int lastMpShown;
    public static int lastLevelShown;
    /**
     * Holds live actors in slots 0 to entityCount-1 in ascending id order, which findEntity relies
     * on; loadEntities allocates 300 slots.
     */
    public static Actor[] entities;
    /**
     * Set by sortEntities to lastId - entityCount + 1, so idOffset + entityCount is one past the
     * highest id. With ids 3, 5 and 8 it is 6, and the next spawned id is 9, so an appended entry
     * stays in order without a re-sort.
     */
    public static int idOffset;
    public static int entityCount;
    /**
     * Up to 15 door areas stored as {x1, y1, x2, y2, fifth} in the same fixed-point scale as actor
     * positions; the fifth element is never written here.
     */
    public static int[][] doorRects;
    public static int doorCount;
    /**
     * Gets one bit for each sprite bitIndex used by a loaded actor, and bit 23 whenever a type 1
     * actor has its sprite assigned.
     */
    public static long flagBits;
    /**
     * When non-null, this limits which Assets actors loadEntities keeps; the rule is at its filter
     * loop.
     */
    public static int[] filterIds;
    /**
     * Indexed by highestBitIndex of a key bit; the 22 entries cover bits 0 to 21, the highest bit
     * that mapKeyCode produces.
     */
    private static long[] keyPressTime = new long[22];
    private static long[] keyHoldTime = new long[22];
    /**
     * Releases that arrived for keys no tick had yet seen as held; updateKeyState moves them to
     * keyReleasedPrev and applies them one tick later.
     */
    private static int keyReleasedNow;
    private static int keyReleasedPrev;
    private static int keyDownMask = 0;
    private static int keyDownPrev = 0;
    private static int keyPressedMask = 0;
    private static int keyReleasedMask = 0;
    /**
     * Counts down once per updateKeyState call; keys in keyLockMask are ignored while it is above
     * zero.
     */
    private static int keyLockFrames;
    private static int keyLockMask;
    private static int currentSound = -1;
    /**
     * 23 slots: 0 to 15 are filled from /sound and 16 to 18 from /sound3.
     */
    private static ByteArrayInputStream[] soundStreams;
    private static String[] soundNames;

    /**
     * Drawing order matters: the world comes first, then the HUD and banner, title text, dialogue
     * box and spotlight, each painting over earlier layers. Clip rectangles switch between the
     * full 128x160 screen, the 27-pixel HUD strip and the play area that starts at y 27.
     */
    private static void renderScreen() {
        String txt;
        Graphics g = screenGraphics;

        // --- Draw world ---
        if (actionType != 20) {
            // While currentPhase is positive, the play area is filled black instead of drawn, one
            // frame per count. On the frame it reaches zero, setAction(5, actionArg) is called and
            // actionCounter becomes 255. A currentPhase of 3 gives three black frames.
            if (currentPhase > 0) {
                // Blank the play area while the transition counts down
                g.setColor(0X000000);
                g.fillRect(0, 27, 128, 150);
                if (--currentPhase == 0) {
                    setAction((byte) 5, actionArg);
                    actionCounter = 255;
                }
            } else {
                drawTileLayer(camX - originX, camY - originY, 0);
            }
            g.setClip(0, 27, 128, 150);
            // Shifts the origin so that sprites drawn at world pixel positions land below the HUD.
            // The matching translate after it must undo this exactly, because later layers draw in
            // screen coordinates on the same Graphics.
            g.translate(-camX + 0, -camY + 27);
            sortDrawList();
            drawEffects(-1);
            g.translate(camX - 0, camY - 27);
        }
        g.setClip(0, 0, 128, 160);

        // --- Player HP/MP refill ---
        if (Player2.refillPending && actionType == 0 && screenState == 2) {
            // Refill runs only while Player2.refillPending is set, actionType is 0 and screenState
            // is 2. HP rises by hpRegen per frame and is clamped to the column 8 cap on the same
            // frame: hp 95, cap 100 and regen 10 give 105, then 100.
            if (player.hp < playerStats[playerIndex][8]) {
                player.hp += Player2.hpRegen;
            }
            if (player.hp >= playerStats[playerIndex][8]) {
                player.hp = playerStats[playerIndex][8];
            }
            // MP is clamped only on the frame after it passes the cap, so it can read above the
            // cap for one frame; the flag clears once both values sit at their caps.
            if (player.mp < playerStats[playerIndex][9]) {
                player.mp += Player2.mpRegen;
            } else {
                player.mp = playerStats[playerIndex][9];
            }
            if (player.hp >= playerStats[playerIndex][8] &&
                    player.mp >= playerStats[playerIndex][9]) {
                Player2.refillPending = false;
            }
        }

        // --- Notification banner slide animation ---
        if (bannerState == 1 && bannerSlide < 27) {
            // Slides in by 4 per frame while bannerState is 1 and stops at the first value of 27
            // or more: from 0 it goes 4, 8 and on to 28.
            bannerSlide += 4;
        }
        drawHud(g);

        if (bannerSlide > 0) {
            // While any part of the banner is out, the bottom 20 rows are cleared every frame
            // before the buttons are drawn.
            g.setColor(0xFF000000);
            g.fillRect(0, 140, 128, 20);

            if (bannerState != 1) {
                // sliding out
                bannerSlide -= 4;
                // Text is drawn only while the slide value is above 75. Once it falls to 0 or
                // below, the message id is cleared and canPaint makes drawHud repaint on its next
                // call.
                if (bannerSlide > 75) {
                    if (bannerMessage >= 0) {
                        txt = getString(bannerMessage);
                        drawTextWrapped(g, txt,
                                64, 53,
                                17, 1, 0,
                                106, 0, 0XFF);
                    }
                } else if (bannerSlide <= 0) {
                    bannerMessage = -1;
                    canPaint = true;
                }
            } else if (bannerSlide >= 27) {
                // Once the banner is fully in, the extra button appears only while bannerPending
                // is set.
                if (bannerPending) {
                    drawMenuButton(g, 0, dialogY);
                }
            }
            drawMenuButton(g, 2, keyCodeMenu);
        }

        // --- Title text (followActorId = string ID to show) ---
        if (followActorId > 0) {
            // followActorId is used as a string id and shown for one frame only, since it is reset
            // to -1 after drawing. Its y comes from countdownMillis in whole seconds, so 3500 ms
            // draws at y 3.
            g.setClip(0, 60, 128, 200);
            drawTextWrapped(g, getString(followActorId),
                    64, countdownMillis / 1000,
                    17, 1, 0,
                    117, 0, 50);
            g.setClip(0, 27, 128, 150);
            followActorId = -1;
        }

        // --- Dialogue/speech box ---
        if (activeItem != -1) {
            g.setClip(0, 0, 128, 160);

            int dialogStr = activeItem;
            // While actionCounter is 0, 1 or 2 and activeNpc differs from lastCameraTarget,
            // identity(18), identity(19) and identity(20) replace activeItem as frames. Reaching 2
            // records the NPC, so the same speaker does not replay the slide.
            if (actionCounter < 3 && lastCameraTarget != activeNpc) {
                if (actionCounter == 0) {
                    dialogStr = identity(18);
                } else if (actionCounter == 1) {
                    dialogStr = identity(19);
                } else if (actionCounter == 2) {
                    dialogStr = identity(20);
                    lastCameraTarget = activeNpc;
                }
                if (activeNpc != null) {
                    // box slides from the NPC position toward the top centre
                    int boxX = (activeNpc.x >> 8) - camX;
                    // Positions are fixed point, so >> 8 gives pixels. The box starts 20 pixels
                    // above the NPC, but never above the play area top at 27.
                    int boxY = (activeNpc.y >> 8) - camY - 20;
                    if (boxY < 27) boxY = 27;
                    // Interpolates from the NPC toward x 64, y 0 by actionCounter/3: with boxX 10,
                    // step 1 gives 10 + 54 * 1 / 3 = 28.
                    setDataValue(dialogStr, 0, 1,
                            boxX + (64 - boxX) * actionCounter / 3);
                    setDataValue(dialogStr, 0, 2,
                            boxY + (0 - boxY) * actionCounter / 3);
                }
            }
            drawCommandList(g, dialogStr);
        } else {
            // Kept in step while no dialogue is open, so a later dialogue with the same NPC skips
            // the slide.
            lastCameraTarget = activeNpc;
        }

        // --- Spotlight on the action target ---
        if (actionType == 18 || actionType == 19) {
            int sx, sy;
            // A positive actionArg names the entity to light, by id, converted to screen pixels;
            // otherwise the light sits at the fixed point 64, 75.
            if (actionArg > 0) {
                Actor targ = findEntity(actionArg);
                sx = (targ.x >> 8) - camX;
                sy = (targ.y >> 8) - camY;
            } else {
                sx = 64;
                sy = 75;
            }
            drawSpotlight(g, sx, sy, actionCounter);
        }
    }

    /**
     * Menu buttons are drawn every frame in screenState 2. The 27-row strip is repainted only when
     * canPaint is set, either by a change in HP, MP or column 10 since the last paint or by other
     * code. canPaint is cleared after painting, so unchanged frames skip this work.
     */
    private static void drawHud(Graphics g) {
        if (screenState == 2) {
            drawMenuButton(g, 0, keyCodeOk);
            drawMenuButton(g, 2, keyCodeMenu);
        }

        if (lastHpShown != player.hp || lastMpShown != player.mp || lastLevelShown != playerStats[playerIndex][10]) {
            canPaint = true;
        }
        if (canPaint) {
            g.setClip(0, 0, 128, 27);
            if (lastHpShown != player.hp) {
                lastHpShown = player.hp;
            }
            if (lastMpShown != player.mp) {
                lastMpShown = player.mp;
            }
            if (lastLevelShown != playerStats[playerIndex][10]) {
                lastLevelShown = playerStats[playerIndex][10];
            }
            if (damageTaken == 0) {
                damageTaken--;
            }
            // Item slots: icon frame and usable/greyed state
            for (int i = 0; i < equipSlots.length; i++) {
                // Each slot writes row i+1 of identity(22). An empty slot (-1) shows frame 24 with
                // field 7 set to 1. A filled slot shows its item's icon, with field 7 set to 0
                // only when canUseItem allows the item.
                setDataValue(identity(22), i + 1, 2, equipSlots[i][0] < 0 ? 24 : itemIconFrame(slotItem(i)));
                if (equipSlots[i][0] != -1) {
                    setDataValue(identity(22), i + 1, 7, canUseItem(equipSlots[i][0], player) ? 0 : 1);
                } else {
                    setDataValue(identity(22), i + 1, 7, 1);
                }
            }
            // Copies live HP and MP back into the stats row so that it matches what is shown.
            playerStats[playerIndex][3] = (short) player.hp;
            playerStats[playerIndex][4] = (short) player.mp;
            // Bars are 30 pixels long and use integer division, so HP 50 of 200 gives 7; the caps
            // in columns 8 and 9 must be nonzero or this throws ArithmeticException.
            int hpBar = player.hp * 30 / playerStats[playerIndex][8];
            setDataValue(identity(23), 3, 7, hpBar);
            int mpBar = player.mp * 30 / playerStats[playerIndex][9];
            setDataValue(identity(23), 4, 7, mpBar);
            int fillBar;
            // The third bar fills up to 20 pixels from column 10 over column 11, and a zero column
            // 11 counts as empty. The rest is 23 minus the fill, and both are clamped. Column 10
            // at 30 of 60 gives fill 10 and rest 13.
            if (playerStats[playerIndex][11] == 0) {
                fillBar = 0;
            } else {
                fillBar = playerStats[playerIndex][10] * 20 / playerStats[playerIndex][11];
            }
            int restBar = 23 - fillBar;
            setDataValue(identity(23), 5, 6, restBar > 0 ? restBar > 23 ? 23 : restBar : 0);
            setDataValue(identity(23), 5, 8, fillBar > 0 ? fillBar > 20 ? 20 : fillBar : 0);
            drawCommandList(g, identity(23));
            drawText(g, "" + toDisplayValue(hudCounter), 118, 0, 5, 0, 8);
            drawText(g, "" + playerStats[playerIndex][21], 65, 15, 5, 0, 8);
            // Each repaint with damageTaken above zero uses up one count and draws identity(43).
            if (damageTaken > 0) {
                damageTaken--;
                drawCommandList(g, identity(43));
            }
            canPaint = false;
            g.setClip(0, 0, 128, 160);
        }
    }

    /**
     * The first argument is drawn at the right edge and the second at the left, both on the bottom
     * line at y 150.
     */
    private static void drawLabels(Graphics g, int rightStr, int leftStr) {
        String s1 = getString(leftStr);
        String s2 = getString(rightStr);
        drawText(g, s1, 1, 150, 4, 0, 0);
        drawText(g, s2, 127, 150, 8, 0, 0);
    }

    /**
     * Reads totalSize bytes from dis and rebuilds the entity table and door list from them,
     * resetting flagBits to a fixed start value. Any exception ends parsing silently and keeps the
     * actors built before it.
     */
    private static void loadEntities(DataInputStream dis, int totalSize) {
        try {
            short pos = 0;        // read cursor
            flagBits = 0x99003940L;
            byte[] rawLevel = new byte[totalSize];
            dis.read(rawLevel);
            entities = new Actor[300];
            entityCount = 0;
            doorRects = new int[15][];
            doorCount = 0;
            Actor actor;
            // Each record: a length byte followed by that many little-endian shorts
            while (pos < totalSize) {
                int len;
                // A record is an unsigned count byte followed by that many shorts, low byte first:
                // the bytes 0x2C, 0x01 make 300. The & 0xFF keeps bytes above 127 from
                // sign-extending.
                short[] mega2Array = new short[len = (rawLevel[pos++] & 0x00FF)];
                for (int ppos = 0; ppos < len; ppos++) {
                    mega2Array[ppos] = (short) ((0x00FF & rawLevel[pos++]) | ((0x00FF & rawLevel[pos++]) << 8));
                }
                actor = createEntity(mega2Array);
                // For Assets actors other than type 1, filterIds is scanned in order, and the
                // first entry whose value or negation equals the id decides. A positive match
                // keeps the actor, a negated match drops it, and no match drops it too. With {-7,
                // 7}, id 7 is dropped because -7 comes first.
                if (filterIds != null && actor.type != 1
                        && actor instanceof Assets) {
                    boolean keep = false;
                    for (int i = 0; i < filterIds.length; i++) {
                        if (actor.id == filterIds[i]) {
                            keep = true;
                            break;
                        } else if (actor.id == -filterIds[i]) {
                            keep = false;
                            break;
                        }
                    }
                    if (!keep) {
                        continue;
                    }
                }
                // Type 83 records become door rectangles instead of entities; params 3 and 4 are
                // shifted into the same fixed-point scale as the position to give the far corner.
                if (actor.type == 83) {
                    doorRects[doorCount] = new int[5];
                    doorRects[doorCount][0] = actor.x; // x1
                    doorRects[doorCount][1] = actor.y; // y1
                    doorRects[doorCount][2] = (actor.x + (actor.params[3] << 8)); // x2
                    doorRects[doorCount][3] = (actor.y + (actor.params[4] << 8)); // y2
                    doorCount++;
                } else {
                    entities[entityCount++] = actor;
                }
                // Filtered-out actors never reach this line, so their sprites set no bit.
                if (actor.sprite != null) flagBits |= 1L << actor.sprite.bitIndex;
            }

            // Sorting the whole table restores id order for findEntity and sets idOffset.
            sortEntities(0);
        } catch (Exception ignored) {
        }
    }

    /**
     * The record holds the type at index 0, the id at index 1 and params after them. Params needs
     * at least three entries, since indexes 0 to 2 are always read. The class follows the type,
     * and a type 1 record also becomes the global player, so with several the last one loaded
     * wins.
     */
    private static Actor createEntity(short[] megaArray) {
        int pos = 0;
        Actor actor;

        short type = megaArray[pos++]; // +0: type code
        short id = megaArray[pos++]; // +1: entity ID
        short[] params = new short[megaArray.length - 2];
        for (int i = 0; i < params.length; i++) {
            params[i] = megaArray[pos++];
        }
        switch (type) {
            case 1:
                actor = player = new Player2();
                break;

            case 2:
            case 8:
            case 15:
            case 21:
            case 28:
            case 31:
            case 44:
            case 48:
            case 63:
            case 86:
            case 90:
            case 108:
                actor = new Npc();
                break;

            case 5:
            case 7:
            case 10:
            case 39:
            case 43:
            case 47:
            case 58:
                actor = new Assets();
                break;

            case 24: // uses NPC behaviour if flag 0x10 set
                // Type 24 becomes an Npc only when bit 0x10 of params[2] is set.
                actor = (params[2] & 0x10) != 0 ? new Npc() : new Actor();
                break;

            default:
                actor = new Actor();
                break;
        }
        actor.type = type;
        actor.id = id;
        actor.params = params;

        // Position stored in tile units; convert to fixed-point coordinates (<<8)
        actor.homeX = actor.x = actor.params[0] << 8;
        // The start position is also kept as homeX and homeY. Flags then take params[2] masked to
        // 16 bits, so a negative short such as -1 adds 0xFFFF and does not set bit 31, which
        // updateEntities reads as a removal mark.
        actor.homeY = actor.y = actor.params[1] << 8;

        // Flags come from params[2] (low 16 bits)
        actor.flags |= (actor.params[2] & 0x0000FFFF);

        // Resolve the sprite for this type
        assignSpriteType(type, actor);

        // setup gets params[3] only when a fourth param exists and a sprite was found.
        if (actor.params.length > 3 && actor.sprite != null) actor.setup(actor.params[3]);
        return actor;
    }

    /**
     * Per-tick pass over all entities: removes flagged ones and resets the rest as needed.
     */
    private static void updateEntities() {
        Actor actor;
        boolean needsReset;

        for (int i = 0; i < entityCount; i++) {
            actor = entities[i];
            needsReset = false;

            // An entity whose top two flag bits are 1 and 0 is removed, except type 24.
            // spawnEntity sets 0x80000080, so a spawned entity is removed by the next pass unless
            // bit 0x40000000 is set first.
            if ((actor.flags & 0XC0000000) == 0x80000000
                    && actor.type != 24) {
                removeEntity(actor);
                i--; // reprocess the slot that shifted into place
                continue;
            }
            // Non-player Assets are deactivated and marked 0x10 on every pass. Type 31 actors,
            // which createEntity makes as Npc so the cast holds, get their sprite re-resolved,
            // flags 0x20000 and 0x08 cleared, stage 0 and a reset.
            if (actor instanceof Assets && actor.type != 1) {
                needsReset = false;
                actor.flags |= 0x10;
                ((Assets) actor).setActive(false);
            } else if (actor.type == 31) {
                needsReset = true;
            }
            if (needsReset) {
                assignSpriteType(actor.type, actor);
                actor.flags &= ~0x20000;
                actor.flags &= ~0x08;
                ((Npc) actor).setStage(0);
                actor.reset();
            }
        }
    }

    /**
     * Removes an entity from the table, moving the last entry into its slot and re-sorting.
     */
    public static void removeEntity(Actor actor) {
        // Scans from the end; the last entry fills the freed slot, and sorting from the slot
        // before it puts entries back in id order and recomputes idOffset.
        for (int i = entityCount; --i > 0; ) {
            if (entities[i] == actor) {
                --entityCount;
                entities[i] = entities[entityCount];
                entities[entityCount] = null;
                sortEntities(i - 1);
                return;
            }
        }
    }

    /**
     * Creates and registers a new entity of the given type at the given position.
     *
     * @param type   actor type to instantiate
     * @param sprite {@link #sprites} slot, or -1 to leave the sprite unset
     * @param x      x position
     * @param y      y position
     */
    public static Npc spawnEntity(int type, int sprite, int x, int y) {
        // Type 10 makes an Assets actor marked 0x10, and any other type an Npc. The id is idOffset
        // + entityCount, one past the highest, so the table stays sorted without a sort.
        Npc actor;
        if (type == 10) {
            (actor = new Assets()).flags |= 0x10;
        } else {
            actor = new Npc();
        }
        actor.id = idOffset + entityCount;
        entities[entityCount++] = actor;
        actor.type = type;
        if (sprite != -1) {
            actor.sprite = sprites[sprite];
        }
        actor.flags |= 0X80000080;
        actor.x = x;
        actor.y = y;

        // Type 10 skips reset; every spawn then runs activate, refresh and setStage(0) in that
        // order.
        if (type != 10) actor.reset();
        actor.activate();
        actor.refresh();
        actor.setStage(0);
        return actor;
    }

    /**
     * Copies an actor's type, flags and params onto an existing asset entity, or onto a
     * new one when {@code dstId} is -1.
     */
    public static Assets cloneEntity(int srcId, int dstId) {
        // Both sides are looked up by id, so a missing source leaves dst unchanged, and a dstId of
        // -1 appends a new Assets with the next free id. Params are copied element by element, so
        // later edits to the clone do not reach the source, and pathData is cleared.
        Actor src = (Npc) findEntity(srcId);
        Assets dst = null;
        if (dstId == -1) {
            (dst = new Assets()).id = idOffset + entityCount;
            entities[entityCount++] = dst;
        } else {
            dst = (Assets) findEntity(dstId);
        }

        if (src != null) {
            dst.type = src.type;
            dst.originalType = src.type;
            dst.flags = src.flags;
            dst.params = new short[src.params.length];
            dst.pathData = null;
            System.arraycopy(src.params, 0, dst.params, 0, dst.params.length);
        }
        return dst;
    }

    /**
     * Resolves an actor's {@link Sprite} from its {@code type} and, for some types, a
     * per-instance params field; falls back to the {@link #configBytes} mapping.
     */
    public static void assignSpriteType(int type, Actor actor) {
        // The sprite is cleared first so that the configBytes fallback applies whenever no branch
        // sets one. Types 0, 48 and 90 use params[4], type 8 params[12] and type 7 params[10].
        // Type 28 picks slot 6 when params[4] is 1 and slot 9 otherwise. Type 40 gets slot 6 only
        // when params[8] is 1, type 23 gets slot 24 unless params[9] is 1 or 2, and type 27 sets
        // nothing.
        actor.sprite = null;
        if (1 == type) flagBits |= ((long) 0x01L) << 23;
        if (0 == type) {
            actor.sprite = sprites[actor.params[4]];
        } else if (8 == type) {
            short chestSprites = actor.params[12];
            actor.sprite = sprites[chestSprites];
        } else if (28 == type) {
            if (actor.params[4] == 1)
                actor.sprite = sprites[6];
            else
                actor.sprite = sprites[9];
        } else if (90 == type) {
            short blockSprites = actor.params[4];
            actor.sprite = sprites[blockSprites];
        } else if (48 == type) {
            actor.sprite = sprites[actor.params[4]];
        } else if (40 == type) {
            if (actor.params[8] == 1) actor.sprite = sprites[6];
        } else if (23 == type) {
            if (!(actor.params[9] == 1 || actor.params[9] == 2)) {
                actor.sprite = sprites[24];
            }
        } else if (27 == type) {
            if (actor.params[5] == 11) {
            }
        } else if (7 == type) {
            short chestSprites = actor.params[10];
            actor.sprite = sprites[chestSprites];
        }
        // Fall back to data-file sprite mapping if no explicit sprite was assigned
        byte spriteId = configBytes[actor.type];
        // The fallback indexes configBytes by actor.type, not the type argument; a type 23 actor
        // whose params[9] is 1 gets the default slot when that entry is 0 or more.
        if (actor.sprite == null && spriteId >= 0) actor.sprite = sprites[spriteId];
    }

    /**
     * Sorts {@link #entities} from {@code fromIndex} to the end by ascending id and
     * recomputes {@link #idOffset}.
     */
    private static void sortEntities(int fromIndex) {
        // Exchange sort, quadratic in the entries after fromIndex; entries before fromIndex must
        // already be in place and smaller. Ids {3, 8, 5} from 0: i=0 leaves 3 and i=1 swaps 8 and
        // 5, giving {3, 5, 8}. At least one entity must exist, since idOffset reads the last
        // entry.
        Actor tmp;
        int i, j;
        for (i = fromIndex; i < entityCount - 1; i++) {
            for (j = i; j < entityCount; j++) {
                if (entities[i].id > entities[j].id) {
                    tmp = entities[i];
                    entities[i] = entities[j];
                    entities[j] = tmp;
                }
            }
        }

        idOffset = entities[entityCount - 1].id - entityCount + 1;
    }

    /**
     * Finds an entity by id with a binary search over {@link #entities}, which is kept
     * sorted by ascending id. Returns null if no entity has that id.
     */
    public static Actor findEntity(int id) {
        // Non-positive ids never match. Ids are distinct, ascending and at least 1, so id n sits
        // at index n-1 or lower and at index n - idOffset or higher; hb and lb bound the search
        // with these limits.
        if (id <= 0) return null;

        int hb, lb;
        int midpoint; // current candidate index
        int prevMidpoint;

        hb = Math.min(entityCount - 1, id);
        lb = Math.max(0, id - idOffset - 1);
        // Bounds move to the midpoint itself, not past it, so the loop ends when the next midpoint
        // equals the current one. Ids {2, 4, 6, 9} give idOffset 6; a search for 4 starts at index
        // 3 (id 9), then tries index 1, which matches.
        for (midpoint = hb; lb <= hb; ) {
            int xid = entities[midpoint].id;
            if (xid > id) {
                hb = midpoint;
            } else if (xid < id) {
                lb = midpoint;
            } else {
                return entities[midpoint];
            }
            // Compute new midpoint from hb/lb; stop if it's not moving
            prevMidpoint = (midpoint == (midpoint = (lb + hb) / 2)) ? -1 : midpoint;
            // The line before assigns the new midpoint and compares it with the old one in one
            // expression; -1 means the midpoint did not move.
            if (prevMidpoint == -1) break; // not found
        }
        return null;
    }

    /**
     * Finds a live entity by id and refreshes it. If there is none, runs the entity's
     * script when its state is negative.
     */
    public static Actor acquireEntity(int id) {
        Actor actor;
        int index;
        if (id <= 0) {
            return null;
        }
        // An entity with bit 31 set counts as absent. When none is live and the id has a script
        // index whose tileFlags entry is negative, that script runs and null is still returned.
        if ((actor = findEntity(id)) != null && (actor.flags & 0x80000000) == 0) {
            actor.refresh();
            return actor;
        }
        if ((index = findScriptIndex(id)) >= 0 && tileFlags[index] < 0) {
            runScript(index);
        }
        return null;
    }

    /**
     * Finds a live entity by id and sets its lock. If there is none, clears bit 0x02 of
     * the entity's script flags.
     */
    public static Actor acquireEntityFlagged(int id, boolean locked) {
        Actor actor;
        int index;
        if (id <= 0) return null;
        if ((actor = findEntity(id)) != null && (actor.flags & 0x80000000) == 0) {
            actor.setLocked(locked);
            return actor;
        }
        // Only bit 0x02 is cleared; the other script flags are kept.
        if ((index = findScriptIndex(id)) >= 0) scriptFlags[index] &= ~0x02;

        return null;
    }

    /**
     * Must be called once per tick before keys are read. A key pressed and released between two
     * ticks is not lost: the release waits in keyReleasedNow, so the next tick reports the key
     * just pressed and the one after removes it and reports it released.
     */
    private static void updateKeyState() {
        keyDownMask &= ~keyReleasedPrev; // apply releases deferred from last frame
        keyReleasedPrev = keyReleasedNow;
        keyReleasedNow = 0;
        keyPressedMask = ~keyDownPrev & keyDownMask; // newly pressed
        keyReleasedMask = keyDownPrev & ~keyDownMask; // newly released
        keyDownPrev = keyDownMask;
        // Goes below zero freely; only its sign matters for the lock.
        keyLockFrames--;
    }

    public final void keyPressed(int keyCode) {
        int key2 = mapKeyCode(keyCode);
        // Masked keys are ignored entirely while the lock runs, so neither a press nor a release
        // is recorded.
        if (keyLockFrames > 0 && (keyLockMask & key2) != 0) {
            return;
        }
        keyDownMask |= key2;
        // Cancels a release queued on the last tick, so a quick re-press stays held.
        keyReleasedPrev &= ~key2; // cancel any pending release
        int bit = highestBitIndex(key2);
        // keyHoldTime gets the blinkCounter interval since this key's previous press. An unmapped
        // key yields 0, and highestBitIndex(0) returns 0, so its timing lands in slot 0 along with
        // key bit 0.
        keyHoldTime[bit] = blinkCounter - keyPressTime[bit];
        keyPressTime[bit] = blinkCounter;
    }

    public final void keyRepeated(int keyCode) {

    }

    public final void keyReleased(int keyCode) {
        int key = mapKeyCode(keyCode);
        if (keyLockFrames > 0 && (keyLockMask & key) != 0) {
            return;
        }
        // A release for a key that the last tick never saw as held is queued instead of applied,
        // so the press still shows up as one just-pressed tick.
        if ((key & keyDownPrev) == 0) {
            // not seen as held yet: release on the next frame
            keyReleasedNow |= key;
        } else {
            keyDownMask &= ~key;
        }
    }

    /**
     * tickMask chooses the keys to ignore and key is how many ticks the lock lasts, so
     * setKeyLock(0x20, 5) blocks bit 0x20 for five updateKeyState calls. Clearing the masked keys
     * now stops a key held at lock time from staying down.
     */
    public static void setKeyLock(int tickMask, int key) {
        keyLockMask = tickMask;
        keyLockFrames = key;
        clearKeys(keyLockMask);
    }

    private static boolean isKeyHeld(int keyBit) {
        return (keyDownMask & keyBit) != 0;
    }

    public static boolean isKeyJustPressed(int keyBit) {
        return (keyPressedMask & keyBit) != 0;
    }

    /**
     * True for keys held now or newly pressed this tick.
     */
    public static boolean isKeyActive(int keyBit) {
        return (((keyDownMask | keyPressedMask) & keyBit) != 0);
    }

    public static boolean anyKeyJustPressed() {
        return keyPressedMask != 0;
    }

    /**
     * Leaves the lock and the key timing arrays unchanged.
     */
    private static void resetKeys() {
        keyDownMask = 0;
        keyDownPrev = 0;
        keyPressedMask = 0;
        keyReleasedMask = 0;
        keyReleasedPrev = 0;
        keyReleasedNow = 0;
    }

    /**
     * Clears all key state for the masked keys.
     */
    private static void clearKeys(int keyMask) {
        System.out.println(" clearKey " + keyMask);
        int inv = ~keyMask;
        keyPressedMask &= inv;
        keyReleasedNow &= inv;
        keyReleasedPrev &= inv;
        keyDownMask &= inv;
        keyDownPrev &= inv;
        keyReleasedMask &= inv;
    }

    private static int mapKeyCode(int keyCode) {
        // Negative device codes fold onto the positive ones. Digit codes 48 to 57 ('0' to '9') map
        // to bits 0 to 9, 42 ('*') to bit 18 and 35 ('#') to bit 19. Codes 1 to 7 map to bits 10
        // to 16, and 9 and 11 share bit 21. Any other code gives 0, which sets nothing.
        if (keyCode < 0) keyCode = -keyCode;
        switch (keyCode) {
            case 48:
                return 0x0001;
            case 49:
                return 0x0002;
            case 50:
                return 0x0004;
            case 51:
                return 0x0008;
            case 52:
                return 0x0010;
            case 53:
                return 0x0020;
            case 54:
                return 0x0040;
            case 55:
                return 0x0080;
            case 56:
                return 0x0100;
            case 57:
                return 0x0200;
            case 35:
                return 0x80000;
            case 42:
                return 0x40000;
            case 1:
                return 0x0400;
            case 2:
                return 0x0800;
            case 5:
                return 0x4000;
            case 6:
                return 0x10000;
            case 7:
                return 0x8000;
            case 9:
            case 11:
                return 0x200000;
            case 3:
                return 0x1000;
            case 4:
                return 0x2000;
            default:
                return 0;
        }
    }

    /**
     * Returns the index of the highest set bit of a positive mask by halving the range four times;
     * for a single-bit key mask that is the bit's own index. For bit 21: start at 2^24 with 16,
     * miss so 2^20, hit so 20 and 2^22, miss so 2^21, hit so 21. Zero and negative masks return 0.
     */
    private static int highestBitIndex(int mask) {
        // Binary search for the most significant set bit
        int b;
        int v;
        if (mask >= 0x10000) {
            v = 0x1000 * 0x1000;
            b = 16;
        } else {
            v = 0x0100;
            b = 0;
        }
        if (mask >= v) {
            b += 8;
            v <<= 4;
        } else {
            v >>= 4;
        }
        if (mask >= v) {
            b += 4;
            v <<= 2;
        } else {
            v >>= 2;
        }
        if (mask >= v) {
            b += 2;
            v <<= 1;
        } else {
            v >>= 1;
        }
        if (mask >= v) {
            b += 1;
        }
        return b;
    }

    /**
     * Bounds are inclusive and may come in either order: (3, 1) becomes 1 to 3 and returns |r| % 3
     * + 1.
     */
    public static int randomRange(int lowerBound, int upperBound) {
        if (upperBound == lowerBound) return lowerBound;
        else if (upperBound < lowerBound) {
            int swap = lowerBound;
            lowerBound = upperBound;
            upperBound = swap;
        }
        int ur;

        if ((ur = random.nextInt()) < 0) ur = -ur;
        return (ur % (upperBound - lowerBound + 1)) + lowerBound;
    }

    /**
     * Must run before loadSounds or loadExtraSounds, which write into these arrays.
     */
    private static void initSoundSlots() {
        soundStreams = new ByteArrayInputStream[16 + 7];
        soundNames = new String[16 + 7];
    }

    /**
     * Reads 16 entries from the /sound resource, each a UTF name, an int length and that many
     * bytes, and keeps each clip as its own in-memory stream with its name at the same index. The
     * leading slash makes the path absolute, so the class used to load it does not matter. A
     * collection is requested before each allocation, and an exception prints its trace and keeps
     * the slots read so far.
     */
    private static void loadSounds() {
        ByteArrayInputStream bais;
        byte[] data;

        try {
            DataInputStream sfxStream = new DataInputStream(
                    ("/sound").getClass().getResourceAsStream(("/sound")));
            for (int i = 0; i < 16; i++) {
                System.gc();
                String soundName;
                soundName = sfxStream.readUTF();
                data = new byte[sfxStream.readInt()];
                sfxStream.read(data, 0, data.length);
                bais = new ByteArrayInputStream(data);
                soundNames[i] = soundName;
                soundStreams[i] = bais;
            }
            sfxStream.close();
            currentSound = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same format as loadSounds, reading three entries from /sound3 into slots 16 to 18.
     */
    private static void loadExtraSounds() {
        ByteArrayInputStream bais;
        byte[] data;

        try {
            DataInputStream sfxStream = new DataInputStream(
                    ("/sound3").getClass().getResourceAsStream(("/sound3")));
            for (int i = 0; i < 3; i++) {
                System.gc();
                String soundName;
                soundName = sfxStream.readUTF();
                data = new byte[sfxStream.readInt()];
                sfxStream.read(data, 0, data.length);
                bais = new ByteArrayInputStream(data);
                soundNames[i + 16] = soundName;
                soundStreams[i + 16] = bais;
            }
            sfxStream.close();
            currentSound = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
