/*
 * Static helpers for the player: byte bit toggles, line counting and byte copying of files,
 * picking a local IPv4 address, typed values in one private SharedPreferences file, MD5 hex
 * digests, field splitting, clock-style time parsing, a centred toast, and search keys for a
 * SongRecord. Every preference getter and setter opens the file named by PREFERENCE_KEY, so a
 * value written under an attribute name is read back by the matching getter with that name. The
 * three search-key methods share one loop that builds a space-free form and the word initials.
 */
package com.elverio.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import org.apache.http.conn.util.InetAddressUtils;

public abstract class PlayerUtils {

    /**
     * Flips bit 7. Adding 128 and narrowing back to a byte inverts the sign bit in two's
     * complement, so 5 becomes 133, which narrows to -123 (0x85), and -123 becomes 5.
     */
    public static byte toggleHighBit(byte value) {
        // mask ends up as 128
        int mask = 2;
        for (int i = 0; i < 6; i++) {
            mask *= 2;
        }
        if (value >= mask) {
            return (byte) (value - mask);
        }
        return (byte) (value + mask);
    }

    /**
     * Flips bit 0 by subtracting one from an odd byte or adding one to an even byte, so 6 becomes
     * 7, 7 becomes 6, and -1 (0xFF) becomes -2 (0xFE). The byte range is never crossed.
     */
    public static byte toggleLowBit(byte value) {
        // mask ends up as 1
        int mask = 64;
        for (int i = 0; i < 6; i++) {
            mask /= 2;
        }
        if ((value & mask) == mask) {
            return (byte) (value - mask);
        }
        return (byte) (value + mask);
    }

    /**
     * Counts newline bytes read in 64,000-byte chunks, except that a non-empty file with no
     * newline counts as one line. "a\nb\n" gives 2, "abc" gives 1, and an empty file gives 0. The
     * stream is closed in finally, and a read failure still propagates to the caller.
     */
    public static int countLines(File file) throws IOException {
        boolean empty = true;
        int count = 0;

        InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] c = new byte[64000];
            int readChars = 0;
            while ((readChars = inputStream.read(c)) != -1) {
                empty = false;
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n') {
                        ++count;
                    }
                }
            }
        } finally {
            inputStream.close();
        }

        return (count == 0 && !empty) ? 1 : count;
    }

    /**
     * Picks one non-loopback IPv4 address from all network interfaces and skips any that start
     * with "10.0.". A single candidate is returned as is. With several candidates, an exact match
     * of one fixed address wins, then the first starting with "192", then the first found. No
     * candidate, or any exception while listing interfaces, yields an empty string.
     */
    public static String getLocalIpAddress() {
        try {
            List<String> hotspotList = new ArrayList<String>();
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();

                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        // for getting IPV4 format
                        if (isIPv4) {
                            if (!sAddr.startsWith("10.0.")) {
                                hotspotList.add(sAddr);
                            }
                        }
                    }
                }
            }
            if (hotspotList.size() > 0) {
                if (hotspotList.size() == 1) {
                    return hotspotList.get(0);
                }
                for (String ip : hotspotList) {
                    if (ip.equalsIgnoreCase("192.168.43.1")) {
                        return ip;
                    }
                }

                for (String ip : hotspotList) {
                    if (ip.startsWith("192")) {
                        return ip;
                    }
                }

                // default

                return hotspotList.get(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Name of the single private preferences file that every getPref and setPref method opens.
     */
    private static final String PREFERENCE_KEY = "smart_karaoke_player";

    /**
     * Reads a string preference, or an empty string when it is not set.
     */
    public static String getPrefString(Context context, String attribute) {

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_KEY,
                Context.MODE_PRIVATE);
        return preferences.getString(attribute, "");
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters through toHexString. Without an MD5
     * provider it returns the decimal string of the array's hashCode instead, which is not a
     * digest.
     */
    public static String md5Hex(byte[] bytes) {
        try {
            MessageDigest md;

            md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            byte[] digestBytes = md.digest();
            return toHexString(digestBytes);
        } catch (NoSuchAlgorithmException e) {
        }
        return String.valueOf(bytes.hashCode());
    }

    public static void setPrefInt(Context context, String attribute, int value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(attribute, value);
        // commit writes synchronously on the calling thread and returns a success flag, which this
        // setter and the other two discard.
        editor.commit();
    }

    public static void setPrefString(Context context, String attribute, String value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(attribute, value);
        editor.commit();
    }

    public static void setPrefBoolean(Context context, String attribute, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(attribute, value);
        editor.commit();
    }

    /**
     * Derives keys from title. titleKey gets the lowercased, accent-stripped text with 'đ' mapped to
     * 'd'. titleKeyNoSpaces gets the same text with spaces removed. titleInitials gets the first
     * char of each word. "Hello  World" gives "hello  world", "helloworld", "hw".
     */
    public static void normalizeSearchName(SongRecord songRecord) {
        String noAccent = StringUtils.stripAccents(songRecord.title.toLowerCase());
        String searchKey = noAccent.replace('đ', 'd');
        int l = searchKey.length();

        // Both buffers take the full key length because neither output can be longer than the
        // input.
        char[] noSpaces = new char[l];
        char[] initials = new char[l];
        int noSpacesLength = 0;
        int initialsLength = 0;

        // Starting lastChar as a space makes the first non-space character an initial, and the
        // first letter after any run of spaces starts a new word. " ab  cd" yields initials "ac".
        char lastChar = ' ';
        for (int index = 0, length = l; index < length; index++) {
            char c = searchKey.charAt(index);
            if (c != ' ') {
                noSpaces[noSpacesLength++] = c;
                if (lastChar == ' ') {
                    initials[initialsLength++] = c;
                }
            }
            lastChar = c;
        }

        songRecord.titleKey = searchKey;
        songRecord.titleKeyNoSpaces = new String(noSpaces, 0, noSpacesLength);
        songRecord.titleInitials = new String(initials, 0, initialsLength);
    }

    /**
     * Splits text at every delimiter and trims only ' ' characters from both ends of each field.
     * There is always one more field than delimiters, so "a,,b" gives ["a", "", "b"], "a," gives
     * ["a", ""], and "" gives [""]. text must be non-null.
     */
    public static String[] splitTrimmed(String text, char delimiter) {
        int length = 1;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == delimiter) {
                length++;
            }
        }
        String[] result = new String[length];
        // from holds the previous delimiter's index and starts at -1, so the first field begins at
        // 0. to scans forward to the next delimiter or to the end.
        int from = -1;
        int to = 0;
        for (int index = 0; index < length; index++) {
            while (to < text.length() && text.charAt(to) != delimiter) {
                to++;
            }
            if (from + 1 == to) {
                result[index] = "";
            } else {
                int start = from + 1;
                int end = to - 1;
                // end moves left past trailing spaces. If the whole field is spaces, end reaches
                // from and the field becomes "". In "a ,b", end moves from the space at index 1 to
                // 'a' at index 0, giving "a".
                while (end > from && text.charAt(end) == ' ') {
                    end--;
                }
                if (end > start) {
                    // skip leading spaces
                    while (start < end && text.charAt(start) == ' ') {
                        start++;
                    }
                }
                if (end == from) {
                    result[index] = "";
                } else {
                    result[index] = text.substring(start, end + 1);
                }

            }
            from = to;
            to++;
        }
        return result;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Any exception from parseInt makes the result false. That covers null, an out-of-range value
     * such as "2147483648", and surrounding spaces as in " 12". "-12" and "+12" are accepted.
     */
    public static boolean isInteger(String s) {
        boolean result = true;
        try {
            Integer.parseInt(s);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Calls equalsIgnoreCase on each item, so list items must be non-null. A null value matches
     * nothing and the method returns false.
     */
    public static boolean containsIgnoreCase(List<String> list, String value) {
        for (String item : list) {
            if (item.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same key derivation as normalizeSearchName, but reads titleKey as-is, with no lowercasing or
     * accent stripping. titleKey must be non-null.
     */
    public static void splitSearchName(SongRecord songRecord) {

        int l = songRecord.titleKey.length();

        char[] noSpaces = new char[l];
        char[] initials = new char[l];
        int noSpacesLength = 0;
        int initialsLength = 0;

        char lastChar = ' ';
        for (int index = 0, length = l; index < length; index++) {
            char c = songRecord.titleKey.charAt(index);
            if (c != ' ') {
                noSpaces[noSpacesLength++] = c;
                if (lastChar == ' ') {
                    initials[initialsLength++] = c;
                }
            }
            lastChar = c;
        }

        songRecord.titleKeyNoSpaces = new String(noSpaces, 0, noSpacesLength);
        songRecord.titleInitials = new String(initials, 0, initialsLength);
    }

    /**
     * Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than "ffffffff". A
     * single digit gets a leading zero, so 10 becomes "0a". Each byte therefore adds exactly two
     * characters.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String b = Integer.toHexString(bytes[i] & 0xFF);
            if (b.length() == 1) {
                hex.append('0');
            }
            hex.append(b);
        }
        return hex.toString();
    }

    public static boolean getPrefBoolean(Context context, String attribute) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_KEY,
                Context.MODE_PRIVATE);
        return preferences.getBoolean(attribute, false);
    }

    /**
     * Copies inFileName into outFileName in 64,000-byte chunks and creates or truncates the
     * output. Any exception is printed and returns false, and bytes already written stay in the
     * output. Both streams are closed in finally whichever way the copy ends, and a close failure
     * is only printed.
     */
    public static boolean copyFile(String inFileName, String outFileName) {

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(inFileName);
            out = new FileOutputStream(outFileName);
            byte[] buffer = new byte[64000];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Uses the same loop as copyFile, but opens the output in append mode, so existing content is
     * kept and the input is added after it.
     */
    public static boolean appendFile(String inFileName, String outFileName) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(inFileName);
            out = new FileOutputStream(outFileName, true);
            byte[] buffer = new byte[64000];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static int getPrefIntOrZero(Context context, String attribute) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_KEY,
                Context.MODE_PRIVATE);
        return preferences.getInt(attribute, 0);
    }

    public static int getPrefInt(Context context, String attribute, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_KEY,
                Context.MODE_PRIVATE);
        return preferences.getInt(attribute, defaultValue);
    }

    /**
     * Enlarges the toast's text, centres it and shows the toast in the middle of the screen. It
     * assumes the toast's default view is a ViewGroup whose first child is a TextView. If that
     * view is missing or shaped differently, the cast or call throws, the Throwable is printed,
     * and nothing is shown.
     */
    public static void showToast(final Context context, final String message, int duration) {
        try
        {
        final Toast toast = Toast.makeText(context, message, duration);
        ViewGroup v = (ViewGroup) toast.getView();
        TextView tv = (TextView) v.getChildAt(0);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setTextSize(24f);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the same digest as md5Hex over text.getBytes(), which encodes with the platform
     * default charset, so non-ASCII text hashes as that charset's bytes. The fallback is the
     * decimal String hashCode.
     */
    public static String md5Text(String text) {
        try {
            MessageDigest md;

            md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());
            byte[] digestBytes = md.digest();
            return toHexString(digestBytes);
        } catch (NoSuchAlgorithmException e) {
        }
        return String.valueOf(text.hashCode());
    }

    /**
     * The suffix check is case-sensitive. "a.vob" gets the DVD type, while "a.VOB" and every other
     * path get the Matroska type.
     */
    public static String getVideoMimeType(String path) {
        if (path.endsWith(".vob")) {
            return "video/dvd";
        }
        return "video/x-matroska";
    }

    /**
     * By the arithmetic, the three colon-separated fields are minutes, seconds and milliseconds.
     * "02:03:450" gives 120000 + 3000 + 450 = 123450, and the sample "00:01:59" gives 1059. Any
     * other field count returns 0, and a non-numeric field throws NumberFormatException.
     */
    public static int parseTimeHms(String str) {
        // 00:01:59
        String[] splits = str.split(":");
        int time = 0;
        if (splits.length == 3) {
            time = Integer.parseInt(splits[0]) * 60 * 1000;
            time += Integer.parseInt(splits[1]) * 1000;
            time += Integer.parseInt(splits[2]);
        }
        return time;
    }

    /**
     * Reads minutes and fractional seconds and returns milliseconds. "01:02.5" gives 60000 + 2500
     * = 62500, and the sample "00:01.59" gives 1590. The cast truncates, any field count other
     * than two returns 0, and a bad number throws NumberFormatException.
     */
    public static int parseTimeMs(String str) {
        // 00:01.59
        String[] splits = str.split(":");
        int time = 0;
        if (splits.length == 2) {
            time = Integer.parseInt(splits[0]) * 60 * 1000;
            time += (int) (Float.parseFloat(splits[1]) * 1000);
        }
        return time;
    }

    /**
     * Like normalizeSearchName, but reads singers and writes singerKey, singerKeyNoSpaces and
     * singerInitials. An empty singers clears all three; singers must be non-null.
     */
    public static void normalizeSearchAlias(SongRecord songRecord) {
        if (songRecord.singers.length() == 0) {
            songRecord.singerKey = "";
            songRecord.singerKeyNoSpaces = "";
            songRecord.singerInitials = "";
            return;
        }
        String noAccent = StringUtils.stripAccents(songRecord.singers.toLowerCase());

        String searchKey = noAccent.replace('đ', 'd');
        int l = searchKey.length();

        char[] noSpaces = new char[l];
        char[] initials = new char[l];
        int noSpacesLength = 0;
        int initialsLength = 0;

        char lastChar = ' ';
        for (int index = 0, length = l; index < length; index++) {
            char c = searchKey.charAt(index);
            if (c != ' ') {
                noSpaces[noSpacesLength++] = c;
                if (lastChar == ' ') {
                    initials[initialsLength++] = c;
                }
            }
            lastChar = c;
        }

        songRecord.singerKey = searchKey;
        songRecord.singerKeyNoSpaces = new String(noSpaces, 0, noSpacesLength);
        songRecord.singerInitials = new String(initials, 0, initialsLength);
    }

}
