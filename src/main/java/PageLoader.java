/**
 * Reads bytes like its parent but returns -1 once position reaches limit; clear drops the text,
 * and both onPageLoaded overloads do nothing.
 */
public class PageLoader extends ByteStreamReader {
	public final void onPageLoaded(int index, String name) {
	}

	public final void onPageLoaded(int index, String name, int start, int end) {
	}

	public void clear() {
		if (text != null) {
			text = null;
		}
		super.setText(null);
	}

	public short readUnsignedByte() {
		if (position >= limit) {
			return -1;
		} else {
			return super.readUnsignedByte();
		}
	}
}
