import java.util.Random;

public final class RandomUtil
{
	private static final Random	random	= new Random();

	// a number from min up to, not including, max
	static int nextInt(int min, int max)
	{
		return min + random.nextInt(max - min);
	}
}
