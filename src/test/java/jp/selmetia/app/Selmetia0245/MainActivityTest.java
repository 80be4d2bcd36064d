/*
 * Launches MainActivity with its default intent and checks that the main container opens on the
 * top screen in event mode. That means the week heading, today's date as (M/d) in the first day
 * slot, and the visible new badge.
 */
package jp.selmetia.app.Selmetia0245;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.selmetia.app.Selmetia0245.Top.TopFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherOpensTheTopScreenInEventMode() {
		MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment top = mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());
		assertTrue(top instanceof TopFragment);
		assertEquals("今週のイベント", ((TextView)mainActivity.findViewById(R.id.week_label)).getText().toString());
		// The expected label is formatted from the device's current date and default locale at the
		// moment the assertion runs.
		assertEquals(new SimpleDateFormat("(M/d)").format(new Date()), ((TextView)mainActivity.findViewById(R.id.day0_label)).getText().toString());
		// The top news label is only printed to standard output, and nothing is asserted on it.
		System.out.println("news: " + ((TextView)mainActivity.findViewById(R.id.top_news_label)).getText());
		assertEquals(View.VISIBLE, mainActivity.findViewById(R.id.new_image_view).getVisibility());
	}
}
