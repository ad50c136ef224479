/*
 * Builds a language tag from the JVM default locale on every call, so a later change of locale is
 * picked up.
 */
package com.sydazo.networkmanager;

import java.util.Locale;

/**
 * The device language as the service expects it.
 */
public class Language {

    /**
     * The default locale's language and country, like "en-US"; the language alone when no
     * country is set.
     */
    public static String getCode() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // For example, a locale of language "fr" and country "CA" gives "fr-CA", and "fr" with no
        // country gives "fr".
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }
}
