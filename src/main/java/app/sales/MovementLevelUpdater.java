package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Changes the movement level and every account code. All steps share one connection and commit
 * once, so a failing check throws before anything is committed.
 */
class MovementLevelUpdater extends TaskBase
  {
  private int level;
  
  MovementLevelChange parent;

  MovementLevelUpdater(MovementLevelChange parent, int level)
    {
    super(parent);
    this.parent=parent;
    this.level=level;
    }

  @Override
  public void execute()
      throws EOFException, FileNotFoundException,
             InterruptedIOException, SocketException, SQLException
    {
    try (Statement st=getConnection().createStatement())
      {
      // Bloqueamos todas las tablas en modo exclusivo
      lockTables(st);
      // Calculamos la diferencia entre el nuevo nivel y el actual.
      int difference=computeLevelDifference(st);
      // Comprobamos que los nuevos códigos de los contactos sean
      // suficientemente pequeños como para poder añadir los nuevos
      // niveles necesarios.
      checkContactCodes();
      // Lo mismo con las amortizaciones.
      checkAmortizationCodes(st); 
      // Cambiamos los códigos de las cuentas contables.
      updateAccountLevels(st,difference);
      // A stopped task commits nothing: TaskBase rolls its work back.
      if (!isRunning()) return;
      // Finalmente cambiamos el nivel de movimiento.
      updateMovementLevel(st);
      getConnection().commit();
      }
    parent.getContext().reloadSettings();
    }

  private void lockTables(Statement st) throws SQLException
    {
    System.out.println("Bloqueando tablas ...");
    st.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
    }

  private int computeLevelDifference(Statement st) throws SQLException
    {
    ResultSet rs=st.executeQuery("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
    rs.next();
    // A positive difference widens codes and a negative one narrows them. For example, going from
    // 8 to 10 gives 2. This expects the PARCONT row 1 to exist.
    return level-rs.getInt("NIVMOV");
    }
  
  private void checkContactCodes() throws SQLException
    {
    System.out.println("Comprobando códigos de contactos...");
    try (PreparedStatement st=getConnection().prepareStatement("SELECT CODIGO FROM CONTACTOS ORDER BY TIPO DESC,CODIGO DESC INDEX TIPO=?"))
      {
      st.setFetchSize(1);
      for (String contact[] : new String[][] { { "C","Clientes" },
                                               { "P","Proveedores" },
                                               { "A","Acreedores" },
                                               { "B","Bancos" }
                                            })
        {
        if (!isRunning()) break;
        st.setObject(1,contact[0]);
        ResultSet rs=st.executeQuery();
        if (rs.next())
          {
          String code=rs.getObject(1).toString();
          // A code may be at most level-4 characters long; with level 8 that is 4 characters. Only
          // the first row of the descending order for each type is examined.
          if (code.length()>level-4)
            throw new SQLException("Se ha encontrado en '"+contact[1]+"' un código demasiado grande: "+code);
          }
        }
      }
    }

  private void checkAmortizationCodes(Statement st) throws SQLException
    {
    System.out.println("Comprobando códigos de amortizaciones...");
    try (PreparedStatement st2=getConnection().prepareStatement("SELECT CODIGO FROM AMORTIZ ORDER BY TIPO DESC,CODIGO DESC INDEX TIPO=?"))
      {
      st2.setFetchSize(1);
      ResultSet rs1=st.executeQuery("SELECT CODIGO FROM AMORTIP");
      while (rs1.next())
        {
        if (!isRunning()) break;
        // One lookup is made for each type code listed in AMORTIP.
        st2.setObject(1,rs1.getObject(1));
        ResultSet rs2=st2.executeQuery();
        if (rs2.next())
          {
          String code=rs2.getObject(1).toString();
          if (code.length()>level-4)
            throw new SQLException("El código de la amortización '"+rs1.getObject(1)+":"+rs2.getObject(1)+"' es demasiado grande.");
          }
        }
      }
    }

  private void updateAccountLevels(Statement st, int difference) throws SQLException
    {
    try (PreparedStatement st2=getConnection().prepareStatement("UPDATE CUENTAS SET NIVEL=? WHERE CODIGO=?"))
      {
      try (PreparedStatement st3=getConnection().prepareStatement("UPDATE CASCADE CUENTAS SET CODIGO=? WHERE CODIGO=?"))
        {
        String accountCode;
        StringBuilder sb=new StringBuilder();
        
        sb.append("SELECT CODIGO FROM CUENTAS ORDER BY NIVEL ");
        // Distinguimos dos casos: ampliar nivel y reducir nivel.
        if (difference>0) 
          sb.append("DESC INDEX NIVEL<5");
        else  
          sb.append("INDEX NIVEL>5");
        
        // The query text is built in sb before the loop, because the loop reuses sb as the buffer
        // for new codes.
        ResultSet rs=st.executeQuery(sb.toString());  
        
        while (rs.next())
          {
          if (!isRunning()) break;
          accountCode=rs.getString(1);
          System.out.println("Modificando cuenta:  "+accountCode);
          // Construimos el nuevo código en sb.
          sb.setLength(0);
          sb.append(accountCode);
          // Primero insertamos ceros.
          for (int j=difference; j>0; j--) sb.insert(4,'0');
          // Luego borramos ceros (si tenemos algún error sabemos que estamos
          // intentando cambiar una cuenta contable que no puede cambiarse).
          for (int j=difference; j<0; j++)
            {
            // A zero can be removed only if index 4 holds '0' and at least 6 characters remain.
            // For example, "430000001" with -2 becomes "4300001", while "430100001" stops the
            // whole task.
            if ((sb.length()<6)||(sb.charAt(4)!='0'))
              cannotModifyAccount(accountCode);
            sb.deleteCharAt(4);
            }

          // Ahora modificamos el nivel de la cuenta.
          st2.setObject(1,sb.length());
          st2.setObject(2,accountCode);
          // NIVEL is updated before the code changes, because both WHERE clauses still match the
          // old code.
          if (st2.executeUpdate()==0)
            cannotModifyAccount(accountCode);

          // Ahora modificamos el código de la cuenta en cascada.
          st3.setObject(1,sb.toString());
          st3.setObject(2,accountCode);
          if (st3.executeUpdate()==0)
            cannotModifyAccount(accountCode);
          }
        }
      }
    }

  private void updateMovementLevel(Statement st) throws SQLException
    {
    // This runs last, only after every account code has been rewritten.
    if (st.executeUpdate("UPDATE PARCONT SET NIVMOV="+level+" WHERE CODIGO=1")==0)
      throw new SQLException("No se a podido cambiar el nivel de movimiento.");
    }
  
  /**
   * This always throws. Callers rely on that to skip the deleteCharAt and updates that follow.
   */
  private void cannotModifyAccount(String accountCode) throws SQLException
    {
    throw new SQLException("No se puede modificar la cuenta "+accountCode+" para cambiar el nivel de movimiento a "+level+".");
    }
  }
