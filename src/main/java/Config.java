/*
 * Turns a key=value text resource into a table of trimmed strings and converts values only when a
 * getter asks for them. The constructor reads the whole stream as one string, cuts it at each
 * newline, trims each line and keeps those that are not comments and have a key. Each getter looks
 * up the raw string and parses it as it is called, so a malformed integer part throws
 * NumberFormatException on that read rather than at load.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A key=value text resource. Lines starting with '#' are comments. Numbers read by getLong are
 * 20-bit fixed point ("1.5" is 1572864); arrays are comma separated. A missing int or long reads
 * as -911, a missing string or array as null.
 */
public final class Config {
    private Hashtable values = new Hashtable();

    public Config(String path) {
        this(ImageLoader.openStream(path));
    }

    public Config(InputStream in) {
        String s = ImageLoader.readText(in);
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end).trim();
            start = end + 1;
            int eq = line.indexOf('=');
            // Requiring eq > 0 drops lines with no '=' as well as lines starting with '=', which
            // would have an empty key.
            if (line.startsWith("#") || eq <= 0) {
                continue;
            }
            // Hashtable.put replaces an existing entry, so for a repeated key the last line wins.
            values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    public int getInt(String key) {
        String v = getString(key);
        // A value actually written as -911 reads the same as a missing key.
        return v == null ? -911 : parseInt(v);
    }

    public long getLong(String key) {
        String v = getString(key);
        return v == null ? -911 : parseFixed(v);
    }

    public int[] getIntArray(String key) {
        String[] parts = split(getString(key));
        if (parts == null) {
            return null;
        }
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = parseInt(parts[i]);
        }
        return result;
    }

    public long[] getLongArray(String key) {
        String[] parts = split(getString(key));
        if (parts == null) {
            return null;
        }
        long[] result = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = parseFixed(parts[i]);
        }
        return result;
    }

    private static String[] split(String v) {
        if (v == null) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0;
        while (true) {
            int comma = v.indexOf(',', start);
            String part = (comma < 0 ? v.substring(start) : v.substring(start, comma)).trim();
            // Empty pieces are skipped, so "1,,2" gives two values and an empty string gives an
            // empty array, not null.
            if (part.length() > 0) {
                parts.addElement(part);
            }
            if (comma < 0) {
                break;
            }
            start = comma + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** A decimal int, or a hexadecimal one written 0x... (colours). */
    private static int parseInt(String v) {
        // Parsing hex as a long and then casting lets full 32-bit colours fit: 0xFFFFFFFF gives
        // 4294967295, which casts to -1.
        return v.startsWith("0x") ? (int) Long.parseLong(v.substring(2), 16) : Integer.parseInt(v);
    }

    /**
     * Parses a decimal number into 20-bit fixed point.
     */
    static long parseFixed(String v) {
        boolean negative = v.startsWith("-");
        if (negative) {
            v = v.substring(1);
        }
        int dot = v.indexOf('.');
        // A leading dot, as in ".5", takes 0 as the whole part.
        long whole = Long.parseLong(dot < 0 ? v : (dot == 0 ? "0" : v.substring(0, dot)));
        long result = whole << 20;
        if (dot >= 0) {
            String frac = v.substring(dot + 1);
            long scale = 1;
            long digits = 0;
            // Only the first nine digits count, which keeps scale at most 10^9 so that digits <<
            // 20 stays well inside a long.
            for (int i = 0; i < frac.length() && i < 9; i++) {
                digits = digits * 10 + (frac.charAt(i) - '0');
                scale *= 10;
            }
            // The division truncates: "0.25" adds 26214400 / 100 = 262144, and "0.1" adds 1048576
            // / 10 = 104857.
            result += (digits << 20) / scale;
        }
        // The sign is applied last, so "-0.1" gives -104857 and truncation always goes toward
        // zero.
        return negative ? -result : result;
    }
}
