/*
 * Parses the options document of a change-stream stage into two enum settings and two resume-token
 * strings, which callers read back through the getters after init. init walks the document's keys
 * once. Each recognised string option is mapped onto its enum, and resumeAfter or startAfter has
 * the "_data" string pulled out of its token document. Any unrecognised key or option value stops
 * parsing with an exception, and options that are left out keep their field defaults.
 */
package oracle.ml.agg;

import static oracle.ml.MongoMessage.*;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoStageChangeStream extends PipelineStage {

  public static enum FullDocumentBeforeChange {
    REQUIRED, 
    WHEN_AVAILABLE,
    OFF
  }
  
  public static enum FullDocument {
    DEFAULT, 
    REQUIRED,
    WHEN_AVAILABLE,
  }
  
  /**
   * Stays OFF unless the stage names fullDocumentBeforeChange with one of the three accepted
   * strings.
   */
  private FullDocumentBeforeChange fullDocumentBeforeChange = 
      FullDocumentBeforeChange.OFF;
  private FullDocument fullDocument = FullDocument.DEFAULT;
  private String resumeAfter = null;
  private String startAfter = null;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument doc = assertDocument(stageVal);
    for(String key : doc.keySet()) {
      switch(key) {
        case "fullDocument":
          switch(getString(doc, key)) {
            case "default":
              fullDocument = FullDocument.DEFAULT;
              break;
            case "required":
              fullDocument = FullDocument.REQUIRED;
              break;
            case "whenAvailable":
              fullDocument = FullDocument.WHEN_AVAILABLE;
              break;
            default:
              // The message names the option key, not the rejected value, so fullDocument:
              // "updateLookup" is reported as an unsupported "fullDocument".
              throw new MongoSodaException(RR_NOT_SUPPORT_OPTION.get(
                  StageType.CHANGESTREAM.getName(), key));
          }
          break;
        case "fullDocumentBeforeChange":
          switch(getString(doc, key)) {
            case "off":
              fullDocumentBeforeChange = FullDocumentBeforeChange.OFF;
              break;
            case "whenAvailable":
              fullDocumentBeforeChange = FullDocumentBeforeChange.WHEN_AVAILABLE;
              break;
            case "required":
              fullDocumentBeforeChange = FullDocumentBeforeChange.REQUIRED;
              break;
            default:
              throw new MongoSodaException(RR_NOT_SUPPORT_OPTION.get(
                  StageType.CHANGESTREAM.getName(), key));
          }
          break;
        case "resumeAfter":
          resumeAfter = getId(doc, key);
          break;
        case "startAfter":
          startAfter = getId(doc, key);
          break;
        case "showExpandedEvents":
          //This is silently ignored.
          break;
        default:
          throw new MongoSodaException(RR_NOT_SUPPORT_OPTION.get(
              StageType.CHANGESTREAM.getName(), key));
      }
      // Checked after every key, so the stage fails as soon as the second of resumeAfter and
      // startAfter is read, whichever of the two comes first in the document.
      if(startAfter != null && resumeAfter != null) {
        throw new MongoSodaException(RR_CHANGESTREAM_START_AFTER_BAD.get());
      }
    }    
  }
 
  /*
   * return the actual id of changestream resumetoken.
   */
  private String getId(BsonDocument doc, String key) throws MongoSodaException {
    // A resume token must itself be a document; only its "_data" string is kept.
    BsonDocument idVal = assertDocument(doc.get(key));
    return getString(idVal, "_data");
  }

  @Override
  public StageType getStageType() {
    return StageType.CHANGESTREAM;
  }
  
  public FullDocumentBeforeChange getFullDocumentBeforeChange() {
    return fullDocumentBeforeChange;
  }

  public FullDocument getFullDocument() {
    return fullDocument;
  }

  public String getStartAfter() {
    return startAfter;
  }

  public String getResumeAfter() {
    return resumeAfter;
  }
}
