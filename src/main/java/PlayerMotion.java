/**
 * The side step between lanes: a position that moves toward a target by the step it is given and
 * stops on the target.
 */
public final class PlayerMotion
{
	private int position;
	private int target;

	public final void start(int from, int to)
	{
		position = from;
		target = to;
	}

	/**
	 * delta must not be negative. The position never passes the target: from 0 toward 10 by 4 it
	 * gives 4, 8, 10, 10.
	 */
	public final int step(int delta)
	{
		if (position < target)
			position = Math.min(target, position + delta);
		else
			position = Math.max(target, position - delta);
		return position;
	}
}
