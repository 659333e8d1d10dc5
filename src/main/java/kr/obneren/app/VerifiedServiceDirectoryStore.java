/*
 * Verifies a service endpoint directory against a finalized, vote-signed anchor before any
 * endpoint is exposed, and keeps a copy of what passed in SharedPreferences. verifyAndStore checks
 * the anchor's signed votes first, then checks each peer's manifest envelope against the anchor's
 * chain, block and commitment, groups the peers that pass, and takes the single largest group only
 * if it has at least two peers. It then enforces the stored sequence floor, validates the winning
 * payload's endpoints, and writes the cache and the floor in one editor. load re-runs the anchor,
 * manifest and endpoint checks on the cached copy at the caller's time, and clear drops only the
 * cache. All hashes are lowercase 64-hex SHA-256 over sorted-key canonical JSON, prefixed by a
 * domain string and a newline where one applies.
 */
package kr.obneren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fail-closed native verifier for the service endpoint directory.
 *
 * <p>Verifies a finalized anchor carrying ed25519-signed node votes, requires a quorum of manifest
 * peers that converged on the anchored commitment, checks the payload hash and commitment, enforces
 * rollback/equivocation detection, and only then exposes service endpoints. Equal competing peer
 * groups fail closed as a possible fork.</p>
 */
public final class VerifiedServiceDirectoryStore {

    /**
     * The cache key and the two floor keys share one private preferences file; clear removes only
     * the cache key, so the floor outlives it.
     */
    private static final String PREFS = "obneren_verified_service_directory";
    private static final String PREF_CACHE = "verified_directory_cache_v1";
    private static final String PREF_HIGHEST_SEQUENCE = "verified_directory_highest_sequence_v1";
    private static final String PREF_HIGHEST_COMMITMENT = "verified_directory_highest_commitment_v1";
    /**
     * Schema, domain and proof-type strings are compared exactly and are also hashed or signed, so
     * changing any of them invalidates every existing manifest, vote and cache.
     */
    private static final String MANIFEST_SCHEMA = "plai-permissionless-manifest/v1";
    private static final String DIRECTORY_SCHEMA = "plai-service-endpoint-directory/v1";
    private static final String ANCHOR_SCHEMA = "plai-rpc-quorum-attested-manifest-anchor/v1";
    private static final String COMMITMENT_DOMAIN = "PLAI_PERMISSIONLESS_MANIFEST_V1";
    private static final String MANIFEST_VOTE_DOMAIN = "PLAI_PEER_MANIFEST_VOTE_V1";
    private static final String ANCHOR_PROOF_TYPE = "rpc-quorum-attested-node-votes";
    /**
     * Ten minutes, 600000 ms, is the longest manifest window; vote leases may use only half of it,
     * 300000 ms.
     */
    private static final long MAX_TTL_MS = 10L * 60L * 1000L;
    private static final long MAX_FUTURE_SKEW_MS = 30L * 1000L;
    /**
     * Peer groups need at least this many peers, while the anchor needs one more, three, admitted
     * keys and signed votes.
     */
    private static final int MINIMUM_PEER_VOTES = 2;
    private static final int MINIMUM_ENDPOINTS = 3;
    /**
     * Only lowercase hex matches, which is why every input passes through normalizeHash to be
     * trimmed and lowercased first.
     */
    private static final Pattern HASH = Pattern.compile("^[a-f0-9]{64}$");
    private static final Pattern ENDPOINT_ID = Pattern.compile("^[A-Za-z0-9._:-]{8,128}$");
    /**
     * The same set limits the roles an endpoint may declare and the roles orderForRole will
     * accept.
     */
    private static final Set<String> ALLOWED_ROLES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "service-read", "rpc-read", "storage-read", "recovery-cache")));

    private VerifiedServiceDirectoryStore() {}

    /**
     * The two JSON strings must parse, or the org.json constructors throw before any check runs.
     * Every rule is checked against nowMs. A failure throws an Exception whose message is the
     * error code, and nothing is written to preferences unless every check passes.
     */
    public static VerifiedDirectory verifyAndStore(
            Context context,
            String manifestPeerDirectoryJson,
            String finalizedAnchorJson,
            boolean allowHttpForCanary,
            long nowMs) throws Exception {
        JSONArray peers = new JSONArray(manifestPeerDirectoryJson);
        JSONObject anchor = new JSONObject(finalizedAnchorJson);
        // The anchor is verified first because its chainId, blockNumber and commitment become the
        // trusted values that each peer envelope must match.
        verifyAnchorProofMetadata(anchor, nowMs);
        long chainId = requirePositiveInteger(anchor, "chainId", "MANIFEST_INVALID_ANCHOR_CHAIN");
        long anchorBlockNumber = requireNonNegativeInteger(anchor, "blockNumber",
                "MANIFEST_INVALID_ANCHOR_BLOCK");
        String anchorCommitment = normalizeHash(anchor.optString("commitment", ""),
                "MANIFEST_INVALID_ANCHOR_COMMITMENT");

        // Groups are keyed by the recomputed commitment, which verifyManifest has already required
        // to equal the anchor commitment. Because that commitment covers the payload hash,
        // envelopes in one group carry the same canonical payload.
        Map<String, CandidateGroup> groups = new HashMap<>();
        Set<String> peerIds = new HashSet<>();
        for (int index = 0; index < peers.length(); index++) {
            JSONObject peer = peers.optJSONObject(index);
            if (peer == null) continue;
            String peerId = peer.optString("peerId", "").trim();
            // A peer ID must be at least 8 characters after trimming. It is claimed before its
            // envelope is verified, so a later entry with the same ID is skipped even if the first
            // entry failed.
            if (peerId.length() < 8 || !peerIds.add(peerId)) continue;
            JSONObject envelope = peer.optJSONObject("envelope");
            if (envelope == null) continue;
            try {
                ManifestVerification verified = verifyManifest(
                        envelope,
                        chainId,
                        anchorBlockNumber,
                        anchorCommitment,
                        nowMs);
                CandidateGroup group = groups.get(verified.commitment);
                if (group == null) {
                    // The first envelope seen for a commitment represents the group; later
                    // matching peers only add their IDs.
                    group = new CandidateGroup(envelope, verified);
                    groups.put(verified.commitment, group);
                }
                group.peerIds.add(peerId);
            } catch (Exception ignored) {
                // A malformed peer cannot help or hinder validly converged peers; it simply loses its
                // vote. If no independently verified manifest reaches quorum, verification fails closed.
            }
        }
        List<CandidateGroup> sorted = new ArrayList<>(groups.values());
        // Sorted by peer count, largest first; for example, counts 3 and 1 make the first group
        // the winner, while a top count of 1 fails the quorum check.
        Collections.sort(sorted, (left, right) -> Integer.compare(right.peerIds.size(), left.peerIds.size()));
        if (sorted.isEmpty() || sorted.get(0).peerIds.size() < MINIMUM_PEER_VOTES) {
            throw new Exception("MANIFEST_PEER_QUORUM_NOT_REACHED");
        }
        // Two groups with the same top count fail with a tie error instead of picking one
        // arbitrarily.
        if (sorted.size() > 1 && sorted.get(0).peerIds.size() == sorted.get(1).peerIds.size()) {
            throw new Exception("MANIFEST_PEER_QUORUM_TIE");
        }
        CandidateGroup winner = sorted.get(0);
        // The floor check runs before endpoints are validated and before anything is stored, using
        // the winner's raw previousCommitment field.
        enforceRollbackLink(context, winner.verified.sequence, winner.verified.commitment,
                winner.envelope.optString("previousCommitment", ""), nowMs);
        // getJSONObject throws here if the payload is an array or scalar, even though it was
        // hashed successfully.
        List<Endpoint> endpoints = verifyEndpoints(winner.envelope.getJSONObject("payload"),
                winner.verified.validUntilMs, allowHttpForCanary, nowMs);
        VerifiedDirectory result = new VerifiedDirectory(
                chainId,
                winner.verified.sequence,
                winner.verified.commitment,
                winner.verified.validUntilMs,
                anchorBlockNumber,
                winner.peerIds.size(),
                endpoints);

        // Cache the exact public bytes that were verified rather than the caller's looser input.
        JSONObject cached = new JSONObject();
        // load rejects any cache whose schemaVersion differs from this exact string.
        cached.put("schemaVersion", "plai-native-verified-directory-cache/v1");
        cached.put("acceptedAt", isoTime(nowMs));
        // The canary flag is cached so that load applies the same http/https rule the directory
        // was accepted under.
        cached.put("allowHttpForCanary", allowHttpForCanary);
        cached.put("peerVotes", winner.peerIds.size());
        // Re-parsing from toString stores an independent copy of the verified envelope and anchor.
        cached.put("envelope", new JSONObject(winner.envelope.toString()));
        cached.put("trustedAnchor", new JSONObject(anchor.toString()));
        // Cache and floor go in one editor, so they are applied together. apply() writes to disk
        // asynchronously. enforceRollbackLink has already made the winner's sequence at least the
        // old floor, so this path never lowers it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(PREF_CACHE, cached.toString())
                .putLong(PREF_HIGHEST_SEQUENCE, winner.verified.sequence)
                .putString(PREF_HIGHEST_COMMITMENT, winner.verified.commitment)
                .apply();
        return result;
    }

    /**
     * Everything is re-verified at nowMs, so an existing cache still fails once the manifest
     * window or any vote lease has passed. The peer count is taken from the cache rather than
     * recounted, and the rollback floor is not consulted.
     */
    public static VerifiedDirectory load(Context context, long nowMs) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(PREF_CACHE, "");
        // A missing key and a blank stored value both report a missing directory.
        if (raw == null || raw.trim().isEmpty()) throw new Exception("FAILOVER_VERIFIED_DIRECTORY_MISSING");
        JSONObject cached = new JSONObject(raw);
        if (!"plai-native-verified-directory-cache/v1".equals(cached.optString("schemaVersion", ""))) {
            throw new Exception("FAILOVER_CACHE_SCHEMA_UNSUPPORTED");
        }
        JSONObject anchor = cached.getJSONObject("trustedAnchor");
        // Each vote lease lasts at most five minutes, so a cached directory loads only until the
        // earliest vote expiry or the manifest's validUntil, whichever comes first.
        verifyAnchorProofMetadata(anchor, nowMs);
        long chainId = requirePositiveInteger(anchor, "chainId", "MANIFEST_INVALID_ANCHOR_CHAIN");
        long anchorBlockNumber = requireNonNegativeInteger(anchor, "blockNumber",
                "MANIFEST_INVALID_ANCHOR_BLOCK");
        String anchorCommitment = normalizeHash(anchor.optString("commitment", ""),
                "MANIFEST_INVALID_ANCHOR_COMMITMENT");
        JSONObject envelope = cached.getJSONObject("envelope");
        ManifestVerification verified = verifyManifest(envelope, chainId, anchorBlockNumber,
                anchorCommitment, nowMs);
        int peerVotes = cached.optInt("peerVotes", 0);
        if (peerVotes < MINIMUM_PEER_VOTES) throw new Exception("MANIFEST_PEER_QUORUM_NOT_REACHED");
        List<Endpoint> endpoints = verifyEndpoints(envelope.getJSONObject("payload"),
                verified.validUntilMs, cached.optBoolean("allowHttpForCanary", false), nowMs);
        return new VerifiedDirectory(chainId, verified.sequence, verified.commitment,
                verified.validUntilMs, anchorBlockNumber, peerVotes, endpoints);
    }

    /**
     * Only the cached directory is removed; the highest sequence and commitment remain, so the
     * next verifyAndStore still enforces them.
     */
    public static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(PREF_CACHE)
                .apply();
    }

    /**
     * With no stored floor, the first acceptance passes unchecked. Example with floor sequence 5
     * and commitment C: sequence 4 is rejected; 5 with C passes; 5 with another commitment is
     * equivocation; 6 must name C as previousCommitment; 8 passes without a link.
     */
    private static void enforceRollbackLink(Context context, long sequence, String commitment,
            String previousCommitment, long nowMs) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains(PREF_HIGHEST_SEQUENCE)) return;
        long highestSequence = prefs.getLong(PREF_HIGHEST_SEQUENCE, -1L);
        String highestCommitment = prefs.getString(PREF_HIGHEST_COMMITMENT, "");
        // A floor that exists but is negative or malformed fails closed instead of being reset.
        if (highestSequence < 0
                || highestCommitment == null
                || !HASH.matcher(highestCommitment).matches()) {
            throw new Exception("FAILOVER_ROLLBACK_FLOOR_CORRUPTED");
        }
        if (sequence < highestSequence) throw new Exception("MANIFEST_ROLLBACK_REJECTED");
        if (sequence == highestSequence && !commitment.equals(highestCommitment)) {
            throw new Exception("MANIFEST_SEQUENCE_EQUIVOCATION_REJECTED");
        }
        // Only the direct successor can be linked; a later sequence after missed ones is accepted.
        if (sequence == highestSequence + 1
                && !normalizeHash(previousCommitment, "MANIFEST_INVALID_PREVIOUS_COMMITMENT")
                .equals(highestCommitment)) {
            throw new Exception("MANIFEST_PREVIOUS_COMMITMENT_MISMATCH");
        }
    }

    /**
     * Holds a group's representative envelope, its verification result and the IDs of the peers
     * that converged on it, in the order they were read.
     */
    private static final class CandidateGroup {
        private final JSONObject envelope;
        private final ManifestVerification verified;
        private final List<String> peerIds = new ArrayList<>();

        private CandidateGroup(JSONObject envelope, ManifestVerification verified) {
            this.envelope = envelope;
            this.verified = verified;
        }
    }

    /**
     * Checks run in this order and stop at the first failure: schema, chain, sequence, time
     * window, previous-commitment format, payload hash, recomputed commitment, anchor commitment.
     * It returns only the fields later stages need.
     */
    private static ManifestVerification verifyManifest(JSONObject envelope, long trustedChainId,
            long trustedAnchorBlockNumber, String trustedAnchorCommitment, long nowMs) throws Exception {
        if (!MANIFEST_SCHEMA.equals(envelope.optString("schemaVersion", ""))) {
            throw new Exception("MANIFEST_SCHEMA_UNSUPPORTED");
        }
        long chainId = requirePositiveInteger(envelope, "chainId", "MANIFEST_INVALID_CHAIN_ID");
        if (chainId != trustedChainId) throw new Exception("MANIFEST_ANCHOR_CHAIN_MISMATCH");
        long sequence = requireNonNegativeInteger(envelope, "sequence", "MANIFEST_INVALID_SEQUENCE");
        long validFrom = parseIsoTime(envelope.optString("validFrom", ""));
        long validUntil = parseIsoTime(envelope.optString("validUntil", ""));
        // Example: validUntil exactly 600000 ms after validFrom is accepted; one millisecond more
        // is rejected, as is a window that is zero or negative.
        if (validUntil <= validFrom || validUntil - validFrom > MAX_TTL_MS) {
            throw new Exception("MANIFEST_INVALID_TTL");
        }
        // validFrom may lie up to 30 seconds after nowMs to allow for clock skew, but validUntil
        // must be strictly later than nowMs.
        if (validFrom > nowMs + MAX_FUTURE_SKEW_MS) throw new Exception("MANIFEST_NOT_YET_VALID");
        if (validUntil <= nowMs) throw new Exception("MANIFEST_EXPIRED");
        // The value committed below is this lowercased but untrimmed string. The format check
        // applies from sequence 1 onward, so sequence 0 may carry any string, including an empty
        // one.
        String previousCommitment = envelope.optString("previousCommitment", "").toLowerCase(Locale.US);
        if (sequence > 0) {
            normalizeHash(previousCommitment, "MANIFEST_INVALID_PREVIOUS_COMMITMENT");
        }
        String payloadHash = normalizeHash(envelope.optString("payloadHash", ""),
                "MANIFEST_INVALID_PAYLOAD_HASH");
        // get throws if payload is absent; the stated hash must equal SHA-256 of the payload's
        // canonical JSON.
        if (!payloadHash.equals(sha256(canonicalJson(envelope.get("payload"))))) {
            throw new Exception("MANIFEST_PAYLOAD_HASH_MISMATCH");
        }

        // The commitment is rebuilt from parsed fields, and the times are re-rendered by isoTime.
        // A validFrom given without milliseconds is therefore hashed in its three-digit
        // millisecond form.
        JSONObject commitmentPayload = new JSONObject();
        commitmentPayload.put("schemaVersion", MANIFEST_SCHEMA);
        commitmentPayload.put("chainId", chainId);
        commitmentPayload.put("sequence", sequence);
        commitmentPayload.put("validFrom", isoTime(validFrom));
        commitmentPayload.put("validUntil", isoTime(validUntil));
        commitmentPayload.put("previousCommitment", previousCommitment);
        commitmentPayload.put("payloadHash", payloadHash);
        String expectedCommitment = sha256(COMMITMENT_DOMAIN + "\n"
                + canonicalJson(commitmentPayload));
        String supplied = normalizeHash(envelope.optString("commitment", ""),
                "MANIFEST_INVALID_COMMITMENT");
        if (!expectedCommitment.equals(supplied)) throw new Exception("MANIFEST_COMMITMENT_MISMATCH");
        // Matching the anchor commitment ties the manifest to the finalized anchor; a
        // self-consistent manifest for any other commitment is rejected.
        if (!expectedCommitment.equals(trustedAnchorCommitment)) {
            throw new Exception("MANIFEST_ANCHOR_COMMITMENT_MISMATCH");
        }
        if (trustedAnchorBlockNumber < 0) throw new Exception("MANIFEST_INVALID_ANCHOR_BLOCK");
        return new ManifestVerification(sequence, expectedCommitment, validUntil);
    }

    /**
     * Carries the verified sequence, commitment and expiry from verifyManifest to the grouping,
     * floor and endpoint checks.
     */
    private static final class ManifestVerification {
        private final long sequence;
        private final String commitment;
        private final long validUntilMs;

        private ManifestVerification(long sequence, String commitment, long validUntilMs) {
            this.sequence = sequence;
            this.commitment = commitment;
            this.validUntilMs = validUntilMs;
        }
    }

    /**
     * Requires a finalized anchor with the expected schema and proof type, at least three distinct
     * admitted key IDs and at least three votes. Unlike peers, one bad vote fails the whole
     * anchor, because every listed vote must match the anchor and carry a valid Ed25519 signature.
     */
    private static void verifyAnchorProofMetadata(JSONObject anchor, long nowMs) throws Exception {
        if (!anchor.optBoolean("finalized", false)) throw new Exception("MANIFEST_FINALIZED_ANCHOR_REQUIRED");
        if (!ANCHOR_SCHEMA.equals(anchor.optString("schemaVersion", ""))
                || !ANCHOR_PROOF_TYPE.equals(anchor.optString("proofType", ""))) {
            throw new Exception("MANIFEST_ANCHOR_PROOF_TYPE_MISMATCH");
        }
        // quorumVotes is only a declared number; the number of votes actually verified is checked
        // at the end.
        if (anchor.optInt("quorumVotes", 0) < MINIMUM_PEER_VOTES + 1) {
            throw new Exception("MANIFEST_ANCHOR_QUORUM_NOT_REACHED");
        }
        JSONArray admittedKeys = anchor.optJSONArray("nodeKeyIds");
        if (admittedKeys == null || admittedKeys.length() < MINIMUM_PEER_VOTES + 1) {
            throw new Exception("MANIFEST_ANCHOR_NODE_KEYS_MISSING");
        }
        Set<String> admitted = new HashSet<>();
        for (int index = 0; index < admittedKeys.length(); index++) {
            admitted.add(normalizeHash(admittedKeys.optString(index, ""),
                    "MANIFEST_ANCHOR_NODE_KEY_INVALID"));
        }
        // Duplicate IDs collapse in the set; for example [A, A, B] leaves two distinct keys and
        // fails.
        if (admitted.size() < MINIMUM_PEER_VOTES + 1) {
            throw new Exception("MANIFEST_ANCHOR_NODE_KEYS_NOT_DISTINCT");
        }
        JSONArray votes = anchor.optJSONArray("votes");
        if (votes == null || votes.length() < MINIMUM_PEER_VOTES + 1) {
            throw new Exception("MANIFEST_ANCHOR_SIGNED_VOTES_MISSING");
        }
        Set<String> voters = new HashSet<>();
        for (int index = 0; index < votes.length(); index++) {
            JSONObject vote = votes.optJSONObject(index);
            if (vote == null) throw new Exception("MANIFEST_VOTE_INVALID");
            JSONObject claim = vote.optJSONObject("claim");
            // Each claim must repeat the anchor's chain, sequence, block number, commitment and
            // block hash. The defaults -1 and -2 differ, so a numeric field missing on both sides
            // never compares equal; the block hash is compared case-insensitively.
            if (claim == null
                    || !"plai-peer-manifest-vote/v1".equals(claim.optString("schemaVersion", ""))
                    || claim.optLong("chainId", -1) != anchor.optLong("chainId", -2)
                    || claim.optLong("sequence", -1) != anchor.optLong("sequence", -2)
                    || claim.optLong("anchorBlockNumber", -1)
                    != anchor.optLong("blockNumber", -2)
                    || !normalizeHash(claim.optString("manifestCommitment", ""),
                    "MANIFEST_VOTE_COMMITMENT_INVALID")
                    .equals(normalizeHash(anchor.optString("commitment", ""),
                            "MANIFEST_ANCHOR_COMMITMENT_INVALID"))
                    || !String.valueOf(claim.optString("anchorBlockHash", ""))
                    .equalsIgnoreCase(anchor.optString("blockHash", ""))) {
                throw new Exception("MANIFEST_VOTE_ANCHOR_MISMATCH");
            }
            long observedAt = parseIsoTime(claim.optString("observedAt", ""));
            long expiresAt = parseIsoTime(claim.optString("expiresAt", ""));
            // A lease may start at most 30 seconds after nowMs, must not have expired, and must
            // last more than zero and at most 300000 ms.
            if (observedAt > nowMs + MAX_FUTURE_SKEW_MS || expiresAt <= nowMs
                    || expiresAt <= observedAt || expiresAt - observedAt > MAX_TTL_MS / 2L) {
                throw new Exception("MANIFEST_VOTE_LEASE_INVALID");
            }
            if (!"ed25519".equals(vote.optString("nodeKeyAlgorithm", ""))) {
                throw new Exception("MANIFEST_VOTE_KEY_ALGORITHM_INVALID");
            }
            byte[] publicKey;
            byte[] signature;
            try {
                // Android Base64 throws IllegalArgumentException on bad input, which is rewrapped
                // with a vote error code.
                publicKey = Base64.decode(vote.optString("nodePublicKey", ""), Base64.DEFAULT);
                signature = Base64.decode(vote.optString("signature", ""), Base64.DEFAULT);
            } catch (Exception error) {
                throw new Exception("MANIFEST_VOTE_BASE64_INVALID", error);
            }
            // An Ed25519 signature is 64 bytes; the key bytes are an X.509 encoding, accepted up
            // to 256 bytes.
            if (publicKey.length == 0 || publicKey.length > 256 || signature.length != 64) {
                throw new Exception("MANIFEST_VOTE_KEY_OR_SIGNATURE_SIZE_INVALID");
            }
            // The key ID is SHA-256 of the encoded key bytes. It must equal the stated nodeKeyId,
            // appear in the admitted list, and not have voted already, so each key counts once.
            String keyId = sha256(publicKey);
            if (!keyId.equals(normalizeHash(vote.optString("nodeKeyId", ""),
                    "MANIFEST_VOTE_NODE_KEY_INVALID")) || !admitted.contains(keyId)
                    || !voters.add(keyId)) {
                throw new Exception("MANIFEST_VOTE_NODE_KEY_NOT_DISTINCT_OR_ADMITTED");
            }
            try {
                PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(
                        new X509EncodedKeySpec(publicKey));
                Signature verifier = Signature.getInstance("Ed25519");
                verifier.initVerify(key);
                // The signed bytes are the vote domain, a newline and the claim's canonical JSON
                // in UTF-8, so a signer must produce the same sorted-key canonical form.
                verifier.update((MANIFEST_VOTE_DOMAIN + "\n" + canonicalJson(claim))
                        .getBytes(StandardCharsets.UTF_8));
                if (!verifier.verify(signature)) {
                    throw new Exception("MANIFEST_VOTE_SIGNATURE_INVALID");
                }
            } catch (NoSuchAlgorithmException provider) {
                throw new Exception("MANIFEST_VOTE_ED25519_PROVIDER_UNAVAILABLE", provider);
            }
        }
        // Each vote that reaches this point added a distinct admitted key, so this counts verified
        // votes.
        if (voters.size() < MINIMUM_PEER_VOTES + 1) {
            throw new Exception("MANIFEST_ANCHOR_QUORUM_NOT_REACHED");
        }
    }

    /**
     * An immutable result: it holds its own unmodifiable copy of the endpoint list, and its
     * commitment seeds the failover order.
     */
    public static final class VerifiedDirectory {
        public final long chainId;
        public final long sequence;
        public final String commitment;
        public final long validUntilMs;
        public final long anchorBlockNumber;
        public final int peerVotes;
        public final List<Endpoint> endpoints;

        private VerifiedDirectory(long chainId, long sequence, String commitment, long validUntilMs,
                long anchorBlockNumber, int peerVotes, List<Endpoint> endpoints) {
            this.chainId = chainId;
            this.sequence = sequence;
            this.commitment = commitment;
            this.validUntilMs = validUntilMs;
            this.anchorBlockNumber = anchorBlockNumber;
            this.peerVotes = peerVotes;
            this.endpoints = Collections.unmodifiableList(new ArrayList<>(endpoints));
        }

        /**
         * Filters by role and a live lease, then sorts by the hex SHA-256 of
         * commitment:deviceSeed:role:endpointId. The order is fixed for one device, manifest and
         * role but differs between devices. The first pass takes one endpoint per failure domain
         * and the second appends the rest; for example A(d1), B(d1), C(d2) becomes A, C, B.
         */
        public List<Endpoint> orderForRole(String role, String deviceSeed, long nowMs) throws Exception {
            if (!ALLOWED_ROLES.contains(role)) throw new Exception("FAILOVER_ROLE_INVALID");
            List<Endpoint> eligible = new ArrayList<>();
            for (Endpoint endpoint : endpoints) {
                // A lease must end strictly after nowMs; one ending exactly at nowMs is skipped.
                if (endpoint.leaseUntilMs > nowMs && endpoint.roles.contains(role)) eligible.add(endpoint);
            }
            if (eligible.isEmpty()) throw new Exception("FAILOVER_NO_ELIGIBLE_ENDPOINT");
            String seed = commitment + ":" + deviceSeed + ":" + role;
            Collections.sort(eligible, Comparator.comparing(
                    endpoint -> sha256(seed + ":" + endpoint.endpointId)));
            List<Endpoint> ordered = new ArrayList<>();
            // First choose at most one endpoint from each failure domain, then keep any remaining
            // endpoints in the same deterministic order.
            Set<String> domains = new LinkedHashSet<>();
            for (Endpoint endpoint : eligible) {
                if (domains.add(endpoint.failureDomainCommitment)) ordered.add(endpoint);
            }
            // Endpoint does not override equals, so contains compares references, and each
            // eligible endpoint is added exactly once.
            for (Endpoint endpoint : eligible) if (!ordered.contains(endpoint)) ordered.add(endpoint);
            return ordered;
        }
    }

    /**
     * One validated endpoint: its URL is reduced to its origin, its roles are unique, sorted and
     * unmodifiable, and its paths are relative.
     */
    public static final class Endpoint {
        public final String endpointId;
        public final String url;
        public final List<String> roles;
        public final String nodeKeyId;
        public final String failureDomainCommitment;
        public final String releaseHash;
        public final long leaseUntilMs;
        public final String healthPath;
        public final String certificatePath;

        private Endpoint(String endpointId, String url, List<String> roles, String nodeKeyId,
                String failureDomainCommitment, String releaseHash, long leaseUntilMs,
                String healthPath, String certificatePath) {
            this.endpointId = endpointId;
            this.url = url;
            this.roles = Collections.unmodifiableList(new ArrayList<>(roles));
            this.nodeKeyId = nodeKeyId;
            this.failureDomainCommitment = failureDomainCommitment;
            this.releaseHash = releaseHash;
            this.leaseUntilMs = leaseUntilMs;
            this.healthPath = healthPath;
            this.certificatePath = certificatePath;
        }
    }

    /**
     * All or nothing: one malformed entry fails the whole directory. It requires at least three
     * entries, unique endpoint IDs and node key IDs, and each lease must end after nowMs and no
     * later than the manifest's validUntil.
     */
    private static List<Endpoint> verifyEndpoints(JSONObject payload, long manifestValidUntilMs,
            boolean allowHttpForCanary, long nowMs) throws Exception {
        if (!DIRECTORY_SCHEMA.equals(payload.optString("schemaVersion", ""))) {
            throw new Exception("FAILOVER_DIRECTORY_SCHEMA_UNSUPPORTED");
        }
        JSONArray array = payload.optJSONArray("endpoints");
        if (array == null || array.length() < MINIMUM_ENDPOINTS) {
            throw new Exception("FAILOVER_ENDPOINT_POOL_TOO_SMALL");
        }
        List<Endpoint> result = new ArrayList<>();
        Set<String> endpointIds = new HashSet<>();
        Set<String> nodeKeys = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject raw = array.optJSONObject(index);
            if (raw == null) throw new Exception("FAILOVER_ENDPOINT_INVALID");
            String endpointId = raw.optString("endpointId", "").trim();
            if (!ENDPOINT_ID.matcher(endpointId).matches()) {
                throw new Exception("FAILOVER_ENDPOINT_ID_INVALID");
            }
            String nodeKeyId = normalizeHash(raw.optString("nodeKeyId", ""),
                    "FAILOVER_INVALID_NODE_KEY_ID");
            // The check short-circuits, so a repeated endpoint ID never records its node key;
            // either kind of repeat rejects the directory.
            if (!endpointIds.add(endpointId) || !nodeKeys.add(nodeKeyId)) {
                throw new Exception("FAILOVER_DUPLICATE_ENDPOINT_IDENTITY");
            }
            String url = normalizeEndpointUrl(raw.optString("url", ""), allowHttpForCanary);
            List<String> roles = normalizeRoles(raw.optJSONArray("roles"));
            long leaseUntil = parseIsoTime(raw.optString("leaseUntil", ""));
            if (leaseUntil <= nowMs) throw new Exception("FAILOVER_ENDPOINT_LEASE_EXPIRED");
            // A lease may end exactly at the manifest's validUntil but not after it.
            if (leaseUntil > manifestValidUntilMs) {
                throw new Exception("FAILOVER_ENDPOINT_LEASE_EXCEEDS_DIRECTORY");
            }
            String domain = normalizeHash(raw.optString("failureDomainCommitment", ""),
                    "FAILOVER_INVALID_FAILURE_DOMAIN");
            String releaseHash = normalizeHash(raw.optString("releaseHash", ""),
                    "FAILOVER_INVALID_RELEASE_HASH");
            // Absent paths fall back to these defaults, which pass the same relative-path check as
            // supplied values.
            String healthPath = normalizeRelativePath(raw.optString("healthPath", "/gateway/health"));
            String certificatePath = normalizeRelativePath(raw.optString("certificatePath",
                    "/gateway/rpc-quorum-certificate"));
            result.add(new Endpoint(endpointId, url, roles, nodeKeyId, domain, releaseHash,
                    leaseUntil, healthPath, certificatePath));
        }
        return result;
    }

    /**
     * Any role outside the allowed set fails; repeats collapse and the result is sorted, so
     * ["rpc-read","service-read","rpc-read"] becomes [rpc-read, service-read].
     */
    private static List<String> normalizeRoles(JSONArray array) throws Exception {
        if (array == null || array.length() == 0) throw new Exception("FAILOVER_ENDPOINT_ROLES_INVALID");
        Set<String> result = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            String role = array.optString(index, "");
            if (!ALLOWED_ROLES.contains(role)) throw new Exception("FAILOVER_ENDPOINT_ROLES_INVALID");
            result.add(role);
        }
        ArrayList<String> sorted = new ArrayList<>(result);
        Collections.sort(sorted);
        return sorted;
    }

    private static String normalizeEndpointUrl(String input, boolean allowHttpForCanary) throws Exception {
        URI uri = new URI(String.valueOf(input).trim());
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        // Plain http passes only when the canary flag is set; every other scheme is rejected.
        if (!"https".equals(scheme) && !(allowHttpForCanary && "http".equals(scheme))) {
            throw new Exception("FAILOVER_ENDPOINT_SCHEME_REJECTED");
        }
        if (uri.getHost() == null || uri.getHost().trim().isEmpty()
                || uri.getUserInfo() != null
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null) {
            throw new Exception("FAILOVER_ENDPOINT_URL_INVALID");
        }
        String path = uri.getRawPath();
        // Only an empty path or a bare "/" is allowed, so the stored value is an origin to which
        // health and certificate paths are appended.
        if (path != null && !path.isEmpty() && !"/".equals(path)) {
            throw new Exception("FAILOVER_ENDPOINT_URL_INVALID");
        }
        String normalized = scheme + "://" + uri.getHost().toLowerCase(Locale.US);
        if (uri.getPort() > 0) normalized += ":" + uri.getPort();
        return normalized;
    }

    /**
     * The path must start with exactly one slash and must not contain a query, fragment, backslash
     * or "..". It is returned trimmed, so "/gateway/health" passes and "//host/x" fails.
     */
    private static String normalizeRelativePath(String input) throws Exception {
        String value = String.valueOf(input).trim();
        if (!value.startsWith("/") || value.startsWith("//") || value.contains("?")
                || value.contains("#") || value.contains("\\") || value.contains("..")) {
            throw new Exception("FAILOVER_ENDPOINT_PATH_INVALID");
        }
        return value;
    }

    /**
     * Produces a whitespace-free form with object keys sorted in String order and array order
     * kept, so equal JSON hashes identically. Any value type not handled here throws.
     */
    private static String canonicalJson(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> names = new ArrayList<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) names.add(keys.next());
            Collections.sort(names);
            StringBuilder out = new StringBuilder("{");
            for (int index = 0; index < names.size(); index++) {
                if (index > 0) out.append(',');
                String name = names.get(index);
                out.append(JSONObject.quote(name)).append(':').append(canonicalJson(object.get(name)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) out.append(',');
                out.append(canonicalJson(array.get(index)));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        if (value instanceof Boolean) return value.equals(Boolean.TRUE) ? "true" : "false";
        if (value instanceof Number) {
            // Numbers are normalized through BigDecimal: 1.50 becomes "1.5" and 2.0 becomes "2".
            // 100 strips to 1E+2, whose negative scale is reset to 0, giving "100".
            BigDecimal number = new BigDecimal(value.toString()).stripTrailingZeros();
            return number.scale() < 0 ? number.setScale(0).toPlainString() : number.toPlainString();
        }
        throw new Exception("MANIFEST_UNSUPPORTED_VALUE");
    }

    private static String sha256(String value) {
        return sha256(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns 64 lowercase hex characters; masking with 255 prints each byte unsigned. A missing
     * SHA-256 provider is rethrown unchecked.
     */
    private static String sha256(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder result = new StringBuilder(64);
            for (byte item : digest) result.append(String.format(Locale.US, "%02x", item & 255));
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException("SHA256_UNAVAILABLE", error);
        }
    }

    /**
     * Accepts only the two UTC forms with a literal Z, with and without milliseconds. Because
     * parse ignores trailing text, the round-trip comparison rejects trailing characters and any
     * value the parser reads but would format differently. An empty or unparsable value ends as
     * MANIFEST_INVALID_TIME.
     */
    private static long parseIsoTime(String value) throws Exception {
        ParseException last = null;
        for (String pattern : new String[] {
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'"
        }) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                format.setLenient(false);
                Date parsed = format.parse(value);
                if (parsed != null && format.format(parsed).equals(value)) return parsed.getTime();
            } catch (ParseException error) { last = error; }
        }
        throw new Exception("MANIFEST_INVALID_TIME", last);
    }

    /**
     * Always renders the millisecond UTC form, which is what the commitment and the cache use.
     */
    private static String isoTime(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format.format(new Date(ms));
    }

    /**
     * Trims and lowercases before matching, so uppercase hex is accepted; the caller chooses the
     * error code.
     */
    private static String normalizeHash(String input, String errorCode) throws Exception {
        String value = String.valueOf(input).trim().toLowerCase(Locale.US);
        if (!HASH.matcher(value).matches()) throw new Exception(errorCode);
        return value;
    }

    /**
     * Zero fails here, so a chainId must be at least 1.
     */
    private static long requirePositiveInteger(JSONObject object, String key, String errorCode)
            throws Exception {
        long value = requireNonNegativeInteger(object, key, errorCode);
        if (value <= 0) throw new Exception(errorCode);
        return value;
    }

    /**
     * Only a JSON number counts, so a missing key or the string "5" is rejected. A fraction fails
     * the double comparison, for example 2.5 reads as 2 but its double is 2.5.
     */
    private static long requireNonNegativeInteger(JSONObject object, String key, String errorCode)
            throws Exception {
        Object raw = object.opt(key);
        if (!(raw instanceof Number)) throw new Exception(errorCode);
        Number number = (Number) raw;
        long value = number.longValue();
        if (value < 0 || number.doubleValue() != value) throw new Exception(errorCode);
        return value;
    }
}
