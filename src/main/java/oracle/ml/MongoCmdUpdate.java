/*
 * Runs the update command: it reads a list of update statements, checks each one's fields before
 * running any, applies them to a SODA collection and answers with n, nModified and an upserted
 * list. runUpdate sorts each statement into a replacement, an operator update or an aggregation
 * pipeline. Operator updates run in the database as a merge patch when updateToMergePatch yields
 * one, and are otherwise applied in memory and written back; pipelines become one SQL statement.
 * The helpers add to the shared nTotal and upsertIds, which executeCmd reads at the end. Several
 * statements on an existing collection share one local transaction.
 */
package oracle.ml;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleType;
import oracle.json.util.Pair;
import oracle.ml.agg.AbstractSQLStageBuilder;
import oracle.ml.agg.AggregationUpdateBuilder;
import oracle.ml.agg.MongoStageSQL;
import oracle.ml.agg.PipelineStage;
import oracle.soda.OracleDocument;
import oracle.soda.rdbms.impl.OracleDocumentImpl;
import oracle.sql.json.OracleJsonDatum;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.types.ObjectId;

/**
 * Per-command state lives in fields so the private helpers can read the current statement's
 * options and add to the counters; reset clears it between uses of an instance.
 */
class MongoCmdUpdate extends MongoCmd
{
  String dbName;
  String collName;
  boolean doUpsert;
  boolean updateOne;
  /**
   * Set when setCollection reports that the collection does not exist; runUpdate creates the
   * collection on the first upsert and clears this flag, so later statements in the same command
   * see an existing collection.
   */
  boolean newCollection;
  /**
   * Count reported as n: documents matched, replaced or inserted by upsert. executeCmd zeroes it
   * per command and puts it back to its pre-statement value when a statement fails.
   */
  int nTotal;
  Map<String, BsonDocument> arrayFilters;
  List<BsonDocument> documents;
  /**
   * Keys of documents inserted by upsert, in insertion order; executeCmd pairs them by position
   * with the statement indexes it records. The list is also handed to runAggregationUpdate, which
   * appends to it.
   */
  List<BsonValue> upsertIds = new ArrayList<BsonValue>();
  /**
   * Hint of the current statement, or null, passed through to the locking, updating and pipeline
   * calls.
   */
  BsonValue hint;

  public MongoCmdUpdate(MongoContext ctx)
  {
    super(ctx, CmdType.UPDATE);
  }

  public MongoCmdUpdate()
  {
    super(CmdType.UPDATE);
  }

  /**
   * Restores defaults between commands; updateOne starts as true, matching multi defaulting to
   * false.
   */
  @Override
  void reset()
  {
    super.reset();
    dbName = null;
    collName = null;
    doUpsert = false;
    updateOne = true;
    newCollection = false;
    documents = null;
    upsertIds.clear();
    arrayFilters = null;
    nTotal = 0;
    hint = null;
  }

  /**
   * Describes the command's arguments and the shape of each update statement for help output.
   */
  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr)
  {
    bldr.addText(MongoMessage.HLP_UPDATE.get());
    bldr.startExample();
    bldr.addArgument(subType.getName(), "<collection name>");
    bldr.addArgument("ordered", "<boolean>", true);
    bldr.addArgument("updates", "[<update>, ...]", false);
    bldr.endExample();

    bldr.addText("\n\nUpdate:");
    bldr.startExample();
    bldr.addArgument("q", "{filter specification}", false);
    bldr.addArgument("u", "{update specification}", false);
    bldr.addArgument("arrayFilters", "[filters]", false);
    bldr.addArgument("upsert", "<boolean>", true);
    bldr.addArgument("multi", "<boolean>", true);
    bldr.endExample();
  }

  /**
   * Returns a fresh instance bound to ctx; none of this instance's field values are carried over.
   */
  @Override
  public MongoCmdUpdate copy(MongoContext ctx)
  {
    return (new MongoCmdUpdate(ctx));
  }

  /**
   * Runs every statement and fills the reply body. Per-statement failures are recorded with
   * addError and counted in failures, and the loop goes on unless ordered is true. Example: with
   * ordered true and statements 0, 1 and 2 where 1 fails, 0 runs, the error for 1 is recorded and
   * 2 never runs; with ordered false, 2 still runs.
   */
  @Override
  public void executeCmd(String dbname,
                         BsonDocument cmd,
                         List<BsonDocument> data)
    throws MongoSodaException
  {
    int numUpdated = 0;
    int failures = 0;
    nTotal = 0;
    List<BsonInt32> upsertIndex = null;
    BsonDocument body = response.initBody();
    dbName = dbname;

    setSessionFromMsg(dbname, cmd);

    try
    {
      collName = getStringValue(cmd, subType.getName(), true);

      sodaHandler = mgr.getHandler(dbName);
      checkPermission(collName, 8L);

      // A false result means the collection does not exist yet; nothing is created here, so a
      // command without upserts leaves it absent.
      if (!(sodaHandler.setCollection(collName, subType.getName())))
      {
        newCollection = true;
      }

      boolean ordered = getBooleanDefaulted(cmd, "ordered", true);

      // Statements come from the updates array in the command, or else from the separately passed
      // document list; null from both, or an empty list, ends the command before anything runs.
      documents = getDocuments(cmd, "updates", true);

      if (documents == null)
      {
        documents = data;
      }

      if (documents == null)
      {
        throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "updates",
            subType.getName());
      }

      if (documents.size() == 0)
      {
        throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "updates",
            subType.getName());
      }

      int ndocs = documents.size();

      MongoAccessLog.RequestLog writer = ctx.getRequestLog();

      writer.write("db", dbName);
      writer.write("coll", collName);
      writer.write("count", ndocs);

      // Reads collation and the q, u, upsert and multi fields of every statement up front, so a
      // statement these getters reject fails the whole command before any statement has run.
      for (BsonDocument doc : documents)
      {
        validateCollation(doc, subType.getName());

        getDocumentField(doc, "q", true, true);
        getDocumentOrArrayField(doc, "u", true, true);
        getBooleanDefaulted(doc, "upsert", false);
        getBooleanDefaulted(doc, "multi", false);
      }

      // One local transaction spans the statements only when the client has none open, the
      // collection already exists and there is more than one statement; a single statement, or one
      // against a missing collection, runs without it.
      if (ctx.isInTransaction() == false
          && newCollection == false
          && ndocs > 1)
      {
        sodaHandler.startTransaction();
      }

      for (int pos = 0; pos < ndocs; ++pos)
      {
        BsonDocument bdoc = documents.get(pos);
        int errCode = 0;
        // A statement that fails counts nothing toward n.
        int nBefore = nTotal;

        // With ordered true, the first failure stops the remaining statements, which then have no
        // entry of any kind in the reply.
        if (ordered && failures > 0)
        {
          break;
        }

        BsonDocument filter;
        BsonValue update;

        try
        {
          filter = getDocumentField(bdoc, "q", true, true);
          update = getDocumentOrArrayField(bdoc, "u", true, true);
          hint = bdoc.get("hint");

          // Cleared per statement so array filters of an earlier statement never apply to a later
          // one.
          arrayFilters = null;

          BsonArray afilters =
              getArrayField(bdoc, "arrayFilters", false, true);

          if (afilters != null)
          {
            arrayFilters = MongoCmdDml.getArrayFilters(afilters,
                                                       subType.getName());
          }

          doUpsert = getBooleanDefaulted(bdoc, "upsert", false);
          // multi false means one document, so updateOne is its negation.
          updateOne = !(getBooleanDefaulted(bdoc, "multi", false));
        }
        catch (BsonInvalidOperationException e)
        {
          // A BSON type error in one statement is reported at its position and the loop continues,
          // subject to the ordered check above.
          MongoSodaException me =
            new MongoSodaException(MongoMessage.RR_BSON_ERROR.get());

          me.initCause(e);

          addError(body, pos, me);
          ++failures;

          ctx.putError(new MongoSodaException(e.getMessage(), errCode));

          continue;
        }

        if (filter == null && update == null)
        {
          continue;
        }

        try
        {
          // upsertIds grows only when this statement inserted, so comparing sizes before and after
          // tells whether to record pos.
          int upsertSize = upsertIds.size();

          // A document u is a replacement or an operator update; an array u is an aggregation
          // pipeline.
          if (update.isDocument())
          {
            numUpdated += runUpdate(filter, update.asDocument(), null,
                                    doUpsert, updateOne, hint);
          }
          else
          {
            numUpdated += runUpdate(filter, null, update.asArray(),
                                    doUpsert, updateOne, hint);
          }

          // Example: statements 0, 1 and 2 where only 1 upserts leave upsertIndex as [1] and one
          // key in upsertIds, giving upserted [{index: 1, _id: key}].
          if (upsertSize < upsertIds.size())
          {
            if (upsertIndex == null)
            {
              upsertIndex = new ArrayList<BsonInt32>();
            }

            upsertIndex.add(new BsonInt32(pos));
          }
        }
        catch (MongoSodaException e)
        {
          if (log.isLoggable(Level.WARNING))
          {
            log.warning(e.getMessage());
          }

          addError(body, pos, e);
          ++failures;
          nTotal = nBefore;

          ctx.putError(e);
        }
        finally
        {
          // runUpdate tags the handler with replace or update client info; the tag is cleared
          // after every statement, failed or not.
          if (sodaHandler != null)
          {
            sodaHandler.clearClientInfo();
          }
        }
      }
    }
    catch (BsonInvalidOperationException e)
    {
      // Terminate transaction
      if (ctx.isInTransaction() == false)
      {
        // Rolls back with endTransaction(false) unless a client transaction is open, which stays
        // in the client's hands; the partial nModified is put in the body before the exception is
        // rethrown.
        sodaHandler.endTransaction(false);
      }

      body.put("nModified", new BsonInt32(numUpdated));
      throw (new MongoSodaException(e));
    }
    catch (MongoSodaException e)
    {
      // A refused statement fails the whole command, so the statements before it go too.
      if (ctx.isInTransaction() == false && sodaHandler != null)
      {
        sodaHandler.endTransaction(false);
      }

      throw e;
    }

    // Reached after every statement ran or was skipped, even with recorded failures, so outside a
    // client transaction the statements that succeeded are kept by endTransaction(true).
    if (ctx.isInTransaction() == false)
    {
      sodaHandler.endTransaction(true);
    }

    int uSize = upsertIds.size();

    // n counts matched or inserted documents and nModified counts changed ones, so an upsert
    // raises n but not nModified.
    body.put("n", new BsonInt32(nTotal));
    body.put("nModified", new BsonInt32(numUpdated));

    ctx.logAttr("nModified", numUpdated);

    BsonArray array = (uSize > 0) ? (new BsonArray()) : null;

    // upsertIndex is non-null whenever uSize is positive because both grow together in the loop;
    // pairing by position holds while each statement adds at most one key.
    for (int idx = 0; idx < uSize; ++idx)
    {
      BsonDocument iDoc = new BsonDocument();

      iDoc.put("index", upsertIndex.get(idx));
      iDoc.put("_id", upsertIds.get(idx));

      array.add(iDoc);
    }

    if (array != null)
    {
      body.put("upserted", array);
      ctx.logAttr("nUpsert", array.size());
    }

    ctx.logAttr("nError", failures);

    body.put("ok", MongoContext.BSON_ONE);
  }

  /**
   * Writes back documents changed in memory by a multi update and returns the summed replace
   * counts. When isCollectionDualvBasedOrMatColumn is true the key comes from docKeys at the same
   * index, which the caller fills only in that case; otherwise the key is taken from each
   * document's own _id. skipCommit is forwarded so the caller can commit once after all batches.
   */
  long replaceDocs(ArrayList<BsonDocument> updatedDocs,
                   ArrayList<String> docKeys,
                   boolean skipCommit)
    throws MongoSodaException
  {
    long count = 0L;

    for (int i = 0; i < updatedDocs.size(); i++)
    {
      BsonDocument udoc = updatedDocs.get(i);

      if (sodaHandler.isCollectionDualvBasedOrMatColumn())
      {
        OracleDocument doc =
          sodaHandler.convertBsonToDocument(udoc, (BsonValue) null, false);

        count += sodaHandler.replaceDocument(docKeys.get(i), doc, false,
                                             skipCommit);
      }
      else
      {
        BsonValue oldKey = BsonJsonUtils.getKeyValue(udoc, false);
        OracleDocument doc = sodaHandler.convertBsonToDocument(udoc,
                                                               oldKey,
                                                               false);

        String soid = (oldKey == null)
                                      ? null
                                      : BsonJsonUtils.getKeyAsString(oldKey);

        count += sodaHandler.replaceDocument(soid, doc, false, skipCommit);
      }
    }

    return (count);
  }

  /**
   * Compiles the pipeline into one SQL statement, binds its values and runs it, returning the
   * affected count and, when asked for, the resulting document. With a seed in newDoc, the seed is
   * bound as the first JSON parameter. Commits through doCommit only after the statement succeeds;
   * the busy flag is cleared either way.
   */
  static Pair<Integer, BsonDocument> runAggregationUpdate(
      AggregationUpdateOptions options)
        throws MongoSodaException
  {
    BsonArray pipeline = options.getPipeline();
    MongoSodaHandler sodaHandler = options.getSodaHandler();
    BsonDocument newDoc = options.getNewDoc();
    List<BsonValue> upsertIds = options.getUpsertIds();
    boolean returnDocOld = options.isReturnDocOld();
    boolean returnDocNew = options.isReturnDocNew();
    Pair<Integer, BsonDocument> pair = null;
    PipelineStage result = null;
    final int length = pipeline.size();

    // Each stage is created with the previous one as its input, so result ends as the last stage
    // linked back to the first.
    for (int idx = 0; idx < length; ++idx)
    {
      final BsonDocument stage = PipelineStage.getStage(pipeline, idx);
      final BsonValue hint = stage.get("hint");
      final String sname = stage.getFirstKey();
      final BsonValue stageVal = stage.get(sname);

      result = PipelineStage.createStage(sname, stageVal, result, hint);
    }

    // Conversion to SQL happens before the write check and busy flag, so a stage the builder
    // cannot add fails before the handler is marked busy.
    final MongoStageSQL pipelineStage = pushStagesToDatabase(result, options);

    // Check for write ability
    sodaHandler.checkWrite("aggregation update");

    // Mark the handler busy while the statement runs
    sodaHandler.setBusy(true);

    // The prepared statement is closed by try-with-resources; an SQLException from preparing,
    // binding or running becomes a MongoSodaException.
    try (OraclePreparedStatement stmt =
        (OraclePreparedStatement) sodaHandler.getConnection()
                                             .prepareStatement(
                                                 pipelineStage.getSql()))
    {
      final List<List<AbstractSQLStageBuilder.StatementBinder>> binders =
          pipelineStage.getBindValues();

      int index = 0;

      // Only the first list of binders is used. Each bind call receives the last parameter index
      // used and returns the new last one, so binders fill consecutive positions after the
      // optional seed.
      if (binders != null)
      {
        final List<AbstractSQLStageBuilder.StatementBinder> binds =
            binders.get(0);

        // The seed takes parameter 1 as OSON bytes typed JSON, and index becomes 1 so the binders
        // start at 2.
        if (newDoc != null)
        {
          final OracleDocument myDoc =
              sodaHandler.bsonToOsonDocument(newDoc, (String) null, false);

          final byte[] content =
            ((OracleDocumentImpl) myDoc).getBinaryContentAsByteArray();

          stmt.setObject(1, content, OracleType.JSON);
          index = 1;
        }

        for (final AbstractSQLStageBuilder.StatementBinder values : binds)
        {
          index = values.bind(stmt, index, sodaHandler);
        }
      }

      if (options.isInsertWorkaround())
      {
        // The query returns the new document, which is then inserted here;
        // its key is recorded as upserted unless a document is returned.
        try (ResultSet res = stmt.executeQuery())
        {
          // Only the first row is read; its JSON is inserted as a new document and converted back
          // to BSON to find its key.
          if (res != null)
          {
            res.next();

            final OracleJsonDatum d =
                    res.getObject(1, OracleJsonDatum.class);

            if (d != null)
            {
              final byte[] arr = d.shareBytes();

              // Insert document
              sodaHandler.putDocument(sodaHandler.createBinDocument(null,
                                                                    arr));

              final BsonDocument bDoc =
                sodaHandler.osonDocumentToBson(arr, null, false);

              final BsonValue oldKey =
                BsonJsonUtils.getKeyValue(bDoc,
                                          sodaHandler.isCollectionDualvBasedOrMatColumn());

              if (oldKey != null && !returnDocOld && !returnDocNew)
              {
                upsertIds.add(oldKey);
              }

              pair = new Pair<Integer, BsonDocument>(1, bDoc);
            }
          }
        }
      }
      else
      {
        // The changed document is returned only when it is needed, as the upsert id or as the
        // requested new document. 2016 is the type number of OracleType.JSON.
        if (newDoc != null || returnDocNew)
        {
          // The return parameter follows the last bound value: with a seed and two single-value
          // binders index is 3, so position 4 is registered.
          stmt.registerReturnParameter(index + 1, 2016);
        }

        final int count = stmt.executeUpdate();

        // A zero count, or a caller that needs no document, yields the count with a null document.
        if (count > 0 && (newDoc != null || returnDocNew))
        {
          try (ResultSet retRes = stmt.getReturnResultSet())
          {
            retRes.next();

            final OracleJsonDatum d =
                    retRes.getObject(1, OracleJsonDatum.class);

            if (d != null)
            {
              final byte[] arr = d.shareBytes();
              final BsonDocument bDoc =
                sodaHandler.osonDocumentToBson(arr, null, false);

              final BsonValue oldKey =
                BsonJsonUtils.getKeyValue(bDoc,
                                          sodaHandler.isCollectionDualvBasedOrMatColumn());

              // The null check matters because runUpdate's first pipeline run passes no list,
              // while its retry for an upsert passes upsertIds.
              if (oldKey != null
                  && !returnDocOld
                  && !returnDocNew
                  && upsertIds != null)
              {
                upsertIds.add(oldKey);
              }

              pair = new Pair<Integer, BsonDocument>(count, bDoc);
            }
          }
        }
        else
        {
          pair = new Pair<Integer, BsonDocument>(count, null);
        }
      }
    }
    catch (SQLException e)
    {
      throw MongoSodaException.fromSqlException(e);
    }
    finally
    {
      // Reset busy flag
      sodaHandler.clearBusy();
    }

    // A thrown exception leaves the method before this line, so a failed statement is never
    // committed here.
    sodaHandler.doCommit();

    return (pair);
  }

  /**
   * Feeds the stage chain to AggregationUpdateBuilder in stack order on top of a statement over
   * collName, failing with the builder's reason at the first stage it cannot add.
   */
  private static MongoStageSQL
  pushStagesToDatabase(PipelineStage lastStage,
                       AggregationUpdateOptions options)
    throws MongoSodaException
  {
    final Stack<PipelineStage> stages = PipelineStage.stagesToStack(lastStage);

    final AggregationUpdateBuilder builder =
      new AggregationUpdateBuilder(options.getSodaHandler(), null, true,
                                   options);

    builder.setInitialStatement(options.getCollName());

    while (!stages.empty())
    {
      // The stage is popped only after it was added successfully; on failure the exception leaves
      // the rest of the stack unused.
      final PipelineStage stage = stages.peek();
      final AbstractSQLStageBuilder.AddStageResult result =
          builder.addStage(stage);

      if (!result.success())
      {
        throw new MongoSodaException(result.getFailureReason());
      }

      stages.pop();
    }

    // Without a seed the statement updates existing rows, so the filter and any ordering are
    // appended; with a seed, runUpdate has already built newDoc from the filter.
    if (options.getNewDoc() == null)
    {
      builder.appendWithClauseSelectAndSet(builder.getQueryCount());
      builder.appendWhereAndOrderBy(options.getFilter(), 0);
    }

    return (builder.build());
  }

  /**
   * Applies one statement and returns how many documents it changed, adding matched and inserted
   * documents to nTotal and inserted keys to upsertIds. Paths are tried in this order: the fast
   * path by key, creation of a missing collection, pipelines, a single-document update and finally
   * a multi update.
   */
  private int runUpdate(BsonDocument filter, BsonDocument update,
                        BsonArray aggUpdate,
                        boolean doUpsert, boolean updateOne, BsonValue hint)
    throws MongoSodaException
{
    // Pipelines need a collection for which isNativeCollectionTableOrDualv(true) holds; this is
    // checked before permissions or collection creation.
    if (aggUpdate != null && !sodaHandler.isNativeCollectionTableOrDualv(true))
    {
      throw buildException(MongoMessage.RR_UNSUPPORTED_COLL);
    }

    boolean replace;

    if (aggUpdate != null)
    {
      replace = false;
    }
    else
    {
      // u with no operator key first is a replacement: {a: 1} and {} replace, {$set: {a: 1}}
      // updates. Only the first key is checked.
      replace = ((update.isEmpty())
                                   ? true
                                   : !(update.getFirstKey().startsWith("$")));
    }

    // The tag set here stays on the handler until executeCmd clears it after the statement.
    if (replace)
    {
      sodaHandler.setClientInfo("replace");
    }
    else
    {
      sodaHandler.setClientInfo("update");
    }

    OracleDocument ofilter = null;
    BsonDocument newDoc = null;
    BsonDocument mergePatch = null;
    BsonValue oldKey = null;
    String soid = null;
    boolean bypassIdReplaceError = false;

    // A missing collection has nothing to match, so without upsert the statement changes nothing;
    // with upsert a further permission is checked before the collection is created below.
    if (newCollection)
    {
      if (!doUpsert)
      {
        return (0);
      }

      checkPermission(collName, 1024L);
    }

    // Called before any path below reads or writes, with the statement's upsert flag and array
    // filters.
    sodaHandler.disallowUnsupportedDualityViewOptions(doUpsert, arrayFilters);

    if (replace)
    {
      // A replacement document can replace only one document, so multi true is refused.
      if (!updateOne)
      {
        throw buildException(MongoMessage.RR_ARG_COMBINATION,
            subType.getName(), "multi", "replace");
      }

      MongoCmdDml.checkReplaceUpdate(update);
    }
    else
    {
      if (aggUpdate == null)
      {
        // When updateToMergePatch gives a result, the operators run in the database as a merge
        // patch; when mergePatch stays null they are applied in memory through OperatorUpdate.
        mergePatch =
          MongoCmdDml.updateToMergePatch(ctx, update,
                                         sodaHandler.isCollectionDualvBasedOrNative());
      }

      // Seed built from the filter, used as the inserted document when an upsert finds no match.
      newDoc = MongoCmdDml.filterToUpsertDoc(filter);
    }

    BsonDocument oldFilter = null;
    BsonDocument newFilter = null;

    if (filter != null)
    {
      // oldFilter keeps the decoded filter whole because getKeyFromFilter below changes filter;
      // the upsert paths and the pipeline use that full copy.
      filter = ctx.decode(filter);
      oldFilter = filter.clone();

      if (!sodaHandler.isCollectionDualvBasedOrMatColumn())
      {
        // The key lookup is expected to remove the _id term from the filter. If nothing else
        // remains, the statement targets one document by key and takes the fast paths below,
        // unless u is a pipeline.
        oldKey = BsonJsonUtils.getKeyFromFilter(filter);

        if (oldKey != null)
        {
          soid = BsonJsonUtils.getKeyAsString(oldKey);
        }

        if (oldKey != null && filter.isEmpty() && newCollection == false && aggUpdate == null)
        {
          if (replace)
          {
            return (doReplace(update, doUpsert, oldKey, null));
          }

          // With a merge patch, a key that matches nothing under upsert falls back to inserting
          // the seed through localUpdate.
          if (mergePatch != null)
          {
            int n = doUpdate(mergePatch, oldKey);

            if (n == 0 && doUpsert)
            {
              return (localUpdate(newDoc, update, oldFilter, arrayFilters,
                  true, null));
            }

            return (n);
          }

          // Neither replacement nor merge patch: the document is locked by key, decoded and
          // updated in memory, or the seed is inserted for an upsert.
          OracleDocument docval = sodaHandler.lockDocument(soid);

          if (docval != null)
          {
            BsonDocument oldDoc =
                sodaHandler.convertDocumentToBson(docval, soid, false);

            oldDoc = ctx.decode(oldDoc);

            return (localUpdate(oldDoc, update, oldFilter, arrayFilters,
                false, null));
          }

          if (doUpsert)
          {
            return (localUpdate(newDoc, update, oldFilter, arrayFilters, true,
                null));
          }

          return (0);
        }
      }
      else
      {
        // Works on a copy so filter keeps its _id term for the rewrite below; the copy only tells
        // whether the filter is _id alone.
        BsonDocument filterCopy = filter.clone();

        BsonValue oldKeyCopy =
          BsonJsonUtils.getKeyFromFilter(filterCopy);

        if (oldKeyCopy != null && filterCopy.isEmpty() && newCollection == false)
        {
          // A replacement that targets one document by _id alone may then carry _id without the
          // RR_MODIFY_ID error further down.
          bypassIdReplaceError = true;
        }
      }

      FilterRewriteOptions options;

      // The _id rewrite is off when isCollectionDualvBasedOrMatColumn is true, matching the branch
      // above where no key was extracted.
      options = new FilterRewriteOptions.Builder()
          .idRewrite(!(sodaHandler.isCollectionDualvBasedOrMatColumn()))
          .isDualityView(sodaHandler.isCollectionDualityViewBased())
          .dbMajorVersion(sodaHandler.getDbMajorVersion())
          .compatible(sodaHandler.getCompatible())
          .writer(sodaHandler.getRequestLog())
          .build();

      // A pipeline update selects by its whole filter, _id included.
      newFilter = MongoSodaFilter.rewrite(aggUpdate == null ? filter : oldFilter, options);
      // ofilter stays null when the statement has no filter; the lock and update calls below
      // select by it.
      ofilter =
        sodaHandler.bsonToOsonDocument(newFilter, (String) null, false);
    }

    if (newCollection)
    {
      // Creating the collection is refused inside a client transaction.
      if (ctx.isInTransaction())
      {
        throw MongoSodaException
            .buildException(MongoMessage.RR_TRANSACTION_ERROR,
                "Create collection not supported in transaction");
      }

      if (sodaHandler.createCollection(collName, null) == null)
      {
        throw buildException(MongoMessage.RR_OPERATION_FAILED,
            "createCollection");
      }

      // Cleared so later statements of the same command treat the collection as existing.
      newCollection = false;

      // Every path in this block returns 0, since inserted documents count toward n but not
      // nModified.
      if (replace)
      {
        return (doInsert(update, oldKey, doUpsert));
      }

      if (aggUpdate != null)
      {
        if (doUpsert)
        {
          final AggregationUpdateOptions aggOptions =
              new AggregationUpdateOptions.Builder().filter(newFilter)
                                                    .pipeline(aggUpdate)
                                                    .sodaHandler(sodaHandler)
                                                    .collName(collName)
                                                    .newDoc(newDoc)
                                                    .ctx(ctx)
                                                    .upsertIds(upsertIds)
                                                    .updateOne(false)
                                                    .returnDocOld(false)
                                                    .returnDocNew(false)
                                                    .hint(hint)
                                                    .build();

          MongoCmdUpdate.runAggregationUpdate(aggOptions);
        }

        return (0);
      }

      localUpdate(newDoc, update, oldFilter, arrayFilters, true, null);

      return (0);
    }

    // The first run updates matching documents with no seed and no key list.
    if (aggUpdate != null)
    {
      final AggregationUpdateOptions.Builder builder =
          new AggregationUpdateOptions.Builder().filter(newFilter)
                                                .pipeline(aggUpdate)
                                                .sodaHandler(sodaHandler)
                                                .collName(collName)
                                                .newDoc(null)
                                                .ctx(ctx)
                                                .upsertIds(null)
                                                .updateOne(updateOne)
                                                .returnDocOld(false)
                                                .returnDocNew(false)
                                                .hint(hint);

      final int num =
          MongoCmdUpdate.runAggregationUpdate(builder.build()).getFirst();

      // Nothing matched and upsert is set: the pipeline runs again with newDoc as seed and
      // upsertIds to receive the inserted key, and 0 is returned because an insert modifies
      // nothing.
      if (num == 0 && doUpsert)
      {
        builder.updateOne(false).newDoc(newDoc).upsertIds(upsertIds);
        MongoCmdUpdate.runAggregationUpdate(builder.build()).getFirst();

        return (0);
      }

      nTotal += num;

      return (num);
    }

    // Locks at most one matching document, by key when one was extracted, updates it by the path
    // that fits, or inserts when nothing matched and upsert is set.
    if (updateOne)
    {
      BsonDocument oldDoc;

      // mergePatch is set only for operator updates, so the sixth argument is true exactly when a
      // merge patch will be applied.
      try (MongoCursorSoda cursor = (mergePatch != null
                                     && (!replace
                                         || !sodaHandler.isCollectionDualvBasedOrMatColumn())
                                                                                             ? sodaHandler.lockDocuments(soid, ofilter,
                                                                                                              null, 0L, 1, true, hint)
                                                                                             : sodaHandler.lockDocuments(soid, ofilter,
                                                                                                              null, 0L,
                                                                                                              1, false, hint)))
      {
        if (cursor == null)
        {
          throw buildException(MongoMessage.RR_OPERATION_FAILED,
              "lockDocuments");
        }

        // soid becomes the cursor's key for the locked document; the update calls below use it
        // when isCollectionDualvBasedOrMatColumn is true.
        oldDoc = cursor.next();

        if (oldDoc != null)
        {
          soid = cursor.getLastKey();
        }
      }
      catch (IOException e)
      {
        throw new MongoSodaException(e);
      }

      int num = 0;

      // oldKey now comes from the locked document, replacing any key taken from the filter; it is
      // null when nothing matched, which skips the update block.
      oldKey =
          (oldDoc == null)
                           ? null
                           : BsonJsonUtils.getKeyValue(oldDoc,
                                                       sodaHandler.isCollectionDualvBasedOrMatColumn());

      if (oldKey != null)
      {
        if (replace)
        {
          // A replacement body carrying _id is refused unless the filter was _id alone or
          // isCollectionDualvBasedOrNative is true.
          if (!bypassIdReplaceError
              && !(sodaHandler.isCollectionDualvBasedOrNative())
              && update.containsKey("_id"))
          {
            throw buildException(MongoMessage.RR_MODIFY_ID);
          }

          if (sodaHandler.isCollectionDualvBasedOrMatColumn())
          {
            num += doReplace(update, doUpsert, oldKey, soid);
          }
          else
          {
            num += doReplace(update, doUpsert, oldKey, null);
          }
        }
        else
        {
          if (mergePatch != null)
          {
            if (sodaHandler.isCollectionDualvBasedOrMatColumn())
            {
              num += doUpdate(mergePatch, soid);
            }
            else
            {
              num += doUpdate(mergePatch, oldKey);
            }
          }
          else
          {
            if (oldDoc != null)
            {
              oldDoc = ctx.decode(oldDoc);

              if (sodaHandler.isCollectionDualvBasedOrMatColumn())
              {
                num += localUpdate(oldDoc, update, filter, arrayFilters,
                                   false, soid, true);
              }
              else
              {
                num += localUpdate(oldDoc, update, filter, arrayFilters,
                    false, null);
              }
            }
          }
        }
      }

      // Only a statement that found nothing inserts; a locked document left unchanged does not
      // lead to an upsert.
      if (doUpsert && oldDoc == null)
      {
        if (replace)
        {
          // A filter _id that differs from the body's _id is refused; when only the filter has
          // _id, it becomes the inserted key. Example: q {_id: 5} with u {a: 1} inserts under key
          // 5.
          if (oldFilter.containsKey("_id"))
          {
            if (update.containsKey("_id"))
            {
              BsonValue filterId = oldFilter.get("_id");
              BsonValue updateId = update.get("_id");

              if (filterId != null
                  && updateId != null
                  && !filterId.equals(updateId))
              {
                throw buildException(MongoMessage.RR_MODIFY_ID);
              }
            }
            else
            {
              oldKey = oldFilter.get("_id");
            }
          }

          num = num + doInsert(update, oldKey, true);
        }
        else
        {
          num =
              num
                  + localUpdate(newDoc, update, filter, arrayFilters, true,
                      null);
        }
      }

      return (num);
    }

    // Multi update; comparing nTotal with nBefore afterwards tells whether anything matched, which
    // decides the upsert at the end.
    long count = 0;
    int nBefore = nTotal;

    if (newCollection == false)
    {
      if (mergePatch != null)
      {
        OracleDocument odoc = sodaHandler.convertBsonToDocument(mergePatch,
                                                                (String)
                                                                  null,
                                                                true);

        // The merge patch goes to every match in one call, with -1 where the single path locks 1;
        // the returned count feeds both n and nModified.
        count = sodaHandler.updateDocuments(ofilter, odoc, -1, hint, soid);
        nTotal += count;
      }
      else
      {
        // Otherwise each match is locked, updated in memory and written back in batches.
        MongoCmdDml.OperatorUpdate updateOp =
            new MongoCmdDml.OperatorUpdate(update, arrayFilters, filter,
                                           false, ctx);

        try (MongoCursorSoda cursor =
            sodaHandler.lockDocuments(soid, ofilter, null, 0L, -1, false, hint))
        {
          int batchSize = ctx.getConfiguration().getUpdateBatchSize();
          ArrayList<BsonDocument> updatedDocs = new ArrayList<>();
          ArrayList<String> docKeys = new ArrayList<>();
          boolean updated = false;

          while (cursor.hasNext())
          {
            // Every match counts toward n, changed or not; only changed documents are written
            // back.
            ++nTotal;

            BsonDocument oldDoc = cursor.next();

            // A document the operators fail on fails the statement, as in a single update.
            oldDoc = ctx.decode(oldDoc);

            updated = updateOp.runUpdate(oldDoc, false,
                sodaHandler.isCollectionDualvBasedOrNative());

            if (updated)
            {
              updatedDocs.add(oldDoc);

              if (sodaHandler.isCollectionDualvBasedOrMatColumn())
              {
                docKeys.add(cursor.getLastKey());
              }
            }

            // Flushes a full batch only when more documents follow, leaving the last one to the
            // flush after the loop. Example: batch size 100 with 250 changed documents writes 100,
            // 100 and then 50.
            if (updatedDocs.size() == batchSize && cursor.hasNext())
            {
              count += replaceDocs(updatedDocs, docKeys, true);
              updatedDocs.clear();

              if (sodaHandler.isCollectionDualvBasedOrMatColumn())
              {
                docKeys.clear();
              }
            }
          }

          if (updatedDocs.size() > 0)
          {
            count += replaceDocs(updatedDocs, docKeys, true);
          }
        }
        catch (IOException io)
        {
          // With neither a client nor a handler transaction open, doCommit(true) is called before
          // the error is rethrown.
          if (ctx.isInTransaction() == false
              && sodaHandler.inTransaction() == false)
          {
            sodaHandler.doCommit(true);
          }

          throw new MongoSodaException(io);
        }
        catch (Exception e)
        {
          if (ctx.isInTransaction() == false
              && sodaHandler.inTransaction() == false)
          {
            sodaHandler.doCommit(true);
          }

          throw e;
        }

        // Batches were written with skipCommit, so this one doCommit(false) covers them all when
        // no transaction is open.
        if (ctx.isInTransaction() == false && sodaHandler.inTransaction() == false)
        {
          sodaHandler.doCommit(false);
        }
      }
    }

    // For a multi update, an upsert happens only when nothing matched.
    if (doUpsert && nTotal == nBefore)
    {
      return (localUpdate(newDoc, update, filter, arrayFilters, true, null));
    }

    return ((int) count);
  }

  /**
   * Converts the key to its string form, or leaves null, and defers to the string overload.
   */
  private int doUpdate(BsonDocument update, BsonValue oldKey)
    throws MongoSodaException
  {
    String soid = null;

    if (oldKey != null)
    {
      soid = BsonJsonUtils.getKeyAsString(oldKey);
    }

    return (doUpdate(update, soid));
  }

  /**
   * Applies a merge patch to the one document with key soid; returns 1, also added to nTotal, only
   * when updateDocument returns true.
   */
  private int doUpdate(BsonDocument update, String soid)
    throws MongoSodaException
  {
    OracleDocument odoc = sodaHandler.convertBsonToDocument(update, (BsonValue)
                                                              null, false);

    int n = sodaHandler.updateDocument(soid, odoc) ? 1 : 0;

    nTotal += n;

    return (n);
  }

  /**
   * Replaces the document keyed by soid, or by oldKey's string when soid is null. When nothing was
   * replaced and upsert is set, it repeats the call with the upsert flag and records oldKey,
   * returning 0 because an insert modifies nothing.
   */
  private int doReplace(BsonDocument update, boolean doUpsert,
                         BsonValue oldKey, String soid)
    throws MongoSodaException
  {
    OracleDocument doc = sodaHandler.convertBsonToDocument(update, oldKey,
                                                           false);

    if (soid == null)
    {
      soid = (oldKey == null) ? null : BsonJsonUtils.getKeyAsString(oldKey);
    }

    int count = sodaHandler.replaceDocument(soid, doc, false);

    if (count == 0 && doUpsert)
    {
      sodaHandler.replaceDocument(soid, doc, true);

      upsertIds.add(oldKey);
      count = 0;
    }

    ++nTotal;

    return (count);
  }

  /**
   * Inserts a replacement document for an upsert and returns 0. The recorded key is oldKey when
   * given; otherwise, when isCollectionDualvBasedOrMatColumn is true, it is read back from the
   * stored document, and elsewhere it is derived from the returned soid.
   */
  private int doInsert(BsonDocument update,
                        BsonValue oldKey,
                        boolean doUpsert)
    throws MongoSodaException
  {
    OracleDocument doc;

    // The third conversion flag is false for upserts when isCollectionDualvBasedOrMatColumn is
    // true; elsewhere it is true exactly when a key is given.
    if (sodaHandler.isCollectionDualvBasedOrMatColumn() && doUpsert)
    {
      doc = sodaHandler.convertBsonToDocument(update, oldKey, false);
    }
    else
    {
      doc = sodaHandler.convertBsonToDocument(update, oldKey, (oldKey
          != null));
    }

    String soid = sodaHandler.putDocument(doc);

    if (oldKey != null)
    {
      upsertIds.add(oldKey);
    }
    else if (sodaHandler.isCollectionDualvBasedOrMatColumn())
    {
      BsonDocument bDoc =
        sodaHandler.convertDocumentToBson(sodaHandler.getDocument(soid,
                                                                  null),
                                          null, false);

      oldKey = BsonJsonUtils.getKeyValue(bDoc,
                                         sodaHandler.isCollectionDualvBasedOrMatColumn());

      if (oldKey != null)
      {
        upsertIds.add(oldKey);
      }
    }
    else
    {
      addUpsertId(soid);
    }

    ++nTotal;

    return (0);
  }

  /**
   * Same as the overload below with dualityView false.
   */
  private int localUpdate(BsonDocument newDoc, BsonDocument update,
                           BsonDocument filter, Map<String, BsonDocument> arrFilter,
                           boolean upsert, String soid)
    throws MongoSodaException
  {
    return (localUpdate(newDoc, update, filter, arrFilter, upsert,
        soid, false));
  }

  /**
   * Applies the operator update to newDoc in memory, then inserts it for an upsert or writes it
   * back over its key. Returns 1 for a changed existing document and 0 otherwise; nTotal rises by
   * one either way, so a match left unchanged counts in n but not nModified.
   */
  private int localUpdate(BsonDocument newDoc, BsonDocument update,
                           BsonDocument filter,
                           Map<String, BsonDocument> arrFilter,
                           boolean upsert, String soid,
                           boolean dualityView)
    throws MongoSodaException
  {
    // Read before the operators run, so the write-back targets the key the document had when
    // loaded.
    BsonValue oldKey = BsonJsonUtils.getKeyValue(newDoc, dualityView);

    ++nTotal;

    MongoCmdDml.OperatorUpdate updateOp =
        new MongoCmdDml.OperatorUpdate(update, arrFilter, filter,
                                       upsert, ctx);

    boolean updated = updateOp.runUpdate(newDoc, upsert,
        sodaHandler.isCollectionDualvBasedOrNative());

    if (!updated && !upsert)
    {
      return (0);
    }

    // An upsert whose seed and operators gave no _id gets a fresh ObjectId.
    if (upsert && !(newDoc.containsKey("_id")))
    {
      newDoc.put("_id", new BsonObjectId(new ObjectId()));
    }

    // The third flag is true only for a write-back of a document that had no key.
    OracleDocument insDoc = sodaHandler.convertBsonToDocument(newDoc, oldKey,
                                                              !(upsert)
                                                                       &&
                                                               (oldKey
                                                                   == null));

    if (upsert)
    {
      if (sodaHandler.isCollectionDualvBasedOrMatColumn()
          && newDoc.containsKey("_id")
          && newDoc.get("_id").getBsonType() == BsonType.ARRAY)
      {
        throw buildException(MongoMessage.RR_INVALID_ID_TYPE);
      }

      soid = sodaHandler.putDocument(insDoc);

      if (sodaHandler.isCollectionDualvBasedOrMatColumn())
      {
        BsonDocument bDoc =
          sodaHandler.convertDocumentToBson(sodaHandler.getDocument(soid,
                                                                    null),
                                            null, false);

        oldKey = BsonJsonUtils.getKeyValue(bDoc,
                                           sodaHandler.isCollectionDualvBasedOrMatColumn());

        if (oldKey != null)
        {
          upsertIds.add(oldKey);
        }
      }
      else
      {
        addUpsertId(soid);
      }
    }
    else
    {
      // soid is passed by the caller when isCollectionDualvBasedOrMatColumn is true; otherwise the
      // key string comes from oldKey.
      sodaHandler.replaceDocument((soid != null) ? soid
                                                 : BsonJsonUtils.getKeyAsString(oldKey),
                                  insDoc, false);
    }

    return ((upsert == true) ? 0 : 1);
  }

  /**
   * Turns a stored key string into an upsert id: a string ObjectId.isValid accepts becomes an
   * ObjectId, anything else such as abc stays a string, and null adds nothing.
   */
  private void addUpsertId(String soid)
  {
    if (soid == null)
    {
      return;
    }

    BsonValue newId;

    if (ObjectId.isValid(soid))
    {
      newId = new BsonObjectId(new ObjectId(soid));
    }
    else
    {
      newId = new BsonString(soid);
    }

    upsertIds.add(newId);
  }
}
