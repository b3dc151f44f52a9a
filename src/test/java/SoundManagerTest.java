import static org.junit.Assert.*;

import org.junit.Test;

public class SoundManagerTest
{
	/**
	 * load keeps the counts it was given unless a player fails, play and playMidi take only
	 * their own index ranges, setEnabled turns playing off, and stop and release end what was
	 * started. These machines have no audio line, so only what the class itself decides is checked.
	 */
	@Test
	public void playersFollowTheirIndexRanges() throws Exception
	{
		Host.start();
		SoundManager.release();
		new SoundManager( GameCanvas.midlet );
		assertTrue( SoundManager.isEnabled() );
		SoundManager.load( new String[] { "menu", "nothing" }, 2, new String[] { "title" }, 1 );
		assertEquals( 2, field( "soundCount" ) );
		assertEquals( 0, field( "midiCount" ) );

		new SoundManager( GameCanvas.midlet );
		SoundManager.load( new String[0], 0, new String[] { "title" }, 1 );
		assertEquals( 1, field( "midiCount" ) );
		SoundManager.play( 0, false );
		// No sounds were loaded, so play index 0 is out of range; currentIndex −1 means nothing
		// started.
		assertEquals( -1, field( "currentIndex" ) );
		SoundManager.playMidi( 1, false );
		// MIDI index 1 is past midiCount 1.
		assertEquals( -1, field( "currentIndex" ) );
		SoundManager.setEnabled( false );
		SoundManager.playMidi( 0, true );
		// While disabled, even a valid index starts nothing.
		assertEquals( -1, field( "currentIndex" ) );
		SoundManager.setEnabled( true );
		SoundManager.playMidi( 0, true );
		assertEquals( 0, field( "currentIndex" ) );
		SoundManager.stop();
		assertEquals( -1, field( "currentIndex" ) );
		SoundManager.release();
	}

	static int field( String name ) throws Exception
	{
		// Reads a private static int, so the name must match the field in SoundManager.
		java.lang.reflect.Field f = SoundManager.class.getDeclaredField( name );
		f.setAccessible( true );
		return f.getInt( null );
	}
}
