// Stand-in for the platform's request context: the process runs as one user.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();
    private final long currUserId = 1L;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
