// Stand-in for IAIK's iaik.logging.impl.TransactionIdImpl (the IAIK library is served by no registry).
package iaik.logging.impl;

import iaik.logging.TransactionId;

public class TransactionIdImpl implements TransactionId {

	private final String logId;

	public TransactionIdImpl(String logId) {
		this.logId = logId;
	}

	@Override
	public String getLogID() {
		return logId;
	}
}
