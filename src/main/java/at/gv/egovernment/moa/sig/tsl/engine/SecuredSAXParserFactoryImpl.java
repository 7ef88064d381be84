/*
 * Wraps the JDK's own SAX parser factory and hardens every parser it creates: DOCTYPE declarations
 * are rejected and external general and parameter entities are turned off. All calls are
 * synchronized because every method uses the one shared delegate factory, and newSAXParser also
 * changes its settings.
 */
package at.gv.egovernment.moa.sig.tsl.engine;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * SAXParserFactory of the JDK that refuses DOCTYPE declarations and external entities.
 */
public class SecuredSAXParserFactoryImpl extends SAXParserFactory {

	private static final String DISALLOW_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl";
	private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
	private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";

	/**
	 * newDefaultInstance returns the built-in JDK implementation without the usual lookup, so it
	 * cannot return another instance of this class even when this class is configured as the
	 * SAXParserFactory.
	 */
	private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

	@Override
	public synchronized SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		// The namespace and validation flags are kept on this wrapper and copied to the delegate
		// on each call; the three security features are set afterwards, so they override any value
		// given earlier through setFeature.
		factory.setNamespaceAware(isNamespaceAware());
		factory.setValidating(isValidating());
		factory.setFeature(DISALLOW_DOCTYPE, true);
		factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
		factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
		return factory.newSAXParser();
	}

	@Override
	public synchronized void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		factory.setFeature(name, value);
	}

	@Override
	public synchronized boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return factory.getFeature(name);
	}

	@Override
	public synchronized void setSchema(Schema schema) {
		factory.setSchema(schema);
	}

	@Override
	public synchronized Schema getSchema() {
		return factory.getSchema();
	}

	@Override
	public synchronized void setXIncludeAware(boolean state) {
		factory.setXIncludeAware(state);
	}

	@Override
	public synchronized boolean isXIncludeAware() {
		return factory.isXIncludeAware();
	}

}
