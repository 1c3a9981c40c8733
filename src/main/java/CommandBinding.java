/*
 * Stream callback that adds its command to the browser when the stream finishes and passes any
 * error to the browser; start is ignored.
 */
import javax.microedition.lcdui.Command;

final class CommandBinding implements StreamCallback
{
	private final BrowserCore browser;
	private final Command command;

	public CommandBinding(BrowserCore browser, Command command)
	{
		this.browser = browser;
		this.command = command;
	}

	public final void onFinish()
	{
		browser.addCommand(command);
	}

	public final void onStart()
	{
	}

	public final void onError(Exception e)
	{
		browser.handleError(e);
	}
}
