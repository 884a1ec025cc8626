/*
 * Wraps the JDK's default SAX factory with namespace awareness switched on, and passes every
 * parser and feature call through to it.
 */
package cn.ralvitor.eyouhui;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Host set-up: Android's default SAX parser reports namespace-aware local names, which the app's
 * parsers match on; under Robolectric the JDK's parser serves instead, and it does so only when
 * asked. Surefire names this factory in javax.xml.parsers.SAXParserFactory.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {

	/**
	 * newDefaultInstance builds the JDK's own factory directly, without the system-property lookup
	 * that names this class, so it cannot recurse into itself.
	 */
	private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

	public AndroidSaxParserFactory() {
		// Set once here; setNamespaceAware is not overridden, so a caller's own call on this
		// wrapper does not reach the inner factory.
		jdk.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return jdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jdk.getFeature(name);
	}
}
