// Stand-in for the kernel library matrix.db: the flat tables, held in memory for the life of the JVM.
package matrix.db;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

final class FlatTables {
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("M/d/y h:m:s a");
	private static final Pattern WHERE = Pattern.compile("^(.+?) == '(.*)'$");
	private static final Map<String, List<Row>> TABLES = new HashMap<>();

	private record Row(String rowuuid, LocalDateTime originated, LocalDateTime modified, Map<String, String> columns) {
		String select(String select) {
			return switch (select) {
				case "rowuuid" -> rowuuid;
				case "originated" -> DATE_FORMAT.format(originated);
				case "modified" -> DATE_FORMAT.format(modified);
				default -> select.startsWith("column[") && select.endsWith("]")
						? columns.get(select.substring("column[".length(), select.length() - 1))
						: null;
			};
		}

		FlatTableRow selected(List<String> selects) {
			var data = new HashMap<String, String>();
			selects.forEach(select -> data.put(select, select(select)));
			return new FlatTableRow(data);
		}
	}

	private FlatTables() {
	}

	static synchronized FlatTableRow create(String table, Map<String, String> columns, List<String> selects) {
		var now = LocalDateTime.now();
		var row = new Row(UUID.randomUUID().toString(), now, now, new HashMap<>(columns));
		TABLES.computeIfAbsent(table, name -> new ArrayList<>()).add(row);
		return row.selected(selects);
	}

	static synchronized FlatTableRow modify(String table, String rowuuid, Map<String, String> columns,
			List<String> selects) throws MatrixException {
		var rows = TABLES.getOrDefault(table, List.of());
		var old = rows.stream().filter(row -> row.rowuuid().equals(rowuuid)).findFirst()
				.orElseThrow(() -> new MatrixException("no row %s in %s".formatted(rowuuid, table)));
		var merged = new HashMap<>(old.columns());
		merged.putAll(columns);
		var row = new Row(rowuuid, old.originated(), LocalDateTime.now(), merged);
		rows.set(rows.indexOf(old), row);
		return row.selected(selects);
	}

	/**
	 * Rows in creation order; the where expression is empty or "<select> == '<value>'".
	 */
	static synchronized List<FlatTableRow> query(String table, List<String> selects, String where, int pageSize)
			throws MatrixException {
		Predicate<Row> matches = row -> true;
		if (where != null && !where.isBlank()) {
			var matcher = WHERE.matcher(where.trim());
			if (!matcher.matches()) {
				throw new MatrixException("unsupported where expression: " + where);
			}
			var select = matcher.group(1);
			var value = matcher.group(2);
			matches = row -> value.equals(row.select(select));
		}
		return TABLES.getOrDefault(table, List.of()).stream()
				.filter(matches)
				.limit(pageSize > 0 ? pageSize : Long.MAX_VALUE)
				.map(row -> row.selected(selects))
				.toList();
	}
}
