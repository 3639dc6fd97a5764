package app.sales;

import java.sql.SQLException;

/**
 * Ventana para administrar tipos de series de artículos, colores y tallas.
 */
public class SerialSettingsFrame extends BaseFrame {

  SerialTypeForm serialTypeForm;
  SizeForm2 sizeForm;
  ColorForm2 colorForm;
  
	/**
	 * The detail forms are created after serialTypeForm because their constructors use it as
	 * master. buildLayout embeds their panels, so it runs last.
	 */
	public SerialSettingsFrame(AppContext2 appContext) {
    super(appContext);
		setResizable(true);
    serialTypeForm = new SerialTypeForm(this);
    sizeForm = new SizeForm2(this);
    colorForm = new ColorForm2(this);
    serialTypeForm.open((RecordFilter) null);
    serialTypeForm.buildLayout();
	}
	

  /**
   * Crear selector de tipos de serie.
   */
  public static TableDefinition createSerialTypeSelector(AppContext2 appContext) {
  	TableDefinition r = new TableDefinition(appContext,
      	"Tipos de series de artículos", 
      	"ARTSERTIP", 2, 30);
    return r;
  }

  /**
   * Crear selector de tallas.
   */
  public static TableDefinition createSizeSelector(AppContext2 appContext) {
  	TableDefinition r = new TableDefinition(appContext,
      	"Tallas", 
      	"ARTTALLAS", "CODIGO", 1);
    r.addColumn("CODIGO", "Talla", 15, "SERTIP,CODIGO");
    return r;
  }

  /**
   * Crear selector de colores.
   */
  public static TableDefinition createColorSelector(AppContext2 appContext) {
  	TableDefinition r = new TableDefinition(appContext,
      	"Colores", 
      	"ARTCOLORES", "CODIGO", 1);
    r.addColumn("CODIGO", "Color", 15, "SERTIP,CODIGO");
    return r;
  }

  /**
   * Asegurar que el código no contiene los caracteres '-' y '*'.
   * @param form formulario al que se añade la validación.
   * @param codeField campo del código que se valida.
   */
  void forbidDashAndStar(FormBase form, TextField codeField) {
    // Null and empty codes pass, and only '-' and '*' are refused. Example: 'XL-2' fails and 'XL2'
    // passes.
    form.addValidator(codeField, () -> {
      try {
        String code = codeField.getString();
        if (code != null && (code.indexOf('-') >= 0 || code.indexOf('*') >= 0))
          throw new SQLException("No se permiten los caracteres guión y asterisco.");
      } catch (Throwable t) {
        throw sneakyThrow(t);
      }
    });
  }


  /** Relanza la excepción sin declararla. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
