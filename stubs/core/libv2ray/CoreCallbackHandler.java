// Stands in for libv2ray, the Xray core's Android library (native code that can't run here):
// the callbacks that the core makes into the app.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();
    long shutdown();
    long onEmitStatus(long code, String message);
}
