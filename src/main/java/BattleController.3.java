public class BattleController {

  private GameState state;
  private static BattleController instance;

  /**
   * Draws a two-colored border of width _n around the given rectangle
   */
  public void drawBorder(int _x, int _y, int _w, int _h, int _n) {

    // Outer edge
    state.graphics.setColor(0x00FFFFFF);
    state.graphics.setFillColor(0x00FFFFFF);
    // The outer strips lie fully outside the rectangle and leave its four corners unpainted.
    state.graphics.fillRect(_x, _y - _n, _w, _n);
    state.graphics.fillRect(_x - _n, _y, _n, _h);
    state.graphics.fillRect(_x + _w, _y, _n, _h);
    state.graphics.fillRect(_x, _y + _h, _w, _n);
    // Inner edge
    state.graphics.setColor(0x005E6679);
    state.graphics.setFillColor(0x005E6679);
    // The inner strips lie inside the rectangle, so the border takes n pixels from each side.
    state.graphics.fillRect(_x, _y, _w, _n);
    state.graphics.fillRect(_x, _y, _n, _h);
    state.graphics.fillRect(_x + _w - _n, _y, _n, _h);
    state.graphics.fillRect(_x, _y + _h - _n, _w, _n);
  }

  /**
   * Draws a dialog, with border and wrapped text
   */
  public void drawDialog(int x, int y, int w, int h, int text, int b) {

    drawBorder(x, y, w, h, b);

    state.graphics.setColor(0xE3BD7F);
    state.graphics.setFillColor(0xE3BD7F);
    // Fills inside the border: with w = 100 and b = 4 the fill is 92 wide.
    state.graphics.fillRect(x + b, y + b, w - (b << 1), h - (b << 1));

    y = y - (state.fontHeight() >> 2);

    // State 10 moves the text 2 pixels lower.
    if (state.vars[146] == 10) {
      state.drawWrappedText(text, x + 5, y + 1 + 2, w - 10, h, 0,
      20);
    }
    else {
      state.drawWrappedText(text, x + 5, y + 1, w - 10, h, 0,
      20);
    }

    // Leaves the clip covering the whole screen for whatever is drawn next.
    state.graphics.setClip(0, 0, state.screenWidth, state.screenHeight);
  }

  /**
   * Advances the in-game "clock"
   */
  public void advanceClock(int _e) {
    state.clockTime = state.clockTime + (long) _e;
    // Only one step is taken per call however large _e is; the remainder is kept, so 2900 plus 250
    // gives one step and leaves clockTime at 150.
    if (state.clockTime > 3000) {

      state.vars[11] = state.vars[11] + state.vars[25];
      // The counter wraps to 0 rather than subtracting, so any overshoot past vars[43] is dropped.
      if (state.vars[11] >= state.vars[43]) {
        state.vars[11] = 0;
      }

      state.clockTime = state.clockTime % 3000;
    }
  }

  /**
   * Loads the soft key images used on this screen
   */
  public void setFileSoftKeys() {
    // The text ids in vars are set first because drawStatusBar reads them.
    initSpriteIds();

    // Only one of slots 34 and 35 is loaded; existing pictures are reused rather than replaced.
    if (state.flags[73]) {
      if (state.images[34] == null) {
        state.images[34] = new Picture(state.host, state);
      }
      state.images[34].load(state.host, "FILE", 5409);
    }
    else {
      if (state.images[35] == null) {
        state.images[35] = new Picture(state.host, state);
      }

      state.images[35].load(state.host, "FILE", 5405);
    }

    if (state.images[2] == null) {
      state.images[2] = new Picture(state.host, state);
    }
    state.images[2].load(state.host, "FILE", 5439);

    state.vars[92] = 0;
  }

  /**
   * Draws the status screen with its value rows and soft key labels
   */
  public void drawStatusBar() {

    state.graphics.setClip(0, 0, state.screenWidth, state.screenHeight);
    state.graphics.setColor(0x55C711);
    state.graphics.setFillColor(0x55C711);
    state.graphics.fillRect(0, 0, state.screenWidth, state.screenHeight);

    state.graphics.setColor(0xFEEA29);
    state.graphics.setFillColor(0xFEEA29);
    state.graphics.fillRect(0, 0, state.screenWidth, state.fontHeight() * 3);

    state.graphics.drawLine(0, state.fontHeight() * 3 + 2, state.screenWidth, state.fontHeight() * 3 + 2);

    state.graphics.fillRect(0, state.screenHeight - 15, state.screenWidth, 15);

    state.graphics.setColor(0x00000000);
    state.graphics.setFillColor(0x00000000);

    state.graphics.fillRect(0, state.screenHeight - 15 - 2, state.screenWidth, 3);

    if (state.vars[180] != -1) {
      int _x = state.textWidth(state.vars[90]);

      state.drawText(state.vars[90], ((state.screenWidth >> 1)) - ((state.stringWidth("" + (state.vars[180] + 1))) >> 1), 2, 0x0011);
      // The round is shown 1-based.
      state.drawNumber(state.vars[180] + 1, ((state.screenWidth + _x) >> 1) + 7, 2, 0x0011);

      state.drawText(state.vars[145], state.screenWidth / 2, 4 + state.fontHeight(), 0x0011);
    }

    // With a font height of 16 the panel is 112 - 12 = 100 pixels tall.
    int paddingY = state.fontHeight() * 7 - ((state.fontHeight() * 3) >> 2);
 
    int totalY = state.screenHeight - state.fontHeight() * 10 - paddingY;

    // Landscape screens move the panel down by one font height.
    if (state.screenWidth > state.screenHeight) {
      totalY += state.fontHeight();
    }

    
    int statusHeight = state.fontHeight() * 3;

    if (state.flags[73]) {
        state.drawText(429, state.screenWidth / 2, statusHeight + (totalY >> 1), 3);
    
    } else {
      state.drawText(430, state.screenWidth / 2, statusHeight + (totalY >> 1), 3);
    }
    
    int b = 0;
    if (b < state.textWidth(state.vars[26])) {
      b = state.textWidth(state.vars[26]);
    }
    if (b < state.textWidth(state.vars[63])) {
      b = state.textWidth(state.vars[63]);
    }
    if (b < state.textWidth(state.vars[123])) {
      b = state.textWidth(state.vars[123]);
    }
    if (b < state.textWidth(state.vars[79])) {
      b = state.textWidth(state.vars[79]);
    }

    // The column width is the widest row label plus room for a three-digit value and the marker
    // text, so values right-align at indent + b.
    b += state.stringWidth(" 999") + state.textWidth(203);

    // Centres that column; a label wider than the screen makes indent negative.
    int indent = (state.screenWidth - b) >> 1;

    // draw borders
    int i = statusHeight + totalY;
    state.graphics.setColor(0xFEEA29);
    state.graphics.setFillColor(0xFEEA29);
    state.graphics.drawLine(0, i - state.fontHeight(), state.screenWidth, i - state.fontHeight());
    state.graphics.fillRect(0, i - state.fontHeight() + 2, state.screenWidth, (state.fontHeight() << 1) - 4);
    state.graphics.drawLine(0, i + state.fontHeight(), state.screenWidth, i + state.fontHeight());

    state.drawText(state.vars[137], indent, i - 1, 6);
    state.drawNumber(state.playerScore, indent + b, i - 1, 10);

    i += state.fontHeight() + (state.fontHeight() >> 1);

    state.graphics.setColor(0xE3DE74);
    state.graphics.fillRect(0, i, state.screenWidth, paddingY);
    state.drawPanel(0, i, state.screenWidth, paddingY);

    // Each row is 1.25 font heights below the previous one.
    i += state.fontHeight() + (state.fontHeight() >> 2);
    state.drawText(state.vars[26], indent, i, 6);

    // The marker sits two font heights left of the value's right edge.
    if (state.firstRowMarker >= 2) {
      state.drawText(203, indent + b - (state.fontHeight() << 1), i, 10);
    }
    state.drawNumber(state.vars[99], indent + b, i, 10);

    i += state.fontHeight() + (state.fontHeight() >> 2);
    state.drawText(state.vars[63], indent, i, 6);
    if (state.secondRowMarker >= 2) {
      state.drawText(203, indent + b - (state.fontHeight() << 1), i, 10);
    }
    state.drawNumber(state.vars[176], indent + b, i, 10);

    i += state.fontHeight() + (state.fontHeight() >> 2);
    state.drawText(state.vars[123], indent, i, 6);
    if (state.thirdRowMarker >= 2) {
      state.drawText(203, indent + b - (state.fontHeight() << 1), i, 10);
    }
    state.drawNumber(state.vars[222], indent + b, i, 10);

    i += state.fontHeight() + (state.fontHeight() >> 2);
    state.drawText(state.vars[79], indent, i, 6);
    if (state.fourthRowMarker >= 2) {
      state.drawText(203, indent + b - (state.fontHeight() << 1), i, 10);
    }
    state.drawNumber(state.vars[185], indent + b, i, 10);

    // text area below the value panel
    i = (statusHeight + totalY + (state.fontHeight() >> 1) + state.fontHeight() + paddingY + (state.fontHeight() >> 1));

    if (state.vars[180] == 9) {
      if (state.flags[73]) {
        state.drawText(291, state.screenWidth, state.screenHeight - 4, 40);
      }
      else {
        state.drawWrappedText(state.vars[122], state.screenWidth>>5, i, state.screenWidth-((state.screenWidth>>5)<<1), state.fontHeight()*3, 0, 3);
        state.drawText(state.vars[218], 2, state.screenHeight - 4, 36);
        state.drawText(state.vars[194], state.screenWidth, state.screenHeight - 4, 40);
      }
    } else {
      if (state.flags[73]) {
        state.drawWrappedText(state.vars[82], state.screenWidth>>5, i, state.screenWidth-((state.screenWidth>>5)<<1), state.fontHeight()*3, 0, 3);
      } else {
      state.drawWrappedText(state.vars[82], state.screenWidth>>5, i, state.screenWidth-((state.screenWidth>>5)<<1), state.fontHeight()*3, 0, 3);
      }
      state.drawText(state.vars[218], 2, state.screenHeight - 4, 36);
      state.drawText(state.vars[194], state.screenWidth, state.screenHeight - 4, 40);
    }


  }

  /**
   * Processes in-battle events and decides what actions to take based on them
   */
  public void processEvents(int _e) {
    for (int i = 0; i < state.vars[239]; i++) {
      switch (state.events[i]) {
        case 4: {
          // With no round active (-1) this key leaves to state 13 without advancing.
          if (state.vars[180] == -1) {
            state.vars[146] = 13;
            state.flags[36] = true;
            clearSoftKeys();

            break;
          }

          // vars[92] counts presses since setFileSoftKeys or showExitPrompt reset it, so only the
          // first press advances and repeats are ignored until the next reset.
          state.vars[92]++;
          if (state.vars[92] == 1) {
            advanceState(true);
          }

          state.clearInput();
          break;
        }
        case 5: {
          // On round 9 in the flags[73] mode this key does nothing except clear input.
          if (state.vars[180] == 9) {
            if (!state.flags[73]) {
              advanceState(false);
            }
          } else {
            advanceState(false);
          }
          state.clearInput();
          break;
        }
      }
    }

  }

  /**
   * Loads the exit prompt image and soft key, and locks input
   */
  public void showExitPrompt() {
    initSpriteIds();

    if (state.images[37] == null) {
      state.images[37] = new Picture(state.host, state);
    }
    state.images[37].load(state.host, "FILE", 5015);

    if (state.images[2] == null) {
      state.images[2] = new Picture(state.host, state);
    }
    state.images[2].load(state.host, "FILE", 5439);

    state.vars[92] = 0;
    // This is what makes resetState ignore requests while the prompt is shown.
    state.inputLocked = true;
  }

  /**
   * Releases the exit prompt image
   */
  public void clearSoftKey() {
    state.images[37] = null;
  }

  /**
   * Clears all overlaid soft keys and their labels
   */
  public void clearSoftKeys() {
    state.images[34] = null;
    state.images[35] = null;
  }

  /**
   * Inits variables with sprite ids for battle screen
   */
  public void initSpriteIds() {
    state.vars[12] = 201;
    state.vars[98] = 202;

    state.vars[137] = 204;

    state.vars[26] = 205;
    state.vars[63] = 207;
    // The third row gets 206 and the second 207.
    state.vars[123] = 206;
    state.vars[79] = 208;

    state.vars[82] = 209;
    state.vars[122] = 210;
    state.vars[194] = 113;
    state.vars[218] = 114;

    state.vars[97] = 211;
    state.vars[119] = 291;
  }

  /**
   * Draws the screen showing the image loaded by showExitPrompt
   */
  public void drawTitle() {
    state.graphics.setClip(0, 0, state.screenWidth, state.screenHeight);
    state.graphics.setColor(0x00FEEA29);
    state.graphics.setFillColor(0x00FEEA29);

    int y = state.screenHeight * 3 / 5;

    for (int i = 0; i < 2; i++) {
      // Two stripes 70 pixels apart, each 9 high with a line 2 pixels above and 1 below.
      state.graphics.fillRect(0, y + i * 70, state.screenWidth, 9);
      state.graphics.drawLine(0, y + i * 70 - 2, state.screenWidth, y + i * 70 - 2);
      state.graphics.drawLine(0, y + i * 70 + 9 + 1, state.screenWidth, y + i * 70 + 9 + 1);
    }

    state.graphics.drawImage(state.images[37], (state.screenWidth >> 1), state.screenHeight >> 1, 3);

    state.graphics.setColor(0x00FEEA29);
    state.graphics.setFillColor(0x00FEEA29);
    state.graphics.fillRect(0, state.screenHeight - 15, state.screenWidth, 15);

    state.graphics.setColor(0x00000000);
    state.graphics.setFillColor(0x00000000);
    state.graphics.fillRect(0, state.screenHeight - 15 - 2, state.screenWidth, 3);

    state.drawText(292, state.screenWidth, state.screenHeight - 4, 40);
  }

  /**
   * Resets state to battle waiting state unless input is locked
   */
  public void resetState(int _a) {
    // showExitPrompt sets inputLocked, so this does nothing while the exit prompt is up.
    if (!state.inputLocked) {
      state.inputLocked = false;
      state.vars[146] = 13;
      state.flags[36] = true;
      clearSoftKey();
      state.clearInput();
    }
  }

  /**
   * Advance battle questions
   */
  public void advanceState(boolean _next) {
    // When the host is blocked nothing else changes: the round, the state code and the soft keys
    // all stay as they were.
    if (state.host.blocked) {
      state.host.showBlocked(70);
      return;
    }

    if (state.flags[73]) {
      // vars[142] is raised to at least the next round number plus one unless it holds 10; with
      // vars[180] at 3 it becomes at least 5.
      if (state.vars[142] != 10) {
        if (state.vars[142] < state.vars[180] + 2) {
          state.vars[142] = state.vars[180] + 2;
        }
      }
      // Called before vars[180] moves on, so it sees the round that was just finished.
      GameController.getInstance(state).syncState(true, true);

      if (_next) {
        state.vars[180]++;
        // Past the last round no round is loaded; the state switches to 16 instead.
        if (state.vars[180] >= state.vars[179]) {
          state.vars[146] = 16;
          state.flags[20] = false;
        }
        else {
          // The byte cast means round indices must stay within 0 to 127.
          ActionHandler.getInstance(state).loadRound((byte) state.vars[180]);
          state.vars[146] = 13;
        }

      }
      else {
        state.vars[146] = 13;
        state.flags[36] = true;
      }
    }
    else {
      if (_next) {

        // In this mode the index is not incremented, so the current round is loaded again.
        ActionHandler.getInstance(state).loadRound((byte) state.vars[180]);
        state.vars[146] = 13;
        state.flags[36] = false;
      }
      else {
        state.vars[146] = 13;
        state.flags[36] = true;
      }
    }
    clearSoftKeys();
  }
}
