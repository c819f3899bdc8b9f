/*
 * Checks that leaving through the menu writes progress to a record store kept in files, and that a
 * second start reads it back. Tests run in name order because the second one needs the save left
 * by the first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * Exit, then a second start of the phone that keeps its record stores in files.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitAndSavedProgressTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        // user.home is set to a new temporary directory before the emulator starts, so this run
        // reads none of an earlier run's files.
        System.setProperty("user.home", Files.createTempDirectory("racing").toString());
        Game.start("--rms", "file");
        Game.waitFor(() -> RacingCanvas.gameState == 1);
    }

    @Test
    public void exitSavesShutsDownAndEndsTheMidlet() throws Exception
    {
        RacingCanvas.stageMask = 3;
        RacingCanvas.carMask = 5;
        RacingCanvas.levelIndex = 4;
        // From entry 1, two moves right reach entry 3, where FIRE flips mirrored; one more reaches
        // the exit at 4.
        Game.press(Game.key(Canvas.RIGHT));
        Game.press(Game.key(Canvas.RIGHT));
        Game.press(Game.key(Canvas.FIRE));
        assertTrue(RacingCanvas.mirrored);
        Game.press(Game.key(Canvas.RIGHT));
        // The last FIRE skips Game.press, which waits for frames that never come once running is
        // false.
        Game.canvas.keyPressed(Game.key(Canvas.FIRE));
        Game.waitFor(() -> !RacingCanvas.running);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        // The first saved int is stageMask.
        assertEquals(3, Game.save()[0]);
    }

    @Test
    public void savedProgressIsLoadedAtTheNextStart() throws Exception
    {
        // Clearing these statics lets Startup run again in this JVM as a first launch, and zeroed
        // progress shows the values read below come from the save.
        VservManager.startMainApp = false;
        Startup.isStartInstanceRunning = false;
        RacingCanvas.startup = null;
        RacingCanvas.stageMask = 0;
        RacingCanvas.carMask = 0;
        RacingCanvas.levelIndex = 0;
        RacingCanvas.mirrored = false;
        Game.start("--rms", "file");
        Game.waitFor(() -> RacingCanvas.gameState == 1);
        assertEquals(3, RacingCanvas.stageMask);
        assertEquals(5, RacingCanvas.carMask);
        assertTrue(RacingCanvas.mirrored);
        assertEquals(4, RacingCanvas.levelIndex);
    }
}
