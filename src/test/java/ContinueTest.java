import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest
{
	/**
	 * A cleared slot stage leaves a saved game, so the main menu opens at item 1; its continue
	 * entry (action 36) shows the summary on item 2 and command 2 continues at the next stage; a
	 * finished game (byte 0 = 2) leads to item 3.
	 */
	@Test
	public void savedGameIsSummarisedAndContinued() throws Exception
	{
		Host.mainMenu();
		Host.clearStageInSlot( 0, 1 );
		Host.at( 1, 1 );
		// Byte 0 of record 0 is 1, a game in progress, and the stored record says the same.
		assertEquals( 1, GameCanvas.savedGames[0] );
		assertEquals( 1, ResourceLoader.readRecord( "tomb8_3djava_s" )[0] );

		Host.press( Host.FIRE );
		Host.at( 1, 2 );
		assertEquals( "Slot B", Host.text( 255 ) );
		Host.press( Host.FIRE );
		Host.onStage();
		// Row 1 was slot 2. It continues at value 1, the stage after the one cleared.
		assertEquals( 2, GameCanvas.stage.slot );
		assertEquals( 1, GameCanvas.stage.value );

		// Marks the game finished, so the main menu now leads to item 3.
		GameCanvas.savedGames[0] = 2;
		Host.press( Host.SOFT_RIGHT );
		Host.at( 3, 12 );
		for( int i = 0; i < 10; i++ )
			Host.press( Host.DOWN );
		Host.press( Host.FIRE );
		Host.at( 1, 1 );
		Host.press( Host.FIRE );
		Host.at( 1, 3 );
	}
}
