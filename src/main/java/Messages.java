/**
 * The texts the licence browser shows.
 */
final class Messages {
	/**
	 * Joined to the exception's message, or its toString when the message is null, to form the
	 * text handleError shows.
	 */
	static final String title = "Licence";
	static final String pageTitle = "Loading...";
	static final String checking = "Checking the licence...";
	static final String refused = "The licence was refused.";
	static final String failed = "The licence check failed: ";
	static final String exit = "Exit";
}
