/*
 * Declares an empty class whose only member is a no-argument constructor.
 */
package app.sales;

class EmptyPlaceholder {
	EmptyPlaceholder() {
	}
}
