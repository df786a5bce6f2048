package com.elravo.giads.utils;

/**
 * Simulating failures for testing
 */
public class FailureInjector {
	/**
	 * Some type of failure
	 */
	public enum FailureType {
		WORK_FINE,
		AUCTION_FAIL_TIMEOUT,
		AUCTION_FAIL_NETWORK,
		FAIL_VIDEO_PLAY
	}

	/**
	 * Current failure type
	 */
	private static FailureType simulatedFailure = FailureType.WORK_FINE;

	/**
	 * Checking if current type needs to be simulated with exception
	 * @param type Type to check
	 */
	public static void check(FailureType type) {
		// Throws only when type equals simulatedFailure. With the default WORK_FINE, only a check
		// for WORK_FINE itself throws.
		try {
			if (type == simulatedFailure)
				throw new Exception("Failed due to test: " + type);
		} catch (Throwable t) {
			// Rethrows the checked Exception without declaring it, so callers must catch Exception
			// broadly.
			throw sneakyThrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
		// Erased generic cast, so no ClassCastException occurs and the original exception
		// propagates.
		throw (T)ex;
	}
}
