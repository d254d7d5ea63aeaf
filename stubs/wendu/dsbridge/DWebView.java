// Stand-in for DSBridge's DWebView (not served here): a WebView that bridges the page and the Java
// objects added to it, with this small protocol of its own.
//
// The page sees one JavascriptInterface, window.dwebBridge:
// - Page to Java: dwebBridge.call(name, argJson, callbackId) calls the @JavascriptInterface method
//   `name` ("namespace.name" for an object added under a namespace) of an added object with the
//   parsed JSON argument (an object as JSONObject, an array as JSONArray, none as null). A method
//   (arg) has its return value returned as JSON text. A method (arg, CompletionHandler) returns
//   null; its complete(v) and setProgressData(v) run dwebCallback(callbackId, vJson, done) in the
//   page, done being true for complete and false for setProgressData.
// - Java to page: callHandler(name, args, onReturn) runs dwebHandler(id, "name", argsJsonArray) in
//   the page; the page answers with dwebBridge.reply(id, valueJson), whose value reaches onReturn.
// Script runs and answers go to the main thread; a method that throws throws to the page.
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DWebView extends WebView {
    public static final String BRIDGE = "dwebBridge";

    private final Map<String, Object> objects = new ConcurrentHashMap<>();
    private final Map<Integer, OnReturnValue<Object>> pending = new ConcurrentHashMap<>();
    private int lastId;

    public DWebView(Context context) {
        this(context, null);
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new Bridge(), BRIDGE);
    }

    /** Exposes object's @JavascriptInterface methods to the page, under namespace if not null. */
    public void addJavascriptObject(Object object, String namespace) {
        objects.put(namespace == null ? "" : namespace, object);
    }

    public <T> void callHandler(String method, OnReturnValue<T> onReturn) {
        callHandler(method, null, onReturn);
    }

    public void callHandler(String method, Object[] args) {
        callHandler(method, args, null);
    }

    @SuppressWarnings("unchecked")
    public <T> void callHandler(String method, Object[] args, OnReturnValue<T> onReturn) {
        int id = ++lastId;
        if (onReturn != null) {
            pending.put(id, (OnReturnValue<Object>) onReturn);
        }
        JSONArray array = new JSONArray();
        if (args != null) {
            for (Object arg : args) {
                array.put(JSONObject.wrap(arg));
            }
        }
        // The script runs at once, so a call made before the page defines dwebHandler is lost;
        // DSBridge's DWebView holds such calls until the page's bridge starts.
        evaluate("dwebHandler(" + id + ", " + JSONObject.quote(method) + ", " + array + ")");
    }

    /** The one object the page sees as window.dwebBridge. */
    public class Bridge {
        @JavascriptInterface
        public String call(String name, String argJson, int callbackId) throws Exception {
            int dot = name.lastIndexOf('.');
            Object target = objects.get(dot < 0 ? "" : name.substring(0, dot));
            String methodName = name.substring(dot + 1);
            Object arg = parse(argJson);
            for (Method m : target == null ? new Method[0] : target.getClass().getMethods()) {
                if (!m.getName().equals(methodName) || !m.isAnnotationPresent(JavascriptInterface.class)) {
                    continue;
                }
                Class<?>[] types = m.getParameterTypes();
                try {
                    if (types.length == 1) {
                        return json(m.invoke(target, arg));
                    }
                    if (types.length == 2 && types[1] == CompletionHandler.class) {
                        m.invoke(target, arg, new Answer(callbackId));
                        return null;
                    }
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
            // A missing method or namespace throws here, which the WebView raises in the page as a
            // JavaScript error; DSBridge's DWebView answers with an error code and message
            // instead.
            throw new IllegalArgumentException("No JavascriptInterface method " + name);
        }

        @JavascriptInterface
        public void reply(int id, String valueJson) throws JSONException {
            OnReturnValue<Object> onReturn = pending.remove(id);
            Object value = parse(valueJson);
            if (onReturn != null) {
                onMain(() -> onReturn.onValue(value));
            }
        }
    }

    private class Answer implements CompletionHandler<Object> {
        private final int callbackId;

        Answer(int callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void complete(Object value) {
            send(value, true);
        }

        @Override
        public void complete() {
            send(null, true);
        }

        @Override
        public void setProgressData(Object value) {
            send(value, false);
        }

        private void send(Object value, boolean done) {
            evaluate("dwebCallback(" + callbackId + ", " + json(value) + ", " + done + ")");
        }
    }

    private void evaluate(String script) {
        onMain(() -> evaluateJavascript(script, null));
    }

    private static void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    private static Object parse(String json) throws JSONException {
        if (json == null || json.isEmpty()) {
            return null;
        }
        Object value = new JSONTokener(json).nextValue();
        return value == JSONObject.NULL ? null : value;
    }

    private static String json(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
    }
}
