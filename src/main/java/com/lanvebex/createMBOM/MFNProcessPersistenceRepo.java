/*
 * Stores and reads job-tracking rows in the DELMFNProcessPersistence flat table through the matrix
 * flat-table API, with every call running on the one Context given at construction. Writes (save,
 * updateStatus) open an update transaction and build a FlatTableRowParams for the master table
 * kind. Reads build a FlatTableRowQueryParams in master scope and map the returned select data.
 * The generated rowuuid is the key that save returns and that getStatus and updateStatus take.
 * Failures are printed and become an empty Optional, an empty list or a silent return.
 */
package com.lanvebex.createMBOM;

import com.lanvebex.restWebServicesBase.dao.AsyncOperation;
import com.lanvebex.restWebServicesBase.dao.IMFNProcessPersistenceDAO;
import com.lanvebex.restWebServicesBase.dao.JobStatus;
import com.lanvebex.restWebServicesBase.dao.MFNProcessPersistence;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import matrix.db.Context;
import matrix.db.FlatTableRow;
import matrix.db.FlatTableRowParams;
import matrix.db.FlatTableRowQueryParams;
import matrix.db.TransactionParameters;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class MFNProcessPersistenceRepo implements IMFNProcessPersistenceDAO<String> {
	/**
	 * Matrix session that every query and transaction in this class runs on; it is stored here but
	 * never opened or closed by this class.
	 */
	private final Context context;
	private final static String MFN_PROCESS_PERSISTENCE = "DELMFNProcessPersistence";
	/**
	 * Logical columns and their table column names. Writes pass dbName() to addColumn, and reads
	 * wrap it as column[name] in select statements and where expressions, so renaming a dbName
	 * changes both sides at once.
	 */
	private enum Column {
        CORRELATION_ID("correlationid"),
        OPERATION("operation"),
        OWNER("owner"),
        MFG_ID("mfgid"),
        USER_DATA("userdata"),
    	STATUS("status"),
        CREATED("created"),
    	LASTUPDATEDAT("lastupdatedat"), 
    	PAYLOAD("payload");

		Column(String dbName) {
            this.dbName = dbName;
        }
        public String dbName() {
            return dbName;
        }
        private final String dbName;
    }

	public MFNProcessPersistenceRepo(Context context) {
		this.context = context;
	}
	@Override
	public Optional<String> save(String correlationId, AsyncOperation op, String owner, String mfgId, String userData,
			JobStatus status, String payload) {
		// Stays null when anything in the try throws, so the caller gets an empty Optional rather
		// than an exception.
		String objectRowUUID = null;
		// The row is created inside an update transaction that try-with-resources closes on both
		// the normal and the exception path.
		try (var txn = TransactionParameters.getParams().update().start(context)) {
	    	// rowuuid is requested as a select on create so the generated key can be read straight
	    	// back from the result. CREATED holds System.currentTimeMillis() as decimal text, not
	    	// the originated/modified text format that reads parse.
	    	objectRowUUID = FlatTableRowParams
	            .getParams()
	            .setFlatTableTypeName(MFN_PROCESS_PERSISTENCE)
	            .setTableKind(FlatTableRow.TableKind.MASTERKIND)
	            .addColumn(Column.CORRELATION_ID.dbName(), correlationId)
	            .addColumn(Column.OPERATION.dbName(), op.name())
	            .addColumn(Column.OWNER.dbName(), owner)
	            .addColumn(Column.MFG_ID.dbName(), mfgId)
	            .addColumn(Column.USER_DATA.dbName(), userData)
	            .addColumn(Column.STATUS.dbName(), status.name())
	            .addColumn(Column.CREATED.dbName(), String.valueOf(System.currentTimeMillis()))
	            .addColumn(Column.PAYLOAD.dbName(), payload)
	            .create(context, StringList.create("rowuuid"))
	            .getSelectData("rowuuid");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Optional.ofNullable(objectRowUUID);
	}

	/**
	 * True when the value can sit between single quotes in a where expression, which means null or
	 * any text without a single quote. For ab'c the quote would close the literal early, so
	 * callers return an empty result instead of querying. Null passes, and formatted then writes
	 * the text null inside the quotes.
	 */
	private static boolean isQuotableLiteral(String value) {
		return value == null || value.indexOf('\'') < 0;
	}

	@Override
	public Optional<String> getStatus(String id) {
		if (!isQuotableLiteral(id)) {
			return Optional.empty();
		}
		// At most one row is fetched (page size 1), only the status column is selected, and the
		// where expression matches the rowuuid exactly.
		try (var result = FlatTableRowQueryParams.
			    getParams().
			    setFlatTableName(MFN_PROCESS_PERSISTENCE)
			    						.setTableScope(FlatTableRow.TableScope.MASTERSCOPE)
			    						.setPageSize((short)1)
			    						.setSelectStatements(new String[] {"column[%s]".formatted(Column.STATUS.dbName())})
			    						.setWhereExpression("rowuuid == '%s'".formatted(id))
			    						.exec(context)) {
			
			// The lookup key must be the same column[status] string passed to setSelectStatements.
			// An id that matches no row yields an empty Optional.
			return result
			    .stream()
			    .map(
		    		select -> select.getSelectData("column[%s]".formatted(Column.STATUS.dbName()))
		    	)
			    .findFirst();
		} catch (MatrixException e) {
			// Query errors are printed and fall through to the empty return below.
			e.printStackTrace();
		}
		return Optional.empty();
	}

    /**
     * Returns every master-scope row whose given column equals value, mapped to
     * MFNProcessPersistence. A value containing a single quote gives an empty list without running
     * a query.
     */
    private List<MFNProcessPersistence> getAllHaving(Column column, String value) {
		if (!isQuotableLiteral(value)) {
			return Collections.emptyList();
		}
		try (var result = FlatTableRowQueryParams.
			    getParams().
			    setFlatTableName(MFN_PROCESS_PERSISTENCE)
			    						.setTableScope(FlatTableRow.TableScope.MASTERSCOPE)
			    						.setSelectStatements(List.of(
                                                "rowuuid", 
                                                "column[tenant]",
                                                "originated",
                                                "modified",
                                                "column[%s]".formatted(Column.CORRELATION_ID.dbName()), 
                                                "column[%s]".formatted(Column.OPERATION.dbName()), 
                                                "column[%s]".formatted(Column.OWNER.dbName()), 
                                                "column[%s]".formatted(Column.MFG_ID.dbName()), 
                                                "column[%s]".formatted(Column.USER_DATA.dbName()), 
                                                "column[%s]".formatted(Column.STATUS.dbName()), 
                                                "column[%s]".formatted(Column.PAYLOAD.dbName()), 
                                                "column[%s]".formatted(Column.CREATED.dbName())
                                                ))
			    						.setWhereExpression("column[%s] == '%s'".formatted(column.dbName(),value))
			    						.exec(context)) {     

            // Pattern for the originated and modified selects: unpadded month, day, hour, minute
            // and second, a 12-hour clock and an AM/PM marker. Text that doesn't match throws
            // DateTimeParseException out of this method, since only MatrixException is caught.
            var formatter = DateTimeFormatter.ofPattern("M/d/y h:m:s a");
			
			return result
			    .stream()
			    .map(
		    		select -> {
                        final Map<String, String> selectData = select.getSelectData();
                        final var originatedValue = selectData.get("originated");
                        final var modifiedValue = selectData.get("modified");

                        // Meta carries the row's system data (rowuuid, tenant column, parsed
                        // originated and modified times), kept apart from the business columns.
                        final var meta = new MFNProcessPersistence.Meta(
                            selectData.get("rowuuid"),
                            selectData.get("column[tenant]"),
                            LocalDateTime.parse(originatedValue, formatter),
                            LocalDateTime.parse(modifiedValue, formatter));
                            

                            // The arguments are positional and must follow the order of the
                            // MFNProcessPersistence constructor.
                            return new MFNProcessPersistence(
                                selectData.get("column[%s]".formatted(Column.CORRELATION_ID.dbName())),
                                selectData.get("column[%s]".formatted(Column.OPERATION.dbName())),
                                selectData.get("column[%s]".formatted(Column.OWNER.dbName())),
                                selectData.get("column[%s]".formatted(Column.MFG_ID.dbName())),
                                selectData.get("column[%s]".formatted(Column.USER_DATA.dbName())),
                                selectData.get("column[%s]".formatted(Column.STATUS.dbName())),
                                selectData.get("column[%s]".formatted(Column.PAYLOAD.dbName())),
                                selectData.get("column[%s]".formatted(Column.LASTUPDATEDAT.dbName())),
                                selectData.get("column[%s]".formatted(Column.CREATED.dbName())),
                                meta
                            );
                    }
		    	)
			    .toList();
		} catch (MatrixException e) {
			e.printStackTrace();
		}
		return Collections.emptyList();
	}
    /**
     * Returns all rows whose correlationid column equals value, possibly none.
     */
    @Override
    public List<MFNProcessPersistence> getAllHavingCorrelationId(String value) {
        return getAllHaving(Column.CORRELATION_ID, value);
    }
    @Override
    public List<MFNProcessPersistence> getAllHavingMfgId(String value) {
		return getAllHaving(Column.MFG_ID, value);
	}

    @Override
    public List<MFNProcessPersistence> getAll() {
        // Uses the same selects and mapping as getAllHaving but has no where expression, so every
        // row of the table in master scope is read and converted. A MatrixException gives an empty
        // list.
        try (var result = FlatTableRowQueryParams.
            getParams().
            setFlatTableName(MFN_PROCESS_PERSISTENCE)
                                    .setTableScope(FlatTableRow.TableScope.MASTERSCOPE)
                                    .setSelectStatements(List.of(
                                        "rowuuid", 
                                        "column[tenant]",
                                        "originated",
                                        "modified",
                                        "column[%s]".formatted(Column.CORRELATION_ID.dbName()), 
                                        "column[%s]".formatted(Column.OPERATION.dbName()), 
                                        "column[%s]".formatted(Column.OWNER.dbName()), 
                                        "column[%s]".formatted(Column.MFG_ID.dbName()), 
                                        "column[%s]".formatted(Column.USER_DATA.dbName()), 
                                        "column[%s]".formatted(Column.STATUS.dbName()), 
                                        "column[%s]".formatted(Column.CREATED.dbName())
                                        ))
                                    
                                    .exec(context)) {     

            // Same date pattern as in getAllHaving; both must change together if the stored text
            // format changes.
            var formatter = DateTimeFormatter.ofPattern("M/d/y h:m:s a");
            
            return result
                .stream()
                .map(
                    select -> {
                        final Map<String, String> selectData = select.getSelectData();
                        final var originatedValue = selectData.get("originated");
                        final var modifiedValue = selectData.get("modified");

                        final var meta = new MFNProcessPersistence.Meta(
                            selectData.get("rowuuid"),
                            selectData.get("column[tenant]"),
                            LocalDateTime.parse(originatedValue, formatter),
                            LocalDateTime.parse(modifiedValue, formatter));
                            

                            return new MFNProcessPersistence(
                                selectData.get("column[%s]".formatted(Column.CORRELATION_ID.dbName())),
                                selectData.get("column[%s]".formatted(Column.OPERATION.dbName())),
                                selectData.get("column[%s]".formatted(Column.OWNER.dbName())),
                                selectData.get("column[%s]".formatted(Column.MFG_ID.dbName())),
                                selectData.get("column[%s]".formatted(Column.USER_DATA.dbName())),
                                selectData.get("column[%s]".formatted(Column.STATUS.dbName())),
                                selectData.get("column[%s]".formatted(Column.PAYLOAD.dbName())),
                                selectData.get("column[%s]".formatted(Column.LASTUPDATEDAT.dbName())),
                                selectData.get("column[%s]".formatted(Column.CREATED.dbName())),
                                meta
                            );
                    }
                )
                .toList();
        } catch (MatrixException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
	}

	@Override
	public void updateStatus(String id, JobStatus status) {
		try (var txn = TransactionParameters.getParams().update().start(context)) {
			// Modifies only the status column of the row whose rowuuid is id, leaving the other
			// columns as they are. Any exception is printed and swallowed, so callers cannot tell
			// whether the update took effect.
			FlatTableRowParams
	            .getParams()
	            .setFlatTableTypeName(MFN_PROCESS_PERSISTENCE)
	            .setTableKind(FlatTableRow.TableKind.MASTERKIND)
	            .setRowuuid(id)
	            .addColumn(Column.STATUS.dbName(), status.name()) 
	            .modify(context, StringList.create("rowuuid"))
	            .getSelectData("rowuuid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void updateLastModifiedAt(String id) {
	}

}
