package oracle.ml;

/**
 * The MongoDB server version this server reports to clients.
 */
public class MongoServerVersion {

    private final String version;

    public MongoServerVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The version as four numbers, as buildInfo reports it.
     */
    public int[] getVersionArray() {
        int[] parts = new int[4];
        // Missing parts stay 0 and parts after the fourth are ignored: "6.0" gives [6, 0, 0, 0]. A
        // part that is not a number throws NumberFormatException.
        String[] s = version.split("\\.");
        for (int i = 0; i < parts.length && i < s.length; i++) {
            parts[i] = Integer.parseInt(s[i]);
        }
        return parts;
    }
}
