/*
 * Builds sprite sheets of several kinds from the /t test files and from the selector picture,
 * draws frames into one blank image and checks single pixels and the frame sizes each sheet
 * reports. Every draw lands in its own area of the image, so each pixel check reads only the frame
 * drawn there, and 0 means nothing was drawn at that point. Host.listLengths is given the test
 * files before any sheet is created.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteSheetTest
{
	/**
	 * Colours as 24-bit RGB values, compared directly with what Host.pixel returns.
	 */
	static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, YELLOW = 0xffff00;

	/**
	 * Sheets from 'D' files of kinds 1 to 5, from a headerless file, from an animation with
	 * numbered pictures (with a 'D' header too), from one picture and mirrored; draw and drawClipped
	 * (on byte and short tables) put the frame's pixels at the place asked, and the frame sizes are
	 * read unsigned.
	 */
	@Test
	public void sheetsOfEveryKindDrawTheirFrames() throws Exception
	{
		Host.start();
		Host.listLengths( "/t/d1.bin", "/t/d2.bin", "/t/d3.bin", "/t/d4.bin", "/t/d5.bin", "/t/m.bin", "/t/anim.mbn",
			"/t/danim.mbn" );
		Image img = Host.blank();
		Graphics g = img.getGraphics();

		// Frame 1 of d1 is 8 pixels square: drawn at 10,10 it covers 10..17, so 17,17 is green and
		// 18,10 stays black.
		SpriteSheet d1 = SpriteSheet.create( 2, "t/d1" );
		d1.draw( g, 10, 10, 1, 0 );
		assertEquals( GREEN, Host.pixel( img, 10, 10 ) );
		assertEquals( GREEN, Host.pixel( img, 17, 17 ) );
		assertEquals( 0, Host.pixel( img, 18, 10 ) );
		// Width 200 only comes back if the size byte is read unsigned; read signed it would be
		// -56.
		assertEquals( 200, d1.getFrameWidth( 2 ) );
		assertEquals( 8, d1.getFrameHeight( 1 ) );
		// The clip's left edge at 34 cuts the frame drawn from x 30: column 33 stays black and
		// column 34 is green.
		d1.drawClipped( g, 30, 10, 1, 34, 0, 240, 320 );
		assertEquals( 0, Host.pixel( img, 33, 12 ) );
		assertEquals( GREEN, Host.pixel( img, 34, 12 ) );

		SpriteSheet.create( 2, "t/d2" ).draw( g, 50, 10, 1, 0 );
		// d2's frame lands 4 pixels up and left of the point asked, so 46,6 is blue while 54,14 is
		// past it.
		assertEquals( BLUE, Host.pixel( img, 46, 6 ) );
		assertEquals( 0, Host.pixel( img, 54, 14 ) );
		SpriteSheet d3 = SpriteSheet.create( 2, "t/d3" );
		d3.draw( g, 70, 10, 1, 0 );
		assertEquals( YELLOW, Host.pixel( img, 70, 10 ) );
		assertEquals( 8, d3.getFrameWidth( 1 ) );
		SpriteSheet d4 = SpriteSheet.create( 2, "t/d4" );
		d4.draw( g, 90, 10, 1, 0 );
		assertEquals( RED, Host.pixel( img, 88, 8 ) );
		// The clip's right edge at 114 keeps column 113 of the frame and drops column 114.
		d4.drawClipped( g, 110, 10, 1, 0, 0, 114, 320 );
		assertEquals( RED, Host.pixel( img, 108, 8 ) );
		assertEquals( RED, Host.pixel( img, 113, 15 ) );
		assertEquals( 0, Host.pixel( img, 114, 8 ) );
		SpriteSheet d5 = SpriteSheet.create( 2, "t/d5" );
		assertEquals( 12, d5.getFrameWidth( 1 ) );
		assertEquals( 6, d5.getFrameHeight( 1 ) );

		// sel has no 'D' file and is read from sel.png with sel.bin's records; frame 1 is { 8, 28,
		// 6, 0 }, so pixel 10,45 samples source 6,5, inside the 0x604010 fill.
		SpriteSheet plain = SpriteSheet.create( 2, "sel" );
		plain.draw( g, 10, 40, 1, 0 );
		assertEquals( 0x604010, Host.pixel( img, 10, 45 ) );
		assertEquals( 8, plain.getFrameWidth( 1 ) );

		// Numbered pictures of an animation: frame 1 has red at its first column and green four
		// columns on; danim gives the same through a 'D' header.
		SpriteSheet anim = SpriteSheet.create( 4, "t/anim" );
		anim.draw( g, 10, 60, 1, 0 );
		assertEquals( RED, Host.pixel( img, 11, 61 ) );
		assertEquals( GREEN, Host.pixel( img, 15, 61 ) );
		SpriteSheet.create( 4, "t/danim" ).draw( g, 120, 60, 1, 0 );
		assertEquals( RED, Host.pixel( img, 121, 61 ) );
		assertEquals( GREEN, Host.pixel( img, 125, 61 ) );

		// Kind 1 keeps one picture; frame -1 reports its full width of 32.
		SpriteSheet single = SpriteSheet.create( 1, "t/d1" );
		single.draw( g, 10, 80, 0, 0 );
		assertEquals( YELLOW, Host.pixel( img, 40, 84 ) );
		assertEquals( 32, single.getFrameWidth( -1 ) );

		// Kind 5 draws the frame mirrored, so the green lands up and left of the point and 67,87
		// stays black.
		SpriteSheet mirror = SpriteSheet.create( 5, "t/m" );
		mirror.draw( g, 60, 80, 0, 0 );
		assertEquals( GREEN, Host.pixel( img, 59, 79 ) );
		assertEquals( 0, Host.pixel( img, 67, 87 ) );

		// A name with no file gives null rather than an empty sheet.
		assertNull( SpriteSheet.create( 1, "t/none" ) );
	}
}
