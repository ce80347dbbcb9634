package oracle.ml;

import java.util.List;

import org.bson.BsonDocument;

/**
 * Implementation of MongoDB username/role manipulation commands.
 */
public class MongoCmdRole extends MongoCmd
{
  /**
   * This field is never read here; replies use the shared okBody.
   */
  BsonDocument body = null;

  private MongoCmdRole(MongoContext ctx, CmdType subType)
  {
    super(ctx, subType);
  }

  /**
   * Context-free prototype; copy() keeps the subtype.
   */
  public MongoCmdRole(CmdType subType)
  {
    super(subType);
  }

  /**
   * Indicates whether the command should be logged
   */
  @Override
  public boolean isLogged()
  {
    return false;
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
    // Only invalidateUserCache has its own help text, and it is marked admin only.
    if (subType == CmdType.INVALIDATEUSERCACHE) {
       bldr.addText(MongoMessage.HLP_INVALIDATECACHE.get());
       bldr.setAdminOnly();
    } else {
      super.getCommandInfo(bldr);
    }
  }

  @Override
  public MongoCmdRole copy(MongoContext ctx)
  {
    return new MongoCmdRole(ctx, subType);
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data)
    throws MongoSodaException
  {
    switch (subType) {
      case INVALIDATEUSERCACHE:
      {
        // The permission check comes before marking the security operation, so a rejected call is
        // not marked.
        sodaHandler = mgr.getHandler(dbname);
        checkPermission(2097152L);
        ctx.markSecurityOp();
        // Shared static reply; callers must not modify it.
        response.setBody(okBody);
        return;
      }
        default:
          // Every other role subtype is accepted by the parser but always fails here.
          throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, subType.getName());
    }
  }
  private static BsonDocument okBody = new BsonDocument();
  static {
    okBody.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }
}
