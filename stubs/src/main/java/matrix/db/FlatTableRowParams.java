// Stand-in for the kernel library matrix.db: creates or modifies a row of a flat table.
package matrix.db;

import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class FlatTableRowParams {
	private final Map<String, String> columns = new HashMap<>();
	private String tableName;
	private String rowuuid;

	public static FlatTableRowParams getParams() {
		return new FlatTableRowParams();
	}

	public FlatTableRowParams setFlatTableTypeName(String tableName) {
		this.tableName = tableName;
		return this;
	}

	public FlatTableRowParams setTableKind(FlatTableRow.TableKind kind) {
		return this;
	}

	public FlatTableRowParams setRowuuid(String rowuuid) {
		this.rowuuid = rowuuid;
		return this;
	}

	public FlatTableRowParams addColumn(String name, String value) {
		columns.put(name, value);
		return this;
	}

	public FlatTableRow create(Context context, StringList selects) {
		return FlatTables.create(tableName, columns, selects);
	}

	public FlatTableRow modify(Context context, StringList selects) throws MatrixException {
		return FlatTables.modify(tableName, rowuuid, columns, selects);
	}
}
