/*
 * Carries TSL evaluation output as rows, each pairing a service type identifier with that entry's
 * extensions. The nested TSLEndEntityResult adds the qualifier URIs and service type chosen for an
 * end-entity certificate. Every value is stored and returned exactly as passed, with no copying or
 * null checks.
 */
package at.gv.egovernment.moa.sig.tsl.engine.data;

import java.net.URI;
import java.util.List;

import org.etsi.uri._02231.v2_.ExtensionsListType;

public class TSLEvaluationResult implements ITslEvaluationResult {

	private final List<TSLResultRow> resultRows;

	public TSLEvaluationResult(List<TSLResultRow> resultRows) {
		this.resultRows = resultRows;
	}

	@Override
	public List<TSLResultRow> getResultRows() {
		return resultRows;
	}

	/**
	 * Service type and extensions of one DigitalIdContext row.
	 */
	public static class TSLResultRow {

		private final URI serviceTypeIdentifier;
		private final ExtensionsListType extensions;

		public TSLResultRow(URI serviceTypeIdentifier, ExtensionsListType extensions) {
			this.serviceTypeIdentifier = serviceTypeIdentifier;
			this.extensions = extensions;
		}

		public URI getServiceTypeIdentifier() {
			return serviceTypeIdentifier;
		}

		public ExtensionsListType getExtensions() {
			return extensions;
		}

		/**
		 * Declared inside TSLResultRow yet extending TSLEvaluationResult, so it is named
		 * TSLEvaluationResult.TSLResultRow.TSLEndEntityResult; its rows come from the superclass,
		 * and only the two evaluated values are its own.
		 */
		public static class TSLEndEntityResult extends TSLEvaluationResult implements ITslEndEntityResult {

			private final List<URI> evaluatedQualifier;
			private final URI evaluatedServiceTypeIdentifier;

			public TSLEndEntityResult(List<TSLResultRow> resultRows, List<URI> evaluatedQualifier,
					URI evaluatedServiceTypeIdentifier) {
				super(resultRows);
				this.evaluatedQualifier = evaluatedQualifier;
				this.evaluatedServiceTypeIdentifier = evaluatedServiceTypeIdentifier;
			}

			@Override
			public List<URI> getEvaluatedQualifier() {
				return evaluatedQualifier;
			}

			@Override
			public URI getEvaluatedServiceTypeIdentifier() {
				return evaluatedServiceTypeIdentifier;
			}

		}

	}

}
