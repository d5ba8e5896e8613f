/*
 * Unit checks for RPPC header padding and frame parsing, ClassLoaderUtils URL building,
 * BlockingThreadPoolExecutor rejection paths, ExpirationHandler key replacement and PeriodFilter
 * cleanup. Each test builds its own objects. The pool test swaps a private static field by
 * reflection and restores it in a finally block. The filter test replaces the filter's timer and
 * reads its timer and filterMap fields directly from this package.
 */
package com.zendanix.messaging.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.messaging.protocol.rppc.CTOHeader;
import com.zendanix.messaging.protocol.rppc.MEOHeader;
import com.zendanix.messaging.protocol.rppc.RPPCConstants;
import com.zendanix.messaging.protocol.rppc.RPPCException;
import com.zendanix.messaging.protocol.rppc.RPPCMessage;
import com.zendanix.messaging.service.impl.MessageContextImpl;
import com.zendanix.messaging.service.impl.MessageEnvelope;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/** The RPPC header and frame rules and the util helpers (pool, expiration, filter, class path). */
public class UtilAndRppcTest {
	/**
	 * Seven bytes, not a multiple of four, so the headers that take it must add padding after it.
	 */
	private static final byte[] ODD = "ABCDEFG".getBytes(StandardCharsets.ISO_8859_1);

	@Test
	public void ctoAndMeoDataIsFollowedByPaddingToAFourByteHeader() {
		CTOHeader cto = new CTOHeader();
		cto.setData(ODD);
		assertEquals(16, cto.getHeaderLength());
		// Only the first seven bytes are compared, so whatever padding getData returns after the
		// data is not checked.
		assertArrayEquals(ODD, Arrays.copyOf(cto.getData(), ODD.length));
		MEOHeader meo = new MEOHeader();
		meo.setData(ODD);
		assertEquals(16, meo.getHeaderLength());
		assertArrayEquals(ODD, Arrays.copyOf(meo.getData(), ODD.length));
	}

	/** A frame whose last header is one this library does not know, declared zero bytes long. */
	@Test(timeout = 5000)
	public void headerOfLengthZeroIsRejected() throws Exception {
		RPPCMessage message = new RPPCMessage(RPPCConstants.RPPCMessageType.REQUEST);
		message.addFragmentPayload("HELLO");
		byte[] frame = message.toBinary();
		// The CTO header is taken as the last header, so its offset is the whole header block size
		// minus its own length.
		int last = message.getMQHHeader().getHeaderSize() - message.getCTOHeader().getHeaderLength();
		// Overwrites the first three bytes of that header with a tag the parser does not know.
		System.arraycopy("XYZ".getBytes(StandardCharsets.ISO_8859_1), 0, frame, last, 3);
		// Bytes 6 and 7 of the header are zeroed, which the test treats as its declared length;
		// the 5 s timeout turns a parse that never advances into a failure instead of a hang.
		frame[last + 6] = 0;
		frame[last + 7] = 0;
		try {
			RPPCMessage.parse(frame);
			fail("parsed a header of length zero");
		} catch (RPPCException expected) {
		}
	}

	@Test
	public void absoluteClassPathEntryKeepsItsFirstDirectory() {
		// A leading slash must not make "opt" the URL host; the whole string stays in the path.
		URL url = ClassLoaderUtils.getURLs("/opt/lib/app.jar")[0];
		assertEquals("", url.getHost());
		assertEquals("/opt/lib/app.jar", url.getPath());
	}

	/** A pool whose threads cannot be made rejects every task while its permits are free. */
	@Test
	public void exhaustedRetriesRejectTheTaskAndGiveThePermitBack() throws Exception {
		// A SynchronousQueue holds no waiting tasks and the factory returns null, so no worker
		// thread can ever run a task.
		BlockingThreadPoolExecutor pool = new BlockingThreadPoolExecutor(1, 2, 1, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), new ThreadFactory() {
					public Thread newThread(Runnable r) {
						return null;
					}
				});
		// the wait between retries is the blockingThreadPool.maxLoopWaitTime setting, read once at class load
		Field loopWait = BlockingThreadPoolExecutor.class.getDeclaredField("maxLoopWaitTime");
		loopWait.setAccessible(true);
		// The original value is kept because the field is static and shared; the finally block
		// puts it back for other tests.
		int wait = loopWait.getInt(null);
		// A one-unit wait keeps the retry loop short, so the rejection comes long before the
		// one-minute timeout passed to execute.
		loopWait.setInt(null, 1);
		try {
			pool.execute(new CountDownLatch(1)::countDown, 1, TimeUnit.MINUTES);
			fail("task neither run nor rejected");
		} catch (RejectedExecutionException expected) {
			// After the rejection, one permit must be free again.
			assertEquals(1, pool.getAvailableCount());
		} finally {
			loopWait.setInt(null, wait);
			pool.shutdownNow();
		}
	}

	@Test
	public void interruptedSubmitterGetsARejectionAndKeepsItsInterrupt() throws Exception {
		// A single thread and no queue: once the first task blocks on release, no thread is left
		// for a second task.
		BlockingThreadPoolExecutor pool = new BlockingThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		final CountDownLatch release = new CountDownLatch(1);
		try {
			pool.execute(new Runnable() {
				public void run() {
					try {
						release.await();
					} catch (InterruptedException e) {
					}
				}
			});
			// The interrupt is set before the second execute; that call must reject the task
			// rather than drop it.
			Thread.currentThread().interrupt();
			try {
				pool.execute(release::countDown);
				fail("task dropped without a rejection");
			} catch (RejectedExecutionException expected) {
			}
			// Thread.interrupted both checks that the flag survived and clears it.
			assertTrue(Thread.interrupted());
		} finally {
			// Clears the flag again in case an assertion failed before the check above, so the
			// test thread is not left interrupted.
			Thread.interrupted();
			release.countDown();
			pool.shutdownNow();
		}
	}

	@Test
	public void stopBeforeStart() {
		// Calling stop on a handler that was never started must not throw.
		new ExpirationHandler<MessageEnvelope>().stop();
	}

	@Test
	public void replacedOrRemovedEntryDoesNotExpireItsSuccessor() throws Exception {
		ExpirationHandler<MessageEnvelope> handler = new ExpirationHandler<MessageEnvelope>();
		handler.start();
		try {
			handler.add("k", envelope("k", 100));
			// Adding the same key again replaces the entry, so the size stays 1.
			handler.add("k", envelope("k", 200));
			assertEquals(1, handler.getObjectListSize());
			handler.remove("k");
			assertEquals(0, handler.getObjectListSize());
			MessageEnvelope successor = envelope("k", 60000);
			handler.add("k", successor);
			// 400 ms is longer than the 100 and 200 ms lifetimes of the earlier envelopes, so any
			// expiry still tied to them would have fired by now; the successor, with 60 s left,
			// must remain.
			Thread.sleep(400);
			assertSame(successor, handler.get("k"));
		} finally {
			handler.stop();
			handler.destroy();
		}
	}

	private static MessageEnvelope envelope(String key, long expiresInMillis) {
		MessageEnvelope envelope = new MessageEnvelope(new MessageContextImpl());
		envelope.setKey(key);
		// Expiration is an absolute time in milliseconds: now plus the offset.
		envelope.setExpiration(System.currentTimeMillis() + expiresInMillis);
		return envelope;
	}

	/** Stale messages behind fresh ones in the map are cleaned up as well. */
	@Test
	public void cleanupReachesStaleMessagesBehindFreshOnes() throws Exception {
		PeriodFilter filter = new PeriodFilter();
		filter.timer = new Timer("PeriodFilterTest", true) {
			@Override
			public void schedule(TimerTask task, long delay, long period) {
				super.schedule(task, 0, period); // no minute's wait before the first cleanup
			}
		};
		filter.setPeriod(100);
		filter.setSpoolCount(1);
		// Two distinct messages put two entries in filterMap.
		filter.decide(event("first"));
		filter.decide(event("second"));
		// Both entries are now older than the 100 ms period.
		Thread.sleep(250);
		// Whichever key the map enumerates first is decided again to make it fresh, so the other,
		// stale entry comes after a fresh one in enumeration order.
		Object fresh = filter.filterMap.keys().nextElement();
		filter.decide(event(fresh));
		filter.setSpoolInterval(10);
		Thread.sleep(100);
		// The timer is cancelled before asserting, so no cleanup runs while the map is read.
		filter.timer.cancel();
		assertEquals(1, filter.filterMap.size());
		assertTrue(filter.filterMap.containsKey(fresh));
	}

	private static LoggingEvent event(Object message) {
		return new LoggingEvent(UtilAndRppcTest.class.getName(), Logger.getLogger(UtilAndRppcTest.class), Level.WARN, message, null);
	}
}
