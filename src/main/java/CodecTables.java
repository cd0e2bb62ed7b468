/**
 * Declares only constants and per-instance fields, with no methods, so whatever reads or fills
 * these tables does so through a reference to an instance. Each static final int in a group is
 * equal to the number in its name. The last constant of a group sizes the array declared after it.
 * Arrays with an initializer start zeroed, false or null per element. Every other array field
 * stays null until something assigns it, so readers must check for null or rely on setup happening
 * first.
 */
public class CodecTables {
	/**
	 * Every SYMBOL_n equals n, so these names add no offset or mapping; SYMBOL_440 is listed first
	 * but is larger than any index symbolWeights accepts.
	 */
	public static final int SYMBOL_440 = 440, SYMBOL_0 = 0, SYMBOL_1 = 1, SYMBOL_2 = 2, SYMBOL_3 = 3, SYMBOL_4 = 4,
			SYMBOL_5 = 5, SYMBOL_6 = 6, SYMBOL_7 = 7, SYMBOL_8 = 8, SYMBOL_9 = 9, SYMBOL_10 = 10, SYMBOL_11 = 11,
			SYMBOL_12 = 12, SYMBOL_13 = 13, SYMBOL_14 = 14, SYMBOL_15 = 15, SYMBOL_16 = 16, SYMBOL_17 = 17,
			SYMBOL_18 = 18, SYMBOL_19 = 19, SYMBOL_20 = 20, SYMBOL_21 = 21, SYMBOL_22 = 22, SYMBOL_23 = 23,
			SYMBOL_24 = 24, SYMBOL_25 = 25, SYMBOL_26 = 26, SYMBOL_27 = 27, SYMBOL_28 = 28, SYMBOL_29 = 29,
			SYMBOL_30 = 30, SYMBOL_31 = 31, SYMBOL_32 = 32, SYMBOL_33 = 33, SYMBOL_34 = 34, SYMBOL_35 = 35,
			SYMBOL_36 = 36, SYMBOL_37 = 37, SYMBOL_38 = 38, SYMBOL_39 = 39, SYMBOL_40 = 40, SYMBOL_41 = 41,
			SYMBOL_42 = 42, SYMBOL_43 = 43, SYMBOL_44 = 44, SYMBOL_45 = 45, SYMBOL_46 = 46, SYMBOL_47 = 47,
			SYMBOL_48 = 48, SYMBOL_49 = 49, SYMBOL_50 = 50, SYMBOL_51 = 51, SYMBOL_52 = 52, SYMBOL_53 = 53,
			SYMBOL_54 = 54, SYMBOL_55 = 55, SYMBOL_56 = 56, SYMBOL_57 = 57, SYMBOL_58 = 58, SYMBOL_59 = 59,
			SYMBOL_60 = 60, SYMBOL_61 = 61, SYMBOL_62 = 62, SYMBOL_63 = 63, SYMBOL_64 = 64, SYMBOL_65 = 65,
			SYMBOL_66 = 66, SYMBOL_67 = 67, SYMBOL_68 = 68, SYMBOL_69 = 69, SYMBOL_70 = 70, SYMBOL_71 = 71,
			SYMBOL_72 = 72, SYMBOL_73 = 73, SYMBOL_74 = 74, SYMBOL_75 = 75, SYMBOL_76 = 76, SYMBOL_77 = 77,
			SYMBOL_78 = 78, SYMBOL_79 = 79, SYMBOL_80 = 80, SYMBOL_81 = 81, SYMBOL_82 = 82, SYMBOL_83 = 83,
			SYMBOL_84 = 84, SYMBOL_85 = 85, SYMBOL_86 = 86, SYMBOL_87 = 87, SYMBOL_88 = 88, SYMBOL_89 = 89,
			SYMBOL_90 = 90, SYMBOL_91 = 91, SYMBOL_92 = 92, SYMBOL_93 = 93, SYMBOL_94 = 94, SYMBOL_95 = 95,
			SYMBOL_96 = 96, SYMBOL_97 = 97, SYMBOL_98 = 98, SYMBOL_99 = 99, SYMBOL_100 = 100, SYMBOL_101 = 101,
			SYMBOL_102 = 102, SYMBOL_103 = 103, SYMBOL_104 = 104, SYMBOL_105 = 105, SYMBOL_106 = 106, SYMBOL_107 = 107,
			SYMBOL_108 = 108, SYMBOL_109 = 109, SYMBOL_110 = 110, SYMBOL_111 = 111, SYMBOL_112 = 112, SYMBOL_113 = 113,
			SYMBOL_114 = 114, SYMBOL_115 = 115, SYMBOL_116 = 116, SYMBOL_117 = 117, SYMBOL_118 = 118, SYMBOL_119 = 119,
			SYMBOL_120 = 120, SYMBOL_121 = 121, SYMBOL_122 = 122, SYMBOL_123 = 123, SYMBOL_124 = 124, SYMBOL_125 = 125,
			SYMBOL_126 = 126, SYMBOL_127 = 127, SYMBOL_128 = 128, SYMBOL_129 = 129, SYMBOL_130 = 130, SYMBOL_131 = 131,
			SYMBOL_132 = 132, SYMBOL_133 = 133, SYMBOL_134 = 134, SYMBOL_135 = 135, SYMBOL_136 = 136, SYMBOL_137 = 137,
			SYMBOL_138 = 138, SYMBOL_139 = 139, SYMBOL_140 = 140, SYMBOL_141 = 141, SYMBOL_142 = 142, SYMBOL_143 = 143,
			SYMBOL_144 = 144, SYMBOL_145 = 145, SYMBOL_146 = 146, SYMBOL_147 = 147, SYMBOL_148 = 148, SYMBOL_149 = 149,
			SYMBOL_150 = 150, SYMBOL_151 = 151, SYMBOL_152 = 152, SYMBOL_153 = 153, SYMBOL_154 = 154, SYMBOL_155 = 155,
			SYMBOL_156 = 156, SYMBOL_157 = 157, SYMBOL_158 = 158, SYMBOL_159 = 159, SYMBOL_160 = 160, SYMBOL_161 = 161,
			SYMBOL_162 = 162, SYMBOL_163 = 163, SYMBOL_164 = 164, SYMBOL_165 = 165, SYMBOL_166 = 166, SYMBOL_167 = 167,
			SYMBOL_168 = 168, SYMBOL_169 = 169, SYMBOL_170 = 170, SYMBOL_171 = 171, SYMBOL_172 = 172, SYMBOL_173 = 173,
			SYMBOL_174 = 174, SYMBOL_175 = 175, SYMBOL_176 = 176, SYMBOL_177 = 177, SYMBOL_178 = 178, SYMBOL_179 = 179,
			SYMBOL_180 = 180, SYMBOL_181 = 181, SYMBOL_182 = 182, SYMBOL_183 = 183, SYMBOL_184 = 184, SYMBOL_185 = 185,
			SYMBOL_186 = 186, SYMBOL_187 = 187, SYMBOL_188 = 188, SYMBOL_189 = 189, SYMBOL_190 = 190, SYMBOL_191 = 191,
			SYMBOL_192 = 192, SYMBOL_193 = 193, SYMBOL_194 = 194, SYMBOL_195 = 195, SYMBOL_196 = 196, SYMBOL_197 = 197,
			SYMBOL_198 = 198, SYMBOL_199 = 199, SYMBOL_200 = 200, SYMBOL_201 = 201, SYMBOL_202 = 202, SYMBOL_203 = 203,
			SYMBOL_204 = 204, SYMBOL_205 = 205, SYMBOL_206 = 206, SYMBOL_207 = 207, SYMBOL_208 = 208, SYMBOL_209 = 209,
			SYMBOL_210 = 210, SYMBOL_211 = 211, SYMBOL_212 = 212, SYMBOL_213 = 213, SYMBOL_214 = 214, SYMBOL_215 = 215,
			SYMBOL_216 = 216, SYMBOL_217 = 217, SYMBOL_218 = 218, SYMBOL_219 = 219, SYMBOL_220 = 220, SYMBOL_221 = 221,
			SYMBOL_222 = 222, SYMBOL_223 = 223, SYMBOL_224 = 224, SYMBOL_225 = 225, SYMBOL_226 = 226, SYMBOL_227 = 227,
			SYMBOL_228 = 228, SYMBOL_229 = 229, SYMBOL_230 = 230, SYMBOL_231 = 231, SYMBOL_232 = 232, SYMBOL_233 = 233,
			SYMBOL_234 = 234, SYMBOL_235 = 235, SYMBOL_236 = 236, SYMBOL_237 = 237, SYMBOL_238 = 238, SYMBOL_239 = 239,
			SYMBOL_240 = 240, SYMBOL_241 = 241, SYMBOL_242 = 242, SYMBOL_243 = 243, SYMBOL_244 = 244, SYMBOL_245 = 245,
			SYMBOL_246 = 246, SYMBOL_247 = 247, SYMBOL_248 = 248, SYMBOL_249 = 249, SYMBOL_250 = 250, SYMBOL_251 = 251,
			SYMBOL_252 = 252, SYMBOL_253 = 253, SYMBOL_254 = 254, SYMBOL_255 = 255, SYMBOL_256 = 256, SYMBOL_257 = 257,
			SYMBOL_258 = 258, SYMBOL_259 = 259;
	/**
	 * Sized by SYMBOL_259, so it holds 259 zeros at indices 0 through 258; indexing with
	 * SYMBOL_259 or SYMBOL_440 throws ArrayIndexOutOfBoundsException.
	 */
	public int[] symbolWeights = new int[SYMBOL_259];

	/**
	 * Each FLAG_n equals n; only FLAG_0 through FLAG_81 are valid indices into slotFlags, because
	 * FLAG_82 is its length.
	 */
	public static final int FLAG_0 = 0, FLAG_1 = 1, FLAG_2 = 2, FLAG_3 = 3, FLAG_4 = 4, FLAG_5 = 5, FLAG_6 = 6,
			FLAG_7 = 7, FLAG_8 = 8, FLAG_9 = 9, FLAG_10 = 10, FLAG_11 = 11, FLAG_12 = 12, FLAG_13 = 13, FLAG_14 = 14,
			FLAG_15 = 15, FLAG_16 = 16, FLAG_17 = 17, FLAG_18 = 18, FLAG_19 = 19, FLAG_20 = 20, FLAG_21 = 21,
			FLAG_22 = 22, FLAG_23 = 23, FLAG_24 = 24, FLAG_25 = 25, FLAG_26 = 26, FLAG_27 = 27, FLAG_28 = 28,
			FLAG_29 = 29, FLAG_30 = 30, FLAG_31 = 31, FLAG_32 = 32, FLAG_33 = 33, FLAG_34 = 34, FLAG_35 = 35,
			FLAG_36 = 36, FLAG_37 = 37, FLAG_38 = 38, FLAG_39 = 39, FLAG_40 = 40, FLAG_41 = 41, FLAG_42 = 42,
			FLAG_43 = 43, FLAG_44 = 44, FLAG_45 = 45, FLAG_46 = 46, FLAG_47 = 47, FLAG_48 = 48, FLAG_49 = 49,
			FLAG_50 = 50, FLAG_51 = 51, FLAG_52 = 52, FLAG_53 = 53, FLAG_54 = 54, FLAG_55 = 55, FLAG_56 = 56,
			FLAG_57 = 57, FLAG_58 = 58, FLAG_59 = 59, FLAG_60 = 60, FLAG_61 = 61, FLAG_62 = 62, FLAG_63 = 63,
			FLAG_64 = 64, FLAG_65 = 65, FLAG_66 = 66, FLAG_67 = 67, FLAG_68 = 68, FLAG_69 = 69, FLAG_70 = 70,
			FLAG_71 = 71, FLAG_72 = 72, FLAG_73 = 73, FLAG_74 = 74, FLAG_75 = 75, FLAG_76 = 76, FLAG_77 = 77,
			FLAG_78 = 78, FLAG_79 = 79, FLAG_80 = 80, FLAG_81 = 81, FLAG_82 = 82;
	/**
	 * Holds 82 entries, all false until set, and each new instance gets its own array from this
	 * initializer.
	 */
	public boolean[] slotFlags = new boolean[FLAG_82];

	/**
	 * Same pattern as the FLAG group: SLOT_n equals n, and SLOT_82 is the length of slotImages,
	 * not a usable index.
	 */
	public static final int SLOT_0 = 0, SLOT_1 = 1, SLOT_2 = 2, SLOT_3 = 3, SLOT_4 = 4, SLOT_5 = 5, SLOT_6 = 6,
			SLOT_7 = 7, SLOT_8 = 8, SLOT_9 = 9, SLOT_10 = 10, SLOT_11 = 11, SLOT_12 = 12, SLOT_13 = 13, SLOT_14 = 14,
			SLOT_15 = 15, SLOT_16 = 16, SLOT_17 = 17, SLOT_18 = 18, SLOT_19 = 19, SLOT_20 = 20, SLOT_21 = 21,
			SLOT_22 = 22, SLOT_23 = 23, SLOT_24 = 24, SLOT_25 = 25, SLOT_26 = 26, SLOT_27 = 27, SLOT_28 = 28,
			SLOT_29 = 29, SLOT_30 = 30, SLOT_31 = 31, SLOT_32 = 32, SLOT_33 = 33, SLOT_34 = 34, SLOT_35 = 35,
			SLOT_36 = 36, SLOT_37 = 37, SLOT_38 = 38, SLOT_39 = 39, SLOT_40 = 40, SLOT_41 = 41, SLOT_42 = 42,
			SLOT_43 = 43, SLOT_44 = 44, SLOT_45 = 45, SLOT_46 = 46, SLOT_47 = 47, SLOT_48 = 48, SLOT_49 = 49,
			SLOT_50 = 50, SLOT_51 = 51, SLOT_52 = 52, SLOT_53 = 53, SLOT_54 = 54, SLOT_55 = 55, SLOT_56 = 56,
			SLOT_57 = 57, SLOT_58 = 58, SLOT_59 = 59, SLOT_60 = 60, SLOT_61 = 61, SLOT_62 = 62, SLOT_63 = 63,
			SLOT_64 = 64, SLOT_65 = 65, SLOT_66 = 66, SLOT_67 = 67, SLOT_68 = 68, SLOT_69 = 69, SLOT_70 = 70,
			SLOT_71 = 71, SLOT_72 = 72, SLOT_73 = 73, SLOT_74 = 74, SLOT_75 = 75, SLOT_76 = 76, SLOT_77 = 77,
			SLOT_78 = 78, SLOT_79 = 79, SLOT_80 = 80, SLOT_81 = 81, SLOT_82 = 82;
	/**
	 * All 82 references start null, so code that reads a slot must handle one that was never
	 * filled.
	 */
	public Sprite2[] slotImages = new Sprite2[SLOT_82];
	public GameCanvas mediaCanvas;
	int pendingCount;
	ByteBufferWriter writer;
	/**
	 * Six characters, indexed 0 to 5; final fixes only the array reference, so any code can
	 * overwrite an entry and every user of the class sees the change.
	 */
	public static final char[] PUNCTUATION = { '.', ',', ';', ':', '?', '!' };
	/**
	 * Kept equal to PUNCTUATION.length by hand; if a character is added or removed above, this
	 * value must change too, or loops bounded by it will skip the new entry or run past the array.
	 */
	public static final int PUNCTUATION_LENGTH = 6;
	/**
	 * Eleven entries, indices 0 to 10: index 0 yields 0 and every other index yields 1, so
	 * STEP_TABLE[0] is 0 and STEP_TABLE[7] is 1, while an index of 11 throws; like PUNCTUATION,
	 * its contents stay writable despite final.
	 */
	public static final byte[] STEP_TABLE = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	public static final int SMALL_LIMIT = 3;
	public short minCode, maxCode;
	short[] codeTable;
	byte[] lengthTable;
	short[] offsetTable;
	byte bitCount;
	short[] baseTable;
	short[] limitTable;
	short[] permTable;
	short[] countTable;
	short[] valueTable;
	Sprite2[] tileImages;
	int bitBuffer, bitPos, inputPos, outputPos, runLength, windowSize, blockSize;
	Renderer renderer;
	MapCache mapCache;
	long totalBits;
	int[][] huffmanCodes;
	int[][] huffmanLengths;
	int[][] huffmanSymbols;
	/**
	 * window, history, literalBuffer, distanceBuffer and lengthBuffer are each allocated at 512
	 * bytes per instance, so valid positions run 0 to 511 and position 512 throws.
	 */
	byte[] window = new byte[512];
	byte[] history = new byte[512];
	byte[] literalBuffer = new byte[512];
	byte[] distanceBuffer = new byte[512];
	byte[] lengthBuffer = new byte[512];
	byte[][] planes;
	/**
	 * 262 zero bytes at indices 0 to 261, three more entries than symbolWeights holds.
	 */
	byte[] codeLengths = new byte[262];
	byte[] inputBuffer;
	int inputLength, outputLength;
	long checksum;
	byte lastByte;
	int tokenCount, nextOffset;
	byte[] dictionary;
	byte[] scratch;
	/**
	 * Thirteen null references, indices 0 to 12.
	 */
	Sprite2[] spriteBank = new Sprite2[13];
	long lastTick, elapsedTicks;
	byte mode;
	int[] offsets;
	int[] sizes;
	byte[][][] tileData;
	byte[][][] tileMasks;
	boolean[][] tileFlags;
	String[] names;
	byte[] header, palette, pixels, indexBuffer, rowBuffer, colorBuffer, alphaBuffer, tempBuffer, outBuffer;
	Sprite2[] frames, altFrames;
	Sprite spriteA, spriteB;
	byte flagsByte, levelByte, countByte, indexByte, typeByte;
	String label;
	byte subtype;
	short[] shortsA;
	byte sizeByte, colorByte, phaseByte, stepByte, widthByte;
	short[] shortsB;
	byte regionByte;
	long timeStamp;
	byte[][] chunks;
	short[] offsetsShort;
	/**
	 * slotTypes, slotValues, slotKinds and slotStates all have length 10, so one index from 0 to 9
	 * is in range for all four; resizing one without the others breaks that.
	 */
	byte[] slotTypes = new byte[10];
	int[] slotValues = new int[10];
	byte[] slotKinds = new byte[10];
	byte[] slotStates = new byte[10];
	String[] texts;
	int selection;
	public int scrollOffset;
	long lastSample, sampleCount;
	int[] intsA, intsB;
	short[] shortsC;
	byte[] bytesA, bytesB, bytesC;
	short[] shortsD;
	int[] intsC, intsD, intsE, intsF, intsG;
	byte[] bytesD;
	int[] intsH;
	byte[] bytesE;
	int[] intsI, intsJ;
	byte[] bytesF;
	long timeMark;
	Sprite spriteC;
	byte flagByte2;
	short[] shortsE, shortsF;
	long tickCount;
	/**
	 * Five null references, indices 0 to 4.
	 */
	Sprite2[] frameList = new Sprite2[5];
	int[] intsK;
	byte[] bytesG;
	byte byteCountB;
	int[] intsL;
	byte[] bytesH;
	byte byteB;
	byte[] byteData;
	byte byteB1, byteB2, byteB3;
	int[] intData;
	byte byteB4;
	Sprite[] spritesA, spritesB, spritesC;
	Sprite spriteD, spriteE, spriteF;
	short[] shortsG;
	byte byteB7;
	int[] intsO;
	byte byteB8, byteB9;
	int[] intsP, intsQ;
	long longA;
	Sprite[] spritesD, spritesE;
	byte[][] bytesJ;
	long longB;
	byte byteB10, byteB11, byteB12, byteB13;
	boolean flagBool;
	short shortA;
	byte byteB14, byteB15, byteB16, byteB17;
	Sprite spriteG, spriteH, spriteI, spriteJ;
	int[] intsR, intsS;
	String stringA, stringB;
	Sprite2[] spritesF;
	/**
	 * Ten zeros, indices 0 to 9, allocated here unlike the surrounding int arrays, which start
	 * null.
	 */
	int[] intsT = new int[10];
	ControlPad controlPad;
	Sprite2 spriteK, spriteChar;
	byte byteB18;
	int[][] intsU;
	int[] intsV, intsW;
	boolean boolA, boolB;
	byte[][] bytesK;
	/**
	 * Allocates all 30 rows of 4 shorts up front, so shortsH[29][3] is valid with no further
	 * setup.
	 */
	short[][] shortsH = new short[30][4];
	byte byteB19;
	short shortB, shortC, shortD, shortE;
	long longC;
	int intX, intY;
	Sprite2[] spritesG;
	short[][] shortsI;
	Sprite2[] spritesH;
	short[][] shortsJ, shortsK;
	short shortF;
	int[][] intsX;
	short[] shortsL, shortsM;
	byte byteB20, byteB21;
	int intZ, intAA, intAB, intAC;
	byte byteB22;
	short[] shortsN;
	long longD, longE;
	short shortG, shortH;
	/**
	 * Only the outer array of 399 is created; each row is null until assigned, so shortsO[i][j]
	 * throws NullPointerException for any row not yet filled, even with i from 0 to 398.
	 */
	short[][] shortsO = new short[399][];
	byte byteB23;
	/**
	 * Six rows, each null until assigned, in the same way as shortsO.
	 */
	short[][] shortsP = new short[6][];
	/**
	 * Same length as shortsP, six entries, so one index from 0 to 5 fits both.
	 */
	byte[] bytesL = new byte[6];
	byte byteB24;
	short[][] shortsQ;
}
