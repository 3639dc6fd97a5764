/*
 * Edits the color codes of the serial type selected in the settings frame, one row per serial type
 * and code, with that frame's serial type form as master. The form uses the FRM_TALLACOL
 * procedure, shared with the size form, and the owner's validator rejects '-' and '*' in codes.
 * createPanel wraps the table and editor in a single "Colores" tab.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class ColorForm2 extends FormBase {
  
  private TextField colorCode = new TextField(15);

  final SerialSettingsFrame owner;
  
  ColorForm2(SerialSettingsFrame owner) {
    super(owner, "ARTCOLORES", "Colores");
    this.owner = owner;
    setProcedure("FRM_TALLACOL");
    DataRow row = getRow();
    row.addColumn("SERTIP");
    row.bind("CODIGO", colorCode);
    setKeyColumns("SERTIP,CODIGO");
    setMaster(owner.serialTypeForm);
    
    owner.forbidDashAndStar(this, colorCode);
    getTable().addColumn("CODIGO", "Color", 15, "SERTIP,CODIGO");
  }

  final JComponent createPanel() {
    FormPanel panel = new FormPanel();
    panel.setBorder(new PanelBorder());

    panel.addRow("Color:");
    panel.addRow(colorCode); 

    panel.append(Icons.END);
    owner.registerLastFields(new JComponent[]{colorCode}); 

    
    JPanel thisPanel = new JPanel(new BorderLayout());
    thisPanel.add(getTable(), "Center");
    thisPanel.add(panel, "South");
    
    TabbedPane tabbedPane = new TabbedPane();
    tabbedPane.addTab("Colores", thisPanel);
    return tabbedPane;
  }

}
