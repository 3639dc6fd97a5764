/*
 * Parameter dialog for the annual VAT evolution chart. Its controls are bound to named parameters,
 * and a type combo chooses between codes R and S. A card panel shows the owner's series filter for
 * the chosen type. Changing the type swaps the visible card and rewrites the title, and refresh
 * updates both series filters after the frame's own refresh.
 */
package app.sales;

import java.awt.CardLayout;
import java.awt.Color;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import lib.util.ValueSource;

class IvaEvolutionPanel extends ReportFrame {
	
	/**
	 * Cards are keyed "R" and "S", the same values as the type options, so the combo value can be
	 * passed straight to layout.show.
	 */
	private final JPanel cardPanel = new JPanel(new CardLayout());
	private final LookupField year = new LookupField(4, false);
	private final ComboBox type = new ComboBox(false);
	private final TextField title = new TextField(40);
	private final CheckBox includeVat = new CheckBox("IVA incluido");
	private final CheckBox compareWithPrevious = new CheckBox("Comparar con el ejercicio anterior");
	private final ColorField currentColor = new ColorField();
	private final ColorField previousColor = new ColorField();
	final IvaEvolutionReport owner;
	
	public IvaEvolutionPanel(IvaEvolutionReport report) {
		super(report);
		owner = report;
		setResizable(true);
		initTypeChoices();
		buildParams();
		buildLayout();
	}

	private void initTypeChoices() {
		// Clearing first leaves exactly the two options below.
		type.clear();
		type.addOption("Repercutido", "R");
		type.addOption("Soportado", "S");
		type.addChangeListener((ChangeListener) event -> {
			CardLayout layout = (CardLayout)cardPanel.getLayout();
			String code = (String)type.getObject();
			layout.show(cardPanel, code);
			// Any title the user typed is overwritten each time the type changes.
			title.setText(titleFor(code));
		});
	}
	
	/**
	 * Only "R" and "S" are valid; any other code throws AssertionError, so a new type option also
	 * needs a case here and a card in cardPanel.
	 */
	private String titleFor(String code) {
		switch (code) {
		case "R":
			return "IVA repercutido - Evolución anual";
		case "S":
			return "IVA soportado - Evolución anual";
		default:
			throw new AssertionError();
		}
	}
	
	private String currentTitle() {
		return titleFor((String)type.getObject());
	}
	
	private void buildParams() {
		DataRow data = getParams();
        data.bind("ANYO", year);
        data.bind("TIPOIVA", type);
        data.bind("IVAINCL", includeVat);
        data.bind("ANTERIOR", compareWithPrevious);
        data.bind("COLORSAL", currentColor);
        data.bind("COLORANT", previousColor);
        data.bind("TITULO", title);		
        setDefault(year, Integer.valueOf(owner.context.getDaysSinceOpening()));
        // Colours are held as packed RGB integers from Color.getRGB, e.g. 191,223,255 for the
        // current year's bars.
        setDefault(currentColor, Integer.valueOf(new Color(191, 223, 255).getRGB()));
        setDefault(previousColor, Integer.valueOf(new Color(255, 223, 191).getRGB()));
        // The title default is a method reference, so it is computed from the type selected at the
        // moment the default applies, not fixed at construction.
        setDefault(title, (ValueSource) this::currentTitle);
        remember(currentColor);
        remember(previousColor);
	}
	
    private void buildLayout() {
		FormPanel p1 = new FormPanel();
		p1.setBorder(new PanelBorder());
		p1.addRow("A\u00f1o:", year);
		p1.append("  Color:", currentColor);
		p1.append("  Anterior:", previousColor);
		p1.addGap(4);
		p1.addRow("Tipo IVA:", type);
		p1.addGap(4);
		p1.addRow("", includeVat);
		p1.addRow("", compareWithPrevious);
		p1.addGap(4);
		p1.addRow("T\u00edtulo:", title);
		// These filter panels belong to the owner, whose fillRows reads the selection of the one
		// that matches TIPOIVA.
		cardPanel.add(owner.ivaRepercutidoSeries, "R");
		cardPanel.add(owner.ivaSoportadoSeries, "S");

		getContentPane().add(p1, "North");
		getContentPane().add(cardPanel, "Center");
		getContentPane().add(owner.createPanel(true), "South");
    }
    
    @Override
    public void refresh() throws ValidationException,
    		EOFException, FileNotFoundException,
    		InterruptedIOException, SocketException
    {
    		// The frame's own refresh runs first, then both filters are refreshed, including the
    		// hidden card.
    		super.refresh();
    		owner.ivaRepercutidoSeries.refresh();
    		owner.ivaSoportadoSeries.refresh();
    }

}
