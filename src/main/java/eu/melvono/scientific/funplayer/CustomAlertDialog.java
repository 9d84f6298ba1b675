/*
 * Builds an Android AlertDialog for one of the ALERT_DIALOG_ type strings and shows it with the
 * app's button styling. The constructor stores the activity and type and immediately runs
 * generateDialog. That method fills one AlertDialog.Builder with a colored HTML title, an HTML
 * message and one or two buttons. show() then creates the dialog from that builder, displays it
 * and restyles its buttons. Button handlers cancel the dialog, and for the buy,
 * purchase-successful, rate and out-of-memory types they then call a MainActivity method.
 */
package eu.melvono.scientific.funplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.Html;

public class CustomAlertDialog {

    /**
     * Set once by generateDialog and kept for show(); each show() call creates a new AlertDialog
     * from it, so calling show() twice opens two dialogs.
     */
    private AlertDialog.Builder builder;
    private String dialog_type;
    private Activity calling_activity;

    /**
     * Resources and colors are read here at construction, not in show(). A type string that
     * matches no case leaves the builder without title, message or buttons, because the switch has
     * no default branch.
     */
    public CustomAlertDialog(Activity activity, String dialog_type) {

        calling_activity = activity;
        this.dialog_type = dialog_type;

        this.generateDialog();
    }



    /**
     * Every case follows the same steps: read a string resource, wrap it in a font tag, parse it
     * with Html.fromHtml, then add buttons. The font tag's color attribute is the int from
     * ContextCompat.getColor written out in decimal. Titles use fun_player_blue, except the
     * first-launch title, which uses fun_player_orange; message bodies use dialog_window_text.
     */
    private void generateDialog() {

        builder = new AlertDialog.Builder(calling_activity);

        switch (dialog_type) {

            case Constants.ALERT_DIALOG_BUY:

                // text is declared in this first case but its scope is the whole switch block, and
                // every later case assigns to it; moving or removing this declaration stops those
                // cases from compiling.
                String text = "<font color=" + ContextCompat.getColor(calling_activity, R.color.fun_player_blue) + ">" +
                        calling_activity.getApplicationContext().getResources().getString(R.string.buy_me_title) + "</font>";
                this.builder.setTitle(Html.fromHtml(text));
                text = "<font color=" + ContextCompat.getColor(calling_activity, R.color.dialog_window_text) + " >" +
                        calling_activity.getApplicationContext().getResources().getString(R.string.buy_me_body) + "</font>";
                this.builder.setMessage(Html.fromHtml(text));
                // The handler casts the activity to MainActivity, as do the purchase-successful,
                // rate and out-of-memory handlers, so those types must be built from a
                // MainActivity or the click throws ClassCastException. The dialog is cancelled
                // before the purchase flow is launched.
                this.builder.setPositiveButton(calling_activity.getApplicationContext().getResources().getString(R.string.buy_now), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ((MainActivity)calling_activity).launchPurchaseFlow();
                    }
                });
                // The negative button only dismisses; it is labelled buy_later here and in the
                // rate dialog, and ok in the purchase-successful dialog.
                this.builder.setNegativeButton(calling_activity.getApplicationContext().getResources().getString(R.string.buy_later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                break;

            case Constants.ALERT_DIALOG_PURCHASE_SUCCESSFUL:

                text = "<font color=" + ContextCompat.getColor(calling_activity, R.color.fun_player_blue) + ">" +
                        calling_activity.getApplicationContext().getResources().getString(R.string.purchase_successful_header) + "</font>";
                this.builder.setTitle(Html.fromHtml(text));
                text = "<font color=" + ContextCompat.getColor(calling_activity, R.color.dialog_window_text) + " >" +
                        calling_activity.getApplicationContext().getResources().getString(R.string.purchase_successful_body) + "</font>";
                // Html.fromHtml treats a raw newline as plain whitespace, so newlines in the
                // resource text are turned into <br/> tags first to keep the line breaks. The BUY
                // case skips this step, so any newline in its body would show as a space.
                this.builder.setMessage(Html.fromHtml(text.replace("\n", "<br/>"))); // multiline hack
                this.builder.setPositiveButton(calling_activity.getApplicationContext().getResources().getString(R.string.rate_app), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ((MainActivity)calling_activity).rateApp();
                    }
                });
                this.builder.setNegativeButton(calling_activity.getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                break;

            case Constants.ALERT_DIALOG_RATE_ME_BITCH:

                text = "<font color=" + ContextCompat.getColor(calling_activity, R.color.fun_player_blue) + ">" +
                        calling_activity.getApplicationContext().getResources().getString(R.string.rate_me_bitch_header) + "</font>";
                this.builder.setTitle(Html.fromHtml(text));
                text = "<font color=" + ContextCompat.getColor(calling_activity, R.color.dialog_window_text) + " >" +
                        calling_activity.getApplicationContext().getResources().getString(R.string.rate_me_bitch_body) + "</font>";
                this.builder.setMessage(Html.fromHtml(text.replace("\n", "<br/>"))); // multiline hack
                this.builder.setPositiveButton(calling_activity.getApplicationContext().getResources().getString(R.string.rate_app), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ((MainActivity)calling_activity).rateApp();
                    }
                });
                this.builder.setNegativeButton(calling_activity.getApplicationContext().getResources().getString(R.string.buy_later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                break;

            case Constants.ALERT_DIALOG_FIRST_LAUNCH:

                text = "<font color=" + ContextCompat.getColor(calling_activity, R.color.fun_player_orange) + ">" +
                        calling_activity.getApplicationContext().getResources().getString(R.string.first_launch_info_header) + "</font>";
                this.builder.setTitle(Html.fromHtml(text));
                text = "<font color=" + ContextCompat.getColor(calling_activity, R.color.dialog_window_text) + " >" +
                        calling_activity.getApplicationContext().getResources().getString(R.string.first_launch_info_body) + "</font>";

                this.builder.setMessage(Html.fromHtml(text.replace("\n", "<br/>"))); // multiline hack

                // The first-launch, Spotify-license and about dialogs each offer only this single
                // button, which just dismisses.
                this.builder.setPositiveButton(calling_activity.getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                break;

            case Constants.ALERT_DIALOG_WRONG_SPOTIFY_LICENSE:

                text = "<font color=" + ContextCompat.getColor(calling_activity, R.color.fun_player_blue) + ">" +
                        calling_activity.getApplicationContext().getResources().getString(R.string.spotify_license_info_header) + "</font>";
                this.builder.setTitle(Html.fromHtml(text));
                text = "<font color=" + ContextCompat.getColor(calling_activity, R.color.dialog_window_text) + " >" +
                        calling_activity.getApplicationContext().getResources().getString(R.string.spotify_license_info_body) + "</font>";

                this.builder.setMessage(Html.fromHtml(text.replace("\n", "<br/>"))); // multiline hack

                this.builder.setPositiveButton(calling_activity.getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                break;

            // Unlike the other types, the main about text goes into the title, with the newline
            // replacement applied there too, and the bottom text becomes the message.
            case Constants.ALERT_DIALOG_ABOUT:

                String about_body = calling_activity.getApplicationContext().getResources().getString(R.string.about_us_main_menu);
                text = "<font color=" + ContextCompat.getColor(calling_activity, R.color.fun_player_blue) + ">" +
                        about_body + "</font>";
                this.builder.setTitle(Html.fromHtml(text.replace("\n", "<br/>"))); // multiline hack
                about_body = calling_activity.getApplicationContext().getResources().getString(R.string.about_us_main_menu_bottom);
                text = "<font color=" + ContextCompat.getColor(calling_activity, R.color.dialog_window_text) + " >" +
                        about_body + "</font>";
                this.builder.setMessage(Html.fromHtml(text.replace("\n", "<br/>"))); // multiline hack
                this.builder.setPositiveButton(calling_activity.getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                break;

            case Constants.ALERT_DIALOG_OUT_OF_MEMORY:

                text = "<font color=" + ContextCompat.getColor(calling_activity, R.color.fun_player_blue) + ">" +
                        calling_activity.getApplicationContext().getResources().getString(R.string.out_of_memory_header) + "</font>";
                this.builder.setTitle(Html.fromHtml(text));
                text = "<font color=" + ContextCompat.getColor(calling_activity, R.color.dialog_window_text) + " >" +
                        calling_activity.getApplicationContext().getResources().getString(R.string.out_of_memory_body) + "</font>";
                this.builder.setMessage(Html.fromHtml(text.replace("\n", "<br/>"))); // multiline hack

                // The only button cancels the dialog and then calls MainActivity.shutDown, so
                // leaving this dialog through OK always ends in that call.
                this.builder.setPositiveButton(calling_activity.getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ((MainActivity)calling_activity).shutDown();
                    }
                });
                break;
        }
    }


    public void show() {

        // Styling comes after show() because the dialog's buttons are only returned by getButton
        // once the dialog has been created and shown.
        AlertDialog dialog = this.builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(calling_activity, R.color.fun_player_blue));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(calling_activity, R.color.fun_player_blue));
        // The neutral button is styled as well, although no dialog type adds one.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setTextColor(ContextCompat.getColor(calling_activity, R.color.fun_player_blue));
        // Turning off all-caps keeps the button labels in the casing of their string resources
        // instead of any upper-case styling from the theme.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
    }
}
