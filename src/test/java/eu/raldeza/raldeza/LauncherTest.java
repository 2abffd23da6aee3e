/*
 * Checks that this app's manifest declares exactly one launcher activity and that launching it
 * with the MAIN intent opens LoginActivity with its email field, password field and login button
 * visible.
 */
package eu.raldeza.raldeza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherFromManifestShowsLoginForm() throws Exception {
        TestHost.start().stop();
        // The package filter keeps launcher activities of other installed packages out of the
        // query.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        // The class is loaded by the name the manifest resolves to, so the test follows the
        // manifest rather than naming the activity itself.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        assertEquals(LoginActivity.class, activity.getClass());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_email).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_password).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_login).getVisibility());
    }
}
