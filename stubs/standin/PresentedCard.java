// Stand-in: the card held to every reader stand-in (no vendor code). A test or a run sets it here;
// the reader stand-ins only read it.
package standin;

public class PresentedCard {
	/** How the card is presented: "swipe", "insert", "tap" or "none". */
	public static String mode;
	public static String pan;
	/** YYMM */
	public static String expiry;
	/** LAST/FIRST */
	public static String name;
	public static String track1;
	public static String track2;
	/**
	 * How an inserted or tapped chip answers: "online" (asks for the host's answer and follows it),
	 * "decline" (declines offline, before going online), "mute" (never answers the reader) or "fail"
	 * (stops answering once the host's answer comes). Reset from standin.card.chip.
	 */
	public static String chip;

	static {
		reset();
	}

	/**
	 * Back to the System properties standin.card.mode, .pan, .expiry, .name, .track1, .track2. A
	 * track without its property is built from pan, name and expiry.
	 */
	public static void reset() {
		mode = System.getProperty("standin.card.mode", "none");
		pan = System.getProperty("standin.card.pan");
		expiry = System.getProperty("standin.card.expiry");
		name = System.getProperty("standin.card.name", "");
		track1 = System.getProperty("standin.card.track1",
				pan == null ? null : "%B" + pan + "^" + name + "^" + expiry + "?");
		track2 = System.getProperty("standin.card.track2",
				pan == null ? null : ";" + pan + "=" + expiry + "?");
		chip = System.getProperty("standin.card.chip", "online");
	}
}
