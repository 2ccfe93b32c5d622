/*
 * Names are exact map keys, so "Content-Type" and "content-type" become two separate entries.
 */
package http;

import java.util.LinkedHashMap;

/**
 * Response headers in the order they were set. Setting a name again replaces its value.
 */
public class Headers extends LinkedHashMap<String, String> {

    public void setHeader(String name, String value) {
        put(name, value);
    }
}
