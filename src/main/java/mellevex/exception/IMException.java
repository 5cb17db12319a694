package mellevex.exception;

/**
 * Checked exception of the mellevex code.
 */
public class IMException extends Exception
{
    public IMException(String message)
    {
        super(message);
    }
}
