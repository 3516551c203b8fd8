/*
 * These Robolectric tests cover the game screen. Each test instance builds a new GameActivity and
 * finds its HTML5WebView in the window. The tests then drive the page client's callbacks, the
 * options menu, key presses and the long-press listener directly. They check what the shadows
 * record: loaded URLs, dialogs, toasts, started intents, media inserts and registered JavaScript
 * interfaces. Tests that need a server response start GameServer. Tests that need a drawn page
 * swap in DrawingWebView.
 */
package jp.co.norrafen.arcana.en.lovepledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Picture;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import jp.co.norrafen.arcana.en.lovepledge.util.HTML5WebView;
import jp.co.norrafen.arcana.en.lovepledge.util.Utilities;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	static final String GAME_PAGE = "http://arca-na.com/me/lp/index/2?guid=ON";
	/**
	 * This is the bundled page that replaces any page that fails to load.
	 */
	static final String ERROR_PAGE = "file:///android_asset/html/ARAP001_en.html";

	/**
	 * JUnit makes a new instance for each test, so every test gets its own activity and WebView.
	 */
	private final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
	private final HTML5WebView webView = Host.webView(game);
	/**
	 * This is the client the activity installed. Calling its methods plays the part of the
	 * WebView's own events.
	 */
	private final WebViewClient client = shadowOf(webView).getWebViewClient();

	@Test
	public void gamePageLoadsWithTheArcanaUserAgent() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The cached UUID is cleared so this first activity must read or create one, not reuse one
		// from an earlier test.
		newProcess();
		// The device id is set before the activity is built because it is read into the user agent
		// during creation.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("355000000000001");
		HTML5WebView first = Host.webView(Robolectric.buildActivity(GameActivity.class).setup().get());
		String uuid = app.getSharedPreferences("sharedPref", Context.MODE_PRIVATE).getString("data_UUID", null);
		assertNotNull(uuid);
		assertEquals(GAME_PAGE, shadowOf(first).getLastLoadedUrl());
		assertTrue(first.getSettings().getJavaScriptEnabled());
		// The user agent is a fixed prefix, the device id, then the UUID, with no separator
		// between the last two.
		assertEquals("arca-na Android deviceId:355000000000001" + uuid, first.getSettings().getUserAgentString());
		newProcess();
		// With the cache cleared again, an equal user agent proves that the UUID was read back
		// from preferences rather than generated anew.
		HTML5WebView second = Host.webView(Robolectric.buildActivity(GameActivity.class).setup().get());
		assertEquals(first.getSettings().getUserAgentString(), second.getSettings().getUserAgentString());
	}

	/** Forgets the UUID that Utilities keeps for the process, as a new process would. */
	private static void newProcess() throws Exception {
		// The field is found by name, so renaming sUUID makes this throw NoSuchFieldException.
		Field cached = Utilities.class.getDeclaredField("sUUID");
		cached.setAccessible(true);
		cached.set(null, null);
	}

	@Test
	public void loadingDialogShowsWhileAPageLoadsThenThePageGetsItsInterfaces() {
		client.onPageStarted(webView, GAME_PAGE, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("Loading…", shadowOf((ProgressDialog) loading).getMessage());
		// Interfaces are not registered while the page is still loading.
		assertNull(shadowOf(webView).getJavascriptInterface("BuyItem"));

		// Finishing the load both dismisses the dialog and registers the page's interfaces.
		client.onPageFinished(webView, GAME_PAGE);
		assertFalse(loading.isShowing());
		assertNotNull(shadowOf(webView).getJavascriptInterface("BuyItem"));
		assertNotNull(shadowOf(webView).getJavascriptInterface("CancelSubscription"));
	}

	@Test
	public void loadErrorShowsTheBundledPageAndRewritesIt() throws Exception {
		// The rewrite script targets these three element ids, so the bundled page must contain all
		// of them.
		try (InputStream in = game.getAssets().open("html/ARAP001_en.html")) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			for (String id : new String[] { "error_message", "logo_url", "button_url" }) {
				assertTrue(id, page.contains("id=\"" + id + "\""));
			}
		}
		client.onPageStarted(webView, GAME_PAGE, null);
		// A load error dismisses the loading dialog and loads the bundled error page in place of
		// the failed one.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", GAME_PAGE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());

		// When the error page finishes, the activity loads a javascript: URL that fills in the
		// message. It also points the logo and the button back at the page that failed, so tapping
		// either one retries it.
		client.onPageFinished(webView, ERROR_PAGE);
		String script = shadowOf(webView).getLastLoadedUrl();
		assertTrue(script, script.startsWith("javascript:document.getElementById('error_message').innerHTML='Unable To Communicate"));
		assertTrue(script, script.contains("document.getElementById('logo_url').href='" + GAME_PAGE + "';"));
		assertTrue(script, script.contains("document.getElementById('button_url').href='" + GAME_PAGE + "';"));
	}

	@Test
	public void mailtoLinkOpensTheMailAppAndReloads() {
		// A mailto link starts an ACTION_SENDTO intent with the same URI and reloads the WebView
		// once.
		client.shouldOverrideUrlLoading(webView, "mailto:support@arca-na.com");
		Intent mail = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@arca-na.com", mail.getDataString());
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}

	@Test
	public void optionsMenuFollowsTheHistory() {
		Menu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		// Items are enabled in the prepare step from the WebView's history, so prepare is called
		// again after each history change.
		game.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(GameActivity.OPTION_MENU_BACK).isEnabled());
		assertFalse(menu.findItem(GameActivity.OPTION_MENU_FORWARD).isEnabled());

		// After two entries the WebView stands on the second, so back is possible and forward is
		// not.
		shadowOf(webView).pushEntryToHistory(GAME_PAGE);
		shadowOf(webView).pushEntryToHistory("http://arca-na.com/me/mypage/2?guid=ON");
		game.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(GameActivity.OPTION_MENU_BACK).isEnabled());
		assertFalse(menu.findItem(GameActivity.OPTION_MENU_FORWARD).isEnabled());

		game.onOptionsItemSelected(menu.findItem(GameActivity.OPTION_MENU_BACK));
		assertEquals(GAME_PAGE, webView.getUrl());
		game.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(GameActivity.OPTION_MENU_FORWARD).isEnabled());
		game.onOptionsItemSelected(menu.findItem(GameActivity.OPTION_MENU_FORWARD));
		assertEquals("http://arca-na.com/me/mypage/2?guid=ON", webView.getUrl());
		assertEquals("Refresh", menu.findItem(GameActivity.OPTION_MENU_RELOAD).getTitle());
		game.onOptionsItemSelected(menu.findItem(GameActivity.OPTION_MENU_RELOAD));
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}

	@Test
	public void backKeyLeavesTheFullScreenViewThenGoesBackThenCloses() {
		View video = new View(game);
		boolean[] hidden = { false };
		// The lambda records whether the activity tells the page that its full-screen view closed.
		webView.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
		assertTrue(webView.inCustomView());
		// The video's parent is the full-screen container and the WebView's parent is the page
		// frame, so these two checks show that the visibility swap happened.
		assertEquals(View.VISIBLE, ((View) video.getParent()).getVisibility());
		assertEquals(View.GONE, ((View) webView.getParent()).getVisibility());
		// The first back press only leaves full screen: the view is dropped, the callback fires
		// and the page frame shows again.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(webView.inCustomView());
		assertTrue(hidden[0]);
		assertEquals(View.VISIBLE, ((View) webView.getParent()).getVisibility());

		shadowOf(webView).pushEntryToHistory(GAME_PAGE);
		shadowOf(webView).pushEntryToHistory("http://arca-na.com/me/mypage/2?guid=ON");
		// With history, back moves to the previous page and keeps the screen open.
		pressBack();
		assertEquals(GAME_PAGE, webView.getUrl());
		assertFalse(game.isFinishing());

		// At the first history entry there is nothing to go back to, so back closes the screen.
		pressBack();
		assertTrue(game.isFinishing());
	}

	private void pressBack() {
		// Both down and up are sent, so the press counts whether the activity acts on key down or
		// key up.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void longPressOnAnImageLinkSavesTheImage() throws Exception {
		longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://127.0.0.1/me/mypage/2");
		// A plain link gives no save dialog; only image links, or the AR034 pages in the next
		// test, do.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Robolectric's MediaStore refuses _data, as a device does only for apps on scoped storage.
		ShadowContentResolver.registerProviderInternal("media", null);
		// The server answers any .png path with an image, so the download below succeeds.
		GameServer server = new GameServer().start();
		try {
			longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://arca-na.com/img/card01.png");
			assertEquals("Save Image", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			clickSave();
		} finally {
			server.stop();
		}
		assertEquals("Image Has Been Saved", ShadowToast.getTextOfLatestToast());
		// The picture lands in the LovePledge folder of external storage, and it must be the only
		// file there.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "LovePledge").listFiles();
		assertEquals(1, saved.length);
		// The name is eight digits, an underscore, six digits and .jpg.
		assertTrue(saved[0].getName(), saved[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
		assertTrue(saved[0].length() > 0);
		// The saved file is also entered in the media store, by its absolute path, as a JPEG.
		ShadowContentResolver.InsertStatement insert = shadowOf(game.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		assertEquals(saved[0].getAbsolutePath(), insert.getContentValues().getAsString("_data"));
		assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
	}

	/** Robolectric's WebView draws nothing; this gives the page's picture that a device's WebView draws. */
	@Implements(WebView.class)
	public static class DrawingWebView extends ShadowWebView {
		@Implementation
		protected Picture capturePicture() {
			Picture picture = new Picture();
			// Nothing is drawn into the picture; it only has a size of 8 by 8.
			picture.beginRecording(8, 8);
			picture.endRecording();
			return picture;
		}
	}

	@Test
	@Config(shadows = DrawingWebView.class)
	public void saveReportsAFailedDownloadAndCapturesAnyAR034Page() {
		// No server answers, so the download fails.
		longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://arca-na.com/img/card01.png");
		// Without a server the download fails, so there is a failure toast and the LovePledge
		// folder is never created, which makes listFiles return null.
		clickSave();
		assertEquals("Failed To Save Image", ShadowToast.getTextOfLatestToast());
		assertNull(new File(Environment.getExternalStorageDirectory(), "LovePledge").listFiles());

		ShadowContentResolver.registerProviderInternal("media", null);
		// This is a text link, not an image, yet its AR034 path still offers saving. The image
		// comes from capturing the WebView through DrawingWebView, so no server is needed.
		longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://arca-na.com/me/AR034/index/2");
		clickSave();
		assertEquals("Image Has Been Saved", ShadowToast.getTextOfLatestToast());
	}

	private void clickSave() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The save finishes with work posted to the main looper; idling runs it before the toast
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void longPress(int type, String url) {
		// The listener reads this hit-test result to decide what was pressed.
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
		shadowOf(webView).getOnLongClickListener().onLongClick(webView);
	}

	@Test
	public void marketLinkOpensTheAppsStorePage() throws Exception {
		// The interfaces exist only after a page finishes, so this must come before the call.
		client.onPageFinished(webView, GAME_PAGE);
		Host.callFromPage(game, "CancelSubscription", "launchMarketAppDetail");
		Intent market = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The intent opens the store's details page for this app's own package name.
		assertEquals("market://details?id=" + game.getPackageName(), market.getDataString());
	}
}
