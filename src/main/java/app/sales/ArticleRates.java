/*
 * Window for one article's special rates. It builds a master panel over the article and two detail
 * panels, one for prices per rate and one for discounts per rate, and its menu action offers a
 * rate update. The detail panels read fields of the master panel while they are built, and the
 * master's layout embeds the detail views. For that reason the master panel is created first and
 * laid out last. The update asks for a percentage and a date, then runs TARIFAS_ACTUALIZAR for the
 * loaded article.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;

public class ArticleRates extends BaseFrame {
    final String articleId;
    SpecialRatesPanel specialRates;
    PricesPanel priceRates;
    DiscountsPanel discounts;
    private RateUpdateDialog rateUpdate;

    public ArticleRates(AppContext2 context, AccountingParams params) {this(context, params, true);}
    /**
     * When b is false no panel is built, so the caller must run createPanels before the window is
     * used.
     */
    public ArticleRates(AppContext2 context, AccountingParams params, boolean b) {
        super(context);
        this.setResizable(true);
        this.setMaximizable(true);
        this.articleId = params.getCurrencySymbol();
        if (b) {
            this.createPanels();
        }
    }

    protected void createPanels() {
        this.specialRates = this.createSpecialRatesPanel();
        this.priceRates = this.createPricesPanel();
        this.discounts = new DiscountsPanel(this);
        this.specialRates.buildLayout();        
    }

    protected SpecialRatesPanel createSpecialRatesPanel() {
        return new SpecialRatesPanel(this, true); 
    }

    protected PricesPanel createPricesPanel() {
        return new PricesPanel(this, true); 
    }

    @Override
    public void showMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        if (this.specialRates.code.getObject() == null) return;
        if (this.rateUpdate == null)
            this.rateUpdate = new RateUpdateDialog(this);
        else
            this.rateUpdate.reset();
        this.rateUpdate.open();
        if (!this.rateUpdate.isAccepted()) return;
        // The procedure arguments are, in order, the article code, the increment percentage and
        // the date. The price table is reloaded before the commit.
        this.specialRates.runTask(() -> {
            System.out.println("Actualizando tarifas...");
            try (PreparedStatement stm = this.getConnection()
            .prepareStatement("CALL TARIFAS_ACTUALIZAR (?,?,?)")) {
                int i = 1;
                stm.setObject(i++, this.specialRates.code.getObject());
                stm.setObject(i++, this.rateUpdate.increment.getObject());
                stm.setObject(i++, this.rateUpdate.date.getObject());
                stm.executeUpdate();
                this.priceRates.getTable().reload();
                this.getConnection().commit();
            }
        });
    }


}
