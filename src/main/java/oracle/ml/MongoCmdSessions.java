package oracle.ml;

import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * Implementation of MongoDB session and transaction commands.
 */
public class MongoCmdSessions extends MongoCmd
{
  // Session timeout, in minutes, reported to clients by startSession.
  final static int SESSION_TIMEOUT = 30;

  BsonDocument body = null;
  String dbName;
  
  private MongoCmdSessions(MongoContext ctx, CmdType subType)
  {
    super(ctx, subType);
  }

  public MongoCmdSessions(CmdType subType)
  {
    super(subType);
  }

  /**
   * Indicates whether the command should be logged
   */
  @Override
  public boolean isLogged()
  {
    // Only the transaction-ending commands are logged; session housekeeping is not.
    if (subType == CmdType.COMMITTRANSACTION ||
        subType == CmdType.ABORTTRANSACTION)
      return true;
    else
      return false;
  }

  /** Package method to get help information for this command
   * @param bldr The HelpBuilder which is populated
   */
  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr)
  {
    switch (subType)
    {
      case STARTSESSION:
      case ENDSESSIONS:
      case REFRESHSESSIONS:
      case KILLSESSIONS:
      case KILLALLSESSIONS:
      case KILLALLSESSIONSBYPATTERN:
      {
        // Session commands other than the transaction ones are documented as no-ops.
        bldr.addText(MongoMessage.HLP_NOOP_COMMAND.get(subType.getName()));
        break;
      }
      case COMMITTRANSACTION:
      {
        bldr.addText(MongoMessage.HLP_COMMITTRANSACTION.get());
        bldr.startExample();
        bldr.addArgument(subType.getName(), "1");
        bldr.addArgument("lsid", "<UUID>");
        bldr.addArgument("txnNumber", "<int64>");
        bldr.endExample();
        break;
      }
      case ABORTTRANSACTION:
      {
        bldr.addText(MongoMessage.HLP_ABORTTRANSACTION.get());
        bldr.startExample();
        bldr.addArgument(subType.getName(), "1");
        bldr.addArgument("lsid", "<UUID>");
        bldr.addArgument("txnNumber", "<int64>");
        bldr.endExample();
        break;
      }
      default:
        break;
    }
  }

  @Override
  public MongoCmdSessions copy(MongoContext ctx)
  {
    return new MongoCmdSessions(ctx, subType);
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data)
    throws MongoSodaException
  {
    try {
      switch (subType) {

        case STARTSESSION:
          runStartSession(dbname);
          break;

        case ENDSESSIONS:
        {
          // The field may be sent with the proper mixed case or all
          // lowercase; look for the mixed-case one first, then fall
          // back to the lowercase one.
          BsonArray sessids = getArrayField(cmd, subType.getName(), false);
          if (sessids == null) {
            // The lowercase key is required only when the mixed-case key is missing, so the error
            // names the lowercase field.
            sessids = getArrayField(cmd, subType.getName().toLowerCase(), true);
          }

          // Each entry must be a document holding a binary "id", or the whole command fails.
          for (int i = 0; i < sessids.size(); ++i) {
            BsonValue sessval = sessids.get(i);
            if (!sessval.isDocument())
              throwInvalidType(sessval, subType.getName());
            BsonDocument sessid = sessval.asDocument();
            runKillSessionById(getIdValue(sessid));
          }
          // We neither produce audit entries for these sessions, nor
          // close any cursors opened using them.
          response.setBody(okBody);
          break;
        }
        case REFRESHSESSIONS:
        {
          // Refreshing validates each id, but runRefreshSession does nothing with it.
          BsonArray sessids = getArrayField(cmd, subType.getName(), true);
          for (int i = 0; i < sessids.size(); ++i) {
            BsonValue sessval = sessids.get(i);
            if (!sessval.isDocument())
              throwInvalidType(sessval, subType.getName());
            BsonDocument sessid = sessval.asDocument();
            runRefreshSession(getIdValue(sessid));
          }
          response.setBody(okBody);
          break;
        }
        case KILLSESSIONS:
        {
          BsonArray sessids = getArrayField(cmd, subType.getName(), true);
          for (int i = 0; i < sessids.size(); ++i) {
            BsonValue sessval = sessids.get(i);
            if (!sessval.isDocument())
              throwInvalidType(sessval, subType.getName());
            BsonDocument sessid = sessval.asDocument();
            runKillSessionById(getIdValue(sessid));
          }
          // We neither produce audit entries for these sessions, nor
          // close any cursors opened using them.
          response.setBody(okBody);
          break;
        }
        case KILLALLSESSIONS:
        {
          // Only checks that each entry is a document; no sessions are ended.
          runKillUserSessions(getArrayField(cmd, subType.getName(), true));
          response.setBody(okBody);
          break;
        }
        case KILLALLSESSIONSBYPATTERN:
        {
          BsonArray patterns = getArrayField(cmd, subType.getName(), true);

          // When $all is passed as an argument (ie. the patterns array
          // is empty), the same precedence rules as killAllSessions
          // apply; if not, each document in the array looks like the
          // ones in killAllSessions, except that if there is a field
          // named (not in lowercase) 'lsid', then that field is to be
          // parsed as in the 'lsid' array of killSession.
          if (patterns.size() != 0) {
            for (int i = 0; i < patterns.size(); ++i) {
              BsonValue patval = patterns.get(i);
              if (!patval.isDocument())
                throwInvalidType(patval, subType.getName());
              BsonDocument pattern = patval.asDocument();

              // lsid takes precedence over users, uid and roles; a pattern with none of these keys
              // is ignored.
              if (pattern.containsKey("lsid")) {
                BsonDocument sessid = getDocumentField(pattern, "lsid", true);
                runKillSessionById(getIdValue(sessid));
              } else if (pattern.containsKey("users")) {
                runKillUserSessions(getArrayField(pattern, "users", true));
              } else if (pattern.containsKey("uid")) {
                throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, "kill by user hash code");
              } else if (pattern.containsKey("roles")) {
                throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, "kill by role/db pair");
              }
              // Again, no audit and no cursor closing and so on.
            }
          }
          response.setBody(okBody);
          break;
        }

        case COMMITTRANSACTION:
        {
          // true commits and false aborts; the transaction is found from the command document.
          mgr.endTransaction(cmd, true);
          response.setBody(okBody);
          break;
        }

        case ABORTTRANSACTION:
        {
          mgr.endTransaction(cmd, false);
          response.setBody(okBody);
          break;
        }

        default:
          throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, subType.getName());
      }
    } catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }
  }

  /**
   * The id is required; a missing or non-binary id fails the command.
   */
  private byte[] getIdValue(BsonDocument doc) throws MongoSodaException, BsonInvalidOperationException {
    return getBinaryValue(doc, "id", true);
  }

  /**
   * Does nothing; ids are only validated by the caller.
   */
  void runKillSessionById(byte[] sess_uuid) throws BsonInvalidOperationException
  {

  }

  void runKillUserSessions(BsonArray userdbs)
    throws MongoSodaException, BsonInvalidOperationException
  {
    // Only validates that each entry is a document; no sessions are killed.
    for (int i = 0; i < userdbs.size(); ++i) {
      BsonValue userval = userdbs.get(i);
      if (!userval.isDocument())
        throwInvalidType(userval, subType.getName());
    }
  }

  void runStartSession(String dbname) throws BsonInvalidOperationException
  {
    BsonDocument body = response.initBody();

    MongoSession sess = ctx.createSession(dbname);

    BsonDocument binaryDoc = new BsonDocument();
    // The new session's id is returned as a binary UUID inside an lsid-style {id: ...} document.
    binaryDoc.put("id", BsonJsonUtils.makeUUID(sess.getSessionId()));
    body.put("id", binaryDoc);
    // Reported timeout only; nothing here expires the session.
    body.put("timeoutMinutes", new BsonInt32(MongoCmdSessions.SESSION_TIMEOUT));

    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  void runRefreshSession(byte[] sess_uuid) throws BsonInvalidOperationException
  {

  }

  /**
   * Shared reply body; it must stay unchanged, as every ok response reuses it.
   */
  private static final BsonDocument okBody = new BsonDocument();
  static
  {
    okBody.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

}
