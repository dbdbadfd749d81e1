package belbetix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startWithNoSavedServerShowsServerForm() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.webserviceForm).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loginForm).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loaderSpinner).getVisibility());
    }
}
