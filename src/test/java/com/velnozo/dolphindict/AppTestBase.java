/*
 * Before each test, points the app at a fresh ApiStubServer through a system property, drops the
 * LiteOrm store cached by an earlier test and opens one for this test's application, and empties
 * every cached Paper book. waitFor and await let the test thread wait on replies from io threads
 * by idling the main looper in a polling loop.
 */
package com.velnozo.dolphindict;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.velnozo.dolphindict.stub.ApiStubServer;
import com.velnozo.ttodo.model.LiteOrmFactory;
import io.paperdb.Book;
import io.paperdb.Paper;
import io.reactivex.Observable;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up of the Robolectric tests: a fresh API stand-in on this machine and a word store
 * in this test's own app, as MApplication opens it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startApi() throws Exception {
        // ServicesTest sets this property to an unreachable address, so each test must set it
        // afresh.
        System.setProperty("dolphindict.api", ApiStubServer.start());
        // LiteOrmFactory keeps the first store it builds; each test has a new app and data dir.
        Field store = LiteOrmFactory.class.getDeclaredField("liteOrm");
        store.setAccessible(true);
        store.set(null, null);
        LiteOrmFactory.INSTANCE.getOrCreateLiteOrm(RuntimeEnvironment.getApplication());
        // Paper caches its books, each bound to the first test's data dir: empty them instead.
        Field books = Paper.class.getDeclaredField("mBookMap");
        books.setAccessible(true);
        for (Object book : ((Map<?, ?>) books.get(null)).values()) ((Book) book).destroy();
    }

    /** Runs the main looper until done holds: replies come from io threads. Fails after 10 s. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling delivers callbacks posted to the main thread, and the sleep gives the io
            // threads time between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The first value of o, the main looper running until it comes; fails on an error. */
    @SuppressWarnings("unchecked")
    protected static <T> T await(Observable<T> o) throws InterruptedException {
        Object[] r = {null};
        // An error lands in the same slot and is told apart by its type; a stream that completes
        // with no value leaves the slot null, so waitFor times out.
        o.subscribe(v -> r[0] = v, e -> r[0] = e);
        waitFor(() -> r[0] != null);
        if (r[0] instanceof Throwable) throw new AssertionError(r[0]);
        return (T) r[0];
    }
}
