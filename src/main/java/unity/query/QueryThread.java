package unity.query;

/**
 * Executes one local query in its own thread. Any failure is recorded in the local query
 * as an error message, so that the scan waiting for its results reports the error instead
 * of waiting forever.
 */
public class QueryThread implements Runnable {

    private LocalQuery lq;
    private GlobalQuery gq;

    public QueryThread(LocalQuery lq, GlobalQuery gq) {
        this.lq = lq;
        this.gq = gq;
    }

    public void run() {
        try {
            lq.execute(gq.getConnection());
        } catch (Throwable e) {
            lq.setErrorMessage(e.toString());
        }
    }
}
