package com.elmefen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The tests' wait for work of other threads: rounds of the main looper until a condition holds. */
public final class LooperWait {

	private LooperWait() {
	}

	/** Runs the main looper's due tasks and sleeps 20 ms, until the condition holds (500 rounds at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(Duration.ZERO, condition);
	}

	/** The same, moving the looper's clock on by step each round, so that delayed tasks come due. */
	public static void waitFor(Duration step, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(step);
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
