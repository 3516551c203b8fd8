/*
 * Helpers the tests share: finding the game's HTML5WebView in an activity's window, calling one of
 * the page's JavaScript interfaces by reflection, and running the main looper until a condition
 * holds. The last one is how tests wait for answers from network threads.
 */
package jp.co.norrafen.arcana.en.lovepledge;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import jp.co.norrafen.arcana.en.lovepledge.util.HTML5WebView;

/** What the tests need of Robolectric, the app's host here. */
final class Host {
	private Host() {
	}

	/** The game screen's WebView, found in the window as the user sees it. */
	static HTML5WebView webView(Activity activity) {
		// The search starts at the decor view, so it finds the WebView inside whatever layout the
		// activity set as its content.
		return find(activity.getWindow().getDecorView());
	}

	/**
	 * This is a depth-first search in child order that returns the first match, or null if there
	 * is none.
	 */
	private static HTML5WebView find(View view) {
		if (view instanceof HTML5WebView) {
			return (HTML5WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				HTML5WebView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Calls a JavaScript interface of the page as the page's script does. */
	static void callFromPage(Activity game, String name, String method, String... args) throws Exception {
		// This is null until a page has finished and registered the interface, in which case the
		// next line throws NullPointerException.
		Object bridge = shadowOf(webView(game)).getJavascriptInterface(name);
		// This takes the first public method with the given name, whatever its parameters. The
		// strings become the arguments one for one, so their count must match, or invoke throws
		// IllegalArgumentException.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(bridge, (Object[]) args);
				return;
			}
		}
		fail("no " + name + "." + method);
	}

	/** Runs the main looper, where the app's network answers arrive, until done (20 s at most). */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// The deadline is 20000 ms from now, and the condition is checked after every pass.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// The pause gives network threads time to post their results to the looper.
			Thread.sleep(20);
		}
	}
}
