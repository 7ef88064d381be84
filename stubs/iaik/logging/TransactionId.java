// Stand-in for IAIK's iaik.logging.TransactionId (the IAIK library is served by no registry).
package iaik.logging;

public interface TransactionId {

	String getLogID();
}
