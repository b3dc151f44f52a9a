/*
 * Loads game data from JAR resources and from the record store. A text table, read once when the
 * object is built, maps resource names to byte lengths, and the sized loaders look a length up
 * before they allocate a buffer. readFully fills buffers across short reads, and saveRecord and
 * readRecord keep one record per named store. Every method is static and shares the MIDlet set by
 * the constructor, so one instance must be built before any load. Failures come back as null,
 * false or -1 rather than as exceptions.
 */
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader
{
	private static MIDlet midlet;
	private static String lengthTable = "";

	/**
	 * Must run before any other method, since every resource read goes through the stored MIDlet's
	 * class.
	 */
	public ResourceLoader( MIDlet m )
	{
		midlet = m;
		loadLengthTable();
	}

	private static void loadLengthTable()
	{
		try
		{
			// Each byte becomes one char, so the table is single-byte text. If the resource is
			// missing, the null stream throws, the error is swallowed and the table stays empty,
			// which makes every lookup return -1.
			InputStream in = midlet.getClass().getResourceAsStream( "/flen.txt" );
			
			// 讀入長度表
			int b; int index = 0;
			int capacity = 256;
			StringBuffer data = new StringBuffer( capacity );

			while( ( b = in.read() ) >= 0 )
			{
				if( index > capacity ) { capacity += 64; data.ensureCapacity( capacity ); }
				data.append( (char)b );
				index++;
			}
			
			lengthTable = data.toString();
			
			in.close();
		}
		catch( Exception e ) {}
		
		System.gc();
	}
	
	/**
	 * Scans the table one line at a time; each line is a name, a space and a length. Names compare
	 * case-insensitively and must match in full length. The number runs from after the space to
	 * one character before the newline, so a line "/a.bin 120" ending in CR LF parses "120".
	 * Returns -1 when no line matches or the table is empty.
	 */
	private static int lookupLength( String str )
	{
		int p1 = 0, p2, p3;
		
		do
		{
			p2 = lengthTable.indexOf( ' ', p1 );
			if( p2 > 0 )
				if( p2 - p1 == str.length() && str.regionMatches( true, 0, lengthTable, p1, p2 - p1 ) )
				{
					// 取得長度
					p2++;
					p3 = lengthTable.indexOf( '\n', p2 ) - 1;
					return Integer.parseInt( lengthTable.substring( p2, p3 ) );
				}
				
			// 下一筆
			p1 = lengthTable.indexOf( '\n', p1 ) + 1;
	
		} while( p1 > 0 );

		return -1;
	}
	
	
	public static boolean saveRecord( String name, Object data, int length )
	{
		// Byte arrays are written as given. Int arrays are written as 4 bytes per int, so length
		// counts ints and becomes a byte count: 10 ints give 40 bytes. Any other type returns
		// false.
		byte[] buffer;
		
		RecordStore rs = null;
		boolean isSuccess = true;
		
		// 資料處理
		if( data instanceof byte[] )
			buffer = (byte[])data;
		else if( data instanceof int[] )
		{
			length = ( length << 2 );
			buffer = new byte[ length ];
			
			GameCanvas.copyIntsToBytes( buffer, 0,  data, 0, length );
		}
		else
			return false;
			
		// Deleting first leaves the new record as the store's only one, which is what readRecord
		// reads back. An error here, such as the store not existing, is ignored.
		try { RecordStore.deleteRecordStore( name ); }
		catch( Exception e ) {}

		// 存檔
		try 
		{
			rs = RecordStore.openRecordStore( name, true );
			rs.addRecord( buffer, 0, length );
		}
		catch( Exception e ) { isSuccess = false; }
		
		if( rs != null )
		{
			try  { rs.closeRecordStore(); }
			catch( Exception e ) { isSuccess = false; }
		}

		return isSuccess;
	}


	public static byte[] loadSizedResource( String name )
	{
		byte[] data;
		int length = 0;

		try
		{	
			length = lookupLength( name );

			data = readResource( name, length );
		}
		catch( Exception e ) { data = null; }

		return data;
	}

	public static byte[] readResource( String name, int length )
	{
		byte[] data;

		try
		{
			// A length of -1 from the lookup throws here, before the stream is opened, and the
			// method returns null.
			data = new byte[length];
			InputStream input = midlet.getClass().getResourceAsStream( name );
			
			readFully( input, data, 0, length );

			input.close();
		}
		catch( Exception e ) { data = null; }

		return data;
	}

	public static short[] readShortResource( String name )
	{
		// Reads length/2 little-endian shorts, so bytes 0x34 0x12 give 0x1234, and an odd last
		// byte is skipped. A missing entry gives -1 >> 1, which is -1, so the allocation throws
		// and null is returned.
		short[] data = null;

		InputStream input = null;
		byte[] d = { 0, 0 };

		try
		{
			int length = lookupLength( name );
			data = new short[ length >> 1 ];
			input = midlet.getClass().getResourceAsStream( name );

			for(int i = 0 ;i < length >> 1; i++)
			{
				readFully( input, d, 0, 2);
				data[i] = (short) ( d[0] & 0xff | ( d[1] & 0xff ) << 8 ); 
			}

			input.close();
		}
		catch( Exception e ) { data = null; }

		return data;
	}


	public static byte[] readRecord( String name )
	{
		// Returns the first record the enumeration yields. The result is null when the store is
		// absent or empty, since nextRecordId then throws.
		byte[] data = null;
		RecordStore rs = null;
		RecordEnumeration re;
		
		try
		{
			rs = RecordStore.openRecordStore( name, false );
			System.gc();
			re = rs.enumerateRecords( null, null, false );
			data = rs.getRecord(re.nextRecordId());
		}
		catch( Exception e ) {}
		
		if( rs != null )
			try { rs.closeRecordStore(); }
			catch( Exception e ) {}

		return data;
	}	
	
	
	// -------------------- 小幫手 ----------------------------------------------------
	private static void readFully( InputStream in, byte[] data, int offset, int length )
	{
		try
		{
			// A read may return fewer bytes than asked, so this loops until length is used up. At
			// end of stream the rest of the array keeps its zeros, and any exception is swallowed.
			while( length > 0 )
			{
				int nbytes = in.read( data, offset, length );
				
				if( nbytes < 0 )
					break;

				offset += nbytes;
				length -= nbytes;
			}
		}
		catch( Exception e ) {}
	}
}
