/*
 * Identifies the device maker from Build.MANUFACTURER and Build.BRAND by plain substring tests in
 * containsAnyBrand. Both values are lower-cased with Locale.ROOT and become empty strings when
 * null. isOppoDevice is true only when no key of its exclusion list appears and its single target
 * key does. getBrandLogoRes walks a fixed, ordered list of key groups and returns the drawable of
 * the first group that matches, falling back to a generic Android drawable.
 */
package com.ixlaren.tachograph.ToolUtils;

import android.os.Build;

import com.ixlaren.tachograph.R;

import java.util.Locale;

public class BrandUtils {
    /**
     * Returns true as soon as any key occurs as a substring of either the manufacturer or the
     * brand string, and false when none does or no keys are given. Matching is case-sensitive, so
     * callers pass lower-cased strings and lower-case keys.
     */
    private static boolean containsAnyBrand(String manufacturer,
                                            String brand,
                                            String... brands) {
        for (String key : brands) {
            if (manufacturer.contains(key) || brand.contains(key)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOppoDevice() {
        // Locale.ROOT keeps lower-casing independent of the device language, so a key containing
        // the letter i still matches under a Turkish locale.
        String manufacturer = Build.MANUFACTURER == null
                ? ""
                : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String brand = Build.BRAND == null
                ? ""
                : Build.BRAND.toLowerCase(Locale.ROOT);

        // 先排除其他品牌
        if (containsAnyBrand(
                manufacturer,
                brand,
                "iqoo",
                "xiaomi",
                "redmi",
                "poco",
                "vivo",
                "realme",
                "oneplus")) {
            return false;
        }

        // 再检查 OPPO 品牌
        return containsAnyBrand(
                manufacturer,
                brand,
                "oppo");
    }

    public static int getBrandLogoRes() {
        String manufacturer = Build.MANUFACTURER == null
                ? ""
                : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String brand = Build.BRAND == null
                ? ""
                : Build.BRAND.toLowerCase(Locale.ROOT);

        // Order decides the result when the two strings contain keys from more than one group: the
        // earliest check wins. For example, a brand string containing both the first and the fifth
        // key returns the first drawable.
        if (containsAnyBrand(
                manufacturer,
                brand,
                "iqoo")) {
            return R.drawable.iqoo;
        }
        if (containsAnyBrand(
                manufacturer,
                brand,
                "xiaomi",
                "redmi",
                "poco")) {
            return R.drawable.xiaomi;
        }
        if (containsAnyBrand(
                manufacturer,
                brand,
                "vivo")) {
            return R.drawable.vivo;
        }
        if (containsAnyBrand(
                manufacturer,
                brand,
                "realme")) {
            return R.drawable.realme;
        }
        if (containsAnyBrand(
                manufacturer,
                brand,
                "oppo")) {
            return R.drawable.oppo;
        }
        if (containsAnyBrand(
                manufacturer,
                brand,
                "oneplus")) {
            return R.drawable.oneplus;
        }
        if (containsAnyBrand(
                manufacturer,
                brand,
                "nubia",
                "redmagic")) {
            return R.drawable.nubia;
        }
        if (containsAnyBrand(
                manufacturer,
                brand,
                "meizu")) {
            return R.drawable.meizu;
        }
        if (containsAnyBrand(
                manufacturer,
                brand,
                "honor")) {
            return R.drawable.honor;
        }
        if (containsAnyBrand(
                manufacturer,
                brand,
                "huawei")) {
            return R.drawable.huawei;
        }
        return R.drawable.android;
    }
}
