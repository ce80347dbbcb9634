// Stand-in for the vendor's oracle.json.util.Pair: only the members this project calls.
package oracle.json.util;

/**
 * Two values carried together.
 */
public class Pair<A, B> {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }
}
