/*
 * Runs the SMS quick replies settings screen: a driving auto-reply shown in a top row, above a
 * list of general quick replies. onCreateView inflates the layout and wires the click listeners,
 * and createListView then loads the stored replies from AWSettings into an ArrayAdapterSMSReplies
 * and shows the top row. Adding, editing and changing the driving reply all go through one
 * AlertDialog helper, which hands the typed text to a QuickReplyEditHandler when OK is pressed.
 * Each handler updates the adapter or the stored driving reply, then sends an analytics event. The
 * adapter reports list changes back through listItemsUpdated, which keeps the footer in step with
 * the list size.
 */
package com.cymenex.app.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.app.ui.ArrayAdapterSMSReplies;
import com.cymenex.app.ui.DynamicListView;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.models.AWSMSMessage;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.Analytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AWFragmentSettingsSMSReplies extends
		AWFragmentSettingsLoadingList implements DynamicListView.DynamicListAdapterItemListener {

	public static AWFragmentSettingsSMSReplies create() {
		AWFragmentSettingsSMSReplies fragment = new AWFragmentSettingsSMSReplies();
		return fragment;
	}

	public AWFragmentSettingsSMSReplies() {
		super(null);
	}

	/**
	 * These views are assigned in onCreateView and read by createListView, the click handlers and
	 * updateListFooter, so none of those may run before the view is created.
	 */
	private LinearLayout quickReplyTopContainer;
	private TextView quickReplyDrivingTextView;
	private ImageButton addQuickReplyButton;
	private DynamicListView dynamicListView;
	private View footerView;

	@Override
	protected boolean isDataReady() {
		return true;
	}

	/**
	 * Fills the driving row from settings and builds the adapter from the stored replies, passing
	 * this fragment so the adapter can call listItemsUpdated; the footer is then sized once for
	 * the initial list.
	 */
	@Override
	protected void createListView() {
		if (isDataReady()) {
			progressBar.setVisibility(View.GONE);
			quickReplyTopContainer.setVisibility(View.VISIBLE);
			// getDrivingSMSResponse reads AWSettings on every call, so the row shows the stored
			// value rather than a cached copy.
			quickReplyDrivingTextView.setText(getDrivingSMSResponse().message);

			ArrayList<String> smsReplies = AWSettings
					.getSMSReplies(getActivity());
			ArrayAdapterSMSReplies adapater = new ArrayAdapterSMSReplies(
					getActivity(), AWSMSMessage.fromArrayList(smsReplies), this);
			dynamicListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			setListAdapter(adapater);
			dynamicListView.setOnItemClickListener(this.onClickGeneralQuickReply);
			updateListFooter();
		} else {
			progressBar.setVisibility(View.VISIBLE);
			quickReplyTopContainer.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_settings_sms_replies,
				null);
		quickReplyTopContainer = (LinearLayout) rootView
				.findViewById(R.id.layout_replies_driving);
		// Hidden here; createListView makes it visible once the driving text and the list are set
		// up.
		quickReplyTopContainer.setVisibility(View.GONE);
		quickReplyDrivingTextView = (TextView) rootView
				.findViewById(R.id.text_replies_driving);
		addQuickReplyButton = (ImageButton) rootView
				.findViewById(R.id.btn_add_reply_shortcut);
		dynamicListView = (DynamicListView) rootView.findViewById(android.R.id.list);
		quickReplyDrivingTextView.setOnClickListener(onClickQuickDrivingTextView);
		addQuickReplyButton.setOnClickListener(onClickAddQuickReply);
		footerView = rootView.findViewById(R.id.relativeLayout_footer);
		getActivity().getActionBar().setTitle("Replies");
		return rootView;
	}

	private AdapterView.OnItemClickListener onClickGeneralQuickReply = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				final int position, long id) {
			// The position is captured as final so the handler, which runs later when OK is
			// pressed, replaces the item at the row that was tapped.
			final ArrayAdapterSMSReplies adapter = (ArrayAdapterSMSReplies) getListAdapter();
			final AWSMSMessage oldQuickReply = adapter.getItem(position);
			showEditDialogForQuickReply(oldQuickReply,
					new AWFragmentSettingsSMSReplies.QuickReplyEditHandler() {
						@Override
						public void onDialogDismiss(AWSMSMessage quickReply) {
							adapter.updateItem(quickReply, position);
							// num_quick_replies holds the adapter count after the change; a
							// JSONException is only logged and the event is still sent with
							// whatever was put.
							JSONObject trackingInfo = new JSONObject();
							try {
								trackingInfo.put("num_quick_replies",
										adapter.getCount());
							} catch (JSONException e) {
								AWException.log(e);
							}
							Analytics.trackEvent("Updated SMS Quick Reply",
									trackingInfo);
						}
					});
		}
	};

	private View.OnClickListener onClickAddQuickReply = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialogForNewQuickReply(new QuickReplyEditHandler() {
				@Override
				public void onDialogDismiss(AWSMSMessage quickReply) {
					ArrayAdapterSMSReplies adapter = (ArrayAdapterSMSReplies) getListAdapter();
					// Blank text is dropped, so pressing OK on an empty Add dialog adds nothing
					// and sends no event.
					if (!quickReply.message.isEmpty()) {
						adapter.add(quickReply);
						JSONObject trackingInfo = new JSONObject();
						try {
							trackingInfo.put("num_quick_replies",
									adapter.getCount());
						} catch (JSONException e) {
							AWException.log(e);
						}
						Analytics.trackEvent("Added SMS Quick Reply",
								trackingInfo);
					}
				}
			});
		}
	};

	private View.OnClickListener onClickQuickDrivingTextView = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showEditDialogForQuickReply(getDrivingSMSResponse(),
					new QuickReplyEditHandler() {
						@Override
						public void onDialogDismiss(AWSMSMessage quickReply) {
							// Writes the new text to settings first, then refreshes the row so the
							// screen matches what is stored.
							setDrivingSMSResponse(quickReply);
							Analytics.trackEvent(
									"Updated Driving SMS Quick Reply",
									new JSONObject());
						}
					});
		}
	};

	@Override
	public void listItemsUpdated() {
		updateListFooter();
	}

	/**
	 * The footer shows only when the list holds more than one item: with 2 replies it is VISIBLE,
	 * with 1 or 0 it is GONE.
	 */
	private void updateListFooter() {
		if (dynamicListView.getAdapter().getCount() > 1) {
			footerView.setVisibility(View.VISIBLE);
		} else {
			footerView.setVisibility(View.GONE);
		}
	}

	private void showEditDialogForQuickReply(AWSMSMessage initialQuickReplyText,
			QuickReplyEditHandler handler) {
		helperForQuickReplyDialog("Edit Quick Reply", initialQuickReplyText,
				handler);
	}

	private void showDialogForNewQuickReply(QuickReplyEditHandler handler) {
		helperForQuickReplyDialog("Add Quick Reply", new AWSMSMessage(), handler);
	}

	/**
	 * Builds the shared dialog around one EditText prefilled with the message, treating a null
	 * message as empty. Only an OK button is set, so the handler runs only from OK, never on
	 * cancel; it receives a new AWSMSMessage carrying just the typed text, and the passed-in
	 * object is left unchanged apart from the null-to-empty step.
	 */
	private void helperForQuickReplyDialog(String dialogTitle,
			AWSMSMessage initialQuickReplyText, final QuickReplyEditHandler handler) {
		final EditText input = new EditText(getActivity());
		if (initialQuickReplyText.message == null) {
			initialQuickReplyText.message = "";
		}
		input.setText(initialQuickReplyText.message);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(dialogTitle);
		alertDialog.setView(input);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String newQuickReply = input.getText().toString();
				AWSMSMessage message = new AWSMSMessage();
				message.message = newQuickReply;
				handler.onDialogDismiss(message);
				// Hides the keyboard that was forced open when the dialog was shown, after the
				// handler has run.
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		});
		alertDialog.show();
		// Focus and the forced keyboard toggle come after show() so the user can type at once.
		input.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	private AWSMSMessage getDrivingSMSResponse() {
		AWSMSMessage drivingMessage = new AWSMSMessage();
		drivingMessage.message = AWSettings.getDrivingReply(getActivity());
		return drivingMessage;
	}

	private void setDrivingSMSResponse(AWSMSMessage quickReply) {
		AWSettings.setDrivingReply(getActivity(), quickReply.message);
		quickReplyDrivingTextView.setText(quickReply.message);
	}

	/**
	 * Callback the dialog helper invokes with the edited text; it is called only from the dialog's
	 * OK button.
	 */
	public interface QuickReplyEditHandler {
		public void onDialogDismiss(AWSMSMessage quickReply);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
