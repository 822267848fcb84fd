// Stand-in for LitePal's DataSupport (ORM library, not served): a small working replacement over android.database.sqlite.
// Each model class gets a table of its own name, made on first use from its fields (int, long, boolean, float, double,
// String, java.util.Date); a model field named "id" is the row id. Conditions are LitePal's: a clause with ?, then values.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.litepal.LitePalApplication;

public class DataSupport {

	private long baseObjId;

	private static SQLiteDatabase db;
	private static Context dbContext;
	private static final Set<Class<?>> tables = new HashSet<Class<?>>();

	public boolean save() {
		SQLiteDatabase d = database(getClass());
		ContentValues values = values();
		long id = getBaseObjId();
		if (id > 0 && d.update(table(getClass()), values, "id=?", new String[] { String.valueOf(id) }) > 0) {
			return true;
		}
		id = d.insert(table(getClass()), null, values);
		if (id < 0) {
			return false;
		}
		assignId(id);
		return true;
	}

	public int update(long id) {
		return updateAll("id=?", String.valueOf(id));
	}

	/** Writes every field of this object into the rows the conditions select. */
	public int updateAll(String... conditions) {
		// All fields are written, including defaults and nulls, unlike LitePal, which skips fields
		// still at their default values unless setToDefault names them.
		return database(getClass()).update(table(getClass()), values(), clause(conditions), args(conditions));
	}

	public int delete() {
		long id = getBaseObjId();
		if (id <= 0) {
			return 0;
		}
		int n = database(getClass()).delete(table(getClass()), "id=?", new String[] { String.valueOf(id) });
		assignId(0);
		return n;
	}

	public boolean isSaved() {
		return getBaseObjId() > 0;
	}

	protected long getBaseObjId() {
		Field f = idField(getClass());
		try {
			return f == null ? baseObjId : ((Number) f.get(this)).longValue();
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static ClusterQuery where(String... conditions) {
		return new ClusterQuery().where(conditions);
	}

	public static ClusterQuery order(String column) {
		return new ClusterQuery().order(column);
	}

	public static ClusterQuery limit(int value) {
		return new ClusterQuery().limit(value);
	}

	public static ClusterQuery offset(int value) {
		return new ClusterQuery().offset(value);
	}

	public static <T> List<T> findAll(Class<T> modelClass) {
		return new ClusterQuery().find(modelClass);
	}

	public static <T> T find(Class<T> modelClass, long id) {
		return where("id=?", String.valueOf(id)).findFirst(modelClass);
	}

	public static <T> T findFirst(Class<T> modelClass) {
		return new ClusterQuery().findFirst(modelClass);
	}

	public static int count(Class<?> modelClass) {
		return new ClusterQuery().count(modelClass);
	}

	public static int deleteAll(Class<?> modelClass, String... conditions) {
		return database(modelClass).delete(table(modelClass), clause(conditions), args(conditions));
	}

	// ---- mapping, shared with ClusterQuery ----

	/** The database of the running application (reopened when the application changes), with the model's table made. */
	static synchronized SQLiteDatabase database(Class<?> modelClass) {
		Context context = LitePalApplication.getContext();
		if (db == null || context != dbContext) {
			if (db != null) {
				db.close();
			}
			// The file name is fixed here, while LitePal takes the database name and version from
			// litepal.xml.
			db = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
			dbContext = context;
			tables.clear();
		}
		// The table is only created, never altered: a field added after the table exists gets no
		// column, so the insert fails and save returns false, where LitePal alters its tables when
		// the litepal.xml version rises.
		if (tables.add(modelClass)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(modelClass)
					+ " (id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : columns(modelClass)) {
				sql.append(", ").append(f.getName()).append(f.getType() == String.class ? " TEXT"
						: isReal(f.getType()) ? " REAL" : " INTEGER");
			}
			db.execSQL(sql.append(')').toString());
		}
		return db;
	}

	static String table(Class<?> modelClass) {
		return "\"" + modelClass.getSimpleName() + "\"";
	}

	static String clause(String[] conditions) {
		return conditions == null || conditions.length == 0 ? null : conditions[0];
	}

	static String[] args(String[] conditions) {
		return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
	}

	private static boolean isReal(Class<?> t) {
		return t == float.class || t == double.class || t == Float.class || t == Double.class;
	}

	/**
	 * short, byte and char fields, which LitePal stores, are skipped here, as are fields of other
	 * model types, which LitePal maps as associations.
	 */
	private static boolean isStored(Class<?> t) {
		return t == String.class || t == Date.class || isReal(t) || t == int.class || t == Integer.class
				|| t == long.class || t == Long.class || t == boolean.class || t == Boolean.class;
	}

	private static Field idField(Class<?> modelClass) {
		for (Class<?> k = modelClass; k != DataSupport.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (f.getName().equals("id") && !Modifier.isStatic(f.getModifiers())
						&& (f.getType() == int.class || f.getType() == long.class)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		return null;
	}

	private static List<Field> columns(Class<?> modelClass) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> k = modelClass; k != DataSupport.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && isStored(f.getType())
						&& !f.getName().equalsIgnoreCase("id")) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}

	private void assignId(long id) {
		baseObjId = id;
		Field f = idField(getClass());
		try {
			if (f != null && f.getType() == int.class) {
				f.setInt(this, (int) id);
			} else if (f != null) {
				f.setLong(this, id);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private ContentValues values() {
		ContentValues values = new ContentValues();
		try {
			for (Field f : columns(getClass())) {
				Object v = f.get(this);
				String n = f.getName();
				if (v == null) {
					values.putNull(n);
				} else if (v instanceof Date) {
					values.put(n, ((Date) v).getTime());
				} else if (v instanceof Boolean) {
					values.put(n, ((Boolean) v) ? 1 : 0);
				} else if (v instanceof Float || v instanceof Double) {
					values.put(n, ((Number) v).doubleValue());
				} else if (v instanceof Number) {
					values.put(n, ((Number) v).longValue());
				} else {
					values.put(n, (String) v);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	static <T> T read(Class<T> modelClass, Cursor cursor) {
		try {
			Constructor<T> constructor = modelClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			T item = constructor.newInstance();
			((DataSupport) item).assignId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
			for (Field f : columns(modelClass)) {
				int i = cursor.getColumnIndex(f.getName());
				if (i < 0 || cursor.isNull(i)) {
					continue;
				}
				Class<?> t = f.getType();
				if (t == String.class) {
					f.set(item, cursor.getString(i));
				} else if (t == Date.class) {
					f.set(item, new Date(cursor.getLong(i)));
				} else if (t == int.class || t == Integer.class) {
					f.set(item, cursor.getInt(i));
				} else if (t == long.class || t == Long.class) {
					f.set(item, cursor.getLong(i));
				} else if (t == boolean.class || t == Boolean.class) {
					f.set(item, cursor.getInt(i) != 0);
				} else if (t == float.class || t == Float.class) {
					f.set(item, cursor.getFloat(i));
				} else {
					f.set(item, cursor.getDouble(i));
				}
			}
			return item;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
