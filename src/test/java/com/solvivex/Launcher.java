package com.solvivex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of starting the app (Robolectric stands in for the device): mounts external
 * storage in target/storage, starts MainActivity, prints what it shows, then selects Refresh and
 * prints again. Run: mvn -q test -Dtest=Launcher -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/storage").toAbsolutePath());
		SherlockActivity activity = Robolectric.setupActivity(MainActivity.class);
		int toasts = show(activity, 0);
		System.out.println("-- Refresh");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		show(activity, toasts);
	}

	private static int show(SherlockActivity activity, int seen) throws InterruptedException {
		seen = waitForSpinner(activity, seen);
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		for (String row : rows(activity)) {
			System.out.println("  " + row);
		}
		return seen;
	}

	/** Runs the main looper until the spinner is off, printing each toast after the first seen. */
	static int waitForSpinner(Activity activity, int seen) throws InterruptedException {
		View spinner = activity.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
		for (int i = 0; i < 1200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowToast.shownToastCount() > seen) {
				seen = ShadowToast.shownToastCount();
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
			if (spinner.getVisibility() != View.VISIBLE) {
				return seen;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the spinner is still on after a minute");
	}

	static List<String> rows(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		ListAdapter adapter = ((ListView) content.getChildAt(0)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add((String) adapter.getItem(i));
		}
		return rows;
	}

}
