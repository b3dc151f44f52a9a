import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
	/**
	 * The right soft key during the stage opens screen 3 at item 12 over it (flags[0] is the
	 * kind of game, frameTick set); its commands resume, open and close the stage's menu and
	 * settings, hold the stage on item 0, keep the options, and leave for the main menu.
	 */
	@Test
	public void pauseScreenDrivesTheStage() throws Exception
	{
		Host.mainMenu();
		Host.startStage( 0, 0 );
		Stage stage = GameCanvas.stage;
		Host.press( Host.SOFT_RIGHT );
		Host.at( 3, 12 );
		assertEquals( GameCanvas.mode, ScriptScreen.flags[0] );
		assertEquals( 1, ScriptScreen.frameTick );
		Host.press( Host.FIRE );
		Host.onStage();
		assertSame( stage, GameCanvas.stage );
		assertFalse( stage.ended );

		Host.press( Host.SOFT_RIGHT );
		Host.at( 3, 12 );
		// Rows of item 12 count from 0: 7 is Settings (command 3), 6 Map (command 2), 5 Options
		// (item 2), 10 Main menu.
		Host.choose( 7 );
		assertEquals( 2, GameCanvas.menuState );
		Host.choose( 1 );
		assertEquals( 0, GameCanvas.menuState );
		Host.choose( 1 );
		Host.at( 3, 0 );
		Host.press( Host.FIRE );
		Host.onStage();

		Host.press( Host.SOFT_RIGHT );
		Host.at( 3, 12 );
		Host.choose( 6 );
		Host.onStage();
		assertEquals( 1, GameCanvas.menuState );

		Host.press( Host.SOFT_RIGHT );
		Host.at( 3, 12 );
		Host.choose( 5 );
		Host.at( 3, 2 );
		// Three downs reach Effects (flag 3), left turns it off, and the right soft key stores the
		// options and goes back to item 12.
		Host.press( Host.DOWN, Host.DOWN, Host.DOWN, Host.LEFT, Host.SOFT_RIGHT );
		Host.at( 3, 12 );
		assertFalse( GameCanvas.fxEnabled );
		assertEquals( 0, ResourceLoader.readRecord( "tomb8_3djava" )[15] );

		Host.choose( 10 );
		Host.at( 1, 0 );
		assertNull( GameCanvas.stage );
	}
}
