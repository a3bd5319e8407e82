// Stand-in for an ad service's ad request.
package unnamed;

public class AdQuery {
    public static class Builder {
        public AdQuery build() {
            return new AdQuery();
        }
    }
}
