public class BattleController {
    private static BattleController instance;
    private GameState state;

    public void updateSprites() {
        // Slot 74 is refreshed from slot 40 on every call, before any icon is chosen.
        state.sprites[74] = state.sprites[40];
        // All four icon slots are cleared first, so the default case and the early return leave
        // every slot not set below as null.
        state.icons[0] = null;
        state.icons[2] = null;
        state.icons[1] = null;
        state.icons[3] = null;
        switch (state.phase) {
            case 6: {
                // Applies only when bit 0 is clear and no wait is pending.
                if ((state.flags[state.ids[69]] & 1) != 1 && state.waits[state.ids[69]] == 0) {
                    if (state.types[state.ids[69]] == 1) {
                        if ((state.counters[state.ids[69]] > 0 && state.ids[242] != 0) ||
                            state.counters[state.ids[69]] < 0) {
                            state.icons[0] = state.sprites[62];
                        }
                    } else if ((state.counters[state.ids[69]] > 0 && state.ids[252] != 0) ||
                               state.counters[state.ids[69]] < 0) {
                        state.icons[2] = state.sprites[51];
                    }
                }
                // Both paths break, so the inner break changes nothing.
                if (state.kinds[state.ids[69]] != 1 && (state.flags[state.ids[69]] & 0x40) >> 6 != 1) {
                    state.icons[1] = state.sprites[14];
                    break;
                }
                break;
            }
            case 2: {
                if ((state.flags[state.ids[69]] & 4) >> 2 != 1 && (state.flags[state.ids[69]] & 0x10) >> 4 == 1) {
                    state.icons[0] = state.sprites[57];
                }
                if ((state.flags[state.ids[69]] & 0x40) >> 6 != 1) {
                    if ((state.flags[state.ids[69]] & 4) >> 2 != 1 &&
                        state.ids[102] > 0) {
                        state.icons[2] = state.sprites[68];
                    }
                    if ((state.flags[state.ids[69]] & 8) >> 3 != 1 && (state.flags[state.ids[69]] & 0x40) >> 6 != 1) {
                        state.icons[1] = state.sprites[69];
                    }
                    state.icons[3] = null;
                    break;
                }
                break;
            }
            // These five phases share one layout. Phase 5 also fills slots 1 and 3.
            case 7: case 3: case 8: case 9: case 4: {
                state.icons[0] = state.sprites[75];
                state.icons[2] = state.sprites[67];
                state.icons[1] = null;
                state.icons[3] = null;
                break;
            }
            case 5: {
                state.icons[0] = state.sprites[75];
                state.icons[2] = state.sprites[67];
                state.icons[1] = state.sprites[61];
                state.icons[3] = state.sprites[58];
                break;
            }
            case 0:
                state.icons[2] = state.sprites[24];
                // If the current player owns the selected entry, only slot 2 is shown.
                if (state.owners[state.ids[69]] == state.activePlayer) break;
                // Bit 1 set exits with slot 2 already assigned and slots 0 and 1 left null.
                if ((state.flags[state.ids[69]] & 2) >> 1 == 1) return;
                // Slot 0 is skipped when bit 0 is set or a wait is pending while the kind is 1 or
                // bit 6 is set. It is also skipped when bit 4 is set and bit 2 is clear.
                if (!(((state.flags[state.ids[69]] & 1) == 1 || state.waits[state.ids[69]] != 0) &&
                      (state.kinds[state.ids[69]] == 1 || (state.flags[state.ids[69]] & 0x40) >> 6 == 1)) &&
                    !((state.flags[state.ids[69]] & 0x10) >> 4 == 1 && (state.flags[state.ids[69]] & 4) >> 2 != 1)) {
                    // Type 1 is gated by ids[242] and other types by ids[252]. A negative counter
                    // always qualifies, and a zero counter never does.
                    if (state.types[state.ids[69]] == 1) {
                        if ((state.counters[state.ids[69]] > 0 && state.ids[242] != 0) ||
                            state.counters[state.ids[69]] < 0) {
                            state.icons[0] = state.sprites[46];
                        }
                    } else if ((state.counters[state.ids[69]] > 0 && state.ids[252] != 0) ||
                               state.counters[state.ids[69]] < 0) {
                        state.icons[0] = state.sprites[46];
                    }
                }
                // Slot 1 lights up if any of the three conditions that phase 2 uses for slots 0, 2
                // and 1 holds.
                if (((state.flags[state.ids[69]] & 4) >> 2 != 1 && (state.flags[state.ids[69]] & 0x10) >> 4 == 1) ||
                    ((state.flags[state.ids[69]] & 0x40) >> 6 != 1 && (state.flags[state.ids[69]] & 4) >> 2 != 1 && state.ids[102] > 0) ||
                    ((state.flags[state.ids[69]] & 8) >> 3 != 1 && (state.flags[state.ids[69]] & 0x40) >> 6 != 1)) {
                    state.icons[1] = state.sprites[50];
                }
                break;
            default:
                break;
        }
    }

    public void drawTitleBar() {
        state.renderer.setColor(16706089);
        state.renderer.setPenColor(16706089);
        // The fill is inset 3 px inside the 160x35 frame at y 29, so 153 = 160 - 7. Subtraction
        // binds tighter than the shift, so width 240 gives x 40.
        state.renderer.fillRect((state.width - 160 >> 1) + 3, 32, 153, 28);
        state.drawFrame(state.width - 160 >> 1, 29, 160, 35);
        // The status is drawn last so it sits over the bar.
        this.drawStatus();
    }

    public void drawPanel() {
        // Centres the 160x150 panel, e.g. a 240x320 screen gives left 40 and top 85.
        int left = (state.width - 160) / 2;
        int top = (state.height - 150) / 2;

        this.state.drawBox(left, top, 160, 150, 6186617, 150, 0xFFFFFF);

        this.state.renderer.setColor(9480353);
        this.state.renderer.setPenColor(9480353);
        // The body runs from top+22 to top+147, leaving a 3 px border. The header band above it is
        // 18 px tall.
        this.state.renderer.fillRect(left + 3, top + 22, 153, 125);
        this.state.renderer.setColor(16706089);
        this.state.renderer.setPenColor(16706089);
        this.state.renderer.fillRect(left + 3, top, 153, 18);

        if (this.state.mode == 0) {
            drawDialog(left + 3 + 1, top + 28, 100, this.state.rowHeight() + 2, 197, 1);
            boolean isAttacker = (this.state.flags[this.state.ids[69]] & 0x40) >> 6 == 1;
            if (!isAttacker) {
                if ((this.state.flags[this.state.ids[69]] & 8) >> 3 == 1) {
                    this.state.renderer.drawAnchored(this.state.badges[2], left + 3 + 2, top + 68, 20);
                }
                if ((this.state.flags[this.state.ids[69]] & 2) >> 1 == 1) {
                    this.state.renderer.drawAnchored(this.state.badges[1], left + 3 + 2, top + 88, 20);
                } else if ((this.state.flags[this.state.ids[69]] & 4) >> 2 == 1) {
                    this.state.renderer.drawAnchored(this.state.badges[3], left + 3 + 2, top + 88, 20);
                } else if ((this.state.flags[this.state.ids[69]] & 16) >> 4 == 1) {
                    this.state.renderer.drawAnchored(this.state.badges[4], left + 3 + 2, top + 88, 20);
                }
            }

            if ((this.state.flags[this.state.ids[69]] & 8) >> 3 == 1 || (this.state.flags[this.state.ids[69]] & 0x40) >> 6 == 1) {
                drawPopup(left + 3, top + 113, 140, 194);
                drawPopup(left + 3, top + 128, 140, 195);
            }

            this.state.drawLabel(this.state.labels[this.state.ids[15]], left + 3 + 3, top + 5);

            if (!isAttacker) {
                if ((this.state.flags[this.state.ids[69]] & 8) >> 3 == 1) {
                    this.state.drawIconAt(191, left + 3 + 2 + this.state.badges[2].getWidth() + 2, top + 68, 20);
                }
                if ((this.state.flags[this.state.ids[69]] & 2) >> 1 == 1) {
                    this.state.drawTextBox(186, left + 3 + 2 + this.state.badges[3].getWidth() + 2, top + 88, 120, 40, 0, 20);
                } else if ((this.state.flags[this.state.ids[69]] & 4) >> 2 == 1) {
                    this.state.drawTextBox(187, left + 3 + 2 + this.state.badges[3].getWidth() + 2, top + 88, 120, 40, 0, 20);
                } else if ((this.state.flags[this.state.ids[69]] & 16) >> 4 == 1) {
                    this.state.drawTextBox(188, left + 3 + 2 + this.state.badges[3].getWidth() + 2, top + 88, 120, 40, 0, 20);
                }
            } else {
                this.state.drawTextBox(193, left + 3 + 2, top + 68, 154, 40, 0, 20);
            }

            if ((this.state.flags[this.state.ids[69]] & 8) >> 3 == 1 || (this.state.flags[this.state.ids[69]] & 0x40) >> 6 == 1) {
                // Negative icon indices fall back to icon 0.
                if (this.state.topIcons[this.state.ids[69]] < 0) {
                    this.state.drawIcon(0, left + 3 + 120, top + 113, 24);
                } else {
                    this.state.drawIcon(this.state.topIcons[this.state.ids[69]], left + 3 + 120, top + 113, 24);
                }
                if (this.state.bottomIcons[this.state.ids[69]] < 0) {
                    this.state.drawIcon(0, left + 3 + 120, top + 128, 24);
                } else {
                    this.state.drawIcon(this.state.bottomIcons[this.state.ids[69]], left + 3 + 120, top + 128, 24);
                }
            }

            // Resets the clip to the whole screen so later drawing is not confined to the dialog
            // area.
            this.state.renderer.setClip(0, 0, this.state.width, this.state.height);
        } else {
            drawDialog(left + 3 + 1, top + 28, 100, this.state.rowHeight() + 2, 199, 1);

            if ((this.state.flags[this.state.ids[69]] & 1) == 1) {
                this.state.renderer.drawAnchored(this.state.badges[0], left + 3 + 2, top + 88, 20);

                if (this.state.types[this.state.ids[69]] == 1) {
                    drawPopup(left + 3, top + 113, 157, 189);
                } else {
                    drawPopup(left + 3, top + 113, 157, 190);
                }
            }

            this.state.drawLabel(this.state.labels[this.state.ids[15]], left + 3 + 3, top + 5);

            if ((this.state.flags[this.state.ids[69]] & 1) == 1) {
                // A negative counter picks text 184, while zero or positive picks 185.
                if (this.state.counters[this.state.ids[69]] < 0) {
                    this.state.drawTextBox(184, left + 3 + 2 + this.state.badges[2].getWidth() + 2, top + 88, 120, 40, 0, 20);
                } else {
                    this.state.drawTextBox(185, left + 3 + 2 + this.state.badges[2].getWidth() + 2, top + 88, 120, 40, 0, 20);
                }
            }

            // Shown only for kind 1 with a positive delay.
            if (this.state.kinds[this.state.ids[69]] == 1 && this.state.delays[this.state.ids[69]] > 0) {
                this.state.drawIconAt(196, left + 3 + 2, top + 68, 20);
            }

            this.state.renderer.setClip(0, 0, this.state.width, this.state.height);
        }

        // The frame is drawn after the contents so it overlaps their edges.
        this.state.drawFrame(left, top, 160, 150);

        // the two sprites move in opposite directions by the same offset
        int roll = ActionController.getInstance(this.state).rollOutcome();
        // With roll 3, the sprites land at top+28 and top+50, so their gap shrinks by twice the
        // roll.
        this.state.renderer.drawAnchored(this.state.sprites[20], left + 14, top + 25 + roll, 20);
        this.state.renderer.drawAnchored(this.state.sprites[9], left + 14, top + 53 - roll, 20);

    }

}
