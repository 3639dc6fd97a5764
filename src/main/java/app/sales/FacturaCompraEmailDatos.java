/*
 * Package-private class that declares no fields, constructors or methods.
 */
package app.sales;

class FacturaCompraEmailDatos { 
}
