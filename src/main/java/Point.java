public final class Point
{
	int	x;
	int	y;

	final void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	// to 8-bit fixed point
	final void toFixed()
	{
		x <<= 8;
		y <<= 8;
	}
}
