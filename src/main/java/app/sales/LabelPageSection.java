package app.sales;

import java.awt.Rectangle;

/***
 * Clase genérica para construir una página de etiquetas.
 */
public abstract class LabelPageSection extends ReportSection2 {

  final LabelPageLayout pageSpec;

  //**********************************************************************

  protected LabelPageSection(LabelPageLayout pageSpec,
                                               Rectangle               area) {
    super(area);
    this.pageSpec = pageSpec;
  }

  //**********************************************************************

  /**
   * Indica si el generador de etiquetas contiene más etiquetas
   * con información pendientes de imprimir.
   */
  protected abstract boolean hasMore();

  /**
   * Imprime una etiqueta utilizando la información del generador.
   * @param label Etiqueta a rellenar.
   */
  protected abstract void fillLabel(CellRow label);

  //**********************************************************************

  @Override
  public final ReportPage getPage(int pageIndex) {
    ReportPage page = newPage();

    /* Determinar inicio de la página. En la primera página se
      honran los espacios en blanco al inicio de la página. */
    int startAt = (pageIndex == 1 ? pageSpec.startOffset : 0);

    /* Imprimir etiquetas del generador. */
    int labelIndex;
    for (labelIndex = startAt;
         labelIndex < pageSpec.labelsPerPage && hasMore();
         labelIndex++) {
      // labelIndex fixes the label's position in the page grid, so skipped positions stay empty.
      CellRow label = new CellRow(page.getBounds(), pageSpec.columns,
                                                      pageSpec.rowsPerPage,
                                                      pageSpec.horizontalGap,
                                                      pageSpec.verticalGap,
                                                      labelIndex);
      page.add(label);

      fillLabel(label);
    }

    // Returns null when no label was placed. On page 1 this also happens when startOffset is not
    // below labelsPerPage.
    return (labelIndex == startAt ? null : page);
  }

}
