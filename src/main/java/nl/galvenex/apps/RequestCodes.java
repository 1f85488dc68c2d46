package nl.galvenex.apps;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for pending intents, unique while the app runs. */
final class RequestCodes {
	private static final AtomicInteger next = new AtomicInteger(1000);

	static int nextId() {
		return next.getAndIncrement();
	}
}
