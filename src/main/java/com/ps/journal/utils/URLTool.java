/*
 * Derives a file name from a url string.
 */
package com.ps.journal.utils;

public class URLTool {

    /**
     * The last path segment of the url, without its query or fragment:
     * "http://host/pdf/book.pdf?v=2" gives "book.pdf".
     */
    public static String convertFileNameFromUrl(String url) {
        // A url ending in "/" gives an empty name.
        String path = url.split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
