/*
 * Handles the create command: it finds the database's handler, creating the database if the lookup
 * fails, and checks permission. It then either builds a JSON collection view from an aggregation
 * pipeline or creates a plain collection with an optional $jsonSchema validator and change-stream
 * setup, and replies with ok 1. For a view, the pipeline stages become a linked stage chain and a
 * leading $external or $documents source is taken off. The remaining stages feed an SQL builder
 * whose "create json collection view ... as select * from (...)" statement is run through a
 * cursor. Both paths use the sodaHandler field, which executeCmd sets first.
 */
package oracle.ml;

import java.io.IOException;
import java.util.List;
import java.util.Stack;

import oracle.ml.agg.AbstractSQLStageBuilder;
import oracle.ml.agg.MongoCursorPipeline;
import oracle.ml.agg.MongoStageDocuments;
import oracle.ml.agg.MongoStageExternal;
import oracle.ml.agg.MongoStageSQL;
import oracle.ml.agg.PipelineStage;
import oracle.ml.agg.SQLBuilder;
import oracle.ml.agg.SQLStageBuilder;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoCmdCreateCollection extends MongoCmd {

  /**
   * Used only by copy, so each copy is bound to the given context.
   */
  private MongoCmdCreateCollection(MongoContext ctx) {
    super(ctx, CmdType.CREATE);
  }

  public MongoCmdCreateCollection() {
    super(CmdType.CREATE);
  }

  @Override
  public boolean isLogged() {
    return true;
  }

  @Override
  public boolean supportTxn() {
    return false;
  }

  @Override
  void reset() {
    super.reset();
  }

  @Override
  public MongoCmdCreateCollection copy(MongoContext ctx) {
    return new MongoCmdCreateCollection(ctx);
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_CREATE.get());
    bldr.startExample();
    bldr.addArgument(subType.getName(), "<collection name>");
    bldr.endExample();

  }

  @Override
  public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> data)
                                                                    throws MongoSodaException {
    setSessionFromMsg(dbName, cmd);
    // If the lookup fails, the database is created and the lookup retried; a second failure is
    // attached to the first exception, which is thrown only when no handler was obtained.
    try {
      sodaHandler = mgr.getHandler(dbName);
    } catch(MongoSodaException e) {
      createDatabase(dbName);
      try {
        sodaHandler = mgr.getHandler(dbName);
      } catch(MongoSodaException e2) {
        e.addSuppressed(e2);
      }
      if (sodaHandler == null)
        throw e;
    }
    // The collection or view name is the value stored under the command's own key and is required;
    // oraCollectionVersion is optional and passed on as is.
    String collName = getStringValue(cmd,subType.getName(),true);
    String oraMetadataVersion = getStringValue(cmd,"oraCollectionVersion",false);

    final MongoAccessLog.RequestLog writer = ctx.getRequestLog();
    writer.write("db", dbName);
    writer.write("coll", collName);

    // Permission is checked before any view or collection work starts, so a refused caller changes
    // nothing.
    checkPermission(collName, 1024L);

    if (cmd.containsKey("viewOn"))
    {
      final String viewOn = getStringValue(cmd, "viewOn", true);
      final BsonArray pipeline = getArrayField(cmd, "pipeline", true);

      // Views need database 23.4 or later: 23.3 fails because its minor version 3 is below 4,
      // while 23.4 and 24.0 pass.
      if (sodaHandler.getDbMajorVersion() < 23
            ||
          (sodaHandler.getDbMajorVersion() == 23
              && sodaHandler.getDbMinorVersion() < 4))
      {
        throw new MongoSodaException(MongoMessage.RR_VIEW_NOT_SUPPORTED);
      }

      runCreateView(pipeline, collName, viewOn);
    }
    else  // simple createCollection
    {
      runCreateCollection(collName, oraMetadataVersion, cmd);
    }

    // The reply is written only after the create path returns without an exception.
    BsonDocument body = response.initBody();
    body.put("ok",MongoContext.BSON_DOUBLE_ONE);
  }

  private void runCreateCollection(final String collName,
                                   final String oraMetadataVersion,
                                   final BsonDocument cmd) throws MongoSodaException
  {
    MongoSchema schema = null;
    // A schema is built only from validator.$jsonSchema; a validator without that key leaves
    // schema null, and null is passed to the create call.
    BsonDocument schemaDocument = getDocumentField(cmd, "validator",false,false);
    if (schemaDocument != null) {
      schemaDocument = getDocumentField(schemaDocument, "$jsonSchema",false,false);
      if(schemaDocument != null) {
        schema = new MongoSchema();
        schema.setSchema(sodaHandler, schemaDocument);
      }
    }
    final BsonDocument  changeStreamPreAndPostImages = getDocumentField(cmd, "changeStreamPreAndPostImages",false,false);
    final BsonDocument  enableChangeStream =  getDocumentField(cmd, "enableChangeStream",false,false);
    // Change-stream options are honoured only when preview features are allowed, and
    // changeStreamPreAndPostImages takes only "enabled"; both are checked before the collection
    // is created, so a refused option leaves no collection behind.
    if ((changeStreamPreAndPostImages != null || enableChangeStream != null) && !ctx.getConfiguration().allowPreview()) {
      throw new MongoSodaException(MongoMessage.RR_CHANGE_STREAM_NOT_SUPP.get());
    }
    if (changeStreamPreAndPostImages != null) {
      for (final String key : changeStreamPreAndPostImages.keySet()) {
        if (!("enabled".equals(key))) {
          throw new MongoSodaException(MongoMessage.RR_INVALID_OPTION.get(key));
        }
      }
    }
    sodaHandler.createCollectionWithSch(collName, oraMetadataVersion, schema);

    if(changeStreamPreAndPostImages != null) {
      // The "enabled" value becomes the pre- and post-image flag, and setCollection points the
      // handler at the new collection before change streams are enabled on it.
      boolean  preAndPost = getBooleanValue(changeStreamPreAndPostImages,"enabled");
      sodaHandler.setCollection(collName,subType.getName());
      ChangeStream.ChangeStreamCmdOptions opts =  new ChangeStream.ChangeStreamCmdOptions(preAndPost, null);

      ChangeStream.enableChangeStream(sodaHandler.getOptions(),sodaHandler.getConnection(),opts);
    }
    if(enableChangeStream != null){
      // Runs independently of the block above, so a command with both options enables change
      // streams twice with different option sets.
      ChangeStream.ChangeStreamCmdOptions optsCmd =  ChangeStream.parseOptions(enableChangeStream);
      sodaHandler.setCollection(collName,subType.getName());
      ChangeStream.enableChangeStream(sodaHandler.getOptions(),sodaHandler.getConnection(),optsCmd);
    }
  }

  private void runCreateView(final BsonArray pipeline, // stages
                             final String collName,   // view name
                             final String viewOn)     // collection name
      throws MongoSodaException
  {
    // a view must not be defined on itself
    if (collName != null && collName.equals(viewOn))
    {
      throw new MongoSodaException(MongoMessage.RR_CIRCULAR_DEP_IN_VIEW);
    }

    PipelineStage result = null;
    MongoStageExternal external = null;
    MongoStageDocuments documents = null;
    final int length = pipeline.size();
    // Null pipeline entries are skipped; each created stage is linked to the previous one through
    // result, so result ends as the last stage.
    for (int idx = 0; idx < length; ++idx) {
      if (!pipeline.get(idx).isNull()) {
        final BsonDocument stage = PipelineStage.getStage(pipeline, idx);
        final BsonValue hint = stage.get("hint");
        final String sname = stage.getFirstKey();
        final BsonValue stageVal = stage.get(sname);

        // $out, $merge and $collStats are refused in views, and $facet is refused unless the
        // database check for above 23 free passes.
        switch(sname) {
        case "$out":
          throw buildException(MongoMessage.RR_INVALID_STAGE_VIEW,"$out");
        case "$merge":
          throw buildException(MongoMessage.RR_INVALID_STAGE_VIEW,"$merge");
        case "$collStats":
          throw buildException(MongoMessage.RR_INVALID_STAGE_VIEW,"$collStats");
        case "$facet":
          if (!sodaHandler.isDBVersionAbove23Free()) {
            throw buildException(MongoMessage.RR_DB_INCOMP_AGG_STAGE, "$facet", "23.2");
          }
          break;
        default:
          break;
        }

        result = PipelineStage.createStage(sname, stageVal, result, hint);
      }
    }

    // Adjacent $match stages are merged before stacking; the stack's top is treated as the first
    // stage and as the view's possible source.
    MongoCmdAggregate.combineAdjacentMatchStages(result);
    Stack<PipelineStage> stages = PipelineStage.stagesToStack(result);

    // see if the starting collection -- viewOn -- is an $external or $documents stage
    if (stages.size() > 0 && stages.peek().getStageType() == PipelineStage.StageType.EXTERNAL)
      external = (MongoStageExternal) stages.pop();
    else if (stages.size() > 0 && stages.peek().getStageType() == PipelineStage.StageType.DOCUMENTS)
      documents = (MongoStageDocuments) stages.pop();

    // validate
    if ((external != null || documents != null) && !viewOn.isEmpty())
    {
      // A $external or $documents source takes the place of viewOn, so naming a collection as well
      // is refused, and having neither leaves the view without a source.
      throw new MongoSodaException(
          MongoMessage.RR_COLL_NAME_IN_VIEW,
          (external != null ? "$external" : "$documents")
      );
    }
    if (external == null && documents == null && viewOn.isEmpty())
    {
        throw new MongoSodaException(MongoMessage.RR_MISSING_VIEW_ON);
    }

    final SQLStageBuilder builder = new SQLStageBuilder(sodaHandler, this, false);
    SQLBuilder sb = builder.getBuilder();
    sb.append("create json collection view ");
    sb.appendQuotedPathIdentifier(collName);
    sb.append(" as ");
    // This parenthesis stays open until the built SQL is completed after all stages are added.
    builder.getBuilder().append("select * from (\n");

    if (external != null)
      builder.setExternalCollection(external);
    else if (documents != null)
      builder.setDocumentsCollection(documents);
    else
      builder.setStartingCollection(viewOn);


    while (!stages.empty()) {
      // A stage is popped only after the builder accepts it; the first refusal aborts with the
      // builder's own reason and no view is created.
      PipelineStage stage = stages.peek();
      AbstractSQLStageBuilder.AddStageResult add = builder.addStage(stage,true);
      if (!add.success()) {
        throw new MongoSodaException(add.getFailureReason());
      } else {
        stages.pop();
      }
    }

    MongoStageSQL stage = builder.build();
    // Closes the "select * from (" opened before the source was set.
    stage.setSQL(stage.getSql() + " )");

    // Run the command and throw away results
    stage.setHandler(sodaHandler,ctx);
    // The first hasNext runs the generated statement, which is what creates the view; the cursor
    // exists only for that and is closed straight away, also when the statement fails.
    try (MongoCursor cursor = new MongoCursorPipeline(sodaHandler, collName,stage)) {
      cursor.hasNext();  // create.
    } catch(IOException e) {
      throw new MongoSodaException(e);
    }
  }
}
