/*
 * Downloads text over HTTP and turns it into a DOM so callers can pull single element values out
 * of it. The usual path is getXmlStringFromUrl, then parseXmlString, then getValue on an element
 * of the result. The first two return null on any failure, so each step's result needs a null
 * check before the next call.
 */
package com.tallemex.tranairlock.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches and reads the update description for MainMenuActivity.checkUpdate().
 */
public class XmlUtils {

	/**
	 * The body of an HTTP GET of the url, or null when it can't be had.
	 */
	public static String getXmlStringFromUrl(String url) {
		// Any exception is caught below and turns into null, including a malformed URL, a network
		// error or an unsupported charset.
		try {
			InputStream is = new URL(url).openStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte data[] = new byte[1024];
			int count;
			// read returns -1 at end of stream, which ends the loop; with a 1024-byte buffer it
			// never returns 0 before the end.
			while ((count = is.read(data)) > 0)
				bos.write(data, 0, count);
			is.close();
			// All bytes are collected before decoding, so a multi-byte UTF-8 character split
			// across two 1024-byte reads still decodes whole.
			return bos.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static Document parseXmlString(String xml) {
		try {
			// The factory is built fresh on every call. Malformed XML gives null, and so does a
			// null string, because the StringReader constructor throws on null.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The text of the first element named tag inside item.
	 */
	public static String getValue(Element item, String tag) {
		// Matches descendants at any depth, in document order. The item must hold at least one
		// such element; with none, item(0) is null and getTextContent throws NullPointerException.
		NodeList nodes = item.getElementsByTagName(tag);
		return nodes.item(0).getTextContent();
	}
}
