/*
 * Decides how article variants are laid out from the size and color codes defined for the series
 * type held in seriesField. load reads that type and caches its ARTTALLAS and ARTCOLORES codes per
 * type on first request. It then picks a size-only, color-only or combined form according to which
 * lists are non-empty, and resets and opens it. A type with neither list raises SQLException.
 * variantCount and layoutAt delegate to the form for the current type, so they need load to have
 * run for that type. Each form kind is created once per selector and reused across types.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages size and color selection for article variants.
 */
public class SizeColorSelector {

    /**
     * Held weakly so the selector does not keep the session reachable; each query fetches it again
     * through get.
     */
    WeakReference sessionRef;
    ManagementParams context;
    lib.util.FieldValue itemField;
    lib.util.FieldValue seriesField;
    lib.util.FieldValue extraFieldA;
    lib.util.FieldValue extraFieldB;
    boolean editable;
    private boolean loaded;
    /**
     * Both maps are keyed by series type and hold ArrayLists of code strings. ensureLoaded puts a
     * type into both together, so a key present in one is present in the other.
     */
    Map sizesByKey = new HashMap();
    Map colorsByKey = new HashMap();
    private SizeForm sizeOnlyStrategy;
    private ColorForm colorOnlyStrategy;
    private SizeColorForm bothStrategy;

    /**
     * Creates the selector without the extra fields.
     */
    public SizeColorSelector(
            AppContext2 session,
            ManagementParams context,
            boolean editable,
            lib.util.FieldValue fieldA,
            lib.util.FieldValue fieldB) {
        this(session, context, editable, fieldA, fieldB, null, null);
    }

    /**
     * Creates the selector with the extra fields.
     */
    public SizeColorSelector(
            AppContext2 session,
            ManagementParams context,
            boolean editable,
            lib.util.FieldValue fieldA,
            lib.util.FieldValue fieldB,
            lib.util.FieldValue fieldC,
            lib.util.FieldValue fieldD) {
        this.sessionRef = new WeakReference(session);
        this.context = context;
        this.editable = editable;
        this.itemField = fieldA;
        this.seriesField = fieldB;
        this.extraFieldA = fieldC;
        this.extraFieldB = fieldD;
    }

    public void load() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
        // Cleared first, so a load that throws leaves isLoaded false.
        this.loaded = false;
        Integer series = (Integer)this.seriesField.getObject();
        ensureLoaded(series);
        VariantForm strategy = strategyFor(series);
        if (strategy == null) {
            throw new SQLException("No se han definido tallas y colores en el tipo de serie " + series + ".");
        }
        strategy.reset();
        strategy.open();
        // True only when the opened form reports values.
        this.loaded = strategy.hasValues();
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Requires load to have cached the lists of the type now in seriesField and to have found a
     * form for it.
     */
    public int variantCount() {
        return strategyFor((Integer)this.seriesField.getObject()).count();
    }

    public DataRow layoutAt(int index) {
        return strategyFor((Integer)this.seriesField.getObject()).combinationAt(index);
    }

    /**
     * Picks the form by which of sizes and colors the series defines;
     * null when it defines neither.
     */
    private VariantForm strategyFor(Integer series) {
        // Example: sizes [38, 40] with no colors gives the size-only form; no sizes with colors
        // [RED] gives the color-only form; both non-empty gives the combined form.
        if (((ArrayList)this.sizesByKey.get(series)).isEmpty()) {
            if (((ArrayList)this.colorsByKey.get(series)).isEmpty()) {
                return null;
            }
            if (this.colorOnlyStrategy == null) {
                this.colorOnlyStrategy = new ColorForm(this);
            }
            return this.colorOnlyStrategy;
        }
        if (((ArrayList)this.colorsByKey.get(series)).isEmpty()) {
            if (this.sizeOnlyStrategy == null) {
                this.sizeOnlyStrategy = new SizeForm(this);
            }
            return this.sizeOnlyStrategy;
        }
        if (this.bothStrategy == null) {
            this.bothStrategy = new SizeColorForm(this);
        }
        return this.bothStrategy;
    }

    private void ensureLoaded(Integer type)
            throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        // A cached type returns at once, so each type is queried only once per selector.
        boolean hasSizes = this.sizesByKey.containsKey(type);
        assert hasSizes == this.colorsByKey.containsKey(type);
        if (hasSizes) {
            return;
        }
        ArrayList sizes = new ArrayList();
        ArrayList colors = new ArrayList();
        ((AppContext2)this.sessionRef.get()).execute(() -> {
            queryCodes("ARTTALLAS", type, sizes);
            queryCodes("ARTCOLORES", type, colors);
        });
        this.sizesByKey.put(type, sizes);
        this.colorsByKey.put(type, colors);
    }

    private void queryCodes(String table, Integer type, ArrayList target) {
        // The table name is concatenated and receives only the two constants passed above, while
        // the type goes in as a bound parameter; codes are appended in the order the query returns
        // them.
        try (PreparedStatement statement = ((AppContext2)this.sessionRef.get()).getConnection().prepareStatement("SELECT CODIGO FROM " + table + " " +
                "ORDER BY SERTIP,CODIGO INDEX SERTIP=?")) {
            statement.setObject(1, type);
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                target.add(resultSet.getString(1));
            }
        } catch (Throwable ex) {
            // queryCodes declares no checked exceptions, so failures leave it unchecked and
            // unwrapped.
            throw sneakyThrow(ex);
        }
    }

    /**
     * T is inferred as RuntimeException, and the erased cast throws the original throwable as is.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
