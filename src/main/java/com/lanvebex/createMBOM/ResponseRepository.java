/*
 * Reads and writes rows of ResponseTable, where each response text is stored under an Id key
 * together with its correlation and request ids. Each method borrows its own connection from the
 * DataSource and closes it and the statement with try-with-resources. Every method has the same
 * shape: collect matching values into a list, print and swallow any SQLException, then reduce the
 * list with JavaUtils.getFirstElementSafe. A database failure and a missing row therefore both
 * reach that step as an empty list and give the same result.
 */
package com.lanvebex.createMBOM;

import com.lanvebex.restWebServicesBase.helpers.JavaUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

public class ResponseRepository {
    private final DataSource dataSource;

    public ResponseRepository(DataSource dataSource){
        this.dataSource = dataSource;
    }

    /**
     * Asks the driver for generated keys and reads the column named Id from them. When no row is
     * affected, the list stays empty.
     */
    public Optional<Long> insertResponse(String cId, String reqId, String response){
        List<Long> ids = new ArrayList<>();
        try (Connection connection = this.dataSource.getConnection();
        PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO ResponseTable(Correlation_id, Request_id, Response) VALUES(?, ? , ?)", Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setString(1, cId);
            preparedStatement.setString(2, reqId);
            preparedStatement.setString(3, response);
            int affectedRows = preparedStatement.executeUpdate();
            if (affectedRows > 0) {
                // The ResultSet is not in the resource list, but it is closed when its statement
                // is closed at the end of the try block.
                ResultSet resultSet = preparedStatement.getGeneratedKeys();
                while (resultSet.next()) {
                    ids.add(resultSet.getLong("Id"));
                }
            }
        } catch (SQLException e){
            e.printStackTrace();
        }
        return JavaUtils.getFirstElementSafe(ids);
    }

    /**
     * Client202WebHookBuilder uses this to fetch the stored text once the webhook has supplied the
     * row id.
     */
    public Optional<String> getResponseHavingId(long id){
        List<String> responses = new ArrayList<String>();
        try(Connection connection = this.dataSource.getConnection();
            PreparedStatement preparedStatement = connection.prepareStatement("SELECT Response FROM ResponseTable WHERE Id = ?")) {
            preparedStatement.setLong(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();
            while(resultSet.next()){
                responses.add(resultSet.getString("Response"));
            }
        } catch (SQLException e){
            e.printStackTrace();
        }
        return JavaUtils.getFirstElementSafe(responses);
    }

    /**
     * If several rows match, only the first one the database returns is kept, and with no ORDER BY
     * that order is not fixed.
     */
    public Optional<String> getResponseHaving(String cId, String reqId){
        List<String> responses = new ArrayList<String>();
        try(Connection connection = this.dataSource.getConnection();
            PreparedStatement preparedStatement = connection.prepareStatement("SELECT Response FROM ResponseTable WHERE Correlation_id = ? AND Request_id = ?")) {
            preparedStatement.setString(1, cId);
            preparedStatement.setString(2, reqId);
            ResultSet resultSet = preparedStatement.executeQuery();
            while(resultSet.next()){
                responses.add(resultSet.getString("Response"));
            }
        } catch (SQLException e){
            e.printStackTrace();
        }
        return JavaUtils.getFirstElementSafe(responses);
    }

    /**
     * Matches the same way as getResponseHaving but returns the Id column instead of the Response
     * text.
     */
    public Optional<Long> getResponseIdHaving(String cId, String reqId){
        List<Long> ids = new ArrayList<>();
        try(Connection connection = this.dataSource.getConnection();
            PreparedStatement preparedStatement = connection.prepareStatement("SELECT Id FROM ResponseTable WHERE Correlation_id = ? AND Request_id = ?")) {
            preparedStatement.setString(1, cId);
            preparedStatement.setString(2, reqId);
            ResultSet resultSet = preparedStatement.executeQuery();
            while(resultSet.next()){
                ids.add(resultSet.getLong("Id"));
            }
        } catch (SQLException e){
            e.printStackTrace();
        }
        return JavaUtils.getFirstElementSafe(ids);
    }
}
