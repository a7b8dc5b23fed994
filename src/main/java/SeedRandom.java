import java.util.Random;

/**
 * The level's random source: the layout of the endless modes and the floor tiles. The seed is the
 * time of the last input, so each run differs.
 */
public final class SeedRandom extends Random
{
	/**
	 * Equal seeds give equal sequences, so a given seed repeats the same layout and tiles.
	 */
	public SeedRandom(long seed)
	{
		super(seed);
	}
}
