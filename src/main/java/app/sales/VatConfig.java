package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XDate;
import lib.util.XTime;

//============================================================================================
public class VatConfig
{
    /**
     * Tax settings for one company, read from a row carrying PARIVA, BANCOS and XB columns plus a
     * DataRow. Later changes in the database are not seen by an existing instance.
     */
    private String deductPayR;
    private String deductPayS;
    private String gasFinR;
    private String gasFinS;
    private String retFisR;
    private String retFisS;
    /**
     * Read with getInt, so a SQL NULL in these columns becomes 0.
     */
    private int diaryR;
    private int diaryS;
    private int conPosR;
    private int conNegR;
    private int conPosS;
    private int conNegS;
    /**
     * These are null when the column is NULL, so callers must check before doing arithmetic.
     */
    private BigDecimal porRet;                 // retention percent
    private BigDecimal deductible;             // percent of deductible VAT
    private String rectifMr;
    /**
     * getBoolean turns a SQL NULL into false for these flags.
     */
    private boolean regGasIr;
    private boolean regGasIs;
    private boolean regCob;
    private boolean regPag;
    private boolean requiv;                           // 'recargo de equivalencia'
    private boolean errNumR;
    private XDate lockDate;                        // don't allow modifying data before this date
    private String iban;
    private String bic;
    private String bankName;
    private String bankAddress;
    private String bankCity;
    private String bankCountry;
    /**
     * Null means no regime. 1 is VERI*FACTU, 2 TicketBAI, 3 SII, and 4 counts as both SII and
     * TicketBAI, matching the option lists below.
     */
    private Integer taxConfigId;                   // régimen tributario
    private XDate taxDate;                         // fecha del régimen tributario
    private String qrCode;                            // QR si el régimen tributario es TicketBAI
    private boolean autoSend;                      // SII: los registros se envían solos

    /**
     * Sized 6 so the index equals the VAT type number. Slot 0 stays null and getIvaType never
     * returns it.
     */
    private TaxRate[] ivaTypes = new TaxRate[6];      // índices 1 a 5; el 0 no se usa

    private String representative;       // name of the representative
    private String repNif;                  // NIF of the representative
    private String repNotary;               // name of the notary
    /**
     * Stored as an int, so a missing phone reads as 0 and leading zeros cannot be kept.
     */
    private int repPhone;                        // phone number of the representative
    private XDate repPowerDate;          // date of the power of attorney

    private String l390Activity;
    private String l390Code;
    private String l390Epigraph;

    public VatConfig(final ResultSet rs, final DataRow dr) throws SQLException
    /*-----------------------------------------------------------------------------
    **  Constructor.
    */
    {
        super();
        this.deductPayR = rs.getString("PARIVA.DPPAGOR");
        this.deductPayS = rs.getString("PARIVA.DPPAGOS");
        this.gasFinR = rs.getString("PARIVA.GASFINR");
        this.gasFinS = rs.getString("PARIVA.GASFINS");
        this.retFisR = rs.getString("PARIVA.RETFISR");
        this.retFisS = rs.getString("PARIVA.RETFISS");
        this.diaryR = rs.getInt("PARIVA.DIARIOR");
        this.diaryS = rs.getInt("PARIVA.DIARIOS");
        this.conPosR = rs.getInt("PARIVA.CONPOSR");
        this.conNegR = rs.getInt("PARIVA.CONNEGR");
        this.conPosS = rs.getInt("PARIVA.CONPOSS");
        this.conNegS = rs.getInt("PARIVA.CONNEGS");
        this.porRet = rs.getBigDecimal("PARIVA.PORRET");
        this.deductible = rs.getBigDecimal("PARIVA.DEDUCIBLE");
        this.rectifMr = rs.getString("PARIVA.RECTIFMR");
        this.regGasIr = rs.getBoolean("PARIVA.REGASIR");
        this.regGasIs = rs.getBoolean("PARIVA.REGASIS");
        this.regCob = rs.getBoolean("PARIVA.REGCOB");
        this.regPag = rs.getBoolean("PARIVA.REGPAG");
        this.requiv = rs.getBoolean("PARIVA.REQUIV");
        this.errNumR = rs.getBoolean("PARIVA.ERRNUMR");
        // The driver must return an XDate here or the cast throws ClassCastException. A NULL stays
        // null.
        this.lockDate = (XDate) rs.getObject("PARIVA.FECHABLOQ");
        this.representative = rs.getString("PARIVA.REPRESENTANTE");
        this.repPhone = rs.getInt("PARIVA.REPTELEFONO");
        this.repNif = rs.getString("PARIVA.REPNIF");
        this.repPowerDate = (XDate) rs.getObject("PARIVA.REPFECHAPODER");
        this.repNotary = rs.getString("PARIVA.REPNOTARIA");
        this.l390Activity = rs.getString("PARIVA.L390ACTIVIDAD");
        this.l390Code = rs.getString("PARIVA.L390CODIGO");
        this.l390Epigraph = rs.getString("PARIVA.L390EPIGRAFE");
        // taxConfigId must be read before qrCode, because isTicketBai tests it.
        this.taxConfigId = dr.getInteger("TRIBCONFIG");
        this.taxDate = dr.getDate("TRIBFECHA");
        // TBAIQR is only read for codes 2 and 4; otherwise qrCode stays null.
        this.qrCode = (this.isTicketBai()) ? dr.getString("TBAIQR") : null;
        // A company row read without SIIAUTO sends nothing by itself.
        this.autoSend = (dr.count("SIIAUTO") > 0) && dr.getBoolean("SIIAUTO");
        this.loadBankData(rs);
        System.out.println("Leyendo tipos de IVA...");
        // The bound must match the array size and the 1..5 check in getIvaType.
        for (int i = 1; i <= 5; i += 1)
        {
            this.ivaTypes[i] = new TaxRate(rs, "IVA"+i);
        }
    }
    private void loadBankData(ResultSet rs) throws SQLException
    /*-----------------------------------------------------------
    **  Carga los datos bancarios del resultado.
    */
    {
        this.iban = rs.getString("BANCOS.IBAN");
        this.bic = rs.getString("BANCOS.BIC");
        this.bankName = rs.getString("XB.NOMBREF");
        this.bankAddress = rs.getString("XB.DOMICILIO");
        this.bankCity = rs.getString("XB.POBLACION");
        this.bankCountry = rs.getString("XB.CODPAIS");
        // An IBAN of four characters or fewer, including an empty string, is treated as a prefix
        // and completed from the account parts.
        if ((this.iban != null) && (this.iban.length() <= 4))  // IBAN incompleto: se completa con los datos de la cuenta
        {
            StringBuilder sb = new StringBuilder();
            sb.append(this.iban);
            // Cleared first, so a failed rebuild leaves no IBAN rather than the bare prefix.
            this.iban = null;
            String s;
            // Null parts are skipped; the result is then too short and is rejected below.
            if ((s = rs.getString("BANCOS.ENTIDAD")) != null)
            {
                sb.append(s);
            }
            if ((s = rs.getString("BANCOS.SUCURSAL")) != null)
            {
                sb.append(s);
            }
            if ((s = rs.getString("BANCOS.DCONTROL")) != null)
            {
                sb.append(s);
            }
            if ((s = rs.getString("BANCOS.NCUENTA")) != null)
            {
                sb.append(s);
            }
            // Only a full 24-character result is kept, e.g. a 4-character prefix plus 4 + 4 + 2 +
            // 10 characters of entity, branch, control digits and account.
            if (sb.length() == 24)
            {
                this.iban = sb.toString();
            }
        }
    }
    public BigDecimal getPorRet()
    /*-------------------------------------------------------------------------
    **  Devuelve el porcentaje de retención.
    **
    **  @return El porcentaje de retención.
    */
    {
        return this.porRet;
    }
    public boolean isRegGasIr()
    /*---------------------------------------------------------------------------------------
    **  Valor de PARIVA.REGASIR.
    */
    {
        return this.regGasIr;
    }
    public boolean isRegGasIs()
    /*---------------------------------------------------------------------------------------
    **  Valor de PARIVA.REGASIS.
    */
    {
        return this.regGasIs;
    }
    public boolean isRegCob()
    /*-----------------------
    **  Valor de PARIVA.REGCOB.
    */
    {
        return this.regCob;
    }
    public boolean isRegPag()
    /*------------------------
    **  Valor de PARIVA.REGPAG.
    */
    {
        return this.regPag;
    }
    public boolean isRequiv()
    /*-------------------------------------------------------------------------------
    **  Indica si se aplicará el sistema de 'recargo de equivalencia' a los clientes.
    **
    **  @return TRUE, si se aplicará el sistema de 'recargo de equivalencia'.
    */
    {
        return this.requiv;
    }
    public boolean isErrNumR()
    /*-------------------------------------------------------------------------------------------------
    **  Valor de PARIVA.ERRNUMR.
    */
    {
        return this.errNumR;
    }
    public BigDecimal getDeductible()
    /*------------------------
    **  Percentage of VAT that can be deducted.
    **
    **  @return  VAT percentage.
    */
    {
        return this.deductible;
    }

    /** Whether all the received VAT is deductible: no deductible percent, or 100. */
    public boolean isFullyDeductible()
    {
        return (this.deductible == null) || (this.deductible.compareTo(Amounts.HUNDRED) == 0);
    }
    public XDate getLockDate()
    /*------------------------
    **  Fecha hasta la que los datos deben quedar bloqueados,
    **  o `null`, si no la hay.
    */
    {
        return this.lockDate;
    }
    public String getRepresentative()
    {
        return this.representative;
    }
    public int getRepPhone()
    {
        return this.repPhone;
    }
    public String getRepNif()
    {
        return this.repNif;
    }
    public XDate getRepPowerDate()
    {
        return this.repPowerDate;
    }
    public String getRepNotary()
    {
        return this.repNotary;
    }
    public void setRepresentative(final String representative)
    {
        this.representative = representative;
    }
    public void setRepPhone(final int repPhone)
    {
        this.repPhone = repPhone;
    }
    public void setRepNif(final String repNif)
    {
        this.repNif = repNif;
    }
    public void setRepPowerDate(final XDate repPowerDate)
    {
        this.repPowerDate = repPowerDate;
    }
    public void setRepNotary(final String repNotary)
    {
        this.repNotary = repNotary;
    }
    public String getL390Activity()
    {
        return this.l390Activity;
    }
    public String getL390Code()
    {
        return this.l390Code;
    }
    public String getL390Epigraph()
    {
        return this.l390Epigraph;
    }
    public void setL390Activity(final String activity)
    {
        this.l390Activity = activity;
    }
    public void setL390Code(final String code)
    {
        this.l390Code = code;
    }
    public void setL390Epigraph(final String epigraph)
    {
        this.l390Epigraph = epigraph;
    }
    public TaxRate getIvaType(final int index)
    /*-----------------------------------------------------------------------------
    **  Returns data for one of the available VAT types.
    **
    **  @param index  Index of the type (1..5).
    **  @return       Data for the specified type.
    */
    {
        // Rejects 0 too, since slot 0 is never filled.
        if ((index < 1) || (index > 5))
        {
            throw new IllegalArgumentException("Los tipos de IVA válidos son del 1 al 5.");
        }
        return this.ivaTypes[index];
    }
    public String getRectifMr()
    /*--------------------------------------------------------------------------------------
    **  Método para la emisión de facturas rectificativas.
    */
    {
        return this.rectifMr;
    }
    public String getIban()
    /*----------------------
    **  Devuelve el IBAN.
    **
    **  @return El número de cuenta en formato IBAN.
    */
    {
        return this.iban;
    }
    public String getBic()
    /*--------------------
    **  Devuelve el BIC.
    **
    **  @return El BIC.
    */
    {
        return this.bic;
    }
    public String getBankName()
    /*-------------------------
    **  Devuelve el nombre del banco.
    */
    {
        return this.bankName;
    }
    public String getBankAddress()
    /*----------------------------
    **  Devuelve el domicilio del banco.
    */
    {
        return this.bankAddress;
    }
    public String getBankCity()
    /*-------------------------
    **  Devuelve la ciudad del banco.
    */
    {
        return this.bankCity;
    }
    public String getBankCountry()
    /*----------------------------
    **  Devuelve el código de país del banco.
    */
    {
        return this.bankCountry;
    }
    public XDate computeDueDate(final XDate invoiceDate, final XDate limitDate)
    /*-------------------------------------------------------------------------
    **  Elige entre la fecha de la factura y la fecha límite teniendo en cuenta
    **  la fecha de bloqueo.
    **
    **  @param invoiceDate  Fecha de la factura.
    **  @param limitDate    Fecha límite.
    **  @return             La fecha elegida.
    */
    {
        // Uses the lock date read when this instance was built.
        return computeDueDateFrom(this.lockDate, invoiceDate, limitDate);
    }

    public static XDate computeDueDateFrom(final XDate lockDate, final XDate invoiceDate, XDate limitDate)
    /*-----------------------------------------------------------------------------------
    **  Devuelve la fecha límite si la de la factura no es anterior a ella, la fecha de
    **  bloqueo es anterior a la límite (o no existe) y el mes de la fecha límite no
    **  queda demasiado atrás; si no, devuelve la fecha de la factura.
    **
    **  @param lockDate     Fecha de bloqueo (puede ser `null`).
    **  @param invoiceDate  Fecha de la factura.
    **  @param limitDate    Fecha límite.
    */
    {
        // The limit date survives only if the invoice is not before it and the lock date, when
        // present, is strictly before it. A lock date equal to the limit falls back to the invoice
        // date. invoiceDate and limitDate must be non-null.
        if ((invoiceDate.compareTo(limitDate) >= 0) &&
            ((lockDate == null) || (lockDate.compareTo(limitDate) < 0)))
        {
            final int m = limitDate.getMes();
            int inicio = invoiceDate.getMes();
            // A limit in an earlier year shifts the invoice month by 12, so December against
            // January compares as 12 against 13.
            if (limitDate.getAnyo() < invoiceDate.getAnyo())
            {
                inicio += 12;
            }
            // Up to day 16 the limit may lie in the previous month; after that, only in the same
            // month. E.g. invoice 10 Feb with limit 20 Jan: 1 < 1 is false, so 20 Jan is kept.
            // Invoice 20 Feb with the same limit: 1 < 2, so 20 Feb is returned.
            if (invoiceDate.getDia() <= 16)
            {
                if (m < inicio - 1)
                {
                    limitDate = invoiceDate;
                }
            }
            else
            {
                if (m < inicio)
                {
                    limitDate = invoiceDate;
                }
            }
        }
        else
        {
            limitDate = invoiceDate;
        }
        return limitDate;
    }
    public static Integer findTaxConfig(final Procedure con)
    /*-----------------------------------------------------
    **  Finds the current tax configuration.
    **
    **  @param con  Connection to use.
    **  @return     The tax configuration, or `null` if none found.
    */
    {
        // Reads the current row on each call, apart from the taxConfigId held by any instance.
        return AccountingParams.queryRow(con).getInteger("TRIBCONFIG");
    }
    public boolean hasTaxConfig()
    /*-----------------------------
    **  Checks if a tax configuration is active.
    **
    **  @return TRUE, if there is an active tax configuration.
    */
    {
        return (this.taxConfigId != null);
    }
    public Integer getTaxConfig()
    /*-------------------------------------------------------------------------
    **  Devuelve el régimen tributario vigente, o null si no se usa ninguno.
    */
    {
        return this.taxConfigId;
    }
    public XDate getTaxDate()
    /*-------------------------------------------------------------------------
    **  Devuelve la fecha en que empezó la vigencia del régimen tributario.
    */
    {
        return this.taxDate;
    }
    public boolean isTaxDateNotAfter(final XDate date)
    /*-----------------------------------------------------------------------------------
    **  Indica si la fecha de inicio de vigencia del régimen tributario es igual o
    **  anterior a una fecha, o si no hay fecha de inicio de vigencia.
    **
    **  @param date  Fecha a comparar.
    ** @return       TRUE, si es igual o anterior.
    */
    {
        // With no start date, every date counts as covered.
        return ((this.taxDate == null) || (taxDate.compareTo(date) <= 0));
    }
    public boolean isVeriFactu()
    /*---------------------------------------------------------------------------------------------------
    **  Indica si la contabilidad de esta empresa está acogida al régimen tributario VERI*FACTU.
    **
    **  @return TRUE, si está acogida al régimen tributario VERI*FACTU.
    */
    {
        return isVeriFactuCode(this.taxConfigId);
    }
    public static boolean isVeriFactuCode(final Integer code)
    /*---------------------------------------------------------
    **  Indica si el código equivale a VERI*FACTU.
    **
    **  @param code  Código del régimen tributario.
    **  @return      TRUE, si el código equivale a VERI*FACTU.
    */
    {
        return (code != null) && (code.intValue() == 1);
    }
    public boolean isSii()
    /*---------------------------------------------------------------------------------------------------
    **  Indica si la contabilidad de esta empresa está acogida al régimen tributario SII.
    **
    **  @return TRUE, si está acogida al régimen tributario SII.
    */
    {
        return isSiiCode(this.taxConfigId);
    }
    public static boolean isSiiCode(final Integer code)
    /*---------------------------------------------------
    **  Indica si el código equivale a SII.
    **
    **  @param code  Código del régimen tributario.
    **  @return true si el código equivale a SII.
    */
    {
        // Code 4 also makes isTicketBaiCode true.
        return (code != null) && ((code.intValue() == 3) || (code.intValue() == 4));
    }
    public boolean isTicketBai()
    /*-----------------------------------------------------------------------------
    **  Indica si la contabilidad de esta empresa está acogida al régimen `TicketBAI`.
    **
    **  @return `TRUE`, si está acogida al régimen tributario TicketBAI.
    */
    {
        return isTicketBaiCode(this.taxConfigId);
    }
    public static boolean isTicketBaiCode(final Integer code)
    /*-------------------------------------------------------
    **  Indica si el código equivale a TicketBAI.
    **
    **  @param code  Código del régimen tributario.
    **  @return      TRUE, si el código equivale a TicketBAI.
    */
    {
        // Code 4 also makes isSiiCode true.
        return (code != null) && ((code.intValue() == 2) || (code.intValue() == 4));
    }
    /** Whether SII records are sent by the scheduled task without a manual selection. */
    public boolean isAutoSend()
    {
        return this.autoSend;
    }
    public String getQrCode()
    /*-----------------------
    **  Devuelve el código de comprobación para hacer el código QR.
    */
    {
        return this.qrCode;
    }
    public static ComboBox buildRegimeOptions()
    /*-----------------------------------------------------------
    **  Crea la lista de regímenes tributarios.
    **
    **  @return  The option list.
    */
    {
        ComboBox list = new ComboBox(false);
        // These values must stay in step with isVeriFactuCode, isTicketBaiCode and isSiiCode.
        list.addOption("VERI*FACTU", Integer.valueOf(1));
        list.addOption("TicketBAI", Integer.valueOf(2));
        list.addOption("SII", Integer.valueOf(3));
        list.addOption("SII y TicketBAI", Integer.valueOf(4));
        return list;
    }
    public static ComboBox buildRegimeList()
    /*-----------------------------------------------------------
    **  Crea la lista de regímenes tributarios con una opción vacía.
    */
    {
        final ComboBox list = new ComboBox();
        // The empty entry maps to null, which hasTaxConfig reports as no regime.
        list.addOption("", null);
        list.addOption("VERI*FACTU", Integer.valueOf(1));
        list.addOption("TicketBAI", Integer.valueOf(2));
        list.addOption("SII", Integer.valueOf(3));
        list.addOption("SII y TicketBAI", Integer.valueOf(4));
        return list;
    }
    public static String currentTimestamp()
    /*-------------------------------------------------------------------------
    **  Returns the current date and time.
    **
    **  @return The current date and time.
    */
    {
        // One clock reading feeds both the date and the time, so a call near midnight cannot pair
        // one day's date with the next day's time.
        final long ms = System.currentTimeMillis();
        final XDate date = new XDate(ms);
        final XTime time = new XTime(ms);
        return date.getYMD() + ' ' + time;
    }
}

//** END OF FILE ************************************************************************************
