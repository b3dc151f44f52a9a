/*
 * Plays sound effects and MIDI music from one shared array of prefetched players, with effects
 * first and MIDI after them at soundCount + i. Only one player is tracked as current, and a new
 * play request is dropped while that player is still started. load must run before play, and
 * release closes every created player at exit.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SoundManager
{
	private static MIDlet midlet;
	private static boolean soundEnabled;
	
	/**
	 * Resets the shared static state, where a currentIndex of -1 means nothing is playing.
	 */
	public SoundManager( MIDlet m )
	{
		midlet = m;
		currentIndex = -1;	
		soundCount = 0;
		midiCount = 0;
		soundEnabled = true;
	}
	
	public static void setEnabled( boolean soundEnable )
	{
		soundEnabled = soundEnable;
	}
	
	public static boolean isEnabled()
	{
		return soundEnabled;
	}

	
	public static void load( String[] soundFiles, int soundCount, String[] midiFiles, int midiCount )
	{
		// The parameters hide the fields of the same names, which are set only at the end. If any
		// player fails to be created, the MIDI count becomes 0 so no music can be played, while
		// the effect count stays as given. Entries that were never reached stay null, and
		// playPlayer skips them.
		try
		{            
			try
			{
				
				players = new Player[ soundCount + midiCount ];
				
				// 初始化播放器
				for( int i = 0; i < soundCount; i++ )
				{
					players[i] = Manager.createPlayer(
							 midlet.getClass().getResourceAsStream( "/" + soundFiles[i] + ".wav" ), "audio/x-wav" );
					players[i].prefetch();
				}
					
				if( midiCount != 0 )
				{
					for( int i = 0; i < midiCount; i++ )
					{
						players[soundCount + i] = Manager.createPlayer(
								 midlet.getClass().getResourceAsStream( "/" + midiFiles[i] + ".mid" ), "audio/midi" );
						players[soundCount + i].prefetch();
					}
				}
			}
			catch( Exception e ) { midiCount = 0; }
			
			SoundManager.soundCount = soundCount;
			SoundManager.midiCount = midiCount;
		}
		catch( Exception e ) {}
	}	
	
	/**
	 * 播放音效
	 */
	public static void play( int index, boolean loop )
	{
		if( index >=0 && index < soundCount )
			playPlayer( index, loop );
	}

	/**
	 * 播放 MIDI 音樂
	 */
	public static void playMidi( int index, boolean loop )
	{
		if( index >=0 && index < midiCount )
			playPlayer( soundCount + index, loop );
	}

	/**
	 * 停止播放
	 */
	public static void stop()
	{
		// Stops the current player and every MIDI player and rewinds each one to time 0, so the
		// next start plays from the beginning.
		try 
		{ 
			if( currentIndex >= 0 )
			{
				players[currentIndex].stop(); 
				players[currentIndex].setMediaTime( 0 );
			}

			for( int i = 0; i < midiCount; i++ )
			{
				players[ soundCount + i ].stop();
				players[ soundCount + i ].setMediaTime( 0 );
			}
		}
		catch( Exception e ) {}
		
		currentIndex = -1;
	}

	/**
	 * 釋放資源
	 */
	public static void release()
	{
		try
		{
			// If load was never called, players is null; the exception is swallowed and nothing
			// gets closed. Every player that was created is closed, also when a later one failed
			// to load.
			int count = players.length;
			for( int i = 0; i < count; i++ )
			{
				if( players[i] == null ) continue;
				players[i].stop();
				players[i].close();
			}
		}
		catch( Exception e ) {}
	}

	private static int soundCount;
	private static int midiCount;
	private static Player[] players;
	private static int currentIndex;

	private static void playPlayer( int index, boolean loop )
	{
			// Requests made while sound is disabled, or while the current player is still in the
			// STARTED state, are dropped and not queued.
			if(!soundEnabled)return;
		if( players[index] != null )
		{
			try 
			{
				// 播放音效
				if( currentIndex < 0 || players[currentIndex].getState() != Player.STARTED )
				{
					if( currentIndex >= 0 )
						players[currentIndex].stop();	// 停止播放				
					
					// The player asked to start becomes the current one, even when its start throws.
					currentIndex = index;
					players[index].realize();	// 等待載入
					Thread.sleep( 1 );
					players[index].prefetch();
					Thread.sleep( 1 ); 
					// A loop count of -1 repeats until stopped; a count of 1 plays once.
					if( loop )
						players[index].setLoopCount( -1 );
					else
						players[index].setLoopCount( 1 );

					// Only the first MIDI player, at index soundCount, gets level 10; every other
					// player gets 40.
					if( index == soundCount )
						((VolumeControl)players[index].getControl("javax.microedition.media.control.VolumeControl")).setLevel( 10 );
					else
						((VolumeControl)players[index].getControl("javax.microedition.media.control.VolumeControl")).setLevel( 40 );

					players[index].start();
					Thread.sleep( 1 );
				}
			}
			catch( Exception e ) {}
		}
	}	
}
