package backend;

/**
 * A failed answer: the HTTP status and the code of its meta block. Failures of the app's rules (a wrong
 * code, not enough money) go out with HTTP 200 and a failing meta code, which the app's listeners check;
 * a missing or unknown token goes out as HTTP 401.
 */
public class ApiException extends Exception {

    final int status;
    final int code;

    public ApiException(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /** A refusal by the app's rules: HTTP 200, meta code. */
    public static ApiException fail(int code, String message) {
        return new ApiException(200, code, message);
    }

    public static ApiException notFound(String what) {
        return new ApiException(200, 404, what + " not found");
    }

    public static ApiException badRequest(String message) {
        return new ApiException(200, 400, message);
    }

    public static ApiException unauthorized() {
        return new ApiException(401, 401, "invalid or missing access token");
    }
}
