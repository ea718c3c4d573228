// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.archive;

public record ArchiveCredentialPresentation(byte[] presentation, byte[] signedPresentation) {}
