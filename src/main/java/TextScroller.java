/*
 * Lays out a string inside a rectangle and animates it each frame. By default it is one line that
 * marquee-scrolls sideways when too wide; after configure it is a wrapped block of lines scrolled
 * vertically by keys, touch drag or on its own. Both configure and setup end in layoutLines;
 * update then advances the scroll state once per frame, and paint draws from that same state
 * through the host canvas's text measuring, clipping and drawing helpers. The flags, params,
 * scrollState and lineMetrics arrays hold the state they share.
 */
import javax.microedition.lcdui.Graphics;

public class TextScroller
{
	public static final int ALIGN_RIGHT  	= 2;
	public static final int MODE_SCROLL 	= 2;
	public static final int LINE_GAP     	= 12;
	public static final int LINE_PADDING    	= 5;
	public static final int MODE_WRAP   	= 1;
	public static final int MODE_NONE   	= 0;
	public static final int MODE_DEFAULT 	= 0;
	public static final int MODE_FLOW     	= 1;
	public static final int MODE_PAGE     	= 2;
	public static final int MODE_FIXED 		= 3;
	
	private MainCanvas host;
	private String lines[];
	/**
	 * Area as x, y, width, height.
	 */
	private int bounds[]      = { 0, 0, 0, 0 };
	private int lineX[], lineWidths[];
	/**
	 * Slot 0 is the single line's horizontal offset, 2 its signed step per frame, 3 the vertical
	 * step in pixels and 4 the block's pixel offset within the current line pitch.
	 */
	private int scrollState[] = { 0, 0, 0, 0, 0 };
	/**
	 * Slot 0 is the width of "W", 1 the font type, 2 the character spacing, 3 the alignment in
	 * use, 4 a frame counter for pauses and 5 the alignment as passed in.
	 */
	private int params[]      = { 0, 0, 0, 0, 0, 0 };
	/**
	 * Slot 0 is the line pitch, 1 how many lines are visible, 2 the index of the first visible
	 * line and 3 the y of the block's first line.
	 */
	private int lineMetrics[] 	= { 0, 0, 0, 0 };
	private int lineHeight;
	private int padding;
	private int mode;
	private int extraLines;
	private int reserved;
	/**
	 * Slot 0 loops the single line, 1 selects block layout, 2 is the forward direction for
	 * automatic scrolling and 3 is set while layout runs.
	 */
	private boolean flags[]   = { false, false, false, false };
	/**
	 * Pointer y that the next drag distance is measured from; anchorPending asks for it to be
	 * taken again.
	 */
	private int dragStartY;
	private boolean anchorPending;

	public TextScroller(MainCanvas host)
	{
		this.host   = host;
		// Without configure the scroller stays in single-line mode.
		flags[1] = false;
	}

	/**
	 * Only configure switches to block layout; it also resets extraLines and chooses the padding,
	 * where a font type below 8 doubles it to 10.
	 */
	public void configure(String text, int x, int y, int width, int height, int fontType, int charSpace, int align, int mode)
	{
		this.mode   = mode;
		flags[1] = true;
		flags[2] = true;

		extraLines = 0;
		padding = LINE_PADDING;
		// add extra padding on small text so tail sticks below x and susript
		if(fontType < 8) padding += (LINE_PADDING);	
		setup(text, x, y, width, height, fontType, charSpace, align, false);
	}

	/**
	 * Stores geometry and style and lays out at once; for a single line, loop chooses wrap-around
	 * over bouncing.
	 */
	public void setup(String text, int x, int y, int width, int height, int fontType, int charSpace, int align, boolean loop)
	{
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = width;
		bounds[3] = height;
		params[1] = fontType;
		params[2] = charSpace;
		flags[0]  = loop;
		params[3] = align;
		params[5] = align;
		layoutLines(text);
	}

	public void layoutLines(String text)
	{
		// Raised first so update and paint return early until layout clears it at the end.
		flags[3] = true;

		lines    = null;
		lineX = null;
		lineWidths  = null;

		// A single line is later clipped and marquee-scrolled two pixels per frame, and the W
		// width keeps a margin at its end.
		if(flags[1] == false)
		{
			lines = new String[1];
			lines[0] = text;
			params[0] = host.measureText("W", params[2], (params[1] <= 4));
			scrollState[2] = 2;
			scrollState[0] = 0;
			params[4] = 0;
		}
		else
		{
			flags[2] = true;
			extraLines  = 0;
			scrollState[4] = 0;
			lines       = host.wrapText(text, bounds[2], params[1], params[2]);
		}

		// compute offsets
		lineX = new int[lines.length];
		lineWidths = new int[lines.length];
		int alignTop = 0;

		// Alignments above 2 mean a top-aligned block with the horizontal alignment coded as value
		// minus 3, so 4 gives centred and top aligned.
		if(params[5] > 2)
		{
			alignTop = 1;
			params[3] = params[5]-3;
		}

		int ellipsisWidth;

		for(int i = 0; i < lines.length; ++i)
		{
			String line = lines[i];
			ellipsisWidth = host.measureText("...", params[2], (params[1] <= 4));
			lineWidths[i] = host.measureText(line,  params[2], (params[1] < 8));
			// The ellipsis copy only feeds the alignment below; lines keeps the full text for
			// paint to scroll.
			if(flags[1] == false && lineWidths[i] > bounds[2]) line = host.clipText(line, 0, params[2], params[1], bounds[2]-ellipsisWidth) + "...";

			// Odd alignment centres: a 60 px line in a box at x 10 with width 100 starts at 10 +
			// (40 >> 1) = 30.
			if((params[3] & 1) == 1)      lineX[i] = bounds[0] + ((bounds[2] - host.measureText(line, params[2], (params[1] < 8))) >> 1);
			else if(params[3] == TextScroller.ALIGN_RIGHT) lineX[i] = bounds[0] + bounds[2] - host.measureText(line, params[2], (params[1] < 8));
			else lineX[i]   = bounds[0];
		}

		if(flags[1] == true)
		{
			// Fonts below 8 use the alternative cell height.
			lineHeight = ( params[1] < 8 ) ? host.altCellHeight : host.cellHeight;
			lineMetrics[0] = lineHeight + padding;
			lineMetrics[2] = 0;
			lineMetrics[1] = (bounds[3] - (lineHeight<<1));
			// determine how many lines possible
			lineMetrics[1] /= lineMetrics[0];
			lineMetrics[1] = (lineMetrics[1] >= lines.length) ? lines.length : lineMetrics[1];
			scrollState[3] = 4;
			// bigger steps for hi res phones
			if(host.height > 400) scrollState[3] *= 4;

			// When only one line would be hidden, all are shown, so 7 lines in that box show all 7
			// without scrolling.
			if(lineMetrics[1] + 1 == lines.length) lineMetrics[1] = lines.length;
			// center line block, incl offset and padding
			lineMetrics[3] = bounds[1] + (padding>>1);

			// Otherwise the block is centred: 7 lines of 25 in 200 px start at y + ((200 - 175) +
			// 5) >> 1 = y + 15.
			if(alignTop == 0)
				lineMetrics[3] = bounds[1] + (((bounds[3] - (lineMetrics[1] * lineMetrics[0] )) + padding) >> 1);
		}
		flags[3] = false;
	}

	public void update()
	{
		if(flags[3] == true) return;

		if(flags[1] == false)
		{
			// The marquee waits 13 frames after each pause before moving, and text that fits never
			// moves.
			if(lineWidths[0] > bounds[2] && (params[4]++ > 12))
			{
				scrollState[0] -= scrollState[2];

				// Looping text restarts at the right edge once fully off the left; otherwise it
				// bounces, reversing when its end plus one W reaches the right edge or its start
				// returns past 0.
				if(flags[0] == true)
				{
					// OK, off end, reset
					if(scrollState[0] < -lineWidths[0])
						scrollState[0] = bounds[2];
				}
				else
					if(((scrollState[2] > 0) && (scrollState[0] < -(lineWidths[0] - bounds[2] - params[0]))) || ((scrollState[2] < 0) && (scrollState[0] > 0)))
					{
						// flip round
						scrollState[2] = -scrollState[2];
						// Resetting the counter makes the bounce pause again before moving back.
						params[4] = 0;
					}
			}
			return;
		}

		// --------------------------- BLOCK
		boolean upArrowTouched = false;
		boolean downArrowTouched = false;

		// Arrow hot zones lie within a fifth of the screen width either side of the block's
		// centre, near the first line for up and near the last visible line for down.
		if(host.pointerHeld)
		{
			if
			(
				host.pointerX > (bounds[0]+(bounds[2] >> 1)) - host.width/5 &&
				host.pointerX < (bounds[0]+(bounds[2] >> 1)) + host.width/5
			)
			{
				if((host.pointerY > (lineMetrics[3] - lineHeight)-15) && (host.pointerY < (lineMetrics[3] + lineHeight)+10)) upArrowTouched = true;
				else if((host.pointerY > (lineMetrics[3] + (lineMetrics[1] * lineMetrics[0] - (lineHeight))-10) && (host.pointerY < (lineMetrics[3] + (lineMetrics[1] * lineMetrics[0] - (padding))+lineHeight+15))))  downArrowTouched = true;
			}
		}

		// A new press, or one still waiting from an earlier frame, takes a fresh drag anchor once
		// the pointer is inside the box; release drops the request.
		if(host.pointerHeld && host.previousPointerDown == false) anchorPending = true;
		if(host.pointerHeld == false && host.previousPointerDown == true) anchorPending = false;

		if
		(
			(host.pointerHeld)																	&&
			(host.pointerX > bounds[0]) 			 && (host.pointerX < bounds[0]+bounds[2])	&&
			(host.pointerY > bounds[1]) 			 && (host.pointerY < bounds[1]+bounds[3])
		)
		{
			if(host.pointerHeld && (host.previousPointerDown == false || anchorPending == true))
			{
				dragStartY = host.pointerY;
				anchorPending   = false;
			}

			if(host.pointerHeld && host.previousPointerDown)
			{
				// Drags move only in whole steps: with a step of 4, pulling up 10 px gives 10 / 4
				// = 2 steps, 8 px of offset, and the anchor moves to the current pointer.
				int delta = (dragStartY-host.pointerY);

				if((delta > scrollState[3]) || (delta < -scrollState[3]))
				{
					delta         = delta/scrollState[3];
					dragStartY    = host.pointerY;

					scrollState[4] += (delta * scrollState[3]);
					// At the bottom no further downward offset is allowed, and a full pitch of
					// offset rolls into the next line, or the previous one going up.
					if((lineMetrics[2]+lineMetrics[1] == lines.length) && scrollState[4] > 0) scrollState[4] = 0;
					if(scrollState[4] > lineMetrics[0])
					{
						scrollState[4] = 0;
						++lineMetrics[2];
					}
					if(lineMetrics[2] == 0 && scrollState[4] < 0) scrollState[4] = 0;
					if(scrollState[4] < -lineMetrics[0])
					{
						scrollState[4] = 0;
						lineMetrics[2]  --;
						System.out.println("ggg labelLine[2] " + lineMetrics[2]);
					}

					// Clamp so the first line keeps a full page below it and never drops below 0.
					if(lineMetrics[2] + lineMetrics[1] >= lines.length)
						lineMetrics[2] = lines.length - lineMetrics[1];
					if(lineMetrics[2] < 0) lineMetrics[2] = 0;
				}

			}
		}

		switch(mode)
		{
			case MODE_DEFAULT:
			{
				// Up or fire scrolls up one step, and at the top the clamp undoes the decrement so
				// the block stays put; down or left scrolls the other way.
				if(host.keyUp || host.keyFire || upArrowTouched)
				{
					scrollState[4] -= scrollState[3];
					if(scrollState[4] < -lineMetrics[0] || lineMetrics[2] == 0)
					{
						scrollState[4] = 0;
						lineMetrics[2]  --;
					}
					if(lineMetrics[2] < 0) lineMetrics[2] = 0;
				}
				else
				if(host.keyDown || host.keyLeft || downArrowTouched)
				{
					scrollState[4] += scrollState[3];
					if(scrollState[4] > lineMetrics[0] || lineMetrics[2]+lineMetrics[1] == lines.length)
					{
						scrollState[4] = 0;
						++lineMetrics[2];
					}
					if(lineMetrics[2] + lineMetrics[1] >= lines.length)
						lineMetrics[2] = lines.length - lineMetrics[1];
					lineMetrics[2] = (lineMetrics[2] < 0) ? 0 : lineMetrics[2];
				}
			}	
			break;

			case MODE_FLOW:
			{
					// update phase
				if(params[4]++ > 0)
				{
					params[4] = 0;
					if(flags[2] == true)
					{
						scrollState[4] += scrollState[3];
						// scrolling, but at end
						if(scrollState[4] > lineMetrics[0] || lineMetrics[2]+lineMetrics[1] == lines.length)
						{
							scrollState[4] = 0;
							++lineMetrics[2];
						}
						// The direction flips only when the first line passes the last full page,
						// after clamping back to it.
						if(lineMetrics[2] + lineMetrics[1] > lines.length)
						{
							lineMetrics[2] = lines.length - lineMetrics[1];
							flags[2] = false;
							params[4] = -12;
						}
						lineMetrics[2] = (lineMetrics[2] < 0) ? 0 : lineMetrics[2];
					}
					else
					{
						scrollState[4] -= scrollState[3];
						// out of scroll, at beginning
						if(scrollState[4] < -lineMetrics[0] || lineMetrics[2] == 0)
						{
							scrollState[4] = 0;
							lineMetrics[2]  --;
						}
						// off beginning, scroll forward again after a pause
						if(lineMetrics[2] < 0)
						{
							lineMetrics[2] = 0;
							flags[2] = true;
							params[4] = -12;
						}
					}
				}
			}
			break;

			case MODE_PAGE:
			{
				// Page mode runs forward, and each finished line also bumps params[4], which
				// counts lines advanced.
				if(flags[2] == true)
				{
					scrollState[4] += scrollState[3];
					if(scrollState[4] > lineMetrics[0])
					{
						scrollState[4] = 0;
						// time to scroll content.... after waiting showing bottom page
						++lineMetrics[2];
						// also wait for each new line at the top while waiting
						++params[4];
					}
					if(lineMetrics[2]+lineMetrics[1] >= lines.length)
					{
						// Once at the bottom and params[4] exceeds the lines needed to get there,
						// extraLines grows by one at each pitch boundary, so paint drops lines off
						// the top.
						lineMetrics[2] = lines.length - lineMetrics[1];
						// got to bottom screen waited
						if(scrollState[4] == 0 && params[4] > lines.length - lineMetrics[1]) extraLines ++;
						if(extraLines >= lineMetrics[1])
						{
							// is it time for new start pos?
							lineMetrics[2] = -(extraLines);
							flags[2] = false;
							params[4] = lineMetrics[1]+1;
						}
					}
					// never < 0 but at the restart, whose negative index the wrap back counts up
					lineMetrics[2] = (lineMetrics[2] < 0 && flags[2]) ? 0 : lineMetrics[2];
				} 
				else
				{
					scrollState[4] += scrollState[3];
					if(scrollState[4] > lineMetrics[0])
					{
						scrollState[4] = 0;
						--extraLines;
						++lineMetrics[2];
					}
					if(extraLines <= 0)
					{
						extraLines = 0;
						flags[2] = true;
					}
				}
			}
			break;
		}
	}

	/**
	 * With top true, returns the block's top y, raised half a line when not all lines fit;
	 * otherwise returns a height, using a pitch two pixels larger when not all lines fit.
	 */
	public int getPosition(boolean top)
	{
		if(top == true)
		{
			if(lineMetrics[1] < lines.length)
				return lineMetrics[3] - (lineHeight>>1);
			return lineMetrics[3];
		}
		else
		if(lineMetrics[1] < lines.length)
			return lineMetrics[1] * (lineMetrics[0]+2);
		return lineMetrics[1] * lineMetrics[0] - padding;
	}

	public void paint(Graphics g)
	{
		if(flags[3] == true) return;

		String text = ""; int offset = 0; int w = 0;

		// ----------- single one
		if(flags[1] == false)
		{
			if(lineWidths[0] > bounds[2])
			{
				// A line still entering from the right has a positive offset and gets less width,
				// and the W width is held back as a margin.
				w = ((scrollState[0] > 0) ? bounds[2]-scrollState[0] : bounds[2]) - params[0];
				// findClipStart gives the x shift of the first visible part and clipText the part
				// itself, both for the same offset and width.
				offset = host.findClipStart(lines[0], scrollState[0], params[2], params[1], w);
				text   = host.clipText(lines[0], scrollState[0], params[2], params[1], w);
			}
			else text = lines[0];

			host.drawText(g, text, lineX[0]+offset, bounds[1], params[2], params[1], 0,0);
			return;
		}

		// ------------- block
		switch(mode)
		{
			case MODE_DEFAULT:
			{
				// Arrows blink, shown in 4 of every 8 frames: up while lines are hidden above,
				// down while lines are hidden below.
				if(lineMetrics[2] > 0 && (host.frameCount & 7) > 3)
					host.drawText(g, "{", bounds[0] + ((bounds[2] - host.measureText("{", params[2],(params[1] <= 4))) >> 1), lineMetrics[3] - (lineHeight), 0, params[1], 0,0);
				if(lineMetrics[2] + lineMetrics[1] < lines.length && (host.frameCount & 7)> 3)
					host.drawText(g, "}", bounds[0] + ((bounds[2] - host.measureText("{", params[2],(params[1] <= 4))) >> 1), lineMetrics[3] + (lineMetrics[1] * lineMetrics[0] - (padding)), 0, params[1], 0,0); 

			}
			// Default mode has no break and continues here to draw its lines.
			case MODE_FLOW:
			{
					// stops of creeping page scroll
				int start = (scrollState[4] > 0) ? 1 : 0;
				int end   = (scrollState[4] < 0) ? lineMetrics[1] - 1: lineMetrics[1];

				for(int i = start; i < end; ++i)
				{
					int l = lineMetrics[2]+i;
					host.drawText(g, lines[l], lineX[l], lineMetrics[3] + (i * lineMetrics[0]) - scrollState[4], params[2], params[1], 0,0);
				}
			}
			break;

			case MODE_PAGE:
				// Draws the visible count less extraLines, starting extraLines past the first
				// index; while returning, rows are shifted down by extraLines pitches, and every
				// row sits one lineHeight lower.
				for(int i = 0; i < lineMetrics[1]-extraLines; ++i)
				{
					int l = lineMetrics[2]+extraLines+i;
					host.drawText(g, lines[l],   lineX[l], lineMetrics[3] + i * lineMetrics[0] - scrollState[4] + ((flags[2] == false) ? extraLines * lineMetrics[0]: 0)+lineHeight, params[2], params[1], 0,0);
				}
			break;
		}
	}
}
