// Stand-in for the kd.bos host: the current request (a fixed user)
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() { return CURRENT; }

    public long getCurrUserId() { return 1L; }

    public String getClientFullContextPath() { return "http://localhost:8080/app/"; }
}
