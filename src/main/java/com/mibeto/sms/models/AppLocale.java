package com.mibeto.sms.models;

import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import j$.util.Objects;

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
     * On API 33 and up the locale goes to the platform locale manager, and nothing is applied if
     * no manager is returned. Below 33 the locale is stored in AppCompatDelegate and applied only
     * when it differs from the current list.
     */
    public void apply() {
        LocaleListCompat listCompat = LocaleListCompat.b(locale.toLanguageTag());
        Objects.requireNonNull(listCompat);
        if (Build.VERSION.SDK_INT >= 33) {
            // the platform locale manager handles per-app locales
            Object localeManager = AppCompatDelegate.c();
            if (localeManager != null) {
                h.p_2.b(localeManager, h.o_2.a(listCompat.a.a()));
                return;
            }
        } else if (!listCompat.equals(AppCompatDelegate.i)) {
            synchronized (AppCompatDelegate.n) {
                AppCompatDelegate.i = listCompat;
                AppCompatDelegate.a();
                return;
            }
        }
    }

    @Override
    public String toString() {
        // The locale is named in the first language of the app's current list. When no first entry
        // is returned, the default locale is used.
        Locale display = AppCompatDelegate.b().a.get(0);
        if (display != null) {
            return locale.getDisplayName(display);
        } else {
            return locale.getDisplayName();
        }
    }
}
