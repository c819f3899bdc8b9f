import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK: it shows no ads. showAtStart hands over to the game at once and
 * showAtEnd ends the MIDlet.
 */
public class VservManager
{
    static boolean startMainApp;
    private MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config)
    {
        this.midlet = midlet;
    }

    public void showAtStart()
    {
        ((Startup)midlet).constructorMainApp();
        startMainApp = true;
        ((Startup)midlet).startMainApp();
    }

    public void showAtEnd()
    {
        midlet.notifyDestroyed();
    }
}
