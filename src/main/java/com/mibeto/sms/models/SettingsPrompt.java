package com.mibeto.sms.models;

import android.content.Intent;

import com.mibeto.sms.ui.MainActivity;

/**
 * What a settings prompt opens: the settings intent and the activity that shows the prompt.
 */
public final class SettingsPrompt {
    /**
     * Both buttons of the battery prompt share one instance of this pair.
     */
    public final Intent intent;
    public final MainActivity activity;

    public SettingsPrompt(Intent intent, MainActivity activity) {
        this.intent = intent;
        this.activity = activity;
    }
}
