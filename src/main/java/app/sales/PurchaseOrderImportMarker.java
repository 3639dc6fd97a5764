package app.sales;

/**
 * Holds no members, so it carries no state or behaviour.
 */
class PurchaseOrderImportMarker {}
