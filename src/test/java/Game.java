import java.lang.reflect.Field;

/**
 * Starts the game the way the phone does and plays it through key events and whole frames.
 */
final class Game
{
    static RacingCanvas canvas;

    interface Condition
    {
        boolean holds();
    }

    static void start(String... args) throws Exception
    {
        // start("--rms", "file") gives {"--usesystemclassloader", "--rms", "file", "Startup"}. The
        // system class loader lets the tests and the emulator share the same RacingCanvas statics.
        String[] all = new String[args.length + 2];
        all[0] = "--usesystemclassloader";
        System.arraycopy(args, 0, all, 1, args.length);
        all[all.length - 1] = "Startup";
        org.microemu.app.Headless.main(all);
        // The canvas is read only once both the MIDlet and its main screen exist.
        waitFor(() -> RacingCanvas.startup != null && RacingCanvas.startup.mainScreen != null);
        canvas = RacingCanvas.startup.mainScreen;
    }

    static void waitFor(Condition condition) throws Exception
    {
        // A condition that never holds fails after 20 seconds instead of hanging the run.
        long deadline = System.currentTimeMillis() + 20000;
        while(!condition.holds())
        {
            if(System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting");
            Thread.sleep(2);
        }
    }

    /** Waits until the game thread has ended n more frames. */
    static void frames(int n) throws Exception
    {
        while(--n >= 0)
        {
            // Each ended frame changes frameEndTime, so one change counts as one frame.
            long last = RacingCanvas.frameEndTime;
            waitFor(() -> RacingCanvas.frameEndTime != last);
        }
    }

    static int key(int action)
    {
        return canvas.getKeyCode(action);
    }

    /** A press held for a few frames, as a thumb does, then let go. */
    static void press(int code) throws Exception
    {
        // The key is held three frames so the game thread sees it. The two frames after release
        // let the release be handled before the caller asserts.
        canvas.keyPressed(code);
        frames(3);
        canvas.keyReleased(code);
        frames(2);
    }

    /** A press held for three frames and released, while the test steps the frames itself. */
    static void stepPress(int code)
    {
        // Steps updateState on the test's own thread, so use it only after stop has ended the game
        // thread.
        canvas.keyPressed(code);
        for(int frame = 0; frame < 3; frame++)
            canvas.updateState();
        canvas.keyReleased(code);
        canvas.updateState();
    }

    /** The saved progress in the order saveProgress writes it, mirrored as 0 or 1. */
    static int[] save() throws Exception
    {
        // A second SaveStore on the game's store name reads the record the game last wrote.
        SaveStore store = new SaveStore("DragRacer");
        if(!store.exists())
            throw new AssertionError("no save");
        return new int[] {store.input.readInt(), store.input.readInt(), store.input.readInt(),
            store.input.readBoolean() ? 1 : 0, store.input.readInt()};
    }

    /** Ends the game thread so that the test can step frames itself. */
    static void stop() throws Exception
    {
        // The private static thread is read by reflection so the test can wait for it to end. If
        // the 5 s join runs out, the test goes on anyway.
        Field field = RacingCanvas.class.getDeclaredField("thread");
        field.setAccessible(true);
        RacingCanvas.running = false;
        ((Thread)field.get(null)).join(5000);
    }
}
