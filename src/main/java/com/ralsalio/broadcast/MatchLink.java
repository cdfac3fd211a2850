/*
 * Turns pasted text into a match id. It accepts either a bare id of 20–64 hex digits and dashes,
 * or an https link on one fixed host with no user info or explicit port whose query carries a
 * valid "match" parameter. Any other input ends in one IllegalArgumentException.
 */
package com.ralsalio.broadcast;

import java.net.URI;
import java.net.URLDecoder;

public final class MatchLink {
    private MatchLink() {}

    public static String id(String input) {
        String value = input.trim();
        if (value.matches("[a-fA-F0-9-]{20,64}")) return value;
        try {
            URI uri = URI.create(value);
            if (!"https".equals(uri.getScheme()) || !"lakeside-scores.example".equals(uri.getHost())
                    || uri.getUserInfo() != null || uri.getPort() != -1) {
                throw new IllegalArgumentException();
            }
            // A link with no query makes this line throw, and the catch turns that into the same
            // user-facing error. When several "match" parameters appear, the first valid one wins.
            for (String part : uri.getRawQuery().split("&")) {
                String[] pair = part.split("=", 2);
                if (pair.length == 2 && pair[0].equals("match")) {
                    String matchId = URLDecoder.decode(pair[1], "UTF-8");
                    if (matchId.matches("[a-fA-F0-9-]{20,64}")) return matchId;
                }
            }
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("Paste a cloud match or overlay link from lakeside-scores.example.");
    }
}
