/*
 * Writes DER certificate encodings into a two-level folder tree under one root directory, reached
 * through the static instance that getInstance returns. initialize sets or creates the root first,
 * then each addCertificateToCache call stores an encoding in a folder named by subjectDNHash and a
 * file named by certHash.
 */
package at.gv.egovernment.moa.sig.tsl.engine.data;

import at.gv.egovernment.moa.sig.tsl.exception.TslInitializationException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the DER encoding of each imported certificate on disk: one folder per subject-DN hash,
 * one file per certificate fingerprint.
 */
public class BinaryHashCache {

	private final static Logger log = LoggerFactory.getLogger(BinaryHashCache.class);

	private static final BinaryHashCache instance = new BinaryHashCache();

	private File cacheDirectory = null;

	public static BinaryHashCache getInstance() {
		return instance;
	}

	public synchronized void initialize(String pathToCacheDirectory) throws TslInitializationException {
		File dir = new File(pathToCacheDirectory);
		// An existing directory is reused; a path that is missing and cannot be created, or that
		// names a plain file, aborts initialization.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new TslInitializationException("Can not create hash-cache directory: " + pathToCacheDirectory);
		}
		cacheDirectory = dir;
	}

	public void addCertificateToCache(String subjectDNHash, String certHash, byte[] encodedCertificate) {
		File dir = new File(cacheDirectory, subjectDNHash);
		try {
			// The mkdirs result is ignored because it is also false when the folder already
			// exists; a real failure shows up as an IOException from Files.write and is only
			// logged. Writing the same certHash again overwrites the file.
			dir.mkdirs();
			Files.write(new File(dir, certHash).toPath(), encodedCertificate);
		} catch (IOException e) {
			log.warn("Can not write certificate " + certHash + " to hash-cache directory.", e);
		}
	}

}
