import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable {
    public static int startupStep;
    public static int loadProgress;
    public static int loadTotal;
    public static int bobOffsetY;
    public static String tickerText;
    public static int pageTitleId;
    public static int pageFirstLineId;
    public static int pageLineCount;
    public static int pageCount;
    public static int pageIndex;
    public static int pageLineCursor;
    public static String pageText;
    public static Random random;
    public static boolean paused;
    public static boolean fullRedraw;
    public static int stateTicks;
    public int resumeSound;
    public static long frameTime;
    public static String pendingUrl;
    public static int[] scratchValues;
    public static int[] tempValues;
    public static int textImageWidth;
    public static int textImageHeight;
    public static int textIconOffsetX;
    public static int scaledImageWidth;
    public static int scaledImageHeight;
    public static long textZoomStart;
    public static String bannerText;
    public static int dialogBoxFlags;
    public static int dialogCenterY;
    public static int dialogTopY;
    public static int dialogHeight;
    public static int dialogSlideSpeed;
    public static int portraitX;
    public static int dialogPhase;
    public static int messageDuration;
    public static int portraitWidth;
    public static int portraitSpeed;
    public static Sprite2 crosshair;
    public static int crosshairPosX;
    public static int crosshairPosY;
    public static int aimX;
    public static int aimY;
    public static int swayX;
    public static int swayY;
    public static int velocityX;
    public static int velocityY;
    public static int accelX;
    public static int accelY;
    public static int aimMode;
    public static int cameraX;
    public static int cameraY;
    public static int panSpeedX;
    public static int panSpeedY;
    public static int cameraBoundLow;
    public static int cameraBoundHigh;
    public static int cameraFixedX;
    public static int cameraFixedY;
    public static int cameraWrapX;
    public static int panSteps;
    public static boolean pastLeftMargin;
    public static boolean beforeRightMargin;
    public static boolean pastBottomMargin;
    public static boolean beforeTopMargin;
    public static boolean showHealthBar;
    public static boolean targetInSight;
    public static int swayStrength;
    public static int swayPhase;
    public static int targetWeight;
    public static int panStartX;
    public static int panStartY;
    public static int panTargetX;
    public static int panTargetY;
    public static int panTotalSteps;
    public static String infoText;
    public static int infoTextId;
    public static int infoTimer;
    public static String[] popupTexts;
    public static int[] popupX;
    public static int[] popupY;
    public static int[] popupDurations;
    public static int[] popupSpeeds;
    public static int[] popupTimers;
    public static int popupHead;
    public static int popupTail;
    public static Sprite2 markerSprite;
    public static int[] hudValues;
    public static int hitQueueCount;
    public static int hitBaseFrame;
    public static int hitZoneFrame;
    public static long hitFlashTimer;
    public static final int[] clipSize = {4, 2, 1, 1, 1};
    public static Sprite smallFont;
    public static Sprite largeFont;
    public static int popupIndex;
    public static int shotsFired;
    public static int shotsMissed;
    public static int oneShotKills;
    public static int[] huntEscaped;
    public static int[] huntWounded;
    public static int[] weaponRate;
    public static int[] huntKills;
    public static int[] huntRetrieved;
    public static int[] totalKills;
    public static int[] totalWounded;
    public static int[] totalEscaped;
    public static int scoreDigits;
    public static int pointsCollected;
    public static int spawnDelay;
    public static int flybyTimer;
    public static int stamina;
    public static int binocularsLift;
    public static int recoilOffset;
    public static int moveKeys;
    public static int resultsPage;
    public static int callsLeft;
    public static int shakeTimer;
    public static boolean rankedUp;
    public static boolean careerMode;
    public static boolean binocularsUp;
    public static boolean reloading;
    public static int weaponSwitchTicks;
    public static int reloadTimer;
    public static int reloadStep;
    public static boolean soundReady;
    public static boolean weaponSwitching;
    public static boolean shotNoise;
    public static boolean shotConnected;
    public static boolean idlePromptShown;
    public static int entrySide;
    public static int controlLayout;
    public static int weapon;
    public static int[] ammoLoaded;
    public static int[] ammoReserve;
    public static final int[] startingAmmo = {80, 36, 20, 24, 12};
    public static int shownScore;
    public static int selectedTarget;
    public static int dialogTextId;
    public static int scoreRollTimer;
    public static int scoreBlinkTimer;
    public static int score;
    public static int totalScore;
    public static int baggedWeight;
    public static boolean[] layerHasAnimal = new boolean[4];
    public static boolean musicOn;
    public static boolean soundOn;
    public static boolean scopeView;
    public static int breathGauge = 60;
    public static int huntTicks;
    public static int huntTimeLimit;
    public static int state;
    public static int nextState;
    public static int eventState;
    public static int missionType;
    public static int savedMissionType;
    public static int transitionTimer;
    public static int exitTextId;
    public static int missionTarget;
    public static int legalKills;
    public static Sprite2 aimedTarget;
    public static Sprite2 nearbyCover;
    public static Sprite2 companion;
    public static Sprite2 arrowSprite;
    public static Sprite2 iconSprite;
    public static Sprite2 cursorSprite;
    public static Sprite2 player;
    public static Sprite2 featuredAnimal;
    public static Sprite2 scriptedAnimal;
    public static Sprite2 mapMarker;
    public static int delayedState;
    public static int delayedStateTimer;
    public static int totalShotsFired;
    public static int totalOneShotKills;
    public static int nextBumpTick;
    public static String leftSoftLabel;
    public static String rightSoftLabel;
    public static int[] zoomRect = new int[4];
    public static Sprite[] fonts = new Sprite[3];
    public static byte[][] levelData = new byte[10][];
    public static int loadIndex;
    public static int loadStep;
    public static int loadCount;
    public static int introLastTextId;
    public static int difficulty;
    public static final int[][] weightRanges;
    public static int letterboxHeight;
    public static int letterboxSpeed;
    public static int letterboxTarget;
    public static boolean noticeShown;
    public static final int[] reloadTimes;
    public static final int[] weaponSpread;
    public static short[][] spawnPoints = new short[10][];
    public static int spawnPointCount;
    public static String versionText;
    public static String versionKey;
    public static int zoomStep;
    public static int undersizedKills;
    public static Sprite[] sprites;
    public static Sprite tileSprite;
    public static Image tickerMask;
    public static Image scopeMask;
    public static Image backgroundImage;
    public static String loadingText;
    public static String subtitleText;
    public static String titleText;
    public static int hintIndex;
    public static int hintsShown;
    public static int loadPhase;
    public static int[] spriteBankMask = new int[3];
    public static boolean zoomAvailable;
    public static boolean mapDirty;
    public static boolean mirrored;
    public static int currentSection;
    public static boolean wrapCamera;
    public static int weatherSetting;
    public static int activeWeather;
    public static long weatherToggleTimer;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static int mapColumns;
    public static int mapRows;
    public static byte[] mapTiles;
    public static byte[] tileTerrain;
    public static final int[] spriteRanges;
    public static final int[] deferredCacheBanks;
    public static final int[] playerPalettes;
    public static int[][] spriteGroups;
    public static int savedPlayerX;
    public static int savedPlayerY;
    public static boolean animalNearby;
    public static boolean coverNearby;
    public static boolean mapReady;
    public static Image fogMask;
    public static Image shadeTile;
    public static boolean inMapView;
    public static int[] dirtyRect = new int[4];
    public static boolean mapMode;
    public static boolean areaChangePending;
    public static int pendingArea;
    public static Sprite2[] effectSprites = new Sprite2[20];
    public static int effectCount;
    public static boolean frenzyActive;
    public static int rewardIndex;
    public static int rewardCount;
    public static int targetScore;
    public static int bestScore;
    public static int tournamentRound;
    public static final int[] comboRewards;
    public static int rightSoftKeyItem;
    public static int leftSoftKeyItem;
    public static int bounceVelocity;
    public static boolean menuChanged;
    public static final boolean[] smallFontPalettes;
    public static final boolean[] cachedPalettes;
    public static int[] mainMenu;
    public static int[] pauseMenu;
    public static int[] optionsMenu;
    public static int[] soundMenu;
    public static int[] modeMenu;
    public static int[] missionMenu;
    public static int[] huntOverMenu;
    public static int[] failMenu;
    public static int[] trainingOverMenu;
    public static int[] timeOverMenu;
    public static int[] quitMenu;
    public static int[] retryMenu;
    public static int[] tournamentMenu;
    public static int menuSelection;
    public static boolean menuLocked;
    public static int[] currentMenu;
    public static int resumeAction;
    public static int previousSelection;
    public static int blinkTicks;
    public static int visibleItemCount;
    public static int selectableItemCount;
    public static int selectDelay;
    public static int menuBottom;
    public static int[] menuStackStates;
    public static int[][] menuStack;
    public static int[] menuStackCursor;
    public static int menuStackTop;
    public static int cheatStep;
    public static boolean cheatsEnabled;
    public static final boolean[] cheatCandidates;
    public static final int[] cheatCodes;
    public static boolean firstLaunch;
    public static int secondaryKillGoal;
    public static int birdKillGoal;
    public static int slowMotionFactor;
    public static int trophyTimer;
    public static final int[][] missionTable;
    public static final int[] weaponUnlockScores;
    public static final int[] bonusUnlockScores;
    public static int shownHealth;
    public static int playerHealth;
    public static boolean birdVisible;
    public static boolean targetNearAim;
    public static boolean bonusDone;
    public static int rangeRound;
    public static int rangeHits;
    public static int rangeGoal;
    public static int rangeTargetsLeft;
    public static int rangeTargetsTotal;
    public static int rangeTargetsActive;
    public static int rangeWaveSize;
    public static int rangeWaveSpawned;
    public static int rangeLastHits;
    public static int rangeBestScore;
    public static int rangeScore;
    public static int rangeStartScore;
    public static boolean rangeUnlocked;
    public static int rangeTimer;
    public static int[] rankScores;
    public static byte[] trophyRecords;
    public static int recordFlags;
    public static int lastRecordIndex;
    public static int recordCount;
    public static int recordIndex;
    public static int recordPosition;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static Image mapBuffer;
    public static int redrawFlags;
    public static int redrawPanels;
    public static boolean paintReady;
    public static int paintCount;
    public static Object[][] particlePool;
    public static int nextParticleSlot;
    public static int[] regionCursorX = new int[3];
    public static int[] regionCursorY = new int[3];
    public static int region;
    public static int selectedRegion;
    public static int cursorX;
    public static int cursorY;
    public static int menuPanelY;
    public static int missionIndex;
    public static int selectedMission;
    public static boolean missionMode;
    public static boolean missionFailed;
    public static boolean missionComplete;
    public static Sprite2 leftArrow;
    public static Sprite2 rightArrow;
    public static Sprite2 selectionMarker;
    public static Sprite2 confirmMarker;
    public static byte regionUnlocks;
    public static byte bonusUnlocks;
    public static byte extraUnlocks;
    public static int[] missionStatus = new int[15];
    public static int weaponUnlocks;
    public static int weaponsOwned;
    public static int savedGame;
    public static int loadedRegion;
    public static int equipCursor;
    public static int equipTab;
    public static int equipScroll;
    public static int helperType;
    public static int selectorRow;
    public static int[] selectorItem;
    public static int[] selectorCursor;
    public static int[] selectorCounts = {3, 2, 5, 5};
    public static int[] selectorFirst;
    public static int[] selectorFrameBase = {0, 7, 38, 38};
    public static int[] selectorBlockedBits;
    public static int[] selectorSpriteIds = {12, 12, 17, 17};
    public static int[] selectorTitleIds = {327, 329, 328, 328};
    public static int[] selectorInfoIds = {330, 333, 224, 224};
    public static String[][] selectorLabels;
    public static int[] selectorSpacing;
    public static int[] selectorGap;
    public static int[] selectorVisible;
    public static Sprite2 pointerSprite;
    public static int pointerX;
    public static int pointerY;
    public static int inputDelay;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int pendingPresses;
    public static int pendingReleases;
    public static byte[] sineTable;
    public static byte[] arctanTable;
    public static byte[] easeTable;
    public static Sprite2 entityHead = null;
    public static Sprite2 lastEntity = null;
    public static Sprite2 entityTail = null;
    public static Sprite2[] hitEntities = new Sprite2[20];
    public static int hitCount;
    public static int[] sectorBounds = {338, 23, 68, 113, 158, 203, 248, 293, 338};
    public static Sprite2 nearestAnimal;
    public static Sprite2 nearestBird;
    public static String packName;
    public static int packEntryCount;
    public static int[] packOffsets;
    public static byte[][] packData;
    public static boolean keepPackData = true;
    public static boolean soundEnabled = true;
    public static boolean soundPending = false;
    public static int soundId;
    public static int soundLoops;
    public static Player musicPlayer;
    public static int playingSound;
    public static ByteArrayInputStream[] soundStreams;
    public static Player effectPlayer;
    public static boolean resumeSoundPending = false;
    public static int resumeSoundId;
    public static int[] soundMuted = null;
    // Supported audio MIME types
    public static String[] soundMimeTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    public static final byte[] soundTable = {8, 3, 9, 3, -2, 1, -2, 1, -2, 1, -2, 2, -2, 1, -2, 1, -2, 1, 10, 2, -2, 2, 11, 2, 12, 2, 2, 1, 1, 1, 0, 1, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0};
    public static byte[] soundPriority = null;
    public static byte[][] textData = new byte[5][];
    public static short[][] textOffsets = new short[5][];
    public static String storeName = "HuntingTour";
    public static int[] unlockEvents = new int[30];
    public static int unlockEventIndex;
    public static int unlockEventCount;
    public static int bestCombo;
    public static boolean cameraLocked;
    public static boolean escortLost;
    public static int flashFrame;
    public static boolean hintShown;
    public static int introDone;
    public static int launchCount;
    public static boolean linkVisited;
    public static int maxProgress;
    public static boolean missionActive;
    public static int moneyEarned;
    public static int moneySpent;
    public static int points;
    public static int rank;
    public static int regionLabelY;
    public static int respawnDelay;
    public static boolean showAllMarkers;
    public static boolean showHitBoxes;
    public static int smallFontSpacing;
    public static boolean stageCleared;
    public static int tick;

    private static void buildPage(final boolean countOnly) {
        GameState.pageText = "";
        int line = GameState.pageLineCursor;
        while (line < GameState.pageLineCount) {
            final String lineText = bankText(0, GameState.pageFirstLineId + line);
            if (lineText == null) {
                break;
            }
            if (!countOnly || lineText == "") {
                GameState.pageText = GameState.pageText + lineText + "\n\u0001\u0002";
                GameState.pageText = GameState.pageText.toUpperCase();
                break;
            }
            GameState.pageCount++;
            ++line;
        }
        if (!countOnly) {
            GameState.smallFont.wrapText(GameState.pageText, 123);
            GameState.pageLineCursor = line + 1;
        }
    }

    public static void showPages(final int titleId, final int firstLineId, final int lineCount) {
        GameState.pageTitleId = titleId;
        GameState.pageFirstLineId = firstLineId;
        GameState.pageLineCount = lineCount;
        GameState.pageIndex = 0;
        GameState.pageLineCursor = 0;
        GameState.pageCount = 0;
        buildPage(true);
        buildPage(false);
        setState(19);
    }

    private static void paintPages() {
        GameEngine.drawBackground(GameState.screenGraphics);
        GameEngine.drawSoftKeys(50, 52);
        GameState.largeFont.setPalette(3);
        GameState.largeFont.drawOutlinedString(bankText(0, GameState.pageTitleId), 64, 10, 3);
        GameState.smallFont.setPalette(0);
        GameState.smallFont.wrapText(GameState.pageText, 124);
        GameState.smallFont.drawWrappedText(GameState.pageText, null, 64, 80, 0, 20, 3);
        if (GameState.pageIndex == 4) {
            GameState.sprites[1].drawFrame(2, 64, layoutTextBlock(new String(GameState.pageText), 80, 160, 3), 0);
        }
        GameState.smallFont.setPalette(2);
        GameState.smallFont.drawOutlinedString(String.valueOf(GameState.pageIndex + 1) + " / " + GameState.pageCount, 64, 153, 3);
    }

    private static void updatePages() {
        if ((GameState.keysPressed & 0x10000) != 0x0) {
            ++GameState.pageIndex;
            if (GameState.pageIndex >= GameState.pageCount) {
                GameState.pageIndex = 0;
                GameState.pageLineCursor = 0;
            }
            buildPage(false);
        }
        if ((GameState.keysPressed & 0x8000) != 0x0) {
            GameState.smallFont.setPalette(0);
            GameState.pageText = null;
            GameEngine.popMenu();
        }
    }

    public GameState() {
        this.resumeSound = -1;
        GameState.fullRedraw = true;
        this.setFullScreenMode(true);
        Display.getDisplay(GloftHUNT.instance).setCurrent(this);
        new Thread(this).start();
    }

    public final void resume() {
        GameState.fullRedraw = true;
        if (Display.getDisplay(GloftHUNT.instance).getCurrent() == this) {
            this.showNotify();
            return;
        }
        Display.getDisplay(GloftHUNT.instance).setCurrent(this);
    }

    public static void pause() {
        GameState.paused = true;
        GameState.fullRedraw = true;
    }

    public static void stopMusicAndSave() {
        GameEngine.stopMusic();
        GameEngine.saveProgress();
    }

    public final synchronized void hideNotify() {
        Thread.yield();
        this.resumeSound = (GameEngine.isMusicPlaying() ? GameState.soundId : -1);
        if (this.resumeSound >= 0) {
            GameEngine.stopMusic();
        }
        if ((GameState.state != 11 || GameState.missionType != -1) && (GameState.state == 11 || GameState.state == 12 || GameState.state == 13)) {
            GameState.keysHeld = 65536;
            GameEngine.checkMenuKey();
        }
        if (GameState.state == 15 && GameState.currentMenu == GameState.pauseMenu) {
            GameState.resumeAction = 1;
        }
        if (GameState.selectDelay == 0 && (GameState.currentMenu == GameState.huntOverMenu || GameState.currentMenu == GameState.trainingOverMenu || GameState.currentMenu == GameState.failMenu || GameState.currentMenu == GameState.timeOverMenu || GameState.currentMenu == GameState.quitMenu)) {
            GameState.resumeAction = 2;
        }
        clearKeys();
        GameState.paused = true;
        GameState.fullRedraw = true;
    }

    public final void showNotify() {
        Thread.yield();
        GameState.fullRedraw = true;
        GameState.paused = false;
        if (this.resumeSound >= 0) {
            GameEngine.playMusic(this.resumeSound);
        }
        if (GameState.state == 6) {
            GameState.menuBottom = 112;
            GameState.menuPanelY = 89;
        }
        if (GameState.state == 9) {
            GameState.menuPanelY = 25;
        }
        GameState.redrawFlags = -1;
        GameState.redrawPanels = -1;
    }

    public final void run() {
        setState(1);
        GameEngine.resetProgress();
        GameEngine.loadProgress();
        GameState.stateTicks = 0;
        while (GameState.state != 0) {
            Thread.yield();
            final long frameStart = System.currentTimeMillis();
            if (GameState.paused) {
                continue;
            }
            GameState.paintReady = false;
            // The phone's pause and close (hideNotify, GloftHUNT.destroyApp) come between two updates.
            synchronized (this) {
                updateState();
            }
            if (GameState.fullRedraw) {
                GameState.redrawFlags = -1;
                GameState.redrawPanels = -1;
                GameState.fullRedraw = false;
            }
            GameState.paintReady = true;
            this.repaint();
            this.serviceRepaints();
            GameEngine.tickSoundCooldowns();
            if (GameState.resumeSoundPending && !GameEngine.isMusicPlaying() && !GameState.soundPending) {
                GameEngine.playMusic(GameState.resumeSoundId);
                GameState.resumeSoundPending = false;
            }
            if (GameState.soundPending) {
                GameEngine.startMusic();
            }
            if (GameState.keysPressed != 0) {
                // Each cheat code is five key masks long; track which codes still match
                final int codeLength = GameState.cheatCodes.length / 5;
                boolean noneMatched = true;
                for (int i = 0; i < 5; ++i) {
                    if (GameState.cheatCandidates[i]) {
                        if ((GameState.keysPressed & GameState.cheatCodes[i * codeLength + GameState.cheatStep]) != 0x0) {
                            noneMatched = false;
                        }
                        else {
                            GameState.cheatCandidates[i] = false;
                        }
                    }
                }
                if (noneMatched) {
                    GameState.cheatStep = 0;
                    for (int i = 0; i < 5; ++i) {
                        GameState.cheatCandidates[i] = true;
                    }
                }
                else if (GameState.cheatStep == codeLength - 1) {
                    for (int i = 0; i < 5; ++i) {
                        if (GameState.cheatCandidates[i]) {
                            GameEngine.applyCheat(i);
                        }
                        GameState.cheatCandidates[i] = true;
                    }
                    GameState.cheatStep = 0;
                }
                else {
                    ++GameState.cheatStep;
                }
            }
            do {
                Thread.yield();
                GameState.frameTime = System.currentTimeMillis() - frameStart;
            } while (GameState.frameTime < 100L && GameState.frameTime >= 0L);
            GameState.frameTime = System.currentTimeMillis() - frameStart;
            if (GameState.pendingUrl == null) {
                continue;
            }
            try {
                ((MIDlet) GloftHUNT.instance).platformRequest(GameState.pendingUrl);
            }
            catch (Exception ex) {}
            GameState.pendingUrl = null;
        }
        GameState.sprites = null;
        System.gc();
        if (GameState.pendingUrl != null) {
            try {
                ((MIDlet) GloftHUNT.instance).platformRequest(GameState.pendingUrl);
            }
            catch (Exception ex) {}
        }
        GloftHUNT.instance.destroyApp(true);
    }

    public static void initCrosshair() {
        GameState.crosshair = new Sprite2(0, 19, 64, 110);
        GameState.crosshair.flags |= 0x4;
        GameState.aimX = GameState.crosshair.posX << 8;
        GameState.aimY = GameState.crosshair.posY << 8;
        GameState.swayX = (GameState.swayY = 0);
        GameState.targetWeight = -1;
    }

    private static void updateTargetInfo() {
        final Sprite2 target = GameState.aimedTarget;
        if (target != null && target.destructible && GameState.targetInSight) {
            GameState.showHealthBar = true;
            if (target.type == 2) {
                GameState.targetWeight = target.vars[16];
                return;
            }
        }
        else {
            GameState.showHealthBar = false;
            GameState.targetWeight = -1;
        }
    }

    public static void updateCrosshair() {
        GameState.cameraBoundLow = ((GameState.weapon == 2) ? 5 : -5);
        GameState.cameraBoundHigh = 0;
        GameState.targetInSight = GameScreen.traceShot(false);
        updateTargetInfo();
        switch (GameState.aimMode) {
            case 0: {
                handleFreeAim();
                break;
            }
            case 1: {
                handleRailAim();
                break;
            }
            case 2: {
                stepPan();
                break;
            }
        }
        if (GameState.wrapCamera) {
            final int sign = (GameState.cameraX < 0) ? -1 : 1;
            GameState.cameraWrapX = (GameState.cameraX + sign * 128) % 256 - sign * 128;
        }
        int swayPeriod = (GameState.swayStrength == 0) ? Integer.MAX_VALUE : (200 / GameState.swayStrength);
        if (swayPeriod <= 0) {
            swayPeriod = 1;
        }
        final int frame = crosshairFrameAt(GameState.crosshair.posX, GameState.crosshair.posY);
        if (frame != 0 && frame != -1 && !GameState.binocularsUp && (GameState.moveKeys & 0xF) == 0x0) {
            ++GameState.swayPhase;
            final int amplitude = 768 / swayPeriod;
            if (amplitude > 0) {
                final int phase = GameState.swayPhase * 15;
                GameState.swayX = amplitude * sin(phase) >> 8;
                GameState.swayY = amplitude * cos(phase) >> 8;
            }
            else {
                GameState.swayY = (GameState.swayX = 0);
            }
        }
        GameState.crosshairPosX = GameState.aimX + GameState.swayX;
        GameState.crosshairPosY = GameState.aimY + GameState.swayY - ((GameState.recoilOffset > 0) ? GameState.recoilOffset : 0);
        GameState.crosshair.posX = GameState.crosshairPosX >> 8;
        GameState.crosshair.posY = GameState.crosshairPosY >> 8;
        GameState.cameraY = (GameState.cameraFixedY >> 8) - GameState.recoilOffset;
        GameState.crosshair.update();
    }

    private static void handleFreeAim() {
        if ((GameState.crosshair.flags & 0x4) != 0x0) {
            return;
        }
        if ((GameState.moveKeys & 0x2) != 0x0) {
            if (GameState.velocityX < 0) {
                GameState.velocityX = 0;
            }
            if (GameState.accelX < 0) {
                GameState.accelX = 0;
            }
            if (GameState.accelX < 3) {
                ++GameState.accelX;
            }
            if (GameState.velocityX < 2048) {
                GameState.velocityX += GameState.accelX << 8;
            }
            else {
                GameState.velocityX = 2048;
            }
        }
        else if ((GameState.moveKeys & 0x1) != 0x0) {
            if (GameState.velocityX > 0) {
                GameState.velocityX = 0;
            }
            if (GameState.accelX > 0) {
                GameState.accelX = 0;
            }
            if (GameState.accelX > -3) {
                --GameState.accelX;
            }
            if (GameState.velocityX > -2048) {
                GameState.velocityX += GameState.accelX << 8;
            }
            else {
                GameState.velocityX = -2048;
            }
        }
        else if (GameState.velocityX != 0) {
            GameState.velocityX = 0;
        }
        if ((GameState.moveKeys & 0x8) != 0x0) {
            if (GameState.velocityY < 0) {
                GameState.velocityY = 0;
            }
            if (GameState.accelY < 0) {
                GameState.accelY = 0;
            }
            if (GameState.accelY < 3) {
                ++GameState.accelY;
            }
            if (GameState.velocityY < 1280) {
                GameState.velocityY += GameState.accelY << 8;
            }
            else {
                GameState.velocityY = 1280;
            }
        }
        else if ((GameState.moveKeys & 0x4) != 0x0) {
            if (GameState.velocityY > 0) {
                GameState.velocityY = 0;
            }
            if (GameState.accelY > 0) {
                GameState.accelY = 0;
            }
            if (GameState.accelY > -3) {
                --GameState.accelY;
            }
            if (GameState.velocityY > -1280) {
                GameState.velocityY += GameState.accelY << 8;
            }
            else {
                GameState.velocityY = -1280;
            }
        }
        else if (abs(GameState.velocityY) > 0) {
            GameState.velocityY = 0;
        }
        scrollCamera();
    }

    private static void scrollCamera() {
        if (GameState.missionType == 4) {
            GameState.cameraX += GameState.panSpeedX >> 8;
            GameState.cameraFixedX = GameState.cameraX << 8;
            return;
        }
        final int maxY = (GameState.weapon == 2) ? 25600 : 35840;
        GameState.crosshairPosX = GameState.aimX + GameState.swayX;
        GameState.crosshairPosY = GameState.aimY + GameState.swayY - ((GameState.recoilOffset > 0) ? 0 : (GameState.binocularsLift << 8));
        GameState.pastLeftMargin = (GameState.crosshairPosX > 7021);
        GameState.beforeRightMargin = (GameState.crosshairPosX < 25747);
        if (((GameState.pastLeftMargin && GameState.velocityX < 0) || (GameState.beforeRightMargin && GameState.velocityX > 0)) && !GameState.binocularsUp) {
            if ((GameState.crosshairPosX < 25747 && GameState.velocityX > 0) || (GameState.crosshairPosX > 7021 && GameState.velocityX < 0)) {
                GameState.aimX += GameState.velocityX;
            }
            GameState.panSpeedX = 0;
        }
        else if ((GameState.moveKeys & 0x1) == 0x0 && (GameState.moveKeys & 0x2) == 0x0 && GameState.aimMode != 3) {
            GameState.velocityX = 0;
            GameState.panSpeedX = 0;
        }
        else {
            GameState.panSpeedX = GameState.panSpeedX + (GameState.velocityX >> 1) >> 1;
        }
        GameState.cameraFixedX += GameState.panSpeedX;
        GameState.cameraX = GameState.cameraFixedX >> 8;
        GameState.pastBottomMargin = (GameState.crosshairPosY > 17554 || GameState.cameraFixedY == GameState.cameraBoundLow << 8);
        GameState.beforeTopMargin = (GameState.crosshairPosY < GameState.cameraBoundHigh || GameState.cameraFixedY == GameState.cameraBoundHigh << 8);
        if (((GameState.pastBottomMargin && GameState.velocityY < 0) || (GameState.beforeTopMargin && GameState.velocityY > 0)) && !GameState.binocularsUp) {
            if ((GameState.aimY < maxY && GameState.velocityY > 0) || (GameState.aimY > 6400 && GameState.velocityY < 0)) {
                GameState.aimY += GameState.velocityY;
            }
        }
        else {
            if ((GameState.moveKeys & 0x4) == 0x0 && (GameState.moveKeys & 0x8) == 0x0) {
                GameState.panSpeedY = 0;
            }
            else {
                GameState.panSpeedY = GameState.panSpeedY + (GameState.velocityY >> 2) >> 1;
            }
            GameState.cameraFixedY += GameState.panSpeedY;
            if (GameState.cameraFixedY < GameState.cameraBoundLow << 8) {
                GameState.cameraFixedY = GameState.cameraBoundLow << 8;
            }
            if (GameState.cameraFixedY > GameState.cameraBoundHigh << 8) {
                GameState.cameraFixedY = GameState.cameraBoundHigh << 8;
            }
            GameState.cameraY = GameState.cameraFixedY >> 8;
        }
        if (GameState.crosshairPosY > maxY && GameState.velocityY > 0) {
            GameState.aimY = maxY;
            GameState.swayY = 0;
        }
        if (GameState.crosshairPosY < 6400 && GameState.velocityY < 0) {
            GameState.aimY = 6400;
            GameState.swayY = 0;
        }
    }

    private static void handleRailAim() {
        if ((GameState.crosshair.flags & 0x4) != 0x0) {
            return;
        }
        if ((GameState.moveKeys & 0x2) != 0x0) {
            if (GameState.velocityX < 0) {
                GameState.velocityX = 0;
            }
            if (GameState.accelX < 0) {
                GameState.accelX = 0;
            }
            if (GameState.accelX < 3) {
                ++GameState.accelX;
            }
            if (GameState.velocityX < 2048) {
                GameState.velocityX += GameState.accelX << 8;
            }
            else {
                GameState.velocityX = 2048;
            }
        }
        else if ((GameState.moveKeys & 0x1) != 0x0) {
            if (GameState.velocityX > 0) {
                GameState.velocityX = 0;
            }
            if (GameState.accelX > 0) {
                GameState.accelX = 0;
            }
            if (GameState.accelX > -3) {
                --GameState.accelX;
            }
            if (GameState.velocityX > -2048) {
                GameState.velocityX += GameState.accelX << 8;
            }
            else {
                GameState.velocityX = -2048;
            }
        }
        else {
            GameState.velocityX /= 2;
        }
        if ((GameState.moveKeys & 0x8) != 0x0) {
            if (GameState.velocityY < 0) {
                GameState.velocityY = 0;
            }
            if (GameState.accelY < 0) {
                GameState.accelY = 0;
            }
            if (GameState.accelY < 2) {
                ++GameState.accelY;
            }
            if (GameState.velocityY < 1280) {
                GameState.velocityY += GameState.accelY << 8;
            }
            else {
                GameState.velocityY = 1280;
            }
        }
        else if ((GameState.moveKeys & 0x4) != 0x0) {
            if (GameState.velocityY > 0) {
                GameState.velocityY = 0;
            }
            if (GameState.accelY > 0) {
                GameState.accelY = 0;
            }
            if (GameState.accelY > -2) {
                --GameState.accelY;
            }
            if (GameState.velocityY > -1280) {
                GameState.velocityY += GameState.accelY << 8;
            }
            else {
                GameState.velocityY = -1280;
            }
        }
        else {
            GameState.velocityY /= 2;
        }
        GameState.aimX += GameState.velocityX;
        if (GameState.aimX + GameState.swayX < 0) {
            GameState.aimX = -GameState.swayX;
        }
        if (GameState.aimX + GameState.swayX >= 32768) {
            GameState.aimX = 32512 - GameState.swayX;
        }
        GameState.aimY += GameState.velocityY;
        if (GameState.aimY < 10240) {
            GameState.aimY = 10240;
        }
        final int maxY = (GameState.missionType == 4) ? 30720 : 35840;
        if (GameState.aimY + GameState.swayY >= maxY) {
            GameState.aimY = maxY - 256 - GameState.swayY;
        }
        if (GameState.missionType == 4) {
            scrollCamera();
        }
    }

    public static void panTo(final int targetX, final int targetY, final int steps) {
        if (steps == -1) {
            GameState.panSteps = 10 * abs(targetX - GameState.cameraFixedX) / 32768;
            if (GameState.panSteps == 0) {
                ++GameState.panSteps;
            }
        }
        else {
            GameState.panSteps = steps;
        }
        GameState.cameraFixedX = GameState.cameraX << 8;
        GameState.cameraFixedY = GameState.cameraY << 8;
        GameState.panStartX = GameState.cameraFixedX;
        GameState.panStartY = GameState.cameraFixedY;
        GameState.panTargetX = targetX;
        GameState.panTargetY = targetY;
        GameState.panTotalSteps = GameState.panSteps;
        if (GameState.panTargetY > GameState.panStartY) {
            GameState.beforeTopMargin = false;
        }
        else {
            GameState.pastBottomMargin = false;
        }
        GameState.aimMode = 2;
    }

    public static void panToSprite(final Sprite2 sprite, final int steps) {
        final int[] bounds = sprite.bounds;
        final int centerX = bounds[0] + bounds[2] >> 1;
        final int centerY = bounds[1] + bounds[3] >> 1;
        panTo(GameState.cameraFixedX + (centerX - 16384) / sprite.vars[4], GameState.cameraFixedY + (centerY - 20480) / sprite.vars[5], steps);
    }

    public static void panToPoint(final int x, final int y, final int scaleX, final int scaleY, final int steps) {
        panTo(GameState.cameraFixedX + ((x << 8) - 16384) / scaleX, GameState.cameraFixedY + ((y << 8) - 20480) / scaleY, steps);
    }

    private static void stepPan() {
        if (GameState.panSteps-- > 0) {
            GameState.cameraFixedX = easeLerp(GameState.panStartX, GameState.panTargetX, 0, GameState.panTotalSteps - GameState.panSteps, GameState.panTotalSteps);
            GameState.cameraFixedY = easeLerp(GameState.panStartY, GameState.panTargetY, 0, GameState.panTotalSteps - GameState.panSteps, GameState.panTotalSteps);
            if (GameState.cameraFixedY > GameState.cameraBoundLow << 8) {
                GameState.cameraFixedY = GameState.cameraBoundLow << 8;
            }
            if (GameState.cameraFixedY < GameState.cameraBoundHigh << 8) {
                GameState.cameraFixedY = GameState.cameraBoundHigh << 8;
            }
            GameState.cameraX = GameState.cameraFixedX >> 8;
            GameState.cameraY = GameState.cameraFixedY >> 8;
            return;
        }
        GameState.aimMode = 0;
        GameState.panSpeedX = 0;
        GameState.panSpeedY = 0;
    }

    private static int defaultCrosshairFrame() {
        switch (GameState.weapon) {
            case 0: {
                return 5;
            }
            case 1: {
                return 10;
            }
            case 2: {
                return 25;
            }
            case 3: {
                return 20;
            }
            case 4: {
                return 15;
            }
            default: {
                return -1;
            }
        }
    }

    public static int crosshairFrameAt(final int x, final int y) {
        final Sprite2 target = GameState.aimedTarget;
        GameState.sprites[19].setPalette((GameState.region == 2) ? 2 : 1);
        int frame = defaultCrosshairFrame();
        if (GameState.scopeView) {
            return frame;
        }
        if (target != null && GameState.targetInSight && target.destructible) {
            if (target.vars[17] <= 0 && target.vars[18] != 0) {
                if (target.vars[6] < 3) {
                    frame = 0;
                }
            }
            else {
                GameState.sprites[19].setPalette(0);
                if (target.type == 2 || target.type == 17) {
                    int box;
                    for (box = 0; box < target.hitBoxCount; ++box) {
                        if ((target.hitBoxes[box][4] == 0 || target.hitBoxes[box][4] == 1) && Sprite2.containsPoint(x, y, target.hitBoxes[box])) {
                            break;
                        }
                    }
                    if (box < target.hitBoxCount) {
                        frame += 4;
                    }
                }
            }
        }
        if (target != null && target.type == 26 && target.probeCollision(x, y, GameState.weaponSpread[GameState.weapon])) {
            frame = -1;
        }
        if (GameState.reloading && frame != 0) {
            frame = 26;
        }
        if (GameState.player != null && GameState.player.mode == 1) {
            frame = -2;
        }
        if (frame == 0 && GameState.companion == null) {
            return defaultCrosshairFrame();
        }
        return frame;
    }

    private static void drawCrosshairAt(final Graphics graphics, final int x, final int y) {
        final int frame = crosshairFrameAt(x, y);
        if (frame <= 0) {
            GameState.crosshair.setFrame(-frame);
            EntityAi.draw(GameState.crosshair, graphics);
            return;
        }
        GameState.sprites[19].drawFrame(frame, x, y, 0);
    }

    public static void drawAimOverlay(final Graphics graphics) {
        if (GameState.state == 12) {
            return;
        }
        if (GameState.scopeView) {
            graphics.setColor(-16777216);
            final int centerX = GameState.aimX + GameState.swayX >> 8;
            final int centerY = GameState.aimY + GameState.swayY >> 8;
            graphics.fillRect(0, 0, centerX - 32, 160);
            graphics.fillRect(centerX + 32, 0, 128 - centerX + 32, 160);
            graphics.fillRect(centerX - 32, 0, 64, centerY - 32);
            graphics.fillRect(centerX - 32, centerY + 32, 64, 160 - centerY - 32);
            if (GameState.scopeMask == null) {
                GameState.scopeMask = Image.createRGBImage(GameScreen.makeVignette(32, 64, 255), 32, 32, true);
            }
            graphics.drawRegion(GameState.scopeMask, 0, 0, 32, 32, 0, centerX - 32, centerY - 32, 0);
            graphics.drawRegion(GameState.scopeMask, 0, 0, 32, 32, 2, centerX, centerY - 32, 0);
            graphics.drawRegion(GameState.scopeMask, 0, 0, 32, 32, 1, centerX - 32, centerY, 0);
            graphics.drawRegion(GameState.scopeMask, 0, 0, 32, 32, 3, centerX, centerY, 0);
            if (GameState.breathGauge < 60) {
                graphics.setColor(-16776961);
                graphics.fillRect(34, 130, 60, 6);
                graphics.setColor(-1);
                graphics.fillRect(34, 130, (30 - abs(30 - GameState.breathGauge)) * 60 / 30, 6);
            }
            else if (GameState.state != 15) {
                GameState.smallFont.drawString(text(229), 64, 138, 3);
            }
        }
        if (GameState.binocularsUp) {
            drawDotCrosshair(graphics);
        }
        else {
            drawCrosshairAt(graphics, GameState.crosshair.posX, GameState.crosshair.posY);
        }
        if (GameState.targetWeight >= 0) {
            final int palette = GameState.smallFont.palette;
            if (GameState.region == 1 && GameState.missionType == 1) {
                if (GameState.targetWeight < 130) {
                    GameState.smallFont.setPalette(1);
                }
                else {
                    GameState.smallFont.setPalette(2);
                }
            }
            GameState.smallFont.drawString(String.valueOf(GameState.targetWeight) + " " + text(241), GameState.crosshair.posX + 10, GameState.crosshair.posY, 6);
            GameState.smallFont.setPalette(palette);
        }
        if (GameState.aimedTarget != null && GameState.showHealthBar && GameState.aimedTarget.destructible && GameState.aimedTarget.vars[17] > 0 && GameState.aimedTarget.type != 7) {
            drawHealthBar(graphics, GameState.aimedTarget, 5);
        }
    }

    private static void drawHealthBar(final Graphics graphics, final Sprite2 sprite, final int offsetY) {
        if (sprite.vars[17] <= 0) {
            return;
        }
        final int maxPips = sprite.vars[18] / 25;
        int pips = sprite.vars[17] / 25;
        if (maxPips <= 1) {
            return;
        }
        if (pips < 1) {
            pips = 1;
        }
        int x = sprite.posX - (pips * 5 - 3) / 2;
        final int y = sprite.posY + offsetY;
        int color;
        if (2 * pips <= maxPips) {
            color = GameScreen.blendColor(-65536, -256, 2 * pips, maxPips);
        }
        else {
            color = GameScreen.blendColor(-256, -16711936, 2 * pips - maxPips, maxPips);
        }
        graphics.setColor(color);
        for (int i = 0; i < pips; ++i) {
            graphics.fillRect(x, y, 3, 3);
            x += 5;
        }
    }

    private static void drawDotCrosshair(final Graphics graphics) {
        final int x = GameState.crosshair.posX;
        final int y = GameState.crosshair.posY;
        graphics.setColor(-16777216);
        graphics.drawLine(x - 1, y, x + 1, y);
        graphics.drawLine(x, y - 1, x, y + 1);
        graphics.setColor(-65536);
        graphics.drawLine(x, y, x, y);
    }

    public static void nextWeapon() {
        final int previousWeapon = GameState.weapon;
        int tries = 0;
        do {
            GameState.weapon = (GameState.weapon + 1) % 5;
        } while ((GameState.weaponsOwned & 1 << GameState.weapon) == 0x0 && ++tries < 5);
        GameScreen.selectWeapon(GameState.weapon, previousWeapon);
    }

    public static int layoutTextBlock(final String s, final int y, final int width, final int anchor) {
        final short lines = Sprite.lineCounts[0];
        final int charHeight = GameState.smallFont.glyphHeights[0] & 0xFF;
        final int lineHeight = GameState.smallFont.lineSpacing + charHeight;
        int top = 0;
        if ((anchor & 0x20) != 0x0) {
            top = y - lineHeight * lines;
        }
        else if ((anchor & 0x2) != 0x0) {
            top = y - lineHeight * lines / 2;
        }
        int breakIndex = 0;
        int blankLines = -1;
        int i;
        for (i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '\n' && s.charAt(i + 1) == '\n') {
                breakIndex = i;
                break;
            }
        }
        for (; s.charAt(i) == '\n'; ++i) {
            ++blankLines;
        }
        final String head = s.substring(0, breakIndex);
        GameState.smallFont.wrapText(head, width);
        return top + lineHeight * Sprite.lineCounts[0] + blankLines * lineHeight / 2;
    }

    private static void enterMapView() {
        for (int i = 0; i < GameState.hitEntities.length; ++i) {
            GameState.hitEntities[i] = null;
        }
        EntityAi.resetEntityPools(true);
        System.gc();
        GameState.redrawFlags = -1;
        GameEngine.stopMusic();
        GameState.inMapView = true;
        GameState.mapMode = false;
        GameState.player.posX = GameState.savedPlayerX;
        GameState.player.posY = GameState.savedPlayerY;
        Sprite2.animalsInView = 0;
        Sprite2.birdsInView = 0;
        for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
            sprite.respawn();
        }
        if (GameState.companion != null) {
            GameState.companion.setState(0);
            GameState.companion.target = null;
        }
        if (GameState.fogMask == null) {
            final int[] pixels = new int[361];
            for (int row = 0; row < 19; ++row) {
                for (int column = 0; column < 19; ++column) {
                    final int outside = distanceSquared(column, row, 19, 19) - 361;
                    if ((column + row) % 2 != 0 && outside > 0) {
                        pixels[row * 19 + column] = -16777216;
                    }
                    else {
                        pixels[row * 19 + column] = 0;
                    }
                }
            }
            GameState.fogMask = Image.createRGBImage(pixels, 19, 19, true);
            GameState.shadeTile = Image.createRGBImage(checkerPixels(11, 11, 0, -16777216), 11, 11, true);
        }
    }

    private static int[] checkerPixels(final int width, final int height, final int parity, final int color) {
        final int[] pixels = new int[width * height];
        for (int row = 0; row < height; ++row) {
            for (int column = 0; column < width; ++column) {
                if ((column + row) % 2 != parity) {
                    pixels[row * width + column] = color;
                }
                else {
                    pixels[row * width + column] = 0;
                }
            }
        }
        return pixels;
    }

    public static void enterHuntView() {
        GameState.inMapView = false;
        GameState.savedPlayerX = GameState.player.posX;
        GameState.savedPlayerY = GameState.player.posY;
        byte terrain = terrainAt(GameState.savedPlayerX, GameState.savedPlayerY);
        GameState.nearbyCover = null;
        for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
            if (sprite.type == 26 && scaledDistanceSquared(sprite.posX, sprite.posY, GameState.player.posX, GameState.player.posY) < 57600L) {
                GameState.nearbyCover = sprite;
                GameState.nearbyCover.active = true;
                terrain = (byte) GameState.nearbyCover.vars[33];
                break;
            }
        }
        if (GameState.missionType == 0 && GameState.eventState == 7) {
            terrain = 0;
        }
        final int viewAngle = GameState.player.vars[28] * 256 / 4;
        GameState.cameraX = Sprite2.screenBounds[2] * 2 / EntityAi.adjustDirection(2) * (viewAngle & 0x1FF) / 512;
        GameState.cameraFixedX = GameState.cameraX << 8;
        GameState.cameraY = 0;
        GameState.cameraFixedY = 0;
        GameScreen.loadSection(terrain);
        for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
            if (sprite.type == 2 || sprite.type == 17 || sprite.type == 26) {
                final long distance = scaledDistanceSquared(sprite.posX, sprite.posY, GameState.player.posX, GameState.player.posY);
                if (distance < 57600L) {
                    sprite.active = true;
                    sprite.launch(viewAngle);
                }
                else {
                    sprite.active = false;
                }
            }
            if (sprite.active && sprite.vars != null) {
                sprite.posX = EntityAi.toScreenX(sprite, sprite.vars[0]);
                sprite.posY = EntityAi.toScreenY(sprite, sprite.vars[1]);
            }
        }
        GameState.player.posX = 10;
        GameState.player.posY = 144;
        if (GameState.entrySide == 1 || GameState.mirrored) {
            GameState.player.posX = 128 - GameState.player.posX;
        }
        GameScreen.updateMusic();
        GameState.mapDirty = false;
        int refill = GameState.clipSize[GameState.weapon] - GameState.ammoLoaded[GameState.weapon];
        if (refill > GameState.ammoReserve[GameState.weapon]) {
            refill = GameState.ammoReserve[GameState.weapon];
        }
        GameState.ammoLoaded[GameState.weapon] += refill;
        GameState.ammoReserve[GameState.weapon] -= refill;
        GameScreen.updatePlay();
    }

    private static void updateMap() {
        ++GameState.stateTicks;
        if (GameState.missionType != -1) {
            ++GameState.huntTicks;
        }
        if (GameState.huntTicks % 10 == 0) {
            GameState.redrawPanels |= 0x2;
        }
        if (GameScreen.isDialogIdle()) {
            GameState.redrawFlags |= 0x3000;
        }
        if (GameState.missionType != -1) {
            GameEngine.checkMenuKey();
        }
        int animalLimit;
        if (GameState.missionMode) {
            animalLimit = GameState.missionTable[GameState.missionIndex][12] + GameState.missionTable[GameState.missionIndex][13] + GameState.missionTable[GameState.missionIndex][11];
        }
        else {
            animalLimit = 10;
        }
        int kind;
        while (Sprite2.smallAnimalCount + Sprite2.largeAnimalCount < animalLimit && (kind = pickAnimalKind(2)) != -1) {
            if (GameScreen.getCurrentScreen() == 3) {
                kind &= ~2;
            }
            final Sprite2 animal = GameScreen.spawnActor(2, -1, -1, kind);
            do {
                animal.posX = randomRange(768, 32000);
                animal.posY = randomRange(7680, 33280);
            } while (scaledDistanceSquared(animal.posX, animal.posY, GameState.player.posX, GameState.player.posY) < 57600L);
            animal.active = false;
            animal.respawn();
        }
        if (GameState.region != 0) {
            int birdLimit;
            if (GameState.missionMode) {
                birdLimit = GameState.missionTable[GameState.missionIndex][14];
            }
            else {
                birdLimit = 4;
            }
            while (Sprite2.birdCount < birdLimit) {
                final Sprite2 bird = GameScreen.spawnActor(17, -1, -1, 0);
                do {
                    bird.posX = randomRange(768, 32000);
                    bird.posY = randomRange(7680, 33280);
                } while (scaledDistanceSquared(bird.posX, bird.posY, GameState.player.posX, GameState.player.posY) < 57600L);
                bird.active = false;
                bird.respawn();
            }
        }
        if ((GameState.keysPressed & 0x14020) != 0x0 && GameState.zoomAvailable && !GameState.mapMode && (GameState.animalNearby || GameState.coverNearby) && GameState.dialogPhase == 0 && GameState.missionType != -1 && GameState.transitionTimer < 0) {
            GameState.zoomRect[0] = (GameState.player.posX - 3840 - -256) / 5;
            GameState.zoomRect[1] = (GameState.player.posY - 3840 - 6400) / 5;
            GameState.zoomRect[2] = (33536 - (GameState.player.posX + 3840)) / 5;
            GameState.zoomRect[3] = (34560 - (GameState.player.posY + 3840)) / 5;
            GameState.zoomRect[0] = ((GameState.zoomRect[0] < 0) ? 0 : GameState.zoomRect[0]);
            GameState.zoomRect[1] = ((GameState.zoomRect[1] < 0) ? 0 : GameState.zoomRect[1]);
            GameState.zoomRect[2] = ((GameState.zoomRect[2] < 0) ? 0 : (GameState.zoomRect[0] + GameState.zoomRect[2]));
            GameState.zoomRect[3] = ((GameState.zoomRect[3] < 0) ? 0 : (GameState.zoomRect[1] + GameState.zoomRect[3]));
            GameState.zoomStep = 0;
            GameState.mapMode = true;
            return;
        }
        GameState.coverNearby = false;
        if (!GameState.mapMode) {
            if (GameState.missionType != -1 && GameState.transitionTimer < 0) {
                GameState.player.tick();
                for (Sprite2 sprite = GameState.entityHead; sprite != null && GameState.state == 13; sprite = sprite.next) {
                    sprite.tick();
                }
            }
            GameEngine.updateMissionScript();
        }
        else if (GameState.zoomStep++ >= 15) {
            GameState.zoomStep = 0;
            GameState.mapMode = false;
            enterHuntView();
            setState(14);
        }
        GameScreen.updateDialog();
        GameScreen.updateShake();
    }

    public static void paintMap() {
        final Graphics previousGraphics = GameState.screenGraphics;
        if (GameState.mapBuffer != null) {
            GameState.screenGraphics = GameState.bufferGraphics;
            Sprite.setGraphics(GameState.screenGraphics);
        }
        else if (GameState.state != 12 || (GameState.redrawFlags & 0x3000) != 0x0) {
            GameState.redrawPanels |= 0x800;
            GameState.redrawFlags |= 0x3000;
        }
        if (GameState.state != 14) {
            GameState.screenGraphics.setClip(0, 0, 128, 160);
        }
        if ((GameState.redrawPanels & 0x2) != 0x0) {
            GameState.screenGraphics.setColor(-16777216);
            GameState.screenGraphics.fillRect(0, 0, 128, 23);
            GameEngine.drawSeparator(GameState.screenGraphics, 23, -40928, -1129114);
            GameScreen.paintTimer(GameState.screenGraphics);
            GameScreen.updateScoreDisplay();
            GameState.redrawPanels &= ~2;
        }
        int tileX = -1;
        int tileY = 25;
        if ((GameState.redrawPanels & 0x800) != 0x0) {
            GameState.screenGraphics.setClip(0, 0, 128, 160);
            for (int row = 0; row < GameState.mapRows; ++row) {
                for (int column = 0; column < GameState.mapColumns; ++column) {
                    final int tile = row * GameState.mapColumns + column;
                    GameState.tileSprite.drawFrame(GameState.mapTiles[tile] & 0xFF, tileX, tileY, 0);
                    if (GameState.shadeTile != null) {
                        GameState.screenGraphics.drawImage(GameState.shadeTile, tileX - column, tileY - row, 0);
                        if (row == GameState.mapRows - 1 && column == GameState.mapColumns - 1) {
                            GameState.screenGraphics.drawImage(GameState.shadeTile, tileX - column + 11 - 1, tileY - row + 11 - 1, 0);
                            GameState.screenGraphics.drawImage(GameState.shadeTile, tileX - column, tileY - row + 11 - 1, 0);
                            GameState.screenGraphics.drawImage(GameState.shadeTile, tileX - column + 11 - 1, tileY - row, 0);
                        }
                        else if (row == GameState.mapRows - 1) {
                            GameState.screenGraphics.drawImage(GameState.shadeTile, tileX - column, tileY - row + 11 - 1, 0);
                        }
                        else if (column == GameState.mapColumns - 1) {
                            GameState.screenGraphics.drawImage(GameState.shadeTile, tileX - column + 11 - 1, tileY - row, 0);
                        }
                    }
                    tileX += 11;
                }
                tileY += 11;
                tileX -= GameState.mapColumns * 11;
            }
            GameState.redrawPanels &= ~0x800;
        }
        if ((GameState.redrawPanels & 0x1) != 0x0) {
            GameState.screenGraphics.setColor(-16777216);
            GameState.screenGraphics.fillRect(0, 137, 128, 23);
            GameEngine.drawSeparator(GameState.screenGraphics, 135, -1129114, -40928);
            if (GameState.state != 15) {
                GameState.smallFont.drawString(text(233), 24, 144, 6);
                GameState.sprites[26].drawFrame(15, 21, 144, 0);
                GameState.smallFont.drawString(text(234), 79, 144, 6);
                GameState.sprites[26].drawFrame(16, 76, 144, 0);
                GameState.smallFont.drawString(text(235), 24, 152, 6);
                GameState.sprites[26].drawFrame(13, 21, 152, 0);
                GameState.smallFont.drawString(text(236), 79, 152, 6);
                GameState.sprites[26].drawFrame(14, 76, 152, 0);
            }
            GameState.redrawPanels &= ~1;
        }
        if (GameState.mapBuffer != null) {
            GameState.screenGraphics = previousGraphics;
            Sprite.setGraphics(GameState.screenGraphics);
        }
        if ((GameState.redrawFlags & 0x3000) != 0x0 && GameState.mapBuffer != null) {
            GameState.screenGraphics.setClip(0, 0, 128, 160);
            GameState.screenGraphics.drawImage(GameState.mapBuffer, 0, 0, 0);
        }
        if ((GameState.redrawFlags & 0x1000) != 0x0) {
            GameState.dirtyRect[0] = (GameState.player.posX >> 8) - 18;
            GameState.dirtyRect[1] = (GameState.player.posY >> 8) - 18;
            GameState.dirtyRect[2] = (GameState.player.posX >> 8) + 18;
            GameState.dirtyRect[3] = (GameState.player.posY >> 8) + 18;
            GameState.screenGraphics.setClip(GameState.dirtyRect[0], GameState.dirtyRect[1], 36, 36);
            int cellX = -1;
            int cellY = 25;
            for (int row = 0; row < GameState.mapRows; ++row) {
                for (int column = 0; column < GameState.mapColumns; ++column) {
                    if (EntityAi.boxesOverlap(new int[] { cellX, cellY, cellX + 11, cellY + 11 }, GameState.dirtyRect)) {
                        final int tile = row * GameState.mapColumns + column;
                        GameState.tileSprite.drawFrame(GameState.mapTiles[tile] & 0xFF, cellX, cellY, 0);
                    }
                    cellX += 11;
                }
                cellY += 11;
                cellX = -1;
            }
            GameState.redrawFlags &= ~0x1000;
        }
        if ((GameState.redrawFlags & 0x2000) != 0x0) {
            GameState.screenGraphics.setClip(-1, 25, 132, 110);
            final int playerX = GameState.player.posX >> 8;
            final int playerY = GameState.player.posY >> 8;
            if (GameState.fogMask != null) {
                final int left = playerX - 18 & ~1;
                final int top = playerY - 18 & ~1;
                GameState.screenGraphics.drawRegion(GameState.fogMask, 0, 0, 19, 19, 0, left, top, 0);
                GameState.screenGraphics.drawRegion(GameState.fogMask, 0, 0, 19, 19, 2, left + 19 - 1, top, 0);
                GameState.screenGraphics.drawRegion(GameState.fogMask, 0, 0, 19, 19, 1, left - 1, top + 19, 0);
                GameState.screenGraphics.drawRegion(GameState.fogMask, 0, 0, 19, 19, 3, left + 19, top + 19, 0);
            }
            GameState.animalNearby = false;
            for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
                EntityAi.drawOverlay(sprite);
            }
            if (GameState.state != 14) {
                EntityAi.drawOverlay(GameState.player);
            }
            if (GameState.animalNearby && GameState.zoomAvailable && (GameState.stateTicks & 0x2) != 0x0 && !GameState.mapMode) {
                GameState.largeFont.setPalette(4);
                GameState.largeFont.drawString(text(237), 64, GameState.player.posY > 20480 ? 40 : 120, 3);
            }
            else if (GameState.coverNearby && GameState.zoomAvailable && (GameState.stateTicks & 0x2) != 0x0 && !GameState.mapMode) {
                GameState.largeFont.setPalette(4);
                GameState.largeFont.drawString(text(238), 64, GameState.player.posY > 20480 ? 40 : 120, 3);
            }
            if (GameState.mapMode && GameState.state == 13) {
                GameState.screenGraphics.setColor((GameState.zoomStep > 5 && (GameState.zoomStep & 0x2) != 0x0) ? 16711680 : 16777215);
                if (GameState.zoomStep > 5) {
                    GameState.screenGraphics.drawRect(GameState.player.posX - 3840 >> 8, GameState.player.posY - 3840 >> 8, 30, 30);
                }
                else {
                    GameState.screenGraphics.drawRect(-1 + (GameState.zoomStep * GameState.zoomRect[0] >> 8), 25 + (GameState.zoomStep * GameState.zoomRect[1] >> 8), 132 - (GameState.zoomStep * GameState.zoomRect[2] >> 8), 110 - (GameState.zoomStep * GameState.zoomRect[3] >> 8));
                }
            }
            GameState.redrawFlags &= ~0x2000;
        }
        GameState.screenGraphics.setClip(0, 0, 128, 160);
        if (GameScreen.canShowWarning()) {
            GameState.sprites[1].drawFrame(0, 1, 158, 0);
        }
        GameScreen.paintLetterbox();
        if ((GameState.redrawFlags & 0x400) != 0x0) {
            GameScreen.paintDialogBox();
            GameState.redrawFlags &= ~0x400;
        }
        GameScreen.paintDialogImage();
        GameScreen.paintIdleHint();
    }

    private static void updateTransition() {
        ++GameState.stateTicks;
        if (GameState.stateTicks == 10) {
            if (!GameState.areaChangePending) {
                GameState.mapMode = !GameState.mapMode;
            }
            else {
                GameScreen.loadSection(GameState.pendingArea);
                GameState.areaChangePending = false;
            }
            if (GameState.mapMode) {
                GameState.redrawPanels |= -1;
            }
            GameState.stateTicks = 10;
        }
        else if (GameState.stateTicks == 21) {
            clearKeys();
            if (GameState.mapMode) {
                setState(13);
            }
            else {
                setState(11);
            }
        }
        if (GameState.mapMode) {
            GameState.redrawFlags = -1;
        }
        else {
            GameState.redrawFlags |= 0x200;
        }
        if (GameState.missionType == 0) {
            GameEngine.updateMissionScript();
        }
        GameScreen.updateShake();
    }

    private static void paintTransition() {
        int sideWidth = 0;
        int barHeight = 0;
        if (GameState.stateTicks < 10) {
            sideWidth = (GameState.stateTicks + 1) * 64 / 10;
            barHeight = (GameState.stateTicks + 1) * 80 / 10;
        }
        else if (GameState.stateTicks < 20) {
            sideWidth = (20 - GameState.stateTicks - 1) * 64 / 10;
            barHeight = (20 - GameState.stateTicks - 1) * 80 / 10;
        }
        if (GameState.mapMode) {
            paintMap();
        }
        else {
            GameScreen.paintWorld();
        }
        GameState.screenGraphics.setClip(0, 0, 128, 160);
        GameState.screenGraphics.setColor(-16777216);
        GameState.screenGraphics.fillRect(0, 0, 128, barHeight);
        GameState.screenGraphics.fillRect(0, 0, sideWidth, 160);
        GameState.screenGraphics.fillRect(0, 160 - barHeight, 128, barHeight);
        GameState.screenGraphics.fillRect(128 - sideWidth, 0, sideWidth, 160);
        GameScreen.paintLetterbox();
    }

    private static byte terrainAt(final int x, final int y) {
        final int column = ((x >> 8) - -1) / 11;
        final int row = ((y >> 8) - 25) / 11;
        final int tile = row * GameState.mapColumns + column;
        if (tile >= 0 && tile < GameState.mapColumns * GameState.mapRows) {
            final int tileId = GameState.mapTiles[tile] & 0xFF;
            return (byte) (GameState.tileTerrain[tileId] & 0xFF);
        }
        return 0;
    }

    private static int pickAnimalKind(final int type) {
        final int[] kindCounts = new int[4];
        for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
            if (sprite.type == 2) {
                kindCounts[sprite.getSpeedTier()]++;
            }
        }
        if (type == 2) {
            if (GameState.missionMode) {
                if (kindCounts[1] < GameState.missionTable[GameState.missionIndex][12]) {
                    return 1;
                }
                if (kindCounts[2] + kindCounts[3] < GameState.missionTable[GameState.missionIndex][13]) {
                    return 3;
                }
                if (kindCounts[0] < GameState.missionTable[GameState.missionIndex][11]) {
                    return 0;
                }
                return -1;
            }
            return randomPositive(4);
        }
        return -1;
    }

    public static void changeArea(final int area) {
        if (GameState.companion != null) {
            GameState.companion.setState(0);
        }
        setState(14);
        GameState.areaChangePending = true;
        GameState.pendingArea = area;
    }

    public static String optionLabel(final int id) {
        if (id == 46) {
            return String.valueOf(text(46)) + ": " + (GameState.soundEnabled ? text(48) : text(49));
        }
        return text(id);
    }

    public static void updateRangeEvent() {
        switch (GameState.eventState) {
            case 70: {
                GameState.scopeView = false;
                GameState.ammoReserve[GameState.weapon] = 99;
                GameState.spawnDelay = 0;
                GameState.stateTicks = 0;
                GameState.rangeTargetsLeft = (GameState.rangeTargetsTotal = ((GameState.rangeRound <= 30) ? (15 + (GameState.rangeRound - 1) / 10 * 10) : 50));
                GameState.rangeHits = 0;
                GameState.rangeTargetsActive = 0;
                GameState.rangeWaveSize = 0;
                GameState.rangeWaveSpawned = 0;
                GameState.rangeGoal = GameState.rangeRound + 4;
                setState(12);
                final String roundText = formatText(0, 239, new int[] { GameState.rangeRound, GameState.rangeGoal }, null, 2);
                GameScreen.showDialog(-1, 80, 40, 7);
                GameState.bannerText = String.valueOf(roundText) + "  \u00b0";
                GameEngine.setTutorialStep(71);
                return;
            }
            case 71: {
                if (GameState.dialogPhase == 0) {
                    GameState.rangeStartScore = GameState.rangeScore;
                    GameEngine.setTutorialStep(73);
                    return;
                }
                break;
            }
            case 72: {
                if (GameState.dialogPhase == 0) {
                    setState(16);
                    return;
                }
                break;
            }
            case 73: {
                if (GameState.rangeHits - GameState.rangeLastHits >= 2) {
                    GameScreen.enqueueMessage(String.valueOf(text(209)) + " " + GameScreen.formatMoney(25), GameState.crosshair.posX, GameState.crosshair.posY, -2, 15, false);
                    GameState.rangeScore += 25;
                    GameState.score += 25;
                }
                GameState.rangeLastHits = GameState.rangeHits;
                if (GameState.rangeHits >= GameState.rangeGoal) {
                    if (GameState.score > GameState.rangeBestScore) {
                        GameState.rangeBestScore = GameState.rangeScore;
                    }
                    removeEntitiesOfType(4);
                    GameEngine.setTutorialStep(76);
                    ++GameState.rangeRound;
                    GameState.stateTicks = 0;
                    return;
                }
                if ((GameState.rangeTargetsLeft == 0 && GameState.rangeTargetsActive == 0) || (GameState.rangeTargetsLeft < GameState.rangeGoal - GameState.rangeHits && GameState.rangeTargetsActive == 0)) {
                    GameState.score = GameState.rangeScore = GameState.rangeStartScore;
                    GameScreen.scheduleExit(false, 203, 20);
                }
                if (GameState.rangeTargetsActive == 0 && !GameState.reloading) {
                    GameState.rangeWaveSize = ((GameState.rangeRound < 11) ? 1 : 2);
                    GameState.rangeWaveSpawned = 0;
                    GameState.spawnDelay = 0;
                }
                if (GameState.rangeWaveSpawned < GameState.rangeWaveSize && GameState.spawnDelay-- <= 0 && GameState.rangeTargetsLeft >= GameState.rangeGoal - GameState.rangeHits && GameState.rangeTargetsLeft > 0) {
                    new Sprite2(new short[] { -1, -1, 0, 0, 25, -1, -1, 0, 0, 0, 4, 3 });
                    --GameState.rangeTargetsLeft;
                    GameState.spawnDelay = 7;
                    ++GameState.rangeTargetsActive;
                    ++GameState.rangeWaveSpawned;
                }
                if (GameState.flybyTimer-- <= 0) {
                    final boolean fromLeft = randomPositive(100) < 50;
                    GameScreen.spawnActor(6, Sprite2.unprojectX(fromLeft ? -20 : 148, 0), 0, 0);
                    GameState.lastEntity.flags |= 0x200;
                    GameState.lastEntity.flags &= ~4;
                    GameState.lastEntity.setState(1);
                    if (!fromLeft) {
                        GameState.lastEntity.flip();
                    }
                    GameState.flybyTimer = 300;
                }
                break;
            }
            case 74: {
                if (GameState.dialogPhase == 0) {
                    GameEngine.setTutorialStep(70);
                    return;
                }
                break;
            }
            case 76: {
                if (GameState.stateTicks > 10) {
                    GameScreen.showDialog(202, 80, 38, 7);
                    GameState.messageDuration = 10;
                    GameEngine.setTutorialStep(72);
                    return;
                }
                break;
            }
        }
    }

    private static void updateRangeResult() {
        if ((GameState.keysPressed & 0x14020) != 0x0) {
            if (GameState.rangeRound % 10 == 1 && GameState.rangeRound > 1 && GameState.rangeRound <= 30) {
                GameState.bannerText = String.valueOf(text(190)) + " " + text(191 + GameState.rangeRound / 10 - 1) + " " + text(194);
                GameScreen.showDialog(-1, 80, 38, 7);
                GameState.messageDuration = 20;
                storeRankRecord(0 + GameState.rangeRound / 10 - 1, 0);
                setState(11);
                GameEngine.setTutorialStep(74);
                return;
            }
            setState(11);
            GameEngine.setTutorialStep(70);
            return;
        }
        if ((GameState.keysPressed & 0x8000) != 0x0) {
            GameEngine.pushMenu();
            setState(15);
            GameEngine.setMenu(GameState.trainingOverMenu, 2);
            GameState.redrawPanels = -1;
        }
    }

    private static void paintRangeResult() {
        GameScreen.renderFrame();
        GameEngine.drawPanel(GameState.screenGraphics, 0, 80, 9, 9, 70);
        GameState.smallFont.setPalette(2);
        GameState.smallFont.drawString(String.valueOf(text(248)) + " " + (GameState.rangeRound - 1), 64, 50, 17);
        GameState.smallFont.setPalette(0);
        drawStatLine(64, 252, "" + GameState.shotsFired);
        final int accuracy = (GameState.shotsFired != 0) ? ((GameState.shotsFired - GameState.shotsMissed) * 100 / GameState.shotsFired) : 0;
        drawStatLine(72, 187, "" + accuracy + "%");
        drawStatLine(80, 247, GameScreen.formatMoney(GameState.rangeScore - GameState.rangeStartScore));
        drawStatLine(88, 256, GameScreen.formatMoney(GameState.rangeScore));
    }

    public static void drawStatLine(final int y, final int labelId, final String value) {
        GameEngine.drawStatRow(y, text(labelId), value);
    }

    // Each trophy record is 13 bytes: kind, score (2), extra, value, timestamp (8)
    public static int recordScore(final int record) {
        return GameState.trophyRecords[record * 13 + 1] << 8 | (GameState.trophyRecords[record * 13 + 2] & 0xFF);
    }

    public static void setRecordScore(final int record, final int value) {
        GameState.trophyRecords[record * 13 + 1] = (byte) (value >>> 8);
        GameState.trophyRecords[record * 13 + 2] = (byte) (value & 0xFF);
    }

    private static int recordValue(final int record) {
        return GameState.trophyRecords[record * 13 + 4] & 0xFF;
    }

    private static long recordTime(final int record) {
        return (long) (GameState.trophyRecords[record * 13 + 5] & 0xFF) << 56 | (long) (GameState.trophyRecords[record * 13 + 6] & 0xFF) << 48 | (long) (GameState.trophyRecords[record * 13 + 7] & 0xFF) << 40 | (long) (GameState.trophyRecords[record * 13 + 8] & 0xFF) << 32 | (long) (GameState.trophyRecords[record * 13 + 9] & 0xFF) << 24 | (long) (GameState.trophyRecords[record * 13 + 10] & 0xFF) << 16 | (long) (GameState.trophyRecords[record * 13 + 11] & 0xFF) << 8 | GameState.trophyRecords[record * 13 + 12] & 0xFF;
    }

    public static void stampRecordTime(final int record) {
        final long now = System.currentTimeMillis();
        GameState.trophyRecords[record * 13 + 5] = (byte) (now >> 56 & 0xFFL);
        GameState.trophyRecords[record * 13 + 6] = (byte) (now >> 48 & 0xFFL);
        GameState.trophyRecords[record * 13 + 7] = (byte) (now >> 40 & 0xFFL);
        GameState.trophyRecords[record * 13 + 8] = (byte) (now >> 32 & 0xFFL);
        GameState.trophyRecords[record * 13 + 9] = (byte) (now >> 24 & 0xFFL);
        GameState.trophyRecords[record * 13 + 10] = (byte) (now >> 16 & 0xFFL);
        GameState.trophyRecords[record * 13 + 11] = (byte) (now >> 8 & 0xFFL);
        GameState.trophyRecords[record * 13 + 12] = (byte) (now & 0xFFL);
    }

    public static void commitRecord() {
        if (GameState.missionIndex >= 0 && GameState.careerMode && recordScore(18) > recordScore(GameState.missionIndex)) {
            for (int i = 0; i < 13; ++i) {
                GameState.trophyRecords[GameState.missionIndex * 13 + i] = GameState.trophyRecords[234 + i];
            }
            GameState.lastRecordIndex = GameState.missionIndex;
        }
    }

    public static void clearPendingRecord() {
        for (int i = 0; i < 13; ++i) {
            GameState.trophyRecords[234 + i] = 0;
        }
    }

    private static void storeRankRecord(final int rank, final int extra) {
        GameState.trophyRecords[(15 + rank) * 13 + 0] = 9;
        GameState.trophyRecords[(15 + rank) * 13 + 1] = (byte) (rank + 1);
        GameState.trophyRecords[(15 + rank) * 13 + 2] = (byte) (rank + 1);
        GameState.trophyRecords[(15 + rank) * 13 + 3] = (byte) extra;
        stampRecordTime(15 + rank);
    }

    private static void drawRecordArrows(final Graphics graphics) {
        GameState.leftArrow.setPosition(4, 80);
        if (GameState.recordPosition > 1) {
            EntityAi.draw(GameState.leftArrow, graphics);
        }
        GameState.rightArrow.setPosition(124, 80);
        if (GameState.recordPosition < GameState.recordCount) {
            EntityAi.draw(GameState.rightArrow, graphics);
        }
    }

    public static int countRecords() {
        int count = 0;
        for (int i = 0; i < 18; ++i) {
            if (recordScore(i) != 0) {
                ++count;
            }
        }
        GameState.recordIndex = 0;
        while (GameState.recordIndex < 18 && recordScore(GameState.recordIndex) == 0) {
            ++GameState.recordIndex;
        }
        GameState.recordPosition = 1;
        if (count == 0) {
            GameState.recordIndex = -1;
        }
        return count;
    }

    public static void selectLastRecord() {
        if (GameState.lastRecordIndex == -1) {
            return;
        }
        for (int i = 0; i < GameState.lastRecordIndex; ++i) {
            if (recordScore(i) != 0) {
                ++GameState.recordPosition;
            }
        }
        GameState.recordIndex = GameState.lastRecordIndex;
    }

    private static void paintRecords() {
        GameState.screenGraphics.setColor(-16777216);
        GameState.screenGraphics.fillRect(0, 0, 128, 24);
        GameState.screenGraphics.setColor(-16777216);
        GameState.screenGraphics.fillRect(0, 136, 128, 24);
        GameState.screenGraphics.setColor(2508098);
        GameState.screenGraphics.fillRect(0, 24, 128, 112);
        GameEngine.drawSeparator(GameState.screenGraphics, 22, -40928, -1129114);
        GameEngine.drawSeparator(GameState.screenGraphics, 136, -1129114, -40928);
        GameState.largeFont.setPalette(3);
        GameState.largeFont.drawOutlinedString(text(6).toUpperCase(), 64, 10, 3);
        if (GameState.recordIndex == -1) {
            GameState.sprites[51].drawFrame(0, 64, 26, 0);
        }
        else {
            GameState.sprites[51].renderFlags |= 0x4000;
            GameState.sprites[51].drawFrame(1 + GameState.trophyRecords[GameState.recordIndex * 13 + 0], 64, 26, 0);
            GameState.sprites[51].renderFlags |= 0x4000;
            final long time = recordTime(GameState.recordIndex);
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(time));
            if (GameState.recordIndex < 15) {
                GameState.smallFont.drawString(text(269 + GameState.trophyRecords[GameState.recordIndex * 13 + 0]), 64, 80, 3);
                GameState.smallFont.drawString(String.valueOf(text(278)) + recordScore(GameState.recordIndex) + " " + text(241), 64, 88, 3);
                GameState.smallFont.drawString(String.valueOf(text(281)) + text(224 + GameState.trophyRecords[GameState.recordIndex * 13 + 3]), 64, 96, 3);
                GameState.smallFont.drawString(String.valueOf(text(282)) + recordValue(GameState.recordIndex), 64, 104, 3);
                GameState.smallFont.drawString(text(289 + GameState.recordIndex * 2), 64, 112, 3);
                GameState.smallFont.drawString(text(283 + GameState.recordIndex / 5 * 2), 64, 120, 3);
            }
            else if (GameState.recordIndex < 18) {
                GameState.smallFont.drawString(text(191 + GameState.recordIndex - 15), 64, 80, 3);
                GameState.smallFont.drawString(text(335 + GameState.trophyRecords[GameState.recordIndex * 13 + 3]), 64, 104, 3);
            }
            GameState.smallFont.drawString(String.valueOf(calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DATE) + "/" + calendar.get(Calendar.YEAR) + " " + ((calendar.get(Calendar.HOUR) < 10) ? ("0" + calendar.get(Calendar.HOUR)) : ("" + calendar.get(Calendar.HOUR))) + ":" + ((calendar.get(Calendar.MINUTE) < 10) ? ("0" + calendar.get(Calendar.MINUTE)) : ("" + calendar.get(Calendar.MINUTE))) + " " + ((calendar.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM"), 64, 128, 3);
        }
        drawRecordArrows(GameState.screenGraphics);
        if (GameState.recordPosition < GameState.recordCount) {
            GameEngine.drawSoftKeys(50, 52);
        }
        else {
            GameEngine.drawSoftKeys(50, 58);
        }
        if (GameState.recordCount != 0) {
            GameState.smallFont.setPalette(1);
            GameState.smallFont.drawString(String.valueOf(GameState.recordPosition) + "/" + GameState.recordCount, 64, 155, 33);
            GameState.smallFont.setPalette(0);
        }
    }

    private static void updateRecords() {
        int candidate = GameState.recordIndex;
        if (GameState.recordCount > 0 && ((GameState.keysPressed & 0x10000) != 0x0 || (GameState.keysPressed & 0x2040) != 0x0)) {
            do {
                ++candidate;
            } while (recordScore(candidate) <= 0 && candidate < 18);
            if (recordScore(candidate) > 0 && candidate < 18) {
                ++GameState.recordPosition;
                GameState.recordIndex = candidate;
            }
        }
        if (GameState.recordCount > 0 && (GameState.keysPressed & 0x1010) != 0x0) {
            do {
                if (candidate >= 0) {
                    --candidate;
                }
            } while (candidate >= 0 && recordScore(candidate) == 0);
            if (GameState.recordPosition > 1) {
                --GameState.recordPosition;
            }
            if (candidate >= 0) {
                GameState.recordIndex = candidate;
            }
        }
        EntityAi.advanceAnimation(GameState.leftArrow);
        EntityAi.advanceAnimation(GameState.rightArrow);
        if ((GameState.keysPressed & 0x8000) != 0x0) {
            GameEngine.popMenu();
        }
    }

    public final void paint(final Graphics graphics) {
        if (!GameState.paintReady) {
            return;
        }
        GameState.paintReady = false;
        ++GameState.paintCount;
        updateKeys();
        GameState.screenGraphics = graphics;
        Sprite.setGraphics(GameState.screenGraphics);
        switch (GameState.state) {
            case 1: {
                GameEngine.paintSplash();
                break;
            }
            case 2: {
                GameScreen.paintSplash();
                break;
            }
            case 4: {
                GameScreen.paintIntro();
                break;
            }
            case 5: {
                GameEngine.paintMenu();
                break;
            }
            case 6: {
                GameEngine.paintRegionIntro();
                break;
            }
            case 9: {
                GameEngine.paintMissionSelect();
                break;
            }
            case 10: {
                GameScreen.paintMenu();
                break;
            }
            case 11: {
                GameScreen.renderFrame();
                break;
            }
            case 12: {
                GameEngine.paintTutorial();
                break;
            }
            case 13: {
                paintMap();
                break;
            }
            case 14: {
                paintTransition();
                break;
            }
            case 15: {
                GameEngine.paintMenuOverGame();
                break;
            }
            case 16: {
                paintRangeResult();
                break;
            }
            case 17: {
                GameEngine.paintResults();
                break;
            }
            case 18: {
                GameEngine.paintAbout();
                break;
            }
            case 19: {
                paintPages();
                break;
            }
            case 23: {
                GameEngine.paintRegionSelect();
                break;
            }
            case 24: {
                GameEngine.paintSetup();
                break;
            }
            case 25: {
                GameScreen.paintShotStats();
                break;
            }
            case 26: {
                paintRecords();
                break;
            }
            case 666: {
                Options.paint(GameState.screenGraphics);
                break;
            }
            case 667: {
                GameScreen.paintTitle(GameState.screenGraphics);
                break;
            }
        }
        if ((GameState.keysHeld & 0x18000) != 0x0) {
            this.keyReleased(-6);
            this.keyReleased(-7);
        }
        GameState.redrawFlags = 0;
        GameState.redrawPanels = 0;
        GameState.paintReady = true;
    }

    public static void drawSelector(final int row, final int centerX, final int y) {
        final int first = GameState.selectorFirst[row];
        final int cursor = (GameState.selectorRow == row) ? GameState.selectorCursor[GameState.selectorRow] : -1;
        int x = centerX - (GameState.selectorSpacing[row] * GameState.selectorVisible[row] - GameState.selectorGap[row]) / 2;
        if (cursor != -1) {
            GameState.leftArrow.setPosition(x - 16, y);
        }
        final int cellWidth = GameState.selectorSpacing[row] - GameState.selectorGap[row];
        for (int item = first; item < first + GameState.selectorVisible[row]; ++item) {
            final Sprite sprite = GameState.sprites[GameState.selectorSpriteIds[row]];
            if (row < 2) {
                if (item == GameState.selectorItem[row]) {
                    if ((GameState.selectorBlockedBits[row] & 1 << item) != 0x0) {
                        sprite.setPalette(3);
                    }
                    else {
                        sprite.setPalette(1);
                    }
                }
                else if ((GameState.selectorBlockedBits[row] & 1 << item) != 0x0) {
                    sprite.setPalette(2);
                }
                else {
                    sprite.setPalette(0);
                }
            }
            if (cellWidth <= 18) {
                if (item == cursor) {
                    GameState.selectionMarker.active = true;
                    GameState.selectionMarker.setPosition(x + 8, y);
                }
            }
            else if (GameState.selectorRow == row) {
                GameState.selectionMarker.active = false;
            }
            sprite.drawFrame(GameState.selectorFrameBase[row] + item, x, y, 0);
            GameState.smallFont.drawString(GameState.selectorLabels[row][item], x + cellWidth / 2, y - 8 - 3, 33);
            if (row >= 2 && (GameState.weaponUnlocks & 1 << item) == 0x0) {
                GameState.sprites[11].drawFrame(15, x + cellWidth / 2, y, 0);
            }
            x += GameState.selectorSpacing[row];
        }
        if (cursor != -1) {
            GameState.rightArrow.setPosition(x - GameState.selectorGap[row] + 16, y);
        }
    }

    public static void setState(final int newState) {
        GameState.stateTicks = 0;
        GameState.redrawPanels = -1;
        GameState.redrawFlags = -1;
        clearKeys();
        switch (newState) {
            case 2: {
                GameEngine.stopMusic();
                GameState.loadingText = null;
                GameState.loadPhase = 0;
                break;
            }
            case 4: {
                GameState.tickerText = "  " + text(388);
                for (int i = 0; i < 5; ++i) {
                    GameState.tickerText = String.valueOf(GameState.tickerText) + " ";
                }
                String cleaned = "";
                for (int i = 0; i < GameState.tickerText.length(); ++i) {
                    if (GameState.tickerText.charAt(i) == '\n') {
                        cleaned = String.valueOf(cleaned) + " ";
                    }
                    else if (GameState.tickerText.charAt(i) == '\u007f') {
                        cleaned = String.valueOf(cleaned) + '\u00a9';
                    }
                    else if (GameState.tickerText.charAt(i) >= ' ') {
                        cleaned = String.valueOf(cleaned) + GameState.tickerText.charAt(i);
                    }
                }
                GameState.tickerText = cleaned;
                GameState.tickerMask = Image.createRGBImage(checkerPixels(128, 10, 0, -16777216), 128, 10, true);
                break;
            }
            case 5: {
                if (GameState.savedGame != -1) {
                    GameState.mainMenu[1] = 3;
                }
                GameState.menuBottom = 112;
                GameEngine.saveProgress();
                break;
            }
            case 6:
            case 23: {
                if (GameState.state != 9 || newState == 23) {
                    GameState.menuPanelY = 89;
                }
                if (GameState.state == 23) {
                    GameState.menuPanelY = 89;
                }
                if (GameState.menuPanelY != 89) {
                    GameState.redrawPanels = 0;
                }
                GameState.selectedRegion = GameState.region;
                GameState.cursorX = GameState.regionCursorX[GameState.region];
                GameState.cursorY = GameState.regionCursorY[GameState.region];
                GameState.stateTicks = 10;
                GameEngine.saveProgress();
                break;
            }
            case 9: {
                GameState.missionIndex = 5 * GameState.region;
                while (GameState.missionIndex < 5 * (GameState.region + 1) && (GameState.missionStatus[GameState.missionIndex] == 1 || GameState.missionStatus[GameState.missionIndex] == 2)) {
                    ++GameState.missionIndex;
                }
                if (GameState.missionIndex >= 5 * (GameState.region + 1)) {
                    GameState.missionIndex = 5 * GameState.region;
                }
                GameState.selectedMission = GameState.missionIndex;
                GameState.stateTicks = 10;
                GameEngine.saveProgress();
                break;
            }
            case 10: {
                GameState.loadedRegion = GameState.region;
                GameEngine.stopMusic();
                GameState.bannerText = null;
                GameState.loadPhase = 0;
                GameEngine.saveProgress();
                if (GameState.missionType == 0) {
                    GameState.titleText = text(5);
                    GameState.subtitleText = text(339);
                    break;
                }
                if (GameState.missionType == 22) {
                    GameState.titleText = text(336);
                    break;
                }
                if (GameState.missionType == 19) {
                    GameState.titleText = text(7);
                    break;
                }
                if (GameState.missionMode) {
                    GameState.titleText = text(289 + 2 * GameState.missionIndex);
                    break;
                }
                if (GameState.missionType == 18) {
                    GameState.titleText = text(335);
                    break;
                }
                GameState.titleText = "";
                break;
            }
            case 11: {
                if (!GameState.careerMode && GameState.missionType == -1) {
                    GameState.leftSoftLabel = text(25);
                    GameState.rightSoftLabel = text(24);
                }
                if (GameState.letterboxHeight != 0) {
                    GameScreen.setShake(GameState.letterboxHeight, -7, 0);
                }
                GameState.crosshair.flags &= ~4;
                if (GameState.player != null) {
                    GameState.player.flags &= ~4;
                }
                break;
            }
            case 12: {
                lockInput(5);
                GameState.nextState = (GameState.inMapView ? 13 : 11);
                GameState.crosshair.flags |= 0x4;
                if (GameState.player != null) {
                    GameState.player.flags |= 0x4;
                }
                if (!GameState.inMapView) {
                    GameScreen.updateTimers();
                }
                break;
            }
            case 13: {
                if (GameState.letterboxHeight != 0) {
                    GameScreen.setShake(GameState.letterboxHeight, -7, 0);
                }
                if (GameState.state != 12 && GameState.state != 15) {
                    enterMapView();
                }
                GameState.selectedTarget = -1;
                break;
            }
            case 14: {
                if (GameState.state != 13) {
                    GameState.dialogPhase = 0;
                    if (GameState.reloading) {
                        while (GameState.ammoLoaded[GameState.weapon] < GameState.clipSize[GameState.weapon] && GameState.ammoReserve[GameState.weapon] > 0) {
                            GameState.ammoReserve[GameState.weapon]--;
                            GameState.ammoLoaded[GameState.weapon]++;
                        }
                        GameState.reloadTimer = 0;
                        GameState.reloading = false;
                        GameState.scopeView = (GameState.weapon == 2);
                    }
                    GameState.breathGauge = 60;
                    for (GameState.popupIndex = GameState.popupHead; GameState.popupIndex != GameState.popupTail; GameState.popupTimers[GameState.popupIndex] = 0, GameState.popupIndex = (GameState.popupIndex + 1) % 20) {}
                }
                GameState.binocularsLift = 0;
                GameState.binocularsUp = false;
                GameState.player.flags |= 0x4;
                GameState.crosshair.flags |= 0x4;
                GameScreen.setShake(0, 7, 40);
                GameState.mapMode = (GameState.state == 13);
                break;
            }
            case 15: {
                GameState.rightSoftLabel = null;
                GameState.leftSoftLabel = null;
                break;
            }
            case 16: {
                GameState.leftSoftLabel = text(54);
                GameState.rightSoftLabel = text(56);
                break;
            }
            case 17: {
                GameState.inputDelay = 0;
                GameState.stateTicks = 0;
                GameState.rankedUp = false;
                GameEngine.saveProgress();
                break;
            }
            case 24: {
                GameEngine.initSetup();
                break;
            }
            case 25: {
                GameState.leftSoftLabel = text(54);
                if (GameState.score >= GameState.targetScore) {
                    GameState.rightSoftLabel = text(41);
                    break;
                }
                GameState.rightSoftLabel = text(42);
                break;
            }
        }
        GameState.state = newState;
    }

    private static void updateState() {
        try {
            switch (GameState.state) {
                case 1: {
                    GameEngine.updateSplash();
                    break;
                }
                case 2: {
                    GameScreen.paintLoading();
                    break;
                }
                case 4: {
                    GameScreen.updateIntro();
                    break;
                }
                case 5:
                case 15: {
                    GameEngine.tickMenu();
                    break;
                }
                case 6: {
                    GameEngine.updateRegionIntro();
                    break;
                }
                case 9: {
                    GameEngine.updateMissionSelect();
                    break;
                }
                case 10: {
                    GameScreen.tick();
                    break;
                }
                case 11: {
                    GameScreen.updatePlay();
                    break;
                }
                case 12: {
                    GameEngine.updateTutorial();
                    break;
                }
                case 13: {
                    updateMap();
                    break;
                }
                case 14: {
                    updateTransition();
                    break;
                }
                case 16: {
                    updateRangeResult();
                    break;
                }
                case 17: {
                    GameEngine.updateResults();
                    break;
                }
                case 18: {
                    GameEngine.updateAbout();
                    break;
                }
                case 19: {
                    updatePages();
                    break;
                }
                case 23: {
                    GameEngine.updateRegionSelect();
                    break;
                }
                case 24: {
                    GameEngine.updateSetup();
                    break;
                }
                case 25: {
                    GameScreen.handleBack();
                    break;
                }
                case 26: {
                    updateRecords();
                    return;
                }
                case 666: {
                    Options.update(GameState.keysPressed);
                    break;
                }
                case 667: {
                    GameScreen.handleTitleKey();
                    break;
                }
                default: {
                    return;
                }
            }
        }
        catch (Exception ex) {}
    }

    public static void clearKeys() {
        GameState.pendingReleases = (GameState.pendingPresses = (GameState.keysReleased = (GameState.keysPressed = (GameState.keysHeld = 0))));
    }

    public static void lockInput(final int frames) {
        GameState.inputDelay = frames;
        clearKeys();
    }

    public final void keyPressed(final int keyCode) {
        if (GameState.inputDelay > 0) {
            return;
        }
        GameState.pendingPresses |= keyBit(keyCode);
    }

    public final void keyReleased(final int keyCode) {
        GameState.pendingReleases |= keyBit(keyCode);
    }

    private static int keyBit(final int keyCode) {
        switch (keyCode) {
            case -8: {
                return 131072;
            }
            case -1: {
                return 1024;
            }
            case -2: {
                return 2048;
            }
            case -3: {
                return 4096;
            }
            case -4: {
                return 8192;
            }
            case -5: {
                return 16384;
            }
            case -7: {
                return 32768;
            }
            case -6: {
                return 65536;
            }
            case Canvas.KEY_NUM1: {
                return 2;
            }
            case Canvas.KEY_NUM2: {
                return 4;
            }
            case Canvas.KEY_NUM3: {
                return 8;
            }
            case Canvas.KEY_NUM4: {
                return 16;
            }
            case Canvas.KEY_NUM5: {
                return 32;
            }
            case Canvas.KEY_NUM6: {
                return 64;
            }
            case Canvas.KEY_NUM7: {
                return 128;
            }
            case Canvas.KEY_NUM8: {
                return 256;
            }
            case Canvas.KEY_NUM9: {
                return 512;
            }
            case Canvas.KEY_NUM0: {
                return 1;
            }
            case Canvas.KEY_STAR: {
                return 262144;
            }
            case Canvas.KEY_POUND: {
                return 524288;
            }
            case -10: {
                return 1048576;
            }
            case -11: {
                return 2097152;
            }
            default: {
                return 0;
            }
        }
    }

    private static void updateKeys() {
        if (GameState.inputDelay > 0) {
            --GameState.inputDelay;
        }
        final int previousHeld = GameState.keysHeld;
        GameState.keysHeld &= ~GameState.pendingReleases;
        GameState.keysHeld |= GameState.pendingPresses;
        GameState.pendingReleases &= GameState.pendingPresses;
        GameState.pendingPresses = 0;
        GameState.keysPressed = GameState.keysHeld & ~previousHeld;
        GameState.keysReleased = previousHeld & ~GameState.keysHeld;
    }

    public static int randomInt(final int bound) {
        return GameState.random.nextInt() % bound;
    }

    public static int randomAround(final int min, final int max) {
        final int value = randomInt(max - min + 1);
        return ((value < 0) ? -1 : 1) * min + value;
    }

    public static int abs(final int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static int randomPositive(final int bound) {
        return abs(randomInt(bound));
    }

    public static int randomRange(final int min, final int max) {
        return min + randomPositive(max - min + 1);
    }

    public static int cos(final int angle) {
        return sin(angle + 128);
    }

    // Angles run from 0 to 511; the table holds one quarter wave
    public static int sin(final int angle) {
        final int wrapped = angle & 0x1FF;
        if (wrapped <= 128) {
            return GameState.sineTable[wrapped] * 2;
        }
        if (wrapped <= 256) {
            return GameState.sineTable[256 - wrapped] * 2;
        }
        if (wrapped <= 384) {
            return -GameState.sineTable[wrapped - 256] * 2;
        }
        return -GameState.sineTable[512 - wrapped] * 2;
    }

    public static int angle(final int dx, final int dy) {
        if (dx == 0) {
            if (dy >= 0) {
                return 128;
            }
            return 384;
        }
        else {
            if (dx > 0) {
                if (dy >= 0) {
                    if (dx >= dy) {
                        final int ratio = dy * 512 / dx;
                        return (GameState.arctanTable[ratio] & 0xFF) >> 2;
                    }
                    final int ratio = dx * 512 / dy;
                    return 128 - ((GameState.arctanTable[ratio] & 0xFF) >> 2);
                }
                else {
                    final int absY = -dy;
                    if (dx >= absY) {
                        final int ratio = absY * 512 / dx;
                        return 512 - ((GameState.arctanTable[ratio] & 0xFF) >> 2);
                    }
                    final int ratio = dx * 512 / absY;
                    return 384 + ((GameState.arctanTable[ratio] & 0xFF) >> 2);
                }
            }
            else {
                final int absX = -dx;
                if (dy >= 0) {
                    if (absX >= dy) {
                        final int ratio = dy * 512 / absX;
                        return 256 - ((GameState.arctanTable[ratio] & 0xFF) >> 2);
                    }
                    final int ratio = absX * 512 / dy;
                    return 128 + ((GameState.arctanTable[ratio] & 0xFF) >> 2);
                }
                else {
                    final int absY = -dy;
                    if (absX >= absY) {
                        final int ratio = absY * 512 / absX;
                        return 256 + ((GameState.arctanTable[ratio] & 0xFF) >> 2);
                    }
                    final int ratio = absX * 512 / absY;
                    return 384 - ((GameState.arctanTable[ratio] & 0xFF) >> 2);
                }
            }
        }
    }

    private static int sqrt(final long value) {
        if (value <= 0L) {
            return 0;
        }
        if (value < 4L) {
            return 1;
        }
        long root = value / 2L;
        long step;
        do {
            step = (value / root - root) / 2L;
            root += step;
        } while (step > 2L || step < -2L);
        return (int) root;
    }

    public static int distanceSquared(final int x1, final int y1, final int x2, final int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    public static long scaledDistanceSquared(final int x1, final int y1, final int x2, final int y2) {
        return ((long) (x2 - x1) * (x2 - x1) >> 8) + ((long) (y2 - y1) * (y2 - y1) >> 8);
    }

    public static long distance(final int x1, final int y1, final int x2, final int y2) {
        return sqrt(scaledDistanceSquared(x1, y1, x2, y2)) << 4;
    }

    private static int ease(final int value) {
        if (GameState.easeTable == null) {
            return 0;
        }
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return (GameState.easeTable[value >> 24] & 0xFF) << 8;
                    }
                    return (GameState.easeTable[value >> 22] & 0xFF) << 7;
                }
                if (value >= 67108864) {
                    return (GameState.easeTable[value >> 20] & 0xFF) << 6;
                }
                return (GameState.easeTable[value >> 18] & 0xFF) << 5;
            }
            if (value >= 1048576) {
                if (value >= 4194304) {
                    return (GameState.easeTable[value >> 16] & 0xFF) << 4;
                }
                return (GameState.easeTable[value >> 14] & 0xFF) << 3;
            }
            if (value >= 262144) {
                return (GameState.easeTable[value >> 12] & 0xFF) << 2;
            }
            return (GameState.easeTable[value >> 10] & 0xFF) << 1;
        }
        if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    return GameState.easeTable[value >> 8] & 0xFF;
                }
                return (GameState.easeTable[value >> 6] & 0xFF) >> 1;
            }
            if (value >= 1024) {
                return (GameState.easeTable[value >> 4] & 0xFF) >> 2;
            }
            return (GameState.easeTable[value >> 2] & 0xFF) >> 3;
        }
        if (value >= 0) {
            return (GameState.easeTable[value] & 0xFF) >> 4;
        }
        return 0;
    }

    public static int lerp(final int from, final int to, final int start, final int current, final int end) {
        return from + (to - from) * (current - start) / (end - start);
    }

    public static int easeLerp(final int from, final int to, final int start, final int current, final int end) {
        final int progress = (current - start << 8) / (end - start);
        return from + ((to - from) * ease(progress << 8) >> 8);
    }

    public static void setEaseTable(final byte[] table) {
        GameState.easeTable = table;
    }

    public static void setSineTable(final byte[] table) {
        GameState.sineTable = table;
    }

    public static void addEntity(final Sprite2 entity) {
        if (GameState.entityHead == null) {
            GameState.entityHead = entity;
            GameState.entityTail = entity;
            entity.next = null;
            entity.prev = null;
        }
        else {
            final Sprite2 anchor = GameState.entityHead;
            if (anchor == null) {
                final Sprite2 tail = GameState.entityTail;
                tail.next = entity;
                entity.prev = tail;
                entity.next = null;
                GameState.entityTail = entity;
            }
            else if (anchor == GameState.entityHead) {
                anchor.prev = entity;
                entity.prev = null;
                entity.next = anchor;
                GameState.entityHead = entity;
            }
            else {
                anchor.prev.next = entity;
                entity.prev = anchor.prev;
                anchor.prev = entity;
                entity.next = anchor;
            }
        }
        GameState.lastEntity = entity;
    }

    public static void removeEntity(final Sprite2 entity) {
        if (entity.prev != null) {
            GameState.lastEntity = entity.prev;
            entity.prev.next = entity.next;
        }
        if (entity.next != null) {
            GameState.lastEntity = entity.next;
            entity.next.prev = entity.prev;
        }
        if (entity == GameState.entityHead) {
            GameState.entityHead = entity.next;
        }
        if (entity == GameState.entityTail) {
            GameState.entityTail = entity.prev;
        }
    }

    private static void removeEntitiesOfType(final int type) {
        for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
            if (sprite.type == type) {
                if (sprite.prev != null) {
                    sprite.prev.next = sprite.next;
                }
                else {
                    GameState.entityHead = sprite.next;
                }
                if (sprite.next != null) {
                    sprite.next.prev = sprite.prev;
                }
                else {
                    GameState.entityTail = sprite.prev;
                }
            }
        }
        GameState.lastEntity = null;
    }

    public static void removeEntitiesNotOfType(final int type) {
        for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
            if (sprite.type != type) {
                if (sprite.prev != null) {
                    sprite.prev.next = sprite.next;
                }
                else {
                    GameState.entityHead = sprite.next;
                }
                if (sprite.next != null) {
                    sprite.next.prev = sprite.prev;
                }
                else {
                    GameState.entityTail = sprite.prev;
                }
            }
        }
        GameState.lastEntity = null;
    }

    public static void clearEntities() {
        if (GameState.entityHead == null) {
            return;
        }
        for (Sprite2 sprite = GameState.entityHead.next; sprite != null; sprite = sprite.next) {
            sprite.prev = null;
        }
        GameState.entityTail = null;
        GameState.entityHead = null;
        GameState.lastEntity = null;
    }

    private static void swapEntities(final Sprite2 first, final Sprite2 second) {
        final Sprite2 before = first.prev;
        final Sprite2 after = second.next;
        if (before != null) {
            before.next = second;
        }
        else {
            GameState.entityHead = second;
        }
        if (after != null) {
            after.prev = first;
        }
        else {
            GameState.entityTail = first;
        }
        second.prev = before;
        first.prev = second;
        first.next = after;
        second.next = first;
    }

    public static void sortEntities() {
        boolean sorted;
        do {
            sorted = true;
            for (Sprite2 sprite = GameState.entityHead; sprite != null && sprite.next != null; sprite = sprite.next) {
                if (sprite.vars[6] > sprite.next.vars[6] || (sprite.vars[6] == sprite.next.vars[6] && sprite.vars[1] > sprite.next.vars[1])) {
                    sorted = false;
                    swapEntities(sprite, sprite.next);
                    break;
                }
            }
        } while (!sorted);
    }

    public static void collectHits(final int x, final int y, final int targetDepth) {
        GameState.hitCount = 0;
        for (Sprite2 sprite = GameState.entityTail; sprite != null; sprite = sprite.prev) {
            if (sprite.type == 11) {
                if (EntityAi.getTileValueAt(sprite, x, y) != 0) {
                    GameState.hitEntities[GameState.hitCount] = sprite;
                    ++GameState.hitCount;
                }
            }
            else if ((sprite.flags & 0x8000) != 0x0 && (sprite.flags & 0x4) == 0x0 && sprite.active && sprite.onScreen) {
                final Sprite graphic = sprite.animation;
                int frame = sprite.subFrame;
                if (sprite.frame >= 0) {
                    frame = graphic.animationFrame(sprite.frame, sprite.subFrame);
                }
                int depth;
                if (sprite.destructible && sprite.vulnerable) {
                    depth = targetDepth;
                }
                else {
                    depth = 0;
                    if (sprite.type == 2) {
                        depth = 1;
                    }
                }
                if (sprite.touches(frame, x << 8, y << 8, depth << 8)) {
                    GameState.hitEntities[GameState.hitCount] = sprite;
                    ++GameState.hitCount;
                }
            }
        }
    }

    private static int aimPriority(final Sprite2 sprite) {
        if (sprite.destructible && sprite.vulnerable && sprite.probeCollision(GameState.crosshair.posX, GameState.crosshair.posY, GameState.weaponSpread[GameState.weapon])) {
            return 2;
        }
        return 1;
    }

    public static Sprite2 findNearestTarget(final boolean shootableOnly, final int sector) {
        int bestDistance = -1;
        int animalDistance = -1;
        int birdDistance = -1;
        int bestPriority = -1;
        Sprite2 nearest = null;
        GameState.nearestAnimal = null;
        GameState.nearestBird = null;
        for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
            if (sprite.active && sprite.engaging && (!shootableOnly || sprite.onScreen) && (sector == -1 || sprite.isInAngleRange(GameState.sectorBounds[sector] - 10, GameState.sectorBounds[sector + 1] + 10))) {
                final int distance = distanceSquared(sprite.centerX, sprite.centerY, GameState.crosshair.posX, GameState.crosshair.posY);
                final int priority = aimPriority(sprite);
                if ((bestDistance == -1 || distance < bestDistance) && (bestPriority == -1 || bestPriority <= priority)) {
                    nearest = sprite;
                    bestDistance = distance;
                    bestPriority = priority;
                }
                if (sprite.type == 2 && sprite.vulnerable && (animalDistance == -1 || distance < animalDistance)) {
                    GameState.nearestAnimal = sprite;
                    animalDistance = distance;
                }
                if (sprite.type == 17 && sprite.vulnerable && (birdDistance == -1 || distance < birdDistance)) {
                    GameState.nearestBird = sprite;
                    birdDistance = distance;
                }
            }
        }
        return nearest;
    }

    public static Sprite2 findNearestRunning(final Sprite2 reference) {
        int bestDistance = -1;
        Sprite2 nearest = null;
        for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
            if (sprite.type == 2 && sprite.active && sprite.mode == 8 && sprite.vars[6] >= reference.vars[6]) {
                final int distance = abs(sprite.posX - reference.posX);
                if (bestDistance == -1 || distance < bestDistance) {
                    nearest = sprite;
                    bestDistance = distance;
                }
            }
        }
        return nearest;
    }

    public static Sprite2 findEntityById(final int id) {
        for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
            if (sprite.slot == id) {
                return sprite;
            }
        }
        return null;
    }

    // Pack layout: entry count (2 bytes), offsets (4 bytes each), then data
    public static void openPack(final String name, final boolean preload, final long preloadMask) {
        if (GameState.packName != null && GameState.packName.indexOf(name) != -1) {
            return;
        }
        closePack();
        if (preloadMask == 0L) {
            return;
        }
        GameState.packName = name;
        try {
            final InputStream stream = "a".getClass().getResourceAsStream(name);
            GameState.packEntryCount = (stream.read() & 0xFF);
            GameState.packEntryCount += (stream.read() & 0xFF) << 8;
            GameState.packOffsets = new int[GameState.packEntryCount];
            for (int i = 0; i < GameState.packEntryCount; ++i) {
                GameState.packOffsets[i] = stream.read() & 0xFF;
                GameState.packOffsets[i] += (stream.read() & 0xFF) << 8;
                GameState.packOffsets[i] += (stream.read() & 0xFF) << 16;
                GameState.packOffsets[i] += (stream.read() & 0xFF) << 24;
            }
            if (preload) {
                GameState.packData = new byte[GameState.packEntryCount][];
                for (int i = 0; i < GameState.packEntryCount - 1; ++i) {
                    final int size = GameState.packOffsets[i + 1] - GameState.packOffsets[i];
                    if (size > 0) {
                        if ((preloadMask & 1L << i) != 0x0L) {
                            GameState.packData[i] = new byte[size];
                            stream.read(GameState.packData[i]);
                        }
                        else {
                            stream.skip(size);
                        }
                    }
                }
            }
            stream.close();
        }
        catch (Exception ex) {}
        System.gc();
    }

    public static void closePack() {
        GameState.packName = null;
        GameState.packOffsets = null;
        GameState.packData = null;
        GameState.packEntryCount = 0;
        System.gc();
    }

    public static byte[] loadPackEntry(final int entry) {
        byte[] data = null;
        if (entry >= 0 && entry < GameState.packEntryCount - 1) {
            final int size = GameState.packOffsets[entry + 1] - GameState.packOffsets[entry];
            if (size == 0) {
                return null;
            }
            if (GameState.packData != null) {
                data = GameState.packData[entry];
                if (!GameState.keepPackData) {
                    GameState.packData[entry] = null;
                }
            }
            else {
                try {
                    final InputStream stream = "a".getClass().getResourceAsStream(GameState.packName);
                    stream.skip(2 + 4 * GameState.packEntryCount + GameState.packOffsets[entry]);
                    data = new byte[size];
                    stream.read(data);
                    stream.close();
                }
                catch (Exception ex) {}
                System.gc();
            }
            return data;
        }
        return null;
    }

    public static void requestSound(final int sound, final int loops) {
        final boolean playing = GameEngine.isMusicPlaying();
        if (sound == -1) {
            return;
        }
        if (sound < 0 || !GameState.soundEnabled) {
            return;
        }
        if (GameState.soundMuted[sound] != 0) {
            return;
        }
        if (GameState.soundPending && GameState.soundId != -1 && GameState.soundPriority[sound] > GameState.soundPriority[GameState.soundId]) {
            return;
        }
        if (!GameState.soundEnabled || sound < 0) {
            return;
        }
        if (playing && GameState.soundPriority[sound] >= GameState.soundPriority[GameState.playingSound]) {
            return;
        }
        GameState.soundLoops = loops;
        GameState.soundId = sound;
        GameState.soundPending = true;
    }

    // Without an offset table, strings are separated by zero bytes
    public static void setTextBank(final int bank, final byte[] data, final byte[] offsets) {
        GameState.textData[bank] = data;
        if (offsets != null) {
            final int count = offsets[0] & 0xFF | (offsets[1] & 0xFF) << 8;
            GameState.textOffsets[bank] = new short[count];
            int position = 2;
            for (int i = 0; i < count; ++i) {
                GameState.textOffsets[bank][i] = (short) ((offsets[position++] & 0xFF) + ((offsets[position++] & 0xFF) << 8));
            }
        }
        else {
            int count = 0;
            for (int i = 0; i < GameState.textData[bank].length; ++i) {
                if (GameState.textData[bank][i] == 0) {
                    ++count;
                }
            }
            GameState.textOffsets[bank] = new short[count];
            int index = 0;
            for (int i = 0; i < GameState.textData[bank].length; ++i) {
                if (GameState.textData[bank][i] == 0) {
                    GameState.textOffsets[bank][index++] = (short) (i + 1);
                }
            }
        }
    }

    public static void freeTextBank(final int bank) {
        GameState.textOffsets[bank] = null;
        GameState.textData[bank] = null;
    }

    public static void trimTextBank(final int bank, final int lastString) {
        final byte[] trimmed = new byte[GameState.textOffsets[bank][lastString]];
        System.arraycopy(GameState.textData[bank], 0, trimmed, 0, GameState.textOffsets[bank][lastString]);
        GameState.textData[bank] = trimmed;
        System.gc();
    }

    public static String text(final int id) {
        return bankText(0, id);
    }

    public static String bankText(final int bank, final int id) {
        if (id >= 0 && id < GameState.textOffsets[bank].length) {
            final int start = (id == 0) ? 0 : (GameState.textOffsets[bank][id - 1] & 0xFFFF);
            final int length = (GameState.textOffsets[bank][id] & 0xFFFF) - start - 1;
            if (length == 0) {
                return "";
            }
            return new String(GameState.textData[bank], start, length).toUpperCase();
        }
        return "";
    }

    private static int findChars(final String s, final int start, final int end, final int ch, final int[] positions) {
        int count = 0;
        for (int i = start; i < end; ++i) {
            if ((s.charAt(i) & 0xFF) == ch) {
                positions[count++] = i;
            }
        }
        positions[count++] = end;
        return count;
    }

    // Replaces %D and %S placeholders with the given values, wrapped in palette markers
    private static String formatText(final int bank, final int id, final int[] numbers, final String[] strings, final int palette) {
        final int[] positions = new int[128];
        final String template = bankText(bank, id);
        String result = new String();
        final int count = findChars(template, 0, template.length(), 37, positions);
        int copyFrom = 0;
        int argument = 0;
        for (int i = 0; i < count - 1; ++i) {
            result = String.valueOf(result) + template.substring(copyFrom, positions[i]);
            String value = null;
            int valuePalette = -1;
            switch (template.charAt(positions[i] + 1)) {
                case 'D': {
                    value = "" + numbers[argument++];
                    valuePalette = palette;
                    break;
                }
                case 'S': {
                    value = "" + strings[argument++];
                    valuePalette = palette;
                    break;
                }
            }
            if (valuePalette != -1) {
                value = "\u0001" + (char) palette + value + "\u0001\0";
            }
            copyFrom = positions[i];
            if (value != null) {
                result = String.valueOf(result) + value;
                copyFrom += 2;
            }
        }
        return String.valueOf(result) + template.substring(copyFrom, positions[count - 1]);
    }

    public static void checkUnlocks() {
        GameState.unlockEventIndex = (GameState.unlockEventCount = 0);
        if (!GameState.careerMode) {
            return;
        }
        final int points = GameState.totalScore + GameState.score;
        for (int i = 0; i < 3; ++i) {
            if (points >= GameState.missionTable[i * 5][15] * 1000 && (GameState.regionUnlocks & 1 << i) == 0x0) {
                GameState.regionUnlocks |= (byte) (1 << i);
                GameState.unlockEvents[GameState.unlockEventCount++] = 0 | i;
            }
        }
        for (int i = 0; i < 15; ++i) {
            if (points >= GameState.missionTable[i][15] * 1000 && GameState.missionStatus[i] == 1) {
                GameState.missionStatus[i] = 3;
                GameState.unlockEvents[GameState.unlockEventCount++] = 0x400 | i;
            }
        }
        for (int i = 0; i < 5; ++i) {
            if (points >= GameState.weaponUnlockScores[i] * 1000 && (GameState.weaponUnlocks & 1 << i) == 0x0) {
                GameState.weaponUnlocks |= 1 << i;
                GameState.unlockEvents[GameState.unlockEventCount++] = 0x800 | i;
            }
        }
        for (int i = 0; i < 2; ++i) {
            if (points >= GameState.bonusUnlockScores[i] && (GameState.bonusUnlocks & 1 << i) == 0x0) {
                GameState.bonusUnlocks |= (byte) (1 << i);
                GameState.unlockEvents[GameState.unlockEventCount++] = 0xC00 | i;
            }
        }
    }

    public static boolean hasUnlockEvents() {
        if (GameState.unlockEventIndex < GameState.unlockEventCount) {
            return true;
        }
        return false;
    }

    public static int completionPercent() {
        int completed = 0;
        for (int i = 0; i < 15; ++i) {
            if (GameState.missionStatus[i] == 2) {
                ++completed;
            }
        }
        return completed * 100 / 15;
    }

    static {
        random = new Random();
        popupTexts = new String[20];
        popupX = new int[20];
        popupY = new int[20];
        popupDurations = new int[20];
        popupSpeeds = new int[20];
        popupTimers = new int[20];
        hudValues = new int[10];
        huntEscaped = new int[5];
        huntWounded = new int[5];
        weaponRate = new int[5];
        huntKills = new int[5];
        huntRetrieved = new int[5];
        totalKills = new int[5];
        totalWounded = new int[5];
        totalEscaped = new int[5];
        ammoLoaded = new int[5];
        ammoReserve = new int[5];
        difficulty = 1;
        weightRanges = new int[][] {{ 85, 125, 185, 250 }, { 200, 230, 275, 375 }};
        reloadTimes = new int[] { 7, 14, 20, 16, 18 };
        weaponSpread = new int[] { 2, 15, 3, 7, 1 };
        versionKey = "MIDlet-Version";
        sprites = new Sprite[56];
        spriteRanges = new int[] { 3, 14, 29, 36, 44, 51, 52, 56, 56, 56 };
        deferredCacheBanks = new int[] { 14, 45, 41, 20 };
        playerPalettes = new int[] { 0, 0, 0, 0 };
        spriteGroups = new int[][] { { 29, 7 }, { 36, 8 }, { 44, 7 } };
        comboRewards = new int[] { 10, 15, 25, 40, 50, 75, 100 };
        smallFontPalettes = new boolean[] { true, true, true, false, false };
        cachedPalettes = new boolean[] { true, false, false, false, false, false, false, false, false };
        mainMenu = new int[] { 1, 131075, 4, 2, 8, 9, 10, 11, 12, 58, 51 };
        pauseMenu = new int[] { 58, 13, 14, 46, 10, 15, 12, 50, 51 };
        optionsMenu = new int[] { 9, 46, 37, 39, 6, 5, 50, 51 };
        soundMenu = new int[] { 38, 46, 50, 51 };
        modeMenu = new int[] { 2, 7, 335, 336, 50, 51 };
        missionMenu = new int[] { 335, 4, 26, 50, 51 };
        huntOverMenu = new int[] { 16, 24, 25, 50, 51 };
        failMenu = new int[] { 22, 24, 25, 58, 51 };
        trainingOverMenu = new int[] { 17, 24, 25, 50, 51 };
        timeOverMenu = new int[] { 18, 24, 25, 50, 51 };
        quitMenu = new int[] { 19, 24, 25, 50, 51 };
        retryMenu = new int[] { 21, 24, 25, 58, 51 };
        tournamentMenu = new int[] { 199, 24, 25, 50, 51 };
        menuLocked = false;
        menuBottom = 112;
        menuStackStates = new int[8];
        menuStack = new int[8][];
        menuStackCursor = new int[8];
        menuStackTop = -1;
        cheatsEnabled = true;
        cheatCandidates = new boolean[5];
        cheatCodes = new int[] { 262144, 0, 0, 0, 0, 262144, 2, 8, 512, 128, 262144, 8, 8, 8, 8, 262144, 128, 128, 128, 128, 262144, 512, 512, 512, 512 };
        firstLaunch = true;
        missionTable = new int[][] { { 17, 6, 0, -1, 40, 0, 0, 0, 0, 2, 0, 3, 4, 3, 0, 0, 1 }, { 3, 4, 1, 1800, 40, 0, 0, 0, 0, 1, 0, 5, 3, 2, 0, 0, 2 }, { 2, 5, 0, 1200, 40, 20, 0, 0, 0, 1, 1, 0, 0, 0, 0, 3, 4 }, { 4, 3, 0, 1200, 40, 20, 0, 0, 0, 0, 0, 10, 5, 5, 0, 5, 1 }, { 23, 7, 1, 1800, 0, 0, 0, 0, 30, 2, 0, 5, 3, 2, 0, 10, 1 }, { 5, 7, 0, 1800, 40, 20, 0, 0, 10, 1, 0, 10, 5, 5, 2, 10, 24 }, { 7, 2, 0, 3000, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 10, 32 }, { 4, 3, 0, 1200, 40, 20, 0, 5, 10, 0, 1, 0, 0, 0, 0, 15, 8 }, { 1, 6, 0, 1800, 40, 20, 0, 10, 10, 1, 0, 5, 3, 2, 3, 30, 8 }, { 21, 13, 0, 1200, 40, 20, 0, 10, 0, 0, 0, 0, 0, 0, 10, 50, 16 }, { 9, 7, 0, 1800, 40, 20, 10, 5, 10, 1, 0, 10, 10, 5, 3, 75, 192 }, { 11, 12, 2, 1200, 40, 20, 10, 5, 10, 1, 1, 0, 0, 0, 0, 75, 128 }, { 4, 3, 2, 1800, 40, 20, 5, 5, 0, 0, 1, 0, 0, 0, 0, 100, 64 }, { 24, 9, 0, 1800, 5, 3, 0, 2, 2, 1, 0, 3, 2, 1, 5, 125, 128 }, { 10, 10, 0, 1800, 40, 20, 1, 5, 10, 2, 0, 3, 2, 1, 1, 150, 256 }, { 0, 6, 0, -1, 40, 20, 0, 0, 0, 2, 0, 3, 4, 3, 0, 0, 1 } };
        weaponUnlockScores = new int[] { 0, 3, 80, 12, 5 };
        bonusUnlockScores = new int[] { 7500, 25000 };
        rankScores = new int[] { 0, 25, 100, 250, 500, 1000, 2000 };
        trophyRecords = new byte[247];
        savedGame = -1;
        soundId = -2;
        playingSound = -1;
        resumeSoundId = -1;
    }
}
