/*
 * Sends a contact-us message with the sender's name, email, phone and text to the ContactUs
 * endpoint and passes the outcome to the given callbacks.
 */
package com.prironia.malta_a2b.framework.serverapi.general;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.prironia.malta_a2b.framework.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ApicontactService extends AbstractServerApiConnector {

	@SuppressWarnings("unused")
	private Context context;

	public ApicontactService(Context context) {
		super(context);
		this.context = context;
	}

	public synchronized void request(final String fullName, final String email,
			final String telephone, final String message, final Action onSuccess, final TAction<String> onFail) {
		execute(new Runnable() {
			@Override
			public void run() {
				// Null fields are sent as empty strings, so all four parameters are present in
				// every request.
				ParamBuilder params = new ParamBuilder();
				params.addText("FullName", fullName!=null?fullName:"");
				params.addText("Email", email!=null?email:"");
				params.addText("Telephone", telephone!=null?telephone:"");
				params.addText("Message", message!=null?message:"");
				
				RemoteResponseString result = performHTTPPost("ContactUs", params);
				if (result.isSuccess()) {
					if (onSuccess != null) {
						onSuccess.execute();
					}
				} else {
					if (onFail != null) {
						// When the server gives no usable error text, the caller gets the general
						// error string resource instead.
						onFail.execute(result.getErrorMessage() != null && !result.getErrorMessage().isEmpty() ?
								result.getErrorMessage() : AutotelApplication.getContext().getString(R.string.general_error_msg));
					}
				}
			}
		});
	}
}
