package oracle.ml.agg;

import static oracle.ml.MongoMessage.*;

import java.math.BigDecimal;
import java.util.Set;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

/**
 * Parses $collStats. Defaults are scale 1, sample 100, and both flags false.
 */
public class MongoStageCollStats extends PipelineStage {

  private int scale = 1;
  private int sample = 100;
  private boolean isStorageStatsRequired = false;
  private boolean analyzeTable = false;
  /**
   * scale is not accepted at the top level. It is read only from inside storageStats.
   */
  private Set<String> validFields = Set.of("storageStats", "analyze", "sample");

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument document = assertDocument(stageVal);
    for (String k : document.keySet()) {
      if (!validFields.contains(k)) {
        throw MongoSodaException.buildException(PSH_STAGE_FIELD_NOT_SUPPORT, k, "$collStats");
      }
    }

    BsonDocument storageStats = getDocumentIfExists(document, "storageStats");
    /*
     * Get the value of field analyze from given document otherwise leave it
     * default value false.
     */
    if (document.containsKey("analyze")) {
      BsonValue analyzeTableVal = document.get("analyze");
      if (!analyzeTableVal.isBoolean()) {
        throw new MongoSodaException(RR_INVALID_ANALYZE_TAB, "analyze");
      }
      analyzeTable = analyzeTableVal.asBoolean().getValue();
    }

    /*
     * sample field is accepted only when analyze is set to true and has to
     * be between 0 and 100.
     */
    if (document.containsKey("sample")) {
      // analyze is parsed first because sample depends on it. A sample with "analyze": false, or
      // with analyze absent, is rejected.
      if (analyzeTable == false) {
        throw new MongoSodaException(RR_SAMPLE_NO_ANALIZE, "sample");
      }
      BsonValue sampleSize = document.get("sample");
      if (!BsonJsonUtils.isNumber(sampleSize) && !sampleSize.isDecimal128()) {
        throw new MongoSodaException(RR_SAMPLE_INVALID_NUM, "sample");
      }
      BigDecimal bdSample = getBigDecimalValue(sampleSize);
      // 0 and 100 are both allowed. +Inf maps to Integer.MAX_VALUE and -Inf maps to -1, so both
      // fail this range check.
      if (bdSample.compareTo(BigDecimal.ZERO) == -1 || bdSample.compareTo(new BigDecimal(100)) == 1) {
        throw new MongoSodaException(RR_INVALID_PROBABILITY, "sample");
      }
      // The fraction is truncated, so 12.7 becomes 12.
      sample = bdSample.intValue();
    }

    /*
     * If storageStats field is present, set isStorageStatsRequired to true. The
     * scale field is read from inside storageStats.
     * Scale is accepted if it is more than or equal to 1.
     */
    if (storageStats != null) {
      isStorageStatsRequired = true;
      if (storageStats.containsKey("scale")) {
        BsonValue bsonScale = storageStats.get("scale");
        if (!BsonJsonUtils.isNumber(bsonScale) && !bsonScale.isDecimal128()) {
          throw new MongoSodaException(RR_INVALID_SCALE_TYPE);
        }
        BigDecimal bdScale = getBigDecimalValue(bsonScale);
        // Values below 1 are rejected, including 0.5. NaN maps to 0 and -Inf maps to -1, so both
        // are rejected too.
        if (bdScale.compareTo(BigDecimal.ONE) < 0) {
          throw new MongoSodaException(RR_INVALID_SCALE_VALUE);
        }
        /*
         * If given scale value is larger than integer max that set scale as
         * Integer.MAX_VALUE since it does not cause error, just seems reasonable to set
         * any reasonably required value.
         */
        bdScale = bdScale.min(new BigDecimal(Integer.MAX_VALUE));
        // After the clamp, intValue cannot overflow. Fractions are truncated, so 2.9 becomes 2.
        scale = bdScale.intValue();
      }
    }
  }

  public boolean isStorageStatsRequired() {
    return isStorageStatsRequired;
  }

  public boolean getAnalyzeTable() {
    return analyzeTable;
  }

  public int getScale() {
    return scale;
  }

  public int getSample() {
    return sample;
  }

  @Override
  public StageType getStageType() {
    return StageType.COLLSTATS;
  }

  /**
   * Callers must first check that the value is numeric or decimal128, because the default branch
   * calls asDecimal128. Special values are mapped to finite numbers so that the range checks can
   * reject or clamp them.
   */
  private BigDecimal getBigDecimalValue(BsonValue num) {
    switch (num.getBsonType()) {
    case INT32:
    case INT64:
      return new BigDecimal(BsonJsonUtils.asNumber(num).longValue());
    case DOUBLE:
      double valD = BsonJsonUtils.asNumber(num).doubleValue();
      if (Double.isNaN(valD)) {
        // NaNs are mapped to 0
        return BigDecimal.ZERO;
      } else if (valD == Double.NEGATIVE_INFINITY) {
        // -Inf is mapped to -1
        return new BigDecimal(-1);
      } else if (valD == Double.POSITIVE_INFINITY) {
        // +Inf is mapped to Integer.MAX_VALUE
        return new BigDecimal(Integer.MAX_VALUE);
      }
      // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
      // 0.1000000000000000055...; this is harmless for the range comparisons.
      return new BigDecimal(valD);
    default:
      Decimal128 valDec = num.asDecimal128().getValue();
      // Decimal128.bigDecimalValue throws for NaN, infinities and negative zero, so those values
      // must be mapped before it is called.
      if (valDec.isNaN() || Decimal128.NEGATIVE_ZERO.equals(valDec) || Decimal128.POSITIVE_ZERO.equals(valDec)) {
        // NaNs Number and +0,-0 are mapped to 0.
        return BigDecimal.ZERO;
      } else if (Decimal128.NEGATIVE_INFINITY.equals(valDec)) {
        // -Inf is mapped to -1
        return new BigDecimal(-1);
      } else if (Decimal128.POSITIVE_INFINITY.equals(valDec)) {
        // +Inf is mapped to Integer.MAX_VALUE
        return new BigDecimal(Integer.MAX_VALUE);
      }
      return valDec.bigDecimalValue();
    }
  }
}
