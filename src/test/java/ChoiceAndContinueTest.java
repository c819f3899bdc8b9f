/*
 * Drives the menu's car and track choices and the star-key return, with the game thread running
 * and every key sent through Game. Each test starts from the menu with no kept race and car 0,
 * then reads RacingCanvas's static state after a press to see which screen it reached: 1 menu, 2
 * car choice, 3 track choice, 5 race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChoiceAndContinueTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.start();
        Game.waitFor(() -> RacingCanvas.gameState == 1);
    }

    @Before
    public void toMenu() throws Exception
    {
        // All tests share one running game, so the kept race and chosen car are reset; the frame
        // wait lets the game thread show the menu before the first press.
        RacingCanvas.hasSavedGame = false;
        RacingCanvas.selectedCar = 0;
        RacingCanvas.enterMenu();
        Game.frames(1);
    }

    static void move(int action) throws Exception
    {
        Game.press(Game.key(action));
        // The next press is held back until jumpOffset is 0 again, so a move is not sent while the
        // last one is still settling.
        Game.waitFor(() -> RacingCanvas.jumpOffset == 0);
    }

    @Test
    public void carChoiceRefusesALockedCar() throws Exception
    {
        Game.press(Game.key(Canvas.FIRE));
        assertEquals(2, RacingCanvas.gameState);
        // With bit 2 of carMask clear, car 1 is refused and the screen stays at 2; setting that
        // bit lets the same press reach track choice with car 1 kept.
        move(Canvas.RIGHT);
        Game.press(Game.key(Canvas.FIRE));
        assertEquals(2, RacingCanvas.gameState);
        RacingCanvas.carMask |= 2;
        Game.press(Game.key(Canvas.FIRE));
        assertEquals(3, RacingCanvas.gameState);
        assertEquals(1, RacingCanvas.selectedCar);
        // Going back through the menu keeps the car: pixel (10,10) of images[0] must equal the
        // same pixel of "/bg02" loaded afresh.
        RacingCanvas.enterMenu();
        Game.press(Game.key(Canvas.FIRE));
        Game.press(Game.key(Canvas.FIRE));
        assertEquals(1, RacingCanvas.selectedCar);
        int[] shown = new int[1];
        int[] car = new int[1];
        RacingCanvas.images[0].getRGB(shown, 0, 1, 10, 10, 1, 1);
        RacingCanvas.imageLoader.load("/bg02").getRGB(car, 0, 1, 10, 10, 1, 1);
        assertEquals(car[0], shown[0]);
    }

    @Test
    public void trackChoiceRefusesALockedTrackAndSetsUpTheRace() throws Exception
    {
        // Two moves right pick the third track, unlocked by bit 4 of stageMask; with levelIndex 2
        // it is expected to open with stage 3, 5 lanes, 2 rivals, finishTarget 5 and startSpeed 7.
        RacingCanvas.levelIndex = 2;
        Game.press(Game.key(Canvas.FIRE));
        Game.press(Game.key(Canvas.FIRE));
        assertEquals(3, RacingCanvas.gameState);
        move(Canvas.RIGHT);
        move(Canvas.RIGHT);
        Game.press(Game.key(Canvas.FIRE));
        assertEquals(3, RacingCanvas.gameState);
        RacingCanvas.stageMask |= 4;
        Game.press(Game.key(Canvas.FIRE));
        Game.waitFor(() -> RacingCanvas.gameState == 5);
        assertEquals(3, RacingCanvas.stage);
        assertEquals(5, RacingCanvas.laneCount);
        assertNotNull(RacingCanvas.images[8]);
        assertEquals(2, RacingCanvas.rivalList.size);
        assertEquals(5, RacingCanvas.finishTarget);
        assertEquals(7, RacingCanvas.startSpeed);
    }

    @Test
    public void starLeavesTheRaceAndContinueResumesIt() throws Exception
    {
        Game.press(Game.key(Canvas.FIRE));
        Game.press(Game.key(Canvas.FIRE));
        Game.press(Game.key(Canvas.FIRE));
        Game.waitFor(() -> RacingCanvas.gameState == 5);
        Game.frames(5);
        // Star goes to the menu at entry 0; FIRE there must resume the same race, proved by the
        // identical rival object.
        Game.press('*');
        assertEquals(1, RacingCanvas.gameState);
        assertEquals(0, RacingCanvas.menuIndex);
        Object rival = RacingCanvas.rivalList.get(0);
        Game.press(Game.key(Canvas.FIRE));
        assertEquals(5, RacingCanvas.gameState);
        assertSame(rival, RacingCanvas.rivalList.get(0));
        // pauseApp is expected to take a running race back to the menu.
        RacingCanvas.startup.pauseApp();
        assertEquals(1, RacingCanvas.gameState);
    }
}
