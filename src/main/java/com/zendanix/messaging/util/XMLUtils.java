package com.zendanix.messaging.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for walking the configuration elements.
 */
public class XMLUtils {

	/**
	 * @param nodes the nodes to look through
	 * @param optional whether a missing element is allowed
	 * @return the first element of the nodes, or null if there is none and it is optional
	 * @throws MessagingException if there is no element and it is not optional
	 */
	public static Element getFirstElement(NodeList nodes, boolean optional) throws MessagingException {
		for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return (Element) nodes.item(i);
			}
		}
		if (optional) {
			return null;
		}
		throw new MessagingException(MessagingException.C_XML_INCONSISTENT_DATA, MessagingException.Severity.CRITICAL,
				"Expected XML element not found");
	}

	/**
	 * @return the next sibling element, or null if there is none
	 */
	public static Element getNextSiblingElement(Element element) {
		Node node = element.getNextSibling();
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}
}
