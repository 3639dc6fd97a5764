/*
 * Builds the filter dialog of the traceability report. The article, name and series fields are
 * bound to the report's parameter row, and the article field gets a lookup paired with the name
 * field. A form then places them with the owner's destination options. The constructor runs
 * addColumns before buildLayout, so the fields are bound and labelled before they are laid out.
 */
package app.sales;

class TraceFilterPanel extends ReportFrame
  { private TextField
      articuloField=new TextField(15),
      nombreField=new TextField(45),
      serieField=new TextField(15);

    final TraceReport
      owner;

    TraceFilterPanel(TraceReport owner)
      { super(owner);
        this.owner=owner;

        addColumns();
        buildLayout();
      }

    private void addColumns()
      { DataRow param=getParams();

        param.bind("ARTICULO",articuloField);
        param.bind("NOMBRE",nombreField);
        param.bind("ARTSERIE",serieField);

        addLookup(articuloField,nombreField,"ARTICULOS","Artículo");

        DataRow refs=new DataRow();
        // The series check reads ARTICULO through the article field's getObject and SERIE from the
        // series field, and checks them against ARTSERIES.
        refs.bind("ARTICULO",articuloField::getObject);
        refs.bind("SERIE",serieField);
        showWarning("SERIE",refs,"ARTSERIES");

        setLabel(articuloField,"Artículo");
        setLabel(serieField,"Serie");
      }

    private void buildLayout()
      { FormPanel form=new FormPanel();
        form.addRow("Artículo:",articuloField,nombreField);
        form.addRow("Serie:",serieField);
        form.addRow("Destino:",owner.createOptions(true));

        getContentPane().add(form);
      }
  }
