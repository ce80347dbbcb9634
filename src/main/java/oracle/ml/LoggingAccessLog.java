/*
 * Writes each connection open and close as one info line, and gathers the values of each request
 * into one brace-delimited line that is logged when the request ends. startRequest creates a
 * Request already holding the database name and message length; callers then add named values
 * through the write methods, and can nest objects between writeBeginObject and writeEndObject.
 * endRequest appends the op code and the elapsed milliseconds, closes the outer brace and logs the
 * line.
 */
package oracle.ml;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * MongoAccessLog through java.util.logging: one line per connection event and per request.
 */
public class LoggingAccessLog implements MongoAccessLog {

    static final Logger log = Logger.getLogger(LoggingAccessLog.class.getName());

    @Override
    public void open(String address, int port, String socketId, String database, String application) {
        log.info("open " + address + ":" + port + " socket=" + socketId + " db=" + database + " app=" + application);
    }

    @Override
    public void close(String address, String socketId, String database, String application,
                      CloseReason reason, String message) {
        log.info("close " + address + " socket=" + socketId + " db=" + database + " reason=" + reason
                + (message == null ? "" : " " + message));
    }

    @Override
    public RequestLog startRequest(MongoContext ctx, String dbName, int msgLen) {
        return new Request(dbName, msgLen);
    }

    /**
     * Collects the values of one request and writes them as one line when it ends.
     */
    static class Request implements RequestLog {
        private final StringBuilder line = new StringBuilder();
        private final long start = System.nanoTime();
        private boolean first = true;

        Request(String dbName, int msgLen) {
            line.append("{");
            write("db", dbName);
            write("len", msgLen);
        }

        /**
         * Puts ", " before every value except the first of its object. A null name appends the
         * value alone, without a label.
         */
        private StringBuilder name(String name) {
            if (!first) {
                line.append(", ");
            }
            first = false;
            return name == null ? line : line.append(name).append(": ");
        }

        @Override
        public void write(String name, String value) {
            // The value is placed between double quotes exactly as given.
            name(name).append('"').append(value).append('"');
        }

        @Override
        public void write(String name, long value) {
            name(name).append(value);
        }

        @Override
        public void write(String name, boolean value) {
            name(name).append(value);
        }

        @Override
        public void writeArray(String name, Object[] value) {
            name(name).append(Arrays.toString(value));
        }

        @Override
        public void writeBeginObject(String name) {
            name(name).append("{");
            // Reset after the opening brace so that the first member of the nested object gets no
            // leading comma.
            first = true;
        }

        @Override
        public void writeEndObject() {
            line.append("}");
            // After the closing brace, the next value of the enclosing object must be preceded by
            // a comma.
            first = false;
        }

        @Override
        public void endRequest(MongoContext ctx, MongoOp op) {
            // A request without an op is logged with op 0.
            write("op", op == null ? 0 : op.getOpCode());
            // Integer division truncates the nanosecond span to whole milliseconds, so 2,700,000
            // ns is logged as 2.
            write("ms", (System.nanoTime() - start) / 1000000);
            log.info(line.append("}").toString());
        }
    }
}
