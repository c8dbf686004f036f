/*
 * Party-member sprite that walks on a 16-pixel tile grid and stops against terrain and solid
 * sprites. moveWithCollision moves it by walkStep in one of four directions (0 up, 1 down, 2 left,
 * 3 right). It then uses hitsTerrain (tile ids from TileMap) and hitsSolidObject (sprites
 * GameScreen lists as visible) to snap back to the blocking edge. After that it probes sideways
 * with isBlocked to slide around corners. Event tiles 9 to 17 met during a scan push the sprite
 * back and pass the tile id to ScriptRunner; parseExtra sets the box offsets and registers the
 * sprite in GameProgress.members.
 */
import javax.microedition.lcdui.Image;

public final class Player2 extends Sprite {
	/** The member's vitals as the save writes them. */
	public short hp;
	public short maxHp;
	public byte mp;
	public byte imageIndex;

	public Player2(Image img, byte[][] boxFrames, byte[][][] sprites, byte[][] spriteFrames) {
		super(img, boxFrames, sprites, spriteFrames);
		type = 16;
		imageIndex = 3;
	}

	/**
	 * Despite the parameter names, callers pass the candidate absolute position. Only unpaused
	 * visible sprites of type 2, 8 or 32 block; the first hit is kept in blockingObject so
	 * moveWithCollision can align against its edges.
	 */
	private boolean hitsSolidObject(int dx, int dy) {
		Sprite sprite;
		GameScreen screen = GameScreen.getInstance();
		for(int k = 0; k < screen.visibleCount; k++) {
			sprite = Assets.getInstance().sprites[screen.visibleIdx[k]];
			if(sprite.paused)
				continue ;//skip
			switch(sprite.type) {
			case 2:
			case 8:
			case 32:
				if(collidesWithShifted(dx, dy, Assets.getInstance().sprites[screen.visibleIdx[k]])) {
					blockingObject = Assets.getInstance().sprites[screen.visibleIdx[k]];
					return true;
				}
				break;

			default:
				break;
			}
		}

		return false;
	}

	/**
	 * Scans every 16-pixel tile between the attack box edges and from atkTop+dy down to dy; cases
	 * 1 to 8 block only when the box crosses the named tile edge.
	 */
	private boolean hitsTerrain(int dx, int dy) {
		int x1 = (atkLeft + dx) >> 4;
		int x2 = (atkRight + dx) >> 4;
		int y1 = (atkTop + dy) >> 4;
		// The row range ends at dy itself, so the box spans from the top offset atkTop down to
		// the origin.
		int y2 = dy >> 4;

		for( ; x1 <= x2; x1++) {
			for(int y = y1; y <= y2; y++) {
				byte id = TileMap.getInstance().getTileId(x1, y);
				switch(id) {

				default:
					break;

				// Ids -2 and 0 block wherever the box touches them.
				case -2:
				case 0:
					return true;

				case 1:
					if(atkTop + dy < y<<4)
						return true;
					break ;
				case 2:
					if(atkLeft + dx < x1<<4)
						return true;
					break ;
				case 3:
					if(dy > (y + 1)<<4)
						return true;
					break ;
				case 4:
					if(atkRight + dx > (x1 + 1)<<4)
						return true;
					break ;
				case 5:
					if (atkLeft + dx >= x1 << 4 && atkTop + dy >= y << 4)
						break;
					return true;

				case 6:
					if (atkLeft + dx >= x1 << 4 && dy <= (y + 1) << 4)
						break;
					return true;

				case 7:
					if (dy <= (y + 1) << 4 && atkRight + dx <= (x1 + 1) << 4)
						break;
					return true;
				case 8:
					if (atkRight + dx <= (x1 + 1) << 4 && atkTop + dy >= y << 4)
						break;
					return true;
				
				// Event tiles never report a block: after the script is started the scan goes on,
				// so later tiles in the box can still block or fire.
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
					// step back out of the event tile before running its script
					switch (direction) {
						case 0:
							translate(0, walkStep);
							break;
						case 1:
							translate(0, -walkStep);
							break;
						case 2:
							translate(walkStep, 0);
							break;
						case 3:
							translate(-walkStep, 0);
							break;
					}
					face(4);
					GameLoop.keyMask = 0;
					ScriptRunner.getInstance().setModeAndSeek(id);
					break ;
				}
			}
		}

		return false;
	}

	/**
	 * Each terrain or object hit sets adjusted, which enables the sideways slide search once the
	 * direction's snap is done.
	 */
	public void moveWithCollision() {
		switch (direction) {
			case 0:
				translate(0, -walkStep);
				if (hitsTerrain(x, y)) {
					// Snaps to the next tile edge upward; with atkTop -6 and y 37,
					// (−6+37+16)%16 is 15, so the move is 1.
					translate(0, 16 - (atkTop + y + 16) % 16);
					adjusted = true;
				}
				if (hitsSolidObject(x, y)) {
					// Puts the origin at blockingObject.y - hitTop, so the hit box top meets the
					// object's origin row.
					translate(0, blockingObject.y - y - hitTop);
					adjusted = true;
				}
				break;
			
			case 1:
				translate(0, walkStep);
				if (hitsTerrain(x, y)) {
					// Pulls the origin back to the last pixel above the blocking tile row; at y
					// 37, 37%16 is 5, so the move is -6 and y becomes 31.
					translate(0, -y % 16 - 1);
					adjusted = true;
				}
				if (hitsSolidObject(x, y)) {
					translate(0, blockingObject.y + blockingObject.atkTop - y - hitBottom);
					adjusted = true;
				}
				break;
			
			case 2:
				translate(-walkStep, 0);
				if (hitsTerrain(x, y)) {
					// Pushes the left attack edge to the next multiple of 16 on its right; with x
					// 37 and atkLeft -3 the edge is 34, so the move is 14 and the edge lands on
					// 48.
					translate(16 - (x + atkLeft + 16) % 16, 0);
					adjusted = true;
				}
				if (hitsSolidObject(x, y)) {
					translate(blockingObject.x + blockingObject.atkRight - x - hitLeft, 0);
					adjusted = true;
				}
				break;
				
			case 3:
				translate(walkStep, 0);
				if (hitsTerrain(x, y)) {
					// Pulls the right attack edge to the last pixel before its tile; with x 47 and
					// atkRight 3 the edge is 50, so the move is -3 and the edge ends at 47.
					translate(-(x + atkRight) % 16 - 1, 0);
					adjusted = true;
				}
				if (hitsSolidObject(x, y)) {
					translate(blockingObject.x + blockingObject.atkLeft - x - hitRight, 0);
					adjusted = true;
				}
				break;
		}
		if (adjusted) {
			// after a collision, try to slide around the corner that blocked the move
			int i;
			boolean plusOpen;
			boolean minusOpen;
			switch (direction) {
				case 0:
					plusOpen = true;
					minusOpen = true;
					// Each side is probed outward until it meets a blocked spot at the current
					// row; the first offset whose next step is open wins. Probing through
					// isBlocked can itself fire event tiles.
					for (i = 0; i < searchRange; i += spriteWidth) {
						if (plusOpen) {
							if (isBlocked(x + i, y)) {
								plusOpen = false;
							} else if (!isBlocked(x + i, y - walkStep)) {
								// The nudge is capped at walkStep, so a gap far away is reached
								// over several frames.
								translate(i > walkStep ? walkStep : i, 0);
								break;
							}
						}
						if (minusOpen) {
							if (isBlocked(x - i, y)) {
								minusOpen = false;
							} else if (!isBlocked(x - i, y - walkStep)) {
								translate(i > walkStep ? -walkStep : -i, 0);
								break;
							}
						}
						// Forces a last probe at searchRange - 1. With searchRange 20 and width 6,
						// i runs 0, 6, 12, 18; 18 is reset to 13, so the next probe is 19 and then
						// the loop ends.
						if(i > (searchRange - spriteWidth) - 1 && i < searchRange - 1)
							i = (searchRange - spriteWidth) - 1;
					}
	
					break;
				
				case 1:
					plusOpen = true;
					minusOpen = true;
					for (i = 0; i < searchRange; i += spriteWidth) {
						if (plusOpen) {
							if (isBlocked(x + i, y)) {
								plusOpen = false;
							} else if (!isBlocked(x + i, y + walkStep)) {
								translate(i > walkStep ? walkStep : i, 0);
								break;
							}
						}
						if (minusOpen) {
							if (isBlocked(x - i, y)) {
								minusOpen = false;
							} else if (!isBlocked(x - i, y + walkStep)) {
								translate(i > walkStep ? -walkStep : -i, 0);
								break;
							}
						}
						if(i > (searchRange - spriteWidth) - 1 && i < searchRange - 1)
							i = (searchRange - spriteWidth) - 1;
					}

					break;
					
				case 2:
					plusOpen = true;
					minusOpen = true;
					for (i = 0; i < searchRange; i += spriteHeight) {
						if (plusOpen) {
							if (isBlocked(x, y + i)) {
								plusOpen = false;
							} else if (!isBlocked(x - walkStep, y + i)) {
								translate(0, i > walkStep ? walkStep : i);
								break;
							}
						}
						if (minusOpen) {
							if (isBlocked(x, y - i)) {
								minusOpen = false;
							} else if (!isBlocked(x - walkStep, y - i)) {
								translate(0, i > walkStep ? -walkStep : -i);
								break;
							}
						}
						if(i > (searchRange - spriteHeight) - 1 && i < searchRange - 1)
							i = (searchRange - spriteHeight) - 1;
					}
	
					break;
				
				case 3:
					plusOpen = true;
					minusOpen = true;
					for (i = 0; i < searchRange; i += spriteHeight) {
						if (plusOpen) {
							if (isBlocked(x, y + i)) {
								plusOpen = false;
							} else if (!isBlocked(x + walkStep, y + i)) {
								translate(0, i > walkStep ? walkStep : i);
								break;
							}
						}
						if (minusOpen) {
							if (isBlocked(x, y - i)) {
								minusOpen = false;
							} else if (!isBlocked(x + walkStep, y - i)) {
								translate(0, i > walkStep ? -walkStep : -i);
								break;
							}
						}
						if(i > (searchRange - spriteHeight) - 1 && i < searchRange - 1)
							i = (searchRange - spriteHeight) - 1;
					}
					break;
			}
			// Cleared here so the next call slides only if that call collides again.
			adjusted = false;
		}
	}

	@Override
	public void update() {
	}

	/**
	 * Type 8 and 32 sprites count only when unpaused; type 64 triggers count even when paused,
	 * which matters because Trigger.parseExtra pauses every trigger. If several match, the last
	 * one in visibleIdx order is kept.
	 */
	public boolean findInteractable(int x, int y) {
		GameScreen screen = GameScreen.getInstance();
		touchedNpc = null;
		touchedTrigger = null;
		boolean found = false;

		for (int i = 0; i < screen.visibleCount; i++) {
			switch (Assets.getInstance().sprites[screen.visibleIdx[i]].type) {

			default:
				break;

			case 8:
			case 32:
				if (!Assets.getInstance().sprites[screen.visibleIdx[i]].paused && collidesWith(x, y, Assets.getInstance().sprites[screen.visibleIdx[i]])) {
					touchedNpc = Assets.getInstance().sprites[screen.visibleIdx[i]];
					found = true;
				}
				break;

			case 64:
				if (collidesWith(x, y, Assets.getInstance().sprites[screen.visibleIdx[i]])) {
					touchedTrigger = Assets.getInstance().sprites[screen.visibleIdx[i]];
					found = true;
				}
				break;
			}
		}

		return found;
	}

	@Override
	public void act() {
		nextFrame();
	}

	/**
	 * Terrain is tested first, so hitsSolidObject, and its update of blockingObject, runs only
	 * when the tiles are clear.
	 */
	public boolean isBlocked(int dx, int dy) {
		return hitsTerrain(dx, dy) || hitsSolidObject(dx, dy);
	}

	/**
	 * Same box scan as hitsTerrain, but only id -2 and the event tiles count. An event tile pushes
	 * the sprite back a fixed 8 pixels, starts its script and returns true at once.
	 */
	public boolean touchesExit(int dx, int dy) {
		int x1 = (atkLeft + dx) >> 4;
		int x2 = (atkRight + dx) >> 4;
		int y1 = (atkTop + dy) >> 4;
		int y2 = dy >> 4;

		for (; x1 <= x2; x1++) {
			for (int y = y1; y <= y2; y++) {
				byte id = TileMap.getInstance().getTileId(x1, y);
				switch (id) {
				default:
					break;
				case -2:
					return true;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:

					switch (direction) {
						case 0:
							translate(0, 8);
							break;

						case 1:
							translate(0, -8);
							break;

						case 2:
							translate(8, 0);
							break;

						case 3:
							translate(-8, 0);
							break;
					}

					GameLoop.keyMask = 0;
					ScriptRunner.getInstance().setModeAndSeek(id);
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void parseExtra(byte[] data) {
		state = data[2];
		// A negative byte selects the slot: -1 gives slot 0, -3 gives slot 2.
		memberSlot = (byte) (-data[2] - 1);
		spriteWidth = 6;
		spriteHeight = 6;
		walkStep = 4;
		hitBottom = 1;
		hitLeft = -5;
		hitRight = 5;
		hitTop = -6;
		atkBottom = 0;
		atkLeft = -3;
		atkRight = 3;
		atkTop = -6;
		boxBottom = 0;
		boxLeft = -10;
		boxRight = 10;
		boxTop = -35;
		type = 16;
		GameProgress.members[memberSlot] = this;
	}

	public Sprite touchedNpc;
	private Sprite blockingObject;
	private byte memberSlot;
	public Sprite touchedTrigger;
	/**
	 * Distance in pixels that the corner slide probes on each side.
	 */
	private short searchRange = 20;
	private boolean adjusted = false;
}
