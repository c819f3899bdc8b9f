/*
 * MIDlet entry point that puts start and end ad screens around the game. startApp checks the
 * static VservManager.startMainApp flag: when it is set, it shows the RacingCanvas, and otherwise
 * it builds a Hashtable of ad settings once and passes it to a VservManager with showAtStart.
 * constructorMainApp must build mainScreen before startMainApp, destroyApp or pauseMainApp run,
 * since each of these dereferences it. showEndAd first shuts the game down through destroyApp and
 * then starts the end ad, also only once.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet
{
    public Display display;
    public RacingCanvas mainScreen;
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isStartInstanceRunning;
    static boolean isEndInstanceRunning;
    
    public Startup()
    {
        
    }

    public final void startMainApp()
    {
        display = Display.getDisplay(this);
        display.setCurrent(mainScreen);
        mainScreen.setupScreen();
    }

    public final void destroyApp(boolean flag)
    {
        mainScreen.shutdown();
    }

    protected final void pauseMainApp()
    {
        mainScreen.resume();
    }

    public final void showEndAd()
    {
        this.destroyApp(true);
        // vservMidlet is set on every call, but the end ad is requested only on the first call.
        vservMidlet = this;
        if(isEndInstanceRunning){
            return;
        }
        isEndInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        configHashTable.put("showAds", "true");
        new VservManager(vservMidlet, configHashTable).showAtEnd();
    }

    protected final void pauseApp()
    {
        // Pauses are passed on only after the flag has let startApp show the main screen.
        if(!VservManager.startMainApp)
            return;
        else
            pauseMainApp();
    }

    public void constructorMainApp()
    {
        try
        {
            mainScreen = new RacingCanvas();
        }
        catch(IOException exception)
        {
            // A failed canvas load leaves mainScreen null and RacingCanvas.startup unset.
            return;
        }
        // Publishes this MIDlet in a static field of RacingCanvas.
        RacingCanvas.startup = this;
      
    }

    protected void startApp()
    {
        if(VservManager.startMainApp)
        {
            startMainApp();
            return;
        }
        // Repeated startApp calls before the flag is set do not request a second start ad.
        if(isStartInstanceRunning){
            return;
        }
        isStartInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("staticAdTemplate", "staticAd_start.txt");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("showAds", "true");
        new VservManager(this, configHashTable).showAtStart();
    }
}
