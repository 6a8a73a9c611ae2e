/*
 * Drives one on-screen animated object: it wraps a TileLayerEngine animator, steps it each tick in
 * update(), and draws it through paintAt() either as an animation frame or as a string of glyphs
 * from the same sheet. update() also runs an alpha fade, an optional countdown, movement toward a
 * target actor through chaseTarget(), and a fixed order of follow-ups once the animation comes to
 * rest. Up to eight child sprites sit in a fixed slot array linked into a doubly linked chain
 * ordered by priority, which paintAt() walks after drawing the parent. Static tables filled by
 * loadAnimData() supply per-part frame overrides that refreshFrame() applies before each draw.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite/display object used throughout the game. Each Sprite owns a
 * tile layer animator and may hold up to eight child sprites.
 */
public final class Sprite implements Drawable {
    public int action;
    /**
     * Animator whose sheet, when null, makes most methods treat the sprite as having nothing to
     * play or draw.
     */
    TileLayerEngine animator;
    int depth;
    int flags;
    private int alpha;
    short[] bounds;
    short[] clipRect;
    private boolean clipped;
    /**
     * Remaining time while flag 0x4000 is set; update() subtracts Engine.frameTime each tick and
     * detaches the sprite at zero.
     */
    private int countdown;
    /**
     * Fade state read by update(): alpha moves linearly from fadeFrom to fadeTo over fadeDuration
     * ticks, fadeElapsed counting ticks; a fadeDuration of 0 means no fade.
     */
    private int fadeDuration;
    private int fadeElapsed;
    private int fadeFrom;
    private int fadeTo;
    int lastIndex;
    private String text;
    /**
     * Counts update() ticks spent at rest with nothing else to do; cleared when a new action
     * starts.
     */
    private int idleTicks;
    /**
     * Action started by update() when the current one comes to rest; -1 means none, and
     * chaseTarget() moves the sprite only while it is -1.
     */
    private int queuedAction;
    int posX;
    int posY;
    int zOrder;
    int sortKey;
    /**
     * Seven shorts used by paint(): [0..3] an area, with [0] == -1 meaning hidden, [4..5] an
     * offset, [6] flag bits where bit value 2 asks for the area to be rebuilt and bit value 1
     * records the last draw result.
     */
    private short[] transform;
    /**
     * Per child slot: [0] previous slot, [1] next slot, [2] priority; -1 marks no link. Allocated
     * on first write by setLink().
     */
    private int[][] links;
    private Sprite[] children;
    /**
     * Slot at the head of the chain, holding the lowest priority; -1 when there are no children.
     */
    private int firstChild;
    private Sprite owner;
    /**
     * Sequence, frame, elapsed time and transform captured by saveAndChangeAction(), or null when
     * nothing is saved.
     */
    int savedState[];
    /**
     * Rows of 15 bytes: column 0 at byte 0, then columns 1 to 7 as byte pairs; see setAnimCell()
     * for the packing.
     */
    private static byte animData[][];
    /**
     * Rows of 14 ints that refreshFrame() reads as seven dx, dy pairs.
     */
    private static int frameData[][];
    /**
     * True only inside saveAndChangeAction(), so that changeAction() records the new action even
     * though a state is saved.
     */
    private boolean locked;
    /**
     * Row of animData read by refreshFrame(); -1 turns the part overrides off.
     */
    private int dataIndex;
    /**
     * Step size for chaseTarget(), 15 unless changed.
     */
    public int speed;
    public Actor target;
    public Unit entity;
    public int queuedIndex;
    public int direction;
    public int linkIndex;
    public int mode;

    public Sprite() {
        firstChild = -1;
        owner = null;
        speed = 15;
        entity = null;
        queuedIndex = -1;
        direction = -1;
        linkIndex = -1;
        mode = -1;
        locked = false;
        dataIndex = -1;
        // clearState() and clearLinks() supply the defaults: full alpha, no action, no children.
        clearState();
        clearLinks();
        owner = null;
        animator = new TileLayerEngine();
    }

    /**
     * Game.freeSprite() is called only when a sheet is set, so a sprite without a sheet skips it.
     */
    final void detach() {
        if (animator.getSheet() != null) {
            Game.freeSprite(zOrder);
        }
    }

    /**
     * Returns the sprite to an unused state: drops sheet, text, target, marker transform and child
     * links, and unhooks it from its parent so the parent's chain no longer reaches it.
     */
    final void reset() {
        flags = 16;
        if (animator.getSheet() != null) {
            dataIndex = -1;
        }
        animator.setSheet(null);
        bounds = null;
        clipRect = null;
        text = null;
        animator.reset();
        action = -1;
        clearState();
        dataIndex = -1;
        target = null;
        transform = null;
        clearLinks();
        if (owner != null) {
            owner.detachChild(this);
        }
        owner = null;
    }

    final void setAnimation(Frame frame) {
        // Setting action to -1 makes the next setAction() with any id count as a change.
        animator.setSheet(frame);
        action = -1;
    }

    final boolean setAction(int action) {
        return changeAction(action, true);
    }

    /**
     * Starts sequence action on the animator, passing -1 as the second argument when flag is true
     * and 1 otherwise; returns false and does nothing if action is already current. While a state
     * is saved and the sprite is not locked, the sequence plays but this.action and idleTicks stay
     * as they were, so restoreState() can return to the saved action; without a sheet the saved
     * state is dropped. Any queued action is cancelled in both cases.
     */
    final boolean changeAction(int action, boolean flag) {
        if (action != this.action) {
            if (hasSavedState() && !locked) {
                if (animator.getSheet() == null) {
                    animator.reset();
                    this.action = -1;
                    savedState = null;
                } else {
                    animator.setSequence(action, flag ? -1 : 1);
                }
            } else {
                if (animator.getSheet() == null) {
                    animator.reset();
                    this.action = -1;
                } else {
                    animator.setSequence(action, flag ? -1 : 1);
                    this.action = action;
                }
                idleTicks = 0;
            }
            queuedAction = -1;
            return true;
        }
        return false;
    }

    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Plays action in the once mode, then stores counter in queuedAction after changeAction() has
     * cleared it; update() starts that value as the next action when this one ends. Example:
     * setActionWithTime(4, 7) plays 4, then 7. When action is already current it returns false but
     * still queues counter.
     */
    final boolean setActionWithTime(int action, int counter) {
        if (action != this.action) {
            changeAction(action, false);
            queuedAction = counter;
            return true;
        } else {
            queuedAction = counter;
            return false;
        }
    }

    /**
     * Resets flags, action, queue, alpha to 255 and the fade; the sheet and children are kept.
     */
    public final void clearState() {
        flags = 0;
        queuedAction = -1;
        idleTicks = 0;
        lastIndex = -1;
        action = -1;
        alpha = 255;
        fadeDuration = fadeElapsed = fadeFrom = fadeTo = 0;
    }

    final boolean isIdle() {
        if (isAtRest() && !hasSavedState()) {
            return true;
        }
        return false;
    }

    /**
     * True when there is no sheet, when the animator reports a pending update, or when the last
     * frame has been shown for at least its duration; with 4 frames at index 3 and duration 100,
     * elapsed 120 counts as at rest and elapsed 80 does not.
     */
    private boolean isAtRest() {
        int i;
        if (animator.getSheet() == null) {
            return true;
        }
        if (animator.isUpdatePending()) {
            return true;
        }
        i = animator.getFrameDuration();
        if (animator.getFrameIndex() == animator.getFrameCount() - 1) {
            if (animator.elapsed >= i || animator.isUpdatePending()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Unlike isAtRest(), elapsed time is ignored: true as soon as the last frame is reached and
     * nothing is saved.
     */
    final boolean isLastFrame() {
        if (animator.getSheet() != null && animator.getFrameIndex() == animator.getFrameCount() - 1 && !hasSavedState()) {
            return true;
        }
        return false;
    }

    /**
     * rect is laid out as x, y, width, height.
     */
    private static void drawRect(Graphics graphics, short[] rect) {
        Engine.setClip(graphics, rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Draws at the given screen position; returns false without drawing when there is no action,
     * no sheet, alpha is 0 or flag 0x1000000 is set. Order: part overrides, palette from depth,
     * clip, frame or text, marker, clip restore, then children.
     */
    final boolean paintAt(Graphics graphics, int posX, int posY) {
        // Reapply part overrides from the animation data before rendering.
        refreshFrame();
        boolean renderable = false;
        if (action != -1 && animator.getSheet() != null && alpha != 0 && (flags & 0x1000000) == 0) {
            renderable = true;
        }
        if (!renderable) {
            return false;
        }
        animator.getSheet().setPalette(depth);
        Graphics g = graphics;
        Sprite s = this;
        // Records whether the caller's clip was saved into clipRect and must be put back at the
        // end.
        clipped = false;

        // Apply clipping mode (own rectangle, view area or full screen).
        if ((flags & 0xc0) != 0) {
            // The current clip is stored in clipRect, so clipRect must be allocated whenever flag
            // 0x40 or 0x80 is set.
            s.clipRect[0] = (short) g.getClipX();
            s.clipRect[1] = (short) g.getClipY();
            s.clipRect[2] = (short) g.getClipWidth();
            s.clipRect[3] = (short) g.getClipHeight();
            clipped = true;
            if ((s.flags & 0x40) != 0) {
                short sprite1[] = s.bounds;
                short rect[];
                (rect = new short[4])[0] = (short) Game.toScreenX(sprite1[0]);
                rect[1] = (short) Game.toScreenY(sprite1[1]);
                rect[2] = sprite1[2];
                rect[3] = sprite1[3];

                // Trim the clip width by how far the screen position lies
                // right of the camera-relative position.
                if (rect[0] > sprite1[0] - (Game.cameraX - 160) + Engine.getViewOffsetX()) {
                    // Example: screen x 40 against a camera-relative x of 30 removes 10 from the
                    // width; a width of 6 would become 0 rather than negative.
                    int offset = rect[0] - (sprite1[0] - (Game.cameraX - 160) + Engine.getViewOffsetX());
                    rect[2] -= offset;
                    if (rect[2] < 0) {
                        rect[2] = 0;
                    }
                }
                drawRect(g, rect);
            } else {
                drawRect(g, s.bounds);
            }
        } else if ((flags & 0x10) != 0) {
            // Neither this mode nor the 0x20 one saves the clip, so clipped stays false and
            // nothing is restored afterwards.
            Game.clipToView(g);
        } else if ((flags & 0x20) != 0) {
            Engine.setClip(g, 0, 0, 320, 240);
        }

        // Text mode draws each character as a sheet glyph, left to right from posX, up to the char
        // limit of the current frame, with a y offset per character position taken from that
        // frame.
        if (text != null) {
            int frameIndex = animator.getFrameIndex();
            int sequenceIndex = animator.getSequenceIndex();
            int frameIndex2 = animator.getSheet().getFrameId(sequenceIndex, frameIndex);
            animator.sheet.prepareText(text);
            int lineWidth = posX;
            int maxLineWidth = animator.sheet.getCharLimit(frameIndex2);
            int charIndex = 0;
            for (int charsProcessed = 0; charsProcessed < maxLineWidth && charIndex < text.length(); charsProcessed++, charIndex++) {
                // A backslash followed by a digit switches the palette.
                if (text.charAt(charIndex) == '\\') {
                    // Example: "\\3OK" sets palette 3 and draws O and K; charsProcessed is
                    // decremented so the escape neither counts against the limit nor shifts the y
                    // offsets. Subtracting 48, the code of '0', gives the digit.
                    int digit;
                    charIndex++;
                    digit = text.charAt(charIndex) & 0xff;
                    digit -= 48;
                    animator.getSheet().setPalette(digit);
                    charsProcessed--;
                    continue;
                }
                int glyphIndex;
                // A character without a glyph is drawn with the glyph for code 32, the space.
                if ((glyphIndex = animator.sheet.findGlyph(text.charAt(charIndex))) == -1) {
                    glyphIndex = animator.sheet.findGlyph(32);
                }
                animator.sheet.drawGlyph(g, glyphIndex, lineWidth, posY + animator.sheet.glyphOffsetY(frameIndex2, charsProcessed), 0);
                lineWidth += animator.sheet.glyphWidth(glyphIndex, 0);
            }

        } else {
            animator.setOffset(posX, posY);
            animator.draw();
        }

        // Draw the attached marker, if any.
        paint(g);

        if (clipped) {
            Engine.setClip(g, clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        }

        // Children are skipped entirely while Game.state is 17.
        if (Game.state != 17) {
            Sprite s1 = this;
            int slot = s1.firstChild;

            // Follows the next links from the head, so children draw in ascending priority, each
            // positioned by its own paintRelative().
            while (slot != -1) {
                Sprite sprite2;
                (sprite2 = s1.getChild(slot)).paintRelative(g);
                slot = s1.getLink(slot, 1);
            }
        }
        return true;
    }

    /**
     * Draws the marker described by transform through Game.drawMarker() and returns its result,
     * also kept in bit value 1 of transform[6]; does nothing while hidden. With flag 4 the
     * position is relative to target, and the marker offset is reset to the tile under that point.
     */
    final boolean paint(Graphics g) {
        boolean rendered = false;
        if (isVisible()) {
            int x = posX;
            int y = posY;
            if ((flags & 4) != 0) {
                x += target.posX;
                y += target.posY;
                setOffset(Game.toTileX(x, y), Game.toTileY(x, y));
            }

            // Rebuild the bounds from the current animation frame when requested.
            if ((transform[6] & 2) != 0) {
                // Rebuilds the area from the current frame: [0], [1] become position plus
                // frameBounds[0], [1], and [2], [3] that corner plus frameBounds[2], [3]. Example:
                // x 100 with frameBounds {-8, -20, 16, 24} gives [0] = 92 and [2] = 108.
                Game.computeFrameBounds(animator.getSheet(), animator.getSequenceIndex(), animator.getFrameIndex(), animator.getTransform());
                transform[0] = (short) (x + Game.frameBounds[0]);
                transform[1] = (short) (y + Game.frameBounds[1]);
                transform[2] = (short) (Game.frameBounds[2] + transform[0]);
                transform[3] = (short) (Game.frameBounds[3] + transform[1]);
            }
            if (rendered = Game.drawMarker(g, transform, transform[4], transform[5])) {
                transform[6] |= 1;
            } else {
                transform[6] &= -2;
            }
        }
        return rendered;
    }

    /**
     * Uses the sprite's animData row: column 0 selects a frameData row through
     * Game.frameDataRow(), and columns 1 to 7 give each part's frame slot (byte 0) and nibble
     * (byte 1). Parts with a slot of 0 or more get Game.getFrame(1, slot), the nibble and the
     * negated dx; others are cleared. Every part's dx, dy offset is set on the sheet either way.
     */
    final void refreshFrame() {
        Sprite s = this;
        if (dataIndex != -1) {
            int type = getAnimCell(dataIndex, 0, 0);
            int page;
            int aframedata[] = frameData[page = Game.frameDataRow(type)];

            int global = 0;
            Frame aframe[] = new Frame[7];
            byte nibble[] = new byte[7];
            short adx[] = new short[7];
            for (int part = 0; part < 7; part++) {
                int slot = getAnimCell(dataIndex, part + 1, 0);
                // Both offsets are read for every part, even empty ones, so global stays at 2 *
                // part.
                int dx = aframedata[global++];
                int dy = aframedata[global++];
                if (slot >= 0) {
                    int nib = getAnimCell(dataIndex, part + 1, 1);
                    aframe[part] = Game.getFrame(1, slot);
                    nibble[part] = (byte) nib;
                    adx[part] = (short) (-dx);

                } else {
                    aframe[part] = null;
                    nibble[part] = 0;
                    adx[part] = 0;
                }
                animator.getSheet().setPartOffset(part, dx, dy);


            }
            animator.getSheet().setParts(aframe, nibble, adx);
        }
    }

    /**
     * Converts posX/posY to screen coordinates before paintAt(): flag 4 adds target's position,
     * flag 1 maps x as x - (cameraX - 160) plus the view offset, flag 2 does the same for y with
     * cameraY - 120. Example: posX 500, cameraX 400 and view offset 0 give 260.
     */
    final boolean paintRelative(Graphics graphics) {
        int xOffset = posX;
        int yOffset = posY;
        if ((flags & 4) != 0) {
            xOffset += target.posX;
            yOffset += target.posY;
        }
        if ((flags & 1) != 0) {

            xOffset = (xOffset - (Game.cameraX - 160)) + Engine.getViewOffsetX();
        }
        if ((flags & 2) != 0) {
            yOffset = (yOffset - (Game.cameraY - 120)) + Engine.getViewOffsetY();
        }
        return paintAt(graphics, xOffset, yOffset);
    }

    final boolean isTweening() {
        if (fadeDuration != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only when fadeElapsed has reached fadeDuration while a fade is still recorded, that is
     * after the final step and before the next update() clears it.
     */
    final boolean isTweenDone() {
        if (fadeElapsed < fadeDuration || !isTweening()) {
            return false;
        }
        return true;
    }

    /** Applies this sprite's effect to the actor it has reached. */
    private void interact(Actor owner) {
        // Starts queuedIndex once, stops the homing by clearing 0x8000 and sets 0x1000 so update()
        // detaches the sprite when its animation ends; this happens even when no effect follows.
        Sprite sprite = this;
        if (sprite.queuedIndex >= 0) {
            changeAction(sprite.queuedIndex, false);
            sprite.queuedIndex = -1;
        }
        sprite.removeFlags(32768);
        sprite.addFlags(4096);
        // Nothing more happens with no actor, no entity, or when the actor refuses the entity.
        if (owner == null || sprite.entity == null || !owner.canInteract(sprite.entity)) {
            return;
        }
        // With flag 0x10000, a player-type actor gets a move order for mode 0 or an attack order
        // for mode 1 toward entity, and no order for other modes; any other actor gets flag
        // 0x1000000 or 0x80000 depending on entity.isBlocking().
        if ((sprite.flags & 0x10000) != 0) {
            if (owner.isPlayerType()) {
                int original = 0;
                // Record field 1 of linkIndex is set to 2 only around the order and the effect
                // lookup, then put back, with entity stats refreshed after each change so they
                // match the current value.
                if (sprite.linkIndex >= 0) {
                    original = Unit.recordField(sprite.linkIndex, 1);
                    Unit.setRecordField(sprite.linkIndex, 1, 2);
                    sprite.entity.refreshStats();
                }
                if (sprite.mode == 0) {
                    ((Unit) owner).orderMove(sprite.entity);
                } else if (sprite.mode == 1) {
                    ((Unit) owner).orderAttack(sprite.entity);
                }
                if (sprite.linkIndex >= 0) {
                    int effect;
                    if ((effect = Unit.checkStageCell(sprite.linkIndex, 4)) >= 0) {
                        ((Unit) owner).attachEffect(effect);
                    }
                    Unit.setRecordField(sprite.linkIndex, 1, original);
                    sprite.entity.refreshStats();
                }
                return;
            }
            owner.setFlag(sprite.entity.isBlocking() ? 0x1000000 : 0x80000);
            return;
        }
        // Without 0x10000 the sprite gets flag 8, which makes chaseTarget() pin it to the cursor
        // from then on.
        sprite.addFlags(8);
    }

    /**
     * One tick of movement: flag 8 follows the cursor; flag 0x8000 with nothing queued homes on
     * target or, without one, travels along direction.
     */
    final void chaseTarget() {
        if ((flags & 8) != 0) {
            setPosition(Game.cursor.posX, Game.cursor.posY);
            return;
        }
        if ((flags & 0x8000) != 0 && queuedAction == -1) {
            if (target != null) {
                int x = target.posX;
                int y = target.posY;
                // The distance is the larger axis gap, and each tick covers 1/(steps + 1) of it,
                // aiming at target y - 30. Example: speed 15 and an x gap of 100 give steps 6, so
                // posX moves from 0 to 100 / 7 = 14. Coming within speed / 2 on both axes calls
                // interact(target).
                int distance = Math.abs(posX - x) > Math.abs(posY - y) ? Math.abs(posX - x) : Math.abs(posY - y);
                int steps = distance / speed;
                posX = (posX * steps + x) / (steps + 1);
                posY = (posY * steps + (y - 30)) / (steps + 1);
                if (Math.abs(posX - x) <= speed / 2 && Math.abs(posY - y + 30) <= speed / 2) {
                    interact(target);
                }
            } else {
                // Indexes Game.directions with direction, so direction must be 0 or more; the tile
                // is tested at posY + 30, and an occupied tile whose actor is absent or is neither
                // entity nor the active actor calls interact().
                posX += (Game.directions[2 * direction] * speed) / 22 / 2;
                posY += (Game.directions[2 * direction + 1] * speed) / 22 / 2;
                int tileX = Game.toTileX(posX, posY + 30);
                int tileY = Game.toTileY(posX, posY + 30);
                if (!Game.isFreeTile(tileX, tileY)) {
                    Actor actor = Actor.actorAt(tileX, tileY);
                    if (actor == null || (actor != entity && actor != Game.getActiveActor())) {
                        interact(actor);
                    }
                }
            }
            // Keeps the marker offset on the tile under the sprite while it is visible.
            if (isVisible()) {
                setOffset(Game.toTileX(posX, posY + 30), Game.toTileY(posX, posY + 30));
            }
        }
    }

    /**
     * One tick, in order: fade step, movement, countdown, then animation advance and rest
     * handling. Fade example: startFade(0, 255, 5) followed by five updates gives 51, 102, 153,
     * 204, 255, and the sixth clears the fade.
     */
    final void update() {
        int step;
        if (fadeElapsed++ < fadeDuration) {
            step = fadeElapsed;
            setAlpha(fadeFrom + ((fadeTo - fadeFrom) * step) / fadeDuration);
        } else if (fadeDuration != 0) {
            fadeElapsed = 0;
            fadeDuration = 0;
            fadeTo = 0;
            fadeFrom = 0;
        }
        chaseTarget();
        if ((flags & 0x4000) != 0) {
            if (countdown > 0) {
                // A countdown already at 0 detaches on the next tick with flag 0x4000 set.
                countdown -= Engine.frameTime;
                if (countdown < 0) {
                    countdown = 0;
                }
            }
            if (countdown == 0) {
                detach();
                return;
            }
        }
        // Flag 0x20000 freezes the animation, while fade, movement and countdown still run.
        if ((flags & 0x20000) != 0) {
            return;
        }
        animator.advance(Engine.frameTime);
        Sprite s = this;
        // At rest only the first matching case runs: restore a saved state, start the queued
        // action, detach on 0x1000, hold the last frame on 0x2000, otherwise count an idle tick.
        if (s.isAtRest()) {
            if (s.hasSavedState()) {
                s.restoreState();
                return;
            }
            if (s.queuedAction >= 0) {
                s.changeAction(s.queuedAction, false);
                return;
            }
            if ((s.flags & 0x1000) != 0) {
                s.detach();
                return;
            }
            if ((s.flags & 0x2000) != 0) {
                s.animator.setFrameIndex(s.animator.getFrameCount() - 1);
                return;
            }
            s.idleTicks++;
        }
    }

    private int getLink(int index, int field) {
        return links[index][field];
    }

    private void setLink(int index, int field, int value) {
        // The first write allocates all 8 slots with every field -1.
        if (links == null) {
            links = new int[8][3];
            for (int i = 0; i < links.length; i++) {
                for (int j = 0; j < links[i].length; j++) {
                    links[i][j] = -1;
                }

            }

        }
        links[index][field] = value;
    }

    private void setChild(int index, Sprite sprite) {
        if (children == null) {
            children = new Sprite[8];
        }
        children[index] = sprite;
    }

    private Sprite getChild(int index) {
        if (children == null) {
            return null;
        } else {
            return children[index];
        }
    }

    private int indexOfChild(Sprite sprite) {
        int i = -1;
        for (int j = 0; j < 8; j++) {
            // Compares by identity and returns the first matching slot, or -1.
            if (getChild(j) != sprite) {
                continue;
            }
            i = j;
            break;
        }

        return i;
    }

    private void clearLinks() {
        links = null;
        children = null;
        firstChild = -1;
    }

    /**
     * Puts sprite into the first free slot and into the chain in ascending priority, with depth
     * clamped to -1..32767, and returns the slot. Returns -1 when sprite already has an owner or
     * all 8 slots are used. A new child goes before existing ones of equal priority: with 5 and 10
     * present, a new 10 lands between them.
     */
    final int attachChild(Sprite sprite, int depth) {
        int priority;
        int previous;
        int current;
        int newSlot;
        priority = Game.clamp(depth, -1, 32767);
        if (sprite.owner != null) {
            return -1;
        }
        if (indexOfChild(sprite) != -1) {
            detachChild(sprite);
        }
        // Find the child after which the new one is inserted, ordered by priority.
        current = firstChild;
        previous = -1;
        while (current != -1 && getLink(current, 2) < priority) {
            previous = current;
            current = getLink(current, 1);
        }
        newSlot = -1;
        for (int i = 0; i < 8; i++) {
            if (getChild(i) == null) {
                newSlot = i;
                break;
            }
        }
        if (newSlot == -1) {
            return -1;
        }
        setLink(newSlot, 2, priority);
        setChild(newSlot, sprite);
        sprite.owner = this;
        // No previous child means the new one becomes the head.
        if (previous == -1) {
            setLink(newSlot, 1, firstChild);
            if (firstChild != -1) {
                setLink(firstChild, 0, newSlot);
            }
            firstChild = newSlot;
            return newSlot;
        }
        int tmpNext;
        tmpNext = getLink(previous, 1);
        setLink(newSlot, 0, previous);
        setLink(newSlot, 1, tmpNext);
        setLink(previous, 1, newSlot);
        if (tmpNext != -1) {
            setLink(tmpNext, 0, newSlot);
        }
        return newSlot;
    }

    /**
     * Joins piece's neighbours, clears its slot and link fields and moves the head when needed;
     * once the head becomes -1 both arrays are dropped. Does nothing if piece is null or not a
     * child. piece.owner is left as it is; reset() clears it itself.
     */
    final void detachChild(Sprite piece) {
        int target = indexOfChild(piece);
        if (piece != null && target != -1) {
            int previous = getLink(target, 0);
            int next = getLink(target, 1);
            for (int i = 0; i < 3; i++) {
                links[target][i] = -1;
            }

            setChild(target, null);
            if (firstChild == target) {
                firstChild = next;
                if (firstChild == -1) {
                    clearLinks();
                }
            }
            if (previous != -1) {
                setLink(previous, 1, next);
            }
            if (next != -1) {
                setLink(next, 0, previous);
            }
            return;
        }
    }

    public final Frame getCurrentFrame() {
        return animator.getSheet();
    }

    final void addFlags(int bits) {
        flags |= bits;
    }

    final void removeFlags(int bits) {
        flags &= ~bits;
    }

    /**
     * An actor whose posX is 0 first gets a pixel position computed from its tile coordinates
     * through Game; this writes into the actor itself.
     */
    final void setTarget(Actor owner) {
        if (owner == null) {
            target = null;
        } else {
            target = owner;
            if (target.posX == 0) {
                target.posX = Game.toPixelX(owner.tileX, owner.tileY);
                target.posY = Game.toPixelY(owner.tileX, owner.tileY);
            }
        }
    }

    final void setAlpha(int alpha) {
        // Example: 300 is stored as 255 and -5 as 0.
        this.alpha = Game.clamp(alpha, 0, 255);
    }

    final boolean hasAlpha() {
        if (alpha != 255) {
            return true;
        }
        return false;
    }

    final int getAlpha() {
        return alpha;
    }

    /**
     * Applies from at once; update() steps toward to from the next tick.
     */
    final void startFade(int from, int to, int duration) {
        fadeFrom = from;
        fadeTo = to;
        fadeDuration = duration;
        fadeElapsed = 0;
        setAlpha(fadeFrom);
    }

    /**
     * Clears flags 0x1000, 0x2000 and 0x4000, then sets 0x4000 so update() counts value down and
     * detaches at zero, and restarts the current sequence.
     */
    final void startCountdown(int value) {
        countdown = value;
        flags &= ~0x7000;
        flags |= 16384;
        animator.restartSequence(animator.getSequenceIndex(), -1, true);
    }

    /**
     * Saves playback only if nothing is saved yet, so nested calls keep the first state; locked
     * makes changeAction() record loop as the action. The animator transform is zeroed for the new
     * sequence, and restoreState() brings the old one back.
     */
    final void saveAndChangeAction(int loop) {
        if (!hasSavedState()) {
            savedState = new int[4];
            savedState[0] = animator.getSequenceIndex();
            savedState[1] = animator.getFrameIndex();
            savedState[2] = animator.elapsed;
            savedState[3] = animator.getTransform();
        }
        locked = true;
        changeAction(loop, false);
        locked = false;
        animator.setTransform(0);
    }

    final boolean hasSavedState() {
        if (savedState != null) {
            return true;
        }
        return false;
    }

    final void setLooping(boolean loop) {
        int transform;
        transform = animator.getTransform();
        // Sets or clears bit value 2 of the animator transform, leaving the other bits.
        transform = loop ? transform | 2 : transform & -3;
        animator.setTransform(transform);
    }

    /**
     * Restarts the saved sequence, then puts back frame, elapsed time and transform.
     * changeAction() drops savedState when there is no sheet, which the second check catches. If
     * the saved action is already current, changeAction() does nothing but frame and time are
     * still restored.
     */
    final void restoreState() {
        if (!hasSavedState()) {
            return;
        }
        changeAction(savedState[0], true);
        if (savedState == null) {
            return;
        }
        action = savedState[0];
        animator.setFrameIndex(savedState[1]);
        animator.elapsed = savedState[2];
        animator.setTransform(savedState[3]);
        savedState = null;
    }

    final void setText(String text) {
        this.text = text;
    }

    final void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public final boolean isVisible() {
        // x of -1 is the value hide() writes.
        if (transform != null && transform[0] != -1) {
            return true;
        }
        return false;
    }

    public final void setTransform(int x, int y, int width, int height, int offsetX, int offsetY, int flag) {
        // Allocates the 7-short transform on first use; flag replaces any earlier bits in
        // transform[6].
        if (transform == null) {
            transform = new short[7];
        }
        transform[0] = (short) x;
        transform[1] = (short) y;
        transform[2] = (short) width;
        transform[3] = (short) height;
        setOffset(offsetX, offsetY);
        transform[6] = 0;
        transform[6] |= flag;
    }

    public final void setTransformFromRect(short rect[], int offsetX, int offsetY, int flag) {
        setTransform(rect[0], rect[1], rect[2], rect[3], offsetX, offsetY, flag);
    }

    private void setOffset(int xOffset, int yOffset) {
        transform[4] = (short) xOffset;
        transform[5] = (short) yOffset;
    }

    public final void hide() {
        if (transform != null) {
            transform[0] = -1;
        }
    }

    /**
     * Reads little-endian 32-bit values: a row count and that many 14-int rows for frameData, then
     * a second count and that many 15-value rows packed into animData bytes as setAnimCell() does.
     * Two rows beyond the count are allocated and left zero.
     */
    static void loadAnimData(byte[] data) {
        int count;
        int offset = 0;
        count = (data[offset++] & 0xff);
        count |= (data[offset++] & 0xff) << 8;
        count |= (data[offset++] & 0xff) << 16;
        count |= (data[offset++] & 0xff) << 24;
        frameData = new int[count][14];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 14; j++) {
                frameData[i][j] = (data[offset++] & 0xff);
                frameData[i][j] |= (data[offset++] & 0xff) << 8;
                frameData[i][j] |= (data[offset++] & 0xff) << 16;
                frameData[i][j] |= (data[offset++] & 0xff) << 24;
            }

        }
        count = (data[offset++] & 0xff);
        count |= (data[offset++] & 0xff) << 8;
        count |= (data[offset++] & 0xff) << 16;
        count |= (data[offset++] & 0xff) << 24;
        animData = new byte[count + 2][15];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 15; j++) {
                int obj = (data[offset++] & 0xff);
                obj |= (data[offset++] & 0xff) << 8;
                obj |= (data[offset++] & 0xff) << 16;
                obj |= (data[offset++] & 0xff) << 24;
                if (obj >= 3840) {
                    animData[i][j] = (byte) (obj - 3840 + 10);
                } else {
                    animData[i][j] = (byte) obj;
                }
            }
        }

    }

    private static void setAnimCell(int row, int column, int index, int value) {
        // Column 0 is byte 0; column c from 1 to 7 uses bytes 2c - 1 (index 0) and 2c (index 1).
        // Values of 3840 or more are stored as value - 3830, e.g. 3845 as 15, and getAnimCell()
        // adds 3830 to any stored value of 10 or more; negatives such as -1, -2, -3 and values
        // below 10 are stored unchanged.
        int columnIndex = column == 0 ? column : (((column - 1) << 1) + 1);
        if (value >= 3840) {
            animData[row][columnIndex + index] = (byte) (value - 3840 + 10);
            return;
        }
        animData[row][columnIndex + index] = (byte) value;
    }

    static int getAnimCell(int row, int column, int index) {
        int columnIndex = column == 0 ? column : (((column - 1) << 1) + 1);
        int byteValue;
        if ((byteValue = animData[row][columnIndex + index]) >= 10) {
            return byteValue - 10 + 3840;
        }
        return byteValue;
    }

    /**
     * Clears row + 92: each of the seven parts gets slot -1 and nibble 0; column 0 is left
     * unchanged.
     */
    static void initAnimRow(int row) {
        row += 92;
        for (int column = 0; column < 7; column++) {
            setAnimCell(row, column + 1, 0, -1);
            setAnimCell(row, column + 1, 1, 0);
        }

    }

    /**
     * Copies parts from sourceRow into destRow + 92, skipping a part whose source slot is -2 or
     * whose destination slot is -3; param 4 leaves column 7 and param 3 column 6 untouched. Column
     * 0 is copied unless it is -2. sourceRow is not offset by 92.
     */
    static void copyAnimRow(int destRow, int sourceRow, int param) {
        destRow += 92;
        for (int column = 0; column < 7; column++) {
            int value0 = getAnimCell(sourceRow, column + 1, 0);
            int value1 = getAnimCell(sourceRow, column + 1, 1);
            if ((param == 4 && column == 6) || (param == 3 && column == 5) || (value0 == -2)
                    || (getAnimCell(destRow, column + 1, 0) == -3)) {
                continue;
            }
            setAnimCell(destRow, column + 1, 0, value0);
            setAnimCell(destRow, column + 1, 1, value1);
        }

        int value = getAnimCell(sourceRow, 0, 0);
        if (value != -2) {
            setAnimCell(destRow, 0, 0, value);
        }
    }

    /**
     * Calls Game.requestFrame(1, slot, 1 << nibble, param1) for each part slot of 0 or more, so
     * nibble 3 gives 8, then Game.requestFrame(2, ...) for column 0 when it is not negative.
     */
    static void applyAnimRow(int row, int param1, int param2) {
        for (int column = 0; column < 7; column++) {
            int value0 = getAnimCell(row, column + 1, 0);
            int value1 = getAnimCell(row, column + 1, 1);
            if (value0 < 0) {
                continue;
            }
            Game.requestFrame(1, value0, 1 << value1, param1);
        }

        int value = getAnimCell(row, 0, 0);
        if (value >= 0) {
            Game.requestFrame(2, value, 0, param2);
        }
    }
}
