public interface LapCounts
{
	/**
	 * The laps of a race on each track, indexed by track (0..4).
	 */
	static final byte[] values =
		{ 2, 3, 4, 3, 3 };
}
