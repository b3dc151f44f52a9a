import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the 3D stage, which is not part of this code. It shows a plain screen with the
 * slot, stage and time, and what showInfo / showDetail / the pause screen asked for; FIRE ends it
 * as cleared, `0` as failed, and the right soft key asks for the pause screen. It holds the few
 * items that the pause screen's inventory lists. No rendering, physics or level data.
 */
public final class Stage
{
	public int slot;
	public int value;
	public int time;
	public boolean ended;
	public boolean cleared;
	public int[] items;

	public Stage( int slot, int value, int[] items )
	{
		this.slot = slot;
		this.value = value;
		this.items = items != null ? items : new int[] { 0, 3, 8, 1, 9, 5, 2 };
	}

	/**
	 * Runs one frame; true when the stage ends or asks for the pause screen.
	 */
	public boolean update( int keys, int dt )
	{
		time += dt;
		if( ( keys & 64 ) != 0 || ( keys & 128 ) != 0 )
		{
			ended = true;
			cleared = ( keys & 64 ) != 0;
			return true;
		}
		return ( keys & 32 ) != 0;
	}

	public void paint( Graphics g )
	{
		g.setClip( 0, 0, 240, 320 );
		g.setColor( 0x203040 );
		g.fillRect( 0, 0, 240, 320 );
		g.setColor( 0xffffff );
		g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		int y = 4;
		String[] lines = {
			"STAGE STAND-IN",
			( GameCanvas.mode == 0 ? "slot " + slot : "level " + ( value + 1 ) ) + "  stage " + ( value + 1 ),
			"time " + time / 1000 + "." + time / 100 % 10 + " s",
			ended ? ( cleared ? "cleared" : "failed" ) : "FIRE clear, 0 fail, right soft pause",
			GameCanvas.infoShown ? "info shown" : "",
			GameCanvas.detailId >= 0 ? "detail " + GameCanvas.detailId : "",
			GameCanvas.menuState == 1 ? "stage menu open" : GameCanvas.menuState == 2 ? "settings open" : "",
			GameCanvas.usedItem >= 0 ? "using item " + GameCanvas.usedItem : "",
			ScriptScreen.lastChosen > 0 ? "chosen item " + ScriptScreen.lastChosen : "" };
		for( int i = 0; i < lines.length; i++ )
		{
			g.drawString( lines[i], 4, y, Graphics.TOP | Graphics.LEFT );
			y += 16;
		}
	}
}
