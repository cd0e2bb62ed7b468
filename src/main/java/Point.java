/**
 * Mutable pair of public integer coordinates with no behaviour of its own.
 */
public class Point
{
	public int x, y;
}
