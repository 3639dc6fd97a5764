/*
 * Creates or updates the ARTSERIES rows that hold an article's serial codes, and hands back the
 * last saved code through nextRow. The execute method and the public saveSerie variants all lead
 * into saveSerieAmounts. That method either updates an existing code, inserting it as a manual one
 * if nothing matched, or, for a "*" or "prefix*" code, calls insertSerie to store a numbered one.
 * The update, insert and delete statements are prepared on first use and kept open until close.
 * The insert statement is rebuilt whenever the serial type differs from the one it was built for.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/** 
 * Crea/Modifica series de artículos
 */
public class ArticleSerieWriter extends Procedure
{
    /**
     * The row handed out by nextRow has a single column, SERIE, holding the code that was last
     * saved.
     */
    private static final SQLRowType rowType=new SQLRowType();
    static 	{
		rowType.add("SERIE"    ,1);
	}
       
    /**
     * Each statement is prepared on its first use and then reused; close releases it and sets it
     * to null, so the next call prepares it again.
     */
    private PreparedStatement update,insert,delete;
    /**
     * Holds the type the cached insert statement was built for; a different type forces a new
     * statement because its INDEX clause depends on the type.
     */
    private String lastType;
    /**
     * Set after every save and cleared by nextRow, so each save yields exactly one row.
     */
    private boolean dirty=false; 
	private final SQLRow row=createRow(rowType);
    
    @Override
	public void close()   {
		closeQuietly(update); update=null;
		closeQuietly(insert); insert=null;
		closeQuietly(delete); delete=null;
	}

    /**
     * After a save the first call returns the shared row and later calls return null until the
     * next save, so a caller looping until null reads exactly one code.
     */
    @Override public SQLRow nextRow()
    {
    	boolean isDirty=dirty;
        dirty=false;
        return isDirty? row: null; 
    }

    /////////////////////////////////////
	@Override
	public void execute(XArray args) throws SQLException
	{
		// The nine arguments are positional in the order read below; caducidad goes through
		// XDate.get instead of a cast.
		Iterator iter=args.iterator(); 
		String articulo		= (String)iter.next();
		Integer tipo		= (Integer)iter.next();
		String type			= (String)iter.next();
		String serie		= (String)iter.next();
		BigDecimal pcoste   = (BigDecimal)iter.next();
		BigDecimal pventa   = (BigDecimal)iter.next();
		BigDecimal pventaIva= (BigDecimal)iter.next();
		XDate caducidad     = XDate.get(iter.next());
		String ubicacion	= (String)iter.next();
		assert !iter.hasNext();
		saveSerieAmounts(articulo,tipo,type,serie, pcoste,pventa,pventaIva,caducidad,ubicacion);
	}

    public String saveSerie(String articulo, Integer tipo, String type, String serie) throws SQLException   {
    	// Zero prices and no expiry or location are passed, so an existing code gets its prices
    	// reset to zero.
    	return saveSerieAmounts(articulo,tipo,type,serie, Amounts.ZERO,Amounts.ZERO,Amounts.ZERO, null,null);
    }

    public String saveSeriePriced(String articulo, Integer tipo, String type, String serie,
                                  BigDecimal pcoste, XDate caducidad) throws SQLException   {
    	return saveSerieAmounts(articulo,tipo,type,serie, pcoste,Amounts.ZERO,Amounts.ZERO, caducidad,null);
    }

    public String saveSerieFull(String articulo, Integer tipo, String type, String serie,
                                BigDecimal pcoste, XDate caducidad, String ubicacion) throws SQLException   {
    	return saveSerieAmounts(articulo,tipo,type,serie, pcoste,Amounts.ZERO,Amounts.ZERO, caducidad,ubicacion);
    }

    private String saveSerieAmounts(String articulo, Integer tipo, String type, String serie,
                                    BigDecimal pcoste, BigDecimal pventa, BigDecimal pventaIva,
                                    XDate caducidad, String ubicacion) throws SQLException {
        String prefijo=null;
        // Examples: "AB*" gives pos 2, prefix "AB" and a numbered insert. "*" gives pos 0, no
        // prefix, and still a numbered insert. "A*B" gives prefix "A" but is stored literally. A
        // prefix of 11 characters followed by "*" is rejected.
        int pos=serie.lastIndexOf('*');
        if (pos>10 && serie.endsWith("*")) throw new SQLException("El tamaño del prefijo no debe superar los 10 caracteres.");
        if (pos>=1 && pos<=10) prefijo=serie.substring(0,pos);
        // "*" o "prefijo*" indican que la serie se numera al insertarla
        boolean postfijo="*".equals(serie) || (prefijo!=null && (prefijo+"*").equals(serie));
        if (!postfijo)   {
			if (update==null) update=prepare("UPDATE ARTSERIES SET PCOSTE=?,PVENTA=?,PVENTAIVA=?,CADUCIDAD=?,UBICACION=? WHERE ARTICULO=? AND SERIE=?");
			update.setObject(1,pcoste);
			update.setObject(2,pventa);
			update.setObject(3,pventaIva);
			update.setObject(4,caducidad);
			update.setObject(5,ubicacion);
			update.setObject(6,articulo);
			update.setObject(7,serie);
			// When no row matched, the code is inserted as type "M", so it is stored exactly as
			// given.
			if (update.executeUpdate()==0) insertSerie(articulo,serie,tipo,"M", pcoste,pventa,pventaIva,caducidad,ubicacion);
        }
        else    {  serie=insertSerie(articulo,prefijo,tipo,type, pcoste,pventa,pventaIva,caducidad,ubicacion);  }
        // The row keeps the final code, so nextRow reports the generated code and not the "*"
        // pattern.
        row.set("SERIE",serie);
        dirty=true;
		return serie;
	}

    private String insertSerie(String articulo, String serie, Integer tipo, String type,
                               BigDecimal pcoste, BigDecimal pventa, BigDecimal pventaIva,
                               XDate caducidad, String ubicacion) throws SQLException
	{
        // Only types "A" and "T" may pass a null serie, which means a code with no prefix.
        if (!"A".equals(type) && !"T".equals(type) && serie==null) throw new ValidationException("Serie");
        if (!sameValue(lastType,type) || insert==null)   {
            closeQuietly(insert);
            lastType=type;
            StringBuilder sql=new StringBuilder();
            sql.append("INSERT INTO ARTSERIES (ARTICULO,SERIE,TIPO,PCOSTE,");
            sql.append("PVENTA,PVENTAIVA,PVENTAPDT,CADUCIDAD,UBICACION) ");
			sql.append("VALUES (?,?,?,?,?,?,?,?,?)");
            if ("A".equals(type)) { sql.append(" INDEX (ARTICULO,SERIE)"); }
            else if ("T".equals(type)) { sql.append(" INDEX (TIPO,SERIE)"); }
            else    {
                assert "M".equals(type);
                // A manual code needs an explicit serie. This check is also made before a cached
                // statement is reused.
                if (serie==null) throw new ValidationException("Serie");
            }
            insert=prepare(sql.toString());
		}
        // PVENTAPDT is true when there is a cost but no sale price, e.g. pcoste 5, pventa 0,
        // pventaIva 0.
        boolean pventaPDT=pcoste.signum()>0 && pventa.signum()==0 && pventaIva.signum()==0;
        int col=1;
        insert.setObject(col++,articulo);
        // With a prefix the number follows the serials of that prefix, as the engine numbers only an empty code.
        int number=(serie==null || "M".equals(type))? 0: nextNumber(articulo,tipo,type,serie);
        insert.setObject(col++,number==0? serie: serie+number);
        insert.setObject(col++, tipo);
        insert.setObject(col++,pcoste);
        insert.setObject(col++, pventa);
        insert.setObject(col++, pventaIva);
        insert.setObject(col++, pventaPDT);
        insert.setObject(col++,caducidad);
        insert.setObject(col++,ubicacion);
        // For types other than "M", the number becomes the code: without prefix the one the insert
        // returns ("17"), with prefix "AB" the next of that prefix ("AB17").
        int newSerie=insert.executeUpdate();
        if (!"M".equals(type))   {
			// Without a prefix, the code becomes the decimal text of the integer executeUpdate
			// returned.
			serie=(serie==null? Integer.toString(newSerie): serie+number);
        }
        return serie;
	}

    /** The next number after those of the serials "prefix + number" of the article ("A") or of the serial type ("T"). */
    private int nextNumber(String articulo, Integer tipo, String type, String prefijo) throws SQLException {
        int max=0;
        // The candidate codes come from the article for type "A" and from the serial type
        // otherwise. The statement is closed after each call instead of being cached.
        try (PreparedStatement ps=prepare("SELECT SERIE FROM ARTSERIES WHERE "+("A".equals(type)? "ARTICULO": "TIPO")+"=?")) {
            ps.setObject(1,"A".equals(type)? articulo: tipo);
            java.sql.ResultSet rs=ps.executeQuery();
            while (rs.next()) {
                // Requiring one to nine digits keeps parseInt within int range and skips codes
                // such as "ABC2" for prefix "AB".
                String code=rs.getString(1).trim();
                if (code.startsWith(prefijo) && code.substring(prefijo.length()).matches("[0-9]{1,9}"))
                    max=Math.max(max,Integer.parseInt(code.substring(prefijo.length())));
            }
        }
        // When no code matches the prefix, numbering starts at 1.
        return max+1;
    }

    /**
     * Any SQLException is caught and dropped, so the caller cannot tell whether a row was removed.
     */
    public void deleteSerie(String articulo, String serie)   {
        try   {
            if (delete==null) delete=prepare("DELETE FROM ARTSERIES WHERE ARTICULO=? AND SERIE=?");
            delete.setObject(1,articulo);
            delete.setObject(2,serie);
            delete.executeUpdate();
        }
        catch (SQLException e)    {
        }
    }
}
