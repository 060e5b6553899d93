/*
 * Defines a suspending value source with default combinators that share concurrent fetches, map
 * values, and fall back from one source to another. The interface defaults delegate to
 * Combinators, which wraps a source in a private decorator. Each decorator re-wraps itself when
 * combined further, so chains like share().map(...).orElse(...) compose. OrElse writes a fallback
 * value back into its first source through emit.
 */
package sdk.pendo.io.flow

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * A source of values that can be fetched, tested and emitted to.
 */
interface SuspendSource<Value> {
    /**
     * By default any non-null value passes, so a source that fetches null is treated as empty.
     */
    suspend fun test(value: Value?): Boolean = Combinators.test(this, value)
    suspend fun fetch(): Value?
    fun share(): SuspendSource<Value> = Combinators.share(this)
    fun <MappedValue> map(transform: (Value) -> MappedValue): SuspendSource<MappedValue> =
        Combinators.map(this, transform)
    fun orElse(b: SuspendSource<Value>): SuspendSource<Value> = Combinators.orElse(this, b)
    suspend fun emit(value: Value)

    /**
     * Default implementations used by every source.
     */
    object Combinators {
        fun <Value> share(source: SuspendSource<Value>): SuspendSource<Value> = ShareSource(source)
        suspend fun <Value> test(source: SuspendSource<Value>, value: Value?) = value != null
        fun <Value, MappedValue> map(
            source: SuspendSource<Value>,
            transform: (Value) -> MappedValue
        ): SuspendSource<MappedValue> = MapSource(source, transform)

        fun <Value> orElse(
            first: SuspendSource<Value>,
            second: SuspendSource<Value>
        ): SuspendSource<Value> = OrElse(first, second)

        private class ShareSource<Value>(private val source: SuspendSource<Value>) :
            SuspendSource<Value> {
            // Holds the fetch currently in flight so overlapping callers await one shared Deferred
            // instead of each calling the source.
            private var deferred: Deferred<Value?>? = null
            override suspend fun fetch(): Value? {
                // The first caller's coroutineScope waits for both the async fetch and the
                // clearing launch. Once that fetch finishes, deferred is null again, so a later
                // fetch hits the source afresh. A caller arriving mid-fetch finds deferred set and
                // returns at once to await it.
                val sharedDeferred = coroutineScope {
                    deferred ?: async { source.fetch() }.apply {
                        deferred = this
                        launch {
                            join()
                            deferred = null
                        }
                    }
                }
                return sharedDeferred.await()
            }

            // Sharing keeps the wrapped source's own acceptance rule.
            override suspend fun test(value: Value?): Boolean = source.test(value)
            override fun share(): SuspendSource<Value> = Combinators.share(this)
            override fun <MappedValue> map(transform: (Value) -> MappedValue): SuspendSource<MappedValue> =
                Combinators.map(this, transform)

            override fun orElse(b: SuspendSource<Value>): SuspendSource<Value> =
                Combinators.orElse(this, b)

            override suspend fun emit(value: Value) {
                source.emit(value)
            }
        }

        private class MapSource<Value, MappedValue>(
            private val source: SuspendSource<Value>,
            private val transform: (Value) -> MappedValue
        ) : SuspendSource<MappedValue> {
            /**
             * A null from the source short-circuits, so transform never sees null.
             */
            override suspend fun fetch(): MappedValue? = source.fetch()?.let { transform(it) }
            /**
             * Resolves to Combinators.test, so only non-null is checked; any custom test on the
             * wrapped source is not used.
             */
            override suspend fun test(value: MappedValue?): Boolean = test(this, value)
            override fun share(): SuspendSource<MappedValue> = share<MappedValue>(this)
            override fun <Mapped> map(transform: (MappedValue) -> Mapped): SuspendSource<Mapped> =
                map(this, transform)

            override fun orElse(b: SuspendSource<MappedValue>): SuspendSource<MappedValue> =
                orElse(this, b)

            /**
             * Mapped values cannot be turned back into the source's type, so emits are dropped.
             */
            override suspend fun emit(value: MappedValue) = Unit
        }

        private class OrElse<Value>(
            private val first: SuspendSource<Value>,
            private val second: SuspendSource<Value>
        ) : SuspendSource<Value> {

            /**
             * Example: first fetches null and second fetches 5. test(null) is false, so 5 is
             * emitted into first and returned. The second value is returned without being tested,
             * and null from second returns null with no emit.
             */
            override suspend fun fetch(): Value? {
                val one = first.fetch()
                if (test(one)) {
                    return one
                }
                val two = second.fetch()
                return two?.also {
                    first.emit(two)
                }
            }

            /**
             * Acceptance follows the first source's rule.
             */
            override suspend fun test(value: Value?): Boolean = first.test(value)
            override fun share(): SuspendSource<Value> = Combinators.share(this)
            override fun <MappedValue> map(transform: (Value) -> MappedValue): SuspendSource<MappedValue> =
                Combinators.map(this, transform)

            override fun orElse(b: SuspendSource<Value>): SuspendSource<Value> =
                Combinators.orElse(this, b)

            /**
             * Both emits run concurrently and the call returns only after both finish. A failure
             * in either cancels the other through the shared scope.
             */
            override suspend fun emit(value: Value) {
                coroutineScope {
                    joinAll(
                        async { first.emit(value) },
                        async { second.emit(value) }
                    )
                }
            }
        }
    }
}
