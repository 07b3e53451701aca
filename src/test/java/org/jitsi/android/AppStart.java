/*
 * Launches whichever activity the launch intent names and waits until its banner pager has an
 * adapter and the image loader has cached a picture. It then prints every visible text in the
 * window and renders the window to a PNG. print() walks the view tree depth-first and skips hidden
 * branches. The server, the property that points the app at it, and the cleanup come from
 * ScreenTestBase.
 */
package org.jitsi.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileOutputStream;

import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Robolectric hosts it, against the stand-in server, and prints what the first
 * screen shows (and draws it to target/app-start.png). Not part of the suite (its name is no test
 * name): run it with mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ScreenTestBase {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is found by name from the package's launch intent, so the test follows
		// whatever the manifest declares as the launcher.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		ViewPager banner = (ViewPager) activity.findViewById(R.id.vp_banner);
		waitFor(() -> banner.getAdapter() != null);
		waitFor(() -> !ImageLoader.getInstance().getMemoryCache().keys().isEmpty());// the first banner's picture
		// One more idle runs layout and any work still posted after the waits, so the drawn
		// picture is current.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getName() + ", banners: " + banner.getAdapter().getCount());
		print(root);
		// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode gives real
		// pixels when the view draws into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: target/app-start.png");
	}

	private static void print(View view) {
		// isShown() is false if this view or any ancestor is not visible, so a whole hidden
		// subtree is skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field falls back to its hint, and a null hint prints nothing.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null) {
				System.out.println(shown);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
