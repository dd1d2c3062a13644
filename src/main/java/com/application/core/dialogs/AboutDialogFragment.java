/*
 * Shows an About dialog with the version name and code, plus site, email and phone lines for
 * whichever of those string resources have text, turning web addresses, emails and phone numbers
 * into tappable links.
 */
package com.application.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.application.core.BuildConfig;
import com.application.core.R;

public class AboutDialogFragment extends DialogFragment {
    public static AboutDialogFragment newInstance() {
        return new AboutDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = String.format(getString(R.string.version), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
        String site = getString(R.string.app_site), email = getString(R.string.app_email), phone = getString(R.string.app_phone);

        // Each contact line is added only when its resource has text, so an empty resource leaves
        // no blank line.
        if (!site.isEmpty())
            message += "\n" + String.format(getString(R.string.about_site), site);

        if (!email.isEmpty())
            message += "\n" + String.format(getString(R.string.about_email), email);

        if (!phone.isEmpty())
            message += "\n" + String.format(getString(R.string.about_phone), phone);

        final SpannableString spannable = new SpannableString(message);
        // Linkify marks matching text as link spans; they respond to taps only after onStart sets
        // a movement method.
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name)
                .setMessage(spannable)
                .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The message TextView exists only once the dialog is shown, which is why the movement
        // method is set here rather than in onCreateDialog.
        TextView view = (TextView) getDialog().findViewById(android.R.id.message);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
