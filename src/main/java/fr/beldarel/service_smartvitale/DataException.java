/*
 * Checked exception raised when card data fails a check; its message tells the caller to reject
 * the card or skip the zone.
 */
package fr.beldarel.service_smartvitale;

public class DataException extends Exception
{
	static final long serialVersionUID = 0;
	
	public DataException()
	{
		super();
	}
	
	public DataException(String str)
	{
		super(str);
	}
	
	public DataException(Throwable throwable)
    {
        super(throwable);
    }
	
	public DataException(String str, Throwable throwable)
    {
        super(str, throwable);
    }
}
