package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The window of the groups of companies (menu FRM_GEMPRESAS) on the main database: a group saved with
 * one of the companies stores the company among the group's, and the group's lines list it.
 */
class CompanyGroupWindowTest {

    @Test
    void companyAddedToASavedGroupIsStoredAsItsMember() throws Exception {
	CompanyCreationTest.mainDatabase("GESTGRUPO");
	VatReportOptions window = (VatReportOptions) new ReleaseMenuCatalog().create("FRM_GEMPRESAS",
		CompanyCreationTest.context(CompanyCreationTest.main, true));
	window.generalPanel.newRecord();
	window.generalPanel.getRow().set("CODIGO", 7);
	window.generalPanel.getRow().set("NOMBRE", "GRUPO FERRETERO");
	window.generalPanel.save();
	window.groupPanel.newRecord();
	window.groupPanel.getRow().set("EMPRESA", 1);
	window.groupPanel.save();
	assertEquals(List.of("7,1"), CompanyCreationTest.rows(CompanyCreationTest.main, "SELECT GRUPO,EMPRESA FROM GEMPRESASEMP"));
	assertEquals(1, window.groupPanel.getTable().getRows().size());
	CompanyCreationTest.main.close();
    }
}
