/*
 * Checked exception with no message; only code in its package can construct it.
 */
package unnamed;

public final class CommandException extends Exception
{
	protected CommandException()
	{
	}
}
