/*
 * Generates every resource file into one folder: fixed-point atan and sine tables, a palette font
 * drawn with AWT, pictures with frame records, silent sounds, four scripted menu files each with
 * five language text files, and last /flen.txt with each file's byte length. The menu builders
 * nest small byte encoders (head, leaf, group, entry, op, set, patches) into items, and Menu.write
 * lays items, jump targets and frames out behind a header of 16-bit offsets. font() has to run
 * before the menus because it sets fontHeight and fontAscent, which Menu.write copies into every
 * menu's font record. The game's formats are little-endian, while the PNG chunks follow that
 * format's big-endian layout.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

/**
 * Writes the MIDlet's resources, run by hand from the project folder:
 *   java tools/MakeResources.java src/main/resources
 * The atan and sine tables, the font (rendered from DejaVu Sans Bold, two palette frames), blank
 * placeholder pictures and sounds, the menu files /menu01.bin .. /menu04.bin with their five text
 * sets, and /flen.txt, the length of every file.
 */
public class MakeResources
{
	/**
	 * Output folder shared by every writer; set once in main.
	 */
	static File dir;
	/**
	 * Order matches the five arguments of Menu.text and the .txb suffixes, so language number 1
	 * reads the _fr files.
	 */
	static final String[] LANGS = { "en", "fr", "it", "de", "es" };

	public static void main( String[] args ) throws Exception
	{
		// Without an argument the resource folder of the project is used, relative to the working
		// directory.
		dir = new File( args.length > 0 ? args[0] : "src/main/resources" );
		dir.mkdirs();
		// font() precedes menu1..menu4 since Menu.write reads the font metrics it stores.
		tables();
		font();
		pictures();
		sounds();
		menu1();
		menu2();
		menu3();
		menu4();
		// One "/name length" line per file, sorted by name; for example bar.bin holds 16 records
		// of 4 bytes, giving "/bar.bin 64".
		StringBuilder flen = new StringBuilder();
		for( String name : new TreeMap<String, File>( listed() ).keySet() )
			flen.append( "/" ).append( name ).append( ' ' ).append( new File( dir, name ).length() ).append( "\r\n" );
		write( "flen.txt", flen.toString().getBytes( "ISO-8859-1" ) );
	}

	/**
	 * Every file in the folder except flen.txt, including any left from earlier runs, so flen.txt
	 * lists them too.
	 */
	static java.util.Map<String, File> listed()
	{
		java.util.Map<String, File> m = new TreeMap<>();
		for( File f : dir.listFiles() )
			if( !f.getName().equals( "flen.txt" ) )
				m.put( f.getName(), f );
		return m;
	}

	/**
	 * Overwrites any file of that name.
	 */
	static void write( String name, byte[] data ) throws Exception
	{
		try( FileOutputStream out = new FileOutputStream( new File( dir, name ) ) ) { out.write( data ); }
	}

	// ---------------------------------------------------------------- tables
	/**
	 * accatantab.bin: 8 (start, step) pairs, a 256-bit stream of when atan(j/256) in 1024ths of a
	 * turn goes up by one, and the four diagonals. sintab.bin: sin(i) for i < 128, 512 to a turn,
	 * in 16.16, little-endian.
	 */
	static void tables() throws Exception
	{
		// 40 shorts: slots 0..15 the eight (start, step) pairs, 16..31 the 256-bit stream as
		// sixteen 16-bit words, and the four diagonals at the even slots 32..38 with the odd slots
		// left 0.
		int[] b = new int[40];
		// ResourceLoaderTest reads back the first pair: 256 and -1.
		int[][] seg = { { 256, -1 }, { 0, 1 }, { 768, 1 }, { 1024, -1 }, { 256, 1 }, { 512, -1 }, { 768, -1 }, { 512, 1 } };
		for( int k = 0; k < 8; k++ ) { b[ 2 * k ] = seg[k][0]; b[ 2 * k + 1 ] = seg[k][1]; }
		// Bit j is stored most significant first within word 16 + j / 16; j = 0 sets bit 15 of
		// word 16. The slope of atan here stays below one unit per step, so each step rises by 0
		// or 1.
		for( int j = 0; j < 256; j++ )
			if( atan( j + 1 ) - atan( j ) == 1 )
				b[ 16 + j / 16 ] |= 1 << ( 15 - j % 16 );
		b[32] = 128; b[34] = 896; b[36] = 384; b[38] = 640;
		// -1 is written as two 0xFF bytes.
		write( "accatantab.bin", shorts( b ) );

		// i runs over a quarter turn at 512 to the turn; i = 2 gives sin(pi/128) * 65536, about
		// 1608.
		int[] s = new int[128];
		for( int i = 0; i < 128; i++ )
			s[i] = (int)Math.round( Math.sin( i * Math.PI / 256 ) * 65536 );
		write( "sintab.bin", shorts( s ) );
	}

	/**
	 * atan(j/256) in 1024ths of a turn: j = 256 gives pi/4 * 512 / pi = 128.
	 */
	static int atan( int j )
	{
		return (int)Math.round( Math.atan( j / 256.0 ) * 512 / Math.PI );
	}

	/**
	 * Little-endian pairs; only the low 16 bits of each value are kept.
	 */
	static byte[] shorts( int[] v )
	{
		byte[] out = new byte[ v.length * 2 ];
		for( int i = 0; i < v.length; i++ ) { out[ 2 * i ] = (byte)v[i]; out[ 2 * i + 1 ] = (byte)( v[i] >> 8 ); }
		return out;
	}

	// ---------------------------------------------------------------- font
	/**
	 * font.png: 8-bit palette PNG, index 0 transparent. font_pal.bin: header (PLTE data offset,
	 * frame size) and two frames of palette + CRC: white and yellow. font.bin: 256-byte char map
	 * (255 none) and 6-byte glyphs (width, height, source x, y, x offset, height above the
	 * baseline); the last five are the accents acute, grave, circumflex, tilde and diaeresis.
	 */
	static void font() throws Exception
	{
		// Bold 11-point face; its metrics come from a 1x1 scratch image, since the glyphs are
		// drawn into their own cells.
		Font f = new Font( "DejaVu Sans", Font.BOLD, 11 );
		BufferedImage probe = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
		FontMetrics fm = probe.getGraphics().getFontMetrics( f );
		// Every glyph cell is cellH high with its baseline at ascent.
		int ascent = fm.getAscent(), cellH = fm.getAscent() + fm.getDescent();
		List<Integer> chars = new ArrayList<>();
		// Printable ASCII 32..126, then five Latin-1 characters: 100 mapped glyphs, and the five
		// accents after them give 105 in all.
		for( int c = 32; c < 127; c++ ) chars.add( c );
		for( int c : new int[] { 161, 191, 199, 209, 223 } ) chars.add( c );
		int[] accents = { 0xB4, 0x60, 0x5E, 0x7E, 0xA8 };

		// Room for about 20 glyphs per row plus two spare rows: 105 / 20 = 5, so 7 rows of cellH.
		int w = 256, h = ( chars.size() + accents.length ) / 20 * cellH + 2 * cellH;
		byte[] pix = new byte[ w * h ];
		byte[] map = new byte[256];
		Arrays.fill( map, (byte)255 );
		ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
		int x = 0, y = 0, capTop = 0;
		for( int i = 0; i < chars.size() + accents.length; i++ )
		{
			boolean accent = i >= chars.size();
			int c = accent ? accents[ i - chars.size() ] : chars.get( i );
			// At least 1 so a zero-width character still gets a cell; the cell is 4 pixels wider
			// than adv but only adv columns are scanned.
			int adv = Math.max( 1, fm.charWidth( c ) );
			BufferedImage cell = new BufferedImage( adv + 4, cellH, BufferedImage.TYPE_INT_ARGB );
			Graphics2D g = cell.createGraphics();
			g.setFont( f );
			g.setColor( Color.WHITE );
			g.drawString( String.valueOf( (char)c ), 0, ascent );
			// Bounds start inverted so the first pixel with alpha above 110 sets them; they are
			// used only for 'E' and the accents.
			int x0 = 99, x1 = -1, y0 = 99, y1 = -1;
			for( int yy = 0; yy < cellH; yy++ )
				for( int xx = 0; xx < adv; xx++ )
					if( ( cell.getRGB( xx, yy ) >>> 24 ) > 110 )
					{ x0 = Math.min( x0, xx ); x1 = Math.max( x1, xx ); y0 = Math.min( y0, yy ); y1 = Math.max( y1, yy ); }
			// 'E' comes before the accents in the list, so capTop is set before any accent needs
			// it.
			if( c == 'E' ) capTop = y0;
			// Characters keep their whole cell; accents are cropped to their ink and lifted so
			// their bottom sits one row above the top of a capital: above = ascent - capTop + 1 +
			// gh.
			int gx = 0, gy = 0, gw = adv, gh = cellH, above = ascent;
			if( accent )
			{
				gx = x0; gy = y0; gw = x1 - x0 + 1; gh = y1 - y0 + 1;
				above = ascent - capTop + 1 + gh;
			}
			// A glyph that would pass column 256 starts a new row of the sheet.
			if( x + gw > w ) { x = 0; y += cellH; }
			// Ink becomes palette index 1; everything else stays index 0, which tRNS makes
			// transparent.
			for( int yy = 0; yy < gh; yy++ )
				for( int xx = 0; xx < gw; xx++ )
					if( ( cell.getRGB( gx + xx, gy + yy ) >>> 24 ) > 110 )
						pix[ ( y + yy ) * w + x + xx ] = 1;
			// Accents get glyph records but no map entry; unmapped codes keep 255.
			if( !accent ) map[c] = (byte)i;
			// x and y go into single bytes, so the sheet must stay within 256 rows for y to read
			// back unchanged.
			glyphs.write( new byte[] { (byte)gw, (byte)gh, (byte)x, (byte)y, 0, (byte)above } );
			x += gw + 1;
		}
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		info.write( map );
		info.write( glyphs.toByteArray() );
		write( "font.bin", info.toByteArray() );
		// Two 2-colour palettes: index 0 black, index 1 white or 255,220,0, the yellow TextTest
		// finds at 0xffdc00.
		byte[][] palettes = { { 0, 0, 0, (byte)255, (byte)255, (byte)255 }, { 0, 0, 0, (byte)255, (byte)220, 0 } };
		// The PNG itself carries the white palette.
		write( "font.png", png( w, h, pix, palettes[0] ) );
		ByteArrayOutputStream pal = new ByteArrayOutputStream();
		// 41 is where PLTE data starts in font.png: 8 signature bytes, 25 for IHDR, then PLTE's
		// 4-byte length and 4-byte type. 10 is one frame: 6 palette bytes and a 4-byte CRC.
		pal.write( new byte[] { 41, 0, 0, 0, 10, 0, 0, 0 } );
		// Each frame is the palette followed by the CRC a PLTE chunk with that data has.
		for( byte[] p : palettes ) { pal.write( p ); pal.write( crc( "PLTE", p ) ); }
		write( "font_pal.bin", pal.toByteArray() );
		// Kept for Menu.write's font record.
		fontHeight = cellH;
		fontAscent = ascent;
	}

	static int fontHeight, fontAscent;

	/**
	 * 8-bit indexed PNG (bit depth 8, colour type 3); width and height are written as 16 bits.
	 */
	static byte[] png( int w, int h, byte[] pix, byte[] palette ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write( new byte[] { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10 } );
		chunk( out, "IHDR", new byte[] { 0, 0, (byte)( w >> 8 ), (byte)w, 0, 0, (byte)( h >> 8 ), (byte)h, 8, 3, 0, 0, 0 } );
		chunk( out, "PLTE", palette );
		// One tRNS entry: palette index 0 fully transparent.
		chunk( out, "tRNS", new byte[] { 0 } );
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try( DeflaterOutputStream z = new DeflaterOutputStream( raw ) )
		{
			// Each scanline starts with filter byte 0; closing the stream finishes the zlib data
			// before raw is read.
			for( int y = 0; y < h; y++ ) { z.write( 0 ); z.write( pix, y * w, w ); }
		}
		chunk( out, "IDAT", raw.toByteArray() );
		chunk( out, "IEND", new byte[0] );
		return out.toByteArray();
	}

	/**
	 * Big-endian length, type, data, then the CRC over type and data.
	 */
	static void chunk( ByteArrayOutputStream out, String type, byte[] data ) throws Exception
	{
		out.write( new byte[] { (byte)( data.length >> 24 ), (byte)( data.length >> 16 ), (byte)( data.length >> 8 ), (byte)data.length } );
		out.write( type.getBytes( "ISO-8859-1" ) );
		out.write( data );
		out.write( crc( type, data ) );
	}

	/**
	 * CRC-32 of the type then the data, big-endian, as PNG chunks require.
	 */
	static byte[] crc( String type, byte[] data ) throws Exception
	{
		CRC32 c = new CRC32();
		c.update( type.getBytes( "ISO-8859-1" ) );
		c.update( data );
		long v = c.getValue();
		return new byte[] { (byte)( v >> 24 ), (byte)( v >> 16 ), (byte)( v >> 8 ), (byte)v };
	}

	// ---------------------------------------------------------------- pictures and sounds
	static void pictures() throws Exception
	{
		// The inner 0x1c3560 rectangle covers 20..219 by 70..259; SlipsTest checks that the
		// translucent box drawn over 200,240 changes that colour.
		BufferedImage bg = new BufferedImage( 240, 320, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = bg.createGraphics();
		g.setColor( new Color( 0x102040 ) );
		g.fillRect( 0, 0, 240, 320 );
		g.setColor( new Color( 0x1c3560 ) );
		g.fillRect( 20, 70, 200, 190 );
		ImageIO.write( bg, "png", new File( dir, "mbg.png" ) );

		// Selector: frames 0..2 the bar (left, middle, right), 3..8 the bottom line (middle, left,
		// right, two of each), 10..15 the side line (middle, top, bottom, two of each).
		int[][] sel = { { 6, 28, 0, 0 }, { 8, 28, 6, 0 }, { 6, 28, 14, 0 },
			{ 8, 3, 20, 0 }, { 8, 3, 20, 3 }, { 4, 3, 20, 6 }, { 4, 3, 20, 6 }, { 4, 3, 24, 6 }, { 4, 3, 24, 6 },
			{ 1, 1, 20, 9 }, { 3, 8, 28, 0 }, { 3, 8, 28, 8 }, { 3, 4, 28, 16 }, { 3, 4, 28, 16 }, { 3, 4, 28, 20 }, { 3, 4, 28, 20 } };
		// Left 20 columns: the bar, a gold border round a brown fill; right 12 columns: the
		// blue-grey lines.
		BufferedImage s = new BufferedImage( 32, 28, BufferedImage.TYPE_INT_ARGB );
		g = s.createGraphics();
		g.setColor( new Color( 0xd0a020 ) );
		g.fillRect( 0, 0, 20, 28 );
		g.setColor( new Color( 0x604010 ) );
		g.fillRect( 2, 2, 18, 24 );
		g.setColor( new Color( 0x8090c0 ) );
		g.fillRect( 20, 0, 12, 28 );
		ImageIO.write( s, "png", new File( dir, "sel.png" ) );
		// Four bytes per frame: width, height, source x, source y.
		write( "sel.bin", records( sel ) );

		// Scroll bar: frames 12 and 13 the up and down arrows, 14 and 15 the same dimmed.
		int[][] bar = new int[16][];
		// Frames 0..11 are 1x1 records that keep the arrows at indexes 12..15.
		for( int i = 0; i < 12; i++ ) bar[i] = new int[] { 1, 1, 0, 0 };
		bar[12] = new int[] { 8, 6, 0, 0 }; bar[13] = new int[] { 8, 6, 8, 0 };
		bar[14] = new int[] { 8, 6, 0, 6 }; bar[15] = new int[] { 8, 6, 8, 6 };
		BufferedImage a = new BufferedImage( 16, 12, BufferedImage.TYPE_INT_ARGB );
		g = a.createGraphics();
		// Row 0 draws the bright arrows, row 1 at y 6 the dimmed ones; each row holds an up
		// triangle at x 0 and a down one at x 8.
		for( int r = 0; r < 2; r++ )
		{
			g.setColor( r == 0 ? new Color( 0xffdc00 ) : new Color( 0x505050 ) );
			g.fillPolygon( new int[] { 0, 4, 8 }, new int[] { 6 * r + 6, 6 * r, 6 * r + 6 }, 3 );
			g.fillPolygon( new int[] { 8, 12, 16 }, new int[] { 6 * r, 6 * r + 6, 6 * r }, 3 );
		}
		ImageIO.write( a, "png", new File( dir, "bar.png" ) );
		write( "bar.bin", records( bar ) );
	}

	/**
	 * Each value is cut to its low byte, so sizes and positions must stay within 0..255.
	 */
	static byte[] records( int[][] r )
	{
		byte[] out = new byte[ r.length * 4 ];
		for( int i = 0; i < r.length; i++ )
			for( int k = 0; k < 4; k++ )
				out[ 4 * i + k ] = (byte)r[i][k];
		return out;
	}

	/**
	 * Silence: menu.wav, 0.1 s of 8 kHz 8-bit PCM; title.mid, one track with no notes.
	 */
	static void sounds() throws Exception
	{
		// 800 samples at 8000 Hz is 0.1 s; RIFF size 36 + n, fmt chunk of 16 bytes: PCM, mono,
		// 8000 Hz, 8000 bytes a second, block 1, 8 bits.
		int n = 800;
		ByteArrayOutputStream w = new ByteArrayOutputStream();
		w.write( "RIFF".getBytes() ); w.write( le( 36 + n, 4 ) ); w.write( "WAVEfmt ".getBytes() );
		w.write( le( 16, 4 ) ); w.write( le( 1, 2 ) ); w.write( le( 1, 2 ) ); w.write( le( 8000, 4 ) );
		w.write( le( 8000, 4 ) ); w.write( le( 1, 2 ) ); w.write( le( 8, 2 ) );
		w.write( "data".getBytes() ); w.write( le( n, 4 ) );
		byte[] silence = new byte[n];
		// 8-bit PCM is unsigned, so 128 is the zero level.
		Arrays.fill( silence, (byte)128 );
		w.write( silence );
		write( "menu.wav", w.toByteArray() );
		// Format 0, one track, 96 ticks to the quarter; the track holds only the end-of-track
		// event after a delta of 0x60.
		write( "title.mid", new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 4, 0x60, (byte)0xFF, 0x2F, 0 } );
	}

	/**
	 * n little-endian bytes of v.
	 */
	static byte[] le( int v, int n )
	{
		byte[] b = new byte[n];
		for( int i = 0; i < n; i++ ) b[i] = (byte)( v >> ( 8 * i ) );
		return b;
	}

	// ---------------------------------------------------------------- menu files
	// Frames every menu holds: a text line, a value text, the bottom panel, an invisible box that
	// carries events, a wrapped text box, the window behind screens 3 and 4, two arrows, and a
	// translucent box.
	static final int F_TEXT = 0, F_VALUE = 1, F_PANEL = 2, F_NULL = 3, F_WRAP = 4, F_WINDOW = 5,
		F_UP = 6, F_DOWN = 7, F_SHADE = 8;
	// Jump targets: a left-aligned and a centred label, a row (event 10, highlighted when
	// selected), an option row (label and value), a wrapped page, a plain row.
	static final int T_LABEL = 0, T_CENTRE = 1, T_ROW = 2, T_OPTION = 3, T_PAGE = 4, T_PLAIN = 5, T_UP = 6, T_DOWN = 7;
	// Texts every screen holds at these indexes.
	static final int TITLE = 0, EMPTY = 1, SELECT = 2, BACK = 3;
	/**
	 * Key numbers for op and reg; they go in the high nibble of the op byte.
	 */
	static final int L = 0, R = 1, U = 2, D = 3, SOFT = 5, FIRE = 6;

	/**
	 * Collects one screen's sprites, items and texts; write lays them out as the .bin file and
	 * five .txb files.
	 */
	static class Menu
	{
		/**
		 * Each entry is three zero-terminated strings: picture, palette table, frame info.
		 */
		List<byte[]> sprites = new ArrayList<>();
		/**
		 * Keyed by item index; gaps are allowed and filled in by write.
		 */
		TreeMap<Integer, byte[]> items = new TreeMap<>();
		TreeMap<Integer, String[][]> texts = new TreeMap<>();
		/**
		 * Index of the first item shown, written into byte 16 of the header; 0 unless set.
		 */
		int start;

		void sprite( String path, String table, String info ) throws Exception
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// An empty string gives just its terminator.
			for( String s : new String[] { path, table, info } ) { b.write( s.getBytes( "ISO-8859-1" ) ); b.write( 0 ); }
			sprites.add( b.toByteArray() );
		}

		/**
		 * One text in the five languages; lines are split at '|'.
		 */
		void text( int index, String en, String fr, String it, String de, String es )
		{
			String[] all = { en, fr, it, de, es };
			String[][] t = new String[5][];
			// split with -1 keeps trailing empty lines; an empty text gives zero lines rather than
			// one empty line. "Off|On" gives two.
			for( int i = 0; i < 5; i++ ) t[i] = all[i].isEmpty() ? new String[0] : all[i].split( "\\|", -1 );
			texts.put( index, t );
		}

		void write( int id ) throws Exception
		{
			// Ids 1..4 give menu01.bin and menu01_en.txb to menu04.
			String name = "menu0" + id;
			for( int lang = 0; lang < 5; lang++ )
				MakeResources.write( name + "_" + LANGS[lang] + ".txb", textFile( lang ) );

			// Order must match F_TEXT .. F_SHADE, since nodes name frames by those indexes; the
			// last box passes alpha 96, the translucent one, against 255 for the others.
			byte[][] frames = {
				{ 7, 1, (byte)200, 14, 0, 0, 0, 0, 0 },
				{ 7, 1, 100, 14, 0, 0, 0, 0, 0 },
				box( 1, 240, 20, 0x202830, 0x8090c0, 0, 0, 255 ),
				box( 0, 1, 1, 0, 0, 0, 0, 255 ),
				{ 8, 1, (byte)200, (byte)150, 0, 0, 0, 0, 0 },
				box( 5, 220, 276, 0x182840, 0xd0a020, 0x000000, 0x84, 255 ),
				{ 1, 0, 2, 12, 0 },
				{ 1, 0, 2, 13, 0 },
				box( 1, 200, 190, 0x305080, 0x8090c0, 0, 0, 96 ) };
			// Order must match T_LABEL .. T_DOWN. T_PAGE pairs the wrapped text with an invisible
			// F_NULL leaf at x 202 carrying 33 << 2, the scroll-bar event.
			byte[][] targets = {
				target( patches(), leaf( 0, 0, 160, 14, F_TEXT, 0 ) ),
				target( patches(), leaf( 0, 0, 200, 14, F_TEXT, 2 ) ),
				target( patches( set( F_TEXT, 7, 1 ) ), leaf( 0, 0, 160, 14, F_TEXT, 40 ) ),
				target( patches( set( F_TEXT, 7, 1 ), set( F_VALUE, 7, 1 ) ),
					group( 0, 0, 0, 0, -1, leaf( 0, 0, 160, 14, F_TEXT, 40 ), leaf( 0, 0, 160, 14, F_VALUE, 1 ) ) ),
				target( patches(), group( 0, 0, 0, 0, -1, leaf( 0, 0, 196, 96, F_WRAP, 0 ),
					leaf( 202, 0, 10, 96, F_NULL, 33 << 2 ) ) ),
				target( patches( set( F_TEXT, 7, 1 ) ), leaf( 0, 0, 160, 14, F_TEXT, 0 ) ),
				target( patches(), leaf( 0, 0, 8, 6, F_UP, 0 ) ),
				target( patches(), leaf( 0, 0, 8, 6, F_DOWN, 0 ) ) };

			Bytes out = new Bytes();
			// 18 header bytes, left zero and filled through put16 once the section offsets are
			// known.
			out.pad( 18 );
			int spriteList = out.size();
			// Counts are single bytes, so at most 255 sprites or items.
			out.b( sprites.size() );
			for( byte[] s : sprites ) out.w( s );
			int itemTable = out.size();
			// A missing index points at the first item's data: menu 3 has items 0, 2, 6, 7, 8, 9
			// and 12, so count is 13 and 1, 3, 4, 5, 10 and 11 all lead to item 0.
			int count = items.lastKey() + 1;
			out.b( count );
			int tablePos = out.size();
			out.pad( 2 * count );
			int[] at = new int[ count ];
			// Offsets are 16 bits, which the 64 KB buffer matches.
			for( int i : items.keySet() ) { at[i] = out.size(); out.w( items.get( i ) ); }
			for( int i = 0; i < count; i++ ) out.put16( tablePos + 2 * i, at[ items.containsKey( i ) ? i : items.firstKey() ] );
			int jump = out.size();
			out.pad( 2 * targets.length );
			// Each target's offset goes into the jump table before its bytes are written.
			for( int t = 0; t < targets.length; t++ ) { out.put16( jump + 2 * t, out.size() ); out.w( targets[t] ); }
			int dataStart = out.size();
			// Frame offsets count from dataStart and begin past their own table: with nine frames
			// the first lies at 18.
			int off = 2 * frames.length;
			for( byte[] f : frames ) { out.s( off ); off += f.length; }
			for( byte[] f : frames ) out.w( f );
			// The font record follows the frame data.
			int dataEnd = out.size();
			// font 0: sprite, line height, height above the baseline, spacing, leading, row flag
			out.w( new byte[] { (byte)fontSprite, (byte)fontHeight, (byte)fontAscent, 0, 2, 0 } );
			// Header: item table at 2, jump table at 4, frame data from 6 to 8, sprite list at 12.
			out.put16( 2, itemTable );
			out.put16( 4, jump );
			out.put16( 6, dataStart );
			out.put16( 8, dataEnd );
			out.put16( 12, spriteList );
			out.data[16] = (byte)start;
			MakeResources.write( name + ".bin", out.bytes() );
		}

		/**
		 * Index in sprites of the font sheet: menu 2 lists sel first, so its font is sprite 1.
		 */
		int fontSprite;

		byte[] textFile( int lang ) throws Exception
		{
			int count = texts.lastKey() + 1;
			Bytes out = new Bytes();
			// Header: text count, two fixed bytes and two fixed 16-bit values, then a 16-bit
			// offset per text.
			out.s( count ); out.b( 6 ); out.b( 0 ); out.s( 0 ); out.s( 512 );
			int table = out.size();
			out.pad( 2 * count );
			for( int i = 0; i < count; i++ )
			{
				out.put16( table + 2 * i, out.size() );
				// A missing index gets zero lines; each line is written as a 16-bit length and its
				// bytes, so "Off|On" becomes 2, then 3 and "Off", then 2 and "On".
				String[] lines = texts.containsKey( i ) ? texts.get( i )[ lang ] : new String[0];
				out.b( lines.length );
				for( String line : lines )
				{
					// ISO-8859-1 puts each accented letter in one byte, matching the font's
					// 256-entry map; a character outside it becomes '?'.
					byte[] chars = line.getBytes( "ISO-8859-1" );
					out.s( chars.length );
					out.w( chars );
				}
			}
			return out.bytes();
		}
	}

	/**
	 * Fixed 64 KB buffer with little-endian writers; writing past its end throws.
	 */
	static class Bytes
	{
		byte[] data = new byte[ 65536 ];
		int n;
		int size() { return n; }
		void b( int v ) { data[ n++ ] = (byte)v; }
		void s( int v ) { b( v ); b( v >> 8 ); }
		/**
		 * 32 bits, low half first.
		 */
		void i( int v ) { s( v ); s( v >> 16 ); }
		void w( byte[] v ) { for( byte x : v ) b( x ); }
		/**
		 * Skips bytes, which stay 0 until put16 fills them.
		 */
		void pad( int k ) { n += k; }
		void put16( int at, int v ) { data[at] = (byte)v; data[ at + 1 ] = (byte)( v >> 8 ); }
		/**
		 * Only the bytes written so far.
		 */
		byte[] bytes() { return Arrays.copyOf( data, n ); }
	}

	static byte[] cat( byte[]... parts )
	{
		Bytes b = new Bytes();
		for( byte[] p : parts ) b.w( p );
		return b.bytes();
	}

	/**
	 * Kind 5 record: flags, width and height as single bytes, fill, border and shadow as RGB
	 * bytes, then radius and alpha.
	 */
	static byte[] box( int flags, int w, int h, int fill, int border, int shadow, int radius, int alpha )
	{
		return new byte[] { 5, (byte)flags, (byte)w, (byte)h, (byte)( fill >> 16 ), (byte)( fill >> 8 ), (byte)fill,
			(byte)( border >> 16 ), (byte)( border >> 8 ), (byte)border,
			(byte)( shadow >> 16 ), (byte)( shadow >> 8 ), (byte)shadow, (byte)radius, (byte)alpha };
	}

	/**
	 * Node header of 9 bytes: kind, then x, y, w, h as 16-bit values.
	 */
	static byte[] head( int kind, int x, int y, int w, int h )
	{
		Bytes b = new Bytes();
		b.b( kind ); b.s( x ); b.s( y ); b.s( w ); b.s( h );
		return b.bytes();
	}

	/**
	 * Kind 2 node drawing one frame; callers also put an event number shifted left by 2 in the
	 * last byte (22 << 2, 33 << 2).
	 */
	static byte[] leaf( int x, int y, int w, int h, int frame, int alpha )
	{
		return cat( head( 2, x, y, w, h ), new byte[] { (byte)frame, (byte)alpha } );
	}

	/**
	 * Kind 0x80 when the group has a frame of its own, which is written after the child count; 0
	 * otherwise. The window of screens 3 and 4 is such a group with no children.
	 */
	static byte[] group( int x, int y, int w, int h, int frame, byte[]... children )
	{
		Bytes b = new Bytes();
		b.w( head( frame >= 0 ? 0x80 : 0, x, y, w, h ) );
		b.b( children.length );
		if( frame >= 0 ) b.b( frame );
		for( byte[] c : children ) b.w( c );
		return b.bytes();
	}

	static byte[] target( byte[] patches, byte[] node )
	{
		// A 0 byte, the patches, then the node they are applied to.
		return cat( new byte[] { 0 }, patches, node );
	}

	static byte[] patches( byte[]... p )
	{
		// A count byte, so at most 255 patches, then the patches back to back.
		return cat( new byte[] { (byte)p.length }, cat( p ) );
	}

	/**
	 * Writes values into bytes from `at` of a frame record.
	 */
	static byte[] set( int frame, int at, int... values )
	{
		Bytes b = new Bytes();
		b.b( frame ); b.b( at - 1 ); b.b( values.length );
		for( int v : values ) b.b( v );
		return b.bytes();
	}

	/**
	 * Writes the low byte of a flag into byte `at` of a frame record.
	 */
	static byte[] fromFlag( int frame, int at, int flag )
	{
		// 0x81 sits where set puts its count and marks the value as read from the flag.
		return new byte[] { (byte)frame, (byte)( at - 1 ), (byte)0x81, (byte)flag };
	}

	/**
	 * A static text: text index and line, through a label target.
	 */
	static byte[] label( int x, int y, int target, int text, int line, byte[]... more )
	{
		// The first patch covers bytes 4 and 5; the fromFlag patches callers add at byte 5 target
		// the same line byte.
		byte[][] all = new byte[ more.length + 1 ][];
		all[0] = set( F_TEXT, 4, text, line );
		System.arraycopy( more, 0, all, 1, more.length );
		// Kind 3 node of zero size naming a jump target.
		return cat( head( 3, x, y, 0, 0 ), new byte[] { (byte)target }, patches( all ) );
	}

	/**
	 * A selectable entry: its patches, the packed word (up and down steps, action) and its ops.
	 */
	static byte[] entry( int x, int y, int target, byte[] patches, int up, int down, int action, byte[]... ops )
	{
		// Kind 0x83 node: target, patches, the packed word, then its ops.
		Bytes b = new Bytes();
		b.w( head( 0x83, x, y, 0, 0 ) );
		b.b( target );
		b.w( patches );
		// Steps are 6 bits, so -1 becomes 63: up -1, down 1, action 31 gives 0x1F00007F.
		b.i( ( up & 0x3f ) | ( down & 0x3f ) << 6 | action << 24 );
		byte[] o = cat( ops );
		// A length byte, so at most 255 bytes of ops.
		b.b( o.length );
		b.w( o );
		return b.bytes();
	}

	static byte[] op( int key, int kind, int value )
	{
		// op(FIRE, 1, 4) gives { 0x61, 4 }. In the builders kind 1 carries an item index, as in
		// toMain, toPause and toEnd.
		return new byte[] { (byte)( key << 4 | kind ), (byte)value };
	}

	static byte[] reg( int key, int register, int value )
	{
		// Kind 9, value byte then register: reg(FIRE, 30, 2) stores 2 into registers[30].
		return new byte[] { (byte)( key << 4 | 9 ), (byte)value, (byte)register };
	}

	/**
	 * A column of entries from y, 28 pixels apart; each row is { text, line, ops.. } or a full
	 * entry already built.
	 */
	static byte[][] column( int x, int y, int target, int action, Object[]... rows )
	{
		return column( x, y, 28, target, action, rows );
	}

	static byte[][] column( int x, int y, int step, int target, int action, Object[]... rows )
	{
		byte[][] out = new byte[ rows.length ][];
		for( int i = 0; i < rows.length; i++ )
		{
			Object[] r = rows[i];
			// r[0] and r[1] are text and line; everything after them is an op.
			byte[][] ops = new byte[ r.length - 2 ][];
			for( int k = 2; k < r.length; k++ ) ops[ k - 2 ] = (byte[])r[k];
			// The first row's up step and the last row's down step are 0, so the selection stops
			// at both ends.
			out[i] = entry( x, y + step * i, target, patches( set( F_TEXT, 4, (Integer)r[0], (Integer)r[1] ) ),
				i > 0 ? -1 : 0, i < rows.length - 1 ? 1 : 0, action, ops );
		}
		return out;
	}

	/**
	 * An arrow shown only while its flag says there is more.
	 */
	static byte[] arrow( int x, int y, int target, int frame, int flag )
	{
		// Only the fromFlag patch: the flag's low byte goes into byte 1 of the arrow's frame.
		return cat( head( 3, x, y, 0, 0 ), new byte[] { (byte)target }, patches( fromFlag( frame, 1, flag ) ) );
	}

	static Object[] row( int text, int line, byte[]... ops )
	{
		Object[] r = new Object[ ops.length + 2 ];
		r[0] = text; r[1] = line;
		System.arraycopy( ops, 0, r, 2, ops.length );
		return r;
	}

	/**
	 * An item: soft-key labels, the number of entries, the palette (flag, mode, register or value),
	 * the row window (none, or { max, view height, row y.. }) and the nodes.
	 */
	static byte[] item( int left, int right, int viewSize, int[][] palette, int[] window, byte[] root )
	{
		Bytes b = new Bytes();
		// Soft-key text indexes, the F_PANEL frame, viewSize, then the palette's byte length, 6
		// per entry.
		b.w( new byte[] { 0, 0, (byte)left, (byte)right, F_PANEL, 0x34, (byte)viewSize, (byte)( palette.length * 6 ) } );
		// Each entry: flag, mode, then a 32-bit register or value.
		for( int[] p : palette ) { b.b( p[0] ); b.b( p[1] ); b.i( p[2] ); }
		b.s( 0 );
		b.b( 0 );
		// Window: a length byte of 0, or 1 + 2 per row value, the max byte and 16-bit values; { 0,
		// 120 } gives 3, 0, 120.
		if( window == null ) b.b( 0 );
		else
		{
			b.b( 1 + 2 * ( window.length - 1 ) );
			b.b( window[0] );
			for( int k = 1; k < window.length; k++ ) b.s( window[k] );
		}
		b.w( root );
		return b.bytes();
	}

	/**
	 * The item's top node; parts are nodes or arrays of nodes.
	 */
	static byte[] root( int frame, Object... parts )
	{
		List<byte[]> nodes = new ArrayList<>();
		for( Object p : parts )
			if( p instanceof byte[] ) nodes.add( (byte[])p );
			else nodes.addAll( Arrays.asList( (byte[][])p ) );
		// Full-screen group; frame -1 gives it no frame of its own.
		return group( 0, 0, 240, 320, frame, nodes.toArray( new byte[0][] ) );
	}

	static byte[][] join( byte[]... parts )
	{
		// Just the varargs array, for passing several nodes where one part is expected.
		return parts;
	}

	static byte[][] plus( byte[][] a, byte[]... b )
	{
		// Copies a, then appends b.
		byte[][] out = Arrays.copyOf( a, a.length + b.length );
		System.arraycopy( b, 0, out, a.length, b.length );
		return out;
	}

	static byte[][] plus( byte[] a, byte[][] b )
	{
		return plus( new byte[][] { a }, b );
	}

	// Options: flag 0 sound (registers[1]), 1 vibration ([2]), 2 language ([0]), 3 and 4 the two
	// game options ([3], [4]). Bit 6 binds a flag to its register, bit 7 wraps, low bits the limit:
	// the language wraps round, the others stop at off (left) and on (right).
	static final int[][] OPTIONS = { { 0, 0x42, 1 }, { 1, 0x42, 2 }, { 2, 0xC5, 0 }, { 3, 0x42, 3 }, { 4, 0x42, 4 } };

	static byte[] option( int y, int name, int values, int flag, int up, int down, int action, byte[]... more )
	{
		// LEFT and RIGHT run kinds 5 and 4 on the flag, then any extra ops such as the soft key
		// back.
		byte[][] ops = plus( new byte[][] { op( L, 5, flag ), op( R, 4, flag ) }, more );
		// The value text index goes to byte 4 and the flag's low byte to byte 5, picking the line:
		// 0 gives Off, 1 gives On.
		return entry( 40, y, T_OPTION, patches( set( F_TEXT, 4, name, 0 ), set( F_VALUE, 4, values ), fromFlag( F_VALUE, 5, flag ) ),
			up, down, action, ops );
	}

	/**
	 * The options item of screens 1, 3 and 4 (actions 31, 32, 34, 35): language, sound,
	 * vibration, the two game options; the right soft key stores them and goes back to item `back`.
	 */
	static byte[] optionsItem( Menu m, int title, int y, int back, byte[]... behind )
	{
		// Texts 40..47 land in the calling menu; 46 is left free here and menu 1 puts Locked
		// there.
		m.text( 40, "Language", "Langue", "Lingua", "Sprache", "Idioma" );
		m.text( 41, "English|Français|Italiano|Deutsch|Español", "English|Français|Italiano|Deutsch|Español",
			"English|Français|Italiano|Deutsch|Español", "English|Français|Italiano|Deutsch|Español", "English|Français|Italiano|Deutsch|Español" );
		m.text( 42, "Sound", "Son", "Suono", "Ton", "Sonido" );
		m.text( 43, "Off|On", "Non|Oui", "No|Sì", "Aus|An", "No|Sí" );
		m.text( 44, "Vibration", "Vibreur", "Vibrazione", "Vibration", "Vibración" );
		m.text( 45, "Effects", "Effets", "Effetti", "Effekte", "Efectos" );
		m.text( 47, "Hints", "Conseils", "Suggerimenti", "Tipps", "Pistas" );
		// Soft-key op of kind 0 with the item to return to.
		byte[] toBack = op( SOFT, 0, back );
		// In PauseTest three DOWN presses from Language reach Effects (flag 3), and LEFT turns the
		// effects off before the soft key stores them.
		return item( SELECT, BACK, 5, OPTIONS, null, root( -1, behind,
			label( 20, y, T_CENTRE, title, 0 ),
			option( y + 40, 40, 41, 2, 0, 1, 255, toBack ),
			option( y + 68, 42, 43, 0, -1, 1, 31, toBack ),
			option( y + 96, 44, 43, 1, -1, 1, 32, toBack ),
			option( y + 124, 45, 43, 3, -1, 1, 34, toBack ),
			option( y + 152, 47, 43, 4, -1, 0, 35, toBack ) ) );
	}

	static void common( Menu m, String en, String fr, String it, String de, String es )
	{
		// TITLE..BACK are 0..3, so each screen's own texts start at 4.
		m.text( TITLE, en, fr, it, de, es );
		m.text( EMPTY, "", "", "", "", "" );
		m.text( SELECT, "Select", "Choisir", "Scegli", "Wählen", "Elegir" );
		m.text( BACK, "Back", "Retour", "Indietro", "Zurück", "Volver" );
	}

	static byte[] selector()
	{
		// Invisible F_NULL leaf that carries event 22 << 2.
		return leaf( 0, 0, 1, 1, F_NULL, 22 << 2 );
	}

	// ---------------------------------------------------------------- screen 1: main menu
	static void menu1() throws Exception
	{
		Menu m = new Menu();
		// Sprite 0 is the font, sprite 1 the selector.
		m.sprite( "/font.png", "/font_pal.bin", "/font.bin" );
		m.sprite( "/sel.png", "", "/sel.bin" );
		common( m, "MAIN MENU", "MENU PRINCIPAL", "MENU PRINCIPALE", "HAUPTMENÜ", "MENÚ PRINCIPAL" );
		m.text( 4, "Continue", "Continuer", "Continua", "Weiter", "Continuar" );
		m.text( 5, "New game", "Nouvelle partie", "Nuova partita", "Neues Spiel", "Nueva partida" );
		m.text( 6, "Levels", "Niveaux", "Livelli", "Level", "Niveles" );
		m.text( 7, "Extras", "Bonus", "Extra", "Extras", "Extras" );
		m.text( 8, "Options", "Options", "Opzioni", "Optionen", "Opciones" );
		m.text( 9, "Exit", "Quitter", "Esci", "Beenden", "Salir" );
		m.text( 10, "Game complete", "Partie terminée", "Partita finita", "Spiel beendet", "Partida completa" );
		m.text( 11, "Slot D", "Emplacement D", "Slot D", "Platz D", "Ranura D" );
		m.text( 12, "Slot B", "Emplacement B", "Slot B", "Platz B", "Ranura B" );
		m.text( 13, "Slot C", "Emplacement C", "Slot C", "Platz C", "Ranura C" );
		m.text( 14, "Slot A", "Emplacement A", "Slot A", "Platz A", "Ranura A" );
		m.text( 15, "Level 1|Level 2|Level 3|Level 4|Locked", "Niveau 1|Niveau 2|Niveau 3|Niveau 4|Fermé",
			"Livello 1|Livello 2|Livello 3|Livello 4|Chiuso", "Level 1|Level 2|Level 3|Level 4|Gesperrt",
			"Nivel 1|Nivel 2|Nivel 3|Nivel 4|Cerrado" );
		m.text( 16, "Best time", "Meilleur temps", "Tempo migliore", "Bestzeit", "Mejor tiempo" );
		m.text( 17, "Play", "Jouer", "Gioca", "Spielen", "Jugar" );
		m.text( 18, "Practice", "Entraînement", "Allenamento", "Training", "Práctica" );
		m.text( 19, "Time trial", "Contre la montre", "A tempo", "Zeitfahren", "Contrarreloj" );
		m.text( 20, "Challenge A", "Défi A", "Sfida A", "Aufgabe A", "Desafío A" );
		m.text( 21, "Challenge B", "Défi B", "Sfida B", "Aufgabe B", "Desafío B" );
		m.text( 22, "Slots", "Emplacements", "Slot", "Plätze", "Ranuras" );
		m.text( 23, "More extras", "Autres bonus", "Altri extra", "Weitere Extras", "Más extras" );
		m.text( 46, "Locked", "Fermé", "Chiuso", "Gesperrt", "Cerrado" );
		// The translucent F_SHADE box at 20,90, 200 by 160, over mbg.png's inner rectangle, drawn
		// with the selector.
		byte[][] sel = { leaf( 20, 90, 200, 160, F_SHADE, 0 ), selector() };
		byte[] toMain = op( SOFT, 1, 0 );
		// FIRE kind 1 opens an item (4 slots, 17 levels, 5 options); kind 6 passes a command, and
		// QuitTest's fifth row, command 1, ends the MIDlet.
		Object[] newGame = row( 5, 0, op( FIRE, 1, 4 ) );
		Object[] levels = row( 6, 0, op( FIRE, 1, 17 ) );
		Object[] extras = row( 7, 0, op( FIRE, 6, 13 ) );
		Object[] options = row( 8, 0, op( FIRE, 1, 5 ) );
		Object[] exit = row( 9, 0, op( FIRE, 6, 1 ) );

		// Item 0 has no Continue row; viewSize 5 is its count of rows.
		m.items.put( 0, item( SELECT, EMPTY, 5, new int[0][], null, root( -1, sel,
			join( label( 20, 40, T_CENTRE, TITLE, 0 ) ),
			column( 40, 100, T_ROW, 255, newGame, levels, extras, options, exit ) ) ) );
		byte[][] withSave = column( 40, 100, T_ROW, 255, row( 4, 0 ), newGame, levels, extras, options, exit );
		// Continue replaces the built first row with one of action 36 and no ops, keeping its down
		// step of 1.
		withSave[0] = entry( 40, 100, T_ROW, patches( set( F_TEXT, 4, 4, 0 ) ), 0, 1, 36 );
		m.items.put( 1, item( SELECT, EMPTY, 6, new int[0][], null, root( -1, sel,
			plus( label( 20, 40, T_CENTRE, TITLE, 0 ), withSave ) ) ) );
		// The two labels show message rows 0 and 1 (text 255).
		m.items.put( 2, item( SELECT, BACK, 1, new int[0][], null, root( -1, sel,
			label( 20, 40, T_CENTRE, 4, 0 ),
			label( 40, 100, T_LABEL, 255, 0 ),
			label( 40, 128, T_LABEL, 255, 1 ),
			entry( 40, 184, T_ROW, patches( set( F_TEXT, 4, 4, 0 ) ), 0, 0, 255, op( FIRE, 6, 2 ), toMain ) ) ) );
		m.items.put( 3, item( SELECT, BACK, 1, new int[0][], null, root( -1, sel,
			label( 20, 40, T_CENTRE, 10, 0 ),
			entry( 40, 100, T_ROW, patches( set( F_TEXT, 4, 5, 0 ) ), 0, 0, 255, op( FIRE, 1, 4 ), toMain ) ) ) );
		m.items.put( 4, item( SELECT, BACK, 4, new int[0][], null, root( -1, sel,
			plus( label( 20, 40, T_CENTRE, 5, 0 ),
			column( 40, 100, T_ROW, 255, row( 14, 0, op( FIRE, 6, 5 ), toMain ), row( 12, 0, op( FIRE, 6, 4 ), toMain ),
				row( 13, 0, op( FIRE, 6, 6 ), toMain ), row( 11, 0, op( FIRE, 6, 3 ), toMain ) ) ) ) ) );
		m.items.put( 5, optionsItem( m, 8, 40, 0, sel ) );
		m.items.put( 13, item( SELECT, BACK, 3, new int[0][], null, root( -1, sel,
			plus( label( 20, 40, T_CENTRE, 7, 0 ),
			column( 40, 100, T_ROW, 255, row( 20, 0, op( FIRE, 6, 7 ), toMain ), row( 21, 0, op( FIRE, 6, 8 ), toMain ),
				row( 22, 0, op( FIRE, 1, 14 ), toMain ) ) ) ) ) );
		m.items.put( 16, item( SELECT, BACK, 1, new int[0][], null, root( -1, sel,
			label( 20, 40, T_CENTRE, 23, 0 ),
			entry( 40, 100, T_ROW, patches( set( F_TEXT, 4, 22, 0 ) ), 0, 0, 255, op( FIRE, 1, 14 ), toMain ) ) ) );
		// Slots open or closed: flags 10..13 hold the text of each (registers[53..56]).
		int[][] slots = { { 10, 0x40, 53 }, { 11, 0x40, 54 }, { 12, 0x40, 55 }, { 13, 0x40, 56 } };
		byte[][] slotRows = new byte[4][];
		for( int i = 0; i < 4; i++ )
			slotRows[i] = entry( 40, 100 + 28 * i, T_ROW, patches( fromFlag( F_TEXT, 4, 10 + i ) ), i > 0 ? -1 : 0, i < 3 ? 1 : 0, 255,
				op( SOFT, 1, 13 ) );
		m.items.put( 14, item( EMPTY, BACK, 4, slots, null, root( -1, sel, plus( label( 20, 40, T_CENTRE, 22, 0 ), slotRows ) ) ) );
		// Levels open or closed: flags 10..13 hold the line of each (registers[31..34]); FIRE picks
		// the level into registers[30] and asks for its best time (command 10).
		int[][] levels17 = { { 10, 0x40, 31 }, { 11, 0x40, 32 }, { 12, 0x40, 33 }, { 13, 0x40, 34 } };
		byte[][] levelRows = new byte[4][];
		for( int i = 0; i < 4; i++ )
			levelRows[i] = entry( 40, 100 + 28 * i, T_ROW, patches( set( F_TEXT, 4, 15 ), fromFlag( F_TEXT, 5, 10 + i ) ),
				i > 0 ? -1 : 0, i < 3 ? 1 : 0, 255, reg( FIRE, 30, i ), op( FIRE, 6, 10 ), toMain );
		m.items.put( 17, item( SELECT, BACK, 4, levels17, null, root( -1, sel, plus( label( 20, 40, T_CENTRE, 6, 0 ), levelRows ) ) ) );
		// The chosen level's best time (message row 0, written by formatTime) and how to play it.
		byte[] toLevels = op( SOFT, 1, 17 );
		// The second label is message row 0, where formatTime wrote the best time.
		m.items.put( 18, item( SELECT, BACK, 3, new int[0][], null, root( -1, sel,
			plus( join( label( 20, 40, T_CENTRE, 16, 0 ), label( 20, 64, T_CENTRE, 255, 0 ) ),
			column( 40, 128, T_ROW, 255, row( 17, 0, op( FIRE, 6, 12 ), toLevels ), row( 18, 0, op( FIRE, 6, 11 ), toLevels ),
				row( 19, 0, op( FIRE, 6, 9 ), toLevels ) ) ) ) ) );
		m.fontSprite = 0;
		m.write( 1 );
	}

	// ---------------------------------------------------------------- screen 2: first-run setup
	static void menu2() throws Exception
	{
		Menu m = new Menu();
		// Sprite order is reversed here, hence fontSprite 1.
		m.sprite( "/sel.png", "", "/sel.bin" );
		m.sprite( "/font.png", "/font_pal.bin", "/font.bin" );
		common( m, "SETUP", "CONFIGURATION", "IMPOSTAZIONI", "EINRICHTUNG", "CONFIGURACIÓN" );
		m.text( 4, "Language", "Langue", "Lingua", "Sprache", "Idioma" );
		m.text( 5, "English", "Français", "Italiano", "Deutsch", "Español" );
		m.text( 6, "Sound", "Son", "Suono", "Ton", "Sonido" );
		m.text( 7, "Off|On", "Non|Oui", "No|Sì", "Aus|An", "No|Sí" );
		m.text( 8, "OK", "OK", "OK", "OK", "OK" );
		// Flag 0 is sound, bound to registers[1]; flag 2 is language, bound to registers[0],
		// wrapping after 5 values.
		int[][] palette = { { 0, 0x42, 1 }, { 2, 0xC5, 0 } };
		// Changing the language stores it and enters item 0 again, which saves and reloads the texts.
		byte[] language = entry( 40, 100, T_OPTION, patches( set( F_TEXT, 4, 4, 0 ), set( F_VALUE, 4, 5, 0 ) ), 0, 1, 255,
			op( L, 5, 2 ), op( L, 0, 0 ), op( R, 4, 2 ), op( R, 0, 0 ) );
		byte[] sound = entry( 40, 128, T_OPTION, patches( set( F_TEXT, 4, 6, 0 ), set( F_VALUE, 4, 7 ), fromFlag( F_VALUE, 5, 0 ) ),
			-1, 1, 255, op( L, 5, 0 ), op( R, 4, 0 ) );
		// Command 0 follows the item-0 op; SetupTest shows OK saving both registers and opening
		// screen 1.
		byte[] ok = entry( 40, 156, T_ROW, patches( set( F_TEXT, 4, 8, 0 ) ), -1, 0, 255, op( FIRE, 0, 0 ), op( FIRE, 6, 0 ) );
		m.items.put( 0, item( SELECT, EMPTY, 3, palette, null, root( -1, selector(),
			label( 20, 40, T_CENTRE, TITLE, 0 ), language, sound, ok ) ) );
		m.fontSprite = 1;
		m.write( 2 );
	}

	// ---------------------------------------------------------------- screen 3: pause
	static void menu3() throws Exception
	{
		Menu m = new Menu();
		m.sprite( "/font.png", "/font_pal.bin", "/font.bin" );
		// An empty sprite entry keeps the scroll bar at index 2.
		m.sprite( "", "", "" );
		m.sprite( "/bar.png", "", "/bar.bin" );
		// Screen 3 opens on item 12.
		m.start = 12;
		common( m, "PAUSE", "PAUSE", "PAUSA", "PAUSE", "PAUSA" );
		m.text( 4, "Resume", "Reprendre", "Riprendi", "Fortsetzen", "Reanudar" );
		m.text( 5, "Items", "Objets", "Oggetti", "Gegenstände", "Objetos" );
		m.text( 6, "Help", "Aide", "Aiuto", "Hilfe", "Ayuda" );
		m.text( 7, "Story", "Histoire", "Storia", "Geschichte", "Historia" );
		m.text( 8, "Options", "Options", "Opzioni", "Optionen", "Opciones" );
		m.text( 9, "Map", "Carte", "Mappa", "Karte", "Mapa" );
		m.text( 10, "Settings", "Réglages", "Regolazioni", "Einstellungen", "Ajustes" );
		m.text( 11, "Close map", "Fermer la carte", "Chiudi mappa", "Karte schließen", "Cerrar mapa" );
		m.text( 12, "Hold", "Attendre", "Attesa", "Warten", "Esperar" );
		m.text( 13, "Main menu", "Menu principal", "Menu principale", "Hauptmenü", "Menú principal" );
		m.text( 14, "Slot game|Level game", "Partie|Niveau", "Partita|Livello", "Spiel|Level", "Partida|Nivel" );
		m.text( 15, "Choose item", "Choisir un objet", "Scegli oggetto", "Gegenstand wählen", "Elegir objeto" );
		m.text( 16, "The stage is on hold.", "L'étape attend.", "La tappa è in attesa.", "Die Etappe wartet.", "La etapa espera." );
		m.text( 17, "Examine|Use|Choose", "Examiner|Utiliser|Choisir", "Esamina|Usa|Scegli", "Ansehen|Benutzen|Wählen",
			"Examinar|Usar|Elegir" );
		m.text( 18, "Left examine, right use", "Gauche examiner, droite utiliser", "Sinistra esamina, destra usa",
			"Links ansehen, rechts benutzen", "Izquierda examinar, derecha usar" );
		m.text( 19, "Finish this choice first.", "Finissez ce choix.", "Prima finisci la scelta.", "Erst diese Wahl beenden.",
			"Termina esta elección." );
		m.text( 20, "Torch|Rope|Key|Map piece|Idol|Coin|Lamp oil|Medkit|Old note|Gem",
			"Torche|Corde|Clé|Morceau de carte|Idole|Pièce|Huile|Trousse|Vieux mot|Gemme",
			"Torcia|Corda|Chiave|Pezzo di mappa|Idolo|Moneta|Olio|Kit medico|Vecchio biglietto|Gemma",
			"Fackel|Seil|Schlüssel|Kartenteil|Idol|Münze|Lampenöl|Verbandskasten|Alte Notiz|Edelstein",
			"Antorcha|Cuerda|Llave|Trozo de mapa|Ídolo|Moneda|Aceite|Botiquín|Nota vieja|Gema" );
		m.text( 21, "List", "Liste", "Lista", "Liste", "Lista" );
		m.text( 22, "Examine mode", "Mode examen", "Modo esame", "Ansehen", "Modo examinar" );
		m.text( 23, "Move with the arrows, jump with FIRE. Open this menu with the right soft key at any time. "
			+ "Items you find go to your bag; examine them, use them, or choose one to carry into the next stage.\\"
			+ "Clear the stage to open new levels and slots.",
			"Déplacez-vous avec les flèches, sautez avec FEU. Ouvrez ce menu avec la touche droite à tout moment. "
			+ "Les objets trouvés vont dans le sac : examinez-les, utilisez-les, ou choisissez-en un pour l'étape suivante.\\"
			+ "Finissez l'étape pour ouvrir niveaux et emplacements.",
			"Muoviti con le frecce, salta con FUOCO. Apri questo menu con il tasto destro in ogni momento. "
			+ "Gli oggetti trovati vanno nella borsa: esaminali, usali o scegline uno per la tappa successiva.\\"
			+ "Finisci la tappa per aprire livelli e slot.",
			"Bewege dich mit den Pfeilen, springe mit FEUER. Öffne dieses Menü jederzeit mit der rechten Taste. "
			+ "Gefundene Gegenstände kommen in die Tasche: ansehen, benutzen oder einen für die nächste Etappe wählen.\\"
			+ "Beende die Etappe, um Level und Plätze zu öffnen.",
			"Muévete con las flechas, salta con FUEGO. Abre este menú con la tecla derecha en cualquier momento. "
			+ "Los objetos encontrados van a la bolsa: examínalos, úsalos o elige uno para la siguiente etapa.\\"
			+ "Termina la etapa para abrir niveles y ranuras." );
		m.text( 24, "Eight tombs lie under the desert, each sealed by the one before. The last explorer to try them left "
			+ "only a map torn in four and a note: the idol opens the way, the lamp keeps the dark away.",
			"Huit tombeaux dorment sous le désert, chacun scellé par le précédent. Le dernier explorateur n'a laissé "
			+ "qu'une carte déchirée en quatre et un mot : l'idole ouvre la voie, la lampe chasse le noir.",
			"Otto tombe giacciono sotto il deserto, ognuna sigillata dalla precedente. L'ultimo esploratore ha lasciato "
			+ "solo una mappa strappata in quattro e un biglietto: l'idolo apre la via, la lampada tiene lontano il buio.",
			"Acht Gräber liegen unter der Wüste, jedes vom vorigen versiegelt. Der letzte Forscher hinterließ nur "
			+ "eine in vier Teile zerrissene Karte und eine Notiz: Das Idol öffnet den Weg, die Lampe hält das Dunkel fern.",
			"Ocho tumbas yacen bajo el desierto, cada una sellada por la anterior. El último explorador solo dejó "
			+ "un mapa roto en cuatro y una nota: el ídolo abre el camino, la lámpara aleja la oscuridad." );
		// The window group has its own F_WINDOW frame and no children.
		byte[] window = group( 10, 10, 220, 276, F_WINDOW );
		byte[] toPause = op( SOFT, 1, 12 );

		// 12: the pause menu; flag 0 is GameCanvas.mode, the kind of game.
		m.items.put( 12, item( SELECT, EMPTY, 11, new int[0][], null, root( -1, window,
			plus( join( label( 20, 16, T_CENTRE, TITLE, 0 ), label( 20, 32, T_CENTRE, 14, 0, fromFlag( F_TEXT, 5, 0 ) ) ),
			column( 40, 52, 21, T_PLAIN, 255, row( 4, 0, op( FIRE, 6, 0 ) ), row( 5, 0, op( FIRE, 6, 6 ) ),
				row( 15, 0, op( FIRE, 6, 11 ) ), row( 6, 0, op( FIRE, 1, 6 ) ), row( 7, 0, op( FIRE, 1, 7 ) ),
				row( 8, 0, op( FIRE, 1, 2 ) ), row( 9, 0, op( FIRE, 6, 2 ) ), row( 10, 0, op( FIRE, 6, 3 ) ),
				row( 11, 0, op( FIRE, 6, 4 ) ), row( 12, 0, op( FIRE, 6, 5 ) ), row( 13, 0, op( FIRE, 6, 1 ) ) ) ) ) ) );
		m.items.put( 0, item( SELECT, EMPTY, 1, new int[0][], null, root( -1, window,
			label( 20, 40, T_CENTRE, 16, 0 ),
			entry( 40, 100, T_PLAIN, patches( set( F_TEXT, 4, 4, 0 ) ), 0, 0, 255, op( FIRE, 6, 0 ) ) ) ) );
		// Its soft key returns to the pause menu, item 12.
		m.items.put( 2, optionsItem( m, 8, 30, 12, window ) );
		// 6 and 7: pages that type themselves out, with the scroll bar (event 33) and arrows.
		for( int page = 6; page <= 7; page++ )
			m.items.put( page, item( EMPTY, BACK, 0, new int[0][], null, root( -1, window,
				label( 20, 20, T_CENTRE, page, 0 ),
				entry( 20, 50, T_PAGE, patches( set( F_WRAP, 4, page == 6 ? 23 : 24, 0 ) ), 0, 0, 255, toPause ) ) ) );
		// 9: the stage's items (message rows written by refreshItems), five at a time; the mode is
		// registers[24]. Action 36 scrolls the list at its ends; flags 251 and 252 show the arrows.
		byte[][] list = new byte[5][];
		// Five rows 24 pixels apart from y 76, message rows 0..4; FIRE sends command 10, LEFT 8,
		// RIGHT 9.
		for( int i = 0; i < 5; i++ )
			list[i] = entry( 40, 76 + 24 * i, T_PLAIN, patches( set( F_TEXT, 4, 255, i ) ), i > 0 ? -1 : 0, i < 4 ? 1 : 0, 36,
				op( FIRE, 6, 10 ), op( L, 6, 8 ), op( R, 6, 9 ), toPause );
		// Flag 0 is bound to registers[24]; window { 0, 120 }.
		m.items.put( 9, item( SELECT, BACK, 5, new int[][] { { 0, 0x40, 24 } }, new int[] { 0, 120 }, root( -1, window,
			plus( join( label( 20, 20, T_CENTRE, 17, 0, fromFlag( F_TEXT, 5, 0 ) ), label( 20, 40, T_CENTRE, 18, 0 ),
				arrow( 116, 66, T_UP, F_UP, 251 ), arrow( 116, 200, T_DOWN, F_DOWN, 252 ) ), list ) ) ) );
		m.items.put( 8, item( SELECT, BACK, 2, new int[0][], null, root( -1, window,
			plus( label( 20, 40, T_CENTRE, 19, 0 ),
			column( 40, 100, T_PLAIN, 255, row( 21, 0, op( FIRE, 6, 7 ), toPause ), row( 22, 0, op( FIRE, 6, 8 ), toPause ) ) ) ) ) );
		m.fontSprite = 0;
		m.write( 3 );
	}

	// ---------------------------------------------------------------- screen 4: stage end
	static void menu4() throws Exception
	{
		Menu m = new Menu();
		m.sprite( "/font.png", "/font_pal.bin", "/font.bin" );
		// Screen 4 opens on item 3.
		m.start = 3;
		common( m, "STAGE END", "FIN D'ÉTAPE", "FINE TAPPA", "ETAPPENENDE", "FIN DE ETAPA" );
		m.text( 4, "Cleared|Failed", "Réussie|Ratée", "Superata|Fallita", "Geschafft|Verloren", "Superada|Fallida" );
		m.text( 5, "Next stage", "Étape suivante", "Tappa seguente", "Nächste Etappe", "Siguiente etapa" );
		m.text( 6, "Retry", "Réessayer", "Riprova", "Nochmal", "Reintentar" );
		m.text( 7, "Slot info", "Infos", "Info", "Info", "Info" );
		m.text( 8, "Options", "Options", "Opzioni", "Optionen", "Opciones" );
		m.text( 9, "Main menu", "Menu principal", "Menu principale", "Hauptmenü", "Menú principal" );
		m.text( 10, "All stages cleared!", "Toutes les étapes!", "Tutte le tappe!", "Alle Etappen!", "¡Todas las etapas!" );
		m.text( 11, "Restart slot", "Recommencer", "Ricomincia", "Neu beginnen", "Reiniciar" );
		m.text( 12, "Show info", "Voir infos", "Mostra info", "Info zeigen", "Ver info" );
		m.text( 13, "Show detail", "Voir détail", "Mostra dettaglio", "Detail zeigen", "Ver detalle" );
		m.text( 18, "Hide and play", "Cacher et jouer", "Nascondi e gioca", "Ausblenden, spielen", "Ocultar y jugar" );
		m.text( 19, "Back to stage", "Retour à l'étape", "Torna alla tappa", "Zur Etappe", "Volver a la etapa" );
		m.text( 20, "Replay", "Rejouer", "Rigioca", "Wiederholen", "Repetir" );
		m.text( 21, "A|B|C|D", "A|B|C|D", "A|B|C|D", "A|B|C|D", "A|B|C|D" );
		m.text( 14, "Slot D", "Emplacement D", "Slot D", "Platz D", "Ranura D" );
		m.text( 15, "Slot B", "Emplacement B", "Slot B", "Platz B", "Ranura B" );
		m.text( 16, "Slot A", "Emplacement A", "Slot A", "Platz A", "Ranura A" );
		m.text( 17, "Slot C", "Emplacement C", "Slot C", "Platz C", "Ranura C" );
		m.text( 28, "Slot D: the deep tombs.", "D : les tombes profondes.", "D: le tombe profonde.", "D: die tiefen Gräber.", "D: las tumbas hondas." );
		m.text( 29, "Slot C: the flooded halls.", "C : les salles inondées.", "C: le sale allagate.", "C: die nassen Hallen.", "C: las salas inundadas." );
		m.text( 30, "Slot B: the sand roads.", "B : les routes de sable.", "B: le strade di sabbia.", "B: die Sandwege.", "B: los caminos de arena." );
		m.text( 31, "Slot A: the first tomb.", "A : le premier tombeau.", "A: la prima tomba.", "A: das erste Grab.", "A: la primera tumba." );
		byte[] window = group( 10, 10, 220, 276, F_WINDOW );
		byte[] toEnd = op( SOFT, 1, 3 );
		// Flags: 5 cleared or failed (registers[51]), 6 the slot's title text (registers[50]), 7 its
		// letter (registers[57]), 8 its description text (registers[52]).
		int[][] palette = { { 5, 0x40, 51 }, { 6, 0x40, 50 }, { 7, 0x40, 57 }, { 8, 0x40, 52 } };
		// The line of text 4 comes from flag 5: StageEndTest's failed stage sets registers[51] to
		// 1, which shows Failed.
		byte[] head = label( 20, 20, T_CENTRE, 4, 0, fromFlag( F_TEXT, 5, 5 ) );
		// The text index comes from flag 6: registers[50] at 15 shows Slot B, and registers[57] at
		// 1 picks line B of text 21.
		byte[] slot = label( 20, 40, T_CENTRE, 0, 0, fromFlag( F_TEXT, 4, 6 ) );
		// Next stage, Retry and Main menu send commands 4, 5 and 1; Slot info and Options open
		// items 6 and 5.
		m.items.put( 3, item( SELECT, EMPTY, 5, palette, null, root( -1, window,
			plus( join( head, slot ),
			column( 40, 80, T_PLAIN, 255, row( 5, 0, op( FIRE, 6, 4 ) ), row( 6, 0, op( FIRE, 6, 5 ) ), row( 7, 0, op( FIRE, 1, 6 ) ),
				row( 8, 0, op( FIRE, 1, 5 ) ), row( 9, 0, op( FIRE, 6, 1 ) ) ) ) ) ) );
		// Description text from flag 8: registers[52] at 30 gives the sand roads line.
		m.items.put( 6, item( SELECT, BACK, 5, palette, null, root( -1, window,
			plus( join( label( 20, 20, T_CENTRE, 21, 0, fromFlag( F_TEXT, 5, 7 ) ), label( 20, 40, T_CENTRE, 0, 0, fromFlag( F_TEXT, 4, 8 ) ) ),
			column( 40, 80, T_PLAIN, 255, row( 12, 0, op( FIRE, 6, 2 ), toEnd ), row( 13, 0, op( FIRE, 6, 7 ), toEnd ),
				row( 18, 0, op( FIRE, 6, 3 ), toEnd ), row( 19, 0, op( FIRE, 6, 0 ), toEnd ), row( 20, 0, op( FIRE, 6, 8 ), toEnd ) ) ) ) ) );
		// Shown once every stage is cleared: Restart slot sends command 6, Main menu command 1.
		m.items.put( 4, item( SELECT, EMPTY, 2, palette, null, root( -1, window,
			plus( join( label( 20, 20, T_CENTRE, 10, 0 ), slot ),
			column( 40, 80, T_PLAIN, 255, row( 11, 0, op( FIRE, 6, 6 ) ), row( 9, 0, op( FIRE, 6, 1 ) ) ) ) ) ) );
		// Its soft key returns to item 3.
		m.items.put( 5, optionsItem( m, 8, 30, 3, window ) );
		m.fontSprite = 0;
		m.write( 4 );
	}
}
