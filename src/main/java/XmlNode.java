import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parsed XML element that also enumerates its direct child elements.
 */ 
public final class XmlNode implements Enumeration {
	/** null if first child element */
	XmlNode parent;
	
	String tagName;
	
	Vector children;
	
	Hashtable attributes;
	
	/**
	 * Scan state lives in the element itself, so only one scan over its children can run at a
	 * time.
	 */
	private Enumeration childIterator;
	private XmlNode current;
	private String filterTag;
	
	StringBuffer text = new StringBuffer();
	
	public final String attribute(String attribute) {
		try {
			// With no attribute table the NullPointerException is logged and null returned.
			return (String) this.attributes.get(attribute);
		} catch (NullPointerException npe) {
			AppMidlet.logError(npe);
		}
		
		return null;
	}

	/**
	 * 
	 * @param index
	 * @param tagName
	 * @param parent
	 * @param attributes
	 */
	XmlNode(int index, String tagName, XmlNode parent, Hashtable attributes) {
		this.parent = parent;
		this.attributes = attributes;
		this.tagName = tagName;
	}
		
	/**
	 * Starts a new scan over the children.
	 * If this XmlNode has no children this operation has no effect. 
	 * @param tagName tag the children must have, or null for all
	 * @return this element as enumeration
	 */
	final Enumeration getChildren(String tagName) {
		if (this.children != null) {
			this.childIterator = this.children.elements();
			this.filterTag = tagName;
		}
		
		return this;
	}
		
	final void markHandled() {
		this.childIterator = null;
		this.current = null;
		this.filterTag = null;
	}
	
	/**
	 * Creates a String representation of this XmlNode including its children. 
	 * @return "<" + tagName + attributes + ">" + text + children + "</" + tagName + ">"
	 */
	public final String toString() {
		final StringBuffer buf;
		
		(buf = new StringBuffer( "<" )).append(this.tagName);
		
		if (this.attributes != null) {
			String attrName, attrValue;
			
			// Attributes come out in Hashtable key order, not necessarily source order.
			for (Enumeration autos = this.attributes.keys(); autos.hasMoreElements(); ) {
				attrName = (String) autos.nextElement();
				
				attrValue = (String) this.attributes.get(attrName);
				
				buf.append(' ');
				
				buf.append(attrName);
				
				buf.append("=\"");
				
				buf.append(attrValue);
				
				buf.append('"');
			}
		}

		buf.append( '>' );
		
		if (this.text != null) buf.append(this.text);
		
		if (this.children != null) {
			final Enumeration childElements;
			
			for (childElements = this.children.elements(); childElements.hasMoreElements(); ) buf.append(childElements.nextElement().toString());
		}
		
		buf.append("</");
		buf.append(this.tagName);
		buf.append( '>' );
		
		return buf.toString();
	}

	/**
	 * Scans only its 1-level children.
	 * @return true if a further child matching the selected tag was found; nextElement() returns it
	 */
	public final boolean hasMoreElements() {
		// Children with a null tagName or another tag are skipped. Before getChildren, or after
		// markHandled, there is no scan and nothing more.
		while (this.childIterator != null && this.childIterator.hasMoreElements()) {
			if ((this.current = (XmlNode) this.childIterator.nextElement()).tagName != null && 
				(this.filterTag == null || this.current.tagName.equals(this.filterTag))) return true;
		}
		
		return false;
	}
	
	/**
	 * Part of java.util.Enumeration implementation
	 */
	public final Object nextElement() {
		// Returns the child found by the last hasMoreElements call; calling it twice gives the
		// same element.
		return this.current;
	}
}
