package com.next.vula;

import android.os.Environment;
import android.util.Patterns;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;

public class AppUtils {

    public static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Callers pass a path under "Vula" made absolute against the working directory; the folder is
     * made at that path under external storage instead, e.g. <external storage>/Vula/UCT/STUDENT.
     */
    public static File ensureDirExists(String path) {
        // path must begin with the working directory's absolute path; only the part after it, e.g.
        // "/Vula/UCT/STUDENT", is kept.
        File dir = new File(Environment.getExternalStorageDirectory(), path.substring(new File("").getAbsolutePath().length()));
        // Missing parent folders are made too. An existing folder is left as it is, and the File
        // is returned either way.
        dir.mkdirs();
        return dir;
    }

    /**
     * Replaces the characters a file name cannot hold with "_".
     */
    public static String cleanForFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * A byte count as a value and its unit, e.g. 1536 gives {"1.5", "KB"}.
     */
    public static String[] dataUnits(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        // Stops at TB, so 2^50 bytes gives {"1024", "TB"}.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Keeps at most two decimals and drops trailing zeros, so 1024 gives "1". The decimal
        // separator follows the default locale.
        return new String[]{new DecimalFormat("#.##").format(size), units[unit]};
    }

    /**
     * A duration in milliseconds in its largest whole unit, e.g. "5 Minutes" or "1 Hour".
     */
    public static String getDurationFormated(long millis) {
        // Each step truncates, so 119999 gives "1 Minute" and anything under a second gives "0
        // Seconds".
        long seconds = millis / 1000;
        if (seconds < 60) {
            return seconds + (seconds == 1 ? " Second" : " Seconds");
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + (minutes == 1 ? " Minute" : " Minutes");
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + (hours == 1 ? " Hour" : " Hours");
        }
        long days = hours / 24;
        return days + (days == 1 ? " Day" : " Days");
    }

    /**
     * An empty address passes, since an advert needs only an e-mail address or a contact number.
     */
    public static boolean isValidEmail(String email) {
        // email must not be null, since isEmpty is called on it.
        return email.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True when the text holds a letter, so it is no contact number.
     */
    public static boolean isAlpha(String text) {
        // Only ASCII letters count.
        return text.matches(".*[a-zA-Z].*");
    }

    /**
     * URL-encodes a trade field for storage; null stays null.
     */
    public static String safeEncode(String text) {
        if (text == null) return null;
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Decodes a field stored by safeEncode; null stays null, and text that cannot be decoded comes
     * back as it is.
     */
    public static String safeDecode(String text) {
        if (text == null) return null;
        try {
            // A stray "%", e.g. "100%", makes decode throw, so the text comes back unchanged.
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
