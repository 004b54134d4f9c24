/*
 * Host runner, not a test: runs the app the way a phone would, under Robolectric as its host, for the
 * README's start command. It starts the back-end and collector stand-ins on this machine, points the
 * app at them through the settings (backend.url, collector.url), launches the launcher activity and
 * follows the start: splash -> get started -> "Skip" -> home with its five tabs. For each screen it
 * prints the title and the visible texts and, where Robolectric's native graphics allow, saves a PNG
 * in target/screens/.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;
import collector.CollectorServer;

import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.GetStarted;
import com.dranerel.garudaindonesiaairlines.MainActivity;
import com.dranerel.garudaindonesiaairlines.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void run() throws Exception {
		int port = Backend.start(Integer.getInteger("backend.port", 0));
		System.setProperty("backend.url", "http://127.0.0.1:" + port);
		CollectorServer collector = new CollectorServer(Integer.getInteger("collector.port", 0)).start();
		System.setProperty("collector.url", collector.url());

		Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		show("1-splash", splash);
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		Activity started = Robolectric.buildActivity(GetStarted.class, next(splash)).setup().get();
		show("2-get-started", started);
		started.findViewById(R.id.buttonSkip).performClick();
		Activity home = Robolectric.buildActivity(ContentActivity.class, next(started)).setup().get();
		settle();
		show("3-home", home);
		ViewPager pager = find(home.getWindow().getDecorView(), ViewPager.class);
		for (int tab = 1; pager != null && tab < pager.getAdapter().getCount(); tab++) {
			pager.setCurrentItem(tab);
			settle();
			show("3-home-tab" + tab + "-" + pager.getAdapter().getPageTitle(tab), home);
		}
	}

	private static Intent next(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	/** Lets the background requests answer and the UI handle their replies. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(150);
			ShadowLooper.idleMainLooper();
		}
	}

	private static void show(String name, Activity activity) {
		View root = activity.getWindow().getDecorView();
		System.out.println("=== " + name + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		texts(root);
		try {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/screens");
			dir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(dir, name.replaceAll("[^A-Za-z0-9-]", "_") + ".png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (Throwable t) {
			System.out.println("    (no picture: " + t + ")");
		}
	}

	private static void texts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("    " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i));
	}

	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
