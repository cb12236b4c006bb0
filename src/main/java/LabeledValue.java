/**
 * Mutable holder pairing a text string with an int, with no logic of its own.
 */
public final class LabeledValue 
{
	public String text;
	
	public int value;
}
