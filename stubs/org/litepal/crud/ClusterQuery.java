// Stand-in for LitePal's ClusterQuery (ORM library, not served): the chained where/order/limit/offset query of DataSupport.
package org.litepal.crud;

import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

public class ClusterQuery {

	private String[] conditions;
	private String orderBy;
	private int limit = -1;
	private int offset;

	public ClusterQuery where(String... conditions) {
		this.conditions = conditions;
		return this;
	}

	public ClusterQuery order(String column) {
		orderBy = column;
		return this;
	}

	public ClusterQuery limit(int value) {
		limit = value;
		return this;
	}

	public ClusterQuery offset(int value) {
		offset = value;
		return this;
	}

	public <T> List<T> find(Class<T> modelClass) {
		String range = null;
		if (limit >= 0 || offset > 0) {
			range = offset + "," + (limit >= 0 ? limit : Integer.MAX_VALUE);
		}
		Cursor cursor = DataSupport.database(modelClass).query(DataSupport.table(modelClass), null,
				DataSupport.clause(conditions), DataSupport.args(conditions), null, null, orderBy, range);
		List<T> list = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				list.add(DataSupport.read(modelClass, cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public <T> T findFirst(Class<T> modelClass) {
		limit = 1;
		List<T> list = find(modelClass);
		return list.isEmpty() ? null : list.get(0);
	}

	public int count(Class<?> modelClass) {
		return (int) DatabaseUtils.queryNumEntries(DataSupport.database(modelClass), DataSupport.table(modelClass),
				DataSupport.clause(conditions), DataSupport.args(conditions));
	}
}
