import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet entry point; the canvas is created and started once in the constructor.
 */
public class start extends MIDlet
{
    MainCanvas m_mainCanvas;

    public start()
    {
        m_mainCanvas = new MainCanvas();
        ((GameCanvas) m_mainCanvas).loadGameData(this);
    }

    public void startApp()
    {
        // Starting again after a hide skips onStart, so state is not reset when the app resumes.
        if(!((GameCanvas) m_mainCanvas).wasHidden)
        {
            ((GameCanvas) m_mainCanvas).onStart((MIDlet) this);
            if(((GameCanvas) m_mainCanvas).exitRequested)
            {
                notifyDestroyed();
                return;
            }
        }
        Display.getDisplay(this).setCurrent(m_mainCanvas);
        // Only one game thread is created, no matter how often startApp is called.
        if(((GameCanvas) m_mainCanvas).thread == null)
        {
            ((GameCanvas) m_mainCanvas).thread = new Thread(m_mainCanvas);
            ((GameCanvas) m_mainCanvas).thread.start();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        ((GameCanvas) m_mainCanvas).pauseGame();
    }
}
