/*
 * Checks the app's start: launching MainActivity shows the small player controls and a main
 * content fragment, starts AudioPlayerService and binds at least two service connections, and a
 * screenshot is written. Native graphics mode lets the screenshot render real pixels. tearDown
 * clears AppHost.service so the next test starts without a service.
 */
package eu.melvono.scientific.funplayer;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import eu.melvono.scientific.funplayer.ui.PlayerControlsSmallFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: MainActivity opens, the service is started and bound, the small controls show. Run
 * alone, this is the app's start command: it writes target/screen-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @After
    public void tearDown() {
        AppHost.service = null;
    }

    @Test
    public void startShowsSmallControlsAndBindsTheService() throws Exception {
        // AppHost.launch() is used instead of a bare Robolectric build, so the service the
        // activity starts and binds is in place.
        MainActivity activity = AppHost.launch().get();
        PlayerControlsSmallFragment controls = (PlayerControlsSmallFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_player_controls_small);
        assertNotNull(controls);
        assertEquals(View.VISIBLE, controls.getView().findViewById(R.id.imageButtonPlay).getVisibility());
        assertTrue(controls.isResumed());
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_content));
        assertEquals(AudioPlayerService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        // At least two bound connections are required, not an exact count, so further bindings do
        // not fail the test.
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().size() >= 2);
        // A non-empty file is all that is checked, not the image's content.
        assertTrue(AppHost.screenshot(activity, "screen-start").length() > 0);
    }
}
