/*
 * Task that, when run, asks BrowserCore to load url under title with itself as the response
 * listener, then forwards the response's status, content type, encoding and stream to the owning
 * browser.
 */
import java.io.InputStream;

final class ResourceLoader extends Task implements ResponseListener
{
	private final String url;
	private final String title;

	public ResourceLoader(BrowserCore r, String url, String title)
	{
		super(r);
		this.url = url;
		this.title = title;
	}

	protected final void doWork()
	{
		BrowserCore.loadResource(owner, this, url, title);
	}

	public final void onResponse(int statusCode, String contentType, String contentEncoding,
							InputStream in)
	{
		owner.handleResponse(statusCode, contentType, contentEncoding, in);
	}
}
