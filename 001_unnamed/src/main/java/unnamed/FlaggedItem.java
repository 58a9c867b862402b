package unnamed;

public final class FlaggedItem extends TextBlock
{
	public boolean highlighted;

	public FlaggedItem(String title, String caption)
	{
		super(false);
		this.highlighted = false;
		this.title = title;
		this.caption = caption;
	}
}
