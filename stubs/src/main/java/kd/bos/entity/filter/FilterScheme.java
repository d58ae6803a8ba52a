// Stand-in for the platform's saved list filter scheme: its conditions as stored (base64 text).
package kd.bos.entity.filter;

public class FilterScheme {

    private final String scheme;

    public FilterScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }
}
