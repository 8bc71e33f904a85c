/*
 * Holds one server answer about pool domains: revision, server time, a list of PoolDomain entries,
 * expiry and verification times, an API origin and an optional endpoint update. Instances are
 * immutable, and copy builds a changed instance that always carries revision, server time, expiry
 * and origin over from the source. getApiDomains and getResourceDomains filter the shared domains
 * list by type and return newly sorted lists. toJson writes every field except the endpoint update
 * under snake_case keys, while equals, hashCode and toString cover all seven fields.
 */
package app.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.sync.LogBuilder;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import sorting.IndexedComparator;
import kotlin.text.StringsKt;

public final class ClientDomainsResponse {
    public final long revision;
    public final long serverTime;
    public final List domains;
    public final long expiresAt;
    public final String poolApiOrigin;
    public final long verifiedAt;
    public final PoolEndpointUpdate poolEndpointUpdate;

    /**
     * Bit 8 of mask zeroes expiresAt, bit 16 nulls poolApiOrigin and bit 32 zeroes verifiedAt,
     * whatever was passed, and poolEndpointUpdate is always null. For example mask 24 gives
     * expiresAt 0 and a null origin but keeps verifiedAt, while mask 0 keeps all three.
     */
    public ClientDomainsResponse(long revision, long serverTime, ArrayList domains, long expiresAt, String poolApiOrigin, long verifiedAt, int mask) {
        this(revision, serverTime, domains, (mask & 8) != 0 ? 0L : expiresAt, (mask & 16) != 0 ? null : poolApiOrigin, (mask & 32) != 0 ? 0L : verifiedAt, null);
    }

    /**
     * Bit 4 of mask keeps source.domains, bit 32 keeps source.verifiedAt and bit 64 keeps
     * source.poolEndpointUpdate; a clear bit takes the argument instead. With mask 100 (4+32+64)
     * the result equals source, and with mask 96 only the domain list is replaced.
     */
    public static ClientDomainsResponse copy(ClientDomainsResponse source, List domains, long verifiedAt, PoolEndpointUpdate poolEndpointUpdate, int mask) {
        long revision = source.revision;
        long serverTime = source.serverTime;
        List chosenDomains = (mask & 4) != 0 ? source.domains : domains;
        long expiresAt = source.expiresAt;
        String poolApiOrigin = source.poolApiOrigin;
        long chosenVerifiedAt = (mask & 32) != 0 ? source.verifiedAt : verifiedAt;
        PoolEndpointUpdate chosenUpdate = (mask & 64) != 0 ? source.poolEndpointUpdate : poolEndpointUpdate;
        source.getClass();
        // Fails fast on a null domain list, since the filters, toJson, equals and hashCode all use
        // it.
        Intrinsics.checkNotNullParameter(chosenDomains, "domains");
        return new ClientDomainsResponse(revision, serverTime, chosenDomains, expiresAt, poolApiOrigin, chosenVerifiedAt, chosenUpdate);
    }

    /**
     * Matches type "api" in any letter case and skips blank base URLs. The result is a new sorted
     * list, and domains itself is not reordered. Every element must be a PoolDomain.
     */
    public final List getApiDomains() {
        ArrayList matching = new ArrayList();
        Iterator it = domains.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            PoolDomain domain = (PoolDomain) next;
            if (domain.type.equalsIgnoreCase("api") && !StringsKt.isBlank(domain.baseUrl)) {
                matching.add(next);
            }
        }
        // Sorting works on the filtered copy, ordered by IndexedComparator(5); no matches give an
        // empty list.
        return CollectionsKt.sortedWith(matching, new IndexedComparator(5));
    }

    /**
     * Same filter as getApiDomains, but for type "resource" in any case and ordered by
     * IndexedComparator(6).
     */
    public final List getResourceDomains() {
        ArrayList matching = new ArrayList();
        Iterator it = domains.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            PoolDomain domain = (PoolDomain) next;
            if (domain.type.equalsIgnoreCase("resource") && !StringsKt.isBlank(domain.baseUrl)) {
                matching.add(next);
            }
        }
        return CollectionsKt.sortedWith(matching, new IndexedComparator(6));
    }

    /**
     * org.json drops a key whose value is null, so a null poolApiOrigin or a null domain field
     * leaves that key out rather than writing null. poolEndpointUpdate is never written.
     */
    public final JSONObject toJson() {
        try {
            JSONArray jsonArray = new JSONArray();
            for (PoolDomain domain : (List<PoolDomain>) domains) {
                domain.getClass();
                JSONObject domainJson = new JSONObject().put("type", domain.type).put("base_url", domain.baseUrl).put("health_check_path", domain.healthCheckPath).put("priority", domain.priority).put("report_base_url", domain.reportBaseUrl);
                Intrinsics.checkNotNullExpressionValue(domainJson, "put(...)");
                jsonArray.put(domainJson);
            }
            JSONObject json = new JSONObject().put("revision", revision).put("server_time", serverTime).put("domains", jsonArray).put("expires_at", expiresAt).put("pool_api_origin", poolApiOrigin).put("verified_at", verifiedAt);
            Intrinsics.checkNotNullExpressionValue(json, "put(...)");
            return json;
        } catch (Throwable th) {
            // Any exception from building the JSON, such as a JSONException, is rethrown unchanged
            // and unwrapped even though toJson declares no checked exceptions.
            throw sneakyThrow(th);
        }
    }

    /**
     * Two responses that differ only in poolEndpointUpdate are unequal, because it is checked too.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClientDomainsResponse)) {
            return false;
        }
        ClientDomainsResponse clientDomainsResponse = (ClientDomainsResponse) obj;
        if (revision != clientDomainsResponse.revision) {
            return false;
        }
        if (serverTime != clientDomainsResponse.serverTime) {
            return false;
        }
        if (!Intrinsics.areEqual(domains, clientDomainsResponse.domains)) {
            return false;
        }
        if (expiresAt != clientDomainsResponse.expiresAt) {
            return false;
        }
        if (!Intrinsics.areEqual(poolApiOrigin, clientDomainsResponse.poolApiOrigin)) {
            return false;
        }
        if (verifiedAt != clientDomainsResponse.verifiedAt) {
            return false;
        }
        return Intrinsics.areEqual(poolEndpointUpdate, clientDomainsResponse.poolEndpointUpdate);
    }

    @Override
    public final int hashCode() {
        // Folds the fields through LogBuilder.hashLong with multiplier 31 in the same order equals
        // checks them; a null origin or update adds 0.
        int hash1 = LogBuilder.hashLong(serverTime, Long.hashCode(revision) * 31, 31);
        int hash2 = LogBuilder.hashLong(expiresAt, (hash1 + domains.hashCode()) * 31, 31);
        String origin = poolApiOrigin;
        int hash3 = LogBuilder.hashLong(verifiedAt, (hash2 + (origin == null ? 0 : origin.hashCode())) * 31, 31);
        PoolEndpointUpdate update = poolEndpointUpdate;
        return hash3 + (update != null ? update.hashCode() : 0);
    }

    @Override
    public final String toString() {
        long j = revision;
        long j2 = serverTime;
        List list = domains;
        long j3 = expiresAt;
        String str = poolApiOrigin;
        long j4 = verifiedAt;
        PoolEndpointUpdate update = poolEndpointUpdate;
        StringBuilder sb = new StringBuilder("ClientDomainsResponse(revision=");
        sb.append(j);
        sb.append(", serverTime=");
        sb.append(j2);
        sb.append(", domains=");
        sb.append(list);
        sb.append(", expiresAt=");
        sb.append(j3);
        sb.append(", poolApiOrigin=");
        sb.append(str);
        sb.append(", verifiedAt=");
        sb.append(j4);
        sb.append(", poolEndpointUpdate=");
        sb.append(update);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Stores every argument as given with no checks, so the caller's domains list is shared with
     * this instance.
     */
    public ClientDomainsResponse(long revision, long serverTime, List domains, long expiresAt, String poolApiOrigin, long verifiedAt, PoolEndpointUpdate poolEndpointUpdate) {
        this.revision = revision;
        this.serverTime = serverTime;
        this.domains = domains;
        this.expiresAt = expiresAt;
        this.poolApiOrigin = poolApiOrigin;
        this.verifiedAt = verifiedAt;
        this.poolEndpointUpdate = poolEndpointUpdate;
    }

    /**
     * The cast to T is erased, so th is rethrown as itself; the RuntimeException return type only
     * lets callers write throw sneakyThrow(th).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

}
