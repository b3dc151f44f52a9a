import static org.junit.Assert.*;

import org.junit.Test;

public class StageEndTest
{
	/**
	 * The stage's end opens screen 4 at item 3 with the slot's texts and cleared or failed;
	 * going on after a failure replays the stage, after a clear plays the next, and after stage 24
	 * resets the count and shows item 4; retry, restart, the info commands, back to the stage and
	 * the main menu do what dispatchMenuCommand says.
	 */
	@Test
	public void stageEndCountsAndActs() throws Exception
	{
		Host.mainMenu();
		Host.startStage( 0, 1 );
		Host.press( '0' );
		Host.at( 4, 3 );
		assertEquals( 1, ScriptScreen.registers[51] );
		assertEquals( 15, ScriptScreen.registers[50] );
		assertEquals( 1, ScriptScreen.registers[57] );
		Host.press( Host.FIRE );
		Host.onStage();
		// After a failure the first row replays the stage, so the count stays 0.
		assertEquals( 0, GameCanvas.countOf( 2 ) );
		assertFalse( GameCanvas.stage.ended );

		Host.press( Host.FIRE );
		Host.at( 4, 3 );
		assertEquals( 0, ScriptScreen.registers[51] );
		Host.press( Host.FIRE );
		Host.onStage();
		assertEquals( 1, GameCanvas.countOf( 2 ) );
		assertEquals( 1, GameCanvas.stage.value );

		Host.press( Host.FIRE );
		Host.at( 4, 3 );
		Host.choose( 1 );
		Host.onStage();
		assertEquals( 0, GameCanvas.stage.time / 1000 );
		assertFalse( GameCanvas.stage.ended );

		Host.press( Host.FIRE );
		Host.at( 4, 3 );
		Host.choose( 2 );
		Host.at( 4, 6 );
		// Text 30 is slot B's description.
		assertEquals( 30, ScriptScreen.registers[52] );
		Host.press( Host.FIRE );
		assertTrue( GameCanvas.infoShown );
		Host.choose( 1 );
		assertEquals( 28, GameCanvas.detailId );
		Host.choose( 1 );
		Host.onStage();
		assertFalse( GameCanvas.infoShown );

		// 24 is the last stage, so the next clear wraps the count to 0 and opens item 4.
		GameCanvas.setCount( 2, 24 );
		Host.press( Host.FIRE );
		Host.at( 4, 3 );
		Host.press( Host.FIRE );
		Host.at( 4, 4 );
		assertEquals( 0, GameCanvas.countOf( 2 ) );
		Host.press( Host.FIRE );
		Host.onStage();
		assertEquals( 0, GameCanvas.stage.value );

		Host.press( Host.FIRE );
		Host.at( 4, 3 );
		Host.choose( 4 );
		Host.at( 1, 1 );
		assertNull( GameCanvas.stage );
	}
}
