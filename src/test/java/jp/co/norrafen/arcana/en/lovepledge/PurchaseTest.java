/*
 * These Robolectric tests cover the purchase path against GameServer and the billing library's
 * IabHelper. Each test starts the server and launches a game screen whose page has finished, so
 * its interfaces exist. It presses buy through the BuyItem interface and hands back the purchase
 * screen's result. Then it waits on the main looper for what follows: requests to the server,
 * consumption, retry dialogs and page loads. Owned items persist for the process, so @After
 * consumes them.
 */
package jp.co.norrafen.arcana.en.lovepledge;

import static jp.co.norrafen.arcana.en.lovepledge.GameActivityTest.GAME_PAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.co.norrafen.arcana.en.lovepledge.util.HTML5WebView;
import jp.co.norrafen.arcana.en.lovepledge.util.SharedPreferenceUtil;

/** Buying, sending to the game's server, consuming and restoring, with the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * These are the server paths checked below: in-app sends go by GET to ARS020, subscriptions
	 * are posted to ARS010, and restores are posted to ARS031.
	 */
	private static final String ARS020 = "/me/ARS020/";
	private static final String ARS031 = "/me/ARS031/2";
	private static final String ARS010 = "/me/ARS010/2";

	private final Context app = RuntimeEnvironment.getApplication();
	private final GameServer server = new GameServer();
	private GameActivity game;

	@Before
	public void start() throws Exception {
		server.start();
		game = launch();
	}

	@After
	public void stop() {
		server.stop();
		// The store keeps what is owned for the process: leave nothing for the next test.
		final IabHelper store = new IabHelper(app, "");
		// The query and the consumes report through callbacks that run when the main looper is
		// idled below.
		store.queryInventoryAsync((result, inventory) -> {
			for (Purchase p : inventory.getAllPurchases()) {
				store.consumeAsync(p, (purchase, consumed) -> { });
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GameActivity launch() {
		GameActivity started = Robolectric.buildActivity(GameActivity.class).setup().get();
		HTML5WebView webView = Host.webView(started);
		// Finishing the page registers the BuyItem and CancelSubscription interfaces that the
		// tests call.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, GAME_PAGE);
		return started;
	}

	/** The page's buy button, then the purchase screen's paid result. */
	private void buy(String sku, String type, boolean savedPayload) throws Exception {
		Host.callFromPage(game, "BuyItem", "onBuyItemClicked", sku, type);
		ShadowActivity.IntentForResult flow = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(GameActivity.RC_REQUEST, flow.requestCode);
		// The result request is also recorded among plain started activities. Removing it here
		// leaves later getNextStartedActivity checks with only what the app starts after the
		// purchase.
		shadowOf(game).getNextStartedActivity();
		String json = new JSONObject().put("orderId", "GPA.1234-" + sku).put("packageName", app.getPackageName())
				.put("productId", sku).put("purchaseTime", 1765800000000L).put("purchaseState", 0)
				.put("developerPayload", savedPayload ? game.loadPayload() : "another payload")
				.put("purchaseToken", "token-" + sku).toString();
		// This delivers the paid result to onActivityResult, as the purchase screen would.
		shadowOf(game).receiveResult(flow.intent, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "signature"));
	}

	private List<String> owned() {
		List<String> skus = new ArrayList<String>();
		new IabHelper(app, "").queryInventoryAsync((result, inventory) -> skus.addAll(inventory.getAllOwnedSkus()));
		// The callback fills the list during this idle, so the list is complete when returned.
		shadowOf(Looper.getMainLooper()).idle();
		return skus;
	}

	private String page(Activity activity) {
		return shadowOf(Host.webView(activity)).getLastLoadedUrl();
	}

	/** The retry dialog shown after the one given, past the progress dialogs. */
	private AlertDialog nextDialog(AlertDialog previous) throws InterruptedException {
		AlertDialog[] latest = new AlertDialog[1];
		Host.idleUntil(() -> {
			for (Dialog shown : ShadowDialog.getShownDialogs()) {
				// ProgressDialog is a kind of AlertDialog, so it is excluded explicitly; the last
				// matching dialog shown wins.
				if (shown instanceof AlertDialog && !(shown instanceof ProgressDialog)) {
					latest[0] = (AlertDialog) shown;
				}
			}
			// With previous null, any retry dialog ends the wait.
			return latest[0] != previous;
		});
		AlertDialog dialog = latest[0];
		assertEquals("Communication Error", shadowOf(dialog).getTitle());
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void inAppItemIsSentThenConsumed() throws Exception {
		server.answer(ARS020, "true");
		buy("gem100", "inapp", true);
		// The token is saved before the send and the item stays owned until the server has
		// accepted it.
		assertEquals("token-gem100", SharedPreferenceUtil.getToken(game, "gem100"));
		assertEquals(Arrays.asList("gem100"), owned());

		// The item is consumed only after the send succeeds, so an empty inventory means the whole
		// path finished.
		Host.idleUntil(() -> owned().isEmpty());
		GameServer.Request sent = server.request(ARS020);
		assertEquals("GET", sent.method);
		assertEquals(new HashSet<String>(Arrays.asList("guid", "nonce", "order_id", "package_name", "product_id",
				"developer_payload", "gp_pch_flg", "purchase_time", "purchase_state", "purchase_token")),
				sent.params.keySet());
		assertEquals("ON", sent.params.get("guid"));
		assertEquals("GPA.1234-gem100", sent.params.get("order_id"));
		assertEquals(app.getPackageName(), sent.params.get("package_name"));
		assertEquals("gem100", sent.params.get("product_id"));
		assertEquals("1", sent.params.get("gp_pch_flg"));
		assertEquals("1765800000000", sent.params.get("purchase_time"));
		assertEquals("0", sent.params.get("purchase_state"));
		assertEquals("token-gem100", sent.params.get("purchase_token"));
		// Consuming also deletes the saved token.
		assertNull(SharedPreferenceUtil.getToken(game, "gem100"));
		// After success the cache is cleared and the game page reloaded, with no other screen
		// started.
		assertTrue(shadowOf(Host.webView(game)).wasClearCacheCalled());
		assertEquals(GAME_PAGE, page(game));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void anotherDeveloperPayloadOpensTheErrorScreen() throws Exception {
		server.answer(ARS020, "true");
		buy("gem100", "inapp", false);
		Intent[] next = new Intent[1];
		Host.idleUntil(() -> (next[0] = shadowOf(game).getNextStartedActivity()) != null);
		assertEquals(ErrorActivity.class.getName(), next[0].getComponent().getClassName());
		ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, next[0]).setup().get();
		// The error screen's only view is its TextView, the first child of the content frame.
		TextView message = (TextView) ((ViewGroup) error.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(error.getString(R.string.error_message), message.getText().toString());
	}

	@Test
	public void loginAnswerOpensTheLoginPage() throws Exception {
		// The send path comes from the current page: a page at /me/ARAP020/ev01/gacha#top sends to
		// /me/ARS020/ev01/gacha.
		shadowOf(Host.webView(game)).pushEntryToHistory("http://arca-na.com/me/ARAP020/ev01/gacha#top");
		server.answer("/me/ARS020/ev01/gacha", "login");
		buy("gem100", "inapp", true);
		// The answer "login" leads to the login page, and the item is left unconsumed.
		Host.idleUntil(() -> "http://arca-na.com/me/login/ld/2?guid=ON".equals(page(game)));
		assertEquals("ON", server.request("/me/ARS020/ev01/gacha").params.get("guid"));
		assertEquals(Arrays.asList("gem100"), owned());
	}

	@Test
	public void unreachableServerOffersARetryThatSendsAgain() throws Exception {
		// With the server stopped, the send fails and a retry dialog shows.
		server.stop();
		buy("gem100", "inapp", true);
		AlertDialog retry = nextDialog(null);
		assertEquals("Unable To Communicate. \nAccounting not completed.", shadowOf(retry).getMessage());

		// The server is started again with an answer, and the retry sends the same purchase.
		server.answer(ARS020, "true").start();
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> owned().isEmpty());
		assertEquals("gem100", server.request(ARS020).params.get("product_id"));
	}

	@Test
	public void cancelledPurchaseSendsNothing() throws Exception {
		Host.callFromPage(game, "BuyItem", "onBuyItemClicked", "gem100", "inapp");
		ShadowActivity.IntentForResult flow = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("gem100", flow.intent.getStringExtra("sku"));
		shadowOf(game).receiveResult(flow.intent, Activity.RESULT_CANCELED, null);
		// The pause lets any background send reach the server before the checks. The idle that
		// follows runs the looper once.
		Thread.sleep(300);
		Host.idleUntil(() -> true);
		assertTrue(server.requests.isEmpty());
		assertTrue(owned().isEmpty());
		assertNull(SharedPreferenceUtil.getToken(game, "gem100"));
	}

	@Test
	public void subscriptionIsPostedAndItsAnswerChoosesThePage() throws Exception {
		// Subscriptions are posted, and a non-empty answer clears the cache and reloads the game
		// page.
		server.answer(ARS010, "ok");
		buy("vip30", "subs", true);
		Host.idleUntil(() -> shadowOf(Host.webView(game)).wasClearCacheCalled());
		GameServer.Request sent = server.request(ARS010);
		assertEquals("POST", sent.method);
		assertEquals("vip30", sent.params.get("product_id"));
		assertEquals("token-vip30", sent.params.get("purchase_token"));
		assertEquals(GAME_PAGE, page(game));

		// An empty answer, that is 503, puts the error script into the page and starts no other
		// screen.
		server.answer(ARS010, null);
		buy("vip90", "subs", true);
		Host.idleUntil(() -> page(game).startsWith("javascript:document.getElementById('error_message')"));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void restoreSendsWhatIsStillOwnedAndRetriesAFailedConsume() throws Exception {
		// The first send gets 503, so its retry dialog is shown and the item stays owned.
		server.answer(ARS020, null);
		buy("gem100", "inapp", true);
		AlertDialog sendFailed = nextDialog(null);
		// The app stopped before that send finished, so the token is still saved.
		SharedPreferenceUtil.saveToken(app, "gem100", "token-gem100");
		// Requests are cleared so the checks below see only what the relaunch sends.
		server.requests.clear();
		server.answer(ARS020, "true").answer(ARS031, "inapp");

		// A new screen whose page finishes both resends the saved token to ARS020 and posts the
		// owned item to ARS031 for restore.
		launch();
		// Both answers consume the item: the second consume finds it gone and offers a retry.
		AlertDialog consumeFailed = nextDialog(sendFailed);
		assertTrue(owned().isEmpty());
		assertEquals("gem100", server.request(ARS020).params.get("product_id"));
		GameServer.Request restore = server.request(ARS031);
		assertEquals("POST", restore.method);
		assertEquals("gem100", restore.params.get("sku"));
		assertEquals("token-gem100", restore.params.get("purchase_token"));

		// The retry consumes again, finds nothing owned, and shows yet another dialog.
		consumeFailed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		nextDialog(consumeFailed);
	}

	@Test
	public void unreachableServerAtRestoreOffersARetry() throws Exception {
		server.answer(ARS020, null);
		buy("gem100", "inapp", true);
		AlertDialog sendFailed = nextDialog(null);
		server.stop();

		GameActivity again = launch();
		AlertDialog retry = nextDialog(sendFailed);
		// The back key does not dismiss the retry dialog, so the retry must be chosen.
		retry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		retry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(retry.isShowing());

		// The restore answer is set before restarting, so the retry posts the restore, consumes
		// the item and reloads the new screen's page.
		server.answer(ARS031, "inapp").start();
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> owned().isEmpty());
		assertEquals("gem100", server.request(ARS031).params.get("sku"));
		assertTrue(shadowOf(Host.webView(again)).wasClearCacheCalled());
		assertEquals(GAME_PAGE, page(again));
	}
}
