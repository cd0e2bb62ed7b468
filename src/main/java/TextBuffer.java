public class TextBuffer extends ByteStreamReader {
	private static final int MAX_LENGTH = 3000;
	protected int[] buffer = new int[MAX_LENGTH];
	protected String text2;

	/**
	 * After reset, getBuffer and getText2 both return null, so callers must not index the buffer
	 * without checking.
	 */
	public void reset() {
		text2 = null;
		buffer = null;
	}

	public final String getText2() {
		return text2;
	}

	public final int[] getBuffer() {
		return buffer;
	}

	public final String readText() {
		short length = readShortBE();
		// The length is a signed short: a value above 3000 yields an empty string, and a negative
		// one passes the checks and also yields an empty string.
		if (length > MAX_LENGTH) {
			return "";
		} else if (text != null && position + length <= text.length()) {
			String result = "";
			for (int i = 0; i < length; i++) {
				result = result + text.charAt(position + i);
			}
			return result;
		} else {
			// Returns null when there is no text or the requested length runs past the text's end.
			return null;
		}
	}
}
