/*
 * Builds lookup tables from bundled binary resources, supplies pseudo-random numbers and an
 * integer square root, and draws sprite frames described by little-endian byte records. Every
 * resource read goes through the class of the stored MIDlet, so an instance has to be constructed
 * before initAll, which fills the atan and sine tables and then advances the random state. The
 * drawing routines clip each part to its rectangle and offset the source image so that only that
 * region shows. buildFrameOffsets rewrites a frame file's header so that drawSprite can find each
 * frame's block directly.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Static helpers for a MIDlet: resource loading, vibration, an LCG random source, integer sqrt,
 * table-driven atan and sine, and sprite-frame drawing. State is static, so the constructor must
 * run before any loader or vibrate is called.
 */
public final class GameUtil {


	/**
	 * Set by the constructor; loadBytes, loadShortArray and vibrate dereference it.
	 */
	private static MIDlet midlet;
	/**
	 * 64-bit state of the linear congruential generator, replaced by initRandom or setSeed.
	 */
	private static long seed;
	private static short[] atanTable;
	public static int[] sinTable;
	/**
	 * Zero suppresses vibrate; any other value allows it.
	 */
	public static int vibrateEnabled = 1;

	public GameUtil(MIDlet m) {
		midlet = m;
	}
	
	/**
	 * Loops because read may return fewer bytes than asked; on end of stream (negative count) it
	 * stops and leaves the rest of buf unchanged.
	 */
	private static void readFully(InputStream in, byte[] buf, int off, int len) throws Exception {
		try {
			while (len > 0) {
				int num = in.read(buf, off, len);
				if (num < 0) {
					break;
				}
				off += num;
				len -= num;
			}
		} catch (Exception e) {
			
		}
	}
	
	//	 --------------------------- RESOURCE LOADING --------------------------- 

	private static byte[] loadBytes(String name, int len) {
		InputStream in;
		byte[] buf;
		try {
			in = midlet.getClass().getResourceAsStream(name);
			buf = new byte[len];
			readFully(in, buf, 0, len);
			in.close();
		} catch (Exception e) {
			System.out.println("error loading " + name + "   " + e);
			e.printStackTrace();
			buf = null;
		}
		return buf;
	}

	/**
	 * len is a byte count, so len>>1 little-endian 16-bit values are read, e.g. bytes 0x34,0x12
	 * give 0x1234; an odd last byte is ignored, and the result is null if anything throws.
	 */
	private static short[] loadShortArray(String name, int len) {
		InputStream in;
		short[] arr;
		byte[] buf = new byte[2];
		try {
			in = midlet.getClass().getResourceAsStream(name);
			arr = new short[len >> 1];
			for (int i = 0; i < len >> 1; i++) {
				readFully(in, buf, 0, 2);
				arr[i] = (short) ((buf[0] & 0xff) | ((buf[1] & 0xff) << 8));
			}
			in.close();
		} catch (Exception e) {
			arr = null;
		}
		return arr;
	}

	//	 --------------------------- UTILS --------------------

	public static void vibrate(int durationMs) {
		if (vibrateEnabled == 0) {
			return;
		}
		try {
			Display.getDisplay(midlet).vibrate(durationMs);
		} catch (Exception e) {
		}
	}
	//	 --------------------------- RANDOM --------------------------- 

	private static void initRandom() {
		int i;
		// Fixed start state, then 0 to 255 outputs are discarded according to the low clock bits,
		// so runs start at different points.
		seed = -739132197l;
		i = ((int) System.currentTimeMillis()) & 255;
		while (i > 0) {
			nextRandom();
			i--;
		}
	}

	/**
	 * Returns bits 16 to 47 of the new 64-bit state as a signed int.
	 */
	public static int nextRandom() {
		seed = 1103515245l * seed + 12345l;
		return (int) (seed >> 16);
	}

	public static void setSeed(long s) {
		seed = s;
	}

	//	 --------------------------- INTEGER SQRT --------------------------- 

	public static int integerSqrt(int d) {
		// Newton iteration starting at d that stops once the estimate no longer shrinks, e.g.
		// d=10: 10, 5, 3, 3, giving 3.
		int result, lastResult;
		if (d <= 0) {
			return 1;
		}
		result = d;
		do {
			lastResult = result;
			result = (result + d / result) >> 1;
		} while ((result < lastResult) && (result > 0));
		return lastResult;
	}

	//	 --------------------------- ATAN --------------------------- 

	private static void initAtanTable() {
		int tabOffset;
		short[] b;
		int i;
		atanTable = new short[256 * 8 + 8];
		// 80 bytes are 40 words: words 0 to 15 hold eight (start, add) pairs, words 16 to 31 a
		// 256-bit step mask, and words 32 to 39 the eight entries copied after the segments for
		// the x equals y case.
		b = loadShortArray("/accatantab.bin", 80);
		System.arraycopy(b, 32, atanTable, 256 * 8, 8);
		i = 0;
		tabOffset = 0;
		while (i < 16) {
			buildAtanSegment(b, b[i], tabOffset, b[i + 1]);
			i += 2;
			tabOffset += 256;
		}
	}

	/**
	 * Writes 256 entries, each the low 10 bits of a running value, adding add after entry k when
	 * mask bit k is set, read most significant bit first from word 16; every segment reuses the
	 * same mask.
	 */
	private static void buildAtanSegment(short[] b, int start, int destOffs, int add) {
		int g = 256;
		int v = start;
		int bitIndex = 15, wordIndex = 16;
		while (g > 0) {
			atanTable[destOffs++] = (short) (v & 0x03FF);
			if ((b[wordIndex] & (1 << bitIndex)) != 0) {
				v += add;
			}
			--bitIndex;
			if (bitIndex < 0) {
				bitIndex = 15;
				wordIndex++;
			}
			g--;
		}
	}

	/**
	 * Bit 1024 marks negative x, 512 negative y and 256 a swap that makes x the smaller value, so
	 * index>>8 picks one of eight segments and (x<<8)/y an entry from 0 to 255; e.g. x=-4,y=1
	 * gives 1024|256 plus 64, entry 1344.
	 */
	public static int atanAngle(int x, int y) {
		short a;
		int t;
		int index = 0;
		if (x < 0) {
			index = 1024;
			x = -x;
		}
		if (y < 0) {
			index |= 512;
			y = -y;
		}
		if (x == y) {
			// index >> 8 here is 0, 2, 4 or 6 since the swap bit is never set on this path.
			a = atanTable[256 * 8 + (index >> 8)];
		} else {
			if (y < x) {
				index |= 256;
				t = x;
				x = y;
				y = t;
			}
			a = y == 0 ? atanTable[index] : atanTable[index + ((x << 8) / y)];
		}
		return a;
	}

	//	 --------------------------- SIN --------------------------- 

	private static int[] initSinTable() {
		// 512 entries: entry 128 is 65536 and entries 128+k mirror 128-k, because the byte offset
		// runs up and then back down, and entries 256 to 511 are the first half negated.
		sinTable = new int[512];
		int pseudoSin;
		byte[] b = loadBytes("/sintab.bin", 256);
		int destOffs = 0, off, step, pi, half;
		for (half = 0; half < 2; half++) {
			step = 2;
			off = 0;
			for (pi = 0; pi < 256; pi++) {
				if (pi == 128) {
					pseudoSin = 65536; // 1.0
					step = -step;
				} else {
					pseudoSin = (b[off + 0] & 0xff) | ((b[off + 1] & 0xff) << 8);
				}
				if (half == 1) {
					pseudoSin = -pseudoSin;
				}
				sinTable[destOffs++] = pseudoSin;
				off += step;
			}
		}
		System.gc();
		return sinTable;
	}

	//	 --------------------------- 2D RENDERING --------------------------- 

	public static Image loadFrame(byte[] tmpBuf, byte[] b, int tmpBufLen, int off) {
		// Bytes 0-1 of b give where the frame goes in tmpBuf and bytes 4-5 the frame size; frames
		// start at byte 8, so frame 3 of size 100 is copied from byte 308 before all tmpBufLen
		// bytes are decoded as one image.
		int frameSize = (b[4] & 0xff) | ((b[5] & 0xff) << 8);
		off = 8 + off * frameSize;
		int destOff = (b[0] & 0xff) | ((b[1] & 0xff) << 8);
		System.arraycopy(b, off, tmpBuf, destOff, frameSize);
		return Image.createImage(tmpBuf, 0, tmpBufLen);
	}
	
	public static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Record n holds width, height, source x and y, and for stride 6 a hotspot; the clip is placed
	 * at (x,y) and the image shifted so the source point lands there.
	 */
	public static void drawFrame(Graphics g, Image img, byte[] fdat, int n, int x, int y, int stride) {
		n *= stride;
		// 6-byte records carry an additional hotspot offset
		if (stride == 6) {
			x -= fdat[n + 4] & 0xff;
			y -= fdat[n + 5] & 0xff;
		}
		g.setClip(x, y, fdat[n + 0] & 0xff, fdat[n + 1] & 0xff);
		g.drawImage(img, x - (fdat[n + 2] & 0xff), y - (fdat[n + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Anchors are turned into a top-left position by shifting the image point and the clip by the
	 * clip size, not by the image size.
	 */
	public static void drawAligned(Graphics g, Image img, int ax, int ay, int clipx, int clipy, int clipw, int cliph,
			int anchor) {
		// check horizontal, unify all to left
		if ((anchor & Graphics.HCENTER) != 0) {
			ax -= clipw >> 1;
			clipx -= clipw >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			ax -= clipw;
			clipx -= clipw;
		}
		// check vertical, unify all to top
		if ((anchor & Graphics.VCENTER) != 0) {
			ay -= cliph >> 1;
			clipy -= cliph >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			ay -= cliph;
			clipy -= cliph;
		}
		g.setClip(clipx, clipy, clipw, cliph);
		g.drawImage(img, ax, ay, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills the little-endian offset table at byte 4 by walking the blocks in place: a reference
	 * block takes 4 bytes, any other 2 plus 6 per part (low six header bits), e.g. two frames
	 * start at byte 8, and a 3-part first block puts the second at byte 28.
	 */
	public static byte[] buildFrameOffsets(String name) {
		byte[] dat = ResourceLoader.loadSizedResource(name);
		int cmdOff = 0;
		int j;
		int numFrames = (dat[1] & 0xff) | ((dat[2] & 0xff) << 8);
		cmdOff = 4 + (numFrames << 1);
		for (j = 0; j < numFrames; j++) {
			dat[4 + (j << 1) + 0] = (byte) (cmdOff & 0xff);
			dat[4 + (j << 1) + 1] = (byte) ((cmdOff >> 8) & 0xff);
			if ((dat[cmdOff + 0] & 0x80) != 0) {
				// reference to another frame
				cmdOff += 4;
			} else {
				cmdOff += 2 + (dat[cmdOff + 0] & 0x3f) * 6;
			}
		}
		return dat;
	}

	/**
	 * Top two bits of byte 3 plus one, so 1 to 4.
	 */
	public static int getLayerCount(byte[] d) {
		int bcount = (d[3] & 0xc0) >> 6;
		++bcount;
		return bcount;
	}

	public static void drawSprite(Graphics g, Image[] bimg, int bimgOff, byte[] fc, int frameNumber, int x, int y) {
		boolean mirror = false;
		int index = 4 + frameNumber * 2;
		int pos = ((fc[index + 0] & 0xff) << 0) | ((fc[index + 1] & 0xff) << 8);
		int header, width, dx, dy, srcX, srcY, j;
		int frameDx;
		int height, image;

		// A set bit 7 redirects to another block, with bit 6 for mirroring, but frameDx still
		// comes from the referencing block.
		header = fc[pos + 0];
		frameDx = fc[pos + 1];
		if ((header & 0x80) != 0) {
			// reference to another frame, optionally mirrored
			mirror = (header & 0x40) != 0;
			pos = ((fc[pos + 2 ] & 0xff) | ((fc[pos + 3] & 0xff) << 8));
			header = fc[pos + 0];
		}
		pos += 2;
		for (j = 0; j < (header & 0x3f); j++) {
			srcX = fc[pos + 0] & 0xff;
			srcY = fc[pos + 1] & 0xff;
			width = fc[pos + 2] & 0x7f;
			height = fc[pos + 3] & 0x7f;
			dx = fc[pos + 4];
			dy = fc[pos + 5];
			// The high bits of the width and height bytes form an image index from 0 to 3, added
			// to bimgOff.
			image = ((fc[pos + 2] & 0x80) >> 6);
			image |= ((fc[pos + 3] & 0x80) >> 7);
			image += bimgOff;
			if (mirror) {
				g.setClip(0, 0, 240, 320);
				g.drawRegion(bimg[image], srcX, srcY, width, height, Sprite.TRANS_MIRROR, x - width - dx + frameDx, y
						+ dy, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setClip(x + dx - frameDx, y + dy, width, height);
				g.drawImage(bimg[image], x - srcX + dx - frameDx, y - srcY + dy, Graphics.TOP | Graphics.LEFT);
			}
			pos += 6;
		}
	}

	/**
	 * The right cap is placed to end at x+n2, and middle tiles step by the middle width while they
	 * start before it; e.g. caps 8 wide, middle 10, n2 50 give middles at 8, 18, 28 and 38, the
	 * last covered by the cap drawn afterwards.
	 */
	public static void drawHorizontalTiles(Graphics g, Image bimg, byte[] fc, int left, int mid, int right, int x, int y,
			int n2, int stride) {
		int xLeftRight;
		xLeftRight = x + n2 - (fc[stride * right + 0] & 0xff);
		drawFrame(g, bimg, fc, left, x, y, stride);
		x += fc[stride * left + 0] & 0xff;
		int addx = (fc[stride * mid + 0] & 0xff);
		while (x < xLeftRight) {
			drawFrame(g, bimg, fc, mid, x, y, stride);
			x += addx;
		}
		drawFrame(g, bimg, fc, right, xLeftRight, y, stride);
	}
	
	/**
	 * Same layout vertically, using byte 1 (height) of each record.
	 */
	public static void drawVerticalTiles(Graphics g, Image bimg, byte[] fc, int bottom, int mid, int top, int x, int y,
			int n2, int stride) {
		int yTopBottom;
		yTopBottom = y + n2 - (fc[stride * top + 1] & 0xff);
		drawFrame(g, bimg, fc, bottom, x, y, stride);
		y += fc[stride * bottom + 1] & 0xff;
		int addy = (fc[stride * mid + 1] & 0xff);
		while (y < yTopBottom) {
			drawFrame(g, bimg, fc, mid, x, y, stride);
			y += addy;
		}
		drawFrame(g, bimg, fc, top, x, yTopBottom, stride);
	}
	
//	 --------------------------- INIT EVERYTHING --------------------------- 

	public static void initAll() {
		// Table loading needs the stored MIDlet, so the constructor must run first.
		initAtanTable();
		initSinTable();
		initRandom();
	}

}
