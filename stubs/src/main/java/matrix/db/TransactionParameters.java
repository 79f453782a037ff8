// Stand-in for the kernel library matrix.db: a transaction on a context, ended when closed.
package matrix.db;

import matrix.util.MatrixException;

public class TransactionParameters implements AutoCloseable {
	private Context context;
	private boolean update;

	public static TransactionParameters getParams() {
		return new TransactionParameters();
	}

	public TransactionParameters update() {
		update = true;
		return this;
	}

	public TransactionParameters start(Context context) {
		this.context = context;
		context.start(update);
		return this;
	}

	@Override
	public void close() throws MatrixException {
		context.commit();
	}
}
