/*
 * Table definition whose getTargetName returns REPRESENTANTES for every row, whatever data it
 * holds.
 */
package app.sales;

final class RepresentativeTable extends TableDefinition {

	RepresentativeTable(AppContext2 base, String description,
			String mainTableName, String copyDefinitionList, int state) {
		super(base, description, mainTableName, copyDefinitionList, state);
	}

	@Override public String getTargetName(DataRow data) {
		return "REPRESENTANTES";
	}

}
