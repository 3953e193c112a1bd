/*
 * Runs the in-game screen and the loading and menu screens around it on a 128x160 display: the top
 * 144 rows hold the world and the bottom 16 hold the status bar. Per-tick code advances counters,
 * the 20-slot popup ring, the dialog phase machine, reloads and actors; updatePlay does this by
 * calling updateDialog, handleInput, updateGame and updateTimers. Paint code draws into an
 * off-screen image that is then copied to the screen; renderFrame does this by calling paintWorld,
 * paintHud and paintDialogBox. Nearly all state is static in GameState: update code sets
 * redrawFlags bits, and the paint code that repaints each area clears its bit. Loading runs as
 * phase machines in paintLoading and tick, which step loadIndex over a 56-bit spriteBankMask,
 * loading one bank per call and later caching one bank per call. A level is built by setupMission
 * choosing banks, then resetGame, loadLevelData and setupLevel, and it is torn down through
 * saveProgress.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All members are static, so callers never need an instance, and every method reads and writes the
 * shared GameState fields directly.
 */
public final class GameScreen
{
    /**
     * Empties the popup ring by putting head and tail both at slot 0, and drops the centred info
     * text. Old slot contents stay in the arrays but are unreachable, because only slots from head
     * up to tail are ever walked.
     */
    private static void resetMessageQueue()
    {
        GameState.infoTextId = 0;
        GameState.infoTimer = 0;
        GameState.popupTail = 0;
        GameState.popupHead = 0;
    }

    /**
     * Called once per play tick from updatePlay. It raises redrawFlags bits for the HUD areas that
     * change every tick, pops at most one queued hit-zone notice, counts down the info text and
     * advances every live popup in the ring; paintHud consumes the bits it sets.
     */
    public static void updateTimers()
    {
        // Bit 2 asks paintHud for the full HUD pass, which paintHud turns into the 0x81e0 area
        // bits; setting it on every tick means those areas repaint on every frame that follows a
        // tick.
        GameState.redrawFlags |= 2;

        // 12 is bits 4 and 8, the clip pips and the weapon icon, which blink while a reload or a
        // weapon switch is running and so must be redrawn each tick.
        if(GameState.reloading || GameState.weaponSwitching)
            GameState.redrawFlags |= 12;
        // With one or no rounds left in a clip that holds more than one, the pips are repainted
        // every tick so the low-ammo palette flash in paintHud, driven by huntTicks % 10, is
        // visible.
        if(GameState.ammoLoaded[GameState.weapon] <= 1 && GameState.clipSize[GameState.weapon] != 1)
            GameState.redrawFlags |= 4;
        // 0x10 repaints the zoom notice icon, which blinks once noticeShown is set.
        if(GameState.noticeShown)
            GameState.redrawFlags |= 0x10;
        // 0x4000 repaints the helper icon each tick so its blink and the callsLeft count stay
        // current.
        GameState.redrawFlags |= 0x4000;

        // pop the next hit-zone notification from the queue
        if(GameState.hitQueueCount > 0 && GameState.hitFlashTimer <= 0L)
        {
            // Holds this hit zone on screen for 20 ticks before the next one is popped.
            GameState.hitFlashTimer = 20L;

            // Each queued hit packs the hit-zone index in the low byte and the target type in the next
            // byte; type 2 uses a fixed frame pair, other types depend on the region.
            int zone = GameState.hudValues[0] & 0xff;
            // Example: hudValues[0] = 0x0203 gives zone 3 and type 2, so hitBaseFrame becomes 0
            // and hitZoneFrame 5; with type 1 in region 2 the same zone gives base frame 6 and
            // zone frame 11.
            int targetType = (GameState.hudValues[0] & 0xffff) >> 8;
            int zoneFrames,
                    baseFrame;

            if(targetType == 2)
            {
                zoneFrames = 2;
                baseFrame = 0;
            } else
            {
                // Regions other than 2 use the later frame block: zone frames start at 14 and the
                // base frame is 12.
                zoneFrames = GameState.region == 2 ? 8 : 14;
                baseFrame = GameState.region == 2 ? 6 : 12;
            }
            GameState.hitBaseFrame = baseFrame;
            GameState.hitZoneFrame = zoneFrames + zone;

            // Shifts the remaining hits down by one so the queue stays packed at index 0.
            for(int slot = 1; slot < GameState.hitQueueCount; slot++)
                GameState.hudValues[slot - 1] = GameState.hudValues[slot];

            // The last occupied slot keeps a stale copy after the shift, but it lies at index
            // hitQueueCount, beyond the live part of the queue.
            GameState.hitQueueCount--;
        }
        // The timer is decremented on the same tick it is set, so 19 remains after this line and
        // the next pop comes 20 ticks after this one.
        if(GameState.hitFlashTimer > 0L)
            GameState.hitFlashTimer--;

        // While an id is set the text is fetched again every tick, so changing infoTextId swaps
        // the shown text on the next tick with no other call.
        if(GameState.infoTextId != 0)
            GameState.infoText = GameState.bankText(0, GameState.infoTextId);
        // When infoTimer is already 0, the id and text are cleared in this same call, so setting
        // infoTextId without a positive infoTimer shows nothing.
        if(GameState.infoTimer > 0)
            GameState.infoTimer--;
        else
        {
            GameState.infoTextId = 0;
            GameState.infoText = null;
        }

        // weaponSwitchTicks counts ticks since selectWeapon zeroed it; updateInteraction ends the
        // switch once it reaches 5.
        GameState.weaponSwitchTicks++;
        // Walks the ring from head to tail modulo 20; head advances past expired slots at the head
        // only, so a message that dies mid-ring only frees space once every older one has gone too.
        for(GameState.popupIndex = GameState.popupHead; GameState.popupIndex != GameState.popupTail; GameState.popupIndex = (GameState.popupIndex + 1) % 20)
        {
            // A slot whose timer is above its duration is still in the start delay set by
            // enqueueMessage: it counts down but neither moves nor draws until the timer falls to
            // the duration. Example: duration 15 with a delay of 4 starts at 19 and begins moving
            // on the fourth tick.
            if(GameState.popupTimers[GameState.popupIndex] > 0)
            {
                GameState.popupTimers[GameState.popupIndex]--;
                if(GameState.popupTimers[GameState.popupIndex] <= GameState.popupDurations[GameState.popupIndex])
                {
                    // Positive speeds move the text down the screen and negative ones move it up,
                    // by speed pixels per tick.
                    GameState.popupY[GameState.popupIndex] += GameState.popupSpeeds[GameState.popupIndex];
                    if(GameState.popupTimers[GameState.popupIndex] <= 0)
                    {
                        // Dropping the reference releases the string; paintMessages already skips
                        // slots whose timer is 0.
                        GameState.popupTexts[GameState.popupIndex] = null;
                        // Only the head slot frees space here; a slot that expires behind a
                        // still-live older one is reclaimed by the else branch below once head
                        // reaches it, and head can then step over several expired slots in a
                        // single pass.
                        if(GameState.popupIndex == GameState.popupHead)
                            GameState.popupHead = (GameState.popupHead + 1) % 20;
                    }
                }
            } else if(GameState.popupIndex == GameState.popupHead)
                GameState.popupHead = (GameState.popupHead + 1) % 20;
        }
    }

    /**
     * Appends a floating text at pixel x,y that moves speed pixels per tick for duration ticks.
     * With replace set, the previous message is shortened instead of this one queueing behind it;
     * otherwise a new message that would overlap the previous one is held back. A full ring drops
     * the message.
     */
    public static void enqueueMessage(String text, int x, int y, int speed, int duration, boolean replace)
    {
        // One slot is kept empty so that head == tail can mean an empty ring. The ring is full
        // when tail sits just behind head, including the wrap case of head 0 and tail 19, and the
        // message is then discarded.
        if(GameState.popupTail == GameState.popupHead - 1 || GameState.popupHead == 0 && GameState.popupTail == 19)
            return;
        int palette = GameState.smallFont.palette;
        // prev is the slot filled by the latest enqueue, with slot 0 wrapping to 19; its timer and
        // speed are read even when the ring is empty.
        int prev = GameState.popupTail - 1;
        if(prev < 0)
            prev += 20;
        // When the new message replaces the last one (replace set) and both move the same way, the
        // older one is cut to 4 ticks so it clears out quickly.
        if(GameState.popupTimers[prev] > 4 && replace && speed * GameState.popupSpeeds[prev] > 0)
            GameState.popupTimers[prev] = 4;

        // The new slot starts with its timer equal to duration, so it is visible at once unless
        // the delay below adds to the timer.
        GameState.popupX[GameState.popupTail] = x;
        GameState.popupY[GameState.popupTail] = y;
        GameState.popupTimers[GameState.popupTail] = duration;
        GameState.popupDurations[GameState.popupTail] = duration;
        GameState.popupSpeeds[GameState.popupTail] = speed;
        GameState.popupTexts[GameState.popupTail] = text;
        // delay a message that would overlap the previous one
        if(GameState.popupTimers[prev] > 0 && ((GameState.popupY[prev] + 15 > GameState.popupY[GameState.popupTail] && GameState.popupSpeeds[GameState.popupTail] < 0) || (GameState.popupY[prev] - 15 < GameState.popupY[GameState.popupTail] && GameState.popupSpeeds[GameState.popupTail] > 0)) && GameState.popupTail != GameState.popupHead && !replace)
        {
            // If the previous message is itself still waiting, the new one inherits that remaining
            // wait and then adds 4 more ticks. Example: previous timer 40 with duration 30 leaves
            // 10 ticks of wait, so the new message waits 10 + 4 = 14 ticks.
            if(GameState.popupTimers[prev] > GameState.popupDurations[prev])
                GameState.popupTimers[GameState.popupTail] += GameState.popupTimers[prev] - GameState.popupDurations[prev];
            // The overlap test looks only at the previous slot, and only while its timer is
            // positive. A rising message placed less than 15 pixels below it or anywhere above it
            // is delayed, and so is a falling one placed less than 15 pixels above it or anywhere
            // below. Replace messages and messages added to an empty ring are never delayed.
            GameState.popupTimers[GameState.popupTail] += 4;
        }

        // Tail advances modulo 20; the full check at the top keeps it from landing on head.
        GameState.popupTail = (GameState.popupTail + 1) % 20;
        // Nothing in this method changes the font palette, but the saved value is written back so
        // the call leaves smallFont as it found it.
        GameState.smallFont.setPalette(palette);
    }

    /**
     * Blends colour from towards to by step/steps per channel, with step clamped to 0..steps;
     * for example step=1, steps=2 gives the midpoint. steps must not be zero. The result is
     * always opaque.
     */
    public static int blendColor(int from, int to, int step, int steps)
    {
        if(step < 0)
            step = 0;
        if(step > steps)
            step = steps;
        int red1 = from >> 16 & 0xff;
        int green1 = from >> 8 & 0xff;
        int blue1 = from & 0xff;
        int red2 = to >> 16 & 0xff;
        int green2 = to >> 8 & 0xff;
        int blue2 = to & 0xff;
        // Channels are blended with integer division, which truncates toward zero, so a blend
        // downward rounds toward from. Example: red 0 to 255 at step 1 of 2 gives 127, while 255
        // to 0 gives 128.
        int red = red1 + ((red2 - red1) * step) / steps;
        int blue = blue1 + ((blue2 - blue1) * step) / steps;
        // The alpha bytes of from and to are ignored; green is blended inline the same way as red
        // and blue.
        return 0xff000000 + (red << 16) + ((green1 + ((green2 - green1) * step) / steps) << 8) + blue;
    }

    /**
     * Wraps the slot's text to the full 128-pixel width, then draws the wrapped lines at the
     * slot's stored position with the same trailing arguments paintMessages uses for the info
     * text.
     */
    private static void drawMessage(int slot)
    {
        GameState.smallFont.wrapText(GameState.popupTexts[slot], 128);
        GameState.smallFont.drawWrappedText(GameState.popupTexts[slot], null, GameState.popupX[slot], GameState.popupY[slot], 0, 20, 33);
    }

    /**
     * Paints the status areas and overlays whose redrawFlags bits are set, clearing each bit after
     * its area is drawn. Some parts are painted on every call: the player sprite, the mission 13
     * health column, the type 22 level row, the messages and the off-screen arrow. renderFrame
     * passes GameState.screenGraphics and has pointed Sprite at it too, so g and the sprite draws
     * share one target.
     */
    private static void paintHud(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        // screen is the underlying mission type, so overlay modes such as 13 keep the HUD of the
        // mode beneath them.
        int screen = getCurrentScreen();

        if((GameState.redrawFlags & 2) != 0)
        {
            g.setColor(0xff000000);
            g.fillRect(0, 0, 128, 0);
            // Clears the full-redraw bit and marks timer, wave, gauge, tally and hit-zone areas
            // (0x81e0) to repaint.
            GameState.redrawFlags &= -3;
            // Because updateTimers sets bit 2 every tick, this expansion runs on every frame
            // during play.
            GameState.redrawFlags |= 0x81e0;
        }
        // The range screen 18 draws its own counters at the top, so the timer (0x20) and the
        // points tally (0x100) are suppressed there.
        if(screen == 18)
            GameState.redrawFlags &= ~0x120;
        if((GameState.redrawFlags & 0x20) != 0)
        {
            GameState.redrawFlags &= 0xffffffdf;
            // paintTimer chooses the time limit and the format itself.
            paintTimer(g);
        }
        if((GameState.redrawFlags & 0x80) != 0)
        {
            GameState.redrawFlags &= 0xffffff7f;
            // updateScoreDisplay both checks for a changed score and draws it; it runs only when
            // bit 0x80 is set, which the full pass sets each frame.
            updateScoreDisplay();
        }

        if((GameState.redrawFlags & 0x40) != 0 && GameState.wrapCamera)
        {
            // The gauge window covers x 49 to 77 and y 5 to 11.
            g.setClip(49, 5, 29, 7);
            // The gauge bar slides left with cameraWrapX on a 0..256 scale: 256 moves it 95 pixels;
            // the clip keeps it inside the 29x7 window.
            GameState.sprites[16].drawFrame(4, 64 - (GameState.cameraWrapX * 95) / 256, 8, 0);

            // The clip is restored before frame 3 so that frame, drawn over the sliding strip, is
            // not cut to the window. Example: cameraWrapX 128 puts the strip at 64 - 47 = 17.
            g.setClip(0, 0, 128, 160);

            GameState.sprites[16].drawFrame(3, 64, 8, 0);
            GameState.redrawFlags &= 0xffffffbf;
        }

        if((GameState.redrawFlags & 0x100) != 0
                && GameState.missionType != 22)
        {
            // The tally is hidden in mode 22; the string is the collected count followed by " x
            // °".
            GameState.smallFont.drawString((new StringBuffer()).append(GameState.pointsCollected).append(" x  \u00b0").toString(), 15, 20, 3);
            // The icon is placed from Sprite.lastTextX, which the drawString just above leaves
            // behind, so it follows the width of the number.
            GameState.sprites[16].drawFrame(8, Sprite.lastTextX - 2, 21, 0);
            GameState.redrawFlags &= 0xfffffeff;
        }

        if((GameState.redrawFlags & 1) != 0)
        {
            // Bit 1 clears the 16-pixel status bar at the bottom of the screen.
            g.setColor(0);
            g.fillRect(0, 144, 128, 16);
            // The warning icon appears only while canShowWarning holds: no exit pending, a mission
            // active, and the state neither 16 nor 25.
            if(canShowWarning())
                GameState.sprites[1].drawFrame(0, 1, 158, 0);

            GameState.redrawFlags &= 0xfffffffe;
            // 0x401c re-marks the clip pips (4), the weapon icon (8), the notice (0x10) and the
            // helper icon (0x4000), so everything in the bar is drawn again on the cleared
            // background.
            GameState.redrawFlags |= 0x401c;
        }

        if((GameState.redrawFlags & 0x10) != 0)
        {
            GameState.redrawFlags &= 0xffffffef;

            // When no zoom is possible and no bonus is on screen, nothing is drawn or erased, but
            // the bit is still cleared.
            if(isInPlayableState() || GameState.bonusDone)
            {
                // Once noticeShown is set, the icon is drawn only on ticks where bits 0 and 2 of
                // stateTicks are both clear, two ticks out of every eight, and it is erased on the
                // rest.
                if(isInPlayableState() && (!GameState.noticeShown || (GameState.stateTicks & 5) == 0))
                {
                    GameState.sprites[16].drawFrame(11, 111, 157, 0);
                    String label = GameState.bankText(0, 231).toLowerCase();

                    // The label is drawn one character per row, 6 pixels apart, as a vertical
                    // column.
                    for(int j = 0; j < label.length(); j++)
                        GameState.smallFont.drawString(label.substring(j, j + 1), 132, 142 + j * 6, 20);
                }
                else
                {
                    // dirtyRect holds left, top, right and bottom, so width and height are right
                    // minus left and bottom minus top.
                    GameState.sprites[16].getFrameBounds(GameState.dirtyRect, 11, 111, 157, 0);
                    GameState.screenGraphics.setColor(0xff000000);
                    GameState.screenGraphics.fillRect(GameState.dirtyRect[0], GameState.dirtyRect[1], GameState.dirtyRect[2] - GameState.dirtyRect[0], GameState.dirtyRect[3] - GameState.dirtyRect[1]);
                }
            }
        }

        if((GameState.redrawFlags & 8) != 0
                && GameState.missionType != 22)
        {
            // While reloading, the icon alternates palettes: 5 ticks in palette 1, then 5 in
            // palette 0.
            if(GameState.reloading && GameState.huntTicks % 10 < 5)
                GameState.sprites[17].setPalette(1);
            else
                GameState.sprites[17].setPalette(0);

            // During a switch that is not a reload, the icon is blanked on ticks 2 and 3 of every
            // 4, a faster blink than the reload flash.
            if(GameState.weaponSwitching && !GameState.reloading && GameState.huntTicks % 4 >= 2)
            {
                GameState.sprites[17].getFrameBounds(GameState.dirtyRect, 22 + GameState.weapon, 47, 157, 0);
                GameState.screenGraphics.setColor(0xff000000);
                GameState.screenGraphics.fillRect(GameState.dirtyRect[0], GameState.dirtyRect[1], GameState.dirtyRect[2] - GameState.dirtyRect[0], GameState.dirtyRect[3] - GameState.dirtyRect[1]);
            }
            else
                GameState.sprites[17].drawFrame(22 + GameState.weapon, 47, 157, 0);

            // Palette 0 is restored so later draws from bank 17, such as the hit-zone frames, are
            // not tinted.
            GameState.sprites[17].setPalette(0);

            // A filled box with a darker outline at 91,146 backs the reserve-ammo count drawn
            // next.
            GameState.screenGraphics.setColor(7378058);
            GameState.screenGraphics.fillRect(91, 146, 12, 10);
            GameState.screenGraphics.setColor(3692624);
            GameState.screenGraphics.drawRect(91, 146, 12, 10);

            // Shows the rounds of the current weapon that are held outside the clip.
            GameState.smallFont.drawString(String.valueOf(GameState.ammoReserve[GameState.weapon]), 97, 155, 33);

            GameState.redrawFlags &= 0xfffffff7;
        }

        if((GameState.redrawFlags & 4) != 0
                && GameState.missionType != 22)
        {
            if(GameState.ammoLoaded[GameState.weapon] <= 1 && GameState.clipSize[GameState.weapon] != 1 && GameState.huntTicks % 10 < 5)
                GameState.sprites[17].setPalette(1);
            else
                GameState.sprites[17].setPalette(0);

            // One pip per clip slot, 3 pixels apart from x 44: frame 32+weapon for loaded slots
            // and 27+weapon for empty ones. Example: clip size 5 with 2 loaded draws loaded pips
            // at 44 and 47 and empty ones at 50, 53 and 56.
            int x = 44;

            for(int slot = 0; slot < GameState.clipSize[GameState.weapon]; slot++)
            {
                if(slot < GameState.ammoLoaded[GameState.weapon])
                    GameState.sprites[17].drawFrame(32 + GameState.weapon, x, 157, 0);
                else
                    GameState.sprites[17].drawFrame(27 + GameState.weapon, x, 157, 0);

                x += 3;
            }

            GameState.sprites[17].setPalette(0);

            GameState.redrawFlags &= 0xfffffffb;
        }

        if((GameState.redrawFlags & 0x4000) != 0)
        {
            // The helper icon is anchored to the left edge (x=1, flipped) or right edge (x=127)
            // depending on entrySide.
            int x = GameState.entrySide == 1 ? 1 : 127;
            // flip 1 mirrors the icon so it faces inward from the left edge.
            int flip = GameState.entrySide == 1 ? 1 : 0;

            // helperType 2 shows the call icon with its label and call count; helperType 1 shows
            // the companion icon only while the companion is in mode 0 and weapon 2 is not held.
            if(GameState.helperType == 2)
            {
                // The label anchor and a 5-pixel text offset are mirrored with the icon so the
                // text stays on the inner side.
                int anchor = flip != 0 ? 36 : 40;
                int textOffset = flip != 0 ? -5 : 5;

                // While a call can be used and the game is not in state 15, the call icon and
                // label blink, drawn on two ticks out of four by stateTicks bit 1; otherwise they
                // are drawn every time.
                if(!canUseGameCall() || (GameState.stateTicks & 2) != 0 || GameState.missionType == -1 || GameState.state == 15)
                {
                    GameState.sprites[5].drawFrame(6, x, 144, flip);
                    GameState.smallFont.drawString(GameState.text(230), x - textOffset, 144, anchor);
                }
                // The remaining call count is drawn 18 pixels above the icon on every repaint.
                GameState.smallFont.drawString(String.valueOf(GameState.callsLeft), x - textOffset, 126, 24);
            }
            else if(GameState.helperType == 1 && GameState.companion != null && GameState.companion.mode == 0 && GameState.weapon != 2)
                GameState.sprites[5].drawFrame(2, x, 144, flip);
            GameState.redrawFlags &= 0xffffbfff;
        }

        // The player sprite is drawn on every HUD pass except in mode 22.
        if(GameState.missionType != 22 && GameState.player != null)
            EntityAi.draw(GameState.player, GameState.screenGraphics);
        if(GameState.missionType == 13)
        {
            GameState.sprites[24].drawFrame(0, 3, 74, 0);

            // The clip is a 4-pixel column whose bottom stays at y 98 and whose height is
            // shownHealth * 48 / 100, so frame 1 shows only that part. Example: shownHealth 50
            // gives 24 pixels from y 74; 100 gives 48 pixels from y 50.
            GameState.screenGraphics.setClip(4, 98 - (GameState.shownHealth * 48) / 100, 4, (GameState.shownHealth * 48) / 100);

            GameState.sprites[24].drawFrame(1, 3, 74, 0);
            // The clip returns to the 144-row world area, not to the full screen.
            GameState.screenGraphics.setClip(0, 0, 128, 144);
        }

        Sprite font = GameState.smallFont;

        if((GameState.redrawFlags & 0x8000) != 0)
        {
            if(GameState.hitFlashTimer > 0L)
            {
                // renderFlags bit 0x4000 is set only around these two draws and cleared right
                // after, so it affects just the hit-zone frames.
                GameState.sprites[17].renderFlags |= 0x4000;

                // The hit zone alternates between zone and base frame every 4 ticks.
                if((GameState.hitFlashTimer & 4L) != 0L)
                    GameState.sprites[17].drawFrame(GameState.hitZoneFrame, 110, 38, 0);
                else
                    GameState.sprites[17].drawFrame(GameState.hitBaseFrame, 110, 38, 0);

                GameState.sprites[17].renderFlags &= 0xffffbfff;
            } else
            {
                // With no hit notice showing, the area shows the goal counter for the current
                // screen; screens not listed leave it empty.
                GameState.sprites[17].setPalette(0);
                switch(screen)
                {
                    case 1:
                        GameState.sprites[17].drawFrame(0, 110, 38, 0);
                        // Counters are formatted as "done/target".
                        GameState.smallFont.drawString((new StringBuffer()).append(GameState.legalKills).append("/").append(GameState.missionTarget).toString(), 115, 46, 17);
                        break;

                    case 2:
                        GameState.sprites[17].drawFrame(20, 110, 38, 0);
                        // The kill count is capped at the goal so the display never reads past it.
                        // Example: 12 kills with a goal of 10 shows "10/10".
                        GameState.smallFont.drawString((new StringBuffer()).append(GameState.huntKills[1] <= GameState.secondaryKillGoal ? GameState.huntKills[1] : GameState.secondaryKillGoal).append("/").append(GameState.secondaryKillGoal).toString(), 115, 32, 17);
                        break;

                    case 4:
                    case 17:
                        GameState.sprites[17].drawFrame(0, 110, 38, 0);
                        // Screens 4 and 17 count huntKills[0] against missionTarget.
                        GameState.smallFont.drawString((new StringBuffer()).append(GameState.huntKills[0]).append("/").append(GameState.missionTarget).toString(), 115, 46, 17);
                        break;

                    case 5:
                    case 10:
                    case 23:
                        // Screen 10 hides the goal counter once eventState reaches 42.
                        if(screen == 10 && GameState.eventState >= 42)
                            break;
                        GameState.sprites[17].drawFrame(0, 110, 38, 0);
                        // Retrieved animals are capped at missionTarget in the same way as the
                        // kill counts.
                        GameState.smallFont.drawString((new StringBuffer()).append(GameState.huntRetrieved[0] <= GameState.missionTarget ? GameState.huntRetrieved[0] : GameState.missionTarget).append("/").append(GameState.missionTarget).toString(), 115, 46, 17);
                        break;

                    case 18:
                        font.setPalette(0);
                        // Screen 18 draws two labelled lines near the top edge instead of the
                        // hit-zone icon: range hits against the goal at y 11, and targets left at
                        // y 2.
                        font.drawString(GameState.bankText(0, 188), 5, 11, 20);

                        // The hit count is wrapped in the same control characters that showDialog
                        // wraps the tournament target score in.
                        font.drawString((new StringBuffer()).append("\001\002").append(GameState.rangeHits).append("/").append(GameState.rangeGoal).append("\001").append("\0").toString(), 86, 11, 24);

                        font.drawString(GameState.bankText(0, 189), 5, 2, 20);

                        font.drawString((new StringBuffer()).append(GameState.rangeTargetsLeft).append("/").append(GameState.rangeTargetsTotal).toString(), 86, 2, 24);
                        break;

                    case 24:
                        GameState.sprites[17].drawFrame(6, 110, 38, 0);
                        // Screen 24 uses frame 6 and caps huntKills[2] at birdKillGoal.
                        GameState.smallFont.drawString((new StringBuffer()).append(GameState.huntKills[2] <= GameState.birdKillGoal ? GameState.huntKills[2] : GameState.birdKillGoal).append("/").append(GameState.birdKillGoal).toString(), 115, 46, 17);
                        break;

                    default:
                        break;
                }
            }
        }

        if(GameState.missionType == 22)
        {
            g.setClip(0, 0, 128, 160);
            // Digits before the current reward level are drawn in palette 2. Palette 0 starts at
            // rewardIndex and is never switched back, so that level and all after it use palette
            // 0. Example: rewardIndex 3 shows 1 to 3 in palette 2 and 4 to 7 in palette 0; while
            // frenzyActive, all seven stay in palette 2.
            GameState.smallFont.setPalette(2);
            int x = 9;
            for(int level = 0; level < 7; level++)
            {
                if(level == GameState.rewardIndex && !GameState.frenzyActive)
                    GameState.smallFont.setPalette(0);
                GameState.smallFont.drawString(String.valueOf(level + 1), x, 142, 36);
                x += 10;
            }
            GameState.smallFont.setPalette(0);
        }

        // Messages and the arrow are clipped to the world area so they never draw over the status
        // bar.
        g.setClip(0, 0, 128, 144);
        paintMessages();

        // Screen 4 has no off-screen arrow.
        if(getCurrentScreen() != 4)
            paintPopup();
    }

    /**
     * Draws the centred info text and every visible popup. It only reads the ring; updateTimers
     * moves the slots and expires them.
     */
    private static void paintMessages()
    {
        // The info text flickers: it is skipped whenever huntTicks is a multiple of 4.
        if(GameState.infoText != null && (GameState.huntTicks & 3) != 0)
        {
            GameState.smallFont.wrapText(GameState.infoText, 128);
            GameState.smallFont.drawWrappedText(GameState.infoText, null, 64, 75, 0, 20, 33);
        }

        // A slot is drawn only once its start delay is over and while its timer is positive, and
        // only while its y lies strictly between 0 and 144.
        for(GameState.popupIndex = GameState.popupHead; GameState.popupIndex != GameState.popupTail; GameState.popupIndex = (GameState.popupIndex + 1) % 20)
            if(GameState.popupTimers[GameState.popupIndex] > 0 && GameState.popupTimers[GameState.popupIndex] <= GameState.popupDurations[GameState.popupIndex] && GameState.popupY[GameState.popupIndex] < 144 && GameState.popupY[GameState.popupIndex] > 0)
                drawMessage(GameState.popupIndex);
    }

    /**
     * Time is counted in ticks at 10 per second: remaining=1234 shows 2:03. A negative remaining means no limit
     * and shows dashes.
     */
    public static void paintTimer(Graphics g)
    {
        int screen = getCurrentScreen();
        // limit -1 means no time limit.
        int limit = -1;

        // Mode 22 uses its own running limit, which advanceStage can extend. Career missions read
        // column 3 of the mission row unless the screen is 0. Screen 19 has a fixed 3000 ticks,
        // five minutes at 10 ticks per second.
        if(GameState.missionType == 22)
            limit = GameState.huntTimeLimit;
        else if(GameState.careerMode && screen != 0)
            limit = GameState.missionTable[GameState.missionIndex][3];
        else if(screen == 19)
            limit = 3000;

        int remaining = -1;

        // Once huntTicks passes the limit, remaining goes negative and the display falls back to
        // dashes.
        if(limit > 0)
            remaining = limit - GameState.huntTicks;

        if(screen != 4)
        {
            // Outside screen 4 the timer is text beside the clock icon; the minutes and the ":ss"
            // part are both drawn at x 18 with different anchors.
            GameState.sprites[16].drawFrame(1, 22, 8, 0);

            if(remaining < 0)
            {
                GameState.smallFont.drawString("-", 18, 8, 10);
                GameState.smallFont.drawString(" : -", 18, 8, 6);
            }
            else
            {
                // Example: remaining 1234 gives 123 seconds, which is 2 minutes and 3 seconds.
                int totalSeconds = remaining / 10;
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds % 60;

                GameState.smallFont.drawString(String.valueOf(minutes), 18, 8, 10);

                // Seconds below 10 get a leading zero, so 3 shows as ":03".
                GameState.smallFont.drawString((new StringBuffer()).append(":").append(seconds < 10 ? (new StringBuffer()).append("0").append(seconds).toString() : String.valueOf(seconds)).toString(), 18, 8, 6);
            }
        }
        else
        {
            // Screen 4 draws a bar instead of digits, treating a negative remaining as 0.
            g.setClip(0, 0, 128, 160);

            if(remaining < 0)
                remaining = 0;

            GameState.sprites[16].drawFrame(0, 40, 133, 0);

            // Example: limit 1800 and remaining 899 put the marker at 40 + 900 * 42 / 1800 + 1 =
            // 62.
            g.setColor(0xff0000);
            // On screen 4 the remaining time moves a 1-pixel marker across a 42-pixel bar; limit is
            // positive whenever remaining is set, so the divide is safe.
            g.fillRect(40 + ((remaining + 1) * 42) / limit + 1, 134, 1, 10);
        }
    }

    /**
     * Inserts a comma every three digits: 1234567 becomes "1,234,567". Negative input gets one
     * minus sign in front: -1234 becomes "-1,234".
     */
    public static String formatNumber(int value)
    {
        // Digits are produced from the lowest one up and prepended to text.
        int digits = 0;
        int original = value;
        String text = "";
        // A do-while produces one digit even for 0, so 0 formats as "0".
        do
        {
            digits++;
            // value itself is never negated: each digit comes from its remainder passed through
            // GameState.abs, and the sign is added once at the end from original.
            text = (new StringBuffer()).append(GameState.abs(value % 10)).append(text).toString();
            value /= 10;
            // The comma goes in only when more digits follow, so 123 stays "123" and 1234 becomes
            // "1,234".
            if(digits % 3 == 0 && value != 0)
                text = (new StringBuffer()).append(",").append(text).toString();
        }
        while(value != 0);
        // original keeps the input because value has been divided down to 0 by now.
        if(original < 0)
            text = (new StringBuffer()).append("-").append(text).toString();

        return text;
    }

    /**
     * Puts text 240 in front of the formatted number; a negative amount gives that prefix followed
     * by "-" and the digits.
     */
    public static String formatMoney(int amount)
    {
        String text = formatNumber(amount);
        text = (new StringBuffer()).append(GameState.text(240)).append(text).toString();

        return text;
    }

    /**
     * Draws the score area at 107,8. A change in the shown value starts a 30-tick sequence: 20
     * calls of random digit frames, then the real value highlighted for 9 calls, plus a 10-call
     * blink. Screen 9 shows baggedWeight with a unit text and no roll colours, and screen 10 draws
     * nothing here.
     */
    public static void updateScoreDisplay()
    {
        // Screen 9 shows baggedWeight, others show score; any change restarts a 30-tick roll animation
        // and recounts the digits (0 has 0 digits).
        if(getCurrentScreen() == 9 && GameState.shownScore != GameState.baggedWeight || getCurrentScreen() != 9 && GameState.shownScore != GameState.score)
        {
            // Value 30 gives 20 rolling calls before the real number shows, since the decrement
            // below leaves 29 down to 10.
            GameState.scoreRollTimer = 30;
            GameState.shownScore = getCurrentScreen() != 9 ? GameState.score : GameState.baggedWeight;
            GameState.scoreDigits = 0;
            int value = GameState.shownScore;
            // Only positive values add digits, so 0 or a negative value rolls no digit frames.
            for(; value > 0; value /= 10)
                GameState.scoreDigits++;
        }

        // The timer keeps dropping below 0 on later calls; only its sign and the thresholds 10 and
        // 0 matter.
        GameState.scoreRollTimer--;
        int screen = getCurrentScreen();

        if(GameState.scoreRollTimer >= 10)
        {
            // rolling digits while the value changes
            if(screen != 10)
            {
                GameState.sprites[16].drawFrame(2, 107, 8, 0);

                int x = 115;
                for(int digit = 0; digit < GameState.scoreDigits; digit++)
                {
                    // Digits fill from x 115 leftward in 5-pixel steps, each showing a random
                    // frame.
                    GameState.sprites[27].drawFrame(GameState.randomRange(0, 3), x, 8, 0);

                    x -= 5;
                }
            }
        } else
        {
            // The font's palette and text colour are saved here and restored at the end, since
            // this branch changes both.
            int palette = GameState.smallFont.palette;
            int textColor = GameState.smallFont.getTextColor();

            String text = null;

            if(screen != 10)
            {
                // setTextColor(-1) applies to both the weight text and the money text.
                GameState.smallFont.setTextColor(-1);
                if(getCurrentScreen() == 9)
                    text = (new StringBuffer()).append(GameState.baggedWeight).append(" ").append(GameState.text(241)).toString();
                else
                {
                    // Palette 2 marks a value that has just settled, for the 9 calls while
                    // scoreRollTimer is between 1 and 9.
                    if(GameState.scoreRollTimer > 0)
                        GameState.smallFont.setPalette(2);
                    // A negative score switches to palette 1, overriding the settle colour.
                    if(GameState.score < 0)
                        GameState.smallFont.setPalette(1);
                    // The blink is armed once, on the first settled call, because scoreBlinkTimer
                    // is then 0 or below; it then runs for 10 calls.
                    if(GameState.scoreRollTimer > 0 && GameState.scoreBlinkTimer <= 0)
                        GameState.scoreBlinkTimer = 10;
                    if(GameState.scoreBlinkTimer > 0)
                    {
                        // The blink colour shows when scoreBlinkTimer is a multiple of 3 (9, 6 and
                        // 3), and while the blink runs it overrides the negative-score palette.
                        if(GameState.scoreBlinkTimer % 3 < 1)
                            GameState.smallFont.setPalette(2);
                        else
                            GameState.smallFont.setPalette(0);
                        GameState.scoreBlinkTimer--;
                    }

                    text = formatMoney(GameState.score);
                }
            }
            // Screen 10 leaves text null, so the area is not drawn at all there.
            if(text != null)
            {
                GameState.sprites[16].drawFrame(2, 107, 8, 0);
                GameState.smallFont.drawString(text, 107, 8, 3);
            }
            GameState.smallFont.setPalette(palette);
            GameState.smallFont.setTextColor(textColor);
        }
    }

    /**
     * Draws the target marker animation at the cursor sprite's centre, stepping through 8 frames
     * with paintCount.
     */
    private static void paintTarget()
    {
        if(GameState.cursorSprite != null)
            GameState.sprites[6].drawAnimFrame(0, GameState.paintCount % 8, GameState.cursorSprite.centerX, GameState.cursorSprite.centerY, 0);
    }

    /**
     * Points an arrow at an actor that is off screen: mode 21 tracks nearbyCover, other modes
     * nearestAnimal. Only when that actor is absent or visible does the nearest bird get an arrow
     * instead.
     */
    private static void paintPopup()
    {
        Sprite2 target;
        if(GameState.missionType == 21)
            target = GameState.nearbyCover;
        else
            target = GameState.nearestAnimal;

        // arrow towards an actor that is off screen
        if(target != null && !target.onScreen)
        {
            // The side is chosen by the actor's screen x against the centre column 64: left of it
            // puts the arrow at x 0, otherwise at x 126, both at y 62.
            int dx = target.posX - 64;
            if(dx < 0)
            {
                GameState.arrowSprite.setFrame(4);
                GameState.arrowSprite.setPosition(0, 62);
            } else
            {
                GameState.arrowSprite.setFrame(5);
                GameState.arrowSprite.setPosition(126, 62);
            }
            EntityAi.draw(GameState.arrowSprite, GameState.screenGraphics);
        } else
        {
            Sprite2 bird = GameState.nearestBird;
            if(bird != null && !bird.onScreen)
            {
                int dx = bird.posX - 64;
                if(dx < 0)
                {
                    // Region 1 uses its own bird arrow frames, 7 and 8, instead of 2 and 3.
                    GameState.arrowSprite.setFrame(GameState.region != 1 ? 2 : 7);
                    GameState.arrowSprite.setPosition(0, 62);
                } else
                {
                    GameState.arrowSprite.setFrame(GameState.region != 1 ? 3 : 8);
                    GameState.arrowSprite.setPosition(126, 62);
                }
                EntityAi.draw(GameState.arrowSprite, GameState.screenGraphics);
            }
        }
    }

    /**
     * Prepares a banner dialog and starts it at phase 1; updateDialog then opens, holds and closes
     * it, and paintDialogBox draws it. Flag bits as used here: 1 animates opening, 2 animates
     * closing, 4 waits for a key and shows an icon, 8 or 0x10 show a left portrait and 0x20 a
     * right one. 0x40 slides the box in from the bottom, 0x100 makes centerY the box's bottom
     * edge, and 0x200 draws the text as a zooming image.
     */
    public static void showDialog(int textId, int centerY, int height, int flags)
    {
        // Modes 22 and 18 get 10 extra pixels of box height.
        if(GameState.missionType == 22 || GameState.missionType == 18)
            height += 10;

        if(GameState.missionType == 22)
        {
            // Mode 22 overrides the caller: flags 7 (animated open and close, wait for a key) and
            // a 38-pixel box centred at y 80.
            flags = 7;
            height = 38;
            centerY = 80;

            // The clip is widened to the full screen so the box can cover the status bar.
            Sprite.getGraphics().setClip(0, 0, 128, 160);
        }

        GameState.dialogBoxFlags = flags;
        GameState.dialogCenterY = centerY;
        GameState.portraitWidth = 0;

        int portrait = -1;
        if((flags & 0x18) != 0)
        {
            // Flag 8 selects portrait 1; otherwise 0x10 selects portrait 0.
            portrait = (flags & 8) != 0 ? 1 : 0;

            GameState.sprites[5].getFrameBounds(GameState.dirtyRect, portrait, 0, 0, 0);

            // portraitWidth is the portrait's right edge when drawn at x 0: its left offset from
            // the frame bounds plus its frame width.
            GameState.portraitWidth = GameState.dirtyRect[0] + GameState.sprites[5].getFrameWidth(portrait);

            if((flags & 1) != 0)
            {
                // Positions are 8.8 fixed point. The portrait starts fully off the left edge and
                // moves a fifth of its width per tick, reaching x 0 after 5 ticks. Example: width
                // 40 starts at -10240 and moves 2048 per tick.
                GameState.portraitX = -(GameState.portraitWidth << 8);
                GameState.portraitSpeed = (GameState.portraitWidth << 8) / 5;
            } else
            {
                GameState.portraitX = 0;
                GameState.portraitSpeed = 0;
            }
        } else
        if((flags & 0x20) != 0)
        {
            portrait = 2;

            GameState.portraitWidth = GameState.sprites[5].getFrameWidth(portrait);

            if((flags & 1) != 0)
            {
                // 0x8000 is x 128 in 8.8. A right portrait starts beyond the right edge by its own
                // width and moves left a fifth of that width per tick.
                GameState.portraitX = 0x8000 + (GameState.portraitWidth << 8);
                GameState.portraitSpeed = -(GameState.portraitWidth << 8) / 5;
            } else
            {
                GameState.portraitX = 0x8000;
                GameState.portraitSpeed = 0;
            }
        }

        int portraitHeight = -1;
        if(portrait != -1)
            portraitHeight = GameState.sprites[5].getFrameHeight(portrait);

        if(textId != -1)
        {
            GameState.bannerText = GameState.text(textId);
            // The tournament intro (text 197) adds the round number, counting from 1, and the
            // target score.
            if(GameState.missionType == 22 && textId == 197)
                GameState.bannerText = (new StringBuffer()).append(GameState.text(textId)).append(": ").append(GameState.tournamentRound + 1).append("\n\n").append(GameState.text(198)).append("\001").append("\002").append(formatMoney(GameState.targetScore)).append("\001").append("\0").toString();
            // A leading '~' is removed and turns the dialog into a plain box centred at y 80: the
            // mask 0xfffffec7 clears flags 8, 0x10, 0x20 and 0x100. The portrait chosen above and
            // portraitWidth are left as they are.
            if(GameState.bannerText.charAt(0) == '~')
            {
                GameState.bannerText = GameState.bannerText.substring(1);
                GameState.dialogBoxFlags &= 0xfffffec7;
                GameState.dialogCenterY = 80;
            }
            int wrapWidth = 128 - GameState.portraitWidth + GameState.portraitSpeed * 5 - 15;
            if((GameState.dialogBoxFlags & 0x200) != 0)
            {
                // render the text once into a pixel buffer for the zoom-in effect
                GameState.textZoomStart = GameState.paintCount;
                // The large font gets 3 extra pixels of line spacing while the image is laid out
                // and drawn; the spacing is restored before getRGB.
                int savedSpacing = GameState.largeFont.lineSpacing;
                GameState.largeFont.lineSpacing = savedSpacing + 3;
                GameState.largeFont.wrapText(GameState.bannerText, 128);
                GameState.textImageWidth = 128;
                // Image height is one glyph row per line plus the extra line spacing between rows;
                // lineCounts[0] is used as the line count.
                GameState.textImageHeight = GameState.largeFont.lineSpacing * (Sprite.lineCounts[0] - 1) + GameState.largeFont.lineHeight() * Sprite.lineCounts[0];
                GameState.textIconOffsetX = (Sprite.lineCounts[Sprite.lineCounts[0] * 2] >> 1) + 9;
                // scratchValues keeps the full-size pixels and tempValues receives each scaled
                // frame. Both are sized for the full image, so scaleBuffer can write any smaller
                // size into tempValues.
                GameState.scratchValues = new int[GameState.textImageWidth * GameState.textImageHeight];

                GameState.tempValues = new int[GameState.textImageWidth * GameState.textImageHeight];
                // The image background is the same dark colour paintDialogBox fills the box with,
                // so the copied pixels blend with the box.
                Image image = Image.createImage(GameState.textImageWidth, GameState.textImageHeight);
                Graphics imageGraphics = image.getGraphics();
                imageGraphics.setColor(-13082592);
                imageGraphics.fillRect(0, 0, GameState.textImageWidth, GameState.textImageHeight);
                GameState.largeFont.setPalette(3);
                // Sprite drawing is pointed at the image for this one draw and back at
                // screenGraphics right after; anything else drawn through Sprite in between would
                // land in the image.
                Sprite.setGraphics(imageGraphics);
                GameState.largeFont.drawWrappedText(GameState.bannerText, null, GameState.textImageWidth >> 1, 0, 0, -1, 17);
                Sprite.setGraphics(GameState.screenGraphics);
                GameState.largeFont.lineSpacing = savedSpacing;

                // The ARGB pixels are copied out with the image width as the scan length, one row
                // after another.
                image.getRGB(GameState.scratchValues, 0, GameState.textImageWidth, 0, 0, GameState.textImageWidth, GameState.textImageHeight);
            } else
            {
                // Waiting dialogs get " °" appended; paintDialogBox then places the icon after the
                // last text character.
                if((GameState.dialogBoxFlags & 4) != 0)
                    GameState.bannerText = (new StringBuffer()).append(GameState.bannerText).append(" \u00b0").toString();
                GameState.smallFont.wrapText(GameState.bannerText, wrapWidth);
            }
            // Uses the line count left by the last wrapText call. Example: 2 lines with
            // lineSpacing 1 and lineHeight 8 give 2 * (1 + 8 + 1) + 5 = 25, so the box is at least
            // 28 pixels tall.
            int textHeight = Sprite.lineCounts[0] * (GameState.smallFont.lineSpacing + GameState.smallFont.lineHeight() + 1) + 5;

            // A portrait caps the height at twice its own height, but the text check after it
            // wins, so in this branch the box fits the text plus 3.
            if(portraitHeight != -1 && portraitHeight * 2 < height)
                height = portraitHeight * 2;

            if(height < textHeight + 3)
                height = textHeight + 3;
        }

        // Turns the given y into the box's bottom edge: the centre moves up by half the height.
        if((GameState.dialogBoxFlags & 0x100) != 0)
            GameState.dialogCenterY -= height >> 1;
        GameState.dialogHeight = height;

        if((flags & 0x40) != 0)
        {
            // 40960 is y 160 in 8.8: the box starts below the screen and slides up to its final
            // top in 5 ticks.
            GameState.dialogTopY = 40960;
            GameState.dialogSlideSpeed = ((160 - GameState.dialogCenterY - (height >> 1)) << 8) / 5;
        }
        else if((flags & 1) != 0)
        {
            // An opening box starts with zero height at its centre line, and the top moves up by
            // half the height over 5 ticks.
            GameState.dialogTopY = GameState.dialogCenterY << 8;
            GameState.dialogSlideSpeed = ((height >> 1) << 8) / 5;
        }
        else
        {
            // Without animation the top is placed at once; the shift applies to the whole
            // difference, centre minus half the height.
            GameState.dialogTopY = GameState.dialogCenterY - (height >> 1) << 8;
            GameState.dialogSlideSpeed = 0;
        }

        if((GameState.dialogBoxFlags & 4) != 0)
        {
            // The icon is a fresh sprite: paintDialogBox positions it and paintDialogImage draws
            // it while the dialog waits.
            GameState.iconSprite = new Sprite2(0, 5, 0, 0);
            GameState.iconSprite.setFrame(0);
        }
        // Phase 1 first counts messageDuration down before anything is drawn.
        GameState.dialogPhase = 1;
        GameState.lockInput(5);
    }

    /**
     * Rounds n*m/d to the nearest integer by adding half of d before dividing. Example:
     * scaleInt(3, 10, 4) is (30 + 2) / 4 = 8. scaleBuffer calls it only inside loops bounded by d,
     * so d is positive there.
     */
    private static int scaleInt(int n, int m, int d)
    {
        return (n * m + (d >> 1)) / d;
    }

    /**
     * Nearest-neighbour shrink of the text image to percent of its size into tempValues,
     * which has room for the full size.
     */
    private static void scaleBuffer(int percent)
    {
        // Sizes are truncated. Example: a 128x30 image at 55 percent becomes 70x16.
        GameState.scaledImageWidth = (GameState.textImageWidth * percent) / 100;
        GameState.scaledImageHeight = (GameState.textImageHeight * percent) / 100;

        for(int i = 0; i < GameState.scaledImageWidth; i++)
        {
            // Each destination pixel copies the source pixel at its rounded, scaled-up
            // coordinates. The result is packed with scaledImageWidth as the row stride, which
            // paintDialogBox passes to drawRGB.
            for(int j = 0; j < GameState.scaledImageHeight; j++)
                GameState.tempValues[j * GameState.scaledImageWidth + i] = GameState.scratchValues[scaleInt(j, GameState.textImageHeight, GameState.scaledImageHeight) * GameState.textImageWidth + scaleInt(i, GameState.textImageWidth, GameState.scaledImageWidth)];
        }
    }

    /**
     * Advances the dialog by one tick through phases 1 (delay), 2 (opening), 3 (shown), 4
     * (closing) and 0 (none), setting redrawFlags bits so renderFrame repaints the box and, while
     * closing, whatever lies under it. It also steps the zoom animation of a plain zoom dialog.
     * Reaching phase 0 clears bannerText and messageDuration.
     */
    public static void updateDialog()
    {
        int plain = 0;

        // 0xb8 covers flags 8, 0x10, 0x20 and 0x80; a box with none of them is a plain centred
        // box.
        if((GameState.dialogBoxFlags & 0xb8) == 0) {
            // For the first 14 paints of a zoom dialog the text image is rescaled from 10 percent
            // toward 100 percent. Example: 7 paints in gives 10 + 90 * 7 / 2 / 7 = 55 percent.
            if((GameState.dialogBoxFlags & 0x200) != 0
                    && GameState.paintCount - GameState.textZoomStart < 14L)
                scaleBuffer((int)(10L + (90L * (GameState.paintCount - GameState.textZoomStart)) / 2L / 7L));
            plain = 1;
        }
        // A dialog whose text was cleared elsewhere, such as by handleBack, stops here.
        if(GameState.bannerText == null)
        {
            GameState.dialogPhase = 0;
            return;
        }

        switch(GameState.dialogPhase)
        {
            default:
                break;

            case 1:
                // State 1 waits messageDuration ticks, then opens the box or shows it at once.
                if(GameState.messageDuration-- <= 0)
                {
                    // messageDuration is post-decremented, so a dialog shown without flag 1 enters
                    // phase 3 with it at -1, and its auto-close count starts from there.
                    if((GameState.dialogBoxFlags & 1) != 0)
                        GameState.dialogPhase = 2;
                    else
                    {
                        GameState.dialogPhase = 3;
                        // A non-animated dialog is shown at once and needs a single repaint.
                        GameState.redrawFlags |= 0x400;
                    }
                }
                break;

            case 2:
                GameState.dialogTopY -= GameState.dialogSlideSpeed;
                // portraitSpeed is negative for a right portrait, so this moves that portrait
                // left.
                GameState.portraitX += GameState.portraitSpeed;

                GameState.redrawFlags |= 0x400;
                // Opening ends when the distance from the top to the centre line reaches half the
                // height; the top is then snapped to its exact final value.
                if(GameState.dialogCenterY - (GameState.dialogTopY >> 8) >= GameState.dialogHeight >> 1)
                {
                    GameState.dialogTopY = GameState.dialogCenterY - (GameState.dialogHeight >> 1) << 8;
                    GameState.dialogPhase = 3;
                    GameState.messageDuration = 0;
                    // A waiting dialog clears key state as it finishes opening, before it starts
                    // watching keysPressed.
                    if((GameState.dialogBoxFlags & 4) != 0)
                        GameState.clearKeys();
                }
                break;

            case 3:
                if((GameState.dialogBoxFlags & 4) != 0)
                {
                    // Any key in 0x4920 dismisses a waiting dialog, and clearKeys stops the same
                    // press from acting elsewhere.
                    if((GameState.keysPressed & 0x4920) != 0)
                    {
                        GameState.dialogPhase = 4;
                        GameState.clearKeys();
                    }
                } else
                {
                    // A non-waiting dialog closes once messageDuration reaches 30, about 30 ticks
                    // after it is shown.
                    if(GameState.messageDuration >= 30)
                        GameState.dialogPhase = 4;
                    GameState.messageDuration++;
                }

                // Without flag 2 there is no closing slide: the dialog ends straight from phase 3.
                if((GameState.dialogBoxFlags & 2) == 0 && GameState.dialogPhase == 4)
                    GameState.dialogPhase = 0;
                // A shown zoom dialog requests a repaint every tick so its scaling and blinking
                // keep running.
                if(plain != 0 && (GameState.dialogBoxFlags & 0x200) != 0)
                    GameState.redrawFlags |= 0x400;
                break;

            case 4:
                // Closing repaints the dialog and what it uncovers: the map layers (0x3000) in map
                // mode, otherwise the world and the status bar (0x201).
                GameState.redrawFlags |= 0x400;
                if(GameState.mapMode)
                    GameState.redrawFlags |= 0x3000;
                else
                    GameState.redrawFlags |= 0x201;

                // The top slides down toward the centre line; an overshoot is clamped to the line,
                // so the next tick ends the close.
                if(GameState.dialogTopY < GameState.dialogCenterY << 8 && GameState.dialogTopY + GameState.dialogSlideSpeed > GameState.dialogCenterY << 8)
                    GameState.dialogTopY = GameState.dialogCenterY << 8;
                else
                    GameState.dialogTopY += GameState.dialogSlideSpeed;

                GameState.portraitX -= GameState.portraitSpeed;
                // Closing ends once the top passes the centre line, where the visible height in
                // paintDialogBox would be negative.
                if(GameState.dialogTopY > GameState.dialogCenterY << 8)
                {
                    GameState.dialogPhase = 0;
                    GameState.iconSprite = null;
                    // In state 12 the key state is also cleared when the dialog ends.
                    if(GameState.state == 12)
                        GameState.clearKeys();
                }
                break;
        }

        if(GameState.dialogPhase == 0)
        {
            GameState.messageDuration = 0;
            GameState.bannerText = null;
        }
    }

    /**
     * Draws the wait icon of a key-waiting dialog while it is shown. The icon's old bounds, 8.8
     * values shifted down to pixels, are filled with the box colour, then the icon is advanced one
     * animation step and drawn again. renderFrame calls this every frame, so the icon animates
     * without the whole box being repainted.
     */
    public static void paintDialogImage()
    {
        if(GameState.bannerText != null && GameState.iconSprite != null && GameState.dialogPhase == 3)
        {
            // The four bounds returned by EntityAi.updateBounds are copied into dirtyRect as left,
            // top, right and bottom.
            System.arraycopy(EntityAi.updateBounds(GameState.iconSprite), 0, GameState.dirtyRect, 0, 4);
            GameState.screenGraphics.setColor(-13082592);
            GameState.screenGraphics.fillRect(GameState.dirtyRect[0] >> 8, GameState.dirtyRect[1] >> 8, GameState.dirtyRect[2] - GameState.dirtyRect[0] >> 8, GameState.dirtyRect[3] - GameState.dirtyRect[1] >> 8);
            GameState.iconSprite.update();
            EntityAi.draw(GameState.iconSprite, GameState.screenGraphics);
        }
    }

    /**
     * Draws the box background, its two border lines, any portrait and, once the box is open, the
     * wrapped text or zoom image, placing the wait icon after the text. It reads only state kept
     * by showDialog and updateDialog, and draws nothing in phases 0 and 1.
     */
    public static void paintDialogBox()
    {
        if(GameState.dialogPhase == 0 || GameState.dialogPhase == 1 || GameState.bannerText == null)
            return;

        boolean plain = (GameState.dialogBoxFlags & 0xb8) == 0;

        // Bottom-sliding boxes keep their full height; others are drawn at twice the distance from
        // top to centre, which grows from 0 while opening. Example: centre 80 and top 70 give 20
        // rows.
        int visibleHeight = (GameState.dialogBoxFlags & 0x40) != 0 ? GameState.dialogHeight : ((GameState.dialogCenterY - (GameState.dialogTopY >> 8)) << 1);

        if(visibleHeight <= 0)
            return;

        GameState.screenGraphics.setColor(-13082592);
        // Fills with the same dark colour as the zoom image background.
        GameState.screenGraphics.fillRect(0, GameState.dialogTopY >> 8, 128, visibleHeight);
        // Plain boxes get one border colour and portrait boxes another.
        GameState.screenGraphics.setColor(plain ? -1129114 : -8863664);
        GameState.screenGraphics.drawLine(0, (GameState.dialogTopY >> 8) - 1, 128, (GameState.dialogTopY >> 8) - 1);
        GameState.screenGraphics.drawLine(0, (GameState.dialogTopY >> 8) + visibleHeight, 128, (GameState.dialogTopY >> 8) + visibleHeight);

        int portrait = -1;
        // 0x10 is tested before 8, so portrait 0 is drawn when both flags are set.
        if((GameState.dialogBoxFlags & 0x10) != 0)
            portrait = 0;
        else if((GameState.dialogBoxFlags & 8) != 0)
            portrait = 1;
        else if((GameState.dialogBoxFlags & 0x20) != 0)
            portrait = 2;

        // The portrait is drawn with its anchor on the box's bottom edge (centre plus half height)
        // and at its 8.8 x position.
        if(portrait != -1)
            GameState.sprites[5].drawFrame(portrait, GameState.portraitX >> 8, GameState.dialogCenterY + (GameState.dialogHeight >> 1), 0);
        // Text appears only once the box is fully open, except that bottom-sliding boxes also show
        // it while sliding in or out.
        if(GameState.dialogPhase == 3
                || (GameState.dialogBoxFlags & 0x40) != 0
                && (GameState.dialogPhase == 2 || GameState.dialogPhase == 4))
        {
            // Plain boxes wrap to the full width less 15; portrait boxes also leave out the
            // portrait's width.
            int wrapWidth = (plain ? 128 : 128 - GameState.portraitWidth) - 15;
            GameState.smallFont.wrapText(GameState.bannerText, wrapWidth);

            Sprite font = GameState.smallFont;
            String text = GameState.bannerText;
            // textY follows the current top, so the text moves with a sliding box.
            int textY = (GameState.dialogTopY >> 8) + (GameState.dialogHeight >> 1);

            if (plain) {
                if ((GameState.dialogBoxFlags & 0x200) != 0) {
                    // For 14 paints after showDialog, the scaled frame from scaleBuffer is drawn
                    // centred. After that the full image blinks, 3 paints on and 3 off, until 34
                    // paints have passed, and then it stays on.
                    if (GameState.paintCount - GameState.textZoomStart < 14L) {
                        GameState.screenGraphics.drawRGB(GameState.tempValues, 0, GameState.scaledImageWidth,
                                (128 - GameState.scaledImageWidth) / 2, (GameState.dialogTopY >> 8)
                                        + (GameState.dialogHeight >> 1) - (GameState.scaledImageHeight >> 1),
                                GameState.scaledImageWidth, GameState.scaledImageHeight, false);
                    } else if (GameState.paintCount % 6 < 3
                            || GameState.paintCount > GameState.textZoomStart + 14L + 20L)
                        GameState.screenGraphics.drawRGB(GameState.scratchValues, 0, GameState.textImageWidth,
                                (128 - GameState.textImageWidth) / 2, (GameState.dialogTopY >> 8)
                                        + (GameState.dialogHeight >> 1) - (GameState.textImageHeight >> 1),
                                GameState.textImageWidth, GameState.textImageHeight, false);

                    // The wait icon sits textIconOffsetX to the right of the centre column and 3
                    // pixels above the image's bottom row.
                    GameState.iconSprite.setPosition(
                            GameState.textIconOffsetX + 64 + 0,
                            GameState.textImageHeight - 3 + (GameState.dialogTopY >> 8)
                                    + (GameState.dialogHeight >> 1) - (GameState.textImageHeight >> 1));
                } else
                    font.drawWrappedText(text, null, 64, textY, 0, -1, 3);
            }
            else
            {
                // With a left portrait, the text column is pushed right so it ends 7 pixels from
                // the right edge; otherwise it starts at x 15.
                int textX = (GameState.dialogBoxFlags & 0x18) != 0 ? 128 - wrapWidth - 7 : 15;

                font.drawWrappedText(text, null, textX, textY, 0, -1, 6);
            }

            // Zoom dialogs have already placed their icon.
            if (plain && (GameState.dialogBoxFlags & 0x200) != 0)
                return;

            // The icon follows the last character drawn, taken from Sprite.lastTextX and
            // lastTextY, unless flag 0x80 is set.
            if ((GameState.dialogBoxFlags & 4) != 0
                    && (GameState.dialogBoxFlags & 0x80) == 0)
                GameState.iconSprite.setPosition(Sprite.lastTextX + 0, Sprite.lastTextY - 3);
        }
    }

    /**
     * Turns held keys into movement bits in moveKeys, handles the helper key and the binocular
     * key, then runs updateInteraction and the menu-key check. updatePlay calls it only while no
     * exit transition is pending, and clears the low four moveKeys bits first.
     */
    private static void handleInput()
    {
        if((GameState.keysHeld & 0x1092) != 0)
            GameState.moveKeys |= 1;
        if((GameState.keysHeld & 0x2248) != 0)
            GameState.moveKeys |= 2;
        if((GameState.keysHeld & 0x40e) != 0)
        {
            // controlLayout swaps which key group sets bit 4 and which sets bit 8.
            if(GameState.controlLayout == 0)
                GameState.moveKeys |= 4;
            else
                GameState.moveKeys |= 8;
        }
        if((GameState.keysHeld & 0xb80) != 0)
        {
            if(GameState.controlLayout == 0)
                GameState.moveKeys |= 8;
            else
                GameState.moveKeys |= 4;
        }

        // Bit 0x80000 is the helper key.
        if((GameState.keysHeld & 0x80000) != 0)
        {
            if(GameState.helperType == 2)
            {
                if(GameState.callsLeft > 0)
                {
                    // A call spawns an animal only when none is in view, and only then is a call
                    // spent; pressing while an animal is in view only repaints the count.
                    if(Sprite2.animalsInView == 0)
                    {
                        GameEngine.playMusic(-2);

                        GameState.callsLeft--;
                        // Spawns a type 2 actor with source mode and direction both passed as -1,
                        // and a kind of 0 or 1 with a 50 percent chance each.
                        spawnActor(2, -1, -1, GameState.randomPositive(100) < 50 ? 1 : 0);

                        // The new actor's posX and posY are derived from its world coordinates in
                        // vars 0 and 1 before its first draw.
                        GameState.lastEntity.posX = EntityAi.toScreenX(GameState.lastEntity, GameState.lastEntity.vars[0]);
                        GameState.lastEntity.posY = EntityAi.toScreenY(GameState.lastEntity, GameState.lastEntity.vars[1]);

                        // Counting the actor as in view blocks a second call until animalsInView
                        // drops again.
                        Sprite2.animalsInView++;
                    }
                    GameState.redrawFlags |= 0x4000;
                }
                else
                {
                    enqueueMessage(GameState.text(222), 64, 80, -2, 15, false);
                }
            }
            else if(GameState.helperType == 1
                    && GameState.missionType != 13
                    && GameState.companion != null)
                EntityAi.endAction(GameState.companion);

            // Helper type 1 instead ends the companion's current action, outside mode 13. In every
            // case the keys are cleared so one press is handled once.
            GameState.clearKeys();
        }

        if(GameState.missionType == 13)
        {
            // Mode 13 forces the binoculars down every tick.
            GameState.binocularsUp = false;
        }
        else if((GameState.keysPressed & 1) != 0 && GameState.missionType != 22)
        {
            // In scope view with a full gauge, key 1 resets breathGauge to 0, which
            // updateInteraction counts back up to 60 while lowering the sway.
            if(GameState.scopeView && GameState.breathGauge == 60)
                GameState.breathGauge = 0;
            else if(GameState.binocularsLift <= 0 || GameState.binocularsLift >= 10)
            {
                // The binoculars toggle only when their lift is at rest, fully down (0) or fully
                // up (10); presses during the 5-tick lift are ignored.
                GameState.binocularsUp = !GameState.binocularsUp;
                GameState.swayStrength = 0;
            }
        }
        updateInteraction();
        GameEngine.checkMenuKey();
    }

    /**
     * Draws the world into screenGraphics: every entity in list order, then particles, the marker
     * and the target cursor. During a screen shake the whole draw is offset by up to 3 pixels each
     * way, and the uncovered edge is blacked out.
     */
    public static void paintWorld()
    {
        if(GameState.shakeTimer > 0)
        {
            // A fresh offset is picked on every frame while shakeTimer runs.
            GameState.shakeOffsetX = GameState.randomRange(-3, 3);
            GameState.shakeOffsetY = GameState.randomRange(-3, 3);

            GameState.screenGraphics.translate(GameState.shakeOffsetX, GameState.shakeOffsetY);
        }

        // The order of the list from entityHead is the drawing order; updateGame re-sorts it each
        // tick with sortEntities.
        Sprite2 entity = GameState.entityHead;
        do {
            if (entity == null)
                break;
            EntityAi.draw(entity, GameState.screenGraphics);
            entity = entity.next;
        } while(true);

        GameEngine.drawParticles(GameState.screenGraphics, null);

        GameState.markerSprite.updateVisual();
        if(GameState.shakeTimer > 0)
        {
            // shakeTimer counts painted frames, since it is decremented in the paint pass.
            GameState.shakeTimer--;

            // The translation is undone before the border fill, so those rectangles use screen
            // coordinates.
            GameState.screenGraphics.translate(-GameState.shakeOffsetX, -GameState.shakeOffsetY);
            GameState.screenGraphics.setColor(0);

            // cover the border uncovered by the shake offset
            if(GameState.shakeOffsetX >= 0)
                GameState.screenGraphics.fillRect(0, 0, GameState.shakeOffsetX, 160);
            else
                GameState.screenGraphics.fillRect(128 + GameState.shakeOffsetX, 0, -GameState.shakeOffsetX, 160);
            // Example: offsetX 2 blacks out columns 0 and 1, and offsetY -3 blacks out the bottom
            // 3 rows.
            if(GameState.shakeOffsetY >= 0)
                GameState.screenGraphics.fillRect(0, 0, 128, GameState.shakeOffsetY);
            else
                GameState.screenGraphics.fillRect(0, 160 + GameState.shakeOffsetY, 128, -GameState.shakeOffsetY);

            // The offsets are reset so nothing else sees a stale shake.
            GameState.shakeOffsetY = 0;
            GameState.shakeOffsetX = 0;
        }

        paintTarget();
        // Screen 4 draws an extra frame at the bottom of the screen, moved by bobOffsetY.
        if(getCurrentScreen() == 4)
            GameState.sprites[22].drawFrame(0, 64, 149 + GameState.bobOffsetY, 0);
    }

    /**
     * Composes one frame in the off-screen image mapBuffer, created on first use, by pointing
     * screenGraphics and Sprite's target at the buffer for the duration. Bit 0x200 repaints the
     * world, HUD, aim overlay and letterbox, and bit 0x400 the dialog box; the dialog icon and the
     * idle hint are drawn on every call. The buffer is then copied to the real target with one
     * drawImage.
     */
    public static void renderFrame()
    {
        // The real target is saved so it can be restored after everything has been drawn into the
        // buffer.
        Graphics realTarget = GameState.screenGraphics;
        if(GameState.bufferGraphics == null)
        {
            GameState.mapBuffer = Image.createImage(128, 160);
            GameState.bufferGraphics = GameState.mapBuffer.getGraphics();
        }
        GameState.screenGraphics = GameState.bufferGraphics;
        Sprite.setGraphics(GameState.screenGraphics);
        GameState.screenGraphics.setClip(0, 0, 128, 144);
        if((GameState.redrawFlags & 0x200) != 0)
        {
            GameState.screenGraphics.setClip(0, 0, 128, 144);
            if(GameState.letterboxHeight > 0)
            {
                // clip the world to the area between the letterbox bars
                int clipX = GameState.screenGraphics.getClipX();
                // The clip is intersected with the band between the bars. Example: letterboxHeight
                // 20 with clip 0,0,128,144 gives top 20 and bottom min(140, 144) = 140, so the
                // clip becomes 0,20,128,120.
                int clipY = GameState.screenGraphics.getClipY();
                int clipWidth = GameState.screenGraphics.getClipWidth();
                int clipHeight = GameState.screenGraphics.getClipHeight();
                int left = 0;
                int top = GameState.letterboxHeight;
                int right = 128;
                // bottom works out to 160 minus letterboxHeight.
                int bottom = GameState.letterboxHeight + (160 - 2 * GameState.letterboxHeight);
                if(0 < clipX)
                    left = clipX;
                if(GameState.letterboxHeight < clipY)
                    top = clipY;
                if(128 > clipX + clipWidth)
                    right = clipX + clipWidth;
                if(bottom > clipY + clipHeight)
                    bottom = clipY + clipHeight;
                GameState.screenGraphics.setClip(left, top, right - left, bottom - top);
            }
            paintWorld();

            // The HUD may draw on the whole screen, including the status bar.
            GameState.screenGraphics.setClip(0, 0, 128, 160);

            paintHud(GameState.screenGraphics);
            GameState.screenGraphics.setClip(0, 0, 128, 144);
            // The aim overlay is clipped to the world area.
            GameState.drawAimOverlay(GameState.screenGraphics);
            paintLetterbox();

            // A fresh world paint covers the dialog, so the dialog is queued for a repaint on top.
            if(GameState.dialogPhase != 0)
                GameState.redrawFlags |= 0x400;

            GameState.redrawFlags &= 0xfffffdff;
        }
        if((GameState.redrawFlags & 0x400) != 0)
        {
            paintDialogBox();

            GameState.redrawFlags &= 0xfffffbff;
        }
        // These two draw on every frame, whatever the redraw bits say.
        paintDialogImage();
        paintIdleHint();
        GameState.screenGraphics = realTarget;
        Sprite.setGraphics(GameState.screenGraphics);

        // mapBuffer is created above if it was missing, so the copy happens on every call.
        if(GameState.mapBuffer != null)
        {
            GameState.screenGraphics.setClip(0, 0, 128, 160);
            GameState.screenGraphics.drawImage(GameState.mapBuffer, 0, 0, 0);
        }
    }

    /**
     * In the idle state (mission type -1), with no dialog and no finished mission, shows text 40
     * on a panel at the screen centre.
     */
    public static void paintIdleHint()
    {
        if ((GameState.missionType != -1) || (GameState.dialogPhase != 0) || GameState.missionComplete) {
            return;
        }
        GameEngine.drawPanel(GameState.screenGraphics, 0, 80, 9, 9, 40);

        GameState.smallFont.setPalette(2);
        GameState.smallFont.drawString(
                GameState.text(40),
                64, 80, 3);

        GameState.smallFont.setPalette(0);
    }

    /**
     * Starts a letterbox animation: bars of height pixels at the top and bottom that change by
     * speed per tick until they reach target. Example: setShake(80, -7, 0) opens the bars fully
     * after 12 ticks.
     */
    public static void setShake(int height, int speed, int target)
    {
        GameState.letterboxHeight = height;
        GameState.letterboxSpeed = speed;
        GameState.letterboxTarget = target;
    }

    public static void updateShake()
    {
        // speed 0 means the bars are at rest.
        if(GameState.letterboxSpeed == 0)
        {
            return;
        }

        // Shrinking bars uncover world rows, so the world is repainted on every step.
        if(GameState.letterboxSpeed < 0)
            GameState.redrawFlags |= 0x200;

        GameState.letterboxHeight += GameState.letterboxSpeed;

        // An overshoot is clamped to the target: from 80 in steps of -7, the twelfth step gives
        // -4, which becomes 0.
        if((GameState.letterboxHeight > GameState.letterboxTarget && GameState.letterboxSpeed > 0) || (GameState.letterboxHeight < GameState.letterboxTarget && GameState.letterboxSpeed < 0))
        {
            GameState.letterboxHeight = GameState.letterboxTarget;
            GameState.letterboxSpeed = 0;
            // -1 sets every redraw bit, so all areas repaint once the bars stop.
            GameState.redrawFlags = -1;
        }
    }

    /**
     * Draws both bars in black; height 0 draws nothing.
     */
    public static void paintLetterbox()
    {
        if(GameState.letterboxHeight != 0)
        {
            GameState.screenGraphics.setColor(0xff000000);
            GameState.screenGraphics.fillRect(0, 0, 128, GameState.letterboxHeight);
            GameState.screenGraphics.fillRect(0, 160 - GameState.letterboxHeight, 128, GameState.letterboxHeight);
        }
    }

    /**
     * Runs one world tick. It may bring in one type 17 actor from off screen, then scans all
     * entities for per-tick facts: lanes with walkers, the companion's target, bird and bonus
     * visibility, and a destructible near the aim. It then moves and updates every entity, sorts
     * the list, picks the aimed target and, in state 11, runs the mission script.
     */
    public static void updateGame()
    {
        // The spawn check runs only on ticks that are multiples of 150, with a 25 percent chance,
        // while birdsInView is below half of birdCount, and never on screen 21.
        if(Sprite2.birdsInView <= Sprite2.birdCount / 2 - 1 && GameState.huntTicks % 150 == 0
                && GameState.randomPositive(100) < 25
                && getCurrentScreen() != 21)
        {
            // bring one inactive boss actor in from outside the screen
            for(Sprite2 boss = GameState.entityHead; boss != null; boss = boss.next)
            {
                // Only an inactive type 17 actor can be brought in, and the first one found is
                // used.
                if(boss.type != 17 || boss.active)
                    continue;
                boss.launch(0);

                int direction = EntityAi.adjustDirection(boss.vars[6]);
                int screenX;
                do
                {
                    // A random screen x is offset by -128 and multiplied by direction, then passed
                    // through the lane's computeAim and converted back to world and screen
                    // coordinates. The loop repeats until the resulting posX lies outside 0 to
                    // 127, so the actor enters from off screen.
                    screenX = (GameState.randomRange(0, 2 * Sprite2.radii[boss.vars[6]]) - 128) * direction;

                    boss.vars[0] = EntityAi.toWorldX(boss, screenX);
                    boss.posX = screenX;

                    boss.vars[0] = EntityAi.toWorldX(boss, Sprite2.tileLayers[boss.vars[6]].computeAim(boss, screenX, boss.vars[1], 3));

                    boss.posX = EntityAi.toScreenX(boss, boss.vars[0]);
                }
                while (boss.posX >= 0 && boss.posX < 128);
                // The break limits this to one actor per call.
                boss.active = true;
                break;
            }
        }
        // The per-tick facts are rebuilt from scratch, starting from false.
        for(int i = 0; i < 4; i++)
            GameState.layerHasAnimal[i] = false;

        GameState.birdVisible = false;
        GameState.targetNearAim = false;
        GameState.bonusDone = false;
        for(Sprite2 entity = GameState.entityHead; entity != null; entity = entity.next)
        {
            boolean onScreen = entity.onScreen;

            if((entity.type == 2 || entity.type == 17) && entity.active && onScreen)
            {
                // Marks each of the four lanes (vars[6]) that holds a visible walking type 2
                // actor.
                if(entity.type == 2 && entity.isWalker())
                    GameState.layerHasAnimal[entity.vars[6]] = true;

                // The companion picks a target only outside its modes 3 and 7.
                if(GameState.companion != null && GameState.companion.mode != 3 && GameState.companion.mode != 7)
                {
                    int lane = GameState.companion.vars[6];

                    // A companion moving between lanes looks one lane closer to its target.
                    if(GameState.companion.mode == 1 && GameState.companion.target != null && lane != GameState.companion.target.vars[6])
                    {
                        lane += lane >= GameState.companion.target.vars[6] ? -1 : 1;
                    }
                    // The companion takes this actor only if it has no target or its target is of
                    // type 11, so a target of any other type is not replaced by a later entity.
                    if(entity.vars[6] == lane && (GameState.companion.target == null || GameState.companion.target.type == 11))
                    {
                        GameState.companion.target = entity;
                        // companionTargetDown records whether the new target was already not
                        // vulnerable when it was picked.
                        Sprite2.companionTargetDown = !entity.vulnerable;
                    }
                }
            }
            if(entity.type == 17 && entity.active)
            {
                if(onScreen)
                    GameState.birdVisible = true;
                // A visible type 17 actor with vars[31] equal to 1 sets bonusDone and asks for the
                // notice area to be repainted.
                if(entity.vars[31] == 1 && onScreen)
                {
                    GameState.bonusDone = true;
                    GameState.redrawFlags |= 0x10;
                }
            }
            // Checking stops once one destructible, vulnerable entity within 2560 of the aim on
            // both axes has been found.
            if(!GameState.targetNearAim && entity.destructible && entity.vulnerable && entity.nearAim(2560, 2560))
                GameState.targetNearAim = true;
        }

        // All actors move before any updates, so decisions use the same frame's state.
        GameState.updateCrosshair();
        for(Sprite2 entity = GameState.entityHead; entity != null; entity = entity.next)
            entity.move();

        for(Sprite2 entity = GameState.entityHead; entity != null; entity = entity.next)
            entity.update();

        GameState.player.update();
        GameState.arrowSprite.update();

        // The list is sorted after the moves, so paintWorld draws in the order sortEntities gives
        // for the new positions.
        GameState.sortEntities();

        // aimedTarget is recomputed each tick; updateInteraction and fireWeapon read it.
        GameState.aimedTarget = GameState.findNearestTarget(false, -1);

        GameState.markerSprite.checkRemoval();
        // The mission script runs here only in play state 11.
        if (GameState.state == 11)
            GameEngine.updateMissionScript();
    }

    /**
     * Creates an actor from spawn data. For type 2, kind picks one of four range bands (negative
     * picks at random); bands 2 and 3 get 100 in vars 17 and 18, others 75.
     */
    public static Sprite2 spawnActor(int type, int sourceMode, int direction, int kind)
    {
        // The spawn record comes from EntityAi.buildSpawnData.
        short spawnData[] = EntityAi.buildSpawnData(type, sourceMode, direction);

        // The fields below are written through GameState.lastEntity, so they land on the new actor
        // only if its constructor records itself there.
        new Sprite2(spawnData);

        switch(type)
        {
            case 2:
                // A negative kind is replaced by a random band index from randomPositive(4).
                if(kind < 0)
                    kind = GameState.randomPositive(4);
                // vars[19] is 1 for kinds 2 and 3.
                GameState.lastEntity.vars[19] = kind >= 2 ? 1 : 0;
                int regionRow = 0;
                // Region 2 reads row 1 of weightRanges; every other region uses row 0.
                if(GameState.region == 2)
                    regionRow = 1;
                switch(kind)
                {
                    case 0:
                        // vars[16] is drawn from the band for the kind: kind 0 between entries 0
                        // and 1, kinds 1 and 2 between entries 1 and 2, each with the upper bound
                        // minus 1, and kind 3 from entry 2 up to entry 3.
                        GameState.lastEntity.vars[16] = GameState.randomRange(GameState.weightRanges[regionRow][0], GameState.weightRanges[regionRow][1] - 1);
                        break;

                    case 1:
                        GameState.lastEntity.vars[16] = GameState.randomRange(GameState.weightRanges[regionRow][1], GameState.weightRanges[regionRow][2] - 1);
                        break;

                    case 2:
                        GameState.lastEntity.vars[16] = GameState.randomRange(GameState.weightRanges[regionRow][1], GameState.weightRanges[regionRow][2] - 1);
                        break;

                    case 3:
                        GameState.lastEntity.vars[16] = GameState.randomRange(GameState.weightRanges[regionRow][2], GameState.weightRanges[regionRow][3]);
                        break;

                    default:
                        break;
                }
                // The 100 or 75 values follow vars[19] as set from kind, before region 2 forces
                // vars[19] to 1, so a region 2 actor of kind 0 or 1 gets 75 yet ends with vars[19]
                // set to 1.
                if(GameState.lastEntity.vars[19] == 1)
                {
                    GameState.lastEntity.vars[17] = 100;
                    GameState.lastEntity.vars[18] = 100;
                }
                else
                {
                    GameState.lastEntity.vars[17] = 75;
                    GameState.lastEntity.vars[18] = 75;
                }
                if(GameState.region == 2)
                    GameState.lastEntity.vars[19] = 1;

                // Kind 1 counts as small; every other kind, 0, 2 or 3, counts as large.
                if(kind == 1)
                    Sprite2.smallAnimalCount++;
                else
                    Sprite2.largeAnimalCount++;

                break;

            default:
                break;
        }

        // Only posX is derived here; callers that need posY, such as handleInput, set it
        // themselves.
        GameState.lastEntity.posX = EntityAi.toScreenX(GameState.lastEntity, GameState.lastEntity.vars[0]);

        return GameState.lastEntity;
    }

    /**
     * Queues a change to state after delay. A request for the state already queued is ignored, so
     * its timer is not restarted.
     */
    public static void scheduleState(int state, int delay)
    {
        if(GameState.delayedState == state)
            return;
        GameState.delayedState = state;
        GameState.delayedStateTimer = delay;
    }

    /**
     * True only in play state 11, with a mission running that is not 13, zooming allowed, no bonus
     * on screen and no fighter alert. It gates key 0x8000 in updatePlay and the notice icon in
     * paintHud.
     */
    private static boolean isInPlayableState()
    {
        if(GameState.zoomAvailable && GameState.missionType != 13 && !GameState.bonusDone && !Sprite2.fighterAlert && GameState.missionType != -1 && GameState.state == 11)
            return true;
        return false;
    }

    /**
     * Runs one play tick and does nothing in state 15. It advances the counters, the letterbox and
     * the dialog, and clears the per-tick flags. While a mission is active it then runs input, the
     * idle check, ambient sound and the world update; with no mission it runs the mission script
     * instead. Afterwards it updates timers, shownHealth, particles and weather, and asks for a
     * world repaint.
     */
    public static void updatePlay()
    {
        if(GameState.state == 15)
            return;

        // stateTicks runs every tick, huntTicks only while a mode is active.
        GameState.stateTicks++;

        // huntTicks drives the mission timers, blinks and the 150-tick spawn check, so it stops
        // while no mission runs.
        if(GameState.missionType != -1)
            GameState.huntTicks++;

        updateShake();
        updateDialog();
        // The four movement bits are rebuilt from held keys by handleInput each tick.
        GameState.moveKeys &= 0xfffffff0;
        GameState.shotNoise = false;
        GameState.shotConnected = false;
        // Entries left from the previous tick's shot are dropped.
        for(int i = 0; i < GameState.hitCount; i++)
            GameState.hitEntities[i] = null;

        if(GameState.missionType != -1)
        {
            // transitionTimer stays -1 until scheduleExit sets it; input is ignored once an exit
            // is pending.
            if(GameState.transitionTimer <= -1)
                handleInput();
            // Key 0x8000 switches to state 14 and ends the tick early, skipping the world update.
            if(isInPlayableState() && (GameState.keysPressed & 0x8000) != 0)
            {
                GameState.setState(14);
                return;
            }

            // canFire requires, among other things, that no animal or bird is in view and that no
            // call is available, and loadIndex counts the ticks it holds. After 300 such ticks, 30
            // seconds at 10 ticks per second, dialog 223 is shown in state 12 and the count starts
            // again.
            if(canFire())
            {
                GameState.noticeShown = true;
                if(GameState.loadIndex >= 300)
                {
                    GameState.idlePromptShown = true;
                    GameState.setState(12);

                    showDialog(223, 80, 38, 7);
                    GameState.loadIndex = 0;
                }

                GameState.loadIndex++;
            }

            // A 1 percent chance per tick plays the region's ambient sound, then sets a cooldown
            // of 200 for that sound.
            if(GameState.randomPositive(100) < 1)
            {
                int sound = -1;
                switch(GameState.region)
                {
                    case 0:
                        sound = 8;
                        break;

                    case 1:
                        sound = 9;
                        break;

                    case 2:
                        sound = -2;
                        break;

                    default:
                        break;
                }

                if(sound != -1)
                {
                    GameEngine.playMusic(sound);
                    GameEngine.setSoundCooldown(sound, 200);
                }
            }

            updateGame();
        }
        else
        {
            // The mission is over: its script takes the answer to the end prompt.
            GameEngine.updateMissionScript();
            // The script may move to another state; the rest of the tick runs only if the state
            // stays at 11.
            if(GameState.state != 11)
                return;
        }

        updateTimers();

        // The displayed health falls by 2 per tick toward playerHealth; it never rises here.
        if(GameState.playerHealth < GameState.shownHealth)
            GameState.shownHealth -= 2;

        GameEngine.updateParticles();
        // Weather switches between off and weatherSetting every 100 to 150 ticks, and updateMusic
        // respawns the matching particles.
        GameState.weatherToggleTimer -= 1L;
        if(GameState.weatherToggleTimer < 0L)
        {
            GameState.activeWeather = GameState.activeWeather != 0 ? 0 : GameState.weatherSetting;
            updateMusic();
            GameState.weatherToggleTimer = GameState.randomRange(100, 150);
        }
        // Each tick asks for a full world repaint unless a dialog is still in its delay or
        // opening, or the state is 14.
        if(isDialogIdle() && GameState.state != 14)
            GameState.redrawFlags |= 0x200;
    }

    /**
     * True in phases 0, 3 and 4; false while a dialog waits out its delay or slides open.
     */
    public static boolean isDialogIdle()
    {
        if(GameState.dialogPhase != 0 && GameState.dialogPhase != 4 && GameState.dialogPhase != 3)
            return false;
        else
            return true;
    }

    /**
     * Starts a reload: it sets the reloading flag and the per-round timer, drops the scope, arms a
     * sound for the first round and shows a message under the crosshair. The rounds themselves
     * move into the clip in updateInteraction.
     */
    private static void beginCharge()
    {
        GameState.reloading = true;

        // Reload time is scaled by reloadStep in 8.8: 256 is normal, 512 halves the time.
        GameState.reloadTimer = (GameState.reloadTimes[GameState.weapon] << 8) / GameState.reloadStep;

        // Scope view is switched off for the reload; updateInteraction turns it back on for weapon
        // 2 when the reload ends.
        if(GameState.scopeView)
            GameState.scopeView = false;

        // soundReady makes updateInteraction play one effect on the first round loaded; weapon 4
        // reloads silently.
        if(GameState.weapon != 4)
            GameState.soundReady = true;

        // Text 206 drifts down 1 pixel per tick from 25 pixels below the crosshair, for 30 ticks.
        enqueueMessage(GameState.text(206), 64, GameState.crosshair.posY + 25, 1, 30, false);
    }

    /**
     * Selects weapon; previous is the weapon held before. Nothing happens when they match.
     */
    public static void selectWeapon(int weapon, int previous)
    {
        // weapon is set even when it equals previous, but nothing else changes in that case.
        GameState.weapon = weapon;

        if(previous != GameState.weapon)
        {
            GameState.weaponSwitching = true;
            GameState.weaponSwitchTicks = 0;

            // With rounds in reserve, an empty clip starts a reload; with no rounds loaded or in
            // reserve, text 214 is shown instead.
            if(GameState.ammoReserve[GameState.weapon] > 0)
                GameState.reloading = GameState.ammoLoaded[GameState.weapon] == 0;
            else if(GameState.ammoLoaded[GameState.weapon] == 0)
                enqueueMessage(GameState.text(214), 64, GameState.crosshair.posY + 25, 1, 30, false);

            // The info text is cleared at once rather than left to run out its infoTimer.
            GameState.infoTextId = 0;
            GameState.infoTimer = 0;

            // replace is true, so a previous message moving the same way is cut to 4 ticks and the
            // weapon name is shown without delay.
            enqueueMessage((new StringBuffer()).append(GameState.text(221)).append(" ").append(GameState.text(220)).append(": ").append(GameState.text(224 + GameState.weapon)).toString(), 64, 80, 1, 30, true);

            boolean hadScope = GameState.scopeView;
            // Scope view is on only for weapon 2, and only when no reload has started.
            GameState.scopeView = GameState.weapon == 2 && !GameState.reloading;
            // The scope caps aimY at 100 in 8.8 fixed point.
            if(GameState.scopeView && GameState.aimY > 100 << 8)
                GameState.aimY = 100 << 8;
            // Entering or leaving scope view resets breathGauge to 60, the resting value that
            // updateInteraction leaves alone.
            if(hadScope != GameState.scopeView)
                GameState.breathGauge = 60;
            if(GameState.reloading)
                beginCharge();
            GameState.clearKeys();
            // Bit 1 repaints the whole status bar for the new weapon.
            GameState.redrawFlags |= 1;
        }
    }

    /**
     * Per-tick weapon handling after handleInput: weapon cycling, the end of a switch, breath and
     * sway, hold-to-reload, firing on release of a fire key, reload progress, recoil and the
     * binocular lift animation.
     */
    private static void updateInteraction()
    {
        // Releasing key 0x40000 cycles to the next weapon.
        if((GameState.keysReleased & 0x40000) != 0)
            GameState.nextWeapon();
        // After 5 ticks the switch ends, and bit 8 repaints the weapon icon without its blink.
        if(GameState.weaponSwitching && GameState.weaponSwitchTicks >= 5)
        {
            GameState.weaponSwitching = false;

            GameState.redrawFlags |= 8;
        }
        // breathGauge runs from 0 to 60 after a breath hold starts. Sway follows the distance from
        // 30, less 7 and floored at 0, scaled to percent: gauge 0 gives 76, gauge 30 gives 0 and
        // gauge 59 gives 73.
        if(GameState.breathGauge < 60)
        {
            int amount = GameState.abs(30 - GameState.breathGauge) - 7;
            if(amount < 0) amount = 0;

            GameState.swayStrength = (amount * 100) / 30;
            GameState.breathGauge++;
        }
        else if(GameState.swayStrength < 100)
            GameState.swayStrength += 10;
        // Holding fire for 2560/reloadStep ticks (10 at normal speed) reloads a partly filled
        // clip.
        if((GameState.keysHeld & 0x4020) != 0 && !GameState.reloading)
        {
            // holding fire starts a reload
            if((GameState.keysPressed & 0x4020) != 0)
                GameState.reloadTimer = 2560 / GameState.reloadStep;
            // The countdown runs only while a fire key is held and no reload is running; releasing
            // early leaves the timer where it was.
            GameState.reloadTimer--;
            if(GameState.reloadTimer <= 0)
            {
                if(GameState.ammoLoaded[GameState.weapon] < GameState.clipSize[GameState.weapon] && GameState.ammoReserve[GameState.weapon] > 0)
                    beginCharge();
                // Keys are cleared after the hold so the later release does not also fire.
                GameState.clearKeys();
            }
        }
        if((GameState.keysReleased & 0x4020) != 0)
        {
            // aimFrame, taken from the crosshair position, decides what a release does: -1
            // interacts with the aimed target, 0 ends the companion's action and any other value
            // fires.
            int aimFrame = GameState.crosshairFrameAt(GameState.crosshair.posX, GameState.crosshair.posY);

            // With binoculars up, or during a reload when aimFrame is not 0, a release only lowers
            // binoculars that are at rest.
            if((GameState.binocularsUp || (GameState.reloading && aimFrame != 0)))
            {
                if(GameState.binocularsUp && (GameState.binocularsLift <= 0 || GameState.binocularsLift >= 10))
                    GameState.binocularsUp = false;
            }
            else
            {
                switch(aimFrame)
                {
                    case -1:
                        switch(GameState.aimedTarget.type)
                        {
                            case 26:
                                if(getCurrentScreen() == 7)
                                {
                                    // On screen 7, using a type 26 target picks text 137 for the
                                    // one carrying flag 0x400, which setupLevel gives to one actor
                                    // at random, and text 136 for the others. Flag 0x200 is set on
                                    // the target before switching to state 12.
                                    if((GameState.aimedTarget.flags & 0x400) != 0)
                                        GameState.dialogTextId = 137;
                                    else
                                        GameState.dialogTextId = 136;
                                    GameState.aimedTarget.flags |= 0x200;
                                    GameState.setState(12);
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    case 0:
                        if(GameState.companion != null)
                            EntityAi.endAction(GameState.companion);
                        break;

                    default:
                        if(GameState.ammoLoaded[GameState.weapon] > 0)
                        {
                            // Firing resets breathGauge to 60, ending any breath hold.
                            GameState.breathGauge = 60;
                            fireWeapon();
                        }

                        // This is checked again after the shot, so firing the last round leads
                        // straight into a reload or a weapon change.
                        if(GameState.ammoLoaded[GameState.weapon] == 0)
                        {
                            if(GameState.missionType == 22 && GameState.ammoReserve[GameState.weapon] == 0)
                            {
                                // Mode 22 never runs dry: an empty reserve is refilled to 99 and a
                                // reload starts, with text 171.
                                GameState.ammoReserve[GameState.weapon] = 99;

                                beginCharge();
                                enqueueMessage(GameState.text(171), 64, 80, 1, 30, true);
                                break;
                            }
                            if(GameState.ammoReserve[GameState.weapon] > 0)
                            {
                                beginCharge();
                                break;
                            }

                            // With no rounds anywhere, text 214 is shown and the next weapon is
                            // selected.
                            enqueueMessage(GameState.text(214), 64, GameState.crosshair.posY + 25, 1, 30, false);

                            GameState.nextWeapon();
                        }
                        break;
                }
            }
        }

        if(GameState.reloading)
        {
            // One round moves from reserve to clip each time reloadTimer runs out, until the clip
            // is full or the reserve is empty. Example: clip size 2, none loaded and 5 in reserve:
            // two rounds load, then the reload ends with 3 left.
            if(GameState.ammoLoaded[GameState.weapon] < GameState.clipSize[GameState.weapon] && GameState.ammoReserve[GameState.weapon] > 0)
            {
                GameState.reloadTimer--;
                if(GameState.reloadTimer <= 0)
                {
                    GameState.ammoReserve[GameState.weapon]--;
                    GameState.ammoLoaded[GameState.weapon]++;
                    if(GameState.soundReady)
                    {
                        // The effect plays once per reload, on the first round.
                        GameEngine.queueEffect(-2);

                        GameState.soundReady = false;
                    }
                    GameState.reloadTimer = (GameState.reloadTimes[GameState.weapon] << 8) / GameState.reloadStep;
                }
            } else
            {
                GameState.reloading = false;

                // The scope returns for weapon 2 as the reload ends.
                GameState.scopeView = GameState.weapon == 2;

                // 0xc repaints the clip pips and the weapon icon now that the reload is over.
                GameState.redrawFlags |= 0xc;
            }
        }
        // recoilOffset counts down from the value fireWeapon sets. The binocular lift moves 2 per
        // tick only once the recoil is over, taking 5 ticks between 0 and 10.
        if(GameState.recoilOffset > 0)
        {
            GameState.recoilOffset--;
        }
        else
        {
            if(GameState.binocularsUp && GameState.binocularsLift < 10)
                GameState.binocularsLift += 2;
            else if(!GameState.binocularsUp && GameState.binocularsLift > 0)
                GameState.binocularsLift -= 2;
        }
    }

    /**
     * Fires one round of the current weapon: player animation, muzzle ember, sound, ammo use, shot
     * tracing through traceShot, miss handling and recoil. updateInteraction calls it only when a
     * round is loaded.
     */
    private static void fireWeapon()
    {
        if(GameState.player.active)
            GameState.player.setState(1);

        // Weapons 2 and 4 spawn no ember; for the others the ember starts at x 40 or 60, depending
        // on entrySide.
        if(GameState.weapon != 2 && GameState.weapon != 4)
            GameEngine.spawnEmber(GameState.entrySide == 0 ? 40 : 60, 159, GameState.entrySide != 0);

        int id;

        // Sound id 12 for weapon 1, 10 for weapon 4 and 11 for all others.
        switch(GameState.weapon)
        {
            default:
                id = 11;
                break;

            case 1:
                id = 12;
                break;

            case 4:
                id = 10;
                break;
        }

        GameEngine.playMusic(id);

        // shotNoise stays false only for weapon 4.
        GameState.shotNoise = GameState.weapon != 4;

        GameState.ammoLoaded[GameState.weapon]--;

        // Bit 4 repaints the clip pips to show the round used.
        GameState.redrawFlags |= 4;

        // traceShot(true) applies the shot and returns whether any destructible entity was in its
        // hit list, whether or not that entity was hurt.
        GameState.shotConnected = traceShot(true);

        // a miss while an animal was in range
        if(!GameState.frenzyActive && !GameState.shotConnected && (GameState.targetNearAim || GameState.eventState == 73 || GameState.missionType == 22))
        {
            // A miss counts only when something destructible was near the aim, during event state
            // 73, or in mode 22; in mode 22 it also ends the combo through finishStage.
            if(GameState.missionType == 22)
            {
                finishStage();
            }
            // A quiet miss, which only weapon 4 makes, puts a vulnerable type 2 aimed target that
            // is not defeatable into state 2.
            if(!GameState.shotNoise)
                if(GameState.aimedTarget != null && GameState.aimedTarget.type == 2 && GameState.aimedTarget.vulnerable && !GameState.aimedTarget.isDefeatable())
                    GameState.aimedTarget.setState(2);

            // shotsMissed feeds the accuracy figure in paintShotStats.
            GameState.shotsMissed++;

            enqueueMessage(GameState.text(207), GameState.crosshair.posX, GameState.crosshair.posY - 20, -2, 15, false);
        }
        // recoilOffset per weapon, in ticks: 2 for weapon 0, 5 for 1, 10 for 2, 6 for 3 and 1 for
        // 4.
        switch(GameState.weapon)
        {
            default:
                break;

            case 4:
                GameState.recoilOffset = 1;
                break;

            case 1:
                GameState.recoilOffset = 5;
                break;

            case 2:
                GameState.recoilOffset = 10;
                break;

            case 3:
                GameState.recoilOffset = 6;
                break;

            case 0:
                GameState.recoilOffset = 2;
                break;
        }
        GameState.shotsFired++;
    }

    /**
     * Starts the exit countdown only if none is running; later calls while the timer is set are
     * ignored, so the first text and completion flag stand.
     */
    public static void scheduleExit(boolean complete, int textId, int delay)
    {
        if(GameState.transitionTimer < 0)
        {
            GameState.transitionTimer = delay;
            GameState.exitTextId = textId;
            GameState.missionComplete = complete;
        }
    }

    public static int getCurrentScreen()
    {
        // Modes 13, 14 and -1 are overlays; the underlying mode is in savedMissionType.
        return GameState.missionType != 13 && GameState.missionType != -1 && GameState.missionType != 14 ? GameState.missionType : GameState.savedMissionType;
    }

    /**
     * Returns the index of the first spawn point whose id (column 2) equals id, or -1 when none of
     * the spawnPointCount entries match.
     */
    public static int findSlot(int id) {
        int slot = 0;
        // The empty loop body leaves slot at the match or at spawnPointCount.
        for(slot = 0; slot < GameState.spawnPointCount && GameState.spawnPoints[slot][2] != id; slot++);
        if(slot < GameState.spawnPointCount)
        {
            return slot;
        } else
        {
            return -1;
        }
    }

    public static int getSlotOffset(int slot)
    {
        short lane = GameState.spawnPoints[slot][3];
        int x = Sprite2.projectX((GameState.spawnPoints[slot][0] << 8), lane);

        return ((x % (Sprite2.radii[lane] * 2)) + Sprite2.radii[lane] * 2) % (Sprite2.radii[lane] * 2);
    }

    public static int getSlotValue(int slot)
    {
        return Sprite2.projectY(GameState.spawnPoints[slot][1] << 8, GameState.spawnPoints[slot][3]);
    }

    private static boolean canFire()
    {
        return GameState.missionType != -1 && GameState.missionType != 13 && (getCurrentScreen() != 7 || GameState.scriptedAnimal != null || GameState.nearbyCover != null && (GameState.nearbyCover.flags & 0x200) != 0 && (GameState.nearbyCover.flags & 0x400) == 0) && GameState.zoomAvailable && Sprite2.animalsInView <= 0 && Sprite2.birdsInView <= 0 && (GameState.helperType != 2 || GameState.callsLeft <= 0);
    }

    private static boolean canUseGameCall()
    {
        return GameState.missionType != -1 && GameState.missionType != 13 && (getCurrentScreen() != 10 || GameState.huntRetrieved[0] < GameState.missionTarget) && Sprite2.animalsInView <= 0 && GameState.helperType == 2 && GameState.callsLeft > 0;
    }

    public static void setOverlay(int x, int y)
    {
        GameState.markerSprite.frame = -1;
        GameState.markerSprite.setFrame(0);
        GameState.markerSprite.setPosition(x, y);
        GameState.markerSprite.active = true;
    }

    public static boolean allSlotsEmpty()
    {
        for(int i = 0; i < 5; i++)
            if((GameState.weaponsOwned & (1 << i)) != 0 && (GameState.ammoReserve[i] > 0 || GameState.ammoLoaded[i] > 0))
                return false;
        return true;
    }

    /**
     * Shot power: weapon 1 has 3, weapons 0 and 2 have 1, others 2. With apply set each hit uses up
     * power until none is left; without it types 11, 12 and 13 stop the scan.
     */
    public static boolean traceShot(boolean apply)
    {
        int power = 1;

        if(GameState.weapon == 0 || GameState.weapon == 2)
            power = 1;
        else if(GameState.weapon == 1)
            power = 3;
        else
            power = 2;

        GameState.collectHits(GameState.crosshair.posX, GameState.crosshair.posY, GameState.weaponSpread[GameState.weapon]);

        boolean inRange = false;

        for(int i = 0; i < GameState.hitCount; i++)
        {
            if(GameState.hitEntities[i].destructible)
                inRange = true;

            if(apply)
            {
                power = GameState.hitEntities[i].collideWith(GameState.crosshair.posX, GameState.crosshair.posY, power, GameState.weaponSpread[GameState.weapon]);
                if(power <= 0)
                    break;
                continue;
            }
            if(GameState.hitEntities[i].type == 11 || GameState.hitEntities[i].type == 13 || GameState.hitEntities[i].type == 12)
                break;
        }

        return inRange;
    }

    public static void paintTitle(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);

        GameState.largeFont.setPalette(4);

        String title = GameState.text(23);
        GameState.largeFont.wrapText(title, 128);
        GameState.largeFont.drawWrappedText(title, null, 64, 46, 0, -1, 17);
        GameState.largeFont.setPalette(4);

        if(GameState.paintCount % 8 < 4)
            GameState.largeFont.drawString(GameState.text(246), 64, 100, 17);

        GameEngine.drawSoftKeys(58, 58);
    }

    public static void handleTitleKey()
    {
        if(GameState.keysPressed != 0)
        {
            GameEngine.clearMenuStack();
            if(Options.linkEnabled)
            {
                GameEngine.selectMenuItem(8);
                return;
            }
            GameState.setState(5);
        }
    }

    public static boolean canShowWarning()
    {
        if(
                GameState.transitionTimer == -1
                        && GameState.missionType != -1
                        && GameState.state != 16
                        && GameState.state != 25)
            return true;
        return false;
    }

    public static void handleBack()
    {
        if(GameState.dialogPhase == 0)
        {
            if((GameState.keysPressed & 0x14020) != 0)
            {
                GameState.bannerText = null;
                returnToMenu();
                return;
            }
            if((GameState.keysPressed & 0x8000) != 0)
            {
                GameEngine.pushMenu();

                GameState.setState(15);
                GameEngine.setMenu(GameState.pauseMenu, 2);
            }
        }
        else
            updateDialog();
    }

    public static void paintShotStats()
    {
        renderFrame();
        if(GameState.dialogPhase != 0)
            return;

        GameEngine.drawPanel(GameState.screenGraphics, 0, 80, 9, 9, 70);

        GameState.drawStatLine(59, 252, String.valueOf(GameState.shotsFired));
        int accuracy = GameState.shotsFired != 0 ? ((GameState.shotsFired - GameState.shotsMissed) * 100) / GameState.shotsFired : 0;
        GameState.drawStatLine(67, 187, (new StringBuffer()).append(accuracy).append("%").toString());

        GameState.drawStatLine(75, 256, formatMoney(GameState.score));
        GameState.drawStatLine(83, 173, String.valueOf(GameState.bestCombo));
        GameState.drawStatLine(91, 174, formatMoney(GameState.bestScore));
    }

    public static void processWave()
    {
        if(GameState.rewardCount > GameState.bestCombo)
        {
            GameState.bestCombo = GameState.rewardCount;
        }
        if(GameState.score >= GameState.targetScore)
        {
            if(GameState.score >= GameState.bestScore)
            {
                GameState.bestScore = GameState.score;
            }
            GameState.tournamentRound++;
            showDialog(195, 80, 38, 7);

            GameEngine.saveProgress();
            GameState.setState(25);
        }
        else if(GameState.huntTicks >= GameState.huntTimeLimit)
        {
            showDialog(196, 80, 38, 7);
            GameState.setState(25);
        }
        if(GameState.frenzyActive && GameState.rangeTimer-- == 0)
        {
            resetStage();
            enqueueMessage(
                    GameState.text(
                            170),
                    64, 80, 1, 30, true);
        }

        if(!GameState.frenzyActive && GameState.rangeTimer-- <= 0)
        {
            // replace two decoys by moving targets
            for(int i = 0; i < 2; i++)
            {
                int decoy = 0; int triesLeft = 5;
                do
                {
                    decoy = GameState.randomPositive(GameState.effectCount);
                    triesLeft--;
                }
                while(((GameState.effectSprites[decoy].flags & 0x200) != 0 || (GameState.effectSprites[decoy].flags & 0x800) != 0) && triesLeft > 0);

                if(triesLeft > 0)
                {
                    int firstDest = -1;
                    int dest = -1;

                    for(int candidate = 0; candidate < GameState.effectCount; candidate++)
                    {
                        if((GameState.effectSprites[candidate].flags & 0x200) == 0
                                &&
                                (GameState.effectSprites[candidate].flags & 0x800) == 0
                                && candidate != decoy
                                && GameState.effectSprites[candidate].vars[6] == GameState.effectSprites[decoy].vars[6])
                        {
                            if(firstDest != -1)
                            {
                                dest = candidate;
                                break;
                            }

                            firstDest = candidate;
                        }
                    }

                    if(firstDest == -1)
                    {
                        return;
                    }

                    if(dest == -1)
                        dest = firstDest;
                    short moverBank = 39;
                    short moverData[] = {
                            -1, -1, (short)(GameState.effectSprites[decoy].vars[0] >> 8), (short)((GameState.effectSprites[decoy].vars[1] >> 8) + 1), moverBank, -1, -1, -1, 0,
                            0, 7, (short)GameState.effectSprites[decoy].vars[6]
                    };
                    new Sprite2(moverData);
                    GameState.lastEntity.vars[14] = GameState.effectSprites[decoy].vars[14];
                    deactivateActor(decoy);
                    EntityAi.setAlertAnimation(GameState.lastEntity, GameState.lastEntity.vars[13], GameState.lastEntity.frameChanged);

                    dest = GameState.randomPositive(100) >= 50 ? dest : firstDest;
                    GameState.lastEntity.target = GameState.effectSprites[dest];
                    GameState.effectSprites[decoy].flags |= 0x800;
                    GameState.effectSprites[dest].flags |= 0x800;
                }
            }

            GameState.rangeTimer = 150;
        }
        else if(GameState.spawnDelay-- <= 0)
        {
            for(int i = 0; i < 2; i++)
            {
                int decoy = 0;

                if(GameState.flybyTimer <= 0)
                {
                    for(decoy = 0; decoy < GameState.effectCount && ((GameState.effectSprites[decoy].flags & 0x400) == 0 || (GameState.effectSprites[decoy].flags & 0x800) != 0); decoy++);
                    if(decoy == GameState.effectCount)
                        decoy = -1;
                } else
                {
                    int triesLeft = 5;

                    do
                    {
                        decoy = GameState.randomPositive(GameState.effectCount);
                        triesLeft--;
                    }
                    while(((GameState.effectSprites[decoy].flags & 0x800) != 0 || (GameState.effectSprites[decoy].flags & 0x100) != 0) && triesLeft > 0);

                    if(triesLeft <= 0)
                        decoy = -1;
                }
                if(decoy != -1)
                {
                    int lane = GameState.effectSprites[decoy].vars[6];
                    short moverBank = 39;
                    short moverData[] = {
                            -1, -1, (short)(GameState.effectSprites[decoy].vars[0] >> 8), (short)((GameState.effectSprites[decoy].vars[1] >> 8) + 1), moverBank, -1, -1, -1, 0,
                            0, 7, (short)lane
                    };
                    Sprite2 mover = new Sprite2(moverData);
                    GameState.lastEntity.vars[14] = GameState.effectSprites[decoy].vars[14];
                    deactivateActor(decoy);

                    EntityAi.setAlertAnimation(GameState.lastEntity, GameState.lastEntity.vars[13], GameState.lastEntity.frameChanged);
                    GameState.effectSprites[decoy].flags |= 0x800;

                    if(GameState.flybyTimer <= 0)
                    {
                        int edgeX = (mover.flags & 1) == 0 ? 128 : 0;
                        short runnerBank = 43;
                        short runnerData[] = {
                                -1, -1, (short)((Sprite2.unprojectX(edgeX, lane)) >> 8), (short)((Sprite2.unprojectY(0, lane)) >> 8), runnerBank, -1, -1, -1, 0,
                                0, 8, (short)lane
                        };
                        new Sprite2(runnerData);

                        GameState.lastEntity.target = mover;
                        mover.target = GameState.lastEntity;

                        GameState.flybyTimer = 300;

                        break;
                    }
                }
            }

            GameState.spawnDelay = !GameState.frenzyActive ? 50 : 2;
        }
        GameState.flybyTimer--;
    }

    private static void addActor(short data[])
    {
        GameState.effectSprites[GameState.effectCount] = new Sprite2(data);

        if((data[9] & 0x10) != 0)
            GameState.effectSprites[GameState.effectCount].active = false;
        else
            GameState.effectSprites[GameState.effectCount].flags |= 4;

        GameState.effectCount++;
    }

    public static void deactivateActor(int index)
    {
        if(GameState.effectSprites[index].active)
        {
            GameState.effectSprites[index].flags &= 0xfffffffb;
            GameState.effectSprites[index].setFrame(GameState.effectSprites[index].vars[14] == 0 ? 24 : 11);

            GameState.effectSprites[index].frameChanged = false;
        }
    }

    public static void resetActor(int index)
    {
        GameState.effectSprites[index].setFrame(GameState.effectSprites[index].vars[14] == 0 ? 25 : 12);

        GameState.effectSprites[index].frameChanged = false;
        GameState.effectSprites[index].flags &= 0xfffff7ff;
    }

    public static int findNearest(int x, int y, int lane)
    {
        int bestDistance = 16384;

        int nearest = -1;

        for(int j = 0; j < GameState.effectCount; j++)
        {
            int distance;
            if((distance = GameState.distanceSquared(x, y, GameState.effectSprites[j].posX, GameState.effectSprites[j].posY)) < bestDistance && lane == GameState.effectSprites[j].vars[6])
            {
                bestDistance = distance;

                nearest = j;
            }
        }

        return nearest;
    }

    public static void advanceStage()
    {
        int points = GameState.comboRewards[GameState.rewardIndex];

        GameState.rewardCount++;

        GameState.score += points;

        enqueueMessage(formatMoney(points), GameState.crosshair.posX, GameState.crosshair.posY, -2, 15, false);

        if(!GameState.frenzyActive)
        {
            if(GameState.rewardIndex == 2)
            {
                enqueueMessage(GameState.text(166), 64, 80, 1, 30, true);
                GameState.reloadStep = 512;
            } else
            if(GameState.rewardIndex == 4)
            {
                GameState.score += points;
                enqueueMessage(GameState.text(168), 64, 80, 1, 30, true);

                GameState.huntTimeLimit += 100;
                GameState.slowMotionFactor = 2;
            } else
            if(!GameState.frenzyActive && GameState.rewardIndex == 6)
            {
                enqueueMessage(GameState.text(169), 64, 80, 1, 30, true);
                GameState.frenzyActive = true;
                GameState.spawnDelay = 2;

                GameState.rangeTimer = 100;
            }
            // The combo level stops at the last entry of comboRewards.
            if(GameState.rewardIndex < GameState.comboRewards.length - 1)
                GameState.rewardIndex++;
        }
        GameState.trophyTimer++;
    }

    private static void resetStage()
    {
        if(GameState.rewardCount > GameState.bestCombo)
        {
            GameState.bestCombo = GameState.rewardCount;
        }
        GameState.rewardCount = 0;

        GameState.rewardIndex = 0;

        GameState.reloadStep = 256;

        GameState.slowMotionFactor = 1;

        GameState.frenzyActive = false;

        GameState.spawnDelay = 50;

        GameState.rangeTimer = 150;
    }

    private static void finishStage()
    {
        if(GameState.rewardCount > GameState.bestCombo)
        {
            GameState.bestCombo = GameState.rewardCount;
        }

        GameState.rewardCount = 0;

        if(GameState.rewardIndex > 2)
        {
            resetStage();

            enqueueMessage(GameState.text(172), 64, 80, 1, 30, true);
        }
        else
            GameState.rewardIndex = 0;
    }

    /**
     * Reads 32 bits of the mask starting at bit firstBit across two words. The next word is shifted in
     * two steps, so when firstBit is a multiple of 32 none of it is ORed in.
     */
    private static int readBits(int firstBit) {
        return GameState.spriteBankMask[firstBit / 32] >>> (firstBit % 32) | (GameState.spriteBankMask[(firstBit / 32) + 1] << 1 << (31 - (firstBit % 32)));
    }

    public static void paintLoading()
    {
        switch(GameState.loadPhase)
        {
            default:
                break;

            case 0:
                if(GameState.menuStackTop == -1)
                {
                    GameState.versionText = ((MIDlet) (GloftHUNT.instance)).getAppProperty(GameState.versionKey);
                    GameState.slowMotionFactor = 1;
                    GameState.rangeRound = 1;
                    GameState.fogMask = null;
                    GameState.shadeTile = null;
                    Options.load();

                    if(!Options.linkEnabled)
                    {
                        for(int j = 0; j < GameState.mainMenu.length; j++)
                        {
                            int item = GameState.mainMenu[j];
                            if(item != 8)
                                continue;
                            GameState.mainMenu[j] |= 0x20000;

                            break;
                        }
                    }
                }

                GameState.openPack("/su", true, -1L);

                if(GameState.menuStackTop == -1)
                {
                    GameState.setEaseTable(GameState.loadPackEntry(7));
                    GameState.setSineTable(GameState.loadPackEntry(6));

                    GameState.arctanTable = GameState.loadPackEntry(8);

                    GameState.sprites[2] = new Sprite();
                    GameState.sprites[2].load(GameState.loadPackEntry(2), 0);
                    GameState.sprites[2].cacheFrames(0, 0, -1, -1);
                }
                // horizontal fade strip
                int pixels[] = new int[896];
                for(int x = 0; x < 128; x++)
                {
                    int alpha;
                    if(x >= 25)
                        alpha = 0 | 255 - (255 * (x - 25)) / 103 << 24;
                    else
                        alpha = 0 | 0xff000000;
                    for(int y = 0; y < 7; y++)
                    {
                        int rowStart = y * 128;
                        pixels[rowStart + x] = alpha;
                    }
                }

                GameState.backgroundImage = Image.createRGBImage(pixels, 128, 7, true);

                if(GameState.textData[0] == null)
                    GameState.setTextBank(0, GameState.loadPackEntry(3), GameState.packData[4]);

                GameState.closePack();

                GameState.loadingText = GameState.text(0);

                GameState.loadIndex = 3;
                for(int i = 0; i < GameState.spriteBankMask.length; i++)
                {
                    GameState.spriteBankMask[i] = 0;
                }
                for(int bank = 3; bank < 14; bank++)
                {
                    if(GameState.sprites[bank] == null)
                    {
                        GameState.spriteBankMask[bank / 32] |= 1 << (bank % 32);
                    }
                }

                if(GameState.sprites[51] == null)
                {
                    GameState.spriteBankMask[1] |= 0x80000;
                }

                if(GameState.sprites[17] == null) {
                    GameState.spriteBankMask[0] |= 0x20000;
                }

                GameState.loadCount = computeProgress();

                GameState.loadPhase = 100;
                break;

            case 1:
                for(; GameState.loadIndex < 56 && (GameState.spriteBankMask[GameState.loadIndex / 32] & (1 << (GameState.loadIndex % 32))) == 0; GameState.loadIndex++);

                loadSprite();

                if(GameState.loadIndex++ == 56)
                {
                    GameState.closePack();

                    GameState.loadPhase = 2;
                    GameState.loadIndex = 0;
                }
                break;

            case 2:
                for(; GameState.loadIndex < 56 && (GameState.spriteBankMask[GameState.loadIndex / 32] & (1 << (GameState.loadIndex % 32))) == 0; GameState.loadIndex++);

                if(GameState.loadIndex < 56)
                    cacheSpriteBank(GameState.loadIndex);

                if(GameState.loadIndex++ >= 56)
                    GameState.loadPhase++;
                break;

            case 3:
                GameState.bufferGraphics.setClip(0, 0, 128, 160);
                GameState.bufferGraphics.setColor(0xff000000);
                GameState.bufferGraphics.fillRect(0, 0, 128, 160);

                if(GameState.mapMarker == null)
                {
                    GameState.mapMarker = new Sprite2(0, 9, 0, 0);
                    GameState.mapMarker.setFrame(0);
                    GameState.leftArrow = new Sprite2(0, 10, 0, 0);
                    GameState.leftArrow.setFrame(2);
                    GameState.rightArrow = new Sprite2(0, 10, 0, 0);
                    GameState.rightArrow.setFrame(0);
                    GameState.selectionMarker = new Sprite2(0, 10, 0, 0);
                    GameState.selectionMarker.setFrame(1);
                }
                for(int i = 0; i < 5; i++)
                {
                    GameState.cheatCandidates[i] = true;
                }

                if(GameState.menuStackTop == -1)
                {
                    for(int region = 0; region < GameState.regionCursorX.length; region++)
                    {
                        GameState.sprites[9].getAnimFrameBounds(GameState.dirtyRect, 0, 4 + region, 64, 25, 0);

                        GameState.regionCursorX[region] = (GameState.dirtyRect[0] + GameState.dirtyRect[2] >> 1) << 8;
                        GameState.regionCursorY[region] = (GameState.dirtyRect[1] + GameState.dirtyRect[3] >> 1) << 8;
                    }
                }
                GameEngine.loadSounds();

                GameState.stateTicks = -1;
                GameState.loadIndex = 0;

                if(!GameState.missionFailed && GameState.savedMissionType != 19 || GameState.savedMissionType == 0)
                {
                    if(GameState.menuStackTop == -1)
                    {
                        GameState.setState(5);
                        GameEngine.openMenu(GameState.failMenu);

                        GameState.menuSelection = 2;
                        GameEngine.clearMenuStack();
                        break;
                    }
                    GameEngine.popMenu();
                    if(GameState.state == 5 && GameState.currentMenu == GameState.mainMenu)
                        GameEngine.playMusic(5);
                    break;
                }
                GameState.setState(17);

                GameState.resultsPage = 0;
                GameState.missionFailed = true;
                GameEngine.saveProgress();
                break;

            case 100:
                GameState.loadPhase++;
                break;

            case 101:
                if(GameState.menuStackTop == -1)
                {
                    GameEngine.loadSounds();
                }

                GameState.loadPhase = 1;
                break;
        }
        GameState.stateTicks++;
    }

    public static void paintSplash()
    {
        GameState.screenGraphics.setClip(0, 0, 128, 160);
        GameState.screenGraphics.setColor(0xff000000);
        GameState.screenGraphics.fillRect(0, 0, 128, 160);

        if(GameState.loadPhase != 0)
        {
            GameState.screenGraphics.setColor(0xffffffff);
            GameState.screenGraphics.drawString(GameState.text(0), 64, 142, 33);
        }
        paintLoadingBar();
    }

    public static void updateMusic()
    {
        if(GameState.particlePool == null)
            return;
        GameEngine.refreshSnow();
        GameEngine.refreshRain();
        switch(GameState.activeWeather)
        {
            case 0:
                return;

            case 1:
                GameEngine.spawnRain(100, Sprite2.tileLayers[2]);
                return;

            case 2:
                GameEngine.spawnSnow(50, Sprite2.tileLayers[2]);
                break;

            default:
                break;
        }
    }

    public static void returnToMenu()
    {
        GameEngine.stopMusic();

        enterMenu(true);

        openLevelMenu();
    }

    private static void enterMenu(boolean keepLevel)
    {
        saveProgress(keepLevel);

        resetGame(true);
        loadLevelData(keepLevel);
        setupLevel();

        updateMusic();
        GameState.clearKeys();
    }

    private static int loadChunk(int bank)
    {
        int entry = -1;

        // Archives are searched from the last; the first whose start offset is at most bank holds the
        // entry, and the index within it is returned. -1 means none.
        for(int pack = GameState.spriteRanges.length - 1; pack >= 0; pack--)
        {
            if(bank >= GameState.spriteRanges[pack])
            {
                GameState.openPack((new StringBuffer()).append("/s").append(pack).toString(), true, readBits(GameState.spriteRanges[pack]));
                entry = bank - GameState.spriteRanges[pack];
                break;
            }
        }

        return entry;
    }

    private static void loadSprite()
    {
        if(GameState.missionType != 22 && (GameState.loadIndex == 38 || GameState.loadIndex == 43 || GameState.loadIndex == 39))
            return;
        try
        {
            if(GameState.loadIndex >= 56 || (GameState.spriteBankMask[GameState.loadIndex / 32] & (1 << (GameState.loadIndex % 32))) == 0)
                return;
            int entry = loadChunk(GameState.loadIndex);

            GameState.sprites[GameState.loadIndex] = new Sprite();

            GameState.sprites[GameState.loadIndex].load(GameState.loadPackEntry(entry), 0);
            switch(GameState.loadIndex)
            {
                case 7:
                    GameState.largeFont = GameState.sprites[GameState.loadIndex];
                    GameState.largeFont.prepareFont();
                    break;

                case 8:
                    GameState.smallFont = GameState.sprites[GameState.loadIndex];
                    GameState.smallFont.lineSpacing = 1;
                    return;

                case 32:
                case 47:
                case 52:
                    GameState.fonts[0] = GameState.sprites[GameState.loadIndex];
                    break;

                case 33:
                case 48:
                case 53:
                    GameState.fonts[1] = GameState.sprites[GameState.loadIndex];
                    break;

                case 34:
                case 49:
                case 54:
                    GameState.fonts[2] = GameState.sprites[GameState.loadIndex];
                    break;

                case 35:
                case 50:
                case 55:
                    GameState.tileSprite = GameState.sprites[GameState.loadIndex];
                    break;

                default:
                    return;
            }
        }
        catch(Exception exception) { return; }
    }

    private static void cacheSpriteBank(int bank)
    {
        try
        {
            switch(bank)
            {
                case 7:
                    break;

                case 8:
                {
                    boolean allCached = true;
                    for(int palette = 0; palette < GameState.sprites[bank].paletteCount; palette++)
                    {
                        if(GameState.smallFontPalettes[palette])
                            GameState.sprites[bank].cacheFrames(palette, 0, -1, -1);
                        else
                            allCached = false;
                    }
                    if(allCached)
                        GameState.sprites[bank].freeRawData();
                    return;
                }

                case 11:
                    if(GameState.state == 10)
                    {
                        int levelAnim = GameState.missionType == 0 ? 7 : GameState.missionTable[GameState.missionIndex][1];
                        int levelPalette = GameState.region == 1 ? 2 : 0;
                        for(int palette = 0; palette < GameState.sprites[11].paletteCount; palette++)
                        {
                            int anim = 0;
                            while(anim < GameState.sprites[11].getAnimCount())
                            {
                                if(anim != levelAnim || palette != levelPalette)
                                {
                                    anim++;
                                    continue;
                                }
                                for(int step = 0; step < GameState.sprites[11].animationLength(anim); step++)
                                {
                                    int frame = GameState.sprites[11].animationFrame(anim, step);
                                    GameState.sprites[11].cacheFrames(palette, frame, frame, -1);
                                }
                                break;
                            }
                        }
                        GameState.sprites[11].freeRawData();
                    }
                    // falls through

                case 10:
                case 12:
                    for(int palette = 0; palette < GameState.sprites[bank].paletteCount; palette++)
                        GameState.sprites[bank].cacheFrames(palette, 0, -1, -1);
                    GameState.sprites[bank].freeRawData();
                    return;

                case 13:
                    if(GameState.state == 10)
                    {
                        for(int anim = 0; anim < GameState.sprites[13].getAnimCount(); anim++)
                        {
                            if(anim == GameState.region)
                            {
                                int frame = GameState.sprites[13].animationFrame(anim, 0);
                                GameState.sprites[bank].cacheFrames(GameState.sprites[bank].palette, frame, frame, -1);
                                break;
                            }
                        }
                        GameState.sprites[bank].freeRawData();
                        return;
                    }
                    // falls through

                default:
                    GameState.sprites[bank].cacheFrames(GameState.sprites[bank].palette, 0, -1, -1);
                    GameState.sprites[bank].freeRawData();
                    return;

                case 14:
                {
                    int palette;
                    if(GameState.region == 2)
                        palette = 2;
                    else if(GameState.region == 1)
                        palette = 1;
                    else
                        palette = 0;

                    GameState.sprites[bank].setPalette(palette);
                    GameState.sprites[bank].cacheFrames(palette, 0, -1, -1);
                    GameState.sprites[bank].freeRawData();
                    return;
                }

                case 15:
                    GameState.sprites[bank].setPalette(GameState.region == 2 ? 1 : 0);
                    GameState.sprites[bank].cacheFrames(GameState.sprites[bank].palette, 0, GameState.region == 2 ? -1 : 0, -1);
                    GameState.sprites[bank].freeRawData();
                    return;

                case 16:
                case 17:
                    return;

                case 18:
                    GameState.sprites[bank].cacheFrames(GameState.playerPalettes[GameState.region], 0, -1, -1);
                    GameState.sprites[bank].freeRawData();
                    return;

                case 19:
                    GameState.sprites[bank].cacheFrames(0, 0, -1, -1);
                    GameState.sprites[bank].cacheFrames(GameState.region == 2 ? 2 : 1, 0, -1, -1);
                    GameState.sprites[bank].freeRawData();
                    return;

                case 35:
                case 50:
                case 55:
                    GameState.sprites[bank].cacheFrames(GameState.sprites[bank].palette, 0, -1, -1);
                    GameState.sprites[bank].freeRawData();
                    return;

                case 41:
                    if(GameState.missionType == 7)
                        GameState.sprites[bank].setPalette(1);
                    GameState.sprites[bank].cacheFrames(GameState.sprites[bank].palette, 0, -1, -1);
                    GameState.sprites[bank].freeRawData();
                    return;

                case 42:
                case 46:
                    GameState.sprites[bank].setPalette(GameState.missionType == 7 ? 1 : 0);
                    break;

                case 51:
                    GameState.sprites[bank].cacheFrames(1, 0, 1, -1);
                    return;
            }
            boolean allCached = true;
            GameState.cachedPalettes[0] = false;
            for(int palette = 0; palette < GameState.sprites[bank].paletteCount; palette++)
            {
                if(GameState.cachedPalettes[palette])
                    GameState.sprites[bank].cacheFrames(palette, 0, -1, -1);
                else
                    allCached = false;
            }
            if(allCached)
                GameState.sprites[bank].freeRawData();
        }
        catch(Exception exception)
        {
            return;
        }
    }

    private static int getMenuMode()
    {
        switch(GameState.region)
        {
            case 0:
                switch(GameState.missionType)
                {
                    case 0:
                    case 4:
                    case 18:
                        return 2;

                    case 2:
                        return 3;

                    default:
                        return 1;
                }

            case 1:
                if(GameState.missionType == 22)
                    return 5;
                return 0;

            default:
                return 0;
        }
    }

    private static int computeProgress()
    {
        int steps = -1;
        for(int bank = 0; bank < 56; bank++)
            if((GameState.spriteBankMask[bank / 32] & (1 << (bank % 32))) != 0)
                steps++;

        steps <<= 1;

        if (GameState.state == 2) {
            steps += 5;
        } else
            steps += 3;

        return steps;
    }

    public static void tick()
    {
        System.gc();
        switch(GameState.loadPhase)
        {
            default:
                break;

            case 0:
                releaseLevelSprites();

                GameState.redrawFlags = 0xffffffff;
                GameState.trimTextBank(0, 327);
                GameEngine.stopMusic();
                GameEngine.releaseSounds();
                GameEngine.loadSounds();
                GameState.spriteBankMask[0] |= 0x20;

                if(GameState.missionType == 0)
                    GameState.spriteBankMask[0] |= 0x40;
                else
                    GameState.spriteBankMask[0] &= 0xffffffbf;

                if(GameState.missionIndex != -1 || GameState.missionType == 0)
                {
                    GameState.spriteBankMask[0] |= 0x800;
                    GameState.spriteBankMask[0] |= 0x2000;
                }

                GameState.spriteBankMask[0] |= 0x80;
                GameState.spriteBankMask[0] |= 0x100;

                GameState.loadCount = computeProgress();

                GameState.rangeRound = 1;
                GameState.loadIndex = 3;

                GameState.loadPhase = 3;
                break;

            case 1:
                for(; GameState.loadIndex < 56 && (GameState.spriteBankMask[GameState.loadIndex / 32] & (1 << (GameState.loadIndex % 32))) == 0; GameState.loadIndex++);

                loadSprite();
                if(GameState.loadIndex++ == 56)
                {
                    if(GameState.region == 1)
                    {
                        GameState.sprites[45] = GameState.sprites[41];
                        GameState.sprites[46] = GameState.sprites[42];
                    }

                    GameState.closePack();

                    setupLevel();
                    GameState.loadPhase = 6;
                }
                break;

            case 2:
                for(; GameState.loadIndex < 56 && ((GameState.spriteBankMask[GameState.loadIndex / 32] & (1 << (GameState.loadIndex % 32))) == 0 || (GameState.sprites[GameState.loadIndex] != null && GameState.sprites[GameState.loadIndex].isCached())); GameState.loadIndex++);

                if(GameState.loadIndex < 56)
                    cacheSpriteBank(GameState.loadIndex);

                if(GameState.loadIndex++ >= 56)
                {
                    GameState.sprites[17].renderFlags &= -16385;
                    GameState.loadPhase = 4;
                    GameState.redrawFlags = -1;
                }
                break;

            case 3:
                resetGame(true);
                loadLevelData(false);

                updateMusic();

                GameState.bannerText = null;
                for(int i = 0; i < 13; i++)
                {
                    GameState.trophyRecords[234 + i] = 0;
                }
                switch(GameState.missionType)
                {
                    case 0:
                        GameState.dialogTextId = 59;
                        GameState.introLastTextId = 61;
                        break;

                    case 1:
                        GameState.dialogTextId = -1;
                        GameState.undersizedKills = 0;
                        GameState.legalKills = 0;
                        break;

                    default:
                        GameState.dialogTextId = -1;
                        break;
                }

                GameState.clearKeys();

                GameState.loadIndex = 0;
                GameState.loadPhase = 1;
                break;

            case 4:
                if(GameState.keysHeld == 0 && GameState.subtitleText != null)
                {
                    break;
                }

                GameState.loadingText = null;
                GameState.sprites[13] = null;
                GameState.sprites[11] = null;
                if(GameState.largeFont.isCached())
                    GameState.largeFont.clearCache(0);

                GameState.subtitleText = null;

                System.gc();
                if((GameState.weaponsOwned & 4) != 0)
                    GameState.scopeMask = Image.createRGBImage(makeVignette(32, 64, 255), 32, 32, true);

                GameState.redrawFlags = -1;
                GameState.loadPhase++;
                break;

            case 5:
                if(GameState.dialogTextId >= 0)
                {
                    if(GameState.dialogPhase == 0)
                    {
                        int dialogFlags = 276;

                        if(GameState.dialogTextId == 60)
                            dialogFlags = 292;

                        showDialog(GameState.dialogTextId, 143, 40, dialogFlags);
                        GameState.redrawFlags = -1;

                        // Shows dialogs from dialogTextId to introLastTextId in turn; after the last
                        // the game starts and the letterbox opens from 80 pixels at 7 per tick.
                        if(GameState.dialogTextId >= GameState.introLastTextId)
                        {
                            GameState.setState(12);

                            setShake(80, -7, 0);
                            return;
                        }
                        GameState.dialogTextId++;
                    }
                    updateDialog();
                }
                else
                {
                    openLevelMenu();
                }

                break;

            case 6:
                for(; GameState.loadIndex < GameState.deferredCacheBanks.length && (GameState.spriteBankMask[GameState.deferredCacheBanks[GameState.loadIndex] / 32] & (1 << (GameState.deferredCacheBanks[GameState.loadIndex] % 32))) == 0; GameState.loadIndex++);

                if(GameState.loadIndex < GameState.deferredCacheBanks.length)
                    cacheSpriteBank(GameState.deferredCacheBanks[GameState.loadIndex]);

                if(GameState.loadIndex++ >= GameState.deferredCacheBanks.length)
                {
                    GameState.loadIndex = 0;
                    GameState.loadPhase = 2;
                }

                break;
        }

        GameState.stateTicks++;
    }

    private static void openLevelMenu()
    {
        GameState.shakeTimer = 0;

        switch(GameState.missionType)
        {
            case 0:
                GameState.dialogTextId = 61;
                GameState.introLastTextId = 61;
                GameEngine.setTutorialStep(0);
                break;

            case 1:
                GameState.dialogTextId = 110;
                break;

            case 2:
                GameState.dialogTextId = 92;
                break;

            case 3:
                GameState.dialogTextId = 94;
                break;

            case 4:
                if(GameState.region == 0)
                {
                    GameState.dialogTextId = 141;
                    break;
                }
                if(GameState.region == 1)
                {
                    GameState.dialogTextId = 131;
                    break;
                }
                if(GameState.region == 2)
                    GameState.dialogTextId = 152;
                break;

            case 5:
                GameState.dialogTextId = 128;
                break;

            case 7:
                GameState.dialogTextId = 134;
                break;

            case 9:
                GameState.dialogTextId = 146;
                break;

            case 10:
                GameState.dialogTextId = 116;
                GameState.introLastTextId = 118;
                GameEngine.setTutorialStep(39);
                break;

            case 11:
                GameState.dialogTextId = 144;
                break;

            case 17:
                GameState.dialogTextId = 89;
                break;

            case 18:
                GameEngine.setTutorialStep(70);
                // falls through

            default:
                GameState.setState(11);
                return;

            case 21:
                GameState.dialogTextId = 157;
                break;

            case 22:
                resetStage();
                GameState.dialogTextId = 197;
                break;

            case 23:
                GameState.dialogTextId = 175;
                break;

            case 24:
                GameState.dialogTextId = 179;
                break;
        }
        GameState.setState(12);
    }

    public static void paintMenu()
    {
        if(GameState.largeFont == null || GameState.smallFont == null)
            return;
        if(GameState.careerMode && GameState.loadPhase == 4 && (GameState.sprites[11] == null || GameState.sprites[13] == null))
            return;

        if((GameState.redrawFlags & 1) != 0)
        {
            GameState.screenGraphics.setClip(0, 0, 128, 160);
            GameState.screenGraphics.setColor(0);
            GameState.screenGraphics.fillRect(0, 0, 128, 160);
            if(GameState.careerMode && GameState.missionType != 0)
            {
                String regionName = GameState.text(283 + 2 * GameState.region);
                GameState.largeFont.setPalette(3);
                GameState.largeFont.drawString(regionName, 64, 4, 17);
            }
            GameState.smallFont.setPalette(0);
            GameState.screenGraphics.setColor(-14333394);
            GameState.screenGraphics.fillRect(0, 15, 128, 120);
            GameEngine.drawSeparator(GameState.screenGraphics, 15, -40928, -1129114);
            GameEngine.drawSeparator(GameState.screenGraphics, 135, -1129114, -40928);
            if(GameState.titleText != null)
            {
                GameState.largeFont.lineSpacing = 1;
                GameState.largeFont.setPalette(5);
                GameState.largeFont.wrapText(GameState.titleText, 128);
                GameState.largeFont.drawWrappedText(GameState.titleText, null, 64, 26, 0, -1, 3);
                GameState.largeFont.setPalette(3);
            }
            if(GameState.loadPhase < 5 && GameState.loadPhase != 4)
            {
                if(GameState.hintIndex == 0)
                {
                    GameState.sprites[1].drawFrame(7, 64, 70, 0);
                    GameState.smallFont.drawOutlinedString(GameState.text(242), 64, 50, 3);
                    GameState.smallFont.drawOutlinedString(GameState.text(243), 64, 90, 3);
                    GameState.smallFont.drawOutlinedString(GameState.text(244), 44, 70, 10);
                    GameState.smallFont.drawOutlinedString(GameState.text(245), 84, 70, 6);
                }
            }
            else if(GameState.loadPhase == 4)
            {
                if(GameState.subtitleText == null)
                    return;
                GameState.sprites[13].drawFrame(GameState.region, 3, 55, 0);

                GameState.smallFont.wrapText(GameState.subtitleText, 79);
                GameState.smallFont.drawWrappedText(GameState.subtitleText, null, 48, 55, 0, -1, 6);

                String description;
                if(GameState.missionType == 0)
                    description = GameState.text(326);
                else
                    description = GameState.text(289 + GameState.missionIndex * 2 + 1);
                GameState.smallFont.wrapText(description, 128);
                GameState.smallFont.drawWrappedText(description, null, 64, 95, 0, -1, 3);

                if(GameState.careerMode)
                {
                    if(GameState.region == 1)
                    {
                        GameState.sprites[11].setPalette(2);
                    }
                    else
                    {
                        GameState.sprites[11].setPalette(0);
                    }
                    int levelAnim = GameState.missionType == 0 ? 7 : GameState.missionTable[GameState.missionIndex][1];
                    GameState.sprites[11].drawFrame(levelAnim, 64, 118, 0);
                }
            }

            if(GameState.loadingText != null && GameState.loadPhase != 4)
            {
                GameState.smallFont.wrapText(GameState.loadingText, 98);
                GameState.smallFont.drawWrappedText(GameState.loadingText, null, 64, 90, 0, -1, 33);
                if(GameState.hintIndex == 5)
                {
                    GameState.sprites[1].drawFrame(2, 64, GameState.layoutTextBlock(new String(GameState.loadingText), 90, 98, 33), 0);
                }
            }
            GameState.redrawFlags &= -2;
        }

        switch(GameState.loadPhase)
        {
            case 4:
                if(GameState.stateTicks % 10 < 5)
                {
                    GameState.largeFont.drawString(GameState.text(246).toUpperCase(), 64, 145, 17);
                    return;
                }
                GameState.screenGraphics.setColor(0xff000000);
                GameState.screenGraphics.fillRect(0, 137, 128, 25);
                return;

            case 5:
                if((GameState.redrawFlags & 0x400) != 0 && GameState.bannerText != null)
                {
                    paintDialogBox();

                    GameState.redrawFlags &= 0xfffffbff;
                }

                paintDialogImage();
                return;

            default:
                GameState.screenGraphics.setColor(0xff000000);
                GameState.screenGraphics.fillRect(0, 137, 128, 25);

                GameState.smallFont.setPalette(0);
                GameState.smallFont.drawString(GameState.text(0), 64, 142, 17);

                paintLoadingBar();
                return;
        }
    }

    private static void paintLoadingBar()
    {
        if(GameState.loadCount != 0)
        {
            int x = 6;
            // Fills up to 24 five-pixel segments as stateTicks approaches loadCount+2.
            int segments = (24 * GameState.stateTicks) / (GameState.loadCount + 2);

            if(segments > 24)
                segments = 24;

            for(int i = 0; i < segments; i++)
            {
                GameState.sprites[1].drawFrame(10, x - 1, 150, 0);

                x += 5;
            }
        }
    }

    private static void setupLevel()
    {
        GameState.initCrosshair();

        if(GameState.sprites[18] != null)
            GameState.sprites[18].setPalette(GameState.playerPalettes[GameState.region]);

        GameState.player = new Sprite2(1, 18, 10, 144);
        GameState.player.flags |= 4;
        if(GameState.entrySide == 1 || GameState.mirrored)
            GameState.player.flags |= 1;

        GameState.player.vars = new int[31];
        GameState.savedPlayerX = 16384;
        GameState.savedPlayerY = 20480;
        GameState.arrowSprite = new Sprite2(0, 23, 0, 0);

        resetMessageQueue();

        if(GameState.helperType == 1 && GameState.missionType != 18 && GameState.missionType != 22)
        {
            short[] dogData = {-1, -1, 118, 101, 20, -1, 0, -1, -1, 0, 21, 3};
            GameState.companion = new Sprite2(dogData);
        }

        GameState.markerSprite = new Sprite2(23, 21, 0, 0);
        GameState.markerSprite.active = false;
        GameState.currentSection = -1;
        loadSection(getMenuMode());
        switch(GameState.missionType)
        {
            case 7:
            {
                // place four actors on grid cells that are not too close together
                int placedX[] = new int[4];
                int placedY[] = new int[4];
                int flaggedActor = GameState.randomPositive(4);
                for(int placed = 0; placed < 4; placed++)
                {
                    int triesLeft = 50;
                    int x;
                    int y;
                    int other;
                    do
                    {
                        x = GameState.randomPositive(GameState.mapColumns);
                        y = GameState.randomPositive(GameState.mapRows);
                        for(other = 0; other < placed && (GameState.abs(x - placedX[other]) > 3 || GameState.abs(y - placedY[other]) > 3); other++);
                        triesLeft--;
                    }
                    while(other < placed && triesLeft > 0);
                    placedX[placed] = x;
                    placedY[placed] = y;
                    if(triesLeft <= 0)
                        placed = -1;
                }
                for(int actor = 0; actor < 4; actor++)
                {
                    short actorData[] = {
                            -1, (short) actor, (short) (-1 + placedX[actor] * 11 + 5),
                            (short) (25 + placedY[actor] * 11 + 5), 36, -1, 0, 0, 0, 0, 26, 0};
                    new Sprite2(actorData);

                    GameState.lastEntity.active = false;
                    GameState.lastEntity.vars[33] = 3;

                    if(actor == flaggedActor)
                        GameState.lastEntity.flags |= 0x400;
                }
                break;
            }

            case 10:
            {
                short column = (short)(GameState.mapColumns - 2);

                short actorData[] = {
                        -1, -1, (short) (-1 + column * 11 + 5),
                        41, 44, -1, 0, 0, 0, 0,
                        26, 0
                };
                new Sprite2(actorData);
                GameState.lastEntity.active = false;

                GameState.lastEntity.vars[33] = 2;
                break;
            }

            case 21:
            {
                GameState.weapon = 3;
                int playerLeft = GameState.randomPositive(100) < 50 ? 1 : 0;

                GameState.savedPlayerX = playerLeft != 0 ? 4608 : 28160;

                GameState.savedPlayerY = 29440;

                short column = playerLeft != 0 ? (short)(GameState.mapColumns - 2) : (short)1;

                short actorData[] = {
                        -1, -1, (short) (-1 + column * 11 + 5), 41,
                        37, -1, 0, 0, 0, 0,
                        26, 0
                };
                new Sprite2(actorData);
                GameState.lastEntity.active = true;

                GameState.lastEntity.vars[18] = 100;
                GameState.lastEntity.vars[17] = 100;
                GameState.lastEntity.vars[33] = 4;
                GameState.rangeTimer = 50;
                return;
            }

            case 22:
                GameState.trophyTimer = 0;
                GameState.bestCombo = 0;
                GameState.cameraX = 0;
                GameState.cameraFixedX = GameState.cameraX << 8;
                GameState.targetScore = 3000 + 1000 * GameState.tournamentRound;
                GameState.huntTimeLimit = 1800;
                return;

            default:
                break;
        }
    }

    private static void loadLevelData(boolean keepLevel)
    {
        int nextEntry = 0;
        if(!keepLevel)
        {
            GameState.openPack("/su", true, 1024L);
            int region = GameState.region;
            switch(GameState.missionType)
            {
                case 18:
                    region = 0;
                    break;

                default:
                    break;
            }
            int[] pathCounts = new int[3];
            byte[] regionTable = GameState.loadPackEntry(10);
            // skip the entries of the preceding regions
            for(int prevRegion = 0; prevRegion < region; prevRegion++)
            {
                nextEntry += (regionTable[5 * prevRegion + 0] > 1 ? 2 : 0) + regionTable[5 * prevRegion + 0] + regionTable[5 * prevRegion + 2] * 1 + regionTable[5 * prevRegion + 3] * 1
                        + regionTable[5 * prevRegion + 4] * 1 + regionTable[5 * prevRegion + 1];
            }
            byte sectionCount = regionTable[5 * region + 0];
            byte laneCount = regionTable[5 * region + 1];
            pathCounts[0] = regionTable[5 * region + 2];
            pathCounts[1] = regionTable[5 * region + 3];
            pathCounts[2] = regionTable[5 * region + 4];
            // Opens the level archive with a bit mask covering exactly this region's entries,
            // starting at entry nextEntry.
            GameState.openPack("/l", true, (1L << (sectionCount > 1 ? 2 : 0) + sectionCount + pathCounts[0] * 1 + pathCounts[1] * 1 + pathCounts[2] * 1 + laneCount) - 1L << nextEntry);
            if(sectionCount > 1)
            {
                byte[] grid = GameState.loadPackEntry(nextEntry++);
                GameState.mapColumns = grid[0] & 0xff;
                GameState.mapRows = grid[1] & 0xff;
                GameState.mapTiles = new byte[grid.length - 2];
                System.arraycopy(grid, 2, GameState.mapTiles, 0, grid.length - 2);
                GameState.tileTerrain = GameState.loadPackEntry(nextEntry++);
            }
            else
            {
                GameState.mapRows = 0;
                GameState.mapColumns = 0;
                GameState.mapTiles = null;
                GameState.tileTerrain = null;
            }
            for(int section = 0; section < sectionCount; section++)
            {
                GameState.levelData[section] = GameState.loadPackEntry(nextEntry++);
            }
            int laneIndex;
            for(laneIndex = 0; laneIndex < laneCount; laneIndex++)
            {
                short[] laneRecord = {-1, -1, 0, 0, (short) laneIndex, -1, -1, -1, -1, 0, 11, (short) laneIndex};
                Sprite2 lane = new Sprite2(laneRecord);
                lane.tileData = new byte[pathCounts[laneIndex]][];
                lane.tileWidths = new int[pathCounts[laneIndex]];
                lane.tileHeights = new int[pathCounts[laneIndex]];
                for(int path = 0; path < pathCounts[laneIndex]; path++)
                {
                    byte[] pathData = GameState.loadPackEntry(nextEntry++);
                    lane.tileWidths[path] = pathData[0] & 0xff;
                    lane.tileHeights[path] = pathData[1] & 0xff;
                    lane.tileData[path] = new byte[pathData.length - 2];
                    System.arraycopy(pathData, 2, lane.tileData[path], 0, pathData.length - 2);
                }
                lane.tileMask = GameState.loadPackEntry(nextEntry++);
            }
            GameState.closePack();
            // unused lanes stay inactive
            for(; laneIndex < 4; laneIndex++)
            {
                short[] laneRecord = {-1, -1, 0, 0, 0, -1, -1, -1, -1, 0, 11, (short) laneIndex};
                Sprite2 lane = new Sprite2(laneRecord);
                lane.active = false;
                Sprite2.radii[laneIndex] = 0;
                Sprite2.tileLayers[laneIndex].vars[3] = 15;
                Sprite2.floorLevels[laneIndex] = 165;
                Sprite2.layerBaseY[laneIndex] = 168;
            }
            GameState.currentSection = getMenuMode();
            clearActors();
            short[] record = new short[20];
            int pos = 0;
            byte[] sectionData = GameState.levelData[GameState.currentSection];
            while(pos < sectionData.length)
            {
                int count;
                if((count = sectionData[pos++] & 0xff) == 0)
                {
                    continue;
                }
                for(int i = 0; i < count; i++)
                {
                    record[i] = (short) (sectionData[pos++] & 0xff | (sectionData[pos++] & 0xff) << 8);
                }
                if(record[0] == 1)
                {
                    Sprite2.tileLayers[record[7]].initSprite(record[6], record[2], record[3], record[4], record[5], record[8]);
                }
            }
        }
    }

    public static void loadSection(int section)
    {
        if(GameState.currentSection == section && GameState.nearbyCover == null)
        {
            return;
        }
        GameState.currentSection = section;
        clearActors();
        GameState.spawnPointCount = 0;
        short[] record = new short[20];
        int pos = 0;
        byte[] sectionData = GameState.levelData[section];
        while(pos < sectionData.length)
        {
            int count;
            if((count = sectionData[pos++] & 0xff) == 0)
            {
                continue;
            }
            for(int i = 0; i < count; i++)
            {
                record[i] = (short) (sectionData[pos++] & 0xff | (sectionData[pos++] & 0xff) << 8);
            }
            switch(record[0])
            {
                case 1:
                    Sprite2.tileLayers[record[7]].initSprite(record[6], record[2], record[3], record[4], record[5], record[8]);
                    continue;

                case 2:
                    if(GameState.spawnPoints[GameState.spawnPointCount] == null)
                    {
                        GameState.spawnPoints[GameState.spawnPointCount] = new short[4];
                    }
                    record[3] = record[3];
                    GameState.spawnPoints[GameState.spawnPointCount][0] = record[2];
                    GameState.spawnPoints[GameState.spawnPointCount][1] = record[3];
                    GameState.spawnPoints[GameState.spawnPointCount][2] = record[4];
                    GameState.spawnPoints[GameState.spawnPointCount][3] = record[5];
                    GameState.spawnPointCount++;
                    continue;

                default:
                    record[3] = record[3];
                    if(GameState.missionType == 22 && record[10] == 28)
                    {
                        addActor(record);
                        continue;
                    }
                    if((record[9] & 0x10) != 0)
                    {
                        continue;
                    }
                    if(record[10] == 26 && GameState.nearbyCover != null)
                    {
                        int keptFlags = GameState.nearbyCover.flags & 0xbe00;
                        GameState.nearbyCover.loadData(record);
                        GameState.nearbyCover.loadPosition(record);
                        GameState.nearbyCover.flags |= keptFlags;
                        continue;
                    }
                    if(record[10] == 23 && GameState.missionType == 4 && (record[9] & 0x20) != 0)
                    {
                        continue;
                    }
                    new Sprite2(record);
                    continue;
            }
        }
        if(GameState.region == 0)
        {
            for(int i = 0; i < 20; i++)
            {
                GameEngine.spawnBird();
            }
        }
        GameState.sortEntities();
    }

    private static void clearActors()
    {
        for(Sprite2 actor = GameState.entityHead; actor != null; actor = actor.next)
        {
            if((0x4220804 & 1 << actor.type) == 0)
            {
                GameState.removeEntity(actor);
            }
        }
        GameState.aimedTarget = null;
        GameEngine.clearParticles();
    }

    public static int[] makeVignette(int size, int falloff, int maxAlpha)
    {
        int[] pixels = new int[size * size];
        int originX = size;
        int originY = size;
        for(int y = 0; y < size; y++)
        {
            for(int x = 0; x < size; x++)
            {
                int level;
                int alpha;
                // Fully opaque where the distance term lies above half of maxAlpha, transparent
                // elsewhere.
                if((level = maxAlpha + ((GameState.distanceSquared(x, y, originX, originY) - size * size) * falloff >> 8)) > maxAlpha / 2)
                {
                    alpha = maxAlpha;
                }
                else
                {
                    alpha = 0;
                }
                if(alpha > maxAlpha)
                {
                    alpha = maxAlpha;
                }
                if(alpha < 0)
                {
                    alpha = 0;
                }
                pixels[y * size + x] |= alpha << 24;
            }
        }
        return pixels;
    }

    private static void resetGame(boolean fullReset)
    {
        GameEngine.initParticles();
        GameState.recoilOffset = 0;
        GameState.shakeTimer = 0;
        GameState.shakeOffsetX = 0;
        GameState.shakeOffsetY = 0;
        GameState.binocularsLift = 0;
        GameState.soundOn = false;
        GameState.frenzyActive = false;
        GameState.stageCleared = false;
        GameState.hitQueueCount = 0;
        GameState.hitFlashTimer = 0L;
        GameState.lastRecordIndex = -1;
        GameState.nextState = 11;
        GameState.mapMode = false;
        GameState.bonusDone = false;
        GameState.delayedState = -1;
        GameState.delayedStateTimer = -1;
        GameState.missionComplete = false;
        GameState.missionFailed = false;
        GameState.recoilOffset = 0;
        GameState.wrapCamera = true;
        Sprite2.wandererHidesLeft = 5;
        GameState.pointerSprite = null;
        Sprite2.previousSprite = null;
        Sprite2.fighterAlert = false;
        if(fullReset)
        {
            GameState.shownScore = 0;
            GameState.scoreRollTimer = -1;
            GameState.scoreBlinkTimer = 0;
            GameState.score = 0;
            GameState.baggedWeight = 0;
            GameState.pointsCollected = 0;
            GameState.rewardCount = 0;
            GameState.callsLeft = 3;
            GameState.shownHealth = 100;
            GameState.playerHealth = 100;
            GameState.binocularsUp = false;
            GameState.weapon = -1;
            if(GameState.careerMode)
            {
                GameState.weaponsOwned = 0;
            }
            GameState.popupIndex = 0;
            while(GameState.popupIndex < 5)
            {
                if(GameState.careerMode)
                {
                    if(GameState.missionType == 0)
                    {
                        GameState.ammoReserve[GameState.popupIndex] = GameState.missionTable[15][4 + GameState.popupIndex];
                    }
                    else
                    {
                        GameState.ammoReserve[GameState.popupIndex] = GameState.missionTable[GameState.missionIndex][4 + GameState.popupIndex];
                    }
                    if(GameState.ammoReserve[GameState.popupIndex] > 0)
                    {
                        GameState.weaponsOwned |= 1 << GameState.popupIndex;
                    }
                }
                else
                {
                    GameState.ammoReserve[GameState.popupIndex] = GameState.startingAmmo[GameState.popupIndex];
                }
                if(GameState.weapon < 0 && (GameState.weaponsOwned & 1 << GameState.popupIndex) != 0)
                {
                    GameState.weapon = GameState.popupIndex;
                }
                GameState.ammoLoaded[GameState.popupIndex] = GameState.ammoReserve[GameState.popupIndex] > GameState.clipSize[GameState.popupIndex] ? GameState.clipSize[GameState.popupIndex] : GameState.ammoReserve[GameState.popupIndex];
                GameState.ammoReserve[GameState.popupIndex] -= GameState.ammoLoaded[GameState.popupIndex];
                GameState.popupIndex++;
            }
            GameState.recordFlags = GameState.missionType == 19 ? 221 : GameState.careerMode && GameState.missionType != 0 ? GameState.missionTable[GameState.missionIndex][16] : 0;
            GameState.popupIndex = 0;
            while(GameState.popupIndex < 5)
            {
                GameState.huntEscaped[GameState.popupIndex] = 0;
                GameState.huntWounded[GameState.popupIndex] = 0;
                GameState.weaponRate[GameState.popupIndex] = 0;
                GameState.huntKills[GameState.popupIndex] = 0;
                GameState.huntRetrieved[GameState.popupIndex] = 0;
                GameState.popupIndex++;
            }
            GameState.oneShotKills = 0;
            GameState.shotsMissed = 0;
            GameState.shotsFired = 0;
            GameState.scopeView = GameState.weapon == 2;
            GameState.huntTicks = -1;
            GameState.transitionTimer = -1;
            GameState.exitTextId = 0;
            GameState.legalKills = 0;
            GameState.undersizedKills = 0;
        }
        Sprite2.largeAnimalCount = 0;
        Sprite2.animalsInView = 0;
        Sprite2.birdsInView = 0;
        Sprite2.smallAnimalCount = 0;
        Sprite2.birdCount = 0;
        GameState.spawnDelay = 50;
        GameState.rangeTimer = 150;
        GameState.reloading = false;
        GameState.reloadStep = 256;
        GameState.slowMotionFactor = 1;
        GameState.aimMode = 0;
        GameState.panSpeedX = 0;
        GameState.panSpeedY = 0;
        GameState.cameraX = 0;
        GameState.cameraFixedX = 0;
        GameState.cameraY = 0;
        GameState.cameraFixedY = 0;
        GameState.binocularsLift = 0;
        GameState.zoomAvailable = true;
        if(GameState.missionType == 13)
        {
            GameState.missionType = GameState.savedMissionType;
        }
        switch(GameState.missionType)
        {
            case 0:
                GameState.ammoReserve[0] = 40;
                GameState.ammoReserve[1] = 20;
                GameState.weaponsOwned = 3;
                GameState.zoomAvailable = false;
                GameState.missionTarget = 3;
                GameState.helperType = 1;
                break;

            case 1:
            case 17:
                GameState.missionTarget = 3;
                break;

            case 2:
                GameState.secondaryKillGoal = 10;
                break;

            case 3:
                GameState.spawnDelay = 50;
                break;

            case 4:
                if(GameState.region == 0)
                {
                    GameState.missionTarget = 10;
                }
                else if(GameState.region == 1)
                {
                    GameState.missionTarget = 10;
                }
                else if(GameState.region == 2)
                {
                    GameState.missionTarget = 15;
                }
                GameState.wrapCamera = false;
                GameState.aimMode = 1;
                GameState.panSpeedX = (GameState.mirrored ? -256 : 256) * 1;
                GameState.nextBumpTick = GameState.huntTicks;
                GameState.reloadStep = 341;
                break;

            case 5:
                GameState.missionTarget = 5;
                break;

            case 10:
                GameState.nextBumpTick = GameState.huntTicks;
                GameState.missionTarget = 1;
                break;

            case 18:
                GameState.aimMode = 1;
                GameState.weatherSetting = 0;
                GameState.helperType = 0;
                GameState.spawnDelay = 30;
                GameState.rangeTimer = 300;
                GameState.wrapCamera = false;
                GameState.zoomAvailable = false;
                GameState.weaponsOwned = 2;
                GameState.weapon = 1;
                GameState.scopeView = false;
                break;

            case 22:
                GameState.zoomAvailable = false;
                GameState.effectCount = 0;
                GameState.aimMode = 1;
                GameState.spawnDelay = 0;
                GameState.rangeTimer = 150;
                GameState.flybyTimer = 300;
                GameState.wrapCamera = false;
                GameState.ammoReserve[1] = 99;
                GameState.weaponsOwned = 2;
                GameState.weapon = 1;
                GameState.scopeView = false;
                break;

            case 23:
                GameState.missionTarget = 5;
                break;

            case 24:
                GameState.birdKillGoal = 3;
                break;

            default:
                break;
        }
        if(!GameState.wrapCamera)
        {
            GameState.zoomAvailable = false;
        }
        if(GameState.careerMode)
        {
            GameState.weatherSetting = GameState.missionTable[GameState.missionIndex][2];
            if(GameState.zoomAvailable)
            {
                GameState.zoomAvailable = GameState.missionTable[GameState.missionIndex][10] == 0;
            }
        }
        GameState.activeWeather = GameState.weatherSetting;
        GameState.weatherToggleTimer = GameState.randomRange(100, 150);
    }

    public static void releaseGameSprites()
    {
        for(int i = 14; i < 56; i++)
        {
            if(!GameState.missionFailed && GameState.savedMissionType != 19 || i != 16 && i != 17)
            {
                GameState.sprites[i] = null;
            }
        }
        GameState.fonts[0] = null;
        GameState.fonts[1] = null;
        GameState.fonts[2] = null;
        GameState.tileSprite = null;
    }

    public static void saveProgress(boolean keepLevel)
    {
        for(int i = 0; i < 5; i++)
        {
            GameState.totalKills[i] += GameState.huntKills[i];
            GameState.totalWounded[i] += GameState.huntWounded[i];
            GameState.totalEscaped[i] += GameState.huntEscaped[i];
        }
        GameState.totalShotsFired += GameState.shotsFired;
        GameState.totalOneShotKills += GameState.oneShotKills;
        GameState.scopeMask = null;
        GameState.crosshair = null;
        GameState.player = null;
        GameState.scriptedAnimal = null;
        GameState.aimedTarget = null;
        GameState.nearestAnimal = null;
        GameState.nearestBird = null;
        GameState.companion = null;
        GameState.featuredAnimal = null;
        GameState.pointerSprite = null;
        GameState.markerSprite = null;
        GameState.arrowSprite = null;
        GameState.cursorSprite = null;
        GameState.iconSprite = null;
        GameState.bannerText = null;
        GameState.nearbyCover = null;
        for(int i = 0; i < GameState.hitEntities.length; i++)
        {
            GameState.hitEntities[i] = null;
        }
        GameEngine.freeParticles();
        EntityAi.resetEntityPools(keepLevel);
        if(keepLevel)
        {
            GameState.removeEntitiesNotOfType(11);
        }
        else
        {
            GameState.clearEntities();
        }
        if(!keepLevel)
        {
            for(int i = 0; i < GameState.levelData.length; i++)
            {
                GameState.levelData[i] = null;
            }
            GameState.mapTiles = null;
            GameState.tileTerrain = null;
        }
        System.gc();
    }

    private static void releaseLevelSprites()
    {
        GameState.sprites[9] = null;
        GameState.sprites[10] = null;
        GameState.sprites[12] = null;
        if(GameState.missionIndex == -1 && GameState.missionType != 0)
        {
            GameState.sprites[13] = null;
            GameState.sprites[11] = null;
        } else
        {
            // keep only the frames of the current region and level
            int levelAnim = GameState.missionType == 0 ? 7 : GameState.missionTable[GameState.missionIndex][1];

            for(int anim = 0; anim < GameState.sprites[13].getAnimCount(); anim++)
                if(anim != GameState.region && GameState.sprites[13].cachedFrames != null)
                    GameState.sprites[13].cachedFrames[0][GameState.sprites[13].animationFrame(anim, 0)] = null;

            int levelPalette = GameState.region == 1 ? 2 : 0;

            for(int palette = 0; palette < GameState.sprites[11].paletteCount; palette++)
            {
                for(int anim = 0; anim < GameState.sprites[11].getAnimCount(); anim++)
                {
                    if((anim != levelAnim || palette != levelPalette) && GameState.sprites[11].isCached() && GameState.sprites[11].cachedFrames[palette] != null)
                    {
                        for(int step = 0; step < GameState.sprites[11].animationLength(anim); step++)
                            GameState.sprites[11].cachedFrames[palette][GameState.sprites[11].animationFrame(anim, step)] = null;
                    }
                }
            }

            for(int palette = 0; palette < GameState.sprites[11].paletteCount; palette++)
            {
                for(int anim = 0; anim < GameState.sprites[11].getAnimCount(); anim++)
                {
                    if(anim == levelAnim && palette == levelPalette)
                    {
                        for(int step = 0; step < GameState.sprites[11].animationLength(anim); step++)
                        {
                            int frame = GameState.sprites[11].animationFrame(anim, step);

                            GameState.sprites[11].cacheFrames(palette, frame, frame, -1);
                        }
                    }
                }
            }

            GameState.sprites[11].freeRawData();
        }

        GameState.sprites[3] = null;
        GameState.sprites[4] = null;

        GameState.sprites[51] = null;

        GameState.backgroundImage = null;
        GameState.mapMarker = null;

        GameState.leftArrow = null;
        GameState.rightArrow = null;
        GameState.selectionMarker = null;
        GameState.confirmMarker = null;
        for(int bank = 9; bank < 56; bank++)
            GameState.sprites[bank] = null;

        System.gc();
    }

    public static void setupMission(int mode)
    {
        GameState.missionType = mode;

        GameState.binocularsUp = false;

        if(GameState.missionType == 0)
            GameState.helperType = 1;
        else if(GameState.careerMode)
            GameState.helperType = GameState.missionTable[GameState.missionIndex][9];
        else if(mode != 19)
        {
            GameState.weatherSetting = 0;
            GameState.helperType = 0;
        }

        int hint;
        if(GameState.hintsShown >= 8)
            hint = GameState.randomPositive(8);
        else
        {
            hint = GameState.hintsShown;
            GameState.hintsShown = hint + 1;
        }
        GameState.hintIndex = hint;
        if(GameState.hintIndex >= 1)
            GameState.loadingText = (new StringBuffer()).append(GameState.text(338)).append("\n").append(GameState.text(319 + (GameState.hintIndex - 1))).toString();
        else
            GameState.loadingText = null;

        GameState.subtitleText = null;
        if(GameState.menuStackStates[GameState.menuStackTop] != GameState.maxProgress && GameState.missionType != 19 && GameState.careerMode && GameState.missionIndex < 15)
            GameState.subtitleText = (new StringBuffer()).append(GameState.text(337)).append("\n").append(GameState.text(341 + GameState.missionIndex).toUpperCase()).toString();

        GameState.clearPendingRecord();

        // choose which sprite banks the level needs
        for(int i = 0; i < GameState.spriteBankMask.length; i++)
            GameState.spriteBankMask[i] = 0;

        for(int bank = 14; bank < 29; bank++)
            GameState.spriteBankMask[bank / 32] |= 1 << (bank % 32);
        if(GameState.region == 1)
            GameState.spriteBankMask[0] &= 0xffff7fff;
        if(GameState.helperType != 1)
            GameState.spriteBankMask[0] &= 0xffefffff;
        if(GameState.missionType != 18)
            GameState.spriteBankMask[0] &= 0xfdffffff;
        GameState.spriteBankMask[0] &= 0xffbfffff;
        for(int bank = GameState.spriteGroups[GameState.region][0]; bank < GameState.spriteGroups[GameState.region][0] + GameState.spriteGroups[GameState.region][1]; bank++)
            GameState.spriteBankMask[bank / 32] |= 1 << (bank % 32);
        if(GameState.region == 1)
            for(int bank = 52; bank < 56; bank++)
                GameState.spriteBankMask[bank / 32] |= 1 << (bank % 32);
        if(GameState.missionType != 22)
        {
            GameState.spriteBankMask[1] &= 0xffffff7f;
            GameState.spriteBankMask[1] &= 0xffffffbf;
            GameState.spriteBankMask[1] &= 0xfffff7ff;
        }
        if(GameState.missionType != 21)
            GameState.spriteBankMask[1] &= 0xffffffdf;
        switch(GameState.missionType)
        {
            case 4:
                GameState.spriteBankMask[0] |= 0x400000;
                GameState.spriteBankMask[1] &= 0xffffdfff;
                GameState.spriteBankMask[1] &= 0xffffbfff;
                GameState.spriteBankMask[1] &= 0xfffffdff;
                GameState.spriteBankMask[1] &= 0xfffffbff;
                break;

            case 11:
                GameState.spriteBankMask[0] &= 0xffffbfff;
                return;

            case 22:
                GameState.spriteBankMask[0] &= 0xffffbfff;
                GameState.spriteBankMask[0] &= 0xffefffff;
                GameState.spriteBankMask[1] &= 0xfffffdff;
                GameState.spriteBankMask[0] &= 0xfffbffff;
                return;

            default:
                break;
        }
    }

    public static void paintIntro()
    {
        GameState.sprites[2].drawFrame(0, 64, 80, 0);

        GameState.screenGraphics.drawImage(GameState.tickerMask, 0, 76, 0);

        if(GameState.stateTicks++ % 10 < 5)
            GameState.largeFont.drawString(GameState.text(246), 64, 80, 3);

        GameState.sprites[9].drawFrame(16, 64, 147, 0);

        GameState.screenGraphics.drawImage(GameState.tickerMask, 0, 4, 0);

        GameState.smallFont.drawString(GameState.tickerText.substring(0, 32), 5, 5, 20);
    }

    public static void updateIntro()
    {
        if(GameState.keysPressed != 0)
        {
            if(GameState.largeFont.isCached())
                GameState.largeFont.clearCache(0);

            GameState.sprites[2] = null;

            GameState.setState(5);
            GameEngine.setMenu(GameState.mainMenu, 1);
            GameState.tickerText = null;
            GameState.tickerMask = null;
            System.gc();
            return;
        }

        // scroll the ticker text by one character
        if(GameState.paintCount % 2 == 0)
        {
            char first = GameState.tickerText.charAt(0);

            GameState.tickerText = (new StringBuffer()).append(GameState.tickerText.substring(1, GameState.tickerText.length())).append(first).toString();
        }
    }
}
