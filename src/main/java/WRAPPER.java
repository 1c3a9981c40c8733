/*
 * Runs a BrowserCore check before the game. The first startApp only launches an asynchronous
 * check, and later calls reach StreetBiker.startApp only while checkingLicense is false.
 * restartGame clears that flag, then initialises and starts the game.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends StreetBiker {
	private boolean started;

	public static void verifyLicense(MIDlet app) {
		if (app instanceof WRAPPER) {
			checkingLicense = true;

			BrowserCore bc = new BrowserCore(app);
			bc.setAppId("YOUR_APP_ID");
			bc.setCallback((WRAPPER) app);

			bc.check();
		} else
			app.notifyDestroyed();
	}

	public final void quit() {
		checkingLicense = false;
		notifyDestroyed();
	}

	public void startApp() {
		if (started) {
			if (!checkingLicense)
				try {
					super.startApp();
				} catch (Exception e) {
				}
		} else {
			checkingLicense = true;
			started = true;

			BrowserCore bc = new BrowserCore(this);
			bc.setAppId("YOUR_APP_ID");
			bc.setCallback(this);

			bc.checkAsync();
		}
	}
	
	public final void restartGame() {
		checkingLicense = false;
		
		try {
			super.initGame();
		} catch(Exception e) {
			// A failure in initGame or startApp is rethrown as an Error carrying only the
			// exception's text.
			throw new Error(e.toString());
		}

		try {
			startApp();
		} catch(Exception e) {
			throw new Error(e.getMessage());
		}
	}

	private static boolean checkingLicense = false;
}
