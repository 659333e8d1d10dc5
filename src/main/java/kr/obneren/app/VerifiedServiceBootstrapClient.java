/*
 * Validates signed service-directory bundles and picks one that several independent sources agree
 * on. Source lists are parsed from "url|failureDomainHash;..." strings with strict URL rules.
 * fetch performs a size-capped GET and turns the response into an Observation via
 * observationFromBundle. That method requires the envelope and anchor commitments to match, at
 * least three distinct pinned node keys, and a well-formed block hash and number. selectQuorum
 * groups observations by commitment and block, then demands a unique largest group with at least
 * two origins and two failure domains. refreshAndStore throws unconditionally, so only the
 * self-test entry reaches the grouping path.
 */
package kr.obneren.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for signed service-directory bootstrap: parses source bundles, checks their anchors
 * against pinned root node keys and selects a quorum of matching sources.
 */
public final class VerifiedServiceBootstrapClient {
    private static final String TAG = "OBNEREN-Bootstrap";
    /**
     * Compared with equals, so a schemaVersion that differs in case or has surrounding whitespace
     * is rejected.
     */
    private static final String BUNDLE_SCHEMA = "plai-verified-service-directory-bundle/v1";
    /**
     * Exactly 64 lowercase hex characters; normalizeHash lowercases before matching, so uppercase
     * input still passes.
     */
    private static final Pattern HASH = Pattern.compile("^[a-f0-9]{64}$");

    /**
     * Caps the response body at 1,048,576 bytes in readBounded.
     */
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 4000;
    private static final int MINIMUM_CONFIGURED_SOURCES = 3;
    /**
     * Also reused as the failure-domain threshold, both inside the selected group and for canary
     * source lists.
     */
    private static final int MINIMUM_MATCHING_SOURCES = 2;

    private VerifiedServiceBootstrapClient() {
        // No instances.
    }

    /** Bootstrap refresh is currently disabled; always throws. */
    public static VerifiedServiceDirectoryStore.VerifiedDirectory refreshAndStore(
            Context context,
            long localNodeHeight) throws Exception {
        // Throws before reading either parameter, so callers only ever see this exception.
        throw new Exception("BOOTSTRAP_FEATURE_DISABLED");
    }

    /** Test-only parser/quorum entry that exercises the same code path without Android networking. */
    static String selectQuorumForSelfTest(String rawInput) throws Exception {
        // Each element needs origin, failureDomainCommitment, bundle, and a comma-separated
        // pinnedRootNodeKeys string. Passing false means any bundle that declares
        // allowHttpForCanary true is rejected.
        JSONArray input = new JSONArray(rawInput);
        List<Observation> observations = new ArrayList<>();
        for (int index = 0; index < input.length(); index++) {
            JSONObject object = input.getJSONObject(index);
            // The two-argument Source constructor appends the gateway path to origin and keeps
            // origin verbatim for duplicate checks. The failure-domain string is not normalized
            // here.
            observations.add(observationFromBundle(
                    new Source(
                            object.getString("origin"),
                            object.getString("failureDomainCommitment")),
                    object.getJSONObject("bundle"),
                    parsePinnedRootNodeKeys(object.getString("pinnedRootNodeKeys")),
                    false));
        }
        Selected selected = selectQuorum(observations);
        // Result looks like "<64-hex commitment>:2" when two distinct origins agree.
        return selected.commitment + ":" + selected.observations.size();
    }

    private static Observation fetch(
            Source source,
            Set<String> pinnedRootNodeKeys,
            boolean allowHttpCanary) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(source.url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Redirects are not followed, so a 3xx reply lands in the non-200 branch below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // For example, a 204 reply throws BOOTSTRAP_HTTP_STATUS_204.
                throw new Exception("BOOTSTRAP_HTTP_STATUS_" + status);
            }
            byte[] body = readBounded(connection.getInputStream());
            JSONObject response = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // A response with no "ok" field counts as false and is rejected.
            if (!response.optBoolean("ok", false)) {
                throw new Exception("BOOTSTRAP_RESPONSE_NOT_OK");
            }
            return observationFromBundle(
                    source,
                    response.getJSONObject("bundle"),
                    pinnedRootNodeKeys,
                    allowHttpCanary);
        } finally {
            // Runs after success and after every throw above, releasing the connection either way.
            connection.disconnect();
        }
    }

    private static Observation observationFromBundle(
            Source source,
            JSONObject bundle,
            Set<String> pinnedRootNodeKeys,
            boolean allowHttpCanary) throws Exception {
        // The "" default makes a missing schemaVersion fail this check.
        if (!BUNDLE_SCHEMA.equals(bundle.optString("schemaVersion", ""))) {
            throw new Exception("BOOTSTRAP_BUNDLE_SCHEMA_UNSUPPORTED");
        }
        // Both sides must agree on the explicit transport policy.
        if (bundle.optBoolean("allowHttpForCanary", false) != allowHttpCanary) {
            // A bundle that omits allowHttpForCanary counts as false, so it passes only when the
            // caller also passes false.
            throw new Exception("BOOTSTRAP_TRANSPORT_POLICY_MISMATCH");
        }
        JSONObject directoryEnvelope = bundle.getJSONObject("directoryEnvelope");
        JSONObject anchor = bundle.getJSONObject("anchor");
        // Both commitments are trimmed and lowercased before comparison, so a difference only in
        // case is not a mismatch.
        String commitment = normalizeHash(
                directoryEnvelope.optString("commitment", ""),
                "BOOTSTRAP_COMMITMENT_INVALID");
        String anchorCommitment = normalizeHash(
                anchor.optString("commitment", ""),
                "BOOTSTRAP_ANCHOR_COMMITMENT_INVALID");
        if (!commitment.equals(anchorCommitment)) {
            throw new Exception("BOOTSTRAP_ANCHOR_COMMITMENT_MISMATCH");
        }

        JSONArray nodeKeyIds = anchor.optJSONArray("nodeKeyIds");
        // Counts raw entries; duplicates are caught after normalization below.
        if (nodeKeyIds == null || nodeKeyIds.length() < 3) {
            throw new Exception("BOOTSTRAP_ANCHOR_KEYS_MISSING");
        }
        Set<String> keyIds = new HashSet<>();
        for (int index = 0; index < nodeKeyIds.length(); index++) {
            // A single unpinned or malformed id rejects the whole bundle, even if three other ids
            // are pinned.
            String keyId = normalizeHash(
                    nodeKeyIds.getString(index),
                    "BOOTSTRAP_ANCHOR_KEY_INVALID");
            if (!pinnedRootNodeKeys.contains(keyId)) {
                throw new Exception("BOOTSTRAP_ANCHOR_KEY_NOT_PINNED");
            }
            keyIds.add(keyId);
        }
        // Ids equal after lowercasing collapse in the set. For example, [k, K, m] leaves 2
        // distinct ids and is rejected.
        if (keyIds.size() < 3) {
            throw new Exception("BOOTSTRAP_ANCHOR_KEYS_NOT_DISTINCT");
        }

        String blockHash = String.valueOf(anchor.optString("blockHash", "")).toLowerCase(Locale.US);
        // Requires a "0x" prefix plus 64 hex characters, checked after lowercasing.
        if (!blockHash.matches("^0x[a-f0-9]{64}$")) {
            throw new Exception("BOOTSTRAP_BLOCK_HASH_INVALID");
        }
        // A missing or non-numeric blockNumber becomes -1 and is rejected; block 0 is accepted.
        long blockNumber = anchor.optLong("blockNumber", -1L);
        if (blockNumber < 0L) {
            throw new Exception("BOOTSTRAP_BLOCK_NUMBER_INVALID");
        }
        // For example, "<commitment>:1200:0x…". The same commitment anchored at different blocks
        // or hashes lands in separate groups.
        String groupKey = commitment + ":" + blockNumber + ":" + blockHash;
        return new Observation(source, bundle, directoryEnvelope, anchor, commitment, groupKey);
    }

    /**
     * Picks the single largest agreeing group and returns it sorted by origin, or throws when
     * agreement is too weak or ambiguous.
     */
    private static Selected selectQuorum(List<Observation> observations) throws Exception {
        Map<String, List<Observation>> groups = new HashMap<>();
        for (Observation observation : observations) {
            List<Observation> group = groups.get(observation.groupKey);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(observation.groupKey, group);
            }
            // Within one group, a later observation from an already-seen origin is dropped and the
            // first is kept. The same origin can still appear in other groups.
            boolean duplicateOrigin = false;
            for (Observation existing : group) {
                if (existing.source.origin.equals(observation.source.origin)) {
                    duplicateOrigin = true;
                    break;
                }
            }
            if (!duplicateOrigin) {
                group.add(observation);
            }
        }
        List<List<Observation>> candidates = new ArrayList<>(groups.values());
        // Sorts by size descending, so index 0 is the largest group.
        Collections.sort(candidates, (left, right) -> Integer.compare(right.size(), left.size()));
        // Group sizes [1,1,1] throw here. Sizes [3,1] go on to select the size-3 group.
        if (candidates.isEmpty() || candidates.get(0).size() < MINIMUM_MATCHING_SOURCES) {
            throw new Exception("BOOTSTRAP_SOURCE_QUORUM_NOT_REACHED");
        }
        // Sizes [2,2] throw a tie rather than choosing arbitrarily.
        if (candidates.size() > 1 && candidates.get(0).size() == candidates.get(1).size()) {
            throw new Exception("BOOTSTRAP_SOURCE_QUORUM_TIE");
        }
        List<Observation> selectedGroup = candidates.get(0);
        // Counted only inside the selected group. Two origins sharing one failure domain count
        // once, so a pair like that fails.
        Set<String> distinctFailureDomains = new HashSet<>();
        for (Observation observation : selectedGroup) {
            distinctFailureDomains.add(observation.source.failureDomainCommitment);
        }
        if (distinctFailureDomains.size() < MINIMUM_MATCHING_SOURCES) {
            throw new Exception("BOOTSTRAP_FAILURE_DOMAIN_QUORUM_NOT_REACHED");
        }
        // Sorts the selected list in place by origin string, so the returned observations are in
        // that order. The lexicographically smallest origin supplies the anchor; every member
        // shares the commitment because groupKey contains it.
        Collections.sort(selectedGroup, Comparator.comparing(item -> item.source.origin));
        Observation canonical = selectedGroup.get(0);
        return new Selected(canonical.commitment, canonical.anchor, selectedGroup);
    }

    /**
     * Entries are split on ';' and blanks are skipped. Each entry is split at its last '|', so a
     * missing or leading '|' (separator <= 0) is a format error.
     */
    private static List<Source> parseSources(String raw, boolean allowHttpCanary) throws Exception {
        List<Source> sources = new ArrayList<>();
        Set<String> origins = new HashSet<>();
        Set<String> failureDomains = new HashSet<>();
        for (String item : String.valueOf(raw).split(";")) {
            String trimmed = item.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            int separator = trimmed.lastIndexOf('|');
            if (separator <= 0) {
                throw new Exception("BOOTSTRAP_SOURCE_FORMAT_INVALID");
            }
            String url = normalizeBootstrapUrl(
                    trimmed.substring(0, separator),
                    allowHttpCanary);
            String failureDomain = normalizeHash(
                    trimmed.substring(separator + 1),
                    "BOOTSTRAP_FAILURE_DOMAIN_INVALID");
            URI uri = new URI(url);
            String origin = uri.getScheme()
                    + "://"
                    + uri.getHost().toLowerCase(Locale.US)
                    + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
            // A repeated origin throws rather than being ignored.
            if (!origins.add(origin)) {
                throw new Exception("BOOTSTRAP_SOURCE_ORIGIN_DUPLICATE");
            }
            failureDomains.add(failureDomain);
            sources.add(new Source(url, origin, failureDomain));
        }
        if (sources.size() < MINIMUM_CONFIGURED_SOURCES) {
            throw new Exception("BOOTSTRAP_SOURCE_SET_TOO_SMALL");
        }
        // Canary lists need 2 distinct failure domains; otherwise 3. With exactly three sources,
        // each must have its own domain.
        int requiredFailureDomains = allowHttpCanary ? MINIMUM_MATCHING_SOURCES
                : MINIMUM_CONFIGURED_SOURCES;
        if (failureDomains.size() < requiredFailureDomains) {
            throw new Exception("BOOTSTRAP_SOURCE_FAILURE_DOMAINS_TOO_FEW");
        }
        return sources;
    }

    /**
     * Blank items are skipped and keys are normalized before counting, so the same key in two
     * cases counts once toward the minimum of 3.
     */
    private static Set<String> parsePinnedRootNodeKeys(String raw) throws Exception {
        Set<String> keys = new HashSet<>();
        for (String item : String.valueOf(raw).split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                keys.add(normalizeHash(trimmed, "BOOTSTRAP_ROOT_KEY_INVALID"));
            }
        }
        if (keys.size() < 3) {
            throw new Exception("BOOTSTRAP_ROOT_KEY_SET_TOO_SMALL");
        }
        return keys;
    }

    private static String normalizeBootstrapUrl(String raw, boolean allowHttpCanary)
            throws Exception {
        URI uri = new URI(String.valueOf(raw).trim());
        // The scheme is compared case-insensitively. http is allowed only when the canary flag is
        // set.
        boolean https = "https".equalsIgnoreCase(uri.getScheme());
        boolean httpCanary = allowHttpCanary && "http".equalsIgnoreCase(uri.getScheme());
        // When no port is written, https defaults to 443 and anything else to 80. The result is
        // used only for the canary port check.
        int port = uri.getPort() > 0 ? uri.getPort() : (https ? 443 : 80);
        // The path must be exactly /gateway/service-directory, with no user info, query or
        // fragment. A URL with no authority has a null host and fails.
        if ((!https && !httpCanary)
                || uri.getHost() == null
                || uri.getUserInfo() != null
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || !"/gateway/service-directory".equals(uri.getPath())) {
            throw new Exception("BOOTSTRAP_URL_INVALID");
        }
        if (httpCanary) {
            boolean explicitlyPublicTestPort =
                    port == 80 || port == 5277 || (port >= 49152 && port <= 65535);
            // The host must be a literal dotted IPv4 address; DNS names fail isPublicIpv4.
            if (!isPublicIpv4(uri.getHost()) || !explicitlyPublicTestPort) {
                throw new Exception("BOOTSTRAP_HTTP_CANARY_PUBLIC_RELAY_REQUIRED");
            }
        }
        // Returns the trimmed input as the URI renders it, not a rebuilt string.
        return uri.toString();
    }

    private static boolean isPublicIpv4(String host) {
        String[] parts = String.valueOf(host).trim().split("\\.");
        // Requires exactly four dot-separated parts, so "1.2.3" and "1.2.3.4.5" are rejected.
        if (parts.length != 4) {
            return false;
        }
        int[] value = new int[4];
        for (int index = 0; index < 4; index++) {
            try {
                value[index] = Integer.parseInt(parts[index]);
            } catch (NumberFormatException error) {
                return false;
            }
            if (value[index] < 0 || value[index] > 255) {
                return false;
            }
        }
        if (value[0] == 0 || value[0] == 10 || value[0] == 127) {
            return false;
        }
        if (value[0] == 169 && value[1] == 254) {
            return false;
        }
        if (value[0] == 172 && value[1] >= 16 && value[1] <= 31) {
            return false;
        }
        if (value[0] == 192 && value[1] == 168) {
            return false;
        }
        if (value[0] == 100 && value[1] >= 64 && value[1] <= 127) {
            return false;
        }
        return value[0] < 224;
    }

    private static byte[] readBounded(InputStream stream) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int count = stream.read(buffer);
            // read returns -1 only at end of stream, which ends the loop with everything
            // collected.
            if (count < 0) {
                return output.toByteArray();
            }
            // The check runs before writing, so the buffer never exceeds the cap. A body of
            // exactly 1,048,576 bytes is accepted, and one more byte throws.
            if (output.size() + count > MAX_RESPONSE_BYTES) {
                throw new Exception("BOOTSTRAP_RESPONSE_TOO_LARGE");
            }
            output.write(buffer, 0, count);
        }
    }

    private static String normalizeHash(String value, String error) throws Exception {
        // String.valueOf turns null into "null", which fails the pattern, so null input throws the
        // caller's error code.
        String normalized = String.valueOf(value).trim().toLowerCase(Locale.US);
        if (!HASH.matcher(normalized).matches()) {
            throw new Exception(error);
        }
        return normalized;
    }

    /**
     * Produces lowercase hex of the SHA-256 digest of the UTF-8 bytes: 32 bytes become 64
     * characters. Masking with 0xff keeps negative bytes as two digits.
     */
    private static String sha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder(64);
        for (byte item : digest) {
            builder.append(String.format(Locale.US, "%02x", item & 0xff));
        }
        return builder.toString();
    }

    /**
     * Holds a fetch URL, the origin used for duplicate detection, and a failure-domain commitment.
     */
    private static final class Source {
        private final String url;
        private final String origin;
        private final String failureDomainCommitment;

        private Source(String origin, String failureDomainCommitment) {
            this(origin + "/gateway/service-directory", origin, failureDomainCommitment);
        }

        private Source(String url, String origin, String failureDomainCommitment) {
            this.url = url;
            this.origin = origin;
            this.failureDomainCommitment = failureDomainCommitment;
        }
    }

    /**
     * Holds a bundle that passed observationFromBundle, its parsed parts, and the groupKey that
     * selectQuorum groups on.
     */
    private static final class Observation {
        private final Source source;
        private final JSONObject bundle;
        private final JSONObject envelope;
        private final JSONObject anchor;
        private final String commitment;
        private final String groupKey;

        private Observation(
                Source source,
                JSONObject bundle,
                JSONObject envelope,
                JSONObject anchor,
                String commitment,
                String groupKey) {
            this.source = source;
            this.bundle = bundle;
            this.envelope = envelope;
            this.anchor = anchor;
            this.commitment = commitment;
            this.groupKey = groupKey;
        }
    }

    /**
     * Holds the quorum result: the agreed commitment, the anchor of the first origin, and the
     * origin-sorted group.
     */
    private static final class Selected {
        private final String commitment;
        private final JSONObject anchor;
        private final List<Observation> observations;

        private Selected(String commitment, JSONObject anchor, List<Observation> observations) {
            this.commitment = commitment;
            this.anchor = anchor;
            this.observations = observations;
        }
    }
}
