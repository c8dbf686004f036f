package javax.wireless.messaging;

/** Stand-in for the JSR-120 interface; only the member the purchase screen calls. */
public interface Message {

	void setAddress(String address);
}
