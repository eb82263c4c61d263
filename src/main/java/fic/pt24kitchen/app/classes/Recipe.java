/*
 * A serializable recipe record holding text details, image URLs for phone and tablet sizes,
 * ingredient components and video and diet flags.
 */
package fic.pt24kitchen.app.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Recipe implements Serializable {

	private static final long serialVersionUID = -3230345096557735061L;

	/**
	 * Maps attribute keys such as "course" and "main_ingredient" to lists of values. The tablet
	 * adapter prefers these lists over the flat course and mainIngredient strings, and
	 * DatabaseHelper stores them as joined text.
	 */
	public HashMap<String, ArrayList<String>> attributesHashMap;

	public String name;
	public String summary;
	public String description;
	public String cookTime;
	public String portions;
	public String preparationTime;
	public String calories;
	public String difficulty;
	public String tags;
	public ArrayList<Component> componentsList;
	public String clip_title;
	public String image;
	public String imageiPhoneDetail;
	public String imageiPhoneThumbnail;
	public String imageiPadDetail;
	public String imageiPadThumbnail;
	public String course;
	public String slug;
	public String mainIngredient;
	public String baseURL;
	public String url;

	public boolean hasVideo;
	public String videoId;
	public String recipe_id;
	public boolean forKids;
	public boolean forVegans;
	
}
