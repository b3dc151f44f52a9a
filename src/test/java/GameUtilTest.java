/*
 * Checks GameUtil's fixed-point maths and drawing helpers inside the MIDlet that Host.start() runs
 * once. The maths test compares atanAngle, sinTable, integerSqrt and nextRandom with
 * java.lang.Math results or exact numbers. The drawing test loads font frames and a test sheet,
 * draws onto Host.blank()'s black 240x320 image, and reads single pixels back with Host.pixel, so
 * each assertion checks where a frame starts or stops.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameUtilTest
{
	/**
	 * atanAngle in every octant and on the diagonals against the real angle (1024 to a turn),
	 * sinTable over a period (512 to a turn, 16.16), integerSqrt, and nextRandom after setSeed.
	 */
	@Test
	public void mathsMatchTheRealFunctions() throws Exception
	{
		// Starting the MIDlet runs the canvas constructor, which calls GameUtil.initAll, so the
		// tables exist before they are read.
		Host.start();
		for( int deg = 0; deg < 360; deg += 15 )
		{
			// 7 + 15k is never a multiple of 45, so these samples stay off the axes and diagonals
			// checked exactly below.
			double a = Math.toRadians( deg + 7 );
			int x = (int)Math.round( 1000 * Math.cos( a ) ), y = (int)Math.round( 1000 * Math.sin( a ) );
			// Worked example: deg 0 samples 7 degrees, and 7 * 1024 / 360 = 19.9 rounds to 20.
			int expected = (int)Math.round( ( deg + 7 ) * 1024 / 360.0 ) & 1023;
			// Masking keeps the difference in 0..1023, so a result one unit low reads 1023; the
			// test allows two units either way, even across the wrap at 0.
			int diff = ( GameUtil.atanAngle( x, y ) - expected ) & 1023;
			assertTrue( deg + ": " + GameUtil.atanAngle( x, y ) + " vs " + expected, diff <= 2 || diff >= 1022 );
		}
		// One octant is 1024 / 8 = 128, so the four diagonals must come out at exactly 128, 384,
		// 640 and 896.
		assertEquals( 128, GameUtil.atanAngle( 3, 3 ) );
		assertEquals( 384, GameUtil.atanAngle( -3, 3 ) );
		assertEquals( 640, GameUtil.atanAngle( -3, -3 ) );
		assertEquals( 896, GameUtil.atanAngle( 3, -3 ) );
		assertEquals( 0, GameUtil.atanAngle( 5, 0 ) );
		assertEquals( 256, GameUtil.atanAngle( 0, 5 ) );

		// Entry i is the sine of i * 2π / 512 scaled by 65536, within 2.
		for( int i = 0; i < 512; i++ )
			assertEquals( "sin " + i, Math.sin( i * Math.PI / 256 ) * 65536, GameUtil.sinTable[i], 2 );

		// The root is floored (99 gives 9), but 0 and 2 both give 1.
		assertEquals( 1, GameUtil.integerSqrt( 0 ) );
		assertEquals( 1, GameUtil.integerSqrt( 1 ) );
		assertEquals( 1, GameUtil.integerSqrt( 2 ) );
		assertEquals( 9, GameUtil.integerSqrt( 99 ) );
		assertEquals( 10, GameUtil.integerSqrt( 100 ) );
		assertEquals( 12, GameUtil.integerSqrt( 144 ) );

		GameUtil.setSeed( 42 );
		int first = GameUtil.nextRandom();
		// The first value is seed * 1103515245 + 12345 shifted down 16; the same seed must repeat
		// it.
		assertEquals( (int)( ( 1103515245L * 42 + 12345 ) >> 16 ), first );
		GameUtil.setSeed( 42 );
		assertEquals( first, GameUtil.nextRandom() );
	}

	/**
	 * loadFrame gives each palette of the font, loadImage a picture or null, drawFrame with 4-
	 * and 6-byte records, drawAligned by its anchor, drawSprite with parts, a frame reference and
	 * its mirror, getLayerCount, and the tile rows and columns.
	 */
	@Test
	public void drawingPutsFramesWhereAsked() throws Exception
	{
		Host.start();
		// parts.bin must be listed before buildFrameOffsets can read it.
		Host.listLengths( "/t/parts.bin" );
		byte[] png = ResourceLoader.loadSizedResource( "/font.png" );
		byte[] pal = ResourceLoader.loadSizedResource( "/font_pal.bin" );
		// The last argument picks the palette: 0 comes out white, 1 yellow.
		Image white = GameUtil.loadFrame( png, pal, png.length, 0 );
		Image yellow = GameUtil.loadFrame( png, pal, png.length, 1 );
		assertEquals( 0xffffff, brightest( white ) );
		assertEquals( 0xffdc00, brightest( yellow ) );

		Image sheet = GameUtil.loadImage( "/t/d1.png" );
		assertNull( GameUtil.loadImage( "/t/none.png" ) );
		Image img = Host.blank();
		Graphics g = img.getGraphics();
		// Record 1 (bytes 4..7) covers 8x8 from 10,10: 17 is its last column, 18 lies past it.
		GameUtil.drawFrame( g, sheet, new byte[] { 0, 0, 0, 0, 8, 8, 16, 0 }, 1, 10, 10, 4 );
		assertEquals( 0x0000ff, Host.pixel( img, 17, 17 ) );
		assertEquals( 0, Host.pixel( img, 18, 10 ) );
		// A 6-byte record's last two bytes shift the frame up and left by 3, so its corner lands
		// at 27,7.
		GameUtil.drawFrame( g, sheet, new byte[] { 8, 8, 24, 0, 3, 3 }, 0, 30, 10, 6 );
		assertEquals( 0xffff00, Host.pixel( img, 27, 7 ) );
		assertEquals( 0, Host.pixel( img, 35, 15 ) );
		// The picture sits at 60 but the clip starts at 64, so 63 stays black.
		GameUtil.drawAligned( g, sheet, 60, 20, 64, 20, 8, 8, Graphics.TOP | Graphics.LEFT );
		assertEquals( 0xff0000, Host.pixel( img, 64, 20 ) );
		assertEquals( 0x00ff00, Host.pixel( img, 68, 20 ) );
		assertEquals( 0, Host.pixel( img, 63, 20 ) );
		// The clip and the picture move together by the anchor, then the picture is drawn from its top left.
		GameUtil.drawAligned( g, sheet, 60, 40, 60, 40, 8, 8, Graphics.TOP | Graphics.HCENTER );
		assertEquals( 0xff0000, Host.pixel( img, 56, 40 ) );
		assertEquals( 0, Host.pixel( img, 64, 40 ) );
		// BOTTOM|RIGHT moves everything back by 8, covering 92..99 and 42..49.
		GameUtil.drawAligned( g, sheet, 100, 50, 100, 50, 8, 8, Graphics.BOTTOM | Graphics.RIGHT );
		assertEquals( 0xff0000, Host.pixel( img, 92, 42 ) );
		assertEquals( 0xff0000, Host.pixel( img, 99, 49 ) );

		byte[] parts = GameUtil.buildFrameOffsets( "/t/parts.bin" );
		assertEquals( 2, GameUtil.getLayerCount( parts ) );
		GameUtil.drawSprite( g, new Image[] { sheet }, 0, parts, 0, 10, 40 );
		assertEquals( 0xff0000, Host.pixel( img, 10, 40 ) );
		assertEquals( 0x00ff00, Host.pixel( img, 18, 40 ) );
		// Layer 1 mirrors layer 0: red just left of 40, green 8 further left.
		GameUtil.drawSprite( g, new Image[] { sheet }, 0, parts, 1, 40, 40 );
		assertEquals( 0xff0000, Host.pixel( img, 39, 40 ) );
		assertEquals( 0x00ff00, Host.pixel( img, 31, 40 ) );

		byte[] tiles = { 2, 2, 0, 0, 4, 3, 8, 0, 2, 2, 16, 0 };
		// A 20-pixel row: start cap at 10, middle from 14, end cap ending at 29, nothing at 30.
		GameUtil.drawHorizontalTiles( g, sheet, tiles, 0, 1, 2, 10, 60, 20, 4 );
		assertEquals( 0xff0000, Host.pixel( img, 10, 60 ) );
		assertEquals( 0x00ff00, Host.pixel( img, 14, 60 ) );
		assertEquals( 0x0000ff, Host.pixel( img, 29, 60 ) );
		assertEquals( 0, Host.pixel( img, 30, 60 ) );
		// a middle tile that does not divide the rest: the cap still ends the row at n2
		GameUtil.drawHorizontalTiles( g, sheet, tiles, 0, 1, 2, 10, 70, 19, 4 );
		assertEquals( 0x0000ff, Host.pixel( img, 28, 70 ) );
		assertEquals( 0, Host.pixel( img, 29, 70 ) );
		// The column uses the same records: the middle runs down to 97 and the end cap reaches 99.
		GameUtil.drawVerticalTiles( g, sheet, tiles, 0, 1, 2, 10, 80, 20, 4 );
		assertEquals( 0xff0000, Host.pixel( img, 10, 80 ) );
		assertEquals( 0x00ff00, Host.pixel( img, 10, 84 ) );
		assertEquals( 0x00ff00, Host.pixel( img, 10, 97 ) );
		assertEquals( 0x0000ff, Host.pixel( img, 10, 99 ) );
		assertEquals( 0, Host.pixel( img, 10, 100 ) );
	}

	/**
	 * Returns the largest RGB among pixels whose alpha is not zero, or 0 if none are.
	 */
	static int brightest( Image img )
	{
		int[] rgb = new int[ img.getWidth() * img.getHeight() ];
		img.getRGB( rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight() );
		int best = 0;
		for( int p : rgb )
			if( ( p >>> 24 ) != 0 && ( p & 0xffffff ) > best ) best = p & 0xffffff;
		return best;
	}
}
