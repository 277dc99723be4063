/*
 * A predicate that returns true for every integer, so it never rejects a value.
 */
package app.brisaria.android.common.design.components.list.items

private object EditableNumberAlwaysTrue : Function1<Int, Boolean> {
    override fun invoke(it: Int) = true
}
