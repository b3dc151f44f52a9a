import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in this test JVM, in MicroEmulator's headless mode with its classes on the
 * test's class loader and the record stores in memory, and drives it with key codes.
 */
final class Host
{
	/**
	 * The soft keys are matched by code in keyPressed. The other five go through getGameAction.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	static synchronized GameCanvas start() throws Exception
	{
		// Only the first test starts the MIDlet. Later ones share its state.
		if( canvas == null )
		{
			// Record stores in memory start empty each run, and the device is 240 x 320 as paint
			// expects.
			Headless.main( new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "--propertiesjad", "Tomb8_3DJava.jad",
				"Tomb8_3DJava" } );
			canvas = Tomb8_3DJava.gameView;
			// currentItem becomes 0 or more once the first screen is in.
			waitFor( "the first screen", () -> ScriptScreen.currentItem >= 0 );
		}
		return canvas;
	}

	/**
	 * Through the first-run setup, as it stands, to the main menu.
	 */
	static void mainMenu() throws Exception
	{
		start();
		at( 2, 0 );
		press( DOWN, DOWN, FIRE );
		at( 1, 0 );
	}

	/**
	 * Starts a stage from the main menu's item 0 or 1 (row `newGame`) in the slot of row `slotRow`.
	 */
	static void startStage( int newGame, int slotRow ) throws Exception
	{
		for( int i = 0; i < newGame; i++ ) press( DOWN );
		press( FIRE );
		at( 1, 4 );
		for( int i = 0; i < slotRow; i++ ) press( DOWN );
		press( FIRE );
		onStage();
	}

	/**
	 * The same, then clears the stage and goes back to the main menu.
	 */
	static void clearStageInSlot( int newGame, int slotRow ) throws Exception
	{
		startStage( newGame, slotRow );
		press( FIRE );
		at( 4, 3 );
		press( DOWN, DOWN, DOWN, DOWN, FIRE );
	}

	/**
	 * Moves the selection down `rows` and runs the entry there.
	 */
	static void choose( int rows ) throws Exception
	{
		for( int i = 0; i < rows; i++ ) press( DOWN );
		press( FIRE );
	}

	static void onStage() throws Exception
	{
		// A stage is running when no screen is open and a stage exists.
		waitFor( "the stage", () -> field( "screenId" ) == 0 && GameCanvas.stage != null );
	}

	/**
	 * What the canvas shows now.
	 */
	static javax.microedition.lcdui.Image snapshot()
	{
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage( 240, 320 );
		// Locked on the canvas as paint is, so no pass changes the screen mid-drawing.
		synchronized( canvas )
		{
			ScriptScreen.redrawTicks = 1;
			canvas.paint( img.getGraphics() );
		}
		return img;
	}

	static int pixel( javax.microedition.lcdui.Image img, int x, int y )
	{
		int[] rgb = new int[1];
		img.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[0] & 0xffffff;
	}

	/**
	 * Presses each key in turn, waiting for the loop to take it.
	 */
	static void press( int... keys ) throws Exception
	{
		for( int key : keys )
		{
			canvas.keyPressed( key );
			// pressed goes back to 0 when the loop takes the keys.
			waitFor( "key " + key + " to be taken", () -> field( "pressed" ) == 0 );
			// the selector's slide (150 ms) holds the next key back
			Thread.sleep( 200 );
		}
	}

	/**
	 * Waits for the screen to be open at an item.
	 */
	static void at( int screen, int item ) throws Exception
	{
		// loadStep -1 means the screen has finished all three load steps.
		waitFor( "screen " + screen + " item " + item, () -> field( "screenId" ) == screen && field( "loadStep" ) == -1
			&& ScriptScreen.currentItem == item );
		Thread.sleep( 100 );
	}

	/**
	 * Adds the test's own files to ResourceLoader's length table, as /flen.txt lists the MIDlet's.
	 */
	static void listLengths( String... names ) throws Exception
	{
		// lengthTable is private, so it is reached by reflection.
		java.lang.reflect.Field f = ResourceLoader.class.getDeclaredField( "lengthTable" );
		f.setAccessible( true );
		StringBuilder table = new StringBuilder( (String)f.get( null ) );
		for( String name : names )
		{
			java.io.InputStream in = Host.class.getResourceAsStream( name );
			int n = 0;
			while( in.read() >= 0 ) n++;
			// The same line form: name, space, byte count, CR LF.
			table.append( name ).append( ' ' ).append( n ).append( "\r\n" );
		}
		f.set( null, table.toString() );
	}

	/**
	 * A blank black image to draw on.
	 */
	static javax.microedition.lcdui.Image blank()
	{
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage( 240, 320 );
		javax.microedition.lcdui.Graphics g = img.getGraphics();
		g.setColor( 0 );
		g.fillRect( 0, 0, 240, 320 );
		return img;
	}

	/**
	 * A private static int of GameCanvas: the open screen, the loading step, the keys not yet taken.
	 */
	static int field( String name )
	{
		try
		{
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField( name );
			f.setAccessible( true );
			return f.getInt( null );
		}
		catch( Exception e ) { throw new AssertionError( e ); }
	}

	static void waitFor( String what, java.util.function.BooleanSupplier condition ) throws Exception
	{
		// Gives up after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while( !condition.getAsBoolean() )
		{
			if( System.currentTimeMillis() > end )
				throw new AssertionError( "timed out waiting for " + what );
			Thread.sleep( 20 );
		}
	}

	/**
	 * Line 0 of a text of the open screen, in the language loaded.
	 */
	static String text( int index )
	{
		char[] cs = new char[ 512 ];
		// expandText returns the length it wrote.
		return new String( cs, 0, ScriptScreen.expandText( cs, 0, index, 0 ) );
	}
}
