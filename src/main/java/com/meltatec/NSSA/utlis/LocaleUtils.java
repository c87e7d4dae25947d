/*
 * Stores, resolves and applies the app's chosen display language. The choice is an index kept in
 * the private "i18n" preferences under "locale_language", and it is 0 when unset. getLocaleByIndex
 * turns the index into a Locale, applyLocale writes that Locale into the resources' configuration,
 * and isSameLanguage compares it with the configuration now in effect. After a change,
 * navigateAfterLocaleChange restarts the screen so its text is reloaded. getLanguageCode stands
 * apart: it maps a language name to a locale code string.
 */
package com.meltatec.NSSA.utlis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.meltatec.NSSA.MyApplication;
import com.meltatec.NSSA.activity.HomeActivity;
import com.meltatec.NSSA.activity.LoginActivity;
import com.meltatec.NSSA.activity.MoreLanguageActivity;

import java.util.Locale;
import java.util.Objects;

public class LocaleUtils {
    /**
     * This is the fallback for any index outside 0 to 3. It is public and not final, so
     * reassigning it changes that fallback for every caller.
     */
    public static Locale defaultLocale = new Locale("zh");

    public static int getSavedLanguage(Context context) {
        return context.getSharedPreferences("i18n", Context.MODE_PRIVATE).getInt("locale_language", 0);
    }

    /**
     * Index mapping: 0 follows the system, 1 is English, 2 is Chinese, 3 is Malay ("ms"), and
     * anything else is defaultLocale, so 7 gives zh.
     */
    public static Locale getLocaleByIndex(int index) {
        if (index != 0) {
            if (index == 1) {
                return Locale.ENGLISH;
            }
            if (index != 2) {
                if (index != 3) {
                    return defaultLocale;
                }
                return new Locale("ms");
            }
            return Locale.CHINESE;
        } else if (Build.VERSION.SDK_INT >= 24) {
            // On API 24 and above the system choice is the first entry of the default locale list;
            // older versions use Locale.getDefault().
            LocaleList localeList = LocaleList.getDefault();
            Context context = MyApplication.Companion.getContext();
            Objects.requireNonNull(context);
            getSavedLanguage(context);
            return localeList.get(0);
        } else {
            return Locale.getDefault();
        }
    }

    public static boolean isCurrentLanguage(Context context) {
        return isSameLanguage(context, getSavedLanguage(context));
    }

    public static boolean isSameLanguage(Context context, int index) {
        Locale localeByIndex = getLocaleByIndex(index);
        Locale locale = context.getResources().getConfiguration().locale;
        // Locale.equals compares language, country and variant, so a configuration of zh_CN does
        // not equal the plain zh returned for index 2.
        boolean equals = locale.equals(localeByIndex);
        LogUtils.logInfo("I18NUtils------->isSameLanguage: " + localeByIndex.toString() + " / " + locale.toString() + " / " + equals);
        return equals;
    }

    /**
     * str must not be null, because switching on a null String throws NullPointerException.
     */
    public static String getLanguageCode(Context context, String str) {
        int languageIndex = -1;
        switch (str) {
            case "english":
                languageIndex = 0;
                break;
            case "system":
                languageIndex = 1;
                break;
            case "":
                languageIndex = 2;
                break;
            case "chinese":
                languageIndex = 3;
                break;
            case "malaysian":
                languageIndex = 4;
                break;
        }
        // Traced results: "chinese" gives zh_CN, "english" gives en_US and "malaysian" gives
        // ms_MY. "system", "" and any unknown name fall through to the system language, which
        // yields zh_CN if it contains zh, ms_MY if it contains ms, and en_US otherwise.
        if (languageIndex != 3) {
            if (languageIndex != 0) {
                if (languageIndex == 4) {
                    return "ms_MY";
                }
                String systemLanguage = LanguageUtils.getLanguage(context);
                if (systemLanguage.contains("zh")) {
                    return "zh_CN";
                }
                if (systemLanguage.contains("ms")) {
                    return "ms_MY";
                }
            }
            return "en_US";
        }
        return "zh_CN";
    }

    public static void saveLanguage(Context context, int index) {
        SharedPreferences.Editor edit = context.getSharedPreferences("i18n", Context.MODE_PRIVATE).edit();
        edit.putInt("locale_language", index);
        // apply() writes in the background. The saved index changes nothing on screen until
        // applySavedLocale or applyLocale runs.
        edit.apply();
    }

    public static void applySavedLocale(Context context) {
        applyLocale(context, getSavedLanguage(context));
    }

    public static void applyLocale(Context context, int index) {
        // Creating a WebView can reset the process locale, so a throwaway one is made and
        // destroyed before the configuration is set rather than after it.
        new WebView(context).destroy();
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = getLocaleByIndex(index);
        LogUtils.logInfo("I18NUtils------->setLocale: " + configuration.locale.toString());
        resources.updateConfiguration(configuration, displayMetrics);
    }

    public static void navigateAfterLocaleChange(Activity activity) {
        if (activity instanceof HomeActivity) {
            Intent intent = new Intent(activity, HomeActivity.class);
            // NEW_TASK together with CLEAR_TASK discards the existing back stack, so the home
            // screen comes back as the only activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        // The language screen opens login without flags, so it stays on the back stack. Activities
        // of any other type start nothing.
        if (activity instanceof MoreLanguageActivity) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }
}
