// Stand-in for the kernel library matrix.util: a list of strings.
package matrix.util;

import java.util.ArrayList;
import java.util.List;

public class StringList extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	public static StringList create(String... values) {
		var list = new StringList();
		list.addAll(List.of(values));
		return list;
	}
}
