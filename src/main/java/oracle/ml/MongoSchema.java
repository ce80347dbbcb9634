package oracle.ml;

import java.util.Map;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * The JSON schema of a collection's validator: a MongoDB $jsonSchema turned into the database's
 * JSON schema. bsonType becomes type (a JSON type) or extendedType (a database scalar type); the
 * other keywords are kept, and the subschemas they hold are converted the same way.
 */
public class MongoSchema {

    private BsonDocument schema;

    public MongoSchema() {
    }

    /**
     * Converts the $jsonSchema. The database must be of release 23 or later
     * (JSCHEMA_INVALID_VERSION); a BSON type without a database type is JSCHEMA_UNSUPPORTED_TYPE,
     * and a list of BSON types must be non-empty strings of one kind (JSCHEMA_INVALID_ARRAY_TYPE).
     */
    public void setSchema(MongoSodaHandler handler, BsonDocument jsonSchema) throws MongoSodaException {
        // the database version is known once the handler is connected
        handler.getConnection();
        // The version is checked before any conversion, so an old database refuses even a schema
        // that would convert.
        if (handler.getDbMajorVersion() < 23) {
            throw MongoSodaException.buildException(MongoMessage.JSCHEMA_INVALID_VERSION,
                    handler.getDbMajorVersion() + "." + handler.getDbMinorVersion());
        }
        // schema is replaced only when the whole conversion succeeds; a failure leaves the earlier
        // one.
        schema = convert(jsonSchema);
    }

    /**
     * The database JSON schema as JSON text.
     */
    public String getJsonSchema() {
        // This is null until setSchema has succeeded once.
        return schema.toJson();
    }

    private static BsonDocument convert(BsonDocument in) throws MongoSodaException {
        BsonDocument out = new BsonDocument();
        // Key order is kept. A keyword not listed below is copied unchanged, with nothing inside
        // it converted.
        for (Map.Entry<String, BsonValue> e : in.entrySet()) {
            String key = e.getKey();
            BsonValue v = e.getValue();
            switch (key) {
            case "bsonType":
                putTypes(out, v);
                break;
            case "properties":
            case "patternProperties":
                // A value that is not a document is copied unchanged.
                if (v.isDocument()) {
                    BsonDocument props = new BsonDocument();
                    for (Map.Entry<String, BsonValue> p : v.asDocument().entrySet()) {
                        props.put(p.getKey(), subschema(p.getValue()));
                    }
                    v = props;
                }
                out.put(key, v);
                break;
            case "items":
            case "additionalItems":
            case "additionalProperties":
            case "not":
            case "allOf":
            case "anyOf":
            case "oneOf":
                // Each of these may hold a schema, an array of schemas or a boolean; subschema
                // handles all three.
                out.put(key, subschema(v));
                break;
            default:
                out.put(key, v);
            }
        }
        return out;
    }

    /**
     * A subschema, or an array of them; any other value (true, false) is kept.
     */
    private static BsonValue subschema(BsonValue v) throws MongoSodaException {
        if (v.isDocument()) {
            return convert(v.asDocument());
        }
        if (v.isArray()) {
            BsonArray out = new BsonArray();
            for (BsonValue s : v.asArray()) {
                out.add(subschema(s));
            }
            return out;
        }
        return v;
    }

    private static void putTypes(BsonDocument out, BsonValue bsonType) throws MongoSodaException {
        // A single type gives a string value: {bsonType: "int"} becomes {type: "integer"}.
        if (bsonType.isString()) {
            String[] t = dbType(bsonType.asString().getValue());
            out.put(t[0], new BsonString(t[1]));
            return;
        }
        // Any value other than a string or a non-empty array is refused.
        if (!bsonType.isArray() || bsonType.asArray().isEmpty()) {
            throw MongoSodaException.buildException(MongoMessage.JSCHEMA_INVALID_ARRAY_TYPE, bsonType);
        }
        String keyword = null;
        BsonArray types = new BsonArray();
        for (BsonValue v : bsonType.asArray()) {
            if (!v.isString()) {
                throw MongoSodaException.buildException(MongoMessage.JSCHEMA_INVALID_ARRAY_TYPE, bsonType);
            }
            String[] t = dbType(v.asString().getValue());
            // type and extendedType would both have to hold, so one list cannot mix them
            if (keyword != null && !keyword.equals(t[0])) {
                throw MongoSodaException.buildException(MongoMessage.JSCHEMA_INVALID_ARRAY_TYPE, bsonType);
            }
            keyword = t[0];
            // Aliases that map to one database type collapse: ["int", "long"] gives {type:
            // ["integer"]}.
            if (!types.contains(new BsonString(t[1]))) {
                types.add(new BsonString(t[1]));
            }
        }
        // keyword is set here, because an empty array was refused above.
        out.put(keyword, types);
    }

    /**
     * The keyword and database type of a BSON type alias.
     */
    private static String[] dbType(String bsonType) throws MongoSodaException {
        // Any alias not listed is refused with JSCHEMA_UNSUPPORTED_TYPE.
        switch (bsonType) {
        case "object":
        case "array":
        case "string":
        case "null":
        case "number":
            return new String[] { "type", bsonType };
        case "bool":
            return new String[] { "type", "boolean" };
        case "double":
        // double and decimal both become number, so the schema cannot tell them apart.
        case "decimal":
            return new String[] { "type", "number" };
        case "int":
        case "long":
            return new String[] { "type", "integer" };
        case "date":
            return new String[] { "extendedType", "timestamp" };
        case "objectId":
        case "binData":
            return new String[] { "extendedType", "binary" };
        default:
            throw MongoSodaException.buildException(MongoMessage.JSCHEMA_UNSUPPORTED_TYPE, bsonType);
        }
    }
}
