/*
 * A J2ME GameCanvas that runs a top-down car race and its menus on one game thread. setupScreen
 * must run first: it sizes the screen, reads saved progress and starts the thread, whose run loop
 * calls drawRace while gameState is 5 and updateState otherwise, then flushes the off-screen
 * buffer and sleeps so a frame takes about 46 ms. All game data lives in static fields shared by
 * that loop and the key callbacks; the callbacks only set or clear pressed flags, or jump to the
 * menu, and the loop reads them. gameState moves from splash 0 to menu 1, car select 2, stage
 * select 3, race setup 4 and race 5, then to result 9 or 10 and back to the menu, with 6 as three
 * help pages. Unlocked stages and cars, the selected car, the mirrored flag and the level are
 * written through SaveStore in one fixed field order that loadProgress and saveProgress share.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Implements Runnable so the canvas itself is the body of the single game thread created in
 * startThread.
 */
public final class RacingCanvas extends GameCanvas implements Runnable
{

    /**
     * Filled only in slots 1 to 24 by loadAssets, each from the matching entry of "/loc". Slot 0
     * stays null, so every index used with drawText or drawTextWrapped must lie in 1..24.
     */
    public static final StringBuffer[] messages = new StringBuffer[25];
    /**
     * Only read when the last main-menu item is chosen, to call showEndAd; it is assigned outside
     * this class.
     */
    static Startup startup;
    /**
     * The off-screen buffer graphics fetched at the top of run. Every static draw method uses it,
     * so they may only run on the game thread after run has started.
     */
    static Graphics graphics = null;
    /**
     * Non-null once a thread exists; startThread checks it so that a second call does not start a
     * second loop.
     */
    private static Thread thread;
    /**
     * Loop condition for run; shutdown clears it, and the loop then stops after finishing the
     * frame it is on.
     */
    public static boolean running = false;
    public static ImageLoader imageLoader;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Menu screens draw their static parts only while this is set and then clear it. Any change
     * that alters what they show, such as a new selection or page, must set it again.
     */
    public static boolean redrawNeeded;
    /**
     * The five pressed flags are set in keyPressed and cleared in keyReleased on the event thread.
     * The loop only reads them, and race setup clears the four directions.
     */
    public static boolean LEFT_PRESSED = false;
    public static boolean RIGHT_PRESSED = false;
    public static boolean UP_PRESSED = false;
    public static boolean FIRE_PRESSED = false;
    public static boolean DOWN_PRESSED = false;
    /**
     * Set once a fire press has been acted on, so one press triggers one action even though
     * FIRE_PRESSED stays true across many frames. It is cleared in keyReleased on the FIRE game
     * action.
     */
    public static boolean fireLatched = false;
    /**
     * Set at the start and end of each loop pass. The splash screen reads the end time of the
     * previous pass, which is 0 on the very first frame.
     */
    public static long frameStartTime;
    public static long frameEndTime;
    public static long startTime;
    /**
     * fpsFrames counts passes since fpsWindowStart and is reset once more than 1000 ms have
     * passed.
     */
    public static long fpsWindowStart;
    public static int fpsFrames;
    /**
     * 0 splash, 1 main menu, 2 car select, 3 stage select, 4 one-frame race setup, 5 race, 6 help
     * pages, 9 result after a scoring race, 10 result after a race with no score.
     */
    public static byte gameState;
    /**
     * True from race setup until a result is reached. While true, enterMenu opens the menu at item
     * 0, which resumes the race left in place.
     */
    public static boolean hasSavedGame;
    static Random random;
    /**
     * menuIndex is kept between menuMinIndex and menuMaxIndex on the main menu; the other screens
     * reuse menuIndex with their own ranges.
     */
    public static int menuMinIndex;
    public static int menuIndex;
    public static int menuMaxIndex;
    /**
     * Edge detection: a held direction moves the selection only once, until the key is released
     * and these flags are cleared.
     */
    static boolean upHeld = false;
    static boolean downHeld = false;
    static Image titleImage;
    static Image menuImage;
    static Image faderImage;
    /**
     * Counts down from 3 during a race, so animFrame steps through 0..3 once every four frames.
     */
    static byte animCounter;
    /**
     * Shared frame counter: on the main menu it counts down from 400; in a race it counts up and
     * wraps after 100; other screens reset it.
     */
    static int stateTimer;
    public static int animFrame;
    /**
     * Target race speed for the player. startSpeed is passed to the two rivals and is one less
     * than maxSpeed on levels 1 and 2.
     */
    public static int maxSpeed;
    public static int startSpeed;
    /**
     * Negative while the player moves forward: -8 at full speed, -9 under nitro. Scroll offsets,
     * spawn timer and distance all advance by its size.
     */
    public static int roadSpeed;
    /**
     * Kept within -32..0 so the 32-pixel road edge tiles scroll seamlessly.
     */
    public static int roadOffset;
    /**
     * Grows by the player speed; the finish strip sits at stripeOffset % 1024 - 256, so it comes
     * round once every 1024 units.
     */
    public static int stripeOffset;
    /**
     * Grows by the player speed and resets after passing 512; spawns happen when it lands exactly
     * on multiples of fixed step sizes.
     */
    public static int spawnTimer;
    /**
     * Start countdown: race setup sets it to 64 and drawRace lowers it once per frame. Finish
     * crossings are ignored until it reaches 0.
     */
    public static int flashTimer;
    public static int sparkCooldown;
    public static int bonusCooldown;
    public static int distance;
    /**
     * Screen position of the player car's top-left corner; race setup places it below the screen
     * and drawRace slides it up.
     */
    public static int playerY;
    public static int playerX;
    public static int playerBobOffset;
    public static int jumpOffset;
    /**
     * crashPhase below 0 lifts and offsets the player sprite; crashStep is added to it each frame.
     */
    public static int crashPhase;
    public static int crashStep;
    /**
     * Horizontal offset into the car sprite sheet: 0 draws the left-steering frame, 20 straight,
     * 40 right.
     */
    public static int wheelAngle;
    public static int nitroTimer;
    /**
     * Pixels the player moves sideways per frame, positive to the right; steering changes it and
     * the road edges bounce it.
     */
    public static int lateralSpeed;
    /**
     * Number of times in a row the player has taken the finish latch; losing a crossing to another
     * car resets it to 0.
     */
    public static int finishCount;
    public static int lastFinishMark;
    /**
     * Set per level in race setup. The race ends once finishProgress exceeds it.
     */
    public static int finishTarget;
    /**
     * The latest scorer's count minus one, so the first counted crossing shows as 0. Both the
     * player and the rivals write it.
     */
    public static int finishProgress;
    /**
     * Counts crossings during one pass of the finish strip, so only the first car to cross in a
     * pass scores; drawRace clears it when the strip restarts at the top.
     */
    public static int finishLatch;
    public static int selectedCar;
    /**
     * When set, steering changes lateralSpeed in steps of 4 up to about 8 rather than steps of 1
     * up to 6; drawRace clears it at the end of each race frame.
     */
    public static boolean steerBoost;
    /**
     * Rows of 32-pixel road edge tiles to draw: screen height in tiles plus two, enough to cover
     * the scrolling offset.
     */
    public static int roadTileCount;
    /**
     * Road edges, 128 pixels apart and centred on the screen; objects and the player are kept
     * between them.
     */
    public static int roadRight;
    public static int roadLeft;
    /**
     * Scroll phase of the 64-pixel background bands, kept within 0..128.
     */
    public static int roadPhase;
    /**
     * Slots: 0 player car, 1 and 2 rival cars, 4 to 8 obstacle sprites for the stage, 10 road edge
     * tile, 11 menu flag tile, 12 bonus sprite, 13 nitro flame, 14 finish strip.
     */
    static Image[] images;
    static Image fontImage;
    static Image effectImage;
    /**
     * Created in loadAssets. Race setup, shutdown and releaseResources clear them, and the race
     * draw methods walk them each frame.
     */
    static ObjectList rivalList;
    static ObjectList obstacleList;
    static ObjectList bonusList;
    static ObjectList sparkList;
    /**
     * Stage chosen on the stage select screen, 1 to 4; it picks the colours, lane count, obstacle
     * sprites and road tile.
     */
    static int stage;
    /**
     * 4 or 5; only with 5 lanes do type 5 obstacles spawn.
     */
    static int laneCount;
    /**
     * Saved level counter. It picks the speed and finish target in race setup and the reward pages
     * on the result screen, and it only rises after a finished race.
     */
    static int levelIndex;
    /**
     * Bit n unlocks stage slot n on the stage select screen; carMask bit n unlocks car n. Both
     * start at 1 on a first run and are saved.
     */
    static int stageMask;
    static int carMask;
    /**
     * When set, fire steers left instead of right, the menu shows another icon and the help page
     * shows another message.
     */
    static boolean mirrored;
    static int hitCount;
    static int jumpCount;
    /**
     * Cleared when the player reaches the finish strip after another car has already crossed in
     * that pass; only races that keep it set can unlock car 4.
     */
    static boolean eligible;
    /**
     * Pressing either key code returns to the main menu in any state but the splash; a value of 0
     * disables the check.
     */
    public static int softKeyLeft = -21;
    public static int softKeyRight = -22;

    public RacingCanvas() throws IOException
    {
        // false leaves key events enabled, so keyPressed and keyReleased get called; all input in
        // this class comes through them.
        super(false);
        hasSavedGame = false;
        gameState = 0;
        menuMaxIndex = 4;
        redrawNeeded = true;
        startTime = System.currentTimeMillis();
        // Seeded with the start time, so spawn positions differ from run to run.
        random = new Random(startTime);
        graphics = null;
        thread = null;
    }

    final synchronized void setupScreen()
    {
        // Full-screen mode is set before the size is read because it can change what getWidth and
        // getHeight report.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        imageLoader = new ImageLoader("/pal");
        // Progress is loaded before the thread starts, so the saved masks and level are in place
        // before any screen reads them.
        loadProgress();
        startThread();
    }

    public final void startThread()
    {
        if(thread == null)
        {
            thread = new Thread(this);
            running = true;
            redrawNeeded = true;
            thread.start();
        }
    }

    public final void run()
    {
        // GameCanvas gives an off-screen buffer here; nothing reaches the display until
        // flushGraphics at the end of each pass.
        graphics = getGraphics();
        fpsWindowStart = System.currentTimeMillis();
        while(running) 
        {
            frameStartTime = System.currentTimeMillis();
            if(gameState == 5)
                drawRace();
            else
                updateState();
            flushGraphics();
            frameEndTime = System.currentTimeMillis();
            // fpsFrames restarts every second; otherwise it counts the frames drawn in the current
            // window.
            if(frameEndTime - fpsWindowStart > 1000L)
            {
                fpsWindowStart = System.currentTimeMillis();
                fpsFrames = 0;
            } else
            {
                fpsFrames++;
            }
            // aim for roughly 46 ms per frame
            int sleepMs;
            // Pads short frames to 46 ms in total. For example, a pass taking 10 ms sleeps 36 ms
            // and one taking 43 ms sleeps 3; a pass of 44 ms or more still sleeps 2 ms so other
            // threads can run.
            if(frameEndTime - frameStartTime < 44L)
                sleepMs = 46 - (int)(frameEndTime - frameStartTime);
            else
                sleepMs = 2;
            // An interrupted sleep just ends the pause early; the loop keeps going while running
            // is set.
            try
            {
                Thread.sleep(sleepMs);
            }
            catch(InterruptedException ex) { }
        }
    }

    // Draws and handles input for every state except the race itself (state 5)
    public final void updateState()
    {
        // States 2 and 3 return straight after their input handling; the others break or return
        // once the screen is drawn for this frame.
        switch(gameState)
        {
        // Splash screen. The size is read again each frame and the logo is drawn on white; if
        // loading it fails, the screen stays white.
        case 0:
            screenWidth = getWidth();
            screenHeight = getHeight();
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            try
            {
                graphics.drawImage(Image.createImage("/lg"), (screenWidth >> 1) - 36, (screenHeight >> 1) - 22, 0);
            }
            catch(IOException ex) { }
            // frameEndTime here is from the previous pass and is 0 on the very first one, so the
            // test only passes once more than 2 s have gone by since construction. Assets must be
            // loaded before enterMenu, because the menu draws from them.
            if(frameEndTime - startTime > 2000L)
            {
                loadAssets();
                enterMenu();
                return;
            }
            break;

        // Race setup runs for a single frame: it clears leftover objects, resets every race
        // variable, loads the stage images and then switches to state 5.
        case 4:
            releaseResources();
            System.gc();
            animCounter = 0;
            // Marks a race in progress, so the menu offers item 0 to resume it until a result
            // screen clears this.
            hasSavedGame = true;
            gameState = 5;
            roadPhase = 0;
            roadOffset = 0;
            // Starts the finish strip well above the screen: -120 % 1024 - 256 gives y = -376, and
            // the strip then moves down by the player speed each frame.
            stripeOffset = -120;
            spawnTimer = 0;
            // 64 frames of countdown. drawRace draws digit 2 while the timer is 47..32, 1 while it
            // is 31..16 and 0 while it is 15..0.
            flashTimer = 64;
            sparkCooldown = 0;
            bonusCooldown = 0;
            distance = 0;
            // Starts the player just below the screen; drawRace raises it by 4 pixels a frame
            // until it is at y 108 or above.
            playerY = screenHeight + 8;
            playerX = (screenWidth >> 1) - 10;
            playerBobOffset = 0;
            jumpOffset = 0;
            crashPhase = 0;
            crashStep = 0;
            finishCount = 0;
            lastFinishMark = 0;
            finishProgress = 0;
            finishLatch = 0;
            nitroTimer = 0;
            steerBoost = false;
            maxSpeed = 8;
            // Levels 1 to 4 have their own rival speed and finish target. Any other level,
            // including 0 and anything from 5 up, takes the default of full rival speed and target
            // 5.
            switch(levelIndex)
            {
            default:
                startSpeed = maxSpeed;
                finishTarget = 5;
                break;

            case 1:
                startSpeed = maxSpeed - 1;
                finishTarget = 3;
                break;

            case 2:
                startSpeed = maxSpeed - 1;
                finishTarget = 5;
                break;

            case 3:
                startSpeed = maxSpeed;
                finishTarget = 3;
                break;

            case 4:
                startSpeed = maxSpeed;
                finishTarget = 5;
                break;
            }
            // Rivals use car images 2 and 3 unless the player picked that car, in which case the
            // rival gets image 1. For example, selectedCar 1 means the player drives "/bg02" and
            // rival slot 1 gets "/bg01".
            if(selectedCar != 1)
                images[1] = imageLoader.load("/bg02");
            else
                images[1] = imageLoader.load("/bg01");
            if(selectedCar != 2)
                images[2] = imageLoader.load("/bg03");
            else
                images[2] = imageLoader.load("/bg01");
            // Stages 3 and 4 have five lanes and also fill slot 8 for the extra obstacle type.
            // Stage 1 and any unlisted value use the default set.
            switch(stage)
            {
            default:
                laneCount = 4;
                images[4] = imageLoader.load("/a1");
                images[5] = imageLoader.load("/a2");
                images[6] = imageLoader.load("/a9");
                images[7] = imageLoader.load("/a8");
                break;

            case 2:
                laneCount = 4;
                images[4] = imageLoader.load("/a1");
                images[5] = imageLoader.load("/a22");
                images[6] = imageLoader.load("/a3");
                images[7] = imageLoader.load("/a4");
                break;

            case 3:
                laneCount = 5;
                images[4] = imageLoader.load("/a1");
                images[5] = imageLoader.load("/a2");
                images[6] = imageLoader.load("/a6");
                images[7] = imageLoader.load("/a5");
                images[8] = imageLoader.load("/a7");
                break;

            case 4:
                laneCount = 5;
                images[4] = imageLoader.load("/a1");
                images[5] = imageLoader.load("/a2");
                images[6] = imageLoader.load("/a11");
                images[7] = imageLoader.load("/a5");
                images[8] = imageLoader.load("/a10");
                break;
            }
            images[10] = imageLoader.load("/t0" + stage);
            // The two rivals start one on each side of the player and slightly further down the
            // screen, both at startSpeed.
            rivalList.add(new Walker(playerX - 22, playerY + 14, (byte)0, 1, startSpeed));
            rivalList.add(new Walker(playerX + 22, playerY + 18, (byte)0, 2, startSpeed));
            hitCount = 0;
            jumpCount = 0;
            eligible = true;
            // The road starts at full speed, so objects already scroll during the countdown.
            roadSpeed = -maxSpeed;
            lateralSpeed = 0;
            wheelAngle = 20;
            animFrame = 0;
            sparkList.add(new Projectile(playerX, playerY, (byte)8));
            // Directions held over from the menus are cleared, so the car does not steer until a
            // key is pressed again.
            LEFT_PRESSED = false;
            RIGHT_PRESSED = false;
            UP_PRESSED = false;
            DOWN_PRESSED = false;
            return;

        // Main menu: a carousel of up to three icons centred on menuIndex, the label of the
        // selected item, and arrows when more items lie to either side.
        case 1:
        {
            int centerX = screenWidth >> 1;
            if(redrawNeeded)
            {
                drawHeader();
                redrawNeeded = false;
            }
            // Counts down and restarts at 400.
            if(stateTimer > 0)
                stateTimer--;
            else
                stateTimer = 400;
            graphics.setColor(0xffcc00);
            graphics.drawLine(0, 56, screenWidth, 56);
            graphics.drawLine(0, 122, screenWidth, 122);
            // Two rows of 32-pixel flag tiles fill the band between the yellow lines at y 56 and
            // 122; each row gets screenWidth / 32 + 2 tiles, so the whole width is covered.
            int row = 2;
            int col;
            while(--row >= 0)
            {
                graphics.setClip(0, 57 + (row << 5), screenWidth, 32);
                col = (screenWidth >> 5) + 2;
                while(--col >= 0)
                    graphics.drawImage(images[11], col << 5, 57 + (row << 5), 20);
            }
            if(levelIndex < 4)
                drawText(messages[21].toString(), -1, 58);
            // Arrow glyphs are cut from the font image with 8x8 clips; each is shown only when the
            // selection can move that way.
            if(menuIndex > menuMinIndex)
            {
                graphics.setClip(centerX - 60, 84, 8, 8);
                graphics.drawImage(fontImage, centerX - 92, 84, 20);
            }
            if(menuIndex < menuMaxIndex)
            {
                graphics.setClip(centerX + 48, 84, 8, 8);
                graphics.drawImage(fontImage, centerX + 8, 84, 20);
            }
            // Three 32-pixel slots start 52 pixels left of centre and are 34 apart, so the middle
            // slot spans centre-18 to centre+14.
            centerX -= 52;
            int item;
            // The first slot holds the item before the selection, clamped to the lowest item. For
            // example, menuIndex 2 shows items 1, 2 and 3 with 2 in the middle, while menuIndex 1
            // with minimum 1 puts item 1 in the first slot.
            if((item = menuIndex - 1) < menuMinIndex)
                item = menuMinIndex;
            for(int slot = 0; slot < 3; slot++)
            {
                if(item >= menuMinIndex && item <= menuMaxIndex)
                {
                    graphics.setClip(centerX, 70, 32, 32);
                    // Menu icons sit in a grid of 32-pixel cells, with column item & 3 and row
                    // item >> 2; mirrored mode draws item 3 from a different cell.
                    if(item == 3)
                    {
                        if(mirrored)
                            graphics.drawImage(menuImage, centerX - 64, 38, 20);
                        else
                            graphics.drawImage(menuImage, centerX - ((item & 3) << 5), 70 - (item >> 2 << 5), 20);
                    } else
                    {
                        graphics.drawImage(menuImage, centerX - ((item & 3) << 5), 70 - (item >> 2 << 5), 20);
                    }
                    // Items other than the selected one get the fader image on top.
                    if(item != menuIndex)
                        graphics.drawImage(faderImage, centerX + 2, 72, 20);
                }
                item++;
                centerX += 34;
            }

            switch(menuIndex)
            {
            case 0:
                if(hasSavedGame)
                    drawText(messages[8].toString(), -1, 108);
                else
                    drawText(messages[8].toString(), -1, 108);
                break;

            case 1:
                drawText(messages[1].toString(), -1, 108);
                break;

            case 2:
                drawText(messages[2].toString(), -1, 108);
                break;

            case 3:
                if(mirrored)
                    drawText(messages[14].toString(), -1, 108);
                else
                    drawText(messages[15].toString(), -1, 108);
                break;

            default:
                drawText(messages[3].toString(), -1, 108);
                break;
            }
            // Up and left both move back one item, and down and right move forward. The held flags
            // make each press count once, and the index stays within the menu range.
            if(UP_PRESSED || LEFT_PRESSED)
            {
                if(!upHeld)
                {
                    if(menuIndex > menuMinIndex)
                        menuIndex--;
                    upHeld = true;
                }
            } else
            {
                upHeld = false;
            }
            if(DOWN_PRESSED || RIGHT_PRESSED)
            {
                if(!downHeld)
                {
                    if(menuIndex < menuMaxIndex)
                        menuIndex++;
                    downHeld = true;
                }
            } else
            {
                downHeld = false;
            }
            if(FIRE_PRESSED && !fireLatched)
            {
                fireLatched = true;
                switch(menuIndex)
                {
                // Resume: only when hasSavedGame is set. The race fields were not touched, so
                // state 5 carries on where it left off.
                case 0:
                    if(hasSavedGame)
                    {
                        System.gc();
                        redrawNeeded = true;
                        gameState = 5;
                        return;
                    }
                    break;

                // New game: stage is reset to 1, the car image is loaded for the saved car, and
                // the car screen opens on that car.
                case 1:
                    stage = 1;
                    images[0] = imageLoader.load("/bg0" + (selectedCar + 1));
                    menuIndex = selectedCar;
                    jumpOffset = 0;
                    gameState = 2;
                    redrawNeeded = true;
                    return;

                // Opens help page 0.
                case 2:
                    gameState = 6;
                    redrawNeeded = true;
                    menuIndex = 0;
                    stateTimer = 0;
                    return;

                // Only the in-memory flag changes here; saveProgress writes it later.
                case 3:
                    mirrored = !mirrored;
                    redrawNeeded = true;
                    return;

                // The last item writes progress before startup shows its ending screen.
                default:
                    saveProgress();
                    startup.showEndAd();
                    break;
                }
            }
            break;
        }

        // Three help pages. Each is drawn once per redrawNeeded: a white panel with top and bottom
        // border strips cut from the font image, an icon in a framed box, and wrapped text
        // starting at x 32.
        case 6:
            if(redrawNeeded)
            {
                graphics.setColor(0xffffff);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The panel width is rounded down to a multiple of 16 so it matches the 16-pixel
                // border pieces drawn in the loop below.
                graphics.fillRect(0, 23, screenWidth >> 4 << 4, 57);
                int column = screenWidth >> 4;
                while(--column >= 0) 
                {
                    graphics.setClip(column << 4, 16, 16, 7);
                    graphics.drawImage(fontImage, (column << 4) - 48, 16, 20);
                    graphics.setClip(column << 4, 80, 16, 7);
                    graphics.drawImage(fontImage, (column << 4) - 64, 80, 20);
                }
                switch(menuIndex)
                {
                case 0:
                    graphics.setClip(4, 24, 20, 22);
                    graphics.drawImage(images[0], -16, 24, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.drawRect(1, 22, 28, 28);
                    // The first page picks message 6 or 5 according to the mirrored setting.
                    if(mirrored)
                        drawTextWrapped(32, 28, 6);
                    else
                        drawTextWrapped(32, 28, 5);
                    break;

                case 1:
                    graphics.setClip(4, 24, 24, 24);
                    graphics.drawImage(menuImage, -30, -8, 20);
                    graphics.setClip(5, 30, 9, 10);
                    graphics.drawImage(fontImage, -4, -2, 20);
                    graphics.setClip(16, 24, 9, 10);
                    graphics.drawImage(fontImage, 16, -8, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.drawRect(1, 22, 28, 28);
                    drawTextWrapped(32, 28, 7);
                    break;

                case 2:
                    graphics.setClip(4, 24, 20, 22);
                    graphics.drawImage(images[0], -16, 24, 20);
                    graphics.setClip(3, 24, 24, 24);
                    graphics.drawImage(menuImage, -100, -15, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.drawRect(1, 22, 28, 28);
                    drawTextWrapped(32, 28, 20);
                    break;
                }
                redrawNeeded = false;
            }
            // Each new fire press turns the page; after page 2 the main menu opens.
            if(FIRE_PRESSED && !fireLatched)
            {
                menuIndex++;
                fireLatched = true;
                if(menuIndex == 3)
                {
                    enterMenu();
                    return;
                }
                redrawNeeded = true;
            }
            break;

        // Car select: one framed car preview. A locked car gets a padlock overlay and message 13;
        // an unlocked one gets message 11.
        case 2:
        {
            int centerX = screenWidth >> 1;
            if(redrawNeeded)
            {
                drawHeader();
                graphics.setColor(0xffcc00);
                graphics.drawLine(0, 56, screenWidth, 56);
                graphics.drawLine(0, 122, screenWidth, 122);
                int row = 2;
                int col;
                while(--row >= 0)
                {
                    graphics.setClip(0, 57 + (row << 5), screenWidth, 32);
                    col = (screenWidth >> 5) + 2;
                    while(--col >= 0)
                    {
                        graphics.drawImage(images[11], col << 5, 57 + (row << 5), 20);
                    }
                }
                centerX -= 16;
                graphics.setClip(centerX, 70, 32, 32);
                graphics.drawImage(menuImage, centerX - 32, 38, 20);
                graphics.setClip(centerX + 6, 74, 20, 22);
                graphics.drawImage(images[0], centerX - 14, 74 + jumpOffset, 20);
                // Each car slot has a bit in carMask. A clear bit draws a padlock overlay with
                // message 13 and blocks selection below.
                int bit = 1 << menuIndex;
                if((carMask & bit) != bit)
                {
                    graphics.setClip(centerX, 70, 32, 32);
                    graphics.drawImage(menuImage, centerX - 96, 38, 20);
                    drawText(messages[13].toString(), -1, 108);
                } else
                {
                    drawText(messages[11].toString(), -1, 108);
                }
                redrawNeeded = false;
            }
            // Slide animation. A negative offset moves the current car up 4 pixels a frame until
            // it passes -24; the new car image is then loaded at +24 and settles to 0. Starting
            // from -2 the old car slides out over six frames, while -26 swaps the car image on the
            // first frame.
            if(jumpOffset < 0)
            {
                jumpOffset -= 4;
                if(jumpOffset < -24)
                {
                    images[0] = imageLoader.load("/bg0" + (menuIndex + 1));
                    jumpOffset = 24;
                }
                redrawNeeded = true;
            } else
            if(jumpOffset > 0)
            {
                jumpOffset -= 4;
                if(jumpOffset < 0)
                    jumpOffset = 0;
                redrawNeeded = true;
            }
            if(UP_PRESSED || LEFT_PRESSED)
            {
                // Input waits until the slide finishes. Moving left picks the slide from the bit
                // of the slot being left, before the index drops.
                if(!upHeld && jumpOffset == 0)
                {
                    if(menuIndex > 0)
                    {
                        int bit = 1 << menuIndex;
                        if((carMask & bit) != bit)
                            jumpOffset = -26;
                        else
                            jumpOffset = -2;
                        menuIndex--;
                        redrawNeeded = true;
                    }
                    upHeld = true;
                }
            } else
            {
                upHeld = false;
            }
            if(DOWN_PRESSED || RIGHT_PRESSED)
            {
                if(!downHeld && jumpOffset == 0)
                {
                    // Five car slots, 0 to 4; moving right picks the slide from the bit of the
                    // slot being entered.
                    if(menuIndex < 4)
                    {
                        menuIndex++;
                        int bit = 1 << menuIndex;
                        if((carMask & bit) != bit)
                            jumpOffset = -26;
                        else
                            jumpOffset = -2;
                        redrawNeeded = true;
                    }
                    downHeld = true;
                }
            } else
            {
                downHeld = false;
            }
            // Fire only acts on an unlocked car; a press on a locked car is not latched and does
            // nothing.
            if(FIRE_PRESSED && !fireLatched)
            {
                int bit = 1 << menuIndex;
                if((carMask & bit) == bit)
                {
                    fireLatched = true;
                    selectedCar = menuIndex;
                    menuIndex = 0;
                    redrawNeeded = true;
                    gameState = 3;
                }
            }
            return;
        }

        // Stage select: four slots, each drawn by drawStageIcon, with the same lock overlay as the
        // car screen, driven by stageMask.
        case 3:
        {
            int centerX = screenWidth >> 1;
            if(redrawNeeded)
            {
                drawHeader();
                graphics.setColor(0xffcc00);
                graphics.drawLine(0, 56, screenWidth, 56);
                graphics.drawLine(0, 122, screenWidth, 122);
                int row = 2;
                int col;
                while(--row >= 0)
                {
                    graphics.setClip(0, 57 + (row << 5), screenWidth, 32);
                    col = (screenWidth >> 5) + 2;
                    while(--col >= 0)
                    {
                        graphics.drawImage(images[11], col << 5, 57 + (row << 5), 20);
                    }
                }
                drawStageIcon(menuIndex);
                centerX -= 16;
                int bit = 1 << menuIndex;
                if((stageMask & bit) != bit)
                {
                    graphics.setClip(centerX, 70, 32, 32);
                    graphics.drawImage(menuImage, centerX - 96, 38, 20);
                    drawText(messages[13].toString(), -1, 108);
                } else
                {
                    drawText(messages[12].toString(), -1, 108);
                }
                redrawNeeded = false;
            }
            // jumpOffset still gates input here although this screen never changes it.
            if(UP_PRESSED || LEFT_PRESSED)
            {
                if(!upHeld && jumpOffset == 0)
                {
                    if(menuIndex > 0)
                    {
                        menuIndex--;
                        redrawNeeded = true;
                    }
                    upHeld = true;
                }
            } else
            {
                upHeld = false;
            }
            if(DOWN_PRESSED || RIGHT_PRESSED)
            {
                if(!downHeld && jumpOffset == 0)
                {
                    // Stage slots run 0..3; stageMask bit n unlocks stage n+1.
                    if(menuIndex < 3)
                    {
                        menuIndex++;
                        redrawNeeded = true;
                    }
                    downHeld = true;
                }
            } else
            {
                downHeld = false;
            }
            if(FIRE_PRESSED && !fireLatched)
            {
                int bit = 1 << menuIndex;
                if((stageMask & bit) == bit)
                {
                    fireLatched = true;
                    // Slot n starts stage n + 1; the setup in state 4 runs on the next frame.
                    stage = menuIndex + 1;
                    stateTimer = 0;
                    startTime = System.currentTimeMillis();
                    gameState = 4;
                }
            }
            return;
        }

        // Result screen after a race the player scored in. Its contents depend on levelIndex, and
        // it advances on fresh fire presses.
        case 9:
            if(redrawNeeded)
            {
                drawHeader();
                graphics.setColor(0xffcc00);
                graphics.drawLine(0, 56, screenWidth, 56);
                graphics.drawLine(0, 122, screenWidth, 122);
                int row = 2;
                int col;
                while(--row >= 0)
                {
                    graphics.setClip(0, 57 + (row << 5), screenWidth, 32);
                    col = (screenWidth >> 5) + 2;
                    while(--col >= 0)
                    {
                        graphics.drawImage(images[11], col << 5, 57 + (row << 5), 20);
                    }
                }
                // Levels 1 to 3 show a progress row: a 5-pixel left cap, one 13-pixel filled peg
                // per level so far, empty pegs up to four, and a right cap. For example, level 2
                // gives 5 + 4·13 + 5 = 62 pixels starting 32 left of centre.
                if(levelIndex < 4)
                {
                    drawText(messages[21].toString(), -1, 58);
                    int pegX = (screenWidth >> 1) - 32;
                    graphics.setClip(pegX, 102, 5, 114);
                    graphics.drawImage(fontImage, pegX - 80, 78, 20);
                    pegX += 5;
                    for(int index = 0; index < levelIndex; index++)
                    {
                        graphics.setClip(pegX, 102, 13, 114);
                        if(index < 4)
                            graphics.drawImage(fontImage, pegX - 85, 78, 20);
                        pegX += 13;
                    }

                    for(int index = levelIndex; index < 4; index++)
                    {
                        graphics.setClip(pegX, 102, 13, 114);
                        graphics.drawImage(fontImage, pegX - 99, 78, 20);
                        pegX += 13;
                    }
                    graphics.setClip(pegX, 102, 5, 114);
                    graphics.drawImage(fontImage, pegX - 114, 78, 20);
                } else
                if(levelIndex == 4)
                {
                    drawText(messages[21].toString(), -1, 58);
                    drawTextWrapped(0, 104, 23);
                } else
                if(levelIndex < 13)
                    switch(menuIndex)
                    {
                    case 0:
                        // On levels 5, 7, 9 and 11 the page sets stageMask bit ((levelIndex - 5)
                        // >> 1) + 1: level 5 sets bit 1 and level 9 sets bit 3. The icon for that
                        // slot is shown.
                        if((levelIndex - 5) % 2 == 0)
                        {
                            drawText(messages[17].toString(), -1, 58);
                            drawText(messages[18].toString(), -1, 104);
                            drawStageIcon((levelIndex - 5 >> 1) + 1);
                            stageMask |= 1 << (levelIndex - 5 >> 1) + 1;
                            redrawNeeded = false;
                        } else
                        {
                            menuIndex++;
                            redrawNeeded = true;
                        }
                        break;

                    case 1:
                        // Bit 4 of carMask is granted once, only after a race with no double
                        // crossing past level 5.
                        if(levelIndex > 5 && eligible && (carMask & 0x10) != 0x10)
                        {
                            carMask |= 0x10;
                            drawText(messages[17].toString(), -1, 58);
                            drawText(messages[19].toString(), -1, 104);
                            drawStageIcon((levelIndex - 5 >> 1) + 1);
                            // drawCarPreview also loads the unlocked car's image into the player
                            // car slot.
                            drawCarPreview(4);
                            redrawNeeded = false;
                        } else
                        {
                            menuIndex++;
                            redrawNeeded = true;
                        }
                        break;

                    // On levels 6, 8, 10 and 12, finishing stage 2, 3 or 4 unlocks car 1, 2 or 3
                    // once. If nothing is granted, menuIndex becomes 3 and the check below leaves
                    // the screen in the same frame without a press.
                    case 2:
                        if(stage == 2 && (levelIndex - 5) % 2 == 1 && (carMask & 2) != 2)
                        {
                            carMask |= 2;
                            drawText(messages[17].toString(), -1, 58);
                            drawText(messages[19].toString(), -1, 104);
                            redrawNeeded = false;
                            drawCarPreview(1);
                        } else
                        if(stage == 3 && (levelIndex - 5) % 2 == 1 && (carMask & 4) != 4)
                        {
                            carMask |= 4;
                            drawText(messages[17].toString(), -1, 58);
                            drawText(messages[19].toString(), -1, 104);
                            drawCarPreview(2);
                            redrawNeeded = false;
                        } else
                        if(stage == 4 && (levelIndex - 5) % 2 == 1 && (carMask & 8) != 8)
                        {
                            carMask |= 8;
                            drawText(messages[17].toString(), -1, 58);
                            drawText(messages[19].toString(), -1, 104);
                            drawCarPreview(3);
                            redrawNeeded = false;
                        } else
                        {
                            menuIndex++;
                        }
                        break;
                    }
            }
            // Stays on the screen until a new fire press, unless menuIndex has passed 2. Each
            // press advances a page, so levels below 5 or above 12 take three presses to leave.
            if(menuIndex <= 2 && (!FIRE_PRESSED || fireLatched))
                break;
            fireLatched = true;
            menuIndex++;
            if(menuIndex > 2)
            {
                // The level goes up only here, after a scoring race; the new level and any unlocks
                // are saved before the menu opens with resume disabled.
                levelIndex++;
                saveProgress();
                hasSavedGame = false;
                enterMenu();
                return;
            } else
            {
                redrawNeeded = true;
            }
            break;

        // Result screen after a race with no score; a fire press returns to the menu without
        // advancing the level.
        case 10:
            if(redrawNeeded)
            {
                drawHeader();
                graphics.setColor(0xffcc00);
                graphics.drawLine(0, 56, screenWidth, 56);
                graphics.drawLine(0, 122, screenWidth, 122);
                int row = 2;
                int col;
                while(--row >= 0)
                {
                    graphics.setClip(0, 57 + (row << 5), screenWidth, 32);
                    col = (screenWidth >> 5) + 2;
                    while(--col >= 0)
                    {
                        graphics.drawImage(images[11], col << 5, 57 + (row << 5), 20);
                    }
                }
                drawText(messages[21].toString(), -1, 58);
                redrawNeeded = false;
            }
            if(FIRE_PRESSED && !fireLatched)
            {
                hasSavedGame = false;
                fireLatched = true;
                enterMenu();
                return;
            }
            break;
        }
    }

    /**
     * Draws one race frame back to front. It runs the timers and scrolling, the background bands,
     * the finish strip and its crossing test, the road edges, spawning, speed and steering, and
     * the end-of-race stop. Then come obstacles, rivals with their collisions, the player,
     * bonuses, sparks and the HUD, and last the countdown digits or the chequered flag.
     */
    public final void drawRace()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if(animCounter > 0)
        {
            animCounter--;
        } else
        {
            animCounter = 3;
            animFrame++;
            if(animFrame > 3)
                animFrame = 0;
        }
        stateTimer++;
        // Every 101 frames the counter wraps and the player's sideways sprite offset is reset.
        if(stateTimer > 100)
        {
            stateTimer = 0;
            playerBobOffset = 0;
        }
        // roadSpeed is negative when moving, so these offsets grow while roadOffset shrinks and is
        // wrapped into -32..0. For example, -30 plus -8 is -38, which wraps to -6.
        stripeOffset -= roadSpeed;
        spawnTimer -= roadSpeed;
        roadOffset += roadSpeed;
        if(roadOffset < -32)
            roadOffset += 32;
        if(roadOffset > 0)
            roadOffset -= 32;
        // Background of alternating 64-pixel bands starting at roadPhase - 64, so they scroll with
        // the road. Any gap above the first band is filled with the second colour, and each stage
        // has its own two colours.
        int bandY = roadPhase - 64;
        switch(stage)
        {
        case 1:
            graphics.setColor(150, 166, 172);
            break;

        case 2:
            graphics.setColor(235, 185, 125);
            break;

        case 3:
            graphics.setColor(180, 140, 64);
            break;

        case 4:
            graphics.setColor(100, 139, 59);
            break;
        }
        if(bandY > 0)
            graphics.fillRect(0, 0, screenWidth, bandY);
        int band;
        // Each pass draws one pair of bands, 128 pixels, and there are screenHeight / 128 + 1
        // passes.
        for(band = (screenHeight >> 7) + 1; --band >= 0;)
        {
            switch(stage)
            {
            case 1:
                graphics.setColor(100, 116, 122);
                break;

            case 2:
                graphics.setColor(255, 204, 136);
                break;

            case 3:
                graphics.setColor(156, 123, 58);
                break;

            case 4:
                graphics.setColor(138, 188, 78);
                break;
            }
            graphics.fillRect(0, bandY, screenWidth, 64);
            bandY += 64;
            switch(stage)
            {
            case 1:
                graphics.setColor(150, 166, 172);
                break;

            case 2:
                graphics.setColor(235, 185, 125);
                break;

            case 3:
                graphics.setColor(180, 140, 64);
                break;

            case 4:
                graphics.setColor(100, 139, 59);
                break;
            }
            graphics.fillRect(0, bandY, screenWidth, 64);
            bandY += 64;
        }

        // The finish strip is clipped to the 96 pixels between the road edge tiles and tiled
        // across in 32-pixel pieces. For example, stripeOffset 300 puts it at y 44.
        graphics.setClip(roadLeft + 16, 0, 96, screenHeight);
        int finishY = stripeOffset % 1024 - 256;
        band = screenWidth >> 5;
        while(--band >= 0)
            graphics.drawImage(images[14], band << 5, finishY, 20);

        // The strip counts as restarted while it is above y -112, so the latch clears before the
        // next pass reaches the cars.
        if(finishY < -112)
            finishLatch = 0;
        // The player crosses when its top is within 8 above to 16 below the strip, after the
        // countdown, and at least 80 distance units after its last counted crossing. Taking the
        // latch first scores, so the count goes from 1 to 2 and the shown progress to 1. Crossing
        // after a rival in the same pass resets the count to 0 and clears eligible.
        if(playerY > finishY - 8 && playerY < finishY + 16 && flashTimer == 0 && lastFinishMark < distance - 80)
        {
            finishLatch++;
            if(finishLatch == 1)
            {
                finishCount++;
                finishProgress = finishCount - 1;
                lastFinishMark = distance;
            } else
            {
                eligible = false;
                finishCount = 0;
                lastFinishMark = distance;
            }
        }
        // Wrapped into 0..128 to match the two-band pattern, which repeats every 128 pixels.
        roadPhase -= roadSpeed;
        if(roadPhase > 128)
            roadPhase -= 128;
        if(roadPhase < 0)
            roadPhase += 128;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Left and right road edge tiles, one per 32-pixel row, shifted by roadOffset and starting
        // one row above the screen.
        band = roadTileCount;
        while(--band >= 0)
        {
            graphics.drawImage(images[10], roadLeft, (band << 5) - roadOffset - 32, 20);
            graphics.drawImage(images[10], roadRight - 16, (band << 5) - roadOffset - 32, 20);
        }

        if(sparkCooldown > 0)
            sparkCooldown--;
        if(bonusCooldown > 0)
            bonusCooldown--;
        // Spawns only while moving forward. spawnTimer rises by the speed, so a test hits only
        // when the timer lands exactly on a multiple. At a steady 8, type 0 appears at 216 and
        // 432, type 1 at 152, 304 and 456, type 2 at 128, 256, 384 and 512, and type 3 at 264.
        if(roadSpeed < 0)
        {
            if(spawnTimer % 54 == 0)
            {
                // Clearing the sign bit makes the random value non-negative, so x falls within
                // roadLeft..roadLeft+95, leaving room for a 32-pixel object. Objects start 128
                // pixels above the screen; the last argument is the image slot drawObstacles uses.
                obstacleList.add(new Trigger(roadLeft + (random.nextInt() << 1 >>> 1) % (roadRight - (roadLeft + 32)), -128, (byte)0, 7));
            } else
            if(spawnTimer % 76 == 0 && sparkCooldown == 0)
            {
                obstacleList.add(new Trigger(roadLeft + (random.nextInt() << 1 >>> 1) % (roadRight - (roadLeft + 32)), -128, (byte)1, 4));
                // A type 1 spawn blocks further type 1 spawns for 20 frames; bonusCooldown does
                // the same for type 5.
                sparkCooldown = 20;
            } else
            if(spawnTimer % 128 == 0)
            {
                obstacleList.add(new Trigger(roadLeft + (random.nextInt() << 1 >>> 1) % (roadRight - (roadLeft + 32)), -128, (byte)2, 5));
            } else
            if(spawnTimer % 132 == 0)
            {
                obstacleList.add(new Trigger(roadLeft + (random.nextInt() << 1 >>> 1) % (roadRight - (roadLeft + 32)), -128, (byte)3, 6));
            } else
            if(laneCount > 4 && spawnTimer % 100 == 0 && bonusCooldown == 0)
            {
                obstacleList.add(new Trigger(roadLeft + ((random.nextInt() << 1 >>> 1) % (roadRight - (roadLeft + 32)) << 4) >> 4, -128, (byte)5, 8));
                bonusCooldown = 20;
            }
            // Bouncing bonuses appear from stage 2 on, independently of the obstacle chain above.
            if(spawnTimer % 96 == 0 && stage > 1)
                bonusList.add(new BouncingSprite(roadLeft + (random.nextInt() << 1 >>> 1) % (roadRight - (roadLeft + 32)), -128, (byte)0));
        }
        // Reset after the spawn tests, so the next frame starts again from the speed itself rather
        // than from 0.
        if(spawnTimer > 512)
            spawnTimer = 0;
        // Until the race ends, speed moves back by 1 per frame toward -maxSpeed, or toward
        // -(maxSpeed + 1) while nitro runs. For example, after a bump to -6 it is back at -8 two
        // frames later.
        if(finishProgress < finishTarget + 1)
        {
            if(nitroTimer > 0)
            {
                nitroTimer--;
                if(roadSpeed > -(maxSpeed + 1))
                    roadSpeed--;
                else
                if(roadSpeed < -(maxSpeed + 1))
                    roadSpeed++;
            } else
            if(roadSpeed > -maxSpeed)
                roadSpeed--;
            else
            if(roadSpeed < -maxSpeed)
                roadSpeed++;
        }
        // in mirrored mode fire steers left, otherwise right
        if(crashPhase == 0 && finishProgress < finishTarget + 1)
            if(!(LEFT_PRESSED || FIRE_PRESSED && mirrored) && !(RIGHT_PRESSED || FIRE_PRESSED && !mirrored))
            {
                // With no steering input, sideways speed decays by 1 per frame to 0 and the
                // straight sprite is shown.
                if(lateralSpeed > 0)
                    lateralSpeed--;
                else
                if(lateralSpeed < 0)
                    lateralSpeed++;
                wheelAngle = 20;
            } else
            if(LEFT_PRESSED || FIRE_PRESSED && mirrored)
            {
                // Steering left lowers lateralSpeed by 1 down to -6, or with boost by 4 while
                // above -8, so it can end between -8 and -11.
                if(steerBoost)
                {
                    if(lateralSpeed > -8)
                        lateralSpeed -= 4;
                } else
                {
                    if(lateralSpeed > -6)
                        lateralSpeed--;
                }
                wheelAngle = 0;
                // Sparks from both rear wheels while the car still slides the other way during a
                // turn.
                if(lateralSpeed > 0)
                {
                    sparkList.add(new Projectile(playerX + 2, playerY + 22, (byte)7));
                    sparkList.add(new Projectile(playerX + 10, playerY + 22, (byte)7));
                }
            } else
            if(RIGHT_PRESSED || FIRE_PRESSED && !mirrored)
            {
                if(steerBoost)
                {
                    if(lateralSpeed < 8)
                        lateralSpeed += 4;
                } else
                {
                    if(lateralSpeed < 6)
                        lateralSpeed++;
                }
                wheelAngle = 40;
                if(lateralSpeed < 0)
                {
                    sparkList.add(new Projectile(playerX + 2, playerY + 22, (byte)7));
                    sparkList.add(new Projectile(playerX + 10, playerY + 22, (byte)7));
                }
            }
        // The race ends once the leading count passes the target: with target 5 that is a sixth
        // consecutive latch, or progress 6. Speed then drops by 1 every fourth frame, so from -8
        // the car stops after 32 frames.
        if(finishProgress > finishTarget)
        {
            if(roadSpeed < 0)
            {
                if(stateTimer % 4 == 0)
                {
                    roadSpeed++;
                    lateralSpeed = 0;
                    sparkList.add(new Projectile(playerX + 2, playerY + 22, (byte)7));
                    wheelAngle = 0;
                }
            } else
            if(roadSpeed > 0)
            {
                roadSpeed--;
            } else
            {
                redrawNeeded = true;
                menuIndex = 0;
                stateTimer = 0;
                // A fire key still held when the race ends is latched, so it cannot skip the first
                // result page.
                if(FIRE_PRESSED)
                    fireLatched = true;
                // The result depends only on whether the player holds a count when the car stops;
                // both paths save progress and end the resumable race.
                if(finishCount > 0)
                {
                    saveProgress();
                    hasSavedGame = false;
                    gameState = 9;
                } else
                {
                    saveProgress();
                    hasSavedGame = false;
                    gameState = 10;
                }
            }
        }
        steerBoost = false;
        // distance is the player's position along the track in the same units as the rivals'
        // worldY; it grows by the speed each frame.
        distance -= roadSpeed;
        // Any exception while drawing objects, rivals or the player ends this block for the frame
        // without a message; the countdown and flag below still draw.
        try
        {
            // Obstacles go first so cars are drawn over them. updateRivals draws the rivals after
            // their collision handling and before the player.
            drawObstacles();
            updateRivals();
            // The car is kept 8 pixels inside the left edge tile and 20 inside the right one;
            // hitting either edge sends it back at speed 1.
            playerX += lateralSpeed;
            if(playerX < roadLeft + 8)
            {
                playerX = roadLeft + 8;
                if(lateralSpeed < 0)
                    lateralSpeed = 1;
            }
            if(playerX > roadRight - 20)
            {
                playerX = roadRight - 20;
                if(lateralSpeed > 0)
                    lateralSpeed = -1;
            }
            // While crashPhase is negative it moves by crashStep each frame. With step -1 it falls
            // to -16, then the step turns to +1 and it climbs back to 0. Half its value lifts and
            // shifts the sprite.
            if(crashPhase < 0)
            {
                crashPhase += crashStep;
                if(crashPhase < -15)
                    crashStep = 1;
                jumpOffset = crashPhase >> 1;
                playerBobOffset = crashPhase >> 1;
            } else
            {
                jumpOffset = 0;
            }
            // Slides the car in from below the screen 4 pixels a frame, stopping at the first
            // value of 108 or less.
            if(playerY > 108)
                playerY -= 4;
            // A shadow from the effect image is drawn under the car whenever crashPhase is not
            // zero.
            if(crashPhase != 0)
            {
                graphics.setClip(playerX + 3, playerY + 1, 15, 20);
                graphics.drawImage(effectImage, playerX - 77, playerY + 1, 20);
            }
            // The car is a 20x22 cell picked from the sheet by wheelAngle.
            graphics.setClip(playerX + playerBobOffset, playerY + jumpOffset, 20, 22);
            graphics.drawImage(images[0], (playerX + playerBobOffset) - wheelAngle, playerY + jumpOffset, 20);
            // Nitro flame below the car, animated by picking one of four 8-pixel frames with
            // animFrame.
            if(nitroTimer > 0)
            {
                graphics.setClip(playerX + playerBobOffset + 6, playerY + jumpOffset + 22, 8, 16);
                graphics.drawImage(images[13], playerX + playerBobOffset + 6 - (animFrame << 3), playerY + jumpOffset + 22, 20);
            }
            drawBonuses();
            drawSparks();
            // A marker above the player while it holds a scoring count.
            if(finishCount > 0)
            {
                graphics.setClip(playerX + playerBobOffset + 6, playerY + jumpOffset - 12, 8, 10);
                graphics.drawImage(effectImage, playerX + playerBobOffset - 47, playerY + jumpOffset - 20, 20);
            }
            // Progress bar, drawn until the race ends and centred by subtracting 8 pixels per
            // target step. It has 5-pixel caps, finishProgress filled 13-pixel dots and empty dots
            // up to the target; at progress equal to the target the filled dots blink. For
            // example, target 5 and progress 2 give 75 pixels starting 40 left of centre.
            if(finishProgress <= finishTarget)
            {
                int progressX = (screenWidth >> 1) - (finishTarget << 3);
                graphics.setClip(progressX, 2, 5, 14);
                graphics.drawImage(fontImage, progressX - 80, -22, 20);
                progressX += 5;
                for(int dot = 0; dot < finishProgress; dot++)
                {
                    graphics.setClip(progressX, 2, 13, 14);
                    if(finishProgress == finishTarget && stateTimer % 8 < 4)
                        graphics.drawImage(fontImage, progressX - 99, -22, 20);
                    else
                    if(dot < finishTarget)
                        graphics.drawImage(fontImage, progressX - 85, -22, 20);
                    progressX += 13;
                }

                if(finishProgress < finishTarget)
                {
                    for(int dot = finishProgress; dot < finishTarget; dot++)
                    {
                        graphics.setClip(progressX, 2, 13, 14);
                        graphics.drawImage(fontImage, progressX - 99, -22, 20);
                        progressX += 13;
                    }

                }
                graphics.setClip(progressX, 2, 5, 14);
                graphics.drawImage(fontImage, progressX - 114, -22, 20);
            }
        }
        catch(Exception ex) { }
        // start countdown digits drawn as 8x8 blocks
        if(flashTimer > 0)
        {
            // The timer is lowered before the digit is chosen, so flashTimer >> 4 reads 3, which
            // draws nothing, for the first 16 frames.
            flashTimer--;
            graphics.setColor(0xffffff);
            switch(flashTimer >> 4)
            {
            case 0:
                // Digits are drawn on a 4-wide, 5-tall grid of 8-pixel cells through fillGridCell.
                fillGridCell(1, 0);
                fillGridCell(2, 0);
                fillGridCell(2, 1);
                fillGridCell(2, 2);
                fillGridCell(2, 3);
                fillGridCell(2, 4);
                break;

            case 1:
                fillGridCell(0, 0);
                fillGridCell(1, 0);
                fillGridCell(2, 0);
                fillGridCell(3, 0);
                fillGridCell(3, 1);
                fillGridCell(0, 2);
                fillGridCell(1, 2);
                fillGridCell(2, 2);
                fillGridCell(3, 2);
                fillGridCell(0, 3);
                fillGridCell(0, 4);
                fillGridCell(1, 4);
                fillGridCell(2, 4);
                fillGridCell(3, 4);
                break;

            case 2:
                fillGridCell(0, 0);
                fillGridCell(1, 0);
                fillGridCell(2, 0);
                fillGridCell(3, 0);
                fillGridCell(3, 1);
                fillGridCell(1, 2);
                fillGridCell(2, 2);
                fillGridCell(3, 2);
                fillGridCell(3, 3);
                fillGridCell(0, 4);
                fillGridCell(1, 4);
                fillGridCell(2, 4);
                fillGridCell(3, 4);
                break;
            }
        }
        // chequered flag once the race is over
        if(finishProgress > finishTarget)
        {
            // A 7x3 chequer from column -1 to 5, white cells first and then black.
            graphics.setColor(0xffffff);
            fillGridCell(-1, 0);
            fillGridCell(1, 0);
            fillGridCell(3, 0);
            fillGridCell(5, 0);
            fillGridCell(0, 1);
            fillGridCell(2, 1);
            fillGridCell(4, 1);
            fillGridCell(-1, 2);
            fillGridCell(1, 2);
            fillGridCell(3, 2);
            fillGridCell(5, 2);
            graphics.setColor(0);
            fillGridCell(0, 0);
            fillGridCell(2, 0);
            fillGridCell(4, 0);
            fillGridCell(-1, 1);
            fillGridCell(1, 1);
            fillGridCell(3, 1);
            fillGridCell(5, 1);
            fillGridCell(0, 2);
            fillGridCell(2, 2);
            fillGridCell(4, 2);
        }
    }

    /**
     * Fills one 8x8 cell of a grid whose origin is 16 left of and 32 above the screen centre;
     * columns may be negative. For example, (-1, 0) fills x from centre-24. The clip stays at that
     * cell, and drawRace resets it at the start of the next frame.
     */
    public final void fillGridCell(int col, int row)
    {
        int gridX = (screenWidth >> 1) - 16;
        int gridY = (screenHeight >> 1) - 32;
        int cellX = gridX + (col << 3);
        int cellY = gridY + (row << 3);
        graphics.setClip(cellX, cellY, 8, 8);
        graphics.fillRect(cellX, cellY, 8, 8);
    }

    /**
     * Needs loadAssets to have run, since the lists are created there. The loop stops once it
     * finishes the current frame.
     */
    public final void shutdown()
    {
        releaseResources();
        bonusList.clear();
        obstacleList.clear();
        rivalList.clear();
        System.gc();
        running = false;
    }

    protected final void keyPressed(int keyCode)
    {
        // Keys are ignored during the splash, so a soft key cannot open the menu before loadAssets
        // has created what it draws.
        if(gameState == 0)
            return;
        // Runs on the event thread, so enterMenu can change gameState between frames of the game
        // loop.
        if(softKeyLeft != 0 && keyCode == softKeyLeft)
            enterMenu();
        if(softKeyRight != 0 && keyCode == softKeyRight)
            enterMenu();
        // Game actions and number keys are both checked, so a key that maps to both just sets the
        // same flag twice.
        switch(getGameAction(keyCode))
        {
        case LEFT:
            LEFT_PRESSED = true;
            break;

        case DOWN:
            DOWN_PRESSED = true;
            break;

        case RIGHT:
            RIGHT_PRESSED = true;
            break;

        case UP:
            UP_PRESSED = true;
            break;

        case FIRE:
            FIRE_PRESSED = true;
            break;
        }
        // The corner digits set two directions at once and '5' is fire.
        if(keyCode == KEY_NUM1)
        {
            LEFT_PRESSED = true;
            UP_PRESSED = true;
        }
        if(keyCode == KEY_NUM2)
            UP_PRESSED = true;
        if(keyCode == KEY_NUM3)
        {
            RIGHT_PRESSED = true;
            UP_PRESSED = true;
        }
        if(keyCode == KEY_NUM4)
            LEFT_PRESSED = true;
        if(keyCode == KEY_NUM5)
            FIRE_PRESSED = true;
        if(keyCode == KEY_NUM6)
            RIGHT_PRESSED = true;
        if(keyCode == KEY_NUM7)
        {
            LEFT_PRESSED = true;
            DOWN_PRESSED = true;
        }
        if(keyCode == KEY_NUM8)
            DOWN_PRESSED = true;
        if(keyCode == KEY_NUM9)
        {
            RIGHT_PRESSED = true;
            DOWN_PRESSED = true;
        }
    }

    /**
     * Mirrors keyPressed: each flag that key set is cleared here.
     */
    protected final void keyReleased(int keyCode)
    {
        if(gameState == 0)
            return;
        // Releasing '*' during a race goes back to the menu.
        if(keyCode == KEY_STAR && gameState == 5)
            enterMenu();
        switch(getGameAction(keyCode))
        {
        case LEFT:
            LEFT_PRESSED = false;
            break;

        case DOWN:
            DOWN_PRESSED = false;
            break;

        case RIGHT:
            RIGHT_PRESSED = false;
            break;

        case UP:
            UP_PRESSED = false;
            break;

        case FIRE:
            FIRE_PRESSED = false;
            // The latch is released only when the FIRE game action key comes up.
            fireLatched = false;
            break;
        }
        if(keyCode == KEY_NUM1)
        {
            LEFT_PRESSED = false;
            UP_PRESSED = false;
        }
        if(keyCode == KEY_NUM2)
            UP_PRESSED = false;
        if(keyCode == KEY_NUM3)
        {
            RIGHT_PRESSED = false;
            UP_PRESSED = false;
        }
        if(keyCode == KEY_NUM4)
            LEFT_PRESSED = false;
        if(keyCode == KEY_NUM5)
            FIRE_PRESSED = false;
        if(keyCode == KEY_NUM6)
            RIGHT_PRESSED = false;
        if(keyCode == KEY_NUM7)
        {
            LEFT_PRESSED = false;
            DOWN_PRESSED = false;
        }
        if(keyCode == KEY_NUM8)
            DOWN_PRESSED = false;
        if(keyCode == KEY_NUM9)
        {
            RIGHT_PRESSED = false;
            DOWN_PRESSED = false;
        }
    }

    /**
     * Empty, so hiding the canvas neither stops the loop nor clears held key flags.
     */
    protected final void hideNotify()
    {
    }

    protected final void showNotify()
    {
    }

    /**
     * During a race this drops to the menu; the race is kept and item 0 resumes it. A fire key
     * still held is latched so it does not pick a menu item at once.
     */
    public final void resume()
    {
        redrawNeeded = true;
        if(gameState == 5)
        {
            enterMenu();
            if(FIRE_PRESSED)
                fireLatched = true;
        }
    }

    /**
     * Empties all four object lists; the lists must already exist.
     */
    public static final void releaseResources()
    {
        sparkList.clear();
        bonusList.clear();
        obstacleList.clear();
        rivalList.clear();
        System.gc();
    }

    // x == -1 centres the text horizontally
    public static final void drawText(String text, int x, int y)
    {
        // Draws from the last character back to the first, 8 pixels per glyph. Centred text puts
        // the last glyph at centre + 4·(length-1) - 4: "GO" lands from centre-8 to centre+8. Given
        // an x, the first glyph starts 8 pixels right of x.
        int length = text.length();
        int cursorX;
        if(x == -1)
            cursorX = (screenWidth >> 1) + (length - 1 << 2) - 4;
        else
            cursorX = x + (length << 3);
        for(int i = length; --i >= 0;)
        {
            char ch;
            if((ch = text.charAt(i)) != '\n' && ch != ' ')
            {
                char glyph;
                // The font sheet has 16 glyphs per 128-pixel row. Characters above '@' are shifted
                // one place further, so 'A' (65) becomes glyph 32, row 2 column 0, and '0' (48)
                // becomes glyph 16, row 1 column 0.
                if(ch > '@')
                    glyph = (char)(ch - 33);
                else
                    glyph = (char)(ch - 32);
                graphics.setClip(cursorX, y, 8, 8);
                graphics.drawImage(fontImage, cursorX - ((glyph & 0xf) << 3), y - (glyph >> 4 << 3), 20);
            }
            // Spaces and newlines are skipped but still take up 8 pixels.
            cursorX -= 8;
        }

    }

    public static final void loadProgress()
    {
        // The field order here must match saveProgress exactly: stageMask, carMask, selectedCar,
        // mirrored, levelIndex. Errors are swallowed, so a partial read keeps earlier values.
        SaveStore store = new SaveStore("DragRacer");
        try
        {
            // An existing store is read back; read errors leave any later fields at their current
            // values.
            if(store.exists())
            {
                stageMask = store.input.readInt();
                carMask = store.input.readInt();
                selectedCar = store.input.readInt();
                mirrored = store.input.readBoolean();
                levelIndex = store.input.readInt();
            } else
            {
                // First run: stage 1 and car 0 unlocked, level 1, not mirrored. The defaults are
                // written at once; selectedCar is written as it stands, 0 unless already set.
                stageMask = 1;
                carMask = 1;
                levelIndex = 1;
                mirrored = false;
                store.output.writeInt(stageMask);
                store.output.writeInt(carMask);
                store.output.writeInt(selectedCar);
                store.output.writeBoolean(mirrored);
                store.output.writeInt(levelIndex);
                store.close();
            }
        }
        catch(Exception ex) { }
    }

    /**
     * Writes the five fields in the order loadProgress reads them; any failure is silently
     * dropped.
     */
    public static final void saveProgress()
    {
        SaveStore store = new SaveStore("DragRacer");
        try
        {
            store.output.writeInt(stageMask);
            store.output.writeInt(carMask);
            store.output.writeInt(selectedCar);
            store.output.writeBoolean(mirrored);
            store.output.writeInt(levelIndex);
            store.close();
        }
        catch(Exception ex) { }
    }

    public final void loadAssets()
    {
        // Image slots 1 to 10 are filled later by race setup and the car screens.
        images = new Image[15];
        menuImage = imageLoader.load("/mnu");
        titleImage = imageLoader.load("/tit");
        faderImage = imageLoader.load("/fader");
        images[0] = imageLoader.load("/bg01");
        images[11] = imageLoader.load("/flag");
        images[12] = imageLoader.load("/bns");
        images[13] = imageLoader.load("/nitro");
        images[14] = imageLoader.load("/fnsh");
        effectImage = imageLoader.load("/fx");
        imageLoader.load("/nrs");
        fontImage = imageLoader.load("/ft");
        // The road is 128 pixels wide and centred, so spawn x ranges and edge clamps depend on it.
        roadRight = (screenWidth >> 1) + 64;
        roadLeft = (screenWidth >> 1) - 64;
        selectedCar = 0;
        rivalList = new ObjectList();
        bonusList = new ObjectList();
        obstacleList = new ObjectList();
        sparkList = new ObjectList();
        roadTileCount = (screenHeight >> 5) + 2;
        for(int i = 1; i < 25; i++)
        {
            messages[i] = new StringBuffer(loadText("/loc", i));
        }

    }

    /**
     * Both the loop and the key callbacks call this. Item 0, resume, is only reachable while
     * hasSavedGame is set; otherwise the menu starts at item 1.
     */
    public static final void enterMenu()
    {
        System.gc();
        stateTimer = 300;
        if(hasSavedGame)
            menuMinIndex = 0;
        else
            menuMinIndex = 1;
        menuIndex = menuMinIndex;
        gameState = 1;
        redrawNeeded = true;
        System.gc();
    }

    /**
     * Moves and draws every obstacle. Walking from the end means removing the current entry leaves
     * the lower, not yet visited, indices unchanged.
     */
    public static final void drawObstacles()
    {
        int index = obstacleList.size;
        while(--index >= 0) 
        {
            Trigger obstacle;
            if((obstacle = (Trigger)obstacleList.get(index)) != null)
            {
                obstacle.update();
                int obstacleX = obstacle.x;
                int obstacleY = obstacle.y;
                // Triggered obstacles are removed; those outside -24..screenHeight are updated but
                // not drawn.
                if(obstacle.triggered)
                    obstacleList.remove(index);
                else
                if(obstacleY >= -24 && obstacleY < screenHeight)
                    if(obstacle.type == 4)
                    {
                        // Type 4 is drawn as a 19x5 shadow from the effect image under a bonus
                        // sprite; other types use their own image slot and frame offsets.
                        graphics.setClip(obstacleX + 4, obstacleY + 24, 19, 5);
                        graphics.drawImage(effectImage, obstacleX + 4 - 96, obstacleY + 24 - 23, 20);
                        graphics.setClip(obstacleX, obstacleY, 19, 20);
                        graphics.drawImage(images[12], obstacleX - obstacle.frameX, obstacleY, 20);
                    } else
                    {
                        graphics.setClip(obstacleX, obstacleY, obstacle.width, obstacle.height);
                        graphics.drawImage(images[obstacle.param], obstacleX - obstacle.frameX, obstacleY - obstacle.frameY, 20);
                    }
            }
        }
    }

    /**
     * Advances each spark, removes dead ones and draws the rest from the effect image at their
     * current frame offsets.
     */
    public static final void drawSparks()
    {
        int index = sparkList.size;
        while(--index >= 0) 
        {
            Projectile projectile;
            if((projectile = (Projectile)sparkList.get(index)) != null)
            {
                projectile.advance();
                if(projectile.dead)
                {
                    sparkList.remove(index);
                } else
                {
                    int projectileX = projectile.x;
                    int projectileY;
                    if((projectileY = projectile.y) >= -24 && projectileY < screenHeight)
                    {
                        graphics.setClip(projectileX, projectileY, projectile.width, projectile.height);
                        graphics.drawImage(effectImage, projectileX - projectile.phase, projectileY - projectile.bobStep, 20);
                    }
                }
            }
        }
    }

    /**
     * For each rival: finish crossing, obstacle avoidance and contact effects, bumps with the
     * player and the other rivals, bonus pickups, then drawing. Screen y comes from track
     * distance: with distance 1000 and worldY 1040 the rival is drawn 40 pixels above the player.
     */
    public static final void updateRivals()
    {
        int index = rivalList.size;
        while(--index >= 0) 
        {
            Walker rival;
            if((rival = (Walker)rivalList.get(index)) != null)
            {
                rival.update();
                int rivalX = rival.x;
                int rivalY = playerY + (distance - rival.worldY);
                // Same strip position as in drawRace, so rivals and the player test against the
                // same line.
                int finishY = stripeOffset % 1024 - 256;
                // Rivals use the same crossing rule as the player, with their own lastFinishMark
                // and finishCount. They share finishLatch and finishProgress, so whoever reaches
                // the strip first in a window takes the latch.
                if(rivalY > finishY - 8 && rivalY < finishY + 16 && flashTimer == 0 && rival.lastFinishMark < rival.worldY - 80)
                {
                    // Shares the latch with the player. A rival that crosses first scores and
                    // writes finishProgress; one crossing later loses its own count.
                    finishLatch++;
                    if(finishLatch == 1)
                    {
                        rival.finishCount++;
                        finishProgress = rival.finishCount - 1;
                        rival.lastFinishMark = rival.worldY;
                    } else
                    {
                        rival.finishCount = 0;
                        rival.lastFinishMark = rival.worldY;
                    }
                }
                int clampedRivalY = playerY + (distance - rival.worldY);
                // Rivals more than 128 units ahead are pulled back to 128. The screen y above was
                // taken before this clamp, so the change shows on the next frame.
                if(rival.worldY > distance + 128)
                    rival.worldY = distance + 128;
                int obstacleIndex = obstacleList.size;
                while(--obstacleIndex >= 0) 
                {
                    Trigger obstacle;
                    if((obstacle = (Trigger)obstacleList.get(obstacleIndex)) != null)
                    {
                        int obstacleX = obstacle.x;
                        int obstacleY = obstacle.y;
                        // Avoidance runs only while the rival is not falling. An obstacle of type
                        // other than 3 that overlaps it by 24 pixels sideways and lies more than
                        // 24 pixels ahead makes it steer: type 2 damps its sideways speed, and
                        // other types push it toward the side away from the obstacle.
                        if(rival.fallDepth == 0)
                            if(rivalX + 24 >= obstacleX && rivalX <= obstacleX + 24 && obstacle.type != 3)
                            {
                                if(obstacleY < clampedRivalY - 24)
                                    if(obstacle.type == 2)
                                    {
                                        if(rival.dx > 0)
                                            rival.dx--;
                                        else
                                        if(rival.dx < 0)
                                            rival.dx++;
                                    } else
                                    if(obstacleX + 12 < rivalX + 24)
                                    {
                                        if(rival.steerBoost)
                                        {
                                            if(rival.dx < 8)
                                                rival.dx += 2;
                                        } else
                                        if(rival.dx < 4)
                                            rival.dx++;
                                        rival.wheelAngle = 40;
                                        if(rival.dx < 0)
                                        {
                                            sparkList.add(new Projectile(rival.x + 2, clampedRivalY + 22, (byte)7));
                                            sparkList.add(new Projectile(rival.x + 10, clampedRivalY + 22, (byte)7));
                                        }
                                    } else
                                    if(obstacleX >= rivalX)
                                    {
                                        if(rival.steerBoost)
                                        {
                                            if(rival.dx > -8)
                                                rival.dx -= 2;
                                        } else
                                        if(rival.dx > -4)
                                            rival.dx--;
                                        rival.wheelAngle = 0;
                                        if(rival.dx > 0)
                                        {
                                            sparkList.add(new Projectile(rival.x + 2, clampedRivalY + 22, (byte)7));
                                            sparkList.add(new Projectile(rival.x + 10, clampedRivalY + 22, (byte)7));
                                        }
                                    }
                            } else
                            if(stateTimer % 4 == 0)
                            {
                                // With no obstacle in its path, every fourth frame the rival
                                // drifts back toward the band from centre-32 to centre+16. This
                                // branch runs once per obstacle, so the drift grows with the
                                // number of obstacles.
                                if(rival.x > (screenWidth >> 1) + 16 && rival.dx < 6)
                                    rival.dx--;
                                else
                                if(rival.x < (screenWidth >> 1) - 32 && rival.dx > -6)
                                    rival.dx++;
                                else
                                {
                                    if(rival.dx > 0)
                                        rival.dx--;
                                    if(rival.dx < 0)
                                        rival.dx++;
                                }
                                rival.wheelAngle = 20;
                            }
                        rival.steerBoost = false;
                        // Contact between the rival's 20x22 box and the obstacle's 24x24 box. Type
                        // 0 sets velocityY to -(maxSpeed - 2), -6 at the usual maxSpeed, and type
                        // 5 sets 4. Type 2 pushes the rival away from the obstacle's centre line,
                        // up to 12.
                        if(clampedRivalY + 22 >= obstacleY && clampedRivalY <= obstacleY + 24 && rivalX + 20 >= obstacleX && rivalX <= obstacleX + 24)
                            switch(obstacle.type)
                            {
                            case 0:
                                rival.velocityY = -(maxSpeed - 2);
                                break;

                            case 5:
                                rival.velocityY = 4;
                                break;

                            case 2:
                                rival.steerBoost = true;
                                if(rivalX < obstacleX + 12 && rival.dx > -12)
                                    rival.dx--;
                                if(rivalX > obstacleX + 12 && rival.dx < 12)
                                    rival.dx++;
                                break;

                            case 3:
                                // A pit starts a fall only if the rival is not already shifted, so
                                // one contact does not restart it.
                                if(rival.shiftY == 0)
                                {
                                    rival.fallStep = -1;
                                    rival.fallDepth = -1;
                                    rival.shiftY = rival.fallDepth >> 1;
                                    rival.shiftX = rival.fallDepth >> 1;
                                }
                                break;

                            case 1:
                                // Six sparks in a 2x3 block; the obstacle is marked triggered and
                                // drawObstacles removes it next frame.
                                sparkList.add(new Projectile(obstacleX, obstacleY, (byte)6));
                                sparkList.add(new Projectile(obstacleX, obstacleY + 3, (byte)6));
                                sparkList.add(new Projectile(obstacleX, obstacleY + 6, (byte)6));
                                sparkList.add(new Projectile(obstacleX + 8, obstacleY, (byte)6));
                                sparkList.add(new Projectile(obstacleX + 8, obstacleY + 3, (byte)6));
                                sparkList.add(new Projectile(obstacleX + 8, obstacleY + 6, (byte)6));
                                rival.velocityY = 3;
                                obstacle.triggered = true;
                                break;
                            }
                    }
                }
                // Bumping only applies while the player is not more than 4 below the rival's fall
                // depth; with neither falling, 0 >= -4 holds. A player 12 to 26 pixels behind a
                // rival is slowed by 2 and snapped 24 below it. A rival behind the player slows
                // the rival and speeds the player by 2.
                if(crashPhase >= rival.fallDepth - 4)
                {
                    if(rivalX + 24 >= playerX && rivalX <= playerX + 24)
                    {
                        if(playerY > clampedRivalY + 12 && playerY < clampedRivalY + 26)
                        {
                            rival.velocityY -= 2;
                            roadSpeed += 2;
                            playerY = clampedRivalY + 24;
                        }
                        if(clampedRivalY > playerY + 12 && clampedRivalY < playerY + 26)
                        {
                            rival.velocityY += 2;
                            roadSpeed -= 2;
                            rival.y = playerY + 24;
                        }
                    }
                    // Side contact when the cars overlap vertically. A car hitting the other's
                    // side exchanges sideways speed: the moving car bounces back at 2 and the
                    // other is pushed to 6 in the direction of the hit.
                    if(clampedRivalY + 22 >= playerY && clampedRivalY <= playerY + 24)
                    {
                        if(rivalX + 16 > playerX - 6 && rivalX + 16 < playerX + 24)
                            if(lateralSpeed < 0)
                            {
                                if(rival.dx > 0)
                                {
                                    rival.dx = -2;
                                    lateralSpeed = 2;
                                } else
                                if(rival.dx > lateralSpeed)
                                    rival.dx = -6;
                            } else
                            if(lateralSpeed >= 0 && rival.dx > 0)
                                lateralSpeed = 6;
                        if(playerX + 24 > rivalX - 7 && playerX + 24 < rivalX + 8)
                            if(lateralSpeed > 0)
                            {
                                if(rival.dx < 0)
                                {
                                    rival.dx = 2;
                                    lateralSpeed = -2;
                                } else
                                if(rival.dx < lateralSpeed)
                                    rival.dx = 6;
                            } else
                            if(lateralSpeed <= 0 && rival.dx < 0)
                                lateralSpeed = -6;
                    }
                }
                // Rival against rival, skipping itself; the response is left to Walker.collide.
                int otherIndex = rivalList.size;
                while(--otherIndex >= 0) 
                {
                    Walker other = (Walker)rivalList.get(otherIndex);
                    if(otherIndex != index && other != null)
                        rival.collide(other);
                }
                int bonusIndex = bonusList.size;
                while(--bonusIndex >= 0) 
                {
                    BouncingSprite bonus;
                    if((bonus = (BouncingSprite)bonusList.get(bonusIndex)) != null)
                    {
                        int bonusX = bonus.x;
                        int bonusY = bonus.y;
                        // Any rival touching a bonus uses it up; kind 0 sets a 10-frame stun
                        // timer, shown by the flame below.
                        if(clampedRivalY + 22 >= bonusY && clampedRivalY <= bonusY + 24 && rivalX + 20 >= bonusX && rivalX <= bonusX + 24)
                        {
                            switch(bonus.kind)
                            {
                            case 0:
                                rival.stunTimer = 10;
                                break;
                            }
                            bonus.dead = true;
                        }
                    }
                }
                // Drawn in order: shadow while falling, car shifted by the fall, nitro flame while
                // stunned, and a marker while the rival holds a count.
                if(rival.fallDepth != 0)
                {
                    graphics.setClip(rivalX + 3, clampedRivalY + 1, 15, 20);
                    graphics.drawImage(effectImage, rivalX - 77, clampedRivalY + 1, 20);
                }
                int drawX = rivalX + rival.shiftX;
                int drawY = clampedRivalY + rival.shiftY;
                graphics.setClip(drawX, drawY, 20, 22);
                graphics.drawImage(images[rival.imageSlot], drawX - rival.wheelAngle, drawY, 20);
                if(rival.stunTimer > 0)
                {
                    graphics.setClip(drawX + 6, drawY + 22, 8, 16);
                    graphics.drawImage(images[13], drawX + 6 - (animFrame << 3), drawY + 22, 20);
                }
                if(rival.finishCount > 0)
                {
                    graphics.setClip(drawX + 6, drawY - 12, 8, 10);
                    graphics.drawImage(effectImage, drawX - 47, drawY - 20, 20);
                }
            }
        }
    }

    /**
     * Same pattern as drawObstacles: update, drop dead entries, and draw those on screen with a
     * shadow under the bonus sprite.
     */
    public static final void drawBonuses()
    {
        int index = bonusList.size;
        while(--index >= 0) 
        {
            BouncingSprite bonus;
            if((bonus = (BouncingSprite)bonusList.get(index)) != null)
            {
                bonus.update();
                int bonusX = bonus.x;
                int bonusY = bonus.y;
                if(bonus.dead)
                    bonusList.remove(index);
                else
                if(bonusY >= -24 && bonusY < screenHeight)
                {
                    graphics.setClip(bonusX + 4, bonusY + 24, 19, 5);
                    graphics.drawImage(effectImage, bonusX + 4 - 96, bonusY + 24 - 23, 20);
                    graphics.setClip(bonusX, bonusY, 19, 20);
                    graphics.drawImage(images[12], bonusX - bonus.frameX, bonusY - bonus.frameY, 20);
                }
            }
        }
    }

    /**
     * Draws a message left to right, wrapping by moving to the next 8-pixel line. Lines up to y 48
     * restart at startX and lower lines at x 8, so help text wraps beside the 28-pixel icon box
     * and then uses the full width. From startX 32 and y 28, lines at 28, 36 and 44 begin at 32
     * and later ones at 8.
     */
    public static final void drawTextWrapped(int startX, int y, int msgIndex)
    {
        int cursorX = startX;
        int length = messages[msgIndex].length();
        for(int i = 0; i < length; i++)
        {
            char ch;
            if((ch = messages[msgIndex].charAt(i)) != '\n' && ch != ' ')
            {
                char glyph;
                if(ch > '@')
                    glyph = (char)(ch - 33);
                else
                    glyph = (char)(ch - 32);
                graphics.setClip(cursorX, y, 8, 8);
                graphics.drawImage(fontImage, cursorX - ((glyph & 0xf) << 3), y - (glyph >> 4 << 3), 20);
            } else
            {
                // At a space or newline close to the right edge, the cursor is pushed to the edge,
                // so the advance below wraps.
                if(cursorX > screenWidth - 24)
                    cursorX = screenWidth;
                if(ch == ' ')
                {
                    // wrap early if the next word would not fit
                    int wordLen = 1;
                    // Measures the next word, counting the space itself. If it would end past
                    // screenWidth - 4, the line wraps now. For example, at x 120 on a 176-pixel
                    // screen a five-letter word needs 48 pixels and still fits.
                    int j = i + 1;
                    while(j < length && messages[msgIndex].charAt(j) != ' ') 
                    {
                        j++;
                        wordLen++;
                    }
                    if(cursorX + wordLen * 8 > screenWidth - 4)
                        cursorX = screenWidth;
                }
            }
            if((cursorX += 8) > screenWidth - 12)
            {
                if((y += 8) > 48)
                    cursorX = 8;
                else
                    cursorX = startX;
            }
        }

    }

    /**
     * Clears the screen to black, fills the area from y 57 down with blue, and draws the 128x54
     * title centred at the top; the full-screen clip is restored for the next caller.
     */
    public static final void drawHeader()
    {
        int centerX = screenWidth >> 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 68, 119);
        graphics.fillRect(0, 57, screenWidth, screenHeight);
        graphics.setClip(centerX - 64, 0, 128, 54);
        graphics.drawImage(titleImage, centerX - 64, 0, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Overwrites images[0], the player car image, with the given car; a new game from the menu
     * loads it again for selectedCar.
     */
    public static final void drawCarPreview(int car)
    {
        int baseX = (screenWidth >> 1) - 16;
        graphics.setClip(baseX, 70, 32, 32);
        graphics.drawImage(menuImage, baseX - 32, 38, 20);
        images[0] = imageLoader.load("/bg0" + (car + 1));
        graphics.setClip(baseX + 6, 74, 20, 22);
        graphics.drawImage(images[0], baseX - 14, 74 + jumpOffset, 20);
    }

    /**
     * Draws a stage slot icon: the frame cell, two colour strips, a glyph for slots 0 to 3 (slot 4
     * has none), and two overlay pieces from the font sheet.
     */
    public static final void drawStageIcon(int slot)
    {
        int baseX = (screenWidth >> 1) - 16;
        graphics.setClip(baseX, 70, 32, 32);
        graphics.drawImage(menuImage, baseX - 32, 38, 20);
        switch(slot)
        {
        case 0:
            graphics.setColor(150, 166, 172);
            break;

        case 1:
            graphics.setColor(235, 185, 125);
            break;

        case 2:
            graphics.setColor(180, 140, 64);
            break;

        case 3:
            graphics.setColor(100, 139, 59);
            break;

        case 4:
            graphics.setColor(160, 220, 240);
            break;
        }
        // The colour strips use the same palette as the race backgrounds of stages 1..4, plus a
        // fifth for slot 4.
        graphics.fillRect(baseX + 2, 72, 28, 3);
        graphics.fillRect(baseX + 2, 84, 28, 16);
        switch(slot)
        {
        case 0:
            graphics.setClip(baseX + 12, 92, 8, 8);
            graphics.drawImage(fontImage, baseX + 12, 92, 20);
            break;

        case 1:
            graphics.setClip(baseX + 12, 92, 8, 8);
            graphics.drawImage(fontImage, baseX + 12, 92, 20);
            break;

        case 2:
            graphics.setClip(baseX + 12, 92, 8, 8);
            graphics.drawImage(fontImage, baseX - 12, 92, 20);
            break;

        case 3:
            graphics.setClip(baseX + 12, 92, 8, 8);
            graphics.drawImage(fontImage, baseX - 68, 92, 20);
            break;
        }
        graphics.setClip(baseX + 5, 78, 9, 10);
        graphics.drawImage(fontImage, baseX + 5 - 9, 46, 20);
        graphics.setClip(baseX + 16, 73, 9, 10);
        graphics.drawImage(fontImage, baseX + 16, 41, 20);
    }

   // Returns the 1-based line of a text resource whose entries end with a newline or '|'
   public final String loadText(String path, int line)
    {
      StringBuffer buffer = null;
      int capturing = 0;
      int done = 0;
      int lineNo = 1;
      try
      {
         InputStream stream;
         if((stream = this.getClass().getResourceAsStream(path)) == null) 
         {
            throw new Exception("File Does Not Exist");
         }
          InputStreamReader reader;
         // Tries several spellings of the UTF-8 name in turn and falls back to the platform's
         // default encoding if none is accepted.
         try
         {
            reader = new InputStreamReader(stream, "UTF8");
         }
         catch(Exception ex1)
         {
            try
            {
               reader = new InputStreamReader(stream, "UTF-8");
            }
            catch(Exception ex2)
            {
               try
               {
                  reader = new InputStreamReader(stream, "utf-8");
               }
               catch(Exception ex3)
               {
                  try
                  {
                     reader = new InputStreamReader(stream, "utf8");
                  }
                  catch(Exception ex4)
                  {
                     reader = new InputStreamReader(stream);
                  }
               }
            }
         }
         buffer = new StringBuffer();
         if(--line == 0)
            capturing = 1;
          int code;
         // Once an entry is complete, the done flag stops the loop on the next read.
         while((code = reader.read()) > -1 && done == 0)
         {
            char current;
            if((current = (char)code) == '\n' || code == 124)
            {
               if(capturing != 0)
                  done = 1;
               else
               if(lineNo == line)
                  capturing = 1;
               lineNo++;
               continue;
            }
            // Carriage returns and NUL characters are dropped, so entries from files with CRLF
            // line ends come out clean.
            if(capturing == 0 || current == '\n' || code == 124 || code == 10 || code == 13 || code == 0)
               continue;
            buffer.append(current);
         }
         reader.close();
      }
      catch(Exception ex)
      {
         // Errors are printed and whatever was collected so far is returned.
         System.out.println(ex);
      }
      return buffer.toString();
    }
}
