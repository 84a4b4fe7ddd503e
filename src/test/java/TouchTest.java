import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game played with the pointer alone, in the order of these tests.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest
{
	/**
	 * Each test starts from the screen the one before left.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		Game.start();
	}

	// drags over a tray card, which the tray then focuses
	private static void focusByTouch(Entity holder)
	{
		// The drag lands 40 pixels above hudY, at the card's x.
		Game.drag(holder.getWorldPosition().x, GameScreen.hudY - 40);
		assertEquals(holder, FocusNavigator.get(Game.tray()).focus);
	}

	// a tray card in sight (not its focused one) of a slot that the look lacks, or else any
	private static Entity cardInSight(Entity look, boolean lacking)
	{
		Entity found = null;
		for (Entity holder = Game.tray().firstChild; holder != null; holder = holder.nextSibling)
		{
			StateSprite card = Game.card(holder.findChild((byte) 12));
			StateSprite shirt = Game.card(Game.worn(look, 1));
			// Flag 8 marks a card in sight, and the pants count as worn when the shirt is
			// full-body.
			if (card != null && holder.hasFlag(8) && holder != FocusNavigator.get(Game.tray()).focus
					&& (!lacking || Game.worn(look, card.slot) == null && !(card.slot == 2 && shirt != null && shirt.isFullBody())))
			{
				found = holder;
			}
		}
		// With no lacking card in sight, any card in sight will do.
		return found != null || !lacking ? found : cardInSight(look, false);
	}

	@Test
	public void a_aTapOnASoftKeyLabelIsThatSoftKey()
	{
		// A tap in the bar's left half is the left soft key, which on the main menu leads to the
		// level list; it also sets touch mode.
		Game.tap(10, GameScreen.hudY + 10);
		assertTrue(Game.menu().touchMode);
		Entity list = Game.menu().getRoot().firstChild.nextSibling;
		assertEquals(70, list.firstChild.entityType);
	}

	@Test
	public void b_listButtonsAreChosenByADragOverThem()
	{
		Entity button = Game.menu().getRoot().firstChild.nextSibling.firstChild;
		Game.drag(button.getWorldPosition().x, button.getWorldPosition().y);
		Game.waitFor(() -> Game.level() != null && (Boolean) Game.get(Game.menu(), "levelReady"));
		while (Game.state() != 1)
		{
			// Taps on the left soft key go through the level's opening screens.
			Game.tap(10, GameScreen.hudY + 10);
		}
	}

	@Test
	public void c_aDragOverATrayCardThenOverAModelDressesThatModel()
	{
		Entity look = Game.look(2);
		Entity holder = cardInSight(look, false);
		Entity card = holder.findChild((byte) 12);
		focusByTouch(holder);
		// The drag lands 44 and 100 pixels into the look's picture.
		Game.drag(look.getWorldPosition().x + 44, look.getWorldPosition().y + 100);
		assertEquals(card, Game.worn(look, Game.card(card).slot));
	}

	@Test
	public void d_aTapOnAStagePutsTheCardOnItsLookAndALitButtonSendsTheLook()
	{
		// a card that the look lacks goes on it; in its lack, another card goes on the first
		// look, and the tray, short of it, brings others into sight
		for (int tries = 0; !Game.complete(Game.look(2)); tries++)
		{
			assertTrue(tries < 20);
			Entity holder = cardInSight(Game.look(2), true);
			Entity card = holder.findChild((byte) 12);
			StateSprite data = Game.card(card);
			// A card the look still lacks goes on stage 2, and any other goes on stage 0.
			int stage = Game.worn(Game.look(2), data.slot) == null ? 2 : 0;
			focusByTouch(holder);
			// The tap falls inside the stage's frame, with no drag, which StageCardTap takes as a
			// tap.
			Game.tap(Game.stages()[stage].getWorldPosition().x + 10, Game.stages()[stage].getWorldPosition().y + 30);
			assertEquals(card, Game.worn(Game.look(stage), data.slot));
		}
		Entity button = ((Entity) Game.get(Game.level(), "stagesGroup")).getChildren()[2];
		// A drag over the stage's button sends the look, and the left soft key then moves past the
		// walk.
		Game.drag(button.getWorldPosition().x - 12, button.getWorldPosition().y + 8);
		assertEquals(2, Game.state());
		Game.tap(10, GameScreen.hudY + 10);
		assertEquals(1, Game.state());
	}
}
