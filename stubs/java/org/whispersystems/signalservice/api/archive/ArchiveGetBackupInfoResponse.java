// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.archive;

public class ArchiveGetBackupInfoResponse {

    public int cdn;
    public String backupDir;
    public String backupName;
    public String mediaDir;
    public Long usedSpace;
}
