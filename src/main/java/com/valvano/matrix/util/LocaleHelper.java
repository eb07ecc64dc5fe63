/*
 * Applies a UI language by code and saves it under "language" in the default MMKV store, so
 * setLocale(Context) can reapply it to later contexts. The two-argument setLocale sets the JVM
 * default locale and returns a context built from a configuration that carries it. switchLocale
 * toggles between en and zh through that method.
 */
package com.valvano.matrix.util;

import android.content.Context;
import android.content.res.Configuration;

import com.tencent.mmkv.MMKV;

import java.util.Locale;

public class LocaleHelper {
    private static boolean enable = true;
    public static Context context;

    public static Context setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        Context context1 = context.createConfigurationContext(configuration);
        MMKV.defaultMMKV().putString("language", language);
        return context1;
    }

    public static Context setLocale(Context context) {
        if (!enable) {
            return context;
        }
        MMKV mmkv = MMKV.defaultMMKV();
        // Defaults to en; only a stored empty string skips the change.
        String language = mmkv.getString("language", "en");
        if (!language.isEmpty()) {
            return setLocale(context, language);
        }
        return context;
    }

    public static void switchLocale(Context context) {
        MMKV mmkv = MMKV.defaultMMKV();
        String language = mmkv.getString("language", "en");
        // Any stored value other than en, not only zh, becomes en.
        if (language.equals("en")) {
            language = "zh";
        } else {
            language = "en";
        }

        setLocale(context, language);
    }

    public static String getString(int id) {
        if (context == null)
            return "";
        return context.getString(id);
    }
}
