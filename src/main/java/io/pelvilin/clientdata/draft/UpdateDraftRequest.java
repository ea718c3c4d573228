/*
 * Carries the new draft body passed to DraftData.update.
 */
package io.pelvilin.clientdata.draft;

public record UpdateDraftRequest(String body) {
}
