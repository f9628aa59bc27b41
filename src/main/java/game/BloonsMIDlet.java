/*
 * Runs the app's platform lifecycle for one Game screen. startApp builds the Game on first use and
 * shows it through Display, pauseApp forwards hideNotify to it, and destroyApp puts it into state
 * 3. The remaining fields hold subscription and carrier values together with the key names they
 * are read under.
 */
package game;

import unnamed.BaseMIDlet;
import unnamed.Display;
import unnamed.Game;

public class BloonsMIDlet extends BaseMIDlet {
	private Game screen;

	public static boolean sRunning;
	public String subscriptionUrl;
	public String skuId;
	public String carrierId;
	public String userId;
	public String carrierDeviceId;
	public boolean subscribed;
	public final String CODE = "YOUR_APP_CODE";
	public boolean soundEnabled = true;
	public boolean vibrationEnabled = true;

	public final String SUBSCRIPTION_URL_KEY = "Subscription-URL";
	public final String ACTION = "?";
	public final String SKU_ID_KEY = "Mserver-SKU-Id";
	public final String CARRIER_ID_KEY = "Mserver-Carrier-Id";
	public final String USER_ID_KEY = "Mserver-User-Id";
	public final String CARRIER_DEVICE_ID_KEY = "CarrierDeviceId";
	public final String AR_PREFIX_KEY = "HOM_arPrefix";
	public final String AR_SOURCE_KEY = "HOM_arSource";
	public boolean started = false;

	public BloonsMIDlet() {
	}

	@Override
	public void startApp() {
		// The flag is cleared on every start, including a resume after a pause.
		sRunning = false;

		// The Game is built only on the first start, so a resume shows the same screen with its
		// state intact.
		if (this.screen == null) {
			this.screen = new Game(this);
		}

		Display.a(this).a(this.screen);
	}

	@Override
	public void pauseApp() {
		screen.hideNotify();
	}

	public void clearStarted() {
		started = false;
	}

	@Override
	public void destroyApp(boolean showView) {
		// showView does not change anything: the screen is always sent to state 3.
		screen.setState(3);
	}
}
