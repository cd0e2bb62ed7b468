// Writes the placeholder resource pack (b.vth index, c.vth palettes, d0.vth images, e0.vth raw
// entries) into src/main/resources, in the layouts GameCanvas and ResourceReader read.
// Rerun from the project root: java tools/MakePack.java
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MakePack
{
	static final String OUT = "src/main/resources/";
	static final String[] LANGUAGES = { "T_EN", "T_FR", "T_DE", "T_ES", "T_PT", "T_IT" };

	static ByteArrayOutputStream palettes = new ByteArrayOutputStream();
	static ByteArrayOutputStream images = new ByteArrayOutputStream();
	static ByteArrayOutputStream raws = new ByteArrayOutputStream();
	static ByteArrayOutputStream paletteIndex = new ByteArrayOutputStream();
	static ByteArrayOutputStream imageIndex = new ByteArrayOutputStream();
	static ByteArrayOutputStream rawIndex = new ByteArrayOutputStream();
	static int paletteCount, imageCount, rawCount;

	public static void main(String[] args) throws Exception
	{
		font("FS", "FS1", "FS2", new Font(Font.SANS_SERIF, Font.PLAIN, 10), 0xFFFFFF, 0xFFE000);
		font("FB", "FB1", "FB2", new Font(Font.SANS_SERIF, Font.BOLD, 12), 0xFFFFFF, 0xFFE000);
		blankImage("LC2M", 96, 48);
		blankImage("T", 176, 208);
		// numeric image ids without an entry of their own (HUD, pad, map tiles) load this one
		blankImage("V_BMP_L02", 24, 24);
		blankImage("UPHL", 6, 20);
		blankImage("UPHR", 6, 20);
		touchImages();

		ByteArrayOutputStream labels = new ByteArrayOutputStream();
		for (int i = 0; i < 28; i++)
			str(labels, "L" + i);
		raw("L", labels.toByteArray());
		for (int lang = 0; lang < LANGUAGES.length; lang++)
		{
			ByteArrayOutputStream texts = new ByteArrayOutputStream();
			for (int id = 0; id < 435; id++)
				str(texts, text(id));
			raw(LANGUAGES[lang], texts.toByteArray());
		}
		raw("CH", new byte[] { 0 });
		menus();
		levels();
		catalogue();
		siteMap();
		resultImages();
		// A Standard MIDI File with one empty track.
		raw("MS01", new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 });

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		le16(b, paletteCount);
		b.write(paletteIndex.toByteArray());
		le16(b, imageCount);
		b.write(imageIndex.toByteArray());
		le16(b, 0);
		le16(b, rawCount);
		b.write(rawIndex.toByteArray());
		b.write(2);                  // logical size 176x208
		b.write(10);                 // score row: 10 columns
		b.write(5);                  // of 5 text characters
		str(b, "GAME");
		b.write(1);                  // one score row
		le16(b, 3851);                // extras: the save slots run to 3850
		le16(b, 240);
		le16(b, 320);
		b.write(30);                 // frames per second
		str(b, "GAME");
		str(b, "GAME");
		str(b, "AUTHOR");
		write("b.vth", b);
		write("c.vth", palettes);
		write("d0.vth", images);
		write("e0.vth", raws);
	}

	/**
	 * The menu scenes of each context as GameState.enterScreen reads them (FILE 5300+context):
	 * cells of shorts, type and selected entry first, then entries of text id, target scene and
	 * action code. A target of -1 goes back, below -1 leaves the game. The arrows GameView and
	 * GameController draw beside lists, text and the help book (sprites 5, 8, 9 and 20) are blank.
	 */
	static void menus() throws Exception
	{
		for (int slot : new int[] { 5, 8, 9, 20 })
			blankImage("ARROW" + slot, 9, 9);
		short[] soundList = { 1, 0, 301, -1, 0, 302, -1, 1 };
		// start-up: scene 1 asks for sound
		menu(0, new short[][][] {
			{ { 0, 0, 300 } },
			{ { 0, 0, 300 }, { 1, 0, 301, 1, 0, 302, 1, 1 } } });
		// in-game pause menu: resume, save, sound, help, quit (scene 3 leaves on entry)
		menu(1, new short[][][] {
			{ { 0, 0, 310 }, { 1, 0, 311, 0, 5, 312, 0, 10, 303, 6, -1, 304, 0, 12, 313, 3, 7 } },
			{ { 0, 0, 310 } },
			{ { 0, 0, 310 } },
			{ { 3, 0, 314, -1, 8 } },
			{ { 0, 0, 310 } },
			{ { 0, 0, 310 } },
			{ { 0, 0, 303 }, soundList } });
		// main menu: play, sound, leave; GameView passes over entries 1 and 4 of its first list.
		// Play opens the list of saved free play, campaign, free play, the help book, records (the
		// score table and its total) and About.
		short[] levels = new short[2 + 11 * 3];
		levels[0] = 4;
		for (int i = 0; i < 11; i++)
		{
			levels[2 + i * 3] = (short) (320 + i);
			levels[3 + i * 3] = 4;
			levels[4 + i * 3] = 2;
		}
		menu(2, new short[][][] {
			{ { 0, 0, 305 }, { 1, 0, 306, 2, -1, 306, 2, -1, 303, 1, -1, 308, -2, -1, 306, 2, -1 } },
			{ { 0, 0, 303 }, soundList },
			{ { 0, 0, 306 }, { 2, 0, 315, 2, 3, 316, 4, -1, 317, 2, 3, 304, 2, 12, 318, 5, -1, 332, 2, 11 } },
			{ { 0, 0, 306 } },
			{ { 0, 0, 316 }, levels },
			{ { 7, 0, 318, -1, -1 }, { 8, 0, 331, -1, -1 } } });
	}

	static final int MAP = 5, COLS = 20, ROWS = 20;

	/**
	 * The ten campaign levels (FILE 5207, as GameEngine.loadLevelConfig reads it) all on map
	 * variant MAP: its header (5220+MAP), tiles (5000+MAP, as readMapHeader asks for 5003 +
	 * (MAP - 3)), tile types (5205) and the tile records of the map (5240+MAP) and of every map
	 * (5201); and the animation tables of sprite group 2 (5212).
	 */
	static void levels()
	{
		int[] targets = { 300, 1450, 2500, 4000, 6000, 8000, 10000, 15000, 15000, 20000 };
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(0);                              // version
		for (int n = 0; n < 10; n++)
		{
			// offset of record n from the end of its own offset entry
			int offset = records.size() + 2 * (10 - n - 1);
			file.write(offset >> 8);
			file.write(offset);
			records.write(MAP);                     // map variant
			records.write(0);                       // vars[215]
			be16(records, 2000);                    // year, month, week
			records.write(1);
			records.write(1);
			records.write(0);                       // start flags
			records.write(0);                       // vars[217]
			records.write(1);                       // first event after 4 weeks
			records.write(1);                       // then every 4 weeks
			be16(records, targets[n]);
			records.write(new byte[] { 1, 1, 1, 1 }, 0, 4);    // score weights D, C, A, B
			be16(records, 250 + 50 * n);            // balance in tens
			// rate 187, value 52, rate 190, value 53, meter 99, value 60, rate 182, value 58
			records.write(new byte[] { 1, 10, 1, 10, 40, 10, 1, 10 }, 0, 8);
			sites(records);
		}
		file.write(records.toByteArray(), 0, records.size());
		raw("V_BIN_207", file.toByteArray());

		raw("V_BIN_" + (220 + MAP), new byte[] { 0, COLS, ROWS, 0, 0, 0, 0, 0 });
		ByteArrayOutputStream tiles = new ByteArrayOutputStream();
		be32(tiles, COLS);
		be32(tiles, ROWS);
		// ground, with the HQ's tier 0-1 block (GameEngine.setKindTiles code 82) at cells 1..3, 1..2
		int[] hq = { 332, 340, 333, 341, 334, 342 };
		for (int i = 0; i < COLS * ROWS; i++)
			be32(tiles, i % COLS >= 1 && i % COLS <= 3 && i / COLS >= 1 && i / COLS <= 2 ? hq[(i % COLS - 1) * 2 + i / COLS - 1] : 1);
		raw("V_BIN_0" + MAP, tiles.toByteArray());
		// two tile types, no trigger pairs
		raw("V_BIN_205", new byte[] { 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		// the ground tile on this map, none on every map
		raw("V_BIN_" + (240 + MAP), new byte[] { 0, 1, 1, 0, 0, 0 });
		raw("V_BIN_201", new byte[] { 0, 0 });

		// group 2: one image set with no images; 25 objects of 24x24, one layer, one frame of
		// 100 ms that draws nothing
		ByteArrayOutputStream anim = new ByteArrayOutputStream();
		anim.write(new byte[] { 1, 0, 0 }, 0, 3);
		anim.write(25);
		for (int i = 0; i < 25; i++)
			anim.write(new byte[] { 0, 0, 24, 24, 1, 0, 1, 0, 100, (byte) 255, 0, 0 }, 0, 12);
		raw("V_BIN_212", anim.toByteArray());
	}

	/**
	 * The items of a level (the end of its FILE 5207 record, as GameEngine.loadLevelConfig reads
	 * them): s8 count, then per item u8 site id, s16 delay in tens, u8 type, s8 weight in tens,
	 * s8 level, s8 cost, s8 bonus, u8 group, u8 status bits, u8 base chance. Item 0 is the
	 * player's own site (id 0, GameState.currentId; group 0, vars[215]); items 1 and 2 are rivals,
	 * the second with status bit 4.
	 */
	static void sites(ByteArrayOutputStream records)
	{
		records.write(3);
		records.write(new byte[] { 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 }, 0, 11);
		records.write(new byte[] { 1, 0, 1, 1, -2, 3, 50, 5, 1, 0, 50 }, 0, 11);
		records.write(new byte[] { 2, 0, 1, 2, 3, 5, 80, 0, 2, 0x10, 30 }, 0, 11);
	}

	/**
	 * The site map (FILE 5202, as BattleController.loadSiteMap reads it), coordinates in map units
	 * (x times 4, y times 2 pixels): u8 line groups, each s32 colour, u8 lines, each u8 flag, s16
	 * points and the points' x, y; u8 names, each u8 length, a byte passed over, the name bytes and
	 * the name's x, y; u8 map marks, each u8 kind (0..5 its image, 1 also a grid), x, y; u8 sites,
	 * each u8 id (an item's site id), x, y. The point at 200, 200 makes the map 800 by 400 pixels.
	 * Its images (kinds 94 and 96, numbers 0 to 7) load the blank V_BMP_L02.
	 */
	static void siteMap()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		be32(out, 0x3060A0);
		out.write(1);
		out.write(1);
		be16(out, 3);
		out.write(new byte[] { 10, 20, 60, 90, (byte) 200, (byte) 200 }, 0, 6);
		out.write(3);
		for (int i = 0; i < 3; i++)
			out.write(new byte[] { 1, 0, (byte) (i + 1), (byte) (20 + 60 * i), (byte) (34 + 30 * i) }, 0, 5);
		out.write(2);
		out.write(new byte[] { 0, 30, 50, 1, 100, 120 }, 0, 6);
		out.write(3);
		out.write(new byte[] { 0, 20, 40, 1, (byte) 150, 60, 2, 80, (byte) 160 }, 0, 9);
		raw("V_BIN_202", out.toByteArray());
	}

	/**
	 * The result screen's won and lost images (FILE 5409 TTWIN, 5405 TTGAMEOVER) and banner (5439
	 * V_BMP_L09), and the title image after the campaign (5015 TT01), blank.
	 */
	static void resultImages() throws Exception
	{
		blankImage("TTWIN", 120, 80);
		blankImage("TTGAMEOVER", 120, 80);
		blankImage("V_BMP_L09", 176, 24);
		blankImage("TT01", 160, 100);
	}

	/**
	 * The building catalogue (FILE 5206, as GameState.loadCatalogue reads it): u8 rows, u8
	 * columns, then the rows. Columns: [0] footprint (0 one cell, 1 two stacked, 3 two by two),
	 * [3] category 1..12, [4] price in tens, [5] monthly upkeep, [6] text pair, [9] how many may
	 * stand (-1 any), [10] 0 where GameView's hazards pass the unit by, [11] the tier that opens
	 * the row (99 never), [12] the unit code. The catalogue browses all rows but the last 48,
	 * which stay empty but for row 106, the HQ (code 82) that the level places and GameView's
	 * hazards pass by; rows 0 to 2 (paths with no tiles in GameEngine.setKindTiles) and the empty
	 * rows between stay hidden.
	 */
	static void catalogue()
	{
		// footprint, category, price, upkeep, text, [10] and code of rows 3 to 15
		int[][] kinds = {
			{ 0, 7, 1, 0, 3, 0, 0 },                // the path
			{ 0, 1, 10, 2, 4, 1, 100 },             // a stall, on a path
			{ 0, 1, 10, 2, 4, 1, 101 },             // the same stall open (BattleController.step)
			{ 3, 2, 50, 5, 6, 1, 64 },              // two by two
			{ 1, 3, 30, 3, 7, 1, 80 },              // two stacked
			{ 0, 4, 20, 2, 8, 1, 5 },               // one cell in each other category
			{ 0, 5, 20, 2, 9, 1, 6 },
			{ 0, 6, 20, 2, 10, 1, 7 },
			{ 0, 8, 20, 2, 11, 1, 8 },
			{ 0, 9, 20, 2, 12, 1, 9 },
			{ 0, 10, 20, 2, 13, 1, 48 },
			{ 0, 11, 20, 2, 14, 1, 49 },
			{ 0, 12, 20, 2, 15, 1, 50 } };
		byte[][] rows = new byte[107][13];
		rows[0][11] = rows[1][11] = rows[2][11] = rows[5][11] = rows[106][11] = 99;
		rows[106][0] = 3;
		rows[106][9] = 1;
		rows[106][12] = 82;
		for (int i = 0; i < kinds.length; i++)
		{
			byte[] row = rows[3 + i];
			row[0] = (byte) kinds[i][0];
			row[3] = (byte) kinds[i][1];
			row[4] = (byte) kinds[i][2];
			row[5] = (byte) kinds[i][3];
			row[6] = (byte) kinds[i][4];
			row[9] = -1;
			row[10] = (byte) kinds[i][5];
			row[12] = (byte) kinds[i][6];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(rows.length);
		out.write(13);
		for (byte[] row : rows)
			out.write(row, 0, 13);
		raw("V_BIN_206", out.toByteArray());
	}

	static void be16(ByteArrayOutputStream out, int v)
	{
		out.write(v >> 8);
		out.write(v);
	}

	static void be32(ByteArrayOutputStream out, int v)
	{
		be16(out, v >> 16);
		be16(out, v);
	}

	static void menu(int context, short[][][] scenes)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(scenes.length);
		for (short[][] scene : scenes)
		{
			out.write(scene.length);
			for (short[] cell : scene)
			{
				out.write(cell.length);
				for (short v : cell)
				{
					out.write(v >> 8);
					out.write(v);
				}
			}
		}
		raw("V_BIN_" + (300 + context), out.toByteArray());
	}

	/** A short placeholder naming the id, keeping the separators texts 413 and 417 are split at. */
	static String text(int id)
	{
		if (id == 413)
			return "413*413#413";
		if (id == 417)
			return "417*417";
		return "T" + id;
	}

	/**
	 * A glyph sheet drawn from a standard font, column-major, with its metrics entry. Each glyph
	 * has a dark outline so that it reads on light and dark screens alike.
	 */
	static void font(String name, String sheet, String variant, Font font, int color, int variantColor) throws Exception
	{
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
		int cellHeight = metrics.getHeight() + 2, cellWidth = metrics.getMaxAdvance() + 2, rows = 16;
		int columns = (126 - 33 + rows) / rows;
		int w = columns * cellWidth, h = rows * cellHeight;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		g.setColor(java.awt.Color.WHITE);
		ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
		glyphs.write(metrics.charWidth(' '));
		glyphs.write(cellHeight);
		glyphs.write(cellWidth);
		for (int ch = 33; ch <= 126; ch++)
		{
			int cell = ch - 33;
			g.drawString(String.valueOf((char) ch), cell / rows * cellWidth + 1, cell % rows * cellHeight + 1 + metrics.getAscent());
			glyphs.write(ch);
			glyphs.write(metrics.charWidth(ch) + 1);
		}
		glyphs.write(0xFF);
		raw(name, glyphs.toByteArray());
		byte[] pixels = new byte[w * h];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (byte) ((img.getRGB(i % w, i / w) & 0xFF) > 127 ? 1 : 0);
		for (int i = 0; i < pixels.length; i++)
			for (int d = 0; d < 9 && pixels[i] == 0; d++)
			{
				int x = i % w + d % 3 - 1, y = i / w + d / 3 - 1;
				if (x >= 0 && y >= 0 && x < w && y < h && pixels[y * w + x] == 1)
					pixels[i] = 2;
			}
		palette(sheet, 0, color, 0);
		palette(variant, 0, variantColor, 0);
		image(sheet, w, h, 3, pixels);
	}

	/**
	 * The touch pad's images (Sprite2 ids 8001-8007 and 8100), blank: the arrows, each arrow lit,
	 * the select button and the button lit, sized to the hit boxes of ControlPad.handlePress.
	 */
	static void touchImages() throws Exception
	{
		blankImage("V_TOUCHMAIN", 96, 96);
		blankImage("V_TOUCHLEFT", 20, 40);
		blankImage("V_TOUCHRIGHT", 20, 40);
		blankImage("V_TOUCHUP", 40, 20);
		blankImage("V_TOUCHDOWN", 40, 20);
		blankImage("V_TOUCHSELECT", 48, 48);
		blankImage("V_TOUCHSELECTH", 48, 48);
		blankImage("V_TOUCHICON", 24, 24);
	}

	/** Missing art: a transparent image of the given size, with its own palette. */
	static void blankImage(String name, int w, int h) throws Exception
	{
		palette(name, 0);
		image(name, w, h, 1, new byte[w * h]);
	}

	static void palette(String name, int... rgb) throws Exception
	{
		str(paletteIndex, name);
		le16(paletteIndex, palettes.size());
		paletteCount++;
		for (int c : rgb)
			le16(palettes, (c >> 19 & 31) | (c >> 11 & 31) << 5 | (c >> 3 & 31) << 10);
	}

	/** The PNG form: 8-bit indices, index 0 transparent, IDAT zlib data followed by its CRC. */
	static void image(String name, int w, int h, int colors, byte[] pixels) throws Exception
	{
		ByteArrayOutputStream zlib = new ByteArrayOutputStream();
		DeflaterOutputStream deflate = new DeflaterOutputStream(zlib);
		for (int y = 0; y < h; y++)
		{
			deflate.write(0);
			deflate.write(pixels, y * w, w);
		}
		deflate.close();
		CRC32 crc = new CRC32();
		crc.update("IDAT".getBytes());
		crc.update(zlib.toByteArray());
		str(imageIndex, name);
		le24(imageIndex, images.size());
		imageIndex.write(0);
		imageCount++;
		le16(images, w);
		le16(images, h);
		images.write(8);
		images.write(colors - 1);
		images.write(1);
		le24(images, zlib.size() + 4);
		images.write(zlib.toByteArray());
		long c = crc.getValue();
		images.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	static void raw(String name, byte[] data)
	{
		str(rawIndex, name);
		le24(rawIndex, raws.size());
		rawIndex.write(0);
		rawCount++;
		le24(raws, data.length);
		raws.write(data, 0, data.length);
	}

	/** The pack's string form: each character stored as 255 minus its code, ended by a 0 byte. */
	static void str(ByteArrayOutputStream out, String s)
	{
		for (int i = 0; i < s.length(); i++)
			out.write(255 - s.charAt(i));
		out.write(0);
	}

	static void le16(ByteArrayOutputStream out, int v)
	{
		out.write(v);
		out.write(v >> 8);
	}

	static void le24(ByteArrayOutputStream out, int v)
	{
		le16(out, v);
		out.write(v >> 16);
	}

	static void write(String file, ByteArrayOutputStream data) throws Exception
	{
		FileOutputStream out = new FileOutputStream(OUT + file);
		data.writeTo(out);
		out.close();
	}
}
