/*
 * Runs the game's top level through static members that paint() and update() share, with both
 * branching on the `state` screen number. initGame() shows splash images while it loads fonts,
 * sprites, settings and the saved record and builds the menus, then sets `initialized`. That flag
 * switches paint() from splash drawing to menus, game or a progress bar, and lets update() run its
 * state machine. The state machine moves between menu, in-game, high-score, upload and SMS screens
 * by calling LevelController, MenuController and SettingsLoader. saveGame() and loadGame() share
 * one record layout in the "cfgZZ2" store, and pauseGame(), resumeGame() and update() hand a pause
 * over through two flags.
 */
package com.jalrorel.game.zumzum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.lang.reflect.Array;
import java.util.Hashtable;

/**
 * All fields and methods are static, so every caller works on one shared set of game, menu and
 * sound state.
 */
public final class GameMain
{
    /**
     * The three sprites come from "gameBack.pack" in initGame(). paint() draws barSprite and
     * lineSprite as the progress and upload bar, and tiles backSprite behind the progress bar and
     * into a fallback splash.
     */
    static GameImage barSprite;
    static GameImage lineSprite;
    static GameImage backSprite;
    /**
     * Menus are built from the current language strings by buildMainMenu(), buildMenus() and
     * buildOptionsMenu(), and rebuilt after a language change; update() reads a choice as
     * itemIds[cursor] of the menu that belongs to the current state.
     */
    static MenuController mainMenu;
    static MenuController difficultyMenu;
    static MenuController optionsMenu;
    static MenuController modeMenu;
    static MenuController languageMenu;
    /**
     * When minusFont is set, font and smallFont are the same object, so a change made through one,
     * such as lineSeparator in the scoring screen, also applies to the other.
     */
    static BitmapFont font;
    static BitmapFont smallFont;
    static BitmapFont boldFont;
    static SoundPlayer soundManager;
    /**
     * False during initGame() and again after releaseGame(); while it is false, paint() draws only
     * splash images and update() skips its state machine.
     */
    static boolean initialized = false;
    /**
     * Before initialization, 1 to 3 select the splash that paint() draws; after it, values from 4
     * up select the menu or screen that paint() draws and update() handles.
     */
    static int state = 0;
    /**
     * Where a sub-screen goes next: 5 takes the mode menu on to difficulty, 13 takes mode and
     * difficulty choices to the score table, and showSmsPrompt() sets 4.
     */
    static int returnState = 0;
    /**
     * The screen entered when initGame() ends; loadGame() overwrites it with 17, and a language
     * list makes initGame() use 26 instead.
     */
    static int startState = 4;
    /**
     * Read from isScoringMode; when set, a new game skips the mode menu, and a finished game
     * offers the score by SMS instead of adding it to the local table.
     */
    static boolean scoringMode = false;
    /**
     * Read from isHttpConnect; it adds the upload button to the score table and allows the upload
     * question after name entry.
     */
    static boolean httpConnect = true;
    /**
     * Number, message and cost for the extra-life SMS, filled in state 30 and read in states 28
     * and 35.
     */
    static String sblNumber = "";
    static String sblText = "";
    static String lifePlusCost = "";
    /**
     * Image that paint() draws at the screen midpoint before initialization; initGame() clears it
     * once the last splash has been drawn.
     */
    static GameImage splashImage = null;
    /**
     * Difficulty id from the difficulty menu, 0 to 2 there, kept in the saved record; scoring mode
     * forces 1.
     */
    static int difficulty = 1;
    /**
     * Whether a game can be continued. It decides whether the main menu has Continue, whether Play
     * asks before replacing the game, and whether saveGame() writes the game block.
     */
    static boolean hasSavedGame = false;

    // Indexes into soundNames
    static int trackMain = 0;
    static int trackWin = 1;
    static int trackGameOver = 2;
    static int trackLevelWin = 3;
    static int trackShot = 4;
    static int trackDisappear = 5;
    static int trackFault = 6;
    static int trackBonus = 7;
    static int trackLoop = 8;

    /**
     * Needed together with the isAccel setting for the accelerometer entry to appear in the
     * options menu.
     */
    public static boolean isAccelEnabled = false;
    public static boolean usesTouch = false;
    /**
     * Number, text and prompt from BG_SMSN, BG_SMSP and BG_SMSQ, set only in scoring mode when the
     * first two exist. Its presence also decides whether smsSent is part of the saved record.
     */
    public static String[] smsConfig = null;
    /**
     * Set once the smsConfig message has been sent, then saved, so states 22 and 24 go straight
     * back to the menu instead of offering it again.
     */
    public static boolean smsSent = false;
    /**
     * True while the prompt is for the score SMS and false while it is for the smsConfig message;
     * showSmsPrompt() copies it from its last argument.
     */
    public static boolean smsEnabled = true;
    /**
     * Decided once in initGame() from isEmulator() and the WAP and SSAD settings; when set,
     * update() and paint() drive the SlideshowLoader banner.
     */
    public static boolean adEnabled = false;
    /**
     * When ads are on, update() opens this URL on its next tick, clears it, and ends that tick
     * early.
     */
    public static String pendingUrl = null;
    /**
     * Resource names given to SoundPlayer. The track fields index into it, and with snd_alt the
     * list is shorter and initGame() remaps the indexes to match.
     */
    private static String[] soundNames = null;
    /**
     * -1 lets the next playSound() call start its track. playSound() stores the loop count it
     * played here, and storing -1 keeps the next call free to play again.
     */
    private static int lastLoopCount = -1;
    /**
     * Target and body for the SMS sent from states 19 and 22; showSmsPrompt() replaces both before
     * each prompt.
     */
    private static String smsNumber = "4446";
    private static String smsText = "Zum-Zum";
    /**
     * Result of the last SmsSender.sendSms() call; states 23 and 31 use it to choose between the
     * success and failure texts.
     */
    private static boolean smsOk = false;
    /**
     * Loading-bar percentage from 0 to 100; -1 hides the bar, and any value of 0 or more makes
     * paint() draw the bar instead of the current screen.
     */
    private static int progress;
    /**
     * Time of the last redraw from setProgress(). Starting at -1 makes the first call redraw,
     * because any current time shifted right by 9 is above -1 >> 9, which is -1.
     */
    private static long lastProgressTime;
    /**
     * When true, paint() draws the bar with the strUpload text over whatever screen is shown;
     * update() sets it back to false at the end of a tick.
     */
    private static boolean uploading;
    /**
     * Last id picked in the difficulty menu; the mode menu also copies it into difficulty before
     * moving on to the difficulty menu.
     */
    private static int selectedMode;
    /**
     * 0 or 1 from the mode menu. A non-zero value sets LevelController.survivalMode and makes an
     * upload use the hs.tab.sur table instead of hs.tab.qst.
     */
    private static int selectedGameType;
    /**
     * Cleared at the start of an update() tick when ads are on, set by the menu states that show
     * the banner, then used at the end of the tick to show or hide it.
     */
    private static boolean adBannerVisible;
    /**
     * Set together with isPaused by pauseGame(). update() then waits until resumeGame() clears
     * isPaused, rebuilds sound when needed, and restarts the menu music.
     */
    public static boolean pauseRequested;
    public static boolean isPaused;
    /**
     * initGame() stores MenuController.counters in slot 0.
     */
    public static final Object[] savedObjects;
    private static final int seedValue;
    /**
     * Both entries start at seedValue; nextId() advances only the second, and isEmulator()
     * compares the two.
     */
    private static final int[] idCounters;

    static
    {
        // Four results are discarded before seedValue is drawn, and seedValue then fills both
        // idCounters entries.
        SettingsLoader.randomInRange();
        SettingsLoader.randomInRange();
        SettingsLoader.randomInRange();
        SettingsLoader.randomInRange();

        progress = -1;
        lastProgressTime = -1L;
        uploading = false;
        selectedMode = 0;
        selectedGameType = 0;
        adBannerVisible = false;
        pauseRequested = false;
        isPaused = false;
        savedObjects = new Object[3];
        seedValue = SettingsLoader.randomInRange();
        idCounters = new int[] {
                seedValue, seedValue
            };
    }

    /**
     * Turns the operator string, with a leading '+' removed, into "UA" or "RU" by its leading
     * digits, then tries the System.MCC property by exact match. fallback is returned when neither
     * matches or both lookups fail. For example, "+7912" becomes "7912", which starts with "7", so
     * the result is "RU".
     */
    private static String getCountryCode(String fallback)
    {
        String[][] phonePrefixes = {
                {"380", "UA"},
                {"7", "RU"}
        };
        String[][] mccCodes = {
                {"255", "UA"},
                {"250", "RU"}
        };
        String operator = null;
        try
        {
            // A throw from getOperator() leaves operator null, so the lookup falls through to the
            // MCC check.
            operator = ZZZ.getOperator();
        }
        catch (Throwable t)
        {
        }
        if (operator != null)
        {
            if (operator.startsWith("+"))
                operator = operator.substring(1);
            for (int i = 0; i < phonePrefixes.length; i++)
                if (operator.startsWith(phonePrefixes[i][0]))
                    return phonePrefixes[i][1];
        }
        String mcc = null;
        try
        {
            mcc = System.getProperty("System.MCC");
        }
        catch (Throwable t)
        {
        }
        if (mcc != null)
            for (int j = 0; j < mccCodes.length; j++)
                if (mcc.equals(mccCodes[j][0]))
                    return mccCodes[j][1];
        return fallback;
    }
    
    /**
     * Fills a message template: [PROV_GAME_ID] from SMSSCRGAMEID, [USER_AGENT] from SMSSCRUSRAGNT,
     * then [SCORE] and [NAME], and [CRC32] last. [CRC32] is handled last so that the checksum
     * covers the text after every other tag has been replaced.
     */
    private static String buildSmsText(String prefix, int score, String playerName)
    {
        String gameId = SettingsLoader.getString("SMSSCRGAMEID");
        try
        {
            // A value beginning with "JADPRP-" names a property: the rest of the value, trimmed,
            // is looked up through ZZZ.getProperty(). If that property is absent, or anything here
            // throws, including a null setting reaching startsWith, the literal "NULL" is used.
            if (gameId.startsWith("JADPRP-"))
            {
                gameId = ZZZ.getProperty(gameId.substring("JADPRP-".length()).trim());
                if (gameId == null)
                    gameId = "NULL";
            }
        }
        catch (Throwable t)
        {
            gameId = "NULL";
        }
        // [COUNTRY] inside the game id is resolved before the id goes into the template, and it
        // defaults to "RU" when neither country lookup matches.
        if (gameId != null && gameId.indexOf("[COUNTRY]") >= 0)
        {
            String countryCode = getCountryCode("RU");
            gameId = replaceTag(gameId, "[COUNTRY]", countryCode);
        }
        String userAgent = SettingsLoader.getString("SMSSCRUSRAGNT");
        try
        {
            if (userAgent.startsWith("JADPRP-"))
            {
                userAgent = ZZZ.getProperty(userAgent.substring("JADPRP-".length()).trim());
                if (userAgent == null)
                    userAgent = "NULL";
            }
        }
        catch (Throwable t)
        {
            userAgent = "NULL";
        }
        // A null or blank name becomes "EMPTY", and any other name is trimmed, so "  ab " gives
        // "ab".
        if (playerName == null || playerName.trim().length() < 1)
            playerName = "EMPTY";
        else
            playerName = playerName.trim();
        String tagged = replaceTag(prefix, "[PROV_GAME_ID]", gameId);
        String result = replaceTag(tagged, "[USER_AGENT]", userAgent);
        result = replaceTag(result, "[SCORE]", "" + score);
        result = replaceTag(result, "[NAME]", "" + playerName);
        // Removing [CRC32] shows whether the template contains the tag at all. If it does, the
        // checksum is taken over the text with the tag removed and written where the tag stood.
        // For example, "[SCORE]-[CRC32]" with score 50 hashes "50-" and yields "50-" followed by
        // that checksum.
        String withoutCrc = replaceTag(result, "[CRC32]", "");
        if (!withoutCrc.equals(result))
            result = replaceTag(result, "[CRC32]", Checksum.calculate(withoutCrc));
        return result;
    }

    /**
     * Replaces every occurrence of tag, searching from the start of the current text each time. A
     * null source gives null, a null tag returns an unchanged copy, and a null replacement counts
     * as empty. For example, replaceTag("a[X]b[X]", "[X]", "1") gives "a1b1". An exception stops
     * the loop and returns the text as replaced so far.
     */
    private static String replaceTag(String source, String tag, String replacement)
    {
        String result;
        if (source == null)
        {
            result = null;
        }
        else
        {
            result = new String(source);
            if (tag != null)
            {
                String safeReplacement;
                if (replacement == null)
                    safeReplacement = "";
                else
                    safeReplacement = replacement;
                try
                {
                    int idx;
                    while ((idx = result.indexOf(tag)) >= 0)
                    {
                        String before = result.substring(0, idx);
                        String after = result.substring(idx + tag.length());
                        result = before + safeReplacement + after;
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        return result;
    }    

    /**
     * Start-up, run once before `initialized` is set. While it runs, paint() shows only the splash
     * images chosen through `state`. Each splash is held for at least ZZZ.splashMs, timed
     * from when it was first drawn.
     */
    static void initGame()
    {
        state = 2;

        ZZZ.engine.redraw();
        savedObjects[0] = MenuController.counters;

        // adEnabled needs isEmulator() as well as both settings; isEmulator() is true only once
        // nextId() has advanced idCounters[1].
        adEnabled = isEmulator() && SettingsLoader.getBoolean("WAP", false) && SettingsLoader.getBoolean("SSAD", false);

        long splashStartTime = System.currentTimeMillis();

        splashImage = SpritePack.loadImage("prov");
        // A "prov" image found means state 2, which paint() draws on the ProvColor background.
        // Otherwise the "jalrorel" image is shown in state 1 on white.
        if (splashImage != null)
        {
            state = 2;
        }
        else
        {
            splashImage = SpritePack.loadImage("jalrorel");
            state = 1;
            // With no splash image at all, a start time of zero makes the later elapsed time far
            // larger than splashMs, so no hold is added.
            if (splashImage == null)
                splashStartTime = 0L;
            // SettingsLoader.widthKey, later the key in verifyLicense(), is set only on this path
            // without a provider image: a third of WWW, or of the screen width when WWW reads as
            // 0. A 240-pixel screen gives 80.
            if (SettingsLoader.getInt("WWW", 0) == 0)
                SettingsLoader.widthKey = TouchControls.getWidth() / 3;
            else
                SettingsLoader.widthKey = SettingsLoader.getInt("WWW", 0) / 3;
        }

        ZZZ.engine.redraw();
        if (adEnabled)
        {
            initAds();
        }

        // Fonts load while the first splash is on screen; smallFont is loaded in every case, and
        // font is either that same object or its own "font_" set.
        BitmapFont.useSystemFont = SettingsLoader.getBoolean("defaultFont", false);
        smallFont = BitmapFont.load("fnta_", 0, 3);
        smallFont.color = 0xff55;
        if (SettingsLoader.getBoolean("minusFont", false))
        {
            font = smallFont;
        }
        else
        {
            font = BitmapFont.load("font_", 0, 3);
            font.color = 0xffffaa;
        }

        boldFont = BitmapFont.load("fntb_", 0, 1);
        boldFont.color = 0x88ff33;

        // Level.usePacks is the inverse of noArtefact, and the control-scheme flags take their
        // default from defAltCtrl; loadGame() below can replace the control flags with saved
        // values.
        Level.usePacks = !SettingsLoader.getBoolean("noArtefact", false);
        TouchControls.dpadMode = LevelController.paused = SettingsLoader.getBoolean("defAltCtrl", false);
        scoringMode = SettingsLoader.getBoolean("isScoringMode", false);
        httpConnect = SettingsLoader.getBoolean("isHttpConnect", true);

        // smsConfig has to be decided before loadGame(), because the saved record holds smsSent
        // only when smsConfig is non-null.
        if (scoringMode && SettingsLoader.getRaw("BG_SMSN") != null && SettingsLoader.getRaw("BG_SMSP") != null)
        {
            smsConfig = new String[] {
                    SettingsLoader.getRaw("BG_SMSN"), SettingsLoader.getRaw("BG_SMSP"), SettingsLoader.getRaw("BG_SMSQ")
                };
        }

        // Loading comes before the menus are built, so the Continue item and the option selections
        // reflect the saved values.
        loadGame();

        if (adEnabled)
            ZZZ.gcAndSleep(20L);

        // setSavedFlag() builds the main menu, and the next two calls build the difficulty, mode,
        // language and options menus.
        setSavedFlag(hasSavedGame);
        buildMenus();
        buildOptionsMenu();

        // A provider splash is still on screen. Hold it out its full time, then show "prov2", or
        // "jalrorel" if that is missing, and restart the timer.
        if (state == 2)
        {
            // splashStartTime now holds how long the provider splash has been shown, and the wait
            // tops that up to ZZZ.splashMs. If neither prov2 nor jalrorel loads, state stays 0 and
            // splashStartTime keeps this duration, so the later check sees a huge elapsed time and
            // skips its hold.
            splashStartTime = System.currentTimeMillis() - splashStartTime;
            if (splashStartTime < ZZZ.splashMs)
                ZZZ.gcAndSleep(ZZZ.splashMs - splashStartTime);
            state = 0;
            splashImage = SpritePack.loadImage("prov2");
            if (splashImage == null)
                splashImage = SpritePack.loadImage("jalrorel");
            if (splashImage != null)
            {
                state = 1;
                ZZZ.engine.redraw();
                splashStartTime = System.currentTimeMillis();
            }
        }

        // Game assets load while the second splash is on screen; LevelController.topBarHeight is
        // taken from the height of the gBarLU image.
        Effect.loadTable();
        SpritePack gamePack = new SpritePack("gameBack.pack");
        LevelController.topBarHeight = gamePack.getImage("gBarLU").getHeight();
        barSprite = gamePack.getImage("bar");
        lineSprite = gamePack.getImage("line");
        SpritePack.setTint(-158, -39, -42, false);
        backSprite = gamePack.getImage("back2");

        // Only the part of splashMs that the loading above did not use is waited out; for example,
        // with splashMs 2000 and 1500 ms of loading, 500 ms remain.
        long elapsed = System.currentTimeMillis() - splashStartTime;
        if (elapsed < ZZZ.splashMs)
            ZZZ.gcAndSleep(ZZZ.splashMs - elapsed);

        state = 0;
        splashImage = SpritePack.loadImage("spl");

        // Without an "spl" image, a screen-sized image is built by tiling backSprite from the
        // top-left corner, so the state 3 redraw still fills the screen.
        if (splashImage == null)
        {
            splashImage = GameImage.create(TouchControls.screenWidth, TouchControls.screenHeight);
            GameGraphics gfx = splashImage.getGraphics();
            for (int y = 0; y < TouchControls.screenHeight; y += backSprite.getHeight())
                for (int x = 0; x < TouchControls.screenWidth; x += backSprite.getWidth())
                    gfx.drawImage(backSprite, x, y, 20);
        }

        state = 3;
        ZZZ.engine.redraw();

        // After the single state 3 redraw the image reference is cleared, and soundStartTime times
        // the final hold from this point.
        splashImage = null;
        ZZZ.gcAndSleep(100L);
        long soundStartTime = System.currentTimeMillis();

        // The default list has one file for each of the nine track indexes.
        if (!SettingsLoader.getBoolean("snd_alt", false))
        {
            soundNames = (new String[] {
                "/maintheme", "/wingame", "/gameover", "/winlevel", "/shot", "/disapear", "/fault", "/bonus", "/track"
            });
        }
        else
        {
            soundNames = (new String[] {
                "/maintheme", "/fault", "/shot", "/disapear"
            });
            // With snd_alt, the nine track roles share four files: win, level-win, game-over and
            // fault play "/fault"; shot plays "/shot"; and disappear, bonus and loop play
            // "/disapear".
            trackMain = 0;
            trackFault = trackLevelWin = trackGameOver = trackWin = 1;
            trackShot = 2;
            trackLoop = trackBonus = trackDisappear = 3;
        }

        initSound();

        // loadGame() has already set startState to 17, so without a language list the sound
        // question is prepared here and shown first. With a language list, state 26 asks for the
        // language first and prepares the sound question itself.
        if (SettingsLoader.languages != null)
            startState = 26;
        else if (startState == 17)
            MenuController.showText("strSndTitle", BitmapFont.format(SettingsLoader.getString("strSndQuest"), new Object[] {
                ZZZ.version
            }), "strNo", "strYes");
        state = startState;

        // initialized is set last, after this hold, so paint() and update() switch to the game
        // screens only once everything above exists.
        elapsed = System.currentTimeMillis() - soundStartTime;
        if (elapsed < ZZZ.splashMs)
            ZZZ.gcAndSleep(ZZZ.splashMs - elapsed);
        initialized = true;
    }

    /**
     * Sets the loading-bar percentage, redrawing at most once per 512 ms window, with times
     * compared after a right shift by 9. Calls at 1100 ms and 1200 ms both shift to 2, so the
     * second changes nothing. A value of 101 always redraws, at 100%, and then hides the bar.
     */
    static void setProgress(int value)
    {
        long currentTime = System.currentTimeMillis();
        // Every call refreshes ZZZ.lastTickTime, including calls whose value is not stored.
        ZZZ.lastTickTime = currentTime;
        // -1 hides the bar at once without a redraw; the next paint() shows the current screen
        // again.
        if (value == -1)
        {
            progress = value;
        }
        else if ((currentTime >> 9 > lastProgressTime >> 9) || (value == 101))
        {
            lastProgressTime = currentTime;
            progress = value > 100 ? 100 : value;
            if (value != -1)
                ZZZ.engine.redraw();
            if (value > 100)
            {
                // After the 100% frame has been drawn the bar is hidden, so the next paint() goes
                // back to the current screen.
                progress = -1;
                ZZZ.gcAndSleep(50L);
            }
        }
    }

    /**
     * Starts or stops music. `track` -1 resets the player and sets lastLoopCount to 1. From then on
     * a track starts only when SoundPlayer.isSupported() is false, until a call made while
     * lastLoopCount is -1.
     */
    static void playSound(int track, int loopCount)
    {
        try
        {
            // playSound(trackMain, -1) is the common call. Loop count -1 stores -1 back into
            // lastLoopCount, so the next call can play again.
            if (track == -1)
            {
                soundManager.reset();
                lastLoopCount = 1;
            }
            else if (lastLoopCount == -1)
            {
                // When isSupported() is true, the player is reset before a new track starts. For
                // example, after playSound(trackShot, 1) lastLoopCount is 1, and a later
                // playSound(trackMain, -1) plays only if isSupported() is false.
                if (SoundPlayer.isSupported() == true)
                    soundManager.reset();
                soundManager.play(track, loopCount);
                lastLoopCount = loopCount;
            }
            else if (SoundPlayer.isSupported() == false)
            {
                soundManager.play(track, loopCount);
                lastLoopCount = loopCount;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the SMS question and moves to state 22 with returnState 4. With needsNickname true,
     * the score message is built from SMS_PREFIX in the style chosen by SMS_ALT_PREFIX; with
     * false, the smsConfig number, text and prompt are used.
     */
    private static void showSmsPrompt(int scoreId, String playerName, boolean needsNickname)
    {
        int smsStyle;
        smsEnabled = needsNickname;
        if (smsEnabled)
        {
            // Styles 0 and 1 append Checksum.calculate() of the text built so far. With SMS_PREFIX
            // "Z" and score 120, style 0 sends "Z120++" plus its checksum and style 1 sends "Z
            // zoom 120 " plus its checksum. A style outside 0 to 2 sends "Z120++" with no
            // checksum.
            String scorePrefix = SettingsLoader.getString("SMS_PREFIX") + scoreId + '+' + '+';
            smsStyle = SettingsLoader.getInt("SMS_ALT_PREFIX", 0);
            switch (smsStyle)
            {
                // Checksum appended to the plain prefix
                case 0:
                {
                    scorePrefix = scorePrefix + Checksum.calculate(scorePrefix);
                    break;
                }

                // Checksum appended to the " zoom " form
                case 1:
                {
                    scorePrefix = SettingsLoader.getString("SMS_PREFIX") + " zoom " + scoreId + " ";
                    scorePrefix = scorePrefix + Checksum.calculate(scorePrefix);
                    break;
                }

                // Template with tags
                case 2:
                {
                    // Style 2 is the only one that puts playerName into the message, through the
                    // [NAME] tag of buildSmsText().
                    scorePrefix = buildSmsText(SettingsLoader.getString("SMS_PREFIX"), scoreId, playerName);
                    break;
                }
            }

            smsText = scorePrefix;
            smsNumber = SettingsLoader.getString("SMS_NUM");
            MenuController.showText("mnuScore", BitmapFont.format(SettingsLoader.getString("SMS_STR"), new Object[] {
                    SettingsLoader.getString("SMS_COST")
                }), "strYes", "strNo");
        }
        else if (smsConfig != null)
        {
            // The smsConfig prompt reuses smsNumber and smsText, so state 22 sends whichever
            // message was set last. When neither branch runs, no new text is shown but the state
            // still becomes 22.
            smsNumber = smsConfig[0];
            smsText = smsConfig[1];
            MenuController.showText("_", smsConfig[2], "strYes", "strNo");
        }
        state = 22;
        returnState = 4;
    }

    /**
     * Draws one frame from the shared state: splash images before initialization, then the loading
     * bar while progress is 0 or more, and otherwise the screen for state. States without a case
     * in the switch draw nothing there. The upload bar and the ad banner are drawn last, over
     * everything else.
     */
    static void paint(GameGraphics gfx)
    {

        if (!initialized)
        {
            switch (state)
            {
                case 1:
                case 2:
                case 3:
                {
                    if (splashImage != null)
                    {
                        // State 2 fills with the ProvColor setting, white by default, and states 1
                        // and 3 fill with white, before the image is drawn at the screen midpoint.
                        GameGraphics.setColor(state == 2 ? SettingsLoader.getInt("ProvColor", 0xffffff) : 0xFFFFFF);
                        gfx.fillRect(0, 0, TouchControls.screenWidth, TouchControls.screenHeight);
                        int posX = TouchControls.screenWidth >> 1;
                        int posY = TouchControls.screenHeight >> 1;
                        gfx.drawImage(splashImage, posX, posY, 3);
                    }
                }
            }
        }
        else
        {
            // A progress value of 0 or more replaces the whole screen with tiled backSprite and
            // the bar, whatever the state.
            if (progress >= 0)
            {
                for (int y = 0; y < TouchControls.screenHeight; y += backSprite.getHeight())
                    for (int x = 0; x < TouchControls.screenWidth; x += backSprite.getWidth())
                        gfx.drawImage(backSprite, x, y, 20);
                int posX = TouchControls.screenWidth >> 1;
                // + binds tighter than >>, so posY is (screenHeight + barHeight) / 2; a 320-pixel
                // screen and a 20-pixel bar give 170.
                int posY = TouchControls.screenHeight + barSprite.getHeight() >> 1;
                gfx.drawImage(barSprite, posX, posY, 3);
                gfx.setClip(TouchControls.screenWidth - lineSprite.getWidth() >> 1, 0, lineSprite.getWidth() * progress / 100,
                    TouchControls.screenHeight);
                gfx.drawImage(lineSprite, posX, posY, 3);
                gfx.setClip(0, 0, TouchControls.screenWidth, TouchControls.screenHeight);
                smallFont.draw(gfx, progress + "%", posX, posY, 65);
            }
            else
            {
                // The dialog-style states share MenuController.paint(), while the list menus draw
                // themselves.
                switch (state)
                {
                    case 4:
                    {
                        mainMenu.paintList(gfx);
                        break;
                    }
                    case 5:
                    {
                        difficultyMenu.paintList(gfx);
                        break;
                    }
                    case 6:
                    {
                        LevelController.render(gfx);
                        break;
                    }
                    case 8:
                    case 9:
                    case 18:
                    case 10:
                    case 21:
                    case 14:
                    case 13:
                    case 17:
                    case 19:
                    case 22:
                    case 24:
                    case 25:
                    case 28:
                    case 29:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 12:
                    case 20:
                    {
                        MenuController.paint(gfx);
                        break;
                    }
                    case 15:
                    {
                        optionsMenu.paintList(gfx);
                        break;
                    }
                    case 16:
                    {
                        modeMenu.paintList(gfx);
                        break;
                    }
                    case 26:
                    case 27:
                    {
                        languageMenu.paintList(gfx);
                        break;
                    }
                }
            }
        }

        // The upload bar has no clip, so the whole of lineSprite shows under the strUpload text.
        if (uploading)
        {
            int posX = TouchControls.screenWidth >> 1;
            int posY = TouchControls.screenHeight + barSprite.getHeight() >> 1;
            gfx.drawImage(barSprite, posX, posY, 3);
            gfx.drawImage(lineSprite, posX, posY, 3);
            smallFont.draw(gfx, SettingsLoader.getString("strUpload"), posX, posY, 65);
        }
        if (adEnabled)
            SlideshowLoader.draw(gfx);
    }

    /**
     * Changing hasSavedGame rebuilds the main menu at once, so the Continue item follows the flag.
     */
    private static void setSavedFlag(boolean flag)
    {
        hasSavedGame = flag;
        buildMainMenu(hasSavedGame);
    }

    /**
     * Returns "." when isEmulator() is true and "" otherwise, whatever version is. A null version
     * allows two passes but returns "." in the first. A version of "." takes the continue, ends
     * its single pass and returns the "." already stored. Any other version returns "." at once.
     */
    private static final String dotSeparator(String version)
    {
        String result = "";
        for (int i = 0; i < (version == null ? 2 : 1); i++)
        {
            if (isEmulator())
            {
                result = ".";
                if (".".equals(version))
                    continue;
                return ".";
            }
        }
        return result;
    }

    /**
     * Undoes initialization: the ads are reset, paint() returns to its splash branch with state 0,
     * which draws nothing, and the sound player is released. If release() throws, soundManager
     * keeps its reference.
     */
    static void releaseGame()
    {
        if (adEnabled)
            SlideshowLoader.reset();

        initialized = false;
        splashImage = null;
        state = 0;
        try
        {
            soundManager.release();
            soundManager = null;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Builds the main menu. count starts at the eight possible items and drops one for each item
     * left out, so the item code below has to test the same conditions. No saved game, WAP off and
     * hsTabPresent true give six items: Play, Options, Score, Help, About and Exit. The action ids
     * are the values update() switches on in state 4.
     */
    private static void buildMainMenu(boolean withContinue)
    {
        // With ads on and SlideshowLoader in state 1, DIMG is set to "1" in the settings before
        // the WAP tests below read it.
        if (adEnabled && SlideshowLoader.getState() == 1)
        {
            try
            {
                SettingsLoader.settings.put("DIMG", "1");
            }
            catch (Exception e)
            {
            }
        }
        int count = 8;
        if (!withContinue)
            count--;
        if (!SettingsLoader.getBoolean("WAP", false) || SettingsLoader.getBoolean("DIMG", false))
            count--;
        if (!SettingsLoader.getBoolean("hsTabPresent", true))
            count--;
        int[] actions = new int[count];
        String[][] items = new String[count][];
        int j = 0;
        if (withContinue)
        {
            items[j] = new String[] {SettingsLoader.getString("mnuCont")};
            actions[(j++)] = 1;
        }
        items[j] = new String[] {SettingsLoader.getString("mnuPlay")};
        actions[(j++)] = 0;
        items[j] = new String[] {SettingsLoader.getString("mnuOptions")};
        actions[(j++)] = 7;
        if (SettingsLoader.getBoolean("hsTabPresent", true))
        {
            items[j] = new String[] {SettingsLoader.getString("mnuScore")};
            actions[(j++)] = 6;
        }
        items[j] = new String[] {SettingsLoader.getString("mnuHelp")};
        actions[(j++)] = 2;
        items[j] = new String[] {SettingsLoader.getString("mnuAbout")};
        actions[(j++)] = 3;
        if (SettingsLoader.getBoolean("WAP", false) && !SettingsLoader.getBoolean("DIMG", false))
        {
            items[j] = new String[] {SettingsLoader.getString("mnuWap")};
            actions[(j++)] = 4;
        }
        items[j] = new String[] {SettingsLoader.getString("mnuExit")};
        actions[(j++)] = 15;
        mainMenu = new MenuController(items, actions);
    }

    /**
     * One tick of the state machine, which does nothing before initialization. After it, a pending
     * pause is handled first, then the ad URL, then the case for the current state, and last the
     * banner is shown or hidden. The early returns skip that last step.
     */
    static void update()
    {
        if (initialized)
        {
            // pauseGame() has set pauseRequested. The loop below holds this thread, polling every
            // 70 ms, until resumeGame() clears isPaused.
            if (pauseRequested)
            {
                pauseRequested = false;
                while (isPaused)
                    ZZZ.sleep(70L);

                // When smreiEnabled is set, pauseGame() closed the sound player, so it is rebuilt
                // here.
                if (SettingsLoader.smreiEnabled)
                {
                    ZZZ.sleep(400L);
                    initSound();
                    ZZZ.sleep(10L);
                }
                else
                    ZZZ.sleep(100L);

                // A game interrupted by a pause goes back to the main menu, where Continue can
                // re-enter state 6 while hasSavedGame stays set.
                if (state == 6)
                {
                    state = 4;
                }
                // Menu-like states restart the main theme, which stopSound() in pauseGame() had
                // stopped.
                if (state == 4 || state == 8 || state == 9 || state == 15 || state == 27)
                    playSound(trackMain, -1);
                SettingsLoader.resetKeyStates();
                ZZZ.lastTickTime = System.currentTimeMillis();
            }
            // Touch game controls are live only in state 6 while LevelController.gameState is 2.
            TouchControls.controlsEnabled = LevelController.gameState == 2 && state == 6;
            if (adEnabled)
            {
                adBannerVisible = false;
                if (pendingUrl != null)
                {
                    ZZZ.gcAndSleep(50L);
                    // x ^ true is !x, so ZZZ.running becomes false when openUrl() returns true.
                    // The tick ends here, skipping the state switch and the banner update.
                    ZZZ.running = (TouchControls.openUrl(pendingUrl) ^ true);
                    ZZZ.gcAndSleep(500L);
                    pendingUrl = null;
                    return;
                }
            }

            switch (state)
            {
                // Main Menu
                case 4:
                {
                    if (adEnabled)
                        adBannerVisible = true;
                    if (mainMenu.updateList())
                    {
                        // Ids come from buildMainMenu(): 0 play, 1 continue, 2 help, 3 about, 4
                        // WAP, 6 scores, 7 options and 15 exit.
                        switch (mainMenu.itemIds[mainMenu.cursor])
                        {
                            case 0:
                            {
                                // An existing game has to be confirmed before it is replaced, and
                                // state 12 handles the answer.
                                if (hasSavedGame)
                                {
                                    MenuController.showText("strAlert", BitmapFont.format(SettingsLoader.getString("abortText"),
                                        new Object[] {
                                            ZZZ.version
                                        }), "strNo", "strYes");
                                    state = 12;
                                }
                                else
                                {
                                    // Marking the game as saved at once adds Continue, which then
                                    // stays available if the player backs out of the following
                                    // menus.
                                    setSavedFlag(true);

                                    // Scoring mode skips the mode menu and plays type 1 at
                                    // difficulty 1. Otherwise the mode menu comes next, and
                                    // returnState 5 sends it on to the difficulty menu.
                                    if (scoringMode)
                                    {
                                        selectedGameType = 1;
                                        difficulty = 1;
                                        state = 5;
                                    }
                                    else
                                    {
                                        state = 16;
                                        returnState = 5;
                                    }
                                    stopSound();
                                    LevelController.gameState = 6;
                                }

                                break;
                            }

                            case 1: // Continue
                            {
                                state = 6;
                                // Each move into state 6 in this file is paired with
                                // TouchControls.captureTiltOrigin().
                                TouchControls.captureTiltOrigin();
                                stopSound();
                                break;
                            }

                            case 2: // Help
                            {
                                state = 8;
                                break;
                            }

                            case 3: // About
                            {
                                // The version passes through dotSeparator(), which appends "."
                                // when isEmulator() is true.
                                MenuController.showText("mnuAbout", BitmapFont.format(SettingsLoader.getString("aboutText"),
                                    new Object[] {
                                        ZZZ.version + dotSeparator(ZZZ.version)
                                    }), "strBack", null);
                                state = 9;
                                break;
                            }

                            case 4: // To WAP portal
                            {
                                // A jadWapKey of "n/a" means the URL setting is used directly.
                                // Otherwise jadWapKey names a property holding the address, and
                                // URL is the fallback when that property is absent.
                                String gotoString = SettingsLoader.getString("jadWapKey");
                                String gotoStringUrl;
                                if (gotoString.equals("n/a"))
                                {
                                    gotoStringUrl = SettingsLoader.getString("URL");
                                }
                                else
                                {
                                    gotoStringUrl = ZZZ.getProperty(gotoString);
                                    if (gotoStringUrl == null)
                                        gotoStringUrl = SettingsLoader.getString("URL");
                                }
                                ZZZ.running = (TouchControls.openUrl(gotoStringUrl) ^ true);
                                break;
                            }

                            case 5: // Delete save-games
                            {
                                setSavedFlag(false);
                                mainMenu.cursor = 0;
                                break;
                            }

                            case 6: // High Scores
                            {
                                if (scoringMode)
                                {
                                    // Scoring mode shows the scoring address. With WAP on, a
                                    // question and Yes/No buttons are added so that state 25 can
                                    // open it; without WAP only a Back button is offered.
                                    String url = SettingsLoader.getString("strScoringWap");
                                    String urlSbl = SettingsLoader.getString("strScoringUrl");
                                    String sblPrompt = SettingsLoader.getBoolean("WAP", false) ? SettingsLoader.getString("strScoringQuest") : "";
                                    String btnMid = SettingsLoader.getBoolean("WAP", false) ? "strNo" : "strBack";
                                    String btnRight = SettingsLoader.getBoolean("WAP", false) ? "strYes" : null;

                                    // breakText wraps the address to three quarters of the screen
                                    // width. lineSeparator is "$~" for that call only and is set
                                    // back to "$" afterwards.
                                    font.lineSeparator = "$~";
                                    urlSbl = font.breakText('~' + urlSbl + '$', TouchControls.screenWidth - (TouchControls.screenWidth >> 2));
                                    font.lineSeparator = "$";

                                    String txt = BitmapFont.format(url, new Object[] {
                                        urlSbl, sblPrompt
                                    });
                                    MenuController.showText("mnuScore", txt, btnMid, btnRight);
                                    state = 25;
                                }
                                else
                                {
                                    state = 16;
                                    returnState = 13;
                                }
                                break;
                            }

                            case 7: // Settings
                            {
                                state = 15;
                                break;
                            }

                            case 15: // Exit
                            {
                                // Settings and the current game are stored before running is
                                // cleared and the tick ends.
                                saveGame();
                                ZZZ.running = false;
                                return;
                            }

                        }
                    }
                    SettingsLoader.resetKeyStates();
                    break;
                }

                case 5:
                {
                    if (adEnabled)
                        adBannerVisible = true;
                    // softFlagR selects the main menu, yet the list is still updated in this tick,
                    // and a choice made in it overrides that state.
                    if (SettingsLoader.softFlagR)
                        state = 4;

                    if (difficultyMenu.updateList())
                    {
                        selectedMode = difficultyMenu.itemIds[difficultyMenu.cursor];
                        // With returnState 13 the choice is only kept in selectedMode, and the
                        // score screen follows instead of a game.
                        if (returnState == 13)
                        {
                            state = 13;
                        }
                        else
                        {
                            difficulty = selectedMode;
                            LevelController.survivalMode = selectedGameType != 0;

                            // The control help in state 34 needs SHWCTRLHLP set and
                            // MenuController.active false. State 34 sets active, and saveGame()
                            // stores it, so the help does not come back while that stored value
                            // stays true.
                            if (SettingsLoader.getBoolean("SHWCTRLHLP", false) && !MenuController.active)
                            {
                                state = 34;
                            }
                            else
                            {
                                state = 6;
                                TouchControls.captureTiltOrigin();
                            }
                        }

                    }
                    SettingsLoader.resetKeyStates();
                    break;
                }

                // In game
                case 6:
                {
                    LevelController.update();
                    // The menu, right soft or back key leaves the game for the main menu;
                    // gameState is not changed here, and Continue re-enters state 6.
                    if (!SettingsLoader.menuKeyDown && !SettingsLoader.softFlagR && !SettingsLoader.backKeyDown)
                        break;
                    SettingsLoader.resetKeyStates();
                    state = 4;
                    stopSound();
                    // deinitGameGfx releases the level assets on leaving. stopSound() resets the
                    // player before the main theme starts.
                    if (SettingsLoader.getBoolean("deinitGameGfx", false))
                        LevelController.resetAssets();
                    playSound(trackMain, -1);
                    break;
                }

                case 16:
                {
                    if (adEnabled)
                        adBannerVisible = true;
                    if (SettingsLoader.softFlagR)
                        state = 4;

                    if (modeMenu.updateList())
                    {
                        selectedGameType = modeMenu.itemIds[modeMenu.cursor];
                        // With returnState 13 the chosen type selects which score table is shown.
                        if (returnState == 13)
                        {
                            MenuController.showScore(selectedGameType, "strMenu", httpConnect ? "strUpload" : null);
                            state = 13;
                        }
                        else
                        {
                            // difficulty takes selectedMode here, and takes it again from the
                            // difficulty menu in state 5.
                            difficulty = selectedMode;
                            LevelController.survivalMode = selectedGameType != 0;
                            state = 5;
                        }
                    }
                    SettingsLoader.resetKeyStates();
                    break;
                }

                // Help
                case 8:
                {
                    if (MenuController.updateHelp())
                        state = 4;
                    break;
                }

                case 9:
                case 18:
                {
                    if (SettingsLoader.softFlagR)
                        state = 4;
                    if (MenuController.updateMenuInput() == 2)
                        state = 4;
                    break;
                }

                // Pause Menu
                case 10:
                {
                    int action = MenuController.updateMenuInput();
                    if (action == 3 || action == 1)
                    {
                        state = 6;
                        TouchControls.captureTiltOrigin();
                    }
                    if (action == 2)
                        state = 4;
                    break;
                }

                // Game finished
                case 11:
                {
                    // Finishing a game clears the saved game, which removes Continue, and moves
                    // the cursor to the first item.
                    setSavedFlag(false);
                    mainMenu.cursor = 0;
                    // In scoring mode with SMS_ALT_PREFIX other than 2, the score SMS is offered
                    // at once with the stored name. Style 2 first goes through name entry in state
                    // 14, because only that style puts the name into the message.
                    if (scoringMode && SettingsLoader.getInt("SMS_ALT_PREFIX", 0) != 2)
                    {
                        showSmsPrompt(LevelController.totalScore, MenuController.nameBuffer, true);
                        break;
                    }
                    state = 14;
                    break;
                }

                case 12: // Abort?
                {
                    if (adEnabled)
                        adBannerVisible = true;
                    int action = MenuController.updateMenuInput();
                    // This is the same new-game set-up as a first Play from state 4, including the
                    // forced type and difficulty in scoring mode.
                    if (action == 3)
                    {
                        setSavedFlag(true);
                        mainMenu.cursor = 0;
                        if (scoringMode)
                        {
                            selectedGameType = 1;
                            difficulty = 1;
                            state = 5;
                            LevelController.gameState = 6;
                        }
                        else
                        {
                            state = 16;
                            returnState = 5;
                            LevelController.gameState = 6;
                        }
                        stopSound();
                    }
                    else if (action == 2 || action == 1)
                    {
                        state = 4;
                        playSound(trackMain, -1);
                    }
                    break;
                }

                // High scores
                case 13:
                {
                    if (SettingsLoader.softFlagR)
                        state = 4;
                    int menuAction = MenuController.updateMenuInput();
                    if (menuAction == 2)
                        state = 4;
                    if (menuAction == 3)
                    {
                        // The score address takes the form
                        // hs.URL?game_id=..&table=..&top_count=20, with the quest table when
                        // MenuController.highScoreSlot is 0 and the survival table otherwise.
                        String hsQuery = SettingsLoader.getString("hs.URL") + "?" + "game_id=" + SettingsLoader.getString("gameID") + "&" + "table=" + (MenuController.highScoreSlot == 0 ? SettingsLoader.getString("hs.tab.qst") : SettingsLoader.getString("hs.tab.sur")) + "&top_count=20";
                        // record_id is added once an upload has stored a player id other than -1,
                        // and system is added when YC-sys is not blank.
                        if (SettingsLoader.getInt("hs.playerID", -1) != -1)
                            hsQuery = hsQuery + "&record_id=" + SettingsLoader.getString("hs.playerID");
                        String system = SettingsLoader.getRaw("YC-sys");
                        if (system != null && system.trim().length() > 0)
                            hsQuery = hsQuery + "&system=" + system;
                        ZZZ.running = (TouchControls.openUrl(hsQuery) ^ true);
                    }
                    break;
                }

                case 14: // Enter name
                {
                    // Name entry completes only with a non-empty name, and saveGame() then stores
                    // that name with the rest of the record.
                    if (MenuController.updateNameEntry() == 2 && MenuController.nameBuffer != null && MenuController.nameBuffer.length() > 0)
                    {
                        saveGame();
                        if (!scoringMode)
                        {
                            // Outside scoring mode, an httpScoring address together with
                            // httpConnect leads to the upload question in state 32; otherwise the
                            // score goes straight into the local table and the table is shown.
                            if (SettingsLoader.getString("httpScoring").length() != 0 && httpConnect)
                            {
                                MenuController.showText("strWarning", BitmapFont.format(SettingsLoader.getString("hs.qst"),
                                    new Object[] {
                                        ZZZ.version
                                    }), "strNo", "strYes");
                                state = 32;
                            }
                            else
                            {
                                MenuController.showScore(LevelController.survivalMode ? 1 : 0, "strMenu",
                                    httpConnect ? "strUpload" : null);
                                MenuController.addScore(MenuController.nameBuffer, LevelController.totalScore);
                                state = 13;
                                playSound(trackMain, -1);
                            }
                        }
                        else
                            showSmsPrompt(LevelController.totalScore, MenuController.nameBuffer, true);
                    }
                    break;
                }

                case 15: // Options
                {
                    if (adEnabled)
                        adBannerVisible = true;
                    if (SettingsLoader.softFlagR)
                        state = 4;
                    if (optionsMenu.updateList())
                    {
                        switch (optionsMenu.itemIds[optionsMenu.cursor])
                        {
                            case 0: // Sound on/off
                            {
                                optionsMenu.advanceSelection();
                                if (optionsMenu.getSelection(0) != 0)
                                {
                                    SoundPlayer.enabled = true;
                                    playSound(trackMain, -1);
                                }
                                else
                                {
                                    stopSound();
                                    SoundPlayer.enabled = false;
                                }
                                break;
                            }

                            case 1: // Ctrl scheme
                            {
                                optionsMenu.advanceSelection();
                                // LevelController.paused and TouchControls.dpadMode are set
                                // together here, as in initGame() and loadGame().
                                boolean v = optionsMenu.getSelection(1) != 0;
                                LevelController.paused = v;
                                TouchControls.dpadMode = v;
                                break;
                            }

                            case 2: // Effect on/off
                            {
                                optionsMenu.advanceSelection();
                                Effect.enabled = optionsMenu.getSelection(2) != 0;
                                break;
                            }

                            case 3: // Language
                            {
                                state = 27;
                                break;
                            }

                            case 4: // Accelerometer
                            {
                                optionsMenu.advanceSelection();
                                TouchControls.tiltEnabled = optionsMenu.getSelection(4) != 0;
                                break;
                            }

                            case 15: // Back
                            {
                                state = 4;
                                break;
                            }
                        }
                    }
                    SettingsLoader.resetKeyStates();
                    break;
                }

                case 17: // Enable sound at first launch
                {
                    int result = MenuController.updateMenuInput();
                    if (result == 3)
                    {
                        SoundPlayer.enabled = true;
                        // The options selection is set to match, so the sound item shows the
                        // answer given here.
                        optionsMenu.setSelection(0, SoundPlayer.enabled ? 1 : 0);
                        playSound(trackMain, -1);
                        state = 4;
                    }
                    else if (result == 2)
                    {
                        SoundPlayer.enabled = false;
                        optionsMenu.setSelection(0, SoundPlayer.enabled ? 1 : 0);
                        state = 4;
                    }
                    break;
                }

                case 19:
                {
                    int action = MenuController.updateMenuInput();
                    if (action == 2)
                    {
                        // A send happens only when the SMS setting is on and SmsSender supports
                        // it. Its result is not kept, and the screen returns to returnState either
                        // way.
                        if (SettingsLoader.getBoolean("SMS", false) && SmsSender.isSupported())
                            SmsSender.sendSms(smsNumber, smsText);
                        state = returnState;
                    }
                    else if (action == 3 && state == 19)
                        state = returnState;

                    // A return to state 18 first loads the About text, this time with a mnuWap
                    // button.
                    if (state == 18)
                        MenuController.showText("mnuAbout", BitmapFont.format(SettingsLoader.getString("aboutText"),
                            new Object[] {
                                ZZZ.version
                            }), "mnuWap", null);
                    break;
                }

                case 21:
                    if (MenuController.updateMenuInput() == 2)
                        state = 4;
                    break;

                case 22: // SMS prompt
                {
                    int action = MenuController.updateMenuInput();
                    if (action == 2)
                    {
                        if (SettingsLoader.getBoolean("SMS", false) && SmsSender.isSupported())
                        {
                            state = 23;
                            smsOk = SmsSender.sendSms(smsNumber, smsText);
                            // Only the smsConfig message, sent while smsEnabled is false, sets
                            // smsSent, and saving the record keeps the offer from coming back.
                            if (!smsEnabled && smsOk)
                            {
                                smsSent = true;
                                saveGame();
                            }
                        }
                    }
                    else if (action == 3)
                    {
                        // After the score prompt, the smsConfig offer follows unless there is
                        // none, it has already been sent, or the prompt just answered was that
                        // offer.
                        if (smsConfig == null || !smsEnabled || smsSent)
                            state = 4;
                        else
                            showSmsPrompt(0, null, false);
                    }
                    break;
                }

                case 23: // Show SMS result
                {
                    // The result text is set and the state moves on in the same tick, so this case
                    // runs only once per send.
                    MenuController.showText("mnuScore", BitmapFont.format(SettingsLoader.getString(smsOk ? "SMS_OK" : "SMS_FAULT"),
                        new Object[] {
                            ZZZ.version
                        }), "strOK", null);
                    state = 24;
                    break;
                }

                case 24:
                {
                    if (MenuController.updateMenuInput() == 2)
                    {
                        if (smsConfig == null || !smsEnabled || smsSent)
                            state = 4;
                        else
                            showSmsPrompt(0, null, false);
                    }
                    break;
                }

                case 25:
                {
                    // Show scoring URL
                    int action = MenuController.updateMenuInput();
                    if (action == 2)
                        state = 4;
                    if (action == 3 && SettingsLoader.getBoolean("WAP", false))
                    {
                        ZZZ.running = (TouchControls.openUrl(SettingsLoader.getString("strScoringUrl")) ^ true);
                        state = 4;
                    }
                    break;
                }

                case 26: // Language selection at first launch
                case 27: // Language selection
                {
                    if (adEnabled)
                        adBannerVisible = state == 27;
                    if (languageMenu.updateList())
                    {
                        // The chosen language id reloads the strings, and every menu is rebuilt so
                        // that its labels follow the new language.
                        SettingsLoader.load(null, languageMenu.itemIds[languageMenu.cursor]);
                        setSavedFlag(hasSavedGame);
                        buildMenus();
                        buildOptionsMenu();
                        // At first launch the sound question comes next; from the options menu,
                        // control returns to the options menu.
                        if (state == 26)
                        {
                            MenuController.showText("strSndTitle", BitmapFont.format(SettingsLoader.getString("strSndQuest"),
                                new Object[] {
                                    ZZZ.version
                                }), "strNo", "strYes");
                            state = 17;
                        }
                        else
                        {
                            state = 15;
                        }
                    }
                    SettingsLoader.resetKeyStates();
                    break;
                }

                case 28:
                {
                    int action = MenuController.updateMenuInput();
                    if (action == 2)
                    {
                        // BLSAddQuery set to 1 adds a second confirmation in state 35 before
                        // anything is sent.
                        if (SettingsLoader.getInt("BLSAddQuery", 0) == 1)
                        {
                            String query = BitmapFont.format(SettingsLoader.getString("lifePlusAddQuery"), new Object[] {
                                    lifePlusCost
                                });
                            MenuController.showText("lifePlusTitle", query, "strNo", "strYes");
                            state = 35;
                            break;
                        }
                        String title = sblText;
                        // When the HC-MP-suffix property exists, it is appended after a space.
                        String message = ZZZ.getProperty("HC-MP-suffix") != null
                            ? title + " " + ZZZ.getProperty("HC-MP-suffix") : title;
                        smsOk = SmsSender.sendSms(sblNumber, message);
                        state = 31;
                    }
                    else if (action == 3)
                    {
                        state = 6;
                        TouchControls.captureTiltOrigin();
                    }
                    break;
                }

                case 29:
                    if (MenuController.updateMenuInput() == 2)
                    {
                        state = 6;
                        TouchControls.captureTiltOrigin();
                    }
                    break;

                case 30: // SBL
                {
                    if (SettingsLoader.getBoolean("SMS", false) && SettingsLoader.getBoolean("isGameSBL", false))
                    {
                        // sbl_smsc lists operator prefixes separated by '|'. A value of "n/a"
                        // counts as absent, and then a single number, text and cost are used for
                        // any operator.
                        String sblNumbers = (String) SettingsLoader.settings.get("sbl_smsc");
                        if (sblNumbers != null && sblNumbers.equals("n/a"))
                            sblNumbers = null;
                        String operator = null;
                        try
                        {
                            operator = ZZZ.getOperator();
                        }
                        catch (Throwable t)
                        {
                        }
                        int sblMatch;
                        if (sblNumbers == null)
                        {
                            sblNumber = SettingsLoader.getString("sbln");
                            sblText = SettingsLoader.getString("sblt");
                            // Style 2 passes the extra-life text through buildSmsText() with score
                            // 0 and an empty name, which becomes "EMPTY".
                            if (SettingsLoader.getInt("SMS_ALT_PREFIX", 0) == 2)
                                sblText = buildSmsText(SettingsLoader.getString("sblt"), 0, "");
                            lifePlusCost = SettingsLoader.getString("lifePlusCost");
                            sblMatch = 1;
                        }
                        else
                        {
                            // numbers, titles and costs run parallel to prefixes: entry i is used
                            // when the operator starts with prefix i, so each list needs an entry
                            // at every index that can match.
                            String[] prefixes = SettingsLoader.splitString(sblNumbers, '|');
                            String[] numbers = SettingsLoader.splitString(SettingsLoader.getString("sbln"), '|');
                            String[] titles = SettingsLoader.splitString(SettingsLoader.getString("sblt"), '|');
                            String[] costs = SettingsLoader.splitString(SettingsLoader.getString("lifePlusCost"), '|');
                            // Without an operator no prefix can match, so the offer is skipped and
                            // play resumes.
                            if (operator == null)
                            {
                                state = 6;
                                TouchControls.captureTiltOrigin();
                                return;
                            }
                            if (operator.startsWith("+"))
                                operator = operator.substring(1);
                            sblMatch = 0;
                            // The loop does not stop at a match, so the last matching prefix wins.
                            // With prefixes "7|79" and operator "791", index 1 is used.
                            for (int i = 0; i < prefixes.length; i++)
                                if (operator.startsWith(prefixes[i]))
                                {
                                    sblNumber = numbers[i];
                                    sblText = titles[i];
                                    lifePlusCost = costs[i];
                                    sblMatch = 1;
                                }
                        }
                        if (sblMatch != 0)
                        {
                            String query = BitmapFont.format(SettingsLoader.getString("lifePlusText"), new Object[] {
                                    lifePlusCost
                                });
                            MenuController.showText("lifePlusTitle", query, "strYes", "strNo");
                            state = 28;
                        }
                        else
                        {
                            state = 6;
                            TouchControls.captureTiltOrigin();
                        }
                    }
                    else
                    {
                        state = 6;
                        TouchControls.captureTiltOrigin();
                    }
                    break;
                }

                case 31:
                    // A failed send shows lifePlusFailed and waits in state 29. A successful one
                    // adds lifePlusN lives, 1 by default, and resumes play.
                    if (!smsOk)
                    {
                        String query = BitmapFont.format(SettingsLoader.getString("lifePlusFailed"), new Object[] {
                                ZZZ.version
                            });
                        MenuController.showText("lifePlusTitle", query, "strOK", null);
                        state = 29;
                    }
                    else
                    {
                        LevelController.lives += SettingsLoader.getInt("lifePlusN", 1);
                        state = 6;
                        TouchControls.captureTiltOrigin();
                    }
                    break;

                case 32:
                {
                    int action = MenuController.updateMenuInput();
                    if (action == 3 || action == 1)
                    {
                        int[] ranking = null;
                        try
                        {
                            // Any exception from StatsReporter.report() leaves ranking null, which
                            // is shown as hs.fail and is not saved.
                            ranking = StatsReporter.report(SettingsLoader.getString("gameID"),
                                SettingsLoader.getString("httpScoring"), SettingsLoader.getString(selectedGameType == 0 ? "hs.tab.qst"
                                    : "hs.tab.sur"), MenuController.nameBuffer, LevelController.totalScore,
                                    SettingsLoader.getRaw("YC-sys"));
                        }
                        catch (Exception e)
                        {
                        }
                        String query;
                        if (ranking == null)
                            query = SettingsLoader.getString("hs.fail");
                        else
                        {
                            // A ranking[0] of -1 selects hs.outside; otherwise hs.inside is
                            // formatted with ranking[3], ranking[2] and ranking[1], in that order.
                            if (ranking[0] == -1)
                            {
                                query = BitmapFont.format(SettingsLoader.getString("hs.outside"), new Object[] {
                                        new Integer(ranking[0])
                                    });
                            }
                            else
                            {
                                query = BitmapFont.format(SettingsLoader.getString("hs.inside"), new Object[] {
                                        new Integer(ranking[3]), new Integer(ranking[2]), new Integer(ranking[1])
                                    });
                            }
                            // ranking[0] is stored as hs.playerID even when it is -1, in which
                            // case state 13 leaves record_id out of its address.
                            SettingsLoader.settings.put("hs.playerID", "" + ranking[0]);
                            saveGame();
                        }
                        MenuController.showText("strWarning", BitmapFont.format(query, new Object[] {
                                ZZZ.version
                            }), "strOK", null);
                        state = 33;
                    }
                    else if (action == 2)
                    {
                        MenuController.showScore(LevelController.survivalMode ? 1 : 0, "strMenu",
                            httpConnect ? "strUpload" : null);
                        MenuController.addScore(MenuController.nameBuffer, LevelController.totalScore);
                        state = 13;
                        playSound(trackMain, -1);
                    }
                    break;
                }

                case 33:
                {
                    int action = MenuController.updateMenuInput();
                    // Closing the upload result adds the score to the local table, as skipping the
                    // upload in state 32 does.
                    if (action == 2 || action == 1)
                    {
                        MenuController.showScore(LevelController.survivalMode ? 1 : 0, "strMenu",
                            httpConnect ? "strUpload" : null);
                        MenuController.addScore(MenuController.nameBuffer, LevelController.totalScore);
                        state = 13;
                        playSound(trackMain, -1);
                    }
                    break;
                }

                case 34:
                {
                    if (MenuController.updateHelp())
                    {
                        state = 6;
                        // active is set once the help has been seen, and saveGame() keeps it in
                        // the record.
                        MenuController.active = true;
                        TouchControls.captureTiltOrigin();
                    }
                    SettingsLoader.resetKeyStates();
                    break;
                }

                case 35:
                {
                    int action = MenuController.updateMenuInput();
                    if (action == 2)
                    {
                        state = 6;
                        TouchControls.captureTiltOrigin();
                    }
                    else if (action == 3)
                    {
                        String title = sblText;
                        String message = ZZZ.getProperty("HC-MP-suffix") != null
                            ? title + " " + ZZZ.getProperty("HC-MP-suffix") : title;
                        smsOk = SmsSender.sendSms(sblNumber, message);
                        state = 31;
                    }
                    break;
                }
            }
        }
        // uploading is cleared at the end of every tick that reaches this point.
        uploading = false;

        // The banner follows adBannerVisible, which the state cases above set during this tick.
        if (adEnabled)
            if (adBannerVisible)
                SlideshowLoader.show();
            else
                SlideshowLoader.hide();
    }

    /**
     * Writes the settings, and the current game when hasSavedGame is set, as record 1 of "cfgZZ2".
     * loadGame() reads the same fields in the same order, so any change to the layout has to be
     * made in both. An exception is printed and that save is lost.
     */
    static void saveGame()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.open("cfgZZ2", true);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeBoolean(SoundPlayer.enabled);
            out.writeInt(difficulty);
            out.writeBoolean(LevelController.paused);
            out.writeBoolean(LevelController.survivalMode);
            out.writeBoolean(Effect.enabled);
            out.writeBoolean(TouchControls.tiltEnabled);
            out.writeUTF(MenuController.nameBuffer);
            out.writeBoolean(hasSavedGame);
            out.writeInt(SettingsLoader.getInt("hs.playerID", -1));
            out.writeBoolean(MenuController.active);
            // smsSent is written only when smsConfig exists, and loadGame() uses the same test, so
            // both need the same smsConfig state for the later fields to line up.
            if (smsConfig != null)
                out.writeBoolean(smsSent);
            if (hasSavedGame)
            {
                out.writeInt(LevelController.totalScore);
                out.writeInt(LevelController.levelScore);
                out.writeInt(LevelController.stepMultiplier);
                out.writeInt(LevelController.lives);
                out.writeInt(LevelController.bonusCount);
                out.writeInt(LevelController.coinsCollected);
                out.writeInt(LevelController.explosionCount);
                out.writeInt(LevelController.ballsDestroyed);
                out.writeInt(LevelController.comboCount);
                out.writeInt(LevelController.wrongShots);
                out.writeInt(LevelController.chainTotal);
                out.writeInt(LevelController.fillPercent);
                out.writeInt(LevelController.colorCount);
                out.writeInt(LevelController.level);
                out.writeInt(LevelController.survivalPath);
                // The chain queue is written as five kinds padded with -1; two queued chains give
                // kind0, kind1, -1, -1, -1, and chains past the fifth are not written.
                for (int i = 0; i < 5; i++)
                {
                    out.writeInt(i < Chain.queue.size() ? ((Chain) Chain.queue.elementAt(i)).kind : -1);
                }
            }
            byte[] data = buffer.toByteArray();
            // An empty store gets a new record; otherwise record 1 is overwritten with the whole
            // new layout.
            if (store.getCount() != 0)
                store.writeRecord(1, data, 0, data.length);
            else
                store.append(data, 0, data.length);
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (store != null)
                ZZZ.sleep(10L);
        }
    }

    /**
     * Pauses at most once: a call made while isPaused is set, or before initialization, returns at
     * once. Otherwise it stops sound, sends a running game back to the menu, and flags update() to
     * wait for resumeGame().
     */
    public static void pauseGame()
    {
        if (!initialized || isPaused)
            return;
        isPaused = true;
        pauseRequested = true;
        if (ZZZ.running)
        {
            ZZZ.sleep(50L);
            stopSound();
            // With smreiEnabled set, the player is released completely. update() builds a new one
            // after the pause.
            if (SettingsLoader.smreiEnabled)
                closeSound();
            // A running game becomes the main menu here as well, so the resumed update() finds
            // state 4.
            if (state == 6)
                state = 4;
            SettingsLoader.resetKeyStates();
        }
    }

    /**
     * Clearing isPaused releases the waiting loop in update(); the key states are reset so that
     * input made during the pause is dropped.
     */
    public static void resumeGame()
    {
        if (!initialized)
            return;
        isPaused = false;
        SettingsLoader.resetKeyStates();
    }

    /**
     * Returns idCounters[1] as a decimal string, then increments it, so the first call returns
     * seedValue. After any call the two counters differ, and isEmulator() returns true.
     */
    public static final String nextId()
    {
        return idCounters[1]++ + "";
    }

    /**
     * Configures the SlideshowLoader banner. SSADURL is kept only if it starts with "http". The
     * last argument is 1, or, when both the scarab and title images load, title height plus a
     * fifth of scarab height plus 1: 40 and 100 give 61. PORT_ID and PROD_ID have to parse as
     * integers, because a NumberFormatException is not caught here.
     */
    private static final void initAds()
    {
        String url = SettingsLoader.getString("SSADURL");
        if (url != null && !url.startsWith("http"))
            url = null;
        int i = 1;
        try
        {
            GameImage scarab = SpritePack.loadImage("scarab");
            if (scarab != null)
            { 
                GameImage title = SpritePack.loadImage("title");
                if (title != null)
                {
                    int titlesNumY = title.getHeight();
                    i = titlesNumY + (scarab.getHeight() / 5) + 1;
                }
            }
            ZZZ.gcAndSleep(20L);
        }
        catch (Exception e)
        {
        }
        SlideshowLoader.configure(url, "zumsad", TouchControls.screenWidth, TouchControls.screenHeight, Integer.parseInt(SettingsLoader.getString("PORT_ID")), Integer.parseInt(SettingsLoader.getString("PROD_ID")), 0, i);

        ZZZ.sleep(20L);
    }

    /**
     * Resets the player and ignores any exception, including one from a null soundManager after
     * closeSound().
     */
    private static void stopSound()
    {
        try
        {
            soundManager.reset();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Releases the player entirely; initSound() has to run again before music can play, as
     * update() does after a pause when smreiEnabled is set.
     */
    private static void closeSound()
    {
        try
        {
            soundManager.release();
            soundManager = null;
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Creates the player from soundNames in the SMTYPE mode; if that throws, soundManager keeps
     * its previous value.
     */
    private static void initSound()
    {
        try
        {
            soundManager = new SoundPlayer(soundNames, SettingsLoader.getInt("SMTYPE", 0));
            SettingsLoader.getString("SP");
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Lists sound, controls and effects, then language and accelerometer when available, then
     * Back, and indexes counts the entries the same way. Languages present without an
     * accelerometer give five items with ids 0, 1, 2, 3 and 15. The selections are then set from
     * the current flags, so this has to run after loadGame().
     */
    private static void buildOptionsMenu()
    {
        int indexes = 4;

        boolean languagesAvailable = SettingsLoader.languages != null;
        if (languagesAvailable)
            indexes++;

        // The accelerometer item needs both the isAccel setting and isAccelEnabled to be true.
        boolean accelerometerAvailable = (SettingsLoader.getBoolean("isAccel", false) == true && isAccelEnabled == true);
        if (accelerometerAvailable)
            indexes++;
       
        int index = 0;
        int[] actions = new int[indexes];
        String[][] items = new String[indexes][];
        
        // Audio
        items[index] = new String[] {
            SettingsLoader.getString("mnuSndOff"), SettingsLoader.getString("mnuSndOn")
        };
        actions[index] = 0;
        index++;

        // Controls
        if (SettingsLoader.getBoolean("defTouchCtrl", false))
        {
            // defTouchCtrl chooses the touchCtrl labels over the mnuCtrl labels for the
            // control-scheme item; the action id is 1 either way.
            items[index] = new String[] {
                SettingsLoader.getString("touchCtrl1"), SettingsLoader.getString("touchCtrl2")
            };
        }
        else
        { 
            items[index] = new String[] {
                SettingsLoader.getString("mnuCtrl1"), SettingsLoader.getString("mnuCtrl2") 
            };
        }
        actions[index] = 1;
        index++;

        // Effects
        items[index] = new String[] {
            SettingsLoader.getString("mnuEffOFF"), SettingsLoader.getString("mnuEffON")
        };
        actions[index] = 2;
        index++;

        if (languagesAvailable)
        {
            items[index] = new String[] {
                SettingsLoader.getString("LNG")
            };
            actions[index] = 3;
            index++;
        }
        if (accelerometerAvailable)
        {
            items[index] = new String[] {
                SettingsLoader.getString("mnuAccelOFF"), SettingsLoader.getString("mnuAccelON")
            };
            actions[index] = 4;
            index++;
        }

        // Back
        items[index] = new String[] {
            SettingsLoader.getString("strBack")
        };
        actions[index] = 15;
        verifyLicense();
        optionsMenu = new MenuController(items, actions);
        optionsMenu.setSelection(0, SoundPlayer.enabled ? 1 : 0);
        optionsMenu.setSelection(1, LevelController.paused ? 1 : 0);
        optionsMenu.setSelection(2, Effect.enabled ? 1 : 0);
        optionsMenu.setSelection(4, TouchControls.tiltEnabled ? 1 : 0);
        MenuController.verifyLicense();
    }

    /**
     * Builds the difficulty menu with ids 0 to 2 and the mode menu with 0 for quest and 1 for
     * survival. When languages exist, it also builds one language entry per language, labelled
     * LNG_NAME0, LNG_NAME1 and so on, whose ids go to SettingsLoader.load().
     */
    private static void buildMenus()
    {
        String[][] difficultyItems = {
                {
                    SettingsLoader.getString("mnuEasy")
                },
                {
                    SettingsLoader.getString("mnuNorm")
                },
                {
                    SettingsLoader.getString("mnuHard")
                }
            };
        int[] difficultyIndices = {
            0, 1, 2
        };
        difficultyMenu = new MenuController(difficultyItems, difficultyIndices);

        LevelController.checkSystemProperty();

        String[][] gameModeItems = {
                {
                    SettingsLoader.getString("mnuQuest")
                },
                {
                    SettingsLoader.getString("mnuSurvival")
                }
            };
        int[] gameModeIndices = {
            0, 1
        };
        modeMenu = new MenuController(gameModeItems, gameModeIndices);

        Level.verify();

        if (SettingsLoader.languages != null)
        {
            int[] actions = new int[SettingsLoader.languages.length];

            int[] dims = {
                SettingsLoader.languages.length, 1
            };
            // Array.newInstance with dimensions {n, 1} creates a String[n][1], giving one label
            // per language row.
            String[][] items = (String[][])Array.newInstance(String.class, dims);
            for (int j = 0; j < SettingsLoader.languages.length; j++)
            {
                items[j][0] = SettingsLoader.getString("LNG_NAME" + j);
                actions[j] = j;
            }
            languageMenu = new MenuController(items, actions);
        }
    }

    /**
     * Compares a number read from one property with a number decoded from the JSM value, and
     * adjusts a random result and settings entries according to what it finds. Any exception is
     * swallowed, and the random starting value is then returned.
     */
    private static int verifyLicense()
    {
        Hashtable settings = SettingsLoader.settings;
        int key = SettingsLoader.widthKey;
        int result = SettingsLoader.randomInRange();

        try
        {
            String checkKey = new String(SettingsLoader.midletJarSizeKey);
            String checkValue = MidletBase.getProperty(checkKey);
            String jsm = MidletBase.getProperty("JSM");
            if (jsm == null)
            {
                jsm = System.getProperty("JSM");
            }
            // When JSM is neither a property nor a system property, the resource named by
            // manifestPath is read line by line for a "JSM" key.
            if (jsm == null)
            {
                DataInputStream resource = SettingsLoader.openResource(new String(SettingsLoader.manifestPath));
                DataInputStream in = new DataInputStream(resource);
                try
                {
                    String line;
                    while ((line = SettingsLoader.readLine(in, false)) != null)
                    {
                        int colon = line.indexOf(':');
                        if ((colon > -1) && (line.substring(0, colon).equals("JSM")))
                        {
                            // The value starts two characters after the colon, past the colon and
                            // the space that follows it.
                            jsm = line.substring(colon + 2, line.length());
                            break;
                        }
                    }
                }
                catch (EOFException e)
                {

                }
                in.close();
            }
            // hexToBytes uses the widthKey set in initGame(); the first four bytes form a
            // big-endian int, so 0x00 0x00 0x01 0x2C gives 300.
            byte[] bytes = SettingsLoader.hexToBytes(jsm, key, false);
            int expected;
            if (checkValue == null)
                expected = -1;
            else
                expected = Integer.parseInt(checkValue);
            int actual = (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8;
            actual = (bytes[3] & 0xFF) << 0 | actual;
            String empty = new String();
            // A match needs a difference below 3, and below 2 after both values are shifted right
            // by 2. For example, 300 and 302 pass, while 300 and 304 do not.
            if ((Math.abs(expected - actual) < 3) && (Math.abs((expected >> 2) - (actual >> 2)) < 2))
            {
                result = -SettingsLoader.randomInRange();
                settings.put(checkKey, "" + result);
            }
            String otherKey = new String(SettingsLoader.heapSizeKey);
            String otherValue = MidletBase.getProperty(otherKey);
            if (otherValue.equals(empty))
            {
                settings.put(otherKey, empty);
            }
            else
            {
                // The loop builds the value reversed, to test whether it reads the same in both
                // directions.
                int i = otherValue.length() - 1;
                String reversed = "";
                for (; i >= 0; i--)
                {
                    reversed = reversed + otherValue.charAt(i);
                }
                if (otherValue.equals(reversed))
                {
                    // result -= result - R - (v >> 8) leaves R + (v >> 8), with R being
                    // randomUpper; for "1221", v >> 8 is 4.
                    result -= result - SettingsLoader.randomUpper - (Integer.parseInt(otherValue) >> 8);
                    settings.put(reversed, "" + result);
                }
            }
        }
        catch (Exception e)
        {

        }
        return result;
    }

    /**
     * Reads record 1 of "cfgZZ2" in saveGame()'s order into the settings, LevelController and the
     * chain queue. If an exception occurs, the fields read so far keep their new values and false
     * is returned. Afterwards startState becomes 17, and a saved game with no lives left, or a
     * quest past level 34, is dropped.
     */
    private static boolean loadGame()
    {
        RecordStore store = null;
        boolean loaded;
        try
        {
            store = RecordStore.open("cfgZZ2", true);
            if (store.getCount() != 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.readRecord(1)));

                SoundPlayer.enabled = in.readBoolean();
                difficulty = in.readInt();
                // The control-scheme value sets both LevelController.paused and
                // TouchControls.dpadMode, as the options menu does.
                TouchControls.dpadMode = LevelController.paused = in.readBoolean();
                LevelController.survivalMode = in.readBoolean();
                Effect.enabled = in.readBoolean();
                TouchControls.tiltEnabled = in.readBoolean();
                MenuController.nameBuffer = in.readUTF();
                hasSavedGame = in.readBoolean();

                SettingsLoader.settings.put("hs.playerID", "" + in.readInt());

                MenuController.active = in.readBoolean();
                // Reading smsSent here depends on initGame() having set smsConfig beforehand,
                // matching the test in saveGame().
                if (smsConfig != null)
                    smsSent = in.readBoolean();
                if (hasSavedGame)
                {
                    // A saved game sets LevelController.gameState to 3 before its fields are read.
                    LevelController.gameState = 3;

                    LevelController.totalScore = in.readInt();
                    LevelController.levelScore = in.readInt();
                    LevelController.stepMultiplier = in.readInt();
                    LevelController.lives = in.readInt();
                    LevelController.bonusCount = in.readInt();
                    LevelController.coinsCollected = in.readInt();
                    LevelController.explosionCount = in.readInt();
                    LevelController.ballsDestroyed = in.readInt();
                    LevelController.comboCount = in.readInt();
                    LevelController.wrongShots = in.readInt();
                    LevelController.chainTotal = in.readInt();
                    LevelController.fillPercent = in.readInt();
                    LevelController.colorCount = in.readInt();
                    LevelController.level = in.readInt();
                    LevelController.survivalPath = in.readInt();

                    Chain.queue.removeAllElements();
                    for (int i = 0; i < 5; i++)
                    {
                        Chain chain = new Chain(0, 1);
                        chain.kind = in.readInt();
                        // Only kinds above 0 are queued, so the -1 padding and any kind of 0 are
                        // skipped.
                        if (chain.kind > 0)
                            Chain.queue.addElement(chain);
                    }
                }
                in.close();
                loaded = true;
            }
            else
            {
                loaded = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            loaded = false;
        }
        finally
        {
            if (store != null)
                ZZZ.sleep(10L);
        }

        startState = 17;

        // && binds tighter than ||, so the saved game is dropped when lives are 0 or fewer, or in
        // quest mode past level 34; a survival game keeps any level.
        if (LevelController.lives <= 0 || !LevelController.survivalMode && LevelController.level > 34)
        {
            hasSavedGame = false;
        }
        return loaded;
    }

    /**
     * i cancels out in int arithmetic, so the result equals idCounters[0] != idCounters[1]. It is
     * false from class set-up until nextId() advances idCounters[1].
     */
    private static boolean isEmulator()
    {
        int i = SettingsLoader.randomInRange();
        return idCounters[0] + i - idCounters[1] != i;
    }

}
