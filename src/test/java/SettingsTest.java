/*
 * Checks how SoundManager reads its settings: the shipped file, single lines put straight into its
 * table, key remapping, the orientation check and which sound sources are kept. Each call to
 * settings replaces the whole table, so lines from earlier tests do not carry over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Game.start();
	}

	// the settings as loadConfig holds them, one line a key, then read into SoundManager's fields
	private static void settings(String... lines)
	{
		Hashtable<Integer, String> table = new Hashtable<Integer, String>();
		for (String line : lines)
		{
			// Each line is keyed by the number before its first comma, so 21,176,208 goes under
			// key 21 and the whole line is kept.
			table.put(Integer.valueOf(line.substring(0, line.indexOf(','))), line);
		}
		Game.set(SoundManager.class, "configTable", table);
		Game.call(SoundManager.class, "loadVariables");
	}

	@Test
	public void theShippedSettingsAllowTheSoundsAndALineIsReadIntoItsFields()
	{
		assertTrue(SoundManager.loadConfig());
		assertTrue(SoundManager.allowPlainSound);
		assertTrue(SoundManager.allowLoopSound);
		assertFalse(SoundManager.fixedScreenSize);

		settings("21,176,208", "2,40", "201,1");
		assertTrue(SoundManager.fixedScreenSize);
		assertEquals(176, SoundManager.fixedWidth);
		assertEquals(208, SoundManager.fixedHeight);
		assertTrue(SoundManager.fixedFrameTime);
		assertEquals(40, SoundManager.frameTimeMs);
		assertTrue(SoundManager.squareFrames);
		assertEquals("208", Game.call(SoundManager.class, "getString", 21, 2));
	}

	@Test
	public void aMappedKeyGivesItsActionAndABlockedKeyNone()
	{
		// W and S are UP and DOWN; the right soft key is blocked
		settings("41,,,,119,115", "228,-7");
		assertEquals(Game.screen.getKeyCode(Canvas.UP), SoundManager.mapKey(Game.screen, 'w'));
		assertEquals(Game.screen.getKeyCode(Canvas.DOWN), SoundManager.mapKey(Game.screen, 's'));
		// A blocked code maps to -999, and a code with no mapping comes back unchanged.
		assertEquals(-999, SoundManager.mapKey(Game.screen, -7));
		assertEquals(Canvas.KEY_NUM5, SoundManager.mapKey(Game.screen, Canvas.KEY_NUM5));
	}

	@Test
	public void theOrientationCheckAsksToTurnAPortraitScreenOnlyForLandscape()
	{
		Image screen = Image.createImage(240, 320);
		settings("131,1");
		assertFalse(SoundManager.drawOrientation(Game.screen, screen.getGraphics()));
		settings("131,2");
		assertTrue(SoundManager.drawOrientation(Game.screen, screen.getGraphics()));
		// With no settings at all the check answers false.
		settings();
		assertFalse(SoundManager.drawOrientation(Game.screen, screen.getGraphics()));
	}

	@Test
	public void setSourcesDropsTheSoundsThatTheSettingsDoNotAllow()
	{
		settings("63,1");
		SoundManager.setSources(new String[] { "place.wav", "music.mid" }, new boolean[] { false, true });
		String[] sources = (String[]) Game.get(SoundManager.class, "sourcePaths");
		assertNull(sources[0]);
		assertEquals("/music.mid", sources[1]);
		settings("61,1");
		SoundManager.setSources(new String[] { "place.wav", "music.mid" }, new boolean[] { false, true });
		sources = (String[]) Game.get(SoundManager.class, "sourcePaths");
		assertEquals("/place.wav", sources[0]);
		assertNull(sources[1]);
		// looping sounds allowed with no format given keep their own
		settings("63,");
		SoundManager.setSources(new String[] { "music.mid" }, new boolean[] { true });
		assertEquals("audio/midi", ((String[]) Game.get(SoundManager.class, "mimeTypes"))[0]);
	}
}
