// Stand-in for the vendor's oracle.json.common.Message: only the members this project calls.
package oracle.json.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A numbered message whose text lives in a ResourceBundle supplied by the subclass.
 *
 * The bundle key of a message is getPrefix() + "-" + the int key zero-padded to five digits: with
 * prefix "MONGO", key 59 is "MONGO-00059" and key 3001 is "MONGO-03001".
 *
 * The bundle text is always run through java.text.MessageFormat, with or without parameters, so
 * every text uses {0}, {1}... for its parameters and writes a single quote as ''.
 */
public abstract class Message {

    private final int key;

    protected Message(int key) {
        this.key = key;
    }

    /** The numeric key of this message. */
    public int getKey() {
        return key;
    }

    /** The bundle that holds the texts of this kind of message. */
    protected abstract ResourceBundle getBundle();

    /** The prefix of the bundle keys of this kind of message. */
    protected abstract String getPrefix();

    /**
     * Returns the text of this message with {0}, {1}... replaced by params. If the bundle has no
     * entry for the key, returns the bundle key followed by the params instead of failing.
     */
    public String get(Object... params) {
        String bundleKey = String.format("%s-%05d", getPrefix(), key);
        String text;
        try {
            text = getBundle().getString(bundleKey);
        } catch (MissingResourceException e) {
            StringBuilder sb = new StringBuilder(bundleKey);
            if (params != null) {
                for (Object p : params) {
                    sb.append(' ').append(p);
                }
            }
            return sb.toString();
        }
        return MessageFormat.format(text, params);
    }
}
