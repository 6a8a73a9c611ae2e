/**
 * Holds one game object of any kind: the kind byte decides which params slots mean what and which
 * behaviour runs. The six-argument constructor copies level arguments into params with a per-kind
 * layout, init does further per-kind setup, and spawn links new units into the GameScreen object
 * grid. Each frame tick runs the kind's update and lateTick draws it; both skip units with flag
 * bit 8 set. The player's movement state lives in static fields shared by all instances, and
 * setting kind to 0 marks a unit as removed.
 */
public final class Unit {
	/**
	 * Selects the behaviour in every switch below; -1 comes from the no-argument constructor and 0
	 * is what isRemoved treats as removed.
	 */
	public byte kind;
	public short code;
	/**
	 * Per-kind slots: index 0 is the mode that setMode writes for every kind, and the meaning of
	 * the other indices depends on the kind, as laid out in the constructor.
	 */
	public short[] params;
	public byte animSet;
	public byte animIndex;
	public byte frameIndex;
	/**
	 * Drawing order handed to the graphics set as zOrder in drawFrame, except on frame 1 of kind
	 * 23 in mode 3 and of kind 25 in mode 7, which are forced to fixed layers.
	 */
	public byte layer = 0;
	/**
	 * Per-frame displacement read by applyOffset; when flag 0x20000 is set it is also added into
	 * posX and posY, so draw subtracts it to get back to the anchor.
	 */
	public short offsetX;
	public short offsetY;
	/**
	 * Ticks spent on the current frame; drawFrame treats a negative value as a request to draw a
	 * bare frame by index.
	 */
	public byte frameTick;
	/**
	 * Map position in pixels; most kinds are kept at cell centres, a multiple of 8 plus 4.
	 */
	public short posX;
	public short posY;
	/**
	 * Bit 1 negates the x offset and is passed to the draw calls, bit 2 negates the y offset, bit
	 * 8 makes tick and lateTick skip the unit, 0x10000 stops finish from removing it, 0x20000
	 * applies frame offsets to the position, and 0x100000 is raised by tryStep when a move is
	 * blocked.
	 */
	public int flags;
	/**
	 * Separate from the mode slot params[0]; contact compares it against 2 before incrementing it.
	 */
	public byte mode;
	/**
	 * Links of the per-cell list headed by GameScreen.objectGrid, which the area searches in this
	 * class walk.
	 */
	public Unit nextInCell;
	public Unit prevInCell;
	/**
	 * Destination for the player's state 7 move; canRescue and updateTrap also write it.
	 */
	public static int targetX;
	public static int targetY;
	public static GameGraphics[] animSets;
	/**
	 * The single player unit; the static movement fields below describe it, whichever unit they
	 * are read through.
	 */
	public static Unit player;
	/**
	 * Unit the player currently interacts with, set by checkLure, updateFollower and steer and
	 * cleared when that interaction ends.
	 */
	public static Unit focus;
	/**
	 * Cleared by setAnim whenever the animation changes; finish only advances frames while it is
	 * true.
	 */
	public boolean active = false;
	/**
	 * Indexed by direction and added to a base animation id in setState and in the kind 26 code.
	 */
	public static final int[] frameOffsets = { 0, 2, 1, 1, 1, 1, 1, 1 };
	/**
	 * Ticks moveIdle waits before it acts on a direction press again.
	 */
	public static int delay;
	/**
	 * Player state run by control; setState maps each value to an animation.
	 */
	public static int state;
	/**
	 * Per-tick displacement of the player; state 7 stores the whole remaining offset here and aim
	 * divides it by the frame count.
	 */
	public static int stepX;
	public static int stepY;
	public static int dir;
	/**
	 * Second direction blended into the step while cornering; equal to dir for a straight move.
	 */
	public static int lastDir;
	/**
	 * Set when steer finds the way ahead closed; a clear step resets it.
	 */
	public static boolean blocked;
	public static int health;
	/**
	 * True while the player carries a kind 14 unit; it selects the carrying animations in setState
	 * and drives updateSwitch.
	 */
	public static boolean engaged;
	public static int timer;
	/**
	 * Key bits that must stay held for the player to keep pushing the focus unit in states 2 and
	 * 3.
	 */
	public static int mask;
	/**
	 * Id of the kind 20 unit the player heads for in states 7 and 8, or -1 when there is none.
	 */
	public static int targetId;
	/**
	 * Tile under the unit when it last moved; tile-holding kinds put it back when they leave a
	 * cell.
	 */
	public int tileType;
	/**
	 * Indexed by the direction values 0 to 7 held in dir; multiplied by a distance to step along
	 * that direction.
	 */
	public static final byte[] dirDx = { 0, 0, -1, 1, -1, 1, -1, 1 };
	public static final byte[] dirDy = { -1, 1, 0, 0, -1, -1, 1, 1 };
	/**
	 * Per-direction key bits; steer ORs the entry for dir with the entry for dir ^ 1 to build
	 * mask.
	 */
	public static final int[] dirBits = { 1028, 2304, 4112, 8256, 2, 8, 128,
			512 };
	/**
	 * Raised by contact when a kind 4 unit finds its landing point and lowered when it lands;
	 * while above 0, control clears some key bits.
	 */
	public static int pending;
	/**
	 * Animation ids read by frameFor at mode times four plus facing.
	 */
	private static final byte[] frameTableA = { 0, 2, 65, 1, 3, 5, 68, 4, 6, 8,
			71, 7, 11, 9, 10, 74, 12, 12, 12, 12 };
	/**
	 * Unit last looked up by a kind 6 unit; moveIdle sets its mode to 1 when a kill is counted.
	 */
	public static Unit helper = null;
	public boolean visible;
	private static final byte[] frameTableB = { 0, 2, 65, 1, 6, 8, 71, 7, 12,
			14, 77, 13, 5, 3, 4, 68, 5, 3, 4, 68, 9, 11, 74, 10 };
	/**
	 * Shared by every kind 7 unit, so all of them show the same frame of the five-frame cycle.
	 */
	public static int cycleFrame = 0;
	private static final byte[] frameTableC = { 0, 2, 65, 1, 3, 5, 68, 4, 6, 8,
			71, 7, -1, -1, -1, -1, -1, -1, -1, -1, 9, 11, 74, 10, 12, 14, 77, 13,
			17, 15, 16, 80, -1, -1, -1, -1 };
	/**
	 * Wall-clock time in milliseconds when updateShooter last played its sound, used to space
	 * plays at least seven seconds apart.
	 */
	public static long lastRandom = 0L;

	public Unit() {
		// Placeholder with no animation set; checkZoneTarget ignores units whose kind is still -1.
		animSet = -1;
		kind = -1;
	}

	public Unit(int kind, int animSet) {
		this.animSet = (byte) animSet;
		this.kind = (byte) kind;
		flags = 0;
	}

	/**
	 * Builds a unit from level data: args holds raw per-kind values, code is its id, and the
	 * switch copies them into params in the layout the update methods read.
	 */
	public Unit(byte kind, int[] args, int animSet, int x, int y, int code) {
		posX = (short) x;
		posY = (short) y;
		this.animSet = (byte) animSet;
		this.kind = kind;
		this.code = (short) code;
		// Every kind but 9 and 11 is snapped to the centre of its 8-pixel cell; for example x = 21
		// becomes 21 / 8 * 8 + 4 = 20.
		if (this.kind != 9 && this.kind != 11) {
			posX = (short) (posX / 8 * 8 + 4);
			posY = (short) (posY / 8 * 8 + 4);
		}
		switch (kind) {
		case 2:
			params = new short[12];
			params[1] = (short) args[2];
			params[2] = (short) args[3];
			params[3] = (short) args[4];
			// params[1] packs a group and a variant: values 0 to 3 give group 0, 4 to 7 give group
			// 4, 8 and above give group 8, and params[0] keeps the rest, so 10 gives params[4] = 8
			// and params[0] = 2.
			params[4] = (short) (params[1] >= 4 ? 4 : 0);
			if (params[1] >= 8) {
				params[4] = 8;
			}
			params[0] = (short) (params[1] >= 4 ? params[1] - 4 : (int) params[1]);
			if (params[1] >= 8) {
				params[0] = (short) (params[1] - 8);
			}
			// Saves the tile under the unit so stepTurn can put it back after painting over it.
			params[7] = (short) GameScreen.tileAt(posX, posY);
			mode = 0;
			params[5] = 0;
			setAnim(params[1]);
			// With params[3] of 1 and variant 3, the unit starts with its cells marked as tile 12:
			// three stacked cells for group 8, otherwise through paintTile with the group plus 1.
			if (params[3] == 1 && params[0] == 3) {
				if (params[4] == 8) {
					GameScreen.setLayer(posX, posY - 8, 12);
					GameScreen.setLayer(posX, posY, 12);
					GameScreen.setLayer(posX, posY + 8, 12);
				} else {
					GameScreen.paintTile(posX, posY, params[4] + 1, 12);
				}
			}
			// params[3] of 2 starts the cycle running at once; with 1 the unit waits for activate
			// to toggle params[5].
			if (params[3] == 2) {
				params[5] = 1;
			}
			// params[8] to params[11] are the left, right, top and bottom of the hurt box relative
			// to the unit, which stepTurn checks when a cycle ends.
			if (params[4] == 0) {
				params[8] = -6;
				params[9] = 6;
				params[10] = -11;
				params[11] = 12;
			} else if (params[4] == 4) {
				params[8] = -20;
				params[9] = 20;
				params[10] = -11;
				params[11] = 3;
			} else if (params[4] == 8) {
				params[8] = -6;
				params[9] = 6;
				params[10] = -21;
				params[11] = 14;
			}
			// Flag 0x10000 keeps finish from removing the unit when its animation ends.
			flags |= 0x10000;
			return;
		case 3: {
			params = new short[10];
			// The first two args bytes form a little-endian bit set; bit 8 starts the unit dormant
			// until activate clears it.
			int bits = (args[1] & 0xff) << 8 | args[0] & 0xff;
			if ((bits & 8) != 0) {
				flags |= 8;
			}
			params[1] = (short) args[2];
			params[2] = (short) args[3];
			params[3] = (short) args[4];
			params[4] = (short) args[5];
			params[5] = (short) args[6];
			// params[6] to params[8] save the three tiles across the unit so holdTarget, strike
			// and releaseLink can put them back.
			params[6] = (short) GameScreen.tileAt(posX - 8, posY);
			params[7] = (short) GameScreen.tileAt(posX, posY);
			params[8] = (short) GameScreen.tileAt(posX + 8, posY);
			setAnim(params[1]);
			if (params[4] == 0 && params[1] == 2) {
				params[0] = 1;
			} else {
				params[0] = 0;
			}
			flags |= 0x10000;
			return;
		}
		case 4:
			// params[6] and params[7] stay -1 until contact finds a landing point below the unit.
			params = new short[8];
			params[1] = (short) args[0];
			params[2] = (short) args[1];
			params[3] = (short) args[2];
			params[4] = (short) args[3];
			params[6] = -1;
			params[7] = -1;
			params[5] = 0;
			setMode(0);
			setAnim(params[1]);
			flags |= 0x10000;
			return;
		case 6:
			params = new short[5];
			params[1] = (short) args[0];
			params[2] = (short) args[1];
			params[3] = (short) args[2];
			// params[4] is a countdown that checkTrigger runs down once the unit has neither a
			// watch target nor a key to wait for.
			params[4] = 20;
			setMode(0);
			setAnim(args[0]);
			flags |= 0x10000;
			return;
		case 7:
			params = new short[6];
			params[1] = (short) args[0];
			params[2] = (short) args[1];
			params[3] = (short) args[2];
			params[4] = (short) args[3];
			params[5] = (short) args[4];
			// Starts in mode 1, so updateTrap ignores the unit until activate sets mode 0.
			setMode(1);
			return;
		case 9:
			params = new short[10];
			// params[1] and params[2] are the zone size, params[3] its type, params[4] a delay,
			// params[5] and params[6] watched unit ids, params[7] and params[8] ids to activate,
			// and params[9] the condition flag, all read by checkZone.
			params[1] = (short) args[0];
			params[2] = (short) args[1];
			params[3] = (short) args[2];
			params[4] = (short) args[3];
			params[5] = (short) args[4];
			params[6] = (short) args[5];
			params[7] = (short) args[6];
			params[8] = (short) args[7];
			params[9] = 0;
			return;
		case 11:
			setAnim(args[0]);
			return;
		case 13:
			params = new short[5];
			params[1] = (short) args[2];
			params[3] = (short) args[3];
			params[2] = (short) args[4];
			mode = 0;
			// With params[3] of 0 the unit starts armed in mode 1 with its animation set;
			// otherwise it idles in mode 0 until activate arms it.
			if (params[3] == 0) {
				params[4] = 1;
				setAnim(params[1]);
				setMode(1);
			} else {
				params[4] = 0;
				setMode(0);
			}
			flags |= 0x10000;
			return;
		case 14:
			params = new short[9];
			// With null args, as spawn passes from fireShot and moveIdle, the unit starts in mode
			// 3 as a projectile.
			if (args != null) {
				int bits = (args[1] & 0xff) << 8 | args[0] & 0xff;
				if ((bits & 8) != 0) {
					flags |= 8;
				}
				params[1] = (short) args[2];
				params[8] = (short) args[5];
				// Variants 1 and 2 become emitters in mode 4 that fire every params[3] ticks;
				// params[2] gives the direction and params[8] the block id copied into each shot.
				if (params[1] == 1 || params[1] == 2) {
					params[2] = (short) args[3];
					params[3] = (short) args[4];
					params[0] = 4;
					params[6] = 28;
				}
			} else {
				params[0] = 3;
			}
			// No break follows, so control falls into the empty cases below and returns.
			flags |= 0x10000;
		case 15:
		case 16:
		case 28:
			return;
		case 19:
			params = new short[14];
			// Unlike most kinds, the whole flag word is replaced by the packed args bytes.
			// params[1] to params[4] form a roaming box relative to the spawn point saved in
			// params[7] and params[8], params[13] is health and params[9] the alert state.
			flags = (args[1] & 0xff) << 8 | args[0] & 0xff;
			params[1] = (short) args[3];
			params[2] = (short) args[4];
			params[3] = (short) (args[5] + params[1]);
			params[4] = (short) (args[6] + params[2]);
			params[5] = (short) args[7];
			params[7] = posX;
			params[8] = posY;
			params[13] = 50;
			params[10] = 0;
			params[11] = 0;
			params[6] = 0;
			params[9] = 0;
			flags |= 0x10000;
			mode = 1;
			tileType = GameScreen.tileAt(posX, posY);
			// The initial mode comes straight from args[2]; setMode also clears the velocity
			// unless that mode is 1.
			setMode((short) args[2]);
			// Layer 10 marks the cell the unit stands on; moveTo puts tileType back when it
			// leaves.
			GameScreen.setLayer(posX, posY, 10);
			return;
		case 20:
			params = new short[2];
			flags = 0;
			setAnim(args[2]);
			params[1] = (short) args[3];
			mode = 1;
			// A negative link id marks the cell with layer 15 and returns; tryLinkAhead only acts
			// on ids of 0 or more.
			if (params[1] < 0) {
				GameScreen.setLayer(posX, posY, 15);
				return;
			}
			break;
		case 22:
			params = new short[8];
			if ((((args[1] & 0xff) << 8 | args[0] & 0xff) & 8) != 0) {
				flags |= 8;
			}
			params[1] = (short) args[2];
			params[2] = (short) args[3];
			params[3] = (short) args[4];
			params[4] = (short) args[5];
			params[5] = (short) args[6];
			// params[7] is the object-grid cell that moveAttached scans for something on the unit;
			// params[5] holds the id of its marker unit, or a negative value until one is made.
			params[6] = (short) GameScreen.cellIndex(posX, posY);
			params[7] = (short) GameScreen.gridIndex(posX, posY);
			mode = 0;
			setAnim(params[1]);
			flags |= 0x10000;
			return;
		case 23:
			// Same box layout as kind 19 but shifted by one slot: the spawn point is params[8] and
			// params[9], facing params[7], alert state params[10], velocity params[11] and
			// params[12], and health params[13], 100 when params[6] is 2 and 60 otherwise.
			params = new short[17];
			flags = (args[1] & 0xff) << 8 | args[0] & 0xff;
			params[1] = (short) args[2];
			params[2] = (short) args[3];
			params[3] = (short) (args[4] + params[1]);
			params[4] = (short) (args[5] + params[2]);
			params[5] = (short) args[6];
			params[6] = (short) args[7];
			params[8] = posX;
			params[9] = posY;
			if (params[6] == 2) {
				params[13] = 100;
			} else {
				params[13] = 60;
			}
			params[11] = 0;
			params[12] = 0;
			// Facing has to be set before frameForB runs, as the animation index depends on it.
			setFacing(args[8], true);
			params[10] = 0;
			flags |= 0x10000;
			mode = 1;
			tileType = GameScreen.tileAt(posX, posY);
			setMode(0);
			setAnim(frameForB());
			GameScreen.setLayer(posX, posY, 10);
			// params[6] also becomes the drawing layer.
			layer = (byte) params[6];
			return;
		case 24:
			mode = 1;
			params = new short[3];
			setAnim(args[0]);
			params[2] = (short) (args[1] & 0xff);
			setMode(0);
			tileType = GameScreen.tileAt(posX, posY);
			GameScreen.setLayer(posX, posY, 15);
			return;
		case 25:
			params = new short[14];
			// The flag bytes are combined in the opposite order to kinds 19 and 23. The box is
			// params[2] to params[5], the type params[1], the facing params[9] reduced modulo 4,
			// and the health params[12].
			flags = (args[0] & 0xff) << 8 | args[1] & 0xff;
			params[2] = (short) args[2];
			params[3] = (short) args[3];
			params[4] = (short) ((args[4] & 0xff) + params[2]);
			params[5] = (short) ((args[5] & 0xff) + params[3]);
			params[1] = (short) args[6];
			params[6] = (short) args[7];
			params[7] = posX;
			params[8] = posY;
			params[12] = 60;
			params[10] = 0;
			params[11] = 0;
			params[9] = (short) (args[8] % 4);
			flags |= 0x10000;
			mode = 1;
			tileType = GameScreen.tileAt(posX, posY);
			// Type 2 starts in mode 6, where updateGuard fires shots; other types start in mode 0.
			if (params[1] == 2) {
				setMode(6);
			} else {
				setMode(0);
			}
			setAnim(frameForA());
			GameScreen.setLayer(posX, posY, 10);
			return;
		case 26:
			params = new short[14];
			flags = (args[1] & 0xff) << 8 | args[0] & 0xff;
			// The animation id is reduced modulo 3; init later sets the timer, health and layer.
			params[1] = (short) (args[2] % 3);
			params[2] = (short) args[3];
			params[3] = (short) args[4];
			params[4] = (short) (args[5] + params[2]);
			params[5] = (short) (args[6] + params[3]);
			params[6] = (short) args[7];
			flags |= 0x10000;
			break;
		case 27:
			mode = 1;
			// params[2] and params[3] are the first and last text ids read by scanForLoad.
			params = new short[5];
			params[2] = (short) args[2];
			params[3] = (short) args[3];
			params[4] = (short) args[4];
			setAnim(args[0]);
			setMode(0);
			tileType = GameScreen.tileAt(posX, posY);
			GameScreen.setLayer(posX, posY, 15);
			return;
		default:
			break;
		}
	}

	/**
	 * Second setup step that spawn and spawnCrew call right after the constructor; some kinds
	 * paint tiles or switch modes here rather than in the constructor.
	 */
	public final void init() {
		switch (this.kind) {
		// Resets the static player fields; there is only one set of them, shared by every kind 1
		// unit.
		case 1:
			this.mode = 1;
			stepX = 0;
			stepY = 0;
			lastDir = 0;
			setState(0);
			blocked = false;
			health = 100;
			timer = 0;
			targetId = -1;
			return;
		case 3:
			if (this.params[2] <= 0) {
				this.mode = 1;
			} else {
				this.mode = 0;
			}
			if (this.params[0] != 0 && this.params[0] != 1) {
				break;
			}
			// With params[4] of 1 and a saved tile of at most 8, four stacked cells are painted,
			// the upper two with the saved tile plus 2.
			if ((this.params[4] == 1) && (this.params[7] <= 8)) {
				this.mode = 0;
				GameScreen.paintTile(this.posX, this.posY, 3, 14);
				GameScreen.paintTile(this.posX, this.posY - 8, 3, 14);
				GameScreen.paintTile(this.posX, this.posY - 16, 3,
						this.params[7] + 2);
				GameScreen.paintTile(this.posX, this.posY - 24, 3,
						this.params[7] + 2);
				return;
			}
			// A unit with flag bit 8 leaves the map unchanged; activate later clears the bit and
			// paints the cell.
			if ((this.flags & 0x8) == 0) {
				GameScreen.paintTile(this.posX, this.posY, 3, 14);
				return;
			}
			break;
		case 4:
			// params[4] of 0 claims its cells at once, and params[5] of 1 makes render draw it.
			if (this.params[4] == 0) {
				markCells();
				this.params[5] = 1;
				return;
			}
			break;
		case 6:
			this.mode = 1;
			return;
		case 14:
			// Units in mode 0 save the tile below and, unless bit 8 is set, mark it with layer 14;
			// units built in other modes only get mode 2.
			setAnim(0);
			if (this.params[0] == 0) {
				this.mode = 1;
				this.tileType = GameScreen.tileAt(this.posX, this.posY);
				if ((this.flags & 8) == 0) {
					GameScreen.setLayer(this.posX, this.posY, 14);
					return;
				}
				break;
			}
			this.mode = 2;
			return;
		// These kinds get a fixed animation; because their constructor never sets 0x10000, finish
		// removes them once it has played.
		case 15:
			setAnim(1);
			this.mode = 2;
			return;
		case 16:
			setAnim(2);
			this.mode = 2;
			return;
		case 26:
			this.mode = 1;
			this.layer = 1;
			setAnim(this.params[1]);
			// params[9] is the action timer that updateShooter counts down, and params[10] the
			// health that takeDamage lowers.
			this.params[9] = 16;
			this.params[10] = 300;
			this.tileType = GameScreen.tileAt(this.posX, this.posY);
			GameScreen.setLayer(this.posX, this.posY, 10);
			break;
		case 28:
			setAnim(3);
			this.mode = 2;
			return;
		default:
			break;
		}
	}

	/**
	 * Per-frame logic, chosen by kind; units with flag bit 8 set are skipped entirely.
	 */
	public final void tick() {
		if ((this.flags & 8) != 0)
			return;
		switch (this.kind) {
		case 0:
			// A removed unit is passed to GameScreen.moveUnit along with its current grid index.
			GameScreen.moveUnit(this, GameScreen.gridIndex(this.posX, this.posY));
			return;
		case 1:
			control();
			return;
		case 2:
			stepTurn();
			return;
		case 3:
			updateBlock();
			return;
		case 4:
			contact();
			return;
		case 6:
			checkTrigger();
			return;
		case 7:
			updateTrap();
			return;
		case 11:
		case 15:
		case 16:
		case 28:
			finish();
			return;
		case 13:
			updateSwitch();
			return;
		case 14:
			updateFollower();
			return;
		case 19:
			updateFrame();
			return;
		case 20:
			tryLinkAhead();
			return;
		case 22:
			moveAttached();
			return;
		case 23:
			updateCarrier();
			return;
		case 24:
			checkLure();
			return;
		case 25:
			updateGuard();
			return;
		case 26:
			updateShooter();
			break;
		case 27:
			scanForLoad();
			return;
		default:
			break;
		}
	}

	/**
	 * Drawing pass run after tick; each kind decides whether and how to draw, and kinds without
	 * their own case, plus kind 13 outside mode 0, fall through to a plain draw.
	 */
	public final void lateTick() {
		if ((this.flags & 8) != 0)
			return;
		switch (this.kind) {
		case 0:
			return;
		case 1:
			setFlip();
			return;
		case 4:
			render();
			return;
		case 6:
			drawIfActive();
			return;
		case 7:
			nudgeLeft();
			return;
		case 13:
			if (this.params[0] == 0)
				return;
			break;
		case 14:
			maybeDraw();
			return;
		case 19:
		case 23:
		case 25:
			if (!this.visible)
				return;
			draw();
			return;
		case 20:
			drawLink();
			return;
		case 24:
			drawIfFlag();
			return;
		case 26:
			updateFlipFlag();
			return;
		case 27:
			drawIfFlagLow();
			return;
		default:
			break;
		}
		draw();
	}

	/**
	 * Moves the unit after calling GameScreen.unlinkUnit on it; tile-holding kinds also put the
	 * saved tile back on the old cell and mark the new one with layer 10. A call with the current
	 * position changes nothing.
	 */
	public final void moveTo(int x, int y) {
		if ((x != this.posX) || (y != this.posY)) {
			boolean holdsTile = (this.kind == 19) || (this.kind == 25)
					|| (this.kind == 23) || (this.kind == 26);
			if (holdsTile)
				GameScreen.setLayer(this.posX, this.posY, this.tileType);
			GameScreen.unlinkUnit(this);
			this.posX = (short) x;
			this.posY = (short) y;
			if (holdsTile) {
				this.tileType = GameScreen.tileAt(this.posX, this.posY);
				GameScreen.setLayer(this.posX, this.posY, 10);
			}
		}
	}

	/**
	 * Decides whether this unit may stand at a pixel point. Points off the map, with a 4-pixel
	 * margin at left and right, fail; the unit's own cell passes; for every kind but the player
	 * the player's cell fails; after that the kind picks the rule.
	 */
	private boolean isWalkable(int x, int y) {
		if ((x >= 4) && (y >= 0) && (x < GameScreen.mapCols * 8 - 4)
				&& (y < GameScreen.mapRows * 8)) {
			int col = x / 8;
			int row = y / 8;
			if ((col == this.posX / 8) && (row == this.posY / 8))
				return true;
			if ((this.kind != 1) && (col == player.posX / 8)
					&& (row == player.posY / 8))
				return false;
			int tile = GameScreen.tileAt(x, y);
			switch (this.kind) {
			case 1:
				// The player may step onto a level tile, 0 to 8, that is within one of its current
				// tile.
				return isNearTile(x, y);
			case 19:
				// Kinds 19, 23 and 25 stay on the tile value they started from and, when all four
				// box values are non-zero, inside the box around the spawn point: with box -16 to
				// 16 and spawn x 100, x = 120 fails.
				if ((tile < 8) && (this.tileType == tile)) {
					if ((this.params[1] != 0) && (this.params[3] != 0)
							&& (this.params[2] != 0) && (this.params[4] != 0)) {
						short originX = this.params[7];
						short originY = this.params[8];
						if ((x < this.params[1] + originX)
								|| (x > this.params[3] + originX)
								|| (y < this.params[2] + originY)
								|| (y > this.params[4] + originY))
							return false;
					}
					return true;
				}
				return false;
			case 23:
				if ((tile < 8) && (this.tileType == tile)) {
					if ((this.params[1] != 0) && (this.params[3] != 0)
							&& (this.params[2] != 0) && (this.params[4] != 0)) {
						short originX = this.params[8];
						short originY = this.params[9];
						if ((x < this.params[1] + originX)
								|| (x > this.params[3] + originX)
								|| (y < this.params[2] + originY)
								|| (y > this.params[4] + originY))
							return false;
					}
					return true;
				}
				return false;
			case 25:
				if ((tile < 8) && (this.tileType == tile)) {
					if ((this.params[2] != 0) && (this.params[4] != 0)
							&& (this.params[3] != 0) && (this.params[5] != 0)) {
						short originX = this.params[7];
						short originY = this.params[8];
						if ((x < this.params[2] + originX)
								|| (x > this.params[4] + originX)
								|| (y < this.params[3] + originY)
								|| (y > this.params[5] + originY))
							return false;
					}
					return true;
				}
				return false;
			case 26:
				// Kind 26 accepts any tile below 8.
				if (tile < 8)
					return true;
				return false;
			default:
				return true;
			}
		}
		return false;
	}

	// Integer square root, one binary digit per step.
	private static long sqrtFixed(long value) {
		// Works from bit 15 down, so roots up to 65535, from inputs below 2^32, come out exact.
		// Callers pass a squared distance shifted left by 8, which gives 16 times the distance:
		// 100 << 8 = 25600 returns 160 for a distance of 10.
		long root = 0L;
		long bit = 32768L;
		long shift = 15L;
		do {
			long current = shift--;
			long trial;
			// trial is (2 * root + bit) * bit, by how much root squared would grow if this bit
			// were set.
			if (value >= (trial = (root << 1) + bit << (int) current)) {
				root += bit;
				value -= trial;
			}
		} while ((bit >>= 1) != 0L);
		return root;
	}

	/**
	 * Loads frames from resource into the animation set at slot, creating the set if it is
	 * missing; resource 0 loads the set afresh and any other resource appends frames, and
	 * finishLoad runs in both cases.
	 */
	public static void playSound(int resource, int slot, int frames,
			boolean flag) {
		if (Unit.animSets[slot] == null)
			Unit.animSets[slot] = new GameGraphics();
		if (resource == 0)
			Unit.animSets[slot].load(GameScreen.readResource(resource,
					false), 0, frames, flag);
		else
			Unit.animSets[slot].appendFrames(GameScreen.readResource(
					resource, false), 0, frames, flag);
		Unit.animSets[slot].finishLoad();
	}

	/**
	 * Stores the new mode in params[0] and resets state that depends on it: kinds 19 and 25 drop
	 * their velocity unless entering mode 1 and restart their mode timer, and kinds 24 and 27
	 * clear params[1] and pick an animation for mode 1.
	 */
	public final void setMode(int newMode) {
		this.params[0] = (short) newMode;
		switch (this.kind) {
		case 19:
			if (newMode != 1) {
				this.params[10] = 0;
				this.params[11] = 0;
			}
			this.params[12] = 0;
			return;
		case 24:
			this.params[1] = 0;
			if (newMode == 1) {
				// Kind 24 reads focus here, so focus must still refer to it when it enters mode 1;
				// moveIdle calls this before it clears focus.
				if (focus.params[2] == 0) {
					setAnim(2);
					return;
				}
				setAnim(4);
				return;
			}
			break;
		case 25:
			if (newMode != 1) {
				this.params[10] = 0;
				this.params[11] = 0;
			}
			this.params[13] = 0;
			return;
		case 27:
			this.params[1] = 0;
			if (newMode == 1) {
				setAnim(2);
			}
			break;
		default:
			break;
		}
	}

	// -1 derives the facing from the current velocity.
	private void setFacing(int facing, boolean setVelocity) {
		// Kinds 19, 23 and 25 keep facing and velocity in different slots (19: 6 with 10 and 11;
		// 23: 7 with 11 and 12; 25: 9 with 10 and 11). With -1 the larger velocity component wins
		// and ties go to the vertical axis, so velocity (2, -3) faces 0. Otherwise the facing is
		// stored and, when setVelocity is true, the velocity is set to 2 along it, or 3 for kind
		// 25.
		if (this.kind == 19) {
			if (facing == -1) {
				if (Math.abs(this.params[10]) > Math.abs(this.params[11])) {
					if (this.params[10] > 0) {
						this.params[6] = 3;
						return;
					}
					this.params[6] = 2;
					return;
				}
				if (this.params[11] > 0) {
					this.params[6] = 1;
					return;
				}
				this.params[6] = 0;
				return;
			}
			this.params[6] = (short) facing;
			if (setVelocity) {
				switch (facing) {
				case 0:
					this.params[10] = 0;
					this.params[11] = -2;
					return;
				case 1:
					this.params[10] = 0;
					this.params[11] = 2;
					break;
				case 2:
					this.params[10] = -2;
					this.params[11] = 0;
					return;
				case 3:
					this.params[10] = 2;
					this.params[11] = 0;
					return;
				default:
					break;
				}
				return;
			}
		} else if (this.kind == 23) {
			if (facing == -1) {
				if (Math.abs(this.params[11]) > Math.abs(this.params[12])) {
					if (this.params[11] > 0) {
						this.params[7] = 3;
						return;
					}
					this.params[7] = 2;
					return;
				}
				if (this.params[12] > 0) {
					this.params[7] = 1;
					return;
				}
				this.params[7] = 0;
				return;
			}
			this.params[7] = (short) facing;
			if (setVelocity) {
				switch (facing) {
				case 0:
					this.params[11] = 0;
					this.params[12] = -2;
					return;
				case 1:
					this.params[11] = 0;
					this.params[12] = 2;
					break;
				case 2:
					this.params[11] = -2;
					this.params[12] = 0;
					return;
				case 3:
					this.params[11] = 2;
					this.params[12] = 0;
					return;
				default:
					break;
				}
				return;
			}
		} else if (this.kind == 25) {
			if (facing == -1) {
				if (Math.abs(this.params[10]) > Math.abs(this.params[11])) {
					if (this.params[10] > 0) {
						this.params[9] = 3;
						return;
					}
					this.params[9] = 2;
					return;
				}
				if (this.params[11] > 0) {
					this.params[9] = 1;
					return;
				}
				this.params[9] = 0;
				return;
			}
			this.params[9] = (short) facing;
			if (setVelocity) {
				switch (facing) {
				case 0:
					this.params[10] = 0;
					this.params[11] = -3;
					return;
				case 1:
					this.params[10] = 0;
					this.params[11] = 3;
					break;
				case 2:
					this.params[10] = -3;
					this.params[11] = 0;
					return;
				case 3:
					this.params[10] = 3;
					this.params[11] = 0;
					return;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Moves by (dx, dy) when the point lead pixels further along each moving axis is walkable;
	 * with posX 100, dx 2 and lead 4 it probes 106 and moves to 102. On failure flag 0x100000 is
	 * raised so the caller can choose a new direction.
	 */
	private void tryStep(int lead, int dx, int dy) {
		if ((dx == 0) && (dy == 0))
			return;
		int leadX = 0;
		int leadY = 0;
		if (dx > 0)
			leadX = lead;
		else if (dx < 0)
			leadX = -lead;
		if (dy > 0)
			leadY = lead;
		else if (dy < 0)
			leadY = -lead;
		int aheadX = posX + dx + leadX;
		int aheadY = posY + dy + leadY;
		if (isWalkable(aheadX, aheadY)) {
			moveTo(aheadX - leadX, aheadY - leadY);
			return;
		}
		// A kind 23 unit in mode 5 that runs into the player's cell hurts the player for 7 and
		// retries the step once.
		if ((kind == 23) && (params[0] == 5) && (aheadX >= 0) && (aheadY >= 0)
				&& (aheadX < GameScreen.mapCols * 8)
				&& (aheadY < GameScreen.mapRows * 8)
				&& (aheadX / 8 == player.posX / 8)
				&& (aheadY / 8 == player.posY / 8)) {
			player.hurt(posX, posY, 7);
			if (isWalkable(aheadX, aheadY)) {
				moveTo(aheadX - leadX, aheadY - leadY);
				return;
			}
		}
		flags |= 0x100000;
	}

	/**
	 * Point at which the player's attack sweep measures a unit; some kinds are measured above
	 * their anchor.
	 */
	private int hitY() {
		if (kind == 23) {
			return posY - 8;
		}
		if (kind == 25) {
			return posY - 5;
		}
		if (kind == 3) {
			return posY - 5;
		}
		return posY;
	}

	/**
	 * Player's reference height for the sweep, 10 pixels above its anchor.
	 */
	private int labelY() {
		if (kind == 1) {
			return posY - 10;
		}
		return posY;
	}

	/**
	 * Applies a trigger to the unit with the given id and ignores ids that find nothing. Each kind
	 * reacts in its own way: a toggle, a mode change or clearing flag bit 8.
	 */
	private void activate(int id) {
		Unit target;
		if ((target = GameScreen.findObjectById(id)) == null) {
			return;
		}
		switch (target.kind) {
		case 2:
			// Toggles params[5] between 0 and 1, which starts or stops the stepTurn cycle.
			target.params[5]++;
			target.params[5] %= 2;
			return;
		case 3:
			// A block with bit 8 set is woken and painted; if the player's cell lies in the three
			// cells across any of its three rows, the player is moved to just below it.
			if ((target.flags & 8) != 0) {
				target.flags &= ~8;
				GameScreen.paintTile(target.posX, target.posY, 3, 14);
				int playerCell = GameScreen.cellIndex(player.posX, player.posY);
				for (int row = 0; row < 3; row++) {
					int cell = GameScreen.cellIndex(target.posX - 8, target.posY - row * 8);
					if (playerCell >= cell && playerCell <= cell + 2) {
						player.moveTo(player.posX, target.posY + 8);
						return;
					}
				}
				break;
			}
			// A block that is already awake gets params[9] set instead, which updateFollower
			// checks before it releases the block.
			target.params[9] = 1;
			return;
		case 4:
			// params[4] of 1 starts the drop in mode 2; params[4] of 2 switches to the sideways
			// fall of mode 5 and shows the unit.
			if (target.params[4] == 1) {
				target.setMode(2);
				return;
			}
			if (target.params[4] == 2) {
				target.setMode(5);
				target.params[5] = 1;
				return;
			}
			break;
		case 6:
			target.setMode(1);
			return;
		case 7:
			target.setMode(0);
			return;
		case 13:
			target.params[4] = 1;
			return;
		case 14:
			// A carried unit (mode 2) is let go: engaged turns off, the player returns to state 0,
			// and the unit goes to mode 5 with 4 ticks left, during which maybeDraw makes it
			// blink.
			if (target.params[0] == 2) {
				engaged = false;
				player.setState(0);
				target.setMode(5);
				target.params[6] = 4;
				GameScreen.setInputLock(4);
				return;
			}
			target.flags &= ~8;
			if (target.params[0] == 0) {
				GameScreen.setLayer(target.posX, target.posY, 14);
				if (GameScreen.cellIndex(target.posX, target.posY) == GameScreen.cellIndex(player.posX, player.posY)) {
					player.moveTo(target.posX, target.posY + 8);
					return;
				}
			}
			break;
		case 19:
		case 23:
			return;
		case 22:
			if ((target.flags & 8) != 0) {
				target.flags &= ~8;
				return;
			}
			break;
		case 26:
			if ((target.flags & 8) != 0) {
				target.flags &= ~8;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Ends most updates: a unit whose animation has reached its last tick is removed by setting
	 * kind 0 unless flag 0x10000 protects it; otherwise an active unit moves on one tick.
	 */
	private void finish() {
		if ((isFrameDone()) && ((this.flags & 0x10000) == 0)) {
			this.kind = 0;
			return;
		}
		if (!this.active)
			return;
		advanceFrame();
	}

	// Bit 6 of the animation id selects the mirrored variant for some kinds.
	private void setAnim(int anim) {
		// Kinds 23 and 25 treat 255 as a request to remove the unit. Playback restarts only when
		// the id changes, so calling this every tick with the same id keeps it running; a change
		// resets the frame, tick and offsets and clears active.
		if (kind == 19) {
			if ((anim >>> 6 & 1) != 0) {
				flags |= 1;
			} else {
				flags &= ~1;
			}
			anim &= 0x3f;
		} else if (kind == 23 || kind == 25) {
			if (anim == 255) {
				kind = 0;
				return;
			}
			if ((anim >>> 6 & 1) != 0) {
				flags |= 1;
			} else {
				flags &= ~1;
			}
			anim &= 0x3f;
		}
		if (anim != animIndex) {
			active = false;
			animIndex = (byte) anim;
			frameIndex = 0;
			frameTick = 0;
			offsetX = 0;
			offsetY = 0;
			if ((flags & 0x20000) != 0) {
				applyOffset(true);
			}
		}
	}

	/**
	 * frameData is read as five equal sections: the x offset comes from the section starting at
	 * two fifths of its length and the y offset from the one at three fifths, both indexed by the
	 * animation's start plus the frame. With relink the old offset leaves the position before the
	 * new one is added, so the anchor stays fixed.
	 */
	private void applyOffset(boolean relink) {
		if (relink) {
			GameScreen.unlinkUnit(this);
			posX -= offsetX;
			posY -= offsetY;
		}
		int frame = animSets[animSet].animStarts[animIndex] + frameIndex;
		offsetX = (short) animSets[animSet].frameData[(animSets[animSet].frameData.length / 5 << 1) + frame];
		if ((flags & 1) != 0) {
			offsetX = (short) -offsetX;
		}
		offsetY = (short) animSets[animSet].frameData[animSets[animSet].frameData.length / 5 * 3 + frame];
		if ((flags & 2) != 0) {
			offsetY = (short) -offsetY;
		}
		if (relink) {
			posX += offsetX;
			posY += offsetY;
		}
	}

	/**
	 * True on the last frame of the animation when that frame has no duration, so it holds, or its
	 * tick has reached duration minus one: with duration 4 that is tick 3.
	 */
	private boolean isFrameDone() {
		if (frameIndex != animSets[animSet].frameCount(animIndex) - 1) {
			return false;
		}
		int duration;
		if ((duration = animSets[animSet].frameDuration(animIndex, frameIndex)) != 0
				&& frameTick != duration - 1) {
			return false;
		}
		return true;
	}

	/**
	 * Chooses the draw layer, then draws an animation frame or, when frameTick is negative, a bare
	 * frame by index. Flag 0x10000 is removed from the flags passed to the graphics calls.
	 */
	private void drawFrame(int x, int y) {
		if ((kind == 23) && (params[0] == 3) && (frameIndex == 1))
			Unit.animSets[animSet].zOrder = 3;
		else if ((kind == 25) && (params[0] == 7) && (frameIndex == 1))
			Unit.animSets[animSet].zOrder = 1;
		else
			Unit.animSets[animSet].zOrder = layer;
		if (frameTick >= 0) {
			Unit.animSets[animSet].drawAnim(animIndex, frameIndex, x, y,
					flags & ~0x10000);
			return;
		}
		if (frameIndex >= 0)
			Unit.animSets[animSet].drawFrameAt(frameIndex, x, y,
					flags & ~0x10000);
	}

	/**
	 * Turns map coordinates into screen ones by adding the scroll, subtracting the frame offset to
	 * return to the anchor, and moving down 24 pixels.
	 */
	private void draw() {
		drawFrame(posX + GameScreen.scrollX - offsetX + 0,
				posY + GameScreen.scrollY - offsetY + 24);
	}

	/**
	 * A duration of 0 freezes the frame. Otherwise frameTick counts up to the duration and then
	 * the frame advances, wrapping to 0 with offsets cleared after the last one; with duration 3
	 * each frame shows for three ticks.
	 */
	private void advanceFrame() {
		int duration;
		if ((duration = animSets[animSet].frameDuration(animIndex, frameIndex)) == 0) {
			return;
		}
		frameTick++;
		if (duration > frameTick) {
			return;
		}
		frameTick = 0;
		frameIndex++;
		if (frameIndex >= animSets[animSet].frameCount(animIndex)) {
			frameIndex = 0;
			offsetX = 0;
			offsetY = 0;
		}
		if ((flags & 0x20000) != 0) {
			applyOffset(true);
		}
	}

	/**
	 * Player update: counts down timer, clears some key bits while switchOn is set or a drop is
	 * pending, runs the handler for the current state, then refreshes the layers and the tile
	 * under the player and advances the animation.
	 */
	private void control() {
		if (timer > 0)
			timer--;
		if (GameScreen.switchOn)
			GameScreen.keysPrevious &= ~0x4d24;
		if (pending > 0)
			GameScreen.keysPrevious &= ~0xd04;
		switch (state) {
		case 0:
			moveIdle();
			break;
		case 1: {
			int prevDir = dir;
			steer();
			// A change of direction while walking re-enters state 1 so the walking animation
			// matches it.
			if (dir != prevDir)
				setState(state);
			break;
		}
		case 2:
			holdTarget();
			break;
		// State 3 pushes the focus block two pixels along dir on ticks where frameTick is 0, while
		// the push keys in mask stay held, the block can still move and the player's next point is
		// walkable; otherwise both snap to cell centres and the push ends with the block in mode
		// 4.
		case 3: {
			if (frameTick > 0)
				break;
			int x = posX + dirDx[dir] * 2;
			int y = posY + dirDy[dir] * 2;
			int focusX = focus.posX + dirDx[dir] * 2;
			int focusY = focus.posY + dirDy[dir] * 2;
			if (((GameScreen.keysPrevious & mask) != 0)
					&& (focus.canCapture()) && (isWalkable(x, y))) {
				moveTo(x, y);
				focus.moveTo(focusX, focusY);
				break;
			}
			moveTo(posX / 8 * 8 + 4, posY / 8 * 8 + 4);
			focus.moveTo(focus.posX / 8 * 8 + 4, focus.posY / 8 * 8 + 4);
			focus.setMode(4);
			setState(0);
			break;
		}
		case 4:
			// State 4 waits for its animation, then bumps the step counter, saves and changes the
			// screen.
			if (isFrameDone()) {
				GameScreen.steps++;
				GameScreen.saveGame(true, false);
				GameScreen.setScreen((short) 24);
			}
			break;
		case 6:
			alertNearby();
			if (isFrameDone())
				setState(0);
			break;
		case 7:
			aim();
			break;
		case 8:
			aimAtMark();
			break;
		case 9:
			// State 9 ends by turning dir with XOR 1, to the direction chase would have chosen for
			// the opposite side.
			if (isFrameDone()) {
				dir ^= 1;
				setState(0);
			}
			break;
		case 10:
			if (isFrameDone())
				setState(0);
			break;
		case 12:
			if (isFrameDone())
				setState(0);
			break;
		default:
			break;
		}
		GameScreen.rebuildLayers();
		tileType = GameScreen.tileAt(posX, posY);
		finish();
	}

	/**
	 * Idle player input: reads one direction from the key bits, the first match winning and axis
	 * directions coming before diagonals. A new direction only turns the player; pressing the
	 * current direction again starts walking. Then the action keys are handled.
	 */
	private void moveIdle() {
		if (engaged)
			frameIndex = 3;
		int keys = GameScreen.keysPrevious;
		int newDir = -1;
		if (GameScreen.switchOn)
			nudgeY();
		// Each mask joins two key bits for one direction value: 0x404 gives 0, 0x900 gives 1,
		// 0x1010 gives 2, 0x2040 gives 3, and single bits give 4 to 7.
		if ((keys & 0x404) != 0)
			newDir = 0;
		else if ((keys & 0x900) != 0)
			newDir = 1;
		else if ((keys & 0x1010) != 0)
			newDir = 2;
		else if ((keys & 0x2040) != 0)
			newDir = 3;
		else if ((keys & 0x2) != 0)
			newDir = 4;
		else if ((keys & 0x8) != 0)
			newDir = 5;
		else if ((keys & 0x80) != 0)
			newDir = 6;
		else if ((keys & 0x200) != 0)
			newDir = 7;
		// While delay is positive the direction press is ignored this tick.
		if (delay > 0) {
			delay--;
		} else if (newDir != -1) {
			if (dir == newDir) {
				setState(1);
				steer();
				return;
			}
			dir = newDir;
			lastDir = newDir;
			setState(0);
		}
		// 0x4020 interacts or attacks, and 0x80000 and 0x40000 start the two bonus attacks; none
		// of them act while carrying.
		if (state != 4 && (((keys & 0x4020) != 0) || ((keys & 0x80000) != 0)
				|| ((keys & 0x40000) != 0))) {
			if (engaged)
				return;
			// With a kind 24 focus, 0x4020 is used up by it: params[2] of 0 counts a kill and
			// spawns kind 28, 1 counts a rescue and spawns kind 15, and any other value does
			// nothing. The other action keys with such a focus only clear the input lock.
			if ((focus != null) && (focus.kind == 24)) {
				if ((keys & 0x4020) != 0) {
					int spawnKind = 15;
					if (focus.params[2] == 0) {
						GameScreen.kills++;
						spawnKind = 28;
						if (helper != null)
							helper.params[0] = 1;
						GameScreen.playMusic(7);
					} else {
						if (focus.params[2] != 1)
							return;
						GameScreen.rescues++;
						GameScreen.playMusic(6);
					}
					GameScreen.dirtyFlags |= 2;
					focus.setMode(1);
					spawn((byte) spawnKind, null, focus.posX, focus.posY);
					focus = null;
				}
				GameScreen.setInputLock(0);
				return;
			}
			if ((focus != null) && (focus.kind == 14)) {
				engaged = true;
				focus.setMode(1);
				setState(10);
				return;
			}
			// bonusMode offsets the attack animation in setState and raises damage in alertNearby.
			// The 0x80000 attack costs 33 coins; the 0x40000 attack needs canPay and sets a
			// deadline one second past the last frame time, during which visible kinds 19 and 23
			// are forced into death.
			GameScreen.bonusMode = 0;
			if ((keys & 0x80000) != 0) {
				if (GameScreen.coins < 33)
					return;
				GameScreen.playMusic(13);
				GameScreen.bonusMode = 3;
				GameScreen.coins -= 33;
				if (GameScreen.coins < 0)
					GameScreen.coins = 0;
				GameScreen.dirtyFlags |= 2;
			} else if ((keys & 0x40000) != 0) {
				if (!GameScreen.canPay)
					return;
				GameScreen.deadline = GameScreen.lastFrameTime + 1000L;
				GameScreen.playMusic(12);
				GameScreen.bonusMode = 9;
				GameScreen.dirtyFlags |= 2;
				GameScreen.musicCue = 3;
				GameScreen.canPay = false;
				GameScreen.saveGame(true, false);
			}
			setState(6);
		}
	}

	/**
	 * Walking player: builds a bit set of held directions, handles turns, tries to move and, when
	 * blocked, looks for a state 7 leap, a kind 3 unit to push or a kind 20 unit to head for, and
	 * finally a sidestep.
	 */
	private void steer() {
		int keys = GameScreen.keysPrevious;
		if (GameScreen.switchOn)
			nudgeY();
		// held bit n is set when the keys for direction n are down; 0x404 sets bit 0.
		int held = 0;
		if ((keys & 0x404) != 0)
			held = 1;
		if ((keys & 0x900) != 0)
			held |= 2;
		if ((keys & 0x1010) != 0)
			held |= 4;
		if ((keys & 0x2040) != 0)
			held |= 8;
		if ((keys & 0x2) != 0)
			held |= 0x10;
		if ((keys & 0x8) != 0)
			held |= 0x20;
		if ((keys & 0x80) != 0)
			held |= 0x40;
		if ((keys & 0x200) != 0)
			held |= 0x80;
		int side;
		// For axis directions 0 to 3, dir ^ 2 and that value XOR 1 are the two perpendicular
		// directions: dir 0 gives 2 and 3, dir 3 gives 1 and 0.
		int otherSide = (side = dir ^ 2) ^ 1;
		if ((Math.abs(posX - (posX / 8 * 8 + 4)) <= 4)
				&& (Math.abs(posY - (posY / 8 * 8 + 4)) <= 4)) {
			if ((1 << dir & held) != 0) {
				if ((1 << side & held) != 0) {
					if (lastDir != side) {
						moveTo(posX / 8 * 8 + 4, posY / 8 * 8 + 4);
					}
					lastDir = side;
				} else if ((1 << otherSide & held) != 0) {
					if (lastDir != otherSide) {
						moveTo(posX / 8 * 8 + 4, posY / 8 * 8 + 4);
					}
					lastDir = otherSide;
				} else if (!blocked) {
					if (lastDir != dir) {
						moveTo(posX / 8 * 8 + 4, posY / 8 * 8 + 4);
					}
					lastDir = dir;
				}
			} else if ((1 << side & held) != 0) {
				moveTo(posX / 8 * 8 + 4, posY / 8 * 8 + 4);
				dir = side;
				lastDir = side;
			} else {
				// With neither dir nor a perpendicular held the player stops; if the opposite
				// direction is not held either, moveIdle runs at once so a fresh press is read
				// this tick.
				if ((1 << otherSide & held) == 0) {
					if ((1 << (dir ^ 1) & held) != 0) {
						moveTo(posX / 8 * 8 + 4, posY / 8 * 8 + 4);
						setState(0);
						return;
					}
					moveTo(posX / 8 * 8 + 4, posY / 8 * 8 + 4);
					setState(0);
					moveIdle();
					return;
				}
				moveTo(posX / 8 * 8 + 4, posY / 8 * 8 + 4);
				dir = otherSide;
				lastDir = otherSide;
			}
		}
		// A straight move steps 4 pixels; cornering blends 3 along dir with 2 along lastDir.
		if (lastDir == dir) {
			stepX = dirDx[dir] * 4;
			stepY = dirDy[dir] * 4;
		} else {
			stepX = dirDx[dir] * 3 + dirDx[lastDir] * 2;
			stepY = dirDy[dir] * 3 + dirDy[lastDir] * 2;
		}
		// The probe lies 4 pixels beyond the step. The move needs both the probe and the landing
		// point walkable and, for dir above 1, no tile 14 in the cell above or below the probe.
		int aheadX = posX + stepX + dirDx[dir] * 4;
		int aheadY = posY + stepY + dirDy[dir] * 4;
		int below = dir > 1 ? GameScreen.tileAt(aheadX, aheadY + 8) : 0;
		int above = dir > 1 ? GameScreen.tileAt(aheadX, aheadY - 8) : 0;
		if ((isWalkable(aheadX, aheadY))
				&& (isWalkable(aheadX - dirDx[dir] * 4, aheadY - dirDy[dir] * 4))
				&& (below != 14) && (above != 14)) {
			blocked = false;
			moveTo(aheadX - dirDx[dir] * 4, aheadY - dirDy[dir] * 4);
			return;
		}
		int tile;
		// A probe on tile 10 or 12 leaves the player where it is.
		if (((tile = GameScreen.tileAt(aheadX, aheadY)) != 10) && (tile != 12)) {
			// From a blocking tile (9 or 13) into another one, a leap onto the top of the column
			// ahead is tried and otherwise the player slides along x; any other tile ahead leads
			// to the leap-target search below.
			if (isBlockingTile(tileType)) {
				if (isBlockingTile(tile)) {
					int upTile = GameScreen.tileAt(posX + dirDx[dir] * 24, posY - 24);
					int farTile = GameScreen.tileAt(posX + dirDx[dir] * 8 * 4, posY - 24);
					// Scans up from the player's row until the cell 16 pixels ahead stops
					// blocking; the leap target is 16 pixels below that free cell.
					if (isBlockingTile(upTile) && !isBlockingTile(farTile)) {
						int y = posY;
						for (; isBlockingTile(upTile); upTile = GameScreen.tileAt(posX + dirDx[dir] * 16, y)) {
							y -= 8;
						}
						targetX = posX + dirDx[dir] * 16;
						targetY = y + 16;
						setState(7);
						return;
					}
					if (tileType == 13) {
						moveTo(aheadX - dirDx[dir] * 4, aheadY - dirDy[dir] * 4);
						return;
					}
					moveTo(aheadX - dirDx[dir] * 4, posY);
					return;
				}
				if (tile == 12) {
					moveTo(posX, posY);
					return;
				}
				// For direction 0 the player only slides, staying on its current row.
				if ((1 << dir & 0x1) != 0) {
					if (isWalkable(aheadX - dirDx[dir] * 4, posY)) {
						moveTo(aheadX - dirDx[dir] * 4, posY);
						return;
					}
					moveTo(posX, posY);
					return;
				}
				// Other directions look 24 pixels ahead on the same row, then 16 above, then 16
				// below: a level tile (8 or below) becomes the leap target, a blocking tile leads
				// to a scan up its column, and if all three are other tiles the player stays.
				targetX = posX + dirDx[dir] * 24;
				targetY = posY;
				int destTile;
				if ((destTile = GameScreen.tileAt(targetX, targetY)) > 8) {
					if ((isBlockingTile(destTile)) && (targetX != posX)) {
						int y = posY;
						for (; isBlockingTile(destTile); destTile = GameScreen.tileAt(targetX, y)) {
							y -= 8;
						}
						targetY = y + 16;
						setState(7);
						return;
					}
					targetX = posX + dirDx[dir] * 24;
					targetY = posY - 16;
					int upperTile;
					if ((upperTile = GameScreen.tileAt(targetX, targetY)) > 8) {
						if ((isBlockingTile(upperTile)) && (targetX != posX)) {
							int y = posY;
							for (; isBlockingTile(upperTile); upperTile = GameScreen.tileAt(targetX, y)) {
								y -= 8;
							}
							targetY = y + 16;
							setState(7);
							return;
						}
						targetY = posY + 16;
						int lowerTile;
						if ((lowerTile = GameScreen.tileAt(targetX, targetY)) > 8) {
							if ((isBlockingTile(lowerTile)) && (targetX != posX)) {
								int y = posY + 16;
								for (; isBlockingTile(lowerTile); lowerTile = GameScreen.tileAt(targetX, y)) {
									y -= 8;
								}
								targetY = y + 16;
								setState(7);
								return;
							}
							return;
						}
					}
				}
				setState(7);
				return;
			}
			// Tile 14 ahead, or above or below a sideways probe, is matched to a kind 3 unit. A
			// pushable one becomes focus and the push starts, with mask holding the key bits for
			// dir and dir ^ 1; otherwise canRescue may give a leap target.
			if ((tile == 14) || (below == 14) || (above == 14)) {
				Unit gate = null;
				if (tile == 14) {
					gate = findGateAt(aheadX, aheadY);
				} else if ((below == 14) && (GameScreen.tileAt(posX, posY + 8) != 14)) {
					gate = findGateAt(aheadX, aheadY + 8);
				} else if ((above == 14) && (GameScreen.tileAt(posX, posY - 8) != 14)) {
					gate = findGateAt(aheadX, aheadY - 8);
				}
				if (gate != null) {
					if (gate.canCapture()) {
						focus = gate;
						setState(3);
						mask = dirBits[dir] | dirBits[dir ^ 1];
						focus.strike();
						return;
					}
					if (gate.canRescue()) {
						setState(7);
						return;
					}
				}
				if (isWalkable(aheadX, aheadY)) {
					blocked = false;
					moveTo(aheadX - dirDx[dir] * 4, aheadY - dirDy[dir] * 4);
					return;
				}
				if (tile == 14)
					return;
			}
			// Tile 11 aims the player at a kind 20 unit: findUnitNear is tried first, then the
			// nearest visible one with a link of 0 or more in grid cells up to 32 pixels either
			// side and 16 above and below. With none the player simply moves.
			if (tile == 11) {
				Unit anchor;
				if ((anchor = GameScreen.findUnitNear(aheadX, aheadY, 20)) == null) {
					int minDistSq = Integer.MAX_VALUE;
					int firstCell = GameScreen.gridIndex(aheadX - 32, aheadY - 16);
					int lastCell = GameScreen.gridIndex(aheadX + 32, aheadY + 16);
					if (firstCell < 0)
						firstCell = 0;
					lastCell++;
					if (lastCell > GameScreen.gridCells)
						lastCell = GameScreen.gridCells;
					for (int cell = firstCell; cell < lastCell; cell++) {
						for (Unit localUnit = GameScreen.objectGrid[cell]; localUnit != null; localUnit = localUnit.nextInCell) {
							if ((localUnit.kind == 20) && (localUnit.visible) && (localUnit.params[1] >= 0)) {
								int ddx = localUnit.posX - aheadX;
								int ddy = localUnit.posY - aheadY;
								int distSq;
								if ((distSq = ddx * ddx + ddy * ddy) < minDistSq) {
									minDistSq = distSq;
									anchor = localUnit;
								}
							}
						}
					}
				}
				if (anchor == null) {
					moveTo(aheadX - dirDx[dir] * 4, aheadY - dirDy[dir] * 4);
					return;
				}
				targetId = anchor.params[1];
				targetX = anchor.posX;
				// The leap ends 11 pixels below the anchor, 15 up then 26 down; aim then lifts the
				// player 26 before state 8 heads for the point 15 above the anchor.
				targetY = anchor.posY - 15 + 26;
				setState(7);
				return;
			}
			// Directions 0 and 1 look for a level exactly two higher within three cells above,
			// passing through tile 15, or two lower after any run of tiles 15 and 14 below.
			if (((1 << dir & 0x1) != 0) || ((1 << dir & 0x2) != 0)) {
				if ((1 << dir & 0x1) != 0) {
					int y = posY;
					int found = -1;
					int count = 0;
					do {
						y -= 8;
						int t;
						if (((t = GameScreen.tileAt(posX, y)) >= 0) && (t <= 8)) {
							if (t - tileType == 2) {
								found = y;
							}
						} else if (t != 15) {
							break;
						}
					} while (++count < 3);
					if (found != -1) {
						targetX = posX;
						targetY = found;
						setState(7);
						return;
					}
				} else if ((1 << dir & 0x2) != 0) {
					int y = posY + 8;
					int t;
					for (t = GameScreen.tileAt(posX, y); (t == 15) || (t == 14); t = GameScreen.tileAt(posX, y)) {
						y += 8;
					}
					if ((t >= 0) && (t <= 8) && (t - tileType == -2)) {
						targetX = posX;
						targetY = y;
						setState(7);
						return;
					}
				}
			}
			// Directions 2 and 3 first look 24 pixels ahead for a blocking column to leap onto,
			// then 16 ahead on the same row for a level two lower, 16 above for two higher or
			// blocking, and 16 below for two lower or blocking.
			if (((1 << dir & 0x4) != 0) || ((1 << dir & 0x8) != 0)) {
				if (isBlockingTile(GameScreen.tileAt(posX + dirDx[dir] * 24, posY))) {
					int y = posY;
					do {
						y -= 8;
					} while (isBlockingTile(GameScreen.tileAt(posX + dirDx[dir] * 24, y)));
					if (isBlockingTile(GameScreen.tileAt(posX + dirDx[dir] * 16, posY))) {
						targetX = posX + dirDx[dir] * 16;
					} else {
						targetX = posX + dirDx[dir] * 24;
					}
					targetY = y + 16;
					setState(7);
					return;
				}
				int t;
				if (((t = GameScreen.tileAt(posX + dirDx[dir] * 16, posY)) >= 0)
						&& (t <= 8) && (t - tileType == -2)) {
					targetX = posX + dirDx[dir] * 16;
					targetY = posY;
					setState(7);
					return;
				}
				if ((((t = GameScreen.tileAt(posX + dirDx[dir] * 16, posY - 16)) >= 0)
						&& (t <= 8) && (t - tileType == 2)) || (isBlockingTile(t))) {
					targetX = posX + dirDx[dir] * 16;
					targetY = posY - 16;
					setState(7);
					return;
				}
				if ((((t = GameScreen.tileAt(posX + dirDx[dir] * 16, posY + 16)) >= 0)
						&& (t <= 8) && (t - tileType == -2)) || (isBlockingTile(t))) {
					targetX = posX + dirDx[dir] * 16;
					targetY = posY + 16;
					setState(7);
					return;
				}
			}
			// Nothing matched: the player tries to slip round the corner, moving 2 pixels sideways
			// when the diagonal cell and the side cell are both open, first toward side and then
			// toward otherSide; tile 12 on the first diagonal stops it.
			blocked = true;
			stepX = dirDx[dir] * 8 + dirDx[side] * 8;
			stepY = dirDy[dir] * 8 + dirDy[side] * 8;
			int sideX = posX + stepX;
			int sideY = posY + stepY;
			if (GameScreen.tileAt(sideX, sideY) == 12)
				return;
			if (isWalkable(sideX, sideY)
					&& isWalkable(posX + dirDx[side] * 8, posY + dirDy[side] * 8)) {
				moveTo(posX + dirDx[side] * 2, posY + dirDy[side] * 2);
				return;
			}
			stepX = dirDx[dir] * 8 + dirDx[otherSide] * 8;
			stepY = dirDy[dir] * 8 + dirDy[otherSide] * 8;
			if (isWalkable(posX + stepX, posY + stepY)
					&& isWalkable(posX + dirDx[otherSide] * 8, posY + dirDy[otherSide] * 8)) {
				moveTo(posX + dirDx[otherSide] * 2, posY + dirDy[otherSide] * 2);
				return;
			}
			moveTo(posX, posY);
			return;
		}
	}

	// Attack sweep: damages units inside the arc in front of the player.
	private void alertNearby() {
		// Acts once per attack, on frame 2. The box reaches 15 pixels deep on the facing side and
		// 30 across, is raised by 10, and is clipped to the 32-pixel grid.
		if (frameIndex == 2) {
			int left;
			int right;
			int top;
			int bottom;
			if (dir < 2) {
				left = player.posX - 15;
				right = player.posX + 15;
				if (dir == 0) {
					top = player.posY - 15;
					bottom = player.posY;
				} else {
					top = player.posY;
					bottom = player.posY + 15;
				}
			} else {
				top = player.posY - 15;
				bottom = player.posY + 15;
				if (dir == 2) {
					left = player.posX - 15;
					right = player.posX;
				} else {
					left = player.posX;
					right = player.posX + 15;
				}
			}
			top -= 10;
			bottom -= 10;
			int firstRow;
			if ((firstRow = top / 32) < 0)
				firstRow = 0;
			int lastRow;
			if ((lastRow = bottom / 32) >= GameScreen.gridRows)
				lastRow = GameScreen.gridRows - 1;
			int firstCol;
			if ((firstCol = left / 32) < 0)
				firstCol = 0;
			int lastCol;
			if ((lastCol = right / 32) >= GameScreen.gridCols)
				lastCol = GameScreen.gridCols - 1;
			int cell = firstCol + firstRow * GameScreen.gridCols;
			int cols = lastCol - firstCol + 1;
			// Both squared offsets are multiplied by 225 and compared with 193600, so a unit
			// counts when its squared distance is under about 860, roughly 29 pixels, and it lies
			// on the facing side.
			int reachSq = 193600;
			short originX = player.posX;
			int originY = player.labelY();
			int row = firstRow;
			while (row <= lastRow) {
				int col = 0;
				while (col < cols) {
					for (Unit localUnit = GameScreen.objectGrid[cell]; localUnit != null; localUnit = localUnit.nextInCell) {
						if (!localUnit.equals(player)) {
							short unitX = localUnit.posX;
							int unitY = localUnit.hitY();
							int ddx = unitX - originX;
							int ddy = unitY - originY;
							if (ddx * ddx * 225 + ddy * ddy * 225 < reachSq
									&& ((dir == 0 && posY >= unitY)
											|| (dir == 1 && posY <= unitY)
											|| (dir == 2 && ddx <= 0)
											|| (dir == 3 && ddx >= 0))) {
								int damage;
								// Normal attacks deal 10 plus twice the first stat; bonus attacks
								// deal 10 plus 24 times the stat plus 1. A stat of 3 gives 16
								// against 106.
								if (GameScreen.bonusMode == 0) {
									damage = 10 + GameScreen.attackStats[0] * 2;
								} else {
									damage = 10 + (GameScreen.attackStats[0] + 1 << 3) * 3;
								}
								localUnit.takeDamage(damage);
							}
						}
					}
					col++;
					cell++;
				}
				row++;
				// Skips the columns outside the box to reach the first column of the next row.
				cell += GameScreen.gridCols - cols;
			}
		}
	}

	/**
	 * While the push keys are held and the block can move, puts back the three tiles saved beside
	 * the block and switches to pushing; otherwise the block returns to mode 0 and is let go.
	 */
	private void holdTarget() {
		if (((GameScreen.keysPrevious & mask) != 0) && (focus.canCapture())) {
			GameScreen.setLayer(focus.posX - 8, focus.posY, focus.params[6]);
			GameScreen.setLayer(focus.posX, focus.posY, focus.params[7]);
			GameScreen.setLayer(focus.posX + 8, focus.posY, focus.params[8]);
			setState(3);
			return;
		}
		setState(0);
		focus.setMode(0);
		focus = null;
	}

	/**
	 * True when both the target tile and the current tile are levels (8 or below) that differ by
	 * at most one.
	 */
	private boolean isNearTile(int x, int y) {
		int tile;
		if (((tile = GameScreen.tileAt(x, y)) <= 8) && (tileType <= 8) && (Math.abs(tile - tileType) <= 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Ignored in states 9 and 4. The loss is the amount minus the second stat, with a floor of 2:
	 * 10 against a stat of 9 still costs 2. Health at 0 enters state 4; otherwise, outside states
	 * 3 and 7, the player is knocked 8 pixels away in state 9.
	 */
	private void hurt(int fromX, int fromY, int amount) {
		if (state != 9 && state != 4) {
			int loss;
			if ((loss = amount - GameScreen.attackStats[1] * 1) <= 2) {
				loss = 2;
			}
			health -= loss;
			GameScreen.flashTimer = 6;
			if (health <= 0) {
				health = 0;
				setState(4);
			} else if (state != 3 && state != 7) {
				setState(9);
				player.chase(8, fromX, fromY);
			}
			GameScreen.hitCount++;
			return;
		}
	}

	/**
	 * Sets the shared player state and picks its animation, mostly a base id plus
	 * frameOffsets[dir]; switchOn replaces the idle and walk animations with one chosen by
	 * sideFlag. States without a case keep the current animation.
	 */
	public final void setState(int newState) {
		int prevState = state;
		state = newState;
		int anim = -1;
		switch (newState) {
		case 0:
			if (!GameScreen.switchOn) {
				anim = (engaged ? 18 : 0) + frameOffsets[dir];
				break;
			}
			if (GameScreen.sideFlag == 0) {
				anim = 35;
				break;
			}
			anim = 34;
			break;
		case 1:
			if (!GameScreen.switchOn) {
				anim = (engaged ? 21 : 3) + frameOffsets[dir];
				break;
			}
			if (GameScreen.sideFlag == 0) {
				anim = 35;
				break;
			}
			anim = 34;
			break;
		case 2:
			anim = 9 + frameOffsets[dir];
			break;
		case 3:
			if (focus != null)
				anim = 9 + frameOffsets[dir];
			break;
		case 4:
			// Re-entering state 4 keeps the animation that is already running.
			if (prevState == 4)
				break;
			anim = 24;
			health = 0;
			GameScreen.dirtyFlags |= 2;
			break;
		case 6:
			anim = 27 + frameOffsets[dir] + GameScreen.bonusMode;
			break;
		case 7:
			anim = 6 + frameOffsets[dir];
			// State 7 stores the whole offset to the target; aim covers a share of it each frame.
			stepX = targetX - posX;
			stepY = targetY - posY;
			break;
		case 8:
			anim = 26;
			break;
		case 9:
			// A hit during a push leaves the block snapped to its cell in mode 4.
			if (prevState == 3) {
				focus.moveTo(focus.posX / 8 * 8 + 4, focus.posY / 8 * 8 + 4);
				focus.setMode(4);
			}
			anim = 12 + frameOffsets[dir];
			break;
		case 10:
			anim = 18 + frameOffsets[dir];
			break;
		case 12:
			anim = 39 + frameOffsets[dir];
			break;
		default:
			break;
		}
		if (anim != -1)
			setAnim(anim);
	}

	/**
	 * Sets bit 1 for directions 2, 4 and 6 and clears it for the rest, then draws.
	 */
	private void setFlip() {
		if ((dir != 2) && (dir != 4) && (dir != 6))
			this.flags &= ~1;
		else
			this.flags |= 1;
		draw();
	}

	// Knocks this unit away from the given point.
	private void chase(int distance, int fromX, int fromY) {
		// Scales the offset from (fromX, fromY) by distance over the length GameScreen.distance
		// returns: dx 6 with length 10 and distance 8 moves 48 / 10 = 4 pixels. If the full move
		// is blocked, only the y part and then only the x part are tried.
		if (this != player)
			GameScreen.playMusic(8);
		int x = posX;
		int y = posY;
		int dx = posX - fromX;
		int dy = posY - fromY;
		int length;
		if ((length = (int) GameScreen.distance((long) (dx * dx + dy * dy))) == 0) {
			// A length of 0 moves the unit a single pixel along its larger axis instead of
			// dividing.
			if (Math.abs(dx) >= Math.abs(dy))
				x -= distance * dx > 0 ? -1 : 1;
			else
				y -= distance * dy > 0 ? -1 : 1;
		} else {
			x += dx * distance / length;
			y += dy * distance / length;
		}
		if (isWalkable(x, y)) {
			moveTo(x, y);
		} else if (isWalkable(posX, y)) {
			moveTo(posX, y);
		} else if (isWalkable(x, posY)) {
			moveTo(x, posY);
		}
		// A player in state 9 is turned to the axis direction that points away from the source of
		// the hit.
		if ((this == player) && (state == 9)) {
			int ddx = posX - fromX;
			int ddy = posY - fromY;
			if (Math.abs(ddx) >= Math.abs(ddy))
				dir = ddx > 0 ? 3 : 2;
			else
				dir = ddy > 0 ? 1 : 0;
		}
		moveTo(posX, posY);
	}

	/**
	 * State 7: each tick moves stepX and stepY divided by the frame count, so the offset is
	 * covered over the animation; 24 pixels over 6 frames is 4 a tick. At the end the player snaps
	 * to the target cell.
	 */
	private void aim() {
		if (isFrameDone()) {
			// A kind 20 target lifts the player 26 pixels, turns it toward the anchor and starts
			// state 8.
			if (targetId >= 0) {
				moveTo(posX, posY - 26);
				Unit anchor;
				if ((anchor = GameScreen.findObjectById(targetId)) != null) {
					if (anchor.posX < posX) {
						dir = 2;
					} else {
						dir = 3;
					}
				}
				setState(8);
				return;
			}
			moveTo(targetX / 8 * 8 + 4, targetY / 8 * 8 + 4);
			// Landing on tile 10 tries the two cells at right angles to dir; with neither walkable
			// the player enters state 4.
			if (GameScreen.tileAt(posX, posY) == 10) {
				int[] candidates = { posX + 8 * dirDy[dir], posY + 8 * dirDx[dir],
						posX - 8 * dirDy[dir], posY - 8 * dirDx[dir] };
				int count = candidates.length >> 1;
				int i;
				for (i = 0; i < count; i++) {
					if (isWalkable(candidates[i << 1], candidates[(i << 1) + 1])) {
						moveTo(candidates[i << 1] / 8 * 8 + 4, candidates[(i << 1) + 1] / 8 * 8 + 4);
						break;
					}
				}
				if (i >= count) {
					setState(4);
					return;
				}
			}
			// Landing on tile 15 moves the player down two cells if the tile it had was blocking,
			// and otherwise enters state 4.
			if (GameScreen.tileAt(posX, posY) == 15) {
				if (isBlockingTile(tileType)) {
					moveTo(posX, posY + 16);
					setState(0);
					return;
				}
				setState(4);
				return;
			}
			setState(0);
			return;
		}
		moveTo(posX + stepX / animSets[animSet].frameCount(animIndex),
				posY + stepY / animSets[animSet].frameCount(animIndex));
	}

	/**
	 * State 8 moves about 6 pixels a tick toward the point 15 above the anchor. dx 30 and dy 40
	 * give 2500 << 8, whose root is 800, so the step is 2880 / 800 = 3 and 3840 / 800 = 4.
	 */
	private void aimAtMark() {
		if (targetId >= 0) {
			Unit anchor;
			int dx = (anchor = GameScreen.findObjectById(targetId)).posX - posX;
			int dy = anchor.posY - 15 - posY;
			int length = (int) sqrtFixed((long) (dx * dx + dy * dy << 8));
			stepX = (dx * 6 << 4) / length;
			stepY = (dy * 6 << 4) / length;
			short startX = posX;
			moveTo(posX + stepX, posY + stepY);
			int left;
			int right;
			if (stepX > 0) {
				dir = 3;
				left = startX - 6;
				right = posX + 6;
			} else {
				if (stepX < 0) {
					dir = 2;
				}
				left = posX - 6;
				right = startX + 6;
			}
			// The whole x range swept this tick, 20 pixels tall, is tested against a 4-pixel-wide
			// box above the anchor so a fast move cannot skip it; a hit places the player 8 pixels
			// beyond the anchor on the side of travel.
			if (overlaps(new int[] { left, player.posY, right, player.posY + 20 },
					new int[] { anchor.posX - 2, anchor.posY - 15, anchor.posX + 2, anchor.posY })) {
				moveTo(anchor.posX + 8 * (dir == 3 ? 1 : -1), anchor.posY);
				targetId = -1;
				setState(0);
			}
		}
	}

	/**
	 * Shifts the player 4 pixels, up when sideFlag is 0 and down otherwise.
	 */
	private void nudgeY() {
		int shift;
		if (GameScreen.sideFlag == 0)
			shift = -4;
		else
			shift = 4;
		moveTo(posX, posY + shift);
	}

	/**
	 * Tiles 9 and 13 count as blocking.
	 */
	private static boolean isBlockingTile(int tile) {
		if ((tile != 9) && (tile != 13))
			return false;
		return true;
	}

	/**
	 * Kind 3 update, only while visible and outside modes 0 and 1: mode 2 removes the unit, mode 3
	 * moves it down a cell a tick over tiles 15 and 12 until it lands, and mode 4 checks where it
	 * came to rest.
	 */
	private void updateBlock() {
		if (this.visible && this.params[0] != 0 && this.params[0] != 1) {
			switch (this.params[0]) {
			case 2:
				this.kind = 0;
				break;
			case 3: {
				int tile;
				if (((tile = GameScreen.tileAt(this.posX, this.posY)) != 15) && (tile != 12)) {
					GameScreen.unlinkUnit(this);
					// Pushes the player out of the landing area 8 pixels at a time, stopping once
					// a push no longer moves them.
					while ((player.posX >= this.posX - 12) && (player.posX <= this.posX + 12)
							&& (player.posY >= this.posY - 4) && (player.posY <= this.posY + 4)) {
						int prevX = player.posX;
						int prevY = player.posY;
						player.chase(8, this.posX, this.posY);
						if ((player.posX == prevX) && (player.posY == prevY))
							break;
					}
					GameScreen.paintTile(this.posX, this.posY, 3, 14);
					if (this.params[4] == 1) {
						this.mode = 0;
						GameScreen.paintTile(this.posX, this.posY - 8, 3, 15);
						GameScreen.paintTile(this.posX, this.posY - 16, 3, tile + 2);
						GameScreen.paintTile(this.posX, this.posY - 24, 3, tile + 2);
					}
					setMode(0);
					setAnim(1);
					break;
				}
				moveTo(this.posX / 8 * 8 + 4, (this.posY + 8) / 8 * 8 + 4);
				break;
			}
			case 4:
				this.params[6] = (short) GameScreen.tileAt(this.posX - 8, this.posY);
				this.params[7] = (short) GameScreen.tileAt(this.posX, this.posY);
				this.params[8] = (short) GameScreen.tileAt(this.posX + 8, this.posY);
				// All three cells under the block being tile 15 starts a fall in mode 3 and locks
				// input; otherwise it settles where it is.
				if ((15 == this.params[6]) && (15 == this.params[7]) && (15 == this.params[8])) {
					this.params[4] = 1;
					setMode(3);
					setAnim(6);
					GameScreen.setInputLock(2);
					break;
				}
				if ((player.posX >= this.posX - 12) && (player.posX <= this.posX + 12)
						&& (player.posY >= this.posY - 4) && (player.posY <= this.posY + 4)) {
					player.chase(8, this.posX, this.posY);
				}
				GameScreen.paintTile(this.posX, this.posY, 3, 14);
				setMode(0);
				setAnim(1);
				break;
			default:
				break;
			}
			finish();
			return;
		}
	}

	/**
	 * Uses the static player direction. For directions 0 and 1 the x position shifts left or right
	 * depending on which neighbouring cells hold tile 14; directions 2 and 3 look one cell further
	 * along dir. If the chosen point is tile 14, the first kind 3 unit in its grid cell is
	 * returned.
	 */
	private static Unit findGateAt(int x, int y) {
		int gateX = x;
		int gateY = y;
		switch (dir) {
		case 0:
		case 1: {
			if (GameScreen.tileAt(gateX = x + 8, gateY) != 14) {
				gateX = x - 8;
				break;
			}
			gateX += 8;
			if (GameScreen.tileAt(gateX, y) != 14) {
				gateX = x;
				break;
			}
			gateX -= 8;
			break;
		}
		case 2:
		case 3:
			gateX += dirDx[dir] * 8;
			break;
		default:
			break;
		}
		if (GameScreen.tileAt(gateX, gateY) == 14) {
			int cell = GameScreen.gridIndex(gateX, gateY);
			for (Unit localUnit = GameScreen.objectGrid[cell]; localUnit != null; localUnit = localUnit.nextInCell) {
				if (localUnit.kind == 3)
					return localUnit;
			}
		}
		return null;
	}

	/**
	 * Whether a block in mode 0 can be pushed along dir, which must equal params[5]. If the cell
	 * beyond is tile 15 while pushing in direction 0, tile 12, or a level more than one above the
	 * saved one, the block is fixed instead: params[4] becomes 1, three cells above it are
	 * painted, a unit near the cell to its right is removed, and false is returned.
	 */
	private boolean canCapture() {
		if ((params[0] == 0) && (params[4] != 1)) {
			if (params[5] != dir)
				return false;
			int tile;
			if ((dir != 2) && (dir != 3)) {
				tile = GameScreen.tileAt(posX, posY + dirDy[dir] * 8);
			} else {
				if (GameScreen.tileAt(posX - dirDx[dir] * 8, posY) == 15)
					return false;
				tile = GameScreen.tileAt(posX + dirDx[dir] * 16, posY);
			}
			if ((tile == 15 && dir == 0) || tile == 12 || (tile <= 8 && tile - params[7] > 1)) {
				params[4] = 1;
				mode = 0;
				GameScreen.paintTile(posX, posY - 8, 3, 14);
				GameScreen.paintTile(posX, posY - 16, 3, params[7] + 2);
				GameScreen.paintTile(posX, posY - 24, 3, params[7] + 2);
				Unit plate;
				if ((plate = GameScreen.findUnitNear(posX + 8, posY, 2)) != null) {
					plate.kind = 0;
				}
				return false;
			}
			if ((tile != 15) && ((tile != params[6]) || (player.tileType != params[6])))
				return false;
			return true;
		}
		return false;
	}

	/**
	 * For a block in mode 0 with params[4] set, stores in targetX and targetY the cell below
	 * (direction 1 or diagonals) or 16 above, and reports whether that tile is two below or two
	 * above the player's tile.
	 */
	private boolean canRescue() {
		if ((params[0] == 0) && (params[4] != 0)) {
			if ((dir != 2) && (dir != 3) && (dir != 0)) {
				int tile = GameScreen.tileAt(player.posX, posY + 8);
				targetX = player.posX;
				targetY = posY + 8;
				if (tile == player.tileType - 2)
					return true;
				return false;
			}
			int tile = GameScreen.tileAt(posX, posY - 16);
			targetX = posX;
			targetY = posY - 16;
			if (tile == player.tileType + 2)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Frees a block. In mode 1 it puts back its saved tiles and hands them to the unit whose id is
	 * in params[2], which starts falling; with params[4] set it repaints its column with the saved
	 * tile. Either way it enters mode 2, which updateBlock turns into removal, and spawns a kind
	 * 16 effect.
	 */
	private void releaseLink() {
		if (params[0] == 1) {
			if (params[2] > 0) {
				Unit localUnit;
				GameScreen.setLayer((localUnit = GameScreen.findObjectById((int) params[2])).posX - 8,
						localUnit.posY, localUnit.params[6]);
				GameScreen.setLayer(localUnit.posX, localUnit.posY, localUnit.params[7]);
				GameScreen.setLayer(localUnit.posX + 8, localUnit.posY, localUnit.params[8]);
				localUnit.params[6] = params[6];
				localUnit.params[7] = params[7];
				localUnit.params[8] = params[8];
				localUnit.setMode(3);
				localUnit.setAnim(6);
			}
			GameScreen.setLayer(posX - 8, posY, params[6]);
			GameScreen.setLayer(posX, posY, params[7]);
			GameScreen.setLayer(posX + 8, posY, params[8]);
		} else if (params[4] == 1) {
			GameScreen.paintTile(posX, posY, 3, params[7]);
			GameScreen.paintTile(posX, posY - 8, 3, params[7]);
			GameScreen.paintTile(posX, posY - 16, 3, params[7]);
			GameScreen.paintTile(posX, posY - 24, 3, params[7]);
		}
		setMode(2);
		spawn((byte) 16, null, posX, posY);
	}

	/**
	 * Puts back the three tiles saved beside the block and sets the player pushing.
	 */
	private void strike() {
		GameScreen.setLayer(posX - 8, posY, params[6]);
		GameScreen.setLayer(posX, posY, params[7]);
		GameScreen.setLayer(posX + 8, posY, params[8]);
		player.setState(3);
	}

	/**
	 * Kind 4 update by mode: 0 waits on the player, 1 drops 8 pixels a tick to params[7], 2 finds
	 * a landing point and counts params[2] down, 3 lands and claims cells, 5 falls 3 pixels a tick
	 * toward its side.
	 */
	private void contact() {
		switch (this.params[0]) {
		case 0:
			// Before its cells are claimed (params[4] 0), an idle player within 12 across and 16
			// down is nudged 2 down; once 16 clear they leap in direction 1 to the first level
			// tile within four cells, or 24 pixels, kept inside the map.
			if ((this.params[4] == 0) && (Math.abs(this.posY - player.posY) <= 16)
					&& (Math.abs(this.posX - player.posX) <= 12)
					&& (state == 0)) {
				player.moveTo(player.posX, player.posY + 2);
				if (Math.abs(this.posY - player.posY) >= 16) {
					dir = 1;
					int y = player.posY + 8;
					int depth = 1;
					int tile = GameScreen.tileAt(player.posX, y);
					while (tile == 15) {
						y += 8;
						tile = GameScreen.tileAt(player.posX, y);
						depth++;
					}
					targetX = player.posX;
					if ((depth <= 4) && (tile >= 0) && (tile <= 8))
						targetY = y;
					else
						targetY = player.posY + dirDy[dir] * 24;
					if (targetY >= GameScreen.mapRows * 8)
						targetY = GameScreen.mapRows * 8 - 1;
					player.setState(7);
				}
			}
			break;
		case 1: {
			if (this.params[5] == 0)
				this.params[5] = 1;
			// Near the end of the drop the old cells are marked tile 15 before moving and the new
			// ones claimed after, so the footprint moves with the unit.
			if (this.params[7] - this.posY <= 24)
				markCellsWide();
			if (this.posY + 8 >= this.params[7]) {
				moveTo(this.posX, this.params[7]);
				setMode(3);
			} else {
				moveTo(this.posX, this.posY + 8);
			}
			if (this.params[7] - this.posY <= 24)
				markCells();
			// A player from the unit's row to 34 below and within 12 either side is caught: the
			// unit leaves the grid and the player enters state 4.
			int[] box = { this.posX - 12, this.posY, this.posX + 12,
					this.posY + 34 };
			if (inside(player.posX, player.posY, box)) {
				GameScreen.unlinkUnit(this);
				this.mode = 2;
				player.setState(4);
			}
			break;
		}
		case 2:
			// On the first tick scans down from 24 pixels below past every tile above 8 for the
			// first level tile and stores the landing point 16 above it; pending is raised here
			// and lowered in mode 3.
			if (this.params[6] == -1) {
				pending++;
				int y = this.posY + 24;
				int tile;
				for (tile = GameScreen.tileAt(this.posX, y); tile > 8; tile = GameScreen.tileAt(this.posX, y)) {
					y += 8;
				}
				if ((tile >= 0) && (tile <= 8)) {
					this.params[6] = this.posX;
					this.params[7] = (short) (y - 16);
				}
			}
			// params[2] counts the ticks before the drop starts in mode 1.
			if (this.params[2]-- <= 0) {
				setMode(1);
			}
			break;
		case 3:
			// Landing with params[4] of 1 hands the landing point to the unit named by params[3]
			// and sets that unit falling too.
			if (this.params[4] == 1) {
				pending--;
				if (this.params[3] != -1) {
					Unit localUnit;
					(localUnit = GameScreen.findObjectById((int) this.params[3])).params[6] = this.posX;
					localUnit.params[7] = (short) (this.posY - 16);
					if (localUnit.mode < 2) {
						GameScreen.unlinkUnit(localUnit);
						localUnit.mode++;
					}
					localUnit.setMode(2);
				}
				markCells();
				setMode(4);
			}
			break;
		case 5: {
			this.params[5] = 1;
			// Mode 5 keeps the unit no more than 8 pixels above the top of the view and hands it
			// to GameScreen.moveUnit once it passes the view edge on its side or reaches the map
			// bottom.
			if (-GameScreen.scrollY - this.posY >= 8) {
				moveTo(this.posX, -GameScreen.scrollY - 8);
			}
			if (((-GameScreen.scrollX - this.posX > 8) && (this.params[1] == 3))
					|| ((this.posX - (-GameScreen.scrollX + 128 + 8) > 8) && (this.params[1] == 2))
					|| (this.posY + 3 >= GameScreen.mapRows * 8)) {
				GameScreen.moveUnit(this, GameScreen.gridIndex(this.posX, this.posY));
				return;
			}
			moveTo(this.posX, this.posY + 3);
			boolean hit = false;
			// The 72 by 34 box stretches from the unit toward its side, right for params[1] 3 and
			// left for 2; a player in it enters state 4 unless in state 8.
			if (this.params[1] == 3) {
				int[] box = { this.posX, this.posY - 34, this.posX + 72,
						this.posY };
				hit = inside(player.posX, player.posY, box);
			} else if (this.params[1] == 2) {
				int[] box = { this.posX - 72, this.posY - 34, this.posX,
						this.posY };
				hit = inside(player.posX, player.posY, box);
			}
			if (hit && (state != 8)) {
				GameScreen.unlinkUnit(this);
				this.mode = 2;
				player.setState(4);
			}
			Unit localUnit;
			// A linked unit within 20 pixels vertically and 72 toward the side of travel is
			// released, and the link moves on to that unit's own params[2], walking a chain of
			// blocks.
			if ((this.params[3] != -1)
					&& ((localUnit = GameScreen.findObjectById((int) this.params[3])) != null)
					&& (Math.abs(this.posY - localUnit.posY) < 20)) {
				boolean near = false;
				if (this.params[1] == 3) {
					near = localUnit.posX - this.posX <= 72;
				} else if (this.params[1] == 2) {
					near = this.posX - localUnit.posX <= 72;
				}
				if (near) {
					this.params[3] = localUnit.params[2];
					localUnit.releaseLink();
				}
			}
			break;
		}
		default:
			break;
		}
		finish();
	}

	/**
	 * Draws the unit once params[5] is 1, and during the drop (mode 1) fills a 12 by 8 rounded
	 * shape at the landing point.
	 */
	private void render() {
		if (this.params[5] == 1)
			draw();
		if (this.params[0] == 1) {
			GameGraphics.graphics().setColor(0);
			int x = this.params[6] - 6 + GameScreen.scrollX + 0;
			int y = this.params[7] + 16 + GameScreen.scrollY + 24;
			GameGraphics.graphics().setClip(x, y, 12, 8);
			GameGraphics.graphics().fillRoundRect(x, y, 12, 8, 4, 4);
		}
	}

	/**
	 * Marks the cells from the unit's row downward, one column either side, 4 rows with params[4]
	 * 1 in mode 3 and 3 otherwise, skipping indices outside the map; the kind written is 13 when
	 * params[4] is 0 and 9 otherwise.
	 */
	private void markCells() {
		int base = GameScreen.cellIndex(posX, posY);
		int rowOffset = 0;
		int rows;
		if ((params[4] == 1) && (params[0] == 3))
			rows = 4;
		else
			rows = 3;
		for (int row = 0; row < rows; row++) {
			int col = -1;
			for (int k = 0; k < 3; k++) {
				if ((base + col + rowOffset >= 0) && (base + col + rowOffset < GameScreen.cellCount)) {
					if (params[4] == 0) {
						GameScreen.setTileKind(base + col + rowOffset, 13);
					} else {
						GameScreen.setTileKind(base + col + rowOffset, 9);
					}
				}
				col++;
			}
			rowOffset += GameScreen.mapCols;
		}
	}

	/**
	 * Same footprint as markCells, but every cell becomes tile kind 15.
	 */
	private void markCellsWide() {
		int base = GameScreen.cellIndex(posX, posY);
		int rowOffset = 0;
		int rows;
		if ((params[4] == 1) && (params[0] == 3))
			rows = 4;
		else
			rows = 3;
		for (int row = 0; row < rows; row++) {
			int col = -1;
			for (int k = 0; k < 3; k++) {
				if ((base + col + rowOffset >= 0) && (base + col + rowOffset < GameScreen.cellCount))
					GameScreen.setTileKind(base + col + rowOffset, 15);
				col++;
			}
			rowOffset += GameScreen.mapCols;
		}
	}

	/**
	 * Index is mode times four plus facing in params[6].
	 */
	private int frameFor() {
		return frameTableA[(params[0] << 2) + params[6]];
	}

	/**
	 * Kind 19 update. params[9] 0 roams: it walks along its velocity, picks a random facing when
	 * tryStep flags a block, and turns alert on seeing the player within 64 pixels. Alert runs the
	 * mode machine: 0 pause, 1 chase, 2 attack, 3 recoil, 4 death.
	 */
	private void updateFrame() {
		// While the bonus deadline runs, a visible unit is forced into death.
		if ((GameScreen.deadline > GameScreen.lastFrameTime) && (this.visible)) {
			this.params[13] = 0;
			setAnim(frameFor());
			this.params[0] = 4;
			this.params[9] = 1;
		}
		switch (this.params[9]) {
		case 0:
			if (!this.visible)
				return;
			// The timer is held at 120 so it never grows without bound.
			if (this.params[12]++ > 120)
				this.params[12] = 120;
			if (this.params[0] == 0) {
				if ((isFrameDone()) && (this.params[12] > 20)) {
					setMode(1);
					setAnim(frameFor());
				}
				break;
			}
			if (hasLineOfSight(64)) {
				this.params[9] = 1;
				this.params[12] = 0;
				return;
			}
			if (this.params[12] > 20) {
				if (isFrameDone()) {
					setMode(0);
					setAnim(frameFor());
				}
				break;
			}
			if ((this.flags & 0x100000) != 0) {
				this.flags &= ~0x100000;
				setFacing(GameScreen.randomInt(4), true);
				setAnim(frameFor());
				break;
			}
			tryStep(4, this.params[10], this.params[11]);
			break;
		case 1:
			switch (this.params[0]) {
			case 0:
				if (!this.visible)
					return;
				if ((++this.params[12] > 20) && (isFrameDone())) {
					setMode(1);
					setAnim(frameFor());
					return;
				}
				break;
			case 1:
				if (!this.visible)
					return;
				if (hasLineOfSight(64)) {
					int dx = player.posX - this.posX;
					int dy = player.posY - this.posY;
					long length;
					// sqrtFixed returns 16 times the distance, so 192 means within 12 pixels.
					if ((length = sqrtFixed(dx * dx + dy * dy << 8)) < 192L) {
						int absX = Math.abs(dx);
						int absY = Math.abs(dy);
						// While both offsets are at least 2 the unit first lines up along the
						// shorter axis, 2 pixels a tick; once aligned it turns to the player and
						// attacks in mode 2.
						if ((absX >= 2) && (absY >= 2) && ((this.flags & 0x100000) == 0)) {
							if (absX >= absY) {
								if (absY < 2) {
									this.params[10] = 0;
									this.params[11] = (short) dy;
								} else {
									this.params[10] = 0;
									this.params[11] = (short) (dy > 0 ? 2 : -2);
								}
							} else {
								if (absX < 2) {
									this.params[10] = (short) dx;
								} else {
									this.params[10] = (short) (dx > 0 ? 2 : -2);
								}
								this.params[11] = 0;
							}
							setFacing(-1, false);
							setAnim(frameFor());
							tryStep(4, this.params[10], this.params[11]);
							return;
						}
						setMode(2);
						if (absX >= absY) {
							if (dx > 0)
								setFacing(3, false);
							else
								setFacing(2, false);
						} else if (dy < 0) {
							setFacing(0, false);
						} else {
							setFacing(1, false);
						}
						setAnim(frameFor());
						return;
					}
					// The chase speed is 2 pixels a tick along the line to the player: dx * 32
					// divided by 16 times the distance.
					int vx = (int) ((dx * 2 << 4) / length);
					int vy = (int) ((dy * 2 << 4) / length);
					if ((this.flags & 0x100000) != 0) {
						this.flags &= ~0x100000;
						// After a blocked step, sameX and sameY tell whether the wanted velocity
						// has the same sign as the current one on each axis (the XOR's sign bit is
						// clear); the unit then drops or swaps one component, or picks a random
						// facing other than the blocked one.
						boolean sameX = vx != 0 && this.params[10] != 0 && ((vx ^ this.params[10]) & 0x80000000) == 0;
						boolean sameY = vy != 0 && this.params[11] != 0 && ((vy ^ this.params[11]) & 0x80000000) == 0;
						if (sameX) {
							if (sameY) {
								this.params[10] = 0;
							} else {
								if (vy == 0 && this.params[11] == 0) {
									int avoid = vx > 0 ? 3 : 2;
									int facing;
									while ((facing = GameScreen.randomInt(4)) == avoid) {
									}
									setFacing(facing, true);
									setAnim(frameFor());
									break;
								}
								this.params[11] = (short) vy;
							}
						} else if (vx == 0 && this.params[10] == 0) {
							if (sameY || (vy == 0 && this.params[11] == 0)) {
								int avoid = vy > 0 ? 1 : vy == 0 ? -1 : 0;
								int facing;
								while ((facing = GameScreen.randomInt(4)) == avoid) {
								}
								setFacing(facing, true);
								setAnim(frameFor());
								break;
							}
							this.params[11] = (short) vy;
						} else {
							this.params[10] = (short) vx;
						}
						setFacing(-1, false);
						setAnim(frameFor());
					} else {
						this.params[10] = (short) vx;
						this.params[11] = (short) vy;
						setFacing(-1, false);
					}
					tryStep(4, this.params[10], this.params[11]);
					break;
				}
				this.params[9] = 0;
				this.params[12] = 0;
				setMode(0);
				setAnim(frameFor());
				return;
			case 2:
				if (isFrameDone()) {
					setMode(0);
					setAnim(frameFor());
					return;
				}
				if (!this.visible)
					return;
				if (this.frameIndex == 2) {
					int dx = player.posX - this.posX;
					int dy = player.posY - this.posY;
					// Attack frame 2 hurts a player within 12 pixels, 144 squared.
					if (dx * dx + dy * dy < 144) {
						player.hurt(this.posX, this.posY, 10);
					}
				}
				break;
			case 3:
				if (isFrameDone()) {
					setMode(1);
					setAnim(frameFor());
				}
				break;
			case 4:
				// Death: spawns crew when params[5] is 4, removes itself, restores its tile,
				// leaves a kind 15 effect and calls scheduleEvent with its code and 100.
				if (isFrameDone()) {
					if (this.params[5] == 4)
						spawnCrew();
					this.kind = 0;
					GameScreen.setLayer(this.posX, this.posY, this.tileType);
					spawn((byte) 15, null, this.posX, this.posY);
					GameScreen.scheduleEvent(this.code, 100);
					GameScreen.setState(4);
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		finish();
	}

	/**
	 * Places kind 19 units on cells whose tile matches tileType inside the box, searching rings of
	 * radius 1, 2 and 3 cells; each ring contributes at most one unit with a random facing.
	 * Positions are cell corners, col * 8.
	 */
	private void spawnCrew() {
		int[] args = new int[8];
		// params[0] to params[5] become the args, with args[0] cleared so its low flag byte is 0.
		for (int i = 0; i < 6; i++)
			args[i] = this.params[i];
		args[0] = 0;
		int radius = 1;
		int minX = this.params[7] + this.params[1];
		int maxX = this.params[7] + this.params[3];
		int minY = this.params[8] + this.params[2];
		int maxY = this.params[8] + this.params[4];
		int centerCol = this.posX / 8;
		int centerRow = this.posY / 8;
		int tries = 0;
		while ((tries < 3) && (radius <= 3)) {
			boolean placed = false;
			while (true) {
				for (int offsetCol = -radius; offsetCol <= radius && !placed; offsetCol++) {
					for (int offsetRow = -radius; offsetRow <= radius; offsetRow++) {
						if (Math.abs(offsetCol) + Math.abs(offsetRow) >= radius) {
							int x = (offsetCol + centerCol) * 8;
							int y = (offsetRow + centerRow) * 8;
							if ((GameScreen.tileAt(x, y) == this.tileType) && (x >= minX)
									&& (x <= maxX) && (y >= minY) && (y <= maxY)) {
								placed = true;
								args[5] = GameScreen.randomInt(4);
								Unit localUnit;
								(localUnit = new Unit((byte) 19, args, this.animSet, x, y, -1)).init();
								GameScreen.linkUnit(localUnit);
								break;
							}
						}
					}
				}
				if (++radius > 3 || placed) {
					tries++;
					break;
				}
			}
		}
	}

	/**
	 * Kind 6 in mode 1: with no watched id and no key it counts params[4] down and removes itself;
	 * a watched id removes it when that unit is missing or is a kind 24 in mode 1; keys 1 to 5
	 * wait for that key, then start a 10-tick countdown; key 6 removes it on any key in 0x7FFE.
	 */
	private void checkTrigger() {
		if (params[0] == 1) {
			if ((params[3] == 0) && (params[2] == 0)) {
				if (--params[4] < 0)
					kind = 0;
			} else if (params[3] != 0) {
				Unit watched;
				// The watched unit is also stored in helper for moveIdle.
				helper = watched = GameScreen.findObjectById((int) params[3]);
				if (watched == null)
					kind = 0;
				else if ((watched.kind == 24) && (watched.params[0] == 1))
					kind = 0;
			} else if (params[2] != 0) {
				boolean pressed = false;
				switch (params[2]) {
				case 1:
					if ((GameScreen.keysPrevious & 0x404) != 0)
						pressed = true;
					break;
				case 2:
					if ((GameScreen.keysPrevious & 0x900) != 0)
						pressed = true;
					break;
				case 3:
					if ((GameScreen.keysPrevious & 0x1010) != 0)
						pressed = true;
					break;
				case 4:
					if ((GameScreen.keysPrevious & 0x2040) != 0)
						pressed = true;
					break;
				case 5:
					if ((GameScreen.keysPrevious & 0x4020) != 0)
						pressed = true;
					break;
				case 6:
					if ((GameScreen.keysPrevious & 0x7FFE) != 0)
						kind = 0;
					break;
				default:
					break;
				}
				if (pressed) {
					params[2] = 0;
					params[4] = 10;
				}
			}
			finish();
		}
	}

	private void drawIfActive() {
		if (this.params[0] == 1)
			draw();
	}

	/**
	 * Inclusive test of two boxes given as left, top, right, bottom; touching edges count as
	 * overlap.
	 */
	private static boolean overlaps(int[] first, int[] second) {
		if (first[0] > second[2])
			return false;
		if (first[2] < second[0])
			return false;
		if (first[1] > second[3])
			return false;
		if (first[3] < second[1])
			return false;
		return true;
	}

	/**
	 * Inclusive point-in-box test using the same left, top, right, bottom form.
	 */
	private static boolean inside(int x, int y, int[] box) {
		if (x < box[0])
			return false;
		if (x > box[2])
			return false;
		if (y < box[1])
			return false;
		if (y > box[3])
			return false;
		return true;
	}

	/**
	 * How each kind takes the player's sweep. An awake kind 3 in mode 1 is released; kinds 19, 23
	 * and 25 lose health and enter recoil or death unless already there, then are knocked 8 pixels
	 * away; kind 26 does the same from modes 0 and 1 and reports its death to GameScreen.
	 */
	private void takeDamage(int amount) {
		switch (this.kind) {
		case 3:
			if ((this.params[0] == 1) && ((this.flags & 0x8) == 0)) {
				releaseLink();
				return;
			}
			break;
		case 19:
			if ((this.params[0] != 4) && (this.params[0] != 3)) {
				this.params[9] = 1;
				this.params[13] -= amount;
				if (this.params[13] <= 0) {
					this.params[13] = 0;
					setMode(4);
				} else if (this.params[5] == 0) {
					setMode(3);
				}
				setAnim(frameFor());
				chase(8, player.posX, player.posY);
				return;
			}
			return;
		case 23:
			// Outside the bonus deadline, a kind 23 in recoil or death ignores hits and one in
			// mode 2 pushes the player back instead; during the deadline every hit lands.
			if (GameScreen.deadline < GameScreen.lastFrameTime) {
				if ((this.params[0] == 4) || (this.params[0] == 3))
					return;
				if (this.params[0] == 2) {
					player.chase(8, this.posX, this.posY);
					return;
				}
			}
			this.params[10] = 1;
			this.params[13] -= amount;
			if (this.params[13] <= 0) {
				this.params[13] = 0;
				setMode(4);
			} else {
				setMode(3);
			}
			setAnim(frameForB());
			chase(8, player.posX, player.posY);
			return;
		case 25:
			if ((this.params[0] != 9) && (this.params[0] != 7) && (this.params[0] != 8)) {
				this.params[12] -= amount;
				if (this.params[12] <= 0) {
					this.params[12] = 0;
					setMode(9);
				} else {
					setMode(7);
				}
				setAnim(frameForA());
				chase(8, player.posX, player.posY);
				break;
			}
			return;
		case 26:
			if ((this.params[0] != 0) && (this.params[0] != 1))
				break;
			this.params[10] -= amount;
			if (this.params[10] <= 0) {
				this.params[10] = 0;
				setMode(4);
				setAnim(24 + frameOffsets[this.params[7]]);
				GameScreen.onBossKilled();
			} else {
				// The mode before the hit goes into params[13] so recoil can return to it.
				this.params[13] = this.params[0];
				setMode(3);
				setAnim(12 + frameOffsets[this.params[7]]);
			}
			chase(8, player.posX, player.posY);
			return;
		default:
			break;
		}
	}

	// Bresenham walk from this unit toward the player, tile by tile.
	private boolean hasLineOfSight(int range) {
		// Fails at once while the player is in state 8 or farther than range, compared squared, so
		// 64 gives 4096. Each new cell is tested with this unit's isWalkable, so kind rules such
		// as the roaming box also limit sight; the player's own cell is not tested.
		if (state == 8)
			return false;
		short playerX = player.posX;
		short playerY = player.posY;
		int signX = 0;
		int signY = 0;
		int x = this.posX;
		int y = this.posY;
		int dx = playerX - this.posX;
		int dy = playerY - this.posY;
		if (dx * dx + dy * dy > range * range)
			return false;
		if (dx >= 0)
			signX = 1;
		if (dx < 0) {
			signX = -1;
			dx = Math.abs(dx);
		}
		if (dy >= 0)
			signY = 1;
		if (dy < 0) {
			signY = -1;
			dy = Math.abs(dy);
		}
		int dx2 = dx * 2;
		int dy2 = dy * 2;
		int playerCol = playerX / 8;
		int playerRow = playerY / 8;
		int lastCol = -1;
		int lastRow = -1;
		if (dx > dy) {
			int error = dy2 - dx;
			int row = y / 8;
			for (int step = 0; step <= dx; step++) {
				if (error >= 0) {
					error -= dx2;
					row = (y += signY) / 8;
				}
				error += dy2;
				int col = (x += signX) / 8;
				// A cell already checked on the previous step is skipped.
				if ((lastCol != col) || (lastRow != row)) {
					lastCol = col;
					lastRow = row;
					if (((col != playerCol) || (row != playerRow)) && !isWalkable(x, y))
						return false;
				}
			}
		} else {
			int error = dx2 - dy;
			int col = x / 8;
			for (int step = 0; step <= dy; step++) {
				if (error >= 0) {
					error -= dy2;
					col = (x += signX) / 8;
				}
				error += dx2;
				int row = (y += signY) / 8;
				if ((lastCol != col) || (lastRow != row)) {
					lastCol = col;
					lastRow = row;
					if (((col != playerCol) || (row != playerRow)) && !isWalkable(x, y))
						return false;
				}
			}
		}
		return true;
	}

	/**
	 * Kind 9 zone, run only in screen mode 1 while it overlaps the area from 16 left and 28 above
	 * to 144 right and 164 below of the scroll origin, clamped to the map. Once its condition
	 * holds, params[4] counts down; at 0 it starts a cutscene centred on the zone or activates
	 * both target ids, then records its code as fired and never runs again.
	 */
	public final void checkZone() {
		if (params[0] == 1)
			return;
		if (GameScreen.screenMode != 1)
			return;
		int[] zone = { posX, posY, posX + params[1], posY + params[2] };
		int top;
		if ((top = -28 - GameScreen.scrollY) < 0)
			top = 0;
		int bottom;
		if ((bottom = 164 - GameScreen.scrollY) > GameScreen.mapRows * 8)
			bottom = GameScreen.mapRows * 8;
		int left;
		if ((left = -16 - GameScreen.scrollX) < 0)
			left = 0;
		int right;
		if ((right = 144 - GameScreen.scrollX) > GameScreen.mapCols * 8)
			right = GameScreen.mapCols * 8;
		if (!overlaps(zone, new int[] { left, top, right, bottom }))
			return;
		if (params[9] == 0)
			checkZoneTarget();
		if ((params[9] != 0) && (--params[4] <= 0)) {
			if (params[3] == 2) {
				GameScreen.cutscene = true;
				GameScreen.focusX = posX + params[1] / 2;
				GameScreen.focusY = posY + params[2] / 2;
				GameScreen.setScreen((short) 22);
			} else {
				for (int i = 0; i < 2; i++) {
					activate(params[7 + i]);
				}
			}
			params[0] = 1;
			GameScreen.firedTriggers[GameScreen.firedCount] = code;
			GameScreen.firedCount++;
			return;
		}
	}

	/**
	 * Type 1 waits until both watched units are removed, setting each id to -1 as it goes. Types
	 * 0, 2 and 3 wait for the watched unit, the player when params[5] is the player's code, to
	 * enter the zone; type 3 then sets switchOn from params[7] and sideFlag from params[8] and
	 * resets the player's state so the new animation applies.
	 */
	private void checkZoneTarget() {
		if ((params[3] != 0) && (params[3] != 2) && (params[3] != 3)) {
			if (params[3] == 1) {
				for (int i = 0; i < 2; i++) {
					Unit watched;
					if ((params[5 + i] != -1) && isRemoved(watched = GameScreen.findUnit(params[5 + i]))) {
						params[5 + i] = -1;
					}
				}
				if ((params[5] == -1) && (params[6] == -1))
					params[9] = 1;
			}
		} else {
			Unit watched;
			if (params[5] == player.code)
				watched = player;
			else
				watched = GameScreen.findUnit(params[5]);
			// A kind of -1, as the no-argument constructor leaves it, is not checked.
			if (watched.kind == -1)
				return;
			int[] zone = { posX, posY, posX + params[1], posY + params[2] };
			if (inside(watched.posX, watched.posY, zone)) {
				params[9] = 1;
				if (params[3] == 3) {
					if (params[7] == -1)
						GameScreen.switchOn = true;
					else
						GameScreen.switchOn = false;
					if (params[8] == -1)
						GameScreen.sideFlag = 0;
					else
						GameScreen.sideFlag = 1;
					player.setState(0);
					return;
				}
			}
		}
	}

	/**
	 * Only kind 0 counts as removed.
	 */
	private static boolean isRemoved(Unit unit) {
		switch (unit.kind) {
		case 0:
			return true;
		default:
			return false;
		}
	}

	/**
	 * When not on tile 11, stores -code - 1 in the target's params[1] so it points back (code 4
	 * stores -5, which drawLink turns back into 4), and marks cells with the same tile as its own
	 * with layer 11 across three rows, from 32 pixels on the target's side to 8 on the other. A
	 * missing target sets the link to -1.
	 */
	private void tryLinkAhead() {
		int tile;
		if ((this.params[1] >= 0) && ((tile = GameScreen.tileAt(this.posX, this.posY)) != 11)) {
			Unit localUnit;
			if ((localUnit = GameScreen.findObjectById((int) this.params[1])) != null) {
				localUnit.params[1] = (short) (-this.code - 1);
				int fromX;
				int toX;
				if (localUnit.posX < this.posX) {
					fromX = this.posX - 32;
					toX = this.posX + 8;
				} else {
					fromX = this.posX - 8;
					toX = this.posX + 32;
				}
				for (int y = this.posY - 8; y <= this.posY + 8; y += 8) {
					for (int x = fromX; x <= toX; x += 8) {
						if (tile == GameScreen.tileAt(x, y))
							GameScreen.setLayer(x, y, 11);
					}
				}
				return;
			}
			this.params[1] = -1;
		}
	}

	/**
	 * Draws a line between this unit and its linked unit, 15 pixels above each anchor, whenever
	 * either is visible; a negative link is read back as -id - 1.
	 */
	private void drawLink() {
		if (this.visible)
			draw();
		if (this.params[1] != -1) {
			int id;
			if ((id = this.params[1]) < 0)
				id = -id - 1;
			Unit localUnit;
			if (((localUnit = GameScreen.findObjectById(id)) != null) && (this.visible || localUnit.visible)) {
				GameGraphics.graphics().setColor(12614414);
				GameGraphics.graphics().setClip(0, 24, 128, 136);
				GameGraphics.graphics().drawLine(this.posX + GameScreen.scrollX + 0,
						this.posY + GameScreen.scrollY + 24 - 15,
						localUnit.posX + GameScreen.scrollX + 0,
						localUnit.posY - 15 + GameScreen.scrollY + 24);
			}
		}
	}

	/**
	 * Kind 22: once visible it creates a kind 11 marker with a fresh id from nextCode. Each tick
	 * it scans its grid cell for any other unit within 4 pixels. Both press and release activate
	 * params[3]; a kind 3 unit on it gets params[4] set, and the marker and this unit are removed.
	 */
	private void moveAttached() {
		if (!this.visible)
			return;
		if (this.params[5] < 0) {
			this.params[5] = (short) ++GameScreen.nextCode;
			int[] args;
			(args = new int[1])[0] = 2;
			Unit marker;
			GameScreen.linkUnit(marker = new Unit((byte) 11, args, 7, this.posX, this.posY, this.params[5]));
			marker.flags = 65536;
		}
		Unit other;
		for (other = GameScreen.objectGrid[this.params[7]]; other != null
				&& (other.kind == 22 || other.kind == 11
						|| !GameScreen.nearPoint(this.posX, this.posY, other.posX, other.posY, 4)); other = other.nextInCell) {
		}
		boolean pressed = false;
		if (other != null) {
			pressed = true;
			if (other.kind == 3) {
				other.params[4] = 1;
				if (this.params[5] > 0) {
					Unit oldMarker;
					if ((oldMarker = GameScreen.findObjectById((int) this.params[5])) != null)
						oldMarker.kind = 0;
					this.params[5] = -1;
				}
				this.kind = 0;
			}
		}
		// pressed ends true only when the state changes: entering mode 1 keeps it, leaving mode 1
		// sets it, and staying in mode 1 clears it.
		switch (this.params[0]) {
		case 0:
			if (pressed) {
				this.params[0] = 1;
				setAnim(1);
			}
			break;
		case 1:
			if (!pressed) {
				this.params[0] = 0;
				setAnim(0);
				pressed = true;
				break;
			}
			pressed = false;
			break;
		default:
			break;
		}
		if (pressed && (this.params[3] > 0))
			activate(this.params[3]);
		finish();
	}

	/**
	 * Kind 2 cycle: mode 0 waits params[2] ticks, or for a toggle when params[3] is 1; 1 plays the
	 * active animation and hurts a player inside the params[8] to params[11] box when it ends; 3
	 * holds until toggled again; 2 plays the return and restores the saved tile. Animation ids are
	 * offset by the group in params[4].
	 */
	private void stepTurn() {
		if (!this.visible)
			return;
		if ((this.params[3] == 0) && (this.params[5] == 0))
			return;
		switch (this.params[0]) {
		case 0:
			if (this.params[5] != 0) {
				if (this.params[3] == 1) {
					this.params[5] = 0;
				} else if (this.params[6] < this.params[2]) {
					this.params[6]++;
					break;
				}
				this.params[0] = 1;
				setAnim(1 + this.params[4]);
				// With params[3] of 1, the cells are marked with layer 12 while the animation
				// plays out: three stacked cells for group 8, otherwise paintTile with params[4] +
				// 1.
				if (this.params[3] == 1) {
					if (this.params[4] == 8) {
						GameScreen.setLayer(this.posX, this.posY - 8, 12);
						GameScreen.setLayer(this.posX, this.posY, 12);
						GameScreen.setLayer(this.posX, this.posY + 8, 12);
						break;
					}
					GameScreen.paintTile(this.posX, this.posY, this.params[4] + 1, 12);
				}
			}
			break;
		case 1:
			if (isFrameDone()) {
				if ((player.posX >= this.posX + this.params[8])
						&& (player.posX <= this.posX + this.params[9])
						&& (player.posY >= this.posY + this.params[10])
						&& (player.posY <= this.posY + this.params[11])
						&& (GameScreen.tileAt(this.posX, this.posY) != 14)) {
					player.hurt(this.posX, this.posY, 10);
				}
				if (this.params[3] == 1) {
					this.params[0] = 3;
					setAnim(3 + this.params[4]);
					break;
				}
				this.params[0] = 0;
				setAnim(0 + this.params[4]);
				this.params[6] = 0;
			}
			break;
		case 2:
			if (isFrameDone()) {
				this.params[0] = 0;
				setAnim(0 + this.params[4]);
				if (this.params[4] == 8) {
					GameScreen.setLayer(this.posX, this.posY - 8, this.params[7]);
					GameScreen.setLayer(this.posX, this.posY, this.params[7]);
					GameScreen.setLayer(this.posX, this.posY + 8, this.params[7]);
					break;
				}
				GameScreen.paintTile(this.posX, this.posY, this.params[4] + 1, this.params[7]);
			}
			break;
		case 3:
			if (this.params[5] != 0) {
				this.params[5] = 0;
				this.params[0] = 2;
				setAnim(2 + this.params[4]);
			}
			break;
		default:
			break;
		}
		finish();
	}

	/**
	 * Index is mode times four plus facing in params[7].
	 */
	private int frameForB() {
		return frameTableB[(params[0] << 2) + params[7]];
	}

	/**
	 * Kind 23 update, the same scheme as kind 19 in other slots: params[10] is the alert state,
	 * params[11] and params[12] the velocity, and params[14] a counter that delays a new sighting
	 * by 10 ticks while roaming and spaces out re-aiming during the chase.
	 */
	private void updateCarrier() {
		if ((GameScreen.deadline > GameScreen.lastFrameTime) && (this.visible)) {
			params[13] = 0;
			setAnim(frameForB());
			params[10] = 1;
			params[0] = 4;
		}
		switch (params[10]) {
		case 0:
			if (!this.visible)
				return;
			if ((++params[14] >= 10) && (hasLineOfSight(64))) {
				params[10] = 1;
				params[14] = 0;
				return;
			}
			if ((flags & 0x100000) != 0) {
				flags &= ~0x100000;
				setFacing(GameScreen.randomInt(4), true);
				setAnim(frameForB());
				break;
			}
			tryStep(5, params[11], params[12]);
			break;
		case 1:
			switch (params[0]) {
			case 0:
				if (!this.visible)
					return;
				if (params[14] > 0)
					params[14]--;
				if (hasLineOfSight(64)) {
					int dx = player.posX - posX;
					int dy = player.posY - posY;
					long length;
					// 336 is 16 times 21 pixels; within it the unit charges along the current line
					// in mode 1, with a length of 0 raised to 1 so the division works.
					if ((length = sqrtFixed(dx * dx + dy * dy << 8)) < 336L) {
						if (length == 0L)
							length = 1L;
						params[11] = (short) (int) ((dx * 2 << 4) / length);
						params[12] = (short) (int) ((dy * 2 << 4) / length);
						setMode(1);
						setFacing(-1, false);
						setAnim(frameForB());
						return;
					}
					int vx = (int) ((dx * 2 << 4) / length);
					int vy = (int) ((dy * 2 << 4) / length);
					if ((flags & 0x100000) != 0) {
						flags &= ~0x100000;
						boolean sameX = vx != 0 && params[11] != 0 && ((vx ^ params[11]) & 0x80000000) == 0;
						boolean sameY = vy != 0 && params[12] != 0 && ((vy ^ params[12]) & 0x80000000) == 0;
						if (sameX) {
							if (sameY) {
								params[11] = 0;
							} else {
								if (vy == 0 && params[12] == 0) {
									int avoid = vx > 0 ? 3 : 2;
									int facing;
									while ((facing = GameScreen.randomInt(4)) == avoid) {
									}
									setFacing(facing, true);
									setAnim(frameForB());
									break;
								}
								params[12] = (short) vy;
							}
						} else if (vx == 0 && params[11] == 0) {
							if (sameY || (vy == 0 && params[12] == 0)) {
								int avoid = vy > 0 ? 1 : vy == 0 ? -1 : 0;
								int facing;
								while ((facing = GameScreen.randomInt(4)) == avoid) {
								}
								setFacing(facing, true);
								setAnim(frameForB());
								break;
							}
							params[12] = (short) vy;
						} else {
							params[11] = (short) vx;
						}
						setFacing(-1, false);
						setAnim(frameForB());
					} else if (--params[14] < -4) {
						params[11] = (short) vx;
						params[12] = (short) vy;
						setFacing(-1, false);
						setAnim(frameForB());
					}
					tryStep(5, params[11], params[12]);
					break;
				}
				params[10] = 0;
				setMode(0);
				setAnim(frameForB());
				return;
			case 1:
				// Frames 7 and 1 hit a player within 21 pixels on the facing side; type 2 hits for
				// 15, others for 10.
				if ((frameIndex == 7) || (frameIndex == 1)) {
					int dx = player.posX - posX;
					int dy = player.posY - posY;
					if ((dx * dx + dy * dy < 441)
							&& ((params[7] == 0 && dy < 0) || (params[7] == 1 && dy > 0)
									|| (params[7] == 2 && dx < 0) || (params[7] == 3 && dx > 0))) {
						if (params[6] == 2)
							player.hurt(posX, posY, 15);
						else
							player.hurt(posX, posY, 10);
					}
				}
				if (isFrameDone()) {
					setMode(5);
					flags &= ~0x100000;
					setAnim(frameForB());
					return;
				}
				break;
			case 2:
				if (isFrameDone()) {
					// After mode 2 the unit charges again when randomInt returns 0, out of 2
					// values for type 2 and 3 otherwise.
					if (GameScreen.randomInt(params[6] == 2 ? 2 : 3) == 0)
						setMode(1);
					else
						setMode(0);
					setAnim(frameForB());
					return;
				}
				break;
			case 3:
				if (isFrameDone()) {
					if ((params[6] != 0) && (GameScreen.randomInt(params[6] == 2 ? 2 : 3) == 0)) {
						int dx = player.posX - posX;
						int dy = player.posY - posY;
						if (Math.abs(dx) >= Math.abs(dy)) {
							if (dx > 0)
								setFacing(3, false);
							else
								setFacing(2, false);
						} else if (dy > 0) {
							setFacing(1, false);
						} else {
							setFacing(0, false);
						}
						setMode(2);
					} else {
						setMode(0);
					}
					setAnim(frameForB());
				}
				break;
			case 4:
				if (isFrameDone()) {
					if (params[5] >= 0)
						activate(params[5]);
					kind = 0;
					GameScreen.setLayer(posX, posY, tileType);
					spawn((byte) 15, null, posX, posY);
					GameScreen.scheduleEvent(code, 200);
					GameScreen.setState(9);
				}
				break;
			// Mode 5 returns to mode 0 with params[14] at 8, delaying the next charge.
			case 5:
				setMode(0);
				setAnim(frameForB());
				params[14] = 8;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		finish();
	}

	/**
	 * Kind 7 in mode 0 plays a five-frame cycle and reacts to a player inside the params[1] by
	 * params[2] zone: params[3] of 0 ends the level, otherwise the player is moved to cell
	 * params[4], params[5] times 8.
	 */
	private void updateTrap() {
		if (this.params[0] == 0) {
			int[] zone = { this.posX, this.posY, this.posX + this.params[1],
					this.posY + this.params[2] };
			// The frame advances on ticks where lastFrameTime mod 16 is below 8, and every kind 7
			// unit advances the shared counter.
			if (GameScreen.lastFrameTime % 16L < 8L)
				cycleFrame = ++cycleFrame % 5;
			setAnim(0 + cycleFrame);
			if (inside(player.posX, player.posY, zone)) {
				if (this.params[3] == 0) {
					GameScreen.playMusic(0);
					GameScreen.levelDone = true;
					return;
				}
				targetX = this.params[4] * 8;
				targetY = this.params[5] * 8;
				player.moveTo(targetX, targetY);
				GameScreen.recenter();
				GameScreen.warped = true;
			}
		}
	}

	/**
	 * Draws 5 pixels to the left without moving the unit.
	 */
	private void nudgeLeft() {
		short savedX = this.posX;
		this.posX -= 5;
		draw();
		this.posX = savedX;
	}

	/**
	 * Kind 24 becomes focus while a living player within 18 pixels, 324 squared, faces it along
	 * dir, and gives up focus when that stops being true.
	 */
	private void checkLure() {
		switch (this.params[0]) {
		case 0:
			if (health > 0) {
				int dx = this.posX - player.posX;
				int dy = this.posY - player.posY;
				if ((dx * dx + dy * dy < 324)
						&& ((dir == 0 && dy < 0) || (dir == 1 && dy > 0)
								|| (dir == 2 && dx < 0) || (dir == 3 && dx > 0))) {
					focus = this;
					return;
				}
				if (focus == this)
					focus = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Hidden while bit 1 of params[1] is set.
	 */
	private void drawIfFlag() {
		if ((this.params[1] & 1) == 0)
			draw();
	}

	/**
	 * Kind 27 in mode 0: with the player within 20 pixels (dir may be any of 0 to 7) and both text
	 * ids set, loads texts textFirst to textLast into textLines, splitting each at '|', so "AB|CD"
	 * gives "AB" and "CD", up to 100 lines. It then clears focus and moves to mode 1, so it fires
	 * once.
	 */
	private void scanForLoad() {
		switch (this.params[0]) {
		case 0: {
			int dx = this.posX - player.posX;
			int dy = this.posY - player.posY;
			if ((dx * dx + dy * dy < 400)
					&& (dir == 0 || dir == 1 || dir == 2 || dir == 3 || dir == 4
							|| dir == 5 || dir == 6 || dir == 7)) {
				if ((this.params[2] != 0) && (this.params[3] != 0)) {
					GameScreen.textFirst = this.params[2];
					GameScreen.textLast = this.params[3];
					if ((GameScreen.textFirst == GameScreen.textLast) && (GameScreen.textFirst == 0))
						return;
					for (int id = GameScreen.textFirst; id <= GameScreen.textLast; id++) {
						String text = GameScreen.getText(id);
						int start = 0;
						int length = text.length();
						for (int i = 0; i < length; i++) {
							if ((text.charAt(i) == '|') && (GameScreen.textCount < 100)) {
								GameScreen.textLines[GameScreen.textCount++] = text.substring(start, i);
								start = i + 1;
							}
						}
						if (GameScreen.textCount < 100) {
							GameScreen.textLines[GameScreen.textCount++] = text.substring(start, length);
						}
					}
					focus = null;
					this.params[0] = 1;
					break;
				}
				return;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Hidden while bit 1 of params[1] is set, as in drawIfFlag.
	 */
	private void drawIfFlagLow() {
		if ((this.params[1] & 1) == 0)
			draw();
	}

	/**
	 * Kind 13 once armed by params[4]: mode 1 catches a player within 12 pixels who carries
	 * nothing, hurting them for 100 and holding them at its cell in mode 2; carrying within 32
	 * leads through modes 3 and 4 to mode 0, and moving away or letting go returns through mode 5
	 * to mode 1. params[3] of 1 makes mode 0 count params[2] down instead.
	 */
	private void updateSwitch() {
		if (!this.visible)
			return;
		if (this.params[4] == 0)
			return;
		int absX = Math.abs(this.posX - player.posX);
		int absY = Math.abs(this.posY - player.posY);
		int distance = (int) GameScreen.distance((long) absX * absX + (long) absY * absY);
		switch (this.params[0]) {
		case 0:
			if (this.params[3] == 1) {
				this.params[2]--;
				if (this.params[2] < 0) {
					setAnim(3);
					setMode(4);
					this.params[3] = 0;
				}
				break;
			}
			// The condition reduces to engaged with a distance of at most 8; only then does the
			// unit stay in mode 0.
			if (engaged && (!engaged || distance <= 8))
				break;
			setAnim(3);
			setMode(4);
			break;
		case 1:
			if (engaged && distance <= 32) {
				setAnim(2);
				setMode(3);
				break;
			}
			if (distance <= 12) {
				player.setState(0);
				player.hurt(this.posX, this.posY, 100);
				player.moveTo(this.posX / 8 * 8 + 4, this.posY / 8 * 8 + 4);
				setAnim(1);
				setMode(2);
			}
			break;
		case 2:
			player.moveTo(this.posX / 8 * 8 + 4, this.posY / 8 * 8 + 4);
			break;
		case 3:
			if (engaged && distance <= 16) {
				setAnim(3);
				setMode(4);
				break;
			}
			if (engaged && (!engaged || distance <= 32))
				break;
			setAnim(4);
			setMode(5);
			break;
		case 4:
			if (engaged && (!engaged || distance <= 16)) {
				if (distance <= 8)
					setMode(0);
				break;
			}
			setAnim(4);
			setMode(5);
			break;
		case 5:
			if (engaged && (!engaged || distance <= 32))
				break;
			setAnim(0);
			setMode(1);
			break;
		default:
			break;
		}
		finish();
	}

	/**
	 * Hidden in mode 4 and on even params[6] ticks in mode 5, so it blinks while that count runs
	 * down.
	 */
	private void maybeDraw() {
		if (this.params[0] == 4)
			return;
		if ((this.params[0] == 5) && (this.params[6] % 2 == 0))
			return;
		draw();
	}

	/**
	 * Kind 14 by mode: 0 offers itself as focus to a player within 18 pixels on the side of dir, 1
	 * is lifted once the player's animation ends, 2 rides 28 pixels above the player, 3 flies for
	 * params[6] ticks, 4 emits shots, 5 rises a pixel a tick and then vanishes.
	 */
	private void updateFollower() {
		if (!this.visible)
			return;
		switch (this.params[0]) {
		case 0: {
			int dx = this.posX - player.posX;
			int dy = this.posY - player.posY;
			if ((dx * dx + dy * dy < 324)
					&& ((dir == 0 && this.posY <= player.posY)
							|| (dir == 1 && this.posY >= player.posY)
							|| (dir == 2 && this.posX <= player.posX)
							|| (dir == 3 && this.posX >= player.posX))) {
				focus = this;
				break;
			}
			if (focus == this)
				focus = null;
			break;
		}
		case 1:
			if (player.isFrameDone()) {
				GameScreen.setLayer(this.posX, this.posY, this.tileType);
				moveTo(player.posX / 8 * 8 + 4, (player.posY - 28) / 8 * 8 + 4);
				engaged = true;
				setMode(2);
				this.mode = 2;
			}
			break;
		case 2:
			moveTo(player.posX, player.posY - 28);
			break;
		case 3: {
			// Leaving the view removes the shot, except past the edge from which a shot in its
			// direction is spawned.
			if (this.posX + GameScreen.scrollX < 8) {
				if (this.params[2] != 3) {
					this.kind = 0;
					return;
				}
			} else if ((this.posX - (-GameScreen.scrollX + 128) > 8) && (this.params[2] != 2)) {
				this.kind = 0;
				return;
			}
			if (this.posY + GameScreen.scrollY < 8) {
				if (this.params[2] != 1) {
					this.kind = 0;
					return;
				}
			} else if ((this.posY - (-GameScreen.scrollY + 136) > 8) && (this.params[2] != 0)) {
				this.kind = 0;
				return;
			}
			this.params[6]--;
			if (this.params[6] < 0) {
				this.kind = 0;
				spawn((byte) 15, null, this.posX, this.posY);
				break;
			}
			int nextX;
			int nextY;
			if (this.params[2] < 0) {
				nextX = this.posX + dirDx[4];
				nextY = this.posY + dirDy[5];
			} else {
				nextX = this.posX + dirDx[this.params[2]] * 4;
				nextY = this.posY + dirDy[this.params[2]] * 4;
			}
			Unit block;
			// A shot that reaches the block named by params[8], within 16 across and from 24 above
			// to 8 below, is destroyed, and a block with params[9] set is repainted and released.
			if ((this.params[8] > 0) && ((block = GameScreen.findObjectById((int) this.params[8])) != null)
					&& (this.posX >= block.posX - 16) && (this.posX <= block.posX + 16)
					&& (this.posY >= block.posY - 24) && (this.posY <= block.posY + 8)) {
				this.kind = 0;
				spawn((byte) 15, null, this.posX, this.posY);
				if (block.params[9] != 0) {
					GameScreen.paintTile(block.posX, block.posY, 3, block.params[7]);
					block.releaseLink();
				}
				break;
			}
			int tile;
			// Tiles above 8, other than 15 and 10, stop the shot.
			if (((tile = GameScreen.tileAt(nextX, nextY)) > 8) && (tile != 15) && (tile != 10)) {
				this.kind = 0;
				spawn((byte) 15, null, this.posX, this.posY);
				break;
			}
			// The player is spared while pushing in direction 0. Variant 2 shots hurt over a wider
			// box and keep going; others hit a box 4 pixels either side and up to 20 above the
			// player and are spent.
			if ((state != 3) || (dir != 0)) {
				if ((this.params[1] != 2) && (nextX >= player.posX - 4) && (nextX <= player.posX + 4)
						&& (nextY <= player.posY) && (nextY >= player.posY - 20)) {
					this.kind = 0;
					player.hurt(this.posX, this.posY, 10);
					spawn((byte) 15, null, this.posX, this.posY);
					break;
				}
				if ((this.params[1] == 2) && (nextX >= player.posX - 12) && (nextX <= player.posX + 12)
						&& (nextY <= player.posY + 8) && (nextY >= player.posY - 32)) {
					player.hurt(player.posX + 8, player.posY, 10);
				}
			}
			moveTo(nextX, nextY);
			break;
		}
		case 4:
			// An emitter removes itself once the player is on the far side of it relative to
			// params[2].
			if ((this.params[2] == 0 && this.posY <= player.posY)
					|| (this.params[2] == 1 && this.posY >= player.posY)
					|| (this.params[2] == 2 && this.posX <= player.posX)
					|| (this.params[2] == 3 && this.posX >= player.posX)) {
				this.kind = 0;
				break;
			}
			// params[7] counts down; at zero it reloads from params[3] and, for variants 1 and 2,
			// spawns a shot at the view edge opposite its direction, carrying variant, direction,
			// period and block id.
			this.params[7]--;
			if (this.params[7] < 0) {
				this.params[7] = this.params[3];
				if ((this.params[1] != 1) && (this.params[1] != 2))
					break;
				int[] args;
				(args = new int[6])[2] = this.params[1];
				args[3] = this.params[2];
				args[4] = this.params[3];
				args[5] = this.params[8];
				int spawnX = this.posX;
				int spawnY = this.posY;
				switch (this.params[2]) {
				case 0:
					spawnY = -GameScreen.scrollY + 136 - 8;
					break;
				case 1: {
					spawnY = -GameScreen.scrollY;
					for (int i = 0; i < 3; i++) {
						// A shot in direction 1 is not spawned when any of the top three cells in
						// its column is tile 14.
						if (14 == GameScreen.tileAt(spawnX, spawnY + i * 8)) {
							finish();
							return;
						}
					}
					break;
				}
				case 2:
					spawnX = -GameScreen.scrollX + 128 - 8;
					break;
				case 3:
					spawnX = -GameScreen.scrollX;
					break;
				default:
					break;
				}
				Unit shot;
				(shot = spawn((byte) 14, args, spawnX, spawnY)).setMode(3);
			}
			break;
		case 5:
			this.params[6]--;
			if (this.params[6] < 0) {
				this.kind = 0;
				spawn((byte) 15, null, this.posX, this.posY);
				break;
			}
			moveTo(this.posX, this.posY - 1);
			break;
		default:
			break;
		}
		finish();
	}

	/**
	 * Turns a kind 14 unit into a projectile moving along direction for 28 ticks.
	 */
	private void launch(int direction) {
		params[0] = 3;
		params[2] = (short) direction;
		params[6] = 28;
		mode = 2;
	}

	/**
	 * Creates a unit with animation set 19 and code -1, runs init and links it into the grid; args
	 * must match the layout kind expects, or be null where the constructor allows it.
	 */
	private static Unit spawn(byte kind, int[] args, int x, int y) {
		Unit localUnit;
		(localUnit = new Unit(kind, args, 19, x, y, -1)).init();
		GameScreen.linkUnit(localUnit);
		return localUnit;
	}

	/**
	 * Mode 9 maps to -1; other modes use mode times four plus facing in params[9].
	 */
	private int frameForA() {
		if (params[0] == 9)
			return -1;
		return frameTableC[(params[0] << 2) + params[9]];
	}

	/**
	 * Kind 25: while switchOn any player within 16 pixels is hurt for 22. Modes: 0 waits 10 ticks,
	 * 1 chases at 3 pixels a tick and attacks within 18, 2 strikes on frame 3, 5 aims (turning
	 * toward the player for type 2) and after 20 ticks fires in mode 6, 7 recovers from a hit, 9
	 * removes the unit.
	 */
	private void updateGuard() {
		if (GameScreen.switchOn) {
			int dx = posX - player.posX;
			int dy = posY - player.posY;
			if (GameScreen.distance((long) (dx * dx + dy * dy)) <= 16L)
				player.hurt(posX, posY, 22);
		}
		switch (params[0]) {
		case 0:
			if (!this.visible)
				return;
			if (++params[13] < 10)
				break;
			if (params[1] == 2)
				setMode(5);
			else
				setMode(1);
			setAnim(frameForA());
			return;
		case 1:
			if (!this.visible)
				return;
			if (++params[13] < 10)
				break;
			if (hasLineOfSight(64)) {
				int dx = player.posX - posX;
				int dy = player.posY - posY;
				long length;
				// 288 is 16 times 18 pixels.
				if ((length = sqrtFixed(dx * dx + dy * dy << 8)) < 288L) {
					int absX = Math.abs(dx);
					int absY = Math.abs(dy);
					setMode(2);
					if (absX >= absY) {
						if (dx > 0)
							setFacing(3, false);
						else
							setFacing(2, false);
					} else if (dy < 0) {
						setFacing(0, false);
					} else {
						setFacing(1, false);
					}
					setAnim(frameForA());
					return;
				}
				int vx = (int) ((dx * 3 << 4) / length);
				int vy = (int) ((dy * 3 << 4) / length);
				if ((flags & 0x100000) != 0) {
					flags &= ~0x100000;
					boolean sameX = vx != 0 && params[10] != 0 && ((vx ^ params[10]) & 0x80000000) == 0;
					boolean sameY = vy != 0 && params[11] != 0 && ((vy ^ params[11]) & 0x80000000) == 0;
					if (sameX) {
						if (sameY) {
							params[10] = 0;
						} else {
							if (vy == 0 && params[11] == 0) {
								int avoid = vx > 0 ? 3 : 2;
								int facing;
								while ((facing = GameScreen.randomInt(4)) == avoid) {
								}
								setFacing(facing, true);
								setAnim(frameForA());
								break;
							}
							params[11] = (short) vy;
						}
					} else if (vx == 0 && params[10] == 0) {
						if (sameY || (vy == 0 && params[11] == 0)) {
							int avoid = vy > 0 ? 1 : vy == 0 ? -1 : 0;
							int facing;
							while ((facing = GameScreen.randomInt(4)) == avoid) {
							}
							setFacing(facing, true);
							setAnim(frameForA());
							break;
						}
						params[11] = (short) vy;
					} else {
						params[10] = (short) vx;
					}
					setFacing(-1, false);
					setAnim(frameForA());
				} else {
					params[10] = (short) vx;
					params[11] = (short) vy;
					setFacing(-1, false);
				}
				tryStep(5, params[10], params[11]);
				break;
			}
			setMode(0);
			return;
		case 2:
			if (frameIndex == 3) {
				int dx = player.posX - posX;
				int dy = player.posY - posY;
				if ((dx * dx + dy * dy < 324)
						&& ((params[9] == 0 && dy < 0) || (params[9] == 1 && dy > 0)
								|| (params[9] == 2 && dx < 0) || (params[9] == 3 && dx > 0))) {
					player.hurt(posX, posY, 15);
				}
			}
			if (isFrameDone()) {
				setMode(1);
				setAnim(frameForA());
				return;
			}
			break;
		case 5:
			if (!this.visible)
				return;
			if (params[1] == 2) {
				int dx = player.posX - posX;
				int dy = player.posY - posY;
				if (Math.abs(dx) >= Math.abs(dy)) {
					if (dx > 0)
						setFacing(3, false);
					else
						setFacing(2, false);
				} else if (dy < 0) {
					setFacing(0, false);
				} else {
					setFacing(1, false);
				}
				setAnim(frameForA());
			}
			if (++params[13] >= 20) {
				setMode(6);
				setAnim(frameForA());
				return;
			}
			break;
		case 6:
			if (!this.visible)
				return;
			// Fires once per cycle, on the first tick of frame 2.
			if ((frameIndex == 2) && (frameTick == 0))
				fireShot();
			if (isFrameDone()) {
				setMode(5);
				setAnim(frameForA());
				return;
			}
			break;
		case 7:
			if (isFrameDone()) {
				// A type 2 guard that was hit becomes type 0; params[13] is set after setMode,
				// which zeroes it, so mode 1 can act on its very next tick.
				if (params[1] == 2)
					params[1] = 0;
				setMode(1);
				params[13] = 10;
				setAnim(frameForA());
				return;
			}
			break;
		case 9: {
			kind = 0;
			GameScreen.setLayer(posX, posY, tileType);
			spawn((byte) 15, null, posX, posY);
			GameScreen.scheduleEvent(code, 300);
			return;
		}
		default:
			break;
		}
		finish();
	}

	/**
	 * Spawns a projectile 16 pixels above the guard along its facing and gives it the guard's
	 * params[6] as the block id it may release.
	 */
	private void fireShot() {
		Unit shot;
		(shot = spawn((byte) 14, null, posX, posY - 16)).launch(params[9]);
		shot.params[8] = params[6];
	}

	/**
	 * Kind 26 while visible: params[9] counts down each tick and params[7] is the facing. Mode 0
	 * waits for the count, then walks in mode 1 if the player is more than 16 pixels away or
	 * attacks in mode 2; mode 2 hurts within 22 pixels (484 squared) for 20; 3 is recoil,
	 * returning to the saved mode with the count 4 lower; 4 dies after its animation.
	 */
	private void updateShooter() {
		if (!this.visible)
			return;
		this.params[9]--;
		switch (this.params[0]) {
		case 0: {
			long now;
			// Plays a sound at most once every 7000 ms across all units, timed by the wall clock.
			if ((now = System.currentTimeMillis()) - lastRandom > 7000L) {
				lastRandom = now;
				GameScreen.playMusic(2);
			}
			int dx = player.posX - this.posX;
			int dy = player.posY - this.posY;
			if (this.params[9] < 0) {
				if (dx * dx + dy * dy > 256) {
					setMode(1);
					setAnim(3 + frameOffsets[this.params[7]]);
					this.params[9] = 16;
					break;
				}
				setMode(2);
				setAnim(30 + frameOffsets[this.params[7]]);
				this.params[9] = 6;
			}
			break;
		}
		case 1: {
			int dx = player.posX - this.posX;
			int dy = player.posY - this.posY;
			if ((this.params[9] >= 0) && (dx * dx + dy * dy > 256)) {
				chase2(dx, dy);
				break;
			}
			setMode(2);
			setAnim(30 + frameOffsets[this.params[7]]);
			this.params[9] = 6;
			break;
		}
		case 2: {
			if (this.frameIndex == 0)
				break;
			if (isFrameDone()) {
				setMode(0);
				setAnim(0 + frameOffsets[this.params[7]]);
				this.params[9] = 16;
				break;
			}
			int dx = player.posX - this.posX;
			int dy = player.posY - this.posY;
			if (dx * dx + dy * dy < 484) {
				player.hurt(this.posX, this.posY, 20);
				break;
			}
			chase2(dx, dy);
			break;
		}
		case 3:
			if (isFrameDone()) {
				setMode(this.params[13]);
				setAnim((this.params[13] == 0 ? 0 : 3) + frameOffsets[this.params[7]]);
				this.params[9] -= 4;
			}
			break;
		case 4:
			if (isFrameDone()) {
				this.kind = 0;
				spawn((byte) 15, null, this.posX, this.posY);
				GameScreen.setLayer(this.posX, this.posY, this.tileType);
				GameScreen.scheduleEvent(this.code, 400);
			}
			break;
		default:
			break;
		}
		finish();
	}

	/**
	 * Sets bit 1 when the facing is 2 and clears it otherwise, then draws.
	 */
	private void updateFlipFlag() {
		if (this.params[7] == 2)
			this.flags |= 1;
		else
			this.flags &= ~1;
		draw();
	}

	/**
	 * Moves 3 pixels along the major axis and proportionally less on the minor one: dx -20, dy 10
	 * gives (-3, 1) and facing 2. When blocked it sidesteps 3 pixels along the minor axis; equal
	 * offsets have no sidestep. A new facing restarts the walk animation in mode 1.
	 */
	private void chase2(int dx, int dy) {
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		int sideDir = -1;
		int facing;
		int moveX;
		int moveY;
		if (absX > absY) {
			facing = dx < 0 ? 2 : 3;
			sideDir = dy < 0 ? 0 : 1;
			moveX = 3;
			moveY = absY * 3 / absX;
		} else if (absX < absY) {
			facing = dy < 0 ? 0 : 1;
			sideDir = dx < 0 ? 2 : 3;
			moveX = absX * 3 / absY;
			moveY = 3;
		} else {
			facing = dy < 0 ? 0 : 1;
			moveX = 3;
			moveY = 3;
		}
		if (dx < 0)
			moveX = -1 * moveX;
		if (dy < 0)
			moveY = -1 * moveY;
		int x = this.posX + moveX;
		int y = this.posY + moveY;
		if (isWalkable(x, y)) {
			moveTo(x, y);
		} else if (sideDir != -1) {
			int sideX = this.posX + dirDx[sideDir] * 3;
			int sideY = this.posY + dirDy[sideDir] * 3;
			if (isWalkable(sideX, sideY))
				moveTo(sideX, sideY);
		}
		if ((facing != -1) && (facing != this.params[7])) {
			this.params[7] = (short) facing;
			if (this.params[0] == 1)
				setAnim(3 + frameOffsets[this.params[7]]);
		}
	}
}
