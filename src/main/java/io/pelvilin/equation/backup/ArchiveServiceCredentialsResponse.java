package io.pelvilin.equation.backup;

/**
 * The archive service's answer to a credential request.
 */
public class ArchiveServiceCredentialsResponse {

    /**
     * One per day; the tests expect seven, starting with today.
     */
    public ArchiveServiceCredential[] credentials;
}
