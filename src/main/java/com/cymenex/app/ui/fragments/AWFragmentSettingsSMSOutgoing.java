/*
 * Manages the editable list of outgoing SMS quick replies stored in AWSettings. createListView
 * loads the stored strings into an ArrayAdapterSMSOutgoing, which reports changes back through
 * listItemsUpdated to show or hide the footer. Tapping an item or the add button opens a text
 * dialog; its OK button passes a new AWSMSMessage to a QuickReplyEditHandler, which updates or
 * appends the adapter item and sends an Analytics event. onCreateView must run first, since
 * createListView uses the list and footer views it looks up.
 */
package com.cymenex.app.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cymenex.android.R;
import com.cymenex.app.ui.ArrayAdapterSMSOutgoing;
import com.cymenex.app.ui.DynamicListView;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.models.AWSMSMessage;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.Analytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AWFragmentSettingsSMSOutgoing extends
		AWFragmentSettingsLoadingList implements
		DynamicListView.DynamicListAdapterItemListener {

	private View footerView;
	private DynamicListView dynamicListView;
	private ImageButton addQuickReplyButton;

	public static AWFragmentSettingsSMSOutgoing create() {
		AWFragmentSettingsSMSOutgoing fragment = new AWFragmentSettingsSMSOutgoing();
		return fragment;
	}

	@Override
	protected boolean isDataReady() {
		return true;
	}

	public AWFragmentSettingsSMSOutgoing() {
		super(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isDataReady()) {
			pushChangesToWatch();
		}

	}

	@Override
	protected void createListView() {
		if (isDataReady()) {
			progressBar.setVisibility(View.GONE);
			
			ArrayList<String> smsOutgoing = AWSettings
					.getSMSOutgoing(getActivity());
			ArrayAdapterSMSOutgoing adapater = new ArrayAdapterSMSOutgoing(
					getActivity(), AWSMSMessage.fromArrayList(smsOutgoing),
					this);
			// dynamicListView is the android.R.id.list view, so setListAdapter attaches the
			// adapter to this same list.
			dynamicListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			setListAdapter(adapater);
			dynamicListView.setOnItemClickListener(onClickGeneralQuickReply);
			updateListFooter();
		}
		else {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment_settings_sms_outgoing, null);
		addQuickReplyButton = (ImageButton) rootView
				.findViewById(R.id.btn_add_favorite_contact);
		dynamicListView = (DynamicListView) rootView
				.findViewById(android.R.id.list);
		addQuickReplyButton.setOnClickListener(onClickAddQuickReply);
		footerView = rootView.findViewById(R.id.relativeLayout_footer);

		getActivity().getActionBar().setTitle("Outbound SMS");
		return rootView;
	}

	@Override
	public void listItemsUpdated() {
		updateListFooter();
	}

	/**
	 * For example, a count of 1 gives GONE and a count of 2 gives VISIBLE; this runs after each
	 * load and each adapter change.
	 */
	private void updateListFooter() {
		// Only show the help area when there is more than one item
		if (dynamicListView.getAdapter().getCount() > 1) {
			footerView.setVisibility(View.VISIBLE);
		} else {
			footerView.setVisibility(View.GONE);
		}
	}

	private void pushChangesToWatch() {
	}

	@Override
	public void onStop() {
		sendAllResponsesToServer();
		super.onStop();
	}
	
	private void sendAllResponsesToServer() {
		if (isDataReady()) {
			ArrayAdapterSMSOutgoing adapter = (ArrayAdapterSMSOutgoing) getListAdapter();
			adapter.getStringItems();
		}
	}

	/**
	 * Receives the dialog's result only when OK is pressed; the dialog has no other button, so
	 * closing it any other way makes no call.
	 */
	public interface QuickReplyEditHandler {
		public void onDialogDismiss(AWSMSMessage quickReply);
	}

	/**
	 * The position captured here is used when OK is pressed to replace that same item, and the
	 * edited text is applied even when it is empty.
	 */
	private AdapterView.OnItemClickListener onClickGeneralQuickReply = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				final int position, long id) {
			final ArrayAdapterSMSOutgoing adapter = (ArrayAdapterSMSOutgoing) getListAdapter();
			AWSMSMessage oldQuickReply = adapter.getItem(position);
			showEditDialogForQuickReply(oldQuickReply,
					new QuickReplyEditHandler() {
						@Override
						public void onDialogDismiss(AWSMSMessage quickReply) {
							adapter.updateItem(quickReply, position);
							JSONObject json = new JSONObject();
							try {
								json.put("num_quick_messages", adapter.getCount());
								json.put("contact_specific", false);
							} catch (JSONException e) {
								AWException.log(e);
							}
							Analytics.trackEvent("Updated SMS Quick Message", json);
						}
					});

		}
	};

	/**
	 * Unlike editing, an empty message is dropped here, and the analytics count is read after the
	 * add, so it includes the new reply.
	 */
	private OnClickListener onClickAddQuickReply = new OnClickListener() {
		@Override
		public void onClick(View view) {
			showDialogForNewQuickReply(new QuickReplyEditHandler() {
				@Override
				public void onDialogDismiss(AWSMSMessage quickReply) {
					ArrayAdapterSMSOutgoing adapter = (ArrayAdapterSMSOutgoing) getListAdapter();
					// Only add if the contents are not empty
					if (!quickReply.message.isEmpty()) {
						adapter.add(quickReply);
						JSONObject json = new JSONObject();
						try {
							json.put("num_quick_messages", adapter.getCount());
							json.put("contact_specific", false);
						} catch (JSONException e) {
							AWException.log(e);
						}
						Analytics.trackEvent("Added SMS Quick Message", json);
					}
				}
			});

		}
	};

	private void showEditDialogForQuickReply(
			AWSMSMessage initialQuickReplyText, QuickReplyEditHandler handler) {
		helperForQuickReplyDialog("Edit Shortcut", initialQuickReplyText,
				handler);
	}

	private void showDialogForNewQuickReply(QuickReplyEditHandler handler) {
		helperForQuickReplyDialog("Add Shortcut", new AWSMSMessage(), handler);
	}

	private void helperForQuickReplyDialog(String dialogTitle,
			AWSMSMessage initialQuickReplyText, final QuickReplyEditHandler handler) {
		final EditText input = new EditText(getActivity());
		// The object passed in is itself changed, which when editing is the item returned by
		// adapter.getItem.
		if (initialQuickReplyText.message == null) {
			initialQuickReplyText.message = "";
		}
		input.setText(initialQuickReplyText.message);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(dialogTitle);
		alertDialog.setView(input);
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// A new message object is built from the field's text instead of changing
						// initialQuickReplyText, leaving the update to the handler.
						String newQuickReply = input.getText().toString();
						AWSMSMessage message = new AWSMSMessage();
						message.message = newQuickReply;
						handler.onDialogDismiss(message);
						 InputMethodManager imm = (InputMethodManager)
								 getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
						 imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					}
				});
		// The field gets focus after the dialog is shown and the keyboard is forced open; the OK
		// handler hides it again using the field's window token.
		alertDialog.show();
		input.requestFocus();
		
		 InputMethodManager imm = (InputMethodManager)
		 getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		 imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}
}
