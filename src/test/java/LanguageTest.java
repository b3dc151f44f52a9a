import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LanguageTest
{
	/**
	 * The language chosen on the options item wraps round the five sets, and only leaving the
	 * item reloads the texts and redraws the title strip.
	 */
	@Test
	public void leavingOptionsReloadsTextsAndTitle() throws Exception
	{
		Host.mainMenu();
		Host.press( Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE );
		Host.at( 1, 5 );
		Image before = strip();
		// Left from English (0) wraps to 4.
		Host.press( Host.LEFT );
		assertEquals( 4, ScriptScreen.flags[2] );
		Host.press( Host.RIGHT );
		assertEquals( 0, ScriptScreen.flags[2] );
		Host.press( Host.RIGHT, Host.RIGHT, Host.RIGHT );
		// The texts stay English until the item is left.
		assertEquals( "Options", Host.text( 8 ) );

		Host.press( Host.SOFT_RIGHT );
		Host.at( 1, 0 );
		// Three steps right from 0 leave German, 3.
		assertEquals( 3, ScriptScreen.registers[0] );
		assertEquals( "Neues Spiel", Host.text( 5 ) );
		assertEquals( "HAUPTMENÜ", Host.text( 0 ) );
		Image after = strip();
		boolean changed = false;
		// Row 300 lies in the title strip.
		for( int x = 0; x < 240; x++ )
			changed |= Host.pixel( before, x, 300 ) != Host.pixel( after, x, 300 );
		assertTrue( changed );
	}

	static Image strip()
	{
		return StartTest.bar( -2 );
	}
}
