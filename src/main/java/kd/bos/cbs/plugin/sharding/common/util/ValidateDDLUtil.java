/*
 * Checks that sharding tables keep the columns of their header table and repairs them, picking a
 * database-specific validator from the type of the current connection. validate fills a map from
 * each header to the set of sharding tables that lack some header column. fixDDL repairs one
 * header/sharding pair. Each validator loads both column lists as it is built, so every check or
 * repair starts with fresh metadata queries.
 */
package kd.bos.cbs.plugin.sharding.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cbs.plugin.sharding.common.validate.GuassDDLValidate;
import kd.bos.cbs.plugin.sharding.common.validate.MysqlDDLValidate;
import kd.bos.cbs.plugin.sharding.common.validate.OracleDDLValidate;
import kd.bos.cbs.plugin.sharding.common.validate.PostGreDDLValidate;
import kd.bos.db.DBRoute;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;

public class ValidateDDLUtil {

	/**
	 * 验证header表下的所有sharding表的DDL都是一致的
	 * @param dbRoute
	 * @param header
	 * @param sharding
	 * @param inconsistentTables
	 */
	public static void validate(DBRoute dbRoute, String header, ArrayList<String> sharding,
                                Map<String, Set<String>> inconsistentTables) {
		for (String tb : sharding) {
			if (isDifferent(dbRoute, header, tb)) {
				// The map entry is created on the first mismatch only, so a header whose tables
				// all match gets no entry, and repeated table names collapse in the set.
				inconsistentTables.computeIfAbsent(header, column -> new HashSet<>()).add(tb);
			}
		}
	}

	private static boolean isDifferent(DBRoute dbRoute, String columnTable, String toCompareTable) {
		// The type comes from the current connection holder, not from dbRoute.
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		switch (dbType) {
			case oracle:
			case dm:
				return new OracleDDLValidate(dbRoute, columnTable, toCompareTable).validate();
			case gs:
			case gs100:
				return new GuassDDLValidate(dbRoute, columnTable, toCompareTable).validate();
			case mysql:
				return new MysqlDDLValidate(dbRoute, columnTable, toCompareTable).validate();
			case postgresql:
				return new PostGreDDLValidate(dbRoute, columnTable, toCompareTable).validate();
		}
		// Any other database type counts as consistent.
		return false;
	}

	public static void fixDDL(DBRoute dbRoute, String columnTable, String toCompareTable) {
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		switch (dbType) {
			case oracle:
			case dm:
				new OracleDDLValidate(dbRoute, columnTable, toCompareTable).fix();
				break;
			case mysql:
				new MysqlDDLValidate(dbRoute, columnTable, toCompareTable).fix();
				break;
			case postgresql:
				new PostGreDDLValidate(dbRoute, columnTable, toCompareTable).fix();
				break;
			default:
				// gs and gs100 also land here, since fixDDL has no case for them.
				throw new UnsupportedOperationException("Unsupported DBType:" + dbType, new Exception().getCause());
		}
	}


}
