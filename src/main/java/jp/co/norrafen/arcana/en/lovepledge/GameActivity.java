/*
 * Hosts the game inside a full-screen web view and bridges its pages to in-app billing, saving
 * images and a few menu and key actions. Page scripts call the `BuyItem` bridge, which starts a
 * purchase with a freshly saved payload. The billing result comes back through `onActivityResult`
 * into `sendBuyedItem`, which stores the purchase token, posts the purchase to the server and,
 * once the server confirms, consumes the item and reloads the game. At creation an inventory query
 * re-sends owned items that still have a stored token, so interrupted purchases are finished
 * later. The token store, the saved payload and the static item type are shared by these steps
 * across callbacks.
 */
package jp.co.norrafen.arcana.en.lovepledge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.norrafen.arcana.en.lovepledge.billing.ItemPurchaseActivity_lib;
import jp.co.norrafen.arcana.en.lovepledge.util.HTML5WebView;
import jp.co.norrafen.arcana.en.lovepledge.util.Logger;
import jp.co.norrafen.arcana.en.lovepledge.util.SharedPreferenceUtil;
import jp.co.norrafen.arcana.en.lovepledge.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ゲーム画面表示用のActivity
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class GameActivity extends Activity {
	/**
	 * Selects which action the Retry button of `showAlertDialogOnFailure` repeats: resend the
	 * purchase, retry the consume, or rerun the inventory check.
	 */
	static final int FAILURE_ON_POST_BUY_ITEM_API = 0; // アイテム購買処理時のエラー情報
	static final int FAILURE_ON_CONSUME_ITEM = 1; // 消費処理時のエラー情報
	static final int FAILURE_ON_CHECK_GOOGLE_PLAY_ITEMS = 2; // 復帰処理通信時のエラー情報

	/**
	 * JSON keys read from the purchase data in `sendBuyedItem`.
	 */
	static final String PURCHASE_TOKEN = "purchaseToken"; // 購買トークン
	static final String PURCHASE_PRODUCT_ID = "productId"; // 商品ID
	static final String PURCHASE_TIME = "purchaseTime"; // 購入時刻
	static final String TAG = "Buy Item"; // ログ出力用タグ
	/**
	 * Request code passed to both purchase flows; `mHelper.handleActivityResult` uses it to
	 * recognise the result as its own.
	 */
	static final int RC_REQUEST = 10001; // It can be any number.
	private static final SecureRandom RANDOM = new SecureRandom(); // nonce生成時のＰＲＮＧ
	private static HashSet<Long> sKnownNonces = new HashSet<Long>(); // 生成された nonce の保持用

	/**
	 * Created in `initWebView`; every navigation, page script and the capture for image saving go
	 * through this one view.
	 */
	private HTML5WebView mWebView; // 表示対象となるWebView
	public static final String ITEM_TYPE_INAPP = "inapp"; // 消費される通貨
	public static final String ITEM_TYPE_SUBS = "subs";
	/* オプションメニュー番号 */
	public static final int OPTION_MENU_RELOAD = Menu.FIRST;
	public static final int OPTION_MENU_BACK = Menu.FIRST + 1;
	public static final int OPTION_MENU_FORWARD = Menu.FIRST + 2;

	ItemPurchaseActivity_lib purchace = new ItemPurchaseActivity_lib();

	private ProgressDialog mProgressDialog; // プログレスバー
	private AlertDialog alertDialog; // アラートダイアログ

	/**
	 * Product id of the purchase being sent; `sendBuyedItem` sets it, and the server callbacks use
	 * it later to delete that product's stored token.
	 */
	private String productId;
	/**
	 * Payload read from the purchase JSON; the server callbacks compare it with `checkPayload`,
	 * the value saved when the purchase started, and open `ErrorActivity` when they differ.
	 */
	private String developerPayload;
	private String checkPayload;

	/* アイテム購入処理ライブラリ用 */
	IabHelper mHelper;
	/**
	 * Used only by `consumeItem`. `onResume` replaces it every time, while `mHelper` is created
	 * once in `onCreate` for the inventory query and purchase flows.
	 */
	IabHelper mConsumeHelper;
	/**
	 * Static, so it outlives this activity instance; it defaults to "inapp". `sendBuyedItem` uses
	 * it to choose the item API or the subscription API, and purchases resent from the inventory
	 * query reuse whatever value was set last.
	 */
	private static String purchaceItemType = ITEM_TYPE_INAPP; // 購入されたアイテムの種別
	/* 画像DL対象のエクステンション */
	private final String[] IMAGE_EXTENSION_ARRAY = { "jpg", "png" };
	/* 画像保存用エクステンション */
	private final String IMAGE_SUFFIX = ".jpg";
	// エラー画面表示フラグ
	private boolean mIsErrorPage = false;

	/**
	 * nonceを生成する
	 * 
	 * @return String nonce 生成された nonce が返る
	 * */
	public static String generateNonce() {
		// Returns the signed decimal form, so roughly half of the nonces start with "-" (for
		// example "-4211…").
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return Long.toString(nonce);
	}

	/*
	 * 英数字を使用することがわかっているのでASCIIコードで直接指定
	 */
	public static String generateDeveloperPayload() {
		// Builds a 20-character string where each character is drawn uniformly from 62 letters and
		// digits. `onBuyItem` saves it as the purchase payload, and it is also sent as a request
		// field.
		Random rnd = new SecureRandom();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < 20; i++) {
			int val = rnd.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".length());
			buf.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(val));
		}
		return (buf.toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// プログレスダイアログの初期化
		mProgressDialog = null;

		// 画面の初期化
		initWebView();

		// The game page is loaded before the inventory check, so the progress dialog from
		// `onPageStarted` can appear while billing setup runs in the background.
		mWebView.loadUrl("http://arca-na.com/me/lp/index/2?guid=ON");

		// 所持アイテムの確認(復帰処理)
		checkGooglePlayItems();
	}

	@Override
	protected void onResume() {
		// Runs on every return to the foreground, so a fresh consume helper is set up each time.
		super.onResume();

		// 復帰処理実行
		consumeGooglePlayItems();
	}

	// [重要] JavaScriptからcallされた時にこの処理は別スレッドで処理される。
	private class JsInterface {

		/**
		 * The web page passes the product id as `what` and "inapp" or "subs" as `type`.
		 */
		@JavascriptInterface
		public void onBuyItemClicked(String what, String type) {
			onBuyItem(what, type);
		}

		@JavascriptInterface
		public void launchMarketAppDetail() {
			launchMarketApp();
		}
	}

	/**
	 * WebViewを初期化する
	 * */
	@SuppressLint("SetJavaScriptEnabled")
	protected void initWebView() {

		// WebViewの初期化
		mWebView = new HTML5WebView(this);
		// WebView設定
		mWebView.getSettings().setJavaScriptEnabled(true);

		// User-Agentの設定
		String arcanaUserAgent = Utilities.getArcanaUserAgent(getApplicationContext());
		// The same user-agent string is set on each HTTP client below, so the server sees page
		// loads and API calls from the same client.
		mWebView.getSettings().setUserAgentString(arcanaUserAgent);

		// [重要]JS→native呼び出し用のメソッド登録
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = null;
				// Only `mailto:` links leave the web view: they go to a mail app, and the current
				// page is reloaded.
				if (url.substring(0, 7).equals("mailto:")) {
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				}

				if (intent != null) {
					startActivity(intent);
					view.reload();
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			public void onLoadResource(WebView view, String url) {
			}

			@Override
			/**
			 * onPageStarted
			 * WebViewの読み込みが開始された時に呼ばれる
			 * @param WebView view 読み込み対象のWebView
			 * @param String url 現在の指定URL
			 * @param Bitmap favicon favicon画像
			 * */
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// A load that starts while the dialog is already showing keeps the existing dialog
				// and its first message (see `showProgressDialog`).
				showProgressDialog("Loading…");
			}

			@Override
			/**
			 * onPageFinished
			 * WebViewの読み込みが完了された時に呼ばれる
			 * @param WebView view 読み込み対象のWebView
			 * @param String url 現在の指定URL
			 * */
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
				// ローディングダイアログを閉じる

				dismissProgressDialog();
				// [重要]JS→native呼び出し用のインターフェースを登録
				mWebView.addJavascriptInterface(new JsInterface(), "BuyItem");
				// The bridges are registered again after every page load. Both names expose the
				// same two methods.
				mWebView.addJavascriptInterface(new JsInterface(), "CancelSubscription");
				// `mIsErrorPage` is set only in `onReceivedError`, so the message and links are
				// rewritten once, for the error page that followed a failed load. Opening the
				// error page by other means leaves it unchanged.
				if (url.equals("file:///android_asset/html/ARAP001_en.html") && mIsErrorPage) {
					mIsErrorPage = false;
					changeErrorPageScript();
				}

			}

			@Override
			/**
			 * onReceivedError
			 * WebViewの読み込みが失敗した時に呼ばれる
			 * @param WebView view 読み込み対象のWebView
			 * @param int errorCode ページにアクセスしたときに発生したエラーを表す整数値
			 * @param String description エラーの説明 ( 通常は、非常に短く、エラーの技術情報も含むことがある )
			 * @param String failingUrl エラーのあった URL
			 * */
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// ローディングダイアログを閉じる
				dismissProgressDialog();
				// エラー画面表示フラグON
				mIsErrorPage = true;
				// 読み込みを停止
				view.stopLoading();
				// エラー画面を読み込む
				view.loadUrl("file:///android_asset/html/ARAP001_en.html");
			}
		});

		// ロングタップの処理
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				WebView webView = (WebView) v;
				WebView.HitTestResult hr = webView.getHitTestResult();
				// `getExtra` returns null when the pressed spot is not a link or image.
				// `getSuffix` then returns null, and the `url != null` test below stops before the
				// null suffix is used.
				final String url = hr.getExtra();

				// ログ出力
				Log.d(TAG, "URL : " + url);

				// リンクの長押しにより起動
				final String suffix = getSuffix(url);
				// 配列をソートする
				Arrays.sort(IMAGE_EXTENSION_ARRAY);

				// URLが存在し、拡張子がjpgかpng(配列内を検索) か 動的画像(AR034)か
				if (url != null && (Arrays.binarySearch(IMAGE_EXTENSION_ARRAY, suffix) >= 0
						|| suffix.indexOf("/AR034/") != -1))
				{
					// Offers saving only for links ending in jpg or png, or containing "/AR034/".
					// `binarySearch` needs the sorted array prepared just above.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameActivity.this);

					// アラートダイアログの基本情報の設定
					alertDialogBuilder.setTitle("Save Image");
					alertDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// ダウンロード処理
								Bitmap bitmap = null;
								// A static image is fetched again over the network. An AR034 page
								// is taken from what the web view currently shows, and the link
								// itself is not used.
								if (Arrays.binarySearch(IMAGE_EXTENSION_ARRAY, suffix) >= 0) {
									// 静的画像
									bitmap = getBitmapFromURL(url);
								} else if (suffix.indexOf("/AR034/") != -1) {
									// 動的画像
									bitmap = getBitmapFromCapture(url);
								}

								// A failed download leaves no image to save.
								if (bitmap == null) {
									throw new IOException("No image from " + url);
								}
								// 写真の保存処理
								saveBitmap(bitmap);
								// 写真の保存成功時
								Toast.makeText(getApplicationContext(), "Image Has Been Saved", Toast.LENGTH_SHORT)
										.show();
							} catch (IOException e) {
								// 画像の保存に失敗しました
								Toast.makeText(getApplicationContext(), "Failed To Save Image", Toast.LENGTH_SHORT)
										.show();
								e.printStackTrace();
							}

						}
					});
					alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 無処理
						}
					});
					// This dialog is local and independent of the `alertDialog` field that the
					// retry dialog uses.
					alertDialogBuilder.setCancelable(true);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
				// falseを返し、通常の長押し処理も行わせる
				return false;
			}
		});
		// The view is placed through `getLayout()`, which `HTML5WebView` supplies, so
		// `inCustomView` and `hideCustomView` in `onKeyDown` have a container to act on.
		setContentView(mWebView.getLayout());
	}

	// アイテム購買成功時
	// 成功時には再びWebViewを表示してもらう
	// 通信切れなどを考慮して WebView#clearCache(boolean includeDiskFiles) を呼んでおく
	public void loadPageOnSuccess() {
		// Clearing the cache, including disk files, makes the page reflect the new purchase
		// instead of a cached copy.
		mWebView.clearCache(true);
		mWebView.loadUrl("http://arca-na.com/me/lp/index/2?guid=ON");
	}

	// アイテム購買失敗時
	// 失敗時には別URLを表示してもらう
	// WebView#clearCache(boolean includeDiskFiles) を呼んでおく
	public void loadPageOnFailure() {
		// After a failed subscription post, the bundled error page is shown and its message and
		// links are rewritten.
		mWebView.clearCache(true);
		mWebView.loadUrl("file:///android_asset/html/ARAP001_en.html");
		changeErrorPageScript();
	}

	// 通信失敗時のリトライダイアログ
	public void showAlertDialogOnFailure(final int error, final String purchaseData, final String dataSignature,
			final Purchase purchase)
	{
		// Each call builds a new dialog and stores it in `alertDialog`, replacing any earlier one.
		// The data passed in is kept by the listener so Retry can resend exactly the same
		// purchase.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameActivity.this);
		alertDialogBuilder.setTitle("Communication Error");
		alertDialogBuilder.setMessage("Unable To Communicate. \nAccounting not completed.");
		// Not cancelable and with Back consumed below, so the Retry button is the only way to
		// close the dialog.
		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (error) {
					case FAILURE_ON_POST_BUY_ITEM_API:
						sendBuyedItem(purchaseData, dataSignature);

						// The dialog is dismissed only if it is still showing.
						if (GameActivity.this.alertDialog != null && GameActivity.this.alertDialog.isShowing()) {
							alertDialog.dismiss();
						}

						break;
					case FAILURE_ON_CONSUME_ITEM:
						consumeItem(purchase);

						if (alertDialog != null && alertDialog.isShowing()) {
							alertDialog.dismiss();
						}

						break;
					case FAILURE_ON_CHECK_GOOGLE_PLAY_ITEMS:
						// Reruns the whole setup and inventory query, which creates a new
						// `mHelper`. The game page is reloaded only when the dialog was still
						// showing.
						checkGooglePlayItems();

						if (alertDialog != null && alertDialog.isShowing()) {
							alertDialog.dismiss();
							loadPageOnSuccess();
						}

						break;
				}
			}
		});

		// アラートダイアログでバックキーが押された時の振る舞いを定義。
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false;
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK: // バックキーが押された場合。
						result = true; // 何もせず、アラートダイアログを表示したままにする。
						break;
					default:
						break;
				}
				return result;
			}
		});

		// アラートダイアログの表示
		alertDialogBuilder.create();
		// `create()` above returns a dialog that is never kept; `show()` builds and shows another,
		// and that one is stored.
		alertDialog = alertDialogBuilder.show();
	}

	// アイテム購買に失敗すると、WebViewに表示したエラーページを少し変更
	private void changeErrorPageScript() {
		// 表記文字の変更
		String message_change_script_body = "Unable To Communicate<br/><br/>There Is No Signal At Your Location Or The System Is Currently Under Maintenance. Please Move To A Different Location Or Try Again Later.";
		// The text is inserted between single quotes, so it must not contain a single quote or the
		// script will not run.
		String message_change_scrpit = "javascript:document.getElementById('error_message').innerHTML='"
				+ message_change_script_body + "';";
		Log.d(TAG, "message_change_scrpit : " + message_change_scrpit);

		// リンクURLの変更
		String logo_url_change_script_body = "http://arca-na.com/me/lp/index/2?guid=ON";
		String logo_url_change_scrpit = "javascript:document.getElementById('logo_url').href='"
				+ logo_url_change_script_body + "';";
		Log.d(TAG, "logo_url_change_scrpit : " + logo_url_change_scrpit);

		// ボタンURLの変更
		String button_url_change_script_body = "http://arca-na.com/me/lp/index/2?guid=ON";
		String button_url_change_scrpit = "javascript:document.getElementById('button_url').href='"
				+ button_url_change_script_body + "';";
		Log.d(TAG, "button_url_change_scrpit : " + button_url_change_scrpit);

		// All three statements run as one `javascript:` load against the current page's DOM. They
		// need elements with the ids `error_message`, `logo_url` and `button_url`.
		mWebView.loadUrl(message_change_scrpit + logo_url_change_scrpit + button_url_change_scrpit);
	}

	/**
	 * オプションメニューの生成
	 * */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids are fixed, so `onPrepareOptionsMenu` and `onOptionsItemSelected` can find
		// the items by `OPTION_MENU_*`.
		boolean ret = super.onCreateOptionsMenu(menu);
		menu.add(0, OPTION_MENU_RELOAD, 0, "Refresh");
		menu.add(0, OPTION_MENU_BACK, 0, "Back");
		menu.add(0, OPTION_MENU_FORWARD, 0, "Forward");

		return (ret);
	}

	/**
	 * オプションメニューの表示前処理
	 * */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// WebViewが戻れる履歴がない場合、戻るメニューを無効化する
		menu.findItem(OPTION_MENU_BACK).setEnabled(mWebView.canGoBack());
		// Evaluated each time the menu opens, so Back and Forward follow the web view's history at
		// that moment.
		menu.findItem(OPTION_MENU_FORWARD).setEnabled(mWebView.canGoForward());
		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * オプションメニュー選択時処理
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// 選択されたメニューごとの処理
		switch (item.getItemId()) {
			case OPTION_MENU_RELOAD:
				mWebView.reload();
				break;
			case OPTION_MENU_BACK:
				// WebViewに戻る履歴があればWebViewを戻す
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
				break;
			case OPTION_MENU_FORWARD:
				// WebViewに進む履歴があればWebViewを進める
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
				break;
			default:
				break;
		}
		return (super.onOptionsItemSelected(item));
	}

	/**
	 * バックキー押下時処理
	 * @param int keyCode 実行されたキーコード
	 * @param KeyEvent event キーイベント
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// バックキーが押されているか判定。
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// カスタムビュー表示中なら閉じる
			if (mWebView.inCustomView()) {
				mWebView.hideCustomView();
			}

			// WebViewに戻る履歴があれば
			if (mWebView.canGoBack()) {
				// WebViewを戻す
				mWebView.goBack();
				// trueを返す
				return (true);
			}
		}
		// Reached when Back has no web history to go back to, or for other keys; the default
		// handling then applies, which for Back finishes the activity.
		return (super.onKeyDown(keyCode, event));
	}

	/**
	 * アイテム消費処理実行結果受取
	 * @param int requestCode 決まったリクエストコード。おそらく10001
	 * @param int resultCode 実行結果コード。
	 *            成功時は -1、自分でキャンセルすると 0
	 * @param Intent data 結果を格納したIntent情報
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			// Purchase results arrive here as well as in `mPurchaseFinishedListener`, but only
			// this path forwards the purchase to the server.
			Log.d(TAG, "onActivityResult handled by IABUtil.");

			// 決済処理成功
			if (resultCode == Activity.RESULT_OK) {
				// オリジナルデータの受け取り
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				// These are the raw purchase JSON and its signature, which `sendBuyedItem` parses
				// and forwards.
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				// ログ出力
				Log.d(TAG, "Purchase Data : " + purchaseData);
				Log.d(TAG, "Signature Data : " + dataSignature);

				sendBuyedItem(purchaseData, dataSignature);
			}

			// 決済処理キャンセル時
			else if (resultCode == Activity.RESULT_CANCELED) {
				Log.d("RESULT CODE Cancel", "" + resultCode);
			}
		}
	}

	/**
	 * 終了時処理
	 * 
	 * */
	@Override
	protected void onDestroy() {

		// Only `mHelper` is released here.
		super.onDestroy();

		if (mHelper != null) {
			mHelper.dispose();
		}

		mHelper = null;
	}

	public void onBuyItem(String what, String type) {
		// The payload is committed before the flow starts, so `sendBuyedItem` can later read it
		// back as `checkPayload`. A `type` other than "inapp" or "subs" saves a payload but starts
		// no purchase.
		String payload = generateDeveloperPayload();
		savePayload(payload);

		// アイテム購入実行
		if (type.equals(ITEM_TYPE_INAPP)) {
			Log.d(TAG, "PURCHASE INAPP START");
			// Recorded so that `sendBuyedItem` sends the result to the matching server API.
			purchaceItemType = ITEM_TYPE_INAPP;
			mHelper.launchPurchaseFlow(this, what, RC_REQUEST, mPurchaseFinishedListener, payload);
		}
		else if (type.equals(ITEM_TYPE_SUBS)) {
			Log.d(TAG, "PURCHASE SUBS START");
			purchaceItemType = ITEM_TYPE_SUBS;
			mHelper.launchSubscriptionPurchaseFlow(this, what, RC_REQUEST, mPurchaseFinishedListener, payload);
		}
	}

	// マーケットアプリ呼び出し用のイベント
	public void launchMarketApp() {
		// Marketアプリ呼び出し
		Uri uri = Uri.parse("market://details?id=jp.co.norrafen.arcana.en.lovepledge");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		/*
		 * TODO: verify that the developer payload of the purchase is correct.
		 * It
		 * will be the same one that you sent when initiating the purchase.
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here is an active measure to prevent fraud, but it
		 * isn't
		 * the highest-security option. The best security option is to generate
		 * a
		 * random string from your server, associate it with the user making the
		 * purchase,
		 * pass the developer payload to your server when starting the purchase,
		 * and then
		 * verify that the payload was generated by you, and for the user making
		 * the purchase.
		 * You can do that by having your server add the payload to a
		 * database,
		 * returning that payload from your server to the app when verification
		 * is requested,
		 * and then matching that payload with the one in the purchase.
		 */

		return true;
	}

	private void launchError() {
		// Shown from the server callbacks when the payload in the purchase differs from the one
		// saved at launch.
		Intent intent = new Intent(getApplication(), ErrorActivity.class);
		startActivity(intent);
	}

	/**
	 * Consumes through `mConsumeHelper`, which `onResume` set up, and reports the outcome through
	 * `notifyConsume2Server`.
	 */
	private void consumeItem(Purchase purchase) {
		// 消費処理開始
		mConsumeHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				// The same purchase object is passed on so a failed consume can be retried with
				// it.
				notifyConsume2Server(purchase, result);
			}
		});
	}

	// インベントリ(消費の管理)組み込み：追加分
	private void notifyConsume2Server(Purchase purchase, IabResult result) {
		if (result.isSuccess()) {
			Log.d(TAG, "consumeResult:Success.");
		}
		else {
			// handle error
			Log.d(TAG, "notifyConsume2Server : error");
			// Opens the retry dialog carrying the purchase; Retry calls `consumeItem` again.
			showAlertDialogOnFailure(FAILURE_ON_CONSUME_ITEM, null, null, purchase);
		}
	}

	// インベントリ(消費の管理)組み込み：２時リスナ
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener
			= new IabHelper.QueryInventoryFinishedListener() {
				// Runs after `mHelper` setup succeeds in `checkGooglePlayItems`. Each owned item
				// is handled in the order returned by `getAllOwnedSkus`.
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					if (result.isSuccess()) {
						// 現時点での所持アイテムを取得
						List<Purchase> purchaseList = inventory.getAllPurchases(); // 一応
						// `allSku` and `purchaseList` are read with the same index `i`.
						List<String> allSku = inventory.getAllOwnedSkus(); // 消費したくないアイテム用
						String sku;

						for (int i = 0; i < allSku.size(); i++) {
							sku = allSku.get(i);
							// A stored token means the server never confirmed this product
							// (`postBuyItemApi` deletes it on "true"), so the purchase is sent
							// through `sendBuyedItem` again. A missing token only logs a message.
							if (SharedPreferenceUtil.getToken(getApplicationContext(), sku) == null) {
								if (Logger.isDebugEnabled()) {
									Logger.debug(TAG, sku + " consumed. go to next.");
								}
							}
							else {
								Purchase parchase = purchaseList.get(i);
								sendBuyedItem(parchase.getOriginalJson(), parchase.getSignature());
							}

							// Every owned item is also reported to the restore API below, whether
							// or not it was resent above.
							Purchase purchase = purchaseList.get(i);

							Log.d(TAG, "sku : " + sku);
							Log.d(TAG, "purchase : " + purchase);
							final String purchaseData = purchase.getOriginalJson();
							final String dataSignature = purchase.getSignature();

							try {
								// 購入情報JSONからの取り出し
								JSONObject jsonObject = new JSONObject(purchaseData);

								// The request fields match those built in `sendBuyedItem`, with
								// "sku" added. A new nonce and a new payload are generated for
								// each request.
								RequestParams requestParams = new RequestParams();
								requestParams.put("nonce", generateNonce());
								requestParams.put("order_id", jsonObject.getString("orderId"));
								requestParams.put("package_name", jsonObject.getString("packageName"));
								requestParams.put("product_id", jsonObject.getString("productId"));
								requestParams.put("developer_payload", generateDeveloperPayload());
								requestParams.put("gp_pch_flg", "1");
								requestParams.put("purchase_time", jsonObject.getString("purchaseTime"));
								requestParams.put("purchase_state", jsonObject.getString("purchaseState"));
								requestParams.put("purchase_token", jsonObject.getString("purchaseToken"));

								Log.d(TAG, "nonce Status : " + generateNonce());
								Log.d(TAG, "orderId Status : " + jsonObject.getString("orderId"));
								Log.d(TAG, "packageName : " + jsonObject.getString("packageName"));
								Log.d(TAG, "productId : " + jsonObject.getString("productId"));
								Log.d(TAG, "developerPayload : " + generateDeveloperPayload());
								Log.d(TAG, "purchaseTime : " + jsonObject.getString("purchaseTime"));
								Log.d(TAG, "purchaseState : " + jsonObject.getString("purchaseState"));
								Log.d(TAG, "purchaseToken : " + jsonObject.getString("purchaseToken"));

								requestParams.put("sku", sku);

								// Post送信パラメータの設定
								AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

								// User-Agentの設定
								String arcanaUserAgent = Utilities.getArcanaUserAgent(getApplicationContext());
								asyncHttpClient.setUserAgent(arcanaUserAgent);

								asyncHttpClient.setTimeout(0);

								// アイテム判定APIに対して送信
								asyncHttpClient.post("https://arca-na.com/me/ARS031/2?guid=ON", requestParams,
										new AsyncHttpResponseHandler()
										{

											// 送信前
											@Override
											public void onStart() {
												super.onStart();
												Log.d(TAG, "<=== onStart ===>");
												showProgressDialog("Sending purchase data to the server…");
											}

											// 送信成功
											@Override
											public void onSuccess(String s) {
												super.onSuccess(s);
												Log.d(TAG, "<=== onSuccess ===>");
												Log.d(TAG, "s : " + s);

												Purchase purchase = null;

												// A reply of exactly "inapp" makes the restore API
												// consume the item on the device; any other reply
												// leaves the item unconsumed.
												if (s.equals(ITEM_TYPE_INAPP)) {
													// 消費処理開始
													try {
														purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
														Log.d(TAG, "消費処理アイテム : " + purchase);
														consumeItem(purchase);
													} catch (JSONException e) {
														e.printStackTrace();
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
												Log.d(TAG, "処理対象アイテム：" + purchase);
											}

											// 終了時
											@Override
											public void onFinish() {
												super.onFinish();
												Log.d(TAG, "<=== onFinish ===>");
												dismissProgressDialog();
											}

											// 送信失敗
											@Override
											public void onFailure(Throwable throwable, String s) {
												super.onFailure(throwable, s);
												Log.d(TAG, "<=== onFails ===>" + s);
												Log.d(TAG, "復帰処理通信エラー");
												// A failed restore post opens the retry dialog with
												// no purchase data, and Retry reruns the whole
												// inventory check.
												showAlertDialogOnFailure(FAILURE_ON_CHECK_GOOGLE_PLAY_ITEMS, null, null, null);
											}
								});
							}

							catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}

					else {
						// 所持アイテムが取得出来なかった場合
						Log.e(TAG, "onQueryInventoryFinished:Error");
					}
				}
			};

	/** Called when the user finishes a purchase; Check Downloaded Item */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Only logs; sending and consuming are driven from `onActivityResult`.
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				return;
			}
			// `verifyDeveloperPayload` currently returns true, so only `result.isFailure()` makes
			// this listener return early.
			if (!verifyDeveloperPayload(purchase)) {
				Log.d(TAG, "Error purchasing. Authenticity verification failed.");
				return;
			}
			Log.d(TAG, "Purchase successful.");
		}
	};

	@SuppressLint("SimpleDateFormat")
	// ダウンロードが完了したアイテムをチェックサーバに送信
	private void sendBuyedItem(String purchaseData, String dataSignature) {
		// 購入情報JSONからの取り出し

		try {
			// Any missing key or malformed JSON throws `JSONException`, which is only logged, so
			// nothing is sent and no dialog is shown.
			JSONObject jsonObject = new JSONObject(purchaseData);

			// 復活処理用に必要な情報をPreferenceに保存
			productId = jsonObject.getString(PURCHASE_PRODUCT_ID);
			// `purchaseTime` is epoch milliseconds as text, which `Long.parseLong` converts to a
			// `Date` below.
			String purchaseTime = jsonObject.getString(PURCHASE_TIME);

			// Saved under the product id so that, if the server is never reached, the inventory
			// query on the next launch finds it and resends.
			String token = jsonObject.getString(PURCHASE_TOKEN);
			Log.d(TAG, "productId From JSON : " + productId);
			Log.d(TAG, "Token From JSON : " + token);

			Date purchaceDate = new Date(Long.parseLong(purchaseTime));
			purchaceDate.toString();
			// Preferenceに保存
			SharedPreferenceUtil.saveToken(this, productId, token);

			// サーバ側への送信
			RequestParams requestParams = new RequestParams();
			requestParams.put("nonce", generateNonce());
			requestParams.put("order_id", jsonObject.getString("orderId"));
			requestParams.put("package_name", jsonObject.getString("packageName"));
			requestParams.put("product_id", jsonObject.getString("productId"));
			requestParams.put("developer_payload", generateDeveloperPayload());
			requestParams.put("gp_pch_flg", "1");
			requestParams.put("purchase_time", jsonObject.getString("purchaseTime"));
			requestParams.put("purchase_state", jsonObject.getString("purchaseState"));
			requestParams.put("purchase_token", jsonObject.getString("purchaseToken"));

			Log.d(TAG, "nonce Status : " + generateNonce());
			Log.d(TAG, "orderId Status : " + jsonObject.getString("orderId"));
			Log.d(TAG, "packageName : " + jsonObject.getString("packageName"));
			Log.d(TAG, "productId : " + jsonObject.getString("productId"));
			Log.d(TAG, "developerPayload : " + generateDeveloperPayload());
			Log.d(TAG, "purchaseTime : " + jsonObject.getString("purchaseTime"));
			Log.d(TAG, "purchaseState : " + jsonObject.getString("purchaseState"));
			Log.d(TAG, "purchaseToken : " + jsonObject.getString("purchaseToken"));
			Log.d(TAG, "checkPayload : " + checkPayload);

			// Both payload fields are set before the asynchronous request starts; its callbacks
			// compare them afterwards.
			this.developerPayload = jsonObject.getString("developerPayload");
			// Reads the value saved by `onBuyItem`, or "" if none was saved.
			checkPayload = loadPayload();

			// The item API callbacks dismiss this dialog in most paths. The subscription API
			// dismisses it in `onFinish`.
			showProgressDialog("Sending purchase data to the server…");

			// アイテム種別ごとに送信先を切り替える
			if (purchaceItemType.equals(ITEM_TYPE_INAPP)) {
				// Only the item path receives the raw data, because it may need to consume the
				// item or retry the same send.
				postBuyItemApi(requestParams, purchaseData, dataSignature);
			}
			else {
				postBuySubscriptionApi(requestParams);
			}
		}

		catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// 種別INAPPの場合の処理
	private void postBuyItemApi(RequestParams requestParams, final String purchaseData, final String dataSignature) {

		// Post送信パラメータの設定
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

		// User-Agentの設定
		String arcanaUserAgent = Utilities.getArcanaUserAgent(getApplicationContext());
		asyncHttpClient.setUserAgent(arcanaUserAgent);

		asyncHttpClient.setTimeout(0);

		// The base address gets a path copied from the current page address, so the point API sees
		// the same ARAP020 parameters.
		String apiUrlForPoint = "https://arca-na.com/me/ARS020";
		String url = mWebView.getUrl();
		// まず、URLを表示する
		Log.d(TAG, "<=== URL of WebView ===>");
		// データ部分のみを抜き出すために正規表現でパターンを作成
		Pattern pattern = Pattern.compile("ARAP020/(.+)#");
		// The greedy group runs to the last '#'. For example `…/ARAP020/12/3#top` gives "12/3",
		// and the API address becomes the base plus "/12/3?guid=ON".
		Matcher matcher = pattern.matcher(url);
		if (matcher.find()) {
			Log.d(TAG, "matcher.group(1) => " + matcher.group(1));
			apiUrlForPoint += "/" + matcher.group(1) + "?guid=ON";
		}
		else {
			// Used when the page address has no ARAP020 segment followed by '#'.
			apiUrlForPoint += "/?guid=ON";
		}
		Log.d(TAG, "<=== URL of API ===>");

		// アイテム購入APIに対し送信
		asyncHttpClient.get(apiUrlForPoint, requestParams, new AsyncHttpResponseHandler() {
			// 送信前
			@Override
			public void onStart() {
				super.onStart();
				Log.d(TAG, "<=== onStart Item ===>");
			}

			// 購入情報の送信成功
			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				Log.d(TAG, "<=== onSuccess Item ===>");
				Log.d(TAG, "s : " + s);

				// Only the exact reply "true" counts as a confirmed purchase: the token is
				// deleted, the item is consumed and the payload is checked.
				if (s.equals("true")) {
					// 消費成功後にはトークンを破棄
					// success purchase!
					SharedPreferenceUtil.deleteToken(getApplication().getApplicationContext(), productId);

					// 消費処理開始
					try {
						// Rebuilt from the original JSON and signature because the listener only
						// has the raw strings.
						Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
						Log.d(TAG, "消費処理アイテム : " + purchase);
						consumeItem(purchase);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					dismissProgressDialog();
					// A payload mismatch sends the user to `ErrorActivity` instead of loading the
					// game page.
					if (!developerPayload.equals(checkPayload)) {
						launchError();
					}
					else {
						// 購買完了後表示するページ
						loadPageOnSuccess();
					}

				}
				else if (s.equals("login")) {
					// The reply "login" means the server wants a sign-in, so the login page is
					// loaded and the reload below is skipped.
					dismissProgressDialog();
					mWebView.clearCache(true);
					// ログインページへ遷移
					mWebView.loadUrl("http://arca-na.com/me/login/ld/2?guid=ON");
					return;
				}

				// Any reply other than "login" reaches this line, including "true" and unexpected
				// text.
				loadPageOnSuccess();
			}

			// 終了時
			@Override
			public void onFinish() {
				super.onFinish();
				Log.d(TAG, "<=== onFinish Item ===>");
				// Runs after success or failure. It clears every key in the default preferences.
				resetPayload();
			}

			// 送信失敗
			@Override
			public void onFailure(Throwable throwable, String s) {
				super.onFailure(throwable, s);
				Log.d(TAG, "<=== onFails Item ===>");
				dismissProgressDialog();
				Log.d(TAG, "throwable: " + throwable.toString());
				Log.d(TAG, "ポイント購入通信エラー");
				// The raw data goes into the dialog so Retry can call `sendBuyedItem` with the
				// same purchase.
				showAlertDialogOnFailure(FAILURE_ON_POST_BUY_ITEM_API, purchaseData, dataSignature, null);
			}
		});
	}

	// 種別SUBSの場合の処理
	private void postBuySubscriptionApi(RequestParams requestParams) {

		// Post送信パラメータの設定
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

		// User-Agentの設定
		String arcanaUserAgent = Utilities.getArcanaUserAgent(getApplicationContext());
		asyncHttpClient.setUserAgent(arcanaUserAgent);

		// Subscriptions are sent with POST to a fixed address, with no path taken from the page.
		asyncHttpClient.setTimeout(0);

		// アイテム購入APIに対し送信
		asyncHttpClient.post("https://arca-na.com/me/ARS010/2?guid=ON", requestParams, new AsyncHttpResponseHandler()
		{

			// 送信前
			@Override
			public void onStart() {
				super.onStart();
				Log.d(TAG, "<=== onStart Subscription ===>");
			}

			// 購入情報の送信成功
			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				Log.d(TAG, "<=== onSuccess Subscription ===>");
				// Any successful reply reloads the game; the reply text is not checked.
				loadPageOnSuccess();
			}

			// 終了時
			@Override
			public void onFinish() {
				super.onFinish();
				Log.d(TAG, "<=== onFinish Subscription ===>");
				// The token is deleted in `onFinish`, so it goes after failures as well as
				// successes, and the inventory query will not resend this product.
				SharedPreferenceUtil.deleteToken(getApplication().getApplicationContext(), productId);
				dismissProgressDialog();
				// Checked after success or failure, like the item path's success branch.
				if (!developerPayload.equals(checkPayload)) {
					launchError();
				}
				resetPayload();
			}

			// 送信失敗
			@Override
			public void onFailure(Throwable throwable, String s) {
				super.onFailure(throwable, s);
				Log.d(TAG, "<=== onFails Subscription ===>");
				// A failed subscription post shows the bundled error page and does not offer a
				// retry.
				loadPageOnFailure();
			}
		});

	}

	// プログレスダイアログの表示(表示後、非表示になる前に呼ばれたら何もしない)
	private void showProgressDialog(String message) {
		// If a dialog object exists but is hidden, it is shown again with its original message;
		// the new `message` takes effect only when no dialog object exists.
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(message);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}

			mProgressDialog.show();
		}
	}

	// プログレスダイアログの非表示
	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			// Setting the field to null makes the next `showProgressDialog` build a new dialog
			// with its new message.
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	// payloadを保存
	public void savePayload(String payload) {
		// `commit` writes synchronously, so `loadPayload` in a later callback sees the value.
		SharedPreferences pref = getSharedPreferences("payload", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("payload", payload);
		editor.commit();
	}

	// payloadの読み込み
	public String loadPayload() {
		SharedPreferences pref = getSharedPreferences("payload", MODE_PRIVATE);
		// Returns "" when no payload was saved, and then any payload read from the purchase
		// differs from it.
		String result = pref.getString("payload", "");
		return result;
	}

	// payloadの削除
	public void resetPayload() {
		// Clears every key in the default shared preferences.
		SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = data.edit();
		Map<String, ?> keys = data.getAll();
		if (keys.size() > 0) {
			for (String key : keys.keySet()) {
				editor.remove(key);
			}
			editor.commit();
		}
	}

	// onResume用：Activity破棄前のアイテム消費処理
	private void consumeGooglePlayItems() {
		// Google Billing後の再起動に耐えうるように、
		// resume時もhelperインスタンスを保持
		Log.d(TAG, "Creating IAB helper.");
		// Recreated on every resume. `consumeItem` uses it, and its setup is asynchronous.
		mConsumeHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

		// enable debug logging (for a production application,
		// you should set this to false).
		mConsumeHelper.enableDebugLogging(false);

		// Note: We need not call mHelper.dispose(),
		// because we need it outside of onCreate

		// initialize in app billing process

		mConsumeHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// Setup failure is ignored here, and success only logs; this helper is used later for
			// consuming.
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					return;
				}
				// else
				Log.d(TAG, "Setup successful. Querying inventory.");
			}
		});
	}

	// onCreate用：IABヘルパーインスタンス初期化、inventory問い合わせリクエスト
	private void checkGooglePlayItems() {
		// Google Billing後の再起動に耐えうるように、
		// resume時もhelperインスタンスを保持
		Log.d(TAG, "Creating IAB helper.");
		// Created once per activity instance in `onCreate`, but replaced when the inventory-check
		// Retry runs. Purchase flows and `onActivityResult` use whichever instance is current.
		mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

		// 呼び出し後→setup処理後にインベントリクエストが出される
		// enable debug logging (for a production application,
		// you should set this to false).
		mHelper.enableDebugLogging(false);

		// Note: We need not call mHelper.dispose(),
		// because we need it outside of onCreate

		// initialize in app billing process

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// Inventory is queried only after setup succeeds; a failed setup means no restore is
			// tried for this launch.
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					return;
				}
				// else
				Log.d(TAG, "Setup successful. Querying inventory.");
				// 現在の所持品の返却リクエスト
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	/* ダウンロード機能用関数群 */
	/**
	 * 拡張子を切り取って取得する
	 * 
	 * @param fileName
	 *            拡張子を切り取るファイル名
	 * @return suffix 拡張子
	 * */
	public static String getSuffix(String fileName) {
		// Null input gives null, which the long-click handler relies on.
		if (fileName == null) {
			return null;
		}
		// Uses the last dot in the whole string, so "a/b.png" gives "png", and a name with no dot
		// is returned unchanged.
		int point = fileName.lastIndexOf(".");
		if (point != -1) {
			fileName = fileName.substring(point + 1);
		}
		return (fileName);
	}

	/**
	 * 指定したURLの画像をダウンロードします
	 * 
	 * @param String
	 *            src 画像のURL
	 * @return Bitmap bitmap 画像データ
	 * */
	public Bitmap getBitmapFromURL(String src) {
		// Returns null on any failure, including a network error or data that cannot be decoded;
		// the dialog handler turns null into a "Failed To Save Image" toast.
		Bitmap bitmap = null;
		try {
			// サーバーへ接続
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			// メインスレッドでの通信を許可する
			StrictMode
					.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

			connection.setDoInput(true);
			connection.connect();
			// 画像データを取得
			InputStream inputStream = connection.getInputStream();
			// `decodeStream` also returns null for data it cannot decode as an image.
			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	public Bitmap getBitmapFromCapture(String url) {
		// Captures the whole page content, not just the visible part.
		Picture pictureObj = mWebView.capturePicture();
		// The bitmap is the full content size at 4 bytes per pixel; a 1080×5000 page needs about
		// 21.6 MB.
		Bitmap bitmap = Bitmap.createBitmap(
				pictureObj.getWidth(),
				pictureObj.getHeight(),
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		pictureObj.draw(canvas);

		return bitmap;
	}

	/**
	 * 画像の保存処理。 ここで生成保存先のフォルダの生成、画像保存、ギャラリーへのファイル登録を行う
	 * 
	 * @param Bitmap
	 *            saveImage 保存する画像データ
	 * @return void
	 * */
	@SuppressLint("SimpleDateFormat")
	public void saveBitmap(Bitmap saveImage) throws IOException {

		// 保存先フォルダ
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/LovePledge/");
		// A failed `mkdir` is not checked; the save then fails at `FileOutputStream` with an
		// `IOException`.
		try {
			// フォルダがなければ作成
			if (!file.exists()) {
				file.mkdir();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			throw e;
		}

		// Names have second resolution, for example "_090507.jpg" for 09:05:07, so two saves
		// within the same second write to the same file.
		Date mDate = new Date();
		SimpleDateFormat fileNameDate = new SimpleDateFormat("yyyyMMdd_HHmmss");

		// 日付＋拡張子にする
		String fileName = fileNameDate.format(mDate) + IMAGE_SUFFIX;
		// 画像をフォルダに保存
		String AttachName = file.getAbsolutePath() + "/" + fileName;

		try {
			// PNG sources are also recompressed as JPEG here, matching the fixed ".jpg" suffix.
			FileOutputStream out = new FileOutputStream(AttachName);
			try {
				// Quality 100 is the highest JPEG setting. The `finally` block closes the stream
				// even when compressing or flushing throws.
				saveImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		// ギャラリーへのファイル登録
		ContentValues values = new ContentValues();
		ContentResolver contentResolver = getContentResolver();
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.TITLE, fileName);
		// The "_data" column gives the media store the absolute file path, so the saved image can
		// be listed with other images.
		values.put("_data", AttachName);
		// Runs only after the file was written, because every error path before it rethrows.
		contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

}
