/*
 * Runs the per-tick behaviour, placement and drawing of Sprite2 objects as static methods. Several
 * families of state machines read a sprite's mode, ticks and timer and change mode through the
 * sprite's setState. The set methods here prepare the new mode's timer, speeds (vars[11],
 * vars[12]), frame and target, and write the mode after their own case. Positions exist twice:
 * world x and y in 1/256-pixel units in vars[0] and vars[1], and screen pixels in posX and posY,
 * converted with camera offsets and per-layer factors. Tile grids of 11-pixel cells with six
 * sub-cell bits are probed so sprites react to type-3 tiles. Static fields of GameState and
 * Sprite2 carry the shared state: companion, tile layers, floor lines and population counters.
 */
import javax.microedition.lcdui.Graphics;

public final class EntityAi {

    /**
     * Clears the effect list and the instance pool, and the layer slots too unless p_keepSlots is
     * set. The previousSprite and lastDestroyed links are dropped, so no stale sprite is held after a
     * reset.
     */
    public static void resetEntityPools(boolean p_keepSlots) {
        GameState.effectCount = 0;
        for (int i = 0; i < GameState.effectSprites.length; i++) {
            GameState.effectSprites[i] = null;
        }
        Sprite2.occluderCount = 0;
        for (int i = 0; i < Sprite2.occluders.length; i++) {
            Sprite2.occluders[i] = null;
        }
        // Without p_keepSlots every tileLayers entry becomes null. The tile probes, jump planning
        // and drawing in this class read tileLayers entries directly, so those entries must be set
        // again before any of that runs.
        if (!p_keepSlots) {
            for (int i = 0; i < Sprite2.tileLayers.length; i++) {
                Sprite2.tileLayers[i] = null;
            }
        }
        Sprite2.previousSprite = null;
        Sprite2.lastDestroyed = null;
    }

    /**
     * Inverse of toWorldX apart from the dropped low 8 bits: it takes a 1/256-pixel world x and
     * returns a screen pixel x. The arithmetic shift rounds toward negative infinity, so a result
     * of -0.5 pixel becomes -1.
     */
    public static int toScreenX(Sprite2 p_sprite, int p_x) {
        // The subtraction happens before the shift, because >> binds looser than - and *. The
        // layer scroll (cameraFixedX times the layer factor in vars[4]) is taken off in 1/256 pixel
        // units before the whole result drops to pixels. For example, p_x = 5120, cameraFixedX = 2,
        // vars[4] = 256 gives (5120 - 512) >> 8 = 18.
        return p_x - GameState.cameraFixedX * p_sprite.vars[4] >> 8;
    }

    /**
     * Takes a 1/256-pixel world y and returns a screen pixel y, inverting toWorldY apart from
     * truncation. Example: p_y = 25600, cameraY = 3, vars[5] = 2, bobOffsetY = 6, vars[6] = 1
     * gives 100 - 6 - 6 / 3 = 92.
     */
    public static int toScreenY(Sprite2 p_sprite, int p_y) {
        // Only p_y is shifted to pixels here; the scroll terms are already in pixels. vars[6] is
        // the layer and must never be 4, or the bobOffsetY division divides by zero. A higher layer
        // divides bobOffsetY by less, so it moves more.
        return (p_y >> 8) - GameState.cameraY * p_sprite.vars[5] -
               GameState.bobOffsetY / (4 - p_sprite.vars[6]);
    }

    /**
     * Builds a square of side 2 * p_radius centred on the point and hands it to boxesOverlap, so
     * touching edges do not count. Example: point (10, 10) with radius 2 gives [8, 8, 12, 12], and
     * an entity box that starts at x 12 is not hit.
     */
    public static boolean isPointInRadiusBox(int[] p_entityBox, int p_x, int p_y, int p_radius) {
        return boxesOverlap(p_entityBox, new int[]{
            p_x - p_radius, p_y - p_radius, p_x + p_radius, p_y + p_radius
        });
    }

    /**
     * Boxes are [left, top, right, bottom]. Left and top may equal the container's, but right and
     * bottom must be strictly smaller, so [0, 0, 10, 10] is not inside the container [0, 0, 10,
     * 10].
     */
    public static boolean isBoxInsideBox(int[] p_box, int[] p_container) {
        if (p_box[0] < p_container[0] || p_box[1] < p_container[1] || p_box[2] >= p_container[2] ||
            p_box[3] >= p_container[3]) {
            return false;
        }
        return true;
    }

    /**
     * True for exactly seven values: 2, 3, 4, 6, 7, 8 and 17. Every other type gives false.
     */
    public static boolean isSpecialType(int p_type) {
        return p_type == 2 || p_type == 6 || p_type == 3 ||
               p_type == 17 || p_type == 8 || p_type == 7 ||
               p_type == 4;
    }

    /**
     * Unmirrored it gives p_dir + 1 (0 gives 1, 3 gives 4); mirrored it gives 5 - p_dir (0 gives
     * 5, 3 gives 2). The result is stored in vars[4], the x scroll factor of toScreenX, and
     * buildSpawnData also uses it as a scale for a random offset.
     */
    public static int adjustDirection(int p_dir) {
        return GameState.mirrored ? 5 - p_dir : p_dir + 1;
    }

    /**
     * The result is stored in vars[5], the y scroll factor that toScreenY multiplies by cameraY,
     * so layer 0 gets 5 and layer 3 gets 2.
     */
    public static int mirrorIndex(int p_idx) {
        return 5 - p_idx;
    }

    /**
     * Returns the first band i-1 whose next floor lies below the given y, else 3. This assumes
     * floorLevels[1..3] is ascending. For floors 40, 80 and 120, y = 90 gives band 2.
     */
    private static int lookupSpeedBand(int p_speed) {
        // floorLevels[0] is never compared, so any value below floorLevels[1] gives band 0,
        // however small. updatePosition writes floorLevels per grid layer, so the bands follow the
        // current scroll.
        for (int i = 1; i < 4; i++) {
            if (p_speed < Sprite2.floorLevels[i]) {
                return i - 1;
            }
        }
        return 3;
    }

    /**
     * Inclusive on all four edges, unlike boxesOverlap. A point lying exactly on box[2] or box[3]
     * counts as inside.
     */
    private static boolean isPointInBox(int p_x, int p_y, int[] p_box) {
        if (p_x < p_box[0] || p_x > p_box[2] || p_y < p_box[1] || p_y > p_box[3]) {
            return false;
        }
        return true;
    }

    /**
     * A gap or a shared edge on either axis means no overlap. Example: [0, 0, 10, 10] and [10, 0,
     * 20, 10] meet only at x = 10 and give false; [0, 0, 10, 10] and [9, 9, 20, 20] give true.
     */
    public static boolean boxesOverlap(int[] p_a, int[] p_b) {
        if (p_a[0] >= p_b[2] || p_a[2] <= p_b[0] || p_a[1] >= p_b[3] || p_a[3] <= p_b[1]) {
            return false;
        }
        return true;
    }

    /**
     * Only on-screen instances take part. The check stops at occluderCount, so instances past it
     * are never read.
     */
    private static boolean isAnyHitBoxOverlapping(int[] p_entityBox) {
        for (int i = 0; i < Sprite2.occluderCount; i++) {
            if (Sprite2.occluders[i].onScreen) {
                // The caller's box is compared directly with each occluder's bounds, so both must
                // be in the same units. updateBounds stores bounds shifted left by 8.
                if (boxesOverlap(Sprite2.occluders[i].bounds, p_entityBox)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pixel x to world x: shift up by 8, then add the layer scroll cameraFixedX * vars[4].
     * Example: p_x = 18, cameraFixedX = 2, vars[4] = 256 gives 4608 + 512 = 5120, which toScreenX
     * maps back to 18.
     */
    public static int toWorldX(Sprite2 p_sprite, int p_x) {
        return (p_x << 8) + p_sprite.vars[4] * GameState.cameraFixedX;
    }

    /**
     * Both scroll terms are added in pixels before the shift, so the whole sum is scaled by 256.
     * vars[6] = 4 would divide by zero here as in toScreenY. Example: p_y = 92, cameraY = 3,
     * vars[5] = 2, bobOffsetY = 6, vars[6] = 1 gives (92 + 6 + 2) << 8 = 25600.
     */
    public static int toWorldY(Sprite2 p_sprite, int p_y) {
        return (p_y + p_sprite.vars[5] * GameState.cameraY +
                GameState.bobOffsetY / (4 - p_sprite.vars[6])) << 8;
    }

    /**
     * Category 3 exists only for type 17 at region 1. Every unlisted type falls into category
     * 0.
     */
    public static int getTypeCategory(int p_type) {
        switch (p_type) {
        case 2:
            return 0;
        case 6:
        case 3:
            return 1;
        case 17:
            if (GameState.region == 1) {
                return 3;
            } else {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Builds a spawn record for loadPosition from an entity type, a source mode (-1 or -2 asks
     * for a random x) and a direction (-1 asks for a random side).
     */
    public static short[] buildSpawnData(int entityType, int sourceMode, int direction) {
        int flagsVar = -1;
        int animType = -1;
        short[] result = null;
        // The side is settled first, because both spawnY and the x search below depend on the
        // final direction. Direction 0 is chosen when randomPositive(100) is below 50, otherwise
        // 1.
        if (direction == -1) {
            direction = GameState.randomPositive(100) < 50 ? 0 : 1;
        }
        int spawnY;
        // Direction 0 spawns on layerBaseY[0] and any other direction on layerBaseY[1], both
        // scaled to 1/256 units. The record later stores spawnY >> 8, so only whole pixels
        // survive.
        if (direction == 0) {
            if (entityType == 6) {
                // Type 6 heading in direction 0 uses a fixed start y instead of layerBaseY[0].
                spawnY = 8448;
            } else {
                spawnY = Sprite2.layerBaseY[0] << 8;
            }
        } else {
            spawnY = Sprite2.layerBaseY[1] << 8;
        }
        boolean inBounds = false;
        // range is 256 for mode -1 and 640 otherwise. It is only used for modes -1 and -2, so mode
        // -2 draws from the wider range.
        int range = sourceMode == -1 ? 256 : 640;
        if (sourceMode == -1 || sourceMode == -2) {
            // dir is the direction's scroll factor: 1 or 2 unmirrored, 5 or 4 mirrored. It scales
            // the random offset, so mirrored spawns land further out.
            int dir = adjustDirection(direction);
            // retry until the offset falls outside the visible strip
            do {
                // The draw is shifted down by 128 before scaling. Example: a draw of 40 with dir 2
                // gives (40 - 128) * 2 = -176, which lies outside 0..127, so the loop ends.
                int offset = (GameState.randomRange(0, range) - 128) * dir;
                if (offset >= 0 && offset < 128) {
                    inBounds = true;
                } else {
                    inBounds = false;
                    // sourceMode is reused to hold the chosen x in 1/256 units. Any sourceMode
                    // other than -1 and -2 skips the loop and is itself taken as the x.
                    sourceMode = Sprite2.unprojectX(offset, direction);
                }
            } while (inBounds);
        }
        // Only types 2, 6 and 17 set animType and flagsVar. Any other type leaves both at -1 in
        // the record.
        switch (entityType) {
        case 2:
            animType = 14;
            flagsVar = 2;
            if (direction == 0) {
                flagsVar += 17;
            }
            break;
        case 6:
            animType = 29;
            flagsVar = 0;
            break;
        case 17:
            animType = 45;
            flagsVar = 0;
            if (direction == 0) {
                flagsVar += 8;
            }
            break;
        }
        // The record holds 12 shorts: x and y in pixels in slots 2 and 3, animType in 4, flagsVar
        // in 7, entityType in 10 and direction in 11. The other slots are -1 or 0. Reordering them
        // changes what loadPosition receives.
        result = new short[]{
            -1, -1, (short)(sourceMode >> 8), (short)(spawnY >> 8), (short)animType, -1, -1,
            (short)flagsVar, 0, 0, (short)entityType, (short)direction
        };
        return result;
    }

    /**
     * Per-tick update for this behaviour family. It first reacts to the companion sprite, then
     * refreshes the target, then probes ahead for blocking tiles, and only then runs the mode's
     * own step.
     */
    public static void updateEntity(Sprite2 p_sprite) {
        // ticks counts up on each call and the modes compare it with timer. setEntityState
        // restarts it at 0.
        p_sprite.ticks++;
        // vars[31] == 0 gates the companion reaction. It becomes 1 when this family sends the
        // sprite jumping (state 5) and is cleared by state 0 entry and on each mode 4 tick.
        if (p_sprite.vars[31] == 0) {
            Sprite2 last = GameState.companion;
            if (p_sprite.vulnerable && last != null && last.mode != 0) {
                // When the companion has singled this sprite out (mode 5, phase 0), the sprite
                // targets the companion and enters state 8. That state also sets the companion's
                // target back to this sprite.
                if (last.target == p_sprite && last.mode == 5 && last.phase == 0) {
                    p_sprite.target = last;
                    p_sprite.setState(8);
                }
                // A sprite whose target is the companion flees once the companion is in mode 3:
                // vars[19] == 1 sprites jump and mark vars[31], others enter state 3. Both checks
                // run in the same tick, so a state 8 set just above can be replaced here.
                if (p_sprite.target == last && last.mode == 3) {
                    if (p_sprite.vars[19] == 1) {
                        p_sprite.vars[31] = 1;
                        p_sprite.setState(5);
                    } else {
                        p_sprite.setState(3);
                    }
                }
            }
        }
        boolean gripLock = false;
        boolean advantage = false;
        boolean sneaky = false;
        // oldTarget keeps the previous target so the vars[22] markers can be moved when the target
        // changes below.
        Sprite2 oldTarget = p_sprite.target;
        // In missions 21 and 7 an active nearbyCover overrides any target, and gripLock blocks the
        // shotNoise-driven state changes below.
        if (GameState.missionType == 21 || GameState.missionType == 7) {
            if (GameState.nearbyCover != null && GameState.nearbyCover.active) {
                gripLock = true;
                p_sprite.target = GameState.nearbyCover;
            } else if (p_sprite.target == null) {
                p_sprite.target = GameState.findNearestRunning(p_sprite);
            }
        } else if (p_sprite.target == null) {
            p_sprite.target = GameState.findNearestRunning(p_sprite);
        }
        if (p_sprite.target != null) {
            // On a change the sprite turns toward the new target through flag bit 1, the old
            // target's vars[22] is cleared and the new one's is set. Targets with a vars array of
            // 13 or fewer entries are left unmarked.
            if (oldTarget != p_sprite.target) {
                if (p_sprite.target.posX < p_sprite.posX) {
                    p_sprite.flags |= 1;
                } else {
                    p_sprite.flags &= ~1;
                }
                if (oldTarget != null && oldTarget.vars.length > 13) {
                    oldTarget.vars[22] = 0;
                }
                if (p_sprite.target.vars.length > 13) {
                    p_sprite.target.vars[22] = 1;
                }
            }
            // sneaky means the target is within 14 pixels horizontally. advantage means the target
            // is on a higher-numbered layer and within 127 pixels.
            sneaky = GameState.abs(p_sprite.target.posX - p_sprite.posX) < 15;
            advantage = p_sprite.target.vars[6] > p_sprite.vars[6] &&
                            GameState.abs(p_sprite.posX - p_sprite.target.posX) < 128;
        } else if (oldTarget != null && oldTarget.vars.length > 13) {
            oldTarget.vars[22] = 0;
        }
        // Only layer 0 sprites probe the tiles. The probe looks 5 ticks of speed vars[11] ahead in
        // the facing direction, converted to screen x and tested on tileLayers[0] at the sprite's
        // y. Example: vars[0] = 5120, vars[11] = 512, not reversed, no camera scroll gives x (5120
        // + 2560) >> 8 = 30.
        if (p_sprite.vars[6] == 0) {
            int probeX = toScreenX(
                p_sprite, p_sprite.vars[0] + 5 * ((p_sprite.isReversed() ? -1 : 1) * p_sprite.vars[11]));
            if (getTileValueAt(Sprite2.tileLayers[0], probeX, p_sprite.posY) == 3) {
                if (p_sprite.mode == 3) {
                    p_sprite.flip();
                } else {
                    p_sprite.setState(1);
                }
            }
        }
        switch (p_sprite.mode) {
        case 0:
            // A mode 0 sprite is started while it is off screen. Clearing flag 4 lets draw show
            // it, state 2 begins its behaviour and birdsInView counts it; state 0 entry takes it
            // off that count again.
            if (!p_sprite.onScreen) {
                p_sprite.flags &= ~4;
                p_sprite.setState(2);
                Sprite2.birdsInView++;
            }
            break;
        case 1:
            // Mode 1 waits out the random timer set by setEntityState case 1. During the wait
            // shotNoise sends an on-screen sprite to state 6 unless gripLock holds.
            p_sprite.setTargetFrame(5, true);
            if (p_sprite.ticks < p_sprite.timer) {
                if (GameState.shotNoise && p_sprite.onScreen && !gripLock) {
                    p_sprite.setState(6);
                }
                break;
            }
            // After the wait, mission 10 leaves for state 6 only when randomPositive(30) gives 0
            // and otherwise stays. Elsewhere the sprite drops its target, removing a target with a
            // long vars array from the game, turns round and returns to state 2.
            if (GameState.missionType == 10) {
                if (GameState.randomPositive(30) == 0) {
                    p_sprite.setState(6);
                }
            } else {
                if (p_sprite.target != null) {
                    if (p_sprite.target.vars.length > 13) {
                        p_sprite.target.vars[22] = 0;
                        p_sprite.target.active = false;
                        GameState.removeEntity(p_sprite.target);
                    }
                    p_sprite.target = null;
                }
                p_sprite.flip();
                p_sprite.setState(2);
            }
            break;
        case 2:
            // vars[32] is only counted down here and stops at 0.
            if (p_sprite.vars[32] > 0) {
                p_sprite.vars[32]--;
            }
            p_sprite.setTargetFrame(p_sprite.vars[13], p_sprite.frameChanged);
            if (GameState.missionType == 10) {
                if (sneaky) {
                    p_sprite.setState(1);
                }
            } else {
                // In mission 21 with a nearbyCover, the target becomes the cover and the rest of
                // the mode step is skipped. State 8 starts only when the cover is on the same
                // layer and less than 1000 pixels away.
                if (GameState.missionType == 21 && GameState.nearbyCover != null) {
                    Sprite2 ldr = GameState.nearbyCover;
                    p_sprite.target = ldr;
                    if (ldr.vars[6] == p_sprite.vars[6] &&
                        GameState.abs(ldr.posX - p_sprite.posX) < 1000) {
                        p_sprite.target = GameState.nearbyCover;
                        p_sprite.setState(8);
                    }
                    break;
                }
                // Decisions wait for the timer, unless sneaky or advantage holds. The order
                // matters: closeness (state 1) wins over alarm (state 6), which wins over a jump
                // (state 5).
                if (p_sprite.ticks >= p_sprite.timer || sneaky || advantage) {
                    if (sneaky) {
                        p_sprite.setState(1);
                        break;
                    }
                    if (!gripLock && !sneaky &&
                        (GameState.randomPositive(100) < 30 || p_sprite.isLayerVisible())) {
                        p_sprite.setState(6);
                        break;
                    }
                    // && binds tighter than ||. The test reads: on layer 0, and either (no target
                    // or a target on a higher layer, with a draw below 5) or advantage.
                    if (p_sprite.vars[6] == 0 &&
                        ((p_sprite.target == null || p_sprite.target.vars[6] > p_sprite.vars[6]) &&
                             GameState.randomPositive(100) < 5 ||
                         advantage)) {
                        p_sprite.setState(5);
                        break;
                    }
                }
            }
            // Reached whenever no decision above broke out, including mission 10 and a timer still
            // running. A draw below 20 looks for a sprite through findNearby(2) and, if one is
            // found, targets it in state 8.
            if (GameState.randomPositive(100) < 20) {
                Sprite2 ally = p_sprite.findNearby(2);
                if (ally != null) {
                    p_sprite.target = ally;
                    p_sprite.setState(8);
                    break;
                }
            }
            // isLayerVisible still forces state 6 at the end of any mode 2 tick that did not break
            // earlier.
            if (p_sprite.isLayerVisible()) {
                p_sprite.setState(6);
            }
            break;
        case 3:
            // The second setTargetFrame call, with frame 4, comes last on each tick. vars[11] is
            // reset to 2389 and vars[12] to 0 on every tick, so the speed cannot drift while in
            // this mode.
            p_sprite.setTargetFrame(p_sprite.vars[13], p_sprite.frameChanged);
            p_sprite.vars[11] = 2389;
            p_sprite.vars[12] = 0;
            p_sprite.setTargetFrame(4, true);
            if (!p_sprite.onScreen) {
                if (GameScreen.getCurrentScreen() == 7) {
                    p_sprite.active = false;
                    GameState.zoomAvailable = false;
                } else {
                    p_sprite.setState(4);
                    GameState.removeEntity(p_sprite);
                    // Leaving the screen ends the sprite. Screen 7 only deactivates it and clears
                    // zoomAvailable; elsewhere it is removed and counted out of birdCount.
                    // birdsInView drops in both cases.
                    Sprite2.birdCount--;
                }
                Sprite2.birdsInView--;
            }
            break;
        case 4:
            // Mode 4 holds vars[31] at 0 and sets redraw bit 0x10 on every tick until the sprite
            // is removed.
            p_sprite.vars[31] = 0;
            GameState.redrawFlags |= 0x10;
            p_sprite.setTargetFrame(p_sprite.vars[13], p_sprite.frameChanged);
            // The previousSprite waits for its animation to end before it is removed. Others
            // wait for timer and for nobody to still hold them (vars[22] == 0).
            if (p_sprite == Sprite2.previousSprite) {
                if (p_sprite.isAtFrameEnd()) {
                    p_sprite.onDestroyed();
                    Sprite2.birdsInView--;
                    Sprite2.birdCount--;
                    GameState.removeEntity(p_sprite);
                }
                break;
            }
            // helperType 1 skips onDestroyed, but the counters still drop and the sprite is still
            // removed. setEntityState case 4 also gives helperType 1 a 150-tick timer instead of
            // 20.
            if (p_sprite.ticks >= p_sprite.timer && p_sprite.vars[22] == 0) {
                if (GameState.helperType != 1) {
                    p_sprite.onDestroyed();
                }
                Sprite2.birdCount--;
                Sprite2.birdsInView--;
                GameState.removeEntity(p_sprite);
            }
            break;
        case 5:
            // Mode 5 is a jump. Each tick the band is recomputed from posY with lookupSpeedBand
            // and applied through setLayer when it differs, so the layer follows the sprite as its
            // y crosses the floorLevels lines.
            p_sprite.setTargetFrame(2, true);
            int band = lookupSpeedBand(p_sprite.posY);
            if (band != p_sprite.vars[6]) {
                p_sprite.setLayer(band);
            }
            if (p_sprite.isAtFrameEnd()) {
                // Both speeds are zeroed before applyLayerAnimation(0) and the next state, so the
                // state entered below starts from rest unless its own setup sets a speed.
                p_sprite.vars[11] = 0;
                p_sprite.vars[12] = 0;
                p_sprite.applyLayerAnimation(0);
                // Landing on layer 2 outside missions 13 and -1 enters state 7. vars[31] == 1 keeps
                // the sprite jumping. Anything else goes back to state 2.
                if (p_sprite.vars[6] == 2 && GameState.missionType != 13 &&
                    GameState.missionType != -1) {
                    if (GameState.region == 2) {
                        GameEngine.playMusic(-2);
                    }
                    p_sprite.setState(7);
                } else if (p_sprite.vars[31] == 1 && GameState.missionType != 13) {
                    p_sprite.setState(5);
                } else {
                    p_sprite.setState(2);
                }
            }
            break;
        case 6:
            // Mode 6 is an alert. shotNoise without gripLock makes the sprite leave at once,
            // jumping and marking vars[31] if vars[19] == 1, otherwise through state 3.
            p_sprite.setTargetFrame(6, false);
            if (GameState.shotNoise && !gripLock) {
                if (p_sprite.vars[19] == 1) {
                    p_sprite.vars[31] = 1;
                    p_sprite.setState(5);
                } else {
                    p_sprite.setState(3);
                }
                break;
            }
            // When the timer runs out, and the bonus is not done or the mission is 11, the sprite
            // tests its front part against on-screen occluders. If none overlaps it leaves as
            // above; otherwise it falls through to state 2, or to state 1 in mission 10 when
            // sneaky.
            if (p_sprite.ticks >= p_sprite.timer) {
                if (!GameState.bonusDone || GameState.missionType == 11) {
                    // shrink the box to its front quarter
                    int[] attackBounds = p_sprite.bounds;
                    // attackBounds is the same array as bounds, so the sprite's own bounds are
                    // narrowed in place until updateBounds rewrites them. Example: bounds 0..4000,
                    // not reversed: the left edge becomes 3 * 4000 / 4 = 3000, keeping the right
                    // quarter.
                    if (!p_sprite.isReversed()) {
                        attackBounds[0] += 3 * (p_sprite.bounds[2] - p_sprite.bounds[0]) / 4;
                    } else {
                        attackBounds[2] -= 3 * (p_sprite.bounds[2] - p_sprite.bounds[0]) / 4;
                    }
                    if (!isAnyHitBoxOverlapping(attackBounds) && !gripLock) {
                        if (p_sprite.vars[19] == 1) {
                            p_sprite.vars[31] = 1;
                            p_sprite.setState(5);
                        } else {
                            p_sprite.setState(3);
                        }
                        break;
                    }
                }
                if (GameState.missionType == 10 && sneaky) {
                    p_sprite.setState(1);
                } else {
                    p_sprite.setState(2);
                }
            }
            break;
        case 7:
            if (GameState.region == 2) {
                GameEngine.playMusic(-2);
                GameEngine.setSoundCooldown(-2, 20);
            }
            // Mode 7 waits while playerHealth is above 0 and only moves frame 0 on to frame 1 once
            // frame 0 has played out. For a type 17 sprite, draw takes 20 from playerHealth on
            // each finished cycle in this mode.
            if (GameState.playerHealth > 0) {
                if (p_sprite.isAtFrameEnd() && p_sprite.frame == 0) {
                    p_sprite.setFrame(1);
                }
                break;
            }
            // Once health is 0, lockInput(10) is called on every tick spent here.
            GameState.lockInput(10);
            // Runs once transitionTimer has run out. The first pass only arms fighterAlert; the next
            // pass with no message showing posts the end message by screen or region and goes
            // back to state 0.
            if (p_sprite.isAtFrameEnd() && GameState.transitionTimer < 0) {
                if (!Sprite2.fighterAlert) {
                    GameState.zoomAvailable = false;
                    Sprite2.fighterAlert = true;
                    GameEngine.playMusic(3);
                } else if (GameState.infoTextId == 0) {
                    if (GameScreen.getCurrentScreen() == 9) {
                        GameState.infoTextId = 151;
                    } else if (GameScreen.getCurrentScreen() == 21) {
                        GameState.infoTextId = 164;
                    } else {
                        if (GameState.region == 1) {
                            GameState.infoTextId = 200;
                        } else {
                            GameState.infoTextId = 201;
                        }
                    }
                    GameState.infoTimer = 20;
                    GameState.transitionTimer = 20;
                    p_sprite.setState(0);
                }
            }
            break;
        case 8:
            // Mode 8 faces the target on each tick and needs a non-null target. It leaves for
            // state 2 when the target turns invulnerable or the timer runs out. The sneaky test
            // comes after that, so state 9 overrules state 2 in the same tick.
            if (p_sprite.target.posX < p_sprite.posX) {
                p_sprite.flags |= 1;
            } else {
                p_sprite.flags &= ~1;
            }
            if (!p_sprite.target.vulnerable || p_sprite.ticks >= p_sprite.timer) {
                p_sprite.setState(2);
            }
            if (sneaky) {
                p_sprite.setState(9);
            }
            break;
        case 9:
            // Mode 9 resolves on the last frame. An overlap with a vulnerable target hurts it: a
            // type 2 target has vars[17] zeroed and enters state 8, others lose 20 from vars[17],
            // and this sprite stays in mode 9. An overlap with an invulnerable target sends it to
            // state 1. Without overlap it chases again (state 8) or gives up (state 2).
            if (p_sprite.isAtFrameEnd()) {
                if (boxesOverlap(p_sprite.target.bounds, p_sprite.bounds)) {
                    if (!p_sprite.target.vulnerable) {
                        p_sprite.setState(1);
                    } else {
                        if (p_sprite.target.type == 2) {
                            p_sprite.target.vars[17] = 0;
                            p_sprite.target.setState(8);
                        } else {
                            p_sprite.target.vars[17] -= 20;
                        }
                    }
                } else if (p_sprite.target.vulnerable) {
                    p_sprite.setState(8);
                } else {
                    p_sprite.setState(2);
                }
            }
        }
    }

    /**
     * Setting a state always restarts ticks at 0. mode is written last, so each case still sees the
     * previous mode, as state 4 does when it picks its frame.
     */
    public static void setEntityState(Sprite2 p_sprite, int p_state) {
        p_sprite.ticks = 0;
        switch (p_state) {
        // State 0 is a reset. It deactivates the sprite, restores world position, layer and other
        // values from their saved slots (3 to 1, 2 to 0, 15 to 14, 18 to 17, 7 to 6), recomputes
        // both scroll factors and takes the sprite off birdsInView.
        case 0:
            p_sprite.active = false;
            p_sprite.vars[23] = 0;
            p_sprite.vars[31] = 0;
            p_sprite.vars[1] = p_sprite.vars[3];
            p_sprite.vars[0] = p_sprite.vars[2];
            p_sprite.vars[14] = p_sprite.vars[15];
            p_sprite.vars[17] = p_sprite.vars[18];
            p_sprite.vars[6] = p_sprite.vars[7];
            // vars[6] is restored first because both scroll factors are derived from it.
            p_sprite.vars[4] = adjustDirection(p_sprite.vars[6]);
            p_sprite.vars[5] = mirrorIndex(p_sprite.vars[6]);
            Sprite2.birdsInView--;
            break;
        case 1:
            p_sprite.vars[11] = 0;
            p_sprite.timer = GameState.randomRange(30, 50);
            break;
        case 2:
            // State 2 moves at horizontal speed 512 with no vertical step and waits a random timer
            // from randomRange(30, 50).
            p_sprite.setTargetFrame(0, true);
            p_sprite.vars[11] = 512;
            p_sprite.vars[12] = 0;
            p_sprite.timer = GameState.randomRange(30, 50);
            break;
        case 4:
            p_sprite.vars[11] = p_sprite.vars[12] = 0;
            // Coming from mode 7 the sprite jumps straight to frame 2 and the timer is left as it
            // was. Otherwise the timer that mode 4 waits on is 20, or 150 for helperType 1.
            if (p_sprite.mode == 7) {
                p_sprite.setFrame(2);
            } else {
                p_sprite.setTargetFrame(p_sprite.mode == 5 ? 3 : 1, false);
                if (GameState.helperType != 1) {
                    p_sprite.timer = 20;
                } else {
                    p_sprite.timer = 150;
                }
            }
            p_sprite.target = null;
            break;
        case 5:
            // The empty branch means the sound plays only when vars[31] is 1 and region is 1.
            if (!(p_sprite.vars[31] == 1 && GameState.region == 1)) ;
            else {
                GameEngine.playMusic(-2);
            }
            p_sprite.setTargetFrame(2, true);
            // Frame duration is scaled by slowMotionFactor. With flag 0x40 it is also divided by difficulty,
            // but only when the quotient stays at least 1, so frameDelay never becomes 0 through that
            // division.
            p_sprite.frameDelay = p_sprite.animation.getDuration(p_sprite.frame) * GameState.slowMotionFactor;
            if ((p_sprite.flags & 0x40) != 0 && p_sprite.frameDelay / GameState.difficulty > 0) {
                p_sprite.frameDelay /= GameState.difficulty;
            }
            int dropY = 0;
            // dropY is the landing screen y for the vars[14] value: layerBaseY[1], layerBaseY[2]
            // or the fixed world y 40448, each through toScreenY. Any other vars[14] leaves dropY
            // at 0.
            switch (p_sprite.vars[14]) {
            case 0:
                dropY = toScreenY(p_sprite, Sprite2.layerBaseY[1] << 8);
                break;
            case 1:
                dropY = toScreenY(p_sprite, Sprite2.layerBaseY[2] << 8);
                break;
            case 2:
                dropY = toScreenY(p_sprite, 40448);
                break;
            }
            if (GameState.missionType == 11) {
                // Mission 11 picks a horizontal sign. For a draw r of 0 or 1, (-1 + r * 2) is -1
                // or 1, times 2 then shifted by 8 gives -512 or 512, and halving leaves -256 or
                // 256.
                p_sprite.vars[11] = (-1 + GameState.randomPositive(2) * 2) * 2 << 8;
                p_sprite.vars[11] /= 2;
            }
            // vars[12] is the per-tick vertical step that covers the drop in frameDelay frames. frameDelay
            // must be non-zero, or this divides by zero. dropY - posY is shifted into fixed-point
            // before the division, so fractional steps are kept.
            p_sprite.vars[12] = (dropY - p_sprite.posY << 8) / p_sprite.frameDelay;
            // A jump from layer 1 marks vars[31]. Mode 5 uses it on landing to jump again, and
            // updateEntity skips its companion reaction while it is set.
            if (p_sprite.vars[6] == 1) {
                p_sprite.vars[31] = 1;
            }
            break;
        case 6:
            p_sprite.vars[11] = p_sprite.vars[12] = 0;
            // State 6 stops all motion and waits 20 plus 10 times randomPositive(4) ticks; for
            // example 40 when the draw is 2.
            p_sprite.timer = 20 + GameState.randomPositive(4) * 10;
            break;
        case 7:
            // State 7 switches to the sprites[46] animation, pins the sprite to layer 2 at a
            // region-dependent y and makes it the previousSprite, which mode 4 and endAction treat
            // separately. It forces missionType 13, which keeps later mode 5 landings out of state
            // 7.
            p_sprite.animation = GameState.sprites[46];
            GameState.letterboxHeight = 0;
            p_sprite.setFrame(0);
            p_sprite.vars[11] = p_sprite.vars[12] = 0;
            p_sprite.flags &= ~1;
            p_sprite.flags &= ~0x40;
            p_sprite.setLayer(2);
            // Sets the fixed world y for this state by region and derives the screen y from
            // it. The current missionType is remembered in savedMissionType unless it is already 13, so a
            // repeat entry does not overwrite it with 13.
            p_sprite.vars[1] = GameState.region == 2 ? 34048 : 34304;
            p_sprite.posY = toScreenY(p_sprite, p_sprite.vars[1]);
            GameState.clearPendingRecord();
            Sprite2.previousSprite = p_sprite;
            if (GameState.missionType != 13) {
                GameState.savedMissionType = GameState.missionType;
            }
            GameState.missionType = 13;
            break;
        case 8:
            // The link is made both ways: the target's target becomes this sprite, so target must
            // be non-null. The timer is randomRange(200, 300), or 100 for a type 21 target. A type
            // 2 target is pushed to state 15 and a type 21 target to state 6.
            p_sprite.target.target = p_sprite;
            p_sprite.vars[11] = 2389;
            if (p_sprite.target.posX < p_sprite.posX) {
                p_sprite.flags |= 1;
            } else {
                p_sprite.flags &= ~1;
            }
            p_sprite.setTargetFrame(4, true);
            if (p_sprite.target.type != 21) {
                p_sprite.timer = GameState.randomRange(200, 300);
            } else {
                p_sprite.timer = 100;
            }
            if (p_sprite.target.type == 2) {
                p_sprite.target.setState(15);
            } else if (p_sprite.target.type == 21) {
                p_sprite.target.setState(6);
            }
            break;
        case 9:
            p_sprite.vars[11] = 0;
            p_sprite.setTargetFrame(7, true);
            break;
        case 10:
            // updateEntity's switch has no case for states 10, 11 or 12, so a sprite left in them
            // only runs the shared steps before that switch.
            p_sprite.target = null;
            p_sprite.timer = 0;
            break;
        case 11:
            p_sprite.timer = GameState.randomRange(40, 80);
            p_sprite.vars[25] = GameState.region == 1 ? 320 : 160;
            break;
        case 12:
            // Both vars[28] and vars[29] get the angle of the offset posX - target.posX, posY -
            // target.posY, so target must be non-null.
            p_sprite.vars[28] = p_sprite.vars[29] =
                GameState.angle(p_sprite.posX - p_sprite.target.posX, p_sprite.posY - p_sprite.target.posY);
            p_sprite.timer = GameState.randomRange(40, 80);
            p_sprite.vars[25] = GameState.region == 1 ? 320 : 160;
        }
        p_sprite.mode = (byte)p_state;
    }

    /**
     * Returns false for a grid with no currentTile. On layers other than 3 it also returns false
     * when p_other's box, moved into the grid's local space, touches a type 2 sub-cell. Every
     * other case returns true, including any grid on layer 3.
     */
    private static boolean hasBlockingTileToward(Sprite2 p_gridSprite, Sprite2 p_other) {
        if (p_gridSprite.currentTile == null) {
            return false;
        }
        // bounds are in 1/256 units and posX, posY in pixels, so each edge is shifted down first
        // and made relative to p_other's position.
        int boxLeft = (p_other.bounds[0] >> 8) - p_other.posX;
        int boxTop = (p_other.bounds[1] >> 8) - p_other.posY;
        int boxRight = (p_other.bounds[2] >> 8) - p_other.posX;
        int boxBottom = (p_other.bounds[3] >> 8) - p_other.posY;
        // diffX and diffY are p_other's position in the grid's world space minus the grid's
        // origin, in 1/256 units. Shifting them down and adding them to the relative edges gives
        // the box in grid-local pixels.
        int diffX = toWorldX(p_gridSprite, p_other.posX) - p_gridSprite.vars[0];
        int diffY = toWorldY(p_gridSprite, p_other.posY) - p_gridSprite.vars[1];
        if (p_gridSprite.vars[6] != 3 &&
            checkTileRegion(p_gridSprite, boxLeft + (diffX >> 8), boxTop + (diffY >> 8),
                            boxRight + (diffX >> 8), boxBottom + (diffY >> 8), 2)) {
            return false;
        }
        return true;
    }

    /**
     * Tests whether the pixel rectangle (p_x1, p_y1)-(p_x2, p_y2), in grid-local coordinates,
     * reaches any sub-cell of type p_tileType. Each 11-pixel cell is a block of three columns by
     * two rows of bits, so masks choose the sub-cells the rectangle covers. Interior cells are
     * tested whole, then the edge rows and columns with partial masks, then the four corners.
     */
    public static boolean checkTileRegion(
        Sprite2 p_gridSprite, int p_x1, int p_y1, int p_x2, int p_y2, int p_tileType) {
        if (p_gridSprite.currentTile == null) {
            return false;
        }
        // The tile map wraps horizontally. Both x edges are brought into 0 .. 11*tileWidth-1 with a
        // double modulo, because Java's % keeps the sign of the dividend. With tileWidth 12 (span
        // 132), x = -5 becomes (-5 + 132) % 132 = 127. Only x wraps; y is used as given.
        p_x1 = (p_x1 % (11 * p_gridSprite.tileWidth) + 11 * p_gridSprite.tileWidth) % (11 * p_gridSprite.tileWidth);
        p_x2 = (p_x2 % (11 * p_gridSprite.tileWidth) + 11 * p_gridSprite.tileWidth) % (11 * p_gridSprite.tileWidth);
        // gx and gy are cell indices. gx1 and gy1 are then moved one cell inward, so the first
        // loop sees only cells lying wholly between the edge cells.
        int gx1 = p_x1 / 11;
        int gy1 = p_y1 / 11;
        int gx2 = p_x2 / 11;
        int gy2 = p_y2 / 11;
        gx1++;
        gy1++;
        // cells fully inside the region
        for (int gy = gy1; gy < gy2; gy++) {
            for (int gx = gx1; gx < gx2; gx++) {
                if (checkTileBit(p_gridSprite, gx, gy, 63, p_tileType)) {
                    return true;
                }
            }
        }
        // Each row uses bit 2 for the left column, bit 1 for the middle and bit 0 for the right.
        // Example: a left edge at offset 5 in its cell gives 5 * 3 / 11 = 1 and 7 >> 1 = 3, so
        // only the middle and right columns count.
        int leftBits = 7 >> (p_x1 % 11 + 11) % 11 * 3 / 11;
        int maskLeft = leftBits | leftBits << 3;
        // & binds looser than >>. Example: a right edge at offset 2 gives 28 & 7 = 4, the left
        // column only; offset 9 gives 28 >> 2 = 7, all three columns.
        int rightBits = 28 >> (p_x2 % 11 + 11) % 11 * 3 / 11 & 7;
        int maskRight = rightBits | rightBits << 3;
        // A top edge at offset 8 or more in its cell keeps only the lower row, bits 0..2. A bottom
        // edge below offset 8 keeps only the upper row, bits 3..5. Otherwise all six bits count.
        int maskTop = (p_y1 % 11 + 11) % 11 >= 8 ? 7 : 63;
        int maskBottom = (p_y2 % 11 + 11) % 11 < 8 ? 56 : 63;
        // After the increment, gx1 == gx2 + 1 means both x edges lie in the same cell, so that
        // column must meet both masks at once. The same holds for rows below.
        if (gx1 == gx2 + 1) {
            maskLeft = maskRight = maskLeft & maskRight;
        }
        if (gy1 == gy2 + 1) {
            maskTop = maskBottom = maskTop & maskBottom;
        }
        // gy1 goes back to the top edge row, so this loop tests the top and bottom edge cells of
        // each interior column.
        gy1--;
        for (int gx = gx1; gx < gx2; gx++) {
            if (checkTileBit(p_gridSprite, gx, gy1, maskTop, p_tileType)) {
                return true;
            }
            if (checkTileBit(p_gridSprite, gx, gy2, maskBottom, p_tileType)) {
                return true;
            }
        }
        // gx1 goes back to the left edge column. The rows between the top and bottom edges use the
        // column masks at full height.
        gx1--;
        for (int gy = gy1 + 1; gy < gy2; gy++) {
            if (checkTileBit(p_gridSprite, gx1, gy, maskLeft, p_tileType)) {
                return true;
            }
            if (checkTileBit(p_gridSprite, gx2, gy, maskRight, p_tileType)) {
                return true;
            }
        }
        // The corner cells combine their column mask and row mask.
        if (checkTileBit(p_gridSprite, gx1, gy1, maskLeft & maskTop, p_tileType)) {
            return true;
        }
        if (checkTileBit(p_gridSprite, gx1, gy2, maskLeft & maskBottom, p_tileType)) {
            return true;
        }
        if (checkTileBit(p_gridSprite, gx2, gy1, maskRight & maskTop, p_tileType)) {
            return true;
        }
        if (checkTileBit(p_gridSprite, gx2, gy2, maskRight & maskBottom, p_tileType)) {
            return true;
        }
        return false;
    }

    /**
     * Tests one cell against a six-bit sub-cell mask and returns true if any masked sub-cell has
     * type p_tileType.
     */
    private static boolean checkTileBit(
        Sprite2 p_grid, int p_col, int p_row, int p_rowMask, int p_tileType) {
        // Columns wrap around the grid width the same way the x coordinates do; rows outside
        // 0..tileHeight-1 never match.
        p_col = (p_col % p_grid.tileWidth + p_grid.tileWidth) % p_grid.tileWidth;
        if (p_row < 0 || p_row >= p_grid.tileHeight) {
            return false;
        }
        int cellIdx = p_row * p_grid.tileWidth + p_col;
        // The value 255 marks an empty cell and is read as tile value 0. Every other value is
        // remapped through tileMask before it is decoded.
        int tileVal = p_grid.currentTile[cellIdx] & 0xFF;
        tileVal = tileVal == 255 ? 0 : p_grid.tileMask[tileVal] & 0xFF;
        // The top two bits of the tile value choose a pair in directionTable. The first entry of the
        // pair names the type of the cleared sub-cells and the second names the type of the set
        // sub-cells. That is why the first test inverts the value before masking.
        int baseIdx = (tileVal >> 6) * 2;
        // Example: a remapped value of 0x85 has top bits 2, so the pair is directionTable[4] and
        // [5]. Its low six bits 000101 mark sub-cells 0 and 2 as set.
        if (Sprite2.directionTable[baseIdx] == p_tileType) {
            return (~tileVal & p_rowMask) != 0;
        }
        if (Sprite2.directionTable[baseIdx + 1] == p_tileType) {
            return (tileVal & p_rowMask) != 0;
        }
        return false;
    }

    /**
     * Returns the directionTable type of the single sub-cell under a world pixel. It returns 0 for
     * layer 3, for a grid with no frame, for a y outside the grid's vertical span, or for a cell
     * index outside the map area.
     */
    public static int getTileValueAt(Sprite2 p_grid, int p_worldX, int p_worldY) {
        if (p_grid.vars[6] == 3 || p_grid.currentTile == null) {
            return 0;
        }
        if (p_worldY < p_grid.posY ||
            p_worldY >= p_grid.posY + p_grid.tileHeight * 11) {
            return 0;
        }
        // x is wrapped into one grid width as in checkTileRegion. y is not wrapped, which is why
        // it is range-checked above.
        int col = ((p_worldX - p_grid.posX) % (p_grid.tileWidth * 11) +
                   p_grid.tileWidth * 11) %
                  (p_grid.tileWidth * 11);
        int row = p_worldY - p_grid.posY;
        int gx = col / 11;
        int gy = row / 11;
        // The cell index is also checked against area before the tile array is read.
        int cellIdx = gy * p_grid.tileWidth + gx;
        if (cellIdx < 0 || cellIdx >= p_grid.area) {
            return 0;
        }
        int lx = col % 11;
        int ly = row % 11;
        int tileVal = p_grid.currentTile[cellIdx] & 0xFF;
        tileVal = tileVal == 255 ? 0 : p_grid.tileMask[tileVal] & 0xFF;
        // Chooses the sub-cell bit. Rows ly 0..4 use bits 5..3 and rows 5..10 use bits 2..0;
        // columns lx 0..3, 4..7 and 8..10 step down from the row's high bit. Example: lx 6, ly 7
        // gives 2 - 18 / 11 = 1, bit 1.
        int shift = (ly >= 5 ? 2 : 5) - lx * 3 / 11;
        // 1 << shift is built before the &. A set bit picks the second entry of the pair and a
        // clear bit the first.
        return Sprite2.directionTable[(tileVal >> 6) * 2 + ((tileVal & 1 << shift) != 0 ? 1 : 0)];
    }

    /**
     * Draws the image for one cell at the given screen position. Indices outside area and the 255
     * empty value draw nothing. The raw cell value is the frame, without the tileMask remap.
     */
    private static void applyTileValue(Sprite2 p_grid, int p_idx, int p_screenX, int p_screenY) {
        if (p_idx < 0 || p_idx >= p_grid.area) {
            return;
        }
        int tileVal = p_grid.currentTile[p_idx] & 0xFF;
        if (tileVal != 255) {
            p_grid.animation.drawFrame(tileVal, p_screenX, p_screenY, 0);
        }
    }

    /**
     * For a grid sprite: refreshes the screen position from world vars[0], vars[1] and publishes
     * the floor line of its layer.
     */
    public static void updatePosition(Sprite2 p_sprite) {
        p_sprite.posX = toScreenX(p_sprite, p_sprite.vars[0]);
        p_sprite.posY = toScreenY(p_sprite, p_sprite.vars[1]);
        // posX is wrapped into 0..11 * tileWidth - 1. For tileWidth 12 (span 132), posX -5 becomes
        // 127.
        p_sprite.posX = (p_sprite.posX % (p_sprite.tileWidth * 11) +
                         p_sprite.tileWidth * 11) %
                        (p_sprite.tileWidth * 11);
        // floorLevels of this layer becomes the screen y of row vars[3] of the grid, counting
        // 11-pixel rows. Example: vars[3] = 10 and posY = 20 give 130. lookupSpeedBand and the
        // floor checks compare sprite y against these lines.
        Sprite2.floorLevels[p_sprite.vars[6]] = p_sprite.vars[3] * 11 + p_sprite.posY;
        // onScreen is set on each refresh, so draw never skips a grid for being off screen.
        p_sprite.onScreen = true;
    }

    /**
     * Draws the visible part of the grid: 15 rows by 14 columns of 11-pixel cells through
     * applyTileValue. The start cell comes from span - 1 - posX, which is non-negative when
     * updatePosition has left posX in 0..span-1. Columns wrap modulo tileWidth. Rows do not wrap,
     * and rows outside the map give indices that applyTileValue skips.
     */
    private static void clearTileMarks(Sprite2 p_grid) {
        int startX = p_grid.tileWidth * 11 - 1 - p_grid.posX;
        int startY = -p_grid.posY;
        int gridX = startX / 11;
        int gridY = startY / 11;
        int pixelStartX = startX % 11;
        int pixelStartY = startY % 11;
        for (int row = 0; row <= 14; row++) {
            for (int col = 0; col <= 13; col++) {
                int idx = (row + gridY) * p_grid.tileWidth + (col + gridX) % p_grid.tileWidth;
                applyTileValue(p_grid, idx, col * 11 - pixelStartX,
                               row * 11 - pixelStartY);
            }
        }
    }

    /**
     * Per-tick update for the second behaviour family. The early returns give featuredAnimal, shotNoise and
     * companion reactions priority over the mode step.
     */
    public static void updateAi(Sprite2 p_sprite) {
        // The companion is read once, so every companion check in this tick sees the same sprite.
        Sprite2 last = GameState.companion;
        // Mission 3 only: an attacker with vars[19] == 0 that is not defeatable follows
        // featuredAnimal. If that animal is defeatable or invulnerable, the sprite gives up in
        // state 6 with vars[34] cleared and the tick ends. Otherwise it enters state 1 when more
        // than 40 pixels right of the animal and state 3 when more than 40 pixels left.
        if (GameState.missionType == 3 && GameState.featuredAnimal != null && p_sprite.vars[19] == 0 &&
            p_sprite.isAttacker() && !p_sprite.isDefeatable()) {
            if (GameState.featuredAnimal.isDefeatable() || !GameState.featuredAnimal.vulnerable) {
                p_sprite.setState(6);
                p_sprite.vars[34] = 0;
                return;
            }
            if (p_sprite.mode != 1) {
                if (p_sprite.posX - GameState.featuredAnimal.posX > 40) {
                    p_sprite.setState(1);
                }
                if (p_sprite.posX - GameState.featuredAnimal.posX < -40) {
                    p_sprite.setState(3);
                }
            }
            // The mode != 14 test keeps state 14 from being entered again on each tick, which
            // would restart its ticks.
            if (p_sprite.mode != 14 && GameState.featuredAnimal.mode == 12) {
                p_sprite.setState(14);
                return;
            }
        }
        // An on-screen attacker that is not defeatable reacts first: shotNoise gives state 11,
        // birdVisible gives state 6 unless in mode 15, and isLayerVisible gives state 6, except
        // for vars[19] == 1 sprites in mission 3. Each reaction ends the tick, so the ticks++
        // below is skipped.
        if (p_sprite.onScreen && p_sprite.isAttacker() && !p_sprite.isDefeatable()) {
            if (GameState.shotNoise) {
                p_sprite.setState(11);
                return;
            }
            if (GameState.birdVisible && p_sprite.mode != 15) {
                p_sprite.setState(6);
                return;
            }
            if (p_sprite.mode != 6 && p_sprite.isLayerVisible() &&
                (GameState.missionType != 3 || p_sprite.vars[19] == 0)) {
                p_sprite.setState(6);
                return;
            }
        }
        // Mission 4: an off-screen sprite past x 128 is respawned through buildSpawnData(2, -1,
        // vars[6]), with its layer passed as the direction, and sent to state 6.
        if (GameState.missionType == 4 && !p_sprite.onScreen && p_sprite.posX > 128) {
            p_sprite.loadPosition(buildSpawnData(2, -1, p_sprite.vars[6]));
            p_sprite.setState(6);
        }
        // The companion checks need an active companion (mode != 0) within 63 pixels, and this
        // sprite not already in the exchange mode 12.
        if (last != null && last.mode != 0 && p_sprite.mode != 12 &&
            GameState.abs(last.posX - p_sprite.posX) < 64) {
            // When the companion singles this sprite out (mode 5, phase 0), the sprite copies the
            // companion's facing bit. A vars[19] == 1 sprite starts the exchange in state 12.
            // Others run in state 6 with a 70..140 timer and speed 1194, written after
            // setActionState's random speed, unless already running from the companion or in mode
            // 7.
            if (p_sprite.isAttacker() && last.target == p_sprite && last.mode == 5 &&
                last.phase == 0) {
                p_sprite.flags &= ~1;
                p_sprite.flags |= last.flags & 1;
                if (p_sprite.vars[19] == 1) {
                    p_sprite.target = last;
                    p_sprite.setState(12);
                    return;
                }
                if ((p_sprite.mode != 6 || p_sprite.target != last) && p_sprite.mode != 7) {
                    p_sprite.setState(6);
                    p_sprite.vars[11] = 1194;
                    p_sprite.timer = GameState.randomRange(70, 140);
                    p_sprite.vars[34] = 0;
                    p_sprite.target = last;
                    return;
                }
            }
            // A companion close by (63 x, 9 y) that is not targeting this sprite startles it,
            // unless it is in mode 6, 7 or 8. vars[19] == 1 sprites, and all sprites in mission
            // 23, stop in state 2 instead of running.
            if (last.target != p_sprite && last.onScreen && p_sprite.mode != 8 &&
                p_sprite.mode != 6 && p_sprite.mode != 7 &&
                GameState.abs(last.posX - p_sprite.posX) < 64 &&
                GameState.abs(last.posY - p_sprite.posY) < 10) {
                if (p_sprite.vars[19] != 1 && GameState.missionType != 23) {
                    p_sprite.setState(6);
                    // In mission 0 vars[34] is always set to 1. Otherwise it is 0 with 20% chance and
                    // 1 with 80%.
                    p_sprite.vars[34] = GameState.missionType != 0 && GameState.randomPositive(100) >= 80 ? 0 : 1;
                } else {
                    p_sprite.setState(2);
                }
            }
        }
        // vars[35] is a countdown that exchange phase 2 waits on; it is lowered toward 0 on every
        // tick.
        p_sprite.ticks++;
        if (p_sprite.vars[35] > 0) {
            p_sprite.vars[35]--;
        }
        // diff is only written in exchange phase 1 on ticks that are multiples of 8. On other
        // ticks it stays 0, so the 36..48 engage test there can pass only on those ticks.
        int diff = 0;
        boolean sneaky = false;
        // sneaky uses a 10-pixel window here, tighter than the 15 pixels of updateEntity.
        if (p_sprite.target != null && GameState.abs(p_sprite.target.posX - p_sprite.posX) < 10) {
            sneaky = true;
        }
        // Layer 0 probe with 3 ticks of look-ahead, only for vulnerable sprites. On a type-3 tile,
        // mode 8 stops moving; a defeatable sprite enters state 7; otherwise a draw below 30 turns
        // it and any other draw stops it in state 1.
        if (p_sprite.vars[6] == 0 && p_sprite.vulnerable) {
            int probeX = toScreenX(
                p_sprite, p_sprite.vars[0] + 3 * ((p_sprite.isReversed() ? -1 : 1) * p_sprite.vars[11]));
            if (getTileValueAt(Sprite2.tileLayers[0], probeX, p_sprite.posY) == 3) {
                if (p_sprite.mode == 8) {
                    p_sprite.vars[11] = 0;
                }
                if (p_sprite.isDefeatable()) {
                    p_sprite.setState(7);
                } else if (GameState.randomPositive(100) < 30) {
                    p_sprite.flip();
                } else {
                    p_sprite.setState(1);
                }
            }
        }
        // danger means the sprite's own bounds overlap an on-screen occluder. It is computed once
        // per tick and read by modes 2 and 6.
        boolean danger = p_sprite.onScreen && isAnyHitBoxOverlapping(p_sprite.bounds);
        switch (p_sprite.mode) {
        case 0:
            // On the first tick of mode 0, world x, vars[14], layer and both scroll factors come
            // back from their saved slots, vars[17] becomes 100, and y is set from layerBaseY of
            // the restored layer before the screen position is computed. setActionState sets ticks
            // to 0, so the ticks++ above makes this test hit once.
            if (p_sprite.ticks == 1) {
                p_sprite.vars[23] = 0;
                p_sprite.vars[17] = 100;
                p_sprite.vars[0] = p_sprite.vars[2];
                p_sprite.vars[14] = p_sprite.vars[15];
                p_sprite.vars[6] = p_sprite.vars[7];
                p_sprite.vars[4] = adjustDirection(p_sprite.vars[6]);
                p_sprite.vars[5] = mirrorIndex(p_sprite.vars[6]);
                p_sprite.vars[1] = Sprite2.layerBaseY[p_sprite.vars[6]] << 8;
                p_sprite.posX = toScreenX(p_sprite, p_sprite.vars[0]);
                p_sprite.posY = toScreenY(p_sprite, p_sprite.vars[1]);
            }
            // When the timer has passed (setActionState case 0 sets 100) and the sprite is off
            // screen, flag 4 is cleared so draw shows it again. It then moves on: state 6 in
            // mission 4, state 3 otherwise.
            if (p_sprite.ticks >= p_sprite.timer && !p_sprite.onScreen) {
                p_sprite.flags &= ~4;
                p_sprite.ticks = 0;
                if (GameState.missionType == 4) {
                    p_sprite.setState(6);
                } else {
                    p_sprite.setState(3);
                }
            }
            break;
        case 1:
            setAnimation(p_sprite, p_sprite.vars[13], p_sprite.frameChanged);
            // In mission 0 at eventState 1 or below, the animation is held at its first frame while off
            // screen or for the first 5 ticks. After that it is capped at the middle frame.
            if (GameState.missionType == 0 && GameState.eventState <= 1) {
                if (!p_sprite.onScreen) {
                    p_sprite.subFrame = 0;
                    p_sprite.ticks = 0;
                } else if (p_sprite.ticks < 5) {
                    p_sprite.subFrame = 0;
                } else {
                    int cap = p_sprite.animation.animationLength(p_sprite.frame);
                    if (p_sprite.subFrame >= cap >> 1) {
                        p_sprite.subFrame = cap >> 1;
                    }
                }
            }
            // On timeout a sneaky sprite turns first. A draw below 30 plays sound -2 for layer 0
            // outside region 2. State 16 follows in every case.
            if (p_sprite.ticks >= p_sprite.timer) {
                if (sneaky) {
                    p_sprite.flip();
                }
                int rnd = GameState.randomPositive(100);
                if (rnd < 30) {
                    if (p_sprite.vars[6] == 0 && GameState.region != 2) {
                        GameEngine.playMusic(-2);
                    }
                }
                p_sprite.setState(16);
            }
            break;
        case 2:
            // Mode 2 keeps its animation without restarting. On timeout with no danger and the
            // bonus not done, text bankText(0, 204) is queued below the crosshair and the sprite
            // enters state 11. Otherwise animation 1 starts, and when it ends the sprite goes to
            // state 3.
            setAnimation(p_sprite, p_sprite.vars[13], false);
            if (p_sprite.ticks >= p_sprite.timer) {
                if (!danger && !GameState.bonusDone) {
                    GameScreen.enqueueMessage(GameState.bankText(0, 204), 64,
                                              GameState.crosshair.posY + 25, 1, 30, true);
                    p_sprite.setState(11);
                    break;
                }
                setAnimation(p_sprite, 1, false);
            }
            if (p_sprite.vars[13] == 1 && p_sprite.isAtFrameEnd()) {
                p_sprite.setState(3);
            }
            break;
        case 3:
            if (GameState.region == 2) {
                if (GameState.randomPositive(100) < 10 && p_sprite.onScreen) {
                    GameEngine.playMusic(-2);
                    GameEngine.setSoundCooldown(-2, 100);
                }
            }
            setAnimation(p_sprite, p_sprite.vars[13], p_sprite.frameChanged);
            // setAnimationCheck may pair this sprite with a nearby same-layer type-2 partner. A
            // paired vars[19] == 1 sprite then enters the exchange state 12 as well.
            if (setAnimationCheck(p_sprite) && p_sprite.vars[19] == 1) {
                p_sprite.setState(12);
                break;
            }
            if (p_sprite.ticks >= p_sprite.timer || sneaky) {
                // The chance of entering state 16 is 20%, except 70% in mission 23, or in mission 3 for
                // sprites with vars[19] == 1.
                int chance =
                    (GameState.missionType != 3 || p_sprite.vars[19] != 1) &&
                            GameState.missionType != 23
                        ? 20
                        : 70;
                if (!sneaky && GameState.randomPositive(100) < chance && p_sprite.onScreen) {
                    p_sprite.setState(16);
                    break;
                }
                // If state 16 was not chosen, a second draw of 40 or more keeps the sprite moving
                // through state 3 with a fresh timer. Sneaky or a lower draw stops it in state 1.
                if (!sneaky && GameState.randomPositive(100) >= 40) {
                    p_sprite.setState(3);
                    break;
                }
                p_sprite.setState(1);
            }
            break;
        case 6:
            // Mode 6 picks its next loop at each animation end: animation 9 under danger or on a
            // draw below 15, otherwise animation 3.
            if (p_sprite.isAtFrameEnd()) {
                if (danger || GameState.randomPositive(100) < 15) {
                    setAnimation(p_sprite, 9, true);
                } else {
                    setAnimation(p_sprite, 3, true);
                }
            }
            // vars[13] holds the animation number before the offset, so this matches animation 9.
            // It adds 853 / (4 - vars[6]) per tick: 213 on layer 0, 426 on layer 2.
            if (p_sprite.vars[13] % 17 == 9) {
                p_sprite.vars[0] += (p_sprite.isReversed() ? -1 : 1) * 853 / (4 - p_sprite.vars[6]);
            }
            // Mission 4 keeps the sprite running here with no timeout.
            if (GameState.missionType == 4) {
                break;
            }
            if (p_sprite.ticks >= p_sprite.timer || sneaky) {
                // vars[34] decides the outcome. Any value but 1, outside mission 0, leaves through
                // state 7. A value of 1, or mission 0, returns to state 3, and vars[34] is reset
                // outside mission 0.
                if (p_sprite.vars[34] != 1 && GameState.missionType != 0) {
                    p_sprite.setState(7);
                } else {
                    p_sprite.setState(3);
                    if (GameState.missionType != 0) {
                        p_sprite.vars[34] = 0;
                    }
                }
            }
            break;
        case 7:
            // Mode 7 ends at the animation end. In mission 4 the sprite is removed and counted out
            // of the large or small count by vars[19]. Elsewhere it is only deactivated and
            // counted out of animalsInView.
            setAnimation(p_sprite, p_sprite.vars[13], p_sprite.frameChanged);
            if (p_sprite.isAtFrameEnd()) {
                if (GameState.missionType == 4) {
                    GameState.removeEntity(p_sprite);
                    if (p_sprite.vars[19] == 1) {
                        Sprite2.largeAnimalCount--;
                    } else {
                        Sprite2.smallAnimalCount--;
                    }
                } else {
                    Sprite2.animalsInView--;
                    p_sprite.active = false;
                }
            }
            break;
        case 8:
            setAnimation(p_sprite, p_sprite.vars[13], p_sprite.frameChanged);
            // Horizontal speed drops to 0 once ticks passes 2 * vars[11] / 768. For speed 1194
            // that is after tick 3, since 2388 / 768 = 3.
            if (p_sprite.ticks > 2 * p_sprite.vars[11] / 768) {
                p_sprite.vars[11] = 0;
            }
            // In mission 0 with helperType 1, only Sprite2.lastDestroyed may finish; the others
            // stay in mode 8.
            if (GameState.missionType == 0 && GameState.helperType == 1 &&
                Sprite2.lastDestroyed != p_sprite) {
                break;
            }
            // Removal waits for the timer and for vars[22] to be 0, so a sprite still marked as
            // another sprite's target stays. setActionState case 8 sets that timer to 20, or 200
            // for helperType 1.
            if (p_sprite.ticks >= p_sprite.timer && p_sprite.vars[22] == 0) {
                if (p_sprite.vars[19] == 1) {
                    Sprite2.largeAnimalCount--;
                } else {
                    Sprite2.smallAnimalCount--;
                }
                Sprite2.animalsInView--;
                if (GameState.helperType != 1) {
                    p_sprite.onDestroyed();
                }
                // Mission 10 keeps the sprite object. It is deactivated, its timer is raised so it
                // never runs out, vars[17] is zeroed, and it is stored as pointerSprite.
                if (GameState.missionType == 10) {
                    p_sprite.active = false;
                    p_sprite.timer = Integer.MAX_VALUE;
                    p_sprite.vars[17] = 0;
                    GameState.pointerSprite = p_sprite;
                } else {
                    GameState.removeEntity(p_sprite);
                }
            }
            break;
        case 10:
            setAnimation(p_sprite, 5, true);
            if (p_sprite.ticks >= p_sprite.timer || !p_sprite.onScreen || sneaky) {
                p_sprite.setState(7);
            }
            break;
        case 11:
            setAnimation(p_sprite, p_sprite.vars[13], p_sprite.frameChanged);
            // ticks == 3 means state 11 lasts three updates before state 6.
            if (p_sprite.ticks == 3) {
                p_sprite.setState(6);
            }
            break;
        case 12:
            // Mode 12 is a paired exchange with the target, run in phases: 0 waits for the frame
            // end, 1 approaches or backs off on every eighth tick, 2 swings back and forth, 3
            // waits for a finish, 4 pauses briefly, 5 holds after the companion has been pushed
            // away.
            switch (p_sprite.phase) {
            case 0:
                if (p_sprite.isAtFrameEnd()) {
                    setAnimation(p_sprite, 12, true);
                    p_sprite.ticks = 0;
                    // dist is in 1/256 units, like vars[0] and bounds. Below 42 the starting speed
                    // is negated to -1536.
                    int dist = GameState.abs(p_sprite.target.vars[0] - p_sprite.vars[0]) -
                               GameState.abs(p_sprite.bounds[2] - p_sprite.bounds[0]);
                    p_sprite.vars[11] = 1536;
                    if (dist < 42) {
                        p_sprite.vars[11] = -p_sprite.vars[11];
                    }
                    p_sprite.phase = 1;
                }
                break;
            case 1:
                // On every eighth tick: abandon in state 3 if the target turned invulnerable or
                // changed layer. Otherwise move in at 768 with animation 12 when more than 42
                // pixels apart, or back off at -768 with animation 13.
                if ((p_sprite.ticks & 7) == 0) {
                    if (!p_sprite.target.vulnerable ||
                        p_sprite.vars[6] != p_sprite.target.vars[6]) {
                        p_sprite.setState(3);
                        break;
                    }
                    diff = GameState.abs(p_sprite.target.posX - p_sprite.posX);
                    if (diff > 42) {
                        p_sprite.vars[11] = 768;
                        setAnimation(p_sprite, 12, true);
                    } else {
                        p_sprite.vars[11] = -768;
                        setAnimation(p_sprite, 13, true);
                    }
                }
                // A gap of 36..48 pixels is the engage distance. Against the companion sprite
                // it ends the exchange and pushes that sprite into state 4 instead.
                if (diff <= 48 && diff >= 36) {
                    Sprite2 saved = GameState.companion;
                    if (p_sprite.target == saved) {
                        p_sprite.ticks = 0;
                        p_sprite.vars[11] = 768;
                        p_sprite.timer = 20;
                        p_sprite.phase = 5;
                        setAnimation(p_sprite, 2, false);
                        p_sprite.subFrame = p_sprite.animation.animationLength(p_sprite.frame) - 1;
                        if (GameState.randomPositive(100) < 50) {
                            saved.flip();
                        }
                        saved.setState(4);
                        saved.timer = GameState.randomRange(10, 30);
                        break;
                    }
                    // A sprite that is not the companion's partner starts phase 2 at -384 or 384
                    // by facing. vars[35] is armed to 70 unless it is still running, which bounds
                    // how long phase 2 lasts.
                    if (p_sprite.isReversed()) {
                        setAnimation(p_sprite, 13, true);
                        p_sprite.subFrame++;
                        p_sprite.vars[11] = -384;
                    } else {
                        setAnimation(p_sprite, 12, true);
                        p_sprite.vars[11] = 384;
                    }
                    p_sprite.phase = 2;
                    if (p_sprite.vars[35] <= 0) {
                        p_sprite.vars[35] = 70;
                    }
                    p_sprite.ticks = 0;
                }
                break;
            case 2:
                // When the vars[35] countdown ends, the side is settled. A target whose vars[31]
                // is not -1 makes this sprite take 1 minus that value; otherwise randomRange(0, 1)
                // picks. 0 turns the sprite round and runs in state 6; 1 stops on animation 11,
                // and phase 3 waits for its end.
                if (p_sprite.vars[35] <= 0) {
                    p_sprite.phase = 3;
                    if (p_sprite.target.vars[31] != -1) {
                        p_sprite.vars[31] = 1 - p_sprite.target.vars[31];
                    } else {
                        p_sprite.vars[31] = GameState.randomRange(0, 1);
                    }
                    if (p_sprite.vars[31] == 0) {
                        if (p_sprite.isReversed()) {
                            p_sprite.flags &= ~1;
                        } else {
                            p_sprite.flags |= 1;
                        }
                        p_sprite.setState(6);
                        p_sprite.vars[34] = 0;
                    } else {
                        p_sprite.vars[11] = 0;
                        setAnimation(p_sprite, 11, false);
                    }
                    p_sprite.ticks = 0;
                    break;
                }
                // Frame 14 plays out before anything else happens in this phase.
                if (p_sprite.frame == 14 && !p_sprite.isAtFrameEnd()) {
                    break;
                }
                // Two draws in a row (below 2, then below 75) drive both sprites into phase 4
                // together, both backing off at -256 with animation 13.
                if (GameState.randomPositive(100) < 2 && GameState.randomPositive(100) < 75) {
                    setAnimation(p_sprite, 13, true);
                    setAnimation(p_sprite.target, 13, true);
                    p_sprite.target.phase = 4;
                    p_sprite.phase = 4;
                    p_sprite.target.ticks = 0;
                    p_sprite.ticks = 0;
                    p_sprite.target.vars[11] = -256;
                    p_sprite.vars[11] = -256;
                    break;
                }
                // vars[33] is a shared pause flag, set on both sprites by a draw below 5 early in
                // a cycle. Each sprite consumes its own flag by playing animation 14 at rest.
                if (GameState.randomPositive(100) < 5 && p_sprite.frame != 14 &&
                    p_sprite.ticks <= 10) {
                    p_sprite.target.vars[33] = 1;
                    p_sprite.vars[33] = 1;
                }
                if (p_sprite.vars[33] == 1) {
                    setAnimation(p_sprite, 14, false);
                    p_sprite.vars[11] = 0;
                    p_sprite.vars[33] = 0;
                    break;
                }
                if (p_sprite.ticks < 10 && p_sprite.frame != 14) {
                    break;
                }
                // vars[32] == 0 means this sprite leads the next swing. A coin flip picks which of
                // the pair moves back at -384 on animation 13 and which forward at 384 on
                // animation 12. The target's vars[32] is set so it does not also lead. vars[13] =
                // -1 makes the next setAnimation on this sprite restart even when it already shows
                // that animation.
                if (p_sprite.vars[32] == 0) {
                    p_sprite.vars[13] = -1;
                    Sprite2 leading = p_sprite;
                    Sprite2 trailing = p_sprite.target;
                    if (GameState.randomPositive(100) < 50) {
                        leading = p_sprite.target;
                        trailing = p_sprite;
                    }
                    setAnimation(leading, 13, true);
                    leading.subFrame++;
                    leading.vars[11] = -384;
                    setAnimation(trailing, 12, true);
                    trailing.vars[11] = 384;
                    p_sprite.target.vars[32] = 1;
                }
                p_sprite.vars[32] = 0;
                p_sprite.ticks = 0;
                break;
            case 3:
                if (p_sprite.isAtFrameEnd()) {
                    // Finishing phase 3 sets vars[34] to 1, so mode 6's timeout later returns to
                    // state 3 instead of state 7.
                    p_sprite.vars[34] = 1;
                    p_sprite.setState(6);
                }
                break;
            case 4:
                // After 5 ticks phase 4 returns to phase 0 with animation 11.
                if (p_sprite.ticks >= 5) {
                    setAnimation(p_sprite, 11, false);
                    p_sprite.phase = 0;
                    p_sprite.ticks = 0;
                }
                break;
            case 5:
                if (p_sprite.ticks >= p_sprite.timer) {
                    p_sprite.setState(3);
                }
                break;
            }
            break;
        case 14:
            if (p_sprite.ticks >= p_sprite.timer) {
                p_sprite.setState(3);
            }
            break;
        case 15:
            // Mode 15 moves at a fixed 2304 with flag bit 1 set while the target lies further
            // right.
            p_sprite.vars[11] = 2304;
            if (p_sprite.posX < p_sprite.target.posX) {
                p_sprite.flags |= 1;
            } else {
                p_sprite.flags &= ~1;
            }
            setAnimation(p_sprite, 9, true);
            // Mode 15 ends when the target goes inactive (state 3) or leaves its mode 8 (state 6).
            // Both tests need a non-null target.
            if (!p_sprite.target.active) {
                p_sprite.target = null;
                p_sprite.setState(3);
            } else if (p_sprite.target.mode != 8) {
                p_sprite.target = null;
                p_sprite.setState(6);
            }
            break;
        case 16:
            if (p_sprite.ticks >= p_sprite.timer) {
                // Flag 0x80 marks a state 16 entered from mode 3, as setActionState case 16 sets
                // it. It sends the sprite to state 2 once and is then cleared.
                if ((p_sprite.flags & 0x80) != 0) {
                    p_sprite.setState(2);
                    p_sprite.flags &= ~0x80;
                } else {
                    p_sprite.setState(3);
                }
            }
        }
    }

    /**
     * Mode and ticks are written after the switch, so the cases still see the previous mode, as
     * cases 8, 16 and 17 do.
     */
    public static void setActionState(Sprite2 p_sprite, int p_action) {
        switch (p_action) {
        case 0:
            // State 0 hides the sprite: motion stops, flag 4 makes draw skip it, and mode 0 waits
            // out the 100-tick timer before it reappears.
            p_sprite.vars[11] = p_sprite.vars[12] = 0;
            p_sprite.flags |= 4;
            p_sprite.timer = 100;
            // Hiding the sprite (flag 4) is counted out of animalsInView here.
            Sprite2.animalsInView--;
            break;
        case 1:
            setAnimation(p_sprite, 4, true);
            p_sprite.vars[11] = 0;
            p_sprite.timer = GameState.randomRange(30, 100);
            break;
        case 2:
            setAnimation(p_sprite, 0, false);
            p_sprite.vars[11] = 0;
            p_sprite.timer = 20;
            break;
        case 3:
            setAnimation(p_sprite, 2, true);
            p_sprite.vars[11] = 768;
            p_sprite.vars[12] = 0;
            p_sprite.timer = GameState.randomRange(30, 50);
            break;
        case 6:
            setAnimation(p_sprite, 3, true);
            // Speed is drawn by randomRange(1194, 2304). Callers may overwrite it right after, as
            // updateAi does with 1194.
            p_sprite.vars[11] = GameState.randomRange(1194, 2304);
            p_sprite.vars[12] = 0;
            p_sprite.timer = GameState.randomRange(30, 60);
            break;
        case 7:
            setAnimation(p_sprite, 8, true);
            p_sprite.frameDelay = p_sprite.animation.getDuration(p_sprite.frame) * GameState.slowMotionFactor;
            if ((p_sprite.flags & 0x40) != 0 && p_sprite.frameDelay / GameState.difficulty > 0) {
                p_sprite.frameDelay /= GameState.difficulty;
            }
            p_sprite.vars[11] = 1194;
            // Vertical step is set to reach slot 0's floor (its vars[3] rows of 11 pixels, in
            // fixed-point, plus its vars[1]) within frameDelay frames. The same non-zero frameDelay rule as
            // state 5 applies.
            p_sprite.vars[12] =
                ((Sprite2.tileLayers[0].vars[3] * 11 << 8) + Sprite2.tileLayers[0].vars[1] -
                 p_sprite.vars[1]) /
                p_sprite.frameDelay;
            // Each entry to state 7 counts huntEscaped[0] up by one and sets escortLost.
            GameState.huntEscaped[0]++;
            GameState.escortLost = true;
            break;
        case 8:
            if (GameState.helperType != 1) {
                p_sprite.timer = 20;
            } else {
                p_sprite.timer = 200;
            }
            // mode and ticks still hold the previous values here: leaving mode 6 after more than 3
            // ticks plays animation 10, otherwise animation 7.
            if (p_sprite.mode == 6 && p_sprite.ticks > 3) {
                setAnimation(p_sprite, 10, false);
            } else {
                setAnimation(p_sprite, 7, false);
            }
            // A sprite that is the featuredAnimal gets vars[23] = 3 on this action.
            if (GameState.featuredAnimal != null && GameState.featuredAnimal == p_sprite) {
                p_sprite.vars[23] = 3;
            }
            break;
        case 10:
            p_sprite.vars[11] = 640;
            p_sprite.timer = 40;
            break;
        case 11:
            setAnimation(p_sprite, 0, false);
            // Animation 0 starts on its last sub-frame.
            p_sprite.subFrame = p_sprite.animation.animationLength(p_sprite.frame) - 1;
            p_sprite.vars[11] = p_sprite.vars[12] = 0;
            // In mission 23 an exit is scheduled with scheduleExit(false, 178, 20), but only when
            // transitionTimer is negative.
            if (GameState.missionType == 23) {
                if (GameState.transitionTimer < 0) {
                    GameScreen.scheduleExit(false, 178, 20);
                }
            }
            break;
        case 12:
            p_sprite.vars[11] = p_sprite.vars[12] = 0;
            // Flag bit 1 is cleared when the target is to the right and set when it is to the
            // left, so the sprite faces the target.
            if (p_sprite.target.posX > p_sprite.posX && p_sprite.isReversed()) {
                p_sprite.flags &= ~1;
            }
            if (p_sprite.target.posX < p_sprite.posX && !p_sprite.isReversed()) {
                p_sprite.flags |= 1;
            }
            // Under 20 pixels apart the exchange opens in phase 4, backing off at -256. Otherwise
            // phase 0 waits for animation 11 to end.
            if (GameState.abs(p_sprite.target.posX - p_sprite.posX) < 20) {
                setAnimation(p_sprite, 13, true);
                p_sprite.phase = 4;
                p_sprite.vars[11] = -256;
            } else {
                setAnimation(p_sprite, 11, false);
                p_sprite.phase = 0;
            }
            // vars[31] -1 marks this side as undecided, so a partner reaching phase 2 picks its
            // own side at random.
            p_sprite.vars[31] = -1;
            p_sprite.vars[33] = 0;
            break;
        case 14:
            p_sprite.vars[11] = p_sprite.vars[12] = 0;
            setAnimation(p_sprite, 15, false);
            break;
        case 15:
            setAnimation(p_sprite, 9, true);
            p_sprite.vars[11] = 2304;
            if (p_sprite.posX < p_sprite.target.posX) {
                p_sprite.flags |= 1;
            } else {
                p_sprite.flags &= ~1;
            }
            break;
        case 16:
            setAnimation(p_sprite, 16, true);
            p_sprite.vars[11] = 0;
            // From mode 3 the pause is short (10..20) and flagged 0x80, so mode 16 returns to
            // state 2. From other modes it lasts 30..40.
            if (p_sprite.mode == 3) {
                p_sprite.flags |= 0x80;
                p_sprite.timer = GameState.randomRange(10, 20);
            } else {
                p_sprite.timer = GameState.randomRange(30, 40);
            }
            break;
        case 17:
            // Only when leaving mode 18 is the chase target dropped and vars[30] set from
            // getTier().
            if (p_sprite.mode == 18) {
                p_sprite.target = null;
                p_sprite.vars[30] = p_sprite.getTier();
            }
            p_sprite.timer = 0;
            break;
        case 18: {
            // mode is written early so that, if an ally's setState(18) leads back into this loop
            // for that ally, the mode != 18 test skips this sprite and the calls do not recurse
            // without end.
            p_sprite.mode = (byte)p_action;
            // pull nearby allies into the same chase
            for (int i = 0; i < p_sprite.nearbyCount; i++) {
                // The distance test uses this sprite and its target, not the ally. While it holds,
                // every type-2 ally not yet in mode 18 takes the same target.
                if (p_sprite.nearby[i].type == 2 && p_sprite.nearby[i].mode != 18 &&
                    GameState.scaledDistanceSquared(p_sprite.posX, p_sprite.posY,
                                              p_sprite.target.posX, p_sprite.target.posY) < 640000L) {
                    p_sprite.nearby[i].target = p_sprite.target;
                    p_sprite.nearby[i].setState(18);
                }
            }
            p_sprite.vars[30] = 0;
            p_sprite.timer = GameState.randomRange(40, 80);
            // vars[25] is reloaded from vars[27], the sprite turns toward the angle of its offset
            // from the target, and vars[28] then takes vars[29].
            p_sprite.vars[25] = p_sprite.vars[27];
            p_sprite.turnTowards(
                GameState.angle(p_sprite.posX - p_sprite.target.posX, p_sprite.posY - p_sprite.target.posY));
            p_sprite.vars[28] = p_sprite.vars[29];
            break;
        }
        }
        // ticks and mode are written for every action, including values that have no case above.
        p_sprite.ticks = 0;
        p_sprite.mode = (byte)p_action;
    }

    /**
     * The animation number is offset by 17 when vars[14] is 0 and by 0 otherwise. vars[13] keeps
     * the number without the offset, so callers compare it directly.
     */
    public static void setAnimation(Sprite2 p_sprite, int p_anim, boolean p_immediate) {
        int off = 0;
        switch (p_sprite.vars[14]) {
        case 0:
            off = 17;
            break;
        case 1:
            off = 0;
        }
        // Asking again for a finished, non-immediate animation keeps it on its last sub-frame
        // instead of restarting it, as long as it is asked for on each tick.
        if (p_sprite.vars[13] == p_anim && p_sprite.isAtFrameEnd() && !p_immediate) {
            p_sprite.frame = p_anim + off;
            p_sprite.subFrame = p_sprite.animation.animationLength(p_sprite.frame) - 1;
            return;
        }
        // Otherwise it restarts when the current one has finished, when the number changes, or
        // when the immediate flag differs from frameChanged. A running animation asked for again
        // with the same flag just continues.
        if (p_sprite.isAtFrameEnd() || p_sprite.vars[13] != p_anim || p_sprite.frameChanged != p_immediate) {
            p_sprite.vars[13] = p_anim;
            p_sprite.setFrame(off + p_anim);
            p_sprite.frameChanged = p_immediate;
        }
    }

    /**
     * Pairs sprites. For an on-screen sprite with non-zero vars[19] and no target, the first
     * type-2 partner that is vulnerable, active, on screen, untargeted, vars[19] == 1 and under
     * 384 pixels away is linked both ways and enters state 12. Returns whether a pair was made.
     */
    private static boolean setAnimationCheck(Sprite2 p_sprite) {
        Sprite2 cur = GameState.entityHead;
        if (p_sprite.onScreen && p_sprite.vars[19] != 0) {
            // The walk stops at the first sprite on a different layer. That only covers every
            // same-layer sprite if the list starting at entityHead is grouped by layer with this
            // layer first.
            for (; cur != null && cur.vars[6] == p_sprite.vars[6]; cur = cur.next) {
                if (cur != p_sprite && cur.type == 2 && cur.vulnerable && cur.active &&
                    p_sprite.target == null && cur.onScreen && cur.target == null &&
                    GameState.abs(cur.posX - p_sprite.posX) < 384 && cur.vars[19] == 1) {
                    p_sprite.target = cur;
                    cur.target = p_sprite;
                    cur.setState(12);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Same as setAnimation but with offset 10 for vars[14] 0 and without the frameChanged test, so
     * a running animation is not restarted only because the immediate flag changed.
     */
    public static void setAnimationAlt(Sprite2 p_sprite, int p_anim, boolean p_immediate) {
        int off = 0;
        switch (p_sprite.vars[14]) {
        case 0:
            off = 10;
            break;
        case 1:
            off = 0;
        }
        if (p_sprite.vars[13] == p_anim && p_sprite.isAtFrameEnd() && !p_immediate) {
            p_sprite.frame = p_anim + off;
            p_sprite.subFrame = p_sprite.animation.animationLength(p_sprite.frame) - 1;
            return;
        }
        if (p_sprite.isAtFrameEnd() || p_sprite.vars[13] != p_anim) {
            p_sprite.vars[13] = p_anim;
            p_sprite.setFrame(off + p_anim);
            p_sprite.frameChanged = p_immediate;
        }
    }

    public static void updateChase(Sprite2 p_sprite) {
        // Targets that are hidden (flag 4) or inactive are dropped, except type-11 grids. In modes
        // 1 and 3 the sprite falls back to the grid of its own layer, so the jump planning still
        // has a target.
        if (p_sprite.target != null) {
            if ((p_sprite.target.flags & 4) != 0 ||
                (!p_sprite.target.active && p_sprite.target.type != 11)) {
                if (p_sprite.mode == 1 || p_sprite.mode == 3) {
                    p_sprite.target = Sprite2.tileLayers[p_sprite.vars[6]];
                } else {
                    p_sprite.target = null;
                }
            }
        }
        // Layer 0 probe at the sprite's own x with no look-ahead, skipped while jumping. On a
        // type-3 tile, mode 6 ends in state 3. Other modes jump (state 1), aiming at grid 1 unless
        // the target is already off layer 0.
        if (p_sprite.vars[6] == 0 && p_sprite.mode != 1 && p_sprite.mode != 3 &&
            p_sprite.mode != 7) {
            int probe = toScreenX(p_sprite, p_sprite.vars[0]);
            if (getTileValueAt(Sprite2.tileLayers[0], probe, p_sprite.posY) == 3) {
                if (p_sprite.mode == 6) {
                    p_sprite.setState(3);
                } else {
                    if (p_sprite.target == null || p_sprite.target.vars[6] == 0) {
                        p_sprite.target = Sprite2.tileLayers[1];
                    }
                    p_sprite.setState(1);
                }
            }
        }
        switch (p_sprite.mode) {
        case 1:
        case 3:
        case 7: {
            // On each tick of a jump mode the layer is refreshed from posY and animation vars[13]
            // keeps running.
            int band = lookupSpeedBand(p_sprite.posY);
            if (band != p_sprite.vars[6]) {
                p_sprite.setLayer(band);
            }
            setAnimationAlt(p_sprite, p_sprite.vars[13], true);
            // ticks <= 0 marks the end of a jump leg. The next leg is planned here, and ticks
            // counts that leg's steps down at the end of the case.
            if (p_sprite.ticks <= 0) {
                // applyLayerAnimation gets -1 when the current band is higher-numbered than the
                // target's layer, else 0.
                p_sprite.applyLayerAnimation(band > p_sprite.target.vars[6] ? -1 : 0);
                // Arrived on the target's layer: motion stops and a grid target is forgotten. Mode
                // 1 goes to state 2 with no target left or to state 4; mode 7 goes to state 3;
                // mode 3 goes to state 0.
                if (p_sprite.vars[6] == p_sprite.target.vars[6]) {
                    p_sprite.vars[12] = 0;
                    p_sprite.vars[11] = 0;
                    if (p_sprite.target.type == 11) {
                        p_sprite.target = null;
                    }
                    if (p_sprite.mode == 1) {
                        p_sprite.setState(p_sprite.target == null ? 2 : 4);
                    } else if (p_sprite.mode == 7) {
                        p_sprite.setState(3);
                    } else {
                        p_sprite.setState(0);
                    }
                    break;
                }
                // Moves one layer per jump toward the target's layer. nextPlane 3 has no layerBaseY
                // entry and uses y = 168.
                int nextPlane = band + (band < p_sprite.target.vars[6] ? 1 : -1);
                int xpos;
                int ypos;
                // From layer 0 going up, when hasBlockingTileToward returns false for the next
                // grid, the sprite aims with computeAim at its current y and the leg takes 3
                // steps.
                if (band == 0 && nextPlane > band &&
                    !hasBlockingTileToward(Sprite2.tileLayers[nextPlane], p_sprite)) {
                    xpos = Sprite2.tileLayers[nextPlane].computeAim(p_sprite, p_sprite.posX,
                                                               p_sprite.vars[1], 2);
                    ypos = p_sprite.vars[1];
                    p_sprite.ticks = 3;
                } else {
                    int yt;
                    switch (nextPlane) {
                    case 0:
                    case 1:
                    case 2:
                        yt = Sprite2.layerBaseY[nextPlane];
                        break;
                    default:
                        yt = 168;
                        break;
                    }
                    int startX = p_sprite.posX;
                    int landX;
                    if (p_sprite.target.type == 11) {
                        // Horizontal run is half the vertical drop in pixels. A 40 pixel drop
                        // moves 20 pixels sideways, toward GameState.entrySide for type-11 targets or
                        // toward the target otherwise.
                        landX = startX + (GameState.entrySide == 1 ? 1 : -1) * ((p_sprite.vars[1] - (yt << 8) >> 8) * 1 / 2);
                    } else {
                        landX = startX + (p_sprite.target.posX < p_sprite.posX ? -1 : 1) *
                                             (GameState.abs(p_sprite.vars[1] - (yt << 8) >> 8) * 1 / 2);
                    }
                    // The landing point and the midpoint of the jump are both probed on the next
                    // grid. If either is a type-3 tile the jump is called off: the sprite targets
                    // its current grid, stays in place for a single step and wakes type-3 sprites
                    // through notifyAllies.
                    if (getTileValueAt(Sprite2.tileLayers[nextPlane], landX, toScreenY(p_sprite, yt << 8)) != 3 &&
                        getTileValueAt(Sprite2.tileLayers[nextPlane], (landX + p_sprite.posX) / 2,
                                       (toScreenY(p_sprite, yt << 8) + p_sprite.posY) / 2) != 3) {
                        ypos = yt << 8;
                        xpos = Sprite2.tileLayers[nextPlane].computeAim(p_sprite, landX, ypos, 2);
                        // A full jump is spread over 9 steps.
                        p_sprite.ticks = 9;
                    } else {
                        p_sprite.target = Sprite2.tileLayers[band];
                        xpos = p_sprite.posX;
                        ypos = p_sprite.vars[1];
                        p_sprite.ticks = 1;
                        notifyAllies();
                    }
                }
                // ticks is set just above to 3, 9 or 1 and is never 0 here. Speed and vertical step
                // are therefore spread over that many ticks, and ticks counts them down at the
                // bottom of the case.
                p_sprite.vars[11] = p_sprite.scaleSpeed(toWorldX(p_sprite, xpos) - p_sprite.vars[0]) / p_sprite.ticks;
                p_sprite.vars[12] = (ypos - p_sprite.vars[1]) / p_sprite.ticks;
                // A negative speed is stored as its magnitude with flag bit 1 set; a positive one
                // clears the bit.
                if (p_sprite.vars[11] < 0) {
                    p_sprite.vars[11] = -p_sprite.vars[11];
                    p_sprite.flags |= 1;
                } else {
                    p_sprite.flags &= ~1;
                }
            }
            p_sprite.ticks--;
            break;
        }
        case 0:
            break;
        case 2:
            // Mode 2 idles. Any target restarts the chase in state 1. timer-- == 0 fires one call
            // after timer reaches 0, so the 50 set by setBehavior gives state 3 on the 51st tick.
            // ticks counts down to a turn every 10..20 ticks.
            setAnimationAlt(p_sprite, p_sprite.vars[13], true);
            if (p_sprite.target != null) {
                p_sprite.setState(1);
                break;
            } else if (p_sprite.timer-- == 0) {
                p_sprite.setState(3);
                break;
            } else {
                if (p_sprite.ticks-- == 0) {
                    p_sprite.ticks = GameState.randomRange(10, 20);
                    p_sprite.flip();
                    break;
                }
                break;
            }
        case 4:
            if (p_sprite.target != null && p_sprite.target.active) {
                // While the target also points back at this sprite, the sprite waits timer ticks
                // before closing in.
                if (p_sprite.target.target == p_sprite && p_sprite.ticks++ < p_sprite.timer) {
                    break;
                }
                int dest = 0;
                if (p_sprite.target.vulnerable) {
                    // A vulnerable target is approached to a point 50 pixels on this sprite's side of
                    // it, not to its centre.
                    dest = p_sprite.target.posX + 50 * (p_sprite.target.posX < p_sprite.posX ? 1 : -1);
                } else {
                    dest = p_sprite.target.posX;
                }
                int diffX = dest - p_sprite.posX;
                // The sprite flips whenever its facing disagrees with the side dest lies on.
                if (p_sprite.isReversed() && diffX > 0 || !p_sprite.isReversed() && diffX < 0) {
                    p_sprite.flip();
                }
                // Within 9 pixels of dest: a vulnerable type 2 or 17 target starts an attack
                // (state 5), a type 3 target gives state 3, and other types keep mode 4. An
                // invulnerable target with vars[17] at or below 0 is finished with onDestroyed
                // when companionTargetDown is set; either way the sprite goes to state 3.
                if (GameState.abs(diffX) < 10) {
                    if (p_sprite.target.vulnerable) {
                        switch (p_sprite.target.type) {
                        case 2:
                            p_sprite.setState(5);
                            break;
                        case 3:
                            p_sprite.setState(3);
                            break;
                        case 17:
                            p_sprite.setState(5);
                            break;
                        }
                        break;
                    } else if (p_sprite.target.vars[17] <= 0 && Sprite2.companionTargetDown) {
                        p_sprite.target.onDestroyed();
                        p_sprite.setState(3);
                    } else {
                        p_sprite.setState(3);
                    }
                }
            } else {
                p_sprite.setState(2);
            }
            break;
        case 5:
            // The attack ends in state 3 when the target is gone or invulnerable, and moves to
            // state 1 to jump after a target on another layer.
            if (p_sprite.target == null || !p_sprite.target.vulnerable) {
                p_sprite.setState(3);
                break;
            }
            if (p_sprite.target.vars[6] != p_sprite.vars[6]) {
                p_sprite.setState(1);
                break;
            }
            switch (p_sprite.phase) {
            case 0:
                // Phase 0 stands still on animation 6, counting ticks. In mission 3 it waits while
                // featuredAnimal is in phase 1 of its exchange with time left. At the animation
                // end a type-2 target sets off the charge (phase 1, speed 3072), unless it is a
                // vars[19] == 1 target and the timer has not run out.
                p_sprite.ticks++;
                p_sprite.vars[11] = 0;
                setAnimationAlt(p_sprite, 6, true);
                if (GameState.missionType == 3 && GameState.featuredAnimal != null &&
                    GameState.featuredAnimal.mode == 12 && GameState.featuredAnimal.phase == 1 &&
                    GameState.featuredAnimal.ticks < GameState.featuredAnimal.timer) {
                    break;
                } else if (p_sprite.isAtFrameEnd()) {
                    switch (p_sprite.target.type) {
                    case 2: {
                        if (p_sprite.target.vars[19] != 1 || p_sprite.ticks >= p_sprite.timer) {
                            p_sprite.phase = 1;
                            p_sprite.vars[11] = 3072;
                        }
                        break;
                    }
                    }
                }
                break;
            case 1: {
                setAnimationAlt(p_sprite, 4, true);
                // Phase 1 charges on animation 4. Within 49 pixels it plays sound -2 with a
                // cooldown of 40 and returns to phase 0 with a new 5..10 timer. It flips when its
                // facing disagrees with the target's side.
                int diffX = p_sprite.posX - p_sprite.target.posX;
                if (GameState.abs(diffX) < 50) {
                    p_sprite.phase = 0;
                    GameEngine.playMusic(-2);
                    GameEngine.setSoundCooldown(-2, 40);
                    p_sprite.ticks = 0;
                    p_sprite.timer = GameState.randomRange(5, 10);
                }
                if (p_sprite.isReversed() && diffX < 0 || !p_sprite.isReversed() && diffX > 0) {
                    p_sprite.flip();
                }
                break;
            }
            }
            break;
        case 6:
            // Mode 6 follows its target only while that target stays in mode 8; target must be
            // non-null.
            if (p_sprite.target.mode != 8) {
                p_sprite.target = null;
                p_sprite.setState(3);
            }
            break;
        }
    }

    /**
     * Only acts on active sprites. From mode 0 it picks the featuredAnimal, then a destructible aimedTarget,
     * then slot 0 as target. Jumping modes 1, 3 and 7 are left alone.
     */
    public static void endAction(Sprite2 p_sprite) {
        if (!p_sprite.active) {
            return;
        }
        switch (p_sprite.mode) {
        // Target choice: featuredAnimal when on screen in mission 3, then the aimed target when in
        // sight, destructible, not previousSprite and not of type 3 or 6, else grid 0. A chosen
        // sprite gets vars[22] = 1, which holds back updateAi's mode 8 removal until it is
        // cleared.
        case 0:
            if (GameState.featuredAnimal != null && GameState.featuredAnimal.onScreen &&
                GameState.missionType == 3) {
                p_sprite.target = GameState.featuredAnimal;
                p_sprite.target.vars[22] = 1;
            } else if (GameState.targetInSight && GameState.aimedTarget != null &&
                       GameState.aimedTarget.destructible && GameState.aimedTarget != Sprite2.previousSprite &&
                       GameState.aimedTarget.type != 3 &&
                       GameState.aimedTarget.type != 6) {
                p_sprite.target = GameState.aimedTarget;
                p_sprite.target.vars[22] = 1;
            } else {
                p_sprite.target = Sprite2.tileLayers[0];
            }
            GameEngine.playMusic(-2);
            p_sprite.setState(1);
            break;
        default:
            // In the other non-jumping modes: mode 4 over a spent invulnerable target returns
            // unchanged while companionTargetDown is set. Otherwise a destructible target is
            // released with vars[22] cleared and the sprite goes to state 3.
            if (p_sprite.mode != 3 && p_sprite.mode != 1 && p_sprite.mode != 7) {
                if (p_sprite.mode == 4 && p_sprite.target != null && !p_sprite.target.vulnerable) {
                    if (p_sprite.target.vars[17] <= 0 && Sprite2.companionTargetDown) {
                        return;
                    }
                }
                if (p_sprite.target != null) {
                    if (p_sprite.target.destructible) {
                        p_sprite.target.vars[22] = 0;
                        p_sprite.target = null;
                    }
                }
                p_sprite.setState(3);
            }
        }
    }

    /**
     * ticks restarts first. Leaving a jumping mode drops a type-11 slot target. mode is written
     * last, so case 1 can still test for mode 0.
     */
    public static void setBehavior(Sprite2 p_sprite, int p_behavior) {
        p_sprite.ticks = 0;
        switch (p_sprite.mode) {
        case 0:
            // Leaving mode 0 sets redraw bit 0x4000, as entering behaviour 0 does.
            GameState.redrawFlags |= 0x4000;
            break;
        case 1:
        case 3:
        case 7:
            if (p_sprite.target != null) {
                if (p_sprite.target.type == 11) {
                    p_sprite.target = null;
                }
            }
            break;
        }
        switch (p_behavior) {
        case 0:
            // Behaviour 0 parks the sprite: layer 3, vars[14] and vars[15] set to 2, no motion,
            // world position from saved vars[2] and vars[3], screen spot (118, 101) and no target.
            p_sprite.vars[6] = 3;
            p_sprite.vars[14] = p_sprite.vars[15] = 2;
            p_sprite.vars[11] = p_sprite.vars[12] = 0;
            p_sprite.vars[0] = p_sprite.vars[2];
            p_sprite.vars[1] = p_sprite.vars[3];
            p_sprite.posX = 118;
            p_sprite.posY = 101;
            p_sprite.target = null;
            GameState.redrawFlags |= 0x4000;
            break;
        case 1:
            // Coming from mode 0, entrySide places the sprite at x 29 with bit 1 clear or at x 99
            // with bit 1 set, at y 168. Its world position is derived with toWorldX and toWorldY.
            if (p_sprite.mode == 0) {
                if (GameState.entrySide == 1) {
                    p_sprite.posX = 29;
                    p_sprite.flags &= ~1;
                } else {
                    p_sprite.posX = 99;
                    p_sprite.flags |= 1;
                }
                p_sprite.posY = 168;
                p_sprite.vars[0] = toWorldX(p_sprite, p_sprite.posX);
                p_sprite.vars[1] = toWorldY(p_sprite, p_sprite.posY);
            }
            // companionTargetDown records whether the active target is invulnerable. A target on a
            // lower-numbered layer uses animation 3, otherwise 5. With no active target the sprite
            // heads for grid 0 with companionTargetDown set.
            if (p_sprite.target != null && p_sprite.target.active) {
                if (p_sprite.target.vulnerable) {
                    Sprite2.companionTargetDown = false;
                } else {
                    Sprite2.companionTargetDown = true;
                }
                if (p_sprite.target.vars[6] < p_sprite.vars[6]) {
                    setAnimationAlt(p_sprite, 3, true);
                } else {
                    setAnimationAlt(p_sprite, 5, true);
                }
            } else {
                Sprite2.companionTargetDown = true;
                setAnimationAlt(p_sprite, 3, true);
                p_sprite.target = Sprite2.tileLayers[0];
            }
            // ticks -1 forces the next updateChase tick to plan a jump at once, because the plan
            // runs when ticks <= 0.
            p_sprite.ticks = -1;
            break;
        case 2:
            // Behaviour 2 idles at speed 1024. timer 50 counts toward state 3 and ticks counts
            // toward random turns, as updateChase mode 2 expects; ticks is set here after the
            // reset at the top.
            setAnimationAlt(p_sprite, 2, true);
            p_sprite.vars[11] = 1024;
            p_sprite.timer = 50;
            p_sprite.ticks = GameState.randomRange(10, 20);
            break;
        case 3:
            setAnimationAlt(p_sprite, 5, true);
            // Behaviour 3 jumps toward grid 3, with ticks -1 so the first leg is planned at once.
            p_sprite.target = Sprite2.tileLayers[3];
            p_sprite.ticks = -1;
            break;
        case 4:
            setAnimationAlt(p_sprite, 4, true);
            p_sprite.vars[11] = 3072;
            p_sprite.timer = 0;
            break;
        case 5: {
            // Behaviour 5 turns toward the target, sets a 5..10 timer for phase 0 and plays sound
            // -2 with a cooldown of 40.
            int diffX = p_sprite.target.posX - p_sprite.posX;
            if (p_sprite.isReversed() && diffX > 0 || !p_sprite.isReversed() && diffX < 0) {
                p_sprite.flip();
            }
            p_sprite.timer = GameState.randomRange(5, 10);
            p_sprite.phase = 0;
            GameEngine.playMusic(-2);
            GameEngine.setSoundCooldown(-2, 40);
            break;
        }
        case 6:
            // Behaviour 6 copies the target's facing and layer, moves to that layer's base y and
            // runs at 3072. The target must be non-null.
            if (p_sprite.target.isReversed()) {
                p_sprite.flags |= 1;
            } else {
                p_sprite.flags &= ~1;
            }
            p_sprite.setLayer(p_sprite.target.vars[6]);
            p_sprite.applyLayerAnimation(0);
            p_sprite.vars[1] = Sprite2.layerBaseY[p_sprite.vars[6]] << 8;
            p_sprite.vars[11] = 3072;
            p_sprite.vars[12] = 0;
            setAnimationAlt(p_sprite, 4, true);
            break;
        case 7:
            // Like behaviour 1 from mode 0 but at the screen edges x 0 or 128. It always sets
            // companionTargetDown and targets grid 0.
            if (GameState.entrySide == 1) {
                p_sprite.posX = 0;
                p_sprite.flags &= ~1;
            } else {
                p_sprite.posX = 128;
                p_sprite.flags |= 1;
            }
            p_sprite.posY = 168;
            p_sprite.vars[0] = toWorldX(p_sprite, p_sprite.posX);
            p_sprite.vars[1] = toWorldY(p_sprite, p_sprite.posY);
            Sprite2.companionTargetDown = true;
            setAnimationAlt(p_sprite, 3, true);
            p_sprite.target = Sprite2.tileLayers[0];
        }
        p_sprite.mode = (byte)p_behavior;
    }

    /**
     * Per-tick update for a family that alerts type-3 sprites while shotNoise is set.
     */
    public static void updateMovement(Sprite2 p_sprite) {
        p_sprite.ticks++;
        // While shotNoise is set, each on-screen sprite of this family outside mode 1 wakes type-3
        // sprites on each tick through notifyAllies.
        if (p_sprite.onScreen && GameState.shotNoise && p_sprite.mode != 1) {
            notifyAllies();
        }
        switch (p_sprite.mode) {
        case 0:
            // Mode 0 only acts when flag 0x800 is set and the sprite is on screen. After its timer
            // it moves at 256 in state 2.
            if ((p_sprite.flags & 0x800) != 0 && p_sprite.onScreen) {
                p_sprite.setFrame(0);
                if (p_sprite.ticks > p_sprite.timer) {
                    p_sprite.vars[11] = 256;
                    p_sprite.setState(2);
                }
            }
            break;
        case 1:
            // Mode 1 shows frame 4 until the timer, then frame 3 at rest. Near either edge (x
            // below 5 or above 123) the timer is cut to the current ticks so it stops at once.
            // Leaving the area nearScreenCenter(32768, 40960) tests sends it to state 5.
            if (p_sprite.ticks < p_sprite.timer) {
                p_sprite.setFrame(4);
            } else {
                p_sprite.setFrame(3);
                p_sprite.vars[11] = 0;
            }
            if (p_sprite.posX < 5 || p_sprite.posX > 123) {
                p_sprite.timer = p_sprite.ticks;
            }
            if (!p_sprite.nearScreenCenter(32768, 40960)) {
                p_sprite.setState(5);
            }
            break;
        case 2:
            p_sprite.setFrame(1);
            // The probe looks 5 ticks ahead. When the probed tile is not type 3, flag bit 1 is set
            // while vars[0] is greater than the saved x vars[2] and cleared otherwise.
            int out = getTileValueAt(Sprite2.tileLayers[0],
                                     toScreenX(p_sprite, p_sprite.vars[0] + 5 * ((p_sprite.isReversed() ? -1 : 1) * p_sprite.vars[11])),
                                     p_sprite.posY);
            if (out != 3) {
                if (p_sprite.vars[0] > p_sprite.vars[2]) {
                    p_sprite.flags |= 1;
                } else {
                    p_sprite.flags &= ~1;
                }
            }
            if (p_sprite.ticks > p_sprite.timer) {
                // After the timer, a draw below 50 chooses state 3, otherwise state 0.
                p_sprite.setState(GameState.randomPositive(100) < 50 ? 3 : 0);
            }
            break;
        case 3:
            // Mode 3 stands on frame 2. At its end the sprite resumes state 2 at 256, turning on a
            // draw below 30.
            p_sprite.vars[11] = 0;
            p_sprite.setFrame(2);
            if (p_sprite.isAtFrameEnd()) {
                p_sprite.setState(2);
                p_sprite.vars[11] = 256;
                if (GameState.randomPositive(100) < 30) {
                    p_sprite.flip();
                }
            }
            break;
        case 4:
            boolean dead = false;
            p_sprite.vars[11] = 0;
            // Flagged (0x2000) sprites sink at 256 on frame 2; unflagged ones fall at 1024 on
            // frame 5.
            if ((p_sprite.flags & 0x2000) != 0) {
                p_sprite.vars[12] = 256;
                p_sprite.setFrame(2);
                p_sprite.ticks++;
                if (p_sprite.ticks > p_sprite.timer) {
                    dead = true;
                }
            } else {
                p_sprite.vars[12] = 1024;
                p_sprite.setFrame(5);
                // Falling ends once the sprite passes layer 0's floor line. A flagged (0x2000)
                // sprite ends by time instead, and ticks counts twice per tick there.
                if (p_sprite.posY > Sprite2.floorLevels[0]) {
                    dead = true;
                }
            }
            // Either ending moves to state 5 and, if the companion is idle in mode 0, puts it in
            // state 7.
            if (dead) {
                p_sprite.setState(5);
                if (GameState.companion != null && GameState.companion.mode == 0) {
                    GameState.companion.setState(7);
                }
            }
            break;
        case 5:
            // After the timer, sprites with flag 0x800 clear flag 4 so they are drawn, then return
            // to mode 0.
            if (p_sprite.ticks > p_sprite.timer) {
                if ((p_sprite.flags & 0x800) != 0) {
                    p_sprite.flags &= ~4;
                }
                p_sprite.setState(0);
            }
        }
    }

    /**
     * If the sprite is movable and overlaps a p_size by p_size box at (p_x, p_y), all given in
     * pixels and scaled to 1/256 units, it spawns dust, enters state 4 and takes a hit, and
     * p_count comes back one lower. Otherwise p_count is returned unchanged.
     */
    public static int hitMovableInBox(Sprite2 p_sprite, int p_x, int p_y, int p_count, int p_size) {
        if (p_sprite.isMovable() && p_sprite.overlapsBox(p_x << 8, p_y << 8, p_size << 8, p_size << 8)) {
            GameEngine.spawnDust(10, -16777216, p_sprite);
            p_sprite.setState(4);
            p_sprite.takeHit();
            return p_count - 1;
        }
        return p_count;
    }

    /**
     * Walks the whole entity list and moves each type-3 sprite in mode 0, 2 or 3 into state 1.
     * Sprites already in mode 1 are left alone, so repeated calls do not restart them.
     */
    private static void notifyAllies() {
        for (Sprite2 cur = GameState.entityHead; cur != null; cur = cur.next) {
            if (cur.type == 3 && (cur.mode == 0 || cur.mode == 2 || cur.mode == 3)) {
                cur.setState(1);
            }
        }
    }

    /**
     * Per-tick update for the wandering family. Mode 0 waits on the shared Sprite2.wandererHidesLeft
     * counter.
     */
    public static void updateWander(Sprite2 p_sprite) {
        p_sprite.ticks++;
        switch (p_sprite.mode) {
        case 0:
            // In mission 18, mode 0 sprites stay idle.
            if (GameState.missionType == 18) {
                break;
            }
            // When wandererHidesLeft runs out, all unflagged type-6 sprites restart a shared 100-tick wait
            // and wandererHidesLeft is set back to 5.
            if (Sprite2.wandererHidesLeft <= 0 && (p_sprite.flags & 0x200) == 0) {
                p_sprite.ticks = 0;
                p_sprite.timer = 100;
                if ((p_sprite.flags & 0x200) == 0) {
                    for (Sprite2 cur = GameState.entityHead; cur != null; cur = cur.next) {
                        if (cur.type == 6 && (cur.flags & 0x200) == 0) {
                            cur.ticks = 0;
                            cur.timer = 100;
                        }
                    }
                }
                Sprite2.wandererHidesLeft = 5;
                break;
            }
            // Unflagged sprites wait until wandererHidesLeft is back at 5, and every sprite also
            // waits out its timer. Flagged (0x200) sprites ignore the counter.
            if (Sprite2.wandererHidesLeft != 5 && (p_sprite.flags & 0x200) == 0 || p_sprite.ticks <= p_sprite.timer) {
                break;
            }
            // Restarts from the spawn x plus cameraX times the layer factor, in pixels, and from
            // the spawn y.
            p_sprite.vars[0] = p_sprite.vars[2] + (GameState.cameraX * p_sprite.vars[4] << 8);
            p_sprite.vars[1] = p_sprite.vars[3];
            p_sprite.move();
            p_sprite.flags &= ~4;
            // Flag 4 has just been cleared so the sprite is drawn. Flagged sprites start in state
            // 1, others in state 2.
            p_sprite.setState((p_sprite.flags & 0x200) != 0 ? 1 : 2);
            break;
        case 1:
            // Mode 1 runs at 2816 on frame 1. In mission 18 it is removed once past the edge it
            // faces; elsewhere shotNoise sends it to state 3.
            p_sprite.vars[11] = 2816;
            p_sprite.setFrame(1);
            if (GameState.missionType == 18) {
                if (p_sprite.posX > 128 && !p_sprite.isReversed() ||
                    p_sprite.posX < 0 && p_sprite.isReversed()) {
                    GameState.removeEntity(p_sprite);
                }
                break;
            }
            if (GameState.shotNoise) {
                p_sprite.setState(3);
            }
            break;
        case 2:
            p_sprite.vars[11] = 1280;
            if ((p_sprite.flags & 0x800) != 0) {
                p_sprite.setFrame(5);
            } else {
                p_sprite.setFrame(0);
            }
            if (GameState.shotNoise) {
                p_sprite.setState(3);
            }
            break;
        case 3:
            // Mode 3 flees at 4608 while its world y changes by whole pixels on each tick: up by
            // randomPositive(15) and down by randomPositive(3). Leaving the screen returns it to
            // mode 0.
            p_sprite.vars[11] = 4608;
            p_sprite.vars[1] -= GameState.randomPositive(15) << 8;
            p_sprite.vars[1] += GameState.randomPositive(3) << 8;
            if (!p_sprite.onScreen) {
                p_sprite.setState(0);
            } else {
                if ((p_sprite.flags & 0x800) != 0) {
                    p_sprite.setFrame(6);
                } else {
                    p_sprite.setFrame(1);
                }
            }
            break;
        case 4:
            if (p_sprite.posY < Sprite2.floorLevels[0]) {
                // Above layer 0's floor line the speed shrinks to 122/256 of itself on each tick
                // (2816 becomes 1342) while the vertical step is 768; frame 3 shows once the timer
                // has passed. At the floor it returns to mode 0 if it can be detected and is
                // removed otherwise, and an idle companion is put in state 7.
                p_sprite.vars[11] = p_sprite.vars[11] * 122 >> 8;
                p_sprite.vars[12] = 768;
                p_sprite.setFrame(p_sprite.ticks > p_sprite.timer ? 3 : 2);
            } else {
                if (p_sprite.canBeDetected()) {
                    p_sprite.setState(0);
                } else {
                    GameState.removeEntity(p_sprite);
                }
                if (GameState.companion != null && GameState.companion.mode == 0) {
                    GameState.companion.setState(7);
                }
            }
        }
    }

    /**
     * Per-tick update for a sprite working on its target: 0 waits for the target's mode 9, 1 homes
     * in on it, 2 plays to its end, 3 pins the target's world position to computeX and computeY, 4
     * waits and then removes both, 5 drags the target along.
     */
    public static void updateFollow(Sprite2 p_sprite) {
        p_sprite.ticks++;
        switch (p_sprite.mode) {
        case 0:
            // A target whose canPerform is false is dropped and the sprite leaves in state 3.
            if (!p_sprite.target.canPerform()) {
                p_sprite.target = null;
                p_sprite.setState(3);
            } else if (p_sprite.target.mode == 9) {
                p_sprite.setState(1);
            }
            break;
        case 1:
            if (!p_sprite.target.canPerform()) {
                p_sprite.target = null;
                p_sprite.setState(3);
            } else {
                if (p_sprite.ticks >= p_sprite.timer) {
                    p_sprite.setState(2);
                } else {
                    // yt is the target's centre y unprojected to this sprite's layer. Example: yt
                    // 8000, vars[1] 6000, timer 10 and ticks 6 give a step of 2000 / 4 = 500.
                    int yt =
                        Sprite2.unprojectY(p_sprite.target.centerY, p_sprite.vars[6]);
                    // ticks < timer has just been checked, so the divisor is at least 1. The
                    // remaining vertical distance is spread evenly over the ticks left.
                    p_sprite.vars[12] = (yt - p_sprite.vars[1]) / (p_sprite.timer - p_sprite.ticks);
                }
            }
            break;
        case 2:
            if (p_sprite.isAtFrameEnd()) {
                p_sprite.setState(3);
            }
            break;
        case 3:
            if (p_sprite.target != null) {
                p_sprite.target.vars[0] = p_sprite.computeX();
                p_sprite.target.vars[1] = p_sprite.computeY();
            }
            // The empty branch keeps mode 3 going while the timer runs and the sprite is on
            // screen; after that both it and any target are removed.
            if (p_sprite.ticks < p_sprite.timer && p_sprite.onScreen) ;
            else {
                if (p_sprite.target != null) {
                    GameState.removeEntity(p_sprite.target);
                }
                GameState.removeEntity(p_sprite);
            }
            break;
        case 4:
            if (p_sprite.ticks >= p_sprite.timer) {
                if (p_sprite.target != null) {
                    GameState.removeEntity(p_sprite.target);
                }
                GameState.removeEntity(p_sprite);
            }
            break;
        case 5:
            // vars[12] grows by 256 on each tick and the target is kept at this sprite's world
            // position. Off screen both are removed. Within 11 pixels of floorLevels[2] the sprite
            // stops in state 4, which removes both after 30 ticks.
            p_sprite.vars[12] += 256;
            if (p_sprite.target != null) {
                p_sprite.target.vars[0] = p_sprite.vars[0];
                p_sprite.target.vars[1] = p_sprite.vars[1];
            }
            if (!p_sprite.onScreen) {
                if (p_sprite.target != null) {
                    GameState.removeEntity(p_sprite.target);
                }
                GameState.removeEntity(p_sprite);
            } else if (p_sprite.posY >= Sprite2.floorLevels[2] - 11) {
                p_sprite.setState(4);
            }
        }
    }

    public static void setFollowState(Sprite2 p_sprite, int p_state) {
        switch (p_state) {
        case 1: {
            // State 1 aims at the target's centre, unprojected onto this sprite's layer, and
            // covers the distance in exactly 10 ticks. Horizontal speed is kept as a magnitude,
            // and the sprite flips once if the target is to its left.
            p_sprite.setFrame(0);
            int aimX = Sprite2.unprojectX(p_sprite.target.centerX, p_sprite.vars[6]);
            int aimY = Sprite2.unprojectY(p_sprite.target.centerY, p_sprite.vars[6]);
            p_sprite.timer = 10;
            p_sprite.vars[11] = GameState.abs(p_sprite.scaleSpeed(aimX - p_sprite.vars[0]) / p_sprite.timer);
            p_sprite.vars[12] = (aimY - p_sprite.vars[1]) / p_sprite.timer;
            if (p_sprite.target.posX < p_sprite.posX) {
                p_sprite.flip();
            }
            break;
        }
        case 2:
            // State 2 clears the target's 0x8000 flag and stops on frame 9.
            p_sprite.target.flags &= ~0x8000;
            p_sprite.setFrame(9);
            p_sprite.frameChanged = false;
            p_sprite.vars[12] = 0;
            p_sprite.vars[11] = 0;
            break;
        case 3: {
            int landY;
            // State 3 heads for the screen side given by flag bit 1 (x 0 with the bit set, else
            // 128) over 20 ticks. It goes to y 36 with a target, which is put in state 7 at this
            // sprite's position, and to y 0 without one.
            if (p_sprite.target != null) {
                p_sprite.target.setState(7);
                p_sprite.target.vars[0] = p_sprite.vars[0];
                p_sprite.target.vars[1] = p_sprite.vars[1];
                p_sprite.setFrame(10);
                landY = 36;
            } else {
                p_sprite.setFrame(3);
                landY = 0;
            }
            int landX = (p_sprite.flags & 1) != 0 ? 0 : 128;
            p_sprite.timer = 20;
            p_sprite.vars[11] = GameState.abs(
                p_sprite.scaleSpeed(Sprite2.unprojectX(landX, p_sprite.vars[6]) - p_sprite.vars[0]) / p_sprite.timer);
            p_sprite.vars[12] = (Sprite2.unprojectY(landY, p_sprite.vars[6]) - p_sprite.vars[1]) / p_sprite.timer;
            break;
        }
        case 4:
            // State 4 stops all motion and waits 30 ticks.
            p_sprite.vars[11] = 0;
            p_sprite.vars[12] = 0;
            p_sprite.timer = 30;
            break;
        case 5:
            p_sprite.setFrame(11);
            p_sprite.frameChanged = false;
            p_sprite.vars[12] = 768;
            // State 5: a target that can still perform is released (its target cleared, state 3)
            // and dropped. Otherwise the target stays attached with frameChanged cleared.
            if (p_sprite.target != null) {
                if (p_sprite.target.canPerform()) {
                    p_sprite.target.target = null;
                    p_sprite.target.setState(3);
                    p_sprite.target = null;
                    break;
                }
                p_sprite.target.frameChanged = false;
            }
            break;
        }
        // ticks and mode are written after every state's setup, so the cases above still see the
        // previous mode.
        p_sprite.ticks = 0;
        p_sprite.mode = (byte)p_state;
    }

    /**
     * Unconditional hit: state 5, takeHit, and p_count comes back one lower.
     */
    public static int forceHit(Sprite2 p_sprite, int p_count) {
        p_sprite.setState(5);
        p_sprite.takeHit();
        return p_count - 1;
    }

    /**
     * Like forceHit but only while isNotExploding, and with state 1. Otherwise p_count is returned
     * unchanged.
     */
    public static int checkHit(Sprite2 p_sprite, int p_count) {
        if (p_sprite.isNotExploding()) {
            p_sprite.setState(1);
            p_sprite.takeHit();
            return p_count - 1;
        }
        return p_count;
    }

    /**
     * Same logic as setAnimation, with offset 13 for vars[14] 0.
     */
    public static void setAlertAnimation(Sprite2 p_sprite, int p_anim, boolean p_immediate) {
        int off = 0;
        switch (p_sprite.vars[14]) {
        case 0:
            off = 13;
            break;
        case 1:
            off = 0;
        }
        if (p_sprite.vars[13] == p_anim && p_sprite.isAtFrameEnd() && !p_immediate) {
            p_sprite.frame = p_anim + off;
            p_sprite.subFrame = p_sprite.animation.animationLength(p_sprite.frame) - 1;
            return;
        }
        if (p_sprite.isAtFrameEnd() || p_sprite.vars[13] != p_anim || p_sprite.frameChanged != p_immediate) {
            p_sprite.vars[13] = p_anim;
            p_sprite.setFrame(off + p_anim);
            p_sprite.frameChanged = p_immediate;
        }
    }

    /**
     * While shotNoise is set, a non-exploding sprite reacts at once and skips its normal step. Near
     * either screen edge, a mode 2 sprite with a target turns inward and runs.
     */
    public static void updateAlert(Sprite2 p_sprite) {
        p_sprite.ticks++;
        // The reaction block runs only while not paused. Mode 0 goes to state 3; mode 4 gets speed
        // 2048 and keeps its mode; every other mode skips its step for this tick.
        if (!GameState.paused && GameState.shotNoise && p_sprite.isNotExploding()) {
            switch (p_sprite.mode) {
            case 0:
                p_sprite.setState(3);
                return;
            case 2:
                if (p_sprite.target != null && p_sprite.posX < 32) {
                    if ((p_sprite.flags & 1) == 0) {
                        p_sprite.flip();
                    }
                    p_sprite.vars[11] = 2048;
                    p_sprite.setState(5);
                    return;
                }
                if (p_sprite.target != null && p_sprite.posX > 96) {
                    if ((p_sprite.flags & 1) != 0) {
                        p_sprite.flip();
                    }
                    p_sprite.vars[11] = 2048;
                    p_sprite.setState(5);
                    return;
                }
                p_sprite.setState(3);
                return;
            case 4:
                p_sprite.vars[11] = 2048;
                break;
            }
            return;
        }
        // A type-8 target gives frameTimer an extra increment on each tick, so advanceAnimation
        // reaches each frame's duration sooner.
        if (p_sprite.target != null && p_sprite.target.type == 8) {
            p_sprite.frameTimer++;
        }
        // Cases that break fall through to the removal after the switch; cases that return keep
        // the sprite.
        switch (p_sprite.mode) {
        case 0:
            if (p_sprite.isAtFrameEnd()) {
                if (p_sprite.target == null) {
                    p_sprite.setState(2);
                    return;
                }
                if (p_sprite.target.type == 8) {
                    p_sprite.setState(10);
                    return;
                }
                p_sprite.setState(5);
            }
            return;
        case 1:
            // Mode 1 is removed once its animation has ended and its 10-tick timer has passed.
            if (p_sprite.isAtFrameEnd() && p_sprite.ticks >= p_sprite.timer) {
                break;
            }
            return;
        case 2:
            if (p_sprite.isAtFrameEnd() && p_sprite.ticks >= p_sprite.timer) {
                p_sprite.setState(3);
            }
            return;
        case 3:
            if (p_sprite.isAtFrameEnd()) {
                if (p_sprite.target != null) {
                    // With a type-8 target, mode 3 waits for the timer and then moves to state 9
                    // instead of being removed.
                    if (p_sprite.target.type == 8) {
                        if (p_sprite.ticks >= p_sprite.timer) {
                            p_sprite.setState(9);
                        }
                        return;
                    }
                    // Releases the effect slot that holds this sprite's target, if any. Only the
                    // first match is released.
                    for (int i = 0; i < GameState.effectCount; i++) {
                        if (GameState.effectSprites[i] == p_sprite.target) {
                            GameScreen.resetActor(i);
                            break;
                        }
                    }
                } else {
                    // Without a target, the actor that findNearest returns for the sprite's
                    // position and layer is reset.
                    GameScreen.resetActor(GameScreen.findNearest(p_sprite.posX, p_sprite.posY, p_sprite.vars[6]));
                }
                GameState.removeEntity(p_sprite);
            }
            return;
        case 4:
            // Within 11520 of world x (45 pixels in 1/256 units) of the target, mode 4 enters
            // state 11. Leaving the screen removes the sprite.
            if (p_sprite.target != null && GameState.abs(p_sprite.target.vars[0] - p_sprite.vars[0]) < 11520) {
                p_sprite.setState(11);
            }
            if (!p_sprite.onScreen) {
                break;
            }
            return;
        case 5:
            if (p_sprite.isAtFrameEnd()) {
                p_sprite.setState(4);
            }
            return;
        case 6:
            if (p_sprite.isAtFrameEnd()) {
                p_sprite.setState(2);
            }
            return;
        case 9:
            if (p_sprite.isAtFrameEnd()) {
                p_sprite.setState(8);
            }
            return;
        case 10:
            if (p_sprite.isAtFrameEnd()) {
                p_sprite.setState(3);
            }
            return;
        case 11:
            if (p_sprite.isAtFrameEnd()) {
                for (int i = 0; i < GameState.effectCount; i++) {
                    if (GameState.effectSprites[i] == p_sprite.target) {
                        GameScreen.resetActor(i);
                        break;
                    }
                }
                GameState.removeEntity(p_sprite);
            }
            return;
        default:
            return;
        }
        GameState.removeEntity(p_sprite);
    }

    public static void setAlertState(Sprite2 p_sprite, int p_state) {
        switch (p_state) {
        case 0:
            // The numbers passed to setAlertAnimation are animation indices before the vars[14]
            // offset.
            setAlertAnimation(p_sprite, 8, false);
            if (GameState.randomPositive(100) < 50) {
                p_sprite.flip();
            }
            break;
        case 1:
            p_sprite.vars[11] = 0;
            // State 1 resets the effect slot holding a type-28 target, otherwise the actor nearest
            // the sprite. It then waits 10 ticks.
            if (p_sprite.target != null && p_sprite.target.type == 28) {
                for (int i = 0; i < GameState.effectCount; i++) {
                    if (GameState.effectSprites[i] == p_sprite.target) {
                        GameScreen.resetActor(i);
                        break;
                    }
                }
            } else {
                GameScreen.resetActor(GameScreen.findNearest(p_sprite.posX, p_sprite.posY, p_sprite.vars[6]));
            }
            setAlertAnimation(p_sprite, 6, false);
            p_sprite.vars[11] = 0;
            p_sprite.timer = 10;
            break;
        case 2:
            setAlertAnimation(p_sprite, 4, true);
            p_sprite.timer = GameState.randomRange(1, 40);
            break;
        case 3:
            if (p_sprite.target != null) {
                // State 3 deactivates the effect slot of a non-type-8 target. A type-8 target
                // instead gets a 10..20 timer for mode 3's wait.
                if (p_sprite.target.type != 8) {
                    for (int i = 0; i < GameState.effectCount; i++) {
                        if (GameState.effectSprites[i] == p_sprite.target) {
                            GameScreen.deactivateActor(i);
                            break;
                        }
                    }
                } else {
                    p_sprite.timer = GameState.randomRange(10, 20);
                }
            }
            setAlertAnimation(p_sprite, 9, false);
            break;
        case 4:
            GameScreen.resetActor(GameScreen.findNearest(p_sprite.posX, p_sprite.posY, p_sprite.vars[6]));
            setAlertAnimation(p_sprite, 1, true);
            // State 4 flips when flag bit 1 disagrees with the target's side, then runs at 1536.
            if (p_sprite.target != null &&
                (p_sprite.target.posX > p_sprite.posX && (p_sprite.flags & 1) != 0 ||
                 p_sprite.target.posX < p_sprite.posX && (p_sprite.flags & 1) == 0)) {
                p_sprite.flip();
            }
            p_sprite.vars[11] = 1536;
            break;
        case 5:
            setAlertAnimation(p_sprite, 3, false);
            break;
        case 6:
            setAlertAnimation(p_sprite, 2, false);
            break;
        case 7:
            GameScreen.resetActor(GameScreen.findNearest(p_sprite.posX, p_sprite.posY, p_sprite.vars[6]));
            setAlertAnimation(p_sprite, 7, true);
            break;
        case 8:
        case 10:
            setAlertAnimation(p_sprite, 5, false);
            break;
        case 9:
            setAlertAnimation(p_sprite, 8, false);
            break;
        case 11:
            // State 11 stops vertical motion, clears flag 0x40 and deactivates the target's effect
            // slot.
            setAlertAnimation(p_sprite, 10, true);
            p_sprite.vars[12] = 0;
            p_sprite.flags &= ~0x40;
            for (int i = 0; i < GameState.effectCount; i++) {
                if (GameState.effectSprites[i] == p_sprite.target) {
                    GameScreen.deactivateActor(i);
                    break;
                }
            }
            break;
        }
        p_sprite.ticks = 0;
        p_sprite.mode = (byte)p_state;
    }

    public static void draw(Sprite2 p_sprite, Graphics graphics) {
        // Any exception thrown while drawing is caught and ignored, so draw always returns
        // normally and this sprite's particles are skipped.
        try {
            // Inactive or flag-4 sprites draw nothing. Off-screen sprites are skipped, except
            // types 0 and 11.
            if (!p_sprite.active || (p_sprite.flags & 4) != 0) {
                return;
            }
            if (p_sprite.type != 0 && p_sprite.type != 11 && !p_sprite.onScreen) {
                return;
            }
            switch (p_sprite.type) {
            case 1:
                // Type 1 draws only while binocularsUp is false, inside a 0, 0, 128, 144 clip at
                // bob-adjusted y. In mode 1 it also draws itself at part 9 of its pose. The clip
                // is then set to 0, 0, 160, 128.
                if (!GameState.binocularsUp) {
                    graphics.setClip(0, 0, 128, 144);
                    p_sprite.animation.drawFrame(p_sprite.pose, p_sprite.posX, p_sprite.posY + GameState.bobOffsetY, p_sprite.flags);
                    if (p_sprite.mode == 1) {
                        int[] box = new int[4];
                        p_sprite.animation.getPartBounds(box, p_sprite.pose, 9, p_sprite.posX, p_sprite.posY, 0);
                        if (GameState.entrySide == 1) {
                            // On entrySide 1 the marker x is reflected around the sprite's x.
                            box[0] = p_sprite.posX - (box[0] - p_sprite.posX);
                        }
                        drawAt(p_sprite, box[0], box[1] + GameState.bobOffsetY);
                    }
                    graphics.setClip(0, 0, 160, 128);
                }
                break;
            case 2:
                // hitBoxCount is reset and lastSprite set around drawAt; the hit boxes read below
                // are those gathered during that call. The colour offset depends on vars[19] and
                // is reset to 0 afterward.
                p_sprite.hitBoxCount = 0;
                Sprite2.lastSprite = p_sprite;
                Sprite.setColorOffset(p_sprite.vars[19] == 1 ? 0 : 32);
                drawAt(p_sprite, p_sprite.posX, p_sprite.posY);
                Sprite.setColorOffset(0);
                Sprite2.lastSprite = null;
                // An image from sprites[23] is drawn at part 0 of the current image: image
                // vars[14] in mode 2 at the frame end, and image vars[14] + 3 in mode 11 on every
                // frame.
                if (p_sprite.isAtFrameEnd() || p_sprite.mode == 11) {
                    int effect = -1;
                    if (p_sprite.mode == 2) {
                        effect = p_sprite.vars[14];
                    }
                    if (p_sprite.mode == 11) {
                        effect = p_sprite.vars[14] + 3;
                    }
                    if (effect != -1) {
                        int image = p_sprite.animation.animationFrame(p_sprite.frame, p_sprite.subFrame);
                        int[] box = new int[4];
                        p_sprite.animation.getPartBounds(box, image, 0, p_sprite.posX, p_sprite.posY, p_sprite.flags);
                        GameState.sprites[23].drawFrame(effect, box[0], box[1], 0);
                    }
                }
                // Hit boxes of kind 0 or 1 are drawn as filled ellipses whose size alternates
                // between full and half on alternate ticks.
                if (GameState.showHitBoxes) {
                    graphics.setColor(-65536);
                    for (int i = 0; i < p_sprite.hitBoxCount; i++) {
                        if (p_sprite.hitBoxes[i][4] == 0 || p_sprite.hitBoxes[i][4] == 1) {
                            int width = p_sprite.hitBoxes[i][2] - p_sprite.hitBoxes[i][0];
                            int height = p_sprite.hitBoxes[i][3] - p_sprite.hitBoxes[i][1];
                            int centerX = p_sprite.hitBoxes[i][0] + (width >> 1);
                            int centerY = p_sprite.hitBoxes[i][1] + (height >> 1);
                            // blink between full and half size
                            int arcWidth = (p_sprite.ticks & 1) != 0 ? width : width >> 1;
                            int arcHeight = (p_sprite.ticks & 1) != 0 ? height : height >> 1;
                            graphics.fillArc(centerX - (arcWidth >> 1), centerY - (arcHeight >> 1), arcWidth, arcHeight, 0, 360);
                        }
                    }
                }
                break;
            case 3:
                drawAt(p_sprite, p_sprite.posX, p_sprite.posY);
                break;
            case 4:
                drawAt(p_sprite, p_sprite.posX, p_sprite.posY);
                break;
            case 7: {
                // Type 7 showing animation 8, 9 or 10 is clipped to the area above its own y. The
                // clip is the current one intersected with x 0..128 and y up to posY, and the old
                // clip is restored afterward.
                if (p_sprite.vars[13] != 8 && p_sprite.vars[13] != 9 && p_sprite.vars[13] != 10) {
                    drawAt(p_sprite, p_sprite.posX, p_sprite.posY);
                    break;
                }
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                int left = 0;
                int top = 0;
                int right = 128;
                int bottom = p_sprite.posY;
                if (0 < clipX) {
                    left = clipX;
                }
                if (0 < clipY) {
                    top = clipY;
                }
                if (128 > clipX + clipWidth) {
                    right = clipX + clipWidth;
                }
                if (bottom > clipY + clipHeight) {
                    bottom = clipY + clipHeight;
                }
                graphics.setClip(left, top, right - left, bottom - top);
                drawAt(p_sprite, p_sprite.posX, p_sprite.posY);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                break;
            }
            case 11:
                // Type 11 grids take their tile images from fonts by layer, except on layer 3,
                // then draw their visible cells.
                if (p_sprite.vars[6] != 3) {
                    p_sprite.animation = GameState.fonts[p_sprite.vars[6]];
                }
                clearTileMarks(p_sprite);
                break;
            case 17:
                p_sprite.hitBoxCount = 0;
                Sprite2.lastSprite = p_sprite;
                drawAt(p_sprite, p_sprite.posX, p_sprite.posY);
                Sprite2.lastSprite = null;
                // Type 17 in mode 7 draws an animated marker at the centres of hit boxes 0 and 1,
                // and an image at each kind-2 box. (ticks >> 1) % 8 steps the marker on every
                // other tick.
                if (p_sprite.mode == 7) {
                    int firstBox = p_sprite.findHitBox(0);
                    if (firstBox >= 0) {
                        int x = (p_sprite.hitBoxes[firstBox][0] + p_sprite.hitBoxes[firstBox][2]) / 2;
                        int y = (p_sprite.hitBoxes[firstBox][1] + p_sprite.hitBoxes[firstBox][3]) / 2;
                        GameState.sprites[23].drawAnimFrame(6, (p_sprite.ticks >> 1) % 8, x, y, 0);
                    }
                    int secondBox = p_sprite.findHitBox(1);
                    if (secondBox >= 0) {
                        int x = (p_sprite.hitBoxes[secondBox][0] + p_sprite.hitBoxes[secondBox][2]) / 2;
                        int y = (p_sprite.hitBoxes[secondBox][1] + p_sprite.hitBoxes[secondBox][3]) / 2;
                        GameState.sprites[23].drawAnimFrame(6, (p_sprite.ticks >> 1) % 8, x, y, 0);
                    }
                    for (int i = 0; i < p_sprite.hitBoxCount; i++) {
                        if (p_sprite.hitBoxes[i][4] == 2) {
                            short x = p_sprite.hitBoxes[i][0];
                            short y = p_sprite.hitBoxes[i][1];
                            GameState.sprites[28].drawFrame(0, x, y, 0);
                        }
                    }
                }
                if (p_sprite.isAtFrameEnd() && p_sprite.mode == 7) {
                    // frame -1 forces setFrame(1) to restart even when it is already frame 1. Each
                    // finished cycle takes 20 from playerHealth, floored at 0, and lockInput
                    // is called once it reaches 0.
                    p_sprite.frame = -1;
                    p_sprite.setFrame(1);
                    GameState.playerHealth -= 20;
                    GameState.shakeTimer = 10;
                    if (GameState.playerHealth < 0) {
                        GameState.playerHealth = 0;
                    }
                    if (GameState.playerHealth == 0) {
                        GameState.lockInput(10);
                    }
                }
                break;
            case 21:
                if (p_sprite.mode != 0) {
                    drawAt(p_sprite, p_sprite.posX, p_sprite.posY);
                }
                break;
            case 23:
                if ((p_sprite.flags & 0x20) != 0) {
                    // tile the image across the screen width
                    int width = p_sprite.vars[2] >> 8;
                    // Example: width 40 and posX 64 draw copies at 64, 24 and -16 going left, then
                    // at 104 and 144 going right.
                    for (int x = p_sprite.posX - (width >> 1); x + width >= 0; x -= width) {
                        drawAt(p_sprite, x + (width >> 1), p_sprite.posY);
                    }
                    for (int x = p_sprite.posX - (width >> 1) + width; x < 128; x += width) {
                        drawAt(p_sprite, x + (width >> 1), p_sprite.posY);
                    }
                    break;
                }
                drawAt(p_sprite, p_sprite.posX, p_sprite.posY);
                break;
            case 26:
                drawAt(p_sprite, p_sprite.posX, p_sprite.posY);
                break;
            default:
                drawAt(p_sprite, p_sprite.posX, p_sprite.posY);
                break;
            }
            // Particles are drawn for any sprite type when vars[8] is positive.
            if (p_sprite.vars != null && p_sprite.vars[8] > 0) {
                GameEngine.drawParticles(graphics, p_sprite);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws map markers. Positions are shifted from fixed-point to pixels. Trail points are
     * already stored in pixels, so they are shifted up to compare against the player.
     */
    public static void drawOverlay(Sprite2 p_sprite) {
        if (!p_sprite.active) {
            return;
        }
        switch (p_sprite.type) {
        case 1:
            // Type 1 draws image vars[28] and then image 12 at its pixel position.
            GameState.sprites[26].drawFrame(p_sprite.vars[28], p_sprite.posX >> 8, p_sprite.posY >> 8, 0);
            GameState.sprites[26].drawFrame(12, p_sprite.posX >> 8, p_sprite.posY >> 8, 0);
            return;
        case 2: {
            if (p_sprite.trailX != null) {
                int idx = p_sprite.trailIndex;
                // The trail is a 15-entry ring starting at trailIndex. Negative x marks an empty
                // entry. Size shrinks from 3 at the head to 0 at the oldest entry: 3 - 14*4/15 =
                // 0.
                for (int step = 0; step < 15; step++) {
                    int size = 3 - step * 4 / 15;
                    // A trail point shows only inside dirtyRect and within 57600 of the player by
                    // scaledDistanceSquared. Size 3 points use the four-frame image 11 and smaller
                    // ones the two-frame image 10, both two lower while vars[17] is below
                    // vars[18].
                    if (p_sprite.trailX[idx] >= 0 && isPointInBox(p_sprite.trailX[idx], p_sprite.trailY[idx], GameState.dirtyRect)
                        && GameState.scaledDistanceSquared(p_sprite.trailX[idx] << 8, p_sprite.trailY[idx] << 8,
                                                     GameState.player.posX, GameState.player.posY) < 57600L) {
                        int frames = 2;
                        int image;
                        if (size > 2) {
                            frames = 4;
                            image = 11;
                        } else {
                            image = 10;
                        }
                        if (p_sprite.vars[17] < p_sprite.vars[18]) {
                            image -= 2;
                        }
                        GameState.sprites[26].drawAnimFrame(image, GameState.stateTicks % frames,
                                                            p_sprite.trailX[idx], p_sprite.trailY[idx], 0);
                    }
                    idx = (idx + 1) % 15;
                }
            }
            boolean visible = false;
            // The sprite's own marker, image 8 + vars[14], is drawn when it is near the player,
            // which also sets animalNearby, or when showAllMarkers is on.
            if (isPointInBox(p_sprite.posX >> 8, p_sprite.posY >> 8, GameState.dirtyRect)
                && GameState.scaledDistanceSquared(p_sprite.posX, p_sprite.posY, GameState.player.posX, GameState.player.posY) < 57600L) {
                visible = true;
                GameState.animalNearby = true;
            }
            if (!visible && !GameState.showAllMarkers) {
                break;
            }
            GameState.sprites[26].drawFrame(8 + p_sprite.vars[14], p_sprite.posX >> 8, p_sprite.posY >> 8, 0);
            return;
        }
        case 17:
            // In mode 12 the type 17 trail uses image 17 + size, 4 higher while vars[17] is below
            // vars[18]; sizes run from 3 down to 0.
            if (p_sprite.mode == 12 && p_sprite.trailX != null) {
                int idx = p_sprite.trailIndex;
                for (int step = 0; step < 15; step++) {
                    int size = 3 - step * 4 / 15;
                    if (p_sprite.trailX[idx] >= 0 && isPointInBox(p_sprite.trailX[idx], p_sprite.trailY[idx], GameState.dirtyRect)
                        && GameState.scaledDistanceSquared(p_sprite.trailX[idx] << 8, p_sprite.trailY[idx] << 8,
                                                     GameState.player.posX, GameState.player.posY) < 57600L) {
                        if (p_sprite.vars[17] < p_sprite.vars[18]) {
                            size += 4;
                        }
                        GameState.sprites[26].drawFrame(17 + size, p_sprite.trailX[idx], p_sprite.trailY[idx], 0);
                    }
                    idx = (idx + 1) % 15;
                }
            }
            if (isPointInBox(p_sprite.posX >> 8, p_sprite.posY >> 8, GameState.dirtyRect)
                && GameState.scaledDistanceSquared(p_sprite.posX, p_sprite.posY, GameState.player.posX, GameState.player.posY) < 57600L) {
                GameState.sprites[26].drawFrame(11, p_sprite.posX >> 8, p_sprite.posY >> 8, 0);
                GameState.animalNearby = true;
            }
            break;
        case 26:
            if (GameState.missionType == 7) {
                // Image 4 is for unflagged sprites, 5 for flag 0x400, and 6 otherwise. Unflagged
                // sprites blink on every fifth tick.
                int image = (p_sprite.flags & 0x200) == 0 ? 4 : (p_sprite.flags & 0x400) != 0 ? 5 : 6;
                int frameIdx = p_sprite.ticks % 5 != 0 ? 0 : 1;
                if ((p_sprite.flags & 0x200) != 0) {
                    frameIdx = 0;
                }
                GameState.sprites[26].drawAnimFrame(image, frameIdx, p_sprite.posX >> 8, p_sprite.posY >> 8, 0);
                return;
            }
            // Missions 21 and 10 use images 7 and 4, toggling frames with ticks & 1. Other
            // missions draw no type 26 marker.
            if (GameState.missionType == 21) {
                GameState.sprites[26].drawAnimFrame(7, p_sprite.ticks & 1, p_sprite.posX >> 8, p_sprite.posY >> 8, 0);
                return;
            }
            if (GameState.missionType == 10) {
                GameState.sprites[26].drawAnimFrame(4, p_sprite.ticks & 1, p_sprite.posX >> 8, p_sprite.posY >> 8, 0);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Steps the animation by one tick: frameTimer counts up to the scaled duration of the current
     * sub-frame, then the sub-frame advances, wrapping to 0 after the last one. A negative
     * frameTimer or frame -1 pauses it.
     */
    public static void advanceAnimation(Sprite2 p_sprite) {
        if (p_sprite.animation != null && p_sprite.frameTimer >= 0 && p_sprite.frame != -1) {
            int duration = p_sprite.animation.getFrameDuration(p_sprite.frame, p_sprite.subFrame) * GameState.slowMotionFactor;
            // Same speed scaling as state timing: the divide by difficulty is skipped when it would
            // make the duration 0.
            if ((p_sprite.flags & 0x40) != 0 && duration / GameState.difficulty > 0) {
                duration /= GameState.difficulty;
            }
            // Example: a duration of 3 advances subFrame on every third call.
            if (++p_sprite.frameTimer < duration) {
                return;
            }
            if (p_sprite.subFrame >= p_sprite.animation.animationLength(p_sprite.frame) - 1) {
                // With duration 0 the last sub-frame is never reset, so the animation stops there
                // while frameTimer keeps growing.
                if (duration > 0) {
                    p_sprite.subFrame = 0;
                    p_sprite.frameTimer = 0;
                }
            } else {
                p_sprite.subFrame++;
                p_sprite.frameTimer = 0;
            }
        }
    }

    /**
     * frameTimer >= 0 draws sub-frame subFrame of animation frame; otherwise frame >= 0 draws the
     * animation itself; otherwise subFrame >= 0 draws that single image. All negative draws
     * nothing.
     */
    public static void drawAt(Sprite2 p_sprite, int p_x, int p_y) {
        if (p_sprite.animation == null) {
            return;
        }
        // paletteOverride applies only to this draw. The palette is saved first and restored
        // afterward, even when nothing was drawn.
        int savedPalette = p_sprite.animation.palette;
        if (p_sprite.paletteOverride >= 0) {
            p_sprite.animation.setPalette(p_sprite.paletteOverride);
        }
        if (p_sprite.frameTimer >= 0) {
            p_sprite.animation.drawAnimFrame(p_sprite.frame, p_sprite.subFrame, p_x, p_y, p_sprite.flags);
        } else if (p_sprite.frame >= 0) {
            p_sprite.animation.drawAnim(p_sprite.frame, p_x, p_y, p_sprite.flags);
        } else if (p_sprite.subFrame >= 0) {
            p_sprite.animation.drawFrame(p_sprite.subFrame, p_x, p_y, p_sprite.flags);
        }
        p_sprite.animation.setPalette(savedPalette);
    }

    /**
     * Uses the same three-way choice as drawAt. The bounds arrive in pixels and are shifted to
     * 1/256 units, so they compare with other bounds in the same units.
     */
    public static int[] updateBounds(Sprite2 p_sprite) {
        if (p_sprite.animation != null) {
            if (p_sprite.frameTimer >= 0) {
                p_sprite.animation.getAnimFrameBounds(p_sprite.bounds, p_sprite.frame, p_sprite.subFrame,
                                                      p_sprite.posX, p_sprite.posY, p_sprite.flags);
            } else if (p_sprite.frame >= 0) {
                p_sprite.animation.getAnimBounds(p_sprite.bounds, p_sprite.frame, p_sprite.posX, p_sprite.posY, p_sprite.flags);
            } else if (p_sprite.subFrame >= 0) {
                p_sprite.animation.getFrameBounds(p_sprite.bounds, p_sprite.subFrame, p_sprite.posX, p_sprite.posY, p_sprite.flags);
            }
            p_sprite.bounds[0] <<= 8;
            p_sprite.bounds[1] <<= 8;
            p_sprite.bounds[2] <<= 8;
            p_sprite.bounds[3] <<= 8;
            // The centres are back in pixels: the sum is shifted down by 8 and then halved.
            // Example: x edges 2560 and 5120 give (7680 >> 8) >> 1 = 15.
            p_sprite.centerX = p_sprite.bounds[0] + p_sprite.bounds[2] >> 8 >> 1;
            p_sprite.centerY = p_sprite.bounds[1] + p_sprite.bounds[3] >> 8 >> 1;
        } else {
            // Without an animation every bound and both centres are -1.
            p_sprite.bounds[3] = -1;
            p_sprite.bounds[2] = -1;
            p_sprite.bounds[1] = -1;
            p_sprite.bounds[0] = -1;
            p_sprite.centerY = -1;
            p_sprite.centerX = -1;
        }
        return p_sprite.bounds;
    }
}
