/**
 * Keeps up to 20 wandering units in state.unitSprites and state.unitData. Each unitData row holds
 * 6 bytes: [0] type, where -1 marks a free slot; [1] step direction (0 idle, 1 up, 2 right, 4
 * down, 8 left); [2] and [3] tile x and y; [4] and [5] pixel offset from that tile.
 * state.vars[231] counts occupied slots; placeUnit raises it and removeUnit lowers it.
 */
public class UnitController {

    /**
     * The single controller shared by every caller; getInstance creates it on first use and
     * returns that same object afterward.
     */
    private static UnitController instance;

    /**
     * Shared game state that holds the unit tables, the counter in vars, the tile grid and the
     * scroll values; this class keeps no unit data of its own.
     */
    private GameState state;

    private UnitController(GameState state) {
        this.state = state;
    }

    /**
     * Only the first call uses gameState; later calls return the existing controller even when
     * they pass a different state object.
     */
    public static UnitController getInstance(GameState gameState) {
        if (instance == null)
            instance = new UnitController(gameState);
        return instance;
    }
    /**
     * Zeroes only the occupied-slot counter; the unitData rows keep whatever type bytes they
     * already hold.
     */
    public void resetActiveCount() {
        this.state.vars[231] = 0;
    }
    /**
     * Loading steps keyed on state.stage. Stage 10 allocates the 20 sprite slots and 20 data rows,
     * stage 20 fills slots 0 to 9, and stage 30 fills slots 10 to 19; any other stage does
     * nothing. resetUnits, trySpawnUnit and the other per-unit methods index unitData directly, so
     * stage 10 must have run before them.
     */
    public void advanceState() {
        switch (this.state.stage) {
            case 10: {
                // The step timer used by advanceTimer and the occupied count both start from zero
                // for the new arrays.
                this.state.tickCounter = 0;
                this.state.vars[231] = 0;

                // Existing sprite references are dropped one by one before the array itself is
                // replaced; on the first pass unitSprites is null and this loop is skipped.
                if (this.state.unitSprites != null) {
                    for (int idx = 0; idx < this.state.unitSprites.length; idx++) {
                        if (this.state.unitSprites[idx] != null) {
                            this.state.unitSprites[idx] = null;
                        }
                    }
                }

                this.state.unitSprites = null;
                this.state.unitSprites = new Sprite[20];

                this.state.unitData = null;
                this.state.unitData = new byte[20][];
                // Java zero-fills each new row, so a slot is not marked free (type -1) until stage
                // 20 or 30 writes -1 into it.
                for (int idx = 0; idx < 20; idx++) {
                    this.state.unitData[idx] = new byte[6];
                }

                // Passes 20, the case label that loads the first ten sprites on the next call.
                this.state.changeStage(20);
                break;
            }
            case 20: // fall through
            case 30: {
                // Stage 20 gives first slot 0 and stage 30 gives 10, so each pass covers ten
                // slots; firstSlot is read once, before changeStage runs inside the loop.
                int firstSlot = this.state.stage - 20;
                for (int idx = firstSlot; idx < firstSlot + 10; idx++) {
                    short[] samples = null;

                    // Rolls below 4 give the sprite a samples key from 1792 to 1795; higher rolls
                    // pass null.
                    int roll = GameView.getInstance(this.state).randomInRange(0, 5);
                    if (roll < 4) {
                        samples = new short[1];
                        samples[0] = (short) (1792 + roll);
                    }

                    // Reports progress per slot: stage 20 passes 21 through 30, ending on the
                    // label that loads the second half, and stage 30 passes 31 through 40.
                    this.state.changeStage(21 + idx);

                    // Each slot gets its own sprite, built from the shared spriteFlags and this
                    // slot's samples array, which may be null.
                    this.state.unitSprites[idx] = this.state.spriteLoader.load(2, this.state.spriteFlags, samples);

                    // All six bytes set to -1 mark the slot free: the type byte is what spawning
                    // checks, and the tile x byte is what animateUnits and drawUnits check.
                    this.state.unitData[idx][0] = -1;
                    this.state.unitData[idx][1] = -1;
                    this.state.unitData[idx][2] = -1;
                    this.state.unitData[idx][3] = -1;
                    this.state.unitData[idx][4] = -1;
                    this.state.unitData[idx][5] = -1;
                }

                break;
            }
        }
    }
    /**
     * Frees every row and zeroes the counter but keeps the sprites, so slots can be spawned into
     * again at once; unitData must already hold 20 rows.
     */
    public void resetUnits() {
        this.state.tickCounter = 0;
        this.state.vars[231] = 0;

        for (int idx = 0; idx < 20; idx++) {
            this.state.unitData[idx][0] = -1;
            this.state.unitData[idx][1] = -1;
            this.state.unitData[idx][2] = -1;
            this.state.unitData[idx][3] = -1;
            this.state.unitData[idx][4] = -1;
            this.state.unitData[idx][5] = -1;
        }
    }
    /**
     * Moves the occupied count toward targetCount by at most one unit per loop pass. Removal
     * inspects slot idx, so only units in slots below targetCount can be removed here; spawning
     * goes through trySpawnUnit, and a failed spawn is not retried within the call. Example: count
     * 7, target 5, slots 0 and 1 occupied: idx 0 removes slot 0 (6), idx 1 removes slot 1 (5), idx
     * 2 sees the target and returns. A target of 0 runs no passes; updateFrame calls
     * removeAllUnits for that case.
     */
    public void setUnitCount(int targetCount) {
        if (targetCount == this.state.vars[231])
            return;

        for (int idx = 0; idx < targetCount; idx++) {
            // Rechecked on every pass because the previous pass may have just reached the target.
            if (targetCount == this.state.vars[231])
                return;
            // removeUnit on a free slot returns without changing the count, so such a pass makes
            // no progress.
            if (this.state.vars[231] > targetCount)
                removeUnit(idx);
            // At most one of the two branches acts per pass: a removal from above the target
            // lowers the count by one, which can land on the target but never below it.
            if (this.state.vars[231] < targetCount)
                trySpawnUnit();
        }
    }

    /**
     * Spawns into the first free of the 20 visitor slots. Returns false
     * when no slot is free or the placement fails.
     */
    public boolean trySpawnUnit() {
        // A full count skips the scan entirely.
        if (this.state.vars[231] == 20)
            return false;

        // Only the first free row is tried; if its placement fails, the method returns false
        // without trying any later free row.
        for (int idx = 0; idx < 20; idx++) {
            if (this.state.unitData[idx][0] == -1) {
                return trySpawnAt(idx);
            }
        }

        // Reached only when no row has type -1 while the counter is still below 20.
        return false;
    }

    /**
     * Tries up to last + 1 random picks in the range up to GameView.findLastOccupied(), stopping
     * at the first that places. Example: last 5 gives attempt -1 to 4, six attempts. A last below
     * 0 gives no attempts and returns false.
     */
    public boolean trySpawnAt(int unitIdx) {
        // Upper bound for the random target index passed to placeUnit; it also sets how many
        // attempts the loop makes.
        int last = GameView.getInstance(this.state).findLastOccupied();
        int attempt = -1;
        boolean spawned;

        for (spawned = false; !spawned && attempt < last; attempt++) {
            // Each attempt draws a new random target, so the same target may come up more than
            // once; a failed placeUnit leaves the slot untouched, so retrying is harmless.
            spawned = placeUnit(unitIdx, GameView.getInstance(this.state).randomInRange(0, last));
        }

        return spawned;
    }

    /**
     * Spawns next to unit targetUnit. Rejected when that entry of unitKinds is 0 or the unit
     * slot is already taken.
     */
    public boolean placeUnit(int unitIdx, int targetUnit) {
        // targetUnit indexes unitKinds, unitX and unitY, the tables of the units a new unit spawns
        // beside, not the 20 slots kept here.
        if (this.state.unitKinds[targetUnit] == 0)
            return false;

        // Keeps a live unit from being overwritten and keeps the same slot from being counted
        // twice in vars[231].
        if (this.state.unitData[unitIdx][0] != -1)
            return false;

        byte targetX = this.state.unitX[targetUnit];
        byte targetY = this.state.unitY[targetUnit];

        // Neighbors are tried in the order up, down, left, right, and the first passable one wins.
        // Example: a target at (5, 7) with the tile above blocked and the one below passable
        // places the unit at (5, 8), and the left and right checks are never made.
        if (GameView.getInstance(this.state).isPassable(targetX, targetY - 1)) {
            targetY -= 1;
        } else if (GameView.getInstance(this.state).isPassable(targetX, targetY + 1)) {
            targetY += 1;
        } else if (GameView.getInstance(this.state).isPassable(targetX - 1, targetY)) {
            targetX -= 1;
        } else if (GameView.getInstance(this.state).isPassable(targetX + 1, targetY)) {
            targetX += 1;
        } else {
            return false;
        }

        // The unit starts squarely on its tile with zero pixel offsets and direction 0, so the
        // first advanceTimer step calls chooseDirection for it.
        this.state.unitData[unitIdx][2] = targetX;
        this.state.unitData[unitIdx][3] = targetY;
        this.state.unitData[unitIdx][4] = 0;
        this.state.unitData[unitIdx][5] = 0;
        this.state.unitData[unitIdx][1] = 0;

        // Both results are dropped; the second call is made only when vars[102] is zero or
        // negative.
        GameView.getInstance(this.state).randomInRange(0, 3);
        if (this.state.vars[102] <= 0) {
            GameView.getInstance(this.state).randomInRange(0, 2);
        }

        // the rolled values are discarded; every unit is spawned as type 3
        switch (3) {
            // The type byte and the starting sprite index are set together; cases 0, 1 and 2 pair
            // types 0, 1 and 2 with indices 0, 10 and 24.
            case 0: {
                this.state.unitData[unitIdx][0] = 0;
                this.state.unitSprites[unitIdx].setIndex(0);
                break;
            }
            case 1: {
                this.state.unitData[unitIdx][0] = 1;
                this.state.unitSprites[unitIdx].setIndex(10);
                break;
            }
            case 2: {
                this.state.unitData[unitIdx][0] = 2;
                this.state.unitSprites[unitIdx].setIndex(24);
                break;
            }
            // Index 8 is also the index that chooseDirection gives type 3 for down, left and right
            // moves.
            case 3: {
                this.state.unitData[unitIdx][0] = 3;
                this.state.unitSprites[unitIdx].setIndex(8);
                break;
            }
            default: {
                break;
            }
        }

        // The count rises only here, after every check has passed, so a failed placement leaves
        // vars[231] unchanged.
        this.state.unitSprites[unitIdx].play();
        this.state.vars[231]++;
        return true;
    }

    /**
     * Free slots are skipped, so repeated calls lower vars[231] only once per unit.
     */
    public void removeUnit(int unitIdx) {
        // The type byte is the occupancy test; direction and position are cleared together with it
        // below.
        if (this.state.unitData[unitIdx][0] == -1)
            return;

        // All six bytes go back to -1, the same free state that advanceState and resetUnits write;
        // the sprite stays in its slot for reuse.
        this.state.unitData[unitIdx][0] = -1;
        this.state.unitData[unitIdx][2] = -1;
        this.state.unitData[unitIdx][3] = -1;
        this.state.unitData[unitIdx][4] = -1;
        this.state.unitData[unitIdx][5] = -1;
        this.state.unitData[unitIdx][1] = -1;
        this.state.vars[231]--;
    }

    public void updateFrame() {
        // Units that have left the screen are freed first, so setUnitCount below can fill their
        // slots in the same frame.
        removeOutOfBounds();

        // vars[207] selects the target count. 0 keeps two while vars[224] is positive and
        // clears all otherwise; 1 to 4 ask for 5, 10, 15 and 20. Any other value leaves the units
        // as they are.
        switch (this.state.vars[207]) {
            case 0: {
                if (this.state.vars[224] > 0)
                    setUnitCount(2);
                else
                    removeAllUnits();
                break;
            }
            case 1: {
                setUnitCount(5);
                break;
            }
            case 2: {
                setUnitCount(10);
                break;
            }
            case 3: {
                setUnitCount(15);
                break;
            }
            case 4: {
                setUnitCount(20);
                break;
            }
        }
    }

    public void removeOutOfBounds() {
        // Only rows with a type byte other than -1 are measured.
        for (int unitIdx = 0; unitIdx < 20; unitIdx++) {
            if (this.state.unitData[unitIdx][0] != -1) {
                // Screen position is pixel offset plus tile times 24 plus the scroll values, with
                // 24 more added vertically, the same formula drawUnits paints with. Example: tile
                // (3, 2), offsets 0, vars[139] -10 and vars[138] 5 give px 62 and py 77.
                int px = this.state.unitData[unitIdx][4] + (this.state.unitData[unitIdx][2] * 24) + this.state.vars[139];
                int py = this.state.unitData[unitIdx][5] + (this.state.unitData[unitIdx][3] * 24) + this.state.vars[138] + 24;

                // A unit is removed once its 24-pixel square lies wholly left of or above the
                // screen, or its top-left corner passes maxX or maxY. Example: px -30 gives -30 +
                // 24 = -6, below 0, so the unit goes; px -20 gives 4 and it stays.
                if (px + 24 < 0 || py + 24 < 0 || py > this.state.maxY || px > this.state.maxX) {
                    removeUnit(unitIdx);
                    // Setting the index to 20 ends the loop, so each call removes at most one
                    // unit; any others are removed on later frames.
                    unitIdx = 20;
                }
            }
        }
    }

    public void removeAllUnits() {
        // removeUnit skips free rows, so calling it on all 20 slots lowers the count once per
        // occupied row.
        for (int unitIdx = 0; unitIdx < 20; unitIdx++) {
            removeUnit(unitIdx);
        }
    }

    public void advanceTimer(int deltaTime) {
        // With no units the timer does not accumulate, so the next spawned unit starts from
        // whatever value the last step or reset left.
        if (this.state.vars[231] == 0)
            return;

        this.state.tickCounter += deltaTime;

        // A step runs once the total passes 100, and the reset to 0 drops any excess. Example:
        // deltas of 40 give 40, 80, then 120, which triggers one step and restarts at 0; a single
        // delta of 350 still yields only one step.
        if (this.state.tickCounter > 100) {
            this.state.tickCounter = 0;

            // One step visits all 20 rows, free ones included.
            for (int unitIdx = 0; unitIdx < 20; unitIdx++) {
                // A unit whose tile has become impassable is removed; on passable ground a unit
                // with a direction moves one pixel, and an idle one picks a new direction.
                if (!GameView.getInstance(this.state).isPassable(this.state.unitData[unitIdx][2], this.state.unitData[unitIdx][3])) {
                    removeUnit(unitIdx);
                } else {
                    // moveUnit shifts one pixel per step, so crossing a 24-pixel tile takes 24
                    // steps, each needing more than 100 of accumulated delta.
                    if (this.state.unitData[unitIdx][1] != 0)
                        moveUnit(unitIdx);
                    else
                        chooseDirection(unitIdx);
                }
            }
        }
    }

    public void moveUnit(int unitIdx) {
        // The clip rectangle is fetched and invalidated before the offsets change.
        short[] clip = this.state.unitSprites[unitIdx].getClipRect();
        GameEngine.getInstance(this.state).invalidate(clip[0], clip[1] - 24, clip[2], clip[3]);

        // Direction codes are the same bit values chooseDirection uses: 1 up, 2 right, 4 down, 8
        // left; any other value only invalidates.
        switch (this.state.unitData[unitIdx][1]) {
            case 1: {
                // Moving up counts the y offset down to -24, then moves the tile one row up and
                // zeroes the offset, which leaves the pixel position the same: tile y 5 with
                // offset -24 gives 5 * 24 - 24 = 96, as tile 4 with offset 0 does. Direction 0
                // then makes the next step choose again.
                this.state.unitData[unitIdx][5]--;
                if (this.state.unitData[unitIdx][5] <= -24) {
                    this.state.unitData[unitIdx][3]--;
                    this.state.unitData[unitIdx][5] = 0;
                    this.state.unitData[unitIdx][1] = 0;
                }
                break;
            }
            case 2: {
                // Right and down count up to 24 and step the tile forward; left and up count down
                // to -24 and step it back.
                this.state.unitData[unitIdx][4]++;
                if (this.state.unitData[unitIdx][4] >= 24) {
                    this.state.unitData[unitIdx][2]++;
                    this.state.unitData[unitIdx][4] = 0;
                    this.state.unitData[unitIdx][1] = 0;
                }
                break;
            }
            case 4: {
                this.state.unitData[unitIdx][5]++;
                if (this.state.unitData[unitIdx][5] >= 24) {
                    this.state.unitData[unitIdx][3]++;
                    this.state.unitData[unitIdx][5] = 0;
                    this.state.unitData[unitIdx][1] = 0;
                }
                break;
            }
            case 8: {
                this.state.unitData[unitIdx][4]--;
                if (this.state.unitData[unitIdx][4] <= -24) {
                    this.state.unitData[unitIdx][2]--;
                    this.state.unitData[unitIdx][4] = 0;
                    this.state.unitData[unitIdx][1] = 0;
                }
                break;
            }
        }
    }

    public void chooseDirection(int unitIdx) {
        // Only idle units pick a direction; a moving unit keeps its course until moveUnit sets the
        // direction back to 0.
        if (this.state.unitData[unitIdx][1] != 0)
            return;

        byte tx = this.state.unitData[unitIdx][2];
        byte ty = this.state.unitData[unitIdx][3];

        // Each passable neighbor sets the bit equal to its direction code, so a bit can be stored
        // straight into unitData[1]. Example: open above and to the right gives 1 | 2 = 3.
        byte passableFlags = 0;
        if (GameView.getInstance(this.state).isPassable(tx, ty - 1))
            passableFlags |= 1;
        if (GameView.getInstance(this.state).isPassable(tx, ty + 1))
            passableFlags |= 4;
        if (GameView.getInstance(this.state).isPassable(tx - 1, ty))
            passableFlags |= 8;
        if (GameView.getInstance(this.state).isPassable(tx + 1, ty))
            passableFlags |= 2;

        // A unit walled in on all four sides is removed.
        if (passableFlags == 0) {
            removeUnit(unitIdx);
            return;
        }

        // Cases 1 to 4 choose up, down, left and right. A roll with no matching case, or a roll
        // toward a blocked side, leaves direction 0, so the unit stays idle and rolls again on the
        // next step.
        int direction = GameView.getInstance(this.state).randomInRange(0, 4);

        this.state.unitData[unitIdx][1] = 0;

        // Invalidated whether or not a move is chosen, since the sprite index may change below.
        short[] clip = this.state.unitSprites[unitIdx].getClipRect();
        GameEngine.getInstance(this.state).invalidate(clip[0], clip[1] - 24, clip[2], clip[3]);

        switch (direction) {
            case 1: {
                if ((passableFlags & 1) != 0) {
                    this.state.unitData[unitIdx][1] = 1;
                    // Up is the only direction with its own index for types 0, 1 and 3 (1, 11 and
                    // 17); type 2 keeps its current index.
                    switch (this.state.unitData[unitIdx][0]) {
                        case 0: {
                            this.state.unitSprites[unitIdx].setIndex(1);
                            break;
                        }
                        case 1: {
                            this.state.unitSprites[unitIdx].setIndex(11);
                            break;
                        }
                        case 3: {
                            this.state.unitSprites[unitIdx].setIndex(17);
                            break;
                        }
                        case 2: {
                            break;
                        }
                    }
                }
                break;
            }
            case 2: {
                if ((passableFlags & 4) != 0) {
                    this.state.unitData[unitIdx][1] = 4;
                    // Down reuses each type's spawn index: 0, 10 and 8 for types 0, 1 and 3; type
                    // 2 keeps its current index.
                    switch (this.state.unitData[unitIdx][0]) {
                        case 0: {
                            this.state.unitSprites[unitIdx].setIndex(0);
                            break;
                        }
                        case 1: {
                            this.state.unitSprites[unitIdx].setIndex(10);
                            break;
                        }
                        case 2: {
                            break;
                        }
                        case 3: {
                            this.state.unitSprites[unitIdx].setIndex(8);
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {
                if ((passableFlags & 8) != 0) {
                    this.state.unitData[unitIdx][1] = 8;
                    // Left uses the spawn indices for types 0, 1 and 3; type 2 alone switches to
                    // 14.
                    switch (this.state.unitData[unitIdx][0]) {
                        case 0: {
                            this.state.unitSprites[unitIdx].setIndex(0);
                            break;
                        }
                        case 1: {
                            this.state.unitSprites[unitIdx].setIndex(10);
                            break;
                        }
                        case 3: {
                            this.state.unitSprites[unitIdx].setIndex(8);
                            break;
                        }
                        case 2: {
                            this.state.unitSprites[unitIdx].setIndex(14);
                            break;
                        }
                    }
                }
                break;
            }
            case 4: {
                if ((passableFlags & 2) != 0) {
                    this.state.unitData[unitIdx][1] = 2;
                    // Right also uses the spawn indices for types 0, 1 and 3, and type 2 returns
                    // to its spawn index 24.
                    switch (this.state.unitData[unitIdx][0]) {
                        case 0: {
                            this.state.unitSprites[unitIdx].setIndex(0);
                            break;
                        }
                        case 1: {
                            this.state.unitSprites[unitIdx].setIndex(10);
                            break;
                        }
                        case 3: {
                            this.state.unitSprites[unitIdx].setIndex(8);
                            break;
                        }
                        case 2: {
                            this.state.unitSprites[unitIdx].setIndex(24);
                            break;
                        }
                    }
                }
                break;
            }
        }

        // The sprite plays and the offsets are zeroed even when no direction was picked; moveUnit
        // starts each move from offset 0.
        this.state.unitSprites[unitIdx].play();
        this.state.unitData[unitIdx][4] = 0;
        this.state.unitData[unitIdx][5] = 0;
    }

    public void animateUnits(int delta) {
        for (int unitIdx = 0; unitIdx < 20; unitIdx++) {
            // Occupancy is judged by the tile x byte, which removeUnit sets to -1 together with
            // the type.
            if (this.state.unitData[unitIdx][2] != -1) {
                // The sprite's rectangle is invalidated only when advance returns true.
                if (this.state.unitSprites[unitIdx].advance(delta)) {
                    short[] clip = this.state.unitSprites[unitIdx].getClipRect();
                    GameEngine.getInstance(this.state).invalidate(clip[0], clip[1] - 24, clip[2], clip[3]);
                }
            }
        }
    }

    public void drawUnits() {
        int unitIdx = 0;
        // Rows are painted in slot order, 0 to 19, skipping free ones.
        while (unitIdx < 20) {
            byte tileX = this.state.unitData[unitIdx][2];
            byte tileY = this.state.unitData[unitIdx][3];
            byte offsetX = this.state.unitData[unitIdx][4];
            byte offsetY = this.state.unitData[unitIdx][5];
            if (tileX != -1) {
                // Same position formula as removeOutOfBounds. Example: tile (1, 0), offsets (12,
                // 0) and both scroll values 0 paint at (36, 24).
                this.state.unitSprites[unitIdx].paint(this.state.renderer,
                        offsetX + (24 * tileX) + this.state.vars[139],
                        offsetY + (24 * tileY) + this.state.vars[138] + 24);
            }
            unitIdx++;
        }
    }

    /**
     * Recomputes the connection shape of the tile at (col, row) and of each matching neighbor,
     * issuing a command id from 201 to 216 for each. A neighbor that shows a stall is judged
     * by the path under it (getUnderTile).
     */
    public void updateNeighborTiles(int col, int row) {
        // Raw neighbor tiles; any that show a stall are replaced below by the tile under them.
        short northTile = ActionController.getInstance(this.state).getTile(col, row - 1);
        short southTile = ActionController.getInstance(this.state).getTile(col, row + 1);
        short westTile = ActionController.getInstance(this.state).getTile(col - 1, row);
        short eastTile = ActionController.getInstance(this.state).getTile(col + 1, row);

        // The shown tile is read again and kept apart from the value compared, so a stall only
        // decides whether getUnderTile is used.
        short northShown = ActionController.getInstance(this.state).getTile(col, row - 1);
        if (ActionController.getInstance(this.state).isStallTile(northShown)) {
            northTile = ActionController.getInstance(this.state).getUnderTile(col, row - 1);
        }
        short southShown = ActionController.getInstance(this.state).getTile(col, row + 1);
        if (ActionController.getInstance(this.state).isStallTile(southShown)) {
            southTile = ActionController.getInstance(this.state).getUnderTile(col, row + 1);
        }
        short westShown = ActionController.getInstance(this.state).getTile(col - 1, row);
        if (ActionController.getInstance(this.state).isStallTile(westShown)) {
            westTile = ActionController.getInstance(this.state).getUnderTile(col - 1, row);
        }
        short eastShown = ActionController.getInstance(this.state).getTile(col + 1, row);
        if (ActionController.getInstance(this.state).isStallTile(eastShown)) {
            eastTile = ActionController.getInstance(this.state).getUnderTile(col + 1, row);
        }

        // Each flag becomes true when that neighbor's effective tile belongs to the chosen family;
        // together the four flags pick the center's id at the end.
        boolean neighborWest = false;
        boolean neighborEast = false;
        boolean neighborNorth = false;
        boolean neighborSouth = false;

        // The sixteen ids of one family; all start at 0, and only a matching vars[71] case fills
        // them.
        int tileA = 0, tileB = 0, tileC = 0, tileD = 0, tileE = 0, tileF = 0;
        int tileP = 0, tileG = 0, tileH = 0, tileI = 0;
        int tileM = 0, tileN = 0, tileO = 0, tileJ = 0, tileK = 0, tileL = 0;

        // vars[71] selects one family of 16 tile ids. In each family the ids form four runs of
        // four, each run starting 8 above the last; for 3 they are 128-131, 136-139, 144-147 and
        // 152-155. Any other value leaves every id at 0, so a neighbor showing tile 0 counts as a
        // match. These tables must stay in step with renderTileAt, where getPathFamily 0 to 4 selects
        // the families used here for 3, 16, 34, 56 and 74.
        switch (this.state.vars[71]) {
            case 3: {
                // Read as four runs, the ids here are A B C M, then D E F N, then G H I O, then J
                // K L P, in rising order; the other families keep the same layout.
                tileA = 128; tileB = 129; tileC = 130;
                tileD = 136; tileE = 137; tileF = 138;
                tileP = 155;
                tileG = 144; tileH = 145; tileI = 146;
                tileM = 131; tileN = 139; tileO = 147;
                tileJ = 152; tileK = 153; tileL = 154;
                break;
            }
            case 16: {
                tileA = 68; tileB = 69; tileC = 70;
                tileD = 76; tileE = 77; tileF = 78;
                tileP = 95;
                tileG = 84; tileH = 85; tileI = 86;
                tileM = 71; tileN = 79; tileO = 87;
                tileJ = 92; tileK = 93; tileL = 94;
                break;
            }
            case 34: {
                tileA = 100; tileB = 101; tileC = 102;
                tileD = 108; tileE = 109; tileF = 110;
                tileP = 127;
                tileG = 116; tileH = 117; tileI = 118;
                tileM = 103; tileN = 111; tileO = 119;
                tileJ = 124; tileK = 125; tileL = 126;
                break;
            }
            case 56: {
                tileA = 64; tileB = 65; tileC = 66;
                tileD = 72; tileE = 73; tileF = 74;
                tileP = 91;
                tileG = 80; tileH = 81; tileI = 82;
                tileM = 67; tileN = 75; tileO = 83;
                tileJ = 88; tileK = 89; tileL = 90;
                break;
            }
            case 74: {
                tileA = 96; tileB = 97; tileC = 98;
                tileD = 104; tileE = 105; tileF = 106;
                tileP = 123;
                tileG = 112; tileH = 113; tileI = 114;
                tileM = 99; tileN = 107; tileO = 115;
                tileJ = 120; tileK = 121; tileL = 122;
                break;
            }
        }

        // Any of the sixteen ids counts as a link, but only eight of them (L, M, N, O, C, F, I, P)
        // issue a command for the west cell; the rest only set neighborWest. Example in family 3:
        // a west cell showing 131 (tileM) issues 201 at (col - 1, row).
        if (westTile == tileA || westTile == tileB || westTile == tileC ||
            westTile == tileD || westTile == tileE || westTile == tileF ||
            westTile == tileP || westTile == tileG || westTile == tileH ||
            westTile == tileI || westTile == tileJ || westTile == tileK ||
            westTile == tileL || westTile == tileM || westTile == tileN ||
            westTile == tileO) {

            // Holds the shown stall tile, or 0 when there is none, and is passed as the last
            // argument of setTileWithFlag.
            short stallTile = 0;
            short shownTile = ActionController.getInstance(this.state).getTile(col - 1, row);
            if (ActionController.getInstance(this.state).isStallTile(shownTile)) {
                stallTile = shownTile;
            }

            if (westTile == tileL) {
                GameEngine.getInstance(this.state).setTileWithFlag(211, col - 1, row, stallTile);
            } else if (westTile == tileM) {
                GameEngine.getInstance(this.state).setTileWithFlag(201, col - 1, row, stallTile);
            } else if (westTile == tileN) {
                GameEngine.getInstance(this.state).setTileWithFlag(204, col - 1, row, stallTile);
            } else if (westTile == tileO) {
                GameEngine.getInstance(this.state).setTileWithFlag(207, col - 1, row, stallTile);
            } else if (westTile == tileC) {
                GameEngine.getInstance(this.state).setTileWithFlag(202, col - 1, row, stallTile);
            } else if (westTile == tileF) {
                GameEngine.getInstance(this.state).setTileWithFlag(205, col - 1, row, stallTile);
            } else if (westTile == tileI) {
                GameEngine.getInstance(this.state).setTileWithFlag(208, col - 1, row, stallTile);
            } else if (westTile == tileP) {
                GameEngine.getInstance(this.state).setTileWithFlag(210, col - 1, row, stallTile);
            }

            // This write comes after the dispatch, so the stall tile saved in stallTile is
            // what remains in tiles at that cell. tiles is indexed col * tileRows + row; with
            // tileRows 40, cell (3, 5) is 125.
            if (ActionController.getInstance(this.state).isStallTile(shownTile)) {
                this.state.tiles[(col - 1) * this.state.tileRows + row] = stallTile;
            }
            neighborWest = true;
        }

        // The east cell reacts to J, M, N, O, A, D, G and P; in family 3, A is 128, which issues
        // 202 at (col + 1, row).
        if (eastTile == tileA || eastTile == tileB || eastTile == tileC ||
            eastTile == tileD || eastTile == tileE || eastTile == tileF ||
            eastTile == tileP || eastTile == tileG || eastTile == tileH ||
            eastTile == tileI || eastTile == tileJ || eastTile == tileK ||
            eastTile == tileL || eastTile == tileM || eastTile == tileN ||
            eastTile == tileO) {

            short stallTile = 0;
            short shownTile = ActionController.getInstance(this.state).getTile(col + 1, row);
            if (ActionController.getInstance(this.state).isStallTile(shownTile)) {
                stallTile = shownTile;
            }

            if (eastTile == tileJ) {
                GameEngine.getInstance(this.state).setTileWithFlag(211, col + 1, row, stallTile);
            } else if (eastTile == tileM) {
                GameEngine.getInstance(this.state).setTileWithFlag(203, col + 1, row, stallTile);
            } else if (eastTile == tileN) {
                GameEngine.getInstance(this.state).setTileWithFlag(206, col + 1, row, stallTile);
            } else if (eastTile == tileO) {
                GameEngine.getInstance(this.state).setTileWithFlag(209, col + 1, row, stallTile);
            } else if (eastTile == tileA) {
                GameEngine.getInstance(this.state).setTileWithFlag(202, col + 1, row, stallTile);
            } else if (eastTile == tileD) {
                GameEngine.getInstance(this.state).setTileWithFlag(205, col + 1, row, stallTile);
            } else if (eastTile == tileG) {
                GameEngine.getInstance(this.state).setTileWithFlag(208, col + 1, row, stallTile);
            } else if (eastTile == tileP) {
                GameEngine.getInstance(this.state).setTileWithFlag(212, col + 1, row, stallTile);
            }

            // As on the west side, the stall tile is restored after the command; here the index is
            // (col + 1) * tileRows + row.
            if (ActionController.getInstance(this.state).isStallTile(shownTile)) {
                this.state.tiles[(col + 1) * this.state.tileRows + row] = stallTile;
            }
            neighborEast = true;
        }

        if (northTile == tileA || northTile == tileB || northTile == tileC ||
            northTile == tileD || northTile == tileE || northTile == tileF ||
            northTile == tileP || northTile == tileG || northTile == tileH ||
            northTile == tileI || northTile == tileJ || northTile == tileK ||
            northTile == tileL || northTile == tileM || northTile == tileN ||
            northTile == tileO) {

            short stallTile = 0;
            short shownTile = ActionController.getInstance(this.state).getTile(col, row - 1);
            if (ActionController.getInstance(this.state).isStallTile(shownTile)) {
                stallTile = shownTile;
            }

            if (northTile == tileO) {
                GameEngine.getInstance(this.state).setTileWithFlag(214, col, row - 1, stallTile);
            } else if (northTile == tileJ) {
                GameEngine.getInstance(this.state).setTileWithFlag(201, col, row - 1, stallTile);
            } else if (northTile == tileK) {
                GameEngine.getInstance(this.state).setTileWithFlag(202, col, row - 1, stallTile);
            } else if (northTile == tileL) {
                GameEngine.getInstance(this.state).setTileWithFlag(203, col, row - 1, stallTile);
            } else if (northTile == tileG) {
                GameEngine.getInstance(this.state).setTileWithFlag(204, col, row - 1, stallTile);
            } else if (northTile == tileH) {
                GameEngine.getInstance(this.state).setTileWithFlag(205, col, row - 1, stallTile);
            } else if (northTile == tileI) {
                GameEngine.getInstance(this.state).setTileWithFlag(206, col, row - 1, stallTile);
            } else if (northTile == tileP) {
                GameEngine.getInstance(this.state).setTileWithFlag(213, col, row - 1, stallTile);
            }

            if (ActionController.getInstance(this.state).isStallTile(shownTile)) {
                // For the cells above and below only the row changes, so the index moves by one:
                // col * tileRows + row - 1 here.
                this.state.tiles[col * this.state.tileRows + row - 1] = stallTile;
            }
            neighborNorth = true;
        }

        // The south cell reacts to M, J, K, L, A, B, C and P; P issues 215.
        if (southTile == tileA || southTile == tileB || southTile == tileC ||
            southTile == tileD || southTile == tileE || southTile == tileF ||
            southTile == tileP || southTile == tileG || southTile == tileH ||
            southTile == tileI || southTile == tileJ || southTile == tileK ||
            southTile == tileL || southTile == tileM || southTile == tileN ||
            southTile == tileO) {

            short stallTile = 0;
            short shownTile = ActionController.getInstance(this.state).getTile(col, row + 1);
            if (ActionController.getInstance(this.state).isStallTile(shownTile)) {
                stallTile = shownTile;
            }

            if (southTile == tileM) {
                GameEngine.getInstance(this.state).setTileWithFlag(214, col, row + 1, stallTile);
            } else if (southTile == tileJ) {
                GameEngine.getInstance(this.state).setTileWithFlag(207, col, row + 1, stallTile);
            } else if (southTile == tileK) {
                GameEngine.getInstance(this.state).setTileWithFlag(208, col, row + 1, stallTile);
            } else if (southTile == tileL) {
                GameEngine.getInstance(this.state).setTileWithFlag(209, col, row + 1, stallTile);
            } else if (southTile == tileA) {
                GameEngine.getInstance(this.state).setTileWithFlag(204, col, row + 1, stallTile);
            } else if (southTile == tileB) {
                GameEngine.getInstance(this.state).setTileWithFlag(205, col, row + 1, stallTile);
            } else if (southTile == tileC) {
                GameEngine.getInstance(this.state).setTileWithFlag(206, col, row + 1, stallTile);
            } else if (southTile == tileP) {
                GameEngine.getInstance(this.state).setTileWithFlag(215, col, row + 1, stallTile);
            }

            if (ActionController.getInstance(this.state).isStallTile(shownTile)) {
                this.state.tiles[col * this.state.tileRows + row + 1] = stallTile;
            }
            neighborSouth = true;
        }

        // Each of the sixteen flag combinations has its own id; only the case with all four
        // neighbors reaches the final else and issues 205. Example: links to west and south only
        // give 203. The center is set with setTile and gets no stall value.
        if (!neighborWest && !neighborEast && !neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTile(216, col, row);
        } else if (neighborWest && !neighborEast && !neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTile(212, col, row);
        } else if (!neighborWest && neighborEast && !neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTile(210, col, row);
        } else if (neighborWest && neighborEast && !neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTile(211, col, row);
        } else if (!neighborWest && !neighborEast && neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTile(215, col, row);
        } else if (!neighborWest && !neighborEast && !neighborNorth && neighborSouth) {
            GameEngine.getInstance(this.state).setTile(213, col, row);
        } else if (!neighborWest && !neighborEast && neighborNorth && neighborSouth) {
            GameEngine.getInstance(this.state).setTile(214, col, row);
        } else if (neighborWest && neighborEast && !neighborNorth && neighborSouth) {
            GameEngine.getInstance(this.state).setTile(202, col, row);
        } else if (!neighborWest && neighborEast && neighborNorth && neighborSouth) {
            GameEngine.getInstance(this.state).setTile(204, col, row);
        } else if (neighborWest && !neighborEast && neighborNorth && neighborSouth) {
            GameEngine.getInstance(this.state).setTile(206, col, row);
        } else if (neighborWest && neighborEast && neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTile(208, col, row);
        } else if (!neighborWest && neighborEast && !neighborNorth && neighborSouth) {
            GameEngine.getInstance(this.state).setTile(201, col, row);
        } else if (neighborWest && !neighborEast && !neighborNorth && neighborSouth) {
            GameEngine.getInstance(this.state).setTile(203, col, row);
        } else if (!neighborWest && neighborEast && neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTile(207, col, row);
        } else if (neighborWest && !neighborEast && neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTile(209, col, row);
        } else {
            GameEngine.getInstance(this.state).setTile(205, col, row);
        }
    }

    /**
     * Same shape computation as updateNeighborTiles, with three differences. The family comes from
     * the path family of the tile at (col, row) itself. Neighbors are set through GameEngine.setTile,
     * and the center through setTileWithFlag.
     */
    public void renderTileAt(int col, int row) {
        // Neighbors are read once and replaced in place by their under tile when they show a
        // stall.
        short northTile = ActionController.getInstance(this.state).getTile(col, row - 1);
        short southTile = ActionController.getInstance(this.state).getTile(col, row + 1);
        short westTile = ActionController.getInstance(this.state).getTile(col - 1, row);
        short eastTile = ActionController.getInstance(this.state).getTile(col + 1, row);

        // The center is read before any command runs, so the family is fixed by the center as it
        // stood on entry.
        short baseTile = ActionController.getInstance(this.state).getTile(col, row);

        if (ActionController.getInstance(this.state).isStallTile(northTile)) {
            northTile = ActionController.getInstance(this.state).getUnderTile(col, row - 1);
        }
        if (ActionController.getInstance(this.state).isStallTile(southTile)) {
            southTile = ActionController.getInstance(this.state).getUnderTile(col, row + 1);
        }
        if (ActionController.getInstance(this.state).isStallTile(westTile)) {
            westTile = ActionController.getInstance(this.state).getUnderTile(col - 1, row);
        }
        if (ActionController.getInstance(this.state).isStallTile(eastTile)) {
            eastTile = ActionController.getInstance(this.state).getUnderTile(col + 1, row);
        }

        boolean neighborWest = false;
        boolean neighborEast = false;
        boolean neighborNorth = false;
        boolean neighborSouth = false;

        int tileA = 0, tileB = 0, tileC = 0, tileD = 0, tileE = 0, tileF = 0;
        int tileP = 0, tileG = 0, tileH = 0, tileI = 0;
        int tileM = 0, tileN = 0, tileO = 0, tileJ = 0, tileK = 0, tileL = 0;

        // The path family is read from the tile under the center when the center shows a
        // stall.
        if (ActionController.getInstance(this.state).isStallTile(baseTile)) {
            baseTile = ActionController.getInstance(this.state).getUnderTile(col, row);
        }

        // Path families outside 0 to 4 leave every id at 0, so a neighbor showing tile 0 counts as a
        // match.
        switch (ActionController.getInstance(this.state).getPathFamily(baseTile)) {
            // The same five tables as updateNeighborTiles, picked by getPathFamily instead of
            // vars[71]; the case order differs, but each family's ids match.
            case 1: {
                tileA = 68; tileB = 69; tileC = 70;
                tileD = 76; tileE = 77; tileF = 78;
                tileP = 95;
                tileG = 84; tileH = 85; tileI = 86;
                tileM = 71; tileN = 79; tileO = 87;
                tileJ = 92; tileK = 93; tileL = 94;
                break;
            }
            case 0: {
                tileA = 128; tileB = 129; tileC = 130;
                tileD = 136; tileE = 137; tileF = 138;
                tileP = 155;
                tileG = 144; tileH = 145; tileI = 146;
                tileM = 131; tileN = 139; tileO = 147;
                tileJ = 152; tileK = 153; tileL = 154;
                break;
            }
            case 4: {
                tileA = 96; tileB = 97; tileC = 98;
                tileD = 104; tileE = 105; tileF = 106;
                tileP = 123;
                tileG = 112; tileH = 113; tileI = 114;
                tileM = 99; tileN = 107; tileO = 115;
                tileJ = 120; tileK = 121; tileL = 122;
                break;
            }
            case 2: {
                tileA = 100; tileB = 101; tileC = 102;
                tileD = 108; tileE = 109; tileF = 110;
                tileP = 127;
                tileG = 116; tileH = 117; tileI = 118;
                tileM = 103; tileN = 111; tileO = 119;
                tileJ = 124; tileK = 125; tileL = 126;
                break;
            }
            case 3: {
                tileA = 64; tileB = 65; tileC = 66;
                tileD = 72; tileE = 73; tileF = 74;
                tileP = 91;
                tileG = 80; tileH = 81; tileI = 82;
                tileM = 67; tileN = 75; tileO = 83;
                tileJ = 88; tileK = 89; tileL = 90;
                break;
            }
        }

        // Same per-side dispatch as updateNeighborTiles, with setTile in place of setTileWithFlag
        // and no stall tile written back for neighbors.
        if (westTile == tileA || westTile == tileB || westTile == tileC ||
            westTile == tileD || westTile == tileE || westTile == tileF ||
            westTile == tileP || westTile == tileG || westTile == tileH ||
            westTile == tileI || westTile == tileJ || westTile == tileK ||
            westTile == tileL || westTile == tileM || westTile == tileN ||
            westTile == tileO) {

            short stallTile = 0;
            short shownTile = ActionController.getInstance(this.state).getTile(col - 1, row);
            if (ActionController.getInstance(this.state).isStallTile(shownTile)) {
                stallTile = shownTile;
            }

            if (westTile == tileL) {
                GameEngine.getInstance(this.state).setTile(211, col - 1, row);
            } else if (westTile == tileM) {
                GameEngine.getInstance(this.state).setTile(201, col - 1, row);
            } else if (westTile == tileN) {
                GameEngine.getInstance(this.state).setTile(204, col - 1, row);
            } else if (westTile == tileO) {
                GameEngine.getInstance(this.state).setTile(207, col - 1, row);
            } else if (westTile == tileC) {
                GameEngine.getInstance(this.state).setTile(202, col - 1, row);
            } else if (westTile == tileF) {
                GameEngine.getInstance(this.state).setTile(205, col - 1, row);
            } else if (westTile == tileI) {
                GameEngine.getInstance(this.state).setTile(208, col - 1, row);
            } else if (westTile == tileP) {
                GameEngine.getInstance(this.state).setTile(210, col - 1, row);
            }

            neighborWest = true;
        }

        if (eastTile == tileA || eastTile == tileB || eastTile == tileC ||
            eastTile == tileD || eastTile == tileE || eastTile == tileF ||
            eastTile == tileP || eastTile == tileG || eastTile == tileH ||
            eastTile == tileI || eastTile == tileJ || eastTile == tileK ||
            eastTile == tileL || eastTile == tileM || eastTile == tileN ||
            eastTile == tileO) {

            short stallTile = 0;
            short shownTile = ActionController.getInstance(this.state).getTile(col + 1, row);
            if (ActionController.getInstance(this.state).isStallTile(shownTile)) {
                stallTile = shownTile;
            }

            if (eastTile == tileJ) {
                GameEngine.getInstance(this.state).setTile(211, col + 1, row);
            } else if (eastTile == tileM) {
                GameEngine.getInstance(this.state).setTile(203, col + 1, row);
            } else if (eastTile == tileN) {
                GameEngine.getInstance(this.state).setTile(206, col + 1, row);
            } else if (eastTile == tileO) {
                GameEngine.getInstance(this.state).setTile(209, col + 1, row);
            } else if (eastTile == tileA) {
                GameEngine.getInstance(this.state).setTile(202, col + 1, row);
            } else if (eastTile == tileD) {
                GameEngine.getInstance(this.state).setTile(205, col + 1, row);
            } else if (eastTile == tileG) {
                GameEngine.getInstance(this.state).setTile(208, col + 1, row);
            } else if (eastTile == tileP) {
                GameEngine.getInstance(this.state).setTile(212, col + 1, row);
            }

            neighborEast = true;
        }

        if (northTile == tileA || northTile == tileB || northTile == tileC ||
            northTile == tileD || northTile == tileE || northTile == tileF ||
            northTile == tileP || northTile == tileG || northTile == tileH ||
            northTile == tileI || northTile == tileJ || northTile == tileK ||
            northTile == tileL || northTile == tileM || northTile == tileN ||
            northTile == tileO) {

            short stallTile = 0;
            short shownTile = ActionController.getInstance(this.state).getTile(col, row - 1);
            if (ActionController.getInstance(this.state).isStallTile(shownTile)) {
                stallTile = shownTile;
            }

            if (northTile == tileO) {
                GameEngine.getInstance(this.state).setTile(214, col, row - 1);
            } else if (northTile == tileJ) {
                GameEngine.getInstance(this.state).setTile(201, col, row - 1);
            } else if (northTile == tileK) {
                GameEngine.getInstance(this.state).setTile(202, col, row - 1);
            } else if (northTile == tileL) {
                GameEngine.getInstance(this.state).setTile(203, col, row - 1);
            } else if (northTile == tileG) {
                GameEngine.getInstance(this.state).setTile(204, col, row - 1);
            } else if (northTile == tileH) {
                GameEngine.getInstance(this.state).setTile(205, col, row - 1);
            } else if (northTile == tileI) {
                GameEngine.getInstance(this.state).setTile(206, col, row - 1);
            } else if (northTile == tileP) {
                GameEngine.getInstance(this.state).setTile(213, col, row - 1);
            }

            neighborNorth = true;
        }

        if (southTile == tileA || southTile == tileB || southTile == tileC ||
            southTile == tileD || southTile == tileE || southTile == tileF ||
            southTile == tileP || southTile == tileG || southTile == tileH ||
            southTile == tileI || southTile == tileJ || southTile == tileK ||
            southTile == tileL || southTile == tileM || southTile == tileN ||
            southTile == tileO) {

            short stallTile = 0;
            short shownTile = ActionController.getInstance(this.state).getTile(col, row + 1);
            if (ActionController.getInstance(this.state).isStallTile(shownTile)) {
                stallTile = shownTile;
            }

            if (southTile == tileM) {
                GameEngine.getInstance(this.state).setTile(214, col, row + 1);
            } else if (southTile == tileJ) {
                GameEngine.getInstance(this.state).setTile(207, col, row + 1);
            } else if (southTile == tileK) {
                GameEngine.getInstance(this.state).setTile(208, col, row + 1);
            } else if (southTile == tileL) {
                GameEngine.getInstance(this.state).setTile(209, col, row + 1);
            } else if (southTile == tileA) {
                GameEngine.getInstance(this.state).setTile(204, col, row + 1);
            } else if (southTile == tileB) {
                GameEngine.getInstance(this.state).setTile(205, col, row + 1);
            } else if (southTile == tileC) {
                GameEngine.getInstance(this.state).setTile(206, col, row + 1);
            } else if (southTile == tileP) {
                GameEngine.getInstance(this.state).setTile(215, col, row + 1);
            }

            neighborSouth = true;
        }

        // The center's stall tile is read before setTileWithFlag and written back
        // after it, so that value is what remains in tiles.
        short centerStall = 0;
        short centerTile = ActionController.getInstance(this.state).getTile(col, row);
        if (ActionController.getInstance(this.state).isStallTile(centerTile)) {
            centerStall = centerTile;
        }

        // Same id choice as updateNeighborTiles, but each center write passes 1 as the flag
        // argument. Example: links east and north only give 207.
        if (!neighborWest && !neighborEast && !neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTileWithFlag(216, col, row, 1);
        } else if (neighborWest && !neighborEast && !neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTileWithFlag(212, col, row, 1);
        } else if (!neighborWest && neighborEast && !neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTileWithFlag(210, col, row, 1);
        } else if (neighborWest && neighborEast && !neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTileWithFlag(211, col, row, 1);
        } else if (!neighborWest && !neighborEast && neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTileWithFlag(215, col, row, 1);
        } else if (!neighborWest && !neighborEast && !neighborNorth && neighborSouth) {
            GameEngine.getInstance(this.state).setTileWithFlag(213, col, row, 1);
        } else if (!neighborWest && !neighborEast && neighborNorth && neighborSouth) {
            GameEngine.getInstance(this.state).setTileWithFlag(214, col, row, 1);
        } else if (neighborWest && neighborEast && !neighborNorth && neighborSouth) {
            GameEngine.getInstance(this.state).setTileWithFlag(202, col, row, 1);
        } else if (!neighborWest && neighborEast && neighborNorth && neighborSouth) {
            GameEngine.getInstance(this.state).setTileWithFlag(204, col, row, 1);
        } else if (neighborWest && !neighborEast && neighborNorth && neighborSouth) {
            GameEngine.getInstance(this.state).setTileWithFlag(206, col, row, 1);
        } else if (neighborWest && neighborEast && neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTileWithFlag(208, col, row, 1);
        } else if (!neighborWest && neighborEast && !neighborNorth && neighborSouth) {
            GameEngine.getInstance(this.state).setTileWithFlag(201, col, row, 1);
        } else if (neighborWest && !neighborEast && !neighborNorth && neighborSouth) {
            GameEngine.getInstance(this.state).setTileWithFlag(203, col, row, 1);
        } else if (!neighborWest && neighborEast && neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTileWithFlag(207, col, row, 1);
        } else if (neighborWest && !neighborEast && neighborNorth && !neighborSouth) {
            GameEngine.getInstance(this.state).setTileWithFlag(209, col, row, 1);
        } else {
            GameEngine.getInstance(this.state).setTileWithFlag(205, col, row, 1);
        }

        // Written back only when the center showed a stall on entry; the index is col * tileRows +
        // row, so with tileRows 30, cell (2, 7) is 67.
        if (ActionController.getInstance(this.state).isStallTile(centerTile)) {
            this.state.tiles[col * this.state.tileRows + row] = centerStall;
        }
    }
}
