public class BattleController {
    private static BattleController instance;

    private GameState state;

    // Indices into state.values
    private static final int selected_index = 15;
    private static final int cursor_y = 14;
    private static final int cursor_x = 18;
    private static final int pending_target = 36;
    private static final int pending_slot = 44;
    private static final int current_slot = 69;
    private static final int energy = 99;
    private static final int unit_count = 101;
    private static final int first_pool_max = 103;
    private static final int second_pool_max = 106;
    private static final int spawn_delay = 112;
    private static final int menu_phase = 146;
    private static final int prev_y = 213;
    private static final int prev_x = 216;
    private static final int event_count = 239;
    private static final int first_pool = 242;
    private static final int map_rows = 247;
    private static final int map_cols = 248;
    private static final int second_pool = 252;

    /**
     * Steps back to the previous slot and selects the unit whose id matches that slot.
     */
    public void findMatchingEntry() {
        // The slot steps back with wrap-around: from 0 it goes to slot_kinds.length - 1. If no
        // unit id matches the new slot, the selection and label stay as they were.
        state.values[current_slot] = state.values[current_slot] - 1;
        state.values[pending_target] = -1;
        if (state.values[current_slot] < 0) {
            state.values[current_slot] = state.slot_kinds.length - 1;
        }
        
        for (int i = 0; i < state.values[unit_count]; ++i) {
            if (state.unit_ids[i] == state.slot_kinds[state.values[current_slot]]) {
                state.values[selected_index] = i;
                state.current_label = state.labels[i];
                return;
            }
        }
    }
    
    /**
     * Places the cursor over the selected unit and clamps it to the map bounds.
     */
    public void clampPosition() {
        // This centres the item on the unit: x = coordinate * 4 - width / 2. A coordinate of 10
        // and a width of 40 give 40 - 20 = 20.
        state.values[cursor_x] = (gridCoordinate(state.row_table[state.values[selected_index]]) * 2 * 2) 
                - state.item_width / 2;
        
        state.values[cursor_y] = (gridCoordinate(state.col_table[state.values[selected_index]]) * 2)
                - state.item_height / 2;
        
        // The right edge of the map is map_cols * 4. With 50 columns and a width of 40, x is held
        // at 160 or less.
        if (state.values[map_cols] * 2 * 2 < state.values[cursor_x] + state.item_width) {
            state.values[cursor_x] = (state.values[map_cols] * 2 * 2) 
                    - state.item_width;
        }
        
        // The bottom limit leaves 39 pixels of the item height (24 + 15) free to overhang the
        // map's bottom edge (map_rows * 2).
        if (state.values[map_rows] * 2 < state.values[cursor_y] 
                + (state.item_height - 24 - 15)) {
            state.values[cursor_y] = (state.values[map_rows] * 2) 
                    - (state.item_height - 24 - 15);
        }
        
        // These zero clamps run last, so when the item is larger than the map it sits at 0 rather
        // than at the far edge.
        if (state.values[cursor_x] < 0) state.values[cursor_x] = 0;
        if (state.values[cursor_y] < 0) state.values[cursor_y] = 0;
    }
    
    /**
     * Ease the drawing position toward the target cursor position.
     */
    public void smoothCameraOffsets() {
        if (state.values[cursor_x] != state.values[prev_x]
                || state.values[cursor_y] != state.values[prev_y]) {
            state.move_flag = 1;
            
            // Snap once the remaining distance is below one step
            if ((state.values[cursor_x] - state.values[prev_x]) / 4 == 0) {
                state.values[prev_x] = state.values[cursor_x];
            } else {
                state.values[prev_x] += (state.values[cursor_x] - state.values[prev_x]) 
                        / 4;
            }
            
            if ((state.values[cursor_y] - state.values[prev_y]) / 4 == 0) {
                state.values[prev_y] = state.values[cursor_y];
            } else {
                state.values[prev_y] += (state.values[cursor_y] - state.values[prev_y]) 
                        / 4;
            }
        } else {
            state.move_flag = 0;
        }
    }
    
    /**
     * Per-tick update: advances the timers and handles the queued input events.
     */
    public void tick(int deltaTime) {
        // Advance main timer
        state.main_timer.advance(deltaTime);
        
        // Advance secondary timer
        state.secondary_timer.advance(deltaTime);
        
        // flags[40] sets cursor_state to -1 each tick, so the first tick after it clears sees -1
        // and turns it back to 1.
        if (state.cursor_state == -1) {
            state.cursor_state = 1;
        }
        
        // Only one branch runs per tick, with flags[40] ahead of flags[21] ahead of flags[12].
        // Queued events are read only in the first and last branches; the others still lose them
        // when the queue is cleared below.
        if (state.flags[40]) {
            GameController.getInstance(state).advance(deltaTime);
            state.cursor_state = -1;
        } else if (state.flags[21]) {
            GameController.getInstance(state).updateCounters(deltaTime);
        } else if (!state.flags[12]) {
            state.elapsed_time += deltaTime;
            
            // Event processing using event queue
            state.values[pending_target] = -1;
            for (int i = 0; i < state.values[event_count]; i++) {
                int evt = state.event_codes[i];
                switch (evt) {
                case 2: {
                    advanceCursor();
                    clampPosition();
                    GameController.getInstance(state).setState(6004);
                    break;
                }
                case 3: {
                    findMatchingEntry();
                    clampPosition();
                    GameController.getInstance(state).setState(6004);
                    break;
                }
                case 4: {
                    GameController.getInstance(state).setState(6002);
                    state.values[prev_x] = state.values[cursor_x];
                    state.values[prev_y] = state.values[cursor_y];
                    state.cursor_state = 1;
                    
                    // On a mismatch, flags[12] is set, so later ticks take the else branch below
                    // instead of reading events here.
                    if (state.slot_kinds[state.values[current_slot]] != state.expected_kind) {
                        state.values[pending_slot] = -1;
                        state.flags[12] = true;
                        updateSprites();
                    } else {
                        state.flags[21] = true;
                        state.flags[72] = false;
                        state.sprites[74] = state.sprites[40];
                    }
                    break;
                }
                case 5:
                case 7: {
                    GameController.getInstance(state).setState(6002);
                    state.values[menu_phase] = 9;
                    state.cursor_state = 1;
                    state.values[prev_x] = state.values[cursor_x];
                    state.values[prev_y] = state.values[cursor_y];
                    
                    GameEngine.getInstance(state).requestRedraw();
                    GameEngine.getInstance(state).updateView();
                    ActionController.getInstance(state).update();
                    GameEngine.getInstance(state).setBounds(0, 0, 
                            state.item_width, state.item_height);
                    break;
                }
                }
            }
            // This runs after the events, so a cursor moved this tick starts easing on the same
            // tick.
            smoothCameraOffsets();
        } else {
            if (state.mode == 1) {
                state.elapsed_time += deltaTime;
                for (int i = 0; i < state.values[event_count]; i++) {
                    switch (state.event_codes[i]) {
                    case 0:
                    case 1:
                        state.blink_flag ^= 1;
                        GameController.getInstance(state).setState(6004);
                        break;
                    case 5:
                    case 7:
                        state.mode = 0;
                        state.flags[12] = true;
                        break;
                    }
                }
            } else if (state.mode == 5) {
                advanceClock(deltaTime);
                ActionHandler.getInstance(state).processInput(deltaTime);
            } else {
                ActionHandler.getInstance(state).processInput(deltaTime);
            }
            
            if (state.mode != 5) {
                // Outside mode 5 the clock gets three quarters of deltaTime, rounded in its
                // favour; a delta of 16 advances it by 16 - 4 = 12. In mode 5 it has already had
                // the full delta above, so this adds 1 more.
                advanceClock(deltaTime - (deltaTime >> 2));
            } else {
                advanceClock(1);
            }
        }
        
        GameController.getInstance(state).updateTimer(deltaTime);
        
        // Clear event queue for next tick
        state.values[event_count] = 0;
    }
    
    /**
     * Update energy regeneration over time.
     */
    public void regenerateEnergy() {
        for (int i = 0; i < state.energy_timers.length; i++) {
            // Every slot with bit 6 set and a live timer adds 35 before the cap below. Energy 90
            // with two such slots gives 160, which is then capped to 100.
            if (((state.status_flags[i] & 0x40) >> 6) == 1 && state.energy_timers[i] > 0) {
                state.energy_timers[i]--;
                state.values[energy] += 35;
            }
        }
        
        // Cap energy at 100
        if (state.values[energy] > 100) state.values[energy] = 100;
    }
    
    /**
     * Update all status timer countdowns (stun, burn, freeze, poison, energy regen).
     */
    public void updateTimers() {
        // --- Stun timers ---
        for (int slot = 0; slot < state.stun_timers.length; slot++) {
            if (state.stun_timers[slot] > 0) {
                state.stun_timers[slot]--;
                
                // Bit 2 (mask 4) marks a stun. When the timer reaches 0 this tick, the matching
                // unit's label is set and the event is queued once.
                if (state.stun_timers[slot] == 0 && ((state.status_flags[slot] & 4) >> 2) == 1) {
                    // Check if this slot is the active matching slot
                    for (int unit = 0; unit < state.values[unit_count]; unit++) {
                        if (state.unit_ids[unit] != state.slot_kinds[slot]) {
                            continue;
                        }
                        
                        state.current_label = state.labels[unit];
                        state.queueEvent(2, 154, -1);
                        GameController.getInstance(state).setState(6010);
                        break;
                    }
                    // The stun bits 0-2 are cleared whether or not a matching unit was found.
                    state.status_flags[slot] &= ~7;
                }
            } else {
                // A zero timer with the stun bit still set is cleared here without any event.
                if (((state.status_flags[slot] & 4) >> 2) == 1) {
                    state.status_flags[slot] &= ~7;
                }
            }
        }
        
        // --- Burn timers ---
        for (int slot = 0; slot < state.burn_timers.length; slot++) {
            if (state.burn_timers[slot] > 0) {
                state.burn_timers[slot]--;
                
                if (state.burn_timers[slot] == 0) {
                    if (state.frozen_flags[state.values[current_slot]] == 1) {
                        for (int unit = 0; unit < state.values[unit_count]; ++unit) {
                            if (state.unit_ids[unit] != state.slot_kinds[slot]) {
                                continue;
                            }
                            
                            state.current_label = state.labels[unit];
                            state.frozen_flags[slot] = 0;
                            state.queueEvent(2, 146, -1);
                            GameController.getInstance(state).setState(6009);
                            break;
                        }
                    }
                }
            } else {
                if (state.frozen_flags[slot] == 1) {
                    state.frozen_flags[state.values[current_slot]] = 0;
                }
            }
        }
        
        // --- Freeze timers ---
        for (int slot = 0; slot < state.freeze_timers.length; slot++) {
            if (state.freeze_timers[slot] > 0) {
                state.freeze_timers[slot]--;
                
                if ((state.status_flags[slot] & 1) == 1) {
                    if (state.freeze_timers[slot] == 0) {
                        for (int unit = 0; unit < state.values[unit_count]; ++unit) {
                            if (state.unit_ids[unit] != state.slot_kinds[slot]) {
                                continue;
                            }
                            
                            state.current_label = state.labels[unit];
                            state.queueTimedEvent(2, 147, -1, 9);
                            GameController.getInstance(state).setState(6009);
                            break;
                        }
                        // continue skips the drain step on the tick the freeze expires.
                        state.status_flags[slot] &= ~1;
                        continue;
                    }
                    
                    // Apply the per-tick amount, drawing on the pool of the slot's side
                    if (state.side_flags[slot] == 1) {
                        // A positive drain needs at least 500 in the side's pool. Otherwise the
                        // slot skips the tick's drain entirely, though its freeze timer was
                        // already decremented.
                        if (state.drain_values[slot] > 0 && state.values[first_pool] < 500) {
                            continue;
                        }
                        // The unmodified amount applies only when neither the frozen flag nor bit
                        // 6 is set. Otherwise the amount is offset by 20, so a drain of 50 adds 30
                        // and a drain of -50 adds -30.
                        if (state.frozen_flags[slot] != 1 && ((state.status_flags[slot] & 0x40) >> 6) != 1) {
                            state.drain_total += state.drain_values[slot];
                        } else if (state.drain_values[slot] < 0) {
                            state.drain_total += state.drain_values[slot] + 20;
                        } else {
                            state.drain_total += state.drain_values[slot] - 20;
                        }
                        // A positive drain takes 500 from the pool, floored at 0. A zero or
                        // negative drain gives back 500, capped at first_pool_max.
                        if (state.drain_values[slot] > 0) {
                            state.values[first_pool] -= 500;
                            if (state.values[first_pool] < 0) {
                                state.values[first_pool] = 0;
                            }
                        } else {
                            state.values[first_pool] += 500;
                            if (state.values[first_pool] > state.values[first_pool_max]) {
                                state.values[first_pool] = state.values[first_pool_max];
                            }
                        }
                    } else {
                        if (state.drain_values[slot] > 0 && state.values[second_pool] < 500) {
                            continue;
                        }
                        if (state.frozen_flags[state.values[current_slot]] != 1
                                && ((state.status_flags[slot] & 0x40) >> 6) != 1) {
                            state.drain_total += state.drain_values[slot];
                        } else if (state.drain_values[slot] > 0) {
                            state.drain_total += state.drain_values[slot] - 20;
                        } else {
                            state.drain_total += state.drain_values[slot] + 20;
                        }
                        if (state.drain_values[slot] > 0) {
                            state.values[second_pool] -= 500;
                            if (state.values[second_pool] < 0) {
                                state.values[second_pool] = 0;
                            }
                        } else {
                            state.values[second_pool] += 500;
                            if (state.values[second_pool] > state.values[second_pool_max]) {
                                state.values[second_pool] = state.values[second_pool_max];
                            }
                        }
                    }
                }
            } else {
                if ((state.status_flags[slot] & 1) == 1) {
                    state.status_flags[slot] &= ~1;
                }
            }
        }
        
        // --- Poison timers ---
        for (int slot = 0; slot < state.poison_timers.length; slot++) {
            if (state.poison_timers[slot] > 0 && ((state.status_flags[slot] & 8) >> 3) == 1) {
                state.poison_timers[slot]--;
                
                if (state.poison_timers[slot] == 0) {
                    for (int unit = 0; unit < state.values[unit_count]; ++unit) {
                        if (state.unit_ids[unit] != state.slot_kinds[slot]) {
                            continue;
                        }
                        
                        state.current_label = state.labels[unit];
                        break;
                    }
                    // Mask 15 clears bits 0-3. That drops the freeze bit 0 and stun bit 2 along
                    // with poison bit 3, and the freeze and stun timers are left as they are.
                    state.status_flags[slot] &= ~15;
                    // This event and state change happen even when no unit matched. The stun, burn
                    // and freeze loops only notify when a unit is found.
                    state.queueTimedEvent(2, 156, 3, 6);
                    GameController.getInstance(state).setState(6011);
                }
            } else {
                if (((state.status_flags[slot] & 8) >> 3) == 1) {
                    state.status_flags[slot] &= ~15;
                }
            }
        }
        
        // --- Energy regen / spawn timers ---
        for (int slot = 0; slot < state.energy_timers.length; slot++) {
            // The countdown pauses while stun bit 2 or bit 6 is set. A paused slot falls to the
            // else branch, which clears bits 0-1 when bit 1 is set, even though its timer is still
            // above zero.
            if (state.energy_timers[slot] > 0 
                    && ((state.status_flags[slot] & 4) >> 2) != 1 
                    && ((state.status_flags[slot] & 0x40) >> 6) != 1) {
                state.energy_timers[slot]--;
                
                if (state.energy_timers[slot] == 0) {
                    if (((state.status_flags[slot] & 2) >> 1) == 1) {
                        for (int unit = 0; unit < state.values[unit_count]; ++unit) {
                            if (state.unit_ids[unit] != state.slot_kinds[slot]) {
                                continue;
                            }
                            
                            state.current_label = state.labels[unit];
                            updateSlot(slot);
                            break;
                        }
                    } else {
                        for (int unit = 0; unit < state.values[unit_count]; ++unit) {
                            if (state.unit_ids[unit] != state.slot_kinds[slot]) {
                                continue;
                            }
                            
                            state.current_label = state.labels[unit];
                            break;
                        }
                        
                        // This sets bit 5, reloads the timer from max_timers, and copies the
                        // slot's spawn delay before casting.
                        state.status_flags[slot] |= 0x20;
                        state.energy_timers[slot] = state.max_timers[slot];
                        state.values[spawn_delay] = state.spawn_delays[slot];
                        
                        GameView.getInstance(state).castSpecial();
                        
                        state.queueTimedEvent(2, 143, 1, 7);
                    }
                }
            } else {
                if (((state.status_flags[slot] & 2) >> 1) == 1) {
                    state.status_flags[slot] &= ~3;
                }
            }
        }
        
        // Update health text display
        state.refreshStats();
    }
    
    /**
     * Rolls for the current slot. On success sets status bit 1 with a 12-tick timer,
     * otherwise sets a 2-tick timer.
     */
    public void startCountdownEvent() {
        if (GameEngine.getInstance(state).rollAccuracy(state.values[current_slot]) == 1) {
            // A hit sets bit 0, which enables the per-tick drain in the freeze loop for 12 ticks.
            state.status_flags[state.values[current_slot]] |= (byte)1;
            state.freeze_timers[state.values[current_slot]] = 12;
            // The label comes from the selected unit, not from a lookup on current_slot.
            state.current_label = state.labels[state.values[selected_index]];
            state.queueTimedEvent(2, 150, -1, 9);
        } else {
            // A miss sets the timer without bit 0, so the freeze loop never drains for it and just
            // lets it run out.
            state.freeze_timers[state.values[current_slot]] = 2;
            state.current_label = state.labels[state.values[selected_index]];
            GameController.getInstance(state).setState(6009);
            state.queueEvent(2, 151, -1);
        }
    }
}
