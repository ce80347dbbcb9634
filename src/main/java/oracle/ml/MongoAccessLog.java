package oracle.ml;

/**
 * Access log for client connections and the requests sent over them.
 */
public interface MongoAccessLog {

    enum CloseReason {

        /**
         * Closed due to an idle client.
         */
        IDLE,
        /**
         * Closed due to server or client device timing out. They presumably
         * went away ungracefully.
         */
        READ_TIMEOUT,

        /**
         * Closed due to any unexpected failure.
         */
        FAILURE,
        /**
         * Closed due to the maximum number of connections reached.
         */
        TOTAL_EXCEEDED,
        /**
         * Closed due to too many connections with the same source address.
         */
        RATE_EXCEEDED,
        /**
         * Closed due to no address found for hostname.
         */
        HOST_NOT_FOUND,
        /**
         * Input shutdown of socket; this probably just means the client is
         * closing the connection gracefully. But it could mean
         * the client just finished writing messages to the socket and expects to read
         * responses but there isn't anything to read from the server.
         */
        INPUT_SHUTDOWN,
        /**
         * Client sent invalid data.
         */
        INVALID,
        /**
         * Database disconnected internally due to a change in database objects.
         */
        DATABASE_CHANGED,

        /**
         * A severe condition occurred.
         */
        SEVERE
    };

    /**
     * Per-request writer returned by startRequest; name/value pairs are written into it and
     * endRequest closes the request.
     */
    interface RequestLog {
        void write(String name, String value);
        void write(String name, long value);
        void write(String name, boolean value);
        void writeArray(String name, Object[] value);
        /**
         * Calls to writeBeginObject and writeEndObject are expected to come in matching pairs to
         * nest values.
         */
        void writeBeginObject(String name);
        void writeEndObject();
        void endRequest(MongoContext ctx, MongoOp op);

    }

    void open(String address, int port, String socketId, String database, String application);
    void close(String address, String socketId, String database, String application,
               CloseReason reason, String message);
    /**
     * Starts logging one request of msgLen bytes for the named database.
     */
    RequestLog startRequest(MongoContext ctx, String dbName, int msgLen);

}
