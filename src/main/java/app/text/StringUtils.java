/*
 * Static helpers for string checks, null defaults, reading Android system properties by
 * reflection, stack-trace text, SHA-1 hex digests and gzip-plus-Base64 compression. The methods
 * are independent except that sha1Hex and compressToBase64 first call isBlank. The reflective and
 * encoding methods catch exceptions and return a fallback value instead of throwing.
 */
package app.text;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** @noinspection ALL*/
public final class StringUtils {
    /**
     * Null, empty and whitespace-only strings count as blank, with whitespace judged by
     * Character.isWhitespace; a string of spaces and tabs is blank, while one containing a letter
     * is not.
     */
    public static boolean isBlank(final String text) {
        if (text == null || text.length() == 0)
            return true;
        for (int i = 0, strLen = text.length(); i < strLen; i++) {
            if (!Character.isWhitespace(text.charAt(i)))
                return false;
        }
        return true;
    }

    public static boolean isNotBlank(final String text) {
        return !isBlank(text);
    }

    public static String getSystemProperty(String name, String def) {
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection; any
            // failure, such as the class being absent, returns def.
            Class spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getMethod("get", String.class, String.class);
            return (String) method.invoke(null, name, def);
        } catch (Exception e) {
        }
        return def;
    }
    
    public static String stackTraceToString(Throwable e) {
        StringWriter sw = null;
        PrintWriter pw = null;

        sw = new StringWriter();
        pw = new PrintWriter(sw);
        e.printStackTrace(pw);

        return sw.toString();
    }
    
    public static String mapValue(Map<String,String> map, String key, String def)
    {
        if(map==null)
            return def;
        String val = map.get(key);
        return val==null?def:val;
    }

    /**
     * Checks the bytes in the platform default encoding: bytes 0x00 to 0x1F and 0x7F fail. Java
     * bytes are signed, so the bytes of multi-byte characters are negative and pass. A null msg
     * throws NullPointerException.
     */
    public static boolean isPrintable(String msg) {
        byte[] bytes = msg.getBytes();
        for(byte b:bytes)
            if(b<0x20&&b>=0x0||b>=0x7f)
                return false;
        return true;
    }

    public static boolean equalsSafe(String s1, String s2) {
        if(s1==null)
            return s2==null;
        return s1.equals(s2);
    }

    public static String nullToEmpty(String s)
    {
        return s==null?"":s;
    }

    /**
     * Blank input returns null rather than a digest. Otherwise the UTF-8 bytes are hashed, and
     * each of the 20 digest bytes becomes two lowercase hex digits, giving 40 characters.
     */
    public static String sha1Hex(String text) {
        try {
            if (isBlank(text))
                return null;
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(text.getBytes("UTF-8"));
            byte byteData[] = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < byteData.length; i++)
                sb.append(String.format("%02x", byteData[i]));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String compressWithLength(String s) {
        String result = "";
        try {
            // The prefix is the char count from s.length(), not the UTF-8 byte count, written
            // little-endian in four bytes; length 5 gives 05 00 00 00.
            byte[] lenBytes = ByteBuffer.allocate(0x4).order(ByteOrder.LITTLE_ENDIAN).putInt(s.length()).array();
            ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(s.getBytes("UTF-8"));
            gzip.close();
            out.close();
            byte[] zipBytes = new byte[0x4 + out.toByteArray().length];
            System.arraycopy(lenBytes,0,zipBytes,0,4);
            System.arraycopy(out.toByteArray(),0,zipBytes,4,out.toByteArray().length);
            // URL_SAFE output uses - and _ and keeps padding and line breaks. Any exception,
            // including one from a null s, leaves the result as the empty string.
            result = Base64.encodeToString(zipBytes,Base64.URL_SAFE);
        }catch(Exception e){}
        return result;
    }
    /**
     * Blank input returns the empty string. Unlike compressWithLength, there is no length prefix,
     * and NO_WRAP gives the standard Base64 alphabet on one line; failures also return the empty
     * string.
     */
    public static String compressToBase64(String str) {
        if (isBlank(str))
            return "";
        String output = "";
        try {
            InputStream in = new ByteArrayInputStream(str.getBytes("utf-8"));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(bos);
            byte[] buffer = new byte[1024];
            int offset = -1;
            while ((offset = in.read(buffer, 0, buffer.length)) != -1) {
                gZIPOutputStream.write(buffer, 0, offset);
            }
            gZIPOutputStream.flush();
            gZIPOutputStream.close();
            byte[] compressBytes = bos.toByteArray();
            bos.flush();
            bos.close();
            in.close();
            output = new String(Base64.encode(compressBytes, Base64.NO_WRAP));
        } catch (Exception e) {
        }
        return output;
    }
}
