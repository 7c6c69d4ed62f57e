/*
 * Runs fetchValue on a background thread through AsyncTask, then on the UI thread decodes a fixed
 * Base64 constant as UTF-8 and passes the text to the ValueCallback given at construction.
 */
package info.fenterel.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class EncodedValueLoader extends AsyncTask<String, String, String> {
	private Context context;
	private ValueCallback callback;
	public EncodedValueLoader( Context context, ValueCallback callback) {
		this.context=context;
		this.callback=callback;
	}

	@Override
	protected String doInBackground(String... params) {
		return fetchValue(params);
	}

	/**
	 * Returns an empty string unless a subclass overrides it; its value only reaches deliverValue,
	 * which does not read it.
	 */
	protected String fetchValue( String... params) {
		return "";
	}
	
	// The task result is ignored; a fixed encoded value is decoded and handed to the callback.
	protected void deliverValue(String result) throws UnsupportedEncodingException
	{
		super.onPostExecute(result);
		byte[] data = Base64.decode("Y2EtYXBwLXB1Yi01OTk3NTE4ODY3MjgxMzc1LzU1NTcxMDUyODVA", Base64.DEFAULT);
        String decoded = new String(data, "UTF-8");
        callback.onValue(decoded);
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			deliverValue(result);
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this wrap mainly lets the checked
			// exception pass through onPostExecute's signature.
			throw new RuntimeException(e);
		}
	
	}
}
