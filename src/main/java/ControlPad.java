/*
 * Lays out a touch pad of four arrow triangles around a centre rectangle, tests touch points
 * against them and forwards presses and releases to the shared GameState as small integer action
 * codes. Each constructor fixes origin, size and arrow dimensions and then calls computeShapes,
 * which fills the five coordinate arrays that hitTest, fillShape and drawShape read. handlePress
 * stores a code in pendingAction and calls state.pressPad; commitAction later passes that same
 * code to state.releasePad and clears it, so a press is paired with the next commit. Drawing goes
 * through state.renderer, so it needs a GameState.
 */
import javax.microedition.lcdui.Canvas;

/**
 * On-screen touch pad: holds the geometry of four arrow triangles and a centre rectangle, maps
 * touches to action codes, and passes actions to the game screen.
 */
public class ControlPad
{
    public ControlPad()
    {
    }

    /**
     * Fits the pad to the bottom fifth of the screen across its full width; the int argument is
     * not read. It is the only constructor that sets state, the key codes and visible, so only
     * pads built this way can draw and start out shown.
     */
    public ControlPad (GameState state, int ignored)
    {
        this.state = state;

        phase = 0;

        // default colours
        colorFill = 0x00D3D3D3;
        colorBack = 0x00FFFFFF;
        colorDisabled = 0x00808080;
        colorPressed  = 0x00A9A9A9;

        padding = 2;
        gap     = 2;
        active  = false;
        touchId = 0;
        repeatDelay   = 300;
        pendingAction = 0;
        holdTicks     = 0;
        timeout       = 0;
        startTime     = 0;

        // default key codes ('2', '8', '4', '6', '5')
        keyUp    = Canvas.KEY_NUM2;
        keyDown  = Canvas.KEY_NUM8;
        keyLeft  = Canvas.KEY_NUM4;
        keyRight = Canvas.KEY_NUM6;
        keyFire  = Canvas.KEY_NUM5;

        // set size of touch sensitive joystick area
        width = state.screenWidth;
        // E.g. a 320-pixel-high screen gives height 64, originY 256, and an arrowSize of 64 /
        // 3 - 2 = 19.
        height = state.screenHeight/5;

        originX = 0;
        originY = state.screenHeight - height;
        arrowSize  = (short)((height / 3) - padding);
        arrowWidth = arrowSize;

        // find the rectangle's centre (halfway between the edges)
        centerX = width / 2;
        centerY = originY + height / 2;
        // computeShapes reads centerX, centerY, arrowSize, arrowWidth, padding and gap, so it must
        // run after all of them are set.
        computeShapes();
        
        visible = true;
    }

    /**
     * Places the pad in a given area; colours, gap and padding keep their zero defaults and
     * visible stays false.
     */
    public ControlPad (
        int originX, int originY, int areaWidth, int areaHeight)
    {
        this.originX = originX;
        this.originY = originY;
        width = areaWidth;
        this.height = areaHeight;

        // Padding still has its default of zero here, and state stays null, so the drawing
        // methods cannot be used with a pad built this way.
        arrowSize  = (short) ((areaHeight / 3) - padding);
        arrowWidth = arrowSize;
        
        centerX = this.originX + (width / 2);
        centerY = this.originY + (areaHeight / 2);

        // call methods after everything else
        computeShapes();
    }

    /**
     * Takes every dimension and colour explicitly; arrowSz and arrowW are narrowed to short, so
     * values outside -32768..32767 wrap. state is not set here either, and visible stays false.
     */
    public ControlPad (
        int x, 
        int y, 
        int padWidth, 
        int padHeight, 
        int timeLimit, 
        int initialPhase, 
        int arrowSz, 
        int arrowW, 
        int fillColor, 
        int backColor, 
        int disabledColor, 
        int pressedColor, 
        byte padding, 
        byte gap)
    {
        originX = x;
        originY = y;
        width = padWidth;
        height = padHeight;

        phase = initialPhase;
        timeout = timeLimit;
        
        arrowSize = (short)arrowSz;
        arrowWidth = (short)arrowW;
        
        colorFill = fillColor;
        colorBack = backColor;
        colorDisabled = disabledColor;
        colorPressed = pressedColor;
        
        this.padding = padding;
        this.gap = gap;
        
        // computed quantities
        
        // find the rectangle's centre (halfway between the edges)
        centerX = originX + width / 2;
        centerY = originY + height / 2;

        // call methods after everything else
        computeShapes();
    }

    /**
     * Builds each arrow as three x,y corner pairs, tip first, and bounds as left, top, right,
     * bottom. With arrowSize = arrowWidth = 19 and padding = gap = 2, arrowLength and arrowBase
     * are both 30: the left tip sits at centerX - 30 and its base at centerX - 11, spanning
     * centerY ± 9. The corners are listed in the turning order that makes sameSide's value
     * non-positive inside every triangle, which containsPoint depends on.
     */
    public final void computeShapes ()
    {        
        final int arrowLength =
            arrowWidth + (arrowSize / 2) + padding;

        final int arrowBase = 
            arrowWidth + gap + (arrowWidth / 2);

        // arrow pointing left
        leftArrow = new int[6];
        leftArrow[0] = centerX - arrowLength;
        leftArrow[1] = centerY;
        leftArrow[2] = centerX - arrowLength + arrowWidth;
        leftArrow[3] = centerY + arrowSize / 2;
        leftArrow[4] = centerX - arrowLength + arrowWidth;
        leftArrow[5] = centerY - arrowSize / 2;

        // arrow pointing right
        rightArrow = new int[6];
        rightArrow[0] = centerX + arrowLength;
        rightArrow[1] = centerY;
        rightArrow[2] = centerX + arrowLength - arrowWidth;
        rightArrow[3] = centerY - arrowSize / 2;
        rightArrow[4] = centerX + arrowLength - arrowWidth;
        rightArrow[5] = centerY + arrowSize / 2;

        // arrow pointing up
        upArrow = new int[6];
        upArrow[0] = centerX;
        upArrow[1] = centerY - arrowBase ;
        upArrow[2] = centerX - arrowSize / 2;
        // The base lies gap pixels beyond the centre rectangle's top edge (centerY - arrowWidth /
        // 2), so the arrow stays clear of the rectangle.
        upArrow[3] = centerY - gap - arrowWidth / 2;
        upArrow[4] = centerX + arrowSize / 2;
        upArrow[5] = centerY - gap - arrowWidth / 2;

        // arrow pointing down
        downArrow = new int[6];
        downArrow[0] = centerX;
        downArrow[1] = centerY + arrowBase;
        downArrow[2] = centerX + arrowSize / 2;
        downArrow[3] = centerY + gap + arrowWidth / 2;
        downArrow[4] = centerX - arrowSize / 2;
        downArrow[5] = centerY + gap + arrowWidth / 2;

        // centre dot
        bounds = new int[4];
        bounds[0] = centerX - arrowSize / 2;
        bounds[1] = centerY - arrowWidth / 2;
        bounds[2] = bounds[0] + arrowSize;
        bounds[3] = bounds[1] + arrowWidth;
    }

    /**
     * Triangles end up outlined in colorFill through drawTriangle; rectangles are filled with
     * colorBack and then outlined in colorFill. Arrays of any other length draw nothing.
     */
    public final void fillShape (int[] p)
    {
        SpriteRenderer r = state.renderer;
        if (p.length == 6)
        {
            // triangle
            r.setColor(colorBack);
            r.setColor(colorFill);
            drawTriangle(p[0], p[1], p[2], p[3], p[4], p[5]);
        }
        else
            if (p.length == 4)
            {
                // rectangle (p[] = {left, top, right, bottom})
                r.setColor(colorBack);
                r.fillRect(p[0], p[1], p[2] - p[0], p[3] - p[1]);
                r.setColor(colorFill);
                r.drawRect(p[0], p[1], p[2] - p[0], p[3] - p[1]);
            }
    }

    /**
     * Same shape dispatch as fillShape, with colorPressed for the outlines and colorDisabled as
     * the rectangle's fill.
     */
    public final void drawShape (int[] p)
    {
        SpriteRenderer r = state.renderer;
        if (p.length == 6)
        {
            // triangle
            r.setColor(colorDisabled);
            r.setColor(colorPressed);
            drawTriangle (p[0], p[1], p[2], p[3], p[4], p[5]);
        }
        else
            if (p.length == 4)
            {
                // rectangle (p[] = {left, top, right, bottom})
                r.setColor(colorDisabled);
                r.fillRect(p[0], p[1], p[2] - p[0], p[3] - p[1]);
                r.setColor(colorPressed);
                r.drawRect(p[0], p[1], p[2] - p[0], p[3] - p[1]);
            }
    }

    public final void drawTriangle (int x1, int y1, 
        int x2, int y2, int x3, int y3)
    {
        SpriteRenderer r = state.renderer;
        r.drawLine(x1, y1, x2, y2);
        r.drawLine(x2, y2, x3, y3);
        r.drawLine(x3, y3, x1, y1);
    }

    /**
     * Reads p[0] to p[5] only, so a four-entry bounds array would throw
     * ArrayIndexOutOfBoundsException; hitTest tests the rectangle with its own comparisons.
     */
    public final boolean containsPoint (int[] p, int testX, int testY)
    {
        /*
        Returns TRUE if the point is inside or on the boundary 
        of the triangle. 
        - p[] is an x/y array of the 3 corner coordinates.
        */

        // test each edge in turn and return FALSE if we're not inside
        // (i.e. we're outside the shape)
        // when the test fails, there's no point testing further

        // test edges of triangle (p[] contains the 3 corner points)
        if (!(sameSide(p[0], p[1], p[2], p[3], testX, testY))) return false;
        if (!(sameSide(p[2], p[3], p[4], p[5], testX, testY))) return false;
        if (!(sameSide(p[4], p[5], p[0], p[1], testX, testY))) return false;

        return true;
    }

    /**
     * The sum equals the cross product (x2 - x1)(testY - y1) - (y2 - y1)(testX - x1). Example:
     * with centre (0,0), the left arrow's edge from (-30,0) to (-11,9) and the point (-17,0) give
     * -270 + 0 + 153 = -117, so the point counts as inside that edge.
     */
    public final boolean sameSide (
        int x1, int y1, int x2, int y2, int testX, int testY
    )
    {
        // returns true if the test point lies on the inner side of
        // the edge from (x1, y1) to (x2, y2), or directly on it:
        // the sign of the cross product is tested with integer
        // arithmetic, a non-positive value counts as inside

        if (
            (
                (x1 * (y2 - testY)) + 
                (x2 * (testY - y1)) + 
                (testX * (y1 - y2))
            ) > 0)
        {
            return false;
        }
        
        return true;
    }

    /**
     * Tests left, right, down and up triangles, then the centre rectangle with inclusive edges,
     * and returns the first match's code: 6, 7, 5, 4 or 8, else 0. These are the same codes
     * handlePress sends for the zones around dotX, pointX, targetX and anchorX, and for back.
     */
    public final int hitTest (int x, int y)
    {
        int action = 0;

        if (containsPoint(leftArrow, x, y))
            action = 6;
        else if (containsPoint(rightArrow, x, y))
            action = 7;
        else if (containsPoint(downArrow, x, y))
            action = 5;
        else if (containsPoint(upArrow, x, y))
            action = 4;
        else if (!((x < bounds[0]) || (x > bounds[2]) || 
            (y < bounds[1]) || (y > bounds[3 ])))
        {
            action = 8;
        } 
        else 
        {
            action = 0;
        }

        return action;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public final void setVisible (boolean shown)
    {
        visible = shown;
    }

    public final int getHeight()
    {
        return height;
    }

    /**
     * Returns false for every point; the coordinates are not read.
     */
    public final boolean shouldHandle (int pointerX, int pointerY)
    {
        return false;
    }

    /**
     * The corner strips, the back flag and the menu block are separate if statements, so one touch
     * can call pressPad several times and pendingAction keeps the last code set. Within the menu
     * block at most one branch runs. Always returns true.
     */
    public boolean handlePress (int pointerX, int pointerY)
    {            
        final short screenHeight = state.screenHeight;

        // With a 240 by 320 screen, x up to 60 and y from 295 to 320 gives code 1; x from 180 with
        // the same y range gives 3.
        if (
            (pointerX <= state.screenWidth / 4) && 
            (pointerY >= screenHeight - 25) && 
            (pointerY <= screenHeight)
        )
        {
            //left side of touch screen pressed
            pendingAction = 1;
            state.pressPad(1);
        } 
        else if (
            (pointerX >= state.screenWidth * 3 / 4) && 
            (pointerY >= screenHeight - 25) && 
            (pointerY <= screenHeight)
        )
        {
            //right side of touch screen pressed
            pendingAction = 3;
            state.pressPad(3);
        }

        //back key pressed
        if (state.backPressed)
        {
            state.backPressed = false;
            pendingAction = 8;
            state.pressPad(8);
        }

        // Example: screenHeight 320 and a menu sprite 100 high give menuY = 206, so entry 3's box
        // accepts y from 216 to 234.
        int menuX = 0;
        int menuY = screenHeight - 14;

        if (state.menuSprite != null)
        {
            menuY = (screenHeight - 14) - state.menuSprite.height();
        }

        // Zone boxes are 40 by 40 with exclusive edges, so a hit needs the pointer within 19
        // pixels of the centre on each axis. The inZone flags and centre coordinates are public
        // and not set anywhere in this class.
        if (state.menuSprite != null && state.menuSprite.image != null)
        {
            if (
                (inZoneE) && (pointerX > dotX - 20) && 
                (pointerX < dotX + 20) && 
                (pointerY > dotY - 20) && 
                (pointerY < dotY + 20)
            )
            {
                pendingAction = 6;
                state.pressPad(6);
            } 
            else if (
                (inZoneF) && (pointerX > pointX - 20) && 
                (pointerX < pointX + 20) && (pointerY > pointY - 20) && 
                (pointerY < pointY + 20)
            )
            {
                pendingAction = 7;
                state.pressPad(7);
            } 
            else if (
                ((inZoneA) || (inZoneB) || (inZoneC) || (inZoneD)) && 
                (pointerX > anchorX - 20) && (pointerX < anchorX + 20) && 
                (pointerY > anchorY - 20) && (pointerY < anchorY + 20)
            )
            {
                pendingAction = 4;
                state.pressPad(4);
            } 
            else if (
                ((inZoneG) || (inZoneH) || (inZoneI) || (inZoneJ)) && 
                (pointerX > targetX - 20) && (pointerX < targetX + 20) && 
                (pointerY > targetY - 20) && (pointerY < targetY + 20)
            )
            {
                pendingAction = 5;
                state.pressPad(5);
            } 

            //open menu: menu entries 1 to 5
            else if (
                (this.menuOpen) && (pointerX > menuX + 9) && 
                (pointerX < (menuX + 9) + 20) && 
                (pointerY > menuY + 27) && 
                (pointerY < (menuY + 27) + 40)
            )
            {
                // Entries 1 and 2 are 20 wide by 40 tall at x 9..29 and 67..87; entries 3 and 4
                // are 40 wide by 20 tall at y 9..29 and 65..85, all relative to (menuX, menuY),
                // forming a cross. Each entry sends the code hitTest gives the arrow on that side.
                state.selectedMenu = 1;
                pendingAction = 6;
                state.pressPad(6);
            } 
            else if (
                (this.menuOpen) && (pointerX > menuX + 67) && 
                (pointerX < (menuX + 67) + 20) && (pointerY > menuY + 27) && 
                (pointerY < (menuY + 27) + 40)
            )
            {
                state.selectedMenu = 2;
                pendingAction = 7;
                state.pressPad(7);
            } 
            else if (
                (this.menuOpen) && (pointerX > menuX + 29) && 
                (pointerX < (menuX + 29) + 40) && (pointerY > menuY + 9) && 
                (pointerY < (menuY + 9) + 20)
            )
            {
                state.selectedMenu = 3;
                pendingAction = 4;
                state.pressPad(4);
            } 
            else if (
                (this.menuOpen) && (pointerX > menuX + 29) && 
                (pointerX < (menuX + 29) + 40) && 
                (pointerY > menuY + 65) && 
                (pointerY < (menuY + 65) + 20)
            )
            {
                state.selectedMenu = 4;
                pendingAction = 5;
                state.pressPad(5);
            } 
            else if (
                this.menuOpen && 
                (pointerX > 
                    (state.screenWidth - 
                        state.menuBar.width()) - 5) && 
                (pointerX < state.screenWidth - 5) && 
                (pointerY > 
                    menuY + (state.menuSprite.height() / 2)) && 
                (pointerY < 
                    menuY + 48 + (state.menuSprite.height() / 2)))
            {
                // Entry 5 spans the menu bar's width, ending 5 pixels from the right screen edge,
                // and reaches 48 pixels down from halfway through the menu sprite's height.
                state.selectedMenu = 5;
                pendingAction = 8;
                state.pressPad(8);
            }
        }

        return true;
    }

    /**
     * If handlePress stored a code, it goes to state.releasePad, selectedMenu is cleared and true
     * is returned. pendingAction is zeroed last, so a second call without a new press returns
     * false.
     */
    public final boolean commitAction (int pointerX, int pointerY)
    {
        boolean sendEvent = false;

        active = false;

        //any of the "hit-able" sections were touched
        if (pendingAction != 0)
        {							
            state.releasePad(pendingAction);
                        
            sendEvent = true;

            state.selectedMenu = 0;															
        }

        // The hold timer resets when there is no timeout, the timeout has run out, or no ticks are
        // counted.
        if ((timeout == 0) || 
            ((timeout - (state.currentTime() - startTime) < 0)
                || (holdTicks == 0)))
        {
            // Example: timeout 300, startTime 1000 and a current time of 1400 give 300 - 400 =
            // -100, so both counters reset; at 1200 with holdTicks nonzero they are kept.
            startTime = 0;
            holdTicks = 0;
        }

        pendingAction = 0;

        return sendEvent;
    }

    public static final int TOUCH_SLOP = 20;
    public static final int TOUCH_RANGE = 20;
    
    //dimensions
    private int originX;
    private int originY;
    private int width;
    private int height;

    private int phase;
    private int centerX;
    private int centerY;

    /**
     * arrowSize is the extent across an arrow and arrowWidth its depth along its axis.
     */
    private short arrowSize;
    private short arrowWidth;

    private int colorFill, colorBack, colorDisabled, colorPressed;
    private byte padding;
    private byte gap;

    /**
     * Each arrow holds six ints, three x,y corners tip first; bounds holds left, top, right,
     * bottom. computeShapes replaces all five on every call.
     */
    public int[] leftArrow, rightArrow, upArrow, downArrow, bounds;
            
    public int keyUp, keyDown, keyLeft, keyRight, keyFire;
    
    public boolean inZoneA, inZoneE, inZoneG;
    public boolean inZoneF, inZoneB, inZoneC, inZoneD;
    
    public boolean inZoneH, inZoneI, inZoneJ;
    
    public boolean menuOpen;
    
    public int anchorX, anchorY, targetX, targetY;

    public int pointX, pointY;
    public int dotX, dotY;
    
    public boolean active;
    
    public int touchId;
    
    public int repeatDelay, holdTicks, startTime, timeout;

    /**
     * Action code from the latest press, or 0; commitAction releases it and resets it.
     */
    public short pendingAction;
    
    private boolean visible;

    GameState state;
}
