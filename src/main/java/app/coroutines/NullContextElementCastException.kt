/*
 * A ClassCastException whose fixed message reports casting null to CoroutineContext.Element.
 */
package app.coroutines

class NullContextElementCastException : ClassCastException("null cannot be cast to non-null type kotlin.coroutines.CoroutineContext.Element")
