import java.io.InputStream;
import java.util.Hashtable;

/**
 * A page the browser shows: built from a response's header fields and body.
 */
interface MenuHost {
	/**
	 * length is -1 when the response gave no length.
	 */
	public void loadMenu(Hashtable fields, String mime, long length, InputStream data);

	public void onShow();

	public void onHide();
}
