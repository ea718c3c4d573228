/*
 * Handles call signalling as service messages and keeps a call_log table holding each call's
 * latest event. Outgoing offers, answers and hangups go to the peer's ACI as CallMessage content,
 * and incoming ones arrive from WaveManager through processCallMessage. At most one incoming offer
 * waits in pending. It leaves pending when accepted, ignored or hung up here, or when the other
 * side answers or hangs up. Group call members from the latest peek are cached per hex group id.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.util.Db;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.model.Call;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.CallMessage;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Content;

/**
 * Calls: offers, answers and hangups go through the service, and each call has a row in the call
 * log. The calling media engine is not rebuilt: a call's audio and video state is its Call.
 */
public class WaveCallManager {

    private static final Logger LOG = Logger.getLogger(WaveCallManager.class.getName());

    private final WaveManager wave;
    /**
     * Keyed by the hex text of the group id, because byte arrays do not compare by content. Each
     * entry holds the latest peek result for that group.
     */
    private final Map<String, List<ServiceId.ACI>> groupCalls = new ConcurrentHashMap<>();
    /**
     * The one incoming offer awaiting a local answer, which a newer offer replaces. volatile makes
     * a write from the receiver thread visible to other threads.
     */
    private volatile Call pending;

    public WaveCallManager(WaveManager wave) {
        this.wave = wave;
    }

    /** Asks the service who is in the group's call, and keeps the answer. */
    public List<ServiceId.ACI> peekGroupCall(byte[] groupId) throws IOException {
        // An IOException propagates and leaves the cached list unchanged.
        List<ServiceId.ACI> members = wave.sender.getSocket().peekGroupCall(groupId);
        groupCalls.put(HexFormat.of().formatHex(groupId), members);
        return members;
    }

    public List<ServiceId.ACI> getGroupCallMembers(byte[] groupId) {
        // Gives an empty list for a group never peeked.
        return groupCalls.getOrDefault(HexFormat.of().formatHex(groupId), List.of());
    }

    public Call startOutgoingCall(RecipientKey recipientKey, boolean isVideo) {
        // Masking with Long.MAX_VALUE clears the sign bit, so the random call id is never
        // negative.
        Call call = new Call(new SecureRandom().nextLong() & Long.MAX_VALUE, recipientKey, true, isVideo);
        // The "offered" row is logged before sending and stays even if the send fails.
        send(call, CallMessage.newBuilder().setOffer(CallMessage.Offer.newBuilder().setId(call.getId())
                .setType(isVideo ? CallMessage.Offer.Type.OFFER_VIDEO_CALL : CallMessage.Offer.Type.OFFER_AUDIO_CALL)), "offered");
        return call;
    }

    /** Answers the pending incoming offer. */
    public void acceptCall() {
        // Reads and clears pending first, so a second accept finds nothing. An offer must be
        // pending, because call is used without a check.
        Call call = pending;
        pending = null;
        send(call, CallMessage.newBuilder().setAnswer(CallMessage.Answer.newBuilder().setId(call.getId())), "accepted");
    }

    /** Refuses the pending incoming offer. */
    public void ignoreCall() {
        // Same handover as acceptCall, but the reply is a declining hangup logged as "declined". A
        // pending offer is required.
        Call call = pending;
        pending = null;
        hangup(call, CallMessage.Hangup.Type.HANGUP_DECLINED, "declined");
    }

    public void hangupCall(Call call) {
        // Clears pending only when it is this exact Call object.
        if (call == pending) {
            pending = null;
        }
        sendCallHangupMessage(call);
    }

    /** An incoming call that was never answered is declined, any other call ends normally. */
    public void sendCallHangupMessage(Call call) {
        // Reads the logged event. An incoming call still marked "incoming" was never accepted, so
        // it gets HANGUP_DECLINED and "declined". Once it reads "accepted" or "answered", the
        // hangup is HANGUP_NORMAL and "ended".
        boolean unanswered = !call.isOutgoing() && "incoming".equals(event(call.getId()));
        hangup(call, unanswered ? CallMessage.Hangup.Type.HANGUP_DECLINED : CallMessage.Hangup.Type.HANGUP_NORMAL,
                unanswered ? "declined" : "ended");
    }

    private void hangup(Call call, CallMessage.Hangup.Type type, String event) {
        // Every hangup carries the call id so the peer can match it to its call.
        send(call, CallMessage.newBuilder().setHangup(CallMessage.Hangup.newBuilder().setId(call.getId()).setType(type)), event);
    }

    private void send(Call call, CallMessage.Builder message, String event) {
        // The log row is written before sending. INSERT OR REPLACE overwrites the event and
        // timestamp kept for this call id.
        log(call, event);
        try {
            // The peer's ACI comes from WaveManager's user lookup. A send failure is only logged,
            // and the new event stays in the log.
            wave.sender.sendContent(wave.getUserByRecipientKey(call.getPeer()).aci(), System.currentTimeMillis(),
                    Content.newBuilder().setCallMessage(message).build());
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Call message not sent", e);
        }
    }

    /** Offers, answers and hangups from the other side. */
    void processCallMessage(CallMessage message, RecipientKey sender) {
        // A new offer overwrites any pending one, and the older offer gets no reply.
        if (message.hasOffer()) {
            pending = new Call(message.getOffer().getId(), sender, false,
                    message.getOffer().getType() == CallMessage.Offer.Type.OFFER_VIDEO_CALL);
            log(pending, "incoming");
        } else if (message.hasAnswer() || message.hasHangup()) {
            // Answers and hangups share one id lookup, and pending is cleared only when its id
            // matches.
            long id = message.hasAnswer() ? message.getAnswer().getId() : message.getHangup().getId();
            if (pending != null && pending.getId() == id) {
                pending = null;
            }
            // UPDATE changes only an existing row, so an answer or hangup for a call never logged
            // here changes nothing.
            db().update("UPDATE call_log SET event = ? WHERE call_id = ?", message.hasAnswer() ? "answered"
                    : message.getHangup().getType() == CallMessage.Hangup.Type.HANGUP_DECLINED ? "declined" : "ended", id);
        }
    }

    private void log(Call call, String event) {
        // Binds by position: call id, peer key as UUID text, outgoing flag, video flag, current
        // time, event. The order must match call_log's columns.
        db().update("INSERT OR REPLACE INTO call_log VALUES (?, ?, ?, ?, ?, ?)", call.getId(), call.getPeer(), call.isOutgoing(),
                call.isVideo(), System.currentTimeMillis(), event);
    }

    private String event(long callId) {
        // Gives null when the call was never logged.
        return db().one("SELECT event FROM call_log WHERE call_id = ?", rs -> rs.getString(1), callId);
    }

    public List<CallRecord> getAllCalls() {
        // Oldest first by logged time. The peer column must hold UUID text, or UUID.fromString
        // throws.
        return db().list("SELECT * FROM call_log ORDER BY timestamp", rs -> new CallRecord(rs.getLong(1),
                new RecipientKey(UUID.fromString(rs.getString(2))), rs.getBoolean(3), rs.getBoolean(4), rs.getLong(5), rs.getString(6)));
    }

    private Db db() {
        // Looked up on each use, so WaveManager's storageBean must be set before any method that
        // logs.
        return wave.storageBean.db();
    }
}
