import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
	/**
	 * J1 and J14: a first start loads the tables and the version, opens the setup screen, and the
	 * loading bar between screens shows the title strip.
	 */
	@Test
	public void startsOnTheSetupScreenAndLoadsBetweenScreens() throws Exception
	{
		Host.start();
		Host.at( 2, 0 );
		assertEquals( -1, ScriptScreen.registers[0] );
		assertEquals( 65536, GameUtil.sinTable[128] );
		assertEquals( 128, GameUtil.atanAngle( 5, 5 ) );
		assertEquals( "SETUP", Host.text( 0 ) );

		Image before = Image.createImage( 240, 320 );
		ScriptScreen.drawProgressBar( before.getGraphics(), 0, 3 );
		assertEquals( 0xffffff, pixel( before, 10, 294 ) );

		Host.press( Host.DOWN, Host.DOWN, Host.FIRE );
		Host.at( 1, 0 );
		assertArrayEquals( new int[] { 1, 0, 3 }, java.util.Arrays.copyOfRange( ScriptScreen.registers, 10, 13 ) );
		Image after = Image.createImage( 240, 320 );
		Graphics g = after.getGraphics();
		ScriptScreen.drawProgressBar( g, 3, 3 );
		// The strip left by screen 2 holds its title, and the bar moves below it.
		int lit = 0;
		for( int x = 0; x < 240; x++ )
			for( int y = 292; y < 306; y++ )
				if( pixel( after, x, y ) == 0xffffff ) lit++;
		assertTrue( lit > 20 );
		assertEquals( 0xffffff, pixel( after, 10, 294 + 19 ) & 0xffffff );
		assertEquals( 0xffffff, pixel( after, 12 + 215, 296 + 19 ) & 0xffffff );
	}

	static int pixel( Image img, int x, int y )
	{
		return Host.pixel( img, x, y );
	}
}
