package oracle.ml;

/**
 * Size limits the server announces to clients in hello.
 */
public class ServiceLimits {

    public int getMaxBsonObjectSize() {
        // 16 MiB is 16,777,216 bytes; the message limit is three times this.
        return 16 * 1024 * 1024;
    }

    public int getMaxMessageSizeBytes() {
        return 48 * 1024 * 1024;
    }

    public int getMaxWriteBatchSize() {
        return 100000;
    }
}
