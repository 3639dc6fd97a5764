/*
 * Extends the representative record report with two optional sections: management data and a list
 * of client commissions shown two per row. It defines the extra columns Ges1–Ges4 and Com0–Com9,
 * and it binds the two section checkboxes to GESTION and COMISIONES. Each override calls the base
 * implementation first. The client commission rows are read from the same query that the base rows
 * use.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.sql.SQLException;
import java.util.LinkedList;

import lib.util.TextUtil;
import lib.util.XArray;

public class RepresentativeRecordReport extends ReportBase
{
   private CheckBox managementSection = new CheckBox("Datos de gestión");
   private CheckBox commissionSection = new CheckBox("Comisiones de clientes");

   public RepresentativeRecordReport(AppContext2 owner, AccountingParams session)
   {
      super(owner, session, false);
      setReportId("GEST_INF_FICHAS_REPRESENTANTES");
      build();
   }
   
   @Override
   protected void defineFields(DataRow fields)
   {
      super.defineFields(fields);
      // pairFields is applied to Ges1/Ges2 and Ges3/Ges4, which matches the two label-value pairs
      // written on each management row.
      for (int i = 1; i <= 4; ++i)
         fields.addColumn("Ges" + i);
      pairFields("Ges1", "Ges2");
      pairFields("Ges3", "Ges4");
      // Com0–Com4 and Com5–Com9 each hold one client as code, ":", name, ":", percentage; Com0, 2,
      // 4, 5, 7 and 9 are passed to hideField.
      for (int i = 0; i <= 9; ++i)
         fields.addColumn("Com" + i);
      hideField("Com0");
      hideField("Com2");
      hideField("Com4");
      hideField("Com5");
      hideField("Com7");
      hideField("Com9");
   }

   @Override
   protected void defineManagementSection(DataRow fields)
   {
      super.defineManagementSection(fields);
      fields.bind("GESTION", managementSection);
   }

   @Override
   protected void defineCommissionSection(DataRow fields)
   {
      super.defineCommissionSection(fields);
      fields.bind("COMISIONES", commissionSection);
   }
   
   @Override
   protected void defineColumns(TableBuilder table)
   {
      super.defineColumns(table);
      
      final TextFormat blankText = new TextFormat("Nombre comercial:X");
      final TextFormat zoneCommission = new TextFormat("Comisión como jefe de zona:X");
      
      // Ges1 and Ges3 hold labels and are right-aligned so each one ends next to its value in Ges2
      // or Ges4.
      table.addColumn("Ges1", FontStyle.CODE, blankText, Alignment.RIGHT);
      table.addGap();
      table.addColumn("Ges2", FontStyle.BOLD, -1);

      table.addGap();
      table.addColumn("Ges3", FontStyle.CODE, zoneCommission, Alignment.RIGHT);
      table.addGap();
      table.addColumn("Ges4", FontStyle.BOLD, -3);
      table.endGroup();
      
      final TextFormat taxType = new TextFormat(managementParams.getTaxType());
      final TextFormat commPrc = new TextFormat("12,34 %");
      final TextFormat editorFmt = new TextFormat("  :  ");

      table.addGap();
      table.addColumn("Com0", FontStyle.NORMAL, taxType, Alignment.RIGHT);
      table.addColumn("Com1", FontStyle.NORMAL, editorFmt, Alignment.CENTER);
      table.addColumn("Com2", FontStyle.NORMAL);
      table.addColumn("Com3", FontStyle.NORMAL, editorFmt, Alignment.CENTER);
      table.addColumn("Com4", FontStyle.NORMAL, commPrc, Alignment.RIGHT);

      // The double gap separates the left client block from the right one, which repeats the same
      // five-column layout for Com5–Com9.
      table.addGap();
      table.addGap();
      table.addColumn("Com5", FontStyle.NORMAL, taxType, Alignment.RIGHT);
      table.addColumn("Com6", FontStyle.NORMAL, editorFmt, Alignment.CENTER);
      table.addColumn("Com7", FontStyle.NORMAL);
      table.addColumn("Com8", FontStyle.NORMAL, editorFmt, Alignment.CENTER);
      table.addColumn("Com9", FontStyle.NORMAL, commPrc, Alignment.RIGHT);
      table.endGroup();
   }

   @Override
   protected void fillSections(DataRow fields, SQLQuery query, LinkedList report)
   {
      super.fillSections(fields, query, report);
      fillCommissionSection(fields, query, report);
   }
      
   private void fillCommissionSection(DataRow fields, SQLQuery query, LinkedList report)
   {
      // This section is written only when GESTION is set; the client commissions below have no
      // flag check of their own.
      if (!fields.getBoolean("GESTION"))
         return;

      DataRow row = addRow(report);
      row.set("SECCION", "Datos de gestión");
      
      row = addRow(report);
      row.set("Ges1", "Comisión:");
      row.set("Ges2", TextUtil.formatWithUnit(query.get("COMISION"), "%"));
      row.set("Ges3", "Comisión como jefe de zona:");
      row.set("Ges4", TextUtil.formatWithUnit(query.get("COMISIONJ"), "%"));

      row = addRow(report);
      row.set("Ges3", "Jefe de zona:");
      // The zone manager goes in the right-hand pair and leaves Ges1 and Ges2 empty on this row.
      row.set("Ges4", readString(query, "JEFEZONA"));
   }

   @Override
   protected void fillRows(DataRow fields, SQLQuery query, LinkedList report) throws SQLException
   {
      super.fillRows(fields, query, report);
      fillClientCommissions(query, report);
   }
   
   private void fillClientCommissions(SQLQuery query, LinkedList report) throws SQLException
   {
      final String prefix = "COMISION_";
      
      // hasNext2 and get2 are checked before next, so the loop advances only while the upcoming
      // row has a client code and stops before the first row without one.
      if (!query.hasNext2() || query.get2(prefix + "CLIENTE") == null)
         return;

      XArray clients = new XArray();
      XArray names = new XArray();
      XArray commissions = new XArray();
      
      while (query.hasNext2() && query.get2(prefix + "CLIENTE") != null)
      {
         query.next();
         clients.add(query.get(prefix + "CLIENTE"));
         names.add(query.get(prefix + "NOMBRE"));
         commissions.add(query.get(prefix + "PORCENT"));
      }
      
      DecimalFormatter fmtPercent = new DecimalFormatter(4, 2);
      DataRow row = addRow(report);
      row.set("SECCION", "Comisiones de clientes");
      
      for (int i = 0; i < clients.size(); ++i)
      {
         // Even i gives column 0 and odd i gives column 5; for example, the third client (i=2)
         // opens a new row at Com0 and the fourth (i=3) fills Com5–Com9 of that same row.
         int col = (i % 2) * 5;
         String commission = fmtPercent.format(commissions.get(i));
         
         // A new row starts only for even indexes, so two clients share each row, and an odd count
         // leaves the right half of the last row empty.
         if (i % 2 == 0)
            row = addRow(report);
         row.set("Com" + col++, clients.get(i));
         row.set("Com" + col++, ":");
         row.set("Com" + col++, names.get(i));
         row.set("Com" + col++, ":");
         row.set("Com" + col++, TextUtil.formatWithUnit(commission, "%"));
      }
   }

}
