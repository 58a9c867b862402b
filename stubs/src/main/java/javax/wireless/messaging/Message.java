/* Stand-in for JSR-120 (Wireless Messaging API), which MicroEmulator 2.0.4 lacks: the members the project calls. */
package javax.wireless.messaging;

public interface Message {
    String getAddress();
}
