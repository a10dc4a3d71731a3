// Stand-in for the broker's server, used for runs and tests of the app (not the real server).
package broker;

/** One named call of the stand-in: computes the reply body from the request and the state. */
public interface Call {
	String answer(Request r) throws Exception;
}
