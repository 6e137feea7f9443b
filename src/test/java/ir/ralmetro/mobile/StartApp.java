/*
 * Starts the app in Robolectric, its host here, as a user opens it from the launcher, and prints
 * the page that MainActivity loaded, with MainActivityTest's helpers. The host's part: the
 * device's keystore, the launcher intent and the page load that a real WebView reports.
 * Run: mvn -q test -Dtest=StartApp
 */
package ir.ralmetro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import keystore.AndroidKeyStoreProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        AndroidKeyStoreProvider.install();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ir.ralmetro.mobile");
        MainActivity activity = MainActivityTest.open(launcher);
        System.out.println(activity.getClass().getSimpleName() + " loaded " + shadowOf(MainActivityTest.page(activity)).getLastLoadedUrl());
    }
}
