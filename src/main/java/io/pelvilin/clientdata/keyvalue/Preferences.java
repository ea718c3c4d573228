/*
 * Three on/off settings read by KeyValueData.getPreferences, each on by default.
 */
package io.pelvilin.clientdata.keyvalue;

public record Preferences(boolean readReceipts, boolean typingIndicators, boolean storiesEnabled) {
}
