package oracle.ml.agg;

import static oracle.ml.MongoMessage.*;

import java.util.HashMap;
import java.util.Map;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.MongoStageGroup.MongoAccumulator;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;

/**
 * Parses a $bucket stage. fields, accumulators and expressions are parallel arrays: index i in
 * each describes the same output field.
 */
public class MongoStageBucket extends PipelineStage {

  private MongoExpression keyExpression;
  /* 
   * An array which contains list of field names in output stage.
   */
  private String[] fields;
  /*
   * A list of defined accumulator for output field. The name of accumulator and 
   * it's index can be get by using fields array and internally used by execution core.
   */
  private MongoStageGroup.MongoAccumulator[] accumulators;
        
  private MongoExpression[] expressions;
  /*
   * A mandatory parameter, a value or document that expresses a mutually exclusive 
   * bucket. The Only difference between bounderies and default is that default has 
   * no restriction on its type as like bounderies these are all need to be of same type.
   */
  private BsonValue defaultVal;
  /*
   * A mandatory array of groupBy conditions represented by range. A range of boundaries 
   * [s, e] follows s <= record < e. A default of the boundaries' type must lie outside
   * [first, last).
   */
  private BsonArray boundaries;
  /*
   * a map that holds defined sortby expression for each of $top and $bottom accumulator. 
   * the array index is mapped the output accumulator array index.
   */
  private Map<Integer, BsonDocument> topBottomSortBy = null;
  /*
   * size of output fields.
   */
  private int size; 

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument document = assertDocument(stageVal);
    BsonDocument output = getDocumentIfExists(document, "output");
    BsonValue keyVal = document.get("groupBy");

    if(keyVal == null) {
      throw new MongoSodaException(RR_NO_GROUPBY_FIELD_SET);
    }
    // groupBy must be a "$" field path string, or a one-key document whose key starts with "$".
    // Any other form, including a literal, reaches RR_INVALID_GROUPBY_EXPR in the else branch.
    if((keyVal.isString() && keyVal.asString().getValue().startsWith("$"))   
      || (keyVal.isDocument() && 
        keyVal.asDocument().size() == 1 &&
          keyVal.asDocument().getFirstKey().startsWith("$"))) {
      // default must be read before validateBoundaries runs, because that method compares it
      // against the first and last boundary.
      defaultVal = document.get("default");
      if(defaultVal == null) {
        throw new MongoSodaException(RR_NO_DEFAULT_BUCKET);
      }
      boundaries = getArrayIfExists(document, "boundaries");
      if(boundaries == null) {
        throw new MongoSodaException(RR_BOUNDARIES_IS_NULL);
      }
      // One range needs two boundaries. For example, [0, 10] gives the single bucket 0 <= x < 10.
      if(boundaries.size() < 2) {
        throw new MongoSodaException(RR_BOUNDARIES_SIZE_LESS);
      }
      validateBoundaries();
      keyExpression = MongoExpression.createExpression(keyVal);

      if(output == null) {
       /*
         * When output is not present in $bucket stage, a single "count" field is
         * produced using the $count accumulator with an empty document expression.
         */
        accumulators = new MongoStageGroup.MongoAccumulator[]
                     {MongoStageGroup.MongoAccumulator.$count};

        // This empty-document expression is the only form the $count check further down accepts,
        // so the implicit count follows the same rule as an explicit one.
        expressions = new MongoExpression[1];
        expressions[0] = MongoExpression.createExpression(new BsonDocument());
        fields = new String[] {"count"};
      } else {
        //validate $output and prepare $accumltor list.
        size = output.size();
        accumulators = new MongoStageGroup.MongoAccumulator[size];
        expressions = new MongoExpression[size];
        fields = new String[size];

        // idx follows the iteration order of the output document, so each field name, accumulator
        // and expression land at the same index.
        int idx = 0;
        MongoExpression expr;

        for(Map.Entry<String, BsonValue> entry : output.entrySet()) {
          String key = entry.getKey();

          //Validate all errors related to the key values.
          if("_id".equals(key)) {
            throw new MongoSodaException(RR_OUTPUT_CONTAIN_ID);
          }
          if(key.contains(".")) {
            throw new MongoSodaException(RR_INVALID_OUTPUT_NAME, 
                Character.valueOf('.'));
          }

          fields[idx] = key;
          BsonValue value = entry.getValue();

          //object expected for $bucket accumulator
          if(!value.isDocument()) {
            throw new MongoSodaException(RR_GBY_FIELD_NOT_OBJ.get("$bucket", key));
          } 
          //one accumulator expected for $bucket accumulator value
          BsonDocument doc = value.asDocument();
          if(doc.size() != 1) {
            throw new MongoSodaException(RR_GBY_FIELD_NOT_SINGL.get("$bucket", key));
          }
          // key now holds the accumulator name, while fields[idx] keeps the output name. This is
          // why the error below reports fields[idx].
          key = doc.getFirstKey();

          try {
            // The name must match an enum constant exactly, including the "$", for example "$sum".
            // Any other name throws IllegalArgumentException, which is rethrown as a stage error.
            accumulators[idx] = MongoStageGroup.MongoAccumulator.valueOf(key);
          } catch(IllegalArgumentException e) {
            throw new MongoSodaException(RR_GBY_FIELD_NOT_ACCUM.get("$bucket", 
                fields[idx], key));
          }

          // Create expression - For $top and $bottom its expression is not explicitly
          // set which must be inside of output. So we need to extract that output
          // object and the other field must be sortBy.

          if(accumulators[idx] == MongoStageGroup.MongoAccumulator.$top || 
              accumulators[idx] == MongoStageGroup.MongoAccumulator.$bottom) {
            // The map is created only when a $top or $bottom appears, so getTopBottomSortBy
            // returns null otherwise. It must exist before getTopBottomExpression stores into it.
            if(topBottomSortBy == null) {
              topBottomSortBy = new HashMap<>(1);
            }
            expr = getTopBottomExpression(doc.get(key), idx, accumulators[idx]);
          } else {
            expr = MongoExpression.createExpression(doc.get(key));
          }
          expressions[idx] = expr;

          //validate expression type for accumulator.
          if((accumulators[idx] == 
              MongoStageGroup.MongoAccumulator.$first || 
                accumulators[idx] == 
                  MongoStageGroup.MongoAccumulator.$last || 
                    accumulators[idx] == 
                      MongoStageGroup.MongoAccumulator.$addToSet) && 
                        expr.getExpressionType() == 
                          MongoExpression.ExpressionType.ARRAY_EXPR) {
            throw new MongoSodaException(RR_INVALID_EXPR_ACCUM.get(accumulators[idx]));
          }
          // $count accepts only an empty document, as in { $count: {} }.
          if(accumulators[idx] == MongoStageGroup.MongoAccumulator.$count) {
            if(expr.getExpressionType() != MongoExpression.ExpressionType.OBJ_EXPR || 
                expr.getChildExpressions().length != 0) {
              throw new MongoSodaException(RR_GBY_BAD_COUNT.get());
            }
          }
          ++idx;
        }
      }
    } else {
      throw new MongoSodaException(RR_INVALID_GROUPBY_EXPR);
    }
  }

  /**
   * Validates passed expressions for $top and $bottom field of MongoAccumulator and 
   * return corresponding MongoExpression for $top/$bottom expression.
   * @param expr output field of $top/$bottom accumulator.
   * @param idx index of accmulator
   * @param accum given accumulator for which validation is done.
   * @return MongoExpression corresponding to expr.
   * @throws MongoSodaException
   */
  private MongoExpression getTopBottomExpression(BsonValue expr, int idx, 
      MongoAccumulator accum) throws MongoSodaException {
    if(!expr.isDocument()) {
      throw new MongoSodaException(RR_INVALID_ACCUM_INPUT.get(accum.toString(), 
          "object"));
    }
    BsonDocument doc = expr.asDocument();
    if(!(doc.containsKey("sortBy") && doc.containsKey("output"))) {
      throw new MongoSodaException(RR_INVALID_TOP_BOT_ACUM.get(accum.toString()));
    }

    // Together with the containsKey check, this allows exactly the two keys sortBy and output and
    // nothing else.
    if(doc.size() > 2) {
      throw new MongoSodaException(RR_INVALID_TOP_BOT_ACUM.get(accum.toString()));
    }
    //Validate sortby term
    BsonValue sortBy = doc.get("sortBy");
    if(!sortBy.isDocument()) {
      throw new MongoSodaException(RR_ACCUM_MISSING_FIELD.get("sortBy", 
          accum.toString()));
    }

    BsonDocument sortDoc = sortBy.asDocument();
    // The sortBy document is keyed by the output index, so it pairs with accumulators[idx] during
    // execution.
    topBottomSortBy.put(idx, sortDoc);

    for(Map.Entry<String, BsonValue> entry : sortDoc.entrySet()) {
      String key = entry.getKey();
      if(key.isEmpty()) {
        throw new MongoSodaException(RR_INVALID_SORTBY_KEY);
      }
      BsonValue val = entry.getValue();
      if(!BsonJsonUtils.isNumber(val)) {
        throw new MongoSodaException(RR_INVALID_SORTBY_VALUE);
      }
      int order = BsonJsonUtils.asNumber(val).intValue();
      // Each sort key's value must be 1 or -1 after conversion to int.
      if(order != 1 && order != -1) {
        throw new MongoSodaException(RR_INVALID_SORTBY_VALUE);
      }
    }

    //return actual expression evaluated from output field.
    return MongoExpression.createExpression(doc.get("output"));
  }

  /**
   * Precondition: boundaries holds at least two entries and defaultVal is already set, because
   * both are read here.
   */
  private void validateBoundaries() throws MongoSodaException {
    BsonValue prevVal = null;

    // The first boundary decides the mode. If it is numeric, int32, int64, double and decimal128
    // may be mixed. Otherwise every boundary must have exactly the same BSON type as its
    // predecessor.
    boolean isNumericBound = BsonJsonUtils.isNumber(boundaries.get(0)) || boundaries.get(0).isDecimal128();
    //Validate boundaries are all of same type and in ascending order
    for(BsonValue val : boundaries) {
      BsonType currType = val.getBsonType();

      if(prevVal != null) {
        if((!isNumericBound && currType != prevVal.getBsonType()) || 
            (isNumericBound && (!BsonJsonUtils.isNumber(val) && !val.isDecimal128()))) {
          throw new MongoSodaException(RR_BOUNDARIES_MULT_TYPE);
        } else if (BsonJsonUtils.compareTo(val, prevVal) != 1) { //all these must be ascending order
          throw new MongoSodaException(RR_BOUNDARIES_ASC_ORDER);
        }
      }
      prevVal = val;
    }
    BsonValue first = boundaries.get(0);
    BsonValue last = boundaries.get(boundaries.size() - 1);
    /* 
     * Since default also determined boundary in case of string, only need
     * to match the lower and uper boundary for its first and last occurance.
     */
    if((defaultVal.getBsonType() == first.getBsonType() || isNumericBound && defaultVal.isNumber()) &&
        BsonJsonUtils.compareTo(defaultVal, first) != -1 && BsonJsonUtils.compareTo(defaultVal, last) < 0) {
      throw new MongoSodaException(RR_INVALID_DEFAULT_VAL);
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.BUCKET;
  }
  
  public String[] getFields() {
    return fields;
  }

  public BsonValue getDefault() {
    return defaultVal;
  }

  public MongoAccumulator[] getAccumulators() {
    return accumulators;
  }

  public MongoExpression[] getExpressions() {
    return expressions;
  }

  public MongoExpression getKeyExpression() {
    return keyExpression;
  }
  
  public BsonArray getBoundaries() {
    return boundaries;
  }

  /**
   * Returns null when no $top or $bottom accumulator was defined.
   */
  public Map<Integer, BsonDocument> getTopBottomSortBy() {
    return topBottomSortBy;
  }
}
