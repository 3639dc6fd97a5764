package app.sales;

/**
 * What a list form tells of the changes of its data; the invoice window's list has none.
 */
interface DataListener {
}
