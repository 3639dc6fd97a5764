package app.sales;

/**
 * An empty package-private class that declares no fields or methods.
 */
class ReservedSlotOne {

}
