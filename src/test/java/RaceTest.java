/*
 * Plays races with the game thread stopped, calling drawRace or updateState so that each call is
 * exactly one frame and nothing hangs on timing. The class setup enters a race through the menu
 * and then stops the thread. Before each test, gameState 4 and one update must give a fresh race
 * at state 5, at levelIndex 1 and unmirrored. Tests cover steering, laps at the finish strip and
 * the results pages after a finished race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Races with the game thread stopped, one frame at a time.
 */
public class RaceTest
{
    @BeforeClass
    public static void startRace() throws Exception
    {
        Game.start();
        Game.waitFor(() -> RacingCanvas.gameState == 1);
        Game.press(Game.key(Canvas.FIRE));
        Game.press(Game.key(Canvas.FIRE));
        Game.press(Game.key(Canvas.FIRE));
        Game.waitFor(() -> RacingCanvas.gameState == 5);
        Game.stop();
    }

    @Before
    public void newRace()
    {
        // Some tests change these two fields, so each race starts from the same values.
        RacingCanvas.levelIndex = 1;
        RacingCanvas.mirrored = false;
        RacingCanvas.gameState = 4;
        Game.canvas.updateState();
        assertEquals(5, RacingCanvas.gameState);
    }

    /** One frame on a road kept clear of rivals, objects and pickups. */
    static void drive()
    {
        // Emptying the three lists every frame leaves nothing on the road to change speed or
        // position.
        RacingCanvas.rivalList.clear();
        RacingCanvas.obstacleList.clear();
        RacingCanvas.bonusList.clear();
        Game.canvas.drawRace();
    }

    static void steer(int code, boolean right)
    {
        // After three held frames, the sign of lateralSpeed must match the direction; eight free
        // frames must bring it back to 0.
        Game.canvas.keyPressed(code);
        for(int frame = 0; frame < 3; frame++)
            drive();
        Game.canvas.keyReleased(code);
        assertEquals(right, RacingCanvas.lateralSpeed > 0);
        for(int frame = 0; frame < 8; frame++)
            drive();
        assertEquals(0, RacingCanvas.lateralSpeed);
    }

    @Test
    public void keysSteerAndFireSteersTheChosenWay()
    {
        int x = RacingCanvas.playerX;
        steer(Game.key(Canvas.LEFT), false);
        assertTrue(RacingCanvas.playerX < x);
        steer(Game.key(Canvas.RIGHT), true);
        // FIRE steers right on an unmirrored layout and left on a mirrored one.
        steer(Game.key(Canvas.FIRE), true);
        RacingCanvas.mirrored = true;
        steer(Game.key(Canvas.FIRE), false);
    }

    @Test
    public void lapsCountAfterTheCountdownAndTheCarBrakesAfterTheLast()
    {
        boolean stripPassed = false;
        while(RacingCanvas.flashTimer > 0)
        {
            drive();
            // The strip's screen y is stripeOffset % 1024 - 256: at stripeOffset 356 it is 100, so
            // a player at y 108 lies inside the window from 92 to 116.
            int finishY = RacingCanvas.stripeOffset % 1024 - 256;
            stripPassed |= RacingCanvas.playerY > finishY - 8 && RacingCanvas.playerY < finishY + 16;
        }
        assertTrue(stripPassed);
        // Crossing the strip during the countdown counts no lap.
        assertEquals(0, RacingCanvas.finishCount);
        // The 5000-frame cap turns a race that never finishes into a failed assert rather than a
        // hang.
        for(int frame = 0; frame < 5000 && RacingCanvas.finishProgress <= RacingCanvas.finishTarget; frame++)
            drive();
        assertEquals(RacingCanvas.finishTarget + 2, RacingCanvas.finishCount);
        int speed = RacingCanvas.roadSpeed;
        // After the last lap, roadSpeed, negative here, may only rise each frame until it reaches
        // 0 and the results state 9 begins.
        while(RacingCanvas.gameState == 5 && speed < 0)
        {
            drive();
            assertTrue(RacingCanvas.roadSpeed >= speed);
            speed = RacingCanvas.roadSpeed;
        }
        drive();
        assertEquals(0, RacingCanvas.roadSpeed);
        assertEquals(9, RacingCanvas.gameState);
    }

    @Test
    public void finishStripIsSharedAndASecondCrossingInOneWindowWipesTheCount()
    {
        RacingCanvas.rivalList.clear();
        // Player y 108 with stripeOffset 356 puts the car on the strip; the rival sits at worldY
        // 1000, equal to distance, so both cross in one frame and each count rises.
        Walker rival = new Walker(RacingCanvas.roadLeft + 8, 0, (byte)0, 1, RacingCanvas.maxSpeed);
        RacingCanvas.rivalList.add(rival);
        RacingCanvas.flashTimer = 0;
        RacingCanvas.playerY = 108;
        RacingCanvas.stripeOffset = 356;
        RacingCanvas.distance = 1000;
        RacingCanvas.lastFinishMark = 1000;
        rival.worldY = 1000;
        rival.lastFinishMark = 0;
        rival.finishCount = 1;
        Game.canvas.drawRace();
        assertEquals(1, RacingCanvas.finishLatch);
        assertEquals(2, rival.finishCount);
        assertEquals(1, RacingCanvas.finishProgress);
        // A second crossing in the same window, with lastFinishMark cleared and two laps counted,
        // is expected to wipe the count to 0 and clear eligible.
        RacingCanvas.lastFinishMark = 0;
        RacingCanvas.finishCount = 2;
        RacingCanvas.playerY = 116;
        Game.canvas.drawRace();
        assertEquals(0, RacingCanvas.finishCount);
        assertFalse(RacingCanvas.eligible);
    }

    /**
     * Setting finishProgress past finishTarget ends the race; up to 200 frames run while state 5
     * lasts.
     */
    static void finish(int laps)
    {
        RacingCanvas.finishCount = laps;
        RacingCanvas.finishProgress = RacingCanvas.finishTarget + 1;
        for(int frame = 0; frame < 200 && RacingCanvas.gameState == 5; frame++)
            drive();
    }

    @Test
    public void resultsTurnOnePagePerPressThenAdvanceAndSaveTheLevel() throws Exception
    {
        // FIRE held down from the race must not turn a page on arrival (menuIndex stays 0); only
        // fresh presses after release turn pages 0, 1, 2, and the third leaves with levelIndex 1
        // raised to 2 and saved as the fifth value.
        Game.canvas.keyPressed(Game.key(Canvas.FIRE));
        finish(1);
        assertEquals(9, RacingCanvas.gameState);
        Game.canvas.updateState();
        Game.canvas.updateState();
        assertEquals(0, RacingCanvas.menuIndex);
        Game.canvas.keyReleased(Game.key(Canvas.FIRE));
        Game.stepPress(Game.key(Canvas.FIRE));
        assertEquals(1, RacingCanvas.menuIndex);
        Game.stepPress(Game.key(Canvas.FIRE));
        assertEquals(2, RacingCanvas.menuIndex);
        assertEquals(9, RacingCanvas.gameState);
        Game.stepPress(Game.key(Canvas.FIRE));
        assertEquals(1, RacingCanvas.gameState);
        assertEquals(2, RacingCanvas.levelIndex);
        assertEquals(2, Game.save()[4]);
    }

    @Test
    public void aRaceWithNoLapEndsWithoutResults()
    {
        // A race with no lap goes to state 10, and FIRE returns to the menu without raising
        // levelIndex.
        finish(0);
        assertEquals(10, RacingCanvas.gameState);
        Game.stepPress(Game.key(Canvas.FIRE));
        assertEquals(1, RacingCanvas.gameState);
        assertEquals(1, RacingCanvas.levelIndex);
    }

    /**
     * Enters results directly at a chosen level; redrawNeeded and two updates let the results
     * screen run its first frames.
     */
    static void results(int level)
    {
        RacingCanvas.levelIndex = level;
        RacingCanvas.menuIndex = 0;
        RacingCanvas.redrawNeeded = true;
        RacingCanvas.gameState = 9;
        Game.canvas.updateState();
        Game.canvas.updateState();
    }

    @Test
    public void laterLevelsOpenATrackThenACar()
    {
        RacingCanvas.stageMask = 1;
        RacingCanvas.carMask = 1;
        // Level 5 opens the second track, taking stageMask from 1 to 3.
        results(5);
        assertEquals(3, RacingCanvas.stageMask);
        Game.stepPress(Game.key(Canvas.FIRE));
        assertEquals(1, RacingCanvas.gameState);
        // At level 6, with stage 2 and eligible, results open on page 1 with carMask 0x11; FIRE
        // adds bit 2 to give 0x13, and the next FIRE goes to the menu at level 7.
        RacingCanvas.stage = 2;
        RacingCanvas.eligible = true;
        results(6);
        assertEquals(1, RacingCanvas.menuIndex);
        assertEquals(0x11, RacingCanvas.carMask);
        Game.stepPress(Game.key(Canvas.FIRE));
        assertEquals(0x13, RacingCanvas.carMask);
        Game.stepPress(Game.key(Canvas.FIRE));
        assertEquals(1, RacingCanvas.gameState);
        assertEquals(7, RacingCanvas.levelIndex);
    }
}
