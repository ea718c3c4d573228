// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.profiles;

import java.util.ArrayList;
import java.util.List;

/** A profile as the service keeps it (Jackson bean). */
public class SignalServiceProfile {

    /**
     * Only five fields are kept, while the real profile also carries unidentified access,
     * capabilities, a payment address and more.
     */
    private String identityKey;
    private String name;
    private String about;
    private String avatar;
    private List<Badge> badges = new ArrayList<>();

    public String getIdentityKey() { return identityKey; }
    public String getName() { return name; }
    public String getAbout() { return about; }
    public String getAvatar() { return avatar; }
    public List<Badge> getBadges() { return badges; }
    public void setIdentityKey(String v) { identityKey = v; }
    public void setName(String v) { name = v; }
    public void setAbout(String v) { about = v; }
    public void setAvatar(String v) { avatar = v; }
    public void setBadges(List<Badge> v) { badges = v; }

    public record Badge(String id, String category, String name, String description) {
        public String getId() { return id; }
        public String getCategory() { return category; }
        public String getName() { return name; }
        public String getDescription() { return description; }
    }
}
