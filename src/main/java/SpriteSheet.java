/*
 * Loads a sprite image, or a numbered image series, together with a frame table from a .bin or
 * .mbn resource, and draws one frame by clipping the screen to the frame's rectangle and shifting
 * the image so its source area lands there. Table rows hold 4 values (width, height, source x,
 * source y) or 6 with signed anchor offsets, stored as unsigned bytes or shorts as the file header
 * chooses. Animation data instead lists, per animation, 7-byte records that draw parts of several
 * images. create must be used to build a sheet, and it returns null when an image fails to load.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	/**
	 * Reads entry 0, the width, of the frame's table row; frameIndex -1 or a single image gives
	 * the whole image width. Rows are 4 values, or 6 with anchor points, and NPC tables start 256
	 * values in, so NPC frame 3 with anchors reads index 256 + 18 = 274. Other types return 0.
	 */
	public final int getFrameWidth( int frameIndex )
	{
		int b = 0;
		if( type == SINGLE_FRAME || frameIndex == -1 )
			return frames[0].getWidth();

		switch( type )
		{
			case BINARY_BYTE: b = 0; break;
			case BINARY_NPC: b = 256; break;
			default: return 0;
		}

		int index = ((flags & ALIGN_POINT) != 0 ) ? 
			(b + frameIndex * 6) :(b + frameIndex * 4);

		if( ( flags & DATA_SHORT_TYPE ) != 0 )
			return frameShorts[ index + 0 ];

		return frameBytes[ index + 0 ] & 0xff;
	}

	/**
	 * Uses the same row lookup as getFrameWidth but reads entry 1, the height.
	 */
	public final int getFrameHeight( int frameIndex )
	{
		int b = 0;
		if( type == SINGLE_FRAME || frameIndex == -1 )
			return frames[0].getHeight();

		switch( type )
		{
			case BINARY_BYTE: b = 0; break;
			case BINARY_NPC: b = 256; break;
			default: return 0;
		}

		int index = ((flags & ALIGN_POINT) != 0 ) ? 
			(b + frameIndex * 6) : (b + frameIndex * 4);

		if( ( flags & DATA_SHORT_TYPE ) != 0 )
			return frameShorts[ index + 1 ];

		return frameBytes[ index + 1 ] & 0xff;
	}
	
	// 建立物件
	public static SpriteSheet create( int type, String filename )
	{
		int flags = 0;
		
		// A mirror request becomes a byte-table sheet. Its ALIGN_POINT bit is added only after
		// loading, at the OR below, because loadData assigns flags outright.
		if( type == SINGLE_FRAME_MIRROR )
		{
			type = BINARY_BYTE;
			flags = ALIGN_POINT;
		}
		
		// 物件初始化
		SpriteSheet ss = new SpriteSheet();
		ss.type = type;
		
		// 載入資料
		if( type == BINARY_BYTE || type == BINARY_WORD || type == BINARY_NPC )
			loadData( ss, filename );

		// 載入圖檔
		try 
		{ 			
			// Only animation data sets frameCount, so multi-image sheets load filename0.png,
			// filename1.png and so on, and every other type uses one filename.png.
			if( ss.frameCount > 1 )
			{
				ss.frames = new Image[ ss.frameCount ];
				
				for( int i = 0; i < ss.frameCount; i++ )
					ss.frames[ i ] = Image.createImage( "/" + filename + i + ".png" );
			}
			else
			{
				ss.frames = new Image[1];
				ss.frames[ 0 ] = Image.createImage( "/" + filename + ".png" );
			}
			
			ss.flags |= flags;
		}
		catch( Exception e ) { ss.frames = null; ss = null; }
		
		return ss;
	}


	/*================================================================
	 *  私有成員
	===================================================================*/
	private SpriteSheet() { frameCount = 0; }
	
	private int type = 0;
	private Image[] frames = null;
	private int frameCount;

	private byte[] frameBytes = null;
	private short[] frameShorts = null;

	private int flags  = 0;

	public final void draw( Graphics g, int x, int y, int frameIndex, int size )
	{

		// Only a size of 0 draws. A single image uses a full 240 by 320 clip, and NPC sheets and
		// any other types draw nothing here.
		if (size == 0)
		{
			switch( type )
			{
				case SINGLE_FRAME:
					g.setClip( 0, 0, 240, 320 );
					g.drawImage( frames[ 0 ], x, y, Graphics.TOP | Graphics.LEFT );
					break;
					
				case BINARY_BYTE:
				// itemOffset here is the row stride: 4 values, or 6 with anchors.
				int itemOffset = 4;
				if( ( flags & ALIGN_POINT ) != 0 ) itemOffset += 2;

				if( ( flags & DATA_SHORT_TYPE ) != 0 )
					drawFrame( g, frames[0], frameShorts, frameIndex, x, y, itemOffset );
				else
					drawFrame( g, frames[0], frameBytes, frameIndex, x, y, itemOffset );
					
					break;
					
				case BINARY_WORD:
					drawAnimation( g, frames, frameBytes, frameIndex, x, y );
					break;
				
				default: break;
			}
		}
	}


	public final void drawClipped( Graphics g, int x, int y, int frameIndex, int minX, int minY, int maxX, int maxY )
	{
		// Draws a byte-table frame clipped to the box from minX, minY to maxX, maxY; other types
		// draw nothing. The anchor is read signed, with mask -1, and subtracted first. For
		// example, x -5, minX 0, width 20 and maxX 10 give dx 0 and width 15, which is then cut to
		// 10.
		int dx, dy;

		switch( type )
		{
			case SINGLE_FRAME:
			break;	
			
			case BINARY_BYTE:
			int itemOffset = frameIndex * 4;
			if( ( flags & ALIGN_POINT ) != 0 ) 
			{ itemOffset = frameIndex * 6; x -= entry( itemOffset + 4, -1 ); y -= entry( itemOffset + 5, -1 ); }
			
			// 取得剪裁範圍
			int w = entry( itemOffset, 0xff );
			int h = entry( itemOffset + 1, 0xff );

			if( x < minX ) { w = w + ( x - minX ); dx = minX; } else dx = x;
			if( ( dx + w ) > maxX ) w = maxX - dx;

			if( y < minY ) { h = h + ( y - minY ); dy = minY; } else dy = y;
			if( ( dy + h ) > maxY ) h = maxY - dy;
			
			g.setClip( dx, dy, w, h );
			// The sheet is shifted so the frame's source rectangle lands at x, y.
			g.drawImage( frames[0], x - entry( itemOffset + 2, 0xff ), y - entry( itemOffset + 3, 0xff ),
					Graphics.TOP | Graphics.LEFT );
			
			break;
		}
	}

	// A frame table entry: the short of a sheet whose header marks short data, else the byte with
	// the mask given (0xff for sizes and positions, -1 for the signed anchor offsets).
	private final int entry( int index, int mask )
	{
		if( ( flags & DATA_SHORT_TYPE ) != 0 )
			return frameShorts[ index ];

		return frameBytes[ index ] & mask;
	}


	/*===================================================================*/
	private static void loadData( SpriteSheet ss, String filename )
	{
		// Two bytes are read first, to test that the resource exists and to see its header.
		// Without a .bin file the .mbn file is tried and the sheet becomes animation data; with
		// neither, flags and tables stay unset.
		String filePath = "/" + filename + ".bin";			
		//------------------  判斷檔案 是否存在與長度等.  --------------------------------
		byte[] fileBuffer = null;
		if( ( fileBuffer = ResourceLoader.readResource( filePath, 2 ) ) == null )
		{
			filePath = "/" + filename + ".mbn";
			if( ( fileBuffer = ResourceLoader.readResource( filePath, 2 ) ) == null ) return;
			ss.type = SpriteSheet.BINARY_WORD;
		}
		//-------------------  紀錄的資料，讀入記憶體.  --------------------------------
		// 判斷格式
		if( fileBuffer[0] == 'D' )
		{
			// Animation data (an .mbn file, or BINARY_WORD asked for) stays so, and its frame count
			// is read after the header below.
			if( ss.type != BINARY_WORD )
				ss.type = BINARY_BYTE;
			
			// The version byte chooses the row stride, anchors and value size, and version 5 also
			// turns the sheet into NPC data. Unknown versions fall back to plain byte rows.
			switch( fileBuffer[1] )
			{
				case 1: 
					ss.flags = TYPE_VERSION | ALIGN_NORMAL; 
					break;
					
				case 2:
					ss.flags = TYPE_VERSION | ALIGN_POINT; break;
					
				case 3:
					ss.flags = TYPE_VERSION | DATA_SHORT_TYPE; break;

				case 4:
					ss.flags = TYPE_VERSION | ALIGN_POINT | DATA_SHORT_TYPE; break;
	
				case 5: // For NPC data
					ss.flags = TYPE_VERSION | ALIGN_POINT;
					ss.type = BINARY_NPC;
					break;
					
				default: ss.flags = TYPE_VERSION | ALIGN_NORMAL; break;
				}
			
			if( ( ss.flags & DATA_SHORT_TYPE ) != 0 )
				ss.frameShorts = ResourceLoader.readShortResource( filePath );
			else
				ss.frameBytes = ResourceLoader.loadSizedResource( filePath );
		}
		else
		{
			// Files without the 'D' header hold plain unsigned byte rows, with anchors only for
			// NPC sheets.
			if( ss.type == BINARY_NPC )
				ss.flags = ALIGN_POINT;
			else
				ss.flags = ALIGN_NORMAL;
			
			ss.frameBytes = ResourceLoader.loadSizedResource( filePath );
		}

		//-------------------  取得要while 跑動畫的次數.  --------------------------------	
		if( ss.type == BINARY_WORD )
		{
			// The 16-bit frame count sits at offset 3, counted in table units, and the two-byte
			// header adds one short or two bytes. A byte table with a header reads bytes 5 and 6
			// as low and high, so 0x02 0x01 gives 258.
			int offset = 3;
			if( ( ss.flags & TYPE_VERSION ) != 0 )
			{
				if( ( ss.flags & DATA_SHORT_TYPE ) != 0 )
					offset++;
				else
					offset += 2;
			}
		
			// 取得動畫個數
			if( ( ss.flags & DATA_SHORT_TYPE ) != 0 )
				ss.frameCount = ss.frameShorts[ offset ];
			else
			{
				ss.frameCount = 
				( ss.frameBytes[ offset     ] & 0xff) << 0 | 
				( ss.frameBytes[ offset + 1 ] & 0xff) << 8;
			}
		}
	}
	
	private static void drawFrame( Graphics g, Image image, byte[] data, int frameIndex, int x, int y, int itemOffset )
	{
		// Anchor bytes are read signed and subtracted from the position, while size and source
		// bytes are unsigned. The row starts at frameIndex times the stride, so frame 2 with
		// stride 6 reads from 12.
		int location = frameIndex * itemOffset;
		
		// 取得座標位置
		if( itemOffset == 6 )
		{
			x -= data[ location + 4 ];
			y -= data[ location + 5 ];
		}
		
		// 剪裁設定
		g.setClip( x, y, 
			data[ location + 0 ] & 0xff,		// 寬
			data[ location + 1 ] & 0xff	);		// 高

		// 繪圖
		g.drawImage( image, 
				x - ( data[ location + 2 ] & 0xff ), y - ( data[ location + 3 ] & 0xff ),
				Graphics.TOP | Graphics.LEFT );
	}

	private static void drawFrame( Graphics g, Image image, short[] data, int frameIndex, int x, int y, int itemOffset )
	{
		// Works like the byte version, except that every value is read as a signed short.
		int location = frameIndex * itemOffset;

		if( itemOffset == 6 )
		{
			x = x - data[ location + 4 ];
			y = y - data[ location + 5 ];
		}

		g.setClip( x, y, data[ location + 0 ], data[ location + 1 ] );
		g.drawImage( image, x - data[ location + 2 ], y - data[ location + 3 ],
			Graphics.TOP | Graphics.LEFT );
	}
	
	private static void drawAnimation( Graphics g, Image frames[], byte[] frameData, int animationIndex, int x, int y )
	{
		// 目前Frame資料位置(GetItem)
		int frameOffset = 4 + animationIndex * 3;
		
		// 取得圖像數目
		byte numImages = frameData[ frameOffset + 0 ];
		
		// 取得圖像資料位置
		int dataOffset = 
			( frameData[ frameOffset + 2 ] & 0xff ) << 8 |
			( frameData[ frameOffset + 1 ] & 0xff );

		// 印出圖像，每張 7 bytes
		for( int i = 0; i < numImages; i++ )
		{
			int area_x = frameData[ dataOffset + 1 ] & 0xff;
			int area_y = frameData[ dataOffset + 2 ] & 0xff;
			int area_w = frameData[ dataOffset + 3 ] & 0xff;
			int area_h = frameData[ dataOffset + 4 ] & 0xff;
			byte move_x = frameData[ dataOffset + 5 ];
			byte move_y = frameData[ dataOffset + 6 ];
			byte frame = frameData[ dataOffset + 0 ];

			g.setClip( x + move_x, y+ move_y, area_w, area_h );
			g.drawImage( frames[ frame ], x - area_x + move_x, y - area_y + move_y, 0 );

			dataOffset += 7;
		}
	}


	// 檔案格式
	private static final int BINARY_BYTE	= 2; // 二進位格式 	( UBYTE )
	private static final int BINARY_WORD	= 3; // 動畫格式   ( .mbn )
	private static final int BINARY_NPC	    = 4; // NPC format
	private static final int SINGLE_FRAME_MIRROR = 5;
	// 資料格式
	private static final int SINGLE_FRAME	= 1; // 只有單張圖
	
	// 圖檔格式
	private static final int DATA_SHORT_TYPE 	= 1; // 切圖資料為 short
	/**
	 * The flag bits 1, 2 and 4 combine in flags, and ALIGN_NORMAL is 0, so OR-ing it adds no bit.
	 */
	private static final int ALIGN_POINT 		= 2; // 錨點模式
	private static final int ALIGN_NORMAL 		= 0; // 一般模式
	private static final int TYPE_VERSION 		= 4; // 有檔頭 ( 'D' 格式 )
}
