// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.archive;

import java.util.Map;

public class ArchiveReadCredentials {

    public Map<String, String> headers;
}
