import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuUseTest
{
	static final int BAR = 0xd0a020, PANEL = 0x202830;

	/**
	 * Up and down move the selection and the selector bar slides to its row, a step past the
	 * first or last entry stays; the left soft key runs an entry, the right soft key goes back; the
	 * bottom panel and the soft-key label show.
	 */
	@Test
	public void keysMoveSelectRunAndGoBack() throws Exception
	{
		Host.mainMenu();
		Image img = Host.snapshot();
		// The selector bar is on item 0's row, at y 101.
		assertEquals( BAR, Host.pixel( img, 28, 101 ) );
		assertEquals( PANEL, Host.pixel( img, 200, 310 ) );
		int label = 0;
		for( int x = 4; x < 60; x++ )
			for( int y = 300; y < 318; y++ )
				if( Host.pixel( img, x, y ) == 0xffffff ) label++;
		assertTrue( label > 20 );

		Host.press( Host.UP, Host.DOWN );
		img = Host.snapshot();
		// Up at the first entry stays put, so one down moves the bar 28 rows, to 129.
		assertEquals( BAR, Host.pixel( img, 28, 129 ) );
		assertNotEquals( BAR, Host.pixel( img, 28, 101 ) );

		Host.press( Host.SOFT_LEFT );
		Host.at( 1, 17 );
		Host.press( Host.SOFT_RIGHT );
		Host.at( 1, 0 );
		// Five downs stop at the last entry, and one up leaves the entry above it.
		Host.press( Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.UP, Host.FIRE );
		Host.at( 1, 5 );
	}
}
