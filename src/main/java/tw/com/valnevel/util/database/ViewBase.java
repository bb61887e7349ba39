/*
 * Table base for views, whose drop statement removes a view instead of a table.
 */
package tw.com.valnevel.util.database;

import android.content.ContentProvider;

public abstract class ViewBase<C extends ContentProvider, S extends AbatractSchema>
		extends TableBase<C, S> {

	@Override
	public String getDropSql() {
		return "drop view if exists " + mSchema.getTableName();
	}
}
