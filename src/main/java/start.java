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
        m_mainCanvas.loadGameData(this);
    }

    public void startApp()
    {
        // Starting again after a hide skips onStart, so state is not reset when the app resumes.
        if(!m_mainCanvas.wasHidden)
        {
            m_mainCanvas.onStart(this);
            if(m_mainCanvas.exitRequested)
            {
                notifyDestroyed();
                return;
            }
        }
        Display.getDisplay(this).setCurrent(m_mainCanvas);
        // Only one game thread is created, no matter how often startApp is called.
        if(m_mainCanvas.thread == null)
        {
            m_mainCanvas.thread = new Thread(m_mainCanvas);
            m_mainCanvas.thread.start();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        m_mainCanvas.pauseGame();
    }
}
