/*
 * Checks that TslConfigurationImpl setters reject bad input while keeping the last valid value,
 * and derive paths and units from it.
 */
package at.gv.egovernment.moa.sig.tsl.config;

import static org.junit.jupiter.api.Assertions.*;

import at.gv.egovernment.moa.sig.tsl.exception.TslConfigurationException;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TslConfigurationImplTest {

	@TempDir
	Path tmp;

	@Test
	void settersAcceptValidAndRejectBadInput() throws Exception {
		TslConfigurationImpl config = new TslConfigurationImpl();
		config.setEuTslURL("http://127.0.0.1/eu.xml");
		// Blank and non-URL strings are rejected and the earlier URL stays set.
		assertThrows(TslConfigurationException.class, () -> config.setEuTslURL(""));
		assertThrows(TslConfigurationException.class, () -> config.setEuTslURL("no url"));
		assertEquals("http://127.0.0.1/eu.xml", config.getEuTslUrl().toString());

		// The trailing slash is accepted and not doubled in the derived paths below.
		config.setTslWorkingDirectory(tmp + "/");
		assertThrows(TslConfigurationException.class, () -> config.setTslWorkingDirectory(tmp + "/missing"));
		assertThrows(TslConfigurationException.class, () -> config.setTslWorkingDirectory(null));
		assertEquals(tmp + "/tsl.sqlite", config.getPathToSQLiteDatabaseFile());
		assertEquals(tmp + "/trust/eu/", config.getPathToTrustAnchorEU());

		config.setNetworkReadTimeout(45);
		// Zero is ignored, so the earlier 45 seconds remain, reported in milliseconds as 45000.
		config.setNetworkReadTimeout(0);
		assertEquals(45000, config.getNetworkReadTimeout());
	}

}
