// Stand-in for DSBridge's OnReturnValue (not served here): receives the page's answer to
// DWebView.callHandler (see DWebView for the protocol).
package wendu.dsbridge;

public interface OnReturnValue<T> {
    void onValue(T value);
}
