/*
 * Describes a user identified by owner and username, with optional credential, description and
 * creation timestamp. Static helpers map credential codes 1 to 3 onto mechanism names, credential
 * types and hash algorithm names held in parallel arrays. They also compute an MD5 digest of user,
 * the word mongo and password, and SCRAM credentials derived from that digest.
 */
package oracle.ml;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;

/*
 * Describes a mongo user.
 *
 */
public class MongoUser {

  // Credential type codes
  public static final int MONGO_CRED_MD5 = 1;   // 0x01
  /**
   * The codes are 1-based positions into SCRAM_NAMES, CRED_TYPES and CRED_ALGOS, so code 2 selects
   * index 1 in each.
   */
  public static final int MONGO_CRED_SHA1 = 2;  // 0x02
  public static final int MONGO_CRED_SHA256 = 3;     // 0x03
  public static final int DEFAULT_CREDS = 7;    // 0x07
  public static final int DEFAULT_CREDS2 = MONGO_CRED_MD5;
  public static final int DEFAULT_CREDS3 = MONGO_CRED_SHA256;
  public static final int DEFAULT_CREDS4 = 7;

  // Authentication mechanism names
  public static final String[] SCRAM_NAMES
      = { "MONGODB-CR", "SCRAM-SHA-1", "SCRAM-SHA-256" };

  /**
   * Kept parallel to SCRAM_NAMES; index i holds the entry for code i+1.
   */
  public static final String[] CRED_TYPES
      = { "MONGO/MD5", "MONGO/SHA1", "MONGO/SHA256" };

  public static final String[] CRED_ALGOS
      = { "MD5", "SHA-1", "SHA-256" };

  /**
   * Equality and hashing use only owner and username, so two users differing only in userid are
   * equal. Both must be non-null.
   */
  public final String owner;
  public final String username;
  public final byte[] userid;
  public long tstamp = 0;
  public String credential = null;
  public String description = null;

  MongoUser(String owner, String username, byte[] userid) {
    this.owner = owner;
    this.username = username;
    this.userid = userid;
  }

  void setCredential(String credential) {
    this.credential = credential;
  }

  void setDescription(String description) {
    this.description = description;
  }

  void setCreatedOn(long tstamp) {
    this.tstamp = tstamp;
  }

  @Override
  public int hashCode() {
    return (this.owner.hashCode() ^ this.username.hashCode());
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof MongoUser)) {
      return false;
    }

    MongoUser x = (MongoUser)obj;

    return (this.owner.equals(x.owner) &&
            this.username.equals(x.username));

  }

  /**
   * The match is exact and case-sensitive. For example, "SCRAM-SHA-256" gives 3, an unknown name
   * gives -1, and a null name throws.
   */
  public static int mechNameToCode (String mechanism) {
    for (int i = 0; i < SCRAM_NAMES.length; i++) {
      if (mechanism.equals(SCRAM_NAMES[i])) return i + 1;
    }
    return -1;
  }

  /**
   * Valid codes are 1 to 3. Code 2 gives "SHA-1", while 0 or 4 give null.
   */
  public static String algorithmForCode(int code) {
    if (code > 0 && code <= CRED_ALGOS.length) {
      return CRED_ALGOS[code - 1];
    }
    return null;
  }

  public static String credentialTypeForCode(int code) {
    if (code > 0 && code <= CRED_TYPES.length) {
      return CRED_TYPES[code - 1];
    }
    return null;
  }

  public static String mechanismTypeForCode(int code) {
    if (code > 0 && code <= SCRAM_NAMES.length) {
      return SCRAM_NAMES[code - 1];
    }
    return null;
  }

  public static String computeMongoDigest(HashFuncs hasher, String usr, String pwd)
      throws NoSuchAlgorithmException {
    String sdigest = usr + ":mongo:" + pwd;
    // The MD5 of the string "usr:mongo:pwd" is hex-encoded and then lowercased, so the result is
    // always lowercase hex.
    sdigest = ByteArray.rawToHex(hasher.MD5(sdigest));
    return sdigest.toLowerCase();
  }

  public static byte[] computeMongoScramCredential(HashFuncs hasher,
                                                   String usr, String pwd,
                                                   String method)
      throws GeneralSecurityException {
    // The SCRAM credential is built from the digest, not from the raw password.
    final String pdigest = computeMongoDigest(hasher, usr, pwd);
    return computeMongoScramCredential(hasher, pdigest, method);
  }

  private static final int SHA1_ITERS = 10000;
  private static final int SHA256_ITERS = 15000;
  public static byte[] computeMongoScramCredential(HashFuncs hasher,
                                                   String pdigest,
                                                   String method)
      throws GeneralSecurityException {
    // Only the exact string "SHA-256" selects salt length 28 and 15000 iterations. Any other
    // value, including "SHA-1", uses 16 and 10000.
    final int salt_len = method.equals("SHA-256") ? 28 : 16;
    final int iter = method.equals("SHA-256") ? SHA256_ITERS : SHA1_ITERS;
    return hasher.computeScramCredential(pdigest, method, iter, salt_len);
  }
}
