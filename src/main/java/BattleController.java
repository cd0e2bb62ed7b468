/*
 * Drives the battle screens through one shared GameState: a unit catalogue browsed by category, a
 * title and result screen with level advance, and a scrolling site map with per-slot status timers
 * and an action menu. The methods pass data by writing and reading fixed indices of state.vars,
 * state.flags and parallel per-slot arrays rather than by return values, so the order of calls
 * matters. For example, drawCataloguePanel or setupStartView must lay out the text box before
 * setText counts its lines. Input arrives as a queue in state.commands whose length is vars[239];
 * update, processEvents and tick each walk that queue, and tick empties it at its end. The map
 * side needs loadSiteMap before render, tick or the cursor methods touch its tables and sprites,
 * and releaseSiteMap drops them again. Per-slot status is held as bits in statusFlags, and
 * updateTimers counts down the matching timer arrays and clears those bits.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Battle controller: menu phases, action resolution and event dispatch.
 */
public class BattleController {
    /**
     * The one shared controller. getInstance builds it on the first call and ignores the state
     * passed on any later call, so every caller works on the GameState given first.
     */
    private static BattleController instance = null;

    /**
     * Every method reads and writes this object; the controller keeps no other state of its own.
     */
    private GameState state;

    // Indices into state.vars
    private static final int SELECTED_INDEX = 15;
    /**
     * CURSOR_X and CURSOR_Y are the target scroll offsets set by clampPosition; SCROLL_X and
     * SCROLL_Y are the offsets actually drawn, which smoothCameraOffsets eases toward the target.
     */
    private static final int CURSOR_Y = 14;
    private static final int CURSOR_X = 18;
    /**
     * RIGHT_KEY_TEXT is written as -1 in most paths; only a pickable unit (99), an allowed
     * purchase (120) and the amount keys in stage 5 (115 and 116) set other values.
     */
    private static final int RIGHT_KEY_TEXT = 36;
    /**
     * Set to -1 in tick just before the action overlay opens.
     */
    private static final int PENDING_SLOT = 44;
    /**
     * Index into slotKinds and into every per-slot array (statusFlags, counters, timers, pending
     * and the others); resetCursor, advanceCursor and retreatCursor move it.
     */
    private static final int CURRENT_SLOT = 69;
    /**
     * Raised by regenerateEnergy and capped there at 100; drawResultScreen shows it in the first
     * value row.
     */
    private static final int ENERGY = 99;
    private static final int SITE_COUNT = 101;
    /**
     * FIRST_POOL_MAX and SECOND_POOL_MAX are the ceilings that updateTimers clamps the two pools
     * to when a zero or negative drain gives 500 back.
     */
    private static final int FIRST_POOL_MAX = 103;
    private static final int SECOND_POOL_MAX = 106;
    /**
     * The amount chosen in stage 5 of handleEvent, kept between 0 and vars[102]; updateTimers also
     * loads a slot level into it before castSpecial.
     */
    private static final int SEND_COUNT = 112;
    /**
     * Screen selector; this class writes 9 (map confirm), 13, 16 (all levels done) and tests 10 in
     * drawDialog.
     */
    private static final int SCREEN = 146;
    private static final int SCROLL_Y = 213;
    private static final int SCROLL_X = 216;
    /**
     * Number of entries waiting in state.commands; tick resets it to 0 after handling them.
     */
    private static final int EVENT_COUNT = 239;
    private static final int FIRST_POOL = 242;
    /**
     * MAP_ROWS and MAP_COLS are grid extents in map units; drawing scales x by 4 and y by 2, so
     * clampPosition uses MAP_COLS * 4 and MAP_ROWS * 2 as the pixel edges.
     */
    private static final int MAP_ROWS = 247;
    private static final int MAP_COLS = 248;
    private static final int SECOND_POOL = 252;

    /**
     * Private so that getInstance is the only way to get a controller.
     */
    private BattleController(GameState state) {
        this.state = state;
    }

    // 获取单例
    public static BattleController getInstance(GameState state) {
        if (instance == null) {
            instance = new BattleController(state);
        }
        return instance;
    }

    /**
     * Maps a tile code to another tile of its group of four (codes 100..195 and 220..275, grouped
     * by code >> 2). Types 3 and 2 only step one phase up (phase 2 to 3, phase 1 to 2); type 1
     * gives the group's phase-1 tile and any other type its phase-0 tile. Codes outside the
     * ranges, or with the wrong phase for types 3 and 2, give 21. step uses type 1 when marking a
     * unit and type 0 when unmarking it.
     */
    public int resolveTile(int type, int code) {
        // 能转换时返回 code+1，否则返回默认值21
        if (type == 3) {
            // The list holds every code in the two ranges whose low two bits are 2 (102..194 and
            // 222..274 in steps of 4), so for example 134 gives 135 and 135 gives 21.
            if (code == 102 || code == 106 || code == 110 || code == 134 ||
                    code == 114 || code == 118 || code == 122 || code == 126 ||
                    code == 130 || code == 222 || code == 138 || code == 142 ||
                    code == 146 || code == 226 || code == 230 || code == 234 ||
                    code == 238 || code == 242 || code == 246 || code == 150 ||
                    code == 154 || code == 158 || code == 182 || code == 162 ||
                    code == 166 || code == 170 || code == 174 || code == 178 ||
                    code == 250 || code == 186 || code == 190 || code == 194 ||
                    code == 254 || code == 258 || code == 262 || code == 266 ||
                    code == 270 || code == 274) {
                return code + 1;
            }
        } else if (type == 2) {
            // The same shape as above for low bits 1 (101..193 and 221..273), so 101 gives 102 and
            // 102 gives 21.
            if (code == 101 || code == 105 || code == 109 || code == 133 ||
                    code == 113 || code == 117 || code == 121 || code == 125 ||
                    code == 129 || code == 221 || code == 137 || code == 141 ||
                    code == 145 || code == 225 || code == 229 || code == 233 ||
                    code == 237 || code == 241 || code == 245 || code == 149 ||
                    code == 153 || code == 157 || code == 181 || code == 161 ||
                    code == 165 || code == 169 || code == 173 || code == 177 ||
                    code == 249 || code == 185 || code == 189 || code == 193 ||
                    code == 253 || code == 257 || code == 261 || code == 265 ||
                    code == 269 || code == 273) {
                return code + 1;
            }
        } else if (type == 1) {
            // 范围（100~195和220~275）内取四个一组的第二个
            if ((code >= 100 && code <= 195) || (code >= 220 && code <= 275)) {
                // Clearing the low two bits finds the group base. For 107: 107 >> 2 = 26, 26 << 2
                // = 104, plus 1 gives 105.
                return ((code >> 2) << 2) + 1;
            }
        } else {
            // 范围内取四个一组的第一个
            if ((code >= 100 && code <= 195) || (code >= 220 && code <= 275)) {
                // For 107 this gives 104 and for 195 it gives 192; a code that is already a base
                // maps to itself.
                return ((code >> 2) << 2);
            }
        }
        // 不能转换，返回默认值21
        return 21;
    }

    // 根据code得到phase - 返回-1表示不可用
    public int getPhase(int code) {
        // For codes in the two ranges the phase is just the low two bits, code & 3, so 150 gives 2
        // and 151 gives 3; 196..219 and anything outside give -1, which step treats as not
        // switchable.
        if ((code >= 100 && code <= 195) || (code >= 220 && code <= 275)) {
            if ((code & 3) == 0) {
                return 0;
            } else if ((code & 3) == 1) {
                return 1;
            } else if ((code & 3) == 2) {
                return 2;
            } else if ((code & 3) == 3) {
                return 3;
            }
            return -1;
        }
        return -1;  // 不可用
    }

    // -----------------------------------------------------------------
    // 逐个切换单位状态，verify 为 true 时只检查不修改
    // -----------------------------------------------------------------
    public boolean step(int direction, boolean verify) {
        // Moves the unit marking |direction| cells forward or back over the 512 cells. Forward
        // marks the lowest-indexed occupied cell whose code has a valid phase and whose bit 2 is
        // clear; back unmarks the lowest-indexed cell with bit 2 set. It returns false as soon as
        // a step finds no cell and true otherwise, so a direction of 0 returns true without
        // change. With verify set nothing is written, so every step finds the same first cell; a
        // verify call therefore only checks that at least one candidate exists.
        if (direction > 0) {
            // 逐格前进
            for (int j = 0; j < direction; j++) {
                boolean found = false;
                // Each step rescans from cell 0. A cell marked by an earlier step now has bit 2
                // set and is passed over, so three steps mark the first three candidates in index
                // order.
                for (int i = 0; i < 512; i++) {
                    if (state.unitKinds[i] == 0) {
                        continue;
                    }

                    // 检查地砖是否有效
                    int idx = state.unitKinds[i];
                    // unitKinds holds bytes, so 128~255 read as negative; adding 256 restores the
                    // unsigned index, e.g. -1 -> 255.
                    if (idx < 0) {
                        idx += 256;
                    }

                    // Column 12 of kindTable holds the unit's code, stored as a byte and read back
                    // as 0..255 like idx above.
                    int code = state.kindTable[idx][12];
                    if (code < 0) {
                        code += 256;
                    }

                    int phase = getPhase(code);
                    if (phase == -1) {
                        continue;
                    }

                    // 跳过已激活的单位
                    if ((state.cellFlags[i] & 2) == 2) {
                        // Bit 2 in cellFlags marks a cell that step has already switched; the
                        // backward branch looks for exactly this bit.
                        continue;
                    }

                    // 获取成本
                    idx = state.unitKinds[i];
                    if (idx < 0) {
                        idx += 256;
                    }

                    // This repeats the lookup above; nothing between the two changes unitKinds[i],
                    // so code is the same value as before.
                    code = state.kindTable[idx][12];
                    if (code < 0) {
                        code += 256;
                    }

                    int cost = state.getCost(code);
                    if (!verify) {
                        // Bit 2 marks the cell, -17 is ~16 and clears bit 16, and bit 8 is then
                        // set. The backward branch clears all three.
                        state.cellFlags[i] |= 2;
                        state.cellFlags[i] &= -17;
                        state.cellFlags[i] |= 8;
                        // The byte cast wraps, so a kind of 127 becomes -128, which the lookups
                        // above read as 128. The tile drawn below still comes from code, read
                        // before this increment.
                        state.unitKinds[i] = (byte) (state.unitKinds[i] + 1);
                        // Every unit of cost adds 15, so a cost of 4 adds 60 to vars[224].
                        state.vars[224] += 15 * cost;
                        // 渲染改变后的单位
                        ActionController.getInstance(state).drawAt(resolveTile(1, code), state.unitX[i],
                                state.unitY[i]);
                    }
                    found = true;
                    break;
                }

                if (!found) {
                    return false;
                }
            }
        } else if (direction < 0) {
            // 逐格后退
            for (int j = 0; j < -direction; j++) {
                boolean found = false;
                for (int i = 0; i < 512; i++) {
                    // The flags are copied before they are cleared below, because
                    // applyWeightPenalty is given the value the cell had while marked.
                    byte flags = state.cellFlags[i];
                    if ((flags & 2) != 2) {
                        continue;
                    }
                    // The check skips an empty cell as the run below does.
                    if (verify && state.unitKinds[i] == 0) {
                        // In a real run an empty marked cell is cleared and skipped without
                        // counting as found, so verify skips it too and both modes stop on the
                        // same cell.
                        continue;
                    }

                    if (!verify) {
                        // An empty cell has no code, so it passes a cost of 0 to
                        // applyWeightPenalty.
                        int cost = 0;
                        int idx = state.unitKinds[i];
                        if (idx < 0) {
                            idx += 256;
                        }

                        if (state.unitKinds[i] != 0) {
                            int code = state.kindTable[idx][12];
                            if (code < 0) {
                                code += 256;
                            }

                            cost = state.getCost(code);
                        }
                        ActionController.getInstance(state).applyWeightPenalty(flags, cost);
                        // -3, -9 and -17 are ~2, ~8 and ~16, undoing the three bits the forward
                        // branch sets.
                        state.cellFlags[i] &= -3;
                        state.cellFlags[i] &= -9;
                        state.cellFlags[i] &= -17;
                        // 空格只清除标志，继续扫描
                        if (state.unitKinds[i] == 0) {
                            // Because of this continue, one backward step can clear several empty
                            // marked cells before it reaches an occupied one and counts as found.
                            continue;
                        }
                        // idx was computed before the empty check and is only used here for an
                        // occupied cell.
                        int code = state.kindTable[idx][12];
                        if (code < 0) {
                            code += 256;
                        }

                        // 渲染改变后的单位
                        ActionController.getInstance(state).drawAt(resolveTile(0, code), state.unitX[i],
                                state.unitY[i]);
                    }
                    found = true;
                    break;
                }

                if (!found) {
                    return false;
                }
            }
        }
        // Reached only when every requested step found a cell.
        return true;
    }

    /**
     * onIdle does nothing in this class, so this amounts to a garbage collection followed by
     * begin, which resets the catalogue to category 7.
     */
    public void cleanup() {
        onIdle();
        System.gc();
        begin();
    }

    // -----------------------------------------------------------------
    // 重置状态并开始扫描
    // -----------------------------------------------------------------
    public void begin() {
        // Category 7 starts from row 2 and scanFrom(1) then searches forward from row 3 for the
        // first row in that category. If none is found, row 2 stays current.
        state.vars[55] = 7;
        state.vars[71] = 2;
        scanFrom(1);
    }

    /**
     * Called by cleanup and setActive; it has an empty body here.
     */
    public void onIdle() {
    }

    // -----------------------------------------------------------------
    // 从当前单位开始扫描下一个同阵营单位
    // -----------------------------------------------------------------
    public void scanFrom(int offset) {
        // Walks kindTable rows by offset from the current row vars[71] and stops at the first row
        // whose field 3 equals the category vars[55] and whose field 11 is not 99. The walk stops
        // without a match when it comes back to the starting row, leaving vars[71] unchanged. With
        // an offset of 0 the loop does not run at all, so setActive(false) only refreshes the text
        // for the current row. The final 48 rows are never visited.
        int walkIdx = state.vars[71] + offset;

        while (walkIdx != state.vars[71]) {
            boolean valid = true;

            // 环形边界处理
            if (walkIdx >= state.kindTable.length - 48) {
                // Rows from length - 48 on wrap to row 0. With 100 rows, index 52 wraps to 0 and
                // -1 wraps to 51. valid is cleared so that the wrapped index is tested before any
                // further step.
                walkIdx = 0;
                valid = false;
            } else if (walkIdx < 0) {
                walkIdx = state.kindTable.length - 1 - 48;
                valid = false;
            }

            // 检查阵营和状态
            if ((state.kindTable[walkIdx][3] == state.vars[55]) && (state.kindTable[walkIdx][11] != 99)) {
                state.vars[71] = walkIdx;
                break;
            }

            if (valid) {
                walkIdx += offset;
            }
        }

        // flags[43] means the current row may be picked; update's command 4 only opens the row
        // while it is set.
        state.flags[43] = true;

        // Field 9 is the unit's cap, read as a signed byte, so -1 means no cap.
        byte limit = state.kindTable[state.vars[71]][9];
        // When vars[62] is below the unit's field 11 and flags[30] is clear, text 80 is used
        // instead.
        if (state.vars[62] < state.kindTable[state.vars[71]][11]) {
            if (!state.flags[30]) {
                // Text 80 also makes drawCataloguePanel leave out its value rows.
                state.vars[193] = 80;
                state.flags[43] = false;
                state.vars[RIGHT_KEY_TEXT] = -1;
                setText(state.vars[193]);
                return;
            }
        }

        // The row is pickable while its count is below the cap, or the cap is -1. With a cap of 3
        // and a count of 3 the code falls through to text 81.
        if ((state.unitCounts[state.vars[71]] < limit) || (limit == -1)) {
            // vars[50] must be below 512 to use the unit's own text; otherwise text 81 follows.
            if (state.vars[50] < 512) {
                int base = 1;
                // The same test appears in fetchNext and drawCataloguePanel. A code of 100 or
                // more, a negative code (a byte of 128..255 read signed), or one of the listed
                // small codes selects the second text bank at 316.
                if ((state.kindTable[state.vars[71]][12] >= 100) || (state.kindTable[state.vars[71]][12] == 10)
                        || (state.kindTable[state.vars[71]][12] == 11)
                        || (state.kindTable[state.vars[71]][12] == 12)
                        || (state.kindTable[state.vars[71]][12] == 13)
                        || (state.kindTable[state.vars[71]][12] == 14)
                        || (state.kindTable[state.vars[71]][12] == 75)
                        || (state.kindTable[state.vars[71]][12] == 65)
                        || (state.kindTable[state.vars[71]][12] == 94) || (state.kindTable[state.vars[71]][12] == 18)
                        || (state.kindTable[state.vars[71]][12] < 0)) {
                    base = 316;
                }
                // Two texts per field-6 value, e.g. field 6 = 3 gives 7, or 322 with base 316.
                state.vars[193] = base + state.kindTable[state.vars[71]][6] * 2;
                // 99 marks the right key as usable; both refusal paths set -1 instead.
                state.vars[RIGHT_KEY_TEXT] = 99;
                setText(state.vars[193]);
                return;
            }
        }

        // Reached when the cap is full or vars[50] is 512 or more.
        state.vars[193] = 81;
        state.flags[43] = false;
        state.vars[RIGHT_KEY_TEXT] = -1;
        setText(state.vars[193]);
    }

    // -----------------------------------------------------------------
    // 获取当前回合的单位
    // -----------------------------------------------------------------
    public void fetchNext() {

        // 从 unitRows 获取当前需要处理的单位索引
        byte row = state.unitRows[state.selectedUnit];
        // A negative row means unitRows is not ready, so ActionController.update is asked to fill
        // it. The value read after that is used without a second check, so it must then be 0 or
        // more.
        if (row < 0) {
            // 索引无效时先更新再重新读取
            ActionController.getInstance(state).update();
            row = state.unitRows[state.selectedUnit];
        }

        // The category follows the fetched row; a field-3 value of -1 is shown as category 0.
        state.vars[55] = state.kindTable[row][3];
        if (state.vars[55] == -1) {
            state.vars[55] = 0;
        }

        // fetchNext takes the row from unitRows, unlike scanFrom, which searches for it.
        state.vars[71] = row;

        // ═══ 根据单位类型分发 ═══
        if (state.flags[22]) {
            if (state.kindTable[state.vars[71]][12] == 82) {
                // Text 82 with vars[36] = 120 is used only when this sum is below vars[133];
                // otherwise text 83.
                int totalStaff = state.vars[102] + state.vars[107];
                // The total counts the staff already held, the staff in vars[107] and every
                // pending amount. For example 3 + 2 + (1 + 0 + 4) = 10 against vars[133] = 12
                // allows a purchase. Each purchase in update adds one to vars[102] and calls
                // fetchNext again, so purchases stay possible until the total reaches vars[133].
                for (int i = 0; i < state.pending.length; i++) {
                    totalStaff += state.pending[i];
                }

                if (totalStaff < state.vars[133]) {
                    // flags[3] is the switch that update's active-mode command 4 reads before it
                    // charges 500.
                    state.flags[3] = true;
                    state.vars[RIGHT_KEY_TEXT] = 120;
                    state.vars[193] = 82;
                } else {
                    state.flags[3] = false;
                    state.vars[RIGHT_KEY_TEXT] = -1;
                    state.vars[193] = 83;
                }
            } else {
                // Without code 82 the text follows the same rule as scanFrom: 1 plus two per
                // field-6 value, moved to the 316 bank by the code test below.
                state.vars[193] = 1 + state.kindTable[state.vars[71]][6] * 2;
                if (state.kindTable[state.vars[71]][12] >= 100
                        || (state.kindTable[state.vars[71]][12] == 10)
                        || (state.kindTable[state.vars[71]][12] == 11)
                        || (state.kindTable[state.vars[71]][12] == 12)
                        || (state.kindTable[state.vars[71]][12] == 13)
                        || (state.kindTable[state.vars[71]][12] == 14)
                        || (state.kindTable[state.vars[71]][12] == 75)
                        || (state.kindTable[state.vars[71]][12] == 65)
                        || (state.kindTable[state.vars[71]][12] == 94)
                        || (state.kindTable[state.vars[71]][12] == 18)
                        || (state.kindTable[state.vars[71]][12] < 0)) {
                    state.vars[193] = 316 + state.kindTable[state.vars[71]][6] * 2;
                }
                // Any earlier purchase permission is withdrawn once the row is not the code-82
                // unit.
                state.flags[3] = false;
            }
        } else {
            state.vars[193] = 1 + state.kindTable[state.vars[71]][6] * 2;
            if (state.kindTable[state.vars[71]][12] >= 100
                    || (state.kindTable[state.vars[71]][12] == 10) || (state.kindTable[state.vars[71]][12] == 11)
                    || (state.kindTable[state.vars[71]][12] == 12)
                    || (state.kindTable[state.vars[71]][12] == 13)
                    || (state.kindTable[state.vars[71]][12] == 14)
                    || (state.kindTable[state.vars[71]][12] == 75)
                    || (state.kindTable[state.vars[71]][12] == 65)
                    || (state.kindTable[state.vars[71]][12] == 94) || (state.kindTable[state.vars[71]][12] == 18)
                    || (state.kindTable[state.vars[71]][12] < 0)) {
                state.vars[193] = 316 + state.kindTable[state.vars[71]][6] * 2;
            }
            // In the inactive mode flags[3] is left as it was; only the active mode reads it.
            state.vars[RIGHT_KEY_TEXT] = -1;
        }

        // The text chosen in whichever branch ran is set and its line count is recomputed.
        setText(state.vars[193]);
    }

    // -----------------------------------------------------------------
    // 设置激活状态
    // -----------------------------------------------------------------
    public void setActive(boolean active) {
        // flags[22] selects the mode: active takes the row from unitRows through fetchNext,
        // inactive keeps the current row and rescans with offset 0, which only refreshes its text.
        // Both paths end by showing sprites[40] in the sprites[74] position and setting flags[34].
        state.flags[22] = active;
        state.vars[RIGHT_KEY_TEXT] = -1;
        onIdle();

        if (state.flags[22]) {
            fetchNext();
        } else {
            scanFrom(0);
        }

        // 更新 UI
        state.sprites[74] = state.sprites[40];
        state.flags[34] = true;
    }

    // Applies the queued actions for this frame, then scrolls the text.
    public void update(int deltaTime) {
        // Handles each of the vars[239] queued entries in state.commands; flags[22] selects which
        // set of actions applies.
        for (int i = 0; i < state.vars[EVENT_COUNT]; i++) {
            // flags[22] is read for each queued entry, and the two modes share command codes but
            // act differently. For example command 4 opens a row in the inactive mode and buys in
            // the active one. Commands 5 and 7 behave alike, and codes without a case are ignored.
            if (!state.flags[22]) {
                switch (state.commands[i]) {
                case 5:
                case 7:
                    GameController.getInstance(state).playSound(6003);
                    state.flags[34] = false;

                    // Command 5 or 7 closes the catalogue: the action is finished, sprites[70]
                    // goes back into the sprites[74] position and the whole screen is redrawn
                    // before ActionController takes input again.
                    ActionController.getInstance(state).finishAction();

                    state.sprites[74] = state.sprites[70];

                    state.vars[RIGHT_KEY_TEXT] = -1;

                    GameEngine.getInstance(state).requestRedraw();
                    GameEngine.getInstance(state).updateView();
                    GameEngine.getInstance(state).invalidate(0, 0, state.screenWidth, state.screenHeight);

                    ActionController.getInstance(state).refresh();
                    ActionController.getInstance(state).handleInput();
                    break;

                case 4:

                    // Only a row that scanFrom marked pickable can be opened.
                    if (state.flags[43]) {
                        GameController.getInstance(state).playSound(6002);
                        state.flags[34] = false;
                        state.flags[66] = false;

                        state.sprites[74] = state.sprites[70];

                        state.vars[RIGHT_KEY_TEXT] = -1;
                        // Tiles 0, 3, 16, 34, 56 and 74 set vars[161] to 0, tiles 1 and 2 set it
                        // to their own number, and any other tile opens as an item.
                        if (state.vars[71] == 0) {
                            ActionController.getInstance(state).pickPath();
                            state.vars[161] = 0;
                        } else if (state.vars[71] == 1) {
                            ActionController.getInstance(state).pickPath();
                            state.vars[161] = 1;

                        } else if (state.vars[71] == 2) {
                            ActionController.getInstance(state).pickPath();
                            state.vars[161] = 2;
                        } else if (state.vars[71] == 3) {
                            ActionController.getInstance(state).pickPath();
                            state.vars[161] = 0;
                        } else if (state.vars[71] == 16) {
                            ActionController.getInstance(state).pickPath();
                            state.vars[161] = 0;
                        } else if (state.vars[71] == 34) {
                            ActionController.getInstance(state).pickPath();
                            state.vars[161] = 0;
                        } else if (state.vars[71] == 56) {
                            ActionController.getInstance(state).pickPath();
                            state.vars[161] = 0;
                        } else if (state.vars[71] == 74) {
                            ActionController.getInstance(state).pickPath();
                            state.vars[161] = 0;
                        } else {
                            // pickBuilding is given the row index itself, unlike the fixed rows
                            // above, which go through pickPath.
                            ActionController.getInstance(state).pickBuilding(state.vars[71]);
                        }

                    }
                    // The screen is redrawn even when flags[43] is off, but ActionController is
                    // refreshed only when it is on.
                    GameEngine.getInstance(state).requestRedraw();
                    GameEngine.getInstance(state).updateView();
                    GameEngine.getInstance(state).invalidate(0, 0, state.screenWidth, state.screenHeight);
                    if (state.flags[43])
                        ActionController.getInstance(state).refresh();
                    break;

                case 3:
                    GameController.getInstance(state).playSound(6004);
                    // Command 3 walks forward and command 2 walks back, the reverse of tick's map
                    // commands, where 2 advances the cursor.
                    scanFrom(1);
                    break;

                case 2:
                    GameController.getInstance(state).playSound(6004);
                    scanFrom(-1);
                    break;

                case 1:
                    // vars[55] wraps within 1..12: stepping down from 1 gives 12.
                    state.vars[55]--;
                    if (state.vars[55] <= 0)
                        state.vars[55] = 12;

                    // The walk restarts from row 1, or row 2 for category 7 as in begin.
                    // scanFrom(1) tests from the row after it and stops on returning to it, so the
                    // start row itself is not tested, and if nothing matches vars[71] stays at
                    // that start row.
                    state.vars[71] = 1;

                    if (state.vars[55] == 7)
                        state.vars[71] = 2;
                    scanFrom(1);

                    GameController.getInstance(state).playSound(6004);
                    break;

                case 0:
                    // Category steps up with wrap-around from 12 to 1, the mirror of command 1.
                    state.vars[55]++;
                    if (state.vars[55] >= 13)
                        state.vars[55] = 1;

                    state.vars[71] = 1;

                    if (state.vars[55] == 7)
                        state.vars[71] = 2;

                    scanFrom(1);
                    GameController.getInstance(state).playSound(6004);
                    break;
                }

            } else {
                switch (state.commands[i]) {
                case 5:
                case 7:
                    GameController.getInstance(state).playSound(6003);
                    state.flags[34] = false;

                    ActionController.getInstance(state).finishAction();

                    state.sprites[74] = state.sprites[70];

                    // fetchNext loads the unit for the current turn, but begin then resets the
                    // category to 7 and rescans, so the text left showing is the one scanFrom
                    // picks.
                    fetchNext();
                    begin();

                    ActionController.getInstance(state).refresh();
                    GameEngine.getInstance(state).requestRedraw();

                    GameEngine.getInstance(state).updateView();
                    GameEngine.getInstance(state).invalidate(0, 0, state.screenWidth, state.screenHeight);
                    ActionController.getInstance(state).refresh();
                    ActionController.getInstance(state).handleInput();
                    break;

                case 4:
                    GameController.getInstance(state).playSound(6002);
                    // flags[3] comes from fetchNext. Each press with it set costs 500 of balance,
                    // adds one to vars[102] and recomputes flags[3], so repeated presses stop once
                    // the total reaches vars[133].
                    if (state.flags[3]) {
                        state.balance -= 500;
                        state.vars[102]++;
                        fetchNext();
                    }
                    break;
                }
            }
        }

        // scrollText runs once per call, after all queued entries, whether or not any were
        // queued.
        scrollText(deltaTime);

    }

    // Building catalogue panel: selector arrows, stat rows and the title bar at the bottom.
    public void drawCataloguePanel() {
        // One bob offset per draw is shared by both arrow pairs, so they move in step.
        int offset = GameController.getInstance(state).bobOffset();
        int x;
        int y;
        int popupY;
        int barH;
        int w;
        int shrink = 0;
        int adj = 3;

        // For a 240-pixel width: panelW = 240 - 15 = 225 and x = 7; panelH is half the height but at least
        // 160.
        int panelW = state.screenWidth - (state.screenWidth >> 4);
        // A 208-pixel-high screen gives 104, which is raised to 160, and then y = (208 - 160) >> 1
        // = 24.
        int panelH = state.screenHeight >> 1;

        if (panelH < 160) {
            panelH = 160;
        }

        x = (state.screenWidth - panelW) >> 1;
        y = (state.screenHeight - panelH) >> 1;

        // The stat rows take about half the panel; for panelW 225 this is 112 + 3 = 115.
        w = (panelW >> 1) + adj;

        state.renderer.setColor(0xebde85);

        state.renderer.fillRect(x, y, panelW, panelH);
        // The frame sits one pixel outside the fill on the top and left and is adj pixels wider
        // than the fill.
        state.drawFrame(x - 1, y - 1, panelW + adj, panelH + 2);

        int categoryText = state.vars[55];

        // Categories 8..12 map to texts 373..377, 7 to 74, 6 to 378 and 0 to 40. Any other value
        // gets 74 added, so 3 shows text 77.
        if (categoryText == 8)
            categoryText = 373;
        else if (categoryText == 9)
            categoryText = 374;
        else if (categoryText == 10)
            categoryText = 375;
        else if (categoryText == 11)
            categoryText = 376;
        else if (categoryText == 12)
            categoryText = 377;
        else if (categoryText == 7)
            categoryText = 74;
        else if (categoryText == 6)
            categoryText = 378;
        else if (categoryText == 0)
            categoryText = 40;
        else
            categoryText += 74;

        int textOffset = 0;

        // The offset is 315 rather than 316, and the box below adds no 1, so it shows the id one
        // below the one setText uses. For field 6 = 3 the status line shows 7 (or 322) and this
        // box 6 (or 321).
        if (state.kindTable[state.vars[71]][12] >= 100 || state.kindTable[state.vars[71]][12] == 10
                || state.kindTable[state.vars[71]][12] == 11
                || state.kindTable[state.vars[71]][12] == 12
                || state.kindTable[state.vars[71]][12] == 13
                || state.kindTable[state.vars[71]][12] == 14
                || state.kindTable[state.vars[71]][12] == 75
                || state.kindTable[state.vars[71]][12] == 65
                || state.kindTable[state.vars[71]][12] == 94
                || state.kindTable[state.vars[71]][12] == 18 || state.kindTable[state.vars[71]][12] < 0)
            textOffset = 63 * 5;

        int half = state.lineHeight() >> 1;
        // Shift binds looser than addition, so this is (3 * lineHeight) >> 1; a 16-pixel line gives
        // 24.
        int boxH = state.lineHeight() + state.lineHeight() + state.lineHeight() >> 1;
        // The category box is inset by adj + adj / 2 = 4 pixels. With a 16-pixel line, boxH is 24
        // and the box height is 24 + 4 = 28.
        drawDialog(x + adj + (adj >> 1), y + state.lineHeight(), panelW - (adj << 1) - (adj >> 1), boxH + (state.lineHeight() >> 2), categoryText, 1);

        // The unit-name box is inset two lines on each side to leave room for the arrows. With a
        // 16-pixel line and panelW 225 it starts at x + 35 and is 225 - 6 - 64 = 155 wide.
        int dlgX = x + adj + (state.lineHeight() << 1);
        int dlgW = panelW - (adj << 1) - (state.lineHeight() << 2);
        // For an even line height this is y plus three lines, so y + 48 with a 16-pixel line.
        int dlgY = y + (state.lineHeight() << 1) + ((state.lineHeight() >> 1) + half);

        drawDialog(dlgX, dlgY, dlgW, boxH + (state.lineHeight() >> 2), (textOffset + ((state.kindTable[state.vars[71]][6]) * 2)), 1);

        // The arrows are only drawn in the inactive mode, where update's commands 2 and 3 walk the
        // rows. The left one sits just left of the box and moves right by the offset, and the
        // right one moves left by the same amount.
        if (!state.flags[22]) {
            state.renderer.drawAnchored(state.sprites[8], dlgX + offset - state.sprites[8].width() - (adj >> 1), dlgY + 2, Graphics.TOP | Graphics.LEFT);
            state.renderer.drawAnchored(state.sprites[5], dlgX + dlgW - offset + (adj >> 1), dlgY + 2, Graphics.TOP | Graphics.LEFT);

        }

        // The second pair is drawn at the panel's left edge and moves in opposite directions,
        // following the category change on commands 0 and 1.
        if (!state.flags[22]) {
            state.renderer.drawAnchored(state.sprites[20], x, y + (state.lineHeight() >> 1) + offset, Graphics.TOP | Graphics.LEFT);
            state.renderer.drawAnchored(state.sprites[9], x, y + (state.lineHeight() << 1) + half - offset, Graphics.TOP | Graphics.LEFT);
        }

        // This comes to y plus six lines, so y + 96 with a 16-pixel line.
        popupY = y + state.lineHeight() + ((state.lineHeight() << 1) + state.lineHeight()) + (state.lineHeight() << 1);

        // On screens under 160 pixels the first row is raised half a line and the second row below
        // is skipped.
        if (state.screenHeight < 160) {
            shrink = 1;
            popupY -= state.lineHeight() >> 1;
        }

        drawPopup(x + adj + 2, popupY, w, 72);

        if (state.vars[193] != 80) {
            // Field 4 is a byte read back as 0..255 and shown times 10, so a stored -56 reads as
            // 200 and shows 2000.
            int value = state.kindTable[state.vars[71]][4];
            // stored as a signed byte, read back as 0..255
            if (value < 0)
                value += 256;
            state.drawNumber(value * 10, x + 2 + w - adj, popupY, Graphics.TOP | Graphics.RIGHT);
        }

        state.graphics.setClip(0, 0, state.screenWidth, state.screenHeight);

        if (shrink == 0) {
            // The second row sits two lines lower and shows field 5 as the signed byte it is
            // stored as.
            popupY += state.lineHeight() + state.lineHeight();
            drawPopup(x + adj + 2, popupY, w, 73);
            if (state.vars[193] != 80)
                state.drawNumber(state.kindTable[state.vars[71]][5], x + 2 + w - adj, popupY, Graphics.TOP | Graphics.RIGHT);
            state.graphics.setClip(0, 0, state.screenWidth, state.screenHeight);
        }

        barH = state.sprites[44].height();

        int barY = y + panelH - barH - state.lineHeight();

        // The text width is what remains of the screen after the title image, 18 pixels of padding
        // and both side margins. For a 240-wide screen with x = 7 and a 40-pixel image, this is
        // 240 - 40 - 12 - 6 - 14 = 168.
        state.vars[47] = state.screenWidth - state.sprites[44].width() - (adj << 2) - (adj << 1) - (x << 1);
        // Substituting vars[47] from the line above, the shifted term is always 6 >> 1 = 3, so
        // the title image always starts at x + 6.
        int barX = x + adj + ((state.screenWidth - state.sprites[44].width() - state.vars[47] - (adj << 2) - (x << 1)) >> 1);
        state.renderer.drawAnchored(state.sprites[44], barX, barY, Graphics.TOP | Graphics.LEFT);
        // The filled bar begins where the title image ends and is 6 pixels wider than the text
        // area.
        barX += state.sprites[44].width();

        state.renderer.setColor(0xe3bd7f);
        state.renderer.setPenColor(0xe3bd7f);
        state.renderer.fillRect(barX, barY, state.vars[47] + (adj << 1), barH);

        // vars[76], [77], [47] and [34] hold the title bar's position, width and height;
        // setText and drawStatus read them, so this panel must be drawn before either is called.
        state.vars[76] = barX + adj;
        state.vars[77] = barY;
        state.vars[34] = barH;

        // The title bar text is drawn from the first visible line vars[11], which scrollText
        // moves.
        state.drawWrappedText(state.vars[193], state.vars[76], state.vars[77] + (state.lineHeight() >> 1), state.vars[47], state.vars[34],
                state.vars[11], Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * sprites[54] is the popup end piece that drawPopup measures and draws; both sprites are
     * replaced by new objects on every call.
     */
    public void loadSprites() {
        state.sprites[54] = new Sprite2(state.host, state);
        state.sprites[54].loadImage("POPUPB");

        state.sprites[73] = new Sprite2(state.host, state);
        state.sprites[73].loadImage("BORDER");
    }

    /**
     * The line count and the lines per page both depend on vars[47] and vars[34], so a layout
     * method must set these first. With a box height of 56 and a 16-pixel line, a page holds (56 -
     * 2) / 19 = 2 lines. A height under lh + 5 gives 0 lines per page, and scrollText then never
     * moves.
     */
    public void setText(int id) {
        state.vars[193] = id;
        state.vars[11] = 0;
        state.vars[43] = state.countLines(id, state.vars[47] - 6);
        // The timer is restarted so the new text shows its first page for a full 3 seconds.
        state.timer = 0;

        state.vars[25] = (state.vars[34] - 2) / (state.lineHeight() + 3);

    }

    public void drawStatus() {
        // The text is inset 3 pixels on the left and 1 at the top, and 6 narrower and 2 shorter,
        // matching the width setText used to count lines.
        state.drawWrappedText(state.vars[193], (state.vars[76] + 3), ((state.vars[77] + 1)), (state.vars[47] - 6),
                state.vars[34] - 2, state.vars[11], Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Draws a stat row as the popup sprite on the right and a filled strip to its left. The strip
     * is a 2-pixel top edge, a body of sprite height - 6, a 2-pixel bottom edge and a 2-pixel
     * black line, so it is as tall as the sprite. After y has moved down by h + 4, the label y is
     * y - 4 - h, which is the popup's original top.
     */
    public void drawPopup(int x, int y, int w, int text) {
        int spriteW = state.sprites[54].width();
        int h = state.sprites[54].height() - 6;

        state.renderer.drawAnchored(state.sprites[54], x + w - spriteW, y, Graphics.TOP | Graphics.LEFT);

        state.renderer.setColor(0xd7a157);
        state.renderer.setPenColor(0xd7a157);
        state.renderer.fillRect(x, y, w - spriteW, 2);
        y += 2;
        state.renderer.setColor(0xe3bd7f);
        state.renderer.setPenColor(0xe3bd7f);
        state.renderer.fillRect(x, y, w - spriteW, h);

        state.renderer.setColor(0xd7a157);
        state.renderer.setPenColor(0xd7a157);
        state.renderer.fillRect(x, y, 2, h);

        y += h;

        state.renderer.setColor(0xd7a157);
        state.renderer.setPenColor(0xd7a157);
        state.renderer.fillRect(x, y, w - spriteW, 2);

        y += 2;

        state.renderer.setColor(0x000000);
        state.renderer.setPenColor(0x000000);
        state.renderer.fillRect(x, y, w - spriteW, 2);
        state.drawTextById(text, x + 6, y - 4 - h, Graphics.TOP | Graphics.LEFT);
        state.graphics.setClip(0, 0, state.screenWidth, state.screenHeight);

    }

    /**
     * Draws a two-colored border of width borderWidth around the given rectangle
     */
    public void drawBorder(int x, int y, int w, int h, int borderWidth) {

        // Outer edge
        state.graphics.setColor(0x00FFFFFF);
        // The outer strips lie just outside each side and span only w or h, so the four outer
        // corner squares stay unpainted.
        state.renderer.setPenColor(0x00FFFFFF);
        state.graphics.fillRect(x, y - borderWidth, w, borderWidth);
        state.graphics.fillRect(x - borderWidth, y, borderWidth, h);
        state.graphics.fillRect(x + w, y, borderWidth, h);
        state.graphics.fillRect(x, y + h, w, borderWidth);
        // Inner edge
        state.graphics.setColor(0x005E6679);
        state.renderer.setPenColor(0x005E6679);
        // The inner strips lie inside the rectangle, so the border takes borderWidth pixels from each side.
        state.graphics.fillRect(x, y, w, borderWidth);
        state.graphics.fillRect(x, y, borderWidth, h);
        state.graphics.fillRect(x + w - borderWidth, y, borderWidth, h);
        state.graphics.fillRect(x, y + h - borderWidth, w, borderWidth);
    }

    /**
     * Draws a dialog, with border and wrapped text
     */
    public void drawDialog(int x, int y, int w, int h, int text, int borderWidth) {

        // The border takes borderWidth from each side; the text is drawn from a quarter line
        // higher, from its first line (offset 0), with 5 pixels of side padding. Screen 10 moves
        // it 2 pixels down.
        drawBorder(x, y, w, h, borderWidth);

        state.graphics.setColor(0xE3BD7F);
        state.renderer.setPenColor(0xE3BD7F);
        // Fills inside the border: with w = 100 and borderWidth = 4 the fill is 92 wide.
        state.graphics.fillRect(x + borderWidth, y + borderWidth, w - (borderWidth << 1), h - (borderWidth << 1));

        y = y - (state.lineHeight() >> 2);

        if (state.vars[SCREEN] == 10) {
            state.drawWrappedText(text, x + 5, y + 1 + 2, w - 10, h, 0,
            Graphics.TOP | Graphics.LEFT);
        }
        else {
            state.drawWrappedText(text, x + 5, y + 1, w - 10, h, 0,
            Graphics.TOP | Graphics.LEFT);
        }

        // Drawing text may narrow the clip, so it is reset to the full screen for the next caller.
        state.renderer.setClip(0, 0, state.screenWidth, state.screenHeight);
    }

    /**
     * Turns the text box to its next box of lines every 3 seconds
     */
    public void scrollText(int deltaTime) {
        // vars[11] is the first visible line, vars[25] the lines per page and vars[43] the total
        // line count, all set by setText. With 5 lines and 2 per page the start goes 0, 2, 4, then
        // back to 0. The test is strictly greater, so a timer of exactly 3000 waits one more call.
        state.timer = state.timer + deltaTime;
        // Only one step is taken per call however large deltaTime is; the remainder is kept, so 2900 plus 250
        // gives one step and leaves timer at 150.
        if (state.timer > 3000) {

            state.vars[11] = state.vars[11] + state.vars[25];
            if (state.vars[11] >= state.vars[43]) {
                state.vars[11] = 0;
            }

            state.timer = state.timer % 3000;
        }
    }

    /**
     * Loads the result screen's won or lost image and its banner
     */
    public void loadResultImages() {
        // The text ids in vars are set first because drawResultScreen reads them.
        initTextIds();

        // flags[73] chooses whether sprites[34] or sprites[35] is loaded; an existing Sprite2
        // object is reused and only its image is reloaded.
        if (state.flags[73]) {
            if (state.sprites[34] == null) {
                state.sprites[34] = new Sprite2(state.host, state);
            }
            state.sprites[34].loadSpriteDefault(state.host, "FILE", 5409);
        }
        else {
            if (state.sprites[35] == null) {
                state.sprites[35] = new Sprite2(state.host, state);
            }

            state.sprites[35].loadSpriteDefault(state.host, "FILE", 5405);
        }

        if (state.sprites[2] == null) {
            state.sprites[2] = new Sprite2(state.host, state);
        }
        state.sprites[2].loadSpriteDefault(state.host, "FILE", 5439);

        // The press counter is reset so that processEvents acts on the first confirm press.
        state.vars[92] = 0;
    }

    /**
     * Draws the result screen with its value rows and soft key labels
     */
    public void drawResultScreen() {

        state.renderer.setClip(0, 0, state.screenWidth, state.screenHeight);
        state.graphics.setColor(0x55C711);
        state.renderer.setPenColor(0x55C711);
        state.graphics.fillRect(0, 0, state.screenWidth, state.screenHeight);

        state.graphics.setColor(0xFEEA29);
        state.renderer.setPenColor(0xFEEA29);
        state.renderer.fillRect(0, 0, state.screenWidth, state.lineHeight() * 3);

        state.renderer.drawLine(0, state.lineHeight() * 3 + 2, state.screenWidth, state.lineHeight() * 3 + 2);

        state.graphics.fillRect(0, state.screenHeight - 15, state.screenWidth, 15);

        state.graphics.setColor(0x00000000);
        state.renderer.setPenColor(0x00000000);

        state.graphics.fillRect(0, state.screenHeight - 15 - 2, state.screenWidth, 3);

        // A vars[180] of -1 leaves out the level title. Otherwise text vars[90] is shifted left by
        // half the width of the number text, and the number vars[180] + 1 is centred 7 pixels past
        // the text's right edge.
        if (state.vars[180] != -1) {
            int titleWidth = state.textWidth(state.vars[90]);

            state.drawTextById(state.vars[90], ((state.screenWidth >> 1)) - ((state.textWidth("" + (state.vars[180] + 1))) >> 1), 2, Graphics.TOP | Graphics.HCENTER);
            state.drawNumber(state.vars[180] + 1, ((state.screenWidth + titleWidth) >> 1) + 7, 2, Graphics.TOP | Graphics.HCENTER);

            state.drawTextById(state.vars[145], state.screenWidth / 2, 4 + state.lineHeight(), Graphics.TOP | Graphics.HCENTER);
        }

        // With a 16-pixel line the value panel is 112 - 12 = 100 pixels tall.
        int panelHeight = state.lineHeight() * 7 - ((state.lineHeight() * 3) >> 2);
  
        // The free band is what is left after ten lines and the panel. For a 320-pixel height and
        // 16-pixel lines that is 320 - 160 - 100 = 60. A landscape screen gets one more line,
        // which comes from a taller band rather than a shorter panel.
        int freeHeight = state.screenHeight - state.lineHeight() * 10 - panelHeight;

        if (state.screenWidth > state.screenHeight) {
            freeHeight += state.lineHeight();
        }

        
        int headerHeight = state.lineHeight() * 3;

        // flags[73] selects text 429 or 430, centred in the free band below the header.
        if (state.flags[73]) {
                state.drawTextById(429, state.screenWidth / 2, headerHeight + (freeHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        
        } else {
            state.drawTextById(430, state.screenWidth / 2, headerHeight + (freeHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        
        // Starting at 0, the column takes the widest of the four row labels.
        int columnWidth = 0;
        if (columnWidth < state.textWidth(state.vars[26])) {
            columnWidth = state.textWidth(state.vars[26]);
        }
        if (columnWidth < state.textWidth(state.vars[63])) {
            columnWidth = state.textWidth(state.vars[63]);
        }
        if (columnWidth < state.textWidth(state.vars[123])) {
            columnWidth = state.textWidth(state.vars[123]);
        }
        if (columnWidth < state.textWidth(state.vars[79])) {
            columnWidth = state.textWidth(state.vars[79]);
        }

        // The column width is the widest row label plus room for a three-digit value and the marker
        // text, so values right-align at indent + columnWidth.
        columnWidth += state.textWidth(" 999") + state.textWidth(203);

        // The column is centred, so labels start at indent and values right-align at indent +
        // columnWidth.
        int indent = (state.screenWidth - columnWidth) >> 1;

        // draw borders
        int y = headerHeight + freeHeight;
        // The score band runs from one line above y to one line below it, with the score row
        // vertically centred at y - 1.
        state.graphics.setColor(0xFEEA29);
        state.renderer.setPenColor(0xFEEA29);
        state.renderer.drawLine(0, y - state.lineHeight(), state.screenWidth, y - state.lineHeight());
        state.renderer.fillRect(0, y - state.lineHeight() + 2, state.screenWidth, (state.lineHeight() << 1) - 4);
        state.renderer.drawLine(0, y + state.lineHeight(), state.screenWidth, y + state.lineHeight());

        state.drawTextById(state.vars[137], indent, y - 1, Graphics.VCENTER | Graphics.LEFT);
        state.drawNumber(state.playerScore, indent + columnWidth, y - 1, Graphics.VCENTER | Graphics.RIGHT);

        // The value panel starts a line and a half below the score row's centre.
        y += state.lineHeight() + (state.lineHeight() >> 1);

        state.graphics.setColor(0xE3DE74);
        state.graphics.fillRect(0, y, state.screenWidth, panelHeight);
        state.drawFrame(0, y, state.screenWidth, panelHeight);

        y += state.lineHeight() + (state.lineHeight() >> 2);
        state.drawTextById(state.vars[26], indent, y, Graphics.VCENTER | Graphics.LEFT);

        // weightA of 2 or more adds text 203 two lines to the left of the value's right edge; the
        // three rows below use weightB, weightC and weightD in the same way.
        if (state.weightA >= 2) {
            state.drawTextById(203, indent + columnWidth - (state.lineHeight() << 1), y, Graphics.VCENTER | Graphics.RIGHT);
        }
        state.drawNumber(state.vars[ENERGY], indent + columnWidth, y, Graphics.VCENTER | Graphics.RIGHT);

        y += state.lineHeight() + (state.lineHeight() >> 2);
        state.drawTextById(state.vars[63], indent, y, Graphics.VCENTER | Graphics.LEFT);
        if (state.weightB >= 2) {
            state.drawTextById(203, indent + columnWidth - (state.lineHeight() << 1), y, Graphics.VCENTER | Graphics.RIGHT);
        }
        state.drawNumber(state.vars[176], indent + columnWidth, y, Graphics.VCENTER | Graphics.RIGHT);

        y += state.lineHeight() + (state.lineHeight() >> 2);
        state.drawTextById(state.vars[123], indent, y, Graphics.VCENTER | Graphics.LEFT);
        if (state.weightC >= 2) {
            state.drawTextById(203, indent + columnWidth - (state.lineHeight() << 1), y, Graphics.VCENTER | Graphics.RIGHT);
        }
        state.drawNumber(state.vars[222], indent + columnWidth, y, Graphics.VCENTER | Graphics.RIGHT);

        y += state.lineHeight() + (state.lineHeight() >> 2);
        state.drawTextById(state.vars[79], indent, y, Graphics.VCENTER | Graphics.LEFT);
        if (state.weightD >= 2) {
            state.drawTextById(203, indent + columnWidth - (state.lineHeight() << 1), y, Graphics.VCENTER | Graphics.RIGHT);
        }
        state.drawNumber(state.vars[185], indent + columnWidth, y, Graphics.VCENTER | Graphics.RIGHT);

        // text area below the value panel
        y = (headerHeight + freeHeight + (state.lineHeight() >> 1) + state.lineHeight() + panelHeight + (state.lineHeight() >> 1));

        // When vars[180] is 9 and flags[73] is set, only text 291 appears at the bottom right,
        // with no soft-key labels and no message. Otherwise both labels are drawn, and the message
        // comes from vars[122] at 9 and from vars[82] for other values.
        if (state.vars[180] == 9) {
            if (state.flags[73]) {
                state.drawTextById(291, state.screenWidth, state.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
            }
            else {
                state.drawWrappedText(state.vars[122], state.screenWidth>>5, y, state.screenWidth-((state.screenWidth>>5)<<1), state.lineHeight()*3, 0, Graphics.HCENTER | Graphics.VCENTER);
                state.drawTextById(state.vars[218], 2, state.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                state.drawTextById(state.vars[194], state.screenWidth, state.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else {
            if (state.flags[73]) {
                state.drawWrappedText(state.vars[82], state.screenWidth>>5, y, state.screenWidth-((state.screenWidth>>5)<<1), state.lineHeight()*3, 0, Graphics.HCENTER | Graphics.VCENTER);
            } else {
            state.drawWrappedText(state.vars[82], state.screenWidth>>5, y, state.screenWidth-((state.screenWidth>>5)<<1), state.lineHeight()*3, 0, Graphics.HCENTER | Graphics.VCENTER);
            }
            state.drawTextById(state.vars[218], 2, state.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
            state.drawTextById(state.vars[194], state.screenWidth, state.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
        }


    }

    /**
     * Processes in-battle events and decides what actions to take based on them
     */
    public void processEvents(int deltaTime) {
        // Command 4 confirms and command 5 goes back; both clear the input after handling, so a
        // held key does not repeat within the queue.
        for (int i = 0; i < state.vars[EVENT_COUNT]; i++) {
            switch (state.commands[i]) {
                case 4: {
                    // With no level set, confirming goes straight to screen 13 and drops the
                    // result images without calling advanceState.
                    if (state.vars[180] == -1) {
                        state.vars[SCREEN] = 13;
                        state.flags[36] = true;
                        clearResultImages();

                        break;
                    }

                    // vars[92] counts presses since loadResultImages or showTitle reset it, so only the
                    // first press advances and repeats are ignored until the next reset.
                    state.vars[92]++;
                    // advanceState only runs on the first press after the counter was reset.
                    if (state.vars[92] == 1) {
                        advanceState(true);
                    }

                    state.clearInput();
                    break;
                }
                case 5: {
                    // At vars[180] 9 with flags[73] set, the back key does nothing except clear
                    // input, matching the screen that shows no soft-key labels.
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
     * Loads the title image and its banner, and locks input
     */
    public void showTitle() {
        // The result-screen text ids are set first, then the title image and the banner sprites[2]
        // are loaded into existing Sprite2 objects or new ones.
        initTextIds();

        if (state.sprites[37] == null) {
            state.sprites[37] = new Sprite2(state.host, state);
        }
        state.sprites[37].loadSpriteDefault(state.host, "FILE", 5015);

        if (state.sprites[2] == null) {
            state.sprites[2] = new Sprite2(state.host, state);
        }
        state.sprites[2].loadSpriteDefault(state.host, "FILE", 5439);

        state.vars[92] = 0;
        // resetState leaves the title only while this is set.
        state.inputLocked = true;
    }

    /**
     * Releases the title image
     */
    public void clearTitle() {
        // The reference is dropped so the image can be collected; drawTitle must not run after
        // this without another showTitle.
        state.sprites[37] = null;
    }

    /**
     * Releases the result screen's won and lost images
     */
    public void clearResultImages() {
        state.sprites[34] = null;
        state.sprites[35] = null;
    }

    /**
     * Inits variables with text ids for the result screen
     */
    public void initTextIds() {
        // drawResultScreen reads these slots as text ids for the four row labels, the score label,
        // the messages and the soft keys, so they must be set before it draws.
        state.vars[12] = 201;
        state.vars[98] = 202;

        state.vars[137] = 204;

        state.vars[26] = 205;
        state.vars[63] = 207;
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
     * Draws the screen showing the image loaded by showTitle
     */
    public void drawTitle() {
        state.renderer.setClip(0, 0, state.screenWidth, state.screenHeight);
        state.graphics.setColor(0x00FEEA29);
        state.renderer.setPenColor(0x00FEEA29);

        int y = state.screenHeight * 3 / 5;

        for (int i = 0; i < 2; i++) {
            state.graphics.fillRect(0, y + i * 70, state.screenWidth, 9);
            state.graphics.drawLine(0, y + i * 70 - 2, state.screenWidth, y + i * 70 - 2);
            state.graphics.drawLine(0, y + i * 70 + 9 + 1, state.screenWidth, y + i * 70 + 9 + 1);
        }

        // The title image is centred on the screen over the bands.
        state.renderer.drawAnchored(state.sprites[37], (state.screenWidth >> 1), state.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

        state.graphics.setColor(0x00FEEA29);
        state.renderer.setPenColor(0x00FEEA29);
        state.graphics.fillRect(0, state.screenHeight - 15, state.screenWidth, 15);

        state.graphics.setColor(0x00000000);
        state.renderer.setPenColor(0x00000000);
        state.graphics.fillRect(0, state.screenHeight - 15 - 2, state.screenWidth, 3);

        state.drawTextById(292, state.screenWidth, state.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Leaves the title showTitle put up for the main menu
     */
    public void resetState(int command) {
        // command is not used. The lock from showTitle makes this act only once; later calls do
        // nothing until showTitle runs again.
        if (state.inputLocked) {
            state.inputLocked = false;
            state.vars[SCREEN] = 13;
            state.flags[36] = true;
            clearTitle();
            state.clearInput();
        }
    }

    /**
     * Advance battle questions
     */
    public void advanceState(boolean next) {
        // In demo mode the host gets exit code 8 and action 70, and the result images are not
        // released.
        if (state.host.demoMode) {
            state.host.exitCode = 8;
            state.host.onAction(70);
            return;
        }

        if (state.flags[73]) {
            // The stored progress is raised to at least the next level number, vars[180] + 2,
            // unless it is 10. For example vars[180] 3 with vars[142] 4 gives 5, while 6 stays 6.
            if (state.vars[142] != 10) {
                if (state.vars[142] < state.vars[180] + 2) {
                    state.vars[142] = state.vars[180] + 2;
                }
            }
            GameController.getInstance(state).syncState(true, true);

            if (next) {
                state.vars[180]++;
                // Moving past the last level, vars[179], goes to screen 16 instead of starting a
                // level.
                if (state.vars[180] >= state.vars[179]) {
                    state.vars[SCREEN] = 16;
                    state.flags[20] = false;
                }
                else {
                    ActionHandler.getInstance(state).startLevel((byte) state.vars[180]);
                    state.vars[SCREEN] = 13;
                }

            }
            else {
                state.vars[SCREEN] = 13;
                state.flags[36] = true;
            }
        }
        else {
            // Without flags[73], confirming restarts the same level, vars[180], rather than the
            // next one.
            if (next) {

                ActionHandler.getInstance(state).startLevel((byte) state.vars[180]);
                state.vars[SCREEN] = 13;
                state.flags[36] = false;
            }
            else {
                state.vars[SCREEN] = 13;
                state.flags[36] = true;
            }
        }
        // Both result images are dropped whichever branch ran, except in demo mode.
        clearResultImages();
    }

    /**
     * Parses the packed map resource in five sections: coloured line groups, labels, mark records,
     * sites, then loads the mark, icon and two animated sprites and centres the cursor. Each
     * coordinate is a byte read back as 0..255, and the branches after each read set MAP_COLS or
     * MAP_ROWS. Count fields are single unsigned bytes, so each section holds at most 255 entries.
     */
    public void loadSiteMap() {
        // A null resource returns before any field is touched, so the previous site map's data stays
        // in place.
        byte[] data = this.state.readFile(this.state.archive, "FILE", 5202, 0);
        if (data == null)
            return;
        ByteStreamReader reader = new ByteStreamReader();

        reader.setData(data, data.length);

        // Cleared on every load; releaseSiteMap clears it as well.
        this.state.vars[CURRENT_SLOT] = 0;

        // vars[124] is the group count that paintLines walks.
        this.state.vars[124] = toUnsigned(reader.readByte());

        this.state.groupSizes = new int[this.state.vars[124]];

        this.state.segmentFlags = new boolean[this.state.vars[124]][];

        this.state.lineX = new byte[this.state.vars[124]][][];

        this.state.lineY = new byte[this.state.vars[124]][][];

        this.state.lineColors = new int[this.state.vars[124]];

        // Each group in the stream is a 4-byte colour, a one-byte entry count, then per entry a flag
        // byte, a short length and that many (lineX, lineY) byte pairs.
        for (int i = 0; i < this.state.vars[124]; i++) {

            // readIntBE reads the four colour bytes that paintLines passes to setColorRgb.
            this.state.lineColors[i] = reader.readIntBE();

            this.state.groupSizes[i] = toUnsigned(reader.readByte());

            this.state.lineX[i] = new byte[this.state.groupSizes[i]][];

            this.state.lineY[i] = new byte[this.state.groupSizes[i]][];

            this.state.segmentFlags[i] = new boolean[this.state.groupSizes[i]];

            for (int j = 0; j < this.state.groupSizes[i]; j++) {
                byte b = reader.readByte();

                if (b == 1)
                    this.state.segmentFlags[i][j] = true;
                else
                    this.state.segmentFlags[i][j] = false;

                // The point count is a signed short; a negative value would make the allocation
                // below throw NegativeArraySizeException.
                short pointCount = reader.readShort();

                // lineX and lineY are filled in pairs, so the two arrays of an entry always have
                // the same length.
                this.state.lineX[i][j] = new byte[pointCount];

                this.state.lineY[i][j] = new byte[pointCount];

                for (int k = 0; k < pointCount; k++) {

                    this.state.lineX[i][j][k] = reader.readByte();

                    this.state.lineY[i][j][k] = reader.readByte();
                    // vars[248] and vars[247] keep the largest unsigned values read
                    if (this.state.lineX[i][j][k] < 0) {

                        if (this.state.lineX[i][j][k] + 256 > this.state.vars[MAP_COLS]) {

                            this.state.vars[MAP_COLS] = (this.state.lineX[i][j][k] + 256);

                        } else if (this.state.lineX[i][j][k] > this.state.vars[MAP_COLS]) {

                            this.state.vars[MAP_COLS] = this.state.lineX[i][j][k];
                        }
                    }

                    if (this.state.lineY[i][j][k] < 0) {

                        if (this.state.lineY[i][j][k] + 256 > this.state.vars[MAP_ROWS]) {

                            this.state.vars[MAP_ROWS] = (this.state.lineY[i][j][k] + 256);

                        } else if (this.state.lineY[i][j][k] > this.state.vars[MAP_ROWS]) {

                            this.state.vars[MAP_ROWS] = this.state.lineY[i][j][k];
                        }
                    }
                }
            }
        }

        // Each label record is a length byte, one byte read and dropped, nameLength bytes read by
        // the loop below, then an x byte and a y byte.
        this.state.vars[156] = toUnsigned(reader.readByte());

        this.state.labels = new String[this.state.vars[156]];

        this.state.labelX = new byte[this.state.vars[156]];

        this.state.labelY = new byte[this.state.vars[156]];

        for (int i = 0; i < this.state.vars[156]; i++) {

            int nameLength = toUnsigned(reader.readByte());

            String name = "";

            reader.readByte();

            for (int m = 0; m < nameLength; m++)
                name = new StringBuffer().append("").append(reader.readByte()).toString();

            this.state.labels[i] = name;

            this.state.labelX[i] = reader.readByte();

            this.state.labelY[i] = reader.readByte();

            if (this.state.labelX[i] < 0) {

                if (this.state.labelX[i] + 256 > this.state.vars[MAP_COLS]) {

                    this.state.vars[MAP_COLS] = (this.state.labelX[i] + 256);

                } else if (this.state.labelX[i] > this.state.vars[MAP_COLS]) {

                    this.state.vars[MAP_COLS] = this.state.labelX[i];
                }
            }

            if (this.state.labelY[i] < 0) {

                if (this.state.labelY[i] + 256 > this.state.vars[MAP_ROWS]) {

                    this.state.vars[MAP_ROWS] = (this.state.labelY[i] + 256);

                } else if (this.state.labelY[i] > this.state.vars[MAP_ROWS]) {

                    this.state.vars[MAP_ROWS] = this.state.labelY[i];
                }
            }
        }

        // Each of the vars[100] records is three bytes read in the order markKinds, markX, markY;
        // drawGrids walks the same count.
        this.state.vars[100] = toUnsigned(reader.readByte());

        // drawGrids and paintSprites both walk these three arrays up to vars[100].
        this.state.markKinds = new byte[this.state.vars[100]];

        this.state.markX = new byte[this.state.vars[100]];

        this.state.markY = new byte[this.state.vars[100]];

        for (int i = 0; i < this.state.vars[100]; i++) {

            this.state.markKinds[i] = reader.readByte();

            this.state.markX[i] = reader.readByte();

            this.state.markY[i] = reader.readByte();

            if (this.state.markX[i] < 0) {

                if (this.state.markX[i] + 256 > this.state.vars[MAP_COLS]) {

                    this.state.vars[MAP_COLS] = (this.state.markX[i] + 256);

                } else if (this.state.markX[i] > this.state.vars[MAP_COLS]) {

                    this.state.vars[MAP_COLS] = this.state.markX[i];
                }
            }

            if (this.state.markY[i] < 0) {

                if (this.state.markY[i] + 256 > this.state.vars[MAP_ROWS]) {

                    this.state.vars[MAP_ROWS] = (this.state.markY[i] + 256);

                } else if (this.state.markY[i] > this.state.vars[MAP_ROWS]) {

                    this.state.vars[MAP_ROWS] = this.state.markY[i];
                }
            }
        }

        // SITE_COUNT bounds every site loop in this class, including the cursor searches and
        // updateTimers' label lookups.
        this.state.vars[SITE_COUNT] = toUnsigned(reader.readByte());

        this.state.siteX = new byte[this.state.vars[SITE_COUNT]];

        this.state.siteY = new byte[this.state.vars[SITE_COUNT]];

        this.state.ids = new int[this.state.vars[SITE_COUNT]];

        // Bytes in this section arrive in the order ids, siteX, siteY, which differs from the
        // allocation order above.
        for (int i = 0; i < this.state.vars[SITE_COUNT]; i++) {

            this.state.ids[i] = reader.readByte();

            this.state.siteX[i] = reader.readByte();

            this.state.siteY[i] = reader.readByte();

            if (this.state.siteX[i] < 0) {

                if (this.state.siteX[i] + 256 > this.state.vars[MAP_COLS]) {

                    this.state.vars[MAP_COLS] = (this.state.siteX[i] + 256);

                } else if (this.state.siteX[i] > this.state.vars[MAP_COLS]) {

                    this.state.vars[MAP_COLS] = this.state.markX[i];
                }
            }

            if (this.state.siteY[i] < 0) {

                if (this.state.siteY[i] + 256 > this.state.vars[MAP_ROWS]) {

                    this.state.vars[MAP_ROWS] = (this.state.siteY[i] + 256);

                } else if (this.state.siteY[i] > this.state.vars[MAP_ROWS]) {

                    this.state.vars[MAP_ROWS] = this.state.siteY[i];
                }
            }
        }

        // The whole resource has been read by now, so the reader is cleared before the sprites
        // load.
        reader.reset();

        this.state.markSprites = new Sprite2[6];

        short[] markIds = new short[6];

        // Mark sprite i uses id i and a spec of {i, 0, -1, -1} from group 94, giving six sprites
        // for markKinds 0..5.
        for (int i = 0; i < 6; i++)
            markIds[i] = (short) i;

        short[][] markSpecs = new short[6][];

        markSpecs[0] = new short[4];

        markSpecs[0][0] = 0;

        markSpecs[0][1] = 0;

        markSpecs[0][2] = -1;

        markSpecs[0][3] = -1;

        markSpecs[1] = new short[4];

        markSpecs[1][0] = 1;

        markSpecs[1][1] = 0;

        markSpecs[1][2] = -1;

        markSpecs[1][3] = -1;

        markSpecs[2] = new short[4];

        markSpecs[2][0] = 2;

        markSpecs[2][1] = 0;

        markSpecs[2][2] = -1;

        markSpecs[2][3] = -1;

        markSpecs[3] = new short[4];

        markSpecs[3][0] = 3;

        markSpecs[3][1] = 0;

        markSpecs[3][2] = -1;

        markSpecs[3][3] = -1;

        markSpecs[4] = new short[4];

        markSpecs[4][0] = 4;

        markSpecs[4][1] = 0;

        markSpecs[4][2] = -1;

        markSpecs[4][3] = -1;

        markSpecs[5] = new short[4];

        markSpecs[5][0] = 5;

        markSpecs[5][1] = 0;

        markSpecs[5][2] = -1;

        markSpecs[5][3] = -1;

        // The release runs over the slots of the new array that was just created above.
        for (int i = 0; i < this.state.markSprites.length; i++) {

            this.state.releaseSpriteAt(this.state.markSprites, i);
        }

        this.state.markSprites = this.state.loadImages((byte) 94, this.state.markSprites, markIds, markSpecs,
                (byte) -1, this.state.spriteData);

        short[] iconIds = new short[5];

        for (int i = 0; i < 5; i++) {

            // Icon i uses id i with a spec whose first value is i + 3, so icon 0 gets 3 and icon 4
            // gets 7, all from group 96.
            iconIds[i] = (short) i;
        }

        // iconSprites may still be null on the first load, so only an existing array is released.
        if (this.state.iconSprites != null) {

            for (int i = 0; i < this.state.iconSprites.length; i++) {

                this.state.releaseSpriteAt(this.state.iconSprites, i);
            }
        }

        short[][] iconSpecs = new short[5][];

        this.state.iconSprites = new Sprite2[5];

        for (int i = 0; i < 5; i++) {

            iconSpecs[i] = new short[4];

            iconSpecs[i][0] = ((short) (i + 3));

            iconSpecs[i][1] = 0;

            iconSpecs[i][2] = -1;

            iconSpecs[i][3] = -1;
        }

        this.state.iconSprites = this.state.loadImages((byte) 96, this.state.iconSprites, iconIds, iconSpecs,
                (byte) -1, this.state.spriteData);

        if (this.state.currentSiteSprite != null) {

            this.state.currentSiteSprite = null;
        }

        // Both animated sprites come from the same loader entry and differ only in their index.
        // tick advances both, so both must exist before tick runs.
        this.state.currentSiteSprite = this.state.spriteLoader.load(2, this.state.spriteFlags, this.state.spriteData);

        this.state.currentSiteSprite.setIndex(21);

        if (this.state.attackerSprite != null) {

            this.state.attackerSprite = null;
        }

        this.state.attackerSprite = this.state.spriteLoader.load(2, this.state.spriteFlags, this.state.spriteData);

        this.state.attackerSprite.setIndex(15);

        this.state.currentSiteSprite.play();

        this.state.attackerSprite.play();

        // Runs after the tables and sprites are built and before the view buffer is sized.
        resetCursor();

        // The map view is the screen less 39 pixels, matching render's 24-pixel offset for the map
        // buffer and the 15-pixel bar at the bottom.
        GameEngine.getInstance(this.state).setMapSize(this.state.screenWidth, this.state.screenHeight - 24 - 15);

        GameEngine.getInstance(this.state).requestRedraw();

        // Phase 1 makes render repaint the whole map each frame, and stage 0 is the top of
        // handleEvent's menu.
        this.state.phase = 1;

        this.state.stage = 0;

        System.gc();
    }

    public void releaseSiteMap() {

        // Every table loadSiteMap built is dropped here, along with slotKinds, which render and
        // the cursor methods read.
        this.state.groupSizes = null;

        this.state.lineColors = null;

        this.state.segmentFlags = null;

        this.state.lineX = null;

        this.state.lineY = null;

        this.state.labels = null;

        this.state.labelX = null;

        this.state.labelY = null;

        this.state.markKinds = null;

        this.state.markX = null;

        this.state.markY = null;

        this.state.ids = null;

        this.state.siteX = null;

        this.state.siteY = null;

        this.state.slotKinds = null;

        // This requires a completed loadSiteMap, because markSprites and iconSprites are dereferenced
        // without a null check.
        for (int i = 0; i < this.state.markSprites.length; i++)
            this.state.releaseSpriteAt(this.state.markSprites, i);

        this.state.markSprites = null;

        for (int i = 0; i < this.state.iconSprites.length; i++)
            this.state.releaseSpriteAt(this.state.iconSprites, i);

        this.state.iconSprites = null;

        this.state.currentSiteSprite = null;

        this.state.attackerSprite = null;

        // Clears the view state that setMapSize set up in loadSiteMap.
        GameEngine.getInstance(this.state).clearScroll();

        // This matches the reset in loadSiteMap, so a later load starts from 0.
        this.state.vars[CURRENT_SLOT] = 0;

        System.gc();
    }

    /**
     * Lays out the title bar's text box for the confirm views and shows text id in it.
     */
    public void setupStartView(int id) {

        // Minus binds tighter than shift, so this is ((W - 160) >> 1) + 3; a 240 width gives 43.
        // The box is 153 wide at y 29, the area drawTitleBar frames. A height of 56 gives two
        // lines per page with 16-pixel lines.
        this.state.vars[76] = ((this.state.screenWidth - 160 >> 1) + 3);

        this.state.vars[77] = 29;

        this.state.vars[47] = 153;

        this.state.vars[34] = 56;

        setText(id);
    }

    public void setupMenuView() {

        // A 28-pixel box gives (28 - 2) / 19 = 1 line per page with 16-pixel lines, so text 183
        // scrolls one line at a time.
        this.state.vars[76] = ((this.state.screenWidth - 160 >> 1) + 3);

        this.state.vars[77] = 29;

        this.state.vars[47] = 153;

        this.state.vars[34] = 28;

        // Same layout as setupStartView except vars[34] is 28 and the text is fixed.
        setText(183);
    }

    /**
     * The map is drawn into the off-screen sprites[27] and shown at y 24. Overlays are then drawn
     * on top: the stage panels when flags[12] is set, otherwise the message (flags[40]) or the
     * report (flags[21]).
     */
    public void render() {

        this.state.renderer.setClip(0, 0, this.state.screenWidth, this.state.screenHeight);

        GameEngine.getInstance(this.state).drawFrame();

        // fullRedraw is cleared at once, so a request for a full repaint lasts for one frame only, while
        // phase 1 repaints every frame.
        if ((this.state.phase == 1) || (this.state.fullRedraw == 1)) {

            this.state.fullRedraw = 0;

            // The layers are drawn back to front: background bands, grid stars, lines, mark
            // sprites, labels, then site markers and flags.
            drawBorders();

            drawGrids();

            paintLines();

            paintSprites();

            paintLabels();

            paintObjects();

            // Anchor 0 places the buffer by its top-left corner.
            this.state.renderer.drawAnchored(
                    this.state.sprites[27], 0, 24, 0);

            // slotKinds must be non-null here; releaseSiteMap sets it to null, so render must not run
            // between releaseSiteMap and the next load.
            if (this.state.slotKinds.length > 1)
                paintSelectionArrows();
        } else {

            // Without a full repaint the buffer is shown as it is and only the site markers are
            // painted again into it, after it was drawn.
            this.state.renderer.drawAnchored(
                    this.state.sprites[27], 0, 24, 0);

            if (this.state.slotKinds.length > 1) {

                paintSelectionArrows();
            }

            paintObjects();
        }

        // The buffer is drawn once more so that the overlay panels sit on a clean map.
        if (this.state.flags[12]) {

            this.state.renderer.drawAnchored(
                    this.state.sprites[27], 0, 24, 0);

            // Stages 3, 4, 5, 7, 8 and 9 also draw the title bar; 1 draws only the panel; every
            // other stage updates sprites and draws the action layer.
            switch (this.state.stage) {
                // Stage 1 shows the two-page info panel that tick's commands 0 and 1 flip.
                case 1:

                    drawInfoPanel();

                    break;
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:

                    // The soft-key sprites are rebuilt for the current stage before ActionHandler
                    // draws them.
                    updateSprites();

                    ActionHandler.getInstance(this.state).drawPanels();

                    if (this.state.flags[12])
                        drawTitleBar();

                    break;
                case 2:
                case 6:
                default:

                    updateSprites();

                    ActionHandler.getInstance(this.state).drawPanels();

                    break;
            }

        } else if (this.state.flags[40])
            GameController.getInstance(this.state).drawMessage();
        else if (this.state.flags[21])
            GameController.getInstance(this.state).drawReport();

        this.state.renderer.setClip(0, 0, this.state.screenWidth, this.state.screenHeight);
    }

    /**
     * Coordinates are stored as signed bytes; adding 256 to a negative one restores 0..255, so -56
     * gives 200.
     */
    int toUnsigned(byte value) {

        if (value < 0)
            return value + 256;

        return value;
    }

    /**
     * The map background fills the view height of H - 39, with an 8-pixel band along the top and
     * bottom, a 1-pixel line at 9 (and 10 up from the bottom), then a 3-pixel band and a line at 4
     * (and 5 up) in a third colour. For a 320-pixel screen the view is 281 high and the lower
     * 8-pixel band starts at 273.
     */
    public void drawBorders() {

        this.state.sprites[27].setColorRgb(13936235);

        this.state.sprites[27].fillRect(0, 0, this.state.screenWidth, this.state.screenHeight - 24 - 15);

        this.state.sprites[27].setColorRgb(14926962);

        this.state.sprites[27].fillRect(0, 0, this.state.screenWidth, 8);

        this.state.sprites[27].fillRect(0, 0 + (this.state.screenHeight - 24 - 15) - 8, this.state.screenWidth, 8);

        this.state.sprites[27].fillRect(0, 9, this.state.screenWidth, 1);

        this.state.sprites[27].fillRect(0, 0 + (this.state.screenHeight - 24 - 15) - 10, this.state.screenWidth, 1);

        this.state.sprites[27].setColorRgb(15917704);

        this.state.sprites[27].fillRect(0, 0, this.state.screenWidth, 3);

        this.state.sprites[27].fillRect(0, 0 + (this.state.screenHeight - 24 - 15) - 3, this.state.screenWidth, 3);

        this.state.sprites[27].fillRect(0, 4, this.state.screenWidth, 1);

        this.state.sprites[27].fillRect(0, 0 + (this.state.screenHeight - 24 - 15) - 5, this.state.screenWidth, 1);
    }

    /**
     * The colour is set once before the loop, and only records whose markKinds is exactly 1 are
     * painted.
     */
    public void drawGrids() {

        this.state.sprites[27].setColorRgb(10843210);

        // Grid coordinates are scaled to pixels by 4 in x and 2 in y, as in every paint method.
        for (int i = 0; i < this.state.vars[100]; i++)
            if (this.state.markKinds[i] == 1)
                paintGrid(toUnsigned(this.state.markX[i]) * 4,
                    toUnsigned(this.state.markY[i]) * 2);
    }

    // vars[216] and vars[213] hold the view's scroll offset (x and y); sprites[27] is the drawing target.
    public void paintLines() {
        // Each group shares one colour and holds several polylines.
        for (int i = 0; i < state.vars[124]; i++) {
            state.sprites[27].setColorRgb(state.lineColors[i]);
            for (int j = 0; j < state.groupSizes[i]; j++) {
                // Each segment joins point k to k+1, so a row of n points gives n-1 segments and a
                // single point draws nothing.
                for (int k = 0; k < state.lineX[i][j].length - 1; k++) {
                    // Only segments with an end inside the view are drawn; a segment crossing the
                    // view with both ends outside is left out.
                    int gridX1 = toUnsigned(state.lineX[i][j][k]);
                    int gridY1 = toUnsigned(state.lineY[i][j][k]);
                    int gridX2 = toUnsigned(state.lineX[i][j][k + 1]);
                    int gridY2 = toUnsigned(state.lineY[i][j][k + 1]);
                    // Each position passes through toUnsigned, then x is scaled by 4 and y by 2, as
                    // in every paint method here.
                    int x1 = 4 * gridX1;
                    int x2 = 4 * gridX2;
                    int y1 = 2 * gridY1;
                    int y2 = 2 * gridY2;
                    // draw the segment when either end point lies inside the view
                    if ((x1 < (state.screenWidth + state.vars[SCROLL_X])) &&
                        (x1 >= (state.vars[SCROLL_X])) &&
                        (y1< (state.screenHeight + state.vars[SCROLL_Y])) &&
                        (y1 >= (state.vars[SCROLL_Y])) ||
                      (x2< (state.screenWidth + state.vars[SCROLL_X])) && 
                      (x2 >= (state.vars[SCROLL_X])) &&
                      (y2< (state.screenHeight + state.vars[SCROLL_Y])) &&
                      (y2 >= (state.vars[SCROLL_Y]))) {
                      state.sprites[27].drawLine(x1 - state.vars[SCROLL_X] , y1 - state.vars[SCROLL_Y], x2 - state.vars[SCROLL_X], y2 - state.vars[SCROLL_Y]);
                      // A second line, one pixel left at the start and one pixel down at the end,
                      // gives the segment extra thickness.
                      state.sprites[27].drawLine(x1 - state.vars[SCROLL_X] - 1, y1 - state.vars[SCROLL_Y], x2 - state.vars[SCROLL_X], y2 - state.vars[SCROLL_Y] + 1);
                    }
                }
            }
        }
    }

    /**
     * Mark kinds 0..5 select a sprite from markSprites, and other kinds draw nothing. The
     * visibility test allows for the sprite's size on the left and top, so a partly visible sprite
     * is still drawn.
     */
    public void paintSprites() {
        for (int i = 0; i < state.vars[100]; i++) {
            Sprite2 s = null;
            if ((state.markKinds[i] < 6) && (state.markKinds[i] >= 0)) {
                s = state.markSprites[state.markKinds[i]];
            }
            if (s != null) {
                int x = toUnsigned(state.markX[i]);
                int y = toUnsigned(state.markY[i]);
                x = 4 * x;
                y = 2 * y;

              if ((x < (state.screenWidth + state.vars[SCROLL_X])) &&
                        ((x + s.width()) >= (state.vars[SCROLL_X])) &&
                        (y < (state.screenHeight + state.vars[SCROLL_Y])) &&
                        ((y + s.height()) >= (state.vars[SCROLL_Y]))) {
                        state.sprites[27].drawSprite(s, x - state.vars[SCROLL_X], y - state.vars[SCROLL_Y], 0, 0, s.width(), s.height());
              }
            }
        }
    }

    /**
     * Each visible site gets a small plus marker, a 4x2 and a 2x4 rectangle, in colour 0. If its
     * id matches the current slot's kind, that slot's flags are drawn. Otherwise every slot with a
     * matching kind gets its flags drawn, so one site may show several.
     */
    public void paintObjects() {
        state.sprites[27].setColorRgb(0);
        for (int i = 0; i < state.vars[SITE_COUNT]; i++) {
            int x = toUnsigned(state.siteX[i]);
            int y = toUnsigned(state.siteY[i]);
            x = 4 * x;
            y = 2 * y;
            if ((x < (state.screenWidth + state.vars[SCROLL_X])) &&
                    (x >= (state.vars[SCROLL_X])) &&
                    (y < (state.screenHeight + state.vars[SCROLL_Y])) &&
                    (y >= (state.vars[SCROLL_Y]))) {
                state.sprites[27].fillRect(x - state.vars[SCROLL_X] - 1, y - state.vars[SCROLL_Y], 4, 2);
                state.sprites[27].fillRect(x - state.vars[SCROLL_X], y - state.vars[SCROLL_Y] - 1, 2, 4);
                if (state.ids[i] == state.slotKinds[state.vars[CURRENT_SLOT]]) {
                    // The animated current-site sprite is added only where the matching slot's
                    // kind is currentId.
                    if (state.slotKinds[state.vars[CURRENT_SLOT]] == (state.currentId)) {
                      state.currentSiteSprite.paint(state.sprites[27], x - state.vars[SCROLL_X], y - state.vars[SCROLL_Y]);
                    }
                    paintFlags(x, y, state.vars[CURRENT_SLOT]);
                } else {
                    for (int index = 0; index < state.slotKinds.length; index++) {
                        if (state.ids[i] == state.slotKinds[index]) {
                            if (state.slotKinds[index] == (state.currentId)) {
                                state.currentSiteSprite.paint(state.sprites[27], x - state.vars[SCROLL_X], y - state.vars[SCROLL_Y]);
                            }
                            paintFlags(x, y, index);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the site markers again, then, for the site of the current slot and unless cursorState
     * is 1, two bobbing arrows beside it.
     */
    public void paintSelectionArrows() {
        for (int i = 0; i < state.vars[SITE_COUNT]; i++) {
            int x = toUnsigned(state.siteX[i]);
            int y = toUnsigned(state.siteY[i]);

            x = 4 * x;
            y = 2 * y;
            if ((x < (state.screenWidth + state.vars[SCROLL_X])) &&
                    (x >= (state.vars[SCROLL_X])) &&
                    (y < (state.screenHeight + state.vars[SCROLL_Y])) &&
                    (y >= (state.vars[SCROLL_Y]))) {
                state.sprites[27].fillRect(x - state.vars[SCROLL_X] - 1, y - state.vars[SCROLL_Y], 4, 2);
                state.sprites[27].fillRect(x - state.vars[SCROLL_X], y - state.vars[SCROLL_Y] - 1, 2, 4);
                if ((state.ids[i] == state.slotKinds[state.vars[CURRENT_SLOT]]) && (state.cursorState != 1)) {

                    // bobOffset runs once per such unit on every paint. offset moves sprites[8]
                    // right and sprites[5] left by the same amount.
                    int offset = GameController.getInstance(state).bobOffset();

                    int leftArrowX = (x - state.vars[SCROLL_X] - 4) - state.sprites[8].width() + offset;
                    // Adding 24 converts the buffer's y to screen y, because these arrows are
                    // drawn straight on screen rather than into the buffer.
                    int arrowY = (y - state.vars[SCROLL_Y]) - (state.sprites[8].height() >> 1) + 24;

                    int rightArrowX = (x - state.vars[SCROLL_X] + 4) - offset + 2;

                    state.renderer.drawAnchored(state.sprites[8], leftArrowX,  arrowY, Graphics.TOP | Graphics.LEFT);
                    state.renderer.drawAnchored(state.sprites[5], rightArrowX, arrowY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Labels use a fixed width vars[109] for the left test and the view height H - 39, inclusive,
     * for the bottom test.
     */
    public void paintLabels() {
        for (int i = 0; i < state.vars[156]; i++) {
            int x = toUnsigned(state.labelX[i]);
            int y = toUnsigned(state.labelY[i]);

            x = 4 * x;
            y = 2 * y;

            // vars[109] acts as the label's width in the left-edge test. Labels starting within 39
            // pixels of the view's bottom are hidden.
            if ((x < (state.screenWidth + state.vars[SCROLL_X])) &&
                    ((x + state.vars[109]) >= (state.vars[SCROLL_X])) &&
                    (y <= (((state.screenHeight - 24 - 15) + state.vars[SCROLL_Y]) + 0)) &&
                    (y >= ((state.vars[SCROLL_Y]) + 0))) {
                state.sprites[27].drawText(state.labels[i], x - state.vars[SCROLL_X], y - state.vars[SCROLL_Y], 0);
            }
        }
    }

    /**
     * Draws eight lines through the centre of a mark, spanning the whole screen: horizontal,
     * vertical, and diagonals of slope ±1, ±1/2 and ±2. Each start y is set so the line passes the
     * centre, for example for slope 1 y = midY - midX + x gives midY at x = midX.
     */
    public void paintGrid(int x, int y) {
        int midX = x - state.vars[SCROLL_X] + (state.markSprites[1].width() >> 1);
        int midY = y - state.vars[SCROLL_Y] + (state.markSprites[1].height() >> 1);
        int startY1 = midY - midX;
        int startY2 = midY + midX;
        // midY and midX are buffer positions; the vertical line runs the full screen height, not
        // only the view height.
        state.sprites[27].drawLine(0, midY, state.screenWidth, midY);
        state.sprites[27].drawLine(midX, 0, midX, state.screenHeight);
        state.sprites[27].drawLine(0, startY1, state.screenWidth, startY1 + state.screenWidth);
        state.sprites[27].drawLine(0, startY2, state.screenWidth, -state.screenWidth + startY2);
        startY1 = midY - (midX >> 1);
        startY2 = midY + (midX >> 1);
        int startY3 = midY - (midX << 1);
        int startY4 = midY + (midX << 1);
        state.sprites[27].drawLine(0, startY1, state.screenWidth, (state.screenWidth >> 1) + startY1);
        state.sprites[27].drawLine(0, startY2, state.screenWidth, -(state.screenWidth >> 1) + startY2);
        state.sprites[27].drawLine(0, startY3, state.screenWidth, (state.screenWidth << 1) + startY3);
        state.sprites[27].drawLine(0, startY4, state.screenWidth, -(state.screenWidth << 1) + startY4);
    }

    public void paintFlags(int x, int y, int slot) {
        int numIcons = 0;
        // Bit 0x40 draws the animated attacker sprite at the site point itself.
        if (((state.statusFlags[slot] & 64) >> 6) == 1) {
            state.attackerSprite.paint(state.sprites[27], x - state.vars[SCROLL_X] , y - state.vars[SCROLL_Y]);
        }
        // The icons counted are bit 1, one shared place for bits 2, 4 and 16, and bit 8, so a site
        // shows at most three icons.
        if ((state.statusFlags[slot] & 1) == 1) {
            numIcons++;
        }
        if ((((state.statusFlags[slot] & 2) >> 1) == 1) ||
            (((state.statusFlags[slot] & 4) >> 2) == 1) ||
            (((state.statusFlags[slot] & 16) >> 4) == 1)) {
            numIcons++;
        }
        if (((state.statusFlags[slot] & 8) >> 3) == 1) {
            numIcons++;
        }

        int iw = state.iconSprites[0].width();
        // icons are centred horizontally on x, 2 pixels apart
        int iconStartX = x - ((numIcons * iw + ((numIcons - 1)* 2)) >> 1);
        // The icon row sits 6 pixels below the site point.
        y = y + 6;
        
        if ((state.statusFlags[slot] & 1) == 1) {
            state.sprites[27].drawSprite(state.iconSprites[0], iconStartX - state.vars[SCROLL_X], y - state.vars[SCROLL_Y], 0, 0, state.iconSprites[0].width(), state.iconSprites[0].height());
            iconStartX = iconStartX + state.iconSprites[0].width() + 2;
        }
        if (((state.statusFlags[slot] & 8) >> 3) == 1) {
            state.sprites[27].drawSprite(state.iconSprites[2], iconStartX - state.vars[SCROLL_X], y - state.vars[SCROLL_Y], 0, 0, state.iconSprites[2].width(), state.iconSprites[2].height());
            iconStartX = iconStartX + state.iconSprites[2].width() + 2;
        }
        // Bits 4, 2 and 16 share the third place in that priority, so bit 4 hides the other two.
        if (((state.statusFlags[slot] & 4) >> 2) == 1) {
            state.sprites[27].drawSprite(state.iconSprites[3], iconStartX - state.vars[SCROLL_X], y - state.vars[SCROLL_Y], 0, 0, state.iconSprites[3].width(), state.iconSprites[3].height());
            iconStartX = iconStartX + state.iconSprites[3].width() + 2;
        } else if (((state.statusFlags[slot] & 2) >> 1) == 1) {
            state.sprites[27].drawSprite(state.iconSprites[1], iconStartX - state.vars[SCROLL_X], y - state.vars[SCROLL_Y], 0, 0, state.iconSprites[1].width(), state.iconSprites[1].height());
            iconStartX = iconStartX + state.iconSprites[1].width() + 2;
        } else if (((state.statusFlags[slot] & 16) >> 4) == 1) {
            state.sprites[27].drawSprite(state.iconSprites[4], iconStartX - state.vars[SCROLL_X], y - state.vars[SCROLL_Y], 0, 0, state.iconSprites[4].width(), state.iconSprites[4].height());
        }
    }

    public void resetCursor() {
        // Slot 0 is chosen, and the first site whose id matches slotKinds[0] becomes the
        // selection. The cursor is clamped and the scroll snapped to it at once, with no easing.
        state.vars[CURRENT_SLOT] = 0;
        // If no unit has slotKinds[0], only vars[69] changes.
        for (int i = 0; i < state.vars[SITE_COUNT]; i++) {
            if (state.ids[i] == state.slotKinds[state.vars[CURRENT_SLOT]]) {
                state.vars[SELECTED_INDEX] = i;
                clampPosition();
                // This copy follows clampPosition, so it takes vars[18] and vars[14] as that call
                // leaves them.
                state.vars[SCROLL_X] = state.vars[CURSOR_X];
                state.vars[SCROLL_Y] = state.vars[CURSOR_Y];

                state.vars[RIGHT_KEY_TEXT] = -1;

                state.currentLabel = state.labels[state.vars[SELECTED_INDEX]];
                break;
            }
        }
    }
    
    /**
     * Moves to the next code, wrapping to 0, without moving the scroll. If no unit has that code,
     * vars[15] and currentLabel keep their old values.
     */
    public void advanceCursor() {
        // Moves to the next slot, wrapping to 0 after the last one.
        state.vars[CURRENT_SLOT] = state.vars[CURRENT_SLOT] + 1;
        state.vars[RIGHT_KEY_TEXT] =  -1;

        if (state.vars[CURRENT_SLOT] >= state.slotKinds.length) {
            state.vars[CURRENT_SLOT] = 0;
        }
        // The first site whose id matches the slot's kind wins, so duplicate ids resolve to the
        // lowest site index.
        for (int i = 0; i < state.vars[SITE_COUNT]; i++) {
            if (state.ids[i] == state.slotKinds[state.vars[CURRENT_SLOT]]) {
                state.vars[SELECTED_INDEX] = i;
                state.currentLabel = state.labels[state.vars[SELECTED_INDEX]];
                break;
            }
        }
    }

    /**
     * Steps back to the previous slot and selects the unit whose id matches that slot.
     */
    public void retreatCursor() {
        // The slot steps back with wrap-around: from 0 it goes to slotKinds.length - 1. If no
        // unit id matches the new slot, the selection and label stay as they were.
        state.vars[CURRENT_SLOT] = state.vars[CURRENT_SLOT] - 1;
        state.vars[RIGHT_KEY_TEXT] = -1;
        if (state.vars[CURRENT_SLOT] < 0) {
            state.vars[CURRENT_SLOT] = state.slotKinds.length - 1;
        }
        
        // As in advanceCursor the first match is taken; this method returns rather than breaks,
        // which has the same effect here.
        for (int i = 0; i < state.vars[SITE_COUNT]; ++i) {
            if (state.ids[i] == state.slotKinds[state.vars[CURRENT_SLOT]]) {
                state.vars[SELECTED_INDEX] = i;
                state.currentLabel = state.labels[i];
                return;
            }
        }
    }
    
    /**
     * Places the cursor over the selected unit and clamps it to the map bounds.
     */
    public void clampPosition() {
        // The target centres the selected site: siteX 60 with a 240 width gives 240 - 120 = 120.
        state.vars[CURSOR_X] = (toUnsigned(state.siteX[state.vars[SELECTED_INDEX]]) * 2 * 2) 
                - state.screenWidth / 2;
        
        state.vars[CURSOR_Y] = (toUnsigned(state.siteY[state.vars[SELECTED_INDEX]]) * 2)
                - state.screenHeight / 2;
        
        // The right edge of the map is MAP_COLS * 4. With 50 columns and a width of 40, x is held
        // at 160 or less.
        if (state.vars[MAP_COLS] * 2 * 2 < state.vars[CURSOR_X] + state.screenWidth) {
            state.vars[CURSOR_X] = (state.vars[MAP_COLS] * 2 * 2) 
                    - state.screenWidth;
        }
        
        // The bottom limit leaves 39 pixels of the item height (24 + 15) free to overhang the
        // map's bottom edge (MAP_ROWS * 2).
        if (state.vars[MAP_ROWS] * 2 < state.vars[CURSOR_Y] 
                + (state.screenHeight - 24 - 15)) {
            state.vars[CURSOR_Y] = (state.vars[MAP_ROWS] * 2) 
                    - (state.screenHeight - 24 - 15);
        }
        
        // The zero clamps run last, so a map smaller than the view is pinned to the top-left
        // corner rather than the far edges.
        if (state.vars[CURSOR_X] < 0) state.vars[CURSOR_X] = 0;
        if (state.vars[CURSOR_Y] < 0) state.vars[CURSOR_Y] = 0;
    }
    
    /**
     * Ease the drawing position toward the target cursor position.
     */
    public void smoothCameraOffsets() {
        // Each call moves the drawn offset a quarter of the remaining distance, with integer
        // division toward zero. A gap of 10 moves 2 and a gap of 3 gives 0 and snaps. fullRedraw
        // stays 1 while moving, so render repaints the map each frame.
        if (state.vars[CURSOR_X] != state.vars[SCROLL_X]
                || state.vars[CURSOR_Y] != state.vars[SCROLL_Y]) {
            state.fullRedraw = 1;
            
            // Snap once the remaining distance is below one step
            if ((state.vars[CURSOR_X] - state.vars[SCROLL_X]) / 4 == 0) {
                state.vars[SCROLL_X] = state.vars[CURSOR_X];
            } else {
                state.vars[SCROLL_X] += (state.vars[CURSOR_X] - state.vars[SCROLL_X]) 
                        / 4;
            }
            
            if ((state.vars[CURSOR_Y] - state.vars[SCROLL_Y]) / 4 == 0) {
                state.vars[SCROLL_Y] = state.vars[CURSOR_Y];
            } else {
                state.vars[SCROLL_Y] += (state.vars[CURSOR_Y] - state.vars[SCROLL_Y]) 
                        / 4;
            }
        } else {
            // Once the offsets match, render goes back to painting only the site markers.
            state.fullRedraw = 0;
        }
    }
    
    /**
     * Per-tick update: advances the timers and handles the queued input events.
     */
    public void tick(int deltaTime) {
        // Advance main timer
        state.currentSiteSprite.advance(deltaTime);
        
        // Advance secondary timer
        state.attackerSprite.advance(deltaTime);
        
        // flags[40] sets cursorState to -1 each tick, so the first tick after it clears sees -1
        // and turns it back to 1.
        if (state.cursorState == -1) {
            state.cursorState = 1;
        }
        
        // Only one mode runs per tick, in priority order: message, then report, then map input
        // when no overlay is open, otherwise the overlay's stage handling.
        if (state.flags[40]) {
            GameController.getInstance(state).updateMessage(deltaTime);
            state.cursorState = -1;
        } else if (state.flags[21]) {
            GameController.getInstance(state).updateReport(deltaTime);
        } else if (!state.flags[12]) {
            // vars[255] counts time spent in the map modes; handleEvent resets it to 0.
            state.vars[255] += deltaTime;
            
            // Event processing using event queue
            state.vars[RIGHT_KEY_TEXT] = -1;
            for (int i = 0; i < state.vars[EVENT_COUNT]; i++) {
                switch (state.commands[i]) {
                // Commands 2 and 3 move to the next and previous slot and recompute the target;
                // smoothCameraOffsets then eases the view toward it.
                case 2: {
                    advanceCursor();
                    clampPosition();
                    GameController.getInstance(state).playSound(6004);
                    break;
                }
                case 3: {
                    retreatCursor();
                    clampPosition();
                    GameController.getInstance(state).playSound(6004);
                    break;
                }
                // Confirming snaps the view to the cursor. A slot whose kind is not currentId
                // opens the action overlay at the current stage; the current unit's own slot opens
                // the report instead.
                case 4: {
                    GameController.getInstance(state).playSound(6002);
                    state.vars[SCROLL_X] = state.vars[CURSOR_X];
                    state.vars[SCROLL_Y] = state.vars[CURSOR_Y];
                    state.cursorState = 1;
                    
                    if (state.slotKinds[state.vars[CURRENT_SLOT]] != state.currentId) {
                        state.vars[PENDING_SLOT] = -1;
                        state.flags[12] = true;
                        updateSprites();
                    } else {
                        state.flags[21] = true;
                        state.flags[72] = false;
                        state.sprites[74] = state.sprites[40];
                    }
                    break;
                }
                // Commands 5 and 7 leave the map for screen 9 after snapping the view and
                // redrawing everything.
                case 5:
                case 7: {
                    GameController.getInstance(state).playSound(6002);
                    state.vars[SCREEN] = 9;
                    state.cursorState = 1;
                    state.vars[SCROLL_X] = state.vars[CURSOR_X];
                    state.vars[SCROLL_Y] = state.vars[CURSOR_Y];
                    
                    GameEngine.getInstance(state).requestRedraw();
                    GameEngine.getInstance(state).updateView();
                    ActionController.getInstance(state).update();
                    GameEngine.getInstance(state).invalidate(0, 0, 
                            state.screenWidth, state.screenHeight);
                    break;
                }
                }
            }
            // Runs after the queue so that a cursor move from this tick starts easing at once.
            smoothCameraOffsets();
        } else {
            // In the info panel, commands 0 and 1 flip between the two pages, and 5 or 7 return to
            // stage 0 with flags[12] still set.
            if (state.stage == 1) {
                state.vars[255] += deltaTime;
                for (int i = 0; i < state.vars[EVENT_COUNT]; i++) {
                    switch (state.commands[i]) {
                    case 0:
                    case 1:
                        state.infoPage ^= 1;
                        GameController.getInstance(state).playSound(6004);
                        break;
                    case 5:
                    case 7:
                        state.stage = 0;
                        state.flags[12] = true;
                        break;
                    }
                }
            } else if (state.stage == 5) {
                scrollText(deltaTime);
                ActionHandler.getInstance(state).processCommands(deltaTime);
            } else {
                ActionHandler.getInstance(state).processCommands(deltaTime);
            }
            
            if (state.stage != 5) {
                // Outside stage 5 scrollText gets three quarters of deltaTime, rounded in its
                // favour; a delta of 16 advances it by 16 - 4 = 12. In stage 5 it has already had
                // the full delta above, so this adds 1 more.
                scrollText(deltaTime - (deltaTime >> 2));
            } else {
                scrollText(1);
            }
        }
        
        // Blinking advances in every mode.
        GameController.getInstance(state).updateBlink(deltaTime);
        
        // Clear event queue for next tick
        state.vars[EVENT_COUNT] = 0;
    }
    
    /**
     * Update energy regeneration over time.
     */
    public void regenerateEnergy() {
        // Each slot with bit 0x40 and counters left spends one count for 35 energy. Two such slots
        // from 40 give 110, capped to 100. The loop uses counters' length for statusFlags too, so
        // both arrays must be at least that long.
        for (int i = 0; i < state.counters.length; i++) {
            if (((state.statusFlags[i] & 0x40) >> 6) == 1 && state.counters[i] > 0) {
                state.counters[i]--;
                state.vars[ENERGY] += 35;
            }
        }
        
        // Cap energy at 100
        if (state.vars[ENERGY] > 100) state.vars[ENERGY] = 100;
    }
    
    /**
     * Update all status timer countdowns (stun, burn, freeze, poison, energy regen).
     */
    public void updateTimers() {
        // --- Stun timers ---
        for (int slot = 0; slot < state.stunTimers.length; slot++) {
            // resolveAction sets bit 4 with an 18-tick timer. When the timer reaches 0 the first
            // matching site's label is shown with event 154, and bits 1, 2 and 4 are cleared (~7).
            // A timer already at 0 with bit 4 set is cleared without an event.
            if (state.stunTimers[slot] > 0) {
                state.stunTimers[slot]--;
                
                if (state.stunTimers[slot] == 0 && ((state.statusFlags[slot] & 4) >> 2) == 1) {
                    // Check if this slot is the active matching slot
                    for (int site = 0; site < state.vars[SITE_COUNT]; site++) {
                        if (state.ids[site] != state.slotKinds[slot]) {
                            continue;
                        }
                        
                        state.currentLabel = state.labels[site];
                        state.queueEvent(2, 154, -1);
                        GameController.getInstance(state).playSound(6010);
                        break;
                    }
                    state.statusFlags[slot] &= ~7;
                }
            } else {
                if (((state.statusFlags[slot] & 4) >> 2) == 1) {
                    state.statusFlags[slot] &= ~7;
                }
            }
        }
        
        // --- Burn timers ---
        for (int slot = 0; slot < state.burnTimers.length; slot++) {
            // handleEvent's stage 9 sets frozenFlags and an 18-tick burnTimers entry for a slot;
            // this loop counts it down and, on reaching 0, can clear the flag and queue event 146
            // with the matching site's label.
            if (state.burnTimers[slot] > 0) {
                state.burnTimers[slot]--;
                
                if (state.burnTimers[slot] == 0) {
                    if (state.frozenFlags[state.vars[CURRENT_SLOT]] == 1) {
                        for (int site = 0; site < state.vars[SITE_COUNT]; ++site) {
                            if (state.ids[site] != state.slotKinds[slot]) {
                                continue;
                            }
                            
                            state.currentLabel = state.labels[site];
                            state.frozenFlags[slot] = 0;
                            state.queueEvent(2, 146, -1);
                            GameController.getInstance(state).playSound(6009);
                            break;
                        }
                    }
                }
            } else {
                if (state.frozenFlags[slot] == 1) {
                    state.frozenFlags[state.vars[CURRENT_SLOT]] = 0;
                }
            }
        }
        
        // --- Freeze timers ---
        for (int slot = 0; slot < state.freezeTimers.length; slot++) {
            // startCountdownEvent sets bit 1 with a 12-tick timer on success, or a 2-tick timer
            // without the bit on failure, which just counts down here. While bit 1 is set each
            // tick applies the slot's drain; at 0 the bit is cleared and event 147 queued.
            if (state.freezeTimers[slot] > 0) {
                state.freezeTimers[slot]--;
                
                if ((state.statusFlags[slot] & 1) == 1) {
                    if (state.freezeTimers[slot] == 0) {
                        for (int site = 0; site < state.vars[SITE_COUNT]; ++site) {
                            if (state.ids[site] != state.slotKinds[slot]) {
                                continue;
                            }
                            
                            state.currentLabel = state.labels[site];
                            state.queueEvent(2, 147, -1, 9);
                            GameController.getInstance(state).playSound(6009);
                            break;
                        }
                        state.statusFlags[slot] &= ~1;
                        continue;
                    }
                    
                    // Apply the per-tick amount, drawing on the pool of the slot's side
                    if (state.types[slot] == 1) {
                        // A positive drain needs at least 500 in the pool; otherwise this tick
                        // does nothing, though the timer has already been decremented above.
                        if (state.drainValues[slot] > 0 && state.vars[FIRST_POOL] < 500) {
                            continue;
                        }
                        // A frozen slot or one with bit 0x40 moves its drain 20 toward zero, so 50
                        // counts as 30 and -50 as -30.
                        if (state.frozenFlags[slot] != 1 && ((state.statusFlags[slot] & 0x40) >> 6) != 1) {
                            state.drainTotal += state.drainValues[slot];
                        } else if (state.drainValues[slot] < 0) {
                            state.drainTotal += state.drainValues[slot] + 20;
                        } else {
                            state.drainTotal += state.drainValues[slot] - 20;
                        }
                        // A positive drain takes 500 from the pool, floored at 0. A zero or
                        // negative drain gives back 500, capped at FIRST_POOL_MAX.
                        if (state.drainValues[slot] > 0) {
                            state.vars[FIRST_POOL] -= 500;
                            if (state.vars[FIRST_POOL] < 0) {
                                state.vars[FIRST_POOL] = 0;
                            }
                        } else {
                            state.vars[FIRST_POOL] += 500;
                            if (state.vars[FIRST_POOL] > state.vars[FIRST_POOL_MAX]) {
                                state.vars[FIRST_POOL] = state.vars[FIRST_POOL_MAX];
                            }
                        }
                    } else {
                        // The other side draws on the second pool with the same 500-unit rule and
                        // clamps.
                        if (state.drainValues[slot] > 0 && state.vars[SECOND_POOL] < 500) {
                            continue;
                        }
                        if (state.frozenFlags[state.vars[CURRENT_SLOT]] != 1
                                && ((state.statusFlags[slot] & 0x40) >> 6) != 1) {
                            state.drainTotal += state.drainValues[slot];
                        } else if (state.drainValues[slot] > 0) {
                            state.drainTotal += state.drainValues[slot] - 20;
                        } else {
                            state.drainTotal += state.drainValues[slot] + 20;
                        }
                        if (state.drainValues[slot] > 0) {
                            state.vars[SECOND_POOL] -= 500;
                            if (state.vars[SECOND_POOL] < 0) {
                                state.vars[SECOND_POOL] = 0;
                            }
                        } else {
                            state.vars[SECOND_POOL] += 500;
                            if (state.vars[SECOND_POOL] > state.vars[SECOND_POOL_MAX]) {
                                state.vars[SECOND_POOL] = state.vars[SECOND_POOL_MAX];
                            }
                        }
                    }
                }
            } else {
                if ((state.statusFlags[slot] & 1) == 1) {
                    state.statusFlags[slot] &= ~1;
                }
            }
        }
        
        // --- Poison timers ---
        for (int slot = 0; slot < state.poisonTimers.length; slot++) {
            // handleEvent's stage 4 sets bit 8 with a 12-tick timer. At 0 the low four bits (~15)
            // are cleared and event 156 is queued; the label search runs first so the event names
            // the slot's site.
            if (state.poisonTimers[slot] > 0 && ((state.statusFlags[slot] & 8) >> 3) == 1) {
                state.poisonTimers[slot]--;
                
                if (state.poisonTimers[slot] == 0) {
                    for (int site = 0; site < state.vars[SITE_COUNT]; ++site) {
                        if (state.ids[site] != state.slotKinds[slot]) {
                            continue;
                        }
                        
                        state.currentLabel = state.labels[site];
                        break;
                    }
                    state.statusFlags[slot] &= ~15;
                    state.queueEvent(2, 156, 3, 6);
                    GameController.getInstance(state).playSound(6011);
                }
            } else {
                if (((state.statusFlags[slot] & 8) >> 3) == 1) {
                    state.statusFlags[slot] &= ~15;
                }
            }
        }
        
        // --- Energy regen / spawn timers ---
        for (int slot = 0; slot < state.counters.length; slot++) {
            // Counters only run while the slot has neither bit 4 nor bit 0x40. deductCost sets bit
            // 2 with a counter of 3, so three ticks later updateSlot resolves the send, provided a
            // site matches the slot.
            if (state.counters[slot] > 0 
                    && ((state.statusFlags[slot] & 4) >> 2) != 1 
                    && ((state.statusFlags[slot] & 0x40) >> 6) != 1) {
                state.counters[slot]--;
                
                if (state.counters[slot] == 0) {
                    if (((state.statusFlags[slot] & 2) >> 1) == 1) {
                        for (int site = 0; site < state.vars[SITE_COUNT]; ++site) {
                            if (state.ids[site] != state.slotKinds[slot]) {
                                continue;
                            }
                            
                            state.currentLabel = state.labels[site];
                            updateSlot(slot);
                            break;
                        }
                    } else {
                        for (int site = 0; site < state.vars[SITE_COUNT]; ++site) {
                            if (state.ids[site] != state.slotKinds[slot]) {
                                continue;
                            }
                            
                            state.currentLabel = state.labels[site];
                            break;
                        }
                        
                        // This sets bit 5, reloads the timer from delays, and copies the
                        // slot's level as the count it sends before casting.
                        state.statusFlags[slot] |= 0x20;
                        // The reload from delays makes this action repeat every delays[slot] ticks
                        // while nothing blocks the counter.
                        state.counters[slot] = state.delays[slot];
                        state.vars[SEND_COUNT] = state.slotLevels[slot];
                        
                        GameView.getInstance(state).castSpecial();
                        
                        state.queueEvent(2, 143, 1, 7);
                    }
                }
            } else {
                // This branch also runs for a slot whose counter is blocked by bit 4 or bit 0x40,
                // so such a slot loses a pending bit 2 here too.
                if (((state.statusFlags[slot] & 2) >> 1) == 1) {
                    state.statusFlags[slot] &= ~3;
                }
            }
        }
        
        // Update health text display
        state.showNextMessage();
    }
    
    /**
     * Rolls for the current slot. On success sets status bit 1 with a 12-tick timer,
     * otherwise sets a 2-tick timer.
     */
    public void startCountdownEvent() {
        // The roll takes the current slot. The label is the selected site's, so vars[15] must
        // match the slot chosen on the map.
        if (GameEngine.getInstance(state).rollAccuracy(state.vars[CURRENT_SLOT]) == 1) {
            state.statusFlags[state.vars[CURRENT_SLOT]] |= 1;
            state.freezeTimers[state.vars[CURRENT_SLOT]] = 12;
            // The label comes from the selected unit, not from a lookup on CURRENT_SLOT.
            state.currentLabel = state.labels[state.vars[SELECTED_INDEX]];
            state.queueEvent(2, 150, -1, 9);
        } else {
            state.freezeTimers[state.vars[CURRENT_SLOT]] = 2;
            state.currentLabel = state.labels[state.vars[SELECTED_INDEX]];
            GameController.getInstance(state).playSound(6009);
            state.queueEvent(2, 151, -1);
        }
    }

    // ---- Sub-state handlers ----

    public void resolveAction() {
        // A successful roll sets bit 4 with an 18-tick stun that updateTimers later clears. A
        // failed one sets only a 2-tick timer without the bit.
        if (GameEngine.getInstance(state).rollEvade(state.vars[CURRENT_SLOT]) == 1) {
            state.statusFlags[state.vars[CURRENT_SLOT]] |= 4;
            state.stunTimers[state.vars[CURRENT_SLOT]] = 18;
            state.currentLabel = state.labels[state.vars[SELECTED_INDEX]];
            state.queueEvent(2, 152, -1, 10);
        } else {
            state.stunTimers[state.vars[CURRENT_SLOT]] = 2;
            state.currentLabel = state.labels[state.vars[SELECTED_INDEX]];
            // The counter is set to 1 only when vars[207] is at least 2.
            if (state.vars[207] >= 2)
                state.counters[state.vars[CURRENT_SLOT]] = 1;
            GameController.getInstance(state).playSound(6010);
            state.queueEvent(2, 153, -1);
        }
    }

    /**
     * The counter of 3 with bit 2 hands the send to updateTimers, which calls updateSlot when it
     * runs out; bit 1 is cleared.
     */
    public void deductCost(int cost) {
        // The cost is kept per slot so that updateSlot can later credit it back to vars[102].
        state.pending[state.vars[CURRENT_SLOT]] = cost;
        state.vars[102] -= cost;
        state.counters[state.vars[CURRENT_SLOT]] = 3;
        state.statusFlags[state.vars[CURRENT_SLOT]] |= 2;
        state.statusFlags[state.vars[CURRENT_SLOT]] &= ~1;
        state.currentLabel = state.labels[state.vars[SELECTED_INDEX]];
        GameController.getInstance(state).playSound(6012);
        state.queueEvent(2, 148, 1, 7);
    }

    public void updateSlot(int slotIdx) {
        // Bits 1 and 2 are cleared first, so the slot no longer counts as sending whatever the
        // roll gives.
        state.statusFlags[slotIdx] &= ~3;
        // A roll of 1 marks the slot with bit 0x40 and clears the low bits, and any other result
        // sets hits and stunTimers to 2 instead.
        if (GameEngine.getInstance(state).rollHit(state.pending[slotIdx], slotIdx) == 1) {
            // On success the slot takes bit 0x40 with the low five bits cleared (~0x1f covers
            // ~0xf). The counter of 6 then feeds regenerateEnergy 35 energy per tick.
            state.statusFlags[slotIdx] |= 0x40;
            state.statusFlags[slotIdx] &= ~0xf;
            state.statusFlags[slotIdx] &= ~0x1f;
            state.frozenFlags[state.vars[CURRENT_SLOT]] = 0;
            if (state.flags[74])
                state.vars[102] += state.pending[slotIdx];
            state.counters[slotIdx] = 6;
            GameController.getInstance(state).playSound(6017);
            state.queueEvent(2, 144, 1, 8);
        } else {
            state.hits[slotIdx] = 2;
            state.stunTimers[slotIdx] = 2;
            // With flags[74] a failed send returns whole steps of 50 at 100 each, dividing first:
            // 120 gives 2 * 100 = 200 and 49 gives 0.
            if (state.flags[74])
                state.vars[102] +=
                    state.pending[slotIdx] / 50 * 100;
            state.counters[slotIdx] = state.delays[slotIdx];
            state.queueEvent(2, 149, -1);
        }
        // The amount is cleared so that fetchNext's staff total no longer counts it.
        state.pending[slotIdx] = 0;
    }

    // ---- Phase handlers ----

    public void handleEvent(int eventId) {
        // Runs the menu stages on a confirmed choice. Stage 0 leads to 6, 2 or 1, stage 2 to 3, 4
        // or 5, and stage 6 to 7, 9 or 8; the confirm stages act on event 2 and go back one level
        // on anything else. flags[2] marks a handled event and vars[255] restarts its time count.
        state.flags[2] = true;
        state.vars[255] = 0;
        state.vars[RIGHT_KEY_TEXT] = -1;

        switch (state.stage) {

            case 0:
                switch (eventId) {
                    case 0:
                        state.stage = 6; state.flags[12] = true; break;
                    case 1:
                        state.stage = 2; state.flags[12] = true; break;
                    case 2:
                        state.stage = 1; state.flags[12] = true; break;
                    default:
                        // Only this branch clears flags[2] after the top of this method has set it.
                        state.flags[2] = false;
                        state.sprites[74] = state.sprites[70];
                        GameController.getInstance(state).playSound(6003);
                        break;
                }
                break;

            case 2:
                switch (eventId) {
                    case 0:
                        state.stage = 3; state.flags[12] = true;
                        setupStartView(182);
                        break;
                    case 1:
                        state.stage = 4; state.flags[12] = true;
                        setupStartView(176);
                        break;
                    case 2:
                        state.stage = 5; setupMenuView();
                        // The amount is reset to 0 whenever stage 5 opens.
                        state.vars[SEND_COUNT] = 0;
                        state.flags[12] = true; break;
                    default:
                        state.stage = 0;  // return to main
                        state.flags[12] = true;
                        GameController.getInstance(state).playSound(6003);
                        break;
                }
                break;

            case 3:
                switch (eventId) {
                    case 2:  // Execute
                        // resolveAction reads vars[69] and vars[15], so those must index a
                        // valid slot and label here.
                        resolveAction();
                        state.stage = 0;
                        break;
                    default:
                        state.stage = 2; state.flags[12] = true;
                        GameController.getInstance(state).playSound(6003);
                        break;
                }
                break;

            case 4:
                switch (eventId) {
                    case 2:
                        state.stage = 0;
                        state.statusFlags[state.vars[CURRENT_SLOT]] |= 8;
                        state.poisonTimers[state.vars[CURRENT_SLOT]] = 12;
                        state.currentLabel = state.labels[state.vars[SELECTED_INDEX]];
                        // balance is decreased by 500 without a lower bound check.
                        state.balance -= 500;
                        if (state.flags[37])
                            GameController.getInstance(state).playSound(6021);
                        state.queueEvent(2, 155, 3);
                        break;
                    default:
                        state.stage = 2; state.flags[12] = true;
                        GameController.getInstance(state).playSound(6003);
                        break;
                }
                break;

            case 5:  // amount selection, kept between 0 and vars[102]
                switch (eventId) {
                    case 1:
                        state.vars[SEND_COUNT]++;
                        // The amount is capped at vars[102], so deductCost never subtracts more
                        // than that value holds while it is non-negative.
                        if (state.vars[SEND_COUNT] > state.vars[102])
                            state.vars[SEND_COUNT] = state.vars[102];
                        state.flags[12] = true;
                        state.vars[RIGHT_KEY_TEXT] = 115; break;
                    case 2:
                        // A zero amount deducts nothing but still returns to stage 0 and lays out
                        // the message.
                        if (state.vars[SEND_COUNT] > 0)
                            deductCost(state.vars[SEND_COUNT]);
                        state.vars[SEND_COUNT] = 0;
                        state.stage = 0;
                        GameController.getInstance(state).layoutMessage();
                        break;
                    case 3:
                        // Decreasing below 0 is clamped to 0, the mirror of the cap above.
                        state.vars[SEND_COUNT]--;
                        if (state.vars[SEND_COUNT] < 0)
                            state.vars[SEND_COUNT] = 0;
                        state.flags[12] = true;
                        state.vars[RIGHT_KEY_TEXT] = 116; break;
                    default:
                        state.stage = 2; state.flags[12] = true;
                        GameController.getInstance(state).playSound(6003);
                        break;
                }
                break;

            case 6:
                switch (eventId) {
                    case 0:
                        state.stage = 7; state.flags[12] = true;
                        // The sign of the slot's weight picks between two texts, as it does for
                        // stage 8 below.
                        if (state.weights[state.vars[CURRENT_SLOT]] < 0)
                            setupStartView(177);
                        else
                            setupStartView(178);
                        break;
                    case 1:
                        state.stage = 9; state.flags[12] = true;
                        setupStartView(181);
                        break;
                    case 2:
                        state.stage = 8; state.flags[12] = true;
                        if (state.weights[state.vars[CURRENT_SLOT]] < 0)
                            setupStartView(179);
                        else
                            setupStartView(180);
                        break;
                    default:
                        state.stage = 0; state.flags[12] = true;
                        GameController.getInstance(state).playSound(6003);
                        break;
                }
                break;

            case 7:
                switch (eventId) {
                    // Stages 7 and 8 both run startCountdownEvent and differ only in the text
                    // shown while confirming.
                    case 2: state.stage = 0; startCountdownEvent(); break;
                    default:
                        state.stage = 6; state.flags[12] = true; break;
                }
                break;

            case 8:
                switch (eventId) {
                    case 2: state.stage = 0; startCountdownEvent(); break;
                    default:
                        state.stage = 6; state.flags[12] = true; break;
                }
                break;

            case 9:
                switch (eventId) {
                    case 2:
                        state.frozenFlags[state.vars[CURRENT_SLOT]] = 1;
                        state.burnTimers[state.vars[CURRENT_SLOT]] = 18;
                        // The amount taken from balance comes from costs for the current slot.
                        state.balance -= state.costs[state.vars[CURRENT_SLOT]];
                        state.stage = 0;
                        state.currentLabel = state.labels[state.vars[SELECTED_INDEX]];
                        state.queueEvent(2, 145, -1);
                        break;
                    default:
                        state.stage = 6; state.flags[12] = true; break;
                }
                break;
        }

        // When no overlay remains open the map is fully repainted once and sprites[70] goes back
        // into the sprites[74] position.
        if (!state.flags[12]) {
            state.fullRedraw = 1;
            state.sprites[74] = state.sprites[70];
        }
        state.showNextMessage();
    }

    /**
     * Fills the four soft-key slots for the current stage from a cleared start, so a stage without
     * a case leaves all four empty; render draws them through ActionHandler.
     */
    public void updateSprites() {
        state.sprites[74] = state.sprites[40];
        state.slots[0] = null;
        state.slots[2] = null;
        state.slots[1] = null;
        state.slots[3] = null;
        switch (state.stage) {
            case 6: {
                // A slot not under bit 1 and with no freeze timer offers sprites[62] (first side)
                // or sprites[51] (other side). The choice follows the same counter and pool rule
                // as stage 0.
                if ((state.statusFlags[state.vars[CURRENT_SLOT]] & 1) != 1 && state.freezeTimers[state.vars[CURRENT_SLOT]] == 0) {
                    if (state.types[state.vars[CURRENT_SLOT]] == 1) {
                        if ((state.counters[state.vars[CURRENT_SLOT]] > 0 && state.vars[FIRST_POOL] != 0) ||
                            state.counters[state.vars[CURRENT_SLOT]] < 0) {
                            state.slots[0] = state.sprites[62];
                        }
                    } else if ((state.counters[state.vars[CURRENT_SLOT]] > 0 && state.vars[SECOND_POOL] != 0) ||
                               state.counters[state.vars[CURRENT_SLOT]] < 0) {
                        state.slots[2] = state.sprites[51];
                    }
                }
                if (state.frozenFlags[state.vars[CURRENT_SLOT]] != 1 && (state.statusFlags[state.vars[CURRENT_SLOT]] & 0x40) >> 6 != 1) {
                    state.slots[1] = state.sprites[14];
                    break;
                }
                break;
            }
            case 2: {
                // Bit 16 without bit 4 offers sprites[57]; the other two options need the slot to
                // lack bit 0x40.
                if ((state.statusFlags[state.vars[CURRENT_SLOT]] & 4) >> 2 != 1 && (state.statusFlags[state.vars[CURRENT_SLOT]] & 0x10) >> 4 == 1) {
                    state.slots[0] = state.sprites[57];
                }
                if ((state.statusFlags[state.vars[CURRENT_SLOT]] & 0x40) >> 6 != 1) {
                    if ((state.statusFlags[state.vars[CURRENT_SLOT]] & 4) >> 2 != 1 &&
                        state.vars[102] > 0) {
                        state.slots[2] = state.sprites[68];
                    }
                    if ((state.statusFlags[state.vars[CURRENT_SLOT]] & 8) >> 3 != 1 && (state.statusFlags[state.vars[CURRENT_SLOT]] & 0x40) >> 6 != 1) {
                        state.slots[1] = state.sprites[69];
                    }
                    state.slots[3] = null;
                    break;
                }
                break;
            }
            // The confirm stages offer only two keys, sprites[75] and sprites[67].
            case 7: case 3: case 8: case 9: case 4: {
                state.slots[0] = state.sprites[75];
                state.slots[2] = state.sprites[67];
                state.slots[1] = null;
                state.slots[3] = null;
                break;
            }
            case 5: {
                state.slots[0] = state.sprites[75];
                state.slots[2] = state.sprites[67];
                state.slots[1] = state.sprites[61];
                state.slots[3] = state.sprites[58];
                break;
            }
            case 0:
                state.slots[2] = state.sprites[24];
                // A slot whose group equals vars[215] gets only sprites[24]; one with bit 2
                // returns with the same result, since nothing follows the switch.
                if (state.groups[state.vars[CURRENT_SLOT]] == state.vars[215]) break;
                if ((state.statusFlags[state.vars[CURRENT_SLOT]] & 2) >> 1 == 1) return;
                if (!(((state.statusFlags[state.vars[CURRENT_SLOT]] & 1) == 1 || state.freezeTimers[state.vars[CURRENT_SLOT]] != 0) &&
                      (state.frozenFlags[state.vars[CURRENT_SLOT]] == 1 || (state.statusFlags[state.vars[CURRENT_SLOT]] & 0x40) >> 6 == 1)) &&
                    !((state.statusFlags[state.vars[CURRENT_SLOT]] & 0x10) >> 4 == 1 && (state.statusFlags[state.vars[CURRENT_SLOT]] & 4) >> 2 != 1)) {
                    // Type 1 is gated by vars[242] and other types by vars[252]. A negative counter
                    // always qualifies, and a zero counter never does.
                    if (state.types[state.vars[CURRENT_SLOT]] == 1) {
                        if ((state.counters[state.vars[CURRENT_SLOT]] > 0 && state.vars[FIRST_POOL] != 0) ||
                            state.counters[state.vars[CURRENT_SLOT]] < 0) {
                            state.slots[0] = state.sprites[46];
                        }
                    } else if ((state.counters[state.vars[CURRENT_SLOT]] > 0 && state.vars[SECOND_POOL] != 0) ||
                               state.counters[state.vars[CURRENT_SLOT]] < 0) {
                        state.slots[0] = state.sprites[46];
                    }
                }
                if (((state.statusFlags[state.vars[CURRENT_SLOT]] & 4) >> 2 != 1 && (state.statusFlags[state.vars[CURRENT_SLOT]] & 0x10) >> 4 == 1) ||
                    ((state.statusFlags[state.vars[CURRENT_SLOT]] & 0x40) >> 6 != 1 && (state.statusFlags[state.vars[CURRENT_SLOT]] & 4) >> 2 != 1 && state.vars[102] > 0) ||
                    ((state.statusFlags[state.vars[CURRENT_SLOT]] & 8) >> 3 != 1 && (state.statusFlags[state.vars[CURRENT_SLOT]] & 0x40) >> 6 != 1)) {
                    // sprites[50] is offered when any of the three stage-2 options would be
                    // available.
                    state.slots[1] = state.sprites[50];
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the box that setupStartView and setupMenuView lay out, at ((W - 160) >> 1) + 3 and y
     * 32, 153 by 28. The frame starts 3 pixels above, then drawStatus writes the text.
     */
    public void drawTitleBar() {
        state.renderer.setColor(16706089);
        state.renderer.setPenColor(16706089);
        state.renderer.fillRect((state.screenWidth - 160 >> 1) + 3, 32, 153, 28);
        state.drawFrame(state.screenWidth - 160 >> 1, 29, 160, 35);
        this.drawStatus();
    }

    public void drawInfoPanel() {
        // A 160x150 panel is centred; a 240x320 screen gives left 40 and top 85.
        int left = (state.screenWidth - 160) / 2;
        int top = (state.screenHeight - 150) / 2;

        this.state.renderer.setColor(6186617);
        this.state.renderer.fillRect(left, top, 160, 150);

        this.state.renderer.setColor(9480353);
        this.state.renderer.setPenColor(9480353);
        this.state.renderer.fillRect(left + 3, top + 22, 153, 125);
        this.state.renderer.setColor(16706089);
        this.state.renderer.setPenColor(16706089);
        this.state.renderer.fillRect(left + 3, top, 153, 18);

        if (this.state.infoPage == 0) {
            drawDialog(left + 3 + 1, top + 28, 100, this.state.lineHeight() + 2, 197, 1);
            // A slot with bit 0x40 shows text 193 in place of the status icons and their texts.
            boolean isAttacker = (this.state.statusFlags[this.state.vars[CURRENT_SLOT]] & 0x40) >> 6 == 1;
            if (!isAttacker) {
                if ((this.state.statusFlags[this.state.vars[CURRENT_SLOT]] & 8) >> 3 == 1) {
                    this.state.renderer.drawAnchored(this.state.iconSprites[2], left + 3 + 2, top + 68, Graphics.TOP | Graphics.LEFT);
                }
                if ((this.state.statusFlags[this.state.vars[CURRENT_SLOT]] & 2) >> 1 == 1) {
                    this.state.renderer.drawAnchored(this.state.iconSprites[1], left + 3 + 2, top + 88, Graphics.TOP | Graphics.LEFT);
                } else if ((this.state.statusFlags[this.state.vars[CURRENT_SLOT]] & 4) >> 2 == 1) {
                    this.state.renderer.drawAnchored(this.state.iconSprites[3], left + 3 + 2, top + 88, Graphics.TOP | Graphics.LEFT);
                } else if ((this.state.statusFlags[this.state.vars[CURRENT_SLOT]] & 16) >> 4 == 1) {
                    this.state.renderer.drawAnchored(this.state.iconSprites[4], left + 3 + 2, top + 88, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Bit 8 or bit 0x40 adds two stat rows whose values are drawn below.
            if ((this.state.statusFlags[this.state.vars[CURRENT_SLOT]] & 8) >> 3 == 1 || (this.state.statusFlags[this.state.vars[CURRENT_SLOT]] & 0x40) >> 6 == 1) {
                drawPopup(left + 3, top + 113, 140, 194);
                drawPopup(left + 3, top + 128, 140, 195);
            }

            this.state.drawText(this.state.labels[this.state.vars[SELECTED_INDEX]], left + 3 + 3, top + 5, Graphics.TOP | Graphics.LEFT);

            if (!isAttacker) {
                if ((this.state.statusFlags[this.state.vars[CURRENT_SLOT]] & 8) >> 3 == 1) {
                    this.state.drawTextById(191, left + 3 + 2 + this.state.iconSprites[2].width() + 2, top + 68, Graphics.TOP | Graphics.LEFT);
                }
                if ((this.state.statusFlags[this.state.vars[CURRENT_SLOT]] & 2) >> 1 == 1) {
                    this.state.drawWrappedText(186, left + 3 + 2 + this.state.iconSprites[3].width() + 2, top + 88, 120, 40, 0, Graphics.TOP | Graphics.LEFT);
                } else if ((this.state.statusFlags[this.state.vars[CURRENT_SLOT]] & 4) >> 2 == 1) {
                    this.state.drawWrappedText(187, left + 3 + 2 + this.state.iconSprites[3].width() + 2, top + 88, 120, 40, 0, Graphics.TOP | Graphics.LEFT);
                } else if ((this.state.statusFlags[this.state.vars[CURRENT_SLOT]] & 16) >> 4 == 1) {
                    this.state.drawWrappedText(188, left + 3 + 2 + this.state.iconSprites[3].width() + 2, top + 88, 120, 40, 0, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                this.state.drawWrappedText(193, left + 3 + 2, top + 68, 154, 40, 0, Graphics.TOP | Graphics.LEFT);
            }

            if ((this.state.statusFlags[this.state.vars[CURRENT_SLOT]] & 8) >> 3 == 1 || (this.state.statusFlags[this.state.vars[CURRENT_SLOT]] & 0x40) >> 6 == 1) {
                // A negative level or bonus is shown as 0.
                if (this.state.slotLevels[this.state.vars[CURRENT_SLOT]] < 0) {
                    this.state.drawNumber(0, left + 3 + 120, top + 113, Graphics.TOP | Graphics.RIGHT);
                } else {
                    this.state.drawNumber(this.state.slotLevels[this.state.vars[CURRENT_SLOT]], left + 3 + 120, top + 113, Graphics.TOP | Graphics.RIGHT);
                }
                if (this.state.bonuses[this.state.vars[CURRENT_SLOT]] < 0) {
                    this.state.drawNumber(0, left + 3 + 120, top + 128, Graphics.TOP | Graphics.RIGHT);
                } else {
                    this.state.drawNumber(this.state.bonuses[this.state.vars[CURRENT_SLOT]], left + 3 + 120, top + 128, Graphics.TOP | Graphics.RIGHT);
                }
            }

            this.state.renderer.setClip(0, 0, this.state.screenWidth, this.state.screenHeight);
        } else {
            // Page 1 shows the freeze state and, for a frozen slot with a positive delay, text
            // 196.
            drawDialog(left + 3 + 1, top + 28, 100, this.state.lineHeight() + 2, 199, 1);

            if ((this.state.statusFlags[this.state.vars[CURRENT_SLOT]] & 1) == 1) {
                this.state.renderer.drawAnchored(this.state.iconSprites[0], left + 3 + 2, top + 88, Graphics.TOP | Graphics.LEFT);

                // The side of the slot selects which pool's text 189 or 190 the row names.
                if (this.state.types[this.state.vars[CURRENT_SLOT]] == 1) {
                    drawPopup(left + 3, top + 113, 157, 189);
                } else {
                    drawPopup(left + 3, top + 113, 157, 190);
                }
            }

            this.state.drawText(this.state.labels[this.state.vars[SELECTED_INDEX]], left + 3 + 3, top + 5, Graphics.TOP | Graphics.LEFT);

            if ((this.state.statusFlags[this.state.vars[CURRENT_SLOT]] & 1) == 1) {
                // A negative counter selects text 184 instead of 185.
                if (this.state.counters[this.state.vars[CURRENT_SLOT]] < 0) {
                    this.state.drawWrappedText(184, left + 3 + 2 + this.state.iconSprites[2].width() + 2, top + 88, 120, 40, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    this.state.drawWrappedText(185, left + 3 + 2 + this.state.iconSprites[2].width() + 2, top + 88, 120, 40, 0, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (this.state.frozenFlags[this.state.vars[CURRENT_SLOT]] == 1 && this.state.delays[this.state.vars[CURRENT_SLOT]] > 0) {
                this.state.drawTextById(196, left + 3 + 2, top + 68, Graphics.TOP | Graphics.LEFT);
            }

            this.state.renderer.setClip(0, 0, this.state.screenWidth, this.state.screenHeight);
        }

        // The frame is drawn after the contents so its edge stays on top.
        this.state.drawFrame(left, top, 160, 150);

        // the two sprites move in opposite directions by the same offset
        int offset = GameController.getInstance(this.state).bobOffset();
        // With offset 3, the sprites land at top+28 and top+50, so their gap shrinks by twice the
        // offset.
        this.state.renderer.drawAnchored(this.state.sprites[20], left + 14, top + 25 + offset, Graphics.TOP | Graphics.LEFT);
        this.state.renderer.drawAnchored(this.state.sprites[9], left + 14, top + 53 - offset, Graphics.TOP | Graphics.LEFT);

    }
}
