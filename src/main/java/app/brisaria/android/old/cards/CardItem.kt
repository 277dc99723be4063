/*
 * Declares an empty open base type that card items can extend.
 */
package app.brisaria.android.old.cards

open class CardItem
