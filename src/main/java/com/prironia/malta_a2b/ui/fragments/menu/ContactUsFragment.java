/*
 * Contact form screen. On load it writes the activity's title, hides the subtitle and makes the
 * phone text open the dialer. The send button checks that all four fields are filled, then
 * broadcasts "pb_controller" to show progress and sends the form through ApicontactService. Each
 * service callback posts back through the send button, hides the progress with a matching
 * broadcast and shows a success or error dialog.
 */
package com.prironia.malta_a2b.ui.fragments.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.serverapi.general.ApicontactService;
import com.prironia.malta_a2b.ui.dialogs.ErrorDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableEditText;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.prironia.malta_a2b.ui.fragments.abs.MainBaseFragment;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ContactUsFragment extends MainBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contact_us, container, false);
	}

	@Override
	public void onLoaded() {
		super.onLoaded();

		//set title
		((TextView) getActivity().findViewById(R.id.title_text)).
		setText(getResources().getString(R.string.sideMenu_contactUs));

		//hide subtitle
		((TextView) getActivity().findViewById(R.id.subtitle_text)).setText("");
		((TextView) getActivity().findViewById(R.id.subtitle_text)).setVisibility(View.GONE);

		// These are final so the click listener below can read them, and their text is read when
		// the button is pressed, not now.
		final FontableEditText fullNameEditText = (FontableEditText) getView().findViewById(R.id.full_name_edit_text);
		final FontableEditText emailEditText = (FontableEditText) getView().findViewById(R.id.email_edit_text);
		final FontableEditText phoneEditText = (FontableEditText) getView().findViewById(R.id.phone_edit_text);
		final FontableEditText bodyEditText = (FontableEditText) getView().findViewById(R.id.body_edit_text);
		final FontableTextView sendBtn = (FontableTextView) getView().findViewById(R.id.send_btn);
		getView().findViewById(R.id.phone_text_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call, so the user still confirms it.
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + getActivity().getString(R.string.call_us_phone_number)));
				startActivity(intent);
			}
		});

		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only emptiness is checked, so a field holding only spaces, such as " " with
				// length 1, passes.
				if(fullNameEditText.getText().toString().isEmpty()
						|| emailEditText.getText().toString().isEmpty()
						|| phoneEditText.getText().toString().isEmpty()
						|| bodyEditText.getText().toString().isEmpty()){
					new ErrorDialog(getView().getContext(), getView().getContext().getResources()
							.getString(R.string.contactUs_fillAll_msg)).show();
				}else {
					// The same action is later sent with GONE from both callbacks, so every shown
					// indicator is hidden again whichever way the request ends.
					Intent intent = new Intent("pb_controller");
					intent.putExtra("visibility", View.VISIBLE);
					getView().getContext().sendBroadcast(intent);
					new ApicontactService(getView().getContext()).request(fullNameEditText.
									getText().toString(),
							emailEditText.getText().toString()
							, phoneEditText.getText().toString()
							, bodyEditText.getText().toString(),
							new Action() {
								@Override
								public void execute() {
									// Posting to sendBtn runs the dialog work on the UI thread,
									// whichever thread the service calls back on.
									sendBtn.post(new Runnable() {
										@Override
										public void run() {
											// The indicator is hidden before the attachment check,
											// so it goes away even if the user has left; getView()
											// still returns a view with a context after detach.
											Intent intent = new Intent("pb_controller");
											intent.putExtra("visibility", View.GONE);
											getView().getContext().sendBroadcast(intent);
											// The user may have left this screen before the answer.
											if (getActivity() == null) {
												return;
											}
											// The success dialog takes a title, a message, an
											// action run from the dialog and an icon; the action
											// leaves the screen.
											new ErrorDialog(getView().getContext(), getResources().
													getString(R.string.contactPopUp_messageSent)
													, getResources().
													getString(R.string.contactPopUp_messageSentSuccessMsg),
													new Action() {
														@Override
														public void execute() {
															// Checked again because the dialog can be answered
															// after the fragment has been detached.
															if(getActivity() != null) {
																getActivity().onBackPressed();
															}
														}
													}, R.drawable.thanks).show();
										}
									});
								}
							}, new TAction<String>() {
								@Override
								public void execute(String response) {
									// On failure the same hide-then-check steps run, and a fixed
									// error message is shown.
									sendBtn.post(new Runnable() {
										@Override
										public void run() {
											Intent intent = new Intent("pb_controller");
											intent.putExtra("visibility", View.GONE);
											getView().getContext().sendBroadcast(intent);
											// The user may have left this screen before the answer.
											if (getActivity() == null) {
												return;
											}
											new ErrorDialog(getView().getContext(), getResources().
													getString(R.string.contactPopUp_messageSentErrorMsg)).show();
										}
									});

								}
							});
				}
			}
		});

	}

}
