package io.pelvilin.equation.model;

import io.pelvilin.clientdata.recipient.RecipientKey;

/**
 * A call handle: who is at the other end, its direction and whether video is on.
 */
public class Call {

    private final long id;
    private final RecipientKey peer;
    private final boolean outgoing;
    /**
     * Volatile because video is the one field that changes, so a change on one thread is seen by
     * others.
     */
    private volatile boolean video;

    public Call(long id, RecipientKey peer, boolean outgoing, boolean video) {
        this.id = id;
        this.peer = peer;
        this.outgoing = outgoing;
        this.video = video;
    }

    public long getId() { return id; }
    public RecipientKey getPeer() { return peer; }
    public boolean isOutgoing() { return outgoing; }
    public boolean isVideo() { return video; }
    public void setVideo(boolean video) { this.video = video; }
}
