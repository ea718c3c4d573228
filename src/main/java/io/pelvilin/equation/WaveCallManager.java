package io.pelvilin.equation;

import java.io.IOException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.whispersystems.signalservice.api.push.ServiceId;

/**
 * Calls. The calling media engine is not rebuilt.
 */
public class WaveCallManager {

    private final WaveManager wave;
    private final Map<String, List<ServiceId.ACI>> groupCalls = new ConcurrentHashMap<>();

    public WaveCallManager(WaveManager wave) {
        this.wave = wave;
    }

    /** Asks the service who is in the group's call, and keeps the answer. */
    public List<ServiceId.ACI> peekGroupCall(byte[] groupId) throws IOException {
        List<ServiceId.ACI> members = wave.sender.getSocket().peekGroupCall(groupId);
        groupCalls.put(HexFormat.of().formatHex(groupId), members);
        return members;
    }

    public List<ServiceId.ACI> getGroupCallMembers(byte[] groupId) {
        return groupCalls.getOrDefault(HexFormat.of().formatHex(groupId), List.of());
    }
}
