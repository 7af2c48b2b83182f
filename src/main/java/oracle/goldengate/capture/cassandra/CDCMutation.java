/*
 * Holds one captured change: an operation type code, a time in Julian form, schema and table
 * names, and column values with their definitions; toString lists every field.
 */
package oracle.goldengate.capture.cassandra;

import java.util.ArrayList;
import java.util.List;

public class CDCMutation {
  int operationType;
  long timeJulian;//in julian time
  String schemaName;
  String tableName;

  /**
   * Starts as an empty list, while columnDefinitions stays null until assigned.
   */
  List<ColumnData> columnDatas = new ArrayList<>();
  List<ColumnDefinition> columnDefinitions;

  @Override
  public String toString() {
    return "CDCMutation{" +
        "operationType='" + operationType + '\'' +
        ", timeJulian=" + timeJulian +
        ", schemaName='" + schemaName + '\'' +
        ", tableName='" + tableName + '\'' +
        ", columnDatas=" + columnDatas +
        ", columnDefinitions=" + columnDefinitions +
        '}';
  }
}
