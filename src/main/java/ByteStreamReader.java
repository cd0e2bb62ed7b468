/**
 * Reads bytes, unsigned bytes, big- and little-endian shorts and ints from either a String in text
 * mode (one char per byte) or a byte array in array mode, moving one shared position forward.
 * setData, setDataRange, setText and setTextRange choose the source and set position to 0, so one
 * of them must run before reading. When isText is set and text is non-null the string is read,
 * otherwise the array. limit bounds readUnsignedByte, readBytes, readByteArray and skipBytes,
 * while readByte and the multi-byte reads ignore it.
 */
public class ByteStreamReader {

	/**
	 * setData and setDataRange set this to a space, so a non-null text does not by itself mean
	 * text mode.
	 */
	protected String text=null;
	protected byte data[]=null;
	/**
	 * Count of readable units; -1, which setText passes, turns off the limit checks in
	 * readUnsignedByte and readByteArray.
	 */
	protected int limit;
	protected int position;
	/**
	 * Only setText and setTextRange set this true; the array setters clear it.
	 */
	boolean isText=false;
	
	public ByteStreamReader() {
		// data stays null here and limit is 0, so readByte gives 0 and readUnsignedByte gives -1
		// until a source is set.
		clear();
	}

	public void reset() {
    }
     
    public final String getText() {
    	return text;
    }
       
	public final void setText(String text) {
		// With limit -1, readUnsignedByte stops at the end of the string instead.
		setTextRange(text,-1);
	}

   	public final void setData(byte[] data,int datalen) {
   		// A length of 0 means the whole array.
   		if(datalen==0) datalen=data.length;

    	text=" ";
    	isText=false;
		this.data=data;
		position=0;
		limit=datalen;
   	}

   	
   	/**
   	 * Copies data[startpos..endpos) into a new array of endpos-startpos bytes; with startpos 2
   	 * and endpos 10, eight bytes land at 0..7.
   	 */
   	public final void setDataRange(byte[] data,int startpos,int endpos) {
   		// An endpos of 0 means the end of the source array, as in setData.
   		if(endpos==0) endpos=data.length;

    	text=" ";
    	isText=false;
    	this.data=new byte[endpos-startpos];
    	for(int i=startpos;i<endpos;i++) 
    		this.data[i-startpos]=data[i];
		position=0;
		limit=endpos-startpos;
   	}
   	
	public final void setTextRange(String text,int datalen) {
		// A datalen of 0 means the string's length; -1 leaves the limit off.
		if(datalen==0) datalen=(text.length());
		isText=true;
		this.text=text;
		position=0;
		limit=datalen;
   	}
   	
	public void clear() {
		// Only text and position are reset; data, limit and isText keep their values.
		text=null;
    	position=0;
	}
		
	
	public final byte readByte() {
		byte value;
		
		if(text!=null && isText) {
			// The cast keeps the low 8 bits of the char; past the string's end charAt throws.
			value=(byte)text.charAt(position++);
		} else if(this.data!=null && position<this.data.length) {
			value=this.data[position++];
		} else {
			// With no source or past the array's end, 0 comes back and position does not move.
			return 0;
		}
		
		
		return value;
	}
	
	
	public final short readShort() {
		return readShortBE();
	}
		
	public final short readChar() {
		return readUnsignedByte();
	}

	/**
	 * Returns -1 once position reaches limit or the end of the text, otherwise 0..255; 0xFF comes
	 * back as 255, not -1.
	 */
	public short readUnsignedByte() {
		if (limit != -1 && position >= limit || isText && text != null && position >= text.length()) {
			return -1;
		}

		short ch = readByte();
		// readByte gives -128..127, so adding 256 turns -1 (0xFF) into 255.
		if (ch < 0) {
			ch += 256;
		}
		return ch;
	}

	/**
	 * Returns the count actually copied, which is less than length at the end of input; b must
	 * have room for offset+length bytes.
	 */
	public int readBytes(byte[] b, int offset, int length) {
		int cnt = 0;
		while (cnt < length) {
			int ch = readUnsignedByte();
			if (ch == -1) {
				return cnt;
			} else {
				b[offset + cnt] = (byte) ch;
				cnt++;
			}
		}
		return cnt;
	}
	
	/**
	 * If limit is reached before len bytes, null comes back and position stays moved by the bytes
	 * already read.
	 */
	public byte[] readByteArray(int rawDataLen, int len) {
		byte[] data = new byte[len];

		for (int i = 0; i < len; i++) {
			if (limit != -1 && position >= limit) {
				return null;
			}
			data[i] = readByte();
		}
		return data;
	}
	
	/**
	 * In array mode at least four bytes must remain past position, otherwise -1 is returned and
	 * position does not move; bytes 01 02 03 04 give 0x01020304.
	 */
	public final int readIntBE() {
		if(text!=null && isText) {
			int a=text.charAt(position++);
			if(a<0) a+=256;

			int b=text.charAt(position++);
			if(b<0) b+=256;

			int c=text.charAt(position++);
			if(c<0) c+=256;

			int d=text.charAt(position++);
			if(d<0) d+=256;

			// a<<24 can set the sign bit, so bytes FF FF FF FF also give -1.
			return (a<<24)+(b<<16)+(c<<8)+d;
		} else 
		if(data!=null && (position+4)<=data.length) {

			int a=data[position++];
			if(a<0) a+=256;

			int b=data[position++];
			if(b<0) b+=256;

			int c=data[position++];
			if(c<0) c+=256;

			int d=data[position++];
			if(d<0) d+=256;

			return (a<<24)+(b<<16)+(c<<8)+d;
		}
		else {
			return -1;
		}
	}
	
	/**
	 * The first byte is least significant: 01 02 03 04 gives 0x04030201; with fewer than four
	 * bytes left in the array the access throws.
	 */
	public final int readIntLE() {
		if(text!=null && isText) {
			int d=text.charAt(position++);
			if(d<0) d+=256;

			int c=text.charAt(position++);
			if(c<0) c+=256;

			int b=text.charAt(position++);
			if(b<0) b+=256;

			int a=text.charAt(position++);
			if(a<0) a+=256;

			return (a<<24)+(b<<16)+(c<<8)+d;
		} else 
		if(data!=null) {

			int d=data[position++];
			if(d<0) d+=256;

			int c=data[position++];
			if(c<0) c+=256;

			int b=data[position++];
			if(b<0) b+=256;

			int a=data[position++];
			if(a<0) a+=256;

			return (a<<24)+(b<<16)+(c<<8)+d;
		}
		else {
			// With no source this gives 0, where readIntBE gives -1.
			return 0;
		}
	}
	
	public final int readIntAfterSkip() {
		// Drops the first of two big-endian ints and returns the second, moving position by 8 when
		// both succeed.
		readIntBE();
		return readIntBE();
	}

	/**
	 * Bytes 12 34 give 0x1234; a first byte of 0x80 or more makes the cast negative.
	 */
	public final short readShortBE() {
		if(text!=null && isText) {
			int a=text.charAt(position++);
			if(a<0) a+=256;

			int b=text.charAt(position++);
			if(b<0) b+=256;

			return (short)((a<<8)+b);
		} else 
		if(data!=null) { 

			int a=data[position++];
			if(a<0) a+=256;

			int b=data[position++];
			if(b<0) b+=256;

			return (short)((a<<8)+b);
		}
		else {
			return 0;
		}
	}
	
	public final short readShortBigEndian() {
		if(text!=null && isText) {
			int a=text.charAt(position++);
			if(a<0) a+=256;

			int b=text.charAt(position++);
			if(b<0) b+=256;

			return (short)((a<<8)+b);
		} else 
		if(data!=null) { 

			int a=data[position++];
			if(a<0) a+=256;

			int b=data[position++];
			if(b<0) b+=256;

			return (short)((a<<8)+b);
		}
		else {
			return 0;
		}
	}
	
	public final boolean readBoolean() {
		// Any non-zero byte is true; past the array's end readByte gives 0, so false.
		return (readByte()!=0);
	}

	public final boolean readFlag() {
		return (readByte()!=0);
	}
	
	/**
	 * Advances position by len; the collected string and compare are not used, and the text is
	 * read only in text mode.
	 */
	public final void skipString(String compare,int len) {
		int a;
		String str="";
		
		for(int i=0;isText && i<len;i++) {
			a=text.charAt(position+i);
			str+=""+(char)a;
		}
		// position moves by len even past limit or the data's end.
		position+=len;
		
	}
		

	/**
	 * Returns the number actually skipped, which is below len once limit or the string's end is
	 * reached.
	 */
	public final int skipBytes(int len) {
		int cnt = 0;
		while (cnt < len) {
			int ch = readUnsignedByte();
			if (ch == -1) {
				return cnt;
			} else {
				cnt++;
			}
		}
		return cnt;
	}

}
