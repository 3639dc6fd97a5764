/*
 * Parameter form for the ticket roll. It binds warehouse, register, date range, starting point and
 * ticket format to the job's parameter row, adds lookups and required-field checks, then lays out
 * the panel. The register lookup on CAJASPV also fills the register name and copies FORROLLO into
 * the holder bound to FORMATO.
 */
package app.sales;

/**
 * Formulario de parametros del informe de rollo de tiquets
 */
class TicketRollParams extends ReportFrame {
 private TextField warehouse=new LookupField(3),storename=new TextField(40),
  register=new LookupField(2),registername=new TextField(30),
  from=new DateField(),until=new DateField(),init=new LookupField(6);
 /**
  * Holds the format code; no panel field shows it.
  */
 private lib.util.ValueHolder ticket=new lib.util.ValueHolder();
 final TicketRollForm app;

 TicketRollParams(TicketRollForm owner) {
super(owner);
app=owner;
bindFields();
buildPanel();
}

private void bindFields() {
DataRow p=getParams();
p.bind("ALMACEN",warehouse);
p.bind("CAJA",register);
p.bind("FECHAINI",from);
p.bind("FECHAFIN",until);
p.bind("INICIO",init);
p.bind("FORMATO",ticket);
addLookup(warehouse,storename,"ALMACENES","Almacén");
// The lookup row shares the warehouse and register fields, so it is keyed by ALMACEN and NUMERO.
DataRow r=new DataRow();
r.bind("ALMACEN",warehouse);
r.bind("NUMERO",register);
r.bind("NOMBRE",registername);
r.bind("FORROLLO",ticket);
addLookup("ALMACEN,NUMERO",r,"CAJASPV","Caja");
// Warehouse, register and both dates are required; the starting point is optional.
setRequired(warehouse,"Almacén");
setRequired(register,"Caja");
setRequired(from,"Fecha Inicio");
setRequired(until,"Fecha Fin");
}

private void buildPanel() {
FormPanel p=new FormPanel();
p.addRow("Almacén:",warehouse,storename);
p.addRow("Caja:",register,registername);
p.addRow("Fecha Inicio:",from);
p.append(" Fin:");
p.addRow(until);
p.addRow("Punto de Partida:",init);
p.addGap(2);
p.addRow("Destino:",app.getDestinationOptions());
getContentPane().add(p);
}
}
