// Stand-in for DSBridge's CompletionHandler (not served here): how an async @JavascriptInterface
// method of an object added to a DWebView answers the page (see DWebView for the protocol).
package wendu.dsbridge;

public interface CompletionHandler<T> {
    /** Sends value to the page's callback as the last answer. */
    void complete(T value);

    /** Ends the call with no value. */
    void complete();

    /** Sends value to the page's callback and leaves the call open for more. */
    void setProgressData(T value);
}
