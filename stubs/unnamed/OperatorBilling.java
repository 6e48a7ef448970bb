package unnamed;

/**
 * STAND-IN, not game code: the operator's billing service, which cannot be had
 * here. It always answers "unpaid". Only a test's own call to setPaid(true) makes
 * it answer "paid"; nothing in the game calls setPaid.
 */
public final class OperatorBilling {
	private static boolean paid = false;

	/** For tests only. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** Asks the operator to charge for shop item 0-3; true when it was paid. */
	public static boolean charge(int item) {
		return paid;
	}
}
