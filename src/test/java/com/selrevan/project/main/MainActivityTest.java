/*
 * Launches the app the way the system launcher would, by resolving the launch Intent from the
 * manifest. It checks that the resulting MainActivity is registered on App and that its pager has
 * six pages. It then checks that tapping the 我的 tab moves the pager to its last page and shows the
 * logged-out nickname.
 */
package com.selrevan.project.main;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.selrevan.project.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherFromManifestShowsTabsAndSwitchesPages() throws Exception {
		// The component comes from the package manager's launch Intent, so if the manifest's
		// launcher entry ever names a class other than MainActivity, the cast below throws.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity started = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		MainActivity main = (MainActivity) started;
		assertSame(main, ((App) main.getApplication()).mainActivity);
		assertEquals(6, main.viewPager.getAdapter().getCount());
		assertEquals("我的", ((TextView) main.findViewById(R.id.tv_menu_user)).getText().toString());

		main.findViewById(R.id.tv_menu_user).performClick();
		assertEquals(5, main.viewPager.getCurrentItem());
		assertEquals("user", main.menuName);
		assertEquals("未登录", ((TextView) main.findViewById(R.id.tv_user_nickname)).getText().toString());
	}
}
