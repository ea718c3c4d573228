/*
 * A span of message text, starting at start and length long, that is either a mention of an ACI or
 * a style; each factory leaves the other field null, and isMention tests only mentionAci.
 */
package io.pelvilin.clientdata.message;

public record BodyRange(int start, int length, String mentionAci, Style style) {

    public enum Style { NONE, BOLD, ITALIC, SPOILER, STRIKETHROUGH, MONOSPACE }
    public static BodyRange fromMentionAci(String aci, int start, int length) { return new BodyRange(start, length, aci, null); }
    public static BodyRange fromStyle(Style style, int start, int length) { return new BodyRange(start, length, null, style); }
    public boolean isMention() { return mentionAci != null; }
}
