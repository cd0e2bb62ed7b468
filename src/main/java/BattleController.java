public class BattleController {
    private static BattleController instance = null;

    private GameState state;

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
     * Type 3 moves a phase-2 code to phase 3 and type 2 moves phase 1 to phase 2. Any code they do
     * not convert gets 21, including codes outside 100~195 and 220~275.
     */
    public int resolveTile(int type, int code) {
        // 能转换时返回 code+1，否则返回默认值21
        if (type == 3) {
            // These are exactly the codes in both ranges with (code & 3) == 2, one per group of
            // four, e.g. 102 -> 103.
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
            // These are exactly the codes in both ranges with (code & 3) == 1, e.g. 101 -> 102.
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
                // Clears the low two bits, then sets phase 1: 103 -> 100 -> 101.
                return ((code >> 2) << 2) + 1;
            }
        } else {
            // 范围内取四个一组的第一个
            if ((code >= 100 && code <= 195) || (code >= 220 && code <= 275)) {
                // Any type other than 1, 2 or 3 lands here and returns the group base, e.g. 107 ->
                // 104.
                return ((code >> 2) << 2);
            }
        }
        // 不能转换，返回默认值21
        return 21;
    }

    // 根据code得到phase - 返回-1表示不可用
    public int getPhase(int code) {
        // The phase is the low two bits, so 137 gives 1. Codes 196~219 and above 275 give -1.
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
        // Each unit of direction handles one cell. Returns false as soon as a step finds no
        // candidate, and steps already applied are kept. With verify set, nothing is written.
        if (direction > 0) {
            // 逐格前进
            for (int j = 0; j < direction; j++) {
                boolean found = false;
                for (int i = 0; i < 512; i++) {
                    if (state.cellUnits[i] == 0) {
                        continue;
                    }

                    // 检查地砖是否有效
                    int idx = state.cellUnits[i];
                    // cellUnits holds bytes, so 128~255 read as negative; adding 256 restores the
                    // unsigned index, e.g. -1 -> 255.
                    if (idx < 0) {
                        idx += 256;
                    }

                    int code = state.unitData[idx][12];
                    if (code < 0) {
                        code += 256;
                    }

                    int phase = getPhase(code);
                    if (phase == -1) {
                        continue;
                    }

                    // 跳过已激活的单位
                    if ((state.cellFlags[i] & 2) == 2) {
                        continue;
                    }

                    // 获取成本
                    idx = state.cellUnits[i];
                    if (idx < 0) {
                        idx += 256;
                    }

                    code = state.unitData[idx][12];
                    if (code < 0) {
                        code += 256;
                    }

                    int cost = state.getCost(code);
                    if (!verify) {
                        // Bit 2 marks the cell activated, bit 16 is cleared and bit 8 is set. The
                        // backward path clears all three.
                        state.cellFlags[i] |= 2;
                        state.cellFlags[i] &= -17;
                        state.cellFlags[i] |= 8;
                        // The byte wraps, so 127 becomes -128, which the next read maps back to
                        // 128.
                        state.cellUnits[i] = (byte) (state.cellUnits[i] + 1);
                        // Adds 15 per unit of cost, e.g. cost 4 adds 60.
                        state.vars[224] += 15 * cost;
                        // 渲染改变后的单位
                        SceneManager.getInstance(state).drawAt(resolveTile(1, code), state.cellX[i],
                                state.cellY[i]);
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
                    // Flags are captured before they are cleared so applyWeightPenalty sees the
                    // activated bits.
                    byte flags = state.cellFlags[i];
                    if ((flags & 2) != 2) {
                        continue;
                    }

                    if (!verify) {
                        // An empty cell passes cost 0.
                        int cost = 0;
                        int idx = state.cellUnits[i];
                        if (idx < 0) {
                            idx += 256;
                        }

                        if (state.cellUnits[i] != 0) {
                            int code = state.unitData[idx][12];
                            if (code < 0) {
                                code += 256;
                            }

                            cost = state.getCost(code);
                        }
                        SceneManager.getInstance(state).applyWeightPenalty(flags, cost);
                        state.cellFlags[i] &= -3;
                        state.cellFlags[i] &= -9;
                        state.cellFlags[i] &= -17;
                        // 空格只清除标志，继续扫描
                        if (state.cellUnits[i] == 0) {
                            // An empty activated cell does not count as a step. Only a cell
                            // holding a unit ends this iteration.
                            continue;
                        }
                        int code = state.unitData[idx][12];
                        if (code < 0) {
                            code += 256;
                        }

                        // 渲染改变后的单位
                        SceneManager.getInstance(state).drawAt(resolveTile(0, code), state.cellX[i],
                                state.cellY[i]);
                    }
                    found = true;
                    break;
                }

                if (!found) {
                    return false;
                }
            }
        }
        return true;
    }

    public void cleanup() {
        onIdle();
        System.gc();
        begin();
    }

    // -----------------------------------------------------------------
    // 重置状态并开始扫描
    // -----------------------------------------------------------------
    public void begin() {
        // vars[55] is the faction matched against field 3 and vars[71] the current row, so the
        // first row checked is 3.
        state.vars[55] = 7;
        state.vars[71] = 2;
        scanFrom(1);
    }

    public void onIdle() {
    }

    // -----------------------------------------------------------------
    // 从当前单位开始扫描下一个同阵营单位
    // -----------------------------------------------------------------
    public void scanFrom(int offset) {
        // Scanning starts one offset past the current row and stops when it returns to it. With
        // offset 0 the loop never runs and the current row is kept. If nothing matches, vars[71]
        // stays unchanged.
        int walkIdx = state.vars[71] + offset;

        while (walkIdx != state.vars[71]) {
            boolean valid = true;

            // 环形边界处理
            if (walkIdx >= state.unitData.length - 48) {
                walkIdx = 0;
                valid = false;
            } else if (walkIdx < 0) {
                walkIdx = state.unitData.length - 1 - 48;
                valid = false;
            }

            // 检查阵营和状态
            if ((state.unitData[walkIdx][3] == state.vars[55]) && (state.unitData[walkIdx][11] != 99)) {
                state.vars[71] = walkIdx;
                break;
            }

            if (valid) {
                walkIdx += offset;
            }
        }

        state.flags[43] = true;

        // A limit of -1 means unitCounts is not limited.
        byte limit = state.unitData[state.vars[71]][9];
        // When vars[62] is below the unit's field 11 and flags[30] is clear, level 80 is used
        // instead.
        if (state.vars[62] < state.unitData[state.vars[71]][11]) {
            if (!state.flags[30]) {
                state.vars[193] = 80;
                state.flags[43] = false;
                state.vars[36] = -1;
                setLevel(state.vars[193]);
                return;
            }
        }

        if ((state.unitCounts[state.vars[71]] < limit) || (limit == -1)) {
            // vars[50] must be below 512 to use the unit's own level; otherwise level 81 follows.
            if (state.vars[50] < 512) {
                int base = 1;
                // The fields are signed bytes, so >= 100 together with < 0 covers unsigned codes
                // 100~255.
                if ((state.unitData[state.vars[71]][12] >= 100) || (state.unitData[state.vars[71]][12] == 10)
                        || (state.unitData[state.vars[71]][12] == 11)
                        || (state.unitData[state.vars[71]][12] == 12)
                        || (state.unitData[state.vars[71]][12] == 13)
                        || (state.unitData[state.vars[71]][12] == 14)
                        || (state.unitData[state.vars[71]][12] == 75)
                        || (state.unitData[state.vars[71]][12] == 65)
                        || (state.unitData[state.vars[71]][12] == 94) || (state.unitData[state.vars[71]][12] == 18)
                        || (state.unitData[state.vars[71]][12] < 0)) {
                    base = 316;
                }
                // Two levels per field-6 value, e.g. field 6 = 3 gives 7, or 322 with base 316.
                state.vars[193] = base + state.unitData[state.vars[71]][6] * 2;
                state.vars[36] = 99;
                setLevel(state.vars[193]);
                return;
            }
        }

        state.vars[193] = 81;
        state.flags[43] = false;
        state.vars[36] = -1;
        setLevel(state.vars[193]);
    }

    // -----------------------------------------------------------------
    // 获取当前回合的单位
    // -----------------------------------------------------------------
    public void fetchNext() {
        if (state.turnIndex < 0) {
        }

        // 从 turnOrder 获取当前需要处理的单位索引
        byte unitIdx = state.turnOrder[state.turnIndex];
        if (unitIdx < 0) {
            // 索引无效时先更新再重新读取
            SceneManager.getInstance(state).update();
            // The entry is read again only once after update.
            unitIdx = state.turnOrder[state.turnIndex];
        }

        state.vars[55] = state.unitData[unitIdx][3];
        if (state.vars[55] == -1) {
            // A faction of -1 is treated as 0.
            state.vars[55] = 0;
        }

        state.vars[71] = unitIdx;

        // ═══ 根据单位类型分发 ═══
        if (state.flags[22]) {
            if (state.unitData[state.vars[71]][12] == 82) {
                // Level 82 with vars[36] = 120 is used only when this sum is below vars[133];
                // otherwise level 83.
                int totalHp = state.vars[102] + state.vars[107];
                for (int i = 0; i < state.bonusValues.length; i++) {
                    totalHp += state.bonusValues[i];
                }

                if (totalHp < state.vars[133]) {
                    state.flags[3] = true;
                    state.vars[36] = 120;
                    state.vars[193] = 82;
                } else {
                    state.flags[3] = false;
                    state.vars[36] = -1;
                    state.vars[193] = 83;
                }
            } else {
                state.vars[193] = 1 + state.unitData[state.vars[71]][6] * 2;
                if (state.unitData[state.vars[71]][12] >= 100
                        || (state.unitData[state.vars[71]][12] == 10)
                        || (state.unitData[state.vars[71]][12] == 11)
                        || (state.unitData[state.vars[71]][12] == 12)
                        || (state.unitData[state.vars[71]][12] == 13)
                        || (state.unitData[state.vars[71]][12] == 14)
                        || (state.unitData[state.vars[71]][12] == 75)
                        || (state.unitData[state.vars[71]][12] == 65)
                        || (state.unitData[state.vars[71]][12] == 94)
                        || (state.unitData[state.vars[71]][12] == 18)
                        || (state.unitData[state.vars[71]][12] < 0)) {
                    state.vars[193] = 316 + state.unitData[state.vars[71]][6] * 2;
                }
                state.flags[3] = false;
            }
        } else {
            state.vars[193] = 1 + state.unitData[state.vars[71]][6] * 2;
            if (state.unitData[state.vars[71]][12] >= 100
                    || (state.unitData[state.vars[71]][12] == 10) || (state.unitData[state.vars[71]][12] == 11)
                    || (state.unitData[state.vars[71]][12] == 12)
                    || (state.unitData[state.vars[71]][12] == 13)
                    || (state.unitData[state.vars[71]][12] == 14)
                    || (state.unitData[state.vars[71]][12] == 75)
                    || (state.unitData[state.vars[71]][12] == 65)
                    || (state.unitData[state.vars[71]][12] == 94) || (state.unitData[state.vars[71]][12] == 18)
                    || (state.unitData[state.vars[71]][12] < 0)) {
                state.vars[193] = 316 + state.unitData[state.vars[71]][6] * 2;
            }
            state.vars[36] = -1;
        }

        setLevel(state.vars[193]);
    }

    // -----------------------------------------------------------------
    // 设置激活状态
    // -----------------------------------------------------------------
    public void setActive(boolean active) {
        state.flags[22] = active;
        // Reset first so that branches that do not assign vars[36] leave it at -1.
        state.vars[36] = -1;
        onIdle();

        if (state.flags[22]) {
            fetchNext();
        } else {
            // Offset 0 re-evaluates the current unit without moving to another one.
            scanFrom(0);
        }

        // 更新 UI
        state.images[74] = state.images[40];
        state.flags[34] = true;
    }

}
