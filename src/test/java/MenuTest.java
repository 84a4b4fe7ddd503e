/*
 * Checks the main menu's buttons, and that choosing Exit ends the MIDlet in the emulator.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Game.start();
	}

	@Test
	public void mainMenuOffersPlayAndExitAndExitEndsTheMidlet()
	{
		// a strings file's last line counts without a line break after it
		assertEquals("last", ((String[]) Game.call(GameMenu.class, "loadStrings", "unended.txt"))[1]);
		// The root's first child is the title and its second the choice list.
		Entity list = Game.menu().getRoot().firstChild.nextSibling;
		assertEquals(61, list.firstChild.entityType);
		assertEquals("Play", TextSprite.get(list.firstChild.findChild((byte) 5)).text);
		assertEquals(62, list.firstChild.nextSibling.entityType);
		// DOWN moves the focus from Play to Exit.
		Game.key(Game.DOWN);
		Game.key(Game.FIRE);
		Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
	}
}
