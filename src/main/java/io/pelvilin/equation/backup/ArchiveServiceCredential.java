package io.pelvilin.equation.backup;

/**
 * One backup credential as the archive service sends it (JSON; the credential in base64).
 */
public class ArchiveServiceCredential {

    public byte[] credential;
    /**
     * Seconds since the epoch at the start of a UTC day, as the tests check.
     */
    public long redemptionTime;

    public byte[] getCredential() { return credential; }
    public long getRedemptionTime() { return redemptionTime; }
}
