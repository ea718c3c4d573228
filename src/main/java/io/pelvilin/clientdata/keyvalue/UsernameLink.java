package io.pelvilin.clientdata.keyvalue;

/**
 * Holds a username link's entropy, server id and color; the arrays are kept and returned as the
 * very references passed in, with no copying.
 */
public class UsernameLink {

    private final byte[] entropy;
    private final byte[] serverId;
    private final int color;

    public UsernameLink(byte[] entropy, byte[] serverId, int color) {
        this.entropy = entropy;
        this.serverId = serverId;
        this.color = color;
    }

    public byte[] getEntropy() { return entropy; }
    public byte[] getServerId() { return serverId; }
    public int getColor() { return color; }
}
