import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameEngine
{

    // The layout packs the first int value (13 bits), the slot count (12 bits) and the int array size (10 bits).
    private static Object[] newRecord(long layout)
    {
        int firstValue = (int)(layout >> 0) & 8191;
        int slotCount;
        if ((slotCount = (int)(layout >> 13) & 4095) <= 0)
        {
            return null;
        }
        Object record[] = new Object[slotCount];
        int intCount = (int)(layout >> 25) & 1023;
        if (intCount > 0)
        {
            record[0] = new int[intCount];
            if (firstValue >= 0)
            {
                ((int[])record[0])[0] = firstValue;
            }
        }
        return record;
    }

    private static Object[] newParticle()
    {
        return newRecord(402669569L);
    }


    public static void pushMenu()
    {
        GameState.menuDepth++;
        GameState.menuStateStack[GameState.menuDepth] = GameState.state;
        GameState.menuStack[GameState.menuDepth] = GameState.currentMenu;
        GameState.menuSelectionStack[GameState.menuDepth] = GameState.menuSelection;
        GameState.previousSelection = 1;
        GameState.menuSelection = 1;
        GameState.frame = 0;
    }


    public static void popMenu()
    {
        if (GameState.menuDepth >= 0)
        {
            GameState.setState(GameState.menuStateStack[GameState.menuDepth]);
            setMenu(GameState.menuStack[GameState.menuDepth], GameState.menuSelectionStack[GameState.menuDepth]);
            GameState.menuDepth--;
        }
    }


    public static void clearMenuStack()
    {
        GameState.menuDepth = -1;
    }


    public static void openMenu(int menu[])
    {
        pushMenu();
        setMenu(menu, 1);
        GameState.redraw = -1;
    }


    // Item flags: 0x10000 disabled, 0x20000 hidden, 0x40000 highlighted, 0x80000 not selectable.
    public static void setMenu(int menu[], int selection)
    {
        if (GameState.state == 5 || GameState.state == 15)
        {
            GameState.redraw = -1;
        }
        GameState.currentMenu = menu;
        GameState.previousSelection = selection;
        GameState.menuSelection = selection;
        GameState.menuTick = 3;
        GameState.visibleItems = 0;
        GameState.selectableItems = 0;
        for (int index = 1; index <= GameState.currentMenu.length - 3; index++)
        {
            if ((GameState.currentMenu[index] & 0x20000) != 0)
            {
                continue;
            }
            GameState.visibleItems++;
            if ((GameState.currentMenu[index] & 0x80000) == 0)
            {
                GameState.selectableItems++;
            }
        }

        if (GameState.selectableItems > 0)
        {
            while ((GameState.currentMenu[GameState.menuSelection] & 0xa0000) != 0)
            {
                GameState.menuSelection++;
                GameState.previousSelection++;
                if (GameState.menuSelection > GameState.currentMenu.length - 3)
                {
                    GameState.menuSelection = 1;
                    GameState.previousSelection = 1;
                }
            }
        }
        GameState.rightSoftKey = GameState.currentMenu[GameState.currentMenu.length - 2];
        GameState.leftSoftKey = GameState.currentMenu[GameState.currentMenu.length - 1];
        if (GameState.state == 5 && GameState.currentMenu == GameState.mainMenu && GameState.soundOn && !GameState.menuMusicStarted)
        {
            stopMusic();
            playMusic(5);
            GameState.menuMusicStarted = true;
        }
    }


    private static void clearSoftKeyBar()
    {
        GameState.screen.setColor(0);
        GameState.screen.fillRect(0, 136, 128, 24);
    }


    // A key id of 58 leaves its side empty.
    public static void drawSoftKeys(int rightKey, int leftKey)
    {
        GameState.screen.setColor(0);
        GameState.screen.fillRect(0, 138, 128, 22);
        int leftIcon = -1;
        int oldPalette = GameState.smallFont.palette;
        GameState.smallFont.setPalette(2);
        if (leftKey != 58)
        {
            switch (leftKey)
            {
            case 50: // '2'
                if (GameState.state != 15)
                {
                    leftIcon = 9;
                    break;
                }
                leftIcon = 9;
                break;
            case 51: // '3'
                leftIcon = 8;
                break;
            case 52: // '4'
                leftIcon = 11;
                break;
            default:
                break;
            }
            if (leftIcon != -1)
            {
                GameState.sprites[1].drawFrame(leftIcon, 5, 158, 0);
            } else
            {
                GameState.smallFont.drawString(GameState.getText(leftKey), 1, 159, 36);
            }
        }

        int rightIcon = -1;
        if (rightKey != 58)
        {
            switch (rightKey)
            {
            case 50: // '2'
                if (GameState.state != 15)
                {
                    rightIcon = 9;
                    break;
                }
                rightIcon = 9;
                break;
            case 51: // '3'
                rightIcon = 8;
                break;
            case 52: // '4'
                rightIcon = 11;
                break;
            default:
                break;
            }
            if (rightIcon != -1)
            {
                GameState.sprites[1].drawFrame(rightIcon, 121, 158, 0);
            } else
            {
                GameState.smallFont.drawString(GameState.getText(rightKey), 127, 159, 40);
            }
        }
        GameState.smallFont.setPalette(oldPalette);
    }


    private static void drawMenuItems(int align)
    {
        int x = align != 8 ? align != 4 ? 64 : 23 : 113;
        int height = (GameState.visibleItems - 1) * (GameState.bigFont.lineGap + GameState.bigFont.lineHeight()) + GameState.bigFont.lineHeight();
        if ((GameState.currentMenu[0] & 0xffff) != 58 && GameState.state == 15)
        {
            height += GameState.bigFont.lineHeight() + 2 * GameState.bigFont.lineGap << 1;
        }
        int top = 80 - height / 2;
        if ((GameState.currentMenu[0] & 0xffff) != 58)
        {
            if (GameState.state == 15)
            {
                GameState.bigFont.setPalette(4);
                GameState.bigFont.drawShadowed(GameState.getMenuLabel(GameState.currentMenu[0] & 0xffff), 64, top, 17);
                top += GameState.bigFont.lineHeight() + 2 * GameState.bigFont.lineGap;
            } else
            {
                String title = GameState.getMenuLabel(GameState.currentMenu[0] & 0xffff);
                GameState.bigFont.setPalette(3);
                GameState.bigFont.drawShadowed(title.toUpperCase(), 64, 10, 3);
            }
        }
        int itemCount = GameState.currentMenu.length - 3;
        int row = 0;
        for (int index = 1; index <= itemCount; index++)
        {
            int item;
            if (((item = GameState.currentMenu[index]) & 0x20000) != 0)
            {
                continue;
            }
            int palette;

            if ((item & 0x10000) != 0)
            {
                palette = 2;
            } else
            if ((item & 0xffff) == 8)
            {
                palette = 8;
            } else
            if ((item & 0x40000) != 0)
            {
                palette = 3;
            } else
            {
                palette = 4;
            }
            GameState.bigFont.setPalette(palette);
            GameState.bigFont.drawString(GameState.getMenuLabel(item & 0xffff), x, top + row * (GameState.bigFont.lineGap + GameState.bigFont.lineHeight()), align != 8 ? align != 4 ? 17 : 20 : 24);
            if (item == 8)
            {
                GameState.hintX = Sprite.textEnd - 4;
                GameState.hintY = top + row * 9 + GameState.bigFont.glyphHeights[0] / 2 - 7;
            }
            row++;
        }

    }

    private static void drawMenuCursor(int align)
    {
        if (GameState.selectableItems <= 0)
        {
            return;
        }
        int x = align != 8 ? align != 4 ? 64 : 23 : 113;

        int titleOffset = 0;
        int height = (GameState.visibleItems - 1) * (GameState.bigFont.lineGap + GameState.bigFont.lineHeight()) + GameState.bigFont.lineHeight();
        if ((GameState.currentMenu[0] & 0xffff) != 58 && GameState.state == 15)
        {
            height += GameState.bigFont.lineHeight() + 2 * GameState.bigFont.lineGap << 1;
            titleOffset = 0 + (GameState.bigFont.lineHeight() + 2 * GameState.bigFont.lineGap);
        }
        int top = titleOffset + (80 - height / 2);
        int item = GameState.currentMenu[GameState.menuSelection];
        int row = GameState.menuSelection;
        for (int index = 1; index < GameState.menuSelection; index++)
        {
            if ((GameState.currentMenu[index] & 0x20000) != 0)
            {
                row--;
            }

        }

        int y = top + (row - 1) * (GameState.bigFont.lineGap + GameState.bigFont.lineHeight());
        String label = GameState.getMenuLabel(item & 0xffff);
        GameState.getMenuLabel(GameState.currentMenu[GameState.previousSelection] & 0xffff);
        int palette;
        if (GameState.confirmDelay > 0)
        {
            palette = 3;
        } else
        if ((item & 0xffff) == 8)
        {
            if (GameState.menuTick % 6 < 3)
            {
                palette = 7;
            } else
            {
                palette = 8;
            }
        } else
        if ((item & 0x10000) != 0)
        {
            palette = 6;
        } else
        if (GameState.menuTick % 6 < 3)
        {
            palette = 7;
        } else
        {
            palette = 4;
        }
        GameState.bigFont.setPalette(palette);
        GameState.bigFont.drawString(label, x, y, align != 8 ? align != 4 ? 17 : 20 : 24);
        if (GameState.currentMenu == GameState.mainMenu && !GameState.linkVisited && GameState.menuTick % 6 < 3 && GameState.currentMenu == GameState.mainMenu && !GameState.linkVisited && Options.linkEnabled)
        {
            GameState.sprites[4].drawFrame(0, GameState.hintX, GameState.hintY, 0);
        }
        if (GameState.currentMenu == GameState.extrasMenu)
        {
            int priceY = top + (GameState.extrasMenu.length - 3 + 2) * (GameState.bigFont.lineGap + GameState.bigFont.lineHeight());
            if ((GameState.currentMenu[GameState.menuSelection] & 0x10000) != 0)
            {
                String price = (new StringBuffer()).append(GameState.getText(366)).append(" ").append(GameScreen.formatMoney(GameState.extrasPrices[GameState.menuSelection - 2])).toString();
                GameState.bigFont.setPalette(7);
                GameState.bigFont.wrap(price, 124);
                GameState.bigFont.drawWrapped(price, null, x, priceY, 0, -1, align != 8 ? align != 4 ? 17 : 20 : 24);
            }
        }
        refreshSoftKeys(GameState.screen);
    }


    private static void refreshSoftKeys(Graphics graphics)
    {
        GameState.rightSoftKey = GameState.currentMenu[GameState.currentMenu.length - 2];
        GameState.leftSoftKey = GameState.currentMenu[GameState.currentMenu.length - 1];
        if ((GameState.currentMenu[GameState.menuSelection] & 0x10000) != 0)
        {
            if (GameState.rightSoftKey == 51)
            {
                GameState.rightSoftKey = 58;
            }
            if (GameState.leftSoftKey == 51)
            {
                GameState.leftSoftKey = 58;
            }
        }
        drawSoftKeys(GameState.rightSoftKey, GameState.leftSoftKey);
    }


    private static void handleMenuInput()
    {
        if (GameState.confirmDelay > 0)
        {
            GameState.confirmDelay--;
            if (GameState.confirmDelay == 0)
            {
                selectMenuItem(GameState.currentMenu[GameState.menuSelection]);
            }
            return;
        }
        if (GameState.selectableItems > 0)
        {
            if ((GameState.keysPressed & 0x404) != 0)
            {
                GameState.previousSelection = GameState.menuSelection;
                do
                {
                    GameState.menuSelection--;
                    if (GameState.menuSelection <= 0)
                    {
                        GameState.menuSelection = GameState.currentMenu.length - 3;
                    }
                } while ((GameState.currentMenu[GameState.menuSelection] & 0xa0000) != 0);
                GameState.menuTick = 0;
            } else
            if ((GameState.keysPressed & 0x900) != 0)
            {
                GameState.previousSelection = GameState.menuSelection;
                do
                {
                    GameState.menuSelection++;
                    if (GameState.menuSelection > GameState.currentMenu.length - 3)
                    {
                        GameState.menuSelection = 1;
                    }
                } while ((GameState.currentMenu[GameState.menuSelection] & 0xa0000) != 0);
                GameState.menuTick = 0;
            }
            if (GameState.previousSelection != GameState.menuSelection)
            {
                refreshSoftKeys(GameState.screen);
            }
        }
        if ((GameState.keysPressed & 0x8000) != 0)
        {
            if (GameState.rightSoftKey != 58)
            {
                selectMenuItem(GameState.rightSoftKey);
            }
        } else
        if ((GameState.keysPressed & 0x10000) != 0)
        {
            if (GameState.leftSoftKey != 58)
            {
                selectMenuItem(GameState.leftSoftKey);
            }
        } else
        if ((GameState.keysPressed & 0x4020) != 0 && (GameState.currentMenu[GameState.menuSelection] & 0x10000) == 0 && GameState.selectableItems > 0)
        {
            GameState.confirmDelay = 3;
        }
    }

    private static void startGame(boolean resetStack)
    {
        GameScreen.setRunning(false);
        GameScreen.unloadLevel();
        GameState.setLoadStage(0);
        System.gc();
        saveProgress();
        GameState.frame = -1;
        GameState.flashFrame = 0;
        if (resetStack)
        {
            GameState.menuDepth = 0;
        }
        GameState.setState(2);
        GameState.screen.setColor(0);
        GameState.screen.fillRect(0, 0, 128, 160);
    }


    public static void selectMenuItem(int item)
    {
        if ((item & 0x10000) != 0)
        {
            return;
        }
        switch (item & 0xffff)
        {
        case 1: // '\001'
        case 15: // '\017'
            openMenu(GameState.restartMenu);
            GameState.menuSelection = 2;
            return;

        case 2: // '\002'
            openMenu(GameState.extrasMenu);
            GameState.currentMenu[2] |= 0x10000;
            GameState.currentMenu[3] |= 0x10000;
            if ((GameState.unlockedExtras & 1) != 0)
            {
                GameState.currentMenu[2] &= ~0x10000;
            }
            if ((GameState.unlockedExtras & 2) != 0)
            {
                GameState.currentMenu[3] &= ~0x10000;
            }
            return;

        case 3: // '\003'
            pushMenu();
            GameState.setState(6);
            pushMenu();
            GameState.setState(9);
            pushMenu();
            if (GameState.missionStatus[GameState.lastMission] == 2)
            {
                GameState.selectedMission = GameState.lastMission + 1;
                if (GameState.selectedMission < 15 && GameState.missionStatus[GameState.selectedMission] != 1)
                {
                    GameState.lastMission = GameState.selectedMission;
                } else
                {
                    GameState.selectedMission = GameState.lastMission;
                }
            } else
            {
                GameState.selectedMission = GameState.lastMission;
            }
            GameState.campaignMode = true;
            GameState.region = GameState.selectedMission / 5;
            GameState.panelY = 25;
            GameScreen.loadMission(GameState.missionData[GameState.selectedMission][0]);
            GameState.setState(10);
            return;

        case 4: // '\004'
            if (GameState.currentMenu == GameState.introMenu)
            {
                GameState.introDone = 1;
                break;
            }
            stopMusic();
            pushMenu();
            GameState.setState(6);
            if (!GameState.trainingOffered)
            {
                GameState.trainingOffered = true;
                GameState.trainingMenu[0] = 20;
                openMenu(GameState.trainingMenu);
                GameState.setState(5);
            }
            return;

        case 5: // '\005'
            GameState.trainingMenu[0] = 21;
            openMenu(GameState.trainingMenu);
            GameState.menuSelection = 2;
            return;

        case 6: // '\006'
            pushMenu();
            GameState.savedSelection = GameState.captureSelection();
            GameState.openShop();
            GameState.setState(26);
            return;

        case 7: // '\007'
            stopMusic();
            pushMenu();
            GameState.setState(23);
            if (!GameState.trainingOffered)
            {
                GameState.trainingOffered = true;
                GameState.trainingMenu[0] = 20;
                openMenu(GameState.trainingMenu);
                GameState.setState(5);
            }
            return;

        case 8: // '\b'
            GameState.setState(666);
            GameState.linkVisited = true;
            saveProgress();
            GameState.smallFontSpacing = GameState.smallFont.lineGap + 1;
            GameState.smallFont.lineGap = GameState.smallFontSpacing;
            Options.openLink(GameState.getText(0));
            return;

        case 9: // '\t'
            openMenu(GameState.optionsMenu);
            GameState.optionsReturn = -1;
            return;

        case 10: // '\n'
            pushMenu();
            GameState.showDialog(10, 319, 7);
            return;

        case 11: // '\013'
            pushMenu();
            openAbout();
            return;

        case 12: // '\f'
            openMenu(GameState.quitMenu);
            GameState.menuSelection = 2;
            return;

        case 13: // '\r'
            GameState.clearKeys();
            popMenu();
            GameState.repaint = -1;
            return;

        case 14: // '\016'
            openMenu(GameState.leaveMenu);
            GameState.menuSelection = 2;
            return;

        case 24: // '\030'
            if (GameState.currentMenu == GameState.challengeMenu)
            {
                pushMenu();
                GameState.campaignMode = false;
                GameState.region = 1;
                GameScreen.loadMission(22);
                GameState.setState(10);
                return;
            }
            if (GameState.currentMenu == GameState.soundMenu)
            {
                GameState.soundOn = true;
                GameState.menuMusicStarted = true;
                GameState.bigFont.setPalette(0);
                GameState.setState(4);
                playMusic(5);
                return;
            }
            if (GameState.currentMenu == GameState.leaveMenu)
            {
                popMenu();
                popMenu();
                GameScreen.resumeGame();
                return;
            }
            if (GameState.currentMenu == GameState.quitMenu)
            {
                saveProgress();
                GameState.setState(0);
                return;
            }
            if (GameState.currentMenu == GameState.restartMenu)
            {
                if (GameState.menuStateStack[GameState.menuDepth] != 16 && GameState.menuStateStack[GameState.menuDepth] != 25)
                {
                    GameState.completeCurrent = GameScreen.currentMission() == 19;
                } else
                {
                    GameState.completeCurrent = true;
                }
                if (GameState.completeCurrent)
                {
                    GameState.autoComplete = true;
                    GameState.finishMission();
                    GameState.autoComplete = false;
                }
                startGame(true);
                GameState.resumeScript = -1;
                return;
            }
            if (GameState.currentMenu == GameState.resetMenu)
            {
                resetProgress();
                saveProgress();
                popMenu();
                return;
            }
            if (GameState.currentMenu == GameState.trainingMenu)
            {
                GameState.trainingOffered = true;
                GameState.campaignMode = true;
                GameState.selectedMission = 0;
                GameState.region = 0;
                GameScreen.loadMission(0);
                GameState.setState(10);
                return;
            }
            return;

        case 25: // '\031'
            if (GameState.currentMenu == GameState.challengeMenu)
            {
                GameState.challengeLevel = 0;
                pushMenu();
                GameState.campaignMode = false;
                GameState.region = 1;
                GameScreen.loadMission(22);
                GameState.setState(10);
                return;
            }
            if (GameState.currentMenu != GameState.restartMenu)
            {
                if (GameState.currentMenu == GameState.soundMenu)
                {
                    GameState.soundOn = false;
                    GameState.bigFont.setPalette(0);
                    GameState.setState(4);
                    return;
                }
                if (GameState.currentMenu == GameState.trainingMenu)
                {
                    popMenu();
                    return;
                }
            }
            popMenu();
            GameState.clearKeys();
            return;

        case 26: // '\032'
            break;

        case 37: // '%'
            pushMenu();
            GameState.setState(17);
            GameState.resultsPage = 3;
            return;

        case 38: // '&'
            openMenu(GameState.settingsMenu);
            return;

        case 39: // '\''
            openMenu(GameState.resetMenu);
            GameState.menuSelection = 2;
            return;

        case 46: // '.'
            GameState.soundOn = !GameState.soundOn;
            if (!GameState.soundOn)
            {
                stopMusic();
            } else
            {
                playMusic(7);
            }
            GameState.redraw = -1;
            return;

        case 50: // '2'
            if (GameState.currentMenu == GameState.settingsMenu)
            {
                saveProgress();
            }
            GameState.playEffect(2);
            popMenu();
            return;

        case 51: // '3'
            if (GameState.selectableItems > 0)
            {
                GameState.confirmDelay = 3;
            }
            return;

        case 335:
            stopMusic();
            if (GameState.introDone == 1)
            {
                pushMenu();
                GameState.campaignMode = false;
                GameState.region = 0;
                GameScreen.loadMission(18);
                GameState.setState(10);
                return;
            }
            openMenu(GameState.introMenu);
            return;

        case 336:
            stopMusic();
            if (GameState.challengeLevel != 0)
            {
                openMenu(GameState.challengeMenu);
                return;
            }
            pushMenu();
            GameState.campaignMode = false;
            GameState.region = 1;
            GameScreen.loadMission(22);
            GameState.setState(10);
            return;

        default:
            return;
        }
        stopMusic();
        pushMenu();
        GameState.campaignMode = false;
        GameState.region = 0;
        GameScreen.loadMission(18);
        GameState.resumeScript = GameState.script;
        GameState.setState(10);
    }

    public static void drawSeparator(Graphics graphics, int y, int topColor, int bottomColor)
    {
        graphics.setColor(topColor);
        graphics.drawLine(0, y, 128, y);
        graphics.setColor(bottomColor);
        graphics.drawLine(0, y + 1, 128, y + 1);
    }


    public static void drawBackground(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 24);
        graphics.setColor(0);
        graphics.fillRect(0, 136, 128, 24);
        drawSeparator(graphics, 22, -40928, -1129114);
        drawSeparator(graphics, 24 + GameState.panelHeight, -1129114, -40928);
        if (GameState.sprites[3] != null)
        {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int left = 0;
            int top = 24;
            int right = 128;
            int bottom = 24 + GameState.panelHeight;
            if (0 < clipX)
                left = clipX;
            if (24 < clipY)
                top = clipY;
            if (128 > clipX + clipWidth)
                right = clipX + clipWidth;
            if (bottom > clipY + clipHeight)
                bottom = clipY + clipHeight;
            graphics.setClip(left, top, right - left, bottom - top);
            GameState.sprites[3].drawFrame(0, 64, 80, 0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else
        {
            graphics.setColor(2443822);
            graphics.fillRect(0, 24, 128, 112);
        }
    }


    public static void tickMenu()
    {
        GameState.menuTick++;
        handleMenuInput();
    }

    public static void drawPanel(Graphics graphics, int x, int centerY, int topBand, int bottomBand, int height)
    {
        int half = height / 2;
        graphics.setColor(-13082592);
        graphics.drawLine(x, centerY - half, 128 + x, centerY - half);
        if (topBand > 0)
        {
            graphics.fillRect(x, centerY - half + 2, 128, topBand);
        }
        graphics.setColor(-13082592);
        graphics.drawLine(x, centerY + height - half - 1, 128 + x, centerY + height - half - 1);
        if (bottomBand > 0)
        {
            graphics.fillRect(x, centerY + height - half - 2 - bottomBand, 128, bottomBand);
        }
        graphics.setColor(-14333394);
        graphics.drawLine(x, centerY - half + 1, 128 + x, centerY - half + 1);
        graphics.drawLine(x, centerY + height - half - 2, 128 + x, centerY + height - half - 2);
        int middle;

        if ((middle = height - topBand - bottomBand - 4) > 0)
        {
            graphics.fillRect(x, centerY - half + 2 + topBand, 128, middle);
        }
        GameState.smallFont.setPalette(0);
        if (GameState.leftLabel != null)
        {
            GameState.smallFont.drawString(GameState.leftLabel, 3, centerY + height / 2 - 3, 36);
        }
        if (GameState.rightLabel != null)
        {
            GameState.smallFont.drawString(GameState.rightLabel, 125, centerY + height / 2 - 3, 40);
        }
    }

    public static void paintMenuOverGame()
    {
        Graphics target;
        if (GameState.bufferGraphics != null)
        {
            target = GameState.bufferGraphics;
        } else
        {
            target = GameState.screen;
        }
        int oldGap = GameState.bigFont.lineGap;
        GameState.bigFont.lineGap = 2;
        if (GameState.redraw != 0)
        {
            if (GameState.inGame)
            {
                GameState.repaint |= 0x3000;
                GameState.paintGame();
            } else
            {
                GameState.repaint |= -1;
                GameScreen.paint();
            }
            target.setClip(0, 0, 128, 160);
            target.setColor(0);
            target.fillRect(0, 144, 128, 16);
        }
        paintMenu();
        GameState.bigFont.lineGap = oldGap;
    }

    public static void paintMenu()
    {
        if (GameState.frame == -1)
        {
            GameState.frame = 0;
        }
        Graphics savedScreen = GameState.screen;
        if (GameState.bufferGraphics != null)
        {
            GameState.screen = GameState.bufferGraphics;
            Sprite.setTarget(GameState.bufferGraphics);
        } else
        {
            GameState.redraw = -1;
        }
        if (GameState.redraw != 0)
        {
            GameState.screen.setClip(0, 0, 128, 160);
            if (GameState.state == 15)
            {
                drawPanel(GameState.screen, 0, 80, 9, 9, (GameState.visibleItems + 3) * 9);
            } else
            {
                drawBackground(GameState.screen);
            }
            GameState.bigFont.lineGap = 2;
            drawMenuItems(1);
            GameState.redraw = 0;
        }
        GameState.screen = savedScreen;
        Sprite.setTarget(GameState.screen);
        if (GameState.bufferImage != null)
        {
            GameState.screen.setClip(0, 0, 128, 160);
            GameState.screen.drawImage(GameState.bufferImage, 0, 0, 20);
        }
        drawMenuCursor(1);
        if (GameState.currentMenu == GameState.mainMenu)
        {
            GameState.sprites[9].drawFrame(16, 64, 144, 0);
        }
    }

    public static void applyCheat(int code)
    {
        if (GameState.cheatsEnabled || code == 0)
        {
            GameState.redraw = -1;
            GameState.repaint = -1;
            switch (code)
            {
            case 1:
                GameState.unlockedRegions = -1;
                GameState.unlockedExtras = 3;
                for (int mission = 0; mission < 15; mission++)
                {
                    if (mission / 5 != GameState.region)
                        continue;
                    if (GameState.missionStatus[mission] == 1)
                    {
                        GameState.missionStatus[mission] = 0;
                    } else
                    {
                        GameState.missionStatus[mission] = 2;
                    }
                }

                GameState.availableUnits = 31;
                GameState.chosenUnits = 31;
                break;
            }

        }
    }

    public static void checkMenuKey()
    {
        if ((GameState.keysDown & 0x10000) != 0)
        {
            pushMenu();
            GameState.setState(15);
            setMenu(GameState.pauseMenu, 1);
            GameState.clearKeys();
        }
    }

    public static void updateSplash()
    {
        GameState.frame++;
        if (GameState.sprites[0] == null)
        {
            GameState.bufferImage = Image.createImage(128, 160);
            GameState.bufferGraphics = GameState.bufferImage.getGraphics();
            GameState.openPack("/su", true, -1L);
            GameState.sprites[1] = new Sprite();
            GameState.sprites[1].load(GameState.readPackEntry(1), 0);
            GameState.sprites[0] = new Sprite();
            GameState.sprites[0].load(GameState.readPackEntry(0), 0);
            GameState.frame = 0;
        }
        if (GameState.frame >= 30)
        {
            GameState.initFont(0, GameState.readPackEntry(3), GameState.fontColors[4]);
            GameState.titleText = GameState.getText(0);
            Sprite.palette = GameState.readPackEntry(5);
            GameState.sprites[0] = null;
            GameState.setState(2);
            return;
        }
    }

    public static void paintSplash()
    {
        GameState.screen.setColor(0);
        GameState.screen.fillRect(0, 0, 128, 160);
        GameState.sprites[0].drawFrame(0, 64, 80, 0);
        GameState.screen.setClip(4 * GameState.frame, 73, 128 - 4 * GameState.frame, 16);
        GameState.sprites[0].drawFrame(1, 64, 80, 0);
        GameState.screen.setClip(0, 0, 128, 160);
        GameState.sprites[0].drawAnimation(0, (GameState.frame >> 1) % 6, 4 * GameState.frame, 87, 0);
        if (GameState.frame < GameState.sprites[0].animationLength(1))
        {
            GameState.sprites[0].drawAnimation(1, GameState.frame, 64, 87, 0);
        }
    }


    public static void releaseSounds()
    {
        if (GameState.player != null)
        {
            GameState.player.close();
        }
        GameState.player = null;
        GameState.soundData = null;
        System.gc();
    }


    public static void loadSounds()
    {
        releaseSounds();
        GameState.openPack("/snd", true, -1L);
        GameState.soundData = new ByteArrayInputStream[13];
        GameState.soundCooldown = new int[13];
        GameState.soundPriority = new byte[13];
        for (int sound = 0; sound < 13; sound++)
        {
            GameState.soundCooldown[sound] = 0;
            for (int entry = 0; entry < GameState.soundPriorityTable.length; entry += 2)
            {
                if (GameState.soundPriorityTable[entry] == sound)
                {
                    GameState.soundPriority[sound] = GameState.soundPriorityTable[entry + 1];
                }
            }

            try
            {
                byte data[] = GameState.readPackEntry(sound);
                GameState.soundData[sound] = new ByteArrayInputStream(data);
                new ByteArrayInputStream(data);
            }
            catch(Exception ignored) { }
        }

        GameState.initAudio();
        System.gc();
    }


    public static boolean isMusicPlaying()
    {
        if (GameState.playingTrack >= 0)
        {
            try
            {
                if (GameState.player == null || GameState.player.getState() != 400)
                {
                    return false;
                } else
                {
                    return true;
                }
            }
            catch(Exception ignored)
            {
                return false;
            }
        } else
        {
            return false;
        }
    }


    public static void playMusic(int track)
    {
        GameState.requestTrack(track, 1);
    }

    public static void queueEffect(int effect)
    {
        if (GameState.effectPending)
            return;

        if (!GameState.soundOn || effect < 0)
            return;

        GameState.pendingEffect = effect;
        GameState.effectPending = true;
    }


    public static void startMusic()
    {
        if (GameState.soundOn && GameState.requestedTrack >= 0)
        {
            stopMusic();
            GameState.trackRequested = false;
            try
            {
                int format;

                if (GameState.requestedTrack >= 13)
                {
                    format = 4;
                } else
                if (GameState.requestedTrack >= 0)
                {
                    format = 3;
                } else
                if (GameState.requestedTrack >= 0)
                {
                    format = 2;
                } else
                if (GameState.requestedTrack >= 0)
                {
                    format = 1;
                } else
                {
                    format = 0;
                }
                GameState.soundData[GameState.requestedTrack].reset();
                ByteArrayInputStream stream;
                if ((stream = GameState.soundData[GameState.requestedTrack]) == null)
                {
                    return;
                }
                GameState.player = Manager.createPlayer(stream, GameState.mimeTypes[format]);
                GameState.activePlayer = GameState.player;
                if (GameState.activePlayer != null)
                {
                    if (GameState.activePlayer.getState() == 100)
                    {
                        GameState.activePlayer.realize();
                    }
                    if (GameState.activePlayer.getState() == 200)
                    {
                        GameState.activePlayer.prefetch();
                    }
                    GameState.activePlayer.setLoopCount(GameState.loopCount);
                    GameState.activePlayer.start();
                    GameState.playingTrack = GameState.requestedTrack;
                    System.currentTimeMillis();
                }
                return;
            }
            catch(Exception ignored)
            {
                return;
            }
        } else
        {
            return;
        }
    }

    public static void stopMusic()
    {
        if (GameState.playingTrack >= 0)
        {
            try
            {
                Player current = GameState.player;
                if (current != null)
                {
                    if (current.getState() == 400)
                    {
                        current.stop();
                    }
                    if (current.getState() == 300)
                    {
                        current.deallocate();
                    }
                    GameState.player.close();
                    GameState.player = null;
                }
            }
            catch(Exception ignored) { }
            GameState.playingTrack = -1;
        }
    }

    public static void setSoundCooldown(int sound, int frames)
    {
        if (sound < 0)
        {
            return;
        }
        try
        {
            if (GameState.soundCooldown[sound] != 0)
            {
                return;
            }
            GameState.soundCooldown[sound] = frames;
            return;
        }
        catch(Exception ignored)
        {
            return;
        }
    }



    public static void tickSoundCooldowns()
    {
        if (GameState.soundCooldown == null)
        {
            return;
        }
        for (int sound = 0; sound < 13; sound++)
        {
            if (GameState.soundCooldown[sound] > 0)
            {
                GameState.soundCooldown[sound]--;
            }
        }

    }


    private static void drawProgressHeader()
    {
        int titleId = 358;
        if (GameState.state == 23)
        {
            titleId = 7;
        }
        GameState.bigFont.setPalette(3);
        GameState.bigFont.drawShadowed(GameState.getText(titleId).toUpperCase(), 64, 6, 3);
        GameState.smallFont.drawString((new StringBuffer()).append(GameState.getText(359)).append(GameState.completionPercent()).append("%").toString(), 64, 16, 3);
        GameState.smallFont.drawString((new StringBuffer()).append(GameState.getText(360)).append(GameScreen.formatMoney(GameState.money)).toString(), 64, 149, 3);
    }

    private static void drawMap(Graphics graphics, boolean withRegions)
    {
        graphics.setClip(0, 0, 128, 160);
        drawBackground(graphics);
        drawProgressHeader();
        GameState.sprites[9].drawFrame(0, 64, 25, 0);
        GameState.sprites[9].drawFrame(9, 71, 30, 0);
        GameState.sprites[9].drawFrame(10, 71, 38, 0);
        GameState.sprites[9].drawFrame(12, 19, 30, 0);
        GameState.smallFont.setPalette(0);
        GameState.smallFont.drawString(GameState.getText(361), 74, 30, 6);
        GameState.smallFont.drawString(GameState.getText(362), 74, 38, 6);
        GameState.smallFont.drawString(GameState.getText(363), 22, 30, 6);
        if (withRegions)
        {
            for (int region = 0; region < 3; region++)
            {
                int icon;
                if ((GameState.unlockedRegions & 1 << region) != 0)
                {
                    icon = 9;
                    if ((GameState.completedRegions & 1 << region) != 0)
                    {
                        icon = 12;
                    }
                } else
                {
                    icon = 10;
                }
                GameState.sprites[9].drawFrame(icon, GameState.regionX[region] >> 8, GameState.regionY[region] >> 8, 0);
            }

        }
        graphics.setClip(0, 0, 128, 160);
        drawSeparator(graphics, 88, -40928, -1129114);
    }

    private static void drawRegionArrows(Graphics graphics)
    {
        GameState.leftArrow.setPosition(1, GameState.regionLabelY);
        EntityAi.draw(GameState.leftArrow, graphics);
        GameState.rightArrow.setPosition(126, GameState.regionLabelY);
        EntityAi.draw(GameState.rightArrow, graphics);
    }

    private static void drawRegionInfo(Graphics graphics, int top)
    {
        int height = GameState.panelHeight - 62 - 2;
        int centerY = top + (height >> 1) + 3;
        graphics.setClip(0, top + 1, 128, 136 - top - 1);
        GameState.sprites[3].drawFrame(0, 64, 56 + top - 1, 0);
        graphics.setClip(0, top, 128, height);
        GameState.regionLabelY = centerY;
        int locked = 0;
        if ((GameState.unlockedRegions & 1 << GameState.region) == 0)
        {
            locked = 1;
        }
        GameState.sprites[13].setPalette(locked);
        GameState.sprites[13].drawFrame(GameState.region, 10, centerY, 0);
        String description = GameState.getText(283 + 2 * GameState.region + 1);
        GameState.smallFont.setPalette(0);
        if (locked != 0)
        {
            String price = (new StringBuffer()).append(GameScreen.formatMoney(GameState.missionData[GameState.region * 5][15] * 1000)).append(" ").append(GameState.getText(375)).append("\001\0").toString();
            if (GameState.money < GameState.missionData[GameState.region * 5][15] * 1000)
            {
                price = (new StringBuffer()).append("\001\001").append(price).toString();
            }
            String priceText = price.toUpperCase();
            GameState.smallFont.wrap(priceText, 41);
            GameState.smallFont.drawWrapped(priceText, null, 30, centerY, 0, -1, 3);
        }
        GameState.bigFont.setPalette(5);
        GameState.bigFont.drawString(GameState.getText(283 + 2 * GameState.region), 10, GameState.panelHeight - 112 + top + 2, 20);
        GameState.smallFont.wrap(description, 62);
        GameState.smallFont.drawWrapped(description, null, 56, centerY - 0, 0, -1, 6);
        graphics.setClip(0, 0, 128, 160);
    }

    private static void drawMapMarker()
    {
        int x = GameState.markerX >> 8;
        int y = GameState.markerY >> 8;
        if (GameState.hoverRegion == GameState.region)
        {
            GameState.sprites[9].drawFrame(8, x, y, 0);
            GameState.mapMarker.setPosition(x, y);
            EntityAi.draw(GameState.mapMarker, GameState.screen);
        } else
        {
            GameState.sprites[9].drawAnimation(0, 0, x, y, 0);
        }
    }

    public static void paintRegionIntro()
    {
        Graphics savedScreen = GameState.screen;
        GameState.screen = GameState.bufferGraphics;
        Sprite.setTarget(GameState.bufferGraphics);
        if (GameState.redraw != 0)
        {
            if ((GameState.redraw & 1) != 0)
            {
                GameState.screen.setClip(0, 0, 128, 160);
                drawMap(GameState.screen, true);
                GameState.redraw &= -2;
            }
            if ((GameState.redraw & 2) != 0)
            {
                drawRegionInfo(GameState.screen, 89);
                GameState.redraw &= -3;
            }
            GameState.redraw = 0;
        }
        GameState.screen = savedScreen;
        Sprite.setTarget(GameState.screen);
        if (GameState.panelY != 89)
        {
            drawMap(GameState.screen, true);
            GameState.screen.setClip(0, 22, 128, 114);
            GameState.screen.drawRegion(GameState.bufferImage, 0, 22, 128, 116, 0, 0, GameState.panelY, 0);
        } else
        {
            GameState.screen.setClip(0, 0, 128, 160);
            GameState.screen.drawImage(GameState.bufferImage, 0, 0, 20);
        }
        if (GameState.panelY == 89)
        {
            drawMapMarker();
            drawRegionArrows(GameState.screen);
        }
        if ((GameState.unlockedRegions & 1 << GameState.region) != 0)
        {
            drawSoftKeys(50, 51);
        } else
        {
            drawSoftKeys(50, 58);
        }
        drawProgressHeader();
    }

    public static void updateRegionIntro()
    {
        if (GameState.panelHeight < 112)
        {
            GameState.panelHeight += 10;
            if (GameState.panelHeight > 112)
            {
                GameState.panelHeight = 112;
            }
            return;
        }
        if (GameState.frame > 0 && GameState.panelY < 89)
        {
            GameState.frame--;
            if (GameState.frame <= 0)
            {
                GameState.panelY = 89;
                GameState.redraw = -1;
            } else
            {
                GameState.panelY = GameState.easeIn(6400, 22784, 0, 10 - GameState.frame, 10) >> 8;
            }
            return;
        } else
        {
            handleMapInput();
            EntityAi.animate(GameState.leftArrow);
            EntityAi.animate(GameState.rightArrow);
            EntityAi.animate(GameState.mapMarker);
            return;
        }
    }


    private static void drawMissionStrip(Graphics graphics)
    {
        graphics.setClip(0, 25, 128, 111);
        int x = 14;
        int selectedSlot = GameState.selectedMission % 5;
        GameState.smallFont.drawString(GameState.getText(289 + GameState.selectedMission * 2), 14, 78, 20);
        for (int slot = 0; slot < 5; slot++)
        {
            int mission = GameState.region * 5 + slot;
            int palette = GameState.region * 2;
            if (GameState.region > 1)
            {
                palette = 0;
            }
            if (GameState.missionStatus[mission] == 1)
            {
                palette++;
            } else
            if (slot == selectedSlot)
            {
                palette = 4;
            }
            GameState.sprites[11].setPalette(palette);
            GameState.sprites[11].drawFrame(GameState.missionData[mission][1], x, 102, 0);
            switch (GameState.missionStatus[mission])
            {
            default:
                break;

            case 1: // '\001'
                GameState.sprites[11].drawFrame(15, x, 102, 0);
                break;

            case 2: // '\002'
                GameState.sprites[11].drawFrame(16, x, 102, 0);
                break;
            }
            x += 25;
        }

        GameState.sprites[11].drawFrame(14, 14 + selectedSlot * 25, 102, 0);
        String description;
        if (GameState.missionStatus[GameState.selectedMission] != 1)
        {
            description = GameState.getText(289 + GameState.selectedMission * 2 + 1);
        } else
        {
            description = (new StringBuffer()).append(GameState.getText(366)).append(' ').append(GameScreen.formatMoney(GameState.missionData[GameState.selectedMission][15] * 1000)).toString();
            GameState.smallFont.setPalette(1);
        }
        GameState.smallFont.wrap(description, 122);
        GameState.smallFont.drawWrapped(description, null, 64, 128, 0, -1, 3);
        GameState.smallFont.setPalette(0);
        graphics.setClip(0, 0, 128, 160);
    }

    private static void drawMissionMarkers(Graphics graphics)
    {
        graphics.setClip(0, 25, 128, 109);
        int x = 14;
        for (int slot = 0; slot < 5; slot++)
        {
            int mission = GameState.region * 5 + slot;
            switch (GameState.missionStatus[mission])
            {
            case 0: // '\0'
            case 3: // '\003'
                if (GameState.missionStatus[GameState.region * 5 + slot] == 3)
                {
                    GameState.sprites[6].drawAnimation(0, GameState.animTick % 8, x, 102, 0);
                }
                break;
            }
            x += 25;
        }

        graphics.setClip(0, 0, 128, 160);
    }

    public static void paintMissionSelect()
    {
        Graphics savedScreen = GameState.screen;
        GameState.screen = GameState.bufferGraphics;
        Sprite.setTarget(GameState.bufferGraphics);
        if (GameState.redraw != 0)
        {
            if (GameState.redraw == -1)
            {
                GameState.screen.setClip(0, 0, 128, 160);
                drawBackground(GameState.screen);
                drawProgressHeader();
                drawRegionInfo(GameState.screen, 25);
            }
            if ((GameState.redraw & 1) != 0)
            {
                int top = GameState.panelY + 53;
                if (GameState.redraw == 1)
                {
                    GameState.screen.setClip(0, top, 128, 136 - top);
                    drawBackground(GameState.screen);
                    GameState.screen.setClip(0, 0, 128, 160);
                }
                drawMissionStrip(GameState.screen);
            }
            GameState.redraw = 0;
        }
        GameState.screen = savedScreen;
        Sprite.setTarget(GameState.screen);
        if (GameState.panelY != 25)
        {
            GameState.screen.setClip(0, 22, 128, 114);
            GameState.screen.drawRegion(GameState.bufferImage, 0, 22, 128, 116, 0, 0, GameState.panelY, 0);
        } else
        {
            GameState.screen.setClip(0, 0, 128, 160);
            GameState.screen.drawImage(GameState.bufferImage, 0, 0, 20);
            drawMissionMarkers(GameState.screen);
        }
        if (GameState.missionStatus[GameState.selectedMission] != 1)
        {
            drawSoftKeys(50, 51);
        } else
        {
            drawSoftKeys(50, 58);
        }
        GameState.screen.setClip(0, 0, 128, 160);
        drawProgressHeader();
    }

    public static void updateMissionSelect()
    {
        if (GameState.frame > 0 && GameState.panelY > 25)
        {
            GameState.frame--;
            if (GameState.frame <= 0)
            {
                GameState.panelY = 25;
                GameState.redraw = -1;
            } else
            {
                GameState.panelY = GameState.easeOut(22784, 6400, 0, 10 - GameState.frame, 10) >> 8;
            }
            return;
        }
        if ((GameState.keysPressed & 0x8000) != 0)
        {
            GameState.selectedMission = GameState.missionCursor;
            popMenu();
        }
        if ((GameState.keysPressed & 0x14020) != 0 && GameState.missionStatus[GameState.selectedMission] != 1)
        {
            GameState.selectedMission = GameState.missionCursor;
            if (GameState.missionStatus[GameState.selectedMission] == 3)
            {
                GameState.missionStatus[GameState.selectedMission] = 0;
            }
            pushMenu();
            GameState.campaignMode = true;
            GameState.lastMission = GameState.selectedMission;
            GameScreen.loadMission(GameState.missionData[GameState.selectedMission][0]);
            GameState.setState(10);
            return;
        }
        int direction = 0;
        if ((GameState.keysPressed & 0x1010) != 0)
        {
            direction = 4112;
        }
        if ((GameState.keysPressed & 0x2040) != 0)
        {
            direction = 8256;
        }
        if (direction == 4112)
        {
            GameState.missionCursor--;
            if (GameState.missionCursor < GameState.region * 5)
            {
                GameState.missionCursor = (GameState.region + 1) * 5 - 1;
            }
        }
        if (direction == 8256)
        {
            GameState.missionCursor++;
            if (GameState.missionCursor >= (GameState.region + 1) * 5)
            {
                GameState.missionCursor = GameState.region * 5;
            }
        }
        if (direction != 0)
        {
            GameState.selectedMission = GameState.missionCursor;
            GameState.redraw |= -1;
        }
    }


    private static void handleMapInput()
    {
        int direction = 0;
        if ((GameState.keysPressed & 0x1010) != 0 || (GameState.keysPressed & 0x404) != 0)
        {
            direction = 4112;
        }
        if ((GameState.keysPressed & 0x2040) != 0 || (GameState.keysPressed & 0x900) != 0)
        {
            direction = 8256;
        }
        if (direction != 0)
        {
            GameState.region = GameState.hoverRegion;
            GameState.markerX = GameState.regionX[GameState.region];
            GameState.markerY = GameState.regionY[GameState.region];
            GameState.frame = 0;
        }
        if (direction == 4112)
        {
            GameState.hoverRegion--;
            if (GameState.hoverRegion < 0)
            {
                GameState.hoverRegion = 2;
            }
        }
        if (direction == 8256)
        {
            GameState.hoverRegion++;
            if (GameState.hoverRegion >= 3)
            {
                GameState.hoverRegion = 0;
            }
        }
        if (direction != 0)
        {
            if (GameState.hoverRegion != GameState.region)
            {
                GameState.frame = 10;
            }
            GameState.clearKeys();
        }
        if ((GameState.keysPressed & 0x8000) != 0)
        {
            popMenu();
        }
        if ((GameState.keysPressed & 0x14020) != 0)
        {
            GameState.region = GameState.hoverRegion;
            GameState.markerX = GameState.regionX[GameState.region];
            GameState.markerY = GameState.regionY[GameState.region];
            GameState.redraw |= 2;
            GameState.frame = 0;
        } else
        if ((GameState.keysReleased & 0x14020) != 0)
        {
            if ((GameState.unlockedRegions & 1 << GameState.hoverRegion) != 0)
            {
                if (GameState.state == 23)
                {
                    pushMenu();
                    GameState.setState(24);
                    return;
                } else
                {
                    pushMenu();
                    GameState.setState(9);
                    playMusic(0 + GameState.region);
                }
            }
            return;
        }
        if (GameState.frame > 0)
        {
            GameState.frame--;
            if (GameState.frame == 0)
            {
                GameState.redraw |= 2;
                GameState.region = GameState.hoverRegion;
                GameState.markerX = GameState.regionX[GameState.region];
                GameState.markerY = GameState.regionY[GameState.region];
                return;
            } else
            {
                GameState.markerX = GameState.easeIn(GameState.regionX[GameState.region], GameState.regionX[GameState.hoverRegion], 0, 10 - GameState.frame, 10);
                GameState.markerY = GameState.easeIn(GameState.regionY[GameState.region], GameState.regionY[GameState.hoverRegion], 0, 10 - GameState.frame, 10);
                return;
            }
        } else
        {
            return;
        }
    }


    public static void updateRegionSelect()
    {
        handleMapInput();
        EntityAi.animate(GameState.leftArrow);
        EntityAi.animate(GameState.rightArrow);
        EntityAi.animate(GameState.mapMarker);
    }


    public static void paintRegionSelect()
    {
        Graphics savedScreen = GameState.screen;
        GameState.screen = GameState.bufferGraphics;
        Sprite.setTarget(GameState.bufferGraphics);
        if (GameState.redraw != 0)
        {
            if ((GameState.redraw & 1) != 0)
            {
                drawMap(GameState.screen, true);
                GameState.redraw &= -2;
            }
            if ((GameState.redraw & 2) != 0)
            {
                drawRegionInfo(GameState.screen, 89);
                GameState.redraw &= -3;
            }
            GameState.redraw = 0;
        }
        GameState.screen = savedScreen;
        Sprite.setTarget(GameState.screen);
        GameState.screen.setClip(0, 0, 128, 160);
        GameState.screen.drawImage(GameState.bufferImage, 0, 0, 20);
        drawMapMarker();
        drawRegionArrows(GameState.screen);
        if ((GameState.unlockedRegions & 1 << GameState.region) != 0)
        {
            drawSoftKeys(50, 51);
        } else
        {
            drawSoftKeys(50, 58);
        }
    }


    public static void updateSetup()
    {
        if ((GameState.keysPressed & 0x8000) != 0)
        {
            GameState.redraw = -1;
            if (GameState.setupPage == 0)
            {
                popMenu();
            } else
            {
                GameState.setupPage--;
                GameState.setupSlot = GameState.setupPage * 2;
            }
        }
        if ((GameState.keysPressed & 0x14020) != 0)
        {
            if (GameState.setupPage == 0)
            {
                GameState.setupPage++;
                GameState.setupSlot = GameState.setupPage * 2;
                GameState.redraw = -1;
            } else
            {
                GameState.playerVariant = 1 + GameState.setupChoice[1];
                GameState.playerType = 0 + GameState.setupChoice[0];
                int firstUnit = 1 << 0 + GameState.setupChoice[2];
                int secondUnit = 1 << 0 + GameState.setupChoice[3];
                GameState.chosenUnits = firstUnit | secondUnit;
                if ((GameState.availableUnits & GameState.chosenUnits) != 0)
                {
                    if ((GameState.availableUnits & firstUnit) == 0)
                    {
                        GameState.chosenUnits &= ~firstUnit;
                    } else
                    if ((GameState.availableUnits & secondUnit) == 0)
                    {
                        GameState.chosenUnits &= ~secondUnit;
                    }
                    pushMenu();
                    GameState.campaignMode = false;
                    GameScreen.loadMission(19);
                    GameState.setState(10);
                    return;
                }
            }
        }
        if ((GameState.keysPressed & 0x404) != 0)
        {
            do
            {
                GameState.setupSlot--;
                if (GameState.setupSlot < GameState.setupPage * 2)
                {
                    GameState.setupSlot = (GameState.setupPage + 1) * 2 - 1;
                }
            } while (GameState.setupOptionCount[GameState.setupSlot] <= 0);
            GameState.redraw |= 0xf;
        }
        if ((GameState.keysPressed & 0x900) != 0)
        {
            do
            {
                GameState.setupSlot++;
                if (GameState.setupSlot >= (GameState.setupPage + 1) * 2)
                {
                    GameState.setupSlot = GameState.setupPage * 2;
                }
            } while (GameState.setupOptionCount[GameState.setupSlot] <= 0);
            GameState.redraw |= 0xf;
        }
        if ((GameState.keysPressed & 0x1010) != 0)
        {
            do
            {
                releaseSetupChoice();
                GameState.setupIndex[GameState.setupSlot]--;
                GameState.setupIndex[GameState.setupSlot] = (GameState.setupIndex[GameState.setupSlot] + GameState.setupOptionCount[GameState.setupSlot]) % GameState.setupOptionCount[GameState.setupSlot];
                claimSetupChoice();
            } while ((GameState.setupBlocked[GameState.setupSlot] & 1 << GameState.setupIndex[GameState.setupSlot]) != 0);
            GameState.redraw |= GameState.setupSlot != GameState.setupPage * 2 ? 2 : 1;
        }
        if ((GameState.keysPressed & 0x2040) != 0)
        {
            do
            {
                releaseSetupChoice();
                GameState.setupIndex[GameState.setupSlot]++;
                GameState.setupIndex[GameState.setupSlot] = (GameState.setupIndex[GameState.setupSlot] + GameState.setupOptionCount[GameState.setupSlot]) % GameState.setupOptionCount[GameState.setupSlot];
                claimSetupChoice();
            } while ((GameState.setupBlocked[GameState.setupSlot] & 1 << GameState.setupIndex[GameState.setupSlot]) != 0);
            GameState.redraw |= GameState.setupSlot != GameState.setupPage * 2 ? 2 : 1;
        }
        GameState.setupChoice[GameState.setupSlot] = GameState.setupIndex[GameState.setupSlot];
        int offset;
        if ((offset = GameState.setupIndex[GameState.setupSlot] - GameState.setupScroll[GameState.setupSlot]) < 0)
        {
            GameState.setupScroll[GameState.setupSlot] = GameState.setupIndex[GameState.setupSlot];
        }
        if (offset >= GameState.setupVisibleCount[GameState.setupSlot])
        {
            GameState.setupScroll[GameState.setupSlot] = (GameState.setupIndex[GameState.setupSlot] - GameState.setupVisibleCount[GameState.setupSlot]) + 1;
        }
        EntityAi.animate(GameState.setupCursor);
        EntityAi.animate(GameState.leftArrow);
        EntityAi.animate(GameState.rightArrow);
        EntityAi.animate(GameState.softKeyArrow);
    }


    // Slots 2 and 3 may not pick the same option: the current choice is blocked in the other slot.
    private static void releaseSetupChoice()
    {
        if (GameState.setupSlot == 2)
        {
            GameState.setupBlocked[3] &= ~(1 << GameState.setupIndex[GameState.setupSlot]);
        } else
        if (GameState.setupSlot == 3)
        {
            GameState.setupBlocked[2] &= ~(1 << GameState.setupIndex[GameState.setupSlot]);
        }
    }


    private static void claimSetupChoice()
    {
        if (GameState.setupSlot == 2)
        {
            GameState.setupBlocked[3] |= 1 << GameState.setupIndex[GameState.setupSlot];
        } else
        if (GameState.setupSlot == 3)
        {
            GameState.setupBlocked[2] |= 1 << GameState.setupIndex[GameState.setupSlot];
        }
    }


    public static void initSetup()
    {
        GameState.softKeyArrow = new Sprite2(0, 10, 0, 0);
        GameState.softKeyArrow.setFacing(4);
        GameState.setupChoice = new int[4];
        GameState.setupScroll = new int[4];
        GameState.setupCellWidth = new int[4];
        GameState.setupIconOffset = new int[4];
        GameState.setupVisibleCount = new int[4];
        GameState.setupIndex = new int[4];
        GameState.setupOptionNames = new String[4][];
        GameState.setupBlocked = new int[4];
        for (int slot = 0; slot < 4; slot++)
        {
            int count;
            if ((count = GameState.setupOptionCount[slot]) > 0)
            {
                int iconWidth = 0;
                GameState.setupOptionNames[slot] = new String[count];
                GameState.setupCellWidth[slot] = 0;
                for (int option = 0; option < count; option++)
                {
                    GameState.setupOptionNames[slot][option] = GameState.getText(GameState.setupTextBase[slot] + option);
                    GameState.smallFont.measure(GameState.setupOptionNames[slot][option].getBytes());
                    if (Sprite.textWidth > GameState.setupCellWidth[slot])
                    {
                        GameState.setupCellWidth[slot] = Sprite.textWidth;
                    }
                    int frameWidth;
                    if ((frameWidth = GameState.sprites[GameState.setupSpriteIndex[slot]].frameWidth(GameState.setupFrameBase[slot] + option)) > iconWidth)
                    {
                        iconWidth = frameWidth;
                    }
                }

                if (iconWidth > GameState.setupCellWidth[slot])
                {
                    GameState.setupCellWidth[slot] = iconWidth;
                }
                GameState.setupCellWidth[slot] += 2;
                GameState.setupIconOffset[slot] = GameState.setupCellWidth[slot] - iconWidth;
                GameState.setupVisibleCount[slot] = 128 / GameState.setupCellWidth[slot];
                if (GameState.setupVisibleCount[slot] > count)
                {
                    GameState.setupVisibleCount[slot] = count;
                }
            }
        }

        if (GameState.region != 2)
        {
            GameState.setupBlocked[0] |= 4;
        }
        if (GameState.region != 0)
        {
            GameState.setupBlocked[0] |= 2;
        }
        GameState.setupChoice[3] = 1;
        GameState.setupIndex[3]++;
        GameState.setupScroll[3]++;
        GameState.setupBlocked[3] |= 1;
        GameState.setupBlocked[2] |= 2;
        GameState.setupPage = 0;
        GameState.setupSlot = 0;
    }


    public static void paintSetup()
    {
        Graphics savedScreen = GameState.screen;
        GameState.screen = GameState.bufferGraphics;
        Sprite.setTarget(GameState.bufferGraphics);
        if (GameState.redraw != 0)
        {
            if (GameState.redraw == -1)
            {
                drawBackground(GameState.screen);
                GameState.bigFont.setPalette(3);
                GameState.bigFont.drawShadowed(GameState.getText(283 + 2 * GameState.region).toUpperCase(), 64, 12, 3);
                GameState.sprites[13].drawFrame(GameState.region, 10, 41, 0);
                String description = GameState.getText(283 + 2 * GameState.region + 1);
                String lowerDescription = description.toLowerCase();
                GameState.smallFont.wrap(lowerDescription, 62);
                GameState.smallFont.drawWrapped(lowerDescription, null, 56, 43, 0, -1, 6);
            }
            int y = 65;
            for (int slot = GameState.setupPage * 2; slot < (GameState.setupPage + 1) * 2; slot++)
            {
                if (GameState.setupOptionCount[slot] <= 0 || slot == GameState.setupPage * 2 && (GameState.redraw & 1) == 0 || slot == GameState.setupPage * 2 + 1 && (GameState.redraw & 2) == 0)
                {
                    y += 36;
                } else
                {
                    GameState.screen.setClip(0, y + 7, 128, 29);
                    drawBackground(GameState.screen);
                    if ((GameState.redraw & 8) != 0)
                    {
                        GameState.screen.setClip(0, y, 128, 7);
                        drawBackground(GameState.screen);
                        GameState.screen.drawImage(GameState.headerImage, 0, y, 0);
                        GameState.bigFont.setPalette(GameState.setupSlot != slot ? 4 : 5);
                        if (slot == 2 || slot == 3)
                        {
                            GameState.bigFont.drawString((new StringBuffer()).append(GameState.getText(GameState.setupTitles[slot])).append(" ").append((slot - 2) + 1).toString(), 10, y + 3, 6);
                        } else
                        {
                            GameState.bigFont.drawString(GameState.getText(GameState.setupTitles[slot]), 10, y + 3, 6);
                        }
                    }
                    GameState.screen.setClip(0, y, 128, 136 - y);
                    y += 25;
                    GameState.drawSetupRow(slot, 64, y);
                    y += 11;
                }
            }

            GameState.redraw = 0;
        }
        GameState.screen = savedScreen;
        Sprite.setTarget(GameState.screen);
        GameState.screen.drawImage(GameState.bufferImage, 0, 0, 20);
        EntityAi.draw(GameState.leftArrow, GameState.screen);
        EntityAi.draw(GameState.rightArrow, GameState.screen);
        EntityAi.draw(GameState.setupCursor, GameState.screen);
        GameState.screen.setClip(0, 138, 128, 24);
        clearSoftKeyBar();
        if (GameState.setupPage == 0)
        {
            GameState.sprites[1].drawFrame(9, 121, 158, 0);
        } else
        {
            GameState.softKeyArrow.setPosition(121, 158);
            GameState.softKeyArrow.flags |= 1;
            EntityAi.draw(GameState.softKeyArrow, GameState.screen);
        }
        if (GameState.setupPage == 1)
        {
            int units = 1 << 0 + GameState.setupChoice[2] | 1 << 0 + GameState.setupChoice[3];
            if ((GameState.availableUnits & units) != 0)
            {
                GameState.sprites[1].drawFrame(8, 5, 158, 0);
            }
        } else
        {
            GameState.softKeyArrow.setPosition(5, 158);
            GameState.softKeyArrow.flags &= ~1;
            EntityAi.draw(GameState.softKeyArrow, GameState.screen);
        }
    }


    public static void updateResults()
    {
        if (GameState.resultsPage == 0)
        {
            if ((GameState.keysPressed & 0x1c020) != 0 || GameState.getCounter(18) <= 0)
            {
                GameState.money += GameState.pendingMoney;
                if (GameState.points < 0x7fffffff)
                {
                    GameState.points += GameState.pendingPoints;
                }
                GameState.pendingMoney = 0;
                GameState.pendingPoints = 0;
                GameState.frame = 0;
                for (int rank = GameState.rank + 1; rank < 7; rank++)
                {
                    if (GameState.points >= GameState.rankThresholds[rank])
                    {
                        GameState.rank = rank;
                    }
                }

            }
            if (GameState.frame > 30)
            {
                if (GameState.pendingMoney < 0)
                {
                    if (GameState.pendingMoney < -100)
                    {
                        GameState.pendingMoney += 100;
                        GameState.money -= 100;
                    } else
                    if (GameState.pendingMoney < -10)
                    {
                        GameState.pendingMoney += 10;
                        GameState.money -= 10;
                    } else
                    {
                        GameState.pendingMoney++;
                        GameState.money--;
                    }
                } else
                if (GameState.pendingMoney > 2000)
                {
                    GameState.pendingMoney -= 2000;
                    GameState.money += 2000;
                } else
                if (GameState.pendingMoney > 100)
                {
                    GameState.pendingMoney -= 100;
                    GameState.money += 100;
                } else
                if (GameState.pendingMoney > 10)
                {
                    GameState.pendingMoney -= 10;
                    GameState.money += 10;
                } else
                if (GameState.pendingMoney > 0)
                {
                    GameState.pendingMoney--;
                    GameState.money++;
                }
                if (GameState.pendingPoints > 0 && GameState.pendingMoney == 0)
                {
                    GameState.pendingPoints--;
                    if (GameState.points < 0x7fffffff)
                    {
                        GameState.points++;
                    }
                    if (GameState.rank < 6 && GameState.points >= GameState.rankThresholds[GameState.rank + 1])
                    {
                        GameState.flashFrame = GameState.frame;
                        GameState.rankUp = true;
                        GameState.rank++;
                    }
                }
            }
        }
        if (GameState.resultsPage >= 0 && GameState.resultsPage <= 2)
        {
            if ((GameState.keysPressed & 0x14020) != 0 || GameState.resultsPage == 0 && GameState.getCounter(18) <= 0)
            {
                if (GameState.resultsPage == 1)
                {
                    GameState.resultsFirst += 3;
                    GameState.resultsPage--;
                }
                GameState.resultsPage++;
                GameState.frame = 0;
                if (GameState.resultsPage == 1)
                {
                    if (!GameState.hasUnlockNews())
                    {
                        GameState.resultsPage++;
                    }
                }
                if (GameState.resultsPage == 2)
                {
                    int completed = 0;
                    for (int mission = 0; mission < 15; mission++)
                    {
                        if (GameState.missionStatus[mission] == 2)
                        {
                            completed |= 1 << mission;
                        }
                    }

                    int region;
                    for (region = 0; region < 3 && ((GameState.completedRegions & 1 << region) != 0 || ((completed >> region * 5) & 0x1f) != 31); region++) { }
                    if (region < 3)
                    {
                        GameState.completedRegions |= 1 << region;
                        if (GameState.menuDepth > 0)
                        {
                            GameState.menuDepth--;
                        }
                        if (region < 2)
                        {
                            GameState.region = region + 1;
                        }
                    } else
                    {
                        GameState.resultsPage++;
                    }
                }
                if (GameState.resultsPage > 2)
                {
                    GameState.sprites[16] = null;
                    popMenu();
                    if (GameState.completionPercent() >= 100 && !GameState.completionShown)
                    {
                        GameState.completionShown = true;
                        saveProgress();
                        GameState.setState(667);
                    } else
                    if (GameState.state == 5 && GameState.currentMenu == GameState.mainMenu)
                    {
                        playMusic(5);
                    }
                }
            } else
            if ((GameState.keysPressed & 0x8000) != 0 && GameState.resultsPage == 0 && GameState.optionsReturn >= 0)
            {
                selectMenuItem(6);
            }
        } else
        if (GameState.resultsPage >= 3 && GameState.resultsPage <= 3)
        {
            if ((GameState.keysPressed & 0x2040) != 0 && GameState.resultsPage < 3)
            {
                GameState.resultsPage++;
                GameState.frame = 0;
            } else
            if ((GameState.keysPressed & 0x1010) != 0 && GameState.resultsPage > 3)
            {
                GameState.resultsPage--;
                GameState.frame = 0;
            } else
            if ((GameState.keysPressed & 0x8000) != 0)
            {
                popMenu();
                if (GameState.state == 5 && GameState.currentMenu == GameState.mainMenu)
                {
                    playMusic(5);
                }
            }
        }
        GameState.frame++;
    }


    public static void paintResults()
    {
        if (GameState.state == 15)
        {
            drawPanel(GameState.screen, 0, 80, 9, 9, 70);
        } else
        {
            drawBackground(GameState.screen);
        }
        GameState.smallFont.setPalette(0);
        switch (GameState.resultsPage)
        {
        default:
            break;

        case 0: // '\0'
            drawSoftKeys(58, 56);
            GameState.bigFont.drawShadowed(GameState.getText(254), 64, 10, 3);
            drawSoftKeys(GameState.optionsReturn < 0 ? 58 : 57, 56);
            GameState.sprites[51].drawFrame(1 + GameState.progressFlags[234], 64, 33, 0);
            GameState.smallFont.drawString((new StringBuffer()).append(GameState.getText(269 + GameState.progressFlags[234])).append(" - ").append(GameState.getCounter(18)).append(" ").append(GameState.getText(241)).toString(), 64, 28, 3);
            GameState.bigFont.setPalette(5);
            GameState.bigFont.drawString((new StringBuffer()).append(GameState.getText(255)).append(GameScreen.formatMoney(GameState.pendingMoney)).toString(), 64, 90, 3);
            GameState.bigFont.drawString((new StringBuffer()).append(GameState.getText(256)).append(GameScreen.formatMoney(GameState.money)).toString(), 64, 99, 3);
            GameState.smallFont.drawString((new StringBuffer()).append(GameState.getText(257)).append(GameState.points).append(" \u00b0").toString(), 96, 112, 3);
            GameState.sprites[16].drawFrame(8, Sprite.textEnd - 2, 112, 0);
            GameState.smallFont.drawString((new StringBuffer()).append(GameState.getText(258)).append(GameState.pendingPoints).append(" \u00b0").toString(), 32, 112, 3);
            GameState.sprites[16].drawFrame(8, Sprite.textEnd - 2, 112, 0);
            GameState.smallFont.setPalette(GameState.rankUp && (GameState.frame - GameState.flashFrame > 30 || (GameState.frame & 2) != 0) ? 1 : 4);
            GameState.smallFont.drawString((new StringBuffer()).append(GameState.getText(GameState.rankUp ? 260 : 259)).append(GameState.getText(262 + GameState.rank)).toString(), 64, 121, 3);
            GameState.smallFont.setPalette(0);
            if (GameState.rank < 6)
            {
                GameState.smallFont.drawString((new StringBuffer()).append(GameState.getText(261)).append(GameScreen.formatNumber(GameState.rankThresholds[GameState.rank + 1])).append(" \u00b0").toString(), 64, 130, 3);
                GameState.sprites[16].drawFrame(8, Sprite.textEnd - 2, 130, 0);
                return;
            }
            break;

        case 1: // '\001'
            {
                int y = 80;
                int rowStep = 0;
                GameState.bigFont.drawShadowed(GameState.getText(365), 64, 10, 3);
                drawSoftKeys(58, 56);
                switch (GameState.resultsCount - GameState.resultsFirst)
                {
                case 1:
                    break;
                case 2:
                    rowStep = 37;
                    y = 62;
                    break;
                default:
                    rowStep = 33;
                    y = 47;
                    break;
                }
                int index = GameState.resultsFirst;
                do
                {
                    int event;
                    int value = (event = GameState.resultsEvents[index]) & 0x3ff;
                    switch (event & 0x1c00)
                    {
                    case 0:
                        {
                            GameState.sprites[13].drawFrame(value, 5, y, 0);
                            String prefix = GameState.getText(367);
                            String text = new StringBuffer().append(prefix).append(GameState.getText(283 + 2 * value)).toString();
                            GameState.smallFont.wrap(text, 65);
                            GameState.smallFont.drawWrapped(text, null, 58, y, 0, -1, 6);
                            break;
                        }
                    case 1024:
                        {
                            if (value / 5 == 1)
                            {
                                GameState.sprites[11].setPalette(2);
                            } else
                            {
                                GameState.sprites[11].setPalette(0);
                            }
                            GameState.sprites[11].drawFrame(GameState.missionData[value][1], 25, y, 0);
                            GameState.sprites[11].setPalette(0);
                            String prefix = GameState.getText(368);
                            String text = new StringBuffer().append(prefix).append(GameState.getText(289 + 2 * value)).toString();
                            GameState.smallFont.wrap(text, 65);
                            GameState.smallFont.drawWrapped(text, null, 58, y, 0, -1, 6);
                            break;
                        }
                    case 2048:
                        {
                            String prefix = GameState.getText(370);
                            GameState.sprites[17].getFrameBounds(GameState.bounds, 22 + value, 0, 0, 0);
                            int iconWidth = GameState.bounds[2] - GameState.bounds[0];
                            GameState.sprites[17].setPalette(0);
                            GameState.sprites[17].drawFrame(22 + value, 5 - GameState.bounds[0], y + 13, 0);
                            String text = new StringBuffer().append(prefix).append("\n\u0001\u0002")
                                    .append(GameState.getText(224 + value)).append("\u0001\u0001").toString();
                            int textWidth = 128 - (5 + iconWidth + 4);
                            GameState.smallFont.wrap(text, textWidth);
                            GameState.smallFont.drawWrapped(text, null, 5 + iconWidth + 2 + (textWidth >> 1), y, 0, -1, 3);
                            break;
                        }
                    case 3072:
                        {
                            String prefix = GameState.getText(372);
                            String text = new StringBuffer().append(prefix).append("\n\n\u0001\u0002")
                                    .append(GameState.getText(335 + value)).append("\u0001\u0001").toString();
                            GameState.smallFont.wrap(text, 128);
                            GameState.smallFont.drawWrapped(text, null, 64, y, 0, -1, 3);
                            break;
                        }
                    default:
                        break;
                    }
                    y += rowStep;
                    index++;
                    if (index >= GameState.resultsCount)
                    {
                        return;
                    }
                } while (index < GameState.resultsFirst + 3);
                return;
            }

        case 2: // '\002'
            drawSoftKeys(58, 56);
            GameState.smallFont.drawString(GameState.getText(376), 64, 105, 3);
            GameState.sprites[13].drawFrame(GameState.newRegion, 43, 80, 0);
            GameState.bigFont.setPalette(5);
            GameState.bigFont.drawString(GameState.getText(283 + 2 * GameState.newRegion), 64, 55, 3);
            return;

        case 3: // '\003'
            GameState.bigFont.drawShadowed(GameState.getText(37), 64, 10, 3);
            drawSoftKeys(50, 58);
            int caught = 0;
            int rescued = 0;
            int lost = 0;
            for (GameState.loopIndex = 0; GameState.loopIndex < 5; GameState.loopIndex++)
            {
                caught += GameState.caughtCount[GameState.loopIndex];
                rescued += GameState.rescuedCount[GameState.loopIndex];
                lost += GameState.lostCount[GameState.loopIndex];
            }

            GameState.drawStatLine(38, 249, new StringBuffer().append("").append(caught).toString());
            GameState.drawStatLine(46, 250, new StringBuffer().append("").append(rescued).toString());
            GameState.drawStatLine(54, 251, new StringBuffer().append("").append(lost).toString());
            GameState.drawStatLine(62, 252, new StringBuffer().append("").append(GameState.shotsFired).toString());
            GameState.drawStatLine(70, 253, new StringBuffer().append("").append(GameState.missionsPlayed).toString());
            GameState.drawStatLine(86, 256, GameScreen.formatMoney(GameState.money));
            GameState.drawStatLine(94, 259, GameState.getText(262 + GameState.rank));
            GameState.drawStatLine(102, 58, new StringBuffer().append("").append(GameState.points).append("  \u00a4").toString());
            GameState.drawStatLine(110, 185, GameScreen.formatMoney(GameState.moneyEarned));
            GameState.drawStatLine(118, 186, GameScreen.formatMoney(GameState.moneySpent));
            break;
        }
    }


    public static void drawStatRow(int y, String label, String value)
    {
        GameState.smallFont.drawString(label, 10, y, 20);
        GameState.smallFont.drawString(value, 118, y, 24);
    }


    public static void updateTutorial()
    {
        if ((GameState.keysPressed & 0x10000) != 0)
        {
            pushMenu();
            GameState.setState(15);
            setMenu(GameState.pauseMenu, 1);
            GameState.clearKeys();
            return;
        }
        if ((GameState.keysPressed & 0x4920) != 0)
        {
            if (GameState.tutorialLine < 0 || GameState.skipTutorial)
            {
                GameState.transitionDelay = 4;
                GameState.setState(GameState.baseState);
                GameState.skipTutorial = false;
                return;
            }
            GameState.tutorialLine++;
            GameState.tutorialText = null;
            switch (GameState.tutorialLine)
            {
            case 62:
                setTutorialStep(0);
                return;
            case 64:
                setTutorialStep(8);
                return;
            case 65:
                setTutorialStep(1);
                return;
            case 67:
                setTutorialStep(2);
                return;
            case 71:
                setTutorialStep(3);
                return;
            case 72:
                setTutorialStep(4);
                return;
            case 73:
                setTutorialStep(5);
                return;
            case 74:
            case 75:
                setTutorialStep(6);
                return;
            case 77:
            case 78:
                setTutorialStep(7);
                return;
            case 80:
                GameState.controlsLocked = true;
                setTutorialStep(7);
                return;
            case 81:
                setTutorialStep(9);
                return;
            case 82:
                setTutorialStep(10);
                return;
            case 83:
                GameState.tutorialLine++;
                break;
            case 87:
                setTutorialStep(11);
                return;
            case 88:
                GameState.controlsLocked = true;
                setTutorialStep(12);
                return;
            case 89:
                setTutorialStep(-1);
                GameScreen.endMission(true, 202, 20);
                return;
            case 90:
                GameState.setState(14);
                return;
            case 91:
                setTutorialStep(-1);
                GameScreen.endMission(true, 202, 20);
                return;
            case 93:
                GameState.tutorialFlag = 1;
                setTutorialStep(15);
                return;
            case 94:
                setTutorialStep(-1);
                return;
            case 96:
                setTutorialStep(20);
                GameState.setState(14);
                return;
            case 98:
                setTutorialStep(21);
                return;
            case 99:
            case 100:
            case 101:
                setTutorialStep(21);
                return;
            case 102:
            case 104:
            case 106:
                setTutorialStep(22);
                return;
            case 108:
                setTutorialStep(23);
                if (GameState.player != null)
                    EntityAi.detach(GameState.player);
                return;
            case 110:
                setTutorialStep(24);
                return;
            case 113:
                setTutorialStep(30);
                return;
            case 115:
                setTutorialStep(-1);
                GameScreen.endMission(true, 202, 10);
                return;
            case 116:
                setTutorialStep(-1);
                GameScreen.endMission(false, 203, 10);
                return;
            case 119:
                if (GameState.tutorialStep != 39)
                    GameState.baseState = 14;
                setTutorialStep(39);
                return;
            case 120:
                setTutorialStep(40);
                return;
            case 121:
                setTutorialStep(42);
                return;
            case 123:
                setTutorialStep(43);
                return;
            case 125:
                setTutorialStep(-1);
                GameScreen.endMission(true, 202, 20);
                return;
            case 129:
                setTutorialStep(60);
                GameState.setState(14);
                return;
            case 130:
                setTutorialStep(-1);
                GameScreen.endMission(true, 202, 20);
                return;
            case 131:
                setTutorialStep(-1);
                GameScreen.endMission(false, 203, 20);
                return;
            case 132:
            case 144:
            case 146:
            case 154:
                setTutorialStep(60);
                return;
            case 133:
                setTutorialStep(-1);
                GameScreen.endMission(true, 202, 20);
                return;
            case 134:
                setTutorialStep(-1);
                GameScreen.endMission(false, 203, 20);
                return;
            case 135:
                setTutorialStep(50);
                GameState.setState(14);
                return;
            case 136:
            case 137:
                setTutorialStep(50);
                return;
            case 139:
                setTutorialStep(51);
                return;
            case 140:
                setTutorialStep(-1);
                GameScreen.endMission(true, 202, 20);
                return;
            case 141:
                setTutorialStep(-1);
                GameScreen.endMission(false, 203, 20);
                return;
            case 149:
                setTutorialStep(60);
                GameState.setState(14);
                return;
            case 150:
                setTutorialStep(60);
                GameScreen.endMission(true, 202, 20);
                return;
            case 159:
                setTutorialStep(-1);
                GameState.setState(14);
                return;
            case 160:
                GameState.tutorialLine = -1;
                setTutorialStep(52);
                return;
            case 161:
                GameState.tutorialLine = -1;
                setTutorialStep(53);
                return;
            case 164:
                setTutorialStep(-1);
                GameScreen.endMission(true, 202, 20);
                return;
            case 165:
                setTutorialStep(-1);
                GameScreen.endMission(false, 165, 20);
                return;
            case 177:
                setTutorialStep(60);
                return;
            case 178:
                setTutorialStep(-1);
                GameScreen.endMission(true, 202, 20);
                return;
            case 181:
                setTutorialStep(60);
                return;
            case 182:
                setTutorialStep(-1);
                GameScreen.endMission(true, 202, 20);
                return;
            case 184:
                setTutorialStep(-1);
                GameScreen.endMission(false, 203, 20);
                return;
            case 185:
                setTutorialStep(-1);
                GameScreen.endMission(true, 202, 20);
                return;
            case 198:
                setTutorialStep(-1);
                return;
            default:
                break;
            }
        }
        if (GameState.tutorialText == null)
        {
            if (GameState.inGame)
            {
                GameState.repaint |= 0x3000;
            } else
            {
                GameState.repaint |= 0x200;
            }
            GameScreen.showMessage(GameState.tutorialLine, GameState.baseState != 13 ? 143 : 134, 38, 268);
        }
        GameScreen.updatePlayer();
        GameScreen.updateEntities();
        if (GameState.baseState == 11)
        {
            updateParticles();
        }
        GameScreen.updateCamera();
        GameState.repaint |= 0x202;
        GameState.frame++;
    }

    public static void paintTutorial()
    {
        if (GameState.baseState == 13)
        {
            GameState.paintGame();
        } else
        {
            GameScreen.paint();
        }
    }

    public static void setTutorialStep(int step)
    {
        switch (step)
        {
        case 0: // '\0'
            GameState.frame = 0;
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
            GameState.frame = 0;
            break;

        case 4: // '\004'
            GameState.setScene(3);
            GameState.baseState = 14;
            break;

        case 9: // '\t'
            GameState.player.active = false;
            break;

        case 10: // '\n'
            GameState.cameraLocked = false;
            GameState.target.setAction(3);
            GameState.cameraMode = 0;
            break;

        case 11: // '\013'
            GameState.playerVariant = 2;
            GameState.repaint |= 0x4000;
            GameState.player = null;
            GameState.lastSpawned = null;
            GameState.target = null;
            break;

        case 30: // '\036'
        case 32: // ' '
        case 33: // '!'
            GameState.respawnDelay = 30;
            break;

        case 42: // '*'
            GameState.helper.active = true;
            GameState.helper.setFrame(0);
            GameState.helper.setSequence(0);
            GameState.helper.vars[0] = GameState.boss.vars[0] - 10240;
            GameState.helper.vars[1] = Sprite2.floorLevels[0] - 1 << 8;
            GameState.helper.refreshBounds();
            GameState.helper.frame = GameState.helper.animation.frameCount(GameState.helper.animationId) - 1;
            EntityAi.playAnimation(GameState.helper, 7, false);
            GameState.helper.update();
            GameState.spawnDelay = 30;
            break;

        case 50: // '2'
            GameState.frame = 0;
            break;

        case 51: // '3'
            if (GameState.target == null)
            {
                GameState.controlsLocked = false;
            }
            GameState.frame = 0;
            break;

        case 71: // 'G'
            GameState.frame = 0;
            break;

        default:
            break;
        }
        GameState.tutorialStep = step;
        GameState.setState(GameState.baseState);
    }


    public static void updateMissionScript()
    {
        if (GameState.endDelay != -1 && GameState.endDelay-- == 0)
        {
            if (GameState.endMessage > 0)
            {
                GameScreen.showMessage(GameState.endMessage, 80, 38, GameState.autoComplete ? 519 : 7);
            }
            playMusic(GameState.autoComplete ? 6 : 4);
            if (GameState.script != 0)
            {
                if (GameState.autoComplete && GameState.selectedMission >= 0 && GameState.script != 19)
                {
                    GameState.missionStatus[GameState.selectedMission] = 2;
                }
                if (GameState.selectedMission >= 0 && GameState.script != 19)
                {
                    GameState.recordResult();
                }
                GameState.finishMission();
            }
            if (GameState.script != 13)
            {
                GameState.resumeScript = GameState.script;
            }
            GameState.script = -1;
            GameState.missionActive = false;
            GameState.repaint |= 8;
            if (!GameState.autoComplete)
            {
                GameState.rightLabel = GameState.getText(25);
                GameState.leftLabel = GameState.getText(24);
            }
        }
        if (GameState.stateDelay > 0)
        {
            GameState.stateDelay--;
            if (GameState.stateDelay == 0)
            {
                GameState.setState(GameState.pendingState);
                GameState.pendingState = -1;
            }
            return;
        }
        switch (GameState.script)
        {
        case -1:
            if (GameState.transitionDelay == 0)
            {
                if (!GameState.autoComplete)
                {
                    GameState.rightLabel = GameState.getText(25);
                    GameState.leftLabel = GameState.getText(24);
                }
                if ((GameState.keysPressed & 0x8000) != 0 || GameState.autoComplete)
                {
                    GameState.completeCurrent = GameState.autoComplete;
                    startGame(false);
                    return;
                }
                if ((GameState.keysPressed & 0x14020) != 0)
                {
                    GameState.script = GameState.resumeScript;
                    GameScreen.resumeGame();
                    return;
                }
            }
            GameState.repaint |= -1;
            break;

        case 0: // '\0'
            updateTrainingScript();
            break;

        case 1: // '\001'
            updateTargetScript();
            break;

        case 2: // '\002'
            updateCatchScript();
            break;

        case 3: // '\003'
            updateEscortScript();
            break;

        case 4: // '\004'
            updateWaveScript();
            break;

        case 5: // '\005'
            if (GameState.defeated[0] >= 5 && GameState.endDelay < 0)
            {
                GameState.tutorialLine = 129;
                GameScreen.switchStateLater(12, 30);
            }
            if (GameState.missionTime >= GameState.missionData[GameState.selectedMission][3] && GameState.endDelay < 0)
            {
                GameState.tutorialLine = 130;
                GameState.setState(12);
            }
            break;

        case 7: // '\007'
            updateHunterScript();
            if (GameState.stateDelay > 0)
            {
                return;
            }
            break;

        case 9: // '\t'
            if (GameState.distance >= 1500)
            {
                GameState.tutorialLine = 149;
                GameScreen.switchStateLater(12, 30);
                return;
            }
            if (GameState.missionTime >= GameState.missionData[GameState.selectedMission][3])
            {
                GameScreen.endMission(false, 150, 20);
                return;
            }
            break;

        case 10: // '\n'
            updateDefenseScript();
            break;

        case 11: // '\013'
            if (GameState.endDelay < 0)
            {
                if (GameState.missionTime >= GameState.missionData[GameState.selectedMission][3])
                {
                    GameState.tutorialLine = 184;
                    GameState.setState(12);
                } else
                if (Sprite2.bossCount < 1 && GameState.missionTime % 100 == 0)
                {
                    GameScreen.spawn(17, -1, 0, 0);
                }
            }
            break;

        case 13: // '\r'
            if (Sprite2.playerEntity.visible)
            {
                if (GameState.cameraMode != 1)
                {
                    if (GameState.abs(Sprite2.playerEntity.screenX - 64) > 10)
                    {
                        if (GameState.cameraMode != 2)
                        {
                            GameState.follow(Sprite2.playerEntity, -1);
                        }
                    } else
                    if (GameState.cameraMode != 2)
                    {
                        if (GameState.abs(GameState.cameraY - 0) > 1)
                        {
                            GameState.scrollCamera(GameState.cameraTarget, 0, 6);
                            GameState.frame = 0;
                        } else
                        {
                            GameState.cameraMode = 1;
                            Sprite2.playerEntity.active = true;
                        }
                    } else
                    if (GameState.frame < 6)
                    {
                        Sprite2.playerEntity.vars[1] -= 768;
                    }
                }
            } else
            {
                if (GameState.cameraMode == 1)
                {
                    GameState.frame = 0;
                    GameState.scrollCamera(GameState.cameraTarget, 0, 6);
                }
                if (GameState.frame < 6)
                {
                    Sprite2.playerEntity.vars[1] += 768;
                } else
                {
                    GameState.cameraSpeed = 0;
                    GameState.script = GameState.resumeScript;
                }
            }
            GameState.frame++;
            break;

        case 17: // '\021'
            if (GameState.caught[0] == 3 && GameState.endDelay < 0)
            {
                GameState.tutorialLine = 90;
                GameScreen.switchStateLater(12, 20);
            }
            if (GameState.missionData[GameState.selectedMission][3] > 0 && GameState.missionTime >= GameState.missionData[GameState.selectedMission][3])
            {
                GameScreen.endMission(false, 91, 20);
                return;
            }
            break;

        case 18: // '\022'
            GameState.updateFinale();
            break;

        case 19: // '\023'
            if (GameState.missionTime > 3000 && GameState.endDelay < 0)
            {
                GameScreen.endMission(true, 202, 20);
            }
            break;

        case 21: // '\025'
            updateBossScript();
            break;

        case 22: // '\026'
            GameScreen.updateCustom();
            break;

        case 23: // '\027'
            if (GameState.defeated[0] >= 5 && GameState.endDelay < 0)
            {
                GameState.tutorialLine = 177;
                GameState.setState(12);
            } else
            if (GameState.missionTime >= GameState.missionData[GameState.selectedMission][3] && GameState.endDelay < 0)
            {
                GameScreen.endMission(false, 215, 20);
            }
            break;

        case 24: // '\030'
            if (GameState.caught[2] >= 3 && GameState.endDelay < 0)
            {
                GameState.tutorialLine = 181;
                GameState.setState(12);
            } else
            if (GameState.missionTime >= GameState.missionData[GameState.selectedMission][3] && GameState.endDelay < 0)
            {
                GameState.tutorialLine = 183;
                GameState.setState(12);
            } else
            if (GameScreen.isPlayerDown() && GameState.endDelay < 0)
            {
                GameState.tutorialLine = 182;
                GameState.setState(12);
            }
            break;

        default:
            break;
        }
        if (GameScreen.isPlayerDown() && GameState.endDelay < 0 && GameScreen.currentMission() != 24 && GameState.script != -1)
        {
            GameScreen.endMission(false, 214, 20);
        }
    }


    private static void updateTargetScript()
    {
        switch (GameState.tutorialStep)
        {
        case 30: // '\036'
        case 32: // ' '
        case 33: // '!'
            if (Sprite2.lastCaught != null && Sprite2.lastCaught.kind == 2)
            {
                if (Sprite2.lastCaught.vars[16] < 130)
                {
                    GameState.misses++;
                    if (GameState.misses == 3)
                    {
                        GameState.tutorialLine = 115;
                        GameScreen.switchStateLater(12, 30);
                    }
                    Sprite2.lastCaught = null;
                } else
                {
                    GameState.hits++;
                    switch (GameState.hits)
                    {
                    case 1: // '\001'
                        setTutorialStep(32);
                        break;

                    case 2: // '\002'
                        setTutorialStep(33);
                        break;

                    case 3: // '\003'
                        GameState.tutorialLine = 113;
                        GameScreen.switchStateLater(12, 30);
                        break;
                    }
                    Sprite2.lastCaught = null;
                }
            }
            break;
        }
        if (GameState.missionTime >= GameState.missionData[GameState.selectedMission][3] && GameState.endDelay < 0)
        {
            GameScreen.endMission(false, 215, 20);
        }
    }


    private static void updateCatchScript()
    {
        if (GameState.missionData[GameState.selectedMission][3] - GameState.missionTime <= 0 || GameState.caught[1] >= 10)
        {
            if (GameState.caught[1] >= 10)
            {
                GameScreen.endMission(true, 202, 20);
                return;
            }
            GameScreen.endMission(false, 203, 20);
        }
    }


    private static void updateEscortScript()
    {
        switch (GameState.tutorialStep)
        {
        case 20: // '\024'
            GameState.hintShown = false;
            if (GameState.state == 13)
            {
                GameState.setState(12);
            }
            break;

        case 22: // '\026'
            if (GameState.state != 13 && GameState.escort != null && GameState.escort.visible)
            {
                GameState.tutorialStep = 21;
            }
            break;

        case 23: // '\027'
            GameState.controlsLocked = false;
            if (GameState.escort == Sprite2.lastCaught)
            {
                GameState.tutorialLine = 108;
                GameScreen.switchStateLater(12, 30);
            }
            break;

        case 21: // '\025'
            if (GameState.player.action == 5)
            {
                if (GameState.escort == null)
                {
                    GameScreen.spawn(2, Sprite2.offsetX(-20, GameState.player.vars[6]), GameState.player.vars[6], 3);
                    GameState.escort = GameState.lastSpawned;
                    GameState.escort.setAction(6);
                    GameState.player.linked = GameState.escort;
                    Sprite2.followPlayer = false;
                    GameState.escort.linked = GameState.player;
                    GameState.escort.vars[22] = 1;
                    GameState.escort.vars[16] = 250;
                    GameState.escort.vars[20] = 1;
                    GameState.escort.vars[21] = 2500;
                    GameState.escort.vars[34] = 1;
                    GameState.escort.team = 0;
                    Sprite2.escortCount++;
                }
            } else
            if (GameState.escort == null && GameState.state == 11 && Sprite2.escortCount != 0)
            {
                if (--GameState.flashFrame <= 0)
                {
                    GameState.tutorialLine = 99;
                    GameState.setState(12);
                    GameState.flashFrame = 300;
                }
            }
            if (GameState.escort == null && GameState.escortLost)
            {
                GameState.tutorialLine = 100;
                GameState.escortLost = false;
                GameState.setState(12);
            }
            if (GameState.lastTouched != null && GameState.lastTouched.kind == 2 && GameState.lastTouched != GameState.escort)
            {
                if (!GameState.hintShown && GameState.tutorialMode && (GameState.tick & 0xf) == 0)
                {
                    GameState.tutorialLine = 98;
                    GameState.setState(12);
                    GameState.hintShown = true;
                    return;
                }
                if (GameState.catchAlert && GameState.lastTouched.action == 8)
                {
                    GameState.tutorialLine = 100;
                    GameState.setState(12);
                    return;
                }
            }
            if (GameState.escort != null && GameState.escort.vars[23] > 0)
            {
                if (GameState.escort.vars[17] > 0)
                {
                    GameState.escort.setAction(7);
                } else
                {
                    GameState.controlsLocked = false;
                    GameState.tutorialLine = 106;
                    GameScreen.switchStateLater(12, 10);
                }
            }
            if (GameState.escort != null && GameState.escort.action == 7)
            {
                if (GameState.escort.vars[23] > 0)
                {
                    GameState.escort.vars[23] = 0;
                    if (GameState.escort.vars[17] > 50)
                    {
                        GameState.tutorialLine = 102;
                    } else
                    {
                        GameState.tutorialLine = 104;
                    }
                } else
                {
                    GameState.tutorialLine = 101;
                }
                GameScreen.switchStateLater(12, 20);
            }
            break;
        }
        if (GameState.state == 11 && GameState.tutorialStep == 24)
        {
            GameScreen.endMission(true, 202, 20);
            return;
        }
        if (GameState.missionTime >= GameState.missionData[GameState.selectedMission][3] && GameState.endDelay < 0)
        {
            GameScreen.endMission(false, 215, 20);
        }
    }


    private static void updateTrainingScript()
    {
        if (GameState.state == 14 && (GameState.tutorialStep != 7 || GameState.tutorialLine != 80))
        {
            return;
        }
        switch (GameState.tutorialStep)
        {
        case 0: // '\0'
            {
                Sprite2 marker = GameState.findEntity(35);
                if (GameState.target == null)
                {
                    GameScreen.spawn(2, marker.vars[0], 1, 0);
                    GameState.lastSpawned.flip();
                    GameState.lastSpawned.setAction(1);
                    GameState.lastSpawned.lifetime = Integer.MAX_VALUE;
                    GameState.lastSpawned.vars[18] = 4;
                    GameState.lastSpawned.vars[17] = 4;
                    GameState.target = GameState.lastSpawned;
                }
                GameState.focus = marker;
                if (GameState.abs(marker.screenX - 64) < 64)
                {
                    GameState.follow(marker, 5);
                    GameState.playEffect(10);
                    GameScreen.switchStateLater(12, 10);
                }
                break;
            }

        case 1: // '\001'
            if (GameState.target != null && GameState.target.action == 8)
            {
                GameState.target = null;
                GameState.tutorialLine = 65;
                GameScreen.switchStateLater(12, 10);
            } else
            if (GameState.respawnDelay < 0 && (GameState.target == null || !GameState.target.visible))
            {
                GameState.respawnDelay = 30;
            } else
            {
                GameState.respawnDelay--;
            }
            if (GameState.target != null && GameState.target.action == 6)
            {
                GameState.focus = null;
            }
            break;

        case 2: // '\002'
            if (GameState.defeated[0] != 0)
            {
                GameState.target = null;
                GameState.focus = null;
                GameScreen.switchStateLater(12, 20);
                break;
            }
            if (GameState.frame >= 150 && GameState.player.action != 1)
            {
                GameState.setState(12);
                GameState.tutorialLine = 66;
            }
            break;

        case 3: // '\003'
            if (GameState.tutorialFlag == 1)
            {
                GameScreen.switchStateLater(12, 10);
            }
            break;

        case 4: // '\004'
            if (GameState.state == 11 && GameState.phase == 3)
            {
                int spawnPoint = GameScreen.pickSpawnPoint(0);
                short tile = GameState.spawnPoints[spawnPoint][3];
                GameState.caught[1] = 0;
                GameState.spawnMarker(GameScreen.spawnPointX(spawnPoint), GameScreen.spawnPointY(spawnPoint), EntityAi.tileX(tile), EntityAi.tileY(tile), 5);
                GameScreen.switchStateLater(12, 30);
                GameState.frame = 0;
            }
            break;

        case 5: // '\005'
            if (GameState.caught[1] > 0)
            {
                GameScreen.switchStateLater(12, 20);
            }
            break;

        case 6: // '\006'
            if (!GameState.controlsLocked)
            {
                if (GameState.frame >= 30)
                {
                    GameState.controlsLocked = true;
                    GameState.setState(12);
                }
                break;
            }
            if (GameState.state == 13)
            {
                GameState.controlsLocked = false;
                GameScreen.switchStateLater(12, 30);
            }
            break;

        case 7: // '\007'
            if ((GameState.frame & 0xf) == 15 && GameState.state == 13)
            {
                for (Sprite2 entity = GameState.entities; entity != null; entity = entity.next)
                {
                    if (entity.kind == 2)
                    {
                        int trail = entity.trailHead;
                        if (GameState.tutorialLine == 77)
                        {
                            int step = 0;
                            while (step < 15)
                            {
                                if (entity.trailX[trail] >= 0
                                        && GameState.distanceSquared(entity.trailX[trail] << 8, entity.trailY[trail] << 8, GameState.playerShadow.screenX, GameState.playerShadow.screenY) < 57600L)
                                {
                                    GameScreen.switchStateLater(12, 10);
                                    break;
                                }
                                step++;
                                trail = (trail + 1) % 15;
                            }
                        }
                    }
                }

                if ((GameState.tutorialLine == 77 || GameState.tutorialLine == 78) && GameState.zoneReached)
                {
                    GameScreen.switchStateLater(12, 10);
                    GameState.tutorialLine = 78;
                }
            }
            if (GameState.tutorialLine == 80)
            {
                if (GameState.state == 14 && GameState.cameraMode != 1)
                {
                    GameState.cameraX = 256;
                    GameState.cameraTarget = GameState.cameraX << 8;
                    GameState.cameraMode = 1;
                    GameState.target = null;
                    GameState.tutorialFlag = 0;
                    GameState.health[0] = GameState.baseHealth[0];
                    for (Sprite2 entity = GameState.entities; entity != null; entity = entity.next)
                    {
                        if (entity.kind == 2 && entity.active)
                        {
                            if (GameState.target == null)
                            {
                                GameState.target = entity;
                            } else
                            {
                                entity.active = false;
                                Sprite2.escortCount--;
                            }
                        }
                    }

                    if (GameState.target != null)
                    {
                        GameState.target.vars[0] = EntityAi.offsetFrom(GameState.target, -32);
                        GameState.target.flags &= ~1;
                        GameState.target.setAction(14);
                        GameState.target.lifetime = Integer.MAX_VALUE;
                        GameScreen.startExit();
                    }
                }
                if (GameState.state == 11)
                {
                    GameState.controlsLocked = false;
                    GameScreen.switchStateLater(12, 30);
                }
            }
            break;

        case 8: // '\b'
            if (GameState.target != null && GameState.target.visible)
            {
                if (GameState.player.action == 5)
                {
                    GameState.setState(12);
                    break;
                }
                if (GameState.autoRelease && GameState.lastTouched != null && GameState.lastTouched.kind == 2)
                {
                    EntityAi.detach(GameState.player);
                }
                break;
            }
            if (GameState.target != null)
            {
                GameState.target.lifetime = GameState.target.age + 20;
                GameState.target.vars[22] = 0;
                Sprite2.lastCaught = GameState.target;
                GameState.target = null;
                GameState.caught[0]--;
                GameState.frame = 0;
                break;
            }
            if (GameState.frame >= 30)
            {
                GameState.player.setAction(0);
                GameState.tutorialStep = 0;
            }
            break;

        case 9: // '\t'
            if (GameState.state == 11 && GameState.bossDown)
            {
                if (GameState.target != null)
                {
                    GameState.target.setAction(6);
                }
                setTutorialStep(13);
                GameState.playEffect(100);
            }
            break;

        case 10: // '\n'
            if (GameState.target != null)
            {
                if (GameState.target.action == 8)
                {
                    GameState.target.lifetime = 10;
                    GameState.tutorialLine = 83;
                    GameScreen.switchStateLater(12, 10);
                }
                if (GameState.target.action != 6 && GameState.target.action != 10)
                {
                    break;
                }
                GameState.requiredCatches--;
                GameState.target.setAction(7);
                GameScreen.switchStateLater(12, 10);
            }
            break;

        case 11: // '\013'
            if (GameState.lastSpawned != null && GameState.lastSpawned.kind == 2)
            {
                GameState.target = GameState.lastSpawned;
                GameScreen.switchStateLater(12, 10);
            }
            break;

        case 12: // '\f'
            if (GameState.caught[0] >= GameState.requiredCatches)
            {
                GameState.target = null;
                GameScreen.switchStateLater(12, 10);
            }
            break;

        case 13: // '\r'
            if (GameState.target != null && GameState.abs(GameState.target.screenX - 64) < 10)
            {
                GameState.cameraTimer = 0;
                GameState.target.setAction(14);
                GameState.target.lifetime = Integer.MAX_VALUE;
                GameState.cameraLocked = true;
                GameScreen.switchStateLater(12, 10);
            }
            break;

        default:
            break;
        }
        if (GameState.frame > 60 && GameState.tutorialStep != 1 && GameState.tutorialStep != 7)
        {
            if (GameState.tutorialStep == 4)
            {
                setTutorialStep(4);
            } else
            {
                GameState.setState(12);
            }
            GameState.tutorialLine--;
        }
    }


    private static void updateWaveScript()
    {
        if (GameState.endDelay != -1)
        {
            return;
        }
        int messageId = -1;
        boolean won = false;
        if (GameState.region == 0)
        {
            if (GameState.caught[0] >= 10)
            {
                messageId = 202;
                won = true;
            } else
            if (GameState.missionTime >= GameState.missionData[GameState.selectedMission][3])
            {
                messageId = 216;
            }
        } else
        if (GameState.region == 1)
        {
            if (GameState.caught[0] >= 10)
            {
                messageId = 132;
            } else
            if (GameState.missionTime >= GameState.missionData[GameState.selectedMission][3])
            {
                messageId = 133;
            }
        } else
        if (GameState.region == 2)
        {
            if (GameState.caught[0] >= 15)
            {
                messageId = 202;
                won = true;
            } else
            if (GameState.missionTime >= GameState.missionData[GameState.selectedMission][3])
            {
                messageId = 216;
            }
        }
        if (messageId != -1)
        {
            if (GameState.scrollOffset == 0)
            {
                if (GameState.region == 1)
                {
                    GameState.tutorialLine = messageId;
                    GameState.setState(12);
                } else
                {
                    GameScreen.endMission(won, messageId, 0);
                }
                return;
            } else
            {
                GameState.scrollOffset -= ((!GameState.mirrored) ? 1 : -1) * 256 / 8;
                if (!GameState.mirrored && GameState.scrollOffset < 0 || GameState.mirrored && GameState.scrollOffset > 0)
                {
                    GameState.scrollOffset = 0;
                }
                return;
            }
        }
        if (GameState.bounceSpeed > 0)
        {
            GameState.bounceOffset -= GameState.bounceSpeed;
            GameState.bounceSpeed >>= 1;
        } else
        if (GameState.bounceOffset < 0)
        {
            GameState.bounceSpeed--;
            GameState.bounceOffset -= GameState.bounceSpeed;
        } else
        if (GameState.nextEvent - GameState.missionTime < 0)
        {
            GameState.bounceOffset = 0;
            GameState.nextEvent = GameState.missionTime + 50 + GameState.randomRange(0, 5) * 10;
            GameState.bounceSpeed = 2;
        }
        while (Sprite2.flyerCount + Sprite2.walkerCount < 3)
        {
            GameScreen.spawn(2, -1, GameState.random(100) < 65 ? 0 : 1, (GameState.random(100) < 10 ? 1 : 0) << 1 | (GameState.random(100) < 50 ? 1 : 0));
            GameState.lastSpawned.setAction(6);
            if (GameState.mirrored)
            {
                GameState.lastSpawned.flip();
            }
        }

    }


    private static void updateBossScript()
    {
        if (GameState.frame >= 300 && GameState.tutorialStep < 53 && GameState.script != 13 && GameState.script != -1 && GameState.endDelay < 0 && GameState.hintsLeft > 0)
        {
            GameState.tutorialLine = 159;
            GameState.setState(12);
            GameState.frame = 0;
        }
        if (GameState.phase == 4 && GameState.tutorialStep < 53 && GameState.script != -1 && GameState.endDelay < 0 && GameState.boss != null && GameState.state == 11)
        {
            GameState.tutorialLine = 160;
            GameState.setState(12);
            GameState.controlsLocked = false;
        } else
        if (GameState.phase == 4 && GameState.boss != null && GameState.state == 11 && GameState.tutorialStep >= 0 && GameState.script != -1 && GameState.endDelay < 0 && (GameState.frame & 0xf) == 0 && GameState.tutorialStep < 56)
        {
            Sprite2 entity;
            for (entity = GameState.entities; entity != null && (!entity.active || entity.kind != 17); entity = entity.next) ;
            if (entity == null)
            {
                boolean fromLeft = GameState.random(100) < 50;
                GameScreen.spawn(17, GameState.boss.vars[0] + ((!fromLeft) ? 1 : -1) * (Sprite2.halfExtent[0] * 2 / 3 << 8), 0, 0);
                GameState.lastSpawned.vars[19] = 1;
                GameState.lastSpawned.vars[17] = 120;
                if (fromLeft)
                {
                    GameState.lastSpawned.flip();
                }
                GameState.target = GameState.lastSpawned;
                GameState.target.activate();
                GameState.tutorialStep++;
            }
        }
        if (GameState.tutorialStep >= 56 && GameState.script != -1 && GameState.target != null && !GameState.target.visible)
        {
            GameState.target = null;
            GameState.tutorialLine = 163;
            GameScreen.switchStateLater(12, 10);
            return;
        }
        if (GameState.missionTime >= GameState.missionData[GameState.selectedMission][3])
        {
            GameScreen.endMission(false, 165, 10);
            return;
        }
        if (GameState.boss != null && GameState.boss.vars[17] <= 0)
        {
            GameScreen.endMission(false, 165, 10);
            return;
        } else
        {
            return;
        }
    }


    private static void updateHunterScript()
    {
        switch (GameState.tutorialStep)
        {
        case 50: // '2'
            if (GameState.frame >= 150)
            {
                GameState.tutorialLine = 135;
                GameState.setState(12);
            }
            break;

        case 51: // '3'
            if (GameState.target == null && GameState.frame >= 50)
            {
                GameState.target = GameScreen.spawn(17, -1, 0, 0);
                GameState.target.team = 1;
                Sprite2.hunterCount++;
                GameState.controlsLocked = true;
            } else
            if (GameState.target != null)
            {
                if (GameState.target.action == 4)
                {
                    GameState.tutorialLine = 139;
                    GameScreen.switchStateLater(12, 30);
                } else
                if (GameState.target.vars[23] > 0 && GameState.target.vars[17] > 0)
                {
                    GameState.target.vars[23] = 0;
                    if (GameState.target.vars[6] == 0)
                    {
                        GameState.target.setAction(3);
                        GameState.target.vars[11] = 7167;
                        GameState.playEffect(10);
                    }
                }
            }
            break;
        }
        if (GameState.missionTime >= GameState.missionData[GameState.selectedMission][3])
        {
            GameScreen.endMission(false, 203, 20);
        }
    }


    private static void updateDefenseScript()
    {
        switch (GameState.tutorialStep)
        {
        case 42: // '*'
            GameState.spawnDelay--;
            if (GameState.spawnDelay <= 0)
            {
                GameScreen.spawn(17, GameState.boss.vars[0], 0, 0);
                GameState.lastSpawned.vars[20] = 8;
                GameState.lastSpawned.vars[21] = 10000;
                GameState.target = GameState.lastSpawned;
                GameState.tutorialLine = 122;
                GameState.setState(12);
                GameScreen.awardBonus(2, GameState.tutorialFlag);
            }
            break;

        case 43: // '+'
            if (GameState.target == null)
            {
                GameState.tutorialLine = 123;
                GameState.setState(12);
            }
            break;

        case 40: // '('
            if (GameState.boss != null && GameState.state == 11)
            {
                GameState.follow(GameState.boss, 5);
                GameState.tutorialLine = 120;
                GameScreen.switchStateLater(12, 20);
                GameState.controlsLocked = false;
            } else
            if (GameState.nextEvent >= 200 && GameState.phase != 2 && GameState.state == 11)
            {
                GameState.tutorialLine = 121;
                GameState.nextEvent = 0;
                GameState.setState(12);
            }
            break;

        case 39: // '\''
            if (Sprite2.lastCaught != null && Sprite2.lastCaught.kind == 2)
            {
                GameScreen.switchStateLater(12, 20);
            }
            break;
        }
        if (GameState.health[2] <= 0 && GameState.tutorialStep < 43 || GameState.health[2] <= 0 && GameState.tutorialStep == 43 && GameState.target != null && GameState.target.vars[17] > 0)
        {
            GameScreen.endMission(false, 126, 20);
        }
        if (GameState.missionTime >= GameState.missionData[GameState.selectedMission][3])
        {
            GameScreen.endMission(false, 127, 20);
        }
        if (GameState.frame > 300 && GameState.script != 13 && GameState.tutorialStep == 39)
        {
            GameState.setState(12);
            GameState.tutorialLine--;
            GameState.frame = 0;
        }
    }


    public static void resetProgress()
    {
        GameState.unlockedRegions = 1;
        GameState.unlockedExtras = 0;
        GameState.completedRegions = 0;
        GameState.completedRegions = 0;
        for (int mission = 0; mission < 15; mission++)
        {
            GameState.missionStatus[mission] = mission >= 2 ? 1 : 3;
        }

        GameState.availableUnits = 1;
        GameState.lastMission = -1;
        GameState.selectedMission = 0;
        GameState.region = 0;
        for (int flag = 0; flag < 195; flag++)
        {
            GameState.progressFlags[flag] = 0;
        }

        GameState.difficulty = 0;
        GameState.mainMenu[1] = 131075;
        for (GameState.loopIndex = 0; GameState.loopIndex < 5; GameState.loopIndex++)
        {
            GameState.health[GameState.loopIndex] = GameState.baseHealth[GameState.loopIndex];
            GameState.ammo[GameState.loopIndex] = GameState.baseAmmo[GameState.loopIndex];
        }

        GameState.points = 0;
        GameState.rank = 0;
        GameState.money = 0;
        GameState.introDone = 1;
        GameState.moneyEarned = 0;
        for (GameState.loopIndex = 0; GameState.loopIndex < 5; GameState.loopIndex++)
        {
            GameState.caughtCount[GameState.loopIndex] = 0;
            GameState.rescuedCount[GameState.loopIndex] = 0;
            GameState.lostCount[GameState.loopIndex] = 0;
        }

        GameState.shotsFired = 0;
        GameState.missionsPlayed = 0;
        GameState.playTime = 0;
        GameState.launchCount = 0;
        GameState.trainingOffered = false;
        GameState.completionShown = false;
        GameState.challengeLevel = 0;
        GameState.moneySpent = 0;
    }


    public static void loadProgress()
    {
        try
        {
            RecordStore store;
            byte record[] = (store = RecordStore.openRecordStore(GameState.storeName, false)).getRecord(1);
            store.closeRecordStore();
            DataInputStream input;
            GameState.playTime = (input = new DataInputStream(new ByteArrayInputStream(record))).readInt();
            GameState.launchCount = input.readInt();
            GameState.lastMission = input.readInt();
            GameState.selectedMission = GameState.lastMission;
            GameState.region = GameState.lastMission / 5;
            GameState.trainingOffered = input.readBoolean();
            GameState.completionShown = input.readBoolean();
            GameState.linkVisited = input.readBoolean();
            GameState.difficulty = input.readByte();
            GameState.introDone = input.readByte();
            GameState.moneyEarned = input.readInt();
            GameState.challengeLevel = input.readInt();
            GameState.moneySpent = input.readInt();
            for (int type = 0; type < 5; type++)
            {
                GameState.caughtCount[type] = input.readInt();
                GameState.rescuedCount[type] = input.readInt();
                GameState.lostCount[type] = input.readInt();
            }

            GameState.shotsFired = input.readInt();
            GameState.missionsPlayed = input.readInt();
            GameState.points = input.readInt();
            GameState.rank = input.readInt();
            GameState.money = input.readInt();
            GameState.unlockedRegions = input.readByte();
            GameState.unlockedExtras = input.readByte();
            GameState.completedRegions = input.readByte();
            for (int mission = 0; mission < 15; mission++)
            {
                GameState.missionStatus[mission] = input.readInt();
            }

            GameState.availableUnits = input.readInt();
            for (int flag = 0; flag < 195; flag++)
            {
                GameState.progressFlags[flag] = input.readByte();
            }

            return;
        }
        catch(Exception ignored)
        {
            return;
        }
    }


    public static void saveProgress()
    {
        if (!GameState.savingEnabled)
        {
            return;
        }
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
            DataOutputStream output;
            (output = new DataOutputStream(buffer)).writeInt(GameState.playTime);
            output.writeInt(GameState.launchCount);
            output.writeInt(GameState.lastMission);
            output.writeBoolean(GameState.trainingOffered);
            output.writeBoolean(GameState.completionShown);
            output.writeBoolean(GameState.linkVisited);
            output.writeByte(GameState.difficulty);
            output.writeByte(GameState.introDone);
            output.writeInt(GameState.moneyEarned);
            output.writeInt(GameState.challengeLevel);
            output.writeInt(GameState.moneySpent);
            for (int type = 0; type < 5; type++)
            {
                output.writeInt(GameState.caughtCount[type]);
                output.writeInt(GameState.rescuedCount[type]);
                output.writeInt(GameState.lostCount[type]);
            }

            output.writeInt(GameState.shotsFired);
            output.writeInt(GameState.missionsPlayed);
            output.writeInt(GameState.points);
            output.writeInt(GameState.rank);
            output.writeInt(GameState.money);
            output.writeByte(GameState.unlockedRegions);
            output.writeByte(GameState.unlockedExtras);
            output.writeByte(GameState.completedRegions);
            for (int mission = 0; mission < 15; mission++)
            {
                output.writeInt(GameState.missionStatus[mission]);
            }

            output.writeInt(GameState.availableUnits);
            for (int flag = 0; flag < 195; flag++)
            {
                output.writeByte(GameState.progressFlags[flag]);
            }

            byte data[] = buffer.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore(GameState.storeName, true)).getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            } else
            {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return;
        }
        catch(Exception ignored)
        {
            return;
        }
    }


    // A line starting with '*' ends the current page.
    private static void loadAboutPage()
    {
        GameState.aboutText = "";
        int line;
        String text;
        for (line = GameState.aboutLine; line < GameState.aboutLineCount && (text = GameState.readText(0, 378 + line)) != null && (text == "" || text.charAt(0) != '*'); line++)
        {
            if (line == 2)
            {
                text = (new StringBuffer()).append(text).append(GameState.versionText).toString();
            }
            GameState.aboutText = (new StringBuffer()).append(GameState.aboutText).append(text).append("\n\001\002").toString();
            GameState.aboutText = GameState.aboutText.toUpperCase();
        }

        GameState.aboutLine = line + 1;
    }


    private static void openAbout()
    {
        GameState.aboutLineCount = 66;
        GameState.aboutPage = 0;
        GameState.aboutLine = 0;
        GameState.aboutPageCount = 0;
        for (int line = GameState.aboutLine; line < GameState.aboutLineCount; line++)
        {
            String text;
            if ((text = GameState.readText(0, 378 + line)) == null || text != "" && text.charAt(0) == '*')
            {
                GameState.aboutPageCount++;
            }
        }

        loadAboutPage();
        GameState.setState(18);
    }


    public static void paintAbout()
    {
        drawBackground(GameState.screen);
        drawSoftKeys(50, 52);
        GameState.bigFont.setPalette(3);
        GameState.bigFont.drawString(GameState.getText(11), 64, 12, 3);
        GameState.smallFont.setPalette(2);
        GameState.smallFont.wrap(GameState.aboutText, 123);
        GameState.smallFont.drawWrapped(GameState.aboutText, null, 64, 80, 0, 20, 3);
    }


    public static void updateAbout()
    {
        if ((GameState.keysPressed & 0x10000) != 0)
        {
            GameState.aboutPage++;
            if (GameState.aboutPage > GameState.aboutPageCount)
            {
                GameState.aboutPage = 0;
                GameState.aboutLine = 0;
            }
            loadAboutPage();
        }
        if ((GameState.keysPressed & 0x8000) != 0)
        {
            GameState.smallFont.setPalette(0);
            GameState.aboutText = null;
            popMenu();
        }
    }

    public static void initParticles()
    {
        if (GameState.particles == null)
        {
            GameState.particles = new Object[32][];
            for (int index = 0; index < GameState.particles.length; index++)
            {
                GameState.particles[index] = newParticle();
                ((int[])GameState.particles[index][0])[0] = 0;
            }

            GameState.particleCursor = 0;
            return;
        } else
        {
            clearParticles();
            return;
        }
    }


    public static void clearParticles()
    {
        for (int index = 0; index < GameState.particles.length; index++)
        {
            if (((int[])GameState.particles[index][0])[0] == 11)
            {
                GameState.pendingPoints++;
            } else
            if (((int[])GameState.particles[index][0])[0] == 12)
            {
                GameState.pendingPoints += ((int[])GameState.particles[index][0])[10];
            }
            ((int[])GameState.particles[index][0])[0] = 0;
            if ((Sprite2)GameState.particles[index][1] != null)
            {
                ((Sprite2)GameState.particles[index][1]).vars[8]--;
            }
        }

        GameState.particleCursor = 0;
    }


    public static void freeParticles()
    {
        if (GameState.particles != null)
        {
            for (int index = 0; index < GameState.particles.length; index++)
            {
                GameState.particles[index] = null;
            }

            GameState.particles = (Object[][])null;
        }
    }


    // Returns a free particle slot, doubling the pool when none is left.
    private static Object[] allocParticle()
    {
        int tried = 0;
        Object particle[];
        do
        {
            particle = GameState.particles[GameState.particleCursor++];
            if (GameState.particleCursor >= GameState.particles.length)
            {
                GameState.particleCursor = 0;
            }
            tried++;
        } while (((int[])particle[0])[0] != 0 && tried < GameState.particles.length);
        if (tried == GameState.particles.length)
        {
            Object grown[][] = new Object[GameState.particles.length << 1][];
            int index;
            for (index = 0; index < GameState.particles.length; index++)
            {
                grown[index] = GameState.particles[index];
            }

            GameState.particleCursor = index;
            GameState.particles = grown;
            for (; index < GameState.particles.length; index++)
            {
                GameState.particles[index] = newParticle();
                ((int[])GameState.particles[index][0])[0] = 0;
            }

            return GameState.particles[GameState.particleCursor++];
        } else
        {
            return particle;
        }
    }


    public static void spawnBird()
    {
        Object particle[];
        ((int[])(particle = allocParticle())[0])[8] = 0x7fffffff;
        ((int[])particle[0])[0] = 7;
        ((int[])particle[0])[1] = GameState.random(2 * Sprite2.halfExtent[1] * 2) << 8;
        ((int[])particle[0])[2] = GameState.randomRange(0, 50) << 8;
        particle[1] = Sprite2.layers[1];
        ((Sprite2)particle[1]).vars[8]++;
        ((int[])particle[0])[4] = GameState.randomBetween(1, 3) << 8;
        ((int[])particle[0])[5] = GameState.randomBetween(1, 3) << 8;
        ((int[])particle[0])[7] = -1;
    }


    public static void spawnSparks(int count, int x, int y, int color, Sprite2 owner, int size)
    {
        if (owner != null)
        {
            x -= owner.screenX;
            y -= owner.screenY;
        }
        for (int index = 0; index < count; index++)
        {
            Object particle[];
            ((int[])(particle = allocParticle())[0])[8] = 13;
            ((int[])particle[0])[0] = 1;
            ((int[])particle[0])[10] = size;
            particle[1] = owner;
            if (owner != null)
            {
                owner.vars[8]++;
            }
            ((int[])particle[0])[1] = x + GameState.randomSpread(6) << 8;
            ((int[])particle[0])[2] = y + GameState.randomSpread(3) << 8;
            ((int[])particle[0])[4] = GameState.randomSpread(5) << 8;
            ((int[])particle[0])[5] = GameState.randomSpread(5) << 8;
            ((int[])particle[0])[7] = color;
        }

    }


    public static void spawnDust(int count, int color, Sprite2 owner)
    {
        int x = owner.vars[0];
        int y = owner.vars[1];
        for (int index = 0; index < count; index++)
        {
            Object particle[];
            ((int[])(particle = allocParticle())[0])[8] = 30;
            ((int[])particle[0])[0] = 9;
            particle[1] = owner;
            owner.vars[8]++;
            ((int[])particle[0])[1] = x + (GameState.randomSpread(2) << 8);
            ((int[])particle[0])[2] = y + (GameState.randomSpread(2) << 8);
            ((int[])particle[0])[4] = GameState.randomSpread(5) << 8;
            ((int[])particle[0])[5] = GameState.randomSpread(5) << 8;
            ((int[])particle[0])[9] = 1;
            ((int[])particle[0])[7] = color;
        }

    }


    // Bonus icons fly to the points counter; two or more become one "N x" icon.
    public static void spawnBonus(int count, Sprite2 owner, int delay)
    {
        int large;
        int spacing = ((large = owner.vars[14] != 0 ? 1 : 0) != 0 ? 14 : 8) << 8;
        int x = count < 2 ? -count * spacing / 2 : -(3 * spacing) / 2;
        if (count >= 2)
        {
            Object particle[];
            ((int[])(particle = allocParticle())[0])[8] = delay;
            ((int[])particle[0])[0] = 12;
            particle[1] = owner;
            owner.vars[8]++;
            ((int[])particle[0])[9] = large;
            ((int[])particle[0])[1] = x;
            ((int[])particle[0])[2] = -3840;
            ((int[])particle[0])[4] = GameState.randomBetween(-2560, 2560);
            ((int[])particle[0])[5] = GameState.randomBetween(-2560, 2560);
            ((int[])particle[0])[10] = count;
        } else
        {
            for (int index = 0; index < count; index++)
            {
                Object particle[];
                ((int[])(particle = allocParticle())[0])[8] = delay;
                ((int[])particle[0])[0] = 11;
                particle[1] = owner;
                owner.vars[8]++;
                ((int[])particle[0])[9] = large;
                ((int[])particle[0])[1] = x;
                ((int[])particle[0])[2] = -3840;
                ((int[])particle[0])[4] = GameState.randomBetween(-2560, 2560);
                ((int[])particle[0])[5] = GameState.randomBetween(-2560, 2560);
                x += spacing;
            }

        }
    }


    public static void spawnEmber(int x, int y, boolean toLeft)
    {
        Object particle[];
        ((int[])(particle = allocParticle())[0])[8] = 0x7fffffff;
        ((int[])particle[0])[0] = 6;
        ((int[])particle[0])[1] = x << 8;
        ((int[])particle[0])[2] = y << 8;
        ((int[])particle[0])[4] = (toLeft ? -1 : 1) * (4 + GameState.random(2) << 8);
        ((int[])particle[0])[5] = -1 + GameState.random(2) << 8;
    }


    public static void spawnRain(int count, Sprite2 owner)
    {
        for (int index = 0; index < count; index++)
        {
            Object particle[];
            ((int[])(particle = allocParticle())[0])[0] = 3;
            ((int[])particle[0])[1] = GameState.random(128) << 8;
            ((int[])particle[0])[2] = GameState.random(160) << 8;
            ((int[])particle[0])[4] = -512;
            ((int[])particle[0])[5] = 4096;
            ((int[])particle[0])[8] = GameState.randomRange(20, 40);
            ((int[])particle[0])[10] = 0;
            ((int[])particle[0])[7] = 2139062143;
            particle[1] = owner;
            if (owner != null)
            {
                owner.vars[8]++;
            }
        }

    }


    public static void spawnSnow(int count, Sprite2 owner)
    {
        for (int index = 0; index < count; index++)
        {
            Object particle[];
            ((int[])(particle = allocParticle())[0])[0] = 4;
            ((int[])particle[0])[1] = GameState.random(128) << 8;
            ((int[])particle[0])[2] = GameState.random(160) << 8;
            ((int[])particle[0])[4] = GameState.randomSpread(2) << 8 >> 1;
            ((int[])particle[0])[5] = 512;
            ((int[])particle[0])[9] = GameState.randomRange(1, 2);
            ((int[])particle[0])[8] = GameState.randomRange(20, 40);
            ((int[])particle[0])[10] = 0;
            ((int[])particle[0])[7] = -855638017;
            particle[1] = owner;
            if (owner != null)
            {
                owner.vars[8]++;
            }
        }

    }


    public static void refreshSnow()
    {
        for (int index = 0; index < GameState.particles.length; index++)
        {
            if (((int[])GameState.particles[index][0])[0] == 4)
            {
                ((int[])GameState.particles[index][0])[8] = GameState.randomRange(20, 40);
            }
        }

    }


    public static void refreshRain()
    {
        for (int index = 0; index < GameState.particles.length; index++)
        {
            if (((int[])GameState.particles[index][0])[0] == 3)
            {
                ((int[])GameState.particles[index][0])[8] = GameState.randomRange(20, 40);
            }
        }

    }

    // Particle ints: 0 type, 1/2 position, 4/5 velocity, 7 color, 8 lifetime, 9 size, 10 extra.
    public static void updateParticles()
    {
        for (int index = 0; index < GameState.particles.length; index++)
        {
            Object particle[];
            if (((int[])(particle = GameState.particles[index])[0])[0] == 0)
            {
                continue;
            }
            switch (((int[])particle[0])[0])
            {
            case 1: // '\001'
                ((int[])particle[0])[1] += (((int[])particle[0])[4] * 384) >> 8;
                ((int[])particle[0])[2] += (((int[])particle[0])[5] * 384) >> 8;
                ((int[])particle[0])[4] -= (((int[])particle[0])[4] * 384) >> 12;
                ((int[])particle[0])[5] += 192;
                switch (((int[])particle[0])[10])
                {
                case 0: // '\0'
                    ((int[])particle[0])[9] = GameState.randomRange(0, 1);
                    break;

                case 1: // '\001'
                    ((int[])particle[0])[9] = GameState.randomRange(1, 3);
                    break;

                case 2: // '\002'
                    ((int[])particle[0])[9] = GameState.randomRange(2, 4);
                    break;

                case 3: // '\003'
                    ((int[])particle[0])[9] = GameState.randomRange(3, 5);
                    break;
                }
                break;

            case 2: // '\002'
                ((int[])particle[0])[1] += ((int[])particle[0])[4];
                ((int[])particle[0])[2] += ((int[])particle[0])[5];
                ((int[])particle[0])[3] += ((int[])particle[0])[6];
                ((int[])particle[0])[5] += 19;
                ((int[])particle[0])[9] = ((int[])particle[0])[9] * 6 / 7;
                break;

            case 3: // '\003'
            case 4: // '\004'
                ((int[])particle[0])[1] += ((int[])particle[0])[4];
                ((int[])particle[0])[2] += ((int[])particle[0])[5];
                if (((int[])particle[0])[0] == 4 && GameState.random(10) == 0)
                {
                    ((int[])particle[0])[4] = GameState.randomSpread(2) << 7;
                }
                if (((int[])particle[0])[1] >> 8 < 0)
                {
                    ((int[])particle[0])[1] += 32768;
                }
                if (((int[])particle[0])[1] >> 8 >= 128)
                {
                    ((int[])particle[0])[1] -= 32768;
                }
                if (((int[])particle[0])[2] >> 8 > 144)
                {
                    ((int[])particle[0])[1] = GameState.random(128) << 8;
                    ((int[])particle[0])[2] = GameState.randomSpread(((int[])particle[0])[5] >> 8) << 8;
                    ((int[])particle[0])[9] = GameState.randomRange(1, 2);
                }
                break;

            case 6: // '\006'
                ((int[])particle[0])[1] += (((int[])particle[0])[4] * 384) >> 8;
                ((int[])particle[0])[2] += (((int[])particle[0])[5] * 384) >> 8;
                if (((int[])particle[0])[2] >> 8 > 160)
                {
                    ((int[])particle[0])[0] = 0;
                }
                ((int[])particle[0])[4] -= (((int[])particle[0])[4] * 384) >> 12;
                ((int[])particle[0])[5] += 128;
                break;

            case 7: // '\007'
                ((int[])particle[0])[1] += ((int[])particle[0])[4];
                ((int[])particle[0])[2] += ((int[])particle[0])[5];
                ((int[])particle[0])[4] = GameState.random(768) - 384;
                ((int[])particle[0])[5] = GameState.random(768) - 384;
                if (((int[])particle[0])[2] + 2 * ((int[])particle[0])[5] < 0)
                {
                    ((int[])particle[0])[5] = -((int[])particle[0])[5];
                }
                if (((int[])particle[0])[2] + 2 * ((int[])particle[0])[5] > 12800)
                {
                    ((int[])particle[0])[5] = -((int[])particle[0])[5];
                }
                break;

            case 8: // '\b'
                if (((int[])particle[0])[9] == 0)
                {
                    if (((int[])particle[0])[7] > -65536 && GameState.random(100) < 1)
                    {
                        ((int[])particle[0])[9] = GameState.random(3);
                    }
                } else
                {
                    ((int[])particle[0])[9]--;
                }
                break;

            case 9: // '\t'
                ((int[])particle[0])[1] += (((int[])particle[0])[4] * 256) >> 8;
                ((int[])particle[0])[2] += (((int[])particle[0])[5] * 256) >> 8;
                ((int[])particle[0])[4] -= (((int[])particle[0])[4] * 256) >> 11;
                ((int[])particle[0])[5] -= (((int[])particle[0])[5] * 256) >> 11;
                ((int[])particle[0])[5] += 64;
                break;

            case 11: // '\013'
            case 12: // '\f'
                if ((Sprite2)particle[1] != null)
                {
                    if (((Sprite2)particle[1]).age >= 0 && ((int[])particle[0])[8] >= 10)
                    {
                        break;
                    }
                    ((int[])particle[0])[1] += ((Sprite2)particle[1]).originX << 8;
                    ((int[])particle[0])[2] += ((Sprite2)particle[1]).originY << 8;
                    ((Sprite2)particle[1]).vars[8]--;
                    particle[1] = null;
                    ((int[])particle[0])[8] = 50;
                } else
                {
                    ((int[])particle[0])[1] += ((int[])particle[0])[4];
                    ((int[])particle[0])[2] += ((int[])particle[0])[5];
                    ((int[])particle[0])[4] += (3840 - (((int[])particle[0])[1] + 4 * ((int[])particle[0])[4])) / 10;
                    ((int[])particle[0])[5] += (5120 - (((int[])particle[0])[2] + 4 * ((int[])particle[0])[5])) / 10;
                    if (GameState.abs(3840 - ((int[])particle[0])[1]) <= 2560 && GameState.abs(5120 - ((int[])particle[0])[2]) <= 2560)
                    {
                        ((int[])particle[0])[8] = 0;
                    }
                }
                break;

            default:
                break;
            }
            if (((int[])particle[0])[8]-- <= 0 && ((int[])particle[0])[0] != 7)
            {
                if (((int[])particle[0])[0] == 11)
                {
                    GameState.pendingPoints++;
                } else
                if (((int[])particle[0])[0] == 12)
                {
                    GameState.pendingPoints += ((int[])particle[0])[10];
                } else
                if ((((int[])particle[0])[0] == 4 || ((int[])particle[0])[0] == 3) && ((int[])particle[0])[10] == 0)
                {
                    ((int[])particle[0])[10] = 1;
                    ((int[])particle[0])[8] = 0x7fffffff;
                    continue;
                }
                if ((Sprite2)particle[1] != null)
                {
                    ((Sprite2)particle[1]).vars[8]--;
                }
                ((int[])particle[0])[0] = 0;
            }
        }

    }


    public static void drawParticles(Graphics graphics, Sprite2 owner)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, 128, 144);
        for (int index = 0; index < GameState.particles.length; index++)
        {
            Object particle[];
            if (((int[])(particle = GameState.particles[index])[0])[0] == 0 || owner != (Sprite2)particle[1])
            {
                continue;
            }
            graphics.setColor(((int[])particle[0])[7]);
            switch (((int[])particle[0])[0])
            {
            case 1: // '\001'
                {
                    int x;
                    int y;
                    if ((Sprite2)particle[1] != null)
                    {
                        x = ((Sprite2)particle[1]).screenX + (((int[])particle[0])[1] >> 8);
                        y = ((Sprite2)particle[1]).screenY + (((int[])particle[0])[2] >> 8);
                    } else
                    {
                        x = ((int[])particle[0])[1] >> 8;
                        y = ((int[])particle[0])[2] >> 8;
                    }
                    graphics.fillRect(x, y, ((int[])particle[0])[9], ((int[])particle[0])[9]);
                    break;
                }

            case 2: // '\002'
            case 5: // '\005'
                {
                    int dx = (((int[])particle[0])[4] * ((int[])particle[0])[9]) >> 8;
                    int dy = (((int[])particle[0])[5] * ((int[])particle[0])[9]) >> 8;
                    int x = (GameState.cameraX << 8) + ((int[])particle[0])[1] + (GameState.cameraX - ((int[])particle[0])[11]) * 1;
                    int y = (GameState.cameraY << 8) + ((int[])particle[0])[2];
                    graphics.drawLine(x >> 8, y >> 8, (x + dx) >> 8, (y + dy) >> 8);
                    break;
                }

            case 3: // '\003'
                if (((int[])particle[0])[10] == 1)
                {
                    int x = (((Sprite2)particle[1]).screenX + (((int[])particle[0])[1] >> 8)) % 128;
                    graphics.drawLine(x, ((int[])particle[0])[2] >> 8, x + (((int[])particle[0])[4] >> 8), (((int[])particle[0])[2] + ((int[])particle[0])[5]) >> 8);
                }
                break;

            case 4: // '\004'
                if (((int[])particle[0])[10] == 1)
                {
                    graphics.fillRect((((Sprite2)particle[1]).screenX + (((int[])particle[0])[1] >> 8)) % 128, ((int[])particle[0])[2] >> 8, ((int[])particle[0])[9], ((int[])particle[0])[9]);
                }
                break;

            case 6: // '\006'
                graphics.setColor(blendColor(0, -8961024, 100, 100));
                switch (((int[])particle[0])[8] % 4)
                {
                case 0: // '\0'
                    graphics.fillRect(((int[])particle[0])[1] >> 8, (((int[])particle[0])[2] >> 8) - 4, 2, 4);
                    break;

                case 1: // '\001'
                    graphics.fillRect((((int[])particle[0])[1] >> 8) - 4, ((int[])particle[0])[2] >> 8, 4, 2);
                    break;

                case 2: // '\002'
                    graphics.fillRect(((int[])particle[0])[1] >> 8, (((int[])particle[0])[2] >> 8) + 2, 2, 4);
                    break;

                case 3: // '\003'
                    graphics.fillRect((((int[])particle[0])[1] >> 8) + 2, ((int[])particle[0])[2] >> 8, 4, 2);
                    break;
                }
                graphics.setColor(blendColor(0, -3364335, 100, 100));
                graphics.fillRect(((int[])particle[0])[1] >> 8, ((int[])particle[0])[2] >> 8, 2, 2);
                break;

            case 7: // '\007'
                {
                    int x = ((Sprite2)particle[1]).screenX + (((int[])particle[0])[1] >> 8);
                    int y = Sprite2.layerY[1] + (((int[])particle[0])[2] >> 8);
                    if (x < -Sprite2.halfExtent[1])
                    {
                        ((int[])particle[0])[1] += Sprite2.halfExtent[1] << 1 << 8;
                    }
                    if (x > Sprite2.halfExtent[1])
                    {
                        ((int[])particle[0])[1] -= Sprite2.halfExtent[1] << 1 << 8;
                    }
                    // Alternating shapes make the bird flap.
                    if (GameState.missionTime % 2 == 0)
                    {
                        graphics.drawLine(x, y, x - 1, y - 1);
                        graphics.drawLine(x, y, x + 1, y - 1);
                    } else
                    {
                        graphics.drawLine(x - 1, y, x + 1, y);
                    }
                    break;
                }

            case 8: // '\b'
                {
                    int x;
                    if ((x = ((Sprite2)particle[1]).screenX + ((int[])particle[0])[1]) < 0)
                    {
                        x += 128;
                    }
                    if (x >= 128)
                    {
                        x -= 128;
                    }
                    int y = ((Sprite2)particle[1]).screenY + ((int[])particle[0])[2];
                    if (((int[])particle[0])[9] > 0)
                    {
                        graphics.drawLine(x - ((int[])particle[0])[9], y, x + ((int[])particle[0])[9], y);
                        graphics.drawLine(x, y - ((int[])particle[0])[9], x, y + ((int[])particle[0])[9]);
                    } else
                    {
                        graphics.fillRect(x, y, 1, 1);
                    }
                    break;
                }

            case 9: // '\t'
                graphics.fillRect(EntityAi.screenX((Sprite2)particle[1], ((int[])particle[0])[1]), EntityAi.screenY((Sprite2)particle[1], ((int[])particle[0])[2]), ((int[])particle[0])[9], ((int[])particle[0])[9]);
                break;

            case 11: // '\013'
            case 12: // '\f'
                {
                    int x;
                    int y;
                    if (owner != null)
                    {
                        x = (((int[])particle[0])[1] >> 8) + owner.originX;
                        y = (((int[])particle[0])[2] >> 8) + owner.originY;
                    } else
                    {
                        x = ((int[])particle[0])[1] >> 8;
                        y = ((int[])particle[0])[2] >> 8;
                    }
                    if (((int[])particle[0])[0] == 12)
                    {
                        GameState.smallFont.drawString((new StringBuffer()).append(((int[])particle[0])[10]).append(" x  ").toString(), x, y, 10);
                    }
                    GameState.sprites[16].drawAnimation(((int[])particle[0])[9], (GameState.missionTime >> 1) % 3, x, y, 0);
                    break;
                }

            default:
                break;
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    private static int blendColor(int from, int to, int step, int steps)
    {
        if (step < 0)
        {
            step = 0;
        }
        if (step > steps)
        {
            step = steps;
        }
        int fromRed = from >> 16 & 0xff;
        int fromGreen = from >> 8 & 0xff;
        int fromBlue = from & 0xff;
        int toRed = to >> 16 & 0xff;
        int toGreen = to >> 8 & 0xff;
        int toBlue = to & 0xff;
        int red = fromRed + ((toRed - fromRed) * step) / steps;
        int green = fromGreen + ((toGreen - fromGreen) * step) / steps;
        int blue = fromBlue + ((toBlue - fromBlue) * step) / steps;
        return 0xff000000 + (red << 16) + (green << 8) + blue;
    }
}
