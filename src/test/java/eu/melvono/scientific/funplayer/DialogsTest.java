/*
 * Drives MainActivity under Robolectric through each of its dialogs and app actions: the
 * first-launch and rate-me dialogs, about, help, buying premium, the premium licence query and the
 * out-of-memory shutdown. Each test launches the activity through AppHost, triggers the dialog
 * with a preference value, a menu click, an EventBus post or a broadcast, and then checks the
 * dialog Robolectric recorded last against the app's string resources. The start counter and
 * premium flag live in the app's shared preferences. Billing is switched to paid by writing
 * PlayBilling's static "paid" field by reflection. tearDown clears that field and AppHost.service
 * so no test sees another's state.
 */
package eu.melvono.scientific.funplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import eu.melvono.scientific.funplayer.ui.HelpFragment;
import eu.melvono.scientific.funplayer.util.PlayBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialogs and app actions of MainActivity: first launch, rate me, about, help, buy premium
 * and out of memory.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * PlayBilling.paid is static, so a test that sets it to true would leave later tests in this
     * class loader paid unless it is reset here.
     */
    @After
    public void tearDown() throws Exception {
        AppHost.service = null;
        setBillingPaid(false);
    }

    /**
     * Passing null as the receiver only works for a static field, and setAccessible lets the field
     * be written even if it is not public.
     */
    private static void setBillingPaid(boolean paid) throws Exception {
        Field field = PlayBilling.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    /**
     * This is the same preferences file the app uses, named by Constants.SHARED_PREFS_NAME, so the
     * tests can seed "number_of_starts" and read "app_is_premium" directly.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * This can return a dialog that has already been dismissed, which is why the tests check
     * isShowing separately.
     */
    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void firstStartShowsFirstLaunchDialogInDialogTextColourAndTheSecondDoesNot() {
        MainActivity activity = AppHost.launch().get();
        AlertDialog dialog = latest();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.first_launch_info_header), title(dialog));
        // The message text is a Spanned, and its first ForegroundColorSpan must carry the
        // dialog_window_text colour.
        Spanned body = (Spanned) ((TextView) dialog.findViewById(android.R.id.message)).getText();
        ForegroundColorSpan[] spans = body.getSpans(0, body.length(), ForegroundColorSpan.class);
        assertEquals(ContextCompat.getColor(activity, R.color.dialog_window_text), spans[0].getForegroundColor());

        // The second launch runs in the same preferences after the first start has been recorded,
        // so it must add no dialog to the shown list.
        int shown = ShadowDialog.getShownDialogs().size();
        AppHost.launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void thirteenthStartShowsRateMeWhoseButtonOpensTheStore() {
        // The counter is stored as one less than the interval, so this launch reaches it. commit()
        // writes synchronously, so the value is in place before the activity reads it.
        prefs().edit().putInt("number_of_starts", Constants.RATE_ME_POPUP_INTERVAL - 1).commit();
        MainActivity activity = AppHost.launch().get();
        AlertDialog dialog = latest();
        assertEquals(string(R.string.rate_me_bitch_header), title(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click may post work, so the loop is idled before the started activity is read.
        AppHost.idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the running package name, so the test compares against
        // activity.getPackageName() and not against a fixed id.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    @Test
    public void aboutShowsTheAboutText() {
        MainActivity activity = AppHost.launch().get();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AppHost.idle();
        AlertDialog dialog = latest();
        assertTrue(dialog.isShowing());
        // Only the first line of each multi-line resource is compared, as a prefix, so anything
        // after it in the displayed title or message does not matter.
        assertTrue(title(dialog).startsWith(string(R.string.about_us_main_menu).split("\n")[0]));
        assertTrue(shadowOf(dialog).getMessage().toString()
                .startsWith(string(R.string.about_us_main_menu_bottom).split("\n")[0]));
    }

    @Test
    public void helpShowsItsSections() {
        MainActivity activity = AppHost.launch().get();
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        AppHost.idle();
        HelpFragment help = (HelpFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Each row holds a header view id, its expected header string, and a body view id whose
        // text only has to be non-empty.
        int[][] sections = {
                {R.id.fragment_help_tv_audio_effects_header, R.string.help_audio_effects_header, R.id.fragment_help_tv_audio_effects_body},
                {R.id.fragment_help_tv_karaoke_header, R.string.help_karaoke_header, R.id.fragment_help_tv_karaoke_body},
                {R.id.fragment_help_tv_time_stretching_header, R.string.help_time_stretching_header, R.id.fragment_help_tv_time_stretching_body},
                {R.id.fragment_help_tv_upgrade_header, R.string.help_upgrade_header, R.id.fragment_help_tv_upgrade_body}};
        for (int[] section : sections) {
            assertEquals(string(section[1]), ((TextView) help.getView().findViewById(section[0])).getText().toString());
            assertTrue(((TextView) help.getView().findViewById(section[2])).getText().length() > 0);
        }
    }

    /**
     * Opens the buy-premium dialog from the menu, checks its title and presses its positive
     * button. The loop is idled after each click so the result has appeared before the dialog is
     * returned.
     */
    private static AlertDialog buyNow(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_buy_premium);
        AppHost.idle();
        AlertDialog buy = latest();
        assertEquals(string(R.string.buy_me_title), title(buy));
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return buy;
    }

    @Test
    public void buyNowLeavesTheAppUnpaid() {
        MainActivity activity = AppHost.launch().get();
        AlertDialog buy = buyNow(activity);
        // With billing unpaid the buy dialog closes, and because it is still the latest alert
        // dialog, no success dialog followed it.
        assertFalse(buy.isShowing());
        assertEquals(buy, latest());
        assertFalse(prefs().getBoolean("app_is_premium", false));
    }

    @Test
    public void paidPurchaseShowsPurchaseSuccessfulAndMakesTheAppPremium() throws Exception {
        // The flag is set before launch, so the billing state is already paid when the purchase
        // runs.
        setBillingPaid(true);
        MainActivity activity = AppHost.launch().get();
        buyNow(activity);
        AlertDialog dialog = latest();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.purchase_successful_header), title(dialog));
        assertTrue(prefs().getBoolean("app_is_premium", false));
    }

    @Test
    public void premiumQueryFindsAPaidLicence() throws Exception {
        AppHost.launch();
        // Here the flag is set only after launch. There is no idle between post and the assertion,
        // so the query handler must have written the premium flag by the time post returns.
        setBillingPaid(true);
        Bundle bundle = new Bundle();
        bundle.putInt("message", Constants.EVENTBUS_UPGRADE_HANDLER_TRIGGER_QUERY);
        EventBus.getDefault().post(new FunPlayerMessageEvent(bundle));
        assertTrue(prefs().getBoolean("app_is_premium", false));
    }

    @Test
    public void outOfMemoryBroadcastShowsDialogWhoseButtonShutsTheAppDown() {
        MainActivity activity = AppHost.launch().get();
        // The broadcast uses the app's own action and "message" extra, which is how the activity
        // receives the out-of-memory signal.
        activity.sendBroadcast(new Intent(Constants.FUNPLAYER_BROADCASTS)
                .putExtra("message", Constants.FUN_PLAYER_RUNNING_OUT_OF_MEMORY));
        AppHost.idle();
        AlertDialog dialog = latest();
        assertEquals(string(R.string.out_of_memory_header), title(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Pressing the button must both stop AudioPlayerService, as the application's next stopped
        // service, and finish the activity.
        assertEquals(AudioPlayerService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
