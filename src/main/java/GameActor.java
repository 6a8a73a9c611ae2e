/*
 * Runs the per-kind behaviour of one map object: a state machine, movement along a heading,
 * blocking against terrain and other objects, event handling, and saving. runAction first calls
 * updateTimers, which moves to the queued or table-given next state, then runs one update routine
 * chosen by kind. setState looks up the current state's five-short row in frameData and takes
 * speed and the next animation from it; updateMovement, resolveTerrain and resolveCollisions then
 * move the actor and push it back out of whatever blocks it. Effects between objects travel as
 * numbered events through onNotify and onEvent. Static scratch values such as label,
 * spawnIndex-free spawnReady, lastHitTick and the Vehicle saved position carry results from one
 * call to the next.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameActor extends MapObject
{
	/**
	 * Frame tables shared by every actor; only tileRows is written in this class, and only its
	 * three outer slots are created here.
	 */
	public static short[] frameTable[];
	public static short[] altFrames[];
	public static short[] layouts[];
	public static short[] tileRows[];
	/**
	 * Maps a behaviour id (animIndex2) to the start of its block in frameData. The block starts
	 * with an entry count, followed by five shorts per entry.
	 */
	public static short[] animTable2;
	/**
	 * Five shorts per state entry, read through frameParam: 0 is the state id, 1 the animation
	 * group passed to steer, 2 the duration in milliseconds (32767 marks a jump), 3 speed2 and 4
	 * the state that follows.
	 */
	public static short[] frameData;

	/**
	 * Text of the last result from computeDamage; the damage branch of onEvent shows it as a
	 * floating label.
	 */
	public static String label;
	/**
	 * getValue for a Soldier returns baseReward plus rewardStep for each point of the player's
	 * speed.
	 */
	public static int baseReward = 250;
	public static int rewardStep = 100;
	/**
	 * Tile type one step behind the probed actor, written by probeVertical and probeHorizontal.
	 */
	public static int lastTerrain;
	/**
	 * Cleared by a projectile hit just before the hit is delivered. The next spawnRandomItem then
	 * skips its drop and sets this back to true.
	 */
	public static boolean spawnReady = true;
	/**
	 * blinkCounter of the last accepted hit on a kind 8 subtype 13, or -1 for none. A single
	 * class-wide value, so the 1000 ms window is shared.
	 */
	public static int lastHitTick;
	/**
	 * Milliseconds in the current state at 83 ms per tick, recomputed by updateTimers and read by
	 * updateIdle.
	 */
	public static int elapsed;
	// The hero's (kind 1) position before its last move and its heading before a terrain turn.
	// Callers reach them as Vehicle.savedX/savedY/savedHeading; savedHeading -1 means none saved.
	public static int savedX;
	public static int savedY;
	public static int savedHeading = -1;

	/**
	 * Item table slot of a dropped item; set by spawnRandomItem and read by updatePickup.
	 */
	public int spawnIndex;
	/**
	 * Direction in degrees: 0 is right, 90 down, 180 left and 270 up, going by resolveTerrain's
	 * movement tests. -1 means unset.
	 */
	public int heading = -1;
	/**
	 * State queued to follow the current one; updateTimers applies it before the table's own next
	 * state.
	 */
	public int nextState = -1;
	/**
	 * blinkCounter when the current state began; elapsed counts from here.
	 */
	public int lastFrame;
	/**
	 * Speed along heading in 1/256-pixel units per update, taken from the state entry. Terrain and
	 * object blocks set it to 0.
	 */
	public int speed2;
	/**
	 * In a jump state, vertical velocity added to height; otherwise added to speed2 on each move,
	 * which makes it an acceleration.
	 */
	public int speed;
	public GameActor owner;
	public int extra;
	public int health;
	public int targetX;
	public int targetY;
	public int targetZ;
	/**
	 * Current behaviour id, the index into animTable2; -1 means no table, so findFrameIndex finds
	 * nothing.
	 */
	public int animIndex2 = -1;
	/**
	 * Index in frameData of the current state's entry, or -1 when the state has none.
	 */
	public int frameOffset = -1;
	/**
	 * Palette map handed to SpriteFrame.paletteMap before drawing.
	 */
	public byte attrs[];
	/**
	 * Screen-space box of the sprite's second part, filled by updateHitBox and used by
	 * notifyNearby to hit others.
	 */
	public int hitBox[];

	static {
		tileRows = new short[3][];
	}

	/**
	 * Returns its argument unchanged; the behaviour table ids in this class are passed through it.
	 */
	public static int identity(int i)
	{
		return i;
	}

	/**
	 * Reads column i of the current state entry; callers must first check that frameOffset is not
	 * -1.
	 */
	public final int frameParam(int i)
	{
		return frameData[frameOffset + i];
	}

	/**
	 * Draws the actor. A kind 63 with a kind 28 linked through data[4] first draws its track of
	 * segments, then the sprite with a palette chosen by kind and animation, then an optional
	 * health bar and queued effects.
	 */
	public void paint(Graphics graphics)
	{
		MapObject mapobject;
		if(kind == 63 && (mapobject = GameCanvas.findEntity(data[4])) != null && mapobject.kind == 28)
		{
			short word0 = data[0];
			// end is the current pixel column plus 3. The loop steps 4 px from the anchor column
			// data[0] toward it, leftward when the anchor lies to the right.
			int end = (xPos >> 8) + 3;
			int step = 4;
			if(end < word0)
				step = -4;
			// Module 14 is drawn only while the actor sits on its anchor column and the player is
			// not being moved by it; otherwise module 15.
			int frame = 14;
			if(((GameActor)GameCanvas.player).owner == this && GameCanvas.player.speed2 != 0)
				frame = 15;
			else
			if(word0 != end - 3)
				frame = 15;
			// segments from the anchor column to the current position
			for(int i = word0; step > 0 ? i < end : i > end; i += step)
				GameCanvas.sprites[6].paintModule(graphics, frame, GameCanvas.blinkCounter % GameCanvas.sprites[6].getFrameModuleCount(frame), i, data[1], 0, 0, 0);
		}
		// Sprites of type 9 use palette 1 for a kind 28 showing animations 2 to 5, and palette 0
		// for everything else.
		if(sprite.type == 9)
		{
			if(kind == 28 && animIndex >= 2 && animIndex <= 5)
				sprite.currentPalette = 1;
			else
				sprite.currentPalette = 0;
		}
		// Type 0 sprites take their palette map from frameTable, indexed by coinCount.
		if(sprite != null && sprite.type == 0)
			attrs = GameCanvas.frameTable[GameCanvas.coinCount];
		SpriteFrame.paletteMap = attrs;
		// A kind 8 of subtype 11 draws nothing of its own, but its effects are still drawn.
		if(kind != 8 || data[8] != 11)
		{
			drawSprite(graphics);
			// The bar's full value is 40, or 20 for subtype 13, which matches the health that
			// onNotify sets for that subtype.
			if((flags & 0x200000) != 0)
			{
				int j = 40;
				if(kind == 8 && data[8] == 13)
					j = 20;
				drawHealthBar(graphics, health, j);
			}
		}
		GameCanvas.drawEffects(instanceId);
	}

	/**
	 * Draws a 32x4 px bar centred on the actor: a red fill in proportion to i out of j, then a
	 * green outline.
	 */
	public final void drawHealthBar(Graphics graphics, int i, int j)
	{
		// Places the bar 48 px above the top of the raised sprite, plus 16 px more for kind 8.
		int k = (yPos - height >> 8) - 40 - 8;
		if(kind == 8)
			k -= 16;
		int l = xPos >> 8;
		// Example: health 10 of 40 gives 10*32/40 = 8 px of red.
		int i1 = (i * 32) / j;
		// Health 1 of 40 rounds down to 0 px; this keeps a 2 px sliver visible while any health
		// remains.
		if(i1 <= 0 && i > 0)
			i1 = 2;
		graphics.setColor(0xffff0000);
		graphics.fillRect(l - 16, k, i1, 4);
		graphics.setColor(0xff00ff00);
		graphics.drawRect(l - 16, k, 32, 4);
	}

	/**
	 * Moves the actor by one step. Called each update; frozen while flag 0x20 is set.
	 */
	public final void updateMovement()
	{
		if((flags & 0x20) != 0)
			return;
		// A Soldier in state 3 that is within one step of its target lands exactly on it instead
		// of overshooting.
		if(state == 3 && this instanceof Soldier)
		{
			MapObject mapobject = ((Soldier)this).findTarget();
			if(mapobject != null && isNear(mapobject.xPos, mapobject.yPos, speed2))
			{
				setPosition(mapobject.xPos, mapobject.yPos);
				return;
			}
		}
		if(speed2 != 0)
		{
			if(frameOffset != -1 && frameParam(2) == 32767)
			{
				// vertical jump: height rises and falls under gravity
				if(speed < 0)
				{
					// While falling, the actor lands early on a tile whose value minus spawnId is
					// at least the current height in 16 px units plus 1. Its y drops by the height
					// and the height is cleared.
					byte byte0 = GameCanvas.tileAtPixel(xPos, yPos);
					if(byte0 < 16 && byte0 - spawnId >= (height >> 8) / 16 + 1)
					{
						speed2 = 0;
						speed = 0;
						yPos -= height;
						height = 0;
					}
				}
				// Gravity of 640 per step. Starting from 768: height goes 768, 896, 384, then
				// below 0, which ends the jump on the fourth step.
				height += speed;
				speed -= 640;
				if(height <= 0)
				{
					speed2 = 0;
					speed = 0;
					height = 0;
				}
			} else
			{
				// speed2 is still the forward speed in a jump; here, outside jumps, speed changes
				// it.
				speed2 += speed;
			}
			// Keeps the hero's position before the move so resolveTerrain can restore it after a
			// diagonal block.
			if(kind == 1)
			{
				Vehicle.savedX = xPos;
				Vehicle.savedY = yPos;
			}
			// Both axes are computed from the original position, because offsetX and offsetY each
			// add to the current xPos or yPos.
			xPos = offsetX(speed2);
			yPos = offsetY(speed2);
			computeBox();
			// A hero in state 152 is riding its owner. If the owner has moved more than 46 px from
			// its anchor column data[0], the move is undone and the ride ends.
			if(kind == 1 && state == 152)
			{
				GameActor gameactor = owner;
				if(Math.abs((gameactor.data[0] << 8) - gameactor.xPos) > 46 * 256)
				{
					xPos = offsetX(-speed2);
					yPos = offsetY(-speed2);
					computeBox();
					setState(0);
					owner = null;
					return;
				}
				// Moves the chain along with the hero: each kind 63 link is carried, then followed
				// through data[4]. The walk ends after repositioning a kind 28, at a missing link,
				// or after carrying an actor that is not kind 63.
				while(gameactor != null)
				{
					carry(gameactor);
					if(gameactor.kind == 63)
					{
						// The kind 28 rises one pixel for each pixel the link sits from its
						// anchor. Example: 10 px away gives a y of data[1] - 10.
						int i = Math.abs(gameactor.xPos - (gameactor.data[0] << 8)) >> 8;
						if((gameactor = (GameActor)GameCanvas.findEntity(gameactor.data[4])) != null && gameactor.kind == 28)
						{
							gameactor.yPos = (gameactor.data[1] - i) << 8;
							gameactor.computeBox();
							gameactor = null;
						}
						continue;
					}
					gameactor = null;
				}
			}
		}
	}

	// approximate distance without a square root
	public static int approxDistance(int i, int j)
	{
		if(i < 0)
			i = -i;
		if(j < 0)
			j = -j;
		int small;
		int large;
		if(i < j)
		{
			small = i;
			large = j;
		} else
		{
			small = j;
			large = i;
		}
		// Computes about 0.961*large + 0.398*small, with 246/256 and 102/256 built from shifts;
		// the final >> 8 applies to the whole sum. Example (3,4): (4*246 + 3*102) >> 8 = 1290 >> 8
		// = 5.
		return (large << 8) - (large << 3) - (large << 1) + (small << 6) + (small << 5) + (small << 2) + (small << 1) >> 8;
	}

	/**
	 * Compares the approximate distance to the point (i, j) against k, all in 1/256-pixel units.
	 */
	public final boolean isNear(int i, int j, int k)
	{
		return approxDistance(xPos - i, yPos - j) <= k;
	}

	/**
	 * Enters state i. It clears any queued state, loads the state's entry through setAnimation2,
	 * then uses column 1 of the entry to steer or to change flag 8. State -2 deactivates the
	 * actor; every other state recomputes its box.
	 */
	public final void setState(int i)
	{
		nextState = -1;
		setAnimation2(i);
		if(frameOffset != -1)
		{
			// Column 1 of the entry: -2 clears the actor's events and sets flag 8. When flag 8 is
			// set, any value other than -1 clears it and steers. -3 only clears flag 8, -4 does
			// nothing, and any other value steers (negatives are ignored by steer).
			int j = frameParam(1);
			if(j == -2)
			{
				GameCanvas.removeEvents(instanceId, -1);
				flags |= 8;
			} else
			if((flags & 8) != 0 && j != -1)
			{
				flags &= ~8;
				steer(j);
			} else
			if(j == -3)
				flags &= ~8;
			else
			if(j != -4)
				steer(j);
		}
		if(state == -2)
		{
			if(frameOffset == -1)
			{
				GameCanvas.removeEvents(instanceId, -1);
				flags |= 8;
			}
			deactivate(true);
			// Trigger types also lose their collision flag 0x10 and begin returning.
			if(isTriggerType())
			{
				flags &= ~0x10;
				beginReturn();
			}
		} else
		{
			computeBox();
		}
	}

	/**
	 * Searches the current behaviour block for the entry whose first short equals state i and
	 * returns its index in frameData, or -1 if none.
	 */
	public final int findFrameIndex(int i)
	{
		if(animIndex2 == -1)
			return -1;
		short start = animTable2[animIndex2];
		for(int j = 0; j < frameData[start]; j++)
		{
			// Entries are 5 shorts each and start just after the count at start.
			int offset = start + 1 + j * 5;
			if(frameData[offset] == i)
				return offset;
		}

		return -1;
	}

	/**
	 * The position moved i units along heading. The trig factor is scaled by 256 and removed with
	 * >> 8, so i stays in 1/256-pixel units.
	 */
	public final int offsetX(int i)
	{
		return xPos + (i * GameCanvas.sinDegrees(heading, false) >> 8);
	}

	public final int offsetY(int i)
	{
		return yPos + (i * GameCanvas.sinDegrees(heading, true) >> 8);
	}

	/**
	 * Moves another object by this actor's step. A GameActor briefly takes this actor's heading so
	 * the step follows that heading, then gets its own heading back; any other object gets the
	 * same x/y change added.
	 */
	public final void carry(MapObject mapobject)
	{
		if(mapobject instanceof GameActor)
		{
			GameActor gameactor = (GameActor)mapobject;
			int i = gameactor.heading;
			gameactor.heading = heading;
			gameactor.xPos = gameactor.offsetX(speed2);
			gameactor.yPos = gameactor.offsetY(speed2);
			gameactor.heading = i;
			gameactor.computeBox();
			return;
		}
		mapobject.xPos += offsetX(speed2) - xPos;
		mapobject.yPos += offsetY(speed2) - yPos;
		mapobject.computeBox();
	}

	/**
	 * Returns the region set by data: left = data[0]+data[4] px, top = data[1]+data[5] px, size
	 * data[6] by data[7] px, in 1/256-pixel units. It uses the shared boxScratch, so a later call
	 * overwrites the result.
	 */
	public final int[] computeBounds()
	{
		boxScratch[0] = ((data[4] + data[0]) << 8);
		boxScratch[1] = ((data[5] + data[1]) << 8);
		boxScratch[2] = ((data[6] << 8) + boxScratch[0]);
		boxScratch[3] = ((data[7] << 8) + boxScratch[1]);
		return boxScratch;
	}

	/**
	 * Sets bounds for collisions, with a fixed size for some kinds: kind 20 is 16x31 px, kinds 2
	 * and 8 are 15x15, kinds 48 and 24 are 16x16, and kind 63 is 12x12 from 6 px left and 10 px
	 * below. All start from the actor's position. Kind 28 uses sprite part data, and the rest use
	 * MapObject's box.
	 */
	public int[] computeBox()
	{
		if(super.bounds == null)
			super.bounds = new int[4];
		if(kind == 20)
		{
			super.bounds[0] = xPos - 0x800;
			super.bounds[1] = yPos - 0x800;
			super.bounds[2] = super.bounds[0] + 0x1000;
			super.bounds[3] = super.bounds[1] + 31 * 256;
		} else
		if(kind == 2 || kind == 8)
		{
			super.bounds[0] = xPos - 0x800;
			super.bounds[1] = yPos - 0x800;
			super.bounds[2] = super.bounds[0] + 0xf00;
			super.bounds[3] = super.bounds[1] + 0xf00;
			if(kind == 8)
				;
		} else
		if(kind == 48 || kind == 24)
		{
			super.bounds[0] = xPos - 0x800;
			super.bounds[1] = yPos - 0x800;
			super.bounds[2] = super.bounds[0] + 0x1000;
			super.bounds[3] = super.bounds[1] + 0x1000;
		} else
		if(kind == 63)
		{
			super.bounds[0] = xPos - 0x600;
			super.bounds[1] = yPos + 0xa00;
			super.bounds[2] = super.bounds[0] + 12 * 256;
			super.bounds[3] = super.bounds[1] + 12 * 256;
		} else
		if(kind == 28)
		{
			// A zero bottom means the current frame has no part box, so the MapObject box is used
			// instead.
			updateTileBounds();
			if(super.bounds[3] == 0)
				super.bounds = super.computeBox();
		} else
		{
			super.bounds = super.computeBox();
			if(kind == 28)
				super.bounds[3] -= 256;
			else
			if(kind == 57)
			{
				// Kind 57 is a raised shot: its box top moves up 30 px and its bottom up 15 px.
				super.bounds[1] -= 6 * 256 * 5;
				super.bounds[3] -= 6 * 256 * 5 / 2;
			}
		}
		return super.bounds;
	}

	/**
	 * Sets bounds from the first part box of the current sprite frame. Each part is 4 bytes in
	 * extraData: x and y offsets (signed) and width and height (unsigned).
	 */
	public final void updateTileBounds()
	{
		if(super.bounds == null)
			super.bounds = new int[4];
		if(sprite == null || sprite.partSpans == null)
			return;
		// getModuleFlags gives an index into partSpans; the entries at i and i+1 give the range of
		// parts for this frame.
		int i = sprite.getModuleFlags(animIndex, frameIndex);
		short word0 = sprite.partSpans[i];
		short word1 = sprite.partSpans[i + 1];
		if(word1 - word0 >= 1)
		{
			int j = word0 * 4;
			if((flags & 1) == 0)
			{
				super.bounds[0] = xPos + (sprite.extraData[j++] << 8);
				super.bounds[1] = yPos + (sprite.extraData[j++] << 8);
				super.bounds[2] = super.bounds[0] + ((sprite.extraData[j++] & 0xff) << 8);
				super.bounds[3] = super.bounds[1] + ((sprite.extraData[j] & 0xff) << 8);
			} else
			{
				// When flipped (flag 1), x is mirrored: left = x - offsetX - width. j+1 here is
				// the width byte, because j has already moved past x.
				super.bounds[0] = (xPos - (sprite.extraData[j++] << 8)) - (sprite.extraData[j + 1] << 8);
				super.bounds[1] = yPos + (sprite.extraData[j++] << 8);
				super.bounds[2] = super.bounds[0] + ((sprite.extraData[j++] & 0xff) << 8);
				super.bounds[3] = super.bounds[1] + ((sprite.extraData[j] & 0xff) << 8);
			}
		} else
		{
			super.bounds[0] = 0;
			super.bounds[1] = 0;
			super.bounds[2] = 0;
			super.bounds[3] = 0;
		}
	}

	/**
	 * Same as updateTileBounds but for hitBox, using the second part, so at least two parts are
	 * needed; otherwise hitBox is zeroed.
	 */
	public void updateHitBox()
	{
		if(hitBox == null)
			hitBox = new int[4];
		if(sprite == null || sprite.partSpans == null)
			return;
		int i = sprite.getModuleFlags(animIndex, frameIndex);
		short word0 = sprite.partSpans[i];
		short word1 = sprite.partSpans[i + 1];
		if(word1 - word0 > 1)
		{
			int j = (word0 + 1) * 4;
			if((flags & 1) == 0)
			{
				hitBox[0] = xPos + (sprite.extraData[j++] << 8);
				hitBox[1] = yPos + (sprite.extraData[j++] << 8);
				hitBox[2] = hitBox[0] + ((sprite.extraData[j++] & 0xff) << 8);
				hitBox[3] = hitBox[1] + ((sprite.extraData[j] & 0xff) << 8);
			} else
			{
				hitBox[0] = (xPos - (sprite.extraData[j++] << 8)) - (sprite.extraData[j + 1] << 8);
				hitBox[1] = yPos + (sprite.extraData[j++] << 8);
				hitBox[2] = hitBox[0] + ((sprite.extraData[j++] & 0xff) << 8);
				hitBox[3] = hitBox[1] + ((sprite.extraData[j] & 0xff) << 8);
			}
		} else
		{
			hitBox[0] = 0;
			hitBox[1] = 0;
			hitBox[2] = 0;
			hitBox[3] = 0;
		}
	}

	/**
	 * Turns toward a point given in 1/256-pixel units, working with whole pixels, and re-steers
	 * with the current entry's animation group.
	 */
	public final void aimAt(int i, int j)
	{
		heading = GameCanvas.angleOf(i - xPos >> 8, j - yPos >> 8);
		if(frameOffset != -1)
			steer(frameParam(1));
	}

	/**
	 * Sets heading from animIndex mod 3: 0 faces up (270), 1 faces sideways (180 when flipped,
	 * else 0), and 2 faces down (90). Animation 198 keeps its heading.
	 */
	public final void faceDirection()
	{
		if(animIndex == 198)
			return;
		if(animIndex == 38)
			heading = 270;
		if(animIndex % 3 == 0)
		{
			heading = 270;
			return;
		}
		if(animIndex % 3 == 1)
		{
			if((flags & 1) != 0)
			{
				heading = 180;
				return;
			}
			heading = 0;
			return;
		}
		if(animIndex % 3 == 2)
			heading = 90;
	}

	/**
	 * Picks an animation from a group and the heading. For most sprites the group is laid out as
	 * anim = up, anim+1 = side (flag 1 mirrors it to the left) and anim+2 = down. Some sprite and
	 * animation ranges use fewer frames, listed below. Negative groups are ignored.
	 */
	public final void steer(int anim)
	{
		if(anim < 0)
			return;
		if(anim == 198)
		{
			setAnimation(anim);
			return;
		}
		// A mounted hero uses groups 6 to 12 moved up by 99, e.g. 6 becomes 105.
		if(kind == 1 && GameCanvas.player.mount != null && anim >= 6 && anim <= 12)
			anim += 99;
		// dir stays within -359..359; an unset heading of -1 gives -1, which falls in the
		// right-facing band of the general mapping.
		int dir = heading % 360;
		if(sprite != GameCanvas.sprites[0] || anim >= 186)
		{
			// Shot groups 237 and 238 on sprite 0: left and right use anim+1 (mirrored for left),
			// up uses anim, and down uses anim with flag value 2 set.
			if(sprite == GameCanvas.sprites[0] && (anim == 237 || anim == 238))
			{
				if(dir > 135 && dir < 225)
				{
					setAnimation(anim + 1);
					flags |= 1;
					flags &= ~2;
					return;
				}
				if(dir >= 45 && dir <= 135)
				{
					setAnimation(anim);
					flags &= ~1;
					flags |= 2;
					return;
				}
				if(dir >= 225 && dir <= 315)
				{
					setAnimation(anim);
					flags &= ~1;
					flags &= ~2;
					return;
				}
				if(dir > 315 || dir < 45)
				{
					setAnimation(anim + 1);
					flags &= ~1;
					flags &= ~2;
				}
				return;
			}
			// Listed sprites below their group limits, and sprites 2 and 29, skip this block and
			// use the general mapping at the end.
			if((sprite != GameCanvas.sprites[23] || anim >= 36) && sprite != GameCanvas.sprites[2] && sprite != GameCanvas.sprites[29]
					&& (sprite != GameCanvas.sprites[14] || anim >= 12) && (sprite != GameCanvas.sprites[1] || anim >= 27)
					&& (sprite != GameCanvas.sprites[17] || anim >= 24))
			{
				// Sprite 17 from group 44 uses a five-way layout: near-horizontal headings use
				// anim, the diagonal bands use anim+1, and 75..115 uses anim+2. Flag 1 mirrors the
				// left side.
				if(sprite == GameCanvas.sprites[17] && anim >= 44)
				{
					if(dir >= 0 && dir < 45)
					{
						setAnimation(anim);
						flags &= ~1;
						return;
					}
					if(dir > 135 && dir <= 180)
					{
						setAnimation(anim);
						flags |= 1;
						return;
					}
					if(dir >= 45 && dir < 75)
					{
						setAnimation(anim + 1);
						flags &= ~1;
						return;
					}
					if(dir > 115 && dir < 145)
					{
						setAnimation(anim + 1);
						flags |= 1;
						return;
					}
					if(dir >= 75 && dir <= 115)
						setAnimation(anim + 2);
					return;
				}
				// Sprites 18 and 21 fall through to the general mapping.
				if(sprite != GameCanvas.sprites[18] && sprite != GameCanvas.sprites[21])
				{
					// The hero on other sprites changes animation only at the exact cardinal
					// headings; a diagonal heading leaves it unchanged.
					if(1 == kind)
					{
						if(dir == 180)
						{
							flags |= 1;
							setAnimation(anim + 1);
							return;
						}
						if(dir == 0)
						{
							flags &= ~1;
							setAnimation(anim + 1);
							return;
						}
						if(dir == 270)
						{
							setAnimation(anim);
							return;
						}
						if(dir == 90)
							setAnimation(anim + 2);
						return;
					}
					// Any other actor has a single animation and only flips at exactly 0 or 180.
					if(dir == 180)
						flags |= 1;
					else
					if(dir == 0)
						flags &= ~1;
					setAnimation(anim);
					return;
				}
			}
		}
		// General mapping. Example: heading 200 is in (135,225), so anim+1 with the mirror flag;
		// heading 100 gives anim+2.
		if(dir > 135 && dir < 225)
		{
			setAnimation(anim + 1);
			flags |= 1;
			return;
		}
		if(dir >= 45 && dir <= 135)
		{
			setAnimation(anim + 2);
			flags &= ~1;
			return;
		}
		if(dir >= 225 && dir <= 315)
		{
			setAnimation(anim);
			flags &= ~1;
			return;
		}
		if(dir > 315 || dir < 45)
		{
			setAnimation(anim + 1);
			flags &= ~1;
		}
	}

	public final void setTarget(int i, int j, int k)
	{
		targetX = i;
		targetY = j;
		targetZ = k;
	}

	// Script opcode 121 switches the behaviour table (animIndex2) that later setState calls read.
	public final void setBehavior(int i)
	{
		animIndex2 = i;
	}

	/**
	 * Points heading along the larger axis toward (i, j). A tie goes horizontal: dx=5, dy=-5 gives
	 * 0.
	 */
	public final void faceToward(int i, int j)
	{
		int k = i - xPos;
		int l = j - yPos;
		if(Math.abs(k) < Math.abs(l))
		{
			if(l > 0)
				heading = 90;
			else
				heading = 270;
		} else
		if(k > 0)
			heading = 0;
		else
			heading = 180;
	}

	/**
	 * Copies source into slot i of tileRows. That slot must already hold an array at least as long
	 * as source; the static block only creates the three empty slots.
	 */
	public static short[] copyLayout(short[] source, int i)
	{
		short[] target = tileRows[i];
		System.arraycopy(source, 0, target, 0, source.length);
		return target;
	}

	/**
	 * Reward for this actor. Example for a Soldier: player speed 2 gives 250 + 2*100 = 450,
	 * doubled to 900 for kind 39. Other actors return the player stat at column 8.
	 */
	public final int getValue()
	{
		if(this instanceof Soldier)
		{
			int i = baseReward + GameCanvas.player.speed * rewardStep;
			return kind != 39 ? i : i << 1;
		} else
		{
			return GameCanvas.playerStats[GameCanvas.playerIndex][8];
		}
	}

	/**
	 * Turns a hit of strength i on the target into damage, using player stats 22 to 25, and leaves
	 * the text to show in label.
	 */
	public static int computeDamage(GameActor gameactor, int i)
	{
		int damage = GameCanvas.playerStats[GameCanvas.playerIndex][25] * i;
		// One roll decides both the hero's bonus and the Soldier's dodge.
		int roll = GameCanvas.randomRange(0, 100);
		// Cleared first so a label from an earlier call is never shown again.
		label = null;
		if(gameactor.kind == 1)
		{
			// Against the hero, a roll at or under stat 23 raises damage by stat 23 percent and
			// adds string 1036 to the label.
			if(roll <= GameCanvas.playerStats[GameCanvas.playerIndex][23])
			{
				damage += damage * GameCanvas.playerStats[GameCanvas.playerIndex][23] / 100;
				label = new StringBuffer().append("").append(damage).append(" ").append(GameCanvas.getString(1036)).toString();
			}
		} else
		if(gameactor instanceof Soldier)
		{
			// Example against a Soldier: stat 25 = 3 and i = 10 give 30, reduced to 20; stat 24 =
			// 25 removes 5 more, giving 15. A roll at or under stat 22 gives 0 damage and label
			// string 1037 instead.
			int reduced = (damage << 1) / 3;
			if(roll <= GameCanvas.playerStats[GameCanvas.playerIndex][22])
			{
				label = GameCanvas.getString(1037);
				return 0;
			}
			damage = reduced - reduced * GameCanvas.playerStats[GameCanvas.playerIndex][24] / 100;
		}
		if(label == null)
			label = new StringBuffer().append("").append(damage).toString();
		return damage;
	}

	/**
	 * Spawns a kind 300 at (i, j) owned by parent. OR-ing 1 makes spawnId odd, so it is never 0.
	 */
	public static GameActor spawnChild(GameActor parent, int i, int j, int k)
	{
		GameActor gameactor = GameCanvas.spawnEntity(300, 8, i, j);
		gameactor.owner = parent;
		gameactor.spawnId = k | 1;
		return gameactor;
	}

	/**
	 * Spawns a kind 57 shot 25 px above the parent, heading dir. Flag 0x10 lets it take part in
	 * terrain and object collisions, and steer(237) picks the shot frame for that direction.
	 */
	public static void spawnShot(GameActor parent, int i, int j, int dir)
	{
		GameActor gameactor = GameCanvas.spawnEntity(57, 8, i, j);
		gameactor.height = parent.height + 6400;
		gameactor.heading = dir;
		gameactor.flags |= 0x10;
		gameactor.owner = parent;
		gameactor.steer(237);
	}

	/**
	 * Spawns a kind 20 45 px above this actor and links it both ways with gameactor: each becomes
	 * the other's owner.
	 */
	public final void spawnLinked(GameActor gameactor, int i)
	{
		GameActor gameactor1 = GameCanvas.spawnEntity(20, 8, xPos, yPos - 2880 * 4);
		gameactor1.flags |= 0x10;
		gameactor1.heading = i;
		gameactor1.owner = gameactor;
		gameactor.owner = gameactor1;
	}

	/**
	 * Loads a state without the steering in setState. It notifies event 18 with the old state,
	 * restarts the state timer, finds the state's entry, and takes speed2 from it. It then
	 * notifies event 10 with the new state before assigning it, so event-10 handlers still see the
	 * old state in the state field.
	 */
	public final void setAnimation2(int newState)
	{
		if(state != newState)
			onNotify(this, 18, state);
		// A mounted hero that stops uses state 128 instead of 0.
		if(kind == 1 && newState == 0 && ((Vehicle)this).mount != null)
			newState = 128;
		// Kinds 7, 47 and 43 keep their running timer when entering states 5, 146 or 135.
		if(kind != 7 && kind != 47 && kind != 43)
			lastFrame = GameCanvas.blinkCounter;
		else
		if(newState != 5 && newState != 146 && newState != 135)
			lastFrame = GameCanvas.blinkCounter;
		// Through setState this is always -1 here; reset calls this method directly and can still
		// apply a queued state.
		if(nextState != -1)
			newState = nextState;
		frameOffset = findFrameIndex(newState);
		if(frameOffset != -1)
		{
			speed2 = frameParam(3);
			// A jump entry (duration 32767) starts with an upward speed of 768.
			if(frameParam(2) == 32767)
				speed = 768;
		} else
		{
			speed2 = 0;
		}
		onNotify(this, 10, newState);
		state = newState;
	}

	/**
	 * Advances the state machine. The state ends when its entry's duration in ms has passed, when
	 * a jump has stopped (speed2 is 0), or, when there is no timed entry, when flag 0x10000000 is
	 * set. A queued nextState comes first; otherwise column 4 of the entry is used unless it is
	 * -1.
	 */
	public final void updateTimers()
	{
		boolean flag2 = false;
		// Each tick counts as 83 ms. Example: 12 ticks give 996 ms.
		elapsed = (GameCanvas.blinkCounter - lastFrame) * 83;
		if(frameOffset != -1 && frameParam(2) != 0)
		{
			if(elapsed >= frameParam(2))
				flag2 = true;
			else
			if(frameParam(2) == 32767 && speed2 == 0)
				flag2 = true;
		} else
		if((flags & 0x10000000) != 0)
			flag2 = true;
		// elapsed is recomputed after the change so it measures the new state.
		if(flag2 && nextState != -1)
		{
			setState(nextState);
			elapsed = (GameCanvas.blinkCounter - lastFrame) * 83;
			return;
		}
		if(flag2 && frameOffset != -1 && frameParam(4) != -1)
		{
			setState(frameParam(4));
			elapsed = (GameCanvas.blinkCounter - lastFrame) * 83;
		}
	}

	/**
	 * Reacts to its own state changes: event 18 (leaving; value is the old state), event 10
	 * (entering; value is the new state) and event 3 (setup from reset, which picks the behaviour
	 * table).
	 */
	public void onNotify(MapObject source, int event, int value)
	{
		if(event == 18)
		{
			switch(kind)
			{
			case 28:
				// A kind 28 of subtype 0 that leaves state 1 switches to animation 6.
				if(value == 1 && data[5] == 0)
					setAnimation(6);
				break;

			default:
				break;
			}
			return;
		}
		if(event == 10)
		{
			switch(kind)
			{
			case 8:
				if(kind == 8 && data[13] == -1)
				{
					// Kind 8 with no waypoint path: subtypes other than 10 and 11 face down on any
					// state except 7. Subtypes 10 and 11 entering state 2 pick a random point in
					// their data region and head for it.
					if(data[8] != 10 && data[8] != 11 && value != 7)
						heading = 90;
					else
					if(value == 2)
					{
						int ai[] = computeBounds();
						setTarget(GameCanvas.randomRange(ai[0], ai[2]), GameCanvas.randomRange(ai[1], ai[3]), 0);
						aimAt(targetX, targetY);
					}
				}
				// Path followers: spawnId is the current waypoint id, 0 means not started, and
				// negative means none. When state 0 is entered, it waits for the waypoint's gate,
				// takes any special state the waypoint asks for, then moves to the next waypoint.
				if(data[13] != -1)
				{
					aimAt(targetX, targetY);
					if(value == 0)
					{
						if(spawnId > 0)
						{
							MapObject waypoint = GameCanvas.findEntity(spawnId);
							// Not yet within 6 px of the waypoint: nothing advances.
							if(!isNear(waypoint.xPos, waypoint.yPos, 1536))
								break;
							MapObject guard;
							// The waypoint's data[5] names a gate object. A kind 27 or 28 with
							// flag 0x20000 set, or a kind 99, lets it through. Any other gate
							// keeps the actor in state 0 unless that gate is the hero within 50
							// px.
							if(waypoint.data[5] != -1
									&& ((guard = GameCanvas.findEntity(waypoint.data[5])).kind != 27 || (guard.flags & 0x20000) == 0)
									&& (guard.kind != 28 || (guard.flags & 0x20000) == 0) && guard.kind != 99)
							{
								if(guard.kind != 1)
								{
									nextState = 0;
									return;
								}
								if(!isNear(guard.xPos, guard.yPos, 12800))
								{
									nextState = 0;
									return;
								}
							}
							// Waypoint data[4] 103 asks for state 103 and 201 asks for state 215;
							// both drop the owner.
							if(waypoint.data[4] == 103)
							{
								if(owner != null)
									owner = null;
								nextState = 103;
							} else
							if(waypoint.data[4] == 201)
							{
								if(owner != null)
									owner = null;
								nextState = 215;
							}
						}
						if(spawnId == 0)
						{
							spawnId = data[13];
							MapObject waypoint = GameCanvas.findEntity(spawnId);
							setTarget(waypoint.xPos, waypoint.yPos, waypoint.height);
							aimAt(targetX, targetY);
						} else
						if(spawnId > 0)
						{
							// data[3] of the current waypoint is the id of the next one.
							spawnId = GameCanvas.findEntity(spawnId).data[3];
						}
						if(spawnId > 0)
						{
							MapObject waypoint = GameCanvas.findEntity(spawnId);
							setTarget(waypoint.xPos, waypoint.yPos, waypoint.height);
						}
					}
				}
				break;

			case 20:
				if(value == 1)
					flags |= 0x800;
				break;

			case 28:
				if(data[5] != 1 && data[5] != 3)
					break;
				// Kind 28 subtypes 1 and 3 step their animation forward when entering 351, 9 or
				// 11. Entering 0 from state 11 restores animation data[3].
				if(value != 351 && value != 9)
				{
					if(value == 11)
					{
						setAnimation(animIndex + 1);
						break;
					}
					if(value == 0 && state == 11)
						setAnimation(data[3]);
					break;
				}
				setAnimation(animIndex + 1);
				break;

			// Kind 48 entering state 6 drops the player if mounted, leaves a kind 300 child owned
			// by its owner (copying flag 0x800) and lands at height 0.
			case 48:
				if(value == 6)
				{
					if(GameCanvas.player.mount == this)
					{
						GameCanvas.player.mount = null;
						GameCanvas.player.setState(0);
					}
					MapObject child = spawnChild(owner, xPos, yPos, 0x40000);
					if((flags & 0x800) != 0)
						child.flags |= 0x800;
					height = 0;
					break;
				}
				// States 182 and 183 end the carry. If the tile below is outside 0..15, it goes to
				// state 6.
				if(value != 182 && value != 183)
					break;
				byte terrain;
				if((terrain = GameCanvas.tileAtPixel(xPos, yPos)) < 0 || terrain >= 16)
					setState(6);
				owner = null;
				break;

			case 57:
				if(value == 6)
				{
					if(owner instanceof Soldier && owner != GameCanvas.player)
					{
					}
				}
				break;

			// Kind 300 switches to sprite 8 when entering state 6.
			case 300:
				if(value == 6)
					sprite = GameCanvas.sprites[8];
				break;

			default:
				break;
			}
			return;
		}
		// Setup: clears any queued state and picks each kind's behaviour table. Tables without a
		// state-0 entry leave the actor with no entry until another state is set.
		if(event == 3)
		{
			nextState = -1;
			switch(kind)
			{
			case 8:
				heading = data[14];
				animIndex2 = identity(25);
				if(data[8] == 13)
				{
					animIndex2 = identity(26);
					health = 20;
				}
				break;

			case 14:
				animIndex2 = identity(81);
				break;

			case 20:
				animIndex2 = identity(61);
				break;

			case 21:
				animIndex2 = identity(86);
				break;

			case 28:
				animIndex2 = identity(69);
				// Kind 28 subtypes 1 to 3 use table 70. Subtypes 4 to 6 use tables 72 to 74, face
				// the flip side and start at once in state 1. Other subtypes keep 69.
				if(data[5] != 1 && data[5] != 2 && data[5] != 3)
				{
					if(data[5] != 4 && data[5] != 5 && data[5] != 6)
						break;
					animIndex2 = identity(72);
					if(data[5] == 5)
						animIndex2 = identity(73);
					else
					if(data[5] == 6)
						animIndex2 = identity(74);
					if((flags & 1) != 0)
						heading = 180;
					else
						heading = 0;
					setState(1);
					break;
				}
				animIndex2 = identity(70);
				break;

			case 31:
				animIndex2 = identity(82);
				flags |= 0x10;
				break;

			case 44:
				animIndex2 = identity(87);
				if(data[5] == 1)
				{
					animIndex2 = identity(88);
					break;
				}
				if(data[5] == 2)
					animIndex2 = identity(89);
				break;

			case 48:
				animIndex2 = identity(93);
				break;

			case 57:
				animIndex2 = identity(64);
				break;

			case 63:
				if((flags & 1) != 0)
					heading = 180;
				break;

			case 108:
				animIndex2 = identity(135);
				break;

			case 300:
				animIndex2 = identity(98);
				break;

			default:
				break;
			}
			// After setup, a kind 8 with a first waypoint turns toward it.
			switch(kind)
			{
			case 8:
				MapObject waypoint;
				if((waypoint = GameCanvas.findEntity(data[13])) != null)
					aimAt(waypoint.xPos, waypoint.yPos);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Handles events from other objects or from itself: 0 is a hit of strength value, 4 is a block
	 * (by terrain when mapobject is null), 6 restarts the state timer, and the other numbers are
	 * handled per kind. Removed actors (state -2) ignore all events.
	 */
	public void onEvent(MapObject mapobject, int event, int x, int y, int value)
	{
		if(state == -2)
			return;
		// A hit of strength 0 is dropped; any other strength is turned into damage first, which
		// also sets label.
		if(event == 0)
		{
			if(value == 0)
				return;
			value = computeDamage((GameActor)mapobject, value);
		}
		if(event == 6)
			lastFrame = GameCanvas.blinkCounter;
		if(kind == 63)
		{
			if(event == 27)
			{
				// Kind 63 pushed by event 27 heads away from the sender at speed 768 and passes
				// the push on to its linked data[4] object.
				heading = ((GameActor)mapobject).heading + 180;
				heading %= 360;
				speed2 = 768;
				MapObject linked;
				if((linked = GameCanvas.findEntity(data[4])) != null)
				{
					linked.onEvent(this, 27, 0, 0, 0);
					return;
				}
			}
		} else
		if(kind == 48)
		{
			if(event == 4)
			{
				// A kind 48 in state 8 that is blocked by an object lines up with it on the axis
				// it was moving along and goes to state 6.
				if(mapobject != null && state == 8)
				{
					if(heading != 90 && heading != 270)
					{
						xPos = mapobject.xPos;
					} else
					{
						yPos = mapobject.yPos;
						height = 0;
					}
					setState(6);
					return;
				}
				// A terrain block in behaviour 94 only grounds it.
				if(mapobject == null && animIndex2 == identity(94))
				{
					height = 0;
					return;
				}
			} else
			if(event == 6)
			{
				flags &= ~8;
				return;
			}
		} else
		if(kind != 20 && kind != 57)
		{
			if(kind == 28)
			{
				if(event == 9)
					return;
				if(event == 4)
				{
					// A block zeroed speed2; kind 28 reloads it from its entry so it keeps going.
					speed2 = frameParam(3);
					if((data[5] == 4 || data[5] == 5 || data[5] == 6) && mapobject != null)
					{
						if(data[5] != 5 && data[5] != 6)
						{
							// The mask is larger than 2^31, so the damage pass scans the messages
							// list.
							notifyNearby(50, 288371113640067106L);
							return;
						}
						// Mask 2 keeps only bit 1, so subtypes 5 and 6 hit only kind 1 (the hero),
						// for 65535.
						notifyNearby(65535, 2L);
						// Two kind 28 objects meeting shake the screen and both go to state 271,
						// whose end is handled by updateSlide. The partner is data[7].
						if(mapobject.kind == 28)
						{
							GameCanvas.setShake(4);
							setState(271);
							GameActor partner;
							if((partner = (GameActor)GameCanvas.findEntity(data[7])) != null)
							{
								partner.setState(271);
								return;
							}
						}
					}
				} else
				if(event != 7 && event != 8)
				{
					if(event == 6)
					{
						// Subtypes other than 1 clear flag 8 on event 6, and on events 7 and 8
						// (further below) set it.
						if(data[5] != 1)
						{
							flags &= ~8;
							return;
						}
					} else
					if(event == 1)
					{
						// Event 1 starts state 9 from state 0, except for subtype 3.
						if(state == 0 && data[5] != 3)
						{
							setState(9);
							return;
						}
					} else
					if(event == 0)
					{
						return;
					}
				} else
				if(data[5] != 1)
				{
					flags |= 8;
					return;
				}
			} else
			if(kind == 8)
			{
				short subtype = data[8];
				// Event 1 ends the talk: no active NPC and the player back in state 0. A subtype 8
				// on a path also stops walking for good (no table, spawnId -1).
				if(event == 1)
				{
					GameCanvas.activeNpc = null;
					GameCanvas.player.setState(0);
					if(subtype == 8 && data[13] != -1)
					{
						setState(0);
						animIndex2 = -1;
						spawnId = -1;
						return;
					}
				} else
				if(event == 7)
				{
					// Subtype 13 clears Soldier.guardTarget on event 7 and becomes it on event 6.
					if(subtype == 13)
					{
						Soldier.guardTarget = null;
						return;
					}
				} else
				if(event == 6)
				{
					if(subtype == 13)
					{
						Soldier.guardTarget = this;
						return;
					}
				} else
				{
					// Event 22 stops a path follower the same way. Without a path it is handled as
					// event 1 from the player.
					if(event == 22)
					{
						if(data[13] != -1)
						{
							setState(0);
							animIndex2 = -1;
							spawnId = -1;
							return;
						}
						onEvent(GameCanvas.player, 1, 0, 0, 0);
						return;
					}
					if(event == 4)
					{
						// A subtype 10 blocked by the hero stores its tile position as (x px <<
						// 16) + y px. Example: (40,25) stores 2621465. Two blocks in a row at the
						// same spot start states 111 for the player and 211 for itself; otherwise
						// 212.
						if(subtype == 10 && mapobject != null && mapobject.kind == 1)
						{
							int previous = health;
							// health doubles as the last blocked tile position here
							health = (xPos >> 8 << 16) + (yPos >> 8);
							if(previous == health)
							{
								GameCanvas.player.setState(111);
								onEvent(GameCanvas.player, 1, 0, 0, 0);
								setState(211);
								return;
							}
							setState(212);
							return;
						}
						// A walker in state 2 that hits something stops in state 0.
						if(state == 2)
						{
							setState(0);
							return;
						}
					} else
					if(event == 0)
					{
						if(subtype != 13)
							return;
						// Subtype 13 ignores hits from the hero and from a kind 300 owned by a
						// kind 39.
						if(mapobject.kind == 1 || mapobject.kind == 300 && ((GameActor)mapobject).owner != null && ((GameActor)mapobject).owner.kind == 39)
							return;
						// After 1000 ms the hit window reopens; during it, further hits are
						// ignored.
						if(lastHitTick != -1 && (GameCanvas.blinkCounter - lastHitTick) * 83 > 1000)
							lastHitTick = -1;
						if(state != 6 && state != 5 && lastHitTick == -1)
						{
							lastHitTick = GameCanvas.blinkCounter;
							health -= value;
							// At zero health, flag 0x40000000 removes the actor (state -2) and
							// clears that flag; without it, state 6.
							if(health <= 0)
							{
								health = 0;
								if((flags & 0x40000000) != 0)
								{
									setState(-2);
									flags &= 0xbfffffff;
								} else
								{
									setState(6);
								}
							} else
							{
								// A surviving subtype 13 or path follower without flag 0x40000000
								// goes to state 5.
								if(data[8] == 13)
									setState(5);
								if(spawnId != -1 && (flags & 0x40000000) == 0)
									setState(5);
							}
							// Shows label from computeDamage as a text popup; without it, a number
							// popup of -value.
							if(label != null)
							{
								GameCanvas.addEvent(6, instanceId, GameCanvas.registerString(label), 0, -32, 8, 1);
								return;
							}
							GameCanvas.addEvent(13, instanceId, -value, 0, -32, 8, 1);
							return;
						}
					}
				}
			} else
			if(kind == 31)
			{
				// Kind 31: a hit outside state 6 starts state 15, sets level flag 1 and may drop
				// an item. Event 6 in state 6 sets flag 8.
				if(event == 6)
				{
					if(state == 6)
					{
						flags |= 8;
						return;
					}
				} else
				if(event == 0 && state != 6)
				{
					setState(15);
					GameCanvas.setLevelFlag(1);
					spawnRandomItem();
					return;
				}
			} else
			if(kind == 108)
			{
				// Kind 108 subtype 0, used from state 0, goes to state 7 and runs script data[4]
				// if positive. Setting data[5] to 2 makes later uses do nothing.
				if(event == 1)
				{
					if(data[5] == 0)
					{
						if(state == 0)
						{
							setState(7);
							short script;
							if((script = data[4]) > 0)
								GameCanvas.runScript(script);
						}
						data[5] = 2;
						return;
					}
					// Subtype 1 sets credits 4 and switches the screen to state 36.
					if(data[5] == 1)
					{
						GameCanvas.credits = 4;
						GameCanvas.screenState = 36;
						GameCanvas.requestRedraw();
						return;
					}
				}
			} else
			if(kind == 21)
			{
				// Kind 21 opened from state 0: a roll of 30 or less releases a kind 300 child at
				// the top of the sprite. Otherwise it gives item data[4], or on a roll of 20 or
				// less a random item 0..6, to the player through event 23.
				if(event == 1)
				{
					if(state == 0)
					{
						setState(17);
						GameCanvas.playSound(2);
						if(GameCanvas.randomRange(0, 100) <= 30)
						{
							spawnChild(this, xPos, yPos - height, 0).setAnimation(4);
							return;
						}
						int item = data[4];
						if(GameCanvas.randomRange(0, 100) <= 20)
							item = GameCanvas.randomRange(0, 6);
						GameCanvas.addEvent(1, instanceId, 0, 344, 0, GameCanvas.player.xPos >> 8, GameCanvas.player.yPos >> 8);
						int slot;
						if((slot = GameCanvas.findItemSlot(item, GameCanvas.playerStats[GameCanvas.playerIndex][2])) >= 0)
						{
							GameCanvas.player.onEvent(this, 23, item, slot, GameCanvas.itemTable[slot][6]);
							return;
						}
					} else
					if(state == 7)
					{
						GameCanvas.activeItem = -1;
						setState(9);
						return;
					}
				}
			} else
			if(kind == 86)
			{
				// Kind 86 region: event 7 resets it and, if it holds confirmMenu, gives up its
				// camera limits and the menu.
				if(event == 7)
				{
					setState(0);
					if(GameCanvas.confirmMenu == this)
					{
						onEvent(this, 20, 0, 0, 0);
						GameCanvas.confirmMenu = null;
						GameCanvas.bannerState = 2;
						return;
					}
				} else
				if(event == 19)
				{
					// Event 19 applies camera limits from the region's bounds. Mask bits 1, 2, 4
					// and 8 select left, top, right and bottom. Right and bottom are reduced by
					// 176 and 171 px because the limits bound camX and camY. Flag 0x20000000
					// records that they are applied, so events 19 and 20 only act alternately.
					if((flags & 0x20000000) == 0)
					{
						short mask = data[9];
						int box[] = super.bounds;
						if((mask & 1) != 0)
							GameCanvas.clipLeft = box[0] >> 8;
						if((mask & 4) != 0)
							GameCanvas.clipRight = (box[2] >> 8) - 176;
						if((mask & 2) != 0)
							GameCanvas.clipTop = box[1] >> 8;
						if((mask & 8) != 0)
							GameCanvas.clipBottom = (box[3] >> 8) - 171;
						GameCanvas.camX = GameCanvas.clamp(GameCanvas.camX, GameCanvas.clipLeft, GameCanvas.clipRight);
						GameCanvas.camY = GameCanvas.clamp(GameCanvas.camY, GameCanvas.clipTop, GameCanvas.clipBottom);
						flags |= 0x20000000;
						return;
					}
				} else
				if(event == 20 && (flags & 0x20000000) != 0)
				{
					// Event 20 resets the selected limits to the whole map, whose tiles are 16 px.
					short mask = data[9];
					if((mask & 1) != 0)
						GameCanvas.clipLeft = GameCanvas.originX;
					if((mask & 4) != 0)
						GameCanvas.clipRight = GameCanvas.originX + GameCanvas.mapWidth * 16 - 176;
					if((mask & 2) != 0)
						GameCanvas.clipTop = GameCanvas.originY;
					if((mask & 8) != 0)
						GameCanvas.clipBottom = GameCanvas.originY + GameCanvas.mapHeight * 16 - 171;
					GameCanvas.camX = GameCanvas.clamp(GameCanvas.camX, GameCanvas.clipLeft, GameCanvas.clipRight);
					GameCanvas.camY = GameCanvas.clamp(GameCanvas.camY, GameCanvas.clipTop, GameCanvas.clipBottom);
					flags &= 0xdfffffff;
				}
			}
		} else
		if(event == 4)
		{
			// Projectile (kinds 20 and 57) blocked by an object: the hit is credited to its owner,
			// except a kind 20 owned by kind 1 or 39, which credits itself.
			if(mapobject != null)
			{
				GameActor attacker = this;
				if(owner != null && (kind != 20 || owner.kind != 1) && (kind != 20 || owner.kind != 39))
					attacker = owner;
				Soldier soldier = null;
				long cooldown = -1L;
				if(mapobject instanceof Soldier)
				{
					soldier = (Soldier)mapobject;
					cooldown = soldier.lastHitTick;
				}
				// Cleared before the hit so a drop that happens during this same hit is skipped.
				spawnReady = false;
				mapobject.onEvent(attacker, 0, xPos, yPos, 1);
				if(soldier != null && cooldown == -1L)
					soldier.lastHitTick = GameCanvas.blinkCounter + 5;
			}
			// Outside behaviour 66, the shot stops colliding, advances half a step into the
			// obstacle and goes to state 6.
			if(animIndex2 != identity(66))
			{
				flags &= ~0x10;
				xPos = offsetX(frameParam(3) / 2);
				yPos = offsetY(frameParam(3) / 2);
				setState(6);
				return;
			}
			if(animIndex2 == -1)
			{
				setState(-2);
				return;
			}
		} else
		if(event == 0 && owner != mapobject && owner != null)
		{
			// A projectile hit by something other than its owner is deflected. A kind 39 sends it
			// toward the player; anything else reverses it. It gains 128 speed and the deflector
			// becomes its owner.
			if(mapobject.kind == 39)
			{
				aimAt(GameCanvas.player.xPos, GameCanvas.player.yPos);
			} else
			{
				heading += 180;
				heading %= 360;
			}
			speed2 += 128;
			owner = (GameActor)mapobject;
			return;
		}
	}

	/**
	 * Returns the first object in clickableList whose bit (1L << kind) is in mask, that stands on
	 * the ground (kind 48 at any height), and that overlaps this actor's box stretched 4 px ahead.
	 * Returns null if none.
	 */
	public final GameActor findNearby(long mask)
	{
		getCollisionBox();
		int size = GameCanvas.clickableList.size();
		for(int i = 0; i < size; i++)
		{
			GameActor gameactor;
			if((gameactor = (GameActor)GameCanvas.clickableList.elementAt(i)) != this && gameactor != null && (1L << gameactor.kind & mask) != 0L
					&& (gameactor.kind == 48 || gameactor.height == 0) && gameactor.overlaps(boxScratch))
				return gameactor;
		}

		return null;
	}

	/**
	 * Sends a hit of strength value (event 0) to every matching object that touches this actor's
	 * hitBox, and reports whether any was hit.
	 */
	public final boolean notifyNearby(int value, long mask)
	{
		boolean hit = false;
		updateHitBox();
		Vector list = GameCanvas.clickableList;
		// A mask with any bit above 30 set scans messages instead of clickableList.
		if((mask & ~0x7fffffffL) != 0L)
			list = GameCanvas.messages;
		int size = list.size();
		for(int i = 0; i < size; i++)
		{
			MapObject mapobject;
			// Filters: kind under 64 with its bit in mask, not itself, boxes touching, kinds 5 and
			// 43 only if their canPass allows, a kind 300 never hits its owner, and a kind 44
			// skips the hero when it is higher than 16 px.
			if((mapobject = (MapObject)list.elementAt(i)).kind < 64 && (1L << mapobject.kind & mask) != 0L && mapobject != this
					&& MapObject.intersects(mapobject.bounds, hitBox)
					&& (mapobject.kind != 5 && mapobject.kind != 43 || ((GameActor)mapobject).canPass(this))
					&& (kind != 300 || owner == null || owner != mapobject)
					&& (kind != 44 || mapobject.kind != 1 || mapobject.height < 4096))
			{
				mapobject.onEvent(this, 0, xPos, yPos, value);
				hit = true;
			}
		}

		return hit;
	}

	/**
	 * Reports whether tile type attr blocks this actor; the probes turn a true result into
	 * collision bits.
	 */
	public boolean canEnter(byte attr)
	{
		// Kind 8 subtypes 8 and up, kind 48 outside behaviour 94, kind 35 and kind 28 subtypes 4
		// to 6 are never blocked.
		if(kind == 8 && data[8] >= 8)
			return false;
		// For everyone else, a tile blocks when its bit is set in this mask.
		boolean solid = (1 << attr & 0xc0b10000) != 0;
		if(kind == 48 && animIndex2 != identity(94))
			return false;
		if(kind != 20 && kind != 57)
		{
			if(kind == 35)
				return false;
			if(kind == 28 && (data[5] == 4 || data[5] == 5 || data[5] == 6))
				return false;
			return solid;
		}
		// Kinds 20 and 57 are blocked only by tile type 30.
		return attr == 30;
	}

	/**
	 * Returns false when this actor and gameactor should not block each other. resolveCollisions
	 * asks both sides, and notifyNearby asks kinds 5 and 43.
	 */
	public boolean canPass(GameActor gameactor)
	{
		if(kind == 20)
		{
			if(gameactor.kind == 7 || gameactor.kind == 20 || gameactor.kind == 35)
				return false;
			// A kind 20 passes through everything while the tile under its raised position is type
			// 16.
			if(GameCanvas.tileAtPixel(xPos, yPos - height) == 16)
				return false;
			if(gameactor.kind == 28 && gameactor.animIndex < 19)
				return false;
			if(gameactor.kind == 24)
				return false;
			if(gameactor.kind == 48 && animIndex2 != identity(94))
				return false;
			if(owner == gameactor)
				return false;
		} else
		if(kind == 28)
		{
			// Kind 28 blocks nothing in states 10 and 352, lets the hero through while showing
			// animation 6, and never blocks kind 48.
			if(state == 10 || state == 352)
				return false;
			if(animIndex == 6 && gameactor.kind == 1)
				return false;
			if(gameactor.kind == 48)
				return false;
		} else
		{
			if(kind == 44)
			{
				if(gameactor.kind == 48)
					return false;
				if(data[5] == 1 && state == 0)
					return true;
				return false;
			}
			if(kind == 8)
			{
				if(data[8] == 13 && gameactor.kind == 1)
					return false;
			} else
			if(kind == 48)
			{
				// Kind 48 does not block its owner, other kind 48 objects, or anything while in
				// state 6 or being ridden. Otherwise its box is refreshed before the test.
				if(owner == gameactor || gameactor.kind == 48 || state == 6)
					return false;
				if(GameCanvas.player.mount == this)
					return false;
				computeBox();
			} else
			if(kind == 51)
			{
				// Kind 51 blocks only the hero, and only while on the ground.
				if(height != 0)
					return false;
				if(gameactor.kind != 1)
					return false;
			}
		}
		return true;
	}

	/**
	 * Checks a column at pixel x = i from y = j to j+k. Bit 0x80 means the top cell blocks, 0x20
	 * means some cell in the run blocks, and 0x40 means the bottom cell blocks; the low 5 bits OR
	 * together the blocking tile types. 0 means nothing blocks.
	 */
	public static int probeVertical(GameActor gameactor, int i, int j, int k)
	{
		int l = 0;
		lastTerrain = GameCanvas.tileAtPixel(gameactor.offsetX(-gameactor.speed2), gameactor.offsetY(-gameactor.speed2));
		int i1 = GameCanvas.cellIndexAt(i, j);
		byte byte0 = GameCanvas.tileTypeByIndex(i1);
		if(gameactor.canEnter(byte0))
			l = (l | (0x1f & byte0)) | 0x80;
		int i2 = (j + k) / 16;
		// Goes down one map row per cell by adding mapWidth to the cell index.
		for(int k2 = j / 16; k2 <= i2; k2++)
		{
			byte0 = GameCanvas.tileTypeByIndex(i1);
			if(gameactor.canEnter(byte0))
				l = (l | (0x1f & byte0)) | 0x20;
			i1 += GameCanvas.mapWidth;
		}

		i1 = GameCanvas.cellIndexAt(i, j + k);
		byte0 = GameCanvas.tileTypeByIndex(i1);
		if(gameactor.canEnter(byte0))
			l = (l | (0x1f & byte0)) | 0x40;
		// If the tile 3 px above the column blocks but the one 3 px below does not, the 0x40 bit
		// is dropped, and the other way round for 0x80. resolveTerrain reads the remaining edge
		// bit to choose which way to slide the hero. Example: only the top blocked leaves 0x80, so
		// the hero turns down.
		if((l & 0xe0) != 0)
		{
			if(gameactor.canEnter(GameCanvas.tileAtPixel(i, j - 3)) && !gameactor.canEnter(GameCanvas.tileAtPixel(i, (j + k) + 3)))
				l &= 0xffffffbf;
			else
			if(!gameactor.canEnter(GameCanvas.tileAtPixel(i, j - 3)) && gameactor.canEnter(GameCanvas.tileAtPixel(i, (j + k) + 3)))
				l &= 0xffffff7f;
		}
		return l;
	}

	/**
	 * Same as probeVertical but along a row from x = i to i+k. The neighbours checked for the edge
	 * bits are 1 px left and right.
	 */
	public static int probeHorizontal(GameActor gameactor, int i, int j, int k)
	{
		int l = 0;
		lastTerrain = GameCanvas.tileAtPixel(gameactor.offsetX(-gameactor.speed2), gameactor.offsetY(-gameactor.speed2));
		int i1 = GameCanvas.cellIndexAt(i, j);
		byte byte0 = GameCanvas.tileTypeByIndex(i1);
		if(gameactor.canEnter(byte0))
			l = (l | (0x1f & byte0)) | 0x80;
		for(int k2 = i / 16; k2 <= (i + k) / 16; k2++)
		{
			byte0 = GameCanvas.tileTypeByIndex(i1);
			if(gameactor.canEnter(byte0))
				l = (l | (0x1f & byte0)) | 0x20;
			i1++;
		}

		i1 = GameCanvas.cellIndexAt(i + k, j);
		byte0 = GameCanvas.tileTypeByIndex(i1);
		if(gameactor.canEnter(byte0))
			l = (l | (0x1f & byte0)) | 0x40;
		if((l & 0xe0) != 0)
		{
			if(gameactor.canEnter(GameCanvas.tileAtPixel(i - 1, j)) && !gameactor.canEnter(GameCanvas.tileAtPixel((i + k) + 1, j)))
				l &= 0xffffffbf;
			else
			if(!gameactor.canEnter(GameCanvas.tileAtPixel(i - 1, j)) && gameactor.canEnter(GameCanvas.tileAtPixel((i + k) + 1, j)))
				l &= 0xffffff7f;
		}
		return l;
	}

	/**
	 * Turns to heading i and moves half a step along it. The old heading goes to
	 * Vehicle.savedHeading, and resolveCollisions restores it, so the turn only bends this one
	 * move.
	 */
	public final void turnTo(int i)
	{
		Vehicle.savedHeading = heading;
		heading = i;
		xPos = offsetX(speed2 >> 1);
		yPos = offsetY(speed2 >> 1);
	}

	/**
	 * Pushes a moving actor back out of blocking tiles. Directions come from heading and the sign
	 * of speed2; each leading edge is probed and the shortest move back along the heading clears
	 * the block. It then stops the actor and sends event 4 with the tile bits. Needs flag 0x10 and
	 * no flag 0x20.
	 */
	public final void resolveTerrain()
	{
		if((flags & 0x10) == 0 || (flags & 0x20) != 0)
			return;
		if(super.bounds == null)
			computeBox();
		// Works in whole pixels on the current box.
		int left = super.bounds[0] >> 8;
		int top = super.bounds[1] >> 8;
		int width = super.bounds[2] - super.bounds[0] >> 8;
		int height = super.bounds[3] - super.bounds[1] >> 8;
		int hitMask = 0;
		int newDir = heading;
		boolean blocked = false;
		long newX = 0L;
		long newY = 0L;
		int movingLeft = 0;
		int movingRight = 0;
		int movingUp = 0;
		int movingDown = 0;
		// Cardinal headings set one direction and diagonals set two. Backing up (negative speed2)
		// uses the opposite directions. A cardinal heading with speed2 of 0 sets none.
		if(heading == 180 && speed2 > 0 || heading == 0 && speed2 < 0)
			movingLeft = 1;
		else
		if(heading == 0 && speed2 > 0 || heading == 180 && speed2 < 0)
			movingRight = 1;
		else
		if(heading == 270 && speed2 > 0 || heading == 90 && speed2 < 0)
			movingUp = 1;
		else
		if(heading == 90 && speed2 > 0 || heading == 270 && speed2 < 0)
			movingDown = 1;
		else
		if(speed2 >= 0)
		{
			if(heading > 0 && heading < 90)
			{
				movingDown = 1;
				movingRight = 1;
			} else
			if(heading > 270)
			{
				movingRight = 1;
				movingUp = 1;
			} else
			if(heading > 180 && heading < 270)
			{
				movingUp = 1;
				movingLeft = 1;
			} else
			if(heading > 90 && heading < 180)
			{
				movingLeft = 1;
				movingDown = 1;
			}
		} else
		if(heading > 0 && heading < 90)
		{
			movingUp = 1;
			movingLeft = 1;
		} else
		if(heading > 270)
		{
			movingLeft = 1;
			movingDown = 1;
		} else
		if(heading > 180 && heading < 270)
		{
			movingDown = 1;
			movingRight = 1;
		} else
		if(heading > 90 && heading < 180)
		{
			movingRight = 1;
			movingUp = 1;
		}
		// For the hero, side probes run only on pure left or right moves. A hit turns it up or
		// down along the wall, using the edge bits.
		if(movingLeft != 0 && (kind != 1 || movingUp == 0 && movingDown == 0) && (hitMask = probeVertical(this, left, top, height)) != 0)
		{
			blocked = true;
			// Example: left edge at 37 px snaps to 48, so newX = +11. A box off the left of the
			// map snaps to 0.
			long next = (left / 16 + 1) * 16;
			if(left < 0)
				next = 0L;
			newX = next - left;
			if(kind == 1)
				if((hitMask & 0x80) == 0)
					turnTo(270);
				else
				if((hitMask & 0x40) == 0)
					turnTo(90);
		}
		if(movingRight != 0 && (kind != 1 || movingUp == 0 && movingDown == 0) && (hitMask = probeVertical(this, left + width, top, height)) != 0)
		{
			blocked = true;
			// Example: left 30, width 10 gives (40/16)*16 - 1 - 10 = 21, so newX = -9.
			long next = (left + width) / 16 * 16 - 1 - width;
			if(left < 0)
				next = 0L;
			newX = next - left;
			if(kind == 1)
				if((hitMask & 0x80) == 0)
					turnTo(270);
				else
				if((hitMask & 0x40) == 0)
					turnTo(90);
		}
		if(movingUp != 0 && (kind != 1 || movingRight == 0 && movingLeft == 0) && (hitMask = probeHorizontal(this, left, top, width)) != 0)
		{
			blocked = true;
			long next = (top / 16 + 1) * 16;
			if(top < 0)
				next = 0L;
			newY = next - top;
			if(kind == 1)
				if((hitMask & 0x80) == 0)
					turnTo(180);
				else
				if((hitMask & 0x40) == 0)
					turnTo(0);
		}
		if(movingDown != 0 && (kind != 1 || movingRight == 0 && movingLeft == 0) && (hitMask = probeHorizontal(this, left, top + height, width)) != 0)
		{
			blocked = true;
			long next = (top + height) / 16 * 16 - 1 - height;
			if(top < 0)
				next = 0L;
			newY = next - top;
			if(kind == 1)
				if((hitMask & 0x80) == 0)
					turnTo(180);
				else
				if((hitMask & 0x40) == 0)
					turnTo(0);
		}
		// A hero moving diagonally only checks its top or bottom edge. A hit there returns it to
		// the position saved before the move instead of being pushed out.
		boolean saveMove = false;
		if(movingUp != 0 && kind == 1 && (movingRight != 0 || movingLeft != 0) && (hitMask = probeHorizontal(this, left, top, width)) != 0)
		{
			blocked = true;
			saveMove = true;
		}
		if(movingDown != 0 && kind == 1 && (movingRight != 0 || movingLeft != 0) && (hitMask = probeHorizontal(this, left, top + height, width)) != 0)
		{
			blocked = true;
			saveMove = true;
		}
		if(blocked)
		{
			speed2 = 0;
			speed = 0;
			int scale1;
			// Converts each push into a scale along the heading. The large constant makes an axis
			// with no push lose the comparison whenever the other axis has one.
			if(GameCanvas.sinDegrees(newDir, false) != 0 && newX != 0L)
				scale1 = (int)((newX << 16) / GameCanvas.sinDegrees(newDir, false));
			else
				scale1 = 0x10000000;
			int scale2;
			if(GameCanvas.sinDegrees(newDir, true) != 0 && newY != 0L)
				scale2 = (int)((newY << 16) / GameCanvas.sinDegrees(newDir, true));
			else
				scale2 = 0x10000000;
			int scale;
			if(Math.min(Math.abs(scale1), Math.abs(scale2)) == Math.abs(scale1))
				scale = scale1;
			else
				scale = scale2;
			int deltaX = scale * GameCanvas.sinDegrees(newDir, false);
			int deltaY = scale * GameCanvas.sinDegrees(newDir, true);
			int finalX = deltaX >> 8;
			int finalY = deltaY >> 8;
			// The push is at least the raw per-axis distance.
			if(Math.abs(finalX) < Math.abs(newX))
				finalX = (int)newX;
			if(Math.abs(finalY) < Math.abs(newY))
				finalY = (int)newY;
			if(kind == 1 && saveMove)
			{
				xPos = Vehicle.savedX;
				yPos = Vehicle.savedY;
			} else
			{
				xPos += finalX;
				yPos += finalY;
				// Before the fraction is cleared, left and up pushes are rounded up to the next
				// whole pixel, so the box cannot stay overlapping by a fraction.
				if(movingLeft != 0)
					xPos += 255;
				if(movingUp != 0)
					yPos += 255;
				xPos &= 0xffffff00;
				yPos &= 0xffffff00;
			}
			onEvent(null, 4, xPos, yPos, hitMask & 0x1f);
			computeBox();
		}
	}

	/**
	 * Blocks this actor against others in clickableList. It also checks that a raised actor is
	 * held up by its owner or that a hero stays inside an owner flagged 0x400. Needs flag 0x10 and
	 * no flag 0x20.
	 */
	public final void resolveCollisions()
	{
		if((flags & 0x10) == 0 || (flags & 0x20) != 0)
			return;
		// overlap stays true for grounded actors. A raised actor is held up only through its
		// owner, or when it is the hero in state 166.
		boolean overlap = true;
		if(height != 0)
		{
			overlap = false;
			if(kind == 1 && state == 166)
				overlap = true;
		}
		if(kind == 1 && owner != null)
		{
			// A hero bound to an owner flagged 0x400 that steps out of it gets event 5 at once,
			// except in states 103, 104, 106 and 107.
			if((owner.flags & 0x400) != 0 && state != 107 && state != 106 && state != 103 && state != 104)
			{
				if(!owner.containsPoint(xPos, yPos))
				{
					onEvent(this, 5, 0, 0, 0);
					return;
				}
				overlap = true;
			} else
			if((owner.flags & 0x400) == 0 && owner.containsPoint(xPos, yPos))
				overlap = true;
		}
		int size = GameCanvas.clickableList.size();
		for(int i = 0; i < size; i++)
		{
			GameActor gameactor = (GameActor)GameCanvas.clickableList.elementAt(i);
			if(this == gameactor)
				continue;
			// Kind 57 shots pass through kind 21.
			if(kind == 57 && gameactor.kind == 21)
				continue;
			if(!overlap && height == 0 && gameactor.containsPoint(xPos, yPos))
			{
				overlap = true;
				if(owner != null && owner.kind == gameactor.kind && owner != gameactor)
					owner = gameactor;
				else
				if(owner == null)
					owner = gameactor;
			}
			// At different heights a stationary actor ignores a moving one. The pair is also
			// skipped when a hero involved is on the ground (unless this is kind 48), when this is
			// a raised hero and the other is not kind 28, or when no kind 57, 48, 58 or 20 is in
			// the pair and this is not the hero.
			if(height != gameactor.height)
			{
				if(speed2 == 0 && gameactor.speed2 != 0)
					continue;
				MapObject gameactor2 = null;
				if(kind == 1)
					gameactor2 = this;
				else
				if(gameactor.kind == 1)
					gameactor2 = gameactor;
				if(gameactor2 != null && gameactor2.height == 0 && kind != 48 || kind == 1 && height != 0 && gameactor.kind != 28
						|| kind != 57 && gameactor.kind != 57 && kind != 48 && gameactor.kind != 48 && kind != 58 && gameactor.kind != 58
						&& kind != 20 && gameactor.kind != 20 && kind != 1)
					continue;
			}
			// Both must have flag 0x10, overlap, and agree through canPass to block each other.
			if((gameactor.flags & 0x10) == 0 || !overlaps(gameactor.bounds) || !gameactor.canPass(this) || !canPass(gameactor))
				continue;
			int saveX = xPos;
			int saveY = yPos;
			int w = super.bounds[2] - super.bounds[0];
			int h = super.bounds[3] - super.bounds[1];
			int dx = xPos - super.bounds[0];
			int dy = yPos - super.bounds[1];
			if(kind == 1 && heading % 90 == 0)
			{
				// slide the player around the obstacle's nearer edge
				int newDir = heading;
				// Backing up slides in the opposite direction. Moving up or down toward the far
				// half of the obstacle reverses the vertical side.
				if(speed2 < 0)
					newDir = (newDir + 180) % 360;
				if(newDir == 270)
				{
					if((gameactor.bounds[1] + gameactor.bounds[3]) / 2 > yPos)
						newDir = 90;
				} else
				if(newDir == 90 && (gameactor.bounds[1] + gameactor.bounds[3]) / 2 < yPos)
					newDir = 270;
				// The target is 1 px past the obstacle's nearer side edge, on the side of its
				// centre where the hero is. dx and dy keep the hero's offset within its own box.
				if(newDir == 180)
				{
					if(xPos > (gameactor.bounds[0] + gameactor.bounds[2]) / 2)
						saveX = gameactor.bounds[2] + 256 + dx;
					else
						saveX = (gameactor.bounds[0] - w) - 256 + dx;
				} else
				if(newDir == 0)
					if(xPos < (gameactor.bounds[0] + gameactor.bounds[2]) / 2)
						saveX = (gameactor.bounds[0] - w) - 256 + dx;
					else
						saveX = gameactor.bounds[2] + 256 + dx;
				if(newDir == 270)
					saveY = gameactor.bounds[3] + 256 + dy;
				else
				if(newDir == 90)
					saveY = (gameactor.bounds[1] - h) - 256 + dy;
				int x1 = xPos;
				int y1 = yPos;
				int oldHeading = heading;
				// Tries the slide as a short move at speed 1 and runs resolveTerrain with flag
				// 0x2000000 set. If terrain moved it away from the target spot, the hero goes back
				// to where it was.
				speed2 = 1;
				faceToward(saveX, saveY);
				setPosition(saveX, saveY);
				flags |= 0x2000000;
				resolveTerrain();
				flags &= 0xfdffffff;
				if(xPos != saveX || yPos != saveY)
				{
					xPos = x1;
					yPos = y1;
				}
				heading = oldHeading;
				speed2 = 0;
			} else
			if(speed2 > 0 || gameactor.speed2 == 0)
			{
				// Others back up one step, unless they are backing or the other object is moving.
				xPos = offsetX(-speed2);
				yPos = offsetY(-speed2);
				speed2 = 0;
			}
			// Each block also sends event 4 to this actor with the other object.
			computeBox();
			onEvent(gameactor, 4, xPos, yPos, 0);
		}

		if(kind == 1 && Vehicle.savedHeading != -1)
		{
			heading = Vehicle.savedHeading;
			Vehicle.savedHeading = -1;
		}
		// Event 5 fires for an actor above height 0 that no owner holds up; the hero in state
		// 166 is exempt.
		if(!overlap)
			onEvent(this, 5, xPos, yPos, 0);
	}

	/**
	 * Copies bounds into the shared boxScratch and stretches it 4 px in the heading direction;
	 * only cardinal headings stretch it. The next call to this or computeBounds overwrites it.
	 */
	public final int[] getCollisionBox()
	{
		computeBox();
		System.arraycopy(super.bounds, 0, boxScratch, 0, boxScratch.length);
		if(heading == 180)
			boxScratch[0] -= 256 * 4;
		else
		if(heading == 0)
			boxScratch[2] += 256 * 4;
		if(heading == 270)
			boxScratch[1] -= 256 * 4;
		else
		if(heading == 90)
			boxScratch[3] += 256 * 4;
		return boxScratch;
	}

	/**
	 * Puts this actor at a fixed offset from mapobject that depends on heading. Example for
	 * heading 180: 2 px right and 6 px below it. Other headings leave the position unchanged but
	 * still refresh the box.
	 */
	public final void snapBehind(MapObject mapobject)
	{
		if(heading == 180)
		{
			xPos = mapobject.xPos + 512;
			yPos = mapobject.yPos + 1536;
		} else
		if(heading == 0)
		{
			xPos = mapobject.xPos - 512;
			yPos = mapobject.yPos - 3584;
		} else
		if(heading == 270)
		{
			xPos = mapobject.xPos - 3840;
			yPos = mapobject.yPos + 2304;
		} else
		if(heading == 90)
		{
			xPos = mapobject.xPos + 3840;
			yPos = mapobject.yPos - 2560;
		}
		computeBox();
	}

	/**
	 * Restarts the actor: frame counters go to zero, event 3 picks the behaviour table, and the
	 * current state's entry is loaded again.
	 */
	public final void reset()
	{
		frameIndex = 0;
		frameTick = 0;
		onNotify(this, 3, 0);
		setAnimation2(state);
		computeBox();
	}

	/**
	 * Kind 14 pickup: a grounded player who touches it (not flagged 0x40000000 and not in states
	 * 103 or 105) gets the item in slot spawnIndex through event 23. The pickup is then removed in
	 * the same update.
	 */
	public final void updatePickup()
	{
		if(overlaps(GameCanvas.player.bounds) && (GameCanvas.player.flags & 0x40000000) == 0 && GameCanvas.player.height == 0
				&& GameCanvas.player.state != 105 && GameCanvas.player.state != 103)
		{
			GameCanvas.player.onEvent(this, 23, GameCanvas.getItemType(spawnIndex), spawnIndex, GameCanvas.itemTable[spawnIndex][6]);
			setState(-2);
		}
		if(state == -2)
		{
			deactivate(true);
			GameCanvas.removeEntity(this);
		}
	}

	/**
	 * Kind 86 camera region; does nothing unless flag 0x10000 is set. In state 0 it waits for the
	 * player. In state 101 it drives the camera according to subtype data[5] until the player
	 * leaves; subtype 4 never lets go on leaving.
	 */
	public final void updateInteraction()
	{
		if((flags & 0x10000) == 0)
			return;
		if(super.bounds == null)
			computeBox();
		short word0 = data[5];
		switch(state)
		{
		case 0:
			if(containsPlayer())
			{
				// Only one region holds confirmMenu; the previous holder is reset to state 0.
				if(GameCanvas.confirmMenu != null)
				{
					GameCanvas.confirmMenu.setState(0);
					GameCanvas.confirmMenu = null;
					GameCanvas.bannerState = 2;
				}
				GameCanvas.confirmMenu = this;
				// Set directly, not through setState, so the state entry and timer stay unchanged.
				state = 101;
				if(word0 != 2)
				{
					onEvent(this, 19, 0, 0, 0);
					return;
				}
			}
			break;

		case 101:
			if(word0 != 4 && !containsPlayer())
			{
				if(GameCanvas.confirmMenu == this)
				{
					GameCanvas.confirmMenu = null;
					GameCanvas.bannerState = 2;
					onEvent(this, 20, 0, 0, 0);
				}
				setState(0);
				return;
			}
			switch(word0)
			{
			case 2:
				// Subtype 2 scrolls the camera target toward the region's centre. The 88 and 85 px
				// turn the centre into a top-left target.
				if((flags & 0x20000000) == 0)
				{
					int i = ((super.bounds[0] + super.bounds[2]) / 2 >> 8) - 88;
					int j = ((super.bounds[1] + super.bounds[3]) / 2 >> 8) - 85;
					// If the region contains the whole view box (bounds, inset by 1), all four limits (mask
					// 15) are applied instead of scrolling.
					if(containsPoint(GameCanvas.bounds[0] + 1, GameCanvas.bounds[1] + 1) && containsPoint(GameCanvas.bounds[2] - 1, GameCanvas.bounds[3] - 1))
					{
						data[9] = 15;
						onEvent(this, 19, 0, 0, 0);
						return;
					}
					GameCanvas.bannerState = 2;
					GameCanvas.camTargetX = i;
					GameCanvas.camTargetY = j;
					return;
				}
				// Once limits apply, the camera follows focus, shifted by data[6] and data[7].
				GameCanvas.centerOnFocus();
				GameCanvas.camTargetX += data[6];
				GameCanvas.camTargetY += data[7];
				return;

			case 3:
				// Subtype 3 keeps a second object data[8] in view. The object counts as lost
				// without flag 0x10000 or with any of flags 0x8000000 and 0x20000, which releases
				// the region and deactivates it.
				MapObject mapobject = GameCanvas.findEntity(data[8]);
				boolean lost = !((mapobject.flags & 0x10000) != 0 && (mapobject.flags & 0x8020000) == 0);
				if(lost)
				{
					GameCanvas.confirmMenu = null;
					GameCanvas.bannerState = 2;
					setState(0);
					onEvent(this, 20, 0, 0, 0);
					deactivate(false);
					return;
				}
				MapObject camera = GameCanvas.focus;
				int k = mapobject.xPos - camera.xPos >> 8;
				int l = mapobject.yPos - camera.yPos >> 8;
				if(Math.abs(k) > 160 || Math.abs(l) > 123)
				{
					// clip the offset to the screen edge along its direction
					int angle;
					// Bands: 45..315 splits into up (over 225), left (over 135) and down; the rest
					// is right. The other axis is scaled to stay on the line. Example: k=320, l=0
					// gives angle 0, so k=160, l=0.
					if((angle = GameCanvas.angleOf(k, l)) <= 315 && angle >= 45)
					{
						if(angle > 225)
						{
							k = -123 * k / l;
							l = -123;
						} else
						if(angle > 135)
						{
							l = -160 * l / k;
							k = -160;
						} else
						{
							k = 123 * k / l;
							l = 123;
						}
					} else
					{
						l = 160 * l / k;
						k = 160;
					}
				}
				// Targets the midpoint between focus and the clipped offset. In the example the
				// target is focus x + 80, minus 88, plus data[6].
				int i1 = (camera.xPos >> 8) + (k >> 1);
				int k1 = (camera.yPos >> 8) + (l >> 1);
				GameCanvas.camTargetX = i1 - 88 + data[6];
				GameCanvas.camTargetY = k1 - 85 + data[7];
				GameCanvas.bannerState = 2;
				return;

			default:
				GameCanvas.centerOnFocus();
				GameCanvas.camTargetX += data[6];
				GameCanvas.camTargetY += data[7];
				return;
			}

		default:
			break;
		}
	}

	/**
	 * Kind 8 walking: state 2 walks to the target and becomes state 0 within 6 px; state 216
	 * becomes state 105 within 6 px.
	 */
	public final void updateMoveTo()
	{
		switch(state)
		{
		case 2:
			// If a block zeroed the speed, it is reloaded from the state entry.
			if(speed2 == 0)
				speed2 = frameParam(3);
			aimAt(targetX, targetY);
			boolean isnear2 = isNear(targetX, targetY, 1536);
			if(isnear2)
			{
				setState(0);
				return;
			}
			break;

		case 216:
			boolean isnear = isNear(targetX, targetY, 1536);
			if(isnear)
				setState(105);
			break;

		default:
			break;
		}
	}

	/**
	 * Kind 21: in state 0, while the player's forward box touches it, queues a sprite 24 frame 4
	 * effect above it. This happens on ticks where blinkCounter is a multiple of that frame's
	 * module count. State 7 ends in state 9 once the player leaves state 131.
	 */
	public final void updateShoot()
	{
		if(state == 0)
		{
			if(overlaps(GameCanvas.player.getCollisionBox()) && GameCanvas.blinkCounter % GameCanvas.sprites[24].getFrameModuleCount(4) == 0)
			{
				GameCanvas.addEvent(1, instanceId, 24, 4, 0, xPos >> 8, (yPos - height >> 8) - 6);
				return;
			}
		} else
		if(state == 7 && GameCanvas.player.state != 131)
			setState(9);
	}

	/**
	 * Kind 44: subtype 0 goes to state 161 after data[4] * 100 ms in state 0. Subtype 1 in state
	 * 0, and states 162 and 164, hit the hero for 1 on each update.
	 */
	public final void updateIdle()
	{
		switch(state)
		{
		case 0:
			if(data[5] == 0)
			{
				if(elapsed >= data[4] * 100)
				{
					setState(161);
					return;
				}
				break;
			}
			if(data[5] == 1)
			{
				notifyNearby(1, 2L);
				return;
			}
			break;

		case 162:
		case 164:
			notifyNearby(1, 2L);
			break;

		default:
			break;
		}
	}

	/**
	 * Kind 63 drifts back toward its anchor column data[0], 80 units per update against its
	 * heading, and carries the rest of its chain along. It holds still while the player rides it
	 * or once its pixel column equals the anchor.
	 */
	public final void updateChain()
	{
		if(((GameActor)GameCanvas.player).owner == this || xPos >> 8 == data[0])
			return;
		GameCanvas.findEntity(data[4]);
		GameActor gameactor = this;
		while(gameactor != null)
		{
			int i = gameactor.heading;
			gameactor.heading = heading;
			gameactor.setPosition(gameactor.offsetX(-80), gameactor.offsetY(-80));
			gameactor.heading = i;
			if(gameactor.kind == 63)
			{
				// As in updateMovement, the kind 28 at the chain's end sits as many pixels above
				// data[1] as the link sits from its anchor.
				int j = Math.abs(gameactor.xPos - (gameactor.data[0] << 8)) >> 8;
				if((gameactor = (GameActor)GameCanvas.findEntity(gameactor.data[4])) != null && gameactor.kind == 28)
				{
					gameactor.yPos = (gameactor.data[1] - j) << 8;
					gameactor.computeBox();
					gameactor = null;
				}
				continue;
			}
			gameactor = null;
		}
	}

	/**
	 * Kind 300 hits nearby objects each update with strength spawnId. If spawnId is 0, it first
	 * becomes a third of the player's getValue. The mask is larger than 2^31, so the messages list
	 * is scanned.
	 */
	public final void updateCountdown()
	{
		if(spawnId == 0)
			spawnId = GameCanvas.player.getValue() / 3;
		notifyNearby(spawnId, 288379911880578210L);
	}

	/**
	 * Kind 28 sliding in state 271 stops on its anchor column data[0] and goes back to state 1
	 * once it passes it. Flipped ones stop when moving past it to the right, others to the left.
	 */
	public final void updateSlide()
	{
		if(state == 271 && ((flags & 1) != 0 ? xPos > data[0] << 8 : xPos < data[0] << 8))
		{
			xPos = data[0] << 8;
			setState(1);
		}
	}

	/**
	 * Drops an item at this actor's position, unless a projectile hit has just cleared spawnReady;
	 * in that case it skips the drop once and re-arms.
	 */
	public final void spawnRandomItem()
	{
		if(!spawnReady)
		{
			spawnReady = true;
			return;
		}
		int item;
		// roll % 40 == 0 holds only for rolls 0, 40 and 80. Those rolls give item 5 while its
		// stock is under 20. Otherwise a roll of 15 or less gives a random item 0..6, and anything
		// else gives item 6.
		if(GameCanvas.randomRange(0, 100) % 40 == 0 && GameCanvas.getStock(GameCanvas.potionItem) < 20)
			item = 5;
		else
		if(GameCanvas.randomRange(0, 100) <= 15)
			item = GameCanvas.randomRange(0, 6);
		else
			item = 6;
		int slot;
		if((slot = GameCanvas.findItemSlot(item, GameCanvas.playerStats[GameCanvas.playerIndex][2])) >= 0)
		{
			// The slot's table row gives the spawn parameter (column 3) and the animation (column
			// 4); spawnIndex keeps the slot for updatePickup.
			GameActor gameactor = GameCanvas.spawnEntity(14, GameCanvas.itemTable[slot][3], xPos, yPos);
			MapObject mapobject = gameactor;
			gameactor.spawnIndex = slot;
			mapobject.setAnimation(GameCanvas.itemTable[slot][4]);
		}
	}

	/**
	 * Kind 31: shows the same prompt effect as updateShoot in state 0, and in state 6 deactivates
	 * and sets flag 0x4000.
	 */
	public final void updateFlee()
	{
		if(state == 0)
		{
			if(overlaps(GameCanvas.player.getCollisionBox()) && GameCanvas.blinkCounter % GameCanvas.sprites[24].getFrameModuleCount(4) == 0)
			{
				GameCanvas.addEvent(1, instanceId, 24, 4, 0, xPos >> 8, (yPos - height >> 8) - 6);
				return;
			}
		} else
		if(state == 6)
		{
			deactivate(false);
			flags |= 0x4000;
		}
	}

	/**
	 * Kind 108 subtypes 0 and 1 show the prompt effect, 21 px higher for subtype 0 and 6 px lower
	 * for subtype 1 than the 45 px base.
	 */
	public final void updatePrompt()
	{
		if(state == 0 && (data[5] == 0 || data[5] == 1) && overlaps(GameCanvas.player.getCollisionBox()) && GameCanvas.blinkCounter % GameCanvas.sprites[24].getFrameModuleCount(4) == 0)
			GameCanvas.addEvent(1, instanceId, 24, 4, 0, 0 + (xPos >> 8), (yPos - height >> 8) - 45 + (data[5] == 0 ? -21 : 6));
	}

	public void runAction()
	{
		// Timers run first, so each kind update already sees this update's new state.
		updateTimers();
		switch(kind)
		{
		case 8:
			updateMoveTo();
			return;

		case 14:
			updatePickup();
			return;

		case 21:
			updateShoot();
			return;

		case 28:
			updateSlide();
			return;

		case 31:
			updateFlee();
			break;

		case 44:
			updateIdle();
			return;

		case 63:
			updateChain();
			return;

		// Kind 86 runs updateInteraction only while it does not hold confirmMenu.
		case 86:
			if(GameCanvas.confirmMenu != this)
			{
				updateInteraction();
				return;
			}
			break;

		case 108:
			updatePrompt();
			return;

		case 300:
			updateCountdown();
			return;

		default:
			break;
		}
	}

	/**
	 * Writes state (int), the owner's id (short, -1 for none), the MapObject fields, then spawnId
	 * for kind 8 and extra for a Soldier. load reads the same order, so both must change together.
	 */
	@Override
	public int save(byte abyte0[], int i)
	{
		// Actors flagged 0x80000000 write nothing. load skips them on the same flag, which must
		// therefore match when loading.
		if((flags & 0x80000000) != 0)
			return i;
		// A kind 28 flagged 0x40000000 is deactivated before its data is written.
		if(kind == 28 && (flags & 0x40000000) != 0)
			deactivate(true);
		GameCanvas.writeInt(abyte0, i, state);
		i += 4;
		if(owner != null)
			GameCanvas.writeShort(abyte0, i, (short)owner.instanceId);
		else
			GameCanvas.writeShort(abyte0, i, (short)-1);
		i += 2;
		i = super.save(abyte0, i);
		if(kind == 8)
		{
			GameCanvas.writeShort(abyte0, i, (short)spawnId);
			i += 2;
		}
		if(this instanceof Soldier)
		{
			GameCanvas.writeShort(abyte0, i, (short)extra);
			i += 2;
		}
		return i;
	}

	/**
	 * Reads the layout written by save. The state is restored directly, without loading its entry
	 * or running any state events.
	 */
	@Override
	public int load(byte abyte0[], int i)
	{
		if((flags & 0x80000000) != 0)
			return i;
		state = GameCanvas.readInt(abyte0, i);
		i += 4;
		short word0 = GameCanvas.readShort(abyte0, i);
		i += 2;
		// Ids of 0 or below mean no owner. A positive id resolves only if findEntity can find the
		// object at this point in loading.
		if(word0 > 0)
			owner = (GameActor)GameCanvas.findEntity(word0);
		else
			owner = null;
		i = super.load(abyte0, i);
		if(kind == 8)
		{
			spawnId = GameCanvas.readShort(abyte0, i);
			i += 2;
			MapObject mapobject;
			// A path follower aims again at its saved waypoint when that waypoint can be found.
			if(spawnId > 0 && (mapobject = GameCanvas.findEntity(spawnId)) != null)
				setTarget(mapobject.xPos, mapobject.yPos, mapobject.height);
		}
		if(this instanceof Soldier)
		{
			extra = GameCanvas.readShort(abyte0, i);
			i += 2;
		}
		// Flag 0x40000000 never survives a load.
		flags &= 0xbfffffff;
		return i;
	}

}
