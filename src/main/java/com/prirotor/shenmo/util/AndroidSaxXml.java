/*
 * Parses configs.xml with SAX and calls Configs.set once for each closing tag, with the element
 * name and its trimmed text. The input stream is closed whether or not parsing succeeds.
 */
package com.prirotor.shenmo.util;

import com.prirotor.shenmo.update.Configs;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * 读取 configs.xml：每个元素的文字交给 Configs.set
 */
public class AndroidSaxXml {

	public static void readXML(InputStream is) throws IOException, SAXException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(is, new DefaultHandler() {
				private StringBuilder text = new StringBuilder();

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					// Text is reset only at start tags. A container element is therefore reported
					// with its last child's text plus any trailing whitespace, so Configs.set also
					// receives container names.
					text.setLength(0);
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					// A parser may deliver one element's text in several chunks, which is why the
					// chunks are appended.
					text.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					Configs.set(qName, text.toString().trim());
				}
			});
		} catch (ParserConfigurationException e) {
			// Wrapping the exception means callers only have to handle IOException and
			// SAXException.
			throw new SAXException(e);
		} finally {
			is.close();
		}
	}
}
