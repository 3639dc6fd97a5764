/*
 * Shows the raw materials that make up an article, the ARTICDESGL rows keyed by ARTICULO and
 * MATPRIMA. build creates the article form on top and the breakdown panel below, and only then has
 * the top form create the content panel. loadCost calls the ARTICDESGL_CALCULAR procedure for the
 * article now in articleCode and puts the returned C.PCOSTE value into costField. A breakdown tree
 * frame is created on first use and reused, and checked exceptions are passed on unchanged through
 * sneakyThrow.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Window for raw materials in the article table.
 */

public class RawMaterialWindow extends BaseFrame {

    // ═══════════════════════════════════════════════════
    // Attributes
    // ═══════════════════════════════════════════════════

    ManagementParams data;
	ArticleForm topPanel;
	ArticleBreakdownPanel bottomPanel;

    protected TextField articleCode = new TextField(15);
    protected TextField articleName = new TextField(45);
	protected TextField quantityField = new DecimalField(6, false);
	protected TextField costField = new DecimalField(6, false);

    lib.util.ValueHolder detailsFirst = new lib.util.ValueHolder();
    lib.util.ValueHolder detailsSecond = new lib.util.ValueHolder();

    BreakdownTreeFrame detailWindow;

	
	// ═══════════════════════════════════════════════════
    // Constructors
    // ════════════════════════─══════════════════════════

    public RawMaterialWindow(AppContext2 sess, ManagementParams params) {
		this(sess, params, true);
	}

	
    /**
     * With build false, build is not called here, so topPanel and bottomPanel stay null until it
     * is.
     */
    protected RawMaterialWindow(AppContext2 sess, ManagementParams params, boolean build) {
		super(sess);
		this.data = params;
        if (build)
			build();
	}

	
	protected void build() {
		topPanel = createTopPanel();
		bottomPanel = createBottomPanel();
        // Runs only after both topPanel and bottomPanel have been assigned.
        topPanel.createContentPanel();
		setResizable(true);
	}

	
	protected ArticleForm createTopPanel() {
		return new ArticleForm(this);
	}
	

	protected ArticleBreakdownPanel createBottomPanel() {
		return new ArticleBreakdownPanel(this);
	}
	
	
    final void loadCost() {
        // Closing the statement through try-with-resources also closes its result set, even when a
        // read fails.
        try (PreparedStatement cs = getConnection().prepareStatement("CALL ARTICDESGL_CALCULAR ('SELECT',?)")) {
            cs.setObject(1, articleCode.getObject());
            ResultSet rs = cs.executeQuery();

            // Only the first returned row is read.
            rs.next();
            costField.setObject(rs.getBigDecimal("C.PCOSTE"));
		} catch (Throwable ex) {
            // Any failure, SQLException included, leaves as the original throwable, not wrapped.
            throw sneakyThrow(ex);
		}
	}

	
    private void openDetailWindow(String ic, String id)
            throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {

		// Created on the first call and kept in detailWindow, so later calls reload the same frame
		// with the new ic and id instead of opening another one.
		if (detailWindow == null)
            detailWindow = new BreakdownTreeFrame(this);
		detailWindow.load(ic, id);
		// A frame already on screen is only raised; a hidden one is shown.
		if (detailWindow.isVisible())
			detailWindow.toFront();
		else
			detailWindow.showWindow();
	}

	
	// ═══════════════════════════════════════════════════
    // Table descriptor
    // ════════════════════════─══════════════════════════

    public static TableDefinition createDescriptor(AppContext2 sess) {
        TableDefinition p = new TableDefinition(sess, "Materias primas", "ARTICDESGL", "ARTICULO,MATPRIMA", 1, true);
		
        p.addColumn("MATPRIMA", "Artículo", 15, "ARTICULO,MATPRIMA");
        // MATPRIMA is joined to ARTICULOS.CODIGO under alias A, which is why the name column is
        // A.NOMBRE.
        p.addJoin("MATPRIMA", "CODIGO", "ARTICULOS A");
        p.addColumn("A.NOMBRE", "Nombre", 45);
		return p;
	}	

    /**
     * T is inferred as RuntimeException at each call, so the compiler accepts a checked throwable.
     * The cast is erased, so the original object is thrown. Returning RuntimeException lets
     * callers write throw sneakyThrow(ex) so the branch is seen to end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
