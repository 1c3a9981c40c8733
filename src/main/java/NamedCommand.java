/*
 * An LCDUI Command that carries three extra strings, a key, a short label and a hint, readable
 * through getters. Both public constructors delegate to the private one, and the four-argument
 * form leaves the key and short label null.
 */
import javax.microedition.lcdui.Command;

final class NamedCommand extends Command
{
	private final String key;
	private final String shortLabel;
	private final String hint;
	private final Runnable action;

	private NamedCommand(String key, int type, int priority, String hint, String shortLabel, String label, Runnable action)
	{
		super(label, type, priority);
		this.key = key;
		this.hint = hint;
		this.shortLabel = shortLabel;
		// The action is always null, whichever constructor is used, so getAction returns null.
		this.action = null;
	}

	public NamedCommand(String key, int type, int priority, String hint, String shortLabel, String label)
	{
		this(key, type, priority, hint, shortLabel, label, null);
	}

	/**
	 * Argument order differs from the six-argument form: hint comes first, then label, type and
	 * priority.
	 */
	public NamedCommand(String hint, String label, int type, int priority)
	{
		this(null, type, priority, hint, null, label, null);
	}

	public final String getKey()
	{
		return key;
	}

	public final String getShortLabel()
	{
		return shortLabel;
	}

	public final String getHint()
	{
		return hint;
	}

	public final Runnable getAction()
	{
		return action;
	}
}
