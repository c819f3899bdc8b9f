/*
 * Checks start-up and the menu with the game thread running: splash state, time to the menu,
 * default save, menu moves and keypad digits, help pages, text lookup and sprite loading. The
 * class setup records the state right after Game.start, and the splash time and first menu entry
 * once the menu shows, because those moments pass before any test runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartAndMenuTest
{
    static int stateAfterStart;
    static long splashMillis;
    static int firstMenuIndex;

    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.start();
        stateAfterStart = RacingCanvas.gameState;
        Game.waitFor(() -> RacingCanvas.gameState == 1);
        // Measured from startTime to the first frame in state 1; the splash must last at least
        // 2000 ms.
        splashMillis = System.currentTimeMillis() - RacingCanvas.startTime;
        firstMenuIndex = RacingCanvas.menuIndex;
    }

    static void toMenu() throws Exception
    {
        // All tests share one running game, so each re-enters the menu and waits one frame for the
        // game thread.
        RacingCanvas.enterMenu();
        Game.frames(1);
    }

    @Test
    public void startShowsTheSplashThenTheMenuAndWritesDefaultProgress() throws Exception
    {
        // The flag shows the start went through showAtStart. The default save holds stageMask 1
        // first, mirrored 0 fourth and levelIndex 1 last.
        assertTrue(VservManager.startMainApp);
        assertEquals(0, stateAfterStart);
        assertTrue(splashMillis >= 2000);
        assertEquals(1, firstMenuIndex);
        assertEquals("New game", RacingCanvas.messages[1].toString());
        assertNotNull(RacingCanvas.images[0]);
        assertArrayEquals(new int[] {1, 1, 0, 0, 1}, Game.save());
    }

    @Test
    public void menuStopsAtItsEndsTogglesTheOptionAndTakesKeypadDigits() throws Exception
    {
        toMenu();
        // The menu stops at entry 1 on the left and at 4 on the right; keypad 4 and 2 move back
        // one, 6 forward one, and FIRE on entry 3 flips mirrored.
        Game.press(Game.key(Canvas.LEFT));
        assertEquals(1, RacingCanvas.menuIndex);
        for(int i = 0; i < 5; i++)
            Game.press(Game.key(Canvas.RIGHT));
        assertEquals(4, RacingCanvas.menuIndex);
        Game.press('4');
        assertEquals(3, RacingCanvas.menuIndex);
        boolean before = RacingCanvas.mirrored;
        Game.press(Game.key(Canvas.FIRE));
        assertEquals(!before, RacingCanvas.mirrored);
        Game.press(Game.key(Canvas.FIRE));
        assertEquals(before, RacingCanvas.mirrored);
        Game.press('2');
        assertEquals(2, RacingCanvas.menuIndex);
        Game.press('6');
        assertEquals(3, RacingCanvas.menuIndex);
    }

    @Test
    public void helpTurnsOnePagePerPressThenReturnsToTheMenu() throws Exception
    {
        toMenu();
        // Entry 2 opens help (state 6) on page 0; each FIRE turns one page, and the third goes
        // back to the menu.
        Game.press(Game.key(Canvas.RIGHT));
        Game.press(Game.key(Canvas.FIRE));
        assertEquals(6, RacingCanvas.gameState);
        assertEquals(0, RacingCanvas.menuIndex);
        Game.press(Game.key(Canvas.FIRE));
        assertEquals(1, RacingCanvas.menuIndex);
        Game.press(Game.key(Canvas.FIRE));
        assertEquals(2, RacingCanvas.menuIndex);
        Game.press(Game.key(Canvas.FIRE));
        assertEquals(1, RacingCanvas.gameState);
    }

    @Test
    public void loadTextPicksAnEntrySplitByNewlineOrBar()
    {
        // Entries are numbered from 1, so the third entry of "/bar" is "three".
        assertEquals("one", Game.canvas.loadText("/bar", 1));
        assertEquals("two", Game.canvas.loadText("/bar", 2));
        assertEquals("three", Game.canvas.loadText("/bar", 3));
        assertEquals("", Game.canvas.loadText("/loc", 4));
    }

    @Test
    public void imageLoaderMakesIndexZeroTransparentAndMissesQuietly()
    {
        // The first pixel of "/dot" has palette index 0 and must be fully transparent; the second
        // comes out opaque. A missing file gives null because load catches the exception.
        ImageLoader loader = new ImageLoader("/pal");
        Image image = loader.load("/dot");
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals(0, rgb[0] >>> 24);
        assertEquals(0xffdc1e1e, rgb[1]);
        assertNull(loader.load("/none"));
    }
}
