/*
 * Drives menu scenes, the help book, message and report panels, sound requests and saving for a
 * game whose state lives in one shared GameState, mostly its vars and flags arrays. A scene is a
 * script of short arrays. setScreen picks one from scriptTable, records it in a history ring and
 * runs enterCell on each cell. drawScene, chooseCell and moveInCell then route each cell by its
 * type code in cell[0]. The update methods for the help book, message box and report read the same
 * command queue, whose length is vars[239], and set the vars that their draw methods lay out.
 * Saving runs through syncAll, which writes a header with syncState and then a body from byte 64,
 * all packed into host int slots from 100 on; the same sequence of sync calls reads the data back
 * when a reader is loaded.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One controller per process, reached through getInstance; every method reads and writes the
 * single GameState given to the first getInstance call.
 */
public class GameController {

    private static GameController instance;

    private GameState game;

    /**
     * Written only by startPlayer, so it holds the id of the last start or pulse request, not the
     * id sent to the host.
     */
    int lastSoundId;

    /**
     * Private so that instances come only from getInstance.
     */
    private GameController(GameState game) {
        this.game = game;
    }

    /**
     * The game argument is used only when no instance exists yet; later calls return the first
     * controller even if they pass a different GameState.
     */
    public static GameController getInstance(GameState game) {
        if (instance == null)
            instance = new GameController(game);
        return instance;
    }

    /**
     * Wall-clock milliseconds, compared with game.soundTime for the 16 s repeat and the 500 ms
     * pulse gap.
     */
    public long now() {
        return System.currentTimeMillis();
    }

    /**
     * Re-sends 6001 once more than 16000 ms have passed since soundTime. playSound refreshes
     * soundTime, so this repeats at most every 16 s.
     */
    public void repeatMusic() {
        // Only acts while 6001 is the current sound and flags[37] is set; for example soundTime
        // 1000 and a clock of 17001 gives a gap of 16001, so 6001 is sent again.
        if (game.currentSoundId == 6001) {
            if (game.flags[37] && now() - game.soundTime > 16000L)
                playSound(6001);
        }
    }

    /**
     * While vars[146] is 20, nothing changes. Any sound other than 6001 is not kept: the current
     * sound is set back to 6001 and only the repeat check runs.
     */
    public void playSound(int soundId) {
        // vars[146] at 20 blocks every request, including the re-sends that repeatMusic makes
        // through this method.
        if (game.vars[146] == 20) return;

        if (soundId != 6001) {
            game.currentSoundId = 6001;
            // currentSoundId is already 6001 here, so repeatMusic may call back into
            // playSound(6001); that inner call takes the 6001 branch, so the recursion is only one
            // level deep.
            repeatMusic();
            return;
        }
        // Without flags[37], a 6001 request changes neither currentSoundId nor soundTime.
        if (game.flags[37]) {
            long now = now();
            // A long enough gap since the last change sends a short pulse, otherwise a timed start.
            if (!isPaused() && now >= game.soundTime + 500L) {
                pulsePlayer(soundId, 1);
            } else {
                startPlayer(soundId, 1, 100);
            }
            // Recording the time restarts both the 500 ms gap above and the 16 s window that
            // repeatMusic checks.
            game.currentSoundId = soundId;
            game.soundTime = now;
        }
    }

    /**
     * Setting currentSoundId to 0 stops repeatMusic from re-sending 6001 until playSound(6001)
     * runs again with flags[37] set.
     */
    public void stopSound() {
        stopPlayer();
        game.currentSoundId = 0;
    }

    /**
     * Always false, so in playSound only the 500 ms gap decides between a pulse and a timed
     * start.
     */
    public boolean isPaused() {
        return false;
    }

    /**
     * Records the sound in lastSoundId and plays host sound 0.
     */
    public void startPlayer(int soundId, int dir, int dur) {
        lastSoundId = soundId;
        game.host.playSound(0);
    }

    /**
     * A pulse is a start with duration -1.
     */
    public void pulsePlayer(int soundId, int dir) {
        startPlayer(soundId, dir, -1);
    }

    public void stopPlayer() {
        game.host.stopSound();
    }

    /**
     * Returns a new array of length size, filled from the host slots starting at 100, four bytes
     * per slot with the most significant byte first.
     */
    public byte[] readBytes(byte[] buffer, int size) {
        // Unpack the 32-bit words stored from slot 100 on into a byte array.
        byte[] out = new byte[size];
        // One slot more than size / 4 is read; for size 15000 that is 3751 slots, 100 to 3850, and
        // every byte of the last slot falls at position 15000 or beyond, so the pos checks skip
        // it.
        int words = (size >> 2) + 1;
        for (int w = 0; w < words; w++) {
            int word = game.host.getExtra(100 + w);
            int pos = w << 2;
            // Each shift then mask pulls one byte out of the int; a word made of the bytes 1, 2, 3
            // and 4 from the top down fills out[pos] to out[pos + 3] with 1, 2, 3 and 4.
            if (pos < size) out[pos] = (byte) ((word >> 24) & 255);
            if (pos + 1 < size) out[pos + 1] = (byte) ((word >> 16) & 255);
            if (pos + 2 < size) out[pos + 2] = (byte) ((word >> 8) & 255);
            if (pos + 3 < size) out[pos + 3] = (byte) (word & 255);
        }
        return out;
    }

    /**
     * Inverse of readBytes, with the same slot numbering and byte order, so a buffer written here
     * reads back the same through readBytes.
     */
    public boolean writeBytes(byte[] source, int count) {
        // Pack bytes into 32-bit words stored from slot 100 on.
        int n = count;
        // count is clamped to the source length, so no byte past the end of source is read.
        if (source.length < n) n = source.length;
        // For n 6 two slots are written: slot 100 holds bytes 0 to 3, and slot 101 holds bytes 4
        // and 5 in its top two positions with zeros below.
        int words = (n >> 2) + 1;
        for (int w = 0; w < words; w++) {
            int word = 0;
            int pos = w << 2;
            // The & 255 removes sign extension, so a byte of -1 adds 255 rather than -1; because
            // the four shifted bytes never overlap, the additions act like bitwise OR.
            if (pos < n) word = word + ((source[pos] & 255) << 24);
            if (pos + 1 < n) word = word + ((source[pos + 1] & 255) << 16);
            if (pos + 2 < n) word = word + ((source[pos + 2] & 255) << 8);
            if (pos + 3 < n) word = word + (source[pos + 3] & 255);
            game.host.setExtra(100 + w, word);
        }

        if (words < count) {
            for (int i = n; i < count; i++) game.host.setExtra(100 + i, 0);
        }

        // saveRecords runs once, after every slot is set, and the method reports true in every
        // case.
        game.host.saveRecords();
        return true;
    }

    /**
     * Puts the help book on its first page. In mode 9 of vars[146] that is page 0 with heading 232
     * and page text 234 + vars[180]; otherwise page 2 with 58 and 65, the same values that case 0
     * and case 2 of updateHelpBook choose.
     */
    public void resetLayout() {
        if (game.vars[146] == 9) {
            game.vars[91] = 0;
            game.vars[120] = 232;
            game.vars[196] = 234 + game.vars[180];
        } else {
            game.vars[91] = 2;
            game.vars[120] = 58;
            game.vars[196] = 65;
        }
        // As with the page changes in updateHelpBook, refreshLayout runs first and flags[81] is
        // set after it.
        game.refreshLayout();
        game.flags[81] = true;
    }

    /**
     * Lays out the menu from screen size. For example, at 240x320 with a line height of 16: bookX
     * 15, top 40, height 200, width 210, label 158x40 at (41, 56), and the page at y 128 with a
     * height of 64.
     */
    public void drawHelpBook() {
        // Called before the layout because bobOffset also folds the vars[255] counter back into
        // range.
        int bob = bobOffset();

        int bookX = game.screenWidth >> 4;
        int bookY = game.screenHeight >> 3;
        // The screen height minus a quarter and an eighth of it, which is five eighths; 320 gives
        // 200.
        int bookHeight = game.screenHeight - (game.screenHeight >> 2) - (game.screenHeight >> 3);
        int bookWidth = game.screenWidth - (bookX << 1);

        game.renderer.setColor(9743012);
        game.renderer.setPenColor(9743012);
        game.renderer.fillRect(bookX, bookY, bookWidth, bookHeight);

        int frameX = bookX + (bookWidth >> 3);
        int frameY = bookY + game.lineHeight();
        // In mode 9 the label rises by a quarter line, 4 pixels at a line height of 16.
        if (game.vars[146] == 9)
            frameY -= game.lineHeight() >> 2;
        int labelWidth = bookWidth - (bookWidth >> 2);
        int labelHeight = (game.lineHeight() << 1) + (game.lineHeight() >> 1);
        game.renderer.setColor(16777215);
        game.renderer.setPenColor(16777215);
        // Three fills, each one pixel smaller on every side than the one before, leave a
        // two-pixel, two-colour border around the label area.
        game.renderer.fillRect(frameX - 2, frameY - 2, labelWidth + 4, labelHeight + 4);
        game.renderer.setColor(9743012);
        game.renderer.setPenColor(9743012);
        game.renderer.fillRect(frameX - 1, frameY - 1, labelWidth + 2, labelHeight + 2);
        game.renderer.setColor(16706089);
        game.renderer.setPenColor(16706089);
        game.renderer.fillRect(frameX, frameY, labelWidth, labelHeight);
        // bob from bobOffset shifts the side arrows by 0..2 pixels.
        game.renderer.drawAnchored(game.sprites[8], frameX - 2 - bob, frameY + (labelHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
        game.renderer.drawAnchored(game.sprites[5], frameX + 2 + labelWidth + bob, frameY + (labelHeight >> 1), Graphics.VCENTER | Graphics.LEFT);

        // A heading of -1 draws no text; resetLayout and updateHelpBook set vars[120] on every
        // page change.
        if (game.vars[120] != -1)
            game.drawWrappedText(game.vars[120], frameX, frameY + (labelHeight >> 1), labelWidth, labelHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);

        int pageX = bookX;
        int pageY = frameY + labelHeight + (game.lineHeight() << 1);
        int pageWidth = bookWidth;
        // The page ends three line heights above the bottom of the book; the worked example in the
        // method comment gives 200 - 88 - 32 - 16 = 64.
        int pageHeight = bookHeight - (pageY - bookY) - (game.lineHeight() << 1) - game.lineHeight();
        game.renderer.setColor(16706089);
        game.renderer.setPenColor(16706089);
        game.renderer.fillRect(pageX, pageY, pageWidth, pageHeight);
        game.renderer.setColor(2645201);
        game.renderer.setPenColor(2645201);
        // Two-pixel bars at the top and bottom edges of the page, followed by a black line one
        // pixel below it.
        game.renderer.fillRect(pageX, pageY, pageWidth, 2);
        game.renderer.fillRect(pageX, pageY + pageHeight - 2, pageWidth, 2);
        game.renderer.setColor(0);
        game.renderer.drawLine(pageX, pageY + pageHeight, pageWidth + pageX, pageY + pageHeight);

        // The frame is drawn after the fills so it is painted over their edges.
        game.drawFrame(bookX, bookY, bookWidth, bookHeight);

        // Scroll arrows appear only with a page text; page 1 in mode 9 sets vars[196] to -1 and
        // shows fixed texts instead.
        if (game.vars[196] != -1) {

            // The up arrow shows once vars[126] is past 0 and the down arrow while it is below
            // vars[43] - vars[25]; with vars[43] 10 and vars[25] 4 the down arrow goes away at 6.
            if (game.vars[126] != 0)
                game.renderer.drawAnchored(game.sprites[20], game.screenWidth >> 1, pageY - bob, Graphics.BOTTOM | Graphics.HCENTER);
            if (game.vars[126] < game.vars[43] - game.vars[25])
                game.renderer.drawAnchored(game.sprites[9], game.screenWidth >> 1, pageY + pageHeight + bob, Graphics.TOP | Graphics.HCENTER);
        }

        // vars[193] of 0 leaves the page blank.
        if (game.vars[193] != 0) {
            if (game.vars[196] != -1) {
                // The scroll position vars[126] is passed where the other calls pass 0, so only
                // the page text scrolls.
                game.drawWrappedText(game.vars[193], pageX + game.lineHeight(), pageY + (game.lineHeight() >> 1), pageWidth - (game.lineHeight() << 1), pageHeight - game.lineHeight(), game.vars[126], Graphics.TOP | Graphics.LEFT, true, 1);
            } else {
                // With no page text vars[193] holds vars[174], copied by updateHelpBook, and it is
                // drawn unscrolled from the top of the page.
                if (game.vars[174] != -1)
                    game.drawWrappedText(game.vars[193], pageX + game.lineHeight(), pageY + (game.lineHeight() >> 1), pageWidth - (game.lineHeight() << 1), pageHeight - game.lineHeight(), 0, Graphics.TOP | Graphics.LEFT, true, 1);
                // With 3 lines in the first text and a line height of 16, the second text starts 8
                // + 48 + 16 = 72 pixels below pageY: a half-line margin, three full lines, and a
                // half-line gap between each pair of lines.
                if (game.vars[175] != -1) {
                    // Second text goes below the lines taken by the first one.
                    game.drawWrappedText(game.vars[175], pageX + game.lineHeight(),
                            pageY + (game.lineHeight() >> 1)
                                    + game.lineHeight() * game.countLines(game.vars[193], pageWidth - (game.lineHeight() << 1))
                                    + (game.lineHeight() >> 1) * (game.countLines(game.vars[193], pageWidth - (game.lineHeight() << 1)) - 1),
                            pageWidth - (game.lineHeight() << 1), pageHeight - game.lineHeight(), 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Applies the queued commands to the book and then picks the heading and page text for the
     * current page in vars[91]; the queue is not emptied here.
     */
    public void updateHelpBook(int millis) {

        // vars[255] feeds bobOffset, which folds it back into 0..399.
        game.vars[255] += millis;

        for (int i = 0; i < game.vars[239]; i++) {
            switch (game.commands[i]) {
                // Scrolling is kept within 0..vars[43] - vars[25], the same bounds that decide
                // which arrows drawHelpBook() shows.
                case 0:
                    // Command 0 scrolls up and stops at 0; it does nothing on a page without
                    // scrolling text.
                    if (game.vars[196] != -1 && game.vars[126] > 0)
                        game.vars[126]--;
                    break;
                case 1:
                    if (game.vars[196] != -1 && game.vars[126] < game.vars[43] - game.vars[25])
                        game.vars[126]++;
                    break;
                // Previous page with wrap-around. Outside mode 9 pages run 2 to 8 and 2 wraps to
                // 8; in mode 9 they run 0 to 8 and 0 wraps to 8. In both, landing on 4 moves on to
                // 3, so page 4 is stepped over.
                case 2:
                    if (game.vars[146] != 9) {
                        if (game.vars[91] == 2)
                            game.vars[91] = 8;
                        else
                            game.vars[91]--;
                        if (game.vars[91] == 4)
                            game.vars[91] = 3;
                    } else {
                        if (game.vars[91] > 0) {
                            game.vars[91]--;
                            if (game.vars[91] == 4)
                                game.vars[91] = 3;
                        } else {
                            game.vars[91] = 8;
                        }
                    }
                    // Every page change returns the scroll to the top before the new text is laid
                    // out.
                    game.vars[126] = 0;
                    game.refreshLayout();
                    game.flags[81] = true;
                    break;
                // Next page: below 8 it adds one, and reaching 4 jumps to 5; from 8 it wraps to 2
                // outside mode 9 or to 0 in mode 9.
                case 3:
                    if (game.vars[91] < 8) {
                        game.vars[91]++;
                        if (game.vars[91] == 4)
                            game.vars[91] = 5;
                    } else {
                        if (game.vars[146] != 9) {
                            if (game.vars[91] == 8)
                                game.vars[91] = 2;
                        } else {
                            game.vars[91] = 0;
                        }
                    }
                    game.vars[126] = 0;
                    game.refreshLayout();
                    game.flags[81] = true;
                    break;
                // Closing the book: finishAction runs first, then flags[5] is cleared and
                // sprites[74] is swapped to sprites[70], and handleInput runs only after all of
                // these.
                case 5:
                case 7: {
                    game.vars[126] = 0;
                    ActionController.getInstance(game).finishAction();

                    game.flags[5] = false;

                    game.sprites[74] = game.sprites[70];
                    ActionController.getInstance(game).handleInput();
                    break;
                }
                default:
                    break;
            }
        }

        switch (game.vars[91]) {

            // In mode 9 page 0 shows heading 232 with page text 234 + vars[180], for example 236
            // when vars[180] is 2, or 234 when vars[180] is -1. Outside mode 9 this page changes
            // nothing.
            case 0:
                if (game.vars[146] == 9) {
                    game.vars[120] = 232;
                    if (game.vars[180] != -1) {
                        game.vars[196] = 234 + game.vars[180];
                        break;
                    }
                    game.vars[196] = 234;
                }
                break;
            // In mode 9 page 1 has heading 233 and no page text. Without flags[54] the first text
            // is 312, and the second is picked from the first of countA, countB, countC and countD
            // that is 2 or more, giving 316, 314, 315 or 313, or -1 when none is. With flags[54]
            // only 311 is shown.
            case 1:
                if (game.vars[146] == 9) {
                    game.vars[120] = 233;
                    game.vars[196] = -1;
                    if (!game.flags[54]) {
                        game.vars[174] = 312;
                        game.vars[175] = -1;
                        if (game.countA >= 2) {
                            game.vars[175] = 316;
                            break;
                        }
                        if (game.countB >= 2) {
                            game.vars[175] = 314;
                            break;
                        }
                        if (game.countC >= 2) {
                            game.vars[175] = 315;
                            break;
                        }
                        if (game.countD >= 2) {
                            game.vars[175] = 313;
                        }
                        break;
                    }
                    game.vars[174] = 311;
                    game.vars[175] = -1;
                }
                break;
            // Pages 2 to 8 follow one rule, heading 56 + page and page text 63 + page: page 2
            // gives 58 and 65, and page 8 gives 64 and 71.
            case 2:
                game.vars[120] = 58;
                game.vars[196] = 65;
                break;
            case 3:
                game.vars[120] = 59;
                game.vars[196] = 66;
                break;
            case 4:
                game.vars[120] = 60;
                game.vars[196] = 67;
                break;
            case 5:
                game.vars[120] = 61;
                game.vars[196] = 68;
                break;
            case 6:
                game.vars[120] = 62;
                game.vars[196] = 69;
                break;
            case 7:
                game.vars[120] = 63;
                game.vars[196] = 70;
                break;
            case 8:
                game.vars[120] = 64;
                game.vars[196] = 71;
                break;
            default:
                break;
        }

        // vars[193] is the text that drawHelpBook and setText use: the page text, or the fixed
        // first text when there is no page text.
        if (game.vars[196] == -1)
            game.vars[193] = game.vars[174];
        else
            game.vars[193] = game.vars[196];

        // vars[47] and vars[34] are widened only while setText runs, then restored. The restore
        // must stay after the call.
        game.vars[47] += 6;
        game.vars[34] += 2;
        BattleController.getInstance(game).setText(game.vars[193]);
        game.vars[47] -= 6;
        game.vars[34] -= 2;
    }

    /**
     * Folds vars[255] into 0 to 399 and maps it to a bob: 201 to 399 gives 0, 101 to 200 gives 1,
     * and 0 to 100 gives 2. For example 950 becomes 150 and gives 1, and -50 becomes 50 and gives
     * 2. Writing the folded value back keeps the counter from growing without bound.
     */
    public int bobOffset() {
        game.vars[255] = Math.abs(game.vars[255] % 400);
        if (game.vars[255] > 200) {
            return 0;
        } else if (game.vars[255] > 100) {
            return 1;
        }
        return 2;
    }

    /**
     * Gives a byte's 0 to 255 value: -1 becomes 255, -93 becomes 163, and 127 stays 127.
     */
    public int toUnsigned(byte value) {
        return (value < 0) ? value + 256 : value;
    }

    /**
     * Syncs the save header: a status byte at offset 0 and the header fields from offset 4. The
     * order of the sync calls is the byte layout, so saving and loading must make the same calls
     * in the same order.
     */
    public void syncState(boolean saving, boolean keepModes) {
        int value = 0;
        if (!saving) {
            // A load clears flags[38] even when it then finds no saved data.
            game.flags[38] = false;
        }

        // Each call starts a fresh game.sink, so only the values synced in this call end up in its
        // bytes. The helpers also write to the local scratch sink, but only game.sink is copied
        // into the buffer.
        ByteBufferWriter scratch = new ByteBufferWriter();
        ByteStreamReader reader = new ByteStreamReader();
        if (game.sink != null)
            game.sink = null;
        game.sink = new ByteBufferWriter();
        if (saving) {

            // Status 1 marks a save; it is written into saveBuffer[0] only at the end of the
            // method.
            game.saveStatus = 1;
        } else {
            // A load reads all 15000 bytes from the host slots, and a status of 0 returns before
            // any game state is changed.
            game.saveBuffer = readBytes(game.saveBuffer, 15000);
            game.saveStatus = (game.saveBuffer[0]);
            if (game.saveStatus == 0) return;

            // Loading the reader from byte 4 (arguments 4 and 4 + 60) is what switches the sync
            // helpers into read mode; the save path never loads it.
            reader.setDataRange(game.saveBuffer, 4, 4 + 60);
        }

        game.reportProgress(20);
        if (saving) {
            // savedNibble goes in the low four bits and vars[142] in the high four; savedNibble 3
            // and vars[142] 2 give 35.
            value = game.savedNibble + (game.vars[142] << 4);
        }
        // toUnsigned keeps a high nibble of 8 or more from going negative: a stored byte of -93
        // becomes 163, which gives savedNibble 3 and vars[142] 10.
        int packed = toUnsigned(syncByte((byte) value, scratch, reader));
        if (!saving) {
            game.savedNibble = (byte) (packed & 15);
            game.vars[142] = (packed >> 4);
        }

        game.reportProgress(40);
        // Bit 0 holds modeA, bit 1 holds modeB and bit 2 holds flags[37]; modeA 1 with flags[37]
        // set and modeB 0 gives 5.
        byte modeBits = 0;
        if (game.modeA == 1) modeBits |= 1;
        if (game.modeB == 1) modeBits |= 2;
        if (game.flags[37]) modeBits |= 4;
        // On a save without keepModes, both modes are worked out again from vars[146] and
        // flags[54], unless vars[146] is 20, 6, 19, 8 or 15. In those cases the bits collected
        // above are kept.
        if (saving && !keepModes) {
            if (game.vars[146] != 20 && game.vars[146] != 6 && game.vars[146] != 19 && game.vars[146] != 8 && game.vars[146] != 15) {
                int base = 0;
                byte mixed;
                // vars[146] of 9 or 10 gives modeA 1 and any other value gives 0, while flags[54]
                // decides modeB; the game fields are updated along with the bits.
                if (game.vars[146] != 10) {
                    if (game.vars[146] != 9) {
                        game.modeA = 0;
                        mixed = (byte) (base & ~1);
                    } else {
                        game.modeA = 1;
                        mixed = (byte) (base | 1);
                    }
                } else {
                    game.modeA = 1;
                    mixed = (byte) (base | 1);
                }
                if (game.flags[54]) {
                    game.modeB = 1;
                    modeBits = (byte) (mixed | 2);
                } else {
                    modeBits = (byte) (mixed & ~2);
                    game.modeB = 0;
                }
            }
            // Needed because the recomputed modeBits above starts from zero and would otherwise
            // lose the flags[37] bit.
            if (game.flags[37]) modeBits |= 4;
        }

        game.reportProgress(60);
        // On a save this writes and returns modeBits; on a load it returns the stored byte, which
        // the branch below unpacks into the three fields.
        byte restored = syncByte(modeBits, scratch, reader);
        if (!saving) {
            if ((restored & 1) == 1)
                game.modeA = 1;
            else
                game.modeA = 0;
            if ((restored & 2) >> 1 == 1)
                game.modeB = 1;
            else
                game.modeB = 0;
            if ((restored & 4) >> 2 == 1) {
                game.flags[37] = true;
            } else {
                game.flags[37] = false;
            }
        }

        // The best scores pass through an int but are stored back as short, so values outside
        // the short range do not round-trip.
        for (int i = 0; i < game.scores.length; i++) {
            // Each score takes four bytes, so the length of game.scores sets the offset of every
            // header field that follows.
            game.scores[i] = (short) syncInt(game.scores[i], scratch, reader);
        }

        // A full save stores vars[180] without flags[54] or vars[88] with it; with keepModes the
        // current vars[65] is stored as it is.
        if (!keepModes && saving) {
            if (!game.flags[54])
                game.vars[65] = game.vars[180];
            else
                game.vars[65] = game.vars[88];
        }

        // Stored as one byte, so only values from -128 to 127 round-trip; -1 survives.
        game.vars[65] = syncByte((byte) game.vars[65], scratch, reader);
        // The modeB just restored decides where the value goes: modeB 1 puts it in vars[88] and
        // sets vars[180] to -1, and otherwise it goes to both vars[96] and vars[180].
        if (!saving) {
            if (game.modeB == 1) {
                game.vars[88] = game.vars[65];
                game.vars[180] = -1;
            } else {
                game.vars[96] = game.vars[65];
                game.vars[180] = game.vars[65];
            }
        }
        game.reportProgress(80);
        if (saving) {
            // The header is copied in after the status byte at offsets 4 and up; bytes 1 to 3 are
            // not touched here.
            game.saveBuffer[0] = 1;
            byte[] header = game.sink.toByteArray();
            for (int i = 0; i < game.sink.size(); i++) {
                game.saveBuffer[4 + i] = header[i];
            }
            // The whole 15000-byte buffer is written, body included; when syncAll is the caller,
            // the body is replaced by its own write right after.
            writeBytes(game.saveBuffer, 15000);
        } else {
            // Clearing the reader after a load makes a later sync call on it write instead of
            // read.
            reader.clear();
        }
        // GameView reads the two mode bits as syncedModeA and syncedModeB.
        game.syncedModeA = game.modeA;
        game.syncedModeB = game.modeB;

        game.reportProgress(100);
    }

    /**
     * The header comes first through syncState, then the body from byte 64 using a fresh sink.
     * Saving and loading run the same sequence of sync calls, so adding, removing or moving a
     * field changes the format for both directions.
     */
    public void syncAll(boolean saving) {

        // keepModes is false, so a save here also recomputes the mode bits and vars[65].
        syncState(saving, false);
        // A status of 0 means nothing was saved, so the body is not read either.
        if (!saving && game.saveStatus == 0) return;

        ByteBufferWriter scratch = new ByteBufferWriter();
        ByteStreamReader reader = new ByteStreamReader();
        if (game.sink != null)
            game.sink = null;
        game.sink = new ByteBufferWriter();

        if (!saving) {
            // The buffer is read from the host again rather than reused from syncState; the range
            // from 64 with length argument 14936 reaches byte 15000.
            game.saveBuffer = readBytes(game.saveBuffer, 15000);
            reader.setDataRange(game.saveBuffer, 64, 64 + 14936);
        }

        game.reportProgress(0);
        // The units ActionController places and the calendar's week and ticks go through the
        // save's own fields, and come back from them below.
        if (saving) {
            for (int i = 0; i < 512; i++) {
                game.savedKinds[i] = game.unitKinds[i];
                game.savedX[i] = game.unitX[i];
                game.savedY[i] = game.unitY[i];
                game.savedFlags[i] = game.cellFlags[i];
                game.savedHealth[i] = game.unitHealth[i];
            }
            game.savedWeek = game.weekOfMonth;
            game.savedTotalTicks = game.totalTicks;
            game.savedStepTicks = game.stepTicks;
        }
        for (int i = 0; i < 512; i++) {
            // Five ints per unit, so the 512 units take 10240 bytes of the body.
            game.savedKinds[i] = syncInt(game.savedKinds[i], scratch, reader);
            game.savedX[i] = syncInt(game.savedX[i], scratch, reader);
            game.savedY[i] = syncInt(game.savedY[i], scratch, reader);
            game.savedFlags[i] = syncInt(game.savedFlags[i], scratch, reader);
            game.savedHealth[i] = syncInt(game.savedHealth[i], scratch, reader);
        }

        for (int i = 0; i < game.extra.length; i++) {
            game.extra[i] = syncInt(game.extra[i], scratch, reader);
        }

        // These single vars are synced in this fixed order, which is not index order; the sequence
        // itself is the file layout.
        game.vars[0X32] = syncInt(game.vars[0X32], scratch, reader);
        game.vars[0X30] = syncInt(game.vars[0X30], scratch, reader);
        game.vars[0X98] = syncInt(game.vars[0X98], scratch, reader);
        game.vars[0XAA] = syncInt(game.vars[0XAA], scratch, reader);
        game.vars[0XAC] = syncInt(game.vars[0XAC], scratch, reader);
        game.vars[0X1F] = syncInt(game.vars[0X1F], scratch, reader);

        game.reportProgress(25);

        game.vars[0XE0] = syncInt(game.vars[0XE0], scratch, reader);
        game.vars[0X63] = syncInt(game.vars[0X63], scratch, reader);
        game.vars[0XB0] = syncInt(game.vars[0XB0], scratch, reader);
        game.vars[0XDE] = syncInt(game.vars[0XDE], scratch, reader);
        game.vars[0XB9] = syncInt(game.vars[0XB9], scratch, reader);
        game.vars[0XBB] = syncInt(game.vars[0XBB], scratch, reader);
        game.vars[0XBE] = syncInt(game.vars[0XBE], scratch, reader);
        game.vars[0XB6] = syncInt(game.vars[0XB6], scratch, reader);
        game.vars[0X7F] = syncInt(game.vars[0X7F], scratch, reader);
        game.vars[0XF5] = syncInt(game.vars[0XF5], scratch, reader);
        game.vars[0XED] = syncInt(game.vars[0XED], scratch, reader);

        game.savedWeek = syncInt(game.savedWeek, scratch, reader);
        // The (int) cast keeps only the low 32 bits of the tick count, and that is all that comes
        // back on load; savedStepTicks below is handled the same way.
        game.savedTotalTicks = syncInt((int) game.savedTotalTicks, scratch, reader);
        game.vars[0XB1] = syncInt(game.vars[0XB1], scratch, reader);
        game.vars[0X95] = syncInt(game.vars[0X95], scratch, reader);
        game.vars[0XB2] = syncInt(game.vars[0XB2], scratch, reader);
        game.savedStepTicks = syncInt((int) game.savedStepTicks, scratch, reader);
        game.vars[0X73] = syncInt(game.vars[0X73], scratch, reader);
        game.vars[0X68] = syncInt(game.vars[0X68], scratch, reader);
        game.vars[0X80] = syncInt(game.vars[0X80], scratch, reader);
        game.vars[0X67] = syncInt(game.vars[0X67], scratch, reader);
        game.vars[0XF2] = syncInt(game.vars[0XF2], scratch, reader);
        game.vars[0X6A] = syncInt(game.vars[0X6A], scratch, reader);
        game.vars[0XFC] = syncInt(game.vars[0XFC], scratch, reader);
        game.vars[0XCF] = syncInt(game.vars[0XCF], scratch, reader);

        game.vars[0X3E] = syncInt(game.vars[0X3E], scratch, reader);
        game.vars[0XAD] = syncInt(game.vars[0XAD], scratch, reader);
        game.vars[0X79] = syncInt(game.vars[0X79], scratch, reader);
        game.vars[0X2D] = syncInt(game.vars[0X2D], scratch, reader);
        game.vars[0X85] = syncInt(game.vars[0X85], scratch, reader);
        game.vars[0X66] = syncInt(game.vars[0X66], scratch, reader);
        game.vars[0X6B] = syncInt(game.vars[0X6B], scratch, reader);
        game.flags[0X4A] = syncBoolean(game.flags[0X4A], scratch, reader);
        game.flags[0X13] = syncBoolean(game.flags[0X13], scratch, reader);
        game.vars[64] = syncInt(game.vars[64], scratch, reader);
        game.vars[28] = syncInt(game.vars[28], scratch, reader);
        game.vars[208] = syncInt(game.vars[208], scratch, reader);

        for (int i = 0; i < game.slotsA.length; i++) {
            game.slotsA[i] = syncInt(game.slotsA[i], scratch, reader);
        }

        for (int i = 0; i < game.freezeTimers.length; i++) {
            game.freezeTimers[i] = syncInt(game.freezeTimers[i], scratch, reader);
        }

        for (int i = 0; i < game.tableD.length; i++) {
            game.tableD[i] = syncInt(game.tableD[i], scratch, reader);
        }

        for (int i = 0; i < game.slotsB.length; i++) {
            game.slotsB[i] = syncInt(game.slotsB[i], scratch, reader);
        }

        for (int i = 0; i < game.slotsC.length; i++) {
            game.slotsC[i] = syncInt(game.slotsC[i], scratch, reader);
        }

        for (int i = 0; i < game.slotsD.length; i++) {
            game.slotsD[i] = syncInt(game.slotsD[i], scratch, reader);
        }

        for (int i = 0; i < game.slotsE.length; i++) {
            game.slotsE[i] = syncInt(game.slotsE[i], scratch, reader);
        }

        for (int i = 0; i < game.statusFlags.length; i++) {
            // Each status flag is stored as a four-byte int but cast back to a byte on load.
            game.statusFlags[i] = (byte) syncInt(game.statusFlags[i], scratch, reader);
        }
        game.reportProgress(50);
        game.levelCount = syncInt(game.levelCount, scratch, reader);

        for (int i = 0; i < game.ordersF.length; i++) {
            game.ordersF[i] = syncInt(game.ordersF[i], scratch, reader);
        }
        game.bonusA = syncInt(game.bonusA, scratch, reader);
        game.vars[0XFE] = syncInt(game.vars[0XFE], scratch, reader);
        for (int i = 0; i < game.ordersA.length; i++) {
            game.ordersA[i] = syncInt(game.ordersA[i], scratch, reader);
        }

        for (int i = 0; i < game.ordersB.length; i++) {
            game.ordersB[i] = syncInt(game.ordersB[i], scratch, reader);
        }

        game.bonusB = syncInt(game.bonusB, scratch, reader);
        game.vars[0X100] = syncInt(game.vars[0X100], scratch, reader);

        for (int i = 0; i < game.ordersC.length; i++) {
            game.ordersC[i] = syncInt(game.ordersC[i], scratch, reader);
        }

        for (int i = 0; i < game.ordersD.length; i++) {
            game.ordersD[i] = syncInt(game.ordersD[i], scratch, reader);
        }

        game.bonusC = syncInt(game.bonusC, scratch, reader);
        game.vars[0X10] = syncInt(game.vars[0X10], scratch, reader);

        for (int i = 0; i < game.ordersE.length; i++) {
            game.ordersE[i] = syncInt(game.ordersE[i], scratch, reader);
        }
        game.bonusD = syncInt(game.bonusD, scratch, reader);
        game.bonusE = syncInt(game.bonusE, scratch, reader);
        game.balance = syncInt(game.balance, scratch, reader);

        game.reportProgress(75);

        // Counts the tile records written during a save.
        int recordCount = 0;
        if (!saving) {
            for (int i = 0; i < 512; i++) {
                // The int mirrors are cast back to bytes for kinds, positions and cell flags,
                // while health is copied as an int.
                game.unitKinds[i] = (byte) game.savedKinds[i];
                game.unitX[i] = (byte) game.savedX[i];
                game.unitY[i] = (byte) game.savedY[i];
                game.cellFlags[i] = (byte) game.savedFlags[i];
                game.unitHealth[i] = game.savedHealth[i];
            }
            game.weekOfMonth = game.savedWeek;
            game.totalTicks = game.savedTotalTicks;
            game.stepTicks = game.savedStepTicks;
            // A fresh table of mapWidth * mapHeight entries, so any cell without a record stays 0.
            game.savedTiles = new short[game.mapWidth * game.mapHeight];
            // Tile records are (tile, row, column) until a -1 terminator.
            int tile = 0;
            // Each record is one int and two bytes, in the same order the save writes them; the
            // loop ends at a -1 tile.
            while ((tile = syncInt(tile, scratch, reader)) != -1) {
                byte x = syncByte((byte) tile, scratch, reader);
                byte y = syncByte((byte) tile, scratch, reader);
                // A negative coordinate also ends the loop, so the index never goes below the
                // start of the table.
                if (x < 0)
                    break;
                if (y < 0) break;
                // The table is row-major: row x, column y lands at x * mapWidth + y.
                game.savedTiles[x * game.mapWidth +
                        y] = (short) tile;
            }

            // ActionController.update runs only after the units, calendar and tiles are back in
            // place.
            if (!saving) ActionController.getInstance(game).update();
            reader.clear();
        } else {
            // The save scans rows, then columns, and writes at most one record per cell. It writes
            // the base tile if it is a path or stall tile, otherwise the tile under it if
            // that is.
            for (int x = 0; x < game.mapHeight; x++) {
                for (int y = 0; y < game.mapWidth; y++) {
                    // x runs over mapHeight and y over mapWidth, matching the x * mapWidth + y
                    // index used on load: with mapWidth 20, row 3 and column 5 land at 65.
                    short tile = ActionController.getInstance(game).getTile(x, y);
                    if ((ActionController.getInstance(game).isPathTile(tile)) || (ActionController.getInstance(game).isStallTile(tile))) {
                        syncInt(tile, scratch, reader);
                        // Coordinates go into single bytes, so they must stay within 0 to 127 to
                        // read back, since a negative byte ends the load loop.
                        syncByte((byte) x, scratch, reader);
                        syncByte((byte) y, scratch, reader);
                        recordCount++;
                        continue;
                    }

                    tile = ActionController.getInstance(game).getUnderTile(x, y);
                    if ((ActionController.getInstance(game).isPathTile(tile)) || (ActionController.getInstance(game).isStallTile(tile))) {
                        syncInt(tile, scratch, reader);
                        syncByte((byte) x, scratch, reader);
                        syncByte((byte) y, scratch, reader);
                        recordCount++;
                    }
                }
            }

            // Terminator for the record list, written as an int to match the load loop's -1 check.
            syncInt(-1, scratch, reader);
            byte[] bytes = game.sink.toByteArray();
            // Zeroing the body first keeps bytes from a longer earlier save from staying after the
            // new end.
            for (int i = 64; i < 15000; i++) {
                game.saveBuffer[i] = 0;
            }
            for (int i = 0; i < game.sink.size(); i++) {
                game.saveBuffer[64 + i] = bytes[i];
            }
            writeBytes(game.saveBuffer, 15000);
            game.reportProgress(100);
        }
    }

    /**
     * Reads when the reader has data and writes otherwise. The save path relies on an unloaded
     * reader returning null from getText, so the same call sequence serves both directions.
     */
    public byte syncByte(byte value, ByteBufferWriter scratch, ByteStreamReader reader) {
        if (reader.getText() != null)
            return reader.readByte();
        else {
            scratch.writeByte(value);
            game.sink.writeByte(value);
            return value;
        }
    }

    /**
     * Same read-or-write switch as syncByte, for four-byte ints; syncBoolean below follows the
     * same pattern.
     */
    public int syncInt(int value, ByteBufferWriter scratch, ByteStreamReader reader) {
        if (reader.getText() != null)
            return reader.readIntBE();
        else {
            scratch.writeInt(value);
            game.sink.writeInt(value);
            return value;
        }
    }

    public boolean syncBoolean(boolean value, ByteBufferWriter scratch, ByteStreamReader reader) {
        if (reader.getText() != null)
            return reader.readBoolean();
        else {
            scratch.writeBoolean(value);
            game.sink.writeBoolean(value);
            return value;
        }
    }

    /**
     * Sets up a type 1 list cell when its scene opens.
     */
    public void enterList(short[] cell) {

        // currentScript[vars[95]] is this same cell, because setScreen sets vars[95] to the cell's
        // index before calling enterCell. A row of 11 shorts gives (11 - 2) / 3 = 3.
        game.vars[10] = game.currentScript[game.vars[95]].length - 2;
        game.vars[10] /= 3;

        // flags[5] is false in scene 0 unless vars[111] is 2, and false in scene 1 when
        // savedNibble is not -1 and vars[111] is 0; every other case sets it true.
        if ((game.sceneId == 0) && (game.vars[111] != 2)) {
            game.flags[5] = false;
        } else if ((game.sceneId == 1) && (game.savedNibble != -1)) {
            if (game.vars[111] == 0)
                game.flags[5] = false;
            else
                game.flags[5] = true;
        } else
            game.flags[5] = true;

        // In scene 0 with context 2, a cell[1] of 3 or 4 pauses through ActionHandler.
        if ((game.sceneId == 0) && (game.vars[111] == 2) && ((cell[1] == 3) || (cell[1] == 4)))
            ActionHandler.getInstance(game).pause();


        // For scene 1 in context 0 or 2 and for scene 6 in context 1, cell[1] is set in the script
        // array itself: 0 with flags[37] set, 1 without it.
        if (((game.sceneId == 1) && (game.vars[111] == 0)) || ((game.sceneId == 6) && (game.vars[111] == 1)) || ((game.sceneId == 1) && (game.vars[111] == 2))) {
            if (game.flags[37])
                cell[1] = 0;
            else
                cell[1] = 1;
        }

        // flags[42] is cleared only for scene 1 in context 0.
        if ((game.sceneId == 1) && (game.vars[111] == 0))
            game.flags[42] = false;
        else
            game.flags[42] = true;

        game.flags[57] = true;
        game.vars[191] = -1;

        // flags[0] is used up once: it is cleared before the single stepList(cell, -1, 0) call.
        if (game.flags[0]) {
            game.flags[0] = false;
            ActionHandler2.getInstance(game).stepList(cell, -1, 0);
        }

        // The whole screen is invalidated after the list is set up.
        GameEngine.getInstance(game).invalidate(0, 0, game.screenWidth, game.screenHeight);
    }

    public void enterFreePlayList(short[] cell) {

        game.flags[5] = true;

        game.vars[10] = game.currentScript[game.vars[95]].length - 2;
        game.vars[10] /= 3;

        // Steps the list once with dx 1 when modeA is 0, or when modeA is 1 and modeB is 0, but
        // only in scene 2 with cell[1] at 0.
        if (((game.modeA == 1) && (game.modeB == 0)) || (game.modeA == 0)) {
            if ((game.sceneId == 2) && (cell[1] == 0)) {
                ActionHandler2.getInstance(game).stepFreePlayList(cell, 1, 0);
            }
        }

        game.flags[57] = true;

        game.flags[42] = true;
        game.vars[191] = -1;
    }

    public void enterLevelList(short[] cell) {

        game.flags[5] = true;

        game.vars[10] = game.currentScript[game.vars[95]].length - 2;
        game.vars[10] /= 3;

        // Steps the level list once with dx 1 when modeA is 0 or both modes are 1, and only in
        // scene 1 with cell[1] at 0.
        if ((((game.modeA == 1) && (game.modeB == 1)) || (game.modeA == 0)) && (game.sceneId == 1) && (cell[1] == 0))
            ActionHandler2.getInstance(game).stepLevelList(cell, 1, 0);

        game.flags[57] = true;

        game.flags[42] = true;
        game.vars[191] = -1;
    }

    public void enterText(short[] cell) {

        game.vars[143] = 0;

        game.flags[57] = true;

        // Entry cell[1] starts at index cell[1] * 3 + 2, and its first short is the text id;
        // cell[1] of 1 reads cell[5].
        game.vars[83] = cell[cell[1] * 3 + 2];
        game.vars[193] = game.vars[83];
        // At 240x320 the box is 170 wide and 100 high, at x (240 - 180) / 2 + 4 = 34 and y 320 -
        // 133 = 187.
        game.vars[47] = game.screenWidth * 3 / 4 - 10;
        game.vars[34] = 100;
        game.vars[76] = (game.screenWidth - game.screenWidth * 3 / 4) / 2 + 4;
        game.vars[77] = game.screenHeight - 13 - 120 - 4 + 4;
        game.vars[47] += 6;
        game.vars[34] += 2;
        BattleController.getInstance(game).setText(game.vars[193]);
        game.vars[47] -= 6;
        game.vars[34] -= 2;
        // The smaller of (height - 59) / 22 and 10: a height of 320 gives 261 / 22 = 11, capped to
        // 10, and a height of 208 gives 6.
        game.vars[108] = ((game.screenHeight - 44 - 15) / 22 < 10) ? ((game.screenHeight - 44 - 15) / 22) : 10;

        // flags[42] is cleared only at cell[1] 0 in scene 3 with context 1, or in scene 6 or 8
        // with context 2; every other case sets it.
        if ((game.sceneId == 3) && (game.vars[111] == 1) && (cell[1] == 0))
            game.flags[42] = false;
        else if ((game.sceneId == 6) && (game.vars[111] == 2) && (cell[1] == 0))
            game.flags[42] = false;
        else if ((game.sceneId == 8) && (game.vars[111] == 2) && (cell[1] == 0))
            game.flags[42] = false;
        else if (game.sceneId == 8) {
            game.flags[42] = true;
        } else
            game.flags[42] = true;

        game.flags[5] = false;

        // With modeA 0 and context 1, scenes 3 and 4 at cell[1] 0 run the action code stored two
        // shorts after the text id, cell[4] for entry 0.
        if (game.modeA == 0) {
            if ((game.vars[111] == 1) && (((game.sceneId == 4) && (cell[1] == 0)) || ((game.sceneId == 3) && (cell[1] == 0))))
                runAction(cell[cell[1] * 3 + 2 + 2]);
        }

    }

    /**
     * flags[5] ends up false either way, because enterText also clears it.
     */
    public void enterOtherText(short[] cell) {

        game.flags[5] = false;

        enterText(cell);
    }

    /**
     * Negative ids other than -1 only set vars[146] to 666 and leave the scene as it is.
     */
    public void setScreen(int sceneId) {
        if (sceneId < 0) {
            if (sceneId != -1) {
                game.vars[146] = 666;
                return;
            }
            // -1 steps back through the scene history ring.
            if (game.stackTop < 0) return;

            // Going back clears the current slot and steps back one, with 0 wrapping to 7. If that
            // slot holds -1 the history is dropped and the scene stays; otherwise that scene
            // reopens. With stackTop 2 and the stack starting 0, 1, 5, slot 2 is cleared and scene
            // 1 reopens.
            game.stack[game.stackTop] = -1;
            if (game.stackTop == 0)
                game.stackTop = 7;
            else
                game.stackTop--;
            if (game.stack[game.stackTop] == -1) {

                game.stackTop = -1;
                return;
            }
            sceneId = game.stack[game.stackTop];
        } else {
            // Scene 0 restarts the history at slot 0. Other scenes advance the top and wrap to 0
            // at stack.length, so the oldest entries get overwritten.
            if (sceneId == 0)
                game.stackTop = 0;
            else if (++game.stackTop == game.stack.length)
                game.stackTop = 0;

            game.stack[game.stackTop] = (short) sceneId;
        }

        game.currentScript = game.scriptTable[sceneId];

        // vars[134] keeps the scene being left.
        game.vars[134] = game.sceneId;

        game.sceneId = sceneId;

        // Cells are entered in script order, and vars[95] holds the index of the cell being
        // entered so the enter methods can find its row; it is set to -1 afterwards.
        for (int i = 0; i < game.currentScript.length; i++) {

            game.vars[95] = i;

            enterCell(game.currentScript[i]);
        }

        game.vars[95] = -1;

        game.phase = 1;
    }

    /**
     * Each tick only processes the command queue.
     */
    void tick(long millis) {
        processCommands();
    }

    /**
     * The target is cleared once, then cells are drawn in script order, so later cells paint over
     * earlier ones.
     */
    void drawScene() {

        GameView.getInstance(game).clearTarget();

        for (int i = 0; i < game.currentScript.length; i++) {
            drawCell(game.currentScript[i]);
        }
    }

    /**
     * choose, back and chooseBySoftKey set vars[239] to 0, which ends the loop, so commands queued after
     * them are dropped.
     */
    public void processCommands() {
        // Commands 0 to 3 move by (-1, 0), (1, 0), (0, -1) and (0, 1); the if chain is not
        // exclusive, but each command value matches only one test.
        for (int i = 0; i < game.vars[239]; i++) {
            int command = game.commands[i];
            if (command == 0)
                ActionHandler2.getInstance(game).move(-1, 0);
            if (command == 1)
                ActionHandler2.getInstance(game).move(1, 0);
            if (command == 2)
                ActionHandler2.getInstance(game).move(0, -1);
            if (command == 3)
                ActionHandler2.getInstance(game).move(0, 1);
            if (command == 4) {
                ActionHandler2.getInstance(game).choose();

                game.vars[239] = 0;
            }

            if (command == 5) {
                ActionHandler2.getInstance(game).back();
                game.vars[239] = 0;
            }
            if (command == 7) {
                ActionHandler2.getInstance(game).chooseBySoftKey();
                game.vars[239] = 0;
            }
        }
        // Emptying the queue here means each queued command is processed once by this pass.
        game.vars[239] = 0;
    }

    /**
     * Cell types 1 and 2 share a list drawer, 3, 9 and 10 draw a text box, and other types draw
     * nothing.
     */
    public void drawCell(short[] cell) {
        switch (cell[0]) {
            case 0:
                GameView.getInstance(game).drawHeader(cell);
                break;
            case 1:
                GameView.getInstance(game).drawItemList(cell);
                break;
            case 2:
                GameView.getInstance(game).drawItemList(cell);
                break;
            case 3:
                GameView.getInstance(game).drawTextBox(cell);
                break;
            case 4:
                GameView.getInstance(game).drawLevelList(cell);
                break;
            case 6:
                GameView.getInstance(game).drawCornerLabel(cell);
                break;
            case 7:
                GameView.getInstance(game).drawRecords(cell);
                break;
            case 8:
                GameView.getInstance(game).drawScore(cell);
                break;
            case 9:
                GameView.getInstance(game).drawTextBox(cell);
                break;
            case 10:
                GameView.getInstance(game).drawTextBox(cell);
                break;
        }

    }

    /**
     * Types 3, 6 and 7 go straight to enterText and types 9 and 10 go through enterOtherText;
     * types 0 and 8, and any type without a case, need no setup.
     */
    public void enterCell(short[] cell) {
        switch (cell[0]) {
            case 0:
                break;
            case 1:
                enterList(cell);
                break;
            case 2:
                enterFreePlayList(cell);
                break;
            case 3:
                enterText(cell);
                break;
            case 4:
                enterLevelList(cell);
                break;
            case 6:
                enterText(cell);
                break;
            case 7:
                enterText(cell);
                break;
            case 8:
                break;
            case 9:
                enterOtherText(cell);
                break;
            case 10:
                enterOtherText(cell);
                break;
        }
    }

    /**
     * Types 1 and 4 share chooseEntry and types 3, 9 and 10 share goToTarget; the other types
     * ignore a choice.
     */
    public void chooseCell(short[] cell) {
        switch (cell[0]) {
            case 0:
                break;
            case 1:
                ActionHandler2.getInstance(game).chooseEntry(cell);
                break;
            case 2:
                ActionHandler2.getInstance(game).chooseFreePlayEntry(cell);
                break;
            case 3:
                ActionHandler2.getInstance(game).goToTarget(cell);
                break;
            case 4:
                ActionHandler2.getInstance(game).chooseEntry(cell);
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                break;
            case 9:
                ActionHandler2.getInstance(game).goToTarget(cell);
                break;
            case 10:
                ActionHandler2.getInstance(game).goToTarget(cell);
                break;
        }
    }

    /**
     * Types 3, 7, 9 and 10 share stepScroll, and types with no case do nothing.
     */
    public void moveInCell(short[] cell, int dx, int dy) {
        switch (cell[0]) {
            case 0:
                break;
            case 1:
                ActionHandler2.getInstance(game).stepList(cell, dx, dy);
                break;
            case 2:
                ActionHandler2.getInstance(game).stepFreePlayList(cell, dx, dy);
                break;
            case 3:
                ActionHandler2.getInstance(game).stepScroll(cell, dx, dy);
                break;
            case 4:
                ActionHandler2.getInstance(game).stepLevelList(cell, dx, dy);
                break;
            case 6:
                break;
            case 7:
                ActionHandler2.getInstance(game).stepScroll(cell, dx, dy);
                break;
            case 8:
                break;
            case 9:
                ActionHandler2.getInstance(game).stepScroll(cell, dx, dy);
                break;
            case 10:
                ActionHandler2.getInstance(game).stepScroll(cell, dx, dy);
                break;
        }
    }

    /**
     * Codes without a case, such as 9, do nothing. Code 2 starts the level game.selected cast to a
     * byte, and code 3 passes -1 instead.
     */
    public void runAction(int code) {
        switch (code) {
            case 0:
                ActionHandler.getInstance(game).setSound(true);
                break;
            case 1:
                ActionHandler.getInstance(game).setSound(false);
                break;
            case 2:
                ActionHandler.getInstance(game).startLevel((byte) game.selected);
                break;
            case 3:
                ActionHandler.getInstance(game).startLevel((byte) -1);
                break;
            case 4:
                game.openMenu();
                break;
            case 5:
                ActionHandler.getInstance(game).resume();
                break;
            case 6:
                ActionHandler.getInstance(game).playTone();
                break;
            case 7:
                ActionHandler.getInstance(game).pause();
                break;
            case 8:
                ActionHandler.getInstance(game).restoreState();
                break;
            case 10:
                ActionHandler.getInstance(game).saveGame();
                break;
            case 11:
                ActionHandler.getInstance(game).openAbout();
                break;
            case 12:
                ActionHandler.getInstance(game).openHelpBook();
                break;
        }
    }

    /**
     * Context 0 opens scene 1. Any other context opens scene 0, which also resets the history.
     */
    public void startMenu(int context) {
        // Resets selection and input state before the first scene opens: selected, vars[36] and
        // lastKey go to -1, and vars[111] takes the context that the enter methods test.
        game.vars[143] = 0;
        game.vars[86] = 1;
        game.selected = -1;
        game.vars[36] = -1;
        game.lastKey = -1;
        game.dotText = game.encodeText(".");
        game.flags[15] = false;
        game.vars[17] = 0;
        game.flags[25] = false;
        game.vars[110] = 0;
        game.flags[24] = false;
        game.vars[111] = context;
        // enterScreen runs before setScreen, so the enter methods run with the screen already
        // entered.
        game.enterScreen(context);
        if (context == 0) {
            setScreen(1);
        } else {
            setScreen(0);
        }
    }

    /**
     * Advances the counter that bobOffset folds; delta is cut down to an int before it is added.
     */
    public void addTime(long delta) {
        game.vars[255] += (int) delta;
    }

    /**
     * Remaps sprites 44 and 13, then clears flags[7] so the next drawMessage starts with the
     * slide-in panel.
     */
    public void initButtons() {

        game.sprites[44] = game.remapSprite(game.sprites[44],
                (short) 24320, (byte) -1, game.palette);

        game.sprites[13] = game.remapSprite(game.sprites[13],
                (short) 24323, (byte) -1, game.palette);
        game.flags[7] = false;
    }

    /**
     * Only delegates to drawMessage.
     */
    void paintMessage() {
        drawMessage();
    }

    /**
     * Uses vars[236] modulo 500 as a slide timer and writes the result into vars[255], the slot
     * bobOffset also uses. At a width of 240: 350 gives 0 and sets flags[7], 250 gives 80, 150
     * gives 160 and 50 gives 240.
     */
    public int slideOffset() {
        game.vars[255] = Math.abs(game.vars[236] % 500);
        // updateMessage adds to vars[236], so the offset steps down from full width to 0 as the
        // timer passes 100, 200 and 300, and flags[7] is set from then on.
        if (game.vars[255] > 300) {
            game.flags[7] = true;
            return 0;
        } else if (game.vars[255] > 200) {
            return (game.screenWidth * 1 / 3);
        } else if (game.vars[255] > 100) {
            return (game.screenWidth * 2 / 3);
        }
        return game.screenWidth;
    }

    /**
     * Until flags[7] is set, the panel is drawn shifted right by slideOffset, so it slides in. After
     * that, the full message box is drawn at the position set by layoutMessage.
     */
    public void drawMessage() {

        int slide = slideOffset();

        if (!game.flags[7]) {

            game.renderer.setColor(16706089);
            game.renderer.setPenColor(16706089);
            // At width 240 the panel fill is 226 wide at x 7 + slide and y height - 64, inside a
            // frame 232 wide at x 4 + slide and y height - 67.
            game.renderer.fillRect(((game.screenWidth - (game.screenWidth - 8)) / 2) + 3 + slide, game.screenHeight - 52 - 15 + 3, game.screenWidth - 8 - 6, 46);
            game.drawFrame(((game.screenWidth - (game.screenWidth - 8)) / 2) + slide, game.screenHeight - 52 - 15, game.screenWidth - 8, 52);

            // In mode 9 the area above the footer, less 24 more pixels, is invalidated on every
            // frame of the slide.
            if (game.vars[146] == 9) {

                GameEngine.getInstance(game).invalidate(0, 0, game.screenWidth, game.screenHeight - 15 - 24);
            }
        } else {

            // Half the width of sprites[20] sets how far right of the text box both arrows sit.
            int extraLeftSpace = game.sprites[20].width() >> 1;

            game.renderer.setColor(16706089);
            game.renderer.setPenColor(16706089);

            // The box uses the y and height that layoutMessage stores in vars[77] and vars[34].
            game.renderer.fillRect(7, game.vars[77], game.screenWidth - 8 - 3, game.vars[34]);
            game.drawFrame(4, game.vars[77] - 3, game.screenWidth - 8, game.vars[34] + 6);

            int boxWidth = game.vars[47];

            // The arrows shift by slide / 50 as the timer cycles: slides of 80, 160 and 240 move
            // them by 1, 3 and 4 pixels, and 0 leaves them in place.
            if (game.vars[66] != 0)
                game.renderer.drawAnchored(game.sprites[20], game.vars[47] + 6 + extraLeftSpace, game.vars[77] + slide / 50, Graphics.TOP | Graphics.LEFT);

            if (game.vars[66] < game.vars[43] - game.vars[25])
                game.renderer.drawAnchored(game.sprites[9], game.vars[47] + 6 + extraLeftSpace, game.vars[77] + game.vars[34] - slide / 50, Graphics.BOTTOM | Graphics.LEFT);

            game.drawWrappedText(game.vars[193], game.vars[76], game.vars[77] + 2, boxWidth, game.vars[34], game.vars[66], Graphics.TOP | Graphics.LEFT, true);

        }

        // sprites[74] is cleared on each draw unless text 139 is showing; updateMessage sets it to
        // sprites[40] again at the start of each update.
        if (game.vars[193] != 139) game.sprites[74] = null;

        game.renderer.setClip(0, 0, game.screenWidth, game.screenHeight);

    }

    public void layoutMessage() {
        // At width 240 this gives a text width of 195, a height of 80 at line height 16, x 11 and,
        // at height 320, y 320 - 80 - 17 - 3 = 220.
        game.vars[47] = game.screenWidth - (game.screenWidth >> 3) - (game.screenWidth >> 4);
        game.vars[34] = (game.lineHeight() << 2) + game.lineHeight();
        // The scroll position starts at the top for each new layout.
        game.vars[66] = 0;
        game.vars[76] = (((game.screenWidth - (game.screenWidth - 8)) / 2)) + 3 + 4;
        game.vars[77] = game.screenHeight - game.vars[34] - 15 - 2;
        game.vars[77] -= 3;
        // setText runs here with vars[47] and vars[34] as they are, unlike the temporarily widened
        // calls in updateHelpBook and enterText.
        BattleController.getInstance(game).setText(game.vars[193]);
    }

    public void updateMessage(int delta) {

        game.sprites[74] = game.sprites[40];

        game.vars[236] += delta;
        // Whenever vars[43] is not above vars[25], flags[38] is cleared and the footer label
        // becomes 84, unless it is 121.
        if ((game.vars[43] <= game.vars[25]) && (game.vars[36] != 121)) {
            game.flags[38] = false;

            game.vars[36] = 84;
        }
        for (int i = 0; i < game.vars[239]; i++) {
            switch (game.commands[i]) {
                case 0:
                    // Command 0 scrolls up and stops at 0.
                    if (game.vars[66] != 0)
                        game.vars[66]--;
                    break;
                case 1:
                    // Command 1 scrolls down to vars[43] - vars[25]; reaching that end clears
                    // flags[38] and sets the same label 84 as above.
                    if (game.vars[66] < game.vars[43] - game.vars[25]) {
                        game.vars[66]++;
                    }

                    if ((game.vars[66] >= game.vars[43] - game.vars[25])) {
                        game.flags[38] = false;
                        if (game.vars[36] != 121)
                            game.vars[36] = 84;
                    }
                    break;
                case 4:
                case 7:
                    // Command 7 forces the timer past 1500 so the message closes at once, while
                    // command 4 closes it only after the timer has passed 1500.
                    if (game.commands[i] == 7) {
                        game.flags[38] = false;
                        game.vars[236] = 1501;
                    }

                    if (game.vars[236] > 1500) {
                        // playSound(6002) is skipped for vars[193] in 166..175 and 163.
                        if ((game.vars[193] >= 166 && game.vars[193] <= 175) || (game.vars[193] == 163)) {

                        } else
                            playSound(6002);

                        // With flags[38] set and vars[180] not -1, the message stays open.
                        if ((game.flags[38]) && (game.vars[180] != -1)) {

                        } else {

                            // Closing resets the slide timer and flags[7] so the next message
                            // slides in again, and vars[20] becomes the footer label.
                            game.vars[236] = 0;
                            game.flags[7] = false;
                            game.flags[40] = false;
                            game.vars[36] = game.vars[20];
                            if (game.vars[146] == 9) {
                                GameView.getInstance(game).commitTarget();

                                GameEngine.getInstance(game).invalidate(0, 0, game.screenWidth, game.screenHeight);
                                if (game.roundCounter == 0) {
                                    game.sprites[74] = game.sprites[70];
                                }
                            } else {
                                game.sprites[74] = game.sprites[70];
                            }

                            if (game.flags[78]) {
                                game.flags[79] = true;
                            }

                            // Unlike the same check in case 5 below, this one also zeroes timerB.
                            if (game.vars[193] == 235) {
                                game.timerA = 0L;
                                game.timerB = 0L;
                                game.flags[52] = true;
                            }

                            // showNextMessage runs after every reset, so the next message starts
                            // from cleared state.
                            game.showNextMessage();

                            if (game.vars[146] == 9) {
                                ActionController.getInstance(game).refresh();
                            }
                        }
                    }
                    break;
                case 5:
                    // Command 5 plays 6003 and closes at once, without the timer, but only when
                    // text 139 is showing; showNextMessage runs in either case.
                    playSound(6003);
                    if (game.vars[193] == 139) {
                        game.vars[236] = 0;
                        game.flags[7] = false;
                        game.flags[40] = false;
                        game.vars[36] = game.vars[20];
                        // Here commitTarget runs outside the mode 9 check, unlike the close path
                        // in case 4.
                        GameView.getInstance(game).commitTarget();
                        if (game.vars[146] == 9) {
                            GameEngine.getInstance(game).invalidate(0, 0, game.screenWidth, game.screenHeight);
                            if (game.roundCounter == 0) {
                                game.sprites[74] = game.sprites[70];
                            }
                        } else {
                            game.sprites[74] = game.sprites[70];
                        }

                        if (game.flags[78]) {
                            game.flags[79] = true;
                        }

                        if (game.vars[193] == 235) {
                            game.timerA = 0L;
                            game.flags[52] = true;
                        }

                        if (game.vars[146] == 9) {
                            ActionController.getInstance(game).refresh();
                        }
                    }
                    game.showNextMessage();
                    break;
                default:
                    break;
            }

        }
    }

    public void initSprites() {

        // drawFrame() draws sprites 10 and 7 at the two ends of both header boxes.
        game.sprites[10] = new Sprite2(game.host, game);
        game.sprites[7] = new Sprite2(game.host, game);

        game.sprites[10].loadImage("UPHL");
        game.sprites[7].loadImage("UPHR");

        // Each remap gets its own id and the shared palette. drawFrame() uses sprites 19, 26, 15,
        // 30, 38, 42 and 41, and updateMessage uses 70 and 40.
        game.sprites[19] = game.remapSprite(game.sprites[19], (short) 25348, (byte) -1, game.palette);

        game.sprites[30] = game.remapSprite(game.sprites[30], (short) 25344,
                (byte)
                        -1, game.palette);

        game.sprites[38] = game
                .remapSprite(game.sprites[38],
                        (short) 25345, (byte)
                                -1, game.palette);

        game.sprites[42] = game
                .remapSprite(game.sprites[42],
                        (short) 25346, (byte)
                                -1, game.palette);

        game.sprites[41] = game.remapSprite(game.sprites[41], (short) 25347,
                (byte)
                        -1, game.palette);

        game.sprites[26] = game
                .remapSprite(game.sprites[26],
                        (short) 25349, (byte)
                                -1, game.palette);

        game.sprites[15] = game
                .remapSprite(game.sprites[15],
                        (short) 25350, (byte)
                                -1, game.palette);

        game.sprites[70] = game.remapSprite(game.sprites[70], (short) 25351, (byte)
            -1, game.palette);

        game.sprites[40] = game.remapSprite(game.sprites[40],
                (short) 25353, (byte)
                        -1, game.palette);

        // flags[31] stays set until updateBlink finds vars[245] at 0.
        game.flags[31] = true;
        game.dashText = game.encodeText("-");
        game.commaText = game.encodeText(",");
        game.vars[191] = -1;
    }

    /**
     * Draws the header bar with its two boxes and the footer, or only the footer when vars[146] is
     * 15, 20, 22, 239 or 112.
     */
    public void drawFrame() {

        int footerHeight = 15;
        int footerEdge = 17;
        int headerBottom = 25;
        int headerHeight = 23;

        game.renderer.setClip(0, 0, game.screenWidth, game.screenHeight);

        if ((game.vars[146] != 15) && (game.vars[146] != 20) && (game.vars[146] != 22) && (game.vars[146] != 239) && (game.vars[146] != 112)) {

            game.renderer.setColor(16706089);
            game.renderer.setPenColor(16706089);
            game.renderer.setClip(0, 0, game.screenWidth, game.screenHeight);

            game.renderer.fillRect(0, 0, game.screenWidth, headerHeight);
            // The footer fill starts at x 25 and spans the bottom 15 pixels; the two strips below
            // fill rows 23 and 24 and the two rows just above the footer.
            game.renderer.fillRect(headerBottom, game.screenHeight - footerHeight, game.screenWidth - headerBottom, footerHeight);

            game.renderer.setColor(7251712);
            game.renderer.setPenColor(7251712);

            game.renderer.fillRect(0, headerHeight, game.screenWidth, headerBottom - headerHeight);
            game.renderer.fillRect(0, game.screenHeight - footerEdge, game.screenWidth, footerEdge - footerHeight);

            game.renderer.setColor(0);
            game.renderer.setPenColor(0);

            game.renderer.drawLine(0, headerBottom, game.screenWidth, headerBottom);

            int width = 54;
            int boxHeight = 13;

            game.renderer.setColor(16777215);
            game.renderer.setPenColor(16777215);
            // The left box is 55 by 13 at (4, 3) and the right one below mirrors it at width - 61,
            // which is 179 on a 240-wide screen.
            game.renderer.fillRect(4, 3, width + 1, boxHeight);

            game.renderer.drawAnchored(game.sprites[10], 1, 0, Graphics.TOP | Graphics.LEFT);
            game.renderer.drawAnchored(game.sprites[7], width - 2, 0, Graphics.TOP | Graphics.LEFT);

            game.renderer.setColor(11057296);
            game.renderer.drawLine(6, 0, width, 0);
            game.renderer.drawLine(6, 2, width, 2);
            game.renderer.drawLine(6, boxHeight + 3, width, boxHeight + 3);
            game.renderer.drawLine(6, boxHeight + 5, width, boxHeight + 5);
            game.renderer.setColor(0);
            game.renderer.drawLine(6, boxHeight + 6, width, boxHeight + 6);

            game.renderer.setColor(16777215);
            game.renderer.setPenColor(16777215);
            game.renderer.fillRect(game.screenWidth - 7 - width, 3, width + 1, boxHeight);

            game.renderer.drawAnchored(game.sprites[10], game.screenWidth - 11 - width, 0, Graphics.TOP | Graphics.LEFT);
            game.renderer.drawAnchored(game.sprites[7], game.screenWidth - 11, 0, Graphics.TOP | Graphics.LEFT);

            game.renderer.setColor(11057296);

            game.renderer.drawLine(game.screenWidth - 6 - width, 0, game.screenWidth - 6, 0);
            game.renderer.drawLine(game.screenWidth - 6 - width, 2, game.screenWidth - 6, 2);
            game.renderer.drawLine(game.screenWidth - 6 - width, boxHeight + 3, game.screenWidth - 6, boxHeight + 3);
            game.renderer.drawLine(game.screenWidth - 6 - width, boxHeight + 5, game.screenWidth - 6, boxHeight + 5);
            game.renderer.setColor(0);
            game.renderer.drawLine(game.screenWidth - 6 - width, boxHeight + 6, game.screenWidth - 6, boxHeight + 6);

            int iconX = 6;

            int iconY = game.lineHeight() / 3;

            // The icon follows vars[99]: 80 and up draws sprites[30], 60 to 79 sprites[38], 39 to
            // 59 sprites[42], and anything lower sprites[41].
            if (game.vars[99] >= 80) {
                game.renderer.drawAnchored(game.sprites[30], iconX, iconY, Graphics.TOP | Graphics.LEFT);
            } else if (game.vars[99] >= 60) {
                game.renderer.drawAnchored(game.sprites[38], iconX, iconY, Graphics.TOP | Graphics.LEFT);
            } else if (game.vars[99] >= 39) {
                game.renderer.drawAnchored(game.sprites[42], iconX, iconY, Graphics.TOP | Graphics.LEFT);
            } else {
                game.renderer.drawAnchored(game.sprites[41], iconX, iconY, Graphics.TOP | Graphics.LEFT);
            }

            int balanceOffset = 0;

            // Subtraction binds before >>, so y is (23 - height) >> 1; a 13-pixel sprite gets y 5.
            int y = headerHeight - game.sprites[19].height() >> 1;
            // With balance negative, these icons and the number follow the flags[27] blink.
            if (game.balance >= 0) {

                // Right edge at width / 2 - width / 16, which is 105 on a 240-wide screen.
                game.renderer.drawAnchored(game.sprites[19], (game.screenWidth >> 1) - (game.screenWidth >> 4) - balanceOffset, y, Graphics.TOP | Graphics.RIGHT);
            } else {
                if (game.flags[27]) {
                    game.renderer.drawAnchored(game.sprites[19], (game.screenWidth >> 1) - (game.screenWidth >> 4) - balanceOffset, y, Graphics.TOP | Graphics.RIGHT);
                }
            }

            // A negative balance swaps sprites[26] for sprites[15] at x width / 2 - width / 64,
            // 117 at 240, and draws it only while flags[27] is on.
            if (game.balance >= 0) {
                y = headerHeight - game.sprites[26].height() >> 1;

                game.renderer.drawAnchored(game.sprites[26], (game.screenWidth >> 1) - (game.screenWidth >> 6) - balanceOffset, y, Graphics.TOP | Graphics.RIGHT);
            } else {
                if (game.flags[27]) {
                    y = headerHeight - game.sprites[15].height() >> 1;
                    game.renderer.drawAnchored(game.sprites[15], (game.screenWidth >> 1) - (game.screenWidth >> 6) - balanceOffset, y, Graphics.TOP | Graphics.RIGHT);
                }
            }

            game.renderer.setColor(0);

            // Text is vertically centred in the 23-pixel header: a line height of 16 gives y 3,
            // and the numbers are drawn one pixel higher.
            y = headerHeight - game.lineHeight() >> 1;

            // vars[224] is right-aligned to x 54, inside the left box.
            game.drawNumber(game.vars[224], width, y - 1, Graphics.TOP | Graphics.RIGHT);

            if (game.balance >= 0) {
                // Only the magnitude is drawn; a negative balance shows through the blink and the
                // swapped icon.
                game.drawNumber(Math.abs(game.balance), (game.screenWidth >> 1) - balanceOffset, y - 1, Graphics.TOP | Graphics.LEFT);
            } else {
                if (game.flags[27]) {
                    game.drawNumber(Math.abs(game.balance), (game.screenWidth >> 1) - balanceOffset, y - 1, Graphics.TOP | Graphics.LEFT);
                }
            }

            game.renderer.setClip(0, 0, game.screenWidth, game.screenHeight);

            // Level number centred in the right-hand box.
            game.drawTextById(87 + game.vars[237] - 1,
                    game.screenWidth - width + (width - game.textWidth("" + (87 + game.vars[237] - 1)) >> 1),
                    y - 1, Graphics.TOP | Graphics.HCENTER);

            game.renderer.setClip(0, 0, game.screenWidth, game.screenHeight);
            // In mode 10 with subMode 0 and no footer label, labels[vars[15]] is shown at the
            // bottom right instead.
            if ((game.vars[146] == 10) && (game.subMode == 0) && (game.vars[36] == -1)) {
                game.drawText(game.labels[game.vars[15]], game.screenWidth, game.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (game.vars[36] != -1) {

                game.renderer.setClip(0, 0, game.screenWidth, game.screenHeight);

                game.drawTextById(game.vars[36], game.screenWidth, game.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else {

            game.renderer.setColor(16706089);
            game.renderer.setPenColor(16706089);

            game.renderer.fillRect(headerBottom, game.screenHeight - footerHeight, game.screenWidth - headerBottom, footerHeight);

            game.renderer.setColor(7251712);
            game.renderer.setPenColor(7251712);

            game.renderer.fillRect(0, game.screenHeight - footerEdge, game.screenWidth, footerEdge - footerHeight);

            if ((game.vars[146] == 239) || (game.vars[146] == 22) || (game.vars[146] == 15)) {
                if (game.vars[36] != -1) {
                    game.renderer.setClip(0, 0, game.screenWidth, game.screenHeight);
                    game.drawTextById(game.vars[36], game.screenWidth, game.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }

        // With flags[38] set and vars[180] not -1, the footer label is cleared after it has been
        // drawn, so it stays off on later frames until something sets it again.
        if (game.flags[38]) {
            if (game.vars[180] != -1) {
                game.vars[36] = -1;
            }
        }
    }

    /**
     * flags[27] alternates with unequal phases: while off, the threshold is 0, so any positive
     * delta turns it on; while on, it stays until more than 1000 has built up. Deltas of 300 turn
     * it off at 1200.
     */
    public void updateBlink(int delta) {

        int threshold = 0;

        game.elapsedMs += delta;

        if (game.flags[27]) threshold = 1000;

        if (game.elapsedMs > threshold) {

            game.flags[27] = !game.flags[27];

            game.elapsedMs = 0L;
        }

        // flags[31] is cleared once vars[245] is 0 and is set again only by initSprites.
        if (game.vars[245] == 0) {

            game.flags[31] = false;
        }
    }

    /**
     * Clears page, row and column for the screen that updateReport moves through.
     */
    void resetAll() {
        setupLevel();

        game.vars[0x5D] = 0;
        game.vars[0x75] = 0;
        game.vars[0x43] = 0;
    }

    public void setupLevel() {

        // Fixed text ids for the report; drawReport reads these slots, as do the footer label and
        // rows of page 1.
        game.vars[0x4a] = 0xe1;
        game.vars[0x38] = 0xe2;
        game.vars[0x99] = 0xe6;
        game.vars[0x72] = 0xe7;
        game.vars[0x9a] = 0xe4;

        game.vars[0x71] = 0xd4;
        game.vars[0x48] = 0xc2;
        game.vars[0x7d] = 0xe3;
        game.vars[0x76] = 0xe5;

        // Only the first vars[101] entries are searched. If none matches currentId, currentLabel is
        // left as it was.
        for (int i = 0; i < game.vars[101]; i++) {
            if (game.ids[i] == game.currentId) {
                game.currentLabel = (game.labels[i]);
                break;
            }
        }

        // initTextIds runs after the label search, so it sees the updated currentLabel.
        BattleController.getInstance(game).initTextIds();
    }

    /**
     * Page 0 of vars[0x5D] shows an icon grid with a bar and four stat rows, and page 1 shows a
     * table; both end by drawing the footer label and clearing four slots.
     */
    public void drawReport() {

        game.renderer.setClip(0, 0, game.screenWidth, game.screenHeight);
        // Each freeze timer that is running and has status bit 1 adds 500 to one slot: frozen with
        // drain above 0 goes to vars[40], frozen otherwise to vars[42], unfrozen with drain above
        // 0 to vars[46], else vars[41]. These are 0x28, 0x2a, 0x2e and 0x29, which page 1 adds to
        // its totals.
        for (int i = 0; i < game.freezeTimers.length; i++) {
            if ((game.statusFlags[i] & 1) == 1 && game.freezeTimers[i] > 0) {
                if (game.frozenFlags[i] == 1) {
                    if (game.drainValues[i] > 0) {

                        game.vars[40] += 500;
                    } else
                        game.vars[42] += 500;
                } else if (game.drainValues[i] > 0) {
                    game.vars[46] += 500;
                } else {
                    game.vars[41] += 500;
                }
            }
        }

        if (game.vars[0x5D] == 0) {

            game.renderer.setColor(9743012);
            game.renderer.setPenColor(9743012);
            // At 240x320 the panel is 180 wide and 165 high, at x 30 and y (320 - 165) * 2 / 5 =
            // 62.
            game.renderer.fillRect((game.screenWidth - game.screenWidth * 3 / 4) / 2,
                    (game.screenHeight - (game.screenHeight / 2 + 5)) * 2 / 5,
                    game.screenWidth * 3 / 4, game.screenHeight / 2 + 5);

            game.drawFrame((game.screenWidth - game.screenWidth * 3 / 4) / 2 - 3,
                    (game.screenHeight - (game.screenHeight / 2 + 5)) * 2 / 5 - 3,
                    game.screenWidth * 3 / 4 + 6, game.screenHeight / 2 + 5 + 6);

            int offset = 10;
            Sprite2 topLeft = null;
            Sprite2 topMiddle = null;
            Sprite2 bottomLeft = null;
            Sprite2 bottomMiddle = null;
            Sprite2 topRight = null;
            Sprite2 bottomRight = null;
            int iconSize = 24;
            // vars[207] picks the icon set: 0 to 1 starts at 332, 2 to 3 at 348, and 4 and up at
            // 364. The top row takes three consecutive icons and the bottom row the three that
            // start eight further on.
            if (game.vars[207] >= 0 && game.vars[207] <= 1) {
                topLeft = game.icons[332];
                topMiddle = game.icons[333];
                topRight = game.icons[334];
                bottomLeft = game.icons[340];
                bottomMiddle = game.icons[341];
                bottomRight = game.icons[342];
            } else if (game.vars[207] >= 2 && game.vars[207] <= 3) {
                topLeft = game.icons[348];
                topMiddle = game.icons[349];
                topRight = game.icons[350];
                bottomLeft = game.icons[356];
                bottomMiddle = game.icons[357];
                bottomRight = game.icons[358];
            } else if (game.vars[207] >= 4) {
                topLeft = game.icons[364];
                topMiddle = game.icons[365];
                topRight = game.icons[366];
                bottomLeft = game.icons[372];
                bottomMiddle = game.icons[373];
                bottomRight = game.icons[374];
            }

            // A negative vars[207] leaves all six null, so the method returns here, before the
            // footer label is drawn and before the four slots are cleared.
            if (topLeft == null || topMiddle == null || bottomLeft == null || bottomMiddle == null
                    || topRight == null || bottomRight == null) {
                return;
            }

            // At 240x320 the clip starts at y 62 and is 61 high, ending at 123, which covers the
            // two icon rows at y 68 and 92.
            game.renderer.setClip(0, (game.screenHeight - (game.screenHeight / 2 + 5)) * 2 / 5, game.screenWidth,
                    (game.screenHeight - 24) / 2 + 3 - game.screenHeight / 16 - 6 - 12 + offset
                            - (game.screenHeight - (game.screenHeight / 2 + 5)) * 2 / 5);

            // The six icons form a 3x2 grid of 24-pixel cells centred on the screen. For a width
            // of 240, gridX is 120 - 24 - 12 = 84.
            int gridX = (game.screenWidth >> 1) - iconSize - (iconSize >> 1);
            game.renderer.drawAt(topLeft, gridX, (game.screenHeight - (game.screenHeight / 2 + 5)) * 2 / 5 + 3 + 3);
            game.renderer.drawAt(topMiddle, gridX + iconSize, (game.screenHeight - (game.screenHeight / 2 + 5)) * 2 / 5 + 3 + 3);
            game.renderer.drawAt(topRight, gridX + iconSize * 2, (game.screenHeight - (game.screenHeight / 2 + 5)) * 2 / 5 + 3 + 3);
            game.renderer.drawAt(bottomLeft, gridX, (game.screenHeight - (game.screenHeight / 2 + 5)) * 2 / 5 + 3 + 3 + iconSize);
            game.renderer.drawAt(bottomMiddle, gridX + iconSize, (game.screenHeight - (game.screenHeight / 2 + 5)) * 2 / 5 + 3 + 3 + iconSize);
            game.renderer.drawAt(bottomRight, gridX + iconSize * 2, (game.screenHeight - (game.screenHeight / 2 + 5)) * 2 / 5 + 3 + 3 + iconSize);

            game.renderer.setColor(6186617);
            game.renderer.setPenColor(6186617);

            int barHeight = 24;
            // At 240x320 the bar starts at y 124 and is 27 high, with the lighter fill and the
            // white edge lines drawn over it.
            game.renderer.fillRect((game.screenWidth - game.screenWidth * 3 / 4) / 2 + 1,
                    (game.screenHeight - 24) / 2 + 3 - game.screenHeight / 16 - 5 - 12 + offset,
                    game.screenWidth * 3 / 4 - 2, barHeight + 3);

            game.renderer.setColor(16777215);
            game.renderer.drawLine((game.screenWidth - game.screenWidth * 3 / 4) / 2 + 1,
                    (game.screenHeight - 24) / 2 + 3 - game.screenHeight / 16 - 6 - 12 + offset,
                    game.screenWidth - (game.screenWidth - game.screenWidth * 3 / 4) / 2 - 2 - 1,
                    (game.screenHeight - 24) / 2 + 3 - game.screenHeight / 16 - 6 - barHeight / 2 + offset);
            game.renderer.drawLine((game.screenWidth - game.screenWidth * 3 / 4) / 2 + 1,
                    (game.screenHeight - 24) / 2 + 3 - game.screenHeight / 16 - 2 + 12 + offset,
                    game.screenWidth - (game.screenWidth - game.screenWidth * 3 / 4) / 2 - 2 - 1,
                    (game.screenHeight - 24) / 2 + 3 - game.screenHeight / 16 - 2 + barHeight / 2 + offset);
            game.renderer.drawLine(game.screenWidth - (game.screenWidth - game.screenWidth * 3 / 4) / 2 - 2 + 1,
                    (game.screenHeight - 24) / 2 + 3 - game.screenHeight / 16 - 5 - 12 + offset,
                    game.screenWidth - (game.screenWidth - game.screenWidth * 3 / 4) / 2 - 2,
                    (game.screenHeight - 24) / 2 + 3 - game.screenHeight / 16 - 3 + barHeight / 2 + offset);

            game.renderer.setColor(16706089);
            game.renderer.setPenColor(16706089);
            game.renderer.fillRect((game.screenWidth - game.screenWidth * 3 / 4) / 2 + 1,
                    (game.screenHeight - 24) / 2 + 3 - game.screenHeight / 16 - 4 - 12 + offset,
                    game.screenWidth * 3 / 4 - 2 - 1, barHeight + 1);

            // Four rows of height (height / 16) * 2 / 3, stacked upward with 2-pixel gaps from a
            // base line; at 320 the rows are 13 high and start at y 209, 194, 179 and 164.
            for (int i = 1; i < 5; i++) {
                game.renderer.setColor(16706089);
                game.renderer.setPenColor(16706089);
                game.renderer.fillRect((game.screenWidth - game.screenWidth * 3 / 4) / 2 + 2,
                        game.screenHeight * 2 / 5 + (game.screenHeight / 2 + 5) * 3 / 5 - 3
                                - i * (game.screenHeight / 16 * 2 / 3 + 2),
                        game.screenWidth * 3 / 4 - 2 - 2, game.screenHeight / 16 * 2 / 3);

                game.renderer.setColor(2645201);
                game.renderer.setPenColor(2645201);
                game.renderer.fillRect((game.screenWidth - game.screenWidth * 3 / 4) / 2 + 2,
                        game.screenHeight * 2 / 5 + (game.screenHeight / 2 + 5) * 3 / 5 - 3
                                - i * (game.screenHeight / 16 * 2 / 3 + 2),
                        game.screenWidth * 3 / 4 - 2 - 2, 1);
                game.renderer.fillRect((game.screenWidth - game.screenWidth * 3 / 4) / 2 + 2,
                        game.screenHeight * 2 / 5 + (game.screenHeight / 2 + 5) * 3 / 5 - 3
                                + (game.screenHeight / 16 * 2 / 3 - 1)
                                - i * (game.screenHeight / 16 * 2 / 3 + 2),
                        game.screenWidth * 3 / 4 - 2 - 2, 1);
                game.renderer.fillRect((game.screenWidth - game.screenWidth * 3 / 4) / 2 + 2 - 1,
                        game.screenHeight * 2 / 5 + (game.screenHeight / 2 + 5) * 3 / 5 + 1 - 3
                                - i * (game.screenHeight / 16 * 2 / 3 + 2),
                        1, game.screenHeight / 16 * 2 / 3 - 2);

                game.renderer.setColor(0);
                game.renderer.setPenColor(0);
                game.renderer.fillRect((game.screenWidth - game.screenWidth * 3 / 4) / 2 + 2 + 1,
                        game.screenHeight * 2 / 5 + (game.screenHeight / 2 + 5) * 3 / 5 - 3
                                + (game.screenHeight / 16 * 2 / 3 - 1) + 1
                                - i * (game.screenHeight / 16 * 2 / 3 + 2),
                        game.screenWidth * 3 / 4 - 2 - 3, 1);
            }

            game.encodeText(game.currentLabel);

            game.drawTextById(game.vars[0x71],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + 3 + 3,
                    (game.screenHeight - 24) / 2 + 3 - game.screenHeight / 16 - 5 - 12 + offset,
                    Graphics.TOP | Graphics.LEFT);

            game.drawTextById(213 + game.vars[207],
                    (game.screenWidth + game.screenWidth * 3 / 4) / 2 - 2 - 3,
                    (game.screenHeight - 24) / 2 + 3 - game.screenHeight / 16 - 5 - 12 + offset,
                    Graphics.TOP | Graphics.RIGHT);

            game.drawTextById(game.vars[0x48],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + 3 + 3,
                    (game.screenHeight - 24) / 2 + 3 - game.screenHeight / 16 - 5 + 12 + offset,
                    Graphics.BOTTOM | Graphics.LEFT);
            // Shows vars[0x66] followed by a slash and the string looked up for 0x80.
            String temp = ("" + game.vars[0x66]);
            temp = (temp + "/");
            temp = (temp + (game.lookupString(0x80)));
            short[] displayScore = game.encodeText(temp);
            game.drawText(displayScore,
                    (game.screenWidth + game.screenWidth * 3 / 4) / 2 - 2 - 3,
                    (game.screenHeight - 24) / 2 + 3 - game.screenHeight / 16 - 5 + 12 + offset, Graphics.BOTTOM | Graphics.RIGHT);

            // Each row pairs a label on the left with a number right-aligned to the panel edge;
            // row 4 is the highest.
            game.drawTextById(game.vars[26],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + 2 + 2,
                    game.screenHeight * 2 / 5 + (game.screenHeight / 2 + 5) * 3 / 5 - 3
                            - 4 * (game.screenHeight / 16 * 2 / 3 + 2), Graphics.TOP | Graphics.LEFT);

            game.drawNumber(game.vars[0x63],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 - 3 - 2,
                    game.screenHeight * 2 / 5 + (game.screenHeight / 2 + 5) * 3 / 5 - 3
                            - 4 * (game.screenHeight / 16 * 2 / 3 + 2), Graphics.TOP | Graphics.RIGHT);

            game.drawTextById(game.vars[63],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + 2 + 2,
                    game.screenHeight * 2 / 5 + (game.screenHeight / 2 + 5) * 3 / 5 - 3
                            - 3 * (game.screenHeight / 16 * 2 / 3 + 2), Graphics.TOP | Graphics.LEFT);

            // Each value is a sum capped at 100, so 70 and 45 show as 100.
            game.drawNumber(Math.min(game.vars[0xb0] + game.vars[0xb6], 100),
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 - 3 - 2,
                    game.screenHeight * 2 / 5 + (game.screenHeight / 2 + 5) * 3 / 5 - 3
                            - 3 * (game.screenHeight / 16 * 2 / 3 + 2), Graphics.TOP | Graphics.RIGHT);

            game.drawTextById(game.vars[123],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + 2 + 2,
                    game.screenHeight * 2 / 5 + (game.screenHeight / 2 + 5) * 3 / 5 - 3
                            - 2 * (game.screenHeight / 16 * 2 / 3 + 2), Graphics.TOP | Graphics.LEFT);

            game.drawNumber(Math.min(game.vars[0xde] + game.vars[0xbe], 100),
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 - 3 - 2,
                    game.screenHeight * 2 / 5 + (game.screenHeight / 2 + 5) * 3 / 5 - 3
                            - 2 * (game.screenHeight / 16 * 2 / 3 + 2), Graphics.TOP | Graphics.RIGHT);

            game.drawTextById(game.vars[0x4f],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + 2 + 2,
                    game.screenHeight * 2 / 5 + (game.screenHeight / 2 + 5) * 3 / 5 - 3
                            - (game.screenHeight / 16 * 2 / 3 + 2), Graphics.TOP | Graphics.LEFT);

            game.drawNumber(Math.min(game.vars[0xb9] + game.vars[0xbb], 100),
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 - 3 - 2,
                    game.screenHeight * 2 / 5 + (game.screenHeight / 2 + 5) * 3 / 5 - 3
                            - (game.screenHeight / 16 * 2 / 3 + 2), Graphics.TOP | Graphics.RIGHT);

            // Footer label id for page 0.
            game.vars[36] = 219;
        } else if (game.vars[0x5D] == 1) {
            // Half the screen height, plus a sixth of it on a landscape screen; 320x240 gives 120
            // + 40 = 160.
            int
                    panelHeight = game.screenHeight >> 1;

            if (game.screenWidth > game.screenHeight) panelHeight += (game.screenHeight / 6);

            // Subtraction binds before >>, so the x is (width - width * 3 / 4) / 2 - 2, which is
            // 28 at 240, and the panel is 184 wide.
            final int panelX = (game.screenWidth - game.screenWidth * 3 / 4 >> 1) - 2;

            final int panelWidth = game.screenWidth * 3 / 4 + 4;

            game.renderer.setColor(16775611);
            game.renderer.setPenColor(16775611);

            // Background first, then the header band over the top seventh and three bands at 5/14,
            // 9/14 and 11/14 of the height, each 5/56 high. At 240x320, 165 high, they fall at
            // +58, +106 and +129 and are 14 high.
            game.renderer.fillRect(panelX, (game.screenHeight - (panelHeight + 5)) * 2 / 5, panelWidth, panelHeight + 5);

            game.renderer.setColor(16706089);
            game.renderer.setPenColor(16706089);

            game.renderer.fillRect(panelX, (game.screenHeight - (panelHeight + 5)) * 2 / 5, panelWidth,
                    (panelHeight + 5) / 7);

            game.renderer.setColor(16706089);
            game.renderer.setPenColor(16706089);

            game.renderer.fillRect(panelX, (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 5 / 14, panelWidth,
                    (panelHeight + 5) * 5 / 56);

            game.renderer.fillRect(panelX, (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 9 / 14, panelWidth,
                    (panelHeight + 5) * 5 / 56);

            game.renderer.fillRect(panelX, (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 11 / 14, panelWidth,
                    (panelHeight + 5) * 5 / 56);

            game.renderer.setClip(0,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 5 / 14,
                    game.screenWidth, (panelHeight + 5) * 5 / 56);

            game.renderer.drawAnchored(game.sprites[51],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 5 / 10,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + 1, Graphics.TOP | Graphics.HCENTER);

            game.renderer.drawAnchored(game.sprites[62],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 7 / 10,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + 1, Graphics.TOP | Graphics.HCENTER);

            game.renderer.drawAnchored(game.sprites[56],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 9 / 10,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + 5 - 4,
                    Graphics.TOP | Graphics.HCENTER);

            game.drawFrame((game.screenWidth - game.screenWidth * 3 / 4) / 2 - 5,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 - 6,
                    game.screenWidth * 3 / 4 + 10, panelHeight + 5 + 12);

            game.renderer.setColor(7251712);
            game.renderer.setPenColor(7251712);

            // The dividing lines under the header and bands, then three column lines at 2/5, 3/5
            // and 4/5 of the inner width: x 102, 138 and 174 at 240.
            game.renderer.fillRect((game.screenWidth - game.screenWidth * 3 / 4) / 2,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) / 7,
                    game.screenWidth * 3 / 4, 2);

            game.renderer.fillRect((game.screenWidth - game.screenWidth * 3 / 4) / 2,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 5 / 14,
                    game.screenWidth * 3 / 4, 1);

            game.renderer.fillRect((game.screenWidth - game.screenWidth * 3 / 4) / 2,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 9 / 14,
                    game.screenWidth * 3 / 4, 1);

            game.renderer.fillRect((game.screenWidth - game.screenWidth * 3 / 4) / 2,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 11 / 14,
                    game.screenWidth * 3 / 4, 1);

            game.renderer.fillRect((game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 2 / 5,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5, 1, panelHeight + 5);

            game.renderer.fillRect((game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 3 / 5,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5, 1, panelHeight + 5);

            game.renderer.fillRect((game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 4 / 5,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5, 1, panelHeight + 5);

            // rowShift is added to y coordinates in the calls that follow.
            int rowShift = 4;

            game.drawTextById(
                    game.vars[0x4a],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + 2,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + 5,
                    Graphics.TOP | Graphics.LEFT);

            game.drawTextById(
                    game.vars[0x38],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + 2,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 15 / 56 - 2 + rowShift, Graphics.BOTTOM | Graphics.LEFT);

            game.drawTextById(
                    game.vars[0x99],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 2 / 5 - 2,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 5 / 14 + 1,
                    Graphics.TOP | Graphics.RIGHT);

            game.drawTextById(
                    game.vars[0x76],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 2 / 5 - 2,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 9 / 14 + 1,
                    Graphics.TOP | Graphics.RIGHT);

            game.drawTextById(
                    game.vars[0x9a],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + 2,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 31 / 56 - 2 + rowShift, Graphics.BOTTOM | Graphics.LEFT);

            game.drawTextById(
                    game.vars[0x72],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 2 / 5 - 2,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 11 / 14 + 1,
                    Graphics.TOP | Graphics.RIGHT);

            // The three value columns use the same right edges as the column lines, minus 3
            // pixels.
            game.drawNumber(game.vars[0x80],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 3 / 5 - 3,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 15 / 56 - 2 + rowShift,
                    Graphics.BOTTOM | Graphics.RIGHT);

            game.drawNumber(game.vars[0x73],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 4 / 5 - 3,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 15 / 56 - 2 + rowShift,
                    Graphics.BOTTOM | Graphics.RIGHT);

            game.drawNumber(game.vars[0x68],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 - 3,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 15 / 56 - 2 + rowShift,
                    Graphics.BOTTOM | Graphics.RIGHT);

            // This row adds the freeze slots filled at the top of the method to the plain values
            // in the row above; the last column shows a dash.
            game.drawNumber(
                    game.vars[0x80] + game.vars[0x29],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 3 / 5 - 3,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 5 / 14 + 1, Graphics.TOP | Graphics.RIGHT);

            game.drawNumber(
                    game.vars[0x73] + game.vars[0x2a],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 4 / 5 - 3,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 5 / 14 + 1, Graphics.TOP | Graphics.RIGHT);

            game.drawText(game.dashText,
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 - 3,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 5 / 14 + 1, Graphics.TOP | Graphics.RIGHT);

            game.drawNumber(
                    game.vars[0xe0],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 3 / 5 - 3,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 31 / 56 - 2 + rowShift, Graphics.BOTTOM | Graphics.RIGHT);

            game.drawNumber(
                    game.vars[0xe0],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 4 / 5 - 3,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 31 / 56 - 2 + rowShift, Graphics.BOTTOM | Graphics.RIGHT);

            game.drawNumber(
                    game.vars[0xe0],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 - 3,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 31 / 56 - 2 + rowShift, Graphics.BOTTOM | Graphics.RIGHT);

            game.drawNumber(
                    game.vars[0xe0] + game.vars[0x2e],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 3 / 5 - 3,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 9 / 14 + 1, Graphics.TOP | Graphics.RIGHT);

            game.drawNumber(
                    game.vars[0xe0] + game.vars[0x28],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 4 / 5 - 3,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 9 / 14 + 1, Graphics.TOP | Graphics.RIGHT);

            game.drawText(game.dashText,
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 - 3,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 9 / 14 + 1, Graphics.TOP | Graphics.RIGHT);

            game.drawNumber(
                    game.vars[0xfc],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 3 / 5 - 3,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 11 / 14 + 1, Graphics.TOP | Graphics.RIGHT);

            game.drawNumber(
                    game.vars[0xf2],
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 * 4 / 5 - 3,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 11 / 14 + 1, Graphics.TOP | Graphics.RIGHT);

            game.drawText(game.dashText,
                    (game.screenWidth - game.screenWidth * 3 / 4) / 2 + game.screenWidth * 3 / 4 - 3,
                    (game.screenHeight - (panelHeight + 5)) * 2 / 5 + (panelHeight + 5) * 11 / 14 + 1, Graphics.TOP | Graphics.RIGHT);

            // 0x24 is slot 36, the same footer label that page 0 sets to 219.
            game.vars[0x24] = 220;
        }
        game.renderer.setClip(0, 0, game.screenWidth, game.screenHeight);

        game.drawTextById(
                game.vars[0x24],
                game.screenWidth,
                game.screenHeight - 2,
                Graphics.BOTTOM | Graphics.RIGHT);

        // Clearing these slots makes the +500 additions at the top of drawReport apply to a single
        // frame.
        game.vars[0x2a] = game.vars[0x28] = game.vars[0x29] = game.vars[0x2e] = 0;
    }

    /**
     * vars[0x5D], vars[0x75] and vars[0x43] are slots 93, 117 and 67, kept apart from the decimal
     * vars[43] used by the scrolling code; vars[255] is advanced as the shared bob timer.
     */
    public void updateReport(int delta) {

        game.vars[255] += delta;
        for (int i = 0; i < game.vars[239]; i++) {
            switch (game.commands[i]) {
                case 0:
                    if (game.vars[0x75] > 0)
                        game.vars[0x75]--;
                    break;
                case 1:
                    // The row limit depends on the page: up to 2 on page 1 and up to 1 on page 0.
                    if ((game.vars[0x75] < 2 && game.vars[0x5D] == 1) || (game.vars[0x75] < 1 && game.vars[0x5D] == 0))
                        game.vars[0x75]++;
                    break;
                case 2:
                    // Left on page 1 steps the column down to 0 and then wraps to 2; on page 0 the
                    // column is always set to 2.
                    if (game.vars[0x5D] == 1 && game.vars[0x43] > 0) {
                        game.vars[0x43]--;
                        break;
                    }
                    game.vars[0x43] = 2;
                    break;
                case 3:
                    // Right on page 1 steps the column up to 2 and then wraps to 0; on page 0 the
                    // column is always set to 0.
                    if (game.vars[0x5D] == 1 && game.vars[0x43] < 2) {
                        game.vars[0x43]++;
                        break;
                    }
                    game.vars[0x43] = 0;
                    break;
                case 4:
                    // Toggles between the two pages, resets row and column, and moves to the next
                    // message.
                    if (game.vars[0x5D] == 1)
                        game.vars[0x5D]--;
                    else
                        game.vars[0x5D]++;
                    game.vars[0x75] = 0;
                    game.vars[0x43] = 0;
                    game.showNextMessage();
                    break;
                case 5:
                case 7:
                    // Leaving resets page, row and column so the report reopens on page 0, and
                    // requestRedraw is skipped in mode 10.
                    game.vars[0x5D] = 0;
                    game.vars[0x75] = 0;
                    game.vars[0x43] = 0;
                    game.flags[0x15] = false;
                    game.phase = 1;
                    if ((game.vars[146] != 10)) {
                        GameEngine.getInstance(game).requestRedraw();
                    }
                    ActionController.getInstance(game).refresh();
                    game.sprites[74] = game.sprites[70];

                    // handleInput runs only when flags[0x48] is set, after the refresh and the
                    // sprite swap.
                    if (game.flags[0x48])
                        ActionController.getInstance(game).handleInput();
                    break;
                default:
                    break;
            }

        }
    }
}
