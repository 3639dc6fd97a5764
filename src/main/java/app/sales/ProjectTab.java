/*
 * Provides the common base for the project's list tabs. Insert, delete and copy are disabled and
 * search stays on, and linkToParent opens the selected row in the form for the same table.
 */
package app.sales;

class ProjectTab extends FormBase {
  final ProjectForm owner;

  ProjectTab(ProjectForm owner, String tableName, String title) {
    this.owner = owner;
    super(owner, tableName, title);
    setInsertEnabled(false);
    setDeleteEnabled(false);
    setCopyEnabled(false);
    setSearchEnabled(true);
  }

  @Override
    public void linkToParent() {
    // With no saved record selected there is nothing to open.
    if (!isNewRecord()) {
      getContext().openForm(getTableName(), getRow());
    }
  }
}
