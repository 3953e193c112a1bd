/**
 * A game entity that is built from a short record or from a type, animation and position, then
 * driven every frame by update(), move() and, for top-down movement, tick(). Each sprite keeps its
 * per-type state in the vars array: vars[0] and vars[1] hold its world position in 8.8 fixed
 * point, vars[6] its depth layer, vars[11] and vars[12] its velocity and vars[17] its health.
 * update() advances the animation, runs the AI for the type, and caches the engaging and
 * vulnerable flags. move() integrates the position and then refreshes the bounds, covered and
 * onScreen fields, in that order. Static tables (occluders, tileLayers, radii, floorLevels,
 * layerBaseY) and counters are shared by all sprites and filled in as sprites are constructed or
 * placed.
 */
public final class Sprite2 {

	public static final int[] directionTable = {
			0, 1, 0, 2, 1, 2, 1, 3
	};
	/**
	 * Link in the entity list; loops start at GameState.entityHead and walk forward through next.
	 */
	public Sprite2 next;
	public Sprite2 prev;
	/**
	 * Sprite this one steers toward or chases; set by updateSeek, updateBird, respawn and launch,
	 * and cleared to null when a new roam starts.
	 */
	public Sprite2 target;
	/**
	 * Fixed-capacity list of close sprites, rebuilt every 32 ticks in updateSeek; only the first
	 * nearbyCount entries are valid.
	 */
	public Sprite2[] nearby;
	public byte nearbyCount;
	public int slot;
	public byte type;
	/**
	 * Bit 0 mirrors the sprite and is toggled by flip(). Bit 0x4 blocks wantsEngage, 0x10 makes
	 * the constructor place the sprite once and then deactivate it, 0x20 selects scrollWrap in
	 * move(), and 0x40 makes computeX and isAtFrameEnd use frame durations scaled by difficulty.
	 */
	public int flags;
	public boolean active;
	public int posX;
	public int posY;
	/**
	 * Box as left, top, right, bottom in 8.8 fixed point, compared against screenBounds, occluder
	 * bounds and the boxes built from pixel inputs shifted by 8.
	 */
	public int[] bounds = new int[4];
	public int centerX;
	public int centerY;
	/**
	 * Up to 20 boxes of five shorts: left, top, right, bottom and an id in slot 4. addHitBox
	 * appends to it and clearHits replaces it.
	 */
	public short[][] hitBoxes;
	public byte hitBoxCount;
	public static Sprite2 lastSprite;
	public boolean onScreen;
	public boolean covered;
	public boolean destructible;
	public boolean engaging;
	public boolean vulnerable;
	public Sprite animation;
	public byte paletteOverride;
	/**
	 * A frame of -1 means subFrame holds a raw frame id rather than a step within an animation;
	 * probeCollision and isAtFrameEnd both test for this.
	 */
	public int frame;
	public int subFrame;
	public int frameTimer;
	public int frameDelay;
	public int pose;
	public boolean frameChanged;
	public byte mode;
	public byte phase;
	public int ticks;
	public int timer;
	/**
	 * Length depends on type, from 11 to 36 entries, so an index is valid only for the types that
	 * allocate that many; applyMotion checks the length before using index 12.
	 */
	public int[] vars;
	/**
	 * Ring buffer of 15 pixel positions; -1 marks an unused slot, and trailIndex points at the
	 * next slot to overwrite.
	 */
	public short[] trailX;
	public short[] trailY;
	public int trailIndex;
	/**
	 * Filled by type 12 sprites at construction with no bounds check, so a 21st occluder throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Sprite2[] occluders = new Sprite2[20];
	public static int occluderCount;
	/**
	 * The four per-layer tables below are indexed by vars[6], so a layer must be 0 to 3.
	 */
	public static int[] floorLevels = new int[4];
	public static Sprite2[] tileLayers = new Sprite2[4];
	public static int[] radii = new int[4];
	/**
	 * The screen is 128 by 160 pixels, written here in 8.8 fixed point.
	 */
	public static final int[] screenBounds = {
			0, 0, 32768, 40960
	};
	public int[] tileWidths;
	public int[] tileHeights;
	public int tileWidth;
	public int tileHeight;
	public int area;
	public byte[][] tileData;
	public byte[] currentTile;
	public byte[] tileMask;
	public static int[] layerBaseY = new int[4];
	public static int smallAnimalCount;
	public static int largeAnimalCount;
	public static int animalsInView;
	public static int birdsInView;
	public static boolean fighterAlert;
	public static int birdCount;
	public static Sprite2 previousSprite;
	public static int wandererHidesLeft;
	public static Sprite2 lastDestroyed;
	public static boolean companionTargetDown;

	/**
	 * Reads a placement record. data[1] is the slot and data[4] the animation index, shifted by an
	 * offset chosen from the low byte of data[0]. data[5] to data[8] choose the starting frame,
	 * data[9] the flags and data[10] the type.
	 */
	public final void loadData(short[] data) {
		this.slot = data[1];
		// The offset is added into the caller's array, so loading the same record twice shifts the
		// index twice; for example, kind 3 with data[4] = 2 selects entry 31.
		switch (data[0] & 0xFF) {
			case 0:
				data[4] += 14;
				break;
			case 3:
				data[4] += 29;
				break;
			case 4:
				data[4] += 36;
				break;
			case 5:
				data[4] += 44;
				break;
			case 7:
				data[4] += 51;
				break;
			default:
				break;
		}
		// Type 11 takes its image from the font table instead of the sprite table.
		this.animation = data[10] == 11 ? GameState.fonts[data[4]] : GameState.sprites[data[4]];
		this.frame = 0;
		this.frameTimer = 0;
		// data[5] wins over data[6], and data[6] wins over the pair data[7]/data[8]. With none of
		// them set, the sprite starts at animation 0, step 0.
		if (data[5] >= 0) {
			this.frameTimer = -1;
			this.frame = data[5];
		} else if (data[6] >= 0) {
			this.frameTimer = -1;
			this.frame = -1;
			this.subFrame = data[6];
		} else if (data[7] >= 0) {
			this.frame = data[7];
			this.subFrame = data[8];
		}
		this.frameChanged = true;
		this.flags = data[9];
		this.type = (byte) data[10];
		this.destructible = EntityAi.isSpecialType(this.type);
	}

	/**
	 * Does nothing for sprites without vars. data[11] is the layer, and data[2] and data[3] are
	 * pixel coordinates stored as the world position and as the start position vars[2]/vars[3].
	 */
	public final void loadPosition(short[] data) {
		if (this.vars != null) {
			this.vars[7] = this.vars[6] = data[11];
			this.vars[4] = EntityAi.adjustDirection(this.vars[6]);
			this.vars[5] = EntityAi.mirrorIndex(this.vars[6]);
			// Shifting by 8 converts pixels to 8.8 fixed point; data[2] = 40 becomes 10240.
			this.vars[2] = this.vars[0] = data[2] << 8;
			this.vars[3] = this.vars[1] = data[3] << 8;
			if ((this.flags & 0x20) != 0) {
				this.posY = EntityAi.toScreenY(this, this.vars[1]);
			}
		}
	}

	/**
	 * loadData must run first because the switch reads type and frame. loadPosition must come
	 * after the switch because it needs vars allocated and because types 4 and 26 rewrite data[2]
	 * and data[3].
	 */
	public Sprite2(short[] data) {
		this.active = true;
		loadData(data);
		this.paletteOverride = -1;
		switch (this.type) {
			case 2: {
				this.vars = new int[36];
				this.hitBoxCount = 0;
				this.hitBoxes = new short[20][];
				for (int index = 0; index < 20; index++) {
					this.hitBoxes[index] = new short[5];
				}
				this.nearby = new Sprite2[10];
				this.nearbyCount = 0;
				this.flags |= 0x8040;
				// vars[20] is the category used for trophy records and bonus rewards in takeHit,
				// and vars[21] is the score awarded on a kill.
				this.vars[20] = ((GameState.region == 1) ? 3 : ((GameState.region == 2) ? 6 : 0));
				this.vars[21] = ((GameState.region == 1) ? 1500 : ((GameState.region == 2) ? 2500 : 1000));
				// Rounds the frame down to a multiple of 17: frames 0 to 16 set vars[15] to 1,
				// frames 17 to 33 set it to 0, and any other frame leaves it at 0.
				switch ((this.frame / 17) * 17) {
					case 0:
						this.vars[15] = 1;
						break;
					case 17:
						this.vars[15] = 0;
						break;
					default:
						break;
				}
				this.vars[14] = this.vars[15];
				setState(3);
				break;
			}
			case 3: {
				this.vars = new int[31];
				this.vars[16] = GameState.randomRange(20, 40);
				this.vars[17] = 25;
				this.vars[18] = 25;
				this.vars[20] = 2;
				this.vars[21] = 250;
				this.flags |= 0x8000;
				setState(0);
				break;
			}
			case 4: {
				this.flags |= 0x8000;
				this.vars = new int[31];
				this.vars[17] = 0;
				this.vars[18] = 0;
				// A clay target enters at the left or right edge at pixel height 140, with
				// vars[11] pointing inward and vars[12] negative.
				boolean fromLeft = GameState.randomPositive(100) < 50;
				this.posX = (fromLeft ? 0 : 128);
				this.posY = 140;
				// Writing the chosen pixel position back into the record lets loadPosition derive
				// vars[0]/vars[1] from it.
				data[2] = (short) this.posX;
				data[3] = (short) this.posY;
				this.vars[11] = (fromLeft ? 1 : -1) * GameState.randomRange(768, 1024);
				this.vars[12] = (-GameState.randomRange(1152, 1651));
				break;
			}
			case 6: {
				this.vars = new int[31];
				this.vars[16] = GameState.randomRange(20, 40);
				this.vars[17] = 25;
				this.vars[18] = 25;
				this.vars[20] = 2;
				this.vars[21] = 250;
				this.flags |= 0x8000;
				setState(0);
				break;
			}
			case 7: {
				this.vars = new int[31];
				this.vars[17] = 25;
				this.vars[18] = 25;
				this.flags |= 0x8040;
				setState(0);
				break;
			}
			case 8: {
				this.vars = new int[31];
				this.vars[17] = 25;
				this.vars[18] = 25;
				this.flags |= 0x8000;
				setState(0);
				this.vars[21] = 25;
				break;
			}
			case 9:
				this.vars = new int[13];
				this.vars[11] = 2176;
				break;
			case 11:
				this.vars = new int[11];
				// Only the first type 11 sprite on each layer is registered; later ones on the
				// same layer are not kept in the table.
				if (tileLayers[data[11]] == null) {
					tileLayers[data[11]] = this;
				}
				this.tileHeight = 1;
				this.tileWidth = 1;
				break;
			case 12:
				this.vars = new int[11];
				occluders[occluderCount++] = this;
				this.flags |= 0x8000;
				break;
			case 13:
				this.vars = new int[11];
				this.flags |= 0x8000;
				break;
			case 17: {
				// slot is replaced with this sprite's index among type 17 sprites, counted by
				// birdCount.
				this.slot = birdCount;
				this.vars = new int[33];
				this.hitBoxCount = 0;
				this.hitBoxes = new short[20][];
				for (int index = 0; index < 20; index++) {
					this.hitBoxes[index] = new short[5];
				}
				this.nearby = new Sprite2[5];
				this.nearbyCount = 0;
				fighterAlert = false;
				this.vars[16] = GameState.randomRange(300, 500);
				if (GameState.region == 1) {
					// In region 1, mission 7 always gives vars[19] = 1; otherwise vars[19] is 0 or
					// 1 at even odds. vars[19] = 1 also raises health to 120 instead of 110.
					this.vars[19] = (GameState.missionType != 7 && GameState.randomPositive(100) >= 50) ? 0 : 1;
					this.vars[20] = (GameState.missionType == 7) ? 5 : 4;
					this.vars[18] = this.vars[17] = (this.vars[19] == 1) ? 120 : 110;
					this.vars[21] = (GameState.missionType == 7) ? 10000 : 5000;
				} else {
					this.vars[17] = 125;
					this.vars[18] = 125;
					this.vars[19] = 1;
					this.vars[20] = 7;
					this.vars[21] = 5000;
				}
				this.flags |= 0x8040;
				switch ((this.frame / 8) * 8) {
					case 0:
						this.vars[15] = 1;
						break;
					case 8:
						this.vars[15] = 0;
						break;
					default:
						break;
				}
				this.vars[14] = this.vars[15];
				birdCount++;
				setState(2);
				break;
			}
			case 21: {
				this.vars = new int[31];
				this.flags |= 0x8000;
				this.vars[17] = 100;
				this.vars[18] = 100;
				this.vars[20] = -1;
				this.vars[6] = 3;
				this.vars[15] = 2;
				this.vars[14] = 2;
				break;
			}
			case 23:
				this.vars = new int[11];
				this.flags |= 0x8000;
				break;
			case 26:
				this.vars = new int[34];
				// The pixel position is kept in vars[31]/vars[32] for respawn. The record is then
				// zeroed, so vars[0] to vars[3] start at 0.
				this.vars[31] = (data[2]);
				this.vars[32] = (data[3]);
				data[3] = 0;
				data[2] = 0;
				this.flags |= 0x8000;
				break;
			case 28:
				this.vars = new int[31];
				this.vars[14] = (this.subFrame == 0) ? 0 : 1;
				break;
			default:
				this.vars = new int[11];
				break;
		}
		// Must follow the switch, so that vars exists and any position rewritten in the record is
		// used.
		loadPosition(data);
		GameState.addEntity(this);
		// A sprite with flag 0x10 is placed once by move() and then left inactive, so update and
		// move skip it afterwards.
		if ((this.flags & 0x10) != 0) {
			move();
			this.active = false;
		}
	}

	/**
	 * Builds a sprite without a record: no vars are allocated, it starts on screen, and subFrame 0
	 * is used as a raw frame id because frame is -1.
	 */
	public Sprite2(int type, int animationIndex, int posX, int posY) {
		this.type = (byte) type;
		this.active = true;
		this.animation = GameState.sprites[animationIndex];
		this.paletteOverride = -1;
		this.posX = posX;
		this.posY = posY;
		this.onScreen = true;
		this.frameTimer = -1;
		this.frame = -1;
		this.subFrame = 0;
		switch (type) {
			case 1:
				setState(0);
				break;
			default:
				break;
		}
	}

	public final void update() {
		if (this.active) {
			// Type 11 sprites get neither animation nor AI; type 0 sprites are only animated.
			if (this.type == 11) {
				return;
			}
			EntityAi.advanceAnimation(this);
			if (this.type == 0) {
				return;
			}
			switch (this.type) {
				case 1:
					chooseState();
					break;
				case 2:
					EntityAi.updateAi(this);
					break;
				case 3:
					EntityAi.updateMovement(this);
					break;
				case 6:
					EntityAi.updateWander(this);
					break;
				case 7:
					EntityAi.updateAlert(this);
					break;
				case 8:
					EntityAi.updateFollow(this);
					break;
				case 17:
					EntityAi.updateEntity(this);
					break;
				case 21:
					EntityAi.updateChase(this);
					break;
				default:
					break;
			}
			// Cached after the AI step so that later calls such as hitWandererInBox read the value
			// from this frame.
			this.engaging = wantsEngage();
			this.vulnerable = canPerform();
		}
	}

	/**
	 * bounds is refreshed after the position changes, and covered and onScreen are computed from
	 * those new bounds. Type 11 returns early and keeps its previous bounds.
	 */
	public final void move() {
		if (this.active) {
			if (this.type == 0) {
				return;
			}
			// Scroll-wrapped sprites only have their X recomputed from the camera; their world
			// position is not integrated.
			if ((this.flags & 0x20) != 0) {
				scrollWrap();
			} else {
				switch (this.type) {
					case 4:
						updateClayTarget();
						break;
					case 11:
						EntityAi.updatePosition(this);
						return;
					case 21:
						if (this.mode != 0) {
							applyMotion();
						}
						break;
					default:
						applyMotion();
						break;
				}
			}
			// isCoveredByOther reads each occluder's onScreen as last set by that occluder's own
			// move().
			EntityAi.updateBounds(this);
			this.covered = isCoveredByOther();
			this.onScreen = isOnScreen();
		}
	}

	/**
	 * Places the player's weapon view and picks its pose. The pose base comes from the weapon: 0
	 * gives 4, 1 and 3 give 8, 2 gives 0, 4 gives 12, and any other weapon gives 0.
	 */
	private void chooseState() {
		int poseBase = 0;
		switch (GameState.weapon) {
			case 0:
				poseBase = 4;
				break;
			case 1:
				poseBase = 8;
				break;
			case 2:
				poseBase = 0;
				break;
			case 3:
				poseBase = 8;
				break;
			case 4:
				poseBase = 12;
				break;
			default:
				break;
		}
		this.posX = 10;
		// While recoilOffset is positive the view sinks 2 pixels per call; otherwise it is reset
		// to 144.
		if (GameState.recoilOffset > 0) {
			this.posY += 2;
		} else {
			this.posY = 144;
		}
		// The fixed X of 10 mirrors to 118.
		if ((GameState.entrySide) == 1 || GameState.mirrored) {
			this.posX = (128 - this.posX);
		}
		if (GameState.bounceVelocity < 0) {
			this.posY = (this.posY + GameState.bobOffsetY);
		}
		switch (this.mode) {
			case 0:
				this.pose = poseBase + 0;
				if (GameState.binocularsUp) {
					setState(2);
				}
				// Any of the low four movement bits switches to mode 3 at once; the return skips
				// the rest of this call.
				if ((GameState.moveKeys & 15) != 0) {
					setState(3);
					return;
				}
				break;
			case 1:
				// setFrame(-1) leaves frame at -1, and isAtFrameEnd treats that as finished, so
				// with weapon 4 mode 1 returns to mode 0 on the same call. Other weapons hold
				// frame 0 until it ends, because setFrame does not restart an unchanged frame.
				setFrame((GameState.weapon == 4 ? -1 : 0));
				if (isAtFrameEnd()) {
					setFrame(-1);
					setState(0);
					return;
				}
				break;
			case 2:
				this.pose = poseBase + 0;
				if (!GameState.binocularsUp) {
					setState(0);
					return;
				}
				break;
			case 3: {
				// The crosshair is in 8.8, so aimX and aimY are pixels, and 64/80 is the screen
				// centre.
				int aimX = GameState.crosshairPosX >> 8;
				int aimY = GameState.crosshairPosY >> 8;
				// Lower right adds 1, upper right adds 2, lower left adds 0 and upper left adds 3
				// to the pose base.
				if (aimX > 64) {
					if (aimY > 80) {
						this.pose = poseBase + 1;
					} else {
						this.pose = poseBase + 2;
					}
				} else if (aimY > 80) {
					this.pose = poseBase + 0;
				} else {
					this.pose = poseBase + 3;
				}
				this.frameChanged = false;
			}
			break;
			default:
				break;
		}
	}

	// Movement speed for the current depth layer
	public final int scaleSpeed(int value) {
		int divisor;
		// The multiplier is 4 - 2*layer, at least 2: layer 0 gives 4, layer 1 and above give 2,
		// then slowMotionFactor is applied.
		return value * ((divisor = 4 - 2 * this.vars[6]) < 2 ? 2 : divisor) * GameState.slowMotionFactor;
	}

	public final int computeX() {
		int steps;
		// Without flag 0x40 the velocity is applied once per call; with it, movement comes in
		// bursts tied to the animation.
		if ((this.flags & 64) == 0) {
			steps = 1;
		} else {
			int duration;
			// When the slowMotionFactor-scaled duration would divide to zero, the undivided value is used so
			// at least one step is taken.
			if ((duration = this.animation.getFrameDuration(this.frame, this.subFrame)
					* GameState.slowMotionFactor) / GameState.difficulty > 0) {
				duration /= GameState.difficulty;
			}
			// Steps are taken only on the call where the current frame's timer is about to expire,
			// and then all of them at once. For example, duration 6 and difficulty 2 give 3 steps
			// when frameTimer reaches 2, and 0 steps before that.
			if (this.frameTimer + 1 >= duration) {
				steps = duration;
			} else {
				steps = 0;
			}
		}
		int divisor = 4 - 2 * this.vars[6] < 2 ? 2 : 4 - 2 * this.vars[6];

		// Example: vars[11] 512, steps 1, layer 0, slowMotionFactor 1 gives a move of 512/4 = 128, one
		// half pixel.
		return this.vars[0] + (this.isReversed() ? -1 : 1) * this.vars[11] * steps / (divisor * GameState.slowMotionFactor);
	}

	/**
	 * Vertical motion is only divided by slowMotionFactor, with no layer scaling, unlike computeX.
	 */
	public final int computeY() {
		return this.vars[1] + this.vars[12]
				/ GameState.slowMotionFactor;
	}

	private void applyMotion() {
		// Velocity is integrated only when vars has at least 13 entries, since vars[11] and
		// vars[12] must exist.
		if (this.vars.length >= 13) {
			this.vars[0] = computeX();
			this.vars[1] = computeY();
		}
		// The wrap test uses posX from the previous move, before it is recomputed below. When the
		// sprite is past plus or minus the layer radius, both the world X and the start X move by
		// twice the radius; radius 60 shifts them by 30720 in 8.8.
		if (this.posX < -radii[this.vars[6]]) {
			this.vars[0] += radii[this.vars[6]] << 1 << 8;
			this.vars[2] += radii[this.vars[6]] << 1 << 8;
		}
		if (this.posX > radii[this.vars[6]]) {
			this.vars[0] -= radii[this.vars[6]] << 1 << 8;
			this.vars[2] -= radii[this.vars[6]] << 1 << 8;
		}
		this.posX = EntityAi.toScreenX(this, this.vars[0]);
		this.posY = EntityAi.toScreenY(this, this.vars[1]);
	}

	private void scrollWrap() {
		// vars[2] is read as the wrap width in 8.8 and must be at least 256, or the modulo below
		// divides by zero.
		int width = this.vars[2] >> 8;
		// The second modulo keeps the result in [0, width) when the product is negative; with
		// width 128, a value of -5 becomes 123.
		this.posX = (((-GameState.cameraFixedX * this.vars[4] >> 8) % width + width) % width);
		this.onScreen = true;
	}

	public static int projectX(int worldX, int layer) {
		// The shift binds more loosely than the subtraction, so the whole difference is converted
		// from 8.8 to pixels.
		return worldX - GameState.cameraFixedX * EntityAi.adjustDirection(layer) >> 8;
	}

	/**
	 * Unlike projectX, only worldY is shifted to pixels, so cameraY and bobOffsetY are treated as
	 * pixel values.
	 */
	public static int projectY(int worldY, int layer) {
		// bobOffsetY is scaled down for nearer layers; layer must stay below 4 to avoid division by
		// zero.
		return (worldY >> 8) - GameState.cameraY * EntityAi.mirrorIndex(layer) - GameState.bobOffsetY
				/ (4 - layer);
	}

	private boolean isOnScreen() {
		return EntityAi.boxesOverlap(this.bounds, screenBounds);
	}

	public final boolean nearScreenCenter(int halfWidth, int halfHeight) {
		// 16384 and 20480 are the screen centre (64, 80) in 8.8, so the half sizes must also be
		// 8.8.
		int[] box = new int[] {
				16384 - halfWidth, 20480 - halfHeight, 16384 + halfWidth, 20480 + halfHeight
		};
		return EntityAi.boxesOverlap(this.bounds, box);
	}

	/**
	 * aimX and aimY are compared directly with bounds, so they must be in the same units.
	 */
	public final boolean nearAim(int halfWidth, int halfHeight) {
		return overlapsBox(
				GameState.aimX, GameState.aimY, halfWidth, halfHeight);
	}

	public final boolean overlapsBox(int centerX, int centerY, int halfWidth, int halfHeight) {
		int[] box = new int[] {
				centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight
		};
		return EntityAi.boxesOverlap(this.bounds, box);
	}

	private static boolean boxHits(short[] hitBox, int x, int y, int radius) {
		int[] first = new int[] {
				hitBox[0], hitBox[1], hitBox[2], hitBox[3]
		};
		int[] second = new int[] {
				x - radius, y - radius, x + radius, y + radius
		};
		return EntityAi.boxesOverlap(first, second);
	}

	private boolean isInside(int[] box) {
		return EntityAi.isBoxInsideBox(this.bounds, box);
	}

	/**
	 * The base damage comes from the weapon: 50, 25, 75, 100 or 50; an unknown weapon deals 0. It
	 * is then adjusted by the hit-box id in vars[24], which the callers set just before.
	 */
	private int shotDamage() {
		int damage = 0;
		switch (GameState.weapon) {
			case 0:
				damage = 50;
				break;
			case 1:
				damage = 25;
				break;
			case 2:
				damage = 75;
				break;
			case 3:
				damage = 100;
				break;
			case 4:
				damage = 50;
				break;
			default:
				break;
		}
		if ((this.type == 17) && (GameScreen.getCurrentScreen() == 10)
				&& (GameState.scriptedAnimal == this)) {
			// The scriptedAnimal takes damage only from weapon type 2, and then its whole reserve.
			damage = GameState.weapon != 2 ? 0
					: this.vars[18];
		} else if ((this.type == 2) || (this.type == 17)) {
			// Ids 0 and 1 multiply by 4, id 2 by 2 and id 3 by 1, and the result is halved. Weapon
			// 2 on id 0 gives 75 * 4 / 2 = 150, while id 3 halves the base.
			switch (this.vars[24]) {
				case 0:
					damage *= 4;
					break;
				case 1:
					damage *= 4;
					break;
				case 2:
					damage *= 2;
					break;
				case 3:
					damage *= 1;
					break;
				default:
					break;
			}
			damage /= 2;
			// Records type and hit-box id for the HUD. The queue holds 10 entries, and hits beyond
			// that are not recorded.
			if (GameState.hitQueueCount < 10) {
				GameState.hudValues[GameState.hitQueueCount] = (this.type << 8 | this.vars[24]);
				GameState.hitQueueCount++;
			}
		}
		return damage;
	}

	/**
	 * The first matching box in insertion order wins. It returns the box id from slot 4, not the
	 * array index, or -1 when no box overlaps.
	 */
	private int findHitBoxAt(int x, int y, int radius) {
		int index;
		for (index = 0; index < this.hitBoxCount; index++) {
			if (boxHits(this.hitBoxes[index], x, y, radius)) {
				break;
			}
		}
		if (index < this.hitBoxCount) {
			return this.hitBoxes[index][4];
		}
		return -1;
	}

	public final void takeHit() {
		int damage = shotDamage();
		// With vars[19] = 1 in these missions, damage becomes a third of the maximum health plus
		// one, so three hits always kill: with 120, each hit removes 41.
		if (((GameState.missionType == 3) && (this.type == 2))
				|| ((GameState.missionType == 7) && (this.type == 17))) {
			if (this.vars[19] == 1) {
				damage = this.vars[18] / 3 + 1;
			}
		}
		// Damage of 0 or less leaves health unchanged, but the redraw bit is set anyway.
		GameState.redrawFlags |= 32768;
		if (damage > 0) {
			this.vars[17] -= damage;
		}
		switch (this.type) {
			case 2:
				if (this.vars[17] <= 0) {
					setState(8);
					GameState.huntKills[0]++;
				} else {
					if (this.vars[23] == 0) {
						GameState.huntWounded[0]++;
						setState(10);
					}
					// A wounded type 2 sprite reverses its facing on every hit that leaves it
					// alive, except in mission 4.
					if (GameState.missionType != 4) {
						flip();
					}
				}
				break;
			case 3:
			case 6:
				this.vars[17] = 0;
				GameState.huntKills[1]++;
				// In mission 18 the 50 points are paid here and the return skips the shared kill
				// scoring below, so vars[23] is not incremented.
				if (GameState.missionType == 18) {
					String text = GameScreen.formatMoney(50);
					int offsetY = 0;
					GameScreen.enqueueMessage(text,
							GameState.crosshair.posX, offsetY + GameState.crosshair.posY,
							-2, 15, false);
					GameState.score += 50;
					GameState.rangeScore += 50;
					return;
				}
				break;
			// Types 7 and 8 return here, so they never reach the hit count or kill scoring below.
			case 7:
				GameScreen.advanceStage();
				return;
			case 8: {
				String text = GameScreen.formatMoney(50);
				int offsetY = 0;
				GameScreen.enqueueMessage(text,
						GameState.crosshair.posX, offsetY + GameState.crosshair.posY,
						-2, 15, false);
				GameState.score += 50;
			}
			return;
			case 17:
				if (this.vars[17] <= 0) {
					setState(4);
					if (GameState.region == 1) {
						GameState.huntKills[3]++;
					} else {
						GameState.huntKills[2]++;
					}
				} else {
					if (this.vars[23] == 0) {
						if (GameState.region == 1) {
							GameState.huntWounded[3]++;
						} else {
							GameState.huntWounded[2]++;
						}
						// On the first wound, vars[19] = 0 switches to state 3. Otherwise, unless
						// already in mode 7, vars[31] is set to 1 and the state becomes 5; launch
						// later reads vars[31].
						if (this.vars[19] == 0) {
							setState(3);
						} else if (this.mode != 7) {
							this.vars[31] = 1;

							setState(5);
						}
					}
				}
				break;
			default:
				return;
		}
		// vars[23] counts hits that reached this point. On a kill it is stored as the shot count
		// in the trophy record, and a value of 1 marks a one-shot kill.
		this.vars[23]++;
		if (this.vars[17] <= 0) {
			// Types 3 and 6 outside mission 18 always arrive here with health 0, so they score
			// vars[21].
			int points = this.vars[21];
			if (((GameState.missionType == 1) && (this.type == 2) && (this.vars[16] < 130))
					|| ((GameState.missionType == 3) && (this.type == 2)
					&& (GameState.featuredAnimal != this))) {
				points = 0;
			}
			GameState.score += points;
			// A new record needs the category bit set in recordFlags, a stored category not above
			// vars[20], and record 18 below this weight in vars[16].
			if (((1 << this.vars[20] & GameState.recordFlags) != 0)
					&& (GameState.trophyRecords[234] <= this.vars[20])
					&& (GameState.recordScore(18) < this.vars[16])) {
				GameState.trophyRecords[234] = ((byte) this.vars[20]);
				GameState.setRecordScore(18, this.vars[16]);
				GameState.trophyRecords[237] = ((byte) GameState.weapon);
				GameState.trophyRecords[238] = ((byte) this.vars[23]);
				GameState.stampRecordTime(18);
			}
			if ((GameState.missionType != 18) && (points > 0)) {
				int reward = 0;
				int limit = Integer.MAX_VALUE;
				// The mask 0x122 covers categories 1, 5 and 8, which give 15 with limit 15.
				// Category 2 gives 1 with limit 25; 0, 3 and 6 give 5; 4 and 7 give 10; any other
				// category gives 0.
				if ((1 << this.vars[20] & 0x122) != 0) {
					reward = 15;
					limit = 15;
				} else if (this.vars[20] == 2) {
					reward = 1;
					limit = 25;
				} else if ((this.vars[20] == 0) || (this.vars[20] == 6)
						|| (this.vars[20] == 3)) {
					reward = 5;
				} else if ((this.vars[20] == 7) || (this.vars[20] == 4)) {
					reward = 10;
				}
				if (GameState.missionType == 4) {
					limit = 14;
				}
				GameEngine.spawnBonus(reward,
						this, limit);
			}
			// The one-shot message is queued before the money message, and both are placed 20
			// pixels above the crosshair.
			if ((this.type == 2) && (this.vars[23] == 1) && (points > 0)) {
				GameState.oneShotKills++;
				GameScreen.enqueueMessage(
						GameState.text(208), GameState.crosshair.posX,
						GameState.crosshair.posY - 20, -2, 15, false);
			}
			GameScreen.enqueueMessage(
					GameScreen.formatMoney(points), GameState.crosshair.posX,
					GameState.crosshair.posY - 20, -2, 15, false);
		}
	}

	/**
	 * Only types 2, 6 and 17 can return true, and each is excluded in one mission.
	 */
	public final boolean canBeDetected() {
		switch (this.type) {
			case 2:
				if (GameState.missionType != 4) {
					return false;
				}
				break;
			case 6:
				if (GameState.missionType == 18) {
					return false;
				}
				break;
			case 17:
				if (GameState.missionType == 11) {
					return false;
				}
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Its result is cached in vulnerable by update(), and findNearby calls it live.
	 */
	public final boolean canPerform() {
		if (!this.active) {
			return false;
		}
		switch (this.type) {
			case 2:
				return isAttacker();
			case 3:
				return isMovable();
			case 4:
				return true;
			case 6:
				return isPreparing();
			case 7:
				return isNotExploding();
			case 8:
				return isNotFiring();
			case 17:
				return isHostile();
			case 21:
				return true;
			case 26:
				return this.vars[17] >= 0;
			default:
				return false;
		}
	}

	private boolean wantsEngage() {
		// A covered sprite is still engageable only when it is destructible and its health is 0 or
		// below.
		if (!this.active || (this.flags & 0x4) != 0
				|| ((this.covered) && (!this.destructible || (this.vars[17] > 0)))) {
			return false;
		}
		if (GameState.missionType == 13) {
			return false;
		}
		switch (type) {
			case 2:
				return mode != 0 && mode != 7;
			case 3:
				return isMovable();
			case 4:
				return true;
			case 6:
				return isPreparing();
			case 7:
				return isNotExploding();
			case 8:
				return isNotFiring();
			case 17:
				return mode != 0;
			// Type 25 maps its slot to a record index by subtracting 51.
			case 25:
				return GameState.recordScore(slot - 51) > 0;
			case 26:
				return GameState.missionType == 7;
			default:
				return false;
		}
	}

	/**
	 * count is the number of hits the shot may still make. Each case returns it unchanged,
	 * decremented when a hit is consumed, or 0 when the shot is stopped.
	 */
	public final int collideWith(int x, int y, int count, int radius) {
		switch (this.type) {
			case 2:
				count = handleProjectileHit(x, y, count, radius);
				break;
			case 3:
				count = EntityAi.hitMovableInBox(this, x, y, count,
						radius);
				break;
			// A clay target is removed on any hit and pays 10. count is left unchanged, so the
			// shot keeps going.
			case 4: {
				String text = GameScreen.formatMoney(10);
				int offsetY = 0;
				GameScreen.enqueueMessage(
						text, GameState.crosshair.posX, offsetY + GameState.crosshair.posY,
						-2, 15, false);
				GameEngine.spawnSparks(
						10, x, y, -16777216, null, this.frame < 0 && this.frame > 3 ? 0 : 3 - this.frame);
				GameState.removeEntity(this);
				GameState.rangeHits++;
				GameState.rangeScore += 10;
				GameState.score += 10;
				GameState.rangeTargetsActive -= 1;
				break;
			}
			case 6:
				count = hitWandererInBox(x, y, count, radius);
				break;
			case 7:
				count = EntityAi.checkHit(this, count);
				break;
			case 8:
				count = EntityAi.forceHit(this, count);
				break;
			// Type 11 stops the shot only on tile value 2; values 1 and 3 spark and let it pass.
			case 11: {
				switch (EntityAi.getTileValueAt(this, x,
						y)) {
					case 1:
						GameEngine.spawnSparks(10, x,
								y, -8421505, this, 1);
						return count;
					case 2:
						GameEngine.spawnSparks(10, x,
								y, this.vars[6] == 2 ? -12889344
										: -15256553, this, 1);
						return 0;
					// Tile value 3 sparks only at or below the screen height of floor level 0.
					case 3:
						if (y >= EntityAi.toScreenY(this,
								floorLevels[0] << 8)) {
							GameEngine.spawnSparks(
									10, x, y, -7884801, this, 1);
						}
						return count;
					default:
						return count;
				}
			}
			// Type 13 sparks and then falls through into default, which sets count to 0.
			case 13:
				GameEngine.spawnSparks(10, x, y,
						-8168420, this, 1);
			default:
				count = 0;
				break;
			case 17:
				count = handleCollision(x, y, count, radius);
				break;
		}
		return count;
	}

	/**
	 * Types 3 and 6 are handled here; types 2, 7, 8, 17 and 21 delegate to EntityAi; other types
	 * only store the mode. For types 3 and 6, ticks is reset so that each timer counts from entry
	 * into the state.
	 */
	public final void setState(int state) {
		switch (this.type) {
			case 2:
				EntityAi.setActionState(this, state);
				return;
			case 3: {
				this.ticks = 0;
				switch (state) {
					case 0:
						this.vars[11] = 0;
						this.vars[12] = 0;
						setFrame(0);
						this.timer = GameState.randomRange(100, 200);
						break;
					case 1:
						// -5 clears bit 0x4, so a fleeing sprite can be engaged again.
						this.flags &= -5;
						this.vars[11] = (448 + GameState.randomPositive(448));
						this.vars[12] = (-(448 + GameState.randomPositive(448)));
						if (GameState.randomPositive(100) < 50) {
							flip();
						}
						this.timer = GameState.randomRange(10, 20);
						break;
					case 2:
						this.timer = GameState.randomRange(30, 60);
						break;
					case 4: {
						// Reads mode before it is overwritten below: bit 0x2000 is set with a
						// 10-tick timer only when leaving modes 0, 2 or 3, and is cleared
						// otherwise (-8193 clears 0x2000).
						if ((this.mode == 0) || (this.mode == 2) || (this.mode == 3)) {
							this.flags |= 8192;
							this.timer = 10;
						} else {
							this.flags &= -8193;
						}
					}
					break;
					// Returns the sprite to its start position with full health, and sets bit 0x4,
					// which blocks engagement.
					case 5:
						this.flags |= 4;
						this.vars[11] = 0;
						this.vars[12] = 0;
						this.vars[0] = this.vars[2];
						this.vars[1] = this.vars[3];
						this.vars[17] = this.vars[18];
						this.timer = 150;
						break;
					default:
						break;
				}
				this.mode = ((byte) state);
			}
			return;
			case 6: {
				this.ticks = 0;
				switch (state) {
					case 0: {
						this.flags |= 4;
						this.vars[12] = 0;
						this.vars[11] = 0;
						this.vars[17] = this.vars[18];
						// Without bit 0x200, each entry into state 0 uses up one of
						// wandererHidesLeft; with it, a 100-tick timer is set instead.
						if ((this.flags & 512) == 0) {
							wandererHidesLeft -= 1;
						} else {
							this.timer = 100;
						}
					}
					break;
					case 4: {
						this.timer = 4;
					}
					break;
					default: {
					}
				}
				this.mode = ((byte) state);
			}
			return;
			case 7:
				EntityAi.setAlertState(this, state);
				return;
			case 8:
				EntityAi.setFollowState(this, state);
				return;
			case 17:
				EntityAi.setEntityState(this, state);
				return;
			case 21:
				EntityAi.setBehavior(this, state);
				return;
			default:
				this.mode = ((byte) state);
				return;
		}
	}

	/**
	 * Edges count as inside.
	 */
	public static boolean containsPoint(int x, int y, short[] box) {
		if ((x >= box[0]) && (x <= box[2]) && (y >= box[1])
				&& (y <= box[3])) {
			return true;
		}
		return false;
	}

	/**
	 * x, y and radius are in 8.8. vars[9] is set to a marker value and vars[10] to -1 first, so
	 * afterwards they hold the last sampled pixel and image, or show that no part was reached.
	 */
	public final boolean touches(int frameId, int x, int y, int radius) {
		this.vars[9] = 16711935;
		this.vars[10] = -1;
		// The cheap box test against bounds rejects misses before any part is examined; a sprite
		// without animation counts as touched once this test passes.
		if (!EntityAi.isPointInRadiusBox(this.bounds, x, y, radius)) {
			return false;
		}
		if (this.animation == null) {
			return true;
		}
		int partCount = this.animation.getPartCount(frameId);
		int[] partBox = new int[4];
		// Parts are tested from the last index down, and the first opaque pixel found returns
		// immediately.
		for (int part = partCount - 1; part >= 0; part--) {
			this.animation.getPartBounds(partBox, frameId, part, this.posX,
					this.posY, this.flags);
			// Part boxes come back in pixels and are shifted to 8.8 to match x and y.
			partBox[0] <<= 8;
			partBox[1] <<= 8;
			partBox[2] <<= 8;
			partBox[3] <<= 8;
			int image = this.animation.getPartImage(frameId, part);
			if (EntityAi.boxesOverlap(new int[] {
					x - radius, y - radius,
					x + radius, y + radius
			}, partBox)) {
				// Pixel offset of the probe point inside the part's image.
				int localX = x - partBox[0] >> 8;
				int localY = y - partBox[1] >> 8;
				int partFlags = this.animation.getPartFlags(frameId, part);
				this.vars[9] = (this.animation.getPixel(image, localX, localY, partFlags));

				this.vars[10] = (image);
				// An opaque pixel counts as a hit
				if ((this.vars[9] & 0xFF000000) != 0) {
					return true;
				}
			}
		}
		// Overlapping a part box counts as a touch even when every sampled pixel was transparent;
		// only when no part box was overlapped is the result false.
		if (this.vars[10] == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Takes pixel inputs and converts them to 8.8 for touches.
	 */
	public final boolean probeCollision(int x, int y, int radius) {
		if (this.animation == null) {
			return false;
		}
		// A frame of -1 means subFrame is already a raw frame id; otherwise the animation step is
		// resolved to a frame id.
		int frameId = this.subFrame;
		if (this.frame >= 0) {
			frameId = this.animation.animationFrame(this.frame, this.subFrame);
		}
		touches(frameId, x << 8, y << 8, radius << 8);
		// With radius 0 a hit needs a sampled pixel, that is, vars[9] changed from the marker
		// value; with a radius, any overlapped part box is enough.
		if (radius == 0) {
			if (this.vars[9] != 16711935) {
				return true;
			}
			return false;
		}
		if (this.vars[10] != -1) {
			return true;
		}
		return false;
	}

	private boolean isCoveredByOther() {
		if (this.vars == null) {
			return false;
		}
		for (int index = 0; index < occluderCount; index++) {
			// An occluder covers this sprite only when it is on screen, its world Y is greater,
			// and its bounds fully contain this sprite's bounds. An occluder never covers itself,
			// because its Y is not greater than its own.
			if ((occluders[index].onScreen)
					&& (occluders[index].vars[1] > this.vars[1])
					&& (isInside(occluders[index].bounds))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Inverse of projectX: the result stays in 8.8.
	 */
	public static int unprojectX(int screenX, int layer) {
		return (screenX << 8) + EntityAi.adjustDirection(layer) * GameState.cameraFixedX;
	}

	/**
	 * The whole sum is shifted, so cameraY and bobOffsetY enter as pixels, as in projectY; layer
	 * must stay below 4.
	 */
	public static int unprojectY(int screenY, int layer) {
		return (screenY + EntityAi.mirrorIndex(layer) * GameState.cameraY
				+ GameState.bobOffsetY / (4 - layer) << 8);
	}

	/**
	 * vars[4] and vars[5] are updated before the position is converted back to world coordinates.
	 * vars[6] still holds the old layer during those conversions.
	 */
	public final void setLayer(int layer) {
		this.vars[4] = EntityAi.adjustDirection(layer);
		this.vars[5] = EntityAi.mirrorIndex(layer);
		this.vars[0] = EntityAi.toWorldX(this, this.posX);
		this.vars[1] = EntityAi.toWorldY(this, this.posY);
		this.vars[6] = layer;
	}

	/**
	 * vars[14] becomes the layer plus depthOffset, clamped to 0 to 2. For example, layer 1 with
	 * offset 3 gives 2.
	 */
	public final void applyLayerAnimation(int depthOffset) {
		this.vars[14] = (this.vars[6] - 0 + depthOffset);
		if (this.vars[14] < 0) {
			this.vars[14] = 0;
		}
		if (this.vars[14] > 2) {
			this.vars[14] = 2;
		}
		int previous = this.vars[13];
		// Setting vars[13] to -1 makes the animation setters see a change of index, so the frame
		// is picked again with the new size offset.
		this.vars[13] = -1;
		switch (this.type) {
			case 2:
				EntityAi.setAnimation(this, previous, true);
				return;
			case 17:
				setTargetFrame(previous, true);
				break;
			case 21:
				EntityAi.setAnimationAlt(this, previous, true);
				return;
			default:
				break;
		}
	}

	public final boolean isLayerVisible() {
		return GameState.layerHasAnimal[this.vars[6]];
	}

	public final boolean isInAngleRange(int from, int to) {
		// angle() works on a 512-step circle, so multiplying by 180 / 256 gives degrees; 128
		// becomes 90.
		int degrees = GameState.angle(this.posX
				- GameState.crosshair.posX, this.posY - GameState.crosshair.posY) * 180 / 256;
		if (from < to) {
			if ((degrees < from) || (degrees > to)) {
				return false;
			}
		} else if ((degrees < from) && (degrees > to)) {
			return false;
		}
		return true;
	}

	/**
	 * Toggles bit 0; -2 clears it.
	 */
	public final void flip() {
		if (isReversed()) {
			this.flags &= -2;
		} else {
			this.flags |= 1;
		}
	}

	public final boolean isReversed() {
		if ((this.flags & 0x1) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * ticks is set to -2 while the timer and vars[22] are cleared. Only type 2 adds its weight
	 * vars[16] to the bagged total.
	 */
	public final void onDestroyed() {
		GameScreen.enqueueMessage(GameState.text(219),
				this.posX, this.posY, -2, 15, false);
		lastDestroyed = this;
		GameState.huntRetrieved[EntityAi.getTypeCategory(this.type)]++;
		if (this.type == 2) {
			GameState.baggedWeight += this.vars[16];
		}
		this.vars[22] = 0;
		this.timer = 0;
		this.ticks = -2;
		if ((this.type == 17) && (GameScreen.getCurrentScreen() == 10)) {
			GameState.scriptedAnimal = null;
		}
		GameState.redrawFlags |= 32768;
	}

	/**
	 * Moves in 8.8 world units, with posX and posY taken straight from them. Gravity of 64 per
	 * tick is added after moving, so it first takes effect on the next tick.
	 */
	private void updateClayTarget() {
		this.ticks += 1;
		this.vars[0] += this.vars[11];
		this.vars[1] += this.vars[12];
		this.posX = (this.vars[0] >> 8);
		this.posY = (this.vars[1] >> 8);
		this.vars[12] += 64;
		// The target is removed only while it is falling and below floor level 0. The frame is
		// still updated after removal.
		if ((this.vars[12] > 0) && (this.vars[1] > floorLevels[0] << 8)) {
			GameState.removeEntity(this);
			GameState.rangeTargetsActive -= 1;
		}
		int alpha;
		if (this.ticks < 50) {
			alpha = GameState.lerp(0, 255, 0, this.ticks, 50);
		} else {
			alpha = 255;
		}
		// Maps alpha 0 to 255 onto frames 0 to 3; full alpha 255 gives 255 * 4 / 256 = 3.
		setFrame(alpha * 4 / 256);
	}

	/**
	 * Drops the hit boxes, so clearHits must run before addHitBox is used again; launch does this.
	 * Each type is then placed again around savedPlayerX/Y and given a fresh state.
	 */
	public final void respawn() {
		this.hitBoxes = null;
		this.hitBoxCount = 0;
		switch (this.type) {
			case 2: {
				// On screen 3 with a featured animal, every other type 2 sprite is removed instead
				// of respawned.
				if (GameScreen.getCurrentScreen() == 3
						&& (GameState.featuredAnimal != null) && (this != GameState.featuredAnimal)) {
					GameState.removeEntity(this);
					return;
				}
				// The pointer sprite in mission 10 returns early: its hit boxes have been dropped,
				// but nothing else changes.
				if ((GameState.missionType == 10) && (GameState.pointerSprite == this)) {
					return;
				}
				this.vars[28] = GameState.randomRange(0, 512);
				initTrail();

				this.target = null;
				if (this.vars[17] <= 0) {
					GameState.removeEntity(this);
				} else {
					this.vars[30] = getTier();

					// Size class from weight: (weight - 65) / 60, clamped to 0 to 2. A weight of
					// 150 gives 1.
					this.vars[14] = ((this.vars[16] - 65) / 60);

					this.vars[14] =
							((this.vars[14] < 0) ? 0
									: this.vars[14] > 2 ? 2 : this.vars[14]);

					// Roaming speed is 200 / (4 - size), so 50, 66 or 100. The speed cap vars[27]
					// is 256 above it.
					this.vars[26] = (200 / (4 - this.vars[14]));

					this.vars[27] = (this.vars[26] + 256);
					if (this.active) {
						int angle = GameState.randomRange(0, 512);

						// Spawns 7.5 or 15 pixels from savedPlayerX/Y in 8.8 fixed point.
						int distance = (1 + GameState.randomPositive(2)) * 1920;

						this.posX =
								(GameState.savedPlayerX + (GameState.cos(angle) * distance >> 8));

						this.posY =
								(GameState.savedPlayerY + (GameState.sin(angle) * distance >> 8));
						setState(17);
					} else if (this.mode == 7) {
						// An inactive sprite in mode 7 reappears at half the smallest spawn
						// distance, already chasing the player.
						int angle = GameState.randomRange(0, 512);

						this.posX =
								(GameState.savedPlayerX + (GameState.cos(angle) * 960 >> 8));

						this.posY =
								(GameState.savedPlayerY + (GameState.sin(angle) * 960 >> 8));
						this.target = GameState.player;
						setState(18);

						// active must be true before the loop, because tick() returns at once for
						// inactive sprites; the 10 ticks move the sprite ahead of its new
						// position.
						this.active = true;
						for (int step = 0; step < 10; step++) {
							tick();
						}
					} else {
						setState(17);
					}
				}
			}
			break;
			case 17: {
				// A type 17 sprite with no health left is removed, but it still falls through to
				// the final active assignment.
				if (this.vars[17] <= 0) {
					GameState.removeEntity(this);
					break;
				}
				if ((this.active) || (GameState.missionType == 7)) {
					int angle = GameState.randomRange(0, 512);
					int distance = (1 + GameState.randomPositive(2)) * 1920;
					this.posX = (GameState.savedPlayerX + (GameState.cos(angle) * distance >> 8));

					this.posY = (GameState.savedPlayerY + (GameState.sin(angle) * distance >> 8));
				}
				this.vars[28] = GameState.randomRange(0, 512);
				// In mission 7 the scripted animal follows the player in state 12 with a fresh
				// trail; every other type 17 sprite starts roaming in state 10.
				if ((GameState.missionType == 7) && (GameState.scriptedAnimal == this)) {
					initTrail();
					this.target = GameState.player;
					setState(12);
				} else {
					setState(10);
				}
			}
			break;
			case 26:
				// The stored pixel position is restored in 8.8, the units tick uses when comparing
				// with the player.
				this.posX = (this.vars[31] << 8);
				this.posY = (this.vars[32] << 8);
				break;
			default:
				break;
		}
		this.active = true;
	}

	public final void clearHits() {
		this.hitBoxCount = 0;
		this.hitBoxes = new short[20][];
		for (int index = 0; index < 20; index++) {
			this.hitBoxes[index] = new short[5];
		}
	}

	/**
	 * Moves a roaming type 2 or 17 sprite into the layered view. offset is the heading relative to
	 * the bearing from the player to the sprite, in -256 to 256, and it spreads the start X across
	 * the layer's radius.
	 */
	public final void launch(int heading) {
		if ((this.type != 2) && (this.type != 17)) {
			return;
		}
		this.trailX = null;
		this.trailY = null;
		this.trailIndex = 0;
		long distanceSq = GameState.scaledDistanceSquared(this.posX, this.posY,
				GameState.player.posX, GameState.player.posY);
		int offset =
				angleDelta(heading,
						GameState.angle(this.posX
								- GameState.player.posX, this.posY - GameState.player.posY));
		if (this.nearby != null) {
			for (int index = 0; index < this.nearby.length; index++) {
				this.nearby[index] = null;
			}
			this.nearbyCount = 0;
		}

		clearHits();
		switch (this.type) {

			case 2: {
				// Sprites closer than the 14400 scaled squared distance go to layer 1, others to
				// layer 0.
				int layer = distanceSq < 14400L ? 1 : 0;
				setLayer(layer);
				applyLayerAnimation(0);
				// Starts from the screen centre and shifts by radius * offset / 256: with radius
				// 60 and offset 128, it starts 30 pixels left of centre.
				this.vars[0] =
						(EntityAi.toWorldX(this, 64) - (radii[layer] << 8) * offset / 256);
				this.vars[1] = (layerBaseY[layer] << 8);

				// The chosen X is moved to a free spot by the layer's tile sprite, so
				// tileLayers[layer] must be set.
				this.vars[0] =
						EntityAi.toWorldX(this, tileLayers[layer].computeAim(this,
								EntityAi.toScreenX(this, this.vars[0]), this.vars[1], 3));

				this.vars[12] = 0;
				this.target = null;
				setState(3);
				animalsInView += 1;
			}
			return;
			case 17:
				setLayer(0);
				applyLayerAnimation(0);

				this.vars[1] = (layerBaseY[0] << 8);
				this.vars[12] = 0;

				// In mission 21 with a nearbyCover present the fighter is dropped and the launch count
				// stays unchanged.
				if ((GameState.missionType == 21) && (GameState.nearbyCover != null)) {
					GameState.removeEntity(this);
					birdsInView--;
				} else {
					// A sprite flagged in vars[31] by takeHit or updateBird launches at the screen
					// centre in state 6; the others are spread by offset and start in state 2.
					if (this.vars[31] == 1) {
						this.vars[0] =
								EntityAi.toWorldX(this, tileLayers[0].computeAim(
										this, 64, this.vars[1], 3));
						setState(6);
					} else {
						this.vars[0] =
								EntityAi.toWorldX(this, 64) - (radii[0] << 8) * offset / 256;
						this.vars[0] =
								EntityAi.toWorldX(this, tileLayers[0].computeAim(
										this, EntityAi.toScreenX(this, this.vars[0]), this.vars[1], 3));
						this.target = null;
						setState(2);
					}
				}

				this.posY = EntityAi.toScreenY(this, this.vars[1]);
				birdsInView += 1;
				break;

			default:
				break;
		}
	}

	/**
	 * Headings use a 512-step circle, and the result is folded into -256 to 256: 10 against 500
	 * gives -490, then +22.
	 */
	private static int angleDelta(int first, int second) {
		int delta = (first & 0x1ff) - (second & 0x1ff);

		if (delta > 256) {
			delta -= 512;
		}

		if (delta < -256) {
			delta += 512;
		}
		return delta;
	}

	/**
	 * Stores the current heading in 0 to 511 and an unwrapped target, so that the easing in
	 * updateSeek and updateBird turns the short way. With current 500 and heading 10, the target
	 * becomes 522.
	 */
	public final void turnTowards(int heading) {
		int wanted = heading & 0x1ff;
		int current = this.vars[28] & 0x1ff;
		int delta = wanted - current;

		if (delta > 256) {
			wanted -= 512;
		}
		if (delta < -256) {
			wanted += 512;
		}
		this.vars[28] = current;
		this.vars[29] = wanted;
	}

	/**
	 * Weights above 185 give 8, above 125 give 4, and others 0. These cut points differ from those
	 * of getSpeedTier.
	 */
	public final int getTier() {
		if (this.vars[16] > 185) {
			return 8;
		}
		if (this.vars[16] > 125) {
			return 4;
		}
		return 0;
	}

	/**
	 * Top-down movement in 8.8 units. Types 2 and 17 get their velocity from their AI, and type 1
	 * gets it from the keys. Type 26 only checks how close the player is, and other types return
	 * before the position changes.
	 */
	public final void tick() {
		if (!this.active) {
			return;
		}
		this.ticks += 1;
		switch (this.type) {
			case 1: {
				// Velocity ramps by 32 per tick toward plus or minus 160 while a direction group
				// is held, and drops to 0 at once on release.
				if ((GameState.keysHeld & 0x1092) != 0) {
					this.vars[11] -= 32;
					if (this.vars[11] < -160) {
						this.vars[11] = -160;
					}
				} else if ((GameState.keysHeld & 0x2248) != 0) {
					this.vars[11] += 32;
					if (this.vars[11] > 160) {
						this.vars[11] = 160;
					}
				} else {
					this.vars[11] = 0;
				}

				if ((GameState.keysHeld & 0x40E) != 0) {
					this.vars[12] -= 32;

					if (this.vars[12] < -160) {
						this.vars[12] = -160;
					}
				} else if ((GameState.keysHeld & 0xB80) != 0) {
					this.vars[12] += 32;
					if (this.vars[12] > 160) {
						this.vars[12] = 160;
					}
				} else {
					this.vars[12] = 0;
				}

				// Facing is rounded to one of 8 directions. Adding 32 centres each 64-step sector:
				// an angle of 500 becomes 532 & 511 = 20, which is direction 0.
				if ((this.vars[11] != 0) || (this.vars[12] != 0)) {
					this.vars[28] =
							((GameState.angle(this.vars[11],
									this.vars[12]) + 32 & 0x1FF) / 64);
				}
			}
			break;

			case 2: {
				updateSeek();
			}
			break;

			case 17: {
				updateBird();
			}
			break;

			case 26: {
				if (GameState.scaledDistanceSquared(this.posX, this.posY,
						GameState.player.posX, GameState.player.posY) < 57600L) {
					GameState.coverNearby = true;
				}
			}
			return;

			default:
				return;
		}

		// All sprites reaching this point are clamped to x 768 to 32000 and y 7680 to 33280. For
		// types 2 and 17, both the current and the target heading are also snapped to a fixed
		// value that depends on the edge hit and on which half circle the heading was in.
		this.posX += this.vars[11];
		this.posY += this.vars[12];
		if ((this.type == 2) || (this.type == 17)) {
			// Bounce off the play area edges
			if (this.posX < -512 + 1280) {
				this.posX = (-512 + 1280);
				this.vars[29] = (this.vars[28] =
						((this.vars[28] & 0x1FF) < 256 ? 103 : 409));
			}
			if (this.posX > 32768 - 768) {
				this.posX = (32768 - 768);
				this.vars[29] = (this.vars[28] =
						((this.vars[28] & 0x1FF) < 256 ? 153 : 359));
			}
			if (this.posY < -512 + 8192) {
				this.posY = (-512 + 8192);
				this.vars[29] = (this.vars[28] =
						((this.vars[28] - 128 & 0x1FF) < 256 ? 231 : 25));
			}
			if (this.posY > 32768 + 512) {
				this.posY = (32768 + 512);
				this.vars[29] = (this.vars[28] =
						((this.vars[28] - 128 & 0x1FF) < 256 ? 281 : -25));
			}
		} else if (this.type == 1) {
			if (this.posX < -512 + 1280) {
				this.posX = (-512 + 1280);
			}
			if (this.posX > 32768 - 768) {
				this.posX = (32768 - 768);
			}
			if (this.posY < -512 + 8192) {
				this.posY = (-512 + 8192);
			}
			if (this.posY > 32768 + 512) {
				this.posY = (32768 + 512);
			}
		}
	}

	/**
	 * The arrays are allocated on first use and reused afterwards; every slot is reset to -1.
	 */
	private void initTrail() {
		if (this.trailX == null) {
			this.trailX = new short[15];
			this.trailY = new short[15];
		}
		for (int index = 0; index < 15; index++) {
			this.trailX[index] =
					(this.trailY[index] = -1);
		}
		this.trailIndex = 0;
	}

	/**
	 * Needs initTrail first, since launch sets the arrays to null. When full, the oldest pixel
	 * position is overwritten.
	 */
	private void recordTrail() {
		this.trailX[this.trailIndex] = ((short) (this.posX >> 8));
		this.trailY[this.trailIndex] = ((short) (this.posY >> 8));
		this.trailIndex += 1;
		if (this.trailIndex >= 15) {
			this.trailIndex = 0;
		}
	}

	/**
	 * Width and height become right and bottom. Values are cut to short, and there is no check
	 * that a 21st box or a null array fails.
	 */
	public final void addHitBox(int x, int y, int width, int height, int id) {
		this.hitBoxes[this.hitBoxCount][0] = ((short) x);
		this.hitBoxes[this.hitBoxCount][1] = ((short) y);
		this.hitBoxes[this.hitBoxCount][2] = ((short) (x + width));
		this.hitBoxes[this.hitBoxCount][3] = ((short) (y + height));
		this.hitBoxes[this.hitBoxCount][4] = ((short) id);
		this.hitBoxCount += 1;
	}

	/**
	 * Returns the array index of the first box with this id, unlike findHitBoxAt, which returns
	 * the id.
	 */
	public final int findHitBox(int id) {
		for (int index = 0; index < this.hitBoxCount; index++) {
			if (this.hitBoxes[index][4] == id) {
				return index;
			}
		}
		return -1;
	}

	public final void updateVisual() {
		if (this.active) {
			EntityAi.drawAt(this, this.posX, this.posY);
		}
	}

	/**
	 * Plays the current animation once and deactivates the sprite when it ends.
	 */
	public final void checkRemoval() {
		if (this.active) {
			EntityAi.advanceAnimation(this);
			if (isAtFrameEnd()) {
				this.active = false;
			}
		}
	}

	/**
	 * Called on a tile sprite. It finds the screen X nearest to screenX where the other sprite's
	 * box does not overlap blocked tiles at worldY.
	 */
	public final int computeAim(Sprite2 other, int screenX, int worldY, int layer) {
		EntityAi.updateBounds(other);

		// The other sprite's box, as pixel offsets from its own position, so it can be placed at
		// any candidate X.
		int left = (other.bounds[0] >> 8) - other.posX;

		int top = (other.bounds[1] >> 8) - other.posY;

		int right = (other.bounds[2] >> 8) - other.posX;

		int bottom = (other.bounds[3] >> 8) - other.posY;

		// Offsets from this layer sprite's world origin, in 8.8.
		int deltaX = EntityAi.toWorldX(this, screenX) - this.vars[0];
		int deltaY = worldY - this.vars[1];

		// Layer 3 skips the search, and so does a spot that is already free.
		if ((this.vars[6] != 3)
				&& (EntityAi.checkTileRegion(this,
						left + (deltaX >> 8), top + (deltaY >> 8), right + (deltaX >> 8), bottom + (deltaY >> 8), layer))) {
			// Search left and right for the nearest free spot
			int leftX = deltaX;
			do {
				// Steps outward by 938 in 8.8, a little over 3.6 pixels, on each side until the
				// box is free.
				leftX -= 938;
			} while (EntityAi.checkTileRegion(
					this, left + (leftX >> 8), top + (deltaY >> 8), right + (leftX >> 8),
					bottom + (deltaY >> 8), layer));
			int rightX = deltaX;
			do {
				rightX += 938;
			} while (EntityAi.checkTileRegion(
					this, left + (rightX >> 8), top + (deltaY >> 8), right + (rightX >> 8),
					bottom + (deltaY >> 8), layer));
			// Picks the nearer side; on a tie the left spot is used.
			deltaX = deltaX - leftX > rightX - deltaX ? rightX : leftX;
		}
		return EntityAi.toScreenX(this, deltaX + this.vars[0]);
	}

	/**
	 * A negative index gives an empty tile of the given width and height 0. The layer's base Y and
	 * wrap radius are derived from the tile size.
	 */
	public final void initSprite(int index, int x, int top, int width, int value, int bottom) {
		if (index >= 0) {
			this.currentTile = this.tileData[index];
			this.tileWidth = this.tileWidths[index];
			this.tileHeight = this.tileHeights[index];
		} else {
			this.currentTile = null;
			this.tileWidth = width;
			this.tileHeight = 0;
		}
		this.area = (this.tileWidth * this.tileHeight);
		int span = bottom - top;
		int center = top + this.tileHeight * 11 / 2;
		// The cast to short changes nothing unless center is outside the short range, so baseTop
		// is normally top and base equals bottom.
		int baseTop = top + ((short) center - center);
		int base = span + baseTop;
		this.vars[0] = (x << 8);
		this.vars[1] = (baseTop << 8);
		this.vars[3] = value;
		layerBaseY[this.vars[6]] = base;
		// The wrap radius is tileWidth * 11 / 2; a width of 20 gives 110. applyMotion and launch
		// read it.
		radii[this.vars[6]] = (this.tileWidth * 11 / 2);

		EntityAi.updatePosition(this);
	}

	private int handleProjectileHit(int x, int y, int count, int radius) {
		// The hit-box id must be stored before takeHit, because shotDamage reads vars[24].
		this.vars[24] = findHitBoxAt(x, y, radius);
		if ((isAttacker())
				&& (this.vars[24] >= 0)) {
			takeHit();
			GameScreen.setOverlay(x, y);
			count--;
		}
		return count;
	}

	public final boolean isAttacker() {
		if ((this.mode != 8) && (this.mode != 0) && (this.mode != 7)) {
			return true;
		}
		return false;
	}

	public final boolean isDefeatable() {
		if ((this.mode != 11) && (this.mode != 6)
				&& (this.mode != 7) && (this.mode != 10)) {
			return false;
		}
		return true;
	}

	public final boolean isWalker() {
		if ((this.mode != 6) && (this.mode != 7)) {
			return false;
		}
		return true;
	}

	/**
	 * Mode 17 roams and looks for the player or type 17 sprites nearby; mode 18 keeps its target
	 * until the timer runs out. Both modes then ease the heading, derive the velocity and clamp
	 * the position.
	 */
	private void updateSeek() {

		switch (this.mode) {
			case 17: {
				// The neighbour list is rebuilt only every 32 ticks. The player goes in first when
				// it is within range, then other type 2 and 17 sprites until the list is full.
				if ((this.ticks & 0x1f) == 0) {
					this.nearbyCount = 0;
					if (GameState.scaledDistanceSquared(this.posX, this.posY,
							GameState.player.posX, GameState.player.posY) < 640000L) {
						this.nearby[(this.nearbyCount++)] = GameState.player;
					}
					for (Sprite2 other = GameState.entityHead; other != null; other = other.next) {
						if (((other.type == 2) || (other.type == 17)) && (other != this)
								&& (GameState.scaledDistanceSquared(this.posX, this.posY,
								other.posX, other.posY) < 640000L)
								&& (this.nearbyCount < this.nearby.length)) {
							this.nearby[(this.nearbyCount++)] = other;
						}
					}
				}
				if (this.target != null) {
					turnTowards(GameState.angle(this.target.posX
							- this.posX, this.target.posY - this.posY));

					long distance =
							GameState.distance(this.posX, this.posY,
									this.target.posX, this.target.posY);

					// Speed follows distance with smoothing. A distance of 4000 with an old speed
					// of 100 gives (4000 + 500 - 3072) / 10 = 142, clamped to 0 to vars[27].
					this.vars[25] = ((int) distance + 5 * this.vars[25] - 3072) / 10;

					if (this.vars[25] > this.vars[27]) {
						this.vars[25] = this.vars[27];
					}
					if (this.vars[25] < 0) {
						this.vars[25] = 0;
					}
				}
				for (int index = 0; index < this.nearbyCount; index++) {
					Sprite2 other;
					if (((other = this.nearby[index]).type != 1 && other.type != 17)
							|| GameState.scaledDistanceSquared(this.posX, this.posY,
							other.posX, other.posY) >= 6400L) {
						// Keep apart from others chasing the same target
						if ((this.target != null) && (other.type == 2)
								&& (other.target == this.target)
								&& (GameState.scaledDistanceSquared(this.posX, this.posY,
								other.posX, other.posY) < 16384L)) {
							int away = GameState.angle(
									this.posX - other.posX, this.posY - other.posY);

							this.posX += GameState.cos(away) * 1 / 2;

							this.posY += GameState.sin(away) * 1 / 2;
						}
					} else {
						// In mission 23, reaching the player while no transition is running
						// schedules the exit.
						if ((GameState.missionType == 23) && (GameState.transitionTimer < 0)
								&& (other.type == 1)) {
							GameState.zoomAvailable = false;
							GameScreen.scheduleExit(false, 178, 20);
						}
						this.target = other;
						setState(18);
					}
				}
				// With no target, each time the timer elapses the speed returns to the roaming
				// speed and the heading turns by a random amount.
				if ((this.target == null) && (this.ticks >= this.timer)) {
					this.timer = (GameState.randomRange(40, 80) + this.ticks);
					this.vars[25] = this.vars[26];
					turnTowards(this.vars[28]
							+ GameState.randomAround(-128, 128) / 2);
				}
				// Roaming records a trail point every 15 ticks, chasing every 5.
				if (this.ticks % 15 == 0) {
					recordTrail();
				}
			}
			break;
			case 18:
				if (this.ticks >= this.timer) {
					setState(17);
				}
				if (this.ticks % 5 == 0) {
					recordTrail();
				}
				break;
			default:
				break;
		}
		// Moves a tenth of the remaining turn per tick, toward the unwrapped target set by
		// turnTowards.
		this.vars[28] += (this.vars[29] - this.vars[28]) / 10;

		this.vars[11] =
				(GameState.cos(this.vars[28]) * this.vars[25] >> 8);

		this.vars[12] =
				(GameState.sin(this.vars[28]) * this.vars[25] >> 8);
		if (this.posX < -512 + 1280) {
			this.posX = (-512 + 1280);
		}
		if (this.posX > 32768 - 768) {
			this.posX = (32768 - 768);
		}
		if (this.posY < -512 + 8192) {
			this.posY = (-512 + 8192);
		}
		if (this.posY > 32768 + 512) {
			this.posY = (32768 + 512);
		}
	}

	/**
	 * Weights below 124 give 0, below 184 give 1, and the rest give 3.
	 */
	public final int getSpeedTier() {
		int tier;
		if (this.vars[16] < 124) {
			tier = 0;
		} else if (this.vars[16] < 184) {
			tier = 1;
		} else {
			tier = 3;
		}
		return tier;
	}

	private int handleCollision(int x, int y, int count, int radius) {
		this.vars[24] = findHitBoxAt(x, y, radius);
		// In mode 7, only a hit inside the boxes with id 0 or 1 counts. It always uses up a shot
		// hit, and it kills outright unless on screen 10 without weapon 2.
		if (this.mode == 7) {
			int first = findHitBox(0);
			int second = findHitBox(1);
			if (((first >= 0) && (containsPoint(
					x, y, this.hitBoxes[first])))
					|| ((second >= 0) && (containsPoint(
					x, y, this.hitBoxes[second])))) {
				if ((GameScreen.getCurrentScreen() != 10)
						|| (GameState.weapon == 2)) {
					this.vars[17] = 0;
				}
				takeHit();
				return count - 1;
			}
		} else if ((isHostile())
				&& (this.vars[24] >= 0)) {
			takeHit();
			count--;
		}
		return count;
	}

	private boolean isHostile() {
		if ((this.mode != 0) && (this.mode != 4)) {
			return true;
		}
		return false;
	}

	public final void setTargetFrame(int animationIndex, boolean changed) {
		int offset = 0;
		// Size class and vars[19] choose the offset into the animation set: size 0 gives 8, or 24
		// when vars[19] is 0; sizes 1 and 2 give 0, or 16.
		switch (this.vars[14]) {
			case 0:
				offset = 8;
				if (this.vars[19] == 0) {
					offset = 24;
				}
				break;
			case 1:
				offset = 0;
				if (this.vars[19] == 0) {
					offset = 16;
				}
				break;
			case 2:
				offset = 0;
				if (this.vars[19] == 0) {
					offset = 16;
				}
				break;
			default:
				break;
		}
		// Replaying an ended animation without a change holds its last step instead of restarting
		// it. A new index, or an ended one marked as changed, starts from step 0.
		if ((this.vars[13] == animationIndex) && (isAtFrameEnd()) && (!changed)) {
			this.frame = (animationIndex + offset);
			this.subFrame = (this.animation.animationLength(this.frame) - 1);
		} else if ((isAtFrameEnd()) || (this.vars[13] != animationIndex)) {
			this.vars[13] = animationIndex;
			setFrame(offset + animationIndex);
		}
		this.frameChanged = changed;
	}

	/**
	 * Returns the first on-screen sprite of the wanted type on the same layer that passes
	 * canPerform and is less than 384 apart in posX, or null. It also returns null when this
	 * sprite is off screen.
	 */
	public final Sprite2 findNearby(int wantedType) {
		Sprite2 other = GameState.entityHead;
		if (!this.onScreen) {
			return null;
		}
		for (; other != null; other = other.next) {
			if ((other.type == wantedType) && (other.canPerform())
					&& (other.vars[6] == this.vars[6])
					&& (other.onScreen)
					&& (GameState.abs(other.posX - this.posX) < 384)) {
				return other;
			}
		}
		return null;
	}

	/**
	 * Mode 10 roams and picks prey, mode 11 closes in on the target, and mode 12 wanders while
	 * leaving a trail. All modes then ease the heading five times faster than updateSeek and clamp
	 * the position.
	 */
	private void updateBird() {
		switch (this.mode) {
			case 10: {
				// Every 32 ticks the nearest type 2 sprite replaces the target if it is closer
				// than the current one, or within range when there is none. The last type 17
				// sprite in range is remembered as a neighbour.
				if ((this.ticks & 0x1F) == 0) {
					long closest;
					if (this.target == null) {
						closest = 640000L;
					} else {
						closest = GameState.scaledDistanceSquared(this.posX,
								this.posY, this.target.posX, this.target.posY);
					}
					Sprite2 neighbour = null;
					for (Sprite2 other = GameState.entityHead; other != null; other =
							other.next) {
						if (other.type == 2) {
							long distance;
							if ((distance = GameState.scaledDistanceSquared(this.posX,
									this.posY, other.posX, other.posY)) < closest) {
								this.target = other;
								closest = distance;
							}
						} else if ((other.type == 17) && (other != this)
								&& (GameState.scaledDistanceSquared(this.posX,
								this.posY, other.posX, other.posY) < 640000L)) {
							neighbour = other;
						}
					}
					// Only sprites with vars[19] = 1 can choose the player, and only when it is
					// nearer than the best prey.
					if (this.vars[19] == 1) {
						Sprite2 player = GameState.player;
						if (GameState.scaledDistanceSquared(this.posX,
								this.posY, player.posX, player.posY) < closest) {
							this.target = player;
						}
					}
					// Heads away from the neighbour, since the angle runs from the neighbour to
					// this sprite.
					if (neighbour != null) {
						turnTowards(GameState.angle(this.posX
								- neighbour.posX, this.posY - neighbour.posY));
					}
				}
				// A type 2 target is made to chase this sprite back before this sprite switches to
				// mode 11.
				if ((this.target != null)
						&& (GameState.scaledDistanceSquared(this.posX, this.posY,
						this.target.posX, this.target.posY) < 102400L)
						&& ((this.vars[19] == 1) || (this.target.type != 1))) {
					if (this.target.type == 2) {
						this.target.target = this;
						this.target.setState(18);
					}
					setState(11);
				} else if (this.ticks >= this.timer) {
					this.timer = (GameState.randomRange(40, 80) + this.ticks);
					this.vars[25] =
							(GameState.region == 1 ? 160 : 80);
					turnTowards(this.vars[28]
							+ GameState.randomAround(-128, 128));
				}
			}
			break;
			case 11:
				turnTowards(GameState.angle(this.target.posX
						- this.posX, this.target.posY - this.posY));

				if (GameState.scaledDistanceSquared(this.posX, this.posY,
						this.target.posX, this.target.posY) < 16384L) {
					// Catching the player flags vars[31] and changes the game state; the return
					// skips the velocity update for this tick.
					if (this.target.type == 1) {
						this.vars[31] = 1;
						GameState.enterHuntView();
						GameState.setState(11);
						return;
					}
					// Catching a type 2 sprite removes it and lowers the large or small animal
					// count according to its vars[19].
					if (this.target.type == 2) {
						if (this.target.vars[19] == 1) {
							largeAnimalCount -= 1;
						} else {
							smallAnimalCount -= 1;
						}
						GameState.removeEntity(this.target);
						setState(10);
					}
				}
				if (this.ticks >= this.timer) {
					setState(10);
				}
				break;
			case 12:
				if (this.ticks >= this.timer) {
					this.timer = (GameState.randomRange(40, 80) + this.ticks);
					this.vars[25] =
							(GameState.region == 1 ? 160 : 80);
					turnTowards(this.vars[28]
							+ GameState.randomAround(-128, 128));
				}
				if (this.ticks % 5 == 0) {
					recordTrail();
				}
				break;
			default:
				break;
		}
		// Moves a fifth of the remaining turn per tick.
		this.vars[28] += (this.vars[29] - this.vars[28]) / 5;
		this.vars[11] =
				(GameState.cos(this.vars[28]) * this.vars[25] >> 8);

		this.vars[12] =
				(GameState.sin(this.vars[28]) * this.vars[25] >> 8);
		if (this.posX < -512 + 1280) {
			this.posX = (-512 + 1280);
		}
		if (this.posX > 32768 - 768) {
			this.posX = (32768 - 768);
		}
		if (this.posY < -512 + 8192) {
			this.posY = (-512 + 8192);
		}
		if (this.posY > 32768 + 512) {
			this.posY = (32768 + 512);
		}
	}

	public final boolean isMovable() {
		if ((this.mode != 5) && (this.mode != 4)) {
			return true;
		}
		return false;
	}

	private boolean isPreparing() {
		if ((this.mode != 1) && (this.mode != 2) && (this.mode != 3)) {
			return false;
		}
		return true;
	}

	private int hitWandererInBox(int x, int y, int count, int radius) {
		// vulnerable comes from the last update() call. The pixel inputs are shifted to 8.8 to
		// match bounds.
		if ((this.vulnerable)
				&& (overlapsBox(x << 8, y << 8, radius << 8, radius << 8))) {
			GameEngine.spawnDust(10, -16777216, this);
			setState(4);
			takeHit();
			return count - 1;
		}
		return count;
	}

	public final void setPosition(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
	}

	/**
	 * An unchanged frame keeps its step and timer, so it can be called every tick without
	 * restarting the animation.
	 */
	public final void setFrame(int frame) {
		if (frame != this.frame) {
			this.frame = frame;
			this.subFrame = 0;
			this.frameTimer = 0;
			this.frameChanged = true;
		}
	}

	/**
	 * A frame of -1 or a missing animation counts as ended.
	 */
	public final boolean isAtFrameEnd() {
		if ((this.frame == -1) || (this.animation == null)) {
			return true;
		}
		// Only the last step can end; the duration is scaled as in computeX.
		if (this.subFrame != this.animation.animationLength(this.frame) - 1) {
			return false;
		}
		int duration = this.animation.getFrameDuration(this.frame, this.subFrame)
				* GameState.slowMotionFactor;
		if (((this.flags & 64) != 0)
				&& (duration / GameState.difficulty > 0)) {
			duration /= GameState.difficulty;
		}
		// A zero duration ends as soon as the last step is reached; otherwise frameTimer must
		// reach duration - 1, so with duration 6 that is at 5.
		if ((duration != 0) && (this.frameTimer < duration - 1)) {
			return false;
		}
		return true;
	}

	public final boolean isNotExploding() {
		if ((this.mode != 1) && (this.mode != 7)) {
			return true;
		}
		return false;
	}

	private boolean isNotFiring() {
		if ((this.mode != 4) && (this.mode != 5)) {
			return true;
		}
		return false;
	}
}
