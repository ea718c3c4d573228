/*
 * Fetches a contact's versioned profile from the service with their profile key, then stores what
 * comes back. The identity key goes into the protocol store, profile fields and badges are written
 * through the storage bean on the database executor, and a changed avatar is downloaded.
 * retrieveAndStoreProfile runs the fetch on the common async pool and blocks there on a latch
 * until the callback work finishes or ten seconds pass. storeIdentityKeyIfDifferent and
 * storeIdentityKey share the WaveStore taken from the WaveManager and only address device 1 of a
 * user.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.internal.util.concurrent.ListenableFuture;

public class ProfileManager {

    private static final Logger LOG = Logger.getLogger(ProfileManager.class.getName());

    private final WaveManager wave;

    private final SqliteStorageBean sqliteStorageBean;

    /**
     * Protocol store used for sessions and identities, taken once from the WaveManager in the
     * constructor.
     */
    private final WaveStore store;

    public ProfileManager(WaveManager wave, SqliteStorageBean sqliteStorageBean) {
        this.wave = wave;
        this.sqliteStorageBean = sqliteStorageBean;
        this.store = wave.getWaveStore();
    }

    public CompletableFuture<SignalServiceProfile> retrieveAndStoreProfile(
            ServiceId.ACI aci, byte[] profileKeyBytes, RecipientKey recipientKey) {
        LOG.info("Retrieve profile for " + aci + " with recipientKey " + recipientKey);
        // A null recipientKey is accepted but skips the avatar step below; the stack dump only
        // writes the calling path to standard error.
        if (recipientKey == null) {
            Thread.dumpStack();
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Read before the fetch, so the avatar url and user key used in the callback are
                // those stored before this update.
                UserDbRecord oldRecord = this.sqliteStorageBean.getUserData().findByAci(aci);
                // one count for the stored profile, one for the completed callback
                final CountDownLatch cdl = new CountDownLatch(2);
                ListenableFuture<SignalServiceProfile> fut = wave.legacyAccountManager.getSocket().retrieveVersionedProfile(aci, new ProfileKey(profileKeyBytes), Optional.empty());
                fut.addListener(new ListenableFuture.Listener<SignalServiceProfile>() {
                    @Override
                    public void onSuccess(SignalServiceProfile profile) {
                        LOG.info("Got callbacked with our request profile.");
                        String identityKeyString = profile.getIdentityKey();
                        // The identity key arrives as Base64 text; malformed text makes the
                        // decoder throw IllegalArgumentException inside the callback.
                        byte[] res = Base64.getDecoder().decode(identityKeyString);
                        storeIdentityKeyIfDifferent(aci.toString(), res);
                        
                        // Database writes are queued on the shared db executor rather than run on
                        // the callback thread. Badges are replaced wholesale: they are deleted for
                        // the user's key and then recreated from the profile.
                        wave.dbExecutorService.submit(()->{
                            LOG.info("Will now ask dbexecutor to store profile for " + aci);
                            sqliteStorageBean.getUserData().storeProfile(aci, profile, profileKeyBytes);
                            sqliteStorageBean.getBadgeData().deleteByUserKey(oldRecord.key());
                            profile.getBadges().forEach(signalBadge->{
                                sqliteStorageBean.getBadgeData().createBadge(oldRecord.key(), signalBadge);
                            });
                            LOG.info("Stored profile for " + aci);
                            cdl.countDown();
                        });
                        if (recipientKey != null) {
                            String avatarProfilePath = profile.getAvatar();
                            if (avatarProfilePath != null) {   
                                LOG.info("AvatarProfilePath = " + avatarProfilePath + ", oldpath = " + oldRecord.profileAvatarUrl());
                                // The avatar is downloaded only when the profile path differs from
                                // the stored profileAvatarUrl; a null path leaves the stored
                                // avatar alone.
                                if (avatarProfilePath.equals(oldRecord.profileAvatarUrl())) {
                                    LOG.info("Avatar not changed");
                                } else {
                                    try {
                                        wave.storeAvatar(avatarProfilePath, new ProfileKey(profileKeyBytes), recipientKey);
                                    } catch (InvalidInputException | IOException ex) {
                                        LOG.log(Level.SEVERE, null, ex);
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                        cdl.countDown();
                    }
                    public void onFailure(ExecutionException e) {
                        LOG.severe("Failure retrieve profile with aci " + aci + ": " + e);
                        cdl.countDown();
                    }
                });
                // On success both counts are released, one by the database task and one at the end
                // of onSuccess. On failure only one is released, so the wait runs to its 10-second
                // limit. The await result is ignored, and fut.get() then returns the profile or
                // throws.
                cdl.await(10, TimeUnit.SECONDS);
                LOG.info("Ready to complete");
                return fut.get();
                
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, null, ex);
                // Any exception, such as the ExecutionException fut.get() throws after a failed
                // fetch, completes the future with null instead of exceptionally, so callers must
                // check for null.
                return null;
            }
        });
    }

    /**
     * Returns false only when a session exists for device 1 and its remote identity key serializes
     * to the same bytes as key. With no session, a session without a remote key, or different
     * bytes, it stores the key and returns true. Only the session's key is compared, not a key
     * already saved in the identity store.
     */
    public boolean storeIdentityKeyIfDifferent(String user, byte[] key) {
        LOG.info("Compare and maybe store IdentityKey for " + user);
        SignalProtocolAddress address = new SignalProtocolAddress(user, 1);

        if (store.containsSession(address)) {
            LOG.info("We have a session for " + user);
            SessionRecord sessionRecord = store.loadSession(address);
            IdentityKey remoteKey = sessionRecord.getRemoteIdentityKey();
            if (remoteKey != null && Arrays.equals(remoteKey.serialize(), key)) {
                LOG.info("keys are equal, don't store for " + user);
                return false;
            }
            LOG.info("Profile for " + user + " has a new identitykey!");
        } else {
            LOG.info("We don't have a session for .1 device of " + user);
        }
        // store the identityKey
        storeIdentityKey(user, key);
        return true;
    }

    /**
     * Saves key as the identity of device 1 of user, then archives the current state of any
     * existing session. Bytes that libsignal cannot parse as an identity key surface as
     * IllegalArgumentException wrapping the InvalidKeyException.
     */
    public void storeIdentityKey(final String user, byte[] key) {
        LOG.info("Do store new identityKey for " + user);
        try {
            SignalProtocolAddress address = new SignalProtocolAddress(user, 1);
            IdentityKey identityKey = new IdentityKey(key);
            store.saveIdentity(address, identityKey);
            LOG.info("Saved new key");
            if (store.containsSession(address)) {
                SessionRecord sessionRecord = store.loadSession(address);
                // archiveCurrentState moves the active state into the record's previous states;
                // storeSession is needed to persist that change.
                sessionRecord.archiveCurrentState();
                store.storeSession(address, sessionRecord);
            }
        } catch (InvalidKeyException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException("Can't store an illegal key! ", ex);
        }
    }

}
