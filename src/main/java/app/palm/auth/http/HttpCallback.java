/*
 * Receives the outcome of an asynchronous request: a body, or a failure code and message.
 */
package app.palm.auth.http;

public interface HttpCallback<T> {
    void onSuccess(T result);

    void onFailure(int code, String message);
}
