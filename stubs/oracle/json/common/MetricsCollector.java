// Stand-in for the vendor's oracle.json.common API: only the members this project calls.
package oracle.json.common;

/**
 * Collector of request metrics; the project only passes it around, so it has no members.
 */
public class MetricsCollector {
}
