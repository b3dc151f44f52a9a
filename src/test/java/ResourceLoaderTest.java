import static org.junit.Assert.*;

import org.junit.Test;

public class ResourceLoaderTest
{
	/**
	 * loadSizedResource reads the length that /flen.txt gives (null for a name it lacks),
	 * readResource and readShortResource read what they are asked, and saveRecord keeps one
	 * record, of bytes or of ints through GameCanvas.copyIntsToBytes, that readRecord returns.
	 */
	@Test
	public void resourcesAndRecordsRoundTrip() throws Exception
	{
		Host.start();
		byte[] sin = ResourceLoader.loadSizedResource( "/sintab.bin" );
		assertEquals( 256, sin.length );
		// Byte 2 is the low byte of entry 1, round(65536·sin(π/256)), as the table holds
		// little-endian shorts.
		assertEquals( (byte)( ( 65536 * Math.sin( Math.PI / 256 ) + 0.5 ) ), sin[2] );
		assertNull( ResourceLoader.loadSizedResource( "/nothing.bin" ) );
		assertArrayEquals( new byte[] { sin[0], sin[1], sin[2] }, ResourceLoader.readResource( "/sintab.bin", 3 ) );
		assertNull( ResourceLoader.readResource( "/nothing.bin", 3 ) );
		short[] atan = ResourceLoader.readShortResource( "/accatantab.bin" );
		assertEquals( 40, atan.length );
		// Entries 0 and 1 are the first (start, step) pair: 256 and −1.
		assertEquals( 256, atan[0] );
		assertEquals( -1, atan[1] );

		assertTrue( ResourceLoader.saveRecord( "test", new byte[] { 1, 2, 3, 4, 5 }, 3 ) );
		assertTrue( ResourceLoader.saveRecord( "test", new byte[] { 7, 8 }, 2 ) );
		assertArrayEquals( new byte[] { 7, 8 }, ResourceLoader.readRecord( "test" ) );
		assertTrue( ResourceLoader.saveRecord( "ints", new int[] { 0x01020304, -2, 9 }, 2 ) );
		// Ints go in as four big-endian bytes each, and only the first two are kept: 0x01020304,
		// then −2.
		assertArrayEquals( new byte[] { 1, 2, 3, 4, -1, -1, -1, -2 }, ResourceLoader.readRecord( "ints" ) );
		assertFalse( ResourceLoader.saveRecord( "test", "text", 4 ) );
		assertNull( ResourceLoader.readRecord( "nothing" ) );
	}
}
