/*
 * Lays out one page style of a warehouse transfer note from a format row already positioned in a
 * ResultSet. The style covers margins, the header table, a line table with optional columns,
 * footers, an optional letterhead row and the signature boxes. The constructor runs layout and
 * then maybeDuplex. layout fills the fields (size, margins, tables, boxes, canvases) that
 * TransferReport reads later for every page it prints. All values come from the current row; the
 * set is never advanced here.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;

class TransferPage
  { private Dimension size;

    private Insets
      margins;

    private String
      observFont;

    String
      observText,
      copyText,
      destWarehouse;

    /**
     * destBox is set only when the top row is built in address mode. footerBox is set only when
     * both the logo and the destination address are printed; otherwise both stay null.
     */
    PaddedBox
      destBox,
      footerBox;

    /**
     * sourceSection and destSection are built only when the top row is built without an address.
     */
    PageLayout
      sourceSection,
      destSection,
      headerTable,
      lineTable;

    boolean
      groupedLines,
      originalColor,
      copyColor;

    FormCanvas
      mainPage,
      backPage;

    /**
     * Null unless the format row has DUPLEX set.
     */
    ReportPage
      duplexPrinter;

    final TransferNotePage2
      owner;

    TransferPage(TransferNotePage2 owner,ResultSet rs,boolean printDestAddr,boolean printLogo)
      throws SQLException
      { this.owner=owner;
        layout(rs,printDestAddr,printLogo);
        // This must follow layout, because createPrinter uses the size and margins that
        // contentArea sets during layout.
        maybeDuplex(rs);
      }

    private void layout(ResultSet rs,boolean printDestAddr,boolean printLogo)
      throws SQLException
      { readTexts(rs);

        buildHeaderTable(rs,printDestAddr);
        buildLines(rs);

        // These local boxes are the delivered and received signature boxes. The local destBox
        // shadows the address-box field, which is reached below through this.destBox.
        PaddedBox sourceBox=createBox();
        PaddedBox destBox=createBox();

        // This also sets size and margins, which createPrinter needs later.
        LayoutBox page=contentArea(rs);

        if (printLogo)
          { page.add(createTopRow(rs,printDestAddr),110);
            page.newLine();
          }

        // The height is one plus two header rows; for example, a row height of 12 gives 25.
        page.add(headerTable,1+2*headerTable.getRowHeight());
        page.newLine();
        page.add(lineTable,-1);
        addFooters(page,rs);
        page.arrange();

        ReportJob.applyFormat(lineTable,FontParser.parse(observFont));

        // The cast relies on build returning a FormCanvas for this vertical box.
        mainPage=(FormCanvas)page.build();

        // destBox exists only when the top row was built in address mode, which needs both flags.
        // Its bounds are read after arrange, so the footer box covers the same area.
        if (printLogo && printDestAddr)
          { footerBox=new PaddedBox(this.destBox.getBounds());
            footerBox.setPadding(4,7,4,7);
            footerBox.setAlignment(Alignment.RIGHT,VerticalAlignment.BOTTOM);
          }

        // signature boxes printed at the bottom of the last page
        LayoutBox signatureRow=new LayoutBox(false);
        signatureRow.add(sourceBox,-1);
        signatureRow.add(destBox,-1);

        // The signature block takes the line table's bounds. The flexible space comes first, so
        // the 90-high row sits at the bottom of that area.
        LayoutBox signatureBlock=new LayoutBox(lineTable.getBounds(),true);
        signatureBlock.addSpace(-1);
        signatureBlock.add(signatureRow,90);
        signatureBlock.arrange();

        backPage=new FormCanvas(page.getBounds());
        backPage.add(signatureBlock.build());

        // The signatures come after backPage is created, because addSignature adds its cells to
        // backPage.
        addSignature(sourceBox,rs,"ENTREGADO");
        addSignature(destBox,rs,"RECIBIDO");
      }

    private LayoutBox contentArea(ResultSet rs)
      throws SQLException
      { size=new Dimension(owner.getPageSize().width,owner.getPageSize().height);

        // Insets takes top, left, bottom and right in that order, each converted from the stored
        // value by toPoints.
        margins=new Insets
          ( FontFactory.toPoints(rs.getInt("PAGMARSUP")), FontFactory.toPoints(rs.getInt("PAGMARIZQ")),
            FontFactory.toPoints(rs.getInt("PAGMARINF")), FontFactory.toPoints(rs.getInt("PAGMARDER"))
          );

        // The content bounds keep their origin at zero and shrink by the margins. For example,
        // 595x842 with left and right margins of 20 and top and bottom margins of 30 gives
        // 555x782.
        Rectangle bounds=new Rectangle(size);
        bounds.width-=margins.left+margins.right;
        bounds.height-=margins.top+margins.bottom;

        return new LayoutBox(bounds,true);
      }

    private void readTexts(ResultSet rs)
      throws SQLException
      { observFont=rs.getString("FONTOBSERV");
        observText=rs.getString("OBSERV");
        copyText=rs.getString("COPIA");
        originalColor=rs.getBoolean("COLORORG");
        copyColor=rs.getBoolean("COLORCOP");
      }

    private DecimalFormatter createFormat(ResultSet rs)
      throws SQLException
      { DecimalFormatter df=ArticleCodeField.quantityFormat(7,owner.owner.printOptions);
        df.setDecimalComma(rs.getBoolean("COMADECIMAL"));
        df.setPadded(false);
        return df;
      }

    private void buildHeaderTable(ResultSet rs,boolean printDestAddr)
      throws SQLException
      { headerTable=new PageLayout();

        // The sample text sizes the column; PAGINA below uses "123  /  123", the same shape as the
        // "n  /  total" text that TransferReport writes.
        headerTable.addColumn("ALBARAN",rs.getString("ALBARAN"),"1234-123456",Alignment.CENTER,VerticalAlignment.CENTER);

        // In address mode the source warehouse appears only in this column. Otherwise it is shown
        // in sourceSection on the first page.
        if (printDestAddr)
          { headerTable.addColumn("ALMSAL",rs.getString("ALMSAL"),-1,Alignment.CENTER,VerticalAlignment.CENTER);
          }

        headerTable.addColumn("FECHA",rs.getString("FECHA"),-1,Alignment.CENTER,VerticalAlignment.CENTER);
        headerTable.setDateFormat("FECHA",new DateFormatter(rs.getString("FFECHA"),rs.getString("LENGUAJE")));
        headerTable.addColumn("PAGINA",rs.getString("PAGINA"),"123  /  123",Alignment.CENTER,VerticalAlignment.CENTER);
      }

    private void buildLines(ResultSet rs)
      throws SQLException
      { boolean
          hasSerie=rs.getBoolean("XARTSERIE"),
          hasExp=rs.getBoolean("XCADUCIDAD"),
          hasBoxes=rs.getBoolean("XCAJAS"),
          hasOtherMeasure=rs.getBoolean("XMEDIDA");

        groupedLines=rs.getBoolean("XGRUPO");

        TextFormat format=new TextFormat(15);

        // Codes use the compact style whenever a series column is present, and text uses it only
        // when both series and expiry columns are present.
        FontStyle
          style1=hasSerie?FontStyle.CODE_COMPACT:FontStyle.CODE,
          style2=hasSerie && hasExp?FontStyle.TEXT_COMPACT:FontStyle.TEXT;

        lineTable=new PageLayout();
        lineTable.setRuled(rs.getBoolean("PAUTADO"));
        lineTable.addColumn("ARTICULO",style1,rs.getString("ARTICULO"),format);

        if (hasSerie)
          { lineTable.addColumn("ARTSERIE",style1,rs.getString("ARTSERIE"),format);
          }

        lineTable.addColumn("NOMBRE",style2,rs.getString("CONCEPTO"),-1);

        if (hasExp)
          { lineTable.addColumn("CADUCIDAD",style2,rs.getString("CADUCIDAD"),new DateFormatter());
          }

        // GRUPO shows how many source lines were merged into one article row.
        if (groupedLines)
          { lineTable.addColumn("GRUPO",rs.getString("GRUPO"),new IntColumnFormat(4));
          }

        if (hasBoxes)
          { lineTable.addColumn("CAJAS",style2,rs.getString("CAJAS"),
              new IntColumnFormat(7));
          }

        lineTable.addColumn("UNIDADES",style2,rs.getString("UNIDADES"),createFormat(rs));

        if (hasOtherMeasure)
          { lineTable.addColumn("MEDIDA",style1,rs.getString("MEDIDA"),new TextFormat(owner.owner.printOptions.getMeasureLength()));
          }
      }

    private LayoutItem createTopRow(ResultSet rs,boolean printDestAddr)
      throws SQLException
      { LayoutBox topRow=new LayoutBox(false);
        // The letterhead block comes first, then a new line, then either the address box or the
        // two warehouse sections.
        topRow.add(createLogoBlock(rs),-1);
        topRow.newLine();
        topRow.add(createBottomRow(rs,printDestAddr),-1);
        return topRow;
      }

    private LayoutItem createLogoBlock(ResultSet rs)
      throws SQLException
      { ByteSource image=null;
        // A null image column leaves the block without an image.
        byte[] ba=(byte[])rs.getObject("L.IMAGEN");
        if (ba!=null) image=new ByteSource(ba);
        String title=null;
        if (rs.getBoolean("XTITULO")) title=rs.getString("TITULO");
        String
          text1=rs.getString("M.MEMBRETN"),
          text2=rs.getString("M.MEMBRETR");
        return new LetterheadBlock(text1,text2,image,title);
      }

    private LayoutItem createBottomRow(ResultSet rs,boolean printDestAddr)
      throws SQLException
      { if (printDestAddr)
          { destWarehouse=rs.getString("ALMENT");

            destBox=new PaddedBox();
            destBox.setBorderWidths(2,2,2,2);
            destBox.setPadding(4,7,4,7);
            destBox.setMargins(10,10);
            destBox.setBorderStyle(FontFactory.defaultBorder());

            return destBox;
          }

        sourceSection=buildSection(rs.getString("ALMSAL"));
        destSection=buildSection(rs.getString("ALMENT"));

        LayoutBox row=new LayoutBox(true);
        row.add(sourceSection,-1);
        row.newLine();
        row.add(destSection,-1);

        return row;
      }

    private PageLayout buildSection(String title)
      { PageLayout section=new PageLayout();
        section.addColumn("NOMBRE",FontStyle.HEADING,title,-1,Alignment.CENTER,VerticalAlignment.CENTER);
        return section;
      }

    private PaddedBox createBox()
      { PaddedBox box=new PaddedBox();
        box.setPadding(1,5,3,3);
        box.setBorderStyle(FontFactory.defaultBorder());
        return box;
      }

    private void addFooters(LayoutBox layout,ResultSet rs)
      throws SQLException
      { String text;

        // Each footer is added only when its column is non-null, with one unit of space above and
        // a height of 19; PIE2 also gets the fill colour.
        if ((text=rs.getString("PIE1"))!=null)
          { TextBlock item=new TextBlock(text,FontStyle.TEXT);
            layout.addSpace(1);
            layout.add(item,19);
          }

        if ((text=rs.getString("PIE2"))!=null)
          { TextBlock item=new TextBlock(text,FontStyle.TEXT,FontFactory.fillColor());
            layout.addSpace(1);
            layout.add(item,19);
          }
      }

    /**
     * Adds two cells to backPage: the named column's text plus a colon at the top left, and FIRMA
     * at the bottom right. backPage must already exist.
     */
    private void addSignature(PaddedBox box,ResultSet rs,String columnName)
      throws SQLException
      { TextCell cell;

        cell=box.createCell();
        cell.setAlignment(Alignment.LEFT,VerticalAlignment.TOP);
        cell.setText(rs.getString(columnName)+":");
        backPage.add(cell);

        cell=box.createCell();
        cell.setAlignment(Alignment.RIGHT,VerticalAlignment.BOTTOM);
        cell.setText(rs.getString("FIRMA"));
        backPage.add(cell);
      }

    private void maybeDuplex(ResultSet rs)
      throws SQLException
      { if (rs.getBoolean("DUPLEX"))
          { duplexPrinter=createPrinter();
          }
      }

    /**
     * Each call builds a new page from the size and margins set in contentArea, so it must not run
     * before layout.
     */
    final ReportPage createPrinter()
      { return new ReportPage(size,margins); }
  }
