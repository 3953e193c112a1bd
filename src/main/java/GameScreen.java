import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen
{
    private static void resetMessageQueue()
    {
        GameState.flashMessageId = 0;
        GameState.flashMessageTimer = 0;
        GameState.messageTail = 0;
        GameState.messageHead = 0;
    }

    public static void updateTimers()
    {
        GameState.dirtyFlags |= 2;

        if(GameState.reloading || GameState.weaponSwitching)
            GameState.dirtyFlags |= 12;
        if(GameState.clipAmmo[GameState.currentWeapon] <= 1 && GameState.clipSize[GameState.currentWeapon] != 1)
            GameState.dirtyFlags |= 4;
        if(GameState.hintActive)
            GameState.dirtyFlags |= 0x10;
        GameState.dirtyFlags |= 0x4000;

        // pop the next pickup notification from the queue
        if(GameState.pickupCount > 0 && GameState.pickupTimer <= 0L)
        {
            // Holds this pickup on screen for 20 ticks before the next one is popped.
            GameState.pickupTimer = 20L;

            // Each queued pickup packs the item index in the low byte and its kind in the next
            // byte; kind 2 uses a fixed frame pair, other kinds depend on the region.
            int i = GameState.pickupQueue[0] & 0xff;
            int k = (GameState.pickupQueue[0] & 0xffff) >> 8;
            int i1,
                    j1;

            if(k == 2)
            {
                i1 = 2;
                j1 = 0;
            } else
            {
                i1 = GameState.region == 2 ? 8 : 14;
                j1 = GameState.region == 2 ? 6 : 12;
            }
            GameState.pickupBaseFrame = j1;
            GameState.pickupItemFrame = i1 + i;

            // Shifts the remaining pickups down by one so the queue stays packed at index 0.
            for(int l = 1; l < GameState.pickupCount; l++)
                GameState.pickupQueue[l - 1] = GameState.pickupQueue[l];

            GameState.pickupCount--;
        }
        if(GameState.pickupTimer > 0L)
            GameState.pickupTimer--;

        if(GameState.flashMessageId != 0)
            GameState.flashMessage = GameState.getBankString(0, GameState.flashMessageId);
        if(GameState.flashMessageTimer > 0)
            GameState.flashMessageTimer--;
        else
        {
            GameState.flashMessageId = 0;
            GameState.flashMessage = null;
        }

        GameState.weaponSwitchTicks++;
        // Walks the ring from head to tail modulo 20; head advances past each expired slot, so a
        // message that dies mid-ring only frees space once every older one has gone too.
        for(GameState.loopIndex = GameState.messageHead; GameState.loopIndex != GameState.messageTail; GameState.loopIndex = (GameState.loopIndex + 1) % 20)
        {
            if(GameState.messageLife[GameState.loopIndex] > 0)
            {
                GameState.messageLife[GameState.loopIndex]--;
                // Life starts above duration when the message was delayed; it does not move until
                // the delay has counted down to the duration.
                if(GameState.messageLife[GameState.loopIndex] <= GameState.messageDuration[GameState.loopIndex])
                {
                    GameState.messageY[GameState.loopIndex] += GameState.messageSpeed[GameState.loopIndex];
                    if(GameState.messageLife[GameState.loopIndex] <= 0)
                    {
                        GameState.messageText[GameState.loopIndex] = null;
                        GameState.messageHead = (GameState.messageHead + 1) % 20;
                    }
                }
            } else
                GameState.messageHead = (GameState.messageHead + 1) % 20;
        }
    }

    public static void enqueueMessage(String s, int i, int j, int k, int l, boolean flag)
    {
        // The message ring holds 20 slots and keeps one free, so at most 19 messages wait; a full
        // ring drops the new message silently.
        if(GameState.messageTail == GameState.messageHead - 1 || GameState.messageHead == 19 && GameState.messageTail == 0)
            return;
        int i1 = GameState.font.palette;
        int j1 = GameState.messageTail - 1;
        if(j1 < 0)
            j1 += 20;
        // When the new message replaces the last one (flag set) and both move the same way, the
        // older one is cut to 4 ticks so it clears out quickly. The speed read here for the tail
        // slot is the value left over from the slot's previous use.
        if(GameState.messageLife[j1] > 4 && flag && GameState.messageSpeed[GameState.messageTail] * GameState.messageSpeed[j1] > 0)
            GameState.messageLife[j1] = 4;

        GameState.messageX[GameState.messageTail] = i;
        GameState.messageY[GameState.messageTail] = j;
        GameState.messageLife[GameState.messageTail] = l;
        GameState.messageDuration[GameState.messageTail] = l;
        GameState.messageSpeed[GameState.messageTail] = k;
        GameState.messageText[GameState.messageTail] = s;
        // delay a message that would overlap the previous one
        if(GameState.messageLife[j1] > 0 && ((GameState.messageY[j1] + 15 > GameState.messageY[GameState.messageTail] && GameState.messageSpeed[GameState.messageTail] < 0) || (GameState.messageY[j1] - 15 < GameState.messageY[GameState.messageTail] && GameState.messageSpeed[GameState.messageTail] > 0)) && GameState.messageTail != GameState.messageHead && !flag)
        {
            if(GameState.messageLife[j1] > GameState.messageDuration[j1])
                GameState.messageLife[GameState.messageTail] += GameState.messageLife[j1] - GameState.messageDuration[j1];
            GameState.messageLife[GameState.messageTail] += 4;
        }

        GameState.messageTail = (GameState.messageTail + 1) % 20;
        GameState.font.setPalette(i1);
    }

    /**
     * Blends colour i towards j by k/l per channel, with k clamped to 0..l; for example k=1, l=2
     * gives the midpoint. l must not be zero. The result is always opaque.
     */
    public static int blendColor(int i, int j, int k, int l)
    {
        if(k < 0)
            k = 0;
        if(k > l)
            k = l;
        int i1 = i >> 16 & 0xff;
        int j1 = i >> 8 & 0xff;
        int k1 = i & 0xff;
        int l1 = j >> 16 & 0xff;
        int i2 = j >> 8 & 0xff;
        int j2 = j & 0xff;
        int k2 = i1 + ((l1 - i1) * k) / l;
        int l2 = k1 + ((j2 - k1) * k) / l;
        // The green channel is blended inline here; red and blue were computed above.
        int i3 = 0xff000000 + (k2 << 16) + ((j1 + ((i2 - j1) * k) / l) << 8) + l2;
        return i3;
    }

    private static void drawMessage(int i)
    {
        GameState.font.wrapText(GameState.messageText[i], 128);
        GameState.font.drawWrapped(GameState.messageText[i], null, GameState.messageX[i], GameState.messageY[i], 0, 20, 33);
    }

    private static void paintHud(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        int i = getCurrentScreen();

        if((GameState.dirtyFlags & 2) != 0)
        {
            g.setColor(0xff000000);
            g.fillRect(0, 0, 128, 0);
            // Clears the full-redraw bit and marks timer, wave, gauge, tally and pickup areas
            // (0x81e0) to repaint.
            GameState.dirtyFlags &= -3;
            GameState.dirtyFlags |= 0x81e0;
        }
        // Screen 18 draws its own counters, so the timer and tally bits are dropped.
        if(i == 18)
            GameState.dirtyFlags &= ~0x120;
        if((GameState.dirtyFlags & 0x20) != 0)
        {
            GameState.dirtyFlags &= 0xffffffdf;
            paintTimer(g);
        }
        if((GameState.dirtyFlags & 0x80) != 0)
        {
            GameState.dirtyFlags &= 0xffffff7f;
            updateWaveDisplay();
        }

        if((GameState.dirtyFlags & 0x40) != 0 && GameState.gaugeVisible)
        {
            g.setClip(49, 5, 29, 7);
            // The gauge bar slides left with gaugeValue on a 0..256 scale: 256 moves it 95 pixels;
            // the clip keeps it inside the 29x7 window.
            GameState.sprites[16].paintFrame(4, 64 - (GameState.gaugeValue * 95) / 256, 8, 0);

            g.setClip(0, 0, 128, 160);

            GameState.sprites[16].paintFrame(3, 64, 8, 0);
            GameState.dirtyFlags &= 0xffffffbf;
        }

        if((GameState.dirtyFlags & 0x100) != 0
                && GameState.gameMode != 22)
        {
            GameState.font.drawString((new StringBuffer()).append(GameState.tallyCount).append(" x  \u00b0").toString(), 15, 20, 3);
            GameState.sprites[16].paintFrame(8, Sprite.lastTextX - 2, 21, 0);
            GameState.dirtyFlags &= 0xfffffeff;
        }

        if((GameState.dirtyFlags & 1) != 0)
        {
            g.setColor(0);
            g.fillRect(0, 144, 128, 16);
            if(canShowWarning())
                GameState.sprites[1].paintFrame(0, 1, 158, 0);

            GameState.dirtyFlags &= 0xfffffffe;
            // A repainted footer forces the hint, weapon, clip and helper areas (0x401c) to redraw
            // over it.
            GameState.dirtyFlags |= 0x401c;
        }

        if((GameState.dirtyFlags & 0x10) != 0)
        {
            GameState.dirtyFlags &= 0xffffffef;

            if(isInPlayableState() || GameState.targetFlagged)
            {
                // While a hint is active the label only shows on frames where bits 0 and 2 of the
                // counter are clear, which makes it blink.
                if(isInPlayableState() && (!GameState.hintActive || (GameState.frameCounter & 5) == 0))
                {
                    GameState.sprites[16].paintFrame(11, 111, 157, 0);
                    String s = GameState.getBankString(0, 231).toLowerCase();

                    for(int j = 0; j < s.length(); j++)
                        GameState.font.drawString(s.substring(j, j + 1), 132, 142 + j * 6, 20);
                }
                else
                {
                    GameState.sprites[16].getFrameRect(GameState.rect, 11, 111, 157, 0);
                    GameState.graphics.setColor(0xff000000);
                    GameState.graphics.fillRect(GameState.rect[0], GameState.rect[1], GameState.rect[2] - GameState.rect[0], GameState.rect[3] - GameState.rect[1]);
                }
            }
        }

        if((GameState.dirtyFlags & 8) != 0
                && GameState.gameMode != 22)
        {
            // Reloading blinks the weapon icon: palette 1 for 5 of every 10 ticks.
            if(GameState.reloading && GameState.gameTicks % 10 < 5)
                GameState.sprites[17].setPalette(1);
            else
                GameState.sprites[17].setPalette(0);

            // During a switch that is not a reload the icon is erased on 2 of every 4 ticks so it
            // flickers.
            if(GameState.weaponSwitching && !GameState.reloading && GameState.gameTicks % 4 >= 2)
            {
                GameState.sprites[17].getFrameRect(GameState.rect, 22 + GameState.currentWeapon, 47, 157, 0);
                GameState.graphics.setColor(0xff000000);
                GameState.graphics.fillRect(GameState.rect[0], GameState.rect[1], GameState.rect[2] - GameState.rect[0], GameState.rect[3] - GameState.rect[1]);
            }
            else
                GameState.sprites[17].paintFrame(22 + GameState.currentWeapon, 47, 157, 0);

            GameState.sprites[17].setPalette(0);

            GameState.graphics.setColor(7378058);
            GameState.graphics.fillRect(91, 146, 12, 10);
            GameState.graphics.setColor(3692624);
            GameState.graphics.drawRect(91, 146, 12, 10);

            GameState.font.drawString((new StringBuffer()).append("").append(GameState.reserveAmmo[GameState.currentWeapon]).toString(), 97, 155, 33);

            GameState.dirtyFlags &= 0xfffffff7;
        }

        if((GameState.dirtyFlags & 4) != 0
                && GameState.gameMode != 22)
        {
            // A near-empty clip (one round or less) blinks, except for weapons whose clip size is
            // 1.
            if(GameState.clipAmmo[GameState.currentWeapon] <= 1 && GameState.clipSize[GameState.currentWeapon] != 1 && GameState.gameTicks % 10 < 5)
                GameState.sprites[17].setPalette(1);
            else
                GameState.sprites[17].setPalette(0);

            int j = 44;

            // One 3-pixel-wide icon per clip slot starting at x=44: full frames for loaded rounds,
            // empty frames for the rest.
            for(int k = 0; k < GameState.clipSize[GameState.currentWeapon]; k++)
            {
                if(k < GameState.clipAmmo[GameState.currentWeapon])
                    GameState.sprites[17].paintFrame(32 + GameState.currentWeapon, j, 157, 0);
                else
                    GameState.sprites[17].paintFrame(27 + GameState.currentWeapon, j, 157, 0);

                j += 3;
            }

            GameState.sprites[17].setPalette(0);

            GameState.dirtyFlags &= 0xfffffffb;
        }

        if((GameState.dirtyFlags & 0x4000) != 0)
        {
            // The helper icon is anchored to the left edge (x=1, flipped) or right edge (x=127)
            // depending on hudSide.
            int l = GameState.hudSide == 1 ? 1 : 127;
            int k1 = GameState.hudSide == 1 ? 1 : 0;

            if(GameState.helperType == 2)
            {
                int l1 = k1 != 0 ? 36 : 40;
                int k2 = k1 != 0 ? -5 : 5;

                if(!hasAmmo() || (GameState.frameCounter & 2) != 0 || GameState.gameMode == -1 || GameState.appState == 15)
                {
                    GameState.sprites[5].paintFrame(6, l, 144, k1);
                    GameState.font.drawString(GameState.getString(230), l - k2, 144, l1);
                }
                GameState.font.drawString((new StringBuffer()).append("").append(GameState.helperCount).toString(), l - k2, 126, 24);
            }
            else if(GameState.helperType == 1 && GameState.companion != null && GameState.companion.state == 0 && GameState.currentWeapon != 2)
                GameState.sprites[5].paintFrame(2, l, 144, k1);
            GameState.dirtyFlags &= 0xffffbfff;
        }

        if(GameState.gameMode != 22 && GameState.weaponActor != null)
            EntityAi.drawEntity(GameState.weaponActor, GameState.graphics);
        if(GameState.gameMode == 13)
        {
            GameState.sprites[24].paintFrame(0, 3, 74, 0);

            GameState.graphics.setClip(4, 98 - (GameState.meterShown * 48) / 100, 4, (GameState.meterShown * 48) / 100);

            GameState.sprites[24].paintFrame(1, 3, 74, 0);
            GameState.graphics.setClip(0, 0, 128, 144);
        }

        Sprite sprite = GameState.font;

        if((GameState.dirtyFlags & 0x8000) != 0)
        {
            int i1 = 0;

            if(GameState.pickupTimer > 0L)
            {
                GameState.sprites[17].renderFlags |= 0x4000;

                // The pickup alternates between item and base frame every 4 ticks.
                if((GameState.pickupTimer & 4L) != 0L)
                    GameState.sprites[17].paintFrame(GameState.pickupItemFrame, 110, 38, 0);
                else
                    GameState.sprites[17].paintFrame(GameState.pickupBaseFrame, 110, 38, 0);

                GameState.sprites[17].renderFlags &= 0xffffbfff;
            } else
            {
                GameState.sprites[17].setPalette(0);
                switch(i)
                {
                    case 1:
                        GameState.sprites[17].paintFrame(0, 110, 38, 0);
                        GameState.font.drawString((new StringBuffer()).append(GameState.goalProgress).append("/").append(GameState.goalCount).toString(), 115, 46, 17);
                        break;

                    case 2:
                        GameState.sprites[17].paintFrame(20, 110, 38, 0);
                        // Progress is capped at the goal so the counter never reads past x/x.
                        GameState.font.drawString((new StringBuffer()).append(GameState.killCounts[1] <= GameState.secondGoal ? GameState.killCounts[1] : GameState.secondGoal).append("/").append(GameState.secondGoal).toString(), 115, 32, 17);
                        break;

                    case 4:
                    case 17:
                        GameState.sprites[17].paintFrame(0, 110, 38, 0);
                        GameState.font.drawString((new StringBuffer()).append(GameState.killCounts[0]).append("/").append(GameState.goalCount).toString(), 115, 46, 17);
                        break;

                    case 5:
                    case 10:
                    case 23:
                        // Screen 10 hides the goal counter once levelPhase reaches 42.
                        if(i == 10 && GameState.levelPhase >= 42)
                            break;
                        GameState.sprites[17].paintFrame(0, 110, 38, 0);
                        GameState.font.drawString((new StringBuffer()).append(GameState.goalCounts[0] <= GameState.goalCount ? GameState.goalCounts[0] : GameState.goalCount).append("/").append(GameState.goalCount).toString(), 115, 46, 17);
                        break;

                    case 18:
                        sprite.setPalette(0);
                        sprite.drawString(GameState.getBankString(0, 188), 5, 11, 20);

                        sprite.drawString((new StringBuffer()).append("\001\002").append(GameState.collectedCount).append("/").append(GameState.collectedTotal).append("\001").append("\0").toString(), 86, 11, 24);

                        sprite.drawString(GameState.getBankString(0, 189), 5, 2, 20);

                        sprite.drawString((new StringBuffer()).append(GameState.roundCount).append("/").append(GameState.roundTotal).toString(), 86, 2, 24);
                        break;

                    case 24:
                        GameState.sprites[17].paintFrame(6, 110, 38, 0);
                        GameState.font.drawString((new StringBuffer()).append(GameState.killCounts[2] <= GameState.thirdGoal ? GameState.killCounts[2] : GameState.thirdGoal).append("/").append(GameState.thirdGoal).toString(), 115, 46, 17);
                        break;

                    default:
                        break;
                }
            }
        }

        if(GameState.gameMode == 22)
        {
            g.setClip(0, 0, 128, 160);
            GameState.font.setPalette(2);
            int k = 9;
            // Draws the combo ladder 1..7 in palette 2 up to the current level, then palette 0
            // from there on (unless in frenzy, where all stay highlighted).
            for(int j1 = 0; j1 < 7; j1++)
            {
                if(j1 == GameState.comboLevel && !GameState.frenzyMode)
                    GameState.font.setPalette(0);
                GameState.font.drawString((new StringBuffer()).append(j1 + 1).append("").toString(), k, 142, 36);
                k += 10;
            }
            GameState.font.setPalette(0);
        }

        g.setClip(0, 0, 128, 144);
        paintMessages();

        // Screen 4 has no off-screen arrows.
        if(getCurrentScreen() != 4)
            paintPopup();
    }

    private static void paintMessages()
    {
        // The flash message is hidden on one tick in four so it flickers.
        if(GameState.flashMessage != null && (GameState.gameTicks & 3) != 0)
        {
            GameState.font.wrapText(GameState.flashMessage, 128);
            GameState.font.drawWrapped(GameState.flashMessage, null, 64, 75, 0, 20, 33);
        }

        // Only live, non-delayed messages with y strictly between 0 and 144 are drawn.
        for(GameState.loopIndex = GameState.messageHead; GameState.loopIndex != GameState.messageTail; GameState.loopIndex = (GameState.loopIndex + 1) % 20)
            if(GameState.messageLife[GameState.loopIndex] > 0 && GameState.messageLife[GameState.loopIndex] <= GameState.messageDuration[GameState.loopIndex] && GameState.messageY[GameState.loopIndex] < 144 && GameState.messageY[GameState.loopIndex] > 0)
                drawMessage(GameState.loopIndex);
    }

    /**
     * Time is counted in ticks at 10 per second: k=1234 shows 2:03. A negative k means no limit
     * and shows dashes.
     */
    public static void paintTimer(Graphics g)
    {
        int i = getCurrentScreen();
        int j = -1;

        // Limit source: the bonus round's own limit, else the career level table, else 3000 ticks
        // on screen 19.
        if(GameState.gameMode == 22)
            j = GameState.timeLimit;
        else if(GameState.careerMode && i != 0)
            j = GameState.levelTable[GameState.levelIndex][3];
        else if(i == 19)
            j = 3000;

        int k = -1;

        if(j > 0)
            k = j - GameState.gameTicks;

        if(i != 4)
        {
            GameState.sprites[16].paintFrame(1, 22, 8, 0);

            if(k < 0)
            {
                GameState.font.drawString("-", 18, 8, 10);
                GameState.font.drawString(" : -", 18, 8, 6);
            }
            else
            {
                int l2 = k / 10;
                int i3 = l2 / 60;
                int l = l2 % 60;

                GameState.font.drawString((new StringBuffer()).append("").append(i3).toString(), 18, 8, 10);

                GameState.font.drawString((new StringBuffer()).append(":").append(l < 10 ? (new StringBuffer()).append("0").append(l).toString() : (new StringBuffer()).append("").append(l).toString()).toString(), 18, 8, 6);
            }
        }
        else
        {
            g.setClip(0, 0, 128, 160);

            if(k < 0)
                k = 0;

            GameState.sprites[16].paintFrame(0, 40, 133, 0);

            g.setColor(0xff0000);
            // On screen 4 the remaining time moves a 1-pixel marker across a 42-pixel bar; j is
            // positive whenever k is set, so the divide is safe.
            g.fillRect(40 + ((k + 1) * 42) / j + 1, 134, 1, 10);
        }
    }

    /**
     * Inserts a comma every three digits: 1234567 becomes "1,234,567". Negative input yields a
     * minus sign on each digit group, since % and / keep the sign.
     */
    public static String formatNumber(int i)
    {
        int j = 0;
        String s = "";
        do
        {
            j++;
            s = (new StringBuffer()).append(i % 10).append(s).toString();
            i /= 10;
            if(j % 3 == 0 && i != 0)
                s = (new StringBuffer()).append(",").append(s).toString();
        }
        while(i != 0);

        return s;
    }

    public static String formatMoney(int i)
    {
        String s = formatNumber(i);
        s = (new StringBuffer()).append(GameState.getString(240)).append(s).toString();

        return s;
    }

    public static void updateWaveDisplay()
    {
        // Screen 9 shows altScore, others show score; any change restarts a 30-tick roll animation
        // and recounts the digits (0 has 0 digits).
        if(getCurrentScreen() == 9 && GameState.displayedScore != GameState.altScore || getCurrentScreen() != 9 && GameState.displayedScore != GameState.score)
        {
            GameState.scoreAnimTimer = 30;
            GameState.displayedScore = getCurrentScreen() != 9 ? GameState.score : GameState.altScore;
            GameState.scoreDigits = 0;
            int i = GameState.displayedScore;
            for(; i > 0; i /= 10)
                GameState.scoreDigits++;
        }

        GameState.scoreAnimTimer--;
        int j = getCurrentScreen();

        // For the first 20 ticks after a change random digit frames roll; the last 10 show the
        // real value highlighted.
        if(GameState.scoreAnimTimer >= 10)
        {
            // rolling digits while the value changes
            if(j != 10)
            {
                GameState.sprites[16].paintFrame(2, 107, 8, 0);

                int k = 115;
                for(int i1 = 0; i1 < GameState.scoreDigits; i1++)
                {
                    GameState.sprites[27].paintFrame(GameState.randomRange(0, 3), k, 8, 0);

                    k -= 5;
                }
            }
        } else
        {
            // Font palette and text colour are saved and restored so the score styling does not
            // leak to later text.
            int l = GameState.font.palette;
            int j1 = GameState.font.getTextColor();

            String s = null;

            if(j != 10)
            {
                GameState.font.setTextColor(-1);
                if(getCurrentScreen() == 9)
                    s = (new StringBuffer()).append(GameState.altScore).append(" ").append(GameState.getString(241)).toString();
                else
                {
                    if(GameState.scoreAnimTimer > 0)
                        GameState.font.setPalette(2);
                    if(GameState.score < 0)
                        GameState.font.setPalette(1);
                    if(GameState.scoreAnimTimer > 0 && GameState.scoreBlinkTimer <= 0)
                        GameState.scoreBlinkTimer = 10;
                    if(GameState.scoreBlinkTimer > 0)
                    {
                        // Blinks between palettes 2 and 0 on a 3-tick cycle for 10 ticks.
                        if(GameState.scoreBlinkTimer % 3 < 1)
                            GameState.font.setPalette(2);
                        else
                            GameState.font.setPalette(0);
                        GameState.scoreBlinkTimer--;
                    }

                    s = formatMoney(GameState.score);
                }
            }
            if(s != null)
            {
                GameState.sprites[16].paintFrame(2, 107, 8, 0);
                GameState.font.drawString(s, 107, 8, 3);
            }
            GameState.font.setPalette(l);
            GameState.font.setTextColor(j1);
        }
    }

    private static void paintTarget()
    {
        if(GameState.targetActor != null)
            GameState.sprites[6].paintAnim(0, GameState.clock % 8, GameState.targetActor.anchorX, GameState.targetActor.anchorY, 0);
    }

    private static void paintPopup()
    {
        Sprite2 sprite2;
        if(GameState.gameMode == 21)
            sprite2 = GameState.specialActor;
        else
            sprite2 = GameState.trackedActor;

        // arrow towards an actor that is off screen
        if(sprite2 != null && !sprite2.visible)
        {
            int i = sprite2.screenX - 64;
            if(i < 0)
            {
                GameState.arrowActor.setAnim(4);
                GameState.arrowActor.setPosition(0, 62);
            } else
            {
                GameState.arrowActor.setAnim(5);
                GameState.arrowActor.setPosition(126, 62);
            }
            EntityAi.drawEntity(GameState.arrowActor, GameState.graphics);
        } else
        {
            Sprite2 sprite2_1 = GameState.alertActor;
            if(sprite2_1 != null && !sprite2_1.visible)
            {
                int i = sprite2_1.screenX - 64;
                if(i < 0)
                {
                    GameState.arrowActor.setAnim(GameState.region != 1 ? 2 : 7);
                    GameState.arrowActor.setPosition(0, 62);
                } else
                {
                    GameState.arrowActor.setAnim(GameState.region != 1 ? 3 : 8);
                    GameState.arrowActor.setPosition(126, 62);
                }
                EntityAi.drawEntity(GameState.arrowActor, GameState.graphics);
            }
        }
    }

    /**
     * Sets up a dialog box. Flags: 1 animates it open, 2 animates it closed, 4 waits for a key and
     * shows an icon, 8/0x10 left portrait, 0x20 right portrait, 0x40 slides in from the bottom,
     * 0x100 treats centerY as the top, 0x200 renders a zooming text image. Positions are 8.8 fixed
     * point.
     */
    public static void showDialog(int textId, int centerY, int height, int flags)
    {
        if(GameState.gameMode == 22 || GameState.gameMode == 18)
            height += 10;

        // The bonus round forces a fixed centred box at y=80, height 38, with flags 7.
        if(GameState.gameMode == 22)
        {
            flags = 7;
            height = 38;
            centerY = 80;

            Sprite.getGraphics().setClip(0, 0, 128, 160);
        }

        GameState.dialogFlags = flags;
        GameState.dialogY = centerY;
        GameState.portraitWidth = 0;

        int l1 = -1;
        if((flags & 0x18) != 0)
        {
            l1 = (flags & 8) != 0 ? 1 : 0;

            GameState.sprites[5].getFrameRect(GameState.rect, l1, 0, 0, 0);

            GameState.portraitWidth = GameState.rect[0] + GameState.sprites[5].getFrameWidth(l1);

            if((flags & 1) != 0)
            {
                // An animated portrait starts fully off screen and moves in over 5 steps: width 40
                // gives x=-10240 and speed 2048.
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
            l1 = 2;

            GameState.portraitWidth = GameState.sprites[5].getFrameWidth(l1);

            if((flags & 1) != 0)
            {
                // The right portrait starts at x=128 (0x8000) plus its width and slides left over
                // 5 steps.
                GameState.portraitX = 0x8000 + (GameState.portraitWidth << 8);
                GameState.portraitSpeed = -(GameState.portraitWidth << 8) / 5;
            } else
            {
                GameState.portraitX = 0x8000;
                GameState.portraitSpeed = 0;
            }
        }

        int k2 = -1;
        if(l1 != -1)
            k2 = GameState.sprites[5].getFrameHeight(l1);

        if(textId != -1)
        {
            int i2 = 0;
            GameState.dialogText = GameState.getString(textId);
            if(GameState.gameMode == 22 && textId == 197)
                GameState.dialogText = (new StringBuffer()).append(GameState.getString(textId)).append(": ").append(GameState.round + 1).append("\n\n").append(GameState.getString(198)).append("\001").append("\002").append(formatMoney(GameState.targetScore)).append("\001").append("\0").toString();
            // A leading '~' strips the portrait and position flags and centres the box at y=80.
            if(GameState.dialogText.charAt(0) == '~')
            {
                GameState.dialogText = GameState.dialogText.substring(1);
                GameState.dialogFlags &= 0xfffffec7;
                GameState.dialogY = 80;
            }
            // Computed before the text is known; the wrap width actually used is recomputed in
            // paintDialogBox.
            int j2 = 128 - GameState.portraitWidth + GameState.portraitSpeed * 5 - 15;
            if((GameState.dialogFlags & 0x200) != 0)
            {
                // render the text once into a pixel buffer for the zoom-in effect
                GameState.dialogStartTime = GameState.clock;
                int l2 = GameState.titleFont.lineSpacing;
                GameState.titleFont.lineSpacing = l2 + 3;
                GameState.titleFont.wrapText(GameState.dialogText, 128);
                GameState.textImageWidth = 128;
                // Image height is one glyph row per line plus the extra line spacing between rows;
                // fontMetrics[0] is used as the row height.
                GameState.textImageHeight = GameState.titleFont.lineSpacing * (Sprite.fontMetrics[0] - 1) + GameState.titleFont.getLineCount() * Sprite.fontMetrics[0];
                GameState.textIconOffset = (Sprite.fontMetrics[Sprite.fontMetrics[0] * 2] >> 1) + 9;
                GameState.textImagePixels = new int[GameState.textImageWidth * GameState.textImageHeight];

                GameState.scaledPixels = new int[GameState.textImageWidth * GameState.textImageHeight];
                Image image = Image.createImage(GameState.textImageWidth, GameState.textImageHeight);
                Graphics g1 = image.getGraphics();
                g1.setColor(-13082592);
                g1.fillRect(0, 0, GameState.textImageWidth, GameState.textImageHeight);
                GameState.titleFont.setPalette(3);
                Sprite.setGraphics(g1);
                GameState.titleFont.drawWrapped(GameState.dialogText, null, GameState.textImageWidth >> 1, 0, 0, -1, 17);
                // The global graphics target must be restored, or later sprite drawing would go
                // into the image.
                Sprite.setGraphics(GameState.graphics);
                GameState.titleFont.lineSpacing = l2;

                image.getRGB(GameState.textImagePixels, 0, GameState.textImageWidth, 0, 0, GameState.textImageWidth, GameState.textImageHeight);
            } else
            {
                if((GameState.dialogFlags & 4) != 0)
                    GameState.dialogText = (new StringBuffer()).append(GameState.dialogText).append(" \u00b0").toString();
                GameState.font.wrapText(GameState.dialogText, j2);
            }
            // The box must fit the wrapped lines plus a margin; a portrait may also cap it at
            // twice its own height, the text size wins.
            int k3 = Sprite.fontMetrics[0] * (GameState.font.lineSpacing + GameState.font.getLineCount() + 1) + 5;

            if(k2 != -1 && k2 * 2 < height)
                height = k2 * 2;

            if(height < k3 + 3)
                height = k3 + 3;
        }

        if((GameState.dialogFlags & 0x100) != 0)
            GameState.dialogY -= height >> 1;
        GameState.dialogHeight = height;

        if((flags & 0x40) != 0)
        {
            GameState.dialogTop = 40960;
            // Slides up from y=160 (40960 in 8.8) until the box bottom is at its place, in 5
            // steps.
            GameState.dialogSpeed = ((160 - GameState.dialogY - (height >> 1)) << 8) / 5;
        }
        else if((flags & 1) != 0)
        {
            GameState.dialogTop = GameState.dialogY << 8;
            GameState.dialogSpeed = ((height >> 1) << 8) / 5;
        }
        else
        {
            GameState.dialogTop = GameState.dialogY - (height >> 1) << 8;
            GameState.dialogSpeed = 0;
        }

        if((GameState.dialogFlags & 4) != 0)
        {
            GameState.dialogIcon = new Sprite2(0, 5, 0, 0);
            GameState.dialogIcon.setAnim(0);
        }
        GameState.dialogState = 1;
        GameState.setInputMode(5);
    }

    /**
     * Integer n*m/d rounded to nearest: scaleInt(3, 10, 4) = 8.
     */
    private static int scaleInt(int n, int m, int d)
    {
        int result = (n * m + (d >> 1)) / d;
        return result;
    }

    /**
     * Nearest-neighbour shrink of the text image to pc percent of its size into scaledPixels,
     * which has room for the full size.
     */
    private static void scaleBuffer(int pc)
    {
        GameState.scaledWidth = (GameState.textImageWidth * pc) / 100;
        GameState.scaledHeight = (GameState.textImageHeight * pc) / 100;

        for(int i = 0; i < GameState.scaledWidth; i++)
        {
            for(int j = 0; j < GameState.scaledHeight; j++)
                GameState.scaledPixels[j * GameState.scaledWidth + i] = GameState.textImagePixels[scaleInt(j, GameState.textImageHeight, GameState.scaledHeight) * GameState.textImageWidth + scaleInt(i, GameState.textImageWidth, GameState.scaledWidth)];
        }
    }

    public static void updateDialog()
    {
        int i = 0;

        if((GameState.dialogFlags & 0xb8) == 0) {
            if((GameState.dialogFlags & 0x200) != 0
                    && GameState.clock - GameState.dialogStartTime < 14L)
                scaleBuffer((int)(10L + (90L * (GameState.clock - GameState.dialogStartTime)) / 2L / 7L));
            i = 1;
        }
        if(GameState.dialogText == null)
        {
            GameState.dialogState = 0;
            return;
        }

        switch(GameState.dialogState)
        {
            default:
                break;

            case 1:
                // State 1 waits dialogTimer ticks, then opens the box or shows it at once.
                if(GameState.dialogTimer-- <= 0)
                {
                    if((GameState.dialogFlags & 1) != 0)
                        GameState.dialogState = 2;
                    else
                    {
                        GameState.dialogState = 3;
                        GameState.dirtyFlags |= 0x400;
                    }
                }
                break;

            case 2:
                GameState.dialogTop -= GameState.dialogSpeed;
                GameState.portraitX += GameState.portraitSpeed;

                GameState.dirtyFlags |= 0x400;
                // Opening stops once the top has risen half the height above the centre; the top
                // is snapped exactly so rounding cannot overshoot.
                if(GameState.dialogY - (GameState.dialogTop >> 8) >= GameState.dialogHeight >> 1)
                {
                    GameState.dialogTop = GameState.dialogY - (GameState.dialogHeight >> 1) << 8;
                    GameState.dialogState = 3;
                    GameState.dialogTimer = 0;
                    if((GameState.dialogFlags & 4) != 0)
                        GameState.clearKeys();
                }
                break;

            case 3:
                if((GameState.dialogFlags & 4) != 0)
                {
                    // Keys 0x4920 dismiss a key-wait dialog; the keys are cleared so the press
                    // does not reach the game.
                    if((GameState.keysPressed & 0x4920) != 0)
                    {
                        GameState.dialogState = 4;
                        GameState.clearKeys();
                    }
                } else
                {
                    // Without a key wait the box stays 30 ticks.
                    if(GameState.dialogTimer >= 30)
                        GameState.dialogState = 4;
                    GameState.dialogTimer++;
                }

                // Without close animation (flag 2) the box disappears at once.
                if((GameState.dialogFlags & 2) == 0 && GameState.dialogState == 4)
                    GameState.dialogState = 0;
                if(i != 0 && (GameState.dialogFlags & 0x200) != 0)
                    GameState.dirtyFlags |= 0x400;
                break;

            case 4:
                GameState.dirtyFlags |= 0x400;
                if(GameState.menuOverlay)
                    GameState.dirtyFlags |= 0x3000;
                else
                    GameState.dirtyFlags |= 0x201;

                // Closing moves the top down by the speed but stops exactly at the centre; once
                // past it the dialog is finished.
                if(GameState.dialogTop < GameState.dialogY << 8 && GameState.dialogTop + GameState.dialogSpeed > GameState.dialogY << 8)
                    GameState.dialogTop = GameState.dialogY << 8;
                else
                    GameState.dialogTop += GameState.dialogSpeed;

                GameState.portraitX -= GameState.portraitSpeed;
                if(GameState.dialogTop > GameState.dialogY << 8)
                {
                    GameState.dialogState = 0;
                    GameState.dialogIcon = null;
                    if(GameState.appState == 12)
                        GameState.clearKeys();
                }
                break;
        }

        if(GameState.dialogState == 0)
        {
            GameState.dialogTimer = 0;
            GameState.dialogText = null;
        }
    }

    public static void paintDialogImage()
    {
        if(GameState.dialogText != null && GameState.dialogIcon != null && GameState.dialogState == 3)
        {
            GameState.rect = EntityAi.computeBounds(GameState.dialogIcon);
            GameState.graphics.setColor(-13082592);
            GameState.graphics.fillRect(GameState.rect[0] >> 8, GameState.rect[1] >> 8, GameState.rect[2] - GameState.rect[0] >> 8, GameState.rect[3] - GameState.rect[1] >> 8);
            GameState.dialogIcon.update();
            EntityAi.drawEntity(GameState.dialogIcon, GameState.graphics);
        }
    }

    public static void paintDialogBox()
    {
        if(GameState.dialogState == 0 || GameState.dialogState == 1 || GameState.dialogText == null)
            return;

        boolean flag = (GameState.dialogFlags & 0xb8) == 0;

        // Visible height is twice the distance from the top to the centre, so it grows as the box
        // opens; a sliding box always has its full height.
        int i = (GameState.dialogFlags & 0x40) != 0 ? GameState.dialogHeight : ((GameState.dialogY - (GameState.dialogTop >> 8)) << 1);

        if(i <= 0)
            return;

        GameState.graphics.setColor(-13082592);
        GameState.graphics.fillRect(0, GameState.dialogTop >> 8, 128, i);
        GameState.graphics.setColor(flag ? -1129114 : -8863664);
        GameState.graphics.drawLine(0, (GameState.dialogTop >> 8) - 1, 128, (GameState.dialogTop >> 8) - 1);
        GameState.graphics.drawLine(0, (GameState.dialogTop >> 8) + i, 128, (GameState.dialogTop >> 8) + i);

        int i1 = -1;
        if((GameState.dialogFlags & 0x10) != 0)
            i1 = 0;
        else if((GameState.dialogFlags & 8) != 0)
            i1 = 1;
        else if((GameState.dialogFlags & 0x20) != 0)
            i1 = 2;

        if(i1 != -1)
            GameState.sprites[5].paintFrame(i1, GameState.portraitX >> 8, GameState.dialogY + (GameState.dialogHeight >> 1), 0);
        if(GameState.dialogState == 3
                || (GameState.dialogFlags & 0x40) != 0
                && (GameState.dialogState == 2 || GameState.dialogState == 4))
        {
            // 15 pixels of margin; a portrait takes its width off the text area.
            int j = (flag ? 128 : 128 - GameState.portraitWidth) - 15;
            GameState.font.wrapText(GameState.dialogText, j);

            Sprite sprite = GameState.font;
            String s = GameState.dialogText;
            int i2 = (GameState.dialogTop >> 8) + (GameState.dialogHeight >> 1);

            if (flag) {
                if ((GameState.dialogFlags & 0x200) != 0) {
                    if (GameState.clock - GameState.dialogStartTime < 14L) {
                        GameState.graphics.drawRGB(GameState.scaledPixels, 0, GameState.scaledWidth,
                                (128 - GameState.scaledWidth) / 2, (GameState.dialogTop >> 8)
                                        + (GameState.dialogHeight >> 1) - (GameState.scaledHeight >> 1),
                                GameState.scaledWidth, GameState.scaledHeight, false);
                    } else if (GameState.clock % 6 < 3
                            || GameState.clock > GameState.dialogStartTime + 14L + 20L)
                        GameState.graphics.drawRGB(GameState.textImagePixels, 0, GameState.textImageWidth,
                                (128 - GameState.textImageWidth) / 2, (GameState.dialogTop >> 8)
                                        + (GameState.dialogHeight >> 1) - (GameState.textImageHeight >> 1),
                                GameState.textImageWidth, GameState.textImageHeight, false);

                    GameState.dialogIcon.setPosition(
                            GameState.textIconOffset + 64 + 0,
                            GameState.textImageHeight - 3 + (GameState.dialogTop >> 8)
                                    + (GameState.dialogHeight >> 1) - (GameState.textImageHeight >> 1));
                } else
                    sprite.drawWrapped(s, null, 64, i2, 0, -1, 3);
            }
            else
            {
                int k = (GameState.dialogFlags & 0x18) != 0 ? 128 - j - 7 : 15;

                sprite.drawWrapped(s, null, k, i2, 0, -1, 6);
            }

            if (flag && (GameState.dialogFlags & 0x200) != 0)
                return;

            if ((GameState.dialogFlags & 4) != 0
                    && (GameState.dialogFlags & 0x80) == 0)
                GameState.dialogIcon.setPosition(Sprite.lastTextX + 0, Sprite.lastTextY - 3);
        }
    }

    private static void handleInput()
    {
        // Key masks combine directional keys and their number-pad equivalents into move bits.
        if((GameState.keysHeld & 0x1092) != 0)
            GameState.moveFlags |= 1;
        if((GameState.keysHeld & 0x2248) != 0)
            GameState.moveFlags |= 2;
        if((GameState.keysHeld & 0x40e) != 0)
        {
            // The control layout swaps which key groups mean left and right.
            if(GameState.controlLayout == 0)
                GameState.moveFlags |= 4;
            else
                GameState.moveFlags |= 8;
        }
        if((GameState.keysHeld & 0xb80) != 0)
        {
            if(GameState.controlLayout == 0)
                GameState.moveFlags |= 8;
            else
                GameState.moveFlags |= 4;
        }

        if((GameState.keysHeld & 0x80000) != 0)
        {
            if(GameState.helperType == 2)
            {
                if(GameState.helperCount > 0)
                {
                    // Only one helper may be out at a time.
                    if(Sprite2.activeHelpers == 0)
                    {
                        GameEngine.playSound(-2);

                        GameState.helperCount--;
                        // Spawns a kind 0 or 1 helper at random; its screen position is set at
                        // once so it is drawn this frame.
                        spawnActor(2, -1, -1, GameState.random(100) < 50 ? 1 : 0);

                        GameState.lastActor.screenX = EntityAi.toScreenX(GameState.lastActor, GameState.lastActor.params[0]);
                        GameState.lastActor.screenY = EntityAi.toScreenY(GameState.lastActor, GameState.lastActor.params[1]);

                        Sprite2.activeHelpers++;
                    }
                    GameState.dirtyFlags |= 0x4000;
                }
                else
                {
                    enqueueMessage(GameState.getString(222), 64, 80, -2, 15, false);
                }
            }
            else if(GameState.helperType == 1
                    && GameState.gameMode != 13
                    && GameState.companion != null)
                EntityAi.updateIdle(GameState.companion);

            GameState.clearKeys();
        }

        if(GameState.gameMode == 13)
        {
            GameState.binocularsOn = false;
        }
        else if((GameState.keysPressed & 1) != 0 && GameState.gameMode != 22)
        {
            // Pressing key 1 in scope mode restarts the scope transition instead of toggling
            // binoculars; binoculars only toggle when their animation is at rest (0 or 10).
            if(GameState.scopeMode && GameState.scopeTransition == 60)
                GameState.scopeTransition = 0;
            else if(GameState.binocularsAnim <= 0 || GameState.binocularsAnim >= 10)
            {
                GameState.binocularsOn = !GameState.binocularsOn;
                GameState.scopeAmount = 0;
            }
        }
        updateInteraction();
        GameEngine.updateControls();
    }

    public static void paintWorld()
    {
        // The shake offsets the whole world by up to 3 pixels each way for one frame.
        if(GameState.shakeTime > 0)
        {
            GameState.shakeX = GameState.randomRange(-3, 3);
            GameState.shakeY = GameState.randomRange(-3, 3);

            GameState.graphics.translate(GameState.shakeX, GameState.shakeY);
        }

        Sprite2 sprite2 = GameState.actors;
        do {
            if (sprite2 == null)
                break;
            EntityAi.drawEntity(sprite2, GameState.graphics);
            sprite2 = sprite2.next;
        } while(true);

        GameEngine.paintEffects(GameState.graphics, null);

        GameState.overlayActor.paintOverlay();
        if(GameState.shakeTime > 0)
        {
            GameState.shakeTime--;

            GameState.graphics.translate(-GameState.shakeX, -GameState.shakeY);
            GameState.graphics.setColor(0);

            // cover the border uncovered by the shake offset
            if(GameState.shakeX >= 0)
                GameState.graphics.fillRect(0, 0, GameState.shakeX, 160);
            else
                GameState.graphics.fillRect(128 + GameState.shakeX, 0, -GameState.shakeX, 160);
            if(GameState.shakeY >= 0)
                GameState.graphics.fillRect(0, 0, 128, GameState.shakeY);
            else
                GameState.graphics.fillRect(0, 160 + GameState.shakeY, 128, -GameState.shakeY);

            GameState.shakeY = 0;
            GameState.shakeX = 0;
        }

        paintTarget();
        if(getCurrentScreen() == 4)
            GameState.sprites[22].paintFrame(0, 64, 149 + GameState.footerOffset, 0);
    }

    /**
     * Draws into a 128x160 back buffer, then copies it to the real target; the buffer is created
     * on first use.
     */
    public static void renderFrame()
    {
        Graphics graphics = GameState.graphics;
        if(GameState.bufferGraphics == null)
        {
            GameState.bufferImage = Image.createImage(128, 160);
            GameState.bufferGraphics = GameState.bufferImage.getGraphics();
        }
        GameState.graphics = GameState.bufferGraphics;
        Sprite.setGraphics(GameState.graphics);
        GameState.graphics.setClip(0, 0, 128, 144);
        if((GameState.dirtyFlags & 0x200) != 0)
        {
            GameState.graphics.setClip(0, 0, 128, 144);
            if(GameState.letterbox > 0)
            {
                // clip the world to the area between the letterbox bars
                int i = GameState.graphics.getClipX();
                int j = GameState.graphics.getClipY();
                int j1 = GameState.graphics.getClipWidth();
                int k1 = GameState.graphics.getClipHeight();
                int l1 = 0;
                int i2 = GameState.letterbox;
                int j2 = 128;
                int k2 = GameState.letterbox + (160 - 2 * GameState.letterbox);
                if(0 < i)
                    l1 = i;
                if(GameState.letterbox < j)
                    i2 = j;
                if(128 > i + j1)
                    j2 = i + j1;
                if(k2 > j + k1)
                    k2 = j + k1;
                GameState.graphics.setClip(l1, i2, j2 - l1, k2 - i2);
            }
            paintWorld();

            GameState.graphics.setClip(0, 0, 128, 160);

            paintHud(GameState.graphics);
            GameState.graphics.setClip(0, 0, 128, 144);
            GameState.paintOverlays(GameState.graphics);
            paintLetterbox();

            // The world repaint covered the dialog, so it is redrawn too.
            if(GameState.dialogState != 0)
                GameState.dirtyFlags |= 0x400;

            GameState.dirtyFlags &= 0xfffffdff;
        }
        if((GameState.dirtyFlags & 0x400) != 0)
        {
            paintDialogBox();

            GameState.dirtyFlags &= 0xfffffbff;
        }
        paintDialogImage();
        paintIdleHint();
        GameState.graphics = graphics;
        Sprite.setGraphics(GameState.graphics);

        if(GameState.bufferImage != null)
        {
            GameState.graphics.setClip(0, 0, 128, 160);
            GameState.graphics.drawImage(GameState.bufferImage, 0, 0, 0);
        }
    }

    public static void paintIdleHint()
    {
        if ((GameState.gameMode != -1) || (GameState.dialogState != 0) || GameState.pendingExitFlag) {
            return;
        }
        GameEngine.drawPanel(GameState.graphics, 0, 80, 9, 9, 40);

        GameState.font.setPalette(2);
        GameState.font.drawString(
                GameState.getString(40),
                64, 80, 3);

        GameState.font.setPalette(0);
    }

    public static void setShake(int height, int speed, int target)
    {
        GameState.letterbox = height;
        GameState.letterboxSpeed = speed;
        GameState.letterboxTarget = target;
    }

    /**
     * Moves the letterbox bars by speed each tick until they reach the target, then stops and
     * forces a full redraw. Shrinking bars force a world repaint every tick.
     */
    public static void updateShake()
    {
        if(GameState.letterboxSpeed == 0)
        {
            return;
        }

        if(GameState.letterboxSpeed < 0)
            GameState.dirtyFlags |= 0x200;

        GameState.letterbox += GameState.letterboxSpeed;

        if((GameState.letterbox > GameState.letterboxTarget && GameState.letterboxSpeed > 0) || (GameState.letterbox < GameState.letterboxTarget && GameState.letterboxSpeed < 0))
        {
            GameState.letterbox = GameState.letterboxTarget;
            GameState.letterboxSpeed = 0;
            GameState.dirtyFlags = -1;
        }
    }

    public static void paintLetterbox()
    {
        if(GameState.letterbox != 0)
        {
            GameState.graphics.setColor(0xff000000);
            GameState.graphics.fillRect(0, 0, 128, GameState.letterbox);
            GameState.graphics.fillRect(0, 160 - GameState.letterbox, 128, GameState.letterbox);
        }
    }

    public static void updateGame()
    {
        // Every 150 ticks, with a 25% chance, when at most half the herd less one is escaping.
        if(Sprite2.escapingCount <= Sprite2.herdSize / 2 - 1 && GameState.gameTicks % 150 == 0
                && GameState.random(100) < 25
                && getCurrentScreen() != 21)
        {
            // bring one inactive boss actor in from outside the screen
            for(Sprite2 sprite2 = GameState.actors; sprite2 != null; sprite2 = sprite2.next)
            {
                if(sprite2.type != 17 || sprite2.active)
                    continue;
                sprite2.setMode(0);

                int l = EntityAi.adjustDirection(sprite2.params[6]);
                int k;
                // Picks random positions until the clamped spot is off screen (screen x outside
                // 0..127).
                do
                {
                    // A random offset across twice the lane half width, centred on 128 and signed
                    // by the lane direction.
                    k = (GameState.randomRange(0, 2 * Sprite2.laneHalfWidth[sprite2.params[6]]) - 128) * l;

                    sprite2.params[0] = EntityAi.toWorldX(sprite2, k);
                    sprite2.screenX = k;

                    sprite2.params[0] = EntityAi.toWorldX(sprite2, Sprite2.lanes[sprite2.params[6]].clampX(sprite2, k, sprite2.params[1], 3));

                    sprite2.screenX = EntityAi.toScreenX(sprite2, sprite2.params[0]);
                }
                while (k >= 0 && k < 128);
                sprite2.active = true;
                break;
            }
        }
        // Per-frame flags are cleared and rebuilt from the actor list below.
        for(int i = 0; i < 4; i++)
            GameState.laneAlert[i] = false;

        GameState.bossPresent = false;
        GameState.targetInRange = false;
        GameState.targetFlagged = false;
        for(Sprite2 sprite2_1 = GameState.actors; sprite2_1 != null; sprite2_1 = sprite2_1.next)
        {
            boolean flag = sprite2_1.visible;

            if((sprite2_1.type == 2 || sprite2_1.type == 17) && sprite2_1.active && flag)
            {
                if(sprite2_1.type == 2 && sprite2_1.isAlert())
                    GameState.laneAlert[sprite2_1.params[6]] = true;

                if(GameState.companion != null && GameState.companion.state != 3 && GameState.companion.state != 7)
                {
                    int i1 = GameState.companion.params[6];

                    // A companion moving between lanes looks one lane closer to its link.
                    if(GameState.companion.state == 1 && GameState.companion.link != null && i1 != GameState.companion.link.params[6])
                    {
                        i1 += i1 >= GameState.companion.link.params[6] ? -1 : 1;
                    }
                    if(sprite2_1.params[6] == i1 && (GameState.companion.link == null || GameState.companion.link.type == 11))
                    {
                        GameState.companion.link = sprite2_1;
                        Sprite2.companionFlip = !sprite2_1.alive;
                    }
                }
            }
            if(sprite2_1.type == 17 && sprite2_1.active)
            {
                if(flag)
                    GameState.bossPresent = true;
                if(sprite2_1.params[31] == 1 && flag)
                {
                    GameState.targetFlagged = true;
                    GameState.dirtyFlags |= 0x10;
                }
            }
            if(!GameState.targetInRange && sprite2_1.isAnimal && sprite2_1.alive && sprite2_1.isInRange(2560, 2560))
                GameState.targetInRange = true;
        }

        // All actors think before any updates, so decisions use the same frame's state.
        GameState.updateWorld();
        for(Sprite2 sprite2_2 = GameState.actors; sprite2_2 != null; sprite2_2 = sprite2_2.next)
            sprite2_2.think();

        for(Sprite2 sprite2_3 = GameState.actors; sprite2_3 != null; sprite2_3 = sprite2_3.next)
            sprite2_3.update();

        GameState.weaponActor.update();
        GameState.arrowActor.update();

        GameState.sortActors();

        GameState.aimTarget = GameState.findTarget(false, -1);

        GameState.overlayActor.updateOverlay();
        if (GameState.appState == 11)
            GameEngine.updatePointer();
    }

    /**
     * Creates an actor from spawn data. For type 2, k2 picks one of four range bands (negative
     * picks at random); bands 2 and 3 get 100 in params 17 and 18, others 75.
     */
    public static Sprite2 spawnActor(int n, int i2, int j2, int k2)
    {
        short aword0[] = EntityAi.buildSpawnData(n, i2, j2);

        new Sprite2(aword0);

        switch(n)
        {
            case 2:
                if(k2 < 0)
                    k2 = GameState.random(4);
                GameState.lastActor.params[19] = k2 >= 2 ? 1 : 0;
                int k3 = 0;
                if(GameState.region == 2)
                    k3 = 1;
                // Kinds 1 and 2 draw from the same range.
                switch(k2)
                {
                    case 0:
                        GameState.lastActor.params[16] = GameState.randomRange(GameState.helperRanges[k3][0], GameState.helperRanges[k3][1] - 1);
                        break;

                    case 1:
                        GameState.lastActor.params[16] = GameState.randomRange(GameState.helperRanges[k3][1], GameState.helperRanges[k3][2] - 1);
                        break;

                    case 2:
                        GameState.lastActor.params[16] = GameState.randomRange(GameState.helperRanges[k3][1], GameState.helperRanges[k3][2] - 1);
                        break;

                    case 3:
                        GameState.lastActor.params[16] = GameState.randomRange(GameState.helperRanges[k3][2], GameState.helperRanges[k3][3]);
                        break;

                    default:
                        break;
                }
                if(GameState.lastActor.params[19] == 1)
                {
                    GameState.lastActor.params[17] = 100;
                    GameState.lastActor.params[18] = 100;
                }
                else
                {
                    GameState.lastActor.params[17] = 75;
                    GameState.lastActor.params[18] = 75;
                }
                if(GameState.region == 2)
                    GameState.lastActor.params[19] = 1;

                if(k2 == 1)
                    Sprite2.typeOneSpawns++;
                else
                    Sprite2.otherSpawns++;

                break;

            default:
                break;
        }

        GameState.lastActor.screenX = EntityAi.toScreenX(GameState.lastActor, GameState.lastActor.params[0]);

        return GameState.lastActor;
    }

    public static void setPosition(int n, int s)
    {
        if(GameState.cameraTarget == n)
            return;
        GameState.cameraTarget = n;
        GameState.cameraParam = s;
    }

    private static boolean isInPlayableState()
    {
        // True only during normal play in app state 11 with hints on and no cutscene, scope or
        // flagged target.
        if(GameState.hintsEnabled && GameState.gameMode != 13 && !GameState.targetFlagged && !Sprite2.cutsceneActive && GameState.gameMode != -1 && GameState.appState == 11)
            return true;
        return false;
    }

    public static void paintStats()
    {
        if(GameState.appState == 15)
            return;

        // frameCounter runs every tick, gameTicks only while a mode is active.
        GameState.frameCounter++;

        if(GameState.gameMode != -1)
            GameState.gameTicks++;

        updateShake();
        updateDialog();
        GameState.moveFlags &= 0xfffffff0;
        GameState.shotFired = false;
        GameState.shotHitAnimal = false;
        // Clears last frame's hit list before new shots collect hits.
        for(int k3 = 0; k3 < GameState.hitCount; k3++)
            GameState.hitList[k3] = null;

        if(GameState.gameMode != -1)
        {
            if(GameState.pendingExitTimer <= -1)
                handleInput();
            if(isInPlayableState() && (GameState.keysPressed & 0x8000) != 0)
            {
                GameState.setState(14);
                return;
            }

            // After 300 ticks in which firing is possible, an idle dialog opens and the counter
            // restarts.
            if(canFire())
            {
                GameState.hintActive = true;
                if(GameState.stepCounter >= 300)
                {
                    GameState.idleTimeout = true;
                    GameState.setState(12);

                    showDialog(223, 80, 38, 7);
                    GameState.stepCounter = 0;
                }

                GameState.stepCounter++;
            }

            // About 1 tick in 100 plays a region ambient sound; region 2 uses sound -2.
            if(GameState.random(100) < 1)
            {
                int i1 = -1;
                switch(GameState.region)
                {
                    case 0:
                        i1 = 8;
                        break;

                    case 1:
                        i1 = 9;
                        break;

                    case 2:
                        i1 = -2;
                        break;

                    default:
                        break;
                }

                if(i1 != -1)
                {
                    GameEngine.playSound(i1);
                    GameEngine.setSoundVolume(i1, 200);
                }
            }

            updateGame();
        }

        updateTimers();

        if(GameState.meterTarget < GameState.meterShown)
            GameState.meterShown -= 2;

        GameEngine.updateEffects();
        GameState.musicTimer -= 1L;
        if(GameState.musicTimer < 0L)
        {
            // The music alternates between silence and the level track every 100 to 150 ticks.
            GameState.currentTrack = GameState.currentTrack != 0 ? 0 : GameState.musicTrack;
            updateMusic();
            GameState.musicTimer = GameState.randomRange(100, 150);
        }
        if(isDialogIdle() && GameState.appState != 14)
            GameState.dirtyFlags |= 0x200;
    }

    public static boolean isDialogIdle()
    {
        if(GameState.dialogState != 0 && GameState.dialogState != 4 && GameState.dialogState != 3)
            return false;
        else
            return true;
    }

    private static void beginCharge()
    {
        GameState.reloading = true;

        // Reload time is scaled by reloadSpeed in 8.8: 256 is normal, 512 halves the time.
        GameState.reloadTimer = (GameState.reloadTime[GameState.currentWeapon] << 8) / GameState.reloadSpeed;

        if(GameState.scopeMode)
            GameState.scopeMode = false;

        if(GameState.currentWeapon != 4)
            GameState.reloadSoundPending = true;

        enqueueMessage(GameState.getString(206), 64, GameState.player.screenY + 25, 1, 30, false);
    }

    /**
     * Selects weapon w; w1 is the weapon held before. Nothing happens when they match.
     */
    public static void setScreen(int w, int w1)
    {
        GameState.currentWeapon = w;

        if(w1 != GameState.currentWeapon)
        {
            GameState.weaponSwitching = true;
            GameState.weaponSwitchTicks = 0;

            // With reserve, an empty clip starts a reload; with no reserve and an empty clip a
            // message says so.
            if(GameState.reserveAmmo[GameState.currentWeapon] > 0)
                GameState.reloading = GameState.clipAmmo[GameState.currentWeapon] == 0;
            else if(GameState.clipAmmo[GameState.currentWeapon] == 0)
                enqueueMessage(GameState.getString(214), 64, GameState.player.screenY + 25, 1, 30, false);

            GameState.flashMessageId = 0;
            GameState.flashMessageTimer = 0;

            enqueueMessage((new StringBuffer()).append(GameState.getString(221)).append(" ").append(GameState.getString(220)).append(": ").append(GameState.getString(224 + GameState.currentWeapon)).toString(), 64, 80, 1, 30, true);

            boolean flag = GameState.scopeMode;
            GameState.scopeMode = GameState.currentWeapon == 2 && !GameState.reloading;
            // The scope caps aim speed at 100 in 8.8 fixed point.
            if(GameState.scopeMode && GameState.aimSpeed > 100 << 8)
                GameState.aimSpeed = 100 << 8;
            if(flag != GameState.scopeMode)
                GameState.scopeTransition = 60;
            if(GameState.reloading)
                beginCharge();
            GameState.clearKeys();
            GameState.dirtyFlags |= 1;
        }
    }

    private static void updateInteraction()
    {
        if((GameState.keysReleased & 0x40000) != 0)
            GameState.resetAim();
        if(GameState.weaponSwitching && GameState.weaponSwitchTicks >= 5)
        {
            GameState.weaponSwitching = false;

            GameState.dirtyFlags |= 8;
        }
        if(GameState.scopeTransition < 60)
        {
            // The transition runs 60 ticks: the amount falls to 0 near the middle (ticks 23 to 37)
            // and rises back, e.g. tick 0 gives 76.
            int i = GameState.abs(30 - GameState.scopeTransition) - 7;
            if(i < 0) i = 0;

            GameState.scopeAmount = (i * 100) / 30;
            GameState.scopeTransition++;
        }
        else if(GameState.scopeAmount < 100)
            GameState.scopeAmount += 10 << 7;
        // Holding fire for 2560/reloadSpeed ticks (10 at normal speed) reloads a partly filled
        // clip.
        if((GameState.keysHeld & 0x4020) != 0 && !GameState.reloading)
        {
            // holding fire starts a reload
            if((GameState.keysPressed & 0x4020) != 0)
                GameState.reloadTimer = 2560 / GameState.reloadSpeed;
            GameState.reloadTimer--;
            if(GameState.reloadTimer <= 0)
            {
                if(GameState.clipAmmo[GameState.currentWeapon] < GameState.clipSize[GameState.currentWeapon] && GameState.reserveAmmo[GameState.currentWeapon] > 0)
                    beginCharge();
                GameState.clearKeys();
            }
        }
        if((GameState.keysReleased & 0x4020) != 0)
        {
            int j = GameState.getAimTarget(GameState.player.screenX, GameState.player.screenY);

            if((GameState.binocularsOn || (GameState.reloading && j != 0)))
            {
                if(GameState.binocularsOn && (GameState.binocularsAnim <= 0 || GameState.binocularsAnim >= 10))
                    GameState.binocularsOn = false;
            }
            else
            {
                // -1 is an actor to interact with, 0 the companion, any other value a shot.
                switch(j)
                {
                    case -1:
                        switch(GameState.aimTarget.type)
                        {
                            case 26:
                                if(getCurrentScreen() == 7)
                                {
                                    if((GameState.aimTarget.flags & 0x400) != 0)
                                        GameState.dialogTextId = 137;
                                    else
                                        GameState.dialogTextId = 136;
                                    GameState.aimTarget.flags |= 0x200;
                                    GameState.setState(12);
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    case 0:
                        if(GameState.companion != null)
                            EntityAi.updateIdle(GameState.companion);
                        break;

                    default:
                        if(GameState.clipAmmo[GameState.currentWeapon] > 0)
                        {
                            GameState.scopeTransition = 60;
                            fireWeapon();
                        }

                        if(GameState.clipAmmo[GameState.currentWeapon] == 0)
                        {
                            if(GameState.gameMode == 22 && GameState.reserveAmmo[GameState.currentWeapon] == 0)
                            {
                                // The bonus round never runs dry: an empty weapon refills to 99
                                // and reloads.
                                GameState.reserveAmmo[GameState.currentWeapon] = 99;

                                beginCharge();
                                enqueueMessage(GameState.getString(171), 64, 80, 1, 30, true);
                                break;
                            }
                            if(GameState.reserveAmmo[GameState.currentWeapon] > 0)
                            {
                                beginCharge();
                                break;
                            }

                            enqueueMessage(GameState.getString(214), 64, GameState.player.screenY + 25, 1, 30, false);

                            GameState.resetAim();
                        }
                        break;
                }
            }
        }

        if(GameState.reloading)
        {
            // Moves one round from reserve to clip each reload period until the clip is full or
            // reserve is empty.
            if(GameState.clipAmmo[GameState.currentWeapon] < GameState.clipSize[GameState.currentWeapon] && GameState.reserveAmmo[GameState.currentWeapon] > 0)
            {
                GameState.reloadTimer--;
                if(GameState.reloadTimer <= 0)
                {
                    GameState.reserveAmmo[GameState.currentWeapon]--;
                    GameState.clipAmmo[GameState.currentWeapon]++;
                    if(GameState.reloadSoundPending)
                    {
                        GameEngine.queueSound(-2);

                        GameState.reloadSoundPending = false;
                    }
                    GameState.reloadTimer = (GameState.reloadTime[GameState.currentWeapon] << 8) / GameState.reloadSpeed;
                }
            } else
            {
                GameState.reloading = false;

                GameState.scopeMode = GameState.currentWeapon == 2;

                GameState.dirtyFlags |= 0xc;
            }
        }
        if(GameState.shotCooldown > 0)
        {
            GameState.shotCooldown--;
        }
        else
        {
            if(GameState.binocularsOn && GameState.binocularsAnim < 10)
                GameState.binocularsAnim += 2;
            else if(!GameState.binocularsOn && GameState.binocularsAnim > 0)
                GameState.binocularsAnim -= 2;
        }
    }

    private static void fireWeapon()
    {
        if(GameState.weaponActor.active)
            GameState.weaponActor.playAction(1);

        if(GameState.currentWeapon != 2 && GameState.currentWeapon != 4)
            GameEngine.spawnShellCasing(GameState.hudSide == 0 ? 40 : 60, 159, GameState.hudSide != 0);

        int id;

        switch(GameState.currentWeapon)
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

        GameEngine.playSound(id);

        GameState.shotFired = GameState.currentWeapon != 4;

        GameState.clipAmmo[GameState.currentWeapon]--;

        GameState.dirtyFlags |= 4;

        // Applies the shot to what is hit; returns whether any animal was in range.
        GameState.shotHitAnimal = hasAmmo2(true);

        // a miss while an animal was in range
        if(!GameState.frenzyMode && !GameState.shotHitAnimal && (GameState.targetInRange || GameState.levelPhase == 73 || GameState.gameMode == 22))
        {
            if(GameState.gameMode == 22)
            {
                finishStage();
            }
            if(!GameState.shotFired)
                if(GameState.aimTarget != null && GameState.aimTarget.type == 2 && GameState.aimTarget.alive && !GameState.aimTarget.isDying())
                    GameState.aimTarget.playAction(2);

            GameState.missCount++;

            enqueueMessage(GameState.getString(207), GameState.player.screenX, GameState.player.screenY - 20, -2, 15, false);
        }
        switch(GameState.currentWeapon)
        {
            default:
                break;

            case 4:
                GameState.shotCooldown = 1;
                break;

            case 1:
                GameState.shotCooldown = 5;
                break;

            case 2:
                GameState.shotCooldown = 10;
                break;

            case 3:
                GameState.shotCooldown = 6;
                break;

            case 0:
                GameState.shotCooldown = 2;
                break;
        }
        GameState.shotCount++;
    }

    public static void scheduleExit(boolean flag, int i, int j)
    {
        if(GameState.pendingExitTimer < 0)
        {
            GameState.pendingExitTimer = j;
            GameState.pendingExitState = i;
            GameState.pendingExitFlag = flag;
        }
    }

    public static int getCurrentScreen()
    {
        // Modes 13, 14 and -1 are overlays; the underlying mode is in savedMode.
        return GameState.gameMode != 13 && GameState.gameMode != -1 && GameState.gameMode != 14 ? GameState.gameMode : GameState.savedMode;
    }

    public static int findSlot(int i) {
        int j = 0;
        for(j = 0; j < GameState.slotCount && GameState.slots[j][2] != i; j++);
        if(j < GameState.slotCount)
        {
            return j;
        } else
        {
            return -1;
        }
    }

    public static int getSlotOffset(int i)
    {
        short word0 = GameState.slots[i][3];
        int j = Sprite2.projectX((GameState.slots[i][0] << 8), word0);

        // Wraps the projected x into 0..2*halfWidth even when negative: with width 100, -30 gives
        // 70.
        return ((j % (Sprite2.laneHalfWidth[word0] * 2)) + Sprite2.laneHalfWidth[word0] * 2) % (Sprite2.laneHalfWidth[word0] * 2);
    }

    public static int getSlotValue(int i)
    {
        return Sprite2.projectY(GameState.slots[i][1] << 8, GameState.slots[i][3]);
    }

    private static boolean canFire()
    {
        return GameState.gameMode != -1 && GameState.gameMode != 13 && (getCurrentScreen() != 7 || GameState.goalActor != null || GameState.specialActor != null && (GameState.specialActor.flags & 0x200) != 0 && (GameState.specialActor.flags & 0x400) == 0) && GameState.hintsEnabled && Sprite2.activeHelpers <= 0 && Sprite2.escapingCount <= 0 && (GameState.helperType != 2 || GameState.helperCount <= 0);
    }

    private static boolean hasAmmo()
    {
        return GameState.gameMode != -1 && GameState.gameMode != 13 && (getCurrentScreen() != 10 || GameState.goalCounts[0] < GameState.goalCount) && Sprite2.activeHelpers <= 0 && GameState.helperType == 2 && GameState.helperCount > 0;
    }

    public static void setOverlay(int i, int j)
    {
        GameState.overlayActor.animLoops = -1;
        GameState.overlayActor.setAnim(0);
        GameState.overlayActor.setPosition(i, j);
        GameState.overlayActor.active = true;
    }

    public static boolean allSlotsEmpty()
    {
        for(int i = 0; i < 5; i++)
            if((GameState.weaponMask & (1 << i)) != 0 && (GameState.reserveAmmo[i] > 0 || GameState.clipAmmo[i] > 0))
                return false;
        return true;
    }

    /**
     * Shot power: weapon 1 has 3, weapons 0 and 2 have 1, others 2. With f set each hit uses up
     * power until none is left; without it types 11, 12 and 13 stop the scan.
     */
    public static boolean hasAmmo2(boolean f)
    {
        int power = 1;

        if(GameState.currentWeapon == 0 || GameState.currentWeapon == 2)
            power = 1;
        else if(GameState.currentWeapon == 1)
            power = 3;
        else
            power = 2;

        GameState.collectHits(GameState.player.screenX, GameState.player.screenY, GameState.weaponRange[GameState.currentWeapon]);

        boolean flag = false;

        for(int i = 0; i < GameState.hitCount; i++)
        {
            if(GameState.hitList[i].isAnimal)
                flag = true;

            if(f)
            {
                power = GameState.hitList[i].applyShot(GameState.player.screenX, GameState.player.screenY, power, GameState.weaponRange[GameState.currentWeapon]);
                if(power <= 0)
                    break;
                continue;
            }
            if(GameState.hitList[i].type == 11 || GameState.hitList[i].type == 13 || GameState.hitList[i].type == 12)
                break;
        }

        return flag;
    }

    public static void paintTitle(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);

        GameState.titleFont.setPalette(4);

        String s = GameState.getString(23);
        GameState.titleFont.wrapText(s, 128);
        GameState.titleFont.drawWrapped(s, null, 64, 46, 0, -1, 17);
        GameState.titleFont.setPalette(4);

        if(GameState.clock % 8 < 4)
            GameState.titleFont.drawString(GameState.getString(246), 64, 100, 17);

        GameEngine.paintSoftkeys(58, 58);
    }

    public static void handleTitleKey()
    {
        if(GameState.keysPressed != 0)
        {
            GameEngine.resetInput();
            if(Options.hasSave)
            {
                GameEngine.showScreen(8);
                return;
            }
            GameState.setState(5);
        }
    }

    public static boolean canShowWarning()
    {
        if(
                GameState.pendingExitTimer == -1
                        && GameState.gameMode != -1
                        && GameState.appState != 16
                        && GameState.appState != 25)
            return true;
        return false;
    }

    public static void handleBack()
    {
        if(GameState.dialogState == 0)
        {
            if((GameState.keysPressed & 0x14020) != 0)
            {
                GameState.dialogText = null;
                returnToMenu();
                return;
            }
            if((GameState.keysPressed & 0x8000) != 0)
            {
                GameEngine.pauseSounds();

                GameState.setState(15);
                GameEngine.openMenu(GameState.pauseMenuItems, 2);
            }
        }
        else
            updateDialog();
    }

    public static void paintProgress()
    {
        renderFrame();
        if(GameState.dialogState != 0)
            return;

        GameEngine.drawPanel(GameState.graphics, 0, 80, 9, 9, 70);

        GameState.drawStatLine(59, 252, (new StringBuffer()).append("").append(GameState.shotCount).toString());
        // Accuracy in percent; 0 shots gives 0 so there is no divide by zero.
        int i = GameState.shotCount != 0 ? ((GameState.shotCount - GameState.missCount) * 100) / GameState.shotCount : 0;
        GameState.drawStatLine(67, 187, (new StringBuffer()).append("").append(i).append("%").toString());

        GameState.drawStatLine(75, 256, formatMoney(GameState.score));
        GameState.drawStatLine(83, 173, (new StringBuffer()).append("").append(GameState.bestCombo).toString());
        GameState.drawStatLine(91, 174, formatMoney(GameState.bestScore));
    }

    public static void processWave()
    {
        if(GameState.combo > GameState.bestCombo)
        {
            GameState.bestCombo = GameState.combo;
        }
        if(GameState.score >= GameState.targetScore)
        {
            if(GameState.score >= GameState.bestScore)
            {
                GameState.bestScore = GameState.score;
            }
            GameState.round++;
            showDialog(195, 80, 38, 7);

            GameEngine.onStageCleared();
            GameState.setState(25);
        }
        else if(GameState.gameTicks >= GameState.timeLimit)
        {
            showDialog(196, 80, 38, 7);
            GameState.setState(25);
        }
        // When frenzy's swap timer runs out the combo is reset.
        if(GameState.frenzyMode && GameState.swapTimer-- == 0)
        {
            resetStage();
            enqueueMessage(
                    GameState.getString(
                            170),
                    64, 80, 1, 30, true);
        }

        if(!GameState.frenzyMode && GameState.swapTimer-- <= 0)
        {
            // replace two decoys by moving targets
            for(int i = 0; i < 2; i++)
            {
                int j = 0; int l = 5;
                // Tries up to 5 random decoys that are neither moving (0x200) nor taken (0x800);
                // if all fail, this pass is skipped.
                do
                {
                    j = GameState.random(GameState.decoyCount);
                    l--;
                }
                while(((GameState.decoys[j].flags & 0x200) != 0 || (GameState.decoys[j].flags & 0x800) != 0) && l > 0);

                if(l > 0)
                {
                    int k = -1;
                    int k1 = -1;

                    // Finds up to two other free decoys in the same lane as possible destinations.
                    for(int i1 = 0; i1 < GameState.decoyCount; i1++)
                    {
                        if((GameState.decoys[i1].flags & 0x200) == 0
                                &&
                                (GameState.decoys[i1].flags & 0x800) == 0
                                && i1 != j
                                && GameState.decoys[i1].params[6] == GameState.decoys[j].params[6])
                        {
                            if(k != -1)
                            {
                                k1 = i1;
                                break;
                            }

                            k = i1;
                        }
                    }

                    if(k == -1)
                    {
                        return;
                    }

                    if(k1 == -1)
                        k1 = k;
                    short word0 = 39;
                    short aword0[] = {
                            -1, -1, (short)(GameState.decoys[j].params[0] >> 8), (short)((GameState.decoys[j].params[1] >> 8) + 1), word0, -1, -1, -1, 0,
                            0, 7, (short)GameState.decoys[j].params[6]
                    };
                    new Sprite2(aword0);
                    GameState.lastActor.params[14] = GameState.decoys[j].params[14];
                    deactivateActor(j);
                    EntityAi.setBaseAnimation(GameState.lastActor, GameState.lastActor.params[13], GameState.lastActor.looping);

                    // The mover links to either destination with equal chance; both are marked
                    // taken.
                    k1 = GameState.random(100) >= 50 ? k1 : k;
                    GameState.lastActor.link = GameState.decoys[k1];
                    GameState.decoys[j].flags |= 0x800;
                    GameState.decoys[k1].flags |= 0x800;
                }
            }

            GameState.swapTimer = 150;
        }
        else if(GameState.spawnTimer-- <= 0)
        {
            for(int j1 = 0; j1 < 2; j1++)
            {
                int i1 = 0;

                if(GameState.pairTimer <= 0)
                {
                    // Without a pair pending, the first decoy flagged 0x400 and not taken is used.
                    for(i1 = 0; i1 < GameState.decoyCount && ((GameState.decoys[i1].flags & 0x400) == 0 || (GameState.decoys[i1].flags & 0x800) != 0); i1++);
                    if(i1 == GameState.decoyCount)
                        i1 = -1;
                } else
                {
                    int i2 = 5;

                    do
                    {
                        i1 = GameState.random(GameState.decoyCount);
                        i2--;
                    }
                    while(((GameState.decoys[i1].flags & 0x800) != 0 || (GameState.decoys[i1].flags & 0x100) != 0) && i2 > 0);

                    if(i2 <= 0)
                        i1 = -1;
                }
                if(i1 != -1)
                {
                    int j2 = GameState.decoys[i1].params[6];
                    short word1 = 39;
                    short aword2[] = {
                            -1, -1, (short)(GameState.decoys[i1].params[0] >> 8), (short)((GameState.decoys[i1].params[1] >> 8) + 1), word1, -1, -1, -1, 0,
                            0, 7, (short)j2
                    };
                    Sprite2 sprite = new Sprite2(aword2);
                    GameState.lastActor.params[14] = GameState.decoys[i1].params[14];
                    deactivateActor(i1);

                    EntityAi.setBaseAnimation(GameState.lastActor, GameState.lastActor.params[13], GameState.lastActor.looping);
                    GameState.decoys[i1].flags |= 0x800;

                    // A paired spawn adds a second actor entering from the opposite screen edge,
                    // linked both ways; only one pair every 300 ticks.
                    if(GameState.pairTimer <= 0)
                    {
                        int k2 = (sprite.flags & 1) == 0 ? 128 : 0;
                        short word2 = 43;
                        short aword3[] = {
                                -1, -1, (short)((Sprite2.laneWorldX(k2, j2)) >> 8), (short)((Sprite2.laneWorldY(0, j2)) >> 8), word2, -1, -1, -1, 0,
                                0, 8, (short)j2
                        };
                        new Sprite2(aword3);

                        GameState.lastActor.link = sprite;
                        sprite.link = GameState.lastActor;

                        GameState.pairTimer = 300;

                        break;
                    }
                }
            }

            GameState.spawnTimer = !GameState.frenzyMode ? 50 : 2;
        }
        GameState.pairTimer--;
    }

    private static void addActor(short aword0[])
    {
        GameState.decoys[GameState.decoyCount] = new Sprite2(aword0);

        if((aword0[9] & 0x10) != 0)
            GameState.decoys[GameState.decoyCount].active = false;
        else
            GameState.decoys[GameState.decoyCount].flags |= 4;

        GameState.decoyCount++;
    }

    public static void deactivateActor(int i)
    {
        if(GameState.decoys[i].active)
        {
            GameState.decoys[i].flags &= 0xfffffffb;
            GameState.decoys[i].setAnim(GameState.decoys[i].params[14] == 0 ? 24 : 11);

            GameState.decoys[i].looping = false;
        }
    }

    public static void resetActor(int i)
    {
        GameState.decoys[i].setAnim(GameState.decoys[i].params[14] == 0 ? 25 : 12);

        GameState.decoys[i].looping = false;
        GameState.decoys[i].flags &= 0xfffff7ff;
    }

    public static int findNearest(int x, int y, int i)
    {
        int i2 = 16384;

        int k = -1;

        for(int j = 0; j < GameState.decoyCount; j++)
        {
            int l;
            if((l = GameState.distance(x, y, GameState.decoys[j].screenX, GameState.decoys[j].screenY)) < i2 && i == GameState.decoys[j].params[6])
            {
                i2 = l;

                k = j;
            }
        }

        return k;
    }

    /**
     * Awards the current combo level's points; level 2 doubles reload speed, level 4 doubles the
     * points once and adds 10 seconds, level 6 starts frenzy.
     */
    public static void advanceStage()
    {
        int cz = GameState.comboPoints[GameState.comboLevel];

        GameState.combo++;

        GameState.score += cz;

        enqueueMessage(formatMoney(cz), GameState.player.screenX, GameState.player.screenY, -2, 15, false);

        if(!GameState.frenzyMode)
        {
            if(GameState.comboLevel == 2)
            {
                enqueueMessage(GameState.getString(166), 64, 80, 1, 30, true);
                GameState.reloadSpeed = 512;
            } else
            if(GameState.comboLevel == 4)
            {
                GameState.score += cz;
                enqueueMessage(GameState.getString(168), 64, 80, 1, 30, true);

                GameState.timeLimit += 100;
                GameState.scoreMultiplier = 2;
            } else
            if(!GameState.frenzyMode && GameState.comboLevel == 6)
            {
                enqueueMessage(GameState.getString(169), 64, 80, 1, 30, true);
                GameState.frenzyMode = true;
                GameState.spawnTimer = 2;

                GameState.swapTimer = 100;
            }
            // The combo level stops at the last entry of comboPoints.
            if(GameState.comboLevel < GameState.comboPoints.length - 1)
                GameState.comboLevel++;
        }
        GameState.decoyHits++;
    }

    private static void resetStage()
    {
        if(GameState.combo > GameState.bestCombo)
        {
            GameState.bestCombo = GameState.combo;
        }
        GameState.combo = 0;

        GameState.comboLevel = 0;

        GameState.reloadSpeed = 256;

        GameState.scoreMultiplier = 1;

        GameState.frenzyMode = false;

        GameState.spawnTimer = 50;

        GameState.swapTimer = 150;
    }

    private static void finishStage()
    {
        if(GameState.combo > GameState.bestCombo)
        {
            GameState.bestCombo = GameState.combo;
        }

        GameState.combo = 0;

        // Above level 2 a miss drops all combo bonuses; at or below, only the level resets.
        if(GameState.comboLevel > 2)
        {
            resetStage();

            enqueueMessage(GameState.getString(172), 64, 80, 1, 30, true);
        }
        else
            GameState.comboLevel = 0;
    }

    /**
     * Reads 32 bits of the mask starting at bit i across two words. When i is a multiple of 32 the
     * shift by 32 is a shift by 0 in Java, so the next word is ORed in whole.
     */
    private static int readBits(int i) {
        return GameState.loadMask[i / 32] >>> (i % 32) | (GameState.loadMask[(i / 32) + 1] << (32 - (i % 32)));
    }

    public static void paintLoading()
    {
        switch(GameState.loadStage)
        {
            default:
                break;

            case 0:
                if(GameState.activeProfile == -1)
                {
                    GameState.appVersion = ((MIDlet) (GloftHUNT.instance)).getAppProperty(GameState.versionKey);
                    GameState.scoreMultiplier = 1;
                    GameState.loadPhase = 1;
                    GameState.backgroundImage = null;
                    GameState.overlayImage = null;
                    Options.load();

                    if(!Options.hasSave)
                    {
                        for(int j = 0; j < GameState.mainMenuItems.length; j++)
                        {
                            int i = GameState.mainMenuItems[j];
                            if(i != 8)
                                continue;
                            GameState.mainMenuItems[j] |= 0x20000;

                            break;
                        }
                    }
                }

                GameState.openArchive("/su", true, -1L);

                if(GameState.activeProfile == -1)
                {
                    GameState.loadTextBank(GameState.readEntry(7));
                    GameState.loadSettingsData(GameState.readEntry(6));

                    GameState.configData = GameState.readEntry(8);

                    GameState.sprites[2] = new Sprite();
                    GameState.sprites[2].load(GameState.readEntry(2), 0);
                    GameState.sprites[2].cacheFrames(0, 0, -1, -1);
                }
                // horizontal fade strip
                int ai[] = new int[896];
                for(int i1 = 0; i1 < 128; i1++)
                {
                    int alpha;
                    if(i1 >= 25)
                        alpha = 0 | 255 - (255 * (i1 - 25)) / 103 << 24;
                    else
                        alpha = 0 | 0xff000000;
                    for(int j2 = 0; j2 < 7; j2++)
                    {
                        int l1 = j2 * 128;
                        ai[l1 + i1] = alpha;
                    }
                }

                GameState.fadeImage = Image.createRGBImage(ai, 128, 7, true);

                if(GameState.fontImages[0] == null)
                    GameState.loadFont(0, GameState.readEntry(3), GameState.fontPalettes[4]);

                GameState.closeArchive();

                GameState.hintText = GameState.getString(0);

                GameState.stepCounter = 3;
                for(int j1 = 0; j1 < GameState.loadMask.length; j1++)
                {
                    GameState.loadMask[j1] = 0;
                }
                // Banks 3 to 13 that are not loaded yet are marked to load.
                for(int k1 = 3; k1 < 14; k1++)
                {
                    if(GameState.sprites[k1] == null)
                    {
                        GameState.loadMask[k1 / 32] |= 1 << (k1 % 32);
                    }
                }

                if(GameState.sprites[51] == null)
                {
                    GameState.loadMask[1] |= 0x80000;
                }

                if(GameState.sprites[17] == null) {
                    GameState.loadMask[0] |= 0x20000;
                }

                GameState.loadSteps = computeProgress();

                GameState.loadStage = 100;
                break;

            case 1:
                // Skips unmarked banks, loads the next marked one, and ends after bank 56.
                for(; GameState.stepCounter < 56 && (GameState.loadMask[GameState.stepCounter / 32] & (1 << (GameState.stepCounter % 32))) == 0; GameState.stepCounter++);

                loadSprite();

                if(GameState.stepCounter++ == 56)
                {
                    GameState.closeArchive();

                    GameState.loadStage = 2;
                    GameState.stepCounter = 0;
                }
                break;

            case 2:
                for(; GameState.stepCounter < 56 && (GameState.loadMask[GameState.stepCounter / 32] & (1 << (GameState.stepCounter % 32))) == 0; GameState.stepCounter++);

                if(GameState.stepCounter < 56)
                    loadLevel(GameState.stepCounter);

                if(GameState.stepCounter++ >= 56)
                    GameState.loadStage++;
                break;

            case 3:
                GameState.bufferGraphics.setClip(0, 0, 128, 160);
                GameState.bufferGraphics.setColor(0xff000000);
                GameState.bufferGraphics.fillRect(0, 0, 128, 160);

                if(GameState.menuLogo == null)
                {
                    GameState.menuLogo = new Sprite2(0, 9, 0, 0);
                    GameState.menuLogo.setAnim(0);
                    GameState.menuArrowDown = new Sprite2(0, 10, 0, 0);
                    GameState.menuArrowDown.setAnim(2);
                    GameState.menuArrowUp = new Sprite2(0, 10, 0, 0);
                    GameState.menuArrowUp.setAnim(0);
                    GameState.menuArrowSide = new Sprite2(0, 10, 0, 0);
                    GameState.menuArrowSide.setAnim(1);
                }
                for(int k = 0; k < 5; k++)
                {
                    GameState.menuItemEnabled[k] = true;
                }

                if(GameState.activeProfile == -1)
                {
                    for(int l = 0; l < GameState.menuItemX.length; l++)
                    {
                        GameState.sprites[9].getAnimRect(GameState.rect, 0, 4 + l, 64, 25, 0);

                        GameState.menuItemX[l] = (GameState.rect[0] + GameState.rect[2] >> 1) << 8;
                        GameState.menuItemY[l] = (GameState.rect[1] + GameState.rect[3] >> 1) << 8;
                    }
                }
                GameEngine.loadCommon();

                GameState.frameCounter = -1;
                GameState.stepCounter = 0;

                // Without a replay the menu or title follows; otherwise the demo starts.
                if(!GameState.replayMode && GameState.savedMode != 19 || GameState.savedMode == 0)
                {
                    if(GameState.activeProfile == -1)
                    {
                        GameState.setState(5);
                        GameEngine.setMenu(GameState.titleMenuItems);

                        GameState.menuIndex = 2;
                        GameEngine.resetInput();
                        break;
                    }
                    GameEngine.restoreMenu();
                    if(GameState.appState == 5 && GameState.currentMenu == GameState.mainMenuItems)
                        GameEngine.playSound(5);
                    break;
                }
                GameState.setState(17);

                GameState.replayIndex = 0;
                GameState.replayMode = true;
                GameEngine.startDemo();
                break;

            case 100:
                GameState.loadStage++;
                break;

            case 101:
                if(GameState.activeProfile == -1)
                {
                    GameEngine.loadCommon();
                }

                GameState.loadStage = 1;
                break;
        }
        GameState.frameCounter++;
    }

    public static void paintSplash()
    {
        GameState.graphics.setClip(0, 0, 128, 160);
        GameState.graphics.setColor(0xff000000);
        GameState.graphics.fillRect(0, 0, 128, 160);

        if(GameState.loadStage != 0)
        {
            GameState.graphics.setColor(0xffffffff);
            GameState.graphics.drawString(GameState.getString(0), 64, 142, 33);
        }
        paintProgress2();
    }

    public static void updateMusic()
    {
        if(GameState.soundPlayer == null)
            return;
        GameEngine.stopMusic();
        GameEngine.stopAmbience();
        switch(GameState.currentTrack)
        {
            case 0:
                return;

            case 1:
                GameEngine.startAmbience(100, Sprite2.lanes[2]);
                return;

            case 2:
                GameEngine.startMusic(50, Sprite2.lanes[2]);
                break;

            default:
                break;
        }
    }

    public static void returnToMenu()
    {
        GameEngine.stopAllSounds();

        enterMenu(true);

        openLevelMenu();
    }

    private static void enterMenu(boolean flag)
    {
        saveProgress(flag);

        resetGame(true);
        loadLevelData(flag);
        setupLevel();

        updateMusic();
        GameState.clearKeys();
    }

    private static int loadChunk(int i)
    {
        int j = -1;

        // Archives are searched from the last; the first whose start offset is at most i holds the
        // entry, and the index within it is returned. -1 means none.
        for(int k = GameState.archiveOffsets.length - 1; k >= 0; k--)
        {
            if(i >= GameState.archiveOffsets[k])
            {
                GameState.openArchive((new StringBuffer()).append("/s").append(k).toString(), true, readBits(GameState.archiveOffsets[k]));
                j = i - GameState.archiveOffsets[k];
                break;
            }
        }

        return j;
    }

    private static void loadSprite()
    {
        // Banks 38, 39 and 43 load only for the bonus round.
        if(GameState.gameMode != 22 && (GameState.stepCounter == 38 || GameState.stepCounter == 43 || GameState.stepCounter == 39))
            return;
        try
        {
            if(GameState.stepCounter >= 56 || (GameState.loadMask[GameState.stepCounter / 32] & (1 << (GameState.stepCounter % 32))) == 0)
                return;
            int i = loadChunk(GameState.stepCounter);

            GameState.sprites[GameState.stepCounter] = new Sprite();

            GameState.sprites[GameState.stepCounter].load(GameState.readEntry(i), 0);
            switch(GameState.stepCounter)
            {
                case 7:
                    GameState.titleFont = GameState.sprites[GameState.stepCounter];
                    GameState.titleFont.prepareFont();
                    break;

                case 8:
                    GameState.font = GameState.sprites[GameState.stepCounter];
                    GameState.font.lineSpacing = 1;
                    return;

                case 32:
                case 47:
                case 52:
                    GameState.regionSprites[0] = GameState.sprites[GameState.stepCounter];
                    break;

                case 33:
                case 48:
                case 53:
                    GameState.regionSprites[1] = GameState.sprites[GameState.stepCounter];
                    break;

                case 34:
                case 49:
                case 54:
                    GameState.regionSprites[2] = GameState.sprites[GameState.stepCounter];
                    break;

                case 35:
                case 50:
                case 55:
                    GameState.regionOverlay = GameState.sprites[GameState.stepCounter];
                    break;

                default:
                    return;
            }
        }
        catch(Exception exception) { return; }
    }

    private static void loadLevel(int i)
    {
        try
        {
            switch(i)
            {
                case 7:
                    break;

                case 8:
                {
                    boolean flag = true;
                    // The raw data is freed only when every palette was cached.
                    for(int i2 = 0; i2 < GameState.sprites[i].paletteCount; i2++)
                    {
                        if(GameState.fontPaletteUsed[i2])
                            GameState.sprites[i].cacheFrames(i2, 0, -1, -1);
                        else
                            flag = false;
                    }
                    if(flag)
                        GameState.sprites[i].freeRawData();
                    return;
                }

                case 11:
                    // On the loading screen only the frames of this level's animation in its
                    // palette are cached.
                    if(GameState.appState == 10)
                    {
                        int j = GameState.gameMode == 0 ? 7 : GameState.levelTable[GameState.levelIndex][1];
                        int k = GameState.region == 1 ? 2 : 0;
                        for(int i1 = 0; i1 < GameState.sprites[11].paletteCount; i1++)
                        {
                            int j2 = 0;
                            while(j2 < GameState.sprites[11].getAnimCount())
                            {
                                if(j2 != j || i1 != k)
                                {
                                    j2++;
                                    continue;
                                }
                                for(int k2 = 0; k2 < GameState.sprites[11].getAnimLength(j2); k2++)
                                {
                                    int j3 = GameState.sprites[11].getAnimFrame(j2, k2);
                                    GameState.sprites[11].cacheFrames(i1, j3, j3, -1);
                                }
                                break;
                            }
                        }
                        GameState.sprites[11].freeRawData();
                    }
                    // falls through

                case 10:
                case 12:
                    for(int i1 = 0; i1 < GameState.sprites[i].paletteCount; i1++)
                        GameState.sprites[i].cacheFrames(i1, 0, -1, -1);
                    GameState.sprites[i].freeRawData();
                    return;

                case 13:
                    if(GameState.appState == 10)
                    {
                        for(int l1 = 0; l1 < GameState.sprites[13].getAnimCount(); l1++)
                        {
                            if(l1 == GameState.region)
                            {
                                int k3 = GameState.sprites[13].getAnimFrame(l1, 0);
                                GameState.sprites[i].cacheFrames(GameState.sprites[i].palette, k3, k3, -1);
                                break;
                            }
                        }
                        GameState.sprites[i].freeRawData();
                        return;
                    }
                    // falls through

                default:
                    GameState.sprites[i].cacheFrames(GameState.sprites[i].palette, 0, -1, -1);
                    GameState.sprites[i].freeRawData();
                    return;

                // This case follows default, so banks 13 outside state 10 end up in default, not
                // here.
                case 14:
                {
                    int k1;
                    if(GameState.region == 2)
                        k1 = 2;
                    else if(GameState.region == 1)
                        k1 = 1;
                    else
                        k1 = 0;

                    GameState.sprites[i].setPalette(k1);
                    GameState.sprites[i].cacheFrames(k1, 0, -1, -1);
                    GameState.sprites[i].freeRawData();
                    return;
                }

                case 15:
                    GameState.sprites[i].setPalette(GameState.region == 2 ? 1 : 0);
                    GameState.sprites[i].cacheFrames(GameState.sprites[i].palette, 0, GameState.region == 2 ? -1 : 0, -1);
                    GameState.sprites[i].freeRawData();
                    return;

                case 16:
                case 17:
                    return;

                case 18:
                    GameState.sprites[i].cacheFrames(GameState.regionPalettes[GameState.region], 0, -1, -1);
                    GameState.sprites[i].freeRawData();
                    return;

                case 19:
                    GameState.sprites[i].cacheFrames(0, 0, -1, -1);
                    GameState.sprites[i].cacheFrames(GameState.region == 2 ? 2 : 1, 0, -1, -1);
                    GameState.sprites[i].freeRawData();
                    return;

                case 35:
                case 50:
                case 55:
                    GameState.sprites[i].cacheFrames(GameState.sprites[i].palette, 0, -1, -1);
                    GameState.sprites[i].freeRawData();
                    return;

                case 41:
                    if(GameState.gameMode == 7)
                        GameState.sprites[i].setPalette(1);
                    GameState.sprites[i].cacheFrames(GameState.sprites[i].palette, 0, -1, -1);
                    GameState.sprites[i].freeRawData();
                    return;

                case 42:
                case 46:
                    GameState.sprites[i].setPalette(GameState.gameMode == 7 ? 1 : 0);
                    break;

                case 51:
                    GameState.sprites[i].cacheFrames(1, 0, 1, -1);
                    return;
            }
            // Bank 42 and 46 and any unlisted case fall through here: caches the used palettes,
            // with palette 0 always skipped.
            boolean flag3 = true;
            GameState.paletteUsed[0] = false;
            for(int i2 = 0; i2 < GameState.sprites[i].paletteCount; i2++)
            {
                if(GameState.paletteUsed[i2])
                    GameState.sprites[i].cacheFrames(i2, 0, -1, -1);
                else
                    flag3 = false;
            }
            if(flag3)
                GameState.sprites[i].freeRawData();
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
                switch(GameState.gameMode)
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
                if(GameState.gameMode == 22)
                    return 5;
                return 0;

            default:
                return 0;
        }
    }

    /**
     * Two steps per marked bank plus a fixed 3 (5 in state 2), minus one.
     */
    private static int computeProgress()
    {
        int i = -1;
        for(int j = 0; j < 56; j++)
            if((GameState.loadMask[j / 32] & (1 << (j % 32))) != 0)
                i++;

        i <<= 1;

        if (GameState.appState == 2) {
            i += 5;
        } else
            i += 3;

        return i;
    }

    public static void tick()
    {
        System.gc();
        switch(GameState.loadStage)
        {
            default:
                break;

            case 0:
                releaseLevelSprites();

                GameState.dirtyFlags = 0xffffffff;
                GameState.loadStringRange(0, 327);
                GameEngine.stopAllSounds();
                GameEngine.releaseMenu();
                GameEngine.loadCommon();
                GameState.loadMask[0] |= 0x20;

                if(GameState.gameMode == 0)
                    GameState.loadMask[0] |= 0x40;
                else
                    GameState.loadMask[0] &= 0xffffffbf;

                if(GameState.levelIndex != -1 || GameState.gameMode == 0)
                {
                    GameState.loadMask[0] |= 0x800;
                    GameState.loadMask[0] |= 0x2000;
                }

                GameState.loadMask[0] |= 0x80;
                GameState.loadMask[0] |= 0x100;

                GameState.loadSteps = computeProgress();

                GameState.loadPhase = 1;
                GameState.stepCounter = 3;

                GameState.loadStage = 3;
                break;

            case 1:
                for(; GameState.stepCounter < 56 && (GameState.loadMask[GameState.stepCounter / 32] & (1 << (GameState.stepCounter % 32))) == 0; GameState.stepCounter++);

                loadSprite();
                if(GameState.stepCounter++ == 56)
                {
                    if(GameState.region == 1)
                    {
                        GameState.sprites[45] = GameState.sprites[41];
                        GameState.sprites[46] = GameState.sprites[42];
                    }

                    GameState.closeArchive();

                    setupLevel();
                    GameState.loadStage = 6;
                }
                break;

            case 2:
                for(; GameState.stepCounter < 56 && ((GameState.loadMask[GameState.stepCounter / 32] & (1 << (GameState.stepCounter % 32))) == 0 || (GameState.sprites[GameState.stepCounter] != null && GameState.sprites[GameState.stepCounter].isCached())); GameState.stepCounter++);

                if(GameState.stepCounter < 56)
                    loadLevel(GameState.stepCounter);

                if(GameState.stepCounter++ >= 56)
                {
                    GameState.sprites[17].renderFlags &= -16385;
                    GameState.loadStage = 4;
                    GameState.dirtyFlags = -1;
                }
                break;

            case 3:
                resetGame(true);
                loadLevelData(false);

                updateMusic();

                GameState.dialogText = null;
                // Clears state flags 234 to 246.
                for(int i = 0; i < 13; i++)
                {
                    GameState.stateFlags[234 + i] = 0;
                }
                switch(GameState.gameMode)
                {
                    case 0:
                        GameState.dialogTextId = 59;
                        GameState.dialogLastId = 61;
                        break;

                    case 1:
                        GameState.dialogTextId = -1;
                        GameState.secondaryProgress = 0;
                        GameState.goalProgress = 0;
                        break;

                    default:
                        GameState.dialogTextId = -1;
                        break;
                }

                GameState.clearKeys();

                GameState.stepCounter = 0;
                GameState.loadStage = 1;
                break;

            case 4:
                // Waits on the level title screen until a key is held.
                if(GameState.keysHeld == 0 && GameState.levelTitle != null)
                {
                    break;
                }

                GameState.hintText = null;
                GameState.sprites[13] = null;
                GameState.sprites[11] = null;
                if(GameState.titleFont.isCached())
                    GameState.titleFont.clearCache(0);

                GameState.levelTitle = null;

                System.gc();
                if((GameState.weaponMask & 4) != 0)
                    GameState.vignetteImage = Image.createRGBImage(makeVignette(32, 64, 255), 32, 32, true);

                GameState.dirtyFlags = -1;
                GameState.loadStage++;
                break;

            case 5:
                if(GameState.dialogTextId >= 0)
                {
                    if(GameState.dialogState == 0)
                    {
                        int i1 = 276;

                        if(GameState.dialogTextId == 60)
                            i1 = 292;

                        showDialog(GameState.dialogTextId, 143, 40, i1);
                        GameState.dirtyFlags = -1;

                        // Shows dialogs from dialogTextId to dialogLastId in turn; after the last
                        // the game starts and the letterbox opens from 80 pixels at 7 per tick.
                        if(GameState.dialogTextId >= GameState.dialogLastId)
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
                for(; GameState.stepCounter < GameState.preloadSprites.length && (GameState.loadMask[GameState.preloadSprites[GameState.stepCounter] / 32] & (1 << (GameState.preloadSprites[GameState.stepCounter] % 32))) == 0; GameState.stepCounter++);

                if(GameState.stepCounter < GameState.preloadSprites.length)
                    loadLevel(GameState.preloadSprites[GameState.stepCounter]);

                if(GameState.stepCounter++ >= GameState.preloadSprites.length)
                {
                    GameState.stepCounter = 0;
                    GameState.loadStage = 2;
                }

                break;
        }

        GameState.frameCounter++;
    }

    private static void openLevelMenu()
    {
        GameState.shakeTime = 0;

        switch(GameState.gameMode)
        {
            case 0:
                GameState.dialogTextId = 61;
                GameState.dialogLastId = 61;
                GameEngine.setHint(0);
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
                GameState.dialogLastId = 118;
                GameEngine.setHint(39);
                break;

            case 11:
                GameState.dialogTextId = 144;
                break;

            case 17:
                GameState.dialogTextId = 89;
                break;

            case 18:
                GameEngine.setHint(70);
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
        if(GameState.titleFont == null || GameState.font == null)
            return;
        if(GameState.careerMode && GameState.loadStage == 4 && (GameState.sprites[11] == null || GameState.sprites[13] == null))
            return;

        if((GameState.dirtyFlags & 1) != 0)
        {
            GameState.graphics.setClip(0, 0, 128, 160);
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(0, 0, 128, 160);
            if(GameState.careerMode && GameState.gameMode != 0)
            {
                String s = GameState.getString(283 + 2 * GameState.region);
                GameState.titleFont.setPalette(3);
                GameState.titleFont.drawString(s, 64, 4, 17);
            }
            GameState.font.setPalette(0);
            GameState.graphics.setColor(-14333394);
            GameState.graphics.fillRect(0, 15, 128, 120);
            GameEngine.drawGradientLine(GameState.graphics, 15, -40928, -1129114);
            GameEngine.drawGradientLine(GameState.graphics, 135, -1129114, -40928);
            if(GameState.screenTitle != null)
            {
                GameState.titleFont.lineSpacing = 1;
                GameState.titleFont.setPalette(5);
                GameState.titleFont.wrapText(GameState.screenTitle, 128);
                GameState.titleFont.drawWrapped(GameState.screenTitle, null, 64, 26, 0, -1, 3);
                GameState.titleFont.setPalette(3);
            }
            if(GameState.loadStage < 5 && GameState.loadStage != 4)
            {
                if(GameState.hintIndex == 0)
                {
                    int i = 0;
                    GameState.sprites[1].paintFrame(7, 64, 70, 0);
                    GameState.font.drawOutlinedString(GameState.getString(242), 64, 50, 3);
                    GameState.font.drawOutlinedString(GameState.getString(243), 64, 90, 3);
                    GameState.font.drawOutlinedString(GameState.getString(244), 44, 70, 10);
                    GameState.font.drawOutlinedString(GameState.getString(245), 84, 70, 6);
                }
            }
            else if(GameState.loadStage == 4)
            {
                if(GameState.levelTitle == null)
                    return;
                GameState.sprites[13].paintFrame(GameState.region, 3, 55, 0);

                GameState.font.wrapText(GameState.levelTitle, 79);
                GameState.font.drawWrapped(GameState.levelTitle, null, 48, 55, 0, -1, 6);

                String s1;
                if(GameState.gameMode == 0)
                    s1 = GameState.getString(326);
                else
                    s1 = GameState.getString(289 + GameState.levelIndex * 2 + 1);
                GameState.font.wrapText(s1, 128);
                GameState.font.drawWrapped(s1, null, 64, 95, 0, -1, 3);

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
                    int j1 = GameState.gameMode == 0 ? 7 : GameState.levelTable[GameState.levelIndex][1];
                    GameState.sprites[11].paintFrame(j1, 64, 118, 0);
                }
            }

            if(GameState.hintText != null && GameState.loadStage != 4)
            {
                GameState.font.wrapText(GameState.hintText, 98);
                GameState.font.drawWrapped(GameState.hintText, null, 64, 90, 0, -1, 33);
                if(GameState.hintIndex == 5)
                {
                    GameState.sprites[1].paintFrame(2, 64, GameState.measureTextBottom(new String(GameState.hintText), 90, 98, 33), 0);
                }
            }
            GameState.dirtyFlags &= -2;
        }

        switch(GameState.loadStage)
        {
            case 4:
                if(GameState.frameCounter % 10 < 5)
                {
                    GameState.titleFont.drawString(GameState.getString(246).toUpperCase(), 64, 145, 17);
                    return;
                }
                GameState.graphics.setColor(0xff000000);
                GameState.graphics.fillRect(0, 137, 128, 25);
                return;

            case 5:
                if((GameState.dirtyFlags & 0x400) != 0 && GameState.dialogText != null)
                {
                    paintDialogBox();

                    GameState.dirtyFlags &= 0xfffffbff;
                }

                paintDialogImage();
                return;

            default:
                GameState.graphics.setColor(0xff000000);
                GameState.graphics.fillRect(0, 137, 128, 25);

                GameState.font.setPalette(0);
                GameState.font.drawString(GameState.getString(0), 64, 142, 17);

                paintProgress2();
                return;
        }
    }

    private static void paintProgress2()
    {
        if(GameState.loadSteps != 0)
        {
            int i = 6;
            // Fills up to 24 five-pixel segments as frameCounter approaches loadSteps+2.
            int j = (24 * GameState.frameCounter) / (GameState.loadSteps + 2);

            if(j > 24)
                j = 24;

            for(int l = 0; l < j; l++)
            {
                GameState.sprites[1].paintFrame(10, i - 1, 150, 0);

                i += 5;
            }
        }
    }

    private static void setupLevel()
    {
        GameState.initLevel();

        if(GameState.sprites[18] != null)
            GameState.sprites[18].setPalette(GameState.regionPalettes[GameState.region]);

        GameState.weaponActor = new Sprite2(1, 18, 10, 144);
        GameState.weaponActor.flags |= 4;
        if(GameState.hudSide == 1 || GameState.mirrored)
            GameState.weaponActor.flags |= 1;

        GameState.weaponActor.params = new int[31];
        GameState.spawnX = 16384;
        GameState.spawnY = 20480;
        GameState.arrowActor = new Sprite2(0, 23, 0, 0);

        resetMessageQueue();

        if(GameState.helperType == 1 && GameState.gameMode != 18 && GameState.gameMode != 22)
        {
            short[] ss = {-1, -1, 118, 101, 20, -1, 0, -1, -1, 0, 21, 3};
            GameState.companion = new Sprite2(ss);
        }

        GameState.overlayActor = new Sprite2(23, 21, 0, 0);
        GameState.overlayActor.active = false;
        GameState.currentSection = -1;
        loadLevel2(getMenuMode());
        switch(GameState.gameMode)
        {
            case 7:
            {
                // place four actors on grid cells that are not too close together
                int ai[] = new int[4];
                int ai1[] = new int[4];
                int j4 = GameState.random(4);
                for(int k4 = 0; k4 < 4; k4++)
                {
                    int l4 = 50;
                    int i5;
                    int j5;
                    int i6;
                    // Picks grid cells at least 4 apart in x or y; after 50 failed tries all four
                    // placements restart.
                    do
                    {
                        i5 = GameState.random(GameState.gridWidth);
                        j5 = GameState.random(GameState.gridHeight);
                        for(i6 = 0; i6 < k4 && (GameState.abs(i5 - ai[i6]) > 3 || GameState.abs(j5 - ai1[i6]) > 3); i6++);
                        l4--;
                    }
                    while(i6 < k4 && l4 > 0);
                    ai[k4] = i5;
                    ai1[k4] = j5;
                    if(l4 <= 0)
                        k4 = -1;
                }
                for(int j6 = 0; j6 < 4; j6++)
                {
                    // Grid cells are 11 pixels wide with a 25-pixel top offset; the actor goes at
                    // the cell centre.
                    short aword0[] = {
                            -1, (short) j6, (short) (-1 + ai[j6] * 11 + 5),
                            (short) (25 + ai1[j6] * 11 + 5), 36, -1, 0, 0, 0, 0, 26, 0};
                    new Sprite2(aword0);

                    GameState.lastActor.active = false;
                    GameState.lastActor.params[33] = 3;

                    // One of the four actors, chosen at random, gets flag 0x400.
                    if(j6 == j4)
                        GameState.lastActor.flags |= 0x400;
                }
                break;
            }

            case 10:
            {
                short word0 = (short)(GameState.gridWidth - 2);
                int i = 0;

                short aword1[] = {
                        -1, -1, (short) (-1 + word0 * 11 + 5),
                        41, 44, -1, 0, 0, 0, 0,
                        26, 0
                };
                new Sprite2(aword1);
                GameState.lastActor.active = false;

                GameState.lastActor.params[33] = 2;
                break;
            }

            case 21:
            {
                GameState.currentWeapon = 3;
                int i1 = GameState.random(100) < 50 ? 1 : 0;

                GameState.spawnX = i1 != 0 ? 4608 : 28160;

                GameState.spawnY = 29440;

                short word1 = i1 != 0 ? (short)(GameState.gridWidth - 2) : (short)1;
                int j1 = 0;

                short aword2[] = {
                        -1, -1, (short) (-1 + word1 * 11 + 5), 41,
                        37, -1, 0, 0, 0, 0,
                        26, 0
                };
                new Sprite2(aword2);
                GameState.lastActor.active = true;

                GameState.lastActor.params[18] = 100;
                GameState.lastActor.params[17] = 100;
                GameState.lastActor.params[33] = 4;
                GameState.swapTimer = 50;
                return;
            }

            case 22:
                GameState.decoyHits = 0;
                GameState.bestCombo = 0;
                GameState.scrollX = 0;
                GameState.scrollXFixed = GameState.scrollX << 8;
                // Each round raises the target by 1000 from 3000; the time limit is 1800 ticks.
                GameState.targetScore = 3000 + 1000 * GameState.round;
                GameState.timeLimit = 1800;
                return;

            default:
                break;
        }
    }

    private static void loadLevelData(boolean flag)
    {
        int i = 0;
        if(!flag)
        {
            GameState.openArchive("/su", true, 1024L);
            int cx = GameState.region;
            switch(GameState.gameMode)
            {
                case 18:
                    cx = 0;
                    break;

                default:
                    break;
            }
            int[] is = new int[3];
            byte[] bs = GameState.readEntry(10);
            // skip the entries of the preceding regions
            for(int i1 = 0; i1 < cx; i1++)
            {
                i += (bs[5 * i1 + 0] > 1 ? 2 : 0) + bs[5 * i1 + 0] + bs[5 * i1 + 2] * 1 + bs[5 * i1 + 3] * 1
                        + bs[5 * i1 + 4] * 1 + bs[5 * i1 + 1];
            }
            byte b1 = bs[5 * cx + 0];
            byte b2 = bs[5 * cx + 1];
            is[0] = bs[5 * cx + 2];
            is[1] = bs[5 * cx + 3];
            is[2] = bs[5 * cx + 4];
            // Opens the level archive with a bit mask covering exactly this region's entries,
            // starting at entry i.
            GameState.openArchive("/l", true, (1L << (b1 > 1 ? 2 : 0) + b1 + is[0] * 1 + is[1] * 1 + is[2] * 1 + b2) - 1L << i);
            if(b1 > 1)
            {
                byte[] bs1 = GameState.readEntry(i++);
                GameState.gridWidth = bs1[0] & 0xff;
                GameState.gridHeight = bs1[1] & 0xff;
                GameState.gridData = new byte[bs1.length - 2];
                System.arraycopy(bs1, 2, GameState.gridData, 0, bs1.length - 2);
                GameState.gridInfo = GameState.readEntry(i++);
            }
            else
            {
                GameState.gridHeight = 0;
                GameState.gridWidth = 0;
                GameState.gridData = null;
                GameState.gridInfo = null;
            }
            for(int i1 = 0; i1 < b1; i1++)
            {
                GameState.sectionData[i1] = GameState.readEntry(i++);
            }
            int i1;
            for(i1 = 0; i1 < b2; i1++)
            {
                short[] ss = {-1, -1, 0, 0, (short) i1, -1, -1, -1, -1, 0, 11, (short) i1};
                Sprite2 lane = new Sprite2(ss);
                lane.pathData = new byte[is[i1]][];
                lane.pathX = new int[is[i1]];
                lane.pathY = new int[is[i1]];
                for(int i2 = 0; i2 < is[i1]; i2++)
                {
                    byte[] bs1 = GameState.readEntry(i++);
                    lane.pathX[i2] = bs1[0] & 0xff;
                    lane.pathY[i2] = bs1[1] & 0xff;
                    lane.pathData[i2] = new byte[bs1.length - 2];
                    System.arraycopy(bs1, 2, lane.pathData[i2], 0, bs1.length - 2);
                }
                lane.laneData = GameState.readEntry(i++);
            }
            GameState.closeArchive();
            // unused lanes stay inactive
            for(; i1 < 4; i1++)
            {
                short[] ss = {-1, -1, 0, 0, 0, -1, -1, -1, -1, 0, 11, (short) i1};
                Sprite2 lane = new Sprite2(ss);
                lane.active = false;
                Sprite2.laneHalfWidth[i1] = 0;
                Sprite2.lanes[i1].params[3] = 15;
                Sprite2.laneMinY[i1] = 165;
                Sprite2.laneMaxY[i1] = 168;
            }
            GameState.currentSection = getMenuMode();
            clearActors();
            short[] ss = new short[20];
            int i2 = 0;
            byte[] bs1 = GameState.sectionData[GameState.currentSection];
            while(i2 < bs1.length)
            {
                int i3;
                // Records are a count byte then that many little-endian 16-bit values; a zero
                // count is skipped.
                if((i3 = bs1[i2++] & 0xff) == 0)
                {
                    continue;
                }
                for(int i4 = 0; i4 < i3; i4++)
                {
                    ss[i4] = (short) (bs1[i2++] & 0xff | (bs1[i2++] & 0xff) << 8);
                }
                if(ss[0] == 1)
                {
                    Sprite2.lanes[ss[7]].addSegment(ss[6], ss[2], ss[3], ss[4], ss[5], ss[8]);
                }
            }
        }
    }

    public static void loadLevel2(int section)
    {
        if(GameState.currentSection == section && GameState.specialActor == null)
        {
            return;
        }
        GameState.currentSection = section;
        clearActors();
        GameState.slotCount = 0;
        short[] ss = new short[20];
        int i = 0;
        byte[] bs1 = GameState.sectionData[section];
        while(i < bs1.length)
        {
            int i1;
            if((i1 = bs1[i++] & 0xff) == 0)
            {
                continue;
            }
            for(int i2 = 0; i2 < i1; i2++)
            {
                ss[i2] = (short) (bs1[i++] & 0xff | (bs1[i++] & 0xff) << 8);
            }
            switch(ss[0])
            {
                case 1:
                    Sprite2.lanes[ss[7]].addSegment(ss[6], ss[2], ss[3], ss[4], ss[5], ss[8]);
                    continue;

                case 2:
                    if(GameState.slots[GameState.slotCount] == null)
                    {
                        GameState.slots[GameState.slotCount] = new short[4];
                    }
                    ss[3] = ss[3];
                    GameState.slots[GameState.slotCount][0] = ss[2];
                    GameState.slots[GameState.slotCount][1] = ss[3];
                    GameState.slots[GameState.slotCount][2] = ss[4];
                    GameState.slots[GameState.slotCount][3] = ss[5];
                    GameState.slotCount++;
                    continue;

                default:
                    ss[3] = ss[3];
                    if(GameState.gameMode == 22 && ss[10] == 28)
                    {
                        addActor(ss);
                        continue;
                    }
                    if((ss[9] & 0x10) != 0)
                    {
                        continue;
                    }
                    if(ss[10] == 26 && GameState.specialActor != null)
                    {
                        int i2 = GameState.specialActor.flags & 0xbe00;
                        GameState.specialActor.readData(ss);
                        GameState.specialActor.applyData(ss);
                        GameState.specialActor.flags |= i2;
                        continue;
                    }
                    if(ss[10] == 23 && GameState.gameMode == 4 && (ss[9] & 0x20) != 0)
                    {
                        continue;
                    }
                    new Sprite2(ss);
                    continue;
            }
        }
        if(GameState.region == 0)
        {
            for(int i1 = 0; i1 < 20; i1++)
            {
                GameEngine.spawnAmbient();
            }
        }
        GameState.sortActors();
    }

    private static void clearActors()
    {
        for(Sprite2 actor = GameState.actors; actor != null; actor = actor.next)
        {
            // Actor types in the mask 0x4220804 (2, 11, 17, 22, 26) survive the clear.
            if((0x4220804 & 1 << actor.type) == 0)
            {
                GameState.removeActor(actor);
            }
        }
        GameState.aimTarget = null;
        GameEngine.clearEffects();
    }

    public static int[] makeVignette(int i, int i1, int i2)
    {
        int[] is = new int[i * i];
        int i3 = i;
        int i4 = i;
        for(int i5 = 0; i5 < i; i5++)
        {
            for(int i6 = 0; i6 < i; i6++)
            {
                int i7;
                int i8;
                // Fully opaque where the distance term lies above half of i2, transparent
                // elsewhere.
                if((i7 = i2 + ((GameState.distance(i6, i5, i3, i4) - i * i) * i1 >> 8)) > i2 / 2)
                {
                    i8 = i2;
                }
                else
                {
                    i8 = 0;
                }
                if(i8 > i2)
                {
                    i8 = i2;
                }
                if(i8 < 0)
                {
                    i8 = 0;
                }
                is[i5 * i + i6] |= i8 << 24;
            }
        }
        return is;
    }

    private static void resetGame(boolean flag)
    {
        GameEngine.resetEffects();
        GameState.shotCooldown = 0;
        GameState.shakeTime = 0;
        GameState.shakeX = 0;
        GameState.shakeY = 0;
        GameState.binocularsAnim = 0;
        GameState.stageFailed = false;
        GameState.frenzyMode = false;
        GameState.stageCleared = false;
        GameState.pickupCount = 0;
        GameState.pickupTimer = 0L;
        GameState.selectedItem = -1;
        GameState.returnState = 11;
        GameState.menuOverlay = false;
        GameState.targetFlagged = false;
        GameState.cameraTarget = -1;
        GameState.cameraParam = -1;
        GameState.pendingExitFlag = false;
        GameState.replayMode = false;
        GameState.shotCooldown = 0;
        GameState.gaugeVisible = true;
        Sprite2.spawnDelay = 5;
        GameState.grabbedActor = null;
        Sprite2.currentTarget = null;
        Sprite2.cutsceneActive = false;
        if(flag)
        {
            GameState.displayedScore = 0;
            GameState.scoreAnimTimer = -1;
            GameState.scoreBlinkTimer = 0;
            GameState.score = 0;
            GameState.altScore = 0;
            GameState.tallyCount = 0;
            GameState.combo = 0;
            GameState.helperCount = 3;
            GameState.meterShown = 100;
            GameState.meterTarget = 100;
            GameState.binocularsOn = false;
            GameState.currentWeapon = -1;
            if(GameState.careerMode)
            {
                GameState.weaponMask = 0;
            }
            GameState.loopIndex = 0;
            while(GameState.loopIndex < 5)
            {
                if(GameState.careerMode)
                {
                    if(GameState.gameMode == 0)
                    {
                        GameState.reserveAmmo[GameState.loopIndex] = GameState.levelTable[15][4 + GameState.loopIndex];
                    }
                    else
                    {
                        GameState.reserveAmmo[GameState.loopIndex] = GameState.levelTable[GameState.levelIndex][4 + GameState.loopIndex];
                    }
                    if(GameState.reserveAmmo[GameState.loopIndex] > 0)
                    {
                        GameState.weaponMask |= 1 << GameState.loopIndex;
                    }
                }
                else
                {
                    GameState.reserveAmmo[GameState.loopIndex] = GameState.defaultAmmo[GameState.loopIndex];
                }
                if(GameState.currentWeapon < 0 && (GameState.weaponMask & 1 << GameState.loopIndex) != 0)
                {
                    GameState.currentWeapon = GameState.loopIndex;
                }
                // The clip takes at most its size from the reserve and the rest stays in reserve.
                GameState.clipAmmo[GameState.loopIndex] = GameState.reserveAmmo[GameState.loopIndex] > GameState.clipSize[GameState.loopIndex] ? GameState.clipSize[GameState.loopIndex] : GameState.reserveAmmo[GameState.loopIndex];
                GameState.reserveAmmo[GameState.loopIndex] -= GameState.clipAmmo[GameState.loopIndex];
                GameState.loopIndex++;
            }
            GameState.levelBonus = GameState.gameMode == 19 ? 221 : GameState.careerMode && GameState.gameMode != 0 ? GameState.levelTable[GameState.levelIndex][16] : 0;
            GameState.loopIndex = 0;
            while(GameState.loopIndex < 5)
            {
                GameState.levelBonuses[GameState.loopIndex] = 0;
                GameState.levelTallies[GameState.loopIndex] = 0;
                GameState.levelExtras[GameState.loopIndex] = 0;
                GameState.killCounts[GameState.loopIndex] = 0;
                GameState.goalCounts[GameState.loopIndex] = 0;
                GameState.loopIndex++;
            }
            GameState.bonusCount = 0;
            GameState.missCount = 0;
            GameState.shotCount = 0;
            GameState.scopeMode = GameState.currentWeapon == 2;
            // Starts at -1 so the first tick makes it 0.
            GameState.gameTicks = -1;
            GameState.pendingExitTimer = -1;
            GameState.pendingExitState = 0;
            GameState.goalProgress = 0;
            GameState.secondaryProgress = 0;
        }
        Sprite2.otherSpawns = 0;
        Sprite2.activeHelpers = 0;
        Sprite2.escapingCount = 0;
        Sprite2.typeOneSpawns = 0;
        Sprite2.herdSize = 0;
        GameState.spawnTimer = 50;
        GameState.swapTimer = 150;
        GameState.reloading = false;
        GameState.reloadSpeed = 256;
        GameState.scoreMultiplier = 1;
        GameState.scrollMode = 0;
        GameState.scrollSpeed = 0;
        GameState.scrollAccel = 0;
        GameState.scrollX = 0;
        GameState.scrollXFixed = 0;
        GameState.scrollY = 0;
        GameState.scrollYFixed = 0;
        GameState.binocularsAnim = 0;
        GameState.hintsEnabled = true;
        if(GameState.gameMode == 13)
        {
            GameState.gameMode = GameState.savedMode;
        }
        switch(GameState.gameMode)
        {
            case 0:
                GameState.reserveAmmo[0] = 40;
                GameState.reserveAmmo[1] = 20;
                GameState.weaponMask = 3;
                GameState.hintsEnabled = false;
                GameState.goalCount = 3;
                GameState.helperType = 1;
                break;

            case 1:
            case 17:
                GameState.goalCount = 3;
                break;

            case 2:
                GameState.secondGoal = 10;
                break;

            case 3:
                GameState.spawnTimer = 50;
                break;

            case 4:
                if(GameState.region == 0)
                {
                    GameState.goalCount = 10;
                }
                else if(GameState.region == 1)
                {
                    GameState.goalCount = 10;
                }
                else if(GameState.region == 2)
                {
                    GameState.goalCount = 15;
                }
                GameState.gaugeVisible = false;
                GameState.scrollMode = 1;
                GameState.scrollSpeed = (GameState.mirrored ? -256 : 256) * 1;
                GameState.timerStart = GameState.gameTicks;
                GameState.reloadSpeed = 341;
                break;

            case 5:
                GameState.goalCount = 5;
                break;

            case 10:
                GameState.timerStart = GameState.gameTicks;
                GameState.goalCount = 1;
                break;

            case 18:
                GameState.scrollMode = 1;
                GameState.musicTrack = 0;
                GameState.helperType = 0;
                GameState.spawnTimer = 30;
                GameState.swapTimer = 300;
                GameState.gaugeVisible = false;
                GameState.hintsEnabled = false;
                GameState.weaponMask = 2;
                GameState.currentWeapon = 1;
                GameState.scopeMode = false;
                break;

            case 22:
                GameState.hintsEnabled = false;
                GameState.decoyCount = 0;
                GameState.scrollMode = 1;
                GameState.spawnTimer = 0;
                GameState.swapTimer = 150;
                GameState.pairTimer = 300;
                GameState.gaugeVisible = false;
                GameState.reserveAmmo[1] = 99;
                GameState.weaponMask = 2;
                GameState.currentWeapon = 1;
                GameState.scopeMode = false;
                break;

            case 23:
                GameState.goalCount = 5;
                break;

            case 24:
                GameState.thirdGoal = 3;
                break;

            default:
                break;
        }
        if(!GameState.gaugeVisible)
        {
            GameState.hintsEnabled = false;
        }
        if(GameState.careerMode)
        {
            GameState.musicTrack = GameState.levelTable[GameState.levelIndex][2];
            if(GameState.hintsEnabled)
            {
                GameState.hintsEnabled = GameState.levelTable[GameState.levelIndex][10] == 0;
            }
        }
        GameState.currentTrack = GameState.musicTrack;
        GameState.musicTimer = GameState.randomRange(100, 150);
    }

    public static void releaseGameSprites()
    {
        for(int i = 14; i < 56; i++)
        {
            // Banks 16 and 17 are kept during replays and mode 19.
            if(!GameState.replayMode && GameState.savedMode != 19 || i != 16 && i != 17)
            {
                GameState.sprites[i] = null;
            }
        }
        GameState.regionSprites[0] = null;
        GameState.regionSprites[1] = null;
        GameState.regionSprites[2] = null;
        GameState.regionOverlay = null;
    }

    public static void saveProgress(boolean flag)
    {
        for(int i = 0; i < 5; i++)
        {
            GameState.totalKills[i] += GameState.killCounts[i];
            GameState.totalTallies[i] += GameState.levelTallies[i];
            GameState.totalBonuses[i] += GameState.levelBonuses[i];
        }
        GameState.totalShots += GameState.shotCount;
        GameState.totalBonusCount += GameState.bonusCount;
        GameState.vignetteImage = null;
        GameState.player = null;
        GameState.weaponActor = null;
        GameState.goalActor = null;
        GameState.aimTarget = null;
        GameState.trackedActor = null;
        GameState.alertActor = null;
        GameState.companion = null;
        GameState.carriedActor = null;
        GameState.grabbedActor = null;
        GameState.overlayActor = null;
        GameState.arrowActor = null;
        GameState.targetActor = null;
        GameState.dialogIcon = null;
        GameState.dialogText = null;
        GameState.specialActor = null;
        for(int i = 0; i < GameState.hitList.length; i++)
        {
            GameState.hitList[i] = null;
        }
        GameEngine.releaseEffects();
        EntityAi.resetEntities(flag);
        if(flag)
        {
            GameState.trimStrings(11);
        }
        else
        {
            GameState.releaseLevelData();
        }
        if(!flag)
        {
            for(int i = 0; i < GameState.sectionData.length; i++)
            {
                GameState.sectionData[i] = null;
            }
            GameState.gridData = null;
            GameState.gridInfo = null;
        }
        System.gc();
    }

    private static void releaseLevelSprites()
    {
        GameState.sprites[9] = null;
        GameState.sprites[10] = null;
        GameState.sprites[12] = null;
        if(GameState.levelIndex == -1 && GameState.gameMode != 0)
        {
            GameState.sprites[13] = null;
            GameState.sprites[11] = null;
        } else
        {
            // keep only the frames of the current region and level
            int i = GameState.gameMode == 0 ? 7 : GameState.levelTable[GameState.levelIndex][1];

            // Frees every region frame except the current one.
            for(int i1 = 0; i1 < GameState.sprites[13].getAnimCount(); i1++)
                if(i1 != GameState.region && GameState.sprites[13].cachedFrames != null)
                    GameState.sprites[13].cachedFrames[0][GameState.sprites[13].getAnimFrame(i1, 0)] = null;

            int j = GameState.region == 1 ? 2 : 0;

            for(int j1 = 0; j1 < GameState.sprites[11].paletteCount; j1++)
            {
                for(int k1 = 0; k1 < GameState.sprites[11].getAnimCount(); k1++)
                {
                    if((k1 != i || j1 != j) && GameState.sprites[11].isCached() && GameState.sprites[11].cachedFrames[j1] != null)
                    {
                        for(int l1 = 0; l1 < GameState.sprites[11].getAnimLength(k1); l1++)
                            GameState.sprites[11].cachedFrames[j1][GameState.sprites[11].getAnimFrame(k1, l1)] = null;
                    }
                }
            }

            for(int k2 = 0; k2 < GameState.sprites[11].paletteCount; k2++)
            {
                for(int l2 = 0; l2 < GameState.sprites[11].getAnimCount(); l2++)
                {
                    if(l2 == i && k2 == j)
                    {
                        for(int i3 = 0; i3 < GameState.sprites[11].getAnimLength(l2); i3++)
                        {
                            int i4 = GameState.sprites[11].getAnimFrame(l2, i3);

                            GameState.sprites[11].cacheFrames(k2, i4, i4, -1);
                        }
                    }
                }
            }

            GameState.sprites[11].freeRawData();
        }

        GameState.sprites[3] = null;
        GameState.sprites[4] = null;

        GameState.sprites[51] = null;

        GameState.fadeImage = null;
        GameState.menuLogo = null;

        GameState.menuArrowDown = null;
        GameState.menuArrowUp = null;
        GameState.menuArrowSide = null;
        GameState.menuExtra = null;
        for(int j2 = 9; j2 < 56; j2++)
            GameState.sprites[j2] = null;

        System.gc();
    }

    public static void setScreen2(int i)
    {
        GameState.gameMode = i;

        GameState.binocularsOn = false;

        if(GameState.gameMode == 0)
            GameState.helperType = 1;
        else if(GameState.careerMode)
            GameState.helperType = GameState.levelTable[GameState.levelIndex][9];
        else if(i != 19)
        {
            GameState.musicTrack = 0;
            GameState.helperType = 0;
        }

        int j;
        // The first 8 loads show hints in order, then at random.
        if(GameState.hintCounter >= 8)
            j = GameState.random(8);
        else
        {
            j = GameState.hintCounter;
            GameState.hintCounter = j + 1;
        }
        GameState.hintIndex = j;
        if(GameState.hintIndex >= 1)
            GameState.hintText = (new StringBuffer()).append(GameState.getString(338)).append("\n").append(GameState.getString(319 + (GameState.hintIndex - 1))).toString();
        else
            GameState.hintText = null;

        GameState.levelTitle = null;
        if(GameState.profileProgress[GameState.activeProfile] != GameState.maxProgress && GameState.gameMode != 19 && GameState.careerMode && GameState.levelIndex < 15)
            GameState.levelTitle = (new StringBuffer()).append(GameState.getString(337)).append("\n").append(GameState.getString(341 + GameState.levelIndex).toUpperCase()).toString();

        GameState.resetLoadState();

        // choose which sprite banks the level needs
        for(int k = 0; k < GameState.loadMask.length; k++)
            GameState.loadMask[k] = 0;

        // Banks 14 to 28 are the base for every level; the masks below drop those a mode does not
        // use.
        for(int l = 14; l < 29; l++)
            GameState.loadMask[l / 32] |= 1 << (l % 32);
        if(GameState.region == 1)
            GameState.loadMask[0] &= 0xffff7fff;
        if(GameState.helperType != 1)
            GameState.loadMask[0] &= 0xffefffff;
        if(GameState.gameMode != 18)
            GameState.loadMask[0] &= 0xfdffffff;
        GameState.loadMask[0] &= 0xffbfffff;
        for(int i1 = GameState.regionSpriteRanges[GameState.region][0]; i1 < GameState.regionSpriteRanges[GameState.region][0] + GameState.regionSpriteRanges[GameState.region][1]; i1++)
            GameState.loadMask[i1 / 32] |= 1 << (i1 % 32);
        if(GameState.region == 1)
            for(int j1 = 52; j1 < 56; j1++)
                GameState.loadMask[j1 / 32] |= 1 << (j1 % 32);
        if(GameState.gameMode != 22)
        {
            GameState.loadMask[1] &= 0xffffff7f;
            GameState.loadMask[1] &= 0xffffffbf;
            GameState.loadMask[1] &= 0xfffff7ff;
        }
        if(GameState.gameMode != 21)
            GameState.loadMask[1] &= 0xffffffdf;
        switch(GameState.gameMode)
        {
            case 4:
                GameState.loadMask[0] |= 0x400000;
                GameState.loadMask[1] &= 0xffffdfff;
                GameState.loadMask[1] &= 0xffffbfff;
                GameState.loadMask[1] &= 0xfffffdff;
                GameState.loadMask[1] &= 0xfffffbff;
                break;

            case 11:
                GameState.loadMask[0] &= 0xffffbfff;
                return;

            case 22:
                GameState.loadMask[0] &= 0xffffbfff;
                GameState.loadMask[0] &= 0xffefffff;
                GameState.loadMask[1] &= 0xfffffdff;
                GameState.loadMask[0] &= 0xfffbffff;
                return;

            default:
                break;
        }
    }

    public static void paintIntro()
    {
        GameState.sprites[2].paintFrame(0, 64, 80, 0);

        GameState.graphics.drawImage(GameState.tickerImage, 0, 76, 0);

        if(GameState.frameCounter++ % 10 < 5)
            GameState.titleFont.drawString(GameState.getString(246), 64, 80, 3);

        GameState.sprites[9].paintFrame(16, 64, 147, 0);

        GameState.graphics.drawImage(GameState.tickerImage, 0, 4, 0);

        GameState.font.drawString(GameState.tickerText.substring(0, 32), 5, 5, 20);
    }

    public static void updateIntro()
    {
        if(GameState.keysPressed != 0)
        {
            if(GameState.titleFont.isCached())
                GameState.titleFont.clearCache(0);

            GameState.sprites[2] = null;

            GameState.setState(5);
            GameEngine.openMenu(GameState.mainMenuItems, 1);
            GameState.tickerText = null;
            GameState.tickerImage = null;
            System.gc();
            return;
        }

        // scroll the ticker text by one character
        if(GameState.clock % 2 == 0)
        {
            // Rotates the ticker by moving the first character to the end every second tick.
            char c1 = GameState.tickerText.charAt(0);

            GameState.tickerText = (new StringBuffer()).append(GameState.tickerText.substring(1, GameState.tickerText.length())).append(c1).toString();
        }
    }
}
