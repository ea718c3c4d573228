// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.storage;

import com.google.protobuf.ByteString;

import java.util.List;
import java.util.Optional;

import org.whispersystems.signalservice.internal.storage.protos.AccountRecord;
import org.whispersystems.signalservice.internal.storage.protos.AccountRecord.PhoneNumberSharingMode;
import org.whispersystems.signalservice.internal.storage.protos.AccountRecord.PinnedConversation;
import org.whispersystems.signalservice.internal.storage.protos.OptionalBool;

public class SignalAccountRecord {

    private final StorageId id;
    private final AccountRecord p;

    public SignalAccountRecord(StorageId id, AccountRecord proto) {
        this.id = id;
        this.p = proto;
    }

    public record Payments(boolean isEnabled, Optional<byte[]> getEntropy) {}

    /**
     * Both fields are plain values here, while the real Subscriber wraps the id and the currency
     * code in Optional.
     */
    public record Subscriber(byte[] id, String currencyCode) {}

    private static Optional<String> text(String s) {
        return s.isEmpty() ? Optional.empty() : Optional.of(s);
    }

    public StorageId getId() { return id; }
    public AccountRecord toProto() { return p; }
    public SignalStorageRecord asStorageRecord() { return SignalStorageRecord.forAccount(this); }
    public Optional<String> getAvatarUrlPath() { return text(p.getAvatarUrlPath()); }
    public List<String> getDefaultReactions() { return p.getPreferredReactionEmojiList(); }
    public boolean isDisplayBadgesOnProfile() { return p.getDisplayBadgesOnProfile(); }
    public String getE164() { return p.getE164(); }
    public Optional<String> getFamilyName() { return text(p.getFamilyName()); }
    public Optional<String> getGivenName() { return text(p.getGivenName()); }
    public boolean hasSeenGroupStoryEducationSheet() { return p.getHasSeenGroupStoryEducationSheet(); }
    public boolean hasSetMyStoriesPrivacy() { return p.getHasSetMyStoriesPrivacy(); }
    public boolean hasViewedOnboardingStory() { return p.getHasViewedOnboardingStory(); }
    public boolean isKeepMutedChatsArchived() { return p.getKeepMutedChatsArchived(); }
    public boolean isLinkPreviewsEnabled() { return p.getLinkPreviews(); }
    public boolean isNoteToSelfArchived() { return p.getNoteToSelfArchived(); }
    public boolean isNoteToSelfForcedUnread() { return p.getNoteToSelfMarkedUnread(); }
    public PhoneNumberSharingMode getPhoneNumberSharingMode() { return p.getPhoneNumberSharingMode(); }
    /**
     * These work on the protobuf PinnedConversation directly, while the real record converts to
     * and from its own PinnedConversation type.
     */
    public List<PinnedConversation> getPinnedConversations() { return p.getPinnedConversationsList(); }
    public boolean isPreferContactAvatars() { return p.getPreferContactAvatars(); }
    public boolean isPrimarySendsSms() { return p.getPrimarySendsSms(); }
    public boolean isReadReceiptsEnabled() { return p.getReadReceipts(); }
    public boolean isSealedSenderIndicatorsEnabled() { return p.getSealedSenderIndicators(); }
    public boolean isStoriesDisabled() { return p.getStoriesDisabled(); }
    public OptionalBool getStoryViewReceiptsState() { return p.getStoryViewReceiptsEnabled(); }
    public boolean isSubscriptionManuallyCancelled() { return p.getSubscriptionManuallyCancelled(); }
    public boolean isTypingIndicatorsEnabled() { return p.getTypingIndicators(); }
    public int getUniversalExpireTimer() { return p.getUniversalExpireTimer(); }
    public boolean isPhoneNumberUnlisted() { return p.getUnlistedPhoneNumber(); }
    public String getUsername() { return p.getUsername(); }

    public Optional<byte[]> getProfileKey() {
        return p.getProfileKey().isEmpty() ? Optional.empty() : Optional.of(p.getProfileKey().toByteArray());
    }

    public Payments getPayments() {
        ByteString e = p.getPayments().getEntropy();
        return new Payments(p.getPayments().getEnabled(), e.isEmpty() ? Optional.empty() : Optional.of(e.toByteArray()));
    }

    public Subscriber getSubscriber() {
        return new Subscriber(p.getSubscriberId().toByteArray(), p.getSubscriberCurrencyCode());
    }

    public static class Builder {

        private final StorageId id;
        private final AccountRecord.Builder b = AccountRecord.newBuilder();

        public Builder(byte[] rawId) {
            id = StorageId.forAccount(rawId);
        }

        public SignalAccountRecord build() { return new SignalAccountRecord(id, b.build()); }
        public Builder setAvatarUrlPath(String v) { b.setAvatarUrlPath(v); return this; }
        public Builder setDefaultReactions(List<String> v) { b.clearPreferredReactionEmoji().addAllPreferredReactionEmoji(v); return this; }
        public Builder setDisplayBadgesOnProfile(boolean v) { b.setDisplayBadgesOnProfile(v); return this; }
        public Builder setE164(String v) { b.setE164(v); return this; }
        public Builder setFamilyName(String v) { b.setFamilyName(v); return this; }
        public Builder setGivenName(String v) { b.setGivenName(v); return this; }
        public Builder setHasSeenGroupStoryEducationSheet(boolean v) { b.setHasSeenGroupStoryEducationSheet(v); return this; }
        public Builder setHasSetMyStoriesPrivacy(boolean v) { b.setHasSetMyStoriesPrivacy(v); return this; }
        public Builder setHasViewedOnboardingStory(boolean v) { b.setHasViewedOnboardingStory(v); return this; }
        public Builder setKeepMutedChatsArchived(boolean v) { b.setKeepMutedChatsArchived(v); return this; }
        public Builder setLinkPreviewsEnabled(boolean v) { b.setLinkPreviews(v); return this; }
        public Builder setNoteToSelfArchived(boolean v) { b.setNoteToSelfArchived(v); return this; }
        public Builder setNoteToSelfForcedUnread(boolean v) { b.setNoteToSelfMarkedUnread(v); return this; }
        public Builder setPhoneNumberSharingMode(PhoneNumberSharingMode v) { b.setPhoneNumberSharingMode(v); return this; }
        public Builder setPinnedConversations(List<PinnedConversation> v) { b.clearPinnedConversations().addAllPinnedConversations(v); return this; }
        public Builder setPreferContactAvatars(boolean v) { b.setPreferContactAvatars(v); return this; }
        public Builder setPrimarySendsSms(boolean v) { b.setPrimarySendsSms(v); return this; }
        public Builder setProfileKey(byte[] v) { b.setProfileKey(ByteString.copyFrom(v)); return this; }
        public Builder setReadReceiptsEnabled(boolean v) { b.setReadReceipts(v); return this; }
        public Builder setSealedSenderIndicatorsEnabled(boolean v) { b.setSealedSenderIndicators(v); return this; }
        public Builder setStoriesDisabled(boolean v) { b.setStoriesDisabled(v); return this; }
        public Builder setStoryViewReceiptsState(OptionalBool v) { b.setStoryViewReceiptsEnabled(v); return this; }
        public Builder setSubscriptionManuallyCancelled(boolean v) { b.setSubscriptionManuallyCancelled(v); return this; }
        public Builder setTypingIndicatorsEnabled(boolean v) { b.setTypingIndicators(v); return this; }
        public Builder setUniversalExpireTimer(int v) { b.setUniversalExpireTimer(v); return this; }
        public Builder setUnlistedPhoneNumber(boolean v) { b.setUnlistedPhoneNumber(v); return this; }
        public Builder setUsername(String v) { b.setUsername(v == null ? "" : v); return this; }
        public Builder setUsernameLink(AccountRecord.UsernameLink v) { b.setUsernameLink(v); return this; }

        /**
         * Enabled and entropy are stored exactly as given, and null entropy throws
         * NullPointerException. The real builder leaves entropy unset and forces enabled to false
         * unless the entropy is present and has the expected length.
         */
        public Builder setPayments(boolean enabled, byte[] entropy) {
            b.setPayments(AccountRecord.Payments.newBuilder().setEnabled(enabled).setEntropy(ByteString.copyFrom(entropy)));
            return this;
        }

        /**
         * Both fields are always copied, so a null id or currency code throws. The real setter
         * clears both fields unless both are present.
         */
        public Builder setSubscriber(Subscriber v) {
            b.setSubscriberId(ByteString.copyFrom(v.id())).setSubscriberCurrencyCode(v.currencyCode());
            return this;
        }
    }
}
