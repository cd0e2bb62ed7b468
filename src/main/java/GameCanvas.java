/*
 * Provides the base game canvas for a MIDP game. loadGameData reads an index from the b.vth
 * resource into parallel name and offset tables, sets the screen size and frame rate, and restores
 * the saved record table from RMS. Subclasses then fetch layers, images, sprites, raw data and
 * sounds by name through linear lookups over those tables, with layers and images kept in 256-slot
 * caches. run paces frames, tracks the screen size, calls onUpdate and asks for repaints while the
 * thread field holds the current thread, and paint calls renderFrame. Key and pointer callbacks
 * set public flags for onUpdate to read, and hideNotify and paint pair up to pause and resume
 * audio.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply the abstract hooks; loadGameData must run before any loader, because every
 * lookup reads the tables it fills.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{

	/**
	 * Masks a read or signed byte to 0..255, e.g. (byte) -1 & 255 gives 255.
	 */
	public static final int MASK_BYTE = 255;
	/**
	 * Capacity of the image and layer caches and the entry count of the CRC table; once a cache
	 * holds this many entries, new items are returned but no longer stored.
	 */
	private static final int TABLE_SIZE = 256;
	
 
	/**
	 * Orientation codes for mirrorX and mirrorY: 8, 9 and 10 mirror x, codes whose low two bits
	 * are 2 mirror y, ROTATE_270_FLIP mirrors both, and FLIP_NONE, FLIP_VERTICAL, ROTATE_90 and
	 * ROTATE_90_FLIP mirror neither.
	 */
	public static final int FLIP_NONE = 0;
	public static final int FLIP_VERTICAL = 1;
	public static final int FLIP_HORIZONTAL = 2;
	public static final int ROTATE_90 = 4;
	public static final int ROTATE_90_FLIP = 5;
	public static final int ROTATE_270 = 6;
	public static final int ROTATE_180 = 8;
	public static final int ROTATE_180_FLIP = 9;
	public static final int ROTATE_270_FLIP = 10;
	

	/**
	 * Target milliseconds per frame, 1000 divided by the frame-rate byte from b.vth, so 20 gives
	 * 50; run sleeps to make each frame last at least this long.
	 */
	private int frameIntervalMs;
	/** Target canvas width */
	public int width = 240;
	/** 目标画布高度 */
	public int height = 320;
	/** 上次帧更新的时间戳（毫秒）。用于控制帧率。 */
	private long lastFrameTime;
	/** 逻辑画布宽度 */
	public int logicalWidth;
	/** 逻辑画布高度 */
	public int logicalHeight;
	/** X 轴缩放因子（定点数，12 位小数）。用于将屏幕坐标映射到逻辑坐标。 */
	public int scaleX;
	/** Y 轴缩放因子（定点数，12 位小数）。用于将屏幕坐标映射到逻辑坐标。 */
	public int scaleY;
	/** 缓存图像计数。记录当前缓存图像的数量。 */
	private int imageCount;
	/** 图片缓存，大小为 256 */
	private Image[] imageCache;
	/** 缓存图像名称的键数组。 */
	private String[] imageKeys;
	/** 图层缓存计数。记录当前缓存图层的数量。 */
	private int layerCount;
	/** 图层缓存数组，存储缓存的像素缓冲区对象。 */
	private PixelBuffer[] layerCache;
	/** 缓存图层名称的键数组。 */
	private String[] layerKeys;
	public static final int MAX_RECORD_ITEMS = 20;
	/** MIDlet 实例的引用。用于访问应用程序属性和终止应用程序。 */
	private start midlet;
	/** 游戏循环线程。 */
	public Thread thread;
	/** 当前游戏状态。 */
	public int gameState;
	/** 表示游戏画布是否可见的标志。用于控制更新和渲染。 */
	public boolean visible;
	/** 游戏运行状态的标志。 */
	public boolean running;
	/** 程序版本号 */
	public String midletVersion;

	public String titleText;
	public String longName;
	public String authorName;

	public boolean keyHeld;

	public boolean keyLeftSoft;
	public boolean keyRightSoft;
	public boolean keyLeft;
	public boolean keyRight;
	public boolean keyUp;
	public boolean keyDown;
	public boolean keyFire;
	public boolean keyPound;
	public boolean keyStar;
	public boolean key0;
	public boolean key1;
	public boolean key2;
	public boolean key3;
	public boolean key4;
	public boolean key5;
	public boolean key6;
	public boolean key7;
	public boolean key8;
	public boolean key9;
	
	/**
	 * Lookup table filled in the constructor, one entry per byte value, used by crc32 when the PNG
	 * chunks are assembled.
	 */
	private int[] crcTable;
	/**
	 * Seed for nextRandom, started from the clock so that runs differ.
	 */
	private int randomSeed;
	/**
	 * Parallel tables for image resources: index i gives the name, the byte offset into its data
	 * file, and the number of the d file that holds it.
	 */
	private int resourceCount;
	private int[] resourceOffsets;
	private String[] resourceNames;
	private byte[] resourceFiles;
	/**
	 * Palette offsets into c.vth, stored as shorts and read back unsigned with & 0xFFFF, so they
	 * reach up to 65535.
	 */
	private int paletteCount;
	private short[] paletteOffsets;
	private String[] paletteNames;
	/**
	 * After loading, these offsets are relative to the first entry so that they index into the
	 * data of sequenceReader.
	 */
	protected int sequenceCount;
	protected int[] sequenceOffsets;
	protected String[] sequenceNames;
	protected ResourceReader sequenceReader;
	/**
	 * Raw entries live in the numbered e files; rawCache keeps the reader created on the first
	 * lookup of each entry.
	 */
	private int rawCount;
	private int[] rawOffsets;
	private String[] rawNames;
	private ResourceReader[] rawCache;
	private byte[] rawFiles;
	private Display display;
	public SoundPlayer playingSound;
	public MusicPlayer playingMusic;
	/**
	 * Static, so every instance shares one table; it holds recordRows * recordColumns slots with
	 * the row-major index row * recordColumns + column.
	 */
	private static int[] recordValues;
	private static String[] recordTexts;
	private int recordColumns;
	private int recordTextLength;
	private String recordStoreName;
	private int recordRows;
	/**
	 * Count and values of extra integers stored after the record table in the same RMS record.
	 */
	private int extraCount;
	private int[] extraValues;
	/**
	 * Set by hideNotify and cleared on the next paint; while it is set, run skips onUpdate.
	 */
	protected boolean wasHidden;
	protected boolean exitRequested;
	public boolean resized = false;
	/**
	 * Target size read from b.vth; run compares the real canvas size with it on every frame to set
	 * resized.
	 */
	private int packWidth;
	private int packHeight;
	/**
	 * Pointer fields hold raw screen coordinates; scaleX and scaleY are not applied to them.
	 */
	public boolean pointerHeld;
	public int pointerX;
	public int pointerY;
	
	/**
	 * Leaves the caches empty and audio unset; the resource and record tables stay null until
	 * loadGameData runs.
	 */
	protected GameCanvas()
	{
		
		randomSeed = (int) System.currentTimeMillis();
		running = true;
		visible = true;
		gameState = 0;
		exitRequested = false;
		wasHidden = false;
		
		imageCount = 0;
		imageCache = new Image[TABLE_SIZE];
		imageKeys = new String[TABLE_SIZE];
		
		layerCount = 0;
		layerCache = new PixelBuffer[TABLE_SIZE];
		layerKeys = new String[TABLE_SIZE];
		
		crcTable = new int[TABLE_SIZE];
		// Builds the reflected CRC-32 table that PNG uses, with polynomial 0xEDB88320: each entry
		// is its index shifted right eight times, xoring in the polynomial whenever the bit
		// shifted out is 1.
		for ( int tableIdx = 0; tableIdx < TABLE_SIZE; tableIdx++ )
		{
			int crcValue = tableIdx;
			for ( int bitIdx = 0; bitIdx < 8; bitIdx++ )
			{
				if ( ( crcValue & 1 ) == 1 )
				{
					
					crcValue = 0xEDB88320 ^ (crcValue>>>1);
				}
				else
				{
					crcValue >>>= 1;
				}
			} 
			crcTable[tableIdx] = crcValue;
		} 
		
		this.setFullScreenMode( true );
	
		playingSound = null;
		playingMusic = null;
		resetKeys();
	}

	/**
	 * Reads two bytes little-endian, so 0x34 then 0x12 gives 0x1234. Values of 32768 and above
	 * come back negative, which is why palette offsets are masked with 0xFFFF.
	 */
	private short readShort(InputStream inputStream) throws Exception
	{
		int lowByte = ( inputStream.read() & MASK_BYTE );
		short highByte = (short) ( inputStream.read() & MASK_BYTE );
		return (short) ( lowByte | ( highByte << 8 ) );
	}

	/**
	 * Reads three bytes little-endian as an unsigned value, so 0x01, 0x02, 0x03 gives 0x030201, or
	 * 197121.
	 */
	private int readInt24(InputStream inputStream) throws Exception
	{
		int lowByte = ( inputStream.read() & MASK_BYTE );
		int midByte = inputStream.read() & MASK_BYTE;
		return lowByte | ( ( midByte << 8 ) | ( ( inputStream.read() & MASK_BYTE ) << 16 ) );
	}
 
	/**
	 * Reads bytes up to a zero terminator and turns each byte b into the char 255 - b, so 190
	 * becomes 65; the terminator is not included in the result.
	 */
	private String readString(InputStream inputStream) throws Exception
	{
		String result = "";
		char charValue = 0;
		do
		{
			charValue = (char) inputStream.read();
			if ( charValue != 0 )
			{
				charValue = (char) ( 255 - ( charValue & MASK_BYTE ) );
				result = result + charValue;
			}
		}
		while ( charValue != 0 );
		return result;
	}

	/**
	 * Linear congruential step on a shared seed; the low 28 bits keep the value non-negative
	 * before the modulo, so a bound of 10 gives 0 to 9. A bound of 0 returns 0 without advancing
	 * the seed.
	 */
	public int nextRandom(int bound)
	{
		if ( bound == 0 )
		{
			return 0;
		}
		randomSeed *= 12345;
		randomSeed += 1103515245;
		return ( randomSeed & 0xFFFFFFF ) % bound;
	}
	
	/**
	 * Only sets a flag; run calls notifyDestroyed after the update of the current frame.
	 */
	public void requestExit()
	{
		exitRequested = true;
	}

	public void onInit()
	{
	}
	
	/**
	 * Reads b.vth in a fixed order: palette table, image resource table, sequence table, raw
	 * table, screen-size code, record layout, extra count, target size, frame rate and three
	 * strings. Any exception silently skips the rest of the try block, so fields it had not
	 * reached keep their defaults.
	 */
	protected void loadGameData(start midletInstance)
	{
		
		midlet = midletInstance;
		midletVersion = midletInstance.getAppProperty( "MIDlet-Version" );
		
		try
		{
			InputStream inputStream = this.getClass().getResourceAsStream( "/b.vth" );  
			// Each table starts with a 16-bit count, and each entry is a terminated name followed
			// by its offset.
			paletteCount = readShort( inputStream );
			paletteOffsets = new short[paletteCount];
			paletteNames = new String[paletteCount];
			for ( int idx = 0; idx < paletteCount; idx++ )
			{
				paletteNames[idx] = readString( inputStream );
				paletteOffsets[idx] = readShort( inputStream );
			}
			
			resourceCount = readShort( inputStream );
			resourceOffsets = new int[resourceCount];
			resourceNames = new String[resourceCount];
			resourceFiles = new byte[resourceCount];
			for ( int idx = 0; idx < resourceCount; idx++ )
			{
				resourceNames[idx] = readString( inputStream );
				resourceOffsets[idx] = readInt24( inputStream );
				// One byte picks the numbered data file that holds the entry.
				resourceFiles[idx] = (byte) ( inputStream.read() & MASK_BYTE );
			}
			
			this.sequenceReader = null;
			sequenceCount = readShort( inputStream );
			sequenceOffsets = new int[sequenceCount];
			sequenceNames = new String[sequenceCount];
			for ( int idx = 0; idx < sequenceCount; idx++ )
			{
				sequenceNames[idx] = readString( inputStream );
				sequenceOffsets[idx] = readInt24( inputStream );
			}

			rawCount = readShort( inputStream );
			rawOffsets = new int[rawCount];
			rawNames = new String[rawCount];
			rawFiles = new byte[rawCount];
			rawCache = new ResourceReader[rawCount];
			for ( int idx = 0; idx < rawCount; idx++ )
			{
				rawNames[idx] = readString( inputStream );
				rawOffsets[idx] = readInt24( inputStream );
				rawFiles[idx] = (byte) ( inputStream.read() & MASK_BYTE );
				rawCache[idx] = null;
			}
			
			 
			// Codes 0, 1 and 2 set the logical size; any other code leaves it unchanged.
			switch ( inputStream.read() & MASK_BYTE )
			{
				case 0:
					this.logicalWidth = 96;
					this.logicalHeight = 65;
				break;
				case 1:
					this.logicalWidth = 128;
					this.logicalHeight = 128;
				break;
				case 2:
					this.logicalWidth = 176;
					this.logicalHeight = 208;
				break;
			} 
			recordColumns = inputStream.read() & MASK_BYTE;
			recordTextLength = inputStream.read() & MASK_BYTE;
			recordStoreName = readString( inputStream );
			recordRows = (byte) ( inputStream.read() & MASK_BYTE );
			extraCount = readShort( inputStream );
			extraValues = new int[extraCount];
			width = readShort( inputStream );
			height = readShort( inputStream );
			frameIntervalMs = 1000 / ( inputStream.read() & MASK_BYTE );
			// Kept so that run can tell when the device canvas differs from the packed size.
			packWidth = width;
			packHeight = height;
			titleText = readString( inputStream );
			longName = readString( inputStream );
			authorName = readString( inputStream );
			inputStream.close();

			// Sequence entries are assumed contiguous in a.vth; offsets become relative to the first
			// entry and each entry adds a 3-byte length prefix to combinedSize.
			if ( sequenceCount > 0 )
			{
				int baseOffset = this.sequenceOffsets[0];
				InputStream sequenceInputStream = this.getClass().getResourceAsStream( "/a.vth" );	
				sequenceInputStream.skip( baseOffset );
				int combinedSize = 0;
				for ( int idx = 0; idx < sequenceCount; idx++ )
				{
					int entrySize = readInt24( sequenceInputStream );
					// Example: lengths 10 and 20 give combinedSize 36, and offsets of 0 and 13
					// relative to the first entry.
					combinedSize += entrySize + 3;
					sequenceOffsets[idx] -= baseOffset;
					sequenceInputStream.skip( entrySize );
				}
				sequenceInputStream.close();
				// The reader starts 3 bytes past the first sequence offset, skipping that entry's
				// length prefix.
				this.sequenceReader = new ResourceReader( "a", 3 + baseOffset, combinedSize );
			}
			
			// New arrays are allocated on each load and replace the static ones.
			recordValues = new int[recordRows * recordColumns];
			recordTexts = new String[recordRows * recordColumns];
			RecordStore recordStore = RecordStore.openRecordStore( recordStoreName, true );
			// A new store has no records, so a zeroed record of the full size is added; it becomes
			// record 1, the id that the else branch and saveRecords use.
			if ( recordStore.getNumRecords() == 0 )
			{
				// Each slot takes a 4-byte value plus recordTextLength text bytes, then each extra
				// takes 4 bytes: 5 columns, 2 rows, 3-char text and 1 extra give 40 + 30 + 4 = 74
				// bytes.
				int recordSize = this.recordColumns * this.recordRows * 4 + this.recordColumns * this.recordRows * this.recordTextLength + this.extraCount * 4;
				byte[] defaultRecord = new byte[recordSize];
				for ( int idx = 0; idx < recordSize; idx++ )
				{
					defaultRecord[idx] = 0;
				}
				recordStore.addRecord( defaultRecord, 0, recordSize );
				for ( int idx = 0; idx < this.recordColumns * this.recordRows; idx++ )
				{
					recordValues[idx] = 0;
					recordTexts[idx] = "";
				}
				for ( int idx = 0; idx < this.extraCount; idx++ )
				{
					extraValues[idx] = 0;
				}
			}
			else
			{
				int offset = 0;
				byte[] recordData = recordStore.getRecord( 1 );
				InputStream storageInput = new ByteArrayInputStream( recordData );
				for ( int idx = 0; idx < this.recordColumns * this.recordRows; idx++ )
				{
					// Values are little-endian, so bytes 0x10, 0x27, 0, 0 give 10000.
					int byte0 = recordData[offset++] & MASK_BYTE;
					int byte1 = recordData[offset++] & MASK_BYTE;
					int byte2 = recordData[offset++] & MASK_BYTE;
					int byte3 = recordData[offset++] & MASK_BYTE;
					recordValues[idx] = byte3 << 24 | ( byte2 << 16 | ( byte1 << 8 | byte0 ) );
					String stringValue = "";
					for ( int charIdx = 0; charIdx < this.recordTextLength; charIdx++ )
					{
						// Zero bytes pad short names and are dropped; each other byte becomes one
						// char.
						byte charValue = recordData[offset++];
						if ( charValue != 0 )
						{
							stringValue = stringValue + (char) charValue;
						}
					}
					recordTexts[idx] = stringValue;
				}

				for ( int idx = 0; idx < this.extraCount; idx++ )
				{
					int byte0 = recordData[offset++] & MASK_BYTE;
					int byte1 = recordData[offset++] & MASK_BYTE;
					int byte2 = recordData[offset++] & MASK_BYTE;
					int byte3 = recordData[offset++] & MASK_BYTE;
					extraValues[idx] = byte3 << 24 | ( byte2 << 16 | ( byte1 << 8 | byte0 ) );
				}
			}
			recordStore.closeRecordStore(); 
		} 
		catch ( Exception exception )
		{
		}
 
		// onLayout runs before the scales are computed, so any sizes it sets feed into them.
		this.onLayout();
		// The scale is 12-bit fixed point: width 240 over logical width 176 gives (240 << 12) /
		// 176 = 5585, about 1.36.
		this.scaleX = ( this.width << 12 ) / this.logicalWidth;
		this.scaleY = ( this.height << 12 ) / this.logicalHeight;
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Mirrors horizontally when bits 2 to 7 of orientation equal 8, as for ROTATE_180,
	 * ROTATE_180_FLIP and ROTATE_270_FLIP; with width 240, x 10 and size 32 it returns 198.
	 */
	public int mirrorX(int sourceX, int originalWidth, int orientation)
	{
		if ( ( orientation & 0xFC ) == 8 )
		{
			sourceX = this.width - sourceX - originalWidth;
		}
		return sourceX;
	}



	public int mirrorY(int sourceY, int originalHeight, int orientation)
	{
		// Only orientation values whose low two bits equal 2 mirror vertically, e.g. FLIP_HORIZONTAL,
		// ROTATE_270 and ROTATE_270_FLIP.
		if ( ( orientation & 3 ) == 2 )
		{
			sourceY = this.height - sourceY - originalHeight;
		}
		return sourceY;
	}

	/**
	 * Clears all key flags and pointerHeld, but leaves the pointer coordinates as they were.
	 */
	public void resetKeys()
	{

		this.keyHeld = false;
		this.keyLeftSoft = false;
		this.keyRightSoft = false;
		this.keyLeft = false;
		this.keyRight = false;
		this.keyUp = false;
		this.keyDown = false;
		this.keyFire = false;
		this.keyPound = false;
		this.keyStar = false;
		this.key0 = false;
		this.key1 = false;
		this.key2 = false;
		this.key3 = false;
		this.key4 = false;
		this.key5 = false;
		this.key6 = false;
		this.key7 = false;
		this.key8 = false;
		this.key9 = false;
		this.pointerHeld = false;
	}

	/**
	 * Returns null instead of a player when the player reports its track missing, so callers must
	 * check before use.
	 */
	public MusicPlayer createMusic(String musicName)
	{
		MusicPlayer player = new MusicPlayer( this, musicName );
		return player.isTrackMissing() ? null : player;
	}

	/**
	 * Returns null when the new player reports its sound missing.
	 */
	public SoundPlayer createSound(String soundName, int id)
	{
		SoundPlayer soundPlayer = new SoundPlayer( this, soundName, id );
		return soundPlayer.isSoundMissing() ? null : soundPlayer;
	}

	public SoundPlayer createSoundFromBytes(byte[] data)
	{
		SoundPlayer soundPlayer = new SoundPlayer( this, data );
		return soundPlayer.isSoundMissing() ? null : soundPlayer;
	}

	/**
	 * Returns sine in 8-bit fixed point, with 256 meaning 1. Each quadrant is folded into -90..90
	 * degrees: for 30 the scaled angle is 2130 and the series gives (2130 - 95 + 1 - 0) >> 4 =
	 * 127, about 0.496. 150 folds to the same 30, and 210 and 330 also fold to 30, with the sign
	 * flipped by the final check.
	 */
	public static int sinDegrees(int degrees)
	{
		int base = 0;
		int normalized = degrees % 360;
		int angle = normalized;
		if ( angle >= 90 )
		{
			if ( angle < 180 )
			{
				base = 180;
				angle = -angle;
			}
			else if ( angle < 270 )
			{
				base = -180;
			}
			else
			{
				base = 360;
				angle = -angle;
			}
		}
		// 71 scales degrees to radians in 12-bit fixed point, since 4096 times pi over 180 is
		// about 71.5.
		angle = ( 71 * ( base + angle ) );
		int square = angle * angle >> 12;
		int cube = angle * square >> 12;
		int fifth = cube * square >> 12;
		// Taylor series in 12-bit fixed point, scaled down by 4 bits at the end
		int result = angle - cube / 6 + fifth / 121 - ( fifth * square >> 12 ) / 5040 >> 4;
		return normalized < 180 ? result : -result;
	}


	/**
	 * Bitwise integer square root rounded to nearest. The loop leaves the floor root and a
	 * remainder, and the result goes up by one when the remainder exceeds the root: 10 gives root
	 * 3 with remainder 1, so 3; 15 gives root 3 with remainder 6, so 4.
	 */
	public static int integerSqrt(int value)
	{
		int trial;
		int root = 0;

		for ( int bit = 65536 ; bit != 0 ; bit >>= 2 )
		{
			trial = root + bit;
			root >>= 1;
			if ( trial <= value )
			{
				value -= trial;
				root += bit;
			}
		}
		return root < value ? root + 1 : root;
	}

	/**
	 * Linear search by exact name, with null for an unknown name. The first lookup stores and
	 * returns a new reader over the entry's e file; later lookups return a new ResourceReader
	 * built from the stored one.
	 */
	public ResourceReader loadRaw(String name)
	{
		int i;
		for ( i = 0 ; i < rawCount && name.compareTo( rawNames[i] ) != 0 ; i++ );
		if ( i == rawCount )
		{
			return null;
		}
		if ( rawCache[i] != null )
		{
			return new ResourceReader( rawCache[i] );
		}
		rawCache[i] = new ResourceReader( "e" + rawFiles[i], rawOffsets[i], 0 );
		return rawCache[i];
	}

	/**
	 * Every sprite gets the same sequenceReader, which is null when b.vth listed no sequences.
	 */
	public AnimatedSprite createSprite(String name, int posX, int posY, int width, int height, int orientation)
	{
		return new AnimatedSprite( this, this.sequenceReader, name, posX, posY, width, height, orientation );
	}

	/**
	 * Cached by resourceName alone, so a later call with the same name returns the first buffer
	 * whatever width, height or alpha it asks for.
	 */
	public PixelBuffer createLayer(int width, int height, boolean hasAlpha, String resourceName)
	{
		int i;
		PixelBuffer layer = null;
		for ( i = 0 ; i < layerCount ; i++ )
		{
			if ( resourceName.compareTo( layerKeys[i] ) == 0 )
			{
				return layerCache[i];
			}
		}
		layer = new PixelBuffer( this, width, height, hasAlpha );
		if ( layerCount < TABLE_SIZE )
		{
			layerKeys[layerCount] = resourceName;
			layerCache[layerCount++] = layer;
		}
		return layer;
	}

	/**
	 * Builds a new buffer over the index array of layer, with colors from the named palette. The
	 * result is not cached, and a missing palette or a read error gives null. layer.colorCount
	 * colors are read, so the palette must hold at least that many.
	 */
	public PixelBuffer loadLayerPalette(PixelBuffer layer, String paletteName)
	{
		short[] colorTable = null;
		int paletteIdx, mappedColor, red, green, blue;
		short rawColor;
		PixelBuffer result = null;
		for ( paletteIdx = 0 ; paletteIdx < this.paletteCount && paletteName.compareTo( this.paletteNames[paletteIdx] ) != 0 ; paletteIdx++ );
		if ( paletteIdx == this.paletteCount )
		{
			return null;
		}
		try
		{
			InputStream inputStream = this.getClass().getResourceAsStream( "/c.vth" );
			inputStream.skip( this.paletteOffsets[paletteIdx] & 0xFFFF );
			colorTable = new short[layer.colorCount];

			for ( int colorIdx = 0 ; colorIdx < layer.colorCount ; colorIdx++ )
			{
				mappedColor = 0;
				red = 0;
				green = 0;
				blue = 0;

				rawColor = readShort( inputStream );

				red = rawColor & 31;
				green = rawColor >> 5 & 31;
				blue = rawColor >> 10 & 31;

				// Turns a 5-5-5 color into 4-4-4-4 with full alpha by dropping the low bit of each
				// channel: red 31, green 0, blue 16 give 0xFF08. With alpha on, index 0 keeps its
				// color bits but gets alpha 0, so it draws transparent.
				mappedColor = 61440 | ( red >> 1 << 8 | ( green >> 1 << 4 | blue >> 1 ) );
				if ( colorIdx == 0 && layer.hasAlpha )
				{
					mappedColor &= 0xFFF;
				}

				colorTable[colorIdx] = (short) mappedColor;
			}
			inputStream.close();
			result = new PixelBuffer( this, layer.indices, colorTable, layer.width, layer.height, layer.hasAlpha,
					layer.colorCount );
		}
		catch ( Exception exception )
		{
		}
		return result;
	}

	/**
	 * Uses the palette that has the same name as the resource.
	 */
	public PixelBuffer loadLayer(String resourceName)
	{
		return loadLayerPair( resourceName, resourceName );
	}

	/**
	 * The cache key joins both names with an underscore, so each palette of a resource gets its
	 * own entry. The entry header holds width and height as shorts, one unused byte, the color
	 * count minus one and an alpha flag, followed by run-length pixel data.
	 */
	public PixelBuffer loadLayerPair(String resourceName, String paletteName)
	{
		String cacheKey = resourceName + "_" + paletteName;
		int i, resourceIdx, layerWidth, layerHeight;
		byte[] indices = null;
		short[] colorTable = null;
		boolean hasAlpha = false;
		PixelBuffer layer = null;
		for ( i = 0 ; i < layerCount ; i++ )
		{
			if ( cacheKey.compareTo( layerKeys[i] ) == 0 )
			{
				return layerCache[i];
			}
		}

		for ( resourceIdx = 0 ; resourceIdx < resourceCount && resourceName.compareTo( resourceNames[resourceIdx] ) != 0 ; resourceIdx++ );
		if ( resourceIdx == resourceCount )
		{
			return null;
		}
		for ( i = 0 ; i < paletteCount && paletteName.compareTo( paletteNames[i] ) != 0 ; i++ );
		if ( i == paletteCount )
		{
			return null;
		}
		try
		{
			InputStream inputStream = this.getClass().getResourceAsStream(
					"/d" + resourceFiles[resourceIdx] + ".vth" );
			inputStream.skip( resourceOffsets[resourceIdx] );
			layerWidth = readShort( inputStream );
			layerHeight = readShort( inputStream );
			// Skips the byte that buildPngImage copies into the PNG bit-depth field.
			inputStream.read();
			int colorCount = inputStream.read();
			hasAlpha = false;
			if ( inputStream.read() == 1 )
			{
				hasAlpha = true;
			}

			// The stored count is one less than the real count, so 255 means 256 colors.
			colorCount = colorCount + 1;
			indices = new byte[layerWidth * layerHeight];
			int runLength = -1;
			int runValue = 0;
			// run-length encoded pixel indices: (count, value) pairs
			for ( int y = 0 ; y < layerHeight ; y++ )
			{
				int rowOffset = y * layerWidth;
				for ( int x = 0 ; x < layerWidth ; x++ )
				{
					// runLength carries over between rows, so a run can continue across a row end;
					// the pair (3, 5) fills three pixels with index 5. A count of 0 still writes
					// one pixel, because the decrement takes it below zero.
					if ( runLength <= 0 )
					{
						runLength = (int) ( (byte) inputStream.read() & 0xFF );
						runValue = (int) ( (byte) inputStream.read() & 0xFF );
					}
					runLength--;
					indices[x + rowOffset] = (byte)  runValue;
				}
			}
			inputStream.close();
			inputStream = this.getClass().getResourceAsStream( "/c.vth" );
			inputStream.skip( paletteOffsets[i] & 0xFFFF );
			colorTable = new short[colorCount];
			for ( int colorIdx = 0 ; colorIdx < colorCount ; colorIdx++ )
			{
				int green = 0;

				int mappedColor = 0;

				int blue = 0;

				int red = 0;
				short rawColor = readShort( inputStream );
				red = rawColor & 31;
				green = rawColor >> 5 & 31;

				blue = rawColor >> 10 & 31;

				// Same 5-5-5 to 4-4-4-4 mapping and transparent index 0 as in loadLayerPalette.
				mappedColor = 61440 | ( red >> 1 << 8 | ( green >> 1 << 4 | blue >> 1 ) );
				if ( colorIdx == 0 && hasAlpha )
				{
					mappedColor &= 0xFFF;
				}
				colorTable[colorIdx] = (short) mappedColor;
			}
			inputStream.close();
			layer = new PixelBuffer( this, indices, colorTable, layerWidth, layerHeight, hasAlpha, colorCount );
		}
		catch ( Exception exception )
		{
		}
		// Once 256 entries are stored, layers are still built but not cached.
		if ( layerCount < TABLE_SIZE )
		{
			layerKeys[layerCount] = cacheKey;
			layerCache[layerCount++] = layer;
		}
		return layer;
	}

	/**
	 * Creates an Image directly from the bytes of a raw entry through Image.createImage; if the
	 * name is unknown, loadRaw returns null, the exception is caught and null is returned. The key
	 * name_name is the same key that loadImageByName uses, so whichever of the two loads a name
	 * first fills the entry that the other then returns.
	 */
	public Image loadRawImage(String resourceName)
	{
		Image cachedImage = null;
		ResourceReader imageReader;
		int idx;
		String cacheKey = resourceName + "_" + resourceName;
		for ( idx = 0 ; idx < imageCount ; idx++ )
		{
			if ( cacheKey.compareTo( imageKeys[idx] ) == 0 )
			{
				return imageCache[idx];
			}
		}

		try
		{
			imageReader = this.loadRaw( resourceName );

			cachedImage = Image.createImage( imageReader.data, 0, imageReader.getLength() );
		}
		catch ( Exception exception )
		{
		 
		}
		 
		if ( imageCount < TABLE_SIZE )
		{
			imageKeys[imageCount] = cacheKey;
			imageCache[imageCount++] = cachedImage;
		}
		return cachedImage;
	}

	/**
	 * Cached under the bare name, so a later call with that name returns the first image whatever
	 * size it asks for.
	 */
	public Image createBlankImage(int width, int height, String resourceName)
	{
		Image cachedImage = null;
		int idx;

		for ( idx = 0 ; idx < imageCount ; idx++ )
		{
			if ( resourceName.compareTo( imageKeys[idx] ) == 0 )
			{
				return imageCache[idx];
			}
		}

		cachedImage = Image.createImage( width, height );

		if ( imageCount < TABLE_SIZE )
		{
			imageKeys[imageCount] = resourceName;
			imageCache[imageCount++] = cachedImage;
		}
		return cachedImage;
	}

	public Image loadImageByName(String resourceName)
	{
		return buildPngImage( resourceName, resourceName, 0, null );
	}

	public Image loadImageVariant(String resourceName, String paletteName) {
		return buildPngImage(resourceName, paletteName, 0, null);
	}

	/**
	 * A null paletteName gives a key ending in _null, and the colors come from paletteData instead
	 * of c.vth.
	 */
	public Image loadImageWithPalette(String resourceName, int paletteSize, byte[] paletteData) {
		return buildPngImage(resourceName, null, paletteSize, paletteData);
	}

	/**
	 * Rebuilds a PNG in memory from a stored entry: a header chunk from the entry's fields, a
	 * palette chunk from c.vth or from paletteData, an optional transparency chunk, the stored
	 * compressed data and an end chunk, then decodes it with Image.createImage. Results are cached
	 * by resource and palette name, unknown names return null, and read errors are swallowed.
	 */
	private Image buildPngImage(String resourceName, String paletteName, int paletteSize, byte[] paletteData) {
		InputStream inputStream;
		Image cachedImage = null;
		int j;
		int paletteIdx;
		int resourceIdx = 0;
		paletteIdx = 0;
		String cacheKey = resourceName + "_" + paletteName;
		for ( j = 0 ; j < imageCount; j++ )
		{
			if ( cacheKey.compareTo( imageKeys[j] ) == 0 )
			{
				return imageCache[j];
			}
		}

		for ( resourceIdx = 0 ; resourceIdx < resourceCount && resourceName.compareTo( resourceNames[resourceIdx] ) != 0 ; resourceIdx++ );
		if ( resourceIdx == resourceCount )
		{
			return null;
		}
		// The palette is looked up only when no palette bytes are supplied.
		if ( paletteSize == 0 )
		{
			for ( paletteIdx = 0 ; paletteIdx < paletteCount && paletteName.compareTo( paletteNames[paletteIdx] ) != 0 ; paletteIdx++ );
			if ( paletteIdx == paletteCount )
			{
				return null;
			}
		}

		try
		{
			inputStream = this.getClass().getResourceAsStream(
					"/d" + resourceFiles[resourceIdx] + ".vth" );
			inputStream.skip( resourceOffsets[resourceIdx] );
			short srcWidth = readShort( inputStream );
			short srcHeight = readShort( inputStream );
			// The entry header is 10 bytes: width and height as shorts, a byte kept in j for the
			// bit-depth field, the color count minus one, the alpha flag and a 24-bit data length.
			j = inputStream.read();
			int srcColors = inputStream.read();
			int srcHasAlpha = inputStream.read();
			int dataLength = readInt24( inputStream );
			srcColors = srcColors + 1;
			inputStream.close();

			// Three bytes per color, in the red, green, blue order that the PNG palette needs.
			byte[] srcPalette = new byte[srcColors * 3];
			if ( paletteSize == 0 )
			{
				inputStream = this.getClass().getResourceAsStream( "/c.vth" );
				inputStream.skip( paletteOffsets[paletteIdx] & 0xFFFF );

				for ( int palPos = 0 ; palPos < srcColors * 3 ; )
				{
					short rawColor = readShort( inputStream );
					// Each 5-bit channel is shifted left by 3 to fill 8 bits, so 31 becomes 248.
					byte blue = (byte) ((( rawColor >> 10 & 31 )<< 3));
					byte green = (byte) ((( rawColor >> 5 & 31 ) << 3));
					byte red = (byte) ((( rawColor & 31 ) << 3));
					srcPalette[palPos++] = red;
					srcPalette[palPos++] = green;
					srcPalette[palPos++] = blue;
				}
				inputStream.close();
			}
			else
			{
				for ( int palPos = 0 ; palPos < srcColors * 3 ; )
				{
					byte blue = 0;
					byte green = 0;
					byte red = 0;

					// paletteSize counts bytes, so 6 supplies two colors, and any color beyond it
					// stays black.
					if ( palPos < paletteSize )
					{
						int dataPos = palPos;
						red = paletteData[dataPos];
						green = paletteData[dataPos + 1];
						blue = paletteData[dataPos + 2];
					}
					srcPalette[palPos++] = red;
					srcPalette[palPos++] = green;
					srcPalette[palPos++] = blue;
				}
			}

			int srcPaletteSize = srcColors * 3;
			// 65 covers the fixed parts: the 8-byte signature, the 25-byte header chunk, 12 bytes
			// of palette chunk framing, 8 bytes for the data chunk's length and type, and the
			// 12-byte end chunk; the transparency chunk adds 13. With 16 colors and 500 data bytes
			// the total is 48 + 65 + 500 = 613.
			int totalBytes = srcPaletteSize + 65 + dataLength;
			if ( srcHasAlpha != 0 )
			{
				totalBytes += 13;
			}

			inputStream = this.getClass().getResourceAsStream(
					"/d" + resourceFiles[resourceIdx] + ".vth" );
			// Reopens the file and skips the 10-byte entry header to land on the compressed data.
			inputStream.skip( resourceOffsets[resourceIdx] + 10L );
			byte[] pngData = new byte[totalBytes];

			int pngPos = 0;

			int byteIdx = 0;
			// Writes the fixed PNG signature, then the length and type of the header chunk.
			pngData[pngPos++] = -119;
			pngData[pngPos++] = 80;
			pngData[pngPos++] = 78;
			pngData[pngPos++] = 71;
			pngData[pngPos++] = 13;
			pngData[pngPos++] = 10;
			pngData[pngPos++] = 26;
			pngData[pngPos++] = 10;
			pngData[pngPos++] = 0;
			pngData[pngPos++] = 0;
			pngData[pngPos++] = 0;
			pngData[pngPos++] = 13;
			pngData[pngPos++] = 73;
			pngData[pngPos++] = 72;
			pngData[pngPos++] = 68;
			pngData[pngPos++] = 82;
			// Width and height are written big-endian, as PNG requires.
			pngData[pngPos++] = (byte) (srcWidth >> 24 & 255);
			pngData[pngPos++] = (byte) (srcWidth >> 16 & 255);
			pngData[pngPos++] = (byte) (srcWidth >> 8 & 255);
			pngData[pngPos++] = (byte) (srcWidth & 255);
			pngData[pngPos++] = (byte) (srcHeight >> 24 & 255);
			pngData[pngPos++] = (byte) (srcHeight >> 16 & 255);
			pngData[pngPos++] = (byte) (srcHeight >> 8 & 255);
			pngData[pngPos++] = (byte) (srcHeight & 255);
			pngData[pngPos++] = (byte) j;
			// Color type 3 marks an indexed image; compression, filter and interlace are all 0.
			pngData[pngPos++] = 3;
			pngData[pngPos++] = 0;
			pngData[pngPos++] = 0;
			pngData[pngPos++] = 0;
			// The CRC covers the chunk type and its 13 data bytes, starting after the 4-byte
			// length at offset 12, because PNG chunk CRCs leave out the length.
			int crc32Value = this.crc32( pngData, 12, 17 );
			pngData[pngPos++] = (byte) (crc32Value >> 24 & 255);
			pngData[pngPos++] = (byte) (crc32Value >> 16 & 255);
			pngData[pngPos++] = (byte) (crc32Value >> 8 & 255);
			pngData[pngPos++] = (byte) (crc32Value & 255);
			pngData[pngPos++] = (byte) (srcPaletteSize >> 24 & 255);
			pngData[pngPos++] = (byte) (srcPaletteSize >> 16 & 255);
			pngData[pngPos++] = (byte) (srcPaletteSize >> 8 & 255);
			pngData[pngPos++] = (byte) (srcPaletteSize & 255);
			int palStart = pngPos;
			pngData[pngPos++] = 80;
			pngData[pngPos++] = 76;
			pngData[pngPos++] = 84;
			pngData[pngPos++] = 69;

			// byteIdx starts at 8 only as an offset; srcPalette is copied in order from index 0.
			for ( byteIdx = 8 ; byteIdx < 8 + srcColors * 3 ; ++byteIdx )
			{
				pngData[pngPos++] = srcPalette[byteIdx-8];
			}
			// The CRC covers the palette chunk's type and its colors.
			int palCrc = this.crc32( pngData, palStart, srcPaletteSize + 4 );
			pngData[pngPos++] = (byte) (palCrc >> 24 & 255);
			pngData[pngPos++] = (byte) (palCrc >> 16 & 255);
			pngData[pngPos++] = (byte) (palCrc >> 8 & 255);
			pngData[pngPos++] = (byte) (palCrc & 255);
			// The tRNS size was added above for any nonzero alpha byte but the chunk is written
			// only for 1, so other values leave trailing zero bytes beyond pngPos; only pngPos
			// bytes are decoded.
			if ( srcHasAlpha == 1 )
			{
				pngData[pngPos++] = 0;
				pngData[pngPos++] = 0;
				pngData[pngPos++] = 0;
				pngData[pngPos++] = 1;
				pngData[pngPos++] = 116;
				pngData[pngPos++] = 82;
				pngData[pngPos++] = 78;
				pngData[pngPos++] = 83;
				pngData[pngPos++] = 0;
				pngData[pngPos++] = 64;
				pngData[pngPos++] = -26;
				pngData[pngPos++] = -40;
				pngData[pngPos++] = 102;
			}
			// The IDAT length is written as dataLength minus 4, and all dataLength bytes are
			// copied after the type, so the stored data is expected to end with its own 4-byte
			// CRC.
			pngData[pngPos++] = (byte) (dataLength - 4 >> 24 & 255);
			pngData[pngPos++] = (byte) (dataLength - 4 >> 16 & 255);
			pngData[pngPos++] = (byte) (dataLength - 4 >> 8 & 255);
			pngData[pngPos++] = (byte) (dataLength - 4 & 255);
			pngData[pngPos++] = 73;
			pngData[pngPos++] = 68;
			pngData[pngPos++] = 65;
			pngData[pngPos++] = 84;
			// Copies the stored bytes unchanged, including the trailing CRC described above.
			for ( byteIdx = 0 ; byteIdx < dataLength ; byteIdx++ )
			{
				pngData[pngPos++] = (byte) (inputStream.read() & 0xFF);
			}
			inputStream.close();
			// Zero-length end chunk, followed by its type and CRC.
			pngData[pngPos++] = 0;
			pngData[pngPos++] = 0;
			pngData[pngPos++] = 0;
			pngData[pngPos++] = 0;
			pngData[pngPos++] = 73;
			pngData[pngPos++] = 69;
			pngData[pngPos++] = 78;
			pngData[pngPos++] = 68;
			pngData[pngPos++] = -82;
			pngData[pngPos++] = 66;
			pngData[pngPos++] = 96;
			pngData[pngPos++] = -126; 
			// Only the first pngPos bytes are decoded.
			cachedImage = Image.createImage( pngData, 0, pngPos );

		} catch ( Exception ex )
		{

		}
		
		if ( imageCount < TABLE_SIZE )
		{
			imageKeys[imageCount] = cacheKey;
			imageCache[imageCount++] = cachedImage;
		}
		return cachedImage;
	}



	/**
	 * Subclass hook called from loadGameData before the scales are computed.
	 */
	public abstract void onLayout();


	public abstract void onAction(int state);

	/**
	 * Called from paint on the first frame after hideNotify.
	 */
	public abstract void onRestore();

	/**
	 * Called from hideNotify before the audio is released.
	 */
	public abstract void onHide();

	/**
	 * Called by run once per frame while the canvas is visible and not waiting for a restore.
	 */
	public abstract void onUpdate();

	/**
	 * Called from paint with the clip set to the current width and height.
	 */
	public abstract void renderFrame(Graphics graphics);


	/**
	 * Called at the end of pauseGame.
	 */
	public void onStop()
	{
	}

	public void onStart(MIDlet app)
	{
	}

	/**
	 * The pointer handlers store raw screen coordinates and are synchronized on this canvas, like
	 * the key handlers.
	 */
	protected synchronized void pointerPressed(int screenX, int screenY)
	{
		this.pointerHeld = true;
		this.pointerX = screenX;
		this.pointerY = screenY;
	}

	protected synchronized void pointerDragged(int screenX, int screenY)
	{
		this.pointerX = screenX;
		this.pointerY = screenY;
	}

	protected synchronized void pointerReleased(int screenX, int screenY)
	{
		this.pointerHeld = false;
		this.pointerX = screenX;
		this.pointerY = screenY;
	}

	/**
	 * A press is ignored while a key is still held and running is false.
	 */
	protected synchronized void keyPressed(int keyCode)
	{
		if ( this.keyHeld && !this.running )
		{
			return;
		}
		this.setKeyState( keyCode, true );
	}

	protected synchronized void keyReleased(int keyCode)
	{
		this.setKeyState( keyCode, false );
	}

	/**
	 * Maps a key code both by game action and by raw code, so one key can set two flags, for
	 * example a number key that the device also maps to a direction. If getGameAction throws,
	 * gameAction stays 0, which matches none of the Canvas action constants. keyHeld follows the
	 * latest press or release of any key.
	 */
	private void setKeyState(int keyCode, boolean isPressed)
	{
		int gameAction = 0;
		try
		{
			gameAction = this.getGameAction( keyCode );
		}
		catch ( Exception exception )
		{
		}
		this.keyHeld = isPressed;
		if ( keyCode == -6 )
		{
			this.keyLeftSoft = isPressed;
		}
		if ( keyCode == -7 )
		{
			this.keyRightSoft = isPressed;
		}
		if ( gameAction == Canvas.UP )
		{
			this.keyUp = isPressed;
		}
		if ( gameAction == Canvas.LEFT )
		{
			this.keyLeft = isPressed;
		}
		if ( gameAction == Canvas.DOWN )
		{
			this.keyDown = isPressed;
		}
		if ( gameAction == Canvas.RIGHT )
		{
			this.keyRight = isPressed;
		}
		if ( gameAction == Canvas.FIRE )
		{
			this.keyFire = isPressed;
		}
		if ( keyCode == Canvas.KEY_NUM0 )
		{
			this.key0 = isPressed;
		}
		if ( keyCode == Canvas.KEY_NUM1 )
		{
			this.key1 = isPressed;
		}
		if ( keyCode == Canvas.KEY_NUM2 )
		{
			this.key2 = isPressed;
		}
		if ( keyCode == Canvas.KEY_NUM3 )
		{
			this.key3 = isPressed;
		}
		if ( keyCode == Canvas.KEY_NUM4 )
		{
			this.key4 = isPressed;
		}
		if ( keyCode == Canvas.KEY_NUM5 )
		{
			this.key5 = isPressed;
		}
		if ( keyCode == Canvas.KEY_NUM6 )
		{
			this.key6 = isPressed;
		}
		if ( keyCode == Canvas.KEY_NUM7 )
		{
			this.key7 = isPressed;
		}
		if ( keyCode == Canvas.KEY_NUM8 )
		{
			this.key8 = isPressed;
		}
		if ( keyCode == Canvas.KEY_NUM9 )
		{
			this.key9 = isPressed;
		}
		if ( keyCode == Canvas.KEY_STAR )
		{
			this.keyStar = isPressed;
		}
		if ( keyCode == Canvas.KEY_POUND )
		{
			this.keyPound = isPressed;
		}
	}

	public void pauseGame()
	{
		// Clearing the field ends run() before its next frame.
		this.thread = null;
		if ( this.playingMusic != null )
		{
			this.playingMusic.stopAndDetach();
		}
		if ( this.playingSound != null )
		{
			this.playingSound.stop();
		}
		this.onStop();
	}

	/**
	 * Music releases its player here and paint creates it again on the next frame; the sound is
	 * only stopped.
	 */
	protected void hideNotify()
	{
		this.onHide();
		if ( this.playingMusic != null )
		{
			this.playingMusic.releasePlayer();
		}
		if ( this.playingSound != null )
		{
			this.playingSound.stop();
		}
		this.wasHidden = true;
	}

	/**
	 * Loops while thread still refers to the running thread, so clearing or replacing the field
	 * ends this loop after its current frame.
	 */
	public void run()
	{
		while ( this.thread == Thread.currentThread() )
		{
			long currentTime = System.currentTimeMillis();
			long elapsedTime = currentTime - this.lastFrameTime;
			// Sleeps out the rest of the interval, but at least 5 ms: with a 50 ms interval, 20 ms
			// elapsed sleeps 30 and 47 ms elapsed sleeps 5. A frame that is already late skips the
			// sleep.
			if ( elapsedTime < this.frameIntervalMs )
			{
				long threadSleepTime = this.frameIntervalMs - elapsedTime;
				if ( threadSleepTime < 5L )
				{
					threadSleepTime = 5L;
				}
				try
				{
					Thread.sleep( threadSleepTime );
				}
				catch ( InterruptedException interruptedException )
				{
				}
			}
			Thread.yield();
			// Taken after the sleep, so the next frame's elapsed time leaves the sleep out.
			this.lastFrameTime = System.currentTimeMillis();
			// width and height follow the real canvas, and resized marks the frames where it
			// differs from the packed size.
			if ( this.packWidth == this.getWidth() && this.packHeight == this.getHeight() )
			{
				this.resized = false;
				this.width = this.packWidth;
				this.height = this.packHeight;
			}
			else
			{
				this.resized = true;
				this.width = this.getWidth();
				this.height = this.getHeight();
			}
			if ( this.visible && !this.wasHidden )
			{
				this.onUpdate();
			}
			// Exit is checked after onUpdate, so the frame that asked for it still updates but is
			// not repainted.
			if ( exitRequested )
			{
				midlet.notifyDestroyed();
				break;
			}
			repaint();
		}
	}

	protected void paint(Graphics graphics)
	{
		if ( this.visible )
		{
			graphics.setClip( 0, 0, this.width, this.height );
			this.renderFrame( graphics );
		}
		// The restore runs after renderFrame, so the first frame after being hidden is drawn
		// before onRestore.
		if ( this.wasHidden )
		{
			this.wasHidden = false;
			if ( this.playingMusic != null )
			{
				this.playingMusic.createPlayer();
			}
			this.onRestore();
		}
	}

	/**
	 * column must be in 0..recordColumns-1 and row in 0..recordRows-1; other values index another
	 * slot or throw.
	 */
	public int getRecordValue(int column, int row)
	{
		return recordValues[row * this.recordColumns + column];
	}

	public String getRecordText(int column, int row)
	{
		return recordTexts[row * this.recordColumns + column];
	}

	/**
	 * Treats a row as a table sorted from highest value down. It finds the first slot whose value
	 * is at most value, shifts the lower slots down one (dropping the last), and stores value and
	 * text there, cutting text to recordTextLength. Row [50, 30, 10] with 30 gives slot 1 and [50,
	 * 30, 30]; with 5 it returns -1 and changes nothing. Nothing is saved until saveRecords.
	 */
	public int insertRecord(int value, String text, int row)
	{
		int j;
		int baseIndex = row * this.recordColumns;

		for ( j = 0; j < this.recordColumns; j++ )
		{
				if (recordValues[baseIndex + j] <= value)
					break;
		}
		 
		if (j == this.recordColumns) {
			return -1;
		}
		 
		for (int i = this.recordColumns - 1; i > j; i--) {
			recordValues[baseIndex + i] = recordValues[baseIndex + i - 1];
			recordTexts[baseIndex + i] = recordTexts[baseIndex + i - 1];
		}

		recordValues[baseIndex + j] = value;

		if (text.length() > this.recordTextLength) {
			recordTexts[baseIndex + j] = text.substring(0, this.recordTextLength);
		} else {
			recordTexts[baseIndex + j] = text;
		}

		return j;
	}

	/**
	 * row -1 clears every row, and any other value clears only that row; the change is in memory
	 * only.
	 */
	public void clearRecords(int row)
	{
		int idx;
		if (row == -1)
		{
			for ( idx = 0 ; idx < this.recordColumns * this.recordRows ; idx++ )
			{
				recordValues[idx] = 0;
				recordTexts[idx] = "";
			}
		}

		else
		{

			row = row * this.recordColumns;
			for ( idx = 0 ; idx < this.recordColumns ; idx++ )
			{
				recordValues[idx + row] = 0;
				recordTexts[idx + row] = "";
			} 
		}
	}

	/**
	 * idx must be below extraCount.
	 */
	public int getExtra(int idx) {
		return extraValues[idx];
	}

	public void setExtra(int idx, int val) {
		extraValues[idx] = val;
	}

	/**
	 * Writes the layout that loadGameData reads: for each slot a little-endian value and
	 * recordTextLength zero-padded text bytes, then the extras. Each char keeps only its low 8
	 * bits. Errors are swallowed, so the caller cannot tell whether the save happened.
	 */
	public void saveRecords()
	{
		int recordSize = this.recordColumns * this.recordRows * 4 + this.recordColumns * this.recordRows * this.recordTextLength + this.extraCount * 4;
		byte[] recordData;
		int offset, charValue;

		try
		{
			recordData = new byte[recordSize];
			offset = 0;
			for ( int idx = 0 ; idx < this.recordColumns * this.recordRows ; idx++ )
			{
				byte valueByte = (byte) (recordValues[idx] >> 0 & 0xFF);
				recordData[offset++] = valueByte;

				valueByte = (byte) (recordValues[idx] >> 8 & 0xFF);
				recordData[offset++] = valueByte;

				valueByte = (byte) (recordValues[idx] >> 16 & 0xFF);
				recordData[offset++] = valueByte;

				valueByte = (byte) (recordValues[idx] >> 24 & 0xFF);
				recordData[offset++] = valueByte;

				for ( int charIdx = 0 ; charIdx < this.recordTextLength ; charIdx++ )
				{
					charValue = 0;
					if ( charIdx < recordTexts[idx].length() )
					{
						charValue = recordTexts[idx].charAt( charIdx );
					}
					recordData[offset++] = (byte) charValue;
				}
			}

			for ( int idx = 0 ; idx < this.extraCount ; idx++ )
			{
				recordData[offset++] = (byte) (extraValues[idx] & 0xFF);
				recordData[offset++] = (byte) (extraValues[idx] >> 8 & 0xFF);
				recordData[offset++] = (byte) (extraValues[idx] >> 16 & 0xFF);
				recordData[offset++] = (byte) (extraValues[idx] >> 24 & 0xFF);
			}
			// Record 1, which the loader reads, is written over in place, so a failed write leaves
			// the scores saved before.
			RecordStore recordStore = RecordStore.openRecordStore( this.recordStoreName, true);
			recordStore.setRecord( 1, recordData, 0, recordSize);
			recordStore.closeRecordStore();
		}
		catch ( Exception exception )
		{
		}
	}

	/**
	 * CRC-32 as PNG chunks use it: start from all ones, feed each byte through crcTable, and
	 * invert the result at the end.
	 */
	private int crc32(byte[] data, int offset, int length)
	{
		int crc = -1;
		int end = offset + length;
		for ( int idx = offset ; idx < end ; idx++ )
		{
			int tableIndex = ( crc ^ data[idx] ) & 255;
			crc = crcTable[tableIndex] ^ crc >>> 8;
		}
		return ~crc;
	}

}
