/*
 * Handles the collMod command: it picks the single modification option from the command document
 * and, when preview is on (by configuration or by a "preview" key), enables or disables change
 * streams on the named collection. executeCmd sets the session and SODA handler before anything
 * else, and addChangeStream and ensureCollection depend on that handler having its collection set.
 * Any other modification, or a change-stream option without preview, ends in a not-implemented
 * error.
 */
package oracle.ml;

import java.sql.Connection;
import java.util.List;

import oracle.soda.rdbms.impl.CollectionDescriptor;

import org.bson.BsonDocument;

/**
 * CollMod command.
 */
public class MongoCmdCollMod extends MongoCmd {

    /**
     * Constructor without context
     */
    protected MongoCmdCollMod() {
        super(CmdType.COLLMOD);
    }

    /**
     * Constructor when attached to context
     */
    protected MongoCmdCollMod(MongoContext ctx) {
        super(ctx, CmdType.COLLMOD);
    }

    @Override
    public MongoCmd copy(MongoContext ctx) {
        return new MongoCmdCollMod(ctx);
    }

    @Override
    void reset() {
        super.reset();
    }

    @Override
    public boolean isLogged() {
        return true;
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        bldr.addText(MongoMessage.HLP_COLLMOD.get());
    }

    @Override
    public void executeCmd(final String dbName, final BsonDocument cmd, final List<BsonDocument> docseq) throws MongoSodaException {
        setSessionFromMsg(dbName, cmd);
        this.sodaHandler = mgr.getHandler(dbName);
        response.initBody();

        String collection = getStringValue(cmd, subType.getName(), true);
        // The permission check comes before any option is read, so a caller without it fails
        // before the collection is touched.
        checkPermission(collection, 35184372088832L);

        boolean preview = ctx.getConfiguration().allowPreview();
        String modification = null;
        // The command-name key, lsid and $db are skipped, and "preview" only turns preview on. For
        // example, {collMod:"c", enableChangeStream:{}, preview:true} leaves modification =
        // "enableChangeStream" with preview true. A second remaining key throws. If no key
        // remains, modification stays null and ends in the else branch.
        for (String option : cmd.keySet()) {
            if (!subType.getName().equals(option)
                    && !"lsid".equals(option)
                    && !"$db".equals(option)) {
                if ("preview".equals(option)) {
                    preview = true;
                    continue;
                }
                if (modification != null) {
                    throw new MongoSodaException(MongoMessage.RR_COLL_MOD_SUP_ONE.get());
                }
                modification = option;
            }
        }
        if ("changeStreamPreAndPostImages".equals(modification) && preview) {
            // The sub-document may hold only "enabled", and its boolean becomes the
            // pre-and-post-images setting.
            BsonDocument enableDoc = getDocumentField(cmd, modification, true);
            for (String key : enableDoc.keySet()) {
                if (!"enabled".equals(key)) {
                    throw new MongoSodaException(MongoMessage.RR_INVALID_OPTION.get(key));
                }
            }
            boolean preAndPost = getBooleanValue(enableDoc, "enabled");
            ChangeStream.ChangeStreamCmdOptions opts =
                    new ChangeStream.ChangeStreamCmdOptions(preAndPost, null);
            addChangeStream(collection, opts);
            this.response.getBody().put("ok", MongoContext.BSON_ONE);
        } else if ("disableChangeStream".equals(modification) && preview) {
            // Only a true value removes the change stream. False still answers ok and leaves the
            // collection as it is.
            if (getBooleanValue(cmd, modification)) {
                // The collection must be set on the handler first, because getOptions and
                // getConnection read the descriptor of that collection.
                ensureCollection(collection, this.sodaHandler);
                CollectionDescriptor desc = this.sodaHandler.getOptions();
                Connection con = this.sodaHandler.getConnection();
                ChangeStream.removeChangeStreamIfExists(desc, con);
            }
            this.response.getBody().put("ok", MongoContext.BSON_ONE);
        } else if ("enableChangeStream".equals(modification) && preview) {
            BsonDocument opts = getDocumentField(cmd, modification, true);
            ChangeStream.ChangeStreamCmdOptions cmdOpts = ChangeStream.parseOptions(opts);
            addChangeStream(collection, cmdOpts);
            this.response.getBody().put("ok", MongoContext.BSON_ONE);
        } else {
            throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, subType.getName());
        }
    }

    private void addChangeStream(String collection,
                                 ChangeStream.ChangeStreamCmdOptions opts) throws MongoSodaException {
        ensureCollection(collection, this.sodaHandler);
        CollectionDescriptor desc = this.sodaHandler.getOptions();
        Connection con = this.sodaHandler.getConnection();
        ChangeStream.ChangeStreamAnnotations annots =
                ChangeStream.getChangeStreamAnnotations(desc, con);
        // Existing annotations with the same pre-and-post setting make this a no-op that still
        // returns ok. A differing setting is rejected, not overwritten.
        if (annots != null) {
            if (opts.preAndPost() != annots.preAndPostImages()) {
                throw new MongoSodaException(MongoMessage.RR_INCOMPAT_CHANGESTREAM.get());
            } // otherwise identical, ignore
        } else {
            ChangeStream.enableChangeStream(desc, this.sodaHandler.getConnection(), opts);
        }
    }

    private void ensureCollection(final String collection,
                                  final MongoSodaHandler sodaHandler) throws MongoSodaException {
        // If setCollection returns false, the error names the missing collection.
        if (!sodaHandler.setCollection(collection, subType.getName())) {
            throw buildException(MongoMessage.RR_COLL_NOT_EXIST, collection);
        }
    }
}
