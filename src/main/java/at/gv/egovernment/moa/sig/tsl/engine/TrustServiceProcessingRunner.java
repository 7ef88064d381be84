/*
 * Imports the services of one trust service provider from a national trust list into the database
 * and a certificate cache. run walks each service: current X.509 digital identities become
 * processing containers, each history instance with identifiers is matched against those
 * containers to produce history entries, and then all entries are cached and written over an
 * auto-commit connection opened for that service and closed after it. A TslProcessingException
 * from connecting, writing or closing ends the whole provider import, including its remaining
 * services, and is only logged, so run itself returns normally.
 */
package at.gv.egovernment.moa.sig.tsl.engine;

import at.gv.egovernment.moa.sig.tsl.TslConstants;
import at.gv.egovernment.moa.sig.tsl.database.AbstractDBService;
import at.gv.egovernment.moa.sig.tsl.database.IDBService;
import at.gv.egovernment.moa.sig.tsl.database.connection.SqlConnectionWrapper;
import at.gv.egovernment.moa.sig.tsl.engine.data.BinaryHashCache;
import at.gv.egovernment.moa.sig.tsl.engine.data.PointerToNationalTsl;
import at.gv.egovernment.moa.sig.tsl.engine.data.TspProcessingContainter;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;
import at.gv.egovernment.moa.sig.tsl.exception.TslProcessingException;
import at.gv.egovernment.moa.sig.tsl.utils.TspServiceParserUtils;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.etsi.uri._02231.v2_.DigitalIdentityType;
import org.etsi.uri._02231.v2_.ServiceHistoryInstanceType;
import org.etsi.uri._02231.v2_.TSPServiceInformationType;
import org.etsi.uri._02231.v2_.TSPServiceType;
import org.etsi.uri._02231.v2_.TSPServicesListType;
import org.etsi.uri._02231.v2_.TSPType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustServiceProcessingRunner implements Runnable {
	
	private final static Logger log = LoggerFactory.getLogger(TrustServiceProcessingRunner.class);
	private final IDBService dbService;
	private final TSPType tsp;
	/**
	 * Supplies the country code passed to every parse and write call and the list URL stored with
	 * each row.
	 */
	private final PointerToNationalTsl pointer;
	private final String tspName;
	
	public TrustServiceProcessingRunner(IDBService dbService, TSPType tsp, PointerToNationalTsl pointer, String tspName) {
		this.tsp = tsp;
		this.pointer = pointer;
		this.dbService = dbService;
		this.tspName = tspName;
	}
	
	
	@Override
	public void run() {
		try {
			final TSPServicesListType tspServices = tsp.getTSPServices();
			if (tspServices != null) {
				final Iterator<TSPServiceType> tspServiceInterator = tspServices.getTSPService().iterator();
				while (tspServiceInterator.hasNext()) {
					final TSPServiceType tspService = tspServiceInterator.next();
					// Both lists are fresh for each service, so matches and writes never cross
					// service boundaries.
					final List<TspProcessingContainter> tspResult  = new ArrayList<TspProcessingContainter>();
					final List<TspProcessingContainter> tspHistoryResult = new ArrayList<TspProcessingContainter>();

					final TSPServiceInformationType tspServiceInfo = tspService.getServiceInformation();
					final String tsName = TspServiceParserUtils.getTrustServiceName(tspServiceInfo, pointer.getCountryCode(), tspName);
					// Services without a digital identity block produce no current entries, and
					// then no history entry can match either.
					if (tspServiceInfo.getServiceDigitalIdentity() != null) {
						for (DigitalIdentityType el : tspServiceInfo.getServiceDigitalIdentity().getDigitalId()) {
							if (el.getX509Certificate() != null) {
								// Only X.509 certificate identities create entries; any other
								// identity of the current service is only logged as unsupported.
								TspServiceParserUtils.processTSPX509CertificateEntry(tspResult, el.getX509Certificate(), tspServiceInfo, pointer.getCountryCode(), tspName, tsName);
							} else {
								log.debug("TrustService:" + tsName + " contains a NOT supported 'DigitalID' type. Only " + TslConstants.SERVICEDIGITALIDTYPES.X509Certificate.name() + " is supported.");	
							}
						}
					}
					
					//process service history
					if (tspService.getServiceHistory() != null) {
						final Iterator<ServiceHistoryInstanceType> historyInterator = tspService.getServiceHistory().getServiceHistoryInstance().iterator();
						while (historyInterator.hasNext()) { 
							final ServiceHistoryInstanceType history = historyInterator.next();
							if (history.getServiceDigitalIdentity() != null) {
								// Reset per history instance; if an instance lists several
								// identities of one kind, the last one wins.
								X509Certificate historyCert = null;
								String certHash = null;
								String certSKI = null;
								String certSubjectName = null;
								for (DigitalIdentityType el : history.getServiceDigitalIdentity().getDigitalId()) {
									if (el.getX509Certificate() != null) {
										try {
											// certHash is only set after the certificate parsed,
											// so a non-null certHash always comes with a non-null
											// historyCert.
											historyCert = new X509Certificate(el.getX509Certificate());
											certHash = Util.toString(historyCert.getFingerprint("SHA-1"), ""); 
										} catch (CertificateException | NoSuchAlgorithmException e) {
											log.warn("NOT valid X509Certificate in TrustService History:"  + tsName, e);
										}
									} else if (el.getX509SKI() != null) {
										certSKI = Util.toString(el.getX509SKI(), "");
									} else if (el.getX509SubjectName() != null) {
										try {
											// The subject name is normalized to RFC 2253 form so
											// it can be compared with getCertSubDN of the current
											// entries.
											certSubjectName = new Name(el.getX509SubjectName()).getRFC2253String();
										} catch (RFC2253NameParserException e) {
											log.warn("Can not normalize SubjectName:" + el.getX509SubjectName() + 
												" Country:" + pointer.getCountryCode() + " TrustServiceProvider:" + tspName);
										}
									}
								}
								
								// Checks each current entry in order: a certificate fingerprint
								// match wins, then SKI alone only when no subject name was given,
								// then subject name alone only when no SKI was given, then both
								// together; a given SKI and subject name must both agree with the
								// same entry.
								for (TspProcessingContainter el : tspResult) {
									if (certHash != null && certHash.equals(el.getCertHash())) {
										// Only this branch stores the certificate taken from the
										// history instance itself; the other branches reuse the
										// current entry's certificate, and all of them carry over
										// the current entry's start date.
										TspServiceParserUtils.processTSPX509CertificateEntry(tspHistoryResult, historyCert, 
												history, el.getStartDate(), pointer.getCountryCode(), tspName, tsName);

									} else if (certSKI != null && certSKI.equals(el.getCertSKI()) && certSubjectName == null) { 
										log.debug("Select cert from history only by SKI");
										TspServiceParserUtils.processTSPX509CertificateEntry(tspHistoryResult, el.getCertificate(), 
												history, el.getStartDate(), pointer.getCountryCode(), tspName, tsName);
									} else if (certSubjectName != null && certSubjectName.equals(el.getCertSubDN()) && certSKI == null) {
										log.debug("Select cert from history only by SubjectName");
										TspServiceParserUtils.processTSPX509CertificateEntry(tspHistoryResult, el.getCertificate(), 
												history, el.getStartDate(), pointer.getCountryCode(), tspName, tsName);
									} else if (certSubjectName != null && certSubjectName.equals(el.getCertSubDN()) && 
											certSKI != null && certSKI.equals(el.getCertSKI())) {
										log.debug("Select cert from history by SubjectName and SKI");
										TspServiceParserUtils.processTSPX509CertificateEntry(tspHistoryResult, el.getCertificate(), 
												history, el.getStartDate(), pointer.getCountryCode(), tspName, tsName);
									} else {
										log.info("History contains certificate identifiers, which is not match to a included certificate. History block is skipped");
										continue;
									}
								}
							} else {
								log.debug("History information from Trust-Service:" + tsName + " contains no certificate information. History is skipped");
								continue;
							}
						}
					}
					
					//write to database
					final SqlConnectionWrapper dbConnection;
					try {
						// A new auto-commit connection is opened for every service, after all
						// parsing is done; a failure here aborts the remaining services through
						// the outer catch.
						dbConnection = dbService.connectToDatabase(AbstractDBService.MODE.AUTO_COMMIT_ON);
					} catch (TslDatabaseException e) {
						log.error("Can not connect to SQL database.", e);
						throw new TslProcessingException("Can not connect to SQL database" , e);
					}
					
					//first current certificates/TrustServiceEntries, then history entries
					tspResult.addAll(tspHistoryResult);
					for (TspProcessingContainter el : tspResult) {
						try {
							// The entry is cached by subject DN hash and certificate hash with its
							// DER encoding before the database write; getEncoded can throw
							// CertificateEncodingException, which is handled below.
							BinaryHashCache.getInstance().addCertificateToCache(el.getCertSubDNHash(), el.getCertHash(), el.getCertificate().getEncoded());
							dbService.writeTslCertificateInformation(dbConnection, el, pointer.getCountryCode(), pointer.getUrl().toString(), tspName);
						} catch (TslProcessingException e) {
							// An invalid certificate only skips this entry; the loop continues
							// with the next one.
							log.warn("TrustService:" + tsName + " contains a NOT valid X509 certificate. Certificate:" + el.getCertificate().getSubjectDN().getName(), e);
							continue;
						} catch (TslDatabaseException e) {
							log.error("TSL service can not write to database.", e);
							try {
								// The connection is closed before rethrowing so it is not left
								// open; a close failure is logged and the original write error is
								// still thrown.
								dbConnection.closeConnection();
							} catch (TslDatabaseException e1) {
								log.error("Can not disconnect from SQL database.", e1);
							}
							throw new TslProcessingException("TSL service can not write to database.", e);
						} catch (CertificateEncodingException e){
							// Logged without the exception and the loop moves on, so this entry is
							// neither cached nor written and the service is not aborted.
							log.error("Can not process X509Certificate with SubjectName:" + el.getCertSubDN());
						}
					}	
					
					//close connection
					try {
						// Closed once per service after all its entries are written.
						dbConnection.closeConnection();
					} catch (TslDatabaseException e) {
						log.error("Can not connect to SQL database.", e);
						throw new TslProcessingException("Can not disconnect from SQL database" , e);
					}
				}
			}
		} catch (TslProcessingException e) {
			// Catching here keeps exceptions out of run, so a failed provider is visible only in
			// this log line.
			log.error("Import Trust Service-Provider:" + tspName + " from " + pointer.getCountryCode() + " FAILED.", e);
		}
	}


}
