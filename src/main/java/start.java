/*
 * MIDlet entry point: the constructor builds the game canvas and loads its data, and startApp
 * shows the canvas and starts its thread once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet
{
    MainCanvas mainCanvas;

    public start()
    {
        mainCanvas = new MainCanvas();
        mainCanvas.loadGameData(this);
    }

    public void startApp()
    {
        // onStart runs only while the canvas has not been hidden, and it can ask to exit, in which
        // case the MIDlet ends before anything is shown.
        if(!mainCanvas.wasHidden)
        {
            mainCanvas.onStart(this);
            if(mainCanvas.exitRequested)
            {
                notifyDestroyed();
                return;
            }
        }
        Display.getDisplay(this).setCurrent(mainCanvas);
        // On resume the thread that is already running is reused.
        if(mainCanvas.thread == null)
        {
            mainCanvas.thread = new Thread(mainCanvas);
            mainCanvas.thread.start();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        mainCanvas.pauseGame();
    }
}
