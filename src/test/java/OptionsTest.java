import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest
{
	/**
	 * The options item loads its flags from the registers (the language left by the setup's OK),
	 * left/right change sound, vibration and the two game options (actions 31, 32, 34, 35; on/off
	 * stop at their ends), and leaving it writes them back and saves them.
	 */
	@Test
	public void optionsReachTheGameAndAreSaved() throws Exception
	{
		Host.mainMenu();
		Host.press( Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE );
		Host.at( 1, 5 );
		// OK on the setup at once left the language shown set, and saved it
		assertEquals( "English", value( 2, 41 ) );
		// Registers are stored as 4-byte big-endian ints, so byte 3 is the low byte of
		// registers[0].
		assertEquals( 0, ResourceLoader.readRecord( "tomb8_3djava" )[3] );
		assertEquals( "Off", value( 0, 43 ) );
		assertEquals( "On", value( 3, 43 ) );

		// The second RIGHT stays at on.
		Host.press( Host.DOWN, Host.RIGHT, Host.RIGHT );
		assertEquals( 1, ScriptScreen.flags[0] );
		assertTrue( SoundManager.isEnabled() );
		Host.press( Host.DOWN, Host.LEFT, Host.LEFT );
		assertEquals( 0, ScriptScreen.flags[1] );
		assertEquals( 0, GameUtil.vibrateEnabled );
		Host.press( Host.DOWN, Host.LEFT );
		assertFalse( GameCanvas.fxEnabled );
		Host.press( Host.DOWN, Host.LEFT, Host.RIGHT );
		assertTrue( GameCanvas.flagB );
		// Registers still hold the old vibration value. Only leaving the item writes 0 back.
		assertEquals( 1, ScriptScreen.registers[2] );

		Host.press( Host.SOFT_RIGHT );
		Host.at( 1, 0 );
		assertArrayEquals( new int[] { 1, 0, 0, 1 }, java.util.Arrays.copyOfRange( ScriptScreen.registers, 1, 5 ) );
		byte[] saved = ResourceLoader.readRecord( "tomb8_3djava" );
		// The low bytes of registers 1 to 4 sit at 7, 11, 15 and 19.
		assertArrayEquals( new byte[] { 1, 0, 0, 1 }, new byte[] { saved[7], saved[11], saved[15], saved[19] } );
	}

	/**
	 * The text line that flag `flag` picks from text `text`.
	 */
	static String value( int flag, int text )
	{
		char[] cs = new char[ 64 ];
		return new String( cs, 0, ScriptScreen.expandText( cs, 0, text, ScriptScreen.flags[ flag ] ) );
	}
}
