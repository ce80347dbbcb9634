package oracle.ml;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import oracle.soda.OracleDocument;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * The delete command will delete documents from the collection.
 * Supported command format.
 * { delete: <collection name>, 
 *   ordered: <true/false>,
 *   deletes : [ <delete1>, <delete2>, ...]
 * }
 * <p>
 * delete ::
 *  { 
 *    q : <query>,
 *    limit: <0/1>
 *  }
 * <p>
 * 
 */
class MongoCmdDelete extends MongoCmd {
  String dbName;
  String collName;
  BsonValue hint;
  List<BsonDocument> documents;

  /**
   * Creates a MongoCmdDelete object.
   * @param ctx the current context.
   */
  public MongoCmdDelete(MongoContext ctx) {
    super(ctx, CmdType.DELETE);
  }
  
  public MongoCmdDelete() {
    super(CmdType.DELETE);
  }

  @Override
  void reset() {
    super.reset();
    dbName = null;
    collName = null;
    documents = null;
    hint = null;
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_DELETE.get());
    bldr.startExample();
    bldr.addArgument(subType.getName(), "<collection name>");
    bldr.addArgument("ordered", "<boolean>", true);
    bldr.addArgument("deletes",  "[<delete>, ...]", false);
    bldr.endExample();
    bldr.addText("\n\nDelete:");
    bldr.startExample();
    bldr.addArgument("q", "{filter specification}", false);
    bldr.addArgument("limit", "<0 or 1>", false);
    bldr.endExample();
  }
  
  @Override
  public MongoCmdDelete copy(MongoContext ctx) {
    return new MongoCmdDelete(ctx);
  }  
  
  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> docseq)
                throws MongoSodaException {
    int numDeleted = 0;

    BsonDocument body = response.initBody();
    this.dbName = dbname;
    setSessionFromMsg(dbname, cmd);
    boolean transaction = false;
    try {
      collName = this.getStringValue(cmd, subType.getName(), true);
      MongoAccessLog.RequestLog writer = ctx.getRequestLog();
      writer.write("db", this.dbName);
      writer.write("coll", this.collName);
      sodaHandler = mgr.getHandler(this.dbName);
      // Outside a client transaction the command ends the handler's transaction: the local one of
      // several deletes, or the one that locking the document of a limit-1 delete opens.
      transaction = !ctx.isInTransaction();
      
      // check possible permissions
      checkPermission(collName, 4L);

      // Do not create collection automatically when delete document.
      if (!sodaHandler.setCollection(collName, subType.getName()))  {
        ctx.clearErrors();
        returnCount(body, 0);
        return;
      }
      //ordered flag indicates if the command need to stop 
      //at any error or not
      boolean ordered = this.getBooleanDefaulted(cmd, "ordered", true);
      documents = this.getDocuments(cmd, "deletes", true);
      // Deletes can come either inline in the command or from the message's document sequence; the
      // inline array takes precedence.
      if (documents == null) {
        documents = docseq;
      }
      if (documents == null) {
        throw this.buildException(MongoMessage.RR_MISSING_ARGUMENT, "deletes", subType.getName());
      } else if (documents.size() == 0) {
        throw this.buildException(MongoMessage.RR_EMPTY_ARGUMENT, "deletes", subType.getName());
      }
      int ndocs = documents.size();
      // Two or more deletes outside a client transaction share one local transaction. It commits
      // after the loop even when some deletes failed, since those were recorded in the response
      // rather than thrown. It rolls back when the command fails as a whole.
      if (!ctx.isInTransaction() &&  ndocs >= 2) {
        sodaHandler.startTransaction();
      }

      sodaHandler.setClientInfo("delete");

      for (int pos = 0; pos < ndocs; pos++) {
        BsonDocument bdoc = documents.get(pos);
        
        BsonDocument filter = this.getDocumentField(bdoc, "q", true);
        hint = bdoc.get("hint");
        // -1 is the default for a missing limit, so a literal limit of -1 is also reported as
        // missing.
        int limit = BsonJsonUtils.getNumAsInt32(bdoc, "limit", -1, true);
        validateCollation(bdoc, subType.getName());

        if (limit == -1) {
          throw this.buildException(MongoMessage.RR_MISSING_ARGUMENT, "limit", "deletes");
        }
        
        boolean removeOne;
        if (limit == 0) {
          removeOne = false;
        } else if (limit == 1) {
          removeOne = true;
        } else {
          throw this.buildException(MongoMessage.RR_INVALID_VALUE, Integer.toString(limit), "limit");
        }

        // A failed delete is recorded here; an ordered batch stops after it, an unordered one
        // goes on to the next delete.
        try {
          numDeleted += runDelete(filter, removeOne, ordered, hint);
        } catch (MongoSodaException mse) {
          if (log.isLoggable(Level.WARNING)) {
            log.warning(mse.getMessage());
          }
          addError(body, pos, mse);
          if (ordered) break;
        }
      } // for
    } catch (BsonInvalidOperationException be){
      if(transaction) sodaHandler.endTransaction(false);
      throw new MongoSodaException(be);
    } catch (MongoSodaException mse) {
      // A refused argument (limit, q) fails the whole command, so the deletes before it go too.
      if(transaction) sodaHandler.endTransaction(false);
      throw mse;
    } finally {
        if (sodaHandler != null) {
          sodaHandler.clearClientInfo();
        }
    }

    if(transaction) sodaHandler.endTransaction(true);
    ctx.clearErrors();

    ctx.logAttr("n", numDeleted);
    returnCount(body, numDeleted);
  }
  
  private int runDelete(BsonDocument filter, boolean removeOne,
                    boolean stopOnError, BsonValue hint) throws MongoSodaException {
    OracleDocument ofilter = null;
    String soid = null;
    // Duality-view and materialized-column collections always delete through a rewritten filter;
    // the key shortcut used below is not taken here.
    if (sodaHandler.isCollectionDualvBasedOrMatColumn()) {
      boolean singleIdKeyFilter = false;
      if (filter != null) {
        if (filter.isEmpty()) {
          // Interpret empty query document as not present.
          filter = null;
        } else if (filter.size() == 1) {
          // Note whether the single entry in the filter is a key.
          if (BsonJsonUtils.extractKey(filter) != null) {
              singleIdKeyFilter = true;
          }
        }
      }

      if (filter != null) {
        filter = ctx.decode(filter);
        FilterRewriteOptions options = new FilterRewriteOptions.Builder().
                                  isDualityView(sodaHandler.isCollectionDualityViewBased()).
                                  dbMajorVersion(sodaHandler.getDbMajorVersion()).
                                  compatible(sodaHandler.getCompatible()).
                                  writer(sodaHandler.getRequestLog()).
                                  build();
        filter = MongoSodaFilter.rewrite(ctx.decode(filter), options);
        ofilter = sodaHandler.convertBsonToDocument(filter, (BsonValue)null, false);
      }

      // A lone key filter is still converted to ofilter above, so this branch is skipped only when
      // a single-key filter yields no ofilter.
      if ((ofilter != null) || !singleIdKeyFilter) {
        // We know there is some search criteria so do a single document delete.
        if (removeOne) {
              BsonDocument oldDoc;
              // For limit 1, lock one matching row first and delete by its key, so exactly that
              // row goes even if several match.
              try (MongoCursorSoda cursor = sodaHandler.lockDocuments(null, ofilter, null,
                                                0L, 1, true, hint)) {
                  if (cursor == null) {
                    throw this.buildException(MongoMessage.RR_OPERATION_FAILED, "lockDocuments", subType.getName());
                  }

                  oldDoc = cursor.next();
                  if (oldDoc != null) {
                      soid = cursor.getLastKey();
                  }
              } catch (IOException ioe) {
                  throw new MongoSodaException(ioe);
              }

              if (oldDoc == null) return 0;  // not locked, nothing to delete
        }
      }

      // Perform the delete.
      return sodaHandler.deleteDocuments(ofilter, soid, hint);
    }

    // Extract the key if present, and see if there is some search criteria.
    if (filter != null) {
      if (filter.isEmpty()) {
        // Interpret empty query document as not present.
        filter = null;
      } else if (filter.size() == 1) {
        // If there is a single key in the filter, get the key.
        soid = BsonJsonUtils.extractKey(filter);
      }             
      // A filter whose only entry is the key deletes by key alone; any other filter shape is
      // searched.
      if (soid != null) {
        // If there is a key, then we don't bother with the search document.
        filter = null;
      }
    }

    if (filter != null) {
       filter = ctx.decode(filter);
      // Get the key from the filter. We may or may not have this.
      BsonValue keyVal = BsonJsonUtils.getKeyFromFilter(filter);
      if (keyVal != null) {
          soid = BsonJsonUtils.getKeyAsString(keyVal);
      }

      // See if we need to create a search document.
      if (!filter.isEmpty()) {
        // Do special rewrites for ID, or _id and value comparison.
        FilterRewriteOptions options = new FilterRewriteOptions.Builder().
                                  idRewrite(true).
                                  dbMajorVersion(sodaHandler.getDbMajorVersion()).
                                  compatible(sodaHandler.getCompatible()).
                                  writer(sodaHandler.getRequestLog()).build();
        filter = MongoSodaFilter.rewrite(ctx.decode(filter), options);
        ofilter = sodaHandler.convertBsonToDocument(filter, (BsonValue)null, false);
      }
    }

    // Deletes directly by key when the key is the only criterion. Otherwise a limit-1 delete locks
    // one match and takes its key. An all-matches delete falls through and uses ofilter and the
    // key, if any, where a null ofilter deletes with no filter.
    if (ofilter == null && soid != null || !removeOne) {
      if (soid != null && ofilter == null) {
        return sodaHandler.deleteDocument(soid);
      }
    } else {
      BsonDocument oldDoc;
      try (MongoCursor cursor = sodaHandler.lockDocuments(soid, ofilter, null,
                                        0L, 1, true, hint)) {
          if (cursor == null) {
            throw this.buildException(MongoMessage.RR_OPERATION_FAILED, "lockDocuments", subType.getName());
          }

          oldDoc = cursor.next();
      } catch (IOException ioe) {
         throw new MongoSodaException(ioe);
      }

      if (oldDoc == null) return 0;  // not locked, nothing to delete
      soid = BsonJsonUtils.extractKey(oldDoc);
    }

    return sodaHandler.deleteDocuments(ofilter, soid, hint);
  }    
}
