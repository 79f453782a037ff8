// Stand-in for the kernel library matrix.db: queries the rows of a flat table.
package matrix.db;

import java.util.List;
import java.util.stream.Stream;

import matrix.util.MatrixException;

public class FlatTableRowQueryParams {
	private String tableName;
	private List<String> selects = List.of();
	private String where;
	private short pageSize;

	public static class Result implements AutoCloseable {
		private final List<FlatTableRow> rows;

		private Result(List<FlatTableRow> rows) {
			this.rows = rows;
		}

		public Stream<FlatTableRow> stream() {
			return rows.stream();
		}

		@Override
		public void close() throws MatrixException {
		}
	}

	public static FlatTableRowQueryParams getParams() {
		return new FlatTableRowQueryParams();
	}

	public FlatTableRowQueryParams setFlatTableName(String tableName) {
		this.tableName = tableName;
		return this;
	}

	public FlatTableRowQueryParams setTableScope(FlatTableRow.TableScope scope) {
		return this;
	}

	public FlatTableRowQueryParams setPageSize(short pageSize) {
		this.pageSize = pageSize;
		return this;
	}

	public FlatTableRowQueryParams setSelectStatements(String[] selects) {
		return setSelectStatements(List.of(selects));
	}

	public FlatTableRowQueryParams setSelectStatements(List<String> selects) {
		this.selects = selects;
		return this;
	}

	public FlatTableRowQueryParams setWhereExpression(String where) {
		this.where = where;
		return this;
	}

	public Result exec(Context context) throws MatrixException {
		return new Result(FlatTables.query(tableName, selects, where, pageSize));
	}
}
