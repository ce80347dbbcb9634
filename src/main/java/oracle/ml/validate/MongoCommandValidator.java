/*
 * Checks a MongoDB operation document, keyed by its "op" string and usually carrying a "command"
 * document, against what this layer supports, without running it. validate dispatches to
 * per-operation checks that all append to one MongoCmdValidationResult. A MongoSodaException or
 * QueryException raised while checking becomes a FAILURE issue, while ignored or truncated
 * properties become WARNING issues. Filters are checked by rewriting them, encoding them through
 * the transcoder codec into binary JSON and building an AndORTree from the result. A null return
 * means the operation was not recognised, not that it passed.
 */
package oracle.ml.validate;

import jakarta.json.JsonObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.parser.AndORTree;
import oracle.json.parser.QueryException;
import oracle.ml.BsonJsonUtils;
import oracle.ml.FilterRewriteOptions;
import oracle.ml.MongoCmd;
import oracle.ml.MongoCmdAggregate;
import oracle.ml.MongoCmdCreateIndexes;
import oracle.ml.MongoMessage;
import oracle.ml.MongoServer;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaFilter;
import oracle.ml.agg.MongoStageFacet;
import oracle.ml.agg.MongoStageLookup;
import oracle.ml.agg.MongoStageMatch;
import oracle.ml.agg.PipelineStage;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoCommandValidator {
  private static class MongoCmdValidationResult implements ValidationResult {

    /**
     * Issues accumulate in the order the checks run, and an empty list means no problems were
     * found.
     */
    List<ValidationIssue> issues = new ArrayList<>();

    public MongoCmdValidationResult() {
    }

    public List<ValidationIssue> getIssues() {
      return issues;
    }

    public void addIssue(ValidationIssue issue) {
      this.issues.add(issue);
    }
  }

  static private class Issue implements ValidationIssue {
    String msg;
    Severity sev;

    Issue(String msg, Severity sev) {
      this.msg = msg;
      this.sev = sev;
    }

    @Override
    public Severity getSeverity() {
      return sev;
    }

    @Override
    public String getMessage() {
      return msg;
    }
  }

  /**
   * Both factories are created once per validator and reused by every filter check.
   */
  private OracleJsonFactory jsonFactory = new OracleJsonFactory();
  private DocumentCodecFactory transcoderFactory = MongoServer.createTranscoderFactory();

  /**
   * Returns null when "op" is absent or not a string, when the op name is unknown, or when a
   * command op names a command with no check here; getMore and insert return an empty result, and
   * group and mapReduce return a single failure.
   */
  public ValidationResult validate(BsonDocument op, int majorVersion, int minorVersion, boolean adb) {
    MongoCmdValidationResult result = new MongoCmdValidationResult();
    BsonValue opName = op.get("op");
    if(opName == null || ! opName.isString()) {
      return null;
    }
    String opstr = opName.asString().getValue();
    switch(opstr) {
    case "command" : 
      return  validateCommandOp(op, result, majorVersion, minorVersion) ? result : null;
    case "getMore" : 
      return result;
    case "group" : 
      result.addIssue(failure(MongoMessage.COMMAND_NOT_SUPP.get(new Object[]{ opstr })));
      return result;
    case "insert" : 
      return result;
    case "mapReduce": 
      result.addIssue(failure(MongoMessage.COMMAND_NOT_SUPP.get(new Object[]{ opstr })));
      return result;
    case "query":
      BsonDocument cmd = op.getDocument("command");
      validateQueryOp(op, result, majorVersion, minorVersion, cmd);
      return result;
    case "remove": 
      validateRemoveOp(op, result, majorVersion);
      return result;
    case "update":
      validateUpdateOp(op, result, majorVersion);
      return result;
    default :
      return null;
    }
  }

  private void validateUpdateOp(BsonDocument op, MongoCmdValidationResult result, int dbMajorVersion) {
    BsonDocument cmd = op.getDocument("command");
    validateFilterExpression(result, dbMajorVersion, cmd.getDocument("q"));
    validateCollation(result, cmd, "update");
  }

  /**
   * When the command's first key is $truncated, only a warning is recorded and no collation,
   * ignored-field or filter checks run.
   */
  private void validateQueryOp(BsonDocument op, MongoCmdValidationResult result, int major, int minor, BsonDocument cmd) {
    if(cmd != null && !cmd.isEmpty()) {
      String firstKey = cmd.keySet().iterator().next();
      if(firstKey.equals("$truncated")) {
        result.addIssue(warning(MongoMessage.WARN_PROPERTY_NOT_SUPP.get(new Object[] {firstKey})));
        return;
      }
    }
    
    validateCollation(result, cmd, "find");
    // maxTimeMS and oplogReplay each add a warning when present.
    warnIgnoreFields(cmd, result, "maxTimeMS", "oplogReplay");
    if(cmd == null || cmd.containsKey("filter")) {
      validateFilterExpression(result, major, cmd.getDocument("filter"));
    }

  }

  private void validateRemoveOp(BsonDocument op, MongoCmdValidationResult result, int major) {
    BsonDocument cmd = op.getDocument("command");
    validateCollation(result, cmd, "remove");
    validateFilterExpression(result, major, cmd.getDocument("q"));
  }
  /**
   * Dispatches on the command's first key; false tells validate to return null for commands not
   * listed here.
   */
  private boolean validateCommandOp(BsonDocument op, MongoCmdValidationResult result, int major, int minor) {
    BsonDocument cmd = op.getDocument("command");
    String cmdName = cmd.getFirstKey();
    switch(cmdName) {
    case "aggregate" : 
      validateAggregateCmd(cmd , result, major, minor);
      return true;
    case "createIndexes" : 
      validateCreateIndexesCmd(cmd , result);
      return true;
    case "count" : 
      validateCollationAndQuery(result, major, cmd, cmdName);
      return true;
    case "distinct" : 
      validateCollationAndQuery(result, major, cmd, cmdName);
      return true;    
    case "findAndModify" : 
      validateCollationAndQuery(result, major, cmd, cmdName);
      return true;    
    case "$truncated" :
      result.addIssue(warning(MongoMessage.WARN_PROPERTY_NOT_SUPP.get(new Object[] {cmdName.toString()})));
      return true;
    default :
      return false;
    }
  }

  private void validateCollationAndQuery(MongoCmdValidationResult result,
      int major, BsonDocument cmd, String cmdName) {
    validateCollation(result, cmd, cmdName);
    if(cmd.containsKey("query")) {
      validateFilterExpression(result, major, cmd.getDocument("query"));
    }
  }
  

  /**
   * Each index spec is checked on its own, so a bad spec adds one failure and the loop goes on
   * with the next.
   */
  private void validateCreateIndexesCmd(BsonDocument cmd, MongoCmdValidationResult result) {
    BsonArray indexes = cmd.getArray("indexes");
    for( int i = 0; i < indexes.size(); i++) {
      try {
        BsonDocument spec = (BsonDocument) indexes.get(i);
        MongoCmdCreateIndexes.validateIndexDocument(spec, false);
        boolean unique = BsonJsonUtils.getAsBoolean(spec, "unique", false);
        MongoCmdCreateIndexes.validateIndexSpec(spec.getDocument("key"), unique);
      } catch (MongoSodaException e) {
        result.addIssue(failure(e));
      }
    }
  }

  /**
   * The collation check runs first, so its issue is kept even if building the pipeline fails.
   */
  private void validateAggregateCmd(BsonDocument cmd, MongoCmdValidationResult result, int major, int minor) {
    validateCollation(result, cmd, "aggregate");
    BsonValue collNameValue = cmd.get("aggregate");
    String collName = null;
    // a database-level aggregate names no collection: its "aggregate" is the number 1
    if(collNameValue != null && collNameValue.isString()) {
      collName = collNameValue.asString().getValue();
    }
    BsonArray pipeline = cmd.getArray("pipeline");
    // A failure while building the pipeline stops all stage checks, since there are then no stages
    // to walk.
    try {
      List<PipelineStage> stages = MongoCmdAggregate.createPipeline(pipeline, major, minor, collName);
      for (PipelineStage stage : stages) {
        validateStage(stage, result, major);
      }
    } catch(MongoSodaException e) {
      result.addIssue(failure(e));
    }
  }

  /**
   * Only match filters are checked; facet sub-pipelines and a lookup's pipeline are walked
   * recursively so that match stages nested inside them are checked too, and other stage types are
   * passed over.
   */
  private void validateStage(PipelineStage stage,
      MongoCmdValidationResult result, int major) {
    switch(stage.getStageType()) {
    case MATCH:
      MongoStageMatch match = (MongoStageMatch)stage;
      validateFilterExpression(result, major, match.getFilter());
      break;
    case FACET:
      MongoStageFacet facet = (MongoStageFacet) stage;
      for (PipelineStage s : facet.getPipelines()) {
        validateStage(s, result, major);
      }
      break;
    case LOOKUP:
      MongoStageLookup lookup = (MongoStageLookup) stage;
      PipelineStage s = lookup.getPipeline();
      if (s != null) {
        validateStage(s, result, major);
      }
      break;
    default:
      break;
    }
  }

  private void validateCollation(MongoCmdValidationResult result, BsonDocument cmd,
      String commandName) {
    try {
      MongoCmd.validateCollation(cmd, commandName);
    } catch (MongoSodaException e) {
      result.addIssue(failure(e));
    }

  }

  /**
   * Creates a result only when none was passed and a listed property is present, and returns
   * whichever result it used.
   */
  private MongoCmdValidationResult warnIgnoreFields(BsonDocument cmd,
      MongoCmdValidationResult result, String... ignoredProperties) {
    for (String prop : ignoredProperties) {
      if (cmd.containsKey(prop)) {
        if (result == null) {
          result = new MongoCmdValidationResult();
        }
        result.addIssue(warning(MongoMessage.WARN_PROPERTY_NOT_SUPP.get(new Object[] { prop })));
      }
    }
    return result;
  }

  /**
   * Runs the filter rewrite with the given major version, _id rewriting off and duality views off,
   * then encodes the result and builds the query tree. Only an exception counts as a problem; the
   * generated exists expression is discarded.
   */
  private void validateFilterExpression(MongoCmdValidationResult result, int major, BsonDocument filter) {
    try {
      FilterRewriteOptions options = new FilterRewriteOptions.Builder().dbMajorVersion(major).compatible(major)
          .idRewrite(false).isDualityView(false).build();
      BsonDocument bFilter = MongoSodaFilter.rewrite(filter, options);
      DocumentCodec<BsonDocument> codec = transcoderFactory.getCodec();
      codec.loadDocument(bFilter);
      byte[] bytes = codec.getImage();
      JsonObject v = jsonFactory.createJsonBinaryValue(ByteBuffer.wrap(bytes)).asJsonObject()
          .wrap(JsonObject.class);
      AndORTree.createTree(v, true, false).generateJsonExists();
    } catch (MongoSodaException e) {
      result.addIssue(failure(e));
    } catch (QueryException e) {
      // The QueryException is wrapped so that its message reaches the issue through the same path
      // as other failures.
      result.addIssue(failure(new MongoSodaException((e))));
    }
  }


  /**
   * Uses the exception's error message as the issue text.
   */
  private Issue failure(MongoSodaException e) {
    return failure(e.getErrorMessage());
  }

  private Issue failure(String msg) {
    return new Issue(msg, ValidationIssue.Severity.FAILURE);
  }

  private Issue warning(String s) {
    return new Issue(s, ValidationIssue.Severity.WARNING);
  }
}
