package oracle.ml;

import java.util.ArrayList;
import java.util.List;

import oracle.sql.json.OracleJsonArray;
import oracle.sql.json.OracleJsonException;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonString;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Implementation of MongoDB extended command "listIndexes".
 */
public class MongoCmdListIndexes extends MongoCmd
{
  protected static final BsonString PK_INDEX_NAME = new BsonString("_id_");
  private static final BsonString SPATIAL_IDX = new BsonString("2dsphere");
  private static final BsonString TEXT_IDX = new BsonString("text");
  private static final BsonValue VERSION2_INDEX = new BsonInt32(2);

  public MongoCmdListIndexes()
  {
    super(CmdType.LISTINDEXES);
  }

  public MongoCmdListIndexes(MongoContext ctx)
  {
    super(ctx, CmdType.LISTINDEXES);
  }

  /**
   * Indicates whether the command should be logged
   */
  @Override
  public boolean isLogged()
  {
    return true;
  }

  /**
   * Indicates whether the command can run inside a transaction
   */
  @Override
  public boolean supportTxn()
  {
    return false;
  }

  /** Package method to get help information for this command 
   * @param bldr The HelpBuilder which is populated
   */
  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr)
  {
    bldr.addText(MongoMessage.HLP_LISTINDEXES.get());
    bldr.startExample();
    bldr.addArgument(subType.getName(), "<collection name>");
    bldr.endExample();
  }

  /**
   * Method to create a new instance of the command sharing the context.
   * @param ctx MongoContext to associate with the command.
   * @return Copied command instance with new context.
   */
  @Override
  public MongoCmd copy(MongoContext ctx)
  {
    return new MongoCmdListIndexes(ctx);
  }

  /**
   * Execute the command, operating on the data read by the command
   *
   * @param dbName Name of database from command
   * @param cmd Primary command document
   * @param docseq Sequence of secondary documents
   * @throws oracle.ml.MongoSodaException
   */
  @Override
  public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docseq) 
    throws MongoSodaException
  {
    initializeHandler(dbName);
    String collName = getStringValue(cmd, subType.getName(), false);
    MongoAccessLog.RequestLog writer = ctx.getRequestLog();
    writer.write("db",dbName);
    writer.write("coll",collName);
    // Permission is checked before the collection's existence, so the check runs on the name as
    // supplied.
    checkPermission(collName, 68719476736L);
		
    int skip = BsonJsonUtils.getNumAsInt32(cmd, "skip", 0, true);
    int limit = BsonJsonUtils.getNumAsInt32(cmd, "limit", -1, true);
    // A batch size of 101 matches the MongoDB default first batch; a limit of -1 means no limit.
    // Drivers send the batch size in the cursor document.
    BsonDocument cursorOpts = getDocumentField(cmd, "cursor", false, false);
    int batchSize = BsonJsonUtils.getNumAsInt32(cursorOpts != null ? cursorOpts : cmd, "batchSize", 101, true);

    // Before going any further, figure out if collName actually exists.
    if (!sodaHandler.setCollection(collName, subType.getName())) {
      throw buildException(MongoMessage.RR_COLL_NOT_EXIST, collName);
    }
    // Now, we can get the schema name
    String schema = sodaHandler.getSchemaName();
    
    // The _id_ entry is appended after skip and limit, so it always appears and is not counted by
    // either.
    List<BsonDocument> results = loadBsonIndexes(collName, skip, limit, sodaHandler);
    long cursorNum = mgr.assignCursor();
    MongoCursor cursor =
      new MongoCursorList(cursorNum, results, schema);
    // Marks this as a system-collection cursor, so killCursors checks it under the system
    // privilege and takes it for any collection of this database.
    cursor.setSystemCollectionName(dbName+".system.indexes");
 
    try {
      // The cursor is stored before filling, so a cursor left open can be found by getMore.
      mgr.storeCursor(cursor);
      // When everything fits in one batch, cursor id 0 is reported and the cursor is closed at
      // once.
      if (response.fillFromCursor(cursor, batchSize, ctx)) {
        response.setCursorInfo(0L, response.getFirstRowNumber());
        mgr.closeCursor(cursorNum);
      } else {
        // A cursor left open is tied to the current session and privilege for later getMore calls.
        cursor.setSession(ctx.getCurrentSession());
        cursor.setPrivilegeLevel(34359738368L);
      }
      int size = response.getDocs().size();
      ctx.logAttr("n", size);
    } finally {
      // Unlocked on every path, including when fill or close throws.
      cursor.unlock();
    }
    response.setNamespace(dbName+"."+collName);
    response.makeCursorBody(true, true);
  }

  /**
   * Load index information for specified range of a collection's indexes.
   *
   * @param collName Name of collection indexes belong to
   * @param skip Number of indexes to skip
   * @param limit Max indexes to return after any skipped.
   * @param sodaHandler SodaHandler for the collection.
   * @return List of documents describing the indexes, including the primary key
   */
  protected static List<BsonDocument> loadBsonIndexes(String collName, int skip, int limit,
                                                      MongoSodaHandler sodaHandler)
    throws MongoSodaException
  {
    List<BsonDocument> results = translateSpecs(sodaHandler.listIndexesJson(skip, limit), collName);
    BsonDocument primaryKey = new BsonDocument();
    BsonDocument keyList = new BsonDocument();
    keyList.put("_id", MongoContext.BSON_ONE);
    // Index version 2 is reported for the synthetic primary key, as for the translated specs.
    primaryKey.put("v", VERSION2_INDEX);
    primaryKey.put("key", keyList);
    primaryKey.put("name", PK_INDEX_NAME);
    results.add(primaryKey);
    return results;
  }

  /**
   * Convert index specifications from Oracle (JSON) format to MongoDB (Bson) format.
   * @param indexes List of index specifications.
   * @param collName Name of collection indexes belong to
   * @return List of equivalent Mongdb index specifications
   * @throws MongoSodaException if an index specification cannot be read.
   */
  private static List<BsonDocument> translateSpecs(List<OracleJsonObject> indexes, String collName)
    throws MongoSodaException
  {
    ArrayList<BsonDocument> results = new ArrayList<>(indexes.size());
    try {
      for (OracleJsonObject indexSpec: indexes) {
        BsonDocument result = new BsonDocument();
        result.put("v", VERSION2_INDEX);
        // fullName keeps the Oracle index name; name is the MongoDB-style name derived from it.
        result.put("fullName", new BsonString(indexSpec.getString("name")));
        result.put("name", new BsonString(
            MongoIndex.getMongoIndexName(indexSpec.getString("name"), collName)));
        
        // The order matters: spatial first, then btree (fields or multivalue), and any other spec
        // is treated as a text index.
        if (indexSpec.containsKey("spatial")) {
          translateSpatialIndex(indexSpec, result);
        } else if (indexSpec.containsKey("fields") || indexSpec.containsKey("multivalue")) {
          translateBtreeIndex(indexSpec, result);
        } else {
          translateTextIndex(indexSpec, result);
        }
        results.add(result);
      }
    } catch (BsonInvalidOperationException | OracleJsonException e) {
      throw new MongoSodaException(e);
    }
    return results;
  }
  
  /**
   * Translate a text index specification from Oracle to MongoDB format.
   * @param index Input from Oracle Map with index spec.
   * @param result Output from MongoDB Map with index spec.
 */
  private static void translateTextIndex(OracleJsonObject index, BsonDocument result)
  {
    BsonDocument keys = new BsonDocument();
    keys.put("$**", TEXT_IDX);
    result.put("key", keys);
    return;
  }
 
  /**
   * Translate a btree index specification from Oracle to MongoDB format.
   * No key is produced for fields whose path can't be expressed in MongoDB.
   * @param index Input from Oracle Map with index spec.
   * @param result Output from MongoDB Map with index spec.
   */
  private static void translateBtreeIndex(OracleJsonObject index, BsonDocument result)
    throws MongoSodaException
  {
    // indexNulls defaults to true; only an explicit false marks the index sparse.
    if (!index.getBoolean("indexNulls", true)) {
      result.put("sparse", BsonBoolean.TRUE);
    }
    if (index.getBoolean("unique", false)) {
      result.put("unique", BsonBoolean.TRUE);
    }
    if (index.containsKey("ttl")) {
      int ttl = index.getInt("ttl");
      result.put("expireAfterSeconds", new BsonInt32(ttl));
    }

    OracleJsonValue fields = index.get("fields");
    // A spec with no fields array (for example a multivalue index) gets no key entry at all.
    if (fields == null || 
        fields.getOracleJsonType() != OracleJsonValue.OracleJsonType.ARRAY) {
      return;
    }

    OracleJsonArray fieldsArr = (OracleJsonArray)fields;
    BsonDocument keys = new BsonDocument();
    StringBuilder path = new StringBuilder();
    
    for (OracleJsonValue field: fieldsArr) {
      OracleJsonObject fieldObj = (OracleJsonObject)field;
      OracleJsonValue sodaPath = fieldObj.get("path");
      if (sodaPath == null || 
          sodaPath.getOracleJsonType() !=  OracleJsonValue.OracleJsonType.STRING) {
        // One unusable field path drops the whole key document, so only part of a key is never
        // reported.
        return;
      }
      String[] steps = MongoSodaHandler.parseSodaPath(((OracleJsonString)sodaPath).getString());
      // The builder is reused; it is cleared so each field starts with an empty path.
      path.delete(0, path.length());
      for (String stepStr: steps) {
        // A step that itself holds a dot cannot be written as a dotted MongoDB path, so no key is
        // given.
        if (stepStr.contains(".")) {
         // Oracle list can represent implicit dot in step. Punt on this in Mongo.
          return;
         } 
        if (path.length() > 0) {
          path.append('.');
        }
        path.append(stepStr);
      }
      OracleJsonValue ordering = fieldObj.get("order");
      BsonValue order = MongoContext.BSON_ONE;
      // Order defaults to ascending (1); only the exact string "DESC" gives -1.
      if (ordering != null &&  
          ordering.getOracleJsonType() ==  OracleJsonValue.OracleJsonType.STRING) 
      {
        if ("DESC".equals(((OracleJsonString)ordering).getString())) {
          order = MongoContext.BSON_NEGONE;
        }
      }
      
      // The key document keeps field order, which is part of a compound index key.
      keys.put(path.toString(), order);
    } 
    result.put("key", keys);
  }

  /**
   * Translate a spatial index specification from Oracle to MongoDB format.
   * @param index Input from Oracle Map with index spec.
   * @param result Output from MongoDB Map with index spec.
   */
  private static void translateSpatialIndex(OracleJsonObject index, BsonDocument result)
  {
    String path = index.getString("spatial");
    BsonDocument keys = new BsonDocument();
    keys.put(path, SPATIAL_IDX);
    result.put("key", keys);
    return;
  }
}
