/**
 * Holds a rectangle's four edges as public short fields and has no behaviour.
 */
public class Bounds {

	public short left,top,right,bottom;
}
