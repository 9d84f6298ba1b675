/*
 * Help screen that fills a fixed layout with resource strings: a title and four sections for audio
 * effects, karaoke, time stretching and upgrading, each with a plain-text header and an
 * HTML-formatted body. Each body string has its newlines replaced by <br/> tags before
 * Html.fromHtml, because HTML rendering would otherwise fold them into spaces. Missing text views
 * are skipped, but the fragment needs a context.
 */
package eu.melvono.scientific.funplayer.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.melvono.scientific.funplayer.R;

import java.util.Objects;

public class HelpFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is created.
        if (container == null) {
            return null;
        }
        View fragment_view = inflater.inflate(R.layout.fragment_help, container, false);

        TextView tv;
        tv = fragment_view.findViewById(R.id.fragment_help_tv_title);
        if (null != tv) {
            tv.setText(R.string.help);
        }

        tv = fragment_view.findViewById(R.id.fragment_help_tv_audio_effects_header);
        if (null != tv) {
            tv.setText(R.string.help_audio_effects_header);
        }

        tv = fragment_view.findViewById(R.id.fragment_help_tv_audio_effects_body);
        // The body string is read even when its view is missing; requireNonNull makes a detached
        // fragment fail here with an exception.
        String text = Objects.requireNonNull(getContext()).getResources().getString(R.string.help_audio_effects_body);
        if (null != tv) {
            tv.setText(Html.fromHtml(text.replace("\n", "<br/>")));
        }


        ////////// karaoke effects
        tv = fragment_view.findViewById(R.id.fragment_help_tv_karaoke_header);
        if (null != tv) {
            tv.setText(R.string.help_karaoke_header);
        }

        tv = fragment_view.findViewById(R.id.fragment_help_tv_karaoke_body);
        text = Objects.requireNonNull(getContext()).getResources().getString(R.string.help_karaoke_effects_body);
        if (null != tv) {
            tv.setText(Html.fromHtml(text.replace("\n", "<br/>")));
        }


        ////////// time stretching
        tv = fragment_view.findViewById(R.id.fragment_help_tv_time_stretching_header);
        if (null != tv) {
            tv.setText(R.string.help_time_stretching_header);
        }

        tv = fragment_view.findViewById(R.id.fragment_help_tv_time_stretching_body);
        // Relies on the context already checked by requireNonNull above.
        text = getContext().getResources().getString(R.string.help_time_stretching_body);
        if (null != tv) {
            tv.setText(Html.fromHtml(text.replace("\n", "<br/>")));
        }


        ///////// upgrade
        tv = fragment_view.findViewById(R.id.fragment_help_tv_upgrade_header);
        if (null != tv) {
            tv.setText(R.string.help_upgrade_header);
        }

        tv = fragment_view.findViewById(R.id.fragment_help_tv_upgrade_body);
        text = getContext().getResources().getString(R.string.help_upgrade_body);
        if (null != tv) {
            tv.setText(Html.fromHtml(text.replace("\n", "<br/>")));
        }

        return fragment_view;
    }
}
