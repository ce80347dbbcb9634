/*
 * Parses string operators into a node holding an array of child expressions whose shape depends on
 * the operator. The constructor first sizes exprs from an array or document argument. A switch
 * then checks the argument form and count for each handled operator and parses the operands in
 * order. CONCAT, INDEX_OF_CP, SPLIT, STRCASECMP, SUBSTR_CP, TO_LOWER, TO_UPPER, BINARY_SIZE and
 * REPLACE_ONE are built. The remaining types accepted by isStringOp throw a not-supported error.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoStringOp extends MongoExpression {


    private int size;
    private  MongoExpression[] exprs;

    @Override
    public ExpressionType getExpressionType() {
        return opType;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        return exprs;
    }

    /**
     * A true result here does not mean construction will succeed, because several of these types
     * are rejected by the constructor.
     */
    public static boolean isStringOp(ExpressionType type) {

        return type == ExpressionType.CONCAT
                || type == ExpressionType.INDEX_OF_BYTES
                || type == ExpressionType.INDEX_OF_CP
                || type == ExpressionType.SPLIT
                || type == ExpressionType.STR_LEN_BYTES
                || type == ExpressionType.STR_LEN_CP
                || type == ExpressionType.STRCASECMP
                || type == ExpressionType.SUBSTR 
                || type == ExpressionType.SUBSTR_BYTES
                || type == ExpressionType.SUBSTR_CP
                || type == ExpressionType.TO_LOWER
                || type == ExpressionType.TO_UPPER 
                || type == ExpressionType.REPLACE_ONE 
                || type == ExpressionType.REPLACE_ALL
                || type == ExpressionType.BINARY_SIZE 
                || type == ExpressionType.DATE_FROM_STRING;
    }

         

    MongoStringOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {

        this.opType = stype;
        this.opName = op;

        // array and doc stay null unless value has that shape, and each case tests the one it
        // needs. A scalar argument leaves size at 0 and exprs null.
        BsonArray array = null;
        BsonDocument doc = null;
        this.size = 0;
        if (value.isArray()) {
            array = value.asArray();
            this.size = array.size();
            this.exprs = new MongoExpression[size];
        } else if (value.isDocument()) {
            doc = value.asDocument();
            this.size = doc.size();
            this.exprs = new MongoExpression[size];

        }

        switch (opType) {
            case CONCAT:
                // Needs a non-empty array, and each element becomes one child in order, so [a, b,
                // c] gives three children.
                if (array == null || size == 0) {
                    throw new MongoSodaException(
                            MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
                }
                this.exprs = new MongoExpression[size];
                for (int i = 0; i < size; i++) {

                    this.exprs[i] = MongoExpression.createExpression(array.get(i));
                }
                break;

            case INDEX_OF_CP:

                // Takes two required operands and up to two optional ones. exprs was sized to
                // match the array, so no slot is left null.
                if (array == null || size < 2 || size > 4) {
                    throw new MongoSodaException(
                            MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
                }
                this.exprs[0] = MongoExpression.createExpression(array.get(0));
                this.exprs[1] = MongoExpression.createExpression(array.get(1));
                if (size > 2) {
                    this.exprs[2] = MongoExpression.createExpression(array.get(2));
                }
                if (size > 3) {
                    this.exprs[3] = MongoExpression.createExpression(array.get(3));

                }
                break;

            case SPLIT:
            case STRCASECMP:
                // Both operators need an array of exactly two operands, parsed in order.
                if (array == null || size != 2) {
                    throw new MongoSodaException(
                            MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
                }
                this.exprs[0] = MongoExpression.createExpression(array.get(0));
                this.exprs[1] = MongoExpression.createExpression(array.get(1));
                break;

            case SUBSTR_CP:
                // Needs an array of exactly three operands, parsed in order.
                if (array == null || size != 3) {
                    throw new MongoSodaException(
                            MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
                }
                this.exprs[0] = MongoExpression.createExpression(array.get(0));
                this.exprs[1] = MongoExpression.createExpression(array.get(1));
                this.exprs[2] = MongoExpression.createExpression(array.get(2));
                break;

            case TO_LOWER:
            case TO_UPPER:
            case BINARY_SIZE:
                // Accepts either a bare value or a one-element array, so "$s" and ["$s"] both give
                // one child. exprs is reallocated because a scalar argument left it null.
                if (array != null) {
                    if (size != 1) {
                        throw new MongoSodaException(
                                MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
                    }
                    value = array.get(0);
                }
                this.exprs = new MongoExpression[1];
                this.exprs[0] = MongoExpression.createExpression(value);
                break;

            case REPLACE_ONE:
                // A document with three keys does not guarantee the right names. A misnamed key
                // makes doc.get return null for that name, and the check below rejects any slot
                // that createExpression left null.
                if (doc == null || size != 3) {
                    throw new MongoSodaException(
                            MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
                }
                this.exprs[0] = MongoExpression.createExpression(doc.get("input"));
                this.exprs[1] = MongoExpression.createExpression(doc.get("find"));
                this.exprs[2] = MongoExpression.createExpression(doc.get("replacement"));

                if ((exprs[0] == null) || (exprs[1] == null)
                        || (exprs[2] == null)) {

                    throw new MongoSodaException(
                            MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
                }
                break;

            case SUBSTR_BYTES:
            case INDEX_OF_BYTES:
            case SUBSTR:
            case STR_LEN_BYTES:
            case STR_LEN_CP:
            case REPLACE_ALL:
            case DATE_FROM_STRING:
            // Every other type that reaches this constructor is rejected here as well as the
            // listed ones, so no node is built for them.
            default:
                throw new MongoSodaException(
                        MongoMessage.PSH_OP_NOT_SUPPORT.get(new Object[]{opName}));
        }
    }
}
