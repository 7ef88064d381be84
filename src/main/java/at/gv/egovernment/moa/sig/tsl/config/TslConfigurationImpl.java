/*
 * Holds the settings a TSL service reads: the EU list URL, a working directory from which every
 * database, trust-anchor and cache path is derived, a multi-threaded import flag and network
 * timeouts. Setters check their input and throw TslConfigurationException rather than keep a bad
 * value, while getters return stored or fixed values.
 */
package at.gv.egovernment.moa.sig.tsl.config;

import at.gv.egovernment.moa.sig.tsl.api.ITslConfiguration;
import at.gv.egovernment.moa.sig.tsl.exception.TslConfigurationException;
import at.gv.egovernment.moa.sig.tsl.utils.MiscUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TslConfigurationImpl implements ITslConfiguration {
  
  private static final Logger log = LoggerFactory.getLogger(TslConfigurationImpl.class);
  
  /**
   * Stays null until setEuTslURL succeeds.
   */
  private URL euTslUrl = null;
  
  private String tslWorkingDirectory;
  
  private boolean isMultiThreadedImport = true;
  
  /**
   * In milliseconds; defaults to 30 seconds.
   */
  private int readTimeout = 30000;
  
  @Override
  public String getServiceID() {
    return "DefaultTSLService";
  }
  
  @Override
  public URL getEuTslUrl() {
    return euTslUrl;
  }
  
  /**
   * A null, empty or malformed string throws and leaves the previously stored URL unchanged.
   */
  public void setEuTslURL(final String euTslUrl) throws TslConfigurationException {
    if (MiscUtil.isNotEmpty(euTslUrl)) {
      try {
        this.euTslUrl = new URL(euTslUrl);
      } catch (final MalformedURLException e) {
        throw new TslConfigurationException("URL to European TSL is not a valid URL", e);
      }
    } else {
      throw new TslConfigurationException("URL to European TSL is null or empty");
    }
  }

  /**
   * The directory must already exist. One trailing slash is removed, so "/data/tsl/" is stored as
   * "/data/tsl" and the getters' "/tsl.sqlite" then gives "/data/tsl/tsl.sqlite" with a single
   * separator.
   */
  public void setTslWorkingDirectory(final String directoryPath) throws TslConfigurationException {
    // verify if the base directory exists
    if (MiscUtil.isNotEmpty(directoryPath)) {
      final File dir = new File(directoryPath);
      if (dir.exists() && dir.isDirectory()) {
        if (directoryPath.endsWith("/")) {
          tslWorkingDirectory = directoryPath.substring(0, directoryPath.length()- 1);
        } else {
          tslWorkingDirectory = directoryPath;
        }
      } else {
        log.info("TSL Working directory does not exist or is not a directory.");
        throw new TslConfigurationException("TSL Working directory does not exist or is not a directory.");
      }
    } else {
      throw new TslConfigurationException("TSL working directory is null or empty");
    }
  }

  /**
   * Takes seconds and stores milliseconds, e.g. 45 becomes 45000; zero or negative values are
   * ignored, keeping the earlier value.
   */
  public void setNetworkReadTimeout(int timeout) {
    if (timeout > 0) {
      this.readTimeout = timeout * 1000;
    }
    
  }

  public void setMultiThreadedEnabled(boolean flag) {
    isMultiThreadedImport = flag;
    
  }

  
  @Override
  public String getPathToSQLiteDatabaseFile() {
    return tslWorkingDirectory + "/tsl.sqlite";
  }
  
  @Override
  public String getPathToSecondSQLiteDatabaseFile() {
    return tslWorkingDirectory + "/tsl_second.sqlite";
  }
  
  @Override
  public String getPathToTrustAnchorEU() {
    return tslWorkingDirectory + "/trust/eu/";
  }

  @Override
  public String getPathToTrustAnchorMS() {
    return tslWorkingDirectory + "/trust/ms/";
  }

  @Override
  public String getPathToTslHashCacheDirectory() {
    return tslWorkingDirectory + "/hashcache/";
  }

  @Override
  public String getPathToTslTemporaryDirectory() {
    // Both this and the certificate cache directory lie inside the hash cache directory.
    return tslWorkingDirectory + "/hashcache/" + "tmp";
  }
  
  @Override
  public String getPathToTslCertificateCacheDirectory() {
    return tslWorkingDirectory + "/hashcache/" + "subjectdn";
    
  }
  
  @Override
  public boolean isMultiThreadedImportEnabled() {
    return isMultiThreadedImport;
  }

  @Override
  public int getNetworkConnectionTimeout() {
    // Fixed at 30 seconds; unlike the read timeout, no setter changes it.
    return 30 * 1000;
  }

  @Override
  public int getNetworkReadTimeout() {
    return readTimeout;
  }

}
