package at.gv.egovernment.moa.sig.tsl.engine.data;

import java.util.List;

/**
 * TSL entries found for one certificate at its check time.
 */
public interface ITslEvaluationResult {

	List<TSLEvaluationResult.TSLResultRow> getResultRows();

}
