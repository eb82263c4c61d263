/*
 * A serializable ingredient line: an amount with its unit, a name and a URL.
 */
package fic.pt24kitchen.app.classes;

import java.io.Serializable;

public class Ingredient implements Serializable {
	private static final long serialVersionUID = 3411849272088705624L;
	public float amount;
	public String unit;
	public String name;
	public String url;
}
