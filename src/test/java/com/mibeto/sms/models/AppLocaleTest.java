/*
 * Checks AppLocale lookup by display name. An unknown name falls back to English and matching
 * ignores case. apply sets the application locales, and toString names each language in the
 * language that is now applied.
 */
package com.mibeto.sms.models;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLocaleTest {

    @Test
    public void findsAppliesAndNamesTheLanguage() {
        assertEquals(Locale.ENGLISH, AppLocale.fromDisplayName("Klingon").locale);
        AppLocale french = AppLocale.fromDisplayName("FRENCH");
        french.apply();
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals("français", french.toString());
        // French is now the applied language, so English is named in French as well.
        assertEquals("anglais", AppLocale.fromDisplayName("English").toString());
    }
}
