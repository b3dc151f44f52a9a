import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
	/**
	 * A first start loads the tables and the version, opens the setup screen, and the
	 * loading bar between screens shows the title strip.
	 */
	@Test
	public void startsOnTheSetupScreenAndLoadsBetweenScreens() throws Exception
	{
		Host.start();
		Host.at( 2, 0 );
		assertNull( ResourceLoader.readRecord( "tomb8_3djava" ) );
		// The sine table has 512 steps to a turn, so 128 is a quarter turn: 1.0 in 16.16.
		assertEquals( 65536, GameUtil.sinTable[128] );
		// 45 degrees is an eighth of a turn, 128 in 1024ths.
		assertEquals( 128, GameUtil.atanAngle( 5, 5 ) );
		assertEquals( "SETUP", Host.text( 0 ) );

		// Before any screen was left there is no title strip: the bar's outline starts at 294.
		Image before = bar( 0 );
		assertEquals( 0xffffff, Host.pixel( before, 10, 294 ) );
		assertEquals( 0xffffff, Host.pixel( before, 60, 296 ) );
		assertNotEquals( 0xffffff, Host.pixel( before, 120, 296 ) );

		Host.press( Host.DOWN, Host.DOWN, Host.FIRE );
		Host.at( 1, 0 );
		assertArrayEquals( new int[] { 1, 0, 3 }, java.util.Arrays.copyOfRange( ScriptScreen.registers, 10, 13 ) );
		// Leaving screen 2 drew its title into the strip, which the bar now shows above itself.
		Image after = bar( 3 );
		int lit = 0;
		for( int x = 0; x < 240; x++ )
			for( int y = 292; y < 306; y++ )
				if( Host.pixel( after, x, y ) == 0xffffff ) lit++;
		assertTrue( lit > 20 );
		// Walks down column 10 from y 300 to the bar's white outline, which now lies below the
		// title strip.
		int top = 300;
		while( Host.pixel( after, 10, top ) != 0xffffff ) top++;
		assertTrue( top < 316 );
		assertEquals( 0xffffff, Host.pixel( after, 227, top + 2 ) );
	}

	static Image bar( int step )
	{
		Image img = Host.blank();
		ScriptScreen.drawProgressBar( img.getGraphics(), step, 3 );
		return img;
	}
}
