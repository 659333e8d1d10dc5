/*
 * Exercises VerifiedServiceDirectoryStore and VerifiedServiceBootstrapClient against manifests
 * built here in the protocol's form. envelope hashes a payload and a header into a commitment,
 * anchor has three freshly generated Ed25519 node keys sign votes on that commitment, and peers
 * wraps envelopes as peer reports. Every call runs at the fixed clock NOW, and each failure is
 * checked by assertFails against the exact error code in the exception message. The store keeps
 * what it accepted across calls within a test, so the rollback test depends on the order of its
 * stores.
 */
package kr.obneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerifiedServiceTest {
  /**
   * Fixed clock handed to the code under test; every validity window and vote time below is an
   * offset from it.
   */
  private static final long NOW = 1_800_000_000_000L;
  private Application app;
  /**
   * Filled with three key pairs per test. Endpoint i names node i's key, and all three nodes sign
   * each anchor's votes.
   */
  private final List<KeyPair> nodes = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    for (int i = 0; i < 3; i++) nodes.add(KeyPairGenerator.getInstance("Ed25519").generateKeyPair());
  }

  /**
   * fail throws AssertionError, which catch (Exception) does not take. A call that returns
   * normally therefore fails the test rather than having its message compared.
   */
  private static void assertFails(String code, Callable<?> call) {
    try {
      call.call();
      fail("expected " + code);
    } catch (Exception e) {
      assertEquals(code, e.getMessage());
    }
  }

  static String sha256(byte[] bytes) throws Exception {
    StringBuilder out = new StringBuilder();
    // Masking with 255 makes each byte unsigned before formatting, so -1 becomes "ff" and the
    // result is always 64 lowercase hex digits.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b & 255));
    return out.toString();
  }

  static String sha256(String text) throws Exception {
    return sha256(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A 64-character run of one character, the length of a SHA-256 hex digest, used for fixed hashes
   * and commitments; hash('a') is 64 'a's.
   */
  static String hash(char c) {
    return String.valueOf(c).repeat(64);
  }

  /** Sorted keys, no spaces: the signed and hashed form the directory protocol uses. */
  static String canonical(Object value) throws Exception {
    // Recurses through objects and arrays, sorting object keys first. {"b":1,"a":[true,"x"]} thus
    // becomes {"a":[true,"x"],"b":1} whatever order JSONObject iterates in.
    if (value instanceof JSONObject) {
      List<String> names = new ArrayList<>();
      for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) names.add(keys.next());
      Collections.sort(names);
      StringBuilder out = new StringBuilder("{");
      for (String name : names) {
        // out starts as "{" (length 1), so a comma goes before every member but the first.
        if (out.length() > 1) out.append(',');
        out.append(JSONObject.quote(name)).append(':').append(canonical(((JSONObject) value).get(name)));
      }
      return out.append('}').toString();
    }
    if (value instanceof JSONArray) {
      StringBuilder out = new StringBuilder("[");
      for (int i = 0; i < ((JSONArray) value).length(); i++) out.append(i > 0 ? "," : "").append(canonical(((JSONArray) value).get(i)));
      return out.append(']').toString();
    }
    // Strings are quoted and escaped by JSONObject.quote; numbers and booleans are written by
    // String.valueOf.
    return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
  }

  /**
   * UTC with milliseconds, so iso(0) is 1970-01-01T00:00:00.000Z.
   */
  static String iso(long ms) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(ms));
  }

  private String keyId(KeyPair node) throws Exception {
    // SHA-256 hex of the public key's encoded bytes, the id that endpoints, votes and nodeKeyIds
    // all carry.
    return sha256(node.getPublic().getEncoded());
  }

  /** A manifest envelope of three endpoints, two of them in failure domain a, valid from..until. */
  private JSONObject envelope(long sequence, String previous, long from, long until, String release) throws Exception {
    JSONArray endpoints = new JSONArray();
    // Endpoints 0 and 1 share failure domain a and endpoint 2 is in b, which the ordering test
    // relies on.
    String[] domains = {hash('a'), hash('a'), hash('b')};
    for (int i = 0; i < 3; i++) {
      // Every endpoint holds only the service-read role and a lease ending with the envelope.
      endpoints.put(new JSONObject().put("endpointId", "endpoint-" + i).put("nodeKeyId", keyId(nodes.get(i)))
          .put("url", "https://node" + i + ".example").put("roles", new JSONArray().put("service-read"))
          .put("leaseUntil", iso(until)).put("failureDomainCommitment", domains[i]).put("releaseHash", release));
    }
    JSONObject payload = new JSONObject().put("schemaVersion", "plai-service-endpoint-directory/v1").put("endpoints", endpoints);
    // The header binds the payload only through payloadHash, the hash of the payload's canonical
    // form.
    JSONObject committed = new JSONObject().put("schemaVersion", "plai-permissionless-manifest/v1").put("chainId", 7)
        .put("sequence", sequence).put("validFrom", iso(from)).put("validUntil", iso(until))
        .put("previousCommitment", previous).put("payloadHash", sha256(canonical(payload)));
    // The commitment hashes a fixed prefix line plus the canonical header, which holds neither
    // commitment nor payload. Editing the payload therefore leaves the commitment intact but
    // breaks payloadHash, while editing payloadHash breaks the commitment.
    return new JSONObject(committed.toString())
        .put("commitment", sha256("PLAI_PERMISSIONLESS_MANIFEST_V1\n" + canonical(committed))).put("payload", payload);
  }

  private JSONObject anchor(JSONObject envelope, long observedAt) throws Exception {
    // The anchor repeats the envelope's sequence and commitment, with block 1200 and its hash, as
    // the votes' claims do.
    JSONObject anchor = new JSONObject().put("finalized", true)
        .put("schemaVersion", "plai-rpc-quorum-attested-manifest-anchor/v1").put("proofType", "rpc-quorum-attested-node-votes")
        .put("quorumVotes", 3).put("chainId", 7).put("sequence", envelope.getLong("sequence")).put("blockNumber", 1200)
        .put("blockHash", "0x" + hash('9')).put("commitment", envelope.getString("commitment"));
    JSONArray keyIds = new JSONArray();
    JSONArray votes = new JSONArray();
    for (KeyPair node : nodes) {
      // Each claim runs from observedAt for 240 s (240000 ms).
      JSONObject claim = new JSONObject().put("schemaVersion", "plai-peer-manifest-vote/v1").put("chainId", 7)
          .put("sequence", envelope.getLong("sequence")).put("anchorBlockNumber", 1200)
          .put("manifestCommitment", envelope.getString("commitment")).put("anchorBlockHash", "0x" + hash('9'))
          .put("observedAt", iso(observedAt)).put("expiresAt", iso(observedAt + 240_000L));
      // A fresh Signature per node, initialised with that node's private key, signs a prefix line
      // plus the canonical claim as UTF-8.
      Signature signer = Signature.getInstance("Ed25519");
      signer.initSign(node.getPrivate());
      signer.update(("PLAI_PEER_MANIFEST_VOTE_V1\n" + canonical(claim)).getBytes(StandardCharsets.UTF_8));
      keyIds.put(keyId(node));
      // The public key and signature are Base64 without line breaks, so each fits in one JSON
      // string.
      votes.put(new JSONObject().put("claim", claim).put("nodeKeyAlgorithm", "ed25519").put("nodeKeyId", keyId(node))
          .put("nodePublicKey", Base64.encodeToString(node.getPublic().getEncoded(), Base64.NO_WRAP))
          .put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
    }
    return anchor.put("nodeKeyIds", keyIds).put("votes", votes);
  }

  /**
   * Peer ids are numbered by position, so passing the same envelope twice yields two agreeing
   * peers.
   */
  private static String peers(JSONObject... envelopes) throws Exception {
    JSONArray peers = new JSONArray();
    for (int i = 0; i < envelopes.length; i++) peers.put(new JSONObject().put("peerId", "peer-node-" + i).put("envelope", envelopes[i]));
    return peers.toString();
  }

  private VerifiedServiceDirectoryStore.VerifiedDirectory store(JSONObject env) throws Exception {
    // The usual accepted case: two agreeing peers and a full anchor observed at NOW.
    return VerifiedServiceDirectoryStore.verifyAndStore(app, peers(env, env), anchor(env, NOW).toString(), false, NOW);
  }

  @Test
  public void storesAgreedManifestLoadsClearsAndOrdersByFailureDomain() throws Exception {
    JSONObject env = envelope(0, "", NOW - 60_000L, NOW + 60_000L, hash('e'));
    // Only the copy's payloadHash changes, so its commitment no longer matches its header and it
    // adds no vote: 2 of the 3 peers count.
    JSONObject tampered = new JSONObject(env.toString()).put("payloadHash", hash('f'));
    VerifiedServiceDirectoryStore.VerifiedDirectory stored = VerifiedServiceDirectoryStore.verifyAndStore(
        app, peers(env, env, tampered), anchor(env, NOW).toString(), false, NOW);
    assertEquals(2, stored.peerVotes);
    assertEquals(3, stored.endpoints.size());

    // One second later is still inside the window NOW-60 s..NOW+60 s.
    VerifiedServiceDirectoryStore.VerifiedDirectory loaded = VerifiedServiceDirectoryStore.load(app, NOW + 1000L);
    assertEquals(env.getString("commitment"), loaded.commitment);
    // The test expects the first two endpoints to come from different failure domains and the
    // second domain-a endpoint to come last.
    List<VerifiedServiceDirectoryStore.Endpoint> order = loaded.orderForRole("service-read", "device-1", NOW);
    assertEquals(3, order.size());
    assertNotEquals(order.get(0).failureDomainCommitment, order.get(1).failureDomainCommitment);
    assertEquals(hash('a'), order.get(2).failureDomainCommitment);
    // An unknown role name and a known role that no endpoint holds fail with different codes.
    assertFails("FAILOVER_ROLE_INVALID", () -> loaded.orderForRole("admin", "device-1", NOW));
    assertFails("FAILOVER_NO_ELIGIBLE_ENDPOINT", () -> loaded.orderForRole("rpc-read", "device-1", NOW));
    // 61 s after NOW is past validUntil at NOW+60 s.
    assertFails("MANIFEST_EXPIRED", () -> VerifiedServiceDirectoryStore.load(app, NOW + 61_000L));

    VerifiedServiceDirectoryStore.clear(app);
    // After clear, load finds nothing stored.
    assertFails("FAILOVER_VERIFIED_DIRECTORY_MISSING", () -> VerifiedServiceDirectoryStore.load(app, NOW));
  }

  @Test
  public void refusesRollbackEquivocationBadSignaturesAndTamperedPayloads() throws Exception {
    // Stored first; the stores that follow are judged against sequence 5 and its commitment.
    JSONObject five = envelope(5, hash('1'), NOW - 60_000L, NOW + 60_000L, hash('e'));
    store(five);
    // Sequence 4 is below the stored 5. The same sequence 5 with release hash d has a different
    // commitment. Sequence 6 naming hash('2') does not link to five.
    assertFails("MANIFEST_ROLLBACK_REJECTED", () -> store(envelope(4, hash('1'), NOW - 60_000L, NOW + 60_000L, hash('e'))));
    assertFails("MANIFEST_SEQUENCE_EQUIVOCATION_REJECTED", () -> store(envelope(5, hash('1'), NOW - 60_000L, NOW + 60_000L, hash('d'))));
    assertFails("MANIFEST_PREVIOUS_COMMITMENT_MISMATCH", () -> store(envelope(6, hash('2'), NOW - 60_000L, NOW + 60_000L, hash('e'))));
    // Linked to five's commitment, sequence 6 is accepted and becomes the stored one.
    assertEquals(6, store(envelope(6, five.getString("commitment"), NOW - 60_000L, NOW + 60_000L, hash('e'))).sequence);
    // After missed sequences the link to the unseen predecessor can't be checked, and the later one is taken.
    assertEquals(9, store(envelope(9, hash('4'), NOW - 60_000L, NOW + 60_000L, hash('e'))).sequence);

    // These envelopes use sequence 7 while 9 is stored, yet the codes expected below are signature
    // and quorum failures, not a rollback.
    JSONObject next = envelope(7, hash('3'), NOW - 60_000L, NOW + 60_000L, hash('e'));
    JSONObject badVote = anchor(next, NOW);
    JSONObject vote = badVote.getJSONArray("votes").getJSONObject(1);
    byte[] signature = Base64.decode(vote.getString("signature"), Base64.DEFAULT);
    // Flipping the low bit of the first byte of vote 1's signature leaves the rest of the vote
    // intact.
    signature[0] ^= 1;
    vote.put("signature", Base64.encodeToString(signature, Base64.NO_WRAP));
    assertFails("MANIFEST_VOTE_SIGNATURE_INVALID", () -> VerifiedServiceDirectoryStore.verifyAndStore(app, peers(next, next), badVote.toString(), false, NOW));

    // Its window ended one second before NOW, and the test expects the peers to count as not
    // agreeing.
    JSONObject expired = envelope(7, hash('3'), NOW - 120_000L, NOW - 1000L, hash('e'));
    assertFails("MANIFEST_PEER_QUORUM_NOT_REACHED", () -> store(expired));
    // Only an endpoint URL changes. payloadHash and the commitment named by the anchor (built from
    // the untouched next) stay the same, but the payload no longer hashes to payloadHash.
    JSONObject tampered = new JSONObject(next.toString());
    tampered.getJSONObject("payload").getJSONArray("endpoints").getJSONObject(0).put("url", "https://evil.example");
    assertFails("MANIFEST_PEER_QUORUM_NOT_REACHED", () -> VerifiedServiceDirectoryStore.verifyAndStore(
        app, peers(tampered, tampered), anchor(next, NOW).toString(), false, NOW));
  }

  private JSONObject source(String origin, char domain, char commitment, String pinned) throws Exception {
    // The anchor names keys hash('1') to hash('3'); pinned is a comma-separated list that the
    // selection compares them with.
    JSONArray keyIds = new JSONArray().put(hash('1')).put(hash('2')).put(hash('3'));
    // Envelope and anchor carry the same commitment, 64 copies of the commitment character, along
    // with a well-formed 0x-prefixed 64-digit block hash.
    JSONObject bundle = new JSONObject().put("schemaVersion", "plai-verified-service-directory-bundle/v1")
        .put("directoryEnvelope", new JSONObject().put("commitment", hash(commitment)))
        .put("anchor", new JSONObject().put("commitment", hash(commitment)).put("nodeKeyIds", keyIds)
            .put("blockHash", "0x" + hash('9')).put("blockNumber", 1200));
    return new JSONObject().put("origin", origin).put("failureDomainCommitment", hash(domain)).put("bundle", bundle)
        .put("pinnedRootNodeKeys", pinned);
  }

  @Test
  public void bootstrapQuorumSelection() throws Exception {
    String pinned = hash('1') + "," + hash('2') + "," + hash('3');
    // Sources a and b agree on commitment c while c reports d, so c wins with 2 sources, returned
    // as commitment:count.
    assertEquals(hash('c') + ":2", VerifiedServiceBootstrapClient.selectQuorumForSelfTest(new JSONArray()
        .put(source("https://a.example", 'a', 'c', pinned)).put(source("https://b.example", 'b', 'c', pinned))
        .put(source("https://c.example", 'c', 'd', pinned)).toString()));
    // Adding d, which reports d, makes two against two.
    assertFails("BOOTSTRAP_SOURCE_QUORUM_TIE", () -> VerifiedServiceBootstrapClient.selectQuorumForSelfTest(new JSONArray()
        .put(source("https://a.example", 'a', 'c', pinned)).put(source("https://b.example", 'b', 'c', pinned))
        .put(source("https://c.example", 'c', 'd', pinned)).put(source("https://d.example", 'd', 'd', pinned)).toString()));
    // Two entries from the same origin count as one source even with different failure domains.
    assertFails("BOOTSTRAP_SOURCE_QUORUM_NOT_REACHED", () -> VerifiedServiceBootstrapClient.selectQuorumForSelfTest(new JSONArray()
        .put(source("https://a.example", 'a', 'c', pinned)).put(source("https://a.example", 'b', 'c', pinned)).toString()));
    // Different origins in one failure domain don't meet the failure-domain quorum.
    assertFails("BOOTSTRAP_FAILURE_DOMAIN_QUORUM_NOT_REACHED", () -> VerifiedServiceBootstrapClient.selectQuorumForSelfTest(new JSONArray()
        .put(source("https://a.example", 'a', 'c', pinned)).put(source("https://b.example", 'a', 'c', pinned)).toString()));
    // The pinned list swaps hash('3') for hash('4'), leaving one anchor key unpinned; this single
    // source is refused for that key rather than for quorum.
    assertFails("BOOTSTRAP_ANCHOR_KEY_NOT_PINNED", () -> VerifiedServiceBootstrapClient.selectQuorumForSelfTest(new JSONArray()
        .put(source("https://a.example", 'a', 'c', hash('1') + "," + hash('2') + "," + hash('4'))).toString()));
    JSONObject badHash = source("https://a.example", 'a', 'c', pinned);
    // A block hash of only three digits after 0x is refused.
    badHash.getJSONObject("bundle").getJSONObject("anchor").put("blockHash", "0x123");
    assertFails("BOOTSTRAP_BLOCK_HASH_INVALID", () -> VerifiedServiceBootstrapClient.selectQuorumForSelfTest(new JSONArray().put(badHash).toString()));
    // refreshAndStore is expected to report the feature disabled, with 0 as the time.
    assertFails("BOOTSTRAP_FEATURE_DISABLED", () -> VerifiedServiceBootstrapClient.refreshAndStore(app, 0L));
  }
}
