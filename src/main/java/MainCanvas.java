/*
 * Drives a MIDP game's front end as a state machine on the inherited gameState: onAction enters a
 * state and loads what it needs, onUpdate advances it once per frame from keys, pointer and
 * frameCount, and renderFrame paints it. Startup goes from onLayout into state 1, then state 2,
 * which loads the fonts and filters the languages, then state 4. State 4's loadStep sequence loads
 * strings, layout and sounds one frame at a time before handing control to the GameState in state
 * 11. Two bitmap fonts read from the FS and FB resources back drawText, measureText, wrapText and
 * the clipping helpers, so loadFonts must run before any of them. Localized strings, buy-link
 * settings and labels come from language resources and from C2M application properties keyed by
 * languageCodes[languageIndex].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainCanvas extends GameCanvas {
    /**
     * Gates playSound: when false, a request leaves currentSound at -1 and nothing plays.
     */
    public boolean soundEnabled;
    public int scratchCount;
    /**
     * Index into sounds of the track last started by playSound, or -1 when none; stopSound checks
     * it before stopping.
     */
    public int currentSound;

    // State
    private MusicPlayer[] sounds;
    /**
     * State that onAction enters once the state 7 interstitial has run for more than four frames.
     */
    private int resumeState;
    /**
     * When true, the next onAction call stores its target in resumeState and shows state 7 with
     * message 391 instead, clearing the flag so the later call from state 7 goes through.
     */
    private boolean resuming;
    /**
     * Set by onHide in states from 8 upward other than 10 and 11; while true, onUpdate waits only
     * for a left soft key or a touch, and renderFrame paints nothing but strings 388 and 386.
     */
    private boolean quitPending;
    private Image fontImage;
    private Image fontImageSecond;
    /**
     * Per-character tables for the FS font are indexed by the low byte of a char: charWidths gives
     * the advance in pixels, and charOffsetX and charOffsetY give the top-left of the glyph cell
     * in the sheet. The alt tables below hold the same for the FB font.
     */
    private byte[] charWidths;
    private short[] charOffsetX;
    private byte cellWidth;
    private short[] altCharOffsetX;
    private byte altCellWidth;
    public byte spaceWidth;
    public byte cellHeight;
    private short[] charOffsetY;
    private Image altFontImage;
    private Image altFontImageSecond;
    private byte[] altCharWidths;
    private short[] altCharOffsetY;
    private byte altSpaceWidth;
    public byte altCellHeight;
    /**
     * The 435 localized strings read by loadLanguage; getText indexes this array directly, so it
     * must be filled before any text id is looked up.
     */
    private String[] strings;
    public String[] menuLabels;
    public int pendingLanguage;
    public int languageIndex;
    /**
     * Packed per-string flags read by wrapTextById, sized like strings.
     */
    private int[] textFlags;
    private ResourceReader textReader;

    private Image splashImage;
    private int wrapCount;
    /**
     * Counts onUpdate calls since the last onAction, which resets it; timed transitions such as
     * the splash screens and state 7 compare against it.
     */
    public int frameCount;
    private int pendingIndex = 0;
    /**
     * Index of the next startup step in state 4; it rises by one per frame, and state 11 is
     * entered once it reaches 12.
     */
    private int loadStep;
    /**
     * Height of the soft-key bar, set in startup step 3 to one and a half FB cell heights; for an
     * altCellHeight of 10 it is 15.
     */
    private int bottomBarHeight;
    private int bottomBarBase;
    private int unusedCounter;
    /**
     * Horizontal inset for text blocks: 16 pixels, or 24 when the canvas is wider than 330.
     */
    private int textMargin;
    private String leftMessage;
    private String rightMessage;
    private String centerMessage;
    private boolean blinkMessage;
    private boolean messageVisible;
    private int scoreCounter;
    private boolean busyFlag;
    private String[] lines;

    /**
     * Maps a position in the language menu to an index in languageCodes; filled in state 3 for the
     * codes still present and read back through selectedSlot.
     */
    private int[] languageSlots;

    private int subState;
    private boolean introShown;
    private TextScroller menuView;
    /**
     * Ids last passed to setMessages, kept alongside the resolved strings.
     */
    private int leftMessageId;
    private int rightMessageId;
    private int centerMessageId;
    private boolean showBackground;
    private int unusedInt;
    private int unusedInt2;
    private boolean unusedFlag;
    private boolean unusedFlag2;
    private boolean unusedFlag3;
    private boolean unusedFlag4;
    private boolean clearBar;
    private String pendingText;
    public GameState gameScreen;
    public MIDlet midlet2;
    public boolean demoMode;
    private int demoCounter;
    public int exitCode;
    private String labelText;

    /**
     * Language codes in the order that languageIndex and the T_ text resources use. State 2 sets
     * entries to null when the C2M-LangList property leaves them out, and a null entry is skipped
     * wherever languages are counted or chosen.
     */
    protected static String[] languageCodes = { "en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT", "pl-PL" };

    protected int pressX;
    protected int pressY;
    public boolean previousPointerDown;
    public boolean pointerReleased;
    /**
     * Holds the press time while the pointer is down. On release onUpdate subtracts the current
     * time, leaving minus the hold duration, so a value below -2000 means the press lasted over
     * two seconds.
     */
    protected long pressStartTime;
    /**
     * Time of the latest press; a pointer held more than 1200 ms past it sets longPressed.
     */
    protected long lastTouchTime;
    protected boolean longPressed;
    private int selectedSlot;

    /**
     * Clears the quit prompt, the sound and the game screen reference, then starts the startup
     * sequence by entering state 1.
     */
    public void onLayout() {
        quitPending = false;
        currentSound = -1;
        gameScreen = null;
        onAction(1);
    }

    public void onStart(MIDlet app) {
        midlet2 = app;
    }

    /**
     * With extract false, the first occurrence of marker is replaced by replacement: "a%b" with
     * "%" and "XY" gives "aXYb". With extract true, replacement acts as a closing marker and the
     * text between the two is returned, so "x[ab]y" with "[" and "]" gives "ab". The input comes
     * back unchanged if the closing marker is absent, if its first occurrence is not after the
     * opening one, or if marker is missing.
     */
    private String replaceMarker(String str, String marker, String replacement, boolean extract) {
        int i = str.indexOf(marker);
        if (i != -1) {
            if (extract) {
                int j = str.indexOf(replacement);
                if (j != -1 && j > i)
                    return str.substring(i + marker.length(), j);
                return str;
            }
            String result = str.substring(0, i);
            result = result + replacement;
            i += marker.length();
            if (i < str.length())
                result = result + str.substring(i);
            return result;
        }
        return str;
    }

    /**
     * Returns the localized buy label from the C2M-Label-<code> property, falling back to string
     * 417 when the property is missing. The fallback holds two labels split by '*': the part
     * before it is used normally and the part after it in demo mode, so "BUY*UNLOCK" gives
     * "UNLOCK" when demoMode is set.
     */
    public String getButtonLabel() {
        String lbl = midlet2.getAppProperty(new StringBuffer("C2M-Label-").append(languageCodes[languageIndex]).toString());
        if (lbl == null || lbl == "") {
            String defLbl = getText(417);
            int sep = defLbl.indexOf('*');
            return defLbl.substring(demoMode ? sep + 1 : 0, demoMode ? defLbl.length() : sep);
        }

        if (lbl.indexOf("\\u") != -1) {
            ResourceReader is = loadRaw("CH");
            int helloIndex = is.readByte();

            int tbl[] = new int[helloIndex];
            for (int i = 0; i < tbl.length; i++)
                tbl[i] = is.readInt24();

            StringBuffer buf = new StringBuffer(lbl);

            char hex[] = new char[4];
            int i = 0;
            do {
                if (buf.charAt(i++) == '\\' && buf.charAt(i) == 'u') {
                    buf.getChars(i + 1, i + 5, hex, 0);
                    char code = (char) Integer.parseInt(new String(hex), 16);
                    code = Character.toUpperCase(code);
                    for (int j = 0; j < tbl.length; j++) {
                        if (code == (tbl[j] & 0xffff)) {
                            code = (char) (tbl[j] >> 16);
                            break;
                        }
                    }
                    buf.setCharAt(i - 1, code);
                    buf.delete(i, i + 5);
                }
            } while (i < buf.length() - 1);
            lbl = buf.toString();
        }
        // Property labels are cut to 16 characters and upper-cased; the fallback from string 417,
        // returned above, skips both steps.
        if (lbl.length() > 16)
            lbl = lbl.substring(0, 16);
        lbl = lbl.toUpperCase();
        return lbl;
    }

    /**
     * Reports whether a buy link should be offered. which selects whether "menu" or "exit" must
     * appear in C2M-BuySetup, and a non-empty C2M-URL property must also exist for the current
     * language.
     */
    public boolean hasBuyOption(boolean which) {
        String settings = midlet2.getAppProperty("C2M-BuySetup");
        if (settings == null || settings.indexOf(which ? "menu" : "exit") == -1)
            return false;
        String url = midlet2.getAppProperty(new StringBuffer("C2M-URL-").append(languageCodes[languageIndex]).toString());
        return url != null && url != "";
    }

    /**
     * Same test as hasBuyOption, with the keyword chosen from the current state: "exit" in state
     * 69, or in state 70 when exitCode is not 8, and "menu" otherwise.
     */
    public boolean hasBuyButton() {
        String settings = midlet2.getAppProperty("C2M-BuySetup");
        if (settings == null || settings.indexOf((gameState != 70 || exitCode == 8) && gameState != 69 ? "menu" : "exit") == -1)
            return false;
        String url = midlet2.getAppProperty(new StringBuffer("C2M-URL-").append(languageCodes[languageIndex]).toString());
        return url != null && url != "";
    }

    /**
     * An id of -1 means no text. A center id wins over left and right, which are blanked, and id
     * 400 also makes the center text blink. With all three at -1 the bar stays hidden and the
     * previous strings are left as they were. Text is resolved through getText at call time, so a
     * later language change does not update a bar that is already set.
     */
    public void setMessages(int leftId, int rightId, int centerId, boolean bar) {
        clearBar = bar;
        messageVisible = false;
        leftMessageId = leftId;
        rightMessageId = rightId;
        centerMessageId = centerId;
        showBackground = clearBar;
        blinkMessage = false;
        if (centerId == -1) {
            if (leftId == -1 && rightId == -1)
                return;
            centerMessage = "";
            messageVisible = true;
            if (leftId == -1) {
                leftMessage = "";
            } else {
                leftMessage = getText(leftId);
            }
            if (rightId == -1) {
                rightMessage = "";
            } else {
                rightMessage = getText(rightId);
            }
        } else {
            if (centerId == 400)
                blinkMessage = true;
            centerMessage = getText(centerId);
            leftMessage = "";
            rightMessage = "";
            messageVisible = true;
        }
    }

    /**
     * Builds the glyph tables for both fonts from the FS and FB resources. Each resource starts
     * with the space width, cell height and cell width, then lists pairs of character code and
     * advance width until a 0xFF byte. Glyphs fill the sheet column by column: with a cell height
     * of 10 on a 30-pixel-tall sheet, the first three listed chars sit at y 0, 10 and 20 in column
     * 0, and the fourth starts column 1. Unlisted chars keep width 0, and code 0xFF cannot be
     * listed because it ends the list.
     */
    private void loadFonts() {
        fontImage = loadImageByName("FS1");
        fontImageSecond = loadImageVariant("FS1", "FS2");
        ResourceReader fis = loadRaw("FS");
        spaceWidth = fis.readByte();
        cellHeight = fis.readByte();
        charWidths = new byte[256];
        int curX = 0;
        int curY = 0;
        cellWidth = fis.readByte();
        charOffsetX = new short[256];
        charOffsetY = new short[256];
        for (int i = 0; i < 256; i++)
            charWidths[i] = 0;

        for (int ch = 0; ch != -1;) {
            byte b = fis.readByte();
            if (b == -1)
                break;
            ch = b & 0xff;
            charWidths[ch] = fis.readByte();
            charOffsetY[ch] = (short) curY;
            curY += cellHeight;
            charOffsetX[ch] = (short) curX;
            // The column advances only after the current glyph's X is recorded, so the glyph that
            // fills a column stays in it.
            if (curY >= fontImage.getHeight()) {
                curY = 0;
                curX += cellWidth;
            }
        }

        // Space gets its own width and a Y offset of 8000, which makes drawText draw the sheet
        // 8000 pixels above the clipped cell, leaving the cell empty for any sheet shorter than
        // that.
        charWidths[' '] = spaceWidth;
        charOffsetY[' '] = 8000;
        altFontImage = loadImageByName("FB1");
        altFontImageSecond = loadImageVariant("FB1", "FB2");
        fis = loadRaw("FB");
        altSpaceWidth = fis.readByte();
        altCellHeight = fis.readByte();
        altCharWidths = new byte[256];
        altCharOffsetY = new short[256];
        altCellWidth = fis.readByte();
        altCharOffsetX = new short[256];
        curX = 0;
        curY = 0;
        for (int i = 0; i < 256; i++)
            altCharWidths[i] = 0;

        for (int ch = 0; ch != -1;) {
            byte b = fis.readByte();
            if (b == -1)
                break;
            ch = b & 0xff;
            altCharWidths[ch] = fis.readByte();
            altCharOffsetY[ch] = (short) curY;
            curY += altCellHeight;
            altCharOffsetX[ch] = (short) curX;
            if (curY >= altFontImage.getHeight()) {
                curY = 0;
                curX += altCellWidth;
            }
        }

        fis = null;
        altCharWidths[' '] = altSpaceWidth;
        altCharOffsetY[' '] = 8000;
    }

    /**
     * With menus true, this first allocates the string tables and reads the 28 menu labels from L;
     * a call with false reuses those arrays, so a true call must come first. The text resource is
     * then chosen by languageIndex, with 0 to 5 mapping to T_EN, T_FR, T_DE, T_ES, T_PT and T_IT
     * in languageCodes order, and all 435 strings are read from it.
     */
    public void loadLanguage(boolean menus) {
        if (menus) {
            strings = new String[435];
            textFlags = new int[435];
            menuLabels = new String[28];
            ResourceReader nis = loadRaw("L");
            for (int i = 0; i < 28; i++)
                menuLabels[i] = nis.readString();

        }
        else {
            textReader = null;
        }
        if (languageIndex == 0) {
            textReader = loadRaw("T_EN");
        }
        if (languageIndex == 1) {
            textReader = loadRaw("T_FR");
        }
        if (languageIndex == 2) {
            textReader = loadRaw("T_DE");
        }
        if (languageIndex == 3) {
            textReader = loadRaw("T_ES");
        }
        if (languageIndex == 4) {
            textReader = loadRaw("T_PT");
        }
        if (languageIndex == 5) {
            textReader = loadRaw("T_IT");
        }
        for (int i = 0; i < 435; i++)
            strings[i] = textReader.readString();

    }

    /**
     * Returns the empty string for -1, the value setMessages uses for no text; any other id must
     * lie within the 435 loaded strings.
     */
    public String getText(int id) {
        if (id == -1)
            return "";
        return strings[id];
    }

    /**
     * Draws str one glyph at a time: it clips to the glyph's cell and draws the whole sheet
     * shifted so that cell lands at the pen position. A fontType of 4 or less uses the FB font,
     * with sheet FB1 for 0 and the second FB sheet otherwise. Above 4 the FS font is used, with
     * the second FS sheet for 12 and 20. The clip is left set to the last cell, so callers reset
     * it before filling.
     */
    public void drawText(Graphics g, String str, int x, int y, int charSpace, int fontType, int align, int width) {
        Image curImage = fontImage;
        byte curCellHeight = cellHeight;
        byte curCharW[] = charWidths;
        short curCharY[] = charOffsetY;
        int len = str.length();
        if (len <= 0)
            return;
        byte curCellW = cellWidth;
        short curCharX[] = charOffsetX;
        if (fontType > 4) {
            if (fontType == 12 || fontType == 20)
                curImage = fontImageSecond;
        }
        else {
            curCellHeight = altCellHeight;
            curCharW = altCharWidths;
            curCharY = altCharOffsetY;
            if (fontType == 0)
                curImage = altFontImage;
            else
                curImage = altFontImageSecond;
            curCellW = altCellWidth;
            curCharX = altCharOffsetX;
        }
        // The pen runs in 12-bit fixed point so justified spacing can be fractional. Align 1 and 2
        // shift x by half or all of width, the free space the caller passes. Align 3 spreads width
        // over the len-1 gaps, so width 10 over 5 chars adds (10<<12)/4, 2.5 pixels per gap; a
        // negative result is clamped to zero.
        int charSpaceBit = charSpace << 12;
        if (align == 1)
            x += width >> 1;
        else if (align == 2)
            x += width;
        else if (align == 3 && len > 1) {
            charSpaceBit += (width << 12) / (len - 1);
            if (charSpaceBit < 0)
                charSpaceBit = 0;
        }
        int curXBit = x << 12;
        for (int offset = 0; offset < len; offset++) {
            // Only the low byte picks the glyph, so any char above 255 shares the entry of its low
            // byte.
            int ch = str.charAt(offset) & 0xff;
            int cx = curXBit >> 12;
            g.setClip(cx, y, curCellW, curCellHeight);
            g.drawImage(curImage, cx - curCharX[ch], y - curCharY[ch], Graphics.TOP | Graphics.LEFT);
            curXBit += (curCharW[ch] << 12) + charSpaceBit;
        }

    }

    /**
     * The packed flags hold a fontType in bits 2 to 7 and extra per-character spacing in bits 8 and
     * up. The fontType is used only when the caller passes -1.
     */
    public String[] wrapTextById(int id, int maxWidth, int fontType) {
        // For flags 0x310 the fontType is 0x10, that is 16, and the spacing is 3; the 0xfc mask
        // keeps bits 2 to 7 in place rather than shifting them down.
        int packedFlags = textFlags[id];
        if (fontType == -1)
            fontType = packedFlags & 0xfc;
        return wrapText(getText(id), maxWidth, fontType, packedFlags >> 8);
    }

    /**
     * Splits input into lines no wider than maxWidth where spaces allow, with "\N" (a backslash
     * then N) forcing a break. Both passes run the same break logic: the first counts lines to
     * size the array and the second builds them. Breaks happen only at spaces or \N, so the first
     * word of a line is never split however wide it is. With every char 5 wide, no spacing and
     * maxWidth 12, "ab cd ef" gives "ab", "cd" and "ef".
     */
    public String[] wrapText(String input, int maxWidth, int fontType, int spacing) {
        wrapCount = 0;
        byte charW[] = charWidths;
        // A fontType below 8 measures with the FB widths. The line height is not used in measuring.
        if (fontType < 8) {
            charW = altCharWidths;
        }
        int len = input.length();
        int lineStart = 0;
        int segStart = 0;
        int curWidth = 0;
        int segEnd = 0;
        int lastSpace = -1;
        int lastWidth = 0;
        int lineCount = 0;
        int cr = 0;
        String line = "";
        // first pass: count the lines
        for (int offset = 0; offset < len; offset++) {
            char ch = input.charAt(offset);
            int charWidth = charW[ch & 255];
            // At a space, the width so far includes the word just ended. If it overflows and an
            // earlier space exists, the line ends before that earlier space; offset rewinds to it
            // and the loop resumes on the char after it, so the break space itself is dropped.
            // Otherwise this space becomes the new break candidate.
            if (ch == ' ') {
                if (lastSpace != -1) {
                    if (curWidth > maxWidth) {
                        cr = 1;
                        segEnd = lastSpace - 1;
                        segStart = lastSpace + 1;
                        offset = lastSpace;
                        curWidth = lastWidth;
                        lastSpace = -1;
                    }
                    else {
                        lastSpace = offset;
                        lastWidth = curWidth;
                    }
                }
                else {
                    lastSpace = offset;
                    lastWidth = curWidth;
                }
            }
            else
            if (offset == len - 1) {
                if (lastSpace != -1 && curWidth + charWidth > maxWidth) {
                    cr = 1;
                    segEnd = lastSpace - 1;
                    segStart = lastSpace + 1;
                    offset = lastSpace;
                    curWidth = lastWidth;
                    lastSpace = -1;
                }
            }
            else
            if (ch == '\\' && offset < len - 1 && input.charAt(offset + 1) == 'N')
                if (curWidth > maxWidth && lastSpace != -1) {
                    cr = 1;
                    segEnd = lastSpace - 1;
                    segStart = lastSpace + 1;
                    offset = lastSpace;
                    curWidth = lastWidth;
                    lastSpace = -1;
                }
                else {
                    cr = 1;
                    segEnd = offset - 1;
                    segStart = offset + 2;
                    offset++;
                    lastSpace = -1;
                }
            // A break or the final char closes a line: the count rises and the width restarts from
            // zero, after which this char's spacing is added.
            if (cr == 0 && offset != len - 1) {
                curWidth += charWidth;
            }
            else {
                if (cr == 0)
                    offset = len - 1;
                lineCount++;
                lineStart = 0;
                curWidth = 0;
                cr = 0;
            }
            // spacing is added after every char, spaces included, as drawText does with charSpace.
            curWidth += spacing;
        }
        // second pass: build the lines
        String result[] = new String[lineCount];
        lineStart = 0;
        curWidth = 0;
        segStart = 0;
        segEnd = 0;
        lastSpace = -1;
        lastWidth = 0;
        lineCount = 0;
        cr = 0;
        line = "";
        int lineBegin = 0;
        for (int offset = 0; offset < len; offset++) {
            char ch = input.charAt(offset);
            int charWidth = charW[ch & 255];
            if (ch == ' ') {
                if (lastSpace != -1) {
                    if (curWidth > maxWidth) {
                        cr = 1;
                        segEnd = lastSpace - 1;
                        segStart = lastSpace + 1;
                        offset = lastSpace;
                        curWidth = lastWidth;
                        lastSpace = -1;
                        // line is trimmed back to the last space. The index is relative to
                        // lineBegin, the input position where the current line started.
                        line = line.substring(0, (segEnd - lineBegin) + 1);
                    }
                    else {
                        lastSpace = offset;
                        lastWidth = curWidth;
                    }
                }
                else {
                    lastSpace = offset;
                    lastWidth = curWidth;
                }
            }
            else
            if (offset == len - 1) {
                if (lastSpace != -1 && curWidth + charWidth > maxWidth) {
                    cr = 1;
                    segEnd = lastSpace - 1;
                    segStart = lastSpace + 1;
                    offset = lastSpace;
                    curWidth = lastWidth;
                    lastSpace = -1;
                    line = line.substring(0, (segEnd - lineBegin) + 1);
                }
            }
            else
            if (ch == '\\' && offset < len - 1 && input.charAt(offset + 1) == 'N')
                if (curWidth > maxWidth && lastSpace != -1) {
                    cr = 1;
                    segEnd = lastSpace - 1;
                    segStart = lastSpace + 1;
                    offset = lastSpace;
                    curWidth = lastWidth;
                    lastSpace = -1;
                    line = line.substring(0, (segEnd - lineBegin) + 1);
                }
                else {
                    cr = 1;
                    segEnd = offset - 1;
                    segStart = offset + 2;
                    offset++;
                    lastSpace = -1;
                    if (lineStart == 3)
                        lineStart = 0;
                }
            // Spaces that caused no break are appended too, so inner spaces stay in the line; the
            // \N pair is never appended.
            if (cr == 0 && offset != len - 1) {
                line = line + ch;
                curWidth += charWidth;
            }
            else {
                if (cr == 0)
                    line = line + ch;
                result[lineCount] = line;
                lineCount++;
                lineStart = 0;
                curWidth = 0;
                cr = 0;
                // The next line begins at segStart, the input index just past the break; the
                // substring trims above subtract lineBegin to turn input positions into line
                // positions.
                lineBegin = segStart;
                line = "";
            }
            curWidth += spacing;
        }

        return result;
    }

    /**
     * Sums the FB widths when alt is true and the FS widths otherwise, plus charSpace for each of
     * the len-1 gaps: "AB" with widths 6 and 7 and charSpace 1 measures 14. An empty string gives
     * minus charSpace.
     */
    public int measureText(String str, int charSpace, boolean alt) {
        int len = str.length();
        int textWidth = charSpace * (len - 1);
        if (alt) {
            for (int i = 0; i < len; i++)
                textWidth += altCharWidths[str.charAt(i) & 0xff];

        }
        else {
            for (int i = 0; i < len; i++)
                textWidth += charWidths[str.charAt(i) & 0xff];

        }
        return textWidth;
    }

    /**
     * Characters are kept only once the running offset is at least 0, and only while the
     * remaining width budget stays non-negative. A negative offset therefore skips leading text
     * that has scrolled off.
     */
    public String clipText(String str, int offset, int spacing, int fontType, int widthLeft) {
        byte charW[] = charWidths;
        int len = str.length();
        if (len <= 0)
            return "";
        String out = "";
        if (fontType <= 4)
            charW = altCharWidths;
        // With every char 5 wide, no spacing and an offset of -10, the first two chars are passed
        // over as the offset climbs to -5 and then 0, and collection starts at the third. A width
        // budget of 12 then keeps two chars, since a third would take it to -3.
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            if (offset >= 0) {
                widthLeft -= charW[ch & 0xff] + spacing;
                if (widthLeft < 0)
                    break;
                out = out + ch;
            }
            offset += charW[ch & 0xff] + spacing;
        }

        return out;
    }

    /**
     * Returns the running pixel offset at the first char reached with a non-negative offset, which
     * is where the text returned by clipText with the same arguments starts. For an offset of -7
     * and 5-pixel chars it returns 3. It returns 0 for an empty string or when the offset never
     * reaches zero.
     */
    public int findClipStart(String str, int offset, int spacing, int fontType, int widthLeft) {
        byte charW[] = charWidths;
        int len = str.length();
        if (len <= 0)
            return 0;
        if (fontType <= 4)
            charW = altCharWidths;
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            if (offset >= 0)
                return offset;
            offset += charW[ch & 0xff] + spacing;
        }

        return 0;
    }

    /**
     * Enters a new state: it records gameState, zeroes frameCount and clears the inherited visible
     * flag until the entry work is done. A pending resume diverts to state 7 first. Otherwise it
     * drops the splash image and wrapped lines, clears keys, sleeps 100 ms and runs the garbage
     * collector before loading what the new state needs. Several branches call onAction again, so
     * the state may change more than once in one call.
     */
    public void onAction(int state) {
        visible = false;
        gameState = state;
        frameCount = 0;
        if (resuming) {
            resuming = false;
            resumeState = state;
            setMessages(-1, -1, 391, true);
            gameState = 7;
            messageVisible = true;
            clearBar = true;
            visible = true;
            return;
        }
        splashImage = null;
        lines = null;
        resetKeys();
        try {
            Thread.sleep(100L);
        }
        catch (Throwable t) { }
        System.gc();
        loadStep = 0;
        wrapCount = 0;
        introShown = false;
        setMessages(-1, -1, -1, false);
        // State 11 hands control to the GameState, which is created on first entry and reused
        // afterwards.
        if (gameState == 11) {
            stopSound();
            splashImage = null;
            System.gc();
            loadStep = 0;
            if (gameScreen == null)
                gameScreen = new GameState(this);
            if (gameScreen != null)
                gameScreen.start();
        }
        else
        if (gameState == 4) {
            menuView = new TextScroller(this);
            splashImage = loadImageByName("LC2M");
        }
        else
        if (gameState == 3) {
            // count the available languages
            int languageCount = 0;
            if (languageCodes[0] != null)
                languageCount++;

            if (languageCodes[1] != null)
                languageCount++;

            if (languageCodes[2] != null)
                languageCount++;

            if (languageCodes[3] != null)
                languageCount++;

            if (languageCodes[4] != null)
                languageCount++;

            if (languageCodes[5] != null)
                languageCount++;

            if (languageCount < 2) {
                languageIndex = 0;
                for (int i = 0; i < languageCodes.length; i++)
                    if (languageCodes[i] != null)
                        languageIndex = i;

                pendingLanguage = languageIndex;
                setExtra(1, 1);
                setExtra(2, languageIndex);
                saveRecords();
                loadLanguage(false);
                onAction(6);
                return;
            }
            String labels[] = new String[languageCount];
            int count = 0;
            // Each surviving code takes the next slot in languageSlots, with its label taken from
            // every fourth entry of menuLabels.
            if (languageCodes[0] != null) {
                languageSlots[count] = 0;
                labels[count++] = menuLabels[0];
            }

            if (languageCodes[1] != null) {
                languageSlots[count] = 1;
                labels[count++] = menuLabels[4];
            }

            if (languageCodes[2] != null) {
                languageSlots[count] = 2;
                labels[count++] = menuLabels[8];
            }

            if (languageCodes[3] != null) {
                languageSlots[count] = 3;
                labels[count++] = menuLabels[12];
            }

            if (languageCodes[4] != null) {
                languageSlots[count] = 4;
                labels[count++] = menuLabels[16];
            }

            if (languageCodes[5] != null) {
                languageSlots[count] = 5;
                labels[count++] = menuLabels[20];
            }

            labels = null;
        }
        else
        if (gameState == 2) {
            keyFire = false;
            key5 = false;
            loadFonts();
            splashImage = loadImageByName("LC2M");
            // A code missing from C2M-LangList is cleared, except that en-GB also survives when
            // the list names en-US. If en-GB then has no C2M-URL property, slot 0 switches to
            // en-US so that later property lookups use that key.
            String s = midlet2.getAppProperty("C2M-LangList");
            if (s != null && s.length() != 0) {
                for (int i = 0; i < languageCodes.length; i++)
                    if (s.indexOf(languageCodes[i]) == -1 && (i > 0 || s.indexOf("en-US") == -1))
                        languageCodes[i] = null;

            }
            if (languageCodes[0] != null) {
                String url = midlet2.getAppProperty(new StringBuffer("C2M-URL-").append(languageCodes[0]).toString());
                if (url == null || url.length() == 0)
                    languageCodes[0] = "en-US";
            }
            // pl-PL is dropped here whatever the list says, so at most six languages reach state 3
            // and the six T_ resources.
            languageCodes[6] = null;
            languageIndex = 0;
        }
        else
        if (gameState == 1)
            splashImage = loadImageByName("LC2M");
        else
        if (gameState == 5)
            splashImage = loadImageByName("T");
        else
        if (gameState == 22) {
            stopSound();
            requestExit();
        }
        else
        if (gameState == 70) {
            // String 413 holds three parts split by '*' and '#'. The part before '*' is kept,
            // followed by the middle part when a buy button is offered or by the part after '#'
            // otherwise, so "A*B#C" gives "AB" or "AC". The bar shows the buy label only when
            // offered, with 388 or 387 on the right depending on exitCode.
            String text = getText(413);
            frameCount = 0;
            int sep = text.indexOf('*');
            int sep2 = text.indexOf('#');
            boolean hasBuy = hasBuyButton();
            text = new StringBuffer(String.valueOf(text.substring(0, sep))).append(text.substring(hasBuy ? (sep + 1) : (sep2 + 1), hasBuy ? sep2 : text.length())).toString();
            menuView.configure(text, textMargin, bottomBarHeight, width - (textMargin << 1), height - (bottomBarHeight << 1), 16, 1, 1, 0);
            labelText = text;
            setMessages(hasBuy ? 422 : -1, exitCode == 8 ? 388 : 387, -1, false);
            stopSound();
        }
        else
        if (gameState == 69) {
            // The closing screen sets exitCode to 22 and places the scroller below the splash
            // image and above the soft-key bar, using a 5-pixel height when the image failed to
            // load.
            stopSound();
            introShown = false;
            exitCode = 22;
            splashImage = loadImageByName("LC2M");
            int splashHeight = 5;
            if (splashImage != null)
                splashHeight = splashImage.getHeight();
            menuView.configure("c 2011 SAMPLESOFT, INC\\NWWW.SAMPLESOFT.EXAMPLE", 1, splashHeight + 1, width - 2, (height - splashHeight) - bottomBarHeight - 2, 8, 1, 1, 0);
            messageVisible = false;
        }
        // State 71 opens the localized C2M-URL through the platform and requests exit whether or
        // not the request succeeds.
        if (gameState == 71) {
            stopSound();
            try {
                midlet2.platformRequest(midlet2.getAppProperty(new StringBuffer("C2M-URL-").append(languageCodes[languageIndex]).toString()));
                requestExit();
            }
            catch (Throwable t) {
                requestExit();
            }
        }
        visible = true;
    }

    /**
     * Stops and detaches the current track, if any, and resets currentSound to -1 even when
     * stopping throws, since any throwable is swallowed here.
     */
    public void stopSound() {
        if (currentSound != -1) {
            try {
                if (currentSound > -1 && currentSound < sounds.length && sounds != null && sounds[currentSound] != null)
                    sounds[currentSound].stopAndDetach();
            }
            catch (Throwable t) { }
            currentSound = -1;
        }
    }

    /**
     * Stops whatever is playing, then starts sounds[id] with loop(1) when sound is enabled.
     * currentSound records id even when that slot holds no player, and stays -1 when sound is off
     * or id is -1.
     */
    public void playSound(int id) {
        stopSound();
        if (currentSound == -1 && id != -1 && soundEnabled) {
            if (sounds[id] != null)
                sounds[id].loop(1);
            currentSound = id;
        }
    }

    /**
     * Clears input and sound on return to the foreground and forwards the event to the game screen
     * if one exists.
     */
    public void onRestore() {
        resetKeys();
        stopSound();
        if (gameScreen != null)
            gameScreen.onRestore();
    }

    public void onHide() {
        stopSound();
        // States below 8 and states 10 and 11 do not raise the quit prompt; the game screen gets
        // its own onHide call below.
        if (gameState >= 8 && gameState != 11 && gameState != 10)
            quitPending = true;
        if (gameScreen != null)
            gameScreen.onHide();
    }

    public void onMessage(String s) { }

    public void onIdle() { }

    /**
     * Runs once per frame. It tracks pointer press and release edges against previousPointerDown,
     * turns taps in the bottom corners into soft keys, handles the quit prompt, then advances the
     * current state. previousPointerDown is updated only at the end, so the edge tests compare
     * against the previous frame.
     */
    public void onUpdate() {
        frameCount++;
        int x = pointerX;
        int y = pointerY;
        if (!previousPointerDown && pointerHeld) {
            pressX = x;
            pressY = y;
            pressStartTime = System.currentTimeMillis();
        }
        if (previousPointerDown && !pointerHeld) {
            pointerReleased = true;
            pressStartTime -= System.currentTimeMillis();
        }
        if (gameState != 11) {
            // Outside state 11, a release within three FS cell heights of the bottom counts as a
            // left soft key in the left third and a right soft key in the right third; on a
            // 240-pixel-wide canvas that means x below 80 or above 160.
            if (pointerX < width / 3 && pointerY > height - (cellHeight * 3) && pointerReleased) {
                keyLeftSoft = true;
                pointerHeld = false;
                pointerReleased = false;
            }
            if (pointerX > (width << 1) / 3 && pointerY > height - (cellHeight * 3) && pointerReleased) {
                keyRightSoft = true;
                pointerHeld = false;
                pointerReleased = false;
            }
        }
        // A release after a press held longer than two seconds is discarded.
        if (pointerReleased && pressStartTime < -2000L)
            pointerReleased = false;
        if (pointerHeld && !previousPointerDown)
            lastTouchTime = System.currentTimeMillis();
        if (pointerHeld && System.currentTimeMillis() - lastTouchTime > 1200L) {
            longPressed = true;
        }
        // While the quit prompt is up, only a left soft key or a touch is acted on: keys are
        // cleared, the thread sleeps a second, and sound 0 is played, stopped and played again.
        // The early return skips the bookkeeping at the end, so previousPointerDown keeps its old
        // value during the prompt.
        if (quitPending) {
            if (pointerHeld)
                keyLeftSoft = true;
            if (keyLeftSoft) {
                resetKeys();
                quitPending = false;
                try {
                    Thread.sleep(1000L);
                }
                catch (Throwable t) { }
                playSound(0);
                stopSound();
                playSound(0);
            }
            return;
        }
        if (gameState == 11) {
            if (gameScreen != null)
                gameScreen.onUpdate();
        }
        else
        if (gameState == 4) {
            // onUpdate raises frameCount before this check and the branch zeroes it, so state 4
            // performs one loading step per onUpdate call.
            if (frameCount > 0) {
                frameCount = 0;
                if (loadStep == 0) {
                    menuView = new TextScroller(this);
                    String s = "";
                    demoMode = false;
                    demoCounter = 0;
                    try {
                        String thisUrl = midlet2.getAppProperty("C2M-Demo");
                        // demoMode stays on unless C2M-Demo exists and exactly matches the literal
                        // compared here.
                        demoMode = thisUrl == null || thisUrl.compareTo("YOUR_UNLOCK_KEY") != 0;
                    }
                    catch (Throwable t) { }
                    subState = 0;
                    // When extra 0 is 0, the high-score records are seeded and extras 4, 11 and
                    // 104 get starting values; extra 0 is set to 1 first, so a later pass finds it
                    // non-zero.
                    if (getExtra(0) == 0) {
                        setExtra(0, 1);
                        insertRecord(10000, "MIKE ", 0);
                        insertRecord(9000, "ANNE ", 0);
                        insertRecord(8000, "TIM  ", 0);
                        insertRecord(7000, "TERRY", 0);
                        insertRecord(6000, "KATE ", 0);
                        insertRecord(5000, "PAUL ", 0);
                        insertRecord(4000, "PETER", 0);
                        insertRecord(3000, "LUCY ", 0);
                        insertRecord(3000, "LUCY ", 0);
                        insertRecord(3000, "LUCY ", 0);
                        setExtra(4, 1);
                        setExtra(11, 0);
                        setExtra(104, 16);
                    }
                }
                if (loadStep == 1) { }
                if (loadStep == 2)
                    loadLanguage(true);
                // Step 3 lays out the soft-key bar and the text margins, which need the FB font
                // loaded in state 2.
                if (loadStep == 3) {
                    languageSlots = new int[16];
                    setMessages(-1, -1, -1, true);
                    bottomBarHeight = altCellHeight + (altCellHeight >> 1);
                    bottomBarBase = bottomBarHeight;
                    textMargin = 16;
                    if (width > 330)
                        textMargin = 24;
                }
                if (loadStep == 4) { }
                // Step 5 creates the sound table and the first track; steps 6 to 11 only wait a
                // frame each.
                if (loadStep == 5) {
                    sounds = new MusicPlayer[12];
                    sounds[0] = createMusic("MS01");
                }
                // At step 12 the language is settled. With no saved choice (extra 1 is 0),
                // pendingLanguage becomes -1 and the current index is kept if its code survived,
                // otherwise the first surviving one is used. With a saved choice, the index in
                // extra 2 is applied and its strings reloaded, before the game screen takes over
                // in state 11.
                if (loadStep >= 12) {
                    if (getExtra(1) == 0) {
                        pendingLanguage = -1;
                        if (languageCodes[languageIndex] == null) {
                            languageIndex = 0;
                            while (languageIndex < languageCodes.length && languageCodes[languageIndex] == null)
                                languageIndex++;
                        }
                    }
                    else {
                        languageIndex = getExtra(2);
                        loadLanguage(false);
                    }
                    onAction(11);
                    return;
                }
                loadStep++;
            }
        }
        else
        if (gameState == 3) {
            // Confirming stores the highlighted language in extras 1 and 2 and saves the records.
            // resuming makes the following onAction show the state 7 message first. The strings
            // are reloaded only after that call, so message 391 is taken from the previous
            // language. A first choice goes on to state 6, a change to state 9.
            if (keyLeftSoft || keyFire || key5) {
                key5 = false;
                keyFire = false;
                keyLeftSoft = false;
                resuming = true;
                languageIndex = languageSlots[selectedSlot];
                setExtra(1, 1);
                setExtra(2, languageIndex);
                saveRecords();
                if (pendingLanguage == -1) {
                    pendingLanguage = languageIndex;
                    onAction(6);
                }
                else {
                    pendingLanguage = languageIndex;
                    subState = 3;
                    onAction(9);
                }
                loadLanguage(false);
            }
            if (keyRightSoft) {
                keyRightSoft = false;
                // The right soft key backs out only when a language was already chosen, restoring
                // it and going to state 9.
                if (pendingLanguage != -1) {
                    languageIndex = pendingLanguage;
                    subState = 3;
                    onAction(9);
                }
            }
        }
        else
        if (gameState == 1) {
            // States 1 and 2 advance on the third frame; state 2 may advance on the second frame
            // if fire or 5 is pressed.
            if (frameCount > 2)
                onAction(2);
        }
        else
        if (gameState == 2) {
            if (frameCount > 2 || (frameCount > 1 && (key5 || keyFire)))
                onAction(4);
        }
        else
        if (gameState == 5) {
            // The title screen moves to state 8 on fire or 5, or on the third frame.
            if (key5 || keyFire || frameCount > 2) {
                splashImage = null;
                onAction(8);
            }
        }
        else
        if (gameState == 7) {
            // The state 7 interstitial holds until frameCount passes 4, then enters the state
            // saved by the resume.
            if (frameCount > 4)
                onAction(resumeState);
        }
        else
        if (gameState == 30) {
            menuView.update();
            if (keyLeftSoft || keyFire || key5) {
                key5 = false;
                keyFire = false;
                keyLeftSoft = false;
                resuming = true;
                onAction(languageSlots[selectedSlot]);
            }
        }
        else
        if (gameState == 70) {
            menuView.update();
            // Right soft leaves state 70 for the game when exitCode is 8 and for the closing
            // screen otherwise; left soft opens the buy link only when the button is offered.
            if (keyRightSoft) {
                subState = 71;
                onAction(exitCode == 8 ? 11 : 69);
            }
            else
            if (keyLeftSoft) {
                resetKeys();
                if (hasBuyButton())
                    onAction(71);
            }
        }
        else
        if (gameState == 69) {
            menuView.update();
            // The closing screen exits after 80 frames in demo mode or 70 otherwise, or earlier on
            // the right soft key when a buy button is offered.
            if ((keyRightSoft && hasBuyButton()) || frameCount > (demoMode ? 80 : 70))
                requestExit();
            else
            if (keyLeftSoft) {
                resetKeys();
                if (hasBuyButton())
                    onAction(71);
            }
        }
        // Release flags last one frame, and the held state is remembered for the next frame's edge
        // tests.
        pointerReleased = false;
        previousPointerDown = pointerHeld;
    }

    /**
     * Wraps str to the width inside the text margins using FB widths, then centers each line
     * horizontally and the block vertically, with lines one and a half FB cells apart. Shifts bind
     * more loosely than subtraction, so width - w >> 1 is (width - w) / 2. For two lines blockRows
     * is 4, so the block starts at (height - 4 * altCellHeight) / 2 and the lines sit one and two
     * and a half cells below that.
     */
    private void drawCentered(Graphics g, String str) {
        String lines[] = wrapText(str, width - (textMargin << 1), 0, 0);
        int blockRows = ((lines.length + 1) * 3) >> 1;
        g.setClip(0, 0, width, height);
        int x = textMargin;
        if (lines.length == 1) {
            int wid = measureText(lines[0], 0, true);
            int offset = width - wid;
            if (wid + 20 < width - (textMargin << 1))
                x = (offset - 20) - textMargin;
        }
        int y = height - blockRows * altCellHeight >> 1;
        for (int i = 0; i < lines.length; i++)
            drawText(g, lines[i], width - measureText(lines[i], 0, true) >> 1, y + altCellHeight + (altCellHeight * 3 * i >> 1), 0, 0, 0, 0);

    }

    /**
     * Draws text id centered, wrapping it first only when it is wider than the screen less the
     * margin and two pixels. large selects the FB font with no extra spacing; otherwise the FS
     * font type 16 is used with one pixel between chars. Each line advances y by its font's cell
     * height, and the number of lines drawn is returned.
     */
    private int drawLabel(Graphics g, int id, int y, boolean large) {
        String wrap[];
        int fontType;
        if (measureText(getText(id), large ? 0 : 1, large) > (width - textMargin - 2)) {
            wrap = wrapText(getText(id), width - textMargin - 2, large ? 0 : 16, large ? 0 : 1);
        }
        else {
            wrap = new String[1];
            wrap[0] = getText(id);
        }
        fontType = large ? 0 : 16;
        for (int i = 0; i < wrap.length; i++) {
            drawText(g, wrap[i], width - measureText(wrap[i], large ? 0 : 1, large) >> 1, y, large ? 0 : 1, fontType, 1, 0);
            y += large ? altCellHeight : cellHeight;
        }

        return wrap.length;
    }

    /**
     * Fills the screen with the splash green and centers the splash image if one is loaded.
     */
    public void drawSplashBackground(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x55c711);
        g.fillRect(0, 0, width, height);
        if (splashImage != null)
            g.drawImage(splashImage, width - splashImage.getWidth() >> 1, height - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints only the quit prompt when it is pending; otherwise it paints the current state's
     * screen, followed by the soft-key bar whenever setMessages made the bar visible.
     */
    public void renderFrame(Graphics g) {
        g.setClip(0, 0, width, height);
        if (quitPending) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            // Message 388 uses fontType 4, the second FB sheet, and is centered both ways; 386
            // sits at the bottom left inside the bar.
            drawText(g, getText(388), width - measureText(getText(388), 0, true) >> 1, height - altCellHeight >> 1, 0, 4, 0, 0);
            int y = height - bottomBarHeight + ((bottomBarHeight - cellHeight) >> 1) - 1;
            drawText(g, getText(386), 8, y, 0, 0, 0, 0);
            return;
        }
        if (gameState == 70) {
            drawSplashBackground(g);
            menuView.paint(g);
        }
        else
        if (gameState == 30) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            drawSplashBackground(g);
            menuView.paint(g);
        }
        else
        if (gameState == 11) {
            if (gameScreen != null)
                gameScreen.renderFrame(g);
        }
        else
        if (gameState == 4) {
            // Startup screens draw the centered splash on white, or the title text in the FS font
            // if the image is missing.
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            if (splashImage != null) {
                g.drawImage(splashImage, width - splashImage.getWidth() >> 1, height - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
            else {
                String title = "SAMPLESOFT";
                drawText(g, title, (width - measureText(title, 1, false)) >> 1, height >> 1, 1, 16, 0, 0);
            }
        }
        else
        if (gameState == 3) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        }
        else
        if (gameState == 2 || gameState == 1) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            if (splashImage != null) {
                g.drawImage(splashImage, width - splashImage.getWidth() >> 1, height - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
            else {
                String title = "SAMPLESOFT";
                drawText(g, title, (width - measureText(title, 1, false)) >> 1, height >> 1, 1, 16, 0, 0);
            }
        }
        else
        if (gameState == 5 && splashImage != null)
            g.drawImage(splashImage, width - splashImage.getWidth() >> 1, height - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        if (gameState == 69) {
            g.setColor(0xf8f8f7);
            g.fillRect(0, 0, width, height);
            // The splash is centered vertically in the band above the value that
            // menuView.getPosition(true) returns.
            g.drawImage(splashImage, width - splashImage.getWidth() >> 1, menuView.getPosition(true) - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            menuView.paint(g);
            if (hasBuyButton()) {
                drawText(g, getButtonLabel(), 2, height - cellHeight - 2, 1, 16, 0, 0);
                drawText(g, getText(387), (width - measureText(getText(387), 1, false)) - 2, height - cellHeight - 2, 1, 16, 0, 0);
            }
        }
        if (messageVisible) {
            // clearBar blacks out the bar only in state 7; elsewhere the bar text is drawn over
            // the screen already painted.
            if (clearBar) {
                g.setClip(0, 0, width, height);
                if (gameState == 7) {
                    g.setColor(0);
                    g.fillRect(0, height - bottomBarHeight, width, bottomBarHeight);
                }
            }
            // The bar text is centered vertically in the bar using the FB cell height.
            int y = height - bottomBarHeight + ((bottomBarHeight - altCellHeight) >> 1);
            int fontType = 16;
            byte margin = 4;
            if (centerMessage == "") {
                if (leftMessage != "")
                    drawText(g, leftMessage, margin, y, 1, fontType, 0, 0);
                if (rightMessage != "") {
                    // Right-justify passes the free width, so the text ends margin pixels in from
                    // the right edge.
                    drawText(g, rightMessage, -margin, y, 1, fontType, 2, width - measureText(rightMessage, 1, false));
                }
            }
            else {
                // A blinking center message shows on four frames out of every eight, those where
                // frameCount & 7 is 4 to 7.
                if (!blinkMessage || (frameCount & 7) > 3)
                    drawText(g, centerMessage, width - measureText(centerMessage, 0, false) >> 1, y, 0, fontType, 0, 0);
            }
        }
        pointerReleased = false;
    }

    /**
     * Also clears the pointer edge and long-press state, so after a state change no release is
     * seen on the next frame and no soft-key tap follows from it.
     */
    public void resetKeys() {
        super.resetKeys();
        pointerReleased = false;
        previousPointerDown = false;
        longPressed = false;
    }

    /**
     * Finds the menu slot whose language index equals idx and stores that slot's position in
     * subState, falling back to slot 0 when none matches.
     */
    public void selectSlot(int idx) {
        for (int i = 0; i < languageSlots.length; i++)
            if (languageSlots[i] == idx) {
                subState = i;
                return;
            }

        subState = 0;
    }

}
