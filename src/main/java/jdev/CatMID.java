/*
 * Entry point of the MIDlet: starting it shows one GameScreen, and a static exit method can first
 * ask the platform to open a web page and then end the MIDlet.
 */
package jdev;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

    /** (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#MIDlet()
     */
    public CatMID() {
	    // Stores the running MIDlet so the static exit method can reach it without being handed a
	    // reference.
	    instance=this;
    }

	private GameScreen canvas=new GameScreen();
	private static CatMID instance=null;

    /** (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    public void startApp() {
        if ( canvas==null ) {
            canvas = new GameScreen();
	    }
        Display.getDisplay(this).setCurrent(canvas);
    }

	/** (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    public void pauseApp() {
    }

    /** (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    public void destroyApp(boolean unconditional) {
    }


    public static void exit(boolean openSite) {
	    if ( openSite ) {
	        try{
	            // A failed request is ignored, so the exit goes on either way.
	            instance.platformRequest("http://games.example");
            } catch (ConnectionNotFoundException e) {
            }
	    }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance=null;
    }
}
