package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Collects delivery notes and work orders into one invoice. A first pass validates the documents
 * and fills clientRow with totals and defaults for review. A second pass registers the invoice in
 * the VAT register, inserts it and marks every source document as invoiced. Cached parameters and
 * prepared statements live until close().
 */
public class InvoiceBuilder extends Procedure
{
   /* Parámetros */

   private boolean accountingEnabled;

   /** Cliente al que facturar. */
   private Integer clientCode;

   /** Serie de IVA a utilizar. */
   private String vatSeries;

   /** Cuenta contable para los portes. */
   private String carriageAccount;

   /** Cuenta contable para los embalajes. */
   private String packagingAccount;

   /** Tipo de IVA para los portes. */
   Integer carriageVatType;

   /** Tipo de IVA para los embalajes. */
   Integer packagingVatType;

   private boolean parametersPending = true;

   /** Fecha de bloqueo de las contabilizaciones. */
   private XDate lockDate;

   /** Porcentajes de IVA. */
   private BigDecimal[] vatRates = new BigDecimal[6];

   /** Porcentajes de recargo de equivalencia. */
   BigDecimal[] surchargeRates = new BigDecimal[6];

   /** Porcentaje de retencion. */
   private BigDecimal retentionRate;

   /* Sentencias de consulta */

   private PreparedStatement clientStmt, clientAccountStmt, paymentFormStmt,
      vatSeriesStmt;

   /* Sentencias de comprobación, detalle e inserción */

   private PreparedStatement deliveryNoteStmt, deliveryLinesStmt,
      workOrderStmt, materialLinesStmt, labourLinesStmt, vatReplacementStmt,
      invoiceInsertStmt, posCheckStmt;

   /* Tipos de cambio */

   private ExchangeRates exchangeRateSource;

   /* Registro de IVA */

   private VatRecord vatRegister;

   /** Detalle que se pasa al registro de IVA */

   private XArray vatRegisterValues = new XArray();

   /* Registros enlazados */

   private DeliveryNoteEditor deliveryNoteRecord;

   private JobArchive workOrderRecord;

   /* Registro interno */

   private InvoiceTotals invoiceTotals;

   private HashSet checkedVatSeries = new HashSet();

   private SQLRow resultRow;

   /** Clave de la factura creada */

   private SQLRow invoiceKey = new SQLRow(keyRowType);

   protected SQLRow clientRow = new SQLRow(sourceRowType);

   protected SQLRow invoiceRow = new SQLRow(invoiceRowType);

   /* Tipos de los registros */

   protected static final SQLRowType sourceRowType = new SQLRowType();

   protected static final SQLRowType invoiceRowType = new SQLRowType();

   private static final SQLRowType keyRowType = new SQLRowType();

   /* Otras constantes */

   private static final List invoiceColumns;

   /**
    * buildInvoice copies these by name, so each one must appear both in the client query and in
    * sourceRowType.
    */
   private static final String[] clientQueryColumns = {
      "C.NOMBREF", "IVA", "REQUIV", "PORRET", "PARTICULAR",
      "MONEDA", "M.NOMBRE", "M.SIMBOLO",
      "FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG",
      "VACINID1", "VACINIM1", "VACFIND1", "VACFINM1",
      "VACINID2", "VACINIM2", "VACFIND2", "VACFINM2",
      "DFPAGO1", "DFPAGO2", "PGASFIN",
      "IMPORTEMINF", "IMPORTEMING"
   };

   static
   {
      {
         // This order is the INSERT column order used by insertInvoice. Every name here must exist
         // in invoiceRowType.
         ArrayList list = new ArrayList(Arrays.asList(
            "ANYO", "SERIE", "NUMERO", // Clave
            "CLIENTE", "FECHA", // Cliente y fecha
            "DTOCOM", "DTOESP", "DTOPPAG", "PGASFIN", // Descuentos y financiación
            "PORTES", "EMBALAJES", "IVAPORTES", "IVAEMBAL", // Portes y embalajes
            "OBSERV", "BRUTOX")); // Observaciones, bruto sin tipo de IVA

         for (int i = 1; i <= 5; i++)
         {
            list.add("BRUTO" + i);
         }

         invoiceColumns = Collections.unmodifiableList(list);
      }

      /* Columnas de la consulta */

      sourceRowType.add("CLIENTE", Types.INTEGER);
      sourceRowType.add("C.NOMBREF", Types.CHAR);
      sourceRowType.add("FECHAOPE", Types.DATE);

      // Opciones fiscales

      sourceRowType.add("IVA", Types.BIT);
      sourceRowType.add("REQUIV", Types.BIT);
      sourceRowType.add("PORRET", Types.DECIMAL);

      // Serie de IVA

      sourceRowType.add("SERIE", Types.CHAR);
      sourceRowType.add("S.NOMBRE", Types.CHAR);
      sourceRowType.add("S.TIPOFAC", Types.CHAR);

      // Cuentas contables y centros de análisis

      sourceRowType.add("S.CONTRAP", Types.CHAR); // Cuenta contable
      sourceRowType.add("SC.NOMBRE", Types.CHAR); // Descripción de la cuenta
      sourceRowType.add("IMPUTACION", Types.CHAR); // Centro de análisis
      sourceRowType.add("I.NOMBRE", Types.CHAR); // Descripción del centro

      // Matriz con los porcentajes de IVA

      for (int i = 1; i <= 5; i++)
      {
         sourceRowType.add("IVAPOR" + i, Types.DECIMAL);
      }

      // Matriz con los porcentajes de recargo

      for (int i = 1; i <= 5; i++)
      {
         sourceRowType.add("RECPOR" + i, Types.DECIMAL);
      }

      sourceRowType.add("PARTICULAR", Types.BIT);

      // Moneda

      sourceRowType.add("MONEDA", Types.INTEGER);
      sourceRowType.add("M.NOMBRE", Types.CHAR);
      sourceRowType.add("M.SIMBOLO", Types.CHAR);

      // Forma y vencimiento del pago

      sourceRowType.add("FORMAPAGO", Types.INTEGER);
      sourceRowType.add("F.NOMBRE", Types.CHAR);
      sourceRowType.add("F.TIPO", Types.INTEGER);
      sourceRowType.add("DIASVEN", Types.CHAR);

      sourceRowType.add("VACINID1", Types.INTEGER);
      sourceRowType.add("VACINIM1", Types.INTEGER);
      sourceRowType.add("VACFIND1", Types.INTEGER);
      sourceRowType.add("VACFINM1", Types.INTEGER);

      sourceRowType.add("VACINID2", Types.INTEGER);
      sourceRowType.add("VACINIM2", Types.INTEGER);
      sourceRowType.add("VACFIND2", Types.INTEGER);
      sourceRowType.add("VACFINM2", Types.INTEGER);

      sourceRowType.add("DFPAGO1", Types.INTEGER);
      sourceRowType.add("DFPAGO2", Types.INTEGER);

      // Descuentos y financiación.
      // Los nombres de estas columnas coinciden con
      // los de la factura para poder utilizar la copia
      // mediante set(String,SQLRow).

      sourceRowType.add("DTOCOM", Types.DECIMAL);
      sourceRowType.add("DTOESP", Types.DECIMAL);
      sourceRowType.add("DTOPPAG", Types.DECIMAL);
      sourceRowType.add("PGASFIN", Types.DECIMAL);

      // Valores totales:
      // 6 componentes para la base imponible,
      // 5 tipos adicionales para el recargo.

      for (int i = 0; i <= 5; i++)
      {
         // Index 0 becomes BRUTOX, the bucket for amounts without a VAT type. Indices 1 to 5
         // follow the VAT types.
         sourceRowType.add("BRUTO" + (i == 0 ? "X" : Integer.toString(i)),
            Types.DECIMAL, Amounts.ZERO);
      }

      for (int i = 1; i <= 5; i++)
      {
         sourceRowType.add("BRUREC" + i, Types.DECIMAL, Amounts.ZERO);
      }

      sourceRowType.add("PORTES", Types.DECIMAL, Amounts.ZERO);
      sourceRowType.add("EMBALAJES", Types.DECIMAL, Amounts.ZERO);

      sourceRowType.add("POSITIVO", Types.BIT, Boolean.FALSE);
      sourceRowType.add("IMPORTEMINF", Types.DECIMAL);
      sourceRowType.add("IMPORTEMING", Types.DECIMAL);
      sourceRowType.add("FACTURATOT", Types.DECIMAL);

      /* Columnas de la factura */

      invoiceRowType.add("ANYO", Types.INTEGER);
      invoiceRowType.add("SERIE", Types.CHAR);
      invoiceRowType.add("NUMERO", Types.INTEGER);
      invoiceRowType.add("FECHA", Types.DATE);
      invoiceRowType.add("HORA", Types.TIME);
      invoiceRowType.add("FECHAOPE", Types.DATE);
      invoiceRowType.add("CLIENTE", Types.INTEGER);

      // Descuentos y financiación
      // Los nombres de estas columnas coinciden con
      // los de la consulta.

      invoiceRowType.add("DTOCOM", Types.DECIMAL);
      invoiceRowType.add("DTOESP", Types.DECIMAL);
      invoiceRowType.add("DTOPPAG", Types.DECIMAL);
      invoiceRowType.add("PGASFIN", Types.DECIMAL);

      invoiceRowType.add("CAMBIO", Types.DECIMAL);
      invoiceRowType.add("PORTES", Types.DECIMAL);
      invoiceRowType.add("IVAPORTES", Types.INTEGER);
      invoiceRowType.add("EMBALAJES", Types.DECIMAL);
      invoiceRowType.add("IVAEMBAL", Types.INTEGER);
      for (int i = 0; i <= 5; i++)
      {
         invoiceRowType.add("BRUTO" + (i == 0 ? "X" : Integer.toString(i)),
            Types.DECIMAL);
      }
      invoiceRowType.add("IDCOM", Types.DECIMAL);
      invoiceRowType.add("IDESP", Types.DECIMAL);
      invoiceRowType.add("IDPPAG", Types.DECIMAL);
      invoiceRowType.add("GASTOSF", Types.DECIMAL);
      invoiceRowType.add("SUPLIDOS", Types.DECIMAL);
      for (int i = 0; i <= 5; i++)
      {
         invoiceRowType.add(i == 0 ? "BIMX" : "IVABIM" + i, Types.DECIMAL);
      }
      for (int i = 1; i <= 5; i++)
      {
         invoiceRowType.add("IVAPOR" + i, Types.DECIMAL);
      }
      for (int i = 1; i <= 5; i++)
      {
         invoiceRowType.add("IVAIMP" + i, Types.DECIMAL);
      }
      for (int i = 1; i <= 5; i++)
      {
         invoiceRowType.add("RECBIM" + i, Types.DECIMAL);
      }
      for (int i = 1; i <= 5; i++)
      {
         invoiceRowType.add("RECPOR" + i, Types.DECIMAL);
      }
      for (int i = 1; i <= 5; i++)
      {
         invoiceRowType.add("RECIMP" + i, Types.DECIMAL);
      }
      invoiceRowType.add("BASERET", Types.DECIMAL);
      invoiceRowType.add("PORRET", Types.DECIMAL);
      invoiceRowType.add("IMPRET", Types.DECIMAL);
      invoiceRowType.add("REGASIENTO", Types.BIT);
      invoiceRowType.add("REGCOBROS", Types.BIT);
      invoiceRowType.add("CONTRAP", Types.CHAR);
      invoiceRowType.add("IMPUTACION", Types.CHAR);
      invoiceRowType.add("FORMAPAGO", Types.INTEGER);
      invoiceRowType.add("DFPAGO1", Types.INTEGER);
      invoiceRowType.add("DFPAGO2", Types.INTEGER);
      invoiceRowType.add("RECTIFM", Types.CHAR);
      invoiceRowType.add("OBSERV", Types.CHAR);

      keyRowType.add("ANYO", Types.INTEGER);
      keyRowType.add("SERIE", Types.CHAR);
      keyRowType.add("NUMERO", Types.INTEGER);
      keyRowType.add("DOCUMENTO", Types.CHAR);
   }

   /* Creación */

   /**
    * Genera una factura con el contenido del array argumento.
    */

   @Override
   public void execute(XArray args) throws SQLException
   {
      Iterator iterator = args.iterator();

      XArray deliveryNoteLabels =
         (XArray)iterator.next(), workOrderLabels =
            (XArray)iterator.next(), invoiceEntries =
               (XArray)iterator.next();

      // Checked only with assertions enabled. The args must hold exactly the delivery notes, work
      // orders and invoice entries.
      assert !iterator.hasNext();

      // Without invoice entries this only prepares clientRow for review. With them the invoice is
      // registered and inserted.
      if (invoiceEntries == null)
      {
         generateInvoice(deliveryNoteLabels, workOrderLabels);
      }

      else
      {
         generateInvoiceWithEntries(
            deliveryNoteLabels,
            workOrderLabels, invoiceEntries);
      }
   }

   /**
    * Prepara una factura con la información
    * de los albaranes indicados en 'deliveryNoteLabels' y
    * los trabajos en 'workOrderLabels'.
    * Posteriormente se puede llamar a {@link #getResult()} para obtener
    * un SQLRow con los campos de la factura.
    */

   public void generateInvoice(XArray deliveryNoteLabels, XArray workOrderLabels)
   throws SQLException
   {
      loadParameters();

      deliveryNoteLabels = orEmpty(deliveryNoteLabels);
      workOrderLabels = orEmpty(workOrderLabels);

      validateSources(deliveryNoteLabels, workOrderLabels);
      buildInvoice(deliveryNoteLabels, workOrderLabels, clientCode, vatSeries);
   }

   /**
    * Prepara una factura con la información
    * de los albaranes indicados en 'deliveryNoteLabels' y
    * los trabajos en 'workOrderLabels', al cliente 'clientCode'
    * y con la serie de IVA 'vatSeries'.
    * Posteriormente se puede llamar a {@link #getResult()} para obtener
    * un SQLRow con los campos de la factura.
    *
    * @param clientCode El cliente al que facturar.
    * @param vatSeries La serie de IVA a usar.
    */

   public void generateInvoiceForClient(
      XArray deliveryNoteLabels, XArray workOrderLabels,
      Integer clientCode, String vatSeries) throws SQLException
   {
      loadParameters();

      deliveryNoteLabels = orEmpty(deliveryNoteLabels);
      workOrderLabels = orEmpty(workOrderLabels);

      validateSources(deliveryNoteLabels, workOrderLabels);

      // The client and series derived from the documents must match the arguments. The invoice is
      // never built for a client the documents do not point to.
      if (!sameValue(clientCode, this.clientCode))
      {
         throw new SQLException(
            "Error en el cliente a facturar: " +
               clientCode + " <> " + this.clientCode);
      }

      if (!sameValue(vatSeries, this.vatSeries))
      {
         throw new SQLException(
            "Error en la serie de IVA: " +
               vatSeries + " <> " + this.vatSeries);
      }

      buildInvoice(deliveryNoteLabels, workOrderLabels, clientCode, vatSeries);
   }

   /**
    * Crea el registro 'clientRow' con la información a facturar,
    * a partir de los datos de los albaranes y los trabajos
    * y la serie de IVA.
    */

   private void buildInvoice(
      XArray deliveryNoteLabels, XArray workOrderLabels,
      Integer clientCode, String vatSeries) throws SQLException
   {
      // Carga los datos del cliente.

      ResultSet result = queryClient(clientCode);

      // Carga los datos de la serie de IVA.

      ResultSet vatSeriesResult = queryVatSeries(vatSeries);

      // Copia los datos de la consulta.

      clientRow.setDefaults();

      clientRow.set("CLIENTE", clientCode);

      for (String columnName : clientQueryColumns)
      {
         clientRow.set(columnName, result);
      }

      // A client without its own retention rate uses the general rate from PARIVA.
      if (clientRow.isNull("PORRET"))
      {
         clientRow.set("PORRET", retentionRate);
      }

      // Exempt and reverse-charge series force both VAT flags off. All amounts then fall into
      // BRUTOX, whatever the client's setting.
      if (vatSeriesResult.getBoolean("EXENTO") ||
         vatSeriesResult.getBoolean("ISP"))
      {
         clientRow.set("IVA", Boolean.FALSE);
         clientRow.set("REQUIV", Boolean.FALSE);
      }

      boolean vat = clientRow.getBoolean("IVA"),
         surcharge = clientRow.getBoolean("REQUIV");

      // Añade el importe de los portes y los totales
      // de todos los albaranes.

      addDeliveryNoteTotals(deliveryNoteLabels, vat, surcharge);

      // Añade los totales de todos los trabajos.

      addLineTotals(workOrderLabels, vat, surcharge, deliveryNoteLabels.isEmpty());

      // Datos de descuentos y financiación, si no se leyeron
      // de los albaranes.

      copyIfNull(clientRow, "FORMAPAGO", result);
      copyIfNull(clientRow, "DTOCOM", result);
      copyIfNull(clientRow, "DTOESP", result);
      copyIfNull(clientRow, "DTOPPAG", result);

      // A discount or financial charge left empty on the customer and its notes is none.
      for (String rate : new String[] {"DTOCOM", "DTOESP", "DTOPPAG", "PGASFIN"})
      {
         if (clientRow.isNull(rate)) clientRow.set(rate, Amounts.ZERO);
      }

      // Datos de la forma de pago

      result = queryPaymentForm(clientRow.get("FORMAPAGO"));

      clientRow.set("F.NOMBRE", result, "NOMBRE");
      clientRow.set("F.TIPO", result, "TIPO");
      clientRow.set("DIASVEN", result);

      // Datos de la serie de IVA

      clientRow.set("SERIE", vatSeries);
      clientRow.set("S.NOMBRE", vatSeriesResult, "NOMBRE");
      clientRow.set("S.TIPOFAC", vatSeriesResult, "TIPOFAC");

      // La cuenta contable, el código del centro de análisis
      // y el nombre del centro se cargan de la cuenta de ventas
      // del cliente o de la serie de IVA en ausencia de la anterior.

      result = queryClientAccounts(clientCode);

      String account, accountName, imputationCode, imputationName;

      account = result.getString("CUVENTAS");
      accountName = result.getString("C.NOMBRE");
      imputationCode = result.getString("C.IMPUTACION");
      imputationName = result.getString("I.NOMBRE");

      // The counterpart account and analysis centre come from the client's sales account. The
      // series values are used only when the client has none.
      if (account == null)
      {
         account = vatSeriesResult.getString("CONTRAP");
         accountName = vatSeriesResult.getString("C.NOMBRE");
         imputationCode = vatSeriesResult.getString("C.IMPUTACION");
         imputationName = vatSeriesResult.getString("I.NOMBRE");
      }

      clientRow.set("S.CONTRAP", account);
      clientRow.set("SC.NOMBRE", accountName);
      clientRow.set("IMPUTACION", imputationCode);
      clientRow.set("I.NOMBRE", imputationName);

      // La serie de IVA incluye 5 tipos de IVA independientes

      for (int i = 1; i <= 5; i++)
      {
         BigDecimal vatRate = vatSeriesResult.getBigDecimal("IVAPOR" + i);

         // A series rate left null falls back to the general rate of the same type. Surcharge
         // rates always come from IVATIPOS.
         clientRow.set("IVAPOR" + i,
            vatRate == null ? vatRates[i] : vatRate);

         clientRow.set("RECPOR" + i, surchargeRates[i]);
      }

      // Calcula los importes de la factura.

      refreshTotals();

      // The result row is clientRow itself, not a copy, and is typed with sourceRowType for this
      // first pass.
      setRowType(sourceRowType);

      resultRow = clientRow;
   }

   /**
    * Recalcula FACTURATOT.
    */

   public void refreshTotals()
   {
      // InvoiceTotals is built from the current builder state. Call this again after changing
      // amounts, discounts or the payment form in clientRow, since FACTURATOT does not update by
      // itself.
      invoiceTotals = new InvoiceTotals(this);
      clientRow.set("FACTURATOT", invoiceTotals.total);
   }

   /**
    * Crea y registra la factura donde se integran los albaranes
    * indicados en 'deliveryNoteLabels', los trabajos en 'workOrderLabels'
    * y los valores de la factura, los cobros y las sustituciones
    * de 'creditEntries'.
    */

   public void generateInvoiceWithEntries(
      XArray deliveryNoteLabels, XArray workOrderLabels,
      XArray creditEntries) throws SQLException
   {
      loadParameters();

      deliveryNoteLabels = orEmpty(deliveryNoteLabels);
      workOrderLabels = orEmpty(workOrderLabels);

      validateSources(deliveryNoteLabels, workOrderLabels);

      Iterator iterator = creditEntries.iterator();

      // creditEntries must hold one value per invoiceRowType column in declaration order, followed
      // by the payment entries and the VAT replacements.
      for (int i = 1; i <= invoiceRowType.getColumnCount(); i++)
      {
         invoiceRow.set(i, iterator.next());
      }

      XArray paymentEntries = (XArray)iterator.next(),
         vatReplacements = (XArray)iterator.next();

      assert !iterator.hasNext();

      finishInvoice(
         deliveryNoteLabels, workOrderLabels,
         paymentEntries, vatReplacements);
   }

   /**
    * Termina de procesar la factura.
    */

   private void finishInvoice(
      XArray deliveryNoteLabels, XArray workOrderLabels,
      XArray paymentEntries, XArray vatReplacements) throws SQLException
   {
      // Only a null REGASIENTO turns accounting off. An explicit FALSE still counts as enabled
      // here, so computeAccountEntries still classifies the accounts.
      accountingEnabled = !invoiceRow.isNull("REGASIENTO");

      if (!accountingEnabled)
      {
         invoiceRow.set("REGASIENTO", Boolean.FALSE);
      }

      // Añade los importes al registro de IVA,
      // para obtener el número de factura.

      registerVat(deliveryNoteLabels, workOrderLabels, paymentEntries);

      // Sustituciones de IVA

      insertVatReplacements(vatReplacements);

      // Inserta la factura

      insertInvoice();

      // Marca los albaranes y trabajos como facturados

      linkDeliveryNotes(deliveryNoteLabels);
      linkWorkOrders(workOrderLabels);

      setRowType(keyRowType);
      resultRow = invoiceKey;
   }

   /**
    * Carga los parámetros necesarios.
    */

   private void loadParameters() throws SQLException
   {
      // Parameters are read once and kept until close() sets parametersPending again.
      if (!parametersPending)
      {
         return;
      }

      try (Statement statement = createStatement())
      {
         ResultSet result = statement.executeQuery(
            "SELECT CUPORTES,CUEMBAL," +
               "IVAPORTES,IVAEMBAL " +
               "FROM PARVENTAS " +
               "WHERE CODIGO=1");

         // This expects the parameter row with CODIGO=1 to exist. The same holds for PARIVA below.
         result.next();

         carriageAccount = result.getString("CUPORTES");
         packagingAccount = result.getString("CUEMBAL");
         carriageVatType = (Integer)result.getObject("IVAPORTES");
         packagingVatType = (Integer)result.getObject("IVAEMBAL");

         // Tipo de retención y fecha de bloqueo

         result = statement.executeQuery(
            "SELECT PORRET,FECHABLOQ " +
               "FROM PARIVA " +
               "WHERE CODIGO=1");

         result.next();
         retentionRate = result.getBigDecimal("PORRET");
         lockDate = (XDate)result.getObject("FECHABLOQ");

         // Porcentajes de IVA

         statement.setFetchSize(5);

         result = statement.executeQuery(
            "SELECT CODIGO,PORCENT,REQUIV " +
               "FROM IVATIPOS " +
               "ORDER BY CODIGO");

         // IVATIPOS codes must run 1, 2, 3… without gaps, since the loop index must equal CODIGO.
         // Index 0 of the rate arrays stays unused, and the arrays hold codes up to 5.
         for (int i = 1; result.next(); i++)
         {
            if (i != result.getInt("CODIGO"))
            {
               throw new SQLException();
            }

            vatRates[i] = result.getBigDecimal("PORCENT");
            surchargeRates[i] = result.getBigDecimal("REQUIV");
         }

         parametersPending = false;
      }
   }

   /* Validación */

   private void validateSources(
      XArray deliveryNoteLabels, XArray workOrderLabels)
   throws SQLException
   {
      // These are cleared so checkSource takes the series and client from the first document and
      // compares every later one against them.
      vatSeries = null;
      clientCode = null;

      validateDeliveryNotes(deliveryNoteLabels);
      validateWorkOrders(workOrderLabels);
   }

   /**
    * Comprueba los albaranes en la base de datos.
    */

   private void validateDeliveryNotes(XArray deliveryNoteLabels)
   throws SQLException
   {
      if (deliveryNoteStmt == null)
      {
         // CF is joined with *=, so notes whose client has no CFACTURAR still return a row, with
         // the CF columns null.
         deliveryNoteStmt = prepare(
            "SELECT EXCLUSIVE " +
               "CLIENTE,FECHA,C.MONEDA,CF.MONEDA," +
               "C.IVA,CF.IVA,C.REQUIV,CF.REQUIV,C.CFACTURAR," +
               "C.IMPORTEMINF,CF.IMPORTEMINF," +
               "C.IMPORTEMING,CF.IMPORTEMING," +
               "FORMAPAGO,DTOCOM,DTOESP,DTOPPAG," +
               "TOTALBARAN,PORTES,EMBALAJES," +
               "FACANYO,S.IVASERIE " +
               "FROM VENALBARANES," +
               "CLIENTES C,CLIENTES CF," +
               "VENSERIES S " +
               "WHERE ANYO=? AND SERIE=? AND NUMERO=? " +
               "AND CLIENTE=C.CODIGO " +
               "AND C.CFACTURAR*=CF.CODIGO " +
               "AND SERIE=S.CODIGO");
      }

      for (XArray deliveryNoteLabel : (Iterable<XArray>)deliveryNoteLabels)
      {
         Iterator iterator = deliveryNoteLabel.iterator();

         Integer year = (Integer)iterator.next();
         String series = (String)iterator.next();
         Integer number = (Integer)iterator.next();

         String label = year + "." + series + "-" + number;

         deliveryNoteStmt.setObject(1, year);
         deliveryNoteStmt.setObject(2, series);
         deliveryNoteStmt.setObject(3, number);

         ResultSet result = deliveryNoteStmt.executeQuery();

         if (!result.next())
         {
            throw new SQLException(
               "Se ha borrado un albarán: " + label);
         }

         // The label values after year, series and number must follow this order.
         // addDeliveryNoteTotals reads the same positions.
         checkUnchanged("albarán", label, result, "CLIENTE", iterator.next());
         checkUnchanged("albarán", label, result, "FECHA", iterator.next());
         checkUnchanged("albarán", label, result, "FORMAPAGO", iterator.next());
         checkUnchanged("albarán", label, result, "DTOCOM", iterator.next());
         checkUnchanged("albarán", label, result, "DTOESP", iterator.next());
         checkUnchanged("albarán", label, result, "DTOPPAG", iterator.next());
         checkUnchanged("albarán", label, result, "PORTES", iterator.next());
         checkUnchanged("albarán", label, result, "EMBALAJES", iterator.next());
         checkUnchanged("albarán", label, result, "TOTALBARAN", iterator.next());

         // Otras comprobaciones de albaranes

         if (result.getObject("FACANYO") != null)
         {
            throw new SQLException(
               "Ya se ha facturado un albarán: " + label);
         }

         // La serie de IVA debe ser la misma en todos los albaranes

         checkSource(result, "S.IVASERIE", "albaranes");
      }
   }

   /**
    * Comprueba los trabajos en la base de datos.
    */

   private void validateWorkOrders(XArray workOrderLabels)
   throws SQLException
   {
      if (workOrderStmt == null)
      {
         workOrderStmt = prepare(
            "SELECT EXCLUSIVE " +
               "CLIENTE,FECHAFIN,C.MONEDA,C.IVA,C.REQUIV,C.CFACTURAR," +
               "CF.MONEDA,CF.IVA,CF.REQUIV,D.IVASERIE," +
               "FORMAPAGO,DTOCOM,DTOESP,DTOPPAG," +
               "FACANYO,PREFACTURA,TOTALMAT,TOTALMOB," +
               "PREFACMAT,PREFACMOB,IVAFIJO,IMPORTEFAC," +
               "SITUACION,A.NOFACTFIN,A.SITUACION " +
               "FROM TRABAJOS," +
               "CLIENTES C,CLIENTES CF," +
               "DEPARTAMENTOS D,AVISOS A " +
               "WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=? " +
               "AND CLIENTE=C.CODIGO " +
               "AND C.CFACTURAR*=CF.CODIGO " +
               "AND DEPARTAMENTO=D.CODIGO " +
               "AND AVIANYO*=A.ANYO AND AVINUMERO*=A.NUMERO");
      }

      for (XArray workOrderLabel : (Iterable<XArray>)workOrderLabels)
      {
         Iterator iterator = workOrderLabel.iterator();

         Integer anyo = (Integer)iterator.next();
         String department = (String)iterator.next();
         Integer numero = (Integer)iterator.next();

         String label = anyo + "." + department + "-" + numero;

         workOrderStmt.setObject(1, anyo);
         workOrderStmt.setObject(2, department);
         workOrderStmt.setObject(3, numero);

         ResultSet result = workOrderStmt.executeQuery();
         if (!result.next())
         {
            throw new SQLException(
               "Se ha borrado un trabajo: " + label);
         }

         // Work order labels carry, after year, department and number: client, end date, payment
         // form, three discounts, IVAFIJO, IMPORTEFAC, material and labour totals, then the two
         // prebill totals.
         checkUnchanged("trabajo", label, result, "CLIENTE", iterator.next());
         checkUnchanged("trabajo", label, result, "FECHAFIN", iterator.next());
         checkUnchanged("trabajo", label, result, "FORMAPAGO", iterator.next());
         checkUnchanged("trabajo", label, result, "DTOCOM", iterator.next());
         checkUnchanged("trabajo", label, result, "DTOESP", iterator.next());
         checkUnchanged("trabajo", label, result, "DTOPPAG", iterator.next());
         checkUnchanged("trabajo", label, result, "IVAFIJO", iterator.next());
         checkUnchanged("trabajo", label, result, "IMPORTEFAC", iterator.next());
         checkUnchanged("trabajo", label, result, "TOTALMAT", iterator.next());
         checkUnchanged("trabajo", label, result, "TOTALMOB", iterator.next());

         // Si el trabajo tenía ya prefacturas, se comprueba que
         // permanezcan iguales.

         BigDecimal
            matPrebillTotal = (BigDecimal)iterator.next(),
            labPrebillTotal = (BigDecimal)iterator.next();

         // && binds tighter than ||. Each prebill total is compared only when the label carries
         // it, so a null expected total skips its check.
         if (matPrebillTotal != null && !sameValue(
            matPrebillTotal, result.getObject("PREFACMAT")) ||
            labPrebillTotal != null && !sameValue(
               labPrebillTotal, result.getObject("PREFACMOB")))
         {
            throw new SQLException(
               "Se ha modificado una prefactura: " + label);
         }

         // La serie de IVA del departamento debe ser la misma
         // en todos los trabajos.

         checkSource(result, "D.IVASERIE", "trabajos");

         if (result.getObject("FACANYO") != null)
         {
            throw new SQLException(
               "Ya se ha facturado un trabajo: " + label);
         }

         // El trabajo y, si existe, el aviso deben estar finalizados.

         if (!result.getObject("SITUACION").equals("2"))
         {
            throw new SQLException("El trabajo no está finalizado.");
         }

         Boolean fromJobSheet = (Boolean)result.getObject("A.NOFACTFIN");

         // The notice must be finished only when it exists and has NOFACTFIN set.
         if (fromJobSheet != null && fromJobSheet.booleanValue() &&
            !result.getObject("A.SITUACION").equals("3"))
         {
            throw new SQLException("El aviso no está finalizado.");
         }

         // This creates the prebill during validation, so addLineTotals and addWorkOrderAccounts
         // find lines to sum for orders without one.
         if (result.getObject("PREFACTURA") == null)
         {
            if (workOrderRecord == null)
            {
               workOrderRecord = new JobArchive();
               workOrderRecord.attach(this);
            }

            workOrderRecord.createPrebill(anyo, department, numero, "A");
         }
      }
   }

   /**
    * Comprueba que la columna del documento conserve el valor esperado.
    */

   private void checkUnchanged(
      String documentType, String label, ResultSet result, String columnName,
      Object value)
   throws SQLException
   {
      Object savedValue = result.getObject(columnName);

      if (!sameValue(savedValue, value))
      {
         throw new SQLException(
            "Se ha modificado un " + documentType + ": " + label +
               "\n" + columnName + ": " + savedValue + " <> " + value);
      }
   }

   /**
    * Comprueba que el origen de los datos es compatible
    * con el resto de los documentos en cuanto cliente, serie
    * de IVA y demás parámetros.
    */

   private void checkSource(
      ResultSet result, String vatSeriesColumn, String documentType)
   throws SQLException
   {
      // La serie de IVA debe ser la misma en todos los documentos

      String vatSeriesToBe = result.getString(vatSeriesColumn);

      // Only the first document's series is checked against the point-of-sale tills. Later
      // documents must simply match it.
      if (vatSeries == null)
      {
         checkVatSeriesUnused(vatSeriesToBe);
         vatSeries = vatSeriesToBe;
      }

      else if (!vatSeries.equals(vatSeriesToBe))
      {
         throw new SQLException(
            "La serie de IVA no es la misma en todos los trabajos.");
      }

      // A client with CFACTURAR is billed to that client, which must share its currency and VAT
      // and surcharge flags. Otherwise the document's own client is billed.
      Integer clientToBe = (Integer)result.getObject("C.CFACTURAR");

      if (clientToBe == null)
      {
         clientToBe = (Integer)result.getObject("CLIENTE");
      }

      // El cliente a facturar debe ser el mismo,
      // con la misma moneda y tipo de IVA

      else
      {
         Object moneyToBe = result.getObject("C.MONEDA"),
            money = result.getObject("CF.MONEDA"),
            vatToBe = result.getObject("C.IVA"),
            vat = result.getObject("CF.IVA"),
            surchargeToBe = result.getObject("C.REQUIV"),
            surcharge = result.getObject("CF.REQUIV");

         if (!sameValue(moneyToBe, money))
         {
            throw new SQLException(
               "La moneda del cliente " + clientToBe +
                  " no coincide con la del cliente a facturar.");
         }

         if (!sameValue(vatToBe, vat) || !sameValue(surchargeToBe, surcharge))
         {
            throw new SQLException(
               "El cliente " + clientToBe +
                  " no tiene el mismo tipo de IVA que el cliente a facturar.");
         }
      }

      if (clientCode == null)
      {
         clientCode = clientToBe;
      }

      else if (!clientCode.equals(clientToBe))
      {
         throw new SQLException(
            "El cliente a facturar no coincide en todos los " + documentType + ".");
      }
   }

   /**
    * Comprueba que las series de IVA que pueden utilizarse
    * en los documentos no se utilizan en el TPV.
    */

   private void checkVatSeriesUnused(String vatSeries) throws SQLException
   {
      // A series enters the set only after it passes, so each series is queried once until
      // close() clears the set.
      if (checkedVatSeries.contains(vatSeries))
      {
         return;
      }

      if (posCheckStmt == null)
      {
         posCheckStmt = prepare(
            "SELECT ALMACEN,NUMERO " +
               "FROM CAJASPV " +
               "ORDER BY IVASTIC " +
               "INDEX IVASTIC=?");

         // One row is enough, because any till using the series rejects it.
         posCheckStmt.setFetchSize(1);
      }

      posCheckStmt.setObject(1, vatSeries);
      ResultSet result = posCheckStmt.executeQuery();

      if (result.next())
      {
         throw new SQLException(
            "La serie de IVA '" + vatSeries +
               "' se usa en la caja " +
               result.getObject(1) + "." + result.getObject(2) +
               " del TPV.");
      }

      checkedVatSeries.add(vatSeries);
   }

   /* Importes de los albaranes y las líneas de los trabajos */

   /**
    * Carga totales de los albaranes desde la base de datos.
    */

   private void addDeliveryNoteTotals(
      XArray deliveryNoteLabels, boolean vat, boolean surcharge)
   throws SQLException
   {
      boolean first = true;

      for (XArray deliveryNoteLabel : (Iterable<XArray>)deliveryNoteLabels)
      {
         Iterator iterator = deliveryNoteLabel.iterator();

         Integer year = (Integer)iterator.next();
         String series = (String)iterator.next();
         Integer number = (Integer)iterator.next();

         // Omite el cliente

         iterator.next();

         // Al fijar la fecha de operación, hay que
         // contemplar la de todos los albaranes.

         updateOperationDate((XDate)iterator.next());

         // La forma de pago y los descuentos comerciales y especiales
         // se leen de los albaranes, si no se cargan del cliente
         // al principio.

         setOrNull(clientRow, first, "FORMAPAGO", iterator.next());
         setOrNull(clientRow, first, "DTOCOM", iterator.next());
         setOrNull(clientRow, first, "DTOESP", iterator.next());
         setOrNull(clientRow, first, "DTOPPAG", iterator.next());

         // Only the first note overwrites. Later notes can only clear values that differ.
         first = false;

         // Carriage and packaging add up across all notes.
         clientRow.add("PORTES", (BigDecimal)iterator.next());
         clientRow.add("EMBALAJES", (BigDecimal)iterator.next());

         // Los totales se calculan sumando todas las líneas del albarán.

         addDetailTotals("UNIDADES", vat, surcharge,
            queryDeliveryLines(year, series, number));
      }
   }

   /**
    * Calcula los totales de los trabajos.
    */

   private void addLineTotals(XArray workOrderLabels,
      boolean vat, boolean surcharge, boolean first) throws SQLException
   {
      // Work orders overwrite the payment fields only when no delivery note came first. Otherwise
      // they merge into the values the notes left.
      boolean isFirst = first;

      for (XArray workOrderLabel : (Iterable<XArray>)workOrderLabels)
      {
         Iterator iterator = workOrderLabel.iterator();

         Integer year = (Integer)iterator.next();
         String department = (String)iterator.next();
         Integer number = (Integer)iterator.next();

         // Omite el cliente

         iterator.next();

         // Al fijar la fecha de operación, hay que
         // contemplar la de todos los trabajos.

         updateOperationDate((XDate)iterator.next());

         // La forma de pago y los descuentos comerciales y especiales
         // se leen de los trabajos, si no se cargan del cliente
         // al principio.

         setOrNull(clientRow, isFirst, "FORMAPAGO", iterator.next());
         setOrNull(clientRow, isFirst, "DTOCOM", iterator.next());
         setOrNull(clientRow, isFirst, "DTOESP", iterator.next());
         setOrNull(clientRow, isFirst, "DTOPPAG", iterator.next());

         isFirst = false;

         // Tipo de IVA e importe fijo del trabajo.
         // Sin importe fijo se suman las líneas de las prefacturas.

         Integer vatType = (Integer)iterator.next();
         BigDecimal totalAmount = (BigDecimal)iterator.next();

         // With no fixed amount, the work order is priced from its prebill material and labour
         // lines. These exist because validateWorkOrders creates a prebill when PREFACTURA is
         // null.
         if (totalAmount == null)
         {
            addDetailTotals("UNIDADES", vat, surcharge,
               materialLines(year, department, number));

            addDetailTotals("HORAS", vat, surcharge,
               labourLines(year, department, number));

            continue;
         }

         // POSITIVO records whether any amount was positive. It never turns back to FALSE within
         // one invoice.
         if (totalAmount.signum() > 0)
         {
            clientRow.set("POSITIVO", Boolean.TRUE);
         }

         // An Integer suffix concatenates like the strings, e.g. type 3 gives "BRUTO3". A fixed
         // amount without a VAT type falls into type 1 when the client pays VAT.
         Object vatSuffix;

         if (!vat)
         {
            vatSuffix = "X";
         }

         else if (vatType == null)
         {
            vatSuffix = "1";
         }

         else
         {
            vatSuffix = vatType;
         }

         clientRow.add("BRUTO" + vatSuffix, totalAmount);

         if (vat && surcharge)
         {
            clientRow.add("BRUREC" + vatSuffix, totalAmount);
         }
      }
   }

   /**
    * Conserva como fecha de operación la más reciente de los documentos.
    */

   private void updateOperationDate(XDate documentDate)
   {
      // The latest date among all documents wins. The first document sets it because FECHAOPE has
      // no default.
      XDate operationDate = clientRow.getDate("FECHAOPE");

      if (operationDate == null ||
         operationDate.compareTo(documentDate) < 0)
      {
         clientRow.set("FECHAOPE", documentDate);
      }
   }

   /**
    * Fija la fecha de operación de la factura.
    */

   private void setOperationDate(XDate invoiceDate)
   {
      // Private customers always take the invoice date. Other clients derive the operation date
      // from the lock date, the invoice date and the latest document date.
      if (clientRow.getBoolean("PARTICULAR"))
      {
         clientRow.set("FECHAOPE", invoiceDate);
      }

      else
      {
         XDate operationDate =
            clientRow.getDate("FECHAOPE");

         operationDate =
            VatConfig.computeDueDateFrom(
               lockDate, invoiceDate, operationDate);

         clientRow.set("FECHAOPE", operationDate);
      }
   }

   /**
    * Recorre el detalle de unidades u horas,
    * añadiendo los importes a los totales.
    */

   private void addDetailTotals(String quantityColumn,
      boolean vat, boolean surcharge, ResultSet result)
   throws SQLException
   {
      // Labour lines do not select A.REQUIV, so that column must not be read for HORAS. These
      // lines always add to the surcharge base when surcharge applies.
      boolean hours = quantityColumn.equals("HORAS");

      while (result.next())
      {
         Object vatTypeObject = result.getObject("TIPOIVA");
         String vatSuffix;

         // TIPOIVA must be 1..5 to name an existing BRUTO column. A client without VAT, or a line
         // without a type, goes to the exempt bucket BRUTOX.
         if (!vat || vatTypeObject == null)
         {
            vatSuffix = "X";
         }

         else
         {
            vatSuffix = vatTypeObject.toString();
         }

         BigDecimal grossAmount = lineAmount(result, quantityColumn);

         if (grossAmount.signum() > 0)
         {
            clientRow.set("POSITIVO", Boolean.TRUE);
         }

         clientRow.add("BRUTO" + vatSuffix, grossAmount);

         if (vat && surcharge && !"X".equals(vatSuffix))
         {
            // Only material lines select A.REQUIV.
            Boolean vatSurcharge = hours ? null : (Boolean)result.getObject("A.REQUIV");

            // A null A.REQUIV counts as subject to surcharge. Only an explicit FALSE on the
            // article keeps the line out of BRUREC.
            if (vatSurcharge == null || vatSurcharge)
            {
               clientRow.add("BRUREC" + vatSuffix, grossAmount);
            }
         }
      }
   }

   /**
    * Asigna el valor a la columna de 'row' si 'overwrite' es 'true';
    * en otro caso anula la columna cuando el valor guardado
    * no es nulo y difiere del nuevo.
    */

   private void setOrNull(
      SQLRow row, boolean overwrite, String column, Object value)
   {
      // The first document writes the value. Each later document clears it when it differs, and
      // once cleared it stays null. Example: DTOCOM 5 and 5 keep 5, while 5 and 3 leave null, and
      // copyIfNull in buildInvoice then takes the client's value.
      if (overwrite)
      {
         row.set(column, value);
      }

      else
      {
         Object savedValue = row.get(column);

         if (savedValue != null && !sameValue(savedValue, value))
         {
            row.setNull(column);
         }
      }
   }

   private void copyIfNull(
      SQLRow insertRow, String column, ResultSet queryResult)
   throws SQLException
   {
      if (insertRow.isNull(column))
      {
         insertRow.set(column, queryResult.getObject(column));
      }
   }

   /**
    * Consulta la forma del pago.
    */

   private ResultSet queryPaymentForm(Object paymentForm) throws SQLException
   {
      if (paymentFormStmt == null)
      {
         paymentFormStmt = prepare(
            "SELECT NOMBRE,TIPO,DIASVEN " +
               "FROM FORMASPAGO " +
               "WHERE CODIGO=?");
      }

      paymentFormStmt.setObject(1, paymentForm);

      ResultSet result = paymentFormStmt.executeQuery();

      result.next();

      return result;
   }

   /**
    * Consulta los datos del cliente.
    */

   private ResultSet queryClient(Integer clientCode) throws SQLException
   {
      if (clientStmt == null)
      {
         StringBuilder buffer = new StringBuilder();

         buffer.append("SELECT ");
         buffer.append(joinList(clientQueryColumns));
         buffer.append(" FROM CLIENTES,CONTACTOS C,MONEDAS M");
         buffer.append(" WHERE CODIGO=? AND MONEDA=M.CODIGO");
         buffer.append(" AND TIPO=C.TIPO AND CODIGO=C.CODIGO");

         clientStmt = prepare(buffer.toString());
      }

      clientStmt.setObject(1, clientCode);

      ResultSet result = clientStmt.executeQuery();
      result.next();

      return result;
   }

   /**
    * Consulta la serie de IVA.
    */

   private ResultSet queryVatSeries(String vatSeries) throws SQLException
   {
      if (vatSeriesStmt == null)
      {
         StringBuilder buffer = new StringBuilder();

         buffer.append("SELECT NOMBRE,TIPOFAC,");
         buffer.append("CONTRAP,C.NOMBRE,EXENTO,ISP,");
         buffer.append("C.IMPUTACION,I.NOMBRE");

         for (int i = 1; i <= 5; i++)
         {
            buffer.append(",IVAPOR").append(i);
         }

         buffer.append(" FROM IVASREP,CUENTAS C,IMPUTACIONES I");
         buffer.append(" WHERE CODIGO=? AND CONTRAP*=C.CODIGO");
         buffer.append(" AND C.IMPUTACION*=I.CODIGO");

         vatSeriesStmt = prepare(buffer.toString());
      }

      vatSeriesStmt.setObject(1, vatSeries);

      ResultSet result = vatSeriesStmt.executeQuery();
      result.next();

      return result;
   }

   /* Registro de IVA */

   /**
    * Añade la factura al registro de IVA.
    */

   private void registerVat(
      XArray deliveryNoteLabels, XArray workOrderLabels,
      XArray paymentEntries) throws SQLException
   {
      if (vatRegister == null)
      {
         vatRegister = new VatRecord();
         vatRegister.attach(this);
      }

      vatRegister.prepareRecord("IVAREP");
      SQLRow recordRow = vatRegister.getRow();

      // Datos generales

      recordRow.set("ANYO", invoiceRow);
      recordRow.set("SERIE", invoiceRow);
      recordRow.set("NUMERO", invoiceRow);

      recordRow.set("CONTIP", "C");
      recordRow.set("CONCOD", invoiceRow, "CLIENTE");
      recordRow.set("FECHAREG", invoiceRow, "FECHA");
      recordRow.set("HORAREG", invoiceRow, "HORA");
      recordRow.set("FECHADOC", invoiceRow, "FECHA");
      recordRow.set("FECHAOPE", invoiceRow);
      recordRow.set("CAMBIO", invoiceRow);

      recordRow.set("DOCUMENTO", invoiceRow.get("SERIE") + "." + invoiceRow.get("NUMERO"));

      // Base, cuota y recargo

      for (int i = 1; i <= 5; i++)
      {
         recordRow.set("IVABIM" + i, invoiceRow);
         recordRow.set("IVAPOR" + i, invoiceRow);
         recordRow.set("IVAIMP" + i, invoiceRow);

         recordRow.set("RECBIM" + i, invoiceRow);
         recordRow.set("RECPOR" + i, invoiceRow);
         recordRow.set("RECIMP" + i, invoiceRow);
      }

      // The exempt base sent to the register excludes finance charges, which are passed separately
      // as GASTOSF.
      BigDecimal baseExempt = invoiceRow.getBigDecimal("BIMX");

      baseExempt = baseExempt.subtract(invoiceRow.getBigDecimal("GASTOSF"));

      recordRow.set("BASEEX", baseExempt);

      // Descuento de pronto pago, gastos y suplidos

      recordRow.set("PRONPAGO", invoiceRow, "IDPPAG");
      recordRow.set("GASTOSF", invoiceRow);
      recordRow.set("SUPLIDOS", invoiceRow);

      // Retención y forma de pago

      recordRow.set("BASERET", invoiceRow);
      recordRow.set("PORRET", invoiceRow);
      recordRow.set("IMPRET", invoiceRow);
      recordRow.set("FORMAPAGO", invoiceRow);
      recordRow.set("DFPAGO1", invoiceRow);
      recordRow.set("DFPAGO2", invoiceRow);

      // Otros campos

      recordRow.set("RECTIFM", invoiceRow);

      // Detalle

      vatRegisterValues.clear();

      // The detail is positional: the accounting flag, the collections flag, FALSE, the account
      // entries (null when accounting is off) and the payment entries.
      vatRegisterValues.add(invoiceRow.get("REGASIENTO"));
      vatRegisterValues.add(invoiceRow.get("REGCOBROS"));

      vatRegisterValues.add(Boolean.FALSE);

      // Entradas

      XArray accountEntries =
         computeAccountEntries(deliveryNoteLabels, workOrderLabels);

      vatRegisterValues.add(accountEntries);
      vatRegisterValues.add(paymentEntries);

      vatRegister.setOptions(vatRegisterValues);
      vatRegister.insert();

      // The register row holds the invoice number after saveNew. insertVatReplacements,
      // insertInvoice and the link methods all read NUMERO from invoiceRow, so they must run after
      // this copy.
      invoiceRow.set("NUMERO", recordRow);

      invoiceKey.set("ANYO", recordRow);
      invoiceKey.set("SERIE", recordRow);
      invoiceKey.set("NUMERO", recordRow);
      invoiceKey.set("DOCUMENTO", recordRow);
   }

   /**
    * Inserta los documentos que deben considerarse
    * sustituidos por la factura.
    */

   private void insertVatReplacements(XArray vatReplacements)
   throws SQLException
   {
      // A null or empty list inserts nothing, as generate passes null.
      if (vatReplacements == null || vatReplacements.isEmpty())
      {
         return;
      }

      if (vatReplacementStmt == null)
      {
         vatReplacementStmt = prepareInsert(
            "IVAREPR", "ANYO", "SERIE", "NUMERO",
            "RANYO", "RSERIE", "RNUMERO");
      }

      // The invoice key fills parameters 1 to 3 once. Each replaced document then overwrites
      // parameters 4 to 6 before its own insert.
      int parameterIndex = 1;

      vatReplacementStmt.setObject(parameterIndex++, invoiceRow.get("ANYO"));
      vatReplacementStmt.setObject(parameterIndex++, invoiceRow.get("SERIE"));
      vatReplacementStmt.setObject(parameterIndex++, invoiceRow.get("NUMERO"));

      for (XArray oldDocument : (Iterable<XArray>)vatReplacements)
      {
         // Each replaced document is a year, series and number triple.
         assert oldDocument.size() == 3;

         for (int i = 0; i < oldDocument.size(); i++)
         {
            vatReplacementStmt.setObject(parameterIndex + i, oldDocument.get(i));
         }

         vatReplacementStmt.executeUpdate();
      }
   }

   /**
    * Inserta la factura en la base de datos.
    */

   private void insertInvoice() throws SQLException
   {
      if (invoiceInsertStmt == null)
      {
         StringBuilder buffer = new StringBuilder();

         buffer.append("INSERT INTO VENFACTURAS (IMPRIMIR,");
         buffer.append(joinList(invoiceColumns));
         // IMPRIMIR is always inserted as TRUE. The remaining values bind in invoiceColumns order.
         buffer.append(") VALUES (TRUE");

         int size = invoiceColumns.size();

         for (int i = 0; i < size; i++)
         {
            buffer.append(",?");
         }

         buffer.append(')');

         invoiceInsertStmt = prepare(buffer.toString());
      }

      int parameterIndex = 1;

      for (Iterator iterator = invoiceColumns.iterator(); iterator.hasNext();)
      {
         String columnName = (String)iterator.next();
         Object value = invoiceRow.get(columnName);

         invoiceInsertStmt.setObject(parameterIndex++, value);
      }

      invoiceInsertStmt.executeUpdate();
   }

   /**
    * Marca los albaranes 'deliveryNoteLabels' como facturados
    * por el registro 'invoiceRow'.
    */

   private void linkDeliveryNotes(XArray deliveryNoteLabels)
   throws SQLException
   {
      if (deliveryNoteRecord == null)
      {
         deliveryNoteRecord = new DeliveryNoteEditor();
         deliveryNoteRecord.attach(this);
      }

      for (XArray deliveryNoteLabel : (Iterable<XArray>)deliveryNoteLabels)
      {
         Integer year = deliveryNoteLabel.getInteger(0);
         String series = deliveryNoteLabel.getString(1);
         Integer number = deliveryNoteLabel.getInteger(2);

         linkRecord(deliveryNoteRecord, year, series, number);
      }
   }

   /**
    * Marca los trabajos 'workOrderLabels' como facturados
    * por el registro 'invoiceRow'.
    */

   private void linkWorkOrders(XArray workOrderLabels)
   throws SQLException
   {
      if (workOrderRecord == null)
      {
         workOrderRecord = new JobArchive();
         workOrderRecord.attach(this);
      }

      for (XArray workOrderLabel : (Iterable<XArray>)workOrderLabels)
      {
         Integer year = workOrderLabel.getInteger(0);
         String department = workOrderLabel.getString(1);
         Integer number = workOrderLabel.getInteger(2);

         linkRecord(workOrderRecord, year, department, number);
      }
   }

   /**
    * Marca el registro como facturado.
    */

   private void linkRecord(
      AbstractLineEditor editor, Integer year, String series, Integer number)
   throws SQLException
   {
      // The editor is reused for every document, so it is reset before each load.
      editor.clear();
      editor.find(year, series, number);

      SQLRow row = editor.getRow();

      // Each document takes over the invoice's payment form, discounts, exchange rate and key,
      // which marks it as invoiced. A later validation rejects it because FACANYO is no longer
      // null.
      row.set("FORMAPAGO", invoiceRow);
      row.set("DTOCOM", invoiceRow);
      row.set("DTOESP", invoiceRow);
      row.set("DTOPPAG", invoiceRow);
      row.set("CAMBIO", invoiceRow);
      row.set("FACANYO", invoiceRow, "ANYO");
      row.set("FACSERIE", invoiceRow, "SERIE");
      row.set("FACNUMERO", invoiceRow, "NUMERO");

      editor.update();
   }

   /**
    * Clasifica la base imponible para cada cuenta contable.
    */

   private XArray computeAccountEntries(
      XArray deliveryNoteLabels, XArray workOrderLabels)
   throws SQLException
   {
      // Without accounting there are no account entries, and null is passed to the register.
      if (!accountingEnabled)
      {
         return null;
      }

      // Las cuentas y los totales se guardan en el mapa ordenado 'totals'

      TreeMap totals = accountingEnabled ? new TreeMap() : null;

      // Consulta las cuentas contables del cliente

      ResultSet result = queryClientAccounts(invoiceRow.getInteger("CLIENTE"));

      String clientAccount = result.getString("CUVENTAS"),
         clientCreditAccount = result.getString("CUABONOS");

      // Añade los albaranes

      addDeliveryNoteAccounts(deliveryNoteLabels, totals,
         clientAccount, clientCreditAccount);

      // Añade los trabajos

      addWorkOrderAccounts(workOrderLabels, totals,
         clientAccount, clientCreditAccount);

      // Si los totales difieren de la base imponible
      // se ajusta la cuenta de mayor importe.

      String mainAccount = null;
      BigDecimal mainAmount = Amounts.ZERO, reducedTotal;

      reducedTotal = Amounts.ZERO;

      // A TreeMap keeps the accounts in ascending key order. This makes both the main-account
      // choice and the order of the entries deterministic.
      for (Iterator iterator = totals.entrySet().iterator(); iterator.hasNext();)
      {
         Map.Entry entry = (Map.Entry)iterator.next();

         BigDecimal amount = (BigDecimal)entry.getValue();

         reducedTotal = reducedTotal.add(amount);
         amount = amount.abs();

         // The comparison uses the absolute value, so a credit account can be the main one. The
         // strict comparison keeps the first account in key order on a tie.
         if (mainAmount.compareTo(amount) < 0)
         {
            mainAccount = (String)entry.getKey();
            mainAmount = amount;
         }
      }

      // Los totales deben coincidir con los de IVAREP

      BigDecimal taxableAmount = convertCurrency(invoiceRow.getBigDecimal("BIMX")
         .subtract(invoiceRow.getBigDecimal("GASTOSF")));

      taxableAmount = taxableAmount.add(convertedValue("IDPPAG"));

      for (int i = 1; i <= 5; i++)
      {
         taxableAmount = taxableAmount.add(convertedValue("IVABIM" + i));
      }

      // This absorbs the rounding gap between the per-account sums and the register's taxable
      // total into the account with the largest absolute amount. Example: sales 100.00 and credits
      // -30.00 sum to 70.00. A taxable total of 70.01 leaves 0.01, which goes to the sales
      // account, giving 100.01. Nothing is adjusted when no account received an amount.
      if (!totals.isEmpty())
      {
         reducedTotal = taxableAmount.subtract(reducedTotal);

         if (reducedTotal.signum() != 0)
         {
            if (!totals.containsKey(mainAccount))
            {
               throw new SQLException();
            }

            addToAccount(totals, mainAccount, reducedTotal);
         }
      }

      // Cada entrada contiene un array con la cuenta, la imputación
      // y el importe en la moneda local.

      XArray accountEntries = new XArray(totals.size());

      for (Iterator iterator = totals.entrySet().iterator(); iterator.hasNext();)
      {
         Map.Entry entry = (Map.Entry)iterator.next();

         XArray entries = new XArray(3);

         entries.add(entry.getKey());
         entries.add(invoiceRow.get("IMPUTACION"));
         entries.add(entry.getValue());

         accountEntries.add(entries);
      }

      return accountEntries;
   }

   /**
    * Clasifica en 'totals' el importe de cada albarán
    * en la cuenta contable correspondiente.
    */

   private void addDeliveryNoteAccounts(XArray deliveryNoteLabels,
      TreeMap totals, String clientAccount, String clientCreditAccount)
   throws SQLException
   {
      for (XArray deliveryNoteLabel : (Iterable<XArray>)deliveryNoteLabels)
      {
         ResultSet result = queryDeliveryLines(
            deliveryNoteLabel.getInteger(0),
            deliveryNoteLabel.getString(1),
            deliveryNoteLabel.getInteger(2));

         while (result.next())
         {
            BigDecimal amount = lineAmount(result, "UNIDADES");
            amount = applyDiscounts(amount);

            if (amount.signum() == 0)
            {
               continue;
            }

            // The sign of the discounted line picks the column family: positive lines use the
            // sales accounts, negative ones the credit accounts. Lines that come to zero are
            // skipped.
            String family = amount.signum() > 0 ? "VENTAS" : "ABVENTAS";
            String account = result.getString("A." + family);

            if (account == null)
            {
               account = result.getString("F." + family);
            }

            if (account == null)
            {
               account = amount.signum() > 0 ?
                  clientAccount : clientCreditAccount;
            }

            if (account == null)
            {
               account = invoiceRow.getString("CONTRAP");
            }

            addToAccount(totals, account, convertCurrency(amount));
         }
      }

      /* Suma las cuentas de portes y embalajes */

      addToAccount(totals,
         carriageAccount != null ? carriageAccount :
            invoiceRow.getString("CONTRAP"),
         convertedValue("PORTES"));

      addToAccount(totals,
         packagingAccount != null ? packagingAccount :
            invoiceRow.getString("CONTRAP"),
         convertedValue("EMBALAJES"));
   }

   /**
    * Clasifica en 'totals' el importe de cada trabajo
    * en la cuenta contable correspondiente.
    */

   private void addWorkOrderAccounts(XArray workOrderLabels,
      TreeMap totals, String clientAccount, String clientCreditAccount)
   throws SQLException
   {
      for (XArray workOrderLabel : (Iterable<XArray>)workOrderLabels)
      {
         Integer year = workOrderLabel.getInteger(0);
         String department = workOrderLabel.getString(1);
         Integer number = workOrderLabel.getInteger(2);

         // Index 10 of a work order label is IMPORTEFAC, in the order validateWorkOrders reads it.
         // A fixed amount goes whole to the client's sales or credit account, by sign, without
         // line discounts.
         BigDecimal amount = workOrderLabel.getBigDecimal(10);

         if (amount != null)
         {
            String account = amount.signum() > 0 ?
               clientAccount : clientCreditAccount;

            if (account == null)
            {
               account = invoiceRow.getString("CONTRAP");
            }

            addToAccount(totals, account, convertCurrency(amount));
            continue;
         }

         // Los importes del trabajo se cargan
         // de PREFACMAT y PREFACMOB.
         // La cuenta se busca primero en el artículo, después
         // en su familia, luego en el cliente
         // y finalmente en la contrapartida de la factura.

         ResultSet materialResult = materialLines(year, department, number);

         while (materialResult.next())
         {
            BigDecimal baseAmount = lineAmount(materialResult, "UNIDADES");

            baseAmount = applyDiscounts(baseAmount);

            if (baseAmount.signum() == 0)
            {
               continue;
            }

            String family;

            family = baseAmount.signum() > 0 ? "VENTAS" : "ABVENTAS";

            String account = materialResult.getString("A." + family);

            if (account == null)
            {
               account = materialResult.getString("F." + family);
            }

            if (account == null)
            {
               account = baseAmount.signum() > 0 ?
                  clientAccount : clientCreditAccount;
            }

            if (account == null)
            {
               account = invoiceRow.getString("CONTRAP");
            }

            addToAccount(totals, account, convertCurrency(baseAmount));
         }

         materialResult = labourLines(year, department, number);

         while (materialResult.next())
         {
            BigDecimal baseAmount = lineAmount(materialResult, "HORAS");

            baseAmount = applyDiscounts(baseAmount);

            if (baseAmount.signum() == 0)
            {
               continue;
            }

            // Labour lines take the department's sales account. They never use article or family
            // accounts, and they fall back to the client and then to CONTRAP.
            String account = materialResult.getString("D.VENTAS");

            if (account == null)
            {
               account = baseAmount.signum() > 0 ?
                  clientAccount : clientCreditAccount;
            }

            if (account == null)
            {
               account = invoiceRow.getString("CONTRAP");
            }

            addToAccount(totals, account, convertCurrency(baseAmount));
         }
      }
   }

   /**
    * Importe de una línea según su cantidad, precio y descuento.
    */

   protected BigDecimal lineAmount(ResultSet resultSet, String quantityColumn)
   throws SQLException
   {
      return AmountMath.applyDiscount(resultSet.getBigDecimal(quantityColumn),
         resultSet.getBigDecimal("PRECIO"),
         resultSet.getBigDecimal("DESCUENTO"));
   }

   /**
    * Aplica los descuentos comerciales y especiales.
    */

   private BigDecimal applyDiscounts(BigDecimal amount)
   {
      // Commercial discount is applied first, then the special discount on the result. Prompt
      // payment discount is not applied per line.
      return AmountMath.applyDiscountRate(AmountMath.applyDiscountRate(amount,
         invoiceRow.getBigDecimal("DTOCOM")),
         invoiceRow.getBigDecimal("DTOESP"));
   }

   /**
    * Calcula el valor porcentual de 'v' según 'percent'.
    */

   BigDecimal percentOf(BigDecimal v, BigDecimal percent)
   {
      // The result is rounded half-up to two decimals, e.g. 1234.56 at 15 gives 185.184 → 185.18.
      return v.multiply(percent)
         .divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
   }

   private ResultSet queryClientAccounts(Integer clientCode) throws SQLException
   {
      if (clientAccountStmt == null)
      {
         clientAccountStmt = prepare(
            "SELECT CUABONOS,CUVENTAS," +
               "C.NOMBRE,C.IMPUTACION," +
               "I.NOMBRE " +
               "FROM CLIENTES,CUENTAS C,IMPUTACIONES I " +
               "WHERE CODIGO=? " +
               "AND CUVENTAS*=C.CODIGO AND C.IMPUTACION*=I.CODIGO");
      }

      clientAccountStmt.setObject(1, clientCode);

      ResultSet result = clientAccountStmt.executeQuery();
      result.next();

      return result;
   }

   /**
    * Suma a la cuenta 'account' el monto 'amount'
    * y la guarda en 'totals'.
    */

   private void addToAccount(TreeMap totals, String account, BigDecimal amount)
   throws SQLException
   {
      if (account == null)
      {
         throw new SQLException(
            "No se ha especificado la contrapartida en la serie de IVA '" +
               invoiceRow.get("SERIE") + "'.");
      }

      BigDecimal previous = (BigDecimal)totals.get(account);

      amount = previous == null ? amount : previous.add(amount);

      // A running total that returns to zero is removed, so the map never holds a zero amount. A
      // zero amount for a new account leaves the map unchanged.
      if (amount.signum() == 0)
      {
         totals.remove(account);
      }

      else
      {
         totals.put(account, amount);
      }
   }

   /* Detalle de los documentos */

   protected ResultSet queryDeliveryLines(
      Integer year, String series, Integer number)
   throws SQLException
   {
      if (deliveryLinesStmt == null)
      {
         StringBuilder buffer = new StringBuilder();

         buffer.append("SELECT ARTICULO,UNIDADES,PRECIO,DESCUENTO,TIPOIVA,");
         buffer.append("A.REQUIV,A.VENTAS,A.ABVENTAS,F.VENTAS,F.ABVENTAS");
         buffer.append(" FROM VENALBLIN,ARTICULOS A,FAMILIAS F");
         buffer.append(" WHERE ARTICULO=A.CODIGO AND A.FAMILIA=F.CODIGO");
         buffer.append(" AND TIPOLIN<>'I'");
         buffer.append(" ORDER BY ANYO,SERIE,NUMERO,LINEA");
         buffer.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");

         deliveryLinesStmt = prepare(buffer.toString());
      }

      deliveryLinesStmt.setObject(1, year);
      deliveryLinesStmt.setObject(2, series);
      deliveryLinesStmt.setObject(3, number);

      return deliveryLinesStmt.executeQuery();
   }

   private ResultSet materialLines(Integer year, String department, Integer number)
   throws SQLException
   {
      if (materialLinesStmt == null)
      {
         StringBuilder buffer = new StringBuilder();

         buffer.append("SELECT UNIDADES,PRECIO,DESCUENTO,TIPOIVA,");
         buffer.append("A.REQUIV,A.VENTAS,A.ABVENTAS,F.VENTAS,F.ABVENTAS");
         buffer.append(" FROM PREFACMAT,ARTICULOS A,FAMILIAS F");
         buffer.append(" WHERE ARTICULO=A.CODIGO AND A.FAMILIA=F.CODIGO");
         buffer.append(" ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA");
         buffer.append(" INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");

         materialLinesStmt = prepare(buffer.toString());
      }

      materialLinesStmt.setObject(1, year);
      materialLinesStmt.setObject(2, department);
      materialLinesStmt.setObject(3, number);

      return materialLinesStmt.executeQuery();
   }

   private ResultSet labourLines(Integer year, String department, Integer number)
   throws SQLException
   {
      if (labourLinesStmt == null)
      {
         labourLinesStmt = prepare(
            "SELECT HORAS,PRECIO,DESCUENTO,TIPOIVA,D.VENTAS,S.CONTRAP " +
               "FROM PREFACMOB," +
               "OPERARIOS T,DEPARTAMENTOS D,IVASREP S " +
               "WHERE OPERARIO=T.CODIGO " +
               "AND T.DEPARTAMENTO=D.CODIGO " +
               "AND D.IVASERIE=S.CODIGO " +
               "ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA " +
               "INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
      }

      labourLinesStmt.setObject(1, year);
      labourLinesStmt.setObject(2, department);
      labourLinesStmt.setObject(3, number);

      return labourLinesStmt.executeQuery();
   }

   /**
    * Convierte 'amount' según el cambio de moneda utilizado en la factura.
    */

   private BigDecimal convertCurrency(BigDecimal amount)
   {
      BigDecimal currencyExchanged = invoiceRow.getBigDecimal("CAMBIO");

      // compareTo is used instead of equals because BigDecimal.equals also compares scale, and
      // 1.0000 would not match ONE. At rate one the amount keeps its scale. Any other rate rounds
      // to two decimals, e.g. 10.00 × 1.0835 = 10.835000 → 10.84.
      if (currencyExchanged.compareTo(Amounts.ONE) == 0)
      {
         return amount;
      }

      amount = amount.multiply(currencyExchanged);

      return amount.setScale(2, RoundingMode.HALF_UP);
   }

   /**
    * Devuelve el importe de columna 'name' de la factura, convertido
    * según el tipo de cambio utilizado.
    */

   private BigDecimal convertedValue(String name)
   {
      return convertCurrency(invoiceRow.getBigDecimal(name));
   }

   /**
    * Indica si el total es positivo y alcanza el importe mínimo
    * de facturación del cliente; en tal caso revisa la forma de pago.
    */

   public boolean invoiceIfDue() throws SQLException
   {
      BigDecimal total =
         clientRow.getBigDecimal("FACTURATOT");

      BigDecimal threshold =
         clientRow.getBigDecimal("IMPORTEMINF");

      BigDecimal cashThreshold =
         clientRow.getBigDecimal("IMPORTEMING");

      // The total must be positive and reach IMPORTEMINF. Only then is the cash payment rule
      // checked.
      if (total.signum() > 0 &&
         total.compareTo(threshold) >= 0)
      {
         applyCashPayment(total, cashThreshold);
         return true;
      }

      return false;
   }

   /**
    * Cambia a la forma de pago 1 cuando la forma de pago es de tipo 1
    * y el total no llega a 'cashThreshold'.
    */

   protected void applyCashPayment(BigDecimal total, BigDecimal cashThreshold)
   throws SQLException
   {
      // Example: with IMPORTEMING 100 and a total of 80 under a type-1 payment form, the invoice
      // switches to payment form 1 and its name, type and due days.
      if (clientRow.getInt("F.TIPO") == 1 &&
         total.signum() > 0 &&
         total.compareTo(cashThreshold) < 0)
      {
         Integer cashType = 1;
         ResultSet result = queryPaymentForm(cashType);

         clientRow.set("FORMAPAGO", cashType);
         clientRow.set("F.NOMBRE", result, "NOMBRE");
         clientRow.set("F.TIPO", result, "TIPO");
         clientRow.set("DIASVEN", result);
      }
   }

   /* Creación rápida */

   public void generate(
      XArray deliveryNoteLabels, XArray workOrderLabels,
      Integer client, XDate invoiceDate, XTime invoiceTime,
      String vat, Boolean accountingEmftory, boolean withDrawal)
   throws SQLException
   {
      // This relies on a previous generateInvoice or generateInvoiceForClient on this instance,
      // which filled clientRow and invoiceTotals. No VAT replacements are inserted.
      finishInvoice(orEmpty(deliveryNoteLabels), orEmpty(workOrderLabels),
         buildInvoiceRow(client, invoiceDate, invoiceTime, vat,
            accountingEmftory, withDrawal), null);
   }

   private XArray buildInvoiceRow(
      Integer year, XDate invoiceDate, XTime time,
      String vatSeries, Boolean accountingEntry,
      boolean withDrawal)
   throws SQLException
   {
      // Fecha de operación

      setOperationDate(invoiceDate);

      XDate operationDate = clientRow.getDate("FECHAOPE");

      // Datos del vencimiento

      Integer paymentDateDay1 = clientRow.getInteger("DFPAGO1");
      Integer paymentDateDay2 = clientRow.getInteger("DFPAGO2");

      // Indicadores de IVA

      boolean withVat = clientRow.getBoolean("IVA");
      boolean withSurcharge = clientRow.getBoolean("REQUIV");

      // Retención

      BigDecimal withholdingRate = clientRow.getBigDecimal("PORRET");
      // The withholding is rounded to cents. Example: a base of 1000.00 at 15 gives 150.00, and a
      // grand total of 1210.00 leaves 1060.00 to collect.
      BigDecimal rawWithholding = percentOf(
         invoiceTotals.withholdingBase, withholdingRate);

      BigDecimal paidAmount = invoiceTotals.total.subtract(rawWithholding);

      // El resto de los campos se leen del cliente

      Integer paymentForm = clientRow.getInteger("FORMAPAGO");
      Integer money = clientRow.getInteger("MONEDA");

      if (vatSeries == null)
      {
         vatSeries = clientRow.getString("IMPUTACION");
      }

      // Asigna los valores a la factura

      invoiceRow.set("ANYO", year);
      invoiceRow.set("SERIE", clientRow);

      // NUMERO is left null here and filled from the VAT register in registerVat.
      invoiceRow.setNull("NUMERO");

      invoiceRow.set("FECHA", invoiceDate);
      invoiceRow.set("HORA", time);
      invoiceRow.set("FECHAOPE", operationDate);
      invoiceRow.set("CLIENTE", clientRow);
      invoiceRow.set("DTOCOM", clientRow);
      invoiceRow.set("DTOESP", clientRow);
      invoiceRow.set("DTOPPAG", clientRow);
      invoiceRow.set("PGASFIN", clientRow);

      // The exchange rate is taken on the operation date, not the invoice date.
      invoiceRow.set("CAMBIO", exchangeRate(money, operationDate));

      // Portes y embalajes

      invoiceRow.set("PORTES", clientRow);
      // The VAT types for carriage and packaging are stored only when the client pays VAT.
      invoiceRow.set("IVAPORTES", withVat ? carriageVatType : null);
      invoiceRow.set("EMBALAJES", clientRow);
      invoiceRow.set("IVAEMBAL", withVat ? packagingVatType : null);

      // Descuentos y gastos financieros

      invoiceRow.set("IDCOM", invoiceTotals.commercialDiscountTotal);
      invoiceRow.set("IDESP", invoiceTotals.specialDiscountTotal);
      invoiceRow.set("IDPPAG", invoiceTotals.promptPaymentDiscountTotal);
      invoiceRow.set("GASTOSF", invoiceTotals.financialCharge);
      invoiceRow.set("SUPLIDOS", Amounts.ZERO);

      // Bases e importes

      invoiceRow.set("BIMX", invoiceTotals.taxBases[0]);
      invoiceRow.set("BRUTOX", clientRow);

      for (int i = 1; i <= 5; i++)
      {
         invoiceRow.set("BRUTO" + i, clientRow);

         invoiceRow.set("IVABIM" + i, invoiceTotals.taxBases[i]);
         invoiceRow.set("IVAPOR" + i, clientRow);
         invoiceRow.set("IVAIMP" + i, invoiceTotals.vatAmounts[i]);

         // The surcharge base is zero for clients without surcharge, even if BRUREC accumulated
         // nothing.
         invoiceRow.set("RECBIM" + i, withSurcharge ?
            invoiceTotals.surchargeBases[i] : Amounts.ZERO);

         invoiceRow.set("RECPOR" + i, clientRow);
         invoiceRow.set("RECIMP" + i, invoiceTotals.surchargeAmounts[i]);
      }

      // Retención

      invoiceRow.set("BASERET", invoiceTotals.withholdingBase);
      invoiceRow.set("PORRET", withholdingRate);
      invoiceRow.set("IMPRET", rawWithholding);

      // Opciones y datos del documento

      invoiceRow.set("REGASIENTO", accountingEntry);
      invoiceRow.set("REGCOBROS", Boolean.valueOf(withDrawal));
      invoiceRow.set("CONTRAP", clientRow, "S.CONTRAP");
      invoiceRow.set("IMPUTACION", vatSeries);
      invoiceRow.set("FORMAPAGO", paymentForm);
      invoiceRow.set("DFPAGO1", paymentDateDay1);
      invoiceRow.set("DFPAGO2", paymentDateDay2);
      invoiceRow.setNull("RECTIFM");
      invoiceRow.setNull("OBSERV");

      // Genera los cobros

      return InvoiceCalculator.computeDueDates(
         invoiceDate, paidAmount,
         clientRow.getInt("F.TIPO"),
         clientRow.getString("DIASVEN"),
         clientRow.getInteger("VACINID1"),
         clientRow.getInteger("VACINIM1"),
         clientRow.getInteger("VACFIND1"),
         clientRow.getInteger("VACFINM1"),
         clientRow.getInteger("VACINID2"),
         clientRow.getInteger("VACINIM2"),
         clientRow.getInteger("VACFIND2"),
         clientRow.getInteger("VACFINM2"),
         paymentDateDay1, paymentDateDay2);
   }

   /* Tipos de cambio */

   public BigDecimal exchangeRate(Integer money, XDate operationDate)
   throws SQLException
   {
      if (exchangeRateSource == null)
      {
         exchangeRateSource = new ExchangeRates();
         exchangeRateSource.attach(this);
      }

      return exchangeRateSource.getRate(money, operationDate);
   }

   /* Resultado y clausura */

   private XArray orEmpty(XArray array)
   {
      // A null list is treated as no documents, so the loops simply do nothing.
      return array == null ? new XArray() : array;
   }

   /**
    * Devuelve la factura creada y pone a null el resultado.
    */

   @Override
   public SQLRow nextRow()
   {
      // Each result is returned once. A second call without a new build returns null.
      SQLRow row = resultRow;
      resultRow = null;
      return row;
   }

   /**
    * Cierra las sentencias y los editores.
    */

   @Override
   public void close()
   {
      // This forces loadParameters to read again and forgets the checked series, so parameters
      // changed between uses are picked up.
      parametersPending = true;
      invoiceTotals = null;
      checkedVatSeries.clear();

      closeQuietly(clientStmt);
      clientStmt = null;

      closeQuietly(clientAccountStmt);
      clientAccountStmt = null;

      closeQuietly(paymentFormStmt);
      paymentFormStmt = null;

      closeQuietly(vatSeriesStmt);
      vatSeriesStmt = null;

      closeQuietly(deliveryNoteStmt);
      deliveryNoteStmt = null;

      closeQuietly(deliveryLinesStmt);
      deliveryLinesStmt = null;

      closeQuietly(workOrderStmt);
      workOrderStmt = null;

      closeQuietly(materialLinesStmt);
      materialLinesStmt = null;

      closeQuietly(labourLinesStmt);
      labourLinesStmt = null;

      closeQuietly(vatReplacementStmt);
      vatReplacementStmt = null;

      closeQuietly(invoiceInsertStmt);
      invoiceInsertStmt = null;

      closeQuietly(posCheckStmt);
      posCheckStmt = null;

      closeQuietly(exchangeRateSource);
      exchangeRateSource = null;

      closeQuietly(vatRegister);
      vatRegister = null;
      closeQuietly(deliveryNoteRecord);
      deliveryNoteRecord = null;
      closeQuietly(workOrderRecord);
      workOrderRecord = null;
   }
}
