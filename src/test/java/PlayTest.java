/*
 * Plays level 0 to its result with the keys, then checks the saved best score and stars, both in
 * the level list and after a new GameMenu reads them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Game.start();
	}

	@Test
	public void aLevelPlayedWithTheKeysEndsInItsResultAndSavesTheBestScore()
	{
		Game.openLevel(0);
		Game.toDressing();
		// two complete looks sent together walk the runway one after the other
		for (int tries = 0; !Game.complete(Game.look(0)) || !Game.complete(Game.look(1)); tries++)
		{
			assertTrue(tries < 12);
			Game.dressNext(Game.look(Game.complete(Game.look(0)) ? 1 : 0));
		}
		// Both complete looks are sent together. FIRE is pressed at most five times to leave state
		// 2, and score slot 1 must then hold an entry.
		Game.call(Game.level(), "startRunway", true);
		for (int tries = 0; tries < 5 && Game.state() == 2; tries++)
		{
			Game.key(Game.FIRE);
		}
		assertEquals(1, Game.state());
		assertNotNull(((Entity[]) Game.get(LevelRunway.class, "scoreSlots"))[1].firstChild);
		Game.playToSummary();
		assertEquals(9, Game.state());
		int score = (Integer) Game.get(Game.level(), "scorePoints");
		byte stars = (Byte) Game.get(Game.level(), "stars");
		assertTrue(score > 0);
		while (Game.level() != null)
		{
			Game.key(Game.FIRE);
		}
		Entity result = Game.menu().getRoot().firstChild;
		assertEquals(stars >= 3 ? GameMenu.getString(14) : GameMenu.getString(15), TextSprite.get(result.findChild((byte) 14)).text);
		// The best score is stored divided by ten and the list shows it times ten: 1234 is kept as
		// 123 and shown as 1230.
		assertEquals(score / 10, Game.menu().highScores[0][0]);
		assertEquals(stars, Game.menu().levelStars[0][0]);

		Game.key(Game.FIRE);
		Entity levels = Game.menu().getRoot().firstChild.nextSibling;
		assertEquals("Spring Show\n" + score / 10 * 10 + " " + "*****".substring(0, stars), TextSprite.get(levels.firstChild.findChild((byte) 5)).text);

		// started again, the game reads the progress back
		GameMenu again = new GameMenu(Game.screen);
		again.start();
		assertEquals(score / 10, again.highScores[0][0]);
		assertEquals(stars, again.levelStars[0][0]);
	}
}
