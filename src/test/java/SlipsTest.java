import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SlipsTest
{
	/**
	 * The two boxes that drew wrong: screen 1's translucent box now shows over the background, and
	 * a 3x3 grid draws its own nine cells, read from where commandLength and the size sums read them,
	 * also past a middle cell that is a strip of cells of unlike lengths. A font whose row flag is 255
	 * draws every row with its first frame.
	 */
	@Test
	public void translucentBoxAndGridCellsDraw() throws Exception
	{
		Host.mainMenu();
		// 0x1c3560 is the inner box of mbg.png; the translucent shade drawn over it must change
		// this pixel.
		assertNotEquals( 0x1c3560, Host.pixel( Host.snapshot(), 200, 240 ) );

		Host.listLengths( "/menu05.bin", "/menu05_en.txb" );
		Image img = Host.blank();
		synchronized( Host.canvas )
		{
			ScriptScreen.releaseResources();
			for( int step = 0; step < 3; step++ )
				ScriptScreen.enterScreen( 5, step, 0 );
			ScriptScreen.paintFrame( img.getGraphics() );
			// Row 1 would draw with the yellow palette frame; a row flag of 255 keeps it white.
			ScriptScreen.drawTextAt( img.getGraphics(), 10, 200, 0, 1, 0, 0, 20 );
		}
		assertEquals( 0x140000, Host.pixel( img, 30, 30 ) );
		assertEquals( 0x640000, Host.pixel( img, 45, 50 ) );
		assertEquals( 0x640000, Host.pixel( img, 50, 50 ) );
		assertEquals( 0xb40000, Host.pixel( img, 79, 79 ) );
		assertEquals( 0, Host.pixel( img, 81, 81 ) );
		assertEquals( 0xffffff, TextTest.brightest( img, 10, 200, 40, 14 ) );
	}
}
