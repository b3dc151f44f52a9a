import static org.junit.Assert.*;

import org.junit.Test;

public class InventoryTest
{
	/**
	 * The stage's seven items fill five rows; moving past the last row scrolls the list
	 * (action 36) until its last page, where clampScroll stops it and the arrows say so; FIRE
	 * examines, uses (in use mode, which lists only usable items) or chooses; the modes switch
	 * with commands 6 to 9 and 11, and choosing while another mode is on leads to item 8.
	 */
	@Test
	public void listScrollsAndItsModesAct() throws Exception
	{
		Host.mainMenu();
		Host.startStage( 0, 0 );
		Host.press( Host.SOFT_RIGHT );
		Host.at( 3, 12 );
		Host.choose( 1 );
		Host.at( 3, 9 );
		assertEquals( 7, GameCanvas.itemCount );
		assertEquals( "Torch", Host.text( 255 ) );
		assertEquals( 0, ScriptScreen.flags[251] );

		// Eight steps over seven items: the selection stops on the last, and the list has scrolled
		// by 7 - 5 = 2.
		for( int i = 0; i < 8; i++ )
			Host.press( Host.DOWN );
		assertEquals( 2, GameCanvas.topIndex );
		// Flag 251 says there is more above, 252 more below.
		assertEquals( 1, ScriptScreen.flags[251] );
		assertEquals( 0, ScriptScreen.flags[252] );
		Host.press( Host.FIRE );
		assertEquals( GameCanvas.itemIds[6], GameCanvas.detailId );

		// Use mode lists only the usable items, 5 of the 7.
		Host.press( Host.RIGHT );
		assertEquals( 1, ScriptScreen.registers[24] );
		assertEquals( 5, GameCanvas.itemCount );
		Host.press( Host.DOWN, Host.FIRE );
		// Row 1 of the page is item 1 + topIndex.
		assertEquals( GameCanvas.itemIds[ 1 + GameCanvas.topIndex ], ScriptScreen.lastPicked );
		assertEquals( ScriptScreen.lastPicked, GameCanvas.usedItem );

		Host.press( Host.SOFT_RIGHT );
		Host.at( 3, 12 );
		Host.choose( 2 );
		Host.at( 3, 8 );
		Host.press( Host.DOWN, Host.FIRE );
		Host.at( 3, 9 );
		assertEquals( 0, ScriptScreen.registers[24] );
		Host.press( Host.SOFT_RIGHT );
		Host.at( 3, 12 );
		Host.choose( 2 );
		Host.at( 3, 9 );
		// Choosing while another mode is on sets mode 2, and picking returns it to 0.
		assertEquals( 2, ScriptScreen.registers[24] );
		Host.press( Host.DOWN, Host.FIRE );
		assertEquals( GameCanvas.itemIds[ 1 + GameCanvas.topIndex ], ScriptScreen.lastChosen );
		assertEquals( 0, ScriptScreen.registers[24] );
	}
}
