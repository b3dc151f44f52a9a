/*
 * Runs ScriptScreen's text helpers against screen 2's loaded texts while holding the canvas lock
 * for the whole test. A hand-written message in messageBuf[0] is read back through expandText,
 * where text 255 is that message buffer; formatNumber and formatTime write into digitChars and the
 * message rows, and measureLabel widths then bound the areas checked in images drawn by
 * drawTextAt, drawLabel and drawPanel. The helpers at the end turn digitChars and message rows
 * into strings and find the highest pixel value in a rectangle.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest
{
	/**
	 * expandText with both kinds of `{` reference, formatNumber, formatTime, the message
	 * writers, measureLabel, drawTextAt, drawLabel, frameSize and setOffset, on screen 2's texts.
	 */
	@Test
	public void textAndMessageHelpers() throws Exception
	{
		Host.start();
		Host.at( 2, 0 );
		synchronized( Host.canvas )
		{
			byte[] m = ScriptScreen.messageBuf[0];
			// The bytes mix plain characters with both kinds of '{' reference; with flags[5] at 42
			// the message expands to A42xyz.
			System.arraycopy( new byte[] { 2, 7, 0, 'A', '{', 1, 6, '{', 0, 2, 3, 0, 'x', 'y', 'z' }, 0, m, 0, 15 );
			ScriptScreen.flags[5] = 42;
			assertEquals( "A42xyz", Host.text( 255 ) );
			assertEquals( "SETUP", Host.text( 0 ) );
			assertEquals( 0, ScriptScreen.expandText( new char[8], 0, 0, 1 ) );

			// The third argument turns zero padding to the digit count on: -7 with 3 digits gives
			// -007, while 7 without it stays 7 and 1234 with 2 digits keeps only its last two.
			assertEquals( "-007", number( ScriptScreen.formatNumber( -7, 3, 1 ) ) );
			assertEquals( "7", number( ScriptScreen.formatNumber( 7, 2, 0 ) ) );
			assertEquals( "34", number( ScriptScreen.formatNumber( 1234, 2, 0 ) ) );
			assertEquals( "0", number( ScriptScreen.formatNumber( 0, 3, 0 ) ) );

			ScriptScreen.resetMessage();
			// 3723000 ms is 1 h 2 min 3 s; 400 hours is capped to 99:59:59, and label text 6
			// (Sound) goes in front; each call returns the next row, and m[0] counts the rows.
			int pos = ScriptScreen.formatTime( 3723000, -1, 0, 1 );
			pos = ScriptScreen.formatTime( 400 * 3600000, 6, 0, pos );
			pos = ScriptScreen.writeItem( 4, 0, pos );
			ScriptScreen.writeEmpty( pos );
			assertEquals( 4, m[0] );
			assertEquals( "01:02:03", line( 0 ) );
			assertEquals( "Sound 99:59:59", line( 1 ) );
			assertEquals( "Language", line( 2 ) );
			assertEquals( "", line( 3 ) );

			ScriptScreen.resetMessage();
			// writeItemAt appends to the current row, so Language, OK and '!' end up in one row
			// and m[0] stays 1.
			ScriptScreen.writeItemAt( 4, 0 );
			ScriptScreen.writeItemAt( 8, 0 );
			ScriptScreen.appendChar( '!' );
			assertEquals( 1, m[0] );
			assertEquals( "LanguageOK!", line( 0 ) );
			ScriptScreen.resetMessage();
			ScriptScreen.writeItemAt( 8, 0 );
			ScriptScreen.writeItemAt( 8, 0 );
			// The message row holds OK twice, so its width is exactly twice that of text 8.
			int ok = ScriptScreen.measureLabel( 0, 8, 0 );
			assertTrue( ok > 10 );
			assertEquals( 2 * ok, ScriptScreen.measureLabel( 0, 255, 0 ) );
			assertEquals( 16, ScriptScreen.frameSize( 0 ) );

			Image img = Host.blank();
			ScriptScreen.drawTextAt( img.getGraphics(), 10, 10, 0, 0, 8, 0, 20 );
			ScriptScreen.drawTextAt( img.getGraphics(), 10, 40, 0, 1, 8, 0, 20 );
			// Palette frame 0 of the font draws white and frame 1 yellow 0xffdc00, the two
			// palettes the font's resource holds.
			assertEquals( 0xffffff, brightest( img, 10, 10, ok, 14 ) );
			assertEquals( 0xffdc00, brightest( img, 10, 40, ok, 14 ) );
			// Just past the measured width of OK nothing is lit.
			assertEquals( 0, brightest( img, 10 + ok + 1, 10, 20, 14 ) );

			// Reads the bottom band from y 300: the label at x 4 and the text near the right edge
			// are both white.
			ScriptScreen.drawLabel( 8, 4, 0, 0, 0x34 );
			assertEquals( 0xffffff, brightest( img, 4, 300, ok, 17 ) );
			assertEquals( 0xffffff, brightest( img, 180, 300, 56, 17 ) );
			Image panel = Host.blank();
			ScriptScreen.drawTextAt( panel.getGraphics(), 0, 0, 0, 0, 1, 0, 20 );
			// After setOffset the panel shows the label at the left but leaves 120..235 of the
			// band dark.
			ScriptScreen.setOffset( 8, 1 );
			ScriptScreen.drawPanel( 0, 0, 255, 0x34, true );
			assertEquals( 0xffffff, brightest( panel, 4, 300, ok, 17 ) );
			assertEquals( 0, brightest( panel, 120, 300, 116, 17 ) );
		}
	}

	/**
	 * digitChars holds formatNumber's last output; n is the length it returned.
	 */
	static String number( int n )
	{
		return new String( ScriptScreen.digitChars, 0, n );
	}

	/**
	 * Expands line n of text 255, the message buffer; expandText's return value is the count of
	 * characters written.
	 */
	static String line( int n )
	{
		char[] cs = new char[ 64 ];
		return new String( cs, 0, ScriptScreen.expandText( cs, 0, 255, n ) );
	}

	/**
	 * Takes the largest packed RGB int, not a luminance, so red outweighs green; 0 means every
	 * pixel in the rectangle is black.
	 */
	static int brightest( Image img, int x, int y, int w, int h )
	{
		int best = 0;
		for( int i = x; i < x + w; i++ )
			for( int j = y; j < y + h; j++ )
				best = Math.max( best, Host.pixel( img, i, j ) );
		return best;
	}
}
