/*
 * Wraps an IabResult in a checked exception whose message is taken from that result; each
 * constructor funnels into the two-argument one, which stores the result.
 */
package cl.pelbeto.micro.billing;

public class IabException extends Exception {
	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}

	public IabResult getResult() {
		return mResult;
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}
}
