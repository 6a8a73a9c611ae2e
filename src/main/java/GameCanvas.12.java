/*
 * Renders a scrolling tile map through a buffer image that wraps in both axes, moves a camera
 * toward a focus actor with eased, capped speed, and runs the per-frame actor update and
 * depth-sorted drawing. All state is static and shared. updateActors advances actors, trigger
 * regions and scripts, then calls updateCamera, which leaves the view box in bounds. isInRegion,
 * updateTriggers and sortDrawList then test against that box. drawTileLayer needs initTileBuffers
 * to have built the buffer and screenGraphics to be set, and it repaints only newly exposed tile
 * columns and rows unless dirtyFlag asks for a full repaint.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * A tile byte whose top four bits are all set, that is IDs 240 to 255, is not drawn by
     * drawTile.
     */
    private static final int MAPDATA_HIDDEN = 240;

    /**
     * Passed as the second argument of getDataValue and setDataValue when setAction handles action
     * 6.
     */
    private static final int DATA_SKILL = 2;

    public static int frameCount2;

    public static boolean exitRequested = false;

    public static boolean freeMove = false;

    public static boolean lowDetail = false;

    public static boolean paused2 = false;

    public static int packetSize = 0;
    public static int cursorY4 = 0;
    public static int focusIndex2 = 0;

    public static short baseSpeed = 25;
    public static short animDelay = 5;
    public static int levelIndex = 0;

    public static int currentMap;
    public static int focusIndex = -1;
    public static int animStep = 1;
    public static int currentMode = 0;
    public static int activeTab = 1;
    public static int columnIndex = 0;
    public static int currentQuest = 0;

    public static String statusText = "";

    public static boolean bannerVisible = false;
    public static Sprite[] cellPair = new Sprite[2];
    /**
     * Tile layers: drawTile reads tile IDs from mapLayers[layer] at index row * width + column,
     * and two transform bits per tile from mapLayers[layer + 3].
     */
    public static byte[][] mapLayers;

    /**
     * Sprite that draws the tile frames of each map layer; drawTile uses equipment[layer].
     */
    public static Sprite[] equipment = new Sprite[3];
    public static Player2 player;
    public static Npc activeNpc;
    /**
     * Actors updated each tick by updateActors; inactive ones that are not persistent are removed
     * from here and from clickableList.
     */
    public static Vector messages = new Vector(20);
    public static Vector clickableList = new Vector(10);
    public static int activeItem = -1;
    public static String[] menuLabels;
    public static Graphics screenGraphics;
    public static DataInputStream dataStream;
    /**
     * Tick counter, raised once per updateActors call that is not skipped; updateCamera compares
     * it with player.stateTime.
     */
    public static int blinkCounter;
    public static Image[] images = new Image[1];
    public static Graphics[] graphicsBuffer = new Graphics[1];
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * When set, the next drawTileLayer call repaints its whole tile range instead of only the
     * edges that scrolled in, then clears it.
     */
    public static boolean dirtyFlag;
    /**
     * intScratchA to intScratchD hold, per buffer, the first column, first row, last column and
     * last row last painted into it, all inclusive.
     */
    private static int[] intScratchA = new int[1];
    private static int[] intScratchB = new int[1];
    private static int[] intScratchC = new int[1];
    private static int[] intScratchD = new int[1];
    /**
     * Per buffer: regionX and regionY are the first and last map layers painted, regionW and
     * heights the map width and height in tiles.
     */
    public static int[] regionX = new int[1];
    public static int[] regionY = new int[1];
    public static int[] regionW = new int[1];
    public static int[] heights = new int[1];
    /**
     * cursorX2 and cursorY3 place the map view on screen; cursorW by cursorH is its size in
     * pixels, all set in initTileBuffers.
     */
    private static int cursorX2;
    private static int cursorY3;
    private static int cursorW;
    private static int cursorH;
    /**
     * 1 freezes target tracking; 2 lets the camera travel to its target and returns to 0 once the
     * target is reached while following the player.
     */
    public static int bannerState;
    public static int camX;
    public static int camY;
    /**
     * buffTimer and shieldAmount are the camera's target top-left in pixels; rageAmount and
     * focusAmount are its current speed in pixels per frame in x and y.
     */
    public static int buffTimer;
    public static int shieldAmount;
    public static int rageAmount;
    public static int focusAmount;
    /**
     * camX is clamped to clipLeft..clipRight and camY to blockChance..clipBottom every frame.
     */
    public static int clipLeft;
    public static int clipRight;
    public static int blockChance;
    public static int clipBottom;
    public static Actor focus;
    public static Actor previousFocus;
    /**
     * When set, the next updateCamera jumps straight to the target instead of easing.
     */
    public static boolean isWidgetFocused;

    public static Npc confirmMenu;
    /**
     * View box in 8.8 fixed point: left, top, right, bottom, where right and bottom are the last
     * pixel inside the 128 by 150 view.
     */
    public static int[] bounds = new int[4];
    /**
     * bumpX is added to camX and keyCount to camY every frame; a nonzero bombCount means the shake
     * from setShake is running.
     */
    public static int bumpX;
    public static int keyCount;
    public static int bombCount;
    /**
     * Frames the camera must rest before focus returns to the player; 0 disables the return.
     */
    public static int maxCombo;
    /**
     * bitmask and deathCount cap the camera speed in x and y, in pixels per frame.
     */
    public static int bitmask;
    public static int deathCount;
    public static int actionType;
    public static int actionArg;
    /**
     * Tick counter for the current action: counts up in action 6, down from 64 in 18, up to 64 in
     * 19.
     */
    private static int actionCounter;
    public static boolean cameraLocked;
    public static int enemyHits;
    /**
     * Reused by sortDrawList as the ordered draw list and cleared on every call.
     */
    public static Vector damageLog = new Vector(10);
    public static Actor[] entities;
    public static int entityCount;
    /**
     * Trigger rectangles; index 4 of each holds 0x10000 while the rectangle overlaps the view,
     * else 0.
     */
    public static int[][] doorRects;
    public static int doorCount;

    /**
     * Places a 128 by 150 pixel view at screen y 27 and sizes the tile buffer. 143 is 13 tiles of
     * 11 pixels, matching the columns tx1 to tx1 + 12 that drawTileLayer keeps. The tall height of
     * 165 is 15 tiles, matching rows ty1 to ty1 + 14.
     */
    private static void initTileBuffers(boolean tallBuffer) {
        cursorX2 = 0;
        cursorY3 = 27;
        cursorW = 128;
        cursorH = 150;
        bufferWidth = 143;
        if (!tallBuffer)
            bufferHeight = 160;
        else
            bufferHeight = 165;
        for (int i = 0; i < 1; i++) {
            // Only the height is compared because the width never changes. A freshly built image
            // stays black until drawTileLayer runs with dirtyFlag set.
            if (images[i] == null || bufferHeight != images[i].getHeight()) {
                images[i] = Image.createImage(bufferWidth, bufferHeight);
                graphicsBuffer[i] = images[i].getGraphics();
                graphicsBuffer[i].setColor(0);
                graphicsBuffer[i].fillRect(0, 0, bufferWidth, bufferHeight);
            }
        }
    }

    /**
     * Draws the 128 by 150 view whose top-left map pixel is (x, y) from the buffer of this layer
     * onto screenGraphics. Tile (c, r) is kept at buffer pixel (c * 11 mod bufferWidth, r * 11 mod
     * bufferHeight), so scrolling repaints only tiles that came into range, and the blit starts at
     * x mod bufferWidth.
     */
    private static void drawTileLayer(int x, int y, int layer) {
        // Division truncates toward zero, so for negative coordinates a further 11 tiles are
        // subtracted to keep the left and top edges covered.
        int tx1 = x / 11;
        if (x < 0)
            tx1 -= 11;
        int ty1 = y / 11;
        if (y < 0)
            ty1 -= 11;
        // 128 / 11 + 1 gives tx2 = tx1 + 12 and 150 / 11 + 1 gives ty2 = ty1 + 14, an inclusive
        // span of 13 columns and 15 rows.
        int tx2 = tx1 + cursorW / 11 + 1;
        int ty2 = ty1 + cursorH / 11 + 1;
        if (dirtyFlag) {
            drawTileRegion(graphicsBuffer[layer], tx1, ty1, tx2, ty2, regionX[layer], regionY[layer], regionW[layer],
                    heights[layer]);
            intScratchA[layer] = tx1;
            intScratchB[layer] = ty1;
            intScratchC[layer] = tx2;
            intScratchD[layer] = ty2;
            dirtyFlag = false;
        } else {
            // redraw offscreen image with new tiles
            if (intScratchA[layer] != tx1 || intScratchC[layer] != tx2) {
                int i;
                int fx;
                // Moving left, the new columns run from tx1 to the old first column minus one;
                // otherwise from the old last column plus one to tx2. Old 5..17 and new 6..18
                // repaints column 18 alone, over all rows ty1..ty2.
                if (intScratchA[layer] >= tx1 && intScratchC[layer] >= tx2) { // left scroll
                    fx = tx1;
                    i = intScratchA[layer] - 1;
                } else { // right scroll
                    fx = intScratchC[layer] + 1;
                    i = tx2;
                }
                drawTileRegion(graphicsBuffer[layer], fx, ty1, i, ty2, regionX[layer], regionY[layer], regionW[layer],
                        heights[layer]);
                intScratchA[layer] = tx1;
                intScratchC[layer] = tx2;
            }
            // Rows are handled after columns and use the new column span, so the corner tiles of a
            // diagonal scroll are painted too.
            if (intScratchB[layer] != ty1 || intScratchD[layer] != ty2) {
                int i;
                int fy;
                if (intScratchB[layer] >= ty1 && intScratchD[layer] >= ty2) { // up scroll
                    fy = ty1;
                    i = intScratchB[layer] - 1;
                } else { // down scroll
                    fy = intScratchD[layer] + 1;
                    i = ty2;
                }
                drawTileRegion(graphicsBuffer[layer], tx1, fy, tx2, i, regionX[layer], regionY[layer], regionW[layer],
                        heights[layer]);
                intScratchB[layer] = ty1;
                intScratchD[layer] = ty2;
            }
        }
        // Java's % keeps the sign of x, so negative remainders are moved into 0..bufferWidth - 1
        // and 0..bufferHeight - 1.
        int ox = x % bufferWidth, oy = y % bufferHeight;
        if (ox < 0)
            ox += bufferWidth; // wrap around x
        if (oy < 0)
            oy += bufferHeight; // wrap around y
        // ox2 and oy2 are where the right and bottom edges land in the buffer; if they fall at or
        // before ox and oy, the view crosses a buffer edge and is drawn in two or four pieces.
        // With ox = 100, ox2 = 228 % 143 = 85, so 43 columns come from 100..142 and 85 from 0..84,
        // placed at screen x + 43.
        int ox2 = (ox + cursorW) % bufferWidth, oy2 = (oy + cursorH) % bufferHeight;
        if (ox2 > ox) {
            if (oy2 > oy) // no wrap
                screenGraphics.drawRegion(images[layer], ox, oy, cursorW, cursorH, 0, cursorX2, cursorY3,
                        0);
            else { // wraps vertically
                screenGraphics.drawRegion(images[layer], ox, oy, cursorW, cursorH - oy2, 0, cursorX2,
                        cursorY3, 0);
                screenGraphics.drawRegion(images[layer], ox, 0, cursorW, oy2, 0, cursorX2,
                        cursorY3 + cursorH - oy2, 0);
            }
        } else {
            if (oy2 > oy) { // wraps horizontally
                screenGraphics.drawRegion(images[layer], ox, oy, cursorW - ox2, cursorH, 0, cursorX2,
                        cursorY3, 0);
                screenGraphics.drawRegion(images[layer], 0, oy, ox2, cursorH, 0,
                        cursorX2 + cursorW - ox2, cursorY3, 0);
            } else { // wraps both ways
                screenGraphics.drawRegion(images[layer], ox, oy, cursorW - ox2, cursorH - oy2, 0,
                        cursorX2, cursorY3, 0);
                screenGraphics.drawRegion(images[layer], ox, 0, cursorW - ox2, oy2, 0, cursorX2,
                        cursorY3 + cursorH - oy2, 0);
                screenGraphics.drawRegion(images[layer], 0, oy, ox2, cursorH - oy2, 0,
                        cursorX2 + cursorW - ox2, cursorY3, 0);
                screenGraphics.drawRegion(images[layer], 0, 0, ox2, oy2, 0, cursorX2 + cursorW - ox2,
                        cursorY3 + cursorH - oy2, 0);
            }
        }
    }

    /**
     * Paints columns x1..x2 and rows y1..y2 inclusive into the buffer, drawing layers tileSet
     * through tile0 in order per cell so later layers cover earlier ones. The map wraps: w and h
     * are its size in tiles, and coordinates outside it are taken modulo that size.
     */
    private static void drawTileRegion(Graphics graphicsObject, int x1, int y1, int x2, int y2, int tileSet, int tile0,
                                       int w, int h) {

        // Buffer pixel of the first cell, at a multiple of 11 taken modulo the buffer size.
        int ty1 = y1 * 11 % bufferHeight, tx1 = x1 * 11 % bufferWidth;
        // Moves x1 into 0..w - 1 and x2 by the same amount, keeping the span. With w = 20 and x1 =
        // -2, painting starts at column 18, and ri drops back to column 0 of the same row once cx
        // reaches 20.
        if (x1 < 0 || x1 >= w) {
            int x0;
            if ((x0 = x1 % w) < 0) {
                x0 += w;
                tx1 = (bufferWidth + tx1) % bufferWidth;
            }
            x2 += x0 - x1; // same offset
            x1 = x0;
        }
        if (y1 < 0 || y1 >= h) {
            int y0;
            if ((y0 = y1 % h) < 0) {
                y0 += h;
                ty1 = (bufferHeight + ty1) % bufferHeight;
            }
            y2 += y0 - y1; // same offset
            y1 = y0;
        }
        int renderX;
        for (int cy = y1; cy <= y2; cy++) {
            renderX = tx1;
            final int renderY = ty1;
            // Row-major index of the first cell; rows at or past h wrap to the top.
            int ri = (cy >= h ? cy % h : cy) * w + x1; // tile render index
            for (int cx = x1; cx <= x2; cx++) {
                if (cx == w)
                    ri -= w;

                {
                    // render tile
                    for (int layer = tileSet; layer <= tile0; layer++)
                        drawTile(graphicsObject, layer, ri, renderX, renderY);
                }
                ri++;
                // Buffer x moves 11 pixels per tile and wraps, matching the layout drawTileLayer
                // blits from.
                if ((renderX += 11) >= bufferWidth)
                    renderX -= bufferWidth;
            }
            if ((ty1 += 11) >= bufferHeight)
                ty1 -= bufferHeight;
        }
    }

    /**
     * Draws one map cell of a layer at buffer pixel (renderX, renderY), using that layer's sprite
     * and the cell's two transform bits.
     */
    private static void drawTile(Graphics graphicsObject, int layer, int ri, int renderX, int renderY) {

        int tileID;
        // The byte is read unsigned. Cells with IDs 240 to 255 are skipped, so whatever the buffer
        // held there stays.
        if (((tileID = mapLayers[layer][ri] & 0xFF) & MAPDATA_HIDDEN) != MAPDATA_HIDDEN) {
            int transform = 0;
            int drawX = renderX;
            int drawY = renderY;
            // transform bits, two per tile, are packed in layer + 3
            byte transformBits = mapLayers[layer + 3][ri >> 2];
            // Four cells share a byte, high bits first: ri & 3 = 0 uses 0x80 and 0x40, ri & 3 = 3
            // uses 0x02 and 0x01. Shift binds looser than minus, so this is 1 << (7 - 2 * (ri &
            // 3)).
            int mask = 1 << 7 - ((ri & 3) << 1);
            // The first bit gives transform 2 and moves the draw point down one tile. The second
            // adds transform 1 and moves it right one tile. Both set give transform 3.
            if ((transformBits & mask) != 0) {
                transform = 2;
                drawY += 11;
            }
            if ((transformBits & (mask >> 1)) != 0) {
                transform |= 1;
                drawX += 11;
            }
            equipment[layer].drawFrame(graphicsObject, tileID, drawX, drawY,
                    transform);
        }
    }

    /**
     * Starts a vertical shake; updateCamera flips its sign every frame and shrinks it by one on
     * each positive frame. Amplitude 3 adds -3, +2, -2, +1, -1 and then 0 to camY, then stops.
     */
    public static void setShake(int shake) {
        bombCount = 1;
        keyCount = shake;
    }

    /**
     * Runs once per frame. It moves camX and camY toward the target with capped acceleration and
     * stops at wall tiles, where tileAtPixel returns 30, tested against the previous frame's
     * bounds. It then adds bumpX and the shake, clamps, and rebuilds bounds for the next frame and
     * for isInRegion. Actor positions are 8.8 fixed point and are shifted right by 8 to get
     * pixels.
     */
    private static void updateCamera() {
        switch (bannerState) {
            // State 1 skips tracking and easing; shake, clamping and bounds still run.
            case 1: {
                break;
            }
            default: {
                // Default cap of 11 pixels per frame; centerOnFocus replaces it.
                bitmask = deathCount = 11;
                if (confirmMenu != null && confirmMenu.state != 0)
                    confirmMenu.steerCamera();
                else
                    centerOnFocus();
                if (isWidgetFocused) { // instantly snap to designated positions
                    camX = buffTimer;
                    camY = shieldAmount;
                    isWidgetFocused = false;
                    rageAmount = focusAmount = 0;
                } else {
                    if (focus == player) {
                        // In state 2 the target is left as it is, and the state returns to 0 once
                        // the camera sits exactly on it.
                        if (bannerState == 2) {
                            if (camX == buffTimer && camY == shieldAmount)
                                bannerState = 0;
                        } else if ((player.state == 0 || player.state == 156 || player.state == 111)
                                && actionType != 7) {
                            // Past this check the player's state changed at most one frame ago.
                            // Staying longer in this state stops the camera and leaves the switch,
                            // which also skips the maxCombo countdown.
                            if (blinkCounter - player.stateTime > 1) {
                                rageAmount = focusAmount = 0;
                                break;
                            }
                            // A camera already at rest stays where it is.
                            if (rageAmount == 0 && focusAmount == 0 && blinkCounter - player.stateTime < 8)
                                break;
                            // Coming from state 0 or 156, the target becomes the player's current
                            // spot instead of the look-ahead point. 64 and 75 centre it in the 128
                            // by 150 view, raised by 10 pixels plus the height posZ.
                            if (player.prevState == 0 || player.prevState == 156) {
                                buffTimer = player.posX >> 8;
                                shieldAmount = (player.posY >> 8) - 10 - (player.posZ >> 8);
                                buffTimer -= 64;
                                shieldAmount -= 75;
                            }
                        }
                    }
                    // The speed changes by 3 per frame toward the target and is capped; within
                    // twice the cap, the cap becomes half the distance. With cap 11 and dx = 10
                    // the cap drops to 5 and speed goes to 3. Then dx = 7 gives cap 3, dx = 4
                    // gives 2, dx = 2 and 1 give 1, and at dx = 0 cap and speed are 0.
                    int dx = buffTimer - camX;
                    int dy = shieldAmount - camY;
                    if (Math.abs(dx) <= bitmask * 2) {
                        // slow down when close to the target
                        if (Math.abs(dx) > 1)
                            bitmask = Math.abs(dx) / 2;
                        else
                            bitmask = Math.abs(dx);
                    }

                    rageAmount += dx > 0 ? 3 : -3;
                    rageAmount = clamp(rageAmount, -bitmask, bitmask);
                    // The leading edge of the previous bounds, moved by the speed in 8.8, is
                    // probed at the top and bottom rows. A wall stops the camera flush with it.
                    // Moving right with ex = 300, the wall column starts at 297 and camX becomes
                    // 169, so the view ends at 296. Moving left with ex = 300, camX becomes 308,
                    // just past that column.
                    if (rageAmount != 0) {
                        int edge;
                        int tx;
                        if (tileAtPixel((tx = bounds[edge = rageAmount > 0 ? 2 : 0] + (rageAmount << 8)),
                                bounds[1]) == 30
                                || tileAtPixel(tx, bounds[3]) == 30) { // blocked by a wall tile
                            int ex;
                            ex = tx >> 8;
                            camX = rageAmount > 0 ? ex - (ex % 11) - 128
                                    : ex + 11 - (ex + 11) % 11; // align to box edge
                            rageAmount = 0;
                        }
                    }

                    // Same easing and wall stop vertically, with 150 as the view height.
                    if (Math.abs(dy) <= deathCount * 2) {
                        // slow down when close to the target
                        if (Math.abs(dy) > 1)
                            deathCount = Math.abs(dy) / 2;
                        else
                            deathCount = Math.abs(dy);
                    }
                    focusAmount += dy > 0 ? 3 : -3;
                    focusAmount = clamp(focusAmount, -deathCount, deathCount);
                    if (focusAmount != 0) {
                        int ty;
                        int edge;
                        if (tileAtPixel(bounds[0],
                                (ty = bounds[edge = focusAmount > 0 ? 3 : 1] + (focusAmount << 8))) == 30
                                || tileAtPixel(bounds[2], ty) == 30) {
                            int ey;
                            ey = ty >> 8;
                            camY = focusAmount > 0 ? ey - (ey % 11) - 150
                                    : ey + 11 - (ey + 11) % 11; // align to box edge
                            focusAmount = 0;
                        }
                    }
                    camX += rageAmount;
                    camY += focusAmount;
                }
                // Counts down only on frames where both speeds are 0 and the focus is not an Npc
                // with nonzero moveMode. At 0, focus returns to the player with a snap on the next
                // frame, unless the player already has it.
                if (maxCombo > 0 && rageAmount == 0 && focusAmount == 0
                        && (!(focus instanceof Npc) || ((Npc) focus).moveMode == 0)
                        && --maxCombo == 0) {
                    setFocus(player, true, 0);
                }
                break;
            }
        }

        // Shake step, see setShake; each value is added to camY itself rather than held as a
        // separate offset.
        if (bombCount != 0) {
            bombCount = -bombCount;
            keyCount = -keyCount;
            if (keyCount > 0) {
                keyCount--;
            }
            if (keyCount == 0) {
                bombCount = 0;
            }
        }
        camX += bumpX;
        camY += keyCount;
        // Clamping after the shake keeps the shake from pushing the view past its limits.
        camX = clamp(camX, clipLeft, clipRight);
        camY = clamp(camY, blockChance, clipBottom);
        bounds[0] = camX << 8;
        bounds[1] = camY << 8;
        bounds[2] = (camX + 127) << 8;
        bounds[3] = (camY + 149) << 8;
    }

    /**
     * Sets the camera target to the focus point minus half the view, raised by posZ plus 10
     * pixels. The cap is 9 for the player's look-ahead point and 22 for another actor. When
     * freeMove is set the cap is 11 and the player is followed whatever the focus.
     */
    public static void centerOnFocus() {
        if (focus == player || freeMove) { // follow the player
            bitmask = deathCount = 9;
            buffTimer = player.lookAheadX(5120) >> 8;
            shieldAmount = (player.lookAheadY(5120) >> 8) - 10 - (player.posZ >> 8);
            if (freeMove) {
                bitmask = deathCount = 11;
            }
        } else { // follow another actor
            buffTimer = focus.posX >> 8;
            shieldAmount = ((focus.posY - focus.posZ) >> 8) - 10;
            bitmask = deathCount = 22;
        }
        buffTimer -= 64;
        shieldAmount -= 75;
    }

    // moves the camera out of blocking tiles when two corners of the view lie on them
    private static void resolveCollisions() {
        int px;
        int py;

        // Each flag is 1 when that corner of bounds lies on a wall tile: PLL top-left, PLR
        // top-right, PLLT bottom-left, PLLB bottom-right.
        int PLL = (tileAtPixel(bounds[0], bounds[1]) == 30 ? 1 : 0);
        int PLR = (tileAtPixel(bounds[2], bounds[1]) == 30 ? 1 : 0);
        int PLLT = (tileAtPixel(bounds[0], bounds[3]) == 30 ? 1 : 0);
        int PLLB = (tileAtPixel(bounds[2], bounds[3]) == 30 ? 1 : 0);

        int step;
        // Both left corners blocked pushes right, scanning from the left edge; otherwise both
        // right corners blocked pushes left from the right edge. The scan steps one tile (2816 =
        // 11 << 8) at a time until the column is free at both top and bottom.
        if ((step = PLL & PLLT) != 0 || PLR != 0 & PLLB != 0) // left or right side blocked
        {
            step = step != 0 ? 2816 : -2816; // one tile in fixed point
            px = step > 0 ? bounds[0] : bounds[2];
            int dx;
            for (dx = step; tileAtPixel(px + dx, bounds[1]) == 30
                    && tileAtPixel(px + dx, bounds[3]) == 30; dx += step) {
            }

            // Snaps to the tile grid. With the left edge at pixel 100, the remainder is 256, so
            // the first step becomes 10 pixels and the edge lands on 110. With the right edge at
            // 227, -2816 minus (-2816 + 1792 + 256) gives -8, leaving it at 219, the last pixel
            // before 220.
            if (step > 0)
                dx -= px % step;
            else
                dx -= step + px % step + 256;
            px = dx >> 8;

            // bounds moves with the camera so the vertical check sees the shifted box.
            camX += px;
            bounds[0] += dx;
            bounds[2] += dx;
        }
        // Top corners blocked pushes down and bottom corners blocked pushes up, snapped the same
        // way.
        if ((step = PLL & PLR) != 0 || PLLT != 0 & PLLB != 0) // top or bottom side blocked
        {
            step = step != 0 ? 2816 : -2816;
            py = step > 0 ? bounds[1] : bounds[3];
            int dy;
            for (dy = step; tileAtPixel(bounds[0], py + dy) == 30
                    && tileAtPixel(bounds[2], py + dy) == 30; dy += step) {
            }

            if (step > 0)
                dy -= py % step;
            else
                dy -= (step + py % step + 256);

            py = dy >> 8;
            camY += py;
            bounds[1] += dy;
            bounds[3] += dy;
        }
    }

    /**
     * Tests a region against the view box left by the last updateCamera, in the same 8.8 units as
     * actor positions.
     */
    public static boolean isInRegion(int[] region) // checks the region against the view bounds
    {
        return Actor.intersects(region, bounds);
    }

    /**
     * A null actor brings back the previous focus, or the player if there is none, without
     * recording a new previous one. A different actor takes focus and the old one is kept for
     * restoring. Passing the current focus changes nothing, flags included. scrollToFocus makes
     * the next camera update snap, and flags becomes maxCombo.
     */
    public static void setFocus(Actor newFocus, boolean scrollToFocus, int flags) {
        if (newFocus == null) // restore the old focus
        {
            focus = previousFocus;
            isWidgetFocused = scrollToFocus;
            if (focus == null)
                focus = player;
            maxCombo = flags;
        } else if (newFocus != focus) {
            previousFocus = focus;
            focus = newFocus;
            isWidgetFocused = scrollToFocus;
            maxCombo = flags;
        }
    }

    /**
     * The upper bound is applied last, so when min exceeds max the result is max.
     */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Starts an action and resets actionCounter; updateActors carries the action out each tick.
     * The parameter hides the field, hence the class-qualified name. Action 18 counts down by 2
     * from 64 to -22, and 19 counts up by 2 from 0 to 64.
     */
    public static void setAction(byte actionType, int arg) {
        GameCanvas.actionType = actionType;
        actionArg = arg;
        actionCounter = 0;
        if (GameCanvas.actionType == 18) {
            actionCounter = 64;
        } else if (GameCanvas.actionType == 10)
            return;
        else if (GameCanvas.actionType == 11)
            setKeyLock(-1, 3);
        else if (GameCanvas.actionType == 6) {
            // Action 6 writes fixed values into the data of activeItem. The value at DATA_SKILL,
            // field 1, chooses between the 22, 22, 95 set and the 11, 11, 106 set.
            setDataValue(activeItem, 3, 8, 0);
            int wtype = -1;
            switch (getDataValue(activeItem, DATA_SKILL, 1)) {
                case 1061: {
                    wtype = 36;
                    break;
                }
                default:
                    break;
            }

            if (wtype >= 0) {
                setDataValue(activeItem, DATA_SKILL, 2, 22);
                setDataValue(activeItem, 3, 2, 22);
                setDataValue(activeItem, 3, 7, 95);
            } else {
                setDataValue(activeItem, DATA_SKILL, 2, 11);
                setDataValue(activeItem, 3, 2, 11);
                setDataValue(activeItem, 3, 7, 106);
            }

            return;
        }
    }

    /**
     * One game tick. An action may replace or cut short the tick. Otherwise every actor in
     * messages gets beginUpdate and refreshState, triggers are checked, inactive actors are
     * dropped and the rest run AI and update. Scripts, the camera and finishFrame then run in that
     * order, so the camera follows this tick's positions.
     */
    private static void updateActors() {
        Actor le;
        if (actionType != 0) {
            boolean onlyFlagged = false;
            switch (actionType) {
                // Action 4 turns into 5 and, with an argument above 0, updates that actor alone.
                // The tick then gives beginUpdate only to entities with 0x40010000 flags and
                // counts the frame. Action 5 ends on the next tick.
                case 4: {
                    setAction((byte) 5, actionArg);
                    if (actionArg > 0) {
                        getActor(actionArg).update();
                        onlyFlagged = true;
                    }
                }
                break;
                case 5: {
                    setAction((byte) 0, 0);
                }
                break;
                case 6: {
                    // Unless cameraLocked is set, the whole tick is skipped, counter included, for
                    // the first four ticks and while drawTextItem returns 0. Afterwards activeItem
                    // is cleared and activeNpc, if any, interacts with the player; a new action
                    // started there ends the tick.
                    actionCounter++;
                    if (!cameraLocked && (actionCounter <= 4
                            || drawTextItem(identity(6), 3, getDataValue(6, 3, 1)) == 0)) {
                        return;
                    }
                    setAction((byte) 0, 0);
                    activeItem = -1;
                    if (activeNpc != null) {
                        activeNpc.interact(player, 1, 0, 0, 0);
                        if (actionType != 0)
                            return;
                    }
                }
                break;
                case 9: {
                    // Action 9 moves only the camera and ends once both speeds reach 0.
                    updateCamera();
                    if (rageAmount == 0 && focusAmount == 0) {
                        setAction((byte) 0, 0);
                    }
                    return;
                }
                case 18: {
                    // Actions 18 and 19 run the normal tick while their counters move by 2, and
                    // end on the tick the bound is reached.
                    if (actionCounter > -22) {
                        actionCounter -= 2;
                        break;
                    }
                    setAction((byte) 0, 0);
                }
                break;
                case 19: {
                    if (actionCounter < 64) {
                        actionCounter += 2;
                        break;
                    }
                    setAction((byte) 0, 0);
                }
                break;
                default:
                    break;
            }
            if (onlyFlagged) {
                for (int i = 0; i < entityCount; i++) {
                    if (((le = entities[i]).flags & 0x40010000) != 0) {
                        le.beginUpdate();
                    }
                }
                blinkCounter++;
                return;
            }
        }

        blinkCounter++;
        {
            int size = messages.size();
            for (int i = 0; i < size; i++) {
                (le = (Actor) messages.elementAt(i)).beginUpdate();
                le.refreshState();
            }
            updateTriggers();

            int max = messages.size();
            for (int i = 0; i < max; i++) {
                // An actor stays only when its masked flags equal exactly 0x10000 or it is
                // persistent. i and max step back so the actor that slides into slot i is not
                // skipped.
                if (((le = (Actor) messages.elementAt(i)).flags & 0x8030000) != 0x10000 && !le.isPersistent()) {
                    // drop actors that are no longer active
                    clickableList.removeElement(le);
                    messages.removeElementAt(i--);
                    max--;
                } else if ((le.flags & 0x40000000) == 0 && (le.flags & 0x10000) != 0) {
                    boolean updatable = actionType != 23 || (!(le instanceof PassiveActor) && le.type != 13);
                    if (le instanceof Npc && updatable) {
                        Npc lj;
                        (lj = (Npc) le).prepareAi();
                        if (!lowDetail || lj.type != 1) {
                            lj.runAi();
                            lj.applyMovement();
                        }
                    }

                    if (updatable)
                        le.update();
                }
            }
        }
        runScripts();
        updateCamera();
        finishFrame();
    }

    /**
     * The first tick a trigger rectangle overlaps the view, entities inside it with none of the
     * 0x8030080 flags get onRegionEnter. The first tick it leaves the view, actors in messages
     * inside it with none of the 0x8000080 flags are deactivated. The mark in index 4 makes each
     * happen once per entry and exit.
     */
    private static void updateTriggers() {
        int[] region;
        for (int i = 0; i < doorCount; i++) // updating trigger regions
        {
            if (isInRegion(region = doorRects[i])) // inside the view
            {
                if (doorRects[i][4] == 0) {
                    doorRects[i][4] = 0x10000; // mark the region as entered
                    for (int k = 0; k < entityCount; k++) {
                        Actor le;
                        if (((le = entities[k]).flags & 0x8030080) == 0
                                && Actor.contains(le.posX, le.posY, region))
                            le.onRegionEnter();
                    }
                }
            } else if (doorRects[i][4] != 0) {
                doorRects[i][4] = 0;
                for (int k = 0, size = messages.size(); k < size; k++) {
                    Actor le;
                    if (((le = (Actor) messages.elementAt(k)).flags & 0x8000080) == 0
                            && Actor.contains(le.posX, le.posY, region))
                        le.setActive(false);
                }
            }
        }
    }

    /**
     * True when a is drawn before b: smaller posY first, and at equal posY the smaller posZ first.
     */
    private static boolean isAbove(Actor a, Actor b) {
        if (a.posY < b.posY)
            return true;
        if (a.posY == b.posY && a.posZ < b.posZ) // same spot higher shows
            return true;
        return false;
    }

    /**
     * Draws visible entities: those with a sprite, none of the 0x8000008 flags, and either type 15
     * or bounds overlapping the view. The list has three parts: 0x1000 actors in [0, backCount)
     * and the rest in [backCount, sortedEnd), each sorted with isAbove, then 0x800 actors in
     * [sortedEnd, size) ordered by posY.
     */
    private static void sortDrawList() {
        Actor le;
        int size;

        int backCount = 0;
        int sortedEnd = 0;

        enemyHits = 0;
        damageLog.removeAllElements();

        for (int i = 0; i < entityCount; i++) {
            if ((le = entities[i]).sprite != null
                    && (le.flags & 0x8000008) == 0 &&
                    (le.type == 15 || isInRegion(le.getBounds()))) {
                int y = le.posY;

                // 0x4000 actors are drawn at once, under every listed actor; this flag takes
                // precedence over 0x800 and 0x1000.
                if ((le.flags & 0x4000) != 0) // drawn at once, unsorted
                    le.draw(screenGraphics);
                else if ((le.flags & 0x800) != 0) { // after the sorted actors, ordered by y
                    int pos = sortedEnd;
                    size = damageLog.size();
                    // Equal posY goes after existing entries, so ties keep entity order.
                    for (; pos < size && y >= ((Actor) damageLog.elementAt(pos)).posY; pos++) {
                    }
                    damageLog.insertElementAt(le, pos);
                } else if ((le.flags & 0x1000) != 0) { // before the other sorted actors
                    int pos;
                    for (pos = 0; pos < backCount && !isAbove(le, ((Actor) damageLog.elementAt(pos))); pos++) {
                    }
                    damageLog.insertElementAt(le, pos);
                    // A back insertion shifts both later parts, so both counts grow.
                    backCount++;
                    sortedEnd++;
                } else {
                    int pos;
                    for (pos = backCount; pos < sortedEnd && !isAbove(le, ((Actor) damageLog.elementAt(pos))); pos++) {
                    }
                    damageLog.insertElementAt(le, pos);
                    sortedEnd++;
                }
            }
        }
        size = damageLog.size();
        for (int i = 0; i < size; i++) {
            ((Actor) damageLog.elementAt(i)).draw(screenGraphics);
        }
    }

}
