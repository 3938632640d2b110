/* Stand-in for JSR-120 (Wireless Messaging API), which MicroEmulator lacks: the members that SmsForm calls. */
package javax.wireless.messaging;

public interface Message {
    String getAddress();
}
