package brarolin.iso7816emv;

/**
 * A tag with the value length asked for, as listed in a data object list
 */
public class TagAndLength {

	private final EmvTags.Tag tag;
	private final int length;

	public TagAndLength(final EmvTags.Tag tag, final int length) {
		this.tag = tag;
		this.length = length;
	}

	public EmvTags.Tag getTag() {
		return tag;
	}

	public int getLength() {
		return length;
	}
}
