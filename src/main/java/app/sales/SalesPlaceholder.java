package app.sales;

/**
 * Empty class, with no fields or methods.
 */
class SalesPlaceholder {

} // place holder
