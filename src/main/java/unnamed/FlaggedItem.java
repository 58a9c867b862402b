/*
 * A TextBlock built with super(false) that carries a title, a caption and a checked flag starting
 * false.
 */
package unnamed;

public final class FlaggedItem extends TextBlock
{
	public boolean checked;

	public FlaggedItem(String title, String caption)
	{
		super(false);
		this.checked = false;
		this.title = title;
		this.caption = caption;
	}
}
