import static org.junit.Assert.*;

import org.junit.Test;

public class SetupTest
{
	/**
	 * Left/right on screen 2 change the language shown at once, from English, and the sound; OK
	 * saves both and opens screen 1, and the saved registers would open screen 1 in that language
	 * next time.
	 */
	@Test
	public void choicesReachTheRegistersAndTheRecordStore() throws Exception
	{
		Host.start();
		Host.at( 2, 0 );
		// The language shown is the one set: each press shows the next.
		Host.press( Host.RIGHT );
		assertEquals( "CONFIGURATION", Host.text( 0 ) );
		// Each right press moves on one language: English 0, French 1, Italian 2.
		Host.press( Host.RIGHT );
		assertEquals( 2, ScriptScreen.registers[0] );
		assertEquals( "IMPOSTAZIONI", Host.text( 0 ) );
		Host.press( Host.LEFT );
		assertEquals( "CONFIGURATION", Host.text( 0 ) );

		Host.press( Host.DOWN, Host.RIGHT, Host.DOWN, Host.FIRE );
		Host.at( 1, 0 );
		assertEquals( "Nouvelle partie", Host.text( 5 ) );
		assertTrue( SoundManager.isEnabled() );

		byte[] saved = ResourceLoader.readRecord( "tomb8_3djava" );
		// Bytes 3 and 7 hold the language, French, and the sound, on.
		assertEquals( 1, saved[3] );
		assertEquals( 1, saved[7] );
		// A new ScriptScreen reads the saved registers back.
		new ScriptScreen();
		assertEquals( 1, ScriptScreen.registers[0] );
	}
}
