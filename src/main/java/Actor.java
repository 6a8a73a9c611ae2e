/*
 * Actor holds the state and per-tick behaviour of map objects: a pixel position that can also be
 * tracked in 8.8 fixed point, a bounds box, occupancy of map cells, sprite layers, and a state
 * machine in activeSlot that tick() drives by type. load/init build an actor from a level record,
 * applyMotion and tick advance it each frame, draw paints it, and release tears it down so the
 * instance can be reused. Cell occupancy goes through the 32-entry static slotOwners table: a slot
 * index is written into bits 2..7 of a map cell, and actorAt maps it back to the owning actor. The
 * static half parses little-endian level records into flat int arrays keyed by grouped ids and
 * answers lookups or starts scripts from them; loadTables supplies the per-device rows that tick
 * reads through tableValue.
 */
import javax.microedition.lcdui.Graphics;

public class Actor
    implements Drawable
{

    /**
     * Sprite layers of this actor; the array length comes from kindValue(0), init creates only the
     * first one, and layers[0] is also held in sprite.
     */
    private Sprite layers[];
    /**
     * Number of filled layers; release sets it back to zero, which is what lets the next init make
     * its new first layer the main sprite.
     */
    private int layerCount;
    protected Sprite sprite;
    /**
     * Tiling settings written by setTiling and read by draw: column count, row count, outer step
     * x/y and inner step x/y; null means one copy is painted.
     */
    private short m_pCardinalNeighbors[];
    protected static short m_pEdgeBuf[];
    /**
     * Index into Game's cache tables for frames, unit type and bounds; -1 (set by release) makes
     * setupSprite take frames from the kind data instead.
     */
    public int cacheId;
    /**
     * Index into slotOwners while this actor marks map cells, -1 when it holds none; release and
     * the state-1 branches of devices hand it back.
     */
    protected int slotIndex;
    public int status = 3;
    private static int base = 9999;
    /**
     * Pixel position before the latest moveBy.
     */
    public int lastX;
    public int lastY;
    public int x;
    public int y;
    /**
     * Box as left, top, right, bottom in pixels; resizeBounds anchors it on its bottom edge and
     * moveBy shifts it with every pixel change of x and y.
     */
    public short bounds[];
    /**
     * Frame-accurate box built by updateBounds only while flag 0x20000 is set; getBounds and
     * prepareDraw prefer it over bounds.
     */
    public short _bounds[];
    /**
     * Layout: [0],[1] acceleration, [2],[3] velocity, [4],[5] position in 8.8 fixed point,
     * [6]..[9] min/max velocity for x and y; allocated only when flag 0x400000 is set.
     */
    public int motion[];
    /**
     * Low 16 bits come from the record; init adds bits from the unit type or kind data and, for
     * non-dynamic ids, Game.tileFlags; each bit is explained where it is tested.
     */
    public int flags;
    /**
     * Animation index the main sprite plays; chests compare it with loot animation ids, and type 9
     * reads it as the detection mode.
     */
    protected int layerDepth;
    public int dir;
    public int tileId;
    public int kind;
    public int type;
    /**
     * Index of the waypoint being steered toward in states 9 and 10.
     */
    private int targetSlot;
    /**
     * Effect id passed to Game.startEffect/stopEffect; only changeStage swaps it while an effect
     * runs.
     */
    public int stage;
    public int effectHandle;
    /**
     * Record fields past the 8-short header, read through local(i); their meaning depends on type,
     * e.g. chest index in 0, footprint columns and rows in 1 and 2 for devices.
     */
    private int locals[];
    /**
     * State of the per-type machine: 0 runs first-tick setup, 4 idles, 5 waits for a fade, 6 waits
     * for a transition and then enters pendingTarget, 8 waits after a trigger, 9 and 10 follow
     * waypoints, 11 to 19 are device states, and 1 releases held cells.
     */
    public int activeSlot;
    /**
     * State entered once the transition started by playTransition finishes.
     */
    private int pendingTarget;
    /**
     * Tick countdown for delays and phases; chests reuse it as a one-shot latch for the locked
     * hint.
     */
    public int counter;
    /**
     * For triggers and type-15 devices, whether the condition held on the previous tick, used to
     * act only on its rising edge; for chests, the Game.time() at registration, used to pick which
     * chest to evict.
     */
    private int waitTimer;
    /**
     * Ticks left before isReady turns true; startCooldown sets 12 and tickCooldown counts down to
     * 0.
     */
    private int cooldown = 0;
    /**
     * One-shot event bits raised by raiseActionFlag and consumed by takeActionFlag;
     * clearActionFlags at the end of each tick keeps only the bits in 0x910000.
     */
    private int actionFlags;
    /**
     * Clamp rectangle used by moveBy when flag 0x8000000 is set; initBuffers allocates it.
     */
    private static short m_pBoundsBuf[];
    protected boolean visible;
    public int auxX;
    public int auxY;
    public int tileX;
    public int tileY;
    /**
     * Maps each slot index to the tileId that owns it, -1 when free; index 0 is never handed out,
     * so a cell whose slot bits are zero reads as empty.
     */
    private static int slotOwners[];
    /**
     * Cell data read by markCell just before it writes slot bits into that cell.
     */
    private int savedValue;
    /**
     * Chests registered in their first tick, at most pendingActors.length of them (16 after
     * initPending); when full, the one registered earliest is evicted and removed.
     */
    static Actor pendingActors[];
    static int pendingCount;
    /**
     * Twelve row tables filled by loadTables; index 0..8 is the row table of device type 11..19
     * (deviceIndex), 9 holds fire settings, 10 animation and sound rows, 11 hit settings.
     */
    private static int tables[][];
    public static boolean drawLatch = false;
    public static boolean escapeLatch = false;
    /**
     * Flat records of 5 ints each, filled by addTrigger.
     */
    private static int triggers[] = null;
    private static int triggerCount;
    /**
     * Records of 6 ints: id, x, y, next waypoint (an id until linkWaypoints turns it into an
     * index), action type, action parameter.
     */
    private static int waypoints[] = null;
    private static int waypointCount;
    /**
     * Scratch copy filled by loadWaypoint; it is static and shared by all actors, so its values
     * are read right after loading.
     */
    private static int waypoint[] = new int[6];
    /**
     * Records of 3 ints: id, x, y; marker below is the scratch copy loadMarker fills.
     */
    private static int markers[] = null;
    private static int markerCount;
    private static int marker[] = new int[3];
    /**
     * Route settings read by followWaypoint and handleState: [0] acceleration scale, [1]
     * speed-limit scale, [2] and [3] movement and wait animations, [4] final animation (negative
     * keeps the current one), [5] state entered when the route ends; set to null at route end.
     */
    private short routeBuffer[];
    /**
     * Records of 7 ints: 0 id, 3 flag gate, 4 script id, 5 lookup key.
     */
    private static int events[] = null;
    private static int eventCount;
    /**
     * Records of 12 ints: 0 quest type, 1 zero, 2 id, 5 lookup key, 9 flag gate, the rest record
     * data.
     */
    private static int quests[] = null;
    private static int questCount;
    /**
     * Result buffer of listQuests; the same array is returned on every call and overwritten by the
     * next one.
     */
    private static int questIds[] = null;
    /**
     * Records of 8 ints: 0 id, 3 quest index, 4 actor tile id, 5 and 6 script ids, 7 flag gate.
     */
    private static int helpers[] = null;
    private static int helperCount;
    /**
     * Records of 7 ints: 0 id, 3 actor tile id, 4 script id, 6 flag gate.
     */
    private static int marks[] = null;
    private static int markCount;
    // per objective type: record stride, fields read from data
    private static int objectiveLayout[] = {
        7, 7, 8, 7, 7, 7, 8, 8, 9, 8
    };
    /**
     * Per objective type, the record field holding a flag gate; -1 in that field means the record
     * is always active.
     */
    private static int objectiveCheckField[] = {
        6, 6, 6, 7, 7
    };
    /**
     * Per objective type, the field that gets the group applied, field 0 for all five types.
     */
    private static int objectiveIdField[] = {
        0, 0, 0, 0, 0
    };
    /**
     * Per objective type, a pair [first, end) of fields that are grouped after parsing; e.g. 1045
     * regroups fields 3 and 4, 1046 only field 4.
     */
    private static int objectiveRemapRange[] = {
        3, 5, 4, 5, 3, 5, 5, 6, 5, 6
    };
    /**
     * One record array per objective type 1045..1049, with the number of filled records in
     * objectiveCounts.
     */
    private static int objectives[][] = null;
    private static int objectiveCounts[];
    /**
     * Pairs of link type and grouped tile id, filled by addLink.
     */
    private static int links[];
    private static int linkCount;

    /**
     * Must run before any moveBy with flag 0x8000000, whose clamp reads m_pBoundsBuf.
     */
    static void initBuffers()
    {
        m_pEdgeBuf = new short[4];
        m_pBoundsBuf = new short[4];
    }

    /**
     * bounds is allocated once and kept across release and init; slotIndex -1 means no cell is
     * marked yet.
     */
    public Actor()
    {
        bounds = new short[4];
        slotIndex = -1;
        visible = true;
        effectHandle = -1;
    }

    public static void resetDynamicIds()
    {
        // Restarts nextDynamicId at 9999; ids handed out before the reset can come back.
        base = 9999;
    }

    /**
     * The first call after a reset returns applyGroup(0x100, 9999) = 0x0100270F and the next
     * 0x01002710; isDynamic recognises exactly this pattern.
     */
    public static int nextDynamicId()
    {
        return applyGroup(0x100, base++);
    }

    /**
     * True for ids whose low 16 bits are at least 9999 and whose group is 0x100; such actors skip
     * Game.tileFlags in init and remove marks them with flag 0x20 instead of a Game actor flag.
     */
    public final boolean isDynamic()
    {
        return (tileId & 0xffff) >= 9999 && groupOf(tileId) == 0x100;
    }

    /**
     * Puts the low 12 bits of group i1 into bits 16..27 and keeps the low 16 bits of j1, e.g.
     * applyGroup(5, 0x1234) = 0x00051234. Values at or below zero (such as -1 for none) and values
     * with bit 24 set come back unchanged, so ids that are already qualified keep their own group.
     */
    static int applyGroup(int i1, int j1)
    {
        if(j1 <= 0)
            return j1;
        if((j1 & 0x1000000) != 0)
            return j1;
        else
            return j1 & 0xffff | (i1 & 0xfff) << 16;
    }

    /**
     * Returns the low 24 bits when the top byte equals Game.levelId, otherwise -1; with levelId 2,
     * 0x02001234 gives 0x1234 and 0x03001234 gives -1.
     */
    static int localId(int i1)
    {
        if(i1 >> 24 == Game.levelId)
            return i1 & 0xffffff;
        else
            return -1;
    }

    static int groupOf(int i1)
    {
        // Masking after the shift keeps the result in 0..4095 even for negative ids; 0x00051234
        // gives 5.
        return i1 >> 16 & 0xfff;
    }

    /**
     * Qualifies a raw record id with this actor's group, so scripts named in its record resolve
     * within the same group.
     */
    final int toOwnGroup(int i1)
    {
        return applyGroup(groupOf(tileId), i1);
    }

    /**
     * s_Y[j1..] is one level record of i1 shorts in group k1: header fields 0, 1, 2, 3, 5 and 6
     * become kind, tile id, x, y, layer depth and flags, and shorts from offset 8 on become
     * locals. Locals are copied first, then init runs; the chest fix-up comes last because type is
     * only known after init.
     */
    void load(short s_Y[], int i1, int j1, int k1)
    {
        // The header is 8 shorts, so a record of 8 or fewer shorts copies no locals and leaves any
        // existing array alone.
        if((i1 -= 8) > 0)
        {
            ensureLocals(i1);
            if(i1 > 0)
            {
                for(int k2 = 0; k2 < i1; k2++)
                    locals[k2] = s_Y[j1 + 8 + k2];

                // For Unit instances the first local is an id, so it gets the record's group.
                if(this instanceof Unit)
                    locals[0] = applyGroup(k1, locals[0]);
            }
        }
        init(s_Y[j1], s_Y[j1 + 1], s_Y[j1 + 2], s_Y[j1 + 3], s_Y[j1 + 5], s_Y[j1 + 6], k1);
        if(type == 8)
        {
            int l1 = local(0);
            // Type 8 replaces the raw value in locals[0] with the result of Game.chestValue for
            // it.
            locals[0] = Game.chestValue(Game.chests, l1, 0, 64);
        }
    }

    /**
     * Parameters are kind, raw tile id, pixel x and y, layer depth, record flags and group. Flags
     * are built before the id is grouped, and Game.tileFlags applies only to non-dynamic ids.
     * Type, motion storage, box size, position, first sprite layer, stage and state follow in that
     * order; activeSlot 0 makes the next tick run the type's setup.
     */
    final void init(int i1, int l1, int i2, int j2, int k2, int l2, int i3)
    {
        kind = i1;
        tileId = l1;
        flags = 0;
        flags |= l2 & 0xffff;
        // Record flags are saved so the bits from unit type value 4 or kindValue(9) are OR'd onto
        // them rather than replacing them.
        int m1 = flags;
        int j3 = 0;
        if(isUnitKind(kind))
        {
            int k3;
            if((k3 = unitType()) > -1)
                j3 = Unit.typeValue(k3, 4);
        } else
        {
            j3 = kindValue(9);
        }
        flags = m1 | j3;
        // Grouping must come before isDynamic, which tests the group of tileId.
        tileId = applyGroup(i3, l1);
        if(!isDynamic())
            flags = Game.tileFlags(tileId, flags);
        type = kindValue(6);
        // The motion array exists only with flag 0x400000, which decides whether moveBy tracks
        // position in fixed point; an array kept from earlier is reused.
        if((flags & 0x400000) != 0 && motion == null)
            motion = new int[10];
        // The box is sized around the origin before moveTo so that moveBy carries it to the start
        // position.
        resizeBounds(kindValue(7), kindValue(8));
        // Flag 0x200000 snaps the start point to its cell's pixel anchor, 11 pixels lower.
        if((flags & 0x200000) != 0)
        {
            int j4 = Game.toCellX(i2, j2);
            int l3 = Game.toCellY(i2, j2);
            i2 = Game.toPixelX(j4, l3);
            j2 = Game.toPixelY(j4, l3) + 11;
        }
        // Positions go into moveTo as 8.8 fixed point.
        moveTo(i2 << 8, j2 << 8);
        layerDepth = k2;
        int k4 = kindValue(0);
        layers = new Sprite[k4];
        if(k4 > 0)
        {
            Sprite lb = Game.newSprite();
            // Only when no layer exists yet does the new sprite become the main sprite; play then
            // loops the layerDepth animation.
            if(layerCount == 0)
                sprite = lb;
            layers[layerCount++] = lb;
            lb.setMode(16);
            sprite.play(layerDepth, true);
        }
        stage = kindValue(10);
        activeSlot = 0;
        slotIndex = -1;
        // Registration marks the start cell, so it needs the final position set just above.
        if((flags & 0x1000000) != 0)
            registerSlot();
        int l4;
        // A negative kindValue(5) keeps the sprite's own variant.
        if((l4 = kindValue(5)) >= 0)
            sprite.variant = l4;
    }

    /**
     * Sets flag 0x1000000 and, only the first time, takes a slot and marks the current cell; later
     * calls just set the bit again.
     */
    private void registerSlot()
    {
        flags |= 0x1000000;
        if(slotIndex == -1)
        {
            slotIndex = allocSlot(tileId);
            markOwnCell();
        }
    }

    /**
     * Allocates only when no array exists; an existing array is kept whatever its length.
     */
    private void ensureLocals(int i1)
    {
        if(i1 > 0 && locals == null)
            locals = new int[i1];
    }

    /**
     * Copies the first j1 values of i1 into locals, allocating them if none exist yet.
     */
    final void setLocals(int i1[], int j1)
    {
        ensureLocals(j1);
        if(j1 > 0)
        {
            for(int k1 = 0; k1 < j1; k1++)
                locals[k1] = i1[k1];

        }
    }

    /**
     * Returns the slot to slotOwners, frees each sprite handle through Game.releaseSprite and
     * resets per-instance state so init can reuse the object; the bounds array is kept but zeroed.
     */
    void release()
    {
        m_pCardinalNeighbors = null;
        if(slotIndex != -1)
        {
            slotOwners[slotIndex] = -1;
            slotIndex = -1;
        }
        status = 3;
        x = 0;
        y = 0;
        bounds[3] = bounds[2] = bounds[1] = bounds[0] = 0;
        _bounds = null;
        motion = null;
        flags = 0;
        locals = null;
        counter = 0;
        waitTimer = 0;
        activeSlot = 0;
        pendingTarget = 0;
        actionFlags = 0;
        cacheId = -1;
        effectHandle = -1;
        for(int i1 = 0; i1 < layerCount; i1++)
        {
            Game.releaseSprite(layers[i1].handle);
            layers[i1] = null;
        }

        sprite = null;
        layers = null;
        layerCount = 0;
    }

    static boolean isUnitKind(int i1)
    {
        // Kind data column 11 equal to 2 marks unit kinds; init, setupSprite and team branch on
        // it.
        return Game.kindData(i1, 11) == 2;
    }

    /**
     * Frames come from Game.cacheFrames when cacheId is set, otherwise from Game.unitFrames with
     * the unit type and device variant. When a unit image id is found, the sprite shows that
     * image's frames in a 64×64 box; otherwise dir and the frame set come from the returned pair,
     * and the box is measured from the frame if its size is -1. Devices then take layerDepth from
     * table 10 column 3.
     */
    void setupSprite()
    {
        int i1 = -1;
        int ai1[];
        if(cacheId == -1)
        {
            int j1 = isUnitKind(kind) ? unitType() : -1;
            int l1 = isDeviceType(type) ? variantIndex() : -1;
            ai1 = Game.unitFrames(kind, j1, l1);
            if(j1 != -1)
                i1 = Unit.typeValue(j1, 5);
        } else
        {
            ai1 = Game.cacheFrames(cacheId);
            i1 = Game.cacheUnitType(cacheId);
        }
        if(i1 != -1)
        {
            // Image 75 is drawn with image 92.
            if(i1 == 75)
                i1 = 92;
            int k1 = Sprite.frameFor(i1, 0, 0);
            dir = 0;
            sprite.setImage(i1);
            sprite.setFrames(Game.imageFrames(2, k1));
            resizeBounds(64, 64);
        } else
        {
            dir = ai1[1];
            int j2;
            if((j2 = ai1[0]) >= 0)
            {
                sprite.setFrames(Game.loadFrameSet(j2));
                sprite.play(layerDepth, true);
            }
            // Game.measureFrame leaves x, y, w, h in Game.rect; x and y offset the box and w and h
            // set its size.
            if(boundsWidth() == -1 || boundsHeight() == -1)
            {
                Game.measureFrame(sprite.anim.frameSet(), sprite.anim.index());
                bounds[0] += Game.rect[0];
                bounds[1] += Game.rect[1];
                bounds[2] = (short)(bounds[0] + Game.rect[2]);
                bounds[3] = (short)(bounds[1] + Game.rect[3]);
            }
        }
        if(isDeviceType(type))
            layerDepth = deviceValue(type, variantIndex(), 3);
    }

    public static void preloadUnits()
    {
        Unit.preload(0, 75);
    }

    final void setActiveSlot(int i1)
    {
        activeSlot = i1;
    }

    final int kindValue(int i1)
    {
        // Column i1 of this actor's kind row in Game.kindData.
        return Game.kindData(kind, i1);
    }

    static int kindValueOf(int i1, int j1)
    {
        return Game.kindData(i1, j1);
    }

    final int local(int i1)
    {
        return locals[i1];
    }

    /**
     * Deltas are 8.8 fixed point. With motion, position accumulates in motion[4..5] and rounds to
     * pixels: 0x1280 + 0x80 >> 8 gives 19. Without motion each delta is shifted on its own, which
     * floors, so 0x180 moves 1 pixel and -0x180 moves 2. Returns whether the pixel position
     * changed, and shifts bounds by the same pixel delta.
     */
    public boolean moveBy(int i1, int j1)
    {
        int k0 = x;
        int l0 = y;
        lastX = k0;
        lastY = l0;
        if(motion != null)
        {
            motion[4] += i1;
            motion[5] += j1;
            x = motion[4] + 0x80 >> 8;
            y = motion[5] + 0x80 >> 8;
            if((flags & 0x4000000) != 0 || (flags & 0x8000000) != 0)
            {
                int k1;
                // Half the box width, at least 16, keeps the whole box inside the clamp rectangle
                // horizontally.
                if((k1 = boundsWidth() >> 1) < 16)
                    k1 = 16;
                int l1 = boundsHeight();
                int j2 = x;
                int k2 = y;
                if((flags & 0x8000000) != 0)
                {
                    j2 = Game.clamp(x, m_pBoundsBuf[0] + k1, m_pBoundsBuf[2] - k1);
                    // y is the box bottom, so the top limit adds the full height and the bottom
                    // limit is the rectangle's bottom itself.
                    k2 = Game.clamp(y, m_pBoundsBuf[1] + l1, m_pBoundsBuf[3]);
                } else
                if((flags & 0x4000000) != 0)
                {
                    j2 = Game.clamp(x, Game.viewBounds[0] + k1, Game.viewBounds[2] - k1);
                    k2 = Game.clamp(y, Game.viewBounds[1] + l1, Game.viewBounds[3]);
                }
                // Clamped values are written back to motion so the next step starts from the edge
                // instead of from outside it.
                if(j2 != x)
                {
                    x = j2;
                    motion[4] = j2 << 8;
                }
                if(k2 != y)
                {
                    y = k2;
                    motion[5] = k2 << 8;
                }
            }
        } else
        {
            x += i1 >> 8;
            y += j1 >> 8;
        }
        // An unchanged pixel position leaves bounds alone and returns false, which also happens
        // for steps smaller than a pixel.
        if(k0 == x && l0 == y)
        {
            return false;
        } else
        {
            bounds[0] += (short)(x - k0);
            bounds[1] += (short)(y - l0);
            bounds[2] += (short)(x - k0);
            bounds[3] += (short)(y - l0);
            return true;
        }
    }

    protected final void stopMotion()
    {
        // Clears acceleration and velocity only; position and velocity limits stay.
        if(motion != null)
            motion[0] = motion[1] = motion[2] = motion[3] = 0;
    }

    /**
     * Target is an absolute 8.8 position. Moving first to the origin and then to the target lets
     * bounds shift by the same net amount as the position; the marked cell is cleared before and
     * re-marked after so the slot bits follow the actor.
     */
    protected void moveTo(int i1, int j1)
    {
        if(slotIndex != -1)
            clearOwnCell();
        moveBy(-(motion == null ? x << 8 : motion[4]), -(motion == null ? y << 8 : motion[5]));
        moveBy(i1, j1);
        if(slotIndex != -1)
            markOwnCell();
    }

    /**
     * i1 and j1 are an 8.8 target. k1 and l1 are what remains after the next step; if velocity on
     * the dominant axis points away from that remainder, velocity is reset to land on the target
     * (bit 4 for x, 8 for y). Bits 1|4 and 2|8 report x and y already reached. Example: position
     * 1000, velocity 300, target 1200 gives remainder -100, so velocity becomes 200 minus
     * acceleration, because applyMotion adds acceleration back before moving.
     */
    public final int steerTo(int i1, int j1)
    {
        int k1 = i1 - (motion[4] + motion[2]);
        int l1 = j1 - (motion[5] + motion[3]);
        int i2 = 0;
        if(Math.abs(k1) >= Math.abs(l1))
        {
            if(motion[2] > 0 && k1 < 0 || motion[2] < 0 && k1 > 0)
                i2 |= 4;
        } else
        if(motion[3] > 0 && l1 < 0 || motion[3] < 0 && l1 > 0)
            i2 |= 8;
        if((i2 & 0xc) != 0)
        {
            motion[2] = i1 - motion[4] - motion[0];
            motion[3] = j1 - motion[5] - motion[1];
            // A corrected velocity is kept within ±1536 on each axis.
            if(motion[2] > 1536)
                motion[2] = 1536;
            else
            if(motion[2] < -1536)
                motion[2] = -1536;
            if(motion[3] > 1536)
                motion[3] = 1536;
            else
            if(motion[3] < -1536)
                motion[3] = -1536;
        }
        // Compares the pixel position scaled up, so a target counts as reached only when it is a
        // whole pixel times 256, as waypoint targets are.
        if(x << 8 == i1)
            i2 |= 5;
        if(y << 8 == j1)
            i2 |= 0xa;
        return i2;
    }

    protected final void applyMotion()
    {
        // With flag 0x80000, acceleration is added and velocity clamped to motion[6..9] before
        // moving; otherwise velocity is applied unchanged.
        if(motion != null)
        {
            if((flags & 0x80000) != 0)
            {
                motion[2] += motion[0];
                motion[2] = Game.clamp(motion[2], motion[6], motion[7]);
                motion[3] += motion[1];
                motion[3] = Game.clamp(motion[3], motion[8], motion[9]);
            }
            moveBy(motion[2], motion[3]);
        }
    }

    public static void setRect(short s_Y[], int i1, int j1, int k1, int l1)
    {
        // Stores left, top, right, bottom narrowed to short.
        s_Y[0] = (short)i1;
        s_Y[1] = (short)j1;
        s_Y[2] = (short)k1;
        s_Y[3] = (short)l1;
    }

    public static void resetSlots()
    {
        // Allocates the table once and frees all 32 slots; it must run before allocSlot or
        // actorAt.
        if(slotOwners == null)
            slotOwners = new int[32];
        for(int i1 = 0; i1 < 32; i1++)
            slotOwners[i1] = -1;

    }

    private static int allocSlot(int i1)
    {
        // Searches 1..31 and records the owner's tile id; returns -1 when every slot is taken.
        for(int j1 = 1; j1 < 32; j1++)
            if(slotOwners[j1] == -1)
            {
                slotOwners[j1] = i1;
                return j1;
            }

        return -1;
    }

    // slot index as stored in bits 2..7 of a map cell
    public static int slotBits(int i1)
    {
        return (i1 & 0x3f) << 2;
    }

    protected final int ownCellBits()
    {
        // The low two bits of a cell are the part markCell and clearCell leave untouched.
        return Game.cellFlags(tileX, tileY) & 3;
    }

    protected final boolean clearCell(int i1, int j1, int k1)
    {
        // Clears only when the cell's slot bits equal slot k1, so one actor cannot wipe another's
        // mark; the low two bits and the cell data are kept.
        if((Game.cellFlags(i1, j1) & 0xfc) == (k1 & 0x3f) << 2)
        {
            Game.setCell(i1, j1, Game.cellFlags(i1, j1) & 3, Game.cellData(i1, j1));
            return true;
        } else
        {
            return false;
        }
    }

    protected final boolean markCell(int i1, int j1, int k1)
    {
        // Marks only cells Game.isFree accepts, adding the slot bits to the current flags; returns
        // false and leaves the cell as it was otherwise.
        if(Game.isFree(i1, j1))
        {
            savedValue = Game.cellData(i1, j1);
            Game.setCellFlags(i1, j1, ((k1 & 0x3f) << 2) + Game.cellFlags(i1, j1));
            return true;
        } else
        {
            return false;
        }
    }

    protected static Actor actorAt(int i1, int j1)
    {
        int k1;
        // Off-map cells and cells without slot bits give null, and so does a slot that has been
        // freed; otherwise the owner's tile id is looked up through Game.actor.
        if(Game.inMap(i1, j1) && ((k1 = Game.cellFlags(i1, j1)) & 0xfc) != 0)
        {
            int l1;
            if((l1 = slotOwners[k1 >> 2 & 0x3f]) == -1)
                return null;
            else
                return Game.actor(l1);
        } else
        {
            return null;
        }
    }

    protected final int cellX()
    {
        int i1 = x;
        int j1 = y;
        // Flag 0x40000000 measures from 11 pixels higher, undoing the +11 applied when a point is
        // snapped to a cell anchor.
        if((flags & 0x40000000) != 0)
            j1 -= 11;
        return Game.toCellX(i1, j1);
    }

    protected final int cellY()
    {
        int i1 = x;
        int j1 = y;
        if((flags & 0x40000000) != 0)
            j1 -= 11;
        return Game.toCellY(i1, j1);
    }

    protected final int farCellX()
    {
        int i1 = cellX();
        // For kind 4 the far corner of its local(1)×local(2) footprint: cell 10 with local(1) = 3
        // gives 12.
        if(kind == 4)
            i1 += local(1) - 1;
        return i1;
    }

    protected final int farCellY()
    {
        int i1 = cellY();
        if(kind == 4)
            i1 += local(2) - 1;
        return i1;
    }

    private boolean markOwnCell()
    {
        return markCell(cellX(), cellY(), slotIndex);
    }

    /**
     * Marks i1 columns by j1 rows starting at the actor's own cell; cells markCell rejects are
     * skipped without notice.
     */
    private void markArea(int i1, int j1)
    {
        int k1 = cellX();
        int l1 = cellY();
        for(int i2 = 0; i2 < j1; i2++)
        {
            for(int j2 = 0; j2 < i1; j2++)
                markCell(k1 + j2, l1 + i2, slotIndex);

        }

    }

    /**
     * Clears the same footprint, but only cells that actorAt says belong to this actor.
     */
    private void clearArea(int i1, int j1)
    {
        int k1 = cellX();
        int l1 = cellY();
        for(int i2 = 0; i2 < j1; i2++)
        {
            for(int j2 = 0; j2 < i1; j2++)
                if(actorAt(k1 + j2, l1 + i2) == this)
                    clearCell(k1 + j2, l1 + i2, slotIndex);

        }

    }

    public void clearOwnCell()
    {
        int i1 = cellX();
        int j1 = cellY();
        // Only clears when this actor owns the cell it currently stands in.
        if(actorAt(i1, j1) == this)
            clearCell(i1, j1, slotIndex);
    }

    protected final boolean refreshEffects()
    {
        // Keeps extra layer effects in step with the main effect and always reports false.
        syncLayerEffects();
        return false;
    }

    /**
     * With flag 0x20000 the current frame is measured into Game.rect and turned into _bounds at
     * the actor's position. Large actors, chests, the focused NPC and the active unit get the rect
     * united with ai first; large actors also get 5 pixels of margin. In state 1 the actor's own
     * cell mark is cleared on every call.
     */
    protected void updateBounds()
    {
        if((flags & 0x20000) != 0)
        {
            if(_bounds == null)
                _bounds = new short[4];
            Sprite lb = sprite;
            lb.update();
            Game.measureFrameAt(lb.anim.frameSet(), lb.anim.index(), lb.anim.frame(), 0);
            if(isLarge() || type == 8 || isFocused() || this == Unit.active)
            {
                int ai[] = new int[4];
                if(this == Unit.active)
                    Game.loadFrameSet(545).measure(ai, 26, 0, 0, 0);
                Game.rect[2] += Game.rect[0];
                Game.rect[3] += Game.rect[1];
                // Game.rect holds x, y, w, h and is turned into corners for the union and back. ai
                // stays all zero unless the active unit measures frame 26 of set 545 into it, so
                // otherwise the union stretches the box to include the origin: rect 5, -40, 20, 30
                // becomes 0, -40, 25, 40.
                Game.rect[0] = Game.rect[0] < ai[0] ? Game.rect[0] : ai[0];
                Game.rect[1] = Game.rect[1] < ai[1] ? Game.rect[1] : ai[1];
                Game.rect[2] = Game.rect[2] > ai[2] ? Game.rect[2] : ai[2];
                Game.rect[3] = Game.rect[3] > ai[3] ? Game.rect[3] : ai[3];
                Game.rect[2] -= Game.rect[0];
                Game.rect[3] -= Game.rect[1];
            }
            int i5 = Game.rect[0];
            int j5 = Game.rect[1];
            // Mirrored frames flip the left edge around the origin: left 2 with width 20 becomes
            // -22, so the box spans -22..-2.
            if((lb.anim.orientation() & 1) != 0)
                i5 = -(Game.rect[2] + i5);
            _bounds[0] = (short)(i5 + x);
            _bounds[1] = (short)(j5 + y);
            _bounds[2] = (short)(_bounds[0] + Game.rect[2]);
            _bounds[3] = (short)(_bounds[1] + Game.rect[3]);
            if(isLarge())
            {
                _bounds[0] -= 5;
                _bounds[1] -= 5;
                _bounds[2] += 5;
                _bounds[3] += 5;
            }
        }
        if(activeSlot == 1 && slotIndex != -1)
            clearOwnCell();
    }

    /**
     * Runs once per tick: keeps layer effects in step, advances the state machine for this type,
     * then rebuilds bounds and drops unconsumed action flags. Each device case treats activeSlot 0
     * as its first-tick setup and lets handleState take ticks spent in transitions or fades.
     */
    void tick()
    {
        syncLayerEffects();
        switch(type)
        {
        // Area trigger. Locals: 0 and 1 area columns and rows, 2 script id (replaced by a script
        // slot at setup), 3 delay after firing, 4 lock condition. layerDepth picks detection: 0
        // player inside the area, 2 no Unit of type 4 present, 4 fire once at setup.
        case 9: // '\t'
        {
            int i2 = layerDepth;
            // Clears flag bit 4, the bit draw tests for its tiled branch, on every tick.
            flags &= 0xfffffffb;
            // With a lock condition set, the trigger removes itself while Game.locked holds.
            if(local(4) != -1 && Game.locked)
            {
                remove();
                break;
            }
            if(activeSlot == 0)
            {
                // The box becomes the area's cell rectangle, then y is lifted 11 pixels, so later
                // cell lookups from x and y start at the area's first cell.
                setAreaRect(bounds, x, y, local(0), local(1));
                y -= 11;
                int j2 = local(2);
                int l3 = -1;
                if(j2 > 0)
                    Game.prepareScript(l3 = scriptIndex(j2));
                // The resolved slot, or -1 when no script is set, replaces the raw id that
                // trigger() later starts.
                locals[2] = l3;
                activeSlot = 4;
                if(i2 == 4 && !Game.isCutscene())
                {
                    flags &= 0xfffffeff;
                    trigger();
                }
                break;
            }
            if(activeSlot == 8)
            {
                // Waits for the delay trigger() set; when it runs out outside a cutscene the
                // script is prepared again and detection resumes in state 4.
                if(--counter <= 0 && !Game.isCutscene())
                {
                    if(local(2) > -1)
                        Game.prepareScript(local(2));
                    activeSlot = 4;
                    flags &= 0xfffffeff;
                }
                break;
            }
            boolean flag = false;
            // No detection without a player, after removal (flag 0x20), or during a cutscene.
            if(Game.player == null || (flags & 0x20) != 0 || Game.isCutscene())
                break;
            if(i2 == 0)
            {
                int l2 = local(0);
                int j3 = local(1);
                int i4 = Game.toCellX(x, y);
                int l4 = Game.toCellY(x, y);
                // Walks the columns until the one holding the player's tile, checks that column's
                // rows, then stops whether or not a row matched.
                for(int j4 = 0; j4 < l2; j4++)
                {
                    if(i4 + j4 != Game.player.tileX)
                        continue;
                    for(int l5 = 0; l5 < j3; l5++)
                        if(l4 + l5 == Game.player.tileY)
                        {
                            flag = true;
                            break;
                        }

                    break;
                }

            } else
            if(i2 == 2)
            {
                // Any Unit of type 4 in Game.actors blocks firing; the early return calls the
                // shared end-of-tick steps itself.
                for(int k2 = 0; k2 < Game.actorCount; k2++)
                {
                    if(!(Game.actors[k2] instanceof Unit) || Game.actors[k2].type != 4)
                        continue;
                    updateBounds();
                    clearActionFlags();
                    return;
                }

                flag = true;
            }
            // waitTimer makes this edge-triggered: the player stepping in fires once, staying in
            // does nothing, and leaving then re-entering fires again.
            if(flag)
            {
                if(waitTimer == 0)
                {
                    flags &= 0xfffffeff;
                    trigger();
                }
                waitTimer = 1;
                break;
            }
            waitTimer = 0;
            break;
        }

        // Chest: local(0) indexes Game.chests; the loot entry's animation row supplies the
        // animations the chest moves through.
        case 8: // '\b'
        {
            int k1 = local(0);
            int l2 = Game.toCellX(x, y);
            int j4 = Game.toCellY(x, y);
            // With flag 0x40000 the sprite's area is set once from bounds and the chest's cell.
            if((flags & 0x40000) != 0 && !sprite.hasArea())
                sprite.setArea(bounds, l2, j4, 2);
            if(activeSlot == 0)
            {
                activeSlot = 4;
                counter = 0;
                waitTimer = Game.time();
                // A full list evicts the entry with the smallest waitTimer, that is the chest
                // registered earliest, and removes that actor.
                if(pendingCount >= pendingActors.length)
                {
                    int j1 = 0x7fffffff;
                    int l1 = -1;
                    for(int k3 = 0; k3 < pendingCount; k3++)
                    {
                        if(pendingActors[k3].waitTimer > j1)
                            continue;
                        j1 = pendingActors[k3].waitTimer;
                        l1 = k3;
                    }

                    removePending(l1, true);
                }
                pendingActors[pendingCount++] = this;
                break;
            }
            if(activeSlot == 1)
            {
                // State 1 closes the chest in Game and leaves the pending list without removing
                // the actor.
                Game.closeChest(Game.chests, k1);
                int i2 = -1;
                for(int j2 = 0; j2 < pendingCount; j2++)
                {
                    if(pendingActors[j2] != this)
                        continue;
                    i2 = j2;
                    break;
                }

                removePending(i2, false);
                break;
            }
            if(activeSlot == 8)
            {
                activeSlot = 4;
                counter = 0;
                break;
            }
            if(activeSlot != 4)
                break;
            int b = Game.chestEntry(Game.chests, k1, 0);
            int l = Game.lootField(b, 2);
            // Animation row columns: 0 the animation that switches to the idle one, 2 the looping
            // idle one, 1 the one played once before removal, 3 the sprite variant.
            int k = Game.animField(l, 0);
            int i3 = Game.animField(l, 2);
            int k3 = Game.animField(l, 1);
            int i4 = Game.animField(l, 3);
            sprite.variant = i4;
            if(layerDepth == i3)
            {
                if((flags & 0x20) != 0)
                    break;
                // Chebyshev distances from the chest's cell to the player's tile and to the
                // player's destination.
                int i5 = Math.max(Math.abs(l2 - Game.player.tileX), Math.abs(j4 - Game.player.tileY));
                int l5 = Math.max(Math.abs(l2 - Game.player.destX), Math.abs(j4 - Game.player.destY));
                Game.describeChest(Game.chests[k1], Game.messageArgs);
                // When Game.isLooted accepts the described chest and the player is adjacent by
                // both measures and moving, the once-only animation plays and collect runs.
                if(Game.isLooted(Game.messageArgs))
                {
                    if(i5 <= 1 && l5 <= 1 && Game.player.isMoving())
                    {
                        layerDepth = k3;
                        sprite.play(k3, false);
                        flags |= 0x100;
                        collect();
                    }
                    break;
                }
                // Otherwise an adjacent, moving player gets the locked hint once; counter latches
                // it until both distances exceed 1.
                if(i5 <= 1 && l5 <= 1 && Game.player.isMoving())
                {
                    if(counter == 0)
                    {
                        Game.showLockedHint();
                        counter = 1;
                    }
                    break;
                }
                if(i5 > 1 && l5 > 1)
                    counter = 0;
                break;
            }
            if(layerDepth == k)
            {
                // Switches to the idle animation once the player stands on the chest's cell or the
                // current animation ends.
                if(l2 == Game.player.tileX && j4 == Game.player.tileY || sprite.isFinished())
                {
                    layerDepth = i3;
                    sprite.play(i3, true);
                }
                break;
            }
            // Removed once the once-only animation has finished.
            if(layerDepth == k3 && sprite.isFinished())
                remove();
            break;
        }

        // Footprint device: locals 1 and 2 give its columns and rows, and table 10 columns 3 and 2
        // give the steady animations for states 13 and 14.
        case 14: // '\016'
        {
            int i = deviceIndex(type);
            int l = variantIndex();
            int i1 = tableValue(i, l, 0);
            int j3 = tableValue(10, i1, 3);
            int k3 = tableValue(10, i1, 2);
            int l3 = local(1);
            int i4 = local(2);
            if(activeSlot == 0)
            {
                // Needs cacheId set, since bounds are copied from Game.cacheBounds.
                System.arraycopy(Game.cacheBounds[cacheId], 0, bounds, 0, 4);
                // Kind 4 is painted repeated over its footprint by draw.
                if(kind == 4)
                    setTiling(l3, i4, 22, 11, -22, 11);
                slotIndex = allocSlot(tileId);
                // Flag 0x40 starts the device in state 14 without marking cells; otherwise it
                // starts in state 13 with its footprint marked.
                if((flags & 0x40) != 0)
                {
                    sprite.play(k3, true);
                    activeSlot = 14;
                } else
                {
                    flags |= 0x1000000;
                    markArea(l3, i4);
                    sprite.play(j3, true);
                    activeSlot = 13;
                }
            }
            // A true result means a transition, fade or removal used this tick.
            if(handleState())
                break;
            if(activeSlot == 13)
            {
                // In state 13 flag 0x40 being set switches occupancy on, clears 0x40 and 0x100,
                // and clears Game actor flag 64.
                if((flags & 0x40) != 0)
                {
                    flags |= 0x1000000;
                    flags &= 0xffffffbf;
                    flags &= 0xfffffeff;
                    Game.clearActorFlag(this, -1, 64);
                }
                break;
            }
            if(activeSlot == 14)
            {
                // In state 14 flag 0x40 being clear switches occupancy off, sets 0x40 and 0x100 is
                // cleared, sets Game actor flag 64 and frees the footprint cells.
                if((flags & 0x40) == 0)
                {
                    flags &= 0xfeffffff;
                    flags |= 0x40;
                    flags &= 0xfffffeff;
                    Game.setActorFlag(this, -1, 64);
                    clearArea(l3, i4);
                }
                break;
            }
            // State 1 frees the footprint and returns the slot.
            if(activeSlot == 1 && slotIndex != -1)
            {
                clearArea(l3, i4);
                slotOwners[slotIndex] = -1;
                slotIndex = -1;
            }
            break;
        }

        // Firing device. Row columns: table-row 2 is the effect, 3 the hit threshold, 4 the
        // table-9 row, 5 the value passed to Game.bindActor; table 10 columns 3 idle, 0 and 2 fire
        // transition, 1 extra transition, 6 miss sound.
        case 17: // '\021'
        {
            int k4 = deviceIndex(type);
            int i5 = variantIndex();
            int j5 = tableValue(k4, i5, 0);
            int k5 = tableValue(10, j5, 3);
            int l5 = tableValue(10, j5, 0);
            int i6 = tableValue(10, j5, 2);
            int j6 = tableValue(10, j5, 1);
            int k6 = tableValue(k4, i5, 2);
            int l6 = tableValue(k4, i5, 3);
            int i7 = tableValue(k4, i5, 4);
            int j7 = tableValue(k4, i5, 5);
            int k7 = tableValue(10, j5, 6);
            if(activeSlot == 0)
            {
                Game.bindActor(this, j7);
                sprite.play(k5, true);
                activeSlot = 13;
            } else
            if(activeSlot == 1)
                break;
            // While flag 0x10 is set the idle animation is forced and nothing else runs.
            if(holdAnimation(k5))
                break;
            if(handleState())
                break;
            if(activeSlot == 13)
            {
                // Acts only on a tick where action flag 0x1000000 was raised, and consumes it.
                if(!takeActionFlag(0x1000000))
                    break;
                // With the Game actor flag set it emits its effect and fires, which ends in state
                // 15 on a hit or 14 on a miss, and reports event 1036.
                if(Game.hasActorFlag(this, -1))
                {
                    emitEffect(k6);
                    fire(l6, i7, l5, i6, k7);
                    Game.reportEvent(1036, tileId);
                    break;
                }
                // Otherwise, if table 10 column 1 is set and the sprite is idle, that transition
                // plays and returns to idle.
                if(j6 > 0 && sprite.anim.index() == k5)
                    sprite.transition(j6, k5);
                break;
            }
            // Both end states left by fire break the device apart.
            if(activeSlot == 14)
            {
                breakApart();
                break;
            }
            if(activeSlot == 15)
                breakApart();
            break;
        }

        // Switch device: starts in state 19 with flag 0x40, else 18. Row column 2 (j9) selects the
        // condition (2 player on the same cell, 65537 action flag), and its bit 0x10000 asks for
        // cell occupancy.
        case 15: // '\017'
        {
            int l7 = deviceIndex(type);
            int j4 = variantIndex();
            int i8 = tableValue(l7, j4, 0);
            int k8 = tableValue(10, i8, 3);
            int i9 = tableValue(10, i8, 2);
            int j9 = tableValue(l7, j4, 2);
            int i10 = (flags & 0x40) != 0 ? i9 : k8;
            if(activeSlot == 0)
            {
                int k10 = (flags & 0x40) != 0 ? 19 : 18;
                sprite.play(i10, true);
                activeSlot = k10;
                counter = 0;
                waitTimer = 0;
                if((j9 & 0x10000) != 0)
                    registerSlot();
            }
            if(holdAnimation(i10))
                break;
            if(handleState())
                break;
            if(activeSlot == 19)
            {
                // State 19: the countdown from local(5) re-arms when it runs out, and the
                // condition plus a set local(2) flag re-arms early; a counter of 0 disables the
                // timed re-arm.
                flags &= 0xfffffeff;
                if(counter > 0)
                {
                    counter--;
                    if(counter <= 0)
                        rearm();
                }
                int j1;
                if(conditionMet(j9) && ((j1 = local(2)) < 0 ? false : Game.isFlagSet(j1)))
                    rearm();
            } else
            if(activeSlot == 18)
            {
                // State 18: with the condition met and the local(1) flag set or absent (-1), the
                // device runs local(3)'s script, starts its countdown, plays the sound and moves
                // to state 19; with the flag missing, local(3)'s script runs only on the
                // condition's first tick.
                flags &= 0xfffffeff;
                if(conditionMet(j9))
                {
                    int j10 = local(1);
                    boolean flag3 = j10 < 0 ? true : Game.isFlagSet(j10);
                    if(flag3)
                    {
                        int k1;
                        if((k1 = scriptIndex(local(3))) >= 0)
                        {
                            Game.prepareScript(k1);
                            Game.startScript(k1, true);
                        }
                        // local(5) is scaled by 24/1000 with rounding: 1500 gives (36000 + 500) /
                        // 1000 = 36 ticks.
                        counter = (local(5) * 24 + 500) / 1000;
                        int l11 = deviceIndex(type);
                        int m11 = variantIndex();
                        int n11 = tableValue(l11, m11, 0);
                        int j11 = tableValue(10, n11, 0);
                        int i12 = tableValue(10, n11, 2);
                        Game.playSound(tableValue(10, n11, 6));
                        flags |= 0x100;
                        // Table 10 columns 0 then 2 play before state 19 is entered, and Game
                        // actor flag 64 is set.
                        playTransition(j11, i12, 19);
                        Game.setActorFlag(this, -1, 64);
                    } else
                    {
                        int l1;
                        if(waitTimer == 0 && (l1 = scriptIndex(local(3))) >= 0)
                        {
                            Game.prepareScript(l1);
                            Game.startScript(l1, true);
                        }
                    }
                    waitTimer = 1;
                } else
                {
                    waitTimer = 0;
                }
            }
            break;
        }

        // Contact trap over local(1)×local(2) cells: a hit in state 11 starts a 36-tick phase in
        // state 12 that hits every tick, then plays the sound and returns to state 11.
        case 11: // '\013'
        {
            int j8 = deviceIndex(type);
            int j11 = variantIndex();
            int j12 = tableValue(j8, j11, 0);
            int k12 = tableValue(10, j12, 3);
            int l12 = tableValue(10, j12, 0);
            int i13 = tableValue(10, j12, 2);
            int j13 = tableValue(10, j12, 1);
            int k13 = tableValue(j8, j11, 2);
            int l13 = tableValue(10, j12, 6);
            if(activeSlot == 0)
            {
                setAreaRect(bounds, x, y, local(1), local(2));
                setTiling(local(1), local(2), 22, 11, -22, 11);
                sprite.play(k12, true);
                activeSlot = 11;
            }
            if(holdAnimation(k12))
                break;
            if(handleState())
                break;
            if(activeSlot == 11)
            {
                // Hits use knockback 36 with the row from table column 2.
                if(hitUnits(k13, 36, false))
                {
                    counter = 36;
                    playTransition(l12, i13, 12);
                }
            } else
            if(activeSlot == 12)
            {
                hitUnits(k13, 36, false);
                counter--;
                if(counter <= 0)
                {
                    Game.playSound(l13);
                    playTransition(j13, k12, 11);
                }
            }
            break;
        }

        // Timed trap: state 11 waits local(3) scaled by 24/1000, then plays the sound and spends
        // 24 ticks in state 12 before table column 3 sets the next wait; the row comes from column
        // 2.
        case 12: // '\f'
        {
            int i14 = deviceIndex(type);
            int k14 = variantIndex();
            int l14 = tableValue(i14, k14, 0);
            int i15 = tableValue(10, l14, 3);
            int j15 = tableValue(10, l14, 0);
            int k15 = tableValue(10, l14, 2);
            int l15 = tableValue(10, l14, 1);
            int i16 = tableValue(i14, k14, 2);
            int j16 = tableValue(10, l14, 6);
            if(activeSlot == 0)
            {
                setAreaRect(bounds, x, y, local(1), local(2));
                setTiling(local(1), local(2), 22, 11, -22, 11);
                counter = (local(3) * 24 + 500) / 1000;
                sprite.play(i15, true);
                activeSlot = 11;
            }
            if(holdAnimation(i15))
                break;
            if(!handleState())
            {
                if(activeSlot == 11)
                {
                    counter--;
                    if(counter <= 0)
                    {
                        counter = 24;
                        Game.playSound(j16);
                        playTransition(j15, k15, 12);
                    }
                } else
                if(activeSlot == 12)
                {
                    counter--;
                    if(counter <= 0)
                    {
                        counter = tableValue(i14, k14, 3);
                        playTransition(l15, i15, 11);
                    }
                }
            }
            // Placed after the state code so hits land in every state but 11, including while a
            // transition (state 6) plays; knockback is 12.
            if(activeSlot != 11)
                hitUnits(i16, 12, false);
            break;
        }

        // On the action flag it emits its effect, fires, sets Game actor flag 8 and notifies
        // objectives of type 1047 with its tile id; either end state of fire fades it out.
        case 16: // '\020'
        {
            int k16 = deviceIndex(type);
            int l16 = variantIndex();
            int m16 = tableValue(k16, l16, 0);
            int i17 = tableValue(10, m16, 3);
            int j17 = tableValue(10, m16, 0);
            int k17 = tableValue(10, m16, 2);
            int l17 = tableValue(k16, l16, 2);
            int i18 = tableValue(k16, l16, 3);
            int j18 = tableValue(k16, l16, 4);
            int k18 = tableValue(10, m16, 6);
            if(activeSlot == 0)
            {
                sprite.play(i17, true);
                activeSlot = 13;
            }
            if(holdAnimation(i17))
                break;
            if(handleState())
                break;
            if(activeSlot == 13)
            {
                if(takeActionFlag(0x1000000))
                {
                    emitEffect(l17);
                    fire(i18, j18, j17, k17, k18);
                    Game.setActorFlag(this, -1, 8);
                    notifyObjectives(1047, tileId);
                }
                break;
            }
            if(activeSlot == 14)
            {
                flags |= 0x100;
                Game.setActorFlag(this, -1, 8);
                fadeOut();
                break;
            }
            if(activeSlot == 15)
            {
                flags |= 0x100;
                Game.setActorFlag(this, -1, 8);
                fadeOut();
            }
            break;
        }

        // Two-look device: local(1) = 0 shows table 10 column 3 and 1 shows column 0; locals 2 and
        // 3 give the footprint it marks.
        case 19: // '\023'
        {
            int j20 = deviceIndex(type);
            int k20 = variantIndex();
            int m20 = tableValue(j20, k20, 0);
            int l20 = tableValue(10, m20, 3);
            int i21 = tableValue(10, m20, 0);
            int j21 = local(1);
            int k21 = local(2);
            int l21 = local(3);
            if(activeSlot == 0)
            {
                if(j21 == 1)
                    sprite.play(i21, true);
                else
                if(j21 == 0)
                    sprite.play(l20, true);
                slotIndex = allocSlot(tileId);
                flags |= 0x1000000;
                markArea(k21, l21);
                activeSlot = 4;
            } else
            if(activeSlot == 1 && slotIndex != -1)
            {
                clearArea(k21, l21);
                slotOwners[slotIndex] = -1;
                slotIndex = -1;
            }
            // Re-plays the animation whenever local(1) no longer matches it, so setLocal1 alone
            // switches the look.
            if(j21 == 0 && sprite.anim.index() != l20)
                sprite.play(l20, true);
            else
            if(j21 == 1 && sprite.anim.index() != i21)
                sprite.play(i21, true);
            // The action flag runs the quest helpers attached to this tile id.
            if(takeActionFlag(0x1000000))
                runHelpers(tileId);
            break;
        }

        default:
            break;
        }
        // Shared end of every tick that leaves the switch normally.
        updateBounds();
        clearActionFlags();
    }

    public boolean isOpenFor(Unit lo)
    {
        // True only for the player, kinds 6 and 7, and state 13.
        if(lo == Game.player && (kind == 7 || kind == 6) && activeSlot == 13)
            return true;
        else
            return false;
    }

    /**
     * Stores the column and row counts with steps 22, 11 for the outer loop and -22, 11 for the
     * inner loop of draw.
     */
    private void setTiling(int i1, int j1, int k1, int l1, int i2, int j2)
    {
        if(m_pCardinalNeighbors == null)
            m_pCardinalNeighbors = new short[6];
        m_pCardinalNeighbors[0] = (short)i1;
        m_pCardinalNeighbors[1] = (short)j1;
        m_pCardinalNeighbors[2] = 22;
        m_pCardinalNeighbors[3] = 11;
        m_pCardinalNeighbors[4] = -22;
        m_pCardinalNeighbors[5] = 11;
    }

    void draw(Graphics graphics)
    {
        // Flag 0x200 paints the sprite once at the actor's position and skips everything else.
        if((flags & 0x200) != 0)
        {
            if(sprite == null || sprite.anim.frameSet() == null)
                return;
            sprite.setPosition(x, y);
            sprite.paint(graphics);
            return;
        }
        // Flag bit 4 paints the sprite over the tiling grid, then a status icon above the box.
        if((flags & 4) != 0)
        {
            if(sprite == null || sprite.anim.frameSet() == null)
                return;
            sprite.setMode(3);
            sprite.variant = dir;
            int j1 = x;
            int k1 = y;
            // Without tiling, one copy is painted; with 2 columns and 3 rows, copies go to (x, y),
            // (x-22, y+11), (x-44, y+22), then the next column starts at (x+22, y+11).
            short j2 = m_pCardinalNeighbors == null ? (short)1 : m_pCardinalNeighbors[0];
            short k2 = m_pCardinalNeighbors == null ? (short)1 : m_pCardinalNeighbors[1];
            short l2 = m_pCardinalNeighbors == null ? (short)0 : m_pCardinalNeighbors[2];
            short i3 = m_pCardinalNeighbors == null ? (short)0 : m_pCardinalNeighbors[3];
            short j3 = m_pCardinalNeighbors == null ? (short)0 : m_pCardinalNeighbors[4];
            short k3 = m_pCardinalNeighbors == null ? (short)0 : m_pCardinalNeighbors[5];
            int l1 = j1;
            int i2 = k1;
            for(int i4 = 0; i4 < j2; i4++)
            {
                for(int l3 = 0; l3 < k2; l3++)
                {
                    sprite.setPosition(j1, k1);
                    sprite.paint(graphics);
                    j1 += j3;
                    k1 += k3;
                }

                l1 += l2;
                i2 += i3;
                j1 = l1;
                k1 = i2;
            }

            // Icons go by priority: a Game task on this tile, an active helper quest, a mark
            // (Units only), then type 7. Facing the player picks the animated icon, which is
            // restarted if already playing; an active unit of kind 6 or 7 drops that for helper
            // and mark icons. Icons sit 5 pixels above _bounds, so _bounds must have been built.
            if(!Game.isCutscene())
            {
                boolean flag = Game.player.faces(this);
                Frame lb = sprite.anim.frameSet();
                // Marker 0 of the current frame gives the x offset for helper and mark icons, 0
                // when the frame has none.
                int i_825_ = lb.markerIndex(sprite.anim.index(), 0);
                int ai[] = lb.markerPoint(i_825_);
                int j_826_ = 0;
                if(ai != null)
                    j_826_ = ai[0];
                boolean flag1 = Unit.active != null && (Unit.active.kind == 6 || Unit.active.kind == 7);
                if(Game.hasTask(tileId, 1))
                {
                    if(flag)
                    {
                        if(Game.icons[5].anim.index() != 5)
                            Game.icons[5].play(5, true);
                        else
                            Game.icons[5].restart();
                        Game.icons[5].setPosition(x, _bounds[1] - 5);
                        Game.icons[5].paint(graphics);
                    } else
                    {
                        Game.icons[4].play(4, true);
                        Game.icons[4].setPosition(x, _bounds[1] - 5);
                        Game.icons[4].paint(graphics);
                    }
                } else
                if(hasActiveHelper(tileId, 1))
                {
                    if(flag && !flag1)
                    {
                        if(Game.icons[1].anim.index() != 1)
                            Game.icons[1].play(2, true);
                        else
                            Game.icons[1].restart();
                        Game.icons[1].setPosition(x + j_826_, _bounds[1] - 5);
                        Game.icons[1].paint(graphics);
                    } else
                    {
                        Game.icons[0].play(0, true);
                        Game.icons[0].setPosition(x + j_826_, _bounds[1] - 5);
                        Game.icons[0].paint(graphics);
                    }
                } else
                if(this instanceof Unit && hasMark(tileId))
                {
                    if(flag && !flag1)
                    {
                        if(Game.icons[13].anim.index() != 13)
                            Game.icons[13].play(14, true);
                        else
                            Game.icons[13].restart();
                        Game.icons[13].setPosition(x + j_826_, _bounds[1] - 5);
                        Game.icons[13].paint(graphics);
                    } else
                    {
                        Game.icons[12].play(12, true);
                        Game.icons[12].setPosition(x + j_826_, _bounds[1] - 5);
                        Game.icons[12].paint(graphics);
                    }
                } else
                if(type == 7)
                {
                    if(flag)
                    {
                        if(Game.icons[9].anim.index() != 10)
                            Game.icons[9].play(10, true);
                        else
                            Game.icons[9].restart();
                        Game.icons[9].setPosition(x, _bounds[1] - 5);
                        Game.icons[9].paint(graphics);
                    } else
                    {
                        Game.icons[8].play(8, true);
                        Game.icons[8].setPosition(x, _bounds[1] - 5);
                        Game.icons[8].paint(graphics);
                    }
                }
            }
        }
        // Units end here; only non-Unit actors of types 14 and 17 paint their overlay.
        if(this instanceof Unit)
            return;
        if(sprite == null || type != 14 && type != 17)
        {
            return;
        } else
        {
            prepareDraw();
            sprite.paintOverlay(graphics);
            sprite.endOverlay();
            return;
        }
    }

    void prepareDraw()
    {
        // Uses the frame-accurate box when updateBounds has built one.
        short as[] = _bounds == null ? bounds : _bounds;
        sprite.setArea(as, cellX(), cellY(), 0);
    }

    /**
     * Returns true when the current state used this tick, so the device code after it must be
     * skipped. States 3 and 4 always return true; 14 and 15 return false while the device is on
     * screen so its own code still runs.
     */
    private boolean handleState()
    {
        boolean flag1 = true;
        switch(activeSlot)
        {
        case 3: // '\003'
        case 4: // '\004'
            flag1 = true;
            break;

        case 5: // '\005'
            if(sprite.isFaded())
                remove();
            flag1 = true;
            break;

        case 6: // '\006'
            if(sprite.isTransitionDone())
                activeSlot = pendingTarget;
            flag1 = true;
            break;

        case 9: // '\t'
        {
            // Steering ends when either axis is reached. Waypoint action type 1 plays
            // routeBuffer[3] and waits the parameter scaled by 24/1000 in state 10; any other type
            // moves on to the next waypoint at once.
            loadWaypoint(targetSlot);
            if((steerTo(waypoint[1] << 8, waypoint[2] << 8) & 3) != 0)
            {
                loadWaypoint(targetSlot);
                int j1 = waypoint[4];
                int k1 = waypoint[5];
                switch(j1)
                {
                case 1: // '\001'
                    sprite.play(routeBuffer[3], true);
                    counter = (k1 * 24 + 500) / 1000;
                    activeSlot = 10;
                    break;

                default:
                    followWaypoint(waypoint[3]);
                    break;
                }
            }
            flag1 = true;
            break;
        }

        case 10: // '\n'
            loadWaypoint(targetSlot);
            switch(waypoint[4])
            {
            case 1: // '\001'
                counter--;
                if(counter <= 0)
                    followWaypoint(waypoint[3]);
                break;

            default:
                break;
            }
            flag1 = true;
            break;

        case 14: // '\016'
        case 15: // '\017'
        {
            // Kind data columns 2 and 3 are passed with the cached box to Game.rectVisible; a box
            // that fails it removes the actor.
            int j2 = kindValue(2);
            int k2 = kindValue(3);
            if(!Game.rectVisible(Game.cacheBounds[cacheId], j2, k2))
            {
                remove();
                flag1 = true;
            } else
            {
                flag1 = false;
            }
            break;
        }

        default:
            flag1 = false;
            break;
        }
        return flag1;
    }

    /**
     * Plays i1 then j1 and waits in state 6; handleState enters k1 once the sprite reports the
     * transition done.
     */
    private void playTransition(int i1, int j1, int k1)
    {
        sprite.transition(i1, j1);
        pendingTarget = k1;
        activeSlot = 6;
    }

    /**
     * Nothing happens while the player is gone. Kind 11 without a script opens a dialog: with
     * local(7) set it names one target, else locals 5 and 6 plus a portrait; local(8) picks the
     * message, with a default when it is not positive. Otherwise the script is started outside
     * cutscenes. Both branches end in state 8.
     */
    private void trigger()
    {
        if(Game.player.isGone())
            return;
        int i1 = local(2);
        if(kind == 11 && i1 < 0)
        {
            int i4 = -1;
            int j1 = local(7);
            int flag;
            int j2;
            int k2;
            if(j1 != -1)
            {
                flag = 0;
                j2 = j1;
                k2 = -1;
            } else
            {
                flag = 1;
                j2 = local(5);
                k2 = local(6);
            }
            int l3;
            if((l3 = local(8)) <= 0)
                if(j1 != -1)
                {
                    l3 = 6151;
                } else
                {
                    l3 = 6150;
                    i4 = Game.dialogValue(j2, 3);
                }
            Game.setPortrait(0, i4);
            Game.openDialog(l3, 11, 13, flag, j2, k2);
        } else
        if(i1 >= 0 && !Game.isCutscene())
        {
            Game.startScript(local(2), false);
            int l2;
            // local(3) below 0 removes the trigger, above 0 sets the delay scaled by 24/1000, and
            // 0 lets state 8 return to detection on the next tick.
            if((l2 = local(3)) < 0)
                remove();
            else
            if(l2 > 0)
            {
                flags |= 0x100;
                counter = (l2 * 24 + 500) / 1000;
            }
        }
        activeSlot = 8;
    }

    /**
     * Box of a k1×l1 cell area whose first cell holds (i1, j1-11): left from the last row's first
     * column minus 22, top from the first cell, right from the first row's last column plus 22,
     * bottom from the last cell plus 22.
     */
    public static void setAreaRect(short as[], int i1, int j1, int k1, int l1)
    {
        int i2 = Game.toCellX(i1, j1 - 11);
        int j2 = Game.toCellY(i1, j1 - 11);
        int k2 = (i2 + k1) - 1;
        int l2 = (j2 + l1) - 1;
        setRect(as, Game.toPixelX(i2, l2) - 22, Game.toPixelY(i2, j2), Game.toPixelX(k2, j2) + 22, Game.toPixelY(k2, l2) + 22);
    }

    private int scriptIndex(int i1)
    {
        // Ids at or below 0 mean no script and give -1; others are grouped with this actor's group
        // and looked up in Game.scriptSlot.
        int j1 = -1;
        if(i1 > 0)
            j1 = Game.scriptSlot(toOwnGroup(i1));
        return j1;
    }

    public static void initPending()
    {
        // The 16-entry array is allocated once; later calls only empty it.
        if(pendingActors == null)
            pendingActors = new Actor[16];
        clearPending();
    }

    public static void clearPending()
    {
        for(int i1 = 0; i1 < pendingCount; i1++)
            pendingActors[i1] = null;

        pendingCount = 0;
    }

    /**
     * Swap-removes entry i1: the last entry fills the gap, so order is not kept; a negative index
     * is ignored. With flag the removed chest also has 0x100 cleared and is removed.
     */
    private static void removePending(int i1, boolean flag)
    {
        if(i1 >= 0)
        {
            Actor lo = pendingActors[i1];
            pendingActors[i1] = pendingActors[--pendingCount];
            if(flag)
            {
                lo.flags &= 0xfffffeff;
                lo.remove();
            }
        }
    }

    /**
     * Loot entry fields: 0 item text, 1 optional prefix text, 4 loot kind, 6 and 7 amount range.
     * Kind 11 adds gold with a popup; other kinds build a reward text from the chest level and
     * show a message, then kind 12 closes dialog and menu while others go to screen 0. Badge 128
     * is added once and a sound for the kind plays.
     */
    public final void collect()
    {
        int i1 = local(0);
        int j1 = Game.chestEntry(Game.chests, i1, 0);
        int k1 = Game.lootField(j1, 0);
        int i2 = Game.lootField(j1, 1);
        int k2 = Game.lootField(j1, 4);
        Game.describeChest(Game.chests[i1], Game.messageArgs);
        if(k2 == 11)
        {
            int j3 = Game.lootField(j1, 6);
            // Random base between min and max, scaled by hero stat 167: min 10, max 20, roll 5
            // gives 15, and stat 25600 gives 15 × 256 >> 8 = 15. The stat is divided by 100 first,
            // so values below 100 give 0.
            int l5 = (j3 + Game.random(Game.lootField(j1, 7) - j3 + 1)) * (Game.hero().stat(167) / 100) >> 8;
            if(Game.player.lootPopup != null)
                Game.player.lootPopup.dismiss();
            Game.player.lootPopup = Game.createLoot(k1, l5, 4, x, bounds[1]);
            Unit.addGold(l5);
        } else
        {
            if(k1 >= 0)
            {
                int l2 = Game.chestLevel(Game.chests, i1);
                Unit lo1 = Game.player;
                // Chest level is clamped to 0..4, choosing one of five text ids before and after
                // the item name.
                int i3 = Game.clamp(l2, 0, 4);
                int k4 = i3 + 6211;
                int i5 = i3 + 6216;
                Game.clearText();
                Game.appendText(k4);
                if(i2 >= 0)
                    Game.appendText(i2);
                Game.appendText(k1);
                Game.appendText(i5);
                Game.showReward(lo1, 0, 0);
            }
            Game.showMessage(Game.dialogBox, 2, Game.messageArgs, 26);
            if(k2 == 12)
            {
                Game.clearDialog();
                Game.closeMenu();
            } else
            {
                Game.setScreen(0);
            }
        }
        if(!Game.player.hasBadge(128))
            Game.player.addBadge(128);
        if(k2 == 11)
            Game.playSound(34);
        else
            Game.playSound(35);
    }

    public static void showEmptyMessage()
    {
        // Fills the shared message arguments with fixed values and shows them in the dialog box.
        Game.messageArgs[0] = 174;
        Game.messageArgs[1] = -1;
        Game.messageArgs[4] = -1;
        Game.messageArgs[5] = 1;
        Game.messageArgs[6] = 0;
        Game.messageArgs[7] = -1;
        Game.messageArgs[8] = -1;
        Game.showMessage(Game.dialogBox, 2, Game.messageArgs, 26);
    }

    /**
     * Tables are read back to back, so the order of these calls must match the data; each one
     * takes 4 bytes of row count plus 4 bytes per cell.
     */
    static void loadTables(byte abyte0[])
    {
        tables = new int[12][];
        int i1 = 0;
        i1 = loadTable(6, 12, abyte0, i1);
        i1 = loadTable(3, 2, abyte0, i1);
        i1 = loadTable(9, 3, abyte0, i1);
        i1 = loadTable(11, 4, abyte0, i1);
        i1 = loadTable(10, 7, abyte0, i1);
        i1 = loadTable(5, 5, abyte0, i1);
        i1 = loadTable(7, 2, abyte0, i1);
        i1 = loadTable(2, 6, abyte0, i1);
        i1 = loadTable(1, 4, abyte0, i1);
        i1 = loadTable(4, 3, abyte0, i1);
        i1 = loadTable(0, 3, abyte0, i1);
        loadTable(8, 1, abyte0, i1);
    }

    // table layout: [0] = columns per row, then rows of ints
    private static int loadTable(int i1, int j1, byte abyte0[], int k1)
    {
        // Row count comes first; column count j1 is fixed by the caller and stored in entry 0.
        // Returns the offset after the table.
        int l1 = Game.readInt(abyte0, k1);
        k1 += 4;
        int i2 = l1 * j1;
        tables[i1] = new int[i2 + 1];
        tables[i1][0] = j1;
        for(int j2 = 1; j2 <= i2; j2++)
        {
            tables[i1][j2] = Game.readInt(abyte0, k1);
            k1 += 4;
        }

        return k1;
    }

    private static int tableValue(int i1, int j1, int k1)
    {
        // Entry 0 holds the column count, so row j1 column k1 sits at cols × j1 + 1 + k1: table 10
        // with 7 columns gives index 7 × 2 + 1 + 3 = 18 for row 2, column 3.
        return tables[i1][tables[i1][0] * j1 + 1 + k1];
    }

    /**
     * Runs a Game script on every call with register 5 = device index and register 4 = local(0),
     * and returns register 4 as the row into the device's table.
     */
    private int variantIndex()
    {
        int i1 = local(0);
        Game.beginScript();
        Game.setRegister(5, deviceIndex(type));
        Game.setRegister(4, i1);
        Game.runScript();
        return Game.getRegister(4);
    }

    public static boolean isDeviceType(int i1)
    {
        // Types 11 to 19 inclusive are devices; deviceIndex maps them to tables 0..8.
        if(i1 >= 11 && i1 <= 19)
            return true;
        else
            return false;
    }

    public static int deviceIndex(int i1)
    {
        return i1 - 11;
    }

    private boolean holdAnimation(int i1)
    {
        // While flag 0x10 is set the given animation is kept playing and the caller stops its work
        // for this tick.
        if((flags & 0x10) != 0)
        {
            if(sprite.anim.index() != i1)
                sprite.play(i1, true);
            return true;
        } else
        {
            return false;
        }
    }

    public static int deviceValue(int i1, int j1, int k1)
    {
        // Follows the device's row j1 into table 10 and returns column k1.
        int l1 = deviceIndex(i1);
        return tableValue(10, tableValue(l1, j1, 0), k1);
    }

    /**
     * Scans the local(1)×local(2) footprint from the actor's cell for an actor whose team passes
     * the filter in table 11 column 0, knocks it back by j1 and damages it unless invulnerable.
     * Returns whether anything was found, invulnerable units included.
     */
    private boolean hitUnits(int i1, int j1, boolean flag)
    {
        int k3 = cellX();
        int j4 = cellY();
        int j1_889_ = local(1);
        int i2_890_ = local(2);
        int i1_891_ = k3 + j1_889_;
        int k2_892_ = j4 + i2_890_;
        boolean flag_893_ = false;
        Actor obj = null;
        do
        {
            int j3 = tableValue(11, i1, 0);
            Actor obj1 = obj;
            Actor found = null;
outer:
            for(int k = k3; k < i1_891_; k++)
            {
                for(int l = j4; l < k2_892_; l++)
                {
                    Actor obj2;
                    if((obj2 = actorAt(k, l)) == null || obj2 == obj1)
                        continue;
                    int i2 = obj2.team();
                    // Filter 4 accepts any team and others need an exact match; team 0 is never
                    // hit.
                    if((j3 != 4 && j3 != i2) || i2 == 0)
                        continue;
                    int k1 = obj2.cellX();
                    int l1 = obj2.cellY();
                    // Only the cell a unit stands in counts, so a unit covering several cells is
                    // found once per pass.
                    if(k1 != k || l1 != l)
                        continue;
                    found = obj2;
                    break outer;
                }

            }

            obj = found;
            if(obj != null)
            {
                boolean stun = false;
                Unit lo = (Unit)obj;
                if(!lo.isInvulnerable())
                {
                    if(stun)
                    {
                        lo.raiseActionFlag(0x800000);
                        lo.freeze(0x7fffffff);
                    }
                    lo.knockBack(j1);
                    damageUnit(i1, lo);
                }
                flag_893_ = true;
                // The next pass starts from the hit unit's cell with the far corner unchanged and
                // skips the unit just hit; it loops until a pass finds nobody.
                k3 = obj.cellX();
                j4 = obj.cellY();
            }
        } while(obj != null);
        return flag_893_;
    }

    private static void damageUnit(int i1, Unit lo)
    {
        // Damage is table 11 column 2 as the minimum and column 1 as the maximum, both shifted up
        // by 8, plus a Game.random draw over the span max − min + 1.
        int j1 = tableValue(11, i1, 2) << 8;
        lo.damage(j1 + Game.random((tableValue(11, i1, 1) << 8) - j1 + 1), 0x20000);
    }

    final void setOpen(boolean flag)
    {
        // Already in the requested state, the call only clears 0x100. setOpen(true) plays columns
        // 0 then 2 into state 14; setOpen(false) plays columns 1 then 3 into state 13 and marks
        // the footprint at once.
        if(flag && activeSlot == 14 && (flags & 0x40) != 0 || !flag && activeSlot == 13 && (flags & 0x40) == 0)
        {
            flags &= 0xfffffeff;
            return;
        }
        int i1 = deviceIndex(type);
        int j1 = variantIndex();
        int k1 = tableValue(i1, j1, 0);
        int l1 = tableValue(10, k1, 1);
        int i2 = tableValue(10, k1, 3);
        int k2 = tableValue(10, k1, 0);
        int l2 = tableValue(10, k1, 2);
        int i3 = tableValue(10, k1, 6);
        if(flag)
        {
            Game.playSound(i3);
            playTransition(k2, l2, 14);
        } else
        {
            int j3 = local(1);
            int k3 = local(2);
            Game.playSound(i3);
            playTransition(l1, i2, 13);
            markArea(j3, k3);
        }
        flags |= 0x100;
    }

    private boolean conditionMet(int i1)
    {
        // Code 2 checks the player's cell against this actor's cell; 65537 consumes action flag
        // 0x1000000; any other code is false.
        switch(i1)
        {
        case 2: // '\002'
        {
            int j1 = cellX();
            int k1 = cellY();
            int l1 = Game.player.cellX();
            int i2 = Game.player.cellY();
            if(j1 == l1 && k1 == i2)
                return true;
            else
                return false;
        }

        case 65537:
            return takeActionFlag(0x1000000);

        default:
            return false;
        }
    }

    /**
     * Runs local(4)'s script, resets the countdown, plays the sound and transition from column 1
     * to column 3 into state 18, and clears Game actor flag 64.
     */
    private void rearm()
    {
        int i1;
        if((i1 = scriptIndex(local(4))) >= 0)
        {
            Game.prepareScript(i1);
            Game.startScript(i1, true);
        }
        counter = 0;
        int j1 = deviceIndex(type);
        int k1 = variantIndex();
        int m1 = tableValue(j1, k1, 0);
        int i2 = tableValue(10, m1, 3);
        int j2 = tableValue(10, m1, 1);
        Game.playSound(tableValue(10, m1, 6));
        flags |= 0x100;
        playTransition(j2, i2, 18);
        Game.clearActorFlag(this, -1, 64);
    }

    /**
     * A Game.random draw at or below threshold i1 is a hit: the player takes damage from table 9
     * row j1 when within distance 1 of its destination, a particle may spawn, and the device goes
     * to state 15. A miss plays sound i2 and goes to state 14.
     */
    private void fire(int i1, int j1, int k1, int l1, int i2)
    {
        Unit.lastTarget = null;
        Unit.alerted = true;
        int j2 = Game.random(0x6401);
        int k2 = 14;
        if(j2 <= i1)
        {
            int l2 = tableValue(9, j1, 2);
            int k3 = tableValue(9, j1, 1);
            if(Game.distance(cellX(), cellY(), Game.player.destX, Game.player.destY) <= 1)
                damageUnit(l2, Game.player);
            if(k3 != -1)
                Game.spawnParticle(k3, x, y);
            k2 = 15;
        } else
        {
            Game.playSound(i2);
        }
        playTransition(k1, l1, k2);
    }

    private void emitEffect(int i1)
    {
        Game.spawnEffect(i1, x, y);
    }

    private void breakApart()
    {
        // changeStage(5) only takes effect while an effect is running.
        flags |= 0x100;
        changeStage(5);
        clearOwnCell();
    }

    /**
     * Fades the sprite out over 24 steps; state 5 removes the actor once the fade ends.
     */
    private void fadeOut()
    {
        flags |= 0x100;
        sprite.fade(255, 0, 24);
        activeSlot = 5;
        clearOwnCell();
    }

    /**
     * In state 4 escapeLatch turns true on the first tick the player is near enough (unit type
     * value 3), facing this actor and free to act, and stays true while that holds; otherwise and
     * in state 1 it goes back to false.
     */
    public final void updatePrompt()
    {
        if(activeSlot == 4)
        {
            if(Game.distance(tileX, tileY, Game.player.tileX, Game.player.tileY) < Unit.typeValue(Game.cacheUnit(cacheId), 3) && !Game.isCutscene() && !Game.isPaused() && !Game.isBusy(tileId) && Game.player.faces(this) && !hasActiveHelper(tileId, 1))
            {
                if(!escapeLatch)
                {
                    escapeLatch = true;
                    return;
                }
            } else
            {
                escapeLatch = false;
            }
            return;
        }
        if(activeSlot == 1)
            escapeLatch = false;
    }

    /**
     * Hands the cache entry to Game.consumeCache and sets flag 0x20, which isGone reads.
     */
    protected final void consume(int i1)
    {
        Game.consumeCache(cacheId, i1);
        flags &= 0xfffffeff;
        flags |= 0x20;
    }

    protected final boolean isMoving()
    {
        // Needs the motion array, so only actors with flag 0x400000 may call this.
        if(motion[2] != 0 || motion[3] != 0)
            return true;
        else
            return false;
    }

    /**
     * Hooks with default answers; Unit code branches on isLarge, unitType and team.
     */
    boolean canCollide()
    {
        return true;
    }

    int unitType()
    {
        return -1;
    }

    public boolean isLarge()
    {
        return false;
    }

    public boolean isFocused()
    {
        return this == Game.npc;
    }

    public boolean isSpecial()
    {
        return false;
    }

    public final boolean isUnit()
    {
        return this instanceof Unit;
    }

    boolean isGone()
    {
        // Gone when flag 0x20 is set locally or Game reports actor flag 0 for this actor.
        return (flags & 0x20) != 0 || Game.hasActorFlag(this, 0);
    }

    protected void remove()
    {
        // Dynamic actors are marked with flag 0x20 locally, others through Game actor flag 32.
        flags &= 0xfffffeff;
        if(isDynamic())
            flags |= 0x20;
        else
            Game.setActorFlag(this, -1, 32);
    }

    public final short[] getBounds()
    {
        return _bounds != null ? _bounds : bounds;
    }

    /**
     * Grows the box to width i1 and height j1 around its bottom edge: from all zeros,
     * resizeBounds(64, 64) gives -32, -64, 32, 0. An odd width change grows by one less, since
     * only half of it, rounded down, is added to each side.
     */
    private void resizeBounds(int i1, int j1)
    {
        int k1 = i1 - boundsWidth();
        int l1 = j1 - boundsHeight();
        bounds[0] -= (short)(k1 >> 1);
        bounds[1] -= (short)l1;
        bounds[2] += (short)(k1 >> 1);
    }

    public final int team()
    {
        // Units use stat 1, other actors kind data column 12; hitUnits never hits team 0.
        return isUnitKind(kind) ? ((Unit)this).stat(1) : kindValue(12);
    }

    private int boundsWidth()
    {
        return bounds[2] - bounds[0];
    }

    private int boundsHeight()
    {
        return bounds[3] - bounds[1];
    }

    final void changeStage(int i1)
    {
        // Acts only when the stage changes while an effect runs: stop it, stop the extra layers,
        // switch stage, start the new effect, then restart the layers; without a running effect
        // stage stays as it was.
        if(stage != i1 && effectHandle != -1)
        {
            Game.stopEffect(stage, effectHandle);
            effectHandle = -1;
            syncLayerEffects();
            stage = i1;
            effectHandle = Game.startEffect(stage, 2, tileId);
            syncLayerEffects();
        }
    }

    // extra layers follow the main effect: stopped without it, restarted with it
    private void syncLayerEffects()
    {
        // Layer 0 is skipped because its effect is the one in effectHandle.
        if(layers != null && layers.length > 1)
        {
            int i1 = 1;
            if(effectHandle == -1)
            {
                for(; i1 < layerCount; i1++)
                {
                    if(layers[i1] != null && layers[i1].loopHandle != -1)
                        Game.stopEffect(layers[i1].loopId, layers[i1].loopHandle);
                    layers[i1].loopHandle = -1;
                }

            } else
            {
                for(; i1 < layerCount; i1++)
                    if(layers[i1] != null && layers[i1].loopHandle == -1)
                        layers[i1].loopHandle = Game.startEffect(layers[i1].loopId, 3, layers[i1].handle);

            }
        }
    }

    public final void setSpriteVisible(boolean flag)
    {
        sprite.setVisible(flag);
    }

    public final void tickCooldown()
    {
        if(cooldown > 0)
            cooldown--;
    }

    public final boolean isReady()
    {
        return cooldown == 0;
    }

    public final void startCooldown()
    {
        cooldown = 12;
    }

    protected final void clearActionFlags()
    {
        // Run at the end of each tick so events not consumed that tick are lost, except the bits
        // in 0x910000.
        actionFlags &= 0x910000;
    }

    protected final boolean takeActionFlag(int i1)
    {
        // Reads and clears the bits in one step, so each raised event is seen by one caller only.
        boolean flag = (actionFlags & i1) != 0;
        actionFlags &= ~i1;
        return flag;
    }

    protected final void raiseActionFlag(int i1)
    {
        actionFlags |= i1;
    }

    static void initTriggers(int i1)
    {
        // Sized for all records of the level; addTrigger writes at triggerCount without growing
        // the array.
        triggers = new int[i1 * 5];
        triggerCount = 0;
    }

    static void clearTriggers()
    {
        triggers = null;
        triggerCount = 0;
    }

    /**
     * Reads 5 little-endian signed 16-bit values, e.g. bytes 0x34, 0x12 give 0x1234 and 0xFF, 0xFF
     * give -1, then groups field 0; returns the new record's index.
     */
    static int addTrigger(byte abyte0[], int i1, int j1)
    {
        int k1 = triggerCount * 5;
        for(int l1 = 0; l1 < 5; l1++)
            triggers[k1 + l1] = (short)(abyte0[i1 + (l1 << 1)] & 0xff | (abyte0[i1 + (l1 << 1) + 1] & 0xff) << 8);

        triggers[k1] = applyGroup(j1, triggers[k1]);
        return triggerCount++;
    }

    static void initWaypoints(int i1)
    {
        waypoints = new int[i1 * 6];
        waypointCount = 0;
    }

    static void clearWaypoints()
    {
        waypoints = null;
        waypointCount = 0;
    }

    /**
     * Reads 6 values, snaps x and y to their cell's pixel anchor 11 pixels higher, and groups the
     * id; field 3 keeps the next waypoint's id until linkWaypoints.
     */
    static int addWaypoint(byte abyte0[], int i1, int j1)
    {
        int k1 = waypointCount * 6;
        for(int l1 = 0; l1 < 6; l1++)
            waypoints[k1 + l1] = (short)(abyte0[i1 + (l1 << 1)] & 0xff | (abyte0[i1 + (l1 << 1) + 1] & 0xff) << 8);

        int i2 = waypoints[k1 + 1];
        int j2 = waypoints[k1 + 2];
        int k2 = Game.toCellX(i2, j2);
        int l2 = Game.toCellY(i2, j2);
        int i3 = Game.toPixelX(k2, l2);
        int j3 = Game.toPixelY(k2, l2);
        j3 -= 11;
        waypoints[k1 + 1] = i3;
        waypoints[k1 + 2] = j3;
        waypoints[k1] = applyGroup(j1, waypoints[k1]);
        return waypointCount++;
    }

    private static void loadWaypoint(int i1)
    {
        // Copies record i1 into the shared waypoint array.
        int j1 = i1 * 6;
        for(int k1 = 0; k1 < 6; k1++)
            waypoint[k1] = waypoints[j1 + k1];

    }

    // replaces each waypoint's next-id field with the index of that waypoint
    public static void linkWaypoints()
    {
        // Must run once after every addWaypoint and before followWaypoint, which treats field 3 as
        // an index; unresolved or non-positive ids become -1. With ids 7 and 9 at indices 0 and 1,
        // a next id of 9 becomes 1.
        int i1 = waypointCount * 6;
        for(int j1 = 3; j1 < i1; j1 += 6)
        {
            int k1 = -1;
            int l1;
            if((l1 = waypoints[j1]) > 0)
            {
                int i2 = waypointCount * 6;
                int j2 = 0;
                for(int k2 = 0; k2 < i2; k2 += 6)
                {
                    if(waypoints[k2] == l1)
                    {
                        k1 = j2;
                        break;
                    }
                    j2++;
                }

            }
            waypoints[j1] = (short)k1;
        }

    }

    public static void initMarkers(int i1)
    {
        markers = new int[i1 * 3];
        markerCount = 0;
    }

    public static void clearMarkers()
    {
        markers = null;
        markerCount = 0;
    }

    public static int addMarker(byte abyte0[], int i1, int j1)
    {
        // Reads 3 values (id, x, y) and groups the id; returns the marker's index.
        int k1 = markerCount * 3;
        for(int l1 = 0; l1 < 3; l1++)
            markers[k1 + l1] = (short)(abyte0[i1 + (l1 << 1)] & 0xff | (abyte0[i1 + (l1 << 1) + 1] & 0xff) << 8);

        markers[k1] = applyGroup(j1, markers[k1]);
        return markerCount++;
    }

    private static void loadMarker(int i1)
    {
        int j1 = i1 * 3;
        for(int k1 = 0; k1 < 3; k1++)
            marker[k1] = markers[j1 + k1];

    }

    private static int markerX(int i1)
    {
        loadMarker(i1);
        return marker[1];
    }

    private static int markerY(int i1)
    {
        loadMarker(i1);
        return marker[2];
    }

    public static int getMarkerX(int i1)
    {
        int j1 = -1;
        int k1;
        if((k1 = findMarker(i1)) != -1)
            j1 = markerX(k1);
        return j1;
    }

    public static int getMarkerY(int i1)
    {
        int j1 = -1;
        int k1;
        if((k1 = findMarker(i1)) != -1)
            j1 = markerY(k1);
        return j1;
    }

    private static int findMarker(int i1)
    {
        // Ids at or below 0 never match; otherwise the index of the first marker with that id, or
        // -1.
        if(i1 <= 0)
            return -1;
        int j1 = markerCount * 3;
        int k1 = 0;
        for(int l1 = 0; l1 < j1; l1 += 3)
        {
            if(markers[l1] == i1)
                return k1;
            k1++;
        }

        return -1;
    }

    public static void moveToMarker(int i1, int j1)
    {
        // Moves the actor found by id to the marker's cell anchor, 11 pixels lower, in 8.8 fixed
        // point; unknown actors or markers leave everything unchanged.
        int k1 = findMarker(j1);
        Actor lo;
        if(i1 > 0 && k1 != -1 && (lo = Game.findActor(i1, false)) != null)
        {
            int l1 = markerX(k1);
            int i2 = markerY(k1);
            int j2 = Game.toCellX(l1, i2);
            int k2 = Game.toCellY(l1, i2);
            lo.moveTo(Game.toPixelX(j2, k2) << 8, Game.toPixelY(j2, k2) + 11 << 8);
        }
    }

    /**
     * With an index, sets acceleration along the unit vector to the waypoint and velocity limits
     * from routeBuffer, then steers in state 9. For a step 30, 40 of length 50 the vector is 153,
     * 204 in 8.8; scale 256 gives acceleration 153, 204, and limit scale 512 gives ±306, ±408. A
     * zero distance leaves the actor stopped. A negative index ends the route.
     */
    private void followWaypoint(int i1)
    {
        if(i1 >= 0)
        {
            targetSlot = i1;
            routeBuffer[2] = 0;
            routeBuffer[3] = 0;
            sprite.play(routeBuffer[2], true);
            short s1 = routeBuffer[0];
            short s2 = routeBuffer[1];
            loadWaypoint(targetSlot);
            int j1 = waypoint[1] - x;
            int k1 = waypoint[2] - y;
            int l1 = j1 * j1 + k1 * k1;
            stopMotion();
            if(l1 != 0)
            {
                int i2 = Game.sqrt(l1);
                int j2 = (j1 << 8) / i2;
                int k2 = (k1 << 8) / i2;
                motion[0] = s1 * j2 >> 8;
                motion[1] = s1 * k2 >> 8;
                int l2 = Math.abs(s2 * j2 >> 8);
                int i3 = Math.abs(s2 * k2 >> 8);
                motion[6] = -l2;
                motion[7] = l2;
                motion[8] = -i3;
                motion[9] = i3;
            }
            activeSlot = 9;
            return;
        }
        short s = routeBuffer[4];
        short s3 = routeBuffer[5];
        if(s >= 0)
            sprite.play(s, true);
        activeSlot = s3;
        routeBuffer = null;
    }

    public static void initEvents(int i1)
    {
        // Sized for all records; addEvent writes at eventCount without growing.
        events = new int[i1 * 7];
        eventCount = 0;
    }

    public static void clearEvents()
    {
        events = null;
        eventCount = 0;
    }

    /**
     * Stores the 7 values only when field 3 is -1 or names a set flag, and keeps the record only
     * if no stored event has the same field 5; otherwise the count stays and the next add
     * overwrites it. Returns the count after the add.
     */
    public static int addEvent(byte abyte0[], int i1, boolean flag, int j1)
    {
        short word0;
        if((word0 = (short)(abyte0[i1 + 6] & 0xff | (abyte0[i1 + 6 + 1] & 0xff) << 8)) == -1 || Game.isFlagSet(word0))
        {
            int i2 = eventCount * 7;
            for(int k1 = 0; k1 < 7; k1++)
                events[i2 + k1] = (short)(abyte0[i1 + (k1 << 1)] & 0xff | (abyte0[i1 + (k1 << 1) + 1] & 0xff) << 8);

            boolean flag1 = false;
            for(int l1 = 0; l1 < eventCount; l1++)
            {
                if(eventValue(l1, 5) != events[i2 + 5])
                    continue;
                flag1 = true;
                break;
            }

            if(!flag1)
            {
                events[i2] = applyGroup(j1, events[i2]);
                events[i2 + 4] = applyGroup(j1, events[i2 + 4]);
                eventCount++;
            }
        }
        return eventCount;
    }

    private static int eventValue(int i1, int j1)
    {
        return events[i1 * 7 + j1];
    }

    /**
     * Finds the first event with id i1 (ids at or below 0 never match) and returns column j1, or
     * -1.
     */
    public static int findEventValue(int i1, int j1)
    {
        int k1 = -1;
        int l2 = -1;
        if(i1 > 0)
        {
            int k2 = eventCount * 7;
            int i3 = 0;
            for(int i2 = 0; i2 < k2; i2 += 7)
            {
                if(events[i2] == i1)
                {
                    l2 = i3;
                    break;
                }
                i3++;
            }

        }
        if(l2 != -1)
            k1 = eventValue(l2, j1);
        return k1;
    }

    public static void runEvent(int i1)
    {
        // Finds the event whose field 5 equals i1, takes its script id from field 4 and starts it
        // when positive.
        int j1;
        if((j1 = findEventValue(eventIdFor(i1), 4)) > 0)
        {
            int k1 = Game.scriptSlot(j1);
            Game.startScript(k1, false);
        }
    }

    public static int eventIdFor(int i1)
    {
        int j1 = -1;
        for(int k1 = 0; k1 < eventCount; k1++)
        {
            if(eventValue(k1, 5) != i1)
                continue;
            j1 = eventValue(k1, 0);
            break;
        }

        return j1;
    }

    public static void initQuests(int i1)
    {
        // questIds has one entry per quest so listQuests can return every match.
        quests = new int[i1 * 12];
        questIds = new int[i1];
        questCount = 0;
    }

    public static void clearQuests()
    {
        quests = null;
        questCount = 0;
    }

    /**
     * k1 is the quest type, stored in field 0; field 1 starts at 0, and the j1-1 values read go to
     * fields 2 on with the rest zero-filled. Field 2 and fields 6 to 8 are grouped, and field 10
     * too for types 1035, 1036 and 1038.
     */
    public static void addQuest(byte abyte0[], int i1, int j1, int k1, boolean flag, int l1)
    {
        int i2 = questCount * 12;
        quests[i2] = k1;
        quests[i2 + 1] = 0;
        int j2;
        for(j2 = 0; j2 < j1 - 1; j2++)
            quests[i2 + 2 + j2] = (short)(abyte0[i1 + (j2 << 1)] & 0xff | (abyte0[i1 + (j2 << 1) + 1] & 0xff) << 8);

        quests[i2 + 2] = applyGroup(l1, quests[i2 + 2]);
        for(; j2 < 10; j2++)
            quests[i2 + 2 + j2] = 0;

        for(int l2 = 6; l2 < 9; l2++)
            remapQuestField(questCount, l1, l2);

        if(k1 == 1035)
            remapQuestField(questCount, l1, 10);
        else
        if(k1 == 1036)
            remapQuestField(questCount, l1, 10);
        else
        if(k1 == 1038)
            remapQuestField(questCount, l1, 10);
        questCount++;
    }

    private static void remapQuestField(int i1, int j1, int k1)
    {
        quests[i1 * 12 + k1] = applyGroup(j1, questValue(i1, k1));
    }

    private static int questValue(int i1, int j1)
    {
        return quests[i1 * 12 + j1];
    }

    /**
     * Matches i1 against field 2 of each quest and returns column j1 of the first match, or -1.
     */
    public static int findQuestValue(int i1, int j1)
    {
        int k1 = -1;
        int i3 = -1;
        if(i1 > 0)
        {
            int j3 = questCount * 12;
            int l3 = 0;
            for(int k3 = 2; k3 < j3; k3 += 12)
            {
                if(quests[k3] == i1)
                {
                    i3 = l3;
                    break;
                }
                l3++;
            }

        }
        if(i3 != -1)
            k1 = questValue(i3, j1);
        return k1;
    }

    private static boolean questActive(int i1)
    {
        // Active when field 9 is -1 or names a set flag.
        boolean flag = true;
        int j1 = questValue(i1, 9);
        if(j1 != -1)
            flag = Game.isFlagSet(j1);
        return flag;
    }

    public static boolean hasQuest(int i1)
    {
        boolean flag = false;
        for(int j1 = 0; j1 < questCount; j1++)
        {
            if(questValue(j1, 5) != i1 || !questActive(j1))
                continue;
            flag = true;
            break;
        }

        return flag;
    }

    public static int countQuests(int i1)
    {
        int j1 = 0;
        for(int k1 = 0; k1 < questCount; k1++)
        {
            if(questValue(k1, 5) != i1 || !questActive(k1))
                continue;
            j1++;
        }

        return j1;
    }

    /**
     * Fills questIds with field 2 of every active quest whose field 5 equals i1, the rest with -1.
     */
    public static int[] listQuests(int i1)
    {
        for(int k1 = 0; k1 < questCount; k1++)
            questIds[k1] = -1;

        int l1 = 0;
        for(int i2 = 0; i2 < questCount; i2++)
        {
            if(questValue(i2, 5) != i1 || !questActive(i2))
                continue;
            questIds[l1] = questValue(i2, 2);
            l1++;
        }

        return questIds;
    }

    public static int firstQuest(int i1)
    {
        int j1 = -1;
        for(int k1 = 0; k1 < questCount; k1++)
        {
            if(questValue(k1, 5) != i1 || !questActive(k1))
                continue;
            j1 = questValue(k1, 2);
            break;
        }

        return j1;
    }

    /**
     * Returns field j1 of the first active quest for key i1 whose value passes the field's rule:
     * fields 0, 3, 4 and others always, fields 2, 6, 7, 8 only when positive, fields 5 and 9 when
     * not negative; -1 when none passes.
     */
    public static int questField(int i1, int j1)
    {
        int k1 = -1;
        for(int l1 = 0; l1 < questCount; l1++)
        {
            if(questValue(l1, 5) != i1 || !questActive(l1))
                continue;
            int i2 = questValue(l1, j1);
            boolean flag = false;
            switch(j1)
            {
            case 0: // '\0'
            case 3: // '\003'
            case 4: // '\004'
                flag = true;
                break;

            case 2: // '\002'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
                flag = i2 > 0;
                break;

            case 5: // '\005'
            case 9: // '\t'
                flag = i2 >= 0;
                break;

            default:
                flag = true;
                break;
            }
            if(flag)
                return i2;
        }

        return k1;
    }

    public static int activeHelperIn(int i1, int j1)
    {
        // Returns the id in field 0 of the first helper whose quest (field 3) has state 1 and
        // whose id lies in group i1, or -1.
        int k1 = -1;
        for(int i2 = 0; i2 < helperCount; i2++)
        {
            int j2;
            if((j2 = helperValue(i2, 3)) == -1 || Game.questState(j2) != 1)
                continue;
            int l1 = helperValue(i2, 0);
            int k2 = groupOf(l1);
            if(l1 == -1)
                System.out.println("Assert Failed (f:cActor_QuestHelpers.h l:309) : currentQuestHelperRoomID != -1");
            if(k2 == i1)
                return l1;
        }

        return k1;
    }

    public static void refreshQuests(int i1)
    {
        // Keys outside 0..73 are ignored; with at least one active quest for the key, questIds is
        // refilled.
        if(i1 < 0 || i1 >= 74)
            return;
        if(countQuests(i1) <= 0)
        {
            return;
        } else
        {
            listQuests(i1);
            return;
        }
    }

    public static void initHelpers(int i1)
    {
        helpers = new int[i1 << 3];
        helperCount = 0;
    }

    public static void clearHelpers()
    {
        helpers = null;
        helperCount = 0;
    }

    /**
     * Reads 8 values and groups fields 0 and 4 to 6, so tile ids and script ids are in the
     * record's group.
     */
    public static void addHelper(byte abyte0[], int i1, boolean flag, int j1)
    {
        int i2 = helperCount << 3;
        for(int j2 = 0; j2 < 8; j2++)
            helpers[i2 + j2] = (short)(abyte0[i1 + (j2 << 1)] & 0xff | (abyte0[i1 + (j2 << 1) + 1] & 0xff) << 8);

        helpers[i2] = applyGroup(j1, helpers[i2]);
        for(int k2 = 4; k2 < 7; k2++)
            helpers[(helperCount << 3) + k2] = applyGroup(j1, helperValue(helperCount, k2));

        helperCount++;
    }

    private static int helperValue(int i1, int j1)
    {
        return helpers[(i1 << 3) + j1];
    }

    public static int findHelperValue(int i1, int j1)
    {
        int k1 = -1;
        int l2 = -1;
        if(i1 > 0)
        {
            int k2 = helperCount << 3;
            int i3 = 0;
            for(int i2 = 0; i2 < k2; i2 += 8)
            {
                if(helpers[i2] == i1)
                {
                    l2 = i3;
                    break;
                }
                i3++;
            }

        }
        if(l2 != -1)
            k1 = helperValue(l2, j1);
        return k1;
    }

    private static boolean helperActive(int i1)
    {
        boolean flag = true;
        // Active when field 7 is -1 or names a set flag.
        int j1 = helperValue(i1, 7);
        if(j1 != -1)
            flag = Game.isFlagSet(j1);
        return flag;
    }

    public static boolean hasHelper(int i1)
    {
        boolean flag = false;
        for(int j1 = 0; j1 < helperCount; j1++)
        {
            if(helperValue(j1, 4) != i1 || !helperActive(j1))
                continue;
            flag = true;
            break;
        }

        return flag;
    }

    public static boolean hasActiveHelper(int i1, int j1)
    {
        // True when an active helper for tile i1 points at a quest index in 0..73 whose state is
        // 1.
        if(hasHelper(i1))
        {
            int k1 = -1;
            for(int i2 = 0; i2 < helperCount; i2++)
            {
                int j2;
                if(helperValue(i2, 4) != i1 || !helperActive(i2) || (j2 = helperValue(i2, 3)) < 0 || j2 >= 74 || Game.questState(j2) != 1)
                    continue;
                k1 = j2;
                break;
            }

            if(k1 != -1)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    /**
     * For each active helper on tile i1 with a quest in 0..73: quest state 1 starts the field-5
     * script, or completes the quest when that field is not positive; state 2 starts the field-6
     * script. Scripts are not started during cutscenes.
     */
    public static void runHelpers(int i1)
    {
        for(int j1 = 0; j1 < helperCount; j1++)
        {
            int k1;
            if(helperValue(j1, 4) != i1 || !helperActive(j1) || (k1 = helperValue(j1, 3)) < 0 || k1 >= 74)
                continue;
            int l1;
            if((l1 = Game.questState(k1)) == 1)
            {
                int i2;
                if((i2 = helperValue(j1, 5)) > 0)
                {
                    int j2;
                    if((j2 = Game.scriptSlot(i2)) >= 0 && !Game.isCutscene())
                        Game.startScript(j2, false);
                } else
                {
                    Game.completeQuest(k1, true);
                }
            } else
            if(l1 == 2)
            {
                int j2;
                if((j2 = helperValue(j1, 6)) > 0)
                {
                    int k2;
                    if((k2 = Game.scriptSlot(j2)) >= 0 && !Game.isCutscene())
                        Game.startScript(k2, false);
                }
            }
        }

    }

    public static void initMarks(int i1)
    {
        marks = new int[i1 * 7];
        markCount = 0;
    }

    public static void clearMarks()
    {
        marks = null;
        markCount = 0;
    }

    /**
     * Reads 7 values and groups fields 0, 3 and 4.
     */
    public static void addMark(byte abyte0[], int i1, boolean flag, int j1)
    {
        int i2 = markCount * 7;
        for(int j2 = 0; j2 < 7; j2++)
            marks[i2 + j2] = (short)(abyte0[i1 + (j2 << 1)] & 0xff | (abyte0[i1 + (j2 << 1) + 1] & 0xff) << 8);

        marks[i2] = applyGroup(j1, marks[i2]);
        for(int k2 = 3; k2 < 5; k2++)
            marks[markCount * 7 + k2] = applyGroup(j1, markValue(markCount, k2));

        markCount++;
    }

    private static int markValue(int i1, int j1)
    {
        return marks[i1 * 7 + j1];
    }

    private static boolean markActive(int i1)
    {
        boolean flag = true;
        // Active when field 6 is -1 or names a set flag.
        int j1 = markValue(i1, 6);
        if(j1 != -1)
            flag = Game.isFlagSet(j1);
        return flag;
    }

    public static boolean hasMark(int i1)
    {
        boolean flag = false;
        for(int j1 = 0; j1 < markCount; j1++)
        {
            if(markValue(j1, 3) != i1 || !markActive(j1))
                continue;
            flag = true;
            break;
        }

        return flag;
    }

    public static void runMarks(int i1)
    {
        // Starts the script in field 4 of every active mark on tile i1, skipping non-positive ids
        // and unresolved slots.
        for(int j1 = 0; j1 < markCount; j1++)
        {
            if(markValue(j1, 3) != i1 || !markActive(j1))
                continue;
            int k1;
            if((k1 = markValue(j1, 4)) <= 0)
                continue;
            int l1;
            if((l1 = Game.scriptSlot(k1)) >= 0)
                Game.startScript(l1, true);
        }

    }

    // objective types are numbered from 1045
    public static void initObjectives(int i1, int j1)
    {
        // The per-type arrays are made once; each call replaces one type's record array, sized
        // count × stride, and does not reset its count.
        if(objectives == null)
        {
            objectives = new int[5][];
            objectiveCounts = new int[5];
        }
        // Objective types are numbered from 1045, so 1047 gives index 2 and a stride of
        // objectiveLayout[4] = 7.
        int k1 = i1 - 1045;
        objectives[k1] = new int[j1 * objectiveLayout[k1 << 1]];
    }

    public static void clearObjectives()
    {
        if(objectives != null)
        {
            for(int i1 = 0; i1 < objectives.length; i1++)
                objectives[i1] = null;

            objectives = null;
        }
        objectiveCounts = null;
    }

    /**
     * Reads the type's field count from the bytes into the next record, groups field 0 and the
     * fields in objectiveRemapRange, then advances the count; the type's array must have room for
     * it.
     */
    public static void addObjective(int i1, byte abyte0[], int j1, boolean flag, int k1)
    {
        int l1 = i1 - 1045;
        int i2 = objectiveLayout[l1 << 1];
        int j2 = objectiveLayout[(l1 << 1) + 1];
        int k2 = objectiveCounts[l1];
        int j3 = k2 * i2;
        for(int l2 = 0; l2 < j2; l2++)
            objectives[l1][j3 + l2] = (short)(abyte0[j1 + (l2 << 1)] & 0xff | (abyte0[j1 + (l2 << 1) + 1] & 0xff) << 8);

        objectives[l1][j3 + objectiveIdField[l1]] = applyGroup(k1, objectives[l1][j3 + objectiveIdField[l1]]);
        int i3 = objectiveRemapRange[l1 << 1];
        int k3 = objectiveRemapRange[(l1 << 1) + 1];
        for(int l3 = i3; l3 < k3; l3++)
            setObjectiveValue(i1, k2, l3, applyGroup(k1, objectiveValue(i1, k2, l3)));

        objectiveCounts[l1]++;
    }

    public static int objectiveCount(int i1)
    {
        return objectiveCounts[i1 - 1045];
    }

    public static int objectiveValue(int i1, int j1, int k1)
    {
        int l1 = i1 - 1045;
        // Records are packed at the type's stride: record 2 of type 1049 starts at 2 × 9 = 18.
        int i2 = j1 * objectiveLayout[l1 << 1];
        return objectives[l1][i2 + k1];
    }

    public static void setObjectiveValue(int i1, int j1, int k1, int l1)
    {
        int i2 = i1 - 1045;
        int j2 = j1 * objectiveLayout[i2 << 1];
        objectives[i2][j2 + k1] = l1;
    }

    /**
     * Active when the type's gate field is -1 or names a set flag.
     */
    private static boolean objectiveActive(int i1, int j1)
    {
        int k1 = i1 - 1045;
        boolean flag = true;
        int l1;
        if((l1 = objectiveValue(i1, j1, objectiveCheckField[k1])) != -1)
            flag = Game.isFlagSet(l1);
        return flag;
    }

    /**
     * Walks type i1's records in order and stops at the first that yields a script id: 1045 and
     * 1047 match key j1; 1046 counts field 7 down to 0; 1048 needs field 4 equal to
     * Game.itemCount(j1); 1049 counts field 8 up to field 4. A key of -1 in 1046 and 1049 matches
     * any j1. The script is queued during cutscenes and started otherwise.
     */
    public static void notifyObjectives(int i1, int j1)
    {
        int k1 = objectiveCounts[i1 - 1045];
        int l1 = -1;
        for(int i2 = 0; i2 < k1; i2++)
        {
            switch(i1)
            {
            case 1045:
                if(objectiveValue(i1, i2, 3) == j1 && objectiveActive(i1, i2))
                    l1 = objectiveValue(i1, i2, 4);
                break;

            case 1046:
            {
                int j2;
                // Counters of records before the one that fires are updated, later records are not
                // touched on that call.
                if(!((j2 = objectiveValue(i1, i2, 3)) == j1 || j2 == -1) || !objectiveActive(i1, i2))
                    break;
                int k3 = objectiveValue(i1, i2, 7);
                k3--;
                setObjectiveValue(i1, i2, 7, k3);
                if(k3 == 0)
                    l1 = objectiveValue(i1, i2, 4);
                break;
            }

            case 1047:
                if(objectiveValue(i1, i2, 3) == j1 && objectiveActive(i1, i2))
                    l1 = objectiveValue(i1, i2, 4);
                break;

            case 1048:
                if(objectiveValue(i1, i2, 3) == j1 && objectiveValue(i1, i2, 4) == Game.itemCount(j1) && objectiveActive(i1, i2))
                    l1 = objectiveValue(i1, i2, 5);
                break;

            case 1049:
            {
                int k2;
                if(!((k2 = objectiveValue(i1, i2, 3)) == j1 || k2 == -1) || !objectiveActive(i1, i2))
                    break;
                // With field 4 at 3, the third matching notification fires field 5's script.
                int l3 = objectiveValue(i1, i2, 8);
                int j4 = objectiveValue(i1, i2, 4);
                l3++;
                setObjectiveValue(i1, i2, 8, l3);
                if(l3 == j4)
                    l1 = objectiveValue(i1, i2, 5);
                break;
            }

            default:
                break;
            }
            if(l1 > 0)
                break;
        }

        if(l1 > 0)
        {
            int l2;
            if((l2 = Game.scriptSlot(l1)) >= 0)
            {
                if(Game.isCutscene())
                    Game.queueScript(l2);
                else
                    Game.startScript(l2, false);
            }
        }
    }

    public static void initLinks(int i1)
    {
        // Sized for all links; addLink writes at linkCount without growing.
        links = new int[i1 << 1];
        linkCount = 0;
    }

    /**
     * j1 is the link type; one little-endian value follows in the bytes and is grouped.
     */
    public static void addLink(byte abyte0[], int i1, int j1, int k1)
    {
        int l1 = linkCount << 1;
        links[l1++] = j1;
        short word0 = (short)(abyte0[i1] & 0xff | (abyte0[i1 + 1] & 0xff) << 8);
        links[l1] = applyGroup(k1, word0);
        linkCount++;
    }

    private static int linkValue(int i1, int j1)
    {
        return links[(i1 << 1) + j1];
    }

    /**
     * For every link on tile i1, type 1040 gives the hero's tile id and 1041 the ally's; the last
     * match wins, and -1 means none.
     */
    public static int linkedTile(int i1)
    {
        int j1 = -1;
        for(int k1 = 0; k1 < linkCount; k1++)
        {
            if(linkValue(k1, 1) != i1)
                continue;
            int i2 = linkValue(k1, 0);
            Actor lo = null;
            if(i2 == 1040)
                lo = Game.hero();
            else
            if(i2 == 1041)
                lo = Game.ally();
            if(lo != null)
                j1 = lo.tileId;
        }

        return j1;
    }

    public final void setLocal1(int i1)
    {
        // Changes the value that selects the look of a type-19 device; its next tick switches the
        // animation.
        locals[1] = i1;
    }

}
