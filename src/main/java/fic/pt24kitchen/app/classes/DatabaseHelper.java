/*
 * Keeps saved recipes in one local SQLite table. Rows are identified by slug plus country code.
 * getHelper hands out a single shared instance, whose constructor opens the writable database at
 * once and keeps it in db for every method. Inserts and deletes each run in their own transaction.
 * getRecipeList returns an open cursor that the caller must close.
 */
package fic.pt24kitchen.app.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "database.db";

	/**
	 * Raising this number makes SQLite call onUpgrade on existing databases the next time they are
	 * opened.
	 */
	private static final int SCHEMA = 2;
	static final String RECIPES_TABLE = "recipes";

	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String IMAGE = "image";
	public static final String IMAGE_IPHONE_THUMBNAIL = "imageiPhoneThumbnail";
	public static final String IMAGE_IPAD_THUMBNAIL = "imageiPadThumbnail";
	public static final String COURSE = "course";
	public static final String PORTIONS = "portions";
	public static final String COOKTIME = "cooktime";
	public static final String INGREDIENTS = "ingredients";
	public static final String SLUG = "slug";
	public static final String COUNTRY_CODE = "countryCode";

	SQLiteDatabase db;

	private static DatabaseHelper instance = null;

	/**
	 * Synchronized so that concurrent first calls build only one helper. Later calls ignore their
	 * context and reuse the one given first.
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {

		if (instance == null) {
			instance = new DatabaseHelper(context);
		}

		return (instance);
	}

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, SCHEMA);
		// Opening here runs onCreate or onUpgrade immediately, so db is ready before any other
		// method is called.
		db = getWritableDatabase();
	}

	public boolean isOpen() {
		return (db != null && db.isOpen());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.beginTransaction();
			db.execSQL("CREATE TABLE " + RECIPES_TABLE + " (_id"
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME + " TEXT, "
					+ IMAGE + " TEXT, " + IMAGE_IPHONE_THUMBNAIL + " TEXT, "
					+ IMAGE_IPAD_THUMBNAIL + " TEXT, " + COURSE + " TEXT, "
					+ PORTIONS + " TEXT, " + COOKTIME + " TEXT, "
					+ INGREDIENTS + " TEXT, " + SLUG + " TEXT,"
					+ COUNTRY_CODE + " TEXT);");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void addRecipe(Recipe recipe, String countryCode) {
		try {
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(NAME, recipe.name);

			cv.put(IMAGE, recipe.image);
			cv.put(IMAGE_IPHONE_THUMBNAIL, recipe.imageiPhoneThumbnail);
			cv.put(IMAGE_IPAD_THUMBNAIL, recipe.imageiPadThumbnail);

			// attributesHashMap must not be null. The course list is joined with ", ", and an
			// empty string is stored when the key is absent or the map is empty.
			if (recipe.attributesHashMap.keySet().size() > 0
					&& recipe.attributesHashMap.get("course") != null) {
				final String attrDescription = TextUtils.join(", ",
						recipe.attributesHashMap.get("course"));
				cv.put(COURSE, attrDescription);
			} else {
				cv.put(COURSE, "");
			}

			cv.put(COOKTIME, recipe.cookTime);
			cv.put(PORTIONS, recipe.portions);

			if (recipe.attributesHashMap.keySet().size() > 0
					&& recipe.attributesHashMap.get("main_ingredient") != null) {
				cv.put(INGREDIENTS, TextUtils.join(", ",
						recipe.attributesHashMap.get("main_ingredient")));
			} else {
				cv.put(INGREDIENTS, "");
			}
			cv.put(SLUG, recipe.slug);
			cv.put(COUNTRY_CODE, countryCode);
			// Nothing checks for an existing row, so adding the same slug and country twice stores
			// two rows, and deleteRecipe then removes both. Callers can check with recipesExists
			// first.
			db.insert(RECIPES_TABLE, "", cv);
			cv.clear();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	public void deleteRecipe(String slug, String countryCode) {

		try {
			db.beginTransaction();

			// String.valueOf turns a null argument into the text "null", which is then matched
			// literally.
			db.delete(RECIPES_TABLE, SLUG + "=? AND " + COUNTRY_CODE + "=?",
					new String[] { String.valueOf(slug),
							String.valueOf(countryCode) });

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	public boolean recipesExists(String slug, String countryCode) {
		final String select = "SELECT * FROM " + RECIPES_TABLE + " WHERE "
				+ SLUG + " =? AND " + COUNTRY_CODE + " =?";
		Cursor cursor = db.rawQuery(select, new String[] {
				String.valueOf(slug), String.valueOf(countryCode) });
		try {
			// Any matching row counts, and the cursor is closed before the method returns.
			return (cursor.getCount() > 0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * The name is matched as a substring, so "bolo" finds "Bolo de chocolate". A % or _ inside
	 * recipeName also acts as a wildcard.
	 */
	public Cursor getRecipeList(String countryCode, String recipeName) {
		final String select = "SELECT * FROM " + RECIPES_TABLE + " WHERE "
				+ COUNTRY_CODE + " = ? AND " + NAME + " LIKE ?";
		return db.rawQuery(select, new String[] { String.valueOf(countryCode),
				"%" + recipeName + "%" });
	}

	@Override
	public synchronized void close() {
		db.close();
		super.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Adds the two thumbnail columns and the country column, and gives existing rows the
		// country 'pt'. These statements assume the table is at schema 1, which lacks all three
		// columns.
		if (oldVersion < newVersion) {

			String ADD_COLUMN_IMAGE_IPHONE = "ALTER TABLE " + RECIPES_TABLE
					+ " ADD COLUMN " + IMAGE_IPHONE_THUMBNAIL + " TEXT";
			db.execSQL(ADD_COLUMN_IMAGE_IPHONE);

			String ADD_COLUMN_IMAGE_IPAD = "ALTER TABLE " + RECIPES_TABLE
					+ " ADD COLUMN " + IMAGE_IPAD_THUMBNAIL + " TEXT";
			db.execSQL(ADD_COLUMN_IMAGE_IPAD);

			String ADD_COLUMN_COUNTRY_CODE = "ALTER TABLE " + RECIPES_TABLE
					+ " ADD COLUMN " + COUNTRY_CODE + " TEXT DEFAULT 'pt'";
			db.execSQL(ADD_COLUMN_COUNTRY_CODE);
		}

	}
}
