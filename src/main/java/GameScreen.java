/*
 * Runs the game's front end as a state machine kept in state. update loads shared images, the
 * font, strings and saved settings behind a progress bar, plays the logo and splash, and asks
 * about sound. It then repeats repaint, updateState and a 75 ms pace until state becomes 11, and
 * finally saves settings and frees images. onKeyPressed only changes fields; updateState then does
 * the blocking work of menus, the board gallery and running a MazeGame level. draw paints by the
 * same state and lays the fader over it during fadeIn and fadeOut.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends Screen
{

    /**
     * Three parallel 12-entry colour tables read by index. In this file baseColors[0] is the fade
     * fill, baseColors[9] the background and one blink colour, baseColors[8] and shadeColors[8]
     * the progress bar outline and fill, and darkColors[1] the splash and menu background.
     */
    public static final int[] shadeColors = { 6710886, 10894900, 4419271, 4498048, 16777062, 16750950, 6750207, 16738047, 16736255, 14277081, 13684944, 16027021 };
    public static final int[] baseColors = { 0, 9512476, 1656484, 2657127, 16776960, 16736308, 65535, 16711935, 11862197, 16777215, 9934743, 15073280 };
    public static final int[] darkColors = { 3355443, 9704770, 274054, 1076299, 10066176, 10040064, 39321, 11278413, 7995514, 10066329, 6250335, 11338499 };
    /**
     * Option lists hold TextRenderer string ids. showChoiceIds returns the position chosen within
     * the list, not the id, and callers handle a -1 result separately.
     */
    private static final int[] mainMenuOptions = { 1, 2, 3, 4, 5, 6 };
    private static final int[] continueOptions = { 8, 9 };
    public static final int[] soundOptions = { 10, 11 };
    private static final int[] levelEndOptions = { 12, 6 };
    private static final int[] nextLevelOptions = { 13, 12, 6 };
    public static final int[] pauseOptions = { 13, 4, 6 };
    /**
     * Screen mode shared by update, updateState, draw and onKeyPressed: 0 progress bar, 1 logo, 2
     * splash, 10 sound prompt, 3 cover, 4 main menu, 5 gallery, 6 message, 7 start level, 12 level
     * running, 8 and 9 after a level; 11 ends the main loop.
     */
    private int state;
    /**
     * Outcome of the last MazeGame. 0 is the case that can unlock the next level and keeps the
     * board on screen, 2 returns to the cover with the exit question, and any other value leads to
     * message 17 and the replay-or-cover choice.
     */
    private int result;
    public static ImageSet logoImage;
    private ImageSet coverImage;
    private ImageSet copyrightImage;
    private ImageSet fader;
    public static ImageSet backgroundImage;
    public static ImageSet buttonsImage;
    public static ImageSet arrowsImage;
    public static ImageSet boardImage;
    public static ImageSet girlImage;
    public static ImageSet manImage;
    public static ImageSet bordersImage;
    /**
     * Logo frame painted in state 1; it is set back to 0 for the closing logo.
     */
    private int frame;
    public static int backColor;
    private int menuIndex;
    private String[] menuItems;
    // progress bar geometry and colours, filled by initLayout
    private int[] layout = new int[10];
    private int tileCount;
    /**
     * Number of advanceFrame steps since the last initLayout; each step fills one segment of width
     * layout[6].
     */
    private int progress;
    /**
     * Counts updateState calls and wraps to 0 after reaching 10000; draw flips blink on draws
     * where it is a multiple of 6.
     */
    private int tick = 0;
    private boolean blink = false;
    public static boolean soundOn = false;
    /**
     * Set by the key handler so that applySound, which can start playback, runs inside updateState
     * rather than inside the key callback.
     */
    private boolean pendingSound = false;
    /**
     * Persisted flag so that message 16 appears only the first time the level cap is reached.
     */
    private boolean hintShown;
    /**
     * Highest level index that may be chosen, persisted as one byte. 0 allows only the first
     * level, and 9 is the cap beyond which nothing more is unlocked.
     */
    private int unlockedLevels = 0;
    private int selectedLevel = 0;
    private int levelIndex;
    /**
     * Last board the gallery may page to; turnGalleryPage and the arrows in draw both stop at it.
     */
    private int maxLevel;
    /**
     * -1, 0 or 1, set by left or right keys in the gallery and cleared after each turn.
     */
    private int scrollDir;
    /**
     * fadingIn, fadingOut and fadeStep are read by paintFade during the repaints that fadeIn and
     * fadeOut trigger.
     */
    private boolean fadingIn;
    private boolean fadingOut;
    private int fadeStep;
    /**
     * Solid colour drawFadeOut uses once the step passes the fader's last frame.
     */
    private int fadeColor;
    
    /**
     * Only fixes the fade colour; images, the font and settings are loaded later by update.
     */
    public GameScreen() {
        this.fadeColor = baseColors[0];
    }
    
    /**
     * Centres a bar GameView.centerX wide and 6 high on (centerX, centerY), split into tileCount
     * segments, and resets progress. Callers pass the number of advanceFrame calls that follow, so
     * the bar ends full. Example: centerX 120 and 12 tiles give segment 10, half width 60 and left
     * edge 60, so 12 steps fill 120. Integer division can leave a gap: centerX 125 still gives
     * segment 10, so 12 steps fill only 120.
     */
    private void initLayout(final int tileCount) {
        this.tileCount = tileCount;
        this.layout[2] = GameView.centerX;
        this.layout[3] = 6;
        this.layout[6] = this.layout[2] / tileCount;
        this.layout[4] = this.layout[2] / 2;
        this.layout[5] = this.layout[3] / 2;
        this.layout[0] = GameView.centerX - this.layout[4];
        this.layout[1] = GameView.centerY - this.layout[5];
        this.layout[8] = GameScreen.baseColors[8];
        this.layout[9] = GameScreen.shadeColors[8];
        this.progress = 0;
    }
    
    /**
     * Repaints after each step and pauses 75 ms so every step is seen, even when loading is quick.
     */
    private void advanceFrame() {
        this.progress = this.progress + 1;
        this.repaint();
        Util.sleep(75L);
    }
    
    /**
     * The twelve advanceFrame calls match initLayout(12). The font is loaded and selected before
     * the strings, and the strings are in place before anything here asks TextRenderer.getString.
     * setupStorage comes last.
     */
    private void loadAssets() throws Exception {
        this.initLayout(12);
        // State 0 makes draw show the progress bar during loading.
        this.state = 0;
        this.advanceFrame();
        GameScreen.logoImage = new ImageSet("logo");
        this.advanceFrame();
        TextRenderer.loadFont("font");
        this.advanceFrame();
        TextRenderer.setFont("font");
        this.advanceFrame();
        TextRenderer.loadStrings("txt.str");
        this.advanceFrame();
        this.coverImage = new ImageSet("cover");
        this.advanceFrame();
        this.copyrightImage = new ImageSet("copyright");
        this.advanceFrame();
        this.fader = new ImageSet("blackFader.ibs");
        this.advanceFrame();
        GameScreen.backgroundImage = new ImageSet("background");
        this.advanceFrame();
        GameScreen.bordersImage = new ImageSet("menuBorders.ibs");
        this.advanceFrame();
        GameScreen.buttonsImage = new ImageSet("buttons.ibs");
        this.advanceFrame();
        GameScreen.arrowsImage = new ImageSet("arrows.ibs");
        this.advanceFrame();
        this.setupStorage();
    }
    
    /**
     * Drops the current board and asks for garbage collection before building the next, so two
     * boards are not held at once. The name is 'b' plus levelIndex, e.g. b3, which ImageSet reads
     * as /b3.sbi. It leaves state at 0, so callers set their own state afterwards.
     */
    private void loadBoardImage() throws Exception {
        this.initLayout(2);
        this.state = 0;
        this.advanceFrame();
        GameScreen.boardImage = null;
        System.gc();
        this.advanceFrame();
        GameScreen.boardImage = new ImageSet(new StringBuffer().append('b').append(this.levelIndex).toString());
    }
    
    public final boolean isFirstRun() {
        return !RecordArchive.checkHeader();
    }
    
    /**
     * On a first run the bundled archive mfs.bin is imported before the session opens, so that
     * loadSettings has sd.dat data to read.
     */
    public final void setupStorage() throws Exception {
        if (this.isFirstRun()) {
            RecordArchive.importArchive("mfs.bin", 1);
        }
        RecordArchive.openSession();
        this.loadSettings();
    }
    
    /**
     * Settings are written before the session closes; saveSettings catches its own errors, so the
     * close still happens.
     */
    public final void shutdownStorage() {
        this.saveSettings();
        RecordArchive.closeSession();
    }
    
    /**
     * Reads two bytes in the order saveSettings writes them: the unlocked level count, then the
     * hint flag, where any non-zero byte counts as true. maxLevel starts equal to the unlocked
     * count, so the gallery can reach every unlocked board.
     */
    private void loadSettings() throws Exception {
        final RecordArchive recordArchive = new RecordArchive("sd.dat");
        recordArchive.loadRecord();
        final DataInputStream input = recordArchive.openInput();
        this.unlockedLevels = input.readByte();
        this.maxLevel = this.unlockedLevels;
        this.hintShown = (input.readByte() != 0);
        input.close();
        recordArchive.saveRecord();
    }
    
    /**
     * Writes the same two-byte layout loadSettings reads; a failure is printed and otherwise
     * ignored.
     */
    private void saveSettings() {
        try {
            final RecordArchive recordArchive = new RecordArchive("sd.dat");
            recordArchive.loadRecord();
            final DataOutputStream output = recordArchive.openOutput();
            output.writeByte(this.unlockedLevels);
            output.writeByte(this.hintShown ? 1 : 0);
            output.close();
            recordArchive.saveRecord();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Entered from state 4 once per tick. Each case sets a state other than 4, directly or through
     * selectLevel or openGallery, so the menu is not reopened on the next tick. Positions follow
     * mainMenuOptions: 0 level list, 1 gallery, 2 message 20, 3 sound, 4 version text, 5 exit
     * confirmation; -1 returns to the cover.
     */
    private void handleMainMenu() throws Exception {
        switch (this.showChoiceIds(GameScreen.mainMenuOptions, 3, null)) {
            case -1: {
                this.state = 3;
                break;
            }
            case 0: {
                this.selectLevel();
                break;
            }
            case 1: {
                this.openGallery();
                break;
            }
            case 2: {
                this.showMessageById(20, 2);
                this.state = 3;
                break;
            }
            case 3: {
                // Sound is on only when the first option is chosen; a -1 result also turns it off.
                GameScreen.soundOn = (this.showChoiceIds(GameScreen.soundOptions, 2, TextRenderer.getString(4)) == 0);
                this.applySound();
                this.state = 3;
                break;
            }
            case 4: {
                // Joins string 21, "v." with the MIDlet-Version application property, and string
                // 22, with '~' characters between the parts.
                this.showMessage(new StringBuffer().append(TextRenderer.getString(21)).append('~').append('v').append('.').append(AppLink.instance.getAppProperty("MIDlet-Version")).append('~').append(TextRenderer.getString(22)).toString(), 2);
                this.state = 3;
                break;
            }
            case 5: {
                if (this.showChoiceIds(GameScreen.continueOptions, 2, TextRenderer.getString(14)) == 0) {
                    // State 11 ends the loop in update and starts the shutdown sequence.
                    this.state = 11;
                    break;
                }
                this.state = 3;
                break;
            }
        }
    }
    
    /**
     * Passes the flag to Util and, only when it is on, starts game.mid with the looping argument
     * set.
     */
    private void applySound() throws Exception {
        Util.setSoundEnabled(GameScreen.soundOn);
        if (GameScreen.soundOn) {
            Util.playSound("game.mid", true);
        }
    }
    
    private void startLevel() throws Exception {
        // Returns unless called in state 7.
        if (this.state != 7) {
            return;
        }
        // active stays cleared while loading and while MazeGame runs; the result-2 path sets it
        // again directly, and the other paths do so through showMessage.
        this.active = false;
        this.initLayout(4);
        this.state = 0;
        this.advanceFrame();
        this.coverImage = null;
        this.copyrightImage = null;
        GameScreen.boardImage = null;
        System.gc();
        this.advanceFrame();
        // Board for the chosen level, e.g. selectedLevel 2 loads b2.
        GameScreen.boardImage = new ImageSet(new StringBuffer().append('b').append(this.selectedLevel).toString());
        this.advanceFrame();
        GameScreen.girlImage = new ImageSet("girl.ibs");
        this.advanceFrame();
        GameScreen.manImage = new ImageSet("man.ibs");
        // State 12 has no case in draw, so this screen paints nothing of its own while the game
        // runs.
        this.state = 12;
        final MazeGame mazeGame = new MazeGame(this.selectedLevel);
        mazeGame.execute();
        this.result = mazeGame.getResult();
        // The sprites are dropped as soon as the game returns; the board stays for the result
        // screens.
        GameScreen.girlImage = null;
        GameScreen.manImage = null;
        // Result 2 rebuilds the cover behind a three-step bar and asks the same exit question as
        // the main menu; the first option sets state 11.
        if (this.result == 2) {
            this.initLayout(3);
            this.state = 0;
            this.advanceFrame();
            GameScreen.boardImage = null;
            System.gc();
            this.advanceFrame();
            this.coverImage = new ImageSet("cover");
            this.advanceFrame();
            this.copyrightImage = new ImageSet("copyright");
            this.active = true;
            this.state = 3;
            if (this.showChoiceIds(GameScreen.continueOptions, 2, TextRenderer.getString(14)) == 0) {
                this.state = 11;
            }
        }
        else {
            // Result 0 shows message 15, fades out, switches to state 8, where the board and a
            // blinking button are drawn, and fades in. A key in state 8 then moves to 9, which
            // runs handleLevelEnd. Any other result goes straight to state 9 after message 17.
            if (this.result == 0) {
                this.showMessageById(15, 1);
                this.fadeOut();
                this.state = 8;
                this.fadeIn();
                return;
            }
            this.showMessage(TextRenderer.getString(17), 0);
            this.state = 9;
        }
    }
    
    /**
     * There are three cases. A non-zero result offers replay or cover. Result 0 on the newest
     * unlocked level unlocks the next one, except at 9, where it only shows the one-time hint.
     * Result 0 on an earlier level offers next, replay or cover. Example: unlockedLevels 3 and
     * selectedLevel 3 become unlockedLevels 4 and maxLevel 3, and option 0 then moves to level
     * index 4.
     */
    private void handleLevelEnd() throws Exception {
        if (this.result != 0) {
            // Any choice other than 0, including -1, goes back to the cover.
            if (this.showChoiceIds(GameScreen.levelEndOptions, 2, null) == 0) {
                this.showMessage(new StringBuffer().append(TextRenderer.getString(23)).append(this.selectedLevel + 1).toString(), 1);
                this.state = 7;
            }
            else {
                this.initLayout(3);
                this.state = 0;
                this.advanceFrame();
                GameScreen.boardImage = null;
                System.gc();
                this.advanceFrame();
                this.coverImage = new ImageSet("cover");
                this.advanceFrame();
                this.copyrightImage = new ImageSet("copyright");
                this.state = 3;
            }
        }
        else if (this.selectedLevel == this.unlockedLevels) {
            // At 9 nothing more is unlocked; maxLevel is set to 9 so the gallery reaches the last
            // board.
            if (this.unlockedLevels == 9) {
                this.maxLevel = this.unlockedLevels;
                if (!this.hintShown) {
                    this.hintShown = true;
                    this.showMessage(TextRenderer.getString(16), 1);
                }
                switch (this.showChoiceIds(GameScreen.levelEndOptions, 2, null)) {
                    case 0: {
                        this.showMessage(new StringBuffer().append(TextRenderer.getString(23)).append(this.selectedLevel + 1).toString(), 1);
                        this.state = 7;
                        break;
                    }
                    case 1: {
                        this.initLayout(3);
                        this.state = 0;
                        this.advanceFrame();
                        GameScreen.boardImage = null;
                        System.gc();
                        this.advanceFrame();
                        this.coverImage = new ImageSet("cover");
                        this.advanceFrame();
                        this.copyrightImage = new ImageSet("copyright");
                        this.state = 3;
                        break;
                    }
                }
            }
            else {
                // Unlocks the next level but keeps maxLevel one below it, so the gallery stops at
                // the level just finished.
                ++this.unlockedLevels;
                this.maxLevel = this.unlockedLevels - 1;
                int choice;
                // A -1 result is mapped to option 2, so it takes the cover branch.
                if ((choice = this.showChoiceIds(GameScreen.nextLevelOptions, 3, null)) == -1) {
                    choice = 2;
                }
                switch (choice) {
                    case 0: {
                        // Option 0 advances to the level just unlocked; option 1 replays the
                        // current one.
                        ++this.selectedLevel;
                        this.showMessage(new StringBuffer().append(TextRenderer.getString(23)).append(this.selectedLevel + 1).toString(), 1);
                        this.state = 7;
                        break;
                    }
                    case 1: {
                        this.showMessage(new StringBuffer().append(TextRenderer.getString(23)).append(this.selectedLevel + 1).toString(), 1);
                        this.state = 7;
                        break;
                    }
                    case 2: {
                        this.initLayout(3);
                        this.state = 0;
                        this.advanceFrame();
                        GameScreen.boardImage = null;
                        System.gc();
                        this.advanceFrame();
                        this.coverImage = new ImageSet("cover");
                        this.advanceFrame();
                        this.copyrightImage = new ImageSet("copyright");
                        this.state = 3;
                        break;
                    }
                }
            }
        }
        else {
            int choice;
            // Finishing an earlier level unlocks nothing; -1 again maps to the cover branch.
            if ((choice = this.showChoiceIds(GameScreen.nextLevelOptions, 3, null)) == -1) {
                choice = 2;
            }
            switch (choice) {
                case 0: {
                    ++this.selectedLevel;
                    this.showMessage(new StringBuffer().append(TextRenderer.getString(23)).append(this.selectedLevel + 1).toString(), 1);
                    this.state = 7;
                    break;
                }
                case 1: {
                    this.showMessage(new StringBuffer().append(TextRenderer.getString(23)).append(this.selectedLevel + 1).toString(), 1);
                    this.state = 7;
                    break;
                }
                case 2: {
                    this.initLayout(3);
                    this.state = 0;
                    this.advanceFrame();
                    GameScreen.boardImage = null;
                    System.gc();
                    this.advanceFrame();
                    this.coverImage = new ImageSet("cover");
                    this.advanceFrame();
                    this.copyrightImage = new ImageSet("copyright");
                    this.state = 3;
                    break;
                }
            }
        }
    }
    
    /**
     * With nothing unlocked it shows message 18 and starts selectedLevel at once. Otherwise the
     * list runs from the highest level down, so a chosen index maps back as length - index - 1.
     * With unlockedLevels 2 the items are numbered 3, 2, 1, and picking index 0 gives
     * selectedLevel 2. The pageSize argument is the list length capped at 3.
     */
    private void selectLevel() throws Exception {
        if (this.unlockedLevels == 0) {
            this.showMessageById(18, 1);
            this.showMessage(new StringBuffer().append(TextRenderer.getString(23)).append(this.selectedLevel + 1).toString(), 1);
            this.state = 7;
            return;
        }
        final String[] levels = new String[this.unlockedLevels + 1];
        for (int i = 0; i < levels.length; ++i) {
            levels[i] = new StringBuffer().append(TextRenderer.getString(23)).append(levels.length - i).toString();
        }
        final int pageSize = (levels.length < 3) ? levels.length : 3;
        final int choice = this.showChoice(levels, pageSize, null);
        if (choice != -1) {
            this.selectedLevel = levels.length - choice - 1;
            this.showMessage(new StringBuffer().append(TextRenderer.getString(23)).append(this.selectedLevel + 1).toString(), 1);
            this.state = 7;
        }
        else {
            this.initLayout(3);
            this.state = 0;
            this.advanceFrame();
            GameScreen.boardImage = null;
            System.gc();
            this.advanceFrame();
            this.coverImage = new ImageSet("cover");
            this.advanceFrame();
            this.copyrightImage = new ImageSet("copyright");
            this.state = 3;
        }
    }
    
    /**
     * Handles one scrollDir request and moves levelIndex only within 0..maxLevel. The old board
     * fades out before loadBoardImage, so the swap happens under the fade, and fadeIn runs only if
     * the board changed. State is reset to 5 because loadBoardImage leaves it at 0. scrollDir is
     * cleared so one key press turns one page.
     */
    private void turnGalleryPage() throws Exception {
        boolean moved = false;
        if (this.scrollDir == 1 && this.levelIndex < this.maxLevel) {
            ++this.levelIndex;
            this.fadeOut();
            this.loadBoardImage();
            moved = true;
        }
        else if (this.scrollDir == -1 && this.levelIndex > 0) {
            --this.levelIndex;
            this.fadeOut();
            this.loadBoardImage();
            moved = true;
        }
        this.state = 5;
        this.scrollDir = 0;
        if (moved) {
            this.fadeIn();
        }
    }
    
    /**
     * Without unlocked levels it shows message 19 and stays on the cover; otherwise it opens at
     * board 0 and fades in.
     */
    private void openGallery() throws Exception {
        if (this.unlockedLevels == 0) {
            this.showMessageById(19, 2);
            this.state = 3;
            return;
        }
        this.levelIndex = 0;
        this.loadBoardImage();
        this.state = 5;
        this.scrollDir = 0;
        this.fadeIn();
    }
    
    /**
     * Blocks in TextScreen.execute with state 6, which draw has no case for, and with active
     * cleared; callers set the state they want afterwards.
     */
    private void showMessage(final String text, final int imageId) throws Exception {
        this.state = 6;
        this.active = false;
        new TextScreen(text, imageId).execute();
        this.active = true;
    }
    
    private void showMessageById(final int stringId, final int imageId) throws Exception {
        this.showMessage(TextRenderer.getString(stringId), imageId);
    }
    
    /**
     * Blocks until ListScreen.execute returns, reads the selection, then releases the list before
     * returning the index.
     */
    private int showChoice(final String[] items, final int pageSize, final String title) throws Exception {
        int selected = 0;
        final ListScreen listScreen = new ListScreen(items, pageSize, title);
        listScreen.execute();
        selected = listScreen.getSelected();
        listScreen.release();
        return selected;
    }
    
    /**
     * Resolves each id to its text through TextRenderer.getString before showing the list.
     */
    private int showChoiceIds(final int[] ids, final int pageSize, final String title) throws Exception {
        final String[] items = new String[ids.length];
        for (int i = 0; i < items.length; ++i) {
            items[i] = TextRenderer.getString(ids[i]);
        }
        return this.showChoice(items, pageSize, title);
    }
    
    /**
     * Called once per main-loop tick. Key handling only sets fields, and the blocking work they
     * ask for (menus, gallery pages, level start and end) happens here. States without a case do
     * nothing.
     */
    private void updateState() throws Exception {
        if (this.pendingSound) {
            this.applySound();
            this.pendingSound = false;
        }
        switch (this.state) {
            case 4: {
                this.handleMainMenu();
                break;
            }
            case 5: {
                if (this.scrollDir != 0) {
                    this.turnGalleryPage();
                    break;
                }
                break;
            }
            case 9: {
                this.handleLevelEnd();
                break;
            }
            case 7: {
                this.startLevel();
                break;
            }
        }
        this.tick = ((this.tick < 10000) ? (this.tick + 1) : 0);
    }
    
    /**
     * Returns only after the main loop has ended, storage has been shut down and sound has
     * stopped.
     */
    @Override
    protected final void update() throws Exception {
        this.state = 11;
        GameScreen.backColor = GameScreen.baseColors[9];
        this.active = true;
        this.loadAssets();
        this.state = 1;
        GameScreen.backColor = GameScreen.baseColors[9];
        int logoFrame = 0;
        // Shows each logo frame in turn, with Util.sleepRemaining(2000) after Util.markTime pacing
        // each frame.
        while (logoFrame < GameScreen.logoImage.getFrameCount()) {
            Util.markTime();
            this.frame = logoFrame++;
            this.repaint();
            Util.sleepRemaining(2000);
        }
        // Splash in state 2 showing string 0, paced by Util.sleepRemaining(1500).
        GameScreen.backColor = GameScreen.darkColors[1];
        this.state = 2;
        Util.markTime();
        this.repaint();
        Util.sleepRemaining(1500);
        this.menuIndex = 0;
        // The two sound choices for state 10; the first ends with " >>" and the second starts with
        // "<< ", as left and right step menuIndex between them.
        this.menuItems = new String[] { new StringBuffer().append(TextRenderer.getString(10)).append(" >>").toString(), new StringBuffer().append("<< ").append(TextRenderer.getString(11)).toString() };
        this.state = 10;
        // Main loop: each tick marks time, repaints, runs updateState, which may block in menus or
        // a level, and then calls Util.sleepRemaining(75). It stops once some path sets state 11.
        do {
            Util.markTime();
            this.repaint();
            this.updateState();
            Util.sleepRemaining(75);
        } while (this.state != 11);
        // Closing sequence: logo frame 0 is shown while settings are saved and images released,
        // then Util.sleepRemaining(1000), then sound stops and active is cleared.
        Util.markTime();
        this.state = 1;
        GameScreen.backColor = GameScreen.baseColors[9];
        this.frame = 0;
        this.repaint();
        this.shutdownStorage();
        GameScreen.backgroundImage = null;
        this.coverImage = null;
        System.gc();
        Util.sleepRemaining(1000);
        Util.stopSound();
        this.active = false;
    }
    
    /**
     * Fills progress segments first, then draws the outline on top. MIDP drawRect covers width+1
     * by height+1 pixels, so the outline sits one pixel past the filled area on the right and
     * bottom.
     */
    public final void drawProgressBar(final Graphics graphics) {
        graphics.setColor(this.layout[9]);
        graphics.fillRect(this.layout[0], this.layout[1], this.layout[6] * this.progress, this.layout[3]);
        graphics.setColor(this.layout[8]);
        graphics.drawRect(this.layout[0], this.layout[1], this.layout[2], this.layout[3]);
    }
    
    /**
     * Blocks for six 50 ms repaints with fadingIn set, while fadeStep runs from 0 to 5 for
     * paintFade to read.
     */
    public final void fadeIn() {
        this.fadingIn = true;
        this.fadeStep = 0;
        while (this.fadeStep < 6) {
            Util.markTime();
            this.repaint();
            Util.sleepRemaining(50);
            ++this.fadeStep;
        }
        this.fadingIn = false;
    }
    
    /**
     * The same six-step loop as fadeIn, with fadingOut set; once the flag is cleared the overlay
     * is no longer drawn.
     */
    public final void fadeOut() {
        this.fadingOut = true;
        this.fadeStep = 0;
        while (this.fadeStep < 6) {
            Util.markTime();
            this.repaint();
            Util.sleepRemaining(50);
            ++this.fadeStep;
        }
        this.fadingOut = false;
    }
    
    /**
     * Draws nothing when neither flag is set.
     */
    public final void paintFade(final Graphics graphics) {
        if (this.fadingIn) {
            this.drawFadeIn(graphics, this.fadeStep);
        }
        else if (this.fadingOut) {
            this.drawFadeOut(graphics, this.fadeStep);
        }
    }

    /**
     * Tiles fader frame step down the screen in strips as tall as frame 0, centred on centerX.
     * Once step reaches the frame count, it fills the screen with fadeColor instead. If the fader
     * had 4 frames, steps 4 and 5 would be solid fills.
     */
    private void drawFadeOut(final Graphics graphics, final int step) {
        if (this.fader != null) {
            if (step >= this.fader.getFrameCount()) {
                graphics.setColor(this.fadeColor);
                graphics.fillRect(0, 0, GameView.width, GameView.height);
                return;
            }
            final int stripHeight = this.fader.getFrameHeight(0);
            for (int i = 0; i < GameView.height; i += stripHeight) {
                this.fader.drawFrame(graphics, step, GameView.centerX, i, Graphics.HCENTER | Graphics.TOP, 0);
            }
        }
    }
    
    /**
     * Plays the fader frames in reverse. With 4 frames, steps 0..3 draw frames 3, 2, 1, 0, and
     * steps 4 and 5 draw nothing, leaving the scene uncovered.
     */
    private void drawFadeIn(final Graphics graphics, final int step) {
        if (this.fader != null && step < this.fader.getFrameCount()) {
            final int stripHeight = this.fader.getFrameHeight(0);
            final int fadeFrame = this.fader.getFrameCount() - step - 1;
            for (int i = 0; i < GameView.height; i += stripHeight) {
                this.fader.drawFrame(graphics, fadeFrame, GameView.centerX, i, Graphics.HCENTER | Graphics.TOP, 0);
            }
        }
    }
    
    /**
     * Paints the view for the current state, lays the fade overlay on top, and ends with the clip
     * reset to the full screen. States without a case (6, 7, 11, 12) get only the overlay.
     */
    @Override
    public final void draw(final Graphics graphics, final boolean fullRedraw) {
        int buttonSize = 0;
        switch (this.state) {
            case 0: {
                graphics.setColor(GameScreen.backColor);
                graphics.fillRect(0, 0, GameView.width, GameView.height);
                this.drawProgressBar(graphics);
                break;
            }
            case 1: {
                graphics.setColor(GameScreen.backColor);
                graphics.fillRect(0, 0, GameView.width, GameView.height);
                GameScreen.logoImage.drawFrame(graphics, this.frame, GameView.centerX, GameView.centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
                break;
            }
            case 2: {
                graphics.setColor(GameScreen.backColor);
                graphics.fillRect(0, 0, GameView.width, GameView.height);
                GameScreen.backgroundImage.drawFrame(graphics, 0, GameView.centerX, GameView.centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
                TextRenderer.drawText(graphics, GameView.centerX, GameView.centerY, Graphics.HCENTER | Graphics.VCENTER, TextRenderer.wrapText(TextRenderer.getString(0), GameView.width - 12));
                break;
            }
            case 10: {
                graphics.setColor(GameScreen.backColor);
                graphics.fillRect(0, 0, GameView.width, GameView.height);
                GameScreen.backgroundImage.drawFrame(graphics, 0, GameView.centerX, GameView.centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
                // Prompt string 4 is centred at centerY/2 and the selected item at centerY +
                // centerY/2.
                TextRenderer.drawText(graphics, GameView.centerX, GameView.centerY / 2, Graphics.HCENTER | Graphics.VCENTER, TextRenderer.wrapText(TextRenderer.getString(4), GameView.width - 12));
                TextRenderer.drawText(graphics, GameView.centerX, GameView.centerY + GameView.centerY / 2, Graphics.HCENTER | Graphics.VCENTER, TextRenderer.wrapText(this.menuItems[this.menuIndex], GameView.width - 12));
                buttonSize = GameScreen.buttonsImage.getFrameHeight(1);
                // The square behind the button alternates between baseColors[0] and baseColors[9];
                // blink flips on draws where tick is a multiple of 6.
                graphics.setColor(this.blink ? GameScreen.baseColors[0] : GameScreen.baseColors[9]);
                this.blink = ((this.tick % 6 != 0) ? this.blink : (!this.blink));
                graphics.fillRect(GameView.width - buttonSize, GameView.height - buttonSize, buttonSize, buttonSize);
                GameScreen.buttonsImage.drawFrame(graphics, 1, GameView.width, GameView.height, Graphics.RIGHT | Graphics.BOTTOM, 0);
                break;
            }
            case 3: {
                graphics.setColor(GameScreen.backColor);
                graphics.fillRect(0, 0, GameView.width, GameView.height);
                this.coverImage.drawFrame(graphics, 0, GameView.centerX, GameView.centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
                this.copyrightImage.drawFrame(graphics, 0, 0, GameView.height, Graphics.LEFT | Graphics.BOTTOM, 0);
                buttonSize = GameScreen.buttonsImage.getFrameHeight(0);
                graphics.setColor(this.blink ? GameScreen.baseColors[0] : GameScreen.baseColors[9]);
                this.blink = ((this.tick % 6 != 0) ? this.blink : (!this.blink));
                graphics.fillRect(GameView.width - buttonSize, GameView.height - buttonSize, buttonSize, buttonSize);
                GameScreen.buttonsImage.drawFrame(graphics, 0, GameView.width, GameView.height, Graphics.RIGHT | Graphics.BOTTOM, 0);
                break;
            }
            case 4: {
                graphics.setColor(GameScreen.backColor);
                graphics.fillRect(0, 0, GameView.width, GameView.height);
                this.coverImage.drawFrame(graphics, 0, GameView.centerX, GameView.centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
                buttonSize = GameScreen.buttonsImage.getFrameHeight(2);
                graphics.setColor(GameScreen.baseColors[9]);
                graphics.fillRect(0, GameView.height - buttonSize, buttonSize, buttonSize);
                // Button frame 2, mirrored, at the bottom-left over a plain square.
                GameScreen.buttonsImage.drawFrame(graphics, 2, 0, GameView.height, Graphics.LEFT | Graphics.BOTTOM, Sprite.TRANS_MIRROR);
                break;
            }
            case 5: {
                GameScreen.boardImage.drawFrame(graphics, 0, GameView.centerX, 0, Graphics.HCENTER | Graphics.TOP, 0);
                // The arrow conditions match the limits turnGalleryPage enforces, so an arrow
                // shows only when that direction can move.
                if (this.levelIndex > 0) {
                    GameScreen.arrowsImage.drawFrame(graphics, 0, GameView.centerX, GameView.height, Graphics.RIGHT | Graphics.BOTTOM, 0);
                }
                if (this.levelIndex < this.maxLevel) {
                    GameScreen.arrowsImage.drawFrame(graphics, 1, GameView.centerX, GameView.height, Graphics.LEFT | Graphics.BOTTOM, 0);
                }
                buttonSize = GameScreen.buttonsImage.getFrameHeight(2);
                graphics.setColor(GameScreen.baseColors[9]);
                graphics.fillRect(GameView.width - buttonSize, GameView.height - buttonSize, buttonSize, buttonSize);
                GameScreen.buttonsImage.drawFrame(graphics, 2, GameView.width, GameView.height, Graphics.RIGHT | Graphics.BOTTOM, 0);
                break;
            }
            case 8: {
                if (this.result == 0) {
                    GameScreen.boardImage.drawFrame(graphics, 0, GameView.centerX, 0, Graphics.HCENTER | Graphics.TOP, 0);
                }
                else {
                    this.coverImage.drawFrame(graphics, 0, GameView.centerX, GameView.centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    this.copyrightImage.drawFrame(graphics, 0, 0, GameView.height, Graphics.LEFT | Graphics.BOTTOM, 0);
                }
                buttonSize = GameScreen.buttonsImage.getFrameHeight(0);
                graphics.setColor(this.blink ? GameScreen.baseColors[0] : GameScreen.baseColors[9]);
                this.blink = ((this.tick % 6 != 0) ? this.blink : (!this.blink));
                graphics.fillRect(GameView.width - buttonSize, GameView.height - buttonSize, buttonSize, buttonSize);
                GameScreen.buttonsImage.drawFrame(graphics, 0, GameView.width, GameView.height, Graphics.RIGHT | Graphics.BOTTOM, 0);
                break;
            }
            case 9: {
                if (this.result == 0) {
                    GameScreen.boardImage.drawFrame(graphics, 0, GameView.centerX, 0, Graphics.HCENTER | Graphics.TOP, 0);
                }
                else {
                    graphics.setColor(GameScreen.backColor);
                    graphics.fillRect(0, 0, GameView.width, GameView.height);
                    GameScreen.backgroundImage.drawFrame(graphics, 0, GameView.centerX, GameView.centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
                break;
            }
        }
        // The overlay is drawn last so it covers the state's content.
        this.paintFade(graphics);
        graphics.setClip(0, 0, GameView.width, GameView.height);
    }
    
    /**
     * Only records intent. Key codes -7 and -5 and KEY_NUM5 act as confirm in every state handled
     * here. States 3 and 4 toggle between each other, and the gallery (5) sets scrollDir or
     * returns to 3. State 8 moves to 9, and the sound prompt (10) moves menuIndex within
     * 0..length-1.
     */
    @Override
    public final void onKeyPressed(final int key) {
        switch (this.state) {
            case 3: {
                if (key != -7 && key != -5 && key != Canvas.KEY_NUM5) {
                    break;
                }
                // State 4 makes the next updateState open the main menu.
                this.state = 4;
                break;
            }
            case 4: {
                if (key != -7 && key != -5 && key != Canvas.KEY_NUM5) {
                    break;
                }
                this.state = 3;
                break;
            }
            case 5: {
                if (key == Canvas.KEY_NUM4 || key == Canvas.LEFT) {
                    this.scrollDir = -1;
                    break;
                }
                if (key == Canvas.KEY_NUM6 || key == Canvas.RIGHT) {
                    this.scrollDir = 1;
                    break;
                }
                if (key != -7 && key != -5 && key != Canvas.KEY_NUM5) {
                    break;
                }
                this.state = 3;
                break;
            }
            case 8: {
                if (key != -7 && key != -5 && key != Canvas.KEY_NUM5) {
                    break;
                }
                this.state = 9;
                break;
            }
            case 10: {
                if (key == Canvas.KEY_NUM4 || key == Canvas.LEFT) {
                    this.menuIndex = ((this.menuIndex > 0) ? (this.menuIndex - 1) : 0);
                    break;
                }
                if (key == Canvas.KEY_NUM6 || key == Canvas.RIGHT) {
                    this.menuIndex = ((this.menuIndex < this.menuItems.length - 1) ? (this.menuIndex + 1) : (this.menuItems.length - 1));
                    break;
                }
                if (key != -7 && key != -5 && key != Canvas.KEY_NUM5) {
                    break;
                }
                // The first item means sound on; pendingSound leaves applySound to updateState.
                GameScreen.soundOn = (this.menuIndex == 0);
                this.pendingSound = true;
                this.state = 3;
                break;
            }
        }
    }
}
