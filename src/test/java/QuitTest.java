import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest
{
	/**
	 * The exit entry of the main menu ends the MIDlet through quit and destroyApp.
	 */
	@Test
	public void exitEntryEndsTheMidlet() throws Exception
	{
		Host.start();
		Host.at( 2, 0 );
		Host.press( Host.DOWN, Host.DOWN, Host.FIRE );
		Host.at( 1, 0 );
		// Exit is the fifth row of main-menu item 0, hence four downs.
		Host.press( Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE );
		Host.waitFor( "the MIDlet to end", () -> Tomb8_3DJava.gameView == null );
	}
}
