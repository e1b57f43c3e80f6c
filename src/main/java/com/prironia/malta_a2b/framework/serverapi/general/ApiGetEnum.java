/*
 * Posts a GetEnumeration request through the connector base class and reports only whether the
 * call succeeded. The response body is not read here, and every failure reaches onFail with the
 * same fixed text rather than the server's error.
 */
package com.prironia.malta_a2b.framework.serverapi.general;

import android.content.Context;

import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiGetEnum extends AbstractServerApiConnector {

	@SuppressWarnings("unused")
	private Context context;
	
	public ApiGetEnum(Context context) {
		super(context);
		this.context = context;
	}

	public synchronized void request(final Action onSuccess, final TAction<String> onFail) {
		execute(new Runnable() {
			@Override
			public void run() {
				RemoteResponseString result = performHTTPPost("GetEnumeration");
				if (result.isSuccess()) {
					if (onSuccess != null) {
						onSuccess.execute();
					}
				} else {
					if (onFail != null) {
						onFail.execute("can't parse enums");
					}
				}	
			}
		});
	}
}
