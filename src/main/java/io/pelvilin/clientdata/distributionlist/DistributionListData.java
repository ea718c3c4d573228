/*
 * Creates a distribution list with a title, a fresh random distribution id separate from the row
 * key, and its members stored as recipient key texts joined by ','.
 */
package io.pelvilin.clientdata.distributionlist;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.util.Db;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class DistributionListData {

    private final Db db;

    public DistributionListData(Db db) { this.db = db; }

    public DistributionListDbRecord create(String title, Set<RecipientKey> members) {
        // List.copyOf fixes member order as the set's iteration order and rejects a null member;
        // an empty set is stored as ''.
        DistributionListDbRecord r = new DistributionListDbRecord(new DistributionListKey(), title, UUID.randomUUID(), List.copyOf(members));
        db.update("INSERT INTO distribution_list VALUES (?, ?, ?, ?)", r.key(), title, r.distributionId(),
                String.join(",", r.members().stream().map(RecipientKey::toString).toList()));
        return r;
    }
}
