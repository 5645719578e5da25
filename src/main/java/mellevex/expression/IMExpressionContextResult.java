/*
 * Evaluates a calculated field's SQL expression for the database row behind a layout result's
 * current row. The constructor accepts only a DBLDSWrapperSqlResult. getActualValues looks up the
 * field's expression and gathers the current row's ID values. It then runs a select over the data
 * source's from clause, restricted to the main table's ID fields. getActualValue keeps the first
 * value.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.tables.Result;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Calculates a calculated field (its SQL expression) for the current row of a result.
 */
public class IMExpressionContextResult {

  private final DBLDSWrapperSqlResult m_result;

  public IMExpressionContextResult(Result result, String layoutType) throws IMException {
    if (!(result instanceof DBLDSWrapperSqlResult)) {
      throw new IMException("No calculation context in a result of layout " + layoutType);
    }
    m_result = (DBLDSWrapperSqlResult) result;
  }

  public String getActualValue(String colid) throws IMException, SQLException {
    String[] values = getActualValues(colid);
    // No matching row gives null; of several distinct values, only the first the database returns
    // is kept.
    return values.length == 0 ? null : values[0];
  }

  public String[] getActualValues(String colid) throws IMException, SQLException {
    String expression = IMBaseFieldManager.staticGetSqlExpression(colid);
    if (expression == null) throw new IMException(colid + " is not a calculated field");
    DBLayoutDataSource ds = m_result.getDBLDS();
    List<String> ids = new ArrayList<String>();
    // The IDs are bound by position, so getIDFields and the main table's ID fields must match in
    // count and order.
    for (String id : m_result.getIDFields()) ids.add(m_result.getValue(id));
    List<FieldPointer> idFields = ds.getIDField(ds.getMainTable());
    List<String> values = new ArrayList<String>();
    // Distinct folds duplicate values from joined rows into one.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select distinct (" + expression + ") from "
        + DBLDSWrapperSqlResult.createNaturalFromClause(null, ds) + DBLayoutDataSource.whereClauseParams(idFields))) {
      for (int i = 0; i < idFields.size(); i++) ps.setString(i + 1, ids.get(i));
      ResultSet rs = ps.executeQuery();
      while (rs.next()) values.add(rs.getString(1));
    }
    return values.toArray(new String[0]);
  }
}
