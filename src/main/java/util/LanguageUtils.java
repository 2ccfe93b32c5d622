/*
 * Formats the first locale of the app's current configuration as a language tag joined with a
 * hyphen.
 */
package util;

import android.content.Context;

import java.util.Locale;

public class LanguageUtils {

    /**
     * 当前界面语言, 形如 "zh-CN"、"zh-TW"、"en-US"; 没有地区时只有语言, 如 "en"
     */
    public static String getCurrentLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String country = locale.getCountry();
        // Locale zh_CN gives "zh-CN", while a locale without a country gives only its language,
        // such as "en".
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }
}
