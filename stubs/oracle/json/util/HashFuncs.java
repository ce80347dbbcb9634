// Stand-in for the vendor's oracle.json.util.HashFuncs: only the members this project calls,
// doing the real digest, HMAC and SCRAM work (RFC 5802, RFC 7677) with javax.crypto.
package oracle.json.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests, HMACs, random bytes and SCRAM credentials.
 * <p>
 * A method name is a digest name of the Java security providers: "MD5", "SHA-1" or "SHA-256";
 * the HMAC of a method is "Hmac" followed by the name without the dash (HmacSHA256).
 * <p>
 * A SCRAM credential is the text
 * {@code <iterations>:<Base64 salt>:<Base64 StoredKey>:<Base64 ServerKey>}.
 * {@link #parseScramCredential} and {@link #computeScramCredential} leave its parts in the public
 * fields, always as new arrays, so a caller that kept the earlier arrays can compare them with
 * the new ones.
 */
public class HashFuncs {

    /** The SCRAM label of the client key. */
    public static final String CLIENT_KEY = "Client Key";

    /** The SCRAM label of the server key. */
    public static final String SERVER_KEY = "Server Key";

    /** StoredKey = H(HMAC(SaltedPassword, "Client Key")) of the last credential. */
    public byte[] stored_key;

    /** ServerKey = HMAC(SaltedPassword, "Server Key") of the last credential. */
    public byte[] server_key;

    /** The salt of the last credential. */
    public byte[] salt;

    /** The iteration count of the last credential. */
    public int num_iters;

    private final SecureRandom random = new SecureRandom();

    /**
     * The MD5 digest of the UTF-8 bytes of a string.
     */
    public byte[] MD5(String text) throws NoSuchAlgorithmException {
        return computeDigest("MD5", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The digest of some bytes.
     * @param method "MD5", "SHA-1" or "SHA-256"
     */
    public byte[] computeDigest(String method, byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(method).digest(data);
    }

    /**
     * The HMAC of a message.
     * @param method "MD5", "SHA-1" or "SHA-256"
     */
    public byte[] hmac(String method, byte[] key, byte[] message)
            throws GeneralSecurityException {
        return newMac(method, key).doFinal(message);
    }

    /**
     * Fills the array with random bytes.
     */
    public void fillRandomBytes(byte[] bytes) {
        random.nextBytes(bytes);
    }

    /**
     * Sixteen random bytes.
     */
    public byte[] getRandom() {
        byte[] bytes = new byte[16];
        fillRandomBytes(bytes);
        return bytes;
    }

    /**
     * Reads a credential made by computeScramCredential into num_iters, salt, stored_key and
     * server_key.
     * @throws IllegalArgumentException if the text is not such a credential
     */
    public void parseScramCredential(String credential) {
        String[] parts = credential.split(":");
        if (parts.length != 4) {
            throw new IllegalArgumentException("not a SCRAM credential");
        }
        num_iters = Integer.parseInt(parts[0]);
        salt = ByteArray.decode64(parts[1]);
        stored_key = ByteArray.decode64(parts[2]);
        server_key = ByteArray.decode64(parts[3]);
    }

    /**
     * Computes the SCRAM keys of a password, sets num_iters, salt, stored_key and server_key and
     * returns the credential text.
     * @param digest the password the client proves it knows (for MongoDB clients, the hex digest
     *               of "user:mongo:password")
     * @param method "MD5", "SHA-1" or "SHA-256"
     * @param iterations the iteration count of Hi()
     * @param salt the salt
     * @param clientKeyLabel normally {@link #CLIENT_KEY}
     * @param serverKeyLabel normally {@link #SERVER_KEY}
     */
    public String computeScramCredential(String digest, String method, int iterations,
            byte[] salt, String clientKeyLabel, String serverKeyLabel)
            throws GeneralSecurityException {
        byte[] salted = hi(method, digest.getBytes(StandardCharsets.UTF_8), salt, iterations);
        byte[] clientKey = hmac(method, salted, clientKeyLabel.getBytes(StandardCharsets.UTF_8));
        stored_key = computeDigest(method, clientKey);
        server_key = hmac(method, salted, serverKeyLabel.getBytes(StandardCharsets.UTF_8));
        this.salt = salt.clone();
        num_iters = iterations;
        return iterations + ":" + ByteArray.encode64(salt) + ":"
                + ByteArray.encode64(stored_key) + ":" + ByteArray.encode64(server_key);
    }

    /**
     * Like the other computeScramCredential, with a new random salt and the standard labels.
     * @return the credential text as UTF-8 bytes
     */
    public byte[] computeScramCredential(String pdigest, String method, int iterations,
            int saltLength) throws GeneralSecurityException {
        byte[] newSalt = new byte[saltLength];
        fillRandomBytes(newSalt);
        return computeScramCredential(pdigest, method, iterations, newSalt, CLIENT_KEY,
                SERVER_KEY).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Hi() of RFC 5802, which is PBKDF2 with the HMAC of the method and one output block:
     * U1 = HMAC(password, salt + INT(1)), Ui = HMAC(password, Ui-1), result U1 ^ U2 ^ ... ^ Un.
     */
    private static byte[] hi(String method, byte[] password, byte[] salt, int iterations)
            throws GeneralSecurityException {
        Mac mac = newMac(method, password);
        mac.update(salt);
        byte[] u = mac.doFinal(new byte[] { 0, 0, 0, 1 });
        byte[] result = u.clone();
        for (int i = 1; i < iterations; i++) {
            u = mac.doFinal(u);
            for (int j = 0; j < result.length; j++) {
                result[j] ^= u[j];
            }
        }
        return result;
    }

    private static Mac newMac(String method, byte[] key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("Hmac" + method.replace("-", ""));
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac;
    }
}
