/*
 * A serializable named group of ingredients within a recipe.
 */
package fic.pt24kitchen.app.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class Component implements Serializable {
	private static final long serialVersionUID = 961093323093068020L;
	public ArrayList<Ingredient> ingredientsList;
	public String name;
}
