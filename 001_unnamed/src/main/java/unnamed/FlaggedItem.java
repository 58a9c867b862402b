package unnamed;

public final class FlaggedItem extends TextBlock
{
	public boolean highlighted;

	public FlaggedItem(String string, String string2)
	{
		super(false);
		this.highlighted = false;
		this.title = string;
		this.caption = string2;
	}
}
