/*
 * Builds a yes/no confirmation on AreYouSureDialog. Because the action needs the dialog's own
 * context, the super constructor gets null and the real action is set right after. When run, the
 * action saves the language, sets the default locale and the resources' configuration, then starts
 * activityToRestart.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.prironia.malta_a2b.R;
import com.monkeytechy.framework.interfaces.Action;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.Locale;

/**
 * Confirms a language change. Yes stores the language ("en" or "iw") under "app_lang", applies it
 * as SplashActivity.checkLang does, and restarts the app on activityToRestart.
 */
public class ChangeLangConfirmDialog extends AreYouSureDialog {

    public ChangeLangConfirmDialog(Context context, final String lang, final Class<?> activityToRestart) {
        super(context, null, R.string.changeLangPopup_title, R.string.changeLangPopup_msg, R.string.changeLangPopup_confirmAction);
        setOnConfirmAction(new Action() {
            @Override
            public void execute() {
                Prefs.putString("app_lang", lang);
                Locale locale = new Locale(lang);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getContext().getResources().updateConfiguration(config, getContext().getResources().getDisplayMetrics());

                Intent intent = new Intent(getContext(), activityToRestart);
                // NEW_TASK together with CLEAR_TASK closes the activities already in the task
                // before activityToRestart starts, so no screen built in the old language stays
                // open.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getContext().startActivity(intent);
            }
        });
    }
}
