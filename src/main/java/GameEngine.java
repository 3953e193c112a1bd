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
        GameState.menuStackTop++;
        GameState.menuStackStates[GameState.menuStackTop] = GameState.state;
        GameState.menuStack[GameState.menuStackTop] = GameState.currentMenu;
        GameState.menuStackCursor[GameState.menuStackTop] = GameState.menuSelection;
        GameState.previousSelection = 1;
        GameState.menuSelection = 1;
        GameState.stateTicks = 0;
    }


    public static void popMenu()
    {
        if (GameState.menuStackTop >= 0)
        {
            GameState.setState(GameState.menuStackStates[GameState.menuStackTop]);
            setMenu(GameState.menuStack[GameState.menuStackTop], GameState.menuStackCursor[GameState.menuStackTop]);
            GameState.menuStackTop--;
        }
    }


    public static void clearMenuStack()
    {
        GameState.menuStackTop = -1;
    }


    public static void openMenu(int menu[])
    {
        pushMenu();
        setMenu(menu, 1);
        GameState.redrawPanels = -1;
    }


    // Item flags: 0x10000 disabled, 0x20000 hidden, 0x40000 highlighted, 0x80000 not selectable.
    public static void setMenu(int menu[], int selection)
    {
        if (GameState.state == 5 || GameState.state == 15)
        {
            GameState.redrawPanels = -1;
        }
        GameState.currentMenu = menu;
        GameState.previousSelection = selection;
        GameState.menuSelection = selection;
        GameState.blinkTicks = 3;
        GameState.visibleItemCount = 0;
        GameState.selectableItemCount = 0;
        for (int index = 1; index <= GameState.currentMenu.length - 3; index++)
        {
            if ((GameState.currentMenu[index] & 0x20000) != 0)
            {
                continue;
            }
            GameState.visibleItemCount++;
            if ((GameState.currentMenu[index] & 0x80000) == 0)
            {
                GameState.selectableItemCount++;
            }
        }

        if (GameState.selectableItemCount > 0)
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
        GameState.rightSoftKeyItem = GameState.currentMenu[GameState.currentMenu.length - 2];
        GameState.leftSoftKeyItem = GameState.currentMenu[GameState.currentMenu.length - 1];
        if (GameState.state == 5 && GameState.currentMenu == GameState.mainMenu && GameState.soundEnabled && !GameState.menuLocked)
        {
            stopMusic();
            playMusic(5);
            GameState.menuLocked = true;
        }
    }


    private static void clearSoftKeyBar()
    {
        GameState.screenGraphics.setColor(0);
        GameState.screenGraphics.fillRect(0, 136, 128, 24);
    }


    // A key id of 58 leaves its side empty.
    public static void drawSoftKeys(int rightKey, int leftKey)
    {
        GameState.screenGraphics.setColor(0);
        GameState.screenGraphics.fillRect(0, 138, 128, 22);
        int leftIcon = -1;
        int oldPalette = GameState.smallFont.palette;
        GameState.smallFont.setPalette(2);
        if (leftKey != 58)
        {
            switch (leftKey)
            {
            case 50:
                if (GameState.state != 15)
                {
                    leftIcon = 9;
                    break;
                }
                leftIcon = 9;
                break;
            case 51:
                leftIcon = 8;
                break;
            case 52:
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
                GameState.smallFont.drawString(GameState.text(leftKey), 1, 159, 36);
            }
        }

        int rightIcon = -1;
        if (rightKey != 58)
        {
            switch (rightKey)
            {
            case 50:
                if (GameState.state != 15)
                {
                    rightIcon = 9;
                    break;
                }
                rightIcon = 9;
                break;
            case 51:
                rightIcon = 8;
                break;
            case 52:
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
                GameState.smallFont.drawString(GameState.text(rightKey), 127, 159, 40);
            }
        }
        GameState.smallFont.setPalette(oldPalette);
    }


    private static void drawMenuItems(int align)
    {
        int x = align != 8 ? align != 4 ? 64 : 23 : 113;
        int height = (GameState.visibleItemCount - 1) * (GameState.largeFont.lineSpacing + GameState.largeFont.lineHeight()) + GameState.largeFont.lineHeight();
        if ((GameState.currentMenu[0] & 0xffff) != 58 && GameState.state == 15)
        {
            height += GameState.largeFont.lineHeight() + 2 * GameState.largeFont.lineSpacing << 1;
        }
        int top = 80 - height / 2;
        if ((GameState.currentMenu[0] & 0xffff) != 58)
        {
            if (GameState.state == 15)
            {
                GameState.largeFont.setPalette(4);
                GameState.largeFont.drawOutlinedString(GameState.optionLabel(GameState.currentMenu[0] & 0xffff), 64, top, 17);
                top += GameState.largeFont.lineHeight() + 2 * GameState.largeFont.lineSpacing;
            } else
            {
                String title = GameState.optionLabel(GameState.currentMenu[0] & 0xffff);
                GameState.largeFont.setPalette(3);
                GameState.largeFont.drawOutlinedString(title.toUpperCase(), 64, 10, 3);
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
            GameState.largeFont.setPalette(palette);
            GameState.largeFont.drawString(GameState.optionLabel(item & 0xffff), x, top + row * (GameState.largeFont.lineSpacing + GameState.largeFont.lineHeight()), align != 8 ? align != 4 ? 17 : 20 : 24);
            if (item == 8)
            {
                GameState.pointerX = Sprite.lastTextX - 4;
                GameState.pointerY = top + row * 9 + GameState.largeFont.glyphHeights[0] / 2 - 7;
            }
            row++;
        }

    }

    private static void drawMenuCursor(int align)
    {
        if (GameState.selectableItemCount <= 0)
        {
            return;
        }
        int x = align != 8 ? align != 4 ? 64 : 23 : 113;

        int titleOffset = 0;
        int height = (GameState.visibleItemCount - 1) * (GameState.largeFont.lineSpacing + GameState.largeFont.lineHeight()) + GameState.largeFont.lineHeight();
        if ((GameState.currentMenu[0] & 0xffff) != 58 && GameState.state == 15)
        {
            height += GameState.largeFont.lineHeight() + 2 * GameState.largeFont.lineSpacing << 1;
            titleOffset = 0 + (GameState.largeFont.lineHeight() + 2 * GameState.largeFont.lineSpacing);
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

        int y = top + (row - 1) * (GameState.largeFont.lineSpacing + GameState.largeFont.lineHeight());
        String label = GameState.optionLabel(item & 0xffff);
        GameState.optionLabel(GameState.currentMenu[GameState.previousSelection] & 0xffff);
        int palette;
        if (GameState.selectDelay > 0)
        {
            palette = 3;
        } else
        if ((item & 0xffff) == 8)
        {
            if (GameState.blinkTicks % 6 < 3)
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
        if (GameState.blinkTicks % 6 < 3)
        {
            palette = 7;
        } else
        {
            palette = 4;
        }
        GameState.largeFont.setPalette(palette);
        GameState.largeFont.drawString(label, x, y, align != 8 ? align != 4 ? 17 : 20 : 24);
        if (GameState.currentMenu == GameState.mainMenu && !GameState.linkVisited && GameState.blinkTicks % 6 < 3 && GameState.currentMenu == GameState.mainMenu && !GameState.linkVisited && Options.linkEnabled)
        {
            GameState.sprites[4].drawFrame(0, GameState.pointerX, GameState.pointerY, 0);
        }
        if (GameState.currentMenu == GameState.modeMenu)
        {
            int priceY = top + (GameState.modeMenu.length - 3 + 2) * (GameState.largeFont.lineSpacing + GameState.largeFont.lineHeight());
            if ((GameState.currentMenu[GameState.menuSelection] & 0x10000) != 0)
            {
                String price = (new StringBuffer()).append(GameState.text(366)).append(" ").append(GameScreen.formatMoney(GameState.bonusUnlockScores[GameState.menuSelection - 2])).toString();
                GameState.largeFont.setPalette(7);
                GameState.largeFont.wrapText(price, 124);
                GameState.largeFont.drawWrappedText(price, null, x, priceY, 0, -1, align != 8 ? align != 4 ? 17 : 20 : 24);
            }
        }
        refreshSoftKeys(GameState.screenGraphics);
    }


    private static void refreshSoftKeys(Graphics graphics)
    {
        GameState.rightSoftKeyItem = GameState.currentMenu[GameState.currentMenu.length - 2];
        GameState.leftSoftKeyItem = GameState.currentMenu[GameState.currentMenu.length - 1];
        if ((GameState.currentMenu[GameState.menuSelection] & 0x10000) != 0)
        {
            if (GameState.rightSoftKeyItem == 51)
            {
                GameState.rightSoftKeyItem = 58;
            }
            if (GameState.leftSoftKeyItem == 51)
            {
                GameState.leftSoftKeyItem = 58;
            }
        }
        drawSoftKeys(GameState.rightSoftKeyItem, GameState.leftSoftKeyItem);
    }


    private static void handleMenuInput()
    {
        if (GameState.selectDelay > 0)
        {
            GameState.selectDelay--;
            if (GameState.selectDelay == 0)
            {
                selectMenuItem(GameState.currentMenu[GameState.menuSelection]);
            }
            return;
        }
        if (GameState.selectableItemCount > 0)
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
                GameState.blinkTicks = 0;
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
                GameState.blinkTicks = 0;
            }
            if (GameState.previousSelection != GameState.menuSelection)
            {
                refreshSoftKeys(GameState.screenGraphics);
            }
        }
        if ((GameState.keysPressed & 0x8000) != 0)
        {
            if (GameState.rightSoftKeyItem != 58)
            {
                selectMenuItem(GameState.rightSoftKeyItem);
            }
        } else
        if ((GameState.keysPressed & 0x10000) != 0)
        {
            if (GameState.leftSoftKeyItem != 58)
            {
                selectMenuItem(GameState.leftSoftKeyItem);
            }
        } else
        if ((GameState.keysPressed & 0x4020) != 0 && (GameState.currentMenu[GameState.menuSelection] & 0x10000) == 0 && GameState.selectableItemCount > 0)
        {
            GameState.selectDelay = 3;
        }
    }

    private static void startGame(boolean resetStack)
    {
        GameScreen.saveProgress(false);
        GameScreen.releaseGameSprites();
        GameState.freeTextBank(0);
        System.gc();
        saveProgress();
        GameState.stateTicks = -1;
        GameState.flashFrame = 0;
        if (resetStack)
        {
            GameState.menuStackTop = 0;
        }
        GameState.setState(2);
        GameState.screenGraphics.setColor(0);
        GameState.screenGraphics.fillRect(0, 0, 128, 160);
    }


    public static void selectMenuItem(int item)
    {
        if ((item & 0x10000) != 0)
        {
            return;
        }
        switch (item & 0xffff)
        {
        case 1:
        case 15:
            openMenu(GameState.trainingOverMenu);
            GameState.menuSelection = 2;
            return;

        case 2:
            openMenu(GameState.modeMenu);
            GameState.currentMenu[2] |= 0x10000;
            GameState.currentMenu[3] |= 0x10000;
            if ((GameState.bonusUnlocks & 1) != 0)
            {
                GameState.currentMenu[2] &= ~0x10000;
            }
            if ((GameState.bonusUnlocks & 2) != 0)
            {
                GameState.currentMenu[3] &= ~0x10000;
            }
            return;

        case 3:
            pushMenu();
            GameState.setState(6);
            pushMenu();
            GameState.setState(9);
            pushMenu();
            if (GameState.missionStatus[GameState.savedGame] == 2)
            {
                GameState.selectedMission = GameState.savedGame + 1;
                if (GameState.selectedMission < 15 && GameState.missionStatus[GameState.selectedMission] != 1)
                {
                    GameState.savedGame = GameState.selectedMission;
                } else
                {
                    GameState.selectedMission = GameState.savedGame;
                }
            } else
            {
                GameState.selectedMission = GameState.savedGame;
            }
            GameState.missionMode = GameState.careerMode = true;
            GameState.region = GameState.selectedMission / 5;
            GameState.missionIndex = GameState.selectedMission;
            GameState.menuPanelY = 25;
            GameScreen.setupMission(GameState.missionTable[GameState.selectedMission][0]);
            GameState.setState(10);
            return;

        case 4:
            if (GameState.currentMenu == GameState.missionMenu)
            {
                GameState.introDone = 1;
                break;
            }
            stopMusic();
            pushMenu();
            GameState.setState(6);
            if (!GameState.menuChanged)
            {
                GameState.menuChanged = true;
                GameState.retryMenu[0] = 20;
                openMenu(GameState.retryMenu);
                GameState.setState(5);
            }
            return;

        case 5:
            GameState.retryMenu[0] = 21;
            openMenu(GameState.retryMenu);
            GameState.menuSelection = 2;
            return;

        case 6:
            pushMenu();
            GameState.recordCount = GameState.countRecords();
            GameState.selectLastRecord();
            GameState.setState(26);
            return;

        case 7:
            stopMusic();
            pushMenu();
            GameState.setState(23);
            if (!GameState.menuChanged)
            {
                GameState.menuChanged = true;
                GameState.retryMenu[0] = 20;
                openMenu(GameState.retryMenu);
                GameState.setState(5);
            }
            return;

        case 8:
            GameState.setState(666);
            GameState.linkVisited = true;
            saveProgress();
            GameState.smallFontSpacing = GameState.smallFont.lineSpacing + 1;
            GameState.smallFont.lineSpacing = GameState.smallFontSpacing;
            Options.openLink(GameState.text(0));
            return;

        case 9:
            openMenu(GameState.optionsMenu);
            GameState.lastRecordIndex = -1;
            return;

        case 10:
            pushMenu();
            GameState.showPages(10, 319, 7);
            return;

        case 11:
            pushMenu();
            openAbout();
            return;

        case 12:
            openMenu(GameState.quitMenu);
            GameState.menuSelection = 2;
            return;

        case 13:
            GameState.clearKeys();
            popMenu();
            GameState.redrawFlags = -1;
            return;

        case 14:
            openMenu(GameState.huntOverMenu);
            GameState.menuSelection = 2;
            return;

        case 24:
            if (GameState.currentMenu == GameState.tournamentMenu)
            {
                pushMenu();
                GameState.missionMode = GameState.careerMode = false;
                GameState.region = 1;
                GameScreen.setupMission(22);
                GameState.setState(10);
                return;
            }
            if (GameState.currentMenu == GameState.failMenu)
            {
                GameState.soundEnabled = true;
                GameState.menuLocked = true;
                GameState.largeFont.setPalette(0);
                GameState.setState(4);
                playMusic(5);
                return;
            }
            if (GameState.currentMenu == GameState.huntOverMenu)
            {
                popMenu();
                popMenu();
                GameScreen.returnToMenu();
                return;
            }
            if (GameState.currentMenu == GameState.quitMenu)
            {
                saveProgress();
                GameState.setState(0);
                return;
            }
            if (GameState.currentMenu == GameState.trainingOverMenu)
            {
                if (GameState.menuStackStates[GameState.menuStackTop] != 16 && GameState.menuStackStates[GameState.menuStackTop] != 25)
                {
                    GameState.missionFailed = GameScreen.getCurrentScreen() == 19;
                } else
                {
                    GameState.missionFailed = true;
                }
                if (GameState.missionFailed)
                {
                    GameState.missionComplete = true;
                    GameState.checkUnlocks();
                    GameState.missionComplete = false;
                }
                startGame(true);
                GameState.savedMissionType = -1;
                return;
            }
            if (GameState.currentMenu == GameState.timeOverMenu)
            {
                resetProgress();
                saveProgress();
                popMenu();
                return;
            }
            if (GameState.currentMenu == GameState.retryMenu)
            {
                GameState.menuChanged = true;
                GameState.missionMode = GameState.careerMode = true;
                GameState.selectedMission = 0;
                GameState.region = 0;
                GameScreen.setupMission(0);
                GameState.setState(10);
                return;
            }
            return;

        case 25:
            if (GameState.currentMenu == GameState.tournamentMenu)
            {
                GameState.tournamentRound = 0;
                pushMenu();
                GameState.missionMode = GameState.careerMode = false;
                GameState.region = 1;
                GameScreen.setupMission(22);
                GameState.setState(10);
                return;
            }
            if (GameState.currentMenu != GameState.trainingOverMenu)
            {
                if (GameState.currentMenu == GameState.failMenu)
                {
                    GameState.soundEnabled = false;
                    GameState.largeFont.setPalette(0);
                    GameState.setState(4);
                    return;
                }
                if (GameState.currentMenu == GameState.retryMenu)
                {
                    popMenu();
                    return;
                }
            }
            popMenu();
            GameState.clearKeys();
            return;

        case 26:
            break;

        case 37:
            pushMenu();
            GameState.setState(17);
            GameState.resultsPage = 3;
            return;

        case 38:
            openMenu(GameState.soundMenu);
            return;

        case 39:
            openMenu(GameState.timeOverMenu);
            GameState.menuSelection = 2;
            return;

        case 46:
            GameState.soundEnabled = !GameState.soundEnabled;
            if (!GameState.soundEnabled)
            {
                stopMusic();
            } else
            {
                playMusic(7);
            }
            GameState.redrawPanels = -1;
            return;

        case 50:
            if (GameState.currentMenu == GameState.soundMenu)
            {
                saveProgress();
            }
            GameState.lockInput(2);
            popMenu();
            return;

        case 51:
            if (GameState.selectableItemCount > 0)
            {
                GameState.selectDelay = 3;
            }
            return;

        case 335:
            stopMusic();
            if (GameState.introDone == 1)
            {
                pushMenu();
                GameState.missionMode = GameState.careerMode = false;
                GameState.region = 0;
                GameScreen.setupMission(18);
                GameState.setState(10);
                return;
            }
            openMenu(GameState.missionMenu);
            return;

        case 336:
            stopMusic();
            if (GameState.tournamentRound != 0)
            {
                openMenu(GameState.tournamentMenu);
                return;
            }
            pushMenu();
            GameState.missionMode = GameState.careerMode = false;
            GameState.region = 1;
            GameScreen.setupMission(22);
            GameState.setState(10);
            return;

        default:
            return;
        }
        stopMusic();
        pushMenu();
        GameState.missionMode = GameState.careerMode = false;
        GameState.region = 0;
        GameScreen.setupMission(18);
        GameState.savedMissionType = GameState.missionType;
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
        drawSeparator(graphics, 24 + GameState.menuBottom, -1129114, -40928);
        if (GameState.sprites[3] != null)
        {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int left = 0;
            int top = 24;
            int right = 128;
            int bottom = 24 + GameState.menuBottom;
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
        GameState.blinkTicks++;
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
        if (GameState.rightSoftLabel != null)
        {
            GameState.smallFont.drawString(GameState.rightSoftLabel, 3, centerY + height / 2 - 3, 36);
        }
        if (GameState.leftSoftLabel != null)
        {
            GameState.smallFont.drawString(GameState.leftSoftLabel, 125, centerY + height / 2 - 3, 40);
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
            target = GameState.screenGraphics;
        }
        int oldGap = GameState.largeFont.lineSpacing;
        GameState.largeFont.lineSpacing = 2;
        if (GameState.redrawPanels != 0)
        {
            if (GameState.inMapView)
            {
                GameState.redrawFlags |= 0x3000;
                GameState.paintMap();
            } else
            {
                GameState.redrawFlags |= -1;
                GameScreen.renderFrame();
            }
            target.setClip(0, 0, 128, 160);
            target.setColor(0);
            target.fillRect(0, 144, 128, 16);
        }
        paintMenu();
        GameState.largeFont.lineSpacing = oldGap;
    }

    public static void paintMenu()
    {
        if (GameState.stateTicks == -1)
        {
            GameState.stateTicks = 0;
        }
        Graphics savedScreen = GameState.screenGraphics;
        if (GameState.bufferGraphics != null)
        {
            GameState.screenGraphics = GameState.bufferGraphics;
            Sprite.setGraphics(GameState.bufferGraphics);
        } else
        {
            GameState.redrawPanels = -1;
        }
        if (GameState.redrawPanels != 0)
        {
            GameState.screenGraphics.setClip(0, 0, 128, 160);
            if (GameState.state == 15)
            {
                drawPanel(GameState.screenGraphics, 0, 80, 9, 9, (GameState.visibleItemCount + 3) * 9);
            } else
            {
                drawBackground(GameState.screenGraphics);
            }
            GameState.largeFont.lineSpacing = 2;
            drawMenuItems(1);
            GameState.redrawPanels = 0;
        }
        GameState.screenGraphics = savedScreen;
        Sprite.setGraphics(GameState.screenGraphics);
        if (GameState.mapBuffer != null)
        {
            GameState.screenGraphics.setClip(0, 0, 128, 160);
            GameState.screenGraphics.drawImage(GameState.mapBuffer, 0, 0, 20);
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
            GameState.redrawPanels = -1;
            GameState.redrawFlags = -1;
            switch (code)
            {
            case 1:
                GameState.regionUnlocks = -1;
                GameState.bonusUnlocks = 3;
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

                GameState.weaponUnlocks = 31;
                GameState.weaponsOwned = 31;
                break;
            }

        }
    }

    public static void checkMenuKey()
    {
        if ((GameState.keysHeld & 0x10000) != 0)
        {
            pushMenu();
            GameState.setState(15);
            setMenu(GameState.pauseMenu, 1);
            GameState.clearKeys();
        }
    }

    public static void updateSplash()
    {
        GameState.stateTicks++;
        if (GameState.sprites[0] == null)
        {
            GameState.mapBuffer = Image.createImage(128, 160);
            GameState.bufferGraphics = GameState.mapBuffer.getGraphics();
            GameState.openPack("/su", true, -1L);
            GameState.sprites[1] = new Sprite();
            GameState.sprites[1].load(GameState.loadPackEntry(1), 0);
            GameState.sprites[0] = new Sprite();
            GameState.sprites[0].load(GameState.loadPackEntry(0), 0);
            GameState.stateTicks = 0;
        }
        if (GameState.stateTicks >= 30)
        {
            GameState.setTextBank(0, GameState.loadPackEntry(3), GameState.packData[4]);
            GameState.titleText = GameState.text(0);
            Sprite.charMap = GameState.loadPackEntry(5);
            GameState.sprites[0] = null;
            GameState.setState(2);
            return;
        }
    }

    public static void paintSplash()
    {
        GameState.screenGraphics.setColor(0);
        GameState.screenGraphics.fillRect(0, 0, 128, 160);
        GameState.sprites[0].drawFrame(0, 64, 80, 0);
        GameState.screenGraphics.setClip(4 * GameState.stateTicks, 73, 128 - 4 * GameState.stateTicks, 16);
        GameState.sprites[0].drawFrame(1, 64, 80, 0);
        GameState.screenGraphics.setClip(0, 0, 128, 160);
        GameState.sprites[0].drawAnimFrame(0, (GameState.stateTicks >> 1) % 6, 4 * GameState.stateTicks, 87, 0);
        if (GameState.stateTicks < GameState.sprites[0].animationLength(1))
        {
            GameState.sprites[0].drawAnimFrame(1, GameState.stateTicks, 64, 87, 0);
        }
    }


    public static void releaseSounds()
    {
        if (GameState.musicPlayer != null)
        {
            GameState.musicPlayer.close();
        }
        GameState.musicPlayer = null;
        GameState.soundStreams = null;
        System.gc();
    }


    public static void loadSounds()
    {
        releaseSounds();
        GameState.openPack("/snd", true, -1L);
        GameState.soundStreams = new ByteArrayInputStream[13];
        GameState.soundMuted = new int[13];
        GameState.soundPriority = new byte[13];
        for (int sound = 0; sound < 13; sound++)
        {
            GameState.soundMuted[sound] = 0;
            for (int entry = 0; entry < GameState.soundTable.length; entry += 2)
            {
                if (GameState.soundTable[entry] == sound)
                {
                    GameState.soundPriority[sound] = GameState.soundTable[entry + 1];
                }
            }

            try
            {
                byte data[] = GameState.loadPackEntry(sound);
                GameState.soundStreams[sound] = new ByteArrayInputStream(data);
                new ByteArrayInputStream(data);
            }
            catch(Exception ignored) { }
        }

        GameState.closePack();
        System.gc();
    }


    public static boolean isMusicPlaying()
    {
        if (GameState.playingSound >= 0)
        {
            try
            {
                if (GameState.musicPlayer == null || GameState.musicPlayer.getState() != Player.STARTED)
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
        GameState.requestSound(track, 1);
    }

    public static void queueEffect(int effect)
    {
        if (GameState.resumeSoundPending)
            return;

        if (!GameState.soundEnabled || effect < 0)
            return;

        GameState.resumeSoundId = effect;
        GameState.resumeSoundPending = true;
    }


    public static void startMusic()
    {
        if (GameState.soundEnabled && GameState.soundId >= 0)
        {
            stopMusic();
            GameState.soundPending = false;
            try
            {
                int format;

                if (GameState.soundId >= 13)
                {
                    format = 4;
                } else
                if (GameState.soundId >= 0)
                {
                    format = 3;
                } else
                if (GameState.soundId >= 0)
                {
                    format = 2;
                } else
                if (GameState.soundId >= 0)
                {
                    format = 1;
                } else
                {
                    format = 0;
                }
                GameState.soundStreams[GameState.soundId].reset();
                ByteArrayInputStream stream;
                if ((stream = GameState.soundStreams[GameState.soundId]) == null)
                {
                    return;
                }
                GameState.musicPlayer = Manager.createPlayer(stream, GameState.soundMimeTypes[format]);
                GameState.effectPlayer = GameState.musicPlayer;
                if (GameState.effectPlayer != null)
                {
                    GameState.playingSound = GameState.soundId;
                    if (GameState.effectPlayer.getState() == Player.UNREALIZED)
                    {
                        GameState.effectPlayer.realize();
                    }
                    if (GameState.effectPlayer.getState() == Player.REALIZED)
                    {
                        GameState.effectPlayer.prefetch();
                    }
                    GameState.effectPlayer.setLoopCount(GameState.soundLoops);
                    GameState.effectPlayer.start();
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
        if (GameState.playingSound >= 0)
        {
            try
            {
                Player current = GameState.musicPlayer;
                if (current != null)
                {
                    if (current.getState() == Player.STARTED)
                    {
                        current.stop();
                    }
                    if (current.getState() == Player.PREFETCHED)
                    {
                        current.deallocate();
                    }
                    GameState.musicPlayer.close();
                    GameState.musicPlayer = null;
                }
            }
            catch(Exception ignored) { }
            GameState.playingSound = -1;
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
            if (GameState.soundMuted[sound] != 0)
            {
                return;
            }
            GameState.soundMuted[sound] = frames;
            return;
        }
        catch(Exception ignored)
        {
            return;
        }
    }



    public static void tickSoundCooldowns()
    {
        if (GameState.soundMuted == null)
        {
            return;
        }
        for (int sound = 0; sound < 13; sound++)
        {
            if (GameState.soundMuted[sound] > 0)
            {
                GameState.soundMuted[sound]--;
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
        GameState.largeFont.setPalette(3);
        GameState.largeFont.drawOutlinedString(GameState.text(titleId).toUpperCase(), 64, 6, 3);
        GameState.smallFont.drawString((new StringBuffer()).append(GameState.text(359)).append(GameState.completionPercent()).append("%").toString(), 64, 16, 3);
        GameState.smallFont.drawString((new StringBuffer()).append(GameState.text(360)).append(GameScreen.formatMoney(GameState.totalScore)).toString(), 64, 149, 3);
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
        GameState.smallFont.drawString(GameState.text(361), 74, 30, 6);
        GameState.smallFont.drawString(GameState.text(362), 74, 38, 6);
        GameState.smallFont.drawString(GameState.text(363), 22, 30, 6);
        if (withRegions)
        {
            for (int region = 0; region < 3; region++)
            {
                int icon;
                if ((GameState.regionUnlocks & 1 << region) != 0)
                {
                    icon = 9;
                    if ((GameState.extraUnlocks & 1 << region) != 0)
                    {
                        icon = 12;
                    }
                } else
                {
                    icon = 10;
                }
                GameState.sprites[9].drawFrame(icon, GameState.regionCursorX[region] >> 8, GameState.regionCursorY[region] >> 8, 0);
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
        int height = GameState.menuBottom - 62 - 2;
        int centerY = top + (height >> 1) + 3;
        graphics.setClip(0, top + 1, 128, 136 - top - 1);
        GameState.sprites[3].drawFrame(0, 64, 56 + top - 1, 0);
        graphics.setClip(0, top, 128, height);
        GameState.regionLabelY = centerY;
        int locked = 0;
        if ((GameState.regionUnlocks & 1 << GameState.region) == 0)
        {
            locked = 1;
        }
        GameState.sprites[13].setPalette(locked);
        GameState.sprites[13].drawFrame(GameState.region, 10, centerY, 0);
        String description = GameState.text(283 + 2 * GameState.region + 1);
        GameState.smallFont.setPalette(0);
        if (locked != 0)
        {
            String price = (new StringBuffer()).append(GameScreen.formatMoney(GameState.missionTable[GameState.region * 5][15] * 1000)).append(" ").append(GameState.text(375)).append("\001\0").toString();
            if (GameState.totalScore < GameState.missionTable[GameState.region * 5][15] * 1000)
            {
                price = (new StringBuffer()).append("\001\001").append(price).toString();
            }
            String priceText = price.toUpperCase();
            GameState.smallFont.wrapText(priceText, 41);
            GameState.smallFont.drawWrappedText(priceText, null, 30, centerY, 0, -1, 3);
        }
        GameState.largeFont.setPalette(5);
        GameState.largeFont.drawString(GameState.text(283 + 2 * GameState.region), 10, GameState.menuBottom - 112 + top + 2, 20);
        GameState.smallFont.wrapText(description, 62);
        GameState.smallFont.drawWrappedText(description, null, 56, centerY - 0, 0, -1, 6);
        graphics.setClip(0, 0, 128, 160);
    }

    private static void drawMapMarker()
    {
        int x = GameState.cursorX >> 8;
        int y = GameState.cursorY >> 8;
        if (GameState.selectedRegion == GameState.region)
        {
            GameState.sprites[9].drawFrame(8, x, y, 0);
            GameState.mapMarker.setPosition(x, y);
            EntityAi.draw(GameState.mapMarker, GameState.screenGraphics);
        } else
        {
            GameState.sprites[9].drawAnimFrame(0, 0, x, y, 0);
        }
    }

    public static void paintRegionIntro()
    {
        Graphics savedScreen = GameState.screenGraphics;
        GameState.screenGraphics = GameState.bufferGraphics;
        Sprite.setGraphics(GameState.bufferGraphics);
        if (GameState.redrawPanels != 0)
        {
            if ((GameState.redrawPanels & 1) != 0)
            {
                GameState.screenGraphics.setClip(0, 0, 128, 160);
                drawMap(GameState.screenGraphics, true);
                GameState.redrawPanels &= -2;
            }
            if ((GameState.redrawPanels & 2) != 0)
            {
                drawRegionInfo(GameState.screenGraphics, 89);
                GameState.redrawPanels &= -3;
            }
            GameState.redrawPanels = 0;
        }
        GameState.screenGraphics = savedScreen;
        Sprite.setGraphics(GameState.screenGraphics);
        if (GameState.menuPanelY != 89)
        {
            drawMap(GameState.screenGraphics, true);
            GameState.screenGraphics.setClip(0, 22, 128, 114);
            GameState.screenGraphics.drawRegion(GameState.mapBuffer, 0, 22, 128, 116, 0, 0, GameState.menuPanelY, 0);
        } else
        {
            GameState.screenGraphics.setClip(0, 0, 128, 160);
            GameState.screenGraphics.drawImage(GameState.mapBuffer, 0, 0, 20);
        }
        if (GameState.menuPanelY == 89)
        {
            drawMapMarker();
            drawRegionArrows(GameState.screenGraphics);
        }
        if ((GameState.regionUnlocks & 1 << GameState.region) != 0)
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
        if (GameState.menuBottom < 112)
        {
            GameState.menuBottom += 10;
            if (GameState.menuBottom > 112)
            {
                GameState.menuBottom = 112;
            }
            return;
        }
        if (GameState.stateTicks > 0 && GameState.menuPanelY < 89)
        {
            GameState.stateTicks--;
            if (GameState.stateTicks <= 0)
            {
                GameState.menuPanelY = 89;
                GameState.redrawPanels = -1;
            } else
            {
                GameState.menuPanelY = GameState.lerp(6400, 22784, 0, 10 - GameState.stateTicks, 10) >> 8;
            }
            return;
        } else
        {
            handleMapInput();
            EntityAi.advanceAnimation(GameState.leftArrow);
            EntityAi.advanceAnimation(GameState.rightArrow);
            EntityAi.advanceAnimation(GameState.mapMarker);
            return;
        }
    }


    private static void drawMissionStrip(Graphics graphics)
    {
        graphics.setClip(0, 25, 128, 111);
        int x = 14;
        int selectedSlot = GameState.selectedMission % 5;
        GameState.smallFont.drawString(GameState.text(289 + GameState.selectedMission * 2), 14, 78, 20);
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
            GameState.sprites[11].drawFrame(GameState.missionTable[mission][1], x, 102, 0);
            switch (GameState.missionStatus[mission])
            {
            default:
                break;

            case 1:
                GameState.sprites[11].drawFrame(15, x, 102, 0);
                break;

            case 2:
                GameState.sprites[11].drawFrame(16, x, 102, 0);
                break;
            }
            x += 25;
        }

        GameState.sprites[11].drawFrame(14, 14 + selectedSlot * 25, 102, 0);
        String description;
        if (GameState.missionStatus[GameState.selectedMission] != 1)
        {
            description = GameState.text(289 + GameState.selectedMission * 2 + 1);
        } else
        {
            description = (new StringBuffer()).append(GameState.text(366)).append(' ').append(GameScreen.formatMoney(GameState.missionTable[GameState.selectedMission][15] * 1000)).toString();
            GameState.smallFont.setPalette(1);
        }
        GameState.smallFont.wrapText(description, 122);
        GameState.smallFont.drawWrappedText(description, null, 64, 128, 0, -1, 3);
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
            case 0:
            case 3:
                if (GameState.missionStatus[GameState.region * 5 + slot] == 3)
                {
                    GameState.sprites[6].drawAnimFrame(0, GameState.paintCount % 8, x, 102, 0);
                }
                break;
            }
            x += 25;
        }

        graphics.setClip(0, 0, 128, 160);
    }

    public static void paintMissionSelect()
    {
        Graphics savedScreen = GameState.screenGraphics;
        GameState.screenGraphics = GameState.bufferGraphics;
        Sprite.setGraphics(GameState.bufferGraphics);
        if (GameState.redrawPanels != 0)
        {
            if (GameState.redrawPanels == -1)
            {
                GameState.screenGraphics.setClip(0, 0, 128, 160);
                drawBackground(GameState.screenGraphics);
                drawProgressHeader();
                drawRegionInfo(GameState.screenGraphics, 25);
            }
            if ((GameState.redrawPanels & 1) != 0)
            {
                int top = GameState.menuPanelY + 53;
                if (GameState.redrawPanels == 1)
                {
                    GameState.screenGraphics.setClip(0, top, 128, 136 - top);
                    drawBackground(GameState.screenGraphics);
                    GameState.screenGraphics.setClip(0, 0, 128, 160);
                }
                drawMissionStrip(GameState.screenGraphics);
            }
            GameState.redrawPanels = 0;
        }
        GameState.screenGraphics = savedScreen;
        Sprite.setGraphics(GameState.screenGraphics);
        if (GameState.menuPanelY != 25)
        {
            GameState.screenGraphics.setClip(0, 22, 128, 114);
            GameState.screenGraphics.drawRegion(GameState.mapBuffer, 0, 22, 128, 116, 0, 0, GameState.menuPanelY, 0);
        } else
        {
            GameState.screenGraphics.setClip(0, 0, 128, 160);
            GameState.screenGraphics.drawImage(GameState.mapBuffer, 0, 0, 20);
            drawMissionMarkers(GameState.screenGraphics);
        }
        if (GameState.missionStatus[GameState.selectedMission] != 1)
        {
            drawSoftKeys(50, 51);
        } else
        {
            drawSoftKeys(50, 58);
        }
        GameState.screenGraphics.setClip(0, 0, 128, 160);
        drawProgressHeader();
    }

    public static void updateMissionSelect()
    {
        if (GameState.stateTicks > 0 && GameState.menuPanelY > 25)
        {
            GameState.stateTicks--;
            if (GameState.stateTicks <= 0)
            {
                GameState.menuPanelY = 25;
                GameState.redrawPanels = -1;
            } else
            {
                GameState.menuPanelY = GameState.easeLerp(22784, 6400, 0, 10 - GameState.stateTicks, 10) >> 8;
            }
            return;
        }
        if ((GameState.keysPressed & 0x8000) != 0)
        {
            GameState.selectedMission = GameState.missionIndex;
            popMenu();
        }
        if ((GameState.keysPressed & 0x14020) != 0 && GameState.missionStatus[GameState.selectedMission] != 1)
        {
            GameState.selectedMission = GameState.missionIndex;
            if (GameState.missionStatus[GameState.selectedMission] == 3)
            {
                GameState.missionStatus[GameState.selectedMission] = 0;
            }
            pushMenu();
            GameState.missionMode = GameState.careerMode = true;
            GameState.savedGame = GameState.selectedMission;
            GameScreen.setupMission(GameState.missionTable[GameState.selectedMission][0]);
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
            GameState.missionIndex--;
            if (GameState.missionIndex < GameState.region * 5)
            {
                GameState.missionIndex = (GameState.region + 1) * 5 - 1;
            }
        }
        if (direction == 8256)
        {
            GameState.missionIndex++;
            if (GameState.missionIndex >= (GameState.region + 1) * 5)
            {
                GameState.missionIndex = GameState.region * 5;
            }
        }
        if (direction != 0)
        {
            GameState.selectedMission = GameState.missionIndex;
            GameState.redrawPanels |= -1;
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
            GameState.region = GameState.selectedRegion;
            GameState.cursorX = GameState.regionCursorX[GameState.region];
            GameState.cursorY = GameState.regionCursorY[GameState.region];
            GameState.stateTicks = 0;
        }
        if (direction == 4112)
        {
            GameState.selectedRegion--;
            if (GameState.selectedRegion < 0)
            {
                GameState.selectedRegion = 2;
            }
        }
        if (direction == 8256)
        {
            GameState.selectedRegion++;
            if (GameState.selectedRegion >= 3)
            {
                GameState.selectedRegion = 0;
            }
        }
        if (direction != 0)
        {
            if (GameState.selectedRegion != GameState.region)
            {
                GameState.stateTicks = 10;
            }
            GameState.clearKeys();
        }
        if ((GameState.keysPressed & 0x8000) != 0)
        {
            popMenu();
        }
        if ((GameState.keysPressed & 0x14020) != 0)
        {
            GameState.region = GameState.selectedRegion;
            GameState.cursorX = GameState.regionCursorX[GameState.region];
            GameState.cursorY = GameState.regionCursorY[GameState.region];
            GameState.redrawPanels |= 2;
            GameState.stateTicks = 0;
        } else
        if ((GameState.keysReleased & 0x14020) != 0)
        {
            if ((GameState.regionUnlocks & 1 << GameState.selectedRegion) != 0)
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
        if (GameState.stateTicks > 0)
        {
            GameState.stateTicks--;
            if (GameState.stateTicks == 0)
            {
                GameState.redrawPanels |= 2;
                GameState.region = GameState.selectedRegion;
                GameState.cursorX = GameState.regionCursorX[GameState.region];
                GameState.cursorY = GameState.regionCursorY[GameState.region];
                return;
            } else
            {
                GameState.cursorX = GameState.lerp(GameState.regionCursorX[GameState.region], GameState.regionCursorX[GameState.selectedRegion], 0, 10 - GameState.stateTicks, 10);
                GameState.cursorY = GameState.lerp(GameState.regionCursorY[GameState.region], GameState.regionCursorY[GameState.selectedRegion], 0, 10 - GameState.stateTicks, 10);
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
        EntityAi.advanceAnimation(GameState.leftArrow);
        EntityAi.advanceAnimation(GameState.rightArrow);
        EntityAi.advanceAnimation(GameState.mapMarker);
    }


    public static void paintRegionSelect()
    {
        Graphics savedScreen = GameState.screenGraphics;
        GameState.screenGraphics = GameState.bufferGraphics;
        Sprite.setGraphics(GameState.bufferGraphics);
        if (GameState.redrawPanels != 0)
        {
            if ((GameState.redrawPanels & 1) != 0)
            {
                drawMap(GameState.screenGraphics, true);
                GameState.redrawPanels &= -2;
            }
            if ((GameState.redrawPanels & 2) != 0)
            {
                drawRegionInfo(GameState.screenGraphics, 89);
                GameState.redrawPanels &= -3;
            }
            GameState.redrawPanels = 0;
        }
        GameState.screenGraphics = savedScreen;
        Sprite.setGraphics(GameState.screenGraphics);
        GameState.screenGraphics.setClip(0, 0, 128, 160);
        GameState.screenGraphics.drawImage(GameState.mapBuffer, 0, 0, 20);
        drawMapMarker();
        drawRegionArrows(GameState.screenGraphics);
        if ((GameState.regionUnlocks & 1 << GameState.region) != 0)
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
            GameState.redrawPanels = -1;
            if (GameState.equipTab == 0)
            {
                popMenu();
            } else
            {
                GameState.equipTab--;
                GameState.selectorRow = GameState.equipTab * 2;
            }
        }
        if ((GameState.keysPressed & 0x14020) != 0)
        {
            if (GameState.equipTab == 0)
            {
                GameState.equipTab++;
                GameState.selectorRow = GameState.equipTab * 2;
                GameState.redrawPanels = -1;
            } else
            {
                GameState.helperType = 1 + GameState.selectorItem[1];
                GameState.weatherSetting = 0 + GameState.selectorItem[0];
                int firstUnit = 1 << 0 + GameState.selectorItem[2];
                int secondUnit = 1 << 0 + GameState.selectorItem[3];
                GameState.weaponsOwned = firstUnit | secondUnit;
                if ((GameState.weaponUnlocks & GameState.weaponsOwned) != 0)
                {
                    if ((GameState.weaponUnlocks & firstUnit) == 0)
                    {
                        GameState.weaponsOwned &= ~firstUnit;
                    } else
                    if ((GameState.weaponUnlocks & secondUnit) == 0)
                    {
                        GameState.weaponsOwned &= ~secondUnit;
                    }
                    pushMenu();
                    GameState.missionMode = GameState.careerMode = false;
                    GameScreen.setupMission(19);
                    GameState.setState(10);
                    return;
                }
            }
        }
        if ((GameState.keysPressed & 0x404) != 0)
        {
            do
            {
                GameState.selectorRow--;
                if (GameState.selectorRow < GameState.equipTab * 2)
                {
                    GameState.selectorRow = (GameState.equipTab + 1) * 2 - 1;
                }
            } while (GameState.selectorCounts[GameState.selectorRow] <= 0);
            GameState.redrawPanels |= 0xf;
        }
        if ((GameState.keysPressed & 0x900) != 0)
        {
            do
            {
                GameState.selectorRow++;
                if (GameState.selectorRow >= (GameState.equipTab + 1) * 2)
                {
                    GameState.selectorRow = GameState.equipTab * 2;
                }
            } while (GameState.selectorCounts[GameState.selectorRow] <= 0);
            GameState.redrawPanels |= 0xf;
        }
        if ((GameState.keysPressed & 0x1010) != 0)
        {
            do
            {
                releaseSetupChoice();
                GameState.selectorCursor[GameState.selectorRow]--;
                GameState.selectorCursor[GameState.selectorRow] = (GameState.selectorCursor[GameState.selectorRow] + GameState.selectorCounts[GameState.selectorRow]) % GameState.selectorCounts[GameState.selectorRow];
                claimSetupChoice();
            } while ((GameState.selectorBlockedBits[GameState.selectorRow] & 1 << GameState.selectorCursor[GameState.selectorRow]) != 0);
            GameState.redrawPanels |= GameState.selectorRow != GameState.equipTab * 2 ? 2 : 1;
        }
        if ((GameState.keysPressed & 0x2040) != 0)
        {
            do
            {
                releaseSetupChoice();
                GameState.selectorCursor[GameState.selectorRow]++;
                GameState.selectorCursor[GameState.selectorRow] = (GameState.selectorCursor[GameState.selectorRow] + GameState.selectorCounts[GameState.selectorRow]) % GameState.selectorCounts[GameState.selectorRow];
                claimSetupChoice();
            } while ((GameState.selectorBlockedBits[GameState.selectorRow] & 1 << GameState.selectorCursor[GameState.selectorRow]) != 0);
            GameState.redrawPanels |= GameState.selectorRow != GameState.equipTab * 2 ? 2 : 1;
        }
        GameState.selectorItem[GameState.selectorRow] = GameState.selectorCursor[GameState.selectorRow];
        int offset;
        if ((offset = GameState.selectorCursor[GameState.selectorRow] - GameState.selectorFirst[GameState.selectorRow]) < 0)
        {
            GameState.selectorFirst[GameState.selectorRow] = GameState.selectorCursor[GameState.selectorRow];
        }
        if (offset >= GameState.selectorVisible[GameState.selectorRow])
        {
            GameState.selectorFirst[GameState.selectorRow] = (GameState.selectorCursor[GameState.selectorRow] - GameState.selectorVisible[GameState.selectorRow]) + 1;
        }
        EntityAi.advanceAnimation(GameState.selectionMarker);
        EntityAi.advanceAnimation(GameState.leftArrow);
        EntityAi.advanceAnimation(GameState.rightArrow);
        EntityAi.advanceAnimation(GameState.confirmMarker);
    }


    // Slots 2 and 3 may not pick the same option: the current choice is blocked in the other slot.
    private static void releaseSetupChoice()
    {
        if (GameState.selectorRow == 2)
        {
            GameState.selectorBlockedBits[3] &= ~(1 << GameState.selectorCursor[GameState.selectorRow]);
        } else
        if (GameState.selectorRow == 3)
        {
            GameState.selectorBlockedBits[2] &= ~(1 << GameState.selectorCursor[GameState.selectorRow]);
        }
    }


    private static void claimSetupChoice()
    {
        if (GameState.selectorRow == 2)
        {
            GameState.selectorBlockedBits[3] |= 1 << GameState.selectorCursor[GameState.selectorRow];
        } else
        if (GameState.selectorRow == 3)
        {
            GameState.selectorBlockedBits[2] |= 1 << GameState.selectorCursor[GameState.selectorRow];
        }
    }


    public static void initSetup()
    {
        GameState.confirmMarker = new Sprite2(0, 10, 0, 0);
        GameState.confirmMarker.setFrame(4);
        GameState.selectorItem = new int[4];
        GameState.selectorFirst = new int[4];
        GameState.selectorSpacing = new int[4];
        GameState.selectorGap = new int[4];
        GameState.selectorVisible = new int[4];
        GameState.selectorCursor = new int[4];
        GameState.selectorLabels = new String[4][];
        GameState.selectorBlockedBits = new int[4];
        for (int slot = 0; slot < 4; slot++)
        {
            int count;
            if ((count = GameState.selectorCounts[slot]) > 0)
            {
                int iconWidth = 0;
                GameState.selectorLabels[slot] = new String[count];
                GameState.selectorSpacing[slot] = 0;
                for (int option = 0; option < count; option++)
                {
                    GameState.selectorLabels[slot][option] = GameState.text(GameState.selectorInfoIds[slot] + option);
                    GameState.smallFont.measure(GameState.selectorLabels[slot][option].getBytes());
                    if (Sprite.textWidth > GameState.selectorSpacing[slot])
                    {
                        GameState.selectorSpacing[slot] = Sprite.textWidth;
                    }
                    int frameWidth;
                    if ((frameWidth = GameState.sprites[GameState.selectorSpriteIds[slot]].getFrameWidth(GameState.selectorFrameBase[slot] + option)) > iconWidth)
                    {
                        iconWidth = frameWidth;
                    }
                }

                if (iconWidth > GameState.selectorSpacing[slot])
                {
                    GameState.selectorSpacing[slot] = iconWidth;
                }
                GameState.selectorSpacing[slot] += 2;
                GameState.selectorGap[slot] = GameState.selectorSpacing[slot] - iconWidth;
                GameState.selectorVisible[slot] = 128 / GameState.selectorSpacing[slot];
                if (GameState.selectorVisible[slot] > count)
                {
                    GameState.selectorVisible[slot] = count;
                }
            }
        }

        if (GameState.region != 2)
        {
            GameState.selectorBlockedBits[0] |= 4;
        }
        if (GameState.region != 0)
        {
            GameState.selectorBlockedBits[0] |= 2;
        }
        GameState.selectorItem[3] = 1;
        GameState.selectorCursor[3]++;
        GameState.selectorFirst[3]++;
        GameState.selectorBlockedBits[3] |= 1;
        GameState.selectorBlockedBits[2] |= 2;
        GameState.equipTab = 0;
        GameState.selectorRow = 0;
    }


    public static void paintSetup()
    {
        Graphics savedScreen = GameState.screenGraphics;
        GameState.screenGraphics = GameState.bufferGraphics;
        Sprite.setGraphics(GameState.bufferGraphics);
        if (GameState.redrawPanels != 0)
        {
            if (GameState.redrawPanels == -1)
            {
                drawBackground(GameState.screenGraphics);
                GameState.largeFont.setPalette(3);
                GameState.largeFont.drawOutlinedString(GameState.text(283 + 2 * GameState.region).toUpperCase(), 64, 12, 3);
                GameState.sprites[13].drawFrame(GameState.region, 10, 41, 0);
                String lowerDescription = GameState.text(283 + 2 * GameState.region + 1).toLowerCase();
                GameState.smallFont.wrapText(lowerDescription, 62);
                GameState.smallFont.drawWrappedText(lowerDescription, null, 56, 43, 0, -1, 6);
            }
            int y = 65;
            for (int slot = GameState.equipTab * 2; slot < (GameState.equipTab + 1) * 2; slot++)
            {
                if (GameState.selectorCounts[slot] <= 0 || slot == GameState.equipTab * 2 && (GameState.redrawPanels & 1) == 0 || slot == GameState.equipTab * 2 + 1 && (GameState.redrawPanels & 2) == 0)
                {
                    y += 36;
                } else
                {
                    GameState.screenGraphics.setClip(0, y + 7, 128, 29);
                    drawBackground(GameState.screenGraphics);
                    if ((GameState.redrawPanels & 8) != 0)
                    {
                        GameState.screenGraphics.setClip(0, y, 128, 7);
                        drawBackground(GameState.screenGraphics);
                        GameState.screenGraphics.drawImage(GameState.backgroundImage, 0, y, 0);
                        GameState.largeFont.setPalette(GameState.selectorRow != slot ? 4 : 5);
                        if (slot == 2 || slot == 3)
                        {
                            GameState.largeFont.drawString((new StringBuffer()).append(GameState.text(GameState.selectorTitleIds[slot])).append(" ").append((slot - 2) + 1).toString(), 10, y + 3, 6);
                        } else
                        {
                            GameState.largeFont.drawString(GameState.text(GameState.selectorTitleIds[slot]), 10, y + 3, 6);
                        }
                    }
                    GameState.screenGraphics.setClip(0, y, 128, 136 - y);
                    y += 25;
                    GameState.drawSelector(slot, 64, y);
                    y += 11;
                }
            }

            GameState.redrawPanels = 0;
        }
        GameState.screenGraphics = savedScreen;
        Sprite.setGraphics(GameState.screenGraphics);
        GameState.screenGraphics.drawImage(GameState.mapBuffer, 0, 0, 20);
        EntityAi.draw(GameState.leftArrow, GameState.screenGraphics);
        EntityAi.draw(GameState.rightArrow, GameState.screenGraphics);
        EntityAi.draw(GameState.selectionMarker, GameState.screenGraphics);
        GameState.screenGraphics.setClip(0, 138, 128, 24);
        clearSoftKeyBar();
        if (GameState.equipTab == 0)
        {
            GameState.sprites[1].drawFrame(9, 121, 158, 0);
        } else
        {
            GameState.confirmMarker.setPosition(121, 158);
            GameState.confirmMarker.flags |= 1;
            EntityAi.draw(GameState.confirmMarker, GameState.screenGraphics);
        }
        if (GameState.equipTab == 1)
        {
            int units = 1 << 0 + GameState.selectorItem[2] | 1 << 0 + GameState.selectorItem[3];
            if ((GameState.weaponUnlocks & units) != 0)
            {
                GameState.sprites[1].drawFrame(8, 5, 158, 0);
            }
        } else
        {
            GameState.confirmMarker.setPosition(5, 158);
            GameState.confirmMarker.flags &= ~1;
            EntityAi.draw(GameState.confirmMarker, GameState.screenGraphics);
        }
    }


    public static void updateResults()
    {
        if (GameState.resultsPage == 0)
        {
            if ((GameState.keysPressed & 0x1c020) != 0 || GameState.recordScore(18) <= 0)
            {
                GameState.totalScore += GameState.score;
                if (GameState.points < 0x7fffffff)
                {
                    GameState.points += GameState.pointsCollected;
                }
                GameState.score = 0;
                GameState.pointsCollected = 0;
                GameState.stateTicks = 0;
                for (int rank = GameState.rank + 1; rank < 7; rank++)
                {
                    if (GameState.points >= GameState.rankScores[rank])
                    {
                        GameState.rank = rank;
                    }
                }

            }
            if (GameState.stateTicks > 30)
            {
                if (GameState.score < 0)
                {
                    if (GameState.score < -100)
                    {
                        GameState.score += 100;
                        GameState.totalScore -= 100;
                    } else
                    if (GameState.score < -10)
                    {
                        GameState.score += 10;
                        GameState.totalScore -= 10;
                    } else
                    {
                        GameState.score++;
                        GameState.totalScore--;
                    }
                } else
                if (GameState.score > 2000)
                {
                    GameState.score -= 2000;
                    GameState.totalScore += 2000;
                } else
                if (GameState.score > 100)
                {
                    GameState.score -= 100;
                    GameState.totalScore += 100;
                } else
                if (GameState.score > 10)
                {
                    GameState.score -= 10;
                    GameState.totalScore += 10;
                } else
                if (GameState.score > 0)
                {
                    GameState.score--;
                    GameState.totalScore++;
                }
                if (GameState.pointsCollected > 0 && GameState.score == 0)
                {
                    GameState.pointsCollected--;
                    if (GameState.points < 0x7fffffff)
                    {
                        GameState.points++;
                    }
                    if (GameState.rank < 6 && GameState.points >= GameState.rankScores[GameState.rank + 1])
                    {
                        GameState.flashFrame = GameState.stateTicks;
                        GameState.rankedUp = true;
                        GameState.rank++;
                    }
                }
            }
        }
        if (GameState.resultsPage >= 0 && GameState.resultsPage <= 2)
        {
            if ((GameState.keysPressed & 0x14020) != 0 || GameState.resultsPage == 0 && GameState.recordScore(18) <= 0)
            {
                if (GameState.resultsPage == 1)
                {
                    GameState.unlockEventIndex += 3;
                    GameState.resultsPage--;
                }
                GameState.resultsPage++;
                GameState.stateTicks = 0;
                if (GameState.resultsPage == 1)
                {
                    if (!GameState.hasUnlockEvents())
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
                    for (region = 0; region < 3 && ((GameState.extraUnlocks & 1 << region) != 0 || ((completed >> region * 5) & 0x1f) != 31); region++) { }
                    if (region < 3)
                    {
                        GameState.extraUnlocks |= 1 << region;
                        if (GameState.menuStackTop > 0)
                        {
                            GameState.menuStackTop--;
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
                    if (GameState.completionPercent() >= 100 && !GameState.rangeUnlocked)
                    {
                        GameState.rangeUnlocked = true;
                        saveProgress();
                        GameState.setState(667);
                    } else
                    if (GameState.state == 5 && GameState.currentMenu == GameState.mainMenu)
                    {
                        playMusic(5);
                    }
                }
            } else
            if ((GameState.keysPressed & 0x8000) != 0 && GameState.resultsPage == 0 && GameState.lastRecordIndex >= 0)
            {
                selectMenuItem(6);
            }
        } else
        if (GameState.resultsPage >= 3 && GameState.resultsPage <= 3)
        {
            if ((GameState.keysPressed & 0x2040) != 0 && GameState.resultsPage < 3)
            {
                GameState.resultsPage++;
                GameState.stateTicks = 0;
            } else
            if ((GameState.keysPressed & 0x1010) != 0 && GameState.resultsPage > 3)
            {
                GameState.resultsPage--;
                GameState.stateTicks = 0;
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
        GameState.stateTicks++;
    }


    public static void paintResults()
    {
        if (GameState.state == 15)
        {
            drawPanel(GameState.screenGraphics, 0, 80, 9, 9, 70);
        } else
        {
            drawBackground(GameState.screenGraphics);
        }
        GameState.smallFont.setPalette(0);
        switch (GameState.resultsPage)
        {
        default:
            break;

        case 0:
            drawSoftKeys(58, 56);
            GameState.largeFont.drawOutlinedString(GameState.text(254), 64, 10, 3);
            drawSoftKeys(GameState.lastRecordIndex < 0 ? 58 : 57, 56);
            GameState.sprites[51].drawFrame(1 + GameState.trophyRecords[234], 64, 33, 0);
            GameState.smallFont.drawString((new StringBuffer()).append(GameState.text(269 + GameState.trophyRecords[234])).append(" - ").append(GameState.recordScore(18)).append(" ").append(GameState.text(241)).toString(), 64, 28, 3);
            GameState.largeFont.setPalette(5);
            GameState.largeFont.drawString((new StringBuffer()).append(GameState.text(255)).append(GameScreen.formatMoney(GameState.score)).toString(), 64, 90, 3);
            GameState.largeFont.drawString((new StringBuffer()).append(GameState.text(256)).append(GameScreen.formatMoney(GameState.totalScore)).toString(), 64, 99, 3);
            GameState.smallFont.drawString((new StringBuffer()).append(GameState.text(257)).append(GameState.points).append(" \u00b0").toString(), 96, 112, 3);
            GameState.sprites[16].drawFrame(8, Sprite.lastTextX - 2, 112, 0);
            GameState.smallFont.drawString((new StringBuffer()).append(GameState.text(258)).append(GameState.pointsCollected).append(" \u00b0").toString(), 32, 112, 3);
            GameState.sprites[16].drawFrame(8, Sprite.lastTextX - 2, 112, 0);
            GameState.smallFont.setPalette(GameState.rankedUp && (GameState.stateTicks - GameState.flashFrame > 30 || (GameState.stateTicks & 2) != 0) ? 1 : 4);
            GameState.smallFont.drawString((new StringBuffer()).append(GameState.text(GameState.rankedUp ? 260 : 259)).append(GameState.text(262 + GameState.rank)).toString(), 64, 121, 3);
            GameState.smallFont.setPalette(0);
            if (GameState.rank < 6)
            {
                GameState.smallFont.drawString((new StringBuffer()).append(GameState.text(261)).append(GameScreen.formatNumber(GameState.rankScores[GameState.rank + 1])).append(" \u00b0").toString(), 64, 130, 3);
                GameState.sprites[16].drawFrame(8, Sprite.lastTextX - 2, 130, 0);
                return;
            }
            break;

        case 1:
            {
                int y = 80;
                int rowStep = 0;
                GameState.largeFont.drawOutlinedString(GameState.text(365), 64, 10, 3);
                drawSoftKeys(58, 56);
                switch (GameState.unlockEventCount - GameState.unlockEventIndex)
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
                int index = GameState.unlockEventIndex;
                do
                {
                    int event;
                    int value = (event = GameState.unlockEvents[index]) & 0x3ff;
                    switch (event & 0x1c00)
                    {
                    case 0:
                        {
                            GameState.sprites[13].drawFrame(value, 5, y, 0);
                            String prefix = GameState.text(367);
                            String text = new StringBuffer().append(prefix).append(GameState.text(283 + 2 * value)).toString();
                            GameState.smallFont.wrapText(text, 65);
                            GameState.smallFont.drawWrappedText(text, null, 58, y, 0, -1, 6);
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
                            GameState.sprites[11].drawFrame(GameState.missionTable[value][1], 25, y, 0);
                            GameState.sprites[11].setPalette(0);
                            String prefix = GameState.text(368);
                            String text = new StringBuffer().append(prefix).append(GameState.text(289 + 2 * value)).toString();
                            GameState.smallFont.wrapText(text, 65);
                            GameState.smallFont.drawWrappedText(text, null, 58, y, 0, -1, 6);
                            break;
                        }
                    case 2048:
                        {
                            String prefix = GameState.text(370);
                            GameState.sprites[17].getFrameBounds(GameState.dirtyRect, 22 + value, 0, 0, 0);
                            int iconWidth = GameState.dirtyRect[2] - GameState.dirtyRect[0];
                            GameState.sprites[17].setPalette(0);
                            GameState.sprites[17].drawFrame(22 + value, 5 - GameState.dirtyRect[0], y + 13, 0);
                            String text = new StringBuffer().append(prefix).append("\n\u0001\u0002")
                                    .append(GameState.text(224 + value)).append("\u0001\u0001").toString();
                            int textWidth = 128 - (5 + iconWidth + 4);
                            GameState.smallFont.wrapText(text, textWidth);
                            GameState.smallFont.drawWrappedText(text, null, 5 + iconWidth + 2 + (textWidth >> 1), y, 0, -1, 3);
                            break;
                        }
                    case 3072:
                        {
                            String prefix = GameState.text(372);
                            String text = new StringBuffer().append(prefix).append("\n\n\u0001\u0002")
                                    .append(GameState.text(335 + value)).append("\u0001\u0001").toString();
                            GameState.smallFont.wrapText(text, 128);
                            GameState.smallFont.drawWrappedText(text, null, 64, y, 0, -1, 3);
                            break;
                        }
                    default:
                        break;
                    }
                    y += rowStep;
                    index++;
                    if (index >= GameState.unlockEventCount)
                    {
                        return;
                    }
                } while (index < GameState.unlockEventIndex + 3);
                return;
            }

        case 2:
            drawSoftKeys(58, 56);
            GameState.smallFont.drawString(GameState.text(376), 64, 105, 3);
            GameState.sprites[13].drawFrame(GameState.loadedRegion, 43, 80, 0);
            GameState.largeFont.setPalette(5);
            GameState.largeFont.drawString(GameState.text(283 + 2 * GameState.loadedRegion), 64, 55, 3);
            return;

        case 3:
            GameState.largeFont.drawOutlinedString(GameState.text(37), 64, 10, 3);
            drawSoftKeys(50, 58);
            int caught = 0;
            int rescued = 0;
            int lost = 0;
            for (GameState.popupIndex = 0; GameState.popupIndex < 5; GameState.popupIndex++)
            {
                caught += GameState.totalKills[GameState.popupIndex];
                rescued += GameState.totalWounded[GameState.popupIndex];
                lost += GameState.totalEscaped[GameState.popupIndex];
            }

            GameState.drawStatLine(38, 249, String.valueOf(caught));
            GameState.drawStatLine(46, 250, String.valueOf(rescued));
            GameState.drawStatLine(54, 251, String.valueOf(lost));
            GameState.drawStatLine(62, 252, String.valueOf(GameState.totalShotsFired));
            GameState.drawStatLine(70, 253, String.valueOf(GameState.totalOneShotKills));
            GameState.drawStatLine(86, 256, GameScreen.formatMoney(GameState.totalScore));
            GameState.drawStatLine(94, 259, GameState.text(262 + GameState.rank));
            GameState.drawStatLine(102, 58, new StringBuffer().append(GameState.points).append("  \u00a4").toString());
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
            if (GameState.dialogTextId < 0 || GameState.idlePromptShown)
            {
                GameState.inputDelay = 4;
                GameState.setState(GameState.nextState);
                GameState.idlePromptShown = false;
                return;
            }
            GameState.dialogTextId++;
            GameState.bannerText = null;
            switch (GameState.dialogTextId)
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
                GameState.zoomAvailable = true;
                setTutorialStep(7);
                return;
            case 81:
                setTutorialStep(9);
                return;
            case 82:
                setTutorialStep(10);
                return;
            case 83:
                GameState.dialogTextId++;
                break;
            case 87:
                setTutorialStep(11);
                return;
            case 88:
                GameState.zoomAvailable = true;
                setTutorialStep(12);
                return;
            case 89:
                setTutorialStep(-1);
                GameScreen.scheduleExit(true, 202, 20);
                return;
            case 90:
                GameState.setState(14);
                return;
            case 91:
                setTutorialStep(-1);
                GameScreen.scheduleExit(true, 202, 20);
                return;
            case 93:
                GameState.weapon = 1;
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
                if (GameState.companion != null)
                    EntityAi.endAction(GameState.companion);
                return;
            case 110:
                setTutorialStep(24);
                return;
            case 113:
                setTutorialStep(30);
                return;
            case 115:
                setTutorialStep(-1);
                GameScreen.scheduleExit(true, 202, 10);
                return;
            case 116:
                setTutorialStep(-1);
                GameScreen.scheduleExit(false, 203, 10);
                return;
            case 119:
                if (GameState.eventState != 39)
                    GameState.nextState = 14;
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
                GameScreen.scheduleExit(true, 202, 20);
                return;
            case 129:
                setTutorialStep(60);
                GameState.setState(14);
                return;
            case 130:
                setTutorialStep(-1);
                GameScreen.scheduleExit(true, 202, 20);
                return;
            case 131:
                setTutorialStep(-1);
                GameScreen.scheduleExit(false, 203, 20);
                return;
            case 132:
            case 144:
            case 146:
            case 154:
                setTutorialStep(60);
                return;
            case 133:
                setTutorialStep(-1);
                GameScreen.scheduleExit(true, 202, 20);
                return;
            case 134:
                setTutorialStep(-1);
                GameScreen.scheduleExit(false, 203, 20);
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
                GameScreen.scheduleExit(true, 202, 20);
                return;
            case 141:
                setTutorialStep(-1);
                GameScreen.scheduleExit(false, 203, 20);
                return;
            case 149:
                setTutorialStep(60);
                GameState.setState(14);
                return;
            case 150:
                setTutorialStep(60);
                GameScreen.scheduleExit(true, 202, 20);
                return;
            case 159:
                setTutorialStep(-1);
                GameState.setState(14);
                return;
            case 160:
                GameState.dialogTextId = -1;
                setTutorialStep(52);
                return;
            case 161:
                GameState.dialogTextId = -1;
                setTutorialStep(53);
                return;
            case 164:
                setTutorialStep(-1);
                GameScreen.scheduleExit(true, 202, 20);
                return;
            case 165:
                setTutorialStep(-1);
                GameScreen.scheduleExit(false, 165, 20);
                return;
            case 177:
                setTutorialStep(60);
                return;
            case 178:
                setTutorialStep(-1);
                GameScreen.scheduleExit(true, 202, 20);
                return;
            case 181:
                setTutorialStep(60);
                return;
            case 182:
                setTutorialStep(-1);
                GameScreen.scheduleExit(true, 202, 20);
                return;
            case 184:
                setTutorialStep(-1);
                GameScreen.scheduleExit(false, 203, 20);
                return;
            case 185:
                setTutorialStep(-1);
                GameScreen.scheduleExit(true, 202, 20);
                return;
            case 198:
                setTutorialStep(-1);
                return;
            default:
                break;
            }
        }
        if (GameState.bannerText == null)
        {
            if (GameState.inMapView)
            {
                GameState.redrawFlags |= 0x3000;
            } else
            {
                GameState.redrawFlags |= 0x200;
            }
            GameScreen.showDialog(GameState.dialogTextId, GameState.nextState != 13 ? 143 : 134, 38, 268);
        }
        GameScreen.updateShake();
        GameScreen.updateDialog();
        if (GameState.nextState == 11)
        {
            updateParticles();
        }
        GameScreen.updateTimers();
        GameState.redrawFlags |= 0x202;
        GameState.stateTicks++;
    }

    public static void paintTutorial()
    {
        if (GameState.nextState == 13)
        {
            GameState.paintMap();
        } else
        {
            GameScreen.renderFrame();
        }
    }

    public static void setTutorialStep(int step)
    {
        switch (step)
        {
        case 0:
            GameState.stateTicks = 0;
            break;

        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
        case 7:
            GameState.stateTicks = 0;
            break;

        case 4:
            GameState.changeArea(3);
            GameState.nextState = 14;
            break;

        case 9:
            GameState.companion.active = false;
            break;

        case 10:
            GameState.cameraLocked = false;
            GameState.scriptedAnimal.setState(3);
            GameState.aimMode = 0;
            break;

        case 11:
            GameState.helperType = 2;
            GameState.redrawFlags |= 0x4000;
            GameState.companion = null;
            GameState.lastEntity = null;
            GameState.scriptedAnimal = null;
            break;

        case 30:
        case 32:
        case 33:
            GameState.respawnDelay = 30;
            break;

        case 42:
            GameState.pointerSprite.active = true;
            GameState.pointerSprite.setLayer(0);
            GameState.pointerSprite.applyLayerAnimation(0);
            GameState.pointerSprite.vars[0] = GameState.nearbyCover.vars[0] - 10240;
            GameState.pointerSprite.vars[1] = Sprite2.floorLevels[0] - 1 << 8;
            GameState.pointerSprite.move();
            GameState.pointerSprite.subFrame = GameState.pointerSprite.animation.animationLength(GameState.pointerSprite.frame) - 1;
            EntityAi.setAnimation(GameState.pointerSprite, 7, false);
            GameState.pointerSprite.update();
            GameState.spawnDelay = 30;
            break;

        case 50:
            GameState.stateTicks = 0;
            break;

        case 51:
            if (GameState.scriptedAnimal == null)
            {
                GameState.zoomAvailable = false;
            }
            GameState.stateTicks = 0;
            break;

        case 71:
            GameState.stateTicks = 0;
            break;

        default:
            break;
        }
        GameState.eventState = step;
        GameState.setState(GameState.nextState);
    }


    public static void updateMissionScript()
    {
        if (GameState.transitionTimer != -1 && GameState.transitionTimer-- == 0)
        {
            if (GameState.exitTextId > 0)
            {
                GameScreen.showDialog(GameState.exitTextId, 80, 38, GameState.missionComplete ? 519 : 7);
            }
            playMusic(GameState.missionComplete ? 6 : 4);
            if (GameState.missionType != 0)
            {
                if (GameState.missionComplete && GameState.selectedMission >= 0 && GameState.missionType != 19)
                {
                    GameState.missionStatus[GameState.selectedMission] = 2;
                }
                if (GameState.selectedMission >= 0 && GameState.missionType != 19)
                {
                    GameState.commitRecord();
                }
                GameState.checkUnlocks();
            }
            if (GameState.missionType != 13)
            {
                GameState.savedMissionType = GameState.missionType;
            }
            GameState.missionType = -1;
            GameState.missionActive = false;
            GameState.redrawFlags |= 8;
            if (!GameState.missionComplete)
            {
                GameState.leftSoftLabel = GameState.text(25);
                GameState.rightSoftLabel = GameState.text(24);
            }
        }
        if (GameState.delayedStateTimer > 0)
        {
            GameState.delayedStateTimer--;
            if (GameState.delayedStateTimer == 0)
            {
                GameState.setState(GameState.delayedState);
                GameState.delayedState = -1;
            }
            return;
        }
        switch (GameState.missionType)
        {
        case -1:
            if (GameState.inputDelay == 0)
            {
                if (!GameState.missionComplete)
                {
                    GameState.leftSoftLabel = GameState.text(25);
                    GameState.rightSoftLabel = GameState.text(24);
                }
                if ((GameState.keysPressed & 0x8000) != 0 || GameState.missionComplete)
                {
                    GameState.missionFailed = GameState.missionComplete;
                    startGame(false);
                    return;
                }
                if ((GameState.keysPressed & 0x14020) != 0)
                {
                    GameState.missionType = GameState.savedMissionType;
                    GameScreen.returnToMenu();
                    return;
                }
            }
            GameState.redrawFlags |= -1;
            break;

        case 0:
            updateTrainingScript();
            break;

        case 1:
            updateTargetScript();
            break;

        case 2:
            updateCatchScript();
            break;

        case 3:
            updateEscortScript();
            break;

        case 4:
            updateWaveScript();
            break;

        case 5:
            if (GameState.huntRetrieved[0] >= 5 && GameState.transitionTimer < 0)
            {
                GameState.dialogTextId = 129;
                GameScreen.scheduleState(12, 30);
            }
            if (GameState.huntTicks >= GameState.missionTable[GameState.selectedMission][3] && GameState.transitionTimer < 0)
            {
                GameState.dialogTextId = 130;
                GameState.setState(12);
            }
            break;

        case 7:
            updateHunterScript();
            if (GameState.delayedStateTimer > 0)
            {
                return;
            }
            break;

        case 9:
            if (GameState.baggedWeight >= 1500)
            {
                GameState.dialogTextId = 149;
                GameScreen.scheduleState(12, 30);
                return;
            }
            if (GameState.huntTicks >= GameState.missionTable[GameState.selectedMission][3])
            {
                GameScreen.scheduleExit(false, 150, 20);
                return;
            }
            break;

        case 10:
            updateDefenseScript();
            break;

        case 11:
            if (GameState.transitionTimer < 0)
            {
                if (GameState.huntTicks >= GameState.missionTable[GameState.selectedMission][3])
                {
                    GameState.dialogTextId = 184;
                    GameState.setState(12);
                } else
                if (Sprite2.birdCount < 1 && GameState.huntTicks % 100 == 0)
                {
                    GameScreen.spawnActor(17, -1, 0, 0);
                }
            }
            break;

        case 13:
            if (Sprite2.previousSprite.onScreen)
            {
                if (GameState.aimMode != 1)
                {
                    if (GameState.abs(Sprite2.previousSprite.posX - 64) > 10)
                    {
                        if (GameState.aimMode != 2)
                        {
                            GameState.panToSprite(Sprite2.previousSprite, -1);
                        }
                    } else
                    if (GameState.aimMode != 2)
                    {
                        if (GameState.abs(GameState.cameraY - 0) > 1)
                        {
                            GameState.panTo(GameState.cameraFixedX, 0, 6);
                            GameState.stateTicks = 0;
                        } else
                        {
                            GameState.aimMode = 1;
                            Sprite2.previousSprite.active = true;
                        }
                    } else
                    if (GameState.stateTicks < 6)
                    {
                        Sprite2.previousSprite.vars[1] -= 768;
                    }
                }
            } else
            {
                if (GameState.aimMode == 1)
                {
                    GameState.stateTicks = 0;
                    GameState.panTo(GameState.cameraFixedX, 0, 6);
                }
                if (GameState.stateTicks < 6)
                {
                    Sprite2.previousSprite.vars[1] += 768;
                } else
                {
                    GameState.panSpeedY = 0;
                    GameState.missionType = GameState.savedMissionType;
                }
            }
            GameState.stateTicks++;
            break;

        case 17:
            if (GameState.huntKills[0] == 3 && GameState.transitionTimer < 0)
            {
                GameState.dialogTextId = 90;
                GameScreen.scheduleState(12, 20);
            }
            if (GameState.missionTable[GameState.selectedMission][3] > 0 && GameState.huntTicks >= GameState.missionTable[GameState.selectedMission][3])
            {
                GameScreen.scheduleExit(false, 91, 20);
                return;
            }
            break;

        case 18:
            GameState.updateRangeEvent();
            break;

        case 19:
            if (GameState.huntTicks > 3000 && GameState.transitionTimer < 0)
            {
                GameScreen.scheduleExit(true, 202, 20);
            }
            break;

        case 21:
            updateBossScript();
            break;

        case 22:
            GameScreen.processWave();
            break;

        case 23:
            if (GameState.huntRetrieved[0] >= 5 && GameState.transitionTimer < 0)
            {
                GameState.dialogTextId = 177;
                GameState.setState(12);
            } else
            if (GameState.huntTicks >= GameState.missionTable[GameState.selectedMission][3] && GameState.transitionTimer < 0)
            {
                GameScreen.scheduleExit(false, 215, 20);
            }
            break;

        case 24:
            if (GameState.huntKills[2] >= 3 && GameState.transitionTimer < 0)
            {
                GameState.dialogTextId = 181;
                GameState.setState(12);
            } else
            if (GameState.huntTicks >= GameState.missionTable[GameState.selectedMission][3] && GameState.transitionTimer < 0)
            {
                GameState.dialogTextId = 183;
                GameState.setState(12);
            } else
            if (GameScreen.allSlotsEmpty() && GameState.transitionTimer < 0)
            {
                GameState.dialogTextId = 182;
                GameState.setState(12);
            }
            break;

        default:
            break;
        }
        if (GameScreen.allSlotsEmpty() && GameState.transitionTimer < 0 && GameScreen.getCurrentScreen() != 24 && GameState.missionType != -1)
        {
            GameScreen.scheduleExit(false, 214, 20);
        }
    }


    private static void updateTargetScript()
    {
        switch (GameState.eventState)
        {
        case 30:
        case 32:
        case 33:
            if (Sprite2.lastDestroyed != null && Sprite2.lastDestroyed.type == 2)
            {
                if (Sprite2.lastDestroyed.vars[16] < 130)
                {
                    GameState.undersizedKills++;
                    if (GameState.undersizedKills == 3)
                    {
                        GameState.dialogTextId = 115;
                        GameScreen.scheduleState(12, 30);
                    }
                    Sprite2.lastDestroyed = null;
                } else
                {
                    GameState.legalKills++;
                    switch (GameState.legalKills)
                    {
                    case 1:
                        setTutorialStep(32);
                        break;

                    case 2:
                        setTutorialStep(33);
                        break;

                    case 3:
                        GameState.dialogTextId = 113;
                        GameScreen.scheduleState(12, 30);
                        break;
                    }
                    Sprite2.lastDestroyed = null;
                }
            }
            break;
        }
        if (GameState.huntTicks >= GameState.missionTable[GameState.selectedMission][3] && GameState.transitionTimer < 0)
        {
            GameScreen.scheduleExit(false, 215, 20);
        }
    }


    private static void updateCatchScript()
    {
        if (GameState.missionTable[GameState.selectedMission][3] - GameState.huntTicks <= 0 || GameState.huntKills[1] >= 10)
        {
            if (GameState.huntKills[1] >= 10)
            {
                GameScreen.scheduleExit(true, 202, 20);
                return;
            }
            GameScreen.scheduleExit(false, 203, 20);
        }
    }


    private static void updateEscortScript()
    {
        switch (GameState.eventState)
        {
        case 20:
            GameState.hintShown = false;
            if (GameState.state == 13)
            {
                GameState.setState(12);
            }
            break;

        case 22:
            if (GameState.state != 13 && GameState.featuredAnimal != null && GameState.featuredAnimal.onScreen)
            {
                GameState.eventState = 21;
            }
            break;

        case 23:
            GameState.zoomAvailable = false;
            if (GameState.featuredAnimal == Sprite2.lastDestroyed)
            {
                GameState.dialogTextId = 108;
                GameScreen.scheduleState(12, 30);
            }
            break;

        case 21:
            if (GameState.companion.mode == 5)
            {
                if (GameState.featuredAnimal == null)
                {
                    GameScreen.spawnActor(2, Sprite2.unprojectX(-20, GameState.companion.vars[6]), GameState.companion.vars[6], 3);
                    GameState.featuredAnimal = GameState.lastEntity;
                    GameState.featuredAnimal.setState(6);
                    GameState.companion.target = GameState.featuredAnimal;
                    Sprite2.companionTargetDown = false;
                    GameState.featuredAnimal.target = GameState.companion;
                    GameState.featuredAnimal.vars[22] = 1;
                    GameState.featuredAnimal.vars[16] = 250;
                    GameState.featuredAnimal.vars[20] = 1;
                    GameState.featuredAnimal.vars[21] = 2500;
                    GameState.featuredAnimal.vars[34] = 1;
                    GameState.featuredAnimal.paletteOverride = 0;
                    Sprite2.animalsInView++;
                }
            } else
            if (GameState.featuredAnimal == null && GameState.state == 11 && Sprite2.animalsInView != 0)
            {
                if (--GameState.flashFrame <= 0)
                {
                    GameState.dialogTextId = 99;
                    GameState.setState(12);
                    GameState.flashFrame = 300;
                }
            }
            if (GameState.featuredAnimal == null && GameState.escortLost)
            {
                GameState.dialogTextId = 100;
                GameState.escortLost = false;
                GameState.setState(12);
            }
            if (GameState.aimedTarget != null && GameState.aimedTarget.type == 2 && GameState.aimedTarget != GameState.featuredAnimal)
            {
                if (!GameState.hintShown && GameState.targetNearAim && (GameState.tick & 0xf) == 0)
                {
                    GameState.dialogTextId = 98;
                    GameState.setState(12);
                    GameState.hintShown = true;
                    return;
                }
                if (GameState.shotConnected && GameState.aimedTarget.mode == 8)
                {
                    GameState.dialogTextId = 100;
                    GameState.setState(12);
                    return;
                }
            }
            if (GameState.featuredAnimal != null && GameState.featuredAnimal.vars[23] > 0)
            {
                if (GameState.featuredAnimal.vars[17] > 0)
                {
                    GameState.featuredAnimal.setState(7);
                } else
                {
                    GameState.zoomAvailable = false;
                    GameState.dialogTextId = 106;
                    GameScreen.scheduleState(12, 10);
                }
            }
            if (GameState.featuredAnimal != null && GameState.featuredAnimal.mode == 7)
            {
                if (GameState.featuredAnimal.vars[23] > 0)
                {
                    GameState.featuredAnimal.vars[23] = 0;
                    if (GameState.featuredAnimal.vars[17] > 50)
                    {
                        GameState.dialogTextId = 102;
                    } else
                    {
                        GameState.dialogTextId = 104;
                    }
                } else
                {
                    GameState.dialogTextId = 101;
                }
                GameScreen.scheduleState(12, 20);
            }
            break;
        }
        if (GameState.state == 11 && GameState.eventState == 24)
        {
            GameScreen.scheduleExit(true, 202, 20);
            return;
        }
        if (GameState.huntTicks >= GameState.missionTable[GameState.selectedMission][3] && GameState.transitionTimer < 0)
        {
            GameScreen.scheduleExit(false, 215, 20);
        }
    }


    private static void updateTrainingScript()
    {
        if (GameState.state == 14 && (GameState.eventState != 7 || GameState.dialogTextId != 80))
        {
            return;
        }
        switch (GameState.eventState)
        {
        case 0:
            {
                Sprite2 marker = GameState.findEntityById(35);
                if (GameState.scriptedAnimal == null)
                {
                    GameScreen.spawnActor(2, marker.vars[0], 1, 0);
                    GameState.lastEntity.flip();
                    GameState.lastEntity.setState(1);
                    GameState.lastEntity.timer = Integer.MAX_VALUE;
                    GameState.lastEntity.vars[18] = 4;
                    GameState.lastEntity.vars[17] = 4;
                    GameState.scriptedAnimal = GameState.lastEntity;
                }
                GameState.cursorSprite = marker;
                if (GameState.abs(marker.posX - 64) < 64)
                {
                    GameState.panToSprite(marker, 5);
                    GameState.lockInput(10);
                    GameScreen.scheduleState(12, 10);
                }
                break;
            }

        case 1:
            if (GameState.scriptedAnimal != null && GameState.scriptedAnimal.mode == 8)
            {
                GameState.scriptedAnimal = null;
                GameState.dialogTextId = 65;
                GameScreen.scheduleState(12, 10);
            } else
            if (GameState.respawnDelay < 0 && (GameState.scriptedAnimal == null || !GameState.scriptedAnimal.onScreen))
            {
                GameState.respawnDelay = 30;
            } else
            {
                GameState.respawnDelay--;
            }
            if (GameState.scriptedAnimal != null && GameState.scriptedAnimal.mode == 6)
            {
                GameState.cursorSprite = null;
            }
            break;

        case 2:
            if (GameState.huntRetrieved[0] != 0)
            {
                GameState.scriptedAnimal = null;
                GameState.cursorSprite = null;
                GameScreen.scheduleState(12, 20);
                break;
            }
            if (GameState.stateTicks >= 150 && GameState.companion.mode != 1)
            {
                GameState.setState(12);
                GameState.dialogTextId = 66;
            }
            break;

        case 3:
            if (GameState.weapon == 1)
            {
                GameScreen.scheduleState(12, 10);
            }
            break;

        case 4:
            if (GameState.state == 11 && GameState.currentSection == 3)
            {
                int spawnPoint = GameScreen.findSlot(0);
                short tile = GameState.spawnPoints[spawnPoint][3];
                GameState.huntKills[1] = 0;
                GameState.panToPoint(GameScreen.getSlotOffset(spawnPoint), GameScreen.getSlotValue(spawnPoint), EntityAi.adjustDirection(tile), EntityAi.mirrorIndex(tile), 5);
                GameScreen.scheduleState(12, 30);
                GameState.stateTicks = 0;
            }
            break;

        case 5:
            if (GameState.huntKills[1] > 0)
            {
                GameScreen.scheduleState(12, 20);
            }
            break;

        case 6:
            if (!GameState.zoomAvailable)
            {
                if (GameState.stateTicks >= 30)
                {
                    GameState.zoomAvailable = true;
                    GameState.setState(12);
                }
                break;
            }
            if (GameState.state == 13)
            {
                GameState.zoomAvailable = false;
                GameScreen.scheduleState(12, 30);
            }
            break;

        case 7:
            if ((GameState.stateTicks & 0xf) == 15 && GameState.state == 13)
            {
                for (Sprite2 entity = GameState.entityHead; entity != null; entity = entity.next)
                {
                    if (entity.type == 2)
                    {
                        int trail = entity.trailIndex;
                        if (GameState.dialogTextId == 77)
                        {
                            int step = 0;
                            while (step < 15)
                            {
                                if (entity.trailX[trail] >= 0
                                        && GameState.scaledDistanceSquared(entity.trailX[trail] << 8, entity.trailY[trail] << 8, GameState.player.posX, GameState.player.posY) < 57600L)
                                {
                                    GameScreen.scheduleState(12, 10);
                                    break;
                                }
                                step++;
                                trail = (trail + 1) % 15;
                            }
                        }
                    }
                }

                if ((GameState.dialogTextId == 77 || GameState.dialogTextId == 78) && GameState.animalNearby)
                {
                    GameScreen.scheduleState(12, 10);
                    GameState.dialogTextId = 78;
                }
            }
            if (GameState.dialogTextId == 80)
            {
                if (GameState.state == 14 && GameState.aimMode != 1)
                {
                    GameState.cameraX = 256;
                    GameState.cameraFixedX = GameState.cameraX << 8;
                    GameState.aimMode = 1;
                    GameState.scriptedAnimal = null;
                    GameState.weapon = 0;
                    GameState.ammoLoaded[0] = GameState.clipSize[0];
                    for (Sprite2 entity = GameState.entityHead; entity != null; entity = entity.next)
                    {
                        if (entity.type == 2 && entity.active)
                        {
                            if (GameState.scriptedAnimal == null)
                            {
                                GameState.scriptedAnimal = entity;
                            } else
                            {
                                entity.active = false;
                                Sprite2.animalsInView--;
                            }
                        }
                    }

                    if (GameState.scriptedAnimal != null)
                    {
                        GameState.scriptedAnimal.vars[0] = EntityAi.toWorldX(GameState.scriptedAnimal, -32);
                        GameState.scriptedAnimal.flags &= ~1;
                        GameState.scriptedAnimal.setState(14);
                        GameState.scriptedAnimal.timer = Integer.MAX_VALUE;
                        GameScreen.updateGame();
                    }
                }
                if (GameState.state == 11)
                {
                    GameState.zoomAvailable = false;
                    GameScreen.scheduleState(12, 30);
                }
            }
            break;

        case 8:
            if (GameState.scriptedAnimal != null && GameState.scriptedAnimal.onScreen)
            {
                if (GameState.companion.mode == 5)
                {
                    GameState.setState(12);
                    break;
                }
                if (GameState.targetInSight && GameState.aimedTarget != null && GameState.aimedTarget.type == 2)
                {
                    EntityAi.endAction(GameState.companion);
                }
                break;
            }
            if (GameState.scriptedAnimal != null)
            {
                GameState.scriptedAnimal.timer = GameState.scriptedAnimal.ticks + 20;
                GameState.scriptedAnimal.vars[22] = 0;
                Sprite2.lastDestroyed = GameState.scriptedAnimal;
                GameState.scriptedAnimal = null;
                GameState.huntKills[0]--;
                GameState.stateTicks = 0;
                break;
            }
            if (GameState.stateTicks >= 30)
            {
                GameState.companion.setState(0);
                GameState.eventState = 0;
            }
            break;

        case 9:
            if (GameState.state == 11 && GameState.binocularsUp)
            {
                if (GameState.scriptedAnimal != null)
                {
                    GameState.scriptedAnimal.setState(6);
                }
                setTutorialStep(13);
                GameState.lockInput(100);
            }
            break;

        case 10:
            if (GameState.scriptedAnimal != null)
            {
                if (GameState.scriptedAnimal.mode == 8)
                {
                    GameState.scriptedAnimal.timer = 10;
                    GameState.dialogTextId = 83;
                    GameScreen.scheduleState(12, 10);
                }
                if (GameState.scriptedAnimal.mode != 6 && GameState.scriptedAnimal.mode != 10)
                {
                    break;
                }
                GameState.missionTarget--;
                GameState.scriptedAnimal.setState(7);
                GameScreen.scheduleState(12, 10);
            }
            break;

        case 11:
            if (GameState.lastEntity != null && GameState.lastEntity.type == 2)
            {
                GameState.scriptedAnimal = GameState.lastEntity;
                GameScreen.scheduleState(12, 10);
            }
            break;

        case 12:
            if (GameState.huntKills[0] >= GameState.missionTarget)
            {
                GameState.scriptedAnimal = null;
                GameScreen.scheduleState(12, 10);
            }
            break;

        case 13:
            if (GameState.scriptedAnimal != null && GameState.abs(GameState.scriptedAnimal.posX - 64) < 10)
            {
                GameState.panSteps = 0;
                GameState.scriptedAnimal.setState(14);
                GameState.scriptedAnimal.timer = Integer.MAX_VALUE;
                GameState.cameraLocked = true;
                GameScreen.scheduleState(12, 10);
            }
            break;

        default:
            break;
        }
        if (GameState.stateTicks > 60 && GameState.eventState != 1 && GameState.eventState != 7)
        {
            if (GameState.eventState == 4)
            {
                setTutorialStep(4);
            } else
            {
                GameState.setState(12);
            }
            GameState.dialogTextId--;
        }
    }


    private static void updateWaveScript()
    {
        if (GameState.transitionTimer != -1)
        {
            return;
        }
        int messageId = -1;
        boolean won = false;
        if (GameState.region == 0)
        {
            if (GameState.huntKills[0] >= 10)
            {
                messageId = 202;
                won = true;
            } else
            if (GameState.huntTicks >= GameState.missionTable[GameState.selectedMission][3])
            {
                messageId = 216;
            }
        } else
        if (GameState.region == 1)
        {
            if (GameState.huntKills[0] >= 10)
            {
                messageId = 132;
            } else
            if (GameState.huntTicks >= GameState.missionTable[GameState.selectedMission][3])
            {
                messageId = 133;
            }
        } else
        if (GameState.region == 2)
        {
            if (GameState.huntKills[0] >= 15)
            {
                messageId = 202;
                won = true;
            } else
            if (GameState.huntTicks >= GameState.missionTable[GameState.selectedMission][3])
            {
                messageId = 216;
            }
        }
        if (messageId != -1)
        {
            if (GameState.panSpeedX == 0)
            {
                if (GameState.region == 1)
                {
                    GameState.dialogTextId = messageId;
                    GameState.setState(12);
                } else
                {
                    GameScreen.scheduleExit(won, messageId, 0);
                }
                return;
            } else
            {
                GameState.panSpeedX -= ((!GameState.mirrored) ? 1 : -1) * 256 / 8;
                if (!GameState.mirrored && GameState.panSpeedX < 0 || GameState.mirrored && GameState.panSpeedX > 0)
                {
                    GameState.panSpeedX = 0;
                }
                return;
            }
        }
        if (GameState.bounceVelocity > 0)
        {
            GameState.bobOffsetY -= GameState.bounceVelocity;
            GameState.bounceVelocity >>= 1;
        } else
        if (GameState.bobOffsetY < 0)
        {
            GameState.bounceVelocity--;
            GameState.bobOffsetY -= GameState.bounceVelocity;
        } else
        if (GameState.nextBumpTick - GameState.huntTicks < 0)
        {
            GameState.bobOffsetY = 0;
            GameState.nextBumpTick = GameState.huntTicks + 50 + GameState.randomRange(0, 5) * 10;
            GameState.bounceVelocity = 2;
        }
        while (Sprite2.smallAnimalCount + Sprite2.largeAnimalCount < 3)
        {
            GameScreen.spawnActor(2, -1, GameState.randomPositive(100) < 65 ? 0 : 1, (GameState.randomPositive(100) < 10 ? 1 : 0) << 1 | (GameState.randomPositive(100) < 50 ? 1 : 0));
            GameState.lastEntity.setState(6);
            if (GameState.mirrored)
            {
                GameState.lastEntity.flip();
            }
        }

    }


    private static void updateBossScript()
    {
        if (GameState.stateTicks >= 300 && GameState.eventState < 53 && GameState.missionType != 13 && GameState.missionType != -1 && GameState.transitionTimer < 0 && GameState.callsLeft > 0)
        {
            GameState.dialogTextId = 159;
            GameState.setState(12);
            GameState.stateTicks = 0;
        }
        if (GameState.currentSection == 4 && GameState.eventState < 53 && GameState.missionType != -1 && GameState.transitionTimer < 0 && GameState.nearbyCover != null && GameState.state == 11)
        {
            GameState.dialogTextId = 160;
            GameState.setState(12);
            GameState.zoomAvailable = false;
        } else
        if (GameState.currentSection == 4 && GameState.nearbyCover != null && GameState.state == 11 && GameState.eventState >= 0 && GameState.missionType != -1 && GameState.transitionTimer < 0 && (GameState.stateTicks & 0xf) == 0 && GameState.eventState < 56)
        {
            Sprite2 entity;
            for (entity = GameState.entityHead; entity != null && (!entity.active || entity.type != 17); entity = entity.next) ;
            if (entity == null)
            {
                boolean fromLeft = GameState.randomPositive(100) < 50;
                GameScreen.spawnActor(17, GameState.nearbyCover.vars[0] + ((!fromLeft) ? 1 : -1) * (Sprite2.radii[0] * 2 / 3 << 8), 0, 0);
                GameState.lastEntity.vars[19] = 1;
                GameState.lastEntity.vars[17] = 120;
                if (fromLeft)
                {
                    GameState.lastEntity.flip();
                }
                GameState.scriptedAnimal = GameState.lastEntity;
                GameState.scriptedAnimal.clearHits();
                GameState.eventState++;
            }
        }
        if (GameState.eventState >= 56 && GameState.missionType != -1 && GameState.scriptedAnimal != null && !GameState.scriptedAnimal.onScreen)
        {
            GameState.scriptedAnimal = null;
            GameState.dialogTextId = 163;
            GameScreen.scheduleState(12, 10);
            return;
        }
        if (GameState.huntTicks >= GameState.missionTable[GameState.selectedMission][3])
        {
            GameScreen.scheduleExit(false, 165, 10);
            return;
        }
        if (GameState.nearbyCover != null && GameState.nearbyCover.vars[17] <= 0)
        {
            GameScreen.scheduleExit(false, 165, 10);
            return;
        } else
        {
            return;
        }
    }


    private static void updateHunterScript()
    {
        switch (GameState.eventState)
        {
        case 50:
            if (GameState.stateTicks >= 150)
            {
                GameState.dialogTextId = 135;
                GameState.setState(12);
            }
            break;

        case 51:
            if (GameState.scriptedAnimal == null && GameState.stateTicks >= 50)
            {
                GameState.scriptedAnimal = GameScreen.spawnActor(17, -1, 0, 0);
                GameState.scriptedAnimal.paletteOverride = 1;
                Sprite2.birdsInView++;
                GameState.zoomAvailable = true;
            } else
            if (GameState.scriptedAnimal != null)
            {
                if (GameState.scriptedAnimal.mode == 4)
                {
                    GameState.dialogTextId = 139;
                    GameScreen.scheduleState(12, 30);
                } else
                if (GameState.scriptedAnimal.vars[23] > 0 && GameState.scriptedAnimal.vars[17] > 0)
                {
                    GameState.scriptedAnimal.vars[23] = 0;
                    if (GameState.scriptedAnimal.vars[6] == 0)
                    {
                        GameState.scriptedAnimal.setState(3);
                        GameState.scriptedAnimal.vars[11] = 7167;
                        GameState.lockInput(10);
                    }
                }
            }
            break;
        }
        if (GameState.huntTicks >= GameState.missionTable[GameState.selectedMission][3])
        {
            GameScreen.scheduleExit(false, 203, 20);
        }
    }


    private static void updateDefenseScript()
    {
        switch (GameState.eventState)
        {
        case 42:
            GameState.spawnDelay--;
            if (GameState.spawnDelay <= 0)
            {
                GameScreen.spawnActor(17, GameState.nearbyCover.vars[0], 0, 0);
                GameState.lastEntity.vars[20] = 8;
                GameState.lastEntity.vars[21] = 10000;
                GameState.scriptedAnimal = GameState.lastEntity;
                GameState.dialogTextId = 122;
                GameState.setState(12);
                GameScreen.selectWeapon(2, GameState.weapon);
            }
            break;

        case 43:
            if (GameState.scriptedAnimal == null)
            {
                GameState.dialogTextId = 123;
                GameState.setState(12);
            }
            break;

        case 40:
            if (GameState.nearbyCover != null && GameState.state == 11)
            {
                GameState.panToSprite(GameState.nearbyCover, 5);
                GameState.dialogTextId = 120;
                GameScreen.scheduleState(12, 20);
                GameState.zoomAvailable = false;
            } else
            if (GameState.nextBumpTick >= 200 && GameState.currentSection != 2 && GameState.state == 11)
            {
                GameState.dialogTextId = 121;
                GameState.nextBumpTick = 0;
                GameState.setState(12);
            }
            break;

        case 39:
            if (Sprite2.lastDestroyed != null && Sprite2.lastDestroyed.type == 2)
            {
                GameScreen.scheduleState(12, 20);
            }
            break;
        }
        if (GameState.ammoLoaded[2] <= 0 && GameState.eventState < 43 || GameState.ammoLoaded[2] <= 0 && GameState.eventState == 43 && GameState.scriptedAnimal != null && GameState.scriptedAnimal.vars[17] > 0)
        {
            GameScreen.scheduleExit(false, 126, 20);
        }
        if (GameState.huntTicks >= GameState.missionTable[GameState.selectedMission][3])
        {
            GameScreen.scheduleExit(false, 127, 20);
        }
        if (GameState.stateTicks > 300 && GameState.missionType != 13 && GameState.eventState == 39)
        {
            GameState.setState(12);
            GameState.dialogTextId--;
            GameState.stateTicks = 0;
        }
    }


    public static void resetProgress()
    {
        GameState.regionUnlocks = 1;
        GameState.bonusUnlocks = 0;
        GameState.extraUnlocks = 0;
        GameState.extraUnlocks = 0;
        for (int mission = 0; mission < 15; mission++)
        {
            GameState.missionStatus[mission] = mission >= 2 ? 1 : 3;
        }

        GameState.weaponUnlocks = 1;
        GameState.savedGame = -1;
        GameState.selectedMission = 0;
        GameState.region = 0;
        for (int index = 0; index < 195; index++)
        {
            GameState.trophyRecords[index] = 0;
        }

        GameState.equipCursor = 0;
        GameState.mainMenu[1] = 131075;
        for (GameState.popupIndex = 0; GameState.popupIndex < 5; GameState.popupIndex++)
        {
            GameState.ammoLoaded[GameState.popupIndex] = GameState.clipSize[GameState.popupIndex];
            GameState.ammoReserve[GameState.popupIndex] = GameState.startingAmmo[GameState.popupIndex];
        }

        GameState.points = 0;
        GameState.rank = 0;
        GameState.totalScore = 0;
        GameState.introDone = 1;
        GameState.moneyEarned = 0;
        for (GameState.popupIndex = 0; GameState.popupIndex < 5; GameState.popupIndex++)
        {
            GameState.totalKills[GameState.popupIndex] = 0;
            GameState.totalWounded[GameState.popupIndex] = 0;
            GameState.totalEscaped[GameState.popupIndex] = 0;
        }

        GameState.totalShotsFired = 0;
        GameState.totalOneShotKills = 0;
        GameState.equipScroll = 0;
        GameState.launchCount = 0;
        GameState.menuChanged = false;
        GameState.rangeUnlocked = false;
        GameState.tournamentRound = 0;
        GameState.moneySpent = 0;
    }


    public static void loadProgress()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(GameState.storeName, false);
            byte record[];
            try
            {
                record = store.getRecord(1);
            }
            finally
            {
                store.closeRecordStore();
            }
            DataInputStream input;
            GameState.equipScroll = (input = new DataInputStream(new ByteArrayInputStream(record))).readInt();
            GameState.launchCount = input.readInt();
            GameState.savedGame = input.readInt();
            GameState.selectedMission = GameState.savedGame;
            GameState.region = GameState.savedGame / 5;
            GameState.menuChanged = input.readBoolean();
            GameState.rangeUnlocked = input.readBoolean();
            GameState.linkVisited = input.readBoolean();
            GameState.equipCursor = input.readByte();
            GameState.introDone = input.readByte();
            GameState.moneyEarned = input.readInt();
            GameState.tournamentRound = input.readInt();
            GameState.moneySpent = input.readInt();
            for (int type = 0; type < 5; type++)
            {
                GameState.totalKills[type] = input.readInt();
                GameState.totalWounded[type] = input.readInt();
                GameState.totalEscaped[type] = input.readInt();
            }

            GameState.totalShotsFired = input.readInt();
            GameState.totalOneShotKills = input.readInt();
            GameState.points = input.readInt();
            GameState.rank = input.readInt();
            GameState.totalScore = input.readInt();
            GameState.regionUnlocks = input.readByte();
            GameState.bonusUnlocks = input.readByte();
            GameState.extraUnlocks = input.readByte();
            for (int mission = 0; mission < 15; mission++)
            {
                GameState.missionStatus[mission] = input.readInt();
            }

            GameState.weaponUnlocks = input.readInt();
            for (int index = 0; index < 195; index++)
            {
                GameState.trophyRecords[index] = input.readByte();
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
        if (!GameState.firstLaunch)
        {
            return;
        }
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
            DataOutputStream output;
            (output = new DataOutputStream(buffer)).writeInt(GameState.equipScroll);
            output.writeInt(GameState.launchCount);
            output.writeInt(GameState.savedGame);
            output.writeBoolean(GameState.menuChanged);
            output.writeBoolean(GameState.rangeUnlocked);
            output.writeBoolean(GameState.linkVisited);
            output.writeByte(GameState.equipCursor);
            output.writeByte(GameState.introDone);
            output.writeInt(GameState.moneyEarned);
            output.writeInt(GameState.tournamentRound);
            output.writeInt(GameState.moneySpent);
            for (int type = 0; type < 5; type++)
            {
                output.writeInt(GameState.totalKills[type]);
                output.writeInt(GameState.totalWounded[type]);
                output.writeInt(GameState.totalEscaped[type]);
            }

            output.writeInt(GameState.totalShotsFired);
            output.writeInt(GameState.totalOneShotKills);
            output.writeInt(GameState.points);
            output.writeInt(GameState.rank);
            output.writeInt(GameState.totalScore);
            output.writeByte(GameState.regionUnlocks);
            output.writeByte(GameState.bonusUnlocks);
            output.writeByte(GameState.extraUnlocks);
            for (int mission = 0; mission < 15; mission++)
            {
                output.writeInt(GameState.missionStatus[mission]);
            }

            output.writeInt(GameState.weaponUnlocks);
            for (int index = 0; index < 195; index++)
            {
                output.writeByte(GameState.trophyRecords[index]);
            }

            byte data[] = buffer.toByteArray();
            RecordStore store = RecordStore.openRecordStore(GameState.storeName, true);
            try
            {
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(data, 0, data.length);
                } else
                {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            finally
            {
                store.closeRecordStore();
            }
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
        GameState.pageText = "";
        int line;
        String text;
        for (line = GameState.pageLineCursor; line < GameState.pageLineCount && (text = GameState.bankText(0, 378 + line)) != null && (text == "" || text.charAt(0) != '*'); line++)
        {
            if (line == 2)
            {
                text = (new StringBuffer()).append(text).append(GameState.versionText).toString();
            }
            GameState.pageText = (new StringBuffer()).append(GameState.pageText).append(text).append("\n\001\002").toString();
            GameState.pageText = GameState.pageText.toUpperCase();
        }

        GameState.pageLineCursor = line + 1;
    }


    private static void openAbout()
    {
        GameState.pageLineCount = 66;
        GameState.pageIndex = 0;
        GameState.pageLineCursor = 0;
        GameState.pageCount = 0;
        for (int line = GameState.pageLineCursor; line < GameState.pageLineCount; line++)
        {
            String text;
            if ((text = GameState.bankText(0, 378 + line)) == null || text != "" && text.charAt(0) == '*')
            {
                GameState.pageCount++;
            }
        }

        loadAboutPage();
        GameState.setState(18);
    }


    public static void paintAbout()
    {
        drawBackground(GameState.screenGraphics);
        drawSoftKeys(50, 52);
        GameState.largeFont.setPalette(3);
        GameState.largeFont.drawString(GameState.text(11), 64, 12, 3);
        GameState.smallFont.setPalette(2);
        GameState.smallFont.wrapText(GameState.pageText, 123);
        GameState.smallFont.drawWrappedText(GameState.pageText, null, 64, 80, 0, 20, 3);
    }


    public static void updateAbout()
    {
        if ((GameState.keysPressed & 0x10000) != 0)
        {
            GameState.pageIndex++;
            if (GameState.pageIndex > GameState.pageCount)
            {
                GameState.pageIndex = 0;
                GameState.pageLineCursor = 0;
            }
            loadAboutPage();
        }
        if ((GameState.keysPressed & 0x8000) != 0)
        {
            GameState.smallFont.setPalette(0);
            GameState.pageText = null;
            popMenu();
        }
    }

    public static void initParticles()
    {
        if (GameState.particlePool == null)
        {
            GameState.particlePool = new Object[32][];
            for (int index = 0; index < GameState.particlePool.length; index++)
            {
                GameState.particlePool[index] = newParticle();
                ((int[])GameState.particlePool[index][0])[0] = 0;
            }

            GameState.nextParticleSlot = 0;
            return;
        } else
        {
            clearParticles();
            return;
        }
    }


    public static void clearParticles()
    {
        for (int index = 0; index < GameState.particlePool.length; index++)
        {
            if (((int[])GameState.particlePool[index][0])[0] == 11)
            {
                GameState.pointsCollected++;
            } else
            if (((int[])GameState.particlePool[index][0])[0] == 12)
            {
                GameState.pointsCollected += ((int[])GameState.particlePool[index][0])[10];
            }
            ((int[])GameState.particlePool[index][0])[0] = 0;
            if ((Sprite2)GameState.particlePool[index][1] != null)
            {
                ((Sprite2)GameState.particlePool[index][1]).vars[8]--;
            }
        }

        GameState.nextParticleSlot = 0;
    }


    public static void freeParticles()
    {
        if (GameState.particlePool != null)
        {
            for (int index = 0; index < GameState.particlePool.length; index++)
            {
                GameState.particlePool[index] = null;
            }

            GameState.particlePool = (Object[][])null;
        }
    }


    // Returns a free particle slot, doubling the pool when none is left.
    private static Object[] allocParticle()
    {
        int tried = 0;
        Object particle[];
        do
        {
            particle = GameState.particlePool[GameState.nextParticleSlot++];
            if (GameState.nextParticleSlot >= GameState.particlePool.length)
            {
                GameState.nextParticleSlot = 0;
            }
            tried++;
        } while (((int[])particle[0])[0] != 0 && tried < GameState.particlePool.length);
        if (tried == GameState.particlePool.length)
        {
            Object grown[][] = new Object[GameState.particlePool.length << 1][];
            int index;
            for (index = 0; index < GameState.particlePool.length; index++)
            {
                grown[index] = GameState.particlePool[index];
            }

            GameState.nextParticleSlot = index;
            GameState.particlePool = grown;
            for (; index < GameState.particlePool.length; index++)
            {
                GameState.particlePool[index] = newParticle();
                ((int[])GameState.particlePool[index][0])[0] = 0;
            }

            return GameState.particlePool[GameState.nextParticleSlot++];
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
        ((int[])particle[0])[1] = GameState.randomPositive(2 * Sprite2.radii[1] * 2) << 8;
        ((int[])particle[0])[2] = GameState.randomRange(0, 50) << 8;
        particle[1] = Sprite2.tileLayers[1];
        ((Sprite2)particle[1]).vars[8]++;
        ((int[])particle[0])[4] = GameState.randomAround(1, 3) << 8;
        ((int[])particle[0])[5] = GameState.randomAround(1, 3) << 8;
        ((int[])particle[0])[7] = -1;
    }


    public static void spawnSparks(int count, int x, int y, int color, Sprite2 owner, int size)
    {
        if (owner != null)
        {
            x -= owner.posX;
            y -= owner.posY;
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
            ((int[])particle[0])[1] = x + GameState.randomInt(6) << 8;
            ((int[])particle[0])[2] = y + GameState.randomInt(3) << 8;
            ((int[])particle[0])[4] = GameState.randomInt(5) << 8;
            ((int[])particle[0])[5] = GameState.randomInt(5) << 8;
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
            ((int[])particle[0])[1] = x + (GameState.randomInt(2) << 8);
            ((int[])particle[0])[2] = y + (GameState.randomInt(2) << 8);
            ((int[])particle[0])[4] = GameState.randomInt(5) << 8;
            ((int[])particle[0])[5] = GameState.randomInt(5) << 8;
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
            ((int[])particle[0])[4] = GameState.randomAround(-2560, 2560);
            ((int[])particle[0])[5] = GameState.randomAround(-2560, 2560);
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
                ((int[])particle[0])[4] = GameState.randomAround(-2560, 2560);
                ((int[])particle[0])[5] = GameState.randomAround(-2560, 2560);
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
        ((int[])particle[0])[4] = (toLeft ? -1 : 1) * (4 + GameState.randomPositive(2) << 8);
        ((int[])particle[0])[5] = -1 + GameState.randomPositive(2) << 8;
    }


    public static void spawnRain(int count, Sprite2 owner)
    {
        for (int index = 0; index < count; index++)
        {
            Object particle[];
            ((int[])(particle = allocParticle())[0])[0] = 3;
            ((int[])particle[0])[1] = GameState.randomPositive(128) << 8;
            ((int[])particle[0])[2] = GameState.randomPositive(160) << 8;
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
            ((int[])particle[0])[1] = GameState.randomPositive(128) << 8;
            ((int[])particle[0])[2] = GameState.randomPositive(160) << 8;
            ((int[])particle[0])[4] = GameState.randomInt(2) << 8 >> 1;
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
        for (int index = 0; index < GameState.particlePool.length; index++)
        {
            if (((int[])GameState.particlePool[index][0])[0] == 4)
            {
                ((int[])GameState.particlePool[index][0])[8] = GameState.randomRange(20, 40);
            }
        }

    }


    public static void refreshRain()
    {
        for (int index = 0; index < GameState.particlePool.length; index++)
        {
            if (((int[])GameState.particlePool[index][0])[0] == 3)
            {
                ((int[])GameState.particlePool[index][0])[8] = GameState.randomRange(20, 40);
            }
        }

    }

    // Particle ints: 0 type, 1/2 position, 4/5 velocity, 7 color, 8 lifetime, 9 size, 10 extra.
    public static void updateParticles()
    {
        for (int index = 0; index < GameState.particlePool.length; index++)
        {
            Object particle[];
            if (((int[])(particle = GameState.particlePool[index])[0])[0] == 0)
            {
                continue;
            }
            switch (((int[])particle[0])[0])
            {
            case 1:
                ((int[])particle[0])[1] += (((int[])particle[0])[4] * 384) >> 8;
                ((int[])particle[0])[2] += (((int[])particle[0])[5] * 384) >> 8;
                ((int[])particle[0])[4] -= (((int[])particle[0])[4] * 384) >> 12;
                ((int[])particle[0])[5] += 192;
                switch (((int[])particle[0])[10])
                {
                case 0:
                    ((int[])particle[0])[9] = GameState.randomRange(0, 1);
                    break;

                case 1:
                    ((int[])particle[0])[9] = GameState.randomRange(1, 3);
                    break;

                case 2:
                    ((int[])particle[0])[9] = GameState.randomRange(2, 4);
                    break;

                case 3:
                    ((int[])particle[0])[9] = GameState.randomRange(3, 5);
                    break;
                }
                break;

            case 2:
                ((int[])particle[0])[1] += ((int[])particle[0])[4];
                ((int[])particle[0])[2] += ((int[])particle[0])[5];
                ((int[])particle[0])[3] += ((int[])particle[0])[6];
                ((int[])particle[0])[5] += 19;
                ((int[])particle[0])[9] = ((int[])particle[0])[9] * 6 / 7;
                break;

            case 3:
            case 4:
                ((int[])particle[0])[1] += ((int[])particle[0])[4];
                ((int[])particle[0])[2] += ((int[])particle[0])[5];
                if (((int[])particle[0])[0] == 4 && GameState.randomPositive(10) == 0)
                {
                    ((int[])particle[0])[4] = GameState.randomInt(2) << 7;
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
                    ((int[])particle[0])[1] = GameState.randomPositive(128) << 8;
                    ((int[])particle[0])[2] = GameState.randomInt(((int[])particle[0])[5] >> 8) << 8;
                    ((int[])particle[0])[9] = GameState.randomRange(1, 2);
                }
                break;

            case 6:
                ((int[])particle[0])[1] += (((int[])particle[0])[4] * 384) >> 8;
                ((int[])particle[0])[2] += (((int[])particle[0])[5] * 384) >> 8;
                if (((int[])particle[0])[2] >> 8 > 160)
                {
                    ((int[])particle[0])[0] = 0;
                }
                ((int[])particle[0])[4] -= (((int[])particle[0])[4] * 384) >> 12;
                ((int[])particle[0])[5] += 128;
                break;

            case 7:
                ((int[])particle[0])[1] += ((int[])particle[0])[4];
                ((int[])particle[0])[2] += ((int[])particle[0])[5];
                ((int[])particle[0])[4] = GameState.randomPositive(768) - 384;
                ((int[])particle[0])[5] = GameState.randomPositive(768) - 384;
                if (((int[])particle[0])[2] + 2 * ((int[])particle[0])[5] < 0)
                {
                    ((int[])particle[0])[5] = -((int[])particle[0])[5];
                }
                if (((int[])particle[0])[2] + 2 * ((int[])particle[0])[5] > 12800)
                {
                    ((int[])particle[0])[5] = -((int[])particle[0])[5];
                }
                break;

            case 8:
                if (((int[])particle[0])[9] == 0)
                {
                    if (((int[])particle[0])[7] > -65536 && GameState.randomPositive(100) < 1)
                    {
                        ((int[])particle[0])[9] = GameState.randomPositive(3);
                    }
                } else
                {
                    ((int[])particle[0])[9]--;
                }
                break;

            case 9:
                ((int[])particle[0])[1] += (((int[])particle[0])[4] * 256) >> 8;
                ((int[])particle[0])[2] += (((int[])particle[0])[5] * 256) >> 8;
                ((int[])particle[0])[4] -= (((int[])particle[0])[4] * 256) >> 11;
                ((int[])particle[0])[5] -= (((int[])particle[0])[5] * 256) >> 11;
                ((int[])particle[0])[5] += 64;
                break;

            case 11:
            case 12:
                if ((Sprite2)particle[1] != null)
                {
                    if (((Sprite2)particle[1]).ticks >= 0 && ((int[])particle[0])[8] >= 10)
                    {
                        break;
                    }
                    ((int[])particle[0])[1] += ((Sprite2)particle[1]).centerX << 8;
                    ((int[])particle[0])[2] += ((Sprite2)particle[1]).centerY << 8;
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
                    GameState.pointsCollected++;
                } else
                if (((int[])particle[0])[0] == 12)
                {
                    GameState.pointsCollected += ((int[])particle[0])[10];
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
        for (int index = 0; index < GameState.particlePool.length; index++)
        {
            Object particle[];
            if (((int[])(particle = GameState.particlePool[index])[0])[0] == 0 || owner != (Sprite2)particle[1])
            {
                continue;
            }
            graphics.setColor(((int[])particle[0])[7]);
            switch (((int[])particle[0])[0])
            {
            case 1:
                {
                    int x;
                    int y;
                    if ((Sprite2)particle[1] != null)
                    {
                        x = ((Sprite2)particle[1]).posX + (((int[])particle[0])[1] >> 8);
                        y = ((Sprite2)particle[1]).posY + (((int[])particle[0])[2] >> 8);
                    } else
                    {
                        x = ((int[])particle[0])[1] >> 8;
                        y = ((int[])particle[0])[2] >> 8;
                    }
                    graphics.fillRect(x, y, ((int[])particle[0])[9], ((int[])particle[0])[9]);
                    break;
                }

            case 2:
            case 5:
                {
                    int dx = (((int[])particle[0])[4] * ((int[])particle[0])[9]) >> 8;
                    int dy = (((int[])particle[0])[5] * ((int[])particle[0])[9]) >> 8;
                    int x = (GameState.cameraX << 8) + ((int[])particle[0])[1] + (GameState.cameraX - ((int[])particle[0])[11]) * 1;
                    int y = (GameState.cameraY << 8) + ((int[])particle[0])[2];
                    graphics.drawLine(x >> 8, y >> 8, (x + dx) >> 8, (y + dy) >> 8);
                    break;
                }

            case 3:
                if (((int[])particle[0])[10] == 1)
                {
                    int x = (((Sprite2)particle[1]).posX + (((int[])particle[0])[1] >> 8)) % 128;
                    graphics.drawLine(x, ((int[])particle[0])[2] >> 8, x + (((int[])particle[0])[4] >> 8), (((int[])particle[0])[2] + ((int[])particle[0])[5]) >> 8);
                }
                break;

            case 4:
                if (((int[])particle[0])[10] == 1)
                {
                    graphics.fillRect((((Sprite2)particle[1]).posX + (((int[])particle[0])[1] >> 8)) % 128, ((int[])particle[0])[2] >> 8, ((int[])particle[0])[9], ((int[])particle[0])[9]);
                }
                break;

            case 6:
                graphics.setColor(GameScreen.blendColor(0, -8961024, 100, 100));
                switch (((int[])particle[0])[8] % 4)
                {
                case 0:
                    graphics.fillRect(((int[])particle[0])[1] >> 8, (((int[])particle[0])[2] >> 8) - 4, 2, 4);
                    break;

                case 1:
                    graphics.fillRect((((int[])particle[0])[1] >> 8) - 4, ((int[])particle[0])[2] >> 8, 4, 2);
                    break;

                case 2:
                    graphics.fillRect(((int[])particle[0])[1] >> 8, (((int[])particle[0])[2] >> 8) + 2, 2, 4);
                    break;

                case 3:
                    graphics.fillRect((((int[])particle[0])[1] >> 8) + 2, ((int[])particle[0])[2] >> 8, 4, 2);
                    break;
                }
                graphics.setColor(GameScreen.blendColor(0, -3364335, 100, 100));
                graphics.fillRect(((int[])particle[0])[1] >> 8, ((int[])particle[0])[2] >> 8, 2, 2);
                break;

            case 7:
                {
                    int x = ((Sprite2)particle[1]).posX + (((int[])particle[0])[1] >> 8);
                    int y = Sprite2.layerBaseY[1] + (((int[])particle[0])[2] >> 8);
                    if (x < -Sprite2.radii[1])
                    {
                        ((int[])particle[0])[1] += Sprite2.radii[1] << 1 << 8;
                    }
                    if (x > Sprite2.radii[1])
                    {
                        ((int[])particle[0])[1] -= Sprite2.radii[1] << 1 << 8;
                    }
                    // Alternating shapes make the bird flap.
                    if (GameState.huntTicks % 2 == 0)
                    {
                        graphics.drawLine(x, y, x - 1, y - 1);
                        graphics.drawLine(x, y, x + 1, y - 1);
                    } else
                    {
                        graphics.drawLine(x - 1, y, x + 1, y);
                    }
                    break;
                }

            case 8:
                {
                    int x;
                    if ((x = ((Sprite2)particle[1]).posX + ((int[])particle[0])[1]) < 0)
                    {
                        x += 128;
                    }
                    if (x >= 128)
                    {
                        x -= 128;
                    }
                    int y = ((Sprite2)particle[1]).posY + ((int[])particle[0])[2];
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

            case 9:
                graphics.fillRect(EntityAi.toScreenX((Sprite2)particle[1], ((int[])particle[0])[1]), EntityAi.toScreenY((Sprite2)particle[1], ((int[])particle[0])[2]), ((int[])particle[0])[9], ((int[])particle[0])[9]);
                break;

            case 11:
            case 12:
                {
                    int x;
                    int y;
                    if (owner != null)
                    {
                        x = (((int[])particle[0])[1] >> 8) + owner.centerX;
                        y = (((int[])particle[0])[2] >> 8) + owner.centerY;
                    } else
                    {
                        x = ((int[])particle[0])[1] >> 8;
                        y = ((int[])particle[0])[2] >> 8;
                    }
                    if (((int[])particle[0])[0] == 12)
                    {
                        GameState.smallFont.drawString((new StringBuffer()).append(((int[])particle[0])[10]).append(" x  ").toString(), x, y, 10);
                    }
                    GameState.sprites[16].drawAnimFrame(((int[])particle[0])[9], (GameState.huntTicks >> 1) % 3, x, y, 0);
                    break;
                }

            default:
                break;
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
