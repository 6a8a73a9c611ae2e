/*
 * Holds a map entity's fixed-point position, sprite animation state and a small data array, and
 * drives its drawing, bounding boxes, activation and per-kind behaviour. Positions carry 8
 * fraction bits, so >>8 gives pixels. activate registers the object in GameCanvas.messages and
 * sends event 6; runAction then dispatches by kind while bit 0x10000 stays set, until deactivate
 * clears it after sending events 7 and 8. computeBox must refresh bounds before overlaps or the
 * containsPoint helpers read it. save and load use one record layout and both skip objects whose
 * sign bit is set.
 */
import javax.microedition.lcdui.Graphics;

public class MapObject
{
	public int xPos;
	public int yPos;
	public int flags;
	public SpriteFrame sprite;
	public int animIndex;
	public int frameIndex;
	/**
	 * Ticks spent on the current frame. A negative value turns drawing and boxes away from
	 * animation playback to the static paths chosen by animIndex or frameIndex.
	 */
	public int frameTick;
	/**
	 * Fixed-point height above the ground: drawing and getScreenBox lift the image by it while the
	 * shadow stays at yPos.
	 */
	public int height;
	/**
	 * Box as {left, top, right, bottom} in fixed point, allocated lazily by computeBox and read by
	 * overlaps and the containsPoint helpers; edges are inclusive.
	 */
	public int[] bounds;
	/**
	 * Shared output of getScreenBox; each call overwrites it, so callers must copy any values they
	 * keep.
	 */
	public static int[] boxScratch = new int[4];
	/**
	 * Meaning depends on kind; for kind 27 data[5] selects the trigger type, data[6] is a
	 * countdown, data[7..9] are watched ids, data[10..12] are target ids and data[13] is the
	 * action.
	 */
	public short[] data;
	public int kind;
	public int instanceId;
	public int state;
	public int startX;
	public int startY;
	/**
	 * Kind 75 keeps either a spawn countdown (mode 0, loaded from data[7]) or the id of the entity
	 * it last cloned (mode 1).
	 */
	public int spawnId;
	public boolean returning = false;
	public int returnTimer = 0;
	public static final byte[][] animTable = {
		{3, 3, 3, 3, 0, 3, 0},
		{2, 2, 2, 2, 0, 2, 0}
	};
	
	/**
	 * Key masks passed to isKeyJustPressed by fireAction, indexed by data[7].
	 */
	public static final short[] typeMasks = {
		1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512
	};
	
	public final void setAnimation(int type)
	{
		// Clears the wrap bit 0x10000000 set by advanceFrame, even when the request is rejected
		// below.
		flags &= -268435457;
		
		// Negative indices and, when the sprite has a frameFirstModule table, indices past its end
		// leave the current animation running.
		if (type < 0 || sprite != null && sprite.frameFirstModule != null && type >= sprite.frameFirstModule.length)
		{
			return;
		}
		// Requesting the running animation does not restart it.
		if (type != animIndex)
		{
			animIndex = type;
			frameIndex = 0;
			frameTick = 0;
		}
	}
	
	public void paint(Graphics g)
	{
		// Chooses a palette map by sprite type before drawing; drawSprite resets it to null
		// afterwards, so other types draw with no map.
		if (sprite.type == 17)
		{
			SpriteFrame.paletteMap = Soldier.frameSetLarge[3];
		}
		else if (sprite.type == 2)
		{
			SpriteFrame.paletteMap = Soldier.frameSetSmall[2];
		}
		else if (sprite.type == 1)
		{
			SpriteFrame.paletteMap = Soldier.frameSetSpecial[1];
		}
		else if (sprite.type == 0)
		{
			SpriteFrame.paletteMap = animTable[sprite.type];
		}
		drawSprite(g);
	}
	
	public final void drawSprite(Graphics g)
	{
		if (sprite == null)
		{
			return;
		}
		if (this instanceof GameActor)
		{
			GameActor a = (GameActor)this;
			// Actors whose frame parameter 1 equals -4 are not drawn at all.
			if (a.frameOffset != -1 && a.frameParam(1) == -4)
			{
				return;
			}
		}
		int screenX = xPos >> 8;
		int screenY = yPos >> 8;
		int yOff = height >> 8;
		
		// shadow ellipse under grounded sprites
		if (
			(sprite.type == 0 && animIndex != 192 
			&& animIndex != 190
			&& animIndex != 191
			&& kind != 57
			&& GameCanvas.player.state != 112
			&& GameCanvas.player.state != 241
			&& GameCanvas.player.state != 242
			&& GameCanvas.player.state != 243
			&& GameCanvas.player.state != 245
			
			|| sprite.type == 23
			|| sprite.type == 2 
			|| sprite.type == 1 && (animIndex < 6 || animIndex > 11) && (animIndex < 27 || animIndex > 33)
			|| sprite.type == 14
			|| sprite.type == 16 
			|| sprite.type == 17 
			|| sprite.type == 21 
			|| sprite.type == 26) && kind != 10)
		{
			// The 25 by 15 px ellipse is placed around the ground point before height is
			// subtracted, so it stays on the floor when the object rises; screenX 100 spans 88 to
			// 113.
			g.setColor(0);
			g.fillArc(screenX - 12, screenY - 7, 25, 15, 0, 360);
		}
		screenY -= yOff;
		// frameTick >= 0 plays the animation frame; otherwise a non-negative animIndex draws a
		// whole frame and, failing that, frameIndex draws a region. Only the low 3 flag bits reach
		// the painter.
		if (frameTick >= 0)
		{
			sprite.paintModule(g, animIndex, frameIndex, screenX, screenY, flags &  0x7, 0, 0);
		}
		else if (animIndex >= 0)
		{
			sprite.paintFrame(g, animIndex, screenX, screenY, flags & 0x7);
		}
		else if (frameIndex >= 0)
		{
			sprite.paintRegion(g, frameIndex, screenX, screenY, flags &  0x7);
		}
		// The palette map is static, so it is cleared before the next object draws.
		SpriteFrame.paletteMap = null;
	}
	
	public void advanceFrame()
	{
		if (sprite == null)
			return;
		if (frameTick < 0)
		{
			return;
		}
		// The value returned for the current frame acts as its duration in ticks; 0 holds the
		// frame indefinitely.
		int ticks = sprite.getModuleId(animIndex, frameIndex);
		if (ticks == 0)
		{
			return;
		}
		++frameTick;
		// With ticks 3, frameTick goes 1, 2, 3 and the frame advances on the third call.
		if (ticks > frameTick)
		{
			return;
		}
		frameTick = 0;
		++frameIndex;
		// Reaching the end sets bit 0x10000000, which stays until setAnimation is called, so
		// callers can tell a full loop completed.
		if (frameIndex >= sprite.getFrameModuleCount(animIndex))
		{
			// animation finished, wrap around
			flags |= 268435456;
			frameIndex = 0;
		}
	}
	
	public int[] computeBox()
	{
		if (bounds == null)
		{
			// Allocated once and reused, so callers holding the returned array see later updates.
			bounds = new int[4];
		}
		try
		{
			if (sprite != null)
			{
				if (frameTick >= 0)
				{
					sprite.computeModuleBounds(bounds, animIndex, frameIndex, xPos, yPos, flags, 0, 0);
				}
				else if (animIndex >= 0)
				{
					sprite.computePartBounds(bounds, animIndex, xPos, yPos);
				}
				else if (frameIndex >= 0)
				{
					sprite.computeFrameBounds(bounds, frameIndex, xPos, yPos, flags, 0, 0);
				}
			}
			else if (kind == 27 || kind == 40 || kind == 104 || kind == 86 || kind == 68 || kind == 102)
			{
				// Sprite-less kinds take width and height in pixels from data[3] and data[4]; xPos
				// 0x1000 with data[3] 16 gives right edge 0x2000.
				bounds[0] = this.xPos;
				bounds[1] = this.yPos;
				bounds[2] = this.xPos + (this.data[3] << 8);
				bounds[3] = this.yPos + (this.data[4] << 8);
			}
		}
		catch (Exception ex)
		{
		}
		// Any exception from the sprite or data lookup is swallowed, leaving bounds as the last
		// successful call wrote them.
		return bounds;
	}
	
	public final int[] getScreenBox()
	{
		int[] dims = null;
		if (sprite != null)
		{
			// Fills the shared scratch array; with no sprite the method returns null.
			dims = boxScratch;
			if (frameTick >= 0)
			{
				sprite.computeModuleBounds(dims, animIndex, frameIndex, xPos, yPos, flags, 0, 0);
			}
			else if (animIndex >= 0)
			{
				sprite.computePartBounds(dims, animIndex, xPos, yPos);
			}
			else if (frameIndex >= 0)
			{
				sprite.computeFrameBounds(dims, frameIndex, xPos, yPos, flags, 0, 0);
			}
			// Shifts top and bottom up by the height to match where drawSprite places the image.
			dims[1] = dims[1] - height;
			dims[3] = dims[3] - height;
		}
		return dims;
	}
	
	public static boolean intersects(int[] b1, int[] b2)
	{
		// Edges are inclusive: boxes that only share an edge, such as right 10 against left 10,
		// still intersect.
		if (b1[0] > b2[2])
		{
			return false;
		}
		if (b1[2] < b2[0])
		{
			return false;
		}
		if (b1[1] > b2[3])
		{
			return false;
		}
		if (b1[3] < b2[1])
		{
			return false;
		}
		return true;
	}
	
	public final boolean overlaps(int[] b)
	{
		// Uses bounds as last computed, so computeBox must run after any move.
		if (bounds[0] > b[2])
		{
			return false;
		}
		if (bounds[2] < b[0])
		{
			return false;
		}
		if (bounds[1] > b[3])
		{
			return false;
		}
		if (bounds[3] < b[1])
		{
			return false;
		}
		return true;
	}
	
	public final boolean containsPlayer()
	{
		// Tests the player's ground position against the stored bounds, ignoring the player's
		// height.
		return containsPoint(GameCanvas.player.xPos, GameCanvas.player.yPos, bounds);
	}
	
	public static boolean containsPoint(int x, int y, int[] b)
	{
		if (x < b[0])
		{
			return false;
		}
		if (x > b[2])
		{
			return false;
		}
		if (y < b[1])
		{
			return false;
		}
		if (y > b[3])
		{
			return false;
		}
		return true;
	}
	
	public final boolean containsPoint(int x, int y)
	{
		return containsPoint(x, y, bounds);
	}
	
	public void reset()
	{
		frameIndex = 0;
		frameTick = 0;
		switch (kind)
		{
			case 24:
				if (data[3] == 5) flags |= 16384;
				break;
			case 75:
			{
				// append the template object's data after the spawner's own 15 entries
				MapObject o = GameCanvas.findEntity(data[3]);
				if (o != null)
				{
					// Spawner data must hold at least 15 entries; the merged array lets transform
					// later copy the template from data's tail.
					short[] tmp = new short[15 + o.data.length];
					System.arraycopy(data, 0, tmp, 0, 15);
					System.arraycopy(o.data, 0, tmp, 15, o.data.length);
					data = tmp;
				}
				// Mode 1 with no tracked entity spawns at once.
				if (data[4] == 1 && data[3] == -1)
				{
					transform();
				}
				break;
			}
		}
		// Bounds are rebuilt last so they reflect the reset frame and any new data.
		computeBox();
	}
	
	public void runAction()
	{
		// Only objects carrying bit 0x10000, set by activate, run their per-kind behaviour.
		if ((flags & 65536) == 0)
		{
			return;
		}
		switch (kind)
		{
			case 23:
				return;
			case 27:
				checkTrigger();
				return;
			case 40:
				checkPickup();
				return;
			case 68:
				fireAction();
				return;
			case 75:
				transform();
				return;
			case 102:
				moveToTarget();
				return;
			case 104:
				checkGameOver();
				return;
			default:
				return;
		}
	}
	
	public int save(byte[] buf, int pos)
	{
		// Objects with the sign bit set write nothing; load skips on the same test, so both must
		// see the same flag state or the stream falls out of step.
		if ((flags & Integer.MIN_VALUE) != 0)
		{
			return pos;
		}
		GameCanvas.writeInt(buf, pos, flags);
		pos += 4;
		GameCanvas.writeInt(buf, pos, xPos);
		pos += 4;
		GameCanvas.writeInt(buf, pos, yPos);
		pos += 4;
		
		if (sprite != null)
		{
			// Record: 4 bytes flags, 4 x, 4 y, 1 sprite type or -1, 2 animIndex, then 2 spawnId
			// for kind 75, so 15 or 17 bytes.
			buf[pos++] = (byte)sprite.type;
		}
		else
		{
			buf[pos++] = -1;
		}
		
		GameCanvas.writeShort(buf, pos, (short)animIndex);
		pos += 2;
		
		if (kind == 75)
		{
			GameCanvas.writeShort(buf, pos, (short)spawnId);
			pos += 2;
		}
		return pos;
	}
	
	public int load(byte[] buf, int pos)
	{
		if ((flags & Integer.MIN_VALUE) != 0)
		{
			return pos;
		}
		// Saved flags are held aside because reset and activate below need the pre-load state; the
		// saved value is written back afterwards in every case.
		int tFlags = GameCanvas.readInt(buf, pos);
		pos += 4;
		xPos = GameCanvas.readInt(buf, pos);
		pos += 4;
		yPos = GameCanvas.readInt(buf, pos);
		pos += 4;
		
		byte tmp;
		
		if ((tmp = buf[pos++]) >= 0)
		{
			// The sprite type byte indexes GameCanvas.sprites; a negative byte means no sprite.
			sprite = GameCanvas.sprites[tmp];
		}
		else
		{
			sprite = null;
		}
		setAnimation(GameCanvas.readShort(buf, pos));
		pos += 2;
		
		// Objects saved without bit 0x20000 are reset and, if they were active, rerun activate so
		// they rejoin the messages list and receive event 6.
		if ((tFlags & 0x20000) == 0)
		{
			flags = tFlags;
			height = 0;
			reset();
			if ((flags & 65536) != 0)
			{
				// activate returns early while 0x10000 is set, so it must be cleared first.
				flags &= -65537;
				activate();
			}
		}
		flags = tFlags;
		
		if (kind == 75)
		{
			spawnId = GameCanvas.readShort(buf, pos);
			pos += 2;
			// Mode 1 spawners rebuild the entity they had cloned, copying position and data[8..11]
			// as transform does.
			if (data[4] == 1)
			{
				MapObject n = GameCanvas.cloneEntity(spawnId, data[3]);
				n.data[0] = data[0];
				n.data[1] = data[1];
				System.arraycopy(data, 8, n.data, 4, 4);
			}
		}
		
		return pos;
	}
	
	public void onEvent(MapObject source, int eventId, int x, int y, int param)
	{
		// Event 6 comes from activate, 7 from deactivate on an active object, 8 on complete
		// deactivation.
		if (eventId == 6)
		{
			switch (kind)
			{
				case 23:
					if (data[4] == 0)
					{
						flags &= -9;
					}
					return;
				case 40:
					if (data[8] == 1)
					{
						flags &= -9;
						// Sets bits 0x20000000 and 0x1000 and switches to animation 12.
						flags |= 536875008;
						setAnimation(12);
					}
					return;
				case 75:
					if (data[4] == 0)
					{
						// Loads the mode 0 spawn countdown that transform decrements.
						spawnId = data[7];
					}
					return;
				default:
					return;
			}
		}
		else if (eventId == 7)
		{
			switch (kind)
			{
				case 23:
					flags |= 8;
					return;
				case 27:
					if (data[5] == 3)
					{
						GameCanvas.acquireEntityFlagged(data[10], false);
					}
					return;
			}
		}
	}
	
	public final boolean isTriggerType()
	{
		if (kind == 10 || kind == 58)
		{
			return true;
		}
		return false;
	}
	
	public final void tickReturn()
	{
		if (!returning)
		{
			return;
		}
		// Starting from 200, the timer needs 201 decrements to go negative, so activation happens
		// on the 202nd call.
		if (returnTimer < 0)
		{
			activate();
			flags |= 16;
			flags &= -9;
			returning = false;
		}
		else
		{
			--returnTimer;
			return;
		}
	}
	
	public final void beginReturn()
	{
		// Snaps back to the start position at once; tickReturn then delays reactivation.
		xPos = startX;
		yPos = startY;
		
		returning = true;
		returnTimer = 200;
	}
	
	public final void activate()
	{
		// Does nothing while bit 0x8000000 or 0x10000 is set, so a second call on an active object
		// sends no event 6.
		if ((flags & 0x8010000) != 0)
		{
			return;
		}
		flags |= 65536;
		// Clearing 0x20000 undoes a complete deactivation.
		flags &= -131073;
		if (!GameCanvas.messages.contains(this))
		{
			GameCanvas.messages.addElement(this);
			// Actors are added only together with the first insertion into messages. Callers
			// that need the actor list must add it themselves, as transform does.
			if ((flags & 0x10) != 0 && this instanceof GameActor)
			{
				GameCanvas.clickableList.addElement(this);
			}
		}
		// Event 6 is sent on every successful activation, even when the object was already listed.
		onEvent(this, 6, 0, 0, 0);
	}
	
	public final void deactivate(boolean completely)
	{
		// Event 7 goes only to objects that were active.
		if ((flags & 65536) != 0)
		{
			onEvent(this, 7, 0, 0, 0);
		}
		if (completely)
		{
			flags |= 131072;
			onEvent(this, 8, 0, 0, 0);
			if ((flags & Integer.MIN_VALUE) != 0)
			{
				GameCanvas.removeEntity(this);
			}
		}
		// Bit 0x10000 is cleared last so the event handlers above still see it set.
		flags &= -65537;
	}
	
	public final void setPosition(int x, int y)
	{
		xPos = x;
		yPos = y;
		computeBox();
	}
	
	public final void checkTrigger()
	{
		if ((flags & 0x10000) == 0)
		{
			return;
		}
		boolean activated = false;
		int type;
		boolean alive;
		// Each trigger type sets activated when it fires; the action chosen by data[13] runs after
		// the switch.
		switch (type = data[5])
		{
			case 0:
				if ((GameCanvas.player.flags & 1073741824) == 0 && containsPlayer())
				{
					activated = true;
					deactivate(true);
				}
				break;
			case 1:
			{
				alive = false;
				for (int i = 0; i < 3; ++i)
				{
					MapObject o = GameCanvas.findEntity(data[7 + i]);
					if (o != null && containsPoint(o.xPos, o.yPos, computeBox()))
					{
						alive = true;
						break;
					}
				}
				if (alive)
				{
					int dur = data[13];
					// Unless data[13] is 5, data[6] delays firing: from 2 it counts to 1, then 0,
					// and fires on the third check that finds a watched object inside.
					if (dur != 5 && --data[6] >= 0)
					{
						break;
					}
					activated = true;
					deactivate(true);
				}
				break;
			}
			case 2:
				if (containsPlayer())
				{
					GameCanvas.pendingTarget = -1;
					if (data[6] != -1)
					{
						if (data[6] == 0)
						{
							++GameCanvas.levelData[GameCanvas.playerIndex][GameCanvas.IDX_STARS];
						}
						else
						{
							GameCanvas.levelData[GameCanvas.playerIndex][GameCanvas.IDX_STARS] = (byte)data[6];
						}
					}
					GameCanvas.screenState = 11;
				}
				break;
			case 3:
			{
				// Scripts in data[10..12] run when idle, or get flag 2 while running, as long as
				// the box is in region; otherwise their flag 2 is cleared.
				boolean playable = GameCanvas.isInRegion(computeBox());
				for (int i = 0; i < 3; ++i)
				{
					int idx;
					if ((idx = GameCanvas.findScriptIndex(data[10 + i])) >= 0)
					{
						if (playable)
						{
							if (GameCanvas.scriptFrames[idx] < 0)
							{
								GameCanvas.runScript(idx);
							}
							else
							{
								GameCanvas.scriptFlags[idx] |= 2;
							}
						}
						else
						{
							GameCanvas.scriptFlags[idx] &= ~2;
						}
					}
				}
				break;
			}
			case 4:
			{
				alive = true;
				// Fires once every listed id resolves: a found object completely deactivated (bit
				// 0x20000), or else a script with flag 4 set and flag 2 clear. Ids of 0 or less
				// are ignored.
				for (int i = 0; i < 3; ++i)
				{
					short id = data[7 + i];
					if (id > 0)
					{
						MapObject o = GameCanvas.findEntity(id);
						if (o != null && (o.flags & 0x80000000) == 0)
						{
							if ((o.flags & 0x20000) == 0)
							{
								alive = false;
							}
						}
						else
						{
							int idx;
							if ((idx = GameCanvas.findScriptIndex(id)) >= 0 && (GameCanvas.scriptFlags[idx] & 0x6) != 0x4)
							{
								alive = false;
							}
						}
					}
				}
				if (alive)
				{
					int duration = data[13];
					if (duration == 5 || --data[6] < 0)
					{
						activated = true;
						deactivate(true);
					}
				}
				break;
			}
			case 5:
				alive = false;
				for (int i = 0; i < 3; ++i)
				{
					MapObject o = GameCanvas.findEntity(data[7 + i]);
					if (o != null && containsPoint(o.xPos, o.yPos, computeBox()))
					{
						alive = true;
						break;
					}
				}
				if (alive)
				{
					// Bit 0x20000000 remembers the inside state, so entering fires action 0 and
					// leaving fires action 1, each once, unless data[13] is 5.
					if ((flags & 0x20000000) == 0)
					{
						flags |= 536870912;
						activated = true;
						if (data[13] != 5)
						{
							data[13] = 0;
						}
					}
				}
				else if ((flags & 0x20000000) != 0)
				{
					flags &= -536870913;
					if (data[13] != 5)
					{
						activated = true;
						data[13] = 1;
					}
				}
				break;
				
			case 9:
			case 13:
				if (containsPlayer())
				{
					// Alert level follows the player: 1 for type 9, 2 for type 13, 0 when outside.
					GameCanvas.alertLevel = (byte)(type == 9 ? 1 : 2);
				}
				else
				{
					GameCanvas.alertLevel = 0;
				}
				break;
			case 10:
			case 11:
				if (containsPlayer())
				{
					// Entering latches bit 0x20000000; from then on data[6] counts down every
					// check until the trigger deactivates.
					if ((flags & 0x20000000) == 0)
					{
						frameTick = 1;
					}
					flags |= 536870912;
				}
				if ((flags & 0x20000000) != 0)
				{
					if (--data[6] >= 0)
					{
						// frameTick serves as a random phase counter here; type 11 calls
						// setShake(4) when it reaches 2 and rerolls it once shakeSign is back to
						// 0.
						if (frameTick > 0)
						{
							++frameTick;
							boolean deactivateLater = false;
							if (type == 11)
							{
								if (frameTick == 2)
								{
									GameCanvas.setShake(4);
								}
								else if (GameCanvas.shakeSign == 0)
								{
									deactivateLater = true;
								}
							}
							if (deactivateLater)
							{
								if (GameCanvas.randomRange(0, 1) == 0)
								{
									frameTick = 1;
								}
								else
								{
									frameTick = 0;
								}
							}
						}
						else if (GameCanvas.randomRange(0, 5) < 1)
						{
							frameTick = 1;
						}
						break;
					}
					
					deactivate(true);
				}
				break;
				
			case 12:
				// rising line that sweeps upward through the trigger area
				if (frameTick == 0 && containsPlayer())
				{
					// frameTick holds the sweep line's y in pixels. It starts at the box top, is
					// raised to at least camY+32, and moves 2 px per check. It pauses while
					// waveActive is set.
					frameTick = this.bounds[1] >> 8;
				}
				if (frameTick <= 0 || GameCanvas.waveActive != 0)
				{
					break;
				}
				if (frameTick < GameCanvas.camY + 32)
				{
					frameTick = GameCanvas.camY + 32;
				}
				frameTick += 2;
				// Hits the player once, while the player is within 48 px above to 16 px below the
				// line; bit 0x20000000 blocks repeats.
				if (containsPlayer() && (GameCanvas.player.yPos >> 8) < frameTick + 16 && GameCanvas.player.yPos >> 8 > frameTick - 48 && (flags & 0x20000000) == 0)
				{
					flags |= 0x20000000;
					GameCanvas.addEvent(1, -1, 8, 4, 0, GameCanvas.player.yPos >> 8, frameTick);
					GameCanvas.player.onEvent(this, 0, 0, 0, 65535);
				}
				// The random x stays 8 px inside both the box and a 176 px wide window starting at
				// camX.
				int localX = GameCanvas.randomRange(Math.max(GameCanvas.camX, this.bounds[0] >> 8) + 8, Math.min(GameCanvas.camX + 176, this.bounds[2] >> 8) - 8);
				GameCanvas.addEvent(1, -1, 8, 4, 0, localX, frameTick - 4);
				// Ends once the line passes the box bottom, deactivating and zeroing frameTick.
				if (frameTick > this.bounds[3] >> 8)
				{
					deactivate(true);
					frameTick = 0;
				}
				break;
				
			case 14:
				// Fires only when every found watched object is active and inside the box; ids
				// that aren't found don't block it.
				alive = true;
				for (int i = 0; i < 3; ++i)
				{
					MapObject o = GameCanvas.findEntity(data[7 + i]);
					if (o != null && ((o.flags & 0x10000) == 0 || !containsPoint(o.xPos, o.yPos, computeBox())))
					{
						alive = false;
						break;
					}
				}
				if (alive)
				{
					int duration = data[13];
					if (duration == 5 || --data[6] < 0)
					{
						activated = true;
						deactivate(true);
					}
				}
				break;
			case 15:
			{
				// Fires when every watched object is inactive or, for script ids, when that script
				// is not running.
				alive = true;
				for (int i = 0; i < 3; ++i)
				{
					short id = data[7 + i];
					if (id > 0)
					{
						MapObject o = GameCanvas.findEntity(id);
						if (o != null && (o.flags & -2147483648) == 0)
						{
							if ((o.flags & 0x10000) != 0)
							{
								alive = false;
							}
						}
						else
						{
							int idx;
							if ((idx = GameCanvas.findScriptIndex(id)) >= 0 && GameCanvas.scriptFrames[idx] >= 0)
							{
								alive = false;
							}
						}
					}
				}
				if (alive)
				{
					int duration = data[13];
					if (duration == 5 || --data[6] < 0)
					{
						activated = true;
						deactivate(true);
					}
				}
				break;
			}
			case 16:
				// Needs the player inside and isQuestReady to accept the current star count.
				if (containsPlayer() && GameCanvas.isQuestReady(GameCanvas.levelData[GameCanvas.playerIndex][GameCanvas.IDX_STARS], false))
				{
					activated = true;
					deactivate(true);
				}
				break;
		}
		int target;
		if (activated)
		{
			// Actions 4 and 8 only change screen state; 7 acquires data[10] plainly and
			// data[11..12] flagged; 0 acquires all three; 6 also sends event 9 with this position;
			// other values acquire flagged, passing true for action 2, and set bit 0x80.
			if ((target = data[13]) == 4)
			{
				GameCanvas.screenState = 10;
				GameCanvas.setResult(-1);
				return;
			}
			
			if (data[13] == 8)
			{
				GameCanvas.screenState = 100;
				return;
			}
			if (target == 7)
			{
				short sel;
				if ((sel = data[10]) != -1)
				{
					GameCanvas.acquireEntity(sel);
				}
				short spawn = data[11];
				if (spawn != -1)
				{
					GameCanvas.acquireEntityFlagged(spawn, false);
				}
				short obj = data[12];
				if (obj != -1)
				{
					GameCanvas.acquireEntityFlagged(obj, false);
					return;
				}
			}
			else
			{
				for (int i = 0; i < 3; ++i)
				{
					short id = data[10 + i];
					if (target == 0)
					{
						GameCanvas.acquireEntity(id);
					}
					else if (target == 6)
					{
						MapObject o;
						if ((o = GameCanvas.acquireEntity(id)) != null)
						{
							o.onEvent(this, 9, this.xPos, this.yPos, 0);
						}
					}
					else
					{
						MapObject o;
						if ((o = GameCanvas.acquireEntityFlagged(id, target == 2)) != null)
						{
							o.flags |= 0x80;
						}
					}
				}
			}
		}
	}
	
	public final void checkGameOver()
	{
		// Skipped once the player's health is 0 or less.
		if (GameCanvas.player.health <= 0)
		{
			return;
		}
		if (containsPlayer())
		{
			deactivate(true);
			GameCanvas.screenState = 3;
			GameCanvas.subState = 31;			
		}
	}
	
	public final void checkPickup()
	{
		
		Soldier player = GameCanvas.player;
		computeBox();
		boolean hit;

		
		// Both boxes are refreshed before the test; each hit adds one to the star counter and sets
		// screen state 11.
		if (hit = intersects(player.computeBox(), this.bounds))
		{
			++GameCanvas.levelData[GameCanvas.playerIndex][GameCanvas.IDX_STARS];
			GameCanvas.screenState = 11;

		}
	}
	
	public final void transform()
	{
		GameActor x;
		boolean ok;
		// data[3] is the tracked entity id, data[4] the mode and data[5] the upper bound of the
		// random roll.
		if ((x = (GameActor) GameCanvas.findEntity(data[3])) != null)
		{
			final GameActor go = x.owner;
			// Spawning waits while the tracked entity is active or owned by an active kind 48
			// actor.
			ok = (x.flags & 0x10000) == 0;
			if (go != null && go.kind == 48 && (go.flags & 0x10000) != 0)
			{
				ok = false;
			}
		}
		else
		{
			// With nothing tracked, only mode 1 may spawn.
			ok = data[4] == 1;
		}
		// Every case except mode 1 with no tracked object also needs randomRange(1, data[5]) to
		// return 1.
		if ((data[4] != 1 || data[3] != -1) && GameCanvas.randomRange(1, data[5]) != 1)
		{
			ok = false;
		}
		if (data[4] == 1 && data[3] != -1)
		{
			// Mode 1 does not spawn while player.isNear reports the spawner within 102*256.
			if (GameCanvas.player.isNear(xPos, yPos, 102*256))
			{
				ok = false;
			}
		}
		if (ok)
		{
			// Mode 0 countdown: spawnId 2 allows two spawns, and the third attempt deactivates the
			// spawner instead.
			if (data[4] == 0 && spawnId >= 0 && --spawnId < 0)
			{
				deactivate(true);
				return;
			}
			
			if (data[4] == 1)
			{
				// Picks one of the ids in data[12..14] and stores the new instance id in data[3],
				// so the next call tracks the clone.
				int idx = 12 + GameCanvas.randomRange(0, 2);
				spawnId = data[idx];
				x = GameCanvas.cloneEntity(spawnId, data[3]);
				final GameActor n = x;
				x.data[0] = data[0];
				x.data[1] = data[1];
				
				System.arraycopy(data, 8, n.data, 4, 4);
				data[3] = (short)n.instanceId;
			}
			else
			{
				// Mode 0 reuses the tracked entity, restoring its data from the template reset
				// appended to the spawner's tail, then its flags and pixel position from that
				// data.
				System.arraycopy(data, data.length - x.data.length, x.data, 0, x.data.length);
				x.flags = (x.data[2] & 0xFFFF);
				x.xPos = x.data[0] << 8;
				x.yPos = x.data[1] << 8;
				
				x.height = 0;
			}
			x.sprite = null;
			GameCanvas.assignSpriteType(x.kind, x);
			x.speed = 0;
			x.flags &= -9;
			
			if (data.length > 3)
			{
				if (x.sprite != null)
				{
					x.setAnimation(x.data[3]);
				}
			}
			x.owner = null;
			x.reset();
			x.flags &= -131073;
			
			if (x instanceof Soldier)
			{
				((Soldier) x).defensive = false;
				x.setState(13);
			}
			else if (x.state == -2)
			{
				x.setState(0);
			}
			
			if (data[4] == 1)
			{
				// Mode 1 clones land at data[0..1] plus half a random offset: data[0] 100, data[8]
				// 0, data[10] 20 and a roll of 10 give x 105 px.
				x.xPos = data[0] + GameCanvas.randomRange(data[8], data[8] + data[10]) / 2;
				x.xPos <<= 8;
				x.yPos = data[1] + GameCanvas.randomRange(data[9], data[9] + data[11]) / 2;
				x.yPos <<= 8;
				x.height = 0;
			}
			else
			{
				x.xPos = this.xPos;
				x.yPos = this.yPos;
			}
			x.computeBox();
			x.activate();
			// activate adds to clickableList only on first insertion into messages, so a reused
			// entity is added here.
			if ((x.flags & 0x10) != 0 && !GameCanvas.clickableList.contains(x))
			{
				GameCanvas.clickableList.addElement(x);
			}
			
			if (data[6] >= 0)
			{
				// A data[6] of 0 or more posts an event at the spawn point.
				GameCanvas.addEvent(1, x.instanceId, 6, 12, 0, x.xPos >> 8, x.yPos >> 8);
			}
		}
	}
	
	public final void fireAction()
	{
		GameActor target;
		// Watches the entity named by data[6], or the player when that id isn't found.
		if ((target = (GameActor) GameCanvas.findEntity(data[6])) == null)
		{
			target = GameCanvas.player;
		}
		// A target carrying bit 0x40000000 is ignored unless data[5] is 2.
		if ((target.flags & 0x40000000) != 0 && this.data[5] != 2)
		{
			
		}
		else
		{
			final int[] bx;
			if (!containsPoint(target.xPos, target.yPos, bx = computeBox()))
			{
				
			}
			else
			{
				final int srcType = this.data[7];
				final short rt = this.data[9];
				GameCanvas.findEntity(rt);
				// On even blinkCounter values, types 1 and 5 post an event 45 px above the
				// player's lifted position.
				if (GameCanvas.blinkCounter % 2 == 0) 
				{
					if (srcType == 1)
					{
						GameCanvas.addEvent(1, -1, 24, 1, 0, GameCanvas.player.xPos >> 8, (GameCanvas.player.yPos - GameCanvas.player.height >> 8) - 45);
					}
					else if (srcType == 5)
					{
						GameCanvas.addEvent(1, -1, 24, 4, 0, GameCanvas.player.xPos >> 8, (GameCanvas.player.yPos - GameCanvas.player.height >> 8) - 45);
					}
				}
				
				// data[7] indexes typeMasks, so it must be 0 to 9; the key press runs script
				// data[9] if found and deactivates the trigger.
				if (GameCanvas.isKeyJustPressed(MapObject.typeMasks[srcType]))
				{
					int n;
					if ((n = GameCanvas.findScriptIndex(rt)) >= 0)
					{
						GameCanvas.runScript(n);
					}
					this.deactivate(true);
				}
			}
		}
	}
	
	public final void moveToTarget()
	{
		MapObject obj;
		if ((obj = GameCanvas.findEntity(data[5])) == null)
		{
			return;
		}
		int bx[] = this.computeBox();

		if (obj.overlaps(bx))
		{
			// Moves the object to data[6], data[7] in pixels; a value of 0 or less keeps that axis
			// unchanged.
			obj.setPosition(this.data[6] > 0 ? this.data[6] << 8 : obj.xPos, this.data[7] > 0 ? this.data[7] << 8 : obj.yPos);
			GameCanvas.dirtyFlag = true;
		}
	}
}
