/*
 * A tree of XML elements built with the platform pull parser.
 */
package torsalor.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * One element of an XML document: its name, text, attributes and child elements.
 */
public class XmlElement {

	public final String name;
	public String text = "";
	public final HashMap<String, String> attributes = new HashMap<String, String>();
	public final ArrayList<XmlElement> childs = new ArrayList<XmlElement>();

	public XmlElement(String name) {
		this.name = name;
	}

	/**
	 * Parses XML text into its root element.
	 */
	public static XmlElement parse(String xml) throws Exception {
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		// Holds the open elements; the top of the stack is the parent of the next start tag and
		// the owner of any text.
		final Stack<XmlElement> stack = new Stack<XmlElement>();
		XmlElement root = null;
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type == XmlPullParser.START_TAG) {
				final XmlElement element = new XmlElement(parser.getName());
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				// The first start tag becomes the root, and later ones are attached to the open
				// element on top.
				if (stack.isEmpty()) {
					root = element;
				} else {
					stack.peek().childs.add(element);
				}
				stack.push(element);
			} else if (type == XmlPullParser.TEXT && !stack.isEmpty()) {
				// Text pieces are appended, so <a>x<b/>y</a> gives a the text "xy". Text outside
				// the root is dropped.
				stack.peek().text += parser.getText();
			} else if (type == XmlPullParser.END_TAG) {
				stack.pop();
			}
		}
		// Null when the input holds no element.
		return root;
	}

}
