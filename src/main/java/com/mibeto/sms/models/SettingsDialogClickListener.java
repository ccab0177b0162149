/*
 * Dialog button handler for a SettingsPrompt. With action 0 it starts the prompt's intent from the
 * prompt's activity; with any other action, or when starting the activity throws, it stores false
 * under prefKey in the "PREF_SETTINGS" preferences.
 */
package com.mibeto.sms.models;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.mibeto.sms.ui.MainActivity;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final SettingsPrompt owner;
    public final String prefKey;

    public SettingsDialogClickListener(SettingsPrompt owner, String prefKey, int action) {
        this.action = action;
        this.owner = owner;
        this.prefKey = prefKey;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (action) {
            case 0:
                Context mainActivity = owner.activity;
                try {
                    // On success the preference is left unchanged, so the prompt's setting stays
                    // as it was.
                    mainActivity.startActivity(owner.intent);
                    return;
                } catch (Exception e) {
                    SharedPreferences.Editor edit = mainActivity.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE).edit();
                    edit.putBoolean(prefKey, false);
                    edit.apply();
                    return;
                }
            // Every action other than 0 just turns the preference off without opening anything.
            default:
                MainActivity mainActivity2 = owner.activity;
                SharedPreferences.Editor edit2 = mainActivity2.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE).edit();
                edit2.putBoolean(prefKey, false);
                edit2.apply();
                return;
        }
    }
}
