/**
 * Battle controller: menu phases, action resolution and event dispatch.
 */
public class BattleController {

    private static BattleController instance;
    private GameState state;

    // ---- Sub-state handlers ----

    public void resolveAction() {
        GameEngine ge = GameEngine.getInstance(state);
        // A roll of 1 takes the evade branch, and any other result takes the normal branch.
        if (ge.rollEvade(state.values[69]) == 1) {
            state.statusBits[state.values[69]] |= 4;
            state.stages[state.values[69]] = 18;
            state.label = state.labels[state.values[15]];
            state.sendTimedEvent(2, 152, -1, 10);
        } else {
            state.stages[state.values[69]] = 2;
            state.label = state.labels[state.values[15]];
            // The counter is set to 1 only when values[207] is at least 2.
            if (state.values[207] >= 2)
                state.counters[state.values[69]] = 1;
            GameController.getInstance(state).setState(6010);
            state.sendEvent(2, 153, -1);
        }
    }

    public void deductCost(int cost) {
        // The cost is kept per slot so that updateSlot can later credit it back to values[102].
        state.pending[state.values[69]] = cost;
        state.values[102] -= cost;
        state.counters[state.values[69]] = 3;
        // Bit 2 is set and bit 1 cleared here, and updateSlot clears both bits again before
        // rolling.
        state.statusBits[state.values[69]] |= 2;
        state.statusBits[state.values[69]] &= ~1;
        state.label = state.labels[state.values[15]];
        GameController.getInstance(state).setState(6012);
        state.sendTimedEvent(2, 148, 1, 7);
    }

    public void updateSlot(int slotIdx) {
        state.statusBits[slotIdx] &= ~3;
        GameEngine ge = GameEngine.getInstance(state);
        // A roll of 1 marks the slot with bit 0x40 and clears the low bits, and any other result
        // sets hits and stages to 2 instead.
        if (ge.rollHit(state.pending[slotIdx], slotIdx) == 1) {
            state.statusBits[slotIdx] |= 0x40;
            state.statusBits[slotIdx] &= ~0xf;
            state.statusBits[slotIdx] &= ~0x1f;
            state.kinds[state.values[69]] = 0;
            if (state.flags[74])
                state.values[102] += state.pending[slotIdx];
            state.counters[slotIdx] = 6;
            GameController.getInstance(state).setState(6017);
            state.sendTimedEvent(2, 144, 1, 8);
        } else {
            state.hits[slotIdx] = 2;
            state.stages[slotIdx] = 2;
            if (state.flags[74])
                state.values[102] +=
                    state.pending[slotIdx] / 50 * 100;
            state.counters[slotIdx] = state.baseValues[slotIdx];
            state.sendEvent(2, 149, -1);
        }
        // This runs on both outcomes, so a second call for the same slot finds 0 pending and adds
        // nothing.
        state.pending[slotIdx] = 0;
    }

    // ---- Phase handlers ----

    public void handleEvent(int eventId) {
        // These reset on every event, before any phase runs, so the branches below can overwrite
        // them.
        state.flags[2] = true;
        state.cursor = 0;
        state.values[36] = -1;

        switch (state.phase) {

            case 0:
                switch (eventId) {
                    case 0:
                        state.phase = 6; state.flags[12] = true; break;
                    case 1:
                        state.phase = 2; state.flags[12] = true; break;
                    case 2:
                        state.phase = 1; state.flags[12] = true; break;
                    default:
                        // Only this branch clears flags[2] after line 68 has set it.
                        state.flags[2] = false;
                        state.sprites[74] = state.sprites[70];
                        GameController.getInstance(state).setState(6003);
                        break;
                }
                break;

            case 2:
                switch (eventId) {
                    case 0:
                        state.phase = 3; state.flags[12] = true;
                        setupStartView(182);
                        break;
                    case 1:
                        state.phase = 4; state.flags[12] = true;
                        setupStartView(176);
                        break;
                    case 2:
                        state.phase = 5; setupMenuView();
                        state.values[112] = 0;
                        state.flags[12] = true; break;
                    default:
                        state.phase = 0;  // return to main
                        state.flags[12] = true;
                        GameController.getInstance(state).setState(6003);
                        break;
                }
                break;

            case 3:
                switch (eventId) {
                    case 2:  // Execute
                        // resolveAction reads values[69] and values[15], so those must index a
                        // valid slot and label here.
                        resolveAction();
                        state.phase = 0;
                        break;
                    default:
                        state.phase = 2; state.flags[12] = true;
                        GameController.getInstance(state).setState(6003);
                        break;
                }
                break;

            case 4:
                switch (eventId) {
                    case 2:
                        state.phase = 0;
                        state.statusBits[state.values[69]] |= 8;
                        state.cooldowns[state.values[69]] = 12;
                        state.label = state.labels[state.values[15]];
                        // gold is decreased by 500 without a lower bound check.
                        state.gold -= 500;
                        if (state.flags[37])
                            GameController.getInstance(state).setState(6021);
                        state.sendEvent(2, 155, 3);
                        break;
                    default:
                        state.phase = 2; state.flags[12] = true;
                        GameController.getInstance(state).setState(6003);
                        break;
                }
                break;

            case 5:  // amount selection, kept between 0 and values[102]
                switch (eventId) {
                    case 1:
                        state.values[112]++;
                        // The amount is capped at values[102], so deductCost never subtracts more
                        // than that value holds while it is non-negative.
                        if (state.values[112] > state.values[102])
                            state.values[112] = state.values[102];
                        state.flags[12] = true;
                        state.values[36] = 115; break;
                    case 2:
                        // A zero amount skips deductCost, so no slot state or timed event is
                        // touched.
                        if (state.values[112] > 0)
                            deductCost(state.values[112]);
                        state.values[112] = 0;
                        state.phase = 0;
                        GameController.getInstance(state).layoutHud();
                        break;
                    case 3:
                        state.values[112]--;
                        if (state.values[112] < 0)
                            state.values[112] = 0;
                        state.flags[12] = true;
                        state.values[36] = 116; break;
                    default:
                        state.phase = 2; state.flags[12] = true;
                        GameController.getInstance(state).setState(6003);
                        break;
                }
                break;

            case 6:
                switch (eventId) {
                    case 0:
                        state.phase = 7; state.flags[12] = true;
                        // The sign of the current slot's weight picks between the two views, and
                        // zero counts as non-negative.
                        if (state.weights[state.values[69]] < 0)
                            setupStartView(177);
                        else
                            setupStartView(178);
                        break;
                    case 1:
                        state.phase = 9; state.flags[12] = true;
                        setupStartView(181);
                        break;
                    case 2:
                        state.phase = 8; state.flags[12] = true;
                        if (state.weights[state.values[69]] < 0)
                            setupStartView(179);
                        else
                            setupStartView(180);
                        break;
                    default:
                        state.phase = 0; state.flags[12] = true;
                        GameController.getInstance(state).setState(6003);
                        break;
                }
                break;

            case 7:
                switch (eventId) {
                    case 2: state.phase = 0; startCountdownEvent(); break;
                    default:
                        state.phase = 6; state.flags[12] = true; break;
                }
                break;

            case 8:
                switch (eventId) {
                    case 2: state.phase = 0; startCountdownEvent(); break;
                    default:
                        state.phase = 6; state.flags[12] = true; break;
                }
                break;

            case 9:
                switch (eventId) {
                    case 2:
                        state.kinds[state.values[69]] = 1;
                        state.recoveries[state.values[69]] = 18;
                        // The amount taken from gold comes from costTable for the current slot.
                        state.gold -= state.costTable[state.values[69]];
                        state.phase = 0;
                        state.label = state.labels[state.values[15]];
                        state.sendEvent(2, 145, -1);
                        state.phase = 0;
                        break;
                    default:
                        state.phase = 6; state.flags[12] = true; break;
                }
                break;
        }

        // flags[12] is not cleared in this method, so this block runs only if nothing has set it
        // since it was last false.
        if (!state.flags[12]) {
            state.dirty = 1;
            state.sprites[74] = state.sprites[70];
        }
        state.refreshView();
    }
}
