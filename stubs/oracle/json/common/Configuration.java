// Stand-in for the vendor's oracle.json.common.Configuration: only the member this project
// calls.
package oracle.json.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Shared settings of the JSON layer.
 */
public class Configuration {

    /** The character set of JSON text and of SASL payloads. */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
}
