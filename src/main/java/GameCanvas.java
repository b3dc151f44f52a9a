import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 主畫面與遊戲迴圈. One thread runs the loop: it opens the menu screens (ScriptScreen) with the
 * loading bar between their steps, turns the pressed keys into ScriptScreen's key bits, runs the
 * stage (stubs/Stage) while no screen is open, and keeps the state that the menus read.
 */
public class GameCanvas extends Canvas implements Runnable
{
	public static MIDlet midlet;

	/**
	 * Milliseconds since start().
	 */
	public static int tick;

	// 存檔: 256 bytes a slot: [0] 0 none / 1 in progress / 2 finished, [1] slot, [2] stage, [4..7] time
	public static byte[] savedGames;
	public static int slotIndex;

	// 道具清單 (screen 3)
	public static int modeState;
	public static int topIndex;
	public static int itemCount;
	public static int[] itemIds = new int[ 32 ];
	public static boolean mode2;
	public static char[] labelBuffer = new char[ 128 ];

	// sceneId is the stage played; mode is 0 in a slot game, 1 in a level game. scoreMode is 2 in a
	// slot game and 3 in a level game while a stage is on, 0 before: the pause screen's text pages
	// type themselves out in both.
	public static int sceneId;
	public static int mode;
	public static int scoreMode;
	public static boolean flagB;
	public static boolean fxEnabled;

	// 遊戲側的狀態, shown by the stage
	public static Stage stage;
	public static boolean infoShown;
	public static int detailId = -1;
	public static int menuState;
	public static int playFlag;
	public static int usedItem = -1;
	public static int stageValue;
	/**
	 * One count per slot index 0 to 4: the stage that slot has reached. endStage saves it plus 1
	 * as byte 2, and continueGame loads byte 2 back into it.
	 */
	private static int[] counts = new int[ 5 ];

	private static final String SAVE_NAME = "tomb8_3djava_s";
	// Slot 1..4 to the text index of its name on screen 1 (as setupMenuRegisters(1, 14) names them)
	private static final int[] SLOT_NAMES = { 0, 14, 12, 13, 11 };

	private static boolean running;
	private static int state;
	private static int screenId;
	private static int nextScreen;
	private static boolean closeScreen;
	private static int action;
	private static int loadStep = -1;
	private static int pressed;
	private static boolean touching;

	public GameCanvas( MIDlet m )
	{
		midlet = m;
		setFullScreenMode( true );

		new ResourceLoader( m );
		new GameUtil( m );
		GameUtil.initAll();
		new SoundManager( m );
		SoundManager.load( new String[] { "menu" }, 1, new String[] { "title" }, 1 );
		new ScriptScreen();

		// 讀取設定
		SoundManager.setEnabled( ScriptScreen.registers[1] == 1 );
		fxEnabled = ScriptScreen.registers[3] != 0;
		flagB = ScriptScreen.registers[4] != 0;
		savedGames = ResourceLoader.readRecord( SAVE_NAME );
		// With no record yet there are five empty 256-byte games, each with byte 0 at 0, so none
		// shows as saved.
		if( savedGames == null )
			savedGames = new byte[ 256 * 5 ];
	}

	public void start()
	{
		running = true;
		new Thread( this ).start();
	}

	public static void shutdown()
	{
		running = false;
		stage = null;
	}

	public void run()
	{
		long startTime = System.currentTimeMillis();
		int last = 0;

		// 首次啟動: the setup screen shows English, so that is the language it leaves set unless
		// another is chosen there
		if( ScriptScreen.registers[0] == -1 )
		{
			ScriptScreen.registers[0] = 0;
			openScreen( 2 );
		}
		else
			openScreen( 1 );
		while( running )
		{
			// Kept in int milliseconds. Each pass hands tick - last, the time since the previous
			// pass, to the screen or the stage.
			tick = (int)( System.currentTimeMillis() - startTime );

			synchronized( this )
			{
				// Taken and cleared under the same lock keyPressed holds, so a key pressed during
				// a pass waits for the next one and none is lost.
				int keys = pressed;
				pressed = 0;
				if( screenId != 0 )
				{
					// Screens get only bits 1 to 64. Bit 128 (key 0) reaches the stage alone.
					if( ( keys & 127 ) != 0 )
						ScriptScreen.handleInput( keys & 127 );
					ScriptScreen.tickAnimation( ScriptScreen.menuId, tick - last );
					ScriptScreen.redrawTicks = 1;
				}
				else if( stage != null && stage.update( keys, tick - last ) )
				{
					// endStage records the result before screen 4 opens later in this pass, so
					// that screen reads it.
					if( stage.ended )
						endStage();
					// update returning true asks for a screen: 3 while the stage goes on, 4 once
					// it has ended.
					nextScreen = 3 + ( stage.ended ? 1 : 0 );
				}
			}
			last = tick;

			// changeState(6) quits here, before any action or screen change of this pass.
			if( state == 6 )
			{
				( (Tomb8_3DJava)midlet ).quit();
				return;
			}
			if( action != 0 )
				runAction();
			if( closeScreen )
			{
				closeScreen = false;
				// Under the lock so paint never draws a screen whose resources are released.
				synchronized( this ) { ScriptScreen.releaseResources(); screenId = 0; }
			}
			if( nextScreen != 0 )
				openScreen( nextScreen );

			repaint();
			// Waits for paint to finish, so each pass draws once before its 30 ms sleep.
			serviceRepaints();
			try { Thread.sleep( 30 ); } catch( Exception e ) {}
		}
	}

	/**
	 * Leaves the open screen and enters the next one in its three steps, painting the loading bar
	 * before each step and after the last.
	 */
	private void openScreen( int id )
	{
		nextScreen = 0;
		// While loadStep is 0 or more, paint shows only the loading bar. -1 means no load is
		// running.
		loadStep = 0;
		synchronized( this )
		{
			if( screenId != 0 )
				ScriptScreen.releaseResources();
			screenId = 0;
		}
		try
		{
			// Steps 0, 1 and 2 each follow a paint, then a last paint comes, so the bar shows 0 to
			// 3 of 3.
			for( ; loadStep < 3; loadStep++ )
			{
				repaint();
				serviceRepaints();
				synchronized( this ) { ScriptScreen.enterScreen( id, loadStep, 0 ); }
			}
			repaint();
			serviceRepaints();
		}
		catch( Exception e ) { e.printStackTrace(); }
		// Reset even when a step threw, so the loop and paint go on with the new screen id.
		loadStep = -1;
		screenId = id;
	}

	protected synchronized void paint( Graphics g )
	{
		if( loadStep >= 0 )
		{
			// The whole 240 x 320 screen is cleared to black under the bar.
			g.setClip( 0, 0, 240, 320 );
			g.setColor( 0 );
			g.fillRect( 0, 0, 240, 320 );
			ScriptScreen.drawProgressBar( g, loadStep, 3 );
			return;
		}
		if( stage != null )
			stage.paint( g );
		if( screenId != 0 )
			ScriptScreen.paintFrame( g );
	}

	protected synchronized void keyPressed( int keyCode )
	{
		int bit;
		switch( keyCode )
		{
			// -6 and -7 are the left and right soft keys, read by code rather than by game action.
			case -6: bit = 16; break;
			case -7: bit = 32; break;
			case KEY_NUM0: bit = 128; break;
			default:
				switch( getGameAction( keyCode ) )
				{
					case LEFT: bit = 1; break;
					case RIGHT: bit = 2; break;
					case UP: bit = 4; break;
					case DOWN: bit = 8; break;
					case FIRE: bit = 64; break;
					default: bit = 0; break;
				}
				break;
		}
		// Or-ed so that keys pressed within one pass all reach the loop together.
		pressed |= bit;
	}

	protected void pointerPressed( int x, int y )
	{
		touching = true;
	}

	protected void pointerReleased( int x, int y )
	{
		touching = false;
	}

	/**
	 * The font frame the soft-key labels are drawn in while the screen is touched, else -1.
	 */
	public static int pollTouch()
	{
		return touching ? 1 : -1;
	}

	public static void flushInput()
	{
		pressed = 0;
	}

	public static void changeState( int s )
	{
		state = s;
	}

	/**
	 * 1 opens screen 1; 4 leaves the stage for screen 1; 8 closes the screen so the stage runs on.
	 */
	public static void setPhase( int phase )
	{
		switch( phase )
		{
			// Falls through to case 1: the stage is dropped, then screen 1 opens.
			case 4:
				stage = null;
			case 1:
				nextScreen = 1;
				break;
			case 8:
				closeScreen = true;
				break;
		}
	}

	public static void setAction( int a )
	{
		action = a;
	}

	private static void runAction()
	{
		int a = action;
		action = 0;
		switch( a )
		{
			case 6:		// 新遊戲: the slot from its stage
				mode = 0;
				scoreMode = 2;
				startStage();
				break;
			case 12:
			case 13:
			case 15:	// 關卡: the level chosen in registers[30]
				mode = 1;
				scoreMode = 3;
				stageValue = ScriptScreen.registers[30];
				startStage();
				break;
			case 5:		// 重玩: the stage again, in a slot game the one the slot has reached
				// A slot game replays from the stage its count has reached. A level game keeps
				// stageValue.
				if( mode == 0 )
					stageValue = lastValue();
				if( stage != null )
					stage = new Stage( slotIndex, stageValue, stage.items );
				break;
			default:	// 3 and 4: the stage stays as it is under the screen
				break;
		}
	}

	private static void startStage()
	{
		sceneId = stageValue;
		infoShown = false;
		detailId = -1;
		menuState = 0;
		usedItem = -1;
		stage = new Stage( slotIndex, stageValue, null );
		// The loop closes the screen later in this same pass, so the new stage runs from the next
		// one.
		closeScreen = true;
	}

	/**
	 * Records what the menus show of a stage that ended: slots and levels open, best times and the
	 * saved game.
	 */
	private static void endStage()
	{
		int[] registers = ScriptScreen.registers;
		if( stage.cleared )
		{
			if( mode == 0 )
			{
				// Marks the slot as cleared. registers[100] of at least 1 opens level 0, as
				// canAfford(0) reads it.
				registers[ 106 + slotIndex ] = 1;
				if( registers[100] < 1 )
					registers[100] = 1;

				// One 256-byte saved game for each value of registers[0], five in all.
				int off = 256 * registers[0];
				// Finished (2) once the slot's count reaches 24, else in progress (1). Byte 2 is
				// the stage to continue at, so count 0 saves 1.
				savedGames[ off + 0 ] = (byte)( counts[ slotIndex ] >= 24 ? 2 : 1 );
				savedGames[ off + 1 ] = (byte)slotIndex;
				savedGames[ off + 2 ] = (byte)( counts[ slotIndex ] + 1 );
				for( int i = 0; i < 4; i++ )
					savedGames[ off + 4 + i ] = (byte)( stage.time >> ( 24 - 8 * i ) );
				// The whole 1280-byte array is written every time.
				ResourceLoader.saveRecord( SAVE_NAME, savedGames, savedGames.length );
			}
			else
			{
				int level = registers[30];
				// 0 means no best time yet, so the first clear of a level always records.
				if( registers[ 103 + level ] == 0 || stage.time < registers[ 103 + level ] )
					registers[ 103 + level ] = stage.time;
				// Clearing level L opens level L + 1 (registers[100] = L + 2) only for levels 0 to
				// 2, so at most 4 levels open.
				if( registers[100] < level + 2 && level < 3 )
					registers[100] = level + 2;
			}
			// Registers are saved only after a cleared stage.
			ScriptScreen.saveRegisters();
		}
	}

	// -------------------- 選單呼叫 ----------------------------------------------------
	public static void prepareEntry( int slot, boolean keep )
	{
		slotIndex = slot;
		if( !keep )
			counts[ slot ] = 0;
	}

	public static void setValue( int value )
	{
		stageValue = value;
	}

	/**
	 * The stage the current slot has reached.
	 */
	public static int lastValue()
	{
		return counts[ slotIndex ];
	}

	public static int countOf( int slot )
	{
		return counts[ slot ];
	}

	public static void setCount( int slot, int count )
	{
		counts[ slot ] = count;
	}

	/**
	 * True when the stage that ended was cleared.
	 */
	public static boolean stageCleared()
	{
		return stage != null && stage.cleared;
	}

	public static boolean canAfford( int level )
	{
		// registers[100] is the number of open levels. With 2, levels 0 and 1 are open.
		return level < ScriptScreen.registers[100];
	}

	public static void setFlag( int flag )
	{
		playFlag = flag;
	}

	/**
	 * Continues the saved game at offset off of savedGames.
	 */
	public static void continueGame( int off )
	{
		// Bytes are signed, so slot and count read back as written only while they stay below 128.
		prepareEntry( savedGames[ off + 1 ], true );
		counts[ slotIndex ] = savedGames[ off + 2 ];
		setValue( lastValue() );
		setAction( 6 );
	}

	/**
	 * Writes the summary of the saved game at offset off as message records: the slot's name and
	 * the time played.
	 */
	public static void writeSummary( byte[] buf, int off )
	{
		ScriptScreen.resetMessage();
		int pos = ScriptScreen.writeItem( SLOT_NAMES[ savedGames[ off + 1 ] ], 0, 1 );
		int time = 0;
		for( int i = 4; i < 8; i++ )
			time = time << 8 | ( savedGames[ off + i ] & 255 );
		ScriptScreen.formatTime( time, -1, 0, pos );
	}

	public static void copyIntsToBytes( byte[] dst, int dstOff, Object src, int srcOff, int length )
	{
		int[] data = (int[])src;
		for( int i = 0; i < length; i++ )
			dst[ dstOff + i ] = (byte)( data[ srcOff + ( i >> 2 ) ] >> ( 24 - 8 * ( i & 3 ) ) );
	}

	// -------------------- 遊戲側 ----------------------------------------------------
	public static void resetFrame()
	{
		if( stage != null )
		{
			stage.time = 0;
			stage.ended = stage.cleared = false;
		}
	}

	public static void showInfo()
	{
		infoShown = true;
	}

	public static void hideInfo()
	{
		infoShown = false;
	}

	public static void showDetail( int id )
	{
		detailId = id;
	}

	public static void clearOverlay()
	{
		detailId = -1;
		usedItem = -1;
	}

	public static void openMenu()
	{
		menuState = 1;
	}

	public static void openSettings()
	{
		menuState = 2;
	}

	public static void closeMenu()
	{
		menuState = 0;
	}

	public static void refreshView()
	{
		usedItem = ScriptScreen.lastPicked;
	}

	/**
	 * Lists the stage's items: every one, or in mode 1 (registers[27] == 1) only the usable ones.
	 */
	public static void rebuildList()
	{
		itemCount = 0;
		if( stage == null )
			return;
		for( int i = 0; i < stage.items.length; i++ )
			if( ScriptScreen.registers[27] != 1 || stage.items[i] < 8 )
				itemIds[ itemCount++ ] = stage.items[i];
	}

	public static int getItemType( int i )
	{
		return 20;
	}

	public static int getItemParam( int i )
	{
		return itemIds[i];
	}
}
