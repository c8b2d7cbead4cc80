/*
 * Applies an XSLT stylesheet to an XML source and returns the result as a string, compiling the
 * stylesheet with one static factory that is set up for secure processing when the class loads.
 */
package se.sylavik.utils;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.XMLConstants;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XsltTransform {

	private static TransformerFactory tFactory = createTransformerFactory();

	private static TransformerFactory createTransformerFactory() {
		TransformerFactory factory = TransformerFactory.newInstance();
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (TransformerConfigurationException e) {
			// A factory that can't take this feature makes class loading fail, so it never runs
			// without it.
			throw new IllegalStateException(e);
		}
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		return factory;
	}

	public static String transform(StreamSource xml, StreamSource xslt) throws TransformerException {
		StringWriter output = new StringWriter();
		Transformer transformer;
		// The factory is shared by all requests and isn't thread safe
		synchronized (tFactory) {
			transformer = tFactory.newTransformer(xslt);
		}

		// Each call has its own Transformer, so the transform runs outside the lock.
		transformer.transform(xml, new StreamResult(output));

		return output.toString();

	}
}
