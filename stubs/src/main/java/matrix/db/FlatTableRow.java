// Stand-in for the kernel library matrix.db: one row of a flat table, with the values its selects asked for.
package matrix.db;

import java.util.Map;

public class FlatTableRow {
	public enum TableKind {
		MASTERKIND
	}

	public enum TableScope {
		MASTERSCOPE
	}

	private final Map<String, String> selectData;

	FlatTableRow(Map<String, String> selectData) {
		this.selectData = selectData;
	}

	public Map<String, String> getSelectData() {
		return selectData;
	}

	public String getSelectData(String select) {
		return selectData.get(select);
	}
}
