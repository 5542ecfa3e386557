/*
 * Decrypts a response in 256-character blocks, joins the UTF-8 text of each block and parses the
 * result into a Message; any failure returns null.
 */
package unnamed;

/**
 * 按 256 字符分块解密并解析响应
 */
public final class ChunkedStringDecoder extends AuthSession
{

	@Override
	protected final Message decodeResponse( String response )
	{
		String out = null;
		try
		{
			StringBuffer buffer = new StringBuffer();

			int len = response.length();

			// For example, 512 characters give two blocks, while 300 or 0 characters throw at once
			// and end in null.
			if ( len == 0 || ( len % 256 ) != 0 )
				throw new Exception();

			int c = len / 256;

			for ( int i = 0; i < c; i++ )
			{
				out = new String( PublicKeyDecryptor.decryptSecondary( response.substring( i * 256, 256 * ( i + 1 ) ) ),
				        "utf-8" );
				buffer.append( out );
			}

			return ( Services.getInstance().getCache().decode( buffer.toString().getBytes( "utf-8" ) ) );
		}
		catch ( Exception e )
		{
		}

		return null;
	}
}
