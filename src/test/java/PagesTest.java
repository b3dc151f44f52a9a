import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PagesTest
{
	/**
	 * The help page types itself out in a stage (scoreMode 2), pages down one line at a
	 * time to its end with its arrows (flags 251, 252) following.
	 */
	@Test
	public void pageTypesOutAndPages() throws Exception
	{
		Host.mainMenu();
		Host.startStage( 0, 0 );
		assertEquals( 2, GameCanvas.scoreMode );
		Host.press( Host.SOFT_RIGHT );
		Host.at( 3, 12 );
		Host.choose( 3 );
		Host.at( 3, 6 );
		int early = ink();
		// The page types itself out over time, so 1.5 s later more of it is drawn.
		Thread.sleep( 1500 );
		int later = ink();
		assertTrue( early + " < " + later, later > early );
		assertEquals( 0, ScriptScreen.flags[251] );
		assertEquals( 1, ScriptScreen.flags[252] );

		int pages = 0;
		// Capped at 20 presses in case the down arrow never clears.
		while( ScriptScreen.flags[252] == 1 && pages < 20 )
		{
			Host.press( Host.DOWN );
			pages++;
		}
		assertEquals( 1, ScriptScreen.flags[251] );
		assertTrue( pages > 1 );
		// One line back up shows more below again.
		Host.press( Host.UP );
		assertEquals( 1, ScriptScreen.flags[252] );
	}

	/**
	 * White pixels in the page.
	 */
	static int ink()
	{
		Image img = Host.snapshot();
		int n = 0;
		for( int x = 20; x < 216; x++ )
			for( int y = 50; y < 146; y++ )
				if( Host.pixel( img, x, y ) == 0xffffff ) n++;
		return n;
	}
}
