// Stand-in for the kernel library matrix.db: a user's session on the kernel, here the in-memory flat tables of this JVM.
package matrix.db;

import matrix.util.MatrixException;

public class Context {
	private boolean transactionActive;

	/**
	 * The user is not checked: every context sees the same tables.
	 */
	public Context(String user) {
	}

	public boolean isTransactionActive() {
		return transactionActive;
	}

	public void start(boolean update) {
		transactionActive = true;
	}

	public void commit() throws MatrixException {
		if (!transactionActive) {
			throw new MatrixException("no transaction to commit");
		}
		transactionActive = false;
	}
}
