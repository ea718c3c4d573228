package io.pelvilin.equation.backup;

/**
 * The caller's callback for a backup export.
 */
public interface BackupStatus {

    void progress(long bytesDone);

    /**
     * Reports the end of the export and whether it succeeded.
     */
    void done(boolean success);
}
