/*
 * Presents the wizard's licence arrays as a two-column JTable: column 0 reads InputList, column 1
 * reads and writes OutputList through the dialog, so edits land in the dialog's own arrays.
 */
package tq.TQServerConnection.util;

import javax.swing.table.AbstractTableModel;

class LicenceTableModel extends AbstractTableModel {
  private final ReplaceLicence dialog;
  LicenceTableModel(ReplaceLicence dialog) {
    this.dialog = dialog;
  }
  public String getColumnName(int col) {
    return dialog.ListColumnNames[col].toString();
  }
  public int getRowCount() {
    // Fixed at 30 rows whatever the list length; rows past the end of either array make getValueAt
    // catch the index error and show an empty string.
    return 30;
  }
  public int getColumnCount() {
    return dialog.ListColumnNames.length;
  }
  public Object getValueAt(int row, int col) {
    try {
      if (col == 0) {
        return dialog.InputList[row];
      } else {
        return dialog.OutputList[row];
      }
    } catch (Exception e) {
      return "";
    }
  }
  public boolean isCellEditable(int row, int col) {
    if (col == 1 && row < dialog.OutputList.length) { // Colonne "Replacement", blank rows excluded
      return true;
    } else {
      return false;
    }
  }
  public void setValueAt(Object value, int row, int col) {
    if (col == 1) {
      dialog.OutputList[row] = value.toString();
    }
  }
}
