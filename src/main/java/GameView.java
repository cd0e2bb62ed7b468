/*
 * Draws the bottom panel, list menus, text boxes and record screens, and runs the timed map
 * effects of a tile-based game, all through one shared GameState. Units live in parallel arrays
 * (unitX, unitY, unitKinds, unitHealth, cellFlags) indexed 0 to 511, and each effect claims units
 * into a small fixed table: three slots, ten target entries, one pending cell, four throw sprites,
 * and shake and special target lists. advanceState builds these tables over three stage steps and
 * resetAll frees them, so the table methods need that setup first. tick runs the timed steps about
 * every 500 of delta, advanceAnimations steps sprite frames on every call, and drawFrame paints
 * the map layer. Bits of cellFlags record which table holds a unit, and tryAttach and tryAssign
 * test them so a unit is never in a slot and a target entry at once.
 */
import javax.microedition.lcdui.Graphics;

public class GameView {
	private static GameView instance;
	
	private GameState state;
	private GameView(GameState state) { this.state = state; }
	/**
	 * Returns the one shared instance. The state argument is used only on the first call, and
	 * later calls keep the GameState given then.
	 */
	public static GameView getInstance(GameState state) {
		if (null == instance) {
			instance = new GameView(state);
		}
		return instance;
		}
	public void drawPanel()
	{
		// Each draw method first resets the clip to the whole screen, because drawFrame narrows it
		// to the play area and does not restore it.
		state.renderer.setClip( 0,0, state.screenWidth, state.screenHeight );
		int panelWidth = Math.max( state.screenWidth, 128 );
		// Panel width is three quarters of the screen (at least 96 px) plus the bar height: width
		// 240 gives 180 + lineHeight().
		panelWidth = panelWidth*3/4+state.lineHeight();
		// Scene 0 with vars[111] at 0 gets the short 60 px panel. Its top is at height-77,
		// half-way down the usual 120 px panel that starts at height-137 (13+120+4 above the
		// bottom).
		if( 0 == state.sceneId && 0 == state.vars[111] )
		{
			state.renderer.setColor( 0xFEEA29 );
			state.renderer.setPenColor( 0xFEEA29 );
			// The fill is inset 2 px from the frame on each side, so it is panelWidth-4 wide and
			// covers 56 of the 60 px height.
			state.renderer.fillRect( (state.screenWidth-panelWidth)/2+2, state.screenHeight-13-120-4+60+2, panelWidth-4, 56 );
			state.drawFrame((state.screenWidth-panelWidth)/2, state.screenHeight-13-120-4+60, panelWidth, 60);
			}
		else {
			// In demo mode, text 412 is centred at the top of the screen, half a line down, unless
			// vars[146] is 9.
			if( state.host.demoMode && 9 != state.vars[146]) {
				state.drawText(state.host.getText(412), state.screenWidth >> 1, state.lineHeight() >> 1, 17);
			}
			// The full panel is filled 2 px inside its frame, covering 116 of its 120 px height.
			state.renderer.setColor( 0xE3DE74 );
			state.renderer.fillRect( (state.screenWidth-panelWidth)/2+2, state.screenHeight-13-120-4+2, panelWidth-4, 116 );
			state.drawFrame((state.screenWidth-panelWidth)/2, state.screenHeight-13-120-4, panelWidth, 120);
			
			// flags[11] is set by drawHeader and cleared by drawTextBox; while it is set, a
			// divider is drawn 22 px below the panel top.
			if( state.flags[ 11 ] ) {
				state.renderer.setColor( 0x5E6679 );
				state.renderer.drawLine( (state.screenWidth-panelWidth)/2, state.screenHeight-13-120-4+22, (state.screenWidth-panelWidth)/2+panelWidth-2, state.screenHeight-13-120-4+22 );
				}
			}
		if( state.flags[5] )
		{
			// sprites[74] mirrors sprites[40] only while flags[5] is set. drawCornerLabel sets the flag
			// and drawTextBox clears it in three cases.
			state.sprites[ 74 ] = state.sprites[ 40 ];
			}
		else
		{
			state.sprites[ 74 ] = null;
			}
		if( true == state.flags[25] ) 
		{
			// With flags[25] set, the frame is drawn only when vars[146] is 20 or 15.
			if( 20 != state.vars[146] && 15 != state.vars[146] ) return;
			
			}

		// Ends by calling GameController's drawFrame. The flags[25] test above is the only early
		// return.
		GameController.getInstance(state).drawFrame();
		}
	/**
	 * Draws the panel title: either an icon picked from the current script or the wrapped text
	 * whose id is cell[2]. Setting flags[11] makes the next drawPanel add the divider line under
	 * the title.
	 */
	public void drawHeader( short[] cell )
	{
		state.flags[ 11 ] = true;
		state.renderer.setClip( 0,0, state.screenWidth, state.screenHeight );
		// headerIndex keeps the text id even when the icon branch is taken and nothing is drawn
		// from it here.
		state.headerIndex = cell[ 2 ];
		int boxWidth = Math.max( state.screenWidth, 128 );
		// Here the bar height is subtracted: width 240 gives 180 - lineHeight().
		boxWidth = boxWidth*3/4-state.lineHeight();
		if( state.vars[111] == 10 || (7 == state.sceneId && 1 == state.vars[111]) ) 
		{
			// The row of currentScript at index vars[95] is read like a cell. Its [1] picks an
			// entry, and entries are three shorts from offset 4, so entry 2 reads its icon id at
			// [10]. icons holds four values per icon and [id*4+1] is used, so icon 5 reads
			// icons[21].
			short[] activeCell = state.currentScript[ state.vars[ 95 ] ];
			short entry = activeCell[ 1 ];
			short iconId = activeCell[ 4 + entry*3 ];
			state.drawIconAt( state.icons[ (iconId << 2) + 1 ], 0, -1, state.screenWidth >> 1, state.screenHeight-13-120+6, Graphics.TOP | Graphics.HCENTER );
			}
		else if ((false == state.flags[25]) || ((0 < state.vars[17]) && (9 == state.vars[146])))
		{
			// Wraps text headerIndex starting 6 px below the panel top, passing boxWidth and 66 as
			// the box size arguments and 0 where drawTextBox passes vars[143].
			state.drawWrappedText(state.headerIndex, (state.screenWidth-boxWidth)/2, state.screenHeight-13-120-4+6, boxWidth, 66, 0, Graphics.TOP | Graphics.HCENTER);
            }
		}
	/**
	 * Draws a vertical list of up to vars[10] text rows in the panel, 20 px apart, with arrows
	 * beside the first row, and calls stepEntry on cell once for each row. It leaves row positions
	 * in vars[200] and vars[204] for drawLevelList. It ends with text 291 in the bottom-right
	 * corner and, when flags[24] is set, a red progress bar.
	 */
	public void drawItemList( short[] cell )
	{
		state.renderer.setClip( 0,0, state.screenWidth, state.screenHeight );
		int arrowX, arrowY;
		// nextArrowOffset gives one shift value for both arrows. It is added to the right arrow's
		// x and subtracted from the left arrow's x, so the two arrows move apart and together.
		int arrowShift = GameEngine.getInstance(state).nextArrowOffset();
		
		int y = 0, offset = 0;
		// vars[200] starts at the first row's baseline, height-95, which is 42 px below the panel
		// top.
		state.vars[ 200 ] = state.screenHeight-13-120-4+44-2;
		// These three scene cases override the row count in vars[10] before layout, so the offset
		// computed below uses the forced value.
		if( state.sceneId == 2 && state.vars[111] == 1 && (( state.syncedModeB == 0 && state.syncedModeA == 1 ) || state.syncedModeA ==0 ))
		{
			state.vars[ 10 ] = 1;
			}
		if( state.sceneId == 5 && state.vars[111] == 1 && state.shotCount < 2 )
		{
			state.vars[ 10 ] = 1;
			}
		if( state.sceneId == 0 && state.vars[111] == 2 )
		{
			state.vars[ 10 ] = 5;
			}
		// Short lists are pushed down by offset = (3-vars[10])/2*20. One row gives 20 px, but two
		// rows give 0 because 1/2 truncates to 0.
		if( state.vars[ 10 ] < 3 )
		{
			offset = 3 - state.vars[ 10 ];
			offset /= 2;
			offset *= 20;
			}
		// vars[204] is the list's y plus vars[129] rows of 20 px; drawLevelList draws its left
		// arrow at this y.
		state.vars[ 204 ] = state.screenHeight - 13 -120 -4 +44 -2 +state.vars[129]*20 +offset;
		
		int i = 0;
		// With offset 0, rows land at height-95, -75, -55 and -35, so at most four rows are drawn.
		// The test before a fifth row sees height-35 and breaks.
		for( ; i < state.vars[10]; ++i )
		{
			// The bound is tested before vars[200] moves to this row, so it compares the
			// previous row's y. The loop stops once a row has reached height-43.
			if( state.vars[200] < state.screenHeight - 13 -120 -4 +120-26 )
			{
				
			}
			else
			{
				break;
			}
			
			state.vars[200] = state.screenHeight - 13 -120 -4 +44 -2 +y +offset;
			// Entries are three shorts long from offset 2, and cell[1] selects one: entry 2
			// reads cell[8].
			state.vars[83] = cell[ cell[ 1 ]*3+2 ];
			// halfWidth is half the width of the row text. The right arrow's right edge and the
			// left arrow's left edge sit 13 px plus arrowShift beyond the text's ends.
			int halfWidth = state.textWidth(state.vars[83]) / 2;
			// Only the first row gets arrows. Both arrows have their top edge 10 px above that
			// row's baseline.
			if( i == 0 )
			{
				arrowX = state.screenWidth/2 + 13 + arrowShift + halfWidth;
				arrowY = state.vars[200] - 10;
				state.renderer.drawAnchored(state.sprites[8], arrowX, arrowY, Graphics.TOP | Graphics.RIGHT);
				}
			
			if( i == 0 )
			{
				arrowX = state.screenWidth/2 - 13 - arrowShift - halfWidth;
				arrowY = state.vars[200] - 10;
				state.renderer.drawAnchored(state.sprites[5], arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
				}
			// Texts 297 and 264 are centred 5 px left of the middle and all others on it, with the
			// row's bottom on vars[200].
			if(state.vars[83]==297||state.vars[83]==264) {
				state.drawTextById(state.vars[83], state.screenWidth/2-5, state.vars[200], Graphics.BOTTOM | Graphics.HCENTER);
				} else {
                state.drawTextById(state.vars[83], state.screenWidth/2, state.vars[200], Graphics.BOTTOM | Graphics.HCENTER);}
			y += 20;
			// These conditions match the ones that force vars[10] to 1 above; in those cases
			// stepEntry is not called for the row. Keep the two places in step.
			if( state.sceneId == 2 && state.vars[111] == 1 && (( state.syncedModeB == 0 && state.syncedModeA == 1 ) || state.syncedModeA ==0 ))
				{
				}
			else if( state.sceneId == 5 && state.vars[111] == 1 && state.shotCount < 2 )
				{
				}
			else
			{
				ActionHandler2.getInstance(state).stepEntry( cell, 1, 0 );
				}
			if( state.sceneId == 0 && state.vars[111] == 2 )
			{
				// Entries with cell[1] equal to 1 or 4 take a second stepEntry call and count as
				// two of the five rows.
				if( cell[ 1 ] == 1 || cell[ 1 ] == 4 )
				{
					++i;
					ActionHandler2.getInstance(state).stepEntry( cell, 1, 0 );
					}
				}
			}
		// Rows cut off by the break still get one stepEntry call each, so stepEntry is called
		// vars[10] times in all.
		for( ; i < state.vars[10]; ++i )
		{
			ActionHandler2.getInstance(state).stepEntry( cell, 1, 0 );
			}
		
		// vars[36] holds the id of the bottom-right text: 291 here and in drawLevelList, 294, 1003
		// or 291 in drawTextBox, and -1 after drawRecords.
		state.vars[36] = 291;
		state.drawTextById(state.vars[36], state.screenWidth, state.screenHeight -4, Graphics.BOTTOM | Graphics.RIGHT);
		// With flags[24] set, the same red bar is drawn here, in drawLevelList and in drawTextBox,
		// just above the panel top.
		if( state.flags[ 24 ] )
		{
			state.renderer.setClip( 0,0, state.screenWidth, state.screenHeight );
			state.renderer.setColor(0x00FF0000);
			state.renderer.setPenColor(0x00FF0000);
			// The outline is a box from x width/6 to width*2/3+width/6 (40 to 200 at width 240),
			// between 10 and 5 px above the panel top at height-137.
			state.renderer.drawLine( state.screenWidth/6,state.screenHeight-13-120-4-10, state.screenWidth*2/3+state.screenWidth/6,state.screenHeight-13-120-4-10 );
			state.renderer.drawLine( state.screenWidth/6,state.screenHeight-13-120-4-5, state.screenWidth*2/3+state.screenWidth/6,state.screenHeight-13-120-4-5 );
			state.renderer.drawLine( state.screenWidth/6,state.screenHeight-13-120-4-10, state.screenWidth/6,state.screenHeight-13-120-4-5 );
			state.renderer.drawLine( state.screenWidth*2/3+state.screenWidth/6,state.screenHeight-13-120-4-10, state.screenWidth*2/3+state.screenWidth/6,state.screenHeight-13-120-4-5 );
			// The bar starts at width/6 and is vars[110] percent of width*2/3 long: width 240
			// gives x 40 and 80 px at 50.
			state.renderer.fillRect( state.screenWidth/6, state.screenHeight-13-120-4-10, (state.screenWidth*2/3*state.vars[ 110 ])/100, 5 );
			}
		}
	/**
	 * Draws the level list. It works like drawItemList but limits rows to vars[142], shows a
	 * number beside each nonzero entry, and calls stepLevelEntry instead of stepEntry. The left
	 * arrow's height comes from vars[204], which drawItemList computes.
	 */
	public void drawLevelList( short[] cell )
	{
		state.renderer.setClip( 0,0, state.screenWidth, state.screenHeight );
		int arrowX, arrowY;
		int arrowShift = GameEngine.getInstance(state).nextArrowOffset();
		int boxWidth = Math.max( state.screenWidth, 128 );
		boxWidth = boxWidth*3/4 - state.lineHeight();

		int  y = 0, offset = 0;
		state.vars[ 200 ] = state.screenHeight - 13 -120 -4 +44 -2;
		// columnCount is how many 20 px columns fit: boxWidth 160 gives columnCount 7, and 3 entries then get
		// (7-3)/4*20 = 20 px of offset.
		int columnCount = (boxWidth-4)/20;
		if( columnCount > state.vars[10] )
			offset = (columnCount-state.vars[10])/4*20;
		int i = 0;
		for( ; i < state.vars[10]; ++i )
		{
			if( state.vars[200] < state.screenHeight - 13 -120 -4 +120-26 )
			{
				
			}
			else
			{
				break;
			}
			// At most vars[142] rows are drawn, or one more when syncedModeA is 1 and syncedModeB is 0.
			if( i < state.vars[142] || (i == state.vars[142] && state.syncedModeA == 1 && state.syncedModeB == 0) )
			{

			}
			else
			{
				break;
			}
			
			state.vars[200] = state.screenHeight - 13 -120 -4 +44 -2 +y +offset;
			state.vars[83] = cell[ cell[ 1 ]*3+2 ];

			// Arrows are skipped only in this single combination: one layer, mode 5, vars[111]
			// 1, first entry, shotCount at most 1.
			if( state.currentScript.length != 1 || state.sceneId != 5 || state.vars[111] != 1 || cell[ 1 ] != 0 || state.shotCount > 1 )
			{
				int halfWidth = state.textWidth(state.vars[83]) / 2;
				// A nonzero entry also shows its number to the right, so halfWidth grows by 12 and
				// both arrows move 12 px further out.
				if( 0 != cell[ 1 ] )	halfWidth += 12;
				if ( i == 0) {
					arrowX = state.screenWidth / 2 + 13 + arrowShift + halfWidth;
					arrowY = state.vars[200] - 10;
					state.renderer.drawAnchored(state.sprites[8], arrowX, arrowY, Graphics.TOP | Graphics.RIGHT);
					}
				
				if ( i == 0) {
					arrowX = state.screenWidth/2 -13 -arrowShift -halfWidth;
					// Unlike the right arrow, the left arrow takes its y from vars[204], last set
					// by drawItemList, and not from this row's vars[200].
					arrowY = state.vars[204] -10;
					state.renderer.drawAnchored(state.sprites[5], arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
					}
				}
			if(state.vars[83] == 297 || state.vars[83] == 264) {
				state.drawTextById(state.vars[83], state.screenWidth / 2 - 8, state.vars[200], Graphics.BOTTOM | Graphics.HCENTER);
				}
			else {
                state.drawTextById(state.vars[83], state.screenWidth >> 1, state.vars[200], Graphics.BOTTOM | Graphics.HCENTER);
				}
			// numberWidth is the width of the text "83". The entry number is centred 15 px right
			// of (width+numberWidth)/2, which at width 240 is 15 px past 120 plus half that width.
			int numberWidth = state.textWidth( "" + 83 );
			// Entry 0 gets no number.
			if( 0 != cell[ 1 ] )
				state.drawNumber(cell[ 1 ], ((state.screenWidth+numberWidth) >> 1)+15, state.vars[200], Graphics.BOTTOM | Graphics.HCENTER);
			
			y += 20;
			ActionHandler2.getInstance(state).stepLevelEntry( cell, 1, 0 );
			}
		// stepLevelEntry is still called up to the same bound as the row limit above, even after an
		// early break.
		for( ; i < state.vars[142] || (i == state.vars[142] && state.syncedModeA == 1 && state.syncedModeB == 0); ++i )
		{
			ActionHandler2.getInstance(state).stepLevelEntry( cell, 1, 0 );
			}
		state.vars[36] = 291;
		state.drawTextById(state.vars[36], state.screenWidth, state.screenHeight -4, Graphics.BOTTOM | Graphics.RIGHT);
		if( state.flags[ 24 ] )
		{
			state.renderer.setClip( 0,0, state.screenWidth, state.screenHeight );
			state.renderer.setColor(0x00FF0000);
			state.renderer.setPenColor(0x00FF0000);
			state.renderer.drawLine( state.screenWidth/6,state.screenHeight-13-120-4-10, state.screenWidth*2/3+state.screenWidth/6,state.screenHeight-13-120-4-10 );
			state.renderer.drawLine( state.screenWidth/6,state.screenHeight-13-120-4-5, state.screenWidth*2/3+state.screenWidth/6,state.screenHeight-13-120-4-5 );
			state.renderer.drawLine( state.screenWidth/6,state.screenHeight-13-120-4-10, state.screenWidth/6,state.screenHeight-13-120-4-5 );
			state.renderer.drawLine( state.screenWidth*2/3+state.screenWidth/6,state.screenHeight-13-120-4-10, state.screenWidth*2/3+state.screenWidth/6,state.screenHeight-13-120-4-5 );
			state.renderer.fillRect( state.screenWidth/6, state.screenHeight-13-120-4-10, (state.screenWidth*2/3*state.vars[ 110 ])/100, 5 );
			}
		}
	/**
	 * Draws a scrolling text box: up and down arrows above and below the panel, the wrapped text,
	 * and a bottom-right label whose id depends on scene and action. vars[143] controls both
	 * arrows and is passed to drawWrappedText. Clearing flags[11] stops drawPanel from drawing the
	 * title divider.
	 */
	public void drawTextBox( short[] action )
	{
		state.flags[ 11 ] = false;
		state.renderer.setClip( 0,0, state.screenWidth, state.screenHeight );
		int arrowShift = GameEngine.getInstance(state).nextArrowOffset();
		// vars[200] is set to height-23, which is 6 px above the panel's bottom edge at height-17.
		state.vars[ 200 ] = state.screenHeight - 13 -120 -4 +120-6;
		
		// The up arrow is drawn unless vars[143] is 0; when it is missing, the whole screen is
		// invalidated instead.
		if( 0 != state.vars[143] ) // hide up
		{
			// The two arrows move in opposite directions by half the nextArrowOffset() value.
			state.renderer.drawAnchored( 
					state.sprites[20], 
					state.screenWidth/2 - state.sprites[20].width()/2, 
					state.screenHeight - 13 -120 -4 +2 -arrowShift/2, 
					Graphics.BOTTOM | Graphics.LEFT 
					);
			}
		else
		{
			GameEngine.getInstance(state).invalidate( 0, 0, state.screenWidth, state.screenHeight );
			}
		// The down arrow shows while vars[143] is below vars[43]-vars[25]; when it is
		// missing, the whole screen is invalidated instead.
		if( state.vars[143] < state.vars[43]-state.vars[25] )
		{
			// The down arrow's top sits at the panel's bottom edge, height-17, plus arrowShift/2.
			// Its x is computed from sprites[20]'s width, so both arrows share one column.
			state.renderer.drawAnchored( 
					state.sprites[9], 
					state.screenWidth/2 - state.sprites[20].width()/2, 
					state.screenHeight - 13 -120 -4 +120 +arrowShift/2, 
					Graphics.TOP | Graphics.LEFT 
					);
			}
		else
		{
			GameEngine.getInstance(state).invalidate( 0, 0, state.screenWidth, state.screenHeight );
			}
		
		// Text vars[193] is drawn at (vars[76], vars[77]+2), with vars[47] and vars[34] as the
		// size arguments and vars[143] passed through.
		state.drawWrappedText(state.vars[193], state.vars[76], state.vars[77]+2, state.vars[47], state.vars[34], state.vars[143], Graphics.TOP | Graphics.LEFT);

		// For these three scene and vars[111] pairs with action[1] 0, vars[191] becomes -1 and the
		// label stays 291. Clearing flags[5] makes the next drawPanel drop the sprites[74] copy.
		if( (state.sceneId == 3 && state.vars[111] == 1 && action[ 1 ] == 0) || (state.sceneId == 6 && state.vars[111] == 2 && action[ 1 ] == 0) || (state.sceneId == 8 && state.vars[111] == 2 && action[ 1 ] == 0) )
		{
			state.vars[191] = -1;
			state.vars[36] = 291;
			state.flags[ 5 ] = false;
			}
		else if( state.host.demoMode && 10 == action[0] )
		{
			// Demo mode with action[0] equal to 10 uses labels 1004 and 1003.
			state.vars[191] = 1004;
			state.vars[36] = 1003;
			}
		else
		{
			// Every other case uses 295 for vars[191] and 294 for vars[36]. Only vars[36] is drawn
			// here.
			state.vars[191] = 295;
			state.vars[36] = 294;
			}
		state.drawTextById(state.vars[36], state.screenWidth, state.screenHeight -4, Graphics.BOTTOM | Graphics.RIGHT);
		if( state.flags[ 24 ] )
		{
			state.renderer.setClip( 0,0, state.screenWidth, state.screenHeight );
			state.renderer.setColor(0x00FF0000);
			state.renderer.setPenColor(0x00FF0000);
			state.renderer.drawLine( state.screenWidth/6,state.screenHeight-13-120-4-10, state.screenWidth*2/3+state.screenWidth/6,state.screenHeight-13-120-4-10 );
			state.renderer.drawLine( state.screenWidth/6,state.screenHeight-13-120-4-5, state.screenWidth*2/3+state.screenWidth/6,state.screenHeight-13-120-4-5 );
			state.renderer.drawLine( state.screenWidth/6,state.screenHeight-13-120-4-10, state.screenWidth/6,state.screenHeight-13-120-4-5 );
			state.renderer.drawLine( state.screenWidth*2/3+state.screenWidth/6,state.screenHeight-13-120-4-10, state.screenWidth*2/3+state.screenWidth/6,state.screenHeight-13-120-4-5 );
			state.renderer.fillRect( state.screenWidth/6, state.screenHeight-13-120-4-10, (state.screenWidth*2/3*state.vars[ 110 ])/100, 5 );
	}
	}
	/**
	 * Draws the entry text cell[cell[1]*3+2] at the top-left corner. The x and y expressions
	 * reduce to 4 and 10 for any screen size.
	 */
	public void drawCornerLabel( short[] cell )
	{
		state.vars[ 83 ] = cell[ cell[ 1 ]*3+2 ];
		state.drawTextById(state.vars[83], (state.screenWidth - state.screenWidth) / 2 + 4, state.screenHeight - 15 - (state.screenHeight - 15) + 11 - 1, Graphics.VCENTER | Graphics.LEFT);
		state.flags[5] = true;
		
		
		}
	/**
	 * Draws a full-screen records table. It has a yellow framed panel down to height-15, dividers
	 * near the top and bottom, scroll arrows, and vars[108] rows numbered from vars[86]. Each row
	 * shows a dot, label text vars[83], its row number and scores[number-1].
	 */
	public void drawRecords( short[] cell )
	{
		int arrowShift = GameEngine.getInstance(state).nextArrowOffset();
		
		state.vars[ 83 ] = cell[ cell[ 1 ]*3+2 ];
		state.renderer.setClip( 0,0, state.screenWidth, state.screenHeight );
		state.renderer.setColor(0x00FEEA29);
		state.renderer.setPenColor(0x00FEEA29);
		// (width-width)/2 is 0, so the panel spans the full width, is filled 2 px inside the
		// frame, and stops 15 px above the bottom.
		state.renderer.fillRect( (state.screenWidth-state.screenWidth)/2+2, 2, state.screenWidth-4, state.screenHeight-15-4 );
			state.drawFrame((state.screenWidth-state.screenWidth)/2, 0, state.screenWidth, state.screenHeight -15);
		state.renderer.setColor(0x005E6679);
		state.renderer.setPenColor(0x005E6679);
		state.renderer.fillRect( (state.screenWidth-state.screenWidth)/2, 22, state.screenWidth-2, 2 );
		// The lower divider is at height-39-lineHeight()/2. At height 320 with a 16 px line, that
		// is y 273.
		state.renderer.fillRect( (state.screenWidth-state.screenWidth)/2, state.screenHeight-15-2-22-(state.lineHeight()>>1), state.screenWidth-2, 2 );
		// The up arrow is drawn for every vars[86] except 1.
		if( state.vars[86] == 1 )
			{
			}
		else
		{
			state.renderer.drawAnchored(state.sprites[20], state.screenWidth / 2 - state.sprites[20].width() / 2, 23 - arrowShift / 2, Graphics.BOTTOM | Graphics.LEFT);
			}
		// The down arrow shows while vars[86] < 11 - vars[108]; with 5 rows that means
		// vars[86] of 5 or less.
		if (state.vars[86] < (10 - state.vars[108] + 1))
		{
			state.renderer.drawAnchored( 
					state.sprites[9], 
					state.screenWidth/2 - state.sprites[20].width()/2, 
					state.screenHeight - 15 -2 -22 + arrowShift/2 +2 -(state.lineHeight()), 
					Graphics.TOP | Graphics.LEFT 
					);
			}
		else
		{
			}
		
		state.renderer.setColor( 0 );
		// Rows are 22 px apart, starting at y 23 plus half the up arrow's height. The first loop
		// draws a dot at x 8 on each row. The second draws the label at x 13, the number
		// vars[86]+i at x 53, and the score right-aligned at width-12.
		for( int i = 0; i < state.vars[ 108 ]; ++i )
		{
			state.drawText(".", (state.screenWidth - state.screenWidth) / 2 + 8, 22 + state.sprites[20].height()/2 + i*22 + 1, Graphics.TOP | Graphics.LEFT);
			}
		for( int i = 0; i < state.vars[ 108 ]; ++i )
		{
			state.drawTextById(state.vars[83], (state.screenWidth - state.screenWidth) / 2 + 8 + 5, 22 + state.sprites[20].height()/2 + i*22 + 1, Graphics.TOP | Graphics.LEFT);
			state.drawNumber(state.vars[86] + i, (state.screenWidth - state.screenWidth) / 2 + 8 + 45, 22 + state.sprites[20].height()/2 + i*22 + 1, Graphics.TOP | Graphics.LEFT);
			// scores is read from index vars[86]-1, so vars[86] counts from 1 and
			// vars[86]+vars[108]-2 must stay inside scores.
			state.drawNumber(state.scores[(state.vars[86]-1 + i)], state.screenWidth - 12, 22 + state.sprites[20].height()/2 + i*22 + 1, Graphics.TOP | Graphics.RIGHT);
			}

		state.vars[36] = -1;
		}
	/**
	 * Draws the label text of the current entry at (4, height-39). On the same line, right-aligned
	 * at width-12, it draws the sum of scores[0] to scores[9], kept in vars[148]. scores must hold
	 * at least ten values.
	 */
	public void drawScore( short[] cell )
	{
		state.vars[ 83 ] = cell[ cell[ 1 ]*3+2 ];
		state.drawTextById(state.vars[83], (state.screenWidth - state.screenWidth) / 2 + 4, state.screenHeight - 15 - 22 - 2, Graphics.TOP | Graphics.LEFT);
		
		state.vars[148] = 0;
		for( int i= 0; i < 10; ++i )
			{
			state.vars[148] += state.scores[ i ];
			}
		state.drawNumber(state.vars[148], state.screenWidth - 12, state.screenHeight - 15 - 22 - 2, Graphics.TOP | Graphics.RIGHT);
		}

	
	/**
	 * Calls tryExpand on every cell bordering the unit's footprint, chosen by the shape code
	 * kindTable[kind][0]. Code 0 is one cell with four neighbours, code 1 is one column two cells
	 * tall with six, and code 3 is two by two with eight. Any other code, 2 among them, expands to
	 * nothing.
	 */
	public void expandFrom(int index)
	{
		int x = state.unitX[index];
		int y = state.unitY[index];
		int kind = state.unitKinds[ index ];
		// unitKinds holds signed bytes, so adding 256 maps them to 0..255 before indexing
		// kindTable; a stored -56 becomes 200. The same mapping is used wherever kindTable is read
		// below.
		if( kind < 0 )	kind += 256;
		switch( state.kindTable[ kind ][ 0 ] )
		{
			case 0 : //1x1	
				tryExpand( x, y - 1 );	
				tryExpand( x, y + 1 );
				tryExpand( x - 1, y );	
				tryExpand( x + 1, y );
				break;

			case 1 : //1*2
				tryExpand( x, y - 1 );
				tryExpand( x, y + 2 );
				tryExpand( x - 1, y );
				tryExpand( x + 1, y );
				tryExpand( x - 1, y + 1 );
				tryExpand( x + 1, y + 1 );
				break;

			case 3 : // 2*2
				tryExpand( x, y - 1 );
				tryExpand( x, y + 2 );
				tryExpand( x + 1, y - 1 );
				tryExpand( x + 1, y + 2 );
				tryExpand( x - 1, y );
				tryExpand( x + 2, y );
				tryExpand( x - 1, y + 1 );
				tryExpand( x + 2, y + 1 );
				break;
			}
		}
	/**
	 * Gives the unit covering map cell (x, y) a free target entry through tryAssign. It returns
	 * without assigning when the cell is off the map, empty or a path tile, when unitRowAt returns
	 * -1, or when the budget in vars[16] is spent. Coordinates up to mapSize inclusive pass the
	 * bounds test.
	 */
	public void tryExpand(int x, int y)
	{
		if(x < 0 || y < 0)
			return;
		if(x > state.mapSize || y > state.mapSize)
			return;
		// vars[16] is a budget reset to 10 by the first tryAssign and lowered by each one; at 0
		// no further expansion happens.
		if( 0 == state.vars[16] )	
			return;

		short cellCode = ActionController.getInstance(state).getTile(x, y);
		if(cellCode==0)
			return;
		int originX = x, originY = y;
		// A negative tile code leads to an origin cell. Bit 1 of its negation moves the origin one
		// column left and bit 3 one row up, so code -10 (10 is binary 1010) gives origin (x-1,
		// y-1).
		if(cellCode < 0) {
			originX = x - ((-cellCode >> 1) & 0x1);
			originY = y - ((-cellCode >> 3) & 0x1);
			cellCode = ActionController.getInstance(state).getTile(x, y);
		}
		if(ActionController.getInstance(state).isPathTile(cellCode))
			return;
		
		if( ActionController.getInstance(state).unitRowAt(originX, originY)==-1 )
				return;
		// The first unit index whose origin is (originX, originY) is tried. Unlike tryAttachCell,
		// there is no health test here.
		for( int i = 0; i < 512; ++i )
		{
			if( state.unitX[ i ] == originX && state.unitY[ i ] == originY )
			{
				tryAssign( i );
				return;
				}
			}
		}
		
	/**
	 * Paints the sprite of each of the ten target entries that holds a unit, at that unit's cell.
	 * flags[9] is set only for the length of each paint call.
	 */
	public void drawTargets() {
		for( byte i= 0; i < 10; ++i )
			{
			int unit = state.targetUnit[i];
			if( unit == -1 )	continue;
			
			state.flags[ 9 ] = true;
			// Screen position is cell*24 plus the scroll offsets vars[139] and vars[138], plus
			// 24 for the top strip that drawFrame clips off. Cell (3, 2) with zero offsets paints
			// at (72, 72).
			state.targetSprites[ i ].paint(state.renderer, state.unitX[ unit ]*24+state.vars[ 139 ], state.unitY[ unit ]*24+state.vars[ 138 ] + 24);
			state.flags[ 9 ] = false;
			}
		}
	/**
	 * Stops both pending cell sprites, marks their areas for repaint, and sets the cell back to
	 * (-1, -1) with both timers at 0. Nothing happens when no cell is pending.
	 */
	public void clearPendingCell()
	{
		if(state.pendingCell[0] == -1)
			return;
		
		// Each invalidate call in this class takes a sprite's clip rectangle with 24 subtracted
		// from its y. That is the same 24 px strip that paint positions add.
		short[] r = state.pendingCellSprite.getClipRect();
		state.pendingCellSprite.stop();
		GameEngine.getInstance(state).invalidate(r[0], r[1]-24, r[2],r[3]);
		
		r = state.pendingCellEffect.getClipRect();
		state.pendingCellEffect.stop();
		GameEngine.getInstance(state).invalidate(r[0], r[1]-24, r[2],r[3]);
		
		state.pendingCell[0] = -1;
		state.pendingCell[1] = -1;
		state.pendingCellTimer = 0;
		state.effectTimer = 0;
		}
	/**
	 * Loads two sprites from sprite set 2: index 18 for pendingCellSprite and index 9 for
	 * pendingCellEffect. It then sets up an empty pending cell with both timers at 0.
	 */
	public void initPendingCell()
	{
		state.pendingCellSprite = null;
		state.pendingCellSprite = state.spriteLoader.load(2, state.spriteFlags, state.spriteData);
		state.pendingCellSprite.setIndex(18);
		
		state.pendingCellEffect = null;
		state.pendingCellEffect = state.spriteLoader.load(2, state.spriteFlags, state.spriteData);
		state.pendingCellEffect.setIndex(9);

		// pendingCell is rebuilt here with -1 meaning no cell. releasePendingCell leaves it null, so
		// tryTakePathCell, updateEffects, updateTimers, clearPendingCell and drawPendingCell need initPendingCell
		// to have run first.
		state.pendingCell = null;
		state.pendingCell = new byte[2];
		state.pendingCell[0] = -1;
		state.pendingCell[1] = -1;
		state.pendingCellTimer = 0;
		state.effectTimer = 0;
		}
	public void releasePendingCell()
	{
		state.pendingCellSprite = null;
		state.pendingCellEffect = null;

		state.pendingCell = null;
		state.pendingCellTimer = 0;
		state.effectTimer = 0;
		}
	
	/**
	 * Picks units at random until one can take a bordering path tile as the pending cell. Returns
	 * false at once while vars[224] is 0 or below.
	 */
	public boolean tryAutoAttack() // 자동공격처리
	{
		if( state.vars[ 224 ] <= 0 )
			return false;
		int last = findLastOccupied();
		int count = -1;
		boolean taken = false;
		// Tries units at random with repetition, at most last+1 times, so some units may never
		// be tried. With no units last is -1 and the loop does not run.
		while( false == taken && count < last )
		{
			int unit = randomInRange( 0, last );
			taken = tryTakePathCell( unit );
			count += 1;
			}
		return taken;
		}
	/**
	 * Makes the first path tile next to unit which, checked up, down, left then right, the pending
	 * cell. It starts the cell's sprite with a 20-step timer and plays sound 6015. The unit is
	 * refused when it has no bordering path tile, when its kindTable[kind][10] is zero, or when a
	 * cell is already pending.
	 */
	public boolean tryTakePathCell(int which) // 자동공격처리
	{
		int kind = state.unitKinds[ which ];
		if( kind < 0 )	kind += 256;
		// The raw byte is tested here, so an empty kind 0 is refused, and so is any kind stored as
		// a negative byte (128 and up after adding 256).
		if(state.unitKinds[which]<1)
			return false;
		if( 0 == state.kindTable[ kind ][ 10 ] )
			return false;
		// Only one pending cell may exist; no other cell is taken until clearPendingCell resets it.
		if( state.pendingCell[0] != -1 )
			return false;
		
		int x = state.unitX[which];
		int y = state.unitY[which];
		if(isPassable(x,y-1))
			y = y-1;
		else if(isPassable(x,y+1))
			y = y+1;
		else if(isPassable(x-1,y))
			x = x-1;
		else if(isPassable(x+1,y))
			x = x+1;
		else
			return false;

		// pendingCell stores bytes, which hold coordinates only up to 127.
		state.pendingCell[0] = (byte)x;
		state.pendingCell[1] = (byte)y;
		state.pendingCellSprite.play();
		state.pendingCellTimer = 20;
		
		GameController.getInstance(state).playSound(6015);
		return true;
		}
		/**
		 * Starts the effect phase on the pending cell, if there is one. When flags[74] is set, it
		 * also moves one from vars[102] to vars[107].
		 */
		public boolean triggerPendingCell()
	{
		byte x = state.pendingCell[0];
		byte y = state.pendingCell[1];
		if( x == -1 )
			return false;
		
		// Starts the effect phase. While effectTimer is above 0, updateTimers counts it instead of
		// pendingCellTimer and releases the cell when it reaches 0.
		state.pendingCellEffect.play();
		state.effectTimer = 20;
		if (state.flags[74])
		{
			state.vars[102]--;
			state.vars[107]++;
		}
		return true;
		}
	/**
	 * Advances the pending cell sprite, and the effect sprite while effectTimer is above 0. Each
	 * sprite whose frame changed is invalidated.
	 */
	public int updateEffects(int delta)
	{
		// Always returns 0, so it never makes advanceAnimations report activity.
		if( state.pendingCell[0] != -1 )
		{
			if( state.pendingCellSprite.advance(delta) )
			{
				short[] r = state.pendingCellSprite.getClipRect();
				GameEngine.getInstance(state).invalidate(r[0],r[1]-24, r[2], r[3]);
			}
					
			if( state.effectTimer > 0 )
			{
				if( state.pendingCellEffect.advance(delta) )
				{
					short[] r = state.pendingCellEffect.getClipRect();
					GameEngine.getInstance(state).invalidate(r[0],r[1]-24, r[2], r[3]);
					}
				}
			}
		return 0;
		}
	/**
	 * Runs one timed step for the pending cell, called from tick. Before the effect phase it
	 * counts pendingCellTimer down from 20; during the effect phase it counts effectTimer instead.
	 */
	public void updateTimers()
	{
		if(state.pendingCell[0] != -1 ) {
			if(state.effectTimer <= 0 )	{
				state.pendingCellTimer--;
				// At 16, four steps after the cell was taken, the cell becomes the target,
				// selection and placing are cancelled, and event 138 is queued and shown.
				if( state.pendingCellTimer == 16 ) {
					setTarget(state.pendingCell[0], state.pendingCell[1]);
					ActionController.getInstance(state).clearSelection();
					ActionController.getInstance(state).cancelPlacing();
					
					state.queueEvent(2, 138, 0, 1 );
					state.showNextMessage();
					}
					
				// At 0, twenty steps in, the four cells bordering the pending cell try for slots
				// through tryAttachCell, and then the pending cell is cleared.
				if( state.pendingCellTimer <= 0 ) {
					byte x = state.pendingCell[0];
					byte y = state.pendingCell[1];
					tryAttachCell(x, y-1);
					tryAttachCell(x, y+1);
					tryAttachCell(x-1, y);
					tryAttachCell(x+1, y);
					//Target Release
					clearPendingCell();
					GameEngine.getInstance(state).requestRedraw();
					}
				}
			else {
				state.effectTimer--;
				// When the effect countdown reaches 0, the cell is cleared, vars[102] rises by one
				// and vars[107] falls by one.
				if(state.effectTimer <= 0) {
					clearPendingCell();
					GameEngine.getInstance(state).requestRedraw();
					state.vars[102]++;
					state.vars[107]--;
					}
				}
			}
		}
	/**
	 * Paints the pending cell sprite at the cell's screen position, computed as in drawTargets.
	 * While effectTimer is above 0, the effect sprite is painted over it.
	 */
	public void drawPendingCell()
	{
		byte x = state.pendingCell[0];
		byte y = state.pendingCell[1];
		if( x == -1 )	return;

		// flags[17] is raised only while the pending cell sprite paints.
		state.flags[ 17 ] = true;
		Sprite s = state.pendingCellSprite;
		s.paint(state.renderer, x*24+state.vars[139], y*24+state.vars[138] + 24);
		state.flags[ 17 ] = false;
		if( state.effectTimer > 0 )
		{
			s = state.pendingCellEffect;
			s.paint(state.renderer, x*24+state.vars[139], y*24+state.vars[138] + 24);
			}
		}
	
	/**
	 * Drops the projectile sprite and target list. vars[251] and vars[249] hold the sprite
	 * position and vars[188] the target count, all set to -1 here.
	 */
	public void resetProjectiles()
	{
		state.projectileTimer = 0;
		state.projectileSprite = null;
		state.vars[251] = -1;
		state.vars[249] = -1;
		state.projectileTargets = null;
		state.vars[188] = -1;
		}
	/**
	 * Loads the projectile sprite (index 12) and keeps its clip rectangle in projectileRect, whose
	 * width and height bound the random positions in updateProjectiles. The timer starts at 0, so
	 * no projectile runs until projectileTimer is raised.
	 */
	public void initProjectiles()
	{
		state.projectileTimer = 0;
		state.projectileSprite = null;
		state.projectileSprite = state.spriteLoader.load(2, state.spriteFlags, state.spriteData);
		state.projectileSprite.setIndex(12);
		state.projectileRect = state.projectileSprite.getClipRect();

		state.vars[251] = -1;
		state.vars[249] = -1;
		// Holds unit indices, with -1 for empty; vars[188] is how many leading entries
		// updateProjectiles scans.
		state.projectileTargets = new int[ 96 ];
		for( int i = 0; i < 96; ++i )	state.projectileTargets[ i ] = -1;
		state.vars[188] = 0;
		}
	/**
	 * While projectileTimer is above 0, each finished sprite run lowers the timer by one and
	 * restarts the sprite at a random spot, with one pause for event 141 when the timer reaches 5.
	 * When the timer reaches 0, every listed target takes 125 damage. Returns 1 when a frame
	 * changed, a new run started or the pause began.
	 */
	public int updateProjectiles(int delta)
	{
		int entry = 0, unit=0;
		if( state.projectileTimer > 0 ) {
			if(state.projectileSprite.isActive() )	{
  				if( state.projectileSprite.advance(delta) ) {
					short[] r = state.projectileSprite.getClipRect();
					GameEngine.getInstance(state).invalidate(r[0],r[1]-24, r[2], r[3]);
					return 1;
					}
                } else {
				state.projectileTimer--;
				short[] r = state.projectileSprite.getClipRect();
				GameEngine.getInstance(state).invalidate(r[0],r[1]-24, r[2], r[3]);

				// The first time the timer reaches 5, the sprite is not restarted. Event 141 is
				// shown and flags[6] is set, which hides the sprite in drawProjectiles. The next
				// call lowers the timer to 4, clears flags[6] and restarts the sprite.
				if( 5 == state.projectileTimer )
				{
					if( !state.flags[ 6 ] )
					{
						state.queueEvent(2, 141, 2, 5 );
						state.showNextMessage();
						state.flags[ 6 ] = true;
						GameEngine.getInstance(state).requestRedraw();	// 리랜더
						return 1;
						}
					}
				if( state.projectileTimer > 0 ) {
					state.flags[ 6 ] = false;
					// x is picked in 0..width-w and y in 24..height-39-h, where w and h are
					// projectileRect[2] and [3], so the sprite stays in the play area. Width 240
					// with w 40 gives x in 0..200.
					state.vars[251] = randomInRange(0, state.screenWidth - state.projectileRect[2]);
					state.vars[249] = randomInRange(24, state.screenHeight - 24 - 15 - state.projectileRect[3]);
					state.projectileSprite.start(true);
					short[] r2 = state.projectileSprite.getClipRect();
					GameEngine.getInstance(state).invalidate(r2[0],r2[1]-24, r2[2], r2[3]);
					return 1;
					}
				else {
					// Only the first vars[188] entries are scanned, and kind 106 is skipped. A
					// unit is removed from the list and its cell cleared once its health falls
					// below 1, so health 125 drops to 0 and is cleared.
					while( entry < state.vars[188] )
					{
						unit = state.projectileTargets[entry];
						if( unit != -1 ) {
							int kind = state.unitKinds[unit];
							if( 106 == kind ) {
								entry++;
								continue ;
								}
							else {
								if( state.unitHealth[unit] > 0 )
									state.unitHealth[unit] -= 125;
								if( state.unitHealth[unit] < 1 )
								{
									state.projectileTargets[entry] = -1;
									ActionController.getInstance(state).clearCell( state.unitX[unit], state.unitY[unit] );
                                }
								}

							}
						entry++;
						}
					GameEngine.getInstance(state).requestRedraw();
					return 0;
					}
			}
		}
		return 0;
		}
	public void drawProjectiles() {
		if(state.projectileTimer > 0) {
			if( ! state.flags[ 6 ] ) 
			{
				state.projectileSprite.paint(state.renderer, state.vars[251], state.vars[249]);
				}
			}
		}
	public void resetShake()
	{
		state.shakeX = 0;
		state.shakeY = 0;
		
		state.shakeTargets = null;
		state.vars[155] = -1;
	}
	/**
	 * Sets the shake step to 3 px and clears the target list. vars[157] at -1 means no shake is
	 * running.
	 */
	public void initShake()
	{
		state.shakeX = 0;
		state.shakeY = 3;
		// Starts moving up when the first 3 px step down would already exceed vars[105].
		if( -state.vars[138]+(state.screenHeight - 24 -15)+state.shakeY > state.vars[105] )
			{
			state.shakeY = -3;
			}
		state.vars[157] = -1;
		state.shakeTargets = new int[ 20 ];
		for( int i = 0; i < 20; ++i )	state.shakeTargets[i] = -1;
		state.vars[155] = 0;
	}
	/**
	 * Searches only the first vars[155] entries, so it sees the picks made so far in the current
	 * pickShakeTargets pass.
	 */
	public boolean isShakeTarget(int target)
	{
		for( int i = 0; i < state.vars[155]; ++i )
			{
			if( target == state.shakeTargets[i] )
				{
				return true;
				}
			}

		return false;
	}
	public void pickShakeTargets() {
		int last = findLastOccupied();
		if( last == -1 )	return ;
		// About a third of the units up to the last occupied index, capped at the 20-entry array:
		// last 29 gives 9, last 99 gives 33 and then 20.
		state.vars[155] = (last + 1) * 33 /100;
		if( state.vars[155] > 20 )
			state.vars[155] = 20;
		
        int min = 0;
		// Picks are random with repetition. An empty kind, kind 106 or an already chosen unit
		// leaves that entry at -1, so fewer units than vars[155] may be hit.
		for( int i = 0; i < state.vars[155]; ++i )
			{
			int unit = randomInRange(min, last);
			state.shakeTargets[ i ] = -1;
			int kind = state.unitKinds[unit];
			if( 0 == kind )
				{
				}
			else if( isShakeTarget( unit ) )
				{
				}
			else if( 106 == kind )
				{
				}
			else
				{
				state.shakeTargets[ i ] = unit;
				}
			}
	}

	/**
	 * Refuses while a shake countdown is running. Otherwise it sets the first step direction as
	 * initShake does, starts the countdown, picks targets and plays sound 6008.
	 */
	public boolean tryStartShake()
	{
		if(state.vars[157] != -1)
			return false;
		state.shakeX = 0;
		state.shakeY = 3;
		if(-state.vars[138]+(state.screenHeight - 24 -15)+state.shakeY > state.vars[105])
			state.shakeY = -3;

		// vars[157] is a countdown in logic steps, -1 when idle: the sound plays at 6 and damage
		// follows once it drops below 0, 11 steps after the start.
		state.vars[157] = 10;
		pickShakeTargets();
		GameController.getInstance(state).playSound(6008);
		return true;
		}
	public int updateShake(int delta)
	{
		// Returns 1 for the whole countdown, which holds off updateProjectiles and updateThrowSprites
		// in advanceAnimations.
		if(state.vars[157] != -1) {
			// If the next step down would pass vars[105], the step turns upward. If the position
			// would go above 0 after subtracting vars[138], it turns downward.
			if(-state.vars[138]+(state.screenHeight - 24 -15)+state.shakeY > state.vars[105])
				state.shakeY = (byte)-state.shakeY;
			if(-state.vars[138]+state.shakeY < 0 )
				state.shakeY = (byte)-state.shakeY;
			GameEngine.getInstance(state).moveOffset( state.shakeX, state.shakeY  );
			// shakeY is negated after every move, so successive calls move by +3 and -3
			// alternately. The checks above flip the sign first when the next step would leave the
			// range.
			state.shakeY = (byte)-state.shakeY;
			return 1;
			}
		return 0;
		}
	/**
	 * Runs one timed step of the shake countdown. Event 140 fires at 6. At the end, each target
	 * loses 65 health and is removed, with its cell cleared, once its health drops below 1.
	 */
	public void tickShake()
	{
		if( state.vars[157] != -1 )
		{
			state.vars[157]--;
			if( 6 == state.vars[157] )
				{
				state.queueEvent(2, 140, 0, 4 );
				state.showNextMessage();
				}

			if(state.vars[157] < 0)
				{
				state.vars[157] = -1;
				for( int i = 0; i < state.vars[155]; ++i )
					{
					int unit = state.shakeTargets[ i ];
					if( unit == -1 )	continue;
					
					state.unitHealth[unit] -= 65;
					if(state.unitHealth[unit] < 1 ) 
						{
						state.shakeTargets[i] = -1;
						ActionController.getInstance(state).clearCell(state.unitX[unit], state.unitY[unit]);
						}
					}
				GameEngine.getInstance(state).requestRedraw();
				}
			}
		}
	public void resetSpecial()
	{
		state.specialTargets = null;
		state.vars[78] = -1;
		}
	/**
	 * Prepares 64 empty special target entries. vars[78] is how many leading entries castSpecial
	 * reads.
	 */
	public void initSpecial()
	{
		state.specialTargets = new int[ 64 ];
		for( int i = 0; i < 64; ++i )	state.specialTargets[i] = -1;
		state.vars[78] = 0;
		}
	public boolean isSpecialTarget(int target)
	{
		for( int i = 0; i < state.vars[78]; ++i )
			{
			if( target == state.specialTargets[i] )
				{
				return true;
				}
			}
		return false;
		}
	public void pickSpecialTargets()
	{
		int last = findLastOccupied();
		if( last == -1 )	return ;
		// With s = vars[208]+vars[102], the target count is 0 when vars[112] is at most s,
		// 2*vars[112] up to 2s, and 4*vars[112] otherwise, capped at 64. vars[112] 5 with s
		// 3 gives 10; with s 2 it gives 20.
		if( state.vars[112] <= (state.vars[208]+state.vars[102]) )
			{
			state.vars[78] = 0;
			}
		else if( state.vars[112] <= 2*(state.vars[208]+state.vars[102]) )
			{
			state.vars[78] = state.vars[112] *2;
			}
		else
			{
			state.vars[78] = state.vars[112] *2*2;
			}
		if( state.vars[78] > 64 )
			state.vars[78] = 64;
		
        int min = 0;
		// Picks follow the same rules as pickShakeTargets: an empty kind, an already chosen unit
		// or kind 106 leaves the entry at -1.
		for( int i = 0; i < state.vars[78]; ++i ) {
			int unit = randomInRange(min, last);
			state.specialTargets[i] = -1;
			int kind = state.unitKinds[unit];
			if( 0 == kind )	{}
			else if( isSpecialTarget( unit ) ) {}
			else if( 106 == kind ) {}
			else	state.specialTargets[ i ] = unit;
			}
		}
	/**
	 * Picks special targets, plays sound 6016, and kills each picked unit at once by setting its
	 * health to 0 and clearing its cell. Always returns true, even when nothing was picked.
	 */
	public boolean castSpecial()
	{
		pickSpecialTargets();

		GameController.getInstance(state).playSound(6016);
		
		for( int i = 0; i < state.vars[78]; ++i ) {
			int unit = state.specialTargets[ i ];
			if( -1 != unit ) {
				state.unitHealth[unit] = 0;
				if( state.unitHealth[unit] < 1 )	{
					state.specialTargets[i] = -1;
					ActionController.getInstance(state).clearCell( state.unitX[unit], state.unitY[unit] );
					}
				}
			}
        GameEngine.getInstance(state).requestRedraw();
		return true;
	}
	/**
	 * Loads four throw sprites and marks every throwUnits entry free with -1. Both counters start
	 * at 0.
	 */
	public void initThrowSprites() {
		state.activeThrows = 0;
		state.pendingThrows = 0;
		if(state.throwSprites != null) {
			for (int i = 0; i < state.throwSprites.length; i++) {
				if(state.throwSprites[i] != null) {
					state.throwSprites[i] = null;
				}
			}
		}
		state.throwSprites = new Sprite[4];
		state.throwUnits = new int[4];
		for (int i=0;i<4; ++i) {
			state.throwSprites[i] = null;
			state.throwSprites[i] = state.spriteLoader.load(2, state.spriteFlags, state.spriteData);
			state.throwUnits[i] = -1;
		}
	}
	public void releaseThrowSprites() {
		if( state.throwSprites != null ) {
			for (int i = 0; i < state.throwSprites.length; ++i) {
				if( state.throwSprites[i] != null ) {
					state.throwSprites[i] = null;
					}
				}
			}
		state.throwSprites = null;
		state.throwUnits = null;
		state.activeThrows = 0;
		state.pendingThrows = 0;
	}
	/**
	 * Gives unit the first free throw sprite, using index 3 for shape codes 0 to 2 and 4 for code
	 * 3; any other code keeps the sprite's previous index. It raises activeThrows, leaves
	 * pendingThrows as it is, and plays sound 6006. Returns false when all four sprites are busy.
	 */
	public boolean startThrowSprite(int unit) {
		for (int i=0; i< 4; ++i) {
			if( state.throwUnits[i] == -1 ) {
				state.throwUnits[i] = unit;
				int kind = state.unitKinds[unit];
				if( kind < 0 )	kind += 256;
				switch( state.kindTable[ kind ][ 0 ] ) {
					case 0 : //1x1
						state.throwSprites[i].setIndex(3);
						break;
					case 1 : // 1x2
						state.throwSprites[i].setIndex(3);
						break;
					case 2 : // 1x3
						state.throwSprites[i].setIndex(3);
						break;
					case 3 : // 2x2
						state.throwSprites[i].setIndex(4);
						break;
                    }
				state.throwSprites[i].start(true);
				state.activeThrows++;
				GameController.getInstance(state).playSound(6006);
				return true;
                }
            }
		return false;
		}
	/**
	 * Restarts each busy throw sprite with the index its unit's shape gives, without changing the
	 * counters.
	 */
	public void restartThrowSprites() {
		for (int i=0; i< 4; ++i) {
			if( state.throwUnits[i] != -1 )	{
				int kind = state.unitKinds[state.throwUnits[i]];
				if( kind < 0 )	kind += 256;
				switch( state.kindTable[ kind ][ 0 ] ) {
					case 0 : //1x1
						state.throwSprites[i].setIndex(3);
						break;
					case 1 : // 1x2
						state.throwSprites[i].setIndex(3);
						break;
					case 2 : // 1x3
						state.throwSprites[i].setIndex(3);
						break;
					case 3 : // 2x2
						state.throwSprites[i].setIndex(4);
						break;
                    }
				state.throwSprites[i].start(true);
			}
		}
	}
	/**
	 * Advances the throw sprites. When one finishes, both counters drop, the unit's bit 6 in
	 * cellFlags is cleared so tryAttach and tryAssign can take it again, and the entry is freed.
	 * Always returns 0.
	 */
	public int updateThrowSprites(int delta) {
		if( 0 == state.activeThrows )	return 0;
		for( int i=0; i< 4; ++i ) {
			if( state.throwUnits[i] != -1 ) {
				if( ! state.throwSprites[i].isActive() ) {
					state.activeThrows--;
					state.pendingThrows--;
					short[] r = state.throwSprites[i].getClipRect();
					GameEngine.getInstance(state).invalidate(r[0],r[1]-24, r[2], r[3]);
					int unit = state.throwUnits[i];
					state.cellFlags[ unit ] &= ~(1<<6);
					state.throwUnits[i] = -1;
					GameEngine.getInstance(state).requestRedraw();
					// When the last sprite ends with throws still pending, units still flagged
					// with bit 6 are restarted; startThrowSprite refuses once all four sprites are
					// taken.
					if( 0 == state.activeThrows && 0 < state.pendingThrows )	{
						for( int j=0; j < 512; ++j )	{
							if( 0!=(state.cellFlags[ j ] & (1<<6)) )
								startThrowSprite( j );
							if( state.activeThrows == 512)
								break;
							}
						}
					}
				else {
					if( state.throwSprites[i].advance(delta) ) {
						short[] r = state.throwSprites[i].getClipRect();
						GameEngine.getInstance(state).invalidate(r[0],r[1]-24, r[2], r[3]);
						GameEngine.getInstance(state).requestRedraw();
						}
					}
				}
			}
		return 0;
		}
	/**
	 * Paints only entries whose sprite is still active, at the unit's cell position.
	 */
	public void drawThrowSprites( )
	{
		for( int i=0; i< 4; ++i )
		{
			int unit = state.throwUnits[i];
			if( unit != -1 )
			{
				if( state.throwSprites[i].isActive() )
				{
					state.throwSprites[i].paint(state.renderer, state.unitX[ unit ]*24+state.vars[ 139 ], state.unitY[ unit ]*24+state.vars[ 138 ] + 24);
				}
			}
		}
	}
	
	public void advanceState()
		{
			{
			// Setup is spread over three calls, one group per stage: 25 to 30, 30 to 35, 35 to 40.
			// initPendingCell must run before the pendingCell users, and initThrowSprites before
			// startThrowSprite.
			switch( state.stage )
				{
				case 25 :
					state.vars[30] = -1;
					state.vars[29] = -1;
					initSlots();
					state.changeStage(27);
					initTargetList();
					state.changeStage(29);
					initPendingCell();
					state.changeStage(30);
					break ;
				case 30 :
					initProjectiles();
					state.changeStage(33);
					initShake();
					state.changeStage(35);
					break ;
					case 35:
					initSpecial();
					initThrowSprites();
					state.changeStage(38);
					UnitController.getInstance(state).resetUnits();
					state.changeStage(40);
					break;
				}
			}
		}
	
	public void resetAll()
		{
		// Frees everything advanceState built. Afterwards the slot, target, throw and
		// pendingCell arrays are null until setup runs again.
		state.vars[30] = -1;
		state.vars[29] = -1;
		
		clearSlots();
		clearTargetList();
		releasePendingCell();
		resetProjectiles();
		resetShake();
		resetSpecial();
		releaseThrowSprites();
		UnitController.getInstance(state).resetUnits();
		}
	/**
	 * Replays the slot, target and throw sprites for the units they already hold. The pending
	 * cell, projectile and shake state are left unchanged.
	 */
	public void restartAll()
		{
		restartSlots();
		restartTargets();
		restartThrowSprites();
		}
	
	/**
	 * Steps every sprite animation by delta. The slot, target, pending cell and throw updates
	 * always return 0, so the result is 1 only while the shake countdown runs or updateProjectiles
	 * returns 1.
	 */
	public int advanceAnimations(int delta) {
		updateSlots(delta);
		updateTargets(delta);
		updateEffects(delta);
		UnitController.getInstance(state).animateUnits(delta);
		// The && chain stops at the first busy step: while updateShake returns 1,
		// updateProjectiles and updateThrowSprites are not called at all, so their animations wait
		// until the countdown ends.
		if( 0 == updateShake(delta) && 0 == updateProjectiles(delta) 
				&& 0 == updateThrowSprites(delta) )
			return 0;
		return 1;
		}
	public void updateVisitors() {
        UnitController.getInstance(state).updateFrame();
		}
	/**
	 * Runs one frame. delta is added to elapsed, and once elapsed passes 500 the timed steps run
	 * and elapsed resets to 0, dropping any excess. Returns whether advanceAnimations reported
	 * activity.
	 */
	public boolean tick(int delta, boolean overlayOpen) {
		// Slot, target, pending cell and shake timers advance only when overlayOpen is false; while it is
		// true only the shake countdown keeps running.
		if(!overlayOpen) {
			UnitController.getInstance(state).advanceTimer(delta);
			state.elapsed += delta;
			// Two deltas of 300 give 600, so one step runs and elapsed returns to 0, losing the
			// extra 100. At most one step runs per call.
			if (state.elapsed > 500L) {
				tickSlots();
				tickTargets();
				updateTimers();
				tickShake();
				state.elapsed = 0L;
				}
			}
		else {
			state.elapsed += delta;
			if (state.elapsed > 500L) {
				tickShake();
				state.elapsed = 0L;
				}
			}
		if( 0 == advanceAnimations(delta)) {
			return false;
			}
        return true;
		}
	/**
	 * Paints the map layer, clipped to the band from y 24 to height-15. Later calls paint over
	 * earlier ones, so units are at the bottom and throw sprites on top.
	 */
	public void drawFrame() {
		state.renderer.setClip(0, 24, state.screenWidth, state.screenHeight-24-15);
		UnitController.getInstance(state).drawUnits();

		drawPendingCell();
		ActionController.getInstance(state).drawCursor();
		drawSlots();
		drawTargets();
		drawProjectiles();
		drawThrowSprites();
	}
	
	/**
	 * Returns the highest index in 0..511 with a nonzero unitKinds entry, or -1 when there is none
	 * or the array is null. The random pickers use it as their upper bound.
	 */
	public int findLastOccupied()
	{
		int resultNum = -1;
		if( null == state.unitKinds )	return resultNum;
		
		for( int i = 511; i > -1; --i )
		{
			if( state.unitKinds[ i ] != 0 )
			{
				resultNum = i;
				break;
				}
			}
		return resultNum;
		}

	/**
	 * Returns a value in min..max inclusive; (2, 5) gives abs(nextRandom()) mod 4 plus 2. When max
	 * is one below min the span is 0, and min is returned instead of dividing by zero.
	 */
	public int randomInRange(int min, int max)
	{
		if( max - min + 1 == 0 )	return min;
		return Math.abs(state.nextRandom()) % (max-min+1) + min;
		}
	/**
	 * Uses the same bounds, empty-tile and negative-code checks as tryExpand.
	 */
	public boolean isPassable(int x, int y)
	{
		if(x < 0 || y < 0)
			return false;
		if(x > state.mapSize || y > state.mapSize)
			return false;

		short cellCode = ActionController.getInstance(state).getTile(x, y);
		if(cellCode==0)
			return false;
		if(cellCode < 0) {
			int originX = x - ((-cellCode >> 1) & 0x1);
			int originY = y - ((-cellCode >> 3) & 0x1);
			cellCode = ActionController.getInstance(state).getTile(x, y);
		}
		// Only path tiles count as passable; tryExpand and tryAttachCell reject exactly these.
		if(ActionController.getInstance(state).isPathTile(cellCode)) return true;
		return false;
		}
	
	public boolean hasTarget()
	{
			// vars[30] and vars[29] hold the target cell, -1 when there is none.
			return state.vars[30] != -1;
			}
	public void setTarget(int x, int y)
	{
		state.vars[30] = x;
		state.vars[29] = y;
	}
	public void clearTarget()
	{
		state.vars[30] = -1;
		state.vars[29] = -1;
	}
	/**
	 * Copies a set target into the cursor (vars[226], cursorY) and the selection (vars[210],
	 * selectedY). It then updates ActionController, requests a redraw, updates the view,
	 * invalidates the whole screen and clears the target. Does nothing when no target is set.
	 */
	public void commitTarget()
	{
		if( state.vars[30] == -1 )	return;
		
		state.vars[226] = state.vars[30];
		state.cursorY = state.vars[29];
		
		state.vars[210] = state.vars[30];
		state.selectedY = state.vars[29];
		
		ActionController.getInstance(state).update();
		GameEngine.getInstance(state).requestRedraw();	// 리랜더
		GameEngine.getInstance(state).updateView();
		GameEngine.getInstance(state).invalidate( 0, 0, state.screenWidth, state.screenHeight );
        state.vars[30] = -1;
		state.vars[29] = -1;
		}

	/**
	 * A random unit is tried for a slot only when vars[224] is at least 1200.
	 */
	public void maybeCatch() {
        if( state.vars[224] >= 1200 )
            {
            tryAttachRandom();
            }
		}

	public void maybeAutoAttack() {
		tryAutoAttack();
		}

	/**
	 * Does nothing while vars[224] is below 1200. Each round tries one random unit for a target
	 * entry, and a sum of 55 or more leaves count at 0.
	 */
	public void maybeSpread() {
		if( state.vars[224] >= 1200)	{
			int count = 0;
			// Attack rounds: 5*(vars[207]+1) below 25, 2*(vars[207]+1) below 40, none
			// otherwise. vars[207] 1 with a sum of 20 gives 10 rounds.
			if( state.vars[222]+state.vars[190] < 25 )
				count = 5* ( state.vars[207]+1 );
			else if( state.vars[222]+state.vars[190] < 40 )
				count = 2*(state.vars[207]+1);
			else if( state.vars[222]+state.vars[190] < 55 )
				count = 0*(state.vars[207]+1);
			for( int i = 0; i < count; ++i )	tryAssignRandom();
			}
		}

	public void startShake() {
		tryStartShake();
		}

	/**
	 * Tries random units, with repetition and at most last+1 times, until one takes a slot.
	 */
	public boolean tryAttachRandom(  )
	{
		int last = findLastOccupied();
		int count = -1;
		boolean attached = false;
		while( false == attached && count < last )
		{
			int unit = randomInRange( 0, last );
			attached = tryAttach( unit );
			count += 1;
			// From vars[207] 3 upward, a newly attached unit also tries to attach its bordering
			// cells at once.
			if( state.vars[207] >= 3 )
			{
				if( attached )	attachFrom( unit );
				}
			}
		return attached;
		}

	public int findSlot( int unitNumber )
	{
		for( int i= 0; i < 3; ++i )
			{
			if( state.slotUnit[ i ] == unitNumber )
				return i;
			}
		return -1;
		}
	/**
	 * Frees a slot: it repaints both of the slot's sprite areas, zeroes its effect timer, lowers
	 * the count in vars[254], and clears the unit's slot bit 0 and trigger bit 5. An empty slot is
	 * left alone.
	 */
	public void releaseSlot( int slot )
	{
		int unit = state.slotUnit[ slot ];
		if( unit == -1 )	return;
		
		short[] r = state.slotSprites[ slot ].getClipRect();
		GameEngine.getInstance(state).invalidate(r[0],r[1]-24, r[2], r[3]);
		r = state.slotEffects[ slot ].getClipRect();
		GameEngine.getInstance(state).invalidate(r[0],r[1]-24, r[2], r[3]);
		
		state.slotUnit[ slot ] = -1;
		state.slotEffectTimers[ slot ] = 0;
		state.vars[254]--;
		state.cellFlags[ unit ] &= ~(1<<0);
		state.cellFlags[ unit ] &= ~(1<<5);
		}
	/**
	 * Builds three slots, each with a sprite and an effect sprite loaded from set 2, all free and
	 * with no effect running. vars[254] counts the slots that are held.
	 */
	public void initSlots()
	{
		state.vars[254] = 0;
		if(state.slotSprites != null) {
			for (int i = 0; i < state.slotSprites.length; i++) {
				if(state.slotSprites[i] != null) {
					state.slotSprites[i] = null;
				}
			}
		}
		state.slotSprites = null;
		state.slotSprites = new Sprite[ 3 ];
		state.slotUnit = null;
		state.slotUnit = new int[ 3 ];
		if(state.slotEffects != null) {
			for (int i = 0; i < state.slotEffects.length; i++) {
				if(state.slotEffects[i] != null) {
					state.slotEffects[i] = null;
				}
			}
		}
		state.slotEffects = null;
		state.slotEffects = new Sprite[ 3 ];
		state.slotEffectTimers = null;
		state.slotEffectTimers = new byte[ 3 ];
		for( int i = 0; i < 3; ++i )
			{
			state.slotSprites[ i ] = null;
			state.slotSprites[ i ] = state.spriteLoader.load(2, state.spriteFlags, state.spriteData);
			state.slotUnit[ i ] = -1;
			
			state.slotEffects[ i ] = null;
			state.slotEffects[ i ] = state.spriteLoader.load(2, state.spriteFlags, state.spriteData);
			state.slotEffectTimers[ i ] = 0;
			}
		state.slotAlertTimer = 0;
		}
	/**
	 * Drops the slot arrays and resets the count. The arrays stay null until initSlots runs again.
	 */
	public void clearSlots()
	{
		state.vars[254] = 0;
		if( null != state.slotSprites )
		{
			for( int i = 0; i < state.slotSprites.length; ++i )
			{
				if( state.slotSprites[ i ] != null )
				{
					state.slotSprites[ i ] = null;
					}
				}
			}
		state.slotSprites = null;
		state.slotUnit = null;
		if( null != state.slotEffects )
		{
			for( int i = 0; i < state.slotEffects.length; ++i )
			{
				if( state.slotEffects[ i ] != null )
				{
					state.slotEffects[ i ] = null;
					}
				}
			}
		state.slotEffects = null;
		state.slotEffectTimers = null;
		state.slotAlertTimer = 0;
		}
	/**
	 * Puts unit which into a free slot and starts its sprite, index 6 for shape codes 0 to 2 and
	 * 19 for code 3, playing sound 6014. It refuses an empty kind, a unit with cellFlags bit 0, 5,
	 * 2 or 6 set, and a kind whose kindTable[kind][10] is zero.
	 */
	public boolean tryAttach( int which )
	{
		// At most three units are attached at once; vars[254] counts them.
		if( state.vars[254] == 3 )	return false;

		int kind = state.unitKinds[which];
		if( kind < 0 )	kind += 256;
		if(state.unitKinds[which] == 0)	return false;
		if( 0 != (state.cellFlags[ which ] & (1<<0)) )	return false;
		if( 0 != (state.cellFlags[ which ] & (1<<5)) )	return false;
		if( 0 != (state.cellFlags[ which ] & (1<<2)) )	return false;
		if( 0 != (state.cellFlags[ which ] & (1<<6)) )	return false;
		if( 0 == state.kindTable[ kind ][ 10 ] )	return false;

		for( int i = 0; i < 3; ++i )
			{
			// Kind 106 fails this test for every slot, so it is never attached.
			if( state.slotUnit[ i ] == -1 && state.unitKinds[ which ] != 106 )
				{
				state.cellFlags[ which ] |= (1<<0);
				state.slotUnit[ i ] = which;
				switch( state.kindTable[ kind ][ 0 ] )
					{
					case 0 : // 1
						state.slotSprites[ i ].setIndex(6);
						break;
					case 1 : // 1*2
						state.slotSprites[ i ].setIndex(6);
						break;
					case 2 : // 1*3
						state.slotSprites[ i ].setIndex(6);
						break;
					case 3 : // 2*2
						state.slotSprites[ i ].setIndex(19);
						break;
					}
				state.slotSprites[ i ].play();
				
				// The first attachment arms slotAlertTimer, so the next tickSlots shows message 139
				// and targets slot 0 once.
				if( 0 == state.vars[254] )
					{
					state.slotAlertTimer = 1;
					}
				state.vars[254] += 1;
				GameController.getInstance(state).playSound(6014);
				return true;
				}
			}
		return false;
		}
	/**
	 * Replays each held slot's sprite with the index its shape gives, and its effect sprite at
	 * index 9 while the effect timer runs.
	 */
	public void restartSlots()
	{
		for( int i = 0; i < 3; ++i )
		{
		if( state.slotUnit[ i ] != -1 )
			{
			int kind = state.unitKinds[ state.slotUnit[ i ] ];
			if( kind < 0 )	kind += 256;

			switch( state.kindTable[ kind ][ 0 ] )
				{
				case 0 : // 1
					state.slotSprites[ i ].setIndex(6);
					break;
				case 1 : // 1*2
					state.slotSprites[ i ].setIndex(6);
					break;
				case 2 : // 1*3
					state.slotSprites[ i ].setIndex(6);
					break;
				case 3 : // 2*2
					state.slotSprites[ i ].setIndex(19);
					break;
				}
			state.slotSprites[ i ].play();
			
			if( state.slotEffectTimers[ i ] > 0 )
				{
				state.slotEffects[ i ].setIndex(9);
				state.slotEffects[ i ].play();
				}
			}
		}
		}
	/**
	 * Triggers the slot unit whose origin is map cell (x, y). Only a live unit that is already in
	 * a slot and not yet triggered qualifies, and vars[102] must be above 0. One is moved from
	 * vars[102] to vars[107], and the slot's 20-step effect starts.
	 */
	public void triggerAt(int x, int y)
	{
		if( state.vars[102] <= 0 )	return;
		
		int unitNumber = -1;
		for( int i = 0; i < 512; ++i )
			{
			// Only a live unit whose origin cell is exactly (x, y) matches.
			if( state.unitX[ i ] == x && state.unitY[ i ] == y && state.unitHealth[ i ] > 0 )
				{
				unitNumber = i;
				break;
				}
			}
		if( unitNumber == -1 )	return;

		if( 0 == (state.cellFlags[ unitNumber ] & (1<<0)) )	return;
		if( 0 != (state.cellFlags[ unitNumber ] & (1<<5)) )	return;
		
		state.cellFlags[ unitNumber ] |= (1<<5);
		state.vars[102] -= 1;
		state.vars[107] += 1;
		
		int slot = findSlot( unitNumber );
		// The slot is freed after 20 steps in tickSlots; vars[102] is given back then only when
		// flags[74] is set.
		state.slotEffectTimers[ slot ] = 20;
		state.slotEffects[ slot ].setIndex(9);
		state.slotEffects[ slot ].play();
		}
	/**
	 * Advances each held slot's sprite and any running effect sprite, invalidating those that
	 * changed frame. Always returns 0.
	 */
	public int updateSlots(int delta)
	{
		if( state.vars[254] == 0 )	return 0;
		for( int i= 0; i < 3; ++i )
		{
		if( state.slotUnit[ i ] != -1 )
			{
			if( state.slotSprites[ i ].advance(delta) )
				{
				short[] r = state.slotSprites[ i ].getClipRect();
				GameEngine.getInstance(state).invalidate(r[0],r[1]-24, r[2], r[3]);
				}
			if( state.slotEffectTimers[ i ] > 0 )
				{
				if( state.slotEffects[ i ].advance(delta) )
					{
					short[] r = state.slotEffects[ i ].getClipRect();
					GameEngine.getInstance(state).invalidate(r[0],r[1]-24, r[2], r[3]);
					}
				}
			}
		}
		return 0;
		}
	/**
	 * Runs one timed step for the slots. It first handles the one-time alert from the first
	 * attachment. Then each held slot either drains 3 health from its unit or counts its effect
	 * down by one step.
	 */
	public void tickSlots()
	{
		int unit = 0;
		if( state.vars[254] == 0 )	return;
		
		if( state.slotAlertTimer > 0 )
		{
			state.slotAlertTimer -= 1;
			if(state.slotAlertTimer == 0 )
			{
				// The target is set on slot 0's unit only when vars[102] is above 0. The rest of
				// the alert runs either way, and vars[64] takes the current vars[149].
				if(state.slotUnit[0] != -1 )
				{
					if( state.vars[102] > 0 )
						setTarget(state.unitX[state.slotUnit[0]], state.unitY[state.slotUnit[0]]);
				}
				ActionController.getInstance(state).clearSelection();
				ActionController.getInstance(state).cancelPlacing();
				state.queueEvent(2, 139, 0, 3 );
				state.showNextMessage();
				state.vars[64] = state.vars[149];
			}
		}
		
		for( int i= 0; i < 3; ++i )
		{
			unit = state.slotUnit[ i ];
			if( unit != -1 )
			{
			if( state.slotEffectTimers[ i ] == 0 )
			{
				// A unit with no running effect loses 3 health per step, so health 30 lasts 10
				// steps.
				state.unitHealth[unit] -= 3;
				if( state.unitHealth[unit] <= 0 )
				{
					// attachFrom runs before releaseSlot, so this slot still counts in vars[254]
					// while neighbours try to attach. They can take only the other two slots.
					attachFrom( unit );
					releaseSlot( i );
					
					ActionController.getInstance(state).clearCell( state.unitX[ unit ], state.unitY[ unit ] );
					GameEngine.getInstance(state).requestRedraw();
				}
			}
			else
			{
				// A triggered slot is released 20 steps after triggerAt, and its unit takes no
				// drain in the meantime.
				state.slotEffectTimers[ i ] -= 1;
				if( state.slotEffectTimers[ i ] <= 0 )
				{
					releaseSlot( i );
					GameEngine.getInstance(state).requestRedraw();
					
					if (state.flags[74])
							{
							state.vars[102] += 1;
							}
					state.vars[107] -= 1;
					}
				}
			}
		}
		}
	/**
	 * Works like expandFrom, but each bordering cell goes through tryAttachCell to try for a slot
	 * instead of a target entry.
	 */
	public void attachFrom(int which)
	{
		byte x = state.unitX[which];
		byte y = state.unitY[which];
		int kind = state.unitKinds[ which ];
		if( kind < 0 )	kind += 256;
		switch( state.kindTable[ kind ][ 0 ] )
		{
			case 0 : //1x1
				tryAttachCell( x, y-1 );
				tryAttachCell( x, y+1 );
				tryAttachCell( x-1, y );
				tryAttachCell( x+1, y );
				break;
				
			case 1 : //1*2
				tryAttachCell( x, y-1 );
				tryAttachCell( x, y+2 );
				tryAttachCell( x-1, y );
				tryAttachCell( x+1, y );
				tryAttachCell( x-1, y+1 );
				tryAttachCell( x+1, y+1 );
				break;
				
			case 3 : // 2*2
				tryAttachCell( x, y-1 );
				tryAttachCell( x, y+2 );
				tryAttachCell( x+1, y-1 );
				tryAttachCell( x+1, y+2 );
				tryAttachCell( x-1, y );
				tryAttachCell( x+2, y );
				tryAttachCell( x-1, y+1 );
				tryAttachCell( x+2, y+1 );
				break;
			}
		}

	/**
	 * Applies the same cell checks as tryExpand but without the vars[16] budget. The unit found
	 * must also have health above 0 before tryAttach is called.
	 */
	public void tryAttachCell( int x, int y)
	{
		if( x < 0 || y < 0 )	return ;
		if( x > state.mapSize || y > state.mapSize )	return ;

		short cellCode = ActionController.getInstance(state).getTile(x, y );
		if(cellCode==0)
			return;
		int originX = x, originY = y;
		if(cellCode < 0) {
			originX = x - ((-cellCode >> 1) & 0x1);
			originY = y - ((-cellCode >> 3) & 0x1);
			cellCode = ActionController.getInstance(state).getTile(x, y);
			}
		if(ActionController.getInstance(state).isPathTile(cellCode))
			return;
		if( ActionController.getInstance(state).unitRowAt(originX, originY) == -1)
				return;
        for( int i = 0; i < 512; ++i )
			{
			if( state.unitX[ i ] == originX && state.unitY[ i ] == originY && state.unitHealth[ i ] > 0)
				{
				tryAttach( i );
				return;
				}
			}
		}

	/**
	 * Paints each held slot's sprite at its unit's cell and, while its effect runs, the effect
	 * sprite as well.
	 */
	public void drawSlots( )
	{
		for( int i= 0; i < 3; ++i )
		{
			int unit = state.slotUnit[ i ];
			if( unit != -1 )
			{
			// flags[18] and vars[233] describe the slot only while its sprite paints.
			state.flags[ 18 ] = true;
			state.vars[ 233 ] = i;
			Sprite s = state.slotSprites[ i ];
			s.paint(state.renderer, state.unitX[ unit ]*24+state.vars[ 139 ], state.unitY[ unit ]*24+state.vars[ 138 ] + 24);
			state.flags[ 18 ] = false;
			
			if( state.slotEffectTimers[ i ] > 0 )
				{
				int kind = state.unitKinds[ unit ];
				if( kind < 0 )	kind += 256;
				byte area = state.kindTable[ kind ][ 0 ];
				// The effect moves one cell down for 1 by 2 units, and one cell down and right for
				// 2 by 2 units.
				int screenY = state.unitY[unit]*24+state.vars[ 138 ] + 24;
				int screenX = state.unitX[ unit ]*24+state.vars[ 139 ];
				if( area == 1 )	screenY += 24;
				if( area == 3 )	{
					screenY += 24;	screenX += 24;
					}
				s = state.slotEffects[ i ];
				s.paint(state.renderer, screenX, screenY);
				}
			}
		}
		}
	/**
	 * Tries random units until one gets a target entry, with the same repetition and limit as
	 * tryAttachRandom.
	 */
	public boolean tryAssignRandom(  )
	{
		int last = findLastOccupied();
		int count = -1;
		boolean assigned = false;
		while( false == assigned && count < last )
		{
			int unit = randomInRange( 0, last );
			assigned = tryAssign( unit );
			count += 1;
			}
		return assigned;
		}

	/**
	 * Frees a target entry: it repaints the entry's sprite area, zeroes its timer, lowers
	 * vars[256] and clears the unit's bit 2.
	 */
	public void releaseTarget(int entry)
	{
		int unit = state.targetUnit[ entry ];
		if( unit == -1 )	return;
		
		short[] r = state.targetSprites[ entry ].getClipRect();
		GameEngine.getInstance(state).invalidate(r[0],r[1]-24, r[2], r[3]);
		
		state.targetUnit[ entry ] = -1;
		state.targetTimers[ entry ] = 0;
		state.vars[256]--;
		state.cellFlags[ unit ] &= ~(1<<2);
		}
	/**
	 * Builds ten empty target entries with sprites from set 2, zeroes the alert timer, and sets
	 * the expansion budget vars[16] to 10.
	 */
	public void initTargetList()
	{
		state.vars[256] = 0;
		if(state.targetSprites!=null) {
			for(int i=0 ; i < state.targetSprites.length; i++) {
				if(state.targetSprites[i]!=null)	{
					state.targetSprites[i] = null;
					}
                }
			}
		state.targetSprites = null;
			state.targetSprites = new Sprite[ 10 ];
		state.targetUnit = null;
			state.targetUnit = new int[ 10 ];
		state.targetTimers = null;
			state.targetTimers = new byte[ 10 ];
		for( int i= 0; i < 10; ++i )
			{
			state.targetSprites[i] = null;
			state.targetSprites[ i ] = state.spriteLoader.load(2, state.spriteFlags, state.spriteData);
			state.targetUnit[ i ] = -1;
			state.targetTimers[ i ] = 0;
			}
		state.targetAlertTimer = 0;
		state.vars[16] = 10;
		}
	public void clearTargetList()
	{
		state.vars[256] = 0;
		if( null != state.targetSprites )
		{
			for( int i = 0; i < state.targetSprites.length; ++i )
			{
				if( state.targetSprites[ i ] != null )
				{
					state.targetSprites[ i ] = null;
					}
				}
			}
		state.targetSprites = null;
		state.targetUnit = null;
		state.targetTimers = null;
		state.targetAlertTimer = 0;
		state.vars[16] = 10;
		}
	/**
	 * Puts unit which into a free target entry with sprite index 2 and plays sound 6007. Unlike
	 * tryAttach, it needs cellFlags bit 1 to be set. It refuses units with bit 2, 6, 0 or 5 set,
	 * an empty kind, kind 106, and any unit once all ten entries are taken.
	 */
	public boolean tryAssign(int which)
	{
		if( state.vars[256] == 10 )	return false;
		
		if( state.unitKinds[which] == 0 )	return false;
		if( 0 == (state.cellFlags[ which ] & (1<<1)) )	return false;
		if( 0 != (state.cellFlags[ which ] & (1<<2)) )	return false;
		if( 0 != (state.cellFlags[ which ] & (1<<6)) )	return false;
		if( 0 != (state.cellFlags[ which ] & (1<<0)) )	return false;
		if( 0 != (state.cellFlags[ which ] & (1<<5)) )	return false;
		
		for( int i = 0; i < 10; ++i ) {
			if( state.targetUnit[ i ] == -1 && state.unitKinds[which] != 106 ) {
				state.cellFlags[ which ] |= (1<<2);
				state.targetUnit[ i ] = which;
				// tickTargets subtracts 2 per step, so expansion follows 10 steps later.
				state.targetTimers[ i ] = 20;
				state.targetSprites[ i ].setIndex(2);
				state.targetSprites[ i ].play();
				
				// The first entry arms targetAlertTimer (message 142 after two steps) and resets the
				// expansion budget in vars[16].
				if( 0 == state.vars[256] ) {
					state.targetAlertTimer = 2;
					state.vars[16] = 10;
					}
				state.vars[256] += 1;
				// The first entry resets vars[16] to 10 just before this decrement, so it leaves
				// 9.
				state.vars[16] -= 1;
				GameController.getInstance(state).playSound(6007);
				return true;
				}
			}
		return false;
		}

	/**
	 * Replays sprite index 2 for every held target entry.
	 */
	public void restartTargets( )
		{
		for( int  i= 0; i < 10; ++i )	{
			if( state.targetUnit[ i ] != -1 ) {
				state.targetSprites[ i ].setIndex(2);
				state.targetSprites[ i ].play();
				}
			}
		}

	public int updateTargets(int delta) {
		if( state.vars[256] == 0 )	return 0;
        for( int  i= 0; i < 10; ++i )
			{
			if( state.targetUnit[ i ] != -1 )	{
				if( state.targetSprites[ i ].advance(delta) ) {
					short[] r = state.targetSprites[ i ].getClipRect();
					GameEngine.getInstance(state).invalidate(r[0],r[1]-24, r[2], r[3]);
					}
				}
			}
		return 0;
		}
	/**
	 * Runs one timed step for the target list. Event 142 fires two steps after the first entry.
	 * Then each entry's timer drops by 2, and at 0 the unit expands to its neighbours and is
	 * removed.
	 */
	public void tickTargets() {
		if( state.vars[256] == 0 )	return;
		if( state.targetAlertTimer > 0 ) {
			state.targetAlertTimer -= 1;
			if( state.targetAlertTimer == 0 ) {
				state.queueEvent(2, 142, 0, 2 );
				state.showNextMessage();
				// vars[28] takes the current vars[149] when the alert fires, as vars[64] does in
				// tickSlots.
				state.vars[28] = state.vars[149];
				}
			}

		for( int i= 0; i < 10; ++i ) {
			int unit = state.targetUnit[ i ];
			if( unit !=-1 ) {
				state.targetTimers[ i ] -= 2;
				if( state.targetTimers[ i ] <= 0 )
				{
					// expandFrom runs before releaseTarget, so this entry still counts toward the
					// limit of ten while neighbours are assigned.
					expandFrom( unit );
					releaseTarget( i );
					// Only a unit still carrying bit 1 is cleared from the map with a weight
					// penalty. Bit 1 is removed first, so applyWeightPenalty receives the flags
					// without it.
					if( 0!=(state.cellFlags[ unit ] & (1<<1)) )
					{
						state.cellFlags[ unit ] &= ~(1<<1);
						int tile = ActionController.getInstance(state).getTile(state.unitX[ unit ], state.unitY[ unit ]);
						int weight = 0;
						// Tile codes map to weights 4 down to 1, and any other code to 0. Tile 124
						// gives 3 and tile 100 gives 1.
						switch( tile )
						{
							case 220 : case 224 : case 228 : case 232 : case 236 : case 240 : case 244 :	weight = 4; break;
							case 108 : case 124 : case 136 : case 140 : case 144 :	weight = 3; break;
							case 112 : case 116 : case 120 : case 128 : 			weight = 2; break;
							case 100 : case 104 : case 132 : 				weight = 1; break;
							default : 										weight = 0; break;
							}
						ActionController.getInstance(state).applyWeightPenalty( state.cellFlags[unit], weight );
                        ActionController.getInstance(state).clearCell(state.unitX[ unit ], state.unitY[ unit ]);
						}
					GameEngine.getInstance(state).requestRedraw();	// 리랜더
				}
			}
		}
		}
	}
