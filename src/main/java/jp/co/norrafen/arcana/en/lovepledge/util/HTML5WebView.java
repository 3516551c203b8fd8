/*
 * Wraps a WebView so that a page can take the screen for full-screen content, such as video. The
 * constructor nests the WebView in a content frame and adds a hidden container beside it, both
 * inside one outer layout. The chrome client moves a view the page hands over into that container
 * and swaps which of the two frames is visible. It reverses the swap when the page, or
 * hideCustomView, ends the full-screen view. mCustomView is the shared state: while it is set, the
 * page is hidden and inCustomView reports true.
 */
package jp.co.norrafen.arcana.en.lovepledge.util;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * HTML5の全画面表示(カスタムビュー)に対応したWebView
 */
public class HTML5WebView extends WebView {
	/**
	 * This outer layout, not the WebView, is what a screen must show: the WebView already has
	 * mContentView as its parent, and Android refuses to add a view that has a parent to a second
	 * one.
	 */
	private final FrameLayout mLayout; // WebViewとカスタムビューを保持するレイアウト
	private final FrameLayout mContentView; // WebViewの表示領域
	private final FrameLayout mCustomViewContainer; // カスタムビューの表示領域
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private final WebChromeClient mChromeClient;

	public HTML5WebView(Context context) {
		super(context);

		mLayout = new FrameLayout(context);
		mContentView = new FrameLayout(context);
		mCustomViewContainer = new FrameLayout(context);
		mCustomViewContainer.setVisibility(View.GONE);
		// FrameLayoutの子は既定で全面に表示される
		mLayout.addView(mContentView);
		mLayout.addView(mCustomViewContainer);
		// Because the WebView lives inside mContentView, hiding that frame hides the page.
		mContentView.addView(this);

		mChromeClient = new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// 既に表示中なら新しいビューは閉じる
				if (mCustomView != null) {
					// Only one full-screen view is held at a time: a second request is declined at
					// once by telling its own callback that it is hidden.
					callback.onCustomViewHidden();
					return;
				}
				mCustomViewContainer.addView(view);
				mCustomView = view;
				mCustomViewCallback = callback;
				// The page frame is hidden before the container is shown, so the two frames are
				// never visible together.
				mContentView.setVisibility(View.GONE);
				mCustomViewContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onHideCustomView() {
				if (mCustomView == null) {
					// This is a no-op when nothing is full screen, so calling hideCustomView twice
					// is harmless.
					return;
				}
				mCustomViewContainer.removeView(mCustomView);
				mCustomViewContainer.setVisibility(View.GONE);
				mContentView.setVisibility(View.VISIBLE);
				mCustomView = null;
				// The page is told that its view has closed only after the frames are restored.
				mCustomViewCallback.onCustomViewHidden();
			}
		};
		setWebChromeClient(mChromeClient);
	}

	public FrameLayout getLayout() {
		return mLayout;
	}

	public boolean inCustomView() {
		return mCustomView != null;
	}

	public void hideCustomView() {
		// This goes through the same client method the page uses, so the views and callback are
		// cleared in one place.
		mChromeClient.onHideCustomView();
	}
}
