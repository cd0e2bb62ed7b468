/*
 * Loads a block of bytes from a bundled ".vth" resource at a byte offset and reads it through a
 * cursor: little-endian shorts, 24- and 32-bit ints, and strings stored with each char as 255
 * minus its code. The copy constructor takes the other reader's array reference and length but
 * starts at position 0, so two cursors walk the same bytes. No read checks bounds, so reading past
 * the array throws.
 */
import java.io.InputStream;

public class ResourceReader {
	
	public byte data[];
	private int position;
	private int length;
	
	protected ResourceReader(ResourceReader source) {
		length=source.getLength();
		data=source.data;
		position=0;
	}

	/**
	 * With size 0 the length comes from a 3-byte little-endian prefix at offset, e.g. 10 00 01 gives
	 * 65546. Any exception leaves data unset or partly filled.
	 */
	protected ResourceReader(String fileName,int offset,int size) {
		position=0;
		length=size;
		try {
			InputStream is = getClass().getResourceAsStream("/"+(fileName+".vth"));
			is.skip(offset);
			int cnt;
			if(length==0) {
				// length is stored as a 24-bit little-endian value
				cnt=(is.read()&0xFF);
				cnt|=(is.read()&0xFF)<<8;
				cnt|=(is.read()&0xFF)<<16;
				length=cnt;
			}
			data=new byte[length];
			for(int i=0;i<length;i++) {
				data[i]=(byte)(is.read()&0xFF);
				
			}
			is.close();			

		} catch (Exception e) {
		}
		
	}

	public void skip(int cnt) {
		position+=cnt;
	}
	public int getLength() {
		return length;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int newPosition) {
		position=newPosition;
	}
	
	public byte readByte() {
		return data[position++];
	}
	
	public int readUnsignedByte() {
		return data[position++]&0x0FF;
	}
	
	public void readBytes(byte[] bytes,int len) {
		for(int i=0;i<len;i++) {
			bytes[i]=data[position++];
		}
	}

	public short readShort() {
		int x=data[position++];
		// Low byte first: 34 12 gives 0x1234; the 0xFF00 mask keeps the sign of the high byte out
		// of bits above 15.
		return (short)(x&0x0FF|data[position++]<<8&0x0FF00);
		
	}
	
	/**
	 * Three bytes, low first; the result is 0..16777215, never negative.
	 */
	public int readInt24() {
		int x=data[position++]&0xFF;
		x|=(data[position++]<<8)&0xFF00;
		x|=(data[position++]<<16)&0xFF0000;
		return x;
		
	}

	public int readInt() {
		int x=data[position++]&0xFF;
		x|=(data[position++]&0xFF)<<8;
		x|=(data[position++]&0xFF)<<16;
		// The fourth byte fills bits 24-31, so a top bit of 1 there gives a negative result.
		x|=(data[position++]&0xFF)<<24;
		
		return x;
	}
	
	public String readString() {
		int x;
		String result="";
		
		// zero-terminated, each character stored as 255-c
		do {
			// The terminating 0 is consumed, and a stored 255 decodes to char 0.
			x=data[position++]&0x0FF;
			if(x!=0) {
				x=255-(x&0x0FF);
				result+=(char)x;
			}
		} while(x!=0);
		
		
		
		return result;
	}

}
