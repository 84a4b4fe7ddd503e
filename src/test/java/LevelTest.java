/*
 * Plays level 0 of one emulated game, opened once before the tests. The methods run in name order
 * and share that level, so each starts where the one before left off. a_ ends in the dressing
 * state, b_ leaves eight tray cards with a shoe on the second look, e_ needs that state, and f_
 * ends the level by time; g_ and h_ use only fresh entities. Private members are reached through
 * Game's reflection helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One level, played in the order of these tests.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Game.start();
		Game.openLevel(0);
	}

	private static String stageName(int stage)
	{
		return TextSprite.get(Game.stages()[stage].findChild((byte) 24).findChild((byte) 5)).text;
	}

	@Test
	public void a_levelLoadsFromItsFilesAndOpensWithItsNewStyles()
	{
		assertEquals(4, Game.state());
		assertEquals(145800, Game.get(Game.level(), "timeLeftMs"));
		assertEquals("Street", stageName(0));
		assertEquals("Gala", stageName(1));
		assertEquals("Sport", stageName(2));
		assertEquals(9, Game.trayCards());
		// Each card's slot must equal the item type that SceneEntry gives for its id.
		for (Entity holder = Game.tray().firstChild; holder != null; holder = holder.nextSibling)
		{
			StateSprite card = Game.card(holder.findChild((byte) 12));
			assertEquals(card.slot, SceneEntry.typeOf(card.itemId));
		}
		// Three presses pass through state 4 into state 5, and a fourth reaches state 1.
		Game.key(Game.FIRE);
		Game.key(Game.FIRE);
		Game.key(Game.FIRE);
		assertEquals(5, Game.state());
		Game.key(Game.FIRE);
		assertEquals(1, Game.state());
	}

	@Test
	public void b_aCardIsLiftedOntoAModelTakenBackAndPutOn()
	{
		Entity holder = Game.tray().getChildren()[Game.trayCardFor(3)];
		Entity card = holder.findChild((byte) 12);
		Game.focusTray(Game.trayCardFor(3));
		// With a card focused, FIRE moves it straight onto the second look while it is still the
		// moving card; DOWN then takes it back to the tray.
		Game.key(Game.FIRE);
		assertEquals(card, Game.worn(Game.look(1), 3));
		Game.key(Game.DOWN);
		assertNull(Game.get(Game.level(), "movingCard"));
		assertEquals(9, Game.trayCards());
		assertNull(Game.worn(Game.look(1), 3));

		// dress both lifts and puts on, so this time the card stays on the look and the tray drops
		// to eight.
		Game.dress(3);
		assertNotNull(Game.worn(Game.look(1), 3));
		assertEquals(8, Game.trayCards());
	}

	@Test
	public void c_aLookIsScoredByItsStylesTagsAndWeightsAndByCombos()
	{
		LevelRunway level = Game.level();
		Entity street = (Entity) Game.call(level, "createStyleExample", 0);
		StringBuffer tags = new StringBuffer();
		// scoreItem gives the points of a slot's item in a style and, when given a buffer, appends
		// its tags one per line.
		assertEquals(150, Game.call(level, "scoreItem", street.findChild((byte) 18), 0, tags));
		assertEquals("Casual\nSporty", tags.toString());
		assertEquals(200, Game.call(level, "scoreItem", street.findChild((byte) 19), 0, null));
		// the T-shirt is not allowed in the Gala style
		assertEquals(-2, Game.call(level, "scoreItem", street.findChild((byte) 18), 1, null));

		// a full-body dress leaves the pants' slot empty
		Entity gala = (Entity) Game.call(level, "createStyleExample", 1);
		assertEquals(true, Game.call(level, "hasFullBodyItem", gala));
		assertEquals(-1, Game.call(level, "scoreItem", gala.findChild((byte) 19), 1, null));

		StringBuffer combo = new StringBuffer();
		assertEquals(300, Game.call(level, "scoreCombo", Game.call(level, "createStyleExample", 3), combo));
		assertEquals("Leather\nDark", combo.toString());
		// the Garden Party dress pays combo 0
		assertEquals(200, Game.call(level, "scoreCombo", Game.call(level, "createStyleExample", 4), new StringBuffer()));
	}

	@Test
	public void d_starsFollowTheThresholds()
	{
		LevelRunway level = Game.level();
		// stars is reset first and the cases rise in score, so each shows where a threshold falls:
		// 499 and 500 differ by one star, 1499 and 1500 by one more.
		Game.set(level, "stars", (byte) 0);
		int[][] cases = { { 499, 0 }, { 500, 1 }, { 1499, 2 }, { 1500, 3 } };
		for (int[] c : cases)
		{
			Game.set(level, "scorePoints", c[0]);
			Game.call(level, "updateStars");
			assertEquals((byte) c[1], Game.get(level, "stars"));
		}
	}

	@Test
	public void e_theRightSoftKeyOrAPauseOpensTheInGameMenu()
	{
		// The right soft key opens the in-game menu; FIRE on its focused first button resumes the
		// level.
		Game.key(Game.SOFT_RIGHT);
		assertNotNull(Game.get(Game.menu(), "menu"));
		Game.key(Game.FIRE);
		assertNull(Game.get(Game.menu(), "menu"));
		// hideNotify reaches GameMenu's pause, which opens the same menu because the level is
		// ready.
		Game.screen.hideNotify();
		Game.frames(2);
		assertNotNull(Game.get(Game.menu(), "menu"));
		Game.key(Game.FIRE);
		assertEquals(1, Game.state());
	}

	@Test
	public void f_whenTimeRunsOutTheLevelEndsUnsaved()
	{
		// With one second left, the test waits for the level's tutorial flag, and then the left
		// soft key shows string 21.
		Game.set(Game.level(), "timeLeftMs", 1000);
		Game.waitFor(() -> (Boolean) Game.get(Game.level(), "tutorial"));
		Game.frames(2);
		assertTrue(Game.get(Game.menu(), "leftKey").equals(21));
		Game.key(Game.FIRE);
		Entity result = Game.menu().getRoot().firstChild;
		assertEquals(GameMenu.getString(15), TextSprite.get(result.findChild((byte) 14)).text);
		// The results screen is string 15 and the high score stays 0, so a level that runs out of
		// time saves nothing.
		assertEquals(0, Game.menu().highScores[0][0]);
	}

	@Test
	public void g_theFocusPointerMovesStraightToItsTarget()
	{
		Entity pointer = new Entity();
		// A mover to x 200 over 20 steps is updated 21 times; x must never go back and must end
		// exactly at 200.
		pointer.addBehavior(new TimedMover(200, 0, 20));
		for (int i = 0; i < 21; i++)
		{
			int last = pointer.position.x;
			pointer.update(Game.menu());
			assertTrue(pointer.position.x >= last);
		}
		assertEquals(200, pointer.position.x);
	}

	@Test
	public void h_widgetsTakeTheTypeFontAndSizesTheyAreGiven()
	{
		Entity panel = WidgetFactory.createTextPanel("Hi", 8, 9, (byte) 40, null, (byte) 0, 5, 0, 0xffffff, 3);
		assertEquals(40, panel.entityType);
		assertEquals((byte) 0, Game.get(TextSprite.get(panel.findChild((byte) 14)), "fontIndex"));
		assertEquals((byte) 0, Game.get(TextSprite.get(WidgetFactory.createLabel("Hi", (byte) 0, 0, 0, 3, (byte) 0)), "fontIndex"));
		// a height to wrap in and no width: the lines are drawn
		Entity label = WidgetFactory.createLabelAt("A\nB", (byte) 0, 120, 100, 3, (byte) 0, 0, 60, false);
		TextSprite.get(label).render(label, Image.createImage(240, 320).getGraphics());
	}
}
