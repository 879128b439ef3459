/*
 * A list of elements that can also be searched by tag.
 */
package pl.eldalio.jtc.server.autonumber;

import java.util.ArrayList;

import pl.eldalio.jtc.common.Strings;

public class ElementSet extends ArrayList<Element> {
	
	private static final long serialVersionUID = -2454759381123911849L;

	public ElementSet(){}
	
	/**
	 * Returns the first exact tag match, or null for an empty or unmatched tag.
	 */
	public Element get(String pmTag){
		if (!Strings.isEmpty(pmTag)){
			for (Element lvElement : this){
				if (lvElement.getTag().equals(pmTag)){
					return lvElement;
				}
			}
		}
		return null;
	}
}
