// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda.rdbms.impl;

import java.nio.charset.StandardCharsets;

import oracle.soda.OracleDocument;
import standin.soda.SodaStore;

/**
 * A document as created by OracleDatabase or as stored; its content is never copied or changed.
 */
public class OracleDocumentImpl implements OracleDocument {
    private final String key;
    private final String version;
    private final byte[] content;

    /**
     * @param version null for a document not stored yet
     * @param content JSON text (UTF-8) or the binary image; null for a header-only document
     */
    public OracleDocumentImpl(String key, String version, byte[] content) {
        this.key = key;
        this.version = version;
        this.content = content;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean isBinary() {
        return SodaStore.isBinary(content);
    }

    @Override
    public byte[] getContentAsByteArray() {
        return content;
    }

    @Override
    public String getContentAsString() {
        if (content == null) {
            return null;
        }
        return isBinary() ? SodaStore.toJson(SodaStore.decode(content))
                          : new String(content, StandardCharsets.UTF_8);
    }

    /**
     * The content as the binary image (JSON text is converted).
     */
    public byte[] getBinaryContentAsByteArray() {
        return isBinary() ? content : SodaStore.encode(SodaStore.decode(content));
    }
}
