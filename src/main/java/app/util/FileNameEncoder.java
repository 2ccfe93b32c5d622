/*
 * Percent-encodes a file name as UTF-8 and returns the name unchanged if encoding fails.
 */
package app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Content-Disposition 中的文件名编码 (RFC 5987 的百分号编码, 空格为 %20)
 */
public class FileNameEncoder {

    public static String encode(String fileName) {
        try {
            // URLEncoder writes spaces as '+' and a real plus as %2B, so the replace changes only
            // spaces.
            return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return fileName;
        }
    }
}
