/*
 * Packs body-range lists and info messages into single text columns and parses them back. Each
 * pair is meant to round-trip, with empty fields standing for null values.
 */
package io.pelvilin.clientdata.util;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import java.util.Arrays;
import java.util.List;

/** Text columns: body ranges as "start,length,aci,style;..." and info messages as type and args split by \u001f. */
public final class Codec {

    private Codec() {
    }

    public static String ranges(List<BodyRange> l) {
        // An absent mention ACI or style becomes an empty field, so every range has four
        // comma-separated fields. For example, a range at 3 of length 5 with only a style gives
        // "3,5,," followed by the style's enum name.
        return String.join(";", l.stream().map(r -> r.start() + "," + r.length() + "," + (r.isMention() ? r.mentionAci() : "") + ","
                + (r.style() == null ? "" : r.style())).toList());
    }

    public static List<BodyRange> ranges(String s) {
        // Empty pieces are dropped, so "" or a trailing ";" gives no range. The limit of -1 keeps
        // trailing empty fields so f[3] always exists, and empty fields turn back into null. Null
        // input throws.
        return Arrays.stream(s.split(";")).filter(r -> !r.isEmpty()).map(r -> r.split(",", -1)).map(f -> new BodyRange(Integer.parseInt(f[0]),
                Integer.parseInt(f[1]), f[2].isEmpty() ? null : f[2], f[3].isEmpty() ? null : BodyRange.Style.valueOf(f[3]))).toList();
    }

    /**
     * Null maps to null. Each arg gets a leading separator, so an info message with no args is
     * stored as its type name alone.
     */
    public static String info(InfoMessage m) { return m == null ? null : m.type() + String.join("", Arrays.stream(m.args()).map(a -> "\u001f" + a).toList()); }

    public static InfoMessage info(String s) {
        // The limit of -1 keeps empty trailing args. f[0] is the type name and the rest are the
        // args, giving an empty array when only a type was stored.
        String[] f = s == null ? null : s.split("\u001f", -1);
        return f == null ? null : new InfoMessage(InfoMessage.Type.valueOf(f[0]), Arrays.copyOfRange(f, 1, f.length));
    }
}
