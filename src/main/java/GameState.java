import javax.microedition.lcdui.Graphics;

/**
 * The game screen MainCanvas hands over to at its state 11.
 */
public class GameState
{
	public MainCanvas host;

	public GameState(MainCanvas host)
	{
		this.host = host;
	}

	public void start()
	{
	}

	public void onUpdate()
	{
	}

	public void renderFrame(Graphics g)
	{
	}

	public void onRestore()
	{
	}

	public void onHide()
	{
	}
}
