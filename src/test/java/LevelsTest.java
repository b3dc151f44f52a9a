import static org.junit.Assert.*;

import org.junit.Test;

public class LevelsTest
{
	/**
	 * A cleared slot stage opens the first level and its slot; the levels item shows them open
	 * or closed, a closed level does not open its best-time item (command 10), an open one shows
	 * its best time and plays (command 12), and clearing it records the time and opens the next
	 * level; command 13 opens the extras, whose command 7 plays the level with flag 0.
	 */
	@Test
	public void levelsAndSlotsFollowWhatWasCleared() throws Exception
	{
		Host.mainMenu();
		Host.clearStageInSlot( 0, 0 );
		Host.at( 1, 1 );
		// Clearing a slot stage opens level 0, so one level is open.
		assertEquals( 1, ScriptScreen.registers[100] );

		Host.press( Host.DOWN, Host.DOWN, Host.FIRE );
		Host.at( 1, 17 );
		// Level 0 is open (0) and levels 1 to 3 are closed (4).
		assertArrayEquals( new int[] { 0, 4, 4, 4 }, java.util.Arrays.copyOfRange( ScriptScreen.registers, 31, 35 ) );
		Host.press( Host.DOWN, Host.FIRE );
		assertEquals( 1, ScriptScreen.registers[30] );
		assertEquals( "Locked", Host.text( 46 ) );
		// A closed level shows no best time.
		assertEquals( "", Host.text( 255 ) );
		Host.press( Host.UP, Host.FIRE );
		Host.at( 1, 18 );
		assertEquals( "00:00:00", Host.text( 255 ) );
		Host.press( Host.FIRE );
		Host.onStage();
		assertEquals( 1, GameCanvas.mode );
		assertEquals( 1, GameCanvas.playFlag );
		// Plays for over a second so the recorded time is at least 1000 ms.
		Thread.sleep( 1100 );
		Host.press( Host.FIRE );
		Host.at( 4, 3 );
		assertTrue( ScriptScreen.registers[103] >= 1000 );
		// Clearing level 0 opens level 1.
		assertEquals( 2, ScriptScreen.registers[100] );

		Host.press( Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE );
		Host.at( 1, 1 );
		Host.press( Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE );
		Host.at( 1, 13 );
		Host.press( Host.DOWN, Host.DOWN, Host.FIRE );
		Host.at( 1, 14 );
		assertArrayEquals( new int[] { 14, 46, 46, 46 }, java.util.Arrays.copyOfRange( ScriptScreen.registers, 53, 57 ) );
		Host.press( Host.SOFT_RIGHT );
		Host.at( 1, 13 );
		Host.press( Host.FIRE );
		Host.onStage();
		// The extras' entry plays with flag 0.
		assertEquals( 0, GameCanvas.playFlag );
	}
}
