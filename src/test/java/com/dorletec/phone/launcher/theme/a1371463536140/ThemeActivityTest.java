/*
 * Robolectric tests of ThemeActivity: the pager's page count and label, swipes, the three outcomes
 * of the use button, and the thumbnail adapter. If the launcher is installed, a theme row is
 * written and the launcher started. If a downloaded apk is present, the installer opens. With
 * neither, a dialog asks. swipe feeds timed touch events straight to the pager. installLauncher
 * registers a home activity and LauncherProvider so the installed case can be reached.
 */
package com.dorletec.phone.launcher.theme.a1371463536140;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorletec.phone.launcher.theme.a1371463536140.ThemeActivity.RuiTheme;
import com.rui.phone.launcher.LauncherProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

	private ThemeActivity activity;

	@Before
	public void openScreen() {
		activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
	}

	@Test
	public void opensWithOnePagePerPreview() {
		// One page per preview, and the label counts from 1.
		assertEquals(3, ((ScrollLayout) activity.findViewById(R.id.theme_content_scroll)).getChildCount());
		assertEquals("Theme 1/3", label());
	}

	@Test
	public void swipeLeftTurnsToTheNextPage() {
		// 240 px leftward in 200 ms is about -1200 px/s, past -SNAP_VELOCITY, so the pager snaps
		// to currentScreen + 1.
		swipe(300, 60);
		assertEquals("Theme 2/3", label());
		// selectNum counts from 0, so the second page is 1; it is read by field name, so renaming
		// that field breaks this line.
		assertEquals(1, (int) ReflectionHelpers.<Integer>getField(activity.findViewById(R.id.indicator_view), "selectNum"));
	}

	@Test
	public void swipeRightOnTheFirstPageStaysOnIt() {
		// About +1200 px/s asks for page -1, which snapToScreen clamps to 0.
		swipe(60, 300);
		// The drag left the offset at -240, so the snap back lasts 480 ms; two seconds on the
		// looper's clock passes that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Theme 1/3", label());
		// a frame's draw, once the snap's animation time has passed
		View pager = activity.findViewById(R.id.theme_content_scroll);
		pager.computeScroll();
		assertEquals(0, pager.getScrollX());
	}

	@Test
	public void useWithTheLauncherAddsTheThemeRowAndStartsTheLauncher() throws Exception {
		installLauncher();
		clickUse();
		Cursor cursor = themeRows();
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(1, cursor.getInt(cursor.getColumnIndex(RuiTheme.THEMEFLAG)));
		// The row's date is today in yyyy/MM/dd form.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), cursor.getString(cursor.getColumnIndex(RuiTheme.THEMEDATE)));
		assertEquals(activity.getPackageName(), cursor.getString(cursor.getColumnIndex(RuiTheme.THEMEPACKAGENAME)));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.rui.phone.launcher.Launcher", started.getComponent().getClassName());
		assertEquals(activity.getPackageName(), started.getStringExtra("packageName"));
		// Once the launcher has been started, the activity finishes.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void useAgainSetsTheFlagOfTheSameRow() throws Exception {
		installLauncher();
		ContentValues values = new ContentValues();
		values.put(RuiTheme.THEMEFLAG, 0);
		values.put(RuiTheme.THEMEPACKAGENAME, activity.getPackageName());
		// A row with flag 0 already exists for this package; afterwards there is still one row,
		// now flagged 1, so the row is updated rather than added again.
		activity.getContentResolver().insert(RuiTheme.CONTENT_URI_NO_NOTIFICATION, values);
		clickUse();
		Cursor cursor = themeRows();
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(1, cursor.getInt(cursor.getColumnIndex(RuiTheme.THEMEFLAG)));
	}

	@Test
	public void useWithoutTheLauncherOpensTheInstallerForTheDownloadedApk() throws Exception {
		File apk = new File(Environment.getExternalStorageDirectory(), "rui/downloads/rui_phone.apk");
		apk.getParentFile().mkdirs();
		// An empty file at this path is enough; the test's outcome depends only on the file being
		// there.
		apk.createNewFile();
		clickUse();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.fromFile(apk), started.getData());
		// The MIME type of Android packages, which the installer needs along with the file URI.
		assertEquals("application/vnd.android.package-archive", started.getType());
		// Unlike the launcher case, the activity stays open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void useWithoutEitherAsksAndCancelDismisses() {
		clickUse();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the dismissal the click posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Cancel starts nothing.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void thumbnailAdapterShowsEachDrawableInAnImageView() {
		ThemeThumbnailAdapter adapter = new ThemeThumbnailAdapter(activity, Arrays.asList(R.drawable.z_theme_icon01, R.drawable.z_theme_icon02));
		assertEquals(2, adapter.getCount());
		ImageView first = (ImageView) adapter.getView(0, null, null);
		assertEquals(R.drawable.z_theme_icon01, shadowOf(first.getDrawable()).getCreatedFromResId());
		// A convertView passed back in is reused, with its drawable replaced for the new position.
		assertSame(first, adapter.getView(1, first, null));
		assertEquals(R.drawable.z_theme_icon02, shadowOf(first.getDrawable()).getCreatedFromResId());
	}

	private String label() {
		return ((TextView) activity.findViewById(R.id.scroll_indicator_textview)).getText().toString();
	}

	private void swipe(float fromX, float toX) {
		View pager = activity.findViewById(R.id.theme_content_scroll);
		long t = SystemClock.uptimeMillis();
		// DOWN, four evenly spaced MOVEs 50 ms apart, then UP at 200 ms; the event times are what
		// give the VelocityTracker its speed.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 4; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 100, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	private void installLauncher() throws Exception {
		ComponentName launcher = new ComponentName("com.dorletec.phone.launcher", "com.rui.phone.launcher.Launcher");
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		packageManager.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		filter.addCategory(Intent.CATEGORY_MONKEY);
		// The activity answers MAIN with the home, default, launcher and monkey categories, so
		// lookups by component or by these categories find it.
		packageManager.addIntentFilterForActivity(launcher, filter);
		// Registers LauncherProvider under that authority, so theme rows can be inserted and
		// queried.
		Robolectric.setupContentProvider(LauncherProvider.class, "com.android.launcher.dorletec.phone.settings");
	}

	private void clickUse() {
		activity.findViewById(R.id.theme_usebutton).performClick();
	}

	private Cursor themeRows() {
		// Every column of every theme row.
		return activity.getContentResolver().query(RuiTheme.CONTENT_URI_NO_NOTIFICATION, null, null, null, null);
	}
}
