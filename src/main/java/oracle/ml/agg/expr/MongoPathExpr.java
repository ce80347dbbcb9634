/*
 * Parses a field-path string that starts with "$" or "$$" into a variable name plus a list of
 * field steps. A single "$" means the path is relative to CURRENT. With "$$", the first segment
 * names the variable and the remaining dot-separated parts are the steps. The node has no child
 * expressions.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

public class MongoPathExpr extends MongoExpression {

    /**
     * Variable names used in "$$" paths. The constructor stores whatever name follows "$$" without
     * checking it against these.
     */
    public final static String VAR_CURRENT = "CURRENT";
    public final static String VAR_ROOT = "ROOT";

    public final static String VAR_NOW = "NOW";
    public final static String VAR_CLUSTER_TIME = "CLUSTER_TIME";

    public final static String VAR_REMOVE = "REMOVE";
    public final static String VAR_DESCEND = "DESCEND";
    public final static String VAR_PRUNE = "PRUNE";
    public final static String VAR_KEEP = "KEEP";

    private String var;
    private String[] steps;

    @Override
    public ExpressionType getExpressionType() {
        return ExpressionType.PATH_EXPR;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        return new MongoExpression[0];
    }

    /**
     * Traces: "$a.b" gives variable CURRENT with steps [a, b]; "$$ROOT.x" gives ROOT with [x];
     * "$$NOW" gives NOW with no steps. A trailing dot throws before splitting. Empty segments such
     * as "$a..b", or a bare "$", are rejected only in the single-"$" branch. Any path without a
     * leading "$" throws.
     */
    public MongoPathExpr(String path) throws MongoSodaException {
        if (path.endsWith("."))
            throw MongoCmd.buildException(MongoMessage.RR_DOT_IN_END_PATH_EXP);

        steps = path.split("\\.");
        String field = steps[0];
        if (field.startsWith("$$")) {
            var = steps[0].substring(2);
            String[] newSteps = new String[steps.length - 1];
            for (int i = 1; i < steps.length; i++) {
                newSteps[i - 1] = steps[i];
            }
            steps = newSteps;
        } else if (field.startsWith("$")) {
            var = VAR_CURRENT;
            steps[0] = steps[0].substring(1);
            for (String step : steps) {
                if (step.length() == 0)
                    throw new MongoSodaException(MongoMessage.RR_EMPTY_PATH_EXPR);
            }
        } else {
            throw new MongoSodaException("Invalid path: " + path);
        }
    }


    public String[] getSteps() {
        return steps;
    }

    public String getVariable() {
        return var;
    }


    /**
     * True only when no steps remain, which happens for a "$$" path with no dot, such as "$$ROOT".
     */
    public boolean isSimplePath() {
        return steps.length == 0;
    }
}
