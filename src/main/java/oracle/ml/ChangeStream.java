/*
 * Enables, inspects and removes change streams on a collection's backing table or duality view.
 * Enabling runs one PL/SQL block that adds two annotations to the object and then creates a
 * notification directive whose name is stored in the changeStream annotation. The read side
 * queries the annotation catalog, and a missing changeStream annotation yields null;
 * getChangeStreamCollection and removeChangeStreamIfExists both treat that null as "not enabled".
 * parseOptions turns the command's option document into the ChangeStreamCmdOptions record that
 * enableChangeStream consumes. Every member is static and operates on the Connection that is
 * passed in.
 */
package oracle.ml;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.agg.SQLBuilder;
import oracle.soda.rdbms.impl.CollectionDescriptor;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

public class ChangeStream
{
    private static final Logger LOG
        = Logger.getLogger(ChangeStream.class.getName());
    /**
     * These names are written as annotations when enabling and are also bound as values in the
     * catalog queries, so both sides depend on the same strings.
     */
    private static String ANNOTATION_CHANGESTREAM = "changeStream";
    private static String ANNOTATION_PRE_AND_POST = "changeStreamPreAndPostImages";


    /**
     * Pairs the stored annotations with the notification view name read from the directive
     * catalog.
     */
    public static record ChangeStreamCollection(
        ChangeStreamAnnotations annotations,
        String directiveViewName) {}


    /**
     * directiveName holds the value of the changeStream annotation, which is the name of the
     * directive; preAndPostImages comes from the second annotation.
     */
    public static record ChangeStreamAnnotations(
        String directiveName,
        boolean preAndPostImages) {}


    public static enum RetentionUnit {
        DAYS, HOURS, MINUTES;
    }


    /**
     * Rendered into the directive DDL as "retention <n> <UNIT>", for example "retention 7 DAYS".
     */
    public static record RetentionSettings(
        long retention,
        RetentionUnit unit) {}


    public static record ChangeStreamCmdOptions(
        boolean preAndPost,
        RetentionSettings retentionSettings) {}


    private ChangeStream() {}


    /**
     * Uses the same native, non-view test that getChangeStreamAnnotations applies before it
     * queries anything.
     */
    public static boolean isChangeStreamSupported(
        CollectionDescriptor options)
            throws MongoSodaException {
        return options.isNative() && !options.isView();
    }


    public static void enableChangeStream(
        CollectionDescriptor desc,
        Connection con,
        ChangeStreamCmdOptions opts)
            throws MongoSodaException {
        if (!isChangeStreamSupported(desc)) {
            throw new MongoSodaException(
                MongoMessage.RR_CHANGE_STREAM_NOT_SUPP.get());
        }

        String schemaName = desc.getDbSchema();
        String dbObjectName = desc.getDbObjectName();
        boolean dualityView = desc.isDualityView();
        // The directive name is derived from the database object name: an object named ORDERS
        // gives ORDERS$CHANGE_STREAM. The pre-and-post flag is stored as the text "true" or
        // "false".
        ChangeStreamAnnotations annots
            = new ChangeStreamAnnotations(
                dbObjectName + "$CHANGE_STREAM",
                opts.preAndPost());
        SQLBuilder sql = new SQLBuilder();

        // The outer block holds two inner blocks, so an error from the first can be handled on its
        // own and execution can continue to the directive creation.
        sql.append("begin").appendNewline(1)
           .append("begin").appendNewline(2)
           .append("execute immediate q'[alter ");

        if (dualityView) {
            sql.append("view");
        } else {
            sql.append("table");
        }

        sql.appendQualifiedName(schemaName, dbObjectName)
           .append(" annotations (")
           .append(" add if not exists")
           .appendId(ANNOTATION_CHANGESTREAM)
           .append(" ")
           .appendLiteral(annots.directiveName())
           .append(", ")
           .append(" add if not exists")
           .appendId(ANNOTATION_PRE_AND_POST)
           .append(" ")
           .appendLiteral(String.valueOf(annots.preAndPostImages()))
           .append(")]';").appendNewline(1)
           .append("exception").appendNewline(1)
           .append("when others then if sqlcode = -43557 then " +
                   "null; else raise; end if;").appendNewline(1)
           .append("end;").appendNewline(1)
           .append("begin").appendNewline(2)
           .append("execute immediate q'[create directive ")
           .appendQualifiedName(schemaName, annots.directiveName())
           .append(" for ")
           .appendQualifiedName(schemaName, dbObjectName)
           .append(" notify on insert update delete using ")
           .appendNewline(3)
           .append(" notification table ")
           .appendQualifiedName(schemaName, annots.directiveName())
           .appendNewline(3)
           .append(" notification view ")
           .appendQualifiedName(schemaName, annots.directiveName() + "_VIEW")
           .appendNewline(3);

        // The logged columns and key clause, and the context clause below, are added only for
        // tables; a duality view gets neither.
        if (!dualityView) {
            sql.append(" with logged columns (resid, data) " +
                       "key (resid) ").appendNewline(3);
        }

        if (!dualityView) {
            sql.append(" context namespace userenv " +
                       "attributes client_info ");
        }

        RetentionSettings retentionSettings = opts.retentionSettings();

        // With no retention settings no retention clause is emitted.
        if (retentionSettings != null) {
            sql.append("retention ").append(retentionSettings.retention())
               .append(" ").append(retentionSettings.unit().toString());
        }

        // Error code -955 on directive creation ends the block quietly, leaving the annotations
        // added earlier in place; any other error is re-raised.
        sql.append("]'; \n")
           .appendNewline(1)
           .append("exception").appendNewline(2)
           .append("when others then if sqlcode = -955 then " +
                   "return; else ").appendNewline(2)
           .append("raise;").append("end if;").appendNewline(1)
           .append("end;").appendNewline(0)
           .append("end;");

        // The whole block is sent as a single statement, and SQL failures are converted to
        // MongoSodaException.
        try (PreparedStatement stmt = con.prepareStatement(sql.toString())) {
            stmt.execute();
        } catch (SQLException e) {
            throw  MongoSodaException.fromSqlException(e);
        }
    }


    /**
     * Does nothing when no changeStream annotation is found. Because the lookup also returns null
     * on an SQL error, a failed lookup is treated the same way.
     */
    public static void removeChangeStreamIfExists(
        CollectionDescriptor coll,
        Connection con)
            throws MongoSodaException {
        ChangeStreamAnnotations annots = getChangeStreamAnnotations(coll, con);

        if (annots == null) {
            return; // change stream was not enabled
        }

        SQLBuilder sql = new SQLBuilder();

        // The directive is dropped first, with error -43521 ignored, and then both annotations are
        // dropped with "if exists", all within one block.
        sql.append("begin").appendNewline(1)
           .append("begin").appendNewline(2)
           .append("execute immediate " +
                   "q'[drop directive ").appendQualifiedName(coll.getDbSchema(), annots.directiveName())
           .append("]';").appendNewline(1)
           .append("exception").appendNewline(2)
           .append("when others then " +
                   "if sqlcode != -43521 then raise; " +
                   "end if;").appendNewline(1)
           .append("end;").appendNewline(1)
           .append("execute immediate " +
                   "q'[alter ");

        if (coll.isDualityView()) {
            sql.append("view ");
        } else {
            sql.append("table ");
        }

        sql.appendQualifiedName(coll.getDbSchema(), coll.getDbObjectName())
           .append(" annotations (")
           .append(" drop if exists ")
           .appendId(ANNOTATION_CHANGESTREAM)
           .append(", ")
           .append(" drop if exists ")
           .appendId(ANNOTATION_PRE_AND_POST)
           .append(")]';").appendNewline(0)
           .append("end;");

        try (PreparedStatement stmt = con.prepareStatement(sql.toString())) {
            stmt.execute();
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }


    /**
     * Looks up the notification view of the named directive in the given owner's schema. If there
     * is no row, the error uses the collection's user-facing name rather than the database object
     * name.
     */
    private static String getDirectiveViewName(
        String directiveName,
        String owner,
        String collection,
        Connection con)
            throws MongoSodaException {
        String sql = "select notification_view from all_notification_directives " +
                     "where directive_name = ? and owner = ?";

        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, directiveName);
            stmt.setString(2, owner);
            ResultSet rs = stmt.executeQuery();

            if (!rs.next()) {
                throw new MongoSodaException(
                    MongoMessage.RR_CHANGESTREAM_NOT_ENABLED.get(collection));
            }

            return rs.getString(1);

        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }


    /**
     * Returns null when the changeStream annotation is absent. If the annotation exists but its
     * directive row is missing, getDirectiveViewName throws instead.
     */
    public static ChangeStreamCollection getChangeStreamCollection(
        CollectionDescriptor coll,
        Connection con)
            throws MongoSodaException {
        ChangeStreamAnnotations annotations
            = getChangeStreamAnnotations(coll, con);

        if (annotations == null) {
            return null; // change stream is not enabled.
        }

        String changeStreamView = getDirectiveViewName(annotations.directiveName(),
            coll.getDbSchema(),
            coll.getName(),
            con);

        return new ChangeStreamCollection(annotations, changeStreamView);
    }


    /**
     * Returns null for non-native collections and views, when the changeStream annotation is
     * absent, and on any SQLException, which is logged only at FINE. If only the changeStream
     * annotation exists, preAndPost stays false.
     */
    static ChangeStreamAnnotations getChangeStreamAnnotations(
        CollectionDescriptor coll,
        Connection con) {
        if (!coll.isNative() || coll.isView()) {
            return null;
        }

        String sql = "select annotation_name, annotation_value\n" +
                     "from all_annotations_usage\n" +
                     "where annotation_owner = :1 and\n" +
                     "      object_name = :2 and\n" +
                     "      (annotation_name = :3 or annotation_name = :4)\n" +
                     "fetch first 2 rows only\n";

        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, coll.getDbSchema());
            stmt.setString(2, coll.getDbObjectName());
            stmt.setString(3, ANNOTATION_CHANGESTREAM);
            stmt.setString(4, ANNOTATION_PRE_AND_POST);
            ResultSet rs = stmt.executeQuery();
            String changeStream = null;
            boolean preAndPost = false;

            while (rs.next()) {
                String name = rs.getString(1);

                if (ANNOTATION_CHANGESTREAM.equals(name)) {
                    changeStream = rs.getString(2);
                } else if (ANNOTATION_PRE_AND_POST.equals(name)) {
                    // Boolean.parseBoolean yields true only for "true" in any letter case; any
                    // other text, or null, gives false.
                    preAndPost = Boolean.parseBoolean(rs.getString(2));
                }
            }

            if (changeStream == null) {
                return null; // change stream not enabled;
            }

            return new ChangeStreamAnnotations(changeStream, preAndPost);

        } catch (SQLException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine(MongoServer.renderException(e));
            }
        }

        return null;
    }


    /**
     * Reports whether any object in the schema carries the changeStream annotation. An SQL error
     * is logged at FINE and reported as false.
     */
    public static boolean schemaHasChangeStream(
        String schema,
        Connection con) {
        String sql = "   select *\n" +
                     "   from all_annotations\n" +
                     "   where annotation_owner = :1 and\n" +
                     "         annotation_name = :2\n" +
                     "   fetch first 1 rows only\n";

        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, schema);
            stmt.setString(2, ANNOTATION_CHANGESTREAM);
            ResultSet rs = stmt.executeQuery();

            return rs.next();

        } catch (SQLException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine(MongoServer.renderException(e));
            }
        }

        return false;
    }


    /**
     * Accepts only the keys preAndPost, retention and retentionUnit, and any other key throws.
     * retentionUnit is read directly from the document while handling retention, so key order does
     * not matter, and a retentionUnit with no retention is ignored.
     */
    public static ChangeStreamCmdOptions parseOptions(BsonDocument opts)
            throws MongoSodaException {
        boolean preAndPost = false;
        RetentionSettings retentionSettings = null;

        for (Map.Entry<String, BsonValue> entry : opts.entrySet()) {
            BsonValue value = entry.getValue();
            String key = entry.getKey();

            switch (key) {
                case "preAndPost":
                    if (!value.isBoolean()) {
                        MongoCmd.throwInvalidType(value, "preAndPost");
                    }
                    preAndPost = value.asBoolean().getValue();
                    break;
                case "retention":
                    if (!value.isNumber()) {
                        MongoCmd.throwInvalidType(value, "retention");
                    }

                    BigDecimal retentionValue
                        = value.asNumber().decimal128Value()
                          .bigDecimalValue();

                    // Retention must be at least 1 and must have no fractional part once trailing
                    // zeros are stripped. For example, 7 and 7.0 pass, 0 and 2.5 fail, and 1E+2
                    // strips to scale -2 and passes as 100.
                    if (retentionValue.compareTo(BigDecimal.ONE) < 0
                            || retentionValue
                                .stripTrailingZeros()
                                .scale() > 0) {
                        throw new MongoSodaException(
                            MongoMessage.RR_CHANGESTREAM_RETENTION_BAD.get());
                    }

                    // Defaults to DAYS when no retentionUnit is given.
                    RetentionUnit unit = RetentionUnit.DAYS;

                    BsonValue retentionUnit = opts.get("retentionUnit");

                    if (retentionUnit != null) {
                        if (!retentionUnit.isString()) {
                            throw new MongoSodaException(
                                MongoMessage.RR_CHANGESTREAM_RETENTION_BAD2.get());
                        }

                        BsonString unitString = retentionUnit.asString();
                        String strValue = unitString.getValue();

                        // The comparison ignores case, so "hours" selects HOURS; any other string,
                        // or a non-string value, is rejected.
                        if (RetentionUnit.DAYS.toString()
                                .equalsIgnoreCase(strValue)) {
                            unit = RetentionUnit.DAYS;
                        } else if (RetentionUnit.HOURS.toString()
                                .equalsIgnoreCase(strValue)) {
                            unit = RetentionUnit.HOURS;
                        } else if (RetentionUnit.MINUTES.toString()
                                .equalsIgnoreCase(strValue)) {
                            unit = RetentionUnit.MINUTES;
                        } else {
                            throw new MongoSodaException(
                                MongoMessage.RR_CHANGESTREAM_RETENTION_BAD2.get());
                        }
                    }

                    retentionSettings
                        = new RetentionSettings(
                            retentionValue.longValue(),
                            unit);
                    break;
                case "retentionUnit":
                    break;
                default:
                    throw new MongoSodaException(
                        MongoMessage.RR_INVALID_OPTION.get(key));
            }
        }

        return new ChangeStreamCmdOptions(preAndPost, retentionSettings);
    }
}
