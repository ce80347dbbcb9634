// Stand-in for the vendor's oracle.json.common API: only the members this project calls.
package oracle.json.common;

import jakarta.json.Json;
import jakarta.json.stream.JsonParserFactory;

/**
 * Holds the shared jakarta.json factories.
 */
public class JsonFactoryProvider {
    private final JsonParserFactory parserFactory = Json.createParserFactory(null);

    public JsonParserFactory getParserFactory() {
        return parserFactory;
    }
}
