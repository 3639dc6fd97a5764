/*
 * Builds a follow-up sub-form for a budget document. The constructor creates the date, operator,
 * segment-type and notes widgets, then setupFields binds them to row columns and lookups and
 * setupGrid defines the list columns; both methods read those widgets, so they must exist first.
 * createMainPanel places the same widgets under the grid in a split pane.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;

@SuppressWarnings("serial")
class BudgetFollowUpForm extends FormBase
{
    BudgetFollowUpForm(BudgetForm2 gx)
    {
        super(gx,"PRESUPSEGUI","Seguimiento");
        this.document = gx;
        this.dateField = new DateField();
        // The same settings value is passed to the OPERARIO grid column in setupGrid, so this
        // field and that column share it.
        this.operatorField = new LookupField(document.settings.getGeneralIntValue());
        this.operatorLookup = new TextField(39);
        this.segmentTypeField = new LookupField(3);
        this.segmentTypeLookup = new TextField(28);
        this.notesField = new TextArea(2,2);

        setupFields();
        setupGrid();
    }

    private void setupFields()
    {
        DataRow row = getRow();
        // ANYO, SERIE, NUMERO and LINEA get no widget; they are the columns named as the key
        // below.
        row.addColumn("ANYO");
        row.addColumn("SERIE");
        row.addColumn("NUMERO");
        row.addColumn("LINEA");
        row.bind("OPERARIO",operatorField);
        row.bind("FECHA",dateField);
        row.bind("SEGTIPO",segmentTypeField);
        row.bind("OBSERV",notesField);

        setKeyColumns("ANYO,SERIE,NUMERO,LINEA");
        setMaster(document.mainPanel);

        setDefault(dateField,XDate.CURRENT);
        setLabel(operatorField,"Operario");
        Dictionaries.bind(this,operatorField,operatorLookup,"OPERARIOS","Operario");

        addLookup(segmentTypeField,segmentTypeLookup,"SEGTIPOS","Concepto");
    }

    private void setupGrid()
    {
        CobrosTable p = getTable();
        // The string given with the date column lists the four key columns and FECHA, each
        // descending.
        p.addColumn("FECHA","Fecha","ANYO DESC,SERIE DESC,NUMERO DESC,FECHA DESC,LINEA DESC");
        p.addColumn("OPERARIO"," Operario ",document.settings.getGeneralIntValue());
        p.addColumn("SEGTIPO"," C. ",3);
        p.addHiddenColumn("OBSERV");
        // OBSERV is kept as a hidden column so the computed Observaciones column can read it from
        // each row.
        p.addComputedColumn("Observaciones",40,row -> row.getValue("OBSERV"));
    }

    final JComponent createMainPanel()
    {
        FormPanel group = new FormPanel();
        group.setBorder(new PanelBorder());
        group.addRow("Fecha:",dateField);
        group.addRow("Operario:",operatorField,operatorLookup);
        group.addRow("Concepto:",segmentTypeField,segmentTypeLookup);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(group,"North");
        panel.add(this.notesField,"Center");

        SplitPane splitPane = new SplitPane(true,getTable(),panel);
        splitPane.setResizeWeight(1.0);
        return splitPane;
    }

    /**
     * Owning budget form; its settings and mainPanel are read while the fields and grid are set
     * up.
     */
    final BudgetForm2 document;
    private TextField dateField;
    private TextField operatorField, operatorLookup;
    private TextField segmentTypeField, segmentTypeLookup;
    private TextArea notesField;
}
