package com.mibeto.sms.models;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Objects;

import java.util.Locale;

public final class AppLocale {
    public final Locale locale;

    public AppLocale(Locale loc) {
        this.locale = loc;
    }

    /**
     * Matches English display names, ignoring case. When nothing matches, English is used, so an
     * unknown name never fails.
     */
    public static AppLocale fromDisplayName(String name) {
        for (Locale loc : Locale.getAvailableLocales()) {
            if (loc.getDisplayName(Locale.ENGLISH).equalsIgnoreCase(name)) {
                return new AppLocale(loc);
            }
        }
        return new AppLocale(Locale.ENGLISH);
    }

    /**
     * Sets the app's locale through AppCompatDelegate: on API 33 and up it goes to the platform
     * locale manager; below 33 AppCompat stores it and applies it when it differs from the current
     * list.
     */
    public void apply() {
        LocaleListCompat listCompat = LocaleListCompat.forLanguageTags(locale.toLanguageTag());
        Objects.requireNonNull(listCompat);
        AppCompatDelegate.setApplicationLocales(listCompat);
    }

    @Override
    public String toString() {
        // The locale is named in the first language of the app's current list. When no first entry
        // is returned, the default locale is used.
        Locale display = AppCompatDelegate.getApplicationLocales().get(0);
        if (display != null) {
            return locale.getDisplayName(display);
        } else {
            return locale.getDisplayName();
        }
    }
}
