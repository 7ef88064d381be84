/*
 * Runs a TSL client service and guards it with an initialization flag. initialize sets
 * process-wide state (hash cache directory, system SAX parser factory, name-parser keywords, XML
 * security provider) and creates a fresh SQLite file with its database service. Evaluation,
 * update, cert-store and deprecated calls refuse to run until then; buildTrustStoreProfile and
 * getCurrentTSLClientStatus skip that check. The config and dbService stored by initialize are
 * shared by every call, and each engine-based call builds a new TslEngine from them.
 * updateTSLInformation walks the EU TSL and then national TSLs in rounds, and finally prunes
 * certificates from the database. evaluate maps the engine's result for the first chain entry to
 * an end-entity result, null, or an error.
 */
package at.gv.egovernment.moa.sig.tsl.impl;

import at.gv.egovernment.moa.sig.tsl.TslConstants;
import at.gv.egovernment.moa.sig.tsl.api.ITslConfiguration;
import at.gv.egovernment.moa.sig.tsl.api.ITslService;
import at.gv.egovernment.moa.sig.tsl.database.DatabaseServiceFactory;
import at.gv.egovernment.moa.sig.tsl.database.IDBService;
import at.gv.egovernment.moa.sig.tsl.engine.SecuredSAXParserFactoryImpl;
import at.gv.egovernment.moa.sig.tsl.engine.TslEngine;
import at.gv.egovernment.moa.sig.tsl.engine.data.BinaryHashCache;
import at.gv.egovernment.moa.sig.tsl.engine.data.ITslEndEntityResult;
import at.gv.egovernment.moa.sig.tsl.engine.data.ITslEvaluationResult;
import at.gv.egovernment.moa.sig.tsl.engine.data.PointerToNationalTsl;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLEvaluationResult;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLProcessingResultElement;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;
import at.gv.egovernment.moa.sig.tsl.exception.TslException;
import at.gv.egovernment.moa.sig.tsl.exception.TslInitializationException;
import at.gv.egovernment.moa.sig.tsl.exception.TslPKIException;
import at.gv.egovernment.moa.sig.tsl.exception.TslProcessingException;
import at.gv.egovernment.moa.sig.tsl.pki.TslTrustStoreHandler;
import at.gv.egovernment.moa.sig.tsl.pki.TslTrustStoreProfile;
import at.gv.egovernment.moa.sig.tsl.utils.MiscUtil;

import iaik.asn1.ObjectID;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.utils.RFC2253NameParser;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TslServiceImpl implements ITslService {

	private final static Logger log = LoggerFactory.getLogger(TslServiceImpl.class);
	
	/**
	 * Set only as the last step of a successful initialize, so a failed initialize can be called
	 * again and redoes every step.
	 */
	private boolean isInitialized = false;

	/**
	 * Both stay null until initialize succeeds and are handed to each TslEngine that is created.
	 */
	private ITslConfiguration config = null;
	private IDBService dbService = null;
	
	/**
	 * A repeated call only logs: the new config argument is ignored, and the log line reports the
	 * stored service ID.
	 */
	@Override
	public void initialize(ITslConfiguration config) throws TslInitializationException {
		if (!isInitialized) {
			this.config = config;
			
			//Initialize HashCacheDirectory
			BinaryHashCache.getInstance().initialize(config.getPathToTslHashCacheDirectory());
			
			//Initialize Database - Fresh Database need to be created each time the service initializes !!!!!
			File dbFile = new File(config.getPathToSQLiteDatabaseFile());
			// Deleting and recreating the file gives every start an empty database. The result of
			// delete is not checked, and an IOException from createNewFile aborts initialization.
			try {
				log.debug("Create SQLite databaise file ... ");
				dbFile.delete();
				dbFile.createNewFile();
			} catch (IOException e) {
				throw new TslInitializationException("Could not create database file", e);
			}
			
			//Initialize SecuredSAXParserFactoryImpl
			System.setProperty("javax.xml.parsers.SAXParserFactory", 
		             SecuredSAXParserFactoryImpl.class.getName());
			
			//Register ObjectIDs
			log.debug("### SURNAME registered as " + ObjectID.surName + " ###");
			// Lets RFC 2253 names that use the SURNAME and G keywords parse to the surname and
			// given-name object IDs.
			RFC2253NameParser.register("SURNAME", ObjectID.surName);
			
			log.debug("### G registered as " + ObjectID.givenName + " ###");
			RFC2253NameParser.register("G", ObjectID.givenName);
	
			//Initialize IAIK Xsec
			XSecProvider.addAsProvider(false);
			
			// The database service is built on the file just recreated. A null service is treated
			// as a failure, just like a TslDatabaseException.
			try {
				dbService = DatabaseServiceFactory.buildDatabaseService(dbFile);
				if(dbService == null){
					log.error("Can not build database interaction service!");
					throw new TslInitializationException("Can not build database interaction service!");
				}
			} catch (TslDatabaseException e) {
				throw new TslInitializationException("Can not build database interaction service!", e);
			}			
			
			// Reached only after every step above has succeeded.
			isInitialized = true;
						
		}else{
			log.info("TSL service with ID:" + config.getServiceID() + " is already initialized.");
		}
	}		
	
	/**
	 * Requires initialize first.
	 */
	@Override
	public void updateTSLInformation() throws TslException {
		checkIfInitialized(); 
		log.debug("Starting update process for TSL service with ID:" + config.getServiceID() + " ...");
		TslEngine engine = new TslEngine(config, dbService);
		try{
			// processEUTSL yields the pointers to the national TSLs. If this throws, the loop is
			// skipped entirely and only the clean-up after the catch runs.
			List<PointerToNationalTsl> pointersToOtherTSLs = engine.processEUTSL();
			Iterator<PointerToNationalTsl> interator = pointersToOtherTSLs.iterator();
			// An empty pointer list means no national round is run.
			boolean requireNextIteration = interator.hasNext();
			
			//STEP I: Proccess National TSLs in a loop until no new TSLs ("TSL next TSLs") could be found
			while(requireNextIteration){
				// Pointers found in this round are keyed by URL string, so a TSL referenced by
				// several lists is processed once in the next round. For example, if the AT and DE
				// lists both point to the same URL, it appears once. The de-duplication is only
				// within one round.
				Map<String, PointerToNationalTsl> nextRoundProccesing = new HashMap<String, PointerToNationalTsl>();
				while(interator.hasNext()){
					PointerToNationalTsl pointer = interator.next();
					try{
						List<PointerToNationalTsl> pointerToNextTSLs = engine.processNationalTSL(pointer);
						if(pointerToNextTSLs != null && !pointerToNextTSLs.isEmpty()){
							for(PointerToNationalTsl el : pointerToNextTSLs){
								if(!nextRoundProccesing.containsKey(el.getUrl().toString())){
									nextRoundProccesing.put(el.getUrl().toString(), el);
								}
							}
						}						
					}catch(TslProcessingException e){
						// A failing national TSL is logged and skipped, and the remaining pointers
						// of the round are still processed.
						log.warn("National TSL from " + pointer.getCountryCode() + " can NOT be USED. Reason:"+e.getMessage());
						continue;
					}
				}
				
				// The pointers collected this round become the next round's input. The loop ends
				// only when a round produces no new pointers.
				if(!nextRoundProccesing.isEmpty()){
					interator = nextRoundProccesing.values().iterator();
				}else{
					requireNextIteration = false;
				}
				
			}
		}catch(TslException e){
			// An engine TslException is logged and not rethrown, so processing continues to the
			// clean-up call. That call removes certificates that no longer appear on any TSL, even
			// after a partial update.
			log.info("EU-TSL has an processing error. Clean-up database ... ");						
		}
		
		//STEP II: finally - clean-up certificate which are not an TSL anymore  
		dbService.cleanUPCertificatesWhichNotOnTSLAnyMore();				
		return;
		
	}	

	/**
	 * Uses the current time as the signing time.
	 */
	@Override
	public ITslEndEntityResult evaluate(List<X509Certificate> certificate, TslConstants.X509Model chainModel) throws TslException {
		return evaluate(certificate, new Date(), chainModel);
	}
	
	@Override
	public ITslEndEntityResult evaluate(List<X509Certificate> certificate, Date signingTime, TslConstants.X509Model chainModel) throws TslException {
		// The engine returns an ordered map, and only its first entry is inspected. An empty map
		// would make iterator().next() throw NoSuchElementException.
		checkIfInitialized();
		log.debug("Starting certificate evaluation by using TSL information ... ");
		
		TslEngine engine = new TslEngine(config, dbService);
		LinkedHashMap<X509Certificate, ITslEvaluationResult> tslResult = engine.evaluate(chainModel, certificate, signingTime, new Date());		
		Map.Entry<X509Certificate, ITslEvaluationResult> firstEntityResult = tslResult.entrySet().iterator().next();
		ITslEvaluationResult firstEntityEvaluationResult = firstEntityResult.getValue(); 
				
		// Three outcomes. No result, or a result that is not an end-entity result, gives null. An
		// end-entity result is returned as is. Any other result class raises a TslException. The
		// end-entity check comes before the generic TSLEvaluationResult check, so that type is
		// returned whenever it matches.
		if(firstEntityEvaluationResult == null){
			log.info("Certificate: {} is NOT on the TSL", firstEntityResult.getKey().getSubjectDN());
			return null;
		}else if (firstEntityEvaluationResult instanceof TSLEvaluationResult.TSLResultRow.TSLEndEntityResult){
			log.info("Certificate: {} is on the TSL", firstEntityResult.getKey().getSubjectDN());
			return (ITslEndEntityResult) firstEntityEvaluationResult;
		}else if (firstEntityEvaluationResult instanceof TSLEvaluationResult){
			log.info("Certificate: {} is NOT on the TSL", firstEntityResult.getKey().getSubjectDN());
			return null;
		}else{
			log.error("TSL evaluation results as an unsupported class type: {}", firstEntityEvaluationResult.getClass().getName());
			throw new TslException("TSL evaluation results as an unsupported class type");
		}
		
		
	}
	
	@Override
	public CertStoreParameters getCertStoreWithTSLCertificates() throws TslException {
		checkIfInitialized();
		
		// Only parameters are built here, with the store ID "TSL-" plus the service ID and the
		// hash cache directory from initialize. No store is opened.
		DefaultDirectoryCertStoreParameters csParams = 
				new DefaultDirectoryCertStoreParameters("TSL-"+config.getServiceID(), config.getPathToTslHashCacheDirectory(), false, true);
		
		log.debug("Build CertStore from TSL certificate hashcache directory");
		
		return csParams;
	}

	@Override
	public TslTrustStoreProfile buildTrustStoreProfile(List<String> countryCodes, List<URI> serviceStatus, List<Pattern> serviceType, String trustStoreId) throws TslPKIException {
		// Every given status URI must be a key of SERVICE_STATUS_URI_TO_SHORT, or the first
		// unknown one aborts with TslPKIException. A null list is passed on unchanged.
		if(serviceStatus != null){
			for(URI el : serviceStatus){
				if(!TslConstants.SERVICE_STATUS_URI_TO_SHORT.containsKey(el)){
					log.warn("TSP Status: " + el + " is unkown.");
					throw new TslPKIException("TSP Status: " + el + " is unkown.");
				}
			}
		}else{
			log.info("TSP status is empty or null --> Allow all TSP status for TrustStore with Id:" + trustStoreId);
		}
		
		// Null or empty country codes are only logged and passed to the profile as given.
		if(countryCodes == null || countryCodes.isEmpty()){
			log.info("CountryCodes are empty or null --> Allow all TSP countries for TrustStore with Id:" + trustStoreId);
		}
		
		if(serviceType == null || serviceType.isEmpty()){
			log.info("TSP service-type is null --> Allow all TSP service-types for TrustStore with Id:" + trustStoreId); 
			// The single pattern ".*" matches any service type, so the profile always holds at
			// least one pattern.
			serviceType = Arrays.asList(Pattern.compile(".*"));
		}
		
		// This check runs after status validation, so an unknown status is reported before a
		// missing trust store ID.
		if(MiscUtil.isEmpty(trustStoreId)){ 
			throw new TslPKIException("TrustStoreId is empty or null");
		}		 
		
		TslTrustStoreProfile trustStoreProfile = new TslTrustStoreProfile(countryCodes, serviceStatus, serviceType, trustStoreId);
		
		try {
			// The returned trust store is discarded; the call only probes the factory. A
			// TrustStoreException from it is the trigger to register a TSL handler backed by
			// dbService.
			TrustStoreFactory.getInstance(trustStoreProfile, new TransactionIdImpl("TSL-TrustStore initialization"));
		} catch (TrustStoreException e) {
			log.debug("Register TSL TrustStore handler ...");
			TrustStoreFactory.addTrustStoreHandler(new TslTrustStoreHandler(dbService));
		}
			
		return trustStoreProfile;
	}
	
	/**
	 * No initialization check here; the engine is built from whatever config and dbService are
	 * currently held.
	 */
	@Override
	public List<TSLProcessingResultElement> getCurrentTSLClientStatus(){
		log.debug("Evaluate status for this TSL client ... ");
		TslEngine engine = new TslEngine(config, dbService);
		return engine.getCurrentTSLClientStatus();
	}
	
	/**
	 * Evaluates with the PKIX chain model and returns the qualifiers, or null when the certificate
	 * is not on the TSL.
	 */
	@Deprecated
	@Override
	public List<URI> evaluateQualifier(List<X509Certificate> certificate, Date signingTime) throws TslException {
		ITslEndEntityResult result = evaluate(certificate, signingTime, TslConstants.PKIX_MODEL);
		
		log.debug("Starting certificate 'Qualifier' evaluation by using TSL information ... ");
		
		if(result != null){
			return result.getEvaluatedQualifier();	
		}
		return null;
		
	}
	/**
	 * Uses the current time as the signing time.
	 */
	@Deprecated
	@Override
	public List<URI> evaluateQualifier(List<X509Certificate> asList) throws TslException {
		return evaluateQualifier(asList, new Date());
		
	}

	/**
	 * Evaluates with the PKIX chain model and returns the service type identifier, or null when
	 * the certificate is not on the TSL.
	 */
	@Deprecated
	@Override	
	public URI evaluateServiceTypeIdentifier(List<X509Certificate> certificate, Date signingTime) throws TslException {
		
		ITslEndEntityResult result = evaluate(certificate, signingTime, TslConstants.PKIX_MODEL);
				
		log.debug("Starting certificate 'ServiceType' evaluation by using TSL information ... ");
		if(result != null){
			return result.getEvaluatedServiceTypeIdentifier();
		}
		return null;
		
	}

	/**
	 * Uses the current time as the signing time.
	 */
	@Deprecated
	@Override
	public URI evaluateServiceTypeIdentifier(List<X509Certificate> certificate) throws TslException {
		return evaluateServiceTypeIdentifier(certificate, new Date());
		
	}

	/**
	 * Throws until initialize has completed, because config and dbService are still null before
	 * then.
	 */
	private void checkIfInitialized() throws TslException {
		if(!isInitialized){
			log.error("TSL service is not initialized!");
			throw new TslException("TSL service is not initialized!");
		}
		
	}
}
