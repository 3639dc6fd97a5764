/*
 * Builds the parameter form for the order date-lag report: year, order series, party and two date
 * ranges. Each input field is bound to a named parameter so the report can read entered values by
 * name. Party and series codes get lookups that fill their description fields from the report's
 * tables. The fields are then placed in a form panel together with the output destination options.
 * The fields must exist before registerParams binds them, which is why the constructor creates the
 * remaining ones first.
 */
package app.sales;

import lib.util.XDate;

class OrderDateLagParams extends ReportFrame {

    private LookupField yearFilter =
        new LookupField(4);
    private TextField serieFilter =
            new TextField(2),
        partyFilter;
    private TextField serieDescription =
                          new TextField(30),
                      partyNameFilter;
    private DateField orderDateStart,
                      orderDateEnd,
                      serviceDateStart,
                      serviceDateEnd;

    final OrderDateLagReport report;

    OrderDateLagParams(OrderDateLagReport pg) {
        super(pg);
        this.report = pg;
        // Created here rather than where it is declared, because its width comes from report.host,
        // which is only reachable once report has been assigned.
        this.partyFilter =
            new LookupField(
                    this.report.host.getGeneralIntValue());
        this.partyNameFilter =
            new TextField(40);
            this.orderDateStart =
                new DateField();
        this.orderDateEnd =
            new DateField();
        this.serviceDateStart =
            new DateField();
        this.serviceDateEnd =
            new DateField();
        registerParams();
        buildPanel();
    }


    private void registerParams() {

        DataRow params = getParams();

        // createQuery reads parameter values by index, so the order of these binds determines what
        // the procedure receives in each position.
        params.bind("ANYO",this.yearFilter);
        params.bind("SERIE",
                         this.serieFilter);
        params.bind("SUJETO",
                         this.partyFilter);
        params.bind("SERVINI",
                         this.serviceDateStart);
        params.bind("SERVFIN",
                         this.serviceDateEnd);
        params.bind("FECHAINI",
                         this.orderDateStart);
        params.bind("FECHAFIN",
                         this.orderDateEnd);
        params.bind("NOMBRE",
                         this.partyNameFilter);

        // Links the party code and name fields to the party table the report chose for its kind,
        // using the matching party label.
        Dictionaries.bind(this,
                                                 this.partyFilter,
                                                 this.partyNameFilter,
                                                 this.report.partyTable,
                                                 this.report.partyLabel);
        addLookup(this.serieFilter,
                                         this.serieDescription,
                                         this.report.seriesTable,
                                         "Serie");
        // The year field defaults to a value that the host's general parameters compute from
        // today's date.
        setDefault(this.yearFilter,
                Integer.valueOf(this.report.host.
                                                     getGeneralParams().getDaysSinceOpeningTo(
                                                         new XDate())));
    }


    private void buildPanel() {

        FormPanel fp = new FormPanel();

        fp.addRow("Año:",this.yearFilter);

        fp.addRow("Serie:",
                         this.serieFilter,
                         this.serieDescription);
        fp.addRow(this.report.partyLabel + ":",
                 this.partyFilter,this.partyNameFilter);
        fp.addRow("Fecha de servicio inicio:",
                        this.serviceDateStart);
        // The end field is appended on the same row after a short label, so start and end appear
        // side by side.
        fp.append("  Fin:");
        fp.addRow(this.serviceDateEnd);

        fp.addRow("Fecha de pedido inicio:",
                        this.orderDateStart);
        fp.append("  Fin:");
        fp.addRow(this.orderDateEnd);

        fp.addGap(4);

        fp.addRow("Destino:",
                        this.report.createOptions(true));
        getContentPane().add(fp);
    }

}
