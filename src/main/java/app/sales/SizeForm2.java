/*
 * Edits the size codes of the serial type selected in the settings frame, one row per serial type
 * and code, with that frame's serial type form as master. It shares the FRM_TALLACOL procedure and
 * the dash-and-star validator with the color form. createPanel wraps table and editor in a single
 * "Tallas" tab, embedded by the serial type layout.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class SizeForm2 extends FormBase {
  
  private TextField sizeCode = new TextField(15);
  
  final SerialSettingsFrame owner;
  
  SizeForm2(SerialSettingsFrame owner) {
    super(owner, "ARTTALLAS", "Tallas");
    this.owner = owner;
    setProcedure("FRM_TALLACOL");
    DataRow row = getRow();
    row.addColumn("SERTIP");
    row.bind("CODIGO", sizeCode);
    setKeyColumns("SERTIP,CODIGO");
    setMaster(owner.serialTypeForm);
    
    owner.forbidDashAndStar(this, sizeCode);
    getTable().addColumn("CODIGO", "Talla", 15, "SERTIP,CODIGO");
  }

  final JComponent createPanel() {
    FormPanel panel = new FormPanel();
    panel.setBorder(new PanelBorder());

    panel.addRow("Talla:");
    panel.addRow(sizeCode); 

    panel.append(Icons.END);
    owner.registerLastFields(new JComponent[]{sizeCode}); 
    
    JPanel detailPanel = new JPanel(new BorderLayout());
    detailPanel.add(getTable(), "Center");
    detailPanel.add(panel, "South");
    
    
    TabbedPane tabbedPane = new TabbedPane();
    tabbedPane.addTab(" Tallas ", detailPanel);
    return tabbedPane;
  }
  
}
