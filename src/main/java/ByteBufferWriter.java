/**
 * Writes values big-endian into a fixed 20000-byte array at a moving cursor. reset zeroes the
 * whole array and rewinds the cursor. writeInt stores four bytes, high byte first, and writeShort
 * the low 16 bits as two bytes. writeLong stores eight bytes whose first four are zero, and
 * writeBoolean stores 1 or 0. No bounds are checked, so writing past 20000 bytes throws
 * ArrayIndexOutOfBoundsException. toByteArray returns the whole backing array, not a trimmed copy,
 * so size() tells how many leading bytes were written.
 */
public class ByteBufferWriter {
    private static final int MAX_ENTRIES = 64;
    private static final int BUFFER_SIZE = 20000;
    private String name = null;
    private byte[] buffer = new byte[BUFFER_SIZE];
    private int position;

    public ByteBufferWriter() {
        this.reset();
    }

    public void release() {
        this.name = null;
        this.buffer = null;
    }

    public void reset() {
        this.position = 0;

        for(int i = 0; i < BUFFER_SIZE; ++i) {
            this.buffer[i] = 0;
        }

    }

    public void setName(String name) {
    }

    public void writeByte(byte value) {
        this.buffer[this.position++] = value;
    }

    public void writeBoolean(boolean value) {
        this.buffer[this.position++] = (byte)(value ? 1 : 0);
    }

    // writes the value as eight bytes with a zero upper half
    public void writeLong(int value) {
        this.writeInt(0);
        this.writeInt(value);
    }

    public void writeInt(int value) {
        this.buffer[this.position++] = (byte)((value >> 24) & 255);
        this.buffer[this.position++] = (byte)((value >> 16) & 255);
        this.buffer[this.position++] = (byte)((value >> 8) & 255);
        this.buffer[this.position++] = (byte)(value & 255);
    }

    public void writeShort(int value) {
        this.buffer[this.position++] = (byte)((value >> 8) & 255);
        this.buffer[this.position++] = (byte)(value & 255);
    }

    public void setLabel(String label, int value) {
    }

    public byte[] toByteArray() {
        return this.buffer;
    }

    public String getName() {
        return this.name;
    }

    public int size() {
        return this.position;
    }
}
