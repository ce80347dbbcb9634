/*
 * Creates a database search index for a collection from a single createSearchIndexes index spec,
 * and answers with ok: 1. executeCmd opens or creates the collection, then hands the spec to
 * createSearchIndexes. That method picks the text path or the vector path by the spec's type. Each
 * path first creates a temporary database preference with a generated name, then issues the CREATE
 * ... INDEX statement that names that preference. A finally block drops the preference whether or
 * not the index was built, and a failure to drop it is only logged.
 */
package oracle.ml;

import java.nio.ByteBuffer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.agg.AbstractSQLStageBuilder;
import oracle.ml.agg.SQLBuilder;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

public class MongoCmdCreateSearchIndexes extends MongoCmd {

  private static final Logger LOG = 
      Logger.getLogger(MongoCmdCreateSearchIndexes.class.getName());

  /**
   * Maps each similarity name a client may send to the distance keyword written into the vector
   * preference; for example "dotProduct" becomes "DOT".
   */
  private enum Similarity {
    MANHATTAN("oraManhattan", "MANHATTAN"),
    EUCLIDEAN("euclidean", "EUCLIDEAN"),
    COSINE("cosine", "COSINE"),
    DOTPRODUCT("dotProduct","DOT"),
    L2SQUARED("oraL2Squared", "L2_SQUARED"),
    EUCLIDEANSQUARED("oraEuclideanSquared", "EUCLIDEAN_SQUARED");

    private String name, distance;

    Similarity(String name, String distance) {
        this.name = name;
        this.distance = distance;
    }

    private String getName() {
        return name;
    }

    private String getDistance() {
        return distance;
    }
  }

  public MongoCmdCreateSearchIndexes() {
    super(CmdType.CREATESEARCHINDEXES);
  }

  public MongoCmdCreateSearchIndexes(MongoContext ctx) {
    super(ctx, CmdType.CREATESEARCHINDEXES);
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {

    bldr.addText(MongoMessage.HLP_CREATESEARCHINDEXES.get());
    bldr.startExample();
    bldr.addArgument("createSearchIndexes", "<collection name>");
    bldr.addArgument("indexes", "[ <index spec>, ... ]", false);
    bldr.endExample();
    bldr.addText("\n\nIndex spec:");
    bldr.startExample();
    bldr.addArgument("name", "<index name>", false);
    bldr.addArgument("type", "vectorSearch", false);
    bldr.addArgument("definition", "<search index definition>", false);
    bldr.endExample();
    bldr.addText("\n\nSearch index definition:");
    bldr.startExample();
    bldr.addArgument("fields", "[ <vector field>, ... ]", false);
    bldr.endExample();
    bldr.addText("\n\nVector field:");
    bldr.startExample();
    bldr.addArgument("type", "vector", false);
    bldr.addArgument("path", "<field to index>", false);
    bldr.addArgument("similarity", "euclidean|cosine|dotProduct|"
        + "oraManhanttan|oraL2Squared|oraEuclideanSquared", false);
    bldr.endExample();

  }
  @Override
  public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docseq)
      throws MongoSodaException {

    // The handler must be initialized first, because the permission checks and setCollection below
    // go through sodaHandler.
    initializeHandler(dbName);
    String collName = getStringValue(cmd, subType.getName(), true);
    checkPermission(collName, 4398046511104L);
    // setCollection returns false for a missing collection; only then is the second permission
    // checked and the collection force-created, so the command can build an index on a new
    // collection.
    if (!sodaHandler.setCollection(collName, subType.getName()))  {
      // Collection does not exist yet, so create it.
      checkPermission(collName, 1024L);
      sodaHandler.forceCreate(subType.getName());
    }

    // This check sits outside the try below, so RR_INVALID_VECTOR_COLL keeps its own error rather
    // than being re-coded as a cannot-create-index failure.
    if (!sodaHandler.isNativeCollectionTable()) {
      throw new MongoSodaException(MongoMessage.RR_INVALID_VECTOR_COLL);
    }

    try {
      createSearchIndexes(cmd, dbName, collName);
    } catch (MongoSodaException mse) {
      MongoSodaException e1 =  new MongoSodaException(mse.getErrorMessage(),
          MongoSodaException.MONGO_ERROR_CODE_CANNOTCREATEINDEX);
      e1.initCause(mse);
      throw e1;
    }
    // The ok body is written only after the index statement has succeeded, since any failure above
    // has already thrown.
    BsonDocument body = response.initBody();
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  private void createSearchIndexes(BsonDocument cmd, String dbName,
      String collName) throws MongoSodaException {

    BsonArray indexes = getArrayField(cmd, "indexes", true);

    // Exactly one index spec is accepted; an empty array fails here as well as a list of two or
    // more.
    if (indexes.size() != 1) {
      throw buildException(MongoMessage.RR_MULTI_VECTOR_INDEXES);
    }

    BsonValue val = indexes.get(0);
    if (!val.isDocument()) {
      throw buildException(MongoMessage.RR_INVALID_TYPE,
              "indexes", val.getBsonType().toString());
    }

    BsonDocument indexSpec = val.asDocument();
    BsonDocument indexDef = getDocumentField(indexSpec, "definition",
            true);

    // The command runs only when preview is on. The server configuration wins; otherwise the
    // definition's own "preview" flag decides. For example, with preview off in the configuration
    // and no "preview" key, the result is EX_BAD_COMMAND.
    boolean preview = ctx.getConfiguration().allowPreview();
    if (!preview && indexDef.containsKey("preview")) {
      preview = getBooleanValue(indexDef, "preview");
    }

    if (!preview) {
      throw buildException(MongoMessage.EX_BAD_COMMAND,
              "createSearchIndexes");
    }

    // A spec without a name gets "default", and the result always goes through
    // prependCollectionName, so the database index name is derived from the collection name as
    // well.
    String indexName = "default";
    if (indexSpec.containsKey("name")) {
      indexName = getStringValue(indexSpec, "name", true);
    }

    indexName = MongoSodaHandler.prependCollectionName(collName, indexName);

    // A missing type means a text search index. Any value other than "search" or "vectorSearch" is
    // refused before a preference is created.
    String type = "search";
    if (indexSpec.containsKey("type")) {
      type = getStringValue(indexSpec, "type", true);
    }

    if (!type.equals("vectorSearch") && !type.equals("search")) {
      throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "type", type);
    }

    if (type.equals("search")) {
      processTextSearchIndexDefinition(indexDef, dbName, collName, indexName);
    } else {
      processVectorSearchIndexDefinition(indexDef, dbName, collName, indexName);
    }

  }

  private void processTextSearchIndexDefinition(
      BsonDocument indexDef,
      String dbName,
      String collName,
      String indexName)
      throws MongoSodaException {

    // Only dynamic mappings are supported. An explicit "fields" list is refused first, then
    // "dynamic" must be true, so a missing "dynamic" (false by default) also fails.
    BsonDocument mappings = getDocumentField(indexDef, "mappings",
            true);
    boolean dynamic = getBooleanDefaulted(mappings, "dynamic", false);

    if (mappings.get("fields") != null) {
      throw buildException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT, "fields",
              "$search");
    }

    if (!dynamic) {
      throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "dynamic",
              dynamic);
    }

    createTextSearchIndex(indexDef, indexName);

  }

  private void createTextSearchIndex(BsonDocument indexDef, String indexName)
      throws MongoSodaException {

    String tableName = sodaHandler.getDbObjectName();
    String cname = sodaHandler.getContentColumnName();
    Connection conn = sodaHandler.getConnection();

    // The lexer preference must exist before CREATE SEARCH INDEX runs, because the parameters
    // clause names it. The finally block below removes it again after either outcome.
    String prefName = createWorldLexerPreference(conn);
    SQLBuilder sql = new SQLBuilder();
    sql.append("CREATE SEARCH INDEX ");
    sql.appendId(indexName);
    sql.append(" ON ");
    sql.appendId(tableName);
    sql.append("(");
    sql.appendId(cname);
    sql.append(") FOR JSON ");
    sql.append(" parameters (' lexer ");
    sql.appendId(prefName);
    sql.append("')");

    try (Statement stmt = conn.createStatement()) {
      stmt.execute(sql.toString());
    } catch (SQLException sqle) {
      try {
        // The code treats SQL error code 955 as an index that already exists and reports
        // RR_INDEX_EXISTS. This MongoSodaException is not a SQLException, so it passes the inner
        // catch and leaves the method directly, with no drop attempted.
        if (sqle.getErrorCode() == 955) {
          throw buildException(MongoMessage.RR_INDEX_EXISTS, sqle);
        }

        // For any other failure, the possibly half-built index is dropped. If that drop fails, the
        // catch below retries it with FORCE. If the drop succeeds, the original SQL error is still
        // thrown afterwards.
        sql = new SQLBuilder();
        sql.append("drop index ");
        sql.appendId(indexName);
        try (Statement stmt1 = conn.createStatement()) {
          stmt1.execute(sql.toString());
        }
      } catch (SQLException e) {
        try {
          if (LOG.isLoggable(Level.WARNING)) {
            LOG.warning("Drop index failed. Retrying with force.");
            LOG.warning(MongoServer.renderException(e));
          }

          sql = new SQLBuilder();
          sql.append("drop index ");
          sql.appendId(indexName);
          sql.append(" force");
          try (Statement stmt1 = conn.createStatement()) {
            stmt1.execute(sql.toString());
          }
        } catch (SQLException e2) {
          if (LOG.isLoggable(Level.WARNING)) {
            LOG.warning("Drop force index failed. ");
            LOG.warning(MongoServer.renderException(e2));
          }

          // Both drop failures are attached to the original creation error as suppressed
          // exceptions, so the creation error stays the one reported.
          sqle.addSuppressed(e2);
          sqle.addSuppressed(e);
          throw  MongoSodaException.fromSqlException(sqle);
        }
      }
      throw MongoSodaException.fromSqlException(sqle);
    } finally {
      try {
        // A cleanup failure is logged rather than thrown, so it cannot replace an exception
        // already leaving the try block.
        if (prefName != null && !prefName.isEmpty()) {
          dropTextPreference(conn, prefName);
        }
      } catch (MongoSodaException e) {
        if (LOG.isLoggable(Level.WARNING)) {
          LOG.warning("Failed to cleanup preference after text index creation.");
          LOG.warning(MongoServer.renderException(e));
        }
      }
    }
  }

  private String createWorldLexerPreference(Connection conn)
      throws MongoSodaException {
    // The preference is created in an anonymous PL/SQL block with the world lexer, under a fresh
    // random name so that concurrent commands do not collide.
    String prefName = getTextSearchPreferenceName();
    SQLBuilder prefSql = new SQLBuilder();
    prefSql.append("BEGIN\n");
    prefSql.append("CTX_DDL.CREATE_PREFERENCE(");
    prefSql.appendSingleQuotedString(prefName);
    prefSql.append(",'WORLD_LEXER');");

    prefSql.append("\nCTX_DDL.SET_ATTRIBUTE(");
    prefSql.appendSingleQuotedString(prefName);
    // Inside the SQL literal, the doubled quote is an escaped single quote, so the printjoins set
    // includes the apostrophe along with the other listed characters.
    prefSql.append(", 'printjoins','_-$%@''.#');");
    prefSql.append("\nEND;");
    try(CallableStatement stmt = conn.prepareCall(prefSql.toString())) {
      stmt.execute();
    } catch (SQLException e) {
      throw MongoSodaException.fromSqlException(e);
    }
    return prefName;
  }

  private void processVectorSearchIndexDefinition(
          BsonDocument indexDef,
          String dbName,
          String collName,
          String indexName)
          throws MongoSodaException {

    BsonArray fields = getArrayField(indexDef, "fields", true);
    // A present but empty fields array is refused here, before a preference is created, so there
    // is never a preference to clean up for it.
    if (fields.isEmpty()) {
      throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "fields",
              subType.getName());
    }

    Connection conn = sodaHandler.getConnection();
    // The preference is created outside the try. If creating it fails, nothing is dropped; once it
    // exists, it is dropped after index creation whatever the outcome.
    String prefName = createVectorPreference(conn, fields);
    try {
      createVectorSearchIndex(conn, collName, indexName, prefName);
    } finally {
      // cleanup preference
      try {
        dropPreference(conn, prefName);
      } catch (MongoSodaException e) {
        if (LOG.isLoggable(Level.WARNING)) {
          LOG.warning("Failed to cleanup preference after vector index creation.");
        }
      }
    }
  }

  private String createVectorPreference(Connection conn, BsonArray fields)
          throws MongoSodaException {
    // The payload bound below has the shape {paths: [{type: "VECTOR", path_list: [...]}],
    // distance: "..."}. All vector paths share one entry and one distance.
    BsonDocument payload = new BsonDocument();
    BsonArray paths = new BsonArray();
    List<String> vectorPaths = new ArrayList<>();
    String distance = null;

    for (int i = 0; i < fields.size(); i++) {

      if (!fields.get(i).isDocument()) {
        throw buildException(MongoMessage.RR_INVALID_TYPE, "fields",
                fields.get(i).getBsonType().toString());
      }

      BsonDocument field = fields.get(i).asDocument();
      String type = getStringValue(field, "type", true);
      String path = getStringValue(field, "path", true);

      if (path.isEmpty()) {
        throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "path", path);
      }

      // Similarity is optional for each field, but every field that gives one must map to the same
      // distance. For example, cosine on field "a" and dotProduct on field "b" yields COSINE, then
      // DOT, and so RR_MULTI_SIMILARITY_UNSUPPORTED.
      String similarity = getStringValue(field, "similarity", false);
      if (similarity != null) {
        // A similarity on a non-vector field is reported as RR_INVALID_FIELD_SIMILARITY. Without a
        // similarity, such a field is refused further down as an invalid fields.type.
        if (!type.equals("vector")) {
          throw buildException(MongoMessage.RR_INVALID_FIELD_SIMILARITY);
        }
        String fieldDistance = convertToDistance(similarity);
        if (distance == null) {
          distance = fieldDistance;
        } else if (!fieldDistance.equals(distance)) {
          throw buildException(MongoMessage.RR_MULTI_SIMILARITY_UNSUPPORTED);
        }
      }

      if (type.equals("vector")) {
        vectorPaths.add(path);
      } else {
        throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE,
                "fields.type", type);
      }
    }

    if (!vectorPaths.isEmpty()) {
      BsonDocument pathDef = new BsonDocument();
      pathDef.put("type", new BsonString("VECTOR"));
      BsonArray pathList = new BsonArray();
      for (String path : vectorPaths) {
        // Each client path is converted to a path expression before it is placed in path_list.
        // With fields on "a.b" and "c", the list holds two converted entries in input order.
        pathList.add(new BsonString(SQLBuilder.convertToPathExpr(path)));
      }
      pathDef.put("path_list", pathList);
      paths.add(pathDef);
    }

    payload.put("paths", paths);
    if (distance != null) {
      payload.put("distance", new BsonString(distance));
    }

    // The name must exist before the SQL is built, because it is embedded in the CREATE_PREFERENCE
    // call and later in the index's VECTORIZER parameter and in the drop.
    String prefName = getPreferenceName();
    SQLBuilder sql = new SQLBuilder();
    sql.append("BEGIN\n");
    sql.append("DBMS_VECTOR_CHAIN.CREATE_PREFERENCE('");
    sql.appendDoubleQuotedIdentifier(prefName);
    sql.append("', ")
            .append("DBMS_VECTOR_CHAIN.VECTORIZER, ?);\n")
            .append("END;");

    try (CallableStatement stmt = conn.prepareCall(sql.toString())) {
      // The BSON payload is converted to an Oracle JSON value and bound as the single placeholder
      // argument of CREATE_PREFERENCE.
      OracleJsonValue bind = AbstractSQLStageBuilder.convertBsonValueToOsonValue(payload,
              sodaHandler);
      // 2016 is the OSON SQL type
      stmt.setObject(1, bind, 2016);

      stmt.execute();
    } catch (SQLException e) {
      throw new MongoSodaException(e);
    }

    return prefName;

  }

  /**
   * The 16 bytes of a random UUID are Base64-encoded. Sixteen bytes make six 4-character groups,
   * so the name is 24 characters ending in "==", and it may contain '+' or '/'.
   */
  private String getPreferenceName() {
    UUID uuid = UUID.randomUUID();
    ByteBuffer buf = ByteBuffer.wrap(new byte[16]);
    buf.putLong(uuid.getMostSignificantBits());
    buf.putLong(uuid.getLeastSignificantBits());
    return Base64.getEncoder().encodeToString(buf.array());
  }

  private String getTextSearchPreferenceName() {
    // Builds 30 letters, each upper or lower case by a coin flip. For example, a true flip with
    // nextInt giving 2 produces 'C'.
    Random r = new Random();
    StringBuilder prefName = new StringBuilder();
    for (int i = 0; i < 30; i++) {
      boolean isUpperCase = r.nextBoolean();
      char randomChar = (char) (isUpperCase ? r.nextInt(26) + 'A' : r.nextInt(26) + 'a');
      prefName.append(randomChar);
    }
    return prefName.toString();
  }

  private void createVectorSearchIndex(Connection conn,
                                       String collName,
                                       String indexName,
                                       String prefName)
          throws MongoSodaException {

    String tableName = sodaHandler.getDbObjectName();
    String cname = sodaHandler.getContentColumnName();
    SQLBuilder sql = new SQLBuilder();
    sql.append("CREATE HYBRID VECTOR INDEX ");
    // The index and table names are written as double-quoted identifiers, while the content column
    // name is appended as given. SEARCH_ON TEXT in the parameters ties the index to the preference
    // created earlier.
    sql.appendDoubleQuotedIdentifier(indexName);
    sql.append(" ON ").append("\"")
            .append(tableName)
            .append("\"")
            .append("(")
            .append(cname)
            .append(") ")
            .append("PARAMETERS('VECTORIZER ");
    sql.appendDoubleQuotedIdentifier(prefName);
    sql.append(" SEARCH_ON TEXT ')");

    try (Statement stmt = conn.createStatement()) {
      stmt.execute(sql.toString());
    } catch (SQLException sqle) {
      throw new MongoSodaException(sqle);
    }
  }

  /**
   * Matching is exact and case-sensitive against the names in Similarity, so "Cosine" is refused
   * as an invalid similarity value. A null input returns null.
   */
  private String convertToDistance(String similarity) throws MongoSodaException {
    if (similarity == null) {
      return null;
    }
    for (Similarity sim : Similarity.values()) {
      if (similarity.equals(sim.getName())) {
        return sim.getDistance();
      }
    }
    throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "similarity", similarity);
  }

  @Override
  public MongoCmd copy(MongoContext ctx) {
    return new MongoCmdCreateSearchIndexes(ctx);
  }

  protected void dropTextPreference(Connection conn, String prefName)
      throws MongoSodaException {
    // Drops the CTX_DDL preference made by createWorldLexerPreference. The name is passed as a
    // literal, the same way it was created.
    SQLBuilder sql = new SQLBuilder();
    sql.append("BEGIN\n");
    sql.append("CTX_DDL.DROP_PREFERENCE(");
    sql.appendLiteral(prefName);
    sql.append(");\nEND;");

    try(CallableStatement stmt = conn.prepareCall(sql.toString())) {
      stmt.execute();
    } catch (SQLException e) {
      throw new MongoSodaException(e);
    }
  }

  protected void dropPreference(Connection conn, String prefName)
          throws MongoSodaException {
    // Drops the vector preference by the same double-quoted name used in createVectorPreference.
    // Any SQL error is wrapped, and the caller logs it.
    SQLBuilder sql = new SQLBuilder();
    sql.append("BEGIN\n");
    sql.append("DBMS_VECTOR_CHAIN.DROP_PREFERENCE('");
    sql.appendDoubleQuotedIdentifier(prefName);
    sql.append("');\nEND;");

    try(CallableStatement stmt = conn.prepareCall(sql.toString())) {
      stmt.execute();
    } catch (SQLException e) {
      throw new MongoSodaException(e);
    }
  }
}
