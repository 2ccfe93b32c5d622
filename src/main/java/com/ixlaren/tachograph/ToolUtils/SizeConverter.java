/*
 * Formats a byte count with binary units, 1024 per step, from B up to TB.
 */
package com.ixlaren.tachograph.ToolUtils;

import java.util.Locale;

/**
 * 字节数转换为带单位的文字
 */
public enum SizeConverter {
    /** 保留两位小数并去掉末尾的 0, 如 1.5GB */
    BTrim;

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public String convert(float size) {
        int unit = 0;
        // Divides until the value is below 1024 or the unit is TB. For example, 1610612736 ends as
        // 1.5 in GB, and anything larger than TB stays in TB.
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        String text = String.format(Locale.US, "%.2f", size);
        // Strips trailing zeros and then a bare dot: 1.50 becomes 1.5, and 10.00 becomes 10.
        text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        return text + UNITS[unit];
    }
}
