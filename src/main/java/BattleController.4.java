public class BattleController {

    private static BattleController instance;

    private GameState state;

    public void loadLevel() {
        // A null resource returns before any field is touched, so the previous level's data stays
        // in place.
        byte[] arrayOfByte = this.state.loadResource(this.state.mapResourceId, "FILE", 5202, 0);
        if (arrayOfByte == null)
            return;
        ByteReader localByteReader = new ByteReader();

        localByteReader.load(arrayOfByte, arrayOfByte.length);

        // Cleared on every load; releaseLevel clears it as well.
        this.state.ints[69] = 0;

        // Group count is one unsigned byte, so 0..255. A count of 0 gives empty arrays and skips
        // the loop.
        this.state.ints[124] = toUnsigned(localByteReader.readByte());

        this.state.groupSizes = new int[this.state.ints[124]];

        this.state.flags = new boolean[this.state.ints[124]][];

        this.state.tileA = new byte[this.state.ints[124]][][];

        this.state.tileB = new byte[this.state.ints[124]][][];

        this.state.groupIds = new int[this.state.ints[124]];

        // Each group in the stream is a 4-byte id, a one-byte entry count, then per entry a flag
        // byte, a short length and that many (tileA, tileB) byte pairs.
        for (int i = 0; i < this.state.ints[124]; i++) {

            this.state.groupIds[i] = localByteReader.readInt();

            this.state.groupSizes[i] = toUnsigned(localByteReader.readByte());

            this.state.tileA[i] = new byte[this.state.groupSizes[i]][];

            this.state.tileB[i] = new byte[this.state.groupSizes[i]][];

            this.state.flags[i] = new boolean[this.state.groupSizes[i]];

            for (int j = 0; j < this.state.groupSizes[i]; j++) {
                byte b = localByteReader.readByte();

                // Only a byte of exactly 1 sets the flag; every other value reads as false.
                if (b == 1)
                    this.state.flags[i][j] = true;
                else
                    this.state.flags[i][j] = false;

                // The length is a signed short, and a negative value makes the array allocation
                // throw NegativeArraySizeException.
                short temp = localByteReader.readShort();

                this.state.tileA[i][j] = new byte[temp];

                this.state.tileB[i][j] = new byte[temp];

                for (int k = 0; k < temp; k++) {

                    this.state.tileA[i][j][k] = localByteReader.readByte();

                    this.state.tileB[i][j][k] = localByteReader.readByte();
                    // ints[248] and ints[247] keep the largest unsigned values read
                    if (this.state.tileA[i][j][k] < 0) {

                        // A stored byte of -56 stands for 200, so values 128..255 arrive here as
                        // negatives and are compared after adding 256.
                        if (this.state.tileA[i][j][k] + 256 > this.state.ints[248]) {

                            this.state.ints[248] = (this.state.tileA[i][j][k] + 256);

                        } else if (this.state.tileA[i][j][k] > this.state.ints[248]) {

                            this.state.ints[248] = this.state.tileA[i][j][k];
                        }
                    }

                    if (this.state.tileB[i][j][k] < 0) {

                        if (this.state.tileB[i][j][k] + 256 > this.state.ints[247]) {

                            this.state.ints[247] = (this.state.tileB[i][j][k] + 256);

                        } else if (this.state.tileB[i][j][k] > this.state.ints[247]) {

                            this.state.ints[247] = this.state.tileB[i][j][k];
                        }
                    }
                }
            }
        }

        // The name section also starts with a one-byte unsigned count.
        this.state.ints[156] = toUnsigned(localByteReader.readByte());

        this.state.names = new String[this.state.ints[156]];

        this.state.kindA = new byte[this.state.ints[156]];

        this.state.kindB = new byte[this.state.ints[156]];

        for (int i = 0; i < this.state.ints[156]; i++) {

            int j = toUnsigned(localByteReader.readByte());

            String str = "";

            // This byte is read and ignored, but it must still be consumed so the name bytes start
            // at the right offset.
            localByteReader.readByte();

            for (int m = 0; m < j; m++)
                str = new StringBuffer().append("").append(localByteReader.readByte()).toString();

            this.state.names[i] = str;

            this.state.kindA[i] = localByteReader.readByte();

            this.state.kindB[i] = localByteReader.readByte();

            if (this.state.kindA[i] < 0) {

                if (this.state.kindA[i] + 256 > this.state.ints[248]) {

                    this.state.ints[248] = (this.state.kindA[i] + 256);

                } else if (this.state.kindA[i] > this.state.ints[248]) {

                    this.state.ints[248] = this.state.kindA[i];
                }
            }

            if (this.state.kindB[i] < 0) {

                if (this.state.kindB[i] + 256 > this.state.ints[247]) {

                    this.state.ints[247] = (this.state.kindB[i] + 256);

                } else if (this.state.kindB[i] > this.state.ints[247]) {

                    this.state.ints[247] = this.state.kindB[i];
                }
            }
        }

        // Each of the ints[100] records is three bytes read in the order dataA, dataB, dataC;
        // drawTiles walks the same count.
        this.state.ints[100] = toUnsigned(localByteReader.readByte());

        this.state.dataA = new byte[this.state.ints[100]];

        this.state.dataB = new byte[this.state.ints[100]];

        this.state.dataC = new byte[this.state.ints[100]];

        for (int i = 0; i < this.state.ints[100]; i++) {

            this.state.dataA[i] = localByteReader.readByte();

            this.state.dataB[i] = localByteReader.readByte();

            this.state.dataC[i] = localByteReader.readByte();

            if (this.state.dataB[i] < 0) {

                if (this.state.dataB[i] + 256 > this.state.ints[248]) {

                    this.state.ints[248] = (this.state.dataB[i] + 256);

                } else if (this.state.dataB[i] > this.state.ints[248]) {

                    this.state.ints[248] = this.state.dataB[i];
                }
            }

            if (this.state.dataC[i] < 0) {

                if (this.state.dataC[i] + 256 > this.state.ints[247]) {

                    this.state.ints[247] = (this.state.dataC[i] + 256);

                } else if (this.state.dataC[i] > this.state.ints[247]) {

                    this.state.ints[247] = this.state.dataC[i];
                }
            }
        }

        this.state.ints[101] = toUnsigned(localByteReader.readByte());

        this.state.dataE = new byte[this.state.ints[101]];

        this.state.dataF = new byte[this.state.ints[101]];

        this.state.dataD = new byte[this.state.ints[101]];

        // Bytes in this section arrive in the order dataD, dataE, dataF, which differs from the
        // allocation order above.
        for (int i = 0; i < this.state.ints[101]; i++) {

            this.state.dataD[i] = localByteReader.readByte();

            this.state.dataE[i] = localByteReader.readByte();

            this.state.dataF[i] = localByteReader.readByte();

            if (this.state.dataE[i] < 0) {

                if (this.state.dataE[i] + 256 > this.state.ints[248]) {

                    this.state.ints[248] = (this.state.dataE[i] + 256);

                } else if (this.state.dataE[i] > this.state.ints[248]) {

                    this.state.ints[248] = this.state.dataB[i];
                }
            }

            if (this.state.dataF[i] < 0) {

                if (this.state.dataF[i] + 256 > this.state.ints[247]) {

                    this.state.ints[247] = (this.state.dataF[i] + 256);

                } else if (this.state.dataF[i] > this.state.ints[247]) {

                    this.state.ints[247] = this.state.dataF[i];
                }
            }
        }

        localByteReader.reset();

        this.state.sprites = new Sprite2[6];

        short[] arrayOfShort1 = new short[6];

        for (int i = 0; i < 6; i++)
            arrayOfShort1[i] = (short) i;

        short[][] arrayOfShort = new short[6][];

        arrayOfShort[0] = new short[4];

        arrayOfShort[0][0] = 0;

        arrayOfShort[0][1] = 0;

        arrayOfShort[0][2] = -1;

        arrayOfShort[0][3] = -1;

        arrayOfShort[1] = new short[4];

        arrayOfShort[1][0] = 1;

        arrayOfShort[1][1] = 0;

        arrayOfShort[1][2] = -1;

        arrayOfShort[1][3] = -1;

        arrayOfShort[2] = new short[4];

        arrayOfShort[2][0] = 2;

        arrayOfShort[2][1] = 0;

        arrayOfShort[2][2] = -1;

        arrayOfShort[2][3] = -1;

        arrayOfShort[3] = new short[4];

        arrayOfShort[3][0] = 3;

        arrayOfShort[3][1] = 0;

        arrayOfShort[3][2] = -1;

        arrayOfShort[3][3] = -1;

        arrayOfShort[4] = new short[4];

        arrayOfShort[4][0] = 4;

        arrayOfShort[4][1] = 0;

        arrayOfShort[4][2] = -1;

        arrayOfShort[4][3] = -1;

        arrayOfShort[5] = new short[4];

        arrayOfShort[5][0] = 5;

        arrayOfShort[5][1] = 0;

        arrayOfShort[5][2] = -1;

        arrayOfShort[5][3] = -1;

        for (int i = 0; i < this.state.sprites.length; i++) {

            this.state.releaseSprite(this.state.sprites, i);
        }

        this.state.sprites = this.state.createSprites((byte) 94, this.state.sprites, arrayOfShort1, arrayOfShort,
                (byte) -1, this.state.frames);

        short[] arrayOfShort3 = new short[5];

        for (int i = 0; i < 5; i++) {

            arrayOfShort3[i] = (short) i;
        }

        // sprites2 may still be null on the first load, so only an existing array is released.
        if (this.state.sprites2 != null) {

            for (int i = 0; i < this.state.sprites2.length; i++) {

                this.state.releaseSprite(this.state.sprites2, i);
            }
        }

        short[][] arrayOfShort2 = new short[5][];

        this.state.sprites2 = new Sprite2[5];

        for (int i = 0; i < 5; i++) {

            arrayOfShort2[i] = new short[4];

            // Frame indices run from 3 to 7 for the five entries.
            arrayOfShort2[i][0] = ((short) (i + 3));

            arrayOfShort2[i][1] = 0;

            arrayOfShort2[i][2] = -1;

            arrayOfShort2[i][3] = -1;
        }

        this.state.sprites2 = this.state.createSprites((byte) 96, this.state.sprites2, arrayOfShort3, arrayOfShort2,
                (byte) -1, this.state.frames);

        if (this.state.sprite1 != null) {

            this.state.sprite1 = null;
        }

        this.state.sprite1 = this.state.factory.createSprite(2, this.state.palette, this.state.frames);

        this.state.sprite1.setFrame(21);

        if (this.state.sprite2 != null) {

            this.state.sprite2 = null;
        }

        this.state.sprite2 = this.state.factory.createSprite(2, this.state.palette, this.state.frames);

        this.state.sprite2.setFrame(15);

        this.state.sprite1.prepare();

        this.state.sprite2.prepare();

        // Runs after the tables and sprites are built and before prepareView.
        findFirstMatch();

        this.state.prepareView(this.state.spriteCount, this.state.viewMode);

        GameEngine.getInstance(this.state).requestRedraw();

        // phase 1 makes render take its full repaint branch.
        this.state.phase = 1;

        this.state.mode = 0;

        System.gc();
    }

    public void releaseLevel() {

        this.state.groupSizes = null;

        this.state.groupIds = null;

        this.state.flags = null;

        this.state.tileA = null;

        this.state.tileB = null;

        this.state.names = null;

        this.state.kindA = null;

        this.state.kindB = null;

        this.state.dataA = null;

        this.state.dataB = null;

        this.state.dataC = null;

        this.state.dataD = null;

        this.state.dataE = null;

        this.state.dataF = null;

        this.state.extras = null;

        // This requires a completed loadLevel, because sprites and sprites2 are dereferenced
        // without a null check.
        for (int i = 0; i < this.state.sprites.length; i++)
            this.state.releaseSprite(this.state.sprites, i);

        this.state.sprites = null;

        for (int i = 0; i < this.state.sprites2.length; i++)
            this.state.releaseSprite(this.state.sprites2, i);

        this.state.sprites2 = null;

        if (this.state.sprite1 != null)
            this.state.sprite1 = null;

        this.state.sprite1 = null;

        if (this.state.sprite2 != null)
            this.state.sprite2 = null;

        this.state.sprite2 = null;

        this.state.cache = null;

        // This matches the reset in loadLevel, so a later load starts from 0.
        this.state.ints[69] = 0;

        System.gc();
    }

    /**
     * The parameter shadows the field; this.state still refers to the GameState.
     */
    public void setupStartView(int state) {

        // The shift binds looser than the minus, so this is (width - 160) / 2 + 3. For example,
        // width 240 gives 43, centring a 160-pixel-wide area.
        this.state.ints[76] = ((this.state.width - 160 >> 1) + 3);

        this.state.ints[77] = 29;

        this.state.ints[47] = 153;

        this.state.ints[34] = 56;

        setLevel(state);
    }

    public void setupMenuView() {

        this.state.ints[76] = ((this.state.width - 160 >> 1) + 3);

        this.state.ints[77] = 29;

        this.state.ints[47] = 153;

        this.state.ints[34] = 28;

        // Same layout as setupStartView except ints[34] is 28 and the level is fixed.
        setLevel(183);
    }

    public void render() {

        this.state.renderer.setClip(0, 0, this.state.width, this.state.height);

        GameEngine.getInstance(this.state).drawFrame();

        // flag is cleared at once, so a request for a full repaint lasts for one frame only, while
        // phase 1 repaints every frame.
        if ((this.state.phase == 1) || (this.state.flag == 1)) {

            this.state.flag = 0;

            drawBorders();

            drawTiles();

            paintTiles();

            paintSprites();

            paintLabels();

            paintObjects();

            this.state.renderer.drawAnchored(
                    this.state.spriteTable[27], 0, 24, 0);

            // extras must be non-null here; releaseLevel sets it to null, so render must not run
            // between releaseLevel and the next load.
            if (this.state.extras.length > 1)
                paintStatusIcons();
        } else {

            this.state.renderer.drawAnchored(
                    this.state.spriteTable[27], 0, 24, 0);

            if (this.state.extras.length > 1) {

                paintStatusIcons();
            }

            paintObjects();
        }

        if (this.state.flagsArray[12]) {

            this.state.renderer.drawAnchored(
                    this.state.spriteTable[27], 0, 24, 0);

            // Modes 3, 4, 5, 7, 8 and 9 also draw the title bar; 1 draws only the panel; every
            // other mode updates sprites and draws the action layer.
            switch (this.state.mode) {
                case 1:

                    drawPanel();

                    break;
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:

                    updateSprites();

                    ActionHandler.getInstance(this.state).draw();

                    if (this.state.flagsArray[12])
                        drawTitleBar();

                    break;
                case 2:
                case 6:
                default:

                    updateSprites();

                    ActionHandler.getInstance(this.state).draw();

                    break;
            }

        } else if (this.state.flagsArray[40])
            GameController.getInstance(this.state).drawOverlay();
        else if (this.state.flagsArray[21])
            GameController.getInstance(this.state).drawPopup();

        // Restores the full-screen clip, so any clip set by the calls above does not carry into
        // the next frame.
        this.state.renderer.setClip(0, 0, this.state.width, this.state.height);
    }

    /**
     * Maps a signed byte onto 0..255. For example, -1 gives 255, and 127 is returned unchanged.
     */
    int toUnsigned(byte paramByte) {

        if (paramByte < 0)
            return paramByte + 256;

        return paramByte;
    }

    /**
     * The band ends at height - 24 - 15; for example, height 320 gives a bottom edge at 281. Each
     * colour paints over the previous one, so the order of the fills decides which stripes stay
     * visible.
     */
    public void drawBorders() {

        this.state.spriteTable[27].setColor(13936235);

        this.state.spriteTable[27].fillRect(0, 0, this.state.width, this.state.height - 24 - 15);

        this.state.spriteTable[27].setColor(14926962);

        this.state.spriteTable[27].fillRect(0, 0, this.state.width, 8);

        this.state.spriteTable[27].fillRect(0, 0 + (this.state.height - 24 - 15) - 8, this.state.width, 8);

        this.state.spriteTable[27].fillRect(0, 9, this.state.width, 1);

        this.state.spriteTable[27].fillRect(0, 0 + (this.state.height - 24 - 15) - 10, this.state.width, 1);

        // These 3-pixel and 1-pixel lines lie inside the 8-pixel stripes drawn just before, so
        // this colour must come second.
        this.state.spriteTable[27].setColor(15917704);

        this.state.spriteTable[27].fillRect(0, 0, this.state.width, 3);

        this.state.spriteTable[27].fillRect(0, 0 + (this.state.height - 24 - 15) - 3, this.state.width, 3);

        this.state.spriteTable[27].fillRect(0, 4, this.state.width, 1);

        this.state.spriteTable[27].fillRect(0, 0 + (this.state.height - 24 - 15) - 5, this.state.width, 1);
    }

    /**
     * The colour is set once before the loop, and only records whose dataA is exactly 1 are
     * painted.
     */
    public void drawTiles() {

        this.state.spriteTable[27].setColor(10843210);

        for (int i = 0; i < this.state.ints[100]; i++)
            if (this.state.dataA[i] == 1)
                paintGrid(toUnsigned(this.state.dataB[i]) * 4,
                    toUnsigned(this.state.dataC[i]) * 2);
    }

}
