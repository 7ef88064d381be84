/*
 * Builds a TSL service from a configuration by first initializing it and then running one update,
 * so the caller only ever receives a service that has passed both steps.
 */
package at.gv.egovernment.moa.sig.tsl;

import at.gv.egovernment.moa.sig.tsl.api.ITslConfiguration;
import at.gv.egovernment.moa.sig.tsl.api.ITslService;
import at.gv.egovernment.moa.sig.tsl.exception.TslException;
import at.gv.egovernment.moa.sig.tsl.impl.TslServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TslClientFactory {

	private static final Logger log = LoggerFactory.getLogger(TslClientFactory.class);

	public static ITslService buildTslService(ITslConfiguration config) throws TslException {
		ITslService tslService = new TslServiceImpl();
		log.debug("Build new TSL service-client with ID:"+config.getServiceID());			
		// Initialize comes before the update; a TslException from either step propagates and no
		// service is returned.
		tslService.initialize(config);
		log.debug("TSL service-client with ID:"+config.getServiceID()+"is initialized. Starting TSL service update process ... ");			
		tslService.updateTSLInformation();
		log.info("TSL service-client with ID:"+config.getServiceID()+"is up-to-date.");			
		return tslService;
	}

}
