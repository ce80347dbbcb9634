package oracle.ml;

import oracle.json.util.ByteArray;

/**
 * A logical session, named by the id a client sends in lsid.
 */
public class MongoSession {

    private final byte[] sessionId;
    private final String sessionKey;

    public MongoSession(byte[] uuid) {
        this.sessionId = uuid;
        // Derived once here; since the id array is kept as given, changing it later would not
        // change this key.
        this.sessionKey = ByteArray.rawToHex(uuid);
    }

    public byte[] getSessionId() {
        return sessionId;
    }

    /**
     * The hex form of the session id, the key transactions are kept under.
     */
    public String getSessionKey() {
        return sessionKey;
    }
}
