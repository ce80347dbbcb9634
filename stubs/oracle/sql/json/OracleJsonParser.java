// Stand-in for the vendor's oracle.sql.json API: only the members this project calls, working on
// the stand-in's own binary JSON image (see OracleJsonFactory).
package oracle.sql.json;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

import org.bson.BsonNumber;
import org.bson.BsonValue;

/**
 * Streams the events of one JSON value, like jakarta.json.stream.JsonParser, with one value
 * event per kind of the value tree. The source (image or text) is read on the first call to
 * hasNext or next, so a malformed source raises OracleJsonException there.
 */
public final class OracleJsonParser {

    public enum Event {
        START_OBJECT,
        END_OBJECT,
        START_ARRAY,
        END_ARRAY,
        KEY_NAME,
        VALUE_STRING,
        /** int32: read with getInt (or getLong, getDouble, getBigDecimal) */
        VALUE_INT,
        /** int64: read with getLong */
        VALUE_LONG,
        /** read with getDouble */
        VALUE_DOUBLE,
        /** decimal128: read with getBigDecimal */
        VALUE_DECIMAL,
        VALUE_TRUE,
        VALUE_FALSE,
        VALUE_NULL,
        /** a date: read with getInstant */
        VALUE_TIMESTAMP
    }

    private final Supplier<OracleJsonValue> source;
    private boolean started = false;
    // The value that the next call starts: the root, or the value after a KEY_NAME.
    private boolean hasPending = false;
    private OracleJsonValue pending;
    // One frame per open object or array.
    private final Deque<Frame> stack = new ArrayDeque<>();
    private Event event;
    private String key;
    private OracleJsonValue current;

    private static final class Frame {
        final boolean object;
        final Iterator<?> items;

        Frame(boolean object, Iterator<?> items) {
            this.object = object;
            this.items = items;
        }
    }

    OracleJsonParser(Supplier<OracleJsonValue> source) {
        this.source = source;
    }

    public boolean hasNext() {
        start();
        return hasPending || !stack.isEmpty();
    }

    public Event next() {
        start();
        if (hasPending) {
            hasPending = false;
            event = begin(pending);
            return event;
        }
        Frame f = stack.peek();
        if (f == null) {
            throw new NoSuchElementException();
        }
        if (!f.items.hasNext()) {
            stack.pop();
            current = null;
            event = f.object ? Event.END_OBJECT : Event.END_ARRAY;
        } else if (f.object) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) f.items.next();
            key = (String) e.getKey();
            pending = (OracleJsonValue) e.getValue();
            hasPending = true;
            current = null;
            event = Event.KEY_NAME;
        } else {
            event = begin((OracleJsonValue) f.items.next());
        }
        return event;
    }

    /**
     * The field name at KEY_NAME, the string at VALUE_STRING.
     */
    public String getString() {
        if (event == Event.KEY_NAME) {
            return key;
        }
        if (event == Event.VALUE_STRING) {
            return ((OracleJsonString) current).getString();
        }
        throw new OracleJsonException("no string at event " + event);
    }

    public int getInt() {
        return number().intValue();
    }

    public long getLong() {
        return number().longValue();
    }

    public double getDouble() {
        return number().doubleValue();
    }

    public BigDecimal getBigDecimal() {
        BsonNumber n = number();
        if (n.isDecimal128()) {
            return n.asDecimal128().getValue().bigDecimalValue();
        }
        return n.isDouble() ? BigDecimal.valueOf(n.doubleValue()) : BigDecimal.valueOf(n.longValue());
    }

    public Instant getInstant() {
        BsonValue v = scalar();
        if (!v.isDateTime()) {
            throw new OracleJsonException("no timestamp at this event");
        }
        return Instant.ofEpochMilli(v.asDateTime().getValue());
    }

    /**
     * Ends the parser; the source was already read and closed.
     */
    public void close() {
        stack.clear();
        hasPending = false;
    }

    private void start() {
        if (!started) {
            started = true;
            pending = source.get();
            hasPending = true;
        }
    }

    private Event begin(OracleJsonValue v) {
        current = v;
        switch (v.getOracleJsonType()) {
        case OBJECT:
            stack.push(new Frame(true, v.asJsonObject().entrySet().iterator()));
            return Event.START_OBJECT;
        case ARRAY:
            stack.push(new Frame(false, v.asJsonArray().iterator()));
            return Event.START_ARRAY;
        case STRING:
            return Event.VALUE_STRING;
        case INT:
            return Event.VALUE_INT;
        case LONG:
            return Event.VALUE_LONG;
        case DOUBLE:
            return Event.VALUE_DOUBLE;
        case DECIMAL:
            return Event.VALUE_DECIMAL;
        case TRUE:
            return Event.VALUE_TRUE;
        case FALSE:
            return Event.VALUE_FALSE;
        case NULL:
            return Event.VALUE_NULL;
        case TIMESTAMP:
            return Event.VALUE_TIMESTAMP;
        // Every BINARY value throws here, while the vendor's parser reports binary values with a
        // VALUE_BINARY event.
        default:
            throw new OracleJsonException("BSON type " + scalar().getBsonType() + " has no JSON event");
        }
    }

    private BsonValue scalar() {
        if (!(current instanceof OracleJsonScalar)) {
            throw new OracleJsonException("no scalar at this event");
        }
        return ((OracleJsonScalar) current).getBsonValue();
    }

    private BsonNumber number() {
        BsonValue v = scalar();
        if (!(v instanceof BsonNumber)) {
            throw new OracleJsonException("no number at this event");
        }
        return (BsonNumber) v;
    }
}
