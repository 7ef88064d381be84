// Stand-in for IAIK's iaik.xml.crypto.XSecProvider (the IAIK library is served by no registry).
// The JDK's own XMLDSig provider does the signature work; addAsProvider makes sure it is there.
package iaik.xml.crypto;

import java.security.Provider;

import javax.xml.crypto.dsig.XMLSignatureFactory;

public class XSecProvider {

	public static Provider addAsProvider(boolean addAsFirst) {
		return XMLSignatureFactory.getInstance("DOM").getProvider();
	}
}
