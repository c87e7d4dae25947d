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

/**
 * The language choice is stored as an int index in the private "i18n" preferences.
 */
public class LocaleUtils {
    public static Locale defaultLocale = new Locale("zh");

    public static int getSavedLanguage(Context context) {
        return context.getSharedPreferences("i18n", 0).getInt("locale_language", 0);
    }

    /**
     * Index 0 follows the system (first LocaleList entry on API 24+), 1 is English, 2 is Chinese
     * and 3 is "ms". Any other value gives "zh".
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
            LocaleList localeList = LocaleList.getDefault();
            Context context = MyApplication.Companion.getContext();
            // Throws NullPointerException if the application context is not yet available.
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

    /**
     * Compares the whole Locale, so a config locale of zh_CN is not equal to Locale.CHINESE, which
     * has no country.
     */
    public static boolean isSameLanguage(Context context, int index) {
        Locale localeByIndex = getLocaleByIndex(index);
        Locale locale = context.getResources().getConfiguration().locale;
        boolean equals = locale.equals(localeByIndex);
        LogUtils.logInfo("I18NUtils------->isSameLanguage: " + localeByIndex.toString() + " / " + locale.toString() + " / " + equals);
        return equals;
    }

    /**
     * Uses names rather than indexes: "chinese" gives zh_CN, "english" gives en_US and "malaysian"
     * gives ms_MY. "system", "" and unknown names follow the system language: "zh" gives zh_CN,
     * "ms" gives ms_MY, anything else en_US. A null str throws.
     */
    public static String getLanguageCode(Context context, String str) {
        int languageIndex = -1;
        // The hash picks a candidate and equals confirms it, so a colliding string cannot match.
        // The hash of "" is 0.
        switch (str.hashCode()) {
            case -1603757456:
                if (str.equals("english")) {
                    languageIndex = 0;
                    break;
                }
                break;
            case -887328209:
                if (str.equals("system")) {
                    languageIndex = 1;
                    break;
                }
                break;
            case 0:
                if (str.equals("")) {
                    languageIndex = 2;
                    break;
                }
                break;
            case 746330349:
                if (str.equals("chinese")) {
                    languageIndex = 3;
                    break;
                }
                break;
            case 2063290515:
                if (str.equals("malaysian")) {
                    languageIndex = 4;
                    break;
                }
                break;
        }
        if (languageIndex != 3) {
            if (languageIndex != 0) {
                if (languageIndex == 4) {
                    return "ms_MY";
                }
                String systemLanguage = LanguageUtils.getLanguage(context);
                // "zh" is checked before "ms", so a value containing both yields zh_CN.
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
        // apply() writes to disk asynchronously, but getSavedLanguage in this process sees the new
        // value at once.
        SharedPreferences.Editor edit = context.getSharedPreferences("i18n", 0).edit();
        edit.putInt("locale_language", index);
        edit.apply();
    }

    public static void applySavedLocale(Context context) {
        applyLocale(context, getSavedLanguage(context));
    }

    public static void applyLocale(Context context, int index) {
        new WebView(context).destroy();
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = getLocaleByIndex(index);
        LogUtils.logInfo("I18NUtils------->setLocale: " + configuration.locale.toString());
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * A HomeActivity relaunches itself with the given flags, and a MoreLanguageActivity opens
     * LoginActivity. Any other activity is left as is.
     */
    public static void navigateAfterLocaleChange(Activity activity) {
        if (activity instanceof HomeActivity) {
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.setFlags(268468224);
            activity.startActivity(intent);
        }
        if (activity instanceof MoreLanguageActivity) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }
}
