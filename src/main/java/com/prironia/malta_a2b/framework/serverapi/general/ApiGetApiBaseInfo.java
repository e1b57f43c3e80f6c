/*
 * Asks a directory endpoint which server address the app should use, then stores that address and
 * an optional environment name in the connector base class before reporting success. The request
 * names the project and version. A reply with a non-null FullAddress is the only success path when
 * the staging flag is off; a reply without it, a JSON error or a failed transport all end in
 * onFail.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ApiGetApiBaseInfo extends AbstractServerApiConnector {
	private Context context;
	/**
	 * Read inside request to choose between the address sent by the server and the fixed staging
	 * address; the constructor sets it false through setUseStagingServer.
	 */
	private boolean useStagingServer;
	
	public ApiGetApiBaseInfo(Context context) {
		super(context);
		this.context = context;
		this.setUseStagingServer();
	}

	private void setUseStagingServer() {
		this.useStagingServer =  false;
	}

	/**
	 * The lock covers only this call; code the Runnable runs after request returns is not guarded
	 * by it. Null callbacks are skipped.
	 */
	public synchronized void request(final Action onSuccess,
			final TAction<String> onFail) {
		
		execute(new Runnable() {
			@Override
			public void run() {
				ParamBuilder params = new ParamBuilder();
				params.addText("Project", "MALTA");
				params.addText("Version", "1.1.8");
				RemoteResponseString result = performBaseUrlHTTPPost(
						"https://api-directory.example/api/send", params);
				if (result.isSuccess()) {
					try {
						JSONObject resultJSon = new JSONObject(result.getMessage());

						if(false == useStagingServer) {
							if (resultJSon.has("FullAddress")
									&& !resultJSon.isNull("FullAddress")) {
								setBaseUrl(resultJSon.getString("FullAddress"));

								// Environment is optional: when it is absent or null,
								// setEnviroment is not called and success is still reported.
								if(resultJSon.has("Environment")
										&& !resultJSon.isNull("Environment"))
									setEnviroment(resultJSon.getString("Environment"));

								if (onSuccess != null) {
									onSuccess.execute();
								}
							} else {
								if (onFail != null) {
									onFail.execute("error while parsing");
								}
							}
						} else {
							//Use Staging Server Address (ignores the address returned by the server)
							setBaseUrl("https://staging-api.example/API/SEND");
							setEnviroment("STG"); //Set Staging Environment
							if (onSuccess != null) {
								onSuccess.execute();
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();

						if (onFail != null) {
							onFail.execute("error while parsing");
						}
					}

				} else {
					if (onFail != null) {
						// A missing or empty server error falls back to the general error string
						// resource.
						onFail.execute(result.getErrorMessage() != null && !result.getErrorMessage().isEmpty() ?
								result.getErrorMessage() : AutotelApplication.getContext().getString(R.string.general_error_msg));
					}
				}
			}
		});
    }


}
