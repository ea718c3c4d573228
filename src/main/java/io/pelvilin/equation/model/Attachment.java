/*
 * Immutable pair of a local file path and its content type. Message builds one for each received
 * attachment pointer.
 */
package io.pelvilin.equation.model;

import java.nio.file.Path;

/**
 * A local attachment file.
 */
public class Attachment {

    private final Path path;
    private final String contentType;

    public Attachment(Path path, String contentType) {
        this.path = path;
        this.contentType = contentType;
    }

    public Path getPath() { return path; }
    public String getContentType() { return contentType; }
}
