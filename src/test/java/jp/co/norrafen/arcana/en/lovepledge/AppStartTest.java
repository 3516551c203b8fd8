/*
 * These Robolectric tests cover app start. The first builds the launcher intent's splash screen,
 * checks the title bar is hidden and that the bundled video plays, ends the video, and follows the
 * intent the splash starts into the game screen to see which page it loads. The second shows that
 * a launch brought to the front finishes the splash at once.
 */
package jp.co.norrafen.arcana.en.lovepledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import jp.co.norrafen.arcana.en.lovepledge.splash.SplashActivity;

/** The start: `mvn test -Dtest=AppStartTest` runs it alone and prints what opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherPlaysTheSplashThenOpensTheGame() {
		// This resolves the manifest's launcher component, which is printed at the end of the
		// first half.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		assertTrue(splash.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		ShadowVideoView video = shadowOf((VideoView) splash.findViewById(R.id.videoView));
		assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.loading2, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		System.out.println("Started " + launch.getComponent().getShortClassName() + ", playing " + video.getVideoURIString());

		// A null MediaPlayer is passed, so the app's completion listener must not depend on its
		// argument.
		video.getOnCompletionListener().onCompletion(null);
		// Work the listener posts to the main looper, such as starting the next screen, runs here
		// before the checks below.
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The game is built from the intent that the splash actually started, so any extras it set
		// reach the game.
		GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
		String page = shadowOf(Host.webView(game)).getLastLoadedUrl();
		assertEquals("http://arca-na.com/me/lp/index/2?guid=ON", page);
		System.out.println("Video ended; " + next.getComponent().getShortClassName() + " opened with " + page);
	}

	@Test
	public void launchBroughtToFrontFinishesAtOnce() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		assertTrue(splash.isFinishing());
		// The video view is absent, so onCreate finished before setting any content.
		assertNull(splash.findViewById(R.id.videoView));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
