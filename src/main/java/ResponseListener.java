import java.io.InputStream;

/**
 * Receives the answer to a request: its status, content type and encoding, and its body.
 */
interface ResponseListener {
	/**
	 * loadResource passes an empty stream, not null, when the body cannot be opened.
	 */
	public void onResponse(int statusCode, String contentType, String contentEncoding, InputStream in);
}
