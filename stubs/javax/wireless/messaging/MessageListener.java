package javax.wireless.messaging;

/** Stand-in for the JSR-120 interface; the game only names the type. */
public interface MessageListener {
}
