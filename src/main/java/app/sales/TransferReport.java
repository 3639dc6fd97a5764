/*
 * Produces the pages of a warehouse transfer note. The constructor loads the transfer's header,
 * builds two page styles from the format row, reads the lines (grouped or wrapped) and counts the
 * pages. getPage is then called repeatedly and returns one page per call until it returns null.
 * lineIndex, seriesIndex, pageNo and copyIndex carry progress between calls and restart the whole
 * note for each extra copy. The first page of each pass uses primaryStyle, which has the
 * letterhead, and later pages use secondaryStyle. The constructor's order matters: loadTransfer
 * sets the destAddress that loadHeader reads, and loadLines and computePages need the styles that
 * loadHeader stores.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import lib.util.XArray;
import lib.util.XDate;

class TransferReport extends ReportSection2
  { private String
      albaranNo,
      destName,
      srcName,
      destAddress,
      recipient;

    private XDate
      date;

    /**
     * lines holds DataRow entries for item lines and String entries for continuation lines of
     * wrapped names. pending holds what addRelatedLines derives from the observation text, and
     * seriesIndex points into it.
     */
    private XArray
      lines=new XArray(),
      pending=new XArray();

    /**
     * This is the line table of the page written last; it is null until the first body is written.
     */
    private TableBuilder
      currentRow;

    /**
     * With copyIndex starting at 0, a numCopies of 2 produces three passes: the note itself and
     * two copies.
     */
    private int
      numCopies,
      copyIndex,
      lineIndex,
      seriesIndex,
      pageNo,
      totalPages;

    final TransferNotePage2
      owner;

    TransferReport(TransferNotePage2 owner,Rectangle size,Connection conn,DataRow param)
      throws SQLException
      { super(size);
        this.owner=owner;
        numCopies=param.getInt("NUMCOPIAS");

        Integer
          year=param.getInteger("ANYO"),
          number=param.getInteger("NUMERO"),
          style=param.getInteger("FORMATO");

        loadTransfer(conn,year,number);
        loadHeader(conn,style);
        loadLines(conn,year,number);
        computePages();
      }

    private void loadHeader(Connection conn,Integer id)
      throws SQLException
      { boolean printDestAddr=destAddress!=null;

        try (PreparedStatement ps=conn.prepareStatement(
          "SELECT ALBARAN,FECHA,"
         +"ALMENT,ALMSAL,"
         +"PAGINA,"
         +"ARTICULO,CONCEPTO,ARTSERIE,XARTSERIE,"
         +"CADUCIDAD,XCADUCIDAD,"
         +"GRUPO,XGRUPO,"
         +"CAJAS,XCAJAS,"
         +"UNIDADES,MEDIDA,XMEDIDA,"
         +"ENTREGADO,RECIBIDO,FIRMA,"
         +"PAUTADO,"
         +"TITULO,XTITULO,LOGOTIPO,MEMBRETE,"
         +"COPIA,"
         +"LENGUAJE,FFECHA,COMADECIMAL,"
         +"FONTOBSERV,OBSERV,PIE1,PIE2,"
         +"PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,"
         +"COLORORG,COLORCOP,"
         +"DUPLEX,"
         +"L.IMAGEN,"
         +"M.MEMBRETN,M.MEMBRETR"
         +" FROM FORTRASPASOS,LOGOTIPOS L,MEMBRETES M"
         +" WHERE CODIGO=?"
         +" AND LOGOTIPO=L.CODIGO"
         +" AND MEMBRETE=M.CODIGO"
          ))
          { ps.setObject(1,id);
            ResultSet rs=ps.executeQuery();
            // Both styles read the same current row; the primary one gets the letterhead and the
            // secondary one does not.
            rs.next();

            owner.primaryStyle=new TransferPage(owner,rs,printDestAddr,true);
            owner.secondaryStyle=new TransferPage(owner,rs,printDestAddr,false);
          }
      }

    private void loadTransfer(Connection conn,Integer year,Integer number)
      throws SQLException
      { StringBuilder sql=new StringBuilder();

        sql.append("SELECT FECHA,ALMENT,E.NOMBRE,ALMSAL,S.NOMBRE,OBSERV,");
        sql.append("C.NOMBREF,C.NOMBREC,C.DOMICILIO,C.DOMICILIO2,");
        sql.append("C.CPOSTAL,C.POBLACION,C.PROVINCIA,C.PAIS");
        owner.owner.appendHeader(sql);
        sql.append(" FROM TRASPASOS,ALMACENES E,ALMACENES S,CONTACTOS C");
        owner.owner.appendBody(sql);
        sql.append(" WHERE ANYO=? AND NUMERO=? ");
        sql.append(" AND ALMENT=E.CODIGO AND ALMSAL=S.CODIGO");
        // *= is the old outer-join form, so a warehouse without a contact still matches and its C
        // columns read as null.
        sql.append(" AND E.CONTIP*=C.TIPO AND E.CONCOD*=C.CODIGO");
        owner.owner.appendNotes(sql);

        try (PreparedStatement ps=conn.prepareStatement(sql.toString()))
          { ps.setObject(1,year);
            ps.setObject(2,number);
            ResultSet rs=ps.executeQuery();

            // A missing transfer stops construction with an SQLException before any style is
            // built.
            if (!rs.next()) { throw new SQLException("No se ha encontrado el albarán."); }

            // For example, year 2 and number 15 give "2-15".
            albaranNo=year+"-"+number;
            srcName=rs.getObject("ALMSAL")+" : "+rs.getString("S.NOMBRE");
            // In address mode destName stays as the bare code, and writeHeader prints it after
            // destWarehouse in the footer box. Otherwise the warehouse name is appended.
            destName=rs.getObject("ALMENT").toString();
            if (rs.getObject("C.NOMBREF")!=null)
              { // destination warehouse has a contact: build its postal address
                // The SQL builder is reused to assemble the address. Each non-null part goes on
                // its own line, and the town follows the postal code after two spaces, e.g. "12345
                // Town".
                sql.setLength(0);
                sql.append(rs.getString("C.NOMBREF"));

                String str;
                if ((str=rs.getString("C.NOMBREC"))!=null) sql.append("\n"+str);
                if ((str=rs.getString("C.DOMICILIO"))!=null) sql.append("\n"+str);
                if ((str=rs.getString("C.DOMICILIO2"))!=null) sql.append("\n"+str);
                if ((str=rs.getString("C.CPOSTAL"))!=null)
                  { sql.append("\n"+str);
                    if ((str=rs.getString("C.POBLACION"))!=null)
                      { sql.append("  "+str); }
                  }

                if ((str=rs.getString("C.PROVINCIA"))!=null) sql.append("\n"+str);
                if ((str=rs.getString("C.PAIS"))!=null) sql.append("\n"+str);
                destAddress=sql.toString();
              }
            else
              { destName+=" : "+rs.getString("E.NOMBRE"); }

            date=(XDate)rs.getDate("FECHA");
            recipient=owner.owner.getObservation(rs);
          }
      }

    private void loadLines(Connection conn,Integer year,Integer number)
      { Map<String,DataRow>
          map=null;

        // The grouping decision comes from primaryStyle, so loadHeader must have run first.
        if (owner.primaryStyle.groupedLines) map=new LinkedHashMap<>();

        StringBuilder sql=new StringBuilder();
        sql.append("SELECT ARTICULO,ARTSERIE,S.CADUCIDAD,UNIDADES,CAJAS,");
        sql.append("A.NOMBRE,A.UNICAJA,A.MEDIDA,OBSERV");
        owner.owner.appendSummary(sql);
        sql.append(" FROM TRASPLIN,ARTICULOS A,ARTSERIES S");
        owner.owner.appendFooter(sql);
        sql.append(" WHERE ARTICULO=A.CODIGO");
        // The series join is outer, so lines with no matching series row still appear, with a null
        // expiry.
        sql.append(" AND ARTICULO*=S.ARTICULO AND ARTSERIE*=S.SERIE");
        sql.append(" ORDER BY ANYO,NUMERO,LINEA INDEX ANYO=?,NUMERO=?");

        try (SQLQuery query=new SQLQuery(conn,sql.toString()))
          { query.set(1,year);
            query.set(2,number);
            query.run();

            while (query.hasNext())
              { DataRow line=readLine(query);

                if (map!=null)
                  { // grouped mode: accumulate lines of the same article
                    // Lines are grouped by article only. The first line is kept as the row, and
                    // each later one adds 1 to GRUPO and its boxes and units. For example, three
                    // lines with 2, 1 and 3 boxes and 10, 5 and 15 units give GRUPO 3, CAJAS 6 and
                    // UNIDADES 30.
                    DataRow prev=map.get(line.getString("ARTICULO"));
                    if (prev==null)
                      { map.put(line.getString("ARTICULO"),line); }
                    else
                      { prev.set("GRUPO",prev.getInt("GRUPO")+1);
                        prev.set("CAJAS",prev.getInt("CAJAS")+line.getInt("CAJAS"));
                        prev.set("UNIDADES",prev.getDecimal("UNIDADES").add(line.getDecimal("UNIDADES")));
                      }
                  }
                else
                  { LinkedList<String> splitted=owner.primaryStyle.lineTable.splitLines("NOMBRE",line.getString("NOMBRE"));
                    line.set("NOMBRE",splitted.removeFirst());
                    lines.add(line);
                    lines.addAll(splitted);
                  }

                query.next();
              }

            if (map!=null)
              { for(DataRow line:map.values()) { lines.add(line); }
              }

            sortLines(recipient);
            addRelatedLines(owner.primaryStyle.observText);
            // 90 is also the value given to countRowPages, hasSpace and printFooter here, and the
            // height of TransferPage's signature row.
            ReportJob.layoutRows(owner.primaryStyle.lineTable,owner.secondaryStyle.lineTable,lines,new XArray(),pending,90);
          }
      }

    protected DataRow readLine(SQLQuery r)
      { BigDecimal
          units=r.getBigDecimal("UNIDADES"),
          u=r.getBigDecimal("A.UNICAJA");

        Integer boxes=(Integer)r.get("CAJAS");

        DataRow line=owner.columnParams.createRow();
        line.set("ARTICULO",r.get("ARTICULO"));
        // Grouped rows set no ARTSERIE or CADUCIDAD, because merged lines can carry different
        // ones.
        if (owner.primaryStyle.groupedLines)
          { line.set("NOMBRE",r.get("A.NOMBRE"));
          }
        else
          { line.set("ARTSERIE",r.get("ARTSERIE"));
            line.set("CADUCIDAD",r.get("S.CADUCIDAD"));
            line.set("NOMBRE",owner.owner.buildDescription(r));
          }
        // GRUPO starts at 1, so each merge above counts one more line.
        line.set("GRUPO",1);
        line.set("CAJAS",BoxCalculator.computeBoxes(units,u,boxes));
        line.set("UNIDADES",units);
        line.set("MEDIDA",r.get("A.MEDIDA"));

        return line;
      }

    private void computePages()
      { totalPages=ReportJob.countRowPages(owner.primaryStyle.lineTable,owner.secondaryStyle.lineTable,lines,pending,90);
        pageNo=0;
      }

    private void sortLines(String recipient)
      { ReportJob.addLines(owner.primaryStyle.lineTable,owner.secondaryStyle.lineTable,"NOMBRE",lines,recipient,true); }

    private void addRelatedLines(String str)
      { if (str!=null)
          { pending.addAll(ReportJob.getFormats(owner.primaryStyle.lineTable,str));
          }
      }

    private boolean isFinished()
      { return hasMoreContent()==false && hasMoreCopies()==false; }

    /**
     * This is also true when the last written table lacks 90 of room, which forces one more page
     * so that the back page with the signatures gets added.
     */
    private boolean hasMoreContent()
      { return lineIndex<lines.size() || seriesIndex<pending.size() || ReportJob.hasSpace(currentRow,90)==false; }

    private boolean hasMoreCopies()
      { return copyIndex<numCopies; }

    /**
     * The first call moves pageNo from 0 to 1. When a pass ends and copies remain, both indexes
     * rewind and the next pass starts at page 1.
     */
    private void advance(int flags)
      { if (hasMoreContent())
          { pageNo++; }
        else if (hasMoreCopies())
          { // start the next copy from the first line
            seriesIndex=0;
            lineIndex=0;
            pageNo=1;
            copyIndex++;
          }
        else
          { throw new AssertionError(); }

        // Integer.MAX_VALUE marks splitColumn as unset, so only the flags of the first page after
        // the original pass are recorded.
        if (copyIndex>0 && owner.splitColumn==Integer.MAX_VALUE) owner.splitColumn=flags;
      }

    private void writeHeader(ReportPage page)
      { TableBuilder row=currentSection().headerTable.createTable();
        row.setValue("ALBARAN",(Object)albaranNo);
        // Only the first page of a pass shows the warehouses: either the two sections, or the
        // address box and the warehouse line in the footer box.
        if (pageNo==1)
          { if (destAddress==null)
              { TableBuilder destRow=owner.primaryStyle.destSection.createTable();
                destRow.setValue("NOMBRE",(Object)destName);
                page.add(destRow);

                TableBuilder srcRow=owner.primaryStyle.sourceSection.createTable();
                srcRow.setValue("NOMBRE",(Object)srcName);
                page.add(srcRow);
              }
            else
              { TextCell cell=owner.primaryStyle.destBox.createCell();
                cell.setText((Object)destAddress);
                page.add(cell);

                cell=owner.primaryStyle.footerBox.createCell();
                cell.setText((Object)(owner.primaryStyle.destWarehouse+":  "+destName));
                page.add(cell);
              }
          }
        // The ALMSAL column exists only in address mode, matching buildHeaderTable.
        if (destAddress!=null) row.setValue("ALMSAL",(Object)srcName);

        row.setValue("FECHA",date);
        // For example, the third page of five reads "3  /  5".
        row.setValue("PAGINA",(Object)(pageNo+"  /  "+totalPages));
        page.add(row);
      }

    private void writeBody(ReportPage page)
      { currentRow=currentSection().lineTable.createTable();
        // The table is added to the page before it is filled; rows are then written until it is
        // full, and pending entries take any remaining room.
        page.add(currentRow);
        writeRows();
        advanceSeriesIndex();
      }

    private void writeRows()
      { for( ; lineIndex<lines.size() && currentRow.remainingLines()>0; lineIndex++)
          { Object line=lines.get(lineIndex);
            if (line instanceof DataRow) writeItem((DataRow)line);
            else writeSplit((String)line);
          }
      }

    private void writeItem(DataRow line)
      { currentRow.setValue("ARTICULO",line.getValue("ARTICULO"));
        copyField(line,"ARTSERIE");
        copyField(line,"CADUCIDAD");
        currentRow.setValue("NOMBRE",line.getValue("NOMBRE"));
        copyField(line,"GRUPO");
        copyField(line,"CAJAS");
        currentRow.setValue("UNIDADES",line.getValue("UNIDADES"));
        copyField(line,"MEDIDA");
        currentRow.newLine();
      }

    private void writeSplit(String text)
      { currentRow.setValue("NOMBRE",(Object)text);
        currentRow.newLine();
      }

    /**
     * Optional columns are written only when this style's line table has them.
     */
    private void copyField(DataRow line,String name)
      { if (currentRow.hasColumn(name)) { currentRow.setValue(name,line.getValue(name)); } }

    /**
     * printRows continues pending from seriesIndex into the space left after the lines and returns
     * the new index.
     */
    private void advanceSeriesIndex()
      { seriesIndex=ReportJob.printRows(currentRow,lines,lineIndex,pending,seriesIndex); }

    private TransferPage currentSection()
      { return pageNo==1?owner.primaryStyle:owner.secondaryStyle; }

    /**
     * Records the flags in hiddenRows and returns the primary style's shared duplex page, with no
     * header or body written.
     */
    private ReportPage duplexPage(int flags)
      { owner.hiddenRows.set(flags);
        return owner.primaryStyle.duplexPrinter;
      }

    @Override
    public ReportPage getPage(int flags)
      { if (isFinished()) return null;

        // blank back side when printing duplex
        if (hasMoreContent()==false && owner.primaryStyle.duplexPrinter!=null && flags%2==0)
          { return duplexPage(flags); }

        advance(flags);

        // markedRows records the flags of the first page of every pass.
        if (pageNo==1) owner.markedRows.set(flags);

        ReportPage page=currentSection().createPrinter();
        writeHeader(page);
        writeBody(page);

        // The signature back page is added only to the last page of each pass.
        if (hasMoreContent()==false)
          page.add(owner.primaryStyle.backPage);

        // The copy text is printed only during passes after the first, and only when flags is at
        // least copyIndex.
        if (copyIndex>0 && flags>=copyIndex)
          { ReportJob.printFooter(currentRow,90,owner.primaryStyle.copyText);
          }

        return page;
      }
  }
