package at.gv.egovernment.moa.sig.tsl.engine.data;

import java.net.URI;
import java.util.List;

/**
 * Result for the end-entity certificate, taken from the nearest certificate of its chain that is on the TSL.
 */
public interface ITslEndEntityResult extends ITslEvaluationResult {

	List<URI> getEvaluatedQualifier();

	URI getEvaluatedServiceTypeIdentifier();

}
