/*
 * Entry point that builds and shows the game screen on the first startApp only, after loading the
 * sound configuration, so resuming from a pause does not rebuild anything. Pausing pauses the
 * world only when a SoundManager setting asks for it. Destroying first tries to open moreGamesUrl
 * when one is set, then signals exit.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{

	public GameMidlet()
	{
		mStarted = false;
		mGameScreen = null;
	}

	protected void startApp()
	{
		if (!mStarted)
		{
			mStarted = true;
			SoundManager.loadConfig();
			mGameScreen = new GameScreen(this);
			mGameScreen.start();
			javax.microedition.lcdui.Display.getDisplay(this).setCurrent(mGameScreen);
		}
	}

	public void pauseApp()
	{
		if (SoundManager.pauseOnMidletPause)
		{
			mGameScreen.pauseWorld();
		}
	}

	public void destroyApp(boolean flag)
	{
		System.out.println("midlet destroyApp");
		if (moreGamesUrl != null)
		{
			try
			{
				platformRequest(moreGamesUrl);
			}
			catch (Exception ex)
			{
			}
		}
		notifyDestroyed();
	}

	private boolean		mStarted	= false;
	private GameScreen	mGameScreen	= null;
	public String		moreGamesUrl;
}
