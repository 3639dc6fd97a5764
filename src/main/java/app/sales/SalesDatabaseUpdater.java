package app.sales;

/**
 * Actualizaciones de la base de datos del módulo de ventas
 */
public class SalesDatabaseUpdater extends DatabaseUpgrade869 {

	public SalesDatabaseUpdater(AppContext2 context) {
		super(context);
	}

	@Override
	protected DatabaseInstaller createMenuCatalog() {
		return new DefaultInstaller();
	}

	/** Registra las tareas a realizar en cada actualización */
	@Override
	protected void registerSteps() {
		// Parent steps are registered first, so they come before this one.
		super.registerSteps();
		register("7.3.7", new PriceMenuPermissionUpdate());
	}
}
