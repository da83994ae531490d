/*
 * Checks the reactive library's Single, Observable and state-subject operators under Robolectric,
 * where work posted to the main looper runs only when a test idles it. Single chains are read with
 * blockingGet as a Kotlin Result, so failures are checked as values instead of caught. Main-thread
 * delivery is checked both before and after idling the looper. Streams moved to io threads are
 * awaited with a latch before their items are compared.
 */
package ru.rustore.sdk.reactive

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.rustore.sdk.reactive.core.CompositeException
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.observable.Observable
import ru.rustore.sdk.reactive.observable.map
import ru.rustore.sdk.reactive.observable.observeOn
import ru.rustore.sdk.reactive.observable.subscribe
import ru.rustore.sdk.reactive.observable.subscribeOn
import ru.rustore.sdk.reactive.observable.takeFirst
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.blockingGet
import ru.rustore.sdk.reactive.single.doOnError
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.onErrorReturn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn
import ru.rustore.sdk.reactive.subject.MutableStateSubject
import ru.rustore.sdk.reactive.subject.asSubject

@RunWith(RobolectricTestRunner::class)
class ReactiveTest {

    @Test
    fun singleChainCarriesErrorsAndRecovers() {
        val failing = Single.from { 2 }
            .subscribeOn(Dispatchers.io)
            .flatMap { n -> Single.from { n * 10 } }
            .map<Int, Int> { error("bad $it") }
        // Trace: 2 becomes 20 in flatMap, then map throws "bad 20"; blockingGet reports that as a
        // failed Result instead of throwing.
        assertEquals("bad 20", failing.blockingGet().exceptionOrNull()?.message)
        // onErrorReturn leaves failing itself still failing, which the doOnError check below
        // relies on to get "bad 20" as the cause.
        assertEquals(-1, failing.onErrorReturn { -1 }.blockingGet().getOrThrow())
        // A failing error handler wraps the original error.
        val wrapped = failing.doOnError { throw IllegalStateException("handler") }.blockingGet().exceptionOrNull()
        assertTrue(wrapped is CompositeException && wrapped.cause?.message == "bad 20")
    }

    @Test
    fun observeOnMainDeliversOnlyAfterLooperRunsAndNotAfterDispose() {
        val got = mutableListOf<String>()
        Single.from { "a" }.observeOn(Dispatchers.main).subscribe(onSuccess = { got += it })
        // "b" is disposed while its value still waits on the main looper, so it must be dropped
        // when the looper runs.
        Single.from { "b" }.observeOn(Dispatchers.main).subscribe(onSuccess = { got += it }).dispose()
        assertTrue(got.isEmpty())
        // The deliveries posted to the main looper run only during this idle, which is why got was
        // still empty just before.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a"), got)
    }

    @Test
    fun stateSubjectReplaysCurrentValueAndStopsAfterDispose() {
        val state = MutableStateSubject(1)
        val seen = mutableListOf<Int>()
        // observe() hands over the current value 1 at once, so seen starts with 2; setting 2 adds
        // 4, and the 3 set after dispose never arrives.
        val subscription = state.asSubject().observe().map { it * 2 }.subscribe { seen += it }
        state.value = 2
        subscription.dispose()
        state.value = 3
        assertEquals(listOf(2, 4), seen)
        assertEquals(3, state.asSubject().value)
    }

    @Test
    fun takeFirstEndsTheStreamAndObserveOnKeepsOrder() {
        var disposedUpstream = false
        val source = Observable.create<Int> { emitter ->
            var i = 0
            // The loop ends only once the emitter is disposed; takeFirst disposes it right after
            // 0, so the block stops after one item.
            while (!emitter.isDisposed && i < 1000) emitter.onNext(i++)
            disposedUpstream = emitter.isDisposed
        }
        val first = mutableListOf<Int>()
        var completed = false
        // Without subscribeOn the create block runs on this thread inside subscribe, so the checks
        // can follow at once.
        source.takeFirst().subscribe(onComplete = { completed = true }) { first += it }
        assertEquals(listOf(0), first)
        assertTrue(completed && disposedUpstream)

        // Items are added on an io thread, hence the synchronized list; the latch bounds the wait
        // at 5 s.
        val all = java.util.Collections.synchronizedList(mutableListOf<Int>())
        val done = java.util.concurrent.CountDownLatch(1)
        Observable.create<Int> { e -> (1..50).forEach(e::onNext); e.onComplete() }
            .subscribeOn(Dispatchers.io)
            .observeOn(Dispatchers.io)
            .subscribe(onComplete = { done.countDown() }) { all += it }
        assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS))
        // The exact sequence 1..50 is expected because observeOn must keep emission order across
        // the hop between io threads.
        assertEquals((1..50).toList(), all)
    }
}
