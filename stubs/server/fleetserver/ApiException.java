// Stand-in for the app's back end (not the real service): a refused request and its reply.
package fleetserver;

/** Thrown by a handler to answer with an error reply (bad input, not found, refused). */
public final class ApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public final Reply reply;

    public ApiException(Reply reply) {
        super("HTTP " + reply.status);
        this.reply = reply;
    }

    public static ApiException notFound(String what) {
        return new ApiException(Reply.error(404, "NOT_FOUND", what + " not found"));
    }

    public static ApiException bad(String message) {
        return new ApiException(Reply.error(400, "BAD_REQUEST", message));
    }
}
