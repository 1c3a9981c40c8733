public interface Spacings
{
	/**
	 * Five fixed spacing values; callers rely on this order.
	 */
	static final byte[] values =
		{ 2, 3, 4, 3, 3 };
}
