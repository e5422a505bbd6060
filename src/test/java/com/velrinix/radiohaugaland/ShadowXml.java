package com.velrinix.radiohaugaland;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.XMLReader;

/**
 * Robolectric's runtime lacks the native expat behind android.util.Xml; the JDK's
 * namespace-aware SAX reader stands in for it.
 */
@Implements(android.util.Xml.class)
public class ShadowXml {

	@Implementation
	protected static XMLReader newXMLReader() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
		// With namespaces on, SAX handlers get the local name apart from the qualified name.
		factory.setNamespaceAware(true);
		return factory.newSAXParser().getXMLReader();
	}
}
