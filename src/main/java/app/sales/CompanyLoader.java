/*
 * Loads the company row for the current database and hands it out as a one-row result. The company
 * code is the number after the last underscore of the current database's name. The row is read
 * from EMPRESAS in the database named by the part before the first underscore, then cached in a
 * field and in the EMPRESA attribute. Each loadCompany call lets the next nextRow call return the
 * row once, and further calls return null until the next load.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import lib.util.XArray;

import lombok.SneakyThrows;

//-----------------------------
// class app.sales.CompanyLoader

public class CompanyLoader extends Procedure
{
  /**
   * Set by loadCompany and cleared by nextRow, so each load yields one row.
   */
  private             boolean    loaded  = false;
  private             SQLRow     company = null;
  /**
   * Column layout of the row, set as this procedure's row type in the constructor and used to
   * build the row.
   */
  private static final SQLRowType companyType;
  static
  {
    companyType = new SQLRowType();
    companyType.add      ("CODIGO"      , Types.INTEGER  );
    companyType.add      ("NOMBRE"      , Types.CHAR     );
    companyType.add      ("DNICIF"      , Types.CHAR     );
    companyType.add      ("CODPAIS"     , Types.CHAR     );
    companyType.add      ("DOMICILIO"   , Types.CHAR     );
    companyType.add      ("DOMICILIO2"  , Types.CHAR     );
    companyType.add      ("CPOSTAL"     , Types.CHAR     );
    companyType.add      ("POBLACION"   , Types.CHAR     );
    companyType.add      ("PROVINCIA"   , Types.CHAR     );
    companyType.add      ("TELEFONOS"   , Types.CHAR     );
    companyType.add      ("FACETIPO"    , Types.CHAR     );
    companyType.add      ("TRIBCONFIG"  , Types.INTEGER  );
    companyType.add      ("TRIBFECHA"   , Types.DATE     );
    companyType.add      ("VRFTNUMINS"  , Types.CHAR     );
    companyType.add      ("VRFTFECHAFIN", Types.DATE     );
    companyType.add      ("SIIAUTO"     , Types.BIT      );
    companyType.add      ("SIIDIAS"     , Types.INTEGER  );
    companyType.add      ("TBAIALTA"    , Types.CHAR     );
    companyType.add      ("TBAIBAJA"    , Types.CHAR     );
    companyType.add      ("TBAIQR"      , Types.CHAR     );
    companyType.add      ("TBAIEPILROE" , Types.CHAR     );
  }

  public CompanyLoader ()
  {
    setRowType (companyType);
  }

  @Override
  public void execute (XArray args)
  {
    assert args.isEmpty();

    loadCompany ();
  }

  @SneakyThrows
  public SQLRow loadCompany ()
  {
    // The field is checked first, then the EMPRESA attribute, and the database is queried only if
    // both are null.
    if (company == null)
    {
      company = (SQLRow) getAttribute("EMPRESA");

      if (company == null)
      {
        String url = getConnection().getMetaData().getURL();

        url = url.substring (url.lastIndexOf ('/') +1);

        // Example: a last segment VENTAS_2024_7 gives dbname VENTAS and the value 7, which is
        // bound as EMPRESAS.CODIGO. A segment without an underscore makes substring throw.
        String dbname = url.substring (0, url.indexOf ('_'));
        Integer anyo  = Integer.valueOf (url.substring (url.lastIndexOf ('_') +1));

        try (Connection conexion = openConnection(dbname);
             PreparedStatement ps = conexion.prepareStatement
               ("SELECT * FROM EMPRESAS WHERE CODIGO=?"))
        {
          ps.setObject (1, anyo);

          ResultSet rs  = ps.executeQuery();
          SQLRow    row;

          rs.next ();
          // The row is built with companyType's columns and filled from the query's current row.
          row = createRow(companyType);
          row.set  (rs);

          company = row;
          // The flag is set on every path so nextRow sees each load.
          loaded  = true;

          setAttribute("EMPRESA", row);

          return row;
        }
      }
    }

    loaded = true;

    return company;
  }

  @Override
  public SQLRow nextRow ()
  {
    boolean wasLoaded = loaded;

    loaded = false;

    // The row is handed out once per load, and the following call returns null, which ends the
    // result.
    return wasLoaded ? company : null;
  }
}
