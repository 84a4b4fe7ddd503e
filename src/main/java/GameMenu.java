/*
 * Builds and runs the game's menus and the level being played. start loads texts, fonts, records
 * and saved progress, then shows the main menu. Each update reads input, steps a loading level or
 * the active tree, and then runs any pending choice; render draws that same tree with a soft-key
 * bar over the bottom. Buttons report through onMessage, which only records the chosen entity
 * type; choose acts on it after the update, and leave tears down whatever was shown. An open
 * in-game menu is a separate tree that replaces the root in both update and render.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's world, made by GameScreen: the menus, the level being played and the saved progress.
public final class GameMenu implements Listener
{
	// the entity types of the menus' buttons; a level's button is LEVEL + its index
	private static final byte		PLAY		= 61;
	private static final byte		EXIT		= 62;
	private static final byte		RESUME		= 63;
	private static final byte		QUIT		= 64;
	/**
	 * Level buttons take types from 70 up, so LEVEL + LEVELS.length must stay within byte range
	 * and clear of the other button types; choose sends any type it does not list to the level
	 * branch.
	 */
	private static final byte		LEVEL		= 70;
	private static final byte		RESULTS		= 37;
	private static final String[]	LEVELS		= { "level1", "level2" };
	private static final String		SAVE		= "runway";

	/**
	 * Set by the constructor, so getInstance returns the last GameMenu made.
	 */
	private static GameMenu			instance;
	static GameFont[]				fonts;
	private static String[]			strings;
	static boolean					summarySkipped;

	private GameScreen				screen;
	private Entity					root		= new Entity();
	private Entity					menu;
	private LevelRunway				level;
	private boolean					levelReady;
	/**
	 * The entity type picked this frame, or -1 when nothing is pending; since onMessage overwrites
	 * it, of several choices in one frame the last wins.
	 */
	private int						chosen		= -1;
	/**
	 * String ids of the soft-key labels, -1 for none; in touch mode a tap on a side holding -1
	 * gives no action.
	 */
	private int						leftKey		= -1;
	private int						rightKey	= -1;
	/**
	 * The level's soft keys, saved by openMenu and put back on resume.
	 */
	private int[]					levelKeys;
	private long					lastFrame;

	int								pressedAction;
	int								lastAction;
	boolean							levelPlaying;
	boolean							selectHeld;
	boolean							backHeld;
	boolean							touchMode;
	long							frameTime;
	int								currentLevel;
	/**
	 * One row with one column per level; the level list shows each stored score multiplied by ten.
	 */
	short[][]						highScores	= new short[1][LEVELS.length];
	byte[][]						levelStars	= new byte[1][LEVELS.length];

	GameMenu(GameScreen screen)
	{
		instance = this;
		this.screen = screen;
		root.setSelected(true);
	}

	static GameMenu getInstance()
	{
		return instance;
	}

	final void start()
	{
		// Strings and fonts must come first, because showMainMenu at the end reads both.
		strings = loadStrings("strings.txt");
		fonts = new GameFont[] { new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)),
				new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)) };
		ResourceCache.loadRecords("records.bin");
		// With no saved stream the arrays keep their zeros.
		DataInputStream saved = ResourceCache.readRecordStore(SAVE);
		if (saved != null)
		{
			try
			{
				// A short or broken record stops the loop at the failing read; levels read before
				// it keep their values and the rest stay zero.
				for (int i = 0; i < LEVELS.length; i++)
				{
					highScores[0][i] = saved.readShort();
					levelStars[0][i] = saved.readByte();
				}
			}
			catch (Exception ex)
			{
				System.out.println("progress not read: " + ex);
			}
		}
		// sound 5: an item is put on a model
		SoundManager.setSources(new String[] { null, null, null, null, null, "place.wav" }, new boolean[6]);
		showMainMenu();
	}

	private static String[] loadStrings(String name)
	{
		// Reads UTF-8 one character at a time: a line feed ends a string, carriage returns are
		// dropped, and a backslash followed by n becomes a line break inside the string. A
		// backslash before any other character is dropped, and that character is handled as usual.
		Vector lines = new Vector();
		try
		{
			InputStreamReader in = new InputStreamReader(ResourceCache.openStream(name), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = in.read()) != -1)
			{
				if (c == '\\' && (c = in.read()) == 'n')
				{
					line.append('\n');
				}
				else if (c == '\n')
				{
					lines.addElement(line.toString());
					line.setLength(0);
				}
				else if (c != '\r')
				{
					line.append((char) c);
				}
			}
			// Keeps a final line that has no line feed after it; an empty last line is not added.
			if (line.length() > 0)
			{
				lines.addElement(line.toString());
			}
			in.close();
		}
		catch (Exception ex)
		{
			// On a read error the strings read so far are still returned.
			ex.printStackTrace();
		}
		String[] texts = new String[lines.size()];
		lines.copyInto(texts);
		return texts;
	}

	static String getString(int id)
	{
		// Ids are line indexes in strings.txt, counted from 0.
		return strings[id];
	}

	// the height kept below the runway (id 85, the only one asked for): the tray strip and the soft-key bar
	static int getDimension(int id)
	{
		return ResourceCache.getHeight2((short) 194) + GameScreen.screenHeight - GameScreen.hudY;
	}

	static void collectGarbage()
	{
		System.gc();
	}

	final Entity getRoot()
	{
		return root;
	}

	final void requestRepaint()
	{
		screen.repaint();
	}

	final void setSoftKeys(int leftId, int rightId)
	{
		leftKey = leftId;
		rightKey = rightId;
	}

	final void playSound(int id)
	{
		SoundManager.play(id, 1);
	}

	final String getIntroText()
	{
		return getString(12);
	}

	final void update()
	{
		long now = System.currentTimeMillis();
		// The first frame reports 0 ms, since there is no earlier frame to measure from.
		frameTime = lastFrame == 0 ? 0 : now - lastFrame;
		lastFrame = now;
		PointerInput.getInstance().poll();
		// in touch mode a tap on a soft-key label is that soft key
		if (touchMode && PointerInput.eventType == 3 && PointerInput.pointerY >= GameScreen.hudY)
		{
			// The left half of the bar is action 5 and the right half action 6; a side with no
			// label gives 0.
			if (PointerInput.pointerX < GameScreen.centerX)
			{
				lastAction = leftKey >= 0 ? 5 : 0;
			}
			else
			{
				lastAction = rightKey >= 0 ? 6 : 0;
			}
		}
		// While a level loads, advanceState runs once per frame and nothing else updates. On the
		// frame it returns true the level starts, and later frames play it.
		if (level != null && !levelReady)
		{
			if (levelReady = level.advanceState())
			{
				level.start();
				levelPlaying = true;
			}
			return;
		}
		// An open in-game menu takes every update, so the root tree and the level stand still
		// behind it.
		if (menu != null)
		{
			menu.update(this);
		}
		else
		{
			root.update(this);
			LevelRunway playing = level;
			if (playing != null)
			{
				playing.processPending();
				playing.update();
				// the key is the level's: a tree that it updates from here no longer sees it
				int key = lastAction;
				lastAction = 0;
				if (key != 0)
				{
					playing.onKeyClicked(key);
				}
			}
		}
		// choose can destroy root's children through leave, so it runs only after the tree's
		// update above has returned.
		if (chosen >= 0)
		{
			choose(chosen);
		}
	}

	final void render(Graphics g)
	{
		// The whole screen is cleared white, and the bar from hudY down is then painted over
		// whatever the trees drew there.
		g.setColor(0xffffff);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (menu != null)
		{
			Entity.renderTree(menu, g);
		}
		else
		{
			Entity.renderTree(root, g);
			if (level != null && levelReady)
			{
				level.paint(g);
			}
		}
		g.setColor(0xe0e0e0);
		g.fillRect(0, GameScreen.hudY, GameScreen.screenWidth, GameScreen.screenHeight - GameScreen.hudY);
		// Labels are centred vertically in the bar: with hudY 300 on a 320-pixel screen they sit
		// at y 310, 4 pixels in from each edge.
		int y = (GameScreen.hudY + GameScreen.screenHeight) / 2;
		if (leftKey >= 0)
		{
			fonts[0].drawText(g, fonts[0].encode(getString(leftKey)), 4, y, -1, -1, 0, Graphics.LEFT | Graphics.VCENTER);
		}
		if (rightKey >= 0)
		{
			fonts[0].drawText(g, fonts[0].encode(getString(rightKey)), GameScreen.screenWidth - 4, y, -1, -1, 0, Graphics.RIGHT | Graphics.VCENTER);
		}
	}

	final void destroy()
	{
		leave();
	}

	public final void onMessage(Entity sender, int event)
	{
		if (event == 5)
		{
			chosen = sender.entityType;
		}
	}

	// the menus' choices, taken after the tree's update
	private void choose(int choice)
	{
		chosen = -1;
		PointerInput.getInstance().clearEvents();
		switch (choice)
		{
			case PLAY:
			case RESULTS:
				showLevels();
				break;
			case EXIT:
				screen.stop();
				break;
			case RESUME:
				menu.remove();
				menu = null;
				// Puts back the soft keys that openMenu saved.
				setSoftKeys(levelKeys[0], levelKeys[1]);
				levelPlaying = true;
				break;
			case QUIT:
				menu.remove();
				menu = null;
				showMainMenu();
				break;
			// Any other type is a level button: type 71 gives index 1 and loads LEVELS[1]. The
			// level is made but not ready, so update's loading branch takes over on the next
			// frame.
			default:
				leave();
				currentLevel = choice - LEVEL;
				level = new LevelRunway(this, LEVELS[currentLevel]);
		}
	}

	// leaves the screen or the level shown
	private void leave()
	{
		root.destroyChildren();
		if (level != null)
		{
			level = null;
			levelReady = false;
			levelPlaying = false;
			LevelRunway.releaseCatalog();
		}
		setSoftKeys(-1, -1);
	}

	private void showMainMenu()
	{
		leave();
		root.addChild(createTitle(getString(0), GameScreen.screenHeight / 4));
		root.addChild(createChoiceList(new String[] { getString(2), getString(3) }, new byte[] { PLAY, EXIT }, GameScreen.centerY, true, this));
		setSoftKeys(6, -1);
	}

	private void showLevels()
	{
		leave();
		String[] names = new String[LEVELS.length];
		byte[] ids = new byte[LEVELS.length];
		for (int i = 0; i < LEVELS.length; i++)
		{
			// A stored 123 with 2 stars shows as the level name, a line break, then 1230 and two
			// asterisks.
			names[i] = getString(16 + i) + "\n" + highScores[0][i] * 10 + " " + starText(levelStars[0][i]);
			ids[i] = (byte) (LEVEL + i);
		}
		root.addChild(createTitle(getString(7), GameScreen.screenHeight / 6));
		root.addChild(createChoiceList(names, ids, GameScreen.screenHeight / 4, false, this));
		setSoftKeys(6, -1);
	}

	// the in-game menu, over the level
	final void openMenu()
	{
		// A second call while the menu is open does nothing, so the saved level keys are never
		// overwritten by the menu's own.
		if (menu == null)
		{
			levelKeys = new int[] { leftKey, rightKey };
			levelPlaying = false;
			menu = new Entity();
			menu.setSelected(true);
			menu.addChild(createTitle(getString(10), GameScreen.screenHeight / 4));
			menu.addChild(createChoiceList(new String[] { getString(4), getString(5) }, new byte[] { RESUME, QUIT }, GameScreen.centerY, true, this));
			setSoftKeys(6, -1);
		}
	}

	// GameScreen's pause: while a level is played, it opens the in-game menu
	final void pause()
	{
		// levelReady is true only once a level has finished loading, so a pause on the menus or
		// during loading does nothing.
		if (levelReady)
		{
			openMenu();
		}
	}

	// the results screens: 14 (three stars or more) and 15, leading back to the levels
	final void showScreen(int id)
	{
		// leave drops the level first, so the results screen replaces it; the ActionTimer calls
		// back this GameMenu.
		leave();
		ActionTimer next = new ActionTimer();
		next.callback = this;
		root.addChild(WidgetFactory.createTextPanel(id, this).addBehavior(next).setSelected(true));
	}

	final void saveProgress()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			// Same order as start reads: a short and then a byte for each level, so changing one
			// side means changing the other.
			for (int i = 0; i < LEVELS.length; i++)
			{
				out.writeShort(highScores[0][i]);
				out.writeByte(levelStars[0][i]);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		ResourceCache.writeRecord(SAVE, bytes);
	}

	final Entity createTitle(String text, int y)
	{
		return WidgetFactory.createLabel(text, (byte) 0, GameScreen.centerX, y, 3, (byte) 1);
	}

	// a vertical list of buttons from y down, button i of entity type ids[i]; scrolling, it moves only
	// as far as the focus needs, else the focused button stays in the middle
	final Entity createChoiceList(String[] names, byte[] ids, int y, boolean scrolling, Listener listener)
	{
		// Buttons are spaced by the height of image 61 plus 4 pixels. The list is centred in the
		// space from y to hudY: y 160 with hudY 300 gives a span of 140, centred at 230.
		int spacing = ResourceCache.getHeight2((short) 61) + 4;
		int span = GameScreen.hudY - y;
		Entity list = new Entity();
		list.setSelected(true);
		list.setPosition(GameScreen.centerX, y + span / 2);
		for (int i = 0; i < names.length; i++)
		{
			list.addChild(WidgetFactory.createMenu(names[i], ids[i], 0, 0, new short[] { 61, 62, 62 }, listener, 3, (byte) 1));
		}
		return list.addBehavior(new FocusNavigator((byte) (scrolling ? 3 : 1), span, 0, spacing).swapKeys());
	}

	private static String starText(int stars)
	{
		// stars must be from 0 to 5, the length of the pattern.
		return "*****".substring(0, stars);
	}

	private static void drawScore(Graphics g, GameFont font, int x, int y, String text)
	{
		font.drawText(g, font.encode(text), x, y, -1, -1, 0, Graphics.HCENTER | Graphics.VCENTER);
	}

	static void drawScoreBar(Graphics g, int x, int y, int stars, int score)
	{
		drawScore(g, fonts[0], x, y, score + " " + starText(stars));
	}

	static void drawScorePopup(Graphics g, int x, int y, int stars, int score)
	{
		drawScore(g, fonts[1], x, y, "+" + score);
	}

	static void drawFinalScore(Graphics g, int x, int y, int stars, int score)
	{
		drawScore(g, fonts[1], x, y, score + "\n" + starText(stars));
	}
}
