import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs GameMidlet in MicroEmulator without a window, in this JVM, and plays it as a player would:
// with the phone's keys and the pointer, waiting for the game's own frames.
final class Game
{
	static final int	UP			= -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static GameScreen	screen;

	static void start() throws Exception
	{
		// MicroEmulator runs on its own thread at 240 by 320, with record stores in memory, so
		// each JVM starts with no saved progress.
		new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "GameMidlet" })).start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen);
		screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		// The main menu is up once the root has its first child.
		waitFor(() -> GameMenu.getInstance().getRoot().firstChild != null);
	}

	static GameMenu menu()
	{
		return GameMenu.getInstance();
	}

	static void frames(int count)
	{
		// Counts the game's own frames, so waits follow its pace and not the clock.
		long end = frame() + count;
		waitFor(() -> frame() >= end);
	}

	private static long frame()
	{
		return (Long) get(GameScreen.class, "frameCount");
	}

	static void key(int code)
	{
		// Press and release come together, then three frames give the game time to take the key.
		screen.keyPressed(code);
		screen.keyReleased(code);
		frames(3);
	}

	static void drag(int x, int y)
	{
		// The 2-pixel move makes the gesture a drag.
		screen.pointerPressed(x, y);
		frames(2);
		screen.pointerDragged(x + 2, y);
		frames(2);
		screen.pointerReleased(x + 2, y);
		frames(3);
	}

	static void tap(int x, int y)
	{
		// No move between press and release, so this counts as a tap, not a drag.
		screen.pointerPressed(x, y);
		screen.pointerReleased(x, y);
		frames(3);
	}

	static void waitFor(Callable<Boolean> condition)
	{
		// Gives up after 20 seconds, checking every 20 ms. A timeout's AssertionError passes as it
		// is, and any other failure is wrapped.
		long end = System.currentTimeMillis() + 20000;
		try
		{
			while (!condition.call())
			{
				if (System.currentTimeMillis() > end)
				{
					throw new AssertionError("timed out waiting");
				}
				Thread.sleep(20);
			}
		}
		catch (AssertionError e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object target, String name) throws Exception
	{
		// A Class target means a static field, read with no instance. Only the class's own fields
		// are found, not inherited ones.
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object get(Object target, String name)
	{
		try
		{
			return field(target, name).get(target instanceof Class ? null : target);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void set(Object target, String name, Object value)
	{
		try
		{
			field(target, name).set(target instanceof Class ? null : target, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static Object call(Object target, String name, Object... args)
	{
		try
		{
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			// The first method with that name and argument count is taken, so overloads with equal
			// arity are not told apart.
			for (Method method : type.getDeclaredMethods())
			{
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
				{
					method.setAccessible(true);
					return method.invoke(target instanceof Class ? null : target, args);
				}
			}
			throw new NoSuchMethodException(name);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	// the level being played, and its parts
	static LevelRunway level()
	{
		return (LevelRunway) get(menu(), "level");
	}

	static int state()
	{
		// Gives -1 while no level is loaded.
		return level() == null ? -1 : (Integer) get(level(), "state");
	}

	static Entity[] stages()
	{
		return ((Entity) get(level(), "highlight")).getChildren();
	}

	static Entity tray()
	{
		return (Entity) get(level(), "stagesRoot");
	}

	static Entity look(int stage)
	{
		return stages()[stage].findChild((byte) 11);
	}

	static Entity worn(Entity look, int slot)
	{
		return look.findChild((byte) (17 + slot)).findChild((byte) 12);
	}

	static StateSprite card(Entity card)
	{
		return card == null ? null : (StateSprite) card.findBehavior((byte) 12);
	}

	static int trayCards()
	{
		int count = 0;
		for (Entity holder = tray().firstChild; holder != null; holder = holder.nextSibling)
		{
			count += holder.findChild((byte) 12) != null ? 1 : 0;
		}
		return count;
	}

	// from the main menu: Play, then the level's button in the list, then its loading
	static void openLevel(int index)
	{
		key(FIRE);
		waitFor(() -> menu().getRoot().firstChild != null && menu().getRoot().firstChild.nextSibling != null);
		for (int i = 0; i < index; i++)
		{
			key(DOWN);
		}
		key(FIRE);
		waitFor(() -> level() != null && (Boolean) get(menu(), "levelReady"));
	}

	// through the new styles (state 4) and the opening popup (state 5), to the dressing
	static void toDressing()
	{
		while (state() != 1)
		{
			key(FIRE);
		}
	}

	// walks the tray to its card number index
	static void focusTray(int index)
	{
		Entity target = tray().getChildren()[index];
		// Steps toward the card one key at a time, giving up after about 20 keys.
		for (int tries = 0; FocusNavigator.get(tray()).focus != target; tries++)
		{
			if (tries > 20)
			{
				throw new AssertionError("the tray's focus does not reach card " + index);
			}
			key(FocusNavigator.get(tray()).indexOf(tray()) < index ? RIGHT : LEFT);
		}
	}

	// the first tray card for a slot (1 shirt, 2 pants, 3 shoes), full-body shirts last
	static int trayCardFor(int slot)
	{
		Entity[] holders = tray().getChildren();
		int found = -1;
		for (int i = 0; i < holders.length; i++)
		{
			StateSprite data = card(holders[i].findChild((byte) 12));
			// The first card of the slot is kept, except that for shirts a later one that is not
			// full-body takes its place. Gives -1 when the tray has none.
			if (data != null && data.slot == slot && (found < 0 || slot == 1 && !data.isFullBody()))
			{
				found = i;
			}
		}
		return found;
	}

	static boolean complete(Entity look)
	{
		StateSprite shirt = card(worn(look, 1));
		// A full-body shirt fills the pants' slot too.
		return shirt != null && (shirt.isFullBody() || worn(look, 2) != null) && worn(look, 3) != null;
	}

	// puts a tray card of the slot on a free model: FIRE lifts it, FIRE puts it on; a card that the
	// tray then hands on is taken back with DOWN
	static void dress(int slot)
	{
		focusTray(trayCardFor(slot));
		key(FIRE);
		waitFor(() -> get(level(), "movingCard") != null);
		key(FIRE);
		while (get(level(), "movingCard") != null)
		{
			key(DOWN);
		}
	}

	// dresses the looks one by one and sends each down the runway, up to the summary
	static void playToSummary()
	{
		while (state() == 1)
		{
			Entity[] stages = stages();
			int next = -1;
			// Scanning down leaves next at the lowest-numbered stage with flag 4.
			for (int i = stages.length - 1; i >= 0; i--)
			{
				if (stages[i].hasFlag(4))
				{
					next = i;
				}
			}
			Entity look = look(next);
			if (complete(look))
			{
				// UP then FIRE sends the look (state 2), and FIRE again moves on from the walk.
				key(UP);
				key(FIRE);
				waitFor(() -> state() == 2);
				key(FIRE);
				waitFor(() -> state() != 2);
			}
			else
			{
				dressNext(look);
			}
		}
	}

	// puts on a card of the first slot that the look lacks
	static void dressNext(Entity look)
	{
		StateSprite shirt = card(worn(look, 1));
		// The order is shirt, then pants unless the shirt is full-body, then shoes.
		dress(shirt == null ? 1 : shirt.isFullBody() || worn(look, 2) != null ? 3 : 2);
	}
}
