import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest
{
	/**
	 * The new-game item's entries choose the slot and start the stage from its beginning.
	 */
	@Test
	public void slotEntryStartsTheStage() throws Exception
	{
		Host.mainMenu();
		Host.press( Host.FIRE );
		Host.at( 1, 4 );
		// Row 2 is slot 3, and a new game starts at stage 0.
		Host.press( Host.DOWN, Host.DOWN, Host.FIRE );
		Host.onStage();
		assertEquals( 3, GameCanvas.slotIndex );
		assertEquals( 3, GameCanvas.stage.slot );
		assertEquals( 0, GameCanvas.stage.value );
		assertEquals( 0, GameCanvas.mode );
	}
}
