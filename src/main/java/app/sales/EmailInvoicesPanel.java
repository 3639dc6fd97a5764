/*
 * Lists the sales invoices waiting to be emailed and lets the user pick some, attach files and
 * choose digital signing. It then sends them through the VenFacPrn report with a mail destination.
 * The grid shows only non-draft invoices whose client has FACMAIL set, with a computed total for
 * each. Attached files are kept in an ordered set mirrored by rows in the attachments tab. confirm
 * builds the confirmation question and accept packs invoice keys, attachments and signing data
 * into the report parameters. refreshSelection reloads the grid whenever the window is activated.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.Codec;
import lib.util.XArray;

class EmailInvoicesPanel extends BaseDialog {

    final EmailInvoicesWindow owner;
    private CheckBox signDocsOption;
    private CheckBox visibleSignOption;
    private CobrosTable invoiceGrid;
    private TabbedPane tabs;
    private JPanel attachmentsPanel;
    /**
     * Keeps insertion order and refuses duplicates; its size is the count shown in the attachments
     * tab title.
     */
    private LinkedHashSet attachedFiles;


    EmailInvoicesPanel (EmailInvoicesWindow owner) {
        super(owner);
        signDocsOption = new CheckBox("Enviar facturas con firma digital");
        visibleSignOption = new CheckBox("Firma visible al pie del documento");
        tabs = new TabbedPane();
        attachmentsPanel = new JPanel();
        attachedFiles = new LinkedHashSet();

        this.owner = owner;
        setResizable (true);
        setMaximizable(true);

        initSignatureOptions();
        initInvoiceGrid();
        addInternalFrameListener (new EmailPanelActivationListener(this, owner));
        buildLayout();
    }


    private void initSignatureOptions () {
        DigitalSigner signer = getContext().getSigner();
        // Signing can only be turned on when the context has a signer.
        signDocsOption.setEnabled(signer != null);
        signDocsOption.addChangeListener (event -> {
            boolean enabled = signDocsOption.isSelected();
            visibleSignOption.setEnabled (enabled);
            // La firma visible sólo se marca si la firma digital está activada
            // y el firmante la tiene indicada.
            if (signer != null) visibleSignOption.setSelected (enabled && signer.isVisibleSignature());
        });
        // Signing starts checked exactly when a signer exists.
        setDefault(signDocsOption, signer != null);
    }


    private void initInvoiceGrid () {
        // ANYO, SERIE and NUMERO identify an invoice; they also serve as the join key for IVAREP
        // and as the key passed on from a row.
        final String primaryKey = "ANYO,SERIE,NUMERO";
        final String tableKey = "IMPRIMIR," + primaryKey;

        invoiceGrid = new CobrosTable (9, getConnection(),
            "VENFACTURAS", primaryKey, 1, true);

        invFr: {   //  Crea el grid de facturas con su encabezado

            invoiceGrid.addColumn("ANYO", "Año", 4,
                tableKey);

            invoiceGrid.addColumn("SERIE", "S", 2,
                tableKey);

            invoiceGrid.addColumn("NUMERO", "Nº", 6,
                tableKey);

            invoiceGrid.addColumn ("FECHA", "Fecha");

            invoiceGrid.addColumn("CLIENTE", "", owner.settings.getLevelLimit());
            invoiceGrid.addJoin ("CLIENTE", "CODIGO", "CLIENTES C");
            invoiceGrid.addJoin ("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
            invoiceGrid.addColumn("X.NOMBREF", "Cliente", 30);

            // IVAREP holds the amounts: base, expenses and, for each of rates 1 to 5, taxable
            // base, VAT and surcharge. They are loaded as hidden columns so the total can use
            // them.
            invoiceGrid.addJoin (primaryKey, primaryKey, "IVAREP I");
            invoiceGrid.addHiddenColumn ("I.BASEEX");
            invoiceGrid.addHiddenColumn ("I.GASTOSF");
            for (int numTaxRate = 1; numTaxRate <= 5; numTaxRate++) {
                invoiceGrid.addHiddenColumn ("I.IVABIM" + numTaxRate);  // Base imponible
                invoiceGrid.addHiddenColumn ("I.IVAIMP" + numTaxRate);  // Cuota de IVA
                invoiceGrid.addHiddenColumn ("I.RECIMP" + numTaxRate);  // Cuota de recargo
            }
            // Total is BASEEX plus GASTOSF plus, for each of the five rates, base plus VAT plus
            // surcharge. For example, expenses 10 and rate 1 with base 100 and VAT 21, all else
            // zero, give 131.
            invoiceGrid.addComputedColumn("Total factura", 9, 2, (DataRow record) -> {
                BigDecimal total = record.getDecimal("I.BASEEX")
                    .add(record.getDecimal("I.GASTOSF"));
                for (int numTaxRate2 = 1; numTaxRate2 <= 5; numTaxRate2++) {
                    total = total.add(record.getDecimal("I.IVABIM" + numTaxRate2))
                        .add(record.getDecimal("I.IVAIMP" + numTaxRate2))
                        .add(record.getDecimal("I.RECIMP" + numTaxRate2));
                }
                return total;
            });

            invoiceGrid.addJoin ("C.MONEDA", "CODIGO", "MONEDAS M");
            invoiceGrid.addColumn("M.SIMBOLO", "", 3);

            // The draft check takes two arguments, which the setParameter calls below fill after
            // build, in the same order.
            invoiceGrid.addJoin (
                "FACTURA_BORRADOR (ANYO,SERIE,NUMERO,?,?)");
            // Only invoices whose client has FACMAIL set and that are not drafts are listed.
            invoiceGrid.setFilter (
                "C.FACMAIL<>NULL AND NOT FACTURA_BORRADOR");
            invoiceGrid.build();
            int argIdx = 1;
            VatConfig ivaParams = owner.settings.getIvaParams();
            invoiceGrid.setParameter (argIdx++, ivaParams.getTaxConfig());
            invoiceGrid.setParameter (argIdx++, ivaParams.getTaxDate());

        } // invFr

    } // initInvoiceGrid


    final void refreshSelection () {

        // Nothing is reloaded while the accounting settings still need setup.
        if (! owner.settings.needsSetup()) {
            DataRow firstRow = invoiceGrid.getCurrentRow();
            // Carries the current row's key with IMPRIMIR set to true into the reload. With no
            // current row, only IMPRIMIR is set.
            final DataRow previousSelection =
                new DataRow("IMPRIMIR", "ANYO", "SERIE", "NUMERO");
            if (firstRow != null) {
                previousSelection.copyFrom(firstRow);
            }
            previousSelection.set("IMPRIMIR", true);
            // The reload is deferred to the event queue instead of running inside the activation
            // callback.
            EventQueue.invokeLater(() ->
                invoiceGrid.reload(previousSelection, true));
        }
    } // refreshSelection


    // Compone la ventana: opciones de firma y botón de adjuntar arriba,
    // pestañas de facturas y ficheros adjuntos en el centro y una ayuda al pie
    private void buildLayout () {
        final ToolButton2 attachButton =
            new ToolButton2("Adjuntar fichero");
        attachButton.addActionListener(event -> {
            attachFile();
        });

        FormPanel form = new FormPanel();
        form.setBorder(new EmptyBorder(4, 4, 4, 4));
        form.addRow(signDocsOption);
        form.append("", visibleSignOption);

        JPanel topPanel = new JPanel (new BorderLayout());
        // The signing options are shown only when a signer exists; the attach button is always
        // shown.
        if (getContext().getSigner() != null)
            topPanel.add(form, "West");
        topPanel.add(attachButton, "East");

        tabs.addTab ("Facturas pendientes de envíar", invoiceGrid);
        attachmentsPanel.setLayout(new BoxLayout(attachmentsPanel, BoxLayout.Y_AXIS));
        attachmentsPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(attachmentsPanel, "North");
        ScrollArea scrollPane = new ScrollArea(panel);
        scrollPane.setBorder (null);
        // The attachments tab must stay at index 1, because addAttachment uses that index to
        // update its title.
        tabs.addTab("Ficheros adjuntos: 0", scrollPane);

        FormPanel hint = new FormPanel();
        hint.addRow("");
        hint.append("Pulse ");
        hint.append(Icons.ACCEPT);
        hint.append(" para enviar por e-mail estas facturas.");

        getContentPane().add(topPanel, "North");
        getContentPane().add(tabs, "Center");
        getContentPane().add(hint, "South");

    } // buildLayout


    @Override
    public void showMenu () {
        final String consult = "Consultar factura";
        final String selectAll = "Seleccionar todas las facturas";
        // The menu is built once and kept on the owner, so later calls reuse it.
        if (owner.menu == null) {
            owner.menu = new PopupMenu(getContext(), "Menú");
            owner.menu.addItem (consult);
            owner.menu.addItem (selectAll);
        }

        Object option = owner.menu.choose();

        if (consult.equals(option)) { //   Consulta factura
            DataRow invoice = invoiceGrid.getCurrentRow ();
            if (invoice != null) {
                // Opens the invoice form with only the current row's key.
                DataRow params = new DataRow("ANYO", "SERIE", "NUMERO");
                params.copyFrom(invoice);
                getContext().openForm("VENFACTURAS", params);
            }
        } else if (selectAll.equals(option)) {
            invoiceGrid.selectAll();
        }

    } // handleMenuAction


    private void attachFile () {
        FileChooser fc = new FileChooser();
        // Nothing is attached when choose returns false.
        if (fc.choose (this))
            addAttachment (fc.getFile());
    } // attachFile


    private void addAttachment (File file) {

        // No se puede insertar el mismo fichero varias veces en la lista de
        // ficheros.
        if (! attachedFiles.add(file)) return;

        // Each file gets a row with a remove button and its name. The tab title shows the count,
        // for example "Ficheros adjuntos: 2" after a second file.
        ToolButton2 button = new ToolButton2 (Icons.REMOVE);
        button.setMargin (new Insets(0, 1, 0, 1));
        JPanel filePanel = new JPanel (new FlowLayout (FlowLayout.LEFT, 1, 1));
        filePanel.add (button);
        filePanel.add(new JLabel(" : "));
        filePanel.add (new JLabel(file.getName()));
        attachmentsPanel.add (filePanel);
        attachmentsPanel.revalidate();
        tabs.setTitleAt (1,
            "Ficheros adjuntos: " + attachedFiles.size());
        tabs.setSelectedIndex (1);

        // Removing a file drops both the set entry and the row and then recounts, so the set and
        // the panel stay in step.
        button.addActionListener(event -> {
            attachedFiles.remove (file);
            attachmentsPanel.remove (filePanel);
            attachmentsPanel.revalidate();
            tabs.setTitleAt (1,
                "Ficheros adjuntos: " + attachedFiles.size());
        });

    } // addAttachment


    @Override
    public boolean confirm () {
        // Refuses to go on while the settings still need setup.
        if (owner.settings.needsSetup()) return false;

        final StringBuilder sb = new StringBuilder();
        sb.append ("¿Desea enviar por e-mail ");
        sb.append(invoiceGrid.hasSelection() ?
            "las facturas seleccionadas" :
            "todas las facturas pendientes");
        sb.append (signDocsOption.isSelected() ? " con " : " sin ");
        sb.append("firma digital?");
        sb.append ("\n\nNº de facturas: ");
        // Counts the selected rows if any are selected, otherwise every row in the grid; for
        // example, 3 selected out of 20 shows 3.
        sb.append (invoiceGrid.hasSelection() ?
            invoiceGrid.getSelectedRows().size() : invoiceGrid.getRowCount());

        return Dialogs.confirm (this, owner.getTitle(), sb.toString(),
        "Sí", "No", Dialogs.QUESTION);
    } // confirmSend


    @Override
    public void accept ()
    throws EOFException, FileNotFoundException, InterruptedIOException,
    SocketException, SQLException {

        final ArrayList selectedInvoices = invoiceGrid.getSelectedRows();
        XArray invoiceKeys = null;
        byte[] keyStoreFile = null;
        byte[] password = null;

        // Signing data is read only when signing is chosen; otherwise the keystore and password
        // parameters stay null.
        if (signDocsOption.isSelected()) {
            DigitalSigner signer = getContext().getSigner();
            signer.setVisibleSignature (visibleSignOption.isSelected());
            keyStoreFile = signer.getKeyStore();
            password = Codec.toBytes (signer.getPassword());
            // An invalid signer stops the send before any report runs.
            if (! signer.isValid()) return;
        }

        // With no selection invoiceKeys stays null; in that case the confirmation asked about all
        // pending invoices.
        if (! selectedInvoices.isEmpty()) {
            invoiceKeys = new XArray (selectedInvoices.size());
            for (Iterator iter = selectedInvoices.iterator(); iter.hasNext();) {
                DataRow row = (DataRow) iter.next();
                // Each key is a three-element array: year, series and number.
                XArray invoiceKey = new XArray(3);
                invoiceKeys.add (invoiceKey);
                invoiceKey.add (row.getValue ("ANYO"));
                invoiceKey.add (row.getValue ("SERIE"));
                invoiceKey.add (row.getValue ("NUMERO"));
            }
        }

        DataRow params = new DataRow(
            "PENDIENTES", "FACMAIL", "VENFACTURAS", "ADJUNTOS", "KEYSTORE", "PASSWD");
        params.set("PENDIENTES", Boolean.TRUE);
        params.set("FACMAIL", Boolean.TRUE);
        params.set("VENFACTURAS", invoiceKeys);
        params.set("ADJUNTOS", new XArray (attachedFiles));
        params.set("KEYSTORE", keyStoreFile);
        params.set("PASSWD", password);

        // The VenFacPrn report runs with these parameters and the Mail destination.
        ReportJob report = getContext().getReport("VenFacPrn");
        report.setDestination("Mail");
        report.execute(params);
    } // execute


} // EmailInvoicesPanel
