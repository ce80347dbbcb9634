package oracle.ml;

import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * Implementation of MongoDB extended command "killCursors"
 */
class MongoCmdKillCursors extends MongoCmd
{
  /**
   * Per-request instance bound to a context; copy() produces these from the context-free
   * prototype.
   */
  public MongoCmdKillCursors(MongoContext ctx)
  {
    super(ctx, CmdType.KILLCURSORS);
  }

  /**
   * Context-free prototype used only as a template for copy().
   */
  public MongoCmdKillCursors()
  {
    super(CmdType.KILLCURSORS);
  }

  /** Package method to get help information for this command 
   * @param bldr The HelpBuilder which is populated
   */
  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr)
  {
    bldr.addText(MongoMessage.HLP_KILLCURSORS.get());
    bldr.startExample();
    // The collection name is the value of the command's own key, e.g. killCursors: "orders".
    bldr.addArgument(subType.getName(), "<collection name>");
    bldr.addArgument("cursors", "[<cursor number>, ...]");
    bldr.endExample();
  }

  @Override
  public MongoCmdKillCursors copy(MongoContext ctx)
  {
    return new MongoCmdKillCursors(ctx);
  }

  /**
   * Execute the command, operating on the data read by the command
   * @param dbname Name of database from command
   * @param cmd Primary command document
   * @param data Sequence of secondary documents
   * @throws MongoSodaException Indicates an error occurred.
   */
  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data)
    throws MongoSodaException
  {
    // The body is initialised first so the "ok" field added at the end lands in this same
    // document.
    BsonDocument result = response.initBody();
    setSessionFromMsg(dbname, cmd);
    try {
      // The collection name is required; each cursor must belong to it (a listIndexes cursor: to
      // its database) or it is reported as not found.
      String collName = getStringValue(cmd, subType.getName(), true);
      BsonArray arr = getArrayField(cmd, "cursors", true);
      int sz = arr.size();
      // An empty cursors array is rejected outright instead of returning four empty result arrays.
      if (sz == 0) {
        throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "cursors", subType.getName());
      }
      BsonArray cursorsKilled  = new BsonArray();
      BsonArray cursorsNotFound =  new BsonArray();
      BsonArray cursorsAlive = new BsonArray();
      BsonArray cursorsUnknown =  new BsonArray();
      
      // Every id is checked before any cursor is touched, so a bad entry at index 3 leaves cursors
      // 0 to 2 open.
      BsonInt64 cursorNumbers[] = new BsonInt64[sz];

      // Loop through the cursor ids to check that they are valid, and build
      // the array of valid cursor ids for the audit record.  We need all of this
      // up front in order to report a well-formed syntax or semantic error.  If 
      // we fail any check we will raise an exception without killing any cursors.
      
      for (int i = 0; i < sz; i++) {
        BsonValue curVal = arr.get(i);
        if (!curVal.isInt64()) {
          throwInvalidType(curVal, "cursors");
        }
        cursorNumbers[i] = curVal.asInt64();
      }
      MongoAccessLog.RequestLog writer = ctx.getRequestLog();
      
      // The log records every requested id, whether or not it is later found or killed.
      writer.writeArray("cursor", cursorNumbers);

      // Now, do the work.  
      for (int i = 0; i < sz; i++) {
        BsonInt64 bcnum = cursorNumbers[i];
        long cursorNum = bcnum.longValue();
        MongoCursor cursor = mgr.getCursor(cursorNum);
        // Default privilege for a cursor over a user collection; replaced below for
        // system-collection cursors.
        long perm = 524288L;
        if (cursor == null) {
          cursorsNotFound.add(bcnum); // Add suppressed.
        } else {
          String cursorCollectionName = cursor.getCollectionName();
          // Captured before the fallback, so a system-collection cursor passes a null collection
          // name to the permission check.
          String permCollectionName = cursorCollectionName;
          if (cursorCollectionName == null) {
            // Cursor over a system collection needs a different privilege
            perm = 17179869184L;
            cursorCollectionName = cursor.getSystemCollectionName();
            // A cursor with neither a user nor a system collection name cannot be matched and is
            // reported as not found.
            if (cursorCollectionName == null) {
              cursorsNotFound.add(bcnum);
              continue;
            }
          }
          // The match is exact and case-sensitive; a cursor on another collection is reported as
          // not found, not as alive. A listIndexes cursor matches by its database, since clients
          // name the collection of the namespace its reply gave.
          if (permCollectionName == null ? !cursorCollectionName.equals(dbname + ".system.indexes")
                                         : !cursorCollectionName.equals(collName)) {
            cursorsNotFound.add(bcnum);
          } else {
            String owner = cursor.getSchemaName();
            boolean permitted = 
              checkPermission(owner, permCollectionName, perm, false);
            // A cursor the caller may not close is listed as alive rather than raising an error,
            // so the other cursors are still processed.
            if (!permitted) {
              cursorsAlive.add(bcnum); // Add suppressed.
            } else {
              // closeCursor can fail, for example if the cursor is in use; the cursor then stays
              // alive.
              if (mgr.closeCursor(cursorNum)) {
                cursorsKilled.add(bcnum);
              } else {
                cursorsAlive.add(bcnum);
              }
            }
          }
        }
      }
      result.put("cursorsKilled", cursorsKilled);
      result.put("cursorsNotFound", cursorsNotFound);
      result.put("cursorsAlive", cursorsAlive);
      // The unknown list is never filled here but is still returned so the reply has all four
      // fields.
      result.put("cursorsUnknown", cursorsUnknown);
    
    } catch (BsonInvalidOperationException e) {
      // A BSON type error from any field access is reported as a command error; "ok" is then not
      // set.
      throw new MongoSodaException(e);
    }
    result.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }
}
