/*
 * A distribution list as created: row key, title, distribution UUID and member recipients.
 */
package io.pelvilin.clientdata.distributionlist;

import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;
import java.util.UUID;

public record DistributionListDbRecord(DistributionListKey key, String title, UUID distributionId, List<RecipientKey> members) {
}
